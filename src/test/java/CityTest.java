/*
 * Plays the City mini-game through the same entry points the main game uses: the PC launcher, key
 * and click handling through Vaibik, GameHarness frames, and direct City.update steps. It checks
 * walking, collisions, traffic, cars, police stars, the radio, screens, GL state and the mission
 * chain. Each test gets a fresh game in the "city" test mode, then usually sets City fields such
 * as position, cars, mission or stars directly before stepping. The asserted screen numbers are 0
 * menu, 1 play, 2 pause, 3 map and 4 result. Car ai values act as roles: 0 traffic, 1 police, 2
 * racer, 3 the player's car, 4 free.
 */
import static org.junit.jupiter.api.Assertions.*;
import static org.lwjgl.opengl.GL33C.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Район 64 through the game's own joins: the PC launcher, keys, clicks and City.update as Vaibik calls it. */
class CityTest {
    Vaibik g;
    /**
     * Shortcut to g.city, reassigned with each new game so it never points at a previous test's
     * city.
     */
    City c;

    @BeforeEach
    void newGame() {
        // A new game per test keeps cars, stars, money and missions from leaking between tests.
        g = GameHarness.game();
        g.applyTestMode("city");
        c = g.city;
    }

    /** n play steps of 1/60 s with the given held keys, as Vaibik.update passes them. */
    void steps(int n, boolean fwd, boolean left, boolean right, boolean brake) {
        // Fixed 1/60 s steps make 60 calls one second of game time, so steps(120, …) is two
        // seconds. The unused input slots get false and the mouse deltas get 0, while sensitivity
        // and synth come from the game.
        for (int i = 0; i < n; i++) c.update(1 / 60f, fwd, left, false, right, false, brake, 0, 0, g.sens, 0, 0, g.synth);
    }

    void idle(int n) { steps(n, false, false, false, false); }

    /** Clicks the centre of a design-space rectangle drawn under Ui.fit(1080), then runs a frame. */
    void click(float x, float y) {
        // The click is only latched on the Ui; the frame that follows is what reads it.
        g.ui.mx = x; g.ui.my = y; g.ui.clicked = true;
        GameHarness.frames(g, 1);
    }

    /**
     * Multiplier from 1080-high design units to pixels; every design offset in the click positions
     * below is scaled by it.
     */
    float s() { return GameHarness.scale(g, 1080); }

    City.Car freeCar() {
        City.Car best = null;
        // The loop overwrites best, so the last free car in the list wins, not the first; with no
        // free car it returns null.
        for (City.Car k : c.cars) if (k.ai == 4) best = k;
        return best;
    }

    /** Seats the player in the last free car, the way Vaibik.enterFreeCar does. */
    City.Car seat() {
        City.Car k = freeCar();
        // The player is put 1.5 units off the car's x, close enough for actionEnter to pick that
        // car.
        c.pos.set(k.x + 1.5f, 0, k.z);
        c.actionEnter();
        assertSame(k, c.car);
        return k;
    }

    /** Starts mission m in a car at its marker, briefing read. */
    void startInACar(int m) {
        seat();
        c.mission = m;
        // Both the player and the car are moved onto the marker mStart[m], so the car-only
        // missions see the player already driving there.
        c.pos.set(c.mStart[m][0], 0, c.mStart[m][1]);
        c.car.x = c.pos.x; c.car.z = c.pos.z;
        c.tryStartMission();
        // The briefing is cleared because the world does not advance while a dialogue is open.
        c.dlg.clear();
    }

    boolean inHouse(float x, float z) {
        // Each blds entry is treated as an axis-aligned rectangle {minX, minZ, maxX, maxZ}. The
        // bounds are strict, so a point exactly on a wall counts as outside.
        for (float[] b : c.blds) if (x > b[0] && x < b[2] && z > b[1] && z < b[3]) return true;
        return false;
    }

    @Test
    void playOnThePcOpensTheCityMenuAndNewGameStartsPlay() {
        g.applyTestMode("pccity");
        // Switched off so that the only thing able to activate the city is the click in the PC
        // window.
        g.cityActive = false;
        GameHarness.frames(g, 25);
        Pc.Win w = g.pc.wins.get(g.pc.wins.size() - 1);
        assertEquals(10, w.app);
        // Clicks the window's horizontal centre at 34 + 221 design units below its top.
        click(w.x + w.w / 2, w.y + 34 * s() + 221 * s());
        assertTrue(g.cityActive);
        assertEquals(0, c.screen);
        // A frame between the two clicks lets the city menu come up before it is clicked.
        GameHarness.frames(g, 1);
        click(g.ui.W / 2f, g.ui.H * 0.42f + 72 * s() + 29 * s());   // «Новая игра» under «Продолжить»
        assertEquals(1, c.screen);
        assertTrue(c.dialogOpen(), "intro dialogue");
        assertNull(c.car);
        assertNotNull(freeCar());
    }

    @Test
    void clickAdvancesTheDialogueAndTheWorldWaitsForIt() {
        c.startGame(true);
        int lines = c.dlg.size();
        assertTrue(lines > 0);
        float z = c.pos.z;
        // One second of held forward must leave the player in place while lines remain.
        steps(60, true, false, false, false);
        assertEquals(z, c.pos.z, 1e-4, "no walking under a dialogue");
        // A click and the Enter key each consume exactly one dialogue line.
        click(g.ui.W / 2f, g.ui.H / 2f);
        assertEquals(lines - 1, c.dlg.size());
        g.onKey(GLFW.GLFW_KEY_ENTER);
        assertEquals(lines - 2, c.dlg.size());
    }

    @Test
    void walkingMovesThePlayerWhereTheCameraLooks() {
        float x = c.pos.x, z = c.pos.z;
        c.camYaw = 0;                                    // looking along +z, down the sidewalk
        steps(120, true, false, false, false);
        // Two seconds of walking must cover more than 6 units, so the walking speed must be above
        // 3 units per second.
        assertTrue(c.pos.z - z > 6, "walked " + (c.pos.z - z));
        assertEquals(x, c.pos.x, 0.3);
        z = c.pos.z;
        steps(60, false, false, true, false);            // D steps to the camera's right, −x here
        assertTrue(x - c.pos.x > 2, "strafed " + (x - c.pos.x));
        assertEquals(z, c.pos.z, 0.6);
    }

    @Test
    void housesStopWalkersAndCars() {
        // Picks a house whose west wall sits within 17 units past a multiple of 56 and that is
        // more than 8 deep. Traffic near its z is removed so only the wall can stop the walker.
        float[] b = c.blds.stream().filter(h -> h[0] % 56 < 17 && h[3] - h[1] > 8).findFirst().orElseThrow();
        float zc = (b[1] + b[3]) / 2;
        c.cars.removeIf(t -> t.ai != 4 && Math.abs(t.z - zc) < 20);
        c.pos.set(b[0] - 3, 0, zc);
        c.camYaw = (float) Math.PI / 2;                  // +x, at the house's west wall
        for (int i = 0; i < 240; i++) {
            steps(1, true, false, false, false);
            // Checked every step rather than only at the end, so the walker may never pass even
            // briefly closer than 0.4 to the wall.
            assertTrue(c.pos.x <= b[0] - 0.4f, "walked into the wall: " + c.pos.x + " vs " + b[0]);
        }
        assertEquals(b[0] - 0.45f, c.pos.x, 0.1, "stands at the wall");
        City.Car k = freeCar();
        // The car starts 9 units west of the wall, heading +x. The player is set 1.5 off in z,
        // beside the car.
        k.x = b[0] - 9; k.z = zc; k.yaw = (float) Math.PI / 2;
        c.cars.removeIf(t -> t != k && Math.abs(t.z - zc) < 20);
        c.pos.set(k.x, 0, k.z + 1.5f);
        c.actionEnter();
        assertSame(k, c.car);
        for (int i = 0; i < 240; i++) {
            steps(1, true, false, false, false);
            // Each step k.x + 2.25 must stay within 0.05 of the wall; the final check wants it
            // within 0.5, so the car must actually arrive.
            assertTrue(k.x + 1.3f + 0.95f <= b[0] + 0.05f, "drove into the wall: " + k.x + " vs " + b[0]);
        }
        assertTrue(k.x + 2.25f > b[0] - 0.5f, "reached the wall");
    }

    @Test
    void trafficDrivesTheStreets() {
        float[] start = new float[c.cars.size() * 2];
        // Stores starting positions as x,z pairs by list index; the pairing holds only while
        // updates keep the cars list in the same order and size.
        for (int i = 0; i < c.cars.size(); i++) { start[2 * i] = c.cars.get(i).x; start[2 * i + 1] = c.cars.get(i).z; }
        for (int f = 0; f < 600; f++) {
            idle(1);
            for (City.Car t : c.cars) assertFalse(t.ai == 0 && inHouse(t.x, t.z), "traffic car in a house");
        }
        int moved = 0;
        for (int i = 0; i < c.cars.size(); i++)
            if (c.cars.get(i).ai == 0 && Math.hypot(c.cars.get(i).x - start[2 * i], c.cars.get(i).z - start[2 * i + 1]) > 20) moved++;
        assertTrue(moved >= 8, "traffic cars that drove: " + moved);
    }

    @Test
    void enteringAFreeCarAndDrivingIt() {
        City.Car k = seat();
        assertEquals(3, k.ai);
        float x = k.x, z = k.z, yaw = k.yaw;
        steps(120, true, false, false, false);
        // Projects the displacement on the starting heading (sin yaw, cos yaw), matching yaw 0
        // looking along +z.
        float ahead = (k.x - x) * (float) Math.sin(yaw) + (k.z - z) * (float) Math.cos(yaw);
        assertTrue(ahead > 15, "drove " + ahead);
        assertEquals(k.x, c.pos.x, 1e-4);
        assertEquals(k.z, c.pos.z, 1e-4);
        steps(90, false, true, false, false);           // steer left while rolling
        // Ninety steps of left steer must turn the car by more than 0.3 rad.
        assertNotEquals(yaw, k.yaw, 0.3);
        steps(200, false, false, false, true);          // handbrake
        assertEquals(0, k.speed, 0.5);
        c.actionEnter();
        assertNull(c.car);
        assertEquals(4, k.ai);
        // Leaving hands the car back as free (ai 4) and puts the player more than 1.2 units from
        // it.
        assertTrue(Math.hypot(c.pos.x - k.x, c.pos.z - k.z) > 1.2, "stepped out beside the car");
    }

    @Test
    void hornHonksAndScattersPeople() {
        idle(1);
        City.Ped p = c.peds.get(0);
        c.pos.set(p.x + 3, 0, p.z);
        c.horn();
        // A horn within 3 units of a pedestrian must give it a positive flee timer.
        assertTrue(p.fleeT > 0);
    }

    @Test
    void radioStepsThroughTheTracksAndOff() {
        idle(1);
        g.synth.play(0);
        // With station −1 and track 0 already playing, the first press is expected to move on to
        // track 1.
        c.station = -1;
        c.radio();
        assertEquals(1, g.synth.cur);
        assertTrue(g.synth.playing);
        assertTrue(c.radioName.contains(Synth.TRACKS[1].title));
        // Starting from track 1, TRACKS.length − 1 further presses run past the last track and
        // switch the radio off. One more press restarts at track 0.
        for (int i = 0; i < Synth.TRACKS.length - 1; i++) c.radio();
        assertFalse(g.synth.playing, "the last step switches the radio off");
        assertEquals("Радио выключено", c.radioName);
        c.radio();
        assertTrue(g.synth.playing);
        assertEquals(0, g.synth.cur);
    }

    @Test
    void mapAndPauseScreensAndExitToTheDesktop() {
        GameHarness.frames(g, 1);
        g.onKey(GLFW.GLFW_KEY_M);
        assertEquals(3, c.screen);
        GameHarness.frames(g, 1);
        g.onKey(GLFW.GLFW_KEY_M);
        assertEquals(1, c.screen);
        g.onKey(GLFW.GLFW_KEY_ESCAPE);
        assertEquals(2, c.screen);
        // Pause buttons are laid out from H·0.4 + 28 design units at a 70-unit pitch, so +70 is
        // the second button and +210 the fourth.
        float s = s(), bx = g.ui.W / 2f, by = g.ui.H * 0.4f + 28 * s;
        GameHarness.frames(g, 1);
        click(bx, by + 70 * s);                         // «Карта»
        assertEquals(3, c.screen);
        g.onKey(GLFW.GLFW_KEY_ESCAPE);
        // Two Escapes from the map end on pause, not in play.
        g.onKey(GLFW.GLFW_KEY_ESCAPE);
        assertEquals(2, c.screen);
        click(bx, by + 210 * s);                        // «Выйти в Windows»
        assertFalse(g.cityActive);
        assertTrue(g.pcOpen);
    }

    @Test
    void renderLeavesTheGlStateVaibikExpects() {
        c.startGame(true);
        g.ms.bind();
        // Blend and cull are enabled first so the assertions prove that render itself turns them
        // off. Render must also leave the depth mask writable, no VAO bound, the multisample
        // framebuffer bound and no GL error.
        glEnable(GL_BLEND); glEnable(GL_CULL_FACE);
        c.render(g.W, g.H, 1);
        assertFalse(glIsEnabled(GL_BLEND));
        assertFalse(glIsEnabled(GL_CULL_FACE));
        assertEquals(GL_TRUE, glGetInteger(GL_DEPTH_WRITEMASK));
        assertEquals(0, glGetInteger(GL_VERTEX_ARRAY_BINDING));
        assertEquals(g.ms.fbo, glGetInteger(GL_FRAMEBUFFER_BINDING));
        assertEquals(GL_NO_ERROR, glGetError());
    }

    /** In a car at the plaza's start, as the cityrace scene puts it, with mission 2 started. */
    City.Car raceAtThePlaza() {
        City.Car k = seat();
        c.mission = 2;
        // Grid block PLAZA scaled by 56, plus 28 in x and 8.6 in z, as the start position on the
        // plaza.
        k.x = City.PLAZA[0] * 56 + 28; k.z = City.PLAZA[1] * 56 + 8.6f;
        c.pos.set(k.x, 0, k.z);
        c.tryStartMission();
        return k;
    }

    @Test
    void raceFromThePlazaCountsDownAfterTheBriefingAndPaysTheWinner() {
        City.Car k = raceAtThePlaza();
        assertTrue(c.missionOn);
        assertEquals(3, c.cars.stream().filter(t -> t.ai == 2).count());
        assertTrue(c.dialogOpen(), "briefing");
        // About 6.7 s under the briefing must not start the countdown.
        idle(400);
        assertEquals(0, c.rState, "no countdown under the briefing");
        c.dlg.clear();
        steps(120, true, false, false, false);
        // Two seconds of throttle right after the briefing must leave the car at zero speed.
        assertEquals(0, k.speed, 1e-4, "held on the grid during the countdown");
        idle(70);
        // After a further 70 idle steps the race is running, at rState 2.
        assertEquals(2, c.rState);
        int money = c.money;
        // Iterates over a copy so that changes update makes to c.cps while the car passes
        // checkpoints cannot disturb the loop. Two steps are spent at each checkpoint.
        for (float[] cp : new java.util.ArrayList<>(c.cps)) {
            k.x = cp[0]; k.z = cp[1];
            idle(2);
        }
        assertEquals(3, c.mission);
        assertEquals(money + 1500, c.money);
        assertEquals(4, c.screen);
        assertTrue(c.resOk);
        // A win advances to mission 3, pays 1500, shows a successful result and removes all three
        // racers.
        assertEquals(0, c.cars.stream().filter(t -> t.ai == 2).count());
    }

    @Test
    void anOpponentFinishingFirstLosesTheRace() {
        City.Car k = raceAtThePlaza();
        c.dlg.clear();
        idle(200);
        City.Car r = c.cars.stream().filter(t -> t.ai == 2).findFirst().orElseThrow();
        // The racer gets the last checkpoint index and is put on it, so its next update finishes
        // the race before the player's.
        r.cp = c.cps.size() - 1;
        float[] fin = c.cps.get(r.cp);
        r.x = fin[0]; r.z = fin[1];
        idle(2);
        assertEquals(4, c.screen);
        assertFalse(c.resOk);
        assertEquals(2, c.mission);
    }

    @Test
    void starsBringPoliceThatChase() {
        seat();
        c.stars = 3;
        double min = 1e9; City.Car closest = null; long cops = 0;
        for (int i = 0; i < 360; i++) {
            // The player sits braking in place for 6 s. The loop tracks the most police seen at
            // once and the closest any came.
            steps(1, false, false, false, true);
            cops = Math.max(cops, c.cars.stream().filter(t -> t.ai == 1).count());
            for (City.Car t : c.cars) {
                double d = Math.hypot(t.x - c.pos.x, t.z - c.pos.z);
                if (t.ai == 1 && d < min) { min = d; closest = t; }
            }
        }
        assertTrue(cops >= 2, "police cars: " + cops);
        assertTrue(min < 15, "nearest police came to " + min + " m");
        // The car that came closest must also end the six seconds within 20 units.
        assertTrue(Math.hypot(closest.x - c.pos.x, closest.z - c.pos.z) < 20, "and stayed by the player");
    }

    @Test
    void starsFadeOutOfPoliceSight() {
        c.stars = 2;
        for (int i = 0; i < 60 * 13; i++) {
            idle(1);
            // Every frame the police are moved far off to (5, 455), so none can see the player.
            for (City.Car t : c.cars) if (t.ai == 1) { t.x = 5; t.z = 455; }
            // The level must hold past 11 s and have dropped by one by 13 s.
            if (i == 60 * 11) assertEquals(2, c.stars, "still wanted after 11 s");
        }
        assertEquals(1, c.stars);
    }

    @Test
    void standingStillBesidePoliceIsAnArrest() {
        c.stars = 1;
        City.Car cop = new City.Car();
        // The car is about 5.8 units away (3 in x, 5 in z), and the player stands still for about
        // 3.3 s.
        cop.police = true; cop.ai = 1; cop.x = c.pos.x - 3; cop.z = c.pos.z + 5;
        c.cars.add(cop);
        int money = c.money;
        idle(200);
        assertEquals(4, c.screen);
        assertEquals(0, c.stars);
        assertTrue(c.money < money, "fined");
    }

    @Test
    void takingACarWithADriverIsACrime() {
        City.Car t = c.cars.stream().filter(k -> k.ai == 0).findFirst().orElseThrow();
        // Stands 1.5 units off the car along (cos yaw, −sin yaw), square to its heading (sin yaw,
        // cos yaw), so the player is beside its door.
        c.pos.set(t.x + (float) Math.cos(t.yaw) * 1.5f, 0, t.z - (float) Math.sin(t.yaw) * 1.5f);
        c.actionEnter();
        assertSame(t, c.car);
        assertEquals(1, c.stars);
    }

    @Test
    void aCarShovedIntoAnotherIsNotToBlame() {
        seat();
        c.cars.removeIf(k -> k != c.car);
        c.peds.clear();
        City.Car me = c.car, parked = new City.Car(), ram = new City.Car();
        // Block coordinates 2 and 4 place the car at (142, 230).
        me.x = 2 * 56 + 30; me.z = 4 * 56 + 6; me.yaw = (float) Math.PI / 2; me.speed = 0;   // on an open road, facing +x
        parked.ai = 4; parked.x = me.x + 4.3f; parked.z = me.z; parked.yaw = me.yaw;
        // At speed 22 the ram closes 7 units in well under the 40 steps, pushing the player's car
        // toward the parked one.
        ram.ai = 3; ram.x = me.x - 7; ram.z = me.z; ram.yaw = me.yaw; ram.speed = 22;        // coasts, no driver AI
        c.cars.add(parked); c.cars.add(ram);
        idle(40);
        // The player's car must move over a unit forward, yet the collision it was pushed into
        // must add no star.
        assertTrue(me.x > 2 * 56 + 31, "shoved");
        assertEquals(0, c.stars);
    }

    @Test
    void walkingToACarMissionAndTakingACarThereStartsIt() {
        c.mission = 1;
        float[] m = c.mStart[1];
        c.pos.set(m[0], 0, m[1]);
        idle(1);
        // Standing on marker 1 on foot is not enough; only after taking a car beside it does the
        // next step start the mission.
        assertFalse(c.missionOn, "the pastry run needs a car");
        City.Car k = freeCar();
        k.x = m[0] + 1.5f; k.z = m[1];
        c.actionEnter();
        idle(1);
        assertTrue(c.missionOn);
    }

    @Test
    void taxiFarePaysOnArrival() {
        c.toggleTaxi();
        // Toggling on foot is ignored.
        assertFalse(c.taxi, "no taxi on foot");
        City.Car k = seat();
        g.onKey(GLFW.GLFW_KEY_T);
        assertTrue(c.taxi);
        // Starting a run shows fare 2. After one paid arrival, taxiDone is 1 and fare drops to 1.
        assertEquals(2, c.fare);
        float d = (float) Math.hypot(c.tgX - k.x, c.tgZ - k.z);
        assertTrue(d >= 100, "destination " + d + " m away");
        int money = c.money;
        idle(10);
        assertEquals(money, c.money, "no pay on the way");
        // Three units short of the target counts as arrived.
        k.x = c.tgX - 3; k.z = c.tgZ;
        idle(2);
        assertTrue(c.money > money + 100, "paid " + (c.money - money));
        assertEquals(1, c.taxiDone);
        assertEquals(1, c.fare, "the next fare waits");
    }

    @Test
    void theFirstMissionPaysAndTheNextOneFollows() {
        c.camYaw = (float) Math.PI;                      // the marker lies behind the start, toward −z
        float[] m = c.mStart[0];
        // One unit +z of marker 0, facing −z, so a single step reaches it on foot.
        c.pos.set(m[0], 0, m[1] + 1);
        idle(1);
        assertTrue(c.missionOn, "walked into the marker");
        assertTrue(c.dialogOpen());
        c.dlg.clear();
        seat();
        float[] goal = c.cps.get(0);
        int money = c.money;
        // Teleporting the car onto the first checkpoint completes mission 0, paying 500 and moving
        // the mission index to 1.
        c.car.x = goal[0]; c.car.z = goal[1];
        idle(2);
        assertEquals(1, c.mission);
        assertEquals(money + 500, c.money);
        assertEquals(4, c.screen);
        GameHarness.frames(g, 1);
        // The result screen's «Дальше» button sits at H·0.52 + 28 design units.
        click(g.ui.W / 2f, g.ui.H * 0.52f + 28 * s()); // «Дальше»
        assertEquals(1, c.screen);
        // The first dialogue line's text and the objective must both name mission 1.
        assertTrue(c.dlg.get(0)[1].contains(City.M_NAME[1]), "next mission announced");
        assertTrue(c.objective().contains(City.M_NAME[1]));
    }

    @Test
    void theLastMissionEndsTheChase() {
        startInACar(5);
        // The final mission starts with at least two stars. Clearing its checkpoints ends the
        // district and drops the wanted level to 0.
        assertTrue(c.stars >= 2);
        for (float[] t : c.cps.toArray(new float[0][])) { c.car.x = t[0]; c.car.z = t[1]; idle(2); }
        assertEquals("РАЙОН 64 ПРОЙДЕН", c.resTitle);
        assertEquals(0, c.stars);
    }

    @Test
    void aTimedMissionFailsWhenTimeRunsOut() {
        startInACar(1);
        // 96 s of idling is past the timed mission's limit. It fails without advancing and clears
        // missionOn.
        idle(60 * 96);
        assertEquals(4, c.screen);
        assertFalse(c.resOk);
        assertEquals(1, c.mission);
        assertFalse(c.missionOn);
    }
}
