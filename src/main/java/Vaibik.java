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
    void Car0() {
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
    java.awt.image.BufferedImage uiImg;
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
            java.awt.image.BufferedImage img =
                    new java.awt.image.BufferedImage(256, 256, java.awt.image.BufferedImage.TYPE_INT_ARGB);
            java.awt.Graphics2D g = img.createGraphics();
            Ui.hints(g);
            g.setPaint(new java.awt.GradientPaint(0, 0, new java.awt.Color(0x7B2CFF),
                    256, 256, new java.awt.Color(0x1A0B3A)));
            g.fill(new java.awt.geom.RoundRectangle2D.Float(0, 0, 256, 256, 70, 70));
            Ui.floppaFace(g, 128, 150, 70, 0);
            g.dispose();
            try { javax.imageio.ImageIO.write(img, "png", new java.io.File(args[1])); }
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
}
