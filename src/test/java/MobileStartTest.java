import static org.junit.jupiter.api.Assertions.*;

import java.nio.FloatBuffer;
import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL33C;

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

    @Test
    void anIndoorFrameWithoutTheShadowPassStillWritesDepth() {
        Vaibik g = GameHarness.window();
        g.startMobile(480, 270);
        g.seenVersion = "2.0";
        g.applyTestMode("shop");
        g.frameTick();
        if ((g.frame & 1) == 0) g.frameTick();
        g.frameTick();                                 // an odd frame: gfx 0 on mobile skips the shadow pass
        FloatBuffer d = BufferUtils.createFloatBuffer(1);
        GL33C.glBindFramebuffer(GL33C.GL_READ_FRAMEBUFFER, g.depthT.fbo);
        GL33C.glReadPixels(g.W / 2, g.H / 2, 1, 1, GL33C.GL_DEPTH_COMPONENT, GL33C.GL_FLOAT, d);
        assertTrue(d.get(0) < 1, "the shop's far wall left no depth");
    }
}
