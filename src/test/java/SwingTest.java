/*
 * Pumps a swing with W for twelve seconds, lets it settle for forty, then pumps again for three
 * seconds, and requires that the magnitude of its fourth value starts below 1 and then climbs more
 * than 0.3 higher.
 */
import static org.junit.jupiter.api.Assertions.*;
import static org.lwjgl.glfw.GLFW.*;

import org.junit.jupiter.api.Test;

class SwingTest {
    @Test
    void aSwingPumpedOverItsBarCanStillBePumped() {
        Vaibik g = GameHarness.game();
        g.applyTestMode("swing");
        float[] s = g.world.swings.get(0);
        g.keys[GLFW_KEY_W] = true;
        for (int i = 0; i < 60 * 12; i++) g.update(1 / 60f);    // over the bar after about 9 s
        g.keys[GLFW_KEY_W] = false;
        for (int i = 0; i < 60 * 40; i++) g.update(1 / 60f);    // let go, it swings lower
        // The peak starts at zero and keeps the largest magnitude seen during the second pumping.
        float rest = Math.abs(s[3]), peak = 0;
        g.keys[GLFW_KEY_W] = true;
        for (int i = 0; i < 60 * 3; i++) { g.update(1 / 60f); peak = Math.max(peak, Math.abs(s[3])); }
        g.keys[GLFW_KEY_W] = false;
        g.stopRide();
        assertTrue(rest < 1f && peak > rest + 0.3f, "rest " + rest + ", peak " + peak);
    }
}
