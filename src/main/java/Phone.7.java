/*
 * Draws the screens of an in-game phone (music player, bank card and history, city map, bag) into
 * a Graphics2D, plus a falling-snow effect. Each screen method receives its screen rectangle and
 * the Ui, reads game state through ui.g, and draws and handles clicks in a single pass, so a press
 * changes game state while the frame is still being painted. All layout offsets are multiplied by
 * ui.S so the screens scale together. Only two values outlive a frame: scroll for the bag list and
 * mapZoom for the map.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BiFunction;

import org.joml.Vector3f;

/**
 * One instance holds the per-phone scroll and zoom state between frames; the screen methods are
 * private.
 */
final class Phone {
    float scroll = 0;

    /* ---------- приложения ---------- */

    private void snow(Graphics2D d, float x, float y, float w, float h, float t, Random r, float k) {
        // Each flake takes four nextFloat calls and one nextInt from r in a fixed order, so the
        // same sequence from r reproduces the same flakes and only t moves them.
        for (int i = 0; i < 70; i++) {
            float sx = r.nextFloat() * w, sp = 30 + r.nextFloat() * 50, sz = (1.5f + r.nextFloat() * 3) * k;
            // The fall offset grows with t and wraps with % h, so a flake leaving the bottom
            // reappears at the top; e.g. h=400, start 100, sp=50, k=1, t=2 gives
            // (100+100)%400=200.
            float sy = (r.nextFloat() * h + t * sp * k) % h;
            d.setColor(new Color(255, 255, 255, 120 + r.nextInt(120)));
            // Horizontal sway of up to 6*k pixels uses sin(t+i), so neighbouring flakes swing out
            // of phase.
            d.fill(new Ellipse2D.Float(x + sx + (float) Math.sin(t + i) * 6 * k, y + sy, sz, sz));
        }
    }

    private void vaibify(Graphics2D d, Ui ui, float x, float y, float w, float h) {
        float s = ui.S;
        Synth m = ui.g.synth;
        // The background fades from the current track's c1 colour to the app background over the
        // top 70% of the height.
        d.setPaint(new GradientPaint(x, y, new Color(m.track().c1), x, y + h * 0.7f, Ui.BG));
        d.fill(new Rectangle2D.Float(x, y, w, h));
        ui.text(d, "Vaibify", x + 26 * s, y + 96 * s, 26, 1, Color.WHITE);

        // The cover is a square spanning the width minus 40*s margins, and everything below is
        // laid out from its bottom edge.
        float cs = w - 80 * s;
        ui.cover(d, m.cur, x + 40 * s, y + 130 * s, cs);

        float ty = y + 130 * s + cs + 44 * s;
        ui.textFit(d, m.track().title, x + 30 * s, ty, 22, 1, Color.WHITE, w - 60 * s);
        ui.text(d, m.track().artist, x + 30 * s, ty + 26 * s, 14, 0, new Color(180, 180, 190));

        // прогресс
        float frac = Math.min(1f, m.position() / m.track().seconds());
        d.setColor(new Color(255, 255, 255, 50));
        d.fill(new RoundRectangle2D.Float(x + 30 * s, ty + 50 * s, w - 60 * s, 4 * s, 4 * s, 4 * s));
        d.setColor(Color.WHITE);
        d.fill(new RoundRectangle2D.Float(x + 30 * s, ty + 50 * s, (w - 60 * s) * frac, 4 * s, 4 * s, 4 * s));
        // The hit band is 24*s tall around the 4*s bar, and the seek fraction is the pointer's
        // offset along the bar over its width; clearing ui.clicked afterwards treats the click as
        // consumed.
        if (ui.hit(x + 30 * s, ty + 40 * s, w - 60 * s, 24 * s)) { m.seek((ui.mx - x - 30 * s) / (w - 60 * s)); ui.clicked = false; }

        float by = ty + 110 * s;
        float cx = x + w / 2;
        if (ui.iconBtn(d, cx - 110 * s, by - 22 * s, 44 * s, "prev")) m.prev();
        d.setColor(Color.WHITE);
        d.fill(new Ellipse2D.Float(cx - 32 * s, by - 32 * s, 64 * s, 64 * s));
        d.setColor(Color.BLACK);
        // The icon shows the current state: two bars while playing, a triangle while paused.
        if (m.playing) {
            d.fill(new Rectangle2D.Float(cx - 10 * s, by - 13 * s, 7 * s, 26 * s));
            d.fill(new Rectangle2D.Float(cx + 3 * s, by - 13 * s, 7 * s, 26 * s));
        } else {
            Path2D t = new Path2D.Float();
            t.moveTo(cx - 8 * s, by - 14 * s); t.lineTo(cx + 15 * s, by); t.lineTo(cx - 8 * s, by + 14 * s); t.closePath();
            d.fill(t);
        }
        // The hit test runs after the icon is drawn, so a toggle only shows in the icon on the
        // next frame.
        if (ui.hit(cx - 32 * s, by - 32 * s, 64 * s, 64 * s)) { m.toggle(); ui.clicked = false; }
        if (ui.iconBtn(d, cx + 66 * s, by - 22 * s, 44 * s, "next")) m.next();

        if (ui.button(d, x + 40 * s, by + 60 * s, w - 80 * s, 46 * s, "Открыть полный плеер · Q", 1))
            ui.g.playerOpen = true;
    }

    /**
     * Draws a decorative card, the balance from shop.money and as much of shop.history as fits.
     */
    private void bank(Graphics2D d, Ui ui, float x, float y, float w, float h) {
        float s = ui.S;
        d.setColor(new Color(0x0E0A18));
        d.fill(new Rectangle2D.Float(x, y, w, h));
        ui.text(d, "Вайббанк", x + 26 * s, y + 96 * s, 26, 1, Color.WHITE);
        float cx = x + 24 * s, cy = y + 120 * s, cw = w - 48 * s, ch = 200 * s;
        d.setPaint(new GradientPaint(cx, cy, new Color(0xA855F7), cx + cw, cy + ch, new Color(0x2A0B55)));
        d.fill(new RoundRectangle2D.Float(cx, cy, cw, ch, 26 * s, 26 * s));
        d.setColor(new Color(255, 255, 255, 30));
        d.fill(new Ellipse2D.Float(cx + cw * 0.5f, cy - ch * 0.3f, cw, cw));
        ui.text(d, "VAIBBANK", cx + 22 * s, cy + 40 * s, 18, 1, Color.WHITE);
        ui.text(d, "•••• •••• •••• 2021", cx + 22 * s, cy + 120 * s, 20, 1, Color.WHITE);
        ui.text(d, "ИГРОК ВАЙБИКОВ", cx + 22 * s, cy + 170 * s, 14, 1, new Color(255, 255, 255, 200));
        d.setColor(new Color(0xFFD21F));
        d.fill(new RoundRectangle2D.Float(cx + 22 * s, cy + 56 * s, 44 * s, 32 * s, 6 * s, 6 * s));

        ui.text(d, "Баланс", x + 26 * s, cy + ch + 46 * s, 15, 0, new Color(180, 170, 200));
        ui.text(d, ui.g.shop.money + " ₽", x + 26 * s, cy + ch + 90 * s, 40, 1, Color.WHITE);

        ui.text(d, "История", x + 26 * s, cy + ch + 140 * s, 17, 1, Color.WHITE);
        float ty = cy + ch + 176 * s;
        if (ui.g.shop.history.isEmpty()) ui.text(d, "Операций пока нет", x + 26 * s, ty, 14, 0, new Color(150, 140, 170));
        for (String hh : ui.g.shop.history) {
            // Stops once the next line would fall within 40*s of the bottom, so longer histories
            // are cut, not scrolled.
            if (ty > y + h - 40 * s) break;
            // Entries starting with "+" are drawn green, all others light.
            ui.textFit(d, hh, x + 26 * s, ty, 13.5f, 0, hh.startsWith("+") ? new Color(0x5EE38A) : new Color(230, 220, 240), w - 52 * s);
            ty += 30 * s;
        }
    }

    /**
     * Map zoom factor kept between frames, clamped to 1..4.
     */
    float mapZoom = 1f;

    private void map(Graphics2D d, Ui ui, float x, float y, float w, float h) {
        float s = ui.S;
        d.setColor(new Color(0xE9EDF5));
        d.fill(new Rectangle2D.Float(x, y, w, h));
        // Each wheel step changes zoom by 0.25 before clamping.
        mapZoom = Math.max(1f, Math.min(4f, mapZoom + ui.wheel * 0.25f));
        // The centre point is the home entrance when interior is 2, the last used door's outside
        // point when inside, otherwise the player's position.
        boolean center = ui.g.interior == 2;
        float wx0 = center ? ui.g.world.homeEntrance.x : (ui.g.inside ? ui.g.world.doors.get(ui.g.lastDoor).out.x : ui.g.pos.x);
        // The +8 on the door's z matches where the door labels are placed below.
        float wz0 = center ? ui.g.world.homeEntrance.z : (ui.g.inside ? ui.g.world.doors.get(ui.g.lastDoor).out.z + 8 : ui.g.pos.z);
        // At zoom 1 a 1040-unit world span fits the width minus 20*s; e.g. w=400, s=1 gives about
        // 0.365 px per unit, and zoom 2 doubles it.
        float scale = (w - 20 * s) / 1040f * mapZoom;
        // At zoom 1 the map is centred on the world origin; only when zoomed does it follow the
        // centre point.
        float worldCx = mapZoom > 1 ? wx0 : 0;
        float worldCz = mapZoom > 1 ? wz0 : 0;
        float ox = x + w / 2, oz = y + 110 * s + (h - 170 * s) / 2;
        // Converts a world (x, z) pair to screen coordinates relative to the map area's centre.
        BiFunction<Float, Float, float[]> scr = (wx, wz) -> new float[]{ox + (wx - worldCx) * scale, oz + (wz - worldCz) * scale};
        Shape clip0 = d.getClip();
        // Drawing is clipped to the band between the 110*s header and the 60*s footer; the
        // original clip is restored before the header is drawn.
        d.clip(new Rectangle2D.Float(x, y + 110 * s, w, h - 170 * s));
        d.setColor(new Color(0xDFE4EE));
        float[] q = scr.apply(World.XS[0] - 10, World.ZS[0] - 10);
        d.fill(new Rectangle2D.Float(q[0], q[1], (World.XS[World.XS.length - 1] - World.XS[0] + 20) * scale, (290 - World.ZS[0] + 10) * scale));
        d.setColor(new Color(0x7FA8D8));
        float[] hz = scr.apply(-700f, 290f);
        d.fill(new Rectangle2D.Float(hz[0], hz[1], 1400 * scale, 400 * scale));
        float[] rd = scr.apply(52f, 290f);
        d.setColor(new Color(0x666670));
        d.fill(new Rectangle2D.Float(rd[0], rd[1], 16 * scale, 400 * scale));
        // дом
        float[] home = scr.apply(ui.g.world.homeEntrance.x, ui.g.world.homeEntrance.z);
        d.setColor(new Color(0xFF2D75));
        d.fill(new RoundRectangle2D.Float(home[0] - 5 * s, home[1] - 5 * s, 10 * s, 10 * s, 3 * s, 3 * s));
        ui.textC(d, "дом", home[0], home[1] - 8 * s, 9, 1, new Color(0xFF2D75));
        // дороги
        d.setColor(new Color(0x5A5F6B));
        d.setStroke(new BasicStroke(Math.max(2f, 8 * scale)));
        for (float gx : World.XS) {
            float[] a = scr.apply(gx, World.ZS[0] - 4), b = scr.apply(gx, World.ZS[World.ZS.length - 1] + 4);
            d.draw(new Line2D.Float(a[0], a[1], b[0], b[1]));
        }
        for (float gz : World.ZS) {
            float[] a = scr.apply(World.XS[0] - 4, gz), b = scr.apply(World.XS[World.XS.length - 1] + 4, gz);
            d.draw(new Line2D.Float(a[0], a[1], b[0], b[1]));
        }
        d.setStroke(new BasicStroke(1));
        Color[] bCol = {new Color(0xB39DDB), Atlas.RED, new Color(0x6F8FD6), new Color(0x9FC9EF)};
        // Each rect is {x, z, angle, width, depth, kind}; kind indexes bCol, and kind 3 is drawn
        // as an ellipse.
        for (float[] bb : ui.g.world.mapRects) {
            float[] p = scr.apply(bb[0], bb[1]);
            // The transform is saved and restored per rect so one rotation does not carry into the
            // next.
            AffineTransform t = d.getTransform();
            d.rotate(-bb[2], p[0], p[1]);
            d.setColor(bCol[(int) bb[5]]);
            if (bb[5] == 3) d.fill(new Ellipse2D.Float(p[0] - bb[3] / 2 * scale, p[1] - bb[4] / 2 * scale, bb[3] * scale, bb[4] * scale));
            else d.fill(new RoundRectangle2D.Float(p[0] - bb[3] / 2 * scale, p[1] - bb[4] / 2 * scale, bb[3] * scale, bb[4] * scale, 3, 3));
            d.setTransform(t);
        }
        // двери «Подтёрочки»
        for (World.Door dr : ui.g.world.doors) {
            float[] p = scr.apply(dr.out.x, dr.out.z + 8);
            ui.textC(d, "Подтёрочка", p[0], p[1] + 4 * s, 9.5f, 1, Color.WHITE);
        }
        // киоски
        for (Vector3fRef kk : kioskRefs(ui)) {
            float[] p = scr.apply(kk.x, kk.z);
            d.setColor(new Color(0xFFA020));
            d.fill(new Ellipse2D.Float(p[0] - 4 * s, p[1] - 4 * s, 8 * s, 8 * s));
        }
        float[] pp = scr.apply(0f, 108f);
        d.setColor(new Color(0x1F9E3A));
        d.fill(new Ellipse2D.Float(pp[0] - 5 * s, pp[1] - 5 * s, 10 * s, 10 * s));
        // ромбы и коты
        for (int i = 0; i < ui.g.world.orbs.size(); i++) {
            // Collected orbs are skipped; orbTaken is indexed in step with world.orbs.
            if (ui.g.orbTaken[i]) continue;
            float[] p = scr.apply(ui.g.world.orbs.get(i).x, ui.g.world.orbs.get(i).z);
            d.setColor(Ui.PURPLE);
            ui.diamond(d, p[0], p[1], 4 * s);
        }
        for (Cat c : ui.g.floppas) {
            if (c.inside) continue;
            float[] p = scr.apply(c.pos.x, c.pos.z);
            d.setColor(new Color(0xD9822B));
            d.fill(new Ellipse2D.Float(p[0] - 3 * s, p[1] - 3 * s, 6 * s, 6 * s));
        }
        // машины
        for (Npc.Car car : ui.g.npc.cars) {
            float[] p = scr.apply(car.pos.x, car.pos.z);
            d.setColor(new Color(0x333333));
            d.fill(new Rectangle2D.Float(p[0] - 2 * s, p[1] - 2 * s, 4 * s, 4 * s));
        }
        // стрелка игрока
        float[] me = scr.apply(wx0, wz0);
        AffineTransform t = d.getTransform();
        // The arrow points up before rotation and is turned by the player's yaw, offset by pi.
        d.rotate(-ui.g.yaw + Math.PI, me[0], me[1]);
        Path2D arrow = new Path2D.Float();
        arrow.moveTo(me[0], me[1] - 10 * s); arrow.lineTo(me[0] + 7 * s, me[1] + 8 * s);
        arrow.lineTo(me[0], me[1] + 4 * s); arrow.lineTo(me[0] - 7 * s, me[1] + 8 * s); arrow.closePath();
        d.setColor(new Color(0xFF2D75));
        d.fill(arrow);
        d.setTransform(t);
        d.setClip(clip0);
        header(d, ui, x, y, w, "Карта · Саратов", new Color(0x2BB673));
        ui.textC(d, ui.g.inside ? "Вы в «Подтёрочке»" : "колесо — масштаб · рыжие точки — Шлёпы · ромбы — кристаллы", x + w / 2, y + h - 40 * s, 11.5f, 0, new Color(60, 60, 70));
    }

    /** Точка на карте: координаты x и z. */
    static final class Vector3fRef {
        float x, z;

        Vector3fRef(float x, float z) { this.x = x; this.z = z; }
    }

    /**
     * Builds a fresh list of kiosk positions on every call, keeping only x and z.
     */
    private List<Vector3fRef> kioskRefs(Ui ui) {
        List<Vector3fRef> list = new ArrayList<>();
        for (Vector3f k : ui.g.world.kiosks) list.add(new Vector3fRef(k.x, k.z));
        return list;
    }

    private void bag(Graphics2D d, Ui ui, float x, float y, float w, float h) {
        float s = ui.S;
        d.setColor(new Color(0xF4F4F2));
        d.fill(new Rectangle2D.Float(x, y, w, h));
        header(d, ui, x, y, w, "Сумка", Atlas.RED);
        // The row offset uses scroll before this frame's wheel input is applied, so scrolling
        // shows up one frame later.
        float py = y + 130 * s - scroll;
        // scroll never goes below zero.
        scroll = Math.max(0, scroll - ui.wheel * 40 * s);
        if (ui.g.shop.bag.isEmpty())
            ui.wrap(d, "Пусто. Сходи в «Подтёрочку» через дорогу или к ларьку с шаурмой.", x + 26 * s, py + 20 * s, w - 52 * s, 15, 0, new Color(100, 100, 100));
        Shape c0 = d.getClip();
        d.clip(new Rectangle2D.Float(x, y + 110 * s, w, h - 150 * s));
        // Iterating a copy of the entries lets shop.use change the bag during the loop without
        // disturbing the iteration.
        for (Map.Entry<Integer, Integer> e : new ArrayList<>(ui.g.shop.bag.entrySet())) {
            Shop.Product pr = Shop.byId(e.getKey());
            d.setColor(Color.WHITE);
            d.fill(new RoundRectangle2D.Float(x + 14 * s, py, w - 28 * s, 70 * s, 16 * s, 16 * s));
            // иконка
            if (pr.id < 1000) d.drawImage(ui.label(pr.id), (int) (x + 24 * s), (int) (py + 10 * s), (int) (50 * s), (int) (50 * s), null);
            else {
                d.setColor(new Color(0xE8C48A));
                d.fill(new RoundRectangle2D.Float(x + 34 * s, py + 10 * s, 30 * s, 50 * s, 20 * s, 20 * s));
            }
            ui.textFit(d, pr.name, x + 86 * s, py + 30 * s, 14, 1, new Color(30, 30, 30), w - 210 * s);
            ui.text(d, "× " + e.getValue(), x + 86 * s, py + 52 * s, 13, 0, new Color(110, 110, 110));
            if (ui.button(d, x + w - 112 * s, py + 16 * s, 88 * s, 38 * s, pr.edible ? "Съесть" : "Исп.", 2)) {
                String msg = ui.g.shop.use(pr.id);
                // A null message means nothing happened, so the toast, sound and boost run only on
                // a successful use.
                if (msg != null) {
                    ui.toast(msg, "Сумка");
                    ui.g.synth.pop();
                    if (pr.id == 44) ui.g.auroraBoost = 1f;
                }
            }
            // Rows are 70*s tall cards spaced 80*s apart.
            py += 80 * s;
        }
        d.setClip(c0);
    }
}
