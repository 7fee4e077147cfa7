/*
 * Draws three phone screens (compass, calls, camera) into a given rectangle with Graphics2D, with
 * all sizes scaled by ui.S. Each method draws one frame and handles taps through ui.hit. A handled
 * tap sets ui.clicked to false so no other control acts on it. The calling and callT fields keep
 * the call screen's state between frames. The camera screen only shows lastPhoto and photoMsg and
 * raises ui.g.takePhoto when the shutter is tapped.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

final class Phone {

    /**
     * When set, this image is drawn scaled to the screen width with its aspect ratio kept; when
     * null, the camera screen shows a hint instead.
     */
    BufferedImage lastPhoto;
    String photoMsg = "";

    // ---- КОМПАС (повёрнут по yaw) ----
    private void compass(Graphics2D g2, Ui ui, float x, float y, float w, float h) {
        float s = ui.S;
        g2.setColor(Color.BLACK);
        g2.fill(new Rectangle2D.Float(x, y, w, h));
        float cx = x + w / 2, cy = y + h * 0.42f, r = w * 0.38f;

        // кольцо (поворачивается)
        AffineTransform t = g2.getTransform();
        // Rotates by yaw minus PI around the dial centre, so the ring and its letters turn
        // together. The transform saved above is restored afterwards, which keeps the pointer and
        // text upright.
        g2.rotate(ui.g.yaw - Math.PI, cx, cy);
        g2.setColor(new Color(0x2A2A30));
        g2.fill(new Ellipse2D.Float(cx - r, cy - r, r * 2, r * 2));
        // Before rotation the letters sit at quarter turns, with index 0 at the top; that letter
        // is drawn in red.
        String[] dirs = {"С", "В", "Ю", "З"};
        for (int i = 0; i < 4; i++) {
            double a = i * Math.PI / 2;
            ui.textC(g2, dirs[i], cx + (float) Math.sin(a) * r * 0.8f,
                cy - (float) Math.cos(a) * r * 0.8f + 8 * s, 22f, Font.BOLD, i == 0 ? new Color(0xFF4040) : Color.WHITE);
        }
        // Draws 72 ticks 5° apart; every sixth one (every 30°) is brighter.
        for (int i = 0; i < 72; i++) {
            double a = i * Math.PI / 36;
            g2.setColor(new Color(255, 255, 255, i % 6 == 0 ? 220 : 90));
            g2.draw(new Line2D.Float(cx + (float) Math.sin(a) * r * 0.92f, cy - (float) Math.cos(a) * r * 0.92f,
                cx + (float) Math.sin(a) * r, cy - (float) Math.cos(a) * r));
        }
        g2.setTransform(t);

        // стрелка (неподвижная — указатель)
        g2.setColor(new Color(0xFF4040));
        g2.fill(new Polygon(new int[]{(int) cx - 8, (int) cx + 8, (int) cx},
            new int[]{(int) (cy - r - 6 * s), (int) (cy - r - 6 * s), (int) (cy - r + 14 * s)}, 3));
        // Reverses the ring's rotation and converts it to degrees. The double modulo keeps
        // negative angles in 0..359. For yaw = PI/2: -(PI/2 - PI) = PI/2, which gives 90°.
        int deg = (int) ((Math.toDegrees(-(ui.g.yaw - Math.PI)) % 360 + 360) % 360);
        ui.textC(g2, deg + "°", cx, cy + r + 60 * s, 40f, Font.PLAIN, Color.WHITE);
        ui.textC(g2, String.format("51°32′ с. ш.  46°00′ в. д.  ·  %.0f, %.0f", ui.g.pos.x, ui.g.pos.z),
            cx, cy + r + 92 * s, 12.5f, Font.PLAIN, new Color(190, 190, 200));
    }

    // ---- ЗВОНКИ ----
    int calling = -1;
    /**
     * Seconds since the current call began; it grows by dt each frame while calling is 0 or more,
     * and starting a call resets it to 0.
     */
    float callT;

    private void calls(Graphics2D g2, Ui ui, float x, float y, float w, float h, float dt) {
        float s = ui.S;
        // The in-call screen returns early, so the contact list is not drawn under it.
        if (calling >= 0) {
            callT += dt;
            g2.setPaint(new GradientPaint(x, y, new Color(0x2A3A4A), x, y + h, new Color(0x0A0E14)));
            g2.fill(new Rectangle2D.Float(x, y, w, h));
            // The avatar hue is index × 0.18, the same formula as the list, so each contact keeps
            // its colour.
            g2.setColor(new Color(Color.HSBtoRGB(calling * 0.18f, .5f, .8f)));
            g2.fill(new Ellipse2D.Float(x + w / 2 - 60 * s, y + 150 * s, 120 * s, 120 * s));
            ui.textC(g2, CONTACTS[calling], x + w / 2, y + 320 * s, 26f, Font.BOLD, Color.WHITE);
            // For the first 3 seconds this shows the ringing text, then the time past that as
            // m:ss. For callT = 75.5: 72 s, shown as 1:12.
            ui.textC(g2, callT < 3 ? "вызов..." : String.format("%d:%02d", (int) (callT - 3) / 60, (int) (callT - 3) % 60),
                x + w / 2, y + 350 * s, 15f, Font.PLAIN, new Color(200, 210, 220));
            if (callT > 3) {
                // The reply changes every 4 seconds and cycles through four entries. For callT =
                // 12: (12 − 3) / 4 = 2, and 2 % 4 = 2, the third reply. Each REPLIES row needs at
                // least four entries.
                String r = REPLIES[calling][(int) (callT - 3) / 4 % 4];
                ui.wrap(g2, "«" + r + "»", x + 40 * s, y + 420 * s, w - 80 * s, 16f, Font.ITALIC, Color.WHITE);
            }
            g2.setColor(new Color(0xE53935));
            g2.fill(new Ellipse2D.Float(x + w / 2 - 36 * s, y + h - 150 * s, 72 * s, 72 * s));
            ui.textC(g2, "✕", x + w / 2, y + h - 104 * s, 26f, Font.BOLD, Color.WHITE);
            if (ui.hit(x + w / 2 - 36 * s, y + h - 150 * s, 72 * s, 72 * s)) {
                ui.clicked = false;
                calling = -1;
            }
            return;
        }
        g2.setColor(new Color(0xF4F6F8));
        g2.fill(new Rectangle2D.Float(x, y, w, h));
        header(g2, ui, x, y, w, "Звонки", new Color(0x1A8A50));
        for (int i = 0; i < CONTACTS.length; i++) {
            // Rows start 124·s below the top and are spaced 70·s apart.
            float py = y + 124 * s + i * 70 * s;
            g2.setColor(new Color(Color.HSBtoRGB(i * 0.18f, .5f, .8f)));
            g2.fill(new Ellipse2D.Float(x + 20 * s, py, 48 * s, 48 * s));
            ui.text(g2, CONTACTS[i], x + 82 * s, py + 30 * s, 15f, Font.BOLD, new Color(30, 30, 30));
            g2.setColor(new Color(0x2FBF71));
            g2.fill(new Ellipse2D.Float(x + w - 64 * s, py + 6 * s, 38 * s, 38 * s));
            if (ui.hit(x + w - 64 * s, py + 6 * s, 38 * s, 38 * s)) {
                ui.clicked = false;
                calling = i;
                callT = 0;
                ui.g.synth.ding();
            }
        }
    }

    // ---- КАМЕРА ----
    private void camera(Graphics2D g2, Ui ui, float x, float y, float w, float h) {
        float s = ui.S;
        g2.setColor(Color.BLACK);
        g2.fill(new Rectangle2D.Float(x, y, w, h));
        if (lastPhoto != null) {
            // Height follows the photo's aspect ratio: a 400×300 photo at iw = 600 gives ih = 450.
            float iw = w - 40 * s, ih = iw * lastPhoto.getHeight() / lastPhoto.getWidth();
            g2.drawImage(lastPhoto, (int) (x + 20 * s), (int) (y + 110 * s), (int) iw, (int) ih, null);
        } else {
            ui.wrap(g2, "Наведи камеру на двор и сделай снимок. Фото сохранится в «Изображения/Vaibik».",
                x + 30 * s, y + 200 * s, w - 60 * s, 16f, Font.PLAIN, Color.WHITE);
        }
        ui.textC(g2, photoMsg, x + w / 2, y + h - 200 * s, 13f, Font.PLAIN, new Color(200, 200, 200));
        // кнопка затвора
        float cx = x + w / 2, cy = y + h - 120 * s;
        g2.setColor(Color.WHITE);
        g2.setStroke(new BasicStroke(4 * s));
        g2.draw(new Ellipse2D.Float(cx - 38 * s, cy - 38 * s, 76 * s, 76 * s));
        // Resets the stroke after the thick ring so later drawing is not affected.
        g2.setStroke(new BasicStroke(1));
        g2.fill(new Ellipse2D.Float(cx - 30 * s, cy - 30 * s, 60 * s, 60 * s));
        if (ui.hit(cx - 38 * s, cy - 38 * s, 76 * s, 76 * s)) {
            ui.clicked = false;
            // The shutter only raises this flag; nothing in this method captures an image.
            ui.g.takePhoto = true;
        }
    }
}
