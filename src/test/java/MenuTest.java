/*
 * Drives the shared game's menus the way a player would: dragging the interface size slider,
 * cancelling the new-game confirmation, and moving the mouse in touch mode. Each test puts back
 * what it changed before asserting, so a failure does not carry into later tests.
 */
import static org.junit.jupiter.api.Assertions.*;
import static org.lwjgl.glfw.GLFW.*;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFWCursorPosCallback;

/** Menus, settings and the pointer, as a player reaches them. */
class MenuTest {
    final Vaibik g = GameHarness.game();

    @Test
    void draggingTheInterfaceSizeSliderChangesTheScale() {
        g.applyTestMode("settings");
        Ui u = g.ui;
        GameHarness.frames(g, 1);
        float s = GameHarness.scale(g, 960), pw = 640 * s, px = u.W / 2f - pw / 2;
        // The panel is 902 units tall under scale s. There are 120 units down to the first row,
        // then six rows of 68, plus 26 to the slider itself.
        float y = u.H / 2f - 902 * s / 2 + 120 * s + 6 * 68 * s + 26 * s;   // slider row 6
        // The point is 75% along the track between the two 40-unit insets, and is expected to give
        // 1.4.
        u.mx = px + 40 * s + 0.75f * (pw - 80 * s);
        u.my = y;
        u.mDown = true;
        g.frameTick();
        u.mDown = false;
        g.frameTick();
        g.frameTick();
        float scale = g.uiScale;
        g.uiScale = 1;
        g.state = Vaibik.State.MENU;
        assertEquals(1.4f, scale, 1e-4);
    }

    @Test
    void newGameAsksAgainAfterThePickerWasClosed() {
        g.startMode(2, true);                          // a sandbox game runs, so «Новая игра» asks first
        g.shop.money = 777;
        g.state = Vaibik.State.MENU;
        g.seenVersion = "2.0";                         // a returning player: no changelog over the menu
        GameHarness.frames(g, 1);
        Ui u = g.ui;
        float s = GameHarness.scale(g, 1000);
        float newGameY = u.H / 2f - 470 * s / 2 + 256 * s + 33 * s;
        u.menuSel = 1;
        g.onKey(GLFW_KEY_ENTER);                       // ПЕСОЧНИЦА
        GameHarness.click(g, u.W / 2f, newGameY);
        assertTrue(u.confirmNew);
        g.onKey(GLFW_KEY_ESCAPE);
        g.onKey(GLFW_KEY_ENTER);
        GameHarness.click(g, u.W / 2f, newGameY);
        Vaibik.State st = g.state;
        u.menuPick = 0;
        assertEquals(Vaibik.State.MENU, st);
        assertEquals(777, g.shop.money);
    }

    @Test
    void inTouchModeMovingTheMouseDoesNotTurnTheView() {
        g.applyTestMode("touch");
        // GLFW returns the previous callback when a new one is set. Clearing it therefore hands
        // back the game's handler, which the next line puts back.
        GLFWCursorPosCallback cursor = glfwSetCursorPosCallback(g.win, null);
        glfwSetCursorPosCallback(g.win, cursor);
        float yaw = g.yaw;
        cursor.invoke(g.win, 100, 100);
        cursor.invoke(g.win, 300, 100);
        g.touch = false;
        assertEquals(yaw, g.yaw);
    }
}
