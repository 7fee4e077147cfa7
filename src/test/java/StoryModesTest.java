/*
 * Checks Story's modes on the shared game. Each test starts with the save file and the saved cache
 * cleared, the MENU state and mode 0. It then starts story mode 1 or sandbox mode 2 and drives it
 * through keys, pause actions, saves and updates. The tests cover a new story's opening, and a
 * choice moving vibe and the step. They also cover saving and continuing with money, bag and
 * deliveries, menu answers from the cache, separate slots, a fresh start with no save, the
 * credits, and a bare reset.
 */
import static org.junit.jupiter.api.Assertions.*;
import static org.lwjgl.glfw.GLFW.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Modes, saves, steps, dialogue and credits of Story, as the menu, keys and pause reach them. */
class StoryModesTest {
    final Vaibik g = GameHarness.game();
    final Story st = g.story;

    @BeforeEach
    void freshSaves() {
        Plat.saveFile().delete();
        st.saved.clear();
        g.state = Vaibik.State.MENU;
        st.mode = 0;
    }

    /** Presses a key with the current line already typed out. */
    void talk(int key) {
        st.typeT = 99;
        g.onKey(key);
    }

    @Test
    void newStoryShowsChapterOneItsFirstStepAndLines() {
        g.startMode(1, true);
        assertEquals(1, st.mode);
        assertEquals(0, st.cur);
        assertTrue(st.chapterT < 4, "chapter card shows");
        assertTrue(st.dialogOpen(), "first lines queued");
        assertEquals(Vaibik.State.GAME, g.state);
    }

    @Test
    void aChoiceChangesVibeAndTheStepMovesOn() {
        g.startMode(1, true);
        talk(GLFW_KEY_SPACE);                          // the opening line
        assertFalse(st.dialogOpen());
        Cat cat = g.floppas.get(0);
        // Standing one unit from the first cat makes the next update offer the talk prompt.
        g.pos.set(cat.pos.x + 1, 0, cat.pos.z);
        g.update(0.016f);
        assertEquals("Поговорить со Шлёпой", g.prompt);
        g.promptAction.run();
        talk(GLFW_KEY_E);
        st.typeT = 99;
        g.onKey(GLFW_KEY_SPACE);                       // a line with choices waits for a number
        assertTrue(st.dialogOpen());
        g.onKey(GLFW_KEY_1);
        assertEquals(1, st.vibe);
        assertEquals(0, st.cur, "the reply is still to be read");
        talk(GLFW_KEY_ENTER);
        assertFalse(st.dialogOpen());
        // Once the dialogue is closed, the step index moves on at the next update.
        g.update(0.016f);
        assertEquals(1, st.cur);
    }

    @Test
    void savedStoryContinuesAtTheSameStepWithTheSameMoneyBagAndDeliveries() {
        g.startMode(1, true);
        int night = st.labels.get("night");
        st.cur = night; st.begin();
        st.deliveries = 2;
        g.shop.money = 4321;
        g.shop.bag.put(44, 1);                         // the garland, bought for a later step
        g.state = Vaibik.State.PAUSE;
        g.pauseAction(6);                              // «Сохранить игру»
        // hasSave and the summary are asked of a new Story, so their answers come from what was
        // saved and not from st.
        Story fresh = new Story(g);                    // as after a restart
        fresh.init();
        assertTrue(fresh.hasSave(1));
        assertEquals(st.steps.get(night).ch + 1, fresh.savedChapter());
        assertTrue(fresh.saveSummary(1).contains("4321"));
        // Money and bag are cleared so that continueStory has to bring back 4321 and the item with
        // id 44.
        g.shop.money = 0;
        g.shop.bag.clear();
        fresh.continueStory();
        assertEquals(1, fresh.mode);
        assertEquals(night, fresh.cur);
        assertEquals(2, fresh.deliveries);
        assertEquals(4321, g.shop.money);
        assertEquals(1, g.shop.bag.get(44));
    }

    @Test
    void theMenuIsAnsweredFromTheCache() {
        g.startMode(1, true);
        st.save();
        // With the file gone, hasSave and saveSummary can only be answered from what save kept in
        // memory.
        assertTrue(Plat.saveFile().delete());
        assertTrue(st.hasSave(1));
        assertFalse(st.hasSave(2));
        assertNotNull(st.saveSummary(1));
    }

    @Test
    void freeRoamSavesNothingAndSlotsStayApart() {
        // In mode 0, save writes no slot.
        st.save();
        assertFalse(st.hasSave(1) || st.hasSave(2));
        g.startMode(2, true);
        assertEquals(50000, g.shop.money);
        st.save();
        assertTrue(st.hasSave(2));
        assertFalse(st.hasSave(1));
        g.startMode(1, true);
        assertEquals(1500, g.shop.money, "a new story starts with a new wallet");
    }

    @Test
    void continueWithNoSaveStartsFresh() {
        g.shop.money = 10;
        // Continuing the sandbox with no save still sets money to 50000, replacing the 10 set
        // before.
        g.startMode(2, false);
        assertEquals(2, st.mode);
        assertEquals(50000, g.shop.money);
    }

    @Test
    void theLastStepRollsTheCreditsThatAClickEnds() {
        g.startMode(1, true);
        st.dq.clear(); st.di = 0;
        st.cur = st.steps.size() - 1;
        g.pos.set(st.tree);                            // the last step: the New Year at the tree
        g.state = Vaibik.State.GAME;
        st.update(0.016f);
        while (st.dialogOpen()) { st.typeT = 99; st.dialogTap(); }   // the ending's lines
        assertTrue(st.creditsT >= 0);
        assertFalse(g.mouseLocked());
        // With the credits 3.5 s in, the click seen by drawCredits ends them by making creditsT
        // negative.
        st.creditsT = 3.5f;
        g.ui.clicked = true;
        st.drawCredits(g.uiImg.createGraphics(), g.ui);
        assertTrue(st.creditsT < 0);
    }

    @Test
    void bareResetsFromCallersLeaveStoryQuiet() {
        g.startMode(1, true);
        st.mode = 0; st.dq.clear(); st.di = 0;          // as leaveCoop does
        GameHarness.frames(g, 2);
        assertFalse(st.interact());
        assertEquals(1f, st.speedMul());
        assertEquals(1f, st.jumpMul());
    }
}
