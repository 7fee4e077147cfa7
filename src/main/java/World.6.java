/*
 * Builds the static meshes of a scene: a five-level stairwell with a lift cabin and a separate
 * lift door, and a heightfield terrain grid. Each part is put together by chaining calls on a
 * Gl.Builder and then calling build(), which fills the mesh fields of the World. The Random passed
 * to buildStairwell picks door colours, door materials and artwork positions. buildStairwell also
 * appends one point light per level to lightsStair.
 */
import java.util.ArrayList;
import java.util.Random;

import org.joml.Matrix4f;
import org.joml.Vector3f;

final class World {
    /**
     * Each mesh stays null until buildStairwell or buildTerrain has run and assigned it.
     */
    Gl.Mesh terrain, stairMesh, cabinMesh, liftDoorMesh;
    /**
     * buildStairwell adds one entry per level, so five per call. The list is never cleared, so a
     * second call would append five more.
     */
    final ArrayList<float[]> lightsStair = new ArrayList<>();

    /**
     * The Random draws happen in a fixed order, so the same seed always gives the same layout.
     * Adding or moving a draw shifts every later random choice.
     */
    private void buildStairwell(Random rnd) {
        Gl.Builder b = new Gl.Builder();
        // All stairwell geometry sits around this Z offset, far from the terrain origin.
        float stairZ = 2600f;
        // 5 landing levels: a square platform with walls on all 4 sides; the front (-Z) wall has a doorway.
        for (int L = 0; L < 5; L++) {
            // Levels are stacked 3 units apart, at y = 0, 3, 6, 9 and 12.
            float y = L * 3f;
            // Every part of a level is placed relative to m, so changing y or stairZ moves the
            // whole level.
            Matrix4f m = new Matrix4f().translate(0, y, stairZ);
            // floor
            b.em(0).color(0.42f, 0.32f, 0.26f).mat(5).box(new Matrix4f(m).translate(0, -0.05f, 0).scale(6f, 0.1f, 6f));
            // ceiling
            b.color(0.85f, 0.85f, 0.82f).mat(5).box(new Matrix4f(m).translate(0, 2.95f, 0).scale(6f, 0.1f, 6f));
            // walls: front (-Z), back (+Z), left (-X), right (+X); the front wall gets a doorway
            float[][] walls = {
                {0, -3f, 6f, 0.1f},
                {0, 3f, 6f, 0.1f},
                {-3f, 0, 0.1f, 6f},
                {3f, 0, 0.1f, 6f},
            };
            for (float[] w : walls) {
                // The exact float comparison works because the literal in the walls table is the
                // same -3f.
                if (w[1] == -3f) {
                    // front wall split around the doorway
                    for (int side = -1; side <= 1; side += 2) {
                        // With side = ±1, each half is centred at ±1.85 and is 2.3 wide. That
                        // spans 0.7 to 3.0 on each side and leaves the 1.4-wide gap that the
                        // lintel below fills above head height.
                        b.color(0.18f, 0.38f, 0.32f).mat(4)
                            .box(new Matrix4f(m).translate(side * 1.85f, 0.75f, -3f).scale(2.3f, 1.5f, 0.1f));
                        b.color(0.82f, 0.82f, 0.78f).mat(5)
                            .box(new Matrix4f(m).translate(side * 1.85f, 2.25f, -3f).scale(2.3f, 1.5f, 0.1f));
                    }
                    // No colour call precedes this box, so it takes the colour and material set
                    // for the upper band just before it.
                    b.box(new Matrix4f(m).translate(0, 2.6f, -3f).scale(1.4f, 0.8f, 0.1f)); // lintel
                } else {
                    b.color(0.18f, 0.38f, 0.32f).mat(4).box(new Matrix4f(m).translate(w[0], 0.75f, w[1]).scale(w[2], 1.5f, w[3]));
                    b.color(0.82f, 0.82f, 0.78f).mat(5).box(new Matrix4f(m).translate(w[0], 2.25f, w[1]).scale(w[2], 1.5f, w[3]));
                }
            }
            // door frame on the front side
            b.color(0.25f, 0.2f, 0.18f).mat(4);
            // The jambs at ±0.72 sit just outside the doorway edges at ±0.7.
            b.box(new Matrix4f(m).translate(-0.72f, 1.1f, -2.94f).scale(0.12f, 2.2f, 0.1f));
            b.box(new Matrix4f(m).translate(0.72f, 1.1f, -2.94f).scale(0.12f, 2.2f, 0.1f));
            b.box(new Matrix4f(m).translate(0, 2.24f, -2.94f).scale(1.56f, 0.1f, 0.1f));
            // switch box with a glowing indicator beside the door
            b.color(0.2f, 0.2f, 0.2f).mat(4).box(new Matrix4f(m).translate(1.0f, 1.2f, -2.93f).scale(0.12f, 0.2f, 0.04f));
            // The em(0) on the next line resets the emissive value set here, so later parts are
            // not lit.
            b.color(1, 0.25f, 0.15f).em(4).mat(0).sphere(new Matrix4f(m).translate(1.0f, 1.2f, -2.9f).scale(0.03f), 6, 4);
            b.em(0);

            // level number above the doorway
            b.tquad(new Matrix4f(m).translate(0, 2.5f, -2.93f).scale(0.5f, 0.25f, 1), Atlas.tile(L), 0.3f);

            // doors on the side walls, facing inward
            for (int side = -1; side <= 1; side += 2) {
                // rotateY by -side·π/2 turns each door so it faces the centre of the landing: +π/2
                // on the left wall at -2.94 and -π/2 on the right wall at +2.94.
                Matrix4f mw = new Matrix4f(m).translate(side * 2.94f, 0, 0.5f).rotateY(-side * 1.5708f);
                // This draws two booleans per door (colour here, material on the next line), so
                // there are four draws per level.
                float[] col = rnd.nextBoolean() ? new float[]{0.3f, 0.16f, 0.1f} : new float[]{0.15f, 0.15f, 0.17f};
                b.color(col[0], col[1], col[2]).mat(rnd.nextBoolean() ? 3 : 4)
                    .box(new Matrix4f(mw).translate(0, 1.05f, 0).scale(0.95f, 2.1f, 0.06f));
                b.color(0.8f, 0.7f, 0.3f).mat(4)
                    .sphere(new Matrix4f(mw).translate(0.35f, 1.0f, 0.05f).scale(0.035f), 8, 6);
                b.color(0.9f, 0.9f, 0.85f).mat(5)
                    .box(new Matrix4f(mw).translate(0.6f, 1.5f, 0.03f).scale(0.06f, 0.08f, 0.02f));
                // sign over the left door on the top level
                if (L == 4 && side < 0) {
                    b.tquad(new Matrix4f(mw).translate(0, 1.85f, 0.04f).scale(0.3f, 0.15f, 1), Atlas.tile(5), 0.2f);
                }
            }

            // a short staircase: 9 steps with a 0.17 rise and a 0.3 tread
            int steps = 9;
            // Step i is sized with top = (i+1)·0.17, so the ninth step reaches 1.53. The steps
            // advance 0.3 in +Z, from -0.2 to 2.2 relative to the landing centre.
            for (int i = 0; i < steps; i++) {
                float top = (i + 1) * 0.17f;
                float tread = 0.3f;
                b.color(0.5f, 0.48f, 0.46f).mat(5).box(new Matrix4f(m).translate(2.2f, top - 0.085f, -0.2f + i * tread)
                    .scale(1.4f, top, tread));
            }
            // handrail
            b.color(0.2f, 0.12f, 0.08f).mat(3).box(new Matrix4f(m).translate(1.45f, 1.2f, 1.0f)
                .rotateX(-0.5f).scale(0.06f, 0.06f, 3.0f));

            // window on the far wall (skip the ground level) - emissive night pane
            if (L > 0) {
                b.color(0.08f, 0.1f, 0.2f).em(0.6f).mat(0).box(new Matrix4f(m).translate(0, 1.6f, 2.94f).scale(1.2f, 1.1f, 0.04f));
            }
            b.em(0);
            // ceiling lamp (bright filament)
            b.color(1, 0.85f, 0.6f).em(8).mat(0).sphere(new Matrix4f(m).translate(0, 2.75f, 0.5f).scale(0.07f, 0.09f, 0.07f), 8, 6);
            b.em(0);

            // point light in the stairwell
            lightsStair.add(new float[]{0f, y + 2.6f, stairZ + 0.5f, 1f, 0.8f, 0.55f, 5f, 7f}); // x,y,z,r,g,b,strength,range
            // wall artwork: textured quads on the walls
            for (int wi = 0; wi < 4; wi++) {
                // The tile index cycles through 8..16. For example, L=2 and wi=3 give 8 + 11 % 9 =
                // 10.
                int tile = 8 + (L * 4 + wi) % 9;
                // px and py are drawn on every pass even when the chosen wall ignores px, which
                // keeps the Random sequence the same for every wall choice. px is in [-2.0, 1.4)
                // and py in [0.9, 2.1).
                float px = -2.0f + rnd.nextFloat() * 3.4f;
                float py = 0.9f + rnd.nextFloat() * 1.2f;
                // 0 puts the piece on the left wall, 1 on the far wall with px halved to [-1.0,
                // 0.7), and 2 on the right wall.
                int wall = (L + wi) % 3;
                Matrix4f pm = (wall == 0) ? new Matrix4f(m).translate(-2.94f, py, -1.8f + wi * 0.3f).rotateY(1.5708f)
                             : (wall == 1) ? new Matrix4f(m).translate(px * 0.5f, py, 2.94f).rotateY((float) Math.PI)
                                            : new Matrix4f(m).translate(2.94f, py, -2.2f + wi * 0.25f).rotateY(-1.5708f);
                b.tquad(new Matrix4f(pm).scale(1.3f, 0.65f, 1), Atlas.tile(tile), 0.04f);
            }
            if (L == 0) {
                // cleaning cart
                b.color(0.15f, 0.35f, 0.2f).mat(4)
                    .box(new Matrix4f(m).translate(-2.8f, 1.4f, -1.5f).scale(0.3f, 0.8f, 1.6f));
                b.color(0.85f, 0.85f, 0.85f).mat(4);
                // bk / 4 picks one of two rows (y 1.15 or 1.55) and bk % 4 one of four columns (z
                // from -2.1 to -0.9).
                for (int bk = 0; bk < 8; bk++)
                    b.box(new Matrix4f(m).translate(-2.64f, 1.15f + (bk / 4) * 0.4f, -2.1f + (bk % 4) * 0.4f).scale(0.02f, 0.05f, 0.25f));
                // panel on the far wall
                b.color(0.25f, 0.1f, 0.08f).mat(4)
                    .box(new Matrix4f(m).translate(0, 1.1f, 2.94f).scale(1.2f, 2.2f, 0.06f));
                b.color(0.9f, 0.9f, 0.88f).mat(4);
                // Eight slats spaced 0.12 apart run from x = -1.4 to -0.56.
                for (int s = 0; s < 8; s++) b.box(new Matrix4f(m).translate(-1.4f + s * 0.12f, 0.5f, 2.85f).scale(0.08f, 0.6f, 0.08f));
            }
        }
        // tall dark panels in front of the stairwell
        b.color(0.1f, 0.1f, 0.1f).mat(5);
        // These are scaled 15 on Y and centred at 7.5, matching the 15 units covered by five
        // 3-unit levels.
        b.box(new Matrix4f().translate(0, 7.5f, stairZ - 4.6f).scale(2.4f, 15, 0.1f));
        b.box(new Matrix4f().translate(-1.15f, 7.5f, stairZ - 3.8f).scale(0.1f, 15, 1.6f));
        b.box(new Matrix4f().translate(1.15f, 7.5f, stairZ - 3.8f).scale(0.1f, 15, 1.6f));
        stairMesh = b.build();

        // ---- lift cabin (car) + a lift-door mesh ----
        Gl.Builder c = new Gl.Builder();
        // The cabin is 1.5 wide, 1.3 deep and 2.3 tall, with no wall on the +Z side, which is left
        // open.
        c.em(0).color(0.2f, 0.18f, 0.17f).mat(5).box(new Matrix4f().translate(0, 0.02f, 0).scale(1.5f, 0.04f, 1.3f));     // floor
        c.color(0.45f, 0.28f, 0.15f).mat(3);
        c.box(new Matrix4f().translate(0, 1.15f, -0.65f).scale(1.5f, 2.3f, 0.04f));    // back wall
        c.box(new Matrix4f().translate(-0.75f, 1.15f, 0).scale(0.04f, 2.3f, 1.3f));    // side walls
        c.box(new Matrix4f().translate(0.75f, 1.15f, 0).scale(0.04f, 2.3f, 1.3f));
        c.color(0.85f, 0.85f, 0.8f).mat(5).box(new Matrix4f().translate(0, 2.3f, 0).scale(1.5f, 0.04f, 1.3f));        // ceiling
        c.color(1,0.9f,0.7f).em(4).mat(0).box(new Matrix4f().translate(0, 2.27f, 0).scale(0.6f, 0.02f, 0.3f));         // lamp strip
        c.em(0).color(0.75f, 0.75f, 0.75f).mat(4).box(new Matrix4f().translate(0.73f, 1.25f, 0.35f).scale(0.02f, 0.6f, 0.22f)); // front jamb detail
        // These six cylinders run up the jamb panel from y = 1.05 to 1.45.
        for (int hinge = 0; hinge < 6; hinge++)            // row of small cylinders on the jamb panel
            c.color(0.2f, 0.2f, 0.2f).mat(4).cyl(new Matrix4f().translate(0.72f, 1.05f + hinge * 0.08f, 0.35f).rotateZ(1.5708f), 0.025f, 0.025f, 0.02f, 10, true);
        c.tquad(new Matrix4f().translate(0, 1.4f, -0.62f).scale(0.8f,0.4f,1), Atlas.tile(10), 0.05f); // lift map/ad on back wall
        cabinMesh = c.build();
        // the lift door slab, in local space
        Gl.Builder ld = new Gl.Builder();
        // The leaf is 0.6 wide and is raised by half its 2.14 height, so its local origin sits at
        // its bottom edge.
        ld.em(0).color(0.42f, 0.3f, 0.2f).mat(4).box(new Matrix4f().translate(0,1.07f,0).scale(0.6f,2.14f,0.04f)); // door leaf
        liftDoorMesh = ld.build();
    }

    private void buildTerrain() {
        // One colour and material are set once for the whole terrain.
        Gl.Builder b = new Gl.Builder().color(0.86f, 0.9f, 1).mat(1).xf(new Matrix4f());
        int cells = 320;     // grid cells per side
        float size = 1280f;  // terrain side length
        // 1280 / 320 gives a grid step of 4 units, spanning -640 to 640 on each axis.
        float half = size / 2, step = size / cells;
        for (int z = 0; z <= cells; z++) {
            for (int x = 0; x <= cells; x++) {
                float wx = -half + x * step, wz = -half + z * step;
                float eps = 0.2f;
                // Central differences 0.4 apart give the normal (-dx, 2·eps, -dz), which is
                // proportional to (-∂h/∂x, 1, -∂h/∂z). Flat ground gives (0, 0.4, 0), which
                // normalizes to (0, 1, 0).
                float dx = height(wx + eps, wz) - height(wx - eps, wz);
                float dz = height(wx, wz + eps) - height(wx, wz - eps);
                Vector3f n = new Vector3f(-dx, 2 * eps, -dz).normalize();
                // Vertices are added row by row, z outer and x inner, which the index maths below
                // relies on. That makes 321 × 321 = 103041 vertices.
                b.vert(wx, height(wx, wz), wz, n.x, n.y, n.z);
            }
        }
        // w is the number of vertices per row, one more than the number of cells.
        int w = cells + 1;
        for (int z = 0; z < cells; z++)
            for (int x = 0; x < cells; x++) {
                // i is the cell's near-left vertex. i + 1 is to its right, i + w is the next row
                // and i + w + 1 is diagonal.
                int i = z * w + x;
                // The two triangles split each cell along the i+1 to i+w diagonal and share the
                // same winding.
                b.tri(i, i + w, i + 1);
                b.tri(i + 1, i + w, i + w + 1);
            }
        terrain = b.build();
    }

}
