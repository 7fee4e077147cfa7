/*
 * Draws a modal shop panel on each call to shopUi and handles its clicks in the same pass; the
 * value in g.shopUi picks a kiosk grid, a checkout receipt or a category grid with a cart panel
 * beside it. Cells and buttons call into g.shop to change the cart or buy, then play a g.synth
 * sound, and results or error strings go to shopMsg with a timer shopMsgT that counts down over
 * later calls. shopScroll keeps its value between calls and moves with wheel. Every size is
 * multiplied by S and the panel is centred in W by H.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.util.List;

final class Ui {
  final Vaibik g;
  int W, H;
  float S;
  float wheel;

  /**
   * Message shown in the toast at the bottom of the panel; shopMsgT is how many seconds it stays
   * up, and shopScroll is the grid's vertical offset, kept between calls.
   */
  String shopMsg = "";
  float shopMsgT, shopScroll;
  // =====================================================================
  // Shop UI
  // =====================================================================
  private void shopUi(Graphics2D g2) {
    Vaibik g = this.g;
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
      var t2r = g2.getTransform();
      Atlas.logo(g2, (int)(px + 26 * S), (int)(py + 16 * S), (int)(64 * S));
      g2.setTransform(t2r);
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
    Vaibik g = this.g;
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
    Vaibik g = this.g;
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
