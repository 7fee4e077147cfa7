/*
 * A new game put into the shop scene must be in the GAME state, inside, with interior 1 after two
 * frames.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ShopSceneTest {
    @Test
    void shopScenePutsThePlayerInsideTheShop() {
        Vaibik g = GameHarness.start();
        g.applyTestMode("shop");
        GameHarness.frames(g, 2);
        assertEquals(Vaibik.State.GAME, g.state);
        assertTrue(g.inside);
        assertEquals(1, g.interior);
    }
}
