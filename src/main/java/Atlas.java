/*
 * Paints one 2048×2048 ARGB texture atlas holding shop and kiosk signs, street plates, posters,
 * product labels, price tags, text tiles and a carpet, and gives the pixel rectangle of each
 * region as an {x, y, width, height} array. The rectangle constants and the index-to-rectangle
 * methods are the shared contract: paint() draws each region by clipping to its rectangle and
 * translating to its corner, and callers that use the same methods find the matching pixels. All
 * passes share one Graphics2D, so each must undo its translation and clear its clip before the
 * next one starts. The helpers below draw in local coordinates with the origin at the region's
 * corner.
 */
import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Random;

final class Atlas {

    /**
     * Width and height of the square atlas in pixels; every rectangle below must lie within
     * 0..SIZE on both axes.
     */
    static final int SIZE = 2048;

    /**
     * Each region is {x, y, width, height} in atlas pixels. Regions are laid out side by side, so
     * a pass drawn later would paint over any earlier region it overlapped.
     */
    static final int[] SHOP_SIGN  = {0, 0, 1024, 256};
    static final int[] KIOSK_SIGN = {1024, 0, 1024, 256};
    static final int[] GRAFFITI   = {1024, 256, 512, 256};
    static final int[] KIOSK_MENU = {1536, 256, 512, 256};
    static final int[] POSTER_PRYANIK = {0, 512, 512, 512};
    static final int[] POSTER_SALE    = {512, 512, 512, 512};
    static final int[] POSTER_CAT     = {1024, 512, 512, 512};
    /**
     * SCHOOL and XMAS share the 128-pixel strip from y 1664 to 1792, at x 0–512 and x 512–1536.
     */
    static final int[] SCHOOL    = {0, 1664, 512, 128};
    static final int[] XMAS      = {512, 1664, 1024, 128};

    /**
     * paint() splits each entry on ", " into a street line and a number line. An entry without
     * that separator leaves parts[1] missing and throws ArrayIndexOutOfBoundsException.
     */
    static final String[] STREETS = {
        "ул. Чапаева, 14",
        "ул. Вольская, 21",
        "ул. Рабочая, 9",
        "ул. Мичурина, 37"
    };

    /**
     * Four 256×128 plate cells in a row at y 256. paint() uses i 0..3, which covers x 0–1024 and
     * stays left of GRAFFITI; i = 3 gives x 768.
     */
    static int[] plate(int i) { return new int[]{i * 256, 256, 256, 128}; }

    /**
     * Two columns of 256×64 cells starting at (1536, 512). Even i goes in the left column and odd
     * i in the right, and each pair moves down 64 px; i = 3 gives (1792, 576).
     */
    static int[] catSign(int i) {
        return new int[]{1536 + (i % 2) * 256, 512 + (i / 2) * 64, 256, 64};
    }

    /**
     * Labels fill rows of 16 cells, each 128 px wide, and rows are 192 px apart so that a tag fits
     * under each label. For example, id 21 gives x 5*128 = 640 and y 1024 + 192 = 1216.
     */
    static int[] label(int id) {
        return new int[]{(id % 16) * 128, 1024 + (id / 16) * 192, 128, 128};
    }

    /**
     * Uses the same column and row as label(id), shifted down 128 px to sit directly under the
     * label; id 21 gives (640, 1344).
     */
    static int[] tag(int id) {
        return new int[]{(id % 16) * 128, 1024 + (id / 16) * 192 + 128, 128, 64};
    }

    /**
     * Same two-column layout as catSign but starting at y 768; i = 7 gives (1792, 960), the last
     * cell used by paint().
     */
    static int[] entrance(int i) {
        return new int[]{1536 + (i % 2) * 256, 768 + (i / 2) * 64, 256, 64};
    }

    static final int[] CARPET = {1536, 1792, 512, 256};

    /**
     * Indices 0–7 are 128×64 cells in a 4-wide grid at (1536, 1664). From index 8 on, cells are
     * 256×128 in a 6-wide grid at y 1792, and the offset is taken mod 12, so i = 20 reuses the
     * cell of i = 8. For example, i = 15 gives k = 7, so (256, 1920).
     */
    static int[] tile(int i) {
        if (i < 8) {
            return new int[]{1536 + (i % 4) * 128, 1664 + (i / 4) * 64, 128, 64};
        }
        int k = (i - 8) % 12;
        return new int[]{(k % 6) * 256, 1792 + (k / 6) * 128, 256, 128};
    }

    /**
     * paint() reads GRAF[i] for i 0..11 to fill tiles 8..19 in order, so the array needs at least
     * twelve entries.
     */
    static final String[] GRAF = {
        "ЦОЙ ЖИВ", "VAIBIK", "ШЛЁПА", "САША + МАША", "2021",
        "ТУТ БЫЛ ВАСЯ", "ПЛЮШИК", "КАТЯ 5А", "ВАЙБ", "Q",
        "ЗИМА", "ДОБРО"
    };

    static final Color RED    = new Color(0xD6111E);
    static final Color GREEN  = new Color(0x1F9E3A);
    static final Color YELLOW = new Color(0xFFD21F);

    /**
     * Builds a new image on every call and disposes its Graphics2D before returning. The region
     * passes run in a fixed order, and the seeded random section near the end depends on that
     * order.
     */
    static BufferedImage paint() {
        BufferedImage img = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        Ui.hints(g);
        // Fills the whole atlas opaque dark grey first, so any gaps between regions are not left
        // transparent.
        g.setColor(new Color(0x282828)); g.fillRect(0, 0, SIZE, SIZE);

        // The clip keeps the gradient and text inside SHOP_SIGN. setClip(null) below resets it for
        // the next region.
        clip(g, SHOP_SIGN);
        g.setPaint(new GradientPaint(0, 0, new Color(0xE5141F), 0, 256, new Color(0xA80B14)));
        g.fillRect(0, 0, 1024, 256);
        logo(g, 30, 28, 200);
        g.setColor(Color.WHITE);
        g.setFont(new Font("Segoe UI", Font.BOLD, 118));
        g.drawString("ПОДТЁРОЧКА", 250, 170);
        g.setFont(new Font("Segoe UI", Font.BOLD, 30));
        g.setColor(YELLOW);
        g.drawString("ВЫРУЧАЙ-КА · 24 ЧАСА · ДИСКАУНТЕР", 258, 222);
        g.setClip(null);

        clip(g, KIOSK_SIGN);
        // Translating to the region's corner lets the drawing below use local coordinates. The
        // matching negative translate must run before the next region.
        g.translate(1024, 0);
        g.setPaint(new GradientPaint(0, 0, new Color(0x2A1608), 0, 256, new Color(0x120904)));
        g.fillRect(0, 0, 1024, 256);
        g.setColor(new Color(0xFFB020));
        g.setFont(new Font("Segoe UI", Font.BOLD, 130));
        g.drawString("ШАУРМА", 120, 170);
        g.setFont(new Font("Segoe UI", Font.BOLD, 46));
        g.setColor(new Color(0xFF4A2A));
        g.drawString("24/7 · У ВОЛГИ", 630, 225);
        g.setColor(new Color(0xFFD27A));
        // Twenty 12-px dots spaced 50 px apart; the last one ends at x 30 + 950 + 12 = 992, inside
        // the 1024-px sign.
        for (int i = 0; i < 20; i++) g.fillOval(30 + i * 50, 18, 12, 12);
        g.translate(-1024, 0);
        g.setClip(null);

        for (int i = 0; i < 4; i++) {
            int[] r = plate(i);
            clip(g, r); g.translate(r[0], r[1]);
            g.setColor(new Color(0x1D3F8F)); g.fillRect(0, 0, 256, 128);
            g.setColor(Color.WHITE); g.setStroke(new BasicStroke(5));
            g.drawRoundRect(8, 8, 240, 112, 16, 16);
            // parts[0] is drawn small as the street line and parts[1] large as the number, both
            // centred on x 128.
            String[] parts = STREETS[i].split(", ");
            g.setFont(new Font("Segoe UI", Font.BOLD, 30));
            center(g, parts[0], 128, 55);
            g.setFont(new Font("Segoe UI", Font.BOLD, 46));
            center(g, parts[1], 128, 105);
            g.translate(-r[0], -r[1]); g.setClip(null);
        }

        clip(g, GRAFFITI);
        g.translate(GRAFFITI[0], GRAFFITI[1]);
        // With the Src composite, filling with a fully transparent colour replaces the pixels
        // instead of blending, which wipes the dark background to clear. SrcOver is then restored
        // for the normal drawing.
        g.setColor(new Color(0, 0, 0, 0));
        g.setComposite(AlphaComposite.Src); g.fillRect(0, 0, 512, 256);
        g.setComposite(AlphaComposite.SrcOver);
        g.setColor(new Color(0x968C87)); g.fillRect(0, 0, 512, 256);
        g.setFont(new Font("Segoe UI Black", Font.ITALIC, 110));
        g.setColor(new Color(0x140A1E));
        // A dark copy drawn 8 px right and 10 px lower goes down first and shows as a drop shadow
        // under the purple word.
        g.drawString("ШЛЁПА", 22, 160);
        g.setColor(new Color(0xA64DFF));
        g.drawString("ШЛЁПА", 14, 150);
        g.setFont(new Font("Segoe UI Black", Font.BOLD, 54));
        g.setColor(new Color(0xFF5FD2));
        g.drawString("ВАЙБ 2021", 140, 225);
        g.translate(-GRAFFITI[0], -GRAFFITI[1]);
        g.setClip(null);

        clip(g, KIOSK_MENU);
        g.translate(KIOSK_MENU[0], KIOSK_MENU[1]);
        g.setColor(new Color(0x101010)); g.fillRect(0, 0, 512, 256);
        g.setFont(new Font("Segoe UI", Font.BOLD, 26));
        // Baselines start at 36 and step 33 px. Row 6 lands at 234, and row 7 would fall at 267,
        // past the 256-px cell, where the clip hides it. So at most seven items show.
        int y = 36;
        for (Shop.Product p : Shop.KIOSK) {
            g.setColor(new Color(0xFFE2A8));
            g.drawString(p.name, 16, y);
            g.setColor(new Color(0xFFB020));
            g.drawString(p.price + "₽", 430, y);
            y += 33;
        }
        g.translate(-KIOSK_MENU[0], -KIOSK_MENU[1]);
        g.setClip(null);

        // The last argument selects the artwork inside poster(): 0 is the gingerbread, 1 the
        // discount badge and 2 the face from Ui.
        poster(g, POSTER_PRYANIK, YELLOW, "ТУЛЬСКИЕ", "ПРЯНИКИ", "от 59 ₽", 0);
        poster(g, POSTER_SALE, RED, "АКЦИЯ", "−50%", "на второй пряник", 1);
        poster(g, POSTER_CAT, new Color(0x7B2CFF), "ШЛЁПА", "ПРЕМИУМ", "корм для больших котов", 2);

        // Signs alternate red and green by index. Names longer than 14 characters get a 21-pt font
        // instead of 26 so they fit in 256 px.
        for (int i = 0; i < Shop.CATS.length; i++) {
            int[] r = catSign(i);
            clip(g, r); g.translate(r[0], r[1]);
            g.setColor(i % 2 == 0 ? RED : GREEN);
            g.fillRect(0, 0, 256, 64);
            g.setColor(Color.WHITE);
            g.setFont(new Font("Segoe UI", Font.BOLD, Shop.CATS[i].length() > 14 ? 21 : 26));
            center(g, Shop.CATS[i].toUpperCase(), 128, 41);
            g.translate(-r[0], -r[1]); g.setClip(null);
        }

        for (int i = 0; i < 8; i++) {
            int[] r = entrance(i);
            clip(g, r); g.translate(r[0], r[1]);
            g.setColor(new Color(0x203A7A)); g.fillRect(0, 0, 256, 64);
            g.setColor(Color.WHITE);
            g.setFont(new Font("Segoe UI", Font.BOLD, 24));
            // i % 4 makes cells 4–7 repeat the text of cells 0–3. For example, i = 5 gives
            // entrance 2 with flats 21–40.
            center(g, "ПОДЪЕЗД " + (i % 4 + 1) + "  кв. " + (i % 4 * 20 + 1) + "–" + (i % 4 * 20 + 20), 128, 40);
            g.translate(-r[0], -r[1]); g.setClip(null);
        }

        clip(g, SCHOOL);
        g.translate(SCHOOL[0], SCHOOL[1]);
        g.setColor(new Color(0x1D3F8F)); g.fillRect(0, 0, 512, 128);
        g.setColor(Color.WHITE);
        g.setFont(new Font("Segoe UI", Font.BOLD, 54));
        center(g, "ШКОЛА № 13", 256, 80);
        g.setFont(new Font("Segoe UI", Font.PLAIN, 20));
        center(g, "г. Саратов · ул. Рабочая", 256, 112);
        g.translate(-SCHOOL[0], -SCHOOL[1]);
        g.setClip(null);

        clip(g, XMAS);
        g.translate(XMAS[0], XMAS[1]);
        g.setPaint(new GradientPaint(0, 0, new Color(0x5B0FB8), 1024, 0, RED));
        g.fillRect(0, 0, 1024, 128);
        g.setColor(Color.WHITE);
        g.setFont(new Font("Segoe UI Black", Font.BOLD, 76));
        center(g, "С НОВЫМ 2022 ГОДОМ!", 512, 98);
        g.setColor(YELLOW);
        // Twenty-four dots 42 px apart; the last starts at x 10 + 23*42 = 976 and ends at 986,
        // inside the 1024-px banner.
        for (int i = 0; i < 24; i++) g.fillOval(10 + i * 42, 6, 10, 10);
        g.translate(-XMAS[0], -XMAS[1]);
        g.setClip(null);

        // Tiles 0–4 get green floor tags numbered 1–5. Tile 5 gets a dark tag with gold text and a
        // slightly larger font.
        for (int i = 0; i < 6; i++) {
            int[] r = tile(i);
            clip(g, r); g.translate(r[0], r[1]);
            g.setColor(i == 5 ? new Color(0x2A2A2A) : new Color(0x1F4A3A));
            g.fillRect(0, 0, 128, 64);
            g.setColor(i == 5 ? new Color(0xD9B45A) : new Color(0xF0F0E8));
            g.setFont(new Font("Segoe UI", Font.BOLD, i == 5 ? 30 : 26));
            center(g, i == 5 ? "кв. 17" : (i + 1) + " ЭТАЖ", 64, 42);
            g.translate(-r[0], -r[1]); g.setClip(null);
        }
        // Tiles 6 and 7 use a diagonal gradient from a tinted corner to near-black, with a heading
        // line and a small second line.
        for (int i = 6; i < 8; i++) {
            int[] r = tile(i);
            clip(g, r); g.translate(r[0], r[1]);
            g.setPaint(new GradientPaint(0, 0, i == 6 ? new Color(0x3A0F6E) : new Color(0x6E0F1A),
                    128, 64, new Color(0x0D0618)));
            g.fillRect(0, 0, 128, 64);
            g.setColor(i == 6 ? new Color(0xE9D5FF) : new Color(0xFFD0D0));
            g.setFont(new Font("Segoe UI", Font.BOLD, i == 6 ? 22 : 18));
            center(g, i == 6 ? "АРСЕНАЛ" : "РАЗЛОМ 2026", 64, 30);
            g.setFont(new Font("Segoe UI", Font.PLAIN, 11));
            center(g, i == 6 ? "снежки · пряники · вайб" : "не подходить!", 64, 50);
            g.translate(-r[0], -r[1]); g.setClip(null);
        }
        // The fixed seed makes the colours, tilts and scratch strokes the same on every run.
        // Adding or removing any rnd call changes everything drawn after it.
        Random rnd = new Random(9);
        Color[] palette = {
            new Color(0xB066FF), new Color(0xFF3A6E), new Color(0x2FBF71),
            new Color(0x2B6CFF), new Color(0x111111), new Color(0xFF9A1F)};
        for (int i = 0; i < 12; i++) {
            int[] r = tile(8 + i);
            clip(g, r); g.translate(r[0], r[1]);
            boolean sticker = (i % 2 == 0);
            // Clearing the tile to transparent leaves only the word and strokes opaque, so the
            // tile can be laid over another surface.
            g.setComposite(AlphaComposite.Clear); g.fillRect(0, 0, 256, 128);
            g.setComposite(AlphaComposite.SrcOver);
            Color c = palette[rnd.nextInt(palette.length)];
            String word = GRAF[i];
            // The symbol font is chosen only when the word contains a heart. Words longer than 8
            // characters get 34 pt instead of 54 so they fit in 256 px.
            g.setFont(new Font(word.contains("♥") ? "Segoe UI Symbol" : "Segoe UI Black",
                    Font.BOLD | Font.ITALIC, word.length() > 8 ? 34 : 54));
            // The transform is saved before the rotation about the tile centre (128, 64), which is
            // at most ±0.125 rad. Restoring it afterwards keeps the scratch strokes below
            // unrotated.
            AffineTransform t0 = g.getTransform();
            g.rotate((rnd.nextFloat() - 0.5f) * 0.25f, 128, 64);
            g.setColor(new Color(0, 0, 0, 120));
            center(g, word, 131, 84);
            g.setColor(c);
            center(g, word, 128, 80);
            g.setTransform(t0);
            g.setStroke(new BasicStroke(3));
            g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), 160));
            for (int k = 0; k < 3; k++) {
                // Strokes start at x < 200 and y < 100, run 20–49 px right and −10..9 px
                // vertically, and anything past the tile edge is cut by the clip.
                int ax = rnd.nextInt(200), ay = rnd.nextInt(100);
                g.drawLine(ax, ay, ax + 20 + rnd.nextInt(30), ay + rnd.nextInt(20) - 10);
            }
            g.setStroke(new BasicStroke(1));
            g.translate(-r[0], -r[1]); g.setClip(null);
        }

        // The carpet has a dark outer border and a gold inner border, then three nested diamonds
        // centred at x 128, 256 and 384 on y 128.
        clip(g, CARPET); g.translate(CARPET[0], CARPET[1]);
        g.setColor(new Color(0x6E0F16)); g.fillRect(0, 0, 512, 256);
        g.setColor(new Color(0x1D1A3A));
        g.setStroke(new BasicStroke(10));
        g.drawRect(12, 12, 488, 232);
        g.setColor(new Color(0xD9B45A));
        g.setStroke(new BasicStroke(3));
        g.drawRect(24, 24, 464, 208);
        for (int p = 0; p < 3; p++) {
            int cx = 128 + p * 128, cy = 128;
            g.setColor(new Color(0x1D1A3A));
            g.fillPolygon(new int[]{cx, cx + 50, cx, cx - 50},
                          new int[]{cy - 80, cy, cy + 80, cy}, 4);
            g.setColor(new Color(0xD9B45A));
            g.fillPolygon(new int[]{cx, cx + 32, cx, cx - 32},
                          new int[]{cy - 52, cy, cy + 52, cy}, 4);
            g.setColor(new Color(0x9B1A24));
            g.fillPolygon(new int[]{cx, cx + 18, cx, cx - 18},
                          new int[]{cy - 30, cy, cy + 30, cy}, 4);
            g.setColor(new Color(0xE8E0D0));
            g.fillOval(cx - 6, cy - 6, 12, 12);
        }
        // Gold dot rows run along y 32 and y 216, starting at x 36 and stepping 22 px; the last
        // starts at 476.
        for (int x = 36; x < 480; x += 22) {
            g.setColor(new Color(0xD9B45A));
            g.fillOval(x, 32, 8, 8);
            g.fillOval(x, 216, 8, 8);
        }
        g.setStroke(new BasicStroke(1));
        g.translate(-CARPET[0], -CARPET[1]); g.setClip(null);

        // label(p.id) and tag(p.id) put each product's label and its price tag in the same column,
        // one under the other. Two products with the same id would draw into the same cells.
        for (Shop.Product p : Shop.ALL) {
            int[] r = label(p.id);
            clip(g, r); g.translate(r[0], r[1]);
            productLabel(g, p, 128);
            g.translate(-r[0], -r[1]); g.setClip(null);
            int[] t = tag(p.id);
            clip(g, t); g.translate(t[0], t[1]);
            priceTag(g, p, 128, 64);
            g.translate(-t[0], -t[1]); g.setClip(null);
        }

        g.dispose();
        return img;
    }

    /**
     * Every measurement scales with s: a white rounded square, a red inset with a 6% margin, a
     * centred letter whose baseline is at 76% of the height, and a green leaf path starting 70%
     * across near the top.
     */
    static void logo(Graphics2D g, int x, int y, int s) {
        g.setColor(Color.WHITE);
        g.fill(new RoundRectangle2D.Float(x, y, s, s, s * 0.3f, s * 0.3f));
        g.setColor(RED);
        g.fill(new RoundRectangle2D.Float(x + s * 0.06f, y + s * 0.06f,
                s * 0.88f, s * 0.88f, s * 0.25f, s * 0.25f));
        g.setColor(Color.WHITE);
        g.setFont(new Font("Segoe UI Black", Font.BOLD, (int) (s * 0.7f)));
        FontMetrics fm = g.getFontMetrics();
        g.drawString("П", x + s / 2 - fm.stringWidth("П") / 2, y + (int) (s * 0.76f));
        g.setColor(GREEN);
        Path2D leaf = new Path2D.Float();
        float lx = x + s * 0.7f, ly = y + s * 0.08f;
        leaf.moveTo(lx, ly + s * 0.25f);
        leaf.curveTo(lx, ly, lx + s * .2f, ly - s * .05f, lx + s*.28f, ly - s*.02f);
        leaf.curveTo(lx + s * .25f, ly + s * .15f, lx + s * .12f, ly + s * .25f, lx, ly + s * .25f);
        g.fill(leaf);
    }

    /**
     * Always paints a 512×512 area, whatever r[2] and r[3] hold. A kind other than 0, 1 or 2 draws
     * the text with no artwork. Text colour follows the sum of the background's red and green:
     * yellow 0xFFD21F gives 255 + 210 = 465 > 380 and gets dark brown text, while RED gives 214 +
     * 17 = 231 and gets white.
     */
    private static void poster(Graphics2D g, int[] r, Color bg, String line1, String line2, String line3, int kind) {
        clip(g, r); g.translate(r[0], r[1]);
        g.setColor(bg); g.fillRect(0, 0, 512, 512);
        g.setColor(new Color(255, 255, 255, 40));
        for (int i = 0; i < 12; i++) g.fillOval(-60 + i * 50, 380 - (i % 3) * 30, 140, 140);
        boolean light = bg.getRed() + bg.getGreen() > 380;
        g.setColor(light ? new Color(0x5A1A00) : Color.WHITE);
        g.setFont(new Font("Segoe UI Black", Font.BOLD, 70));
        center(g, line1, 256, 100);
        // The second line uses 86 pt when the first line is longer than 6 characters, otherwise
        // 120 pt. An 8-letter first line therefore gets 86, and a 5-letter one gets 120.
        g.setFont(new Font("Segoe UI Black", Font.BOLD, line1.length() > 6 ? 86 : 120));
        center(g, line2, 256, 215);
        if (kind == 0) pryanik(g, 256, 340, 110);
        if (kind == 1) {
            g.setColor(YELLOW);
            g.fillOval(160, 250, 190, 190);
            g.setColor(RED);
            g.setFont(new Font("Segoe UI Black", Font.BOLD, 60));
            center(g, "%", 256, 370);
        }
        if (kind == 2) Ui.floppaFace(g, 256, 345, 120, 0);
        g.setFont(new Font("Segoe UI", Font.BOLD, 34));
        g.setColor(light ? new Color(0x5A1A00) : Color.WHITE);
        center(g, line3, 256, 488);
        g.translate(-r[0], -r[1]); g.setClip(null);
    }

    /**
     * A darker copy 6 px lower is drawn first as a shadow, then the body, an inner outline at 80%
     * size and centred text. The stroke is reset to 1 px at the end because it was widened for the
     * outline.
     */
    static void pryanik(Graphics2D g, int cx, int cy, int r) {
        g.setColor(new Color(0x5A2A0C));
        g.fill(new RoundRectangle2D.Float(cx - r, cy - r * 0.7f + 6, r * 2, r * 1.4f, r * 0.5f, r * 0.5f));
        g.setColor(new Color(0x9A5524));
        g.fill(new RoundRectangle2D.Float(cx - r, cy - r * 0.7f, r * 2, r * 1.4f, r * 0.5f, r * 0.5f));
        g.setColor(new Color(0xC9884A));
        g.setStroke(new BasicStroke(r * 0.06f));
        g.draw(new RoundRectangle2D.Float(cx - r * 0.8f, cy - r * 0.52f, r * 1.6f, r * 1.04f, r * 0.35f, r * 0.35f));
        g.setFont(new Font("Segoe UI", Font.BOLD, (int) (r * 0.32f)));
        g.drawString("ТУЛА", cx - g.getFontMetrics().stringWidth("ТУЛА") / 2, cy + r * 0.12f);
        g.setStroke(new BasicStroke(1));
    }

    /**
     * Text colour comes from weighted luminance 0.3R + 0.59G + 0.11B against 150. Name words are
     * wrapped greedily, and a word wider than the line stays whole on its own line. Lines are
     * stacked upward from baseline s − 8 in 13-px steps, so three lines at s = 128 start at 94.
     */
    static void productLabel(Graphics2D g, Shop.Product p, int s) {
        Color c = p.color;
        g.setColor(c); g.fillRect(0, 0, s, s);
        g.setPaint(new GradientPaint(0, 0, new Color(255, 255, 255, 70), 0, s, new Color(0, 0, 0, 60)));
        g.fillRect(0, 0, s, s);
        boolean light = (c.getRed() * 0.3 + c.getGreen() * 0.59 + c.getBlue() * 0.11) > 150;
        Color FG = light ? new Color(30, 20, 20) : Color.WHITE;
        if (p.emoji.equals("пряник")) {
            pryanik(g, s / 2, s / 2 + 10, s / 3);
        } else {
            g.setColor(light ? new Color(0, 0, 0, 40) : new Color(255, 255, 255, 60));
            g.fillOval(s / 2 - 30, s / 2 - 18, 60, 60);
        }
        g.setColor(FG);
        g.setFont(new Font("Segoe UI", Font.BOLD, 17));
        String head = p.emoji.toUpperCase();
        FontMetrics fm = g.getFontMetrics();
        g.drawString(head, s / 2 - fm.stringWidth(head) / 2, 24);
        g.setFont(new Font("Segoe UI", Font.PLAIN, 11));
        String[] words = p.name.split(" ");
        StringBuilder li = new StringBuilder();
        java.util.List<String> lines = new ArrayList<String>();
        FontMetrics fmb = g.getFontMetrics();
        for (String w : words) {
            // The width test includes a leading space even for the first word. The li.length() > 0
            // check stops an empty line from being added before the first word.
            if (fmb.stringWidth(li + " " + w) > s - 10 && li.length() > 0) {
                lines.add(li.toString());
                li = new StringBuilder();
            }
            li.append(li.length() > 0 ? " " : "").append(w);
        }
        lines.add(li.toString());
        int yl = s - 8 - (lines.size() - 1) * 13;
        for (String ln : lines) {
            g.drawString(ln, s / 2 - fmb.stringWidth(ln) / 2, yl);
            yl += 13;
        }
    }

    /**
     * A red 14-px header strip sits over the yellow tag. The price is right-aligned so it ends 26
     * px from the right edge, and the rouble sign fills that gap starting at w − 22.
     */
    static void priceTag(Graphics2D g, Shop.Product p, int w, int h) {
        g.setColor(YELLOW); g.fillRect(0, 0, w, h);
        g.setColor(RED); g.fillRect(0, 0, w, 14);
        g.setColor(Color.WHITE);
        g.setFont(new Font("Segoe UI", Font.BOLD, 10));
        g.drawString("ПОДТЁРОЧКА", 4, 11);
        g.setColor(Color.BLACK);
        g.setFont(new Font("Segoe UI Black", Font.BOLD, 34));
        String n = String.valueOf(p.price);
        FontMetrics fm = g.getFontMetrics();
        g.drawString(n, w - 26 - fm.stringWidth(n), h - 10);
        g.setFont(new Font("Segoe UI", Font.BOLD, 16));
        g.drawString("₽", w - 22, h - 12);
    }

    /**
     * Set while the transform is untranslated, so the rectangle is in atlas coordinates and keeps
     * its place after the following translate.
     */
    static void clip(Graphics2D g, int[] r) { g.setClip(r[0], r[1], r[2], r[3]); }

    /**
     * Centres horizontally on cx using integer halving of the measured width. y is the text
     * baseline, not its vertical centre.
     */
    static void center(Graphics2D g, String s, int cx, int y) {
        FontMetrics fm = g.getFontMetrics();
        g.drawString(s, cx - fm.stringWidth(s) / 2, y);
    }
}
