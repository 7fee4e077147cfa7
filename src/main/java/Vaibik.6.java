/*
 * Runs one frame of game logic from the window input state: the city and craft modes each take the
 * whole frame and return early, and every other mode follows a fixed sequence. That sequence ages
 * timers, then updates NPCs, props, the lift, the story, the player, the cats, crystal pickup and
 * shop quests. It then picks a single interaction prompt through a first-match priority chain.
 * Last, it projects speech bubbles into screen pixels using vp as it stands when update runs.
 * prompt, promptAction, bubbles and bubbleText are rebuilt every frame, so nothing in them
 * outlives the frame that set it.
 */
import java.util.ArrayList;
import java.util.Random;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.glfw.GLFW;

public final class Vaibik {

    /**
     * Starts in MENU; while in MENU or CHARSEL the first cat in floppas is pinned to world.catSpot
     * instead of wandering.
     */
    enum State { MENU, GAME, PAUSE, SETTINGS, CHARSEL }
    State state = State.MENU;

    /**
     * win is the GLFW window handle passed to glfwSetInputMode; W and H turn normalized device
     * coordinates into bubble pixel positions.
     */
    long win; int W, H;
    /**
     * auroraBoost jumps to 1 when the tenth crystal is taken and falls by 0.02 per second, so it
     * reaches 0 after 50 s; sens is handed to the city and craft updates.
     */
    float time; float sens = 0.5f; float auroraBoost = 0f;

    /**
     * shopUi holds a key string: "KIOSK", "CHECKOUT" or a shelf category taken from Shop.CATS.
     */
    boolean inside; String shopUi;           // внутри магазина / окно магазина
    /**
     * prompt and promptAction are null when nothing can be used this frame; orbTaken is indexed in
     * step with world.orbs, one flag per crystal.
     */
    String prompt; Runnable promptAction; boolean[] orbTaken;
    /**
     * bubbles and bubbleText are parallel lists: the third float of each entry is the index of its
     * text in bubbleText.
     */
    final ArrayList<float[]> bubbles = new ArrayList<>(); // {sx,sy,индекс реплики}
    final ArrayList<String> bubbleText = new ArrayList<>();
    final Synth synth = new Synth();
    final Shop shop = new Shop();
    final World world = new World();
    final ArrayList<Cat> floppas = new ArrayList<>();
    final Npc npc = new Npc();
    final Story story = new Story(this);
    /**
     * The fixed seed makes cat wandering and the hug toast choice repeat identically across runs
     * with the same call sequence.
     */
    final Random rnd = new Random(42);
    Ui ui;

    final Vector3f pos = new Vector3f();
    final Vector3f vel = new Vector3f();
    float speedNow;
    final Vector3f camPos = new Vector3f();
    final Matrix4f vp = new Matrix4f();

    /**
     * Codes 1–3 are the same values nearProp returns in pr[0]; 4 is set only by the sofa prompt.
     */
    int ride;                        // 0 — нет, 1=качели 2=горка 3=карусель 4=диван
    int interior;                    // 2 = подъезд
    boolean inApt;                   // в своей квартире
    boolean liftPanel;               // открыт пульт лифта
    Pc pc;
    final Craft craft = new Craft();
    boolean pcOpen;                  // окно ПК открыто
    boolean craftActive;             // режим крафта
    final City city = new City();
    boolean cityActive;
    float breathT = 3f;
    float craftDX, craftDY;

    final Cat playerCat = new Cat();                 // котёнок игрока
    boolean touch; float tMoveX, tMoveZ; boolean tRun, tJump; // сенсорное управление
    /**
     * stairFloor counts from 0 and goes up to 4; cabinY is compared with stairFloor*3, so floors
     * sit 3 units apart; liftDoor above 0.8 counts as open.
     */
    int stairFloor; float cabinY; float liftDoor;
    boolean firstMouse = true;
    /**
     * 349 slots cover every GLFW key code up to GLFW_KEY_LAST (348).
     */
    final boolean[] keys = new boolean[349];
    /**
     * When VAIBIK_SHOT is set, update never changes the cursor mode.
     */
    String shotPath = System.getenv("VAIBIK_SHOT");
    float questTimer;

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
            float cz = 2600f;
            if (inCabin()) { prompt = "Пульт лифта"; promptAction = () -> { liftPanel = true; synth.click(); }; }
            else if (stairFloor == 0 && pos.z > cz + 1.9f && Math.abs(pos.x) < .9f) {
                prompt = "Выйти во двор"; promptAction = () -> exitStairs(); }
            else if (pos.z < cz - 1.9f && Math.abs(pos.x) < 1.3f && !(liftDoor > .8f && Math.abs(cabinY - stairFloor*3f) < .05f)) {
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
}
