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
import java.util.Map;
import java.awt.Shape;
import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.GradientPaint;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.util.Arrays;
import java.time.LocalTime;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.Rectangle2D;
import java.util.Random;
import java.util.List;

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
            String next = g.playerOpen ? "Закрыть плеер" : "Убрать телефон";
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

/*
 * Reads the touch points in g.touches and turns them into movement, look and button presses each
 * frame, then draws the joystick and buttons. touchControls picks a button layout for city,
 * overlay or story mode and decides which buttons are active. It then sorts each new touch as a
 * button press, stick or look touch, applies stick and look input, and clears held buttons on
 * release. Drawing reuses images from btnCache and calls drawTouchBtn only when an image is
 * missing. tHeldBy and tHeld keep held-button state from one frame to the next.
 */

    private void touchControls(Graphics2D d, boolean overlay){
        // True only outside the overlay, with a nonzero story mode and canFireVisual true; it
        // gates the weapon, tea and holster buttons below.
        boolean canFire = !overlay && g.story.mode!=0 && g.story.canFireVisual();
        // 0, когда оружие в руках и можно стрелять; иначе E рисуется крупной
        float eLarge = (canFire && !g.story.holstered) ? 0.0f : 1f;
        // The E button appears only when there is a prompt action or a nonzero ride.
        boolean canAct = !overlay && (g.promptAction != null || g.ride != 0);
        // раскладка: {cx, cy, radius}
        String[] L; float[][] P;
        if(g.cityActive){
            // With a car, the first two buttons become exit and handbrake; without one, they are
            // enter and run.
            int ic = g.city.car != null ? 1 : 0;
            L = new String[]{ic != 0 ? "Выйти" : "Сесть", ic != 0 ? "Ручник" : "Бег", "Радио", "Такси", "Карта", "Меню", "Сигнал"};
            P = new float[][]{
                {W - 200 * S, H - 220 * S, 86},
                {W - 420 * S, H - 140 * S, 70},
                {W - 80 * S, 160 * S, 48},
                {W - 200 * S, 160 * S, 48},
                {W - 320 * S, 160 * S, 48},
                {W - 440 * S, 160 * S, 48},
                {W - 120 * S, H - 420 * S, 54},
            };
        } else if(overlay){
            L = new String[]{"Прыжок", "Ломать", "Ставить", "Инв.", "Слот", "Меню", "Бег"};
            P = new float[][]{
                {W - 190 * S, H - 210 * S, 84},
                {W - 400 * S, H - 140 * S, 66},
                {W - 400 * S, H - 330 * S, 60},
                {W - 200 * S, H - 420 * S, 56},
                {W - 80 * S, 160 * S, 48},
                {W - 200 * S, 160 * S, 48},
                {W - 320 * S, 160 * S, 48},
            };
        } else {
            boolean hasWep = canFire && !g.story.holstered;
            L = new String[]{"Огонь", "Прыжок", "Бег", "E", "Оруж.", "Чай", "Пауза", "Тел.", "Муз.", "Вид", g.story.holstered?"Достать":"Убрать", "Спавн врагов", "Снюс"};
            // With a weapon out, E moves up and left at radius 66. Otherwise it takes Fire's
            // centre at radius 86, which is safe because Fire is then inactive and never
            // hit-tested or drawn.
            P = new float[][]{
                {W - 200 * S, H - 220 * S, 92}, {W - 420 * S, H - 120 * S, 64}, {W - 440 * S, H - 320 * S, 54},
                hasWep ? new float[]{W - 250 * S, H - 450 * S, 66} : new float[]{W - 200 * S, H - 220 * S, 86},
                {W - 84 * S, H - 420 * S, 50}, {W - 84 * S, H - 545 * S, 44},
                {W - 70 * S, 168 * S, 46}, {W - 180 * S, 168 * S, 46}, {W - 290 * S, 168 * S, 46}, {W - 400 * S, 168 * S, 46}, {W - 525 * S, 168 * S, 54}, {W - 690 * S, 168 * S, 66},
                {W - 580 * S, H - 120 * S, 48},
            };
        }
        // The overlay keeps every button active; the other modes switch buttons off by label.
        boolean[] on = new boolean[L.length];
        for(int i=0; i<L.length; i++){
            on[i] = true;
            if(!overlay){
                if(L[i].equals("Огонь")||L[i].equals("Оруж.")) on[i] = canFire;
                if(L[i].equals("Чай")) on[i] = canFire && g.story.tea>0;
                // This runs after the two checks above, so holstering disables Fire, weapon switch
                // and tea together.
                if(L[i].equals("Огонь")||L[i].equals("Оруж.")||L[i].equals("Чай")) on[i] = on[i] && !g.story.holstered;
                if(L[i].equals("Убрать")||L[i].equals("Достать")) on[i] = canFire;
                if(L[i].equals("Спавн врагов")) on[i] = g.story.sandbox();
                if(L[i].equals("Снюс")) on[i] = g.story.mode!=0 && g.shop.has(Shop.SNUS);
                if(L[i].equals("E")) on[i] = canAct;
            }
        }
        // стик
        float bx = 220 * S, by = H - 230 * S, br = 115 * S, sx = bx, sy = by; boolean moving = false;
        for(Map.Entry<Integer,float[]> en: g.touches.entrySet()){
            float[] t = en.getValue();
            if(t[4] < 0){
                // The hit radius is 1.2 times the scaled radius, for example 92 * 1 * 1.2 = 110.4
                // px at S = 1. The first active button in L order wins, and the touch becomes kind
                // 3.
                for(int i=0; i<L.length; i++) if(on[i] && Math.hypot(t[2]-P[i][0], t[3]-P[i][1]) < P[i][2]*S*1.2f){ t[4]=3; tHeldBy.put(en.getKey(), L[i]); touchPress(L[i], overlay); break; }
                // A touch in the left 40% and below the top 32% is the stick (1); anything right
                // of 40% is look (2). The top-left strip gets 0 and is ignored. With W = H = 1000,
                // a touch at (300, 500) is the stick.
                if(t[4] < 0) t[4] = (t[2] < W * 0.4f && t[3] > H * 0.32f) ? 1 : (t[2] >= W * 0.4f ? 2 : 0);
                // This sets the baseline for the first look delta.
                t[5] = t[0]; t[6] = t[1];
            }
            // A released touch stops its held action and gives no stick or look input.
            if(t[7] > 0){
                String rel = tHeldBy.remove(en.getKey());
                if(overlay && "Ломать".equals(rel)) g.craft.leftDown = false;
                if("Огонь".equals(rel)) g.story.fireHeld = false;
                continue;
            }
            if(t[4] == 1){
                sx = t[2]; sy = t[3];
                // The offset from the start point is divided by br and clamped to unit length.
                // Running turns on once the raw length passes 1.35, about 155 px from the start
                // when br = 115. tRun is only ever set here, never cleared.
                float dx = (t[0]-sx)/br, dy = (t[1]-sy)/br, l = (float)Math.hypot(dx, dy);
                if(l > 1){ dx /= l; dy /= l; }
                g.tMoveX = dx; g.tMoveZ = -dy; moving = true; g.tRun = g.tRun || l > 1.35f;
            }
            // тач-обзор
            String held = tHeldBy.get(en.getKey());
            if(t[4] == 2 || (t[4] == 3 && "Огонь".equals(held))){
                float sens = held != null ? 0.8f : 1f;   // при удержании огня — мягче, ровно
                g.touchLook((t[0] - t[5]) * sens, (t[1] - t[6]) * sens); t[5] = t[0]; t[6] = t[1];
            }
        }
        // Without a stick touch, movement falls back to zero each frame.
        if(!moving){ g.tMoveX = 0; g.tMoveZ = 0; }
        tHeld = tHeldBy.isEmpty() ? null : tHeldBy.values().iterator().next();
        // рисуем стик (кэшированное кольцо)
        float pa = moving ? 1f : .55f;
        // moving is part of the key because it changes the alpha.
        String sk = "stick|" + Math.round(br) + "|" + moving;
        BufferedImage si = btnCache.get(sk);
        // The padding keeps the 2.5*S outline stroke from being clipped at the image edge.
        int pin = (int)Math.ceil(4*S);
        if(si == null){
            int ss = (int)Math.ceil(2*br) + pin*2;
            si = new BufferedImage(ss, ss, BufferedImage.TYPE_INT_ARGB);
            Graphics2D ig = si.createGraphics(); hints(ig);
            ig.setColor(new Color(255, 255, 255, (int)(34*pa))); ig.fill(new Ellipse2D.Float(pin, pin, 2*br, 2*br));
            ig.setColor(new Color(255, 255, 255, (int)(90*pa))); ig.setStroke(new BasicStroke(2.5f*S)); ig.draw(new Ellipse2D.Float(pin, pin, 2*br, 2*br));
            ig.dispose(); btnCache.put(sk, si);
        }
        d.drawImage(si, Math.round(sx-br-pin), Math.round(sy-br-pin), null);
        // The knob travels at most 70% of br from the centre; tMoveZ is negated back to screen Y.
        float kx = sx + g.tMoveX * br * .7f, ky = sy - g.tMoveZ * br * .7f;
        d.setColor(new Color(255, 255, 255, (int)(170*pa))); d.fill(new Ellipse2D.Float(kx-46*S, ky-46*S, 92*S, 92*S));
        d.setColor(new Color(168, 85, 247, (int)(200*pa))); d.fill(new Ellipse2D.Float(kx-18*S, ky-18*S, 36*S, 36*S));
        // рисуем кнопки (из кэша картинок)
        for(int i=0; i<L.length; i++){
            if(!on[i]) continue;
            float r = P[i][2] * S;
            // A button is drawn highlighted while any touch holds it, and run and view also while
            // their mode is active.
            boolean hot = tHeldBy.containsValue(L[i]) || (L[i].equals("Бег") && g.tRun) || (L[i].equals("Вид") && g.thirdPerson);
            boolean bigE = false;
            if(L[i].equals("Огонь")) bigE = true;
            if(L[i].equals("E") && eLarge > 0) bigE = true;
            // Counts and the weapon index go into the cache key, so a changed value renders a new
            // image instead of reusing stale text.
            String xt = L[i].equals("Снюс") ? (""+g.shop.bag.getOrDefault(Shop.SNUS,0)) : L[i].equals("Чай") ? (""+g.story.tea) : (L[i].equals("Огонь") || L[i].equals("Оруж.")) ? ("w"+g.story.weapon) : "";
            String ck = L[i]+"|"+hot+"|"+bigE+"|"+Math.round(r)+"|"+xt;
            BufferedImage bi = btnCache.get(ck);
            // This padding leaves room for the shadow, which is offset by 3*S and 5*S.
            int p = (int)Math.ceil(8*S);                     // отступ — тень целиком влезает
            if(bi == null){
                int s = (int)Math.ceil(2*r) + p*2;
                bi = new BufferedImage(s, s, BufferedImage.TYPE_INT_ARGB);
                Graphics2D ig = bi.createGraphics(); hints(ig);
                drawTouchBtn(ig, L[i], p+r, p+r, r, hot, bigE);
                // Past 80 entries the whole cache, stick images included, is cleared rather than
                // evicted one by one.
                ig.dispose(); if(btnCache.size() > 80) btnCache.clear(); btnCache.put(ck, bi);
            }
            d.drawImage(bi, Math.round(P[i][0]-r-p), Math.round(P[i][1]-r-p), null);
        }
        // The hint shows only while g.time is under 40 and the stick is idle.
        if(!moving && g.time < 40) textC(d, "палец слева — идти (дальше от центра — бег) · справа — смотреть", W * .3f, H - 30 * S, 15, 0, new Color(255, 255, 255, 150));
    }
    private final HashMap<String,BufferedImage> btnCache = new HashMap<>();
    /**
     * hot is the highlight flag, not the active flag; big enlarges a plain label.
     */
    private void drawTouchBtn(Graphics2D d,String lab,float cx,float cy,float r,boolean hot,boolean big){
        // цвета тактильных кнопок: спавн врагов — красный, огонь — малиновый, E — жёлтый, остальные — фиолетовый
        Color fillC = lab.equals("Спавн врагов") ? new Color(200,30,60,hot?230:180) : lab.equals("Огонь") ? new Color(220,40,90,hot?230:170) : lab.equals("E") ? new Color(255,210,31,hot?230:170) : hot?new Color(168,85,247,210):new Color(20,12,36,150);
        // The drop shadow is drawn first, offset down-right, so the face covers most of it.
        d.setColor(new Color(0,0,0,70)); d.fill(new Ellipse2D.Float(cx-r+3*S, cy-r+5*S, 2*r, 2*r));
        d.setColor(fillC); d.fill(new Ellipse2D.Float(cx-r, cy-r, 2*r, 2*r));
        d.setColor(new Color(255,255,255,140)); d.setStroke(new BasicStroke(2f*S)); d.draw(new Ellipse2D.Float(cx-r, cy-r, 2*r, 2*r)); d.setStroke(new BasicStroke(1f));
        Color tc = lab.equals("E") ? new Color(30,20,10) : Color.WHITE;
        if(lab.equals("Огонь")){ Story.weaponIcon(d, g.story.weapon, cx, cy-12*S, 30*S); textC(d, "ОГОНЬ", cx, cy+40*S, 17, 1, tc); }
        else if(lab.equals("Оруж.")){ Story.weaponIcon(d, g.story.weapon, cx, cy-6*S, 20*S); textC(d, "смена", cx, cy+28*S, 13, 1, tc); }
        else if(lab.equals("Снюс")) textC(d, "Снюс "+g.shop.bag.getOrDefault(Shop.SNUS,0), cx, cy+7*S, 15, 1, tc);
        else if(lab.equals("Чай")) textC(d, "Чай "+g.story.tea, cx, cy+7*S, 16, 1, tc);
        else if(lab.equals("Спавн врагов")){ textC(d, "Спавн", cx, cy-2*S, 18, 1, tc); textC(d, "врагов", cx, cy+20*S, 18, 1, tc); }
        else textC(d, lab, cx, cy + (big?12:7)*S, big?34:(lab.length()>5?16:(lab.length()>1?19:30)), 1, tc);
    }

    static final String VERSION = "2.0";

    boolean showLog;
    float logScroll;

    /**
     * Every press plays the click sound first. City mode takes priority and returns early;
     * otherwise play chooses the craft table over the story table. A label missing from the chosen
     * table does nothing, and "Бег" toggles tRun in all three tables.
     */
    private void touchPress(String id, boolean play) {
        g.synth.click();
        if (g.cityActive) {
            switch (id) {
                case "Бег" -> g.tRun = !g.tRun;
                case "Такси" -> g.city.toggleTaxi();
                case "Сигнал" -> g.city.horn();
                case "Радио" -> g.city.radio();
                case "Карта" -> g.city.screen = 3;
                case "Меню" -> g.city.screen = 2;
                case "Сесть", "Выйти" -> g.city.actionEnter();
            }
            return;
        }
        if (play) {
            switch (id) {
                case "Прыжок" -> g.touchJump();
                case "Бег" -> g.tRun = !g.tRun;
                case "Ставить" -> g.craft.rightClick(g.synth);
                case "Ломать" -> g.craft.leftDown = true;
                case "Инв." -> g.craft.screen = 2;
                // Moves through slots 0 to 8, so pressing it on slot 8 wraps to 0.
                case "Слот" -> g.craft.sel = (g.craft.sel + 1) % 9;
                case "Меню" -> g.craft.screen = 6;
            }
        } else {
            switch (id) {
                case "Снюс" -> g.story.useSnus();
                case "Чай" -> g.story.drinkTea();
                case "Спавн врагов" -> g.shopUi = "SPAWN";
                case "Убрать", "Достать" -> g.story.toggleHolster();
                case "Огонь" -> g.story.fireHeld = true;
                case "Прыжок" -> g.touchJump();
                case "Пауза" -> g.state = Vaibik.State.PAUSE;
                case "Вид" -> g.thirdPerson = !g.thirdPerson;
                case "Бег" -> g.tRun = !g.tRun;
                case "Тел." -> {
                    g.phoneOpen = true;
                    g.phone.open = 0;
                }
                case "Муз." -> g.playerOpen = true;
                case "Оруж." -> g.story.nextWeapon();
                // While a ride is active, E only ends the ride; the prompt action runs only when
                // ride is 0 and a prompt action is set.
                case "E" -> {
                    if (g.ride != 0) g.stopRide();
                    else if (g.promptAction != null) g.promptAction.run();
                }
            }
        }
    }

    private void charSel(Graphics2D g2) {
        hgrad(new Color(6, 3, 14), W * 0.45f, 0, W, 0.8627451f);
        var x = W - 620 * S;
        var y = H * 0.24f;
        text(g2, "ВЫБОР ПЕРСОНАЖА", x, y, 22, 1, new Color(13214463));
        text(g2, g.charName(), x, y + 80 * S, 64, 1, Color.WHITE);
        wrap(g2, Vaibik.CHAR_DESC[g.charIdx], x, y + 130 * S, 520 * S, 20, 0, new Color(0xE6, 0xDC, 0xFF));
        for (var i = 0; i < 6; i++) {
            var dx = x + i * 46 * S;
            var dy = y + 210 * S;
            g2.setColor(i == g.charIdx ? PURPLE : new Color(255, 255, 255, 60));
            g2.fill(new Ellipse2D.Float(dx, dy, 14 * S, 14 * S));
        }
        // Adding 6 before subtracting keeps the result non-negative: from index 0 it gives (0+5)%6
        // = 5.
        if (button(g2, x, y + 260 * S, 120 * S, 56 * S, "<", 0)) g.charIdx = (g.charIdx + Vaibik.NCHAR - 1) % Vaibik.NCHAR;
        if (button(g2, x + 136 * S, y + 260 * S, 120 * S, 56 * S, ">", 0)) {
            g.charIdx = (g.charIdx + 1) % Vaibik.NCHAR;
            // These sounds play only when stepping forward onto index 2 or 4; stepping back with
            // "<" plays none.
            if (g.charIdx == 2) g.synth.eyebrow();
            if (g.charIdx == 4) g.synth.purr();
        }
        if (button(g2, x, y + 336 * S, 256 * S, 60 * S, "Выбрать", 1)) g.state = Vaibik.State.MENU;
        text(g2, "← → — листать · Enter — выбрать · в игре V — вид от 3-го лица", x, y + 440 * S, 15, 0, new Color(220, 210, 240, 170));
    }

    // Alpha-blends the colour into the accumulated screen overlay.
    void dim(Color c) {
        // Source-over blending, with the stored colour premultiplied by alpha. Red at alpha 0.5 on
        // an empty overlay gives (0.5,0,0,0.5); a second identical call gives red 0.75 and alpha
        // 0.75.
        var ca = c.getAlpha() / 255f;
        g.ovl[0] = (c.getRed() / 255f) * ca + g.ovl[0] * (1 - ca);
        g.ovl[1] = (c.getGreen() / 255f) * ca + g.ovl[1] * (1 - ca);
        g.ovl[2] = (c.getBlue() / 255f) * ca + g.ovl[2] * (1 - ca);
        g.ovl[3] = ca + g.ovl[3] * (1 - ca);
    }

    void dim(Graphics2D g2, Color c) {
        dim(c);
    }

    // Only the strongest vignette requested this frame is kept.
    void vignette(Graphics2D g2, int rgb, float inner, float outer, float a) {
        // On equal alpha the earlier request stays. The argument a is compared before the cap, but
        // stored capped at 1. vigP stores outer first, then inner.
        if (a <= g.vigC[3]) return;
        g.vigC[0] = ((rgb >> 16) & 0xFF) / 255f;
        g.vigC[1] = ((rgb >> 8) & 0xFF) / 255f;
        g.vigC[2] = (rgb & 0xFF) / 255f;
        g.vigC[3] = Math.min(1, a);
        g.vigP[0] = outer;
        g.vigP[1] = inner;
    }

    /**
     * Only one gradient is stored, so each call replaces the previous one. Colour alpha is fixed
     * at 1, and the four numbers go into gradX in argument order.
     */
    void hgrad(Color c, float x0, float x1, float a0, float a1) {
        g.gradC[0] = c.getRed() / 255f;
        g.gradC[1] = c.getGreen() / 255f;
        g.gradC[2] = c.getBlue() / 255f;
        g.gradC[3] = 1;
        g.gradX[0] = x0;
        g.gradX[1] = x1;
        g.gradX[2] = a0;
        g.gradX[3] = a1;
    }

    private void breath(Graphics2D g2) {
        // t counts up as breathT falls below zero. While breathT is still positive, t is negative,
        // so a is negative and the final clamp gives 0. Past t = 1.6 it sets a new wait of 3 to
        // 5.5 and stops showing the puff.
        var t = -g.breathT;
        if (t > 1.6f) {
            g.breathT = 3 + (float) Math.random() * 2.5f;
            return;
        }
        // Fades in over the first 0.3 and out by 1.6. At t = 0.95, a = 1 - 0.65/1.3 = 0.5, so the
        // puff alpha becomes 0.135.
        var a = t < 0.3f ? t / 0.3f : Math.max(0, 1 - (t - 0.3f) / 1.3f);
        var cx = W / 2f + (float) Math.sin(t * 2) * 20 * S;
        var cy = H - t * 140 * S;
        var r = (180 + t * 220) * S;
        g.puffP[0] = cx;
        g.puffP[1] = cy;
        g.puffP[2] = r;
        g.puffP[3] = 0.27f * Math.max(0, Math.min(1, a));
    }

    private void menu(Graphics2D g2, float T) {
        hgrad(new Color(6, 3, 14), 0, 0.84313726f, W * 0.55f, 0);
        // Runs once per new seenVersion: it records "2.0", saves the settings and opens the
        // changelog at the top.
        if (!VERSION.equals(g.seenVersion)) {
            g.seenVersion = VERSION;
            g.saveSettings();
            showLog = true;
            logScroll = 0;
        }
        // While the changelog is open, the rest of the menu is skipped for this frame.
        if (showLog) { changelog(g2); return; }
        var x = 110 * S;
        var y = H * 0.14f;
        text(g2, "ЗИМА · 2021 · САРАТОВ", x + 6 * S, y - 10 * S, 22, 1, new Color(13214463));
        drawTitle(g2, x, y);
        text(g2, "ВАЙБ ПРОТИВ 2026 · Шлёпа · Скала · Плюшик · «Подтёрочка»", x + 8 * S, y + 222 * S, 22, 0, new Color(230, 220, 255, 200));
        final var items = new String[]{"СЮЖЕТ", "ПЕСОЧНИЦА", "ПЕРСОНАЖ · " + g.charName().toUpperCase(), "СЕРВЕРА · С ДРУЗЬЯМИ", "НАСТРОЙКИ", "ВЫХОД"};
        var by = y + 270 * S;
        for (var i = 0; i < items.length; i++) {
            var bx = x;
            var bw = 420 * S;
            var bh = 62 * S;
            var iy = by + i * 74 * S;
            if (hover(bx, iy, bw, bh)) menuSel = i;
            boolean sel = menuSel == i;
            var sa = sel ? 1f : 0f;
            g2.setColor(new Color(255, 255, 255, sel ? 30 : 12));
            g2.fill(new RoundRectangle2D.Float(bx, iy, bw, bh, 18 * S, 18 * S));
            if (sel) {
                g2.setPaint(new GradientPaint(bx, 0, PURPLE2, bx + bw, 0, new Color(168, 85, 247, 0)));
                g2.fill(new RoundRectangle2D.Float(bx, iy, bw, bh, 18 * S, 18 * S));
                g2.setColor(Color.WHITE);
                g2.fill(new RoundRectangle2D.Float(bx, iy + 14 * S, 5 * S, bh - 28 * S, 4 * S, 4 * S));
            }
            text(g2, items[i], bx + (28 + sa * 10) * S, iy + 41 * S, 26, 1, sel ? Color.WHITE : new Color(220, 210, 240));
            if (i < 2) {
                // Only the first two rows show a status. The story row uses save slot 1 and shows
                // the finished state or the saved chapter; the sandbox row uses slot 2.
                var note = i == 0
                    ? (g.story.mode == 1 ? "идёт сейчас" : g.story.hasSave(1)
                        ? (g.story.savedDone() ? "пройден" : "глава " + g.story.savedChapter()) : "новая игра")
                    : (g.story.mode == 2 ? "идёт сейчас" : g.story.hasSave(2) ? "есть сохранение" : "новая игра");
                textR(g2, note, bx + bw - 22 * S, iy + 40 * S, 16, 0, new Color(220, 210, 240, 170));
            }
            // clicked is cleared before menuAction is called.
            if (menuPick == 0 && hit(bx, iy, bw, bh)) {
                clicked = false;
                g.synth.click();
                g.menuAction(i);
            }
        }
        if (!g.touch) text(g2, "WASD — ходить · ЛКМ — стрелять · 1–6 — оружие · H — чай · E — действие · M — телефон · Q — музыка · Esc — пауза", x + 6 * S, H - 30 * S, 17, 0, new Color(220, 210, 240, 150));
        nowPlayingCard(g2, W - 470 * S, H - 150 * S);
        notice(g2, x + 6 * S, H - 150 * S, Math.min(940 * S, W - 600 * S), 16);
        // The changelog button works only when no overlay is open.
        if (menuPick == 0 && !showLog && button(g2, x + 440 * S, by, 250 * S, 52 * S, "Что нового · v2.0", 0)) {
            showLog = true;
            logScroll = 0;
        }
        // The overlay is drawn last, so it sits above the menu rows.
        if (menuPick == 3) servers(g2);
        else if (menuPick != 0) modePick(g2);
    }

  void changelog(Graphics2D g2){
    dim(new Color(5,2,12,200));
    // The panel is at most 980 by 860 scaled units, keeps a 60*S margin on smaller windows, and is
    // centered.
    float w=Math.min(W-60*S,980*S), h=Math.min(H-60*S,860*S), x=W/2f-w/2, y=H/2f-h/2;
    glass(g2,x,y,w,h,28*S,245);
    text(g2,"Что нового",  x+40*S, y+64*S, 38, Font.BOLD, Color.WHITE);
    textR(g2,"версия 2.0",  x+w-40*S, y+60*S, 18, Font.BOLD, new Color(0xC9A2FF));
    float cy=y+96*S, ch=y+h-100*S-cy;
    // The wheel moves 60*S per unit and is floored at 0 here. The upper limit is applied after the
    // loop, because the content height is only known once every entry is laid out.
    logScroll=Math.max(0,logScroll-wheel*60*S);
    // The old clip is kept so it can be restored before the scrollbar and the button are drawn
    // outside the list area.
    Shape clip=g2.getClip(); g2.clip(new Rectangle2D.Float(x,cy,w,ch));
    float ly=cy+30*S-logScroll;
    for(int i=0;i<LOG.length;i++){
      text(g2,LOG[i][0],  x+40*S, ly, 24, Font.BOLD, i==0?new Color(0xFFD21F):new Color(0xC9A2FF));
      ly+=14*S;
      for(int k=1;k<LOG[i].length;k++){
        g2.setColor(i==0?new Color(0xFFD21F):new Color(0xB066FF));
        g2.fill(new Ellipse2D.Float(x+46*S,ly+12*S,7*S,7*S));
        // wrap text
        g2.setFont(font(18*S,Font.PLAIN)); List<String> lines=new ArrayList<>();
        StringBuilder ln=new StringBuilder(); FontMetrics fm=g2.getFontMetrics();
        // This is a greedy word wrap to width w-130*S. A word wider than that still gets a line of
        // its own, because a line is only broken when it already holds text.
        for(String wd:LOG[i][k].split(" ")){ if(fm.stringWidth(ln+" "+wd)>w-130*S&&ln.length()>0){lines.add(ln.toString());ln=new StringBuilder();} if(ln.length()>0)ln.append(' '); ln.append(wd);} lines.add(ln.toString());
        for(String s:lines){ly+=28*S; text(g2,s,  x+66*S, ly, 18, Font.PLAIN, new Color(0xEBE4FA)); }
        ly+=6*S;
      }
      ly+=46*S;
    }
    // ly+logScroll is the unscrolled bottom of the content, so max is how far it runs past the
    // visible area. When nothing overflows, max is 0.
    float max=Math.max(0,ly+logScroll-(cy+ch));
    logScroll=Math.min(logScroll,max);
    g2.setClip(clip);
    // A logDragY of -1 means there is no anchor, so the first pressed frame only records my and
    // later frames scroll by the change. The thumb height is ch²/(ch+max). For example, ch=600 and
    // max=200 give a thumb of 450.
    if(max>0){ if(mDown&&hover(x,cy,w,ch)){if(logDragY>=0)logScroll=Math.max(0,Math.min(max,logScroll-(my-logDragY)));logDragY=my;}else logDragY=-1; float sh=ch*ch/(ch+max); g2.setColor(new Color(255,255,255,50)); g2.fill(new RoundRectangle2D.Float(x+w-18*S,cy+(ch-sh)*logScroll/max,6*S,sh,6*S,6*S)); }
    if(button(g2,x+w/2-150*S,y+h-82*S,300*S,60*S,"Понятно",1)){showLog=false;g.synth.click();}
  }
  float logDragY=-1; float titleScale=1;
  // «Что нового»: строка 0 — самая новая версия, первый элемент строки — заголовок
  static final String[][] LOG={
    {"Версия 2.0 · зима 2021",
     "Сюжет «Вайб против 2026»: 14 глав, больше 75 миссий, выборы меняют финал.",
     "Песочница: 50 000 ₽, всё оружие, союзники и спавн врагов на B.",
     "Мемы 2026 в Саратове: 67, Эль Патрон, Голда, Алго над Волгой и King.",
     "Оружие, чай и снюс со случайными эффектами, арсенал за рубли.",
     "Сервера: игра с друзьями в сюжет и песочницу через лобби.",
     "На компьютере: VaibCraft и ночной город «Район 64».",
     "Персонажи на выбор, телефон с 18 приложениями, плеер Vaibify."}
  };
  static final String NOTICE="НАД СМЕРТЯМИ ШУТИТЬ НЕЛЬЗЯ!!!";
  static final String NOTICE2="Голда, Эль Патрон и 67 есть в игре, чтобы их победить. Мне очень жалко Кабельджона, и я добавил их не чтобы смеяться, а чтобы уничтожить эти «мемы».";
  private void menuMobile(Graphics2D g2){
    hgrad(new Color(6,3,14),0,0.88235295f,W*.75f,0.15686275f);
    // changelog splash for new version
    if(!VERSION.equals(g.seenVersion)){ g.seenVersion=VERSION; g.saveSettings(); showLog=true; logScroll=0; }
    if(showLog){changelog(g2);return;}
    float m=60*S, y=64*S;
    text(g2,"ЗИМА · 2021 · САРАТОВ · ВАЙБ ПРОТИВ 2026", m+4*S, y, 22, Font.BOLD, new Color(0xC9A2FF));
    titleScale=.6f; drawTitle(g2,m,y+4*S); titleScale=1;
    String[]it={"СЮЖЕТ","ПЕСОЧНИЦА","ПЕРСОНАЖ · "+g.charName().toUpperCase(),"СЕРВЕРА","НАСТРОЙКИ","ВЫХОД"};
    float cw=Math.min(600*S,(W-2*m-24*S)/2), ch=108*S, by=y+160*S;
    for(int i=0;i<it.length;i++){
      // i%2 picks the column and i/2 the row, so the six items form three rows of two.
      int cx=i%2, r=i/2; float bx=m+cx*(cw+24*S), bb=by+r*(ch+20*S);
      boolean pr=i<2;
      g2.setColor(pr?new Color(123,44,255,210):new Color(255,255,255,26));
      g2.fill(new RoundRectangle2D.Float(bx,bb,cw,ch,26*S,26*S));
      if(hover(bx,bb,cw,ch)&&mDown){ g2.setColor(new Color(255,255,255,50)); g2.fill(new RoundRectangle2D.Float(bx,bb,cw,ch,26*S,26*S)); }
      textFit(g2,it[i],bx+34*S,bb+(pr?52:66)*S,34,Font.BOLD,Color.WHITE,cw-60*S);
      if(pr) text(g2,i==0?(g.story.mode==1?"идёт сейчас":g.story.hasSave(1)?(g.story.savedDone()?"пройден":"глава "+g.story.savedChapter()):"новая игра"):(g.story.mode==2?"идёт сейчас":g.story.hasSave(2)?"есть сохранение":"новая игра"),bx+36*S,bb+86*S,20,Font.PLAIN,new Color(235,225,255,200));
      // Items react only when no overlay is open. Clearing clicked uses up the click so that no
      // other widget fires on the same frame.
      if(menuPick==0&&hit(bx,bb,cw,ch)){clicked=false; g.synth.click(); g.menuAction(i);} 
    }
    notice(g2,m+4*S,by+3*(ch+20*S)+50*S,Math.min(1180*S,W-2*m),19);
    if(menuPick==3){servers(g2);}
    else if(menuPick!=0) modePick(g2);
    if(menuPick==0&&!showLog){
      if(button(g2,W-330*S,40*S,290*S,64*S,"Что нового · v2.0",0)) {showLog=true;logScroll=0;}
    }
  }
  void notice(Graphics2D g2,float x,float y,float mw,float ls){
    float pad=20*S, badgeW=tw(g2,NOTICE,22,Font.BOLD)+2*pad;
    g2.setColor(new Color(214,17,30,225));
    g2.fill(new RoundRectangle2D.Float(x,y-46*S+12*S,badgeW,46*S,14*S,14*S));
    text(g2,NOTICE,x+pad,y-2*S,22,Font.BOLD,Color.WHITE);
    wrap(g2,NOTICE2,x+2*S,y+22*S+ls*S,mw,ls,1,new Color(255,236,236,235));
  }
  String nickBuf=""; int lobbyModeSel=1, lobbyMaxSel=2;
  void openServers(){
    g.story.save();
    // без кооп-ключа сюжетный режим сбрасывается
    if(g.story.mode!=0&&g.story.coopKey==null) g.story.mode=0;
    menuPick=3; g.net.connect();
  }
  void closeServers(){
    if(g.net.on()) g.net.leaveLobby();
    g.net.disconnect(); menuPick=0;
  }
  void typeNick(int cp){
    // The length limit counts UTF-16 chars, so a supplementary code point uses two of the 16.
    if(nickBuf.length()<16&&cp>=32&&!Character.isISOControl(cp)) nickBuf+=new String(Character.toChars(cp));
  }
  void nickDone(){ g.net.setNick(nickBuf); nickEdit=false; g.synth.chime(); }
  boolean kbEn, kbLower;
  // кнопка, которая гаснет и не реагирует, если выключена
  boolean btn(Graphics2D g2,float x,float y,float w,float h,String t,int k,boolean enabled){
    // A disabled button draws a dim pill and never reports a press.
    if(enabled) return button(g2,x,y,w,h,t,k);
    g2.setColor(new Color(255,255,255,14)); g2.fill(new RoundRectangle2D.Float(x,y,w,h,h,h));
    textC(g2,t,x+w/2,y+h/2+6*S,17,Font.BOLD,new Color(255,255,255,110));
    return false;
  }

    boolean confirmNew=false;

    static final String[] KB_RU={"1234567890","ЙЦУКЕНГШЩЗХЪ","ФЫВАПРОЛДЖЭ","ЯЧСМИТЬБЮЁ"};
    static final String[] KB_EN={"1234567890","QWERTYUIOP","ASDFGHJKL","ZXCVBNM_-."};

    private void servers(Graphics2D g){
        // temporarily cap the scale so the panel fits the screen height
        float oldS=S;
        // Every size below scales by S, so capping S to the height makes the 900-unit-tall panel
        // fit. For example, H=900 and fullS=1.2 give S=min(1.2, 0.873)=0.873. The old value is
        // restored at the end of the method.
        S=Math.min(fullS,H*0.97f/900f);

        final Net net=this.g.net;dim(new Color(4,2,10,190));
        float w=Math.min(W-30*S,1260*S),h=Math.min(H-24*S,880*S);
        float cx=W/2f-w/2,cy=H/2f-h/2;
        glass(g,cx,cy,w,h,28*S,245);

        text(g,"СЕРВЕРА",cx+40*S,cy+64*S,40,1,Color.WHITE);
        text(g,"Играй с друзьями из любой точки мира · ПК и телефоны вместе",cx+42*S,cy+98*S,17,0,new Color(200,190,230));
        // nick chip top-right
        String nk="Ник: "+net.nick;
        float nw=Math.min(360*S,tw(g,nk,17,1)+50*S);
        // The nick can only be edited outside a lobby, and the editor starts from the current
        // nick. Inside a lobby the nick is drawn as plain text instead.
        if(!net.on()&&button(g,cx+w-40*S-nw,cy+30*S,nw,54*S,nk,0)){nickEdit=true;nickBuf=net.nick;}
        if(net.on())textR(g,nk,cx+w-44*S,cy+64*S,17,1,new Color(0xC9A2FF));

        // connection status row
        float y=cy+132*S;
        // The dot is green when connected, amber while connecting and red otherwise.
        g.setColor(net.connected?new Color(0x5EE08A):net.connecting?new Color(0xFFC23A):new Color(0xFF4A5A));
        g.fill(new Ellipse2D.Float(cx+42*S,y-12*S,12*S,12*S));
        textFit(g,net.status,cx+64*S,y,16,0,new Color(230,220,255),w*0.6f);
        // While connecting, neither button is drawn, so a second connect cannot be started
        // mid-attempt.
        if(!net.connected&&!net.connecting){
            if(button(g,cx+w-300*S,y-34*S,260*S,48*S,"Подключиться",1))net.connect();
        }else if(net.connected&&!net.on()){
            if(button(g,cx+w-300*S,y-34*S,260*S,48*S,"Сменить сервер",0))net.switchBroker();
        }

        float top=y+30*S,bot=cy+h-100*S;
        if(!net.on()){
            // two columns: create (left) / open lobbies (right)
            float colL=w*0.38f;
            float lx=cx+40*S,rx=lx+colL+50*S;
            float colR=cx+w-40*S-rx;
            // create panel
            text(g,"Создать лобби",lx,top+34*S,24,1,Color.WHITE);
            text(g,"Режим",lx,top+78*S,16,0,new Color(200,190,230));
            // Two mode buttons share the column with one 14*S gap between them.
            float br=(colL-14*S)/2;
            if(button(g,lx,top+92*S,br,58*S,"Сюжет",lobbyModeSel==1?1:0))lobbyModeSel=1;
            if(button(g,lx+br+14*S,top+92*S,br,58*S,"Песочница",lobbyModeSel==2?1:0))lobbyModeSel=2;
            text(g,"Игроков в лобби",lx,top+186*S,16,0,new Color(200,190,230));
            // Three count buttons share the column with two 14*S gaps, hence the 28*S.
            float cw=(colL-28*S)/3;
            // k runs from 2 to 4, so k-2 gives slot positions 0 to 2.
            for(int k=2;k<=4;k++)if(button(g,lx+(k-2)*(cw+14*S),top+200*S,cw,58*S,""+k,lobbyMaxSel==k?1:0))lobbyMaxSel=k;
            wrap(g,"У каждого состава друзей своё сохранение "+(lobbyModeSel==1?"сюжета":"песочницы")+". Оно хранится на сервере — в следующий раз продолжите с того же места.",lx,top+300*S,colL,16,0,new Color(220,210,240));
            // The boolean argument is net.connected, which ties lobby creation to a live
            // connection.
            if(btn(g,lx,bot-84*S,colL,72*S,"Создать лобби",3,net.connected))net.createLobby(lobbyModeSel,lobbyMaxSel);

            // open lobbies list
            ArrayList<Net.Lobby> ll=new ArrayList<>(net.lobbies.values());
            text(g,"Открытые лобби · "+ll.size(),rx,top+34*S,24,1,Color.WHITE);
            // Only whole rows that fit are shown. For example, a 490*S gap divided by 98*S per row
            // gives 5 rows, and any further lobbies are not listed.
            float ly=top+56*S,lh=88*S;int maxRows=(int)((bot-ly)/(lh+10*S));
            if(ll.isEmpty())wrap(g,net.connected?"Пока никого нет. Создай лобби — друг увидит его здесь и зайдёт. Если друг своё лобби создал, а тут его нет, нажмите «Сменить сервер» и выберите один сервер.":"Подключаемся...",rx,ly+40*S,colR,17,0,new Color(220,210,240));
            for(int i=0;i<Math.min(maxRows,ll.size());i++){
                Net.Lobby l=ll.get(i);
                float ry=ly+i*(lh+10*S);
                g.setColor(new Color(255,255,255,18));g.fill(new RoundRectangle2D.Float(rx,ry,colR,lh,20*S,20*S));
                textFit(g,l.hostNick,rx+24*S,ry+38*S,22,1,Color.WHITE,colR-240*S);
                text(g,net.modeName(l.mode)+" · игроков "+l.count+" из "+l.max+(l.started?" · идёт игра":""),rx+24*S,ry+68*S,15,0,new Color(210,200,235));
                // A started lobby counts as full regardless of its seats, and its label says the
                // game is running rather than full.
                boolean full=l.started||l.count>=l.max;
                if(btn(g,rx+colR-190*S,ry+16*S,170*S,56*S,full?(l.started?"Идёт игра":"Полное"):"Войти",1,!full))net.joinLobby(l);
            }
        }else{
            // inside lobby
            String modeName=net.modeName(net.lobbyMode);
            text(g,"Лобби "+net.hostNick,cx+40*S,top+40*S,30,1,Color.WHITE);
            text(g,modeName+" · игроков "+net.members.size()+" из "+net.lobbyMax,cx+42*S,top+72*S,17,0,new Color(210,200,235));
            float listY=top+100*S,mh=78*S,mw=Math.min(w-80*S,760*S);
            ArrayList<Net.Member> ml=new ArrayList<>(net.members.values());
            // Exactly lobbyMax slots are drawn: the first ml.size() hold members and the rest are
            // placeholders. Members beyond lobbyMax are not drawn.
            for(int i=0;i<net.lobbyMax;i++){
                float ry=listY+i*(mh+10*S);
                g.setColor(new Color(255,255,255,i<ml.size()?26:10));g.fill(new RoundRectangle2D.Float(cx+40*S,ry,mw,mh,20*S,20*S));
                if(i<ml.size()){
                    Net.Member m=ml.get(i);
                    // The host's marker is yellow and every other member's is green.
                    g.setColor(m.uid.equals(net.hostUid)?new Color(0xFFD21F):new Color(0x5EE08A));g.fill(new Ellipse2D.Float(cx+66*S,ry+mh/2-9*S,18*S,18*S));
                    text(g,m.nick+(m.uid.equals(net.uid)?"  (ты)":""),cx+100*S,ry+mh/2+9*S,22,1,Color.WHITE);
                    if(m.uid.equals(net.hostUid))textR(g,"создатель",cx+40*S+mw-24*S,ry+mh/2+7*S,15,1,new Color(0xFFD21F));
                }else text(g,"свободно — ждём друга...",cx+100*S,ry+mh/2+8*S,18,0,new Color(200,190,230,150));
            }
            float ry=bot-84*S;
            if(net.host()){
                if(net.saveWait>0)text(g,"Загружаем сохранение этого состава с сервера...",cx+40*S,ry-24*S,17,1,new Color(0xC9A2FF));
                else text(g,net.members.size()<2?"Скажи другу открыть «Сервера» — твоё лобби будет в списке":"Все на месте? Жми «Начать»",cx+40*S,ry-24*S,17,0,new Color(220,210,240));
                // Starting needs at least two members and no pending save download (saveWait <=
                // 0).
                if(btn(g,cx+40*S,ry,340*S,72*S,"Начать",3,net.members.size()>=2&&net.saveWait<=0))net.startGame();
                if(button(g,cx+400*S,ry,300*S,72*S,"Закрыть лобби",2))net.leaveLobby();
            }else{
                // A joining player sees the waiting text only after their own uid appears in
                // members.
                text(g,net.members.containsKey(net.uid)?"Ждём, пока "+net.hostNick+" нажмёт «Начать»":"Заходим в лобби...",cx+40*S,ry-24*S,17,1,new Color(0xC9A2FF));
                if(button(g,cx+40*S,ry,340*S,72*S,"Выйти из лобби",2))net.leaveLobby();
            }
        }
        if(button(g,cx+w-260*S,cy+h-84*S,220*S,60*S,"Назад",0))closeServers();
    // S is restored after all drawing, so other screens keep the full scale.
    S=oldS;}

    /**
     * Keys append one character at a time up to 16. The bottom row switches layout and case, adds
     * a space, deletes the last character or finishes. Pressing "Готово" with an all-blank buffer
     * only closes the editor without calling nickDone.
     */
    private void nickEditor(Graphics2D gfx){
        dim(new Color(4,2,10,215));
        float w=Math.min(W-24*S,1300*S), h=Math.min(H-20*S,740*S);
        float x=W/2f-w/2, y=H/2f-h/2;
        glass(gfx,x,y,w,h,28*S,245);
        text(gfx,"Твой ник",x+36*S,y+56*S,32,1,Color.WHITE);
        text(gfx,"Его видят друзья у тебя над головой · до 16 символов",x+38*S,y+88*S,16,0,new Color(200,190,230));
        // === поле: крупный белый шрифт ===
        float fx=x+36*S, fy=y+106*S, fw=w-72*S, fh=76*S;
        gfx.setColor(new Color(255,255,255,24));
        gfx.fill(new RoundRectangle2D.Float(fx,fy,fw,fh,20*S,20*S));
        gfx.setColor(PURPLE); gfx.setStroke(new BasicStroke(2f*S));
        gfx.draw(new RoundRectangle2D.Float(fx,fy,fw,fh,20*S,20*S)); gfx.setStroke(new BasicStroke(1f));
        // The cursor bar shows while the integer part of g.time*2 is even, so it toggles every 0.5
        // of g.time.
        String show=nickBuf+((int)(g.time*2)%2==0?"|":"");
        // A single space is drawn instead of an empty string, so text always gets something to
        // measure and draw.
        text(gfx,show.isEmpty()?" ":show,fx+24*S,fy+50*S,32,1,Color.WHITE);
        // === клавиатура ===
        String[] rows=kbEn?KB_EN:KB_RU;
        float gp=8*S, pad=36*S, gy=fy+fh+22*S; float kh=Math.min(70*S,(h-300*S)/5);
        // Twelve key widths and eleven gaps fill the area inside the padding, and shorter rows are
        // centred. Example at S=1, w=1300: keyW=(1300-72-88)/12=95, and a 10-key row is 1022 wide,
        // starting 139 in from x.
        float keyW=(w-2*pad-11*gp)/12f;
        for(int r=0;r<rows.length;r++){
            String row=rows[r]; float rw=row.length()*keyW+(row.length()-1)*gp;
            float sx=x+(w-rw)/2f;
            for(int i=0;i<row.length();i++){
                String ch=row.substring(i,i+1);
                // Only what is displayed and appended is lowercased. The row strings stay
                // uppercase.
                if(kbLower) ch=ch.toLowerCase();
                if(button(gfx,sx+i*(keyW+gp),gy+r*(kh+gp),keyW,kh,ch,0)){
                    if(nickBuf.length()<16) nickBuf+=ch;
                }}}
        float ny=gy+4*(kh+gp), nx=x+pad, nw=w-2*pad;
        // The five bottom keys take 14%, 12%, 30% and 17% of the row, and "Готово" gets the rest
        // minus the four gaps, about 27%.
        float fS=nw*.14f,fU=nw*.12f,fB=nw*.30f,fT=nw*.17f,fD=nw-fS-fU-fB-fT-4*gp;
        if(button(gfx,nx,ny,fS,kh,kbEn?"РУС":"ENG",0)) kbEn=!kbEn;
        if(button(gfx,nx+fS+gp,ny,fU,kh,kbLower?"АБВ":"абв",0)) kbLower=!kbLower;
        // A space is never the first character because it needs a non-empty buffer. Only the
        // 16-character limit stops repeated spaces.
        if(button(gfx,nx+fS+fU+2*gp,ny,fB,kh,"Пробел",0)&&nickBuf.length()<16&&!nickBuf.isEmpty()) nickBuf+=" ";
        if(button(gfx,nx+fS+fU+fB+3*gp,ny,fT,kh,"Стереть",2)&&!nickBuf.isEmpty()) nickBuf=nickBuf.substring(0,nickBuf.length()-1);
        if(button(gfx,nx+fS+fU+fB+fT+4*gp,ny,fD,kh,"Готово",3)){
            if(nickBuf.trim().isEmpty()){nickEdit=false;} else nickDone();
        }}

    /**
     * Shows the mode in menuPick. If a save exists or that mode is already running, a "Продолжить"
     * button is added and the panel grows from 380 to 470. The first press of "Новая игра" in that
     * case only arms confirmNew and relabels the button. The second press starts the mode fresh.
     */
    private void modePick(Graphics2D gfx){
        int mode=menuPick;
        Story st=g.story; boolean sv=st.hasSave(mode)||st.mode==mode;
        dim(new Color(4,2,10,170));
        float w=640*S,h=(sv?470:380)*S,x=W/2f-w/2,y=H/2f-h/2;
        glass(gfx,x,y,w,h,28*S,240);
        text(gfx,mode==1?"СЮЖЕТ":"ПЕСОЧНИЦА",x+40*S,y+66*S,36,1,Color.WHITE);
        if(mode==1){
            float tw=tw(gfx,NOTICE,18,1);
            gfx.setColor(new Color(214,17,30));
            gfx.fill(new RoundRectangle2D.Float(x+w-tw-70*S,y+36*S,tw+30*S,40*S,12*S,12*S));
            text(gfx,NOTICE,x+w-tw-55*S,y+63*S,18,1,Color.WHITE);
        }
        text(gfx,mode==1?"Вайб против 2026 · 14 глав · 75+ миссий · выборы меняют финал":"Свободная игра · 50 000 ₽ · всё оружие · союзники",x+42*S,y+100*S,17,0,new Color(200,190,230));
        float bw=w-80*S,bh=66*S,by=y+140*S;
        if(sv){
            String sum=st.mode==mode?"Игра идёт сейчас":st.saveSummary(mode);
            // Returns at once after startMode so no other button in this panel is checked or drawn
            // in the same frame.
            if(button(gfx,x+40*S,by,bw,bh,"Продолжить",1)){confirmNew=false;g.startMode(mode,false);return;}
            if(sum!=null) textFit(gfx,sum,x+44*S,by+bh+28*S,15,0,new Color(230,220,255,200),bw);
            by+=bh+50*S;
        }
        String nl=sv&&confirmNew?"Точно? Сохранение будет стёрто":"Новая игра";
        if(button(gfx,x+40*S,by,bw,bh,nl,sv&&confirmNew?2:(sv?0:1))){
            if(!sv||confirmNew){confirmNew=false;g.startMode(mode,true);return;}
            confirmNew=true;
        }
        by+=bh+20*S;
        if(button(gfx,x+w/2f-120*S,by,240*S,52*S,"Назад",0)){confirmNew=false;menuPick=0;}}

    /**
     * The glow is rebuilt only when the pixel height h changes, for example through S or
     * titleScale. Otherwise the cached image is reused. The letters themselves are redrawn every
     * frame.
     */
    private void drawTitle(Graphics2D g2, float x, float y){
        int h=(int)(170*S*titleScale);
        if(titleGlow==null||titleH!=h){
            titleH=h;
            Font f=new Font("Segoe UI Black",Font.BOLD,h);
            int decim=4;
            // The text is drawn at a quarter of its size so the blur is cheaper and wider. At S=1
            // and titleScale=1, h=170, so this image is 195x68 and the full-size one is 782x272.
            BufferedImage small=new BufferedImage((int)(h*4.6)/decim,(int)(h*1.6)/decim,BufferedImage.TYPE_INT_ARGB);
            Graphics2D s=small.createGraphics(); hints(s);
            s.setFont(f.deriveFont(h/(float)decim));
            s.setColor(new Color(0xB066FF));
            s.drawString("VAIBIK",h*.30f/decim,h*1.20f/decim);
            s.dispose();
            int k=7; float[] kern=new float[k*k]; Arrays.fill(kern,1f/(k*k));
            ConvolveOp op=new ConvolveOp(new Kernel(k,k,kern),ConvolveOp.EDGE_NO_OP,null);
            // Three passes of a 7x7 box blur give a smoother, roughly bell-shaped falloff.
            // EDGE_NO_OP leaves a 3-pixel border of each pass unblurred.
            BufferedImage bl=op.filter(op.filter(op.filter(small,null),null),null);
            titleGlow=new BufferedImage((int)(h*4.6),(int)(h*1.6),BufferedImage.TYPE_INT_ARGB);
            Graphics2D t=titleGlow.createGraphics(); hints(t);
            t.drawImage(bl,0,0,titleGlow.getWidth(),titleGlow.getHeight(),null);
            // The blurred image is drawn twice on purpose, which stacks its alpha for a brighter
            // glow.
            t.drawImage(bl,0,0,titleGlow.getWidth(),titleGlow.getHeight(),null);
            t.dispose();
        }
        // The glow alpha swings between 0.5 and 1.0.
        float pulse=0.75f+0.25f*(float)Math.sin(g.time*1.6);
        Composite sv=g2.getComposite(); g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,pulse));
        g2.drawImage(titleGlow,(int)(x-h*0.30f),(int)(y-h*0.20f),null);
        g2.setComposite(sv);
        g2.setFont(font(h,1,"Segoe UI Black"));
        // per letter, floating (sin wave)
        String word="VAIBIK"; float cx=x;
        for(int i=0;i<word.length();i++){
            String ch=word.substring(i,i+1);
            // Each letter has its own phase, offset by 0.6 per index, so a wave travels along the
            // word. The amplitude is ±6*S.
            float off=(float)Math.sin(g.time*2f+i*0.6)*6f*S;
            GradientPaint gp=new GradientPaint(0,y+off,Color.WHITE,0,y+h+off,new Color(0xC9A2FF));
            g2.setPaint(gp); g2.drawString(ch,cx,y+h+off);
            cx+=g2.getFontMetrics().stringWidth(ch);
        }}

    private void nowPlayingCard(Graphics2D gfx, float x, float y){
        Synth.Track t=g.synth.track();
        float w=400*S,h=96*S; glass(gfx,x,y,w,h,20*S,170);
        cover(gfx,g.synth.cur,x+14*S,y+14*S,68*S);
        textFit(gfx,t.title,x+98*S,y+40*S,19,1,Color.WHITE,220*S);
        text(gfx,g.synth.playing?t.artist+" · играет":t.artist+" · пауза",x+98*S,y+66*S,15,0,new Color(200,190,230));
        g.synth.bands(bands);
        // Bar height is (4+band*40)*S, so a band value of 0.5 gives 24*S. Bars are 8*S apart and
        // grow upward from a shared baseline.
        for(int i=0;i<12;i++){float bh=(4+bands[i*2]*40)*S;gfx.setColor(PURPLE);
            gfx.fill(new RoundRectangle2D.Float(x+w-110*S+i*8*S,y+h/2+20*S-bh,5*S,bh,3*S,3*S));}
        // Clicking anywhere on the card opens the player. Clearing clicked stops anything drawn
        // later from also taking the click.
        if(hit(x,y,w,h)){clicked=false;g.playerOpen=true;}}

    private void liftPanel(Graphics2D gfx){
        dim(new Color(0,0,0,120)); float w=300*S, h=560*S, x=W/2f-w/2, y=H/2f-h/2;
        float px=x, py=y, pw=w, ph=h;
        // корпус лифта
        GradientPaint gp=new GradientPaint(px,py,new Color(0x9A9A96),px+pw,py+ph,new Color(0x5E5E5A));
        gfx.setPaint(gp); gfx.fill(new RoundRectangle2D.Float(px,py,pw,ph,16*S,16*S));
        gfx.setColor(new Color(0x3A3A38)); gfx.setStroke(new BasicStroke(4*S));
        gfx.draw(new RoundRectangle2D.Float(px+6*S,py+6*S,pw-12*S,ph-12*S,12*S,12*S)); gfx.setStroke(new BasicStroke(1f));
        for(int i=0;i<4;i++){gfx.setColor(new Color(0x44443F));gfx.fill(new Ellipse2D.Float(px+(i%2==0?16:pw/S-26)*S,py+(i<2?16:ph/S-26)*S,10*S,10*S));}
        textC(gfx,"ЛИФТ  ·  ЗАВОД «КМЗ»",W/2f,py+52*S,15,1,new Color(0x2A2A28));
        textC(gfx,"грузоподъёмность 320 кг · 4 чел.",W/2f,py+74*S,11,0,new Color(0x2A2A28));
        // табло этажа
        int cf=Math.round(g.cabinY/World.FLOOR_H);
        gfx.setColor(new Color(0x1A0F0A)); gfx.fill(new RoundRectangle2D.Float(W/2f-40*S,py+90*S,80*S,46*S,8*S,8*S));
        textC(gfx,String.valueOf(cf+1),W/2f,py+126*S,32,1,new Color(0xFF5A2A));
        // 5 кнопок этажей, столбиком сверху
        for(int i=4;i>=0;i--){
            int row=4-i; float bx=W/2f-36*S, by=py+160*S+row*64*S, br=26*S;
            boolean ho=hover(bx,by,72*S,52*S);
            // обводка кнопки
            gfx.setColor(new Color(0x2A2A28)); gfx.fill(new Ellipse2D.Float(W/2f-br-3*S,by-3*S,2*br+6*S,2*br+6*S));
            GradientPaint bg=new GradientPaint(0,by,ho?new Color(0x4A4A46):new Color(0x262624),0,by+2*br,new Color(0x0F0F0E));
            gfx.setPaint(bg); gfx.fill(new Ellipse2D.Float(W/2f-br,by,2*br,2*br));
            // A floor number is highlighted only while it is the requested target and the cabin is
            // not there yet.
            Color tc=(g.liftTarget==i&&cf!=i)?new Color(0xFFB020):new Color(0xE8E8E0);
            textC(gfx,String.valueOf(i+1),W/2f,by+br+8*S,22,1,tc);
            if(hit(W/2f-br,by,2*br,2*br)){clicked=false;g.liftGo(i);}}
        // стоп / выход
        float sy=py+ph-64*S; gfx.setColor(new Color(0x8A1A12));
        gfx.fill(new RoundRectangle2D.Float(W/2f-60*S,sy,120*S,38*S,10*S,10*S));
        textC(gfx,"СТОП / ВЫХОД",W/2f,sy+25*S,13,1,Color.WHITE);
        // Closes the panel and sets the lift door target, wait time and firstMouse flag on g.
        if(hit(W/2f-60*S,sy,120*S,38*S)){clicked=false;g.liftPanel=false;g.liftDoorTarget=1;g.liftWait=6;g.firstMouse=true;}
        textC(gfx,"клавиши 1–5 · Esc — закрыть",W/2f,py+ph+26*S,14,0,new Color(230,220,255,200));
    }

    private void pause(Graphics2D c) {
        dim(new Color(5, 2, 12, 160));
        textC(c, "ПАУЗА", W / 2f, H * 0.30f, 80, 1, Color.WHITE);
        String[] items = {"Продолжить",
            g.net.playing && g.net.client() ? "Сохранит создатель лобби" : "Сохранить игру",
            "Телефон (M)", "Vaibify (Q)", "Настройки",
            g.net.playing ? "Выйти из игры с друзьями" : "В главное меню",
            "Выйти из игры"};
        // Maps each menu row to the code passed to pauseAction: row 1 (save) sends 6, and row 5
        // sends 7 in a network game or 4 otherwise.
        int[] act = {0, 6, 1, 2, 3, g.net.playing ? 7 : 4, 5};
        for (int i = 0; i < items.length; i++) {
            float w = 380 * S, h = 54 * S;
            // Rows are spaced 64*S apart starting at 34% of the height, and only the first row
            // uses style 1.
            if (button(c, W / 2f - w / 2, H * 0.34f + i * 64 * S, w, h, items[i], i == 0 ? 1 : 0))
                g.pauseAction(act[i]);
        }
    }

    /**
     * Holds an unsnapped scale while slider 106 is dragged; -1 means nothing is waiting.
     */
    float pendingScale = -1;
    float shopScroll;

    private void settings(Graphics2D c) {
        // Applies a scale left over from a finished drag on the next frame, snapped to 0.05 steps.
        if (pendingScale > 0 && dragId != 106) {
            g.uiScale = Math.round(pendingScale * 20) / 20f;
            pendingScale = -1;
        }
        dim(new Color(5, 2, 12, 170));
        // Centres a 640×902 panel, scaled by S; the toggle rows are placed upward from its bottom
        // edge.
        float pw = 640 * S, ph = 902 * S, px = W / 2f - pw / 2, py = H / 2f - ph / 2;
        glass(c, px, py, pw, ph, 28 * S, 235);
        text(c, "Настройки", px + 40 * S, py + 66 * S, 36, 1, Color.WHITE);
        // nickname button
        String nb = "Ник: " + g.net.nick;
        // Sizes the button to its text plus 50*S of padding, capped at 320*S.
        float nbw = Math.min(320 * S, tw(c, nb, 17, 1) + 50 * S);
        if (button(c, px + pw - 40 * S - nbw, py + 28 * S, nbw, 52 * S, nb, 0)) {
            nickEdit = true;
            nickBuf = g.net.nick;
        }
        // fullscreen toggle — bottom row
        float fsX = px + 40 * S, fsY = py + ph - 170 * S;
        text(c, "Режим экрана", fsX, fsY + 32 * S, 18, 0, new Color(0xDCD2F0));
        float rw = 380 * S, rx = px + pw - 40 * S - rw, ry = fsY, rh = 48 * S;
        c.setColor(new Color(255, 255, 255, 25));
        c.fill(new RoundRectangle2D.Float(rx, ry, rw, rh, rh, rh));
        c.setColor(PURPLE);
        // Puts the purple pill in the left half when fullscreen is on and in the right half when
        // it is off.
        c.fill(new RoundRectangle2D.Float(g.fullscreen ? rx + 4 * S : rx + rw / 2, ry + 4 * S, rw / 2 - 4 * S, rh - 8 * S, rh, rh));
        textC(c, "Полный экран", rx + rw / 4, fsY + 31 * S, 16, 1, Color.WHITE);
        textC(c, "В окне", rx + rw * 3 / 4, fsY + 31 * S, 16, 1, Color.WHITE);
        // Each half reacts only when it would change the mode, so clicking the active half does
        // nothing.
        if (hit(rx, ry, rw / 2, rh) && !g.fullscreen) {
            // Clears the frame's click flag as soon as this control acts on it.
            clicked = false;
            g.synth.click();
            g.setFullscreen(true);
        }
        if (hit(rx + rw / 2, ry, rw / 2, rh) && g.fullscreen) {
            clicked = false;
            g.synth.click();
            g.setFullscreen(false);
        }
        textR(c, "или F11", px + pw - 40 * S, fsY + 70 * S, 13, 0, new Color(200, 190, 230, 160));
        // graphics tier
        float stY = fsY - 64 * S, gdY = stY - 64 * S;
        text(c, "Графика", px + 40 * S, gdY + 32 * S, 18, 0, new Color(0xDCD2F0));
        c.setColor(new Color(255, 255, 255, 25));
        c.fill(new RoundRectangle2D.Float(rx, gdY, rw, rh, rh, rh));
        float sw = rw / 3;
        c.setColor(PURPLE);
        // The pill moves in thirds: with gfx 2 it starts at rx + 2*rw/3.
        c.fill(new RoundRectangle2D.Float(rx + sw * g.gfx + 4 * S, gdY + 4 * S, sw - 8 * S, rh - 8 * S, rh, rh));
        for (int i = 0; i < 3; i++) {
            textC(c, Vaibik.GFX_NAME[i], rx + sw * i + sw / 2, gdY + 31 * S, 15, 1, Color.WHITE);
            if (hit(rx + sw * i, gdY, sw, rh)) {
                clicked = false;
                g.synth.click();
                g.setGfx(i);
            }
        }
        // touch controls toggle
        text(c, "Сенсорное управление", px + 40 * S, stY + 32 * S, 18, 0, new Color(0xDCD2F0));
        c.setColor(new Color(255, 255, 255, 25));
        c.fill(new RoundRectangle2D.Float(rx, stY, rw, rh, rh, rh));
        c.setColor(PURPLE);
        c.fill(new RoundRectangle2D.Float(g.touch ? rx + 4 * S : rx + rw / 2, stY + 4 * S, rw / 2 - 4 * S, rh - 8 * S, rh, rh));
        textC(c, "Вкл", rx + rw / 4, stY + 31 * S, 16, 1, Color.WHITE);
        textC(c, "Выкл", rx + rw * 3 / 4, stY + 31 * S, 16, 1, Color.WHITE);
        // Unlike the screen-mode toggle, both halves react even when they are already selected.
        if (hit(rx, stY, rw / 2, rh)) {
            clicked = false;
            g.touch = true;
            g.synth.click();
        }
        if (hit(rx + rw / 2, stY, rw / 2, rh)) {
            clicked = false;
            g.touch = false;
            g.synth.click();
        }
        String[] labels = {"Громкость музыки", "Громкость звуков",
            g.touch ? "Чувствительность обзора" : "Чувствительность мыши",
            "Яркость", "Свечение (bloom)", "Снегопад", "Размер интерфейса · " + Math.round(g.uiScale * 100) + "%"};
        // Maps uiScale 0.8 to 1.6 onto the 0 to 1 slider range, so 1.2 gives 0.5.
        float[] vals = {g.synth.musicVol, g.synth.sfxVol, g.sens, g.exposureK, g.bloomK, g.snowK, (g.uiScale - 0.8f) / 0.8f};
        for (int i = 0; i < labels.length; i++) {
            float y = py + 120 * S + i * 68 * S;
            text(c, labels[i], px + 40 * S, y, 18, 0, new Color(0xDCD2F0));
            // Slider ids are 100 plus the row, which makes the scale row id 106.
            vals[i] = slider(c, 100 + i, px + 40 * S, y + 26 * S, pw - 80 * S, vals[i], PURPLE);
        }
        g.synth.musicVol = vals[0];
        g.synth.sfxVol = vals[1];
        g.sens = vals[2];
        g.exposureK = vals[3];
        g.bloomK = vals[4];
        g.snowK = vals[5];
        // UI scale snaps to 0.05 and is applied only once dragging ends
        if (dragId != 106) g.uiScale = Math.round((0.8f + vals[6] * 0.8f) * 20) / 20f;
        else if (mDown) pendingScale = 0.8f + vals[6] * 0.8f;
        if (button(c, px + pw / 2 - 130 * S, py + ph - 84 * S, 260 * S, 54 * S, "Готово", 1)) g.closeSettings();
    }

    private void hud(Graphics2D c, float dt) {
        Shop s = g.shop;
        // bank card — top left
        float bx = 28 * S, by = 28 * S;
        glass(c, bx, by, 330 * S, 112 * S, 22 * S, 150);
        // Groups digits and turns commas into spaces, so under a comma-grouping locale 1234567
        // reads "1 234 567".
        text(c, String.format("%,d ₽", s.money).replace(',', ' '), bx + 22 * S, by + 46 * S, 30, 1, Color.WHITE);
        text(c, "Вайббанк", bx + 22 * S, by + 72 * S, 14, 0, new Color(0xC8BEE6));
        // crystals progress
        c.setColor(PURPLE);
        diamond(c, bx + 214 * S, by + 36 * S, 10 * S);
        text(c, s.crystals + "/10", bx + 232 * S, by + 44 * S, 22, 1, Color.WHITE);
        // active quest / story vibe line
        String q = null;
        // Picks the first quest that is not done; q stays null when all are done.
        for (Shop.Quest x : s.quests) if (!x.done) {
            q = x.text;
            break;
        }
        // In story mode the vibe line replaces the quest line, and both are fitted into 290*S.
        if (g.story.story())
            textFit(c, "Вайб: " + g.story.vibe + " · выборы влияют на финал", bx + 22 * S, by + 98 * S, 14, 0, new Color(0xE9D5FF), 290 * S);
        else textFit(c, q == null ? "Все задания выполнены! Вайб 2021 пойман" : "Задание: " + q,
            bx + 22 * S, by + 98 * S, 14, 0, new Color(0xE9D5FF), 290 * S);
        // clock + date — top right
        LocalTime t = LocalTime.now();
        String ts = String.format("%02d:%02d", t.getHour(), t.getMinute());
        float cw = 300 * S;
        glass(c, W - cw - 28 * S, by, cw, 70 * S, 22 * S, 150);
        text(c, ts, W - cw - 6 * S, by + 47 * S, 30, 1, Color.WHITE);
        text(c, "18 декабря 2021", W - cw + 90 * S, by + 32 * S, 15, 1, new Color(0xE6DCFF));
        text(c, g.placeName(), W - cw + 90 * S, by + 54 * S, 14, 0, new Color(0xC8BEE6));
        // cart summary
        if (g.inside && s.cartCount() > 0) {
            glass(c, bx, by + 124 * S, 330 * S, 50 * S, 18 * S, 170);
            text(c, "Корзина: " + s.cartCount() + " шт · " + s.cartTotal() + " ₽", bx + 22 * S, by + 156 * S, 18, 1, new Color(0xFFD21F));
        }
        // NPC speech bubbles
        for (float[] b : g.bubbles) {
            // Each bubble is {screen x, screen y, index into bubbleText}.
            String txt = g.bubbleText.get((int) b[2]);
            // Centres the bubble on x and lifts it above the anchor point by its height plus 10*S,
            // leaving room for the tail.
            float w = tw(c, txt, 16, 1) + 28 * S, h = 40 * S, x = b[0] - w / 2, y = b[1] - h - 10 * S;
            c.setColor(new Color(255, 255, 255, 235));
            c.fill(new RoundRectangle2D.Float(x, y, w, h, h, h));
            Path2D tail = new Path2D.Float();
            tail.moveTo(b[0] - 8 * S, y + h - 1);
            tail.lineTo(b[0], y + h + 10 * S);
            tail.lineTo(b[0] + 8 * S, y + h - 1);
            c.fill(tail);
            textC(c, txt, b[0], y + 26 * S, 16, 1, new Color(0x1E1428));
        }
        // interaction prompt
        if (g.prompt != null && g.shopUi == null && !g.phoneOpen && !g.story.dialogOpen()) {
            float w = tw(c, g.prompt, 20, 1) + 90 * S, h = 56 * S, x = W / 2f - w / 2, y = H - 170 * S;
            glass(c, x, y, w, h, h, 190);
            c.setColor(Color.WHITE);
            c.fill(new RoundRectangle2D.Float(x + 12 * S, y + 10 * S, 36 * S, 36 * S, 10 * S, 10 * S));
            textC(c, "E", x + 30 * S, y + 36 * S, 20, 1, new Color(0x140A1E));
            text(c, g.prompt, x + 62 * S, y + 36 * S, 20, 1, Color.WHITE);
        }
        // control hint fades out after a while
        hintT += dt;
        if (hintT < 25 && g.state == Vaibik.State.GAME && !g.touch && !g.story.dialogOpen()) {
            // Full opacity 200 until the last three seconds; at hintT 23.5 the factor is 1.5/3,
            // giving alpha 100.
            int a = (int) (200 * Math.min(1, (25 - hintT) / 3));
            textC(c, "WASD — ходить · Shift — бег · ЛКМ — стрелять · 1–6 — оружие · H — чай · E — действие · M — телефон · Esc — пауза", W / 2f, H - 40 * S, 16, 0, new Color(230, 220, 255, a));
        }
        // crosshair while playing
        if (g.mouseLocked()) {
            // The dot grows from 3*S to 5*S and turns purple while a prompt is shown.
            float ch = (g.prompt != null ? 5 : 3) * S;
            c.setColor(new Color(0, 0, 0, 90));
            // A translucent dark disc 1px wider sits behind the dot as an outline.
            c.fill(new Ellipse2D.Float(W / 2f - ch - 1, H / 2f - ch - 1, 2 * ch + 2, 2 * ch + 2));
            c.setColor(g.prompt != null ? PURPLE : new Color(255, 255, 255, 220));
            c.fill(new Ellipse2D.Float(W / 2f - ch, H / 2f - ch, 2 * ch, 2 * ch));
        }
    }

    /**
     * Fills a rhombus centred on (cx, cy) that is 2r wide and 2.6r tall.
     */
    void diamond(Graphics2D c, float cx, float cy, float r) {
        Path2D p = new Path2D.Float();
        p.moveTo(cx, cy - r * 1.3f);
        p.lineTo(cx + r, cy);
        p.lineTo(cx, cy + r * 1.3f);
        p.lineTo(cx - r, cy);
        p.closePath();
        c.fill(p);
    }

/*
 * Draws a music player overlay with Java2D in immediate mode, redrawing it each frame. Each frame,
 * player lays out the panel from the scale S and the canvas size W and H. The same calls that
 * paint a control also read the pointer through hover, hit, mx and the clicked flag, and return
 * whether that control was pressed. Cover art is generated from the track index, so a track looks
 * the same every frame. Toasts are held in two parallel lists: drawToasts counts them down by dt,
 * drops expired ones, and stacks the rest with a fade.
 */
/** Interface del reproductor Vaibify (HUD con glassmorfismo). */

    // ---------- toasts ----------

    private void drawToasts(Graphics2D g, float dt) {
        float ty = 170 * S;
        // count down the time left and drop the expired ones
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
            // fade in and out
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

    // ---------- shared widgets ----------

    void cover(Graphics2D g, int id, float x, float y, float s) {
        Synth.Track m = Synth.TRACKS[id];
        Shape old = g.getClip();
        // The rounded square is filled with the track's two-colour gradient and then used as the
        // clip, so the sun, buildings and stars never spill past the rounded corners.
        RoundRectangle2D.Float box = new RoundRectangle2D.Float(x, y, s, s, s * 0.12f, s * 0.12f);
        g.setPaint(new GradientPaint(x, y, new Color(m.color), x + s, y + s, new Color(m.shade)));
        g.fill(box);
        g.clip(box);
        // sun
        g.setColor(new Color(255, 255, 255, 220));
        g.fill(new Ellipse2D.Float(x + s * 0.62f, y + s * 0.12f, s * 0.20f, s * 0.20f));
        // buildings (silhouette)
        g.setColor(new Color(10, 5, 20, 230));
        // Heights of the four buildings as fractions of s; each one is 0.24*s wide on a 0.25*s
        // pitch, which leaves a thin gap between them.
        float[] hh = { 0.35f, 0.50f, 0.28f, 0.45f };
        for (int i = 0; i < 4; i++) {
            g.fill(new Rectangle2D.Float(x + i * s * 0.25f, y + s * (1 - hh[i]), s * 0.24f, s * hh[i]));
        }
        // small windows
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
        // stars
        g.setColor(new Color(255, 255, 255, 150));
        for (int i = 0; i < 18; i++) {
            float sx = r.nextFloat() * s, sy = r.nextFloat() * s * 0.7f;
            g.fill(new Ellipse2D.Float(x + sx, y + sy, s * 0.015f + 1, s * 0.015f + 1));
        }
        // Putting back the caller's clip matters because cover is also called for every playlist
        // row.
        g.setClip(old);
    }

    // ---------- Player ----------

    private void player(Graphics2D g, float dt) {
        Synth sy = this.g.synth;
        Synth.Track m = sy.track();
        float pw = 440 * S, ph = H - 80 * S, px = W - pw - 40 * S, py = 40 * S;
        g.setColor(new Color(0, 0, 0, 120));
        // A translucent copy, shifted 8*S right and 12*S down, acts as the panel's drop shadow.
        g.fill(new RoundRectangle2D.Float(px + 8 * S, py + 12 * S, pw, ph, 30 * S, 30 * S));
        g.setPaint(new GradientPaint(0, py, new Color(m.color).darker(), 0, py + ph * 0.55f, BG));
        g.fill(new RoundRectangle2D.Float(px, py, pw, ph, 30 * S, 30 * S));

        // header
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
        // title
        float ty = py + 86 * S + cs + 46 * S;
        textFit(g, m.title, px + 32 * S, ty, 26, 1, Color.WHITE, pw - 110 * S);
        text(g, m.artist, px + 32 * S, ty + 28 * S, 16, 0, new Color(180, 180, 190));
        // like button
        boolean liked = this.g.liked[sy.cur];
        // Clicking toggles the like flag of the current track and plays the synth's pop sound.
        if (iconBtn(g, px + pw - 66 * S, ty - 30 * S, 40 * S, liked ? "heartF" : "heart")) {
            this.g.liked[sy.cur] = !liked;
            this.g.synth.pop();
        }

        // --- progress bar ---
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

        // --- playback controls ---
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

        // --- volume + VU meter ---
        float vy = cy + 62 * S;
        text(g, "♪", px + 34 * S, vy + 7 * S, 18, 1, Color.WHITE);
        // The slider returns the new value, so musicVol is replaced every frame even when nothing
        // changes.
        sy.musicVol = slider(g, 1, px + 62 * S, vy, pw - 100 * S, sy.musicVol, PURPLE);
        // spectrum bars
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

        // --- playlist ---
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

  // =====================================================================
  // Shop UI
  // =====================================================================
  private void shopUi(Graphics2D g2) {
    String ui = g.shopUi;
    dim(new Color(0, 0, 0, 150));
    // The panel is capped at 1280 by 820 units and always keeps a 40-unit margin on each side, so
    // on a small area it shrinks instead of overflowing.
    float pw = Math.min(W - 80 * S, 1280 * S), ph = Math.min(H - 80 * S, 820 * S);
    float px = W / 2f - pw / 2, py = H / 2f - ph / 2;
    g2.setColor(new Color(0xF4F4F2));
    g2.fill(new RoundRectangle2D.Float(px, py, pw, ph, 28 * S, 28 * S));
    boolean kiosk = ui.equals("KIOSK");
    // header
    Shape old = g2.getClip();
    // The header rectangle is clipped to the rounded panel so its top corners stay rounded; the
    // old clip is put back right after.
    g2.clip(new RoundRectangle2D.Float(px, py, pw, ph, 28 * S, 28 * S));
    g2.setColor(kiosk ? new Color(0x2A1608) : Atlas.RED);
    g2.fill(new Rectangle2D.Float(px, py, pw, 96 * S));
    g2.setClip(old);
    if (kiosk) {
      text(g2, "ШАУРМА 24/7", px + 36 * S, py + 62 * S, 36, Font.BOLD, new Color(0xFFB020));
    } else {
      // marketplace header: logo, title and current category
      var saved = g2.getTransform();
      Atlas.logo(g2, (int)(px + 26 * S), (int)(py + 16 * S), (int)(64 * S));
      g2.setTransform(saved);
      text(g2, "ПОДТЁРОЧКА", px + 106 * S, py + 60 * S, 36, Font.BOLD, Color.WHITE);
      text(g2, ui.equals("CHECKOUT") ? "Касса №1" : ui, px + 106 * S, py + 84 * S, 16, Font.BOLD, new Color(0xFFD21F));
    }
    textR(g2, "Баланс: "+g.shop.money+" ₽", px + pw - 90 * S, py + 58 * S, 22, Font.BOLD, Color.WHITE);
    // A click on close shuts the shop and returns at once, so nothing else is drawn or clicked in
    // this pass.
    if (iconBtn(g2, px + pw - 70 * S, py + 28 * S, 40 * S, "close")) { g.closeShopUi(); return; }
    // content area
    float cx = px + 28 * S, cy = py + 120 * S, cw = pw - 56 * S, ch = ph - 150 * S;
    float sideW = kiosk ? 0 : 330 * S;
    // Kiosk mode has no side panel and no gap, so the grid takes the whole content width.
    float gridW = cw - sideW - (kiosk ? 0 : 20 * S);
    if (ui.equals("CHECKOUT")) { checkout(g2, cx, cy, gridW + sideW, ch); }
    else {
      List<Shop.Product> items = kiosk ? Shop.KIOSK : Shop.inCat(ui);
      // At least two columns, else one per 230 units; at pw = 1280 the grid is 874 wide, giving 3
      // columns of (874 − 32) / 3 ≈ 280.7, while the kiosk grid of 1224 gives 5 columns of 232.
      int cols = Math.max(2, (int)(gridW / (230 * S)));
      float cellW = (gridW - (cols - 1) * 16 * S) / cols, cellH = 300 * S;
      // Ceiling division: 7 items in 3 columns give (7 + 2) / 3 = 3 rows.
      int rows = (items.size() + cols - 1) / cols;
      float total = rows * (cellH + 16 * S);
      // wheel scrolls 60 units per step, and the result is clamped between 0 and the amount the
      // rows overflow ch, so a grid that fits never scrolls.
      shopScroll = Math.max(0, Math.min(Math.max(0, total - ch), shopScroll - wheel * 60 * S));
      // Cells are clipped to the grid area with a 4-pixel margin so half-scrolled rows are cut off
      // cleanly; the clip is undone after the loop.
      g2.clip(new Rectangle2D.Float(cx - 4, cy - 4, gridW + 8, ch + 8));
      for (int i = 0; i < items.size(); i++) {
        Shop.Product p = items.get(i);
        float ccx = cx + (i % cols) * (cellW + 16 * S), ccy = cy + (i / cols) * (cellH + 16 * S) - shopScroll;
        // Cells wholly above or below the visible area are skipped, but their buttons are not
        // checked either.
        if (ccy > cy + ch || ccy + cellH < cy) continue;
        g2.setColor(Color.WHITE);
        g2.fill(new RoundRectangle2D.Float(ccx, ccy, cellW, cellH, 18 * S, 18 * S));
        g2.setColor(new Color(0, 0, 0, 18));
        g2.draw(new RoundRectangle2D.Float(ccx, ccy, cellW, cellH, 18 * S, 18 * S));
        // product image
        float iw = 130 * S, ih = 130 * S;
        if (kiosk) shawarmaIcon(g2, ccx + cellW / 2f, ccy + 20 * S + ih / 2f, ih * 0.4f, p.id);
        else g2.drawImage(label(p.id), (int)(ccx + cellW / 2f - iw / 2), (int)(ccy + 18 * S), (int)iw, (int)ih, null);
        // The red badge appears only outside the kiosk, on products under 100.
        if (!kiosk && p.price < 100) {
          g2.setColor(Atlas.RED);
          g2.fill(new RoundRectangle2D.Float(ccx + 10 * S, ccy + 10 * S, 70 * S, 26 * S, 13 * S, 13 * S));
          textC(g2, "ВЫГОДНО", ccx + 45 * S, ccy + 28 * S, 11, Font.BOLD, Color.WHITE);
        }
        wrap(g2, p.name, ccx + 16 * S, ccy + 176 * S, cellW - 32 * S, 15, Font.PLAIN, new Color(40, 40, 40));
        g2.setColor(Atlas.YELLOW);
        g2.fill(new RoundRectangle2D.Float(ccx + 14 * S, ccy + cellH - 62 * S, 100 * S, 44 * S, 10 * S, 10 * S));
        text(g2, p.price + " ₽", ccx + 22 * S, ccy + cellH - 31 * S, 22, Font.BOLD, Color.BLACK);
        // The cart maps product id to count; 0 means not in the cart, which picks the single add
        // button instead of the minus/count/plus controls.
        int incart = g.shop.cart.getOrDefault(p.id, 0);
        if (kiosk) {
          if (button(g2, ccx + cellW - 124 * S, ccy + cellH - 60 * S, 110 * S, 40 * S, "Купить", 2)) {
            // In the kiosk there is no cart: the buy happens at once, and a null return means
            // success, anything else is the error text to show.
            String err = g.shop.buyNow(p, "Шаурма 24/7");
            if (err == null) { g.synth.coin(); shopMsg = "Куплено: " + p.name + ". Съешь в телефоне → Сумка"; } else shopMsg = err;
            shopMsgT = 3f;
          }
        } else if (incart == 0) {
          if (button(g2, ccx + cellW - 124 * S, ccy + cellH - 60 * S, 110 * S, 40 * S, "В корзину", 2)) { g.shop.addCart(p); g.synth.pop(); }
        } else {
          // Minus lowers the count by one through removeCart; once it reaches zero the next pass
          // shows the add button again.
          if (button(g2, ccx + cellW - 136 * S, ccy + cellH - 60 * S, 40 * S, 40 * S, "−", 0)) { g.shop.removeCart(p); g.synth.click(); }
          textC(g2, String.valueOf(incart), ccx + cellW - 76 * S, ccy + cellH - 33 * S, 20, Font.BOLD, Color.BLACK);
          if (button(g2, ccx + cellW - 56 * S, ccy + cellH - 60 * S, 40 * S, 40 * S, "+", 2)) { g.shop.addCart(p); g.synth.pop(); }
        }
      }
      g2.setClip(old);
      // cart panel marketplace-style
      if (!kiosk) cartPanel(g2, px + pw - 28 * S - sideW, cy, sideW, ch);
    }
    // toast inside shop
    if (shopMsgT > 0) {
      // The timer drops by 1/60 per call, so the 3f set on a purchase lasts 180 calls.
      shopMsgT -= 1f / 60f;
      float w = tw(g2, shopMsg, 18, Font.BOLD) + 40 * S;
      g2.setColor(new Color(20, 20, 20, 230));
      g2.fill(new RoundRectangle2D.Float(W / 2f - w / 2, py + ph - 70 * S, w, 50 * S, 25 * S, 25 * S));
      textC(g2, shopMsg, W / 2f, py + ph - 38 * S, 18, Font.BOLD, Color.WHITE);
    }
  }

  private void shawarmaIcon(Graphics2D g2, float cx, float cy, float r, int code) {
    // wrapped roll: body, wrap lines, greens and a sauce blob on top
    g2.setColor(new Color(0xE8C48A));
    // Every part is sized from r, so one icon scales to any cell; the body is 1.2r wide and 2.4r
    // tall, centred on cx, cy.
    g2.fill(new RoundRectangle2D.Float(cx - r * 0.6f, cy - r * 1.2f, r * 1.2f, r * 2.4f, r * 0.8f, r * 0.8f));
    g2.setColor(new Color(0xCF9A55));
    g2.setStroke(new BasicStroke(r * 0.08f));
    for (int i = 0; i < 4; i++) {
      g2.draw(new Line2D.Float(cx - r * 0.55f, cy - r * 0.6f + i * r * 0.45f, cx + r * 0.55f, cy - r * 0.4f + i * r * 0.45f));
    }
    g2.setColor(new Color(0x7CC75A));
    g2.fill(new Ellipse2D.Float(cx - r * 0.45f, cy - r * 1.4f, r * 0.9f, r * 0.5f));
    g2.setColor(new Color(0xD8402A));
    g2.fill(new Ellipse2D.Float(cx - r * 0.1f, cy - r * 1.35f, r * 0.35f, r * 0.3f));
    // The stroke is put back to width 1 so later outlines are not drawn with the thick wrap
    // stroke.
    g2.setStroke(new BasicStroke(1));
  }

  // draws text word-wrapped to maxW, one line per font height
  void wrap(Graphics2D g2, String s, float x, float y, float maxW, float size, int style, Color c) {
    g2.setFont(font(size * S, style));
    g2.setColor(c);
    FontMetrics fm = g2.getFontMetrics();
    StringBuilder line = new StringBuilder();
    // Words are split only on single spaces; a word wider than maxW still goes on its own line
    // unbroken, since a line is flushed only when it already holds text.
    for (String w : s.split(" ")) {
      if (fm.stringWidth(line + " " + w) > maxW && line.length() > 0) {
        g2.drawString(line.toString(), x, y);
        y += fm.getHeight();
        line = new StringBuilder();
      }
      if (line.length() > 0) line.append(' ');
      line.append(w);
    }
    // The last line is always drawn, so an empty s draws one empty line.
    g2.drawString(line.toString(), x, y);
  }

  /**
   * Lists the cart map in its iteration order, one 28-unit row per product, with the total pinned
   * to the bottom.
   */
  private void cartPanel(Graphics2D g2, float x, float y, float w, float h) {
    g2.setColor(Color.WHITE);
    g2.fill(new RoundRectangle2D.Float(x, y, w, h, 18 * S, 18 * S));
    text(g2, "Корзина", x + 20 * S, y + 40 * S, 24, Font.BOLD, new Color(30, 30, 30));
    float yy = y + 70 * S;
    if (g.shop.cart.isEmpty()) {
      text(g2, "Пока пусто", x + 20 * S, yy + 10 * S, 16, Font.PLAIN, new Color(120, 120, 120));
    }
    for (var e : g.shop.cart.entrySet()) {
      // Rows stop 150 units above the bottom so they never run into the total; an ellipsis marks
      // the items left out.
      if (yy > y + h - 150 * S) { text(g2, "…", x + 20 * S, yy + 10 * S, 16, Font.BOLD, Color.GRAY); break; }
      Shop.Product p = Shop.byId(e.getKey());
      // The name is fitted into the width minus 120 units, leaving room for the right-aligned
      // count × price.
      textFit(g2, p.name, x + 20 * S, yy + 10 * S, 14, Font.PLAIN, new Color(40, 40, 40), w - 120 * S);
      textR(g2, e.getValue() + " × " + p.price, x + w - 20 * S, yy + 10 * S, 14, Font.BOLD, new Color(40, 40, 40));
      yy += 28 * S;
    }
    g2.setColor(new Color(0, 0, 0, 25));
    g2.fill(new Rectangle2D.Float(x + 20 * S, y + h - 130 * S, w - 40 * S, 2 * S));
    text(g2, "Итого", x + 20 * S, y + h - 92 * S, 18, Font.PLAIN, new Color(80, 80, 80));
    textR(g2, g.shop.cartTotal() + " ₽", x + w - 20 * S, y + h - 90 * S, 26, Font.BOLD, Atlas.RED);
    textC(g2, "Оплата на кассе у выхода", x + w / 2, y + h - 30 * S, 14, Font.PLAIN, new Color(110, 110, 110));
  }

  /**
   * Draws the receipt, an extra offer row and the pay and clear buttons; success closes the shop,
   * failure shows the error in the toast.
   */
  private void checkout(Graphics2D g2, float x, float y, float w, float h) {
    g2.setColor(Color.WHITE);
    g2.fill(new RoundRectangle2D.Float(x, y, w, h, 18 * S, 18 * S));
    // receipt
    text(g2, "Чек", x + 30 * S, y + 46 * S, 28, Font.BOLD, new Color(30, 30, 30));
    float yy = y + 90 * S;
    if (g.shop.cart.isEmpty()) {
      text(g2, "Корзина пуста — возьми товары с полок (подойди к полке и нажми E)", x + 30 * S, yy, 18, Font.PLAIN, new Color(110, 110, 110));
    }
    for (var e : g.shop.cart.entrySet()) {
      // Receipt rows stop 250 units above the bottom, leaving room for the offer row and buttons;
      // unlike the cart panel no ellipsis is drawn.
      if (yy > y + h - 250 * S) break;
      Shop.Product p = Shop.byId(e.getKey());
      // tiny icon
      g2.drawImage(label(p.id), (int)(x + 30 * S), (int)(yy - 26 * S), (int)(36 * S), (int)(36 * S), null);
      text(g2, p.name, x + 80 * S, yy, 18, Font.PLAIN, new Color(40, 40, 40));
      // Each line shows count × price = subtotal, e.g. 3 × 45 = 135.
      textR(g2, e.getValue() + " × " + p.price + " = " + (e.getValue() * p.price) + " ₽", x + w - 30 * S, yy, 18, Font.BOLD, new Color(40, 40, 40));
      yy += 44 * S;
    }
    // impulse item near cashier
    Shop.Product snus = Shop.byId(Shop.SNUS);
    float sy = y + h - 200 * S;
    g2.setColor(new Color(235, 240, 245));
    g2.fill(new RoundRectangle2D.Float(x + 20 * S, sy - 34 * S, w - 40 * S, 64 * S, 14 * S, 14 * S));
    g2.drawImage(label(snus.id), (int)(x + 30 * S), (int)(sy - 28 * S), (int)(52 * S), (int)(52 * S), null);
    text(g2, "У кассы: " + snus.name + " · " + snus.price + " ₽", x + 96 * S, sy - 4 * S, 17, Font.BOLD, new Color(40, 40, 40));
    text(g2, "Случайный эффект: хороший или плохой", x + 96 * S, sy + 18 * S, 13, Font.PLAIN, new Color(150, 30, 40));
    // Each click adds one more Shop.SNUS to the cart, with no sound, unlike the grid buttons.
    if (button(g2, x + w - 200 * S, sy - 24 * S, 170 * S, 46 * S, "В корзину", 1)) { g.shop.addCart(snus); }
    // big checkout total
    textR(g2, "ИТОГО: " + g.shop.cartTotal() + " ₽", x + w - 30 * S, y + h - 110 * S, 34, Font.BOLD, Atlas.RED);
    if (button(g2, x + w - 420 * S, y + h - 80 * S, 390 * S, 58 * S, "Оплатить картой «Вайббанк»", 3)) {
      // A null result means paid; then a coin sound, a toast and closing the shop, otherwise the
      // error goes into the shop toast for 3 seconds.
      String err = g.shop.checkout("Подтёрочка");
      if (err == null) {
        g.synth.coin();
        toast("Оплачено! Спасибо за покупку", "«Подтёрочка» — выручай-ка");
        g.closeShopUi();
      } else { shopMsg = err; shopMsgT = 3f; }
    }
    // Clears the cart map directly instead of going through removeCart for each product.
    if (button(g2, x + 30 * S, y + h - 80 * S, 240 * S, 58 * S, "Вернуть всё", 0)) g.shop.cart.clear();
  }
}
