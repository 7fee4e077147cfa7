/*
 * Example of the mobile host's part, played on the desktop: a GLFW window stands for the phone's
 * surface. Like a mobile host, it starts the game with Vaibik.startMobile, calls frameTick once a
 * frame and turns its pointer events (here the mouse, as one finger) into touchEvent calls, in the
 * game's internal W×H. Start: mvn -q compile exec:java -Dexec.mainClass=MobileHost
 */
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;

public final class MobileHost {
    public static void main(String[] args) {
        int w = args.length == 2 ? Integer.parseInt(args[0]) : 960, h = args.length == 2 ? Integer.parseInt(args[1]) : 540;
        System.setProperty("java.awt.headless", "true");
        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW");
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        Vaibik g = new Vaibik();
        g.win = GLFW.glfwCreateWindow(w, h, "VAIBIK — мобильный хост", 0L, 0L);
        GLFW.glfwMakeContextCurrent(g.win);
        GL.createCapabilities();
        g.startMobile(w, h);
        // мышь — это палец 0: нажатие, движение с зажатой кнопкой, отпускание
        boolean[] down = {false};
        GLFW.glfwSetMouseButtonCallback(g.win, (win, button, action, mods) -> {
            if (button != GLFW.GLFW_MOUSE_BUTTON_LEFT) return;
            double[] x = new double[1], y = new double[1];
            GLFW.glfwGetCursorPos(win, x, y);
            down[0] = action == GLFW.GLFW_PRESS;
            g.touchEvent(down[0] ? 0 : 2, 0, (float) x[0] * g.W / w, (float) y[0] * g.H / h);
        });
        GLFW.glfwSetCursorPosCallback(g.win, (win, x, y) -> { if (down[0]) g.touchEvent(1, 0, (float) x * g.W / w, (float) y * g.H / h); });
        while (!GLFW.glfwWindowShouldClose(g.win)) {
            GLFW.glfwPollEvents();
            g.frameTick();
            GLFW.glfwSwapBuffers(g.win);
        }
        g.story.save();
        GLFW.glfwTerminate();
        System.exit(0);
    }
}
