/*
 * Each test restarts the craft scene on the shared game and lets it settle for three frames. It
 * then checks that a 10-block fall hurts once, that mining a placed torch removes its light, and
 * that continuing the world after death brings health back to 10.
 */
import static org.junit.jupiter.api.Assertions.*;
import static org.lwjgl.glfw.GLFW.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** VaibCraft on the PC, started as the «craft» scene starts it and played through frames. */
class CraftTest {
    final Vaibik g = GameHarness.game();
    Craft c;

    @BeforeEach
    void newWorld() {
        g.applyTestMode("craft");
        c = g.craft;
        GameHarness.frames(g, 3);
    }

    /** A button's centre on a craft screen, with the scale Ui.fit(1080) gives. */
    void click(float y, float designY) {
        Ui u = g.ui;
        GameHarness.click(g, u.W / 2f, u.H * y + designY * GameHarness.scale(g, 1080));
    }

    @Test
    void aFallHurtsOnceAndAHopAfterItDoesNot() {
        float ground = c.pos.y;
        c.pos.y += 10;
        // Waits at most 60 frames for the landing, meaning on the ground and within one block of
        // the starting height.
        for (int i = 0; i < 60 && !(c.onGround && c.pos.y < ground + 1); i++) GameHarness.frames(g, 1);
        float hurt = c.health;
        assertTrue(hurt < 5, "a 10-block fall hurts, health " + hurt);
        g.keys[GLFW_KEY_SPACE] = true;
        GameHarness.frames(g, 3);
        g.keys[GLFW_KEY_SPACE] = false;
        GameHarness.frames(g, 40);
        // The hop's landing may change health by no more than 0.2, so it does not count as a
        // second fall.
        assertEquals(hurt, c.health, 0.2f);
    }

    @Test
    void aMinedTorchStopsShining() {
        c.pitch = -0.7f;
        c.yaw = 0;
        GameHarness.frames(g, 2);
        int[] cell = c.targetN;
        c.give(Craft.TORCH, 1);
        // Selects the torch slot among the first nine; if several hold a torch, the last one wins.
        for (int i = 0; i < 9; i++) if (c.invId[i] == Craft.TORCH) c.sel = i;
        c.rightClick(g.synth);
        GameHarness.frames(g, 2);
        assertEquals(Craft.TORCH, c.get(cell[0], cell[1], cell[2]));
        c.leftDown = true;
        for (int i = 0; i < 100 && c.get(cell[0], cell[1], cell[2]) == Craft.TORCH; i++) GameHarness.frames(g, 1);
        c.leftDown = false;
        GameHarness.frames(g, 2);
        // Lamp coordinates are truncated to ints before they are compared with the mined cell.
        for (float[] l : c.lamps)
            assertFalse((int) l[0] == cell[0] && (int) l[1] == cell[1] && (int) l[2] == cell[2], "light left where the torch was");
    }

    @Test
    void continuingTheWorldAfterDyingRespawns() {
        c.damage(100, g.synth);
        GameHarness.frames(g, 1);
        assertEquals(4, c.screen);
        // Buttons are placed at a fraction of the screen height plus design units scaled as for
        // 1080.
        click(0.52f, 70 + 28);                         // «Главное меню»
        assertEquals(0, c.screen);
        click(0.42f, 29);                              // «Продолжить мир»
        assertEquals(1, c.screen);
        assertEquals(10, c.health);
    }
}
