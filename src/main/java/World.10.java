/*
 * Builds one static mesh for a shop interior, translated 2000 units along z, and records side data
 * other code reads: ceiling light entries, shelf-side markers and box and circle colliders.
 * buildInterior appends all geometry to a Gl.Builder, whose colour, material and emission settings
 * persist between calls, and calls product for each shelf facing, advancing along the row by the
 * width it returns. collide pushes a moving point out of nearby boxes, then circles, then clamps
 * it to the room or to the outer world bounds.
 */
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.joml.Matrix4f;
import org.joml.Vector3f;

final class World {
    /** Interior collider boxes {@code {x, z, rotY, hx, hz}}. */
    final ArrayList<float[]> boxes = new ArrayList<>();
    /** Circle colliders {@code {x, z, radius}}. */
    final ArrayList<float[]> circles = new ArrayList<>();

    /** Ceiling panel lights as {@code {x, y, z, r, g, b, ...}}. */
    final ArrayList<float[]> lightsIn = new ArrayList<>();

    /** Shelf sides as {@code {x, z, side, catIndex}}. */
    final ArrayList<float[]> shelves = new ArrayList<>();

    /**
     * Passed to near together with boxes and circles; collide calls ensureGrid before reading
     * them.
     */
    private ArrayList<float[]>[] gBox, gCir;
    /**
     * The whole room is drawn through m, which shifts z by 2000, so any world-space value recorded
     * into lightsIn, shelves or the colliders adds 2000 to z by hand. The room is 26 wide, 18 deep
     * and 4.6 high and is centred on the origin in x and z.
     */
    private Gl.Mesh buildInterior(Random rng) {
        Gl.Builder b = new Gl.Builder();
        final float w = 26f, d = 18f, h = 4.6f;
        Matrix4f m = new Matrix4f().translate(0f, 0f, 2000f);

        // Floor.
        for (int tx = 0; tx < 13; tx++) for (int tz = 0; tz < 9; tz++) {
            // Tiles sit 2 apart and are scaled to 1.98, leaving thin seams; 13 by 9 tiles span x
            // from -12 to 12 and z from -8 to 8, which covers the 26 by 18 floor.
            float tone = (tx + tz) % 2 == 0 ? 0.78f : 0.7f;
            b.em(0).color(tone, tone, tone * 1.02f).mat(4).box(new Matrix4f(m)
                    .translate(-w / 2 + 1 + tx * 2, -0.05f, -d / 2 + 1 + tz * 2).scale(1.98f, 0.1f, 1.98f));
        }
        // Walls, ceiling.
        b.color(0.92f, 0.92f, 0.9f).mat(5);
        // Each wall is centred 0.1 outside the floor edge, so its 0.2 thickness puts its inner
        // face exactly on the edge.
        b.box(new Matrix4f(m).translate(0, h / 2, -d / 2 - 0.1f).scale(w, h, 0.2f));
        b.box(new Matrix4f(m).translate(0, h / 2, d / 2 + 0.1f).scale(w, h, 0.2f));
        b.box(new Matrix4f(m).translate(-w / 2 - 0.1f, h / 2, 0).scale(0.2f, h, d));
        b.box(new Matrix4f(m).translate(w / 2 + 0.1f, h / 2, 0).scale(0.2f, h, d));
        // The ceiling is 0.4 wider and deeper than the floor so it overlaps the tops of all four
        // walls.
        b.color(0.95f, 0.95f, 0.95f).box(new Matrix4f(m).translate(0, h + 0.1f, 0).scale(w + 0.4f, 0.2f, d + 0.4f));

        // Decorative trim band.
        b.color(0.8f, 0.06f, 0.08f).mat(5);
        // The bands sit 0.01 in front of the back and side walls only; the entrance wall gets
        // none.
        b.box(new Matrix4f(m).translate(0, 3.3f, -d / 2 + 0.01f).scale(w, 0.5f, 0.04f));
        b.box(new Matrix4f(m).translate(-w / 2 + 0.01f, 3.3f, 0).scale(0.04f, 0.5f, d));
        b.box(new Matrix4f(m).translate(w / 2 - 0.01f, 3.3f, 0).scale(0.04f, 0.5f, d));
        b.color(0.1f, 0.6f, 0.2f);
        b.box(new Matrix4f(m).translate(0, 2.95f, -d / 2 + 0.01f).scale(w, 0.12f, 0.04f));
        b.box(new Matrix4f(m).translate(-w / 2 + 0.01f, 2.95f, 0).scale(0.04f, 0.12f, d));
        b.box(new Matrix4f(m).translate(w / 2 - 0.01f, 2.95f, 0).scale(0.04f, 0.12f, d));

        // Wall posters.
        b.tquad(new Matrix4f(m).translate(-6, 2.0f, -d / 2 + 0.03f).scale(1.8f, 1.8f, 1f), Atlas.POSTER_PRYANIK, 0.4f);
        // The three posters are spaced 6 apart on the back wall, 0.03 in front of its face.
        b.tquad(new Matrix4f(m).translate(0, 2.0f, -d / 2 + 0.03f).scale(1.8f, 1.8f, 1f), Atlas.POSTER_SALE, 0.4f);
        b.tquad(new Matrix4f(m).translate(6, 2.0f, -d / 2 + 0.03f).scale(1.8f, 1.8f, 1f), Atlas.POSTER_CAT, 0.4f);
        // Marquee sign over the entrance.
        b.tquad(new Matrix4f(m).translate(0, 3.9f, d / 2 - 0.01f).rotateY((float) Math.PI).scale(4.8f, 1.2f, 1f),
                Atlas.SHOP_SIGN, 0.8f);

        // Ceiling light panels (emissive) + point lights.
        for (int lx = 0; lx < 4; lx++) for (int lz = 0; lz < 3; lz++) {
            // A 4 by 3 grid of panels at x = -9, -3, 3, 9 and z = -6, 0, 6.
            float px = -9 + lx * 6, pz = -6 + lz * 6;
            b.color(0.95f, 0.98f, 1f).em(6).mat(0).box(new Matrix4f(m)
                    .translate(px, h - 0.05f, pz).scale(1.2f, 0.06f, 2.4f));
            // The light source is placed 0.5 below the ceiling, under the panel, and its z is
            // converted to world space.
            lightsIn.add(new float[]{px, h - 0.5f, 2000f + pz, 0.95f, 0.97f, 1f, 7, 11});
        }
        // Entrance glass.
        b.em(0).color(0.65f, 0.95f, 0.8f).em(1.2f).mat(0).box(new Matrix4f(m)
                .translate(0, 1.3f, d / 2 - 0.02f).scale(2.2f, 2.6f, 0.05f));
        // Emission is builder state, so it is reset here; otherwise the shelves would glow too.
        b.em(0);

        // Shelves: four bays with product rows (columns facing each corridor).
        float[] bayX = {-9, -3, 3, 9};
        // cat rises twice per bay, so the four bays use categories 0 to 7, and Shop.CATS must hold
        // at least eight entries.
        int cat = 0;
        for (float bx : bayX) {
            float shelfLen = 9f, zc = -2.5f;
            Matrix4f sm = new Matrix4f(m).translate(bx, 0, zc);
            b.color(0.85f, 0.85f, 0.86f).mat(4).box(new Matrix4f(sm).translate(0, 1.05f, 0).scale(0.15f, 2.1f, shelfLen));
            b.color(0.7f, 0.1f, 0.1f).mat(5).box(new Matrix4f(sm).translate(0, 0.08f, 0).scale(1.2f, 0.16f, shelfLen));
            for (int row = 0; row < 4; row++) {
                b.color(0.88f, 0.88f, 0.9f).mat(4).box(new Matrix4f(sm).translate(0, 0.25f + row * 0.5f, 0).scale(1.2f, 0.04f, shelfLen));
            }
            // The collider is slightly larger than the 1.2-wide base: half-widths 0.65 by 4.55
            // (9/2 + 0.05).
            addBox(new float[]{bx, 2000f + zc, 0f, 0.65f, shelfLen / 2 + 0.05f});
            for (int side = -1; side <= 1; side += 2) {
                int myCat = cat++;
                List<Shop.Product> catItems = Shop.inCat(Shop.CATS[myCat]);
                // Each side turns the frame 90 degrees either way, so local +z faces out of that
                // side of the shelf; products sit at local z 0.3 and tags at 0.61.
                Matrix4f fm = new Matrix4f(sm).rotateY(side > 0 ? 1.5708f : -1.5708f);
                b.tquad(new Matrix4f(fm).translate(0, 2.6f, 0.035f).scale(2.4f, 0.6f, 1f), Atlas.catSign(myCat), 0.6f);
                b.color(0.85f, 0.85f, 0.86f).mat(4).box(new Matrix4f(sm).translate(0, 2.3f, 0).scale(0.05f, 0.5f, 0.05f));
                // The marker stands 1.3 out from the shelf centre on its side and stores the side
                // sign and the category index.
                shelves.add(new float[]{bx + side * 1.3f, 2000f + zc, side, myCat});

                // pi keeps counting across all rows, so products cycle through the category in
                // order; an empty catItems would make the modulo throw ArithmeticException.
                int pi = 0;
                for (int row = 0; row < 4; row++) {
                    float py = 0.27f + row * 0.5f;
                    // Each pass places a group of facings of one product, and the loop step then
                    // adds a 0.08 gap; the row runs from -4.2 up to 4.1.
                    for (float px = -shelfLen / 2 + 0.3f; px < shelfLen / 2 - 0.4f; px += 0.08f) {
                        Shop.Product p = catItems.get(pi++ % catItems.size());
                        // Each group has 2 or 3 facings. The inner loop also stops once px reaches
                        // 4.2, so the last group may be cut short.
                        int facings = 2 + rng.nextInt(2);
                        float startX = px;
                        for (int f = 0; f < facings && px < shelfLen / 2 - 0.3f; f++) {
                            // px grows by each facing's returned width. For example, three bottles
                            // advance it by 3 × 0.11 = 0.33 before the 0.08 gap.
                            Matrix4f pm = new Matrix4f(fm).translate(-px, py, 0.3f);
                            px += product(b, pm, p, rng);
                        }
                        // Price tag strip below the facings.
                        b.tquad(new Matrix4f(fm).translate(-(startX + px) / 2, py - 0.03f, 0.61f).scale(0.18f, 0.09f, 1f),
                                Atlas.tag(p.id), 0.15f);
                    }
                }
            }
        }

        // Counters.
        for (int ck = 0; ck < 2; ck++) {
            // Two counters, at x = -6.5 and x = -2.0, near the front wall (z 4.6 of ±9).
            float ckX = -6.5f + ck * 4.5f, ckZ = 4.6f;
            Matrix4f cm = new Matrix4f(m).translate(ckX, 0, ckZ);
            b.color(0.25f, 0.25f, 0.28f).mat(4).box(new Matrix4f(cm).translate(0, 0.45f, 0).scale(0.9f, 0.9f, 2.6f));
            b.color(0.05f, 0.05f, 0.05f).mat(4).box(new Matrix4f(cm).translate(0, 0.92f, 0.2f).scale(0.7f, 0.04f, 2.0f));
            b.color(0.15f, 0.15f, 0.18f).box(new Matrix4f(cm).translate(-0.2f, 1.15f, -1.0f).scale(0.35f, 0.35f, 0.3f));
            b.color(0.3f, 0.8f, 0.4f).em(2.5f).mat(0).box(new Matrix4f(cm).translate(-0.2f, 1.2f, -0.84f).scale(0.28f, 0.18f, 0.02f));
            // The pole rises 2.2 from the floor at the counter's back end and carries the lit sign
            // placed at height 2.35.
            b.em(0).color(0.8f, 0.1f, 0.1f).mat(5).cyl(new Matrix4f(cm).translate(0.3f, 0, -1.6f), 0.04f, 0.04f, 2.2f, 8, false);
            b.color(1, 1, 1).em(2).mat(0).box(new Matrix4f(cm).translate(0.3f, 2.35f, -1.6f).scale(0.5f, 0.3f, 0.05f));
            b.em(0);
            // The half-extents 0.5 by 1.35 slightly exceed the 0.9 by 2.6 counter body.
            addBox(new float[]{ckX, 2000f + ckZ, 0f, 0.5f, 1.35f});
        }

        // Produce crates.
        for (int ps = 0; ps < 4; ps++) {
            // Uses fixed indices 27 to 30, so Shop.ALL must hold at least 31 products.
            Shop.Product prod = Shop.ALL.get(27 + ps);
            float sx = 4.0f + ps * 1.4f, sz = 4.5f;
            b.color(0.5f, 0.32f, 0.16f).mat(3).box(new Matrix4f(m).translate(sx, 0.35f, sz).scale(1.2f, 0.7f, 0.9f));
            // The 18 spheres form 6 columns (i % 6) by 3 rows (i / 6); the middle row is raised
            // 0.05 by (i / 6) % 2.
            for (int i = 0; i < 18; i++) {
                b.color(prod.color.getRed() / 255f, prod.color.getGreen() / 255f, prod.color.getBlue() / 255f).mat(4)
                        .sphere(new Matrix4f(m).translate(sx - 0.45f + (i % 6) * 0.18f, 0.74f + (i / 6 % 2) * 0.05f, sz - 0.3f + (i / 6) * 0.25f).scale(0.075f), 10, 8);
            }
            b.tquad(new Matrix4f(m).translate(sx, 0.5f, sz + 0.46f).scale(0.4f, 0.2f, 1f), Atlas.tag(prod.id), 0.2f);
        }

        // Extra colliders and a lit panel on the left wall.
        addBox(new float[]{6.1f, 2004.5f, 0f, 2.8f, 0.5f});
        b.color(0.6f, 0.85f, 1f).em(1.5f).mat(0).box(new Matrix4f(m).translate(-w / 2 + 0.5f, 1.2f, -2f).scale(0.6f, 2.0f, 8f));
        b.em(0);
        // The panel collider sits at local z -2 and spans ±4 along the left wall, matching the
        // panel's depth of 8.
        addBox(new float[]{-w / 2 + 0.5f, 1998f, 0f, 0.4f, 4f});

        return b.build();
    }

    /** Builds one product facing at local origin; returns its consumed width. */
    private float product(Gl.Builder b, Matrix4f m, Shop.Product p, Random rng) {
        // The colour channels are integers from 0 to 255, scaled to 0 to 1.
        float cr = p.color.getRed() / 255f, cg = p.color.getGreen() / 255f, cb = p.color.getBlue() / 255f;
        b.em(0).color(cr, cg, cb).mat(5);
        // Each shape is drawn at negative x offsets from the origin, and its return value is
        // slightly wider than the body. A bottle 0.09 across returns 0.11, which leaves a small
        // gap to the next facing.
        switch (p.shape) {
            case BOTTLE -> {
                b.mat(4).cyl(new Matrix4f(m).translate(-0.05f, 0, -0.05f), 0.045f, 0.045f, 0.24f, 10, true);
                b.cyl(new Matrix4f(m).translate(-0.05f, 0.24f, -0.05f), 0.045f, 0.015f, 0.06f, 10, false);
                b.color(0.9f, 0.9f, 0.9f).cyl(new Matrix4f(m).translate(-0.05f, 0.30f, -0.05f), 0.017f, 0.017f, 0.03f, 8, true);
                b.tquad(new Matrix4f(m).translate(-0.05f, 0.12f, 0).scale(0.085f, 0.085f, 1f), Atlas.label(p.id), 0.1f);
                return 0.11f;
            }
            case JAR -> {
                b.mat(4).cyl(new Matrix4f(m).translate(-0.06f, 0, -0.05f), 0.055f, 0.055f, 0.12f, 12, true);
                b.color(0.85f, 0.75f, 0.2f).cyl(new Matrix4f(m).translate(-0.06f, 0.12f, -0.05f), 0.057f, 0.057f, 0.02f, 12, true);
                b.tquad(new Matrix4f(m).translate(-0.06f, 0.06f, 0.006f).scale(0.09f, 0.09f, 1f), Atlas.label(p.id), 0.1f);
                return 0.13f;
            }
            case ROUND -> { // pile of fruit inside a crate
                b.color(0.5f, 0.32f, 0.16f).mat(3).box(new Matrix4f(m).translate(-0.17f, 0.06f, -0.12f).scale(0.32f, 0.12f, 0.24f));
                b.color(cr, cg, cb).mat(4);
                for (int i = 0; i < 6; i++) {
                    b.sphere(new Matrix4f(m).translate(-0.07f - (i % 3) * 0.1f, 0.15f, -0.06f - (i / 3) * 0.12f).scale(0.05f), 8, 6);
                }
                return 0.35f;
            }
            case PACK -> { // flat pack
                b.box(new Matrix4f(m).translate(-0.09f, 0.08f, -0.05f).scale(0.17f, 0.16f, 0.09f));
                b.tquad(new Matrix4f(m).translate(-0.09f, 0.08f, 0).scale(0.16f, 0.16f, 1f), Atlas.label(p.id), 0.1f);
                return 0.19f;
            }
            case BAG -> {
                b.box(new Matrix4f(m).translate(-0.09f, 0.12f, -0.06f).scale(0.17f, 0.24f, 0.11f));
                b.box(new Matrix4f(m).translate(-0.09f, 0.25f, -0.06f).scale(0.14f, 0.03f, 0.05f)); // gathered top
                b.tquad(new Matrix4f(m).translate(-0.09f, 0.13f, 0).scale(0.16f, 0.16f, 1f), Atlas.label(p.id), 0.1f);
                return 0.19f;
            }
            default -> {
                b.box(new Matrix4f(m).translate(-0.10f, 0.13f, -0.06f).scale(0.18f, 0.26f, 0.12f));
                b.tquad(new Matrix4f(m).translate(-0.10f, 0.13f, 0).scale(0.17f, 0.17f, 1f), Atlas.label(p.id), 0.1f);
                return 0.20f;
            }
        }
    }

    /** Pushes a moving point out of every collider it overlaps, then clamps it to the area bounds. */
    void collide(Vector3f p, float r, boolean inside) {
        // Must run before near reads gBox and gCir.
        ensureGrid();
        // Each box point is rotated into the box frame by s[2], and the half-extents are grown by
        // r so a circle of radius r is tested as a point.
        for (float[] s : near(gBox, boxes, p.x, p.z, r)) {
            float cos = (float) Math.cos(s[2]), sin = (float) Math.sin(s[2]);
            float lx = (p.x - s[0]) * cos - (p.z - s[1]) * sin, lz = (p.x - s[0]) * sin + (p.z - s[1]) * cos;
            float ox = s[3] + r, oz = s[4] + r;
            if (Math.abs(lx) < ox && Math.abs(lz) < oz) {
                // The point is pushed out along the axis with the smaller penetration. With ox
                // 0.95, oz 4.85 and a local point (0.8, 1.0), the penetrations are 0.15 and 3.85,
                // so lx becomes 0.95.
                if (ox - Math.abs(lx) < oz - Math.abs(lz)) lx = Math.signum(lx) * ox;
                else lz = Math.signum(lz) * oz;
                // This is the inverse rotation, which returns the corrected local point to world
                // space.
                p.x = s[0] + lx * cos + lz * sin;
                p.z = s[1] - lx * sin + lz * cos;
            }
        }
        for (float[] c : near(gCir, circles, p.x, p.z, r)) {
            float dx = p.x - c[0], dz = p.z - c[1], len = (float) Math.hypot(dx, dz), min = c[2] + r;
            // Overlap pushes the point out to radius + r from the centre. A point within 1e-4 of
            // the centre is left in place, which avoids dividing by a zero length.
            if (len < min && len > 1e-4) { p.x = c[0] + dx / len * min; p.z = c[1] + dz / len * min; }
        }
        if (inside) {
            // These bounds match the room: x ±13 and z 2000 ± 9, each shrunk by r.
            p.x = Math.max(-13 + r, Math.min(13 - r, p.x));
            p.z = Math.max(1991f + r, Math.min(2009f - r, p.z));
        } else {
            // Outer world bounds.
            p.x = Math.max(-512, Math.min(512, p.x));
            // The outer bounds are asymmetric in z, with a far limit of 700 and a near limit of
            // -512, and r is not subtracted.
            p.z = Math.max(-512, Math.min(700, p.z));
        }
    }
}
