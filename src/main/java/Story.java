/*
 * Story and sandbox modes: the plot's steps and dialogue, the fights against the memes of 2026,
 * the player's health, weapons, tea and snus, the saves and the co-op snapshots. Mode 0 is free
 * roam: then nothing here runs and the hooks Vaibik calls every frame answer neutrally. Callers
 * also reset mode, dq, di, boss and enemies directly, so nothing here relies on a method being
 * called when a mode ends. Every call comes from the main thread, Net's callbacks included.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

final class Story {

    static final String[] CHAPTERS = {"Пролог", "Первый разлом"};

    /** Враг или босс. */
    static final class Enemy {
        boolean passive;                 // позирует для камеры: без ИИ и атак
    }

    /**
     * Шаг сюжета. done — условие перехода к следующему шагу; start выполняется в begin();
     * who/chat — с кем поговорить и что тогда звучит; act/onAct — действие у цели по E.
     */
    static final class Step {
        final int ch;
        final String goal;
        final Vector3f target;
        final BooleanSupplier done;
        Runnable start, chat, onAct;
        String who, act;
        Step(int ch, String goal, Vector3f target, BooleanSupplier done) {
            this.ch = ch; this.goal = goal; this.target = target; this.done = done;
        }
        Step talk(String w, Runnable c) { who = w; chat = c; return this; }
        Step use(String a, Runnable r) { act = a; onAct = r; return this; }
        Step onStart(Runnable r) { start = r; return this; }
    }

    /** Реплика: кто, что, и варианты ответа с изменением вайба. then — после реплики без выбора. */
    static final class Line {
        final String who, text;
        final List<String> opts = new ArrayList<>();
        final List<Integer> vibes = new ArrayList<>();
        final List<Runnable> acts = new ArrayList<>();
        Runnable then;
        Line(String who, String text) { this.who = who; this.text = text; }
        Line opt(String t, int vibe, Runnable act) { opts.add(t); vibes.add(vibe); acts.add(act); return this; }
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
    final Set<String> flags = new LinkedHashSet<>();
    int cur, shownCh = -1;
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
    /** Содержимое story.sav: ключи со слотом впереди, «s1.» — сюжет, «s2.» — песочница. */
    final Properties saved = new Properties();

    Story(Vaibik g) { this.g = g; }

    /** Один раз при запуске: точки мира, шаги сюжета, кэш сохранений. */
    void init() {
        buildSteps();
        try (Reader in = new InputStreamReader(new FileInputStream(Plat.saveFile()), StandardCharsets.UTF_8)) {
            saved.load(in);
        } catch (Exception ignored) {}   // сохранений ещё нет
    }

    // ===================== шаги сюжета =====================
    int bch;                             // глава, в которую сейчас добавляются шаги

    Step step(String goal, Vector3f target, BooleanSupplier done) {
        Step s = new Step(bch, goal, target, done);
        steps.add(s);
        return s;
    }
    void label(String name) { labels.put(name, steps.size()); }
    boolean has(String flag) { return flags.contains(flag); }
    void set(String flag) { flags.add(flag); }
    /** Игрок на улице и ближе r к точке (по горизонтали). */
    boolean near(Vector3f p, float r) {
        return g.interior == 0 && !g.inApt && Math.hypot(g.pos.x - p.x, g.pos.z - p.z) < r;
    }

    void buildSteps() {
        steps.clear(); labels.clear();
        Vector3f cat = g.world.catSpot, door = g.world.doors.get(0).out;
        bch = 0;
        step("Поговори со Шлёпой у подъезда", cat, () -> has("t_floppa0"))
                .talk("floppa", () -> {
                    say("Шлёпа", "Мрр. Ты тоже это чувствуешь? Воздух пахнет не 2021-м.");
                    ask("Шлёпа", "Где-то рядом открылся разлом в 2026 год. Поможешь закрыть?")
                            .opt("Конечно, это же наш двор", 1, null)
                            .opt("Мне бы сначала пряник купить", -1, null)
                            .then = () -> set("t_floppa0");
                }).onStart(() -> say("Шлёпа", "Эй, ты! Подойди, разговор есть."));
        step("Дойди до «Подтёрочки»", door, () -> near(door, 4));
        bch = 1;
        step("Вернись к Шлёпе", cat, () -> has("t_floppa1"))
                .talk("floppa", () -> {
                    Line l = say("Шлёпа", "Пока ты ходил, разлом затих. Но это только начало.");
                    l.then = () -> set("t_floppa1");
                });
    }

    Step curStep() { return steps.get(cur); }

    /** Начинает шаг cur: карточка главы при её смене, затем действия шага. */
    void begin() {
        if (cur >= steps.size()) return;
        Step s = steps.get(cur);
        if (s.ch != shownCh) { shownCh = s.ch; chapterT = 0; }
        if (s.start != null) s.start.run();
    }

    /** Шаг выполнен: следующий, сохранение на смене главы, после последнего — титры. */
    void next() {
        int ch = curStep().ch;
        cur++;
        if (cur >= steps.size()) { finish(); save(); return; }
        begin();
        if (curStep().ch != ch) save();
    }

    void finish() {
        creditsT = 0;
        g.synth.fanfare();
    }

    // ===================== режимы =====================
    boolean story() { return mode == 1; }
    boolean sandbox() { return mode == 2; }

    /** Всё, что относится к одной игре, — в исходное состояние. */
    void reset() {
        flags.clear(); vibe = 0; cur = 0; shownCh = -1;
        hp = maxHp; deadT = 0; tea = 1; weapon = 0; holstered = false; fireHeld = false;
        fx = null; fxT = fxMax = 0;
        enemies.clear(); shots.clear(); boss = null;
        dq.clear(); di = 0; typeT = 0;
        order = null; deliveries = 0; creditsT = -1; chapterT = 99;
    }

    void newStory() {
        reset();
        mode = 1;
        begin();
    }

    void newSandbox() {
        reset();
        mode = 2;
        g.shop.money = 50000;
    }

    void continueStory() { if (!load(1)) newStory(); }
    void continueSandbox() { if (!load(2)) newSandbox(); }

    boolean load(int slot) {
        if (!hasSave(slot)) return false;
        reset();
        mode = slot;
        restore(saved, "s" + slot + ".");
        if (slot == 1) begin();
        return true;
    }

    void startCoop(int mode, Properties save) {}
    void clientStart(int slot) {}
    boolean guest() { return mode != 0 && g.net.client(); }

    // ===================== сохранения =====================
    /** Всё состояние игры текущего режима в виде Properties без префикса. */
    Properties snapshot() {
        Properties p = new Properties();
        p.setProperty("money", "" + g.shop.money);
        p.setProperty("cur", "" + cur);
        p.setProperty("vibe", "" + vibe);
        p.setProperty("flags", String.join(",", flags));
        p.setProperty("tea", "" + tea);
        p.setProperty("hp", "" + hp);
        p.setProperty("deliveries", "" + deliveries);
        boolean done = cur >= steps.size();
        int ch = steps.isEmpty() ? 0 : steps.get(Math.min(cur, steps.size() - 1)).ch;
        p.setProperty("done", "" + done);
        p.setProperty("chapter", "" + (ch + 1));
        p.setProperty("summary", mode == 1
                ? (done ? "Сюжет пройден" : "Глава " + (ch + 1) + " · " + CHAPTERS[ch]) + " · " + g.shop.money + " ₽ · вайб " + vibe
                : "Песочница · " + g.shop.money + " ₽");
        return p;
    }

    void restore(Properties p, String k) {
        g.shop.money = Integer.parseInt(p.getProperty(k + "money", "" + g.shop.money));
        cur = Integer.parseInt(p.getProperty(k + "cur", "0"));
        vibe = Integer.parseInt(p.getProperty(k + "vibe", "0"));
        for (String f : p.getProperty(k + "flags", "").split(",")) if (!f.isEmpty()) flags.add(f);
        tea = Integer.parseInt(p.getProperty(k + "tea", "" + tea));
        hp = Float.parseFloat(p.getProperty(k + "hp", "" + maxHp));
        deliveries = Integer.parseInt(p.getProperty(k + "deliveries", "0"));
    }

    /**
     * Свободная прогулка и гость кооператива не сохраняют. Хост кооператива отдаёт сейв брокеру,
     * остальные пишут слот своего режима в story.sav.
     */
    void save() {
        if (mode == 0 || g.net.client()) return;
        Properties p = snapshot();
        if (coopKey != null) {
            StringWriter w = new StringWriter();
            try { p.store(w, null); } catch (IOException ignored) {}
            g.net.publishSave(coopKey, w.toString());
            return;
        }
        for (String n : p.stringPropertyNames()) saved.setProperty("s" + mode + "." + n, p.getProperty(n));
        File f = Plat.saveFile();
        try {
            f.getParentFile().mkdirs();
            try (Writer out = new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8)) {
                saved.store(out, "VAIBIK");
            }
        } catch (Exception ignored) {}   // не записалось — играем дальше
    }

    boolean hasSave(int slot) { return saved.containsKey("s" + slot + ".cur"); }
    boolean savedDone() { return Boolean.parseBoolean(saved.getProperty("s1.done")); }
    int savedChapter() { return Integer.parseInt(saved.getProperty("s1.chapter", "1")); }
    String saveSummary(int slot) { return saved.getProperty("s" + slot + ".summary"); }

    // ===================== кадр =====================
    void update(float dt) {
        typeT += dt;
        chapterT += dt;
        if (creditsT >= 0 && (creditsT += dt) > CREDITS_T) creditsT = -1;
        if (mode == 0 || g.state != Vaibik.State.GAME) return;
        if (guest()) return;
        if (mode == 1 && cur < steps.size() && !dialogOpen() && creditsT < 0 && curStep().done.getAsBoolean()) next();
    }

    // ===================== диалоги =====================
    Line say(String who, String text) { Line l = new Line(who, text); dq.add(l); return l; }
    Line ask(String who, String text) { return say(who, text); }

    boolean dialogOpen() { return di < dq.size(); }
    /** Сколько букв реплики уже напечатано. */
    int typed(Line l) { return Math.min(l.text.length(), (int) (typeT * 45)); }

    /** Пробел, E, Enter, клик: допечатать реплику, потом следующая (выбор — только цифрой). */
    void dialogTap() {
        if (!dialogOpen()) return;
        Line l = dq.get(di);
        if (typed(l) < l.text.length()) { typeT = 99; return; }
        if (!l.opts.isEmpty()) return;
        g.synth.click();
        Runnable then = l.then;
        nextLine();
        if (then != null) then.run();
    }

    /** Ответ i (0..3) на реплику с выбором. */
    void choose(int i) {
        if (!dialogOpen()) return;
        Line l = dq.get(di);
        if (i < 0 || i >= l.opts.size()) return;
        vibe += l.vibes.get(i);
        g.synth.click();
        nextLine();
        if (l.acts.get(i) != null) l.acts.get(i).run();
        if (l.then != null) l.then.run();
    }

    void nextLine() {
        di++;
        typeT = 0;
        if (di >= dq.size()) { dq.clear(); di = 0; }
    }

    static String name(String who) {
        return switch (who) {
            case "floppa" -> "Шлёпа";
            default -> who;
        };
    }

    /** Разговор с персонажем: реплики текущего шага, если он про него, иначе что-нибудь своё. */
    void talkAt(String who) {
        Step s = mode == 1 && cur < steps.size() ? curStep() : null;
        if (s != null && who.equals(s.who)) s.chat.run();
        else if (who.equals("floppa")) say("Шлёпа", "Мрр. Чеши за ухом, пока мемы не видят.");
        else say(name(who), "Зима, снег, Саратов. Вайб.");
    }

    /** Подсказка E от сюжета; true — подсказку дал сюжет. */
    boolean interact() {
        if (mode == 0 || g.interior != 0 || g.inApt || dialogOpen()) return false;
        Step s = mode == 1 && cur < steps.size() && !guest() ? curStep() : null;
        if (s != null && s.act != null && s.target != null && near(s.target, 2.6f)) {
            g.prompt = s.act; g.promptAction = s.onAct;
            return true;
        }
        if (s != null && "floppa".equals(s.who) && g.floppas.get(0).pos.distance(g.pos.x, 0, g.pos.z) < 3f) {
            g.prompt = "Поговорить со Шлёпой";
            g.promptAction = () -> talkAt("floppa");
            return true;
        }
        return false;
    }

    // ===================== бой (пока без врагов) =====================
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

    // ===================== интерфейс =====================
    /** Точка мира на экране или null, если она позади камеры. */
    float[] toScreen(Ui ui, float x, float y, float z) {
        Vector4f p = new Vector4f(x, y, z, 1).mul(g.vp);
        if (p.w <= 0.1f) return null;
        return new float[] {(p.x / p.w * .5f + .5f) * ui.W, (1 - (p.y / p.w * .5f + .5f)) * ui.H};
    }

    void hud(Graphics2D d, Ui ui) {
        if (mode == 0) return;
        float S = ui.S;
        if (mode == 1 && cur < steps.size() && creditsT < 0) {
            Step s = curStep();
            String goal = s.goal;
            if (s.target != null && g.interior == 0 && !g.inApt) {
                goal += " · " + Math.round(Math.hypot(g.pos.x - s.target.x, g.pos.z - s.target.z)) + " м";
                float[] sp = toScreen(ui, s.target.x, s.target.y + 2.2f, s.target.z);
                if (sp != null && !dialogOpen()) {
                    d.setColor(new Color(0xFFD21F));
                    ui.diamond(d, sp[0], sp[1], 9 * S);
                }
            }
            ui.glass(d, 28 * S, 152 * S, 330 * S, 58 * S, 16 * S, 150);
            ui.text(d, "ЗАДАНИЕ", 44 * S, 174 * S, 12, 1, new Color(0xFFD21F));
            ui.textFit(d, goal, 44 * S, 197 * S, 15, 0, Color.WHITE, 300 * S);
            if (chapterT < 4) {
                float a = Math.min(1, Math.min(chapterT * 2, (4 - chapterT) * 1.5f));
                int ch = s.ch;
                ui.textC(d, "ГЛАВА " + (ch + 1), ui.W / 2f, ui.H * 0.34f, 22, 1, new Color(255, 210, 31, (int) (255 * a)));
                ui.textC(d, CHAPTERS[ch], ui.W / 2f, ui.H * 0.34f + 62 * S, 52, 1, new Color(255, 255, 255, (int) (255 * a)));
            }
        }
    }

    void arsenalUi(Graphics2D d, Ui ui) {}
    void spawnUi(Graphics2D d, Ui ui) {}

    /** Окно диалога снизу: имя, текст печатной машинкой, варианты ответа; клик — дальше. */
    void drawDialog(Graphics2D d, Ui ui) {
        if (!dialogOpen()) return;
        Line l = dq.get(di);
        float S = ui.S, w = Math.min(ui.W - 60 * S, 1100 * S), h = (150 + 46 * l.opts.size()) * S;
        float x = ui.W / 2f - w / 2, y = ui.H - h - 40 * S;
        ui.glass(d, x, y, w, h, 22 * S, 235);
        boolean cat = l.who.equals("Шлёпа");
        if (cat) Ui.floppaFace(d, x + 70 * S, y + 78 * S, 46 * S, g.time);
        float tx = x + (cat ? 140 : 36) * S;
        ui.text(d, l.who, tx, y + 44 * S, 20, 1, new Color(0xC9A2FF));
        ui.wrap(d, l.text.substring(0, typed(l)), tx, y + 82 * S, w - (tx - x) - 36 * S, 21, 0, Color.WHITE);
        boolean guest = guest();
        for (int i = 0; i < l.opts.size(); i++) {
            float by = y + 118 * S + i * 46 * S;
            boolean ho = !guest && ui.hover(tx, by, w - (tx - x) - 36 * S, 40 * S);
            ui.glass(d, tx, by, w - (tx - x) - 36 * S, 40 * S, 12 * S, ho ? 140 : 60);
            ui.text(d, (i + 1) + ".  " + l.opts.get(i), tx + 16 * S, by + 27 * S, 17, ho ? 1 : 0, Color.WHITE);
            if (!guest && ui.hit(tx, by, w - (tx - x) - 36 * S, 40 * S)) { ui.clicked = false; choose(i); return; }
        }
        String hint = guest ? "выбирает " + g.net.hostNick
                : !l.opts.isEmpty() ? "1–" + l.opts.size() + " — ответ" : g.touch ? "нажми — дальше" : "Пробел / E — дальше";
        ui.textR(d, hint, x + w - 30 * S, y + h - 18 * S, 13, 0, new Color(220, 210, 240, 160));
        if (!guest && ui.hit(x, y, w, h)) { ui.clicked = false; dialogTap(); }
    }

    static final float CREDITS_T = 40;
    static final String[] CREDITS = {"VAIBIK", "", "Вайб против 2026", "", "Саратов · зима 2021", "",
            "Шлёпа — сам себя", "Скала — бровь", "Плюшик — обнимашки", "Саня с района", "Люба из «Подтёрочки»",
            "Мама и Бабушка с 1 этажа", "", "Спасибо, что играл", "", "Над смертями шутить нельзя."};

    /** Титры после финала: текст едет вверх; через 3 с клик или любая клавиша их закрывает. */
    void drawCredits(Graphics2D d, Ui ui) {
        if (creditsT < 0) return;
        float S = ui.S;
        d.setColor(new Color(5, 2, 12, (int) (255 * Math.min(1, creditsT))));
        d.fill(new Rectangle2D.Float(0, 0, ui.W, ui.H));
        float y = ui.H + 40 * S - creditsT * 60 * S;
        for (int i = 0; i < CREDITS.length; i++, y += 56 * S)
            ui.textC(d, CREDITS[i], ui.W / 2f, y, i == 0 ? 64 : 26, i == 0 ? 1 : 0, i == 0 ? new Color(0xC9A2FF) : Color.WHITE);
        if (creditsT > 3) {
            ui.textC(d, g.touch ? "нажми, чтобы закрыть" : "любая клавиша — закрыть", ui.W / 2f, ui.H - 30 * S, 14, 0, new Color(220, 210, 240, 150));
            if (ui.clicked) { ui.clicked = false; creditsT = -1; }
        }
    }

    void draw(BiConsumer<Gl.Mesh, Matrix4f> f, boolean shadow, Vector3f cam) {}
    void drawViewModel(BiConsumer<Gl.Mesh, Matrix4f> f) {}
    static void weaponIcon(Graphics2D d, int weapon, float cx, float cy, float size) {}

    // ===================== кооператив =====================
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
