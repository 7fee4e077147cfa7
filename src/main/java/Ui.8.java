/*
 * Draws a music player overlay with Java2D in immediate mode, redrawing it each frame. Each frame,
 * player lays out the panel from the scale S and the canvas size W and H. The same calls that
 * paint a control also read the pointer through hover, hit, mx and the clicked flag, and return
 * whether that control was pressed. Cover art is generated from the track index, so a track looks
 * the same every frame. Toasts are held in two parallel lists: drawToasts counts them down by dt,
 * drops expired ones, and stacks the rest with a fade.
 */
import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.Random;

/** Interface del reproductor Vaibify (HUD con glassmorfismo). */
final class Ui {

    final Vaibik g;
    int W;
    int H;
    /**
     * Layout factor: every pixel distance in the layout is multiplied by S, so changing it resizes
     * the whole panel together.
     */
    float S;
    /**
     * Pointer x coordinate; the progress bar uses it to turn a click position into a seek
     * fraction.
     */
    float mx;
    /**
     * Pending click for the current frame; each handled control sets it back to false so one press
     * acts on only one control.
     */
    boolean clicked;

    static final Color PURPLE  = new Color(0xA855F7);
    static final Color PURPLE2 = new Color(0x7B2CFF);
    static final Color PINK    = new Color(0xFF5FD2);
    static final Color BG      = new Color(0x121212);

    // ---------- toasts ----------

    final ArrayList<String[]> toasts = new ArrayList<>();
    /**
     * Remaining lifetime of each toast, kept index-aligned with toasts; both lists must always be
     * added to and removed from together.
     */
    final ArrayList<Float> toastT = new ArrayList<>();

    private void drawToasts(Graphics2D g, float dt) {
        float ty = 170 * S;
        // descontar el tiempo restante y eliminar los caducados
        for (int i = toasts.size() - 1; i >= 0; i--) {
            // Walking backwards lets entries be removed without skipping the next index; both
            // lists lose the same index, so they stay aligned.
            float t = toastT.get(i) - dt;
            toastT.set(i, t);
            if (t <= 0) {
                toasts.remove(i);
                toastT.remove(i);
            }
        }
        for (int i = 0; i < toasts.size(); i++) {
            float t = toastT.get(i);
            // fundido de entrada y salida
            float a = Math.min(1f, Math.min(t, 4.5f - t) * 4);
            String[] ss = toasts.get(i);
            float w = Math.max(tw(g, ss[0], 20, 1), tw(g, ss[1], 15, 0)) + 60 * S;
            float h = 70 * S;
            float x = W / 2f - w / 2;
            // While fading, the card sits up to 20*S higher, so it slides down as a rises to 1.
            float y = ty - (1 - a) * 20 * S;
            Composite old = g.getComposite();
            // A lifetime above 4.5 would give a negative alpha, so Math.max clamps it to 0 before
            // building the composite.
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.max(0, a)));
            glass(g, x, y, w, h, 22 * S, 220);
            g.setColor(PURPLE);
            g.fill(new RoundRectangle2D.Float(x, y, 6 * S, h, 6 * S, 6 * S));
            textC(g, ss[0], W / 2f, y + 30 * S, 20, 1, Color.WHITE);
            textC(g, ss[1], W / 2f, y + 54 * S, 15, 0, new Color(220, 210, 240));
            g.setComposite(old);
            // The next toast is placed one card height plus a 10*S gap lower, which stacks the
            // cards from 170*S downward.
            ty += h + 10 * S;
        }
    }

    // ---------- widgets compartidos ----------

    void cover(Graphics2D g, int id, float x, float y, float s) {
        Synth.Track m = Synth.TRACKS[id];
        Shape old = g.getClip();
        // The rounded square is filled with the track's two-colour gradient and then used as the
        // clip, so the sun, buildings and stars never spill past the rounded corners.
        RoundRectangle2D.Float box = new RoundRectangle2D.Float(x, y, s, s, s * 0.12f, s * 0.12f);
        g.setPaint(new GradientPaint(x, y, new Color(m.c1), x + s, y + s, new Color(m.c2)));
        g.fill(box);
        g.clip(box);
        // sol
        g.setColor(new Color(255, 255, 255, 220));
        g.fill(new Ellipse2D.Float(x + s * 0.62f, y + s * 0.12f, s * 0.20f, s * 0.20f));
        // edificios (silueta)
        g.setColor(new Color(10, 5, 20, 230));
        // Heights of the four buildings as fractions of s; each one is 0.24*s wide on a 0.25*s
        // pitch, which leaves a thin gap between them.
        float[] hh = { 0.35f, 0.50f, 0.28f, 0.45f };
        for (int i = 0; i < 4; i++) {
            g.fill(new Rectangle2D.Float(x + i * s * 0.25f, y + s * (1 - hh[i]), s * 0.24f, s * hh[i]));
        }
        // ventanitas
        Random r = new Random(id * 31L);
        for (int i = 0; i < 4; i++) {
            for (int wy = 0; wy < 6; wy++) {
                if (r.nextFloat() < 0.6f) {
                    g.setColor(r.nextFloat() < 0.7f ? new Color(0xB066FF) : new Color(0xFFC070));
                    // wy%2 picks one of two columns and wy/2 one of three rows. For example wy=5
                    // places the window 0.14*s across and 0.20*s down from the roof.
                    g.fill(new Rectangle2D.Float(x + i * s * 0.25f + s * 0.04f + (wy % 2) * s * 0.10f,
                            y + s * (1 - hh[i]) + s * 0.04f + (wy / 2) * s * 0.08f, s * 0.06f, s * 0.05f));
                }
            }
        }
        // estrellas
        g.setColor(new Color(255, 255, 255, 150));
        for (int i = 0; i < 18; i++) {
            float sx = r.nextFloat() * s, sy = r.nextFloat() * s * 0.7f;
            g.fill(new Ellipse2D.Float(x + sx, y + sy, s * 0.015f + 1, s * 0.015f + 1));
        }
        // Putting back the caller's clip matters because cover is also called for every playlist
        // row.
        g.setClip(old);
    }

    // ---------- Reproductor ----------

    final float[] bands = new float[24];

    private void player(Graphics2D g, float dt) {
        Synth sy = this.g.synth;
        Synth.Track m = sy.track();
        float pw = 440 * S, ph = H - 80 * S, px = W - pw - 40 * S, py = 40 * S;
        g.setColor(new Color(0, 0, 0, 120));
        // A translucent copy, shifted 8*S right and 12*S down, acts as the panel's drop shadow.
        g.fill(new RoundRectangle2D.Float(px + 8 * S, py + 12 * S, pw, ph, 30 * S, 30 * S));
        g.setPaint(new GradientPaint(0, py, new Color(m.c1).darker(), 0, py + ph * 0.55f, BG));
        g.fill(new RoundRectangle2D.Float(px, py, pw, ph, 30 * S, 30 * S));

        // cabecera
        g.setColor(PURPLE);
        g.fill(new Ellipse2D.Float(px + 24 * S, py + 22 * S, 40 * S, 40 * S));
        textC(g, "Q", px + 44 * S, py + 50 * S, 22, 1, Color.WHITE);
        text(g, "Vaibify", px + 76 * S, py + 50 * S, 24, 1, Color.WHITE);
        if (iconBtn(g, px + pw - 60 * S, py + 22 * S, 40 * S, "close")) {
            this.g.playerOpen = false;
        }

        // The cover is a square that leaves 60*S on each side of the 440*S panel.
        float cs = pw - 120 * S;
        cover(g, sy.cur, px + 60 * S, py + 86 * S, cs);
        // titulo
        float ty = py + 86 * S + cs + 46 * S;
        textFit(g, m.title, px + 32 * S, ty, 26, 1, Color.WHITE, pw - 110 * S);
        text(g, m.artist, px + 32 * S, ty + 28 * S, 16, 0, new Color(180, 180, 190));
        // botón like
        boolean liked = this.g.liked[sy.cur];
        // Clicking toggles the like flag of the current track and plays the synth's pop sound.
        if (iconBtn(g, px + pw - 66 * S, ty - 30 * S, 40 * S, liked ? "heartF" : "heart")) {
            this.g.liked[sy.cur] = !liked;
            this.g.synth.pop();
        }

        // --- barra de progreso ---
        float bx = px + 32 * S, by = ty + 58 * S, bw = pw - 64 * S;
        // Progress is capped at 1 so the fill and the knob never pass the end of the bar.
        float prog = Math.min(1f, sy.position() / m.seconds());
        g.setColor(new Color(255, 255, 255, 50));
        g.fill(new RoundRectangle2D.Float(bx, by, bw, 5 * S, 5 * S, 5 * S));
        g.setColor(hover(bx, by - 10 * S, bw, 25 * S) ? PURPLE : Color.WHITE);
        g.fill(new RoundRectangle2D.Float(bx, by, bw * prog, 5 * S, 5 * S, 5 * S));
        g.setColor(Color.WHITE);
        g.fill(new Ellipse2D.Float(bx + bw * prog - 6 * S, by - 3.5f * S, 12 * S, 12 * S));
        // The click area reaches 10*S above the thin bar and is 25*S tall, so the bar is easier to
        // hit.
        if (hit(bx, by - 10 * S, bw, 25 * S)) {
            // The click offset becomes a fraction of the bar width. For example a click a quarter
            // of the way along seeks to 0.25.
            sy.seek((mx - bx) / bw);
            clicked = false;
        }
        text(g, mmss(sy.position()), bx, by + 26 * S, 13, 0, new Color(170, 170, 180));
        textR(g, mmss(m.seconds()), bx + bw, by + 26 * S, 13, 0, new Color(170, 170, 180));

        // --- controles de reproducción ---
        float cy = by + 70 * S, midX = px + pw / 2;
        if (iconBtn(g, midX - 170 * S, cy - 18 * S, 36 * S, sy.shuffle ? "shuffleOn" : "shuffle")) {
            sy.shuffle = !sy.shuffle;
        }
        if (iconBtn(g, midX - 100 * S, cy - 20 * S, 40 * S, "prev")) {
            sy.prev();
        }
        // play/pause
        g.setColor(Color.WHITE);
        g.fill(new Ellipse2D.Float(midX - 34 * S, cy - 34 * S, 68 * S, 68 * S));
        g.setColor(Color.BLACK);
        if (sy.playing) {
            g.fill(new Rectangle2D.Float(midX - 11 * S, cy - 14 * S, 7 * S, 28 * S));
            g.fill(new Rectangle2D.Float(midX + 4 * S, cy - 14 * S, 7 * S, 28 * S));
        } else {
            Path2D p = new Path2D.Float();
            p.moveTo(midX - 9 * S, cy - 15 * S);
            p.lineTo(midX + 16 * S, cy);
            p.lineTo(midX - 9 * S, cy + 15 * S);
            p.closePath();
            g.fill(p);
        }
        // The round button toggles playback; the pause bars or the triangle drawn above show the
        // current state.
        if (hit(midX - 34 * S, cy - 34 * S, 68 * S, 68 * S)) {
            sy.toggle();
            clicked = false;
        }
        if (iconBtn(g, midX + 60 * S, cy - 20 * S, 40 * S, "next")) {
            sy.next();
        }
        if (iconBtn(g, midX + 134 * S, cy - 18 * S, 36 * S, sy.repeatOne ? "repeatOn" : "repeat")) {
            sy.repeatOne = !sy.repeatOne;
        }

        // --- volumen + vúmetro ---
        float vy = cy + 62 * S;
        text(g, "♪", px + 34 * S, vy + 7 * S, 18, 1, Color.WHITE);
        // The slider returns the new value, so musicVol is replaced every frame even when nothing
        // changes.
        sy.musicVol = slider(g, 1, px + 62 * S, vy, pw - 100 * S, sy.musicVol, PURPLE);
        // barras de espectro
        sy.bands(bands);
        float vb = vy + 70 * S;
        for (int i = 0; i < bands.length; i++) {
            float bw2 = (pw - 64 * S) / bands.length;
            // Bar height is (3+value*46)*S, so a value of 0 still shows a 3*S stub and a value of
            // 1 reaches 49*S.
            float bh = (3 + bands[i] * 46) * S;
            // The gradient spans a fixed 46*S band ending at vb, so a bar's colours depend on its
            // height, not on its own length.
            g.setPaint(new GradientPaint(0, vb - 46 * S, PINK, 0, vb, PURPLE2));
            g.fill(new RoundRectangle2D.Float(px + 32 * S + i * bw2, vb - bh, bw2 - 3 * S, bh, 3 * S, 3 * S));
        }

        // --- lista de reproducción ---
        float ly = vb + 30 * S;
        text(g, "Плейлист · Зима 2021", px + 32 * S, ly, 17, 1, Color.WHITE);
        float ry = ly + 14 * S;
        // Rows are 50*S tall on a 54*S pitch. The loop stops when the next row would go below the
        // panel's bottom margin, so tracks that do not fit are not shown.
        for (int i = 0; i < Synth.TRACKS.length && ry + 52 * S < py + ph - 10 * S; i++, ry += 54 * S) {
            Synth.Track t = Synth.TRACKS[i];
            boolean cur = i == sy.cur;
            boolean h = hover(px + 16 * S, ry, pw - 32 * S, 50 * S);
            if (h || cur) {
                g.setColor(new Color(255, 255, 255, cur ? 26 : 14));
                g.fill(new RoundRectangle2D.Float(px + 16 * S, ry, pw - 32 * S, 50 * S, 12 * S, 12 * S));
            }
            cover(g, i, px + 26 * S, ry + 6 * S, 38 * S);
            textFit(g, t.title, px + 76 * S, ry + 23 * S, 15, 1, cur ? PURPLE : Color.WHITE, pw - 190 * S);
            text(g, t.artist, px + 76 * S, ry + 42 * S, 12, 0, new Color(170, 170, 180));
            if (cur && sy.playing) {
                // barras animadas
                for (int b = 0; b < 3; b++) {
                    // Each of the three bars follows |sin| of the shared time, offset by b*1.7 so
                    // they move out of step. Their height stays between 6*S and 18*S.
                    float bh = (6 + Math.abs((float) Math.sin(this.g.time * 7 + b * 1.7)) * 12) * S;
                    g.setColor(PURPLE);
                    g.fill(new Rectangle2D.Float(px + pw - 78 * S + b * 6 * S, ry + 34 * S - bh, 4 * S, bh));
                }
            } else {
                textR(g, mmss(t.seconds()), px + pw - 32 * S, ry + 32 * S, 13, 0, new Color(170, 170, 180));
            }
            if (hit(px + 16 * S, ry, pw - 32 * S, 50 * S)) {
                sy.play(i);
                clicked = false;
            }
        }
    }

    static String mmss(float s) {
        // The value is truncated to whole seconds, then split into minutes and zero-padded
        // seconds. For example 125.7 gives "2:05".
        int sec = (int) s;
        return (sec / 60) + ":" + String.format("%02d", sec % 60);
    }

    // ---------- iconos (vectoriales, sin emoji) ----------

    /** Botón circular con icono vectorial. */
    boolean iconBtn(Graphics2D g, float x, float y, float d, String icon) {
        // A hovered button gets a faint circle behind it and a brighter icon; the icon radius is
        // 0.32 of the diameter.
        boolean h = hover(x, y, d, d);
        if (h) {
            g.setColor(new Color(255, 255, 255, 30));
            g.fill(new Ellipse2D.Float(x, y, d, d));
        }
        icon(g, icon, x + d / 2, y + d / 2, d * 0.32f, h ? Color.WHITE : new Color(220, 220, 225));
        // On a click, the button clears clicked, plays the click sound and returns true, and the
        // caller applies the action.
        if (hit(x, y, d, d)) {
            clicked = false;
            this.g.synth.click();
            return true;
        }
        return false;
    }

    void icon(Graphics2D g, String icon, float cx, float cy, float r, Color c) {
        g.setColor(c);
        // Stroke width scales with r so outlines keep the same proportions at any size; the stroke
        // is reset to width 1 at the end so later drawing is not affected.
        g.setStroke(new BasicStroke(r * 0.22f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        switch (icon) {
            case "heart", "heartF" -> {
                Path2D p = new Path2D.Float();
                // The heart is two cubic curves from the bottom point to the notch at cy-0.4r,
                // mirrored left and right. The filled version is purple, the outline uses c.
                p.moveTo(cx, cy + r);
                p.curveTo(cx - r * 1.6f, cy - r * 0.1f, cx - r * 0.7f, cy - r * 1.4f, cx, cy - r * 0.4f);
                p.curveTo(cx + r * 0.7f, cy - r * 1.4f, cx + r * 1.6f, cy - r * 0.1f, cx, cy + r);
                if (icon.equals("heartF")) { g.setColor(PURPLE); g.fill(p); } else { g.draw(p); }
            }
            case "shuffle", "shuffleOn" -> {
                if (icon.equals("shuffleOn")) { g.setColor(PURPLE); }
                g.draw(new CubicCurve2D.Float(cx - r, cy - r * 0.6f, cx, cy - r * 0.6f, cx, cy + r * 0.6f, cx + r, cy + r * 0.6f));
                g.draw(new CubicCurve2D.Float(cx - r, cy + r * 0.6f, cx, cy + r * 0.6f, cx, cy - r * 0.6f, cx + r, cy - r * 0.6f));
            }
            case "prev", "next" -> {
                // dir mirrors the shape: the triangle points right for next and left for prev, and
                // the bar sits on the side it points to.
                float dir = icon.equals("next") ? 1 : -1;
                Path2D tri = new Path2D.Float();
                tri.moveTo(cx - dir * r, cy - r);
                tri.lineTo(cx + dir * r * 0.6f, cy);
                tri.lineTo(cx - dir * r, cy + r);
                tri.closePath();
                g.fill(tri);
                g.fill(new Rectangle2D.Float(dir > 0 ? cx + r * 0.6f : cx - r * 0.85f, cy - r, r * 0.25f, 2 * r));
            }
            case "repeat", "repeatOn" -> {
                if (icon.equals("repeatOn")) { g.setColor(PURPLE); }
                g.draw(new RoundRectangle2D.Float(cx - r, cy - r * 0.6f, 2 * r, r * 1.2f, r * 0.6f, r * 0.6f));
                if (icon.equals("repeatOn")) {
                    // The size is divided by S, matching the unscaled size values passed to textC
                    // elsewhere, while the position uses r, which is already scaled.
                    textC(g, "1", cx, cy + r * 0.35f, r * 1.1f / S, 1, PURPLE);
                }
            }
            case "close" -> {
                g.draw(new Line2D.Float(cx - r, cy - r, cx + r, cy + r));
                g.draw(new Line2D.Float(cx + r, cy - r, cx - r, cy + r));
            }
            // Unknown icon names draw nothing, though the colour and stroke are still set and then
            // reset.
            default -> { }
        }
        g.setStroke(new BasicStroke(1));
    }
}
