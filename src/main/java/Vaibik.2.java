/*
 * Holds the whole game's top-level state and drives it. initGame runs once: it builds the world,
 * places the cats, wires the subsystems to each other and starts sound before any frame runs.
 * frameTick then advances a clamped time step, polls networking and calls update and render,
 * clearing one-frame UI input afterwards. touchEvent tracks pointers by id, with the first pointer
 * standing in for the UI mouse, and cleanTouches later drops the released ones. When VAIBIK_MODE
 * is set, initGame ends by calling applyTestMode, which poses the player, story, PC, city game or
 * shop into a named scene.
 */
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Random;
import org.joml.Vector3f;

public final class Vaibik {
  /**
   * state starts in MENU; applyTestMode switches it to GAME for every mode except the few that
   * return early with MENU, SETTINGS or CHARSEL.
   */
  enum State { MENU, GAME, PAUSE, SETTINGS, CHARSEL }
  State state = State.MENU;
  int W;
  int H;
  float time;
  float sens = 0.5F;
  boolean phoneOpen;
  boolean playerOpen;
  String shopUi;       //null | "SPAWN" | "ARSENAL" | "CHECKOUT"
  /**
   * In the courier mode, prompt is printed and promptAction is run right after story.interact(),
   * so this pair holds the current interaction text and the action it triggers.
   */
  String prompt;
  Runnable promptAction;

  final Synth synth = new Synth();
  final Shop shop = new Shop();
  final World world = new World();
  final ArrayList<Cat> floppas = new ArrayList<>();
  final Npc npc = new Npc();
  final Phone phone = new Phone();
  final Story story = new Story(this);
  final Net net = new Net(this);
  float uiScale = Plat.uiScale();//device scale (mobile UI)
  int gfx = 2;         //graphics preset
  String seenVersion = ""; //last launched game version

  /**
   * The fixed seed makes the random cat positions, headings and wait times in initGame repeat from
   * launch to launch for the same world.
   */
  final Random rnd = new Random(42);
  Ui ui;
  final org.joml.Vector3f pos = new org.joml.Vector3f();
  float yaw = 3.1415927F;
  float pitch = -0.05F;
  /**
   * Sized to world.orbs in initGame, so it stays null until then.
   */
  boolean orbTaken[];    //per-orb pickup latch
  Pc pc;
  final Craft craft = new Craft();
  boolean pcOpen;
  boolean thirdPerson; //same controls, third-person view
  final City city = new City();
  int charIdx;
  boolean touch;
  float liftDoor;
  float liftDoorTarget;
  float liftWait;
  /**
   * Both are read once, when the object is created, and are null when the variable is unset; a
   * non-null shotPath skips loadSettings and forces seenVersion.
   */
  String shotPath = System.getenv("VAIBIK_SHOT");
  String testMode = System.getenv("VAIBIK_MODE");

  int frame;
  boolean mobile;
  int screenW;
  int screenH;
  long lastNs;
  static final boolean PROF = System.getenv("VAIBIK_PROF") != null;
  /**
   * Only slot 7 is filled here: it sums update() time in milliseconds when PROF is on.
   */
  final double[] profAcc = new double[8];

  /**
   * Order matters: the cats need world.floppaAreas and world.catSpot from world.build, ui is
   * created after pc and is handed atlasImg, which must already be set, and applyTestMode runs
   * last because it reaches into ui, pc, story, city and floppas.
   */
  void initGame() {
    //VAIBIK_GFX overrides the graphics preset; a shot launch (VAIBIK_SHOT) does not load the settings
    if (System.getenv("VAIBIK_GFX") != null) gfx = Integer.parseInt(System.getenv("VAIBIK_GFX"));
    else if (shotPath == null) loadSettings();
    if (shotPath != null && System.getenv("VAIBIK_LOG") == null) seenVersion = "2.0"; //shot launch without VAIBIK_LOG
    initGl();
    long t0 = System.nanoTime();
    world.build();
    if (PROF) System.out.printf("PROF world: %.2fs verts=%d tris=%d chunks=%d%n",
        (System.nanoTime() - t0) / 1e9, Gl.Builder.totalV, Gl.Builder.totalT, world.chunks.size());
    npc.build(world);
    new Cat().build();
    // Each area is {minX, minZ, maxX, maxZ, insideFlag}. Up to 40 random points are tried,
    // stopping at the first that world.blocked rejects; if all 40 are blocked, the cat keeps the
    // last point tried. Example: area {0,0,10,4,1} with draws 0.5 and 0.25 gives (5,0,1), inside =
    // true.
    for (int i = 0; i < world.floppaAreas.size(); i++) {
      float[] a = world.floppaAreas.get(i);
      Cat c = new Cat();
      c.area = a;
      c.inside = a[4] > 0.5F;
      for (int t = 0; t < 40; t++) {
        c.pos.set(a[0] + rnd.nextFloat() * (a[2] - a[0]), 0, a[1] + rnd.nextFloat() * (a[3] - a[1]));
        if (!world.blocked(c.pos.x, c.pos.z, 0.6F)) break;
      }
      c.yaw = rnd.nextFloat() * 6.28F;
      c.waitT = rnd.nextFloat() * 6;
      floppas.add(c);
    }
    //cat #0 sits crouched at the cat spot
    Cat sit = floppas.get(0);
    sit.pos.set(world.catSpot);
    sit.yaw = world.catSpotYaw;
    sit.idle = 10;
    sit.crouch = 1;
    orbTaken = new boolean[world.orbs.size()];
    pc = new Pc(this);
    npc.eyebrow = synth::eyebrow;
    ui = new Ui(this);
    ui.W = W;
    ui.H = H;
    ui.atlas = atlasImg;
    story.init();
    // The player starts 3.2 units along +z from the cat spot, keeping the initial yaw of π.
    pos.set(world.catSpot.x, 0, world.catSpot.z + 3.2F);
    initInput();
    synth.start();
    synth.play(0);
    if (testMode != null) applyTestMode(testMode);
    // lastNs is taken after all setup, so the load time does not show up as the first frame's dt.
    lastNs = System.nanoTime();
  }

  void frameTick() {
    long now = System.nanoTime();
    // The clamp caps a step at 50 ms: a 200 ms stall yields dt = 0.05, so the simulation slows
    // down rather than jumping.
    float dt = Math.min(0.05F, (now - lastNs) / 1e9F);
    lastNs = now;
    time += dt;
    // frame starts at 0, so testNet runs on the first frame and then on frames 10, 20 and so on.
    if (frame % 10 == 0) testNet(); //every 10th frame, not per frame
    net.update(dt);
    long tu = System.nanoTime();
    update(dt);
    if (PROF) profAcc[7] += (System.nanoTime() - tu) / 1e6;
    render(dt);

    frame++;
    // Touch input sets clicked and wheel between frames; clearing them after render makes each
    // click or scroll last exactly one frame.
    ui.clicked = false;
    ui.wheel = 0;
  }

  //Touch: multitouch by pointer id. Per pointer: {x, y, startX, startY, drag state
  //(-1 = tap, 0 = dragging), downX, downY, released}. The first pointer down drives the UI mouse.
  final LinkedHashMap<Integer, float[]> touches = new LinkedHashMap<>();
  /**
   * -1 means no pointer currently drives the UI mouse.
   */
  int primaryTouch = -1;

  BufferedImage atlasImg;
  float questTimer;

  /**
   * kind 0 is pointer down, 2 is up, and any other value is a move; moves and ups for an id that
   * was never seen going down are ignored.
   */
  void touchEvent(int kind, int id, float fx, float fy) {
    float[] t = touches.get(id);
    if (kind == 0) { //down — start tracking
      touches.put(id, new float[] {fx, fy, fx, fy, -1, fx, fy, 0});
      // Only the first finger down takes the UI mouse; later fingers are tracked but do not move
      // it.
      if (primaryTouch < 0) {
        primaryTouch = id;
        ui.mx = fx;
        ui.my = fy;
        ui.mDown = true;
      }
    } else if (t != null) {    //move/up
      // The old y is kept before it is overwritten, so the scroll step below can use the per-event
      // delta.
      float prevY = t[1];
      t[0] = fx;
      t[1] = fy;
      if (kind == 2) {         //up — clicks only if it never turned into a drag
        // The entry is only marked as released, so the rest of the frame still sees it until
        // cleanTouches removes it.
        t[7] = 1;
        if (id == primaryTouch) {
          primaryTouch = -1;
          ui.mx = fx;
          ui.my = fy;
          ui.mDown = false;
          // A lift counts as a click only if the drag flag t[4] is still -1.
          ui.clicked = t[4] < 0;
        }
      } else if (id == primaryTouch) {
        ui.mx = fx;
        ui.my = fy;
        // The drag threshold is 14 px scaled by ui.S, with the scale floored at 0.3: at S = 1 it
        // is 14 px, at S = 0.2 it is 4.2 px. Once set to 0, the flag never goes back to -1 for
        // that pointer.
        if (t[4] < 0 && Math.hypot(fx - t[2], fy - t[3]) > 14 * Math.max(0.3F, ui.S)) t[4] = 0; //moved far enough: a drag
        // One wheel unit per 60 scaled pixels: a 30 px drag at S = 1 adds 0.5.
        if (t[4] == 0 && mobile) ui.wheel += (fy - prevY) / (60 * Math.max(0.3F, ui.S)); //drag scrolls on mobile
      }
    }
  }

  void cleanTouches() {
    // Must run after the frame has consumed the released entries; otherwise the map keeps every
    // finished pointer.
    touches.values().removeIf(t -> t[7] > 0);
  }

  //Launch-time shot mode: VAIBIK_MODE=<name> jumps straight to a
  //scene so verification doesn't need a whole story run.
  void applyTestMode(String mode) {
    // Returning here leaves state at MENU.
    if (mode.equals("menu")) return; //main menu
    if (mode.equals("settings")) {  //settings
      state = State.SETTINGS;
      return;
    }
    // Every mode below starts from this pose, and later blocks override it; modes that do not
    // return fall through the remaining checks, and an unknown name just gets this default game
    // pose.
    state = State.GAME;
    pos.set(2, 0, -6);
    yaw = 3.1415927F;
    pitch = 0.05F;
    if (mode.equals("tour")) {
      // VAIBIK_POS must be "x,z,yaw,pitch". A missing variable throws NullPointerException, and
      // fewer than four fields throw ArrayIndexOutOfBoundsException.
      String[] v = System.getenv("VAIBIK_POS").split(",");
      pos.set(Float.parseFloat(v[0]), 0, Float.parseFloat(v[1]));
      yaw = Float.parseFloat(v[2]);
      pitch = Float.parseFloat(v[3]);
    }
    if (mode.equals("street")) {
      pos.set(6, 0, 38);
      yaw = 0.15F;
      pitch = 0.05F;
    }
    if (mode.equals("shop")) {
      enterShop(0);
      pos.set(0, 0, 2004);
      yaw = 3.1415927F;
      pitch = -0.1F;
    }
    if (mode.equals("park")) {
      pos.set(-102, 0, 26);
      yaw = 3.1415927F;
    }
    if (mode.equals("tree")) {
      pos.set(0, 0, 88);
      yaw = 0;
      pitch = 0.25F;
    }
    if (mode.equals("panel")) {
      pos.set(10, 0, -110);
      yaw = 2.8274333F;
      pitch = 0.3F;
    }
    if (mode.equals("floppa")) {
      {
        // Uses the second cat, so it needs at least two floppa areas.
        Cat cc = floppas.get(1);
        cc.pos.set(2, 0, -9);
        cc.petT = 99;
        cc.idle = 10;
      }
      //next to the cat
      pos.set(2, 0, -6.6F);
      yaw = 3.1415927F;
      pitch = -0.35F;
    }
    if (mode.equals("pccity")) {
      enterApt();
      pcOpen = true;
      // All PC modes set pc.stage to 3 before opening windows, starting the craft game or starting
      // the city game.
      pc.stage = 3;
      pc.open(10);
    }
    if (mode.equals("pc")) {     //PC desktop from inside the apartment
      enterApt();
      pcOpen = true;
      pc.stage = 3;
      pc.open(1);
      pc.open(3);
      pc.open(0);
    }
    if (mode.equals("start")) { //start menu open
      enterApt();
      pcOpen = true;
      pc.stage = 3;
      pc.startOpen = true;
    }
    if (mode.equals("craftmenu")) {
      enterApt();
      pcOpen = true;
      pc.stage = 3;
      startCraft();
    }
    // startsWith also matches "citymenu", "citycar" and the rest; the return means none of the
    // later checks run for these modes.
    if (mode.startsWith("city")) { //city game on the PC
      enterApt();
      pcOpen = true;
      pc.stage = 3;
      startCity();
      if (!mode.equals("citymenu")) {
        city.startGame(true);
        city.dlg.clear();
        if (mode.equals("citycar") || mode.equals("citycops") || mode.equals("cityrace")) Car0();
        if (mode.equals("citycops")) {
          city.stars = 3;
          // 400 steps of 1/60 s is about 6.7 s of play, with the fourth flag true for the first 30
          // of every 120 steps.
          for (int t = 0; t < 400; t++)
            city.update(0.016666668F, true, false, false, t % 120 < 30, false, false, 0, 0, sens, 0, 0, synth);
        }
        if (mode.equals("cityrace")) { //race mission
          city.mission = 2;
          // The car is placed at PLAZA[0] * 56 + 28 and PLAZA[1] * 56 + 8.6, and the player is
          // moved onto it before tryStartMission.
          city.car.x = City.PLAZA[0] * 56 + 28;
          city.car.z = City.PLAZA[1] * 56 + 8.6F;
          city.pos.set(city.car.x, 0, city.car.z);
          city.tryStartMission();
          city.dlg.clear();
          // 330 steps, with the first flag false through t = 240 and true for the last 89.
          for (int t = 0; t < 330; t++)
            city.update(0.016666668F, t > 240, false, false, false, false, false, 0, 0, sens, 0, 0, synth);
        }
        if (mode.equals("citycar")) for (int t = 0; t < 200; t++)
          city.update(0.016666668F, true, false, false, false, false, false, 0, 0, sens, 0, 0, synth);
        if (mode.equals("citymap")) city.screen = 3;
      }
      return;
    }
    if (mode.equals("craft")) {
      enterApt();
      pcOpen = true;
      pc.stage = 3;
      startCraft();
      craft.newWorld();
      craft.pitch = -0.2F;
      craft.give(111, 1);
      craft.give(19, 12);
      craft.give(8, 20);
    }
    if (mode.equals("craftinv")) {
      enterApt();
      pcOpen = true;
      pc.stage = 3;
      startCraft();
      craft.newWorld();
      craft.give(6, 6);
      craft.give(4, 12);
      craft.give(101, 4);
      craft.screen = 2;
    }
    if (mode.equals("charsel")) {   //character select
      state = State.CHARSEL;
      charIdx = 2;
      return;
    }
    if (mode.equals("touch")) { //touch controls
      touch = true;
      pos.set(2, 0, -8);
      yaw = 3.1415927F;
    }
    if (mode.equals("touchcraft")) {
      touch = true;
      enterApt();
      pcOpen = true;
      pc.stage = 3;
      startCraft();
      craft.screen = 1;
    }
    if (mode.equals("floppa1")) { //third-person view
      charIdx = 4;
      thirdPerson = true;
      pos.set(2, 0, -8);
      yaw = 2.5132742F;
      pitch = -0.2F;
    }
    if (mode.equals("plushp")) {
      charIdx = 5;
      thirdPerson = true;
      pos.set(2, 0, -8);
      yaw = 2.5132742F;
      pitch = -0.2F;
    }
    if (mode.equals("third")) {
      charIdx = 2;
      thirdPerson = true;
      pos.set(2, 0, -8);
      yaw = 2.5132742F;
      pitch = -0.15F;
    }
    if (mode.equals("rock")) {    //first rock stopped at its start
      pos.set(-16, 0, -6);
      yaw = 3.1415927F;
      pitch = 0.05F;
      Npc.Rock rk = npc.rocks.get(0);
      rk.s = 0;
      rk.speed = 0;
    }
    if (mode.equals("apps")) {
      phoneOpen = true;
      phone.open = 1;
    }
    if (mode.equals("stair")) {
      enterStairs();
      pos.set(0.3F, 0, 2602);
      yaw = 3.1415927F;
      pitch = 0.05F;
    }
    if (mode.equals("lift")) {
      enterStairs();
      liftDoorTarget = 1;
      liftDoor = 1;
      liftWait = 99;
      pos.set(0, 0, 2598.8F);
      yaw = 3.1415927F;
    }
    if (mode.equals("apt")) {     //player's apartment
      enterApt();
      pos.set(20.2F, 12.4F, -26.6F);
      yaw = -2.3F;
      pitch = -0.12F;
    }
    if (mode.equals("aptwin")) {
      enterApt();
      pos.set(19.4F, 12.4F, -23.6F);
      yaw = 0;
      pitch = -0.32F;
    }
    if (mode.equals("volga")) {
      pos.set(40, 0, 286);
      yaw = 0.35F;
      pitch = 0.05F;
    }
    if (mode.equals("church")) {
      pos.set(0, 0, -168);
      yaw = 3.1415927F;
      pitch = 0.18F;
    }
    if (mode.equals("plush")) {    //first plush stopped at its start
      npc.plushes.get(0).s = 0;
      pos.set(-14, 0, -9.5F);
      yaw = 3.1415927F;
      pitch = 0.18F;
      npc.plushes.get(0).speed = 0;
    }
    if (mode.equals("rink")) {
      pos.set(-102, 0, 8);
      yaw = 3.1415927F;
      pitch = -0.05F;
    }
    if (mode.equals("swing")) {//ride the first swing
      pos.set(-5.1F, 0, -3);
      startRide(1, 0);
      world.swings.get(0)[3] = 0.6F;
    }
    if (mode.equals("phone")) { //ВайбТок app on the phone
      phoneOpen = true;
      phone.app = "ВайбТок";
      phone.open = 1;
    }
    if (mode.equals("map")) { //map app on the phone
      phoneOpen = true;
      phone.app = "Карта";
      phone.open = 1;
    }
    if (mode.equals("player")) playerOpen = true;
    if (mode.equals("courier")) {
      // The dialogue queue is cleared and its index reset both before and after begin(), so no
      // queued line sits over the scene.
      story.newStory();
      story.dq.clear();
      story.di = 0;
      story.set("job_courier");
      story.cur = story.labels.get("night");
      story.begin();
      story.dq.clear();
      story.di = 0;
      Vector3f door = world.doors.get(0).out; //outside of door 0
      pos.set(door.x + 1.2F, 0, door.z + 1.2F);
      // atan2(dx, dz) turns the player toward lubaSpot: a target straight along +z gives yaw 0.
      yaw = (float) Math.atan2(story.lubaSpot.x - pos.x, story.lubaSpot.z - pos.z);
      //three delivery rounds: door, then the order target
      for (int t = 0; t < 3; t++) {
        pos.set(door.x + 1.2F, 0, door.z + 1.2F);
        story.interact();
        System.out.println("TEST door: " + prompt + " | order=" + story.order);
        if (story.order == null && promptAction != null) promptAction.run();
        pos.set(story.order.x, 0, story.order.z);
        story.interact();
        System.out.println("TEST target: " + prompt);
        promptAction.run();
        System.out.println("TEST deliveries=" + story.deliveries + " nextOrder=" + story.order
          + " done=" + story.curStep().done.getAsBoolean());
      }
      // Ends at the door if no order remains, otherwise at the next order's target.
      pos.set(story.order == null ? door : story.order);
      story.chapterT = 99; //no title card over shots
    }
    //story jumped to the "rift1" label
    if (mode.equals("story")) {
      story.newStory();
      story.dq.clear();
      story.di = 0;
      story.set("t_floppa1");
      story.set("ally_floppa");
      story.cur = story.labels.get("rift1");
      story.begin();
      story.dq.clear();
      story.di = 0;
      pos.set(story.rift0.x + 2, 0, story.rift0.z + 9);
      yaw = 3.1415927F;
      pitch = 0.02F;
      story.chapterT = 99; //no title card over shots
    }
    //Dialogue demo: talking to the cat
    if (mode.equals("dialog")) {
      story.newStory();
      story.dq.clear();
      story.di = 0;
      pos.set(world.catSpot.x, 0, world.catSpot.z + 2.2F);
      yaw = 3.1415927F;
      story.talkAt("floppa");
      story.typeT = 99;       //first frame shows the full line
      story.chapterT = 99;
    }
    if (mode.equals("arsenal")) {
      story.newSandbox();
      shopUi = "ARSENAL";
    }
    if (mode.equals("king")) { //boss type 5, passive
      story.newSandbox();
      story.boss = story.spawn(5, new Vector3f(2, 0, -3), false);
      story.boss.passive = true;
      pos.set(2, 0, -11);
      yaw = 0;
      pitch = 0.1F;
    }
    if (mode.equals("savemenu")) {
      state = State.MENU;
      ui.menuPick = 1;
      return;
    }
    if (mode.equals("boss")) {   //combat test: boss type 2 + two more enemies
      story.newSandbox();
      story.boss = story.spawn(2, new Vector3f(2, 0, -2), false);
      story.spawn(0, new Vector3f(-1, 0, -1), false);
      story.spawn(1, new Vector3f(4, 0, -1), false);
      story.weapon = 4;
      story.fireHeld = true;
      pos.set(2, 0, -11);
      yaw = 0;
      pitch = 0.06F;
    }
    if (mode.equals("golda")) { //boss type 3 by the school, passive
      story.newSandbox();
      // new Vector3f(story.school) makes a copy, so add() moves only the spawn point and leaves
      // story.school unchanged.
      story.boss = story.spawn(3, new Vector3f(story.school).add(0, 0, 4), false);
      story.boss.passive = true;
      pos.set(story.school.x, 0, story.school.z - 9);
      yaw = 0;
      pitch = 0.2F;
    }
    //c_* shots: passive bosses and enemies posed for the camera
    if (mode.equals("c_algo")) {
      story.newSandbox();
      story.boss = story.spawn(4, new Vector3f(20, 9, 312), false);
      story.boss.passive = true;
      pos.set(20, 0, 284);
      yaw = 0;
      pitch = 0.22F;
    }
    if (mode.equals("c_golda")) {
      story.newSandbox();
      story.boss = story.spawn(3, new Vector3f(story.school).add(0, 0, 4), false);
      story.boss.passive = true;
      pos.set(story.school.x + 2, 0, story.school.z - 5);
      yaw = -0.2F;
      pitch = 0.3F;
    }
    if (mode.equals("c_king")) {
      story.newSandbox();
      story.boss = story.spawn(5, new Vector3f(2, 0, -3), false);
      story.boss.passive = true;
      pos.set(3.5F, 0, -9.5F);
      yaw = -0.2F;
      pitch = 0.2F;
    }
    if (mode.equals("c_67")) {   //four passive type-0 enemies in a row
      story.newSandbox();
      for (int t = 0; t < 4; t++) {
        // Enemies at x = -1.8, -0.5, 0.8, 2.1; odd indices are pushed 1.4 further back in z, to
        // -4.9.
        story.spawn(0, new Vector3f(-1.8F + t * 1.3F, 0, -3.5F - (t % 2) * 1.4F), false).passive = true;
      }
      pos.set(0, 0, -9.5F);
      yaw = 0;
      pitch = 0.06F;
    }
    if (mode.equals("c_patron")) {
      story.newSandbox();
      story.boss = story.spawn(2, new Vector3f(1, 0, -3), false);
      story.boss.passive = true;
      story.spawn(1, new Vector3f(-2.5F, 0, -4), false).passive = true;
      pos.set(1.5F, 0, -10);
      yaw = -0.05F;
      pitch = 0.14F;
    }
    if (mode.equals("algo")) {     //boss type 4 at its home, passive
      story.newSandbox();
      story.boss = story.spawn(4, new Vector3f(story.algoHome), false);
      story.boss.passive = true;
      pos.set(story.volga.x, 0, story.volga.z - 4);
      yaw = 0;
      pitch = 0.3F;
    }
    if (mode.equals("spawn")) {
      story.newSandbox();
      shopUi = "SPAWN";
    }
    // Any mode starting with "net" stops here on the main menu, with entry 3 selected.
    if (mode.startsWith("net")) { //main menu on the multiplayer entry
      state = State.MENU;
      ui.menuPick = 3;
      return;
    }
    if (mode.equals("snusshop")) {
      story.newSandbox();
      enterShop(0);
      pos.set(world.kassa.x, 0, world.kassa.z + 1.0F);
      shopUi = "CHECKOUT";
      // Returns with the cart already holding one item, so the checkout screen opens with
      // something in it.
      shop.addCart(Shop.byId(Shop.SNUS));
      return;
    }
    if (mode.equals("snusfx")) {
      story.newSandbox();
      shop.bag.put(Shop.SNUS, 3);
      touch = true;
      pos.set(2, 0, -8);
      yaw = 3.1415927F;
      story.useSnus();
      // Sets the effect and both timers to 20 directly, after useSnus has run.
      story.fx = SnusFx.BAD.get(75);
      story.fxT = story.fxMax = 20;
      return;
    }

    if (mode.equals("servers")) { //multiplayer server list
      state = State.MENU;
      ui.menuPick = 3;
      net.connect();
      return;
    }

    // screenW and screenH copy the current W and H so the mobile layout works from the window's
    // size.
    if (mode.equals("mservers")) { //server list in mobile layout
      mobile = true;
      touch = true;
      uiScale = 1.3F;
      screenW = W;
      screenH = H;
      state = State.MENU;
      ui.menuPick = 3;
      net.connect();
      return;
    }

    if (mode.equals("nick")) {
      state = State.MENU;
      ui.nickEdit = true; //nickname typing in the main menu
      ui.nickBuf = net.nick;
      return;
    }

    if (mode.startsWith("mphone")) { //game in mobile layout; mphone2 adds enemies
      mobile = true;
      touch = true;
      uiScale = 1.3F;
      screenW = W;
      screenH = H;
      mobileRes();
      // mobileRes runs before resize(W, H), so the resize works from whatever mobileRes left in W
      // and H.
      resize(W, H);
      story.newSandbox();
      state = State.GAME;
      pos.set(6, 0, 38);
      yaw = 0.15F;
      pitch = 0.05F;
      // Only mphone2 spawns an enemy; other mphone names give the same scene without one.
      if (mode.equals("mphone2")) story.spawnEnemy(0, 6);
      return;
    }

    if (mode.equals("mobilemenu")) { //menu in mobile layout
      mobile = true;
      touch = true;
      uiScale = 1.3F;
      screenW = W;
      screenH = H;
      state = State.MENU;
      return;
    }

    // Falls through to the end with touch on and a sandbox story at the default spot.
    if (mode.equals("touchstory")) { //sandbox story in touch mode
      touch = true;
      story.newSandbox();
      pos.set(2, 0, -8);
      yaw = 3.1415927F;
    }
  }

}
