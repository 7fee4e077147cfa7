/*
 * Builds and draws a short-video feed. post captures the current frame into a new Video at the
 * head of the feed, rolls its view and like counts, pays a reward and starts a cooldown. overlay
 * and commentsSheet paint one video's interface and handle clicks on it. Every random choice they
 * draw comes from the video's seed, so the tint, sticker and fake comments stay the same on every
 * frame. The comments flag ties the parts together: the comment button sets it, the sheet's close
 * button or an outside click clears it, and post resets it.
 */
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Random;

final class Phone {

    /**
     * One feed entry; posted videos carry a captured frame in shot, and seed drives all per-video
     * random decoration.
     */
    static final class Video {
        String author, caption, music;
        int likes, comments, scene;
        boolean liked;
        BufferedImage shot;
        long seed;

        Video(String author, String caption, String music, int likes, int comments, int scene) {
            this.author = author;
            this.caption = caption;
            this.music = music;
            this.likes = likes;
            this.comments = comments;
            this.scene = scene;
            // Default seed follows from scene, e.g. scene 8 gives 616; post replaces it with a
            // random long.
            this.seed = scene * 77L;
        }
    }

    final ArrayList<Video> feed = new ArrayList<>();

    float vt = 0, vtTarget = 0;
    boolean comments;
    /**
     * Negative means no burst is running; liking a video sets it to 0.
     */
    float heartBurst = -1;
    /**
     * Seconds left before post accepts another video; post sets it to 25.
     */
    float postCd = 0;
    /**
     * Fixed seed, so the rolled counts and video seeds repeat in the same order on every run.
     */
    final Random rnd = new Random(5L);

    void post(Ui ui) {
        // While cooling down, only a toast is shown; the time is rounded up, so 3.2 reads as 4.
        if (postCd > 0) { ui.toast("ВайбТок", "Подожди " + (int) Math.ceil(postCd) + " c перед новым видео"); return; }
        BufferedImage shot = ui.g.grabFrame(480, 852);
        Video v = new Video("шлёпа_" + (2021 + feed.size()),
                "мой вайб во дворе #саратов #шлёпа #2021",
                ui.g.synth.track().artist + " — " + ui.g.synth.track().title, 0, 0, 8);
        v.shot = shot;
        v.seed = rnd.nextLong();
        // rolled ranges 800..24799 and is shown as the view count; likes divide it by 6..13, e.g.
        // 12000 / 8 = 1500 likes and 1500 / 25 = 60 comments.
        int rolled = 800 + rnd.nextInt(24000);
        int likes = rolled / (6 + rnd.nextInt(8));
        // The bonus raises the shown views and the payout only, since likes were already computed.
        if (ui.g.inside) { rolled += 3000; }
        v.likes = likes;
        v.comments = likes / 25;
        feed.add(0, v); // новое видео — сразу в ленту
        vt = 0;
        vtTarget = 0;
        this.comments = false;
        // Payout grows with views: 12000 views earn 60 + 171 = 231.
        int earn = 60 + rolled / 70;
        ui.g.shop.earn(earn, "ВайбТок: видео, " + rolled + " просмотров");
        ui.g.shop.postedVideo = true;
        ui.g.synth.coin();
        ui.toast("Видео опубликовано! " + rolled + " просмотров", "Монетизация ВайбТок: +" + earn + " ₽");
        postCd = 25f;
    }

    static final String[] STICKERS = {
            "ВАЙБ", "2021", "ЗИМА", "ЛОЛ", "ТОП", "ЖИЗА", "КРАСОТА", "ЭСТЕТИКА",
            "ВАУ", "МЕМ", "АХАХ", "ХОЧУ ТАК ЖЕ", "САРАТОВ", "ДВОР", "ШЛЁПА",
            "КРИНЖ", "ИМБА", "НОВЫЙ ГОД"};

    private void overlay(Graphics2D g, Ui ui, Video v, float x, float y, float w, float h) {
        float s = ui.S;
        // XOR with the constant gives overlay a random stream distinct from the comments sheet,
        // which seeds with v.seed directly; draw order must stay fixed or the decoration changes.
        Random r = new Random(v.seed ^ 0x5bd1e995L);
        // тонировка и стикеры поверх кадра
        Color tint = new Color(Color.HSBtoRGB(r.nextFloat(), 0.6f, 1f));
        g.setColor(new Color(tint.getRed(), tint.getGreen(), tint.getBlue(), 26 + r.nextInt(30)));
        g.fill(new Rectangle2D.Float(x, y, w, h));
        if (r.nextFloat() < 0.75f) {
            String st = STICKERS[r.nextInt(STICKERS.length)]
                    + (r.nextFloat() < 0.4f ? " #" + (1 + r.nextInt(99)) : "");
            AffineTransform at = g.getTransform();
            // Keeps the sticker's left edge between 30*s and w-190*s from the frame edge, leaving
            // room for its width and the right-hand column.
            float sx = x + 30 * s + r.nextFloat() * (w - 220 * s);
            float sy = y + 130 * s + r.nextFloat() * h * 0.35f;
            // Tilts the sticker by up to ±0.2 rad about its anchor; the saved transform is
            // restored afterwards so later drawing is not rotated.
            g.rotate((r.nextFloat() - 0.5f) * 0.4f, sx, sy);
            float fw = ui.tw(g, st, 16, 1) + 20 * s;
            g.setColor(r.nextBoolean() ? Color.WHITE : tint);
            g.fill(new RoundRectangle2D.Float(sx, sy - 22 * s, fw, 32 * s, 8 * s, 8 * s));
            ui.text(g, st, sx + 10 * s, sy, 16, 1, Color.BLACK);
            g.setTransform(at);
        }
        // затемнение — читабельность подписей и кнопок
        g.setPaint(new GradientPaint(0, y + h * 0.6f, new Color(0, 0, 0, 0), 0, y + h, new Color(0, 0, 0, 170)));
        g.fill(new Rectangle2D.Float(x, y + h * 0.6f, w, h * 0.4f));
        // правая колонка: аватар и кнопки
        float cx = x + w - 46 * s, cy = y + h * 0.42f;
        g.setColor(Color.WHITE);
        g.fill(new Ellipse2D.Float(cx - 24 * s, cy - 24 * s, 48 * s, 48 * s));
        // The avatar fill and face are clipped to a circle 2*s smaller than the white disc,
        // leaving a white ring; the old clip is put back right after.
        Shape clip = g.getClip();
        g.clip(new Ellipse2D.Float(cx - 22 * s, cy - 22 * s, 44 * s, 44 * s));
        g.setColor(new Color(0x6B4FA0));
        g.fill(new Rectangle2D.Float(cx - 22 * s, cy - 22 * s, 44 * s, 44 * s));
        Ui.floppaFace(g, cx, cy + 6 * s, 15 * s, 0);
        g.setClip(clip);
        g.setColor(new Color(0xFE2C55));
        g.fill(new Ellipse2D.Float(cx - 10 * s, cy + 16 * s, 20 * s, 20 * s));
        ui.textC(g, "+", cx, cy + 32 * s, 15, 1, Color.WHITE);
        float ly = cy + 76 * s;
        ui.icon(g, "heartF", cx, ly, 17 * s, v.liked ? new Color(0xFE2C55) : Color.WHITE);
        if (!v.liked) { g.setColor(Color.WHITE); }
        Path2D hp = heart(cx, ly, 17 * s);
        g.setColor(v.liked ? new Color(0xFE2C55) : Color.WHITE);
        g.fill(hp);
        ui.textC(g, fmt(v.likes), cx, ly + 36 * s, 13, 1, Color.WHITE);
        // Toggling the like adjusts the count by ±1 and clears ui.clicked so later checks in the
        // same frame, such as the sheet's outside-click test, do not act on this click.
        if (ui.hit(cx - 24 * s, ly - 24 * s, 48 * s, 48 * s)) {
            v.liked = !v.liked; v.likes += v.liked ? 1 : -1; ui.clicked = false; ui.g.synth.pop();
            if (v.liked) { heartBurst = 0; }
        }
        float cy2 = ly + 76 * s;
        g.setColor(Color.WHITE);
        g.fill(new Ellipse2D.Float(cx - 18 * s, cy2 - 16 * s, 36 * s, 30 * s));
        Path2D bubble = new Path2D.Float();
        bubble.moveTo(cx - 10 * s, cy2 + 10 * s); bubble.lineTo(cx - 16 * s, cy2 + 20 * s); bubble.lineTo(cx, cy2 + 12 * s);
        g.fill(bubble);
        g.setColor(Color.BLACK);
        for (int i = -1; i <= 1; i++) {
            g.fill(new Ellipse2D.Float(cx + i * 8 * s - 2.5f * s, cy2 - 3 * s, 5 * s, 5 * s));
        }
        ui.textC(g, fmt(v.comments), cx, cy2 + 40 * s, 13, 1, Color.WHITE);
        // Opening the sheet only sets the flag; the sheet itself is drawn by commentsSheet.
        if (ui.hit(cx - 24 * s, cy2 - 24 * s, 48 * s, 48 * s)) { comments = true; ui.clicked = false; }
        float sy2 = cy2 + 76 * s;
        Path2D share = new Path2D.Float();
        share.moveTo(cx + 16 * s, sy2); share.lineTo(cx - 2 * s, sy2 - 16 * s);
        share.lineTo(cx - 2 * s, sy2 - 7 * s);
        share.curveTo(cx - 18 * s, sy2 - 6 * s, cx - 20 * s, sy2 + 8 * s, cx - 18 * s, sy2 + 14 * s);
        share.curveTo(cx - 12 * s, sy2 + 4 * s, cx - 6 * s, sy2 + 4 * s, cx - 2 * s, sy2 + 5 * s);
        share.lineTo(cx - 2 * s, sy2 + 16 * s); share.closePath();
        g.setColor(Color.WHITE); g.fill(share);
        ui.textC(g, "Поделиться", cx, sy2 + 38 * s, 11, 1, Color.WHITE);
        // крутящийся диск с обложкой трека
        float dy = y + h - 60 * s;
        AffineTransform at2 = g.getTransform();
        // The disc turns 1.5 rad per unit of time around its own centre.
        g.rotate(ui.g.time * 1.5, cx, dy);
        g.setColor(new Color(0x222222));
        g.fill(new Ellipse2D.Float(cx - 22 * s, dy - 22 * s, 44 * s, 44 * s));
        ui.cover(g, ui.g.synth.cur, cx - 12 * s, dy - 12 * s, 24 * s);
        g.setTransform(at2);
        // подпись и бегущая строка с названием звука
        ui.text(g, "@" + v.author, x + 18 * s, y + h - 96 * s, 16, 1, Color.WHITE);
        ui.wrap(g, v.caption, x + 18 * s, y + h - 72 * s, w - 110 * s, 13.5f, 0, Color.WHITE);
        Shape mclip = g.getClip();
        g.clip(new Rectangle2D.Float(x + 40 * s, y + h - 34 * s, w - 150 * s, 24 * s));
        // Two copies of the title with a separator let the scroll wrap without a gap: the offset
        // runs from 0 up to mw, the width of one copy plus separator, then jumps back, and the
        // second copy then sits where the first began.
        String mt = v.music + "     ·     " + v.music;
        float mw = ui.tw(g, v.music + "     ·     ", 13, 0);
        ui.text(g, mt, x + 40 * s - ui.g.time * 40 * s % mw, y + h - 16 * s, 13, 0, Color.WHITE);
        g.setClip(mclip);
        ui.text(g, "♫", x + 18 * s, y + h - 16 * s, 14, 1, Color.WHITE);
    }

    /**
     * Two mirrored cubic curves run from the bottom tip at cy+sz to the top notch at cy-0.4*sz.
     */
    static Path2D heart(float cx, float cy, float sz) {
        Path2D p = new Path2D.Float();
        p.moveTo(cx, cy + sz);
        p.curveTo(cx - sz * 1.6f, cy - sz * 0.1f, cx - sz * 0.7f, cy - sz * 1.4f, cx, cy - sz * 0.4f);
        p.curveTo(cx + sz * 0.7f, cy - sz * 1.4f, cx + sz * 1.6f, cy - sz * 0.1f, cx, cy + sz);
        return p;
    }

    /**
     * Abbreviates with one decimal, e.g. 1500 gives 1.5K and 2300000 gives 2.3M; the decimal mark
     * follows the default locale.
     */
    static String fmt(int n) {
        return n >= 1000000 ? String.format("%.1fM", n / 1e6) : n >= 1000 ? String.format("%.1fK", n / 1e3) : String.valueOf(n);
    }

    /**
     * Dims the whole panel and slides a white sheet over its lower 60%; the extra 30*s of height
     * plus the rounded corners push the bottom corners off-panel.
     */
    private void commentsSheet(Graphics2D g, Ui ui, Video v, float px, float py, float pw, float ph) {
        float s = ui.S;
        g.setColor(new Color(0, 0, 0, 90));
        g.fill(new Rectangle2D.Float(px, py, pw, ph));
        float sh = ph * 0.6f, shy = py + ph * 0.4f;
        g.setColor(Color.WHITE);
        g.fill(new RoundRectangle2D.Float(px, shy, pw, sh + 30 * s, 26 * s, 26 * s));
        ui.textC(g, fmt(v.comments) + " комментариев", px + pw / 2, shy + 34 * s, 14, 1, Color.BLACK);
        if (ui.iconBtn(g, px + pw - 52 * s, shy + 10 * s, 36 * s, "close")) {
            comments = false;
        }
        // Seeding with v.seed regenerates the same names and comment texts each frame.
        Random r = new Random(v.seed);
        float ly = shy + 66 * s;
        // At most seven rows, 52*s apart; the loop stops early once a row would start below the
        // panel.
        for (int i = 0; i < 7 && ly < py + ph; i++, ly += 52 * s) {
            g.setColor(new Color(Color.HSBtoRGB(r.nextFloat(), 0.5f, 0.8f)));
            g.fill(new Ellipse2D.Float(px + 18 * s, ly, 34 * s, 34 * s));
            ui.text(g, "user" + (1000 + r.nextInt(9000)), px + 62 * s, ly + 12 * s, 12, 1, new Color(120, 120, 120));
            ui.text(g, COMMENTS[r.nextInt(COMMENTS.length)], px + 62 * s, ly + 31 * s, 14, 0, Color.BLACK);
        }
        // A click that no control consumed and that falls outside the sheet closes it.
        if (ui.clicked && !ui.hover(px, shy, pw, ph)) { comments = false; ui.clicked = false; }
    }
}
