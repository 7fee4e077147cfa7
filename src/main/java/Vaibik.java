/*
 * Holds the whole game state as plain fields and drives it. On desktop, `main` either draws an app
 * icon to PNG or calls `run`. `run` opens a GLFW window with an OpenGL 3.3 core context, calls
 * `initGame`, then loops: poll events, react to framebuffer size changes, call `frameTick`, swap
 * buffers. The loop ends when the window closes or the screenshot frame is reached, and then saves
 * and shuts down. On mobile, `startMobile` is called instead of `run`; there `W`/`H` are the
 * internal render size and `screenW`/`screenH` the real screen size. Settings are kept in a
 * properties file next to the save file, and environment variables switch on screenshot, FPS and
 * network test modes.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.Random;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWErrorCallback;
import org.lwjgl.glfw.GLFWVidMode;
import org.lwjgl.opengl.GL;
import java.awt.image.BufferedImage;
import java.util.LinkedHashMap;
import java.awt.image.DataBufferInt;
import java.nio.FloatBuffer;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.EXTTextureFilterAnisotropic;
import org.lwjgl.opengl.GL33C;
import static org.lwjgl.glfw.GLFW.*;
import static org.lwjgl.opengl.GL33C.*;
import org.joml.Vector4f;
import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.util.List;
import java.util.function.BiConsumer;
import javax.imageio.ImageIO;
import org.joml.FrustumIntersection;

public final class Vaibik {

    enum State {MENU, GAME, PAUSE, SETTINGS, CHARSEL}
    State state = State.MENU, settingsReturn = State.MENU;

    long win;
    int W, H;
    boolean fullscreen = true;
    float time;                       // глобальное время сцены
    float sens = 0.5f;               // чувствительность мыши, 0..1
    float exposureK = 0.5f, bloomK = 0.5f;   // графика: экспозиция, свечение, 0..1
    float snowK = 0.6f;               // интенсивность снегопада, 0..1
    float auroraBoost = 0;
    boolean inside, phoneOpen, playerOpen, relock, takePhoto;
    String shopUi;                                        // открытый экран магазина, если есть
    String prompt;                                        // подсказка действия у ближайшего объекта
    Runnable promptAction;
    /**
     * One flag per synth track, so it is sized from `Synth.TRACKS` and indexed the same way.
     */
    final boolean[] liked = new boolean[Synth.TRACKS.length];
    boolean[] orbTaken;
    final ArrayList<float[]> bubbles = new ArrayList<>();
    final ArrayList<String> bubbleText = new ArrayList<>();
    final Synth synth = new Synth();
    final Shop shop = new Shop();
    final World world = new World();
    final ArrayList<Cat> floppas = new ArrayList<>();
    final Npc npc = new Npc();
    final Phone phone = new Phone();
    final Story story = new Story(this);
    final Net net = new Net(this);
    /**
     * Starts from the platform default, but `loadSettings` overwrites it when the file has a
     * `uiScale` key.
     */
    float uiScale = Plat.uiScale();        // масштаб HUD/меню
    int gfx = 2;                           // 0 низкая · 1 средняя · 2 высокая
    String seenVersion = "";               // последняя увиденная версия
    static final String[] GFX_NAME = {"Низкая", "Средняя", "Высокая"};

    File settingsFile() {
        return new File(Plat.saveFile().getParentFile(), "settings.properties");
    }

    /**
     * A missing or unreadable file returns at once and keeps every default. Each key falls back to
     * the current field value, so an absent key changes nothing. All keys share one try block, so
     * a bad number keeps the values parsed before it and the defaults after it. Only `gfx` is
     * clamped (for example "5" becomes 2 and "-1" becomes 0); the floats are taken as stored.
     */
    void loadSettings() {
        Properties props = new Properties();
        try (Reader in = new InputStreamReader(new FileInputStream(settingsFile()), StandardCharsets.UTF_8)) {
            props.load(in);
        } catch (Exception e) {
            return;                        // файла нет — остаются значения по умолчанию
        }
        try {
            gfx = Math.max(0, Math.min(2, Integer.parseInt(props.getProperty("gfx", "" + gfx))));
            sens = Float.parseFloat(props.getProperty("sens", "" + sens));
            exposureK = Float.parseFloat(props.getProperty("exposure", "" + exposureK));
            bloomK = Float.parseFloat(props.getProperty("bloom", "" + bloomK));
            snowK = Float.parseFloat(props.getProperty("snow", "" + snowK));
            uiScale = Float.parseFloat(props.getProperty("uiScale", "" + uiScale));
            seenVersion = props.getProperty("seenVersion", "");
        } catch (Exception ignored) {}
    }

    void saveSettings() {
        // `shotPath` is set by `VAIBIK_SHOT`, so screenshot runs never write the file.
        if (shotPath != null) return;      // тестовый режим настройки не трогает
        Properties props = new Properties();
        props.setProperty("gfx", "" + gfx);
        props.setProperty("sens", "" + sens);
        props.setProperty("exposure", "" + exposureK);
        props.setProperty("bloom", "" + bloomK);
        props.setProperty("snow", "" + snowK);
        props.setProperty("uiScale", "" + uiScale);
        props.setProperty("seenVersion", seenVersion);
        try {
            // The save directory may not exist yet, so `mkdirs` runs first; any write failure is
            // swallowed and the game carries on.
            settingsFile().getParentFile().mkdirs();
            try (Writer out = new OutputStreamWriter(new FileOutputStream(settingsFile()), StandardCharsets.UTF_8)) {
                props.store(out, "VAIBIK settings");
            }
        } catch (Exception ignored) {}
    }

    /** Смена уровня графики: пересобирает шейдер сцены и буферы, сохраняет настройки. */
    void setGfx(int level) {
        // Choosing the current level does nothing: no shader rebuild, no resize, no save.
        if (level == gfx) return;
        gfx = level;
        // The vertex stage outputs world position, model-rotated normal, colour, emission,
        // material id and the light-space position used for shadow lookup. Only the fragment
        // source depends on `gfx`. `invariant gl_Position` makes position math identical across
        // programs that share this expression, which keeps depth values consistent between passes.
        scene = new Gl.Shader("in vec3 aPos; in vec3 aNrm; in vec3 aCol; in float aEm; in float aMat;\n"
                + "uniform mat4 uModel, uVP, uLightVP;\n"
                + "out vec3 vW; out vec3 vN; out vec3 vC; out float vEm; out float vMat; out vec4 vSh;\n"
                + "invariant gl_Position;\n"
                + "void main(){ vec4 w=uModel*vec4(aPos,1.); vW=w.xyz; vN=mat3(uModel)*aNrm; vC=aCol; vEm=aEm; vMat=aMat; vSh=uLightVP*w; gl_Position=uVP*w; }\n",
                Shaders.sceneFs(gfx));
        // на мобильном внутреннее разрешение зависит от уровня графики
        if (mobile) { int w = W, h = H; mobileRes(); int mw = W, mh = H; W = w; H = h; resize(mw, mh); }
        else resize(W, H);
        saveSettings();
    }

    /**
     * A fixed seed gives the same random sequence on every run.
     */
    final Random rnd = new Random(42);
    Ui ui;

    // игрок
    final Vector3f pos = new Vector3f();
    final Vector3f vel = new Vector3f();
    float yaw = (float) Math.PI, pitch = -0.05f;
    float jumpY, jumpV, bobPhase, stepAcc, speedNow;  // speedNow — фактическая скорость шага
    boolean onGround = true, footLeft;
    int lastDoor = 0;
    /**
     * Default eye height in metres; `eye()` overrides it for character 4 (0.78) and character 5
     * (2.3).
     */
    static final float EYE = 1.62f;
    final Vector3f camPos = new Vector3f(), camTarget = new Vector3f();

    // матрицы кадра
    final Matrix4f proj = new Matrix4f(), view = new Matrix4f(), vp = new Matrix4f(),
            lightVP = new Matrix4f();
    final Vector3f moonDir = new Vector3f(-0.45f, 0.62f, -0.64f).normalize();

    // шейдеры проходов рендера
    Gl.Shader pre, scene, shadow, sky, snowSh, down, blur, fin, ssao;
    Gl.DepthTarget depthT;
    Gl.Target aoT, aoT2;

    // транспорт
    int ride;                         // 0 — пешком
    int rideIdx;
    float rideT, rideAng;
    boolean skateHint;
    float skateSnd;

    // интерьеры зданий: 0 = улица; 1 = «Подтёрочка»;
    // 2 = подъезд лестница↔лифт; inApt — квартира; liftPanel — панель лифта открыта
    int interior;
    boolean inApt, liftPanel;
    Pc pc;                    // компьютер в квартире
    final Craft craft = new Craft();   // 3D-блоки
    boolean pcOpen, craftActive, thirdPerson, flashlight;
    final City city = new City();      // открытый город
    boolean cityActive;
    int charIdx;                       // 0 Вайбик · 1 Вайбичка · 2 Скала · 3 Саня
    float walkPhase;                   // фаза шага для анимации

    /** Посадить игрока в машину города с ai == 4 (последнюю найденную). */
    void enterFreeCar() {
        // The loop keeps overwriting `best`, so the last car with `ai == 4` wins. With none,
        // nothing happens. The city position is put 1.5 units along +x from the car before
        // `actionEnter` is called.
        City.Car best = null;
        for (City.Car c : city.cars) if (c.ai == 4) best = c;
        if (best != null) {
            city.pos.set(best.x + 1.5f, 0f, best.z);
            city.actionEnter();
        }
    }

    /** Запуск режима города. */
    void startCity() {
        cityActive = true;
        city.init();
        city.screen = 0;
        // Reset here so the next mouse reading starts from a fresh reference position.
        firstMouse = true;
        synth.chime();
    }
    float breathT = 3;
    float craftDX, craftDY;            // накопленная дельта обзора для блоков и города
    // персонажи (0 Вайбик · 1 Вайбичка · 2 Скала · 3 Саня · 4 Шлёпа · 5 Плюшик)
    static final String[] CHAR_NAMES = {"Вайбик", "Вайбичка", "Скала", "Саня с района",
            "Шлёпа", "Плюшик"};
    static final int NCHAR = 6;
    final Cat playerCat = new Cat();
    boolean touch;                    // мобайл: сенсорный ввод
    float tMoveX, tMoveZ;
    boolean tRun, tJump;

    /** Уровень глаз выбранного персонажа. */
    float eye() { return charIdx == 4 ? 0.78f : charIdx == 5 ? 2.3f : EYE; }

    /** Обзор с сенсорного экрана, дельта в пикселях. */
    void touchLook(float dx, float dy) {
        // In blocks or city mode the delta is only stored, scaled by 1.6, for those modes to use.
        // Otherwise radians per pixel grow with `sens`: at 0.5, k = 0.0035·1.5 = 0.00525, so a 100
        // px swipe turns 0.525 rad. Pitch is clamped to ±1.45 rad.
        if (craftActive || cityActive) { craftDX += dx * 1.6f; craftDY += dy * 1.6f; return; }
        float k = 0.0035f * (0.3f + sens * 2.4f);
        yaw -= dx * k;
        pitch = Math.max(-1.45f, Math.min(1.45f, pitch - dy * k));
    }

    /** Кнопка прыжка на сенсорном экране. */
    void touchJump() {
        // In blocks mode only a flag is set for that mode to read. Otherwise a jump starts only on
        // the ground and on foot, with speed 4.6 scaled by the story's jump multiplier.
        if (craftActive) { tJump = true; return; }
        if (onGround && ride == 0) {
            jumpV = 4.6f * story.jumpMul();
            onGround = false;
        }
    }

    /** Описания персонажей. */
    static final String[] CHAR_DESC = {
            "Парень в фиолетовом пуховике. Вайб 2021 в каждой снежинке.",
            "Девушка в розовом пальто с белым капюшоном. Любит ВайбТок и каток.",
            "Лысый качок в белой майке. Мем 2021: медленно поднимает бровь.",
            "Чёрный спортивный костюм и шапка. Знает каждый двор на районе.",
            "Тот самый каракал. Мир с высоты кошачьего роста, мягкие лапы и долгий взгляд.",
            "Добрый синий плюшевый великан в шарфе. Видит двор с высоты 2,5 метра."
    };

    // лестница и лифт (интерьер 2)
    int stairFloor, liftTarget;
    float cabinY, liftDoor, liftDoorTarget, liftWait, humT;

    // буферы рендера: MSAA, HDR-сцена, блум, тени
    Gl.MsTarget ms;
    Gl.Target hdr, b1, b1t, b2, b2t, b3, b3t;
    Gl.ShadowMap sm;

    int emptyVao, snowVao, snowCount;

    String charName() { return CHAR_NAMES[charIdx]; }

    /** Открыть 3D-блоки; новый мир создаётся, только если сохранённого нет. */
    void startCraft() {
        craftActive = true;
        craft.init();
        if (!craft.hasWorld) {
            craft.newWorld();
            craft.msgT = 0f;
        }
        craft.screen = 0;
        firstMouse = true;
        synth.chime();
    }

    /** Название текущего места. */
    String placeName() {
        if (interior == 1) return "«Подтёрочка» · +21°C";
        // One floor per 3 units of height, counted from 1: y = 6 gives floor 3, y = 4.4 rounds to
        // 1 and gives floor 2.
        if (interior == 2) return "Подъезд · " + ((Math.round(pos.y / 3f) + 1)) + " этаж";
        if (inApt) return "Дома · кв. 17 · +23°C";
        return "Саратов · −14°C · снег";
    }

    /** Кот в том же пространстве, что и игрок: домашний — в «Подтёрочке», остальные — на улице. */
    boolean sameSpace(Cat c) { return c.inside ? interior == 1 : interior == 0; }

    /** Игрок в кабине лифта. */
    boolean inCabin() { return interior == 2 && pos.z < 2596.95f; }

    // HUD: uiTex — текстура интерфейса
    int uiTex = 0, atlasTex, trailTex;
    BufferedImage uiImg;
    int[] uiPix;
    IntBuffer uiBuf;
    static final int TRAIL_N = 8192;
    static final float TRAIL_SIZE = 600.0f;
    ByteBuffer trail;
    double lastMx, lastMy;
    boolean firstMouse = true;
    /**
     * Indexed by GLFW key code; GLFW's highest key code is 348, hence 349 slots.
     */
    final boolean[] keys = new boolean[349];

    /**
     * `VAIBIK_SHOT` turns on screenshot mode and `VAIBIK_MODE` selects a test mode. The screenshot
     * frame defaults to 150; a non-numeric `VAIBIK_SHOTFRAME` throws while the object is being
     * built.
     */
    String shotPath = System.getenv("VAIBIK_SHOT"), testMode = System.getenv("VAIBIK_MODE");
    int frame, shotFrame = System.getenv("VAIBIK_SHOTFRAME") != null
            ? Integer.parseInt(System.getenv("VAIBIK_SHOTFRAME")) : 150;
    boolean testMoved;

    /** Сетевой автотест по VAIBIK_MODE: "nethost" — хост, иной режим с префиксом "net" — клиент. */
    void testNet() {
        // Runs only when `VAIBIK_MODE` starts with "net". A status line is printed every 120
        // frames. Each step returns early, so the test moves through connect, lobby, start and
        // move over many frames.
        if (testMode == null || !testMode.startsWith("net")) return;
        if (frame % 120 == 0)
            System.out.println("[" + testMode + "] f=" + frame + " t=" + String.format("%.1f", net.clock)
                + " conn=" + net.connected + " role=" + net.role + " playing=" + net.playing
                + " members=" + net.members.size() + " remotes=" + net.remotes.size()
                + " enemies=" + story.enemies.size() + " pos=" + Math.round(pos.x) + "," + Math.round(pos.z)
                + " yaw=" + String.format("%.2f", yaw) + " status=" + net.status);
        if (!net.connected) { net.connect(); return; }
        if (testMode.equals("nethost")) {
            // The host keeps its health full, and with `VAIBIK_TESTSAVE` writes a save with money
            // 12345 thirty frames before the screenshot.
            story.hp = story.maxHp;
            if (net.playing && frame == shotFrame - 30 && System.getenv("VAIBIK_TESTSAVE") != null) {
                shop.money = 12345;
                story.save();
                System.out.println("[coop] saved money=12345");
            }
            if (!net.on()) { net.createLobby(2, 2); return; }
            // The game starts only with at least two members and no save transfer in progress
            // (`saveWait < 0`, no `onSaveReady` callback).
            if (!net.playing && net.members.size() >= 2 && net.saveWait < 0 && net.onSaveReady == null) {
                net.startGame(); return;
            }
            // This happens once, after a remote player is seen and the clock passes 3 s: the host
            // faces yaw 0 and spawns two enemies at its own position.
            if (net.playing && !testMoved && !net.remotes.isEmpty() && net.clock > 3) {
                testMoved = true;
                yaw = 0f; pitch = 0.04f;
                story.spawnEnemyAt(0, 3, pos.x, pos.z, 0f);
                story.spawnEnemyAt(5, 1, pos.x, pos.z, 0f);
            }
        } else {
            if (!net.on()) {
                // The client joins the first listed lobby whose host nick is "Хост-тест", and
                // keeps polling until one appears.
                for (Net.Lobby L : net.lobbies.values())
                    if (L.hostNick.equals("Хост-тест")) { net.joinLobby(L); return; }
                return;
            }
            // Once in play and not waiting to teleport, the client places itself 3 units back on x
            // and 3.5 on z from the host's last known position, then never moves again.
            if (net.playing && !testMoved && !story.needTeleport) {
                Net.Remote h = net.remotes.get(net.hostUid);
                if (h == null) return;
                testMoved = true;
                pos.set(h.pos.x - 3, 0, h.pos.z - 3.5f);   // рядом с партнёром
                yaw = 0.25f; pitch = 0.05f;
            }
        }
    }

    /** Точка входа; с аргументами --icon <файл> рисует иконку приложения в PNG. */
    public static void main(String[] args) {
        // AWT runs headless; only off-screen images are drawn. The icon is a 256×256 rounded
        // gradient square with the face drawn over it. A write failure is printed, and the program
        // returns without opening a window.
        System.setProperty("java.awt.headless", "true");
        if (args.length == 2 && args[0].equals("--icon")) {
            BufferedImage img =
                    new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            Ui.hints(g);
            g.setPaint(new java.awt.GradientPaint(0, 0, new java.awt.Color(0x7B2CFF),
                    256, 256, new java.awt.Color(0x1A0B3A)));
            g.fill(new java.awt.geom.RoundRectangle2D.Float(0, 0, 256, 256, 70, 70));
            Ui.floppaFace(g, 128, 150, 70, 0);
            g.dispose();
            try { ImageIO.write(img, "png", new File(args[1])); }
            catch (Exception e) { e.printStackTrace(); }
            return;
        }
        new Vaibik().run();
    }

    void run() {
        GLFWErrorCallback.createPrint(System.err).set();
        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW");

        // Requests a 3.3 core, forward-compatible context, so deprecated fixed-function GL is not
        // available.
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);

        GLFWVidMode vm = GLFW.glfwGetVideoMode(GLFW.glfwGetPrimaryMonitor());
        // Screenshot mode is always a 1600×900 window unless `VAIBIK_SIZE` gives "WxH", for
        // example "1280x720". Otherwise the window is undecorated, the size of the primary
        // monitor, and placed at 0,0.
        if (shotPath != null) {
            W = 1600; H = 900; fullscreen = false;   // скриншотный режим — всегда окно
            String sz = System.getenv("VAIBIK_SIZE");
            if (sz != null) { W = Integer.parseInt(sz.split("x")[0]); H = Integer.parseInt(sz.split("x")[1]); }
        } else {
            W = vm.width(); H = vm.height();
            GLFW.glfwWindowHint(GLFW.GLFW_DECORATED, GLFW.GLFW_FALSE);
        }

        win = GLFW.glfwCreateWindow(W, H, "VAIBIK — зима 2021", 0L, 0L);
        if (shotPath == null) GLFW.glfwSetWindowPos(win, 0, 0);
        GLFW.glfwMakeContextCurrent(win);
        GL.createCapabilities();
        // With a tear-control extension, swap interval −1 gives adaptive vsync. Otherwise 1 gives
        // plain vsync; `VAIBIK_FPS` forces 0 so frame times are not capped.
        boolean tearOk = GLFW.glfwExtensionSupported("WGL_EXT_swap_control_tear")
                || GLFW.glfwExtensionSupported("GLX_EXT_swap_control_tear");
        // VAIBIK_FPS — замер частоты без vsync; иначе адаптивный vsync, если он есть
        GLFW.glfwSwapInterval(System.getenv("VAIBIK_FPS") != null ? 0 : (tearOk ? -1 : 1));

        int[] fw = new int[1], fh = new int[1];
        // The framebuffer can differ from the window size on high-DPI screens, so render size is
        // taken from the framebuffer.
        GLFW.glfwGetFramebufferSize(win, fw, fh);
        W = fw[0]; H = fh[0];

        initGame();
        while (!GLFW.glfwWindowShouldClose(win)) {
            GLFW.glfwPollEvents();
            // размер буфера кадра проверяется каждый кадр
            GLFW.glfwGetFramebufferSize(win, fw, fh);
            // A zero size (for example, a minimised window) is ignored, so buffers are never
            // rebuilt at 0×0.
            if (fw[0] > 0 && fh[0] > 0 && (fw[0] != W || fh[0] != H)) resize(fw[0], fh[0]);
            frameTick();
            // The shot is taken after the frame is drawn but before the swap. `break` then goes on
            // to the normal shutdown, which still calls `story.save`.
            if (shotPath != null && frame == shotFrame) { saveShot(shotPath); break; }
            GLFW.glfwSwapBuffers(win);
            if (FPSLOG) fpsLog();
        }

        // Saving runs first, then network, audio and the window are torn down; `System.exit` ends
        // any threads still running.
        story.save();   // автосейв при выходе
        net.disconnect();
        synth.stop();
        GLFW.glfwDestroyWindow(win);
        GLFW.glfwTerminate();
        System.exit(0);
    }

    /** Замер частоты при VAIBIK_FPS: каждые 300 кадров печатает среднее, 1%-low и худший кадр. */
    static final boolean FPSLOG = System.getenv("VAIBIK_FPS") != null;
    long fpsT0;
    final float[] fpsFr = new float[600];
    int fpsN;

    void fpsLog() {
        long now = System.nanoTime();
        if (fpsT0 != 0 && frame > 60) fpsFr[fpsN++ % fpsFr.length] = (now - fpsT0) / 1e6f;
        fpsT0 = now;
        if (fpsN > 0 && fpsN % 300 == 0) {
            float[] sorted = Arrays.copyOf(fpsFr, Math.min(fpsN, fpsFr.length));
            Arrays.sort(sorted);
            double sum = 0;
            for (float f : sorted) sum += f;
            System.out.printf("FPS avg=%.0f  1%%low=%.0f  worst=%.1fms%n",
                    1000 / (sum / sorted.length),
                    1000 / sorted[(int) (sorted.length * 0.99)],
                    sorted[sorted.length - 1]);
        }
    }

    /** Размер выходного кадра: на мобильном — размер экрана. */
    int outW() { return mobile ? screenW : W; }
    int outH() { return mobile ? screenH : H; }

    /** Мобильный режим: внутреннее разрешение по короткой стороне экрана зависит от уровня графики. */
    void mobileRes() {
        // The short side is scaled to 720, 600 or 480 pixels by graphics level, but never
        // upscaled. Example: 2400×1080 at level 2 gives sc = 0.667 and 1600×720; at level 0 it
        // gives 1067×480. Each side is at least 2.
        float sc = Math.min(1f, (gfx == 2 ? 720f : gfx == 1 ? 600f : 480f) / Math.min(screenW, screenH));
        W = Math.max(2, Math.round(screenW * sc));
        H = Math.max(2, Math.round(screenH * sc));
    }

    /** Запуск на мобильном: запоминает размер экрана, грузит настройки и запускает игру. */
    void startMobile(int width, int height) {
        // Settings load before `mobileRes` because the saved graphics level picks the internal
        // resolution. No GLFW window is made on this path.
        mobile = true; touch = true; fullscreen = false;
        screenW = width; screenH = height;
        loadSettings();
        mobileRes();
        initGame();
    }

    /**
     * Real screen size on mobile; `W`/`H` hold the scaled render size.
     */
    int screenW, screenH;
    boolean mobile;
    long lastNs;

  static final boolean PROF = System.getenv("VAIBIK_PROF") != null;
  /**
   * Only slot 7 is filled here: it sums update() time in milliseconds when PROF is on.
   */
  final double[] profAcc = new double[8];

  /**
   * Order matters: the cats need world.floppaAreas and world.catSpot from world.build, ui is
   * created after pc and is handed atlasImg, which must already be set, and applyTestMode runs
   * last because it reaches into ui, pc, story, city and floppas.
   */
  void initGame() {
    //VAIBIK_GFX overrides the graphics preset; a shot launch (VAIBIK_SHOT) does not load the settings
    if (System.getenv("VAIBIK_GFX") != null) gfx = Integer.parseInt(System.getenv("VAIBIK_GFX"));
    else if (shotPath == null) loadSettings();
    if (shotPath != null && System.getenv("VAIBIK_LOG") == null) seenVersion = Ui.VERSION; //shot launch without VAIBIK_LOG
    initGl();
    long t0 = System.nanoTime();
    world.build();
    if (PROF) System.out.printf("PROF world: %.2fs verts=%d tris=%d chunks=%d%n",
        (System.nanoTime() - t0) / 1e9, Gl.Builder.totalV, Gl.Builder.totalT, world.chunks.size());
    npc.build(world);
    new Cat().build();
    // Each area is {minX, minZ, maxX, maxZ, insideFlag}. Up to 40 random points are tried,
    // stopping at the first that world.blocked rejects; if all 40 are blocked, the cat keeps the
    // last point tried. Example: area {0,0,10,4,1} with draws 0.5 and 0.25 gives (5,0,1), inside =
    // true.
    for (int i = 0; i < world.floppaAreas.size(); i++) {
      float[] a = world.floppaAreas.get(i);
      Cat c = new Cat();
      c.area = a;
      c.inside = a[4] > 0.5F;
      for (int t = 0; t < 40; t++) {
        c.pos.set(a[0] + rnd.nextFloat() * (a[2] - a[0]), 0, a[1] + rnd.nextFloat() * (a[3] - a[1]));
        if (!world.blocked(c.pos.x, c.pos.z, 0.6F)) break;
      }
      c.yaw = rnd.nextFloat() * 6.28F;
      c.waitT = rnd.nextFloat() * 6;
      floppas.add(c);
    }
    //cat #0 sits crouched at the cat spot
    Cat sit = floppas.get(0);
    sit.pos.set(world.catSpot);
    sit.yaw = world.catSpotYaw;
    sit.idle = 10;
    sit.crouch = 1;
    orbTaken = new boolean[world.orbs.size()];
    pc = new Pc(this);
    npc.eyebrow = synth::eyebrow;
    ui = new Ui(this);
    ui.W = W;
    ui.H = H;
    ui.atlas = atlasImg;
    story.init();
    // The player starts 3.2 units along +z from the cat spot, keeping the initial yaw of π.
    pos.set(world.catSpot.x, 0, world.catSpot.z + 3.2F);
    initInput();
    synth.start();
    synth.play(0);
    if (testMode != null) applyTestMode(testMode);
    // lastNs is taken after all setup, so the load time does not show up as the first frame's dt.
    lastNs = System.nanoTime();
  }

  void frameTick() {
    long now = System.nanoTime();
    // The clamp caps a step at 50 ms: a 200 ms stall yields dt = 0.05, so the simulation slows
    // down rather than jumping.
    float dt = Math.min(0.05F, (now - lastNs) / 1e9F);
    lastNs = now;
    time += dt;
    // frame starts at 0, so testNet runs on the first frame and then on frames 10, 20 and so on.
    if (frame % 10 == 0) testNet(); //every 10th frame, not per frame
    net.update(dt);
    long tu = System.nanoTime();
    update(dt);
    if (PROF) profAcc[7] += (System.nanoTime() - tu) / 1e6;
    render(dt);

    frame++;
    // Touch input sets clicked and wheel between frames; clearing them after render makes each
    // click or scroll last exactly one frame.
    ui.clicked = false;
    ui.wheel = 0;
  }

  //Touch: multitouch by pointer id. Per pointer: {x, y, startX, startY, drag state
  //(-1 = tap, 0 = dragging), downX, downY, released}. The first pointer down drives the UI mouse.
  final LinkedHashMap<Integer, float[]> touches = new LinkedHashMap<>();
  /**
   * -1 means no pointer currently drives the UI mouse.
   */
  int primaryTouch = -1;

  BufferedImage atlasImg;
  float questTimer;

  /**
   * kind 0 is pointer down, 2 is up, and any other value is a move; moves and ups for an id that
   * was never seen going down are ignored.
   */
  void touchEvent(int kind, int id, float fx, float fy) {
    float[] t = touches.get(id);
    if (kind == 0) { //down — start tracking
      touches.put(id, new float[] {fx, fy, fx, fy, -1, fx, fy, 0});
      // Only the first finger down takes the UI mouse; later fingers are tracked but do not move
      // it.
      if (primaryTouch < 0) {
        primaryTouch = id;
        ui.mx = fx;
        ui.my = fy;
        ui.mDown = true;
      }
    } else if (t != null) {    //move/up
      // The old y is kept before it is overwritten, so the scroll step below can use the per-event
      // delta.
      float prevY = t[1];
      t[0] = fx;
      t[1] = fy;
      if (kind == 2) {         //up — clicks only if it never turned into a drag
        // The entry is only marked as released, so the rest of the frame still sees it until
        // cleanTouches removes it.
        t[7] = 1;
        if (id == primaryTouch) {
          primaryTouch = -1;
          ui.mx = fx;
          ui.my = fy;
          ui.mDown = false;
          // A lift counts as a click only if the drag flag t[4] is still -1.
          ui.clicked = t[4] < 0;
        }
      } else if (id == primaryTouch) {
        ui.mx = fx;
        ui.my = fy;
        // The drag threshold is 14 px scaled by ui.S, with the scale floored at 0.3: at S = 1 it
        // is 14 px, at S = 0.2 it is 4.2 px. Once set to 0, the flag never goes back to -1 for
        // that pointer.
        if (t[4] < 0 && Math.hypot(fx - t[2], fy - t[3]) > 14 * Math.max(0.3F, ui.S)) t[4] = 0; //moved far enough: a drag
        // One wheel unit per 60 scaled pixels: a 30 px drag at S = 1 adds 0.5.
        if (t[4] == 0 && mobile) ui.wheel += (fy - prevY) / (60 * Math.max(0.3F, ui.S)); //drag scrolls on mobile
      }
    }
  }

  void cleanTouches() {
    // Must run after the frame has consumed the released entries; otherwise the map keeps every
    // finished pointer.
    touches.values().removeIf(t -> t[7] > 0);
  }

  //Launch-time shot mode: VAIBIK_MODE=<name> jumps straight to a
  //scene so verification doesn't need a whole story run.
  void applyTestMode(String mode) {
    // Returning here leaves state at MENU.
    if (mode.equals("menu")) return; //main menu
    if (mode.equals("settings")) {  //settings
      state = State.SETTINGS;
      return;
    }
    // Every mode below starts from this pose, and later blocks override it; modes that do not
    // return fall through the remaining checks, and an unknown name just gets this default game
    // pose.
    state = State.GAME;
    pos.set(2, 0, -6);
    yaw = (float) Math.PI;
    pitch = 0.05F;
    if (mode.equals("tour")) {
      // VAIBIK_POS must be "x,z,yaw,pitch". A missing variable throws NullPointerException, and
      // fewer than four fields throw ArrayIndexOutOfBoundsException.
      String[] v = System.getenv("VAIBIK_POS").split(",");
      pos.set(Float.parseFloat(v[0]), 0, Float.parseFloat(v[1]));
      yaw = Float.parseFloat(v[2]);
      pitch = Float.parseFloat(v[3]);
    }
    if (mode.equals("street")) {
      pos.set(6, 0, 38);
      yaw = 0.15F;
      pitch = 0.05F;
    }
    if (mode.equals("shop")) {
      enterShop(0);
      pos.set(0, 0, 2004);
      yaw = (float) Math.PI;
      pitch = -0.1F;
    }
    if (mode.equals("park")) {
      pos.set(-102, 0, 26);
      yaw = (float) Math.PI;
    }
    if (mode.equals("tree")) {
      pos.set(0, 0, 88);
      yaw = 0;
      pitch = 0.25F;
    }
    if (mode.equals("panel")) {
      pos.set(10, 0, -110);
      yaw = 2.8274333F;
      pitch = 0.3F;
    }
    if (mode.equals("floppa")) {
      {
        // Uses the second cat, so it needs at least two floppa areas.
        Cat cc = floppas.get(1);
        cc.pos.set(2, 0, -9);
        cc.petT = 99;
        cc.idle = 10;
      }
      //next to the cat
      pos.set(2, 0, -6.6F);
      yaw = (float) Math.PI;
      pitch = -0.35F;
    }
    if (mode.equals("pccity")) {
      enterApt();
      pcOpen = true;
      // All PC modes set pc.stage to 3 before opening windows, starting the craft game or starting
      // the city game.
      pc.stage = 3;
      pc.open(10);
    }
    if (mode.equals("pc")) {     //PC desktop from inside the apartment
      enterApt();
      pcOpen = true;
      pc.stage = 3;
      pc.open(1);
      pc.open(3);
      pc.open(0);
    }
    if (mode.equals("start")) { //start menu open
      enterApt();
      pcOpen = true;
      pc.stage = 3;
      pc.startOpen = true;
    }
    if (mode.equals("craftmenu")) {
      enterApt();
      pcOpen = true;
      pc.stage = 3;
      startCraft();
    }
    // startsWith also matches "citymenu", "citycar" and the rest; the return means none of the
    // later checks run for these modes.
    if (mode.startsWith("city")) { //city game on the PC
      enterApt();
      pcOpen = true;
      pc.stage = 3;
      startCity();
      if (!mode.equals("citymenu")) {
        city.startGame(true);
        city.dlg.clear();
        if (mode.equals("citycar") || mode.equals("citycops") || mode.equals("cityrace")) enterFreeCar();
        if (mode.equals("citycops")) {
          city.stars = 3;
          // 400 steps of 1/60 s is about 6.7 s of play, with the fourth flag true for the first 30
          // of every 120 steps.
          for (int t = 0; t < 400; t++)
            city.update(0.016666668F, true, false, false, t % 120 < 30, false, false, 0, 0, sens, 0, 0, synth);
        }
        if (mode.equals("cityrace")) { //race mission
          city.mission = 2;
          // The car is placed at PLAZA[0] * 56 + 28 and PLAZA[1] * 56 + 8.6, and the player is
          // moved onto it before tryStartMission.
          city.car.x = City.PLAZA[0] * 56 + 28;
          city.car.z = City.PLAZA[1] * 56 + 8.6F;
          city.pos.set(city.car.x, 0, city.car.z);
          city.tryStartMission();
          city.dlg.clear();
          // 330 steps, with the first flag false through t = 240 and true for the last 89.
          for (int t = 0; t < 330; t++)
            city.update(0.016666668F, t > 240, false, false, false, false, false, 0, 0, sens, 0, 0, synth);
        }
        if (mode.equals("citycar")) for (int t = 0; t < 200; t++)
          city.update(0.016666668F, true, false, false, false, false, false, 0, 0, sens, 0, 0, synth);
        if (mode.equals("citymap")) city.screen = 3;
      }
      return;
    }
    if (mode.equals("craft")) {
      enterApt();
      pcOpen = true;
      pc.stage = 3;
      startCraft();
      craft.newWorld();
      craft.pitch = -0.2F;
      craft.give(Craft.PICK_STONE, 1);
      craft.give(Craft.TORCH, 12);
      craft.give(Craft.PLANKS, 20);
    }
    if (mode.equals("craftinv")) {
      enterApt();
      pcOpen = true;
      pc.stage = 3;
      startCraft();
      craft.newWorld();
      craft.give(Craft.LOG, 6);
      craft.give(Craft.COBBLE, 12);
      craft.give(Craft.COAL, 4);
      craft.screen = 2;
    }
    if (mode.equals("charsel")) {   //character select
      state = State.CHARSEL;
      charIdx = 2;
      return;
    }
    if (mode.equals("touch")) { //touch controls
      touch = true;
      pos.set(2, 0, -8);
      yaw = (float) Math.PI;
    }
    if (mode.equals("touchcraft")) {
      touch = true;
      enterApt();
      pcOpen = true;
      pc.stage = 3;
      startCraft();
      craft.screen = 1;
    }
    if (mode.equals("floppa1")) { //third-person view
      charIdx = 4;
      thirdPerson = true;
      pos.set(2, 0, -8);
      yaw = 2.5132742F;
      pitch = -0.2F;
    }
    if (mode.equals("plushp")) {
      charIdx = 5;
      thirdPerson = true;
      pos.set(2, 0, -8);
      yaw = 2.5132742F;
      pitch = -0.2F;
    }
    if (mode.equals("third")) {
      charIdx = 2;
      thirdPerson = true;
      pos.set(2, 0, -8);
      yaw = 2.5132742F;
      pitch = -0.15F;
    }
    if (mode.equals("rock")) {    //first rock stopped at its start
      pos.set(-16, 0, -6);
      yaw = (float) Math.PI;
      pitch = 0.05F;
      Npc.Rock rk = npc.rocks.get(0);
      rk.s = 0;
      rk.speed = 0;
    }
    if (mode.equals("apps")) {
      phoneOpen = true;
      phone.open = 1;
    }
    if (mode.equals("stair")) {
      enterStairs();
      pos.set(0.3F, 0, 2602);
      yaw = (float) Math.PI;
      pitch = 0.05F;
    }
    if (mode.equals("lift")) {
      enterStairs();
      liftDoorTarget = 1;
      liftDoor = 1;
      liftWait = 99;
      pos.set(0, 0, 2598.8F);
      yaw = (float) Math.PI;
    }
    if (mode.equals("apt")) {     //player's apartment
      enterApt();
      pos.set(20.2F, 12.4F, -26.6F);
      yaw = -2.3F;
      pitch = -0.12F;
    }
    if (mode.equals("aptwin")) {
      enterApt();
      pos.set(19.4F, 12.4F, -23.6F);
      yaw = 0;
      pitch = -0.32F;
    }
    if (mode.equals("volga")) {
      pos.set(40, 0, 286);
      yaw = 0.35F;
      pitch = 0.05F;
    }
    if (mode.equals("church")) {
      pos.set(0, 0, -168);
      yaw = (float) Math.PI;
      pitch = 0.18F;
    }
    if (mode.equals("plush")) {    //first plush stopped at its start
      npc.plushes.get(0).s = 0;
      pos.set(-14, 0, -9.5F);
      yaw = (float) Math.PI;
      pitch = 0.18F;
      npc.plushes.get(0).speed = 0;
    }
    if (mode.equals("rink")) {
      pos.set(-102, 0, 8);
      yaw = (float) Math.PI;
      pitch = -0.05F;
    }
    if (mode.equals("swing")) {//ride the first swing
      pos.set(-5.1F, 0, -3);
      startRide(1, 0);
      world.swings.get(0)[3] = 0.6F;
    }
    if (mode.equals("phone")) { //ВайбТок app on the phone
      phoneOpen = true;
      phone.app = "ВайбТок";
      phone.open = 1;
    }
    if (mode.equals("map")) { //map app on the phone
      phoneOpen = true;
      phone.app = "Карта";
      phone.open = 1;
    }
    if (mode.equals("player")) playerOpen = true;
    if (mode.equals("courier")) {
      // The dialogue queue is cleared and its index reset both before and after begin(), so no
      // queued line sits over the scene.
      story.newStory();
      story.dq.clear();
      story.di = 0;
      story.set("job_courier");
      story.cur = story.labels.get("night");
      story.begin();
      story.dq.clear();
      story.di = 0;
      Vector3f door = world.doors.get(0).out; //outside of door 0
      pos.set(door.x + 1.2F, 0, door.z + 1.2F);
      // atan2(dx, dz) turns the player toward lubaSpot: a target straight along +z gives yaw 0.
      yaw = (float) Math.atan2(story.lubaSpot.x - pos.x, story.lubaSpot.z - pos.z);
      //three delivery rounds: door, then the order target
      for (int t = 0; t < 3; t++) {
        pos.set(door.x + 1.2F, 0, door.z + 1.2F);
        story.interact();
        System.out.println("TEST door: " + prompt + " | order=" + story.order);
        if (story.order == null && promptAction != null) promptAction.run();
        pos.set(story.order.x, 0, story.order.z);
        story.interact();
        System.out.println("TEST target: " + prompt);
        promptAction.run();
        System.out.println("TEST deliveries=" + story.deliveries + " nextOrder=" + story.order
          + " done=" + story.curStep().done.getAsBoolean());
      }
      // Ends at the door if no order remains, otherwise at the next order's target.
      pos.set(story.order == null ? door : story.order);
      story.chapterT = 99; //no title card over shots
    }
    //story jumped to the "rift1" label
    if (mode.equals("story")) {
      story.newStory();
      story.dq.clear();
      story.di = 0;
      story.set("t_floppa1");
      story.set("ally_floppa");
      story.cur = story.labels.get("rift1");
      story.begin();
      story.dq.clear();
      story.di = 0;
      pos.set(story.rift0.x + 2, 0, story.rift0.z + 9);
      yaw = (float) Math.PI;
      pitch = 0.02F;
      story.chapterT = 99; //no title card over shots
    }
    //Dialogue demo: talking to the cat
    if (mode.equals("dialog")) {
      story.newStory();
      story.dq.clear();
      story.di = 0;
      pos.set(world.catSpot.x, 0, world.catSpot.z + 2.2F);
      yaw = (float) Math.PI;
      story.talkAt("floppa");
      story.typeT = 99;       //first frame shows the full line
      story.chapterT = 99;
    }
    if (mode.equals("arsenal")) {
      story.newSandbox();
      shopUi = "ARSENAL";
    }
    if (mode.equals("king")) { //boss type 5, passive
      story.newSandbox();
      story.boss = story.spawn(5, new Vector3f(2, 0, -3), false);
      story.boss.passive = true;
      pos.set(2, 0, -11);
      yaw = 0;
      pitch = 0.1F;
    }
    if (mode.equals("savemenu")) {
      state = State.MENU;
      ui.menuPick = 1;
      return;
    }
    if (mode.equals("boss")) {   //combat test: boss type 2 + two more enemies
      story.newSandbox();
      story.boss = story.spawn(2, new Vector3f(2, 0, -2), false);
      story.spawn(0, new Vector3f(-1, 0, -1), false);
      story.spawn(1, new Vector3f(4, 0, -1), false);
      story.weapon = 4;
      story.fireHeld = true;
      pos.set(2, 0, -11);
      yaw = 0;
      pitch = 0.06F;
    }
    if (mode.equals("golda")) { //boss type 3 by the school, passive
      story.newSandbox();
      // new Vector3f(story.school) makes a copy, so add() moves only the spawn point and leaves
      // story.school unchanged.
      story.boss = story.spawn(3, new Vector3f(story.school).add(0, 0, 4), false);
      story.boss.passive = true;
      pos.set(story.school.x, 0, story.school.z - 9);
      yaw = 0;
      pitch = 0.2F;
    }
    //c_* shots: passive bosses and enemies posed for the camera
    if (mode.equals("c_algo")) {
      story.newSandbox();
      story.boss = story.spawn(4, new Vector3f(20, 9, 312), false);
      story.boss.passive = true;
      pos.set(20, 0, 284);
      yaw = 0;
      pitch = 0.22F;
    }
    if (mode.equals("c_golda")) {
      story.newSandbox();
      story.boss = story.spawn(3, new Vector3f(story.school).add(0, 0, 4), false);
      story.boss.passive = true;
      pos.set(story.school.x + 2, 0, story.school.z - 5);
      yaw = -0.2F;
      pitch = 0.3F;
    }
    if (mode.equals("c_king")) {
      story.newSandbox();
      story.boss = story.spawn(5, new Vector3f(2, 0, -3), false);
      story.boss.passive = true;
      pos.set(3.5F, 0, -9.5F);
      yaw = -0.2F;
      pitch = 0.2F;
    }
    if (mode.equals("c_67")) {   //four passive type-0 enemies in a row
      story.newSandbox();
      for (int t = 0; t < 4; t++) {
        // Enemies at x = -1.8, -0.5, 0.8, 2.1; odd indices are pushed 1.4 further back in z, to
        // -4.9.
        story.spawn(0, new Vector3f(-1.8F + t * 1.3F, 0, -3.5F - (t % 2) * 1.4F), false).passive = true;
      }
      pos.set(0, 0, -9.5F);
      yaw = 0;
      pitch = 0.06F;
    }
    if (mode.equals("c_patron")) {
      story.newSandbox();
      story.boss = story.spawn(2, new Vector3f(1, 0, -3), false);
      story.boss.passive = true;
      story.spawn(1, new Vector3f(-2.5F, 0, -4), false).passive = true;
      pos.set(1.5F, 0, -10);
      yaw = -0.05F;
      pitch = 0.14F;
    }
    if (mode.equals("algo")) {     //boss type 4 at its home, passive
      story.newSandbox();
      story.boss = story.spawn(4, new Vector3f(story.algoHome), false);
      story.boss.passive = true;
      pos.set(story.volga.x, 0, story.volga.z - 4);
      yaw = 0;
      pitch = 0.3F;
    }
    if (mode.equals("spawn")) {
      story.newSandbox();
      shopUi = "SPAWN";
    }
    // Any mode starting with "net" stops here on the main menu, with entry 3 selected.
    if (mode.startsWith("net")) { //main menu on the multiplayer entry
      state = State.MENU;
      ui.menuPick = 3;
      return;
    }
    if (mode.equals("snusshop")) {
      story.newSandbox();
      enterShop(0);
      pos.set(world.kassa.x, 0, world.kassa.z + 1.0F);
      shopUi = "CHECKOUT";
      // Returns with the cart already holding one item, so the checkout screen opens with
      // something in it.
      shop.addCart(Shop.byId(Shop.SNUS));
      return;
    }
    if (mode.equals("snusfx")) {
      story.newSandbox();
      shop.bag.put(Shop.SNUS, 3);
      touch = true;
      pos.set(2, 0, -8);
      yaw = (float) Math.PI;
      story.useSnus();
      // Sets the effect and both timers to 20 directly, after useSnus has run.
      story.fx = SnusFx.BAD.get(75);
      story.fxT = story.fxMax = 20;
      return;
    }

    if (mode.equals("servers")) { //multiplayer server list
      state = State.MENU;
      ui.menuPick = 3;
      net.connect();
      return;
    }

    // screenW and screenH copy the current W and H so the mobile layout works from the window's
    // size.
    if (mode.equals("mservers")) { //server list in mobile layout
      mobile = true;
      touch = true;
      uiScale = 1.3F;
      screenW = W;
      screenH = H;
      state = State.MENU;
      ui.menuPick = 3;
      net.connect();
      return;
    }

    if (mode.equals("nick")) {
      state = State.MENU;
      ui.nickEdit = true; //nickname typing in the main menu
      ui.nickBuf = net.nick;
      return;
    }

    if (mode.startsWith("mphone")) { //game in mobile layout; mphone2 adds enemies
      mobile = true;
      touch = true;
      uiScale = 1.3F;
      screenW = W;
      screenH = H;
      mobileRes();
      // mobileRes runs before resize(W, H), so the resize works from whatever mobileRes left in W
      // and H.
      resize(W, H);
      story.newSandbox();
      state = State.GAME;
      pos.set(6, 0, 38);
      yaw = 0.15F;
      pitch = 0.05F;
      // Only mphone2 spawns an enemy; other mphone names give the same scene without one.
      if (mode.equals("mphone2")) story.spawnEnemy(0, 6);
      return;
    }

    if (mode.equals("mobilemenu")) { //menu in mobile layout
      mobile = true;
      touch = true;
      uiScale = 1.3F;
      screenW = W;
      screenH = H;
      state = State.MENU;
      return;
    }

    // Falls through to the end with touch on and a sandbox story at the default spot.
    if (mode.equals("touchstory")) { //sandbox story in touch mode
      touch = true;
      story.newSandbox();
      pos.set(2, 0, -8);
      yaw = (float) Math.PI;
    }
  }

/*
 * Sets up the GPU side of a night scene: it compiles every shader, builds a snow particle buffer,
 * uploads a painted texture atlas and allocates a large single-channel trail mask texture. initGl
 * needs a current OpenGL context and W and H already set, because it ends up calling
 * createTargets, which sizes every framebuffer and the UI texture from them. resize frees those
 * size-dependent targets, stores the new size, rebuilds them and then updates ui, so ui must be
 * assigned before the first resize. setFullscreen only reshapes the GLFW window and leaves the
 * resize work to its caller.
 */

    void initGl() {
        // vertex shader shared by the scene and depth pre-pass
        String sceneVs = "in vec3 aPos; in vec3 aNrm; in vec3 aCol; in float aEm; in float aMat;\nuniform mat4 uModel, uVP, uLightVP;\nout vec3 vW; out vec3 vN; out vec3 vC; out float vEm; out float vMat; out vec4 vSh;\ninvariant gl_Position;\nvoid main(){ vec4 w=uModel*vec4(aPos,1.); vW=w.xyz; vN=mat3(uModel)*aNrm; vC=aCol; vEm=aEm; vMat=aMat; vSh=uLightVP*w; gl_Position=uVP*w; }\n";
        // fullscreen triangle generated from gl_VertexID
        String quadVs = "out vec2 vUv; void main(){ vec2 p=vec2((gl_VertexID<<1)&2, gl_VertexID&2); vUv=p; gl_Position=vec4(p*2.-1.,1.,1.); }\n";
        scene   = new Gl.Shader(sceneVs, Shaders.sceneFs(gfx));
        // The shadow pass only transforms positions by the light matrix, and its colour output is
        // constant because only the depth it writes matters.
        shadow  = new Gl.Shader("in vec3 aPos; uniform mat4 uModel, uLightVP; void main(){ gl_Position=uLightVP*uModel*vec4(aPos,1.); }\n",
                "out vec4 frag; void main(){ frag=vec4(1.); }\n");
        // The depth pre-pass reuses sceneVs, whose invariant gl_Position keeps its depths
        // identical to the scene pass. When the rounded material id is 9, vC.xy is used as an
        // atlas coordinate, and texels with alpha below 0.4 are discarded so cut-out areas do not
        // block later fragments.
        pre     = new Gl.Shader(sceneVs,
                "in vec3 vC; in float vMat; out vec4 frag; uniform sampler2D uAtlas;\nvoid main(){ if(int(vMat+0.5)==9 && texture(uAtlas,vC.xy).a<0.4) discard; frag=vec4(0.); }\n");
        // Rebuilds the view ray from the inverse view-projection at the far plane. It layers a
        // gradient, hashed stars on a 260-cell grid, a moon disc with fbm detail and a halo, an
        // aurora band scaled by uAurora, and clouds, then fades towards uFogCol near the horizon.
        // Any ray pointing below the horizon shows uFogCol only.
        sky     = new Gl.Shader(quadVs,
                "float hash(vec3 p){ p=fract(p*0.3183099+vec3(.1,.17,.13)); p*=17.0; return fract(p.x*p.y*p.z*(p.x+p.y+p.z)); }\nfloat hash2(vec2 p){ return fract(sin(dot(p,vec2(127.1,311.7)))*43758.5453); }\nfloat vnoise(vec2 p){ vec2 i=floor(p), f=fract(p); f=f*f*(3.-2.*f); return mix(mix(hash2(i),hash2(i+vec2(1,0)),f.x),mix(hash2(i+vec2(0,1)),hash2(i+vec2(1,1)),f.x),f.y); }\nfloat fbm(vec2 p){ float s=0., a=.5; for(int i=0;i<5;i++){ s+=a*vnoise(p); p*=2.03; a*=.5; } return s; }\nin vec2 vUv; out vec4 frag;\nuniform mat4 uInvVP; uniform vec3 uCam, uMoonDir, uFogCol; uniform float uTime, uAurora;\nvoid main(){\n vec4 a=uInvVP*vec4(vUv*2.-1.,1.,1.); vec3 dir=normalize(a.xyz/a.w-uCam);\n float y=dir.y;\n vec3 zen=vec3(0.003,0.005,0.018), hor=vec3(0.085,0.058,0.085);\n vec3 glow=vec3(0.16,0.08,0.035)*exp(-max(y,0.)*7.);\n vec3 col=mix(hor,zen,pow(clamp(y,0.,1.),0.45))+glow;\n vec3 sd=dir*260.; vec3 c=floor(sd); float h=hash(c);\n float st=step(0.9965,h)*smoothstep(0.14,0.,length(fract(sd)-0.5))*(0.55+0.45*sin(uTime*(1.5+h*4.)+h*90.));\n col+=vec3(0.85,0.85,1.)*st*1.6*smoothstep(0.02,0.25,y);\n float md=dot(dir,normalize(uMoonDir));\n float disc=smoothstep(0.99955,0.99968,md);\n vec3 mdir=dir-normalize(uMoonDir); float cr=fbm(mdir.xy*900.+mdir.z*500.);\n col=mix(col,vec3(1.,0.96,0.88)*(5.5+2.5*cr),disc);\n col+=vec3(0.55,0.5,0.75)*(pow(max(md,0.),700.)*0.9+pow(max(md,0.),40.)*0.10+pow(max(md,0.),6.)*0.03);\n if(y>0.){ vec2 uv=dir.xz/(y+0.12);\n  float n=fbm(vec2(uv.x*0.35+uTime*0.015,uv.y*0.2));\n  float band=exp(-pow((uv.y+1.6+sin(uv.x*0.45+uTime*0.04)*0.9+n*1.6),2.)*0.9);\n  float curt=0.5+0.5*sin(uv.x*3.2+n*7.+uTime*0.25); curt=pow(curt,3.)*0.8+0.2;\n  vec3 ac=mix(vec3(0.2,0.9,0.75),vec3(0.65,0.25,1.0),smoothstep(0.,0.6,y)+0.3*n);\n  col+=ac*band*curt*smoothstep(0.02,0.35,y)*0.22*uAurora; }\n if(y>0.){ vec2 cu=dir.xz/(y+0.08)*0.35+vec2(uTime*0.004,uTime*0.002);\n  float cl=smoothstep(0.42,0.86,fbm(cu*1.3)+0.12*fbm(cu*5.));\n  cl*=1.-0.75*smoothstep(0.995,0.9996,md);\n  vec3 cc=mix(vec3(0.17,0.09,0.24),vec3(0.06,0.045,0.11),smoothstep(0.,0.45,y));\n  cc+=vec3(0.5,0.45,0.7)*pow(max(md,0.),30.)*0.35;\n  col=mix(col,cc,cl*0.88*smoothstep(0.,0.1,y)); }\n col=mix(col,uFogCol,exp(-max(y,0.)*9.)*0.92);\n if(y<0.) col=uFogCol;\n frag=vec4(col,1.);\n}\n");
        // Snow moves entirely in the vertex shader: each flake falls at its speed (aNrm.x) times
        // uTime, drifts with uWind and sways, then mod wraps it into a box of size uBox centred on
        // the camera. Flakes inside the uNoMin and uNoMax box are moved off screen. For example,
        // with seed 0, z=10, uVH=1080 and uP[1][1]=1.732, px is 0.012*1080*1.732/10, about 2.25.
        snowSh  = new Gl.Shader("in vec3 aPos; in vec3 aNrm;\nuniform mat4 uV, uP; uniform vec3 uCam, uBox; uniform float uTime, uSize, uVH; uniform vec2 uWind;\nuniform int uNumL; uniform vec3 uLPos[12]; uniform vec3 uLCol[12]; uniform float uLRad[12];\nuniform vec3 uMoonCol; uniform vec3 uNoMin, uNoMax;\nout vec3 vCol; out float vA;\nvoid main(){\n float sp=aNrm.x, seed=aNrm.y;\n vec3 p=aPos; p.y-=uTime*sp; p.xz+=uWind*uTime*(0.6+0.4*seed);\n p.x+=sin(uTime*(0.7+seed)+seed*40.)*0.35; p.z+=cos(uTime*(0.5+seed*0.8)+seed*20.)*0.35;\n p=mod(p-uCam+uBox*0.5,uBox)+uCam-uBox*0.5;\n if(all(greaterThan(p,uNoMin))&&all(lessThan(p,uNoMax))){ gl_Position=vec4(2.,2.,2.,1.); gl_PointSize=1.; vA=0.; vCol=vec3(0.); return; }\n vec4 mv=uV*vec4(p,1.); gl_Position=uP*mv;\n float z=max(-mv.z,0.05); float px=(0.012+0.02*seed)*uVH*uP[1][1]/(z);\n gl_PointSize=clamp(px,1.,60.);\n vec3 c=uMoonCol*0.35+vec3(0.05,0.05,0.09);\n for(int i=0;i<uNumL;i++){ vec3 d=uLPos[i]-p; float l2=dot(d,d); float f=clamp(1.-l2/(uLRad[i]*uLRad[i]),0.,1.); c+=uLCol[i]*f*f/(l2+1.)*1.6; }\n vCol=c; vA=smoothstep(45.,8.,z)*smoothstep(0.1,0.6,z)*(px<1.?px:1.)*clamp(4./px,0.25,1.);\n}\n",
                "in vec3 vCol; in float vA; out vec4 frag;\nvoid main(){ float d=length(gl_PointCoord-0.5); float a=smoothstep(0.5,0.1,d); frag=vec4(vCol*1.4,a*vA*0.95); }\n");
        // Averages four taps set one texel diagonally from the centre. When uThresh is above zero
        // it also applies a soft brightness threshold whose gain is capped at 4, which turns the
        // pass into bloom extraction; at zero or below it is a plain downsample.
        down    = new Gl.Shader(quadVs,
                "in vec2 vUv; out vec4 frag; uniform sampler2D uTex; uniform vec2 uTexel; uniform float uThresh;\nvoid main(){ vec3 c=texture(uTex,vUv+uTexel*vec2(-1,-1)).rgb+texture(uTex,vUv+uTexel*vec2(1,-1)).rgb+texture(uTex,vUv+uTexel*vec2(-1,1)).rgb+texture(uTex,vUv+uTexel*vec2(1,1)).rgb; c*=0.25;\n if(uThresh>0.){ float br=max(c.r,max(c.g,c.b)); float k=max(br-uThresh,0.); k=k*k/(br*0.5+0.0001)+max(br-uThresh*1.5,0.); c*=min(k/(br+0.0001),4.); }\n frag=vec4(c,1.); }\n");
        // A 9-tap Gaussian whose weights add up to about 1 (0.227 + 2*0.386), with taps 1.5 texels
        // apart along uDir. A single pass blurs along one axis only.
        blur    = new Gl.Shader(quadVs,
                "in vec2 vUv; out vec4 frag; uniform sampler2D uTex; uniform vec2 uDir;\nvoid main(){ float w[5]=float[](0.227027,0.1945946,0.1216216,0.054054,0.016216);\n vec3 c=texture(uTex,vUv).rgb*w[0];\n for(int i=1;i<5;i++){ c+=texture(uTex,vUv+uDir*float(i)*1.5).rgb*w[i]; c+=texture(uTex,vUv-uDir*float(i)*1.5).rgb*w[i]; }\n frag=vec4(c,1.); }\n");
        // Applies chromatic aberration that grows with squared distance from the centre, AO scaled
        // by uAoK, a weighted sum of the three bloom levels, exposure, ACES tone mapping, 2.2
        // gamma, tint, vignette, grain and fade. Pixel-space overlays then follow: an x gradient,
        // a coloured vignette, an elliptical puff, the premultiplied uOvl, and finally the
        // premultiplied UI sampled with a flipped v.
        fin     = new Gl.Shader(quadVs,
                "in vec2 vUv; out vec4 frag;\nuniform sampler2D uHdr, uB1, uB2, uB3, uUi, uAo; uniform float uExposure, uBloom, uTime, uFade, uUiOn, uAoK;\nuniform vec4 uOvl, uVigC, uGradC, uGradX, uPuff; uniform vec2 uVigP, uRes;\nvec3 aces(vec3 x){ return clamp((x*(2.51*x+0.03))/(x*(2.43*x+0.59)+0.14),0.,1.); }\nfloat h(vec2 p){ return fract(sin(dot(p,vec2(12.9898,78.233)))*43758.5453); }\nvoid main(){\n vec2 uv=vUv; vec2 cc=uv-0.5;\n float ca=0.0018*dot(cc,cc)*4.;\n vec3 c=vec3(texture(uHdr,uv+cc*ca).r,texture(uHdr,uv).g,texture(uHdr,uv-cc*ca).b);\n c*=mix(1.,texture(uAo,uv).r,uAoK);\n vec3 b=texture(uB1,uv).rgb*0.55+texture(uB2,uv).rgb*0.45+texture(uB3,uv).rgb*0.5;\n c+=b*uBloom;\n c*=uExposure;\n c=aces(c);\n c=pow(c,vec3(1./2.2));\n c=mix(c, c*vec3(1.02,0.98,1.03), 0.6);\n c+=vec3(0.012,0.008,0.025)*(1.-c);\n float vig=smoothstep(1.05,0.25,length(cc*vec2(1.25,1.)));\n c*=mix(0.55,1.,vig);\n c+=(h(uv*vec2(1920.,1080.)+fract(uTime)*100.)-0.5)*0.028;\n c*=uFade;\n vec2 px=vec2(uv.x,1.-uv.y)*uRes;\n if(uGradC.a>0.){ float t=clamp((px.x-uGradX.x)/(uGradX.z-uGradX.x),0.,1.); float a=mix(uGradX.y,uGradX.w,t)*uGradC.a; c=mix(c,uGradC.rgb,a); }\n if(uVigC.a>0.){ float d=length(px-uRes*0.5)/(uRes.x*uVigP.y); float a=clamp((d-uVigP.x)/(1.-uVigP.x),0.,1.)*uVigC.a; c=mix(c,uVigC.rgb,a); }\n if(uPuff.w>0.){ vec2 q=(px-uPuff.xy)/vec2(uPuff.z,uPuff.z*0.6); float a=clamp(1.-length(q),0.,1.)*uPuff.w; c=mix(c,vec3(0.92,0.92,1.),a); }\n c=uOvl.rgb+c*(1.-uOvl.a);\n if(uUiOn>0.5){ vec4 u=texture(uUi,vec2(uv.x,1.-uv.y)); c=u.rgb+c*(1.-u.a); }\n frag=vec4(c,1.);\n}\n");
        // Rebuilds view-space position from depth and a normal from neighbouring positions; depth
        // at or above 0.99999 counts as sky and gets no occlusion. It takes 14 samples on a
        // golden-angle spiral with a random rotation per pixel, using radius R = -z*0.04 clamped
        // to 0.25 to 1.2, so P.z = -10 gives R = 0.4.
        ssao    = new Gl.Shader(quadVs,
                "in vec2 vUv; out vec4 frag; uniform sampler2D uDepth; uniform mat4 uInvP, uP; uniform vec2 uTexel;\nvec3 vpos(vec2 uv){ float d=texture(uDepth,uv).r; vec4 p=uInvP*vec4(uv*2.-1.,d*2.-1.,1.); return p.xyz/p.w; }\nfloat h(vec2 p){ return fract(sin(dot(p,vec2(12.9898,78.233)))*43758.5453); }\nvoid main(){\n float d=texture(uDepth,vUv).r; if(d>=0.99999){ frag=vec4(1.); return; }\n vec3 P=vpos(vUv);\n vec3 N=normalize(cross(vpos(vUv+vec2(uTexel.x,0.))-P, vpos(vUv+vec2(0.,uTexel.y))-P)); if(dot(N,-P)<0.) N=-N;\n vec3 T=normalize(cross(N,abs(N.y)<0.9?vec3(0,1,0):vec3(1,0,0))); vec3 B=cross(N,T);\n float R=clamp(-P.z*0.04,0.25,1.2), ao=0., a0=h(vUv*vec2(1733.,977.))*6.2831;\n for(int i=0;i<14;i++){ float fi=float(i); float a=a0+fi*2.39996; float r=sqrt((fi+0.5)/14.)*R;\n  vec3 S=P+(T*cos(a)+B*sin(a))*r+N*r*0.55;\n  vec4 c=uP*vec4(S,1.); vec2 suv=c.xy/c.w*0.5+0.5; if(suv.x<0.||suv.y<0.||suv.x>1.||suv.y>1.) continue;\n  float sz=vpos(suv).z; float range=smoothstep(0.,1.,R/abs(P.z-sz));\n  ao+=(sz>=S.z+0.03?1.:0.)*range; }\n ao=1.-ao/14.; frag=vec4(vec3(pow(clamp(ao,0.,1.),1.6)),1.);\n}\n");

        sm = new Gl.ShadowMap(Plat.shadowSize());
        // Core-profile drawing needs a bound VAO even for the fullscreen triangle, which reads no
        // attributes.
        emptyVao = GL33C.glGenVertexArrays();

        // createTargets must run after W and H hold the window size.
        createTargets();

        // snow field
        snowCount = Plat.snowCount();
        // The fixed seed gives the same snow layout on every run.
        Random r = new Random(3);
        // Each flake takes six floats: a position in a 70 by 34 by 70 box, a speed from 0.7 to
        // 1.6, a seed from 0 to 1, and a zero pad.
        FloatBuffer sb = BufferUtils.createFloatBuffer(snowCount * 6);
        for (int i = 0; i < snowCount; i++)
            sb.put(r.nextFloat() * 70f).put(r.nextFloat() * 34f).put(r.nextFloat() * 70f)
              .put(0.7f + r.nextFloat() * 0.9f).put(r.nextFloat()).put(0f);
        sb.flip();
        snowVao = GL33C.glGenVertexArrays();
        GL33C.glBindVertexArray(snowVao);
        GL33C.glBindBuffer(GL33C.GL_ARRAY_BUFFER, GL33C.glGenBuffers());
        GL33C.glBufferData(GL33C.GL_ARRAY_BUFFER, sb, GL33C.GL_STATIC_DRAW);
        // The stride is 24 bytes, or six floats. Attribute 1 starts at byte 12 and carries the
        // speed and seed that the snow shader reads as aNrm.x and aNrm.y.
        GL33C.glEnableVertexAttribArray(0); GL33C.glVertexAttribPointer(0, 3, GL33C.GL_FLOAT, false, 24, 0);
        GL33C.glEnableVertexAttribArray(1); GL33C.glVertexAttribPointer(1, 3, GL33C.GL_FLOAT, false, 24, 12);
        GL33C.glBindVertexArray(0);

        // atlas texture
        atlasImg = Atlas.paint();
        // Reads exactly 2048 by 2048 ARGB ints. On little-endian hosts, BGRA with
        // UNSIGNED_INT_8_8_8_8_REV stores each int's channels in the right order.
        int[] rgb = atlasImg.getRGB(0, 0, 2048, 2048, null, 0, 2048);
        IntBuffer ib = BufferUtils.createIntBuffer(rgb.length); ib.put(rgb).flip();
        atlasTex = GL33C.glGenTextures();
        GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, atlasTex);
        GL33C.glTexImage2D(GL33C.GL_TEXTURE_2D, 0, GL33C.GL_RGBA8, 2048, 2048, 0, GL33C.GL_BGRA,
            GL33C.GL_UNSIGNED_INT_8_8_8_8_REV, ib);
        // Mipmaps must exist before LINEAR_MIPMAP_LINEAR is set, or the texture is incomplete and
        // samples as black.
        GL33C.glGenerateMipmap(GL33C.GL_TEXTURE_2D);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MIN_FILTER, GL33C.GL_LINEAR_MIPMAP_LINEAR);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MAG_FILTER, GL33C.GL_LINEAR);
        GL33C.glTexParameterf(GL33C.GL_TEXTURE_2D, EXTTextureFilterAnisotropic.GL_TEXTURE_MAX_ANISOTROPY_EXT, 8f);
        // Clears any error left by the anisotropy call on drivers without that extension, so it is
        // not blamed on a later call.
        GL33C.glGetError();

        // trail mask
        // 8192*8192 gives 67,108,864 bytes of direct memory.
        trail = BufferUtils.createByteBuffer(TRAIL_N * TRAIL_N);
        trailTex = GL33C.glGenTextures();
        GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, trailTex);
        // Rows are tightly packed bytes; this unpack alignment stays in effect for every later
        // texture upload.
        GL33C.glPixelStorei(GL33C.GL_UNPACK_ALIGNMENT, 1);
        GL33C.glTexImage2D(GL33C.GL_TEXTURE_2D, 0, GL33C.GL_R8, TRAIL_N, TRAIL_N, 0, GL33C.GL_RED, GL33C.GL_UNSIGNED_BYTE, trail);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MIN_FILTER, GL33C.GL_LINEAR);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MAG_FILTER, GL33C.GL_LINEAR);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_WRAP_S, GL33C.GL_CLAMP_TO_EDGE);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_WRAP_T, GL33C.GL_CLAMP_TO_EDGE);

    }

    // ---- framebuffers / UI texture ----
    void createTargets() {
        // The sample count comes from gfx (2 gives 4, 1 gives 2, 0 gives 0), capped by Plat.msaa()
        // and then by GL_MAX_SAMPLES; for example, gfx 1 with both caps at 8 gives 2.
        int want = Math.min(Plat.msaa(), gfx == 2 ? 4 : (gfx == 1 ? 2 : 0));
        int maxS = GL33C.glGetInteger(GL33C.GL_MAX_SAMPLES);
        int S = Math.min(want, maxS);
        ms = new Gl.MsTarget(W, H, S);
        hdr = new Gl.Target(W, H, GL33C.GL_RGBA16F, false);
        // Integer division rounds down, so a width of 1366 gives 683, 341 and 170 for the three
        // bloom levels.
        b1 = new Gl.Target(W/2, H/2, GL33C.GL_RGBA16F, false);
        b1t = new Gl.Target(W/2, H/2, GL33C.GL_RGBA16F, false);
        b2 = new Gl.Target(W/4, H/4, GL33C.GL_RGBA16F, false);
        b2t = new Gl.Target(W/4, H/4, GL33C.GL_RGBA16F, false);
        b3 = new Gl.Target(W/8, H/8, GL33C.GL_RGBA16F, false);
        b3t = new Gl.Target(W/8, H/8, GL33C.GL_RGBA16F, false);
        depthT = new Gl.DepthTarget(W, H);
        aoT = new Gl.Target(W / 2, H / 2, GL33C.GL_RGBA16F, false);
        aoT2 = new Gl.Target(W / 2, H / 2, GL33C.GL_RGBA16F, false);

        // The UI image is premultiplied, which matches the u.rgb + c*(1-u.a) blend in fin.
        uiImg = new BufferedImage(W, H, BufferedImage.TYPE_INT_ARGB_PRE);
        uiPix = ((DataBufferInt) uiImg.getRaster().getDataBuffer()).getData();
        uiBuf = BufferUtils.createIntBuffer(W * H);
        if (uiTex == 0) uiTex = GL33C.glGenTextures();
        GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, uiTex);
        // A null pointer allocates storage without uploading data; it is reallocated at the new
        // size on every call.
        GL33C.glTexImage2D(GL33C.GL_TEXTURE_2D, 0, GL33C.GL_RGBA8, W, H, 0, GL33C.GL_BGRA,
            GL33C.GL_UNSIGNED_INT_8_8_8_8_REV, (IntBuffer) null);
        // Nearest filtering keeps UI pixels one to one with the screen.
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MIN_FILTER, GL33C.GL_NEAREST);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MAG_FILTER, GL33C.GL_NEAREST);
    }

    /**
     * Frees only the size-dependent objects; the shadow map, uiTex, shaders and VAOs survive. The
     * Java fields keep their deleted ids until createTargets replaces them.
     */
    void deleteTargets() {
        GL33C.glDeleteFramebuffers(ms.fbo);
        GL33C.glDeleteRenderbuffers(ms.color);
        GL33C.glDeleteRenderbuffers(ms.depth);
        Gl.Target[] ts = {hdr, b1, b1t, b2, b2t, b3, b3t, aoT, aoT2};
        for (Gl.Target t : ts) {
            GL33C.glDeleteFramebuffers(t.fbo);
            GL33C.glDeleteTextures(t.tex);
        }
        GL33C.glDeleteFramebuffers(depthT.fbo);
        GL33C.glDeleteTextures(depthT.tex);
    }

    void resize(int w, int h) {
        deleteTargets();
        // W and H must change before createTargets, which reads them to size everything.
        W = w; H = h;
        createTargets();
        ui.W = W;
        ui.H = H;
    }

    /**
     * Fullscreen here is a borderless window covering the primary monitor. Windowed mode uses 75%
     * of the monitor size, centred, so a 1920 by 1080 monitor gives a 1440 by 810 window at (240,
     * 135).
     */
    void setFullscreen(boolean fs) {
        fullscreen = fs;
        GLFWVidMode vid = GLFW.glfwGetVideoMode(GLFW.glfwGetPrimaryMonitor());
        if (fs) {
            GLFW.glfwSetWindowAttrib(win, GLFW.GLFW_DECORATED, GLFW.GLFW_FALSE);
            GLFW.glfwSetWindowPos(win, 0, 0);
            GLFW.glfwSetWindowSize(win, vid.width(), vid.height());
        } else {
            int sw = (int)(vid.width() * 0.75f), sh = (int)(vid.height() * 0.75f);
            GLFW.glfwSetWindowAttrib(win, GLFW.GLFW_DECORATED, GLFW.GLFW_TRUE);
            GLFW.glfwSetWindowSize(win, sw, sh);
            GLFW.glfwSetWindowPos(win, (vid.width() - sw) / 2, (vid.height() - sh) / 2);
        }
        firstMouse = true;
    }

/*
 * Runs the game's top-level control layer: it owns the screen state, player pose and interaction
 * flags, and routes GLFW keyboard, mouse, scroll and text callbacks to the active subsystem (city,
 * craft, PC, phone, dialog, menus or free movement). Input goes through initInput's callbacks into
 * onKey, touchEvent or direct field updates, and mouseLocked and cursorHidden decide from the
 * shared flags whether mouse motion turns the camera. The menu, pause and coop methods move
 * between modes, saving Story progress before switching, and the shop and stairwell methods
 * teleport the player between the street and interiors. The stamp method paints into a CPU copy of
 * the trail texture and uploads only the changed square.
 */

    // Draws an elliptical mark into the 8192x8192 trail texture covering a 600x600 world area.
    void stamp(float x, float z, float r, float heightFactor) {
        // Maps world x from [-300, 300] to a texel column in [0, 8192); for example x = 0 gives
        // column 4096.
        final int centerX = (int) ((x / TRAIL_SIZE + 0.5f) * TRAIL_N);
        final int centerZ  = (int) ((z / TRAIL_SIZE + 0.5f) * TRAIL_N);
        final float radius    = r   / TRAIL_SIZE * TRAIL_N;
        // Half-size of the square to touch, stretched along z by heightFactor and padded by one
        // texel; for r = 1 and heightFactor = 2, radius ≈ 13.65 and r2c = ceil(27.3) + 1 = 29.
        final int r2c = (int) Math.ceil(radius * Math.max(1f, heightFactor)) + 1;
        // Skip stamps whose footprint would leave the texture
        if (centerX - r2c < 0 || centerZ - r2c < 0
                || centerX + r2c >= TRAIL_N || centerZ + r2c >= TRAIL_N) return;

        // The bounds check above keeps every idx inside the 8192×8192 buffer, so no texel in this
        // square needs a clamp.
        for (int j = -r2c; j <= r2c; j++) {
            for (int i = -r2c; i <= r2c; i++) {
                // Elliptical distance normalised to 1 at the rim, with the j offset divided by
                // heightFactor so the mark is taller than it is wide when heightFactor > 1.
                final float d = (float) Math.sqrt(i * i + (j * j) / (heightFactor * heightFactor)) / radius;
                if (d >= 1f) continue;
                final int idx = (centerZ + j) * TRAIL_N + centerX + i;
                final int cur = trail.get(idx) & 0xFF;
                // Takes the max with the current texel so overlapping stamps never darken an
                // older, stronger mark; intensity falls from 255 at the centre to 0 at the rim.
                trail.put(idx, (byte) Math.max(cur, (int) (255 * (1f - d * d))));
            }
        }
        // Uploads only the (2·r2c+1)² square rather than the whole texture.
        glBindTexture(GL_TEXTURE_2D, trailTex );
        // Texels are single bytes, so rows are not padded to 4-byte alignment.
        glPixelStorei(GL_UNPACK_ALIGNMENT, 1);
        // With the row length set to the full texture width, GL steps through the buffer by 8192
        // bytes per row and reads the subregion in place.
        glPixelStorei(GL_UNPACK_ROW_LENGTH, TRAIL_N);
        // The buffer position marks the subregion's top-left texel, where the upload starts
        // reading.
        trail.position((centerZ - r2c) * TRAIL_N + centerX - r2c);
        glTexSubImage2D(GL_TEXTURE_2D, 0, centerX - r2c, centerZ - r2c, 2 * r2c + 1, 2 * r2c + 1, GL_RED, GL_UNSIGNED_BYTE, trail);
        // Resetting the position and row length keeps later absolute indexing and other texture
        // uploads from inheriting these settings.
        trail.position(0);
        glPixelStorei(GL_UNPACK_ROW_LENGTH, 0);
    }

    void initInput() {
        glfwSetKeyCallback(win, (w, key, sc, action, mods) -> {
            // do not react to keyboard under autoshot
            if (key < 0 || shotPath != null) return;
            // Press and release update the held-key table, and only a press triggers onKey, so
            // repeat events do nothing here.
            if  (action == GLFW_PRESS)   keys[key] = true;
            if  (action == GLFW_RELEASE) keys[key] = false;
            if  (action == GLFW_PRESS) onKey(key);
        });
        glfwSetCursorPosCallback(win, (w, xpos, ypos) -> {
            final int[] winW = new int[1], winH = new int[1];
            glfwGetWindowSize(win, winW, winH);
            // Scales window coordinates into W×H space; Math.max(1, …) avoids dividing by zero
            // while the window reports a zero size.
            final float scaleRatioX = (float) W / Math.max(1, winW[0]), scaleRatioY = (float) H / Math.max(1, winH[0]);
            // do not react to mouse under autoshot
            if (shotPath != null) return;
            // On the first event after firstMouse is set there is no valid last position, so the
            // delta is skipped to avoid a camera jump.
            if (!firstMouse && ((craftActive && craft.screen == 1) || (cityActive && city.screen == 1))) {
                craftDX += (float) (xpos - lastMx);
                craftDY += (float) (ypos - lastMy);
            } else if (!firstMouse && !touch && mouseLocked()) {
                // Radians per pixel grow linearly with sens; at the default 0.5 this is 0.0022 ×
                // 1.5 = 0.0033.
                final float rate = 0.0022f * (0.30f + sens * 2.40f);
                yaw -= (float) (xpos - lastMx) * rate;
                // Pitch stays within ±1.45 rad, just short of straight up or down, so the view
                // never flips over.
                pitch = Math.max(-1.45f, Math.min(1.45f, pitch - (float) (ypos - lastMy) * rate));
            }
            firstMouse = false; lastMx = xpos; lastMy = ypos;
            ui.mx = (float) xpos * scaleRatioX; ui.my = (float) ypos * scaleRatioY;
            // in touch mode a mouse move is a drag of touch slot 0
            if (touch && touches.containsKey(0)) touchEvent(1, 0, ui.mx, ui.my);
        });
        glfwSetMouseButtonCallback(win, (w, button, action, mods) -> {
            // holding LMB keeps firing while the mouse is captured in game
            if (button == GLFW_MOUSE_BUTTON_LEFT && !touch && !craftActive)
                story.fireHeld = action == GLFW_PRESS && state == State.GAME && mouseLocked();
            // in touch mode the left button is routed through touchEvent as slot 0
            if (button == GLFW_MOUSE_BUTTON_LEFT && touch) {
                // Touch actions are coded 0 for press, 1 for drag and 2 for release, matching the
                // drag call in the cursor callback.
                touchEvent(action == GLFW_PRESS ? 0 : 2, 0, ui.mx, ui.my);
            } else if (button == GLFW_MOUSE_BUTTON_LEFT) {
                if (action == GLFW_PRESS) ui.mDown = true;
                // A click is registered on release, and ui.clicked is left for the UI to consume.
                if (action == GLFW_RELEASE) { ui.mDown = false; ui.clicked = true; }
                if (craftActive && !touch) craft.leftDown = action == GLFW_PRESS && craft.screen == 1;
            }
            if (button == GLFW_MOUSE_BUTTON_RIGHT && action == GLFW_PRESS && craftActive) craft.rightClick(synth);
        });
        glfwSetScrollCallback(win, (w, xoff, yoff) -> { ui.wheel += (float) yoff;
            // Scrolling up moves the hotbar selection left, wrapping within 0..8; the added 9
            // before the second modulo keeps negative values in range, so sel 0 with yoff +1
            // becomes 8.
            if (craftActive && craft.screen == 1) craft.sel = ((craft.sel - (int) Math.signum(yoff)) % 9 + 9) % 9;
        });
        glfwSetCharCallback(win, (w, codepoint) -> {
            if (shotPath != null) return;
            // The nickname editor takes typed characters before the PC does.
            if (ui.nickEdit) ui.typeNick(codepoint);
            else if (pcOpen && !craftActive && !cityActive) pc.onChar(codepoint);
        });
    }

    /**
     * The camera is captured only in GAME with no overlay open, no blocking dialog (a guest dialog
     * still allows it), and credits not running (creditsT below zero).
     */
    boolean mouseLocked() { return state == State.GAME && !phoneOpen && !playerOpen && shopUi == null && !liftPanel && !pcOpen && (!story.dialogOpen() || story.guest()) && story.creditsT < 0; }
    boolean cursorHidden() {
        // The cursor is never hidden in touch mode.
        if (touch) return false;        // в тач-режиме курсор не скрывается
        // The craft and city views hide the cursor on their screen 1 only, and an open player
        // panel always shows it.
        if (craftActive) return craft.screen == 1 && !playerOpen;
        if (cityActive)  return city.screen  == 1 && !playerOpen;
        return mouseLocked();
    }

    /**
     * Dispatches a key press through a fixed priority chain; each earlier handler that claims the
     * key returns, so its keys never reach the general game, menu or movement handling below.
     */
    void onKey(int key) {
        // While editing the nickname, every key is swallowed here: Esc cancels, Enter commits,
        // Backspace deletes one character.
        if (ui.nickEdit) { if (key == GLFW_KEY_ESCAPE) ui.nickEdit = false; if (key == GLFW_KEY_ENTER || key == GLFW_KEY_KP_ENTER) ui.nickDone(); if (key == GLFW_KEY_BACKSPACE && !ui.nickBuf.isEmpty()) ui.nickBuf = ui.nickBuf.substring(0, ui.nickBuf.length() - 1); return; }
        if (cityActive) {
            // In the city, Esc toggles screen 1 with screen 2, and returns from 2 or 3 to 1;
            // firstMouse is reset so the recaptured mouse does not jump.
            if (key == GLFW_KEY_ESCAPE) { if (city.screen == 1) city.screen = 2; else if (city.screen == 2 || city.screen == 3) city.screen = 1; firstMouse = true; return; }
            if (city.screen == 3 && key == GLFW_KEY_M) { city.screen = 1; return; }
            // Gameplay keys work only on city screen 1, and while a city dialog is open the action
            // keys advance it instead.
            if (city.screen != 1) return;
            if (city.dialogOpen() && (key == GLFW_KEY_ENTER || key == GLFW_KEY_F || key == GLFW_KEY_SPACE || key == GLFW_KEY_E)) { city.advanceDialog(); return; }
            if (key == GLFW_KEY_F || key == GLFW_KEY_E) city.actionEnter();
            if (key == GLFW_KEY_R) city.radio();
            if (key == GLFW_KEY_T) city.toggleTaxi();
            if (key == GLFW_KEY_H) city.horn();
            if (key == GLFW_KEY_M) city.screen = 3;
            return;
        }
        if (craftActive) {
            if (key == GLFW_KEY_ESCAPE) {
                if (craft.screen == 1) craft.screen = 6;
                else if (craft.screen == 2 || craft.screen == 6) craft.screen = 1;
                else if (craft.screen == 5) craft.screen = 0;
                firstMouse = true; return;
            }
            // E toggles the craft screens 1 and 2, cancelling any drag in progress.
            if (key == GLFW_KEY_E && (craft.screen == 1 || craft.screen == 2)) { craft.screen = craft.screen == 1 ? 2 : 1; craft.dragFrom = -1; firstMouse = true; return; }
            if (key >= GLFW_KEY_1 && key <= GLFW_KEY_9) craft.sel = key - GLFW_KEY_1;
            if (key == GLFW_KEY_Q) playerOpen = !playerOpen;
            return;
        }
        if (pcOpen) {
            // Esc first closes the PC start menu and only a second press closes the PC.
            if (key == GLFW_KEY_ESCAPE) { if (pc.startOpen) pc.startOpen = false; else { pcOpen = false; firstMouse = true; } }
            if (key == GLFW_KEY_BACKSPACE) pc.onBackspace();
            if (key == GLFW_KEY_ENTER) pc.onEnter();
            if (key == GLFW_KEY_F11) setFullscreen(!fullscreen);
            return;
        }
        // The snake keys do not return, so the same W/A/S/D press still reaches the handlers
        // below.
        if (phoneOpen && phone.app != null && phone.app.equals("Змейка")) {
            if (key == GLFW_KEY_W || key == GLFW_KEY_UP) phone.snakeTurn(0, -1);
            if (key == GLFW_KEY_S || key == GLFW_KEY_DOWN) phone.snakeTurn(0, 1);
            if (key == GLFW_KEY_A || key == GLFW_KEY_LEFT) phone.snakeTurn(-1, 0);
            if (key == GLFW_KEY_D || key == GLFW_KEY_RIGHT) phone.snakeTurn(1, 0);
        }
        if (state == State.CHARSEL) {
            // Adding NCHAR − 1 before the modulo steps left with wrap-around, so index 0 becomes 5.
            if (key == GLFW_KEY_LEFT || key == GLFW_KEY_A) { charIdx = (charIdx + NCHAR - 1) % NCHAR; synth.click(); }
            if (key == GLFW_KEY_RIGHT || key == GLFW_KEY_D) { charIdx = (charIdx + 1) % NCHAR; synth.click(); if (charIdx == 2) synth.eyebrow(); if (charIdx == 4) synth.purr(); }
            if (key == GLFW_KEY_ENTER || key == GLFW_KEY_ESCAPE) { state = State.MENU; synth.click(); }
            return;
        }
        // End credits: any key but Esc skips them
        if (state == State.GAME && story.creditsT > 3f && key != GLFW_KEY_ESCAPE) { story.creditsT = -1f; return; }
        // While the dialog is open, the action keys go to the dialog (not to a visit / horn / jump)
        if (state == State.GAME && story.dialogOpen() && !story.guest() && key != GLFW_KEY_ESCAPE && !phoneOpen && !playerOpen) {
            if (key == GLFW_KEY_SPACE || key == GLFW_KEY_E || key == GLFW_KEY_ENTER) { story.dialogTap(); }
            if (key >= GLFW_KEY_1 && key <= GLFW_KEY_4) story.choose(key - GLFW_KEY_1);
            return;
        }
        // Outside free roam: 1-6 weapon slots, H — tea, N — snus, G — holster, B — spawn menu (sandbox only)
        if (state == State.GAME && mouseLocked() && story.mode != 0) {
            if (key >= GLFW_KEY_1 && key <= GLFW_KEY_6) { story.selectWeapon(key - GLFW_KEY_1); return; }
            if (key == GLFW_KEY_H) { story.drinkTea(); return; }
            if (key == GLFW_KEY_N) { story.useSnus(); return; }
            if (key == GLFW_KEY_G) { story.toggleHolster(); return; }
            if (key == GLFW_KEY_B && story.sandbox()) { shopUi = "SPAWN"; synth.click(); return; }
        }
        if (state == State.GAME && key == GLFW_KEY_V && mouseLocked()) { thirdPerson = !thirdPerson; synth.click(); return; }
        if (key == GLFW_KEY_F11) { setFullscreen(!fullscreen); return; }
        // Esc in the menu first closes an open submenu; the server list has its own close routine.
        if (key == GLFW_KEY_ESCAPE && state == State.MENU && ui.menuPick != 0) { if (ui.menuPick == 3) ui.closeServers(); else ui.menuPick = 0; return; }
        // Esc closes the innermost layer first: lift panel, shop, player panel, phone; only then
        // does it toggle pause or leave settings.
        if (key == GLFW_KEY_ESCAPE) {
            if (liftPanel) { liftPanel = false; firstMouse = true; }
            else if (shopUi != null) closeShopUi();
            else if (playerOpen) playerOpen = false;
            else if (phoneOpen)  phoneOpen = false;
            else if (state == State.GAME) state = State.PAUSE;
            else if (state == State.PAUSE) state = State.GAME;
            else if (state == State.SETTINGS) closeSettings();
            return;
        }
        if (key == GLFW_KEY_Q) { playerOpen = !playerOpen; synth.click(); return; }
        // Opening the phone resets phone.open to 0 each time.
        if (key == GLFW_KEY_M && (state == State.GAME || state == State.MENU)) { phoneOpen = !phoneOpen; if (phoneOpen) phone.open = 0; synth.click(); return; }
        if (phoneOpen && phone.app != null && phone.app.equals("ВайбТок")) { if (key == GLFW_KEY_DOWN || key == GLFW_KEY_S) phone.scrollFeed(1); if (key == GLFW_KEY_UP || key == GLFW_KEY_W) phone.scrollFeed(-1); }
        if (phoneOpen && key == GLFW_KEY_BACKSPACE) phone.app = null;

        if (state == State.MENU && ui.menuPick != 0) {
            if (key == GLFW_KEY_BACKSPACE || key == GLFW_KEY_ESCAPE) { if (ui.menuPick == 3) ui.closeServers(); else ui.menuPick = 0; }
            return;
        }
        if (state == State.MENU && !playerOpen && !phoneOpen) {
            if (key == GLFW_KEY_DOWN || key == GLFW_KEY_S) { ui.menuSel = (ui.menuSel + 1) % 6; synth.click(); }
            // Adding 5 modulo 6 steps up one entry with wrap-around.
            if (key == GLFW_KEY_UP   || key == GLFW_KEY_W) { ui.menuSel = (ui.menuSel + 5) % 6; synth.click(); }
            if (key == GLFW_KEY_ENTER || key == GLFW_KEY_SPACE) menuAction(ui.menuSel);
        }
        // Dismounting comes before the prompt action and returns, so one E press never does both.
        if (state == State.GAME && key == GLFW_KEY_E && shopUi == null && !phoneOpen && ride != 0) { stopRide(); return; }
        // F on the stairwell works only past x = 0.7, and stairsMove(-1) is called with the panel
        // closed.
        if (state == State.GAME && key == GLFW_KEY_F && interior == 2 && !liftPanel && pos.x > 0.7f) { stairsMove(-1); return; }
        if (liftPanel && key >= GLFW_KEY_1 && key <= GLFW_KEY_5) { liftGo(key - GLFW_KEY_1); return; }
        if (state == State.GAME && key == GLFW_KEY_E && shopUi == null && !phoneOpen && promptAction != null) { promptAction.run(); }
        // Jump speed is 4.6 scaled by story.jumpMul, and is allowed only when grounded, captured
        // and not riding.
        if (state == State.GAME && key == GLFW_KEY_SPACE && onGround && mouseLocked() && ride == 0) { jumpV = 4.6f * story.jumpMul(); onGround = false; }
    }

    void menuAction(int item) {
        switch (item) {
            case 0 -> { ui.menuPick = 1; ui.confirmNew = false; }
            case 1 -> { ui.menuPick = 2; ui.confirmNew = false; }
            case 2 -> state = State.CHARSEL;
            case 3 -> ui.openServers();
            case 4 -> { settingsReturn = State.MENU; state = State.SETTINGS; }
            // Progress is saved and the network disconnected before the window is told to close.
            case 5 -> { story.save(); net.disconnect(); glfwSetWindowShouldClose(win, true); Plat.quit(); }
        }
    }

    void startMode(int mode, boolean fresh) {
        // Leaves any coop session first, so the local mode change below does not run inside a
        // lobby.
        if (net.on()) leaveCoopQuiet();
        // save the current mode before switching to another one
        if (story.mode != 0 && (story.mode != mode || story.coopKey != null)) { story.save(); story.mode = 0; }
        story.coopKey = null;
        state = State.GAME; firstMouse = true; ui.hintT = 0; phoneOpen = false; ui.menuPick = 0;
        if (mode == 1) {
            if (fresh) story.newStory();
            else if (story.mode != 1) story.continueStory();   // already in the plot - continue without reloading
        } else {
            if (fresh) story.newSandbox();
            else if (story.mode != 2) story.continueSandbox();
        }
    }

    void pauseAction(int item) {
        switch (item) {
            case 0 -> { state = State.GAME; firstMouse = true; }
            case 1 -> { state = State.GAME; phoneOpen = true; phone.open = 0; }
            case 2 -> playerOpen = true;
            case 3 -> { settingsReturn = State.PAUSE; state = State.SETTINGS; }
            case 4 -> { story.save(); state = State.MENU; phoneOpen = false; story.fireHeld = false; }
            case 5 -> { story.save(); net.disconnect(); glfwSetWindowShouldClose(win, true); Plat.quit(); }
            // Shows the chapter of the current step; the index is clamped so a cur past the end
            // reads the last step.
            case 6 -> { story.save(); ui.toast(story.mode == 0 ? "Нечего сохранять"
                    : "Игра сохранена", story.mode == 1
                    ? "Сюжет · " + Story.CHAPTERS[story.steps.get(Math.min(story.cur, story.steps.size() - 1)).ch]
                    : story.mode == 2 ? "Песочница" : ""); }
            case 7 -> leaveCoop();   // покинуть кооператив → в меню
        }
    }

    // Запуск кооперативной игры хостом; propsText — мир в формате Properties или null.
    void startCoopHost(int host, String factionKey, String propsText) {
        // Solo progress is saved only if the game was not already a coop session.
        if (story.mode != 0 && story.coopKey == null) story.save();
        story.mode = 0; story.coopKey = factionKey;
        Properties props = null;
        // Unparsable world text falls back to null props instead of aborting the host start.
        if (propsText != null) { try { props = new Properties(); props.load(new java.io.StringReader(propsText)); }
            catch (Exception e) { props = null; } }
        state = State.GAME; firstMouse = true; ui.hintT = 0; phoneOpen = false; playerOpen = false;
        ui.menuPick = 0; shopUi = null; pcOpen = false; craftActive = false;
        story.startCoop(host, props);
    }

    // Клиент: запуск игры в выданном слоте.
    void startClientGame(int slot) {
        state = State.GAME; firstMouse = true; ui.hintT = 0; phoneOpen = false; playerOpen = false;
        ui.menuPick = 0; shopUi = null; pcOpen = false; craftActive = false; ride = 0;
        story.clientStart(slot);
    }

    // Клиент выходит в список серверов без сохранения.
    void leaveClientGame() {
        // A client discards its session state without saving and returns to the server list
        // (menuPick 3).
        story.mode = 0; story.enemies.clear(); story.shots.clear(); story.boss = null;
        story.dq.clear(); story.di = 0; story.fireHeld = false;
        state = State.MENU; ui.menuPick = 3; phoneOpen = false; playerOpen = false; shopUi = null;
    }

    // Покинуть кооператив: хост сохраняется, затем выход в меню со списком серверов.
    void leaveCoop() {
        // The role is read before leaveLobby, so the branch below uses the role held during the
        // session.
        boolean client = net.client();
        if (net.host()) story.save();
        net.leaveLobby();
        if (client) { leaveClientGame(); return; }
        story.mode = 0; story.coopKey = null;
        story.enemies.clear(); story.shots.clear(); story.boss = null; story.dq.clear(); story.di = 0; story.fireHeld = false;
        state = State.MENU; ui.menuPick = 3; phoneOpen = false; playerOpen = false; shopUi = null;
    }

    // Тихий выход из кооператива при смене режима из меню.
    void leaveCoopQuiet() {
        // Only the host saves; a client always drops its mode, and the host drops it only while a
        // coop key is set.
        if (net.host()) story.save();
        boolean client = net.client();
        net.leaveLobby();
        if (client) story.mode = 0;
        else if (story.coopKey != null) { story.mode = 0; story.coopKey = null; }
    }

    /**
     * Settings are persisted every time the screen is closed.
     */
    void closeSettings() { state = settingsReturn; saveSettings(); }

    /**
     * Reset firstMouse so the recaptured mouse does not jump the camera.
     */
    void closeShopUi() { shopUi = null; ui.shopScroll = 0; firstMouse = true; }

    // ------------------------------------------------------------- shop flow
    void enterShop(int d) {
        lastDoor = d; inside = true; interior = 1;
        // Indoors the wind sound is muted; the exits restore it to 0.06.
        pos.set(world.shopSpawnIn); yaw = (float) Math.PI; pitch = 0; synth.windAmt = 0;
        ui.toast("Добро пожаловать в «Подтёрочку»!", "Подойди к полке и нажми E. Оплата — на кассе.");
    }

    void exitShop() {
        inside = false; interior = 0;
        World.Door dr = world.doors.get(lastDoor);
        pos.set(dr.spawn); yaw = (float) Math.PI; pitch = 0; synth.windAmt = 0.06f;
        // Unpaid cart contents are dropped on leaving the shop.
        if (!shop.cart.isEmpty()) { shop.cart.clear();
            ui.toast("Неоплаченные товары вернули на полки", "Сначала оплати на кассе"); }
    }

    // подъезд: с улицы — на лестничную площадку
    void enterStairs() {
        // Entering the stairwell ends any ride and starts on floor 0, outside the apartment.
        interior = 2; inside = true; inApt = false; stairFloor = 0; ride = 0;
        pos.set(world.stairSpawn); yaw = (float) Math.PI; pitch = 0; synth.windAmt = 0;
        synth.click();
        ui.toast("Подъезд", "Лифт — E у дверей. Твоя квартира 17 — на 5 этаже");
    }

    void exitStairs() {
        // Puts the player at world.homeSpawn facing yaw 0, unlike exitShop, which uses the door's
        // spawn point.
        interior = 0; inside = false; pos.set(world.homeSpawn); yaw = 0; pitch = 0; synth.windAmt = 0.06f; synth.click();
    }

/*
 * Holds the player's position, view and current interior, and runs the stairwell lift as a small
 * state machine. callLift and liftGo set a target floor and a door goal. updateLift, fed the frame
 * time dt, moves the door and moves the cabin only once the door is shut. collideStair and
 * collideApt clamp a position to the current interior, and groundY picks the floor height for the
 * same mode, so interior, inApt, cabinY and stairFloor must agree.
 */

    void enterApt() {
        interior = 0;
        inside = false;
        inApt = true;
        pos.set(world.aptSpawn);
        yaw = 0;
        pitch = -0.05f;
        synth.windAmt = 0.015f;
        synth.click();
        ui.toast("Дома", "Квартира 17. Подойди к окну — весь двор как на ладони");
        shop.wasHome = true;
    }

    void exitApt() {
        inApt = false;
        interior = 2;
        inside = true;
        stairFloor = 4;
        // Floors are 3 units apart, so floor 4 puts the player at height 12.
        pos.set(-2.2f, stairFloor * World.FLOOR_H, 2600.5f);
        yaw = (float) Math.PI / 2;
        pitch = 0;
        synth.windAmt = 0;
        synth.click();
    }

    void callLift(int floor) {
        // The cabin is already at this floor, so the door just opens and holds for 6 s.
        if (Math.abs(cabinY - floor * World.FLOOR_H) < 0.02f) {
            liftDoorTarget = 1;
            liftWait = 6f;
        } else {
            liftTarget = floor;
            liftDoorTarget = 0;
        }
        synth.click();
    }

    void liftGo(int floor) {
        liftPanel = false;
        firstMouse = true;
        liftTarget = floor;
        if (Math.abs(cabinY - floor * World.FLOOR_H) < 0.02f) {
            liftDoorTarget = 1;
            liftWait = 6f;
        } else {
            liftDoorTarget = 0;
        }
        synth.click();
    }

    void updateLift(float dt) {
        float target = liftTarget * World.FLOOR_H;
        // The door moves 1.1 per second, so a full open or close takes about 0.9 s.
        liftDoor += (liftDoorTarget > liftDoor ? 1 : -1) * dt * 1.1f;
        liftDoor = Math.max(0, Math.min(1, liftDoor));
        if (liftDoor == 0 && Math.abs(cabinY - target) > 0.001f) {
            // This moves 1 unit per second without overshooting: going from 0 to floor 4 (target
            // 12) takes 12 s after the door shuts.
            cabinY += Math.signum(target - cabinY) * Math.min(Math.abs(target - cabinY), 1f * dt);
            humT -= dt;
            if (humT < 0) {
                humT = 0.45f;
                synth.hum();
            }
            if (Math.abs(cabinY - target) <= 0.001f) {
                cabinY = target;
                liftDoorTarget = 1;
                liftWait = 6f;
                synth.ding();
            }
        }
        if (liftDoor >= 1) {
            liftWait -= dt;
            // The door never closes on a player standing in the cabin.
            if (liftWait < 0 && !inCabin()) liftDoorTarget = 0;
        }
        if (interior == 2 && inCabin()) pos.y = cabinY;
    }

    void collideStair(Vector3f p, boolean wasInCabin) {
        float porchZ = World.IZ2;
        // дверь лифта открыта и кабина стоит на этом этаже
        boolean doorOpen = liftDoor > 0.8f && Math.abs(cabinY - stairFloor * World.FLOOR_H) < 0.05f;
        p.x = Math.max(-2.65f, Math.min(2.65f, p.x));
        p.z = Math.min(porchZ + 2.65f, p.z);
        if (p.z < porchZ - 2.65f) {
            // Past the landing edge is the shaft, and passing it needs the door mostly open.
            // Otherwise the landing stops at the edge and the cabin holds you behind 3.1.
            boolean exit = wasInCabin ? liftDoor > 0.8f : doorOpen;
            if (!exit) p.z = wasInCabin ? Math.min(p.z, porchZ - 3.1f) : porchZ - 2.65f;
            if (wasInCabin || exit) {
                // The doorway part is narrower (0.4) than the cabin (0.5).
                float half = p.z > porchZ - 3.05f ? 0.4f : 0.5f;
                p.x = Math.max(-half, Math.min(half, p.x));
                p.z = Math.max(porchZ - 4.25f, p.z);
            }
        }
        if (p.x > 1.15f && p.z > porchZ - 0.55f && p.z < porchZ + 2.45f) p.x = 1.15f;
        // Stepping toward the landing sets the floor from the cabin height, so a cabinY of 12
        // gives floor 4.
        if (wasInCabin && p.z > porchZ - 3.05f) stairFloor = Math.round(cabinY / 3f);
    }

    void collideApt(Vector3f p) {
        p.x = Math.max(15.3f, Math.min(20.7f, p.x));
        p.z = Math.max(-32.4f, Math.min(-21.599998f, p.z));
        for (float[] b : world.aptBoxes) {
            float minX = b[0] - 0.3f, minZ = b[1] - 0.3f, maxX = b[2] + 0.3f, maxZ = b[3] + 0.3f;
            if (p.x > minX && p.x < maxX && p.z > minZ && p.z < maxZ) {
                // выталкиваем к ближайшей грани
                float o1 = p.x - minX, o2 = maxX - p.x, o3 = p.z - minZ, o4 = maxZ - p.z;
                float min = Math.min(Math.min(o1, o2), Math.min(o3, o4));
                // If p.x is 0.1 inside minX and farther from the other sides, o1 = 0.1 is the
                // smallest, so p.x snaps to minX.
                if (min == o1) p.x = minX;
                else if (min == o2) p.x = maxX;
                else if (min == o3) p.z = minZ;
                else p.z = maxZ;
            }
        }
    }

    float groundY() {
        if (inApt) return 12.4f;
        if (interior == 2) return inCabin() ? cabinY : stairFloor * World.FLOOR_H;
        if (interior == 1) return 0f;
        return World.height(pos.x, pos.z);
    }

/*
 * Runs one frame of game logic from the window input state: the city and craft modes each take the
 * whole frame and return early, and every other mode follows a fixed sequence. That sequence ages
 * timers, then updates NPCs, props, the lift, the story, the player, the cats, crystal pickup and
 * shop quests. It then picks a single interaction prompt through a first-match priority chain.
 * Last, it projects speech bubbles into screen pixels using vp as it stands when update runs.
 * prompt, promptAction, bubbles and bubbleText are rebuilt every frame, so nothing in them
 * outlives the frame that set it.
 */

    // ─── ENGINE ──────────────────────────────────────────────
    void update(float dt) {
        // курсор: прячем или показываем
        if (shotPath == null) GLFW.glfwSetInputMode(win, GLFW.GLFW_CURSOR,
                cursorHidden() ? GLFW.GLFW_CURSOR_DISABLED : GLFW.GLFW_CURSOR_NORMAL);
        // firstMouse goes back to true on every frame the cursor is visible.
        if (!cursorHidden()) firstMouse = true;

        // ГОРОД — отдельный режим
        if (cityActive) {
            // Flight is on with Space, or when "Ручник" is among the values of ui.tHeldBy.
            boolean fly = keys[GLFW.GLFW_KEY_SPACE] || ui.tHeldBy.containsValue("Ручник");
            // Touch stick values reach the city only in touch mode; otherwise it gets zeros.
            float mx = touch ? tMoveX : 0, mz = touch ? tMoveZ : 0;
            city.update(dt, keys[GLFW.GLFW_KEY_W]||keys[GLFW.GLFW_KEY_UP], keys[GLFW.GLFW_KEY_A]||keys[GLFW.GLFW_KEY_LEFT],
                    keys[GLFW.GLFW_KEY_S]||keys[GLFW.GLFW_KEY_DOWN], keys[GLFW.GLFW_KEY_D]||keys[GLFW.GLFW_KEY_RIGHT],
                    keys[GLFW.GLFW_KEY_LEFT_SHIFT]||tRun, fly, craftDX, craftDY, sens, mx, mz, synth);
            // Mouse deltas and the jump flag are consumed here so they do not pile up; the stale
            // prompt and bubbles are cleared because the rest of update is skipped.
            craftDX=craftDY=0; tJump=false;
            prompt=null; promptAction=null; bubbles.clear(); bubbleText.clear();
            return;
        }
        // КРАФТ — отдельный мир
        if (craftActive) {
            // A 0.35 dead zone turns the analog stick into four keys, e.g. tMoveZ 0.5 means
            // forward, 0.2 means nothing.
            boolean tF = touch && tMoveZ > .35f, tB = touch && tMoveZ < -.35f,
                    tL = touch && tMoveX < -.35f, tR = touch && tMoveX > .35f;
            craft.update(dt, keys[GLFW.GLFW_KEY_W]||tF, keys[GLFW.GLFW_KEY_A]||tL,
                    keys[GLFW.GLFW_KEY_S]||tB, keys[GLFW.GLFW_KEY_D]||tR,
                    keys[GLFW.GLFW_KEY_SPACE]||tJump, keys[GLFW.GLFW_KEY_LEFT_SHIFT]||tRun,
                    craftDX, craftDY, sens, synth);
            craftDX=craftDY=0; tJump=false;
            // Outside touch mode, leftDown survives only while craft.screen is 1.
            if (craft.screen != 1 && !touch) craft.leftDown = false;
            prompt=null; promptAction=null; bubbles.clear(); bubbleText.clear();
            return;
        }

        breathT -= dt;
        playerCat.animate(dt, time, null);

        // Math.max keeps the glow from going negative after it has faded.
        auroraBoost = Math.max(0, auroraBoost - dt*0.02f); // сияние гаснет
        boolean game = state == State.GAME;

        // NPC
        npc.update(dt, inside||!game ? new Vector3f(9999, 0, 9999) : pos, inside||!game, synth::honk, pn -> {});
        // Bubbles are rebuilt at the end of every frame, so a line shows only while its speaker's
        // talkT stays positive.
        bubbles.clear(); bubbleText.clear();
        updateProps(dt, game);
        updateLift(dt);
        story.update(dt);

        // движение игрока
        if (game && mouseLocked() && ride == 0 && story.deadT <= 0) movePlayer(dt);
        else if (ride == 0) { vel.mul(0.8f); speedNow *= 0.8f; } // гасим инерцию

        // коты: бродят, если рядом с камерой или в одном пространстве с игроком
        for (int i = 0; i < floppas.size(); i++) {
            Cat ct = floppas.get(i);
            // Index 0 is reset to the same spot, yaw and idle every menu frame, so it cannot
            // drift.
            if ((state == State.MENU || state == State.CHARSEL) && i == 0) { // в меню первый кот сидит на своём месте
                ct.pos.set(world.catSpot); ct.yaw = world.catSpotYaw;
                ct.idle = 10f; ct.speed = 0; ct.animate(dt, time, camPos); continue;
            }
            // Cats farther than 90 units from the camera and not in the player's space are skipped
            // entirely, with no animation either.
            boolean near = ct.pos.distance(camPos) < 90f || sameSpace(ct); // рядом с игроком
            if (!near) continue;
            // Following happens only in GAME; otherwise wander gets null.
            Vector3f follow = (game && sameSpace(ct)) ? pos : null; // в одном пространстве с игроком — идёт за ним
            ct.wander(dt, world, rnd, follow, (px, pz) -> stamp(px, pz, 0.035f, 1.2f));
            // A following cat within 4 units of the player turns to face the camera.
            Vector3f lookAt = (follow != null && follow.distance(ct.pos) < 4f) ? new Vector3f(camPos) : null;
            ct.animate(dt, time, lookAt);
            // A petted cat stays idle for at least 3 more seconds.
            if (ct.petT > 0) ct.idle = Math.max(ct.idle, 3f);
        }

        // вайб-кристаллы
        if (game && !inside) for (int i = 0; i < orbTaken.length; i++) if (!orbTaken[i]) {
            Vector3f o = world.orbs.get(i);
            // Pickup ignores height: only the horizontal distance must be under 1.2; each flag is
            // set once, so a crystal pays out once.
            if (Math.hypot(o.x-pos.x, o.z-pos.z) < 1.2f) {
                orbTaken[i] = true; shop.crystals++;
                shop.earn(150, "вайб-кристалл");
                synth.chime();
                ui.toast("Вайб-кристалл " + shop.crystals + "/10  +150 ₽",
                        shop.crystals == 10 ? "Все собраны! Небо стало фиолетовым" : "Ищи дальше по району — смотри Карту в телефоне");
                if (shop.crystals == 10) auroraBoost = 1f;
            }
        }
        // задания магазина: проверка раз в полсекунды
        questTimer -= dt; if (questTimer < 0) { questTimer = .5f;
            // The quest check runs every 0.5 s; every string updateQuests returns gets its own
            // toast and chime.
            for (String s : shop.updateQuests()) { ui.toast("Задание выполнено!", s); synth.chime(); } }

        // взаимодействие
        prompt = null; promptAction = null;
        // Branches run in priority order and the first match wins, so riding and story
        // interactions hide everything below them.
        if (game) {
        Cat lf = lookedFloppa();   // кот, на которого смотрим
        Npc.Plush lp = inside ? null : lookedPlush(); // обнимашки с Плюшиком
        if (ride != 0) { prompt = ride==4 ? "Встать с дивана" : "Слезть"; promptAction = () -> stopRide(); }
        else if (story.interact()) { /* взаимодействие взял на себя сюжет */ }
        else if (inApt && Math.hypot(pos.x-16, pos.z+29.2f) < 1.3f) { prompt = "Включить компьютер"; promptAction = () -> { pcOpen = true; if (pc.stage != 3) pc.boot(); synth.click(); }; }
        else if (!inside && !inApt && lookedRock() != null) {
            prompt = "Поздороваться со Скалой"; promptAction = () -> {
                // The rock is looked up again when the action runs, not when the prompt was built.
                Npc.Rock g = lookedRock(); g.browT = 1f; g.say = "*поднимает бровь ещё выше*"; g.talkT = 3f; synth.eyebrow();
                ui.toast("Скала смотрит на тебя", "...и медленно поднимает бровь. Мем 2021"); shop.metRock = true; };
        }
        else if (inApt) {
            // Inside the apartment the door comes first, then the sofa, then the window zone at z
            // > -22.6.
            if (dist2(pos, world.aptDoor) < 1.3f) { prompt = "Выйти в подъезд"; promptAction = () -> exitApt(); }
            else if (Math.hypot(pos.x-17.5f, pos.z+26.4f) < 1.4f) { prompt = "Сесть на диван"; promptAction = () -> { ride = 4; synth.click(); }; }
            else if (pos.z > -22.599998f) { prompt = "Смотреть в окно"; promptAction = () -> ui.toast("Вид из окна", "Фиолетовые окна, площадка, снег. Вайб 2021"); }
        }
        else if (interior == 2) {      // подъезд: лифт, лестница, двери квартир
            // cz is the stairwell's z centre; every zone below is measured from it, e.g. exit
            // needs z > 2601.9 on floor 0.
            float cz = World.IZ2;
            if (inCabin()) { prompt = "Пульт лифта"; promptAction = () -> { liftPanel = true; synth.click(); }; }
            else if (stairFloor == 0 && pos.z > cz + 1.9f && Math.abs(pos.x) < .9f) {
                prompt = "Выйти во двор"; promptAction = () -> exitStairs(); }
            else if (pos.z < cz - 1.9f && Math.abs(pos.x) < 1.3f && !(liftDoor > .8f && Math.abs(cabinY - stairFloor * World.FLOOR_H) < .05f)) {
                // Calling is suppressed when the door is open and the cabin is within 0.05 of this
                // floor, e.g. cabinY 6 on floor 2.
                prompt = "Вызвать лифт"; promptAction = () -> callLift(stairFloor); } // уже подан — не звать
            else if (pos.x > .7f && pos.z > cz - .8f && pos.z < cz + 2.5f) {
                // Floors are shown one higher than stairFloor, so floor 3 offers "5 этаж"; at
                // floor 4 only going down is offered.
                if (stairFloor < 4) { prompt = "Подняться пешком на " + (stairFloor + 2) + " этаж  (F — вниз)";
                    promptAction = () -> stairsMove(1); }
                else { prompt = "Спуститься на " + stairFloor + " этаж"; promptAction = () -> stairsMove(-1); }
            }
            else if (pos.x < -2 && Math.abs(pos.z - cz - .5f) < .9f) {
                // Flat numbers come from stairFloor*4 + 1 (left) or + 2 (right), e.g. floor 2
                // gives 9 and 10; the left door on floor 4 is home.
                if (stairFloor == 4) { prompt = "Войти в квартиру 17 (домой)"; promptAction = () -> enterApt(); }
                else { prompt = "Позвонить в кв. " + (stairFloor*4 + 1); promptAction = () -> neighbor(); }
            }
            else if (pos.x > 2 && Math.abs(pos.z - cz - .5f) < .9f) { prompt = "Позвонить в кв. " + (stairFloor*4 + 2); promptAction = () -> neighbor(); }
        }
        else if (lp != null) {
            prompt = "Обнять Плюшика"; promptAction = () -> { lp.hugT = 3f; lp.waveT = 0;
                // talkCd 6 keeps the plush quiet for 6 s after this line.
                lp.say = "Обнимашки!"; lp.talkT = 3f; lp.talkCd = 6f; // реплика сразу; молчит потом 6 с
                synth.purr(); shop.huggedPlush = true;
                String[] r = {"Плюшик крепко обнял тебя. Тепло!", "Плюшик мягкий как сугроб", "Плюшик пахнет мандаринами"};
                ui.toast(r[rnd.nextInt(r.length)], "Самый добрый житель района"); };
        }
        else if (!inside && !inApt && nearEntrance() != null) {
            // A third value above 0.5 marks the player's own entrance; any other entrance gets the
            // intercom.
            if (nearEntrance()[2] > .5f) { prompt = "Войти в свой подъезд"; promptAction = () -> enterStairs(); }
            else { prompt = "Домофон"; promptAction = () -> intercom(); }
        }
        else if (!inside && !inApt && nearProp() != null) {
            int[] pr = nearProp();
            // Index 0 is empty so ride codes 1–3 match their prompt text.
            prompt = new String[]{"","Покачаться на качелях","Скатиться с горки","Покататься на карусели"}[pr[0]];
            promptAction = () -> startRide(pr[0], pr[1]);
        }
        else if (lf != null) {
            // Owning item 37 turns petting into feeding.
            boolean ok = shop.has(37); // есть корм — кормим
            prompt = ok ? "Покормить Шлёпу кормом" : "Погладить Шлёпу";
            promptAction = () -> petFloppa(lf, ok);
        }
        else if (!inside) {
            // Doors do not break the loop, so the last door in range wins; kiosks are checked only
            // when no door matched.
            for (int i = 0; i < world.doors.size(); i++)
                if (dist2(pos, world.doors.get(i).out) < 2.4f) { final int di=i; prompt = "Войти в «Подтёрочку»"; promptAction = () -> enterShop(di); }
            if (prompt == null) for (Vector3f k : world.kiosks)
                if (dist2(pos, k) < 2.6f) { prompt = "Ларёк «Шаурма 24/7»"; promptAction = () -> shopUi = "KIOSK"; }
        } else if (dist2(pos, world.shopDoorIn) < 1.8f) { prompt = "Выйти на улицу"; promptAction = () -> exitShop(); }
        else if (dist2(pos, world.kassa) < 2f) { prompt = "Касса: оплатить (" + shop.cartTotal() + " ₽)"; promptAction = () -> shopUi = "CHECKOUT"; }
        else for (float[] sh : world.shelves) if (Math.abs(pos.x-sh[0]) < 1.1f && Math.abs(pos.z-sh[1]) < 4.6f) {
            // sh[3] is the category index into Shop.CATS; the first shelf in range wins.
            String c = Shop.CATS[(int) sh[3]]; prompt = "Полка: " + c; promptAction = () -> shopUi = c; break; }
        }

        // Clip coordinates are divided by w and mapped to pixels with y flipped, e.g. NDC (0,0)
        // lands at (W/2, H/2); w must exceed 0.1, which drops points behind the camera.
        if (!inside && state != State.MENU) for (Npc.Person p : npc.people) if (p.talkT > 0 && p.say != null) {
            // The anchor is lower for a sitting person (1.45 instead of 2.05).
            Vector4f sp = new Vector4f(p.pos.x, p.sitting ? 1.45f : 2.05f, p.pos.z, 1).mul(vp);
            if (sp.w > 0.1f) { float sx=(sp.x/sp.w*.5f+.5f)*W, sy=(1-(sp.y/sp.w*.5f+.5f))*H;
                // Person bubbles are kept only up to 100 px past the left or right edge and inside
                // the screen height; rock and plush bubbles skip this check.
                if (sx>=-100&&sx<=W+100&&sy>=0&&sy<=H) { bubbles.add(new float[]{sx,sy,bubbleText.size()}); bubbleText.add(p.say); } }
        }
        if (!inside && state != State.MENU) for (Npc.Rock g : npc.rocks) if (g.talkT > 0 && g.say != null) {
            Vector4f sp = new Vector4f(g.pos.x, 2.15f, g.pos.z, 1).mul(vp);
            if (sp.w > 0.1f) { bubbles.add(new float[]{(sp.x/sp.w*.5f+.5f)*W, (1-(sp.y/sp.w*.5f+.5f))*H, bubbleText.size()}); bubbleText.add(g.say); }
        }
        // реплики Плюшиков
        if (!inside && state != State.MENU) for (Npc.Plush p : npc.plushes) if (p.talkT > 0 && p.say != null) {
            Vector4f sp = new Vector4f(p.pos.x, 3.15f, p.pos.z, 1).mul(vp);
            if (sp.w > 0.1f) { bubbles.add(new float[]{(sp.x/sp.w*.5f+.5f)*W, (1-(sp.y/sp.w*.5f+.5f))*H, bubbleText.size()}); bubbleText.add(p.say); } }
        // «мрррр» над поглаженным котом
        for (Cat fc : floppas) if (fc.petT > 2.5f && sameSpace(fc) && state == State.GAME) {
            Vector4f sp = new Vector4f(fc.pos.x, fc.pos.y + 1.1f, fc.pos.z, 1).mul(vp);
            if (sp.w > 0.1f) { bubbles.add(new float[]{(sp.x/sp.w*.5f+.5f)*W, (1-(sp.y/sp.w*.5f+.5f))*H, bubbleText.size()}); bubbleText.add("Мрррр..."); } }
    }

    /**
     * Returns the first entrance within 1.4 horizontal units, as {x, z, own-entrance flag}, or
     * null when none is in range.
     */
    float[] nearEntrance() { for (float[] e : world.entrancesW)
        if (Math.hypot(pos.x-e[0], pos.z-e[1]) < 1.4f) return e; return null; }

    /**
     * Floors are clamped to 0..4 and each is 3 units high, so floor 2 puts pos.y at 6; the toast
     * counts floors from 1.
     */
    void stairsMove(int dir) {
        if (dir < 0 && stairFloor == 0) return;
        if (dir > 0 && stairFloor >= 4) return;
        stairFloor += dir;
        pos.y = stairFloor * World.FLOOR_H;
        pos.x = 0.6f;
        synth.step(); synth.step();
        ui.toast((stairFloor + 1) + " этаж", stairFloor == 4 ? "Твоя квартира 17 — дверь слева" : "Пыхтишь по лестнице...");
    }

    void neighbor() {
        String[] lines = {"«Кто там? Мы ничего не покупаем!»", "«Сосед, это ты? Заходи завтра»",
            "*за дверью лает собака*", "«Опять прянички продаёте?»", "*тишина... только телевизор*",
            "«С наступающим! Шлёпу не видел?»"};
        ui.toast("Звонок в дверь", lines[rnd.nextInt(lines.length)]);
        synth.ding();
    }

    void intercom() {
        String[] lines = {"«Кто?» ... «Почта!» ... *щёлк*",
            "Домофон: «Квартира не отвечает»", "«Ты не из этого подъезда, иди домой»",
            "*пиликанье домофона*"};
        ui.toast("Домофон", lines[rnd.nextInt(lines.length)]);
        synth.click();
    }

    /**
     * Returns the first rock, not the nearest, within 2.6 horizontal units that is either closer
     * than 1.0 or within about 60° of the facing direction (dot above 0.5). Yaw 0 faces +z.
     */
    Npc.Rock lookedRock() {
        Vector3f f = new Vector3f((float) Math.sin(yaw), 0, (float) Math.cos(yaw));
        for (Npc.Rock rock : npc.rocks) {
            Vector3f d = new Vector3f(rock.pos).sub(pos);
            d.y = 0;
            float dist = d.length();
            if (dist < 2.6f && (dist < 1.0f || d.normalize().dot(f) > 0.5f)) return rock;
        }
        return null;
    }

    /**
     * Same test as lookedRock with a slightly larger 1.2 always-accepted radius.
     */
    Npc.Plush lookedPlush() {
        Vector3f f = new Vector3f((float) Math.sin(yaw), 0, (float) Math.cos(yaw));
        for (Npc.Plush plush : npc.plushes) {
            Vector3f d = new Vector3f(plush.pos).sub(pos);
            d.y = 0;
            float dist = d.length();
            if (dist < 2.6f && (dist < 1.2f || d.normalize().dot(f) > 0.5f)) return plush;
        }
        return null;
    }

    /**
     * Returns {rideType, index} or null. Swings are checked first against their pivot within 1.1,
     * then slides against their entry point (k[6], k[7]) within 1.4, then carousels against their
     * centre within 2.3.
     */
    int[] nearProp() {
        for (int i = 0; i < world.swings.size(); i++) {
            float[] q = world.swings.get(i);
            if (Math.hypot(pos.x - q[0], pos.z - q[2]) < 1.1f) return new int[]{1, i};
        }
        for (int i = 0; i < world.slides.size(); i++) {
            float[] k = world.slides.get(i);
            if (Math.hypot(pos.x - k[6], pos.z - k[7]) < 1.4f) return new int[]{2, i};
        }
        for (int i = 0; i < world.carousels.size(); i++) {
            float[] c = world.carousels.get(i);
            if ((float) Math.hypot(pos.x - c[0], pos.z - c[1]) < 2.3f) return new int[]{3, i};
        }
        return null;
    }

    void startRide(int type, int idx) {
        ride = type; rideIdx = idx; rideT = 0; synth.click();
        if (type == 1) { yaw = 0; ui.toast("Качели", "W — раскачиваться, E — слезть"); }
        if (type == 2) synth.pop();
        if (type == 3) { float[] c = world.carousels.get(idx);
            // Stores the seat angle relative to the disk's current rotation c[2], so the player
            // stays at the same spot on the disk as it turns.
            rideAng = (float) Math.atan2(pos.x - c[0], pos.z - c[1]) - c[2];
            ui.toast("Карусель", "W — раскрутить, E — слезть"); }
        shop.rodePlayground = true;
    }

    /**
     * Each ride drops the player somewhere different: 1 unit in +z of a swing pivot, or on a 1.9
     * radius along the current carousel angle, outside the 0.95 seat radius. Ride 4 returns early,
     * skipping the ground reset and collision.
     */
    void stopRide() {
        if (ride == 1) { float[] s = world.swings.get(rideIdx); pos.set(s[0], 0, s[2] + 1f); }
        if (ride == 4) { ride = 0; pos.set(17.5f, 12.4f, -25.6f); return; }
        if (ride == 3) { float[] c = world.carousels.get(rideIdx);
            float a = rideAng + c[2]; pos.set(c[0] + (float) Math.sin(a) * 1.9f, 0, c[1] + (float) Math.cos(a) * 1.9f); }
        ride = 0; jumpY = 0; onGround = true;
        world.collide(pos, 0.35f, inside);
    }

    final Vector3f rideEye = new Vector3f();

    /**
     * Swing arrays hold the pivot in s[0..2], the angle in s[3] and the angular speed in s[4];
     * carousel arrays hold the centre in c[0..1], the angle in c[2] and the spin in c[3]. Every
     * prop is simulated each frame, occupied or not.
     */
    void updateProps(float dt, boolean swingKey) {
        boolean pump = keys[GLFW_KEY_W] || keys[GLFW_KEY_UP];
        for (int i = 0; i < world.swings.size(); i++) {
            float[] s = world.swings.get(i);
            boolean seated = ride == 1 && rideIdx == i;
            float g = 9.8f, L = 1.56f;
            // pendulum: gravity first, then pumping pushes along the current swing direction
            s[4] += -g / L * (float) Math.sin(s[3]) * dt;
            // Pumping only adds speed below 1.15 rad. A zero speed counts as positive, so pumping
            // starts a swing from rest. Example: at 0.5 rad, gravity gives -9.8/1.56·sin 0.5 ≈
            // -3.0 rad/s², and pumping adds ±1.6.
            if (seated && pump && Math.abs(s[3]) < 1.15f) s[4] += Math.signum(s[4] == 0 ? 1 : s[4]) * 1.6f * dt;
            // Empty swings lose 60% of their speed per second, seated ones 8%, so abandoned swings
            // settle quickly.
            s[4] *= 1f - (seated ? 0.08f : 0.6f) * dt;
            // Velocity is updated before angle (semi-implicit Euler), which keeps the pendulum
            // from gaining energy.
            s[3] += s[4] * dt;
            // A swing pumped over the bar comes back to -π..π, so pumping still works after a loop.
            s[3] = (float) Math.IEEEremainder(s[3], 2 * Math.PI);
            if (seated) {
                float a = s[3];
                // The eye hangs 0.71 units (L - 0.85) from the pivot along the chain, tracing the
                // arc in y and z.
                rideEye.set(s[0], s[1] - (L - 0.85f) * (float) Math.cos(a), s[2] - (L - 0.85f) * (float) Math.sin(a));
                pos.set(s[0], 0, s[2]);
            }
        }
        for (int i = 0; i < world.carousels.size(); i++) {
            float[] c = world.carousels.get(i);
            boolean seated = ride == 3 && rideIdx == i;
            // Pumping adds 1.3 rad/s each second up to 2.4 rad/s; the 18%-per-second decay below
            // applies to every carousel.
            if (seated && pump) c[3] = Math.min(2.4f, c[3] + 1.3f * dt);
            c[3] *= 1f - 0.18f * dt;
            c[2] += c[3] * dt;
            if (seated) {
                float a = rideAng + c[2];
                pos.set(c[0] + (float) Math.sin(a) * 0.95f, 0, c[1] + (float) Math.cos(a) * 0.95f);
                // The view turns with the disk, so the player keeps the same heading relative to
                // the carousel.
                yaw += c[3] * dt;
                rideEye.set(pos.x, 2.04f, pos.z);
            }
        }
        if (ride == 4) {
            rideEye.set(17.5f, 12.4f + 1.12f, -26.3f);
        }
        if (ride == 2) {
            float[] sl = world.slides.get(rideIdx);
            rideT += dt;
            Vector3f top = new Vector3f(sl[0], sl[1], sl[2]);
            Vector3f bot = new Vector3f(sl[3], sl[4], sl[5]);
            Vector3f st = new Vector3f(sl[6], 0, sl[7]);
            yaw = (float) Math.atan2(bot.x - top.x, bot.z - top.z);
            // For the first second the eye climbs from the entry point to the top, dropping from
            // 1.6 to 1.0 above the path. Over the next 1.25 s it descends with t raised to 1.7, so
            // it starts slow and speeds up.
            if (rideT < 1f) {
                float t = rideT / 1f;
                rideEye.set(st).lerp(top, t).add(0, 1.0f + (1f - t) * 0.6f, 0);
                pitch = -0.35f;
            } else {
                float t = Math.min(1f, (float) Math.pow((rideT - 1f) / 1.25f, 1.7));
                rideEye.set(top).lerp(bot, t).add(0, 0.95f, 0);
                if (t >= 1f) {
                    // On reaching the bottom the ride ends and the player keeps 3.5 units/s of
                    // velocity in +x.
                    ride = 0; pos.set(bot.x + 0.6f, 0, bot.z);
                    vel.set(3.5f, 0, 0).rotateY(0);
                    speedNow = 3f; synth.crunch();
                }
            }
            pos.set(rideEye.x, 0, rideEye.z);
        }
    }

    /**
     * Unlike the rock and plush lookups, this returns the nearest cat in the same space within 2.3
     * units. Cats beyond 0.8 must lie inside a cone with dot of at least 0.6, about 53°.
     */
    Cat lookedFloppa() {
        Vector3f f = new Vector3f((float) Math.sin(yaw), 0, (float) Math.cos(yaw));
        Cat best = null; float bd = 99;
        for (Cat c : floppas) {
            if (!sameSpace(c)) continue;
            Vector3f d = new Vector3f(c.pos).sub(pos); d.y = 0;
            float dist = d.length();
            if (dist > 2.3f || (dist > 0.8f && d.normalize().dot(f) < 0.6f)) continue;
            if (dist < bd) { bd = dist; best = c; }
        }
        return best;
    }

    void petFloppa(Cat c, boolean food) {
        c.petT = 5f; c.hasTarget = false; c.waitT = 6f; c.idle = 3f;
        if (food) {
            // Takes one of item 37 from the bag; when the count is 1 the lambda returns null, so
            // computeIfPresent removes the entry.
            shop.bag.computeIfPresent(37, (k, v) -> v > 1 ? v - 1 : null);
            shop.fedFloppa = true;
            ui.toast("Шлёпа хрустит кормом «Шлёпа Премиум»", "Теперь он твой лучший друг");
            synth.chime();
        } else {
            shop.pettedFloppa = true;
            String[] praise = {"Мрррр... Шлёпа доволен", "Шлёпа смотрит на тебя с уважением",
                "Шлёпа громко мурчит", "Шлёпа подставил ушко"};
            ui.toast(praise[rnd.nextInt(praise.length)], "Купи корм «Шлёпа Премиум» в «Подтёрочке» — можно покормить");
            synth.purr();
        }
    }

    /**
     * Returns the plain horizontal distance in the xz plane, ignoring y.
     */
    static float dist2(Vector3f a, Vector3f b) {
        return (float) Math.hypot(a.x - b.x, a.z - b.z);
    }

    void movePlayer(float dt) {
        float mf = 0, ms = 0;
        if (keys[GLFW_KEY_W] || keys[GLFW_KEY_UP]) mf += 1;
        if (keys[GLFW_KEY_S] || keys[GLFW_KEY_DOWN]) mf -= 1;
        if (keys[GLFW_KEY_A] || keys[GLFW_KEY_LEFT]) ms += 1;
        if (keys[GLFW_KEY_D] || keys[GLFW_KEY_RIGHT]) ms -= 1;
        boolean run = keys[GLFW_KEY_LEFT_SHIFT] || keys[GLFW_KEY_RIGHT_SHIFT] || tRun;
        if (touch) { mf += tMoveZ; ms -= tMoveX; }
        float mag = (float) Math.hypot(mf, ms);
        // Diagonal input is renormalised so W+A moves at length 1 (0.707 per axis), not 1.414;
        // touch input below 1 stays analog.
        if (mag > 1) { mf /= mag; ms /= mag; mag = 1; }
        Vector3f fwd = new Vector3f((float) Math.sin(yaw), 0, (float) Math.cos(yaw));
        Vector3f right = new Vector3f(fwd.z, 0, -fwd.x);
        Vector3f move = new Vector3f();
        // Ice physics apply only outdoors on the rink: acceleration of 3 or 4.5 units/s², a speed
        // cap of 5.5 or 8.5, and 25%-per-second friction only while no input is held.
        boolean iceSlide = !inside && !inApt && World.onRink(pos.x, pos.z);
        if (mag > 0) move.set(fwd).mul(mf / Math.max(mag, 0.0001f)).add(new Vector3f(right).mul(ms / Math.max(mag, 0.0001f))).mul(Math.min(1f, mag));
        if (iceSlide) {
            shop.skated = true;
            if (!skateHint) { skateHint = true; ui.toast("Каток!", "Ты на коньках: разгоняйся на W, Shift — быстрее, отпусти — скользи"); }
            float maxSp = run ? 8.5f : 5.5f;
            vel.add(new Vector3f(move).mul((run ? 4.5f : 3.0f) * dt));
            float sp = vel.length();
            if (sp > maxSp) vel.mul(maxSp / sp);
            if (mag == 0 && sp > 0) vel.mul(Math.max(0, 1f - 0.25f * dt));
            // The skate sound timer drains faster with speed, saturating at 2 units/s, and fires
            // every 0.55 s of drained time once speed exceeds 0.8.
            skateSnd -= dt * Math.min(1f, sp / 2f);
            if (skateSnd < 0 && sp > 0.8f) { skateSnd = 0.55f; synth.skate(); }
        } else {
            move.mul((run ? 5.4f : 2.3f) * (charIdx == 4 ? 1.15f : 1f) * story.speedMul());
            // Velocity eases toward the target speed (2.3 walking, 5.4 running) at rate 8 while
            // moving, 10 while stopping and 1.5 in the air. At 60 fps on the ground that closes
            // about 13% of the gap per frame.
            vel.lerp(move, Math.min(1f, dt * (onGround ? (mag > 0 ? 8f : 10f) : 1.5f)));
        }
        Vector3f oldPos = new Vector3f(pos);
        boolean wasInCabin = inCabin();
        pos.add(new Vector3f(vel).mul(dt));
        // Exactly one static collider runs: apartment, stairwell (interior 2) or the world; NPCs
        // only block outdoors.
        if (inApt) collideApt(pos);
        else if (interior == 2) collideStair(pos, wasInCabin);
        else world.collide(pos, 0.35f, inside);
        if (!inside && !inApt) npc.collide(pos, 0.35f);
        for (Cat cc : floppas) {
            if (!sameSpace(cc) || inApt) continue;
            float dx = pos.x - cc.pos.x, dz = pos.z - cc.pos.z;
            float d = (float) Math.hypot(dx, dz);
            // Cats push the player out to a 0.7 radius. The d > 0.0001 guard avoids dividing by
            // zero when standing exactly on a cat.
            if (d < 0.7f && d > 0.0001f) { pos.x = cc.pos.x + dx / d * 0.7f; pos.z = cc.pos.z + dz / d * 0.7f; }
        }
        // Speed and walk phase come from the displacement after collisions, so pushing into a wall
        // reads as nearly stationary.
        float horizStep = oldPos.distance(pos);
        speedNow = horizStep / Math.max(dt, 0.0001f);
        walkPhase += horizStep * 2.4f;
        // Jump height is tracked separately from pos.y under a gravity of 13 units/s²; pos.y
        // itself always comes from groundY.
        jumpV -= 13f * dt; jumpY += jumpV * dt;
        if (jumpY <= 0) {
            if (!onGround && !inside) synth.crunch();
            jumpY = 0; jumpV = 0; onGround = true;
        }
        pos.y = groundY();

        if (onGround && horizStep > 0.0005f && !iceSlide) {
            bobPhase += horizStep * (run ? 2.2f : 2.6f);
            stepAcc += horizStep;
            float stride = run ? 0.9f : 0.7f;
            // A footstep fires every 0.7 units walking or 0.9 running. Outdoors it stamps a print
            // 0.13 to alternating sides and 0.3 ahead instead of the indoor step sound.
            if (stepAcc > stride) {
                stepAcc = 0; footLeft = !footLeft;
                if (inside || inApt) { synth.step(); }
                else {
                    float side = footLeft ? 0.13f : -0.13f;
                    stamp(pos.x + right.x * side + fwd.x * 0.3f, pos.z + right.z * side + fwd.z * 0.3f, 0.07f, 2f);
                    synth.crunch();
                }
            }
        }
    }

    /**
     * Room for 12 lights, with three floats of position and colour and one radius each; nLights
     * says how many are filled.
     */
    final float[] lpos = new float[12 * 3];
    final float[] lcol = new float[12 * 3];
    final float[] lrad = new float[12];
    int nLights;

    long profT, profT0;
    int profN, profC0;
    /**
     * glFinish makes the CPU wait for queued GL work, so each interval includes GPU time. The
     * milliseconds since profT was last stamped are added to the given slot (0..7).
     */
    void prof(int slot) {
        if (!PROF) return;
        GL33C.glFinish();
        long now = System.nanoTime();
        profAcc[slot] += (now - profT) / 1e6;
        profT = now;
    }

/*
 * Renders one frame of a night-time 3D scene with OpenGL and then draws the 2D interface over it.
 * The method first places the camera. In the menu and character-select states it orbits a fixed
 * spot; otherwise it follows the player, either first-person or third-person with collision. It
 * then gathers the nearest point lights into flat uniform arrays and redraws the moon shadow map.
 * Next it draws the sky, a depth pre-pass, the lit world, orbs and snow into a multisampled
 * target, resolves that target, and runs ambient occlusion and a three-level downsample and blur
 * chain. Last, it paints the UI into a BufferedImage, uploads it, and calls finalPass. The fields
 * are the camera, light and render-target state that these steps share across frames.
 */

  void render(float dt) {
    // glFinish drains earlier GPU work so the timer starts from an idle pipeline.
    if (PROF) {
      glFinish();
      profT = System.nanoTime();
    }
    // The PC and crafting screens replace the whole 3D frame.
    if (pcOpen || craftActive) {
      renderPc(dt);
      return;
    }
    if (state == State.MENU || state == State.CHARSEL) {
      // The angle swings between about −0.10 and 0.80 rad, keeping the camera 4.6 units from
      // catSpot.
      float ang = 0.35f + (float) Math.sin(time * 0.07) * 0.45f;
      Vector3f cs = world.catSpot;
      camPos.set(cs.x + (float) Math.sin(ang) * 4.6f, 1.35f + (float) Math.sin(time * 0.11) * 0.25f,
          cs.z + (float) Math.cos(ang) * 4.6f);
      Vector3f fwd = new Vector3f((float) Math.cos(ang), 0f, -(float) Math.sin(ang));
      // fwd is perpendicular to the camera offset (sin, cos), so the target sits 1.6 units to one
      // side of the spot at head height, not on it.
      camTarget.set(cs).add(0, 1.15f, 0).sub(fwd.mul(1.6f));
    } else {
      // Bob height reaches full strength at speed 2.3, so at 1.15 it is half (0.0175). The
      // sideways sway runs at half the bob frequency.
      float bob = (float) Math.sin(bobPhase * Math.PI) * 0.035f * Math.min(1f, speedNow / 2.3f);
      float side = (float) Math.cos(bobPhase * Math.PI * 0.5) * 0.02f * Math.min(1f, speedNow / 2.3f);
      Vector3f rt = new Vector3f((float) Math.cos(yaw), 0f, -(float) Math.sin(yaw));
      camPos.set(pos).add(0, eye() + jumpY + bob, 0).add(rt.mul(side));
      // Riding overrides the walking eye position entirely.
      if (ride != 0) camPos.set(rideEye);
      if (thirdPerson && ride == 0) {
        Vector3f head = new Vector3f(pos).add(0, eye() + jumpY, 0);
        // dir is the reverse of the look vector, tilted up by 0.25 before normalising, so the
        // camera sits behind and above the head.
        Vector3f dir = new Vector3f(-(float) (Math.sin(yaw) * Math.cos(pitch)),
            -(float) Math.sin(pitch) + 0.25f,
            -(float) (Math.cos(yaw) * Math.cos(pitch))).normalize();
        float maxT = (inside || inApt) ? 2.0f : 3.4f;
        // Marches 20 equal steps toward maxT. On the first blocked step it backs off to the
        // previous step, with a floor of 0.5. Example: maxT 3.4 with a hit at i = 5 gives 3.4 ×
        // 4/20 = 0.68.
        for (int i = 1; i <= 20; i++) {
          Vector3f t = new Vector3f(dir).mul(maxT * i / 20f).add(head);
          boolean hit;
          // Each interior uses its own fixed box; outdoors, only points below 16.5 are tested
          // against world.blocked.
          if (inApt) hit = t.x < 15.2f || t.x > 20.8f || t.z < -32.5f || t.z > -21.5f;
          else if (interior == 2) hit = Math.abs(t.x) > 2.7f || t.z > 2602.7f || t.z < 2597.3f;
          else if (interior == 1) hit = Math.abs(t.x) > 12.7f || Math.abs(t.z - World.IZ) > 8.7f;
          else hit = t.y < 16.5f && world.blocked(t.x, t.z, 0.2f);
          if (hit) { maxT = Math.max(0.5f, maxT * (i - 1) / 20f); break; }
        }
        camPos.set(dir).mul(maxT).add(head);
        // The target lies one unit in front of the head, opposite dir.
        camTarget.set(head).add(new Vector3f(dir).mul(-1f));
      }
      // Shakes only while the door is shut and the cabin is more than 0.01 from its target height,
      // which is 3 units per floor.
      if (inCabin() && liftDoor == 0f && Math.abs(cabinY - liftTarget * World.FLOOR_H) > 0.01f) {
        camPos.add((rnd.nextFloat() - 0.5f) * 0.006f, (rnd.nextFloat() - 0.5f) * 0.008f, 0);
      }
      // On the rink the walking bob is replaced by a slow 0.01 sway.
      if (ride == 0 && !thirdPerson && !inside && World.onRink(pos.x, pos.z)) {
        camPos.y = pos.y + eye() + 0.05f + (float) Math.sin(time * 2.2) * 0.01f;
      }
      Vector3f look = new Vector3f((float) (Math.sin(yaw) * Math.cos(pitch)),
          (float) Math.sin(pitch), (float) (Math.cos(yaw) * Math.cos(pitch)));
      // In third person camTarget was already set from the head, so it is only recomputed for
      // first person or riding.
      if (!thirdPerson || ride != 0) camTarget.set(camPos).add(look);
    }

    // The field of view is 50° only in MENU; CHARSEL uses the game's 72°.
    proj.setPerspective((float) Math.toRadians(state == State.MENU ? 50 : 72), W / (float) H, 0.05f, 900f);
    view.setLookAt(camPos, camTarget, new Vector3f(0, 1, 0));
    proj.mul(view, vp);

    List<float[]> lights;
    // Outdoors, only lights within 140 units horizontally are considered.
    if (interior == 0) {
      lights = new ArrayList<>(64);
      for (float[] l : world.lightsOut) {
        float dx = l[0] - camPos.x, dz = l[2] - camPos.z;
        if (dx * dx + dz * dz < 140f * 140f) lights.add(l);
      }
    } else {
      // Copies the list so the sorting and inserting below never reorder the world's own lists.
      lights = new ArrayList<>(interior == 1 ? world.lightsIn : world.lightsStair);
    }
    if (interior == 2) {
      lights.sort((a, b) -> Float.compare(camPos.distanceSquared(a[0], a[1], a[2]), camPos.distanceSquared(b[0], b[1], b[2])));
      // The light layout is x, y, z, r, g, b, intensity, radius. This cabin light follows cabinY
      // and is put first, so the cap cannot drop it.
      float[] bl = { 0, cabinY + 2.1f, 2596.2f, 1.0f, 0.85f, 0.6f, 2.5f, 4.0f };
      lights.add(0, bl);
    }
    if (!inside) {
      // Keeps the 9 nearest lights and adds headlight lights for up to three nearest cars, placed
      // 4.2 units ahead at height 0.9.
      lights.sort((a, b) -> Float.compare(camPos.distanceSquared(a[0], a[1], a[2]), camPos.distanceSquared(b[0], b[1], b[2])));
      List<Npc.Car> cs = new ArrayList<>(npc.cars);
      cs.sort((a, b) -> Float.compare(camPos.distanceSquared(a.pos), camPos.distanceSquared(b.pos)));
      List<float[]> rpl = new ArrayList<>(lights.subList(0, Math.min(lights.size(), 9)));
      for (int i = 0; i < 3 && i < cs.size(); i++) {
        Npc.Car c = cs.get(i);
        // The cars are sorted by distance, so the first car beyond 70 ends the loop.
        if (c.pos.distance(camPos) > 70f) break;
        float dx = (float) Math.sin(c.yaw), dz = (float) Math.cos(c.yaw);
        rpl.add(new float[] { c.pos.x + dx * 4.2f, 0.9f, c.pos.z + dz * 4.2f, 1.0f, 0.86f, 0.62f, 14.0f, 13.0f });
      }
      lights = rpl;
    }
    if (flashlight && state == State.GAME) {
      Vector3f fd = new Vector3f(camTarget).sub(camPos).normalize();
      // The flashlight also goes to the front so it always survives the light cap.
      lights.add(0, new float[] { camPos.x + fd.x * 2.2f, camPos.y + fd.y * 2.2f - 0.2f, camPos.z + fd.z * 2.2f,
          1.0f, 0.95f, 0.85f, 16.0f, 15.0f });
    }
    // The cap is 12 on desktop; on mobile it is 8, 6 or 4 for gfx 2, 1 or 0.
    nLights = Math.min(mobile ? (gfx == 2 ? 8 : gfx == 1 ? 6 : 4) : 12, lights.size());
    for (int i = 0; i < nLights; i++) {
      float[] l = lights.get(i);
      // Outdoor lights flicker by at most ±4 %.
      float flick = inside ? 1f : 1f + 0.04f * (float) Math.sin(time * 3f + l[0]) * (float) Math.sin(time * 7.3 + l[2]);
      // In interior 2, low (y < 3) and strong (intensity > 4) lights drop to 0.15 whenever the two
      // sines sum past 1.4.
      if (interior == 2 && l[1] < 3f && l[6] > 4f)
        flick = (Math.sin(time * 23f) + Math.sin(time * 7.7) > 1.4) ? 0.15f : 1.0f;
      lpos[i*3] = l[0]; lpos[i*3+1] = l[1]; lpos[i*3+2] = l[2];
      // Colour is premultiplied by intensity and flicker, so the shaders receive only colour and
      // radius.
      lcol[i*3] = l[3]*l[6]*flick; lcol[i*3+1] = l[4]*l[6]*flick; lcol[i*3+2] = l[5]*l[6]*flick;
      lrad[i] = l[7];
    }

    // On mobile below gfx 2 the shadow map is redrawn on even frames only; odd frames reuse the
    // previous lightVP.
    if (!mobile || gfx >= 2 || (frame & 1) == 0) {
      Vector3f center = new Vector3f(camPos.x, 0, camPos.z);
      // The shadow box half-size is 16 indoors and 34 outdoors; the light eye sits 90 units along
      // moonDir from the ground point under the camera.
      float sz = inside ? 16f : 34f;
      Matrix4f lv = new Matrix4f().setLookAt(new Vector3f(moonDir).mul(90f).add(center), center, new Vector3f(0, 1, 0));
      // tw is the world size of one shadow texel; for example, with sz 34 and a 2048 map it is
      // 68/2048 ≈ 0.033.
      float tw = 2f * sz / sm.size;
      // snap the light-space origin to whole shadow texels so the shadows do not shimmer: lc is
      // the centre turned into light space about the world origin, without the eye offset
      Vector3f lc = lv.transformDirection(new Vector3f(center));
      // Keeps only the fraction of a texel past the grid, and the ortho bounds are shifted by that
      // amount.
      lc.x -= (float) Math.floor(lc.x / tw) * tw;
      lc.y -= (float) Math.floor(lc.y / tw) * tw;
      Matrix4f lp = new Matrix4f().setOrtho(-sz - lc.x, sz - lc.x, -sz - lc.y, sz - lc.y, 10f, 220f);
      lp.mul(lv, lightVP);
      glBindFramebuffer(GL_FRAMEBUFFER, sm.fbo);
      glViewport(0, 0, sm.size, sm.size);
      glClear(GL_DEPTH_BUFFER_BIT);
      glEnable(GL_DEPTH_TEST); glDisable(GL_CULL_FACE); glDisable(GL_BLEND);
      // Depth bias against self-shadowing, applied only while filling the shadow map.
      glEnable(GL_POLYGON_OFFSET_FILL);
      glPolygonOffset(1.5f, 3.0f);
      shadow.use();
      shadow.set("uLightVP", lightVP);
      prof(0);
      int d0 = Gl.Mesh.calls; long t0 = Gl.Mesh.tris;
      drawWorld((mesh, model) -> { shadow.set("uModel", model); mesh.draw(); }, true);
      glDisable(GL_POLYGON_OFFSET_FILL);
      if (PROF && profN % 120 == 0) System.out.println("PROF shadow draws=" + (Gl.Mesh.calls - d0) + " tris=" + (Gl.Mesh.tris - t0));
    }

    int d0 = Gl.Mesh.calls; long t0 = Gl.Mesh.tris;
    profC0 = d0; profT0 = t0;
    prof(1);
    ms.bind();
    glClearColor(0, 0, 0, 1);
    glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
    glEnable(GL_DEPTH_TEST);
    Vector3f fogCol = inside ? new Vector3f(0.25f, 0.25f, 0.26f) : new Vector3f(0.085f, 0.058f, 0.085f);
    // Holding 10 or more crystals adds a fixed 0.8 to the aurora strength.
    float aur = 0.12f + auroraBoost * 2.5f + (shop.crystals >= 10 ? 0.8f : 0f);

    if (!inside) {
      // The sky is one full-screen triangle drawn with no depth test or depth write, so the world
      // drawn afterward covers it.
      glDisable(GL_DEPTH_TEST); glDepthMask(false);
      sky.use();
      sky.set("uInvVP", new Matrix4f(vp).invert());
      sky.set("uCam", camPos); sky.set("uMoonDir", moonDir); sky.set("uFogCol", fogCol);
      sky.set("uTime", time); sky.set("uAurora", aur);
      glBindVertexArray(emptyVao); glDrawArrays(GL_TRIANGLES, 0, 3);
      glDepthMask(true); glEnable(GL_DEPTH_TEST);
    }

    // Desktop-only depth pre-pass with colour writes off. LEQUAL then lets the lit pass match the
    // depths it has already written.
    if (!mobile) {
      pre.use();
      pre.set("uVP", vp); pre.set("uLightVP", lightVP);
      glActiveTexture(GL_TEXTURE2); glBindTexture(GL_TEXTURE_2D, atlasTex);
      pre.set("uAtlas", 2);
      glColorMask(false, false, false, false);
      drawWorld((mesh, model) -> { pre.set("uModel", model); mesh.draw(); }, false);
      glColorMask(true, true, true, true);
      glDepthFunc(GL_LEQUAL);
    }

    scene.use();
    scene.set("uVP", vp); scene.set("uLightVP", lightVP); scene.set("uCam", camPos);
    scene.set("uMoonDir", moonDir);
    scene.set("uMoonCol", inside ? new Vector3f(0) : new Vector3f(0.34f, 0.40f, 0.66f));
    scene.set("uSkyCol", interior == 2 ? new Vector3f(0.07f, 0.075f, 0.07f)
        : inside ? new Vector3f(0.26f, 0.26f, 0.28f)
        : new Vector3f(0.06f, 0.06f, 0.13f).add(0.02f * auroraBoost, 0, 0.04f * auroraBoost));
    scene.set("uGndCol", interior == 2 ? new Vector3f(0.035f, 0.03f, 0.03f)
        : inside ? new Vector3f(0.12f, 0.115f, 0.11f) : new Vector3f(0.045f, 0.035f, 0.07f));
    scene.set("uFogCol", fogCol);
    scene.set("uFogD", inside ? 0.004f : 0.0085f);
    scene.set("uTime", time); scene.set("uEmBoost", 1f);
    scene.set("uShTexel", 1f / sm.size);
    scene.set("uScatter", inside ? 0f : 0.0045f);
    scene.set("uAmbK", 1.0f);
    scene.set("uTrailInfo", 0f, 0f, TRAIL_SIZE);
    // Only the first nLights entries of the arrays are meaningful; the rest may hold data left
    // from earlier frames.
    scene.set("uNumL", nLights); scene.set3v("uLPos", lpos); scene.set3v("uLCol", lcol); scene.set1v("uLRad", lrad);
    glActiveTexture(GL_TEXTURE0); glBindTexture(GL_TEXTURE_2D, sm.tex); scene.set("uShadow", 0);
    glActiveTexture(GL_TEXTURE1); glBindTexture(GL_TEXTURE_2D, trailTex); scene.set("uTrail", 1);
    glActiveTexture(GL_TEXTURE2); glBindTexture(GL_TEXTURE_2D, atlasTex); scene.set("uAtlas", 2);
    BiConsumer<Gl.Mesh, Matrix4f> draw = (mesh, model) -> { scene.set("uModel", model); mesh.draw(); };
    drawWorld(draw, false);

    if (!inside) {
      // orbTaken is indexed in parallel with world.orbs; each remaining orb pulses its emission,
      // bobs 0.12 and spins.
      for (int i = 0; i < orbTaken.length; i++) {
        if (orbTaken[i]) continue;
        Vector3f o = world.orbs.get(i);
        scene.set("uEmBoost", 1.2f + 0.6f * (float) Math.sin(time * 3f + i));
        draw.accept(world.orbMesh,
            new Matrix4f().translate(o.x, o.y + (float) Math.sin(time * 2 + i) * 0.12f, o.z).rotateY(time * 1.5f + i));
      }
    }
    scene.set("uEmBoost", 1f);
    // Restores the default depth test after the LEQUAL pass.
    glDepthFunc(GL_LESS);

    if (!inside) {
      // Snow is alpha-blended without depth writes, so it never hides anything drawn later.
      glEnable(GL_BLEND); glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA); glDepthMask(false);
      glEnable(GL_VERTEX_PROGRAM_POINT_SIZE);
      snowSh.use();
      snowSh.set("uV", view); snowSh.set("uP", proj); snowSh.set("uCam", camPos);
      snowSh.set("uBox", 70f, 34f, 70f); snowSh.set("uTime", time); snowSh.set("uSize", 1f);
      snowSh.set("uVH", (float) H);
      snowSh.set("uWind", 0.35f, 0.12f);
      snowSh.set("uNumL", nLights); snowSh.set3v("uLPos", lpos); snowSh.set3v("uLCol", lcol); snowSh.set1v("uLRad", lrad);
      snowSh.set("uMoonCol", new Vector3f(0.34f, 0.40f, 0.66f));
      // These x and z bounds are slightly wider than the apartment box used for camera collision.
      snowSh.set("uNoMin", 14.9f, 11.4f, -32.8f); snowSh.set("uNoMax", 21.1f, 15.599999f, -21.3f);
      glBindVertexArray(snowVao);
      // Example: snowCount 10000 with snowK 0.3 and gfx 0 draws 10000 × 0.501 × 0.45 ≈ 2254
      // points.
      int drawN = (int) (snowCount * Math.min(1f, snowK * 1.67f) * (gfx == 0 ? 0.45f : 1f));
      glDrawArrays(GL_POINTS, 0, drawN);
      glDepthMask(true); glDisable(GL_BLEND);
    }
    if (PROF && profN % 120 == 0) System.out.println("PROF main draws=" + (Gl.Mesh.calls - profC0) + " tris=" + (Gl.Mesh.tris - profT0));
    prof(2);
    // After resolving colour, the depth is blitted into depthT because the SSAO pass samples it as
    // a texture.
    ms.resolve(hdr);
    glBindFramebuffer(GL_READ_FRAMEBUFFER, ms.fbo);
    glBindFramebuffer(GL_DRAW_FRAMEBUFFER, depthT.fbo);
    glBlitFramebuffer(0, 0, W, H, 0, 0, W, H, GL_DEPTH_BUFFER_BIT, GL_NEAREST);

    glDisable(GL_DEPTH_TEST);

    if (Plat.ssao() && gfx >= 2) {
      aoT.bind();
      ssao.use();
      glActiveTexture(GL_TEXTURE0); glBindTexture(GL_TEXTURE_2D, depthT.tex);
      ssao.set("uDepth", 0); ssao.set("uP", proj);
      ssao.set("uInvP", new Matrix4f(proj).invert());
      ssao.set("uTexel", 2f / W, 2f / H);
      glBindVertexArray(emptyVao); glDrawArrays(GL_TRIANGLES, 0, 3);
      blurPass(aoT, aoT2);
    } else {
      // Without SSAO the AO target is just cleared to white each frame.
      glBindFramebuffer(GL_FRAMEBUFFER, aoT.fbo);
      glViewport(0, 0, aoT.w, aoT.h);
      glClearColor(1, 1, 1, 1);
      glClear(GL_COLOR_BUFFER_BIT);
    }

    glDisable(GL_DEPTH_TEST);
    glBindVertexArray(emptyVao);
    // Three downsample levels, each blurred; only the first downsample gets the 1.6 parameter.
    pass(down, hdr, b1, 1.6f); blurPass(b1, b1t);
    pass(down, b1, b2, 0f); blurPass(b2, b2t);
    pass(down, b2, b3, 0f); blurPass(b3, b3t);

    prof(3);
    // The UI canvas is cleared to transparent, then redrawn at the current size.
    Graphics2D g = uiImg.createGraphics();
    g.setComposite(AlphaComposite.Clear);
    g.fillRect(0, 0, W, H);
    g.setComposite(AlphaComposite.SrcOver);
    ui.W = W; ui.H = H;
    resetOverlays();
    ui.draw(g, dt);
    g.dispose();

    // The photo is taken after the UI has been painted and before it is uploaded.
    if (takePhoto) { takePhoto = false; photo(); }

    prof(4);
    Plat.uploadUi(uiImg, uiPix, uiBuf, uiTex, W, H);
    cleanTouches();
    prof(5);
    finalPass(true);
    prof(6);
    // Every 120 frames, prints each slot's average in milliseconds and resets it.
    if (PROF && ++profN % 120 == 0) {
      StringBuilder sb = new StringBuilder("PROF ms: setup/lights,shadow,main,post,uiDraw,uiUpload,final,update = ");
      for (int i = 0; i < 8; i++) { sb.append(String.format("%.2f ", profAcc[i] / 120)); profAcc[i] = 0; }
      System.out.println(sb);
    }
  }

    void renderPc(float dt) {
        // Order matters: the scene must be resolved into hdr before the bloom chain reads it. The
        // AO target is cleared to white rather than rendered, so finalPass samples a constant 1
        // from it here.
        ms.bind();
        if (craftActive) craft.render(W, H, time);
        else if (cityActive) city.render(W, H, time);
        else { glClearColor(0f, 0f, 0f, 1f); glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT); }
        ms.resolve(hdr);
        glBindFramebuffer(GL_FRAMEBUFFER, aoT.fbo);
        glViewport(0, 0, aoT.w, aoT.h);
        glClearColor(1f, 1f, 1f, 1f);
        glClear(GL_COLOR_BUFFER_BIT);
        glDisable(GL_DEPTH_TEST);
        glBindVertexArray(emptyVao);
        // Only the first downsample applies a threshold (1.6); the lower levels pass everything,
        // because their input is already thresholded.
        pass(down, hdr, b1, 1.6f);
        blurPass(b1, b1t);
        pass(down, b1, b2, 0f);
        blurPass(b2, b2t);
        pass(down, b2, b3, 0f);
        blurPass(b3, b3t);
        Graphics2D g = uiImg.createGraphics();
        // Clear mode wipes last frame's UI to full transparency; SrcOver is restored before
        // ui.draw paints on top.
        g.setComposite(AlphaComposite.Clear);
        g.fillRect(0, 0, W, H);
        g.setComposite(AlphaComposite.SrcOver);
        ui.W = W;
        ui.H = H;
        resetOverlays();
        ui.draw(g, dt);
        g.dispose();
        Plat.uploadUi(uiImg, uiPix, uiBuf, uiTex, W, H);
        cleanTouches();
        finalPass(true);
    }

    // оверлеи экрана для текущего кадра, пишутся ui.draw-ом
    final float[] ovl = new float[4];
    final float[] vigC = new float[4];
    final float[] vigP = {0.5f, 0.7f};
    final float[] gradC = new float[4];
    final float[] gradX = new float[4];
    final float[] puffP = new float[4];

    /**
     * ovl is zeroed entirely, but vigC, gradC and puffP lose only their fourth component, and vigP
     * and gradX keep their values. So any of them that ui.draw leaves untouched reaches the shader
     * with zero in that slot.
     */
    void resetOverlays() {
        Arrays.fill(ovl, 0f);
        vigC[3] = 0f;
        gradC[3] = 0f;
        puffP[3] = 0f;
    }

    /**
     * Texture units 0 to 5 hold hdr, the three bloom levels, the UI and AO. Unit 0 is made active
     * again at the end, which blurPass relies on because it binds textures without choosing a
     * unit.
     */
    void finalPass(boolean uiOn) {
        glBindFramebuffer(GL_FRAMEBUFFER, 0);
        glViewport(0, 0, outW(), outH());
        glDisable(GL_DEPTH_TEST);
        fin.use();
        glActiveTexture(GL_TEXTURE0); glBindTexture(GL_TEXTURE_2D, hdr.tex); fin.set("uHdr", 0);
        glActiveTexture(GL_TEXTURE1); glBindTexture(GL_TEXTURE_2D, b1.tex); fin.set("uB1", 1);
        glActiveTexture(GL_TEXTURE2); glBindTexture(GL_TEXTURE_2D, b2.tex); fin.set("uB2", 2);
        glActiveTexture(GL_TEXTURE3); glBindTexture(GL_TEXTURE_2D, b3.tex); fin.set("uB3", 3);
        glActiveTexture(GL_TEXTURE4); glBindTexture(GL_TEXTURE_2D, uiTex); fin.set("uUi", 4);
        glActiveTexture(GL_TEXTURE5); glBindTexture(GL_TEXTURE_2D, aoT.tex); fin.set("uAo", 5);
        fin.set("uAoK", 0.80f);
        // On the street with exposureK 0.5 this is 1.15 * 1.0 = 1.15; indoors it is 0.85, and with
        // craft or the PC open it is 1.0.
        fin.set("uExposure", (craftActive ? 1.0f : pcOpen ? 1.0f : inside ? 0.85f : 1.15f) * (0.4f + exposureK * 1.2f));
        fin.set("uBloom", 1.6f * bloomK);
        fin.set("uTime", time);
        // Fades in over the first 1.5 seconds of time: at 0.75 s the value is 0.5, and from 1.5 s
        // on it is 1.
        fin.set("uFade", Math.min(1f, time / 1.5f));
        fin.set("uUiOn", uiOn ? 1f : 0f);
        fin.set("uRes", W, H);
        fin.set("uOvl", ovl[0], ovl[1], ovl[2], ovl[3]);
        fin.set("uVigC", vigC[0], vigC[1], vigC[2], vigC[3]);
        fin.set("uVigP", vigP[0], vigP[1]);
        fin.set("uGradC", gradC[0], gradC[1], gradC[2], gradC[3]);
        fin.set("uGradX", gradX[0], gradX[1], gradX[2], gradX[3]);
        fin.set("uPuff", puffP[0], puffP[1], puffP[2], puffP[3]);
        glBindVertexArray(emptyVao);
        // No vertex attributes are bound, so the shader itself must place these three vertices.
        glDrawArrays(GL_TRIANGLES, 0, 3);
        glActiveTexture(GL_TEXTURE0);
    }

    void pass(Gl.Shader shader, Gl.Target src, Gl.Target dst, float threshold) {
        dst.bind();
        shader.use();
        glActiveTexture(GL_TEXTURE0);
        glBindTexture(GL_TEXTURE_2D, src.tex);
        shader.set("uTex", 0);
        // Half a texel of the source, e.g. 0.5/1920 ≈ 0.00026 for a 1920-wide hdr.
        shader.set("uTexel", 0.5f / src.w, 0.5f / src.h);
        shader.set("uThresh", threshold);
        glDrawArrays(GL_TRIANGLES, 0, 3);
    }

    void blurPass(Gl.Target src, Gl.Target dst) {
        // Each round blurs src horizontally into dst, then dst vertically back into src. After two
        // rounds the result sits in src and dst is only scratch, which is why finalPass samples
        // b1, b2 and b3.
        for (int i = 0; i < 2; i++) {
            dst.bind();
            blur.use();
            glBindTexture(GL_TEXTURE_2D, src.tex);
            blur.set("uTex", 0);
            blur.set("uDir", 1f / src.w, 0f);
            glDrawArrays(GL_TRIANGLES, 0, 3);
            src.bind();
            glBindTexture(GL_TEXTURE_2D, dst.tex);
            blur.set("uDir", 0f, 1f / src.h);
            glDrawArrays(GL_TRIANGLES, 0, 3);
        }
    }

    /**
     * Set from vp on each outdoor drawWorld call; drawTrees tests against it, so it must run after
     * that set.
     */
    final FrustumIntersection frustum = new FrustumIntersection();

    // общий обход для теней и основного рендера
    void drawWorld(BiConsumer<Gl.Mesh, Matrix4f> f, boolean shadow) {
        Matrix4f I = new Matrix4f();
        if (interior == 1) {
            f.accept(world.interior, I);
        } else if (interior == 2) {
            f.accept(world.stairMesh, I);
            // The cabin is the only interior piece that moves, shifted vertically by cabinY.
            f.accept(world.cabinMesh, new Matrix4f().translate(0f, cabinY, 2596.2f));
            for (int i = 0; i < 5; i++)
                for (int s = -1; s <= 1; s += 2) {
                    // Two door halves (s = -1 and 1) per floor, 3 units apart. Each sits 0.30 from
                    // centre, plus liftDoor*0.58 on the floor where the cabin stands, so a fully
                    // open door (1) sits at ±0.88.
                    float ox = s * (0.30f + ((Math.abs(cabinY - i * World.FLOOR_H) < 0.05f) ? liftDoor * 0.58f : 0f));
                    f.accept(world.liftDoorMesh, new Matrix4f().translate(ox, i * World.FLOOR_H, 2597.03f));
                }
        } else {
            // Gl.Mesh.tris is only read here, before and after each group, so the profiling report
            // can split triangle counts between terrain, chunks, NPCs and the rest.
            long pt0 = Gl.Mesh.tris;
            if (!shadow) f.accept(world.terrain, I);
            long pt1 = Gl.Mesh.tris;
            int vis = 0; long big = 0; float bx = 0, bz = 0;
            frustum.set(vp);
            for (World.Chunk ch : world.chunks) {
                // Distance to the chunk's edge, not its centre, so it can be negative when the
                // camera is inside the chunk.
                float dist = (float) Math.hypot(camPos.x - ch.x, camPos.z - ch.z) - ch.r;
                // Mobile drops one quality step, down to 0: gfx 2 on mobile gives q 1 and a
                // main-pass range of 330. The 200/250 choice is reached only when q is 0.
                int q = mobile ? Math.max(0, gfx - 1) : gfx;
                float lim = shadow ? (q == 2 ? 50 : q == 1 ? 38 : 26)
                        : (q == 2 ? 420 : q == 1 ? 330 : mobile ? 200 : 250);
                if (dist > lim) continue;
                // отсечение по пирамиде видимости
                if (!shadow && ch.r < 1000 && !frustum.testSphere(ch.x, 10f, ch.z, ch.r + 30f)) continue;
                int near = q == 2 ? 60 : q == 1 ? 40 : 22;
                int mid = q == 2 ? 150 : q == 1 ? 100 : 60;
                // The chunk's mesh carries a single lod field, so it is set just before the draw
                // and reset to 0 afterwards. Example: q 2 at dist 100 gives LOD 1 in the main
                // pass.
                ch.mesh.lod = shadow
                        ? (dist < (q == 0 ? 8 : 18) ? 0 : (q == 0 ? 2 : 1))
                        : (dist < near ? 0 : dist < mid ? 1 : 2);
                long b = Gl.Mesh.tris;
                f.accept(ch.mesh, I);
                ch.mesh.lod = 0;
                vis++;
                if (Gl.Mesh.tris - b > big) { big = Gl.Mesh.tris - b; bx = ch.x; bz = ch.z; }
                drawTrees(ch, f, shadow, q);
            }
            long pt2 = Gl.Mesh.tris;
            npc.draw(f, camPos, shadow ? (mobile ? 30 : 45) : (mobile ? (gfx == 0 ? 80f : 110f) : 160f));
            long pt3 = Gl.Mesh.tris;
            // Swing entries are x, y, z and an X rotation; carousels are x, z and a Y rotation.
            // Both are range-checked at y 0 within 120.
            for (float[] sw : world.swings)
                if (camPos.distanceSquared(sw[0], 0f, sw[2]) < 120f * 120f)
                    f.accept(world.swingMesh, new Matrix4f().translate(sw[0], sw[1], sw[2]).rotateX(sw[3]));
            for (float[] cd : world.carousels)
                if (camPos.distanceSquared(cd[0], 0f, cd[1]) < 120f * 120f)
                    f.accept(world.carouselMesh, new Matrix4f().translate(cd[0], 0f, cd[1]).rotateY(cd[2]));
            if (!inApt) story.draw(f, shadow, camPos);
            if (!shadow && !inApt) story.drawViewModel(f);
            if (PROF && (profN % 120 == 0))
                System.out.println("PROF " + (shadow ? "sh" : "main") + " terrain=" + (pt1 - pt0)
                        + " chunks=" + vis + "/" + world.chunks.size() + ":" + (pt2 - pt1)
                        + " biggest=" + big + "@" + bx + "," + bz + " npc=" + (pt3 - pt2) + " rest=" + (Gl.Mesh.tris - pt3));
        }
        // кошки
        for (Cat c : floppas) if (sameSpace(c) && c.pos.distance(camPos) < (shadow ? 40 : 120)) c.draw(f, time);
        // в меню и выборе персонажа модель стоит у catSpot лицом к камере
        if (state == State.MENU || state == State.CHARSEL) {
            Vector3f ps = new Vector3f(world.catSpot).add(-1.5f, 0f, 0.9f);
            // atan2(dx, dz) from the model toward the camera turns the model to face the viewer.
            float yawm = (float) Math.atan2(camPos.x - ps.x, camPos.z - ps.z);
            // For charIdx 2 the last argument swings between 0 and 1, with a period of about 5.2 s
            // (2π/1.2).
            drawPlayerModel(f, ps, yawm, 0f, 0f, charIdx == 2 ? 0.5f + 0.5f * (float) Math.sin(time * 1.2) : 0f);
        } else if ((thirdPerson || shadow) && ride == 0) {
            drawPlayerModel(f, new Vector3f(pos).add(0f, jumpY, 0f), yaw, walkPhase, speedNow, 0f);
        }
    }

    void drawTrees(World.Chunk ch, BiConsumer<Gl.Mesh, Matrix4f> f, boolean shadow, int q) {
        float lim = shadow ? 42f : (q == 2 ? 260f : q == 1 ? 200f : 140f);
        for (World.TreeInst ti : ch.trees) {
            float dx = ti.x - camPos.x, dz = ti.z - camPos.z;
            // Compares squared distances to avoid a square root for trees that are culled anyway.
            if (dx * dx + dz * dz > lim * lim) continue;
            // тест отсечения по самому шару, с запасом на размер дерева
            if (!shadow && !frustum.testSphere(ti.x, 4f * ti.s, ti.z, 6f * ti.s)) continue;
            Gl.Mesh m = world.treeTpl[ti.v];
            float rd = (float) Math.sqrt(dx * dx + dz * dz);
            // The template mesh is shared by every instance of variant ti.v, so its lod is set per
            // draw and reset to 0 right after.
            m.lod = shadow ? (rd < 16f ? 0 : 1)
                    : (rd < (q == 2 ? 45 : q == 1 ? 32 : 18) ? 0 : rd < (q == 2 ? 110 : q == 1 ? 80 : 50) ? 1 : 2);
            f.accept(m, ti.m);
            m.lod = 0;
        }
    }

    // модель игрока, вид зависит от выбранного персонажа
    void drawPlayerModel(BiConsumer<Gl.Mesh, Matrix4f> f, Vector3f at, float yaw, float wph, float spd, float browUp) {
        if (charIdx == 4) {
            playerCat.pos.set(at);
            playerCat.yaw = yaw;
            playerCat.speed = spd;
            playerCat.onGround = true;
            // A nearly still cat outside GAME gets its idle value forced to 10.
            if (spd < 0.05f && state != State.GAME) playerCat.idle = 10f;
            playerCat.draw(f, time);
        } else if (charIdx == 5) {
            npc.drawPlushAt(f, at, yaw, wph, spd);
        } else {
            npc.drawCharacter(f, charIdx, at, yaw, wph, spd, browUp);
        }
    }

    BufferedImage readFrame() {
        int w = outW(), h = outH();
        ByteBuffer px = BufferUtils.createByteBuffer(w * h * 4);
        glBindFramebuffer(GL_FRAMEBUFFER, 0);
        glReadBuffer(GL_BACK);
        glPixelStorei(GL_PACK_ALIGNMENT, 4);
        // Rows come back bottom-up as RGBA. With 4-byte pixels every row is already 4-aligned.
        glReadPixels(0, 0, w, h, GL_RGBA, GL_UNSIGNED_BYTE, px);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Flips rows vertically and drops alpha: image row 0 reads buffer row h-1.
                int i = ((h - 1 - y) * w + x) * 4;
                row[x] = (px.get(i) & 0xff) << 16 | (px.get(i + 1) & 0xff) << 8 | (px.get(i + 2) & 0xff);
            }
            img.setRGB(0, y, w, 1, row, 0, w);
        }
        return img;
    }

    // кадр обрезается по центру под соотношение tw:th
    BufferedImage grabFrame(int tw, int th) {
        finalPass(false);
        BufferedImage src = readFrame();
        int sw = src.getWidth(), sh = src.getHeight();
        // Centred crop to the target aspect ratio: 1920x1080 to 480x480 gives cw = min(1920, 1080)
        // = 1080 and ch = 1080, so columns 420 to 1500 are taken.
        int cw = Math.min(sw, sh * tw / th), ch = cw * th / tw;
        BufferedImage out = new BufferedImage(tw, th, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        Ui.hints(g);
        g.drawImage(src, 0, 0, tw, th, (sw - cw) / 2, (sh - ch) / 2, (sw + cw) / 2, (sh + ch) / 2, null);
        g.dispose();
        return out;
    }

    void photo() {
        // Renders without UI before reading, so the photo shows the scene only.
        finalPass(false);
        BufferedImage src = readFrame();
        try {
            File dir = Plat.pictures();
            dir.mkdirs();
            File f = new File(dir, "vaibik_" + System.currentTimeMillis() + ".png");
            ImageIO.write(src, "png", f);
            phone.photoMsg = "Сохранено: " + f.getName();
        } catch (Exception e) {
            phone.photoMsg = "Не удалось сохранить фото";
        }
        // уменьшенная копия кадра для телефона
        int tw = 480, th = 480 * src.getHeight() / src.getWidth();
        BufferedImage thumb = new BufferedImage(tw, th, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = thumb.createGraphics();
        Ui.hints(g);
        g.drawImage(src, 0, 0, tw, th, null);
        g.dispose();
        phone.lastPhoto = thumb;
        synth.click();
    }

    /**
     * Reads whatever is already in the back buffer without calling finalPass, so the frame must be
     * rendered first; failures are only printed.
     */
    void saveShot(String path) {
        try {
            ImageIO.write(readFrame(), "png", new File(path));
            System.out.println("shot saved " + path);
        } catch (Exception e) { e.printStackTrace(); }
    }

}
