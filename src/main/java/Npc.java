/*
 * Builds and animates the ambient townsfolk: walking and seated people, plush mascots, rock-styled
 * characters and cars. build must run first, because it fills every mesh field and agent list and
 * gives each walker a route of {x, z} points or a block loop. Each frame, update moves agents
 * along their routes using a fractional index s (integer part is the segment, fraction is the
 * position along it) and reacts to the player's distance. draw then hands mesh and transform pairs
 * to the caller's callback, and collide pushes a player position out of every agent. All agents
 * share the seeded rnd, so layouts are reproducible and later phrase picks depend on earlier
 * draws.
 */
import java.util.ArrayList;
import java.util.Random;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * All agent state and meshes are package-visible fields, filled once by build and then mutated in
 * place by update; draw only reads them.
 */
final class Npc {
    /**
     * Picked uniformly by update whenever any person, seated ones included, is within 3.2 of the
     * player and off cooldown.
     */
    static final String[] PHRASES = {"Привет, сосед!",
            "Шлёпу не видел? Опять гуляет",
            "В «Подтёрочке» пряники по акции!",
            "Покорми Шлёпу, он голодный",
            "Холодно-то как, −14...",
            "Опять дворник не почистил",
            "С наступающим!",
            "Ты из какого подъезда?",
            "Мандарины уже купил?",
            "Не бегай по дороге!",
            "Видел, какой Шлёпа большой?",
            "Фиолетовые окна — это вайб",
            "Жигули опять не завелись",
            "А шаурма у ларька свежая?",
            "Внучок, иди домой!",
            "Сфоткаю для ВайбТока!",
            "На катке в парке сегодня красиво",
            "Ёлку на площади уже видел?"};
    /**
     * path holds {x, z} points and s stays in [0, path.size()-1]; dir is the ±1 travel sign along
     * the path. Seated people have no path and keep the pos set in build. look indexes bodies and
     * arms, or kidBodies and kidArms modulo 2 for kids. talkT and talkCd are countdowns that
     * update lowers every frame, so they go negative.
     */
    static final class Person { int look; ArrayList<float[]> path; float s, speed, dir = 1; boolean sitting, kid; final Vector3f pos = new Vector3f(); float yaw, phase, talkT, talkCd; String say; }
    /**
     * t runs over [0, 4), one unit per side of the block rectangle centred at (bx, bz) with half
     * extents hx and hz. lane is the offset added to those half extents. cw picks the sign of
     * travel, and honkCd limits honking to one per cooldown.
     */
    static final class Car { int look; float t, speed, maxSpeed, lane; boolean cw; final Vector3f pos = new Vector3f(); float yaw, honkCd; float bx, bz, hx, hz; }
    final ArrayList<Person> people = new ArrayList<>();
    final ArrayList<Car> cars = new ArrayList<>();
    /**
     * Indexed by Person.look; bodies and arms have one entry per colour pair in build, while kid
     * arrays always have two.
     */
    Gl.Mesh[] bodies, kidBodies, arms, kidArms;
    Gl.Mesh leg, kidLeg, babushka;
    Gl.Mesh plushBody, plushArm, plushLeg;
    static final String[] PLUSH = {"Привет-привет!",
            "Обнимашки?",
            "Какой красивый снег!",
            "Я Плюшик, я добрый",
            "С наступающим!",
            "Люблю фиолетовые окна",
            "Шлёпа мой друг"};
    /**
     * hugT > 0 keeps the plush stopped and facing the player in update, and puts both arms forward
     * in draw, even after the player walks away; waveT > 0 raises only the right arm.
     */
    static final class Plush { ArrayList<float[]> path; float s, speed = 0.8f; final Vector3f pos = new Vector3f(); float yaw, phase, waveT, talkT, talkCd, hugT; String say; }
    final ArrayList<Plush> plushes = new ArrayList<>();
    /**
     * Four slots indexed by the look argument of drawCharacter; slot 2 is the rock-styled
     * character with distinct left and right arms, while the other slots share one arm mesh for
     * both sides.
     */
    Gl.Mesh[] pcBody = new Gl.Mesh[4], pcArmL = new Gl.Mesh[4], pcArmR = new Gl.Mesh[4], pcLeg = new Gl.Mesh[4];
    Gl.Mesh brow;
    /**
     * browT is clamped to [0, 1] and feeds drawCharacter's browUp; watching is true while the
     * player is within 6, which freezes walking.
     */
    static final class Rock { ArrayList<float[]> path; float s, speed = 1.15f; float phase, yaw, browT, talkCd, talkT; final Vector3f pos = new Vector3f(); String say; boolean watching; }
    final ArrayList<Rock> rocks = new ArrayList<>();
    static final float[] SKIN = {0.78f, 0.55f, 0.42f}, ROCK_SKIN = {0.55f, 0.33f, 0.22f};
    /**
     * One mesh per CAR_COLORS entry, indexed by Car.look.
     */
    Gl.Mesh[] carMeshes;

    /**
     * All geometry sits below the origin (shifted down 0.78), so the origin is the hip and a
     * rotateX at draw time swings the leg from there. Because scale comes before translate, sc
     * also scales the offsets, so the whole leg shrinks uniformly.
     */
    private Gl.Mesh legOf(float[] c, float[] sole, float sc) {
        Gl.Builder b = new Gl.Builder();
        b.color(c[0],c[1],c[2]).mat(5).em(0).cyl(new Matrix4f().scale(sc).translate(0,-0.78f,0), 0.075f, 0.095f, 0.78f, 12, true);
        b.color(sole[0],sole[1],sole[2]).mat(4).box(new Matrix4f().scale(sc).translate(0,-0.76f,0.05f).scale(0.13f,0.08f,0.27f));
        return b.build();
    }

    /**
     * Hangs from the shoulder at the origin in the same way as legOf. bulk selects thicker radii
     * and adds a second sphere just below the shoulder. tattoo adds six dark boxes that step 0.05
     * down and 0.9 rad around per step, from y -0.05 to -0.30. The hand ends at y -0.68.
     */
    private Gl.Mesh armOf(float[] c, float[] hand, float sc, boolean bulk, boolean tattoo) {
        Gl.Builder b = new Gl.Builder(); Matrix4f m = new Matrix4f().scale(sc);
        float ru = bulk ? 0.09f : 0.05f, rl = bulk ? 0.075f : 0.065f;
        b.em(0).color(c[0],c[1],c[2]).mat(bulk ? 2 : 5).cyl(new Matrix4f(m).translate(0,-0.64f,0), ru*0.85f, rl*1.2f, 0.64f, 14, false);
        b.sphere(new Matrix4f(m).scale(bulk ? 0.1f : 0.07f), 12, 8);
        if (bulk) b.sphere(new Matrix4f(m).translate(0,-0.18f,0.03f).scale(0.1f,0.14f,0.1f), 12, 8);
        if (tattoo) {
            b.color(0.08f,0.06f,0.06f).mat(2);
            for (int i = 0; i < 6; i++)
                b.box(new Matrix4f(m).translate(0, -0.05f - i*0.05f, 0).rotateY(i*0.9f).translate(0.085f,0,0).scale(0.02f,0.025f,0.05f));
        }
        b.color(hand[0],hand[1],hand[2]).mat(2).sphere(new Matrix4f(m).translate(0,-0.68f,0.01f).scale(0.05f,0.065f,0.045f), 10, 8);
        return b.build();
    }

    /**
     * Built unscaled at the same heights as person() at scale 1 (torso around 0.78 and 1.05, head
     * around 1.68). This keeps the legs and arms that drawCharacter places at look-2 offsets lined
     * up with the body.
     */
    private Gl.Mesh rockBody() {
        Gl.Builder b = new Gl.Builder(); float[] s = ROCK_SKIN;
        b.em(0).color(0.95f,0.95f,0.93f).mat(5);
        b.cyl(new Matrix4f().translate(0,0.78f,0).scale(1,1,0.7f), 0.24f, 0.24f, 0.30f, 18, true);
        b.cyl(new Matrix4f().translate(0,1.05f,0).scale(1,1,0.68f), 0.25f, 0.33f, 0.36f, 18, true);
        b.color(s[0],s[1],s[2]).mat(2);
        b.sphere(new Matrix4f().translate(0,1.43f,0).scale(0.36f,0.12f,0.20f), 18, 10);
        b.sphere(new Matrix4f().translate(0,1.36f,0.09f).scale(0.24f,0.10f,0.12f), 14, 10);
        b.color(0.95f,0.95f,0.93f).mat(5);
        for (int i = -1; i <= 1; i += 2) b.box(new Matrix4f().translate(i*0.13f,1.40f,0).rotateZ(i*0.15f).scale(0.06f,0.16f,0.36f));
        b.color(s[0],s[1],s[2]).mat(2);
        b.cyl(new Matrix4f().translate(0,1.48f,0), 0.085f, 0.075f, 0.12f, 12, false);
        b.color(s[0]*1.05f,s[1]*1.05f,s[2]*1.05f).mat(4).sphere(new Matrix4f().translate(0,1.68f,0.005f).scale(0.100f,0.124f,0.112f), 22, 16);
        b.color(s[0],s[1],s[2]).mat(2).sphere(new Matrix4f().translate(0,1.60f,0.030f).scale(0.09f,0.06f,0.09f), 14, 10);
        b.sphere(new Matrix4f().translate(0, 1.665f, 0.105f).scale(0.022f, 0.030f, 0.022f), 8, 6);
        for (int i = -1; i <= 1; i += 2) b.sphere(new Matrix4f().translate(i*0.100f, 1.670f, 0).scale(0.016f, 0.030f, 0.022f), 8, 6);
        b.color(0.05f,0.03f,0.02f).mat(4);
        for (int i = -1; i <= 1; i += 2) b.sphere(new Matrix4f().translate(i*0.037f, 1.690f, 0.096f).scale(0.012f, 0.008f, 0.006f), 6, 4);
        // Only one brow is baked into the body; the other sits at the mirrored x (+0.037) as the
        // separate brow mesh, so drawCharacter can raise it alone.
        b.color(0.08f,0.05f,0.04f).mat(2).box(new Matrix4f().translate(-0.037f, 1.712f, 0.100f).rotateZ(0.12f).scale(0.035f, 0.008f, 0.008f));
        b.color(0.30f,0.15f,0.12f).mat(2).box(new Matrix4f().translate(0, 1.615f, 0.105f).scale(0.040f, 0.006f, 0.006f));
        return b.build();
    }

    /**
     * The scales used here must match drawCharacter's sc: look 1 is built at 0.95 and look 2's
     * legs at 1.02. Look 2's body is built at scale 1 and its shoulders use a fixed offset
     * instead.
     */
    private void buildCharacters() {
        pcBody[0] = person(new float[]{0.32f,0.12f,0.55f}, new float[]{0.9f,0.9f,0.95f}, 1, 1f, 11);
        pcArmL[0] = pcArmR[0] = armMesh(new float[]{0.32f,0.12f,0.55f}, 1f);
        pcLeg[0] = legOf(new float[]{0.08f,0.10f,0.18f}, new float[]{0.9f,0.9f,0.9f}, 1f);
        pcBody[1] = person(new float[]{0.85f,0.35f,0.55f}, new float[]{0.95f,0.95f,0.95f}, 2, 0.95f, 12);
        pcArmL[1] = pcArmR[1] = armMesh(new float[]{0.85f,0.35f,0.55f}, 0.95f);
        pcLeg[1] = legOf(new float[]{0.95f,0.92f,0.90f}, new float[]{0.40f,0.25f,0.20f}, 0.95f);
        pcBody[2] = rockBody();
        // Only the left arm passes tattoo = true, so the six dark boxes appear on one side only.
        pcArmL[2] = armOf(ROCK_SKIN, ROCK_SKIN, 1.0f, true, true);
        pcArmR[2] = armOf(ROCK_SKIN, ROCK_SKIN, 1.0f, true, false);
        pcLeg[2] = legOf(new float[]{0.14f,0.14f,0.16f}, new float[]{0.1f,0.1f,0.1f}, 1.02f);
        pcBody[3] = person(new float[]{0.06f,0.06f,0.08f}, new float[]{0.06f,0.06f,0.08f}, 1, 1f, 14);
        pcArmL[3] = pcArmR[3] = armMesh(new float[]{0.06f,0.06f,0.08f}, 1f);
        pcLeg[3] = legOf(new float[]{0.06f,0.06f,0.08f}, new float[]{0.95f,0.95f,0.95f}, 1f);
        // The movable brow is a single small box at the origin; drawCharacter supplies its
        // position and tilt every frame.
        Gl.Builder b = new Gl.Builder();
        b.color(0.08f,0.05f,0.04f).mat(2).em(0).box(new Matrix4f().scale(0.036f, 0.009f, 0.009f));
        brow = b.build();
    }

    /**
     * Draws a plush from an explicit pose instead of a Plush record, using the same offsets as
     * draw but without hug or wave poses. amp saturates at speed 2: speed 1 gives amp 0.5 and a
     * bob of at most 0.025, and speed 0 freezes the limbs.
     */
    void drawPlushAt(BiConsumer<Gl.Mesh, Matrix4f> put, Vector3f pos, float yaw, float phase, float speed) {
        Matrix4f base = new Matrix4f().translate(pos.x, pos.y, pos.z).rotateY(yaw);
        float amp = Math.min(1f, speed / 2f);
        float bob = (float)Math.abs(Math.sin(phase)) * 0.05f * amp;
        put.accept(plushBody, new Matrix4f(base).translate(0, bob, 0).rotateZ((float)Math.sin(phase) * 0.04f * amp));
        for (int i = -1; i <= 1; i += 2) {
            // Adding PI for the right side puts the two legs in opposite phase, and the arm on
            // each side swings against its own leg (-sw * 0.6).
            float sw = (float)Math.sin(phase + (i > 0 ? Math.PI : 0)) * 0.45f * amp;
            put.accept(plushLeg, new Matrix4f(base).translate(i * 0.32f, 0.62f + bob, 0).rotateX(sw));
            put.accept(plushArm, new Matrix4f(base).translate(i * 0.72f, 1.85f + bob, 0).rotateZ(i * 0.25f).rotateX(-sw * 0.6f));
        }
    }

    /**
     * look must be 0..3 to index the pc arrays. amp saturates at speed 2.5, so passing 0, as draw
     * does for a watching rock, holds the limbs still and removes the bob.
     */
    void drawCharacter(BiConsumer<Gl.Mesh, Matrix4f> put, int look, Vector3f pos, float yaw, float phase, float speed, float browUp) {
        Matrix4f base = new Matrix4f().translate(pos.x, pos.y, pos.z).rotateY(yaw);
        float amp = Math.min(1f, speed / 2.5f);
        float bob = (float)Math.abs(Math.sin(phase)) * 0.035f * amp;
        float sc = look == 1 ? 0.95f : (look == 2 ? 1.02f : 1f);
        put.accept(pcBody[look], new Matrix4f(base).translate(0, bob, 0));
        for (int i = -1; i <= 1; i += 2) {
            float sw = (float)Math.sin(phase + (i > 0 ? Math.PI : 0)) * 0.55f * amp;
            put.accept(pcLeg[look], new Matrix4f(base).translate(i * 0.1f * sc, 0.80f * sc + bob, 0).rotateX(sw));
            // Look 2 uses a fixed shoulder offset of 0.33 for its wider body; the others use 0.25
            // scaled by sc, for example 0.2375 for look 1.
            float ax = look == 2 ? 0.33f : 0.25f * sc;
            put.accept(i < 0 ? pcArmL[look] : pcArmR[look], new Matrix4f(base).translate(i * ax, 1.43f * sc + bob, 0).rotateZ(i * (look == 2 ? 0.18f : 0.08f)).rotateX(-sw * 0.8f));
        }
        // At browUp 1 the brow rises 0.022 and tilts a further -0.25 rad; at 0 it rests at -0.10
        // rad, matching the position of its baked-in twin.
        if (look == 2) put.accept(brow, new Matrix4f(base).translate(0.037f, 1.712f + bob + browUp * 0.022f, 0.101f)
            .rotateZ(-0.10f - browUp * 0.25f));
    }

    /**
     * Seed 7 makes route offsets, speeds and car timing repeat from run to run; update draws from
     * the same generator for phrases, so those picks depend on everything drawn before.
     */
    final Random rnd = new Random(7);
    /**
     * Optional hook run when a rock first notices the player; update checks it for null.
     */
    Runnable eyebrow;
    /**
     * Packed colour values handed to World.car; each car's look cycles through them in creation
     * order.
     */
    static final int[] CAR_COLORS = {0xece8dc, 0x8e1a1a, 0x23467e, 0x4e2b63, 0xd1b67a, 0x2c6a3a, 0xb8b8b8, 0x1b1b1b};

    /**
     * Steps run in order: meshes, routes and walkers, two extra kids, seated people on benches,
     * cars, then plushes and rocks. w.benches entries are read as {x, z, angle}.
     */
    void build(World w) {
        float[][] topC = {{0.12f,0.12f,0.14f},{0.35f,0.08f,0.10f},{0.10f,0.18f,0.35f},{0.28f,0.22f,0.15f},{0.45f,0.30f,0.55f},{0.10f,0.30f,0.20f}};
        float[][] botC = {{0.25f,0.18f,0.12f},{0.80f,0.20f,0.40f},{0.15f,0.15f,0.15f},{0.90f,0.85f,0.80f},{0.50f,0.20f,0.90f},{0.20f,0.40f,0.80f}};
        bodies = new Gl.Mesh[topC.length]; arms = new Gl.Mesh[topC.length];
        // i % 3 cycles the headwear style 0, 1, 2, and seed i gives each body its own skin tone
        // and hair colour.
        for (int i = 0; i < topC.length; i++) { bodies[i] = person(topC[i], botC[i], i % 3, 1f, i); arms[i] = armMesh(topC[i], 1f); }
        float[] kc1 = {0.9f,0.3f,0.2f}, kc2 = {0.2f,0.5f,0.9f};
        // Kid meshes use scale 0.62, which must match kidLeg and the lf factor in draw.
        kidBodies = new Gl.Mesh[]{person(kc1, new float[]{0.95f,0.85f,0.1f}, 1, 0.62f, 1), person(kc2, new float[]{0.9f,0.2f,0.3f}, 1, 0.62f, 2)};
        kidArms = new Gl.Mesh[]{armMesh(kc1, 0.62f), armMesh(kc2, 0.62f)};
        buildPlush();
        buildCharacters();
        babushka = babushkaMesh();
        leg = legMesh(1f); kidLeg = legMesh(0.62f);
        carMeshes = new Gl.Mesh[CAR_COLORS.length];
        for (int i = 0; i < CAR_COLORS.length; i++) { Gl.Builder bb = new Gl.Builder(); World.car(bb, new Matrix4f(), CAR_COLORS[i], false, true); carMeshes[i] = bb.build(); }

        // Adding the same list twice gives two walkers on one route object. Identity matters:
        // later code compares p.path with riverRoute and parkSmall by reference, and update
        // compares the first and last points the same way.
        ArrayList<ArrayList<float[]>> routes = new ArrayList<>();
        // loop repeats the first array object at the end, so update's reference check sees this
        // route as closed and wraps walkers around it.
        ArrayList<float[]> corner = loop(new float[][]{{-15,-12},{15,-12},{17,0},{15,12},{-15,12},{-17,0}});
        routes.add(corner); routes.add(corner);
        // line leaves the ends distinct, so walkers on this route turn around at the last point;
        // the build loop below then forces them to start forward.
        ArrayList<float[]> riverRoute = line(new float[][]{{-6,-10},{-11,10},{-22,17.5f},{-28.5f,19.5f},{-28.5f,38.5f},{6,38.8f},{8,41},{8,52.5f}});
        routes.add(riverRoute);
        // One rectangular loop per grid block between consecutive XS and ZS lines. r = -5.3 pulls
        // the rectangle 5.3 inside the block's half extents, and 101 samples give 25 per side. The
        // q = 0 and q = 100 points coincide in position but are separate arrays, so update treats
        // the route as open and walkers reverse at its end.
        for (int ix = 0; ix < World.XS.length - 1; ix++)
            for (int iz = 0; iz < World.ZS.length - 1; iz++) {
                float cx = (World.XS[ix]+World.XS[ix+1])/2, cz = (World.ZS[iz]+World.ZS[iz+1])/2;
                float hx = (World.XS[ix+1]-World.XS[ix])/2, hz = (World.ZS[iz+1]-World.ZS[iz])/2;
                ArrayList<float[]> loopR = new ArrayList<>();
                for (int q = 0; q <= 100; q++) { float[] p = loopPoint(q / 100f * 4f, -5.3f, cx, cz, hx, hz); loopR.add(p); }
                routes.add(loopR);
                if ((ix + iz) % 2 == 0) routes.add(loopR); // two walkers in some blocks
            }
        // Ellipses of 61 points: 25 by 18 and 15 by 9 around (-102, 0), and a circle of radius 9
        // around (0, 108). As with the block loops, the last point is a new array, so walkers
        // bounce there instead of wrapping.
        ArrayList<float[]> parkBig = new ArrayList<>(), parkSmall = new ArrayList<>(), hill = new ArrayList<>();
        for (int i = 0; i <= 60; i++) {
            double ang = i / 60.0 * Math.PI * 2;
            parkBig.add(new float[]{-102 + (float)Math.cos(ang) * 25, (float)Math.sin(ang) * 18});
            parkSmall.add(new float[]{-102 + (float)Math.cos(ang) * 15, (float)Math.sin(ang) * 9});
            hill.add(new float[]{(float)Math.cos(ang) * 9, 108 + (float)Math.sin(ang) * 9});
        }
        routes.add(parkBig); routes.add(parkBig);
        routes.add(parkSmall); routes.add(parkSmall); routes.add(parkSmall); // fast runners, some of them kids
        routes.add(hill); routes.add(hill);
        // Four hexagon-like closed loops, 48 wide and 28 deep, around the listed centres.
        for (float[] pc : new float[][]{{-102,-100},{102,-100},{-102,100},{0,-100}})
            routes.add(loop(new float[][]{{pc[0]-22,pc[1]-14},{pc[0]+22,pc[1]-14},{pc[0]+24,pc[1]},{pc[0]+22,pc[1]+14},{pc[0]-22,pc[1]+14},{pc[0]-24,pc[1]}}));

        // look cycles through bodies. s starts uniformly in [0, size-1) and speed in [1.1, 1.6).
        // Walkers on parkSmall get [3.2, 4.2), and those with an even index become kids, which
        // draw renders with kidBodies[look % 2].
        for (int i = 0; i < routes.size(); i++) {
            Person p = new Person(); p.look = i % bodies.length; p.path = routes.get(i);
            p.s = rnd.nextFloat() * (p.path.size() - 1); p.speed = 1.1f + rnd.nextFloat() * 0.5f;
            p.dir = rnd.nextBoolean() ? 1 : -1;
            if (p.path == riverRoute) p.dir = 1;
            if (p.path == parkSmall) { p.speed = 3.2f + rnd.nextFloat(); p.kid = (i % 2 == 0); }
            people.add(p);
        }
        // two kids walking a small loop
        for (int i = 0; i < 2; i++) {
            Person p = new Person(); p.kid = true; p.look = i;
            // Each kid gets its own closed loop; the offset s of 0 and 2.5 keeps them apart, and
            // dir keeps its default of 1.
            p.path = loop(new float[][]{{-6,-5},{-2,-5},{2,0},{-2,5.5f},{-7,1}});
            p.s = i * 2.5f; p.speed = 1.6f;
            people.add(p);
        }
        // Uses every third bench, up to 22 figures, each placed 0.3 off the bench along its angle:
        // angle 0 gives an x offset of -0.3 and no z offset. look -1 is never read, because draw
        // handles seated people before indexing bodies.
        int babs = 0;
        for (int i = 0; i < w.benches.size() && babs < 22; i += 3, babs++) {
            float[] b = w.benches.get(i);
            Person p = new Person(); p.sitting = true; p.look = -1;
            p.pos.set(b[0] - (float)Math.cos(b[2]) * 0.3f, 0, b[1] + (float)Math.sin(b[2]) * 0.3f);
            p.yaw = b[2];
            people.add(p);
        }

        // Two cars per block. t = k*2 + rand puts the first in [0, 1) and the second in [2, 3), on
        // opposite sides of the loop. maxSpeed falls in [8, 13). lane 1.9 enlarges the rectangle,
        // so cars drive just outside the block edges.
        int idx = 0;
        for (int ix = 0; ix < World.XS.length - 1; ix++)
            for (int iz = 0; iz < World.ZS.length - 1; iz++)
                for (int k = 0; k < 2; k++) {
                    Car c = new Car(); c.look = idx++ % CAR_COLORS.length; c.cw = true;
                    c.bx = (World.XS[ix]+World.XS[ix+1])/2; c.bz = (World.ZS[iz]+World.ZS[iz+1])/2;
                    c.hx = (World.XS[ix+1]-World.XS[ix])/2; c.hz = (World.ZS[iz+1]-World.ZS[iz])/2;
                    c.t = k * 2 + rnd.nextFloat(); c.maxSpeed = 8 + rnd.nextFloat() * 5; c.speed = c.maxSpeed;
                    c.lane = 1.9f;
                    cars.add(c);
                }

        // Plush and rock paths: p1, rk1 and rk2 reuse walker route lists, and p2 circles an
        // ellipse 13 by 12 around (0, 108) from s = 0. Plushes and rocks always wrap at the end of
        // a path and never reverse.
        Plush p0 = new Plush(); p0.path = loop(new float[][]{{-14,-13},{14,-13},{18,0},{14,13},{-14,13},{-18,0}});
        p0.s = 1; plushes.add(p0);
        Plush p1 = new Plush(); p1.path = parkBig; p1.s = 20; plushes.add(p1);
        Plush p2 = new Plush();
        ArrayList<float[]> hillUp = new ArrayList<>();
        for (int i = 0; i <= 40; i++) { double ang = i / 40.0 * Math.PI * 2; hillUp.add(new float[]{(float)Math.cos(ang)*13, 108 + (float)Math.sin(ang)*12}); }
        p2.path = hillUp; plushes.add(p2);
        Rock rk0 = new Rock(); rk0.path = loop(new float[][]{{-16,-11},{16,-11},{18,2},{12,11},{-12,11},{-18,2}});
        rk0.s = 3; rocks.add(rk0);
        Rock rk1 = new Rock(); rk1.path = hill; rk1.s = 30; rocks.add(rk1);
        Rock rk2 = new Rock(); rk2.path = parkBig; rk2.s = 40; rocks.add(rk2);
    }

    /**
     * Arm and leg geometry hangs below the origin like legOf, so draw's rotations pivot at the
     * shoulder and hip offsets it applies.
     */
    private void buildPlush() {
        Gl.Builder b = new Gl.Builder();
        float[] blue = {0.035f,0.11f,0.55f}, belly = {0.06f,0.20f,0.75f};
        // body and head
        b.em(0).color(blue[0],blue[1],blue[2]).mat(2);
        b.sphere(new Matrix4f().translate(0,1.35f,0).scale(0.72f,0.95f,0.60f), 30, 22);
        b.sphere(new Matrix4f().translate(0,2.30f,0.02f).scale(0.60f,0.52f,0.55f), 30, 22);
        for (int i = -1; i <= 1; i += 2) // ears
            b.sphere(new Matrix4f().translate(i*0.42f, 2.72f, 0).scale(0.17f,0.17f,0.12f), 14, 10);
        // fluffy surface
        Random rr = new Random(3);
        // Seventy tufts at random directions (a1 polar, a2 azimuth) are stretched onto an
        // ellipsoid a little smaller than the body (0.68, 0.90, 0.56 against 0.72, 0.95, 0.60), so
        // they bulge through its surface. Brightness k falls in [0.8, 1.2).
        for (int i = 0; i < 70; i++) {
            double a1 = rr.nextDouble() * Math.PI, a2 = rr.nextDouble() * Math.PI * 2;
            float x = (float)(Math.sin(a1)*Math.cos(a2)), y = (float)Math.cos(a1), z = (float)(Math.sin(a1)*Math.sin(a2));
            float k = 0.8f + rr.nextFloat() * 0.4f;
            b.color(blue[0]*k, blue[1]*k, blue[2]*k).sphere(new Matrix4f().translate(x*0.68f, 1.35f + y*0.90f, z*0.56f).scale(0.12f + rr.nextFloat()*0.06f), 8, 6);
        }
        b.color(belly[0],belly[1],belly[2]).sphere(new Matrix4f().translate(0,1.25f,0.33f).scale(0.48f,0.62f,0.32f), 22, 16);
        // eyes and cheeks
        for (int i = -1; i <= 1; i += 2) {
            b.color(0.95f,0.95f,0.95f).mat(4).sphere(new Matrix4f().translate(i*0.20f,2.38f,0.46f).scale(0.14f,0.16f,0.10f), 16, 12);
            b.color(0.02f,0.02f,0.03f).sphere(new Matrix4f().translate(i*0.19f,2.36f,0.54f).scale(0.07f,0.08f,0.04f), 12, 10);
            b.color(1f,1f,1f).sphere(new Matrix4f().translate(i*0.17f,2.40f,0.58f).scale(0.022f), 6, 4);
            b.color(0.85f,0.35f,0.55f).mat(2).sphere(new Matrix4f().translate(i*0.33f,2.18f,0.43f).scale(0.09f,0.05f,0.04f), 10, 6); // cheeks
        }
        b.color(0.08f,0.02f,0.06f).mat(0);
        // Eleven boxes with t from -0.5 to 0.5 on y = 2.12 - (0.25 - t²)*0.25: the centre sits at
        // 2.0575 and both ends at 2.12, so the curve dips in the middle.
        for (int i = 0; i <= 10; i++) { // little smile
            float t = i / 10f - 0.5f;
            b.box(new Matrix4f().translate(t*0.30f, 2.12f - (0.25f-t*t)*0.25f, 0.535f).scale(0.035f,0.022f,0.020f));
        }
        b.color(0.18f,0.12f,0.14f).mat(4).sphere(new Matrix4f().translate(0,2.24f,0.56f).scale(0.06f,0.040f,0.040f), 10, 6);
        b.color(0.5f,0.12f,0.75f).mat(5).cyl(new Matrix4f().translate(0,1.82f,0), 0.62f, 0.58f, 0.22f, 24, true);
        b.box(new Matrix4f().translate(0.25f,1.45f,0.5f).rotateZ(0.1f).scale(0.2f,0.6f,0.06f));
        b.color(0.95f,0.85f,0.2f).box(new Matrix4f().translate(0.27f,1.17f,0.5f).scale(0.21f,0.06f,0.07f));
        plushBody = b.build();
        Gl.Builder a = new Gl.Builder();
        a.em(0).color(blue[0],blue[1],blue[2]).mat(2).cyl(new Matrix4f().translate(0,-0.95f,0), 0.15f, 0.18f, 0.95f, 14, false);
        a.color(0.92f,0.9f,0.95f).mat(2).sphere(new Matrix4f().translate(0,-1.02f,0.02f).scale(0.17f,0.16f,0.15f), 14, 10);
        plushArm = a.build();
        Gl.Builder l = new Gl.Builder();
        l.em(0).color(blue[0],blue[1],blue[2]).mat(2).cyl(new Matrix4f().translate(0,-0.55f,0), 0.20f, 0.24f, 0.55f, 14, false);
        l.color(0.35f,0.1f,0.55f).mat(5).sphere(new Matrix4f().translate(0,-0.55f,0.08f).scale(0.24f,0.12f,0.32f), 14, 10);
        plushLeg = l.build();
    }

    /**
     * Maps s to a point on a rectangle's perimeter. s is first wrapped into [0, 4), even when
     * negative (-0.5 becomes 3.5), and its integer part picks the side: 0 runs +x along z = cz+Rz,
     * 1 runs -z along x = cx+Rx, 2 runs -x, and 3 runs +z. Each side gets one unit of s whatever
     * its length. Example: hx = 10 with r = -5.3 gives Rx = 4.7.
     */
    static float[] loopPoint(float s, float r, float cx, float cz, float hx, float hz) {
        s = ((s % 4) + 4) % 4;
        int side = (int)Math.floor(s) % 4;
        float f = s - (float)Math.floor(s);
        float Rx = hx + r, Rz = hz + r;
        return switch (side) {
            case 0 -> new float[]{cx - Rx + 2 * Rx * f, cz + Rz};
            case 1 -> new float[]{cx + Rx, cz + Rz - 2 * Rz * f};
            case 2 -> new float[]{cx + Rx - 2 * Rx * f, cz - Rz};
            default -> new float[]{cx - Rx, cz - Rz + 2 * Rz * f};
        };
    }
    /**
     * loop returns n+1 entries by appending the same first array object, which update relies on to
     * detect a closed route; an empty array makes loop throw on the modulo by zero. line keeps the
     * points unchanged.
     */
    static ArrayList<float[]> loop(float[][] pts) { ArrayList<float[]> r = new ArrayList<>(); for (int i = 0; i <= pts.length; i++) r.add(pts[i % pts.length]); return r; }
    static ArrayList<float[]> line(float[][] pts) { ArrayList<float[]> r = new ArrayList<>(); for (float[] p : pts) r.add(p); return r; }

    /**
     * Random(seed*13) picks one of two skin tones and the hair colour. head 0, 1 or 2 picks the
     * headwear, which bot colours; the lower body never uses bot. Every piece goes through m, so
     * sc shrinks the whole figure, offsets included.
     */
    private Gl.Mesh person(float[] top, float[] bot, int head, float sc, int seed) {
        Gl.Builder b = new Gl.Builder(); Matrix4f m = new Matrix4f().scale(sc);
        Random rr = new Random(seed * 13L);
        float[] sk = rr.nextBoolean() ? new float[]{0.78f,0.55f,0.42f} : new float[]{0.70f,0.47f,0.35f};
        b.em(0).color(top[0],top[1],top[2]).mat(5);
        b.cyl(new Matrix4f(m).translate(0,0.78f,0).scale(1,1,0.72f), 0.22f, 0.20f, 0.32f, 18, true);
        b.cyl(new Matrix4f(m).translate(0,1.08f,0).scale(1,1,0.68f), 0.20f, 0.25f, 0.34f, 18, true);
        b.sphere(new Matrix4f(m).translate(0,1.42f,0).scale(0.26f,0.10f,0.17f), 18, 10);
        b.color(top[0]*0.7f, top[1]*0.7f, top[2]*0.7f);
        for (int i = 0; i < 4; i++)
            b.sphere(new Matrix4f(m).translate(0, 0.90f + i * 0.15f, 0.165f).scale(0.018f), 6, 4);
        b.cyl(new Matrix4f(m).translate(0,1.03f,0).scale(1,1,0.72f), 0.215f, 0.215f, 0.04f, 18, false);
        float[] hair = {0.6f + rr.nextFloat()*0.35f, 0.1f + rr.nextFloat()*0.3f, 0.15f + rr.nextFloat()*0.6f};
        b.color(hair[0],hair[1],hair[2]).cyl(new Matrix4f(m).translate(0,1.43f,0), 0.100f, 0.095f, 0.11f, 14, true);
        b.box(new Matrix4f(m).translate(0.06f,1.30f,0.14f).rotateZ(0.08f).scale(0.07f,0.22f,0.03f));
        b.color(sk[0],sk[1],sk[2]).mat(2);
        b.cyl(new Matrix4f(m).translate(0,1.50f,0), 0.050f, 0.050f, 0.08f, 10, false);
        b.sphere(new Matrix4f(m).translate(0,1.66f,0.005f).scale(0.095f,0.118f,0.105f), 20, 14);
        b.sphere(new Matrix4f(m).translate(0,1.645f,0.100f).scale(0.018f,0.025f,0.020f), 8, 6);
        // ears
        for (int i = -1; i <= 1; i += 2) b.sphere(new Matrix4f(m).translate(i*0.095f, 1.660f, 0).scale(0.015f, 0.028f, 0.020f), 8, 6);
        b.color(0.05f,0.04f,0.04f).mat(4);
        for (int i = -1; i <= 1; i += 2) b.sphere(new Matrix4f(m).translate(i*0.035f, 1.68f, 0.088f).scale(0.011f, 0.009f, 0.006f), 6, 4);
        b.color(0.30f,0.12f,0.10f).mat(2).box(new Matrix4f(m).translate(0,1.60f,0.093f).scale(0.035f,0.006f,0.006f));
        // headwear
        b.color(bot[0],bot[1],bot[2]).mat(head == 0 ? 2 : 5);
        if (head == 0) {
            b.cyl(new Matrix4f(m).translate(0,1.7f,0), 0.115f, 0.120f, 0.10f, 18, true);
            b.cyl(new Matrix4f(m).translate(0,1.73f,0), 0.128f, 0.128f, 0.05f, 18, true);
            for (int i = -1; i <= 1; i += 2) b.box(new Matrix4f(m).translate(i*0.10f,1.63f,0).scale(0.04f,0.12f,0.11f));
        } else if (head == 1) {
            b.sphere(new Matrix4f(m).translate(0,1.71f,-0.005f).scale(0.104f,0.100f,0.112f), 16, 10);
            b.cyl(new Matrix4f(m).translate(0,1.69f,-0.005f), 0.106f, 0.106f, 0.035f, 16, false);
            b.color(0.95f,0.95f,0.95f).sphere(new Matrix4f(m).translate(0,1.82f,0).scale(0.040f), 8, 6);
        } else {
            b.color(top[0],top[1],top[2]).sphere(new Matrix4f(m).translate(0,1.67f,-0.025f).scale(0.13f,0.15f,0.135f), 16, 12);
            b.color(0.75f,0.68f,0.58f).mat(2).cyl(new Matrix4f(m).translate(0,1.66f,0.07f).rotateX(1.4f).scale(1,1,1.15f), 0.115f, 0.115f, 0.04f, 18, false);
        }
        return b.build();
    }
    /**
     * Shoulder at the origin with the arm hanging to y -0.62; the hand piece is always dark
     * whatever the sleeve colour c.
     */
    private Gl.Mesh armMesh(float[] c, float sc) {
        Gl.Builder b = new Gl.Builder(); Matrix4f m = new Matrix4f().scale(sc);
        b.em(0).color(c[0],c[1],c[2]).mat(5).cyl(new Matrix4f(m).translate(0,-0.62f,0), 0.05f, 0.065f, 0.62f, 12, false);
        b.sphere(new Matrix4f(m).translate(0,0,0).scale(0.07f), 10, 8);
        b.color(0.08f,0.07f,0.07f).mat(2).sphere(new Matrix4f(m).translate(0,-0.66f,0.010f).scale(0.045f,0.060f,0.040f), 10, 8);
        return b.build();
    }
    /**
     * A single unscaled mesh with no separate limbs; draw places it with translate and rotateY
     * only, so seated figures never animate.
     */
    private Gl.Mesh babushkaMesh() {
        Gl.Builder b = new Gl.Builder();
        b.color(0.30f,0.22f,0.20f).mat(2).em(0);
        b.cyl(new Matrix4f().translate(0,0.45f,0), 0.28f, 0.24f, 0.50f, 16, true);
        b.box(new Matrix4f().translate(0,0.45f,0.22f).scale(0.42f,0.14f,0.45f)); // arms over chest
        b.color(0.20f,0.15f,0.15f).box(new Matrix4f().translate(0,0.22f,0.42f).scale(0.36f,0.45f,0.14f)); // apron
        b.color(0.30f,0.22f,0.20f).sphere(new Matrix4f().translate(0,0.98f,0).scale(0.22f,0.12f,0.17f), 14, 10);
        b.color(0.92f,0.75f,0.65f).sphere(new Matrix4f().translate(0,1.12f,0.02f).scale(0.10f,0.12f,0.10f), 14, 10);
        b.color(0.75f,0.15f,0.25f).mat(5).sphere(new Matrix4f().translate(0,1.16f,-0.01f).scale(0.13f,0.13f,0.12f), 14, 10);
        b.cyl(new Matrix4f().translate(0,0.98f,-0.05f).rotateX(0.3f), 0.10f, 0.02f, 0.22f, 8, false); // headscarf tail
        b.color(0.6f,0.4f,0.2f).mat(5).box(new Matrix4f().translate(0.32f,0.55f,0.05f).scale(0.20f,0.25f,0.12f)); // sumka
        return b.build();
    }
    /**
     * Same layout as legOf but with fixed dark colours; both leg and kidLeg come from here.
     */
    private Gl.Mesh legMesh(float sc) {
        Gl.Builder b = new Gl.Builder();
        b.color(0.10f,0.10f,0.12f).mat(5).em(0).cyl(new Matrix4f().scale(sc).translate(0,-0.78f,0), 0.075f, 0.09f, 0.78f, 10, true);
        b.color(0.05f,0.04f,0.04f).mat(4).box(new Matrix4f().scale(sc).translate(0,-0.76f,0.05f).scale(0.13f,0.08f,0.26f));
        return b.build();
    }

    /**
     * Agents update in order: people, rocks, plushes, cars. Timers drop every frame without a
     * floor, and freeCam disables every reaction to playerPos.
     */
    void update(float dt, Vector3f playerPos, boolean freeCam, Runnable honk, Consumer<Person> talk) {
        for (Person p : people) {
            p.talkT -= dt; p.talkCd -= dt;
            if (!p.sitting) {
                int last = p.path.size() - 1;
                int seg = (int)Math.floor(p.s);
                // b is clamped to the last point, so s equal to last uses a zero-length segment;
                // len has a floor of 0.01 so duplicate points don't divide by zero. The step turns
                // speed into index units: speed 1.5, dt 0.02 on a 3-long segment adds 0.01 to s.
                float[] a = p.path.get(seg), b = p.path.get(Math.min(last, seg + 1));
                float len = (float)Math.max(0.01, Math.hypot(b[0]-a[0], b[1]-a[1]));
                // A walker within 0.9 of the player stops advancing and stops its walk cycle,
                // though its yaw keeps turning toward the path.
                float stop = (!freeCam && playerPos.distance(p.pos) < 0.9f) ? 1 : 0;
                if (stop == 0) p.s += p.dir * p.speed * dt / len;
                // Wraps only when the first and last entries are the same object; otherwise it
                // parks just short of the end and reverses. The next line handles the start the
                // same way, clamping to 0 and flipping dir back to 1.
                if (p.s >= last) { if (p.path.get(0) == p.path.get(last)) p.s -= last; else { p.s = last - 0.001f; p.dir = -1; } }
                if (p.s < 0) { p.s = 0; p.dir = 1; }
                seg = (int)Math.floor(p.s);
                float f = p.s - seg;
                float[] a2 = p.path.get(seg), b2 = p.path.get(Math.min(last, seg + 1));
                p.pos.set(a2[0] + (b2[0]-a2[0]) * f, 0, a2[1] + (b2[1]-a2[1]) * f);
                // Yaw follows atan2(dx, dz), the same convention as rotateY and the car heading
                // (sin yaw, cos yaw). The difference is wrapped into [-π, π] so turns take the
                // short way, and each frame closes dt*6 of it, capped at the full gap.
                float want = (float)Math.atan2((b2[0]-a2[0]) * p.dir, (b2[1]-a2[1]) * p.dir), dyn = want - p.yaw;
                while (dyn > Math.PI) dyn -= 2*Math.PI;
                while (dyn < -Math.PI) dyn += 2*Math.PI;
                p.yaw += dyn * Math.min(1, dt * 6);
                if (stop == 0) p.phase += dt * p.speed * 5.5f;
            }
            // Seated people also talk, because their pos was fixed in build. The cooldown is 12 to
            // 20 s, and talk receives the person after say and talkT are set.
            if (!freeCam && p.talkCd <= 0 && playerPos.distance(p.pos) < 3.2f) {
                p.say = PHRASES[rnd.nextInt(PHRASES.length)]; p.talkT = 3.2f; p.talkCd = 12 + rnd.nextFloat() * 8;
                talk.accept(p);
            }
        }
        for (Rock r : rocks) {
            r.talkT -= dt; r.talkCd -= dt;
            // In freeCam the distance is forced to 99, so near and watching stay false.
            float d = freeCam ? 99 : playerPos.distance(r.pos);
            int last = r.path.size() - 1;
            boolean near = d < 6f;
            if (!near) {
                int s = (int)Math.floor(r.s);
                float[] a = r.path.get(s), b = r.path.get(Math.min(last, s + 1));
                float len = (float)Math.max(0.01, Math.hypot(b[0]-a[0], b[1]-a[1]));
                r.s += r.speed * dt / len;
                // Rocks always wrap by subtracting last; on an open list whose end points coincide
                // in position, such as hill, the jump back to the first point is invisible.
                if (r.s >= last) r.s -= last;
                r.phase += dt * r.speed * 5.2f;
            }
            int seg = (int)Math.floor(r.s); float f = r.s - seg;
            float[] a2 = r.path.get(seg), b2 = r.path.get(Math.min(last, seg + 1));
            r.pos.set(a2[0] + (b2[0]-a2[0]) * f, 0, a2[1] + (b2[1]-a2[1]) * f);
            // While near, the rock stands still, turns toward the player at dt*4, and its brow
            // ramps up at 2.5 per second (full in 0.4 s) and back down at 2 per second.
            float want = near ? (float)Math.atan2(playerPos.x - r.pos.x, playerPos.z - r.pos.z)
                              : (float)Math.atan2(b2[0]-a2[0], b2[1]-a2[1]);
            float dyn = want - r.yaw;
            while (dyn > Math.PI) dyn -= 2*Math.PI;
            while (dyn < -Math.PI) dyn += 2*Math.PI;
            r.yaw += dyn * Math.min(1, dt * 4);
            boolean wasWatching = r.watching; r.watching = near;
            r.browT = Math.max(0, Math.min(1, r.browT + (near ? dt * 2.5f : -dt * 2f)));
            // Fires only on the frame the player enters range, and only if the 8 s cooldown has
            // run out; walking away and back within it stays silent.
            if (near && !wasWatching && r.talkCd <= 0) {
                r.say = "*медленно поднимает бровь*"; r.talkT = 3f; r.talkCd = 8;
                if (eyebrow != null) eyebrow.run();
            }
        }
        for (Plush p : plushes) {
            p.talkT -= dt; p.talkCd -= dt; p.waveT -= dt; p.hugT -= dt;
            float d = freeCam ? 99 : playerPos.distance(p.pos);
            // hug stops the plush on its path; facing the player also needs !freeCam, since hugT
            // can stay positive in freeCam.
            boolean hug = d < 2.6f || p.hugT > 0;
            int last = p.path.size() - 1;
            if (!hug) {
                int s = (int)Math.floor(p.s);
                float[] a = p.path.get(s), b = p.path.get(Math.min(last, s + 1));
                float len = (float)Math.max(0.01, Math.hypot(b[0]-a[0], b[1]-a[1]));
                p.s += p.speed * dt / len;
                if (p.s >= last) p.s -= last;
                p.phase += dt * p.speed * 3.2f;
            }
            int seg = (int)Math.floor(p.s); float f = p.s - seg;
            float[] a2 = p.path.get(seg), b2 = p.path.get(Math.min(last, seg + 1));
            p.pos.set(a2[0] + (b2[0]-a2[0]) * f, 0, a2[1] + (b2[1]-a2[1]) * f);
            float want = (hug && !freeCam) ? (float)Math.atan2(playerPos.x - p.pos.x, playerPos.z - p.pos.z)
                                           : (float)Math.atan2(b2[0]-a2[0], b2[1]-a2[1]);
            float dyn = want - p.yaw;
            while (dyn > Math.PI) dyn -= 2*Math.PI;
            while (dyn < -Math.PI) dyn += 2*Math.PI;
            p.yaw += dyn * Math.min(1, dt * 3);
            // Plush lines set waveT to 2.5 for draw's wave pose, but unlike people they never call
            // talk.
            if (d < 4f && p.talkCd <= 0) {
                p.say = PLUSH[rnd.nextInt(PLUSH.length)]; p.talkT = 3f; p.talkCd = 9; p.waveT = 2.5f;
            }
        }
        for (Car c : cars) {
            c.honkCd -= dt;
            float maxV = c.maxSpeed;
            // The heading comes from last frame's yaw; side is the perpendicular distance from the
            // heading line, because heading has unit length.
            Vector3f heading = new Vector3f((float)Math.sin(c.yaw), 0, (float)Math.cos(c.yaw));
            if (!freeCam) {
                Vector3f toP = new Vector3f(playerPos).sub(c.pos); toP.y = 0;
                float ahead = toP.dot(heading), side = Math.abs(toP.x * heading.z - toP.z * heading.x);
                // A player up to 9 ahead and within 1.6 of the lane sets the target speed to 0;
                // closer than 6, a honk plays at most once per 4 s.
                if (ahead > 0 && ahead < 9 && side < 1.6f) { maxV = 0; if (ahead < 6 && c.honkCd <= 0) { honk.run(); c.honkCd = 4; } }
            }
            for (Car o : cars) {
                if (o == c) continue;
                Vector3f toO = new Vector3f(o.pos).sub(c.pos);
                float ahead = toO.dot(heading), side = Math.abs(toO.x * heading.z - toO.z * heading.x);
                // Any car within 8 ahead and 1.5 sideways caps the target at 80% of that car's
                // speed; this check runs over every pair of cars.
                if (ahead > 0 && ahead < 8 && side < 1.5f)
                    maxV = Math.min(maxV, o.speed * 0.8f);
            }
            // Braking closes dt*4 of the gap per frame but speeding up only dt*1, so cars stop
            // quickly and recover slowly.
            if (maxV < c.speed) c.speed += (maxV - c.speed) * Math.min(1, dt * 4);
            else c.speed += (maxV - c.speed) * Math.min(1, dt * 1);
            // per/4 is hx+hz, the mean side length, so each unit of t covers about one side. With
            // hx 20, hz 10, speed 10 and dt 0.1, t gains 0.033. Ground speed still varies by side
            // and ignores lane and corner rounding.
            float per = 4*c.hx + 4*c.hz;
            c.t += (c.cw ? 1 : -1) * c.speed * dt / (per / 4);
            c.t = ((c.t % 4) + 4) % 4;
            // Yaw comes from the direction toward a point 0.01 further along t, so it follows the
            // rounded corners.
            float[] p0 = roundedLoop(c.t, c.lane, c), p1 = roundedLoop(c.t + (c.cw ? 0.01f : -0.01f), c.lane, c);
            c.pos.set(p0[0], 0, p0[1]);
            c.yaw = (float)Math.atan2(p1[0]-p0[0], p1[1]-p0[1]);
        }
    }

    /**
     * Takes the rectangle point relative to the block centre and clamps it into the rectangle
     * shrunk by cr = 7. Any offset longer than 7 is pulled onto a circle of radius 7, which rounds
     * the corners. On a straight edge the offset is exactly 7 and the point stays put; at a
     * corner, (Rx, Rz) moves from 9.9 away to 7 along the diagonal.
     */
    static float[] roundedLoop(float s, float r, Car c) {
        float[] p = loopPoint(((s % 4) + 4) % 4, r, c.bx, c.bz, c.hx, c.hz);
        p[0] -= c.bx; p[1] -= c.bz;
        float Rx = c.hx + r, Rz = c.hz + r, cr = 7f;
        float qx = Math.max(-Rx + cr, Math.min(Rx - cr, p[0])), qz = Math.max(-Rz + cr, Math.min(Rz - cr, p[1]));
        float ex = p[0] - qx, ez = p[1] - qz, len = (float)Math.hypot(ex, ez);
        if (len > cr) { p[0] = qx + ex / len * cr; p[1] = qz + ez / len * cr; }
        p[0] += c.bx; p[1] += c.bz;
        return p;
    }

    void draw(BiConsumer<Gl.Mesh, Matrix4f> put, Vector3f cam, float range) {
        float r2 = range * range;
        for (Person p : people) {
            // Culling measures horizontal distance only, ignoring pos.y and cam.y; cars later use
            // 1.5 times r2, about 1.22 times the range.
            if (p.pos.distanceSquared(cam.x, 0, cam.z) > r2) continue;
            Matrix4f base = new Matrix4f().translate(p.pos.x, 0, p.pos.z).rotateY(p.yaw);
            if (p.sitting) { put.accept(babushka, base); continue; }
            Gl.Mesh body = p.kid ? kidBodies[p.look % 2] : bodies[p.look];
            float bob = (float)Math.abs(Math.sin(p.phase)) * 0.03f;
            put.accept(body, new Matrix4f(base).translate(0, bob, 0));
            float lf = p.kid ? 0.62f : 1f;
            for (int i = -1; i <= 1; i += 2) {
                // Legs swing opposite each other, and each arm swings against the leg on its own
                // side.
                float sw = (float)Math.sin(p.phase + (i > 0 ? Math.PI : 0)) * 0.5f;
                put.accept(p.kid ? kidLeg : leg, new Matrix4f(base).translate(i * 0.1f * lf, 0.80f * lf + bob, 0).rotateX(sw));
                put.accept(p.kid ? kidArms[p.look % 2] : arms[p.look],
                        new Matrix4f(base).translate(i * 0.25f * lf, 1.43f * lf + bob, 0).rotateZ(i * 0.08f).rotateX(-sw * 0.8f));
            }
        }
        for (Rock r : rocks) {
            if (r.pos.distanceSquared(cam.x, 0, cam.z) < r2)
                drawCharacter(put, 2, r.pos, r.yaw, r.phase, r.watching ? 0 : r.speed, r.browT);
        }
        for (Plush p : plushes) {
            if (p.pos.distanceSquared(cam.x, 0, cam.z) > r2) continue;
            Matrix4f base = new Matrix4f().translate(p.pos.x, 0, p.pos.z).rotateY(p.yaw);
            float bob = (float)Math.abs(Math.sin(p.phase)) * 0.05f;
            put.accept(plushBody, new Matrix4f(base).translate(0, bob, 0).rotateZ((float)Math.sin(p.phase) * 0.04f));
            for (int i = -1; i <= 1; i += 2) {
                float sw = (float)Math.sin(p.phase + (i > 0 ? Math.PI : 0)) * 0.45f;
                put.accept(plushLeg, new Matrix4f(base).translate(i * 0.32f, 0.62f + bob, 0).rotateX(sw));
                Matrix4f ua = new Matrix4f(base).translate(i * 0.72f, 1.85f + bob, 0);
                // Hug pose turns both arms forward and inward. Otherwise, while waveT runs, only
                // the right arm (i > 0) rises about 2.6 rad and oscillates ±0.35 at sin(waveT*10).
                if (p.hugT > 0) ua.rotateY(-i * 0.6f).rotateX(-1.4f);
                else if (p.waveT > 0 && i > 0) ua.rotateZ(2.6f + (float)Math.sin(p.waveT * 10) * 0.35f);
                else ua.rotateZ(i * 0.25f).rotateX(-sw * 0.6f);
                put.accept(plushArm, ua);
            }
        }
        for (Car c : cars)
            if (c.pos.distanceSquared(cam.x, 0, cam.z) < r2 * 1.5f)
                put.accept(carMeshes[c.look], new Matrix4f().translate(c.pos.x, 0, c.pos.z).rotateY(c.yaw));
    }

    // Pushes the player out of NPCs and cars.
    void collide(Vector3f p, float radius) {
        // Each round agent is a circle of its own radius plus the player's; an overlapping player
        // moves to the boundary along the line between centres. The d > 1e-4 guard skips exact
        // overlap, leaving the player where it is. One pass only, so escaping one agent can push
        // into another.
        for (Person pe : people) {
            float r = (pe.sitting ? 0.45f : 0.30f) + radius;
            float dx = p.x - pe.pos.x, dz = p.z - pe.pos.z, d = (float)Math.hypot(dx, dz);
            if (d < r && d > 1e-4) { p.x = pe.pos.x + dx / d * r; p.z = pe.pos.z + dz / d * r; }
        }
        for (Rock r : rocks) {
            float R = 0.45f + radius;
            float dx = p.x - r.pos.x, dz = p.z - r.pos.z, d = (float)Math.hypot(dx, dz);
            if (d < R && d > 1e-4) { p.x = r.pos.x + dx / d * R; p.z = r.pos.z + dz / d * R; }
        }
        for (Plush pl : plushes) {
            float r = 0.75f + radius;
            float dx = p.x - pl.pos.x, dz = p.z - pl.pos.z, d = (float)Math.hypot(dx, dz);
            if (d < r && d > 1e-4) { p.x = pl.pos.x + dx / d * r; p.z = pl.pos.z + dz / d * r; }
        }
        for (Car car : cars) {
            float cy = (float)Math.cos(car.yaw), sn = (float)Math.sin(car.yaw);
            float dx = p.x - car.pos.x, dz = p.z - car.pos.z;
            // Rotates the offset into the car's frame: lz is the component along the heading (sin
            // yaw, cos yaw), lx the sideways one. hw and hl are the half width and half length
            // grown by the player radius.
            float lx = dx * cy - dz * sn, lz = dx * sn + dz * cy;
            float hw = 0.85f + radius, hl = 2.1f + radius;
            if (Math.abs(lx) < hw && Math.abs(lz) < hl) {
                // Pushes out along the shallower axis. With hw 1.15, hl 2.4, lx 0.5 and lz 1, the
                // sideways overlap 0.65 beats 1.4, so lx becomes 1.15 before the offset is rotated
                // back to world space.
                if (hw - Math.abs(lx) < hl - Math.abs(lz)) lx = Math.signum(lx) * hw;
                else lz = Math.signum(lz) * hl;
                p.x = car.pos.x + lx*cy + lz*sn;
                p.z = car.pos.z - lx*sn + lz*cy;
            }
        }
    }
}
