/*
 * Holds the player state and per-frame gameplay logic of a first-person scene. Keyboard or touch
 * input becomes a velocity, and the moved position is pushed out of obstacles by the apartment,
 * stairwell or world colliders, then by NPCs and cats, before groundY sets its height. Helper
 * methods find the rock, plush or cat in front of the player from a forward vector built from yaw.
 * nearProp, startRide, updateProps and stopRide run the swing, slide and carousel rides, writing
 * the camera into rideEye while ride is nonzero. All methods share fields such as keys, pos, vel,
 * yaw and ride, and ui must be assigned before any method that shows a toast runs.
 */
import static org.lwjgl.glfw.GLFW.GLFW_KEY_A;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_D;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_DOWN;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT_SHIFT;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT_SHIFT;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_S;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_UP;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_W;

import java.util.ArrayList;
import java.util.Random;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL33C;

public final class Vaibik {
    boolean inside;
    final Synth synth = new Synth();
    final Shop shop = new Shop();
    final World world = new World();
    final ArrayList<Cat> floppas = new ArrayList<>();
    final Npc npc = new Npc();
    final Story story = new Story(this);

    final Random rnd = new Random(42);
    Ui ui;

    final Vector3f pos = new Vector3f();
    final Vector3f vel = new Vector3f();
    float yaw = 3.1415927f, pitch = -0.05f;
    float jumpY, jumpV;
    float bobPhase, stepAcc, speedNow;
    boolean onGround = true, footLeft;
    /**
     * ride uses the codes returned by nearProp: 0 none, 1 swing, 2 slide, 3 carousel; 4 puts the
     * eye at a fixed point and exits to a fixed spot.
     */
    int ride, rideIdx; float rideT, rideAng; boolean skateHint;
    float skateSnd;
    int interior;
    boolean inApt;
    int charIdx; float walkPhase;
    boolean touch; float tMoveX, tMoveZ; boolean tRun;

    int stairFloor;
    /**
     * Indexed directly by GLFW key codes, which stop at 348, so any GLFW key fits.
     */
    final boolean[] keys = new boolean[349];

    /**
     * Floors are clamped to 0..4 and each is 3 units high, so floor 2 puts pos.y at 6; the toast
     * counts floors from 1.
     */
    void stairsMove(int dir) {
        if (dir < 0 && stairFloor == 0) return;
        if (dir > 0 && stairFloor >= 4) return;
        stairFloor += dir;
        pos.y = stairFloor * 3f;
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
        pos.add(new Vector3f(vel).mul(dt));
        // Exactly one static collider runs: apartment, stairwell (interior 2) or the world; NPCs
        // only block outdoors.
        if (inApt) collideApt(pos);
        else if (interior == 2) collideStair(pos);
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

    static final boolean PROF = System.getenv("VAIBIK_PROF") != null;
    final double[] profAcc = new double[8];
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

}
