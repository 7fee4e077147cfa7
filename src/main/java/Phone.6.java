/*
 * Paints the animated picture of one short vertical clip into a given rectangle, picking one of
 * twenty hand-drawn scenes by each Video's scene number. scene takes the target Graphics2D, the
 * frame rectangle and a time value t. Every motion is a function of t alone, so calling it each
 * frame with a growing t animates the clip. Random layout details come from a Random rebuilt from
 * the Video's seed on every call, which keeps buildings, windows and items in place from frame to
 * frame. The only state kept between calls is the bands buffer, which the music scene reuses.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.QuadCurve2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.Random;

final class Phone {

    /**
     * Mutable record for one clip. scene picks the branch in scene(), shot is read only by scene
     * 8, and seed feeds the Random used for layout.
     */
    static final class Video {
        String author, caption, music; int likes, comments;
        boolean liked; int scene; BufferedImage shot; long seed;
        Video(String a, String c, String m, int l, int cm, int s) {
            // The seed comes from the scene index alone, e.g. scene 3 gives 231, so Videos built
            // with the same scene start from identical random layouts.
            author=a; caption=c; music=m; likes=l; comments=cm; scene=s; seed=s*77L;
        }
    }

    /**
     * Reused every frame by scene 7 as the array passed to ui.g.synth.bands. Its length of 24
     * fixes the number of bars drawn.
     */
    final float[] bands = new float[24];

    /**
     * Draws one frame of v's scene into x, y, w, h at time t; a scene number with no case draws
     * nothing. Cases that rotate restore the saved transform, and cases that thicken the stroke
     * set it back to a 1-pixel BasicStroke. The paint and colour are left as the last case set
     * them.
     */
    private void scene(Graphics2D g, Ui ui, Video v, float x, float y, float w, float h, float t) {
        // Almost every length and offset below is multiplied by s, so the layouts keep their
        // proportions for any value of it.
        float s = ui.S;
        // Rebuilt from the seed on each call, so the sequence of values, and with it every random
        // position, repeats exactly each frame. The order of draws from r therefore matters:
        // adding an r call shifts everything that follows it.
        Random r = new Random(v.seed);
        switch (v.scene) {
            case 0 -> { // FLOPPA
                g.setPaint(new GradientPaint(x, y, new Color(0x5B0FB8), x, y + h, new Color(0xFF2D95)));
                g.fill(new Rectangle2D.Float(x, y, w, h));
                AffineTransform at = g.getTransform();
                // Turns 0.6 radians per unit of t about a pivot at 45% height; the saved transform
                // is restored right after the rays, so the face and caption do not spin.
                g.rotate(t * 0.6, x + w / 2, y + h * 0.45f);
                for (int i = 0; i < 12; i++) {
                    g.setColor(new Color(255, 255, 255, 25));
                    // Twelve 12-degree wedges start every 30 degrees, giving alternating faint
                    // rays and gaps, each a pie of radius h centred on the pivot.
                    g.fill(new Arc2D.Float(x + w / 2 - h, y + h * 0.45f - h, h * 2, h * 2, i * 30, 12, Arc2D.PIE));
                }
                g.setTransform(at);
                // The absolute sine makes a 0..1 hop that never drops below the rest position; it
                // lifts the face up to 30*s and enlarges it by up to 12*s.
                float bounce = (float) Math.abs(Math.sin(t * 4.3));
                Ui.floppaFace(g, x + w / 2 + (float) Math.sin(t * 2.15) * 30 * s,
                        y + h * 0.5f - bounce * 30 * s, (80 + bounce * 12) * s, t);
                ui.textC(g, "ШЛЁПА ВАЙБИТ", x + w / 2, y + h * 0.22f, 30, Font.BOLD, Color.WHITE);
            }
            // Scenes 1 and 6 share the sky, moon and trailing snow call, and differ only in the
            // skyline.
            case 1, 6 -> { // ночной город
                g.setPaint(new GradientPaint(x, y, new Color(0x05061A), x, y + h, new Color(0x2A1745)));
                g.fill(new Rectangle2D.Float(x, y, w, h));
                g.setColor(new Color(255, 250, 230));
                g.fill(new Ellipse2D.Float(x + w * 0.7f, y + h * 0.12f, 40 * s, 40 * s));
                if (v.scene == 1) { // дома с горящими окнами
                    // Buildings are laid left to right, 40–100 wide and 120–340 tall before
                    // scaling, until the row passes the right edge. The loop ends only because
                    // each step adds at least 40*s, so s must be positive.
                    for (float bx = x; bx < x + w; ) {
                        float bw = (40 + r.nextFloat() * 60) * s, bh = (120 + r.nextFloat() * 220) * s;
                        g.setColor(new Color(10, 8, 20));
                        g.fill(new Rectangle2D.Float(bx, y + h - bh, bw - 4 * s, bh));
                        for (float by = y + h - bh + 10 * s; by < y + h - 10 * s; by += 18 * s)
                            for (float wx = bx + 6 * s; wx < bx + bw - 12 * s; wx += 14 * s) {
                                // One random value per window decides whether it can light (below
                                // 0.55) and its colour (below 0.4 purple, else amber). The sine
                                // term, phased by that same value, turns lit windows off for part
                                // of a slow cycle at different moments.
                                float lit = r.nextFloat();
                                if (lit < 0.55f && Math.sin(t * 0.7 + lit * 50) > -0.6) {
                                    g.setColor(lit < 0.4f ? new Color(0xB066FF) : new Color(0xFFC070));
                                    g.fill(new Rectangle2D.Float(wx, by, 8 * s, 10 * s));
                                }
                            }
                        bx += bw;
                    }
                } else { // огни вдоль воды
                    g.setColor(new Color(10, 12, 30));
                    g.fill(new Rectangle2D.Float(x, y + h * 0.62f, w, h * 0.38f));
                    for (int i = 0; i < 26; i++) {
                        // Lights sit w/25 apart, so i=0 is at x and i=25 at x+w. The squared term
                        // is 1 at both ends and near 0 in the middle, so the row arches up; e.g.
                        // i=0 sits 40*s lower than the centre.
                        float px = x + i * w / 25, py = y + h * 0.5f + (float) Math.pow((i - 12.5f) / 12.5f, 2) * 40 * s;
                        g.setColor(new Color(255, 200, 120));
                        g.fill(new Ellipse2D.Float(px - 3 * s, py - 3 * s, 6 * s, 6 * s));
                        for (int j = 0; j < 6; j++) {
                            float off = (float) Math.sin(t * 2 + j + i) * 4 * s;
                            // Six reflection streaks fade in alpha 90, 76, 62, 48, 34, 20 going
                            // down the water, each shifted sideways by its own sine so they
                            // shimmer.
                            g.setColor(new Color(255, 200, 120, 90 - j * 14));
                            g.fill(new Rectangle2D.Float(px - 2 * s + off, y + h * 0.64f + j * 14 * s, 4 * s, 6 * s));
                        }
                    }
                    g.setColor(new Color(40, 40, 60));
                    g.setStroke(new BasicStroke(4 * s));
                    // The bridge curve uses a 4*s stroke; the width-1 stroke is set again straight
                    // after.
                    g.draw(new QuadCurve2D.Float(x, y + h * 0.5f, x + w / 2, y + h * 0.56f, x + w, y + h * 0.5f));
                    g.setStroke(new BasicStroke(1));
                }
                // snow gets the same r after this case's own draws, so any values it takes follow
                // the seeded sequence used above.
                snow(g, x, y, w, h, t, r, s);
            }
            case 2 -> { // пряник крутится
                g.setPaint(new GradientPaint(x, y, new Color(0xFFE2A8), x, y + h, new Color(0xD98B3A)));
                g.fill(new Rectangle2D.Float(x, y, w, h));
                AffineTransform at = g.getTransform();
                // Wobbles up to 0.25 radians either way about the same point where pryanik is
                // centred.
                g.rotate(Math.sin(t) * 0.25, x + w / 2, y + h * 0.45f);
                Atlas.pryanik(g, (int) (x + w / 2), (int) (y + h * 0.45f), (int) (110 * s));
                g.setTransform(at);
                for (int i = 0; i < 10; i++) {
                    // Ten diamonds stepped 0.63 radians apart span about 6.3 radians, nearly one
                    // full turn, on an ellipse 150 by 120 units around the centre.
                    float ang = t * 2 + i * 0.63f;
                    g.setColor(new Color(255, 255, 255, 200));
                    ui.diamond(g, x + w / 2 + (float) Math.cos(ang) * 150 * s,
                            y + h * 0.45f + (float) Math.sin(ang) * 120 * s, 5 * s);
                }
                ui.textC(g, "10/10", x + w / 2, y + h * 0.75f, 54, Font.BOLD, new Color(0x5A1A00));
            }
            case 3 -> { // машина заводится на морозе
                g.setPaint(new GradientPaint(x, y, new Color(0x0B1230), x, y + h, new Color(0x5A6A8A)));
                g.fill(new Rectangle2D.Float(x, y, w, h));
                g.setColor(new Color(0xDFE6F5));
                g.fill(new Rectangle2D.Float(x, y + h * 0.66f, w, h * 0.34f));
                // A fast 2*s sideways shake, cut to a fifth while sin(t*0.8) is not positive, so
                // strong and weak shaking alternate.
                float bx = x + w / 2 + (float) Math.sin(t * 40) * 2 * s * (Math.sin(t * 0.8) > 0 ? 1 : 0.2f);
                float by = y + h * 0.60f;
                g.setColor(new Color(0xECE8DC));
                g.fill(new RoundRectangle2D.Float(bx - 130 * s, by - 40 * s, 260 * s, 60 * s, 10 * s, 10 * s));
                g.fill(new RoundRectangle2D.Float(bx - 70 * s, by - 85 * s, 140 * s, 50 * s, 8 * s, 8 * s));
                g.setColor(new Color(0x203050));
                g.fill(new Rectangle2D.Float(bx - 60 * s, by - 78 * s, 55 * s, 36 * s));
                g.fill(new Rectangle2D.Float(bx + 5 * s, by - 78 * s, 55 * s, 36 * s));
                g.setColor(Color.BLACK);
                g.fill(new Ellipse2D.Float(bx - 105 * s, by + 5 * s, 44 * s, 44 * s));
                g.fill(new Ellipse2D.Float(bx + 61 * s, by + 5 * s, 44 * s, 44 * s));
                g.setColor(new Color(255, 240, 200));
                g.fill(new Ellipse2D.Float(bx + 112 * s, by - 26 * s, 16 * s, 16 * s));
                for (int i = 0; i < 6; i++) {
                    // Each puff runs its own phase pt over 0..2.4, and six puffs offset by 0.4
                    // cover the cycle evenly. As pt rises a puff drifts left and up, grows from 20
                    // to 92 units and fades from alpha 160 to about 2.
                    float pt = (t * 0.8f + i * 0.4f) % 2.4f;
                    g.setColor(new Color(200, 200, 210, (int) Math.max(0, 160 - pt * 66)));
                    g.fill(new Ellipse2D.Float(bx - 150 * s - pt * 50 * s, by - pt * 40 * s, (20 + pt * 30) * s, (20 + pt * 30) * s));
                }
                ui.textC(g, "−25°C И ЗАВЕЛАСЬ", x + w / 2, y + h * 0.22f, 30, Font.BOLD, Color.WHITE);
                snow(g, x, y, w, h, t, r, s);
            }
            case 4 -> { // мигающая неоновая сетка
                g.setColor(new Color(0x16101E));
                g.fill(new Rectangle2D.Float(x, y, w, h));
                int cols = 6, rows = 11;
                float cw = w / cols, ch = h / rows;
                for (int i = 0; i < cols; i++) for (int j = 0; j < rows; j++) {
                    // The fractional part of a large scaled sine gives each cell a fixed value in
                    // [0,1) that depends only on i and j, so the pattern stays the same between
                    // frames without touching r.
                    double hsh = Math.sin(i * 12.9898 + j * 78.233) * 43758.5453;
                    hsh -= Math.floor(hsh);
                    // That value sets both the cell's blink speed and its phase. Lit cells below
                    // 0.7 are purple and the rest orange.
                    boolean on = Math.sin(t * (0.5 + hsh) + hsh * 20) > -0.2;
                    g.setColor(on ? (hsh < 0.7 ? new Color(0x9B40FF) : new Color(0xFF9A4A)) : new Color(0x0C0A14));
                    // Each cell is inset 8*s on every side, which leaves dark gaps of 16*s between
                    // neighbours.
                    g.fill(new Rectangle2D.Float(x + i * cw + 8 * s, y + j * ch + 8 * s, cw - 16 * s, ch - 16 * s));
                }
            }
            case 5 -> { // мем с подписью
                g.setColor(Color.WHITE);
                g.fill(new Rectangle2D.Float(x, y, w, h));
                // The caption wraps to the frame width minus a 24*s margin on each side.
                ui.wrap(g, "когда в «Подтёрочке» скидка на тульские пряники:", x + 24 * s, y + 140 * s, w - 48 * s, 22, Font.BOLD, Color.BLACK);
                // The face's last argument swings only ±0.15 here, instead of the raw t used in
                // scene 0.
                Ui.floppaFace(g, x + w / 2, y + h * 0.55f, 110 * s, (float) Math.sin(t * 6) * 0.15f);
            }
            case 7 -> { // музычка
                g.setPaint(new GradientPaint(x, y, new Color(0x120626), x, y + h, new Color(0x3A0B6E)));
                g.fill(new Rectangle2D.Float(x, y, w, h));
                // Passes the shared bands array to the synth and then reads it as bar heights, so
                // each frame shows whatever the array holds after that call.
                ui.g.synth.bands(bands);
                for (int i = 0; i < bands.length; i++) {
                    // Bars split the width evenly and rise from 70% of the height. A value of 0.5
                    // gives (10+150)*s = 160*s, and a value of 0 still leaves a 10*s stub.
                    float bw = w / bands.length, bh = (10 + bands[i] * 300) * s;
                    // The gradient is vertical over each bar's own height, so its x coordinates do
                    // not matter and are 0.
                    g.setPaint(new GradientPaint(0, y + h * 0.7f - bh, Ui.PINK, 0, y + h * 0.7f, Ui.PURPLE2));
                    g.fill(new RoundRectangle2D.Float(x + i * bw + 2, y + h * 0.7f - bh, bw - 4, bh, 4 * s, 4 * s));
                }
                ui.textC(g, "VAIBIK", x + w / 2, y + h * 0.25f, 54, Font.BOLD, Color.WHITE);
                ui.textC(g, ui.g.synth.track().title, x + w / 2, y + h * 0.31f, 18, Font.PLAIN, new Color(230, 210, 255));
            }
            case 8 -> { // снимок, заполняющий кадр
                if (v.shot != null) {
                    // The zoom breathes between 1.0 and 1.1 of the frame size.
                    float zoom = 1.05f + (float) Math.sin(t * 0.3) * 0.05f;
                    // Fits by width first, and if the height falls short, fits by height instead,
                    // so the image always covers the zoomed frame and is cropped. For example, a
                    // 360×640 frame, a 1000×500 shot and zoom 1.05 give dw 378 and dh 189, which
                    // is below 672. So dh becomes 672 and dw 1344, centred.
                    float dw = w * zoom, dh = dw * v.shot.getHeight() / v.shot.getWidth();
                    if (dh < h * zoom) { dh = h * zoom; dw = dh * v.shot.getWidth() / v.shot.getHeight(); }
                    g.drawImage(v.shot, (int) (x + w / 2 - dw / 2), (int) (y + h / 2 - dh / 2), (int) dw, (int) dh, null);
                } else { g.setColor(Color.DARK_GRAY); g.fill(new Rectangle2D.Float(x, y, w, h)); }
            }
            case 9 -> { // ночной город за окном, кружка с паром
                g.setPaint(new GradientPaint(x, y, new Color(0x0B1230), x, y + h, new Color(0x3A2060)));
                g.fill(new Rectangle2D.Float(x, y, w, h));
                for (int i = 0; i < 5; i++) {
                    g.setColor(new Color(10, 8, 22));
                    float bw = w / 5;
                    // Five blocks, every other one 40*s lower, each extending a full h below its
                    // top so no gap shows at the bottom.
                    g.fill(new Rectangle2D.Float(x + i * bw, y + h * 0.35f + (i % 2) * 40 * s, bw - 6 * s, h));
                }
                // Forty windows are scattered between 40% and 80% of the height; about 60% are
                // purple.
                for (int i = 0; i < 40; i++) {
                    float wx = x + r.nextFloat() * w, wy = y + h * 0.4f + r.nextFloat() * h * 0.4f;
                    g.setColor(r.nextFloat() < 0.6f ? new Color(0xB066FF) : new Color(0xFFC070));
                    g.fill(new Rectangle2D.Float(wx, wy, 7 * s, 9 * s));
                }
                snow(g, x, y, w, h, t, r, s);
                // The window frame (cross bars, then sill) is painted after the snow, so the
                // flakes appear to fall outside the glass.
                g.setColor(new Color(0xE8E4DC));
                g.fill(new Rectangle2D.Float(x, y + h * 0.48f, w, 16 * s));
                g.fill(new Rectangle2D.Float(x + w * 0.48f, y, 16 * s, h * 0.78f));
                g.setColor(new Color(0xE8E4DC));
                g.fill(new Rectangle2D.Float(x, y + h * 0.78f, w, h * 0.22f));
                g.setColor(new Color(0x7B2CFF));
                g.fill(new RoundRectangle2D.Float(x + w * 0.60f, y + h * 0.68f, 70 * s, 80 * s, 14 * s, 14 * s));
                for (int i = 0; i < 3; i++) {
                    // Three steam puffs a third of a cycle apart each rise 90*s per cycle while
                    // fading from alpha 120 to 0.
                    float ph = (t * 0.6f + i * 0.33f) % 1;
                    g.setColor(new Color(255, 255, 255, (int) (120 * (1 - ph))));
                    g.fill(new Ellipse2D.Float(x + w * 0.60f + 20 * s + (float) Math.sin(t * 2 + i) * 8 * s, y + h * 0.66f - ph * 90 * s, 16 * s, 16 * s));
                }
            }
            case 10 -> { // каток
                g.setPaint(new GradientPaint(x, y, new Color(0x0B1230), x, y + h * 0.5f, new Color(0x2A1745)));
                g.fill(new Rectangle2D.Float(x, y, w, h));
                g.setPaint(new GradientPaint(x, y + h * 0.5f, new Color(0x6F8FD6), x, y + h, new Color(0x2A3A6A)));
                g.fill(new Rectangle2D.Float(x, y + h * 0.5f, w, h * 0.5f));
                for (int i = 0; i < 6; i++) {
                    float tx = x + (i + 0.5f) * w / 6;
                    g.setColor(new Color(0xD9A8FF));
                    g.fill(new Ellipse2D.Float(tx - 8 * s, y + h * 0.3f, 16 * s, 16 * s));
                    g.setColor(new Color(217, 168, 255, 60));
                    g.fill(new Ellipse2D.Float(tx - 30 * s, y + h * 0.55f, 60 * s, 140 * s));
                }
                for (int i = 0; i < 4; i++) { // катающиеся по кругу
                    // Each skater has its own speed, from 0.6 to 1.05, and a start offset of 1.6
                    // radians, on an ellipse 0.35w by 0.12h around the rink centre.
                    float ang = t * (0.6f + i * 0.15f) + i * 1.6f;
                    float px = x + w / 2 + (float) Math.cos(ang) * w * 0.35f, py = y + h * 0.72f + (float) Math.sin(ang) * h * 0.12f;
                    // Hues step from 0.70 to 0.94, so each skater's body gets a different colour.
                    g.setColor(new Color(Color.HSBtoRGB(0.70f + i * 0.08f, 0.6f, 0.9f)));
                    g.fill(new RoundRectangle2D.Float(px - 10 * s, py - 50 * s, 20 * s, 40 * s, 10 * s, 10 * s));
                    g.setColor(new Color(0xF0D0B0));
                    g.fill(new Ellipse2D.Float(px - 8 * s, py - 66 * s, 16 * s, 16 * s));
                    g.setColor(new Color(20, 20, 30));
                    g.fill(new Rectangle2D.Float(px - 8 * s, py - 10 * s, 5 * s, 14 * s));
                    g.fill(new Rectangle2D.Float(px + 3 * s, py - 10 * s, 5 * s, 14 * s));
                }
                snow(g, x, y, w, h, t, r, s);
                ui.textC(g, "КАТОК ОТКРЫТ", x + w / 2, y + h * 0.20f, 32, Font.BOLD, Color.WHITE);
            }
            case 11 -> { // новогодняя ёлка
                g.setPaint(new GradientPaint(x, y, new Color(0x05061A), x, y + h, new Color(0x2A1745)));
                g.fill(new Rectangle2D.Float(x, y, w, h));
                float tx = x + w / 2, ty = y + h * 0.15f, baseY = y + h * 0.80f;
                for (int i = 0; i < 5; i++) {
                    // Five triangles start at 0, 1/5 … 4/5 of the tree height, and each is a
                    // quarter of that height tall, so they overlap. Half-widths grow from 0.12w to
                    // 0.44w toward the base.
                    float yy = ty + (baseY - ty) * i / 5, half = w * 0.12f + (w * 0.08f) * i;
                    Path2D tri = new Path2D.Float();
                    tri.moveTo(tx, yy); tri.lineTo(tx + half, yy + (baseY - ty) / 4); tri.lineTo(tx - half, yy + (baseY - ty) / 4); tri.closePath();
                    g.setColor(new Color(0x0D3B22));
                    g.fill(tri);
                }
                for (int i = 0; i < 60; i++) {
                    float fr = r.nextFloat();
                    // One random fraction sets both the height and the spread: a light at fraction
                    // fr may sit up to 0.04w+0.42w*fr either side of the centre line, so lights
                    // spread wider lower down.
                    float yy = ty + 20 * s + fr * (baseY - ty - 20 * s);
                    float half = (w * 0.04f + w * 0.42f * fr) * (r.nextFloat() * 2 - 1);
                    // Blinking depends only on t and the index, not on r, and the colour cycles
                    // through the four entries by index.
                    boolean on = Math.sin(t * 3 + i) > -0.3;
                    Color[] col = {new Color(0xB066FF), new Color(0xFF5FD2), new Color(0x5AA0FF), new Color(0xFFD27A)};
                    g.setColor(on ? col[i % 4] : new Color(40, 30, 50));
                    g.fill(new Ellipse2D.Float(tx + half - 4 * s, yy - 4 * s, 8 * s, 8 * s));
                }
                g.setColor(new Color(0xFFD27A));
                ui.diamond(g, tx, ty - 6 * s, 16 * s);
                snow(g, x, y, w, h, t, r, s);
                ui.textC(g, "С НОВЫМ 2022!", x + w / 2, y + h * 0.9f, 30, Font.BOLD, Color.WHITE);
            }
            case 12 -> { // *хрум*
                g.setPaint(new GradientPaint(x, y, new Color(0x2A1608), x, y + h, new Color(0x120904)));
                g.fill(new Rectangle2D.Float(x, y, w, h));
                AffineTransform at = g.getTransform();
                // Tilts the item up to 0.15 radians about the frame centre; the transform is
                // restored before the bubbles so they rise straight.
                g.rotate(Math.sin(t * 0.8) * 0.15, x + w / 2, y + h / 2);
                float cx = x + w / 2, cy = y + h / 2, r2 = 70 * s;
                g.setColor(new Color(0xE8C48A));
                g.fill(new RoundRectangle2D.Float(cx - r2 * 0.6f, cy - r2 * 1.6f, r2 * 1.2f, r2 * 3.2f, r2, r2));
                g.setColor(new Color(0xCF9A55));
                g.setStroke(new BasicStroke(5 * s));
                // Six diagonal stripes spaced 0.4*r2 apart, each rising 0.2*r2 toward the right.
                for (int i = 0; i < 6; i++) g.draw(new Line2D.Float(cx - r2 * 0.55f, cy - r2 + i * r2 * 0.4f, cx + r2 * 0.55f, cy - r2 * 0.8f + i * r2 * 0.4f));
                g.setStroke(new BasicStroke(1));
                g.setColor(new Color(0x7CC75A));
                g.fill(new Ellipse2D.Float(cx - r2 * 0.5f, cy - r2 * 1.85f, r2, r2 * 0.6f));
                g.setTransform(at);
                for (int i = 0; i < 8; i++) { // поднимающиеся пузыри
                    // Eight bubbles, phases 0.125 apart, sit at 20%, 28% … 76% of the width; each
                    // rises 200*s and fades from alpha 150 per cycle.
                    float pt = (t * 0.5f + i * 0.125f) % 1;
                    g.setColor(new Color(255, 230, 200, (int) (150 * (1 - pt))));
                    g.fill(new Ellipse2D.Float(x + w * (0.2f + 0.08f * i), y + h * 0.3f - pt * 200 * s, 20 * s, 20 * s));
                }
                ui.textC(g, "*хрум*", x + w / 2 + (float) Math.sin(t * 9) * 4 * s, y + h * 0.85f, 34, Font.BOLD, new Color(0xFFB020));
            }
            case 13 -> { // спящая шлёпа
                g.setPaint(new GradientPaint(x, y, new Color(0x1A0B3A), x, y + h, new Color(0x3B1170)));
                g.fill(new Rectangle2D.Float(x, y, w, h));
                // Size pulses by ±3% at a slow rate; the last argument is held at 0.
                Ui.floppaFace(g, x + w / 2, y + h * 0.55f, 95 * s * (1 + (float) Math.sin(t * 1.5) * 0.03f), 0);
                g.setColor(new Color(0xA06A3C));
                // i takes only −1 and 1, drawing a mirrored pair 36*s either side of centre; the
                // arcs below reuse the same offsets.
                for (int i = -1; i <= 1; i += 2) g.fill(new Ellipse2D.Float(x + w / 2 + i * 36 * s - 22 * s, y + h * 0.55f - 30 * s, 44 * s, 26 * s));
                g.setColor(new Color(0x1A120C));
                g.setStroke(new BasicStroke(3 * s));
                for (int i = -1; i <= 1; i += 2) g.draw(new Arc2D.Float(x + w / 2 + i * 36 * s - 16 * s, y + h * 0.55f - 26 * s, 32 * s, 14 * s, 180, 180, Arc2D.OPEN));
                g.setStroke(new BasicStroke(1));
                for (int i = 0; i < 3; i++) {
                    // Three z letters a third of a cycle apart drift up and right, grow from 20 to
                    // 40 points and fade out.
                    float pt = (t * 0.4f + i * 0.33f) % 1;
                    ui.text(g, "z", x + w * 0.68f + pt * 60 * s, y + h * 0.35f - pt * 120 * s, 20 + pt * 20, Font.BOLD, new Color(255, 255, 255, (int) (255 * (1 - pt))));
                }
            }
            case 14 -> { // подтёрочный haul
                g.setColor(new Color(0xF4F4F2));
                g.fill(new Rectangle2D.Float(x, y, w, h));
                g.setColor(Atlas.RED);
                g.fill(new Rectangle2D.Float(x, y + h * 0.12f, w, 60 * s));
                ui.textC(g, "ПОДТЁРОЧКА HAUL", x + w / 2, y + h * 0.12f + 42 * s, 26, Font.BOLD, Color.WHITE);
                int n = 9;
                for (int i = 0; i < n; i++) {
                    // Five bits of the seed per item pick a label: (seed >>> 5i) & 63 gives 0–63,
                    // and the modulo wraps it into Shop.ALL's range, which must not be empty. With
                    // the constructor's seed of 1078 for scene 14, items 0, 1 and 2 take 54, 33
                    // and 1 before the modulo, and every later item takes 0.
                    int id = (int) (v.seed >>> (i * 5) & 63) % Shop.ALL.size();
                    // Items form a 3×3 grid, with columns at 18%, 50% and 82% of the width and
                    // rows at 32%, 52% and 72% of the height. Each bobs 8*s on its own phase and
                    // is drawn 80*s square, centred on px.
                    float ang = t * 0.7f + i * 0.4f, px = x + w * (0.18f + (i % 3) * 0.32f), py = y + h * (0.32f + (i / 3) * 0.20f) + (float) Math.sin(ang) * 8 * s;
                    g.drawImage(ui.label(Math.abs(id)), (int) (px - 40 * s), (int) py, (int) (80 * s), (int) (80 * s), null);
                }
                // The total is 300 plus the seed modulo 1200; for seed 1078 it reads 1378.
                ui.textC(g, "итого: " + (300 + (int) (Math.abs(v.seed) % 1200)) + " ₽", x + w / 2, y + h * 0.95f, 24, Font.BOLD, Atlas.RED);
            }
            case 15 -> { // танцующие фигурки
                g.setPaint(new GradientPaint(x, y, new Color(0x2A0B55), x, y + h, new Color(0x0B0420)));
                g.fill(new Rectangle2D.Float(x, y, w, h));
                g.setColor(new Color(0xDFE6F5));
                g.fill(new Rectangle2D.Float(x, y + h * 0.75f, w, h * 0.25f));
                for (int i = 0; i < 3; i++) {
                    float px = x + w * (0.25f + i * 0.25f);
                    // Each dancer bobs up to 30*s. The arm swing runs at twice the bob rate.
                    float bobby = (float) Math.abs(Math.sin(t * 4.3 + i)) * 30 * s;
                    float arm = (float) Math.sin(t * 8.6 + i) * 0.9f;
                    Color col = new Color(Color.HSBtoRGB(0.75f + i * 0.1f, 0.6f, 0.95f));
                    g.setColor(col);
                    g.fill(new RoundRectangle2D.Float(px - 16 * s, y + h * 0.75f - 120 * s - bobby, 32 * s, 60 * s, 14 * s, 14 * s));
                    g.setColor(new Color(0xF0D0B0));
                    g.fill(new Ellipse2D.Float(px - 13 * s, y + h * 0.75f - 150 * s - bobby, 26 * s, 26 * s));
                    g.setColor(col);
                    g.setStroke(new BasicStroke(9 * s, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                    // sgn flips the vertical term, so when one arm rises by up to 36*s the other
                    // falls by the same amount.
                    for (int sgn = -1; sgn <= 1; sgn += 2)
                        g.draw(new Line2D.Float(px + sgn * 14 * s, y + h * 0.75f - 110 * s - bobby,
                                px + sgn * 40 * s, y + h * 0.75f - 110 * s - bobby - arm * sgn * 40 * s));
                    g.setColor(new Color(20, 20, 40));
                    for (int sgn = -1; sgn <= 1; sgn += 2)
                        g.draw(new Line2D.Float(px + sgn * 8 * s, y + h * 0.75f - 62 * s - bobby, px + sgn * 14 * s, y + h * 0.75f - bobby));
                    g.setStroke(new BasicStroke(1));
                }
                snow(g, x, y, w, h, t, r, s);
            }
            case 16 -> { // северное сияние
                g.setPaint(new GradientPaint(x, y, new Color(0x02030C), x, y + h, new Color(0x1A1040)));
                g.fill(new Rectangle2D.Float(x, y, w, h));
                for (int band = 0; band < 3; band++)
                    for (int i = 0; i < 40; i++) {
                        // Each band is forty strips of width w/40 plus one pixel, so neighbours
                        // overlap without seams. Each strip fades from its colour to transparent
                        // over 200*s below a wavy top edge.
                        float bx = x + i * w / 40f;
                        float by = y + h * (0.25f + band * 0.08f) + (float) Math.sin(i * 0.35 + t * (0.6 + band * 0.2)) * 40 * s;
                        // The middle band is teal and the outer two are violet.
                        Color cc = band == 1 ? new Color(60, 230, 190, 60) : new Color(170, 80, 255, 70);
                        g.setPaint(new GradientPaint(bx, by, cc, bx, by + 200 * s, new Color(cc.getRed(), cc.getGreen(), cc.getBlue(), 0)));
                        g.fill(new Rectangle2D.Float(bx, by, w / 40f + 1, 200 * s));
                    }
                g.setColor(new Color(6, 5, 14));
                // The same skyline loop as scene 1, with buildings 60–180 units tall, drawing from
                // r; it likewise ends only for positive s.
                for (float cx = x; cx < x + w; ) {
                    float bw = (40 + r.nextFloat() * 50) * s, bh = (60 + r.nextFloat() * 120) * s;
                    g.fill(new Rectangle2D.Float(cx, y + h - bh, bw - 3 * s, bh));
                    cx += bw;
                }
            }
            case 17 -> { // лицо с поднятой бровью
                g.setPaint(new GradientPaint(x, y, new Color(0x2A2A30), x, y + h, new Color(0x0E0E12)));
                g.fill(new Rectangle2D.Float(x, y, w, h));
                float cx = x + w / 2, cy = y + h * 0.45f, r2 = 95 * s;
                // Clamping at zero keeps the brow at rest for half of each cycle and lifts it up
                // to 22*s during the other half.
                float leap = (float) Math.max(0, Math.sin(t * 1.3)) * 22 * s; // бровь поднимается
                g.setColor(new Color(0x8C5A3C));
                g.fill(new Ellipse2D.Float(cx - r2, cy - r2 * 1.15f, 2 * r2, 2.3f * r2));
                g.setColor(new Color(255, 255, 255, 40));
                g.fill(new Ellipse2D.Float(cx - r2 * 0.5f, cy - r2 * 1.05f, r2 * 0.7f, r2 * 0.4f)); // блик
                g.setColor(new Color(0x1A0F0A)); // брови
                g.setStroke(new BasicStroke(9 * s, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g.draw(new Line2D.Float(cx - r2 * 0.65f, cy - r2 * 0.3f, cx - r2 * 0.15f, cy - r2 * 0.3f));
                // Only the right brow moves. Its control point lifts 1.3 times as far as its ends,
                // so the arch sharpens as it rises.
                g.draw(new QuadCurve2D.Float(cx + r2 * 0.15f, cy - r2 * 0.3f - leap, cx + r2 * 0.4f, cy - r2 * 0.55f - leap * 1.3f,
                        cx + r2 * 0.68f, cy - r2 * 0.32f - leap));
                g.setStroke(new BasicStroke(1));
                for (int sgn = -1; sgn <= 1; sgn += 2) { // глаза
                    g.setColor(Color.WHITE);
                    g.fill(new Ellipse2D.Float(cx + sgn * r2 * 0.4f - 14 * s, cy - r2 * 0.14f, 28 * s, 14 * s));
                    g.setColor(new Color(0x2A1A10));
                    g.fill(new Ellipse2D.Float(cx + sgn * r2 * 0.4f - 6 * s, cy - r2 * 0.13f, 12 * s, 12 * s));
                }
                g.setColor(new Color(0x6A3A28)); // нос
                g.fill(new RoundRectangle2D.Float(cx - 14 * s, cy, 28 * s, 40 * s, 14 * s, 14 * s));
                g.setColor(new Color(0x3A1A12));
                g.setStroke(new BasicStroke(4 * s));
                g.draw(new Line2D.Float(cx - 30 * s, cy + r2 * 0.6f, cx + 30 * s, cy + r2 * 0.62f));
                g.setStroke(new BasicStroke(1));
                ui.textC(g, "когда сказал, что пойдёшь гулять в −25", x + w / 2, y + h * 0.82f, 17, Font.BOLD, Color.WHITE);
            }
            case 18 -> { // VAIBCRAFT: вайб-руда
                g.setColor(new Color(0x6C8FD8));
                g.fill(new Rectangle2D.Float(x, y, w, h));
                int n = 12; float cell = w / n;
                // A fresh Random on the same seed yields exactly the values r would, since r is
                // not drawn from in this case.
                Random rr = new Random(v.seed);
                for (int i = 0; i < n; i++) {
                    // Column heights are 5 to 8 blocks.
                    int col = 5 + rr.nextInt(4);
                    for (int j = 0; j < col; j++) {
                        float bx = x + i * cell, by = y + h - (j + 1) * cell + (float) Math.sin(t + i) * 0;
                        // The top block is pale, the next one brown and the rest grey; e.g. with
                        // col 5, j=4 is pale, j=3 brown and j=0..2 grey.
                        g.setColor(j == col - 1 ? new Color(0xEEF2FF) : j > col - 3 ? new Color(0x6B4B38) : new Color(0x7F8590));
                        g.fill(new Rectangle2D.Float(bx, by, cell - 1, cell - 1));
                    }
                }
                g.setColor(new Color(0xB066FF)); // блок руды
                // The cast binds to t*2 before the modulo, so the ore block steps one column every
                // half unit of t through columns 3 to 8. It stays four cells above the bottom
                // edge.
                g.fill(new Rectangle2D.Float(x + cell * (3 + (int) (t * 2) % 6), y + h - cell * 4, cell - 1, cell - 1));
                ui.textC(g, "VAIBCRAFT: нашёл вайб-руду!", x + w / 2, y + h * 0.18f, 22, Font.BOLD, Color.WHITE);
            }
            case 19 -> { // лифт: 50% лифт 50% аттракцион
                g.setColor(new Color(0x7A4A28));
                g.fill(new Rectangle2D.Float(x, y, w, h));
                for (int i = 0; i < 12; i++) {
                    g.setColor(new Color(0, 0, 0, 30));
                    g.fill(new Rectangle2D.Float(x, y + i * h / 12f, w, 3 * s));
                }
                // A rapid ±2*s shake is added to the panel, the buttons and their numbers alike.
                float rock = (float) Math.sin(t * 40) * 2 * s;
                g.setColor(new Color(0x9A9A96)); // панель кнопок
                g.fill(new RoundRectangle2D.Float(x + w * 0.62f + rock, y + h * 0.35f, w * 0.22f, h * 0.36f, 10 * s, 10 * s));
                for (int i = 0; i < 5; i++) { // кнопки этажей
                    g.setColor(new Color(0x1A1A1A));
                    g.fill(new Ellipse2D.Float(x + w * 0.69f + rock, y + h * 0.38f + i * h * 0.064f, 24 * s, 24 * s));
                    // Labels run from 5 at the top down to 1 at the bottom.
                    ui.textC(g, String.valueOf(5 - i), x + w * 0.69f + 12 * s + rock, y + h * 0.38f + i * h * 0.064f + 17 * s, 12, Font.BOLD, Color.WHITE);
                }
                // 1 + (int)(t*0.8)%5 is summed as numbers before the text is joined, giving floors
                // 1–5 that advance every 1.25 units of t; at t=3 it shows 3.
                ui.textC(g, 1 + (int) (t * 0.8f) % 5 + " этаж", x + w / 2, y + h * 0.20f, 34, Font.BOLD, new Color(0xFF5A2A));
                ui.textC(g, "советский лифт: 50% лифт, 50% аттракцион", x + w / 2, y + h * 0.85f, 15, Font.BOLD, Color.WHITE);
            }
        }
    }

}
