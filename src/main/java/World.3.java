/*
 * Builds procedural winter city blocks. Each block method sets its origin, then draws geometry
 * through a Gl.Builder whose color, emission and material settings persist between calls. It also
 * registers colliders, lights, map rectangles and floppa areas. One Random drives every scattered
 * placement, so the number and order of draws decide the layout. Trees are scattered after the
 * fixed structures, so blockedL can reject spots those structures already occupy. Box and circle
 * colliders are indexed into a spatial grid that is rebuilt lazily whenever their counts change.
 */
import java.util.ArrayList;
import java.util.Random;

import org.joml.Matrix4f;

final class World {

    float ox, oz;                         // смещение текущего блока
    /**
     * Each entry is {minX, minZ, maxX, maxZ, 0} in world coordinates, built from the block center
     * cx, cz rather than from local offsets.
     */
    final java.util.ArrayList<float[]> floppaAreas = new java.util.ArrayList<>();
    /**
     * Defaults are 5 floors and -1; blocks override them around their building calls and restore
     * these same values afterwards.
     */
    int bFloors = 5, bMat = -1;
    /**
     * Set only around the school building call and cleared right after it.
     */
    boolean noEntr;

    // =========== блоки города ===========
    private void stadiumBlock(Gl.Builder b, float cx, float cz, Random r) {
        // Every block starts here so the offset fields describe this block before any local
        // placement; birch adds ox, oz to its local position to get world coordinates.
        origin(cx, cz);
        // поле
        b.em(0).color(0.85f, 0.88f, 0.92f).mat(1).box(new Matrix4f().translate(0, 0.05f, 0).scale(62, 0.1f, 40));
        // The builder keeps color, emission and material between calls, so the next two boxes
        // reuse this red and material 5 without restating them.
        b.color(0.75f, 0.2f, 0.3f).mat(5);
        b.box(new Matrix4f().translate(0, 0.11f, 0).scale(0.3f, 0.02f, 40));
        b.box(new Matrix4f().translate(0, 0.11f, 0).scale(62, 0.02f, 0.3f));
        // две трибуны
        for (int side = -1; side <= 1; side += 2) {
            b.color(0.9f, 0.9f, 0.92f).mat(5).box(new Matrix4f().translate(side * 30, 1.2f, 0).scale(0.15f, 2.4f, 7));
            b.box(new Matrix4f().translate(side * 30, 2.4f, 0).scale(0.15f, 0.15f, 7));
            for (int row = 0; row < 6; row++) {
                // Rows climb outward: row 0 sits at y 0.6, z 24 and row 5 at y 5.1, z 30, mirrored
                // by side.
                float y = 0.6f + row * .9f, z = side * (24 + row * 1.2f);
                b.color(0.3f + row * 0.04f, 0.32f, 0.38f).mat(5)
                        .box(new Matrix4f().translate(0, y, z).scale(70, 1, 1.3f));
                b.color(0.86f, 0.9f, 1f).mat(1).box(new Matrix4f().translate(0, y + 0.53f, z).scale(70, 0.08f, 1.3f));
            }
            // One box per stand, centered at z ±27.5 with half-extents 35 by 4, spanning the
            // 70-long rows from z 24 to 30.
            addBox(new float[]{0, side * 27.5f, 0, 35, 4});
        }
        // прожекторы по углам
        for (int i = 0; i < 4; i++) {
            // Corners are at x ±38, z ±32: even i gives x -38, and i below 2 gives z -32.
            float x = (i % 2 == 0 ? -1 : 1) * 38, z = (i < 2 ? -1 : 1) * 32;
            b.color(0.35f, 0.35f, 0.38f).mat(4).cyl(new Matrix4f().translate(x, 0, z), 0.45f, 0.3f, 28, 8, false);
            // The head's yaw is atan2(-x, -z), the direction from the corner back to the block
            // center.
            b.color(1, 0.97f, 0.9f).em(9).mat(0).box(new Matrix4f().translate(x, 28.5f, z)
                    .rotateY((float) Math.atan2(-x, -z)).scale(4, 2.2f, 0.3f));
            b.em(0);
            addCircle(new float[]{x, z, 0.5f});
            // The light sits at 70% of the corner offset, pulled in over the field, 18 units up.
            addLight(new float[]{x * 0.7f, 18, z * 0.7f, 1, 0.97f, 0.9f, 18, 45});
        }
        mapRect(0, 0, 0, 70, 60, 3);
    }

    private void panelBlock(Gl.Builder b, float cx, float cz, Random r) {
        origin(cx, cz);
        // два многоэтажных дома
        bFloors = 9;
        bMat = 10;
        // The slabs face each other: one at z -34 with yaw 0, the other at z 30 turned by pi, each
        // 84 long.
        building(b, 0, 0, -34, 0, 84, r);
        building(b, 0, 0, 30, (float) Math.PI, 84, r);
        mapRect(0, -34, 0, 84, 12, 0);
        mapRect(0, 30, 0, 84, 12, 0);
        // Restored at once so everything built later gets the default floors and material.
        bFloors = 5;
        bMat = -1;
        // детская площадка
        playground(b);
        // гараж-ракушки
        for (int i = 0; i < 10; i++) {
            // The first five garages run from x -45 to -31.4 in 3.4 steps; from i = 5 on, 63 is
            // added, so the second row runs from 35 to 48.6.
            float gx = -45 + i * 3.4f + (i >= 5 ? 63 : 0), gz = 4;
            b.em(0).color(0.42f, 0.4f, 0.38f).mat(5).box(new Matrix4f().translate(gx, 1.25f, gz).scale(3.3f, 2.5f, 6));
            float[] dk = new float[][]{{.25f, .3f, .2f}, {.3f, .2f, .15f}, {.2f, .25f, .35f}}[r.nextInt(3)];
            b.color(dk[0], dk[1], dk[2]).mat(4).box(new Matrix4f().translate(gx, 1.1f, gz + 3.02f).scale(2.6f, 2.1f, 0.06f));
            b.color(0.86f, 0.9f, 1f).mat(1).box(new Matrix4f().translate(gx, 2.6f, gz).scale(3.4f, 0.22f, 6.1f));
        }
        addBox(new float[]{-37.649998f, 4, 0, 8.6f, 3.1f});
        addBox(new float[]{25.35f, 4, 0, 8.6f, 3.1f});
        // деревья
        for (int i = 0, k = 0; k < 400 && i < 20; k++) {
            float tx = (r.nextFloat() - 0.5f) * 90, tz = -22 + r.nextFloat() * 40;
            // Keeps a central rectangle 20 wide and 17 deep free of trees.
            if (Math.abs(tx) < 10 && Math.abs(tz) < 8.5f) continue;
            if (blockedL(tx, tz, 2.6f)) continue;
            tree(b, tx, tz, 0.9f + r.nextFloat() * 0.6f, r); i++;
        }
        // область флоппы во дворе
        floppaAreas.add(new float[]{cx - 30, cz - 18, cx + 30, cz + 18, 0});
    }

    private void squareBlock(Gl.Builder b, float cx, float cz, Random r) {
        origin(cx, cz);
        shopExterior(b, 8, -38);           // магазинчик
        kioskBuild(b, -14, -44);           // киоск
        // ёлка ярусами со снегом
        float topY = 0;
        for (int i = 0; i < 9; i++) {
            float frac = (float) i / 9;
            // Tier radius shrinks linearly, from 5.6 at tier 0 to about 0.98 at tier 8. Tiers rise
            // 1.45 apiece from 1.2, so tier 8 starts at 12.8 and topY ends at 15.4.
            float ring = (5.2f * (1 - frac) + 0.4f), ry = 1.2f + i * 1.45f;
            // Rotating each tier by i radians keeps the cone seams from lining up.
            b.em(0).color(0.025f, 0.08f, 0.05f).mat(5)
                    .cyl(new Matrix4f().translate(0, ry, 8).rotateY(i), ring, 0.05f, 2.6f, 14, true);
            b.color(0.86f, 0.9f, 1f).mat(1)
                    .cyl(new Matrix4f().translate(0, ry + 0.7f, 8).rotateY(i + 0.4f), ring * 0.75f, 0, 1.8f, 14, false);
            topY = ry + 2.6f;
        }
        b.color(0.25f, 0.15f, 0.1f).mat(3).cyl(new Matrix4f().translate(0, 0, 8), 0.5f, 0.4f, 1.4f, 10, false);
        float[][] fish = {{.75f, 0.3f, 1f}, {1f, 0.3f, 0.8f}, {0.3f, 0.5f, 1f}, {1f, 0.8f, 0.3f}};
        for (int f = 0; f < 160; f++) {                    // гирлянда спиралью вокруг ёлки
            // The spiral climbs from y 1.4 to about 14.3 over 40 radians, roughly six and a third
            // turns. Its radius narrows from 5.13 toward 0.36 as u nears 1.
            float u = f / (float) 160, y = 1.4f + u * 13f, ang = u * 40f, s = (5.4f * (1 - u * 0.93f)) * 0.95f;
            float x = (float) Math.cos(ang) * s, z = 8 + (float) Math.sin(ang) * s;
            float[] c = fish[f % 4];
            b.color(c[0], c[1], c[2]).em(7).mat(0).sphere(new Matrix4f().translate(x, y, z).scale(0.11f), 8, 6);
        }
        b.color(1, 0.85f, 0.4f).em(14).mat(0).octa(new Matrix4f().translate(0, topY + 0.6f, 8).scale(0.6f));
        b.em(0);
        // A single circle of radius 5.4 blocks the whole tree base at local (0, 8).
        addCircle(new float[]{0, 8, 5.4f});
        addLight(new float[]{0, 6, 8, 0.75f, 0.35f, 1f, 30, 20});
        // рождественский баннер
        b.tquad(new Matrix4f().translate(0, 5, -4.5f).rotateY((float) Math.PI).scale(12, 1.5f, 1), Atlas.XMAS, 3);
        // столбы баннера
        b.color(0.12f, 0.12f, 0.14f).mat(4);
        for (int side = -1; side <= 1; side += 2) {
            b.cyl(new Matrix4f().translate(side * 6.2f, 0, -4.5f), 0.08f, 0.08f, 5.8f, 8, true);
            addCircle(new float[]{side * 6.2f, -4.5f, 0.15f});
        }
        // лавочки и старые дома по сторонам
        for (int i = 0; i < 6; i++) {
            // Six benches about 60 degrees apart on a radius-11 ring around the tree. Each yaw is
            // computed from its offset to the ring center, as for the stadium floodlights.
            float a = i * 1.047f + 0.5f;
            bench(b, (float) Math.cos(a) * 11, 8 + (float) Math.sin(a) * 11, (float) Math.atan2(-Math.cos(a), -Math.sin(a)));
        }
        // Each row is {x, z, yaw}; the houses on the z 22 side are turned by pi.
        for (float[] hd : new float[][]{{-34, 22, (float) Math.PI}, {34, 22, (float) Math.PI}, {-34, -16, 0}, {34, -16, 0}}) {
            oldHouse(b, hd[0], hd[1], hd[2], r);
        }
        // несколько деревьев
        for (int i = 0, k = 0; k < 300 && i < 14; k++) {
            float tx = (r.nextFloat() - 0.5f) * 90, tz = 30 + r.nextFloat() * 18;
            if (!blockedL(tx, tz, 2.6f)) {
                tree(b, tx, tz, 1 + r.nextFloat() * 0.5f, r); i++;
            }
        }
        mapRect(8, -38, 0, 24, 14, 1);
        floppaAreas.add(new float[]{cx - 20, cz - 4, cx + 20, cz + 22, 0});
    }

    private void parkBlock(Gl.Builder b, float cx, float cz, Random r, boolean withLake) {
        origin(cx, cz);
        // Without a lake, grove receives the world center cx, cz rather than local coordinates.
        if (!withLake) {                    // без озера — просто роща
            grove(b, cx, cz, r);
            return;
        }
        // озеро
        b.em(0).color(0.42f, 0.55f, 0.75f).mat(4).cyl(new Matrix4f().translate(0, 0, 0).scale(1, 1, 0.68f), 22, 22, 0.05f, 48, true);
        for (int i = 0; i < 48; i++) {        // заснеженный берег
            float a = i / 48f * 6.2832f;
            b.color(0.86f, 0.9f, 1).mat(1).sphere(new Matrix4f().translate((float) Math.cos(a) * 22.6f, 0, (float) Math.sin(a) * 15).scale(2.2f, 0.5f, 1.4f), 12, 6);
        }
        mapRect(0, 0, 0, 44, 30, 3);
        // фонари вдоль дорожек
        for (int i = 0; i < 8; i++) {
            float a = i / 8f * 6.2832f, lx = (float) Math.cos(a) * 26, lz = (float) Math.sin(a) * 19;
            b.color(0.1f, 0.1f, 0.12f).mat(4).cyl(new Matrix4f().translate(lx, 0, lz), 0.07f, 0.05f, 3.6f, 8, false);
            b.color(1, 0.78f, 0.55f).em(7).mat(0).sphere(new Matrix4f().translate(lx, 3.7f, lz).scale(0.25f), 12, 8);
            b.em(0);
            addCircle(new float[]{lx, lz, 0.15f});
            // Only even lamps add a light source, so 4 of the 8 emit light.
            if (i % 2 == 0) addLight(new float[]{lx, 3.4f, lz, 1, 0.72f, 0.45f, 8, 13});
            // The bench sits just outside its lamp, shifted 2.4 along the tangent at a + 1.57,
            // with its yaw taken from the lamp position toward the center.
            bench(b, lx * 1.1f + (float) Math.cos(a + 1.57) * 2.4f, lz * 1.12f + (float) Math.sin(a + 1.57) * 2.4f, (float) Math.atan2(-lx, -lz));
        }
        // беседка с колоннадой
        float bx = 30, bz = -32;
        b.color(0.9f, 0.88f, 0.84f).mat(5);
        for (int i = 0; i < 8; i++) {
            // 0.785 is an eighth of a turn, so eight columns stand on a radius-3.5 ring, each with
            // its own small collider.
            float a = i * 0.785f;
            b.cyl(new Matrix4f().translate(bx + (float) Math.cos(a) * 3.5f, 0, bz + (float) Math.sin(a) * 3.5f), 0.12f, 0.12f, 3.2f, 8, false);
            addCircle(new float[]{bx + (float) Math.cos(a) * 3.5f, bz + (float) Math.sin(a) * 3.5f, 0.15f});
        }
        b.cyl(new Matrix4f().translate(bx, 0, bz), 4, 4, 0.3f, 20, true);
        b.color(0.2f, 0.35f, 0.3f).mat(4).cyl(new Matrix4f().translate(bx, 3.2f, bz), 4.4f, 0.1f, 2.2f, 16, true);
        b.color(0.86f, 0.9f, 1f).mat(1).cyl(new Matrix4f().translate(bx, 3.35f, bz), 4.2f, 0.1f, 2, 16, false);
        // берёзовая роща
        for (int i = 0, k = 0; k < 1000 && i < 70; k++) {
            float tx = (r.nextFloat() - 0.5f) * 100, tz = (r.nextFloat() - 0.5f) * 98;
            // Rejects points inside an ellipse with semi-axes 28 and 21. For example, tx 20, tz 10
            // gives 0.51 + 0.23 = 0.74, so that spot is skipped.
            if (tx * tx / 784 + tz * tz / 441 < 1) continue;       // не на воде
            if (blockedL(tx, tz, 3f)) continue;
            birch(b, tx, tz, 0.9f + r.nextFloat() * 0.5f, r); i++;
        }
        // область флоппы по всему парку
        floppaAreas.add(new float[]{cx - 45, cz - 45, cx + 45, cz + 45, 0});
    }

    private void schoolBlock(Gl.Builder b, float cx, float cz, Random r) {
        origin(cx, cz);
        // длинный школьный корпус
        bFloors = 3;
        bMat = 8;
        noEntr = true;
        building(b, 0, 30, 0, -(float) Math.PI / 2, 70, r);
        bFloors = 5;
        bMat = -1;
        noEntr = false;
        // входной портик
        b.em(0).color(0.55f, 0.55f, 0.57f).mat(5);
        for (int i = 0; i < 3; i++) { // лестница
            // Steps get wider, lower and deeper: step 0 is 1.2 wide, 0.72 high and 7 deep at x
            // 23.2; step 2 is 3.2 wide, 0.24 high and 9 deep at x 22.2.
            b.box(new Matrix4f().translate(23.2f - i * 0.5f, 0.12f + i * 0, 0).scale(1.2f + i * 1, 0.24f * (3 - i), 7 + i));
        }
        b.box(new Matrix4f().translate(21.2f, 3.6f, 0).scale(5.6f, 0.3f, 8.5f)); // козырёк
        b.color(0.86f, 0.9f, 1f).mat(1).box(new Matrix4f().translate(21.2f, 3.82f, 0).scale(5.5f, 0.16f, 8.4f));
        b.color(0.88f, 0.86f, 0.82f).mat(5);
        for (int s = -1; s <= 1; s += 2) {
            for (int c = 0; c < 2; c++) {
                b.cyl(new Matrix4f().translate(19 + c * 2.5f, 0, s * 3.8f), 0.22f, 0.2f, 3.5f, 12, false);
                addCircle(new float[]{19 + c * 2.5f, s * 3.8f, 0.25f});
            }
        }
        // двойные двери
        b.color(1, 0.8f, 0.5f).em(2.2f).mat(0).box(new Matrix4f().translate(23.95f, 1.4f, 0).scale(0.06f, 2.6f, 2.6f));
        b.em(0).color(0.2f, 0.2f, 0.22f).mat(4).box(new Matrix4f().translate(23.9f, 1.4f, 0).scale(0.08f, 2.6f, 0.08f));
        b.color(1, 0.85f, 0.6f).em(8).mat(0).sphere(new Matrix4f().translate(21.2f, 3.35f, 0).scale(0.18f, 0.08f, 0.18f), 10, 6);
        b.em(0);
        addLight(new float[]{21, 3, 0, 1, 0.8f, 0.55f, 8, 10});
        mapRect(30, 0, 1.5708f, 70, 12, 2);
        // вывеска над фасадом
        b.tquad(new Matrix4f().translate(23.9f, 10.2f, 0).rotateY(-(float) Math.PI / 2).scale(8, 2, 1), Atlas.SCHOOL, 1);
        // спортплощадка: забор и ворота
        float sx = -14;
        b.color(0.55f, 0.55f, 0.58f).mat(4);
        for (int s = -1; s <= 1; s += 2) {
            // Posts every 2.5 from z -30 to 30 give 25 per side, at x -32 and 4.
            for (float z = -30; z <= 30; z += 2.5f) {
                b.box(new Matrix4f().translate(sx + s * 18, 1, z).scale(0.06f, 2, 0.06f));
            }
            b.box(new Matrix4f().translate(sx + s * 18, 1.95f, 0).scale(0.05f, 0.05f, 60));
            addBox(new float[]{sx + s * 18, 0, 0, 0.1f, 30});
            // ворота футбольные
            b.color(0.95f, 0.95f, 0.95f).mat(4);
            b.box(new Matrix4f().translate(sx, 1, s * 27).translate(-3.6f, 0, 0).scale(0.1f, 2, 0.1f));
            b.box(new Matrix4f().translate(sx, 1, s * 27).translate(3.6f, 0, 0).scale(0.1f, 2, 0.1f));
            b.box(new Matrix4f().translate(sx, 2, s * 27).scale(7.3f, 0.1f, 0.1f));
            // The color goes back to fence grey because the next pass's posts rely on the
            // builder's retained color.
            b.color(0.55f, 0.55f, 0.58f).mat(4);
        }
        // столбы освещения с прожекторами
        for (int s = -1; s <= 1; s += 2) {
            b.color(0.15f, 0.15f, 0.17f).mat(4).cyl(new Matrix4f().translate(sx + s * 20, 0, 0), 0.2f, 0.15f, 12, 8, false);
            b.color(0.9f, 0.7f, 1f).em(12).mat(0).box(new Matrix4f().translate(sx + s * 20, 12, 0).scale(1.5f, 1, 0.4f));
            b.em(0);
            addCircle(new float[]{sx + s * 20, 0, 0.3f});
            // The pole stands at sx ± 20 but its light at sx ± 17, three units in toward the
            // pitch.
            addLight(new float[]{sx + s * 17, 9, 0, 0.75f, 0.5f, 1f, 60, 30});
        }
        // снеговик
        b.color(0.86f, 0.9f, 1f).mat(1);
        b.sphere(new Matrix4f().translate(sx, 0.5f, -8).scale(0.7f), 20, 14);
        b.sphere(new Matrix4f().translate(sx, 1.4f, -8).scale(0.5f), 20, 14);
        b.sphere(new Matrix4f().translate(sx, 2.1f, -8).scale(0.34f), 20, 14);
        addCircle(new float[]{sx, -8, 0.7f});
        // Up to 300 tries for 16 trees in the strip x 8 to 20.
        for (int i = 0, k = 0; k < 300 && i < 16; k++) {
            float tx = 8 + r.nextFloat() * 12, tz = (r.nextFloat() - 0.5f) * 90;
            if (blockedL(tx, tz, 2.5f)) continue;
            tree(b, tx, tz, 1 + r.nextFloat() * 0.4f, r); i++;
        }
    }

    /**
     * Takes local coordinates; the parameters shadow the offset fields, hence this.ox and this.oz.
     */
    private void birch(Gl.Builder b, float ox, float oz, float sc, Random r) {
        // onRoad needs world coordinates, so the block offset is added; on a road, birch returns
        // before drawing any random values.
        if (onRoad(ox + this.ox, oz + this.oz, 2.5f)) return;
        // Two draws: a float in [0, 6) and an integer from 8 to 13.
        addTree(ox, oz, sc, r.nextFloat() * 6, 8 + r.nextInt(6));
        addCircle(new float[]{ox, oz, 0.2f * sc});
    }

    // =========== коллизии ===========
    final java.util.ArrayList<float[]> boxes = new java.util.ArrayList<>();    // {cx,cz,yaw,hx,hz}
    final java.util.ArrayList<float[]> circles = new java.util.ArrayList<>();  // {cx,cz,r}

    /**
     * Per-cell buckets of colliders, filled by ensureGrid.
     */
    private ArrayList<float[]>[] gBox, gCir;
    /**
     * Collider counts the grid was last built for; -1 forces the first build.
     */
    private int gBoxN = -1, gCirN = -1;
    private static final ArrayList<float[]> NONE = new ArrayList<>();

    // пересобирает сетку, если число коллайдеров изменилось
    private void ensureGrid() {
        // Only the counts are compared, so a change that keeps both list sizes the same leaves the
        // old grid in place.
        if (gBoxN == boxes.size() && gCirN == circles.size()) return;
        gBox = new ArrayList[25550];
        gCir = new ArrayList[25550];
        // Boxes are bucketed by their bounding radius hypot(hx, hz), which covers any yaw; a
        // stadium stand's 35 by 4 gives about 35.2.
        for (float[] b : boxes) gridAdd(gBox, b, b[0], b[1], (float) Math.hypot(b[3], b[4]));
        for (float[] c : circles) gridAdd(gCir, c, c[0], c[1], c[2]);
        gBoxN = boxes.size();
        gCirN = circles.size();
    }

    static final float FLOOR_H = 3.0f;
    /**
     * Equals the default that blocks restore into bFloors.
     */
    static final int FLOORS = 5;
    boolean openWindow;
}
