import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWErrorCallback;
import org.lwjgl.opengl.GL;

/** Starts the game the way Vaibik.run does (a GLFW window with a 3.3 core context, then initGame), in a small window. */
final class GameHarness {
    private GameHarness() {}

    private static Vaibik game;

    /** The one game of this test JVM, started on first use. */
    static Vaibik game() {
        if (game == null) game = start();
        return game;
    }

    static Vaibik start() {
        Vaibik g = window();
        g.W = 480; g.H = 270; g.fullscreen = false;
        g.initGame();
        return g;
    }

    /** A game with its 480×270 window and a current 3.3 core context, not started yet. */
    static Vaibik window() {
        GLFWErrorCallback.createPrint(System.err).set();
        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW (is DISPLAY set?)");
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        Vaibik g = new Vaibik();
        g.win = GLFW.glfwCreateWindow(480, 270, "VAIBIK test", 0L, 0L);
        GLFW.glfwMakeContextCurrent(g.win);
        GL.createCapabilities();
        return g;
    }

    /** The scale S that Ui.fit(designH) gives the panels drawn under it. */
    static float scale(Vaibik g, float designH) {
        return Math.min(g.ui.H / 1080f * g.uiScale, g.ui.H * 0.97f / designH);
    }

    /** A click (on release) at x, y in the next frame; no event polling, so the real pointer cannot move it. */
    static void click(Vaibik g, float x, float y) {
        g.ui.mx = x;
        g.ui.my = y;
        g.ui.clicked = true;
        g.frameTick();
    }

    /** The body of run's loop, n times. */
    static void frames(Vaibik g, int n) {
        for (int i = 0; i < n; i++) {
            GLFW.glfwPollEvents();
            g.frameTick();
            GLFW.glfwSwapBuffers(g.win);
        }
    }
}
