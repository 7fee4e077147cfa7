/*
 * Draws the phone's apps onto a Graphics2D: a notes list of shop quests, a static weather screen,
 * a messenger with per-contact histories and delayed canned replies, and a taxi screen that
 * charges money and moves the player. Each screen fills the rectangle x,y,w,h, multiplies every
 * offset by the scale u.S, and reads or changes game state through u.g. Input is handled while
 * drawing: u.hit tests a region, and the code clears u.clicked so one click is used once. The
 * fields chat, chats and replyT keep messenger state between frames.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.Random;

final class Phone {
  /**
   * Set back to null, together with phoneOpen being set to false, when a taxi ride finishes.
   */
  String app = null;

  // ---------- Drawing ----------
  private void notes(Graphics2D g, Ui u, float x, float y, float w, float h) {
    float s = u.S;
    g.setColor(new Color(0xFFFBE6));
    g.fill(new Rectangle2D.Float(x, y, w, h));
    header(g, u, x, y, w, "Заметки", new Color(0xC99400));
    u.text(g, "Список дел на 18.12.2021", x + 26 * s, y + 150 * s, 16, Font.BOLD, new Color(90, 70, 20));
    float ty = y + 190 * s;
    // Each quest takes 58*s of height, starting at y+190*s; with s=1 the third quest's baseline is
    // at y+306.
    for (Shop.Quest q : u.g.shop.quests) {
      // checkbox
      g.setColor(q.done ? new Color(0x2BB673) : new Color(0xC9B06A));
      g.setStroke(new BasicStroke(2.5f * s));
      g.draw(new RoundRectangle2D.Float(x + 26 * s, ty - 18 * s, 24 * s, 24 * s, 7 * s, 7 * s));
      if (q.done) {
        // These two segments draw a tick inside the 24*s box, which starts at ty-18*s.
        g.draw(new Line2D.Float(x + 31 * s, ty - 6 * s, x + 37 * s, ty + 0 * s));
        g.draw(new Line2D.Float(x + 37 * s, ty + 0 * s, x + 46 * s, ty - 13 * s));
      }
      // Restores a thin stroke so the text and the next checkbox are not drawn with the thick
      // outline stroke.
      g.setStroke(new BasicStroke(1f));
      u.wrap(g, q.text, x + 64 * s, ty, w - 90 * s, 15, Font.PLAIN, q.done ? new Color(150, 140, 110) : new Color(50, 40, 10));
      ty += 58 * s;
    }
    u.wrap(g, "P.S. вайб-кристаллы светятся фиолетовым — ищи во дворах и у дороги. За каждый +150 ₽.",
      x + 26 * s, ty + 20 * s, w - 52 * s, 13, Font.ITALIC, new Color(120, 100, 50));
  }

  private void weather(Graphics2D g, Ui u, float x, float y, float w, float h) {
    float s = u.S;
    g.setPaint(new GradientPaint(x, y, new Color(0x1D3A7A), x, y + h, new Color(0x0A1230)));
    g.fill(new Rectangle2D.Float(x, y, w, h));
    // The fixed seed 9 makes the snow layout the same on every frame, so only u.g.time moves it.
    snow(g, x, y, w, h, u.g.time, new Random(9), s);
    u.textC(g, "Саратов", x + w / 2, y + 140 * s, 30, Font.BOLD, Color.WHITE);
    g.setFont(u.font(110 * s, Font.PLAIN, "Segoe UI Light"));
    g.setColor(Color.WHITE);
    // The centring uses the metrics of the font set just above, so that font must be set before
    // the width is measured.
    g.drawString("−14°", x + w / 2 - g.getFontMetrics().stringWidth("−14°") / 2f, y + 270 * s);
    u.textC(g, "Снег · ветер 4 м/с · Волга замёрзла", x + w / 2, y + 310 * s, 15, Font.PLAIN, new Color(0xDCE6FF));
    String[] d = {"Вс", "Пн", "Вт", "Ср", "Чт"}; int[] t = {-12, -16, -9, -11, -18};
    for (int i = 0; i < 5; i++) {
      // Centres day i in its fifth of the width: i=0 lands at w/10 and i=4 at 9w/10.
      float cx = x + w * (0.5f + i) / 5f;
      u.textC(g, d[i], cx, y + 400 * s, 15, Font.BOLD, Color.WHITE);
      g.setColor(Color.WHITE); g.fill(new Ellipse2D.Float(cx - 10 * s, y + 420 * s, 20 * s, 14 * s));
      u.textC(g, t[i] + "°", cx, y + 466 * s, 16, Font.PLAIN, Color.WHITE);
    }
    u.wrap(g, "Синоптики обещают фиолетовое северное сияние над Саратовом. Вайб: 100%.",
      x + 30 * s, y + 540 * s, w - 60 * s, 14, Font.PLAIN, new Color(0xDCE6FF));
  }

  // ================== СООБЩЕНИЯ ==================
  int chat = -1;
  /**
   * Each entry is {sender, text}, where "0" marks the contact and "1" the player; the lists are
   * created lazily in messages.
   */
  final ArrayList<String[]>[] chats = new ArrayList[5];
  static final String[] CONTACTS = {"Мама", "Плюшик", "Саня с района", "Скала", "Бабушка с 1 этажа"};
  static final String[][] REPLIES = {
    {"Шапку надень!", "Купи хлеба в Подтёрочке", "Ты поел?", "Не гуляй допоздна"},
    {"Обнимашки!", "Я у ёлки на площади", "Снег такой мягкий", "Ты лучший"},
    {"Го на каток", "Чё как?", "Видел Скалу? Он бровь поднял", "Скинь вайбток"},
    {"*поднимает бровь*", "...", "*медленно кивает*", "*поднимает бровь ещё выше*"},
    {"Шлёпу кормил?", "Опять дворник не чистит", "Внучок, заходи на чай", "С наступающим!"},
  };
  static final String[] MY = {"Привет!", "Ок 👍", "Скоро буду", "Ахах", "Ага"};

  private void messages(Graphics2D g, Ui u, float x, float y, float w, float h, float dt) {
    float s = u.S;
    g.setColor(new Color(0x101418));
    g.fill(new Rectangle2D.Float(x, y, w, h));
    // Seeds each chat with the contact's first reply, so the list preview and the open chat always
    // have at least one entry.
    for (int i = 0; i < 5; i++) if (chats[i] == null) { chats[i] = new ArrayList<>(); chats[i].add(new String[]{"0", REPLIES[i][0]}); }

    if (chat < 0) {
      header(g, u, x, y, w, "Сообщения", new Color(0x137A44));
      for (int i = 0; i < 5; i++) {
        float ty = y + 120 * s + i * 72 * s;
        g.setColor(new Color(Color.HSBtoRGB(i * 0.18f, 0.5f, 0.8f)));
        g.fill(new Ellipse2D.Float(x + 20 * s, ty, 50 * s, 50 * s));
        u.textC(g, CONTACTS[i].substring(0, 1), x + 45 * s, ty + 33 * s, 20, Font.BOLD, Color.WHITE);
        u.text(g, CONTACTS[i], x + 84 * s, ty + 22 * s, 15, Font.BOLD, Color.WHITE);
        ArrayList<String[]> cl = chats[i];
        // Previews the newest entry; this list is never empty here because of the seeding above.
        u.textFit(g, cl.get(cl.size() - 1)[1], x + 84 * s, ty + 44 * s, 12.5f, Font.PLAIN, new Color(170, 180, 190), w - 110 * s);
        // Clearing u.clicked uses up the click so no other hit test in this frame reacts to it.
        if (u.hit(x, ty, w, 64 * s)) { u.clicked = false; chat = i; u.g.synth.click(); }
      }
      return;
    }
    // open chat
    g.setColor(new Color(0x137A44));
    g.fill(new Rectangle2D.Float(x, y, w, 100 * s));
    u.text(g, "‹  " + CONTACTS[chat], x + 16 * s, y + 84 * s, 18, Font.BOLD, Color.WHITE);
    // The back area sits over the header, and the return skips drawing the chat in the same frame.
    if (u.hit(x, y + 50 * s, 140 * s, 50 * s)) { u.clicked = false; chat = -1; return; }
    ArrayList<String[]> ch = chats[chat];
    float ty = y + h - 150 * s;
    // Draws newest-first from the bottom upward, 46*s per bubble, and stops once the next bubble
    // would rise to the header edge at y+110*s; older messages are simply not shown.
    for (int i = ch.size() - 1; i >= 0 && ty > y + 110 * s; i--) {
      boolean mine = ch.get(i)[0].equals("1"); String t = ch.get(i)[1];
      // A bubble is the text width plus 26*s of padding, capped at 70% of the screen width.
      float bw = Math.min(w * .7f, u.tw(g, t, 14, Font.PLAIN) + 26 * s);
      float bx = mine ? x + w - bw - 14 * s : x + 14 * s;
      g.setColor(mine ? new Color(0x2FBF71) : new Color(0x2A3038));
      g.fill(new RoundRectangle2D.Float(bx, ty - 30 * s, bw, 38 * s, 16 * s, 16 * s));
      u.textFit(g, t, bx + 13 * s, ty - 6 * s, 14, Font.PLAIN, Color.WHITE, bw - 20 * s);
      ty -= 46 * s;
    }
    // canned reply after a short delay
    if (replyT > 0) { replyT -= dt; if (replyT <= 0) { ch.add(new String[]{"0", REPLIES[chat][new Random().nextInt(4)]}); u.g.synth.pop(); } else u.text(g, "печатает...", x + 18 * s, y + h - 132 * s, 12, Font.ITALIC, new Color(170, 180, 190)); }
    // reply buttons
    for (int i = 0; i < MY.length; i++) {
      // i%3 picks the column and i/3 the row, so the five buttons form a row of three and a row of
      // two, 44*s lower.
      float bx = x + 10 * s + (i % 3) * ((w - 20 * s) / 3f), by = y + h - 110 * s + (i / 3) * 44 * s;
      if (u.button(g, bx, by, (w - 20 * s) / 3f - 6 * s, 36 * s, MY[i].replace(" 👍", ""), 0)) {
        // Pressing again before the reply arrives restarts the 1.2 s timer, so one reply still
        // follows.
        ch.add(new String[]{"1", MY[i].replace(" 👍", "")}); replyT = 1.2f;
      }
    }
  }
  /**
   * Counts down by dt only while an open chat is drawn; when it drops to zero or below, one of the
   * contact's four replies is appended at random.
   */
  float replyT;
  static final String[] TAXI = {"Домой (двор на Чапаева)", "«Подтёрочка»", "Каток в парке", "Ёлка на площади", "Набережная Волги", "Храм", "Рынок", "Школа № 13"};
  /**
   * TAXI_P[i] is the x,z destination of TAXI[i]; the two arrays are parallel.
   */
  static final float[][] TAXI_P = {{24, -18}, {8, 50}, {-102, 22}, {0, 92}, {40, 284}, {0, -168}, {-212, -40}, {70, 0}};
  int deliveryItem; float deliveryT;
  private void taxi(Graphics2D g, Ui u, float x, float y, float w, float h) {
    float s = u.S;
    g.setColor(new Color(0x1A1A1A));
    g.fill(new Rectangle2D.Float(x, y, w, h));
    header(g, u, x, y, w, "ВайбТакси", new Color(0xD18B00));
    u.text(g, "Куда едем? Подача ~1 мин", x + 22 * s, y + 140 * s, 15, Font.PLAIN, new Color(0xDCDCDC));
    for (int i = 0; i < TAXI.length; i++) {
      float ty = y + 160 * s + i * 64 * s;
      // 99 plus 0.6 per unit of x,z distance from the player: from the origin, home at (24,-18) is
      // 30 away, giving 117.
      int price = 99 + (int) (Math.hypot(TAXI_P[i][0] - u.g.pos.x, TAXI_P[i][1] - u.g.pos.z) * 0.6f);
      g.setColor(new Color(0x2A2A2A));
      g.fill(new RoundRectangle2D.Float(x + 14 * s, ty, w - 28 * s, 56 * s, 14 * s, 14 * s));
      u.textFit(g, TAXI[i], x + 28 * s, ty + 34 * s, 14.5f, Font.BOLD, Color.WHITE, w - 160 * s);
      u.textR(g, price + " ₽", x + w - 28 * s, ty + 34 * s, 15, Font.BOLD, new Color(0xFFC400));
      if (u.hit(x + 14 * s, ty, w - 28 * s, 56 * s)) {
        u.clicked = false;
        // Both refusals return before any money is taken, so a failed ride costs nothing.
        if (u.g.inside || u.g.inApt) { u.toast("ВайбТакси", "Выйди на улицу — водитель ждёт у подъезда"); return; }
        if (u.g.shop.money < price) { u.toast("ВайбТакси", "Не хватает денег: " + price + " ₽"); return; }
        u.g.shop.money -= price;
        // Inserting at index 0 keeps the history newest first.
        u.g.shop.history.add(0, "−" + price + " ₽ · ВайбТакси: " + TAXI[i]);
        u.g.pos.set(TAXI_P[i][0], 0, TAXI_P[i][1]);
        u.g.synth.honk();
        u.toast("Приехали: " + TAXI[i], "Спасибо, что выбрали ВайбТакси");
        u.g.phoneOpen = false; app = null;
      }
    }
  }

}
