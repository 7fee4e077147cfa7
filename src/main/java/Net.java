/*
 * Runs cooperative play over a hand-written MQTT 3.1.1 client on a plain TCP socket. connect()
 * tries each configured broker in turn; a reader thread then parses incoming PUBLISH packets into
 * inQ, and a writer thread drains outQ, sending a ping after 10 s of silence. Game code queues
 * outgoing data through publish(), room() and the Msg builder, while update(dt) drains inQ into
 * handle(), expires lobby listings, interpolates remote players and sends periodic messages. Lobby
 * announcements are retained under lobby/<host uid>, in-lobby traffic goes to room/<lobby
 * id>/<sub>, and saves are retained under save/<key>. role, playing, lobbyId, members and remotes
 * are shared state that the lobby methods and message handlers reset or modify.
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.joml.Vector3f;

/*
 * ============================================================================
 *  Net.java  —  КООПЕРАТИВ: MQTT, лобби, удалённые игроки, хост.
 *
 *   • Свой минимальный MQTT-клиент на чистом Java-сокете (TCP, порт 1883).
 *     Шлём CONNECT / PUBLISH / SUBSCRIBE / PINGREQ.
 *
 *   • «Комнаты» (лобби) — это подтопики MQTT:
 *       vaibik2021sar/v2/lobby/<uid_хоста>   ← объявление лобби (retained)
 *       vaibik2021sar/v2/room/<uid_хоста>/#  ← всё внутри лобби
 *       vaibik2021sar/v2/save/<ключ>         ← сейв кооп-игры (retained)
 *     Список лобби — это подписка на все топики lobby/.
 *
 *   • Хост = обычный игрок + главный в лобби. Он прогоняет мир истории
 *     и шлёт клиентам снимки (см. Story.java). Клиент шлёт своё положение (PLAYER).
 * ============================================================================
 */
final class Net {

    // ---- адреса ----
    // публичные MQTT-брокеры, перебираются по очереди; VAIBIK_BROKER=host:port — свой брокер вместо них
    static final String[][] BROKERS = System.getenv("VAIBIK_BROKER") != null ? new String[][] {System.getenv("VAIBIK_BROKER").split(":")} : new String[][] {
            {"broker.emqx.io","1883"}, {"broker.hivemq.com","1883"}, {"test.mosquitto.org","1883"}
    };
    /**
     * Every topic published or subscribed here starts with this prefix, and handle() dispatches by
     * it.
     */
    static final String NS = "vaibik2021sar/v2/";     // пространство имён - топики
    /**
     * Written as the last byte of LOBBY and HELLO messages; a listing or joining player with
     * another value, or with no trailing byte (read as 0), is dropped or rejected.
     */
    static final int    VERSION = 2;                   // версия протокола: со старым билдом в лобби не пускаем
    // типы сообщений

    static final int PLAYER=1, WORLD=2, HIT=3, SHOT=4, HURT=5, DIALOG=6,
            HELLO=7, LOBBY=8, SPAWN=9, STATE=10, BEAM=11, BYE=12, START=13, REJECT=14;


    /**
     * Game object used for position, character, story state, UI toasts and starting or leaving
     * coop games.
     */
    final Vaibik g;

    // ---- профиль (стабильный uid + ник) ----
    String uid, nick;
    /**
     * Loads uid and nick from the properties file; read failures are ignored, so a missing file
     * just falls through to the defaults below.
     */
    void loadProfile() {
        Properties p = new Properties();
        try (Reader r = new InputStreamReader(new FileInputStream(profileFile()), StandardCharsets.UTF_8)) {
            p.load(r);
        } catch (Exception ignored) {}
        uid  = p.getProperty("uid");
        // With VAIBIK_UID set, both uid and nick come from the environment and the profile is not
        // written back.
        if (System.getenv("VAIBIK_UID") != null) { uid = System.getenv("VAIBIK_UID"); nick = System.getenv("VAIBIK_NICK"); return; }
        // A missing or short uid is replaced by a random id: the low 40 bits of a random long in
        // hex, at most 10 digits.
        if (uid == null || uid.length() < 6) uid = Long.toHexString(new Random().nextLong() & 0xFFFFFFFFFFL);
        // The default nick gets a random suffix from 100 to 999.
        nick = p.getProperty("nick", "Игрок " + (100 + new Random().nextInt(900)));
        saveProfile();
    }
    // профиль лежит рядом с сейвом, в player.properties
    File profileFile() { return new File(Plat.saveFile().getParentFile(), "player.properties"); }
    /**
     * Writes uid and nick as UTF-8 properties, creating the folder first; any failure is ignored.
     */
    void saveProfile() {
        try {
            File f = profileFile(); f.getParentFile().mkdirs();
            Properties p = new Properties(); p.setProperty("uid", uid); p.setProperty("nick", nick);
            try (Writer w = new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8)) { p.store(w, "VAIBIK player"); }
        } catch (Exception ignored) {}
    }

    /**
     * Trims the input, ignores blank names and cuts to 16 characters before saving; a 20-character
     * name keeps its first 16.
     */
    void setNick(String n) { n = n.trim(); if (n.isEmpty()) return; nick = n.length() > 16 ? n.substring(0, 16) : n; saveProfile(); }

    // ---- состояние ----
    volatile int role;                                // 0 — нет, 1 — хост, 2 — клиент
    /**
     * Set by START on a client or by save-ready on the host, cleared on leaving; update() uses it
     * to choose between the lobby phase and the game phase.
     */
    boolean playing;                                  // идёт кооп-игра в мире
    boolean host() { return role == 1; }
    boolean client() { return role == 2; }
    /**
     * Any nonzero role means being in a lobby; leaveLobby and connection loss reset it to 0.
     */
    boolean on() { return role != 0; }

    // ---- связь ----
    volatile boolean connected, connecting;
    /**
     * Human-readable text of the last connection or lobby event, written both by the network
     * threads and by the update loop.
     */
    volatile String  status = "";
    /**
     * Index into BROKERS of the active connection, -1 when there is none; switchBroker starts from
     * the one after it.
     */
    volatile int     broker = -1;                     // №,к которому подключились
    /**
     * The reader and writer threads each loop only while this still equals their own socket, so
     * replacing or nulling it stops them.
     */
    private volatile Socket sock;
    /**
     * Complete MQTT packets waiting for the writer thread.
     */
    private final LinkedBlockingQueue<byte[]> outQ = new LinkedBlockingQueue<>();
    /**
     * Filled by the reader thread and drained by update(), so handle() runs on whichever thread
     * calls update().
     */
    private final ConcurrentLinkedQueue<Object[]> inQ = new ConcurrentLinkedQueue<>();  // {topic,payload}
    /**
     * Counter for SUBSCRIBE packet ids.
     */
    private int pid = 1;

    // ---- лобби: список объявлений ----
    static final class Lobby { String id, hostNick; int mode, max, count; boolean started; long time; }
    /**
     * Lobbies seen on lobby/+, keyed by host uid; each announcement replaces its entry, and
     * update() expires entries after 60 s.
     */
    final LinkedHashMap<String, Lobby> lobbies = new LinkedHashMap<>();
    /**
     * Null outside a lobby, and room() publishes nothing while it is null.
     */
    String lobbyId;                                    // uid хоста моего лобби
    String hostUid;                                    // кто хост в моём лобби

    // ---- участники моего лобби ----
    static final class Member { String uid, nick; float seen; Member(String u,String n){uid=u;nick=n;} }
    /**
     * The host fills these itself; a client copies them from the listing and then from LOBBY
     * messages in the room.
     */
    String hostNick = "";
    int    lobbyMode = 1, lobbyMax = 2;
    boolean lobbyStarted;
    /**
     * Members keyed by uid in join order; the host adds them on HELLO, while a client replaces the
     * whole map from each LOBBY message.
     */
    final LinkedHashMap<String, Member> members = new LinkedHashMap<>();

    // ---- удалённые игроки (другие игроки лобби) ----
    static final class Snap { float t, x, y, z, yaw, jump; }
    /**
     * Another player's state, rebuilt from PLAYER messages; pos is derived by interpolation in
     * update() rather than copied from messages.
     */
    static final class Remote {
        String uid, nick = "Игрок"; int ch, weapon, interior, ride;
        boolean inApt, holstered;
        /**
         * Used to decide whether a client may be placed next to the host.
         */
        boolean outside() { return interior == 0 && !inApt; }
        final Vector3f pos = new Vector3f(), b0 = new Vector3f(), b1 = new Vector3f();   // b0/b1 — концы луча
        /**
         * Remaining time the beam between b0 and b1 is shown; BEAM sets it to 0.15 s and update()
         * counts it down.
         */
        float beamT;
        float yaw, speed, phase, jump, hp = 100, maxHp = 100, seen;
        /**
         * Snapshots stamped with the local receive time, oldest first, capped at 30 entries.
         */
        final ArrayDeque<Snap> buf = new ArrayDeque<>();      // снимки для интерполяции
        Cat cat;
        /**
         * Returns a new vector 1.2 units above the feet.
         */
        Vector3f chest() { return new Vector3f(pos).add(0, 1.2f, 0); }
    }
    /**
     * Remote players keyed by uid; each is dropped after 8 s without a PLAYER message.
     */
    final LinkedHashMap<String, Remote> remotes = new LinkedHashMap<>();

    // ---- тайминги ----
    float clock;                                      // собственное время сети
    /**
     * Reset to 0 by host PLAYER, WORLD, STATE, LOBBY and START messages; a client in game gives up
     * after 10 s.
     */
    float sinceHost;                                  // сколько не было сообщений от хоста
    /**
     * Countdown timers for periodic sends; each is decremented by dt and reloaded with its period
     * once it reaches 0.
     */
    float tPlayer, tWorld, tState, tDialog, tHurt, tLobbyInfo, tHello, sinceJoin;
    /**
     * Last dialog key sent by the host; a change forces an immediate DIALOG send.
     */
    String lastDialog = "";
    /**
     * Damage per remote uid, summed between HURT broadcasts; hurtRemote adds to it.
     */
    final HashMap<String, Float> pendingHurt = new HashMap<>();   // накопленный урон, который хост разошлёт

    /**
     * The profile is loaded first because uid is needed for the client id, the will topic and
     * every Msg.
     */
    Net(Vaibik game) { g = game; loadProfile(); }

    // ==================== подключение к MQTT ====================
    void connect() {
        // These flags block a second attempt while one is running or after one has succeeded.
        if (connected || connecting) return;
        connecting = true; status = "Подключаемся к серверу...";
        new Thread(() -> {
            // Tries brokers in order on a background thread and stops at the first that accepts;
            // open() sets status itself on success.
            for (int i = 0; i < BROKERS.length; i++) if (open(i)) { connecting = false; return; }
            connecting = false; status = "Нет связи с серверами. Проверь интернет и попробуй ещё раз";
        }, "net-connect").start();
    }

    /**
     * Opens TCP to one broker, performs the CONNECT/CONNACK exchange and, on success, installs the
     * socket and starts both threads; on any failure it closes the socket and returns false.
     */
    private boolean open(int idx) {
        Socket s = new Socket();
        try {
            // Uses a 6 s connect timeout; a malformed host:port entry throws inside the try and
            // just counts as a failed broker.
            s.connect(new InetSocketAddress(BROKERS[idx][0], Integer.parseInt(BROKERS[idx][1])), 6000);
            // The 15 s read timeout only guards the wait for CONNACK and is cleared once the
            // broker accepts.
            s.setTcpNoDelay(true); s.setSoTimeout(15000);
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            OutputStream os = new BufferedOutputStream(s.getOutputStream());
            // ── CONNECT ──
            Body b = new Body();
            // Protocol name and level 4 (MQTT 3.1.1), then flags for clean session, a will at QoS
            // 0 and will retain; the keep-alive of 20 s stays above the writer's 10 s ping
            // interval.
            b.str("MQTT"); b.b(4); b.b(0b00100110); b.sh(20);          // clean+retain+will
            // The random suffix gives each connection its own client id, because a broker drops an
            // existing session when the same client id connects again.
            b.str("vbk-" + uid + "-" + Integer.toHexString(new Random().nextInt())); // уникальный id
            // The will is an empty retained message on this player's lobby topic; if the link
            // drops without a clean disconnect, the broker publishes it and the retained
            // announcement is cleared.
            b.str(NS + "lobby/" + uid); b.sh(0);                       // will: EMPTY retained → сам сотрёт своё лобби
            os.write(packet(0x10, b.bytes())); os.flush();
            // Reads the reply's fixed header, remaining length and body.
            int h = in.readUnsignedByte(); int len = remLen(in); byte[] resp = new byte[len]; in.readFully(resp);
            // Accepts only a CONNACK (type 2) with at least two bytes and return code 0 in the
            // second byte.
            if ((h >> 4) != 2 || len < 2 || resp[1] != 0) { s.close(); return false; }
            s.setSoTimeout(0);
            // Drops anything still queued from before, so the new writer begins with this
            // connection's packets.
            outQ.clear();
            // sock is set before the threads start, because both loops exit as soon as sock
            // differs from their own socket.
            sock = s; broker = idx; connected = true; status = "Сервер " + (idx + 1) + " · " + BROKERS[idx][0];
            Thread rd = new Thread(() -> reader(s, in), "net-read"); rd.setDaemon(true); rd.start();
            Thread wr = new Thread(() -> writer(s, os), "net-write"); wr.setDaemon(true); wr.start();
            // Queued after the threads start, so the writer sends it as its first packet.
            subscribe(NS + "lobby/+");                 // список лобби увижу сразу
            return true;
        } catch (Exception e) { try { s.close(); } catch (IOException ignored) {} return false; }
    }

    // переключение на другой сервер (например у друга не подошёл)
    void switchBroker() {
        // Ignored while an attempt is running; otherwise the current session is closed and the
        // search starts at the broker after the current one.
        if (connecting) return;
        int next = (broker < 0 ? 0 : broker + 1);
        disconnect();
        connecting = true; status = "Переключаемся на другой сервер...";
        new Thread(() -> {
            for (int k = 0; k < BROKERS.length; k++) {
                // Wraps around the list; with three brokers and current index 2, the order is 0,
                // 1, 2.
                int i = (next + k) % BROKERS.length;
                if (open(i)) { connecting = false; return; }
            }
            connecting = false; status = "Нет связи с серверами. Проверь интернет";
        }, "net-switch").start();
    }

    /**
     * Leaves the lobby, closes the socket and clears queues and listings; the reader and writer
     * threads stop because sock is no longer theirs.
     */
    void disconnect() {
        if (on()) {
            // Queues BYE (and, for a host, the empty retained announcement), then sleeps so the
            // writer can flush them before the socket closes.
            leaveLobby();
            // дать письму BYE уйти
            try { Thread.sleep(150); } catch (InterruptedException ignored) {}
        }
        // Runs even when not in a lobby, so the lobby fields are always reset.
        leaveLobby();
        Socket s = sock; sock = null; connected = false; broker = -1;
        if (s != null) try { s.close(); } catch (IOException ignored) {}
        // Clearing outQ here drops anything the writer had not yet sent.
        lobbies.clear(); inQ.clear(); outQ.clear();
    }

    /**
     * Reads MQTT packets until the socket is replaced or fails; only PUBLISH packets are used, and
     * their topic and payload go to inQ.
     */
    private void reader(Socket s, DataInputStream in) {
        try {
            while (sock == s) {
                int h = in.readUnsignedByte();
                int len = remLen(in); byte[] p = new byte[len]; in.readFully(p);
                int type = h >> 4;
                if (type == 3) {                       // PUBLISH
                    // QoS comes from bits 1-2 of the header; above 0, a 2-byte packet id sits
                    // between topic and payload and is skipped.
                    int qos = (h >> 1) & 3;
                    // The variable header begins with a 2-byte big-endian topic length.
                    int tl = ((p[0] & 255) << 8) | (p[1] & 255);
                    int off = 2 + tl + (qos > 0 ? 2 : 0);
                    String topic = new String(p, 2, tl, StandardCharsets.UTF_8);
                    // The payload is everything after the header; packets whose offset runs past
                    // the body are dropped, and inQ stops growing at 3000 entries.
                    if (off <= p.length && inQ.size() < 3000) inQ.add(new Object[]{topic, Arrays.copyOfRange(p, off, p.length)});
                }
                // PUBACK / SUBACK / PINGRESP нам не нужны
            }
        } catch (Exception e) { if (sock == s) { connected = false; status = "Связь с сервером потеряна"; } try { s.close(); } catch (IOException ignored) {} }
    }

    /**
     * Sends queued packets until the socket is replaced or a write fails, and marks the link lost
     * in that case.
     */
    private void writer(Socket s, OutputStream os) {
        try {
            while (sock == s) {
                byte[] out = outQ.poll(10, TimeUnit.SECONDS);
                // a packet taken after a reconnect belongs to the new connection's writer
                if (sock != s) { if (out != null) outQ.add(out); break; }
                // After 10 s with no traffic, sends a two-byte PINGREQ (type 12, length 0) to
                // satisfy the 20 s keep-alive.
                if (out == null) out = new byte[]{(byte) 0xC0, 0};          // PINGREQ — держим соединение живым
                os.write(out);
                // Everything else already queued is written before a single flush, so bursts go
                // out together.
                byte[] more; while ((more = outQ.poll()) != null) os.write(more);
                os.flush();
            }
        } catch (Exception e) { if (sock == s) { connected = false; status = "Связь с сервером потеряна"; } try { s.close(); } catch (IOException ignored) {} }
    }

    // ==================== публикация / подписка ====================
    void subscribe(String filter) {
        // Writes a packet id (nonzero because bit 0 is forced to 1), one topic filter and
        // requested QoS 0; header 0x82 is SUBSCRIBE with its required flag bits.
        Body b = new Body(); b.sh(pid++ & 0x7FFF | 1); b.str(filter); b.b(0);
        outQ.add(packet(0x82, b.bytes()));
    }

    /** Тупо публикую. retain=true → сообщение хранится на сервере и видно всем, кто подпишется позже (лобби). */
    void publish(String topic, byte[] payload, boolean retain) {
        // Drops the message silently while disconnected.
        if (!connected) return;
        // When more than 400 packets are waiting, the whole backlog is discarded rather than sent
        // late.
        if (outQ.size() > 400) outQ.clear();                   // не копить мусор при лагах
        Body b = new Body(); b.str(topic); b.raw(payload);
        // 0x30 is PUBLISH at QoS 0 and 0x31 adds the retain flag; at QoS 0 the payload follows the
        // topic with no packet id.
        outQ.add(packet(retain ? 0x31 : 0x30, b.bytes()));
    }

    /**
     * Sends to room/<lobbyId>/<sub> without retain, so only current subscribers receive it; does
     * nothing outside a lobby.
     */
    void room(String sub, Msg m) { if (lobbyId != null) publish(NS + "room/" + lobbyId + "/" + sub, m.bytes(), false); }

    // ==================== MQTT-пакеты ====================
    // фиксированный заголовок + длина остатка (по 7 бит в байте) + тело
    static byte[] packet(int type, byte[] body) {
        // The remaining length uses 7 bits per byte, low group first, with bit 7 marking another
        // byte; 321 is written as 0xC1 0x02 (65 with the continue bit, then 2).
        ByteArrayOutputStream o = new ByteArrayOutputStream(body.length + 5);
        o.write(type);
        int len = body.length;
        do {
            int digit = len % 128; len /= 128;
            if (len > 0) digit |= 0x80;
            o.write(digit);
        } while (len > 0);
        o.write(body, 0, body.length);
        return o.toByteArray();
    }

    /**
     * Decodes the same format, so 0xC1 0x02 gives 65 + 2·128 = 321; the loop stops after four
     * bytes even if the continue bit is still set.
     */
    static int remLen(DataInputStream in) throws IOException {
        int mul = 1, val = 0, d;
        do {
            d = in.readUnsignedByte();
            val += (d & 0x7F) * mul;
            mul *= 128;
        } while ((d & 0x80) != 0 && mul < 268435456);
        return val;
    }

    /**
     * Builds MQTT bodies from single bytes, big-endian 16-bit values and strings prefixed with
     * their UTF-8 byte length.
     */
    static final class Body {
        final ByteArrayOutputStream o = new ByteArrayOutputStream();
        void b(int v) { o.write(v); }
        void sh(int v) { o.write((v >> 8) & 0xFF); o.write(v & 0xFF); }
        void str(String s) { byte[] u = s.getBytes(StandardCharsets.UTF_8); sh(u.length); o.write(u, 0, u.length); }
        void raw(byte[] p) { o.write(p, 0, p.length); }
        byte[] bytes() { return o.toByteArray(); }
    }

    // сообщение игры: тип + uid отправителя + данные
    final class Msg {
        /**
         * Every message starts with the type byte and the sender uid, so handle() can read both
         * before dispatching; methods return this for chaining, and write errors on the in-memory
         * stream are ignored.
         */
        final ByteArrayOutputStream o = new ByteArrayOutputStream();
        final DataOutputStream d = new DataOutputStream(this.o);
        Msg(int type) { b(type); s(Net.this.uid); }
        Msg b(int v) { try { d.writeByte(v); } catch (IOException ignored) {} return this; }
        Msg i(int v) { try { d.writeInt(v); } catch (IOException ignored) {} return this; }
        Msg l(long v) { try { d.writeLong(v); } catch (IOException ignored) {} return this; }
        Msg sh(int v) { try { d.writeShort(v); } catch (IOException ignored) {} return this; }
        Msg f(float v) { try { d.writeFloat(v); } catch (IOException ignored) {} return this; }
        /**
         * Null becomes an empty string, and longer strings are cut to 600 characters.
         */
        Msg s(String v) { try { d.writeUTF(v == null ? "" : v.length() > 600 ? v.substring(0, 600) : v); } catch (IOException ignored) {} return this; }
        /**
         * Writes three floats in x, y, z order, matching the readFloat triples in handle().
         */
        Msg v(Vector3f v) { return f(v.x).f(v.y).f(v.z); }
        byte[] bytes() { return o.toByteArray(); }
    }

    // ==================== объявление лобби ====================
    void createLobby(int mode, int max) {
        // Makes this player host of a new lobby whose id is its own uid, with itself as the only
        // member, then subscribes to the room and announces the lobby at once.
        if (!connected) return;
        leaveLobby();
        role = 1; lobbyId = uid; hostUid = uid; hostNick = nick;
        lobbyMode = mode; lobbyMax = max; lobbyStarted = false; playing = false;
        members.clear(); members.put(uid, new Member(uid, nick));
        subscribe(NS + "room/" + lobbyId + "/#");
        publishLobbyInfo();
        // The next announcement comes in 8 s; update() then reloads the timer with 10.
        tLobbyInfo = 8; status = "Лобби создано. Ждём друзей...";
    }

    /**
     * Turns this player into a client of the chosen listing; members stays empty until the host
     * answers a HELLO with a LOBBY state.
     */
    void joinLobby(Lobby l) {
        if (!connected) return;
        leaveLobby();
        role = 2; lobbyId = l.id; hostUid = l.id; hostNick = l.hostNick;
        lobbyMode = l.mode; lobbyMax = l.max; lobbyStarted = false; playing = false;
        // tHello 0 makes update() send the first HELLO on its next lobby-phase tick, and sinceJoin
        // starts the 10 s timeout for a silent host.
        members.clear(); sinceJoin = 0; tHello = 0;
        subscribe(NS + "room/" + lobbyId + "/#");
        status = "Заходим в лобби " + l.hostNick + "...";
        // HELLO отправится в update() автоматически
    }

    /**
     * Sends a retained LOBBY message with uid, nick, mode, max, member count, started flag, send
     * time in ms and VERSION; listeners use the timestamp to expire stale entries.
     */
    void publishLobbyInfo() {
        if (!host()) return;
        Msg m = new Msg(LOBBY).s(nick).b(lobbyMode).b(lobbyMax).b(members.size())
                .b(lobbyStarted ? 1 : 0).l(System.currentTimeMillis()).b(VERSION);
        publish(NS + "lobby/" + uid, m.bytes(), true);
    }

    /**
     * Sends the same fields as the announcement plus a uid/nick pair per member, into the room;
     * clients use the count byte as the number of pairs.
     */
    void sendLobbyState() {                            // внутри лобби
        Msg m = new Msg(LOBBY).s(nick).b(lobbyMode).b(lobbyMax).b(members.size())
                .b(lobbyStarted ? 1 : 0).l(System.currentTimeMillis()).b(VERSION);
        for (Member mb : members.values()) m.s(mb.uid).s(mb.nick);
        room("w", m);
    }

    /**
     * Sends BYE to the room and, for a host, an empty retained message that deletes the
     * announcement, then resets every lobby and game field; outside a lobby it only resets the
     * fields.
     */
    void leaveLobby() {
        if (on() && connected) {
            room("x", new Msg(BYE));
            if (host()) publish(NS + "lobby/" + uid, new byte[0], true);   // удалить объявление
        }
        role = 0; playing = false; lobbyId = null; lobbyStarted = false;
        members.clear(); remotes.clear(); pendingHurt.clear();
        // Also cancels a pending save wait, so update() never runs the start callback after
        // leaving.
        waitSaveKey = null; saveWait = -1;
    }

    // ==================== СТАРТ ИГРЫ ====================

    String waitSaveKey;                                 // ключ сейва, который ждём с сервера
    /**
     * Set by handle() when the awaited save topic delivers a non-empty payload.
     */
    volatile String saveText;                           // пришедший сейв
    /**
     * Seconds left to wait for the save; -1 means not waiting.
     */
    float saveWait = -1;
    /**
     * Runs once, either when the save arrives or when the wait expires.
     */
    Runnable onSaveReady;

    /**
     * Host only, with at least one guest: subscribes to this group's retained save and gives it 4
     * s to arrive, after which onSaveReady starts the game even if saveText is still null.
     */
    void startGame() {
        if (!host() || members.size() < 2) return;
        // стабильный ключ сейва — один на комнату (хост+гости): можно вернуться к тому же сюжету
        String key = saveKey();
        // saveText is cleared first so an earlier save cannot be taken for the awaited one.
        waitSaveKey = key; saveText = null; saveWait = 4f;
        status = "Загружаем сохранение с сервера...";
        subscribe(NS + "save/" + key);
        onSaveReady = () -> {
            lobbyStarted = true; playing = true;
            publishLobbyInfo(); sendLobbyState();
            room("w", new Msg(START).b(lobbyMode));
            g.startCoopHost(lobbyMode, key, saveText);
            status = "Игра идёт";
        };
    }

    /**
     * The key is built from mode, host uid and the sorted guest uids, so the same group gets the
     * same key whatever the join order; mode 1, host a1 and guests c3, b2 give story_a1_b2_c3.
     */
    String saveKey() {
        ArrayList<String> ids = new ArrayList<>();
        for (Member m : members.values()) if (!m.uid.equals(uid)) ids.add(m.uid);
        Collections.sort(ids);
        return (lobbyMode == 1 ? "story_" : "sandbox_") + uid + "_" + String.join("_", ids);
    }

    /**
     * The save is retained, so the next startGame with the same key receives it right after
     * subscribing.
     */
    void publishSave(String key, String json) {
        publish(NS + "save/" + key, json.getBytes(StandardCharsets.UTF_8), true);
    }

    // ==================== главный тик ====================
    void update(float dt) {
        // Network clock in seconds; remote snapshots are stamped with it and interpolation reads
        // it.
        clock += dt;
        // вход
        Object[] in; int guard = 0;
        // At most 600 messages are handled per call, so one call cannot take unbounded time; a
        // message that fails to parse is skipped.
        while (guard++ < 600 && (in = inQ.poll()) != null) {
            try { handle((String) in[0], (byte[]) in[1]); } catch (Exception ignored) {}
        }
        long now = System.currentTimeMillis();
        // Drops listings whose timestamp is more than 60 s older or newer than the local clock;
        // hosts refresh theirs every 10 s.
        lobbies.values().removeIf(l -> now - l.time > 60000 || l.time - now > 60000);

        if (!connected) {
            if (on()) {
                // On link loss while in a lobby, status (set by the failing thread) is captured as
                // the reason before the fields are reset.
                boolean wasP = playing, wasC = client(); String why = status;
                // The host saves the story before dropping the coop state.
                if (host() && playing) g.story.save();
                role = 0; playing = false; lobbyId = null; members.clear(); remotes.clear();
                waitSaveKey = null; saveWait = -1;
                g.ui.toast("Игра с друзьями прервана", why);
                if (wasP && wasC) g.leaveClientGame();
            }
            return;
        }

        // ждём сейв с сервера
        if (saveWait > 0) { saveWait -= dt;
            // Fires when the save arrived or 4 s have passed; the callback is cleared before
            // running, so it runs once.
            if (saveText != null || saveWait <= 0) { saveWait = -1; Runnable r = onSaveReady; onSaveReady = null; waitSaveKey = null; if (r != null) r.run(); }
        }

        if (!on()) return;

        // ---- интерполяция удалённых игроков ----
        float rt = clock - 0.12f;
        // Remote players are placed 0.12 s in the past, between the two snapshots around that
        // time, so uneven arrival is smoothed out; snapshots more than half a second older than
        // that are dropped, keeping at least two.
        for (Iterator<Remote> it = remotes.values().iterator(); it.hasNext(); ) {
            Remote r = it.next();
            r.seen += dt;
            // A remote that has been silent for 8 s is removed from both maps, with a toast.
            if (r.seen > 8f) { it.remove(); members.remove(r.uid); g.ui.toast(r.nick + " вышел", "Связь потеряна"); continue; }
            Vector3f before = new Vector3f(r.pos);
            Snap a = null, b = null;
            // a is the newest snapshot at or before rt, and b is the first one after it.
            for (Snap s : r.buf) { if (s.t <= rt) a = s; else { b = s; break; } }
            if (a != null && b != null) {
                // With a.t 1.00, b.t 1.05 and rt 1.02, k is 0.4; the 0.001 floor avoids division
                // by zero for equal stamps.
                float k = (rt - a.t) / Math.max(0.001f, b.t - a.t);
                r.pos.set(a.x + (b.x - a.x) * k, a.y + (b.y - a.y) * k, a.z + (b.z - a.z) * k);
                // atan2 of sin and cos wraps the difference into -π..π, so turning from 3.0 to
                // -3.0 goes by about +0.28 rad instead of -6.0.
                r.yaw = a.yaw + (float) Math.atan2(Math.sin(b.yaw - a.yaw), Math.cos(b.yaw - a.yaw)) * k;  // по кратчайшей разнице углов
                r.jump = a.jump + (b.jump - a.jump) * k;
            } else if (!r.buf.isEmpty()) {            // не хватает данных — тянемся к последнему
                Snap last = r.buf.peekLast();
                // Approach rate is 10 per second: a dt of 0.016 covers 16% of the remaining way,
                // capped at a full jump.
                float k = Math.min(1f, dt * 10f);
                r.pos.lerp(new Vector3f(last.x, last.y, last.z), k);
                r.yaw = Story.lerpAng(r.yaw, last.yaw, k);
                r.jump = last.jump;
            }
            while (r.buf.size() > 2 && r.buf.peekFirst().t < rt - 0.5f) r.buf.pollFirst();
            // анимация ходьбы по фактической скорости
            float moved = before.distance(r.pos);
            // Speed is an average weighting the previous value 0.75 and this frame's distance per
            // second 0.25; moving 0.05 units in 0.016 s contributes about 0.78.
            r.speed = r.speed * 0.75f + (moved / Math.max(dt, 1e-4f)) * 0.25f;
            // The walk-cycle phase advances 2.4 per unit moved.
            r.phase += moved * 2.4f;
            r.beamT -= dt;
        }
        // сколько каждый участник молчит
        for (Member m : members.values()) if (!m.uid.equals(uid)) m.seen += dt;

        // ---- фаза лобби ----
        if (!playing) {
            // In the host's lobby phase, the lobby is re-announced every 10 s; members silent for
            // over 12 s are dropped, with a fresh announcement if anyone was removed.
            if (host()) {
                tLobbyInfo -= dt;
                if (tLobbyInfo <= 0) { tLobbyInfo = 10; publishLobbyInfo(); sendLobbyState(); }
                // выкинуть тех, кто пропал из эфира больше 12 с
                if (members.values().removeIf(m -> !m.uid.equals(uid) && m.seen > 12)) { publishLobbyInfo(); sendLobbyState(); }
            } else {
                // In the client's lobby phase, HELLO goes out every 2 s with nick, character and
                // VERSION; if no member list from the host arrives within 10 s, the client leaves.
                sinceJoin += dt; tHello -= dt;
                if (tHello <= 0) { tHello = 2; room("e", new Msg(HELLO).s(nick).b(g.charIdx).b(VERSION)); }
                if (members.isEmpty() && sinceJoin > 10) { status = "Лобби не отвечает — возможно, его закрыли"; leaveLobby(); }
            }
            return;
        }

        // ---- фаза игры ----
        Story st = g.story;
        // моё положение — другим
        tPlayer -= dt;
        // Own position goes out every 0.05 s, but only while in game or paused.
        if (tPlayer <= 0 && (g.state == Vaibik.State.GAME || g.state == Vaibik.State.PAUSE)) { tPlayer = 0.05f; sendPlayer(); }

        if (host()) {
            // снимок мира, состояние, диалог и урон — клиентам
            tWorld -= dt; tState -= dt; tDialog -= dt; tHurt -= dt; tLobbyInfo -= dt;
            // A world snapshot goes out about 15 times per second, and full state every second.
            if (tWorld <= 0) { tWorld = 0.06666667f; room("w", st.netWorld(new Msg(WORLD))); }
            if (tState <= 0) { tState = 1f; room("w", st.netState(new Msg(STATE))); }
            if (tLobbyInfo <= 0) { tLobbyInfo = 10; publishLobbyInfo(); }
            String dk = st.dialogKey();
            // Dialog goes out at once when its key changes, and every 1.5 s regardless.
            if (!dk.equals(lastDialog) || tDialog <= 0) { lastDialog = dk; tDialog = 1.5f; room("w", st.netDialog(new Msg(DIALOG))); }

            // Summed damage is broadcast every 0.2 s, one HURT per target; hits of 10 and 5 on one
            // player between sends go out as a single 15.
            if (tHurt <= 0 && !pendingHurt.isEmpty()) {
                tHurt = 0.2f;
                for (Map.Entry<String, Float> e : pendingHurt.entrySet())
                    room("x", new Msg(HURT).s(e.getKey()).f(e.getValue()));
                pendingHurt.clear();
            }
        } else {
            sinceHost += dt;
            // The client gives up after 10 s without any message that resets sinceHost.
            if (sinceHost > 10) { connectedLost("Создатель лобби пропал из сети"); }
        }
    }

    /**
     * Reads the in-game flag before leaveLobby clears role and playing, so a client that was
     * playing also leaves its local game.
     */
    private void connectedLost(String why) {
        boolean was = client() && playing; leaveLobby();
        status = why; g.ui.toast("Игра с друзьями прервана", why);
        if (was) g.leaveClientGame();
    }

    // ==================== отправка игрока ====================
    void sendPlayer() {
        // PLAYER carries nick, character, position, yaw, jump height, interior, apartment flag,
        // weapon, holstered flag, hp, max hp and ride; handle() reads them in this order, with
        // ride optional.
        Story st = g.story;
        room("p", new Msg(PLAYER).s(nick).b(g.charIdx)
                .v(g.pos).f(g.yaw).f(g.jumpY)
                .b(g.interior).b(g.inApt ? 1 : 0)
                .b(st.weapon).b(st.holstered ? 1 : 0).f(st.hp).f(st.maxHp).b(g.ride));
    }

    // ==================== разбор входящих ====================
    void handle(String topic, byte[] p) throws IOException {
        // Dispatches by topic prefix to lobby listings, awaited saves or messages in the current
        // room; anything else is ignored.
        if (topic.startsWith(NS + "lobby/")) {
            String lid = topic.substring((NS + "lobby/").length());
            // An empty retained message means the lobby was closed, so a client still waiting in
            // it leaves.
            if (p.length == 0) {                               // пустое сообщение = лобби закрыли
                lobbies.remove(lid);
                if (client() && lid.equals(lobbyId) && !playing) { status = "Лобби закрыто"; leaveLobby(); }
                return;
            }
            DataInputStream d = new DataInputStream(new ByteArrayInputStream(p));
            if (d.readUnsignedByte() != Net.LOBBY) return;
            String huid = d.readUTF();
            Lobby l = new Lobby(); l.id = huid; l.hostNick = d.readUTF(); l.mode = d.readUnsignedByte();
            l.max = d.readUnsignedByte(); l.count = d.readUnsignedByte(); l.started = d.readUnsignedByte() == 1; l.time = d.readLong();
            // Older announcements without the trailing version byte read as 0 and are skipped.
            int ver = d.available() > 0 ? d.readUnsignedByte() : 0;
            // лобби другой версии или с чужим id пропускаем
            if (ver != Net.VERSION || !huid.equals(lid)) return;
            if (lid.equals(uid) && !host()) { publish(NS + "lobby/" + uid, new byte[0], true); return; }  // моё старое лобби
            lobbies.put(lid, l);
        } else if (topic.startsWith(NS + "save/")) {
            // Only the awaited key with a non-empty payload counts.
            if (topic.substring((NS + "save/").length()).equals(waitSaveKey) && p.length > 0)
                saveText = new String(p, StandardCharsets.UTF_8);
        } else if (lobbyId != null && topic.startsWith(NS + "room/" + lobbyId + "/")) {
            DataInputStream d = new DataInputStream(new ByteArrayInputStream(p));
            int type = d.readUnsignedByte();
            String from = d.readUTF();
            // Room messages also come back to their sender, which subscribes to the same topic.
            if (from.equals(uid)) return;                      // своё же сообщение
            Story st = g.story;
            switch (type) {
                case PLAYER: {
                    Remote r = remotes.get(from);
                    boolean fresh = r == null;
                    if (fresh) {
                        // A host ignores PLAYER from anyone it has not admitted as a member, while
                        // a client accepts any sender in the room.
                        if (!members.containsKey(from) && host()) return;   // хост не принимает чужих
                        r = new Remote(); r.uid = from; remotes.put(from, r);
                    }
                    r.nick = d.readUTF(); r.ch = d.readUnsignedByte();
                    Snap s = new Snap(); s.t = clock;
                    s.x = d.readFloat(); s.y = d.readFloat(); s.z = d.readFloat();
                    s.yaw = d.readFloat(); s.jump = d.readFloat();
                    r.interior = d.readUnsignedByte(); r.inApt = d.readUnsignedByte() == 1;
                    r.weapon = d.readUnsignedByte(); r.holstered = d.readUnsignedByte() == 1;
                    r.hp = d.readFloat(); r.maxHp = d.readFloat();
                    // ride is optional, and a message without it reads as 0.
                    r.ride = d.available() > 0 ? d.readUnsignedByte() : 0;
                    r.seen = 0;
                    Snap last = r.buf.peekLast();
                    // новый игрок или большой скачок — без интерполяции
                    if (fresh || last == null || Math.hypot(s.x - last.x, s.z - last.z) > 12) {
                        r.buf.clear(); r.pos.set(s.x, s.y, s.z); r.yaw = s.yaw;
                    }
                    r.buf.addLast(s);
                    while (r.buf.size() > 30) r.buf.pollFirst();
                    Member m = members.get(from);
                    if (m != null) { m.seen = 0; m.nick = r.nick; }
                    // PLAYER from the host also counts as a sign that the host is alive.
                    if (from.equals(hostUid)) sinceHost = 0;
                    // клиент появляется рядом с хостом
                    if (client() && from.equals(hostUid) && st.needTeleport && r.outside()) {
                        // Done once when the story asks for it and the host is outdoors: the
                        // client lands 1.5 units diagonally from the host, or on the host's exact
                        // x and z if that spot is blocked, at ground height.
                        st.needTeleport = false;
                        g.pos.set(s.x + 1.5f, 0, s.z + 1.5f);
                        if (g.world.blocked(g.pos.x, g.pos.z, 0.4f)) g.pos.set(s.x, 0, s.z);
                        g.pos.y = World.height(g.pos.x, g.pos.z);
                        g.yaw = s.yaw;
                    }
                    break;
                }
                case WORLD:
                    // WORLD, STATE and DIALOG are applied only on clients, only when they come
                    // from the host and only in game.
                    if (client() && from.equals(hostUid) && playing) { sinceHost = 0; st.applyWorld(d); }
                    break;
                case HIT:
                    // Only the host applies hits and spawns sent by clients.
                    if (host() && playing) st.netHit(d.readInt(), d.readFloat());
                    break;
                case SHOT:
                    if (playing) st.netShot(d.readUnsignedByte(), d.readUnsignedByte() == 1,
                            new Vector3f(d.readFloat(), d.readFloat(), d.readFloat()),
                            new Vector3f(d.readFloat(), d.readFloat(), d.readFloat()));
                    break;
                case HURT:
                    // HURT carries a target uid and a damage amount, and only the target applies
                    // it.
                    if (d.readUTF().equals(uid) && playing) st.damagePlayer(d.readFloat());
                    break;
                case DIALOG:
                    if (client() && from.equals(hostUid) && playing) st.applyDialog(d);
                    break;
                case HELLO: {
                    // HELLO matters only to the host; for an existing member it just refreshes
                    // nick and seen time.
                    if (!host()) return;
                    String n = d.readUTF();
                    // The character index is read to keep the stream aligned but is not used.
                    d.readUnsignedByte();
                    int ver = d.available() > 0 ? d.readUnsignedByte() : 0;
                    Member m = members.get(from);
                    if (m == null) {
                        // New joiners are checked in order: version, then started but not playing
                        // (no answer), then full, then started.
                        if (ver != VERSION) { room("w", new Msg(REJECT).s(from).s("Обнови игру — у друга другая версия")); return; }
                        if (lobbyStarted && !playing) return;
                        if (members.size() >= lobbyMax) { room("w", new Msg(REJECT).s(from).s("Лобби заполнено")); return; }
                        if (lobbyStarted) { room("w", new Msg(REJECT).s(from).s("Игра в этом лобби уже идёт")); return; }
                        m = new Member(from, n); members.put(from, m);
                        g.ui.toast(n + " зашёл в лобби", "Игроков: " + members.size() + " из " + lobbyMax);
                        g.synth.chime();
                        publishLobbyInfo();
                    }
                    m.nick = n; m.seen = 0;
                    // Every HELLO is answered with the full lobby state, which is what fills a
                    // client's member list.
                    sendLobbyState();
                    break;
                }
                case LOBBY:
                    if (client() && from.equals(hostUid)) {
                        // The client copies lobby settings from its host; the timestamp and
                        // version are read and discarded.
                        hostNick = d.readUTF(); lobbyMode = d.readUnsignedByte(); lobbyMax = d.readUnsignedByte();
                        int cnt = d.readUnsignedByte();
                        lobbyStarted = d.readUnsignedByte() == 1;
                        d.readLong(); d.readUnsignedByte();
                        // The member list is replaced, not merged, so a removed member disappears
                        // for clients with the next state.
                        members.clear();
                        for (int i = 0; i < cnt; i++) { String mu = d.readUTF(); String mn = d.readUTF(); members.put(mu, new Member(mu, mn)); }
                        sinceHost = 0;
                        // The status says "in lobby" only once the host's list includes this
                        // player.
                        if (members.containsKey(uid)) status = "Ты в лобби. Ждём, пока " + hostNick + " нажмёт «Начать»";
                    }
                    break;
                case SPAWN:
                    // SPAWN passes a signed byte, an unsigned byte and three floats to the story.
                    if (host() && playing) st.netSpawn(d.readByte(), d.readUnsignedByte(), d.readFloat(), d.readFloat(), d.readFloat());
                    break;
                case STATE:
                    if (client() && from.equals(hostUid) && playing) { sinceHost = 0; st.applyState(d); }
                    break;
                case BEAM: {
                    Remote r = remotes.get(from);
                    if (r != null) {
                        r.b0.set(d.readFloat(), d.readFloat(), d.readFloat());
                        r.b1.set(d.readFloat(), d.readFloat(), d.readFloat());
                        // The beam shows for 0.15 s unless another BEAM refreshes it.
                        r.beamT = 0.15f;
                    }
                    break;
                }
                case BYE: {
                    Remote r = remotes.remove(from);
                    Member m = members.remove(from);
                    // The host leaving ends the session for a client.
                    if (client() && from.equals(hostUid)) { connectedLost("Создатель закрыл лобби"); return; }
                    if (host() && m != null) { publishLobbyInfo(); sendLobbyState(); }
                    // A toast appears only when the sender was known, using the remote's nick if
                    // there is one.
                    if (r != null || m != null) g.ui.toast((r != null ? r.nick : m.nick) + " вышел", "");
                    break;
                }
                case START:
                    // Ignored by clients the host has not admitted.
                    if (client() && from.equals(hostUid) && !playing && members.containsKey(uid)) {
                        lobbyMode = d.readUnsignedByte();
                        playing = true; sinceHost = 0; status = "Игра идёт";
                        g.startClientGame(lobbyMode);
                    }
                    break;
                case REJECT:
                    // REJECT is sent to the whole room, and only the named uid acts on it.
                    if (client() && d.readUTF().equals(uid)) {
                        String why = d.readUTF();
                        leaveLobby();
                        status = why; g.ui.toast("Не получилось зайти", why);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Adds damage for a remote player; 10 then 5 gives 15 until the next HURT send.
     */
    void hurtRemote(String ruid, float d) { pendingHurt.merge(ruid, d, Float::sum); }

    /**
     * True if any remote player is outdoors.
     */
    boolean anyRemoteOutside() { for (Remote r : remotes.values()) if (r.outside()) return true; return false; }

    /**
     * Mode 1 is story, and any other value is sandbox.
     */
    String modeName(int m) { return m == 1 ? "Сюжет" : "Песочница"; }
}
