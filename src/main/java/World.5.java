/*
 * Builds static scene geometry into a Gl.Builder: a ring and a far row of randomly sized dark
 * towers with lit windows, and a furnished apartment interior with its lights. The builder calls
 * are chained, and each sets colour, emission or material before a box, sphere, cylinder or
 * textured quad is emitted, so emission is reset to zero after every glowing group. Apartment
 * furniture also records XZ footprints in aptBoxes, and the apartment's light sources are
 * registered through addLight.
 */
import java.util.ArrayList;
import java.util.Random;

import org.joml.Matrix4f;

final class World {

  // Collision footprints of apartment furniture and walls (minX, minZ, maxX, maxZ)
  final ArrayList<float[]> aptBoxes = new ArrayList<>();

  /**
   * Places up to 260 towers from one Random. Every nextFloat call shifts all the values that
   * follow, so adding or reordering a draw changes the whole skyline, not just one building.
   */
  private void skyline(Gl.Builder b, Random r) {
    for (int i = 0; i < 260; i++) {
      float cx, cz;
      // The first 70 form a straight far row with x in [-900, 900) and z in [940, 1340). The rest
      // sit on a ring of radius 640 to 840, and ring spots with z > 270 are skipped, so fewer than
      // 260 towers are emitted.
      if (i < 70) {
        cx = (r.nextFloat() - 0.5f) * 1800f;
        cz = 940f + r.nextFloat() * 400f;
      } else {
        float ang = r.nextFloat() * 6.2832f, rad = 640f + r.nextFloat() * 200f;
        cx = (float) Math.cos(ang) * rad;
        cz = (float) Math.sin(ang) * rad;
        if (cz > 270f)
          continue;
      }
      float base = height(cx, cz);
      float w = 14f + r.nextFloat() * 30f, d = 10f + r.nextFloat() * 6f;
      // Two draws are used here: about 30% of towers get up to 45 extra height, the rest up to 20.
      float ht = 9f + r.nextFloat() * (r.nextFloat() < 0.3f ? 45 : 20);
      // Face the origin; the far row faces straight back
      float ryng = (float) Math.atan2(-cx, -(cz - (i < 70 ? 940 : 0)));
      if (i < 70)
        ryng = (float) Math.PI;
      Matrix4f M = new Matrix4f().translate(cx, base, cz).rotateY(ryng);
      // The box is ht+40 tall and centred at (ht-40)/2, so it spans from 40 below base up to ht.
      // For example, ht=20 gives a centre of -10, a height of 60 and a span of -40 to 20, sinking
      // the foot below uneven ground.
      b.em(0).color(0.05f, 0.05f, 0.07f).mat(5).box(
          new Matrix4f(M).translate(0, (ht - 40) / 2f, 0).scale(w, ht + 40, d));
      // Lit windows on the front face
      int cols = (int) (w / 2.6f), rowsp = (int) (ht / 2.9f);
      // Windows sit on a 2.6 × 2.9 grid that is centred in x. For example, w=26 gives 10 columns
      // from -11.7 to 11.7, and ht=29 gives 10 rows from 1.6 to 27.7.
      for (int cth = 0; cth < cols; cth++)
        for (int rw = 0; rw < rowsp; rw++) {
          float pr = r.nextFloat();
          // 45% of cells are lit: 22% purple, 16% orange and 7% blue, each with emission between 3
          // and 6. Each pane sits 0.02 in front of the face so it is never coplanar with the wall.
          if (pr > 0.45f)
            continue;
          float[] c = pr < .22f ? new float[] { .6f, .28f, 1f } : pr < .38f ? new float[] { 1f, .65f, .35f } : new float[] { .4f, .55f, 1f };
          b.color(c[0], c[1], c[2]).em(3.0f + r.nextFloat() * 3f).mat(0).box(
              new Matrix4f(M).translate(-w / 2f + 1.3f + cth * 2.6f, 1.6f + rw * 2.9f, d / 2f + 0.02f)
                  .scale(1.2f, 1.3f, 0.04f));
        }
      b.em(0);
    }
  }

  /**
   * Interior spans x 15.02 to 20.98 and z -32.68 to -21.32, with the floor at 12.4 and the ceiling
   * at 15.3, giving 2.9 of headroom. Boxes are unit cubes centred on the translate point and
   * scaled to full size.
   */
  private void apartment(Gl.Builder b) {
    // Interior space
    float ix0 = 15.02f, ix1 = 20.98f, iz0 = -32.68f, iz1 = -21.32f;
    float ih = 15.299999f, ib = 12.4f;
    // Floor and ceiling
    float cxc = (ix0 + ix1) / 2f, czc = (iz0 + iz1) / 2f;
    b.em(0).color(0.45f, 0.25f, 0.13f).mat(13)
        .box(new Matrix4f().translate(cxc, ib + 0.02f, czc).scale(ix1 - ix0, 0.04f, iz1 - iz0));
    b.color(0.92f, 0.92f, 0.9f).mat(5).box(new Matrix4f().translate(cxc, ih - 0.03f, czc).scale(ix1 - ix0, 0.06f, iz1 - iz0));
    // Outer walls
    b.color(0.55f, 0.42f, 0.62f).mat(12);
    b.box(new Matrix4f().translate(ix0, ib + (ih - ib) / 2f, czc).scale(0.02f, ih - ib, iz1 - iz0));
    b.box(new Matrix4f().translate(ix1, ib + (ih - ib) / 2f, czc).scale(0.02f, ih - ib, iz1 - iz0));
    b.box(new Matrix4f().translate(cxc, ib + (ih - ib) / 2f, iz0).scale(ix1 - ix0, ih - ib, 0.02f));
    // Wall at z = iz1 with two window openings
    float wny0 = ib + 0.8f, wny1 = wny0 + 1.5f;
    // The window wall is built from strips below 13.2 and above 14.7. Three piers fill x
    // 15.0–15.8, 17.2–18.8 and 20.2–21.0, which leaves openings centred at 16.5 and 19.5, matching
    // the sill loop.
    b.box(new Matrix4f().translate(cxc, (ib + wny0) / 2f, iz1).scale(ix1 - ix0, wny0 - ib, 0.02f));
    b.box(new Matrix4f().translate(cxc, (wny1 + ih) / 2f, iz1).scale(ix1 - ix0, ih - wny1, 0.02f));
    for (float[] mw : new float[][] { { 15.0f, 15.8f }, { 17.2f, 18.8f }, { 20.2f, 21.0f } })
      b.box(new Matrix4f().translate((mw[0] + mw[1]) / 2f, (wny0 + wny1) / 2f, iz1).scale(mw[1] - mw[0], 1.5f, 0.02f));
    // Skirting boards
    b.color(0.3f, 0.18f, 0.1f).mat(3);
    b.box(new Matrix4f().translate(ix0 + 0.02f, ib + 0.05f, czc).scale(0.03f, 0.1f, iz1 - iz0));
    b.box(new Matrix4f().translate(ix1 - 0.02f, ib + 0.05f, czc).scale(0.03f, 0.1f, iz1 - iz0));
    // Interior partition wall with a doorway
    float psplitZ = -27.2f;
    b.color(0.55f, 0.42f, 0.62f).mat(12);
    // The partition runs from ix0 to x 19.6. The 1.38-wide gap up to ix1 is the doorway, and the
    // lintel closes the gap from 14.45 upward.
    b.box(new Matrix4f().translate((ix0 + 19.6f) / 2f, ib + (ih - ib) / 2f, psplitZ).scale(19.6f - ix0, ih - ib, 0.12f));
    // Lintel above the doorway
    b.box(new Matrix4f().translate((19.6f + ix1) / 2f, ib + 2.45f, psplitZ).scale(ix1 - 19.6f, 0.9f, 0.12f));
    // The footprint stops at 19.6 so the doorway stays passable.
    aptBoxes.add(new float[] { ix0, psplitZ - 0.08f, 19.6f, psplitZ + 0.08f });
    // Entrance door and knob
    b.color(0.35f, 0.2f, 0.12f).mat(3);
    b.box(new Matrix4f().translate(16.4f, ib + 1.05f, iz0 + 0.04f).scale(0.9f, 2.1f, 0.06f));
    b.color(0.8f, 0.7f, 0.3f).mat(4).sphere(new Matrix4f().translate(16.75f, ib + 1.0f, iz0 + 0.10f).scale(0.035f), 8, 6);
    for (float wx : new float[] { 16.5f, 19.5f }) {
      // Sill
      b.color(0.92f, 0.92f, 0.9f).mat(5).box(new Matrix4f().translate(wx, wny0 - 0.03f, iz1 - 0.15f).scale(1.7f, 0.06f, 0.32f));
      // Radiator
      b.color(0.9f, 0.9f, 0.88f).mat(4);
      // Nine fins run from wx-0.6 to wx+0.6 at 0.15 spacing.
      for (int vv = 0; vv < 9; vv++)
        b.box(new Matrix4f().translate(wx - 0.6f + vv * 0.15f, ib + 0.45f, iz1 - 0.12f).scale(0.1f, 0.55f, 0.08f));
      // Curtains
      b.color(0.95f, 0.93f, 0.97f).mat(5);
      for (int sd = -1; sd <= 1; sd += 2) {
        // Curtains centred at wx±0.85 overlap the 1.4-wide opening by 0.025 on each side.
        b.box(new Matrix4f().translate(wx + sd * 0.85f, (ib + ih) / 2f + 0.10f, iz1 - 0.10f).scale(0.35f, ih - ib - 0.4f, 0.03f));
      }
      // Plant pot + plant
      b.color(0.6f, 0.3f, 0.15f).mat(5).cyl(new Matrix4f().translate(wx + 0.4f, wny0, iz1 - 0.15f), 0.08f, 0.1f, 0.14f, 10, true);
      b.color(0.15f, 0.45f, 0.18f).mat(2).sphere(
          new Matrix4f().translate(wx + 0.4f, wny0 + 0.25f, iz1 - 0.15f).scale(0.07f, 0.16f, 0.07f), 10, 8);
    }
    // Accent lights — glowing LED strips
    b.color(0.7f, 0.3f, 1.0f).em(6).mat(0);
    // The LED strips run along both side walls from the partition to iz1, plus one strip along the
    // partition.
    b.box(new Matrix4f().translate(ix0 + 0.05f, ih - 0.08f, (psplitZ + iz1) / 2f).scale(0.03f, 0.03f, iz1 - psplitZ));
    b.box(new Matrix4f().translate(ix1 - 0.05f, ih - 0.08f, (psplitZ + iz1) / 2f).scale(0.03f, 0.03f, iz1 - psplitZ));
    b.box(new Matrix4f().translate(cxc, ih - 0.08f, psplitZ + 0.10f).scale(ix1 - ix0, 0.03f, 0.03f));
    b.em(0);
    // Chandelier
    b.color(0.8f, 0.7f, 0.4f).mat(4).cyl(new Matrix4f().translate(cxc, ih - 0.50f, -24.3f), 0.01f, 0.01f, 0.45f, 6, false);
    // Three bulbs are spaced by about 2π/3 on a 0.25 radius around the chandelier stem.
    for (int i = 0; i < 3; i++) {
      b.color(1.0f, 0.85f, 0.6f).em(6).mat(0)
          .sphere(new Matrix4f().translate(cxc + (float) Math.cos(i * 2.09f) * .25f, ih - 0.55f, -24.3f + (float) Math.sin(i * 2.09f) * .25f).scale(.07f), 8, 6);
    }
    b.em(0);
    // Apartment light sources
    addLight(new float[] { cxc, ih - 0.7f, -24.3f, 1.0f, 0.82f, 0.6f, 5.0f, 8.0f });
    addLight(new float[] { cxc, ih - 0.3f, -25.0f, 0.7f, 0.3f, 1.0f, 2.5f, 7.0f });
    addLight(new float[] { cxc, ih - 0.6f, -30.0f, 1.0f, 0.8f, 0.6f, 3.0f, 7.0f });
    // Sofa
    b.color(0.25f, 0.12f, 0.3f).mat(2);
    b.box(new Matrix4f().translate(17.5f, ib + 0.25f, -26.4f).scale(2.2f, 0.5f, 0.9f));
    b.box(new Matrix4f().translate(17.5f, ib + 0.7f, -26.8f).scale(2.2f, 0.6f, 0.25f));
    for (int sd = -1; sd <= 1; sd += 2)
      b.box(
          new Matrix4f().translate(17.5f + sd * 1.1f, ib + 0.45f, -26.4f).scale(0.2f, 0.5f, 0.9f));
    // Cushion
    b.color(0.75f, 0.3f, 0.6f).mat(2)
        .box(new Matrix4f().translate(16.9f, ib + 0.62f, -26.6f).rotateZ(0.3f).scale(0.4f, 0.35f, 0.12f));
    // Covers the seat plus arms at 17.5±1.1, and from the back at -26.925 to the seat front at
    // -25.95.
    aptBoxes.add(new float[] { 16.3f, -26.9f, 18.7f, -25.9f });
    // Coffee table
    b.color(0.35f, 0.2f, 0.12f).mat(3).box(new Matrix4f().translate(17.5f, ib + 0.4f, -24.9f).scale(1.0f, 0.05f, 0.55f));
    for (int s = -1; s <= 1; s += 2)
      for (int t = -1; t <= 1; t += 2)
        b.box(new Matrix4f().translate(17.5f + s * 0.45f, ib + 0.2f, -24.9f + t * 0.22f).scale(0.04f, 0.4f, 0.04f));
    // Oranges on the table
    b.color(1.0f, 0.5f, 0.1f).mat(4);
    for (int i = 0; i < 5; i++)
      b.sphere(new Matrix4f().translate(17.3f + i * 0.08f, ib + 0.46f, -24.9f + i % 2 * 0.07f).scale(0.04f), 8, 6);
    // The table top is 17.5±0.5 by -24.9±0.275, and the footprint adds a small margin.
    aptBoxes.add(new float[] { 16.95f, -25.2f, 18.05f, -24.6f });
    // Wall tapestry and floor rug
    b.tquad(new Matrix4f().translate(ix0 + 0.03f, ib + 1.6f, -24.3f)
        .rotateY(1.5708f).scale(3.0f, 1.5f, 1.0f), Atlas.CARPET, 0.05f);
    // Lies flat via rotateX, 0.005 above the floor top at ib+0.04.
    b.tquad(new Matrix4f().translate(17.6f, ib + 0.045f, -24.6f)
        .rotateX(-1.5708f).scale(3.0f, 1.8f, 1.0f), Atlas.CARPET, 0.02f);
    // Wall unit with glass cabinets and TV
    b.color(0.3f, 0.17f, 0.1f).mat(3);
    b.box(new Matrix4f().translate(ix1 - 0.3f, ib + 1.1f, -25.9f).scale(0.55f, 2.2f, 1.2f));
    b.box(new Matrix4f().translate(ix1 - 0.3f, ib + 1.1f, -22.6f).scale(0.55f, 2.2f, 1.2f));
    // The lower shelf and top bridge z -25.3 to -23.2, exactly the gap between the two towers.
    b.box(new Matrix4f().translate(ix1 - 0.3f, ib + 0.3f, -24.25f).scale(0.55f, 0.6f, 2.1f));
    b.box(new Matrix4f().translate(ix1 - 0.3f, ib + 2.0f, -24.25f).scale(0.55f, 0.4f, 2.1f));
    b.color(0.6f, 0.75f, 0.85f).mat(4);
    for (float py : new float[] { -25.9f, -22.6f })
      b.box(new Matrix4f().translate(ix1 - 0.57f, ib + 1.5f, py).scale(0.02f, 0.9f, 1.0f));
    b.color(0.12f, 0.12f, 0.13f).mat(4)
        .box(new Matrix4f().translate(ix1 - 0.4f, ib + 0.88f, -24.25f).scale(0.5f, 0.55f, 0.65f));
    // The screen sits at ix1-0.66, in front of the TV body's room-facing side.
    b.color(0.45f, 0.3f, 1.0f).em(3).mat(0)
        .box(new Matrix4f().translate(ix1 - 0.66f, ib + 0.90f, -24.25f).scale(0.02f, 0.38f, 0.50f));
    b.em(0);
    // Covers both towers, which span z -26.5 to -22.0, with a margin.
    aptBoxes.add(new float[] { ix1 - 0.6f, -26.6f, ix1, -21.9f });
    // Guest bed
    b.color(0.3f, 0.2f, 0.15f).mat(3).box(new Matrix4f().translate(19.8f, ib + 0.22f, -31.4f).scale(1.6f, 0.44f, 2.1f));
    b.color(0.35f, 0.25f, 0.6f).mat(2).box(new Matrix4f().translate(19.8f, ib + 0.5f, -31.2f).scale(1.5f, 0.14f, 1.7f));
    b.color(0.95f, 0.95f, 0.95f).mat(2).box(new Matrix4f().translate(19.8f, ib + 0.55f, -32.2f).scale(1.1f, 0.15f, 0.4f));
    // The bed spans 19.0 to 20.6 and -32.45 to -30.35, and the footprint reaches almost to the
    // back wall.
    aptBoxes.add(new float[] { 18.95f, -32.7f, 20.65f, -30.3f });
    // Desk with monitor
    b.color(0.2f, 0.2f, 0.22f).mat(4).box(new Matrix4f().translate(15.55f, ib + 0.75f, -29.2f).scale(0.9f, 0.05f, 1.6f));
    for (int s = -1; s <= 1; s += 2)
      b.box(
          new Matrix4f().translate(15.55f, ib + 0.37f, -29.2f + s * 0.75f).scale(0.8f, 0.74f, 0.04f));
    b.color(0.05f, 0.05f, 0.06f).mat(4).box(new Matrix4f().translate(15.25f, ib + 1.05f, -29.2f).scale(0.05f, 0.5f, 0.85f));
    // The screen at x 15.28–15.30 sits just in front of the monitor body, which ends at 15.275.
    b.color(0.6f, 0.35f, 1.0f).em(2.5f).mat(0).box(new Matrix4f().translate(15.29f, ib + 1.05f, -29.2f).scale(0.02f, 0.44f, 0.78f));
    b.em(0);
    // Desk chair
    b.color(0.1f, 0.1f, 0.12f).mat(2).box(new Matrix4f().translate(16.3f, ib + 0.5f, -29.2f).scale(0.5f, 0.08f, 0.5f));
    b.box(new Matrix4f().translate(16.55f, ib + 0.9f, -29.2f).scale(0.08f, 0.8f, 0.5f));
    // One footprint covers both the desk, which ends at x 16.0, and the chair backrest, which ends
    // at 16.59.
    aptBoxes.add(new float[] { ix0, -30.1f, 16.7f, -28.3f });
    // Poster
    b.tquad(new Matrix4f().translate(ix1 - 0.03f, ib + 1.6f, -29.3f)
        .rotateY(-1.5708f).scale(1.0f, 1.0f, 1.0f), Atlas.POSTER_CAT, 0.05f);
    // Wall art
    b.tquad(new Matrix4f().translate(cxc, ib + 1.7f, iz0 + 0.03f + 0.01f)
        .scale(0.6f, 0.3f, 1.0f), Atlas.tile(5), 0.10f);
  }

}
