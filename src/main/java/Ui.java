/*
 * Draws the game's 2D interface layer with Java2D on top of the rendered view: menus, panels, HUD,
 * overlays, touch controls and toasts. The host game object `g` holds the state that draw() reads
 * each frame to pick which screens to paint, and the order and early returns decide what appears
 * on top. Mouse state (mx, my, mDown, clicked) is written from outside and read by the
 * immediate-mode widgets hover, hit, button and slider, which draw and handle input in one call.
 * The scale S is reset from the screen height every frame, and each panel narrows it with fit()
 * and must restore it with unfit(). Fonts and atlas label images are cached in maps so repeated
 * frames do not rebuild them.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.QuadCurve2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;

/** 2D UI layer drawn over the game view: menus, panels, HUD, toasts and overlays. */
final class Ui {
    /**
     * While true, draw() skips the main menu and settings screens and paints the nickname editor
     * at a 760 design height instead.
     */
    boolean nickEdit;                // nickname editor is open
    final Vaibik g;
    /**
     * H is the screen height in pixels that draw() and fit() derive the scale from, and it also
     * places the touch close button near the bottom edge.
     */
    int W, H;
    float S;                         // ui scale (resolution-relative), fit() rescales it
    float fullS;                     // the resolution scale, before any fit
    /**
     * Mouse position in screen pixels, compared against widget rectangles by hover().
     */
    float mx, my, wheel;
    /**
     * A click stays in clicked until a button consumes it by setting it false, so at most one
     * button activates per click.
     */
    boolean mDown, clicked, rclicked;
    /**
     * -1 means no slider is being dragged; draw() resets it to -1 once the mouse button is up.
     */
    int dragId = -1;                 // which slider owns the drag

    Ui(Vaibik g) { this.g = g; }

    int menuPick = 0, menuSel = 0;      // menu option under mouse / keyboard
    float hintT = 0;                    // control hint timer
    String shopMsg = "";                // shop status line
    float shopMsgT;

    /**
     * Source image that label() cuts sub-images from; it must be set before label() is first
     * called.
     */
    BufferedImage atlas;
    final float[] bands = new float[24];

    // ───────────────────────── palette ─────────────────────────
    static final Color PURPLE = new Color(0xA855F7), PURPLE2 = new Color(0x7B2CFF),
                       PINK = new Color(0xFF5FD2), BG = new Color(0x121212);
    /**
     * Called at the start of every draw() so all shapes and text are antialiased with fractional
     * glyph metrics.
     */
    static void hints(Graphics2D gfx) {
        gfx.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        gfx.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        gfx.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        gfx.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        gfx.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        gfx.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
    }

    // ───── text + primitives ─────
    private final HashMap<Long, Font> fonts = new HashMap<>();
    Font font(float px, int style) { return font(px, style, "Segoe UI"); }
    /** Cached font lookup keyed by family, style and size. */
    Font font(float px, int style, String family) {
        // Key packs the family hash into the high 32 bits, the style from bit 24, and the size in
        // tenths of a pixel, truncated: 17.25 px becomes 172, so sizes less than 0.1 px apart
        // share one cached font.
        long k = (long) family.hashCode() << 32 ^ ((long) style << 24) ^ (long) (px * 10);
        // The font is built at size 12 and then derived to the exact fractional size px.
        return fonts.computeIfAbsent(k, x -> new Font(family, style, 12).deriveFont(px));
    }

    /** Falls back to "Segoe UI Symbol" when the base font can't display the string. */
    Font fontFor(String s, float px, int style) {
        Font base = font(px, style);
        // canDisplayUpTo returns -1 only when every character of s can be shown, so any
        // unsupported glyph switches the whole string to the symbol font.
        return base.canDisplayUpTo(s) == -1 ? base : font(px, style, "Segoe UI Symbol");
    }
    void text(Graphics2D gfx, String s, float x, float y, float px, int style, Color col) {
        // px is a design size; it is multiplied by S so text scales with the resolution and any
        // active fit().
        gfx.setFont(fontFor(s, px * S, style)); gfx.setColor(col); gfx.drawString(s, x, y);
    }
    void textC(Graphics2D gfx, String s, float cx, float y, float px, int style, Color col) {
        gfx.setFont(fontFor(s, px * S, style)); gfx.setColor(col);
        // Centers the string horizontally on cx using the width measured in the font just set; y
        // stays the baseline.
        gfx.drawString(s, cx - gfx.getFontMetrics().stringWidth(s) / 2f, y);
    }
    void textR(Graphics2D gfx, String s, float rx, float y, float px, int style, Color col) {
        gfx.setFont(fontFor(s, px * S, style)); gfx.setColor(col);
        gfx.drawString(s, rx - gfx.getFontMetrics().stringWidth(s), y);
    }
    float tw(Graphics2D gfx, String s, float px, int style) {
        // Returns the width in screen pixels and leaves that font set on gfx as a side effect.
        gfx.setFont(fontFor(s, px * S, style)); return gfx.getFontMetrics().stringWidth(s);
    }
    /** Text clipped to maxTw with a trailing "…" so long strings don't
     *  overflow the panel. */
    void textFit(Graphics2D gfx, String s, float x, float y, float px, int style, Color col, float maxTw) {
        gfx.setFont(fontFor(s, px * S, style));
        FontMetrics fm = gfx.getFontMetrics();
        // The ellipsis is added only when the full string overflows; the loop then drops one
        // trailing character at a time until the text plus "…" fits or a single character remains,
        // so very narrow widths can still overflow.
        if (fm.stringWidth(s) > maxTw) {
            while (s.length() > 1 && fm.stringWidth(s + "…") > maxTw) s = s.substring(0, s.length() - 1);
            s += "…";
        }
        gfx.setColor(col); gfx.drawString(s, x, y);
    }

    /** Frosted panel: translucent dark fill + soft border. */
    void glass(Graphics2D gfx, float x, float y, float w, float h, float r, int alpha) {
        // alpha sets only the fill opacity; the border always uses a fixed faint white.
        gfx.setColor(new Color(14, 10, 26, alpha));
        gfx.fill(new RoundRectangle2D.Float(x, y, w, h, r, r));
        gfx.setColor(new Color(255, 255, 255, 28));
        gfx.setStroke(new BasicStroke(1.2f * S));
        gfx.draw(new RoundRectangle2D.Float(x, y, w, h, r, r));
    }

    /** Rect hover test in screen px. */
    boolean hover(float x, float y, float w, float h) {
        // Edges are inclusive, so a point exactly on the border counts as inside.
        return mx >= x && mx <= x + w && my >= y && my <= y + h;
    }
    /** A click inside the rect this frame. */
    boolean hit(float x, float y, float w, float h) { return clicked && hover(x, y, w, h); }

    /** Pill button that brightens on hover. Returns true and eats the click on
        activation. */
    boolean button(Graphics2D gfx, float x, float y, float w, float h, String label, int style) {
        boolean on = hover(x, y, w, h);
        // Style 1 is purple, 2 red and 3 green, each with a lighter hover shade; any other value
        // gives a translucent white pill.
        Color fill = style == 1 ? (on ? new Color(0xB978FF) : PURPLE)
                   : style == 2 ? (on ? new Color(0xFF3A44) : Atlas.RED)
                   : style == 3 ? (on ? new Color(0x2FC451) : Atlas.GREEN)
                   : new Color(255, 255, 255, on ? 46 : 22);
        gfx.setColor(fill);
        // Arc size equal to the height makes both ends full semicircles.
        gfx.fill(new RoundRectangle2D.Float(x, y, w, h, h, h));
        // The label baseline sits 6 design px below the vertical center so 17 px bold text looks
        // centered.
        textC(gfx, label, x + w / 2f, y + h / 2f + 6 * S, 17, Font.BOLD, Color.WHITE);
        // Clearing clicked after a hit stops later widgets this frame from reacting to the same
        // click.
        if (hit(x, y, w, h)) { g.synth.click(); clicked = false; return true; }
        return false;
    }

    /** Slider row; returns the (new) value 0..1. */
    float slider(Graphics2D gfx, int id, float x, float y, float w, float frac, Color col) {
        // Track thickness of 6 design px; the filled part is the same bar cut to w * frac.
        float th = 6 * S;
        gfx.setColor(new Color(255, 255, 255, 40));
        gfx.fill(new RoundRectangle2D.Float(x, y - th / 2, w, th, th, th));
        gfx.setColor(col);
        gfx.fill(new RoundRectangle2D.Float(x, y - th / 2, w * frac, th, th, th));
        // The grab area is padded by 8 px at each end and 14 px above and below the track so the
        // knob is easy to catch.
        boolean over = hover(x - 8 * S, y - 14 * S, w + 16 * S, 28 * S);
        // A slider takes the drag only if nothing else owns it and the pointer is over it; after
        // that it keeps the drag even when the pointer leaves, until draw() frees dragId.
        if (mDown && (dragId == id || (dragId == -1 && over))) {
            dragId = id;
            // Value follows the pointer, clamped to 0..1: with x = 100, w = 200 and mx = 150, frac
            // = 0.25.
            frac = Math.max(0, Math.min(1, (mx - x) / w));
        }
        gfx.setColor(Color.WHITE);
        // The knob grows from 7 to 9 design px while hovered or dragged.
        float kr = (dragId == id || over) ? 9 * S : 7 * S;
        gfx.fill(new Ellipse2D.Float(x + w * frac - kr, y - kr, 2 * kr, 2 * kr));
        return frac;
    }

    // ───── toaster ─────
    final ArrayList<String[]> toasts = new ArrayList<>();
    final ArrayList<Float> toastT = new ArrayList<>();
    /**
     * Toasts and their timers are parallel lists kept in step; each starts at 4.5, and a fifth
     * toast evicts the oldest so at most four stay.
     */
    void toast(String icon, String msg) { toasts.add(new String[]{icon, msg}); toastT.add(4.5f); if (toasts.size() > 4) { toasts.remove(0); toastT.remove(0); } }

    private BufferedImage titleGlow; private int titleH;

    /** Cached sub-images of the label atlas, keyed by label id. */
    final HashMap<Integer, BufferedImage> labelCache = new HashMap<>();
    /** Label image cut from the atlas at the rectangle Atlas.label gives. */
    BufferedImage label(int rect) {
        // Atlas.label returns {x, y, width, height} for a label id, and the cut image is cached so
        // each label is cut only once.
        return labelCache.computeIfAbsent(rect, r -> { int[] d = Atlas.label(r); return atlas.getSubimage(d[0], d[1], d[2], d[3]); });
    }

    /** Floppa portrait, painted procedurally with a slight wobble over time. */
    static void floppaFace(Graphics2D gfx, float cx, float cy, float r, float t) {
        // The caller's transform is saved because everything below is drawn in coordinates local
        // to the face center.
        AffineTransform at = gfx.getTransform();
        gfx.translate(cx, cy);
        // The sine makes the whole face rock back and forth by at most 0.08 radians.
        gfx.rotate(Math.sin(t * 3f) * 0.08);
        Color fur = new Color(0xA06A3C), dark = new Color(0x1A120C), muzzle = new Color(0xF0E2C8), cream = new Color(0xE0C2A0);
        // ears
        for (int side = -1; side <= 1; side += 2) {
            Path2D ear = new Path2D.Float();
            ear.moveTo(side * r * 0.25f, -r * 0.55f);
            ear.lineTo(side * r * 0.62f, -r * 1.55f);
            ear.lineTo(side * r * 0.85f, -r * 0.35f);
            ear.closePath();
            gfx.setColor(dark); gfx.fill(ear);
            Path2D inn = new Path2D.Float();
            inn.moveTo(side * r * 0.36f, -r * 0.55f);
            inn.lineTo(side * r * 0.60f, -r * 1.30f);
            inn.lineTo(side * r * 0.74f, -r * 0.45f);
            inn.closePath();
            gfx.setColor(cream); gfx.fill(inn);
            gfx.setColor(dark);
            gfx.setStroke(new BasicStroke(r * 0.06f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            // A small curled tuft drawn from the ear tip outward.
            gfx.draw(new QuadCurve2D.Float(side * r * 0.62f, -r * 1.55f, side * r * 0.90f, -r * 1.75f, side * r * 1.05f, -r * 1.6f));
        }
        // head
        gfx.setColor(fur);
        // The head is painted after the ears so it covers their bases.
        gfx.fill(new Ellipse2D.Float(-r, -r * 0.8f, 2 * r, r * 1.75f));
        gfx.setColor(muzzle);
        gfx.fill(new Ellipse2D.Float(-r * 0.42f, r * 0.05f, r * 0.84f, r * 0.62f));
        // chin
        gfx.setColor(Color.WHITE);
        gfx.fill(new Ellipse2D.Float(-r * 0.28f, r * 0.50f, r * 0.56f, r * 0.35f));
        // eyes
        for (int side = -1; side <= 1; side += 2) {
            gfx.setColor(dark);
            // Each eye stacks four ellipses, outline, iris, pupil and highlight, all centered at
            // ±0.38 r.
            gfx.fill(new Ellipse2D.Float(side * r * 0.38f - r * 0.20f, -r * 0.30f, r * 0.40f, r * 0.30f));
            gfx.setColor(new Color(0x6B4518));
            gfx.fill(new Ellipse2D.Float(side * r * 0.38f - r * 0.16f, -r * 0.27f, r * 0.32f, r * 0.24f));
            gfx.setColor(dark);
            gfx.fill(new Ellipse2D.Float(side * r * 0.38f - r * 0.07f, -r * 0.25f, r * 0.14f, r * 0.20f));
            gfx.setColor(Color.WHITE);
            gfx.fill(new Ellipse2D.Float(side * r * 0.38f - r * 0.02f, -r * 0.22f, r * 0.05f, r * 0.05f));
            // face markings
            gfx.setColor(dark);
            gfx.setStroke(new BasicStroke(r * 0.045f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            gfx.draw(new Line2D.Float(side * r * 0.20f, -r * 0.05f, side * r * 0.13f, r * 0.20f));
            gfx.draw(new Line2D.Float(side * r * 0.07f, -r * 0.55f, side * r * 0.10f, -r * 0.32f));
            // light patch above the eye
            gfx.setColor(muzzle);
            gfx.fill(new Ellipse2D.Float(side * r * 0.38f - r * 0.15f, -r * 0.42f, r * 0.30f, r * 0.08f));
        }
        // nose
        gfx.setColor(new Color(0x3A1E18));
        gfx.fill(new Ellipse2D.Float(-r * 0.12f, r * 0.08f, r * 0.24f, r * 0.15f));
        // mouth
        gfx.setColor(dark);
        gfx.setStroke(new BasicStroke(r * 0.035f));
        gfx.draw(new QuadCurve2D.Float(-r * 0.20f, r * 0.38f, 0, r * 0.30f, r * 0.20f, r * 0.38f));
        // whiskers
        gfx.setColor(new Color(255, 255, 255, 180));
        gfx.setStroke(new BasicStroke(r * 0.015f));
        for (int side = -1; side <= 1; side += 2)
            for (int row = 0; row < 3; row++)
                gfx.draw(new Line2D.Float(side * r * 0.30f, r * (0.30f + row * 0.06f), side * r * 1.15f, r * (0.18f + row * 0.14f)));
        // Restores the saved transform; the stroke is reset to a plain 1 px rather than to the
        // caller's stroke.
        gfx.setTransform(at);
        gfx.setStroke(new BasicStroke(1f));
    }

    // ───────────────────────── frame ─────────────────────────
    static final boolean NOHUD = System.getenv("VAIBIK_NOHUD") != null;
    /** Shrinks the scale so a panel of the given design height fits the screen. */
    void fit(float designH) { S = Math.min(fullS, H * 0.97f / designH); }
    void unfit() { S = fullS; }

    void draw(Graphics2D gfx, float time) {
        hints(gfx);
        // With VAIBIK_NOHUD set, nothing is drawn on the main menu or during plain gameplay with
        // no overlay open.
        if (NOHUD && (g.state == Vaibik.State.MENU || (g.state == Vaibik.State.GAME && g.shopUi == null && !g.phoneOpen && !g.pcOpen && !g.craftActive))) return;
        // The scale is recomputed every frame, so a fit() left without unfit() lasts only until
        // the next frame.
        fullS = S = H / 1080f * g.uiScale;             // honor the UI scale setting
        Vaibik.State st = g.state;
        // Fullscreen city UI replaces everything else this frame.
        if (g.cityActive) {
            fit(1080);
            // drawUi returning true ends the city session, and firstMouse is set when leaving it.
            if (g.city.drawUi(gfx, this, g.synth)) { g.cityActive = false; g.firstMouse = true; }
            if (g.touch && g.city.screen == 1 && !g.playerOpen && !g.city.dialogOpen()) touchControls(gfx, true);
            if (g.playerOpen) player(gfx, time);
            drawToasts(gfx, time);
            // These fullscreen branches return early, so each repeats the drag release and toast
            // drawing that the end of draw() would do.
            if (!mDown) dragId = -1;
            unfit();
            return;
        }
        // Fullscreen craft session.
        if (g.craftActive) {
            fit(1080);
            if (g.craft.drawUi(gfx, this, g.synth)) { g.craftActive = false; g.firstMouse = true; }
            if (g.touch && g.craft.screen == 1 && !g.playerOpen) touchControls(gfx, true);
            // Reaching craft screen 3 marks the craft as won in the shop.
            if (g.craft.screen == 3) g.shop.wonCraft = true;
            if (g.playerOpen) player(gfx, time);
            drawToasts(gfx, time);
            if (!mDown) dragId = -1;
            unfit();
            return;
        }
        // Fullscreen PC terminal.
        if (g.pcOpen) {
            fit(1080);
            // Closing the terminal also resets its stage to 0.
            if (g.pc.draw(gfx, this, time)) { g.pcOpen = false; g.pc.stage = 0; g.firstMouse = true; }
            if (g.playerOpen) player(gfx, time);
            drawToasts(gfx, time);
            if (!mDown) dragId = -1;
            unfit();
            return;
        }
        if (st == Vaibik.State.CHARSEL) { fit(1000); charSel(gfx); unfit(); }
        // Breath is shown only in the open world in first person, and only while breathT is
        // negative.
        if (st == Vaibik.State.GAME && g.breathT < 0 && !g.inside && !g.inApt && !g.thirdPerson) breath(gfx);
        // menus/panels get a transient scale fit to their content height
        if (st == Vaibik.State.MENU && !nickEdit) { fit(g.mobile ? 760 : 1000); if (g.mobile) menuMobile(gfx); else menu(gfx, time); unfit(); }
        // Timestamps for the profiling line; the HUD stamps default to the start time so the
        // printout shows zero when the HUD is skipped.
        long _p0 = System.nanoTime(), _t0 = _p0, _t1 = _p0, _t2 = _p0;
        if (st == Vaibik.State.GAME && g.shopUi == null) {
            hud(gfx, time); _t1 = System.nanoTime();
            g.story.hud(gfx, this); _t2 = System.nanoTime();
        }
        if (st == Vaibik.State.GAME && g.shopUi != null) {
            // The arsenal panel fits a 900 design height, while the spawn and shop screens use
            // 1080.
            fit(g.shopUi.equals("ARSENAL") ? 900 : 1080);
            if (g.shopUi.equals("ARSENAL")) g.story.arsenalUi(gfx, this);
            else if (g.shopUi.equals("SPAWN")) g.story.spawnUi(gfx, this);
            else shopUi(gfx);
            unfit();
        }
        long _p1 = System.nanoTime();
        // touch controls only while the mouse is locked to gameplay
        if (st == Vaibik.State.GAME && g.touch && g.mouseLocked()) touchControls(gfx, false);
        // With profiling on, every 120th frame prints the HUD, story HUD and touch-control times
        // in milliseconds.
        if (Vaibik.PROF && g.frame % 120 == 0) System.out.printf("PROF ui: hud=%.2f storyHud=%.2f touch=%.2f%n", (_t1 - _t0) / 1e6, (_t2 - _t1) / 1e6, (System.nanoTime() - _p1) / 1e6);
        // Story dialog is hidden while the phone, the player or a shop screen is open.
        if (st == Vaibik.State.GAME && !g.phoneOpen && !g.playerOpen && g.shopUi == null) g.story.drawDialog(gfx, this);
        if (st == Vaibik.State.GAME) g.story.drawCredits(gfx, this);
        if (st == Vaibik.State.PAUSE) { fit(840); pause(gfx); unfit(); }
        if (st == Vaibik.State.SETTINGS && !nickEdit) { fit(960); settings(gfx); unfit(); }
        if (g.liftPanel) { fit(720); liftPanel(gfx); unfit(); }
        if (g.phoneOpen) { fit(880); g.phone.draw(gfx, this, time); unfit(); }
        if (g.playerOpen) { fit(1080); player(gfx, time); unfit(); }
        // touch: close button for the phone/player overlays
        if (g.touch && (g.phoneOpen || g.playerOpen)) {
            // The close button sits in the bottom-left corner, 40 design px in from the left and
            // bottom edges.
            float cw = 340 * S, ch = 92 * S, cx = 40 * S, cy = H - ch - 40 * S;
            String next = g.phoneOpen ? "Убрать телефон" : "Закрыть плеер";
            if (button(gfx, cx, cy, cw, ch, next, 2)) {
                // If both overlays are open, one press closes the player first and a second press
                // closes the phone.
                if (g.playerOpen) g.playerOpen = false; else g.phoneOpen = false;
                g.firstMouse = true;
            }
        }
        // Drawn after the other panels so the nickname editor sits on top, with only toasts above
        // it.
        if (nickEdit) { fit(760); nickEditor(gfx); unfit(); }
        drawToasts(gfx, time);
        if (!mDown) dragId = -1;   // release ends any slider drag
    }

    final HashMap<Integer, String> tHeldBy = new HashMap<>();
    String tHeld;
}
