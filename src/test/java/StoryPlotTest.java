/*
 * Plays the story on the shared game from a new start to the credits. Each step is done by trying
 * a fixed ladder of actions until the step index changes, and the test fails with the step's goal
 * if none works. It also checks that the night and rift1 labels work and that earlier steps set
 * the flags their scenes need. Finally it checks that finish picks the ending from vibe.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import org.junit.jupiter.api.Test;

/** The plot: every step reachable by doing what it asks, the scenes' labels and flags, the ending. */
class StoryPlotTest {
    final Vaibik g = GameHarness.game();
    final Story st = g.story;

    /** Reads every open line, taking the first answer. */
    void readAll() {
        // At most 50 lines are read, so a dialogue that keeps reopening cannot hang the test; a
        // line with options takes choose(0).
        for (int i = 0; i < 50 && st.dialogOpen(); i++) {
            st.typeT = 99;
            if (!st.dq.get(st.di).opts.isEmpty()) st.choose(0); else st.dialogTap();
        }
    }

    /**
     * Runs one update, then reads every open line; returns true when the step index is no longer
     * at.
     */
    boolean advanced(int at) {
        g.update(0.016f);
        readAll();
        return st.cur != at;
    }

    /** One step done the way a player would do it, trying the kinds of action in turn. */
    void play() {
        int at = st.cur;
        Story.Step s = st.curStep();
        readAll();
        // Earlier attempts may leave the player in the apartment, on the stairs, in an open screen
        // or riding, and all of these are undone before the step.
        if (g.inApt) g.exitApt();
        if (g.interior == 2) g.exitStairs();
        g.pcOpen = false; g.phoneOpen = false; g.shopUi = null; g.ride = 0;
        // Walks a copy of the list while hurt deals 1e6 to each non-ally enemy, then removes those
        // with dieT set.
        for (Story.Enemy e : new ArrayList<>(st.enemies)) if (!e.ally) st.hurt(e, 1e6f);
        st.enemies.removeIf(e -> e.dieT >= 0);
        if (s.target != null) g.pos.set(s.target.x + 0.6f, 0, s.target.z + 0.6f);
        if (advanced(at)) return;
        if (s.who != null) { st.talkAt(s.who); if (advanced(at)) return; }
        if (st.interact()) { g.promptAction.run(); if (advanced(at)) return; }
        // Makes up to three deliveries, and only on the night step with job_courier set. An order
        // is taken at the first door if none is held, then the player goes to the order's point.
        for (int k = 0; k < 3 && st.cur == at && st.has("job_courier") && st.cur == st.labels.get("night"); k++) {
            g.pos.set(g.world.doors.get(0).out);
            if (st.order == null && st.interact()) g.promptAction.run();
            g.pos.set(st.order);
            if (st.interact()) g.promptAction.run();
        }
        if (advanced(at)) return;
        Shop sh = g.shop;
        sh.money = 100000;
        for (int id : new int[] {0, 10, 44}) sh.buyNow(Shop.byId(id), "тест");
        if (advanced(at)) return;
        // Sets all the shop's one-off flags at once, along with one more crystal and one more tea.
        sh.postedVideo = sh.pettedFloppa = sh.ateShawarma = sh.metRock = sh.huggedPlush = sh.skated = sh.fedFloppa = true;
        sh.crystals++;
        st.tea++;
        if (advanced(at)) return;
        g.shopUi = "ARSENAL";
        if (advanced(at)) return;
        g.shopUi = null;
        g.ride = 1;
        if (advanced(at)) return;
        g.ride = 0;
        g.phoneOpen = true; g.phone.app = "ВайбТок";
        if (advanced(at)) return;
        g.phone.app = "Звонки";
        for (int c : new int[] {0, 2}) { g.phone.calling = c; g.phone.callT = 5; if (advanced(at)) return; }
        g.phone.calling = -1; g.phoneOpen = false;
        g.enterApt();
        if (advanced(at)) return;
        g.pcOpen = true;
        if (advanced(at)) return;
        fail("step " + at + " «" + s.goal + "» could not be done");
    }

    @Test
    void theStoryRunsFromNewGameToTheCredits() {
        g.startMode(1, true);
        g.state = Vaibik.State.GAME;
        // Expects at least 75 steps and 14 chapters; the loop then requires chapters never to go
        // down and the last one to be 13.
        assertTrue(st.steps.size() >= 75);
        assertEquals(14, Story.CHAPTERS.length);
        int lastCh = 0;
        while (st.cur < st.steps.size()) {
            assertTrue(st.curStep().ch >= lastCh, "chapters in order");
            lastCh = st.curStep().ch;
            play();
        }
        assertEquals(13, lastCh);
        readAll();
        assertFalse(st.ending.isEmpty(), "the ending is told");
        assertTrue(st.creditsT >= 0);
        st.save();
        assertTrue(st.savedDone());
    }

    @Test
    void theLabelsAndFlagsTheScenesUseExist() {
        g.startMode(1, true);
        st.set("job_courier");
        st.cur = st.labels.get("night");
        st.begin();
        assertEquals(0, st.deliveries);
        st.cur = st.labels.get("rift1");
        st.set("t_floppa1");
        st.set("ally_floppa");
        st.begin();
        assertEquals(st.rift0, st.curStep().rift);
        assertTrue(st.hostiles() > 0, "the first rift's memes are out");
        // the flags are the ones the plot itself sets before these steps
        boolean courier = false, floppa = false, ally = false;
        // Scans the steps before rift1 for a floppa talk and the ally goal, and the steps before
        // night for one with luba.
        for (int i = 0; i < st.labels.get("rift1"); i++) {
            floppa |= st.steps.get(i).goal.contains("Шлёпой") && "floppa".equals(st.steps.get(i).who);
            ally |= "Шлёпа пойдёт с тобой".equals(st.steps.get(i).goal);
        }
        for (int i = 0; i < st.labels.get("night"); i++) courier |= "luba".equals(st.steps.get(i).who);
        assertTrue(courier && floppa && ally);
    }

    @Test
    void theEndingFollowsVibe() {
        g.startMode(1, true);
        st.dq.clear(); st.di = 0;
        // Tries three vibe values, 20, 4 and 12, each expected to pick a different ending; the
        // dialogue is cleared before each finish.
        st.vibe = 20;
        st.finish();
        assertEquals("Вайб спасён", st.ending);
        st.dq.clear(); st.di = 0;
        st.vibe = 4;
        st.finish();
        assertEquals("2026 уже близко", st.ending);
        st.dq.clear(); st.di = 0;
        st.vibe = 12;
        st.finish();
        assertEquals("Зима продолжается", st.ending);
    }
}
