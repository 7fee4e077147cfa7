/*
 * Draws a phone screen's home icons, coloured app headers and a vertical, swipeable short-video
 * feed, all in Java2D with sizes multiplied by the ui's S. The feed keeps its own state in fields:
 * vt is the fractional position shown, vtTarget the whole page it eases toward, and the drag, tap
 * and pause fields carry a gesture across frames. vaibtok must be called once per frame with that
 * frame's dt, because it reads mouse edges through prevDown, advances the easing, the playback
 * clock and the heart animation, and then paints the visible pages, the top tabs, the tab bar and,
 * when comments is set, the comment sheet.
 */
import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Shape;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.QuadCurve2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

final class Phone {

    /**
     * One feed entry; liked and likes change in place when a double tap likes it.
     */
    static final class Video {
        String author, caption, music;
        int likes;
        int comments;
        int scene;
        boolean liked;
        BufferedImage shot;
        long seed;
        Video(String a, String c, String m, int l, int cm, int sc) {
            author = a; caption = c; music = m; likes = l; comments = cm; scene = sc;
            // 77L makes the product a long, so seed is computed in long arithmetic from the scene
            // number.
            seed = sc * 77L;
        }
    }

    final ArrayList<Video> feed = new ArrayList<>();

    // video feed state
    float vt = 0, vtTarget = 0;
    /**
     * While true, vaibtok skips all drag, tap and wheel input and draws the comment sheet over the
     * feed.
     */
    boolean comments;
    /**
     * Seconds into the big-heart animation; -1 means none is running.
     */
    float heartBurst = -1;
    /**
     * Starts far in the past so the very first tap can never count as the second half of a double
     * tap.
     */
    float lastClickT = -10;
    boolean dragging, prevDown;
    boolean vidPaused;
    float dragY0, dragLastY, dragVt0, dragDist, dragVel;
    /**
     * Time of a single tap waiting to toggle pause, or -1; the wait lets a second tap turn it into
     * a like instead.
     */
    float pendingTap = -1;
    float vidT;
    /**
     * -1 so the first frame always counts as a new video and resets vidT.
     */
    int vidIdx = -1;

    // ============================================================
    // APP ICONS
    // ============================================================

    private void appIcon(Graphics2D g, Ui ui, int i, float x, float y, float s) {
        float S = ui.S;
        // Diagonal gradient between the two colours of APP_COL row i, filled as a rounded square
        // whose corner arc is 0.45 of the side; every glyph below is sized in fractions of s so
        // the icon scales with it.
        g.setPaint(new GradientPaint(x, y, new Color(APP_COL[i][0]), x + s, y + s,
                new Color(APP_COL[i][1])));
        g.fill(new RoundRectangle2D.Float(x, y, s, s, s * 0.45f, s * 0.45f));
        float cx = x + s / 2, cy = y + s / 2;
        g.setStroke(new BasicStroke(s * 0.07f, BasicStroke.CAP_ROUND,
                BasicStroke.JOIN_ROUND));
        switch (i) {
            case 0 -> {
                // Three passes offset by -0.03s, 0 and +0.03s in cyan, red and white; white is
                // drawn last so it lies on top of the two coloured shadows.
                for (int k = 0; k < 3; k++) {
                    g.setColor(k == 0 ? new Color(0x25F4EE) : k == 1
                            ? new Color(0xFE2C55) : Color.WHITE);
                    float off = (k - 1) * s * 0.03f;
                    g.setStroke(new BasicStroke(s * 0.09f, BasicStroke.CAP_ROUND,
                            BasicStroke.JOIN_ROUND));
                    g.draw(new Line2D.Float(cx + off, cy - s * 0.25f + off,
                            cx + off, cy + s * 0.12f + off));
                    g.draw(new Ellipse2D.Float(cx - s * 0.2f + off,
                            cy + s * 0.04f + off, s * 0.2f, s * 0.18f));
                    g.draw(new QuadCurve2D.Float(cx + off, cy - s * 0.25f + off,
                            cx + s * 0.06f + off, cy - s * 0.1f + off,
                            cx + s * 0.2f + off, cy - s * 0.12f + off));
                }
            }
            case 1 -> ui.textC(g, "Q", cx, cy + s * 0.17f, s * 0.48f / S, 1, Color.WHITE);
            case 2 -> {
                g.setColor(Color.WHITE);
                g.draw(new RoundRectangle2D.Float(x + s * 0.2f, y + s * 0.3f,
                        s * 0.6f, s * 0.4f, s * 0.1f, s * 0.1f));
                g.fill(new Rectangle2D.Float(x + s * 0.2f, y + s * 0.4f, s * 0.6f, s * 0.07f));
            }
            case 3 -> {
                g.setColor(Color.WHITE);
                // Two cubic curves run from the bottom point up to the top and back down the other
                // side, giving a closed pointed shape that is then filled.
                Path2D leaf = new Path2D.Float();
                leaf.moveTo(cx, cy + s * 0.28f);
                leaf.curveTo(cx - s * 0.3f, cy - s * 0.05f, cx - s * 0.2f, cy - s * 0.3f, cx, cy - s * 0.3f);
                leaf.curveTo(cx + s * 0.2f, cy - s * 0.3f, cx + s * 0.3f, cy - s * 0.05f, cx, cy + s * 0.28f);
                g.fill(leaf);
                // A dot in the background colour is painted over the shape so it reads as a hole.
                g.setColor(new Color(APP_COL[3][0]));
                g.fill(new Ellipse2D.Float(cx - s * 0.08f, cy - s * 0.17f, s * 0.16f, s * 0.16f));
            }
            case 4 -> {
                g.setColor(Color.WHITE);
                g.draw(new RoundRectangle2D.Float(x + s * 0.25f, y + s * 0.35f,
                        s * 0.5f, s * 0.4f, s * 0.08f, s * 0.08f));
                g.draw(new Arc2D.Float(x + s * 0.36f, y + s * 0.2f,
                        s * 0.28f, s * 0.3f, 0, 180, Arc2D.OPEN));
            }
            case 5 -> {
                g.setColor(new Color(60, 40, 0));
                for (int k = 0; k < 3; k++)
                    g.draw(new Line2D.Float(x + s * 0.28f, y + s * (0.35f + k * 0.15f),
                            x + s * 0.72f, y + s * (0.35f + k * 0.15f)));
            }
            case 6 -> {
                g.setColor(Color.WHITE);
                g.fill(new Ellipse2D.Float(cx - s * 0.25f, cy - s * 0.08f, s * 0.3f, s * 0.24f));
                g.fill(new Ellipse2D.Float(cx - s * 0.08f, cy - s * 0.2f, s * 0.32f, s * 0.32f));
                g.fill(new RoundRectangle2D.Float(cx - s * 0.25f, cy + s * 0.02f,
                        s * 0.5f, s * 0.14f, s * 0.14f, s * 0.14f));
            }
            case 7 -> { // camera
                g.setColor(Color.WHITE);
                g.draw(new RoundRectangle2D.Float(x + s * 0.2f, y + s * 0.3f,
                        s * 0.6f, s * 0.44f, s * 0.1f, s * 0.1f));
                g.draw(new Ellipse2D.Float(cx - s * 0.12f, cy - s * 0.1f, s * 0.24f, s * 0.24f));
            }
            case 8 -> {
                g.setColor(Color.WHITE);
                g.fill(new RoundRectangle2D.Float(cx - s * 0.3f, cy - s * 0.22f,
                        s * 0.6f, s * 0.42f, s * 0.2f, s * 0.2f));
                g.fill(new Polygon(new int[]{(int) (cx - s * 0.15f), (int) (cx - s * 0.25f), (int) cx},
                        new int[]{(int) (cy + s * 0.15f), (int) (cy + s * 0.32f), (int) (cy + s * 0.18f)}, 3));
            }
            case 9 -> {
                g.setColor(new Color(0x222222));
                g.fill(new RoundRectangle2D.Float(cx - s * 0.3f, cy - s * 0.08f, s * 0.6f, s * 0.22f, s * 0.08f, s * 0.08f));
                g.fill(new RoundRectangle2D.Float(cx - s * 0.18f, cy - s * 0.22f, s * 0.36f, s * 0.18f, s * 0.08f, s * 0.08f));
                g.setColor(Color.WHITE);
                g.fill(new Ellipse2D.Float(cx - s * 0.24f, cy + s * 0.08f, s * 0.12f, s * 0.12f));
                g.fill(new Ellipse2D.Float(cx + s * 0.12f, cy + s * 0.08f, s * 0.12f, s * 0.12f));
            }
            case 10 -> {
                g.setColor(Color.WHITE);
                g.fill(new RoundRectangle2D.Float(cx - s * 0.25f, cy - s * 0.15f,
                        s * 0.5f, s * 0.38f, s * 0.06f, s * 0.06f));
                g.setColor(new Color(0xFFD21F));
                g.fill(new Rectangle2D.Float(cx - s * 0.25f, cy - s * 0.15f, s * 0.5f, s * 0.08f));
            }
            case 11 -> {
                g.setColor(Color.WHITE);
                for (int k = 0; k < 3; k++)
                    g.fill(new RoundRectangle2D.Float(cx - s * 0.28f,
                            cy - s * 0.22f + k * s * 0.18f, s * (k == 0 ? 0.56f : 0.4f), s * 0.1f,
                            s * 0.05f, s * 0.05f));
            }
            case 12 -> {
                g.setColor(new Color(0xFFF2B0));
                g.fill(new Polygon(new int[]{(int) (cx - s * 0.12f), (int) (cx + s * 0.12f),
                        (int) (cx + s * 0.26f), (int) (cx - s * 0.26f)},
                        new int[]{(int) (cy + s * 0.25f), (int) (cy + s * 0.25f),
                                (int) (cy - s * 0.2f), (int) (cy - s * 0.2f)}, 4));
                g.setColor(Color.WHITE);
                g.fill(new RoundRectangle2D.Float(cx - s * 0.12f, cy + s * 0.05f,
                        s * 0.24f, s * 0.24f, s * 0.05f, s * 0.05f));
            }
            case 13 -> {
                g.setColor(Color.WHITE);
                g.fill(new RoundRectangle2D.Float(cx - s * 0.28f, cy - s * 0.22f,
                        s * 0.56f, s * 0.44f, s * 0.08f, s * 0.08f));
                g.setColor(new Color(0x9B30FF));
                g.fill(new Polygon(new int[]{(int) (cx - s * 0.22f), (int) (cx - s * 0.04f),
                        (int) (cx + s * 0.22f)},
                        new int[]{(int) (cy + s * 0.16f), (int) (cy - s * 0.06f),
                                (int) (cy + s * 0.16f)}, 3));
            }
            case 14 -> {
                g.setColor(Color.WHITE);
                g.setFont(new Font("Segoe UI", Font.BOLD, (int) (s * 0.4f)));
                g.drawString("±=", cx - s * 0.25f, cy + s * 0.14f);
            }
            case 15 -> {
                g.setColor(Color.WHITE);
                // Four small blocks in a row; the fourth is raised by 0.13s.
                for (int k = 0; k < 4; k++)
                    g.fill(new RoundRectangle2D.Float(cx - s * 0.28f + k * s * 0.13f,
                            cy + (k == 3 ? -s * 0.13f : 0f), s * 0.12f, s * 0.12f, s * 0.04f, s * 0.04f));
                g.setColor(new Color(0xFF5A5A));
                g.fill(new Ellipse2D.Float(cx + s * 0.18f, cy - s * 0.28f, s * 0.1f, s * 0.1f));
            }
            case 16 -> { // compass
                g.setColor(new Color(0x333344));
                g.draw(new Ellipse2D.Float(cx - s * 0.28f, cy - s * 0.28f, s * 0.56f, s * 0.56f));
                g.setColor(new Color(0xD6111E));
                g.fill(new Polygon(new int[]{(int) (cx - s * 0.06f), (int) (cx + s * 0.06f), (int) cx},
                        new int[]{(int) cy, (int) cy, (int) (cy - s * 0.24f)}, 3));
            }
            case 17 -> {
                g.setColor(Color.WHITE);
                g.fill(new RoundRectangle2D.Float(cx - s * 0.22f, cy - s * 0.24f, s * 0.14f, s * 0.2f, s * 0.06f, s * 0.06f));
                g.fill(new RoundRectangle2D.Float(cx + s * 0.08f, cy + s * 0.06f, s * 0.2f, s * 0.14f, s * 0.06f, s * 0.06f));
                g.draw(new QuadCurve2D.Float(cx - s * 0.16f, cy - s * 0.06f,
                        cx - s * 0.12f, cy + s * 0.12f, cx + s * 0.1f, cy + s * 0.12f));
            }
            // Unknown indices get only the gradient background.
            default -> { }
        }
        // Resets the stroke so the thick glyph stroke does not leak into whatever the caller draws
        // next.
        g.setStroke(new BasicStroke(1));
    }

    private void header(Graphics2D g, Ui ui, float x, float y, float w, String title, Color bg) {
        float S = ui.S;
        // Band is 110·S tall with the title baseline 92·S down and 26·S in from the left edge.
        g.setColor(bg); g.fill(new Rectangle2D.Float(x, y, w, 110 * S));
        ui.text(g, title, x + 26 * S, y + 92 * S, 26, 1, Color.WHITE);
    }

    // ============================================================
    // VERTICAL VIDEO FEED
    // ============================================================

    void scrollFeed(int steps) {
        // Clamps to the first and last page; with 5 videos, vtTarget 3 and steps 4, min(4, 7)
        // gives 4. On an empty feed n-1 is -1 and the max with 0 still yields 0. Scrolling also
        // closes the comment sheet.
        vtTarget = Math.max(0, Math.min(feed.size() - 1, vtTarget + steps));
        comments = false;
    }

    private void vaibtok(Graphics2D g, Ui ui, float x, float y, float w, float h, float dt) {
        float S = ui.S;
        float tabH = 64 * S;
        float vh = h - tabH;
        int n = feed.size();
        // Drags may only start inside this box, which leaves out the top 90·S, a strip 80·S wide
        // on the right and the bottom of the video area.
        boolean hover = ui.hover(x, y + 90 * S, w - 80 * S, vh - 230 * S);
        if (!comments) {
            // --- touch physics: track finger, inertial snap, tap vs drag ---
            if (ui.mDown && !prevDown && hover) {
                dragging = true; dragY0 = ui.my; dragLastY = ui.my;
                // The drag is measured from the whole page nearest vt, so letting go always snaps
                // relative to a page, not to a half-scrolled spot.
                dragVt0 = Math.round(vt); dragDist = 0; dragVel = 0;
            }
            if (dragging && ui.mDown) {
                float col = ui.my - dragY0;
                // One full page per vh pixels of finger travel, allowed to overshoot a quarter
                // page past either end. With vh 800, dragVt0 2 and the finger moved up 200 px, col
                // is -200 and vt becomes 2.25.
                vt = Math.max(-0.25f, Math.min(n - 0.75f, dragVt0 - col / vh));
                float v = (ui.my - dragLastY) / Math.max(dt, 0.001f);
                // Velocity is smoothed with a 0.6/0.4 running average; the max with 0.001 guards
                // against a zero dt.
                dragVel = dragVel * 0.6f + v * 0.4f;
                dragLastY = ui.my;
                // Largest distance ever reached, so a drag that returns to its start is still not
                // taken as a tap.
                dragDist = Math.max(dragDist, Math.abs(col));
                vtTarget = vt;
            }
            if (dragging && !ui.mDown) {
                dragging = false;
                // Travel under 8·S counts as a tap.
                if (dragDist < 8 * S) {
                    // Tap: double-tap = like; single = pause (delayed to not fire on like)
                    Video tv = feed.get(Math.round(dragVt0));
                    // A second tap within 0.3 s likes the video, raising likes only on the first
                    // like, starts the heart and cancels the pending pause toggle.
                    if (ui.g.time - lastClickT < 0.3f) {
                        if (!tv.liked) { tv.liked = true; tv.likes++; }
                        heartBurst = 0; ui.g.synth.pop(); pendingTap = -1;
                    } else pendingTap = ui.g.time;
                    lastClickT = ui.g.time;
                    vtTarget = dragVt0;
                } else {
                    float move = vt - dragVt0, target = dragVt0;
                    // A fast upward flick (velocity below -700·S) or a drag past 0.2 page goes
                    // forward; in the example above, move 0.25 picks page 3. Anything less springs
                    // back to dragVt0.
                    if (dragVel < -700 * S || move > 0.2f) target = dragVt0 + 1;
                    else if (dragVel > 700 * S || move < -0.2f) target = dragVt0 - 1;
                    vtTarget = Math.max(0, Math.min(n - 1, target));
                    // The click sound plays only when the snap actually changes page.
                    if (vtTarget != dragVt0) ui.g.synth.click();
                }
                // The release has been consumed by the feed, so the ui's click flag is cleared.
                ui.clicked = false;
            }
            if (ui.wheel != 0 && !dragging) {
                // One wheel notch moves exactly one page from the rounded target; a positive wheel
                // goes back a page. The wheel value is then zeroed.
                vtTarget = Math.max(0, Math.min(n - 1, Math.round(vtTarget) - Math.signum(ui.wheel)));
                ui.wheel = 0;
            }
        }
        // Updated every frame, even with comments open, so the next press edge is detected
        // correctly.
        prevDown = ui.mDown;
        // Fires only if no second tap arrived within 0.3 s.
        if (pendingTap > 0 && ui.g.time - pendingTap > 0.3f) {
            vidPaused = !vidPaused; pendingTap = -1;
        }
        if (!dragging) {
            // Each frame closes a fixed share of the gap; at dt 0.016, k is about 0.21. The min
            // with 1 stops a long frame from overshooting, and the snap below ends the endless
            // approach.
            float k = Math.min(1f, dt * 13f);
            vt += (vtTarget - vt) * k;
            if (Math.abs(vtTarget - vt) < 0.001f) vt = vtTarget;
        }
        int cur = Math.round(vtTarget);
        // Keyed on vtTarget, so playback restarts and unpauses as soon as a new page is chosen,
        // before the slide finishes.
        if (cur != vidIdx) { vidIdx = cur; vidT = 0; vidPaused = false; }
        if (!vidPaused) vidT += dt;

        int center = (int) Math.floor(vt);
        // Only pages from center-1 to center+2 can be on screen. For vt 2.4, pages 1 to 4 are
        // tried; offsets -1.4·vh and 1.6·vh are skipped, leaving pages 2 and 3.
        for (int i = Math.max(0, center - 1); i <= Math.min(n - 1, center + 2); i++) {
            float off = (i - vt) * vh;
            if (Math.abs(off) >= vh) continue;
            // The clip is saved and restored around each page so one page cannot paint over its
            // neighbour.
            Shape clip = g.getClip();
            g.clip(new Rectangle2D.Float(x, y + off, w, vh));
            // Only the active page gets the running clock; other pages show a still at 0.5 s.
            scene(g, ui, feed.get(i), x, y + off, w, vh, i == vidIdx ? vidT : 0.5f);
            overlay(g, ui, feed.get(i), x, y + off, w, vh);
            // progress bar for active
            if (i == vidIdx) {
                g.setColor(new Color(255, 255, 255, 60));
                g.fill(new Rectangle2D.Float(x, y + off + vh - 3 * S, w, 3 * S));
                g.setColor(Color.WHITE);
                // The bar wraps every 15 s; at vidT 20 it is a third full.
                g.fill(new Rectangle2D.Float(x, y + off + vh - 3 * S, w * ((vidT % 15) / 15f), 3 * S));
                // pause indicator
                if (vidPaused) {
                    g.setColor(new Color(255, 255, 255, 150));
                    Path2D tri = new Path2D.Float();
                    float pcx = x + w / 2, pcy = y + off + vh / 2;
                    tri.moveTo(pcx - 22 * S, pcy - 30 * S); tri.lineTo(pcx + 30 * S, pcy);
                    tri.lineTo(pcx - 22 * S, pcy + 30 * S); tri.closePath();
                    g.fill(tri);
                }
            }
            g.setClip(clip);
        }
        // The feed must hold at least one video, since it is read by index; the clamp keeps
        // rounding of the overshoot inside the list.
        Video vActive = feed.get(Math.max(0, Math.min(n - 1, Math.round(vt))));
        // big like animation: grow, float up, fade
        if (heartBurst >= 0) {
            heartBurst += dt;
            // Over one second the heart fades from opaque to clear, grows to 1.8 times its size
            // and rises 60·S; at 0.5 s it is half transparent, 1.4 times as large and 30·S higher.
            float fade = Math.max(0, 1 - heartBurst), stretch = 1f + heartBurst * 0.8f;
            Composite oldC = g.getComposite();
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, fade));
            ui.icon(g, "heartF", x + w / 2, y + vh / 2 - heartBurst * 60 * S,
                    60 * S * stretch, Ui.PINK);
            // The composite is restored so the fade does not affect later drawing.
            g.setComposite(oldC);
            if (heartBurst > 1) heartBurst = -1;
        }
        // top tabs
        ui.textC(g, "Подписки", x + w / 2 - 62 * S, y + 74 * S, 16, 1, new Color(255, 255, 255, 150));
        ui.textC(g,"Рекомендации", x + w / 2 + 52 * S, y + 74 * S, 16, 1, Color.WHITE);
        g.setColor(Color.WHITE);
        g.fill(new RoundRectangle2D.Float(x + w / 2 + 36 * S, y + 82 * S, 32 * S, 3 * S, 3 * S, 3 * S));
        // tab bar
        float ty = y + h - tabH;
        g.setColor(Color.BLACK); g.fill(new Rectangle2D.Float(x, ty, w, tabH));
        String[] tabs = {"Главная", "Друзья", "", "Входящие", "Профиль"};
        for (int i = 0; i < 5; i++) {
            // Five equal slots; each label is centred at (i + 0.5)/5 of the width.
            float tx = x + w * (i + 0.5f) / 5;
            // The middle slot is a layered button: cyan shifted left, red shifted right and white
            // on top, so only thin coloured edges show.
            if (i == 2) {
                g.setColor(new Color(0x25F4EE));
                g.fill(new RoundRectangle2D.Float(tx - 24 * S, ty + 12 * S, 44 * S, 30 * S, 10 * S, 10 * S));
                g.setColor(new Color(0xFE2C55));
                g.fill(new RoundRectangle2D.Float(tx - 20 * S, ty + 12 * S, 44 * S, 30 * S, 10 * S, 10 * S));
                g.setColor(Color.WHITE);
                g.fill(new RoundRectangle2D.Float(tx - 22 * S, ty + 12 * S, 44 * S, 30 * S, 10 * S, 10 * S));
                ui.textC(g,
                        "+", tx, ty + 36 * S, 24, 1, Color.BLACK);
                if (ui.hit(tx - 24 * S, ty + 8 * S, 48 * S, 40 * S)) {
                    // The click flag is cleared before post runs, so this press is handled only
                    // once.
                    ui.clicked = false; post(ui);
                }
            } else {
                ui.textC(g,
                        tabs[i], tx, ty + 40 * S, 11, 1, i == 0 ? Color.WHITE : new Color(255, 255, 255, 140));
            }
        }
        // Drawn last so the sheet covers the feed, the tabs and the tab bar.
        if (comments) commentsSheet(g, ui, vActive, x, y, w, vh);
    }
}
