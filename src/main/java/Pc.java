/*
 * Draws and runs a small desktop operating system inside the game; draw() is called once per frame
 * and moves through a boot screen, a lock screen and a welcome screen before showing the desktop,
 * windows, taskbar and start menu. Open windows are kept in wins, and that list order is the
 * z-order: it is drawn from first to last, a click raises the window under the pointer, and
 * focus() picks the last one not minimized. onChar, onBackspace and onEnter send typed input to
 * the start-menu search or to that focused window. A widget takes a click by clearing ui.clicked,
 * so only one widget acts on a given click. Starting the larger games waits until the end of draw,
 * and draw returns true only when the start menu's power button is pressed.
 */
import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RadialGradientPaint;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Random;

/** Рабочий стол ПК в стиле Windows 11 со светлой и тёмной темой */
final class Pc {
    /**
     * Used for game.W and game.H when placing windows, for synth sounds, for the character name
     * and for starting the other games.
     */
    final Vaibik game;
    /**
     * stage runs 0 (boot), 1 (lock), 2 (welcome), 3 (desktop); stageTime goes back to zero at each
     * change, while elapsed never resets and drives blinking carets, the spinner and double-click
     * timing.
     */
    int stage; float stageTime, elapsed;
    boolean dark = true; // тёмная тема по умолчанию
    /**
     * accent is an index into ACCENTS chosen on the settings page; the logo and the disk icon
     * always use ACCENTS[0], whatever accent is.
     */
    int accent = 0; final static Color[] ACCENTS = {
        new Color(0x4CC2FF), new Color(0xB066FF), new Color(0xFF5FA2),
        new Color(0x2FBF71), new Color(0xFFB020)};
    /**
     * wall is passed to makeWall as its kind, so only wall % 3 picks the palette; wallIdx records
     * which kind the cached image was built for.
     */
    int wall = 0;
    /**
     * searchText collects typed characters only while startOpen is true, and it is cleared
     * whenever an app is launched from the menu.
     */
    boolean startOpen; String searchText = "";
    /**
     * Pointer state from the previous frame; comparing it with ui.mDown gives a press that is true
     * for exactly one frame.
     */
    boolean prevDown;

    /**
     * One open window. x, y, w and h hold its own position and size, but they are not used while
     * max is set, because rect() then returns the full area above the taskbar.
     */
    static final class Win {
        /**
         * openAnim climbs from 0 to 1 for the fade and scale-in; folder is an index into FOLDERS
         * and is only read for apps 0, 8 and 9.
         */
        int app; float x, y, w, h; boolean max, min; float openAnim; int folder; // индекс в FOLDERS
        /**
         * Browser state for app 1: page 0 is the start page, 1 is search results for query, and 2
         * is the news page; url is only shown, never parsed.
         */
        String url = "vaibgle.ru"; String query = ""; int page; boolean addrFocus;
        /**
         * openAnim starts at 0, so every new window fades and grows in over its first frames.
         */
        Win(int app, float x, float y, float w, float h) { this.app = app; this.x = x; this.y = y; this.w = w; this.h = h; }
    }
    /**
     * drag is the window that follows the pointer while ui.mDown holds; dragDX and dragDY keep the
     * grab point relative to its corner so it does not jump under the pointer.
     */
    final ArrayList<Win> wins = new ArrayList<>(); Win drag; float dragDX, dragDY;
    /**
     * lastClickT starts far in the past so the first click can never count as a double click;
     * lastClickIcon is a position in the desktop icon column, not an app number.
     */
    float lastClickT = -9; int lastClickIcon = -1;

    // приложения
    final StringBuilder notepad = new StringBuilder("Список дел на 18.12.2021\n\n- купить тульский пряник\n- погладить Шлёпу\n- обнять Плюшика\n- пройти VaibCraft\n");
    /**
     * calc is the display text with a comma as the decimal mark; calcAcc is the running result,
     * calcOp the pending operator (0 for none), and calcNew means the next digit replaces the
     * display instead of adding to it.
     */
    String calc = "0"; double calcAcc; char calcOp = 0; boolean calcNew = true, calcOpLast; String calcHist = "";
    /**
     * paint is the canvas, recreated whenever its size no longer fits; lastPX of -1 means no
     * stroke is in progress.
     */
    BufferedImage paint; Color paintCol = Color.BLACK; float lastPX = -1, lastPY = -1;
    /**
     * Cache for the full-screen wallpaper: it is rebuilt only when the size or the wallpaper kind
     * differs from the one it was made for.
     */
    BufferedImage wallImg; int wallW, wallH, wallIdx = -1;
    /**
     * The index into this array is the app number used by open(), appIcon(), content() and the
     * icon lists; entry 7 never gets a window because open() handles it at once.
     */
    static final String[] APPS = {"Проводник","Vaib Edge","Блокнот","Калькулятор","Параметры","Paint","VaibCraft","Vaibify","Корзина","Этот компьютер","Район 64"};

    /**
     * Set by the VaibCraft play button and handled at the end of draw().
     */
    boolean launchCraft; // запуск игры откладывается до конца кадра

    Pc(Vaibik game) { this.game = game; }

    /**
     * Only the boot sequence is reset; open windows, texts and settings stay as they were.
     */
    void boot() { stage = 0; stageTime = 0; startOpen = false; }

    /**
     * Routes one typed code point. While the start menu is open, every character goes to the
     * search box and nothing else gets it.
     */
    void onChar(int cp) {
        // Character.toChars turns a code point above the 16-bit range into a surrogate pair, so
        // such characters are appended whole.
        Win fw = focus(); if (startOpen) { searchText += new String(Character.toChars(cp)); return; }
        if (fw == null) return;
        // The notepad has one shared buffer, so text typed in it survives closing and reopening
        // the window.
        if (fw.app == 2) notepad.append(new String(Character.toChars(cp)));
        // The query can be edited only on the browser's start page; on the other pages typing is
        // ignored.
        if (fw.app == 1 && fw.page == 0) fw.query += new String(Character.toChars(cp));
        // The calculator gets the char as a one-character key string, so typed digits, '.', '+',
        // '-', '*' and '/' match cases in calcKey, and anything else is ignored there.
        if (fw.app == 3) calcKey(String.valueOf((char) cp));
    }
    /**
     * Deletes one char from whichever target onChar would use; empty texts are left as they are.
     */
    void onBackspace() {
        Win fw = focus(); if (startOpen) { if (!searchText.isEmpty()) searchText = searchText.substring(0, searchText.length() - 1); return; }
        if (fw == null) return;
        if (fw.app == 2 && notepad.length() > 0) notepad.setLength(notepad.length() - 1);
        if (fw.app == 1 && fw.page == 0 && !fw.query.isEmpty()) fw.query = fw.query.substring(0, fw.query.length() - 1);
        // For the calculator this sends the same key as the on-screen backspace button.
        if (fw.app == 3) calcKey("⌫");
    }
    /**
     * With the start menu open, Enter launches the first entry in APPS order whose name starts
     * with the search text, ignoring case; for example "ка" opens index 3. If nothing matches, or
     * the search is empty, the menu stays open.
     */
    void onEnter() {
        Win fw = focus(); if (startOpen) { for (int i = 0; i < APPS.length; i++) if (!searchText.isEmpty() && APPS[i].toLowerCase().startsWith(searchText.toLowerCase())) { open(i); startOpen = false; searchText = ""; return; } return; }
        if (fw == null) return;
        if (fw.app == 2) notepad.append('\n');
        // Enter on a non-empty query moves to the results page and builds the shown url from the
        // query.
        if (fw.app == 1 && fw.page == 0 && !fw.query.isEmpty()) { fw.page = 1; fw.url = "vaibgle.ru/search?q=" + fw.query; }
        if (fw.app == 3) calcKey("=");
    }
    /**
     * Focus depends only on list order, not on the pointer: it is the last window in wins that is
     * not minimized, or null if every window is minimized or none is open.
     */
    Win focus() { for (int i = wins.size() - 1; i >= 0; i--) if (!wins.get(i).min) return wins.get(i); return null; }

    /**
     * Shows the window for an app and brings it to the front, or creates it. Only one window per
     * app can exist.
     */
    void open(int app) {
        // App 7 gets no window; it only sets game.playerOpen.
        if (app == 7) { game.playerOpen = true; return; }
        // An existing window is restored from minimized and moved to the end of the list, which is
        // the top. The return right after the remove keeps the for-each from going on over the
        // changed list.
        for (Win w : wins) if (w.app == app) { w.min = false; wins.remove(w); wins.add(w); return; }
        // Window sizes are written for a height of 1080 and scaled by game.H / 1080.
        float s = game.H / 1080f;
        // Default size per app number, as width and height; row 7 is never read because app 7
        // returns earlier.
        float[][] size = {{900,560},{1000,640},{720,520},{340,520},{900,600},{880,600},{720,460},{0,0},{760,480},{800,520},{760,480}};
        float ww = size[app][0] * s, wh = size[app][1] * s;
        // Each already open window pushes a new one 28 units right and down so the windows
        // cascade.
        float off = wins.size() * 28 * s;
        // Worked case with game.W = 1920, game.H = 1080 (s = 1) and no open windows, opening app 2
        // (720×520): x = 960 − 360 + 0 − 60 = 540 and y = 540 − 260 − 30 = 250.
        Win w = new Win(app, game.W / 2f - ww / 2 + off - 60 * s, game.H / 2f - wh / 2 - 30 * s + off, ww, wh);
        // Folder windows start in a fixed folder: app 8 in FOLDERS[0] and app 9 in FOLDERS[7]; app
        // 0 keeps the default 0.
        if (app == 8) w.folder = 0; if (app == 9) w.folder = 7;
        wins.add(w); game.synth.click();
    }

    // ===== отрисовка =====
    boolean draw(Graphics2D g2, Ui ui, float dt) {
        // Both clocks advance by dt; stage limits such as 3.2 and 1.4 below are measured in the
        // same units.
        elapsed += dt; stageTime += dt;
        int W = ui.W, H = ui.H; float s = ui.S;
        // click is the fresh press edge, used only to raise windows and start drags; ui.clicked is
        // a separate flag that widgets clear when they use it.
        boolean click = ui.mDown && !prevDown;

        // The boot screen shows only the logo and the spinner until stageTime passes 3.2, then the
        // lock screen begins.
        if (stage == 0) { // загрузка
            g2.setColor(Color.BLACK); g2.fillRect(0, 0, W, H);
            logo(g2, W / 2f, H * 0.4f, 70 * s, ACCENTS[0]);
            spinner(g2, W / 2f, H * 0.66f, 18 * s);
            if (stageTime > 3.2f) { stage = 1; stageTime = 0; }
            // prevDown has to be updated before each early return; otherwise the first frame of
            // the next stage would compare against an old value and could report a press that is
            // not new.
            prevDown = ui.mDown; return false;
        }

        // From the lock screen on, every frame starts with the cached wallpaper.
        wallpaper(g2, W, H);

        if (stage == 1 || stage == 2) { // экран блокировки / приветствие
            // The dimming layer is darker on the welcome screen (alpha 140) than on the lock
            // screen (alpha 60).
            g2.setColor(new Color(0, 0, 0, stage == 2 ? 140 : 60));
            g2.fillRect(0, 0, W, H);
            LocalTime t = LocalTime.now();
            if (stage == 1) {
                g2.setFont(ui.font(120 * s, Font.PLAIN, "Segoe UI Semibold"));
                g2.setColor(Color.WHITE);
                // Hour without padding, minute padded to two digits, so 9:05 rather than 09:05.
                String ts = String.format("%d:%02d", t.getHour(), t.getMinute());
                FontMetrics fm = g2.getFontMetrics(); g2.drawString(ts, W / 2f - fm.stringWidth(ts) / 2f, H * 0.3f);
                ui.textC(g2, "суббота, 18 декабря", W / 2f, H * 0.3f + 50 * s, 24, 0, Color.WHITE);
                // The hint pulses: alpha is 160 + 80·sin(2·elapsed), which stays between 80 and
                // 240 and so stays a valid alpha.
                ui.textC(g2, "Нажмите, чтобы войти", W / 2f, H - 80 * s, 16, 0, new Color(255, 255, 255, (int) (160 + 80 * Math.sin(elapsed * 2))));
                // Any click unlocks. Clearing ui.clicked keeps the same click from reaching other
                // widgets in this frame.
                if (ui.clicked) { ui.clicked = false; stage = 2; stageTime = 0; }
            } else {
                g2.setColor(new Color(0xCFCFD6));
                g2.fill(new Ellipse2D.Float(W / 2f - 80 * s, H * 0.3f - 80 * s, 160 * s, 160 * s));
                Ui.floppaFace(g2, W / 2f, H * 0.3f + 10 * s, 50 * s, 0);
                ui.textC(g2, game.charName(), W / 2f, H * 0.3f + 120 * s, 28, 0, Color.WHITE);
                ui.textC(g2, "Добро пожаловать", W / 2f, H * 0.3f + 170 * s, 18, 0, Color.WHITE);
                spinner(g2, W / 2f, H * 0.3f + 215 * s, 12 * s);
                // The change to stage 3 happens on the same frame as the chime, so the chime plays
                // only once.
                if (stageTime > 1.4f) { stage = 3; stageTime = 0; game.synth.chime(); }
            }
            // Same early return as the boot screen, with prevDown kept current.
            prevDown = ui.mDown; return false;
        }

        // рабочий стол
        int[] deskIcons = {9, 8, 6, 10, 1, 2, 0};
        // The desktop icons (apps 9, 8, 6, 10, 1, 2, 0) are laid out in one column with a 96-unit
        // pitch; with s = 1 the icon at i = 3 has its top at 14 + 288 = 302.
        for (int i = 0; i < deskIcons.length; i++) {
            float ix = 14 * s, iy = 14 * s + i * 96 * s, iw = 84 * s, ih = 88 * s;
            // An icon only counts as hovered if no window lies at (ui.mx, ui.my) and the start
            // menu is closed, so a click on a window never also lands on an icon under it.
            boolean hov = ui.hover(ix, iy, iw, ih) && topWinAt(ui.mx, ui.my) == null && !startOpen;
            if (hov) { g2.setColor(new Color(255, 255, 255, 40)); g2.fill(new RoundRectangle2D.Float(ix, iy, iw, ih, 6 * s, 6 * s)); }
            appIcon(g2, deskIcons[i], ix + iw / 2f, iy + 30 * s, 22 * s);
            shadowTextC(g2, ui, APPS[deskIcons[i]], ix + iw / 2f, iy + 70 * s, 12);
            if (hov && ui.clicked) { ui.clicked = false;
                // Two clicks on the same icon within 0.45 open its app. lastClickIcon is then
                // reset to -1, so a third quick click starts a new pair instead of opening the app
                // again.
                if (lastClickIcon == i && elapsed - lastClickT < 0.45f) { open(deskIcons[i]); lastClickIcon = -1; } else { lastClickIcon = i; lastClickT = elapsed; }
            }
        }

        // окна
        if (click) { Win top = topWinAt(ui.mx, ui.my); if (top != null && !startOpen) { wins.remove(top); wins.add(top); } }
        // A click on the open start menu is kept from the windows under it and handed back to
        // the menu after them.
        boolean overMenu = startOpen && ui.hover(W / 2f - 320 * s, H - 750 * s, 640 * s, 690 * s), menuClick = ui.clicked;
        if (overMenu) ui.clicked = false;
        // The loop runs over a copy because drawWin can remove a window when its close button is
        // pressed; minimized windows are not drawn and cannot be hit.
        for (Win w : new ArrayList<>(wins)) { if (w.min) continue; drawWin(g2, ui, w, dt, click && !overMenu); }
        if (overMenu) ui.clicked = menuClick;
        // While ui.mDown holds, the dragged window follows the pointer with its grab offset kept,
        // and y is held at 0 or below so the title bar cannot leave the top of the screen;
        // releasing ends the drag.
        if (drag != null) { if (ui.mDown) { drag.x = ui.mx - dragDX; drag.y = Math.max(0, ui.my - dragDY); } else drag = null; }

        // панель задач
        boolean shutdown = taskbar(g2, ui);
        // taskbar always returns false, so shutdown can only become true through startMenu's power
        // button.
        if (startOpen) shutdown |= startMenu(g2, ui);
        prevDown = ui.mDown;
        // Each flag is cleared before its start call runs, so one button press starts its game
        // only once.
        if (launchCraft) { launchCraft = false; game.startCraft(); }
        if (launchCity) { launchCity = false; game.startCity(); }
        // true means shutdown was chosen from the start menu on this frame.
        return shutdown;
    }
    /**
     * Set by the Район 64 play button and handled at the end of draw(), like launchCraft.
     */
    boolean launchCity;

    /**
     * Searches from the top of the z-order down and skips minimized windows; edges count as
     * inside. For a window at (100, 50) sized 300×200, the point (400, 250) hits it.
     */
    Win topWinAt(float mx, float my) {
        for (int i = wins.size() - 1; i >= 0; i--) { Win w = wins.get(i); if (w.min) continue; float[] r = rect(w); if (mx >= r[0] && mx <= r[0] + r[2] && my >= r[1] && my <= r[1] + r[3]) return w; }
        return null;
    }
    /**
     * A maximized window covers everything from (0, 0) except the 48-unit taskbar strip at the
     * bottom, matching the bar drawn in taskbar().
     */
    float[] rect(Win w) { float s = game.ui.S; return w.max ? new float[]{0, 0, game.W, game.H - 48 * s} : new float[]{w.x, w.y, w.w, w.h}; }

    // цвета темы
    Color bg() { return dark ? new Color(0x202020) : new Color(0xF3F3F3); }
    /**
     * bg is the window and chrome surface and bg2 the content surface, with fg and fg2 as main and
     * dim text; each call returns a new Color for the current dark setting, so a theme change
     * shows on the next frame.
     */
    Color bg2() { return dark ? new Color(0x2B2B2B) : Color.WHITE; }
    Color fg() { return dark ? Color.WHITE : new Color(0x1B1B1B); }
    Color fg2() { return dark ? new Color(0xC5C5C5) : new Color(0x5D5D5D); }

    /**
     * Draws one window: frame, shadow, title bar and the three caption buttons, then its content
     * clipped below the title bar. A press on the title bar outside the last 140 units of buttons
     * starts a drag, but only for a window that is not maximized and is topmost at the pointer.
     */
    private void drawWin(Graphics2D g2, Ui ui, Win w, float dt, boolean click) {
        // openAnim grows by 7·dt and stops at 1, so with dt in seconds the fade-in lasts about
        // 0.14 s.
        float s = ui.S; w.openAnim = Math.min(1, w.openAnim + dt * 7);
        float[] r = rect(w); float wx = r[0], wy = r[1], ww = r[2], wh = r[3];
        // анимация открытия: скейл
        float sc = 0.94f + 0.06f * Phone.ease(w.openAnim);
        // The transform and composite are saved here and restored at the end, so the alpha and
        // scale of this window do not carry over into the next window or the taskbar.
        AffineTransform at = g2.getTransform(); Composite ac = g2.getComposite();
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, w.openAnim));
        // Scaling is done around the window centre, so the window grows in place from 94% to full
        // size instead of sliding from the origin.
        g2.translate(wx + ww / 2, wy + wh / 2); g2.scale(sc, sc); g2.translate(-(wx + ww / 2), -(wy + wh / 2));

        // Maximized windows have square corners.
        float rad = w.max ? 0 : 9 * s;
        // A soft shadow from six rings, each 1 unit larger and 6 units lower than the window, each
        // with alpha 14.
        for (int i = 1; i <= 6; i++) { g2.setColor(new Color(0, 0, 0, 14)); g2.fill(new RoundRectangle2D.Float(wx - i * s, wy - i * s + 6 * s, ww + 2 * i * s, wh + 2 * i * s, rad + 2 * i * s, rad + 2 * i * s)); }
        g2.setColor(bg()); g2.fill(new RoundRectangle2D.Float(wx, wy, ww, wh, rad, rad));
        g2.setColor(dark ? new Color(255, 255, 255, 30) : new Color(0, 0, 0, 30));
        g2.draw(new RoundRectangle2D.Float(wx, wy, ww, wh, rad, rad));

        // th is the title bar height; the content area starts below it.
        float th = 34 * s;
        appIcon(g2, w.app, wx + 20 * s, wy + th / 2, 8 * s);
        ui.text(g2, title(w), wx + 38 * s, wy + 22 * s, 12.5f, 0, fg());
        // кнопки окна
        String[] bk = {"min", "max", "close"};
        for (int i = 0; i < 3; i++) {
            // The buttons are 46 units wide and aligned to the right edge, so with s = 1 the
            // minimize button starts at ww − 138 and close at ww − 46.
            float bx = wx + ww - (3 - i) * 46 * s, by = wy;
            // Caption buttons react only on the window that is topmost at the pointer, so buttons
            // of windows underneath are dead.
            boolean hv = ui.hover(bx, by, 46 * s, th) && topWinAt(ui.mx, ui.my) == w;
            if (hv) { g2.setColor(i == 2 ? new Color(0xC42B1C) : (dark ? new Color(255, 255, 255, 25) : new Color(0, 0, 0, 18))); g2.fill(new Rectangle2D.Float(bx, by, 46 * s, th)); }
            g2.setColor(hv && i == 2 ? Color.WHITE : fg());
            g2.setStroke(new BasicStroke(1.1f * s)); float cx = bx + 23 * s, cy = by + th / 2;
            if (i == 0) g2.draw(new Line2D.Float(cx - 5 * s, cy, cx + 5 * s, cy));
            if (i == 1) g2.draw(new RoundRectangle2D.Float(cx - 5 * s, cy - 5 * s, 10 * s, 10 * s, 2 * s, 2 * s));
            if (i == 2) { g2.draw(new Line2D.Float(cx - 5 * s, cy - 5 * s, cx + 5 * s, cy + 5 * s)); g2.draw(new Line2D.Float(cx + 5 * s, cy - 5 * s, cx - 5 * s, cy + 5 * s)); }
            g2.setStroke(new BasicStroke(1));
            // Minimize only sets min, and the window stays in the list; maximize toggles; close
            // removes the window from wins, which draw() tolerates because it loops over a copy.
            if (hv && ui.clicked) { ui.clicked = false; if (i == 0) w.min = true; if (i == 1) w.max = !w.max; if (i == 2) wins.remove(w); game.synth.click(); }
        }
        // перетаскивание
        if (click && !w.max && topWinAt(ui.mx, ui.my) == w && ui.hover(wx, wy, ww - 140 * s, th)) { drag = w; dragDX = ui.mx - w.x; dragDY = ui.my - w.y; }

        // The clip keeps content drawing inside the window below the title bar; the old clip is
        // put back right after.
        Shape clip = g2.getClip(); g2.clip(new Rectangle2D.Float(wx, wy + th, ww, wh - th));
        // The last argument is true only when this window is topmost at the pointer; content
        // handlers use it to ignore clicks meant for another window.
        content(g2, ui, w, wx, wy + th, ww, wh - th, topWinAt(ui.mx, ui.my) == w);
        g2.setClip(clip); g2.setTransform(at); g2.setComposite(ac);
    }

    /**
     * Folder windows take their title from the first entry of the current FOLDERS row; the browser
     * title follows its page.
     */
    String title(Win w) { switch (w.app) {
        case 0: case 8: case 9: return FOLDERS[w.folder][0];
        case 1: return "Vaib Edge — " + (w.page == 0 ? "Новая вкладка" : (w.page == 1 ? "Поиск: " + w.query : "Новости Саратова"));
        case 2: return "Без имени — Блокнот";
        default: return APPS[w.app]; }
    }

    /**
     * Each row starts with the folder's name, and the other entries are fixed file names. Rows 5
     * and 7 hold only a name, because their contents come from code in explorer().
     */
    static final String[][] FOLDERS = {
        {"Корзина","старый_мем.jpg","пароль_от_wifi.txt","курсовая_v1_финал_точно.docx"},
        {"Рабочий стол","VaibCraft.lnk","Vaib Edge.lnk","фото_шлёпы.png","заметки.txt"},
        {"Документы","курсовая_2021.docx","реферат_по_истории.doc","список_покупок.txt","квитанция_ЖКХ_декабрь.pdf"},
        {"Загрузки","VaibCraft_setup.exe","рецепт_пряников.pdf","обои_фиолетовые.zip","драйвер_видеокарты.exe"},
        {"Изображения","шлёпа.png","фиолетовые_окна.jpg","двор_зимой.png","плюшик.jpg"},
        {"Музыка"},
        {"Видео","шлёпа_танцует.mp4","каток_2021.mp4","новый_год_2020.mp4"},
        {"Этот компьютер"},
    };
    /**
     * Picks the content drawer by app number; apps 0, 8 and 9 share the explorer and differ only
     * in the folder they start in.
     */
    private void content(Graphics2D g2, Ui ui, Win w, float x, float y, float cw, float ch, boolean focused) {
        float s = ui.S;
        switch (w.app) {
        case 0: case 8: case 9: explorer(g2, ui, w, x, y, cw, ch, focused); break;
        case 1: edge(g2, ui, w, x, y, cw, ch, focused); break;
        case 2: { // блокнот
            g2.setColor(bg2()); g2.fill(new Rectangle2D.Float(x, y, cw, ch));
            String[] mn = {"Файл","Правка","Просмотр"};
            for (int i = 0; i < 3; i++) ui.text(g2, mn[i], x + 14 * s + i * 70 * s, y + 22 * s, 13, 0, fg());
            g2.setColor(dark ? new Color(255, 255, 255, 20) : new Color(0, 0, 0, 20)); g2.fill(new Rectangle2D.Float(x, y + 34 * s, cw, 1));
            g2.setFont(ui.font(15 * s, 0, "Consolas")); g2.setColor(fg());
            // The -1 limit keeps trailing empty strings, so text ending in a newline gives an
            // empty last line and the caret moves down onto it.
            String[] lines = notepad.toString().split("\n", -1); float ly = y + 62 * s;
            for (String ln : lines) { g2.drawString(ln, x + 16 * s, ly); ly += 20 * s; }
            // The caret shows for half a unit of elapsed and hides for the next half. It sits
            // after the last line's text; since ly is already one 20-unit step past the last
            // baseline, ly − 36 puts it 16 units above that baseline.
            if (((int) (elapsed * 2)) % 2 == 0) { float cxp = x + 16 * s + g2.getFontMetrics().stringWidth(lines[lines.length - 1]); g2.fill(new Rectangle2D.Float(cxp + 1, ly - 36 * s, 1.5f * s, 18 * s)); }
            // The status bar shows the line count and a column equal to the last line's length
            // plus one, so an empty last line shows column 1.
            ui.text(g2, "Стр " + lines.length + ", стлб " + (lines[lines.length - 1].length() + 1) + "    100%    Windows (CRLF)    UTF-8", x + 14 * s, y + ch - 10 * s, 11.5f, 0, fg2());
            break; }
        case 3: calculator(g2, ui, x, y, cw, ch, focused); break;
        case 4: settings(g2, ui, x, y, cw, ch, focused); break;
        case 5: paintApp(g2, ui, x, y, cw, ch, focused); break;
        case 6: { // VaibCraft
            g2.setPaint(new GradientPaint(x, y, new Color(0x2A0B55), x, y + ch, new Color(0x0B0420)));
            g2.fill(new Rectangle2D.Float(x, y, cw, ch));
            // A fixed seed makes the block skyline come out the same on every frame instead of
            // flickering.
            Random r = new Random(4);
            // There are 26 columns of width cw/26, each drawn 1 pixel wider so rounding leaves no
            // gaps between them; each has a light top band 10 units thick.
            for (int i = 0; i < 26; i++) { float bx = x + i * cw / 26, bh = (40 + r.nextInt(80)) * s; g2.setColor(new Color(0x6B4B38)); g2.fill(new Rectangle2D.Float(bx, y + ch - bh, cw / 26 + 1, bh)); g2.setColor(new Color(0xE8EEFC)); g2.fill(new Rectangle2D.Float(bx, y + ch - bh, cw / 26 + 1, 10 * s)); }
            g2.setColor(new Color(0xB066FF));
            // Six small ore squares at a 90-unit pitch, every second one 20 units higher.
            for (int i = 0; i < 6; i++) g2.fill(new Rectangle2D.Float(x + 60 * s + i * 90 * s, y + ch - 160 * s - (i % 2) * 20 * s, 14 * s, 14 * s));
            g2.setFont(ui.font(64 * s, Font.BOLD, "Segoe UI Black"));
            String t = "VAIBCRAFT"; float tw = g2.getFontMetrics().stringWidth(t);
            // The dark copy of the title is drawn 5 units down and right first, and acts as a drop
            // shadow under the white one.
            g2.setColor(new Color(60, 20, 110)); g2.drawString(t, x + cw / 2 - tw / 2 + 5 * s, y + 120 * s + 5 * s);
            g2.setColor(Color.WHITE); g2.drawString(t, x + cw / 2 - tw / 2, y + 120 * s);
            ui.textC(g2, "зимнее издание 2021 · строй, добывай, крафти, открой Вайб-портал", x + cw / 2, y + 156 * s, 15, 0, new Color(0xE9D5FF));
            // The launch only happens if this window is topmost at the pointer; the game starts at
            // the end of draw().
            if (ui.button(g2, x + cw / 2 - 140 * s, y + 190 * s, 280 * s, 62 * s, "ИГРАТЬ", 3) && focused) launchCraft = true;
            break; }
        case 10: { // Район 64
            g2.setPaint(new GradientPaint(x, y, new Color(0x1A0630), x, y + ch, new Color(0x05020E)));
            g2.fill(new Rectangle2D.Float(x, y, cw, ch));
            // Seed 64 fixes the buildings and their lit windows, so the skyline is the same every
            // frame.
            Random r = new Random(64);
            for (int i = 0; i < 30; i++) { float bx = x + i * cw / 30, bh = (50 + r.nextInt(150)) * s;
                g2.setColor(new Color(0x170F2A)); g2.fill(new Rectangle2D.Float(bx, y + ch - bh, cw / 30 + 1, bh));
                // Each building has a slot for about every 14 units of height, minus one, and
                // about 40% of slots are lit, one in five of those pink. All of these come from
                // the same seeded sequence, so the pattern stays stable.
                for (int wn = 0; wn < bh / (14 * s) - 1; wn++) if (r.nextFloat() < 0.4f) { g2.setColor(r.nextFloat() < 0.2f ? new Color(0xFF3DC8) : new Color(0xFFC070)); g2.fill(new Rectangle2D.Float(bx + 4 * s, y + ch - bh + 8 * s + wn * 14 * s, 4 * s, 5 * s)); } }
            g2.setColor(new Color(0xFF3DC8)); g2.fill(new Rectangle2D.Float(x, y + ch - 6 * s, cw, 3 * s));
            g2.setFont(ui.font(70 * s, Font.BOLD, "Segoe UI Black"));
            String t = "РАЙОН 64"; float tw = g2.getFontMetrics().stringWidth(t);
            g2.setColor(new Color(0x30E0FF)); g2.drawString(t, x + cw / 2 - tw / 2 + 4 * s, y + 120 * s + 4 * s);
            g2.setColor(Color.WHITE); g2.drawString(t, x + cw / 2 - tw / 2, y + 120 * s);
            ui.textC(g2, "ночной город · гонки · такси · погони · 6 миссий", x + cw / 2, y + 156 * s, 15, 0, new Color(0xF5C2FF));
            // Same launch rule as VaibCraft, through the launchCity flag.
            if (ui.button(g2, x + cw / 2 - 140 * s, y + 190 * s, 280 * s, 62 * s, "ИГРАТЬ", 1) && focused) launchCity = true;
            break; }
        }
    }

    /**
     * File manager view: ribbon, path and search boxes, a folder tree on the left and a list of
     * files on the right. Clicks in the tree or the list only count when the window is topmost at
     * the pointer.
     */
    private void explorer(Graphics2D g2, Ui ui, Win w, float x, float y, float cw, float ch, boolean focused) {
        float s = ui.S; g2.setColor(bg2()); g2.fill(new Rectangle2D.Float(x, y, cw, ch));
        // лента
        g2.setColor(bg()); g2.fill(new Rectangle2D.Float(x, y, cw, 84 * s));
        // The ribbon entries are labels only, and no code reacts to them.
        String[] rb = {"+ Создать","Вырезать","Копировать","Вставить","Сортировать","Просмотреть"};
        for (int i = 0; i < rb.length; i++) ui.text(g2, rb[i], x + 16 * s + i * 104 * s, y + 26 * s, 12.5f, 0, fg());
        g2.setColor(dark ? new Color(0x2D2D2D) : Color.WHITE);
        // The path box fills the width left between the arrows and the 248-unit search box.
        g2.fill(new RoundRectangle2D.Float(x + 120 * s, y + 46 * s, cw - 380 * s, 30 * s, 6 * s, 6 * s));
        ui.text(g2, "›  " + FOLDERS[w.folder][0], x + 132 * s, y + 66 * s, 13, 0, fg());
        g2.setColor(dark ? new Color(0x2D2D2D) : Color.WHITE);
        g2.fill(new RoundRectangle2D.Float(x + cw - 248 * s, y + 46 * s, 232 * s, 30 * s, 6 * s, 6 * s));
        ui.text(g2, "Поиск: " + FOLDERS[w.folder][0], x + cw - 236 * s, y + 66 * s, 12, 0, fg2());
        ui.text(g2, "←   →   ↑", x + 18 * s, y + 66 * s, 14, 0, fg2());
        // левая панель
        int[] nodes = {1, 3, 2, 4, 5, 6, 7, 0};
        // The tree shows folders in the order 1, 3, 2, 4, 5, 6, 7, 0; the row of the current
        // folder stays highlighted even without hover.
        for (int i = 0; i < nodes.length; i++) {
            float ny = y + 96 * s + i * 34 * s;
            boolean sel = w.folder == nodes[i];
            if (sel || ui.hover(x, ny, 200 * s, 32 * s)) { g2.setColor(dark ? new Color(255, 255, 255, sel ? 25 : 12) : new Color(0, 0, 0, sel ? 18 : 8)); g2.fill(new RoundRectangle2D.Float(x + 6 * s, ny, 196 * s, 30 * s, 6 * s, 6 * s)); }
            folderIcon(g2, x + 26 * s, ny + 15 * s, 9 * s, nodes[i]);
            ui.text(g2, FOLDERS[nodes[i]][0], x + 46 * s, ny + 20 * s, 13, 0, fg());
            // Selecting a folder clears ui.clicked and changes only this window's folder.
            if (focused && ui.hit(x, ny, 200 * s, 32 * s)) { ui.clicked = false; w.folder = nodes[i]; game.synth.click(); }
        }
        // список файлов
        float lx = x + 220 * s, ly0 = y + 100 * s;
        // The list is rebuilt on every frame, so changes in the track list or on disk show up at
        // once.
        java.util.List<String> items = new ArrayList<>();
        // Folder 7 shows two disk cards instead of a file list and returns early, so no header,
        // rows or item count are drawn.
        if (w.folder == 7) {
            ui.text(g2, "Устройства и диски", lx, ly0 + 4 * s, 14, 1, fg());
            String[][] disks = {{"Локальный диск (C:)", "118 ГБ свободно из 237 ГБ", "0.5"}, {"Данные (D:)", "640 ГБ свободно из 931 ГБ", "0.31"}};
            for (int i = 0; i < 2; i++) {
                float dy = ly0 + 24 * s + i * 74 * s; g2.setColor(dark ? new Color(0x4A4A4A) : new Color(0xD0D0D0));
                g2.fill(new RoundRectangle2D.Float(lx, dy + 8 * s, 44 * s, 34 * s, 4 * s, 4 * s));
                if (i == 0) logo(g2, lx + 22 * s, dy + 25 * s, 8 * s, ACCENTS[0]);
                ui.text(g2, disks[i][0], lx + 56 * s, dy + 18 * s, 13, 0, fg());
                g2.setColor(dark ? new Color(0x3A3A3A) : new Color(0xE0E0E0)); g2.fill(new Rectangle2D.Float(lx + 56 * s, dy + 26 * s, 220 * s, 8 * s));
                // The fill width is 220 units times the fraction in the third column, so 0.5 fills
                // 110 and 0.31 fills 68.2.
                g2.setColor(ACCENTS[accent]); g2.fill(new Rectangle2D.Float(lx + 56 * s, dy + 26 * s, 220 * s * Float.parseFloat(disks[i][2]), 8 * s));
                ui.text(g2, disks[i][1], lx + 56 * s, dy + 50 * s, 11.5f, 0, fg2());
            }
            return;
        }
        // Entry 0 is the folder name, so file names start at index 1.
        for (int i = 1; i < FOLDERS[w.folder].length; i++) items.add(FOLDERS[w.folder][i]);
        // Folder 5 lists one "artist - title.mp3" name per Synth track; clicking such a name plays
        // it below.
        if (w.folder == 5) for (Synth.Track t : Synth.TRACKS) items.add(t.artist + " - " + t.title + ".mp3");
        // Folder 4 adds whatever names Plat.pictures().list() returns, after the fixed ones; a
        // null result adds nothing.
        if (w.folder == 4) { String[] photos = Plat.pictures().list(); if (photos != null) for (String p : photos) items.add(p); }
        // шапка таблицы
        ui.text(g2, "Имя", lx + 40 * s, ly0, 12, 0, fg2());
        ui.text(g2, "Дата изменения", lx + 380 * s, ly0, 12, 0, fg2());
        ui.text(g2, "Тип", lx + 540 * s, ly0, 12, 0, fg2());
        int row = 0; for (int i = 0; i < items.size(); i++) {
            // Rows stop before the next one would pass 10 units above the bottom edge; items cut
            // off this way are still counted in the footer.
            if (ly0 + 30 * s + row * 30 * s >= y + ch - 10 * s) break;
            float iy = ly0 + 14 * s + row * 30 * s;
            String nm = items.get(i); boolean hv = ui.hover(lx, iy, cw - 240 * s, 28 * s);
            if (hv) { g2.setColor(dark ? new Color(255, 255, 255, 14) : new Color(0, 0, 0, 10)); g2.fill(new RoundRectangle2D.Float(lx, iy, cw - 240 * s, 28 * s, 4 * s, 4 * s)); }
            fileIcon(g2, lx + 18 * s, iy + 14 * s, 9 * s, nm);
            ui.textFit(g2, nm, lx + 40 * s, iy + 19 * s, 13, 0, fg(), 320 * s);
            // A made-up timestamp from the row number: the day is "1" followed by row % 9 + 1, the
            // hour is 10 + row and the minute is 10 + (row·3 % 50), because % binds tighter than
            // +. Row 3 gives day 14 and time 13:19.
            ui.text(g2, "1" + (row % 9 + 1) + ".12.2021 " + (10 + row) + ":" + (10 + row * 3 % 50), lx + 380 * s, iy + 19 * s, 12, 0, fg2());
            // The type is the text after the last dot, in upper case, so "a.b.zip" gives ZIP; a
            // name with no dot counts as a folder.
            String ext = nm.contains(".") ? nm.substring(nm.lastIndexOf('.') + 1).toUpperCase() : "Папка";
            ui.text(g2, ext.equals("MP3") ? "Звук MP3" : ext.equals("PNG") || ext.equals("JPG") ? "Изображение" : "Файл " + ext, lx + 540 * s, iy + 19 * s, 12, 0, fg2());
            // Clicking an .mp3 row plays each track whose title is contained in the row name.
            if (focused && hv && ui.clicked && nm.endsWith(".mp3")) { ui.clicked = false;
                for (int t = 0; t < Synth.TRACKS.length; t++) if (nm.contains(Synth.TRACKS[t].title)) game.synth.play(t); }
            // Any name starting with "VaibCraft", such as the shortcut or the installer, opens app
            // 6.
            if (focused && hv && ui.clicked && nm.startsWith("VaibCraft")) { ui.clicked = false; open(6); }
            row++;
        }
        ui.text(g2, "Элементов: " + items.size(), x + 14 * s, y + ch - 10 * s, 11.5f, 0, fg2());
    }

    /**
     * Browser with three fake pages chosen by w.page. Links and the back button change page, query
     * and url together so the title, tab and address bar stay in step.
     */
    private void edge(Graphics2D g2, Ui ui, Win w, float x, float y, float cw, float ch, boolean focused) {
        float s = ui.S;
        g2.setColor(bg()); g2.fill(new Rectangle2D.Float(x, y, cw, 44 * s));
        // вкладки
        g2.setColor(bg2()); g2.fill(new RoundRectangle2D.Float(x + 10 * s, y + 6 * s, 240 * s, 38 * s, 8 * s, 8 * s));
        // The tab text follows the page and is cut to 200 units by textFit.
        ui.textFit(g2, (w.page == 0 ? "Новая вкладка" : (w.page == 1 ? w.query + " — Vaibgle" : "Саратов 24")), x + 22 * s, y + 30 * s, 12.5f, 0, fg(), 200 * s);
        g2.setColor(bg2()); g2.fill(new Rectangle2D.Float(x, y + 44 * s, cw, 40 * s));
        ui.text(g2, "←  →  ⟳", x + 14 * s, y + 70 * s, 15, 0, fg2());
        g2.setColor(dark ? new Color(0x3A3A3A) : new Color(0xEFEFEF));
        g2.fill(new RoundRectangle2D.Float(x + 100 * s, y + 50 * s, cw - 200 * s, 28 * s, 14 * s, 14 * s));
        ui.textFit(g2, "https://" + w.url, x + 120 * s, y + 69 * s, 12.5f, 0, fg(), cw - 240 * s);
        // The back-arrow area, 30×28 units, always returns to the start page, whatever page was
        // shown before.
        if (focused && ui.hit(x + 14 * s, y + 50 * s, 30 * s, 28 * s)) { ui.clicked = false; w.page = 0; w.url = "vaibgle.ru"; }
        // cy and ch2 are the page area below the 84-unit tab and address strips.
        float cy = y + 84 * s, ch2 = ch - 84 * s;
        g2.setColor(dark ? new Color(0x1B1B1F) : Color.WHITE); g2.fill(new Rectangle2D.Float(x, cy, cw, ch2));
        if (w.page == 0) {
            String lg = "Vaibgle";
            Color[] lc = {new Color(0xB066FF), new Color(0xFF5FA2), new Color(0xFFB020), new Color(0xB066FF), new Color(0x2FBF71), new Color(0xFF5FA2), new Color(0x4CC2FF)};
            // Each letter gets its own colour from lc; lc has one colour per letter of "Vaibgle",
            // and tx moves on by each letter's width so the word stays centred as a whole.
            g2.setFont(ui.font(64 * s, Font.BOLD)); float tx = x + cw / 2 - g2.getFontMetrics().stringWidth(lg) / 2f, ly = cy + 150 * s;
            for (int i = 0; i < lg.length(); i++) { g2.setColor(lc[i]); String cs = lg.substring(i, i + 1); g2.drawString(cs, tx, ly); tx += g2.getFontMetrics().stringWidth(cs); }
            g2.setColor(dark ? new Color(0x2D2D33) : new Color(0xF1F1F4));
            g2.fill(new RoundRectangle2D.Float(x + cw / 2 - 280 * s, cy + 180 * s, 560 * s, 46 * s, 23 * s, 23 * s));
            // The query is drawn with a blinking bar that follows the same half-unit rhythm as the
            // other carets; an empty query shows the dimmed hint.
            ui.text(g2, w.query.isEmpty() ? "Поиск в Vaibgle (печатай и жми Enter)" : w.query + (((int) (elapsed * 2)) % 2 == 0 ? "|" : ""), x + cw / 2 - 256 * s, cy + 209 * s, 15, 0, w.query.isEmpty() ? fg2() : fg());
            String[] es = {"Саратов 24","ВайбТок","Vaibify","Погода"};
            // Four 96-unit tiles at a 115-unit pitch, starting 220 units left of centre.
            for (int i = 0; i < 4; i++) { float tileX = x + cw / 2 - 220 * s + i * 115 * s, ty = cy + 260 * s;
                g2.setColor(dark ? new Color(0x2D2D33) : new Color(0xF1F1F4)); g2.fill(new RoundRectangle2D.Float(tileX, ty, 96 * s, 86 * s, 10 * s, 10 * s));
                // Tile colours start at ACCENTS[1], so the four tiles use accents 1 to 4.
                g2.setColor(ACCENTS[(i + 1) % 5]); g2.fill(new Ellipse2D.Float(tileX + 30 * s, ty + 12 * s, 36 * s, 36 * s));
                ui.textC(g2, es[i], tileX + 48 * s, ty + 70 * s, 11.5f, 0, fg());
                // The first tile opens the news page; the others search for their own label, as if
                // it had been typed and Enter pressed.
                if (focused && ui.hit(tileX, ty, 96 * s, 86 * s)) { ui.clicked = false; if (i == 0) { w.page = 2; w.url = "saratov24.ru/news"; } else { w.query = es[i]; w.page = 1; w.url = "vaibgle.ru/search?q=" + es[i]; } } }
        } else if (w.page == 1) {
            // The count is 1000 + |hash| % 90000, so it stays in 1000…90999 and is the same for
            // the same query on every frame.
            ui.text(g2, "Результатов: примерно " + (1000 + Math.abs(w.query.hashCode()) % 90000) + " (0,42 сек.)", x + 40 * s, cy + 34 * s, 12.5f, 0, fg2());
            // Seeding with the query's hash gives each query its own order of sites that stays the
            // same from frame to frame.
            Random r = new Random(w.query.hashCode());
            String[] sites = {"saratov24.ru", "vaibtok.com", "podterochka.ru", "wiki.vaib", "otvety.vaib", "pryaniki-tula.ru"};
            String[] titles = {"%s — всё, что нужно знать", "Почему все говорят про «%s»? Объясняем", "%s: отзывы и обсуждение", "Как найти %s в Саратове", "%s — фото и видео 2021", "%s: топ-10 фактов"};
            for (int i = 0; i < 6; i++) { float rowY = cy + 70 * s + i * 86 * s;
                // Sites are drawn at random from the seeded sequence and may repeat; titles follow
                // a fixed order.
                String site = sites[r.nextInt(sites.length)];
                ui.text(g2, site, x + 40 * s, rowY, 12, 0, fg2());
                // Each title template has one %s, and the query goes there.
                ui.text(g2, String.format(titles[i], w.query), x + 40 * s, rowY + 24 * s, 18, 0, new Color(0x8AB4F8));
                ui.textFit(g2, "18 дек. 2021 — " + w.query + " — подробности, мнения жителей района и свежие новости. Читайте полностью на " + site + ".", x + 40 * s, rowY + 46 * s, 12.5f, 0, fg(), cw - 80 * s);
            }
        } else {
            ui.text(g2, "САРАТОВ 24", x + 40 * s, cy + 46 * s, 28, 1, new Color(0xFF5FA2));
            String[] nh = {"На площади зажгли новогоднюю ёлку с фиолетовой гирляндой","В парке открылся каток: вход свободный","Жители двора на Чапаева жалуются: кот Шлёпа занял все лавочки","«Подтёрочка» снизила цены на тульские пряники","Синоптики: −14 и снег до конца недели","Над Волгой заметили фиолетовое сияние","Синий плюшевый великан снова обнимал прохожих у ёлки"};
            // One row per headline, 60 units apart, each with a coloured block using ACCENTS[i %
            // 5].
            for (int i = 0; i < nh.length; i++) { float ny = cy + 90 * s + i * 60 * s;
                g2.setColor(ACCENTS[i % 5]); g2.fill(new RoundRectangle2D.Float(x + 40 * s, ny - 20 * s, 72 * s, 46 * s, 6 * s, 6 * s));
                ui.textFit(g2, nh[i], x + 128 * s, ny, 16, 1, fg(), cw - 180 * s);
                ui.text(g2, "18 декабря 2021, " + (9 + i) + ":" + (10 + i * 7), x + 128 * s, ny + 20 * s, 11.5f, 0, fg2()); }
        }
    }

    /**
     * Handles one calculator key, from a button label or a typed char. Digits edit the display;
     * operators fold the display into calcAcc through apply().
     */
    private void calcKey(String k) {
        boolean opLast = calcOpLast; calcOpLast = false;
        // The length check makes sure only one digit counts, and not a longer text that happens to
        // be part of the digit string. Example: display "0", keys 1 then 2 give "1", then "12";
        // after an operator calcNew is set, so the next digit starts a new number.
        if ("0123456789".contains(k) && k.length() == 1) { calc = calcNew || calc.equals("0") ? k : calc + k; calcNew = false; return; }
        switch (k) {
            // Both ',' and a typed '.' add the comma decimal mark, and only once per number; a new
            // number starts as "0,".
            case ",": case ".": if (calcNew) calc = "0"; if (!calc.contains(",")) calc += ","; calcNew = false; break;
            case "C": calc = "0"; calcAcc = 0; calcOp = 0; calcHist = ""; calcNew = true; break;
            case "CE": calc = "0"; calcNew = true; break;
            // Backspace never leaves the display empty: one character left becomes "0".
            case "⌫": calc = calc.length() > 1 ? calc.substring(0, calc.length() - 1) : "0"; break;
            // Sign change is done on the text alone by adding or removing a leading '-'.
            case "±": calc = calc.startsWith("-") ? calc.substring(1) : "-" + calc; break;
            // The one-operand keys replace the display with the formatted result and set calcNew;
            // 1/x of 0 gives Infinity, which fmt shows as the division error text.
            case "%": setCalc(val() / 100); break;
            case "1/x": setCalc(1 / val()); break;
            case "x²": setCalc(val() * val()); break;
            case "√": setCalc(Math.sqrt(val())); break;
            case "+": case "−": case "-": case "×": case "*": case "÷": case "/":
                // First the pending operation is applied (not when an operator was the last key,
                // which this one only replaces), then the new one is stored by its first char;
                // every operator label is a single char. Example: 3 + 5 + gives calcAcc 8 and the
                // history "8 +".
                if (!opLast) apply(); calcOp = k.charAt(0); calcHist = fmt(calcAcc) + " " + k; calcNew = true; calcOpLast = true; break;
            // The history line is built before apply() runs. Example: history "3 +", display "5"
            // gives "3 + 5 =" and a display of 8; clearing calcOp means the next operator starts
            // from the shown result.
            case "=": { String h = calcHist + " " + calc + " ="; apply(); calcOp = 0; calc = fmt(calcAcc); calcHist = h; calcNew = true; break; }
        }
    }
    /**
     * Turns the display back into a number by swapping the comma for a dot; any text that does not
     * parse, such as the error message, counts as 0.
     */
    private double val() { try { return Double.parseDouble(calc.replace(',', '.')); } catch (Exception e) { return 0; } }
    /**
     * Shows a computed value and sets calcNew so that typing starts a new number.
     */
    private void setCalc(double v) { calc = fmt(v); calcNew = true; }
    /**
     * With no pending operator the display simply becomes the accumulator, which is how the first
     * operand is stored. Division by zero yields NaN, so fmt shows the error text instead of a
     * number.
     */
    private void apply() { double v = val(); switch (calcOp) { case '+': calcAcc += v; break; case '−': case '-': calcAcc -= v; break; case '×': case '*': calcAcc *= v; break; case '÷': case '/': calcAcc = v == 0 ? Double.NaN : calcAcc / v; break; default: calcAcc = v; } }
    /**
     * Whole numbers below 1e15 print without a fractional part; everything else is rounded to 10
     * decimals and printed with a comma. For example 0.1 + 0.2 = 0.30000000000000004 turns into
     * 0,3.
     */
    private static String fmt(double v) { if (Double.isNaN(v) || Double.isInfinite(v)) return "Деление на 0 невозможно"; if (v == Math.rint(v) && Math.abs(v) < 1e15) return String.valueOf((long) v); return String.valueOf(Math.rint(v * 1e10) / 1e10).replace('.', ','); }

    /**
     * Draws the history, the display and a 6×4 key grid that fills the window, and sends clicked
     * labels to calcKey.
     */
    private void calculator(Graphics2D g2, Ui ui, float x, float y, float cw, float ch, boolean focused) {
        float s = ui.S; g2.setColor(bg()); g2.fill(new Rectangle2D.Float(x, y, cw, ch));
        ui.text(g2, "≡   Обычный", x + 14 * s, y + 24 * s, 15, 1, fg());
        ui.textR(g2, calcHist, x + cw - 16 * s, y + 58 * s, 13, 0, fg2());
        // Text longer than 12 chars drops from size 44 to 26 so long results still fit.
        ui.textR(g2, calc, x + cw - 16 * s, y + 110 * s, calc.length() > 12 ? 26 : 44, 1, fg());
        String[][] keys = {{"%","CE","C","⌫"},{"1/x","x²","√","÷"},{"7","8","9","×"},{"4","5","6","−"},{"1","2","3","+"},{"±","0",",","="}};
        // The grid takes the full width minus margins and the height below the 140-unit header.
        // For the default 340×520 window with s = 1, the content is 340×486, so cells are 82 wide
        // and rows about 57.7 high.
        float cell = (cw - 12 * s) / 4, rowH = (ch - 140 * s) / 6;
        for (int rw = 0; rw < 6; rw++) for (int cl = 0; cl < 4; cl++) {
            String key = keys[rw][cl]; float kx = x + 6 * s + cl * cell, ky = y + 134 * s + rw * rowH;
            boolean num = "0123456789".contains(key) && key.length() == 1, eq = key.equals("=");
            boolean hv = ui.hover(kx + 2, ky + 2, cell - 4, rowH - 4);
            // "=" is filled with the accent colour; digit keys and other keys each have their own
            // shade, and hover only changes the shade.
            g2.setColor(eq ? ACCENTS[accent] : (num ? (dark ? new Color(hv ? 0x404040 : 0x3B3B3B) : new Color(hv ? 0xF5F5F5 : 0xFFFFFF)) : (dark ? new Color(hv ? 0x3A3A3A : 0x323232) : new Color(hv ? 0xF0F0F0 : 0xF9F9F9))));
            g2.fill(new RoundRectangle2D.Float(kx + 2, ky + 2, cell - 4, rowH - 4, 6 * s, 6 * s));
            ui.textC(g2, key, kx + cell / 2, ky + rowH / 2 + 6 * s, num ? 18 : 15, num ? 1 : 0, eq ? Color.BLACK : fg());
            // Keys ignore clicks unless this window is topmost at the pointer.
            if (focused && hv && ui.clicked) { ui.clicked = false; calcKey(key); game.synth.click(); }
        }
    }

    /**
     * Index into the settings menu; it starts on entry 3, the page where theme, accent and
     * wallpaper are chosen.
     */
    int settingsPage = 3;
    /**
     * Draws the account header and the left menu, then the page for settingsPage. Only entry 3
     * changes real state; entries 0 and 7 show fixed text, and all others show the same
     * placeholder toggles.
     */
    private void settings(Graphics2D g2, Ui ui, float x, float y, float cw, float ch, boolean focused) {
        float s = ui.S; g2.setColor(bg()); g2.fill(new Rectangle2D.Float(x, y, cw, ch));
        // шапка + аккаунт
        g2.setColor(new Color(0xCFCFD6)); g2.fill(new Ellipse2D.Float(x + 20 * s, y + 14 * s, 56 * s, 56 * s));
        Ui.floppaFace(g2, x + 48 * s, y + 46 * s, 17 * s, 0);
        ui.text(g2, game.charName(), x + 88 * s, y + 38 * s, 14, 1, fg());
        ui.text(g2, "Локальная учётная запись", x + 88 * s, y + 58 * s, 11.5f, 0, fg2());
        // левое меню
        String[] menu = {"Система","Bluetooth и устройства","Сеть и Интернет","Персонализация","Приложения","Учётные записи","Время и язык","Центр обновления"};
        for (int i = 0; i < menu.length; i++) {
            float my = y + 92 * s + i * 36 * s;
            boolean sel = i == settingsPage;
            if (sel) { g2.setColor(dark ? new Color(255, 255, 255, 20) : new Color(0, 0, 0, 14)); g2.fill(new RoundRectangle2D.Float(x + 10 * s, my, 230 * s, 32 * s, 6 * s, 6 * s)); g2.setColor(ACCENTS[accent]); g2.fill(new RoundRectangle2D.Float(x + 12 * s, my + 9 * s, 3 * s, 14 * s, 3 * s, 3 * s)); }
            ui.text(g2, menu[i], x + 26 * s, my + 21 * s, 13, 0, fg());
            // Changing the page does not depend on which page is shown, so every menu entry works.
            if (focused && ui.hit(x + 10 * s, my, 230 * s, 32 * s)) { ui.clicked = false; settingsPage = i; }
        }
        // контент раздела
        float hx = x + 270 * s, hy = y + 30 * s;
        ui.text(g2, menu[settingsPage], hx, hy + 20 * s, 26, 1, fg());
        float py = hy + 50 * s;
        if (settingsPage == 3) { // персонализация
            ui.text(g2, "Режим", hx, py + 10 * s, 14, 1, fg());
            // ui.button gets style 1 for the mode that is active now. Changing dark takes effect
            // on the next frame, because every colour helper reads it anew.
            for (int i = 0; i < 2; i++) if (ui.button(g2, hx + i * 130 * s, py + 24 * s, 120 * s, 36 * s, i == 0 ? "Тёмный" : "Светлый", (dark == (i == 0)) ? 1 : 0) && focused) dark = (i == 0);
            ui.text(g2, "Цвет акцента", hx, py + 96 * s, 14, 1, fg());
            // Accent squares sit 48 units apart; the chosen one gets a frame 3 units outside it in
            // the text colour.
            for (int i = 0; i < ACCENTS.length; i++) { float ax = hx + i * 48 * s, ay = py + 110 * s; g2.setColor(ACCENTS[i]); g2.fill(new RoundRectangle2D.Float(ax, ay, 40 * s, 40 * s, 6 * s, 6 * s)); if (i == accent) { g2.setColor(fg()); g2.setStroke(new BasicStroke(2 * s)); g2.draw(new RoundRectangle2D.Float(ax - 3 * s, ay - 3 * s, 46 * s, 46 * s, 8 * s, 8 * s)); g2.setStroke(new BasicStroke(1)); } if (focused && ui.hit(ax, ay, 40 * s, 40 * s)) { ui.clicked = false; accent = i; } }
            ui.text(g2, "Фон рабочего стола", hx, py + 186 * s, 14, 1, fg());
            // Thumbnails are rebuilt with makeWall at 276×160 on every frame this page is shown,
            // then drawn scaled to 138×80 units.
            for (int i = 0; i < 3; i++) { float wxp = hx + i * 150 * s, wyp = py + 200 * s; g2.drawImage(wallThumb(i), (int) wxp, (int) wyp, (int) (138 * s), (int) (80 * s), null);
                if (i == wall) { g2.setColor(ACCENTS[accent]); g2.setStroke(new BasicStroke(3 * s)); g2.draw(new Rectangle2D.Float(wxp, wyp, 138 * s, 80 * s)); g2.setStroke(new BasicStroke(1)); }
                // Setting wallIdx to -1 makes sure wallpaper() builds the image again on the next
                // frame.
                if (focused && ui.hit(wxp, wyp, 138 * s, 80 * s)) { ui.clicked = false; wall = i; wallIdx = -1; } }
        } else if (settingsPage == 0) {
            String[][] info = {{"Имя устройства","VAIB-PC"},{"Процессор","6 ядер, 2,9 ГГц"},{"Оперативная память","16,0 ГБ"},{"Видеокарта","6 ГБ"},{"Выпуск","Windows 11 Домашняя"},{"Версия","21H2 (сборка 22000.376)"},{"Дата установки","05.10.2021"}};
            for (int i = 0; i < info.length; i++) { float iy = py + i * 52 * s; g2.setColor(bg2()); g2.fill(new RoundRectangle2D.Float(hx, iy, cw - 300 * s, 46 * s, 6 * s, 6 * s)); ui.text(g2, info[i][0] + ": " + info[i][1], hx + 16 * s, iy + 28 * s, 13.5f, 0, fg()); }
        } else if (settingsPage == 7) {
            g2.setColor(bg2()); g2.fill(new RoundRectangle2D.Float(hx, py, cw - 300 * s, 90 * s, 8 * s, 8 * s));
            g2.setColor(new Color(0x2FBF71)); g2.fill(new Ellipse2D.Float(hx + 18 * s, py + 24 * s, 42 * s, 42 * s));
            ui.text(g2, "У вас установлены все последние обновления", hx + 76 * s, py + 42 * s, 16, 1, fg());
            ui.text(g2, "Последняя проверка: сегодня, 00:12", hx + 76 * s, py + 64 * s, 12.5f, 0, fg2());
        } else { // заглушки разделов
            // Placeholder pages show five rows with switches; even rows are drawn on (accent fill,
            // knob at the right, 23 units in) and odd rows off (knob 3 units in). These switches
            // do not react to clicks.
            for (int i = 0; i < 5; i++) { float iy = py + i * 64 * s; g2.setColor(bg2()); g2.fill(new RoundRectangle2D.Float(hx, iy, cw - 300 * s, 56 * s, 6 * s, 6 * s)); ui.text(g2, menu[settingsPage] + " · параметр " + (i + 1), hx + 16 * s, iy + 33 * s, 13.5f, 0, fg()); float tx = hx + cw - 360 * s, ty = iy + 18 * s; g2.setColor(i % 2 == 0 ? ACCENTS[accent] : fg2()); g2.fill(new RoundRectangle2D.Float(tx, ty, 40 * s, 20 * s, 20 * s, 20 * s)); g2.setColor(i % 2 == 0 ? Color.BLACK : bg()); g2.fill(new Ellipse2D.Float(tx + (i % 2 == 0 ? 23 : 3) * s, ty + 3 * s, 14 * s, 14 * s)); }
        }
    }

    /**
     * A small drawing app: a colour row, a clear button and a canvas image kept in the paint field
     * between frames, so the drawing survives as long as the canvas size stays the same.
     */
    private void paintApp(Graphics2D g2, Ui ui, float x, float y, float cw, float ch, boolean focused) {
        float s = ui.S; g2.setColor(bg()); g2.fill(new Rectangle2D.Float(x, y, cw, ch));
        Color[] cols = {Color.BLACK, Color.WHITE, new Color(0xB066FF), new Color(0xFF5FA2), new Color(0xFFB020), new Color(0x2FBF71), new Color(0x4CC2FF), new Color(0xD6111E), new Color(0x8A4B1E)};
        for (int i = 0; i < cols.length; i++) { float cxp = x + 16 * s + i * 34 * s, cyp = y + 12 * s;
            g2.setColor(cols[i]); g2.fill(new Ellipse2D.Float(cxp, cyp, 26 * s, 26 * s));
            // The selected swatch is found by Color.equals, so the ring follows paintCol even
            // though the array is rebuilt each frame.
            if (cols[i].equals(paintCol)) { g2.setColor(ACCENTS[accent]); g2.setStroke(new BasicStroke(2 * s)); g2.draw(new Ellipse2D.Float(cxp - 3 * s, cyp - 3 * s, 32 * s, 32 * s)); g2.setStroke(new BasicStroke(1)); }
            if (focused && ui.hit(cxp, cyp, 26 * s, 26 * s)) { ui.clicked = false; paintCol = cols[i]; } }
        // Clearing only drops the image; the size check below makes a new white one on the same
        // frame.
        if (ui.button(g2, x + cw - 120 * s, y + 8 * s, 100 * s, 32 * s, "Очистить", 0) && focused) paint = null;
        float cx0 = x + 16 * s, cy0 = y + 52 * s, cw2 = cw - 32 * s, ch2 = ch - 64 * s;
        // A size change, such as maximizing or resizing, replaces the canvas with a blank white
        // one, so the drawing is lost. Math.max(1, …) keeps the size positive, which BufferedImage
        // requires.
        if (paint == null || paint.getWidth() != (int) cw2 || paint.getHeight() != (int) ch2) { paint = new BufferedImage(Math.max(1, (int) cw2), Math.max(1, (int) ch2), BufferedImage.TYPE_INT_RGB); Graphics2D pg = paint.createGraphics(); pg.setColor(Color.WHITE); pg.fillRect(0, 0, paint.getWidth(), paint.getHeight()); pg.dispose(); }
        // Painting needs this window topmost at the pointer, ui.mDown, the pointer inside the
        // canvas, and no window being dragged, so moving a window never paints.
        if (focused && ui.mDown && ui.hover(cx0, cy0, cw2, ch2) && drag == null) {
            Graphics2D pg = paint.createGraphics(); Ui.hints(pg); pg.setColor(paintCol);
            pg.setStroke(new BasicStroke(5 * s, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            // The pointer position is turned into canvas pixels by subtracting the canvas origin.
            float px = ui.mx - cx0, py = ui.my - cy0;
            // The first point of a stroke is a dot the width of the brush; later frames join the
            // previous point to this one, so fast moves still give a solid line.
            if (lastPX >= 0) pg.draw(new Line2D.Float(lastPX, lastPY, px, py)); else pg.fill(new Ellipse2D.Float(px - 2.5f * s, py - 2.5f * s, 5 * s, 5 * s));
            pg.dispose(); lastPX = px; lastPY = py;
        } else { lastPX = -1; lastPY = -1; }
        g2.drawImage(paint, (int) cx0, (int) cy0, null);
    }

    // ===== ПАНЕЛЬ ЗАДАЧ Windows 11 по центру =====
    private boolean taskbar(Graphics2D g2, Ui ui) {
        // Draws the centred taskbar with start, search and pinned apps, plus the clock and tray
        // icons. A click that falls neither on the bar nor in the 640×690 box above it closes the
        // start menu. The result is always false.
        float s = ui.S; int W = ui.W, H = ui.H; float th = 48 * s;
        g2.setColor(dark ? new Color(28, 28, 32, 238) : new Color(238, 238, 242, 238));
        g2.fill(new Rectangle2D.Float(0, H - th, W, th));
        g2.setColor(dark ? new Color(255, 255, 255, 18) : new Color(0, 0, 0, 18));
        g2.fill(new Rectangle2D.Float(0, H - th, W, 1)); // тонкая линия сверху
        // иконки: Пуск, поиск — по центру, затем закреплённые
        int[] pinned = {-1, -2, 0, 1, 6, 2, 3, 4, 5}; // -1 start, -2 search
        // The icons are centred as a group: the total width is 9·44 = 396 units, so with W = 1920
        // and s = 1 the first icon starts at x = 762.
        float iw = 44 * s, total = pinned.length * iw;
        float sx0 = W / 2f - total / 2;
        for (int i = 0; i < pinned.length; i++) {
            float px = sx0 + i * iw, py = H - th + 2 * s;
            boolean hov = ui.hover(px, py, iw - 4 * s, th - 4 * s);
            // The start button also stays highlighted while the menu is open.
            if (hov || (pinned[i] == -1 && startOpen)) { g2.setColor(dark ? new Color(255, 255, 255, 22) : new Color(0, 0, 0, 14)); g2.fill(new RoundRectangle2D.Float(px, py, iw - 4 * s, th - 4 * s, 6 * s, 6 * s)); }
            float ccx = px + iw / 2 - 2 * s, ccy = H - th / 2f;
            if (pinned[i] == -1) logo(g2, ccx, ccy, 11 * s, ACCENTS[0]);
            else if (pinned[i] == -2) { g2.setColor(fg()); g2.setStroke(new BasicStroke(1.8f * s)); g2.draw(new Ellipse2D.Float(ccx - 7 * s, ccy - 7 * s, 12 * s, 12 * s)); g2.draw(new Line2D.Float(ccx + 3 * s, ccy + 3 * s, ccx + 8 * s, ccy + 8 * s)); g2.setStroke(new BasicStroke(1)); }
            else appIcon(g2, pinned[i], ccx, ccy, 11 * s);
            // индикатор открытого приложения
            boolean open = false, foc = false; for (Win w : wins) if (w.app == pinned[i]) { open = true; foc = w == focus(); }
            // The indicator follows the last window for this app in the list: a 16-unit accent bar
            // when it is the focused window, a 6-unit dim dot otherwise.
            if (open) { g2.setColor(foc ? ACCENTS[accent] : fg2()); g2.fill(new RoundRectangle2D.Float(ccx - (foc ? 8 : 3) * s, H - th + th - 6 * s, (foc ? 16 : 6) * s, 3 * s, 3 * s, 3 * s)); }
            // Start and search both toggle the same menu. For an app button, the focused window of
            // that app is minimized; otherwise open() restores, raises or creates it, and the
            // start menu closes.
            if (hov && ui.clicked) { ui.clicked = false; game.synth.click();
                if (pinned[i] == -1 || pinned[i] == -2) startOpen = !startOpen;
                else { Win ww = null; for (Win w : wins) if (w.app == pinned[i]) ww = w; if (ww != null && ww == focus()) ww.min = true; else open(pinned[i]); startOpen = false; } }
        }
        // часы справа
        LocalTime t = LocalTime.now();
        // The clock reads the local system time on every frame; the date line below it is fixed
        // text.
        ui.textR(g2, String.format("%d:%02d", t.getHour(), t.getMinute()), W - 16 * s, H - th + 21 * s, 12, 0, fg());
        ui.textR(g2, "18.12.2021", W - 16 * s, H - th + 39 * s, 12, 0, fg());
        // системный трей: wifi, звук, батарея
        float tx0 = W - 140 * s, ty0 = H - th / 2f; g2.setColor(fg()); g2.setStroke(new BasicStroke(1.4f * s));
        // The signal icon is three arcs from 45° to 135°, with radius growing by 4 units each,
        // stacked so they fan upward.
        for (int i = 1; i <= 3; i++) g2.draw(new Arc2D.Float(tx0 - i * 4 * s, ty0 - i * 4 * s + 4 * s, i * 8 * s, i * 8 * s, 45, 90, Arc2D.OPEN));
        // The speaker is a short line with a four-point polygon; the int casts snap its points to
        // whole pixels.
        g2.draw(new Line2D.Float(tx0 + 22 * s, ty0 - 3 * s, tx0 + 22 * s, ty0 + 3 * s)); g2.draw(new Polygon(new int[]{(int) (tx0 + 22 * s), (int) (tx0 + 28 * s), (int) (tx0 + 28 * s), (int) (tx0 + 22 * s)}, new int[]{(int) (ty0 - 3 * s), (int) (ty0 - 7 * s), (int) (ty0 + 7 * s), (int) (ty0 + 3 * s)}, 4));
        // Battery: outline, then a filled bar inside it.
        g2.draw(new RoundRectangle2D.Float(tx0 + 42 * s, ty0 - 5 * s, 20 * s, 10 * s, 3 * s, 3 * s)); g2.fill(new Rectangle2D.Float(tx0 + 44 * s, ty0 - 3 * s, 12 * s, 6 * s));
        g2.setStroke(new BasicStroke(1)); ui.text(g2, "^", tx0 - 36 * s, ty0 + 6 * s, 14, 0, fg());
        // клик мимо — закрыть пуск
        if (ui.clicked && !ui.hover(0, H - th, W, th) && startOpen && !ui.hover(W / 2f - 320 * s, H - 700 * s - th, 640 * s, 690 * s)) startOpen = false;
        return false;
    }

    /**
     * Draws the start menu above the taskbar, with a search box, a grid of pinned apps filtered by
     * the search, four recommended items and a power button. Returns true only on the frame the
     * power button is clicked.
     */
    private boolean startMenu(Graphics2D g2, Ui ui) {
        float s = ui.S; int W = ui.W, H = ui.H;
        // The menu is 640×690 units, centred, and ends 12 units above the 48-unit taskbar.
        float mw = 640 * s, mh = 690 * s, mx = W / 2f - mw / 2, my = H - 48 * s - mh - 12 * s;
        g2.setColor(new Color(0, 0, 0, 60)); g2.fill(new RoundRectangle2D.Float(mx - 2 * s, my + 4 * s, mw + 4 * s, mh, 12 * s, 12 * s));
        g2.setColor(dark ? new Color(36, 36, 40, 245) : new Color(242, 242, 246, 245));
        g2.fill(new RoundRectangle2D.Float(mx, my, mw, mh, 10 * s, 10 * s));
        // поиск
        g2.setColor(dark ? new Color(0x1F1F22) : Color.WHITE);
        // The search box is a pill; below it a thin line in the accent colour is drawn.
        g2.fill(new RoundRectangle2D.Float(mx + 32 * s, my + 28 * s, mw - 64 * s, 36 * s, 18 * s, 18 * s));
        g2.setColor(ACCENTS[accent]); g2.fill(new Rectangle2D.Float(mx + 32 * s + 18 * s, my + 62 * s, mw - 100 * s, 2 * s));
        // The typed text is shown with a blinking bar; an empty search shows the dimmed hint.
        ui.text(g2, searchText.isEmpty() ? "Введите здесь текст для поиска" : searchText + (((int) (elapsed * 2)) % 2 == 0 ? "|" : ""), mx + 56 * s, my + 51 * s, 13, 0, searchText.isEmpty() ? fg2() : fg());
        ui.text(g2, "Закреплено", mx + 52 * s, my + 104 * s, 14, 1, fg());
        // All apps, in the order shown in the grid.
        int[] pin = {1, 0, 6, 10, 2, 3, 4, 5, 7, 9, 8};
        int k = 0;
        for (int i = 0; i < pin.length; i++) {
            // The grid keeps apps whose name contains the search anywhere, ignoring case, while
            // Enter in onEnter needs the name to start with it, so the two can pick different
            // apps.
            if (!searchText.isEmpty() && !APPS[pin[i]].toLowerCase().contains(searchText.toLowerCase())) continue;
            // k counts only the shown tiles, so filtered results pack into 6 columns without
            // holes; k = 7 lands in column 1 of row 1.
            float px = mx + 40 * s + (k % 6) * 94 * s, py = my + 124 * s + (k / 6) * 92 * s; k++;
            boolean hov = ui.hover(px, py, 88 * s, 84 * s);
            if (hov) { g2.setColor(dark ? new Color(255, 255, 255, 18) : new Color(0, 0, 0, 12)); g2.fill(new RoundRectangle2D.Float(px, py, 88 * s, 84 * s, 6 * s, 6 * s)); }
            appIcon(g2, pin[i], px + 44 * s, py + 30 * s, 16 * s);
            ui.textC(g2, APPS[pin[i]], px + 44 * s, py + 70 * s, 11.5f, 0, fg());
            // Launching closes the menu and clears the search so it opens empty next time.
            if (hov && ui.clicked) { ui.clicked = false; open(pin[i]); startOpen = false; searchText = ""; }
        }
        // рекомендуем
        ui.text(g2, "Рекомендуем", mx + 52 * s, my + 344 * s, 14, 1, fg());
        // Four fixed entries; the second column is only shown as text.
        String[][] rec = {{"курсовая_2021.docx","Вчера в 23:41"},{"фото_шлёпы.png","17 дек."},{"список_покупок.txt","16 дек."},{"VaibCraft","Недавно добавленное"}};
        for (int i = 0; i < 4; i++) {
            // Two columns 280 units apart, two rows 64 units apart.
            float rx = mx + 40 * s + (i % 2) * 280 * s, ryy = my + 364 * s + (i / 2) * 64 * s;
            boolean hov = ui.hover(rx, ryy, 270 * s, 56 * s);
            if (hov) { g2.setColor(dark ? new Color(255, 255, 255, 18) : new Color(0, 0, 0, 12)); g2.fill(new RoundRectangle2D.Float(rx, ryy, 270 * s, 56 * s, 6 * s, 6 * s)); }
            if (i == 3) appIcon(g2, 6, rx + 26 * s, ryy + 28 * s, 12 * s); else fileIcon(g2, rx + 26 * s, ryy + 28 * s, 12 * s, rec[i][0]);
            ui.text(g2, rec[i][0], rx + 52 * s, ryy + 25 * s, 13, 0, fg());
            ui.text(g2, rec[i][1], rx + 52 * s, ryy + 44 * s, 11.5f, 0, fg2());
            // The last entry opens VaibCraft, the third the notepad, and the other two the file
            // manager.
            if (hov && ui.clicked) { ui.clicked = false; startOpen = false; if (i == 3) open(6); else if (i == 2) open(2); else open(0); }
        }
        // подвал: пользователь + выключение
        g2.setColor(dark ? new Color(0x1C1C20) : new Color(0xE8E8EC));
        g2.fill(new RoundRectangle2D.Float(mx, my + mh - 64 * s, mw, 64 * s, 10 * s, 10 * s));
        g2.setColor(new Color(0xCFCFD6)); g2.fill(new Ellipse2D.Float(mx + 50 * s, my + mh - 48 * s, 32 * s, 32 * s));
        Ui.floppaFace(g2, mx + 66 * s, my + mh - 30 * s, 10 * s, 0);
        ui.text(g2, game.charName(), mx + 94 * s, my + mh - 26 * s, 13, 0, fg());
        // The power button is a 32-unit square near the right end of the footer.
        float px0 = mx + mw - 76 * s, py0 = my + mh - 48 * s; boolean hp = ui.hover(px0, py0, 32 * s, 32 * s);
        if (hp) { g2.setColor(dark ? new Color(255, 255, 255, 25) : new Color(0, 0, 0, 15)); g2.fill(new RoundRectangle2D.Float(px0, py0, 32 * s, 32 * s, 6 * s, 6 * s)); }
        g2.setColor(fg()); g2.setStroke(new BasicStroke(1.6f * s));
        // A 300° arc with a gap at the top and a short vertical bar through that gap form the
        // power symbol.
        g2.draw(new Arc2D.Float(px0 + 8 * s, py0 + 8 * s, 16 * s, 16 * s, 120, 300, Arc2D.OPEN));
        g2.draw(new Line2D.Float(px0 + 16 * s, py0 + 6 * s, px0 + 16 * s, py0 + 15 * s)); g2.setStroke(new BasicStroke(1));
        if (hp) ui.text(g2, "Завершение работы", px0 - 140 * s, py0 + 21 * s, 12, 0, fg());
        // Clearing ui.clicked and closing the menu here means the caller only has to act on the
        // true result.
        if (hp && ui.clicked) { ui.clicked = false; startOpen = false; return true; }
        return false;
    }

    // ===== иконки приложений (векторные) =====
    static void logo(Graphics2D g2, float cx, float cy, float r, Color col) {
        // Four squares of side q = r − g/2 with a gap g = 0.12·r fill exactly 2r across, since 2q
        // + g = 2r; for r = 10 that is g = 1.2 and q = 9.4.
        float g = r * 0.12f, q = r - g / 2;
        g2.setColor(col);
        g2.fill(new Rectangle2D.Float(cx - r, cy - r, q, q)); g2.fill(new Rectangle2D.Float(cx + g / 2, cy - r, q, q));
        g2.fill(new Rectangle2D.Float(cx - r, cy + g / 2, q, q)); g2.fill(new Rectangle2D.Float(cx + g / 2, cy + g / 2, q, q));
    }
    /**
     * Five white dots chase each other around a circle of radius r, each 0.32 radians behind the
     * one before, all moving at 4.2 radians per unit of elapsed time.
     */
    private void spinner(Graphics2D g2, float cx, float cy, float r) {
        // период длиннее полного круга — точки на время пропадают
        for (int i = 0; i < 5; i++) { double a = (elapsed * 4.2 - i * 0.32) % 7.5398223686155035; if (a > Math.PI * 2) continue;
            // The −π/2 shift puts angle 0 at the top; since screen y grows downward, a growing
            // angle moves the dots clockwise.
            float x = (float) Math.cos(a - Math.PI / 2) * r, yy = (float) Math.sin(a - Math.PI / 2) * r;
            g2.setColor(Color.WHITE); g2.fill(new Ellipse2D.Float(cx + x - 2.4f, cy + yy - 2.4f, 4.8f, 4.8f)); }
    }
    /**
     * Draws the icon for an app number inside a box of about 2r around (cx, cy). It leaves the
     * Graphics2D paint, colour and font changed, so callers set their own before drawing more.
     */
    void appIcon(Graphics2D g2, int app, float cx, float cy, float r) {
        switch (app) {
            // The file manager and the recycle bin share the folder shape; app 8 gets an extra
            // blue panel on top.
            case 0: case 8: // проводник / корзина
                g2.setColor(new Color(0xF2B632)); g2.fill(new RoundRectangle2D.Float(cx - r, cy - r * 0.7f, r * 2, r * 1.5f, r * .3f, r * .3f));
                g2.setColor(new Color(0xFFD65A)); g2.fill(new RoundRectangle2D.Float(cx - r, cy - r * 0.4f, r * 2, r * 1.2f, r * .3f, r * .3f));
                if (app == 8) { g2.setColor(new Color(0x4CC2FF)); g2.fill(new RoundRectangle2D.Float(cx - r * .5f, cy - r * .15f, r, r * .6f, r * .1f, r * .1f)); } break;
            case 1: // edge
                // The browser icon is a diagonal green-to-blue gradient disc with a dark inner
                // ellipse set off-centre.
                g2.setPaint(new GradientPaint(cx - r, cy - r, new Color(0x2FBF71), cx + r, cy + r, new Color(0x4CC2FF)));
                g2.fill(new Ellipse2D.Float(cx - r, cy - r, 2 * r, 2 * r));
                g2.setColor(new Color(0x1B3A6B)); g2.fill(new Ellipse2D.Float(cx - r * .35f, cy - r * .1f, r * .9f, r * .7f)); break;
            case 2: // блокнот
                g2.setColor(new Color(0x9FD3F5)); g2.fill(new RoundRectangle2D.Float(cx - r * .75f, cy - r, r * 1.5f, r * 2, r * .2f, r * .2f));
                g2.setColor(new Color(0x2B5F8A)); for (int i = 0; i < 4; i++) g2.fill(new Rectangle2D.Float(cx - r * .45f, cy - r * .5f + i * r * .35f, r * .9f, r * .1f)); break;
            case 3: // калькулятор
                g2.setColor(new Color(0x5D5D66)); g2.fill(new RoundRectangle2D.Float(cx - r * .75f, cy - r, r * 1.5f, r * 2, r * .3f, r * .3f));
                g2.setColor(new Color(0x4CC2FF)); g2.fill(new Rectangle2D.Float(cx - r * .5f, cy - r * .75f, r, r * .4f));
                // A 2×2 block of keys below a blue display band.
                g2.setColor(Color.WHITE); for (int i = 0; i < 4; i++) g2.fill(new Rectangle2D.Float(cx - r * .5f + (i % 2) * r * .6f, cy + (i / 2) * r * .45f - r * .1f, r * .35f, r * .3f)); break;
            case 4: // настройки
                // Three circles form a ring and a centre dot.
                g2.setColor(new Color(0x7A7A85)); g2.fill(new Ellipse2D.Float(cx - r, cy - r, 2 * r, 2 * r));
                g2.setColor(new Color(0xD0D0D8)); g2.fill(new Ellipse2D.Float(cx - r * .45f, cy - r * .45f, r * .9f, r * .9f));
                g2.setColor(new Color(0x7A7A85)); g2.fill(new Ellipse2D.Float(cx - r * .2f, cy - r * .2f, r * .4f, r * .4f)); break;
            case 5: { // paint
                // A white palette with four paint dots, moving up and down alternately.
                g2.setColor(Color.WHITE); g2.fill(new Ellipse2D.Float(cx - r, cy - r * .8f, 2 * r, r * 1.6f));
                Color[] pc = {new Color(0xD6111E), new Color(0x2FBF71), new Color(0x4CC2FF), new Color(0xFFB020)};
                for (int i = 0; i < 4; i++) { g2.setColor(pc[i]); g2.fill(new Ellipse2D.Float(cx - r * .6f + i * r * .3f, cy - r * .4f + (i % 2) * r * .3f, r * .3f, r * .3f)); }
                break; }
            case 6: // кубики
                // The block is drawn as three quadrilaterals: left face, right face, then the
                // light top face last so it overlaps their edges.
                g2.setColor(new Color(0x6B4B38)); g2.fill(new Polygon(new int[]{(int) (cx - r), (int) cx, (int) cx, (int) (cx - r)}, new int[]{(int) (cy - r * .5f), (int) cy, (int) (cy + r), (int) (cy + r * .5f)}, 4));
                g2.setColor(new Color(0x553A2B)); g2.fill(new Polygon(new int[]{(int) cx, (int) (cx + r), (int) (cx + r), (int) cx}, new int[]{(int) cy, (int) (cy - r * .5f), (int) (cy + r * .5f), (int) (cy + r)}, 4));
                g2.setColor(new Color(0xE8EEFC)); g2.fill(new Polygon(new int[]{(int) (cx - r), (int) cx, (int) (cx + r), (int) cx}, new int[]{(int) (cy - r * .5f), (int) (cy - r), (int) (cy - r * .5f), (int) cy}, 4));
                g2.setColor(new Color(0xB066FF)); g2.fill(new Rectangle2D.Float(cx - r * .6f, cy + r * .05f, r * .25f, r * .25f)); break; // фиолетовая руда
            case 7: // vaibify
                g2.setColor(new Color(0x7B2CFF)); g2.fill(new Ellipse2D.Float(cx - r, cy - r, 2 * r, 2 * r));
                // The letter is sized at 1.2·r and placed about on the disc's centre.
                g2.setColor(Color.WHITE); g2.setFont(new Font("Segoe UI", Font.BOLD, (int) (r * 1.2f))); g2.drawString("Q", cx - r * .42f, cy + r * .42f); break;
            case 9: // этот компьютер
                g2.setColor(new Color(0xC5D4E6)); g2.fill(new RoundRectangle2D.Float(cx - r * .7f, cy - r * .7f, r * 1.4f, r * 1.7f, r * .2f, r * .2f));
                g2.setColor(new Color(0x8AA0B8)); g2.fill(new Rectangle2D.Float(cx - r * .85f, cy - r * .85f, r * 1.7f, r * .2f)); break;
            // A gradient border made by drawing a dark rounded square over a gradient one.
            case 10: // Район 64 — неоновая 64 на тёмном фоне
                g2.setPaint(new GradientPaint(cx - r, cy - r, new Color(0xFF3DC8), cx + r, cy + r, new Color(0x30E0FF)));
                g2.fill(new RoundRectangle2D.Float(cx - r, cy - r, 2 * r, 2 * r, r * .5f, r * .5f));
                g2.setColor(new Color(0x120A24));
                g2.fill(new RoundRectangle2D.Float(cx - r * .82f, cy - r * .82f, r * 1.64f, r * 1.64f, r * .4f, r * .4f));
                // The font size never drops below 6, so very small icons still get readable
                // digits.
                g2.setColor(Color.WHITE); g2.setFont(new Font("Segoe UI", Font.BOLD, Math.max(6, (int) (r * 1.05f))));
                // The text is centred using its measured width.
                g2.drawString("64", cx - g2.getFontMetrics().stringWidth("64") / 2f, cy + r * .38f); break;
        }
    }
    /**
     * Folder 0 uses icon 8, folder 7 uses icon 9, and every other folder uses the plain folder
     * icon.
     */
    private void folderIcon(Graphics2D g2, float cx, float cy, float r, int folder) {
        if (folder == 0) appIcon(g2, 8, cx, cy, r); else if (folder == 7) appIcon(g2, 9, cx, cy, r); else appIcon(g2, 0, cx, cy, r);
    }
    private void fileIcon(Graphics2D g2, float cx, float cy, float r, String nm) {
        // The label colour comes from the extension, ignoring case; unknown or missing extensions
        // get a grey-blue label.
        String low = nm.toLowerCase(); Color c = low.endsWith(".docx") || low.endsWith(".doc") ? new Color(0x2B6CFF) : low.endsWith(".pdf") ? new Color(0xD6111E) : low.endsWith(".png") || low.endsWith(".jpg") ? new Color(0x2FBF71) : low.endsWith(".mp3") ? new Color(0xFF5FA2) : low.endsWith(".mp4") ? new Color(0xB066FF) : low.endsWith(".exe") || low.endsWith(".lnk") ? new Color(0x4CC2FF) : low.endsWith(".zip") ? new Color(0xFFB020) : new Color(0x9FB0C8);
        g2.setColor(Color.WHITE); g2.fill(new RoundRectangle2D.Float(cx - r * .75f, cy - r, r * 1.5f, r * 2, r * .2f, r * .2f));
        // The coloured band fills the lower 40% of the white page.
        g2.setColor(c); g2.fill(new RoundRectangle2D.Float(cx - r * .75f, cy + r * .2f, r * 1.5f, r * .8f, r * .2f, r * .2f));
    }
    /**
     * Draws a centred label with a dark copy 1 pixel down and right, so white text stays readable
     * on light parts of the wallpaper.
     */
    private void shadowTextC(Graphics2D g2, Ui ui, String t, float cx, float cy, float size) {
        g2.setFont(ui.font(size * ui.S, 0)); FontMetrics fm = g2.getFontMetrics();
        g2.setColor(new Color(0, 0, 0, 160)); g2.drawString(t, cx - fm.stringWidth(t) / 2f + 1, cy + 1);
        g2.setColor(Color.WHITE); g2.drawString(t, cx - fm.stringWidth(t) / 2f, cy);
    }

    // ===== процедурные обои =====
    private void wallpaper(Graphics2D g2, int W, int H) {
        // The image is rebuilt only if none exists yet, the size changed, or wall no longer
        // matches the kind it was built for; otherwise the same image is drawn every frame.
        if (wallImg == null || wallW != W || wallH != H || wallIdx != wall) {
            wallImg = makeWall(W, H, wall, dark); wallW = W; wallH = H; wallIdx = wall;
        }
        g2.drawImage(wallImg, 0, 0, null);
    }
    /**
     * Builds a new small preview on every call, and nothing is cached.
     */
    BufferedImage wallThumb(int kind) { return makeWall(276, 160, kind, dark); }
    /**
     * Makes a wallpaper: a diagonal gradient from the palette's dark colour, then seven petals
     * fanned around one base point, each with a radial gradient from light to see-through dark.
     */
    static BufferedImage makeWall(int W, int H, int kind, boolean dark) {
        BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = img.createGraphics(); Ui.hints(g2);
        Color[][] grads = {{new Color(0x0B1030), new Color(0x2B6CFF), new Color(0x8AB4FF)},
                           {new Color(0x14051F), new Color(0x9B40FF), new Color(0xFF8AD8)},
                           {new Color(0x06141A), new Color(0x2FBF71), new Color(0xA8FFD8)}};
        // kind % 3 picks one of the three palettes, so any kind number is accepted.
        Color[] g = grads[kind % 3];
        g2.setPaint(new GradientPaint(0, 0, g[0], W, H, g[0].darker()));
        g2.fillRect(0, 0, W, H);
        // Petal size comes from the shorter side: for 1920×1080, r = 453.6 and the centre is (960,
        // 594), so the base point the petals rotate around is at y = 594 + 181.44 = 775.44.
        float cx = W * 0.5f, cy = H * 0.55f, r = Math.min(W, H) * 0.42f;
        for (int i = 0; i < 7; i++) {
            // Seven angles from −0.9 to +0.9 radians in 0.3 steps give a symmetric fan around the
            // upright middle petal.
            double ang = -0.9 + i * 0.3;
            AffineTransform at = g2.getTransform();
            // Rotating around the petal's base point keeps all petals joined at one spot while
            // their tips spread out.
            g2.rotate(ang, cx, cy + r * 0.4f);
            Path2D leaf = new Path2D.Float();
            leaf.moveTo(cx, cy + r * 0.4f);
            leaf.curveTo(cx - r * 0.55f, cy - r * 0.1f, cx - r * 0.25f, cy - r, cx, cy - r * 0.95f);
            leaf.curveTo(cx + r * 0.25f, cy - r, cx + r * 0.55f, cy - r * 0.1f, cx, cy + r * 0.4f);
            // The gradient is centred in the upper part of the petals, going from the light colour
            // at alpha 230, through the mid colour at 200, to the dark colour at 60 at radius r.
            g2.setPaint(new RadialGradientPaint(new Point2D.Float(cx, cy - r * 0.3f), r, new float[]{0f, 0.6f, 1f},
                new Color[]{new Color(g[2].getRed(), g[2].getGreen(), g[2].getBlue(), 230), new Color(g[1].getRed(), g[1].getGreen(), g[1].getBlue(), 200), new Color(g[0].getRed(), g[0].getGreen(), g[0].getBlue(), 60)}));
            // Restoring the saved transform makes each rotation start from the unrotated state;
            // without it the rotations would add up.
            g2.fill(leaf); g2.setTransform(at);
        }
        // The Graphics2D is disposed because the image is finished; only the image is returned.
        g2.dispose(); return img;
    }
}
