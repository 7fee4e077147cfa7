/*
 * Procedurally builds winter city blocks into a Gl.Builder mesh. Alongside the mesh it fills
 * shared lists: map rectangles, collision shapes, lights and floppaAreas rectangles. outskirts
 * picks a block type from the grid cell and dispatches to courtyardBlock, privateSector,
 * garagesBlock, grove or stadiumBlock. Each of these calls origin first and then works in
 * block-local coordinates. mapRect adds ox and oz to every entry. All randomness comes from the
 * passed Random, so the same seed gives the same layout.
 */
import java.util.ArrayList;
import java.util.Random;

import org.joml.Matrix4f;
import org.joml.Vector3f;

final class World {
    /**
     * Sizes here are full extents, not half extents: the garage rows span z from -43 to -9 and are
     * stored as 34. Centres already include ox and oz.
     */
    final ArrayList<float[]> mapRects = new ArrayList<>();  // {cx, cz, угол, размер x, размер z, тип}
    /**
     * Each entry is {minX, minZ, maxX, maxZ, 0} built from the block's absolute cx and cz, not
     * from ox and oz.
     */
    final ArrayList<float[]> floppaAreas = new ArrayList<>();
    float ox, oz; // смещение для зданий
    /**
     * courtyardBlock overrides bFloors and bMat only around its building calls, then puts back 5
     * and -1 so later blocks start from these defaults.
     */
    int bFloors = 5;     // базовое число этажей в блоке
    int bMat = -1;       // индекс палитры стен (-1 — случайный)

    private void courtyardBlock(Gl.Builder b, float cx, float cz, int floors, int wallIdx, boolean hasCourt, Random rng) {
        // двор, окружённый домами; при hasCourt вместо южного дома — магазин и киоск
        origin(cx, cz);
        bFloors = floors; bMat = wallIdx;
        // A single arch value is shared by all four buildings of the yard.
        int arch = rng.nextInt(4);
        if (!hasCourt) building(b, arch, 0, -32, 0, 70, rng);
        building(b, arch, 0, 32, (float) Math.PI, 70, rng);
        building(b, arch, -40, 0, (float) (Math.PI / 2), 36, rng);
        building(b, arch, 40, 0, (float) (-Math.PI / 2), 36, rng);
        if (!hasCourt) mapRect(0, -32, 0, 70, 12, 0);
        mapRect(0, 32, 0, 70, 12, 0);
        // 1.5708f is π/2, matching the rotation of the side buildings at x = ±40.
        mapRect(-40, 0, 1.5708f, 36, 12, 0);
        mapRect(40, 0, 1.5708f, 36, 12, 0);
        bFloors = 5; bMat = -1;
        playground(b);
        if (hasCourt) {
            shopExterior(b, 8, -38);
            kioskBuild(b, -16, -44);
        }
        int trees = 0;
        // The loop makes at most 400 attempts and stops at 22 trees. Positions fall in x in [-32,
        // 32) and z in [-20, 20).
        for (int i = 0; i < 400 && trees < 22; i++) {
            float tx = (rng.nextFloat() - 0.5f) * 64, tz = (rng.nextFloat() - 0.5f) * 40;
            // Keeps a central 20 by 17 area clear. For example, (5, -3) is rejected, while (12,
            // -3) may pass.
            if (Math.abs(tx) < 10 && Math.abs(tz) < 8.5f) continue;
            if (blockedL(tx, tz, 2.6f)) continue;
            tree(b, tx, tz, 0.8f + rng.nextFloat() * 0.5f, rng);
            trees++;
        }
        int[] cars = {0xE8E4D8, 0x8B1C1C, 0x2B4F86, 0x4B2A5E, 0xC9B27A, 0x2F6B3C, 0xD0D0D0, 0x6B6B6B};
        int n = 0;
        for (int i = 0; i < 60 && n < 7; i++) {
            // Cars park in two rows at z = ±22.5, with x in [-28, 28). The loop makes at most 60
            // tries and places up to 7 cars.
            float px = (rng.nextFloat() - 0.5f) * 56, pz = (rng.nextBoolean() ? 1 : -1) * 22.5f;
            if (hasCourt && pz < 0) continue;
            if (blockedL(px, pz, 2.6f)) continue;
            // North-row cars face π and south-row cars face 0. Each gets up to ±0.05 rad of jitter
            // on the drawn model only.
            float a = pz > 0 ? (float) Math.PI : 0f;
            car(b, new Matrix4f().translate(px, 0, pz).rotateY(a + (rng.nextFloat() - 0.5f) * 0.1f), cars[rng.nextInt(cars.length)], true, false);
            // The collision box is turned a quarter turn from the heading, so its 2.15 half length
            // lies along the car.
            addBox(new float[]{px, pz, a + (float) (Math.PI / 2), 2.15f, 0.9f}); n++;
        }
        floppaAreas.add(new float[]{cx - 30, cz - 20, cx + 30, cz + 20, 0});
    }
    void mapRect(float cx, float cz, float rot, float hx, float hz, int road) {
        mapRects.add(new float[]{cx + ox, cz + oz, rot, hx, hz, road});
    }

    private void outskirts(Gl.Builder b, int gx, int gz, float cx, float cz, Random rng) {
        // тип квартала окраины выбирается по его положению в сетке
        boolean edgeW = gx <= 1, edgeE = gx >= 7, edgeS = gz <= 1;
        // The stadium cell is checked before the edge rules. The west edge wins over the east
        // edge. East cells with gz <= 1 fall through to the default courtyard.
        if (gx == 4 && gz == 1) { stadiumBlock(b, cx, cz, rng); return; }
        if (edgeW) {
            // A west cell is sparse with a grove when (gx+gz)%3 == 2. For example, gx=1, gz=1
            // gives 2.
            if ((gx + gz) % 3 == 2) { privateSector(b, cx, cz, rng, true); grove(b, 0, 0, rng); }
            else privateSector(b, cx, cz, rng, false);
            return;
        }
        if (edgeE && !edgeS) {
            if ((gx + gz) % 2 == 0) garagesBlock(b, cx, cz, rng);
            else courtyardBlock(b, cx, cz, 12, 10, false, rng);
            return;
        }
        if (gx == 6 && gz == 0) { origin(cx, cz); grove(b, 0, 0, rng); return; }
        // Example gx=3, gz=2 gives sum 5. That is odd, so 12 floors. 5%3 = 2 gives palette 7. 5%4
        // = 1 sets hasCourt, so this block gets the shop and kiosk instead of a south building.
        courtyardBlock(b, cx, cz, (gx + gz) % 2 == 0 ? 16 : 12, (gx + gz) % 3 == 0 ? 10 : 7, (gx + gz) % 4 == 1, rng);
    }

    private void privateSector(Gl.Builder b, float cx, float cz, Random rng, boolean sparse) {
        origin(cx, cz);
        float[][] slots = sparse ? new float[][]{{-28, -26}, {28, -26}, {-28, 26}}
                : new float[][]{{-30, -26}, {0, -26}, {30, -26}, {-30, 26}, {0, 26}, {30, 26}};
        for (float[] s : slots) {
            float hx = s[0], hz = s[1];
            // North-row plots (hz > 0) face 0. Their house is shifted 2 units toward the block
            // centre and their front fence lies further out at g + len.
            boolean front = hz > 0; // крыльцо к дороге
            float a = front ? 0 : (float) Math.PI;
            woodHouse(b, hx + (rng.nextFloat() - 0.5f) * 3, hz + (front ? -2 : 2), a, rng);
            float g = hz;
            // ограда участка
            float w = 13f, len = 10f;
            float[] fc = rng.nextBoolean() ? new float[]{0.32f, 0.22f, 0.14f} : new float[]{0.2f, 0.32f, 0.26f};
            b.em(0).color(fc[0], fc[1], fc[2]).mat(5);
            float fenceZ = front ? g + len : g - len;
            for (int side = -1; side <= 1; side += 2) {
                b.box(new Matrix4f().translate(hx + side * w, 0.8f, g).scale(0.12f, 1.6f, len * 2));
                addBox(new float[]{hx + side * w, g, 0, 0.1f, len});
                // Each front half is 10.5 wide and centred at ±7.75, so it spans 2.5 to 13. This
                // leaves a 5-unit gate gap in the middle. The collision half extent w/2 - 1.25 =
                // 5.25 matches.
                b.box(new Matrix4f().translate(hx + side * (w / 2 + 1.25f), 0.8f, fenceZ).scale(w - 2.5f, 1.6f, 0.12f));
                addBox(new float[]{hx + side * (w / 2 + 1.25f), fenceZ, 0, w / 2 - 1.25f, 0.1f});
            }
            // The back fence is one unbroken 26-wide span at the opposite side from the front
            // fence.
            float backZ = front ? g - len : g + len;
            b.box(new Matrix4f().translate(hx, 0.8f, backZ).scale(w * 2, 1.6f, 0.12f));
            addBox(new float[]{hx, backZ, 0, w, 0.1f});
            // снег поверх ограды
            b.color(0.86f, 0.90f, 1.0f).mat(1);
            for (int side = -1; side <= 1; side += 2) b.box(new Matrix4f().translate(hx + side * w, 1.63f, g).scale(0.18f, 0.06f, len * 2));
            b.box(new Matrix4f().translate(hx, 1.63f, backZ).scale(w * 2, 0.06f, 0.18f));
            // поленница под снегом
            float gx2 = hx + (rng.nextBoolean() ? 9 : -9), gz2 = backZ + (front ? 2.5f : -2.5f);
            b.color(0.45f, 0.32f, 0.20f).mat(5);
            for (int ix = 0; ix < 3; ix++) for (int iz = 0; iz < 6; iz++) {
                // The log grid is 3 layers by 6 logs, 0.5 apart along x. rotateX lays each
                // cylinder along z, and the -0.6 shift centres its 1.2 length.
                b.cyl(new Matrix4f().translate(gx2 - 1.5f + iz * 0.5f, 0.25f + ix * 0.45f, gz2).rotateX((float) (Math.PI / 2)).translate(0, -0.6f, 0), 0.22f, 0.22f, 1.2f, 6, true);
            }
            b.color(0.86f, 0.9f, 1.0f).mat(1).box(new Matrix4f().translate(gx2, 1.45f, gz2).scale(3.4f, 0.12f, 1.4f));
            // Half extents 1.7 and 0.7 match the 3.4 by 1.4 snow cap drawn above the logs.
            addBox(new float[]{gx2, gz2, 0, 1.7f, 0.7f});
            // до двух сосен/берёз за оградой
            for (int ti = 0; ti < 2; ti++) {
                // Trees go 4 units behind the back fence. A blocked spot is skipped and not
                // retried, so a plot may get zero, one or two trees.
                float tx = hx + (rng.nextFloat() - 0.5f) * 20, tz = backZ + (front ? 4 : -4);
                if (blockedL(tx, tz, 2.0f)) continue;
                if (rng.nextBoolean()) birch(b, tx, tz, 0.8f + rng.nextFloat() * 0.4f, rng);
                else tree(b, tx, tz, 0.8f + rng.nextFloat() * 0.3f, rng);
            }
            // Uses the slot position, not the jittered house position.
            mapRect(hx, hz, 0, 22, 18, 0); // участок заблокирован
        }
        // фонари вдоль улицы
        for (int i = -1; i <= 1; i++) {
            // Lamps stand at x = -15, 15 and 45 on the street line z = 0.
            float fx = i * 30 + 15, fz = 0;
            b.color(0.25f, 0.18f, 0.12f).mat(5).cyl(new Matrix4f().translate(fx, 0, fz), 0.14f, 0.11f, 7f, 6, false);
            b.box(new Matrix4f().translate(fx, 6.6f, fz).scale(1.6f, 0.12f, 0.12f));
            // Emission is raised only for the lamp head and reset right after, so later geometry
            // is not lit.
            b.color(1.0f, 0.7f, 0.35f).em(8f).mat(0).box(new Matrix4f().translate(fx + 0.7f, 6.35f, fz).scale(0.25f, 0.12f, 0.25f));
            b.em(0);
            addCircle(new float[]{fx, fz, 0.15f});
            addLight(new float[]{fx + 0.7f, 6.1f, fz, 1.0f, 0.66f, 0.32f, 5f, 13f});
        }
        floppaAreas.add(new float[]{cx - 40, cz - 8, cx + 40, cz + 8, 0});
    }

    private void woodHouse(Gl.Builder b, float cx, float cz, float ry, Random rng) {
        float w = 9, d = 7, wh = 3.4f;
        Matrix4f M = new Matrix4f().translate(cx, 0, cz).rotateY(ry);
        // The footprint is padded by 0.2 on each side and rotated by ry like the mesh.
        addBox(new float[]{cx, cz, ry, w / 2 + 0.2f, d / 2 + 0.2f});
        float[][] sid = {{0.40f, 0.27f, 0.16f}, {0.35f, 0.24f, 0.15f}, {0.30f, 0.36f, 0.42f}, {0.42f, 0.36f, 0.22f}};
        float[] s = sid[rng.nextInt(sid.length)];
        b.em(0).color(s[0], s[1], s[2]).mat(5);
        b.box(new Matrix4f(M).translate(0, wh / 2, 0).scale(w, wh, d));
        // тёмные горизонтальные тесины по фасадам
        b.color(s[0] * 0.7f, s[1] * 0.7f, s[2] * 0.7f);
        // Nine plank rows run from y = 0.2 to 3.24 on the front and back faces, in the siding
        // colour darkened to 70%.
        for (int r = 0; r < 9; r++) {
            float yy = 0.2f + r * 0.38f;
            b.box(new Matrix4f(M).translate(0, yy, d / 2 + 0.04f).scale(w + 0.4f, 0.07f, 0.08f));
            b.box(new Matrix4f(M).translate(0, yy, -d / 2 - 0.04f).scale(w + 0.4f, 0.07f, 0.08f));
        }
        // двускатная крыша с накатом снега + белый свес
        b.color(0.22f, 0.24f, 0.28f).mat(4).prism(new Matrix4f(M).translate(0, wh, 0), w + 0.8f, d + 0.8f, 2.6f);
        // The snow layer is a slightly larger prism raised by 0.08 so it sits over the roof.
        b.color(0.86f, 0.90f, 1.0f).mat(1).prism(new Matrix4f(M).translate(0, wh + 0.08f, 0), w + 0.9f, d + 0.9f, 2.65f);
        // печная труба
        b.color(0.5f, 0.2f, 0.15f).mat(5).box(new Matrix4f(M).translate(w * 0.25f, wh + 2.2f, -0.8f).scale(0.7f, 1.8f, 0.7f));
        b.color(0.86f, 0.9f, 1.0f).mat(1).box(new Matrix4f(M).translate(w * 0.25f, wh + 3.14f, -0.8f).scale(0.8f, 0.1f, 0.8f));
        // окна с наличниками
        for (int c = 0; c < 3; c++) {
            // Windows sit at local x = -3, 0 and 3 on the front face. Because they are built from
            // M, they turn with the house.
            Matrix4f W = new Matrix4f(M).translate(-3 + c * 3, 1.75f, d / 2 + 0.06f);
            boolean lit = rng.nextFloat() < 0.7f;
            float gr = lit ? 1f : 0.05f;
            b.color(gr, lit ? 0.72f : 0.05f, lit ? 0.38f : 0.06f).em(lit ? 2.6f + rng.nextFloat() * 1.5f : 0).mat(0)
                    .box(new Matrix4f(W).scale(1.0f, 1.2f, 0.04f));
            // Emission is cleared after each lit pane so the frames and shutters stay unlit.
            b.em(0).color(0.92f, 0.92f, 0.95f).mat(5);
            b.box(new Matrix4f(W).translate(0, 0.72f, 0.03f).scale(1.4f, 0.22f, 0.08f));
            b.box(new Matrix4f(W).translate(0, -0.68f, 0.03f).scale(1.3f, 0.12f, 0.10f));
            b.box(new Matrix4f(W).translate(0.6f, 0, 0.03f).scale(0.10f, 1.3f, 0.08f));
            b.box(new Matrix4f(W).translate(-0.6f, 0, 0.03f).scale(0.10f, 1.3f, 0.08f));
            // ставни
            b.color(0.30f, 0.45f, 0.60f).box(new Matrix4f(W).translate(0.95f, 0, 0.02f).scale(0.4f, 1.25f, 0.05f));
            b.box(new Matrix4f(W).translate(-0.95f, 0, 0.02f).scale(0.4f, 1.25f, 0.05f));
            // Only a lit middle window adds a light. Its position is taken 1.2 in front of the
            // pane through W, so it follows the house rotation.
            if (lit && c == 1) {
                Vector3f lp = new Matrix4f(W).transformPosition(new Vector3f(0, 0, 1.2f));
                addLight(new float[]{lp.x, lp.y, lp.z, 1.0f, 0.7f, 0.4f, 2.5f, 6f});
            }
        }
        // сугроб у стены
        b.color(0.86f, 0.9f, 1.0f).mat(1).sphere(new Matrix4f(M).translate(-w / 2 - 0.6f, 0, 1.0f).scale(1.4f, 0.7f, 2.4f), 8, 4);
    }

    private void garagesBlock(Gl.Builder b, float cx, float cz, Random rng) {
        // ряды гаражей с воротами, здание напротив и полосатая труба на нём
        origin(cx, cz);
        float[][] doorC = {{0.35f, 0.18f, 0.12f}, {0.20f, 0.28f, 0.22f}, {0.45f, 0.42f, 0.38f}, {0.22f, 0.25f, 0.35f}, {0.50f, 0.30f, 0.12f}};
        for (int row = 0; row < 3; row++) {
            // Rows sit at z = -40, -26 and -12. Each is 72 long, centred at x = -6, so it spans
            // -42 to 30.
            float zz = -40 + row * 14;
            float len = 72;
            b.em(0).color(0.42f, 0.4f, 0.4f).mat(5);
            b.box(new Matrix4f().translate(-6, 1.3f, zz).scale(len, 2.6f, 6));
            b.color(0.86f, 0.9f, 1.0f).mat(1).box(new Matrix4f().translate(-6, 2.68f, zz).scale(len + 0.3f, 0.16f, 6.3f));
            addBox(new float[]{-6, zz, 0, len / 2, 3});
            // ворота
            for (int g = 0; g < 18; g++) {
                // Door centres run from -40 to 28 in steps of 4, which puts 18 doors 3.2 wide on
                // both faces, just outside the 3 half depth.
                float gxp = -6 - len / 2 + 2 + g * 4;
                float[] c = doorC[rng.nextInt(doorC.length)];
                b.color(c[0], c[1], c[2]).mat(5);
                b.box(new Matrix4f().translate(gxp, 1.05f, zz + 3.03f).scale(3.2f, 2.1f, 0.06f));
                b.box(new Matrix4f().translate(gxp, 1.05f, zz - 3.03f).scale(3.2f, 2.1f, 0.06f));
                // Snow drifts are placed on the +z side only.
                if (rng.nextFloat() < 0.5f) b.color(0.86f, 0.9f, 1.0f).mat(1).sphere(new Matrix4f().translate(gxp, 0, zz + 4.2f).scale(1.6f, 0.5f, 1.1f), 8, 4);
            }
            // фонарь над каждой линией
            b.color(1f, 0.6f, 0.25f).em(7f).mat(0).box(new Matrix4f().translate(-6 - len / 2 + 1, 2.4f, zz + 3.2f).scale(0.3f, 0.15f, 0.3f));
            b.em(0);
            // The light sits at x = -41, the west end of the row, slightly in front of its
            // emissive box.
            addLight(new float[]{-6 - len / 2 + 1, 2.2f, zz + 4.0f, 1.0f, 0.6f, 0.25f, 5f, 12f});
        }
        // здание напротив
        b.color(0.36f, 0.34f, 0.33f).mat(5).box(new Matrix4f().translate(0, 7, 30).scale(70, 14, 22));
        b.color(0.86f, 0.9f, 1.0f).mat(1).box(new Matrix4f().translate(0, 14.1f, 30).scale(70.4f, 0.2f, 22.4f));
        addBox(new float[]{0, 30, 0, 35, 11});
        for (int g = 0; g < 12; g++) {
            boolean lit = rng.nextFloat() < 0.55f;
            b.color(lit ? 1f : 0.04f, lit ? 0.85f : 0.04f, lit ? 0.55f : 0.05f).em(lit ? 2.2f : 0).mat(0)
                    .box(new Matrix4f().translate(-30 + g * 5.4f, 9, 18.95f).scale(3.6f, 2.2f, 0.05f));
            for (int row = 0; row < 2; row++) {
                boolean l2 = rng.nextFloat() < 0.5f;
                b.color(l2 ? 1f : 0.04f, l2 ? 0.85f : 0.04f, l2 ? 0.55f : 0.05f).em(l2 ? 2.2f : 0).mat(0)
                        .box(new Matrix4f().translate(-30 + g * 5.4f, 4 + row * 5, 41.05f).scale(3.6f, 2.2f, 0.05f));
            }
        }
        b.em(0);
        // красно-белая труба с заградительными огнями
        float tx = 26, tz = 30;
        // Eight 5-unit segments rise from the roof at y = 14 to 54. The radius narrows by 0.12 per
        // segment, from 2.2 down to 1.24. Even segments are red.
        for (int l = 0; l < 8; l++) {
            boolean red = (l % 2 == 0);
            b.color(red ? 0.62f : 0.88f, red ? 0.12f : 0.86f, red ? 0.10f : 0.84f).mat(5)
                    .cyl(new Matrix4f().translate(tx, 14 + l * 5, tz), 2.2f - l * 0.12f, 2.2f - (l + 1) * 0.12f, 5f, 16, false);
        }
        // Beacons sit at heights 30, 40 and 50, offset 1.4 in x.
        for (int l = 0; l < 3; l++) b.color(1.0f, 0.05f, 0.05f).em(9f).mat(0)
                .sphere(new Matrix4f().translate(tx + 1.4f, 30 + l * 10, tz).scale(0.3f), 8, 6);
        b.em(0);
        mapRect(0, 30, 0, 70, 22, 0);
        // Covers all three garage rows as one full-size rectangle, 72 by 34, centred at z = -26.
        mapRect(-6, -26, 0, 72, 34, 0);
    }

}
