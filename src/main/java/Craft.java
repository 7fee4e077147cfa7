/*
 * Keeps a voxel world in one flat byte array, fills it from a seed with terrain, caves, ores and
 * trees, and draws it as one triangle mesh per 16×16 column chunk, each in its own VAO. Each
 * frame, update runs player physics, the look raycast and mining; render rebuilds dirty chunk
 * meshes, collects light sources and draws the chunks inside the view frustum plus an outline;
 * drawUi paints the HUD, menus and the inventory/crafting panel with Java2D. The screen field
 * chooses which of these do any work. set() is the one mutation path that keeps the dirty flags
 * and lightsDirty in step with the array. init must run with a current GL context before render or
 * mesh, and icon() needs the atlas that init paints.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.QuadCurve2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.BufferUtils;

import static org.lwjgl.opengl.GL33C.*;

/** VaibCraft — a Minecraft-like voxel game: 128×64×128 world, mesh-per-chunk rendering,
 *  day/night cycle with point lights, crafting, mining, health and a portal goal. */
final class Craft {

    // ---------- blocks / items ----------
    static final int AIR = 0, GRASS = 1, DIRT = 2, STONE = 3, COBBLE = 4, SAND = 5, LOG = 6, LEAVES = 7,
            PLANKS = 8, GLASS = 9, SNOW = 10, CRYSTAL = 11, BRICK = 12, ICE = 13, BEDROCK = 14,
            COAL_ORE = 15, VAIB_ORE = 16, BENCH = 17, FURNACE = 18, TORCH = 19, PORTAL = 20;
    /**
     * Ids from 100 up are items that are never placed: isBlock accepts only ids between AIR and
     * 100, and isTool treats every id from PICK_WOOD up as an unstackable tool.
     */
    static final int STICK = 100, COAL = 101, INGOT = 102, PICK_WOOD = 110, PICK_STONE = 111, PICK_VAIB = 112;

    /**
     * Unknown ids map to "?", so an id with no case still shows a label in the HUD and crafting
     * list instead of failing.
     */
    static String name(int id) {
        return switch (id) {
            case GRASS -> "Снежная трава"; case DIRT -> "Земля"; case STONE -> "Камень";
            case COBBLE -> "Булыжник"; case SAND -> "Песок"; case LOG -> "Бревно ели";
            case LEAVES -> "Хвоя"; case PLANKS -> "Доски"; case GLASS -> "Стекло";
            case SNOW -> "Снег"; case CRYSTAL -> "Вайб-кристалл"; case BRICK -> "Каменный кирпич";
            case ICE -> "Лёд"; case BEDROCK -> "Коренная порода"; case COAL_ORE -> "Угольная руда";
            case VAIB_ORE -> "Вайб-руда"; case BENCH -> "Верстак"; case FURNACE -> "Печь";
            case TORCH -> "Факел"; case PORTAL -> "Вайб-портал";
            case STICK -> "Палка"; case COAL -> "Уголь"; case INGOT -> "Вайб-слиток";
            case PICK_WOOD -> "Деревянная кирка"; case PICK_STONE -> "Каменная кирка";
            case PICK_VAIB -> "Вайб-кирка"; default -> "?"; };
    }

    /**
     * Used by rightClick to decide whether the selected item can be placed into the world.
     */
    static boolean isBlock(int id) { return id > AIR && id < 100; }

    /**
     * mesh emits a block face only when the neighbour in that direction is one of these ids, so
     * making an id transparent exposes the faces behind it.
     */
    static boolean transparent(int id) {
        return id == AIR || id == GLASS || id == LEAVES || id == TORCH;
    }

    /**
     * Collision and topY use this test. A torch is not solid, so the player walks through it, but
     * it is still non-AIR, so the raycast can target it.
     */
    static boolean solid(int id) { return id != AIR && id != TORCH; }

    /** Tile index in the atlas for block id + face (0 right,1 left,2 top,3 bottom,4 front,5 back). */
    static int tile(int id, int face) {
        // The atlas is a single row of 32 tiles, and mesh maps tile t to the horizontal texture
        // range t/32..(t+1)/32. Grass, for example, uses tile 0 on top, dirt tile 2 below and tile
        // 1 on the four sides.
        return switch (id) {
            case GRASS -> face == 2 ? 0 : (face == 3 ? 2 : 1);
            case DIRT -> 2;
            case STONE -> 3;
            case COBBLE -> 4;
            case SAND -> 5;
            case LOG -> (face == 2 || face == 3 ? 7 : 6);
            case LEAVES -> 8;
            case PLANKS -> 9;
            case GLASS -> 10;
            case SNOW -> 11;
            case CRYSTAL -> 12;
            case BRICK -> 13;
            case ICE -> 14;
            case BEDROCK -> 15;
            case COAL_ORE -> 16;
            case VAIB_ORE -> 17;
            // Bench: top tile 18, bottom reuses the planks tile 9, sides 19. Furnace: its lit
            // front tile 20 is on face 4 (+z) only.
            case BENCH -> (face == 2 ? 18 : (face == 3 ? 9 : 19));
            case FURNACE -> (face == 4 ? 20 : (face == 2 || face == 3 ? 24 : 21));
            case TORCH -> 22;
            case PORTAL -> 23;
            default -> 3;
        };
    }

    /** Hardness in seconds, -1 = unbreakable. */
    static float hardness(int id) {
        // update adds mining time scaled by the tool multiplier and removes the block once that
        // time reaches this value. AIR, BEDROCK and every non-block id return -1, and the hard > 0
        // check in update makes them unminable.
        return switch (id) {
            case STONE, COBBLE, BRICK, COAL_ORE, FURNACE -> 5.0f;
            case VAIB_ORE, CRYSTAL -> 7.0f;
            case DIRT, GRASS, SAND, SNOW, ICE -> 0.6f;
            case LOG, PLANKS, BENCH -> 1.8f;
            case LEAVES, GLASS, TORCH -> 0.3f;
            case PORTAL -> 3.0f;
            default -> -1f;
        };
    }

    /** 0 none, 1 wood pick, 2 stone pick, 3 vaib pick */
    static int needTier(int id) {
        // update compares this with tier(). A block mined with a weaker tool is still removed but
        // gives no drop.
        return switch (id) {
            case STONE, COBBLE, BRICK, COAL_ORE, FURNACE -> 1;
            case VAIB_ORE, CRYSTAL -> 2;
            default -> 0;
        };
    }

    /**
     * A result of AIR means no drop, and update then gives nothing. Leaves roll a fresh random
     * number on every break.
     */
    static int drop(int id) {
        return switch (id) {
            case GRASS -> DIRT;
            case STONE -> COBBLE;
            case COAL_ORE -> COAL;
            case LEAVES -> (Math.random() < 0.25 ? STICK : AIR);
            case GLASS -> AIR;
            default -> id;
        };
    }

    /** Pick tier of the selected hotbar item. */
    int tier() {
        // Only the selected hotbar slot counts; picks elsewhere in the inventory do nothing.
        int item = invId[sel];
        return item == PICK_VAIB ? 3 : item == PICK_STONE ? 2 : item == PICK_WOOD ? 1 : 0;
    }

    // ---------- recipes ----------
    static final class Recipe {
        /**
         * in is a flat list of (item id, count) pairs, so in[0] is the first ingredient and in[1]
         * its count.
         */
        final int out, outN, station; // station: 0 = inventory, 1 = bench, 2 = furnace
        final int[] in;
        Recipe(int out, int outN, int station, int... in) { this.out = out; this.outN = outN; this.station = station; this.in = in; }
    }
    /**
     * The order here is the display order of the crafting panel, and craftScroll indexes straight
     * into this array.
     */
    static final Recipe[] RECIPES = {
        new Recipe(PLANKS, 4, 0, LOG, 1),
        new Recipe(STICK, 4, 0, PLANKS, 2),
        new Recipe(BENCH, 1, 0, PLANKS, 4),
        new Recipe(TORCH, 4, 0, STICK, 1, COAL, 1),
        new Recipe(PICK_WOOD, 1, 1, PLANKS, 3, STICK, 2),
        new Recipe(PICK_STONE, 1, 1, COBBLE, 3, STICK, 2),
        new Recipe(FURNACE, 1, 1, COBBLE, 8),
        new Recipe(BRICK, 4, 1, COBBLE, 4),
        new Recipe(SNOW, 1, 0, SNOW, 0),                      // zero input count: never craftable, not listed
        new Recipe(GLASS, 1, 2, SAND, 1, COAL, 1),
        new Recipe(INGOT, 1, 2, VAIB_ORE, 1, COAL, 1),
        new Recipe(PICK_VAIB, 1, 1, INGOT, 3, STICK, 2),
        new Recipe(PORTAL, 1, 1, INGOT, 4, CRYSTAL, 4),
    };

    // ---------- world ----------
    static final int SX = 128, SY = 64, SZ = 128, CS = 16;
    /**
     * 8×8 = 64 chunks; chunk index c = cz * NCX + cx throughout.
     */
    static final int NCX = SX / CS, NCZ = SZ / CS;
    /**
     * One byte per voxel: 128·64·128 = 1,048,576 entries. The largest block id, 20, fits in a
     * byte.
     */
    final byte[] w = new byte[SX * SY * SZ];

    /**
     * x changes fastest, then z, then y. Example: (1,2,3) → (2·128+3)·128+1 = 33153.
     */
    static int ix(int x, int y, int z) { return (y * SZ + z) * SX + x; }

    /**
     * Below the world get reports BEDROCK, which is opaque, so mesh never emits bottom faces at y
     * = 0. Outside the other bounds it reports AIR, so the outer faces of edge chunks and the tops
     * of columns at the ceiling are still meshed.
     */
    int get(int x, int y, int z) {
        if (y < 0) return BEDROCK;
        if (x < 0 || z < 0 || x >= SX || z >= SZ || y >= SY) return AIR;
        return w[ix(x, y, z)];
    }

    /**
     * Out-of-range writes are silently ignored. After the write, the owning chunk is marked dirty.
     */
    void set(int x, int y, int z, int id) {
        if (x < 0 || z < 0 || x >= SX || z >= SZ || y < 0 || y >= SY) return;
        int old = w[ix(x, y, z)];
        w[ix(x, y, z)] = (byte) id;
        int cx = x / CS, cz = z / CS;
        dirty[cz * NCX + cx] = true;
        // A voxel on a chunk border also changes face culling in the neighbouring chunk, so that
        // chunk is marked too. Example: x = 16 gives cx = 1 and x % 16 == 0, so chunk cx 0 is
        // flagged as well.
        if (x % CS == 0 && cx > 0) dirty[cz * NCX + cx - 1] = true;
        if (x % CS == CS - 1 && cx < NCX - 1) dirty[cz * NCX + cx + 1] = true;
        if (z % CS == 0 && cz > 0) dirty[(cz - 1) * NCX + cx] = true;
        if (z % CS == CS - 1 && cz < NCZ - 1) dirty[(cz + 1) * NCX + cx] = true;
        // Writing or removing a light id flags the lamp list for a rescan in render.
        if (id == TORCH || id == CRYSTAL || id == PORTAL || old == TORCH || old == CRYSTAL || old == PORTAL) lightsDirty = true;
    }

    // ---------- gl ----------
    Gl.Shader sh, lineSh;
    /**
     * Atlas texture handle, created by init.
     */
    int tex;
    /**
     * Per-chunk VAO, VBO and vertex count. render skips chunks whose count is zero.
     */
    final int[] cvao = new int[NCX * NCZ], cvbo = new int[NCX * NCZ], ccount = new int[NCX * NCZ];
    /**
     * Chunks whose mesh render must rebuild before drawing. newWorld sets all of them.
     */
    final boolean[] dirty = new boolean[NCX * NCZ];
    /**
     * Kept on the CPU after upload because icon() cuts tile images out of it.
     */
    BufferedImage atlas;

    /**
     * Set once init has built the GL objects; later init calls return at once.
     */
    boolean ready;
    /**
     * Starts true so the first render collects lights.
     */
    boolean lightsDirty = true;
    /**
     * Rebuilt by render when lightsDirty is set, and re-sorted by distance to the eye every frame.
     */
    final ArrayList<float[]> lamps = new ArrayList<>(); // x,y,z,type

    // ---------- player ----------
    final Vector3f pos = new Vector3f(), vel = new Vector3f();
    /**
     * dayT is the fraction of a day in [0,1). health runs 0..10. hurtT counts down from 0.4 after
     * a hit and keeps falling, and regeneration waits for it to pass -4. fallStart is the highest
     * y since leaving the ground. mineT holds accumulated mining seconds.
     */
    float yaw, pitch, dayT = 0.62f, health = 10, hurtT, fallStart, mineT, bob, stepAcc;
    boolean onGround;
    /**
     * Refreshed by the raycast on each play frame. targetN is the empty cell the ray passed
     * through just before the hit, and placement uses it.
     */
    int[] target, targetN;            // hit block, normal
    /**
     * -999 is the "not mining" sentinel, which mineProgress checks.
     */
    int mineX = -999, mineY, mineZ;
    /**
     * Slots 0..8 are the hotbar and 9..35 the backpack; invCnt holds each slot's stack size.
     */
    final int[] invId = new int[36], invCnt = new int[36];
    int sel;
    /**
     * update only simulates in screen 1. drawUi and menu switch between the other screens.
     */
    int screen = 0;                   // 0 menu, 1 play, 2 inventory, 3 win, 4 dead, 5 help, 6 pause
    boolean hasWorld;
    float menuT;
    String msg = "";
    float msgT;
    /**
     * Replaced by newWorld on every new world.
     */
    long seed = 2021;
    boolean leftDown;
    /**
     * Index into RECIPES of the first entry drawn in the crafting panel.
     */
    int craftScroll;
    /**
     * vp = proj × view. It is used for the block shader, the outline shader and frustum culling.
     */
    final Matrix4f proj = new Matrix4f(), view = new Matrix4f(), vp = new Matrix4f();

    /**
     * Integer mixing of the lattice coordinates and the seed; the low 24 bits are divided by
     * 2^24−1, giving a value in [0,1].
     */
    static float hash(int x, int z, long s) {
        long h = x * 374761393L + z * 668265263L + s * 982451653L;
        h = (h ^ (h >>> 13)) * 1274126177L;
        h = (h ^ (h >>> 16));
        return (h & 0xFFFFFF) / 16777215f;
    }
    /**
     * Value noise: the four corner hashes of the cell are blended with smoothstep weights 3t²−2t³,
     * so at integer points the result is exactly that corner's hash and the slope is zero there.
     */
    static float noise(float x, float z, long s) {
        int xi = (int) Math.floor(x), zi = (int) Math.floor(z);
        float xf = x - xi, zf = z - zi;
        float u = xf * xf * (3 - 2 * xf), v = zf * zf * (3 - 2 * zf);
        float a = hash(xi, zi, s), b = hash(xi + 1, zi, s);
        float c = hash(xi, zi + 1, s), d = hash(xi + 1, zi + 1, s);
        return a + (b - a) * u + (c - a) * v + (a - b - c + d) * u * v;
    }
    /**
     * Five octaves, each at 2.03× the frequency and half the amplitude, with the seed offset per
     * octave. The amplitudes sum to 0.96875, so the result stays in [0, 0.97].
     */
    static float fbm(float x, float z, long s) {
        float t = 0, amp = 0.5f;
        // The seed offset s + o stops the octaves from sharing one lattice pattern.
        for (int o = 0; o < 5; o++) { t += noise(x, z, s + o) * amp; x *= 2.03f; z *= 2.03f; amp *= 0.5f; }
        return t;
    }

    // ---------- world generation ----------
    void newWorld() {
        // The height fields read the seed directly, while caves, ores and trees draw from r. All
        // of them are fixed once the seed is chosen.
        seed = System.nanoTime();
        Random r = new Random(seed);
        Arrays.fill(w, (byte) AIR);
        // Columns whose top is at or below sea + 1 become sand. Columns below sea level get air
        // above them and an ice sheet at y = 22.
        int sea = 22;
        for (int x = 0; x < SX; x++)
            for (int z = 0; z < SZ; z++) {
                // The base height is 16 plus up to about 25 from broad low-frequency noise, plus
                // ±3 from finer noise centred on zero.
                float h = 16 + fbm(x * 0.018f, z * 0.018f, seed) * 26
                        + (fbm(x * 0.05f + 50, z * 0.05f, seed + 9) - 0.5f) * 6;
                // border walls
                float edge = Math.min(Math.min(x, SX - 1 - x), Math.min(z, SZ - 1 - z));
                // Raises the ground near the border into a wall: at distance 0 from the edge the
                // height is at least 48, at distance 5 at least 33.
                if (edge < 6) h = Math.max(h, 30 + (6 - edge) * 3);
                // top is clamped to [3, 58] so that each column has room for its layers and trees
                // fit under the ceiling.
                int top = Math.max(3, Math.min(SY - 6, (int) h));
                for (int y = 0; y <= top; y++) {
                    // Layers: y = 0 bedrock, stone up to top−4, then three filler blocks and the
                    // surface block. Example top = 40: stone 1..36, dirt 37..39, snow at 40
                    // because the top is above 38.
                    int b = y == 0 ? BEDROCK : y < top - 3 ? STONE
                            : y < top ? (top <= sea + 1 ? SAND : DIRT)
                            : (top <= sea + 1 ? SAND : (top > 38 ? SNOW : GRASS));
                    w[ix(x, y, z)] = (byte) b;
                }
                // Runs only when top < sea, so ice forms over low basins and never on land.
                for (int y = top + 1; y <= sea; y++) w[ix(x, y, z)] = (byte) (y == sea ? ICE : AIR);
            }
        // caves
        for (int blob = 0; blob < 90; blob++) {
            // Each of the 90 worms starts between y 6 and 26 and picks a random heading, with a
            // flattened vertical component.
            float cx = r.nextFloat() * SX, cy = 6 + r.nextFloat() * 20, cz = r.nextFloat() * SZ;
            float dx = r.nextFloat() - 0.5f, dy = (r.nextFloat() - 0.5f) * 0.3f, dz = r.nextFloat() - 0.5f;
            // Each of 40 steps carves a sphere of radius 1.3..2.6, removing only STONE above y =
            // 1. Surface layers and bedrock survive, and ores are placed after this, so carving
            // never takes them.
            for (int s = 0; s < 40; s++) {
                float rad = 1.3f + r.nextFloat() * 1.3f;
                for (int ox = (int) (cx - rad); ox <= cx + rad; ox++)
                    for (int oy = (int) (cy - rad); oy <= cy + rad; oy++)
                        for (int oz = (int) (cz - rad); oz <= cz + rad; oz++)
                            if ((ox - cx) * (ox - cx) + (oy - cy) * (oy - cy) + (oz - cz) * (oz - cz) < rad * rad
                                    && oy > 1 && get(ox, oy, oz) == STONE) w[ix(ox, oy, oz)] = (byte) AIR;
                // The worm moves 1.5 units along its heading. Only the horizontal heading is
                // jittered afterwards, so the climb or descent rate stays fixed for the whole
                // worm.
                cx += dx * 1.5f; cy += dy * 1.5f; cz += dz * 1.5f;
                dx += (r.nextFloat() - 0.5f) * 0.3f; dz += (r.nextFloat() - 0.5f) * 0.3f;
            }
        }
        // ores
        for (int n = 0; n < 2600; n++) {
            int x = r.nextInt(SX), y = 1 + r.nextInt(34), z = r.nextInt(SZ);
            if (get(x, y, z) == STONE) {
                // Below y 14 there is an 18% chance of vaib ore. If that fails and y < 10, a
                // second draw gives crystal at 6%. Everything else is coal.
                int type = y < 14 && r.nextFloat() < 0.18f ? VAIB_ORE : y < 10 && r.nextFloat() < 0.06f ? CRYSTAL : COAL_ORE;
                // The vein is 5 (coal) or 3 random cells in the 3×3×3 box around the sample. The
                // sampled cell is converted only if an offset lands on it.
                int veins = type == COAL_ORE ? 5 : 3;
                for (int v = 0; v < veins; v++) {
                    int ox = x + r.nextInt(3) - 1, oy = y + r.nextInt(3) - 1, oz = z + r.nextInt(3) - 1;
                    if (get(ox, oy, oz) == STONE) w[ix(ox, oy, oz)] = (byte) type;
                }
            }
        }
        // trees
        for (int n = 0; n < 420; n++) {
            // The 4-block margin keeps the widest leaf layer, radius 3 for the tallest trunk,
            // inside the world.
            int x = 4 + r.nextInt(SX - 8), z = 4 + r.nextInt(SZ - 8);
            // topY ignores leaves, and the GRASS check excludes snow, sand and columns already
            // capped by another tree's canopy.
            int y = topY(x, z);
            if (get(x, y, z) == GRASS) {
                // Trunk height is 5..8 blocks.
                int h = 5 + r.nextInt(4);
                for (int i = 1; i <= h; i++) w[ix(x, y + i, z)] = (byte) LOG;
                for (int ly = 2; ly <= h + 1; ly++) {
                    // Leaf layers run from trunk level 2 to h+1, and their radius shrinks with
                    // height. The |ox|+|oz| ≤ rad+1 test trims the square corners. Example h = 5:
                    // radii 2, 1, 1, 0, 0. Only AIR is replaced, so the trunk stays.
                    int rad = Math.max(0, (h + 1 - ly) / 2);
                    for (int ox = -rad; ox <= rad; ox++)
                        for (int oz = -rad; oz <= rad; oz++)
                            if (Math.abs(ox) + Math.abs(oz) <= rad + 1 && get(x + ox, y + ly, z + oz) == AIR)
                                w[ix(x + ox, y + ly, z + oz)] = (byte) LEAVES;
                }
                // A single leaf block caps the tree.
                if (get(x, y + h + 2, z) == AIR) w[ix(x, y + h + 2, z)] = (byte) LEAVES;
            }
        }
        // Generation writes to w directly instead of going through set(), so every chunk and the
        // light list are flagged wholesale here.
        Arrays.fill(dirty, true);
        Arrays.fill(invId, AIR);
        Arrays.fill(invCnt, 0);
        int[] spawn = spawnSpot();
        // +0.5 centres the player in the column; +1.01 puts the feet just above the ground block
        // so the first collision test starts clear.
        pos.set(spawn[0] + 0.5f, topY(spawn[0], spawn[1]) + 1.01f, spawn[1] + 0.5f);
        // dayT 0.30 shows as 13:12 in timeOfDay.
        vel.zero(); yaw = 0; pitch = -0.1f; health = 10; dayT = 0.30f; sel = 0;
        // fallStart starts at the spawn height so the first landing does no fall damage.
        lightsDirty = true; hasWorld = true; screen = 1; fallStart = pos.y;
        toast("Добро пожаловать в VaibCraft! Добудь дерево (зажми ЛКМ), открой инвентарь — E");
    }

    /**
     * Searches square rings around the map centre, radius 0..39, for a grass, snow or sand column
     * with open sky above and a clear 3×3 area two blocks high. Each larger ring covers the whole
     * square again, so inner cells are rechecked.
     */
    int[] spawnSpot() {
        for (int r = 0; r < 40; r++)
            for (int dx = -r; dx <= r; dx++)
                for (int dz = -r; dz <= r; dz++) {
                    int x = SX / 2 + dx, z = SZ / 2 + dz, y = topY(x, z);
                    int b = get(x, y, z);
                    if (b == GRASS || b == SNOW || b == SAND) {
                        boolean ok = true;
                        // Any block at all above the surface rejects the spot, including leaves
                        // overhead.
                        for (int yy = y + 1; yy < SY; yy++) if (get(x, yy, z) != AIR) { ok = false; break; }
                        for (int ox = -1; ox <= 1 && ok; ox++)
                            for (int oz = -1; oz <= 1; oz++)
                                if (get(x + ox, y + 1, z + oz) != AIR || get(x + ox, y + 2, z + oz) != AIR) ok = false;
                        if (ok) return new int[]{x, z};
                    }
                }
        // The centre column is the fallback when no ring passes.
        return new int[]{SX / 2, SZ / 2};
    }

    /**
     * Returns the highest solid non-leaf block; torches are skipped as non-solid. The loop stops
     * before y = 0, so a column with nothing above bedrock reports 1.
     */
    int topY(int x, int z) {
        for (int y = SY - 1; y > 0; y--) if (solid(get(x, y, z)) && get(x, y, z) != LEAVES) return y;
        return 1;
    }

    // ---------- meshing ----------
    private final float[] buf = new float[CS * SY * CS * 3 * 6 * 7];

    /**
     * Rebuilds and uploads the mesh for chunk c. Each vertex is 7 floats: position, u, v, face
     * shade and emission. The (u, v, shade) triple reaches the shader as aCol, and emission as
     * aEm.
     */
    void mesh(int c) {
        int cx = c % NCX, cz = c / NCX;
        // The shared scratch buffer holds 16·64·16·3·42 floats, room for three 42-float faces per
        // voxel on average. Both emit loops stop adding geometry once six more vertices would not
        // fit.
        float[] b = buf;
        int n = 0;
        // The neighbour order matches the face numbering used by tile, faceCorners and ao.
        int[][] nb = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
        // Fixed directional shading: top 1.0, ±x sides 0.8, ±z sides 0.68, bottom 0.55.
        float[] shade = {0.80f, 0.80f, 1.0f, 0.55f, 0.68f, 0.68f};
        for (int y = 0; y < SY; y++)
            for (int z = cz * CS; z < cz * CS + CS; z++)
                for (int x = cx * CS; x < cx * CS + CS; x++) {
                    int id = w[ix(x, y, z)];
                    if (id == AIR) continue;
                    // Emission makes a block glow in the fragment shader. Values above 0.5
                    // (crystal, torch, portal) also switch off ambient occlusion for that block.
                    float em = id == CRYSTAL ? 1.4f : id == PORTAL ? 2.5f : id == TORCH ? 2.2f : id == VAIB_ORE ? 0.35f : 0f;
                    // torch: two crossed quads
                    if (id == TORCH) {
                        // A torch is drawn as two diagonal quads spanning 0.15..0.85 of the cell,
                        // with the whole tile height (v from 1 at the bottom to 0 at the top) and
                        // full shade.
                        int tt = tile(id, 0);
                        float u0 = tt / 32f, u1 = (tt + 1) / 32f;
                        float[][] pairs = {{x + 0.15f, z + 0.15f, x + 0.85f, z + 0.85f},
                                {x + 0.85f, z + 0.15f, x + 0.15f, z + 0.85f}};
                        for (float[] p : pairs) {
                            if (n + 6 * 7 > b.length) break;
                            float[][] corners = {{p[0], y, p[1], u0, 1}, {p[2], y, p[3], u1, 1},
                                    {p[2], y + 1, p[3], u1, 0}, {p[0], y + 1, p[1], u0, 0}};
                            // The indices 0,1,2 and 0,2,3 split each quad into two triangles.
                            for (int k : new int[]{0, 1, 2, 0, 2, 3})
                                n = put(b, n, corners[k][0], corners[k][1], corners[k][2], corners[k][3], corners[k][4], 1f, em);
                        }
                        continue;
                    }
                    // Six faces, each emitted as two triangles with per-corner AO.
                    for (int f = 0; f < 6; f++) {
                        int nx = x + nb[f][0], ny = y + nb[f][1], nz = z + nb[f][2];
                        int nbId = get(nx, ny, nz);
                        // A face is skipped when the neighbour is opaque, or when it is the same
                        // id as this block. Leaves are the exception: leaf-to-leaf faces are kept
                        // so the inside of a canopy shows through its holes, while glass next to
                        // glass draws no shared face.
                        if (!transparent(nbId) || (nbId == id && id != LEAVES)) continue;
                        // Setting f to 6 ends the face loop for this block when the buffer is
                        // full.
                        if (n + 6 * 7 > b.length) { f = 6; continue; }
                        int t = tile(id, f);
                        // The 0.0005 inset keeps sampling away from the neighbouring tile's edge
                        // in the 512-pixel-wide atlas.
                        float u0 = t / 32f + 0.0005f, u1 = (t + 1) / 32f - 0.0005f;
                        float[][] corners = faceCorners(x, y, z, f);
                        float[] ao = new float[4];
                        // Each corner is darkened by the three cells touching it in front of the
                        // face.
                        for (int k = 0; k < 4; k++) ao[k] = em > 0.5f ? 1f : ao(x, y, z, f, corners[k]);
                        // flip quad split for AO smoothness
                        int[] order = (ao[0] + ao[2] < ao[1] + ao[3]) ? new int[]{1, 2, 3, 1, 3, 0} : new int[]{0, 1, 2, 0, 2, 3};
                        // When corners 0 and 2 are together brighter than 1 and 3, the quad is
                        // split along the 1–3 diagonal instead. This keeps the darker corners on a
                        // shared edge so the interpolation does not show a bright or dark crease.
                        for (int k : order) {
                            // Corners 0 and 3 take the left tile edge and 1 and 2 the right.
                            // Corners 0 and 1 take v = 1, the bottom of the image, and 2 and 3
                            // take v = 0.
                            float u = (k == 0 || k == 3) ? u0 : u1, v = k < 2 ? 1f : 0f;
                            n = put(b, n, corners[k][0], corners[k][1], corners[k][2], u, v, shade[f] * ao[k], em);
                        }
                    }
                }
        // upload
        glBindVertexArray(cvao[c]);
        // Each rebuild replaces the whole VBO. At least 7 floats are allocated so an empty chunk
        // still gets a valid buffer, and its ccount of 0 makes render skip it.
        glBindBuffer(GL_ARRAY_BUFFER, cvbo[c]);
        FloatBuffer fb = BufferUtils.createFloatBuffer(Math.max(n, 7));
        fb.put(b, 0, n).flip();
        glBufferData(GL_ARRAY_BUFFER, fb, GL_DYNAMIC_DRAW);
        // The stride is 28 bytes. Attribute 0 is position, attribute 2 is (u, v, shade) at byte
        // 12, and attribute 3 is emission at byte 24.
        glEnableVertexAttribArray(0); glVertexAttribPointer(0, 3, GL_FLOAT, false, 7 * 4, 0);
        glEnableVertexAttribArray(2); glVertexAttribPointer(2, 3, GL_FLOAT, false, 7 * 4, 3 * 4);
        glEnableVertexAttribArray(3); glVertexAttribPointer(3, 1, GL_FLOAT, false, 7 * 4, 6 * 4);
        glBindVertexArray(0);
        // The vertex count for glDrawArrays; clearing dirty here stops render from rebuilding this
        // chunk again.
        ccount[c] = n / 7;
        dirty[c] = false;
    }

    /**
     * Writes one 7-float vertex at offset n and returns the next free offset.
     */
    private static int put(float[] b, int n, float x, float y, float z, float u, float v, float sh, float em) {
        b[n++] = x; b[n++] = y; b[n++] = z; b[n++] = u; b[n++] = v; b[n++] = sh; b[n++] = em; return n;
    }

    /**
     * For each face, corners 0→1 form the edge that mesh gives v = 1 and 2→3 the edge with v = 0,
     * so textures stand upright on side faces.
     */
    private static float[][] faceCorners(int x, int y, int z, int f) {
        return switch (f) {
            case 0 -> new float[][]{{x + 1, y, z + 1}, {x + 1, y, z}, {x + 1, y + 1, z}, {x + 1, y + 1, z + 1}};
            case 1 -> new float[][]{{x, y, z}, {x, y, z + 1}, {x, y + 1, z + 1}, {x, y + 1, z}};
            case 2 -> new float[][]{{x, y + 1, z + 1}, {x + 1, y + 1, z + 1}, {x + 1, y + 1, z}, {x, y + 1, z}};
            case 3 -> new float[][]{{x, y, z}, {x + 1, y, z}, {x + 1, y, z + 1}, {x, y, z + 1}};
            case 4 -> new float[][]{{x, y, z + 1}, {x + 1, y, z + 1}, {x + 1, y + 1, z + 1}, {x, y + 1, z + 1}};
            default -> new float[][]{{x + 1, y, z}, {x, y, z}, {x, y + 1, z}, {x + 1, y + 1, z}};
        };
    }

    /**
     * Looks at the cell in front of the face and, toward this corner, its two edge neighbours and
     * the diagonal. If both edge neighbours are occluders the corner is fully shaded (3)
     * regardless of the diagonal. Result = 1 − 0.18·occ: 0 → 1.0, 1 → 0.82, 2 → 0.64, 3 → 0.46.
     */
    private float ao(int x, int y, int z, int f, float[] c) {
        int[][] nb = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
        int nx = x + nb[f][0], ny = y + nb[f][1], nz = z + nb[f][2];
        // Each axis sign says on which side of the block centre the corner lies, so the neighbours
        // are picked toward that corner.
        int sx = c[0] > x + 0.5f ? 1 : -1, sy = c[1] > y + 0.5f ? 1 : -1, sz = c[2] > z + 0.5f ? 1 : -1;
        int s1, s2, cr;
        if (nb[f][0] != 0) { s1 = op(nx, ny + sy, nz); s2 = op(nx, ny, nz + sz); cr = op(nx, ny + sy, nz + sz); }
        else if (nb[f][1] != 0) { s1 = op(nx + sx, ny, nz); s2 = op(nx, ny, nz + sz); cr = op(nx + sx, ny, nz + sz); }
        else { s1 = op(nx + sx, ny, nz); s2 = op(nx, ny + sy, nz); cr = op(nx + sx, ny + sy, nz); }
        int occ = (s1 == 1 && s2 == 1) ? 3 : (s1 + s2 + cr);
        return 1f - occ * 0.18f;
    }

    /**
     * An occluder for AO is any solid block except glass and leaves, so see-through blocks do not
     * darken corners.
     */
    private int op(int x, int y, int z) {
        int id = get(x, y, z);
        return solid(id) && id != GLASS && id != LEAVES ? 1 : 0;
    }

    // ---------- gameplay ----------
    void toast(String s) { msg = s; msgT = 4.5f; }

    /**
     * Order per play frame: day clock, look, horizontal velocity, gravity and jump, per-axis
     * movement, landing and fall damage, regeneration, the look raycast, then mining, which uses
     * the fresh target.
     */
    void update(float dt, boolean w, boolean a, boolean s, boolean d, boolean jump, boolean sprint,
                float mdx, float mdy, float sens, Synth ss) {
        // These timers run on every screen, so toasts and the hurt flash keep fading in menus.
        menuT += dt; msgT -= dt; hurtT -= dt;
        // Outside play nothing is simulated, but the main menu still advances the day when a world
        // exists.
        if (screen != 1) { if (screen == 0 && hasWorld) dayT += dt / 600f; return; }
        // dt/600 makes one full day take 600 seconds.
        dayT += dt / 600f; if (dayT > 1) dayT -= 1;

        final float g = 26f, jumpV = 8.4f, speed = 4.3f, run = 5.6f;
        // Mouse deltas are scaled by a factor that never drops below 0.3, even when sens is 0.
        yaw -= mdx * 0.0022f * (0.3f + sens * 2.4f);
        // Pitch is clamped to ±1.55 rad, just short of vertical, so the look-at matrix with a +y
        // up vector never degenerates.
        pitch = Math.max(-1.55f, Math.min(1.55f, pitch - mdy * 0.0022f * (0.3f + sens * 2.4f)));
        Vector3f fwd = new Vector3f((float) Math.sin(yaw), 0, (float) Math.cos(yaw));
        // A horizontal vector perpendicular to the facing direction; A adds it and D subtracts it.
        Vector3f left = new Vector3f(fwd.z, 0, -fwd.x);
        Vector3f move = new Vector3f();
        if (w) move.add(fwd); if (s) move.sub(fwd); if (a) move.add(left); if (d) move.sub(left);
        // Normalising first keeps diagonal movement at the same speed as straight movement.
        if (move.lengthSquared() > 0) move.normalize().mul(sprint ? run : speed);
        float ctrl = onGround ? 12f : 3f;
        // Velocity moves a fraction dt·ctrl of the way to the target each frame. Example: dt =
        // 1/60 on the ground closes 20% of the gap; in the air only 5%.
        vel.x += (move.x - vel.x) * Math.min(1, dt * ctrl); vel.z += (move.z - vel.z) * Math.min(1, dt * ctrl);
        // Gravity is 26 units/s², and the fall speed is capped at 40.
        vel.y -= g * dt; if (vel.y < -40) vel.y = -40;
        boolean wasAirBefore = !onGround;
        if (jump && onGround) { vel.y = jumpV; onGround = false; }
        // single-axis move + collision
        // onGround is cleared and set again only by a blocked downward move in this frame.
        onGround = false;
        // x, z and y are tried separately, so blocking on one axis still lets the player slide
        // along the others.
        moveAxis(0, vel.x * dt); moveAxis(2, vel.z * dt);
        // Any blocked vertical move stops vertical velocity, which ends a jump at a ceiling; only
        // a blocked downward move sets onGround.
        if (!moveAxis(1, vel.y * dt)) { if (vel.y < 0) onGround = true; vel.y = 0; }
        // On the frame the player leaves the ground, the fall is measured from this height.
        if (!onGround && !wasAirBefore) fallStart = pos.y;
        if (onGround && wasAirBefore) {
            float fall = fallStart - pos.y;
            // Falls over 4 blocks hurt by fall − 3.5. Example: a 6-block drop costs 2.5 health.
            if (fall > 4.0f) damage((fall - 3.5f) * 1.0f, ss);
            ss.crunch();
        }
        // While rising, fallStart follows the player up, so after a jump the fall is measured from
        // the peak.
        if (!onGround && pos.y > fallStart) fallStart = pos.y;
        // Dropping below y = −10 deals 100 damage, which always reaches the death screen.
        if (pos.y < -10) damage(100, ss);
        if (onGround && move.lengthSquared() > 0) {
            stepAcc += dt * (sprint ? run : speed); bob += dt * 9;
            if (stepAcc > 1.7f) { stepAcc = 0; ss.step(); }
        }
        // Health regenerates at 0.25 per second once hurtT is below −4, that is 4.4 seconds after
        // the last hit.
        if (health < 10 && hurtT < -4) health = Math.min(10, health + dt * 0.25f);

        // raycast (DDA)
        Vector3f eye = new Vector3f(pos).add(0, 1.62f, 0);
        // The eye is 1.62 above the feet, and dir is a unit vector, so DDA distances are in
        // blocks.
        Vector3f dir = dir();
        target = null; targetN = null;
        float px = eye.x, py = eye.y, pz = eye.z;
        // Grid traversal: tMax* is the ray distance to the next cell boundary on each axis, and
        // td* is the distance needed to cross one whole cell. Each step enters the nearest
        // boundary, and stepping stops past a reach of 5.5.
        int bx = (int) Math.floor(px), by = (int) Math.floor(py), bz = (int) Math.floor(pz);
        int stepX = dir.x > 0 ? 1 : -1, stepY = dir.y > 0 ? 1 : -1, stepZ = dir.z > 0 ? 1 : -1;
        float tMaxX = intBound(px, dir.x), tMaxY = intBound(py, dir.y), tMaxZ = intBound(pz, dir.z);
        // A zero direction component gives an infinite step here, and intBound returns
        // Float.MAX_VALUE for that axis, so that axis is never chosen.
        float tdX = stepX / dir.x, tdY = stepY / dir.y, tdZ = stepZ / dir.z;
        int[] prev = {bx, by, bz};
        for (int i = 0; i < 64; i++) {
            // The first non-AIR cell, torches included, becomes the target. If the eye itself is
            // inside a block, targetN equals target.
            if (get(bx, by, bz) != AIR) { target = new int[]{bx, by, bz}; targetN = prev; break; }
            prev = new int[]{bx, by, bz};
            if (tMaxX < tMaxY && tMaxX < tMaxZ) { if (tMaxX > 5.5f) break; bx += stepX; tMaxX += tdX; }
            else if (tMaxY < tMaxZ) { if (tMaxY > 5.5f) break; by += stepY; tMaxY += tdY; }
            else { if (tMaxZ > 5.5f) break; bz += stepZ; tMaxZ += tdZ; }
        }
        // mining
        if (leftDown && target != null) {
            // Aiming at a different block restarts progress from zero.
            if (target[0] != mineX || target[1] != mineY || target[2] != mineZ) {
                mineX = target[0]; mineY = target[1]; mineZ = target[2]; mineT = 0;
            }
            int id = get(mineX, mineY, mineZ);
            float hard = hardness(id);
            if (hard > 0) {
                int tier = tier();
                float speedMul = 1f;
                boolean needs = needTier(id) > 0;
                // Blocks that need a pick mine at a quarter speed by hand. Example: stone (5 s)
                // takes 20 s by hand and about 2.27 s with a stone pick (×2.2). Wood blocks get
                // ×1.6 with any pick.
                if (needs) speedMul = tier == 0 ? 0.25f : tier == 1 ? 1.3f : tier == 2 ? 2.2f : 3.6f;
                else if (id == LOG || id == PLANKS || id == BENCH) speedMul = tier > 0 ? 1.6f : 1f;
                float prevT = mineT; mineT += dt * speedMul;
                // A crunch sound plays each time mineT crosses a multiple of 1/6 second.
                if ((int) (mineT * 6) != (int) (prevT * 6)) ss.crunch();
                // The block is always removed here, and a drop is given only when the tool tier is
                // high enough. Tier 1 names the wooden pick in the message and tier 2 the stone
                // one.
                if (mineT >= hard) {
                    set(mineX, mineY, mineZ, AIR);
                    if (tier >= needTier(id)) { int dr = drop(id); if (dr != AIR) give(dr, 1); }
                    else toast("Нужна " + (needTier(id) == 1 ? "деревянная" : "каменная") + " кирка или лучше");
                    // Progress resets after a break, so the next block starts from zero.
                    ss.pop(); mineT = 0; mineX = -999;
                }
            }
        } else { mineT = 0; mineX = -999; }
    }

    /**
     * Fraction 0..1 for the HUD mining bar; 0 when not mining or the block is unbreakable.
     */
    float mineProgress() {
        if (mineX == -999) return 0;
        float h = hardness(get(mineX, mineY, mineZ));
        return h > 0 ? Math.min(1, mineT / h) : 0;
    }

    /**
     * Setting hurtT to 0.4 starts the red flash and restarts the regeneration delay. Health at or
     * below 0 is pinned to 0 and switches to the death screen.
     */
    void damage(float amount, Synth ss) {
        health -= amount; hurtT = 0.4f; ss.honk();
        if (health <= 0) { health = 0; screen = 4; }
    }

    /**
     * Uses the same spawn search as a new world; fallStart is reset so the respawn landing does no
     * damage.
     */
    void respawn() {
        int[] s = spawnSpot();
        pos.set(s[0] + 0.5f, topY(s[0], s[1]) + 1.01f, s[1] + 0.5f);
        vel.zero(); health = 10; screen = 1; fallStart = pos.y;
        // Only backpack slots 9..35 are cleared; the hotbar keeps its items.
        for (int i = 9; i < 36; i++) { invId[i] = AIR; invCnt[i] = 0; }
        toast("Ты возродился. Вещи из рюкзака потеряны, хотбар остался");
    }

    /**
     * Unit look vector; with yaw 0 and pitch 0 it points along +z.
     */
    Vector3f dir() {
        return new Vector3f((float) (Math.sin(yaw) * Math.cos(pitch)), (float) Math.sin(pitch),
                (float) (Math.cos(yaw) * Math.cos(pitch)));
    }

    /**
     * Ray distance to the next integer boundary along one axis. Example: s = 2.3, ds = 0.5 gives
     * (3−2.3)/0.5 = 1.4; ds = −0.5 gives 0.3/0.5 = 0.6.
     */
    private static float intBound(float s, float ds) {
        if (ds == 0) return Float.MAX_VALUE;
        return ds > 0 ? ((float) Math.floor(s) + 1 - s) / ds : (s - (float) Math.floor(s)) / -ds;
    }

    /**
     * Applies the whole delta on one axis, or none of it. It returns false when the move collides,
     * after restoring the position.
     */
    private boolean moveAxis(int axis, float delta) {
        if (delta == 0) return true;
        float old = axis == 0 ? pos.x : axis == 1 ? pos.y : pos.z;
        if (axis == 0) pos.x += delta; else if (axis == 1) pos.y += delta; else pos.z += delta;
        if (collides()) {
            if (axis == 0) pos.x = old; else if (axis == 1) pos.y = old; else pos.z = old;
            // falling: snap down onto the block boundary just below the old position
            if (axis == 1 && delta < 0) {
                // A blocked fall tries to put the feet just above the nearest whole-block level
                // below the old position, so the player lands flush. Example: old 5.3, delta −0.5
                // gives 5.0001, which lies inside the move range, so it is used unless that spot
                // also collides.
                float top = (float) Math.floor(old) + 0.0001f;
                if (top < old && top > old + delta) { pos.y = top; if (collides()) pos.y = old; }
            }
            return false;
        }
        return true;
    }

    /**
     * The player box is 0.6 wide and 1.79 tall, standing on pos. Every cell it overlaps is tested,
     * and cells outside the horizontal bounds count as solid, forming an invisible wall at the map
     * edge.
     */
    private boolean collides() {
        float r = 0.3f, h = 1.79f;
        for (int x = (int) Math.floor(pos.x - r); x <= (int) Math.floor(pos.x + r); x++)
            for (int y = (int) Math.floor(pos.y); y <= (int) Math.floor(pos.y + h); y++)
                for (int z = (int) Math.floor(pos.z - r); z <= (int) Math.floor(pos.z + r); z++)
                    if (solid(get(x, y, z)) || x < 0 || z < 0 || x >= SX || z >= SZ) return true;
        return false;
    }

    /**
     * Right click opens the crafting screen on a bench or furnace and the win screen on a portal.
     * Otherwise it places the selected block into the air cell in front of the hit face.
     */
    void rightClick(Synth ss) {
        if (screen != 1 || target == null) return;
        int id = get(target[0], target[1], target[2]);
        if (id == BENCH || id == FURNACE) { screen = 2; return; }
        if (id == PORTAL) { screen = 3; return; }
        int item = invId[sel];
        if (isBlock(item) && invCnt[sel] > 0 && targetN != null) {
            int x = targetN[0], y = targetN[1], z = targetN[2];
            if (get(x, y, z) != AIR) return;
            set(x, y, z, item);
            // The block is written first so collides() can test it; if it overlaps the player it
            // is removed again. Both writes go through set, so the chunk gets rebuilt either way.
            if (collides() && item != TORCH) { set(x, y, z, AIR); return; }
            // An emptied slot goes back to AIR so that give() can reuse it.
            invCnt[sel]--; if (invCnt[sel] == 0) invId[sel] = AIR;
            ss.pop();
            // Placing a portal also wins the game at once.
            if (item == PORTAL) screen = 3;
        }
    }

    /**
     * First adds to an existing stack of the same id that holds fewer than 64 (tools never merge),
     * otherwise takes the first empty slot. It returns false when neither exists; the callers here
     * ignore the result.
     */
    boolean give(int id, int n) {
        for (int i = 0; i < 36; i++) if (invId[i] == id && invCnt[i] < 64 && !isTool(id)) { invCnt[i] += n; return true; }
        for (int i = 0; i < 36; i++) if (invId[i] == AIR) { invId[i] = id; invCnt[i] = n; return true; }
        return false;
    }

    static boolean isTool(int id) { return id >= PICK_WOOD; }

    /**
     * Total of this id across all slots, used by canCraft.
     */
    int count(int id) {
        int c = 0;
        for (int i = 0; i < 36; i++) if (invId[i] == id) c += invCnt[i];
        return c;
    }

    /**
     * Takes from slot 35 downward, so backpack stacks are used before hotbar ones. Callers check
     * counts with canCraft first.
     */
    void take(int id, int n) {
        for (int i = 35; i >= 0 && n > 0; i--) if (invId[i] == id) {
            int take = Math.min(n, invCnt[i]); invCnt[i] -= take; n -= take;
            if (invCnt[i] == 0) invId[i] = AIR;
        }
    }

    /**
     * Searches a 9×6×9 box around the feet cell: x and z ±4, y from −2 to +3.
     */
    boolean near(int id) {
        int px = (int) pos.x, py = (int) pos.y, pz = (int) pos.z;
        for (int x = px - 4; x <= px + 4; x++)
            for (int y = py - 2; y <= py + 3; y++)
                for (int z = pz - 4; z <= pz + 4; z++)
                    if (get(x, y, z) == id) return true;
        return false;
    }

    /**
     * A recipe needs its station nearby and every listed count in the inventory. The last line
     * also rejects recipes whose first count is zero, which hides the placeholder entry.
     */
    boolean canCraft(Recipe r) {
        if (r.station == 1 && !near(BENCH)) return false;
        if (r.station == 2 && !near(FURNACE)) return false;
        for (int i = 0; i < r.in.length; i += 2) if (r.in[i + 1] > 0 && count(r.in[i]) < r.in[i + 1]) return false;
        return r.in.length > 0 && r.in[1] > 0;
    }

    void craft(Recipe r, Synth ss) {
        if (!canCraft(r)) return;
        // Ingredients are removed before the output is added, so a slot freed by the inputs can
        // take the result.
        for (int i = 0; i < r.in.length; i += 2) take(r.in[i], r.in[i + 1]);
        give(r.out, r.outN);
        ss.coin();
        toast("Создано: " + name(r.out) + (r.outN > 1 ? " ×" + r.outN : ""));
    }

    // ---------- render ----------
    void render(int W, int H, float t) {
        // Every dirty chunk is rebuilt before drawing, so a new world triggers all 64 rebuilds in
        // one frame.
        for (int c = 0; c < dirty.length; c++) if (dirty[c]) mesh(c);
        // A full scan of the world. Torches and portals are always added, while crystals are added
        // only while the list holds fewer than 400 lights. Each light sits 0.7 above its cell's
        // base.
        if (lightsDirty) {
            lamps.clear();
            for (int y = 0; y < SY; y++)
                for (int z = 0; z < SZ; z++)
                    for (int x = 0; x < SX; x++) {
                        int id = w[ix(x, y, z)];
                        if (id == TORCH || id == PORTAL || (id == CRYSTAL && lamps.size() < 400))
                            lamps.add(new float[]{x + 0.5f, y + 0.7f, z + 0.5f, id});
                    }
            lightsDirty = false;
        }
        float sun = sunLight();
        Vector3f sky = skyColor();
        // The sky colour is raised to gamma 2.2 and scaled by 1.2, the same conversion the
        // fragment shader uses for fog, so distant terrain fades into the clear colour.
        glClearColor((float) Math.pow(sky.x, 2.2) * 1.2f, (float) Math.pow(sky.y, 2.2) * 1.2f,
                (float) Math.pow(sky.z, 2.2) * 1.2f, 1);
        glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);

        // Head bob adds sin(bob)·0.04 to the eye height, but only while standing on ground.
        Vector3f eye = new Vector3f(pos).add(0, 1.62f + (float) Math.sin(bob) * 0.04f * (onGround ? 1 : 0), 0);
        if (screen == 0) { // orbiting menu camera
            // The menu camera circles the map centre at radius 30 and height 48, turning 0.05
            // rad/s (about 126 s per lap), and looks at (64, 30, 64).
            float a = menuT * 0.05f;
            eye.set(SX / 2f + (float) Math.sin(a) * 30, 48, SZ / 2f + (float) Math.cos(a) * 30);
        }
        Vector3f lookC = screen == 0 ? new Vector3f(SX / 2f, 30, SZ / 2f) : new Vector3f(eye).add(dir());
        // 70° vertical field of view, near plane 0.05, far plane 300.
        proj.setPerspective((float) Math.toRadians(70), (float) W / H, 0.05f, 300f);
        view.setLookAt(eye, lookC, new Vector3f(0, 1, 0));
        // JOML's mul(right, dest) stores proj × view in vp and leaves proj unchanged.
        proj.mul(view, vp);

        // 16 nearest point lights
        lamps.sort((a, b) -> Float.compare(eye.distanceSquared(a[0], a[1], a[2]), eye.distanceSquared(b[0], b[1], b[2])));
        // Only the 16 nearest lights are sent, matching the uLPos[16] and uLCol[16] arrays in the
        // fragment shader.
        int nl = Math.min(16, lamps.size());
        float[] lp = new float[48], lc = new float[48];
        for (int i = 0; i < nl; i++) {
            float[] L = lamps.get(i);
            lp[i * 3] = L[0]; lp[i * 3 + 1] = L[1]; lp[i * 3 + 2] = L[2];
            boolean torch = L[3] == TORCH;
            // Torches flicker ±12% at 13 rad/s, with a phase offset by their position in the
            // sorted list.
            float flick = torch ? 1f + 0.12f * (float) Math.sin(t * 13 + i * 3) : 1f;
            // Torches are warm (1, 0.65, 0.3) and crystals and portals violet (0.6, 0.25, 1), both
            // scaled by 3.
            lc[i * 3] = (torch ? 1.0f : 0.6f) * flick * 3f;
            lc[i * 3 + 1] = (torch ? 0.65f : 0.25f) * flick * 3f;
            lc[i * 3 + 2] = (torch ? 0.30f : 1.0f) * flick * 3f;
        }

        // Culling is off, so both sides of the torch quads draw and face winding does not matter.
        glEnable(GL_DEPTH_TEST); glDisable(GL_CULL_FACE); glDisable(GL_BLEND);
        sh.use();
        sh.set("uVP", vp); sh.set("uCam", eye);
        sh.set("uSun", sun); sh.set("uSky", sky);
        sh.set("uNumL", nl); sh.set3v("uLPos", lp); sh.set3v("uLCol", lc);
        glActiveTexture(GL_TEXTURE0); glBindTexture(GL_TEXTURE_2D, tex);
        sh.set("uTex", 0);
        // Each chunk is tested as a full-height box from y 0 to SY against the frustum of vp.
        FrustumIntersection fr = new FrustumIntersection(vp);
        for (int c = 0; c < cvao.length; c++) {
            if (ccount[c] == 0) continue;
            float ccx = (c % NCX) * CS + CS / 2f, ccz = (c / NCX) * CS + CS / 2f;
            // Chunks wholly outside the view are skipped; empty chunks were already skipped above.
            if (!fr.testAab(ccx - CS / 2f, 0, ccz - CS / 2f, ccx + CS / 2f, SY, ccz + CS / 2f)) continue;
            glBindVertexArray(cvao[c]);
            glDrawArrays(GL_TRIANGLES, 0, ccount[c]);
        }

        // target outline
        glDisable(GL_CULL_FACE);
        if (screen == 1 && target != null) {
            // The box grows by 0.002 on every side so its lines sit just outside the block faces
            // and are not hidden by them.
            float x = target[0], y = target[1], z = target[2], e = 0.002f;
            float[] v = {x - e, y - e, z - e, x + 1 + e, y + 1 + e, z + 1 + e}; // min x,y,z then max x,y,z
            // 12 edges, each as two corners given by indices into v
            int[][] edges = {{0, 1, 2, 3, 1, 2}, {0, 1, 2, 0, 4, 2}, {0, 1, 2, 0, 1, 5}, {3, 4, 5, 0, 4, 5},
                    {3, 4, 5, 3, 1, 5}, {3, 4, 5, 3, 4, 2}, {3, 1, 2, 3, 4, 2}, {3, 1, 2, 3, 1, 5}, {0, 4, 2, 3, 4, 2},
                    {0, 4, 2, 0, 4, 5}, {0, 1, 5, 3, 1, 5}, {0, 1, 5, 0, 4, 5}};
            // 12 edges × 2 corners × 3 floats = 72. Each edges entry holds six indices into v;
            // {0,1,2,3,1,2} is (minX,minY,minZ) → (maxX,minY,minZ).
            float[] outline = new float[72];
            int k = 0;
            for (int[] edge : edges) for (int j = 0; j < 6; j++) outline[k++] = v[edge[j]];
            // The outline uses its own VAO and VBO and re-uploads the 24 line vertices every
            // frame.
            glBindVertexArray(lineVao); glBindBuffer(GL_ARRAY_BUFFER, lineVbo);
            FloatBuffer fb = BufferUtils.createFloatBuffer(outline.length); fb.put(outline).flip();
            glBufferData(GL_ARRAY_BUFFER, fb, GL_DYNAMIC_DRAW);
            glEnableVertexAttribArray(0); glVertexAttribPointer(0, 3, GL_FLOAT, false, 12, 0);
            lineSh.use(); lineSh.set("uVP", vp);
            glDrawArrays(GL_LINES, 0, outline.length / 3);
        }
        glBindVertexArray(0);
    }

    /**
     * Brightness = 0.25 + 1.4·sin(2π·dayT), clamped to [0.06, 1]. dayT 0.25 gives 1.65, clamped to
     * 1; dayT 0.75 gives −1.15, clamped to 0.06. It is full whenever the sine is at least about
     * 0.536.
     */
    float sunLight() {
        float a = (float) Math.sin(dayT * Math.PI * 2);
        return Math.max(0.06f, Math.min(1f, 0.25f + a * 1.4f));
    }

    /**
     * Below brightness 0.4 the colour goes from night to dusk over 0.06..0.4; above that, from
     * dusk to day over 0.4..1. Example: 0.7 is halfway between dusk and day.
     */
    Vector3f skyColor() {
        float s = sunLight();
        Vector3f night = new Vector3f(0.02f, 0.015f, 0.06f), day = new Vector3f(0.42f, 0.62f, 0.95f);
        Vector3f dusk = new Vector3f(0.45f, 0.2f, 0.55f);
        // lerp writes into a new vector, so the night, dusk and day constants stay unchanged.
        if (s < 0.4f) return night.lerp(dusk, (s - 0.06f) / 0.34f, new Vector3f());
        return dusk.lerp(day, (s - 0.4f) / 0.6f, new Vector3f());
    }

    // ---------- UI ----------
    final HashMap<Integer, BufferedImage> icons = new HashMap<>();

    /**
     * 32×32 icons are cached per id. Blocks are drawn as an isometric cube from the atlas top
     * (face 2), front (face 4) and right (face 0) tiles, mapped through shear transforms, with the
     * right face darkened. Other items are drawn with vector shapes.
     */
    BufferedImage icon(int id) {
        return icons.computeIfAbsent(id, k -> {
            BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            Ui.hints(g);
            if (isBlock(k)) {
                // Tile t lies at x = t·16 in the single-row atlas.
                BufferedImage top = atlas.getSubimage(tile(k, 2) * 16, 0, 16, 16);
                BufferedImage left = atlas.getSubimage(tile(k, 4) * 16, 0, 16, 16);
                BufferedImage right = atlas.getSubimage(tile(k, 0) * 16, 0, 16, 16);
                // Nearest-neighbour sampling keeps the 16-pixel tiles sharp when sheared up to
                // icon size.
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
                AffineTransform at = g.getTransform();
                g.setTransform(new AffineTransform(1, 0.5, -1, 0.5, 16, 1)); g.drawImage(top, 0, 0, 15, 15, null);
                g.setTransform(new AffineTransform(1, 0.5, 0, 1, 1, 8.5)); g.drawImage(left, 0, 0, 15, 16, null);
                g.setTransform(new AffineTransform(1, -0.5, 0, 1, 16, 16)); g.drawImage(right, 0, 0, 15, 16, null);
                g.setTransform(at);
                // Translucent black over the right face makes the cube look lit from the left.
                g.setColor(new Color(0, 0, 0, 60));
                g.fill(new Polygon(new int[]{16, 31, 31, 16}, new int[]{16, 8, 24, 32}, 4));
            } else {
                g.setStroke(new BasicStroke(4, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                // Used only for the pick head; pick colours go by tier.
                Color head = k == PICK_WOOD ? new Color(0xA0703A) : k == PICK_STONE ? new Color(0x8A8F99) : new Color(0xB066FF);
                switch (k) {
                    case STICK -> { g.setColor(new Color(0x7A5228)); g.drawLine(8, 26, 24, 6); }
                    case COAL -> { g.setColor(new Color(0x1C1C22)); g.fillOval(7, 8, 18, 16); g.setColor(new Color(0x4A4A55)); g.fillOval(11, 11, 6, 5); }
                    case INGOT -> { g.setColor(new Color(0x9B40FF)); g.fill(new Polygon(new int[]{4, 22, 28, 10}, new int[]{20, 20, 12, 12}, 4));
                        g.setColor(new Color(0xD9A8FF)); g.fill(new Polygon(new int[]{10, 28, 28, 10}, new int[]{12, 12, 14, 14}, 4)); }
                    default -> {
                        g.setColor(new Color(0x7A5228)); g.drawLine(8, 27, 22, 9);
                        g.setColor(head); g.setStroke(new BasicStroke(5, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                        g.draw(new QuadCurve2D.Float(9, 8, 20, 2, 29, 15));
                    }
                }
            }
            // The Graphics2D is disposed before the image is cached.
            g.dispose();
            return img;
        });
    }

    /**
     * Slot index of the item being carried in the inventory screen, or −1 when nothing is held.
     */
    int dragFrom = -1;

    /** Returns true if the app should exit to Windows. */
    boolean drawUi(Graphics2D g, Ui ui, Synth ss) {
        // Returns true only from the exit buttons on the win and pause screens or in the main
        // menu; every other path returns false.
        int W = ui.W, H = ui.H; float S = ui.S;
        if (screen == 0 || screen == 5) return menu(g, ui, ss);
        // The HUD also draws under the inventory screen, which is painted on top of it afterwards.
        if (screen == 1 || screen == 2) {
            // crosshair
            g.setColor(new Color(255, 255, 255, 200));
            g.fill(new Rectangle2D.Float(W / 2f - 10 * S, H / 2f - 1.5f * S, 20 * S, 3 * S));
            g.fill(new Rectangle2D.Float(W / 2f - 1.5f * S, H / 2f - 10 * S, 3 * S, 20 * S));
            // hotbar
            float sz = 62 * S, sx = W / 2f - sz * 4.5f, sy = H - sz - 20 * S;
            // The hotbar is nine slots of 62·S, centred because it starts 4.5 slot widths left of
            // the screen centre.
            g.setColor(new Color(10, 6, 20, 170));
            g.fill(new RoundRectangle2D.Float(sx - 6 * S, sy - 6 * S, sz * 9 + 12 * S, sz + 12 * S, 14 * S, 14 * S));
            for (int i = 0; i < 9; i++) slot(g, ui, sx + i * sz, sy, sz, i, i == sel);
            ui.textC(g, invId[sel] != AIR ? name(invId[sel]) : "", W / 2f, sy - 16 * S, 16, 1, Color.WHITE);
            // health hearts
            for (int i = 0; i < 10; i++) {
                float hx = sx + i * 22 * S, hy = sy - 50 * S;
                // Each heart is filled by the part of health above its index. Example: health 6.5
                // fills hearts 0..5, half of heart 6, and leaves 7..9 empty.
                float fill = Math.max(0, Math.min(1, health - i));
                g.setColor(new Color(40, 20, 50));
                ui.diamond(g, hx + 9 * S, hy, 8 * S);
                if (fill > 0) {
                    g.setColor(new Color(0xFF4D8D));
                    Shape clip = g.getClip();
                    // The clip shows only the filled fraction of the inner heart; the old clip is
                    // restored right after.
                    g.clip(new Rectangle2D.Float(hx, hy - 12 * S, 18 * S * fill, 24 * S));
                    ui.diamond(g, hx + 9 * S, hy, 7 * S);
                    g.setClip(clip);
                }
            }
            // mining bar
            float mp = mineProgress();
            if (mp > 0) {
                g.setColor(new Color(0, 0, 0, 140));
                g.fill(new RoundRectangle2D.Float(W / 2f - 50 * S, H / 2f + 26 * S, 100 * S, 8 * S, 8 * S, 8 * S));
                g.setColor(new Color(0xB066FF));
                g.fill(new RoundRectangle2D.Float(W / 2f - 50 * S, H / 2f + 26 * S, 100 * S * mp, 8 * S, 8 * S, 8 * S));
            }
            // top info
            ui.text(g, "VaibCraft · " + timeOfDay() + " · E — инвентарь и крафт · ПКМ — поставить/открыть · Esc — меню", 20 * S, 32 * S, 14, 0, new Color(255, 255, 255, 190));
            // The red flash fades linearly from alpha 120 at hurtT 0.4 to nothing at 0.
            if (hurtT > 0) { g.setColor(new Color(255, 0, 60, (int) (120 * hurtT / 0.4f))); g.fillRect(0, 0, W, H); }
            if (msgT > 0) {
                float tw = ui.tw(g, msg, 17, 1) + 40 * S;
                // The toast is fully opaque until its last second, then fades with msgT.
                g.setColor(new Color(10, 6, 20, (int) (200 * Math.min(1, msgT))));
                g.fill(new RoundRectangle2D.Float(W / 2f - tw / 2, 70 * S, tw, 44 * S, 22 * S, 22 * S));
                ui.textC(g, msg, W / 2f, 98 * S, 17, 1, new Color(255, 255, 255, (int) (255 * Math.min(1, msgT))));
            }
        }
        if (screen == 2) inventory(g, ui, ss);
        if (screen == 3) {
            g.setPaint(new GradientPaint(0, 0, new Color(0x3B1170), 0, H, new Color(0x05020E)));
            g.fillRect(0, 0, W, H);
            ui.textC(g, "ВАЙБ-ПОРТАЛ ОТКРЫТ", W / 2f, H * 0.35f, 56, 1, Color.WHITE);
            ui.textC(g, "Ты прошёл VaibCraft! Зима 2021 сохранена навсегда.", W / 2f, H * 0.43f, 22, 0, new Color(0xE9D5FF));
            ui.textC(g, "Разработчик: ты · Музыка: Vaibify · Спасибо Шлёпе", W / 2f, H * 0.50f, 16, 0, new Color(200, 190, 230));
            // "Continue building" returns to play on the same world.
            if (ui.button(g, W / 2f - 160 * S, H * 0.60f, 320 * S, 56 * S, "Продолжить строить", 1)) screen = 1;
            // screen is reset to the menu before the exit is reported to the caller.
            if (ui.button(g, W / 2f - 160 * S, H * 0.60f + 70 * S, 320 * S, 56 * S, "Выйти в Windows", 0)) { screen = 0; return true; }
        }
        if (screen == 4) {
            g.setColor(new Color(90, 0, 20, 170));
            g.fillRect(0, 0, W, H);
            ui.textC(g, "Ты замёрз...", W / 2f, H * 0.40f, 60, 1, Color.WHITE);
            // Respawning keeps the world and the hotbar.
            if (ui.button(g, W / 2f - 160 * S, H * 0.52f, 320 * S, 56 * S, "Возродиться", 1)) respawn();
            if (ui.button(g, W / 2f - 160 * S, H * 0.52f + 70 * S, 320 * S, 56 * S, "Главное меню", 0)) screen = 0;
        }
        if (screen == 6) {
            g.setColor(new Color(5, 2, 12, 150));
            g.fillRect(0, 0, W, H);
            ui.textC(g, "Пауза", W / 2f, H * 0.33f, 54, 1, Color.WHITE);
            if (ui.button(g, W / 2f - 160 * S, H * 0.42f, 320 * S, 56 * S, "Вернуться в игру", 1)) screen = 1;
            if (ui.button(g, W / 2f - 160 * S, H * 0.42f + 70 * S, 320 * S, 56 * S, "Главное меню VaibCraft", 0)) screen = 0;
            if (ui.button(g, W / 2f - 160 * S, H * 0.42f + 140 * S, 320 * S, 56 * S, "Выйти в Windows", 0)) { screen = 0; return true; }
        }
        return false;
    }

    /**
     * dayT 0 reads 06:00, so 0.25 is 12:00 when the sun peaks and 0.75 is 00:00 at darkest. The
     * minutes come from the fractional hour.
     */
    String timeOfDay() {
        float d = (dayT * 24 + 6) % 24;
        return String.format("%02d:%02d", (int) d, (int) ((d % 1) * 60));
    }

    /**
     * Draws the main menu, or the help page when screen is 5. Its return value is drawUi's exit
     * request.
     */
    private boolean menu(Graphics2D g, Ui ui, Synth ss) {
        int W = ui.W, H = ui.H; float S = ui.S;
        g.setPaint(new GradientPaint(0, 0, new Color(10, 4, 30, 120), 0, H, new Color(10, 4, 30, 220)));
        g.fillRect(0, 0, W, H);
        // gradient VAIBCRAFT title with shadow
        String title = "VAIBCRAFT";
        float size = 92 * S;
        g.setFont(ui.font(size, Font.BOLD, "Segoe UI Black"));
        java.awt.FontMetrics fm = g.getFontMetrics();
        float tx = W / 2f - fm.stringWidth(title) / 2f, ty = H * 0.26f;
        // Eight offset copies, drawn from farthest and lightest to nearest and darkest, form an
        // extruded shadow under the gradient title.
        for (int i = 8; i > 0; i--) { g.setColor(new Color(40 + i * 8, 10, 80 + i * 10)); g.drawString(title, tx + i * S, ty + i * S); }
        g.setPaint(new GradientPaint(0, ty - size, Color.WHITE, 0, ty, new Color(0xC9A2FF)));
        g.drawString(title, tx, ty);
        ui.textC(g, "зимнее издание · 2021", W / 2f, ty + 40 * S, 20, 1, new Color(0x7FF0D0));
        if (screen == 5) {
            float pw = 760 * S, px = W / 2f - pw / 2f, py = H * 0.34f;
            ui.glass(g, px, py, pw, 420 * S, 20 * S, 220);
            String[] lines = {
                    "Цель: построй Вайб-портал (4 вайб-слитка + 4 вайб-кристалла на верстаке).",
                    "1. Зажми ЛКМ на дереве — получишь брёвна. В инвентаре (E) сделай доски и палки.",
                    "2. Сделай верстак, поставь его (ПКМ) и встань рядом — откроются новые рецепты.",
                    "3. Деревянная кирка → булыжник → каменная кирка и печь.",
                    "4. Уголь — из угольной руды. Факелы светят ночью (палка + уголь).",
                    "5. Глубоко под землёй — фиолетовая вайб-руда и кристаллы (нужна каменная кирка).",
                    "6. В печи: вайб-руда + уголь = вайб-слиток. Затем — вайб-кирка и портал.",
                    "WASD — ходить, Space — прыжок, Shift — бег, 1–9 / колесо — слот.",
            };
            for (int i = 0; i < lines.length; i++) ui.text(g, lines[i], px + 30 * S, py + 50 * S + i * 44 * S, 17, 0, Color.WHITE);
            if (ui.button(g, W / 2f - 150 * S, py + 440 * S, 300 * S, 54 * S, "Понятно", 1)) screen = 0;
            return false;
        }
        // The continue entry exists only once a world has been made, and the buttons are
        // dispatched by label text below, so each label must match its comparison string.
        String[] items = hasWorld
                ? new String[]{"Продолжить мир", "Новый мир", "Как играть", "Выйти в Windows"}
                : new String[]{"Новый мир", "Как играть", "Выйти в Windows"};
        for (int i = 0; i < items.length; i++) {
            float bw = 420 * S, bx = W / 2f - bw / 2f, by = H * 0.42f + i * 72 * S;
            if (ui.button(g, bx, by, bw, 58 * S, items[i], i == 0 ? 1 : 0)) {
                String cmd = items[i];
                if (cmd.equals("Продолжить мир")) { if (health <= 0) respawn(); else screen = 1; }
                // newWorld switches to the play screen itself.
                if (cmd.equals("Новый мир")) newWorld();
                if (cmd.equals("Как играть")) screen = 5;
                if (cmd.equals("Выйти в Windows")) return true;
            }
        }
        ui.text(g, "VaibCraft 1.0 · оригинальная игра для VaibOS", 16 * S, H - 16 * S, 13, 0, new Color(255, 255, 255, 150));
        return false;
    }

    /**
     * The purple frame marks the selected slot. Counts are shown only for stacks larger than one.
     */
    private void slot(Graphics2D g, Ui ui, float x, float y, float sz, int i, boolean selected) {
        float S = ui.S;
        g.setColor(selected ? new Color(0xB066FF) : new Color(255, 255, 255, 40));
        g.fill(new RoundRectangle2D.Float(x + 3 * S, y + 3 * S, sz - 6 * S, sz - 6 * S, 10 * S, 10 * S));
        g.setColor(new Color(20, 12, 36, 220));
        g.fill(new RoundRectangle2D.Float(x + 6 * S, y + 6 * S, sz - 12 * S, sz - 12 * S, 8 * S, 8 * S));
        if (invId[i] != AIR) {
            g.drawImage(icon(invId[i]), (int) (x + 11 * S), (int) (y + 11 * S), (int) (sz - 22 * S), (int) (sz - 22 * S), null);
            if (invCnt[i] > 1) ui.textR(g, String.valueOf(invCnt[i]), x + sz - 8 * S, y + sz - 9 * S, 14, 1, Color.WHITE);
        }
    }

    /**
     * The left side is a click-to-pick, click-to-swap inventory grid; the right side is a
     * scrollable recipe list with a craft button on each craftable row.
     */
    private void inventory(Graphics2D g, Ui ui, Synth ss) {
        int W = ui.W, H = ui.H; float S = ui.S;
        g.setColor(new Color(0, 0, 0, 140));
        g.fillRect(0, 0, W, H);
        float pw = 1120 * S, ph = 600 * S, px = W / 2f - pw / 2f, py = H / 2f - ph / 2f;
        ui.glass(g, px, py, pw, ph, 24 * S, 235);
        ui.text(g, "Инвентарь", px + 30 * S, py + 48 * S, 24, 1, Color.WHITE);
        float cell = 56 * S, gx = px + 30 * S, gy = py + 70 * S;
        // 36 slots: 3 backpack rows + hotbar as last row
        for (int i = 0; i < 36; i++) {
            // Backpack slots 9..35 fill rows 0..2, and the hotbar slots 0..8 are drawn as row 3,
            // 14·S lower to separate them.
            int row = i < 9 ? 3 : (i - 9) / 9;
            float cx = gx + (i % 9) * cell, cy = gy + row * cell + (i < 9 ? 14 * S : 0);
            slot(g, ui, cx, cy, cell, i, i == sel);
            if (ui.hit(cx, cy, cell, cell)) {
                // The click is consumed so that no other widget handles it in the same frame.
                ui.clicked = false;
                // The first click picks up a non-empty slot, or selects an empty hotbar slot. The
                // second click swaps the held slot with the clicked one, empty or not. Clicking
                // the same slot twice swaps it with itself and simply drops it.
                if (dragFrom < 0) { if (invId[i] != AIR) dragFrom = i; else if (i < 9) sel = i; }
                else { int t = invId[i]; int tc = invCnt[i]; invId[i] = invId[dragFrom]; invCnt[i] = invCnt[dragFrom];
                    invId[dragFrom] = t; invCnt[dragFrom] = tc; dragFrom = -1; ss.click(); }
            }
        }
        // The carried item's icon follows the mouse at a fixed 40 pixels.
        if (dragFrom >= 0) g.drawImage(icon(invId[dragFrom]), (int) ui.mx - 20, (int) ui.my - 20, 40, 40, null);
        ui.text(g, "клик по слоту — взять, клик по другому — положить", gx, gy + 4 * cell + 46 * S, 13, 0, new Color(220, 210, 240, 180));
        // crafting panel
        float craftX = px + 560 * S, craftY = py + 70 * S, cw = pw - 590 * S;
        ui.text(g, "Крафт" + (near(BENCH) ? " · верстак рядом" : "") + (near(FURNACE) ? " · печь рядом" : ""),
                craftX, py + 48 * S, 20, 1, Color.WHITE);
        Shape clip = g.getClip();
        g.clip(new Rectangle2D.Float(craftX, craftY, cw, ph - 90 * S));
        // Scrolling is clamped to [0, RECIPES.length − 7] = [0, 6], and the wheel delta is
        // consumed here. Skipped placeholder rows do not take a display row.
        craftScroll = Math.max(0, Math.min(RECIPES.length - 7, craftScroll - (int) ui.wheel)); ui.wheel = 0;
        int shown = 0;
        for (int r = craftScroll; r < RECIPES.length; r++) {
            Recipe rc = RECIPES[r];
            // The zero-count placeholder recipe is never drawn.
            if (rc.in[1] == 0) continue;
            float ry = craftY + shown * 70 * S; shown++;
            boolean can = canCraft(rc);
            g.setColor(new Color(255, 255, 255, can ? 30 : 12));
            g.fill(new RoundRectangle2D.Float(craftX, ry, cw, 62 * S, 12 * S, 12 * S));
            g.drawImage(icon(rc.out), (int) (craftX + 10 * S), (int) (ry + 11 * S), (int) (40 * S), (int) (40 * S), null);
            ui.text(g, name(rc.out) + (rc.outN > 1 ? " ×" + rc.outN : ""), craftX + 62 * S, ry + 26 * S, 16, 1, can ? Color.WHITE : new Color(200, 190, 220, 150));
            StringBuilder req = new StringBuilder();
            // Builds the requirement text as "count name" pairs joined with " + ", followed by the
            // station note.
            for (int i = 0; i < rc.in.length; i += 2) req.append(i > 0 ? " + " : "").append(rc.in[i + 1]).append(" ").append(name(rc.in[i]));
            if (rc.station == 1) req.append("  · у верстака");
            if (rc.station == 2) req.append("  · в печи");
            ui.textFit(g, req.toString(), craftX + 62 * S, ry + 48 * S, 12.5f, 0, new Color(220, 210, 240, can ? 230 : 140), cw - 190 * S);
            // Only craftable rows get a button, and craft() checks canCraft again before taking
            // anything.
            if (can && ui.button(g, craftX + cw - 116 * S, ry + 12 * S, 104 * S, 38 * S, "Создать", 1)) craft(rc, ss);
        }
        // Restores the clip set for the scrolling list before the footer text is drawn.
        g.setClip(clip);
        ui.textC(g, "E / Esc — закрыть", W / 2f, py + ph + 28 * S, 14, 0, new Color(230, 220, 255, 190));
    }

    // ---------- textures ----------
    private BufferedImage paintAtlas() {
        // 32 tiles of 16×16 in one 512×16 row. The fixed seed gives identical textures on every
        // run.
        int n = 32; // tiles
        BufferedImage img = new BufferedImage(16 * n, 16, BufferedImage.TYPE_INT_ARGB);
        Random r = new Random(7);
        for (int t = 0; t < n; t++)
            for (int y = 0; y < 16; y++)
                for (int x = 0; x < 16; x++)
                    img.setRGB(t * 16 + x, y, pixel(t, x, y, r.nextFloat(), r));
        return img;
    }

    /**
     * Scales the base colour by k = 1 + (n − 0.5)·amt. Example: amt 0.3 with n = 1 gives ×1.15,
     * and with n = 0 gives ×0.85. Alpha is always opaque.
     */
    private static int rgb(float r, float g, float b, float n, float amt) {
        float k = 1 + (n - 0.5f) * amt;
        return 0xFF000000 | clamp(r * k) << 16 | clamp(g * k) << 8 | clamp(b * k);
    }
    /**
     * Converts 0..1 to 0..255 and clamps, so jitter above 1 cannot wrap into the next channel.
     */
    private static int clamp(float v) { return Math.max(0, Math.min(255, (int) (v * 255))); }

    /**
     * A result of 0 is a fully transparent pixel, which the fragment shader discards; this makes
     * the holes in leaves, the clear inside of glass and the empty space around a torch.
     */
    private static int pixel(int t, int x, int y, float n, Random r) {
        return switch (t) {
            case 0 -> rgb(0.90f, 0.93f, 1.0f, n, 0.12f);                       // 0 grass top
            case 1 -> y < 3 + (int) (n * 2) ? rgb(0.90f, 0.93f, 1f, n, 0.10f) : rgb(0.42f, 0.28f, 0.20f, n, 0.3f); // 1 grass side
            case 2 -> rgb(0.42f, 0.28f, 0.20f, n, 0.3f);                       // 2 dirt
            case 3 -> rgb(0.50f, 0.52f, 0.58f, n, 0.25f);                      // 3 stone
            case 4 -> (x / 4 + y / 4) % 2 == 0 ? rgb(0.48f, 0.50f, 0.55f, n, 0.35f) : rgb(0.38f, 0.40f, 0.45f, n, .35f); // 4 cobble
            case 5 -> rgb(0.85f, 0.78f, 0.60f, n, 0.15f);                      // 5 sand
            case 6 -> x % 4 == 0 ? rgb(0.25f, 0.16f, 0.10f, n, 0.2f) : rgb(0.38f, 0.25f, 0.15f, n, 0.25f); // 6 bark
            case 7 -> (int) Math.hypot(x - 7.5, y - 7.5) % 3 == 0 ? rgb(0.45f, 0.30f, 0.18f, n, .1f) : rgb(0.60f, 0.45f, 0.28f, n, .15f); // 7 rings
            // About 12% of leaf pixels are holes, and the upper rows carry light snow patches.
            case 8 -> n < 0.12f ? 0 : (y < 5 && n > 0.55f ? rgb(0.9f, 0.93f, 1f, n, .1f) : rgb(0.08f, 0.26f, 0.17f, n, .35f)); // 8 leaves
            case 9 -> y % 4 == 0 ? rgb(0.45f, 0.30f, 0.17f, n, .10f) : rgb(0.68f, 0.50f, 0.30f, n, .15f); // 9 planks
            case 10 -> x == 0 || y == 0 || x == 15 || y == 15 || (x == y && x > 9) ? rgb(0.80f, 0.90f, 1.0f, n, 0.1f) : 0; // 10 glass frame
            case 11 -> rgb(0.95f, 0.97f, 1.0f, n, 0.06f);                      // 11 snow
            case 12 -> n > 0.6f ? rgb(0.85f, 0.60f, 1.0f, n, 0.2f) : rgb(0.55f, 0.20f, 0.90f, n, 0.3f); // 12 crystal
            case 13 -> (y % 5 == 0 || ((y / 5 % 2 == 0) ? x % 8 == 0 : x % 8 == 4)) ? rgb(0.30f, 0.30f, 0.32f, n, .1f) : rgb(0.55f, 0.55f, 0.58f, n, .15f); // 13 brick
            case 14 -> rgb(0.62f, 0.80f, 0.98f, n, 0.12f);                     // 14 ice
            case 15 -> rgb(0.18f, 0.18f, 0.20f, n, 0.6f);                      // 15 bedrock
            case 16 -> n > 0.82f ? rgb(0.08f, 0.08f, 0.10f, n, .2f) : rgb(0.50f, 0.52f, 0.58f, n, .25f); // 16 coal ore
            case 17 -> n > 0.80f ? rgb(0.70f, 0.30f, 1.0f, n, 0.3f) : rgb(0.50f, 0.52f, 0.58f, n, .25f); // 17 vaib ore
            case 18 -> x == 0 || y == 0 || x == 15 || y == 15 || x == 7 ? rgb(0.35f, 0.22f, 0.12f, n, .1f) : rgb(0.68f, 0.50f, 0.30f, n, .15f); // 18 bench top
            case 19 -> y < 4 ? rgb(0.68f, 0.50f, 0.30f, n, .15f) : (x > 3 && x < 7 && y > 6 || x > 9 && x < 13 && y > 6 && y < 11 ? rgb(0.55f, 0.55f, 0.60f, n, .1f) : rgb(0.45f, 0.30f, 0.17f, n, .15f)); // 19 bench side
            case 20 -> x > 3 && x < 12 && y > 7 && y < 13 ? rgb(1f, 0.55f, 0.2f, n, 0.4f) : rgb(0.4f, 0.4f, 0.44f, n, .3f); // 20 furnace front
            // Furnace sides and its top and bottom share the same plain grey.
            case 21, 24 -> rgb(0.4f, 0.4f, 0.44f, n, .3f);
            case 22 -> (x >= 7 && x <= 8 && y >= 5) ? rgb(0.45f, 0.30f, 0.15f, n, .1f) : (x >= 6 && x <= 9 && y >= 2 && y < 5) ? rgb(1f, 0.75f, 0.3f, n, 0.2f) : 0;
            // The portal tile is a fixed sine pattern in the red channel over a violet base.
            case 23 -> rgb(0.5f + 0.4f * (float) Math.sin(x * .7 + y * .4), 0.2f, 0.95f, n, .2f);
            // Tiles with no case come out magenta.
            default -> rgb(1, 0, 1, n, 0);
        };
    }

    // ---------- shaders ----------
    static final String VS = """
        in vec3 aPos; in vec3 aCol; in float aEm;
        uniform mat4 uVP; out vec2 vUv; out float vSh; out float vGl; out vec3 vW;
        void main(){ vUv=aCol.xy; vSh=aCol.z; vGl=aEm; vW=aPos; gl_Position=uVP*vec4(aPos,1.); }
        """;
    /**
     * Fragment shading: texels with alpha below 0.5 are discarded, and albedo is converted to
     * linear with 2.2. Sun and a dim ambient term are scaled by the vertex shade. Each point light
     * fades linearly to zero at 11 blocks and is also divided by 0.25·d²+1; at d = 3 that is
     * 0.727·2.2/3.25 ≈ 0.49 of its colour. Emission adds 2·albedo·glow, and fog blends toward the
     * gamma-converted sky from 40 to 110 blocks.
     */
    static final String FS = """
        in vec2 vUv; in float vSh; in float vGl; in vec3 vW; out vec4 frag;
        uniform sampler2D uTex; uniform float uSun; uniform vec3 uSky, uCam; uniform int uNumL; uniform vec3 uLPos[16]; uniform vec3 uLCol[16];
        void main(){ vec4 t=texture(uTex,vUv); if(t.a<0.5) discard;
         vec3 alb=pow(t.rgb,vec3(2.2));
         vec3 light=vec3(0.9,0.92,1.)*uSun*vSh + vec3(0.05,0.04,0.09)*vSh;
         for(int i=0;i<uNumL;i++){ vec3 d=uLPos[i]-vW; float l2=dot(d,d); light+=uLCol[i]*vSh*max(0.,1.-sqrt(l2)/11.)*2.2/(l2*0.25+1.); }
         vec3 c=alb*light + alb*vGl*2.;
         float dist=length(vW-uCam); float fog=clamp((dist-40.)/70.,0.,1.);
         c=mix(c,pow(uSky,vec3(2.2))*1.2,fog);
         frag=vec4(c,1.); }
        """;
    /**
     * Vertex and fragment shaders for the target outline, which draws in one fixed near-black
     * colour.
     */
    static final String LINE_VS = "in vec3 aPos; uniform mat4 uVP; void main(){ gl_Position=uVP*vec4(aPos,1.); }\n";
    static final String LINE_FS = "out vec4 frag; void main(){ frag=vec4(0.02,0.0,0.05,1.); }\n";

    /**
     * Safe to call repeatedly; after the first success it returns at once. It must run on a thread
     * with a current GL context.
     */
    void init() {
        if (ready) return;
        sh = new Gl.Shader(VS, FS);
        lineSh = new Gl.Shader(LINE_VS, LINE_FS);
        atlas = paintAtlas();
        // getRGB yields packed ARGB ints. Uploading them as BGRA with UNSIGNED_INT_8_8_8_8_REV
        // reads blue from the low byte up to alpha in the high byte, which matches that packing.
        int[] px = atlas.getRGB(0, 0, atlas.getWidth(), atlas.getHeight(), null, 0, atlas.getWidth());
        IntBuffer buf = BufferUtils.createIntBuffer(px.length);
        buf.put(px).flip();
        tex = glGenTextures(); glBindTexture(GL_TEXTURE_2D, tex);
        glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA8, atlas.getWidth(), atlas.getHeight(), 0, GL_BGRA, GL_UNSIGNED_INT_8_8_8_8_REV, buf);
        // Nearest filtering with no mipmaps keeps the pixel-art texels sharp and stops filtering
        // from blending in neighbouring tiles.
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
        // One VAO/VBO pair per chunk; mesh fills them later, and they stay empty until the chunk
        // is first meshed.
        for (int c = 0; c < cvao.length; c++) { cvao[c] = glGenVertexArrays(); cvbo[c] = glGenBuffers(); }
        lineVao = glGenVertexArrays(); lineVbo = glGenBuffers();
        ready = true;
    }
    /**
     * The outline's VAO and VBO, created in init and re-filled by render on every frame that has a
     * target.
     */
    int lineVao, lineVbo;
}
