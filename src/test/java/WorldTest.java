import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class WorldTest {
    @Test
    void theSecondGarageRowOfThePanelBlockIsSolid() {
        World w = GameHarness.game().world;
        // panel block «2,1» is centred at (0, -100); its second row of garages stands at x 35 to 48.6, z 4
        assertTrue(w.blocked(42, -96, 0.3f));
    }
}
