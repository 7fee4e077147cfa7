/*
 * Story and sandbox modes: the plot's steps and dialogue, the fights against the memes of 2026,
 * the player's health, weapons, tea and snus, the saves and the co-op snapshots. Mode 0 is free
 * roam: then nothing here runs and the hooks Vaibik calls every frame answer neutrally. Callers
 * also reset mode, dq, di, boss and enemies directly, so nothing here relies on a method being
 * called when a mode ends. Every call comes from the main thread, Net's callbacks included.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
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

    /**
     * Indexed by Step.ch, which buildSteps sets from bch values 0 to 13, so the fourteen names
     * line up with chapters 0..13; the chapter card and the save summary both read it, showing the
     * index plus one as the chapter number.
     */
    static final String[] CHAPTERS = {"Странный снег", "Разлом 2026", "«Подтёрочка»", "Ночная смена", "Саня с района",
            "Каток", "Школа", "Эль Патрон", "Ёлка на площади", "Колокола", "Волга", "Квартира 17", "Все разломы", "King"};

    /** Враг или босс — мем 2026 года; ally — дерётся на стороне игрока. */
    static final class Enemy {
        /**
         * id comes from nextId in spawn and is the key that links enemies across the network:
         * applyWorld matches snapshot entries to local objects by id and netHit finds its target
         * by id. type indexes every E_* table, so it must stay within 0..5.
         */
        int id, type;
        /**
         * On the host, to is only set once, to the spawn position. On a guest, applyWorld writes
         * the host's position into to and updateEnemies eases pos toward it, so pos lags the
         * snapshot by a few frames.
         */
        final Vector3f pos = new Vector3f(), to = new Vector3f();   // to — куда его тянет у гостя
        /**
         * hitT above zero selects the flash mesh; atkT above zero is the attack swing and stops
         * walking; atkCd and shotCd are melee and ranged cooldowns; dieT is -1 while alive, then
         * counts up from 0 until removal at 1.4 s; phase drives the walk cycle and t is a
         * randomised age for idle motion.
         */
        float yaw, toYaw, hp, maxHp, hitT, atkT, atkCd, shotCd, dieT = -1, phase, speed, t;
        /**
         * A passive enemy is skipped by findTarget, by the ally cat's prey search and by the AI
         * branch of updateEnemies, which only turns it to face g.pos; drawEnemy gives it spread
         * arms.
         */
        boolean passive;                 // позирует для камеры: без ИИ и атак
        boolean ally;
    }

    // типы врагов 0..5: «67», охранник, Эль Патрон, Голда, Алго над Волгой, King
    static final String[] ENEMY = {"67", "Охранник Патрона", "Эль Патрон", "Голда", "Алго", "King"};
    /**
     * Per-type tables indexed by Enemy.type: hit points, walking speed in m/s, damage per strike,
     * melee reach (the target's radius is added in updateEnemies), body radius for hit tests, and
     * capsule height. Type 4 has height 0, so enemyAt treats it as a sphere around its centre.
     */
    static final float[] E_HP = {40, 75, 650, 900, 700, 1500}, E_SPEED = {3.3f, 2.7f, 2.3f, 1.7f, 3.2f, 2.1f},
            E_DMG = {7, 11, 16, 24, 12, 22}, E_REACH = {1.5f, 1.7f, 2.1f, 3.4f, 2f, 2.6f},
            E_R = {0.55f, 0.6f, 0.8f, 1.2f, 2.6f, 1f}, E_H = {1.7f, 1.9f, 2.3f, 4.2f, 0f, 3f};
    /**
     * Roubles credited by hurt when a non-ally enemy of that type dies; allies pay nothing.
     */
    static final int[] E_PAY = {40, 70, 1500, 2500, 2000, 5000};
    // суставы для анимации: высота бедра, бедро по x, плечо по x и по y
    static final float[] E_LEG = {0.55f, 0.85f, 1f, 1.6f, 0, 0.9f}, E_HIP = {0.18f, 0.13f, 0.17f, 0.42f, 0, 0.22f},
            E_SHX = {0.58f, 0.36f, 0.46f, 1.05f, 0, 0.62f}, E_SHY = {1.25f, 1.5f, 1.8f, 3.3f, 0, 2.2f};

    // оружие 0..5 (клавиши 1–6): снаряды, луч и взрывчатка
    static final String[] WEAPONS = {"Снежок", "Пряник", "Снежный пулемёт", "Сосулька", "Вайб-луч", "Хлопушка"};
    /**
     * Arsenal prices by weapon index. Weapon 0 costs nothing and is owned from the start, because
     * reset sets owned to 1, the bit for weapon 0.
     */
    static final int[] W_PRICE = {0, 400, 1200, 1800, 3000, 4500};
    /**
     * W_COOL is seconds between shots before the snus rate multiplier, and W_DMG is damage per
     * hit; for the beam (4) that damage lands every 0.07 s, about 71 per second, as the arsenal
     * row shows. W_SPEED is launch speed in m/s, W_GRAV is downward acceleration in m/s² and
     * W_SPREAD is the random noise per axis of the aim direction.
     */
    static final float[] W_COOL = {0.38f, 0.7f, 0.11f, 1f, 0.07f, 1.4f}, W_DMG = {14, 30, 7, 55, 5, 80},
            W_SPEED = {28, 22, 34, 70, 0, 20}, W_GRAV = {6, 9, 4, 0, 0, 8}, W_SPREAD = {0.01f, 0.012f, 0.035f, 0.002f, 0, 0.01f};
    /**
     * Price of one tea in the arsenal; each tea restores 45 hp through drinkTea.
     */
    static final int TEA_PRICE = 150;

    /**
     * Шаг сюжета. done — условие перехода к следующему шагу; start выполняется в begin();
     * who/chat — с кем поговорить и что тогда звучит; act/onAct — действие у цели по E;
     * rift — открытый на этом шаге разлом.
     */
    static final class Step {
        /**
         * Chapter index copied from bch when the step is created; the chapter card, the save
         * trigger in next and the saved chapter number all read it.
         */
        final int ch;
        /**
         * Goal text for the HUD panel; on the night-shift step the HUD replaces it with the
         * delivery counter.
         */
        final String goal;
        /**
         * World point for the HUD marker and distance, and the place where an E action is offered.
         * Null means the HUD shows neither marker nor metres.
         */
        final Vector3f target;
        /**
         * Polled each frame by update while no dialog is open; a true result advances to the next
         * step.
         */
        final BooleanSupplier done;
        /**
         * start is called by begin; chat is called by talkAt when the player talks to the step's
         * who; onAct becomes the E prompt action near target.
         */
        Runnable start, chat, onAct;
        /**
         * who is a key such as "floppa" or "luba" that spot and name understand; act is the text
         * of the E prompt.
         */
        String who, act;
        /**
         * Optional point where draw puts the rift mesh while this step is current.
         */
        Vector3f rift;
        /**
         * The chapter is not passed by the caller: step supplies bch, so the order of bch
         * assignments and step calls in buildSteps decides each step's chapter.
         */
        Step(int ch, String goal, Vector3f target, BooleanSupplier done) {
            this.ch = ch; this.goal = goal; this.target = target; this.done = done;
        }
        /**
         * Builder-style setter returning this, so a talk or action can be attached in the same
         * expression that creates the step.
         */
        Step talk(String w, Runnable c) { who = w; chat = c; return this; }
        /**
         * Like talk, returns this for chaining; interact only offers the action when target is
         * also set.
         */
        Step use(String a, Runnable r) { act = a; onAct = r; return this; }
        /** Добавляет действие к началу шага. */
        Step onStart(Runnable r) {
            // Captures the old start before reassigning it, so the lambda below calls the earlier
            // runnable rather than itself.
            Runnable prev = start;
            // Earlier actions run first: fight installs enemy spawning, then a chained onStart
            // line speaks, so enemies exist before the line appears. A null r leaves start
            // unchanged, which lets job pass a null reset.
            if (r != null) start = prev == null ? r : () -> { prev.run(); r.run(); };
            return this;
        }
    }

    /** Реплика: кто, что, и варианты ответа с изменением вайба. then — после реплики без выбора. */
    static final class Line {
        /**
         * who is the displayed speaker name, already resolved, not a key; drawDialog shows the cat
         * face when it equals the cat's display name.
         */
        final String who, text;
        /**
         * opts, vibes and acts are parallel lists: opt appends to all three at once, so index i of
         * each belongs to answer i.
         */
        final List<String> opts = new ArrayList<>();
        final List<Integer> vibes = new ArrayList<>();
        final List<Runnable> acts = new ArrayList<>();
        /**
         * Runs after the line is dismissed by dialogTap, or after any answer in choose, following
         * that answer's own act.
         */
        Runnable then;
        Line(String who, String text) { this.who = who; this.text = text; }
        /**
         * Returns this so several answers can be chained onto the line that say returned.
         */
        Line opt(String t, int vibe, Runnable act) { opts.add(t); vibes.add(vibe); acts.add(act); return this; }
    }

    /** Снаряд (w 0..5, у врагов −1), луч вайб-пушки (pos → vel) или взрыв хлопушки. */
    static final class Shot {
        /**
         * pos is the current point. For projectiles vel is velocity in m/s; for a beam (visual) it
         * holds the beam's end point, which beamAt draws from pos; explosions leave it unused.
         */
        final Vector3f pos = new Vector3f(), vel = new Vector3f();
        /**
         * Weapon index 0..5 for player shots, -1 for enemy blobs; it selects gravity and the
         * projectile mesh, where a negative value maps to mesh 6.
         */
        int w;
        /**
         * ttl is remaining life in seconds, counted down in updateShots; dmg is already scaled by
         * the snus multiplier when fired.
         */
        float ttl, dmg;
        /**
         * hostile shots hit the local player, remote players and allies instead of enemies; visual
         * and boom shots are only drawn and expire on ttl; remote shots move and stop like others
         * but deal no damage and do not explode.
         */
        boolean hostile, visual, boom, remote;   // remote — снаряд другого игрока, без урона
    }

    // меши строятся один раз: [тип][0 — обычный, 1 — белая вспышка попадания]
    static Gl.Mesh[][] eBody, eLeg, eArm;
    /**
     * wHeld is one held model per weapon; proj holds projectile meshes 0..5 by weapon, plus 6 for
     * enemy blobs.
     */
    static Gl.Mesh[] wHeld, proj;
    static Gl.Mesh beamMesh, boomMesh, booth, riftMesh, scarf;

    final Vaibik g;
    /**
     * Callers set mode after reset, which leaves it alone; guest() treats any nonzero mode as a
     * running game.
     */
    int mode;                            // 0 свободная прогулка · 1 сюжет · 2 песочница
    /**
     * While set, save hands the snapshot to g.net.publishSave and does not write the local file.
     */
    String coopKey;                      // ключ сейва, пока этот компьютер — хост кооператива
    /**
     * Set by clientStart; while set, respawn leaves the position alone and the HUD shows a waiting
     * message.
     */
    boolean needTeleport;
    /**
     * Play order is the order of step calls in buildSteps; cur indexes this list.
     */
    final List<Step> steps = new ArrayList<>();
    /**
     * Name to step index; label stores the index the next added step will receive.
     */
    final Map<String, Integer> labels = new HashMap<>();
    /**
     * Insertion-ordered set, saved comma-joined by snapshot and sent by netState, so flag names
     * must not contain commas.
     */
    final Set<String> flags = new LinkedHashSet<>();
    /**
     * shownCh holds the last chapter whose card was started; -1 makes the first begin show the
     * card.
     */
    int cur, shownCh = -1;
    /**
     * Summed from dialogue choices and a few actions; finish compares it with 18 and 9.
     */
    int vibe;
    /**
     * chapterT counts seconds since the card started, and the card draws while it is under 4, so
     * 99 hides it. creditsT is -1 while credits are off, otherwise elapsed seconds. typeT is
     * seconds since the current line began typing.
     */
    float chapterT = 99, creditsT = -1f, typeT;
    /**
     * dq is the dialogue queue and di the index of the line on screen; a dialog is open while di <
     * dq.size(), and nextLine empties both once every line has been shown.
     */
    final List<Line> dq = new ArrayList<>();
    int di;
    final List<Enemy> enemies = new ArrayList<>();
    final List<Shot> shots = new ArrayList<>();
    /**
     * The enemy whose health bar the HUD shows at the top; hud also checks that it is still in
     * enemies and alive.
     */
    Enemy boss;
    /**
     * owned holds bit w for weapon w, so 63 (binary 111111) means all six. nextId only grows, so
     * ids are not reused within a session.
     */
    int weapon, owned = 1, nextId = 1;   // owned — биты купленного оружия
    /**
     * fireHeld is the trigger state that updateFire polls each frame; holstered hides the weapon
     * and blocks firing.
     */
    boolean holstered, fireHeld;
    /**
     * deadT above zero is the respawn countdown, hurtT drives the red vignette, and fireCd is the
     * time until the next shot may fire.
     */
    float hp = 100, maxHp = 100, deadT, hurtT, fireCd;
    int tea;
    /**
     * The active snus card, or null; update clears it when fxT runs out.
     */
    SnusFx fx;
    /**
     * fxT is the remaining time and fxMax the full duration, used for the HUD bar ratio.
     */
    float fxT, fxMax;
    /**
     * Fixed world points, filled in by init before buildSteps captures them in step lambdas.
     */
    final Vector3f school = new Vector3f(), volga = new Vector3f(), algoHome = new Vector3f(),
            lubaSpot = new Vector3f(), rift0 = new Vector3f();
    /**
     * Centre of the arsenal booth: used for the E prompt, for keepOutOfBooth and for drawing the
     * booth.
     */
    final Vector3f arsenal = new Vector3f();
    /**
     * Destination of the current night-shift delivery, or null when no order is carried.
     */
    Vector3f order;
    int deliveries;
    /**
     * Created lazily by updateAllyCat while the ally_floppa flag is set and the player is outside,
     * and dropped otherwise.
     */
    Cat allyCat;                         // Шлёпа-союзник (флаг ally_floppa)
    /**
     * Seconds until the ally cat's next scratch, 0.6 s apart.
     */
    float catAtk;
    final java.util.Random rnd = new java.util.Random();
    /** Содержимое story.sav: ключи со слотом впереди, «s1.» — сюжет, «s2.» — песочница. */
    final Properties saved = new Properties();

    Story(Vaibik g) { this.g = g; }

    /** Один раз при запуске: точки мира, шаги сюжета, кэш сохранений. */
    void init() {
        // The meshes are static, so a second Story reuses them instead of rebuilding.
        if (eBody == null) buildMeshes();
        // точки мира: стадион у школы, набережная и дом Алго над Волгой, Люба у «Подтёрочки», разлом
        school.set(92, 0, 6);
        volga.set(20, 0, 288);
        algoHome.set(20, 9, 312);
        lubaSpot.set(-206.2f, 0, -148.6f);
        rift0.set(-14, 0, 44);
        arsenal.set(-7.5f, 0, -9.5f);
        // Runs after the points above are set, because buildSteps copies some of them and closes
        // over others.
        buildSteps();
        // On any failure, such as a missing file, saved stays empty and hasSave reports no save
        // for either slot.
        try (Reader in = new InputStreamReader(new FileInputStream(Plat.saveFile()), StandardCharsets.UTF_8)) {
            saved.load(in);
        } catch (Exception ignored) {}   // сохранений ещё нет
    }

    // ===================== шаги сюжета =====================
    int bch;                             // глава, в которую сейчас добавляются шаги

    /**
     * Appends to steps, so each call adds the next step in play order, tagged with the current
     * bch.
     */
    Step step(String goal, Vector3f target, BooleanSupplier done) {
        Step s = new Step(bch, goal, target, done);
        steps.add(s);
        return s;
    }
    /**
     * Example: if 12 steps exist when label is called, the name maps to 12, the index of the step
     * added next.
     */
    void label(String name) { labels.put(name, steps.size()); }
    boolean has(String flag) { return flags.contains(flag); }
    void set(String flag) { flags.add(flag); }
    /** Игрок на улице и ближе r к точке (по горизонтали). */
    boolean near(Vector3f p, float r) {
        // Only counts outdoors: inside an interior or the apartment nothing is ever near. Distance
        // ignores height, so a point raised on y matches the same as one on the ground.
        return g.interior == 0 && !g.inApt && Math.hypot(g.pos.x - p.x, g.pos.z - p.z) < r;
    }

    /** Шаг «поговори»: цель — собеседник, условие — флаг, который ставит конец разговора. */
    Step talk(String goal, String who, String flag, Runnable lines) {
        // The done test is the flag, so the step finishes only when the conversation reaches its
        // end, not when it starts.
        return step(goal, spot(who), () -> has(flag)).talk(who, () -> {
            // lines must queue at least one line, because the next statement takes the last one in
            // dq.
            lines.run();
            // Taken right after lines runs, so it is the last line that lines added; lines added
            // later by an answer's act are not wrapped.
            Line last = dq.get(dq.size() - 1);
            Runnable then = last.then;
            // Sets the flag first, then keeps any then the lines set themselves. Example: in the
            // talk that gifts the pryanik weapon, lines sets then to add job_courier, so finishing
            // adds t_luba2 and then job_courier.
            last.then = () -> { set(flag); if (then != null) then.run(); };
        });
    }

    /** Шаг «дойди». */
    Step reach(String goal, Vector3f at, float r) { return step(goal, at, () -> near(at, r)); }

    /** Шаг «прогони мемов»: спавн в начале шага, готово, когда врагов не осталось. */
    Step fight(String goal, Vector3f at, int... types) {
        // begin runs start, which spawns the enemies, before update first polls done, so the step
        // cannot pass with zero hostiles before the fight starts.
        Step s = step(goal, at, () -> hostiles() == 0);
        s.rift = at;
        return s.onStart(() -> {
            for (int i = 0; i < types.length; i++) {
                // Spreads enemies 2.4 rad apart around the point.
                float a = i * 2.4f;
                // Ordinary types sit 6 m out; boss types use 4 m on x. Type 4 keeps at.y and the
                // rest start at 0, and spawn then sets the ground height for all but type 4.
                // Example for three type 0: angles 0, 2.4, 4.8 give offsets (0, 6), (4.05, −4.42),
                // (−5.98, 0.53).
                Vector3f p = new Vector3f(at.x + (float) Math.sin(a) * (types[i] >= 2 ? 4 : 6), types[i] == 4 ? at.y : 0, at.z + (float) Math.cos(a) * 6);
                Enemy e = spawn(types[i], p, false);
                // If several boss types are listed, the last one spawned becomes the boss.
                if (types[i] >= 2) boss = e;
            }
        });
    }

    /** Шаг «закрой разлом»: E у разлома, когда рядом не осталось мемов. */
    Step close(String goal, Vector3f at, String flag) {
        // Marks the step complete through the flag, which the action sets only when no hostile
        // enemy is left anywhere, not just nearby.
        Step s = step(goal, at, () -> has(flag)).use("Закрыть разлом", () -> {
            if (hostiles() > 0) { g.ui.toast("Разлом не закрыть", "Сначала прогони мемов"); return; }
            set(flag);
            g.synth.chime();
            g.ui.toast("Разлом закрыт", "Вайб +1");
            // Each closed rift adds one vibe, on top of dialogue choices.
            vibe++;
        });
        s.rift = at;
        return s;
    }

    /** Шаг-дело из обычной игры: условие по состоянию мира, reset — снять старую отметку в начале. */
    Step job(String goal, Vector3f at, BooleanSupplier done, Runnable reset) {
        // reset runs at the start of the step and usually clears the world flag or stores a
        // baseline, so work done before the step does not count.
        return step(goal, at, done).onStart(reset);
    }

    /**
     * Baseline for jobs that need an increase: the reset runnable stores the current count and
     * done compares against it. It is also reused for crystals and tea.
     */
    int bagMark;                          // сколько было в сумке в начале шага «купи»
    /**
     * Bag entries are removed at zero, so a missing id reads as 0.
     */
    int count(int id) { return g.shop.bag.getOrDefault(id, 0); }
    /**
     * Items 0..4 count as pryaniki for the purchase and feeding steps.
     */
    int pryaniki() { int n = 0; for (int i = 0; i <= 4; i++) n += count(i); return n; }
    /**
     * Only true after the call has run more than 4 seconds with the phone still open.
     */
    boolean calledTo(int contact) { return g.phoneOpen && g.phone.calling == contact && g.phone.callT > 4; }

    void gift(int w) {
        // Sets the weapon's bit and equips it, so a gift also draws the weapon if it was
        // holstered.
        owned |= 1 << w;
        weapon = w;
        holstered = false;
        g.synth.fanfare();
        g.ui.toast("Новое оружие: " + WEAPONS[w], "Клавиша " + (w + 1) + " · или «Оруж.»");
    }

    /**
     * home, babushkaSpot, sanyaSpot and the landmarks are filled in by buildSteps; yard is fixed
     * here.
     */
    final Vector3f home = new Vector3f(), babushkaSpot = new Vector3f(), sanyaSpot = new Vector3f(), park = new Vector3f(),
            market = new Vector3f(), tree = new Vector3f(), church = new Vector3f(), yard = new Vector3f(2, 0, -3);

    /** Где стоит собеседник: Шлёпа — живой кот у подъезда, остальные на своих местах. */
    Vector3f spot(String who) {
        // Returns the cat's live position vector, so a step target built from it follows the cat;
        // any key other than the three named falls to Sanya's spot.
        return switch (who) {
            case "floppa" -> g.floppas.get(0).pos;
            case "luba" -> lubaSpot;
            case "babushka" -> babushkaSpot;
            default -> sanyaSpot;
        };
    }

    void buildSteps() {
        // Clearing first lets buildSteps be called again without duplicating steps or labels.
        steps.clear(); labels.clear();
        // Door 0 is treated as the shop entrance and kiosk 2 as the kiosk row, for markers, orders
        // and fights.
        Vector3f door = g.world.doors.get(0).out, kiosk = g.world.kiosks.get(2);
        // Takes the last entrance whose third value exceeds 0.5; the NPC spots below are offsets
        // from it.
        for (float[] e : g.world.entrancesW) if (e[2] > 0.5f) home.set(e[0], 0, e[1]);
        babushkaSpot.set(home.x + 2, 0, home.z + 3.2f);
        sanyaSpot.set(kiosk.x - 3.5f, 0, kiosk.z - 3);
        park.set(-102, 0, 6); market.set(-212, 0, -3); tree.set(0, 0, 90); church.set(0, 0, -180);
        // Rift points sit a few metres off their landmarks; shopRift is 6 m on x and −6 m on z
        // from the shop door.
        Vector3f parkRift = new Vector3f(-96, 0, 14), schoolRift = new Vector3f(school.x + 6, 0, school.z - 6),
                treeRift = new Vector3f(7, 0, 88), churchRift = new Vector3f(6, 0, -178), volgaRift = new Vector3f(30, 0, 286),
                shopRift = new Vector3f(door.x + 6, 0, door.z - 6);

        // Every step added from here on gets chapter 0 until bch changes.
        bch = 0;   // Странный снег
        // Chained onStart adds an opening line when the first step begins, before the player ever
        // reaches the cat.
        talk("Поговори со Шлёпой у подъезда", "floppa", "t_floppa1", () -> {
            say("Шлёпа", "Мрр. Ты тоже это чувствуешь? Снег пахнет не двадцать первым годом.");
            say("Шлёпа", "Где-то рядом треснуло время. Оттуда лезут мемы 2026 года. Поможешь?")
                    .opt("Конечно, это же наш двор", 1, () -> say("Шлёпа", "Вот это вайб. Начнём с малого."))
                    .opt("А пряники там дают?", 0, () -> say("Шлёпа", "Пряники дают в «Подтёрочке». Сначала дело."))
                    .opt("Отстань, кот", -1, () -> say("Шлёпа", "Коты не отстают. Коты ждут."));
        }).onStart(() -> say("Шлёпа", "Эй, ты! Подойди к подъезду, разговор есть."));
        talk("Поговори с Бабушкой у подъезда", "babushka", "t_babushka1", () -> {
            say("Бабушка с 1 этажа", "Внучек, по телевизору говорят, снег сегодня идёт снизу вверх.");
            say("Бабушка с 1 этажа", "Возьми чаю в термосе, на улице минус четырнадцать.")
                    .opt("Спасибо, бабуль!", 1, () -> tea += 2)
                    .opt("Некогда, я спасаю двор", -1, () -> tea += 1);
        });
        // done compares against the count stored at step start, so pryaniki already in the bag do
        // not finish it.
        job("Купи тульский пряник в «Подтёрочке»", door, () -> pryaniki() > bagMark, () -> bagMark = pryaniki());
        talk("Угости Шлёпу пряником", "floppa", "t_floppa2", () -> {
            // Takes one item from the lowest-numbered pryanik id in the bag and removes its entry
            // at zero. It sits inside chat, so it runs each time this conversation is started
            // while the step is current.
            for (int i = 0; i <= 4; i++) if (count(i) > 0) { g.shop.bag.merge(i, -1, Integer::sum); g.shop.bag.remove(i, 0); break; }
            say("Шлёпа", "Шлёпы не едят пряники... Но ради вайба — хрум.");
            say("Шлёпа", "Слушай. Там, на улице за домом, что-то светится фиолетовым. Сходим?");
        });
        // Finishes as soon as the player is inside the apartment; home is only the marker.
        step("Поднимись домой на лифте за шарфом", home, () -> g.inApt);
        reach("Выйди во двор к Шлёпе", g.world.catSpot, 6);

        bch = 1;   // Разлом 2026
        talk("Шлёпа пойдёт с тобой", "floppa", "ally_floppa", () -> {
            say("Шлёпа", "Я с тобой. Коготь острый, хвост пушистый, вайб на максимуме.");
            say("Шлёпа", "Снежки лепи сам. Левая кнопка — бросок, цифры 1–6 — оружие.");
        });
        // reach returns the step, so the rift field is set in the same statement to draw the rift
        // before the fight.
        reach("Найди фиолетовый свет на улице за домом", rift0, 10).rift = rift0;
        label("rift1");
        // Three type-0 enemies; the chained line appears after they spawn.
        fight("Прогони мемов у разлома", rift0, 0, 0, 0)
                .onStart(() -> say("Шлёпа", "Это они. «Шесть-семь»! Мемы из 2026-го. Бей снежками!"));
        close("Закрой разлом: подойди и нажми E", rift0, "rift_1");
        talk("Расскажи Шлёпе, что видел", "floppa", "t_floppa3", () -> {
            say("Шлёпа", "Цифры на ножках. Кричат одно и то же. Так выглядит будущее?");
            say("Шлёпа", "Разломы будут открываться по всему району. Что скажешь?")
                    .opt("Закроем каждый", 1, null)
                    .opt("Может, им просто скучно?", 0, () -> say("Шлёпа", "Скучно им будет у нас в 2021-м. Тут даже ВайбТок другой."))
                    .opt("Пусть этим полиция занимается", -1, null);
        });
        // No target, so the HUD shows the goal without a marker or distance.
        job("Посмотри ВайбТок в телефоне (M)", null, () -> g.phoneOpen && "ВайбТок".equals(g.phone.app), null);
        // Resets the posted flag at step start, so only a video posted during this step counts.
        job("Сними видео и выложи в ВайбТок", null, () -> g.shop.postedVideo, () -> g.shop.postedVideo = false);

        bch = 2;   // «Подтёрочка»
        talk("Поговори с Любой у «Подтёрочки»", "luba", "t_luba1", () -> {
            say("Люба", "Ты видел этих? Цифры с ножками! Они утащили у нас все пряники с полки!");
            say("Люба", "Охранник говорит, что это реклама. Какая реклама в декабре 2021-го?")
                    .opt("Я их прогоню", 1, null)
                    .opt("Сколько заплатишь?", -1, () -> say("Люба", "Пряником заплачу. Тульским."));
        });
        fight("Прогони мемов у магазина", shopRift, 0, 0, 0, 0);
        talk("Вернись к Любе", "luba", "t_luba2", () -> {
            say("Люба", "Спасибо! Держи коробку пряников — они летят дальше снежков.");
            gift(1);
            say("Люба", "А ещё мне нужен курьер на ночь. Доставка по району. Возьмёшься?")
                    .opt("Возьмусь, помогу", 1, null)
                    .opt("Только за деньги", 0, () -> say("Люба", "По 250 ₽ за заказ. Договорились."));
            // Sets then before talk wraps it, so job_courier is added right after t_luba2;
            // interact needs job_courier to offer night orders.
            dq.get(dq.size() - 1).then = () -> set("job_courier");
        });
        job("Загляни в Арсенал во дворе", arsenal, () -> "ARSENAL".equals(g.shopUi), null);
        job("Погладь Шлёпу — ему тоже страшно", g.world.catSpot, () -> g.shop.pettedFloppa || g.shop.fedFloppa, () -> g.shop.pettedFloppa = g.shop.fedFloppa = false);
        // Item 10 is counted against a baseline, like the other purchase jobs.
        job("Купи молоко «Волжское» для Любы", door, () -> count(10) > bagMark, () -> bagMark = count(10));

        bch = 3;   // Ночная смена
        label("night");
        // deliveries is counted by the order actions in interact, which run only while cur equals
        // labels "night", the index of this step.
        step("Ночная смена: 3 доставки от «Подтёрочки»", door, () -> deliveries >= 3);
        talk("Отчитайся Любе", "luba", "t_luba3", () -> {
            say("Люба", "Все заказы на месте! Бабушки довольны, а одна даже пирожок передала.");
            say("Люба", "Кстати, курьеры говорят: у ларьков крутятся люди в чёрном. Охрана какого-то Патрона.");
        });
        job("Поешь шаурмы у ларька", kiosk, () -> g.shop.ateShawarma, () -> g.shop.ateShawarma = false);
        job("Позвони маме: скажи, что задерживаешься", null, () -> calledTo(0), null);

        bch = 4;   // Саня с района
        talk("Найди Саню с района у ларьков", "sanya", "t_sanya1", () -> {
            say("Саня с района", "О, братан. Слышал? Эль Патрон собирает банду. Говорит, двор теперь его.");
            say("Саня с района", "Я бы ему объяснил по-саратовски. Ты со мной?")
                    .opt("Объясним вместе", 1, null)
                    .opt("Я сам по себе", 0, null)
                    .opt("Может, с Патроном договориться?", -1, () -> say("Саня с района", "С мемами не договариваются. Их побеждают."));
        });
        job("Поздоровайся со Скалой во дворе", null, () -> g.shop.metRock, () -> g.shop.metRock = false);
        job("Обними Плюшика", null, () -> g.shop.huggedPlush, () -> g.shop.huggedPlush = false);
        fight("Разгони охрану Патрона у ларьков", kiosk, 1, 1, 0);
        talk("Саня с района хочет что-то дать", "sanya", "t_sanya2", () -> {
            say("Саня с района", "Красиво раскидал! Держи снежный пулемёт — сам собирал, из пылесоса.");
            gift(2);
        });
        // Also finishes when crystals already equals the number of orbs, so the step does not wait
        // on a crystal that cannot be found.
        job("Найди вайб-кристалл в районе", null, () -> g.shop.crystals > bagMark || g.shop.crystals >= g.orbTaken.length, () -> bagMark = g.shop.crystals);

        bch = 5;   // Каток
        reach("Дойди до парка с катком", park, 12);
        job("Прокатись на катке", park, () -> g.shop.skated, () -> g.shop.skated = false);
        // A fight's step list mixes types: one type 1 guard among four type 0.
        fight("Разлом у катка: прогони мемов", parkRift, 0, 0, 0, 1, 0);
        close("Закрой разлом у катка", parkRift, "rift_park");
        // Done when g.ride is 1 or 3.
        job("Покачайся на качелях — заслужил", null, () -> g.ride == 1 || g.ride == 3, null);

        bch = 6;   // Школа
        reach("Иди к школьному стадиону: там видели Голду", school, 14);
        talk("Поговори со Шлёпой перед боем", "floppa", "t_floppa4", () -> {
            say("Шлёпа", "Голда огромная и золотая. Бьёт по земле — не стой рядом.");
            say("Шлёпа", "Страшно?")
                    .opt("С тобой — нет", 1, null)
                    .opt("Немного", 0, () -> say("Шлёпа", "Это нормально. Храбрость — это когда страшно, но идёшь."));
        });
        // The boss is spawned 4 m along +z from the school point; rift is set on the returned step
        // so the marker shows during the fight.
        step("Победи Голду на стадионе", school, () -> hostiles() == 0).onStart(() -> {
            boss = spawn(3, new Vector3f(school).add(0, 0, 4), false);
            say("Голда", "Этот стадион — мой. И школа — моя. И каникулы — тоже мои!");
        }).rift = schoolRift;
        // done tests ownership of weapon 3, and the action gifts it, so taking it completes the
        // step.
        step("Забери трофей Голды — ледяную сосульку", school, () -> owns(3)).use("Взять сосульку", () -> gift(3));
        close("Закрой разлом у школы", schoolRift, "rift_school");

        bch = 7;   // Эль Патрон
        talk("Саня знает, где Патрон", "sanya", "t_sanya3", () -> {
            say("Саня с района", "Патрон засел на рынке, между рядами. Там его охрана и куча «шесть-семь».");
            say("Саня с района", "Я бы пошёл с тобой, но мама зовёт ужинать. Ты справишься.");
        });
        reach("Дойди до рынка", market, 14);
        fight("Победи охрану Патрона", market, 1, 1, 1, 0);
        step("Победи Эль Патрона", market, () -> hostiles() == 0).onStart(() -> {
            boss = spawn(2, new Vector3f(market).add(0, 0, 5), false);
            say("Эль Патрон", "В 2026-м мне принадлежит всё. Скоро и твой двор!");
        });
        talk("Что делать с мемами? Спроси Шлёпу", "floppa", "t_floppa5", () -> {
            say("Шлёпа", "Патрон исчез. Остался только золотой патрон на снегу.");
            say("Шлёпа", "Мемы ведь не злые, их просто слишком много. Как с ними быть?")
                    .opt("Вернуть их в 2026-й, без злобы", 2, () -> say("Шлёпа", "Мудро. Вайб — это доброта."))
                    .opt("Победить всех до одного", -1, () -> say("Шлёпа", "Хм. Жёстко, но честно."));
        });
        // Same pattern as the icicle: gifting weapon 4 satisfies owns(4).
        step("Забери вайб-луч с прилавка", market, () -> owns(4)).use("Взять вайб-луч", () -> gift(4));

        bch = 8;   // Ёлка на площади
        reach("Иди к ёлке на площади", tree, 12);
        job("Купи фиолетовую гирлянду в «Подтёрочке»", door, () -> count(44) > bagMark, () -> bagMark = count(44));
        // Without item 44 the action only shows a hint; with one, it uses it up, sets the flag and
        // adds a vibe.
        step("Повесь гирлянду на ёлку", tree, () -> has("garland")).use("Повесить гирлянду", () -> {
            if (count(44) == 0) { g.ui.toast("Нет гирлянды", "Купи её в «Подтёрочке»"); return; }
            g.shop.bag.merge(44, -1, Integer::sum);
            g.shop.bag.remove(44, 0);
            set("garland");
            vibe++;
            g.synth.chime();
        });
        // Six type-0 enemies near the tree.
        fight("Мемы лезут к ёлке!", treeRift, 0, 0, 0, 0, 0, 0);
        close("Закрой разлом у ёлки", treeRift, "rift_tree");
        talk("Шлёпа любуется ёлкой", "floppa", "t_floppa6", () ->
                say("Шлёпа", "Красиво... Как думаешь, в 2026-м тоже будут такие ёлки?")
                        .opt("Если мы их сбережём", 1, null)
                        .opt("Там будут нейросети вместо ёлок", 0, null));

        bch = 9;   // Колокола
        reach("Дойди до церкви", church, 14);
        fight("Мемы у церковной ограды", churchRift, 0, 0, 1, 1);
        close("Закрой разлом у церкви", churchRift, "rift_church");
        talk("Бабушка ждёт с новостями", "babushka", "t_babushka2", () -> {
            say("Бабушка с 1 этажа", "Слышала колокола? Говорят, это ты там порядок навёл.");
            say("Бабушка с 1 этажа", "Вот тебе хлопушки, от деда остались. И чаю ещё, три термоса.");
            tea += 3;
            gift(5);
        });

        bch = 10;  // Волга
        reach("Выйди на набережную Волги", volga, 10);
        talk("Шлёпа смотрит на лёд", "floppa", "t_floppa7", () -> {
            say("Шлёпа", "Над Волгой висит Алго. Он решает, что тебе смотреть, слушать и думать.");
            say("Шлёпа", "Готов отключить алгоритм?")
                    .opt("Я сам решаю, что смотреть", 1, null)
                    .opt("А он мне рекомендации хорошие даёт...", -1, () -> say("Шлёпа", "Вот так он и работает. Мрр."));
        });
        // algoHome has y = 9 and spawn keeps the y of type 4, so this boss hovers.
        step("Победи Алго над Волгой", volga, () -> hostiles() == 0).onStart(() -> {
            boss = spawn(4, new Vector3f(algoHome), false);
            say("Алго", "ВАМ МОЖЕТ ПОНРАВИТЬСЯ: ПОРАЖЕНИЕ.");
        }).rift = volgaRift;
        close("Закрой разлом на набережной", volgaRift, "rift_volga");
        job("Позвони Сане: Алго повержен", null, () -> calledTo(2), null);

        bch = 11;  // Квартира 17
        reach("Вернись к своему подъезду", home, 3);
        step("Поднимись на лифте в квартиру 17", home, () -> g.inApt);
        job("Отдохни: включи компьютер дома", null, () -> g.pcOpen, null);
        step("Выйди во двор", home, () -> near(home, 12));
        talk("Бабушка хочет поговорить", "babushka", "t_babushka3", () -> {
            say("Бабушка с 1 этажа", "Я в 2026-й не тороплюсь. Мне и тут хорошо: снег, лавочка, ты.");
            say("Бабушка с 1 этажа", "А ты чего хочешь от будущего?")
                    .opt("Чтобы все были рядом", 2, null)
                    .opt("Денег и славы", -1, null)
                    .opt("Не знаю пока", 0, () -> say("Бабушка с 1 этажа", "Это правильный ответ, внучек."));
        });

        bch = 12;  // Все разломы
        talk("Шлёпа чует последний разлом", "floppa", "t_floppa8", () -> {
            say("Шлёпа", "Все разломы тянутся к одному. К нашему двору. Там будет King.");
            say("Шлёпа", "Сначала помоги Любе — у «Подтёрочки» опять трещит.");
        });
        job("Купи чай в дорогу в Арсенале", arsenal, () -> tea > bagMark, () -> bagMark = tea);
        job("Покорми Шлёпу кормом «Шлёпа Премиум»", g.world.catSpot, () -> g.shop.fedFloppa, () -> g.shop.fedFloppa = false);
        fight("Разлом у «Подтёрочки»: прогони мемов", shopRift, 0, 0, 1, 1, 0);
        close("Закрой разлом у «Подтёрочки»", shopRift, "rift_shop");
        talk("Люба провожает тебя", "luba", "t_luba4", () ->
                say("Люба", "Возвращайся живым. После Нового года у нас скидки на пряники!")
                        .opt("Обязательно вернусь", 1, null)
                        .opt("Скидки — это святое", 0, null));
        // Setting rift on this reach step shows the yard rift before the last chapter's fights
        // start.
        reach("Разлом во дворе! Беги домой", yard, 10).rift = yard;

        bch = 13;  // King
        // Four type-0 and two type-1 enemies; hostiles() must reach zero before the King step
        // begins.
        fight("Победи свиту King", yard, 0, 0, 0, 1, 1);
        // A fight's done test counts every hostile, so King's summoned enemies must also be
        // beaten.
        step("Победи King", yard, () -> hostiles() == 0).onStart(() -> {
            boss = spawn(5, new Vector3f(yard).add(0, 0, 4), false);
            say("King", "Я — король 2026-го. Мемы — моя армия. Ваш 2021-й — мой следующий тренд!");
        }).rift = yard;
        close("Закрой последний разлом", yard, "rift_yard");
        talk("Последний разговор со Шлёпой", "floppa", "t_floppa9", () ->
                say("Шлёпа", "Всё. Время снова целое. Скажи, зачем ты это делал?")
                        .opt("Ради двора и всех, кто в нём", 2, null)
                        .opt("Ради пряников", 0, null)
                        .opt("Мне было скучно", -2, null));
        job("Позвони маме: ты идёшь домой", null, () -> calledTo(0), null);
        // The last step; when it is done, next() passes the end of the list and calls finish.
        reach("Встреть Новый год у ёлки на площади", tree, 10);
    }

    /**
     * Precondition: cur < steps.size(); callers check this first.
     */
    Step curStep() { return steps.get(cur); }

    /** Начинает шаг cur: карточка главы при её смене, затем действия шага. */
    void begin() {
        // Past the last step there is nothing to start.
        if (cur >= steps.size()) return;
        Step s = steps.get(cur);
        // The chapter card shows only when the chapter changes, so consecutive steps of one
        // chapter do not repeat it.
        if (s.ch != shownCh) { shownCh = s.ch; chapterT = 0; }
        if (s.start != null) s.start.run();
    }

    /** Шаг выполнен: следующий, сохранение на смене главы, после последнего — титры. */
    void next() {
        // The old step's chapter is read before cur moves, to detect a chapter change.
        int ch = curStep().ch;
        cur++;
        // After the last step, finish queues the ending lines and the game is saved with cur equal
        // to steps.size(), which snapshot records as done.
        if (cur >= steps.size()) { finish(); save(); return; }
        begin();
        // Saves only when the new step starts a chapter; example: leaving step "Выйди во двор к
        // Шлёпе" (chapter 0) for the ally talk (chapter 1) saves.
        if (curStep().ch != ch) save();
    }

    String ending = "";

    /** Финал по вайбу, затем титры. */
    void finish() {
        // vibe 18 or more gives the good ending and below 9 the bad one; example: vibe 12 gives
        // the middle ending.
        boolean good = vibe >= 18, bad = vibe < 9;
        ending = good ? "Вайб спасён" : bad ? "2026 уже близко" : "Зима продолжается";
        say("Шлёпа", "Двенадцать ударов. С Новым годом, человек.");
        if (good) say("Шлёпа", "Ты закрыл разломы добром. Мемы ушли домой, а двор остался нашим. Вайб спасён.");
        else if (bad) say("Шлёпа", "Разломы закрыты, но злость осталась. Чувствуешь? 2026 уже близко. Береги вайб.");
        else say("Шлёпа", "Мы справились. Не идеально, но по-саратовски. Зима продолжается.");
        // Credits start only after the player dismisses the final line, because they hang on its
        // then.
        dq.get(dq.size() - 1).then = () -> { creditsT = 0; g.synth.fanfare(); };
    }

    // ===================== режимы =====================
    boolean story() { return mode == 1; }
    boolean sandbox() { return mode == 2; }

    /** Всё, что относится к одной игре, — в исходное состояние. */
    void reset() {
        // reset leaves mode, money, the bag and coopKey alone; each caller sets those itself.
        flags.clear(); vibe = 0; cur = 0; shownCh = -1;
        hp = maxHp; deadT = 0; hurtT = 0; tea = 1; weapon = 0; owned = 1; holstered = false; fireHeld = false;
        fx = null; fxT = fxMax = 0;
        enemies.clear(); shots.clear(); boss = null;
        dq.clear(); di = 0; typeT = 0;
        order = null; deliveries = 0; creditsT = -1; chapterT = 99;
    }

    void newStory() {
        reset();
        mode = 1;
        // Story starts with 1500 and an empty bag, whatever money the sandbox had.
        g.shop.money = 1500;                              // как у нового Shop: деньги песочницы сюда не идут
        g.shop.bag.clear();
        begin();
    }

    void newSandbox() {
        reset();
        mode = 2;
        // Sandbox gets a large fixed balance and every weapon, through mask 63.
        g.shop.money = 50000;
        owned = 63;
        tea = 5;
        set("ally_floppa");
    }

    /**
     * With no slot-1 save this falls back to a new game.
     */
    void continueStory() { if (!load(1)) newStory(); }
    void continueSandbox() { if (!load(2)) newSandbox(); }

    boolean load(int slot) {
        // hasSave looks for the slot's cur key.
        if (!hasSave(slot)) return false;
        reset();
        mode = slot;
        // Keys carry the slot prefix, for example s1.money.
        restore(saved, "s" + slot + ".");
        // begin reruns the current step's start, so a saved fight step respawns its enemies and
        // its opening line.
        if (slot == 1) begin();
        return true;
    }

    /** Хост кооператива: мир из сейва брокера или новая игра; coopKey уже выставлен вызывающим. */
    void startCoop(int mode, Properties save) {
        // With no broker save, the host starts fresh exactly as a local game would.
        if (save == null) { if (mode == 1) newStory(); else newSandbox(); return; }
        reset();
        this.mode = mode;
        // Broker saves come from snapshot without a prefix, so restore reads plain keys.
        restore(save, "");
        // As in load, the story step's start is replayed after restoring.
        if (mode == 1) begin();
    }

    /** Гость кооператива: мир придёт от хоста, свои слоты не трогаем. */
    void clientStart(int slot) {
        // The guest's own state is reset; cur, flags and weapon bits arrive later through
        // applyState.
        reset();
        mode = slot;
        // A sandbox guest owns every weapon, like a sandbox host.
        if (slot == 2) owned = 63;
        needTeleport = true;
    }

    /**
     * True only while a mode runs and g.net reports a client; free roam never counts as a guest.
     */
    boolean guest() { return mode != 0 && g.net.client(); }

    // ===================== сохранения =====================
    /** Всё состояние игры текущего режима в виде Properties без префикса. */
    Properties snapshot() {
        Properties p = new Properties();
        // Values are stored as strings and parsed back by restore with the same keys.
        p.setProperty("money", "" + g.shop.money);
        p.setProperty("cur", "" + cur);
        p.setProperty("vibe", "" + vibe);
        p.setProperty("flags", String.join(",", flags));
        p.setProperty("tea", "" + tea);
        p.setProperty("owned", "" + owned);
        p.setProperty("weapon", "" + weapon);
        p.setProperty("hp", "" + hp);
        p.setProperty("deliveries", "" + deliveries);
        // Format is "id:count," per entry, with a trailing comma that restore skips as an empty
        // piece.
        StringBuilder bag = new StringBuilder();
        for (Map.Entry<Integer, Integer> e : g.shop.bag.entrySet()) bag.append(e.getKey()).append(':').append(e.getValue()).append(',');
        p.setProperty("bag", bag.toString());
        boolean done = cur >= steps.size();
        // cur is clamped to the last step, so a finished story reports chapter 13; the stored
        // chapter is one higher, 14.
        int ch = steps.isEmpty() ? 0 : steps.get(Math.min(cur, steps.size() - 1)).ch;
        p.setProperty("done", "" + done);
        p.setProperty("chapter", "" + (ch + 1));
        // Only the story summary names the chapter and vibe; the sandbox summary shows money only.
        p.setProperty("summary", mode == 1
                ? (done ? "Сюжет пройден" : "Глава " + (ch + 1) + " · " + CHAPTERS[ch]) + " · " + g.shop.money + " ₽ · вайб " + vibe
                : "Песочница · " + g.shop.money + " ₽");
        return p;
    }

    void restore(Properties p, String k) {
        // A missing key keeps the current money, tea and hp defaults rather than zero.
        g.shop.money = Integer.parseInt(p.getProperty(k + "money", "" + g.shop.money));
        cur = Integer.parseInt(p.getProperty(k + "cur", "0"));
        vibe = Integer.parseInt(p.getProperty(k + "vibe", "0"));
        // Adds to flags rather than replacing them; callers run reset first, which clears the set.
        for (String f : p.getProperty(k + "flags", "").split(",")) if (!f.isEmpty()) flags.add(f);
        tea = Integer.parseInt(p.getProperty(k + "tea", "" + tea));
        owned = Integer.parseInt(p.getProperty(k + "owned", "1"));
        weapon = Integer.parseInt(p.getProperty(k + "weapon", "0"));
        hp = Float.parseFloat(p.getProperty(k + "hp", "" + maxHp));
        // A save taken at 0 hp loads with full health.
        if (hp <= 0) hp = maxHp;                         // сохранились в момент смерти
        deliveries = Integer.parseInt(p.getProperty(k + "deliveries", "0"));
        // The bag is replaced entirely by the saved one.
        g.shop.bag.clear();
        for (String e : p.getProperty(k + "bag", "").split(",")) if (!e.isEmpty()) {
            String[] kv = e.split(":");
            g.shop.bag.put(Integer.parseInt(kv[0]), Integer.parseInt(kv[1]));
        }
    }

    /**
     * Свободная прогулка и гость кооператива не сохраняют. Хост кооператива отдаёт сейв брокеру,
     * остальные пишут слот своего режима в story.sav.
     */
    void save() {
        // Free roam and guests keep nothing; guest state belongs to the host.
        if (mode == 0 || g.net.client()) return;
        Properties p = snapshot();
        if (coopKey != null) {
            StringWriter w = new StringWriter();
            // Properties.store adds a timestamp comment line, which the published text also
            // carries.
            try { p.store(w, null); } catch (IOException ignored) {}
            g.net.publishSave(coopKey, w.toString());
            return;
        }
        // Only keys of the current slot are overwritten, so the other slot survives in the same
        // file.
        for (String n : p.stringPropertyNames()) saved.setProperty("s" + mode + "." + n, p.getProperty(n));
        File f = Plat.saveFile();
        try {
            // mkdirs creates the save folder the first time.
            f.getParentFile().mkdirs();
            try (Writer out = new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8)) {
                saved.store(out, "VAIBIK");
            }
        } catch (Exception ignored) {}   // не записалось — играем дальше
    }

    /**
     * cur is always written by snapshot, so its presence marks a slot as saved.
     */
    boolean hasSave(int slot) { return saved.containsKey("s" + slot + ".cur"); }
    boolean savedDone() { return Boolean.parseBoolean(saved.getProperty("s1.done")); }
    /**
     * Defaults to chapter 1 when no story save exists.
     */
    int savedChapter() { return Integer.parseInt(saved.getProperty("s1.chapter", "1")); }
    String saveSummary(int slot) { return saved.getProperty("s" + slot + ".summary"); }

    // ===================== кадр =====================
    void update(float dt) {
        // These timers advance even in free roam, so the typewriter, chapter card and credits keep
        // moving.
        typeT += dt;
        chapterT += dt;
        // Credits close by themselves after CREDITS_T seconds.
        if (creditsT >= 0 && (creditsT += dt) > CREDITS_T) creditsT = -1;
        if (mode == 0) return;
        hurtT -= dt;
        // Outside the game state, such as menus, combat and step checks pause.
        if (g.state != Vaibik.State.GAME) return;
        // fxT counts down and the card is dropped at zero.
        if (fx != null && (fxT -= dt) <= 0) fx = null;
        // Respawn happens on the frame the countdown crosses zero.
        if (deadT > 0 && (deadT -= dt) <= 0) respawn();
        if (fx != null && deadT <= 0) {
            // Regeneration may be negative, but hp is kept at 1 or more, so a snus effect alone
            // cannot kill.
            hp = Math.min(maxHp, Math.max(1, hp + fx.regen * dt));
            // Dizziness sways yaw by a sine and pitch by a cosine, and pitch stays within ±1.45
            // rad.
            if (fx.dizzy > 0) { g.yaw += (float) Math.sin(g.time * 1.9f) * fx.dizzy * dt; g.pitch = Math.max(-1.45f, Math.min(1.45f, g.pitch + (float) Math.cos(g.time * 2.6f) * fx.dizzy * dt * 0.3f)); }
        }
        // Runs before firing and movement updates so the player starts each update outside the
        // booth.
        keepOutOfBooth();
        // On touch without captured mouse the trigger is cleared every frame, so touch fire never
        // stays held.
        if (g.touch && !g.mouseLocked()) fireHeld = false;   // отпущенный «Огонь» Ui видит только при захваченной мыши
        updateFire(dt);
        updateShots(dt);
        updateEnemies(dt);
        updateAllyCat(dt);
        // Remote players with character 4 are shown as a cat; its Cat object is created on first
        // sight and then fed the remote's pose each frame.
        for (Net.Remote r : g.net.remotes.values()) if (r.ch == 4) {   // гость-Шлёпа
            if (r.cat == null) r.cat = new Cat();
            r.cat.pos.set(r.pos).add(0, r.jump, 0);
            r.cat.yaw = r.yaw;
            r.cat.speed = r.speed;
            r.cat.onGround = r.jump < 0.01f;
            r.cat.animate(dt, g.time, null);
        }
        // Guests do not advance story steps; applyState sets their cur from the host.
        if (guest()) return;
        // A step is checked only while no dialog is open and no credits run, so its done test
        // waits for the conversation to end.
        if (mode == 1 && cur < steps.size() && !dialogOpen() && creditsT < 0 && curStep().done.getAsBoolean()) next();
    }

    // ===================== диалоги =====================
    Line say(String who, String text) { Line l = new Line(who, text); dq.add(l); return l; }

    /**
     * Opens as soon as say adds a line and closes when nextLine empties the queue.
     */
    boolean dialogOpen() { return di < dq.size(); }
    /** Сколько букв реплики уже напечатано. */
    int typed(Line l) { return Math.min(l.text.length(), (int) (typeT * 45)); }

    /** Пробел, E, Enter, клик: допечатать реплику, потом следующая (выбор — только цифрой). */
    void dialogTap() {
        // Taps with no open dialog do nothing.
        if (!dialogOpen()) return;
        Line l = dq.get(di);
        // The first tap finishes the typing: typeT 99 means 99 × 45 characters, more than any
        // line. The next tap advances.
        if (typed(l) < l.text.length()) { typeT = 99; return; }
        // Lines with answers wait for choose, so a tap cannot skip a choice.
        if (!l.opts.isEmpty()) return;
        g.synth.click();
        // then is read before nextLine and run after it, so any line then adds is queued and shown
        // next.
        Runnable then = l.then;
        nextLine();
        if (then != null) then.run();
    }

    /** Ответ i (0..3) на реплику с выбором. */
    void choose(int i) {
        if (!dialogOpen()) return;
        Line l = dq.get(di);
        // Answers outside the line's options are ignored.
        if (i < 0 || i >= l.opts.size()) return;
        // Vibe changes before the act runs.
        vibe += l.vibes.get(i);
        g.synth.click();
        // Advancing first means lines added by the act or then appear after this one, not before
        // it.
        nextLine();
        // The act runs before then; talk's wrapper sits on then, so its flag is set after the
        // answer's own reply is queued.
        if (l.acts.get(i) != null) l.acts.get(i).run();
        if (l.then != null) l.then.run();
    }

    void nextLine() {
        // Each new line restarts the typewriter from zero.
        di++;
        typeT = 0;
        // Clearing once the queue is used up keeps di at 0, so the next say opens a new dialog
        // with one line.
        if (di >= dq.size()) { dq.clear(); di = 0; }
    }

    /**
     * Turns a character key into the speaker name; unknown keys come back unchanged.
     */
    static String name(String who) {
        return switch (who) {
            case "floppa" -> "Шлёпа";
            case "luba" -> "Люба";
            case "babushka" -> "Бабушка с 1 этажа";
            case "sanya" -> "Саня с района";
            default -> who;
        };
    }

    /**
     * Order matters in draw: index 1 gets the scarf and index 2 the other body model.
     */
    static final String[] WHO = {"luba", "babushka", "sanya"};

    /** Разговор с персонажем: реплики текущего шага, если он про него, иначе что-нибудь своё. */
    void talkAt(String who) {
        // Guests and free roam never use step lines; they get the fallback line below.
        Step s = mode == 1 && cur < steps.size() && !guest() ? curStep() : null;   // разговоры сюжета ведёт хост
        // Each talk to the step's character reruns chat, queueing its lines again.
        if (s != null && who.equals(s.who)) s.chat.run();
        else say(name(who), switch (who) {
            case "floppa" -> "Мрр. Чеши за ухом, пока мемы не видят.";
            case "luba" -> "Пряники завезли, тульские. Заходи!";
            case "babushka" -> "Шапку надень, внучек. Минус четырнадцать.";
            default -> "Нормально всё, братан. Зима, Саратов, вайб.";
        });
    }

    /** Подсказка E от сюжета; true — подсказку дал сюжет. */
    boolean interact() {
        // No prompts indoors or during a dialog; returning false lets the caller offer its own
        // prompt.
        if (mode == 0 || g.interior != 0 || g.inApt || dialogOpen()) return false;
        // The arsenal comes first, so near the booth it takes E before any step action.
        if (near(arsenal, 2.6f)) {
            g.prompt = "Арсенал: оружие и чай";
            g.promptAction = () -> { g.shopUi = "ARSENAL"; g.synth.click(); };
            return true;
        }
        // Guests get no step actions; only the host drives story steps.
        Step s = mode == 1 && cur < steps.size() && !guest() ? curStep() : null;
        // A step action needs both act and target, and is offered within 2.6 m.
        if (s != null && s.act != null && s.target != null && near(s.target, 2.6f)) {
            g.prompt = s.act; g.promptAction = s.onAct;
            return true;
        }
        // ночная смена: заказ у двери «Подтёрочки», доставка к подъезду
        if (s != null && cur == labels.get("night") && has("job_courier")) {
            Vector3f door = g.world.doors.get(0).out;
            // A new order can be taken only at the shop door and only while none is carried.
            if (order == null && near(door, 2.4f)) {
                g.prompt = "Взять заказ у Любы";
                // The order is picked when accepted; hud then points the marker at it.
                g.promptAction = () -> { order = pickOrder(); g.synth.click(); g.ui.toast("Новый заказ", "Отнеси пакет к подъезду — метка на экране"); };
                return true;
            }
            if (order != null && near(order, 2.4f)) {
                g.prompt = "Отдать заказ";
                // Each delivery pays 250 and clears the order, so the next one must be fetched
                // from the door.
                g.promptAction = () -> { deliveries++; order = null; g.shop.earn(250, "доставка «Подтёрочки»"); g.synth.coin(); };
                return true;
            }
        }
        // Talking to the cat works near the yard cat or the ally cat; the yard cat is measured on
        // the ground and the ally at its own height.
        if (s != null && "floppa".equals(s.who) && (g.floppas.get(0).pos.distance(g.pos.x, 0, g.pos.z) < 3f
                || allyCat != null && allyCat.pos.distance(g.pos.x, allyCat.pos.y, g.pos.z) < 3f)) {
            g.prompt = "Поговорить со Шлёпой";
            g.promptAction = () -> talkAt("floppa");
            return true;
        }
        // Other characters can be talked to at any story step, not only their own; talkAt gives
        // fallback lines off-step.
        if (mode == 1 && !guest()) for (String w : WHO) if (near(spot(w), 2.6f)) {
            g.prompt = "Поговорить: " + name(w);
            g.promptAction = () -> talkAt(w);
            return true;
        }
        return false;
    }

    /** Заказ ночной смены: случайный подъезд в 30–250 м от «Подтёрочки». */
    Vector3f pickOrder() {
        Vector3f door = g.world.doors.get(0).out;
        // Up to 200 random entrances are tried for one 30–250 m from the shop door.
        for (int t = 0; t < 200; t++) {
            float[] e = g.world.entrancesW.get(rnd.nextInt(g.world.entrancesW.size()));
            float d = (float) Math.hypot(e[0] - door.x, e[1] - door.z);
            if (d > 30 && d < 250) return new Vector3f(e[0], 0, e[1]);
        }
        // If none qualifies, the delivery goes to the player's home entrance.
        return new Vector3f(home);
    }

    // ===================== бой =====================
    boolean alive(Enemy e) { return e.dieT < 0; }
    /** Центр попадания врага. */
    Vector3f center(Enemy e) { return new Vector3f(e.pos.x, e.pos.y + E_H[e.type] * 0.55f, e.pos.z); }
    /**
     * Dying enemies have dieT >= 0 and no longer count, so a fight step finishes on the killing
     * blow.
     */
    int hostiles() { int n = 0; for (Enemy e : enemies) if (!e.ally && alive(e)) n++; return n; }

    /** Враг появляется в мире и сразу стоит в enemies; ally — за игрока. */
    Enemy spawn(int type, Vector3f pos, boolean ally) {
        Enemy e = new Enemy();
        // The id is unique per session and is what network messages refer to.
        e.id = nextId++;
        e.type = type;
        e.ally = ally;
        e.pos.set(pos);
        // Ground height is applied to all but the floating type 4, which keeps the y it was given.
        if (type != 4) e.pos.y = World.height(pos.x, pos.z);
        e.to.set(e.pos);
        e.hp = e.maxHp = E_HP[type];
        // New enemies face g.pos at the moment they appear.
        e.yaw = e.toYaw = (float) Math.atan2(g.pos.x - pos.x, g.pos.z - pos.z);
        // A random start age keeps idle motions of enemies spawned together out of step.
        e.t = rnd.nextFloat() * 6;
        enemies.add(e);
        // Only hostile type-0 spawns play the sound.
        if (type == 0 && !ally) g.synth.sixSeven();
        return e;
    }

    void spawnEnemy(int type, int count) { spawnEnemyAt(type, count, g.pos.x, g.pos.z, g.yaw); }

    /** count врагов дугой в 9 м перед точкой (x, z) по направлению yaw; тип < 0 — союзник типа −1−type. */
    void spawnEnemyAt(int type, int count, float x, float z, float yaw) {
        // A guest asks the host to spawn; nothing appears locally until the host's snapshot lists
        // it.
        if (guest()) { g.net.room("x", g.net.new Msg(Net.SPAWN).b(type).b(count).f(x).f(z).f(yaw)); return; }
        boolean ally = type < 0;
        // Negative types encode allies: −1 gives ally type 0 and −6 gives ally type 5.
        int t = ally ? -1 - type : type;
        for (int i = 0; i < count; i++) {
            // Enemies fan 0.35 rad apart, centred on yaw. Example for count 3: offsets −0.35, 0
            // and +0.35 rad, 9 m out, or 12 m for boss types.
            float a = yaw + (i - (count - 1) / 2f) * 0.35f, d = t >= 2 ? 12 : 9;
            Vector3f p = new Vector3f(x + (float) Math.sin(a) * d, 0, z + (float) Math.cos(a) * d);
            // Type 4 starts 6 m up, since spawn keeps its height.
            if (t == 4) p.y = 6;
            Enemy e = spawn(t, p, ally);
            // Each hostile boss-type spawn replaces boss, so with several the last one's bar is
            // shown.
            if (t >= 2 && !ally) boss = e;
        }
    }

    /** Урон врагу; на нуле — смерть и награда. */
    void hurt(Enemy e, float dmg) {
        // Dead or dying enemies ignore further damage, so overkill cannot pay out twice.
        if (!alive(e)) return;
        e.hitT = 0.12f;
        // A guest only shows the flash and sends the hit; the host applies damage, and the result
        // returns in the next snapshot.
        if (guest()) { g.net.room("x", g.net.new Msg(Net.HIT).i(e.id).f(dmg)); return; }   // урон считает хост
        e.hp -= dmg;
        if (e.hp > 0) return;
        // hp is clamped to 0 for the health bars.
        e.hp = 0;
        e.dieT = 0;
        // Boss types explode loudly; ordinary ones pop.
        if (e.type >= 2) g.synth.boom(); else g.synth.pop();
        if (!e.ally) {
            g.shop.earn(E_PAY[e.type], "победа над «" + ENEMY[e.type] + "»");
            if (e.type >= 2) { g.synth.fanfare(); g.ui.toast(ENEMY[e.type] + " повержен!", "+" + E_PAY[e.type] + " ₽"); }
        }
    }

    /**
     * Tests bit w of the owned mask.
     */
    boolean owns(int w) { return (owned >> w & 1) != 0; }

    void selectWeapon(int w) {
        // Out-of-range numbers are ignored.
        if (w < 0 || w > 5) return;
        // Unowned weapons show a hint and keep the current weapon.
        if (!owns(w)) { g.ui.toast(WEAPONS[w], "Нет в арсенале — купи его в «Арсенале» во дворе"); return; }
        weapon = w;
        holstered = false;
        g.synth.click();
    }

    void nextWeapon() {
        // Searches forward from the next index and wraps after 5; if only the current weapon is
        // owned, i = 6 lands on it again.
        for (int i = 1; i <= 6; i++) if (owns((weapon + i) % 6)) { selectWeapon((weapon + i) % 6); return; }
    }

    void toggleHolster() { holstered = !holstered; g.synth.click(); }

    /** Оружие можно держать: на улице, не на качелях, живым. */
    boolean canFireVisual() {
        return mode != 0 && g.interior == 0 && !g.inApt && g.ride == 0 && deadT <= 0;
    }

    void updateFire(float dt) {
        // The cooldown keeps falling while not firing, and the clamp below stops it from banking
        // shots.
        fireCd -= dt;
        // Guests may fire with a dialog open, since they cannot answer it.
        if (!fireHeld || holstered || !canFireVisual() || fireCd > 0 || !owns(weapon) || dialogOpen() && !guest()) { fireCd = Math.max(fireCd, 0); return; }
        // Adding instead of setting keeps the rate exact across frames. Example: machine gun 0.11
        // s at 60 fps fires on about every 7th frame.
        fireCd += W_COOL[weapon] * (fx != null ? fx.rate : 1);
        // Snus multipliers scale damage and spread when an effect is active.
        float dmg = W_DMG[weapon] * (fx != null ? fx.dmg : 1), spread = W_SPREAD[weapon] * (fx != null ? fx.spread : 1);
        // Aim is the camera's forward direction plus a random offset of up to ± spread on each
        // axis, then normalised again.
        Vector3f dir = new Vector3f(g.camTarget).sub(g.camPos).normalize().add((rnd.nextFloat() - .5f) * spread * 2, (rnd.nextFloat() - .5f) * spread * 2, (rnd.nextFloat() - .5f) * spread * 2).normalize();
        // Shots start 0.6 m ahead of the camera and 0.15 m lower.
        Vector3f from = new Vector3f(g.camPos).add(dir.x * 0.6f, dir.y * 0.6f - 0.15f, dir.z * 0.6f);
        // The beam is instant and adds no projectile.
        if (weapon == 4) { beam(from, dir, dmg); return; }
        Shot s = new Shot();
        s.pos.set(from);
        s.vel.set(dir).mul(W_SPEED[weapon]);
        s.w = weapon;
        // Three seconds of life; ground, low obstacles or a hit usually remove the shot sooner.
        s.ttl = 3;
        s.dmg = dmg;
        shots.add(s);
        g.synth.shoot();
        // The shot goes to the room as weapon, a 0 flag, origin and velocity.
        if (g.net.playing) g.net.room("x", g.net.new Msg(Net.SHOT).b(weapon).b(0).v(from).v(s.vel));
    }

    /** Вайб-луч: мгновенный, до 40 м или до стены; бьёт первого врага на пути. */
    void beam(Vector3f from, Vector3f dir, float dmg) {
        // Marching starts at the camera, not at the muzzle.
        Vector3f p = new Vector3f(g.camPos);
        Enemy hit = null;
        // 100 steps of 0.4 m make a reach of 40 m; the loop stops at the first enemy.
        for (int i = 0; i < 100 && hit == null; i++) {
            p.add(dir.x * 0.4f, dir.y * 0.4f, dir.z * 0.4f);
            // Stops at the ground or at a blocked cell below 1.1 m height.
            if (p.y < World.height(p.x, p.z) || p.y < 1.1f && g.world.blocked(p.x, p.z, 0)) break;
            // Only hostile enemies are hit, with a 0.2 m margin around the capsule.
            hit = enemyAt(p, 0.2f, false);
        }
        if (hit != null) hurt(hit, dmg);
        Shot s = new Shot();
        s.pos.set(from);
        // For a visual shot vel holds the end point, where the beam stopped.
        s.vel.set(p);
        s.w = 4;
        // The beam image lasts 0.12 s, longer than the 0.07 s cooldown, so a held beam looks
        // continuous.
        s.ttl = 0.12f;
        s.visual = true;
        shots.add(s);
        // The zap sound plays on every third frame.
        if (g.frame % 3 == 0) g.synth.zap();
        if (g.net.playing) g.net.room("x", g.net.new Msg(Net.BEAM).v(from).v(p));
    }

    /** Живой враг (или союзник при allies), в чью капсулу от ног до макушки попадает точка p с запасом r. */
    Enemy enemyAt(Vector3f p, float r, boolean allies) {
        for (Enemy e : enemies) {
            // Allies are tested only when allies is true, so shots hit one side only.
            if (!alive(e) || e.ally != allies) continue;
            Vector3f c = center(e);
            float R = E_R[e.type];
            // Clamps the test point into the body's vertical segment. Example for type 1 (R 0.6, H
            // 1.9): the centre y is limited to between pos.y + 0.6 and pos.y + 1.3.
            if (E_H[e.type] > 0) c.y = Math.max(e.pos.y + R, Math.min(p.y, e.pos.y + E_H[e.type] - R));
            if (c.distance(p) < R + r) return e;
        }
        return null;
    }

    void updateShots(float dt) {
        // Iterating backwards lets shots be removed by index inside the loop.
        for (int i = shots.size() - 1; i >= 0; i--) {
            Shot s = shots.get(i);
            if ((s.ttl -= dt) <= 0) { shots.remove(i); continue; }
            // Beams and explosions only wait for their ttl.
            if (s.visual || s.boom) continue;
            // Enemy shots have w = −1 and ignore gravity.
            s.vel.y -= (s.w >= 0 ? W_GRAV[s.w] : 0) * dt;
            boolean stop = false;
            // быстрый снаряд идёт шагами не длиннее 0.5 м, чтобы не проскочить цель
            for (int k = 0, n = 1 + (int) (s.vel.length() * dt / 0.5f); k < n && !stop; k++) {
                s.pos.add(s.vel.x * dt / n, s.vel.y * dt / n, s.vel.z * dt / n);
                // Hitting the ground, or a blocked cell below 1.1 m, stops the shot.
                stop = s.pos.y < World.height(s.pos.x, s.pos.z) || s.pos.y < 1.1f && g.world.blocked(s.pos.x, s.pos.z, 0);
                // Remote shots still collide with terrain but test no targets.
                if (s.remote) continue;   // чужой снаряд — только картинка
                if (s.hostile) {
                    // Hits the local player within 0.8 m of a point 1.1 m above g.pos, only while
                    // alive and outside.
                    if (deadT <= 0 && canFireVisual() && s.pos.distance(g.pos.x, g.pos.y + 1.1f, g.pos.z) < 0.8f) { damagePlayer(s.dmg); stop = true; }
                    if (g.net.playing) for (Net.Remote r : g.net.remotes.values())
                        if (r.outside() && r.hp > 0 && s.pos.distance(r.chest()) < 0.8f) { g.net.hurtRemote(r.uid, s.dmg); stop = true; }
                    Enemy a = enemyAt(s.pos, 0.25f, true);
                    // Hostile shots also hit allied enemies.
                    if (a != null) { hurt(a, s.dmg); stop = true; }
                } else {
                    Enemy e = enemyAt(s.pos, 0.25f, false);
                    // The cracker hurts nothing on contact; its damage comes only from explode
                    // below.
                    if (e != null) { if (s.w != 5) hurt(e, s.dmg); stop = true; }
                }
            }
            if (!stop) continue;
            shots.remove(i);
            // Only local cracker shots explode; a remote explosion arrives separately through
            // netShot.
            if (s.w == 5 && !s.remote) explode(s.pos, s.dmg);
        }
    }

    /** Хлопушка: урон всем врагам в 4 м, слабее к краю. */
    void explode(Vector3f at, float dmg) {
        g.synth.boom();
        // The explosion is sent as weapon 5 with flag 1 and the same point twice.
        if (g.net.playing) g.net.room("x", g.net.new Msg(Net.SHOT).b(5).b(1).v(at).v(at));
        Shot b = new Shot();
        b.pos.set(at);
        b.ttl = 0.45f;
        b.boom = true;
        shots.add(b);
        for (Enemy e : new ArrayList<>(enemies))
            if (!e.ally && alive(e)) { float d = center(e).distance(at); if (d < 4 + E_R[e.type]) hurt(e, dmg * (1 - d / (5 + E_R[e.type]))); }
    }

    // цель врага на этот кадр: игрок, союзник или null
    Enemy tgtEnemy;
    /**
     * Set when a remote player is the nearest target; strike then hurts through g.net.
     */
    String tgtUid;                       // гость кооператива
    boolean tgtMe;
    /**
     * Aim point for the chosen target: chest height for players, the enemy's centre for enemies.
     */
    final Vector3f tgt = new Vector3f();

    /** Ближайшая цель: врагу — игрок или союзник, союзнику — враг. */
    boolean findTarget(Enemy e) {
        // Bosses look up to 60 m away and others 25 m; each closer candidate lowers best and
        // replaces the target.
        float best = e.type >= 2 ? 60 : 25;
        tgtEnemy = null;
        tgtUid = null;
        tgtMe = false;
        // The local player is a target only when alive, outside and able to hold a weapon; allies
        // never target players.
        if (!e.ally && deadT <= 0 && canFireVisual() && !g.inside) {
            float d = e.pos.distance(g.pos.x, e.pos.y, g.pos.z);
            if (d < best) { best = d; tgtMe = true; tgt.set(g.pos).add(0, 1.1f, 0); }
        }
        // Remote players outside and alive are compared next.
        if (!e.ally && g.net.playing) for (Net.Remote r : g.net.remotes.values())
            if (r.outside() && r.hp > 0) {
                float d = e.pos.distance(r.pos.x, e.pos.y, r.pos.z);
                if (d < best) { best = d; tgtMe = false; tgtUid = r.uid; tgt.set(r.chest()); }
            }
        // Then opposite-side enemies that are alive and not passive; a closer one replaces any
        // player target.
        for (Enemy o : enemies)
            if (o.ally != e.ally && alive(o) && !o.passive) {
                float d = e.pos.distance(o.pos.x, e.pos.y, o.pos.z);
                if (d < best) { best = d; tgtMe = false; tgtUid = null; tgtEnemy = o; tgt.set(center(o)); }
            }
        return tgtMe || tgtEnemy != null || tgtUid != null;
    }

    void strike(float dmg) {
        // Exactly one of the three targets is set by findTarget, so at most one branch runs.
        if (tgtMe) damagePlayer(dmg);
        else if (tgtUid != null) g.net.hurtRemote(tgtUid, dmg);
        else if (tgtEnemy != null) hurt(tgtEnemy, dmg);
    }

    void updateEnemies(float dt) {
        for (int i = enemies.size() - 1; i >= 0; i--) {
            Enemy e = enemies.get(i);
            e.t += dt;
            e.hitT -= dt;
            e.atkT -= dt;
            // Dead enemies stay 1.4 s for the fall animation, then are removed, clearing boss if
            // it pointed at them.
            if (!alive(e)) { if ((e.dieT += dt) > 1.4f) { enemies.remove(i); if (e == boss) boss = null; } continue; }
            if (guest()) {   // гость: тянем врага к снимку хоста
                Vector3f before = new Vector3f(e.pos);
                // Guests ease toward the snapshot at a rate of 10 per second, capped at one step.
                e.pos.lerp(e.to, Math.min(1, dt * 10));
                e.yaw = lerpAng(e.yaw, e.toYaw, Math.min(1, dt * 10));
                // Speed is derived from how far pos moved, so the walk animation matches the eased
                // motion.
                e.speed = before.distance(e.pos) / Math.max(dt, 1e-4f);
                e.phase += dt * (2 + e.speed * 2.6f);
                continue;
            }
            // Passive enemies only turn toward g.pos.
            if (e.passive) {   // позирует лицом к игроку
                e.speed = 0;
                e.yaw = lerpAng(e.yaw, (float) Math.atan2(g.pos.x - e.pos.x, g.pos.z - e.pos.z), Math.min(1, dt * 4));
                continue;
            }
            e.atkCd -= dt;
            e.shotCd -= dt;
            // With no target in range the enemy stands still.
            if (!findTarget(e)) { e.speed = 0; continue; }
            float dx = tgt.x - e.pos.x, dz = tgt.z - e.pos.z, d = (float) Math.hypot(dx, dz);
            // Turns toward the target at rate 6 per second along the shortest angle.
            e.yaw = lerpAng(e.yaw, (float) Math.atan2(dx, dz), Math.min(1, dt * 6));
            int t = e.type;
            // Reach adds the target enemy's body radius, or 0.3 for players. Example: type 0
            // against a player needs 1.5 + 0.3 = 1.8 m.
            float reach = E_REACH[t] + (tgtEnemy != null ? E_R[tgtEnemy.type] : 0.3f);
            // No walking during an attack swing.
            if (d > reach && e.atkT <= 0) {
                float step = E_SPEED[t] * dt;
                Vector3f before = new Vector3f(e.pos);
                e.pos.add(dx / d * step, 0, dz / d * step);
                // Walkers are pushed out of obstacles and kept on the ground; the floating type 4
                // moves freely at its height.
                if (t != 4) { g.world.collide(e.pos, E_R[t] * 0.7f, false); e.pos.y = World.height(e.pos.x, e.pos.z); }
                e.speed = before.distance(e.pos) / dt;
                e.phase += dt * (2 + e.speed * 2.6f);
            } else e.speed = 0;
            // Type 4 never strikes in melee; it only shoots.
            if (d <= reach && e.atkCd <= 0 && t != 4) {
                // Boss types wait 1.6 s between strikes, others 1.1 s; the swing lasts 0.45 s.
                e.atkCd = t >= 2 ? 1.6f : 1.1f;
                e.atkT = 0.45f;
                strike(E_DMG[t]);
                if (t == 0 && rnd.nextInt(3) == 0) g.synth.sixSeven();
            }
            // Эль Патрон и Алго бьют издалека, King зовёт «67»
            if ((t == 2 || t == 4) && e.shotCd <= 0 && d < (t == 4 ? 30 : 18)) {
                // Type 4 shoots every 1.6 s within 30 m; type 2 every 2.4 s within 18 m.
                e.shotCd = t == 4 ? 1.6f : 2.4f;
                Shot s = new Shot();
                s.pos.set(center(e));
                // The blob flies at 16 m/s straight at the aim point and does not lead a moving
                // target.
                s.vel.set(tgt).sub(s.pos).normalize().mul(16);
                s.w = -1;
                s.ttl = 4;
                s.dmg = E_DMG[t];
                // An allied shooter's blobs are not hostile, so updateShots lets them hit enemies.
                s.hostile = !e.ally;
                shots.add(s);
            }
            // King summons two type-0 enemies every 14 s while a target is within 20 m.
            if (t == 5 && !e.ally && e.shotCd <= 0 && d < 20) {
                e.shotCd = 14;
                spawnEnemyAt(0, 2, e.pos.x, e.pos.z, e.yaw);
                // spawnEnemyAt does not change boss for type 0; this keeps King as the boss shown.
                boss = e;
            }
        }
    }

    /** Шлёпа-союзник ходит за игроком и царапает врагов рядом. */
    void updateAllyCat(float dt) {
        // Outside the flag or indoors the cat is discarded and appears again next to the player
        // later.
        if (!has("ally_floppa") || g.interior != 0 || g.inApt) { allyCat = null; return; }
        if (allyCat == null) {
            allyCat = new Cat();
            // Appears 1.7 m ahead along g.yaw.
            allyCat.pos.set(g.pos.x + (float) Math.sin(g.yaw) * 1.7f, 0, g.pos.z + (float) Math.cos(g.yaw) * 1.7f);
        }
        Cat c = allyCat;
        Enemy prey = null;
        // Takes the last hostile in the list within 7 m of the cat, not the nearest.
        for (Enemy e : enemies) if (!e.ally && alive(e) && !e.passive && e.pos.distance(c.pos.x, e.pos.y, c.pos.z) < 7) prey = e;
        // без добычи Шлёпа идёт чуть впереди и сбоку, чтобы был на виду
        float sy = (float) Math.sin(g.yaw), cy = (float) Math.cos(g.yaw);
        // With no prey the cat aims 1.7 m ahead and 0.9 m to one side of the player.
        Vector3f want = prey != null ? new Vector3f(prey.pos) : new Vector3f(g.pos).add(sy * 1.7f + cy * 0.9f, 0, cy * 1.7f - sy * 0.9f);
        // want is not reused after this, so sub works on it in place.
        Vector3f diff = want.sub(c.pos);
        diff.y = 0;
        // Chases prey at 5 m/s; when following, speed is twice the distance, capped at 6.
        float d = diff.length(), sp = prey != null ? 5f : Math.min(6f, d * 2);
        Vector3f before = new Vector3f(c.pos);
        // Moves until within 1.2 m of prey or 0.6 m of its spot; next to prey it scratches for 6
        // every 0.6 s.
        if (d > (prey != null ? 1.2f : 0.6f)) c.pos.add(diff.mul(sp * dt / d));
        else if (prey != null && (catAtk -= dt) <= 0) { catAtk = 0.6f; hurt(prey, 6); }
        // More than 25 m behind, it jumps to 1.2 m beside the player.
        if (d > 25) c.pos.set(g.pos.x + 1.2f, 0, g.pos.z);
        g.world.collide(c.pos, 0.3f, false);
        c.pos.y = World.height(c.pos.x, c.pos.z);
        c.speed = before.distance(c.pos) / Math.max(dt, 1e-4f);
        if (c.speed > 0.2f) c.yaw = lerpAng(c.yaw, (float) Math.atan2(c.pos.x - before.x, c.pos.z - before.z), Math.min(1, dt * 8));
        c.onGround = true;
        // When idle and close, it looks at the camera.
        c.animate(dt, g.time, prey == null && d < 2 ? g.camPos : null);
    }

    void damagePlayer(float dmg) {
        // No damage in free roam or while already down.
        if (mode == 0 || deadT > 0) return;
        // Snus can make the player invulnerable or scale damage taken.
        if (fx != null) { if (fx.invuln) return; dmg *= fx.taken; }
        hp -= dmg;
        hurtT = 0.5f;
        g.synth.hurt();
        if (hp > 0) return;
        hp = 0;
        // Four seconds down; update counts this to zero and then calls respawn.
        deadT = 4;
        // Clearing the trigger keeps the weapon from firing right after respawn.
        fireHeld = false;
    }

    /** Возрождение у подъезда со Шлёпой, с полным здоровьем. */
    void respawn() {
        hp = maxHp;
        fx = null;
        // Outdoors, the player is moved near the cat's spot facing π; indoors or while waiting to
        // teleport, the position is kept.
        if (g.interior == 0 && !g.inApt && !needTeleport) { g.pos.set(g.world.catSpot.x, 0, g.world.catSpot.z + 3.2f); g.yaw = (float) Math.PI; }
        g.ui.toast("Снова в строю", "Вайб не сдаётся");
    }

    /** Чай: +45 здоровья. */
    void drinkTea() {
        // Needs tea, a running mode and a living player.
        if (tea <= 0 || mode == 0 || deadT > 0) return;
        tea--;
        hp = Math.min(maxHp, hp + 45);
        g.synth.pop();
    }

    /** Снюс из сумки: случайная карта SnusFx — разовые поля сразу, остальное на время. */
    void useSnus() {
        if (mode == 0 || deadT > 0 || !g.shop.has(Shop.SNUS)) return;
        // get is safe here because has(SNUS) was checked; the entry is removed at zero.
        int n = g.shop.bag.get(Shop.SNUS) - 1;
        if (n <= 0) g.shop.bag.remove(Shop.SNUS); else g.shop.bag.put(Shop.SNUS, n);
        SnusFx c = SnusFx.roll(rnd);
        // Instant health changes keep hp between 1 and maxHp.
        hp = Math.max(1, Math.min(maxHp, hp + c.hpNow));
        if (c.money > 0) g.shop.earn(c.money, "снюс «" + c.name + "»");
        else if (c.money < 0 && g.shop.money > 0) spend(Math.min(-c.money, g.shop.money), "снюс «" + c.name + "»");
        // Cards with a duration become the active effect and replace any earlier one.
        if (c.duration > 0) { fx = c; fxT = fxMax = c.duration; }
        g.ui.toast(c.name, c.desc());
        if (c.good) g.synth.chime(); else g.synth.hurt();
    }

    /** Расход в истории банка так же, как у Shop: «−N ₽ · откуда». */
    void spend(int price, String from) { g.shop.money -= price; g.shop.history.add(0, "−" + price + " ₽ · " + from); }

    /**
     * Outside free roam, the active card's speed multiplier applies; otherwise 1.
     */
    float speedMul() { return mode != 0 && fx != null ? fx.speed : 1f; }
    float jumpMul() { return mode != 0 && fx != null ? fx.jump : 1f; }

    /** Будка арсенала стоит только в сюжете и песочнице, поэтому и не пускает игрока сама. */
    void keepOutOfBooth() {
        // Half sizes are the booth's 1.6 × 1.1 plus 0.35 m margin, so 1.95 and 1.45.
        float hx = 1.6f + 0.35f, hz = 1.1f + 0.35f, dx = g.pos.x - arsenal.x, dz = g.pos.z - arsenal.z;
        if (g.interior != 0 || g.inApt || Math.abs(dx) >= hx || Math.abs(dz) >= hz) return;
        // Pushes out along the shallower axis. Example: dx 1.8, dz 0.2 gives depth 0.15 on x and
        // 1.25 on z, so x is set to arsenal.x + 1.95.
        if (hx - Math.abs(dx) < hz - Math.abs(dz)) g.pos.x = arsenal.x + Math.signum(dx) * hx;
        else g.pos.z = arsenal.z + Math.signum(dz) * hz;
    }

    // ===================== интерфейс =====================
    /** Точка мира на экране или null, если она позади камеры. */
    float[] toScreen(Ui ui, float x, float y, float z) {
        // Projects with g.vp; w at or below 0.1 means the point is behind or at the camera.
        Vector4f p = new Vector4f(x, y, z, 1).mul(g.vp);
        if (p.w <= 0.1f) return null;
        // Clip space to pixels, with y flipped because screen y grows downward.
        return new float[] {(p.x / p.w * .5f + .5f) * ui.W, (1 - (p.y / p.w * .5f + .5f)) * ui.H};
    }

    void hud(Graphics2D d, Ui ui) {
        if (mode == 0) return;
        float S = ui.S;
        // The goal panel shows only during the story and not during the credits.
        if (mode == 1 && cur < steps.size() && creditsT < 0) {
            Step s = curStep();
            String goal = s.goal;
            // The night step shows delivery progress instead of its goal text.
            boolean night = cur == labels.get("night");
            if (night) goal = "Доставки " + deliveries + "/3 · " + (order == null ? "возьми заказ у «Подтёрочки»" : "неси заказ к подъезду");
            // The marker follows the carried order, else the ally cat on cat steps, else the step
            // target.
            Vector3f tg = night && order != null ? order : "floppa".equals(s.who) && allyCat != null ? allyCat.pos : s.target;
            if (tg != null && g.interior == 0 && !g.inApt) {
                // Distance is horizontal and rounded to whole metres.
                goal += " · " + Math.round(Math.hypot(g.pos.x - tg.x, g.pos.z - tg.z)) + " м";
                float[] sp = toScreen(ui, tg.x, tg.y + 2.2f, tg.z);
                if (sp != null && !dialogOpen()) {
                    d.setColor(new Color(0xFFD21F));
                    ui.diamond(d, sp[0], sp[1], 9 * S);
                }
            }
            ui.glass(d, 28 * S, 152 * S, 330 * S, 58 * S, 16 * S, 150);
            ui.text(d, "ЗАДАНИЕ", 44 * S, 174 * S, 12, 1, new Color(0xFFD21F));
            ui.textFit(d, goal, 44 * S, 197 * S, 15, 0, Color.WHITE, 300 * S);
            if (chapterT < 4) {
                // Fades in over 0.5 s and out over the last ~0.67 s of 4 s. Example: chapterT 1
                // gives min(2, 4.5), capped to 1, full opacity.
                float a = Math.min(1, Math.min(chapterT * 2, (4 - chapterT) * 1.5f));
                int ch = s.ch;
                ui.textC(d, "ГЛАВА " + (ch + 1), ui.W / 2f, ui.H * 0.34f, 22, 1, new Color(255, 210, 31, (int) (255 * a)));
                ui.textC(d, CHAPTERS[ch], ui.W / 2f, ui.H * 0.34f + 62 * S, 52, 1, new Color(255, 255, 255, (int) (255 * a)));
            }
        }
        // имена героев сюжета над головой
        if (mode == 1 && g.interior == 0 && !g.inApt) for (String w : WHO) {
            // Names show only within 14 m, at 2.05 m above the spot.
            Vector3f p = spot(w);
            if (p.distance(g.pos) > 14) continue;
            float[] sp = toScreen(ui, p.x, p.y + 2.05f, p.z);
            if (sp != null) ui.textC(d, name(w), sp[0], sp[1], 14, 1, new Color(0xF5C2FF));
        }
        // ники и здоровье друзей над головой
        for (Net.Remote r : g.net.remotes.values()) {
            // Remote labels show only when both players are outside and within 40 m.
            if (!r.outside() || g.interior != 0 || g.inApt || r.pos.distance(g.pos) > 40) continue;
            // Label height depends on the remote's character: lower for the cat (4), higher for
            // the plush (5).
            float[] sp = toScreen(ui, r.pos.x, r.pos.y + r.jump + (r.ch == 4 ? 1.1f : r.ch == 5 ? 2.8f : 2.1f), r.pos.z);
            if (sp == null) continue;
            ui.textC(d, r.nick, sp[0], sp[1], 15, 1, Color.WHITE);
            d.setColor(new Color(0, 0, 0, 140));
            d.fill(new Rectangle2D.Float(sp[0] - 26 * S, sp[1] + 6 * S, 52 * S, 5 * S));
            d.setColor(new Color(0x5EE38A));
            // Bar width follows hp / maxHp; the max(1, …) guard avoids dividing by zero.
            d.fill(new Rectangle2D.Float(sp[0] - 26 * S, sp[1] + 6 * S, 52 * S * Math.max(0, r.hp) / Math.max(1, r.maxHp), 5 * S));
        }
        if (guest() && needTeleport) ui.textC(d, "Ждём " + g.net.hostNick + " на улице...", ui.W / 2f, ui.H * 0.3f, 20, 1, Color.WHITE);
        // здоровье, оружие, чай
        float y = mode == 1 ? 218 * S : 152 * S;
        // The health panel moves up when there is no goal panel above it.
        ui.glass(d, 28 * S, y, 330 * S, 92 * S, 16 * S, 150);
        d.setColor(new Color(255, 255, 255, 40));
        d.fill(new RoundRectangle2D.Float(44 * S, y + 16 * S, 190 * S, 14 * S, 14 * S, 14 * S));
        // The bar turns red at 30% health or less.
        d.setColor(hp > maxHp * 0.3f ? new Color(0x5EE38A) : Atlas.RED);
        d.fill(new RoundRectangle2D.Float(44 * S, y + 16 * S, 190 * S * Math.max(0, hp) / maxHp, 14 * S, 14 * S, 14 * S));
        ui.text(d, Math.round(hp) + " / " + Math.round(maxHp), 246 * S, y + 29 * S, 14, 1, Color.WHITE);
        weaponIcon(d, weapon, 64 * S, y + 62 * S, 16 * S);
        ui.text(d, holstered ? "убрано · G — достать" : WEAPONS[weapon], 92 * S, y + 68 * S, 16, 1, holstered ? new Color(200, 190, 220) : Color.WHITE);
        ui.textR(d, "чай ×" + tea, 342 * S, y + 68 * S, 14, 0, new Color(0xFFD21F));
        // снюс: карточка и время
        if (fx != null) {
            // The snus card sits below the health panel.
            float fy = y + 104 * S;
            ui.glass(d, 28 * S, fy, 330 * S, 78 * S, 16 * S, 170);
            ui.text(d, "СНЮС · " + fx.name, 44 * S, fy + 26 * S, 15, 1, fx.good ? new Color(0x5EE38A) : new Color(0xFF7A7A));
            ui.textFit(d, fx.desc(), 44 * S, fy + 48 * S, 12, 0, new Color(235, 228, 250), 300 * S);
            d.setColor(new Color(255, 255, 255, 40));
            d.fill(new Rectangle2D.Float(44 * S, fy + 60 * S, 298 * S, 6 * S));
            d.setColor(fx.good ? new Color(0x5EE38A) : new Color(0xFF7A7A));
            // Bar length follows remaining time over full duration.
            d.fill(new Rectangle2D.Float(44 * S, fy + 60 * S, 298 * S * fxT / fxMax, 6 * S));
            ui.textR(d, Math.round(fxT) + " с", 342 * S, fy + 26 * S, 13, 1, Color.WHITE);
            // Dark cards dim the screen up to alpha 215 and add a vignette.
            if (fx.dark > 0) { ui.dim(d, new Color(0, 0, 0, (int) (fx.dark * 215))); ui.vignette(d, 0x000000, 0.15f, 0.75f, fx.dark); }
        }
        // здоровье врагов над головой и босс сверху
        for (Enemy e : enemies) {
            // Small bars show only for damaged, living, non-boss enemies within 35 m.
            if (!alive(e) || e.hp >= e.maxHp || e == boss || e.pos.distance(g.pos) > 35) continue;
            // Type 4 has zero height, so its bar uses a fixed 2.2 m.
            float[] sp = toScreen(ui, e.pos.x, e.pos.y + (e.type == 4 ? 2.2f : E_H[e.type] + 0.35f), e.pos.z);
            if (sp == null) continue;
            d.setColor(new Color(0, 0, 0, 140));
            d.fill(new Rectangle2D.Float(sp[0] - 30 * S, sp[1], 60 * S, 7 * S));
            d.setColor(e.ally ? new Color(0x5EE38A) : Atlas.RED);
            d.fill(new Rectangle2D.Float(sp[0] - 30 * S, sp[1], 60 * S * e.hp / e.maxHp, 7 * S));
        }
        // The boss bar needs the boss still in enemies, since boss can outlive its removal until
        // updated.
        if (boss != null && alive(boss) && enemies.contains(boss)) {
            // Width is 620 scaled, shrunk on narrow screens to leave 210 scaled each side.
            float bw = Math.min(620 * S, ui.W - 420 * S), bx = ui.W / 2f - bw / 2;
            ui.textC(d, boss.ally ? ENEMY[boss.type] + " · союзник" : ENEMY[boss.type], ui.W / 2f, 104 * S, 20, 1, Color.WHITE);
            d.setColor(new Color(0, 0, 0, 150));
            d.fill(new RoundRectangle2D.Float(bx, 114 * S, bw, 14 * S, 14 * S, 14 * S));
            d.setColor(new Color(0xD6111E));
            d.fill(new RoundRectangle2D.Float(bx, 114 * S, bw * boss.hp / boss.maxHp, 14 * S, 14 * S, 14 * S));
        }
        // Key hints are shown in the sandbox without touch, lower when the snus card is shown.
        if (sandbox() && !g.touch) ui.text(d, "B — спавн врагов · 1–6 — оружие · H — чай · N — снюс", 28 * S, y + 116 * S + (fx != null ? 84 * S : 0), 13, 0, new Color(220, 210, 240, 150));
        // The red vignette fades with hurtT, starting at 0.5 × 1.4.
        if (hurtT > 0) ui.vignette(d, 0xFF0000, 0.3f, 0.95f, hurtT * 1.4f);
        if (deadT > 0) {
            ui.dim(d, new Color(60, 0, 0, 150));
            ui.textC(d, "ТЫ ВЫБЫЛ", ui.W / 2f, ui.H * 0.42f, 56, 1, Color.WHITE);
            // Shows whole seconds left, rounded up.
            ui.textC(d, "возрождение через " + (int) Math.ceil(deadT), ui.W / 2f, ui.H * 0.42f + 48 * S, 20, 0, new Color(255, 220, 220));
        }
    }

    /** Арсенал: купить или взять оружие, купить чай — за рубли «Вайббанка». */
    void arsenalUi(Graphics2D d, Ui ui) {
        // The panel is centred and scaled by S.
        float S = ui.S, w = 820 * S, h = 780 * S, x = ui.W / 2f - w / 2, y = ui.H / 2f - h / 2;
        ui.dim(d, new Color(5, 2, 12, 150));
        ui.glass(d, x, y, w, h, 28 * S, 240);
        ui.text(d, "АРСЕНАЛ", x + 36 * S, y + 60 * S, 36, 1, Color.WHITE);
        ui.text(d, "снежки · пряники · вайб", x + 40 * S, y + 88 * S, 15, 0, new Color(0xC9A2FF));
        ui.textR(d, g.shop.money + " ₽", x + w - 100 * S, y + 62 * S, 24, 1, new Color(0xFFD21F));
        if (ui.iconBtn(d, x + w - 76 * S, y + 24 * S, 52 * S, "close")) { g.closeShopUi(); return; }
        // Rows 0..5 are weapons and row 6 is tea.
        for (int i = 0; i < 7; i++) {
            float ry = y + 112 * S + i * 86 * S;
            // The held weapon's row is brighter.
            ui.glass(d, x + 28 * S, ry, w - 56 * S, 76 * S, 18 * S, weapon == i && i < 6 ? 150 : 70);
            String name, info, label;
            boolean ok;
            int price = i < 6 ? W_PRICE[i] : TEA_PRICE;
            if (i < 6) {
                weaponIcon(d, i, x + 74 * S, ry + 38 * S, 24 * S);
                name = WEAPONS[i];
                // The beam shows damage per second; others show damage per hit and shots per
                // second. Example: icicle shows 55 and 1.0.
                info = i == 4 ? "луч · " + Math.round(W_DMG[i] / W_COOL[i]) + " урона/с"
                        : "урон " + Math.round(W_DMG[i]) + " · " + String.format("%.1f", 1 / W_COOL[i]) + " выстр./с" + (i == 5 ? " · взрыв" : "");
                // Shows buy, held or take, depending on ownership.
                label = !owns(i) ? "Купить · " + price + " ₽" : weapon == i ? "В руках" : "Взять";
                // The button is enabled to buy when money suffices, or to take when owned and not
                // held.
                ok = owns(i) ? weapon != i : g.shop.money >= price;
            } else {
                d.setColor(new Color(0xC07A3A));
                d.fill(new RoundRectangle2D.Float(x + 56 * S, ry + 22 * S, 34 * S, 34 * S, 10 * S, 10 * S));
                name = "Горячий чай";
                info = "+45 здоровья · у тебя " + tea;
                label = "Купить · " + price + " ₽";
                ok = g.shop.money >= price;
            }
            ui.text(d, name, x + 120 * S, ry + 34 * S, 20, 1, Color.WHITE);
            ui.text(d, info, x + 120 * S, ry + 58 * S, 14, 0, new Color(210, 200, 235));
            // btn returns true on a click; owned rows and tea use one style, unowned weapons
            // another.
            if (!ui.btn(d, x + w - 290 * S, ry + 14 * S, 240 * S, 48 * S, label, owns(i) || i == 6 ? 1 : 3, ok)) continue;
            // Buying spends first, then grants; spend writes a history entry.
            if (i == 6) { spend(price, "Арсенал · чай"); tea++; }
            else if (!owns(i)) { spend(price, "Арсенал · " + WEAPONS[i]); owned |= 1 << i; weapon = i; holstered = false; }
            else { weapon = i; holstered = false; }
            // Any successful button plays a coin sound.
            g.synth.coin();
        }
        ui.textC(d, g.touch ? "крестик — закрыть" : "Esc — закрыть", ui.W / 2f, y + h - 24 * S, 14, 0, new Color(220, 210, 240, 150));
    }

    /**
     * Selection persists between openings of the spawn menu.
     */
    int spawnType, spawnCount = 3;
    boolean spawnAlly;

    /** Спавн в песочнице: тип, сколько, враги или союзники — перед игроком. */
    void spawnUi(Graphics2D d, Ui ui) {
        float S = ui.S, w = 880 * S, h = 600 * S, x = ui.W / 2f - w / 2, y = ui.H / 2f - h / 2;
        ui.dim(d, new Color(5, 2, 12, 150));
        ui.glass(d, x, y, w, h, 28 * S, 240);
        ui.text(d, "СПАВН ВРАГОВ", x + 36 * S, y + 60 * S, 36, 1, Color.WHITE);
        if (ui.iconBtn(d, x + w - 76 * S, y + 24 * S, 52 * S, "close")) { g.closeShopUi(); return; }
        for (int t = 0; t < 6; t++) {
            // Three cards per row, in two rows for the six types.
            float cx = x + 36 * S + (t % 3) * 276 * S, cy = y + 96 * S + (t / 3) * 150 * S, cw = 260 * S, chh = 136 * S;
            boolean sel = spawnType == t;
            ui.glass(d, cx, cy, cw, chh, 18 * S, sel ? 210 : 80);
            if (sel) {
                d.setColor(Ui.PURPLE);
                d.setStroke(new BasicStroke(3 * S));
                d.draw(new RoundRectangle2D.Float(cx, cy, cw, chh, 18 * S, 18 * S));
                d.setStroke(new BasicStroke(1));
            }
            ui.text(d, ENEMY[t], cx + 20 * S, cy + 50 * S, 24, 1, Color.WHITE);
            ui.text(d, "здоровье " + Math.round(E_HP[t]) + (t >= 2 ? " · босс" : ""), cx + 20 * S, cy + 84 * S, 15, 0, new Color(210, 200, 235));
            // Clearing clicked keeps the same click from reaching other controls.
            if (ui.hit(cx, cy, cw, chh)) { ui.clicked = false; spawnType = t; g.synth.click(); }
        }
        // Fixed count choices.
        int[] counts = {1, 3, 5, 10};
        float by = y + 420 * S;
        ui.text(d, "Сколько:", x + 36 * S, by + 32 * S, 18, 1, Color.WHITE);
        for (int i = 0; i < 4; i++)
            if (ui.button(d, x + 150 * S + i * 96 * S, by, 84 * S, 48 * S, "" + counts[i], spawnCount == counts[i] ? 1 : 0)) spawnCount = counts[i];
        if (ui.button(d, x + w - 300 * S, by, 264 * S, 48 * S, spawnAlly ? "Союзники" : "Враги", spawnAlly ? 3 : 2)) spawnAlly = !spawnAlly;
        if (ui.button(d, x + w / 2f - 170 * S, y + h - 100 * S, 340 * S, 60 * S, "Заспавнить", 1)) {
            // Allies are encoded as negative types, as spawnEnemyAt expects.
            spawnEnemyAt(spawnAlly ? -1 - spawnType : spawnType, spawnCount, g.pos.x, g.pos.z, g.yaw);
            g.closeShopUi();
        }
    }

    /** Окно диалога снизу: имя, текст печатной машинкой, варианты ответа; клик — дальше. */
    void drawDialog(Graphics2D d, Ui ui) {
        if (!dialogOpen()) return;
        Line l = dq.get(di);
        // Height grows by 46 scaled per answer.
        float S = ui.S, w = Math.min(ui.W - 60 * S, 1100 * S), h = (150 + 46 * l.opts.size()) * S;
        float x = ui.W / 2f - w / 2, y = ui.H - h - 40 * S;
        ui.glass(d, x, y, w, h, 22 * S, 235);
        // The cat's face is drawn for lines spoken under the cat's display name.
        boolean cat = l.who.equals("Шлёпа");
        if (cat) Ui.floppaFace(d, x + 70 * S, y + 78 * S, 46 * S, g.time);
        float tx = x + (cat ? 140 : 36) * S;
        ui.text(d, l.who, tx, y + 44 * S, 20, 1, new Color(0xC9A2FF));
        // Only the typed prefix is shown.
        ui.wrap(d, l.text.substring(0, typed(l)), tx, y + 82 * S, w - (tx - x) - 36 * S, 21, 0, Color.WHITE);
        boolean guest = guest();
        for (int i = 0; i < l.opts.size(); i++) {
            float by = y + 118 * S + i * 46 * S;
            // Guests see answers but cannot hover or click them.
            boolean ho = !guest && ui.hover(tx, by, w - (tx - x) - 36 * S, 40 * S);
            ui.glass(d, tx, by, w - (tx - x) - 36 * S, 40 * S, 12 * S, ho ? 140 : 60);
            ui.text(d, (i + 1) + ".  " + l.opts.get(i), tx + 16 * S, by + 27 * S, 17, ho ? 1 : 0, Color.WHITE);
            // Clicking an answer consumes the click and returns, so the tap handler below does not
            // also run.
            if (!guest && ui.hit(tx, by, w - (tx - x) - 36 * S, 40 * S)) { ui.clicked = false; choose(i); return; }
        }
        // The hint depends on guest, answers and touch.
        String hint = guest ? "выбирает " + g.net.hostNick
                : !l.opts.isEmpty() ? "1–" + l.opts.size() + " — ответ" : g.touch ? "нажми — дальше" : "Пробел / E — дальше";
        ui.textR(d, hint, x + w - 30 * S, y + h - 18 * S, 13, 0, new Color(220, 210, 240, 160));
        // Clicking the panel counts as a tap, which finishes typing or advances.
        if (!guest && ui.hit(x, y, w, h)) { ui.clicked = false; dialogTap(); }
    }

    /**
     * Credits last 40 s before update closes them.
     */
    static final float CREDITS_T = 40;
    static final String[] CREDITS = {"VAIBIK", "", "Вайб против 2026", "", "Саратов · зима 2021", "",
            "Шлёпа — сам себя", "Скала — бровь", "Плюшик — обнимашки", "Саня с района", "Люба из «Подтёрочки»",
            "Мама и Бабушка с 1 этажа", "", "Спасибо, что играл", "", "Над смертями шутить нельзя."};

    /** Титры после финала: текст едет вверх; через 3 с клик или любая клавиша их закрывает. */
    void drawCredits(Graphics2D d, Ui ui) {
        // Nothing draws unless credits run.
        if (creditsT < 0) return;
        float S = ui.S;
        // Fades in over the first second.
        d.setColor(new Color(5, 2, 12, (int) (255 * Math.min(1, creditsT))));
        d.fill(new Rectangle2D.Float(0, 0, ui.W, ui.H));
        // Text scrolls up at 60 scaled px per second from just below the screen; lines are 56
        // scaled px apart.
        float y = ui.H + 40 * S - creditsT * 60 * S;
        for (int i = 0; i < CREDITS.length; i++, y += 56 * S)
            ui.textC(d, CREDITS[i], ui.W / 2f, y, i == 0 ? 64 : 26, i == 0 ? 1 : 0, i == 0 ? new Color(0xC9A2FF) : Color.WHITE);
        if (creditsT > 3) {
            ui.textC(d, g.touch ? "нажми, чтобы закрыть" : "любая клавиша — закрыть", ui.W / 2f, ui.H - 30 * S, 14, 0, new Color(220, 210, 240, 150));
            // After 3 s a click closes the credits.
            if (ui.clicked) { ui.clicked = false; creditsT = -1; }
        }
    }

    // ===================== 3D =====================
    /**
     * Враги, снаряды, лучи, взрывы, Шлёпа-союзник и будка арсенала. Одни и те же меши и матрицы
     * в предпроходе и в основном проходе; в тени — без светящихся эффектов и ближе.
     */
    void draw(BiConsumer<Gl.Mesh, Matrix4f> f, boolean shadow, Vector3f cam) {
        // Nothing draws in free roam or inside interiors.
        if (mode == 0 || g.interior != 0) return;
        // The shadow pass uses a 45 m range and the main pass 160 m; enemies and rifts get 20 m
        // more.
        float range = shadow ? 45 : 160;
        if (cam.distance(arsenal) < range) f.accept(booth, new Matrix4f().translate(arsenal));
        for (Enemy e : enemies) if (e.pos.distance(cam) < range + 20) drawEnemy(f, e);
        if (allyCat != null) allyCat.draw(f, g.time);
        if (mode == 1) {
            Step s = cur < steps.size() ? curStep() : null;
            // Only the current step's rift is drawn.
            if (s != null && s.rift != null && s.rift.distance(cam) < range + 20) f.accept(riftMesh, new Matrix4f().translate(s.rift));
            for (int i = 0; i < WHO.length; i++) {
                Vector3f p = spot(WHO[i]);
                if (p.distance(cam) > range) continue;
                // Characters face the player within 8 m, otherwise a fixed 0.9π.
                float yaw = p.distance(g.pos) < 8 ? (float) Math.atan2(g.pos.x - p.x, g.pos.z - p.z) : (float) Math.PI * 0.9f;
                // Sanya (index 2) uses model 3, the others model 1.
                g.npc.drawCharacter(f, i == 2 ? 3 : 1, p, yaw, 0, 0, 0);
                if (i == 1) f.accept(scarf, new Matrix4f().translate(p).rotateY(yaw));
            }
        }
        // In third person the held weapon is drawn on the local body.
        if (g.thirdPerson && !holstered && canFireVisual())
            f.accept(wHeld[weapon], new Matrix4f().translate(g.pos.x, g.pos.y + g.jumpY, g.pos.z).rotateY(g.yaw).translate(-0.34f, 1.05f, 0.32f).scale(0.8f));
        for (Net.Remote r : g.net.remotes.values()) {
            if (!r.outside() || r.pos.distance(cam) > range) continue;
            Vector3f at = new Vector3f(r.pos).add(0, r.jump, 0);
            // Remotes are drawn by character: cat, plush, or a person model capped at 3.
            if (r.ch == 4) { if (r.cat != null) r.cat.draw(f, g.time); }
            else if (r.ch == 5) g.npc.drawPlushAt(f, at, r.yaw, r.phase, r.speed);
            else g.npc.drawCharacter(f, Math.min(r.ch, 3), at, r.yaw, r.phase, r.speed, 0);
            // Only person characters carry a weapon mesh.
            if (!r.holstered && r.ch < 4)
                f.accept(wHeld[Math.min(r.weapon, 5)], new Matrix4f().translate(at).rotateY(r.yaw).translate(-0.34f, 1.05f, 0.32f).scale(0.8f));
            if (!shadow && r.beamT > 0) beamAt(f, r.b0, r.b1);
        }
        // The shadow pass stops here, before shots, beams and explosions.
        if (shadow) return;
        for (Shot s : shots) {
            if (s.boom) {
                // An explosion grows from 0.6 to 4.6 scale over its 0.45 s.
                float k = 1 - s.ttl / 0.45f;
                f.accept(boomMesh, new Matrix4f().translate(s.pos).scale(0.6f + k * 4));
            } else if (s.visual) beamAt(f, s.pos, s.vel);
            else {
                Vector3f v = new Vector3f(s.vel);
                Matrix4f m = new Matrix4f().translate(s.pos);
                // Points the mesh along velocity; a vertical shot uses x as the up reference,
                // since y would be parallel.
                if (v.lengthSquared() > 0.01f) m.rotateTowards(v.normalize(), Math.abs(v.y) > 0.99f ? new Vector3f(1, 0, 0) : new Vector3f(0, 1, 0));
                // Enemy blobs (w = −1) use mesh 6.
                f.accept(proj[s.w < 0 ? 6 : s.w], m);
            }
        }
    }

    /** Луч от a до b. */
    void beamAt(BiConsumer<Gl.Mesh, Matrix4f> f, Vector3f a, Vector3f b) {
        Vector3f dir = new Vector3f(b).sub(a);
        float len = dir.length();
        // beamMesh spans z 0..1, so scaling z by len stretches it from a to b.
        if (len > 0.01f) f.accept(beamMesh, new Matrix4f().translate(a)
                .rotateTowards(dir.div(len), Math.abs(dir.y) > 0.99f ? new Vector3f(1, 0, 0) : new Vector3f(0, 1, 0)).scale(0.05f, 0.05f, len));
    }

    void drawEnemy(BiConsumer<Gl.Mesh, Matrix4f> f, Enemy e) {
        // Hit flash picks the white mesh copy.
        int t = e.type, fl = e.hitT > 0 ? 1 : 0;
        // The death pose goes from 0 to 1 over 0.8 s.
        float die = e.dieT >= 0 ? Math.min(1, e.dieT / 0.8f) : 0;
        if (t == 4) {   // Алго парит, ядро крутится, вокруг летают блоки данных
            // Type 4 bobs by 0.3 m and sinks 6 m as it dies.
            Matrix4f base = new Matrix4f().translate(e.pos.x, e.pos.y + (float) Math.sin(e.t * 1.7f) * 0.3f - die * 6, e.pos.z).rotateY(e.yaw);
            f.accept(eBody[4][fl], new Matrix4f(base).rotateY(e.t * 0.8f).scale(1 - die * 0.5f));
            f.accept(eArm[4][fl], new Matrix4f(base).rotateZ((float) Math.sin(e.t) * 0.25f));
            // Four cubes orbit 4.6 m out, bobbing and spinning.
            for (int i = 0; i < 4; i++)
                f.accept(eLeg[4][fl], new Matrix4f(base).rotateY(e.t * 2 + i * (float) Math.PI / 2).translate(4.6f, (float) Math.sin(e.t * 3 + i) * 0.8f, 0).rotateX(e.t * 3));
            return;
        }
        // Stride swing grows with speed up to 2.5 m/s.
        float amp = Math.min(1, e.speed / 2.5f), sw = (float) Math.sin(e.phase) * 0.6f * amp;
        float bob = (float) Math.abs(Math.sin(e.phase)) * 0.05f * amp + (float) Math.sin(e.t * 2) * 0.01f;
        // позирующий враг разводит руки, атакующий замахивается
        float arms = e.passive ? 0.6f + (float) Math.sin(e.t * 1.3f) * 0.15f : e.atkT > 0 ? 2.2f * e.atkT / 0.45f : 0;
        // Dying enemies tip back up to 1.45 rad.
        Matrix4f base = new Matrix4f().translate(e.pos).rotateY(e.yaw).rotateX(-die * 1.45f);
        f.accept(eBody[t][fl], new Matrix4f(base).translate(0, bob, 0));
        for (int i = -1; i <= 1; i += 2) {
            // i = −1 and +1 mirror the limbs; legs swing opposite each other.
            f.accept(eLeg[t][fl], new Matrix4f(base).translate(i * E_HIP[t], E_LEG[t] + bob, 0).rotateX(i * sw));
            f.accept(eArm[t][fl], new Matrix4f(base).translate(i * E_SHX[t], E_SHY[t] + bob, 0)
                    .rotateZ(i * (e.passive ? 0.5f : 0.12f)).rotateX(-i * sw * 0.8f - arms));
        }
    }

    /** Оружие в руке у камеры; в мире, без отдельной очистки глубины. */
    void drawViewModel(BiConsumer<Gl.Mesh, Matrix4f> f) {
        // The view model is drawn only in first person, armed, alive and not riding.
        if (mode == 0 || holstered || !canFireVisual() || g.thirdPerson || g.ride != 0 || deadT > 0) return;
        // Recoil follows cooldown left: right after a shot fireCd equals W_COOL, giving 0.06 m.
        float kick = Math.max(0, fireCd / W_COOL[weapon]) * 0.06f, bob = (float) Math.sin(g.walkPhase) * 0.012f * Math.min(1, g.speedNow / 4);
        f.accept(wHeld[weapon], new Matrix4f().translate(g.camPos).rotateY(g.yaw).rotateX(-g.pitch)
                .translate(-0.22f, -0.2f + bob, 0.45f - kick).rotateX(kick * 3).scale(0.45f));
    }

    /** Векторная иконка оружия для кнопок и панелей; зависит только от номера. */
    static void weaponIcon(Graphics2D d, int weapon, float cx, float cy, float size) {
        // The caller's stroke is saved and restored at the end.
        BasicStroke st = (BasicStroke) d.getStroke();
        float r = size;
        switch (weapon) {
            case 0 -> {   // снежок
                d.setColor(new Color(0xEAF4FF)); d.fill(new Ellipse2D.Float(cx - r * .7f, cy - r * .7f, r * 1.4f, r * 1.4f));
                d.setColor(new Color(0xA9C8F0)); d.fill(new Ellipse2D.Float(cx - r * .1f, cy - r * .05f, r * .5f, r * .45f));
            }
            case 1 -> {   // пряник-человечек с глазурью
                d.setColor(new Color(0xB8692E));
                d.fill(new Ellipse2D.Float(cx - r * .32f, cy - r * .95f, r * .64f, r * .64f));
                d.fill(new RoundRectangle2D.Float(cx - r * .4f, cy - r * .4f, r * .8f, r * .9f, r * .3f, r * .3f));
                d.setStroke(new BasicStroke(r * .26f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                d.draw(new java.awt.geom.Line2D.Float(cx - r * .75f, cy - r * .25f, cx + r * .75f, cy - r * .25f));
                d.draw(new java.awt.geom.Line2D.Float(cx - r * .25f, cy + r * .4f, cx - r * .45f, cy + r * .9f));
                d.draw(new java.awt.geom.Line2D.Float(cx + r * .25f, cy + r * .4f, cx + r * .45f, cy + r * .9f));
                d.setColor(Color.WHITE);
                d.fill(new Ellipse2D.Float(cx - r * .08f, cy - r * .12f, r * .16f, r * .16f));
                d.fill(new Ellipse2D.Float(cx - r * .08f, cy + r * .15f, r * .16f, r * .16f));
            }
            case 2 -> {   // снежный пулемёт: ствол и барабан
                d.setColor(new Color(0x6C7A96)); d.fill(new RoundRectangle2D.Float(cx - r * .9f, cy - r * .22f, r * 1.8f, r * .44f, r * .2f, r * .2f));
                d.setColor(new Color(0x3A4560)); d.fill(new Ellipse2D.Float(cx - r * .55f, cy - r * .1f, r * .7f, r * .7f));
                d.setColor(new Color(0xEAF4FF));
                for (int i = 0; i < 3; i++) d.fill(new Ellipse2D.Float(cx + r * (.45f + i * .18f), cy - r * (.6f + i * .12f), r * .24f, r * .24f));
            }
            case 3 -> {   // сосулька
                Path2D p = new Path2D.Float();
                p.moveTo(cx - r * .9f, cy - r * .35f); p.lineTo(cx + r, cy + r * .05f); p.lineTo(cx - r * .9f, cy + r * .35f); p.closePath();
                d.setPaint(new GradientPaint(cx - r, cy, new Color(0xE8FBFF), cx + r, cy, new Color(0x5CC8FF)));
                d.fill(p);
            }
            case 4 -> {   // вайб-луч
                d.setColor(new Color(0x3A1466)); d.fill(new RoundRectangle2D.Float(cx - r * .9f, cy - r * .3f, r * 1.3f, r * .6f, r * .25f, r * .25f));
                d.setColor(new Color(0xA855F7)); d.fill(new Ellipse2D.Float(cx + r * .3f, cy - r * .3f, r * .6f, r * .6f));
                d.setStroke(new BasicStroke(r * .14f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                d.setColor(new Color(0xFF5FD2));
                Path2D z = new Path2D.Float();
                z.moveTo(cx + r * .1f, cy - r * .9f); z.lineTo(cx + r * .5f, cy - r * .45f); z.lineTo(cx + r * .25f, cy - r * .45f); z.lineTo(cx + r * .75f, cy);
                d.draw(z);
            }
            default -> {  // хлопушка с фитилём
                d.setColor(new Color(0xD6111E)); d.fill(new RoundRectangle2D.Float(cx - r * .35f, cy - r * .55f, r * .7f, r * 1.4f, r * .2f, r * .2f));
                d.setColor(new Color(0xFFD21F)); d.fill(new Rectangle2D.Float(cx - r * .35f, cy - r * .1f, r * .7f, r * .22f));
                d.setStroke(new BasicStroke(r * .1f));
                d.draw(new java.awt.geom.Line2D.Float(cx, cy - r * .55f, cx + r * .3f, cy - r * .85f));
                d.setColor(new Color(0xFFB020)); d.fill(new Ellipse2D.Float(cx + r * .18f, cy - r * 1.02f, r * .3f, r * .3f));
            }
        }
        d.setStroke(st);
    }

    // ===================== модели =====================
    /** Белая копия меша для вспышки попадания: тот же Builder, перекрашенный перед второй сборкой. */
    static Gl.Mesh[] flashPair(Gl.Builder b) {
        // The first build must come before the vertex edits, so index 0 keeps the original.
        Gl.Mesh m = b.build();
        // Edits four floats in every 11-float vertex record, then builds the second mesh.
        for (int i = 0; i < b.vn; i += 11) { b.v[i + 6] = 1; b.v[i + 7] = 0.85f; b.v[i + 8] = 0.85f; b.v[i + 9] = 2.2f; }
        return new Gl.Mesh[] {m, b.build()};
    }

    static Matrix4f at(float x, float y, float z) { return new Matrix4f().translate(x, y, z); }

    /** Нога или рука, висящая вниз от сустава. */
    static void limb(Gl.Builder b, float r, float len, float[] col, float[] end) {
        // The limb hangs down from the joint at the origin and ends with a box at −len.
        b.color(col[0], col[1], col[2]).mat(2).em(0).cyl(at(0, -len, 0), r, r * 1.1f, len, 10, true);
        b.color(end[0], end[1], end[2]).box(0, -len, r * 0.5f, r * 2.2f, r * 1.4f, r * 3.2f);
    }

    static void buildMeshes() {
        eBody = new Gl.Mesh[6][]; eLeg = new Gl.Mesh[6][]; eArm = new Gl.Mesh[6][];
        float[] black = {0.05f, 0.05f, 0.06f}, skin = {0.86f, 0.64f, 0.5f}, gold = {1f, 0.74f, 0.18f},
                white = {0.92f, 0.92f, 0.9f}, purple = {0.36f, 0.12f, 0.62f};
        // One set of builders per type; all three become flash pairs.
        for (int t = 0; t < 6; t++) {
            Gl.Builder b = new Gl.Builder(), l = new Gl.Builder(), a = new Gl.Builder();
            switch (t) {
                case 0 -> {   // «67»: две цифры на ножках, с глазами
                    b.color(1f, 0.45f, 0.1f).mat(2).em(0.4f);
                    Matrix4f six = at(-0.3f, 0.55f, 0);
                    b.box(new Matrix4f(six).translate(-0.185f, 0.45f, 0).scale(0.13f, 0.9f, 0.22f));
                    b.box(new Matrix4f(six).translate(0, 0.835f, 0).scale(0.5f, 0.13f, 0.22f));
                    b.box(new Matrix4f(six).translate(0, 0.45f, 0).scale(0.5f, 0.13f, 0.22f));
                    b.box(new Matrix4f(six).translate(0, 0.065f, 0).scale(0.5f, 0.13f, 0.22f));
                    b.box(new Matrix4f(six).translate(0.185f, 0.26f, 0).scale(0.13f, 0.45f, 0.22f));
                    b.color(0.55f, 0.2f, 1f);
                    Matrix4f seven = at(0.3f, 0.55f, 0);
                    b.box(new Matrix4f(seven).translate(0, 0.835f, 0).scale(0.5f, 0.13f, 0.22f));
                    b.box(new Matrix4f(seven).translate(0.04f, 0.42f, 0).rotateZ(-0.33f).scale(0.13f, 0.86f, 0.22f));
                    for (float ex : new float[] {-0.3f, 0.34f}) {
                        b.color(1, 1, 1).em(0).sphere(at(ex - 0.06f, 1.33f, 0.13f).scale(0.07f), 10, 6);
                        b.sphere(at(ex + 0.07f, 1.33f, 0.13f).scale(0.07f), 10, 6);
                        b.color(0, 0, 0).sphere(at(ex - 0.06f, 1.33f, 0.19f).scale(0.035f), 8, 5);
                        b.sphere(at(ex + 0.07f, 1.33f, 0.19f).scale(0.035f), 8, 5);
                    }
                    limb(l, 0.06f, 0.55f, black, new float[] {0.9f, 0.9f, 0.9f});
                    limb(a, 0.045f, 0.45f, new float[] {1f, 0.45f, 0.1f}, white);
                }
                case 1 -> {   // охранник: чёрный костюм, очки, наушник
                    b.color(0.08f, 0.08f, 0.1f).mat(2).box(0, 1.2f, 0, 0.62f, 0.72f, 0.36f);
                    b.color(0.95f, 0.95f, 0.95f).box(0, 1.32f, 0.17f, 0.14f, 0.44f, 0.04f);
                    b.color(0.1f, 0.1f, 0.1f).box(0, 1.25f, 0.19f, 0.05f, 0.3f, 0.02f);
                    b.color(skin[0], skin[1], skin[2]).cyl(at(0, 1.55f, 0), 0.08f, 0.08f, 0.12f, 8, false);
                    b.sphere(at(0, 1.8f, 0).scale(0.17f, 0.2f, 0.18f), 14, 10);
                    b.color(0.02f, 0.02f, 0.02f).mat(4).box(0, 1.83f, 0.15f, 0.3f, 0.07f, 0.05f);
                    b.color(0.8f, 0.8f, 0.85f).box(0.17f, 1.78f, 0, 0.03f, 0.06f, 0.04f);
                    limb(l, 0.085f, 0.85f, black, black);
                    limb(a, 0.07f, 0.68f, new float[] {0.08f, 0.08f, 0.1f}, skin);
                }
                case 2 -> {   // Эль Патрон: белый костюм, золотая цепь, усы, широкая шляпа
                    b.color(white[0], white[1], white[2]).mat(2).box(0, 1.45f, 0, 0.86f, 0.9f, 0.5f);
                    b.color(0.08f, 0.08f, 0.1f).box(0, 1.62f, 0.24f, 0.26f, 0.5f, 0.04f);
                    b.color(gold[0], gold[1], gold[2]).mat(4).em(1.4f);
                    for (int i = 0; i < 9; i++) {
                        double ang = Math.PI * (0.15 + 0.7 * i / 8.0);
                        b.sphere(at((float) Math.cos(ang) * 0.26f, 1.78f - (float) Math.sin(ang) * 0.3f, 0.27f).scale(0.045f), 8, 5);
                    }
                    b.color(skin[0] * 0.85f, skin[1] * 0.8f, skin[2] * 0.75f).em(0).mat(2).cyl(at(0, 1.9f, 0), 0.1f, 0.1f, 0.12f, 8, false);
                    b.sphere(at(0, 2.17f, 0).scale(0.21f, 0.24f, 0.22f), 14, 10);
                    b.color(0.06f, 0.04f, 0.03f).box(0, 2.08f, 0.2f, 0.24f, 0.05f, 0.05f);
                    b.color(white[0], white[1], white[2]).cyl(at(0, 2.3f, 0), 0.62f, 0.62f, 0.04f, 20, true);
                    b.cyl(at(0, 2.33f, 0), 0.22f, 0.18f, 0.26f, 16, true);
                    b.color(0.1f, 0.1f, 0.1f).cyl(at(0, 2.34f, 0), 0.225f, 0.22f, 0.06f, 16, false);
                    limb(l, 0.11f, 1f, white, new float[] {0.3f, 0.18f, 0.1f});
                    limb(a, 0.09f, 0.8f, white, skin);
                }
                case 3 -> {   // Голда: золотой великан в короне, глаза горят
                    b.color(gold[0], gold[1], gold[2]).mat(4).em(0.5f).box(0, 2.45f, 0, 1.6f, 1.7f, 0.9f);
                    b.color(0.8f, 0.55f, 0.1f).box(0, 1.7f, 0, 1.2f, 0.3f, 0.8f);
                    b.color(gold[0], gold[1], gold[2]).sphere(at(0, 3.75f, 0).scale(0.5f, 0.55f, 0.5f), 16, 12);
                    b.color(1f, 0.3f, 0.1f).em(6).sphere(at(-0.18f, 3.8f, 0.44f).scale(0.08f), 8, 6);
                    b.sphere(at(0.18f, 3.8f, 0.44f).scale(0.08f), 8, 6);
                    b.color(1f, 0.85f, 0.3f).em(2).cyl(at(0, 4.12f, 0), 0.42f, 0.44f, 0.16f, 16, false);
                    for (int i = 0; i < 6; i++) b.prism(new Matrix4f().rotateY(i * (float) Math.PI / 3).translate(0, 4.28f, 0.4f), 0.16f, 0.06f, 0.28f);
                    limb(l, 0.24f, 1.6f, gold, new float[] {0.6f, 0.4f, 0.08f});
                    limb(a, 0.2f, 1.5f, gold, gold);
                }
                case 4 -> {   // Алго: светящийся октаэдр с глазом, кольцо, кубики данных
                    b.color(0.45f, 0.15f, 0.95f).mat(4).em(3).octa(new Matrix4f().scale(2.2f));
                    b.color(1, 1, 1).em(9).sphere(at(0, 0.2f, 1.9f).scale(0.44f), 12, 8);
                    b.color(0, 0, 0).em(0).sphere(at(0, 0.2f, 2.24f).scale(0.18f), 8, 6);
                    // For type 4 the arm builder holds the ring and the leg builder a cube, which
                    // drawEnemy uses for the orbiting blocks.
                    a.color(0.2f, 0.9f, 1f).mat(4).em(4).cyl(at(0, -0.1f, 0), 3.5f, 3.5f, 0.2f, 32, false);
                    l.color(0.2f, 0.9f, 1f).mat(4).em(5).box(0, 0, 0, 0.7f, 0.7f, 0.7f);
                }
                default -> {  // King: мантия, плащ, корона, борода
                    b.color(purple[0], purple[1], purple[2]).mat(2).cyl(at(0, 0.8f, 0), 0.6f, 0.45f, 1.5f, 18, true);
                    b.color(0.75f, 0.08f, 0.12f).box(0, 1.45f, -0.5f, 1.1f, 1.5f, 0.06f);
                    b.color(gold[0], gold[1], gold[2]).em(1).cyl(at(0, 1.6f, 0), 0.5f, 0.5f, 0.1f, 18, false);
                    b.color(skin[0], skin[1], skin[2]).em(0).sphere(at(0, 2.55f, 0).scale(0.3f, 0.34f, 0.3f), 14, 10);
                    b.color(0.55f, 0.55f, 0.58f).box(0, 2.35f, 0.2f, 0.34f, 0.3f, 0.16f);
                    b.color(gold[0], gold[1], gold[2]).mat(4).em(2.5f).cyl(at(0, 2.8f, 0), 0.3f, 0.33f, 0.18f, 16, false);
                    for (int i = 0; i < 5; i++) b.prism(new Matrix4f().rotateY(i * 1.2566f).translate(0, 2.97f, 0.29f), 0.14f, 0.05f, 0.22f);
                    b.color(0.9f, 0.1f, 0.3f).em(5).sphere(at(0, 2.9f, 0.33f).scale(0.05f), 8, 6);
                    limb(l, 0.11f, 0.9f, new float[] {0.15f, 0.08f, 0.25f}, black);
                    limb(a, 0.11f, 0.85f, purple, gold);
                }
            }
            eBody[t] = flashPair(b); eLeg[t] = flashPair(l); eArm[t] = flashPair(a);
        }
        // оружие в руке: ствол смотрит в +z
        wHeld = new Gl.Mesh[6];
        // Each held weapon starts with a fist box, then adds its own shape.
        for (int w = 0; w < 6; w++) {
            Gl.Builder b = new Gl.Builder();
            b.color(skin[0], skin[1], skin[2]).mat(2).box(0, -0.03f, -0.02f, 0.09f, 0.08f, 0.12f);
            switch (w) {
                case 0 -> b.color(0.93f, 0.96f, 1f).mat(1).sphere(at(0, 0.04f, 0.05f).scale(0.07f), 12, 8);
                case 1 -> b.color(0.72f, 0.4f, 0.17f).mat(5).cyl(new Matrix4f().translate(0, 0.04f, 0.05f).rotateX(1.5708f), 0.08f, 0.08f, 0.025f, 14, true);
                case 2 -> {
                    b.color(0.42f, 0.48f, 0.6f).mat(4).box(0, 0.05f, 0.12f, 0.08f, 0.08f, 0.36f);
                    b.color(0.23f, 0.27f, 0.38f).cyl(new Matrix4f().translate(-0.05f, 0.0f, 0.08f).rotateZ(1.5708f), 0.07f, 0.07f, 0.1f, 14, true);
                }
                case 3 -> b.color(0.75f, 0.95f, 1f).mat(4).em(0.6f).cyl(new Matrix4f().translate(0, 0.05f, 0).rotateX(1.5708f), 0.04f, 0.002f, 0.42f, 8, true);
                case 4 -> {
                    b.color(0.22f, 0.08f, 0.4f).mat(4).box(0, 0.05f, 0.1f, 0.09f, 0.1f, 0.3f);
                    b.color(0.66f, 0.33f, 0.97f).em(6).sphere(at(0, 0.05f, 0.27f).scale(0.045f), 10, 6);
                }
                default -> {
                    b.color(0.84f, 0.07f, 0.12f).mat(4).cyl(new Matrix4f().translate(0, 0.05f, -0.02f).rotateX(1.5708f), 0.05f, 0.05f, 0.3f, 12, true);
                    b.color(1f, 0.82f, 0.12f).box(0, 0.05f, 0.12f, 0.105f, 0.105f, 0.04f);
                }
            }
            wHeld[w] = b.build();
        }
        // снаряды: 0..5 — оружие игрока, 6 — вражеский сгусток
        proj = new Gl.Mesh[7];
        // Colours by mesh index: 0..5 for weapons, 6 for the enemy blob.
        float[][] pc = {{0.95f, 0.97f, 1f}, {0.72f, 0.4f, 0.17f}, {0.95f, 0.97f, 1f}, {0.7f, 0.95f, 1f}, {0.66f, 0.33f, 0.97f}, {0.9f, 0.1f, 0.15f}, {1f, 0.7f, 0.15f}};
        for (int i = 0; i < 7; i++) {
            Gl.Builder b = new Gl.Builder();
            // The blob glows strongest, the icicle slightly.
            b.color(pc[i][0], pc[i][1], pc[i][2]).mat(i == 0 || i == 2 ? 1 : 4).em(i == 6 ? 6 : i == 3 ? 1 : 0);
            if (i == 3) b.cyl(new Matrix4f().translate(0, 0, -0.25f).rotateX(1.5708f), 0.04f, 0.002f, 0.5f, 8, true);
            else if (i == 1) b.cyl(new Matrix4f().rotateX(1.5708f), 0.1f, 0.1f, 0.03f, 12, true);
            else b.sphere(new Matrix4f().scale(i == 2 ? 0.07f : i == 5 ? 0.1f : i == 6 ? 0.22f : 0.11f), 10, 6);
            proj[i] = b.build();
        }
        // The box is centred at z 0.5 with size 1, so it spans 0..1.
        beamMesh = new Gl.Builder().color(0.8f, 0.45f, 1f).mat(0).em(9).box(0, 0, 0.5f, 1, 1, 1).build();
        boomMesh = new Gl.Builder().color(1f, 0.55f, 0.15f).mat(0).em(7).sphere(new Matrix4f(), 16, 10).build();
        // будка арсенала: стойка, крыша, вывеска «АРСЕНАЛ»
        Gl.Builder b = new Gl.Builder();
        // A 3.2 × 2.2 footprint, matching keepOutOfBooth's 1.6 and 1.1 half sizes.
        b.color(0.2f, 0.1f, 0.32f).mat(5).box(0, 0.55f, 0, 3.2f, 1.1f, 2.2f);
        b.color(0.12f, 0.06f, 0.2f).box(0, 1.9f, -0.9f, 3.2f, 1.6f, 0.3f);
        b.color(0.3f, 0.15f, 0.45f).box(-1.5f, 1.9f, 0, 0.12f, 1.6f, 2.2f);
        b.box(1.5f, 1.9f, 0, 0.12f, 1.6f, 2.2f);
        b.color(0.85f, 0.9f, 1f).mat(1).box(0, 2.8f, 0, 3.5f, 0.25f, 2.5f);
        b.color(0.66f, 0.33f, 0.97f).mat(0).em(5).box(0, 1.12f, 1.05f, 3.1f, 0.06f, 0.06f);
        b.tquad(new Matrix4f().translate(0, 2.35f, 1.12f).scale(3f, 0.7f, 1), Atlas.tile(6), 3);
        b.tquad(new Matrix4f().translate(0, 2.35f, -1.07f).rotateY((float) Math.PI).scale(3f, 0.7f, 1), Atlas.tile(6), 3);
        booth = b.build();
        // разлом: светящаяся трещина во времени и табличка «РАЗЛОМ 2026»
        Gl.Builder r = new Gl.Builder();
        // Each row is a segment (x0, y0, x1, y1) of the zigzag crack.
        float[][] seg = {{0, 0, 0.25f, 0.7f}, {0.25f, 0.7f, -0.15f, 1.4f}, {-0.15f, 1.4f, 0.2f, 2.1f}, {0.2f, 2.1f, -0.1f, 2.8f}, {-0.1f, 2.8f, 0.05f, 3.4f}};
        // The first pass is a thin bright core and the second a wide dim glow.
        for (int k = 0; k < 2; k++)
            for (float[] q : seg) {
                float dx = q[2] - q[0], dy = q[3] - q[1], len = (float) Math.hypot(dx, dy);
                if (k == 0) r.color(1f, 0.55f, 1f).mat(0).em(9); else r.color(0.5f, 0.15f, 1f).em(2.5f);
                // Boxes are centred on the segment and rotated to lie along it.
                r.box(new Matrix4f().translate((q[0] + q[2]) / 2, (q[1] + q[3]) / 2, 0).rotateZ(-(float) Math.atan2(dx, dy))
                        .scale(k == 0 ? 0.09f : 0.5f, len + 0.05f, k == 0 ? 0.09f : 0.03f));
            }
        r.color(0.3f, 0.3f, 0.32f).mat(4).em(0).box(1.7f, 0.75f, 0, 0.08f, 1.5f, 0.08f);
        r.tquad(new Matrix4f().translate(1.7f, 1.65f, 0.06f).scale(1.4f, 0.7f, 1), Atlas.tile(7), 2);
        riftMesh = r.build();
        scarf = new Gl.Builder().color(0.55f, 0.1f, 0.22f).mat(2).sphere(at(0, 1.71f, -0.035f).scale(0.118f, 0.132f, 0.125f), 14, 10)
                .sphere(at(0, 1.56f, 0.08f).scale(0.04f), 8, 6).build();
    }

    // ===================== кооператив =====================
    static float lerpAng(float a, float b, float k) {
        // Takes the shortest way round. Example: a = 3.0, b = −3.0 wraps the difference to +0.28
        // rad instead of −6.0.
        return a + (float) Math.atan2(Math.sin(b - a), Math.cos(b - a)) * k;
    }
    /** Снимок мира хоста для гостей: враги, босс, вражеские снаряды. */
    Net.Msg netWorld(Net.Msg m) {
        // The enemy count goes as a short, then one record per enemy.
        m.sh(enemies.size());
        for (Enemy e : enemies)
            m.i(e.id).b(e.type).v(e.pos).f(e.yaw).f(e.hp).f(e.maxHp)
                    .b((e.passive ? 1 : 0) | (e.ally ? 2 : 0) | (alive(e) ? 0 : 4) | (e.atkT > 0 ? 8 : 0) | (e.hitT > 0 ? 16 : 0));
        // −1 means no boss.
        m.i(boss != null && enemies.contains(boss) ? boss.id : -1);
        int k = 0;
        // Counts first, since the count precedes the shots.
        for (Shot s : shots) if (s.hostile && !s.remote) k++;
        m.sh(k);
        for (Shot s : shots) if (s.hostile && !s.remote) m.v(s.pos).v(s.vel);
        return m;
    }

    /** Гость: снимок хоста целиком читается до того, как что-то меняется. */
    void applyWorld(DataInputStream d) throws IOException {
        // Everything is read before state changes, so a failed read leaves the world as it was.
        List<Enemy> got = new ArrayList<>();
        for (int i = d.readShort(); i > 0; i--) {
            Enemy e = new Enemy();
            e.id = d.readInt();
            e.type = d.readUnsignedByte();
            e.to.set(d.readFloat(), d.readFloat(), d.readFloat());
            e.toYaw = d.readFloat();
            e.hp = d.readFloat();
            e.maxHp = d.readFloat();
            int bits = d.readUnsignedByte();
            e.passive = (bits & 1) != 0;
            e.ally = (bits & 2) != 0;
            // The dying bit starts the death timer.
            e.dieT = (bits & 4) != 0 ? 0 : -1;
            // The attack bit gives a fresh 0.3 s swing.
            e.atkT = (bits & 8) != 0 ? 0.3f : 0;
            e.hitT = (bits & 16) != 0 ? 0.12f : 0;
            got.add(e);
        }
        int bossId = d.readInt();
        List<Shot> hs = new ArrayList<>();
        for (int i = d.readShort(); i > 0; i--) {
            Shot s = new Shot();
            s.pos.set(d.readFloat(), d.readFloat(), d.readFloat());
            s.vel.set(d.readFloat(), d.readFloat(), d.readFloat());
            s.w = -1;
            s.ttl = 0.3f;
            s.hostile = s.remote = true;
            hs.add(s);
        }
        Map<Integer, Enemy> old = new HashMap<>();
        for (Enemy e : enemies) old.put(e.id, e);
        enemies.clear();
        boss = null;
        for (Enemy n : got) {
            // Existing objects are reused to keep their eased position and timers.
            Enemy e = old.get(n.id);
            // New enemies appear directly at the snapshot position.
            if (e == null) { e = n; e.pos.set(n.to); e.yaw = n.toYaw; }
            else {
                e.to.set(n.to); e.toYaw = n.toYaw; e.hp = n.hp; e.maxHp = n.maxHp; e.passive = n.passive; e.ally = n.ally;
                // Death starts once; a running timer is not reset.
                if (n.dieT >= 0 && e.dieT < 0) e.dieT = 0;
                e.atkT = Math.max(e.atkT, n.atkT);
                e.hitT = Math.max(e.hitT, n.hitT);
            }
            enemies.add(e);
            if (e.id == bossId) boss = e;
        }
        // All hostile shots are replaced by the snapshot's, which live 0.3 s unless refreshed.
        shots.removeIf(s -> s.hostile);
        shots.addAll(hs);
    }

    /** Состояние сюжета раз в секунду: шаг, вайб, доставки, титры, флаги и оружие. */
    Net.Msg netState(Net.Msg m) {
        // Layout: mode, step, vibe, deliveries, order flag and point, credits, flags, weapon bits.
        m.b(mode).sh(cur).i(vibe).i(deliveries).b(order != null ? 1 : 0);
        if (order != null) m.v(order);
        m.f(creditsT).sh(flags.size());
        for (String f : flags) m.s(f);
        return m.b(owned);
    }

    void applyState(DataInputStream d) throws IOException {
        // The mode byte is read to keep the stream aligned, and ignored.
        d.readUnsignedByte();                           // режим гость знает со старта
        int c = d.readShort(), v = d.readInt(), dl = d.readInt();
        Vector3f o = d.readUnsignedByte() == 1 ? new Vector3f(d.readFloat(), d.readFloat(), d.readFloat()) : null;
        float cr = d.readFloat();
        List<String> fl = new ArrayList<>();
        for (int i = d.readShort(); i > 0; i--) fl.add(d.readUTF());
        int ow = d.readUnsignedByte();
        cur = c; vibe = v; deliveries = dl; order = o;
        // Credits start only if the host began them under 1.5 s ago and none run here.
        if (cr >= 0 && cr < 1.5f && creditsT < 0) creditsT = cr;   // титры только что начались у хоста
        flags.clear();
        flags.addAll(fl);
        // Bits are ORed, so weapons the guest already has are kept.
        owned |= ow;
        // The chapter card shows when the host's step enters a new chapter.
        if (mode == 1 && cur < steps.size() && curStep().ch != shownCh) { shownCh = curStep().ch; chapterT = 0; }
    }

    /** Открытая реплика хоста: гость видит её, но выбирает хост. */
    Net.Msg netDialog(Net.Msg m) {
        // A single 0 byte means no open line.
        if (!dialogOpen()) return m.b(0);
        Line l = dq.get(di);
        m.b(1).s(l.who).s(l.text).b(l.opts.size());
        for (String o : l.opts) m.s(o);
        // Typing time is sent so the guest's typewriter matches.
        return m.f(typeT);
    }

    /**
     * Changes whenever the queue length, index or text changes; empty when closed.
     */
    String dialogKey() { return dialogOpen() ? dq.size() + "/" + di + "/" + dq.get(di).text : ""; }

    void applyDialog(DataInputStream d) throws IOException {
        Line l = null;
        float t = 0;
        if (d.readUnsignedByte() == 1) {
            l = new Line(d.readUTF(), d.readUTF());
            // Answers arrive without vibe or action; the guest cannot pick them in drawDialog.
            for (int i = d.readUnsignedByte(); i > 0; i--) l.opt(d.readUTF(), 0, null);
            t = d.readFloat();
        }
        dq.clear();
        di = 0;
        // The guest's queue holds only the host's current line.
        if (l != null) { dq.add(l); typeT = t; }
    }

    /** Хост: попадание гостя по врагу id. */
    void netHit(int id, float dmg) {
        // Iterates a copy of the list.
        for (Enemy e : new ArrayList<>(enemies)) if (e.id == id) hurt(e, dmg);
    }

    /** Снаряд другого игрока (boom — взрыв хлопушки в точке from). */
    void netShot(int weapon, boolean boom, Vector3f from, Vector3f to) {
        if (mode == 0) return;
        Shot s = new Shot();
        s.pos.set(from);
        // An explosion only shows and sounds; it deals no damage here.
        if (boom) { s.ttl = 0.45f; s.boom = true; g.synth.boom(); }
        else { s.vel.set(to); s.w = Math.min(weapon, 5); s.ttl = 3; s.remote = true; }
        shots.add(s);
    }

    /** Хост: спавн из меню гостя. */
    void netSpawn(int type, int count, float x, float z, float yaw) { spawnEnemyAt(type, count, x, z, yaw); }
}
