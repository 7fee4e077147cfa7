/*
 * Draws several overlay screens and the animated title in an immediate-mode style: each method
 * paints its widgets and checks input in the same pass, so it must run once per frame after W, H,
 * S and clicked are set. button returns true when its widget is pressed this frame. Handlers that
 * react to hit clear clicked so that one click triggers only one action. State that lasts across
 * frames lives in fields: the nickname buffer and keyboard flags, the chosen menu mode and its
 * confirm flag, and the cached title glow. Game actions are passed to g.
 */
import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.util.Arrays;

// ============================================================
//  UI
// ============================================================
final class Ui {
    final Vaibik g;
    int W, H; float S; // screen size, scale
    boolean clicked; // mouse click this frame

    /**
     * Filled by g.synth.bands each frame in nowPlayingCard, which only reads the even indices
     * 0..22, giving 12 bars.
     */
    final float[] bands = new float[24];
    int menuPick = 0; // menu selection: 0 = none, 1 = story
    static final Color PURPLE = new Color(0xA855F7);
    boolean nickEdit, kbEn, kbLower; String nickBuf = "";
    static final String[] KB_EN={"1234567890","QWERTYUIOP","ASDFGHJKL","ZXCVBNM_-."};
    /**
     * Reset to false by every exit from modePick, so a later visit starts at the plain "Новая
     * игра" label.
     */
    boolean confirmNew; // waiting for a second press of "New game"

    /**
     * Keys append one character at a time up to 16. The bottom row switches layout and case, adds
     * a space, deletes the last character or finishes. Pressing "Готово" with an all-blank buffer
     * only closes the editor without calling nickDone.
     */
    private void nickEditor(Graphics2D gfx){
        dim(new Color(4,2,10,215));
        float w=Math.min(W-24*S,1300*S), h=Math.min(H-20*S,740*S);
        float x=W/2f-w/2, y=H/2f-h/2;
        glass(gfx,x,y,w,h,28*S,245);
        text(gfx,"Твой ник",x+36*S,y+56*S,32,1,Color.WHITE);
        text(gfx,"Его видят друзья у тебя над головой · до 16 символов",x+38*S,y+88*S,16,0,new Color(200,190,230));
        // === поле: крупный белый шрифт ===
        float fx=x+36*S, fy=y+106*S, fw=w-72*S, fh=76*S;
        gfx.setColor(new Color(255,255,255,24));
        gfx.fill(new RoundRectangle2D.Float(fx,fy,fw,fh,20*S,20*S));
        gfx.setColor(PURPLE); gfx.setStroke(new BasicStroke(2f*S));
        gfx.draw(new RoundRectangle2D.Float(fx,fy,fw,fh,20*S,20*S)); gfx.setStroke(new BasicStroke(1f));
        // The cursor bar shows while the integer part of g.time*2 is even, so it toggles every 0.5
        // of g.time.
        String show=nickBuf+((int)(g.time*2)%2==0?"|":"");
        // A single space is drawn instead of an empty string, so text always gets something to
        // measure and draw.
        text(gfx,show.isEmpty()?" ":show,fx+24*S,fy+50*S,32,1,Color.WHITE);
        // === клавиатура ===
        String[] rows=kbEn?KB_EN:KB_RU;
        float gp=8*S, pad=36*S, gy=fy+fh+22*S; float kh=Math.min(70*S,(h-300*S)/5);
        // Twelve key widths and eleven gaps fill the area inside the padding, and shorter rows are
        // centred. Example at S=1, w=1300: keyW=(1300-72-88)/12=95, and a 10-key row is 1022 wide,
        // starting 139 in from x.
        float keyW=(w-2*pad-11*gp)/12f;
        for(int r=0;r<rows.length;r++){
            String row=rows[r]; float rw=row.length()*keyW+(row.length()-1)*gp;
            float sx=x+(w-rw)/2f;
            for(int i=0;i<row.length();i++){
                String ch=row.substring(i,i+1);
                // Only what is displayed and appended is lowercased. The row strings stay
                // uppercase.
                if(kbLower) ch=ch.toLowerCase();
                if(button(gfx,sx+i*(keyW+gp),gy+r*(kh+gp),keyW,kh,ch,0)){
                    if(nickBuf.length()<16) nickBuf+=ch;
                }}}
        float ny=gy+4*(kh+gp), nx=x+pad, nw=w-2*pad;
        // The five bottom keys take 14%, 12%, 30% and 17% of the row, and "Готово" gets the rest
        // minus the four gaps, about 27%.
        float fS=nw*.14f,fU=nw*.12f,fB=nw*.30f,fT=nw*.17f,fD=nw-fS-fU-fB-fT-4*gp;
        if(button(gfx,nx,ny,fS,kh,kbEn?"РУС":"ENG",0)) kbEn=!kbEn;
        if(button(gfx,nx+fS+gp,ny,fU,kh,kbLower?"АБВ":"абв",0)) kbLower=!kbLower;
        // A space is never the first character because it needs a non-empty buffer. Only the
        // 16-character limit stops repeated spaces.
        if(button(gfx,nx+fS+fU+2*gp,ny,fB,kh,"Пробел",0)&&nickBuf.length()<16&&!nickBuf.isEmpty()) nickBuf+=" ";
        if(button(gfx,nx+fS+fU+fB+3*gp,ny,fT,kh,"Стереть",2)&&!nickBuf.isEmpty()) nickBuf=nickBuf.substring(0,nickBuf.length()-1);
        if(button(gfx,nx+fS+fU+fB+fT+4*gp,ny,fD,kh,"Готово",3)){
            if(nickBuf.trim().isEmpty()){nickEdit=false;} else nickDone();
        }}

    /**
     * Shows the mode in menuPick. If a save exists or that mode is already running, a "Продолжить"
     * button is added and the panel grows from 380 to 470. The first press of "Новая игра" in that
     * case only arms confirmNew and relabels the button. The second press starts the mode fresh.
     */
    private void modePick(Graphics2D gfx){
        int mode=menuPick;
        Story st=g.story; boolean sv=st.hasSave(mode)||st.mode==mode;
        dim(new Color(4,2,10,170));
        float w=640*S,h=(sv?470:380)*S,x=W/2f-w/2,y=H/2f-h/2;
        glass(gfx,x,y,w,h,28*S,240);
        text(gfx,mode==1?"СЮЖЕТ":"ПЕСОЧНИЦА",x+40*S,y+66*S,36,1,Color.WHITE);
        if(mode==1){
            float tw=tw(gfx,"НАД СМЕРТЯМИ ШУТИТЬ НЕЛЬЗЯ!!!",18,1);
            gfx.setColor(new Color(214,17,30));
            gfx.fill(new RoundRectangle2D.Float(x+w-tw-70*S,y+36*S,tw+30*S,40*S,12*S,12*S));
            text(gfx,"НАД СМЕРТЯМИ ШУТИТЬ НЕЛЬЗЯ!!!",x+w-tw-55*S,y+63*S,18,1,Color.WHITE);
        }
        text(gfx,mode==1?"Вайб против 2026 · 14 глав · 75+ миссий · выборы меняют финал":"Свободная игра · 50 000 ₽ · всё оружие · союзники",x+42*S,y+100*S,17,0,new Color(200,190,230));
        float bw=w-80*S,bh=66*S,by=y+140*S;
        if(sv){
            String sum=st.mode==mode?"Игра идёт сейчас":st.saveSummary(mode);
            // Returns at once after startMode so no other button in this panel is checked or drawn
            // in the same frame.
            if(button(gfx,x+40*S,by,bw,bh,"Продолжить",1)){confirmNew=false;g.startMode(mode,false);return;}
            if(sum!=null) textFit(gfx,sum,x+44*S,by+bh+28*S,15,0,new Color(230,220,255,200),bw);
            by+=bh+50*S;
        }
        String nl=sv&&confirmNew?"Точно? Сохранение будет стёрто":"Новая игра";
        if(button(gfx,x+40*S,by,bw,bh,nl,sv&&confirmNew?2:(sv?0:1))){
            if(!sv||confirmNew){confirmNew=false;g.startMode(mode,true);return;}
            confirmNew=true;
        }
        by+=bh+20*S;
        if(button(gfx,x+w/2f-120*S,by,240*S,52*S,"Назад",0)){confirmNew=false;menuPick=0;}}

    // cached title glow: blurred at quarter size, then scaled up
    float titleScale = 1f;
    private BufferedImage titleGlow; private int titleH;
    /**
     * The glow is rebuilt only when the pixel height H changes, for example through S or
     * titleScale. Otherwise the cached image is reused. The letters themselves are redrawn every
     * frame.
     */
    private void drawTitle(Graphics2D g2, float x, float y){
        int H=(int)(170*S*titleScale);
        if(titleGlow==null||titleH!=H){
            titleH=H;
            Font f=new Font("Segoe UI Black",Font.BOLD,H);
            int decim=4;
            // The text is drawn at a quarter of its size so the blur is cheaper and wider. At S=1
            // and titleScale=1, H=170, so this image is 195x68 and the full-size one is 782x272.
            BufferedImage small=new BufferedImage((int)(H*4.6)/decim,(int)(H*1.6)/decim,BufferedImage.TYPE_INT_ARGB);
            Graphics2D s=small.createGraphics(); hints(s);
            s.setFont(f.deriveFont(H/(float)decim));
            s.setColor(new Color(0xB066FF));
            s.drawString("VAIBIK",H*.30f/decim,H*1.20f/decim);
            s.dispose();
            int k=7; float[] kern=new float[k*k]; Arrays.fill(kern,1f/(k*k));
            ConvolveOp op=new ConvolveOp(new Kernel(k,k,kern),ConvolveOp.EDGE_NO_OP,null);
            // Three passes of a 7x7 box blur give a smoother, roughly bell-shaped falloff.
            // EDGE_NO_OP leaves a 3-pixel border of each pass unblurred.
            BufferedImage bl=op.filter(op.filter(op.filter(small,null),null),null);
            titleGlow=new BufferedImage((int)(H*4.6),(int)(H*1.6),BufferedImage.TYPE_INT_ARGB);
            Graphics2D t=titleGlow.createGraphics(); hints(t);
            t.drawImage(bl,0,0,titleGlow.getWidth(),titleGlow.getHeight(),null);
            // The blurred image is drawn twice on purpose, which stacks its alpha for a brighter
            // glow.
            t.drawImage(bl,0,0,titleGlow.getWidth(),titleGlow.getHeight(),null);
            t.dispose();
        }
        // The glow alpha swings between 0.5 and 1.0.
        float pulse=0.75f+0.25f*(float)Math.sin(g.time*1.6);
        Composite sv=g2.getComposite(); g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,pulse));
        g2.drawImage(titleGlow,(int)(x-H*0.30f),(int)(y-H*0.20f),null);
        g2.setComposite(sv);
        g2.setFont(font(H,1,"Segoe UI Black"));
        // per letter, floating (sin wave)
        String word="VAIBIK"; float cx=x;
        for(int i=0;i<word.length();i++){
            String ch=word.substring(i,i+1);
            // Each letter has its own phase, offset by 0.6 per index, so a wave travels along the
            // word. The amplitude is ±6*S.
            float off=(float)Math.sin(g.time*2f+i*0.6)*6f*S;
            GradientPaint gp=new GradientPaint(0,y+off,Color.WHITE,0,y+H+off,new Color(0xC9A2FF));
            g2.setPaint(gp); g2.drawString(ch,cx,y+H+off);
            cx+=g2.getFontMetrics().stringWidth(ch);
        }}

    private void nowPlayingCard(Graphics2D gfx, float x, float y){
        Synth.Track t=g.synth.track();
        float w=400*S,h=96*S; glass(gfx,x,y,w,h,20*S,170);
        cover(gfx,g.synth.cur,x+14*S,y+14*S,68*S);
        textFit(gfx,t.title,x+98*S,y+40*S,19,1,Color.WHITE,220*S);
        text(gfx,g.synth.playing?t.artist+" · играет":t.artist+" · пауза",x+98*S,y+66*S,15,0,new Color(200,190,230));
        g.synth.bands(bands);
        // Bar height is (4+band*40)*S, so a band value of 0.5 gives 24*S. Bars are 8*S apart and
        // grow upward from a shared baseline.
        for(int i=0;i<12;i++){float bh=(4+bands[i*2]*40)*S;gfx.setColor(PURPLE);
            gfx.fill(new RoundRectangle2D.Float(x+w-110*S+i*8*S,y+h/2+20*S-bh,5*S,bh,3*S,3*S));}
        // Clicking anywhere on the card opens the player. Clearing clicked stops anything drawn
        // later from also taking the click.
        if(hit(x,y,w,h)){clicked=false;g.playerOpen=true;}}


    private void liftPanel(Graphics2D gfx){
        dim(new Color(0,0,0,120)); float w=300*S, h=560*S, x=W/2f-w/2, y=H/2f-h/2;
        float px=x, py=y, pw=w, ph=h;
        // корпус лифта
        GradientPaint gp=new GradientPaint(px,py,new Color(0x9A9A96),px+pw,py+ph,new Color(0x5E5E5A));
        gfx.setPaint(gp); gfx.fill(new RoundRectangle2D.Float(px,py,pw,ph,16*S,16*S));
        gfx.setColor(new Color(0x3A3A38)); gfx.setStroke(new BasicStroke(4*S));
        gfx.draw(new RoundRectangle2D.Float(px+6*S,py+6*S,pw-12*S,ph-12*S,12*S,12*S)); gfx.setStroke(new BasicStroke(1f));
        for(int i=0;i<4;i++){gfx.setColor(new Color(0x44443F));gfx.fill(new Ellipse2D.Float(px+(i%2==0?16:pw/S-26)*S,py+(i<2?16:ph/S-26)*S,10*S,10*S));}
        textC(gfx,"ЛИФТ  ·  ЗАВОД «КМЗ»",W/2f,py+52*S,15,1,new Color(0x2A2A28));
        textC(gfx,"грузоподъёмность 320 кг · 4 чел.",W/2f,py+74*S,11,0,new Color(0x2A2A28));
        // табло этажа
        int cf=Math.round(g.cabinY/3f);
        gfx.setColor(new Color(0x1A0F0A)); gfx.fill(new RoundRectangle2D.Float(W/2f-40*S,py+90*S,80*S,46*S,8*S,8*S));
        textC(gfx,String.valueOf(cf+1),W/2f,py+126*S,32,1,new Color(0xFF5A2A));
        // 5 кнопок этажей, столбиком сверху
        for(int i=4;i>=0;i--){
            int row=4-i; float bx=W/2f-36*S, by=py+160*S+row*64*S, br=26*S;
            boolean ho=hover(bx,by,72*S,52*S);
            // обводка кнопки
            gfx.setColor(new Color(0x2A2A28)); gfx.fill(new Ellipse2D.Float(W/2f-br-3*S,by-3*S,2*br+6*S,2*br+6*S));
            GradientPaint bg=new GradientPaint(0,by,ho?new Color(0x4A4A46):new Color(0x262624),0,by+2*br,new Color(0x0F0F0E));
            gfx.setPaint(bg); gfx.fill(new Ellipse2D.Float(W/2f-br,by,2*br,2*br));
            // A floor number is highlighted only while it is the requested target and the cabin is
            // not there yet.
            Color tc=(g.liftTarget==i&&cf!=i)?new Color(0xFFB020):new Color(0xE8E8E0);
            textC(gfx,String.valueOf(i+1),W/2f,by+br+8*S,22,1,tc);
            if(hit(W/2f-br,by,2*br,2*br)){clicked=false;g.liftGo(i);}}
        // стоп / выход
        float sy=py+ph-64*S; gfx.setColor(new Color(0x8A1A12));
        gfx.fill(new RoundRectangle2D.Float(W/2f-60*S,sy,120*S,38*S,10*S,10*S));
        textC(gfx,"СТОП / ВЫХОД",W/2f,sy+25*S,13,1,Color.WHITE);
        // Closes the panel and sets the lift door target, wait time and firstMouse flag on g.
        if(hit(W/2f-60*S,sy,120*S,38*S)){clicked=false;g.liftPanel=false;g.liftDoorTarget=1;g.liftWait=6;g.firstMouse=true;}
        textC(gfx,"клавиши 1–5 · Esc — закрыть",W/2f,py+ph+26*S,14,0,new Color(230,220,255,200));
    }}
