/*
 * Builds apartment-block geometry into a Gl.Builder. building lays out the body, plinth, roof,
 * side mounds and facade grid, calls window, balcony and entrance for each slot, and records door
 * positions. It reads the per-building fields, which the caller sets before each call, and raises
 * openWindow around a single window call. Every part is placed through a Matrix4f chain from the
 * building transform T: local x runs along the width and z runs outward from the front. The Random
 * r is drawn in a fixed order, so adding or moving a draw changes every later random choice from
 * that generator.
 */
import java.util.ArrayList;
import java.util.Random;

import org.joml.Matrix4f;
import org.joml.Vector3f;

final class World {
    // world-space entrances: {x, z, 1 if it is the home entrance else 0}
    final ArrayList<float[]> entrancesW = new ArrayList<>();
    /**
     * Set only when a building has a carve. Otherwise they keep their earlier values, zero at
     * first.
     */
    final Vector3f homeEntrance = new Vector3f(), homeSpawn = new Vector3f(); // player's own door + spawn, world space
    /**
     * left and right are local x along the width, floor is a floor index. When null, the body is
     * one solid box.
     */
    float[] carve;               // {left, right, floor} section of the front wall left open
    /**
     * Added only to the recorded entrance positions, never to the geometry transforms.
     */
    float ox, oz;
    int bFloors = 5, bMat = -1;           // per-building: floor count, whole-body material (-1 = chosen by kind)
    /**
     * openWindow is raised by building just for one window call and lowered right after, so window
     * can skip the backing and glass.
     */
    boolean noEntr, openWindow;           // per-building: no door; next window drawn without its glass

    private void building(Gl.Builder b, int kind, float cx, float cz, float rot, float bw, Random r) {
        // With bFloors = 5 the roof line is top = 0.8 + 5 * 2.9 = 15.3.
        float bd = 12f, floors = bFloors, fh = 2.9f, ground = 0.8f, top = ground + floors * fh;
        int bmat = bMat >= 0 ? bMat : (kind >= 2 ? 7 : 8);
        boolean brick = bmat == 7, marble = bmat == 10;
        float cr = brick ? 0.5f : marble ? 0.6f : 0.66f, cg = brick ? 0.23f : marble ? 0.6f : 0.63f,
                cb = brick ? 0.16f : marble ? 0.62f : 0.58f;
        Matrix4f T = new Matrix4f().translate(cx, 0, cz).rotateY(rot);
        // Passes the centre, the rotation and the half-extents, each padded by 0.2.
        addBox(new float[] {cx, cz, rot, bw / 2 + 0.2f, bd / 2 + 0.2f});
        // Clears emission so the body is not lit by a value left from earlier geometry.
        b.em(0);
        if (carve == null) {            // solid block
            b.color(cr, cg, cb).mat(bmat).box(new Matrix4f(T).translate(0, top / 2, 0).scale(bw, top, bd));
        } else {
            // block built around the carved section so the opening stays a true void
            float l = carve[0], rr = carve[1], chFloorY = ground + carve[2] * fh, chTopY = chFloorY + fh;
            b.color(cr, cg, cb).mat(bmat);
            // The left and right boxes run full height from the ends of the body to the carve
            // edges.
            b.box(new Matrix4f(T).translate((-bw / 2 + l) / 2, top / 2, 0).scale(l + bw / 2, top, bd));
            b.box(new Matrix4f(T).translate((rr + bw / 2) / 2, top / 2, 0).scale(bw / 2 - rr, top, bd));
            b.box(new Matrix4f(T).translate((l + rr) / 2, chFloorY / 2, 0).scale(rr - l, chFloorY, bd));
            // Skipped when the carved floor is the top floor, which would otherwise give a box of
            // zero or negative height.
            if (top > chTopY) {
                b.box(new Matrix4f(T).translate((l + rr) / 2, (chTopY + top) / 2, 0).scale(rr - l, top - chTopY, bd));
            }
            // A back wall 0.3 thick closes the room. The front gets only a sill band and a lintel
            // band, leaving the window openings.
            b.box(new Matrix4f(T).translate((l + rr) / 2, (chFloorY + chTopY) / 2, -bd / 2 + 0.15f).scale(rr - l, fh, 0.3f));
            float wsill = chFloorY + 0.8f, wtop = wsill + 1.5f, fz = bd / 2 - 0.15f;
            b.box(new Matrix4f(T).translate((l + rr) / 2, (chFloorY + wsill) / 2, fz).scale(rr - l, wsill - chFloorY, 0.3f));
            b.box(new Matrix4f(T).translate((l + rr) / 2, (wtop + chTopY) / 2, fz).scale(rr - l, chTopY - wtop, 0.3f));
            // The three mullions leave two openings 1.4 wide, from l+0.8 to l+2.2 and from l+3.8
            // to l+5.2, so the span is expected to be at least 5.2.
            float[][] mul = {{l, l + 0.8f}, {l + 2.2f, l + 3.8f}, {l + 5.2f, rr}};
            for (float[] mu : mul) {
                b.box(new Matrix4f(T).translate((mu[0] + mu[1]) / 2, (wsill + wtop) / 2, fz).scale(mu[1] - mu[0], 1.5f, 0.3f));
            }
        }
        b.color(0.36f, 0.36f, 0.38f).mat(5f).box(new Matrix4f(T).translate(0, ground / 2, 0).scale(bw + 0.15f, ground, bd + 0.15f));
        b.color(0.4f, 0.4f, 0.42f).mat(5f).box(new Matrix4f(T).translate(0, top + 0.3f, 0).scale(bw + 0.4f, 0.6f, bd + 0.4f));
        b.color(0.86f, 0.9f, 1f).mat(1f).box(new Matrix4f(T).translate(0, top + 0.68f, 0).scale(bw + 0.3f, 0.16f, bd + 0.3f));

        for (int p = 0; p < 4; p++) {   // roof clutter
            // Spreads the clutter between points 4 inside each end of the width.
            float x = -bw / 2 + 4 + r.nextFloat() * (bw - 8);
            b.color(0.35f, 0.34f, 0.36f).mat(5f).box(new Matrix4f(T).translate(x, top + 1.3f, (r.nextFloat() - 0.5f) * 6).scale(1.2f, 1.3f, 0.9f));
            b.color(0.1f, 0.1f, 0.1f).mat(4f).cyl(new Matrix4f(T).translate(x + 1.5f, top + 0.7f, 2), 0.03f, 0.02f, 3.2f, 6, false);
            b.box(new Matrix4f(T).translate(x + 1.5f, top + 3.4f, 2).scale(1.4f, 0.04f, 0.04f));
        }
        for (int side = -1; side <= 1; side += 2) {      // mounds along both long walls
            // For bw = 30 this gives 5 mounds per side: spacing 6 with up to 2 of jitter.
            for (int k = 0; k < (int) (bw / 6); k++)
                b.color(0.86f, 0.9f, 1f).mat(1f).sphere(new Matrix4f(T)
                        .translate(-bw / 2 + 3 + k * 6 + r.nextFloat() * 2, 0, side * (bd / 2 + 0.3f)).scale(1.8f + r.nextFloat(), 0.45f, 0.6f), 14, 8);
        }

        int cols = (int) (bw / 3), spacing = 3;
        // Centres the column grid. bw = 30 gives 10 columns from -13.5 to 13.5.
        float firstCol = -(cols - 1) * spacing / 2f;
        // One door per roughly 14 of width, and at least one unless noEntr is set.
        int nEnt = noEntr ? 0 : Math.max(1, Math.round(bw / 14f));
        float[] ents = new float[nEnt];
        for (int i = 0; i < nEnt; i++) // entrance columns snapped to the facade grid so each one owns its window slot
            ents[i] = Math.round((-bw / 2 + bw * (i + 0.5f) / nEnt) / spacing) * spacing + (cols % 2 == 0 ? spacing / 2f : 0);
        // Two columns mirrored across the grid, 2 and 7 for 10 columns. They get the lit
        // ground-floor windows and the lamps.
        int s1 = cols / 4, s2 = cols - 1 - cols / 4;
        for (int s = 0; s < 2; s++) {
            boolean front = s == 0;
            float zFace = front ? bd / 2 : -bd / 2;
            // The back face is turned by PI, which flips local x, so lx = -col keeps the back
            // columns at the same building x as the front ones.
            Matrix4f F = new Matrix4f(T).translate(0, 0, zFace).rotateY(front ? 0 : (float) Math.PI);
            for (int c = 0; c < cols; c++) {
                float col = firstCol + c * spacing, lx = front ? col : -col;
                boolean gapped = false;
                // The 1.6 tolerance is below the 3 spacing, so only the column a door snapped to
                // counts as gapped.
                if (front) for (float e : ents) if (Math.abs(col - e) < 1.6f) gapped = true;
                for (int fl = 0; fl < floors; fl++) {
                    // Window centre. The ground floor is at 0.8 + 1.55 = 2.35.
                    float wy = ground + fl * fh + 1.55f;
                    if (gapped && fl == 0) continue; // the doorway takes this slot
                    // Takes priority over the gapped and normal cases. The column must lie
                    // strictly inside the carve.
                    if (carve != null && front && fl == (int) carve[2] && col > carve[0] && col < carve[1]) {
                        openWindow = true; // carved slot: frame only
                        window(b, new Matrix4f(F).translate(lx, wy, 0.01f), 1.4f, 1.5f, r, false);
                        openWindow = false;
                    } else if (gapped) {
                        // Every floor above a door gets this lowered, smaller window.
                        window(b, new Matrix4f(F).translate(lx, wy - 0.5f, 0.01f), 0.9f, 1.1f, r, false); // smaller window above a door
                    } else {
                        window(b, new Matrix4f(F).translate(lx, wy, 0.01f), 1.4f, 1.5f, r, front && fl == 0 && (c == s1 || c == s2));
                        // Keeps balconies off the carved room and one floor and 2 units around it.
                        boolean onWall = carve != null && front && Math.abs(fl - carve[2]) <= 1f
                                && col > carve[0] - 2 && col < carve[1] + 2;
                        // Only when the earlier tests pass is r.nextFloat drawn, so the number of
                        // draws depends on the layout.
                        if (front && fl >= 1 && c % 2 == 1 && !onWall && r.nextFloat() < 0.75f)
                            balcony(b, new Matrix4f(F).translate(lx, wy, 0), r);
                    }
                }
            }
            if (front) {
                for (int i = 0; i < ents.length; i++) {
                    entrance(b, new Matrix4f(F).translate(ents[i], 0, 0), kind * 4 + i, kind, i);
                    Vector3f w = new Matrix4f(F).transformPosition(new Vector3f(ents[i], 0, 1.3f));
                    // Only the last door is the home one, and only when the building has a carve.
                    boolean home = carve != null && i == ents.length - 1;   // carved entrance = own flat
                    entrancesW.add(new float[] {w.x + ox, w.z + oz, home ? 1f : 0f});
                    if (home) {
                        homeEntrance.set(w.x + ox, 0, w.z + oz);            // spawn a step further out from the door
                        Vector3f in = new Matrix4f(F).transformPosition(new Vector3f(ents[i], 0, 2.4f));
                        homeSpawn.set(in.x + ox, 0, in.z + oz);
                    }
                }
                for (int e : new int[] {s1, s2}) {
                    // Lamps sit 2.1 up and 1.4 out in front of columns s1 and s2. Like the
                    // geometry, they carry no ox/oz offset.
                    Vector3f lp = new Matrix4f(F).transformPosition(new Vector3f(firstCol + e * spacing, 2.1f, 1.4f));
                    addLight(new float[] {lp.x, lp.y, lp.z, 0.62f, 0.25f, 1f, 9f, 13f});
                }
            } else {
                // Placed near the right end as seen from behind.
                b.tquad(new Matrix4f(F).translate(bw / 2 - 1.5f, 3.4f, 0.03f).scale(1.2f, 0.6f, 1f), Atlas.plate(kind), 0.3f);
                if (kind == 1) b.tquad(new Matrix4f(F).translate(-8, 1.8f, 0.03f).scale(4.2f, 2.1f, 1f), Atlas.GRAFFITI, 0);
            }
        }
    }

    private void window(Gl.Builder b, Matrix4f F, float bw, float bh, Random r, boolean entrance) {
        // Entrance windows use v = 0, so they always take the first branch. Every other window
        // draws v, even when openWindow is set.
        float v = entrance ? 0 : r.nextFloat();
        if (!openWindow) b.color(0.02f, 0.02f, 0.03f).em(0).mat(5f)
                .boxF(new Matrix4f(F).translate(0, 0, -0.03f).scale(bw, bh, 0.04f), 1);
        // Of random v, 50% take the first branch, then 14%, 7%, 4%, and 25% the last one.
        if (!openWindow && v < 0.5f) {
            b.winQuad(new Matrix4f(F).translate(0, 0, 0), bw, bh, 0f, 2.6f + r.nextFloat() * 2.2f);
        } else if (!openWindow && v < 0.64f) {
            b.winQuad(new Matrix4f(F), bw, bh, 0.25f, 2.0f + r.nextFloat() * 1.6f);
        } else if (!openWindow && v < 0.71f) {
            b.winQuad(new Matrix4f(F), bw, bh, 0.5f, 2.4f);
        } else if (!openWindow && v < 0.75f) {
            b.winQuad(new Matrix4f(F), bw, bh, 0.75f, 2.0f);
        } else if (!openWindow) {
            b.winQuad(new Matrix4f(F), bw, bh, 1f, 0.25f + r.nextFloat() * 0.4f);
        }

        b.em(0).color(0.82f, 0.8f, 0.76f).mat(5f);
        // detail is set only around the frame pieces and reset at the end, so later geometry is
        // unaffected.
        b.detail = 1;
        b.boxF(new Matrix4f(F).translate(0, bh / 2 + 0.04f, 0.05f).scale(bw + 0.12f, 0.08f, 0.08f), 49);
        b.boxF(new Matrix4f(F).translate(0, -bh / 2 - 0.04f, 0.05f).scale(bw + 0.12f, 0.08f, 0.08f), 49);
        b.boxF(new Matrix4f(F).translate(bw / 2 + 0.03f, 0, 0.05f).scale(0.08f, bh, 0.08f), 13);
        b.boxF(new Matrix4f(F).translate(-bw / 2 - 0.03f, 0, 0.05f).scale(0.08f, bh, 0.08f), 13);
        // A vertical bar at 0.1 of the width. The crossbar below it is centred at -0.2 of the
        // width and 0.6 wide, so it runs from the left edge to that bar.
        b.boxF(new Matrix4f(F).translate(bw * 0.1f, 0, 0.05f).scale(0.06f, bh, 0.06f), 1);
        b.boxF(new Matrix4f(F).translate(bw * 0.1f - bw * 0.3f, bh * 0.22f, 0.05f).scale(bw * 0.6f, 0.05f, 0.05f), 1);
        b.color(0.5f, 0.5f, 0.52f).mat(5f).boxF(new Matrix4f(F).translate(0, -bh / 2 - 0.12f, 0.12f).scale(bw + 0.3f, 0.06f, 0.24f), 17);
        b.color(0.86f, 0.9f, 1f).mat(1f).boxF(new Matrix4f(F).translate(0, -bh / 2 - 0.06f, 0.13f).scale(bw + 0.25f, 0.07f, 0.22f), 17);
        b.detail = 0;
    }

    private void balcony(Gl.Builder b, Matrix4f F, Random r) { // enclosed balcony or open railing, chosen at random
        float pw = 2.8f, pd = 1.1f;
        // The slab sits 1.0 below the window centre, under the window's bottom edge at -0.75.
        b.em(0).color(0.45f, 0.45f, 0.47f).mat(5f).box(new Matrix4f(F).translate(0, -1.0f, pd / 2).scale(pw, 0.14f, pd));

        if (r.nextFloat() < 0.5f) {     // enclosed balcony with a coloured parapet
            float[][] cl = {{0.75f, 0.75f, 0.72f}, {0.55f, 0.35f, 0.25f}, {0.3f, 0.4f, 0.55f}, {0.6f, 0.58f, 0.4f}};
            float[] c = cl[r.nextInt(cl.length)];
            // The parapet spans -0.95 to -0.15. The dark panes above it span -0.15 to 0.85, up to
            // the roof.
            b.color(c[0], c[1], c[2]).mat(5f).box(new Matrix4f(F).translate(0, -0.55f, pd).scale(pw, 0.8f, 0.06f));
            b.box(new Matrix4f(F).translate(pw / 2, -0.55f, pd / 2).scale(0.06f, 0.8f, pd));
            b.box(new Matrix4f(F).translate(-pw / 2, -0.55f, pd / 2).scale(0.06f, 0.8f, pd));
            b.color(0.04f, 0.05f, 0.08f).mat(4f).box(new Matrix4f(F).translate(0, 0.35f, pd).scale(pw, 1.0f, 0.04f));
            b.box(new Matrix4f(F).translate(pw / 2, 0.35f, pd / 2).scale(0.04f, 1.0f, pd));
            b.box(new Matrix4f(F).translate(-pw / 2, 0.35f, pd / 2).scale(0.04f, 1.0f, pd));
            b.color(c[0], c[1], c[2]).mat(5f).box(new Matrix4f(F).translate(0, 0.9f, pd / 2).scale(pw + 0.1f, 0.08f, pd + 0.1f));
            b.color(0.86f, 0.9f, 1f).mat(1f).box(new Matrix4f(F).translate(0, 0.97f, pd / 2 + 0.03f).scale(pw + 0.1f, 0.08f, pd + 0.06f));
        } else {                        // open railing
            b.color(0.18f, 0.18f, 0.2f).mat(4f);
            // Eleven balusters, 0.28 apart, cover both ends of the 2.8 width.
            for (int i = 0; i <= 10; i++)
                b.boxF(new Matrix4f(F).translate(-pw / 2 + i * pw / 10f, -0.5f, pd).scale(0.025f, 0.9f, 0.025f), 13);
            b.box(new Matrix4f(F).translate(0, -0.05f, pd).scale(pw, 0.05f, 0.05f));
            b.color(0.86f, 0.9f, 1f).mat(1f).box(new Matrix4f(F).translate(0, -0.9f, pd / 2).scale(pw, 0.1f, pd));
            b.box(new Matrix4f(F).translate(0, -0.01f, pd).scale(pw, 0.05f, 0.08f));
        }
    }

    private void entrance(Gl.Builder b, Matrix4f F, int id, int kind, int style) {
        float dw = 1.2f, dh = 2.2f;
        b.em(0);
        // The door spans 0.05 to 2.25 in height.
        b.color(0.25f, 0.1f, 0.08f).mat(4f).box(new Matrix4f(F).translate(0, 1.15f, 0.06f).scale(dw, dh, 0.1f));
        b.color(0.7f, 0.7f, 0.7f).mat(4f).box(new Matrix4f(F).translate(0.4f, 1.2f, 0.13f).scale(0.12f, 0.2f, 0.04f));
        b.color(0.5f, 0.5f, 0.52f).mat(5f).box(new Matrix4f(F).translate(0, 0.08f, 0.8f).scale(2.4f, 0.16f, 1.6f));

        b.box(new Matrix4f(F).translate(0, 2.65f, 0.75f).scale(2.6f, 0.15f, 1.5f));
        b.color(0.86f, 0.9f, 1f).mat(1f).box(new Matrix4f(F).translate(0, 2.8f, 0.75f).scale(2.55f, 0.18f, 1.45f));
        b.color(0.5f, 0.5f, 0.52f).mat(5f);
        // The posts are 2.6 tall and reach the canopy underside at about 2.575.
        b.cyl(new Matrix4f(F).translate(1.15f, 0, 1.4f), 0.05f, 0.05f, 2.6f, 8, false);
        b.cyl(new Matrix4f(F).translate(-1.15f, 0, 1.4f), 0.05f, 0.05f, 2.6f, 8, false);

        // The lamp alone is emissive, and em(0) right after stops the glow from spreading to the
        // sign and bench.
        b.color(1f, 0.75f, 0.5f).em(8).mat(0).sphere(new Matrix4f(F).translate(0, 2.5f, 0.35f).scale(0.12f, 0.08f, 0.12f), 10, 6);
        b.em(0);
        // id wraps into eight sign variants.
        b.tquad(new Matrix4f(F).translate(0, 2.4f, 0.03f).scale(1f, 0.25f, 1f), Atlas.entrance(id % 8), 0.4f);
        Vector3f bn = new Matrix4f(F).transformPosition(new Vector3f(2.4f, 0, 1.2f));     // bench beside the door
        // m20 and m22 are the x and z parts of F's outward axis, so atan2 gives that axis's yaw.
        float brot = (float) Math.atan2(F.m20(), F.m22());                              // aligned with the door axis
        bench(b, bn.x, bn.z, brot);
        // Circles of radius 0.12 at the two canopy posts, which are 0.05 thick.
        addCircle(new float[] {new Matrix4f(F).transformPosition(new Vector3f(1.15f, 0, 1.4f)).x, new Matrix4f(F).transformPosition(new Vector3f(1.15f, 0, 1.4f)).z, 0.12f});
        addCircle(new float[] {new Matrix4f(F).transformPosition(new Vector3f(-1.15f, 0, 1.4f)).x, new Matrix4f(F).transformPosition(new Vector3f(-1.15f, 0, 1.4f)).z, 0.12f});
    }

}
