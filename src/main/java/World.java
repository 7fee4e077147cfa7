/*
 * Builds a fixed city scene once, through build(), which lays down terrain, roads, the home yard,
 * a grid of city blocks, far scenery, animated-part meshes and pickup orbs. Geometry goes into one
 * Gl.Builder at a time and is sealed into a Chunk by flush. While a builder is active, gb and the
 * ox/oz origin let placement helpers work in local coordinates; the add* methods shift them into
 * world space and append them to shared lists. Trees queue in pendingTrees and belong to whichever
 * chunk is flushed next, so each builder must be flushed before the next one starts. The static
 * helpers onRoad, onRink and height answer queries from layout constants alone.
 */
import java.util.ArrayList;
import java.util.Random;

import org.joml.Matrix4f;
import org.joml.Vector3f;

final class World {
    static final float SR = 0.86F, SG = 0.90F, SB = 1.00F;

    /**
     * The shop positions below (z near 2000 to 2008) and the stair spawn (z near 2602) sit at
     * these offsets, far beyond the city grid.
     */
    static final float IZ  = 2000f;
    static final float IZ2 = 2600f;

    static final float RIVER_Z = 290f;
    static final float ROOM_W = 26f, ROOM_D = 18f, ROOM_H = 4.6f;
    static final float RX = 47f, RZ = 45f;

    /**
     * Road centre lines; city blocks fill the gaps between neighbouring entries, giving 9 by 7
     * blocks.
     */
    static final float[] XS = {-487,-377,-267,-157,-47,47,157,267,377,487};
    static final float[] ZS = {-485,-375,-265,-155,-45,45,155,265};

    static final float LIMIT = 512f;

    /**
     * True when within 4 + m of any road line and inside the grid's extent plus a 6-unit margin;
     * for example x=50, z=0, m=0 gives |50-47|=3 < 4, so it is on the road.
     */
    static boolean onRoad(float x, float z, float m) {
        for (float xs : XS) if (Math.abs(x - xs) < 4f + m && z > ZS[0]-6 && z < ZS[ZS.length-1]+6) return true;
        for (float zs : ZS) if (Math.abs(z - zs) < 4f + m && x > XS[0]-6 && x < XS[XS.length-1]+6) return true;
        return false;
    }

    // === chunks ===
    static final class TreeInst { float x, z, s; int v; Matrix4f m; }

    /**
     * Chunk holds a sealed mesh, its centre x,z and radius r; its tree list is replaced in flush.
     */
    static final class Chunk {
        Gl.Mesh mesh; float x, z, r; ArrayList<TreeInst> trees = new ArrayList<>();
        Chunk(Gl.Mesh m, float x, float z, float r) { mesh = m; this.x = x; this.z = z; this.r = r; }
    }

    /**
     * Filled by addTree and handed to the next chunk flushed, so trees must be added before their
     * builder's flush.
     */
    ArrayList<TreeInst> pendingTrees = new ArrayList<>();
    /**
     * Offset added by the add* helpers to turn local coordinates into world coordinates.
     */
    float ox, oz;
    Gl.Builder gb;
    /**
     * treeTpl holds TREE_V plain trees first, then BIRCH_V birches from index TREE_V.
     */
    static final int TREE_V = 8, BIRCH_V = 6;
    Gl.Mesh[] treeTpl;

    // closes the current builder into a chunk that takes over the pending trees
    Chunk flush(Gl.Builder b, float x, float z, float r) {
        if (Vaibik.PROF) System.out.printf("CHUNK %.0f,%.0f verts=%d trees=%d%n", x, z, b.vn / 11, pendingTrees.size());
        Chunk c = new Chunk(b.build(), x, z, r);
        // The list itself is handed over, not copied, so a fresh list is needed at once to keep
        // later trees out of this chunk.
        c.trees = pendingTrees;
        pendingTrees = new ArrayList<>();
        chunks.add(c);
        return c;
    }

    /**
     * Call only after gb is set to the new builder, or the previous builder keeps its old pre
     * matrix.
     */
    void origin(float x, float z) {
        ox = x; oz = z;
        // Sets the active builder's pre matrix to a translation by (x,0,z), or clears it at the
        // origin.
        if (gb != null) gb.pre = (x == 0 && z == 0) ? null : new Matrix4f().translate(x, 0, z);
    }

    void addTree(float x, float z, float s, float rot, int v) {
        TreeInst t = new TreeInst();
        t.x = x + ox; t.z = z + oz; t.s = s; t.v = v;
        // The ground height is sampled at the world position, and the matrix applies scale, then
        // rotation, then translation onto the terrain.
        t.m = new Matrix4f().translate(t.x, height(t.x, t.z), t.z).rotateY(rot).scale(s);
        pendingTrees.add(t);
    }

    /**
     * These helpers change the passed array in place and store it by reference, so passing the
     * same array twice offsets it twice.
     */
    void addBox(float[] b) { b[0] += ox; b[1] += oz; boxes.add(b); }
    void addCircle(float[] c) { c[0] += ox; c[1] += oz; circles.add(c); }
    /**
     * Lights keep z at index 2 rather than 1, unlike boxes, circles and benches.
     */
    void addLight(float[] l) { l[0] += ox; l[2] += oz; lightsOut.add(l); }
    void addBench(float[] o) { o[0] += ox; o[1] += oz; benches.add(o); }
    boolean blockedL(float x, float z, float r) { return blocked(x+ox, z+oz, r); }

    /**
     * Seeds 100+v and 200+v make every template the same on each run.
     */
    private void buildTreeTemplates() {
        treeTpl = new Gl.Mesh[TREE_V + BIRCH_V];
        for (int v = 0; v < TREE_V; v++) {
            Gl.Builder b = new Gl.Builder(); b.em(0);
            branch(b, new Matrix4f(), 0.22f, 4.5f, 0, new Random(100 + v));
            treeTpl[v] = b.build();
        }
        for (int v = 0; v < BIRCH_V; v++) {
            Gl.Builder b = new Gl.Builder();
            b.em(0);
            java.util.Random rr = new java.util.Random(200 + v);
            // Tilts each birch trunk by at most 0.05 radians either way.
            Matrix4f tm = new Matrix4f().rotateZ((rr.nextFloat()-0.5f)*0.1f);
            b.color(0.85f, 0.84f, 0.8f).mat(5).cyl(tm, 0.16f, 0.08f, 7f, 8, false);
            b.color(0.05f, 0.05f, 0.05f);
            // Six dark marks placed one unit apart up the trunk, each turned 1.3 radians from the
            // last.
            for (int i = 0; i < 6; i++)
                b.box(new Matrix4f(tm).translate(0, 0.6f+i*1.0f, 0).rotateY(i*1.3f).translate(0.1f, 0, 0).scale(0.06f, 0.06f, 0.12f));
            for (int i = 0; i < 6; i++) {
                // Six branches start at heights 3.0 to 6.5; they share rr with the trunk tilt, so
                // changing the call order changes every birch's shape.
                Matrix4f bm = new Matrix4f(tm).translate(0, 3f+i*0.7f, 0).rotateY(i*2.1f).rotateZ(0.6f+rr.nextFloat()*0.3f);
                branch(b, bm, 0.05f, 2.2f, 2, rr);
            }
            treeTpl[TREE_V + v] = b.build();
        }
    }

    final ArrayList<Chunk> chunks = new ArrayList<>();
    Gl.Mesh stairMesh, cabinMesh, liftDoorMesh;
    final ArrayList<float[]> lightsStair = new ArrayList<>();

    final ArrayList<float[]> aptBoxes = new ArrayList<>();
    final ArrayList<float[]> entrancesW = new ArrayList<>();
    /**
     * The apartment floor spans x 15 to 21 and z -32.7 to -21.3 at height 12.4; the spawn and door
     * points below lie inside it, with the door near the z -32.7 edge.
     */
    static final float APT_X0 = 15.0f, APT_X1 = 21.0f, APT_Y = 12.4f, APT_Z0 = -32.7f, APT_Z1 = -21.3f;
    final Vector3f aptSpawn = new Vector3f(16.4f, APT_Y, -31.5f);
    final Vector3f aptDoor  = new Vector3f(16.4f, APT_Y, -32.3f);
    final Vector3f stairSpawn = new Vector3f(0, 0, 2602.2f);
    final Vector3f stairExit  = new Vector3f(0, 0, 2602.75f);
    final Vector3f homeEntrance = new Vector3f();
    final Vector3f homeSpawn = new Vector3f();

    static final class Door {
        final Vector3f out = new Vector3f(), spawn = new Vector3f();
    }
    final ArrayList<Door> doors = new ArrayList<>();
    final ArrayList<Vector3f> kiosks = new ArrayList<>();
    final ArrayList<float[]> mapRects = new ArrayList<>();
    final ArrayList<float[]> floppaAreas = new ArrayList<>();
    int bFloors = 5, bMat = -1;
    float[] carve;
    boolean noEntr;

    final ArrayList<float[]> swings = new ArrayList<>();
    final ArrayList<float[]> slides = new ArrayList<>();
    final ArrayList<float[]> carousels = new ArrayList<>();
    Gl.Mesh swingMesh, carouselMesh;
    static final float RINK_X = -102f, RINK_Z = 0f, RINK_A = 21.5f, RINK_B = 14.4f;
    /**
     * Elliptic test with half axes RINK_A and RINK_B; for example x=-89.1, z=8.64 gives u=v=0.6,
     * 0.72 < 1, so the point is on the rink.
     */
    static boolean onRink(float x, float z) {
        float u = (x - RINK_X) / RINK_A, v = (z - RINK_Z) / RINK_B;
        return u*u + v*v < 1f;
    }
    /**
     * Both meshes are built around their pivot: the swing hangs down from y=0 to -1.56, and the
     * carousel turns about the y axis through the origin.
     */
    private void buildDynamicMeshes() {
        // swings: chains + seats
        Gl.Builder sb = new Gl.Builder();
        sb.color(0.3f,0.3f,0.3f).mat(4).em(0);
        // Two chains at x ±0.22, each 1.56 long, centred halfway down.
        for (int s = -1; s <= 1; s += 2) sb.box(new Matrix4f().translate(s*0.22f, -0.78f, 0).scale(0.02f, 1.56f, 0.02f));
        sb.color(0.2f,0.35f,0.75f).box(new Matrix4f().translate(0, -1.56f, 0).scale(0.55f, 0.05f, 0.3f));
        sb.color(0.86f,0.9f,1f).mat(1).box(new Matrix4f().translate(0.08f, -1.52f, 0).scale(0.36f, 0.04f, 0.26f));
        swingMesh = sb.build();
        // carousel: rotating part
        Gl.Builder cb = new Gl.Builder();
        cb.color(0.25f,0.6f,0.3f).mat(4).em(0).cyl(new Matrix4f().translate(0, 0.3f, 0), 1.3f, 1.3f, 0.1f, 32, true);
        cb.color(0.9f,0.3f,0.2f).mat(4);
        // Eight planks spaced 0.785 radians, about one eighth of a turn.
        for (int i = 0; i < 8; i++) cb.box(new Matrix4f().translate(0, 0.41f, 0).rotateY(i*0.785f).translate(0.65f,0,0).scale(1.2f,0.012f,0.18f));
        cb.color(0.86f,0.9f,1f).mat(1);
        for (int i = 0; i < 4; i++) cb.sphere(new Matrix4f().translate(0, 0.4f, 0).rotateY(i*1.57f+0.4f).translate(0.8f,0,0).scale(0.3f,0.06f,0.25f), 10, 6);
        cb.color(0.9f,0.85f,0.2f).mat(4);
        for (int i = 0; i < 4; i++) {
            Matrix4f r = new Matrix4f().rotateY(i*1.5708f);
            cb.cyl(new Matrix4f(r).translate(1.1f, 0.4f, 0), 0.03f, 0.03f, 0.55f, 6, false);
            cb.box(new Matrix4f(r).translate(0.55f, 0.95f, 0).scale(1.1f, 0.04f, 0.04f));
        }
        cb.cyl(new Matrix4f(), 0.07f, 0.07f, 1.0f, 8, true);
        carouselMesh = cb.build();
    }

    /**
     * Past RIVER_Z+2 the ground is the riverbed at -2.5; between RIVER_Z-1 and RIVER_Z+2 it slopes
     * linearly, so z=RIVER_Z+0.5 gives -2.5*1.5/3 = -1.25.
     */
    static float height(float x, float z) {
        if (z > RIVER_Z + 2f) return -2.5f;
        if (z > RIVER_Z - 1f) return -2.5f * (z - RIVER_Z + 1f) / 3f;
        // d is how far the point lies outside the flat area |x| <= 525, z >= -520; inside, the
        // ground is 0.
        float d = Math.max(Math.abs(x) - 525f, -z - 520f);
        if (d <= 0) return 0;
        // Rises quadratically with a ripple whose amplitude is capped at 3; for example d=100
        // gives 16 plus a ripple of up to ±3.
        return (float)(d*d*0.0016 + Math.sin(x*0.05)*Math.cos(z*0.06)*Math.min(d*0.1, 3));
    }

    final ArrayList<float[]> boxes = new ArrayList<>();
    final ArrayList<float[]> circles = new ArrayList<>();
    final ArrayList<float[]> lightsOut = new ArrayList<>();
    final ArrayList<float[]> lightsIn = new ArrayList<>();
    final ArrayList<Vector3f> orbs = new ArrayList<>();
    final ArrayList<float[]> benches = new ArrayList<>();
    final ArrayList<float[]> shelves = new ArrayList<>();

    Gl.Mesh terrain, scenery, interior, orbMesh;

    final Vector3f shopDoorIn = new Vector3f(0, 0, 2008.2f);
    final Vector3f shopSpawnIn = new Vector3f(0, 0, 2006.8f);
    final Vector3f kassa = new Vector3f(-4.2f, 0, 2004.6f);

    final Vector3f catSpot = new Vector3f(12.3f, 0, -18.0f);
    float catSpotYaw = 0.35f;

    // collision grid
    static final float GC = 8f, GX0 = -580f, GZ0 = -580f;
    /**
     * 146 and 175 cells of 8 units from -580 cover x from -580 to 588 and z from -580 to 820; GPAD
     * is 3.5 units.
     */
    static final int GNX = 146, GNZ = 175;
    static final float GPAD = 3.5f;
    private ArrayList<float[]>[] gBox, gCir;

    /**
     * The fixed seed gives the same city each run only while every helper draws from rnd in the
     * same order. Each section sets gb, calls origin, fills its builder, then flushes.
     */
    void build() {
        Random rnd = new Random(2021L);
        buildTerrain();
        buildTreeTemplates();
        Gl.Builder b = new Gl.Builder();
        gb = b;
        origin(0, 0);
        floppaAreas.add(new float[]{-22, -18, 22, 18, 0});
        floppaAreas.add(new float[]{-22, -18, 22, 18, 0});
        floppaAreas.add(new float[]{-22, -18, 22, 18, 0});
        floppaAreas.add(new float[]{-11, 1992, 11, 2006, 1});
        floppaAreas.add(new float[]{-11, 1992, 11, 2006, 1});
        // Mirrors the four house positions of the yard, with a 0 appended to each entry.
        for (float[] r : new float[][]{{0, -27, 0, 54, 12}, {0, 27, 0, 54, 12},
                {-31, 0, 1.5708f, 34, 12}, {31, 0, 1.5708f, 34, 12}})
            mapRects.add(new float[]{r[0], r[1], r[2], r[3], r[4], 0});
        roads(b);
        flush(b, 0, 0, 100000f);

        // home yard
        Gl.Builder yard = new Gl.Builder();
        gb = yard;
        origin(0, 0);
        float[][] houses = {{0, -27, 0, 54}, {0, 27, (float)Math.PI, 54},
                {-31, 0, (float)Math.PI/2, 34}, {31, 0, -(float)Math.PI/2, 34}};
        for (int i = 0; i < 4; i++) {
            // Only the first house gets the carve values, whose 15 to 21 match the apartment's x
            // range.
            carve = i == 0 ? new float[]{15f, 21f, 4f} : null;
            building(yard, i, houses[i][0], houses[i][1], houses[i][2], houses[i][3], rnd);
        }
        // Cleared so the later blocks' buildings are not carved.
        carve = null;
        apartment(yard);
        playground(yard);
        int placed = 0;
        // Up to 600 random tries to place 26 trees. Tries are rejected inside the central 18 by 15
        // area, beyond ±22 by ±17, or when blocked within 2.6.
        for (int tries = 0; tries < 600 && placed < 26; tries++) {
            float x = (rnd.nextFloat()-0.5f)*46f, z = (rnd.nextFloat()-0.5f)*34f;
            if (Math.abs(x) < 9f && Math.abs(z) < 7.5f) continue;
            if (Math.abs(x) > 22f || Math.abs(z) > 17f || blockedL(x, z, 2.6f)) continue;
            tree(yard, x, z, 0.8f + rnd.nextFloat()*0.5f, rnd);
            placed++;
        }
        float[][] cars = {{-15f, -17.6f, 0}, {-10.5f, -17.6f, 0}, {19.5f, -17.6f, 0},
                {-17f, 17.8f, (float)Math.PI}, {16f, 17.8f, (float)Math.PI}, {22.5f, -6f, (float)Math.PI/2},
                {22.5f, 7f, (float)Math.PI/2}, {-22.5f, 9f, -(float)Math.PI/2}};
        int[] carColors = {15262936, 9116700, 2838406, 4926046, 13218426, 3107644, 13684944, 7039851};
        for (int i = 0; i < cars.length; i++) {
            car(yard, new Matrix4f().translate(cars[i][0], 0, cars[i][1])
                    .rotateY(cars[i][2] + (rnd.nextFloat()-0.5f)*0.1f), carColors[i], true, false);
            // The collision box takes the car's yaw plus a quarter turn, without the random jitter
            // given to the mesh.
            addBox(new float[]{cars[i][0], cars[i][1], cars[i][2] + (float)Math.PI/2, 2.15f, 0.9f});
        }
        // garbage containers
        yard.color(0.12f,0.32f,0.18f).mat(5).em(0);
        for (int i = 0; i < 3; i++) {
            float x = 23.5f + i*1.5f, z = -17f;
            yard.box(new Matrix4f().translate(x, 0.6f, z).scale(1.3f, 1.2f, 1f));
            // Draws the lid in another colour, then restores the body colour for the next
            // container.
            yard.color(0.86f,0.9f,1f).mat(1).box(new Matrix4f().translate(x, 1.25f, z).scale(1.32f, 0.12f, 1.02f))
                    .color(0.12f,0.32f,0.18f).mat(5);
        }
        // One box covers all three containers, centred on the middle one at x=25.
        addBox(new float[]{25f, -17f, 0, 2.4f, 0.6f});
        // clothes line: posts and wires
        yard.color(0.3f,0.3f,0.32f).mat(4);
        for (int s = -1; s <= 1; s += 2) {
            yard.cyl(new Matrix4f().translate(-14f, 0, 10 + s*3), 0.05f, 0.05f, 2.2f, 8, true);
            yard.box(new Matrix4f().translate(-14f, 2.2f, 10 + s*3).scale(1.6f, 0.06f, 0.06f));
            addCircle(new float[]{-14f, 10 + s*3, 0.2f});
        }
        yard.color(0.8f,0.8f,0.8f).mat(0);
        for (int i = -1; i <= 1; i++) yard.box(new Matrix4f().translate(-14f + i*0.7f, 2.15f, 10f).scale(0.015f, 0.015f, 6f));
        origin(0, 0);
        flush(yard, 0, 0, 75f);

        // city blocks between the roads
        for (int ix = 0; ix < XS.length - 1; ix++) {
            for (int iz = 0; iz < ZS.length - 1; iz++) {
                // bx and bz shift the indices so that bx=2, bz=2 is ix=4, iz=4, whose centre (0,0)
                // is the home yard; the 5 by 5 core gets named blocks, the rest outskirts.
                int bx = ix - 2, bz = iz - 2;
                if (bx == 2 && bz == 2) continue; // home yard, built above
                float cx = (XS[ix] + XS[ix+1]) / 2f, cz = (ZS[iz] + ZS[iz+1]) / 2f;
                Gl.Builder cb = new Gl.Builder();
                gb = cb;
                if (bx >= 0 && bx <= 4 && bz >= 0 && bz <= 4) {
                    String key = bx + "," + bz;
                    switch (key) {
                        case "2,3": squareBlock(cb, cx, cz, rnd); break;
                        case "2,1": panelBlock(cb, cx, cz, rnd); break;
                        case "1,2": parkBlock(cb, cx, cz, rnd, true); break;
                        case "3,2": schoolBlock(cb, cx, cz, rnd); break;
                        case "2,0": churchBlock(cb, cx, cz, rnd); break;
                        case "0,2": marketBlock(cb, cx, cz, rnd); break;
                        case "4,2": parkBlock(cb, cx, cz, rnd, false); break;
                        case "0,0":
                        case "4,4": panelBlock(cb, cx, cz, rnd); break;
                        default: {
                            int[] floors = {5, 9, 5, 5, 9};
                            int[] mats = {7, 8, 10, 7, 8};
                            // Picks a style from the block position; for example bx=3, bz=3 gives
                            // 30 % 5 = 0, so 5 floors and material 7.
                            int k = (bx*7 + bz*3) % 5;
                            courtyardBlock(cb, cx, cz, floors[k], mats[k],
                                    key.equals("3,3") || key.equals("2,4") || key.equals("0,1"), rnd);
                            break;
                        }
                    }
                } else {
                    outskirts(cb, ix, iz, cx, cz, rnd);
                }
                // Resets the offset before flush so the next builder starts without a translation.
                origin(0, 0);
                flush(cb, cx, cz, 85f);
            }
        }

        Gl.Builder far = new Gl.Builder();
        gb = far;
        origin(0, 0);
        volga(far, rnd);
        skyline(far, rnd);
        flush(far, 0, 0, 100000f);
        scenery = null;
        buildDynamicMeshes();
        interior = buildInterior(rnd);
        buildStairwell(rnd);
        Gl.Builder ob = new Gl.Builder().color(0.7f, 0.35f, 1f).em(6).mat(4);
        ob.octa(new Matrix4f().scale(0.16f));
        orbMesh = ob.build();
        // orbs: move each one around its spot until it is free
        for (float[] p : new float[][]{{-18f, -12f}, {18f, 12f}, {0, -20.5f}, {-15f, 120f},
                {0, -100f}, {-102f, 22f}, {125f, -10f}, {-110f, -95f}, {108f, -125f}, {-95f, 120f}}) {
            float x = p[0], z = p[1];
            // Makes up to 40 random moves within ±6 of the spot; if the spot is still blocked, the
            // last candidate is used anyway.
            for (int tries = 0; tries < 40 && blocked(x, z, 0.8f); tries++) {
                x = p[0] + (rnd.nextFloat()-0.5f)*12f;
                z = p[1] + (rnd.nextFloat()-0.5f)*12f;
            }
            orbs.add(new Vector3f(x, 0.55f, z));
        }
    }
}
