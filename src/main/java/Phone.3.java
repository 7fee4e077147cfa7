/*
 * Draws a phone overlay each frame. It slides the phone up from below using a cubic ease-out of
 * open, paints the body, and clips to the rounded screen. It then hands the screen to the launcher
 * or to the app named in app, and paints the status bar, home indicator, notch and equalizer on
 * top. draw also advances the per-frame timers: postCd always counts down, and a pending delivery
 * lands in the bag when deliveryT crosses zero, so draw must run every frame with that frame's dt.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.time.LocalTime;
import java.util.Random;

/** Телефон: лаунчер с иконками и приложения. */
final class Phone {
    /**
     * Null shows the launcher. Any other value is matched by the switch in draw, and a name with
     * no case leaves the screen black under the overlays.
     */
    String app = null;
    /**
     * Kept within 0..1 and grows by 5 per second, so the slide-in lasts 0.2 s.
     */
    float open = 0;           // плавное появление корпуса
    float scroll;
    boolean comments;
    int deliveryItem;         // id товара, который попадёт в сумку по истечении deliveryT
    float deliveryT;
    float postCd;

    void draw(Graphics2D g, Ui u, float dt) {
        float S = u.S;
        // For example, at open 0.5 ease gives 0.875, so the phone is still 0.125 * 0.6 * H below
        // y0.
        open = Math.min(1, open + dt * 5f);
        float w = 410 * S, h = 840 * S;
        float x = u.W - w - 90 * S, y0 = u.H / 2f - h / 2f;
        float y = y0 + (1 - ease(open)) * u.H * 0.6f;
        postCd -= dt;
        // deliveryT only drops while it is positive, so the delivery fires on the one frame it
        // crosses zero and not again until it is set positive.
        if (deliveryT > 0) {
            deliveryT -= dt;
            if (deliveryT <= 0) {
                // merge stores 1 for an item not yet in the bag and otherwise adds 1 to its count.
                u.g.shop.bag.merge(deliveryItem, 1, Integer::sum);
                u.toast("Курьер «Подтёрочки» у двери!", "Заказ в Сумке: " + Shop.byId(deliveryItem).name);
                u.g.synth.ding();
            }
        }
        // Shadow: the same rounded shape shifted down and to the right, drawn before the body.
        g.setColor(new Color(0, 0, 0, 120));
        g.fill(new RoundRectangle2D.Float(x + 10 * S, y + 16 * S, w, h, 64 * S, 64 * S));
        g.setPaint(new GradientPaint(x, y, new Color(0x3A3340), x + w, y + h, new Color(0x141118)));
        g.fill(new RoundRectangle2D.Float(x, y, w, h, 64 * S, 64 * S));
        g.setColor(new Color(255, 255, 255, 40));
        g.setStroke(new BasicStroke(2 * S));
        g.draw(new RoundRectangle2D.Float(x + 1, y + 1, w - 2, h - 2, 64 * S, 64 * S));
        g.setStroke(new BasicStroke(1));
        // экран
        float sx = x + 14 * S, sy = y + 14 * S, sw = w - 28 * S, sh = h - 28 * S;
        RoundRectangle2D.Float screen = new RoundRectangle2D.Float(sx, sy, sw, sh, 52 * S, 52 * S);
        // The previous clip is saved and then intersected with the screen, so app content cannot
        // spill past the rounded corners. It is restored before the notch, which must overlap the
        // screen edge.
        Shape clip = g.getClip();
        g.clip(screen);
        g.setColor(Color.BLACK);
        g.fill(screen);
        if (app == null) home(g, u, sx, sy, sw, sh);
        else switch (app) {
            case "ВайбТок" -> vaibtok(g, u, sx, sy, sw, sh, dt);
            case "Vaibify" -> vaibify(g, u, sx, sy, sw, sh);
            case "Вайббанк" -> bank(g, u, sx, sy, sw, sh);
            case "Карта" -> map(g, u, sx, sy, sw, sh);
            case "Сумка" -> bag(g, u, sx, sy, sw, sh);
            case "Заметки" -> notes(g, u, sx, sy, sw, sh);
            case "Погода" -> weather(g, u, sx, sy, sw, sh);
            case "Камера" -> camera(g, u, sx, sy, sw, sh);
            case "Сообщения" -> messages(g, u, sx, sy, sw, sh, dt);
            case "Такси" -> taxi(g, u, sx, sy, sw, sh);
            case "Доставка" -> delivery(g, u, sx, sy, sw, sh);
            case "Новости" -> news(g, u, sx, sy, sw, sh);
            case "Фонарик" -> torch(g, u, sx, sy, sw, sh);
            case "Галерея" -> gallery(g, u, sx, sy, sw, sh);
            case "Калькулятор" -> calcApp(g, u, sx, sy, sw, sh);
            case "Змейка" -> snake(g, u, sx, sy, sw, sh, dt);
            case "Компас" -> compass(g, u, sx, sy, sw, sh);
            case "Звонки" -> calls(g, u, sx, sy, sw, sh, dt);
        }
        // статус-бар поверх
        statusBar(g, u, sx, sy, sw, app != null && app.equals("ВайбТок"));
        // home-индикатор
        g.setColor(new Color(255, 255, 255, 200));
        g.fill(new RoundRectangle2D.Float(sx + sw / 2 - 60 * S, sy + sh - 16 * S, 120 * S, 5 * S, 5 * S, 5 * S));
        // The tap zone (180 by 34, centred at the bottom) is checked after the app has drawn. A
        // hit returns to the launcher and clears u.clicked, as home does after an icon tap.
        if (app != null && u.hit(sx + sw / 2 - 90 * S, sy + sh - 34 * S, 180 * S, 34 * S)) {
            app = null;
            u.clicked = false;
            u.g.synth.click();
        }
        g.setClip(clip);
        // чёлка
        g.setColor(Color.BLACK);
        g.fill(new RoundRectangle2D.Float(x + w / 2 - 58 * S, y + 26 * S, 116 * S, 32 * S, 32 * S, 32 * S));
        // эквалайзер плеера
        if (u.g.synth.playing) {
            // Only bands 0, 4, 8 and 12 are used. A band value of 0.5 gives a bar (3 + 7) * S
            // tall.
            u.g.synth.bands(bands);
            for (int i = 0; i < 4; i++) {
                float b = (3 + bands[i * 4] * 14) * S;
                g.setColor(Ui.PURPLE);
                g.fill(new RoundRectangle2D.Float(x + w / 2 + 24 * S + i * 6 * S, y + 42 * S - b / 2, 3.5f * S, b, 3 * S, 3 * S));
            }
        }
        u.textC(g, "M — убрать телефон", x + w / 2, y + h + 30 * S, 14, 0, new Color(230, 220, 255, 170));
    }

    /**
     * Filled by synth.bands and reused across frames.
     */
    final float[] bands = new float[24];

    /** ease-out кубика — плавное появление. */
    static float ease(float t) {
        // ease(0) = 0, ease(1) = 1 and ease(0.5) = 0.875: fast at the start and slowing to a stop.
        return 1 - (float) Math.pow(1 - t, 3);
    }

    private void statusBar(Graphics2D g, Ui u, float sx, float sy, float sw, boolean dark) {
        float S = u.S;
        java.time.LocalTime t = java.time.LocalTime.now();
        Color c = Color.WHITE;
        u.text(g, String.format("%02d:%02d", t.getHour(), t.getMinute()), sx + 34 * S, sy + 34 * S, 15, 1, c);
        u.textR(g, "4G", sx + sw - 70 * S, sy + 34 * S, 13, 1, c);
        g.setColor(c);
        // Battery outline; the fill inside is a fixed 20 of the 30 width.
        g.draw(new RoundRectangle2D.Float(sx + sw - 62 * S, sy + 22 * S, 30 * S, 14 * S, 5 * S, 5 * S));
        g.fill(new RoundRectangle2D.Float(sx + sw - 60 * S, sy + 24 * S, 20 * S, 10 * S, 3 * S, 3 * S));
    }

    private void home(Graphics2D g, Ui u, float sx, float sy, float sw, float sh) {
        float S = u.S;
        // обои — фиолетовый градиент + падающие звёзды
        g.setPaint(new GradientPaint(sx, sy, new Color(0x3B1170), sx, sy + sh, new Color(0x0B0420)));
        g.fill(new Rectangle2D.Float(sx, sy, sw, sh));
        // The fixed seed replays the same random sequence each frame, so the 60 stars keep their
        // places and only drift with time. Changing the number or order of the r calls moves every
        // star.
        Random r = new Random(3);
        for (int i = 0; i < 60; i++) {
            float stx = r.nextFloat() * sw, sty = r.nextFloat() * sh + u.g.time * (20 + r.nextFloat() * 30) * S;
            // Each star falls at its own speed of 20 to 50 times S per unit of time and wraps back
            // to the top by modulo sh.
            sty %= sh;
            float sz = (1 + r.nextFloat() * 2.5f) * S;
            g.setColor(new Color(255, 255, 255, 60 + r.nextInt(120)));
            g.fill(new Ellipse2D.Float(sx + stx, sy + sty, sz, sz));
        }
        // часы
        LocalTime t = LocalTime.now();
        g.setFont(u.font(84 * S, 1, "Segoe UI Light"));
        g.setColor(Color.WHITE);
        String ts = String.format("%02d:%02d", t.getHour(), t.getMinute());
        g.drawString(ts, sx + sw / 2 - g.getFontMetrics().stringWidth(ts) / 2f, sy + 160 * S);
        u.textC(g, "суббота, 18 декабря 2021", sx + sw / 2, sy + 192 * S, 16, 0, new Color(230, 220, 255));
        // сетка иконок
        float iz = 62 * S, gap = (sw - 4 * iz) / 5f;
        for (int i = 0; i < APPS.length; i++) {
            // Index i maps to column i % 4 and row i / 4. The tapped APPS[i] becomes app, so it
            // must match a case in draw.
            float ix = sx + gap + (i % 4) * (iz + gap);
            float iy = sy + 222 * S + (i / 4) * (iz + 38 * S);
            appIcon(g, u, i, ix, iy, iz);
            u.textC(g, APPS[i], ix + iz / 2, iy + iz + 20 * S, 12.5f, 0, Color.WHITE);
            if (u.hit(ix, iy, iz, iz)) {
                app = APPS[i];
                u.clicked = false;
                u.g.synth.click();
                // Resets per-app view state so the newly opened app starts at the top with
                // comments closed.
                scroll = 0;
                comments = false;
            }
        }
        // виджет-плеер
        float py = sy + sh - 104 * S;
        g.setColor(new Color(255, 255, 255, 30));
        g.fill(new RoundRectangle2D.Float(sx + 22 * S, py, sw - 44 * S, 86 * S, 26 * S, 26 * S));
        u.cover(g, u.g.synth.cur, sx + 34 * S, py + 12 * S, 62 * S);
        u.textFit(g, u.g.synth.track().title, sx + 108 * S, py + 40 * S, 15, 1, Color.WHITE, sw - 200 * S);
        u.text(g, u.g.synth.playing ? "сейчас играет" : "на паузе", sx + 108 * S, py + 62 * S, 12, 0, new Color(220, 210, 240));
        // A tap anywhere on the widget toggles playback, not only on the cover.
        if (u.hit(sx + 22 * S, py, sw - 44 * S, 86 * S)) {
            u.g.synth.toggle();
            u.clicked = false;
        }
    }

}
