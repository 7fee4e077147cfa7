/*
 * Reads the touch points in g.touches and turns them into movement, look and button presses each
 * frame, then draws the joystick and buttons. touchControls picks a button layout for city,
 * overlay or story mode and decides which buttons are active. It then sorts each new touch as a
 * button press, stick or look touch, applies stick and look input, and clears held buttons on
 * release. Drawing reuses images from btnCache and calls drawTouchBtn only when an image is
 * missing. tHeldBy and tHeld keep held-button state from one frame to the next.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

final class Ui {

    final Vaibik g;

    int W, H; float S;

    /**
     * Maps a touch id to the label of the button it first hit; the entry is removed once that
     * touch reports t[7] > 0.
     */
    final HashMap<Integer,String> tHeldBy = new HashMap<>();
    /**
     * One held label taken from tHeldBy's values in HashMap iteration order, so with several
     * buttons held the choice is arbitrary; null when nothing is held.
     */
    String tHeld;
    private void touchControls(Graphics2D d, boolean overlay){
        // True only outside the overlay, with a nonzero story mode and canFireVisual true; it
        // gates the weapon, tea and holster buttons below.
        boolean genp = !overlay && g.story.mode!=0 && g.story.canFireVisual();
        // 0, когда оружие в руках и можно стрелять; иначе E рисуется крупной
        float ga = (genp && !g.story.holstered) ? 0.0f : 1f;
        // The E button appears only when there is a prompt action or a nonzero ride.
        boolean trying = !overlay && (g.promptAction != null || g.ride != 0);
        // раскладка: {cx, cy, radius}
        String[] L; float[][] P;
        if(g.cityActive){
            // With a car, the first two buttons become exit and handbrake; without one, they are
            // enter and run.
            int ic = g.city.car != null ? 1 : 0;
            L = new String[]{ic != 0 ? "Выйти" : "Сесть", ic != 0 ? "Ручник" : "Бег", "Радио", "Такси", "Карта", "Меню", "Сигнал"};
            P = new float[][]{
                {W - 200 * S, H - 220 * S, 86},
                {W - 420 * S, H - 140 * S, 70},
                {W - 80 * S, 160 * S, 48},
                {W - 200 * S, 160 * S, 48},
                {W - 320 * S, 160 * S, 48},
                {W - 440 * S, 160 * S, 48},
                {W - 120 * S, H - 420 * S, 54},
            };
        } else if(overlay){
            L = new String[]{"Прыжок", "Ломать", "Ставить", "Инв.", "Слот", "Меню", "Бег"};
            P = new float[][]{
                {W - 190 * S, H - 210 * S, 84},
                {W - 400 * S, H - 140 * S, 66},
                {W - 400 * S, H - 330 * S, 60},
                {W - 200 * S, H - 420 * S, 56},
                {W - 80 * S, 160 * S, 48},
                {W - 200 * S, 160 * S, 48},
                {W - 320 * S, 160 * S, 48},
            };
        } else {
            boolean hasWep = genp && !g.story.holstered;
            L = new String[]{"Огонь", "Прыжок", "Бег", "E", "Оруж.", "Чай", "Пауза", "Тел.", "Муз.", "Вид", g.story.holstered?"Достать":"Убрать", "Спавн врагов", "Снюс"};
            // With a weapon out, E moves up and left at radius 66. Otherwise it takes Fire's
            // centre at radius 86, which is safe because Fire is then inactive and never
            // hit-tested or drawn.
            P = new float[][]{
                {W - 200 * S, H - 220 * S, 92}, {W - 420 * S, H - 120 * S, 64}, {W - 440 * S, H - 320 * S, 54},
                hasWep ? new float[]{W - 250 * S, H - 450 * S, 66} : new float[]{W - 200 * S, H - 220 * S, 86},
                {W - 84 * S, H - 420 * S, 50}, {W - 84 * S, H - 545 * S, 44},
                {W - 70 * S, 168 * S, 46}, {W - 180 * S, 168 * S, 46}, {W - 290 * S, 168 * S, 46}, {W - 400 * S, 168 * S, 46}, {W - 525 * S, 168 * S, 54}, {W - 690 * S, 168 * S, 66},
                {W - 580 * S, H - 120 * S, 48},
            };
        }
        // The overlay keeps every button active; the other modes switch buttons off by label.
        boolean[] on = new boolean[L.length];
        for(int i=0; i<L.length; i++){
            on[i] = true;
            if(!overlay){
                if(L[i].equals("Огонь")||L[i].equals("Оруж.")) on[i] = genp;
                if(L[i].equals("Чай")) on[i] = genp && g.story.tea>0;
                // This runs after the two checks above, so holstering disables Fire, weapon switch
                // and tea together.
                if(L[i].equals("Огонь")||L[i].equals("Оруж.")||L[i].equals("Чай")) on[i] = on[i] && !g.story.holstered;
                if(L[i].equals("Убрать")||L[i].equals("Достать")) on[i] = genp;
                if(L[i].equals("Спавн врагов")) on[i] = g.story.sandbox();
                if(L[i].equals("Снюс")) on[i] = g.story.mode!=0 && g.shop.has(Shop.SNUS);
                if(L[i].equals("E")) on[i] = trying;
            }
        }
        // стик
        float bx = 220 * S, by = H - 230 * S, br = 115 * S, sx = bx, sy = by; boolean moving = false;
        for(Map.Entry<Integer,float[]> en: g.touches.entrySet()){
            float[] t = en.getValue();
            if(t[4] < 0){
                // The hit radius is 1.2 times the scaled radius, for example 92 * 1 * 1.2 = 110.4
                // px at S = 1. The first active button in L order wins, and the touch becomes kind
                // 3.
                for(int i=0; i<L.length; i++) if(on[i] && Math.hypot(t[2]-P[i][0], t[3]-P[i][1]) < P[i][2]*S*1.2f){ t[4]=3; tHeldBy.put(en.getKey(), L[i]); touchPress(L[i], overlay); break; }
                // A touch in the left 40% and below the top 32% is the stick (1); anything right
                // of 40% is look (2). The top-left strip gets 0 and is ignored. With W = H = 1000,
                // a touch at (300, 500) is the stick.
                if(t[4] < 0) t[4] = (t[2] < W * 0.4f && t[3] > H * 0.32f) ? 1 : (t[2] >= W * 0.4f ? 2 : 0);
                // This sets the baseline for the first look delta.
                t[5] = t[0]; t[6] = t[1];
            }
            // A released touch stops its held action and gives no stick or look input.
            if(t[7] > 0){
                String rel = tHeldBy.remove(en.getKey());
                if(overlay && "Ломать".equals(rel)) g.craft.leftDown = false;
                if("Огонь".equals(rel)) g.story.fireHeld = false;
                continue;
            }
            if(t[4] == 1){
                sx = t[2]; sy = t[3];
                // The offset from the start point is divided by br and clamped to unit length.
                // Running turns on once the raw length passes 1.35, about 155 px from the start
                // when br = 115. tRun is only ever set here, never cleared.
                float dx = (t[0]-sx)/br, dy = (t[1]-sy)/br, l = (float)Math.hypot(dx, dy);
                if(l > 1){ dx /= l; dy /= l; }
                g.tMoveX = dx; g.tMoveZ = -dy; moving = true; g.tRun = g.tRun || l > 1.35f;
            }
            // тач-обзор
            String held = tHeldBy.get(en.getKey());
            if(t[4] == 2 || (t[4] == 3 && "Огонь".equals(held))){
                float sens = held != null ? 0.8f : 1f;   // при удержании огня — мягче, ровно
                g.touchLook((t[0] - t[5]) * sens, (t[1] - t[6]) * sens); t[5] = t[0]; t[6] = t[1];
            }
        }
        // Without a stick touch, movement falls back to zero each frame.
        if(!moving){ g.tMoveX = 0; g.tMoveZ = 0; }
        tHeld = tHeldBy.isEmpty() ? null : tHeldBy.values().iterator().next();
        // рисуем стик (кэшированное кольцо)
        float pa = moving ? 1f : .55f;
        // moving is part of the key because it changes the alpha.
        String sk = "stick|" + Math.round(br) + "|" + moving;
        BufferedImage si = btnCache.get(sk);
        // The padding keeps the 2.5*S outline stroke from being clipped at the image edge.
        int pin = (int)Math.ceil(4*S);
        if(si == null){
            int ss = (int)Math.ceil(2*br) + pin*2;
            si = new BufferedImage(ss, ss, BufferedImage.TYPE_INT_ARGB);
            Graphics2D ig = si.createGraphics(); hints(ig);
            ig.setColor(new Color(255, 255, 255, (int)(34*pa))); ig.fill(new Ellipse2D.Float(pin, pin, 2*br, 2*br));
            ig.setColor(new Color(255, 255, 255, (int)(90*pa))); ig.setStroke(new BasicStroke(2.5f*S)); ig.draw(new Ellipse2D.Float(pin, pin, 2*br, 2*br));
            ig.dispose(); btnCache.put(sk, si);
        }
        d.drawImage(si, Math.round(sx-br-pin), Math.round(sy-br-pin), null);
        // The knob travels at most 70% of br from the centre; tMoveZ is negated back to screen Y.
        float kx = sx + g.tMoveX * br * .7f, ky = sy - g.tMoveZ * br * .7f;
        d.setColor(new Color(255, 255, 255, (int)(170*pa))); d.fill(new Ellipse2D.Float(kx-46*S, ky-46*S, 92*S, 92*S));
        d.setColor(new Color(168, 85, 247, (int)(200*pa))); d.fill(new Ellipse2D.Float(kx-18*S, ky-18*S, 36*S, 36*S));
        // рисуем кнопки (из кэша картинок)
        for(int i=0; i<L.length; i++){
            if(!on[i]) continue;
            float r = P[i][2] * S;
            // A button is drawn highlighted while any touch holds it, and run and view also while
            // their mode is active.
            boolean hot = tHeldBy.containsValue(L[i]) || (L[i].equals("Бег") && g.tRun) || (L[i].equals("Вид") && g.thirdPerson);
            boolean bigE = false;
            if(L[i].equals("Огонь")) bigE = true;
            if(L[i].equals("E") && ga > 0) bigE = true;
            // Counts and the weapon index go into the cache key, so a changed value renders a new
            // image instead of reusing stale text.
            String xt = L[i].equals("Снюс") ? (""+g.shop.bag.getOrDefault(Shop.SNUS,0)) : L[i].equals("Чай") ? (""+g.story.tea) : (L[i].equals("Огонь") || L[i].equals("Оруж.")) ? ("w"+g.story.weapon) : "";
            String ck = L[i]+"|"+hot+"|"+bigE+"|"+Math.round(r)+"|"+xt;
            BufferedImage bi = btnCache.get(ck);
            // This padding leaves room for the shadow, which is offset by 3*S and 5*S.
            int p = (int)Math.ceil(8*S);                     // отступ — тень целиком влезает
            if(bi == null){
                int s = (int)Math.ceil(2*r) + p*2;
                bi = new BufferedImage(s, s, BufferedImage.TYPE_INT_ARGB);
                Graphics2D ig = bi.createGraphics(); hints(ig);
                drawTouchBtn(ig, L[i], p+r, p+r, r, hot, bigE);
                // Past 80 entries the whole cache, stick images included, is cleared rather than
                // evicted one by one.
                ig.dispose(); if(btnCache.size() > 80) btnCache.clear(); btnCache.put(ck, bi);
            }
            d.drawImage(bi, Math.round(P[i][0]-r-p), Math.round(P[i][1]-r-p), null);
        }
        // The hint shows only while g.time is under 40 and the stick is idle.
        if(!moving && g.time < 40) textC(d, "палец слева — идти (дальше от центра — бег) · справа — смотреть", W * .3f, H - 30 * S, 15, 0, new Color(255, 255, 255, 150));
    }
    private final HashMap<String,BufferedImage> btnCache = new HashMap<>();
    /**
     * Here on is the highlight (hot) flag, not the active flag; big enlarges a plain label.
     */
    private void drawTouchBtn(Graphics2D d,String lab,float cx,float cy,float r,boolean on,boolean big){
        // цвета тактильных кнопок: спавн врагов — красный, огонь — малиновый, E — жёлтый, остальные — фиолетовый
        Color fillC = lab.equals("Спавн врагов") ? new Color(200,30,60,on?230:180) : lab.equals("Огонь") ? new Color(220,40,90,on?230:170) : lab.equals("E") ? new Color(255,210,31,on?230:170) : on?new Color(168,85,247,210):new Color(20,12,36,150);
        // The drop shadow is drawn first, offset down-right, so the face covers most of it.
        d.setColor(new Color(0,0,0,70)); d.fill(new Ellipse2D.Float(cx-r+3*S, cy-r+5*S, 2*r, 2*r));
        d.setColor(fillC); d.fill(new Ellipse2D.Float(cx-r, cy-r, 2*r, 2*r));
        d.setColor(new Color(255,255,255,140)); d.setStroke(new BasicStroke(2f*S)); d.draw(new Ellipse2D.Float(cx-r, cy-r, 2*r, 2*r)); d.setStroke(new BasicStroke(1f));
        Color tc = lab.equals("E") ? new Color(30,20,10) : Color.WHITE;
        if(lab.equals("Огонь")){ Story.weaponIcon(d, g.story.weapon, cx, cy-12*S, 30*S); textC(d, "ОГОНЬ", cx, cy+40*S, 17, 1, tc); }
        else if(lab.equals("Оруж.")){ Story.weaponIcon(d, g.story.weapon, cx, cy-6*S, 20*S); textC(d, "смена", cx, cy+28*S, 13, 1, tc); }
        else if(lab.equals("Снюс")) textC(d, "Снюс "+g.shop.bag.getOrDefault(Shop.SNUS,0), cx, cy+7*S, 15, 1, tc);
        else if(lab.equals("Чай")) textC(d, "Чай "+g.story.tea, cx, cy+7*S, 16, 1, tc);
        else if(lab.equals("Спавн врагов")){ textC(d, "Спавн", cx, cy-2*S, 18, 1, tc); textC(d, "врагов", cx, cy+20*S, 18, 1, tc); }
        else textC(d, lab, cx, cy + (big?12:7)*S, big?34:(lab.length()>5?16:(lab.length()>1?19:30)), 1, tc);
    }

    static final String VERSION = "2.0";
}
