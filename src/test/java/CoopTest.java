/*
 * Runs two Vaibik games in one JVM as a co-op pair. The harness game hosts, and a second game
 * without a window is advanced by hand through its Net and Story updates. The waiting goes through
 * until, which ticks one host frame and one guest update per round, so anything expected to cross
 * between the games is checked there. The tests cover meeting in a lobby and starting it, enemies,
 * dialogue and damage crossing over, and the host's save returning on a replay. They also cover
 * relisting after a broker switch, snapshot round trips and the lobby version filter.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.function.BooleanSupplier;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

/**
 * Co-op through the local broker (VAIBIK_BROKER): the host is the test's game, the guest a second
 * game in the same JVM that runs Net and Story without a window, as a guest's frames would.
 */
class CoopTest {
    final Vaibik host = GameHarness.game();
    static Vaibik guest;

    /**
     * Builds the guest with its own Ui on first use. Both ids share one nanoTime suffix, so host
     * and guest differ by prefix and each run gets new ids. Later calls return the existing guest
     * and leave both ids as they are.
     */
    Vaibik guest() {
        if (guest != null) return guest;
        guest = new Vaibik();
        guest.ui = new Ui(guest);
        long id = System.nanoTime();
        host.net.uid = "host" + id; host.net.nick = "Хост";
        guest.net.uid = "guest" + id; guest.net.nick = "Гость";
        return guest;
    }

    /** Frames on both sides until the condition holds (or 20 s pass). */
    void until(BooleanSupplier ok) throws InterruptedException {
        // Each round advances the guest by 0.05 s, so the 400-round cap is the 20 s of game time.
        for (int i = 0; i < 400 && !ok.getAsBoolean(); i++) {
            GameHarness.frames(host, 1);
            guest.net.update(0.05f);
            guest.story.update(0.05f);
            Thread.sleep(20);
        }
        // The condition is checked once more after the loop, so the test fails here if the cap ran
        // out first.
        assertTrue(ok.getAsBoolean());
    }

    /** Host and guest meet in a new sandbox lobby and start it. */
    void play() throws InterruptedException {
        Vaibik gu = guest();
        host.net.connect(); gu.net.connect();
        until(() -> host.net.connected && gu.net.connected);
        host.net.createLobby(2, 2);
        until(() -> gu.net.lobbies.containsKey(host.net.uid));
        gu.net.joinLobby(gu.net.lobbies.get(host.net.uid));
        until(() -> host.net.members.size() == 2);
        host.net.startGame();
        until(() -> host.net.playing && gu.net.playing && host.story.mode == 2 && gu.story.mode == 2);
    }

    void leave() throws InterruptedException {
        host.leaveCoop();
        until(() -> !guest.net.playing);
    }

    @Test
    void aLobbyIsPlayedTogetherAndTheHostsSaveComesBack() throws InterruptedException {
        play();
        until(() -> host.net.remotes.size() == 1 && guest.net.remotes.size() == 1);
        Story hs = host.story, gs = guest.story;
        // the host's enemies and dialogue reach the guest
        host.pos.set(2, 0, -6);
        hs.spawnEnemyAt(0, 3, 60, 60, 0);
        hs.say("Шлёпа", "Гость, привет!");
        until(() -> gs.enemies.size() == 3 && gs.dialogOpen());
        assertEquals("Гость, привет!", gs.dq.get(gs.di).text);
        assertTrue(gs.guest());
        // the guest's hit damages the host's enemy
        Story.Enemy target = hs.enemies.get(0);
        // The guest holds its own Enemy objects, so the host's target is matched by id. The 10
        // points must then show on the host's copy as maxHp - 10.
        for (Story.Enemy e : gs.enemies) if (e.id == target.id) gs.hurt(e, 10);
        until(() -> target.hp == target.maxHp - 10);
        // the host's save is kept on the broker for this pair
        host.shop.money = 12345;
        hs.save();
        leave();
        // Money is zeroed between the two sessions, so the 12345 seen after the second play has
        // come back from the save rather than staying in memory.
        host.shop.money = 0;
        play();
        assertEquals(12345, host.shop.money);
        leave();
    }

    @Test
    void lobbiesAreListedAgainAfterSwitchingServer() throws InterruptedException {
        Vaibik gu = guest();
        host.net.connect(); gu.net.connect();
        until(() -> host.net.connected && gu.net.connected);
        gu.net.switchBroker();
        until(() -> gu.net.connected);
        host.net.createLobby(2, 2);
        until(() -> gu.net.lobbies.containsKey(host.net.uid));
        host.net.leaveLobby();
        until(() -> !gu.net.lobbies.containsKey(host.net.uid));
    }

    /** What Net.handle leaves for Story: the payload after the type and the sender. */
    static DataInputStream payload(Net.Msg m) throws Exception {
        // Skips the first unsigned byte and the first UTF string, leaving the stream where the
        // apply methods begin reading.
        DataInputStream d = new DataInputStream(new ByteArrayInputStream(m.bytes()));
        d.readUnsignedByte();
        d.readUTF();
        return d;
    }

    @Test
    void eachSnapshotIsReadBackAsWritten() throws Exception {
        Story hs = host.story, gs = guest().story;
        host.startMode(1, true);
        // Each field gets a distinct value, so a swapped or skipped field in the snapshots shows
        // up in the asserts below.
        hs.cur = 3; hs.vibe = 5; hs.deliveries = 2; hs.order = new Vector3f(1, 0, 2); hs.owned = 7;
        hs.set("job_courier");
        Story.Enemy e = hs.spawn(3, new Vector3f(5, 0, 6), false);
        e.hp = 123;
        hs.boss = e;
        hs.dq.clear(); hs.di = 0;
        hs.say("Люба", "Выбирай").opt("Да", 1, null).opt("Нет", -1, null);
        gs.mode = 1;
        gs.applyWorld(payload(hs.netWorld(host.net.new Msg(Net.WORLD))));
        gs.applyState(payload(hs.netState(host.net.new Msg(Net.STATE))));
        gs.applyDialog(payload(hs.netDialog(host.net.new Msg(Net.DIALOG))));
        Story.Enemy got = gs.enemies.get(gs.enemies.size() - 1);
        assertEquals(e.id, got.id);
        assertEquals(3, got.type);
        assertEquals(123, got.hp);
        // The spawn used y 0, but the read-back target is expected at World.height(5, 6), the
        // height at x 5, z 6.
        assertEquals(new Vector3f(5, World.height(5, 6), 6), got.to);
        // The guest's boss must be the very enemy object in its own list, not a separate copy.
        assertSame(got, gs.boss);
        assertEquals(3, gs.cur);
        assertEquals(5, gs.vibe);
        assertEquals(2, gs.deliveries);
        assertEquals(new Vector3f(1, 0, 2), gs.order);
        assertTrue(gs.has("job_courier"));
        // Only the three bits set on the host are checked; the guest's other bits of owned are not
        // tested.
        assertEquals(7, gs.owned & 7);
        assertEquals("Выбирай", gs.dq.get(0).text);
        assertEquals(2, gs.dq.get(0).opts.size());
        hs.dq.clear(); hs.di = 0;
        gs.applyDialog(payload(hs.netDialog(host.net.new Msg(Net.DIALOG))));
        assertFalse(gs.dialogOpen());
    }

    @Test
    void lobbiesOfAnotherVersionAreNotListed() throws Exception {
        Net n = guest().net;
        n.lobbies.remove(host.net.uid);
        // The older version goes first: its message must leave the lobby unlisted, and then the
        // current version's message must list it.
        for (int ver : new int[] {Net.VERSION - 1, Net.VERSION}) {
            Net.Msg m = host.net.new Msg(Net.LOBBY).s("Хост").b(2).b(2).b(1).b(0).l(System.currentTimeMillis()).b(ver);
            n.handle(Net.NS + "lobby/" + host.net.uid, m.bytes());
            assertEquals(ver == Net.VERSION, n.lobbies.containsKey(host.net.uid));
        }
    }
}
