/*
 * Builds the static geometry of a snowy street grid and a small playground into a Gl.Builder, and
 * records collision shapes and the positions of animated props and lights. roads lays a
 * full-length strip along every XS and ZS centreline. It then calls roadSegment for each stretch
 * between two crossings, which adds dashes, kerbs, lamps, mounds and parked cars from a Random
 * seeded by the segment start. The builder's em, color, mat and detail settings persist between
 * draw calls, so each step sets them before drawing. Positions put into swings, slides, carousels
 * and lightsOut get ox and oz added, while collision shapes take raw coordinates.
 */
import java.util.ArrayList;
import java.util.Random;

import org.joml.Matrix4f;
import org.joml.Vector3f;

final class World {
    /**
     * Centrelines of the roads running along Z; neighbours are 110 apart except the middle pair,
     * which is 94 apart.
     */
    static final float[] XS = {-487, -377, -267, -157, -47, 47, 157, 267, 377, 487};
    /**
     * Centrelines of the eight roads running along X, spaced like XS.
     */
    static final float[] ZS = {-485, -375, -265, -155, -45, 45, 155, 265};

    // Offset added to the world positions stored for animated props and lights.
    float ox, oz;

    // Animated park props and emitted lights.
    final ArrayList<float[]> swings = new ArrayList<>();    // pivot x,y,z, then two state slots
    /**
     * Filled by playground: top and exit carry y, the ladder foot only x and z.
     */
    final ArrayList<float[]> slides = new ArrayList<>();    // top x,y,z, exit x,y,z, ladder x,z
    final ArrayList<float[]> carousels = new ArrayList<>(); // cx,cz, then two state slots
    /**
     * streetLamp adds here directly with the offset applied; the playground lamps go through
     * addLight instead.
     */
    final ArrayList<float[]> lightsOut = new ArrayList<>(); // x,y,z,r,g,b,intensity,radius

    /** A simple park bench, registered for collision. */
    void bench(Gl.Builder b, float x, float z, float yaw) {
        // Every part below is offset from this transform, so the whole bench moves and turns with
        // x, z and yaw.
        Matrix4f mt = new Matrix4f().translate(x, 0, z).rotateY(yaw);
        b.em(0).color(0.18f, 0.18f, 0.2f).mat(4);
        for (int s = -1; s <= 1; s += 2) {
            b.box(new Matrix4f(mt).translate(s * 0.7f, 0.22f, 0).scale(0.06f, 0.44f, 0.45f));   // legs
            b.box(new Matrix4f(mt).translate(s * 0.7f, 0.65f, -0.2f).scale(0.06f, 0.45f, 0.05f)); // back rest
        }
        // Three seat slats at z -0.15, 0 and 0.15, then two back slats at heights 0.65 and 0.82.
        b.color(0.35f, 0.2f, 0.12f).mat(3);
        for (int k = 0; k < 3; k++)
            b.box(new Matrix4f(mt).translate(0, 0.45f, -0.15f + k * 0.15f).scale(1.7f, 0.04f, 0.12f));
        for (int k = 0; k < 2; k++)
            b.box(new Matrix4f(mt).translate(0, 0.65f + k * 0.17f, -0.22f).scale(1.7f, 0.12f, 0.04f));
        // This pale layer covers the seat only partly: 1.0 wide and shifted 0.25, so it spans
        // -0.25 to 0.75 of the 1.7-wide seat.
        b.color(0.86f, 0.9f, 1).mat(1).box(new Matrix4f(mt).translate(0.25f, 0.5f, 0).scale(1f, 0.06f, 0.42f));
        b.box(new Matrix4f(mt).translate(0, 0.92f, -0.22f).scale(1.7f, 0.05f, 0.07f));
        // The array is centre x, z, yaw and half extents: 0.9 covers the 1.7-wide seat with a
        // small margin, 0.30 its depth.
        addBox(new float[]{x, z, yaw, 0.9f, 0.30f});
        addBench(new float[]{x, z, yaw});
    }

    private void roads(Gl.Builder b) {
        // With RW = 8 the strips run from x = -491 to 491 and z = -489 to 269, ending flush with
        // the outer road edges.
        float RW = 8, x0 = XS[0] - RW / 2, x1 = XS[XS.length - 1] + RW / 2;
        float z0 = ZS[0] - RW / 2, z1 = ZS[ZS.length - 1] + RW / 2;
        b.em(0).color(0.05f, 0.05f, 0.06f).mat(6);
        for (float z : ZS) b.box(new Matrix4f().translate((x0 + x1) / 2, 0.02f, z).scale(x1 - x0, 0.04f, RW));
        // These strips sit at 0.021 rather than 0.02, so where two strips overlap at a crossing
        // their top faces are not coplanar.
        for (float x : XS) b.box(new Matrix4f().translate(x, 0.021f, (z0 + z1) / 2).scale(RW, 0.04f, z1 - z0));

        // Segments are inset by RW/2 at both ends so their detail stops at the crossings; between
        // x = -487 and -377 one runs from -483 to -381, 102 long.
        for (int iz = 0; iz < ZS.length; iz++)
            for (int ix = 0; ix < XS.length - 1; ix++)
                roadSegment(b, XS[ix] + RW / 2, ZS[iz], XS[ix + 1] - RW / 2, ZS[iz], true);
        for (int ix = 0; ix < XS.length; ix++)
            for (int iz = 0; iz < ZS.length - 1; iz++)
                roadSegment(b, XS[ix], ZS[iz] + RW / 2, XS[ix], ZS[iz + 1] - RW / 2, false);

        // zebra crossings on the road at z = 45, centred at x = 8 and x = 110
        b.color(0.9f, 0.9f, 0.88f).mat(5);
        // Seven stripes 1 apart cover cxc - 3 to cxc + 3; the road at z = 45 is ZS[5].
        for (float cxc : new float[]{8, 110})
            for (int i = 0; i < 7; i++)
                b.box(new Matrix4f().translate(cxc - 3 + i * 1.0f, 0.046f, 45).scale(0.5f, 0.01f, 6.5f));

        // traffic light at (2.8, 40.4)
        b.color(0.1f, 0.1f, 0.1f).mat(4).cyl(new Matrix4f().translate(2.8f, 0, 40.4f), 0.07f, 0.07f, 3.0f, 8, true);
        b.box(new Matrix4f().translate(2.8f, 3.3f, 40.4f).scale(0.35f, 0.9f, 0.3f));
        b.color(0.2f, 1, 0.4f).em(6).mat(0).sphere(new Matrix4f().translate(2.8f, 3.05f, 40.56f).scale(0.1f), 8, 6);
        b.color(0.3f, 0.05f, 0.05f).em(0.2f).sphere(new Matrix4f().translate(2.8f, 3.55f, 40.56f).scale(0.1f), 8, 6);
        // Emission stays set on the builder, so it is cleared before anything else is drawn.
        b.em(0);
        addCircle(new float[]{2.8f, 40.4f, 0.15f});
    }

    /** One road segment from (ax, az) to (bx, bz), running along X or along Z. */
    private void roadSegment(Gl.Builder b, float ax, float az, float bx, float bz, boolean alongX) {
        // roads always passes bx >= ax or bz >= az, so len is positive.
        float len = alongX ? bx - ax : bz - az;
        float RW = 8;
        // dashed centre line
        b.em(0).color(0.75f, 0.75f, 0.72f).mat(5);
        // Dashes 2 long are centred every 4 from d = 2 while d < len - 2; a 102-long segment gets
        // 25, at d = 2 through 98.
        for (float d = 2; d < len - 2; d += 4) {
            if (alongX) b.box(new Matrix4f().translate(ax + d, 0.045f, az).scale(2, 0.01f, 0.15f));
            else b.box(new Matrix4f().translate(ax, 0.045f, az + d).scale(0.15f, 0.01f, 2));
        }
        // curb kerbs on both sides
        b.color(0.55f, 0.55f, 0.56f).mat(5);
        for (int s = -1; s <= 1; s += 2) {
            if (alongX) b.box(new Matrix4f().translate(ax + len / 2, 0.08f, az + s * RW / 2)
                    .scale(len, 0.16f, 0.2f));
            else b.box(new Matrix4f().translate(ax + s * RW / 2, 0.08f, az + len / 2)
                    .scale(0.2f, 0.16f, len));
        }
        // street lamps on both sides, alternating, tucked onto the pavement
        int lamps = (int) (len / 22.0f);
        // lamps = (int)(len / 22): 102 gives 4 lamps at d = 12.75, 38.25, 63.75 and 89.25 on sides
        // +1, -1, +1, -1; a segment shorter than 22 gets none.
        for (int i = 0; i < lamps; i++) {
            float d = (i + 0.5f) * len / lamps;
            int side = i % 2 == 0 ? 1 : -1;
            float lx = alongX ? ax + d : ax + side * 5.2f, lz = alongX ? az + side * 5.2f : az + d;
            // A rejected spot is skipped, not moved, so the next lamp keeps its own side.
            if (blocked(lx, lz, 0.6f)) continue;
            // The yaw turns the arm, which extends along local +Z in streetLamp, back over the
            // road: a lamp on the +Z side of an X road gets PI, pointing its arm toward -Z.
            streetLamp(b, lx, lz, alongX ? (side > 0 ? (float) Math.PI : 0) : (side > 0 ? -1.5707964f : 1.5707964f));
        }
        // low white mounds along both sides (low-poly so the many copies stay cheap)
        java.util.Random rnd = new java.util.Random((long) (ax * 31 + az * 17));
        // The seed ax*31 + az*17 depends only on the segment start, so each build gives a segment
        // the same mounds and cars; detail is saved so the low setting does not leak past this
        // loop.
        int savedDetail = b.detail;
        b.detail = 1;                               // low-poly, but still round
        // Mounds and cars draw from the same rnd, so changing the number of draws here shifts
        // every car that follows on this segment.
        for (int s = -1; s <= 1; s += 2) {
            float d = 3;
            while (d < len - 3) {
                // About three slots in four get a mound; the step after it is drawn either way.
                if (rnd.nextFloat() >= 0.25f) {     // sparse, varied spacing
                    // Mounds sit 3.55 from the centre, inside the kerb at 4, 4 to 8 wide and 0.22
                    // to 0.47 high; the Y turn aligns them with Z roads.
                    float tx = alongX ? ax + d : ax + s * 3.55f, tz = alongX ? az + s * 3.55f : az + d;
                    float w = 4 + rnd.nextFloat() * 4;
                    float hgt = 0.22f + rnd.nextFloat() * 0.25f;
                    b.color(0.79980004f, 0.837f, 0.95f).mat(1).em(0).sphere(new Matrix4f().translate(
                            tx, 0.02f, tz).rotateY(alongX ? 0 : 1.5707964f).scale(w / 2, hgt, 0.55f), 8, 4);
                }
                d += 5 + rnd.nextFloat() * 3;
            }
        }
        b.detail = savedDetail;
        // parked cars along both sides, facing along the road, gaps between them
        int[] carColors = {0xe8e4d8, 0x8b1c1c, 0x2b4f86, 0x4b2a5e, 0xc9b27a, 0x2f6b3c, 0xd0d0d0, 0x6b6b6b, 0x1a1a1a};
        // Car slots start 12 in and stop 12 before the end, stepping 26 to 56, and about 55
        // percent are filled, each on a random side.
        float d = 12;
        while (d < len - 12) {
            if (rnd.nextFloat() >= 0.45f) {   // otherwise this slot stays empty
                int s = rnd.nextBoolean() ? 1 : -1;
                float px, pz, yaw;
                if (alongX) { px = ax + d; pz = az + s * 2.9f; yaw = s > 0 ? -1.5707964f : 1.5707964f; }
                else { px = ax + s * 2.9f; pz = az + d; yaw = s > 0 ? 3.1415927f : 0; }
                // When blocked rejects a slot its jitter and colour draws are skipped too, which
                // changes the rest of the sequence but keeps it repeatable.
                if (!blocked(px, pz, 1.8f)) {
                    car(b, new Matrix4f().translate(px, 0, pz).rotateY(yaw + (rnd.nextFloat() - 0.5f) * 0.06f),
                            carColors[rnd.nextInt(carColors.length)], true, false);
                    // The collision box uses the unjittered yaw plus PI/2, with half extents 2.15
                    // by 0.9.
                    addBox(new float[]{px, pz, yaw + 1.5707964f, 2.15f, 0.9f});
                }
            }
            d += 26 + rnd.nextFloat() * 30;
        }
    }

    private void streetLamp(Gl.Builder b, float x, float z, float along) {
        b.em(0).color(0.12f, 0.12f, 0.14f).mat(4);
        b.cyl(new Matrix4f().translate(x, 0, z), 0.09f, 0.06f, 6.5f, 8, false);
        // lamp head: straight arm, housing and glowing panel
        Matrix4f head = new Matrix4f().translate(x, 6.4f, z).rotateY(along);
        // The 1.8-long arm is centred 0.9 out, so it ends under the housing at 1.8.
        b.box(new Matrix4f(head).translate(0, 0, 0.9f).scale(0.08f, 0.08f, 1.8f));
        b.box(new Matrix4f(head).translate(0, -0.05f, 1.8f).scale(0.35f, 0.12f, 0.6f));
        b.color(1, 0.55f, 0.18f).em(5.5f).mat(0).box(new Matrix4f(head).translate(0, -0.13f, 1.8f).scale(0.28f, 0.04f, 0.5f));
        b.em(0);
        addCircle(new float[]{x, z, 0.15f});
        // A point 0.3 under the panel centre, carried through head, puts the light just below the
        // glowing face.
        Vector3f lexit = new Matrix4f(head).transformPosition(new Vector3f(0, -0.3f, 1.8f));
        // Only x and z get the offset; the other values are colour (1, 0.55, 0.2), intensity 15
        // and radius 18.
        lightsOut.add(new float[]{lexit.x + ox, lexit.y, lexit.z + oz, 1.0f, 0.55f, 0.2f, 15, 18});
    }

    /**
     * Props surround cx = cz = 0 inside a fence of half extents W = 9 and D = 7; the literal
     * coordinates used below match only while cx and cz are zero.
     */
    private void playground(Gl.Builder b) {
        float cx = 0, cz = 0, W = 9, D = 7;
        // Pickets stand every 1.5 from -W; the 0.001 slack keeps x = 9 despite float accumulation,
        // and only x = 0 falls within the 1.2 gap.
        b.em(0).color(0.2f, 0.45f, 0.3f).mat(4);
        // low picket fence with a gap in the middle of each side
        for (float x = -W; x <= W + 0.001f; x += 1.5f)
            for (int s = -1; s <= 1; s += 2)
                if (Math.abs(x) > 1.2f) b.box(new Matrix4f().translate(cx + x, 0.4f, cz + s * D).scale(0.05f, 0.8f, 0.05f));
        // From -7 the z pickets land on -7, -5.5 up to 6.5, never 7; -1 and 0.5 are dropped for
        // the gap.
        for (float z = -D; z <= D + 0.001f; z += 1.5f)
            for (int s = -1; s <= 1; s += 2)
                if (Math.abs(z) > 1.2f) b.box(new Matrix4f().translate(cx + s * W, 0.4f, cz + z).scale(0.05f, 0.8f, 0.05f));
        // horizontal rails connecting the pickets
        for (int s = -1; s <= 1; s += 2) {
            // Each rail runs from 1.2 to a corner, 5.1 ± 3.9 and 4.1 ± 2.9, leaving a 2.4 opening
            // mid-side; the collision boxes reuse those half extents.
            b.box(new Matrix4f().translate(cx - 5.1f, 0.75f, cz + s * D).scale(7.8f, 0.06f, 0.06f));
            b.box(new Matrix4f().translate(cx + 5.1f, 0.75f, cz + s * D).scale(7.8f, 0.06f, 0.06f));
            b.box(new Matrix4f().translate(cx + s * W, 0.75f, cz - 4.1f).scale(0.06f, 0.06f, 5.8f));
            b.box(new Matrix4f().translate(cx + s * W, 0.75f, cz + 4.1f).scale(0.06f, 0.06f, 5.8f));
            addBox(new float[]{cx - 5.1f, cz + s * D, 0, 3.9f, 0.1f});
            addBox(new float[]{cx + 5.1f, cz + s * D, 0, 3.9f, 0.1f});
            addBox(new float[]{cx + s * W, cz - 4.1f, 0, 0.1f, 2.9f});
            addBox(new float[]{cx + s * W, cz + 4.1f, 0, 0.1f, 2.9f});
        }

        // swings
        float sx = cx - 4.5f, sz = cz - 3.0f;
        b.color(0.75f, 0.12f, 0.1f).mat(4);
        // Legs stand at ±1.7, ±0.75 and tilt by -pz*0.3 about X, so each pair leans inward toward
        // the top bar.
        for (int px = -1; px <= 1; px += 2)
            for (int pz = -1; pz <= 1; pz += 2)
                b.cyl(new Matrix4f().translate(sx + px * 1.7f, 0, sz + pz * 0.75f).rotateX(-pz * 0.3f),
                        0.05f, 0.05f, 2.48f, 8, false);
        // The -90° turn about Z lays the cylinder along +X, so from sx - 1.7 with length 3.4 it
        // ends at sx + 1.7.
        b.color(0.95f, 0.75f, 0.1f).cyl(new Matrix4f().translate(sx - 1.7f, 2.38f, sz).rotateZ(-1.5708f), 0.06f, 0.06f, 3.4f, 8, true);
        // Two seat pivots hang 1.2 apart under the bar, with both state slots starting at zero.
        for (int i = 0; i < 2; i++) swings.add(new float[]{sx - 0.6f + i * 1.2f + ox, 2.38f, sz + oz, 0, 0});
        addCircle(new float[]{sx - 1.6f, sz, 0.3f});
        addCircle(new float[]{sx + 1.6f, sz, 0.3f});

        // slide: stair steps -> platform -> chute down to the lawn
        float slx = cx + 4.5f, slz = cz - 2.5f;
        b.color(0.2f, 0.4f, 0.8f).mat(4);
        // i % 2 and i / 2 pick the four corners ±0.5 around (slx, slz).
        for (int i = 0; i < 4; i++)          // uprights
            b.cyl(new Matrix4f().translate(slx + (i % 2) * 1.0f - 0.5f, 0, slz + (i / 2) * 1.0f - 0.5f), 0.05f, 0.05f, 2.4f, 8, false);
        b.color(0.95f, 0.75f, 0.1f).box(new Matrix4f().translate(slx, 1.5f, slz).scale(1.1f, 0.08f, 1.1f));
        b.color(0.86f, 0.9f, 1).mat(1).box(new Matrix4f().translate(slx, 1.56f, slz).scale(1.05f, 0.06f, 1.05f));
        // The 3.4-long chute is tilted -0.6 rad about Z and centred 1.95 along +X, dropping from
        // the platform edge to the lawn.
        b.color(0.85f, 0.2f, 0.15f).mat(4).box(new Matrix4f().translate(slx + 1.95f, 0.78f, slz).rotateZ(-0.6f).scale(3.4f, 0.06f, 0.75f));
        b.color(0.86f, 0.9f, 1).mat(1).box(new Matrix4f().translate(slx + 1.95f, 0.83f, slz).rotateZ(-0.6f).scale(3.3f, 0.04f, 0.6f));
        b.color(0.2f, 0.4f, 0.8f).mat(4);
        for (int i = 0; i < 6; i++)          // ladder steps
            b.box(new Matrix4f().translate(slx - 0.8f, 0.25f + i * 0.25f, slz).scale(0.06f, 0.05f, 0.9f));
        // Half length 2.1 around slx + 0.9 covers x from slx - 1.2 to slx + 3.0, ladder through
        // most of the chute.
        addBox(new float[]{slx + 0.9f, slz, 0, 2.1f, 0.6f});
        slides.add(new float[]{slx + 0.35f + ox, 1.62f, slz + oz, slx + 3.6f + ox, 0.25f, slz + oz, slx - 1.3f + ox, slz + oz});

        // carousel
        carousels.add(new float[]{cx + ox, 3.0f + oz, 0, 0});
        addCircle(new float[]{cx, 3.0f, 1.35f});

        // square frame with a mound inside and a parasol
        float px = cx - 4.5f, pz = cz + 3.6f;
        // Four 2.8-long sides at ±1.3 around (-4.5, 3.6), registered as one box of half extent
        // 1.45.
        b.color(0.4f, 0.24f, 0.12f).mat(3);
        for (int s = -1; s <= 1; s += 2) {   // frame sides
            b.box(new Matrix4f().translate(px, 0.15f, pz + s * 1.3f).scale(2.8f, 0.3f, 0.15f));
            b.box(new Matrix4f().translate(px + s * 1.3f, 0.15f, pz).scale(0.15f, 0.3f, 2.8f));
        }
        b.color(0.86f, 0.9f, 1).mat(1).sphere(new Matrix4f().translate(px, 0.1f, pz).scale(1.25f, 0.28f, 1.25f), 16, 8);
        b.color(0.8f, 0.3f, 0.2f).mat(4).cyl(new Matrix4f().translate(px, 0, pz), 0.05f, 0.05f, 1.8f, 8, false);
        b.color(0.9f, 0.4f, 0.2f).cyl(new Matrix4f().translate(px, 1.8f, pz), 1.0f, 0.02f, 0.5f, 6, true);
        addBox(new float[]{px, pz, 0, 1.45f, 1.45f});

        // climbing arch: two half-circle arcs joined by rungs
        b.color(0.9f, 0.6f, 0.1f).mat(4);
        // Two arcs at z = 3.5 ± 0.6, each a half ellipse 1.6 wide and 1.8 high around x = 5, built
        // from ten straight pieces.
        for (int leg = -1; leg <= 1; leg += 2) {
            // i runs to 10 so rungs share the angle steps, but only i < 10 draws a piece and rungs
            // use i 1 to 9, skipping the feet.
            for (int i = 0; i <= 10; i++) {
                float a0 = 3.1415927f * i / 10, a1 = 3.1415927f * (i + 1) / 10;
                if (i < 10) {
                    float x0 = 5 + (float) Math.cos(a0) * 1.6f, y0 = (float) Math.sin(a0) * 1.8f;
                    float x1 = 5 + (float) Math.cos(a1) * 1.6f, y1 = (float) Math.sin(a1) * 1.8f;
                    // Each piece is a box on the chord between two samples, rotated to its angle
                    // and lengthened 0.03 to close the joints.
                    float segLen = (float) Math.hypot(x1 - x0, y1 - y0), ang = (float) Math.atan2(y1 - y0, x1 - x0);
                    b.box(new Matrix4f().translate((x0 + x1) / 2, (y0 + y1) / 2, 3.5f + leg * 0.6f).rotateZ(ang)
                            .scale(segLen + 0.03f, 0.06f, 0.06f));
                }
                if (leg == 1) {      // rungs between the two arcs
                    if (i > 0 && i < 10) b.box(new Matrix4f().translate(5 + (float) Math.cos(a0) * 1.6f, (float) Math.sin(a0) * 1.8f, 3.5f).scale(0.04f, 0.04f, 1.2f));
                }
            }
        }
        addBox(new float[]{5, 3.5f, 0, 1.7f, 0.7f});

        // two lamp posts at opposite corners of the lawn
        for (int si = -1; si <= 1; si += 2) {
            // si = -1 gives (-7.5, 5.5) and si = 1 gives (7.5, -5.5), opposite corners.
            float lx = cx + si * 7.5f, lz = cz - si * 5.5f;
            b.color(0.1f, 0.1f, 0.12f).mat(4).cyl(new Matrix4f().translate(lx, 0, lz), 0.07f, 0.05f, 3.5f, 8, false);
            b.color(1, 0.78f, 0.55f).em(7).mat(0).sphere(new Matrix4f().translate(lx, 3.6f, lz).scale(0.25f), 14, 10);
            b.em(0).color(0.86f, 0.9f, 1).mat(1).sphere(new Matrix4f().translate(lx, 3.8f, lz).scale(0.2f, 0.06f, 0.2f), 10, 6);
            // Same field order as lightsOut, but with unshifted coordinates: intensity 7, radius
            // 12.
            addLight(new float[]{lx, 3.4f, lz, 1.0f, 0.72f, 0.45f, 7, 12});
            addCircle(new float[]{lx, lz, 0.15f});
        }

        // park benches along the playground perimeter
        bench(b, cx - 7.5f, cz + 1.5f, 1.5708f);
        bench(b, cx + 7.5f, cz - 1.5f, -1.5708f);
        bench(b, cx + 2.0f, cz - 6.2f, 0.0f);
    }

    // ---- Bare trees: trunk with branches that split repeatedly ----
    private void tree(Gl.Builder b, float x, float z, float s, Random rnd) {
        // The road test uses shifted coordinates (x + ox, z + oz) with a margin of 2.5; the
        // collision circle uses raw ones.
        if (onRoad(x + ox, z + oz, 2.5f)) return;
        // Random draws happen only for trees that pass, so a skipped tree shifts the values every
        // later one receives.
        addTree(x, z, s, rnd.nextFloat() * 6f, rnd.nextInt(8));
        // trunk solid
        addCircle(new float[]{x, z, 0.30f * s});
    }

    /** Recursive branch: trunk tapers, forks into smaller limbs that fork again. */
    private void branch(Gl.Builder b, Matrix4f m, float radius, float len, int depth, Random rnd) {
        // detail rises with depth (at least 1 at depth 2, 2 from depth 3), never drops below the
        // caller's, and is restored before recursing.
        int prevDetail = b.detail;
        b.detail = Math.max(prevDetail, depth >= 3 ? 2 : (depth == 2 ? 1 : 0));
        b.color(0.13f, 0.11f, 0.10f).mat(5).cyl(m, radius, radius * 0.65f, len, depth >= 2 ? 5 : 7, false);
        // small terminal branches: a light capsule suggesting winter snow
        if (depth > 0 && radius < 0.09f) {
            b.detail = 2;
            b.color(0.86f, 0.9f, 1).mat(1).cyl(new Matrix4f(m).translate(0, len * 0.15f, radius * 0.45f),
                    radius * 0.55f, radius * 0.3f, len * 0.6f, 5, false);
        }
        b.detail = prevDetail;
        // Depth 4 ends recursion; a full tree has 1 + 5 + 15 + 45 + 135 = 201 limbs.
        if (depth >= 4) return;
        int forks = depth == 0 ? 4 : 3;         // the trunk forks four ways, limbs three
        for (int i = 0; i < forks; i++) {
            // Trunk forks sit at 0.55, 0.68, 0.81 and 0.94 of its length; other limbs fork at
            // random points from 0.55 to 0.95.
            float t = depth == 0 ? 0.55f + i * 0.13f : 0.55f + rnd.nextFloat() * 0.4f;
            // Each child starts up the parent's local Y axis, turns i*2.4 plus up to 1 rad about Y
            // to spread around it, then tilts out 0.45 to 0.9 rad.
            Matrix4f c = new Matrix4f(m).translate(0, len * t, 0)
                    .rotateY(i * 2.4f + rnd.nextFloat())
                    .rotateZ(0.45f + rnd.nextFloat() * 0.45f);
            branch(b, c, radius * 0.62f, len * (0.62f + rnd.nextFloat() * 0.15f), depth + 1, rnd);
        }
        // The extra top branch leans only 0.15 rad and takes 0.6 of the radius and length.
        if (depth == 0) {                        // one nearly upright branch at the top
            branch(b, new Matrix4f(m).translate(0, len * 0.95f, 0).rotateZ(0.15f),
                    radius * 0.6f, len * 0.6f, depth + 1, rnd);
        }
    }

}
