import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The mobile start as a host makes it (MobileHost): startMobile, frames, a finger's tap. */
class MobileStartTest {
    @Test
    void aTapOnTheSandboxTileOpensTheModePicker() {
        Vaibik g = GameHarness.window();
        g.startMobile(480, 270);
        g.seenVersion = "2.0";                         // no changelog over the menu
        assertTrue(g.mobile && g.touch);
        g.frameTick();
        // the second tile of the mobile menu, laid out as Ui.menuMobile does under Ui.fit(760)
        float s = GameHarness.scale(g, 760), m = 60 * s;
        float cw = Math.min(600 * s, (g.W - 2 * m - 24 * s) / 2);
        float x = m + cw + 24 * s + cw / 2, y = 64 * s + 160 * s + 54 * s;
        g.touchEvent(0, 7, x, y);
        g.touchEvent(2, 7, x, y);
        g.frameTick();
        assertEquals(2, g.ui.menuPick);
    }
}
