/*
 * Draws the touch-layout main menu, the version changelog overlay and a red notice banner, and
 * handles opening and closing the servers screen, nickname typing and greyed-out buttons. Each
 * frame reads the shared pointer fields (my, wheel, mDown, clicked) and the scale S, and draws and
 * hit-tests in the same call. menuPick picks the overlay drawn over the menu (0 none, 3 servers,
 * anything else mode picking). showLog sends menuMobile to changelog instead of the menu.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.RoundRectangle2D;

final class Ui {
  final Vaibik g;
  int W, H; float S, my, wheel; boolean mDown, clicked;
  void changelog(Graphics2D $g){
    dim(new Color(5,2,12,200));
    // The panel is at most 980 by 860 scaled units, keeps a 60*S margin on smaller windows, and is
    // centered.
    float w=Math.min(W-60*S,980*S), h=Math.min(H-60*S,860*S), x=W/2f-w/2, y=H/2f-h/2;
    glass($g,x,y,w,h,28*S,245);
    text($g,"Что нового",  x+40*S, y+64*S, 38, Font.BOLD, Color.WHITE);
    textR($g,"версия 2.0",  x+w-40*S, y+60*S, 18, Font.BOLD, new Color(0xC9A2FF));
    float cy=y+96*S, ch=y+h-100*S-cy;
    // The wheel moves 60*S per unit and is floored at 0 here. The upper limit is applied after the
    // loop, because the content height is only known once every entry is laid out.
    logScroll=Math.max(0,logScroll-wheel*60*S);
    if(mDown&&dragId==0) {}
    // The old clip is kept so it can be restored before the scrollbar and the button are drawn
    // outside the list area.
    Shape clip=$g.getClip(); $g.clip(new java.awt.geom.Rectangle2D.Float(x,cy,w,ch));
    float ly=cy+30*S-logScroll;
    for(int i=0;i<LOG.length;i++){
      text($g,LOG[i][0],  x+40*S, ly, 24, Font.BOLD, i==0?new Color(0xFFD21F):new Color(0xC9A2FF));
      ly+=14*S;
      for(int k=1;k<LOG[i].length;k++){
        $g.setColor(i==0?new Color(0xFFD21F):new Color(0xB066FF));
        $g.fill(new java.awt.geom.Ellipse2D.Float(x+46*S,ly+12*S,7*S,7*S));
        // wrap text
        $g.setFont(font(18*S,Font.PLAIN)); java.util.List<String> lines=new java.util.ArrayList<>();
        StringBuilder ln=new StringBuilder(); java.awt.FontMetrics fm=$g.getFontMetrics();
        // This is a greedy word wrap to width w-130*S. A word wider than that still gets a line of
        // its own, because a line is only broken when it already holds text.
        for(String wd:LOG[i][k].split(" ")){ if(fm.stringWidth(ln+" "+wd)>w-130*S&&ln.length()>0){lines.add(ln.toString());ln=new StringBuilder();} if(ln.length()>0)ln.append(' '); ln.append(wd);} lines.add(ln.toString());
        for(String s:lines){ly+=28*S; text($g,s,  x+66*S, ly, 18, Font.PLAIN, new Color(0xEBE4FA)); }
        ly+=6*S;
      }
      ly+=46*S;
    }
    // ly+logScroll is the unscrolled bottom of the content, so max is how far it runs past the
    // visible area. When nothing overflows, max is 0.
    float max=Math.max(0,ly+logScroll-(cy+ch));
    logScroll=Math.min(logScroll,max);
    $g.setClip(clip);
    // A logDragY of -1 means there is no anchor, so the first pressed frame only records my and
    // later frames scroll by the change. The thumb height is ch²/(ch+max). For example, ch=600 and
    // max=200 give a thumb of 450.
    if(max>0){ if(mDown&&hover(x,cy,w,ch)){if(logDragY>=0)logScroll=Math.max(0,Math.min(max,logScroll-(my-logDragY)));logDragY=my;}else logDragY=-1; float sh=ch*ch/(ch+max); $g.setColor(new Color(255,255,255,50)); $g.fill(new java.awt.geom.RoundRectangle2D.Float(x+w-18*S,cy+(ch-sh)*logScroll/max,6*S,sh,6*S,6*S)); }
    if(button($g,x+w/2-150*S,y+h-82*S,300*S,60*S,"Понятно",1)){showLog=false;g.synth.click();}
  }
  float logDragY=-1; int dragId=-1, menuPick=0; boolean showLog; float logScroll, titleScale=1;
  static final String NOTICE="НАД СМЕРТЯМИ ШУТИТЬ НЕЛЬЗЯ!!!";
  static final String NOTICE2="Голда, Эль Патрон и 67 есть в игре, чтобы их победить. Мне очень жалко Кабельджона, и я добавил их не чтобы смеяться, а чтобы уничтожить эти «мемы».";
  private void menuMobile(Graphics2D $g){
    hgrad(new Color(6,3,14),0,0.88235295f,W*.75f,0.15686275f);
    // changelog splash for new version
    if(!"2.0".equals(g.seenVersion)){ g.seenVersion="2.0"; g.saveSettings(); showLog=true; logScroll=0; }
    if(showLog){changelog($g);return;}
    float m=60*S, y=64*S;
    text($g,"ЗИМА · 2021 · САРАТОВ · ВАЙБ ПРОТИВ 2026", m+4*S, y, 22, Font.BOLD, new Color(0xC9A2FF));
    titleScale=.6f; drawTitle($g,m,y+4*S); titleScale=1;
    String[]it={"СЮЖЕТ","ПЕСОЧНИЦА","ПЕРСОНАЖ · "+g.charName().toUpperCase(),"СЕРВЕРА","НАСТРОЙКИ","ВЫХОД"};
    float cw=Math.min(600*S,(W-2*m-24*S)/2), ch=108*S, by=y+160*S;
    for(int i=0;i<it.length;i++){
      // i%2 picks the column and i/2 the row, so the six items form three rows of two.
      int cx=i%2, r=i/2; float bx=m+cx*(cw+24*S), bb=by+r*(ch+20*S);
      boolean pr=i<2;
      $g.setColor(pr?new Color(123,44,255,210):new Color(255,255,255,26));
      $g.fill(new java.awt.geom.RoundRectangle2D.Float(bx,bb,cw,ch,26*S,26*S));
      if(hover(bx,bb,cw,ch)&&mDown){ $g.setColor(new Color(255,255,255,50)); $g.fill(new java.awt.geom.RoundRectangle2D.Float(bx,bb,cw,ch,26*S,26*S)); }
      textFit($g,it[i],bx+34*S,bb+(pr?52:66)*S,34,Font.BOLD,Color.WHITE,cw-60*S);
      if(pr) text($g,i==0?(g.story.mode==1?"идёт сейчас":g.story.hasSave(1)?(g.story.savedDone()?"пройден":"глава "+g.story.savedChapter()):"новая игра"):(g.story.mode==2?"идёт сейчас":g.story.hasSave(2)?"есть сохранение":"новая игра"),bx+36*S,bb+86*S,20,Font.PLAIN,new Color(235,225,255,200));
      // Items react only when no overlay is open. Clearing clicked uses up the click so that no
      // other widget fires on the same frame.
      if(menuPick==0&&hit(bx,bb,cw,ch)){clicked=false; g.synth.click(); g.menuAction(i);} 
    }
    notice($g,m+4*S,by+3*(ch+20*S)+50*S,Math.min(1180*S,W-2*m),19);
    if(menuPick==3){servers($g);}
    else if(menuPick!=0) modePick($g);
    if(menuPick==0&&!showLog){
      if(button($g,W-330*S,40*S,290*S,64*S,"Что нового · v2.0",0)) {showLog=true;logScroll=0;}
    }
  }
  void notice(Graphics2D $g,float x,float y,float mw,float ls){
    float pad=20*S, wtrim=tw($g,NOTICE,22,Font.BOLD)+2*pad;
    $g.setColor(new Color(214,17,30,225));
    $g.fill(new java.awt.geom.RoundRectangle2D.Float(x,y-46*S+12*S,wtrim,46*S,14*S,14*S));
    text($g,NOTICE,x+pad,y-2*S,22,Font.BOLD,Color.WHITE);
    wrap($g,NOTICE2,x+2*S,y+22*S+ls*S,mw,ls,1,new Color(255,236,236,235));
  }
  String nickBuf=""; boolean nickEdit; int lobbyModeSel=1, lobbyMaxSel=2;
  void openServers(){
    g.story.save();
    // без кооп-ключа сюжетный режим сбрасывается
    if(g.story.mode!=0&&g.story.coopKey==null) g.story.mode=0;
    menuPick=3; g.net.connect();
  }
  void closeServers(){
    if(g.net.on()) g.net.leaveLobby();
    g.net.disconnect(); menuPick=0;
  }
  void typeNick(int cp){
    // The length limit counts UTF-16 chars, so a supplementary code point uses two of the 16.
    if(nickBuf.length()<16&&cp>=32&&!Character.isISOControl(cp)) nickBuf+=new String(Character.toChars(cp));
  }
  void nickDone(){ g.net.setNick(nickBuf); nickEdit=false; g.synth.chime(); }
  boolean kbEn, kbLower;
  // кнопка, которая гаснет и не реагирует, если выключена
  boolean btn(Graphics2D $g,float x,float y,float w,float h,String t,int k,boolean enabled){
    // A disabled button draws a dim pill and never reports a press.
    if(enabled) return button($g,x,y,w,h,t,k);
    $g.setColor(new Color(255,255,255,14)); $g.fill(new RoundRectangle2D.Float(x,y,w,h,h,h));
    textC($g,t,x+w/2,y+h/2+6*S,17,Font.BOLD,new Color(255,255,255,110));
    return false;
  }
}
