/*
 * Walks into the lift cabin and rides to floor five with E then 5, then walks out. It checks the
 * stair floor, the height and the prompt at apartment 17's door, with every loop capped in updates
 * of 1/60 s.
 */
import static org.junit.jupiter.api.Assertions.*;
import static org.lwjgl.glfw.GLFW.*;

import org.junit.jupiter.api.Test;

class LiftTest {
    @Test
    void ridingToFiveAndWalkingOutLeavesYouOnTheFifthFloor() {
        Vaibik g = GameHarness.game();
        g.applyTestMode("lift");
        g.keys[GLFW_KEY_W] = true;
        // Walking stops once z reaches 2596.2, or after 300 updates.
        for (int i = 0; i < 300 && g.pos.z > 2596.2f; i++) g.update(1 / 60f);
        g.keys[GLFW_KEY_W] = false;
        assertTrue(g.inCabin());
        g.onKey(GLFW_KEY_E);
        g.onKey(GLFW_KEY_5);
        for (int i = 0; i < 1200 && !(g.cabinY == 12 && g.liftDoor > 0.8f); i++) g.update(1 / 60f);
        g.yaw = 0;
        g.keys[GLFW_KEY_W] = true;
        for (int i = 0; i < 120 && g.pos.z < 2598; i++) g.update(1 / 60f);
        g.keys[GLFW_KEY_W] = false;
        assertEquals(4, g.stairFloor);
        assertEquals(12, g.pos.y, 1e-4);
        g.pos.set(-2.4f, 12, 2600.5f);
        g.update(1 / 60f);
        assertEquals("Войти в квартиру 17 (домой)", g.prompt);
    }
}
