/*
 * Builds the static city scene: each block method emits geometry into a Gl.Builder and, at the
 * same time, registers collision shapes, lights and Floppa zones, so what is drawn and what blocks
 * movement stay in step. Collision circles and rotated boxes are stored as flat float arrays.
 * blocked tests a point with a radius against them, using a uniform 8 m grid for small radii and
 * the full lists otherwise. The builder keeps color, material and emission between calls, so every
 * emissive part is followed by em(0).
 */
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import org.joml.Matrix4f;

final class World {

    /**
     * Each entry is {minX, minZ, maxX, maxZ, 0}, built from the block centre plus or minus 40.
     */
    final ArrayList<float[]> floppaAreas = new ArrayList<>();

    // ===== Вспомогательное =====
    final ArrayList<float[]> boxes = new ArrayList<>();   // {x,z,rot,hx,hz} повёрнутый прямоугольник
    final ArrayList<float[]> circles = new ArrayList<>(); // {x,z,r}

    // пространственный грид коллизий (146×175, ячейка 8 м, начало в -580) — вместо перебора всех тел
    private ArrayList<float[]>[] gBox, gCir;
    /**
     * Shared empty result for grid cells that hold nothing. Callers only iterate it and must never
     * add to it.
     */
    private static final ArrayList<float[]> NONE = new ArrayList<>();

    private static void gridAdd(ArrayList<float[]>[] g, float[] o, float bx, float bz, float R) {
        // Cell ranges are padded by R plus 3.5 m, so every query point within 3.5 m of the shape
        // lands in a cell that lists it. For example, bx=0 and R=1 gives x0=floor(575.5/8)=71 and
        // x1=floor(584.5/8)=73.
        int x0 = (int) Math.floor((bx - R - 3.5f + 580f) / 8f), x1 = (int) Math.floor((bx + R + 3.5f + 580f) / 8f);
        int z0 = (int) Math.floor((bz - R - 3.5f + 580f) / 8f), z1 = (int) Math.floor((bz + R + 3.5f + 580f) / 8f);
        // Shapes reaching past the grid edges are clamped to the edge cells.
        for (int ix = Math.max(0, x0); ix <= Math.min(145, x1); ix++)
            for (int iz = Math.max(0, z0); iz <= Math.min(174, z1); iz++) {
                int id = ix * 175 + iz;
                if (g[id] == null) g[id] = new ArrayList<>(4);
                g[id].add(o);
            }
    }

    private ArrayList<float[]> near(ArrayList<float[]>[] g, ArrayList<float[]> all, float x, float z, float R) {
        // The 3.5 m padding applied in gridAdd only covers query radii up to 3.5, so wider queries
        // must scan everything.
        if (R > 3.5f) return all; // большой радиус — проверяем все
        int ix = (int) Math.floor((x + 580f) / 8f), iz = (int) Math.floor((z + 580f) / 8f);
        // Points outside the grid fall back to the full list, so nothing is missed there.
        if (ix < 0 || iz < 0 || ix >= 146 || iz >= 175) return all;
        ArrayList<float[]> l = g[ix * 175 + iz];
        return l != null ? l : NONE;
    }

    boolean blocked(float x, float z, float r) {
        // This must run before near reads gBox and gCir.
        ensureGrid();
        for (float[] c : near(gCir, circles, x, z, r)) {
            if (Math.hypot(x - c[0], z - c[1]) < c[2] + r) return true;
        }
        for (float[] b : near(gBox, boxes, x, z, r)) {
            float cos = (float) Math.cos(b[2]), sin = (float) Math.sin(b[2]);
            float dx = x - b[0], dz = z - b[1];
            // The offset is rotated into the box's own frame and compared with the half-extents
            // grown by r on each axis. For rot=0, hx=2, hz=1 and r=0.5, a point 2.4 to the side is
            // blocked because 2.4 < 2.5.
            if (Math.abs(dx * cos - dz * sin) < b[3] + r && Math.abs(dx * sin + dz * cos) < b[4] + r) return true;
        }
        return false;
    }

    // точка на периметре прямоугольного контура, смещённого на inset; целая часть t — сторона, дробная — положение на ней
    static float[] loopPoint(float t, float inset) {
        // t=1.25 with inset 0 gives s=1 and f=0.25, so the point is (47, 45-22.5) = (47, 22.5).
        // The sides run in order from (-xh,zh) to (xh,zh), then to (xh,-zh), then to (-xh,-zh),
        // then back.
        int s = (int) Math.floor(t) % 4;
        float f = t - (float) Math.floor(t);
        float xh = 47f + inset, zh = 45f + inset;
        switch (s) {
            case 0: return new float[]{-xh + 2f * xh * f, zh};
            case 1: return new float[]{xh, zh - 2f * zh * f};
            case 2: return new float[]{xh - 2f * xh * f, -zh};
            default: return new float[]{-xh, -zh + 2f * zh * f};
        }
    }

    // ===== БЛОК: роща с фонарями и скамейками =====
    private void grove(Gl.Builder g, float cx, float cz, Random rnd) {
        int placed = 0;
        // There are at most 1200 random tries, so a crowded block ends with fewer than 90 trees
        // instead of looping forever.
        for (int i = 0; i < 1200 && placed < 90; i++) {
            float x = (rnd.nextFloat() - 0.5f) * 96f, z = (rnd.nextFloat() - 0.5f) * 96f;
            if (Math.abs(x) < 3 || Math.abs(z) < 3) continue; // проходы
            if (blockedL(x, z, 2.6f)) continue;
            if (rnd.nextFloat() < 0.6f) birch(g, x, z, 0.9f + rnd.nextFloat() * 0.5f, rnd);
            else tree(g, x, z, 1.0f + rnd.nextFloat() * 0.5f, rnd);
            placed++;
        }
        // фонари вдоль аллеи
        for (int i = 0; i < 8; i++) {
            // The lamps alternate between x=+2.2 and x=-2.2 along the alley, at z=-40, -29, and so
            // on up to 37.
            float x = (i % 2 == 0 ? 2.2f : -2.2f), z = -40 + i * 11;
            g.color(0.1f, 0.1f, 0.12f).mat(4f).em(0).cyl(new Matrix4f().translate(x, 0, z), 0.07f, 0.05f, 3.6f, 8, false);
            g.color(1f, 0.78f, 0.55f).em(7f).mat(0).sphere(new Matrix4f().translate(x, 3.7f, z).scale(0.25f), 12, 8);
            g.em(0);
            addCircle(new float[]{x, z, 0.15f});
            // Only even-numbered lamps add a light, which gives four lights per grove.
            if (i % 2 == 0) addLight(new float[]{x, 3.4f, z, 1f, 0.72f, 0.45f, 8f, 13f});
            // Each bench sits on the opposite side from its lamp, at -1.5 times x (so 2.2 becomes
            // -3.3), rotated a quarter turn to face the alley.
            bench(g, -x * 1.5f, z + 3.0f, x > 0 ? 1.5707964f : -1.5707964f);
        }
        // зона Floppa
        floppaAreas.add(new float[]{cx - 40, cz - 40, cx + 40, cz + 40, 0});
    }

    // ===== БЛОК: церковь (главы, окна, ограда) =====
    private void churchBlock(Gl.Builder g, float cx, float cz, Random rnd) {
        origin(cx, cz);
        float w = 0.88f;

        // корпус
        g.em(0).color(w, w * 0.97f, w * 0.92f).mat(5f);
        g.box(new Matrix4f().translate(0, 6, 0).scale(14, 12, 20));
        // притвор
        g.box(new Matrix4f().translate(0, 4, 13).scale(9, 8, 6));
        // колокольня
        g.box(new Matrix4f().translate(0, 9, -14).scale(7, 18, 7));
        g.box(new Matrix4f().translate(0, 20, -14).scale(5, 5, 5));
        // The collision half-extents are half of the drawn widths plus 0.2. For example, the 14 by
        // 20 hull gives 7.2 and 10.2.
        addBox(new float[]{0, 0, 0, 7.2f, 10.2f}); addBox(new float[]{0, 13, 0, 4.7f, 3.2f}); addBox(new float[]{0, -14, 0, 3.7f, 3.7f});

        // синяя крыша
        g.color(0.3f, 0.45f, 0.75f).mat(4f);
        g.prism(new Matrix4f().translate(0, 12, 0).rotateY(1.5708f), 20.5f, 14.5f, 3f);
        // барабаны с главами: {x, y, z, радиус}
        float[][] heads = {{0, 15, 0, 3.2f}, {-4.5f, 13.5f, -6f, 1.5f}, {4.5f, 13.5f, -6f, 1.5f},
            {-4.5f, 13.5f, 6f, 1.5f}, {4.5f, 13.5f, 6f, 1.5f}, {0, 22.5f, -14, 1.8f}};
        for (float[] d : heads) {
            // The drum height and drop both scale with radius relative to 3.2. The central head
            // (r=3.2) gets a drum 6 tall whose base is at 15-3=12.
            g.color(w, w * 0.97f, w * 0.92f).mat(5f).cyl(new Matrix4f().translate(d[0], d[1] - 1.5f * d[3] / 3.2f * 2f, d[2]), d[3] * 0.85f, d[3] * 0.85f, 3f * d[3] / 3.2f * 2f, 16, false);
            // Only the central head has a radius above 3, so it is the only golden dome. The other
            // five are blue.
            boolean gold = d[3] > 3;
            g.color(gold ? 0.95f : 0.2f, gold ? 0.7f : 0.35f, gold ? 0.25f : 0.8f).mat(4f);
            g.sphere(new Matrix4f().translate(d[0], d[1] + d[3] * 0.9f, d[2]).scale(d[3], d[3] * 1.1f, d[3]), 20, 14);
            g.cyl(new Matrix4f().translate(d[0], d[1] + d[3] * 1.8f, d[2]), d[3] * 0.4f, 0.02f, d[3] * 1.2f, 12, false);
            // крест
            g.color(1, 0.85f, 0.4f).mat(4f).em(1.5f);
            g.box(new Matrix4f().translate(d[0], d[1] + d[3] * 3.2f, d[2]).scale(0.08f, d[3] * 0.9f, 0.08f));
            g.box(new Matrix4f().translate(d[0], d[1] + d[3] * 3.35f, d[2]).scale(d[3] * 0.5f, 0.08f, 0.08f));
            g.em(0);
            g.color(0.86f, 0.9f, 1f).mat(1f).sphere(new Matrix4f().translate(d[0], d[1] + d[3] * 1.5f, d[2]).scale(d[3] * 0.7f, d[3] * 0.25f, d[3] * 0.7f), 14, 8);
        }

        // светящиеся окна на боковых стенах
        for (int s = -1; s <= 1; s += 2) {
            for (int i = 0; i < 4; i++) {
                // Windows sit at x=±7.02, just outside the 14-wide hull, at z=-7.5, -2.5, 2.5 and
                // 7.5.
                Matrix4f m = new Matrix4f().translate(s * 7.02f, 5f, -7.5f + i * 5f).rotateY(s * 1.5708f);
                // Matrix4f translate and scale change the matrix in place, so m is copied before
                // each use and stays valid for the sphere below.
                g.color(1, 0.75f, 0.4f).em(3f).mat(0).box(new Matrix4f(m).scale(1.2f, 3f, 0.05f));
                g.sphere(new Matrix4f(m).translate(0, 1.5f, 0).scale(0.6f, 0.6f, 0.03f), 10, 6);
                g.em(0);
            }
        }
        // тёплый свет у входа и по бокам
        addLight(new float[]{0, 6, 22, 1f, 0.7f, 0.4f, 18f, 16f});
        addLight(new float[]{-10, 5, 0, 1f, 0.7f, 0.4f, 10f, 12f});
        addLight(new float[]{10, 5, 0, 1f, 0.7f, 0.4f, 10f, 12f});

        // ограда
        g.color(0.1f, 0.1f, 0.12f).mat(4f);
        // The posts run from x=-30 to 30 in steps of 2, which is 31 posts on each of the z=±32
        // sides.
        for (float x = -30; x <= 30; x += 2) { g.box(new Matrix4f().translate(x, 0.8f, 32).scale(0.06f, 1.6f, 0.06f)); g.box(new Matrix4f().translate(x, 0.8f, -32).scale(0.06f, 1.6f, 0.06f)); }
        g.box(new Matrix4f().translate(0, 1.5f, 32).scale(60, 0.06f, 0.06f));
        g.box(new Matrix4f().translate(0, 1.5f, -32).scale(60, 0.06f, 0.06f));

        // деревья вокруг
        int placed = 0;
        for (int i = 0; i < 400 && placed < 24; i++) {
            float x = (rnd.nextFloat() - 0.5f) * 90, z = (rnd.nextFloat() - 0.5f) * 90;
            // This skips the church footprint of roughly 28 by 48 around the origin.
            if (Math.abs(x) < 14 && Math.abs(z) < 24) continue;
            if (blockedL(x, z, 2.5f)) continue;
            tree(g, x, z, 1.0f + rnd.nextFloat() * 0.5f, rnd);
            placed++;
        }
        for (int i = 0; i < 6; i++) bench(g, -12 + i * 4.8f, 27, (float) Math.PI);
        mapRect(0, 0, 0, 14, 26, 2);
    }

    // ===== БЛОК: рынок (ряды прилавков) =====
    private void marketBlock(Gl.Builder g, float cx, float cz, Random rnd) {
        origin(cx, cz);
        float[][] c = {{0.8f, 0.1f, 0.12f}, {0.1f, 0.45f, 0.2f}, {0.15f, 0.25f, 0.7f}, {0.85f, 0.6f, 0.1f}};
        for (int row = 0; row < 4; row++) for (int i = 0; i < 9; i++) {
            float x = -36 + i * 9, z = -30 + row * 18;
            // Offsetting the palette index by row makes neighbouring stalls in a row and column
            // differ in color.
            float[] col = c[(row + i) % 4];
            g.em(0).color(0.5f, 0.45f, 0.4f).mat(5f).box(new Matrix4f().translate(x, 1.2f, z).scale(6, 2.4f, 3f));
            g.color(col[0], col[1], col[2]).mat(5f).box(new Matrix4f().translate(x, 2.7f, z + 1.2f).rotateX(-0.35f).scale(6.4f, 0.08f, 2.4f));
            g.color(0.86f, 0.9f, 1f).mat(1f).box(new Matrix4f().translate(x, 2.85f, z + 1.2f).rotateX(-0.35f).scale(6.3f, 0.06f, 2.3f));
            g.color(1, 0.7f, 0.35f).em(2.5f).mat(0).box(new Matrix4f().translate(x, 1.3f, z + 1.52f).scale(5f, 1.2f, 0.04f));
            for (int j = 0; j < 6; j++) { g.color(0.5f + rnd.nextFloat() * 0.5f, 0.2f + rnd.nextFloat() * 0.6f, rnd.nextFloat() * 0.3f).em(0.4f).mat(4f).sphere(new Matrix4f().translate(x - 2.2f + j * 0.85f, 1.0f, z + 1.9f).scale(0.25f), 8, 6); }
            g.em(0);
            // The collision covers the 6 by 3 counter with 0.1 m to spare on each half-extent.
            addBox(new float[]{x, z, 0, 3.1f, 1.6f});
            // The condition holds for i=1, 4 and 7, giving three lights per row and twelve in all.
            if (i % 3 == 1) addLight(new float[]{x, 2.3f, z + 2.6f, 1f, 0.65f, 0.35f, 7f, 9f});
        }
        // киоск
        kioskBuild(g, 40, -44);
        floppaAreas.add(new float[]{cx - 40, cz - 40, cx + 40, cz + 40, 0});
    }

    // ===== ВОЛГА: набережная и мост =====
    private void volga(Gl.Builder g, Random rnd) {
        // береговая линия: набережная до z=290, дальше — река (плоскость ниже)
        float shoreZ = 290f;
        g.em(0).color(0.42f, 0.4f, 0.42f).mat(5f).box(new Matrix4f().translate(0, -1.3f, shoreZ + 1.5f).scale(1400, 2.6f, 1.2f));
        // вода реки
        g.color(0.36f, 0.42f, 0.55f).mat(4f).box(new Matrix4f().translate(0, -2.52f, shoreZ + 400).scale(1600, 0.05f, 800));
        // льдины
        for (int i = 0; i < 260; i++) {
            // The floes are spread over x from -450 to 450 and z from 296 to 796, just below the
            // water plane.
            float x = (rnd.nextFloat() - 0.5f) * 900, z = shoreZ + 6 + rnd.nextFloat() * 500;
            g.color(0.86f, 0.9f, 1f).mat(1f).sphere(new Matrix4f().translate(x, -2.55f, z).scale(3 + rnd.nextFloat() * 9, 0.18f, 2 + rnd.nextFloat() * 6), 12, 6);
        }

        // парапет набережной с разрывами под спуски к воде
        float bridgeZ = shoreZ;
        float[] piers = {-100, 0, 100, 210, -210};
        for (float x = -600; x < 600; x += 3) {
            boolean onPier = false;
            // A segment is skipped when its start is within 3 of a pier. For the pier at -100, the
            // starts -102 and -99 are dropped, which leaves a gap from -102 to -96.
            for (float p : piers) if (Math.abs(x - p) < 3) onPier = true;
            if (!onPier) {
                g.color(0.5f, 0.48f, 0.5f).mat(5f).box(new Matrix4f().translate(x + 1.5f, 0.5f, bridgeZ + 0.6f).scale(3, 1.0f, 0.5f));
                g.color(0.86f, 0.9f, 1f).mat(1f).box(new Matrix4f().translate(x + 1.5f, 1.05f, bridgeZ + 0.6f).scale(3, 0.1f, 0.55f));
            }
        }
        // ступени спусков
        for (float p : piers) {
            for (int i = 0; i < 8; i++) {
                g.color(0.5f, 0.48f, 0.5f).mat(5f).box(new Matrix4f().translate(p, -i * 0.32f - 0.15f, bridgeZ + 0.4f + i * 0.38f).scale(5.6f, 0.3f, 0.4f));
            }
        }
        // коллизии парапета (участки между спусками)
        float from = -600;
        // The piers array is listed out of order, and the from-to walk below needs ascending x to
        // produce non-overlapping segments.
        Arrays.sort(piers);
        for (float p : piers) {
            // For the first pier (-210), the box centre is (-600-213)/2 = -406.5 with half-width
            // 193.5, so it spans -600 to -213.
            addBox(new float[]{(from + p - 3) / 2f, bridgeZ + 0.6f, 0, (p - 3 - from) / 2f, 0.4f});
            from = p + 3;
        }
        // This closes the last stretch from the highest pier plus 3 out to 600, which is 213 to
        // 600.
        addBox(new float[]{(from + 600) / 2f, bridgeZ + 0.6f, 0, (600 - from) / 2f, 0.4f});
        // фонари набережной
        for (float x = -500; x <= 500; x += 20) {
            g.color(0.1f, 0.1f, 0.12f).mat(4f).cyl(new Matrix4f().translate(x, 0, bridgeZ - 1.2f), 0.08f, 0.06f, 4.2f, 8, false);
            g.color(1, 0.7f, 0.42f).em(7f).mat(0).sphere(new Matrix4f().translate(x, 4.3f, bridgeZ - 1.2f).scale(0.28f), 10, 8);
            g.em(0); addCircle(new float[]{x, bridgeZ - 1.2f, 0.15f});
            // Integer division keeps the test valid for negative x, so lights fall at x=-480,
            // -420, and so on up to 480, giving 17 in all.
            if ((int) x / 20 % 3 == 0) addLight(new float[]{x, 4.0f, bridgeZ - 1.2f, 1f, 0.7f, 0.42f, 10f, 15f});
        }

        // ===== мост через реку =====
        float tx = 60, tz = bridgeZ;
        g.color(0.35f, 0.35f, 0.38f).mat(5f).box(new Matrix4f().translate(tx, 10, tz + 700).scale(16, 1.6f, 1400)); // настил
        // опоры
        for (float z = tz + 40; z < tz + 1400; z += 70) {
            g.color(0.4f, 0.4f, 0.42f).mat(5f).box(new Matrix4f().translate(tx, 3.5f, z).scale(10, 13, 4));
            addBox(new float[]{tx, z, 0, 5.2f, 2.2f});
        }
        // фонари по обеим сторонам моста
        for (float z = tz + 10; z < tz + 1400; z += 24) for (int s = -1; s <= 1; s += 2) {
            g.color(0.15f, 0.15f, 0.17f).mat(4f).cyl(new Matrix4f().translate(tx + s * 7.5f, 10.8f, z), 0.1f, 0.08f, 6f, 6, false);
            g.color(1, 0.6f, 0.25f).em(9f).mat(0).sphere(new Matrix4f().translate(tx + s * 7.5f, 16.9f, z).scale(0.35f), 8, 6);
            g.em(0);
        }
        // перила
        g.color(0.25f, 0.25f, 0.28f).mat(4f);
        for (int s = -1; s <= 1; s += 2) g.box(new Matrix4f().translate(tx + s * 7.9f, 11.3f, tz + 700).scale(0.15f, 1.0f, 1400));
    }

}
