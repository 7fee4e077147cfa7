/*
 * Draws the screens of an in-game phone (delivery shop, news feed, flashlight, photo gallery,
 * calculator and a snake game) with Java2D and handles their clicks while drawing. Each screen
 * method fills its own rectangle x, y, w, h, multiplies every layout length by k taken from ui.S,
 * then paints and tests hits in the same pass. State that must survive between frames lives in
 * fields: the delivery timer, the feed scroll, the thumbnail cache, the calculator registers and
 * the snake body. Money, purchase history, the flashlight flag and sounds are all reached through
 * ui.g.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RadialGradientPaint;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import javax.imageio.ImageIO;

/** Внутренний телефон (игра) */
final class Phone {
    // Доставка
    int deliveryItem; float deliveryT;

    // === Доставка ===
    private void delivery(Graphics2D g, Ui ui, float x, float y, float w, float h) {
        // Every length below is scaled by k, so the layout keeps its proportions at any size.
        float k = ui.S; g.setColor(new Color(0xF4F4F2)); g.fill(new Rectangle2D.Float(x, y, w, h));
        header(g, ui, x, y, w, "Подтёрочка.Доставка", Atlas.RED);
        // Rounds up, so 0.2 seconds left still shows as 1 second.
        if (deliveryT > 0) ui.textC(g, "Курьер в пути: " + (int) Math.ceil(deliveryT) + " c", x + w / 2, y + 150 * k, 18, 1, new Color(40, 40, 40));
        int[] ids = {0, 1, 10, 27, 37, 21, 31, 43};   // товары, доступные с доставкой
        for (int i = 0; i < ids.length; i++) {
            // Each id indexes Shop.ALL directly, so every id listed must exist there; rows are 66k
            // apart, leaving an 8k gap below each 58k card.
            Shop.Product p = Shop.ALL.get(ids[i]); float cy = y + 170 * k + i * 66 * k;
            g.setColor(Color.WHITE); g.fill(new RoundRectangle2D.Float(x + 12 * k, cy, w - 24 * k, 58 * k, 14 * k, 14 * k));
            g.drawImage(ui.label(p.id), (int) (x + 20 * k), (int) (cy + 6 * k), (int) (46 * k), (int) (46 * k), null);
            ui.textFit(g, p.name, x + 76 * k, cy + 26 * k, 13, 1, new Color(30, 30, 30), w - 200 * k);
            // The sum is computed before the string is joined, so a price of 150 prints as 249
            // with the delivery surcharge.
            ui.text(g, p.price + 99 + " ₽ с доставкой", x + 76 * k, cy + 46 * k, 12, 0, new Color(110, 110, 110));
            // The button is not drawn while a courier is on the way, so only one delivery can be
            // ordered at a time.
            if (deliveryT <= 0 && ui.button(g, x + w - 104 * k, cy + 11 * k, 84 * k, 36 * k, "Заказ", 2)) {
                if (ui.g.shop.money < p.price + 99) ui.toast("Доставка", "Не хватает денег");
                else {
                    ui.g.shop.money -= p.price + 99;
                    // Inserted at index 0 so the newest entry comes first in the history.
                    ui.g.shop.history.add(0, "−" + (p.price + 99) + " ₽ · доставка: " + p.name);
                    // Starts a 20-second countdown and remembers the item.
                    deliveryItem = p.id; deliveryT = 20; ui.g.synth.coin();
                }
            }
        }
    }

    /**
     * Keyed by file name; an entry is never removed, even when its file changes.
     */
    final HashMap<String, BufferedImage> thumbs = new HashMap<>();  // кэш миниатюр галереи

    // === Новости ===
    float scroll;       // прокрутка ленты

    private void news(Graphics2D g, Ui ui, float x, float y, float w, float h) {
        float k = ui.S; g.setColor(new Color(0xF6F6F6)); g.fill(new Rectangle2D.Float(x, y, w, h));
        header(g, ui, x, y, w, "Саратов 24", new Color(0x9C2A10));
        String[] heads = {"На площади зажгли ёлку с фиолетовой гирляндой", "Каток в парке открыт до полуночи",
            "Жители жалуются: Шлёпа занял все лавочки", "«Подтёрочка» снизила цены на прянники",
            "Синий плюшевый великан обнимает прохожих", "Во дворах заметили мужчину, который поднимает бровь",
            "Лифт на Чапаева снова работает", "Над Волгой видели фиолетовое сияние", "Синоптики: −14 и снег до выходных"};
        // The cards use the scroll value from before this frame's wheel input. The upper bound is
        // the feed height (9 × 90k) minus h plus 200k; when the feed is shorter than that, the
        // bound goes negative and the outer max pins scroll at 0.
        float cy = y + 128 * k - scroll; scroll = Math.max(0, Math.min(heads.length * 90 * k - h + 200 * k, scroll - ui.wheel * 40 * k));
        for (int i = 0; i < heads.length; i++) {
            // The hue drops by 0.07 per item, from 0.75 for the first card to 0.19 for the ninth.
            g.setColor(new Color(Color.HSBtoRGB(.75f - i * .07f, .45f, .85f)));
            g.fill(new RoundRectangle2D.Float(x + 14 * k, cy, 80 * k, 70 * k, 10 * k, 10 * k));
            ui.wrap(g, heads[i], x + 106 * k, cy + 22 * k, w - 124 * k, 13.5f, 1, new Color(30, 30, 30));
            // Minutes are not zero-padded: item 0 shows 8:10 and item 8 shows 16:50.
            ui.text(g, "18 декабря, " + (8 + i) + ":" + (10 + i * 5), x + 106 * k, cy + 64 * k, 11, 0, new Color(120, 120, 120));
            cy += 90 * k;
        }
    }

    // === Фонарик ===
    private void torch(Graphics2D g, Ui ui, float x, float y, float w, float h) {
        float k = ui.S; boolean on = ui.g.flashlight;
        // A dark base that the radial glow below brightens when the flashlight is on.
        g.setColor(on ? new Color(0x2A2A33) : new Color(0x0E0E12)); g.fill(new Rectangle2D.Float(x, y, w, h));
        if (on) {
            // The glow fades from a translucent warm white at the centre to fully transparent at
            // radius 0.8 w.
            g.setPaint(new RadialGradientPaint(new Point2D.Float(x + w / 2, y + h * .45f), w * .8f,
                new float[]{0, 1}, new Color[]{new Color(255, 250, 220, 120), new Color(255, 250, 220, 0)}));
            g.fill(new Rectangle2D.Float(x, y, w, h));
        }
        float cx = x + w / 2, cy = y + h * .45f;
        g.setColor(on ? new Color(0xFFF2B0) : new Color(0x3A3A44));   // корпус фонарика
        g.fill(new RoundRectangle2D.Float(cx - 50 * k, cy - 100 * k, 100 * k, 200 * k, 50 * k, 50 * k));
        g.setColor(on ? Color.WHITE : new Color(0x6A6A74));
        // The white lens sits near the top of the body when on and lower down in grey when off, so
        // its position shows the state.
        g.fill(new Ellipse2D.Float(cx - 30 * k, on ? cy - 90 * k : cy + 30 * k, 60 * k, 60 * k));     // линза
        ui.textC(g, on ? "Фонарик включён" : "Фонарик выключен", cx, cy + 160 * k, 18, 1, Color.WHITE);
        ui.textC(g, "свет падает туда, куда ты смотришь", cx, cy + 186 * k, 12.5f, 0, new Color(200, 200, 210));
        // Only a hit on the flashlight body toggles the flag; ui.clicked is cleared once the press
        // is handled.
        if (ui.hit(cx - 50 * k, cy - 100 * k, 100 * k, 200 * k)) { ui.clicked = false; ui.g.flashlight = !on; ui.g.synth.click(); }
    }

    private void gallery(Graphics2D g, Ui ui, float x, float y, float w, float h) {
        float k = ui.S; g.setColor(Color.BLACK); g.fill(new Rectangle2D.Float(x, y, w, h));
        header(g, ui, x, y, w, "Галерея", new Color(0x6A20C8));
        java.io.File dir = Plat.pictures();
        String[] fs = dir.list();
        // A missing folder (null list) and an empty one show the same hint.
        if (fs == null || fs.length == 0) { ui.wrap(g, "Пока нет фото. Открой «Камера» и сфотографируй двор — снимки появятся здесь.", x + 24 * k, y + 160 * k, w - 48 * k, 15, 0, Color.WHITE); return; }
        // Reverse order of the names, so the order only follows capture time if the names sort
        // that way.
        java.util.Arrays.sort(fs, java.util.Collections.reverseOrder());    // свежее первым
        float s = (w - 8 * k) / 3;   // иконки 3×N квадратами
        // With 3 columns, the 15-file cap gives five rows; the index maps to column i % 3 and row
        // i / 3, so i = 7 goes to column 1, row 2.
        for (int i = 0; i < fs.length && i < 15; i++) {   // не больше пяти рядов
            // Each thumbnail is decoded once per name. A file that fails to load (ImageIO.read
            // returns null for an unknown format, which then throws here) is cached as a 1×1 image
            // and never retried.
            BufferedImage t = thumbs.computeIfAbsent(fs[i], n -> {
                try {
                    BufferedImage src = ImageIO.read(new java.io.File(dir, n));
                    BufferedImage d = new BufferedImage(160, 160, BufferedImage.TYPE_INT_RGB);
                    Graphics2D gg = d.createGraphics(); Ui.hints(gg);
                    // Takes the central m×m square. For a 400×300 photo, m = 300 and source x runs
                    // from 50 to 350.
                    int m = Math.min(src.getWidth(), src.getHeight());   // обрезка по центру до квадрата
                    gg.drawImage(src, 0, 0, 160, 160, (src.getWidth() - m) / 2, (src.getHeight() - m) / 2,
                        (src.getWidth() + m) / 2, (src.getHeight() + m) / 2, null);
                    gg.dispose(); return d;
                } catch (Exception e) { return new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB); }
            });
            g.drawImage(t, (int) (x + 2 * k + i % 3 * (s + 2 * k)), (int) (y + 114 * k + i / 3 * (s + 2 * k)), (int) s, (int) s, null);
        }
        // The count covers all files, not just the 15 drawn.
        ui.text(g, fs.length + " фото", x + 20 * k, y + h - 40 * k, 13, 0, new Color(200, 200, 210));
    }

    // === Калькулятор ===
    String cDisp = "0"; double cAcc; char cOp; boolean cNew = true;

    private void calcApp(Graphics2D g, Ui ui, float x, float y, float w, float h) {
        float k = ui.S; g.setColor(Color.BLACK); g.fill(new Rectangle2D.Float(x, y, w, h));
        // Switches to a smaller font once the text is longer than 9 characters.
        ui.textR(g, cDisp, x + w - 24 * k, y + 250 * k, cDisp.length() > 9 ? 36 : 60, 0, Color.WHITE);
        String[][] keys = {{"C", "±", "%", "÷"}, {"7", "8", "9", "×"}, {"4", "5", "6", "−"}, {"1", "2", "3", "+"}, {"0", "", ",", "="}};
        float bw = (w - 50 * k) / 4;
        for (int r = 0; r < keys.length; r++) for (int c = 0; c < 4; c++) {
            String s = keys[r][c]; if (s.isEmpty()) continue;
            float bx = x + 10 * k + c * (bw + 10 * k), by = y + 290 * k + r * (bw + 8 * k);
            boolean op = c == 3, fn = r == 0 && c < 3;
            g.setColor(op ? new Color(0xFF9F0A) : fn ? new Color(0xA5A5A5) : new Color(0x333333));
            // The "0" key spans two columns plus the gap, and the empty cell after it is skipped.
            float bw2 = s.equals("0") ? bw * 2 + 10 * k : bw;
            g.fill(new RoundRectangle2D.Float(bx, by, bw2, bw, bw, bw));
            ui.textC(g, s, bx + bw2 / 2, by + bw / 2 + 9 * k, 24, 0, fn ? Color.BLACK : Color.WHITE);
            if (ui.hit(bx, by, bw2, bw)) { ui.clicked = false; cKey(s); ui.g.synth.click(); }
        }
    }

    private void cKey(String s) {
        // A digit starts a new number after an operator, after "=" or over a lone "0", and
        // otherwise appends.
        if (s.length() == 1 && Character.isDigit(s.charAt(0))) { cDisp = cNew || cDisp.equals("0") ? s : cDisp + s; cNew = false; return; }
        // If the display cannot be parsed, for example after the error text, v stays 0.
        double v = 0; try { v = Double.parseDouble(cDisp.replace(',', '.')); } catch (Exception ignored) {}
        switch (s) {
            case "C" -> { cDisp = "0"; cAcc = 0; cOp = 0; cNew = true; }
            // Works only on the text, so "0" becomes "-0".
            case "±" -> cDisp = cDisp.startsWith("-") ? cDisp.substring(1) : "-" + cDisp;
            case "%" -> { cDisp = fmtN(v / 100); cNew = true; }
            case "," -> { if (!cDisp.contains(",")) cDisp += ","; cNew = false; }
            default -> {   // операции и =
                // Applies the pending operator left to right, with no precedence. For 2 + 3 × 4 =,
                // "+" stores 2, "×" gives 5, and "=" gives 20.
                if (cOp != 0) switch (cOp) {
                    case '+' -> cAcc += v; case '−' -> cAcc -= v; case '×' -> cAcc *= v;
                    // Division by zero yields NaN, which fmtN shows as the error text.
                    case '÷' -> cAcc = v == 0 ? Double.NaN : cAcc / v;
                } else cAcc = v;
                // "=" clears the pending operator, so the next operator starts from the shown
                // value.
                cOp = s.equals("=") ? 0 : s.charAt(0); cDisp = fmtN(cAcc); cNew = true;
            }
        }
    }

    static String fmtN(double v) {
        if (Double.isNaN(v) || Double.isInfinite(v)) return "Ошибка";
        // Whole values under 1e12 print without a fraction, so 20.0 prints as 20.
        if (v == Math.rint(v) && Math.abs(v) < 1e12) return String.valueOf((long) v);
        // Rounds to 8 decimals with a comma separator: 0.1 + 0.2 prints as 0,3.
        return String.valueOf(Math.round(v * 1e8) / 1e8).replace('.', ',');
    }

    // === Змейка ===
    ArrayList<int[]> sn = new ArrayList<>();   // сегменты, голова первой
    /**
     * The applied direction (sdx, sdy) is kept separate from the requested one (ndx, ndy); the
     * request is only applied at the next step.
     */
    int sdx = 1, sdy, ndx = 1, ndy, fx = 10, fy = 8, sScore, sBest;
    float sStep;
    boolean sDead = true;

    void snakeTurn(int ndx, int ndy) {
        // Compared with the applied direction, so turning straight back into the neck is refused.
        if (ndx != -sdx || ndy != -sdy) { this.ndx = ndx; this.ndy = ndy; }   // разворот на месте запрещён
        // A key press while dead restarts the game; the reset then overwrites the requested
        // direction with rightward.
        if (sDead) snakeReset();
    }

    void snakeReset() {
        sn.clear();
        // Four segments at x = 6, 5, 4, 3 on row 10, head first, facing right.
        for (int i = 0; i < 4; i++) sn.add(new int[]{6 - i, 10});
        ndx = 1; sdx = 1; ndy = 0; sdy = 0;
        // The food starts at (12, 10), straight ahead of the head.
        sScore = 0; sDead = false; fx = 12; fy = 10;
    }

    private void snake(Graphics2D g, Ui ui, float x, float y, float w, float h, float dt) {
        float k = ui.S; int cols = 16, rows = 22;
        float cell = (w - 20 * k) / cols, ox = x + 10 * k, oy = y + 120 * k;
        g.setColor(new Color(0x0E1A10)); g.fill(new Rectangle2D.Float(x, y, w, h));
        ui.text(g, "Змейка · " + sScore + "  (рекорд " + sBest + ")", x + 20 * k, y + 98 * k, 16, 1, new Color(0x7FFF9A));
        g.setColor(new Color(0x14281A)); g.fill(new Rectangle2D.Float(ox, oy, cell * cols, cell * rows));
        if (!sDead) {
            sStep += dt;
            // Moves once every 0.12 s or so; sStep is reset to 0, so any time over the threshold
            // is dropped.
            if (sStep > .12f) {   // шаг змейки
                sStep = 0; sdx = ndx; sdy = ndy;
                int[] head = sn.get(0); int nx = head[0] + sdx, ny = head[1] + sdy;
                boolean hit = nx < 0 || ny < 0 || nx >= cols || ny >= rows;   // стена
                // Checked against every segment before the tail moves.
                for (int[] p : sn) if (p[0] == nx && p[1] == ny) hit = true;   // свой хвост
                if (hit) { sDead = true; sBest = Math.max(sBest, sScore); ui.g.synth.honk(); }
                else {
                    sn.add(0, new int[]{nx, ny});
                    // Eating keeps the tail, so the snake grows by one. New food is placed at
                    // random and may land on the body.
                    if (nx == fx && ny == fy) { sScore++; ui.g.synth.coin(); Random r = new Random(); fx = r.nextInt(cols); fy = r.nextInt(rows); }
                    else sn.remove(sn.size() - 1);
                }
            }
        }
        // Food and segments are inset by a small margin so neighbouring cells stay visibly apart.
        g.setColor(new Color(0xB066FF)); g.fill(new Ellipse2D.Float(ox + fx * cell + 2, oy + fy * cell + 2, cell - 4, cell - 4));
        for (int i = 0; i < sn.size(); i++) {
            int[] p = sn.get(i);
            g.setColor(i == 0 ? new Color(0x7FFF9A) : new Color(0x3FCF6A));
            g.fill(new RoundRectangle2D.Float(ox + p[0] * cell + 1, oy + p[1] * cell + 1, cell - 2, cell - 2, 6 * k, 6 * k));
        }
        // Shown over the board both before the first game and after a crash.
        if (sDead) ui.textC(g, "WASD / стрелки — начать", x + w / 2, oy + cell * rows / 2, 17, 1, Color.WHITE);
    }
}
