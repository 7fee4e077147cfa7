/*
 * Draws the character-select and main-menu screens and turns touch-button labels into changes on
 * the shared game object g. The drawing helpers dim, vignette, hgrad and breath do not paint
 * anything. They write colour and shape parameters into arrays on g (ovl, vigC, vigP, gradC,
 * gradX, puffP), and other code reads those arrays. Sizes and positions are scaled by S and placed
 * against the screen size W and H. The menu method runs each frame; it may hand off to the
 * changelog, then draws the item list and passes a clicked index to g.menuAction.
 */
import java.awt.Color;
import java.awt.Graphics2D;

final class Ui {
    final Vaibik g;
    int W, H;
    float S;
    boolean clicked;
    /**
     * menuPick selects an overlay on the main menu: 0 means none, 3 draws the server list, and any
     * other value draws the mode picker. Menu rows only react to clicks while menuPick is 0.
     * menuSel is the highlighted row, and hovering over a row moves it.
     */
    int menuPick = 0, menuSel = 0;
    static final Color PURPLE = new Color(11032055);
    static final Color PURPLE2 = new Color(8072447);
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
            g2.fill(new java.awt.geom.Ellipse2D.Float(dx, dy, 14 * S, 14 * S));
        }
        // Adding 6 before subtracting keeps the result non-negative: from index 0 it gives (0+5)%6
        // = 5.
        if (button(g2, x, y + 260 * S, 120 * S, 56 * S, "<", 0)) g.charIdx = (g.charIdx + 6 - 1) % 6;
        if (button(g2, x + 136 * S, y + 260 * S, 120 * S, 56 * S, ">", 0)) {
            g.charIdx = (g.charIdx + 1) % 6;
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
        if (!"2.0".equals(g.seenVersion)) {
            g.seenVersion = "2.0";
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
            g2.fill(new java.awt.geom.RoundRectangle2D.Float(bx, iy, bw, bh, 18 * S, 18 * S));
            if (sel) {
                g2.setPaint(new java.awt.GradientPaint(bx, 0, PURPLE2, bx + bw, 0, new Color(168, 85, 247, 0)));
                g2.fill(new java.awt.geom.RoundRectangle2D.Float(bx, iy, bw, bh, 18 * S, 18 * S));
                g2.setColor(Color.WHITE);
                g2.fill(new java.awt.geom.RoundRectangle2D.Float(bx, iy + 14 * S, 5 * S, bh - 28 * S, 4 * S, 4 * S));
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
}
