/*
 * Район 64: the night-city game on the PC, a sibling of VaibCraft. The city is an N×N grid of
 * 56-unit cells; every cell has a 12-unit road strip along its low x and its low z edge, so the
 * roads meet at nodes (i·56+6, j·56+6), and the rest of the cell is a block of houses, the plaza
 * with the New Year tree, or a small park. update runs walking, driving, traffic, police, racers,
 * the missions and the taxi job on screen 1 only and never touches GL; render draws the sky, the
 * static city mesh and every car and person into the target Vaibik binds; drawUi paints the menu,
 * HUD, dialogue, pause, map and mission result screens. Screen 0 is the menu, 1 play, 2 pause,
 * 3 the full map, 4 a mission result. GL objects are made in init(), never in the constructor.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import static org.lwjgl.opengl.GL33C.*;

/** «Район 64» — ночной город: пешком и на машине, поток, полиция, гонки, такси и 6 миссий. */
final class City {

    // ---------- город ----------
    /** Кварталов по стороне; дороги по нижним краям клеток и ещё одна по дальнему краю. */
    static final int N = 8;
    /**
     * SIZE is the span from 0 to the far edge of the last road: 8·56 + 12 = 460 m. LANE is how far
     * a lane centre sits to one side of a road's centre line, which runs at i·56 + 6.
     */
    static final float CELL = 56, ROAD = 12, LANE = 3, SIZE = N * CELL + ROAD;
    /** Клетка площади на сетке кварталов по 56 м. */
    static final int[] PLAZA = {3, 4};
    /** Направления 0 +x, 1 +z, 2 −x, 3 −z. */
    static final int[] DX = {1, 0, -1, 0}, DZ = {0, 1, 0, -1};
    /** Улицы вдоль z (по номеру столбца узлов) и вдоль x (по номеру ряда). */
    static final String[] COL_NAMES = {"Набережная", "Чапаева", "Радищева", "Вольская", "Рахова",
            "Соколовая", "Горная", "Астраханская", "Садовая"};
    /**
     * There are nine names per axis because there are N + 1 = 9 node rows and columns. spot() and
     * bigMap() index them by cell or node number.
     */
    static final String[] ROW_NAMES = {"Московская", "Кирова", "Горького", "Некрасова", "Советская",
            "Волжская", "Мичурина", "Пугачёва", "Шелковичная"};
    /**
     * Each entry is packed 0xRRGGBB. buildCity unpacks it with >> 16, >> 8 and & 255 and divides
     * each part by 255 to get shader colours.
     */
    static final int[] NEON = {0xFF3DC8, 0x30E0FF, 0xA855F7, 0xFFC070};

    /** Тип клетки: 0 дома, 1 площадь, 2 сквер. */
    final int[] kind = new int[N * N];
    /** Дома: {x0, z0, x1, z1, высота}. */
    final ArrayList<float[]> blds = new ArrayList<>();
    /** Препятствия по клеткам: прямоугольники домов и круги {x, z, r} (столбы, деревья, ёлка). */
    final float[][][] cellBox = new float[N * N][][], cellRound = new float[N * N][][];
    /** Фонари {x, y, z, r, g, b} и деревья {x, z, высота}. */
    final ArrayList<float[]> lamps = new ArrayList<>(), trees = new ArrayList<>();

    /** Машина города; x, z — её настоящее положение. */
    static final class Car {
        int ai;                          // 0 поток, 1 полиция в погоне, 2 гонщик, 3 игрок, 4 свободная
        float x, z;
        /**
         * top is the AI's cruising and top speed. drive() ignores it for the player's car and uses
         * 32 m/s instead; the yaw convention everywhere is forward = (sin yaw, cos yaw).
         */
        float yaw, speed, steer, top = 11;
        int look;                        // цвет Npc.CAR_COLORS
        boolean police;
        int ni, nj, dir;                 // следующий перекрёсток и куда едем
        int cp;                          // чекпоинт гонщика
        /**
         * off shifts a racer's checkpoint target by the same amount on both axes. stuckT and backT
         * drive the stuck-and-reverse logic in steerTo. waitT counts time blocked in traffic, and
         * a negative value is a grace window in which blocking is ignored.
         */
        float off, stuckT, backT, waitT;
        boolean nav;                     // полиция едет по перекрёсткам, а не прямо на игрока
    }

    /** Прохожий: идёт по тротуару вокруг квартала. */
    static final class Ped {
        /**
         * s is the distance walked along the 164 m loop around the cell (4 × 41). spd is signed,
         * so its sign gives the walking direction. downT is the time left lying down after being
         * hit, and fleeT is the time left running at triple speed after a horn.
         */
        float x, z, yaw, s, spd, downT, fleeT;
        /**
         * cell is the row-major cell index cz·N + cx that pedPlace uses to find the loop. look
         * picks one of the four pedestrian coats.
         */
        int cell, look;
    }

    int screen = 0;                      // 0 меню, 1 игра, 2 пауза, 3 карта, 4 итог миссии
    final ArrayList<Car> cars = new ArrayList<>();
    final ArrayList<Ped> peds = new ArrayList<>();
    Car car;                             // машина игрока, null — пешком
    /**
     * pos is the player's ground position. While driving it is overwritten from the car every
     * frame, so AI, markers and the camera can always read pos.
     */
    final Vector3f pos = new Vector3f();
    /**
     * A FIFO of {speaker, text} pairs. Only the head is drawn, and while any entry remains
     * update() freezes the world.
     */
    final List<String[]> dlg = new ArrayList<>();
    /**
     * stars runs 0..5. mission is the index of the current or next mission and ends at
     * M_NAME.length once all are passed. money is in roubles.
     */
    int stars, mission, money;
    boolean started;
    /**
     * Fixed seed for runtime spawning. layout() builds the city with its own Random(64), so spawn
     * calls never change the map.
     */
    final Random rnd = new Random(64);
    Synth ss;                            // последний Synth из update/drawUi

    // игрок и камера
    float pyaw, pvx, pvz, stepAcc, camYaw, camPitch = 0.3f, lookOff, lookT, shake;
    /**
     * eye and at are written only by camera() and read by render() for the view matrix.
     */
    final Vector3f eye = new Vector3f(), at = new Vector3f();
    /**
     * clock accumulates seconds on every screen and drives blinking and the menu fly-around. msgT
     * and radioT are the remaining display times of the toast and the radio banner.
     */
    float clock, msgT, radioT;
    String msg = "", radioName = "";
    int station = -1;                    // 0 выкл, 1..7 — Synth.TRACKS; −1 — ещё не знаем

    // розыск
    float heatT, arrestT, crimeT, spawnT, sirenT, engineT, shoveT;
    /**
     * Set by cop() during the car loop and cleared at the end of wanted(), so it means "seen by
     * some patrol this frame".
     */
    boolean seen;

    // миссии
    static final String[] M_NAME = {"Тачка Михалыча", "Горячие пряники", "Гонка у ёлки", "Хвост",
            "Ночная смена", "Новогодний рейс"};
    /**
     * Payouts indexed by mission number. pass() adds M_PAY[mission] before mission is incremented.
     */
    static final int[] M_PAY = {500, 800, 1500, 1200, 1000, 3000};
    /**
     * Time limits in seconds per mission, where 0 means untimed. missionStep fails the mission
     * once mT passes the limit, and objective() shows the seconds left.
     */
    static final float[] M_LIMIT = {0, 95, 0, 0, 0, 100};
    /**
     * Two briefing lines per mission. tryStartMission appends them to dlg, and the mission logic
     * only begins ticking once the player has read them, because update() returns early while a
     * dialog is open.
     */
    static final String[][][] M_BRIEF = {
        {{"Михалыч", "Выручай, сосед! Моя «девятка» стоит у тротуара, а мне в гараж не дойти — спина."},
         {"Михалыч", "Гараж на углу Соколовой и Кирова. Отгони аккуратно — заплачу 500 ₽."}},
        {{"Тётя Люба", "Пряники из пекарни на Горной остывают! Забери коробку."},
         {"Тётя Люба", "И вези на Мичурина, к внукам. Полторы минуты — потом зачерствеют."}},
        {{"Дэн", "Ночная гонка вокруг района: четыре поворота и обратно к ёлке."},
         {"Дэн", "Сначала отсчёт, потом газ в пол. Победителю 1 500 ₽."}},
        {{"Кирилл", "Надо, чтобы патрули отвлеклись от гаражей. Покатай их по району."},
         {"Кирилл", "Три звезды сразу. Уйди из виду — звёзды погаснут. Не попадись!"}},
        {{"Диспетчер", "Таксопарк «Волга» ищет водителя на ночь: отвези трёх пассажиров."},
         {"Диспетчер", "Первый уже сел. Адрес на экране, деньги — по прибытии."}},
        {{"Михалыч", "Полторы минуты до Нового года, а ёлку на площади без нас не зажгут!"},
         {"Михалыч", "Гони через весь район к площади. Патрули спешку не любят — держись."}},
    };
    /**
     * Marker positions in world metres, indexed by mission. The race marker is computed from the
     * plaza cell, at (3·56 + 28, 4·56 + 8.6) = (196, 232.6), which lies on the road along the
     * plaza's low-z edge.
     */
    final float[][] mStart = {{69.5f, 76}, {142, 181.5f}, {PLAZA[0] * CELL + 28, PLAZA[1] * CELL + 8.6f},
            {293.5f, 310}, {28, 125.5f}, {364, 405.5f}};
    /**
     * armed stops a marker from re-triggering every frame. After use it stays false until the
     * player is more than 8 m away, or until they get into a car.
     */
    boolean missionOn, armed = true, resOk;
    String resTitle = "", resText = "";
    /**
     * mT is the elapsed mission time, reset when the race actually starts. cdT is the race
     * countdown in seconds.
     */
    float mT, cdT;
    int cpi, rState;                     // гонка: 0 брифинг, 1 отсчёт, 2 едем
    /**
     * The checkpoint list of the running mission. cpi indexes the player's next checkpoint, and
     * each racer keeps its own c.cp into the same list.
     */
    final ArrayList<float[]> cps = new ArrayList<>();

    // такси
    boolean taxi;
    int fare, taxiDone, taxiBase, lastPay;   // fare: 0 нет, 1 ждёт на тротуаре, 2 в машине
    /**
     * tgX and tgZ are the current pickup or drop-off point. fareT is the time since the passenger
     * boarded. fareDist is the straight-line distance measured at boarding and is used for the
     * fare.
     */
    float tgX, tgZ, fareT, fareDist;
    String tgName = "";

    /**
     * Only the GL-free plan is built here. Meshes and shaders wait for init(), which needs a
     * current GL context.
     */
    City() {
        layout();
    }

    // ---------- план города (без GL) ----------
    private void layout() {
        // A local generator with the same seed as rnd but separate from it. This keeps the house
        // layout identical on every run, no matter how much rnd has been used.
        Random r = new Random(64);
        for (int cz = 0; cz < N; cz++)
            for (int cx = 0; cx < N; cx++) {
                // Cells are row-major: c = cz·N + cx. kind, cellBox and cellRound all share this
                // index.
                int c = cz * N + cx;
                ArrayList<float[]> box = new ArrayList<>(), round = new ArrayList<>();
                // The plaza cell is fixed. For every other cell, nextFloat is drawn (only then,
                // because the ternary short-circuits) and about 10% of cells become parks.
                kind[c] = cx == PLAZA[0] && cz == PLAZA[1] ? 1 : r.nextFloat() < 0.1f ? 2 : 0;
                // (bx, bz) is the cell origin. The road strips cover bx..bx+12 and bz..bz+12, and
                // the block starts at +12.
                float bx = cx * CELL, bz = cz * CELL;
                // фонари на тротуарах у обеих дорог клетки
                float[][] lp = {{bx + 44, bz + 13.2f}, {bx + 13.2f, bz + 44}};
                // Street lamps sit at y 6.8. buildCity and lights() test y > 6.9 to tell them from
                // the plaza lamp at 7. Each lamp also adds a 0.25 m round obstacle for push().
                for (float[] p : lp) { lamps.add(new float[]{p[0], 6.8f, p[1], 1f, 0.62f, 0.3f}); round.add(new float[]{p[0], p[1], 0.25f}); }
                // The building lot is the 38 m square from +15 to +53. That leaves a 3 m sidewalk
                // inside the 44 m block, which is where pedestrians and taxi spots go.
                float x0 = bx + 15, z0 = bz + 15, x1 = bx + 53, z1 = bz + 53;
                if (kind[c] == 0) {
                    // pat picks 1, 2 (split on x), 2 (split on z) or 4 houses. The split line mx
                    // or mz lies 31..37 m into the cell, with a 3 m alley either side (±1.5).
                    int pat = r.nextInt(4);
                    float mx = x0 + 16 + r.nextFloat() * 6, mz = z0 + 16 + r.nextFloat() * 6;
                    if (pat == 0) box.add(house(r, x0 + 1, z0 + 1, x1 - 1, z1 - 1));
                    else if (pat == 1) { box.add(house(r, x0, z0, mx - 1.5f, z1)); box.add(house(r, mx + 1.5f, z0, x1, z1)); }
                    else if (pat == 2) { box.add(house(r, x0, z0, x1, mz - 1.5f)); box.add(house(r, x0, mz + 1.5f, x1, z1)); }
                    else {
                        box.add(house(r, x0, z0, mx - 1.5f, mz - 1.5f)); box.add(house(r, mx + 1.5f, z0, x1, mz - 1.5f));
                        box.add(house(r, x0, mz + 1.5f, mx - 1.5f, z1)); box.add(house(r, mx + 1.5f, mz + 1.5f, x1, z1));
                    }
                } else if (kind[c] == 2) {
                    // Nine trees are scattered in the park at 3..35 m inside the lot. Each gets a
                    // drawable entry in trees and a 0.5 m trunk obstacle.
                    for (int i = 0; i < 9; i++) {
                        float tx = x0 + 3 + r.nextFloat() * 32, tz = z0 + 3 + r.nextFloat() * 32;
                        trees.add(new float[]{tx, tz, 4 + r.nextFloat() * 4}); round.add(new float[]{tx, tz, 0.5f});
                    }
                } else {
                    // The plaza's tree obstacle has radius 3.2 at cell + 34, the same spot where
                    // buildCity draws the big tree and drawMap draws its dot. A violet overhead
                    // light at y 7 goes with it.
                    round.add(new float[]{bx + 34, bz + 34, 3.2f});
                    lamps.add(new float[]{bx + 34, 7f, bz + 34, 0.9f, 0.35f, 1f});
                }
                // The per-cell lists are frozen into arrays so that push() and inHouse() can
                // iterate them cheaply every frame.
                cellBox[c] = box.toArray(new float[0][]);
                cellRound[c] = round.toArray(new float[0][]);
            }
    }

    /** Дом в прямоугольнике: высота панельки, изредка башня. */
    private float[] house(Random r, float x0, float z0, float x1, float z1) {
        // About 17% of houses are towers 30..53.8 m tall (30 + 7·3.4); the rest are 10..23.6 m.
        // The 3.4 step matches the storey height of the window grid in FS.
        float h = r.nextFloat() < 0.17f ? 30 + r.nextInt(8) * 3.4f : 10 + r.nextInt(5) * 3.4f;
        float[] b = {x0, z0, x1, z1, h};
        blds.add(b);
        return b;
    }

    /**
     * This gives the centre of the road crossing at node (i, j): node(1, 2) = (62, 118). i and j
     * may be 0..N inclusive.
     */
    static float[] node(int i, int j) { return new float[]{i * CELL + ROAD / 2, j * CELL + ROAD / 2}; }

    // ---------- новая игра ----------
    void startGame(boolean fresh) {
        // "Continue" keeps the current world and only returns to play. A new game, or the first
        // call, rebuilds everything below.
        if (!fresh && started) { screen = 1; return; }
        cars.clear(); peds.clear(); dlg.clear(); cps.clear();
        stars = 0; mission = 0; money = 500; missionOn = false; armed = true; taxi = false; fare = 0;
        taxiDone = lastPay = cpi = rState = 0; heatT = arrestT = crimeT = spawnT = 0; shake = 0; msgT = 0;
        car = null;
        // The player starts 8 m from the first mission marker at (69.5, 76), outside its 4 m
        // trigger radius, facing −z.
        pos.set(69.5f, 0, 84); pyaw = (float) Math.PI; pvx = pvz = 0;
        // поток
        for (int i = 0; i < 16; i++) { Car c = new Car(); c.look = i % Npc.CAR_COLORS.length; c.top = 10 + rnd.nextFloat() * 4; respawn(c, 25, 400); cars.add(c); }
        // свободные машины у тротуаров
        for (int i = 0; i < 7; i++) {
            // Parked cars go onto a random cell's road strip near the curb: along z at x + 11
            // facing −z, or along x at z + 1 facing −x, 18..48 m from the corner.
            int cx = rnd.nextInt(N), cz = rnd.nextInt(N);
            float along = 18 + rnd.nextFloat() * 30;
            if (rnd.nextBoolean()) park(cx * CELL + 11, cz * CELL + along, (float) Math.PI, i + 2);
            else park(cx * CELL + along, cz * CELL + 1, -(float) Math.PI / 2, i + 2);
        }
        // «девятка» Михалыча у места старта — последняя свободная в списке
        park(67, 84, 0, 4);
        // Pedestrians pick any cell except parks, plaza included. Since s runs 0..164, they start
        // anywhere on the loop, walking either way at 1.1..1.6 m/s.
        for (int i = 0; i < 36; i++) {
            Ped p = new Ped();
            do p.cell = rnd.nextInt(N * N); while (kind[p.cell] == 2);
            p.s = rnd.nextFloat() * 164; p.spd = (rnd.nextBoolean() ? 1 : -1) * (1.1f + rnd.nextFloat() * 0.5f);
            p.look = i % 4; pedPlace(p);
            peds.add(p);
        }
        // These two lines are shown before play can begin, because update() holds the world still
        // while dlg is not empty.
        dlg.add(new String[]{"Михалыч", "О, сосед! Ночь, снег, а район не спит. Подойди-ка к розовому маркеру рядом."});
        dlg.add(new String[]{"Подсказка", "WASD — идти, F — сесть в машину, M — карта, Esc — пауза. Enter или клик — дальше."});
        started = true; screen = 1;
        camYaw = pyaw; camPitch = 0.3f; lookOff = 0;
        // Snap the camera so the first frame does not swing in from the old camera position.
        camera(1, true);
    }

    /**
     * ai 4 marks a free car: render draws it with the carOff meshes, and update only lets it coast
     * to a stop.
     */
    private void park(float x, float z, float yaw, int look) {
        Car c = new Car(); c.ai = 4; c.x = x; c.z = z; c.yaw = yaw; c.look = look % Npc.CAR_COLORS.length;
        cars.add(c);
    }

    /** Ставит машину потока на случайный перекрёсток на расстоянии lo..hi от игрока. */
    private void respawn(Car c, float lo, float hi) {
        // Up to 80 random node and direction picks. Tries 70..79 ignore the lo..hi distance band,
        // and police drop the "ahead of the camera" rule from try 40 on. If every try fails the
        // grid check, the car keeps its previous state.
        for (int k = 0; k < 80; k++) {
            // i and j run over all nodes 0..N. The direction must lead to a neighbour node,
            // otherwise the car would head off the map.
            int i = rnd.nextInt(N + 1), j = rnd.nextInt(N + 1), d = rnd.nextInt(4);
            if (!inGrid(i + DX[d], j + DZ[d])) continue;
            float[] p = node(i, j);
            float dd = dist(p[0], p[1], pos.x, pos.z);
            if (k < 70 && (dd < lo || dd > hi)) continue;
            // патруль сначала ищет место впереди, чтобы выехать навстречу
            if (c.police && k < 40 && (p[0] - pos.x) * Math.sin(camYaw) + (p[1] - pos.z) * Math.cos(camYaw) < dd * 0.5f) continue;
            // A patrol then re-aims toward whichever in-grid neighbour node lies closest to the
            // player. The spawn offset below still uses that final direction d.
            if (c.police)
                for (int e = 0; e < 4; e++) {
                    if (!inGrid(i + DX[e], j + DZ[e])) continue;
                    float[] q = node(i + DX[e], j + DZ[e]), r = node(i + DX[d], j + DZ[d]);
                    if (dist(q[0], q[1], pos.x, pos.z) < dist(r[0], r[1], pos.x, pos.z)) d = e;
                }
            // ai is reset to traffic here. wanted() sets ai to 1 afterwards for new patrols, and
            // the next node is the one in direction d.
            c.ai = 0; c.dir = d; c.ni = i + DX[d]; c.nj = j + DZ[d];
            float t = 14 + rnd.nextFloat() * 30;
            // The car is placed 14..44 m past the node along direction d, which stays short of the
            // next node 56 m away. It is shifted LANE sideways with the same −DZ, +DX formula that
            // traffic() uses for its target, so it starts in its lane.
            c.x = p[0] + DX[d] * t - DZ[d] * LANE; c.z = p[1] + DZ[d] * t + DX[d] * LANE;
            // With forward = (sin yaw, cos yaw), atan2(DX, DZ) points the car along d: d = 0 (+x)
            // gives yaw π/2. It starts at 60% of its top speed so it does not sit still at spawn.
            c.yaw = (float) Math.atan2(DX[d], DZ[d]); c.speed = c.top * 0.6f; c.steer = 0;
            return;
        }
    }

    static boolean inGrid(int i, int j) { return i >= 0 && j >= 0 && i <= N && j <= N; }
    static float dist(float ax, float az, float bx, float bz) { return (float) Math.hypot(ax - bx, az - bz); }
    /**
     * Brings an angle into [−π, π] by whole turns, so steering errors such as wrap(3.0 − (−3.0)) ≈
     * −0.28 rad take the short way round.
     */
    static float wrap(float a) { while (a > Math.PI) a -= 2 * Math.PI; while (a < -Math.PI) a += 2 * Math.PI; return a; }
    static float clamp(float v, float lo, float hi) { return Math.max(lo, Math.min(hi, v)); }

    /**
     * Sets the banner text for 4 s. hud() fades it out during the last second.
     */
    void toast(String s) { msg = s; msgT = 4f; }

    // ---------- кадр ----------
    void update(float dt, boolean fwd, boolean left, boolean back, boolean right, boolean run, boolean brake,
                float mdx, float mdy, float sens, float tx, float tz, Synth ss) {
        // The synth is cached so that helpers called later in the frame (crime sounds, sirens,
        // mission jingles) can play without a parameter.
        if (ss != null) this.ss = ss;
        // таймеры идут на всех экранах
        clock += dt; msgT -= dt; radioT -= dt; crimeT -= dt; shoveT -= dt; shake = Math.max(0, shake - dt * 2);
        if (screen != 1 || !started) return;
        // Mouse gain grows linearly with sensitivity: sens 0 gives 0.00066 rad per pixel, sens 1
        // gives 0.00594.
        float k = 0.0022f * (0.3f + sens * 2.4f);
        camPitch = clamp(camPitch + mdy * k, -0.1f, 1.1f);
        // In a car, horizontal mouse movement sets an offset from the car's heading instead of
        // turning the camera directly. lookT holds that offset for 1.5 s before it starts easing
        // back.
        if (car != null) { lookOff = wrap(lookOff - mdx * k); if (mdx != 0) lookT = 1.5f; }
        else camYaw -= mdx * k;
        // диалог останавливает мир, пока его не пролистают
        if (dialogOpen()) { camera(dt, false); return; }
        // During the race briefing and countdown both the player's car and the racers are held at
        // zero speed.
        boolean frozen = missionOn && mission == 2 && rState < 2;
        if (car != null) {
            // Keys and analog touch input are summed and then clamped, so holding W plus full
            // stick still gives gas = 1.
            float gas = clamp((fwd ? 1 : 0) - (back ? 1 : 0) + tz, -1, 1);
            // Steering is positive to the left, matching drive(). The touch x axis is negated
            // because right on the stick is negative steer.
            float st = clamp((left ? 1 : 0) - (right ? 1 : 0) - tx, -1, 1);
            if (frozen) { car.speed = 0; gas = 0; }
            drive(car, gas, st, brake, dt);
            pos.set(car.x, 0, car.z);
            lookT -= dt;
            // Once the look-hold has expired and the car moves faster than 3 m/s, the look offset
            // decays at a rate of about 2 per second back to straight ahead.
            if (lookT < 0 && Math.abs(car.speed) > 3) lookOff *= 1 - Math.min(1, dt * 2);
            engineT -= dt;
            // An engine note every 0.14 s with pitch 42 + 3.2·|speed| Hz: 106 at 20 m/s.
            if (engineT < 0 && this.ss != null) { engineT = 0.14f; this.ss.tone(Synth.BASS, 42 + Math.abs(car.speed) * 3.2f, 0.045f, 0.17, 0); }
        } else walk(dt, fwd, left, back, right, run, tx, tz);
        // The player's car was already driven above. Parked or abandoned cars (ai 3 and 4) that
        // still have speed just coast with the handbrake on until they stop.
        for (Car c : cars) {
            if (c == car) continue;
            if (c.ai == 0) traffic(c, dt);
            else if (c.ai == 1) cop(c, dt);
            else if (c.ai == 2) racer(c, dt, frozen);
            else if (Math.abs(c.speed) > 0.01f) drive(c, 0, 0, true, dt);
        }
        // The order matters. Collisions resolve after every car has moved. Pedestrian hits and
        // crimes are settled before wanted() reads the stars, and missions check the outcome last,
        // before the camera follows the final position.
        carHits();
        pedStep(dt);
        wanted(dt);
        missionStep(dt);
        taxiStep(dt);
        camera(dt, false);
    }

    /** Пешком: движение относительно камеры, толчки от домов и машин, шаги. */
    private void walk(float dt, boolean fwd, boolean left, boolean back, boolean right, boolean run, float tx, float tz) {
        // mx is strafe (right positive) and mz is forward; each combines keys and touch.
        float mx = (right ? 1 : 0) - (left ? 1 : 0) + tx, mz = (fwd ? 1 : 0) - (back ? 1 : 0) + tz;
        float fx = (float) Math.sin(camYaw), fz = (float) Math.cos(camYaw);
        // The input is rotated by the camera yaw into world space, so W walks where the camera
        // looks. A diagonal is clipped to length 1 so that it is not faster.
        float vx = fx * mz - fz * mx, vz = fz * mz + fx * mx, l = (float) Math.hypot(vx, vz);
        if (l > 1) { vx /= l; vz /= l; }
        float sp = run ? 8f : 4.3f;
        // Velocity eases toward the target at a rate of 10 per second, which gives a short start
        // and stop rather than instant motion. Walking is 4.3 m/s and running 8.
        pvx += (vx * sp - pvx) * Math.min(1, dt * 10); pvz += (vz * sp - pvz) * Math.min(1, dt * 10);
        pos.x += pvx * dt; pos.z += pvz * dt;
        float v = (float) Math.hypot(pvx, pvz);
        if (v > 0.3f) pyaw = (float) Math.atan2(pvx, pvz);
        // The player is a 0.45 m circle. On contact, push() has already computed the corrected
        // spot in ox and oz.
        if (push(pos.x, pos.z, 0.45f)) { pos.x = ox; pos.z = oz; }
        // Each car is modelled as two circles 1.15 m fore and aft of its centre. The player is
        // moved radially to 1.45 m from either one, so they cannot walk through a car.
        for (Car c : cars)
            for (int s = -1; s <= 1; s += 2) {
                float cx = c.x + (float) Math.sin(c.yaw) * s * 1.15f, cz = c.z + (float) Math.cos(c.yaw) * s * 1.15f;
                float dx = pos.x - cx, dz = pos.z - cz, d = (float) Math.hypot(dx, dz);
                if (d < 1.45f && d > 1e-4f) { pos.x = cx + dx / d * 1.45f; pos.z = cz + dz / d * 1.45f; }
            }
        // A footstep plays every 1.5 m walked, or every 2.2 m when running.
        stepAcc += v * dt;
        if (stepAcc > (run ? 2.2f : 1.5f)) { stepAcc = 0; if (ss != null) ss.step(); }
    }

    /** Шаг машины: газ −1..1 (минус — тормоз и задний ход), руль −1..1 (плюс — влево), ручник. */
    void drive(Car c, float gas, float steerIn, boolean hand, float dt) {
        // Steering eases toward the input at a rate of 6 per second, so a full lock takes a few
        // tenths of a second.
        c.steer += (steerIn - c.steer) * Math.min(1, dt * 6);
        // The player's car is capped at 32 m/s (115 km/h on the HUD). AI cars use their own top.
        float top = c == car ? 32 : c.top;
        // Gas while rolling backward brakes hard (18 m/s²). Otherwise thrust is 11 (15 for police)
        // and falls off linearly toward top: at half of top speed only half the thrust is left.
        if (gas > 0) {
            if (c.speed < -0.3f) c.speed += 18 * gas * dt;
            else c.speed += (c.police ? 15 : 11) * gas * dt * Math.max(0, 1 - c.speed / top);
        } else if (gas < 0) {
            // Braking mirrors the gas case. Once stopped, reverse builds at 7 m/s² up to −9 m/s.
            if (c.speed > 0.3f) c.speed += 18 * gas * dt;
            else c.speed = Math.max(-9, c.speed + 7 * gas * dt);
        } else c.speed -= Math.signum(c.speed) * Math.min(Math.abs(c.speed), (1.5f + Math.abs(c.speed) * 0.05f) * dt);
        // The handbrake adds 9 m/s² of braking with the same clamp, so it never pushes the car
        // backward.
        if (hand) c.speed -= Math.signum(c.speed) * Math.min(Math.abs(c.speed), 9 * dt);
        // руль сильнее на малой скорости и слабее на большой; ручник заносит
        float turn = 1.9f * clamp(c.speed / 5, -1, 1) * (1 - 0.5f * Math.min(1, Math.abs(c.speed) / 34)) * (hand ? 1.5f : 1);
        c.yaw = wrap(c.yaw + c.steer * turn * dt);
        c.x += (float) Math.sin(c.yaw) * c.speed * dt;
        c.z += (float) Math.cos(c.yaw) * c.speed * dt;
        // три круга вдоль кузова против домов
        float fx = (float) Math.sin(c.yaw), fz = (float) Math.cos(c.yaw), nx = 0, nz = 0;
        boolean hit = false;
        // Three 0.95 m circles at −1.3, 0 and +1.3 m along the body are pushed out separately. The
        // car moves by each circle's correction, and the contact normals are summed.
        for (int s = -1; s <= 1; s++) {
            float px = c.x + fx * s * 1.3f, pz = c.z + fz * s * 1.3f;
            if (push(px, pz, 0.95f)) { c.x += ox - px; c.z += oz - pz; nx += onx; nz += onz; hit = true; }
        }
        if (hit) {
            // лобовой удар гасит скорость, касательный — скользит вдоль стены и доворачивает
            float nl = (float) Math.hypot(nx, nz);
            // into measures how directly the motion runs into the wall, signed by speed so that
            // reversing into a wall also counts. When the normals cancel (nl = 0), the hit is
            // treated as head-on.
            float into = nl > 0 ? -(fx * nx + fz * nz) / nl * Math.signum(c.speed) : 1;
            float impact = Math.abs(c.speed) * Math.max(0, into);
            // Above 0.8 (about 37° from square-on) the car keeps only 10% of its speed. A glancing
            // hit loses up to 60% and turns the car halfway toward the wall's tangent, facing the
            // rear along it when reversing.
            if (into > 0.8f) c.speed *= 0.1f;
            else if (into > 0 && nl > 0) {
                c.speed *= 1 - 0.6f * into;
                float tx = -nz / nl, tz = nx / nl;
                if (tx * fx + tz * fz < 0) { tx = -tx; tz = -tz; }
                float ty = (float) Math.atan2(tx, tz) + (c.speed < 0 ? (float) Math.PI : 0);
                c.yaw = wrap(c.yaw + wrap(ty - c.yaw) * 0.5f);
            }
            // Only the player's car shakes the camera: impact 10 gives shake 0.5. Above 18 the
            // heavier boom plays instead of crunch.
            if (c == car && impact > 5) { shake = Math.min(1, impact / 20); if (ss != null) { if (impact > 18) ss.boom(); else ss.crunch(); } }
        }
    }

    /**
     * push() writes its results into these fields instead of returning them, so a caller must read
     * them right after the call, before push runs again.
     */
    float ox, oz, onx, onz;              // итог push: новое место и нормаль удара
    /** Выталкивает круг радиуса r из домов, столбов и края города; true — было касание. */
    boolean push(float x, float z, float r) {
        boolean hit = false; onx = onz = 0;
        // The city edge counts as a wall at 0 and SIZE, with the normal pointing inward.
        if (x < r) { x = r; onx += 1; hit = true; }
        if (x > SIZE - r) { x = SIZE - r; onx -= 1; hit = true; }
        if (z < r) { z = r; onz += 1; hit = true; }
        if (z > SIZE - r) { z = SIZE - r; onz -= 1; hit = true; }
        // Only the cell that contains the centre is tested. On the far road strip (x or z above
        // 448) the index is N, so houses are skipped and only the edge applies.
        int cx = (int) (x / CELL), cz = (int) (z / CELL);
        if (cx < N && cz < N) {
            // дома и столбы лежат в глубине клетки, так что кругу до 2 м хватает своей клетки
            for (float[] b : cellBox[cz * N + cx]) {
                // (qx, qz) is the rectangle point nearest the circle centre. When the circle
                // overlaps, the centre is moved out along that direction to exactly radius r.
                float qx = clamp(x, b[0], b[2]), qz = clamp(z, b[1], b[3]), dx = x - qx, dz = z - qz, d2 = dx * dx + dz * dz;
                if (d2 >= r * r) continue;
                hit = true;
                if (d2 > 1e-6f) { float d = (float) Math.sqrt(d2); x = qx + dx / d * r; z = qz + dz / d * r; onx += dx / d; onz += dz / d; }
                else {
                    // A centre inside the house gives no direction, so it leaves through the
                    // nearest side: l, rr, t and bt are the distances to the four sides.
                    float l = x - b[0], rr = b[2] - x, t = z - b[1], bt = b[3] - z, m = Math.min(Math.min(l, rr), Math.min(t, bt));
                    if (m == l) { x = b[0] - r; onx -= 1; } else if (m == rr) { x = b[2] + r; onx += 1; }
                    else if (m == t) { z = b[1] - r; onz -= 1; } else { z = b[3] + r; onz += 1; }
                }
            }
            for (float[] o : cellRound[cz * N + cx]) {
                float dx = x - o[0], dz = z - o[1], rr = r + o[2], d2 = dx * dx + dz * dz;
                // A circle whose centre lands within 1 mm of an obstacle's centre gets no
                // direction and is left where it is. Otherwise it is moved to touch at distance r
                // + o[2].
                if (d2 >= rr * rr || d2 < 1e-6f) continue;
                float d = (float) Math.sqrt(d2);
                x = o[0] + dx / d * rr; z = o[1] + dz / d * rr; onx += dx / d; onz += dz / d; hit = true;
            }
        }
        // Obstacles are applied in sequence, so the final point reflects every push. The summed
        // normal may be longer than 1 when several contacts happen.
        ox = x; oz = z;
        return hit;
    }

    /** Внутри дома ли точка (для камеры и прямой видимости). */
    boolean inHouse(float x, float y, float z) {
        // floor keeps negative coordinates out of cell 0. Points outside the grid are never inside
        // a house.
        int cx = (int) Math.floor(x / CELL), cz = (int) Math.floor(z / CELL);
        if (cx < 0 || cz < 0 || cx >= N || cz >= N) return false;
        // y < height lets the camera ray pass over roofs, and the strict bounds treat house walls
        // as outside.
        for (float[] b : cellBox[cz * N + cx]) if (x > b[0] && x < b[2] && z > b[1] && z < b[3] && y < b[4]) return true;
        return false;
    }

    /** Видно ли одну точку из другой на уровне машин. */
    boolean clear(float ax, float az, float bx, float bz) {
        float d = dist(ax, az, bx, bz);
        // The line is sampled at y 1 about every 3 m, with both endpoints excluded. 30 m gives n =
        // 10 and 9 samples. Points under 6 m apart give no samples and always count as visible.
        int n = (int) (d / 3);
        for (int i = 1; i < n; i++) if (inHouse(ax + (bx - ax) * i / n, 1, az + (bz - az) * i / n)) return false;
        return true;
    }

    // ---------- машины города ----------
    /** Руль и газ на точку: ИИ сбавляет в поворотах и сдаёт назад, если застрял. */
    private void steerTo(Car c, float tx, float tz, float want, float dt) {
        // da is the signed bearing error to the target, taken the short way round.
        float da = wrap((float) Math.atan2(tx - c.x, tz - c.z) - c.yaw);
        // Gain 2.2 means an error of 0.45 rad already gives full lock.
        float st = clamp(da * 2.2f, -1, 1);
        // The wanted speed drops in turns by up to 65%, which it reaches at an error of about 0.72
        // rad.
        want *= 1 - Math.min(0.65f, Math.abs(da) * 0.9f);
        // Bang-bang throttle with a dead band: gas below want − 0.5, brake above want + 1, coast
        // in between.
        float gas = c.speed < want - 0.5f ? 1 : c.speed > want + 1 ? -1 : 0;
        // While backing out the car reverses with its steering inverted, which swings the nose
        // toward the target. A car that wants more than 3 m/s but stays under 0.8 m/s for 1.5 s
        // reverses for 1.1 s.
        if (c.backT > 0) { c.backT -= dt; gas = -1; st = -st; }
        else if (want > 3 && Math.abs(c.speed) < 0.8f) { c.stuckT += dt; if (c.stuckT > 1.5f) { c.backT = 1.1f; c.stuckT = 0; } }
        else c.stuckT = 0;
        drive(c, gas, st, false, dt);
    }

    /** Поток: от перекрёстка к перекрёстку по правой полосе, стоит перед препятствием. */
    private void traffic(Car c, float dt) {
        // The target is the next node's centre, shifted LANE to the lane side for the current
        // direction, so cars keep to one side of the road.
        float tx = c.ni * CELL + ROAD / 2 - DZ[c.dir] * LANE, tz = c.nj * CELL + ROAD / 2 + DX[c.dir] * LANE;
        // Within 5 m of the node the car picks its next node and retargets at once, so it turns
        // through the crossing without stopping.
        if (dist(c.x, c.z, tx, tz) < 5) { turn(c); tx = c.ni * CELL + ROAD / 2 - DZ[c.dir] * LANE; tz = c.nj * CELL + ROAD / 2 + DX[c.dir] * LANE; }
        float want = c.top;
        // Blocked cars stop. After more than 5 s of waiting, waitT is set to −3, and for the next
        // 1.5 s blocking is ignored so jams can push through. After that waitT keeps climbing back
        // toward 0, and a car still blocked resumes counting from there.
        if (c.waitT > -1.5f && blocked(c)) { want = 0; c.waitT += dt; if (c.waitT > 5) c.waitT = -3; }
        else if (c.waitT < 0) c.waitT += dt; else c.waitT = 0;
        steerTo(c, tx, tz, want, dt);
        // Cars more than 200 m from the player are recycled to a node 70..170 m away, which keeps
        // the traffic around the player.
        if (dist(c.x, c.z, pos.x, pos.z) > 200) respawn(c, 70, 170);
    }

    /** Выбор следующего перекрёстка; разворот — только в тупике. */
    private void turn(Car c) {
        int[] opt = new int[4]; int n = 0;
        // The candidates are every in-grid neighbour except going back the way the car came.
        for (int d = 0; d < 4; d++) if (d != (c.dir + 2) % 4 && inGrid(c.ni + DX[d], c.nj + DZ[d])) opt[n++] = d;
        // There is a 45% chance to go straight when that node exists. Otherwise the car picks
        // uniformly among the candidates, straight included. A U-turn happens only when no
        // candidate exists.
        int d = n == 0 ? (c.dir + 2) % 4 : rnd.nextFloat() < 0.45f && inGrid(c.ni + DX[c.dir], c.nj + DZ[c.dir]) ? c.dir : opt[rnd.nextInt(n)];
        c.dir = d; c.ni += DX[d]; c.nj += DZ[d];
    }

    /** Есть ли машина или пешеход игрок прямо впереди. */
    private boolean blocked(Car c) {
        float fx = (float) Math.sin(c.yaw), fz = (float) Math.cos(c.yaw);
        for (Car o : cars) if (o != c && ahead(c, fx, fz, o.x, o.z)) return true;
        // A player on foot in front of a car also blocks it, so traffic stops for a pedestrian in
        // its lane.
        return car == null && ahead(c, fx, fz, pos.x, pos.z);
    }

    private static boolean ahead(Car c, float fx, float fz, float x, float z) {
        // f is the distance ahead along the heading and l the sideways offset. "Ahead" means
        // 1.5..12 m in front and within 2.3 m of the car's line.
        float rx = x - c.x, rz = z - c.z, f = rx * fx + rz * fz, l = rx * fz - rz * fx;
        return f > 1.5f && f < 12 && Math.abs(l) < 2.3f;
    }

    /** Полиция: прямо на игрока, если видно, иначе по перекрёсткам к нему. */
    private void cop(Car c, float dt) {
        float d = dist(c.x, c.z, pos.x, pos.z);
        // A patrol sees the player within 60 m with a clear line at car height. Any patrol seeing
        // the player resets the wanted heat this frame through seen.
        boolean see = d < 60 && clear(c.x, c.z, pos.x, pos.z);
        if (see) seen = true;
        float pv = car != null ? car.speed : 0;
        // Within 45 m and in sight, the patrol drives straight at the player, aiming 0.5 s ahead
        // of a moving car.
        if (see && d < 45) {
            c.nav = false;
            float lead = car != null ? 0.5f : 0;
            float tx = pos.x + (car != null ? (float) Math.sin(car.yaw) * pv * lead : 0), tz = pos.z + (car != null ? (float) Math.cos(car.yaw) * pv * lead : 0);
            // At close range it stops next to a player who is nearly stopped (under 3 m/s), which
            // sets up the arrest check in wanted(). Otherwise it rams at 20 m/s, and farther out
            // it drives at 27 m/s.
            steerTo(c, tx, tz, d < 9 ? (Math.abs(pv) < 3 ? 0 : 20) : 27, dt);
            return;
        }
        // On losing sight, the patrol picks the node ahead of its current heading once, then hops
        // node to node.
        if (!c.nav) { c.nav = true; aheadNode(c); }
        float[] t = node(c.ni, c.nj);
        // Within 7 m of its node it takes the non-reverse neighbour closest to the player. A
        // U-turn is kept only when no other neighbour is in the grid.
        if (dist(c.x, c.z, t[0], t[1]) < 7) {
            // на перекрёстке — в ту сторону, где соседний перекрёсток ближе к игроку, без разворота
            float best = Float.MAX_VALUE; int bd = (c.dir + 2) % 4;
            for (int k = 0; k < 4; k++) {
                int i = c.ni + DX[k], j = c.nj + DZ[k];
                if (k == (c.dir + 2) % 4 || !inGrid(i, j)) continue;
                float[] p = node(i, j); float dd = dist(p[0], p[1], pos.x, pos.z);
                if (dd < best) { best = dd; bd = k; }
            }
            c.dir = bd; c.ni += DX[bd]; c.nj += DZ[bd]; t = node(c.ni, c.nj);
        }
        steerTo(c, t[0], t[1], 27, dt);
    }

    /** Следующий перекрёсток по ходу машины; у края города — разворот. */
    private void aheadNode(Car c) {
        int d = 0; float bd = -9;
        // d is the compass direction whose axis has the largest dot product with the car's
        // heading.
        for (int k = 0; k < 4; k++) { float dot = DX[k] * (float) Math.sin(c.yaw) + DZ[k] * (float) Math.cos(c.yaw); if (dot > bd) { bd = dot; d = k; } }
        // fi and fj are the car's position in node units: x = 100 gives (100 − 6)/56 ≈ 1.68.
        float fi = (c.x - ROAD / 2) / CELL, fj = (c.z - ROAD / 2) / CELL;
        for (int tries = 0; tries < 2; tries++) {
            // The next node index lies strictly ahead on the travel axis (heading +x at fi 1.68
            // gives i = 2) and is rounded on the other axis. If that node is off the grid, the
            // direction flips once. If both fail, the car's node is left unchanged.
            int i = d == 0 ? (int) Math.floor(fi) + 1 : d == 2 ? (int) Math.ceil(fi) - 1 : Math.round(fi);
            int j = d == 1 ? (int) Math.floor(fj) + 1 : d == 3 ? (int) Math.ceil(fj) - 1 : Math.round(fj);
            if (inGrid(i, j)) { c.dir = d; c.ni = i; c.nj = j; return; }
            d = (d + 2) % 4;
        }
    }

    /** Гонщик: по чекпоинтам со своим смещением, перед поворотом сбавляет. */
    private void racer(Car c, float dt, boolean frozen) {
        // Racers are held on the grid until the countdown ends.
        if (frozen) { c.speed = 0; return; }
        // A racer that has passed every checkpoint brakes to a stop. missionStep reads c.cp ==
        // cps.size() as that racer having finished first.
        if (c.cp >= cps.size()) { drive(c, 0, 0, true, dt); return; }
        float[] t = cps.get(c.cp);
        float d = dist(c.x, c.z, t[0], t[1]);
        // A racer reaches a checkpoint within 9 m and retargets on the same frame.
        if (d < 9) {
            c.cp++;
            if (c.cp == cps.size()) return;
            t = cps.get(c.cp); d = dist(c.x, c.z, t[0], t[1]);
        }
        float want = c.top;
        // It slows before every checkpoint except the last: want ≤ 11 + 0.45·d, so 15.5 m/s at 10
        // m. Past the last corner it goes all out for the finish.
        if (c.cp < cps.size() - 1 && d < 30) want = Math.min(want, 11 + d * 0.45f);
        // The same offset is added to x and z, so the three racers take slightly different lines
        // and bunch less.
        steerTo(c, t[0] + c.off, t[1] + c.off, want, dt);
    }

    /** Толчки машин друг о друга; удар игрока по чужим машинам — преступление. */
    private void carHits() {
        for (int i = 0; i < cars.size(); i++)
            for (int j = i + 1; j < cars.size(); j++) {
                Car a = cars.get(i), b = cars.get(j);
                float dx0 = a.x - b.x, dz0 = a.z - b.z;
                // Pairs whose centres are more than √30 ≈ 5.5 m apart are skipped, because their
                // circles cannot touch.
                if (dx0 * dx0 + dz0 * dz0 > 30) continue;
                float afx = (float) Math.sin(a.yaw), afz = (float) Math.cos(a.yaw), bfx = (float) Math.sin(b.yaw), bfz = (float) Math.cos(b.yaw);
                for (int sa = -1; sa <= 1; sa += 2)
                    for (int sb = -1; sb <= 1; sb += 2) {
                        // Each car is two 1 m circles, 1.15 m fore and aft, so all four circle
                        // pairs are tested and contact starts at 2 m.
                        float ax = a.x + afx * sa * 1.15f, az = a.z + afz * sa * 1.15f, bx = b.x + bfx * sb * 1.15f, bz = b.z + bfz * sb * 1.15f;
                        float dx = ax - bx, dz = az - bz, d = (float) Math.hypot(dx, dz);
                        if (d >= 2f || d < 1e-4f) continue;
                        // Each car is pushed back by half the overlap along the normal, which
                        // points from b's circle toward a's.
                        float nx = dx / d, nz = dz / d, o = (2f - d) / 2;
                        a.x += nx * o; a.z += nz * o; b.x -= nx * o; b.z -= nz * o;
                        // по нормали удара обе машины выходят с общей скоростью (как при неупругом ударе)
                        float an = afx * nx + afz * nz, bn = bfx * nx + bfz * nz, van = an * a.speed, vbn = bn * b.speed;
                        float impact = Math.abs(van - vbn), avg = (van + vbn) / 2;
                        // Only closing pairs (van < vbn) change speed. Each moves 90% of the way
                        // toward the mean normal velocity, scaled by its alignment, which is
                        // roughly an inelastic bump.
                        if (van - vbn < 0) { a.speed += (avg - van) * an * 0.9f; b.speed += (avg - vbn) * bn * 0.9f; }
                        // Only hits involving the player's car with a closing speed above 6 m/s
                        // count for shake, sound and crime.
                        if ((a == car || b == car) && impact > 6) {
                            Car other = a == car ? b : a;
                            shake = Math.min(1, impact / 20);
                            if (ss != null && crimeT < 1.5f) ss.crunch();
                            // виноват тот, кто сам въехал быстрее; кого толкнули, тот не виноват и в следующем ударе
                            boolean mine = Math.abs(a == car ? van : vbn) > Math.abs(a == car ? vbn : van);
                            // Any blamed hit on police is a crime. Against other cars the impact
                            // must exceed 9, and rival racers are exempt.
                            if (!mine) shoveT = 0.6f;
                            else if (shoveT <= 0 && other.police) crime(1, "Таран полиции!");
                            else if (shoveT <= 0 && impact > 9 && other.ai != 2) crime(1, "Авария! Тебя ищут");
                        }
                    }
            }
    }

    /** Прохожие: идут по кругу квартала, разбегаются от сигнала, падают под колёсами. */
    private void pedStep(float dt) {
        for (Ped p : peds) {
            // Downed pedestrians lie for 6 s and cannot be hit again meanwhile.
            if (p.downT > 0) { p.downT -= dt; continue; }
            p.fleeT -= dt;
            // The double modulo keeps s in [0, 164) even when spd is negative: −2 becomes 162.
            // Fleeing pedestrians move at triple speed.
            p.s = ((p.s + p.spd * (p.fleeT > 0 ? 3 : 1) * dt) % 164 + 164) % 164;
            float ox0 = p.x, oz0 = p.z;
            pedPlace(p);
            // A pedestrian faces the direction of its last step, and keeps its old yaw when it did
            // not move.
            if (Math.hypot(p.x - ox0, p.z - oz0) > 1e-4) p.yaw = (float) Math.atan2(p.x - ox0, p.z - oz0);
            // Only a car moving faster than 4 m/s knocks pedestrians down. The three probes match
            // drive()'s body circles, and break stops a pedestrian being hit twice in one frame.
            if (car != null && Math.abs(car.speed) > 4) {
                float fx = (float) Math.sin(car.yaw), fz = (float) Math.cos(car.yaw);
                for (int s = -1; s <= 1; s++)
                    if (dist(car.x + fx * s * 1.3f, car.z + fz * s * 1.3f, p.x, p.z) < 1.4f) {
                        p.downT = 6; if (ss != null) ss.crunch();
                        crime(1, "Сбит пешеход! Тебя ищут");
                        break;
                    }
            }
        }
    }

    /** Место прохожего по пройденному пути s вдоль прямоугольника тротуара 41×41. */
    private void pedPlace(Ped p) {
        // The loop is a 41 m square starting 13.5 m into the cell, i.e. the sidewalk from 13.5 to
        // 54.5. For example s = 50 gives side 1 and t = 9, which puts the pedestrian at (bx + 41,
        // bz + 9).
        float bx = (p.cell % N) * CELL + 13.5f, bz = (p.cell / N) * CELL + 13.5f, t = p.s % 41;
        switch ((int) (p.s / 41) % 4) {
            case 0 -> { p.x = bx + t; p.z = bz; }
            case 1 -> { p.x = bx + 41; p.z = bz + t; }
            case 2 -> { p.x = bx + 41 - t; p.z = bz + 41; }
            default -> { p.x = bx; p.z = bz + 41 - t; }
        }
    }

    // ---------- розыск ----------
    void crime(int add, String why) {
        // After a crime, further crimes are ignored for 2 s. Stars are capped at 5, and the heat
        // timer restarts so they do not fade right away.
        if (crimeT > 0) return;
        stars = Math.min(5, stars + add); heatT = 0; crimeT = 2;
        toast(why);
    }

    /**
     * Police follow the stars: stars + 1 patrol cars (at most four) are kept chasing, spawned at
     * road nodes 60–120 m away. A star fades after 8 + 2·stars seconds out of every patrol's sight,
     * and standing still beside a patrol car for 2.5 s is an arrest.
     */
    private void wanted(float dt) {
        // Counts the active chasers, including patrols already on their way.
        int chasing = 0;
        for (Car c : cars) if (c.ai == 1) chasing++;
        spawnT -= dt;
        // One new patrol every 1.2 s until min(4, stars + 1) are chasing: 2 stars means 3 patrols.
        if (stars > 0 && chasing < Math.min(4, stars + 1) && spawnT <= 0) {
            spawnT = 1.2f;
            Car c = new Car(); c.police = true; c.top = 30;
            // respawn places it 60..120 m away and leaves ai at 0. ai = 1 and direct-chase mode
            // are set right after.
            respawn(c, 60, 120);
            c.ai = 1; c.nav = false;
            cars.add(c);
        }
        if (stars > 0) {
            // Heat only builds in frames where no patrol saw the player. Stars drop one at a time
            // after 8 + 2·stars seconds: 14 s at 3 stars, then 12 s at 2.
            heatT = seen ? 0 : heatT + dt;
            if (heatT > 8 + stars * 2) { stars--; heatT = 0; toast(stars > 0 ? "Звезда погасла" : "Ушёл от полиции!"); }
        }
        // With no stars left, every chaser returns to normal traffic.
        if (stars == 0) for (Car c : cars) if (c.ai == 1) toRoad(c);
        // Patrols back in traffic mode are removed once they are more than 170 m away, unless the
        // player is driving one.
        cars.removeIf(c -> c.police && c.ai == 0 && c != car && dist(c.x, c.z, pos.x, pos.z) > 170);
        // арест: игрок стоит, рядом остановилась патрульная машина
        boolean near = false;
        // The player's speed is the car's speed when driving, otherwise the walking speed.
        float pv = car != null ? Math.abs(car.speed) : (float) Math.hypot(pvx, pvz);
        if (stars > 0 && pv < 2)
            for (Car c : cars) if (c.ai == 1 && Math.abs(c.speed) < 4 && dist(c.x, c.z, pos.x, pos.z) < 7) near = true;
        // The arrest timer builds while a patrol is stopped (under 4 m/s) within 7 m of a player
        // slower than 2 m/s, and drains at the same rate otherwise. 2.5 s is an arrest.
        arrestT = near ? arrestT + dt : Math.max(0, arrestT - dt);
        if (arrestT > 2.5f) bust();
        // сирена
        sirenT -= dt;
        // The siren plays only while a patrol sees the player, alternating 950 and 700 Hz every
        // 0.36 s.
        if (stars > 0 && seen && sirenT < 0 && ss != null) { sirenT = 0.36f; ss.tone(Synth.LEAD, ((int) (clock / 0.36f)) % 2 == 0 ? 950 : 700, 0.035f, 0.34, 0); }
        // Cleared here so that the cop() calls in the next frame decide afresh whether the player
        // is seen.
        seen = false;
    }

    /** Патруль снова едет потоком: ближайший перекрёсток, направление по носу машины. */
    private void toRoad(Car c) {
        // The car drops to traffic speed and takes the node ahead of its nose, so it drives on
        // from where it is.
        c.ai = 0; c.top = 11;
        aheadNode(c);
    }

    void bust() {
        // The fine is 200 ₽ per star (at least one) and never more than the player has. With 3
        // stars and 450 ₽ it is 450.
        int fine = Math.min(money, 200 * Math.max(1, stars));
        money -= fine; stars = 0; arrestT = 0; heatT = 0;
        for (Car c : cars) if (c.ai == 1) toRoad(c);
        // During a mission the arrest fails it, which also shows the result screen. Otherwise the
        // arrest gets its own result screen.
        if (missionOn) fail("Тебя задержали · штраф " + fine + " ₽");
        else { result(false, "ЗАДЕРЖАН", "Патруль выписал штраф " + fine + " ₽"); }
    }

    // ---------- миссии ----------
    /** Starts mission `mission` when the player stands at its marker; every mission after the first needs a car. */
    void tryStartMission() {
        // Nothing starts while a mission is running or once all missions are passed.
        if (missionOn || mission < 0 || mission >= M_NAME.length) return;
        float[] m = mStart[mission];
        // The player must be within 6 m of this mission's marker, whether on foot or driving.
        if (dist(pos.x, pos.z, m[0], m[1]) > 6) return;
        if (mission >= 1 && car == null) { toast("Для этой миссии нужна машина"); return; }
        missionOn = true; mT = 0; cpi = 0; cps.clear();
        for (String[] l : M_BRIEF[mission]) dlg.add(l);
        switch (mission) {
            // Mission 0 has one checkpoint, the garage at node (5, 1) = (286, 62).
            case 0 -> cps.add(node(5, 1));
            // Mission 1 has a pickup and then a delivery. missionStep tells the two apart by cpi.
            case 1 -> { cps.add(new float[]{349.5f, 142}); cps.add(new float[]{90, 349.5f}); }
            case 2 -> startRace(m);
            // Mission 3 has no checkpoints. It passes once the forced 3 stars fade to 0.
            case 3 -> { stars = 3; heatT = 0; }
            // Mission 4 counts fares from the current total, and switches the taxi on if it is
            // off.
            case 4 -> { taxiBase = taxiDone; if (!taxi) toggleTaxi(); }
            // The finale chains three nodes and then a point by the plaza, with at least 2 stars
            // for the whole run.
            default -> { cps.add(node(7, 6)); cps.add(node(7, 2)); cps.add(node(4, 2)); cps.add(new float[]{212, 250}); stars = Math.max(stars, 2); }
        }
        if (ss != null) ss.chime();
    }

    /** Гонка: игрок на старте носом на +x, трое соперников рядом, круг по четырём перекрёсткам. */
    private void startRace(float[] m) {
        // The player's car is snapped onto the start facing +x (yaw π/2) at rest.
        car.x = m[0]; car.z = m[1]; car.yaw = (float) Math.PI / 2; car.speed = 0; car.steer = 0;
        pos.set(car.x, 0, car.z);
        // Traffic within 50 m of the start is moved 90..250 m away so the grid is clear.
        for (Car c : cars) if (c.ai == 0 && dist(c.x, c.z, m[0], m[1]) < 50) respawn(c, 90, 250);
        // Each row holds dx, dz and the line offset for one rival. Their top speeds are 21, 22.6
        // and 24.2 m/s.
        float[][] grid = {{5, -5.2f, -1.6f}, {-5, -5.2f, -1.6f}, {-10, 0, 1.6f}};
        for (int i = 0; i < 3; i++) {
            Car c = new Car(); c.ai = 2; c.x = m[0] + grid[i][0]; c.z = m[1] + grid[i][1]; c.yaw = car.yaw;
            c.top = 21 + i * 1.6f; c.off = grid[i][2]; c.look = (i * 3 + 1) % Npc.CAR_COLORS.length;
            cars.add(c);
        }
        int px = PLAZA[0], pz = PLAZA[1];
        // The loop runs through nodes (6, 4), (6, 7), (1, 7) and (1, 4) around the plaza and then
        // back to the start marker. The racers and the player share these five checkpoints.
        cps.add(node(px + 3, pz)); cps.add(node(px + 3, pz + 3)); cps.add(node(px - 2, pz + 3)); cps.add(node(px - 2, pz));
        cps.add(new float[]{m[0], m[1]});
        // rState 0 holds the countdown until missionStep first runs, which only happens after the
        // briefing has been dismissed.
        rState = 0;
        camYaw = car.yaw; lookOff = 0;
    }

    private void missionStep(float dt) {
        if (!missionOn) {
            // Once every mission is passed there is no marker left to trigger.
            if (mission >= M_NAME.length) return;
            float d = dist(pos.x, pos.z, mStart[mission][0], mStart[mission][1]);
            // Reaching 4 m starts the mission once, whether on foot or in a car. The marker
            // re-arms only beyond 8 m, or when the player gets into a car.
            if (d < 4 && armed) { armed = false; tryStartMission(); }
            if (d > 8) armed = true;
            return;
        }
        mT += dt;
        if (mission == 2) {
            // отсчёт начинается, когда брифинг пролистан (или стёрт)
            if (rState == 0) { rState = 1; cdT = 3; mT = 0; }
            else if (rState == 1) {
                // A tone plays whenever the whole-second value changes (3→2, 2→1, 1→0), so there
                // are three beeps and the last one is higher.
                int before = (int) Math.ceil(cdT);
                cdT -= dt;
                if ((int) Math.ceil(cdT) != before && ss != null) ss.tone(Synth.CHIME, cdT <= 0 ? 1318.5 : 880, 0.3f, 0.6, 0);
                if (cdT <= 0) { rState = 2; mT = 0; toast("ВПЕРЁД!"); }
                // Nothing else is checked during the countdown, so the finish and checkpoints wait
                // for "go".
                return;
            }
        }
        // Any racer that reaches the end of the checkpoint list loses the race for the player.
        for (Car c : cars) if (c.ai == 2 && c.cp >= cps.size()) { fail("Соперник пришёл первым"); return; }
        if (mission == 3 && stars == 0) { pass(); return; }
        if (mission == 4 && taxiDone - taxiBase >= 3) { pass(); return; }
        // Checkpoints count only from a car and within 10 m. The last one passes the mission.
        if (cpi < cps.size() && car != null) {
            float[] t = cps.get(cpi);
            if (dist(car.x, car.z, t[0], t[1]) < 10) {
                cpi++;
                if (ss != null) ss.ding();
                if (cpi == cps.size()) { pass(); return; }
                if (mission == 1) toast("Пряники в машине! Вези на Мичурина");
            }
        }
        // A mission with a limit fails once mT passes it: 95 s for the gingerbread run and 100 s
        // for the finale.
        if (M_LIMIT[mission] > 0 && mT > M_LIMIT[mission]) fail("Время вышло");
    }

    private void pass() {
        // Pay and name are read before mission is incremented.
        int pay = M_PAY[mission];
        money += pay;
        String name = M_NAME[mission];
        endMission();
        // Finishing the final mission clears the chase stars it left behind.
        if (mission == M_NAME.length - 1) stars = 0;   // финал: погоня окончена
        mission++;
        // The hint for the next mission is queued as a dialog line, so it shows once the player
        // returns to play from the result screen.
        if (mission < M_NAME.length) dlg.add(new String[]{"СМС", "Следующее дело: «" + M_NAME[mission] + "». Розовый маркер — на карте (M)."});
        result(true, mission >= M_NAME.length ? "РАЙОН 64 ПРОЙДЕН" : "МИССИЯ ПРОЙДЕНА", "«" + name + "» · +" + pay + " ₽");
        if (ss != null) ss.fanfare();
    }

    private void fail(String why) {
        // mission is not advanced on failure, so the same marker comes back for a retry.
        String name = M_NAME[mission];
        endMission();
        result(false, "МИССИЯ ПРОВАЛЕНА", "«" + name + "» · " + why);
        if (ss != null) ss.hurt();
    }

    private void endMission() {
        // armed = false means the player must step more than 8 m away, or get into a car, before
        // the marker can restart the mission. Racers are removed from the world.
        missionOn = false; armed = false; cps.clear(); cpi = 0; rState = 0;
        cars.removeIf(c -> c.ai == 2);
    }

    /**
     * Screen 4 stops update() until drawUi sends the player back to play or the menu.
     */
    private void result(boolean ok, String title, String text) { resOk = ok; resTitle = title; resText = text; screen = 4; }

    // ---------- такси ----------
    void toggleTaxi() {
        if (car == null) { toast("Сначала сядь в машину"); return; }
        if (taxi) { taxi = false; fare = 0; toast("Такси: смена окончена"); return; }
        taxi = true;
        // The first passenger boards at once, so a fresh shift always starts with a destination.
        board();
    }

    /** Пассажир в машине: адрес на тротуаре в 120–260 м. */
    private void board() {
        // The destination is 120..260 m away. fareDist is measured now and fixes the distance part
        // of the fare.
        spot(120, 260);
        fare = 2; fareT = 0; fareDist = dist(pos.x, pos.z, tgX, tgZ);
        toast("Пассажир: «Мне на " + acc(tgName) + ", пожалуйста»");
        if (ss != null) ss.click();
    }

    /** Случайная точка тротуара у дороги на расстоянии lo..hi, с названием улицы. */
    private void spot(float lo, float hi) {
        for (int k = 0; k < 60; k++) {
            int cx = rnd.nextInt(N), cz = rnd.nextInt(N);
            boolean col = rnd.nextBoolean();
            // Column spots lie on the sidewalk beside the road along z, 30 m along the block. Row
            // spots are the same with x and z swapped. The name comes from the road's column or
            // row number.
            float x = col ? cx * CELL + 13.5f : cx * CELL + 30, z = col ? cz * CELL + 30 : cz * CELL + 13.5f;
            float d = dist(x, z, pos.x, pos.z);
            // The final try accepts any distance, so a spot is always chosen.
            if (k < 59 && (d < lo || d > hi)) continue;
            tgX = x; tgZ = z; tgName = col ? COL_NAMES[cx] : ROW_NAMES[cz];
            return;
        }
    }

    private void taxiStep(float dt) {
        if (!taxi) return;
        // Leaving the car ends the shift and drops any passenger.
        if (car == null) { taxi = false; fare = 0; toast("Пассажир ушёл — такси выключено"); return; }
        float d = dist(car.x, car.z, tgX, tgZ), sp = Math.abs(car.speed);
        // A waiting passenger boards when the car is within 7 m and under 4 m/s.
        if (fare == 1 && d < 7 && sp < 4) board();
        else if (fare == 2) {
            fareT += dt;
            if (d < 8 && sp < 5) {
                // плата за путь и надбавка за скорость
                lastPay = 80 + Math.round(fareDist * 1.1f) + Math.max(0, Math.round((fareDist / 12 + 10 - fareT) * 3));
                money += lastPay; taxiDone++;
                if (ss != null) ss.coin();
                toast("+" + lastPay + " ₽ · «Спасибо, шеф!»");
                // The next passenger waits 40..110 m away.
                spot(40, 110); fare = 1;
            }
        }
    }

    // ---------- действия ----------
    void actionEnter() {
        if (car != null) {
            // The player can only get out below 8 m/s.
            if (Math.abs(car.speed) > 8) { toast("Сначала притормози"); return; }
            // (cos yaw, −sin yaw) is perpendicular to the heading (sin yaw, cos yaw), so the
            // player exits 1.9 m to one side, and to the other side when that spot is inside a
            // house or blocked.
            float lx = (float) Math.cos(car.yaw), lz = -(float) Math.sin(car.yaw);
            float x = car.x + lx * 1.9f, z = car.z + lz * 1.9f;
            if (inHouse(x, 1, z) || push(x, z, 0.45f)) { x = car.x - lx * 1.9f; z = car.z - lz * 1.9f; }
            // The car left behind becomes free (ai 4), which also ends any police or traffic
            // behaviour it had.
            car.ai = 4; car.speed = 0; car = null;
            pos.set(x, 0, z); pvx = pvz = 0; lookOff = 0;
            return;
        }
        // The nearest car within 3.4 m is chosen, measured to the segment ±1.5 m along its body,
        // so the player can get in from the side. Racers cannot be taken.
        Car best = null; float bd = 3.4f;
        for (Car c : cars) {
            if (c.ai == 2) continue;
            float fx = (float) Math.sin(c.yaw), fz = (float) Math.cos(c.yaw);
            float t = clamp((pos.x - c.x) * fx + (pos.z - c.z) * fz, -1.5f, 1.5f);
            float d = dist(pos.x, pos.z, c.x + fx * t, c.z + fz * t);
            if (d < bd) { bd = d; best = c; }
        }
        // With no car in reach, the same key starts a mission at its marker.
        if (best == null) {
            if (mission < M_NAME.length && !missionOn) tryStartMission();
            return;
        }
        // Taking a patrol car costs 2 stars and taking a traffic car costs 1. Free parked cars
        // carry no penalty.
        if (best.police) crime(2, "Угон патрульной машины!");
        else if (best.ai == 0) crime(1, "Угон! Водитель убежал");
        // Getting in re-arms the marker, so a mission that needs a car can start by driving up to
        // it.
        best.ai = 3; car = best; armed = true;
        lookOff = 0;
        if (ss != null) ss.pop();
    }

    void horn() {
        if (ss != null) ss.honk();
        // Pedestrians within 18 m who are not down reverse direction and run at triple speed for 3
        // s.
        for (Ped p : peds) if (p.downT <= 0 && dist(p.x, p.z, pos.x, pos.z) < 18) { p.fleeT = 3; p.spd = -p.spd; }
    }

    void radio() {
        // On first use the station is taken from the synth's state: playing track n counts as
        // station n + 1, and silence as 0.
        if (station < 0) station = ss != null && ss.playing ? ss.cur + 1 : 0;
        // Stations cycle 0..TRACKS.length, where 0 is off. With 7 tracks that makes 8 states.
        station = (station + 1) % (Synth.TRACKS.length + 1);
        if (ss != null) {
            if (station == 0) { if (ss.playing) ss.toggle(); }
            else ss.play(station - 1);
        }
        radioName = station == 0 ? "Радио выключено"
                : "Волна 64 · «" + Synth.TRACKS[station - 1].title + "» — " + Synth.TRACKS[station - 1].artist;
        radioT = 3.5f;
    }

    boolean dialogOpen() { return !dlg.isEmpty(); }
    /**
     * Drops the head line. update() resumes once the list is empty.
     */
    void advanceDialog() { if (!dlg.isEmpty()) dlg.remove(0); if (ss != null) ss.click(); }

    // ---------- камера ----------
    /** Камера за машиной или за пешеходом; не заходит в дома. */
    private void camera(float dt, boolean snap) {
        float yaw;
        if (car != null) {
            float want = car.yaw + lookOff;
            // In a car the camera yaw eases toward heading + look offset at a rate of 4 per
            // second, or jumps there when snapping.
            camYaw += wrap(want - camYaw) * (snap ? 1 : Math.min(1, dt * 4));
            yaw = camYaw; at.set(car.x, 1.3f, car.z);
        } else { yaw = camYaw; at.set(pos.x, 1.5f, pos.z); }
        // The camera sits 7.5 m behind a car or 4.3 m behind a walker, on a sphere set by pitch.
        // The extra 0.6 m lifts it slightly.
        float dd = car != null ? 7.5f : 4.3f, cp = (float) Math.cos(camPitch);
        float ex = at.x - (float) Math.sin(yaw) * cp * dd, ey = at.y + (float) Math.sin(camPitch) * dd + 0.6f, ez = at.z - (float) Math.cos(yaw) * cp * dd;
        float f = 1;
        // Twelve samples along the ray from the target to the desired eye. The eye stops at the
        // last sample before a house wall, so buildings never hide the player.
        for (int i = 1; i <= 12; i++) {
            float t = i / 12f;
            if (inHouse(at.x + (ex - at.x) * t, at.y + (ey - at.y) * t, at.z + (ez - at.z) * t)) { f = (i - 1) / 12f; break; }
        }
        // The eye never drops below 0.4 m, even at negative pitch.
        eye.set(at.x + (ex - at.x) * f, Math.max(0.4f, at.y + (ey - at.y) * f), at.z + (ez - at.z) * f);
    }

    // ---------- GL ----------
    Gl.Shader sh, skySh;
    Gl.Mesh cityMesh, copMesh, unitBox, beam;
    Gl.Mesh[] carOn, carOff, people;
    int skyVao;
    boolean ready;
    final Matrix4f proj = new Matrix4f(), view = new Matrix4f(), vp = new Matrix4f(), model = new Matrix4f();

    /**
     * Night shading in linear HDR: a little violet ambient and moonlight, up to 16 point lights
     * that fade to nothing at 30 m, emission for lamps and neon, and fog toward the sky's horizon
     * colour. Material 20 is a facade: it cuts a 3×3.4 m window grid out of the wall, lights about
     * half the windows warm (one in five pink) from a hash of the window cell, and paints the roof
     * with snow. Material 6 is asphalt with packed snow patches. uOver.w ≥ 0 replaces the colour
     * and emission (sirens, markers).
     */
    static final String FS = Shaders.COMMON + """
        in vec3 vW; in vec3 vN; in vec3 vC; in float vEm; in float vMat; in vec4 vSh;
        out vec4 frag;
        uniform vec3 uCam, uFog; uniform float uTime; uniform vec4 uOver;
        uniform int uNumL; uniform vec3 uLPos[16]; uniform vec3 uLCol[16];
        void main(){
         vec3 N=normalize(vN); if(!gl_FrontFacing) N=-N;
         vec3 alb=vC; float em=vEm; int m=int(vMat+.5);
         if(uOver.w>=0.){ alb=uOver.rgb; em=uOver.w; }
         vec3 glow=alb*em;
         if(m==20){
          if(N.y>0.5) alb=vec3(0.62,0.66,0.78);
          else if(abs(N.y)<0.5){
           float u=(abs(N.x)>abs(N.z))?vW.z:vW.x; vec2 g=vec2(u/3.0,(vW.y-0.9)/3.4); vec2 f=fract(g); vec2 id=floor(g);
           float win=step(0.24,f.x)*step(f.x,0.76)*step(0.28,f.y)*step(f.y,0.8)*step(0.,id.y);
           float sd=mod(floor(vC.r*997.+.5),89.); float h=hash(vec3(id,sd));
           vec3 wc=hash(vec3(id.yx,sd+7.))<0.2?vec3(1.,0.24,0.78):vec3(1.,0.72,0.42);
           float lit=step(0.52,h)*(0.8+1.0*hash(vec3(id,sd+11.)));
           alb=mix(alb,vec3(0.02,0.02,0.035),win); glow+=win*lit*wc;
          }
         }
         if(m==6){ float n=fbm(vW.xz*0.18); float s=smoothstep(0.6,0.68,n+0.1*vnoise(vW.xz*2.)); alb=mix(alb*(0.8+0.4*vnoise(vW.xz*3.)),vec3(0.36,0.38,0.46),s*0.6); }
         if(m==1) alb*=0.92+0.08*vnoise(vW.xz*4.);
         vec3 L=normalize(vec3(-0.35,0.8,-0.45));
         vec3 col=alb*(vec3(0.035,0.03,0.07)*(0.6+0.4*N.y)+vec3(0.07,0.08,0.13)*max(dot(N,L),0.));
         vec3 V=normalize(uCam-vW);
         for(int i=0;i<uNumL;i++){
          vec3 d=uLPos[i]-vW; float l2=dot(d,d); vec3 Ld=d*inversesqrt(l2);
          float f=max(0.,1.-l2/900.); float att=f*f/(1.+l2*0.15);
          col+=uLCol[i]*att*(alb*max(dot(N,Ld),0.)+(m==4?0.6:0.05)*pow(max(dot(N,normalize(Ld+V)),0.),m==4?60.:12.));
         }
         col+=glow;
         float dist=length(uCam-vW);
         col=mix(col,uFog,(1.-exp(-dist*0.0055))*0.9);
         frag=vec4(col,1.);
        }
        """;

    void init() {
        // init is idempotent, so calling it again after the first time does nothing.
        if (ready) return;
        sh = new Gl.Shader(Shaders.SCENE_VS, FS);
        skySh = new Gl.Shader(Shaders.FULL_VS, Shaders.SKY_FS);
        skyVao = Gl.emptyVao();
        cityMesh = buildCity();
        int n = Npc.CAR_COLORS.length;
        // Each car colour gets two meshes. render uses carOff for free cars (ai 4) and carOn for
        // every other non-police car.
        carOn = new Gl.Mesh[n]; carOff = new Gl.Mesh[n];
        for (int i = 0; i < n; i++) {
            Gl.Builder b = new Gl.Builder(); World.car(b, new Matrix4f(), Npc.CAR_COLORS[i], false, true); carOn[i] = b.build();
            b = new Gl.Builder(); World.car(b, new Matrix4f(), Npc.CAR_COLORS[i], true, false); carOff[i] = b.build();
        }
        Gl.Builder b = new Gl.Builder();
        World.car(b, new Matrix4f(), 0xF2F2F2, false, true);
        // Material 4 gets the sharper, stronger specular in FS (0.6 with exponent 60), as opposed
        // to 0.05 with exponent 12 for other materials.
        b.em(0).mat(4).color(0.08f, 0.2f, 0.7f).box(0, 0.68f, 0, 1.64f, 0.16f, 3.2f);     // синяя полоса
        b.color(0.1f, 0.1f, 0.12f).box(0, 1.42f, -0.2f, 1.1f, 0.1f, 0.3f);                  // база мигалки
        copMesh = b.build();
        // unitBox is scaled per draw in part(), and beam is scaled into marker pillars.
        unitBox = new Gl.Builder().box(new Matrix4f()).build();
        beam = new Gl.Builder().cyl(new Matrix4f(), 1, 1, 1, 24, false).build();
        // Coat 0 is the player and coats 1..4 are pedestrians (1 + look % 4). Coat 4 is also
        // reused for the waiting taxi fare.
        float[][] coats = {{0.48f, 0.16f, 0.82f}, {0.55f, 0.1f, 0.12f}, {0.12f, 0.3f, 0.55f}, {0.2f, 0.45f, 0.3f}, {0.5f, 0.4f, 0.3f}};
        people = new Gl.Mesh[coats.length];
        for (int i = 0; i < coats.length; i++) people[i] = person(coats[i]);
        ready = true;
    }

    /** Человечек ростом 1,8 м, ноги на y = 0; coats[0] — игрок. */
    private static Gl.Mesh person(float[] c) {
        Gl.Builder b = new Gl.Builder();
        b.em(0).mat(0).color(0.07f, 0.07f, 0.1f);
        // Legs are 0.86 m boxes with their feet on y = 0; the torso, arms, head and cap are
        // stacked above to about 1.86 m.
        b.box(-0.11f, 0.43f, 0, 0.17f, 0.86f, 0.2f); b.box(0.11f, 0.43f, 0, 0.17f, 0.86f, 0.2f);
        b.color(c[0], c[1], c[2]).box(0, 1.2f, 0, 0.52f, 0.72f, 0.32f);
        b.box(-0.34f, 1.16f, 0, 0.14f, 0.64f, 0.16f); b.box(0.34f, 1.16f, 0, 0.14f, 0.64f, 0.16f);
        b.color(0.86f, 0.66f, 0.54f).sphere(new Matrix4f().translate(0, 1.67f, 0).scale(0.14f), 10, 6);
        b.color(0.1f, 0.08f, 0.14f).box(0, 1.8f, 0, 0.3f, 0.12f, 0.3f);
        return b.build();
    }

    /** Весь неподвижный город одним мешем: асфальт, разметка, кварталы, дома, неон, фонари, ёлка. */
    private Gl.Mesh buildCity() {
        Gl.Builder b = new Gl.Builder();
        // Decoration uses its own seed, so colours and signs never shift the house layout from
        // layout().
        Random r = new Random(65);
        float h2 = SIZE / 2;
        // A 2400 m snow plane lies just below the asphalt and reaches the horizon ring. Material 1
        // gets a faint noise variation in FS.
        b.em(0).mat(1).color(0.66f, 0.7f, 0.82f).box(h2, -0.06f, h2, 2400, 0.1f, 2400);
        // One asphalt slab covers the whole city. Material 6 adds the packed snow patches in FS.
        b.mat(6).color(0.085f, 0.085f, 0.1f).box(h2, -0.005f, h2, SIZE, 0.01f, SIZE);
        // прерывистая разметка по осям дорог между перекрёстками
        b.mat(0).color(0.75f, 0.75f, 0.7f);
        for (int i = 0; i <= N; i++)
            for (int j = 0; j < N; j++)
                for (int s = 0; s < 5; s++) {
                    // Five 3 m dashes every 8 m along each road segment, from 16 to 48 m past the
                    // node at j·56. One loop places both the z-running and the x-running dash at
                    // the same offset.
                    float a = j * CELL + ROAD + 4 + s * 8, c = i * CELL + ROAD / 2;
                    b.box(c, 0.012f, a, 0.16f, 0.02f, 3);
                    b.box(a, 0.012f, c, 3, 0.02f, 0.16f);
                }
        // граница: бетонный отбойник под снегом
        b.mat(0).color(0.4f, 0.42f, 0.48f);
        // Four low walls just outside 0 and SIZE mark the city edge that push() enforces.
        b.box(-0.5f, 0.45f, h2, 1, 0.9f, SIZE + 2); b.box(SIZE + 0.5f, 0.45f, h2, 1, 0.9f, SIZE + 2);
        b.box(h2, 0.45f, -0.5f, SIZE + 2, 0.9f, 1); b.box(h2, 0.45f, SIZE + 0.5f, SIZE + 2, 0.9f, 1);
        for (int cz = 0; cz < N; cz++)
            for (int cx = 0; cx < N; cx++) {
                int k = kind[cz * N + cx];
                float x0 = cx * CELL + ROAD, z0 = cz * CELL + ROAD;
                // Each block gets a 44 m sidewalk slab. On top sits a 41 m paved plaza, or a 38 m
                // snow lot that matches the house lot from layout().
                b.mat(0).color(0.34f, 0.35f, 0.42f).box(x0 + 22, 0.07f, z0 + 22, 44, 0.14f, 44);
                if (k == 1) b.mat(1).color(0.58f, 0.56f, 0.66f).box(x0 + 22, 0.08f, z0 + 22, 41, 0.16f, 41);
                else b.mat(1).color(0.74f, 0.78f, 0.9f).box(x0 + 22, 0.08f, z0 + 22, 38, 0.16f, 38);
            }
        // дома: фасад с окнами из шейдера, неоновые вывески к улице, огни на башнях
        for (float[] h : blds) {
            float w = h[2] - h[0], d = h[3] - h[1], cxm = (h[0] + h[2]) / 2, czm = (h[1] + h[3]) / 2;
            float t = 0.1f + r.nextFloat() * 0.08f;
            // Material 20 makes FS draw windows. FS also seeds each building's window pattern from
            // the red channel, so the random shade t gives every house its own lighting.
            b.mat(20).em(0).color(t * 1.05f, t * 0.9f, t * 1.5f).box(cxm, h[4] / 2, czm, w, h[4], d);
            for (int side = 0; side < 4; side++) {
                // About 40% of the faces get a neon sign, 4.6 or 8.0 m up.
                if (r.nextFloat() > 0.4f) continue;
                int nc = NEON[r.nextInt(NEON.length)];
                float nr = (nc >> 16 & 255) / 255f, ng = (nc >> 8 & 255) / 255f, nb = (nc & 255) / 255f;
                float sw = Math.min(9, (side % 2 == 0 ? d : w) - 3), y = 4.6f + r.nextInt(2) * 3.4f;
                Matrix4f m = new Matrix4f().translate(cxm, y, czm).rotateY(side * (float) Math.PI / 2)
                        .translate(0, 0, (side % 2 == 0 ? w : d) / 2 + 0.12f);
                // A dark backing panel, then an emissive frame of four bars and a dimmer centre
                // bar, all placed in the sign's rotated frame m.
                b.em(0).mat(0).color(0.03f, 0.02f, 0.05f).box(new Matrix4f(m).scale(sw, 1.5f, 0.1f));
                b.em(4.5f).color(nr, ng, nb);
                b.box(new Matrix4f(m).translate(0, 0.6f, 0.06f).scale(sw, 0.12f, 0.08f));
                b.box(new Matrix4f(m).translate(0, -0.6f, 0.06f).scale(sw, 0.12f, 0.08f));
                b.box(new Matrix4f(m).translate(-sw / 2, 0, 0.06f).scale(0.12f, 1.3f, 0.08f));
                b.box(new Matrix4f(m).translate(sw / 2, 0, 0.06f).scale(0.12f, 1.3f, 0.08f));
                b.em(2.5f).box(new Matrix4f(m).translate(0, 0, 0.06f).scale(sw * 0.6f, 0.18f, 0.06f));
            }
            // Only towers reach above 28 m (panel blocks top out at 23.6). They get a red roof
            // beacon and a neon strip up one corner.
            if (h[4] > 28) {
                b.em(6).mat(0).color(1, 0.1f, 0.08f).box(cxm, h[4] + 0.4f, czm, 0.4f, 0.4f, 0.4f);
                int nc = NEON[r.nextInt(2)];
                b.em(3).color((nc >> 16 & 255) / 255f, (nc >> 8 & 255) / 255f, (nc & 255) / 255f)
                        .box(h[0] - 0.05f, h[4] / 2, h[1] - 0.05f, 0.2f, h[4], 0.2f);
            }
        }
        b.em(0);
        // фонари
        for (float[] l : lamps) {
            // The plaza's overhead light (y 7) is only a light source. Poles and heads are drawn
            // for street lamps alone.
            if (l[1] > 6.9f) continue;
            b.mat(0).color(0.12f, 0.12f, 0.14f).cyl(new Matrix4f().translate(l[0], 0, l[2]), 0.09f, 0.07f, 7, 8, false);
            b.em(7).color(1f, 0.7f, 0.4f).box(l[0], 6.95f, l[2], 0.5f, 0.16f, 0.5f);
            b.em(0);
        }
        for (float[] t : trees) fir(b, t[0], t[2], t[1], 1.4f, false);
        // ёлка на площади: ярусы, гирлянда по спирали, звезда
        float tx = PLAZA[0] * CELL + 34, tz = PLAZA[1] * CELL + 34;
        // The plaza tree is 15 m tall with a 3.6 m base, centred on the obstacle circle from
        // layout().
        fir(b, tx, 15, tz, 3.6f, true);
        for (int i = 0; i < 90; i++) {
            // Ninety bulbs spiral up from 1.4 to 13.9 m, turning 0.55 rad per bulb as the radius
            // shrinks from 3.6 to 0.2. They cycle through the four neon colours.
            float f = i / 90f, a = i * 0.55f, rad = 3.4f * (1 - f) + 0.2f;
            int nc = NEON[i % NEON.length];
            b.em(6).color((nc >> 16 & 255) / 255f, (nc >> 8 & 255) / 255f, (nc & 255) / 255f)
                    .box(tx + (float) Math.cos(a) * rad, 1.4f + f * 12.5f, tz + (float) Math.sin(a) * rad, 0.18f, 0.18f, 0.18f);
        }
        b.em(10).color(1, 0.85f, 0.3f).octa(new Matrix4f().translate(tx, 15.6f, tz).scale(0.6f));
        b.em(0);
        // огни за городом на горизонте
        for (int i = 0; i < 56; i++) {
            double a = i / 56.0 * Math.PI * 2 + r.nextFloat() * 0.05;
            float rd = 300 + r.nextFloat() * 120, w = 18 + r.nextFloat() * 24, h = 14 + r.nextFloat() * 40;
            b.mat(20).color(0.09f, 0.08f, 0.13f).box(h2 + (float) Math.cos(a) * rd, h / 2, h2 + (float) Math.sin(a) * rd, w, h, w);
        }
        return b.build();
    }

    /** Ель: ствол и ярусы-конусы, у ёлки на площади без снега на лапах. */
    private static void fir(Gl.Builder b, float x, float h, float z, float rad, boolean big) {
        b.em(0).mat(0).color(0.2f, 0.12f, 0.08f).cyl(new Matrix4f().translate(x, 0, z), rad * 0.1f, rad * 0.08f, h * 0.3f, 8, false);
        for (int i = 0; i < 4; i++) {
            // Four cone tiers at 18%, 36%, 54% and 72% of the height, each 20% narrower than the
            // one below.
            float y = h * (0.18f + i * 0.18f), rr = rad * (1 - i * 0.2f);
            b.color(big ? 0.03f : 0.3f, big ? 0.16f : 0.38f, big ? 0.08f : 0.36f)
                    .cyl(new Matrix4f().translate(x, y, z), rr, 0, h * 0.36f, 12, true);
        }
    }

    // ---------- рисование ----------
    void render(int W, int H, float time) {
        // The fog colour is used for the clear colour, the sky's haze and the scene fog alike, so
        // distant geometry fades into the background.
        Vector3f fog = new Vector3f(0.085f, 0.058f, 0.085f);
        glClearColor(fog.x, fog.y, fog.z, 1);
        glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
        Vector3f e = new Vector3f(eye), c = new Vector3f(at);
        // In the menu the camera circles the city at a 230 m radius and 80 m height, taking about
        // 157 s per lap (0.04 rad/s).
        if (screen == 0 || !started) {
            // меню: камера облетает город
            float a = clock * 0.04f;
            e.set(SIZE / 2 + (float) Math.sin(a) * 230, 80, SIZE / 2 + (float) Math.cos(a) * 230);
            c.set(SIZE / 2, 8, SIZE / 2);
        } else if (shake > 0) e.add((float) Math.sin(time * 61) * shake * 0.25f, (float) Math.sin(time * 47) * shake * 0.2f, 0);
        proj.setPerspective((float) Math.toRadians(65), (float) W / H, 0.1f, 900f);
        view.setLookAt(e, c, new Vector3f(0, 1, 0));
        proj.mul(view, vp);
        glDisable(GL_CULL_FACE); glDisable(GL_BLEND);
        // небо
        glDisable(GL_DEPTH_TEST); glDepthMask(false);
        skySh.use();
        skySh.set("uInvVP", new Matrix4f(vp).invert());
        skySh.set("uCam", e); skySh.set("uMoonDir", new Vector3f(-0.35f, 0.45f, -0.82f).normalize()); skySh.set("uFogCol", fog);
        skySh.set("uTime", time); skySh.set("uAurora", 0.2f);
        glBindVertexArray(skyVao); glDrawArrays(GL_TRIANGLES, 0, 3);
        glDepthMask(true); glEnable(GL_DEPTH_TEST);

        sh.use();
        sh.set("uVP", vp); sh.set("uCam", e); sh.set("uFog", fog); sh.set("uTime", time);
        // A negative w turns the colour override off. Every override below is reset to this value
        // afterwards.
        sh.set("uOver", 0, 0, 0, -1);
        lights(c, time);
        sh.set("uModel", model.identity());
        cityMesh.draw();
        for (Car k : cars) {
            // Cars more than 260 m from the eye are not drawn.
            if (dist(k.x, k.z, e.x, e.z) > 260) continue;
            sh.set("uModel", model.identity().translate(k.x, 0, k.z).rotateY(k.yaw));
            if (k.police) copMesh.draw();
            else (k.ai == 4 ? carOff : carOn)[k.look].draw();
            // The light bar flashes on chasing patrols, and on a patrol car the player drives
            // while wanted. It swaps red and blue at 2 Hz with emission 9 against 0.6.
            if (k.police && (k.ai == 1 || k == car && stars > 0)) {
                boolean ph = ((int) (time * 4)) % 2 == 0;
                part(k, -0.3f, 1.5f, -0.2f, 0.5f, 0.14f, 0.26f, 1, 0.05f, 0.05f, ph ? 9 : 0.6f);
                part(k, 0.3f, 1.5f, -0.2f, 0.5f, 0.14f, 0.26f, 0.1f, 0.3f, 1, ph ? 0.6f : 9);
            }
            if (k == car && taxi) part(k, 0, 1.58f, -0.3f, 0.7f, 0.26f, 0.3f, 1, 0.78f, 0.15f, 3);
            // A flat glowing pad under each racer makes the rivals easy to spot.
            if (k.ai == 2) part(k, 0, 0.04f, 0, 2.0f, 0.03f, 4.4f, 1, 0.24f, 0.78f, 1.6f);
        }
        sh.set("uOver", 0, 0, 0, -1);
        if (started) {
            for (Ped p : peds) {
                if (dist(p.x, p.z, e.x, e.z) > 140) continue;
                model.identity().translate(p.x, 0, p.z).rotateY(p.yaw);
                // A downed pedestrian is raised 0.2 m and tipped flat onto its back.
                if (p.downT > 0) model.translate(0, 0.2f, 0).rotateX(-(float) Math.PI / 2);
                sh.set("uModel", model);
                people[1 + p.look % 4].draw();
            }
            // The waiting taxi fare bobs up and down at the pickup point.
            if (taxi && fare == 1) { sh.set("uModel", model.identity().translate(tgX, 0.15f + Math.abs((float) Math.sin(time * 5)) * 0.2f, tgZ)); people[4].draw(); }
            if (car == null) {
                float bob = (float) Math.abs(Math.sin(stepAcc * 2.1f)) * 0.06f;
                sh.set("uModel", model.identity().translate(pos.x, 0.14f + bob, pos.z).rotateY(pyaw));
                people[0].draw();
            }
            // маркеры: светящиеся столбы поверх всего, без записи глубины
            glEnable(GL_BLEND); glBlendFunc(GL_ONE, GL_ONE); glDepthMask(false);
            if (!missionOn && mission < M_NAME.length) marker(mStart[mission][0], mStart[mission][1], 2.2f, 1, 0.24f, 0.78f, time);
            // The checkpoint pillar is hidden during the race briefing (rState 0) and shown from
            // the countdown on.
            if (missionOn && cpi < cps.size() && (mission != 2 || rState > 0)) {
                float[] t = cps.get(cpi);
                marker(t[0], t[1], 5, 0.19f, 0.88f, 1, time);
            }
            if (taxi) marker(tgX, tgZ, 2.5f, 1, 0.78f, 0.15f, time);
            glDepthMask(true); glDisable(GL_BLEND);
        }
        sh.set("uOver", 0, 0, 0, -1);
        glBindVertexArray(0);
    }

    /** Коробка в системе машины k со своим цветом и свечением (мигалки, шашка, подсветка). */
    private void part(Car k, float x, float y, float z, float sx, float sy, float sz, float r, float g, float b, float em) {
        // Offsets and sizes are in the car's own frame (x to the side, z along the body), so the
        // parts turn with the car.
        sh.set("uModel", model.identity().translate(k.x, 0, k.z).rotateY(k.yaw).translate(x, y, z).scale(sx, sy, sz));
        sh.set("uOver", r, g, b, em);
        unitBox.draw();
        sh.set("uOver", 0, 0, 0, -1);
    }

    private void marker(float x, float z, float rad, float r, float g, float b, float time) {
        // Brightness pulses between 0.25 and 0.45 of the colour. Emission 1 through the override
        // makes the pillar self-lit.
        float p = 0.35f + 0.1f * (float) Math.sin(time * 3);
        sh.set("uOver", r * p, g * p, b * p, 1);
        sh.set("uModel", model.identity().translate(x, 0, z).scale(rad, 40, rad));
        beam.draw();
        // A shorter, narrower inner cylinder brightens the base of the pillar.
        sh.set("uModel", model.identity().translate(x, 0, z).scale(rad * 0.7f, 2.5f, rad * 0.7f));
        beam.draw();
    }

    /** 16 ламп: фары игрока, мигалки ближайших патрулей, остальное — ближайшие фонари. */
    private void lights(Vector3f c, float time) {
        // Each of the 16 lights takes three floats, matching uLPos[16] and uLCol[16] in FS.
        float[] lp = new float[48], lc = new float[48];
        int n = 0;
        if (car != null && started) {
            float fx = (float) Math.sin(car.yaw), fz = (float) Math.cos(car.yaw);
            // The headlights are one bright point light 7 m ahead of the player's car at 1.2 m.
            n = light(lp, lc, n, car.x + fx * 7, 1.2f, car.z + fz * 7, 6, 5.5f, 4.2f);
        }
        boolean ph = ((int) (time * 4)) % 2 == 0;
        for (Car k : cars) {
            // Patrol lights stop once three lights are used, so there are up to two patrols with
            // headlights or three without, each within 60 m.
            if (n >= 3 || !k.police || k.ai != 1 || dist(k.x, k.z, c.x, c.z) > 60) continue;
            n = light(lp, lc, n, k.x, 2.2f, k.z, ph ? 7 : 0.5f, 0.3f, ph ? 0.5f : 7);
        }
        // Lamps are re-sorted every frame by distance to the look-at point, so the nearest ones
        // fill the remaining slots.
        lamps.sort((a, b) -> Float.compare(dist(a[0], a[2], c.x, c.z), dist(b[0], b[2], c.x, c.z)));
        for (int i = 0; n < 16 && i < lamps.size(); i++) {
            float[] l = lamps.get(i);
            // The plaza light (y 7) is scaled ×14, street lamps ×10.
            float k = l[1] > 6.9f ? 14 : 10;
            n = light(lp, lc, n, l[0], l[1], l[2], l[3] * k, l[4] * k, l[5] * k);
        }
        sh.set("uNumL", n); sh.set3v("uLPos", lp); sh.set3v("uLCol", lc);
    }

    private static int light(float[] lp, float[] lc, int n, float x, float y, float z, float r, float g, float b) {
        lp[n * 3] = x; lp[n * 3 + 1] = y; lp[n * 3 + 2] = z;
        lc[n * 3] = r; lc[n * 3 + 1] = g; lc[n * 3 + 2] = b;
        return n + 1;
    }

    // ---------- интерфейс ----------
    /** Returns true to go back to the PC desktop. */
    boolean drawUi(Graphics2D g, Ui ui, Synth ss) {
        // Keeps the latest synth, as update() does, for sounds triggered from UI actions.
        if (ss != null) this.ss = ss;
        int W = ui.W, H = ui.H; float S = ui.S;
        // The menu draws over the flying city and returns its own exit flag.
        if (screen == 0) return menu(g, ui);
        hud(g, ui);
        if (screen == 1 && dialogOpen()) dialog(g, ui);
        if (screen == 2) {
            g.setColor(new Color(5, 2, 12, 160)); g.fillRect(0, 0, W, H);
            ui.textC(g, "Пауза", W / 2f, H * 0.3f, 54, 1, Color.WHITE);
            ui.textC(g, "Миссий пройдено: " + Math.min(mission, M_NAME.length) + " из 6 · " + rub(money), W / 2f, H * 0.3f + 44 * S, 18, 0, new Color(0xF5C2FF));
            float bx = W / 2f - 170 * S, by = H * 0.4f;
            if (ui.button(g, bx, by, 340 * S, 56 * S, "Продолжить", 1)) screen = 1;
            if (ui.button(g, bx, by + 70 * S, 340 * S, 56 * S, "Карта", 0)) screen = 3;
            if (ui.button(g, bx, by + 140 * S, 340 * S, 56 * S, "Главное меню «Района 64»", 0)) screen = 0;
            // Leaving resets the screen to the menu for next time and tells the caller to close
            // the game.
            if (ui.button(g, bx, by + 210 * S, 340 * S, 56 * S, "Выйти в Windows", 0)) { screen = 0; return true; }
        }
        if (screen == 3) bigMap(g, ui);
        if (screen == 4) {
            // The tint is violet for a success and dark red for a failure.
            g.setPaint(new GradientPaint(0, 0, new Color(resOk ? 0x1A0630 : 0x300612), 0, H, new Color(5, 2, 14, 230)));
            g.fillRect(0, 0, W, H);
            ui.textC(g, resTitle, W / 2f + 4 * S, H * 0.36f + 4 * S, 60, 1, new Color(resOk ? 0x30E0FF : 0xFF3D6E));
            ui.textC(g, resTitle, W / 2f, H * 0.36f, 60, 1, Color.WHITE);
            ui.textC(g, resText, W / 2f, H * 0.36f + 56 * S, 22, 0, new Color(0xF5C2FF));
            if (resOk && mission >= M_NAME.length)
                ui.textC(g, "Ёлка горит, район спит спокойно. Такси и гонки по городу — сколько хочешь.", W / 2f, H * 0.36f + 92 * S, 17, 0, new Color(220, 210, 240));
            float bx = W / 2f - 170 * S, by = H * 0.52f;
            if (ui.button(g, bx, by, 340 * S, 56 * S, resOk ? "Дальше" : "Продолжить", 1)) screen = 1;
            if (ui.button(g, bx, by + 70 * S, 340 * S, 56 * S, "Главное меню «Района 64»", 0)) screen = 0;
        }
        return false;
    }

    /** Улица в винительном падеже: «на Советскую», «на Чапаева». */
    static String acc(String s) { return s.endsWith("ая") ? s.substring(0, s.length() - 2) + "ую" : s; }

    /**
     * Locale.ROOT groups thousands with commas, which are then swapped for spaces: 1500 becomes "1
     * 500 ₽".
     */
    static String rub(int v) { return String.format(Locale.ROOT, "%,d", v).replace(',', ' ') + " ₽"; }

    private boolean menu(Graphics2D g, Ui ui) {
        int W = ui.W, H = ui.H; float S = ui.S;
        g.setPaint(new GradientPaint(0, 0, new Color(26, 6, 48, 110), 0, H, new Color(5, 2, 14, 235)));
        g.fillRect(0, 0, W, H);
        g.setFont(ui.font(110 * S, Font.BOLD, "Segoe UI Black"));
        String t = "РАЙОН 64"; float tw = g.getFontMetrics().stringWidth(t), ty = H * 0.27f;
        g.setColor(new Color(0x30E0FF)); g.drawString(t, W / 2f - tw / 2 + 6 * S, ty + 6 * S);
        g.setColor(new Color(0xFF3DC8)); g.drawString(t, W / 2f - tw / 2 - 3 * S, ty - 3 * S);
        g.setColor(Color.WHITE); g.drawString(t, W / 2f - tw / 2, ty);
        ui.textC(g, "ночной город · гонки · такси · погони · 6 миссий", W / 2f, ty + 50 * S, 22, 0, new Color(0xF5C2FF));
        // "Continue" appears only after a game has started. Buttons are matched by label below.
        String[] items = started ? new String[]{"Продолжить", "Новая игра", "Выйти в Windows"} : new String[]{"Новая игра", "Выйти в Windows"};
        for (int i = 0; i < items.length; i++) {
            float bw = 420 * S, bx = W / 2f - bw / 2, by = H * 0.42f + i * 72 * S;
            // The first item gets the highlighted style (1). The others use style 0.
            if (ui.button(g, bx, by, bw, 58 * S, items[i], i == 0 ? 1 : 0)) {
                if (items[i].equals("Продолжить")) startGame(false);
                if (items[i].equals("Новая игра")) startGame(true);
                if (items[i].equals("Выйти в Windows")) return true;
            }
        }
        if (started) ui.textC(g, "Миссий пройдено: " + Math.min(mission, M_NAME.length) + " из 6 · " + rub(money), W / 2f, H * 0.42f + items.length * 72 * S + 20 * S, 16, 0, new Color(220, 210, 240, 200));
        ui.text(g, "Район 64 · ночной Саратов, декабрь 2021 · игра для VaibOS", 16 * S, H - 16 * S, 13, 0, new Color(255, 255, 255, 150));
        return false;
    }

    /** HUD игры: мини-карта, деньги и звёзды, задание, гонка, такси, скорость, подсказки. */
    private void hud(Graphics2D g, Ui ui) {
        int W = ui.W, H = ui.H; float S = ui.S;
        // The minimap is 250 px at 1.15 px per metre, showing about 217 m around the player.
        float ms = 250 * S;
        ui.glass(g, 20 * S, 20 * S, ms + 12 * S, ms + 12 * S, 22 * S, 170);
        drawMap(g, ui, 26 * S, 26 * S, ms, ms, 1.15f * S, pos.x, pos.z);
        ui.textR(g, rub(money), W - 30 * S, 58 * S, 34, 1, new Color(0x7FF0D0));
        for (int i = 0; i < 5; i++) {
            // Lit stars blink at 3 Hz during the first 0.5 s after heat resets, that is right
            // after a sighting or a crime.
            boolean on = i < stars, blink = on && heatT < 0.5f && ((int) (clock * 6)) % 2 == 0;
            star(g, W - 44 * S - (4 - i) * 40 * S, 90 * S, 15 * S, on ? (blink ? Color.WHITE : new Color(0xFFC53D)) : new Color(255, 255, 255, 50));
        }
        // задание
        String obj = objective();
        if (obj != null) {
            float w = ui.tw(g, obj, 19, 1) + 48 * S;
            ui.glass(g, W / 2f - w / 2, 22 * S, w, 44 * S, 22 * S, 185);
            ui.textC(g, obj, W / 2f, 51 * S, 19, 1, Color.WHITE);
        }
        // The countdown is shown as whole seconds, rounded up: 2.3 s shows 3.
        if (missionOn && mission == 2 && rState == 1)
            ui.textC(g, String.valueOf((int) Math.ceil(cdT)), W / 2f, H * 0.42f, 150, 1, new Color(0xFF3DC8));
        if (msgT > 0) {
            // The toast fades during its last second: a = min(1, msgT).
            float w = ui.tw(g, msg, 18, 1) + 44 * S, a = Math.min(1, msgT);
            g.setColor(new Color(10, 6, 20, (int) (200 * a)));
            g.fill(new RoundRectangle2D.Float(W / 2f - w / 2, 76 * S, w, 42 * S, 21 * S, 21 * S));
            ui.textC(g, msg, W / 2f, 104 * S, 18, 1, new Color(255, 255, 255, (int) (255 * a)));
        }
        if (radioT > 0) {
            float w = ui.tw(g, radioName, 16, 1) + 40 * S, a = Math.min(1, radioT);
            g.setColor(new Color(40, 8, 60, (int) (190 * a)));
            g.fill(new RoundRectangle2D.Float(W / 2f - w / 2, 124 * S, w, 36 * S, 18 * S, 18 * S));
            ui.textC(g, radioName, W / 2f, 148 * S, 16, 1, new Color(255, 200, 255, (int) (255 * a)));
        }
        if (taxi) {
            // The distance shown is to the pickup or to the destination, depending on fare.
            int d = (int) dist(pos.x, pos.z, tgX, tgZ);
            ui.glass(g, 20 * S, 290 * S, ms + 12 * S, 84 * S, 16 * S, 185);
            ui.textFit(g, fare == 2 ? "ТАКСИ → на " + acc(tgName) : "ТАКСИ · пассажир ждёт", 34 * S, 316 * S, 16, 1, new Color(0xFFC53D), ms - 16 * S);
            ui.text(g, (fare == 2 ? "до адреса " : "до пассажира ") + d + " м", 34 * S, 340 * S, 15, 0, Color.WHITE);
            ui.text(g, "поездок: " + taxiDone + (lastPay > 0 ? " · последняя +" + lastPay + " ₽" : ""), 34 * S, 362 * S, 13, 0, new Color(230, 220, 255, 200));
        }
        if (car != null) {
            // Speed in m/s × 3.6 gives km/h.
            ui.textC(g, String.valueOf(Math.round(Math.abs(car.speed) * 3.6f)), W / 2f, H - 44 * S, 54, 1, Color.WHITE);
            ui.textC(g, "км/ч", W / 2f, H - 18 * S, 15, 0, new Color(230, 220, 255, 190));
        }
        // Prompts are hidden while a dialog is open, and on every screen other than play.
        String p = prompt(ui.g.touch);
        if (p != null && screen == 1 && !dialogOpen()) {
            float w = ui.tw(g, p, 18, 1) + 48 * S;
            ui.glass(g, W / 2f - w / 2, H - 170 * S, w, 46 * S, 23 * S, 190);
            ui.textC(g, p, W / 2f, H - 140 * S, 18, 1, Color.WHITE);
        }
        if (!ui.g.touch && screen == 1)
            ui.text(g, car != null ? "WASD — ехать · Space — ручник · F — выйти · R — радио · T — такси · H — сигнал · M — карта · Esc — пауза"
                            : "WASD — идти · Shift — бег · F — сесть в машину · R — радио · H — сигнал · M — карта · Esc — пауза",
                    20 * S, H - 18 * S, 14, 0, new Color(255, 255, 255, 150));
    }

    /** Строка задания сверху. */
    String objective() {
        if (!missionOn) return mission < M_NAME.length ? "Миссия " + (mission + 1) + " из 6: «" + M_NAME[mission] + "» — розовый маркер" : "Район 64 пройден · такси и гонки по желанию";
        // Seconds left, clamped at 0, for timed missions only.
        String left = M_LIMIT[mission] > 0 ? " · " + Math.max(0, (int) (M_LIMIT[mission] - mT)) + " с" : "";
        return switch (mission) {
            case 0 -> car == null ? "Сядь в «девятку» Михалыча у тротуара" : "Отгони машину в гараж (голубой маркер)";
            case 1 -> (cpi == 0 ? "Забери пряники в пекарне" : "Вези пряники на Мичурина") + left;
            // The race shows the player's next checkpoint out of five and the live place among
            // four cars.
            case 2 -> rState < 2 ? "Гонка у ёлки · приготовься" : "Гонка · чекпоинт " + (cpi + 1) + "/" + cps.size() + " · место " + place() + "/4";
            case 3 -> "Оторвись от полиции";
            case 4 -> taxi ? "Такси: пассажиров " + (taxiDone - taxiBase) + " из 3" : "Такси выключено — в машине нажми T";
            default -> "Успей к ёлке · точка " + (cpi + 1) + "/" + cps.size() + left;
        };
    }

    /** Место игрока в гонке: соперники с большим числом чекпоинтов или ближе к следующему. */
    int place() {
        // Place starts at 1 and goes up by one for each rival ahead.
        int p = 1;
        if (cpi >= cps.size()) return p;
        float[] t = cps.get(cpi);
        float my = dist(pos.x, pos.z, t[0], t[1]);
        // A rival is ahead if it has passed more checkpoints, or if it is on the same one and
        // closer to it.
        for (Car c : cars) if (c.ai == 2 && (c.cp > cpi || c.cp == cpi && dist(c.x, c.z, t[0], t[1]) < my)) p++;
        return p;
    }

    /** Подсказка у машины или у маркера. */
    String prompt(boolean touch) {
        if (car != null) return null;
        // Uses the same 3.4 m reach as actionEnter, but measured to the car's centre, so the
        // prompt can appear slightly later than getting in becomes possible.
        for (Car c : cars) if (c.ai != 2 && dist(c.x, c.z, pos.x, pos.z) < 3.4f)
            return (touch ? "«Сесть»" : "F") + (c.ai == 4 ? " — сесть в машину" : " — угнать машину");
        // From mission 1 on, the marker prompt tells the player to drive up instead of pressing F.
        if (!missionOn && mission < M_NAME.length && dist(pos.x, pos.z, mStart[mission][0], mStart[mission][1]) < 6)
            return mission >= 1 ? "Нужна машина — подъезжай к маркеру" : (touch ? "«Сесть»" : "F") + " — начать миссию";
        return null;
    }

    private void dialog(Graphics2D g, Ui ui) {
        int W = ui.W, H = ui.H; float S = ui.S;
        String[] l = dlg.get(0);
        // The box is at most 940 px wide and keeps a 40 px margin on narrow screens.
        float w = Math.min(W - 80 * S, 940 * S), h = 150 * S, x = W / 2f - w / 2, y = H - h - 105 * S;
        ui.glass(g, x, y, w, h, 22 * S, 225);
        g.setColor(new Color(0xFF3DC8)); g.fill(new RoundRectangle2D.Float(x + 24 * S, y + 18 * S, 6 * S, 30 * S, 6 * S, 6 * S));
        ui.text(g, l[0], x + 42 * S, y + 42 * S, 20, 1, new Color(0x30E0FF));
        ui.wrap(g, l[1], x + 42 * S, y + 78 * S, w - 84 * S, 19, 0, Color.WHITE);
        ui.textR(g, ui.g.touch ? "нажми, чтобы продолжить" : "Enter / F — дальше", x + w - 24 * S, y + h - 16 * S, 14, 0, new Color(230, 220, 255, 170));
        // The click is consumed here so it does not also press something underneath.
        if (ui.clicked) { ui.clicked = false; advanceDialog(); }
    }

    private void bigMap(Graphics2D g, Ui ui) {
        int W = ui.W, H = ui.H; float S = ui.S;
        g.setColor(new Color(5, 2, 12, 200)); g.fillRect(0, 0, W, H);
        // The map square leaves 520 px for the legend and 160 px vertically, and is shifted left
        // by 150 px to make room for the legend.
        float side = Math.min(H - 160 * S, W - 520 * S), x = W / 2f - side / 2 - 150 * S, y = H / 2f - side / 2 + 20 * S;
        ui.glass(g, x - 14 * S, y - 70 * S, side + 28 * S + 330 * S, side + 84 * S, 26 * S, 235);
        ui.text(g, "Карта района", x, y - 26 * S, 28, 1, Color.WHITE);
        // Pixels per metre are chosen so the whole 460 m city fits the square.
        float k = side / SIZE;
        drawMap(g, ui, x, y, side, side, k, SIZE / 2, SIZE / 2);
        // названия улиц вдоль дорог
        Shape clip = g.getClip();
        g.clip(new Rectangle2D.Float(x, y, side, side));
        for (int i = 0; i <= N; i++) {
            // rd is the road's centre line on screen. Row names are written along it, and column
            // names are rotated 90° onto the matching vertical road.
            float rd = (i * CELL + ROAD / 2) * k;
            ui.text(g, ROW_NAMES[i], x + 70 * S, y + rd + 4 * S, 12, 1, new Color(255, 255, 255, 140));
            AffineTransform t0 = g.getTransform();
            g.rotate(Math.PI / 2, x + rd - 4 * S, y + 110 * S);
            ui.text(g, COL_NAMES[i], x + rd - 4 * S, y + 110 * S, 12, 1, new Color(255, 255, 255, 140));
            g.setTransform(t0);
        }
        g.setClip(clip);
        float lx = x + side + 30 * S, ly = y + 20 * S;
        Object[][] legend = {{new Color(0xFFFFFF), "ты"}, {new Color(0xFF3DC8), "миссия"}, {new Color(0x30E0FF), "цель / чекпоинт"},
                {new Color(0xFFC53D), "такси"}, {new Color(0x4D7CFF), "полиция"}, {new Color(0xFF8A3D), "соперник"}};
        for (Object[] o : legend) {
            g.setColor((Color) o[0]); g.fill(new Ellipse2D.Float(lx, ly - 12 * S, 14 * S, 14 * S));
            ui.text(g, (String) o[1], lx + 26 * S, ly, 17, 0, new Color(230, 220, 255));
            ly += 34 * S;
        }
        ly += 10 * S;
        String obj = objective();
        if (obj != null) ui.wrap(g, obj, lx, ly, 280 * S, 16, 1, new Color(0xF5C2FF));
        ui.text(g, "улицы: " + COL_NAMES[PLAZA[0]] + ", " + ROW_NAMES[PLAZA[1]] + " — площадь с ёлкой", lx, y + side - 60 * S, 13, 0, new Color(220, 210, 240, 170));
        ui.text(g, ui.g.touch ? "" : "M / Esc — закрыть", lx, y + side - 30 * S, 14, 0, new Color(220, 210, 240, 170));
        // The non-short-circuit | makes sure both buttons are drawn every frame, even when the
        // first one was clicked.
        if (ui.iconBtn(g, x + side + 300 * S - 20 * S, y - 60 * S, 44 * S, "close") | ui.button(g, lx, y + side - 130 * S, 200 * S, 50 * S, "Закрыть", 1)) screen = 1;
    }

    /**
     * Draws the city map into (x, y, w, h) at k pixels per metre, centred on world (cx, cz);
     * +x goes right and +z down, as seen from above.
     */
    private void drawMap(Graphics2D g, Ui ui, float x, float y, float w, float h, float k, float cx, float cz) {
        float S = ui.S;
        Shape clip = g.getClip();
        g.clip(new RoundRectangle2D.Float(x, y, w, h, 18 * S, 18 * S));
        g.setColor(new Color(0x0B0618)); g.fill(new Rectangle2D.Float(x, y, w, h));
        // (ox0, oz0) is where world (0, 0) falls, chosen so that world (cx, cz) lands at the
        // centre of the rectangle.
        float ox0 = x + w / 2 - cx * k, oz0 = y + h / 2 - cz * k;
        g.setColor(new Color(0x3A2F55)); g.fill(new Rectangle2D.Float(ox0, oz0, SIZE * k, SIZE * k));
        for (int i = 0; i < N * N; i++) {
            float bx = (i % N) * CELL + ROAD, bz = (i / N) * CELL + ROAD;
            // Plaza, park and housing blocks get their own colours. Houses are then drawn on top
            // from blds.
            g.setColor(kind[i] == 1 ? new Color(0x5A1E5A) : kind[i] == 2 ? new Color(0x143024) : new Color(0x1B1330));
            g.fill(new Rectangle2D.Float(ox0 + bx * k, oz0 + bz * k, 44 * k, 44 * k));
        }
        g.setColor(new Color(0x2C2148));
        for (float[] b : blds) g.fill(new Rectangle2D.Float(ox0 + b[0] * k, oz0 + b[1] * k, (b[2] - b[0]) * k, (b[3] - b[1]) * k));
        g.setColor(new Color(0x30E0FF));
        // The tree dot never shrinks below 3 px on the small minimap.
        float tr = Math.max(3 * S, 4 * k);
        g.fill(new Ellipse2D.Float(ox0 + (PLAZA[0] * CELL + 34) * k - tr / 2, oz0 + (PLAZA[1] * CELL + 34) * k - tr / 2, tr, tr));
        float r = 7 * S;
        if (!missionOn && mission < M_NAME.length) dot(g, ox0 + mStart[mission][0] * k, oz0 + mStart[mission][1] * k, r * 1.4f, new Color(0xFF3DC8));
        // Only the remaining checkpoints are drawn, with the next one larger.
        for (int i = cpi; i < cps.size(); i++) dot(g, ox0 + cps.get(i)[0] * k, oz0 + cps.get(i)[1] * k, i == cpi ? r * 1.3f : r * 0.7f, new Color(0x30E0FF));
        if (taxi) dot(g, ox0 + tgX * k, oz0 + tgZ * k, r * 1.2f, new Color(0xFFC53D));
        boolean ph = ((int) (clock * 4)) % 2 == 0;
        for (Car c : cars) {
            // Chasing patrols flash blue and red at 2 Hz, like their light bars.
            if (c.ai == 1) dot(g, ox0 + c.x * k, oz0 + c.z * k, r * 0.8f, ph ? new Color(0x4D7CFF) : new Color(0xFF3D3D));
            if (c.ai == 2) dot(g, ox0 + c.x * k, oz0 + c.z * k, r * 0.7f, new Color(0xFF8A3D));
        }
        // стрелка игрока
        float yaw = car != null ? car.yaw : pyaw, fx = (float) Math.sin(yaw), fz = (float) Math.cos(yaw);
        float px = ox0 + pos.x * k, pz = oz0 + pos.z * k, a = 11 * S;
        Path2D.Float tri = new Path2D.Float();
        // The tip sits 11 px ahead, and the two base corners 6.6 px back and 6.6 px to either
        // side.
        tri.moveTo(px + fx * a, pz + fz * a);
        tri.lineTo(px - fx * a * 0.6f + fz * a * 0.6f, pz - fz * a * 0.6f - fx * a * 0.6f);
        tri.lineTo(px - fx * a * 0.6f - fz * a * 0.6f, pz - fz * a * 0.6f + fx * a * 0.6f);
        tri.closePath();
        g.setColor(Color.WHITE); g.fill(tri);
        g.setClip(clip);
    }

    private static void dot(Graphics2D g, float x, float y, float r, Color c) {
        g.setColor(c); g.fill(new Ellipse2D.Float(x - r, y - r, 2 * r, 2 * r));
        // A thin dark outline keeps the dot visible over blocks of a similar colour.
        g.setColor(new Color(0, 0, 0, 120)); g.setStroke(new BasicStroke(1.5f)); g.draw(new Ellipse2D.Float(x - r, y - r, 2 * r, 2 * r));
    }

    private static void star(Graphics2D g, float cx, float cy, float r, Color c) {
        Path2D.Float p = new Path2D.Float();
        for (int i = 0; i < 10; i++) {
            // Ten points from straight up, alternating between the outer radius r and 0.45·r, 36°
            // apart, make a five-pointed star.
            double a = -Math.PI / 2 + i * Math.PI / 5; float rr = i % 2 == 0 ? r : r * 0.45f;
            if (i == 0) p.moveTo(cx + Math.cos(a) * rr, cy + Math.sin(a) * rr); else p.lineTo(cx + Math.cos(a) * rr, cy + Math.sin(a) * rr);
        }
        p.closePath();
        g.setColor(c); g.fill(p);
    }
}
