/*
 * Story and sandbox modes: the plot's steps and dialogue, the fights against the memes of 2026,
 * the player's health, weapons, tea and snus, the saves and the co-op snapshots. Mode 0 is free
 * roam: then nothing here runs and the hooks Vaibik calls every frame answer neutrally.
 */
import java.awt.Graphics2D;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import org.joml.Matrix4f;
import org.joml.Vector3f;

final class Story {

    static final String[] CHAPTERS = {"Пролог"};

    /** Враг или босс. */
    static final class Enemy {
        boolean passive;                 // позирует для камеры: без ИИ и атак
    }

    /** Шаг сюжета: глава и условие завершения. */
    static final class Step {
        int ch;
        BooleanSupplier done = () -> false;
    }

    /** Реплика диалога. */
    static final class Line {
    }

    /** Снаряд или луч в полёте. */
    static final class Shot {
    }

    final Vaibik g;
    int mode;                            // 0 свободная прогулка · 1 сюжет · 2 песочница
    String coopKey;                      // ключ сейва, пока этот компьютер — хост кооператива
    boolean needTeleport;
    final List<Step> steps = new ArrayList<>();
    final Map<String, Integer> labels = new HashMap<>();
    int cur;
    int vibe;
    float chapterT = 99, creditsT = -1f, typeT;
    final List<Line> dq = new ArrayList<>();
    int di;
    final List<Enemy> enemies = new ArrayList<>();
    final List<Shot> shots = new ArrayList<>();
    Enemy boss;
    int weapon;
    boolean holstered, fireHeld;
    float hp = 100, maxHp = 100, deadT;
    int tea;
    SnusFx fx;
    float fxT, fxMax;
    final Vector3f school = new Vector3f(), volga = new Vector3f(), algoHome = new Vector3f(),
            lubaSpot = new Vector3f(), rift0 = new Vector3f();
    Vector3f order;
    int deliveries;

    Story(Vaibik g) { this.g = g; }

    void init() {}
    void update(float dt) {}

    boolean story() { return mode == 1; }
    boolean sandbox() { return mode == 2; }
    void newStory() {}
    void newSandbox() {}
    void continueStory() {}
    void continueSandbox() {}
    void startCoop(int mode, Properties save) {}
    void clientStart(int slot) {}
    boolean guest() { return false; }

    void save() {}
    boolean hasSave(int slot) { return false; }
    boolean savedDone() { return false; }
    int savedChapter() { return 1; }
    String saveSummary(int slot) { return null; }

    Step curStep() { return steps.get(cur); }
    void begin() {}
    void set(String flag) {}

    boolean dialogOpen() { return false; }
    void dialogTap() {}
    void choose(int i) {}
    void talkAt(String who) {}
    boolean interact() { return false; }

    Enemy spawn(int type, Vector3f pos, boolean ally) { Enemy e = new Enemy(); enemies.add(e); return e; }
    void spawnEnemy(int type, int count) {}
    void spawnEnemyAt(int type, int count, float x, float z, float yaw) {}
    void selectWeapon(int w) {}
    void nextWeapon() {}
    void toggleHolster() { holstered = !holstered; }
    boolean canFireVisual() { return false; }
    void damagePlayer(float dmg) {}
    void drinkTea() {}
    void useSnus() {}
    float speedMul() { return 1f; }
    float jumpMul() { return 1f; }

    void hud(Graphics2D d, Ui ui) {}
    void arsenalUi(Graphics2D d, Ui ui) {}
    void spawnUi(Graphics2D d, Ui ui) {}
    void drawDialog(Graphics2D d, Ui ui) {}
    void drawCredits(Graphics2D d, Ui ui) {}
    void draw(BiConsumer<Gl.Mesh, Matrix4f> f, boolean shadow, Vector3f cam) {}
    void drawViewModel(BiConsumer<Gl.Mesh, Matrix4f> f) {}
    static void weaponIcon(Graphics2D d, int weapon, float cx, float cy, float size) {}

    static float lerpAng(float a, float b, float k) {
        return a + (float) Math.atan2(Math.sin(b - a), Math.cos(b - a)) * k;
    }
    Net.Msg netWorld(Net.Msg m) { return m; }
    Net.Msg netState(Net.Msg m) { return m; }
    Net.Msg netDialog(Net.Msg m) { return m; }
    String dialogKey() { return ""; }
    void applyWorld(DataInputStream d) throws IOException {}
    void applyState(DataInputStream d) throws IOException {}
    void applyDialog(DataInputStream d) throws IOException {}
    void netHit(int id, float dmg) {}
    void netShot(int weapon, boolean hit, Vector3f from, Vector3f to) {}
    void netSpawn(int type, int count, float x, float z, float yaw) {}
}
