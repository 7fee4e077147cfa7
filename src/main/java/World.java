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
import java.util.Arrays;
import java.util.List;

final class World {
    static final float SNOW_R = 0.86F, SNOW_G = 0.90F, SNOW_B = 1.00F;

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
            Random rr = new Random(200 + v);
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
    int bFloors = FLOORS, bMat = -1;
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
        sb.color(SNOW_R, SNOW_G, SNOW_B).mat(1).box(new Matrix4f().translate(0.08f, -1.52f, 0).scale(0.36f, 0.04f, 0.26f));
        swingMesh = sb.build();
        // carousel: rotating part
        Gl.Builder cb = new Gl.Builder();
        cb.color(0.25f,0.6f,0.3f).mat(4).em(0).cyl(new Matrix4f().translate(0, 0.3f, 0), 1.3f, 1.3f, 0.1f, 32, true);
        cb.color(0.9f,0.3f,0.2f).mat(4);
        // Eight planks spaced 0.785 radians, about one eighth of a turn.
        for (int i = 0; i < 8; i++) cb.box(new Matrix4f().translate(0, 0.41f, 0).rotateY(i*0.785f).translate(0.65f,0,0).scale(1.2f,0.012f,0.18f));
        cb.color(SNOW_R, SNOW_G, SNOW_B).mat(1);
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
        int[] carColors = {0xE8E4D8, 0x8B1C1C, 0x2B4F86, 0x4B2A5E, 0xC9B27A, 0x2F6B3C, 0xD0D0D0, 0x6B6B6B};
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
            yard.color(SNOW_R, SNOW_G, SNOW_B).mat(1).box(new Matrix4f().translate(x, 1.25f, z).scale(1.32f, 0.12f, 1.02f))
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
        bFloors = FLOORS; bMat = -1;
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
            if ((gx + gz) % 3 == 2) { privateSector(b, cx, cz, rng, true); grove(b, cx, cz, rng); }
            else privateSector(b, cx, cz, rng, false);
            return;
        }
        if (edgeE && !edgeS) {
            if ((gx + gz) % 2 == 0) garagesBlock(b, cx, cz, rng);
            else courtyardBlock(b, cx, cz, 12, 10, false, rng);
            return;
        }
        if (gx == 6 && gz == 0) { origin(cx, cz); grove(b, cx, cz, rng); return; }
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
            b.color(SNOW_R, SNOW_G, SNOW_B).mat(1);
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
            b.color(SNOW_R, SNOW_G, SNOW_B).mat(1).box(new Matrix4f().translate(gx2, 1.45f, gz2).scale(3.4f, 0.12f, 1.4f));
            // Half extents 1.7 and 0.7 match the 3.4 by 1.4 snow cap drawn above the logs.
            addBox(new float[]{gx2, gz2, 0, 1.7f, 0.7f});
            // до двух сосен/берёз за оградой
            for (int ti = 0; ti < 2; ti++) {
                // Trees go 4 units behind the back fence. A blocked spot is skipped and not
                // retried, so a plot may get zero, one or two trees.
                float tx = hx + (rng.nextFloat() - 0.5f) * 20, tz = backZ + (front ? -4 : 4);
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
        b.color(SNOW_R, SNOW_G, SNOW_B).mat(1).prism(new Matrix4f(M).translate(0, wh + 0.08f, 0), w + 0.9f, d + 0.9f, 2.65f);
        // печная труба
        b.color(0.5f, 0.2f, 0.15f).mat(5).box(new Matrix4f(M).translate(w * 0.25f, wh + 2.2f, -0.8f).scale(0.7f, 1.8f, 0.7f));
        b.color(SNOW_R, SNOW_G, SNOW_B).mat(1).box(new Matrix4f(M).translate(w * 0.25f, wh + 3.14f, -0.8f).scale(0.8f, 0.1f, 0.8f));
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
        b.color(SNOW_R, SNOW_G, SNOW_B).mat(1).sphere(new Matrix4f(M).translate(-w / 2 - 0.6f, 0, 1.0f).scale(1.4f, 0.7f, 2.4f), 8, 4);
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
            b.color(SNOW_R, SNOW_G, SNOW_B).mat(1).box(new Matrix4f().translate(-6, 2.68f, zz).scale(len + 0.3f, 0.16f, 6.3f));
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
                if (rng.nextFloat() < 0.5f) b.color(SNOW_R, SNOW_G, SNOW_B).mat(1).sphere(new Matrix4f().translate(gxp, 0, zz + 4.2f).scale(1.6f, 0.5f, 1.1f), 8, 4);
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
        b.color(SNOW_R, SNOW_G, SNOW_B).mat(1).box(new Matrix4f().translate(0, 14.1f, 30).scale(70.4f, 0.2f, 22.4f));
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
        // Beacons sit at heights 30, 40 and 50 on the pipe's +x surface, whose radius narrows by
        // 0.024 per unit of height above the roof.
        for (int l = 0; l < 3; l++) b.color(1.0f, 0.05f, 0.05f).em(9f).mat(0)
                .sphere(new Matrix4f().translate(tx + 2.2f - (16 + l * 10) * 0.024f, 30 + l * 10, tz).scale(0.3f), 8, 6);
        b.em(0);
        mapRect(0, 30, 0, 70, 22, 0);
        // Covers all three garage rows as one full-size rectangle, 72 by 34, centred at z = -26.
        mapRect(-6, -26, 0, 72, 34, 0);
    }

/*
 * Builds procedural winter city blocks. Each block method sets its origin, then draws geometry
 * through a Gl.Builder whose color, emission and material settings persist between calls. It also
 * registers colliders, lights, map rectangles and floppa areas. One Random drives every scattered
 * placement, so the number and order of draws decide the layout. Trees are scattered after the
 * fixed structures, so blockedL can reject spots those structures already occupy. Box and circle
 * colliders are indexed into a spatial grid that is rebuilt lazily whenever their counts change.
 */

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
                b.color(SNOW_R, SNOW_G, SNOW_B).mat(1).box(new Matrix4f().translate(0, y + 0.53f, z).scale(70, 0.08f, 1.3f));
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
        bFloors = FLOORS;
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
            b.color(SNOW_R, SNOW_G, SNOW_B).mat(1).box(new Matrix4f().translate(gx, 2.6f, gz).scale(3.4f, 0.22f, 6.1f));
        }
        addBox(new float[]{-37.649998f, 4, 0, 8.6f, 3.1f});
        addBox(new float[]{42.35f, 4, 0, 8.6f, 3.1f});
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
            b.color(SNOW_R, SNOW_G, SNOW_B).mat(1)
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
            b.color(SNOW_R, SNOW_G, SNOW_B).mat(1).sphere(new Matrix4f().translate((float) Math.cos(a) * 22.6f, 0, (float) Math.sin(a) * 15).scale(2.2f, 0.5f, 1.4f), 12, 6);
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
        b.color(SNOW_R, SNOW_G, SNOW_B).mat(1).cyl(new Matrix4f().translate(bx, 3.35f, bz), 4.2f, 0.1f, 2, 16, false);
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
        bFloors = FLOORS;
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
        b.color(SNOW_R, SNOW_G, SNOW_B).mat(1).box(new Matrix4f().translate(21.2f, 3.82f, 0).scale(5.5f, 0.16f, 8.4f));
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
        b.color(SNOW_R, SNOW_G, SNOW_B).mat(1);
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
        addTree(ox, oz, sc, r.nextFloat() * 6, TREE_V + r.nextInt(BIRCH_V));
        addCircle(new float[]{ox, oz, 0.2f * sc});
    }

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
        gBox = new ArrayList[GNX * GNZ];
        gCir = new ArrayList[GNX * GNZ];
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

/*
 * Builds the static city scene: each block method emits geometry into a Gl.Builder and, at the
 * same time, registers collision shapes, lights and Floppa zones, so what is drawn and what blocks
 * movement stay in step. Collision circles and rotated boxes are stored as flat float arrays.
 * blocked tests a point with a radius against them, using a uniform 8 m grid for small radii and
 * the full lists otherwise. The builder keeps color, material and emission between calls, so every
 * emissive part is followed by em(0).
 */

    private static void gridAdd(ArrayList<float[]>[] g, float[] o, float bx, float bz, float R) {
        // Cell ranges are padded by R plus 3.5 m, so every query point within 3.5 m of the shape
        // lands in a cell that lists it. For example, bx=0 and R=1 gives x0=floor(575.5/8)=71 and
        // x1=floor(584.5/8)=73.
        int x0 = (int) Math.floor((bx - R - GPAD - GX0) / GC), x1 = (int) Math.floor((bx + R + GPAD - GX0) / GC);
        int z0 = (int) Math.floor((bz - R - GPAD - GZ0) / GC), z1 = (int) Math.floor((bz + R + GPAD - GZ0) / GC);
        // Shapes reaching past the grid edges are clamped to the edge cells.
        for (int ix = Math.max(0, x0); ix <= Math.min(GNX - 1, x1); ix++)
            for (int iz = Math.max(0, z0); iz <= Math.min(GNZ - 1, z1); iz++) {
                int id = ix * GNZ + iz;
                if (g[id] == null) g[id] = new ArrayList<>(4);
                g[id].add(o);
            }
    }

    private ArrayList<float[]> near(ArrayList<float[]>[] g, ArrayList<float[]> all, float x, float z, float R) {
        // The 3.5 m padding applied in gridAdd only covers query radii up to 3.5, so wider queries
        // must scan everything.
        if (R > GPAD) return all; // большой радиус — проверяем все
        int ix = (int) Math.floor((x - GX0) / GC), iz = (int) Math.floor((z - GZ0) / GC);
        // Points outside the grid fall back to the full list, so nothing is missed there.
        if (ix < 0 || iz < 0 || ix >= GNX || iz >= GNZ) return all;
        ArrayList<float[]> l = g[ix * GNZ + iz];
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
        float xh = RX + inset, zh = RZ + inset;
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
            g.color(SNOW_R, SNOW_G, SNOW_B).mat(1f).sphere(new Matrix4f().translate(d[0], d[1] + d[3] * 1.5f, d[2]).scale(d[3] * 0.7f, d[3] * 0.25f, d[3] * 0.7f), 14, 8);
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
            g.color(SNOW_R, SNOW_G, SNOW_B).mat(1f).box(new Matrix4f().translate(x, 2.85f, z + 1.2f).rotateX(-0.35f).scale(6.3f, 0.06f, 2.3f));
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
        float shoreZ = RIVER_Z;
        g.em(0).color(0.42f, 0.4f, 0.42f).mat(5f).box(new Matrix4f().translate(0, -1.3f, shoreZ + 1.5f).scale(1400, 2.6f, 1.2f));
        // вода реки
        g.color(0.36f, 0.42f, 0.55f).mat(4f).box(new Matrix4f().translate(0, -2.52f, shoreZ + 400).scale(1600, 0.05f, 800));
        // льдины
        for (int i = 0; i < 260; i++) {
            // The floes are spread over x from -450 to 450 and z from 296 to 796, just below the
            // water plane.
            float x = (rnd.nextFloat() - 0.5f) * 900, z = shoreZ + 6 + rnd.nextFloat() * 500;
            g.color(SNOW_R, SNOW_G, SNOW_B).mat(1f).sphere(new Matrix4f().translate(x, -2.55f, z).scale(3 + rnd.nextFloat() * 9, 0.18f, 2 + rnd.nextFloat() * 6), 12, 6);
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
                g.color(SNOW_R, SNOW_G, SNOW_B).mat(1f).box(new Matrix4f().translate(x + 1.5f, 1.05f, bridgeZ + 0.6f).scale(3, 0.1f, 0.55f));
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

/*
 * Builds static scene geometry into a Gl.Builder: a ring and a far row of randomly sized dark
 * towers with lit windows, and a furnished apartment interior with its lights. The builder calls
 * are chained, and each sets colour, emission or material before a box, sphere, cylinder or
 * textured quad is emitted, so emission is reset to zero after every glowing group. Apartment
 * furniture also records XZ footprints in aptBoxes, and the apartment's light sources are
 * registered through addLight.
 */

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
      float yaw = (float) Math.atan2(-cx, -(cz - (i < 70 ? 940 : 0)));
      if (i < 70)
        yaw = (float) Math.PI;
      Matrix4f M = new Matrix4f().translate(cx, base, cz).rotateY(yaw);
      // The box is ht+40 tall and centred at (ht-40)/2, so it spans from 40 below base up to ht.
      // For example, ht=20 gives a centre of -10, a height of 60 and a span of -40 to 20, sinking
      // the foot below uneven ground.
      b.em(0).color(0.05f, 0.05f, 0.07f).mat(5).box(
          new Matrix4f(M).translate(0, (ht - 40) / 2f, 0).scale(w, ht + 40, d));
      // Lit windows on the front face
      int cols = (int) (w / 2.6f), rows = (int) (ht / 2.9f);
      // Windows sit on a 2.6 × 2.9 grid that is centred in x. For example, w=26 gives 10 columns
      // from -11.7 to 11.7, and ht=29 gives 10 rows from 1.6 to 27.7.
      for (int col = 0; col < cols; col++)
        for (int row = 0; row < rows; row++) {
          float pr = r.nextFloat();
          // 45% of cells are lit: 22% purple, 16% orange and 7% blue, each with emission between 3
          // and 6. Each pane sits 0.02 in front of the face so it is never coplanar with the wall.
          if (pr > 0.45f)
            continue;
          float[] c = pr < .22f ? new float[] { .6f, .28f, 1f } : pr < .38f ? new float[] { 1f, .65f, .35f } : new float[] { .4f, .55f, 1f };
          b.color(c[0], c[1], c[2]).em(3.0f + r.nextFloat() * 3f).mat(0).box(
              new Matrix4f(M).translate(-w / 2f + 1.3f + col * 2.6f, 1.6f + row * 2.9f, d / 2f + 0.02f)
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

    /**
     * The Random draws happen in a fixed order, so the same seed always gives the same layout.
     * Adding or moving a draw shifts every later random choice.
     */
    private void buildStairwell(Random rnd) {
        Gl.Builder b = new Gl.Builder();
        // All stairwell geometry sits around this Z offset, far from the terrain origin.
        float stairZ = IZ2;
        // 5 landing levels: a square platform with walls on all 4 sides; the front (-Z) wall has a doorway.
        for (int L = 0; L < 5; L++) {
            // Levels are stacked 3 units apart, at y = 0, 3, 6, 9 and 12.
            float y = L * FLOOR_H;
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
                b.color(0.5f, 0.48f, 0.46f).mat(5).box(new Matrix4f(m).translate(2.2f, top / 2, -0.2f + i * tread)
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
        Gl.Builder b = new Gl.Builder().color(SNOW_R, SNOW_G, SNOW_B).mat(1).xf(new Matrix4f());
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
        b.color(SNOW_R, SNOW_G, SNOW_B).mat(1f).box(new Matrix4f(T).translate(0, top + 0.68f, 0).scale(bw + 0.3f, 0.16f, bd + 0.3f));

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
                b.color(SNOW_R, SNOW_G, SNOW_B).mat(1f).sphere(new Matrix4f(T)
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
        b.color(SNOW_R, SNOW_G, SNOW_B).mat(1f).boxF(new Matrix4f(F).translate(0, -bh / 2 - 0.06f, 0.13f).scale(bw + 0.25f, 0.07f, 0.22f), 17);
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
            b.color(SNOW_R, SNOW_G, SNOW_B).mat(1f).box(new Matrix4f(F).translate(0, 0.97f, pd / 2 + 0.03f).scale(pw + 0.1f, 0.08f, pd + 0.06f));
        } else {                        // open railing
            b.color(0.18f, 0.18f, 0.2f).mat(4f);
            // Eleven balusters, 0.28 apart, cover both ends of the 2.8 width.
            for (int i = 0; i <= 10; i++)
                b.boxF(new Matrix4f(F).translate(-pw / 2 + i * pw / 10f, -0.5f, pd).scale(0.025f, 0.9f, 0.025f), 13);
            b.box(new Matrix4f(F).translate(0, -0.05f, pd).scale(pw, 0.05f, 0.05f));
            b.color(SNOW_R, SNOW_G, SNOW_B).mat(1f).box(new Matrix4f(F).translate(0, -0.9f, pd / 2).scale(pw, 0.1f, pd));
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
        b.color(SNOW_R, SNOW_G, SNOW_B).mat(1f).box(new Matrix4f(F).translate(0, 2.8f, 0.75f).scale(2.55f, 0.18f, 1.45f));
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
        b.color(SNOW_R, SNOW_G, SNOW_B).mat(1).box(new Matrix4f(mt).translate(0.25f, 0.5f, 0).scale(1f, 0.06f, 0.42f));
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
        Random rnd = new Random((long) (ax * 31 + az * 17));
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
        b.color(SNOW_R, SNOW_G, SNOW_B).mat(1).box(new Matrix4f().translate(slx, 1.56f, slz).scale(1.05f, 0.06f, 1.05f));
        // The 3.4-long chute is tilted -0.6 rad about Z and centred 1.95 along +X, dropping from
        // the platform edge to the lawn.
        b.color(0.85f, 0.2f, 0.15f).mat(4).box(new Matrix4f().translate(slx + 1.95f, 0.78f, slz).rotateZ(-0.6f).scale(3.4f, 0.06f, 0.75f));
        b.color(SNOW_R, SNOW_G, SNOW_B).mat(1).box(new Matrix4f().translate(slx + 1.95f, 0.83f, slz).rotateZ(-0.6f).scale(3.3f, 0.04f, 0.6f));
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
        b.color(SNOW_R, SNOW_G, SNOW_B).mat(1).sphere(new Matrix4f().translate(px, 0.1f, pz).scale(1.25f, 0.28f, 1.25f), 16, 8);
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
            b.em(0).color(SNOW_R, SNOW_G, SNOW_B).mat(1).sphere(new Matrix4f().translate(lx, 3.8f, lz).scale(0.2f, 0.06f, 0.2f), 10, 6);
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
        addTree(x, z, s, rnd.nextFloat() * 6f, rnd.nextInt(TREE_V));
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
            b.color(SNOW_R, SNOW_G, SNOW_B).mat(1).cyl(new Matrix4f(m).translate(0, len * 0.15f, radius * 0.45f),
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

  // car body parts (hull, cabin, window band, grille, wheels) in car-local
  // transform space: +x right, +y up, the nose points +z
  static void car(Gl.Builder b, Matrix4f xf, int color, boolean snowy, boolean lights) {
    // Unpacks color as 0xRRGGBB, e.g. 0xFF8000 gives 1, about 0.5 and 0; em(0) clears any emission
    // left over from earlier calls.
    b.em(0).color((color>>16&255)/255f,(color>>8&255)/255f,(color&255)/255f).mat(4);
    b.box(new Matrix4f(xf).translate(0, 0.62f, 0).scale(1.62f, 0.55f, 4.10f));
    b.box(new Matrix4f(xf).translate(0, 1.13f, -0.25f).scale(1.48f, 0.48f, 2.05f));
    b.color(0.03f, 0.04f, 0.07f).mat(4);
    b.box(new Matrix4f(xf).translate(0, 1.13f, -0.25f).scale(1.50f, 0.38f, 1.80f));
    b.box(new Matrix4f(xf).translate(0, 1.13f, -0.25f).scale(1.40f, 0.38f, 2.07f));
    b.color(0.75f, 0.75f, 0.78f).mat(4); // bumpers
    b.box(new Matrix4f(xf).translate(0, 0.45f, 2.08f).scale(1.66f, 0.12f, 0.10f));
    b.box(new Matrix4f(xf).translate(0, 0.45f, -2.08f).scale(1.66f, 0.12f, 0.10f));
    b.color(0.08f, 0.08f, 0.08f).mat(5) // dark grille under the nose
     .box(new Matrix4f(xf).translate(0, 0.66f, 2.06f).scale(0.8f, 0.2f, 0.04f));
    // four wheels
    for(int wx = -1; wx <= 1; wx+=2) for(int wz = -1; wz <= 1; wz+=2) {
      // Wheels sit at (±0.72, ±1.25); rotateZ by about 90 degrees lays the cylinder on its side,
      // and the -0.1 shift is half its 0.2 length along the rotated axis.
      b.color(0.03f, 0.03f, 0.03f).mat(5)
       .cyl(new Matrix4f(xf).translate(wx*0.72f, 0.31f, wz*1.25f).rotateZ(1.5708f)
           .translate(0, -0.1f, 0), 0.31f, 0.31f, 0.2f, 14, true);
    }
    // Headlamps always glow faintly at 0.3 when lights are off, so the fronts stay visible.
    float head = lights ? 9f : 0.3f;
    for(int s = -1; s <= 1; s+=2) {
      b.color(1, 0.92f, 0.75f).em(head).mat(0) // headlamps
       .cyl(new Matrix4f(xf).translate(s*0.55f, 0.66f, 2.05f).rotateX(1.5708f), 0.12f, 0.12f, 0.04f, 12, true);
      b.color(0.9f, 0.08f, 0.05f).em(lights ? 5f : 0.4f) // tail lamps
       .box(new Matrix4f(xf).translate(s*0.6f, 0.68f, -2.06f).scale(0.30f, 0.14f, 0.04f));
    }
    // Resets emission so the snow boxes and any later shapes from the caller do not inherit the
    // tail-lamp glow.
    b.em(0);
    if(snowy) {
      b.color(SNOW_R, SNOW_G, SNOW_B).mat(1); // snow on roof, hood and trunk
      b.box(new Matrix4f(xf).translate(0, 1.42f, -0.25f).scale(1.42f, 0.12f, 1.95f));
      b.box(new Matrix4f(xf).translate(0, 0.93f, 1.35f).scale(1.55f, 0.08f, 1.2f));
      b.box(new Matrix4f(xf).translate(0, 0.93f, -1.75f).scale(1.55f, 0.08f, 0.6f));
    }
  }

  // -- buildings -------------------------
  private void shopExterior(Gl.Builder b, float cx, float cz) {
    float w = 24f, d = 14f, h = 5f;
    // entrance in front of the storefront
    Door dr = new Door();
    // With d = 14, out lies 8.4 in front of the centre and spawn lies 9.6, so spawn is 1.2 further
    // from the wall than out.
    dr.out.set(cx+ox, 0, cz+oz-d/2-1.4f);
    dr.spawn.set(cx+ox, 0, cz+oz-d/2-2.6f);
    doors.add(dr);
    // Rotating by pi turns the local +z storefront to face world -z, which is why the door, boxes
    // and light use cz minus an offset.
    Matrix4f m = new Matrix4f().translate(cx, 0, cz).rotateY(3.1415927f);
    // Footprint as {x, z, rotation, half-width, half-depth}, in un-offset coordinates.
    addBox(new float[]{cx, cz, 0, w/2, d/2});
    b.em(0).color(0.85f,0.84f,0.80f).mat(5).box(new Matrix4f(m).translate(0, h/2, 0).scale(w, h, d));
    b.color(0.75f,0.06f,0.08f).mat(5) // red fascia (storefront faces local +z)
     .box(new Matrix4f(m).translate(0, h-0.6f, d/2+0.05f).scale(w+0.2f, 1.2f, 0.12f));
    b.color(0.12f,0.6f,0.22f) // green plinth
     .box(new Matrix4f(m).translate(0, 0.25f, d/2+0.05f).scale(w+0.2f, 0.5f, 0.12f));
    b.color(SNOW_R, SNOW_G, SNOW_B).mat(1).box(new Matrix4f(m).translate(0, h+0.1f, 0).scale(w+0.3f, 0.25f, d+0.3f));
    // four windows, posters in three of them (the middle slot is the door)
    for(int i = -2; i <= 2; i++) if(i != 0) {
      Matrix4f wm = new Matrix4f(m).translate(i*4.2f, 2.1f, d/2+0.02f);
      b.color(0.8f,0.95f,0.85f).em(2.6f).mat(0).box(new Matrix4f(wm).scale(3.6f, 2.6f, 0.05f));
      b.em(0).color(0.2f,0.2f,0.2f).mat(4).box(new Matrix4f(wm).translate(0,0,0.04f).scale(0.06f, 2.6f, 0.06f));
      // The -2 slot still picks an art value, but the i != -2 test below means no poster is drawn
      // there.
      int[] art = i == -1 ? Atlas.POSTER_PRYANIK : i == 1 ? Atlas.POSTER_SALE
              : i == 2 ? Atlas.POSTER_CAT : Atlas.POSTER_SALE;
      if(i != -2) b.tquad(new Matrix4f(wm).translate(-0.85f,-0.1f,0.06f).scale(1.4f,1.4f,1f), art, 1.6f);
    }
    b.color(0.65f,0.95f,0.8f).em(1.8f).mat(0).box(new Matrix4f(m).translate(0, 1.3f, d/2+0.03f).scale(2.2f, 2.6f, 0.05f));
    b.em(0).color(0.15f,0.15f,0.15f).mat(4).box(new Matrix4f(m).translate(0, 1.3f, d/2+0.07f).scale(0.06f, 2.6f, 0.06f));
    b.box(new Matrix4f(m).translate(0, 2.65f, d/2+0.07f).scale(2.4f, 0.1f, 0.08f));
    b.tquad(new Matrix4f(m).translate(0, h-0.6f, d/2+0.13f).scale(9.6f, 2.4f, 1f), Atlas.SHOP_SIGN, 3.2f);
    b.color(0.6f,0.62f,0.66f).mat(4);
    // After the pi rotation, local x -8.5, -8.2 and -7.9 land at world cx+8.5, cx+8.2 and cx+7.9,
    // which the collision box centred at cx+8.2 with half-width 0.7 covers.
    for(int i = 0; i < 3; i++) b.box(new Matrix4f(m).translate(-8.5f + i*0.3f, 0.6f, d/2+1f).scale(0.6f, 0.7f, 0.9f));
    // collision box for the grey boxes out front, and a light over the entrance
    addBox(new float[]{cx+8.2f, cz-d/2-1f, 0, 0.7f, 0.5f});
    addLight(new float[]{cx, 2.6f, cz-d/2-2f, 0.7f, 1f, 0.80f, 10f, 12f});
  }

  private void kioskBuild(Gl.Builder b, float cx, float cz) {
    // The hatch faces world -z because of the same pi rotation, and 2.6 clears the box's 1.6
    // half-depth.
    kiosks.add(new Vector3f(cx+ox, 0, cz+oz-2.6f)); // spot in front of the hatch
    Matrix4f m = new Matrix4f().translate(cx, 0, cz).rotateY(3.1415927f);
    addBox(new float[]{cx, cz, 0, 2.2f, 1.6f});
    b.em(0).color(0.85f,0.75f,0.55f).mat(5).box(new Matrix4f(m).translate(0, 1.4f, 0).scale(4f, 2.8f, 3f));
    b.color(1f,0.7f,0.35f).em(3f).mat(0).box(new Matrix4f(m).translate(0.4f, 1.5f, 1.52f).scale(2.2f, 1.2f, 0.04f));
    b.em(0).color(0.4f,0.4f,0.42f).mat(4).box(new Matrix4f(m).translate(0.4f, 0.85f, 1.75f).scale(2.4f, 0.06f, 0.5f));
    b.tquad(new Matrix4f(m).translate(0, 3.25f, 1.55f).scale(4.2f, 1.05f, 1f), Atlas.KIOSK_SIGN, 2.5f);
    b.tquad(new Matrix4f(m).translate(-1.45f, 1.6f, 1.53f).scale(1f, 0.5f, 1f), Atlas.KIOSK_MENU, 1.2f);
    b.color(0.3f,0.12f,0.08f).mat(5).box(new Matrix4f(m).translate(0, 2.85f, 0.2f).scale(4.3f, 0.12f, 3.6f));
    b.color(SNOW_R, SNOW_G, SNOW_B).mat(1).box(new Matrix4f(m).translate(0, 2.95f, 0.2f).scale(4.2f, 0.1f, 3.5f));
    addLight(new float[]{cx, 2f, cz-2.5f, 1f, 0.6f, 0.3f, 6f, 9f});
  }

  private void oldHouse(Gl.Builder b, float cx, float cz, float ry, Random rng) {
    float w = 16, d = 10, h = 7.5f; // two stories
    // Unlike the shop and kiosk, the house base follows height(cx, cz) and turns by ry, which
    // addBox also receives.
    Matrix4f m = new Matrix4f().translate(cx, height(cx, cz), cz).rotateY(ry);
    addBox(new float[]{cx, cz, ry, w/2, d/2});
    float[][] palettes = {
        {0.72f,0.60f,0.42f}, {0.55f,0.62f,0.66f}, {0.70f,0.45f,0.40f}, {0.62f,0.66f,0.50f}};
    // Only the shared rng decides the wall colour, so the same seed and call order repeat the same
    // houses.
    float[] c = palettes[rng.nextInt(palettes.length)];
    b.em(0).color(c[0], c[1], c[2]).mat(5).box(new Matrix4f(m).translate(0, h/2, 0).scale(w, h, d));
    b.color(0.9f,0.88f,0.82f).box(new Matrix4f(m).translate(0, 3.6f, d/2+0.05f).scale(w+0.1f, 0.25f, 0.15f));
    b.box(new Matrix4f(m).translate(0, h-0.2f, d/2+0.1f).scale(w+0.4f, 0.4f, 0.3f)); // cornice
    b.color(0.25f,0.27f,0.3f).mat(4).prism(new Matrix4f(m).translate(0, h, 0), w+0.5f, d+0.6f, 3.0f);
    // The snow prism sits 0.1 higher and a little wider than the roof so it covers it instead of
    // overlapping it.
    b.color(SNOW_R, SNOW_G, SNOW_B).mat(1).prism(new Matrix4f(m).translate(0, h+0.1f, 0), w+0.6f, d+0.7f, 3.05f);
    for(int row = 0; row < 2; row++) {
      for(int col = 0; col < 5; col++) {
        // Five columns at x = -6, -3, 0, 3 and 6 on two floors at heights 1.9 and 5.3.
        Matrix4f wm = new Matrix4f(m).translate(-6+col*3, 1.9f+row*3.4f, d/2+0.01f);
        window(b, wm, 1.1f, 1.8f, rng, false);
        b.color(0.9f,0.88f,0.82f).mat(5).em(0)
         .sphere(new Matrix4f(wm).translate(0,1.0f,0).scale(0.75f,0.35f,0.08f),12,6); // lintel over the window
      }
    }
  }

    /**
     * The whole room is drawn through m, which shifts z by 2000, so any world-space value recorded
     * into lightsIn, shelves or the colliders adds 2000 to z by hand. The room is 26 wide, 18 deep
     * and 4.6 high and is centred on the origin in x and z.
     */
    private Gl.Mesh buildInterior(Random rng) {
        Gl.Builder b = new Gl.Builder();
        final float w = ROOM_W, d = ROOM_D, h = ROOM_H;
        Matrix4f m = new Matrix4f().translate(0f, 0f, IZ);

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
            lightsIn.add(new float[]{px, h - 0.5f, IZ + pz, 0.95f, 0.97f, 1f, 7, 11});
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
            addBox(new float[]{bx, IZ + zc, 0f, 0.65f, shelfLen / 2 + 0.05f});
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
                shelves.add(new float[]{bx + side * 1.3f, IZ + zc, side, myCat});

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
            addBox(new float[]{ckX, IZ + ckZ, 0f, 0.5f, 1.35f});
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
            p.x = Math.max(-LIMIT, Math.min(LIMIT, p.x));
            // The outer bounds are asymmetric in z, with a far limit of 700 and a near limit of
            // -512, and r is not subtracted.
            p.z = Math.max(-LIMIT, Math.min(700, p.z));
        }
    }
}
