/*
 * Drives Story's combat through Vaibik as a player would: shooting enemies, hit volumes, damage,
 * death and respawn, tea and snus, the arsenal shop, the spawn menu, explosions, allies and the
 * boss HUD. JUnit creates a new instance per test, so each test gets its own game. The setup puts
 * that game in sandbox mode 2 with the player at (2, 0, −11) at yaw 0 and pitch 0. Most input goes
 * through onKey and GameHarness clicks and frames. Some tests call Story directly (updateShots,
 * explode, update, damagePlayer), and spawned enemies are often made passive so they cannot fight
 * back.
 */
import static org.junit.jupiter.api.Assertions.*;
import static org.lwjgl.glfw.GLFW.*;

import org.joml.Vector3f;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Fights, health, tea, snus, the arsenal and the spawn menu, reached as a player reaches them. */
class CombatTest {
    final Vaibik g = GameHarness.game();
    final Story st = g.story;

    @BeforeEach
    void sandboxInTheYard() {
        // Closes any panel left open, so keys reach the game and not a shop.
        g.shopUi = null;
        g.startMode(2, true);
        st.flags.remove("ally_floppa");               // no cat stealing the kills
        // Enemies spawned at larger z sit in front of the player, as the spawn menu test relies
        // on.
        g.pos.set(2, 0, -11);
        g.yaw = 0;
        g.pitch = 0;
    }

    /** A panel button's centre, laid out as the panels do under Ui.fit(designH). */
    void click(float designH, float panelW, float panelH, float bx, float by) {
        Ui u = g.ui;
        float s = GameHarness.scale(g, designH);
        // Centres a panelW × panelH design panel on screen and offsets to (bx, by) inside it. For
        // the arsenal that is 820 × 780 at design height 900, with the buy button at (650, 236).
        GameHarness.click(g, u.W / 2f - panelW * s / 2 + bx * s, u.H / 2f - panelH * s / 2 + by * s);
    }

    @Test
    void firingKillsAnEnemyAndPays() {
        Story.Enemy e = st.spawn(0, new Vector3f(2, 0, -5), false);
        e.passive = true;
        int money = g.shop.money;
        g.onKey(GLFW_KEY_2);                           // gingerbread
        st.fireHeld = true;
        // Fire is held for at most 200 frames, stopping as soon as the enemy is gone; the pay must
        // equal E_PAY[0] exactly.
        for (int i = 0; i < 200 && st.enemies.contains(e); i++) GameHarness.frames(g, 1);
        st.fireHeld = false;
        assertFalse(st.enemies.contains(e));
        assertEquals(money + Story.E_PAY[0], g.shop.money);
    }

    @Test
    void shotsHitTheWholeBodyEvenAtALowFrameRate() {
        Story.Enemy golda = st.spawn(3, new Vector3f(2, 0, 2), false);
        // Enemy type 3's hit volume must reach 4.0 up and down to 0.3, but not 4.8.
        assertSame(golda, st.enemyAt(new Vector3f(2, 4.0f, 2), 0.2f, false), "head");
        assertSame(golda, st.enemyAt(new Vector3f(2, 0.3f, 2), 0.2f, false), "legs");
        assertNull(st.enemyAt(new Vector3f(2, 4.8f, 2), 0.2f, false), "above her");
        st.enemies.clear();
        Story.Enemy e = st.spawn(0, new Vector3f(2, 0, 1), false);
        e.passive = true;
        Story.Shot s = new Story.Shot();               // an icicle at head height, 20 frames a second
        s.pos.set(2, 1.4f, -11);
        s.vel.set(0, 0, Story.W_SPEED[3]);
        // At 0.05 s steps the icicle moves W_SPEED[3]·0.05 per step toward an enemy 12 units
        // ahead. It must still hit rather than skip past the body, and a ttl of 3 outlasts the 0.5
        // s simulated.
        s.w = 3; s.ttl = 3; s.dmg = 1;
        st.shots.add(s);
        for (int i = 0; i < 10; i++) st.updateShots(0.05f);
        assertTrue(e.hp < Story.E_HP[0], "hit");
    }

    @Test
    void anEnemyKillsThePlayerWhoRespawns() {
        st.spawn(1, new Vector3f(2, 0, -9.6f), false);
        st.hp = 10;
        for (int i = 0; i < 200 && st.deadT <= 0; i++) GameHarness.frames(g, 1);
        assertTrue(st.deadT > 0);
        assertEquals(0, st.hp);
        g.onKey(GLFW_KEY_W);
        // After death, a nearly spent death timer makes the next frame respawn the player with
        // full health near the cat spot.
        st.deadT = 0.01f;
        GameHarness.frames(g, 1);
        assertEquals(st.maxHp, st.hp);
        assertEquals(g.world.catSpot.z + 3.2f, g.pos.z, 0.5f);
    }

    @Test
    void teaHeals() {
        st.hp = 40;
        int tea = st.tea;
        g.onKey(GLFW_KEY_H);
        // One tea takes 40 hp to 85, so it heals 45.
        assertEquals(85, st.hp);
        assertEquals(tea - 1, st.tea);
    }

    @Test
    void snusTakesOneFromTheBagAndAppliesItsCard() {
        g.shop.bag.put(Shop.SNUS, 2);
        // The same seed 3 in a separate Random predicts the card. The card is kept as the active
        // effect only if its duration is positive; either way its name is toasted.
        st.rnd.setSeed(3);
        SnusFx card = SnusFx.roll(new java.util.Random(3));
        g.onKey(GLFW_KEY_N);
        assertEquals(1, g.shop.bag.get(Shop.SNUS));
        assertEquals(card.duration > 0 ? card : null, st.fx);
        assertEquals(card.name, g.ui.toasts.get(g.ui.toasts.size() - 1)[0]);
    }

    @Test
    void snusEffectsShapeDamageAndSpeed() {
        st.fx = SnusFx.GOOD.get(6 * 10);                // even defence level: immune
        st.fxT = st.fxMax = 5;
        st.damagePlayer(30);
        assertEquals(100, st.hp);
        st.fx = SnusFx.BAD.get(9 * 10 + 9);             // fragile: more damage taken
        st.damagePlayer(10);
        // The fragile card scales damage by its taken factor, so 10 damage costs 10·taken.
        assertEquals(100 - 10 * st.fx.taken, st.hp, 0.01f);
        st.fx = SnusFx.GOOD.get(0);
        assertEquals(st.fx.speed, st.speedMul());
        // A nearly expired timer clears the effect within one frame and resets the speed
        // multiplier to 1.
        st.fxT = 0.01f;
        GameHarness.frames(g, 1);
        assertNull(st.fx);
        assertEquals(1f, st.speedMul());
    }

    @Test
    void theArsenalSellsAWeaponForMoney() {
        g.startMode(1, true);
        st.dq.clear(); st.di = 0;
        g.shop.money = 5000;
        g.pos.set(st.arsenal.x, 0, st.arsenal.z + 2.2f);
        GameHarness.frames(g, 1);
        assertEquals("Арсенал: оружие и чай", g.prompt);
        g.onKey(GLFW_KEY_E);
        assertEquals("ARSENAL", g.shopUi);
        // Weapon 1 is not owned yet, so key 2 leaves the weapon at 0. Buying row 1 costs 400,
        // equips it and marks it owned.
        g.onKey(GLFW_KEY_2);                           // not owned yet: refused
        assertEquals(0, st.weapon);
        click(900, 820, 780, 820 - 170, 112 + 86 + 38);  // row 1: «Купить · 400 ₽»
        assertEquals(4600, g.shop.money);
        assertEquals(1, st.weapon);
        assertTrue(st.owns(1));
        g.onKey(GLFW_KEY_ESCAPE);
        assertNull(g.shopUi);
    }

    @Test
    void theSpawnMenuPutsEnemiesBeforeThePlayer() {
        g.onKey(GLFW_KEY_B);
        assertEquals("SPAWN", g.shopUi);
        click(1080, 880, 600, 440, 600 - 70);           // «Заспавнить», three by default
        assertNull(g.shopUi);
        assertEquals(3, st.hostiles());
        // The default three hostiles must all appear more than 5 units ahead in +z.
        for (Story.Enemy e : st.enemies) assertTrue(e.pos.z > g.pos.z + 5, "ahead of the player");
    }

    @Test
    void holsteredWeaponsDoNotFire() {
        g.onKey(GLFW_KEY_G);
        st.fireHeld = true;
        GameHarness.frames(g, 3);
        st.fireHeld = false;
        // After G, three frames of held fire must not create a single shot.
        assertTrue(st.shots.isEmpty());
    }

    @Test
    void anExplosionHurtsOnlyWhatIsNear() {
        Story.Enemy near = st.spawn(0, new Vector3f(2, 0, -5), false), far = st.spawn(0, new Vector3f(2, 0, 6), false);
        near.passive = far.passive = true;
        st.explode(st.center(near), 30);
        assertTrue(near.hp < near.maxHp);
        // The far enemy stands 11 units from the near one along z and must be left at full health.
        assertEquals(far.maxHp, far.hp);
    }

    @Test
    void alliesFightEnemies() {
        g.pos.set(40, 0, 40);                          // far away, out of the fight
        Story.Enemy foe = st.spawn(0, new Vector3f(2, 0, -4), false);
        st.spawn(1, new Vector3f(2, 0, -6), true);
        // The player is moved away so only the ally can hurt the foe. Up to 6 s of updates run
        // until it does, and the player's health must stay full.
        for (int i = 0; i < 120 && foe.hp == foe.maxHp; i++) st.update(0.05f);
        assertTrue(foe.hp < foe.maxHp);
        assertEquals(st.maxHp, st.hp);
    }

    @Test
    void theHudCopesWhenCallersDropTheBoss() {
        st.spawnEnemyAt(2, 1, g.pos.x, g.pos.z, g.yaw);
        assertNotNull(st.boss);
        // Clearing enemies leaves boss still set; the next two frames must run without errors and
        // leave the list empty.
        st.enemies.clear();                            // as leaveCoop does, boss left pointing
        GameHarness.frames(g, 2);
        assertTrue(st.enemies.isEmpty());
    }
}
