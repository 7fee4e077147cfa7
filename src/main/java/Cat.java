/*
 * Builds the cat's five shared meshes once, then moves and draws one cat each frame. wander steers
 * the cat between random points inside its area rectangle, resolves collisions and sets speed and
 * yaw. animate turns speed into gait phase, idle sitting, blinking and head turning. draw composes
 * a root transform from position and yaw and hangs body, head, legs and tail off it. So build must
 * run before draw, and wander should run before animate and draw, because both read the speed and
 * phase it leaves behind.
 */
import java.util.Random;
import java.util.function.BiConsumer;

import org.joml.Matrix4f;
import org.joml.Vector3f;

// Small lynx-like cat: procedural meshes, wandering inside an area, and a simple walk/sit animation.
final class Cat {
    /**
     * Read as {minX, minZ, maxX, maxZ}: new targets are sampled uniformly between area[0]..area[2]
     * in x and area[1]..area[3] in z.
     */
    float[] area;
    /**
     * When true, collide is told the cat is indoors, the height is pinned to 0 and no step
     * callbacks fire.
     */
    boolean inside;
    final Vector3f pos = new Vector3f(), vel = new Vector3f();
    /**
     * blink counts down in seconds and the eyes read as closed while it is negative; idle counts
     * seconds spent standing still; crouch eases between 0 (standing) and 1 (sitting); stepAcc is
     * the distance walked since the last step callback.
     */
    float yaw, phase, speed, jumpY, jumpV, idle, crouch, blink = 3, headYaw, headPitch, tailT, stepAcc;
    final Vector3f target = new Vector3f();
    /**
     * Pause in seconds before a new target may be picked; it keeps counting down in every stopped
     * frame.
     */
    float waitT;
    /**
     * While positive, this keeps the cat in the stopped branch of wander, so it brakes and picks
     * no target.
     */
    float petT;
    boolean hasTarget, onGround = true;

    /**
     * Static, so all cats share one set of meshes, created by the first build call.
     */
    static Gl.Mesh body, head, legF, legB, tail;

    /**
     * Applied on the root transform, so it scales every part's offsets as well as the meshes.
     */
    static final float SCALE = 1.35f;
    static final float[] FUR = {0.38f, 0.18f, 0.075f}, FUR_D = {0.24f, 0.11f, 0.045f}, CREAM = {0.78f, 0.64f, 0.46f}, WHITE = {0.90f, 0.87f, 0.80f},
            BLACK = {0.03f, 0.025f, 0.02f}, EAR_IN = {0.62f, 0.47f, 0.34f}, NOSE = {0.22f, 0.12f, 0.10f};

    /**
     * Sets colour, material id and zero emission on the builder, then returns it so a shape call
     * can be chained.
     */
    private static Gl.Builder c(Gl.Builder b, float[] rgb, int mat) {
        return b.color(rgb[0], rgb[1], rgb[2]).mat(mat).em(0);
    }

    void build() {
        // body is assigned first in the same call that builds every other mesh, so a non-null body
        // ends any later call at once.
        if (body != null) return;
        // BODY: a tube lofted along z (front at +z) with a shoulder hump and a haunch bulge, tapering and
        // rising toward the rump.
        {
            Gl.Builder b = new Gl.Builder();
            b.mat(2f).em(0).xf(new Matrix4f());
            // M rings along the length and R segments around each; column R repeats column 0 (cos
            // 2π = cos 0), which is why each ring holds R+1 vertices.
            final int M = 40, R = 36;
            float[][][] p = new float[M + 1][R + 1][3];
            for (int i = 0; i <= M; i++) {
                float t = (float) i / M, z = -0.39f + t * 0.80f;
                // longitudinal thickness profile along the spine
                float s = (float) Math.pow(Math.sin(Math.PI * Math.min(1f, t * 1.02f)), 0.45);
                float shP = (float) Math.exp(-Math.pow((t - 0.20f) / 0.13f, 2)) * 0.045f;   // shoulder hump
                float shD = (float) Math.exp(-Math.pow((t - 0.75f) / 0.12f, 2)) * 0.020f;   // haunch bulge
                float width = 0.030f + 0.165f * s + shP + shD, height = 0.030f + 0.160f * s + shP * 0.6f + shD * 1.5f;
                // Zero until t=0.82, then rises linearly to 1 at t=1. At full value it lifts the
                // centre line by 0.17 (quadratically), narrows the width by 35% and the height by
                // 20%.
                float tail = Math.max(0, (t - 0.82f) / 0.18f);
                float bodyY = 0.33f + 0.03f * t + tail * tail * 0.17f, sxr = width * (1 - tail * 0.35f), syr = height * (1 - tail * 0.20f);
                for (int j = 0; j <= R; j++) {
                    double th = 2 * Math.PI * j / R;
                    float ct = (float) Math.cos(th), st = (float) Math.sin(th);
                    p[i][j][0] = ct * sxr;
                    p[i][j][1] = bodyY + st * syr * (st < 0 ? 0.85f : 1f);           // y: slightly flattened belly side
                    p[i][j][2] = z;
                }
            }
            // Vertices with normals from neighbouring ring points; fixed normals at both ends.
            int base = b.vcount();
            for (int i = 0; i <= M; i++) for (int j = 0; j <= R; j++) {
                float[] P = p[i][j];
                // Neighbours are clamped along the length and wrapped around the ring with % R;
                // this works because column R equals column 0.
                float[] pn = p[Math.min(M, i + 1)][j], pp = p[Math.max(0, i - 1)][j], pr = p[i][(j + 1) % R], pl = p[i][(j + R - 1) % R];
                Vector3f Tu = new Vector3f(pn[0] - pp[0], pn[1] - pp[1], pn[2] - pp[2]), Tv = new Vector3f(pr[0] - pl[0], pr[1] - pl[1], pr[2] - pl[2]);
                // Around-tangent × along-tangent points outward. At θ=0, Tv is +y and Tu is +z,
                // and y×z = +x, which points away from the axis.
                Vector3f nrm = Tv.cross(Tu, new Vector3f());
                if (nrm.lengthSquared() < 1e-12f) nrm.set(0, 0, i == 0 ? -1 : 1);
                nrm.normalize();
                // End rings get fixed normals: the first faces −z, the last is tilted up toward
                // +z.
                if (i == 0) nrm.set(0, 0, -1); if (i == M) nrm.set(0, 0.3f, 1).normalize();
                // per-vertex shading: cream underside (and lower rump), darker fur along the top of the back.
                float hip = (float) i / M;
                // A straight-down normal gives (1−0.15)·1.6 = 1.36, which is clamped to full
                // cream. Past 62% of the length, lower surfaces facing +z also pick up cream.
                float bellyD = Math.max(0, -nrm.y - 0.15f) * 1.6f + (hip > 0.62f ? Math.max(0, nrm.z * 0.9f - 0.25f) * Math.max(0, -nrm.y + 0.4f) : 0);
                float stripe = Math.max(0, nrm.y - 0.55f) * 1.4f;
                float cream = Math.min(1, bellyD);
                // Scaled by (1−cream) so the fur weight 1−cream−stripeDark never goes negative. A
                // straight-up normal gives 0.45·1.4 = 0.63 dark fur.
                float stripeDark = Math.min(1, stripe) * (1 - cream);
                float[] vc = new float[3];
                for (int k = 0; k < 3; k++) vc[k] = FUR[k] * (1 - cream - stripeDark) + CREAM[k] * cream + FUR_D[k] * stripeDark;
                b.color(vc[0], vc[1], vc[2]);
                b.vert(P[0], P[1], P[2], nrm.x, nrm.y, nrm.z);
            }
            for (int i = 0; i < M; i++) for (int j = 0; j < R; j++) {
                // Each quad between ring i and ring i+1 is split into two triangles; a2 is the
                // same column one ring further on.
                int a = base + i * (R + 1) + j, a2 = a + R + 1; b.tri(a, a2, a + 1); b.tri(a + 1, a2, a2 + 1);
            }
            body = b.build();
        }

        // HEAD: rounded, wider than tall, with muzzle, snout and face markings.
        {
            Gl.Builder b = new Gl.Builder();
            // The whole head is one mesh of overlapping ellipsoids and boxes, with the face toward
            // +z; the nose sits furthest out at z≈0.222.
            c(b, FUR, 2).sphere(new Matrix4f().translate(0, 0.050f, 0.060f).scale(0.135f, 0.115f, 0.125f), 28, 20);
            for (int s : new int[]{-1, 1}) c(b, FUR, 2).sphere(new Matrix4f().translate(0.065f * s, -0.005f, 0.115f).scale(0.075f, 0.070f, 0.070f), 18, 12);
            c(b, CREAM, 2).sphere(new Matrix4f().translate(0, -0.015f, 0.155f).scale(0.075f, 0.055f, 0.070f), 20, 14);
            c(b, WHITE, 2).sphere(new Matrix4f().translate(0, -0.060f, 0.140f).scale(0.055f, 0.035f, 0.050f), 16, 10);
            // light patch above each eye.
            for (int s : new int[]{-1, 1}) c(b, CREAM, 2).sphere(new Matrix4f().translate(0.052f * s, 0.092f, 0.158f).scale(0.022f, 0.008f, 0.012f), 12, 8);
            c(b, FUR_D, 2).sphere(new Matrix4f().translate(0, 0.060f, 0.180f).scale(0.022f, 0.050f, 0.030f), 12, 8);
            c(b, NOSE, 4).sphere(new Matrix4f().translate(0, 0.023f, 0.222f).scale(0.024f, 0.016f, 0.014f), 14, 10);
            // dark line from the nose down to the mouth.
            c(b, BLACK, 4).box(new Matrix4f().translate(0, -0.003f, 0.218f).scale(0.004f, 0.025f, 0.004f));
            for (int s : new int[]{-1, 1}) {
                // mouth: dark lip dabs and lines.
                c(b, BLACK, 2).sphere(new Matrix4f().translate(0.030f * s, -0.020f, 0.200f).scale(0.022f, 0.012f, 0.014f), 12, 8);
                c(b, BLACK, 2).box(new Matrix4f().translate(0.024f * s, -0.033f, 0.198f).rotateZ(0.5f * s).scale(0.035f, 0.005f, 0.006f));
            }
            // Eyes angled toward the nose: dark eyeball, iris and pupil set slightly into it, plus eye markings.
            for (int s : new int[]{-1, 1}) {
                // JOML transforms mutate in place, so each eye layer starts from a copy of eyeXf.
                // The iris and pupil are pushed 0.008 and 0.016 along local z so they stand proud
                // of the eyeball.
                Matrix4f eyeXf = new Matrix4f().translate(0.054f * s, 0.058f, 0.165f).rotateY(0.30f * s);
                c(b, BLACK, 2).sphere(new Matrix4f(eyeXf).scale(0.036f, 0.029f, 0.024f), 16, 12);
                c(b, new float[]{0.42f, 0.27f, 0.10f}, 4).sphere(new Matrix4f(eyeXf).translate(0, 0, 0.008f).scale(0.030f, 0.024f, 0.020f), 16, 12); // iris
                c(b, BLACK, 4).sphere(new Matrix4f(eyeXf).translate(0, 0, 0.016f).scale(0.014f, 0.018f, 0.013f), 12, 10);  // pupil
                c(b, BLACK, 2).box(new Matrix4f().translate(0.030f * s, 0.030f, 0.190f).rotateZ(-0.35f * s).rotateY(0.3f * s).scale(0.007f, 0.045f, 0.006f)); // inner-corner line
                c(b, BLACK, 2).box(new Matrix4f().translate(0.022f * s, 0.120f, 0.155f).rotateX(-0.5f).rotateZ(0.12f * s).scale(0.006f, 0.050f, 0.005f)); // upper-lid
                // ears: black outer cone, darker fur and lighter inner layer, tilted outward.
                Matrix4f earXf = new Matrix4f().translate(0.075f * s, 0.130f, 0.030f).rotateZ(-0.28f * s).rotateX(-0.12f);
                // Scaling local z to 0.42 (0.25 for the inner layer) flattens each round cone into
                // a thin ear.
                c(b, BLACK, 2).cyl(new Matrix4f(earXf).scale(1, 1, 0.42f), 0.055f, 0.012f, 0.210f, 14, true);
                c(b, FUR_D, 2).cyl(new Matrix4f(earXf).translate(0, 0, 0.006f).scale(1, 1, 0.42f), 0.052f, 0.010f, 0.120f, 14, false);
                c(b, EAR_IN, 2).cyl(new Matrix4f(earXf).translate(0, 0.010f, 0.012f).scale(1, 1, 0.25f), 0.042f, 0.008f, 0.170f, 12, true);
                // ear tuft: tilts outward along the ear's lean, so it flicks off the tip.
                Matrix4f tuftXf = new Matrix4f(earXf).translate(0, 0.200f, 0).rotateZ(-0.55f * s);
                c(b, BLACK, 2).cyl(tuftXf, 0.012f, 0.002f, 0.100f, 6, false);
                c(b, BLACK, 2).cyl(new Matrix4f(tuftXf).translate(0, 0.050f, 0).rotateZ(-0.5f * s), 0.007f, 0.001f, 0.060f, 6, false);
                // whiskers: 4 thin spines per side fanning out from the muzzle.
                for (int k = 0; k < 4; k++) c(b, WHITE, 0).cyl(new Matrix4f().translate(0.040f * s, -0.018f - k * 0.006f, 0.195f).rotateY(s * (0.15f + k * 0.12f)).rotateZ(s * (1.45f + k * 0.07f)), 0.0015f, 0.0006f, 0.160f, 4, false);
            }
            head = b.build();
        }

        // FRONT legs: fur shaft with a cream paw.
        Gl.Builder lf = new Gl.Builder();
        // The shaft reaches from y −0.300 up to 0, so the mesh origin is the joint that draw
        // rotates about, with the paw at the bottom.
        c(lf, FUR, 2).cyl(new Matrix4f().translate(0, -0.300f, 0), 0.042f, 0.055f, 0.300f, 12, false);
        c(lf, CREAM, 2).sphere(new Matrix4f().translate(0, -0.300f, 0.025f).scale(0.048f, 0.030f, 0.062f), 14, 10);
        legF = lf.build();
        // BACK legs: slightly tilted shaft with a cream paw.
        Gl.Builder lb = new Gl.Builder();
        c(lb, FUR, 2).cyl(new Matrix4f().translate(0, -0.270f, -0.02f).rotateX(0.12f), 0.040f, 0.060f, 0.280f, 12, false);
        c(lb, CREAM, 2).sphere(new Matrix4f().translate(0, -0.275f, 0.020f).scale(0.048f, 0.030f, 0.065f), 14, 10);
        legB = lb.build();

        // tail: tapered, with a darker tip.
        Gl.Builder t = new Gl.Builder();
        // The tail grows from its origin along local y to 0.200, where the dark tip sphere sits;
        // draw swings it about that base.
        c(t, FUR, 2).cyl(new Matrix4f(), 0.035f, 0.028f, 0.200f, 10, false);
        c(t, FUR_D, 2).sphere(new Matrix4f().translate(0, 0.200f, 0).scale(0.030f, 0.040f, 0.030f), 10, 8);
        tail = t.build();
    }

    /**
     * Two modes. Stopped (no target, being petted, or player near during a pause): the cat brakes
     * and, once waitT and petT have both run out, tries up to 20 random area points and takes the
     * first one not blocked at radius 0.6. If all 20 fail, it tries again next frame. Moving:
     * velocity eases toward 1.25 units/s aimed at the target.
     */
    void wander(float dt, World W, Random rng, Vector3f playerPos, BiConsumer<Float, Float> onStep) {
        petT -= dt;
        // The player's own y is used in the cat's point, so only the horizontal distance counts.
        boolean near = playerPos != null && playerPos.distance(pos.x, playerPos.y, pos.z) < 2.2f;
        if (!hasTarget || petT > 0 || (near && waitT > 0)) {
            waitT -= dt;
            // At dt=1/60 the factor is 0.9 per frame; from dt ≥ 1/6 it clamps to 0 and stops the
            // cat at once.
            vel.mul(Math.max(0, 1 - dt * 6)); // come to a stop
            if (waitT <= 0 && petT <= 0)
                for (int t = 0; t < 20; t++) {
                    float tx = area[0] + rng.nextFloat() * (area[2] - area[0]), tz = area[1] + rng.nextFloat() * (area[3] - area[1]);
                    if (!W.blocked(tx, tz, 0.6f)) {
                        target.set(tx, 0, tz);
                        hasTarget = true;
                        break;
                    }
                }
        } else {
            Vector3f diff = new Vector3f(target).sub(pos);
            diff.y = 0;
            float d = diff.length();
            if (d < 0.5f) {
                hasTarget = false;
                // Arriving within 0.5 ends the walk with a 4–13 s pause.
                waitT = 4 + rng.nextFloat() * 9;
            } else {
                // div normalises diff in place; the lerp factor dt·3 makes the turn and
                // acceleration gradual rather than instant.
                Vector3f want = diff.div(d).mul(1.25f);
                vel.lerp(want, Math.min(1, dt * 3));
            }
        }
        Vector3f before = new Vector3f(pos);
        pos.add(new Vector3f(vel).mul(dt));
        // collide may push pos back, so moved below is the real displacement, not vel·dt.
        W.collide(pos, 0.3f, inside);
        float moved = before.distance(pos);
        speed = moved / Math.max(dt, 1e-4f);
        // Covering under 30% of the intended distance counts as stuck: the target is dropped and a
        // 1 s pause starts.
        if (hasTarget && moved < vel.length() * dt * 0.3f) {
            hasTarget = false;
            waitT = 1;
        } // blocked
        // Turning only above 0.2 units/s keeps small leftover velocities from spinning the cat;
        // atan2(x, z) makes yaw 0 face +z.
        if (vel.length() > 0.2f) {
            float want = (float) Math.atan2(vel.x, vel.z), diff = want - yaw;
            while (diff > Math.PI) diff -= (float) (2 * Math.PI);
            while (diff < -Math.PI) diff += (float) (2 * Math.PI);
            yaw += diff * Math.min(1, dt * 6);
        }
        pos.y = inside ? 0 : World.height(pos.x, pos.z);
        if (!inside && moved > 0) {
            stepAcc += moved;
            // One callback per 0.22 units walked outdoors; resetting to 0 drops the remainder.
            if (stepAcc > 0.22f) {
                stepAcc = 0;
                onStep.accept(pos.x, pos.z);
            }
        }
    }

    void animate(float dt, float time, Vector3f playerPos) {
        // Gait speed is 3 rad/s standing plus 3.1 per unit of speed, so walking at 1.25 gives
        // about 6.9 rad/s.
        phase += dt * (3 + speed * 3.1f);
        // Accumulates only while nearly still and on the ground; any movement resets it, so the
        // sit target below drops back to 0.
        idle = (speed < 0.05f && onGround) ? idle + dt : 0;
        float sitT = idle > 2.5f ? 1f : 0f;         // sit after standing idle on the ground for a while
        // Eases crouch toward 0 or 1 at rate 2.5/s, so sitting down and standing up are both
        // gradual.
        crouch += (sitT - crouch) * Math.min(1, dt * 2.5f);
        blink -= dt;
        // Blink stays negative for 0.12 s (eyes closed), then resets to a 2–6 s wait.
        if (blink < -0.12f) blink = 2 + (float) Math.random() * 4; // lazy blinks
        tailT += dt;
        float hy = 0, hp = 0;
        if (playerPos != null) {
            float dx = playerPos.x - pos.x, dz = playerPos.z - pos.z, want = (float) Math.atan2(dx, dz), d = want - yaw;
            while (d > Math.PI) d -= (float) (2 * Math.PI);
            while (d < -Math.PI) d += (float) (2 * Math.PI);
            // Only a player within ±1.6 rad of the facing direction turns the head, clamped to
            // ±0.8. With d=1.0 the result is 0.8; with d=2.0 yaw stays 0 but the pitch still dips.
            if (Math.abs(d) < 1.6f) hy = Math.max(-0.8f, Math.min(0.8f, d));
            hp = -0.1f; // head turns toward the player
        }
        headYaw += (hy - headYaw) * Math.min(1, dt * 3);
        headPitch += (hp - headPitch) * Math.min(1, dt * 3);
    }

    void draw(BiConsumer<Gl.Mesh, Matrix4f> draw, float time) {
        // bob follows |sin| and so peaks twice per gait cycle; at speed 1.25, ph≈0.39 and the bob
        // peaks near 0.0098.
        float ph = Math.min(speed / 3.2f, 1.6f), bob = (float) Math.abs(Math.sin(phase)) * 0.025f * ph;
        float breathe = 1 + (float) Math.sin(time * 2.2) * 0.012f;
        // Every part is a child of this transform, so SCALE and yaw also apply to each part's
        // offset.
        Matrix4f root = new Matrix4f().translate(pos.x, pos.y + jumpY, pos.z).rotateY(yaw).scale(SCALE);
        float q = crouch;
        // Body: walking bob, lowered while crouching, slight pitch from vertical speed, breathing.
        Matrix4f body = new Matrix4f(root).translate(0, bob - q * 0.12f, 0).rotateX(jumpV * -0.03f).scale(1, breathe, 1);
        draw.accept(Cat.body, body);

        // Head: forward at the neck, turned toward the player; squashed slightly while blinking.
        Matrix4f hd = new Matrix4f(body).translate(0, 0.500f - q * 0.020f, 0.310f + q * 0.020f).rotateY(headYaw).rotateX(headPitch + (float) Math.sin(phase * 2) * 0.03f * ph);
        if (blink < 0) hd.scale(1, 0.97f, 1);
        draw.accept(Cat.head, hd);

        // Legs: diagonal pairs swing together; crouching bends them.
        float sw = 0.55f * Math.min(ph, 1.2f);
        // Entries 0 and 3 share phase 0 and entries 1 and 2 share π, so diagonal legs swing
        // together.
        float[][] lp = {{-0.085f, 0.320f, 0.200f, 0}, {0.085f, 0.320f, 0.200f, (float) Math.PI}, {-0.105f, 0.300f, -0.220f, (float) Math.PI}, {0.105f, 0.300f, -0.220f, 0}}; // {x,y,z,phase}
        for (int i = 0; i < 4; i++) {
            float sph = (float) Math.sin(phase + lp[i][3]) * sw;
            boolean front = i < 2;
            // Legs hang off root rather than body, so they skip breathing and pitch but copy the
            // same bob and crouch drop.
            Matrix4f lx = new Matrix4f(root).translate(lp[i][0], lp[i][1] + bob - q * 0.12f, lp[i][2]);
            if (!onGround) sph = front ? -0.5f : 0.6f; // air: tuck front, stretch rear
            lx.rotateX(sph + (front ? -q * 1.15f : q * 1.20f)); // front and rear bend opposite ways when crouching
            if (front && q > 0.010f) lx.translate(0, q * 0.020f, 0);
            draw.accept(front ? legF : legB, lx);
        }

        // Tail: fast sway while walking, slow sway at rest; lifts a little when crouching.
        float tw = (float) Math.sin(tailT * (speed > 0.1f ? 9f : 2.2f)), wag = speed > 0.1f ? 0.25f : 0.35f;
        // rotateX(−2.20) tips the +y tail mesh to point down and back, about (0, −0.59, −0.81). At
        // full crouch −1.70 gives (0, −0.13, −0.99), nearly level.
        Matrix4f tx = new Matrix4f(root).translate(0, 0.40f + bob - q * 0.13f, -0.33f).rotateX(-2.20f + q * 0.5f).rotateZ(tw * wag);
        draw.accept(tail, tx);
    }
}
