/*
 * Draws the online-play panel, where the player either creates or picks a lobby or, once inside
 * one, sees its member slots. Rendering is immediate-mode: each button or btn call draws a
 * control, and when it returns true the matching action runs on the shared Net object (connect,
 * switch broker, create, join, start, leave). The mode and player-count choices live in
 * lobbyModeSel and lobbyMaxSel, so they persist between frames. Clicking the nick chip sets
 * nickEdit and nickBuf for the nickname editor. Which branch is drawn depends on net.on(): the
 * lobby browser when it is false, the lobby room when it is true.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;

final class Ui{
    final Vaibik g;

    int W,H;
    float S,fullS;
    boolean confirmNew=false;
    String nickBuf="";

    static final String[] KB_RU={"1234567890","ЙЦУКЕНГШЩЗХЪ","ФЫВАПРОЛДЖЭ","ЯЧСМИТЬБЮЁ"};
    static final String[] KB_EN={"1234567890","QWERTYUIOP","ASDFGHJKL","ZXCVBNM_-."};
    int lobbyModeSel=1;
    int lobbyMaxSel=2;
    boolean nickEdit=false;

    private void servers(Graphics2D g){
        // temporarily cap the scale so the panel fits the screen height
        float simOld=S;
        // Every size below scales by S, so capping S to the height makes the 900-unit-tall panel
        // fit. For example, H=900 and fullS=1.2 give S=min(1.2, 0.873)=0.873. The old value is
        // restored at the end of the method.
        S=Math.min(fullS,H*0.97f/900f);

        final Net net=this.g.net;dim(new Color(4,2,10,190));
        float w=Math.min(W-30*S,1260*S),h=Math.min(H-24*S,880*S);
        float cx=W/2f-w/2,cy=H/2f-h/2;
        glass(g,cx,cy,w,h,28*S,245);

        text(g,"СЕРВЕРА",cx+40*S,cy+64*S,40,1,Color.WHITE);
        text(g,"Играй с друзьями из любой точки мира · ПК и телефоны вместе",cx+42*S,cy+98*S,17,0,new Color(200,190,230));
        // nick chip top-right
        String nk="Ник: "+net.nick;
        float nw=Math.min(360*S,tw(g,nk,17,1)+50*S);
        // The nick can only be edited outside a lobby, and the editor starts from the current
        // nick. Inside a lobby the nick is drawn as plain text instead.
        if(!net.on()&&button(g,cx+w-40*S-nw,cy+30*S,nw,54*S,nk,0)){nickEdit=true;nickBuf=net.nick;}
        if(net.on())textR(g,nk,cx+w-44*S,cy+64*S,17,1,new Color(0xC9A2FF));

        // connection status row
        float y=cy+132*S;
        // The dot is green when connected, amber while connecting and red otherwise.
        g.setColor(net.connected?new Color(0x5EE08A):net.connecting?new Color(0xFFC23A):new Color(0xFF4A5A));
        g.fill(new Ellipse2D.Float(cx+42*S,y-12*S,12*S,12*S));
        textFit(g,net.status,cx+64*S,y,16,0,new Color(230,220,255),w*0.6f);
        // While connecting, neither button is drawn, so a second connect cannot be started
        // mid-attempt.
        if(!net.connected&&!net.connecting){
            if(button(g,cx+w-300*S,y-34*S,260*S,48*S,"Подключиться",1))net.connect();
        }else if(net.connected&&!net.on()){
            if(button(g,cx+w-300*S,y-34*S,260*S,48*S,"Сменить сервер",0))net.switchBroker();
        }

        float top=y+30*S,bot=cy+h-100*S;
        if(!net.on()){
            // two columns: create (left) / open lobbies (right)
            float colL=w*0.38f;
            float lx=cx+40*S,rx=lx+colL+50*S;
            float colR=cx+w-40*S-rx;
            // create panel
            text(g,"Создать лобби",lx,top+34*S,24,1,Color.WHITE);
            text(g,"Режим",lx,top+78*S,16,0,new Color(200,190,230));
            // Two mode buttons share the column with one 14*S gap between them.
            float br=(colL-14*S)/2;
            if(button(g,lx,top+92*S,br,58*S,"Сюжет",lobbyModeSel==1?1:0))lobbyModeSel=1;
            if(button(g,lx+br+14*S,top+92*S,br,58*S,"Песочница",lobbyModeSel==2?1:0))lobbyModeSel=2;
            text(g,"Игроков в лобби",lx,top+186*S,16,0,new Color(200,190,230));
            // Three count buttons share the column with two 14*S gaps, hence the 28*S.
            float cw=(colL-28*S)/3;
            // k runs from 2 to 4, so k-2 gives slot positions 0 to 2.
            for(int k=2;k<=4;k++)if(button(g,lx+(k-2)*(cw+14*S),top+200*S,cw,58*S,""+k,lobbyMaxSel==k?1:0))lobbyMaxSel=k;
            wrap(g,"У каждого состава друзей своё сохранение "+(lobbyModeSel==1?"сюжета":"песочницы")+". Оно хранится на сервере — в следующий раз продолжите с того же места.",lx,top+300*S,colL,16,0,new Color(220,210,240));
            // The boolean argument is net.connected, which ties lobby creation to a live
            // connection.
            if(btn(g,lx,bot-84*S,colL,72*S,"Создать лобби",3,net.connected))net.createLobby(lobbyModeSel,lobbyMaxSel);

            // open lobbies list
            ArrayList<Net.Lobby> ll=new ArrayList<>(net.lobbies.values());
            text(g,"Открытые лобби · "+ll.size(),rx,top+34*S,24,1,Color.WHITE);
            // Only whole rows that fit are shown. For example, a 490*S gap divided by 98*S per row
            // gives 5 rows, and any further lobbies are not listed.
            float ly=top+56*S,lh=88*S;float bottom=bot;int maxRows=(int)((bottom-ly)/(lh+10*S));
            if(ll.isEmpty())wrap(g,net.connected?"Пока никого нет. Создай лобби — друг увидит его здесь и зайдёт. Если друг своё лобби создал, а тут его нет, нажмите «Сменить сервер» и выберите один сервер.":"Подключаемся...",rx,ly+40*S,colR,17,0,new Color(220,210,240));
            for(int i=0;i<Math.min(maxRows,ll.size());i++){
                Net.Lobby l=ll.get(i);
                float ry=ly+i*(lh+10*S);
                g.setColor(new Color(255,255,255,18));g.fill(new RoundRectangle2D.Float(rx,ry,colR,lh,20*S,20*S));
                textFit(g,l.hostNick,rx+24*S,ry+38*S,22,1,Color.WHITE,colR-240*S);
                text(g,net.modeName(l.mode)+" · игроков "+l.count+" из "+l.max+(l.started?" · идёт игра":""),rx+24*S,ry+68*S,15,0,new Color(210,200,235));
                // A started lobby counts as full regardless of its seats, and its label says the
                // game is running rather than full.
                boolean full=l.started||l.count>=l.max;
                if(btn(g,rx+colR-190*S,ry+16*S,170*S,56*S,full?(l.started?"Идёт игра":"Полное"):"Войти",1,!full))net.joinLobby(l);
            }
        }else{
            // inside lobby
            String modeName=net.modeName(net.lobbyMode);
            text(g,"Лобби "+net.hostNick,cx+40*S,top+40*S,30,1,Color.WHITE);
            text(g,modeName+" · игроков "+net.members.size()+" из "+net.lobbyMax,cx+42*S,top+72*S,17,0,new Color(210,200,235));
            float mx=top+100*S,mh=78*S,mw=Math.min(w-80*S,760*S);
            ArrayList<Net.Member> ml=new ArrayList<>(net.members.values());
            // Exactly lobbyMax slots are drawn: the first ml.size() hold members and the rest are
            // placeholders. Members beyond lobbyMax are not drawn.
            for(int i=0;i<net.lobbyMax;i++){
                float ry=mx+i*(mh+10*S);
                g.setColor(new Color(255,255,255,i<ml.size()?26:10));g.fill(new RoundRectangle2D.Float(cx+40*S,ry,mw,mh,20*S,20*S));
                if(i<ml.size()){
                    Net.Member m=ml.get(i);
                    // The host's marker is yellow and every other member's is green.
                    g.setColor(m.uid.equals(net.hostUid)?new Color(0xFFD21F):new Color(0x5EE08A));g.fill(new Ellipse2D.Float(cx+66*S,ry+mh/2-9*S,18*S,18*S));
                    text(g,m.nick+(m.uid.equals(net.uid)?"  (ты)":""),cx+100*S,ry+mh/2+9*S,22,1,Color.WHITE);
                    if(m.uid.equals(net.hostUid))textR(g,"создатель",cx+40*S+mw-24*S,ry+mh/2+7*S,15,1,new Color(0xFFD21F));
                }else text(g,"свободно — ждём друга...",cx+100*S,ry+mh/2+8*S,18,0,new Color(200,190,230,150));
            }
            float ry=bot-84*S;
            if(net.host()){
                if(net.saveWait>0)text(g,"Загружаем сохранение этого состава с сервера...",cx+40*S,ry-24*S,17,1,new Color(0xC9A2FF));
                else text(g,net.members.size()<2?"Скажи другу открыть «Сервера» — твоё лобби будет в списке":"Все на месте? Жми «Начать»",cx+40*S,ry-24*S,17,0,new Color(220,210,240));
                // Starting needs at least two members and no pending save download (saveWait <=
                // 0).
                if(btn(g,cx+40*S,ry,340*S,72*S,"Начать",3,net.members.size()>=2&&net.saveWait<=0))net.startGame();
                if(button(g,cx+400*S,ry,300*S,72*S,"Закрыть лобби",2))net.leaveLobby();
            }else{
                // A joining player sees the waiting text only after their own uid appears in
                // members.
                text(g,net.members.containsKey(net.uid)?"Ждём, пока "+net.hostNick+" нажмёт «Начать»":"Заходим в лобби...",cx+40*S,ry-24*S,17,1,new Color(0xC9A2FF));
                if(button(g,cx+40*S,ry,340*S,72*S,"Выйти из лобби",2))net.leaveLobby();
            }
        }
        if(button(g,cx+w-260*S,cy+h-84*S,220*S,60*S,"Назад",0))closeServers();
    // S is restored after all drawing, so other screens keep the full scale.
    S=simOld;}

}
