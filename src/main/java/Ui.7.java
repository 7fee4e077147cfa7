/*
 * Draws the pause menu, settings panel and in-game HUD with Java2D, laying every element out from
 * the screen size W×H and the scale factor S. Each screen method both paints and handles input in
 * the same pass, reacting to the frame's click or drag as soon as its control is drawn. Chosen
 * options are written straight back into fields and methods of g. The fields below carry state
 * between frames: the pending interface scale, the drag target, the hint timer and the nickname
 * edit buffer.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.time.LocalTime;

// HUD and menus drawn with Java2D glass panels.
final class Ui {
    final Vaibik g;
    int W, H;
    /**
     * Multiplies every pixel size and offset, so a 380-wide button is 380*S on screen.
     */
    float S;                  // ui scale
    boolean clicked;          // a click happened this frame
    /**
     * Minus one means no slider is held; settings gives its sliders ids 100 to 106.
     */
    int dragId = -1;          // slider being dragged
    /**
     * Accumulates frame time in hud and is never reset here, so the control hint shows once per Ui
     * instance.
     */
    float hintT = 0;

    static final Color PURPLE = new Color(0xA855F7);

    /**
     * Set when the nickname button is pressed, with nickBuf seeded from the current nick.
     */
    boolean nickEdit;
    String nickBuf = "";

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
        else pendingScale = 0.8f + vals[6] * 0.8f;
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
}
