/*
 * Runs the game's top-level control layer: it owns the screen state, player pose and interaction
 * flags, and routes GLFW keyboard, mouse, scroll and text callbacks to the active subsystem (city,
 * craft, PC, phone, dialog, menus or free movement). Input goes through initInput's callbacks into
 * onKey, touchEvent or direct field updates, and mouseLocked and cursorHidden decide from the
 * shared flags whether mouse motion turns the camera. The menu, pause and coop methods move
 * between modes, saving Story progress before switching, and the shop and stairwell methods
 * teleport the player between the street and interiors. The stamp method paints into a CPU copy of
 * the trail texture and uploads only the changed square.
 */
import java.nio.ByteBuffer;
import org.joml.Vector3f;

import static org.lwjgl.glfw.GLFW.*;
import static org.lwjgl.opengl.GL33C.*;

public final class Vaibik {

    // ---------------------------------------------------------------- state
    enum State { MENU, GAME, PAUSE, SETTINGS, CHARSEL }
    /**
     * Current top-level screen; onKey and mouseLocked branch on it, and only GAME lets the mouse
     * turn the camera.
     */
    State state = State.MENU;
    /**
     * Screen that closeSettings returns to, set to MENU or PAUSE by whichever action opened
     * SETTINGS.
     */
    State settingsReturn = State.MENU;
    long win;
    int W, H;
    boolean fullscreen = true;
    float sens = 0.5f;

    final Synth synth = new Synth();
    final Shop shop = new Shop();
    final World world = new World();
    final Phone phone = new Phone();
    final Story story = new Story(this);
    final Net net = new Net(this);
    Ui ui;

    final Vector3f pos = new Vector3f(0, 0, 0);
    /**
     * Camera angles in radians; pitch is kept within ±1.45 by the cursor callback, and jumpV is
     * set by the jump key.
     */
    float yaw = (float) Math.PI, pitch = -0.05f, jumpV = 0;
    boolean onGround = true;
    /**
     * Index into world.doors of the door last used to enter the shop, so exitShop puts the player
     * back outside that same door.
     */
    int lastDoor = 0;
    /**
     * A non-zero value means the player is riding; E then calls stopRide instead of the prompt
     * action, and jumping is blocked.
     */
    int ride;
    /**
     * Which interior the player is in: 0 street, 1 shop, 2 stairwell, as set by enterShop,
     * enterStairs and the exit methods.
     */
    int interior;
    boolean inApt;
    boolean liftPanel;
    int stairFloor;
    boolean inside, phoneOpen, playerOpen, pcOpen, thirdPerson;
    String shopUi;
    Runnable promptAction;
    Pc pc;
    final Craft craft = new Craft();
    boolean craftActive;
    /**
     * Mouse movement piled up while the craft or city screen 1 is active, instead of turning the
     * camera.
     */
    float craftDX, craftDY;
    boolean touch;

    // Draws an elliptical mark into the 8192x8192 trail texture covering a 600x600 world area.
    void stamp(float x, float z, float r, float heightFactor) {
        // Maps world x from [-300, 300] to a texel column in [0, 8192); for example x = 0 gives
        // column 4096.
        final int center  = (int) ((x / 600f + 0.5f) * 8192f);
        final int centerZ  = (int) ((z / 600f + 0.5f) * 8192f);
        final float radius    = r   / 600f * 8192f;
        // Half-size of the square to touch, stretched along z by heightFactor and padded by one
        // texel; for r = 1 and heightFactor = 2, radius ≈ 13.65 and r2c = ceil(27.3) + 1 = 29.
        final int r2c = (int) Math.ceil(radius * Math.max(1f, heightFactor)) + 1;
        // Skip stamps whose footprint would leave the texture
        if (center - r2c < 0 || centerZ - r2c < 0
                || center + r2c >= 8192 || centerZ + r2c >= 8192) return;

        // The bounds check above keeps every idx inside the 8192×8192 buffer, so no texel in this
        // square needs a clamp.
        for (int j = -r2c; j <= r2c; j++) {
            for (int i = -r2c; i <= r2c; i++) {
                // Elliptical distance normalised to 1 at the rim, with the j offset divided by
                // heightFactor so the mark is taller than it is wide when heightFactor > 1.
                final float d = (float) Math.sqrt(i * i + (j * j) / (heightFactor * heightFactor)) / radius;
                if (d >= 1f) continue;
                final int idx = (centerZ + j) * 8192 + center + i;
                final int cur = trail.get(idx) & 0xFF;
                // Takes the max with the current texel so overlapping stamps never darken an
                // older, stronger mark; intensity falls from 255 at the centre to 0 at the rim.
                trail.put(idx, (byte) Math.max(cur, (int) (255 * (1f - d * d))));
            }
        }
        // Uploads only the (2·r2c+1)² square rather than the whole texture.
        glBindTexture(GL_TEXTURE_2D, trailTex );
        // Texels are single bytes, so rows are not padded to 4-byte alignment.
        glPixelStorei(GL_UNPACK_ALIGNMENT, 1);
        // With the row length set to the full texture width, GL steps through the buffer by 8192
        // bytes per row and reads the subregion in place.
        glPixelStorei(GL_UNPACK_ROW_LENGTH, 8192);
        // The buffer position marks the subregion's top-left texel, where the upload starts
        // reading.
        trail.position((centerZ - r2c) * 8192 + center - r2c);
        glTexSubImage2D(GL_TEXTURE_2D, 0, center - r2c, centerZ - r2c, 2 * r2c + 1, 2 * r2c + 1, GL_RED, GL_UNSIGNED_BYTE, trail);
        // Resetting the position and row length keeps later absolute indexing and other texture
        // uploads from inheriting these settings.
        trail.position(0);
        glPixelStorei(GL_UNPACK_ROW_LENGTH, 0);
    }
    final City city = new City();
    boolean cityActive;
    int charIdx = 0;
    int trailTex;
    ByteBuffer trail;

    double lastMx, lastMy; boolean firstMouse = true;
    /**
     * Held-key table indexed directly by GLFW key code, which runs from 0 to GLFW_KEY_LAST (348);
     * negative codes are filtered out in the key callback.
     */
    final boolean[] keys = new boolean[349];

    /**
     * When the VAIBIK_SHOT environment variable is set, keyboard, mouse-move and text input are
     * all ignored.
     */
    String shotPath = System.getenv("VAIBIK_SHOT");

    /**
     * Active touch points by slot; slot 0 stands for the mouse in touch mode, and insertion order
     * is kept.
     */
    final java.util.LinkedHashMap<Integer, float[]> touches = new java.util.LinkedHashMap<>();

    void initInput() {
        glfwSetKeyCallback(win, (w, key, sc, action, mods) -> {
            // do not react to keyboard under autoshot
            if (key < 0 || shotPath != null) return;
            // Press and release update the held-key table, and only a press triggers onKey, so
            // repeat events do nothing here.
            if  (action == GLFW_PRESS)   keys[key] = true;
            if  (action == GLFW_RELEASE) keys[key] = false;
            if  (action == GLFW_PRESS) onKey(key);
        });
        glfwSetCursorPosCallback(win, (w, xpos, ypos) -> {
            final int[] winW = new int[1], winH = new int[1];
            glfwGetWindowSize(win, winW, winH);
            // Scales window coordinates into W×H space; Math.max(1, …) avoids dividing by zero
            // while the window reports a zero size.
            final float scaleRatioX = (float) W / Math.max(1, winW[0]), scaleRatioY = (float) H / Math.max(1, winH[0]);
            // do not react to mouse under autoshot
            if (shotPath != null) return;
            // On the first event after firstMouse is set there is no valid last position, so the
            // delta is skipped to avoid a camera jump.
            if (!firstMouse && ((craftActive && craft.screen == 1) || (cityActive && city.screen == 1))) {
                craftDX += (float) (xpos - lastMx);
                craftDY += (float) (ypos - lastMy);
            } else if (!firstMouse && mouseLocked()) {
                // Radians per pixel grow linearly with sens; at the default 0.5 this is 0.0022 ×
                // 1.5 = 0.0033.
                final float rate = 0.0022f * (0.30f + sens * 2.40f);
                yaw -= (float) (xpos - lastMx) * rate;
                // Pitch stays within ±1.45 rad, just short of straight up or down, so the view
                // never flips over.
                pitch = Math.max(-1.45f, Math.min(1.45f, pitch - (float) (ypos - lastMy) * rate));
            }
            firstMouse = false; lastMx = xpos; lastMy = ypos;
            ui.mx = (float) xpos * scaleRatioX; ui.my = (float) ypos * scaleRatioY;
            // in touch mode a mouse move is a drag of touch slot 0
            if (touch && touches.containsKey(0)) touchEvent(1, 0, ui.mx, ui.my);
        });
        glfwSetMouseButtonCallback(win, (w, button, action, mods) -> {
            // holding LMB keeps firing while the mouse is captured in game
            if (button == GLFW_MOUSE_BUTTON_LEFT && !touch && !craftActive)
                story.fireHeld = action == GLFW_PRESS && state == State.GAME && mouseLocked();
            // in touch mode the left button is routed through touchEvent as slot 0
            if (button == GLFW_MOUSE_BUTTON_LEFT && touch) {
                // Touch actions are coded 0 for press, 1 for drag and 2 for release, matching the
                // drag call in the cursor callback.
                touchEvent(action == GLFW_PRESS ? 0 : 2, 0, ui.mx, ui.my);
            } else if (button == GLFW_MOUSE_BUTTON_LEFT) {
                if (action == GLFW_PRESS) ui.mDown = true;
                // A click is registered on release, and ui.clicked is left for the UI to consume.
                if (action == GLFW_RELEASE) { ui.mDown = false; ui.clicked = true; }
                if (craftActive && !touch) craft.leftDown = action == GLFW_PRESS && craft.screen == 1;
            }
            if (button == GLFW_MOUSE_BUTTON_RIGHT && action == GLFW_PRESS && craftActive) craft.rightClick(synth);
        });
        glfwSetScrollCallback(win, (w, xoff, yoff) -> { ui.wheel += (float) yoff;
            // Scrolling up moves the hotbar selection left, wrapping within 0..8; the added 9
            // before the second modulo keeps negative values in range, so sel 0 with yoff +1
            // becomes 8.
            if (craftActive && craft.screen == 1) craft.sel = ((craft.sel - (int) Math.signum(yoff)) % 9 + 9) % 9;
        });
        glfwSetCharCallback(win, (w, codepoint) -> {
            if (shotPath != null) return;
            // The nickname editor takes typed characters before the PC does.
            if (ui.nickEdit) ui.typeNick(codepoint);
            else if (pcOpen && !craftActive) pc.onChar(codepoint);
        });
    }

    /**
     * The camera is captured only in GAME with no overlay open, no blocking dialog (a guest dialog
     * still allows it), and credits not running (creditsT below zero).
     */
    boolean mouseLocked() { return state == State.GAME && !phoneOpen && !playerOpen && shopUi == null && !liftPanel && !pcOpen && (!story.dialogOpen() || story.guest()) && story.creditsT < 0; }
    boolean cursorHidden() {
        // The cursor is never hidden in touch mode.
        if (touch) return false;        // в тач-режиме курсор не скрывается
        // The craft and city views hide the cursor on their screen 1 only, and an open player
        // panel always shows it.
        if (craftActive) return craft.screen == 1 && !playerOpen;
        if (cityActive)  return city.screen  == 1 && !playerOpen;
        return mouseLocked();
    }

    /**
     * Dispatches a key press through a fixed priority chain; each earlier handler that claims the
     * key returns, so its keys never reach the general game, menu or movement handling below.
     */
    void onKey(int key) {
        // While editing the nickname, every key is swallowed here: Esc cancels, Enter commits,
        // Backspace deletes one character.
        if (ui.nickEdit) { if (key == GLFW_KEY_ESCAPE) ui.nickEdit = false; if (key == GLFW_KEY_ENTER || key == GLFW_KEY_KP_ENTER) ui.nickDone(); if (key == GLFW_KEY_BACKSPACE && !ui.nickBuf.isEmpty()) ui.nickBuf = ui.nickBuf.substring(0, ui.nickBuf.length() - 1); return; }
        if (cityActive) {
            // In the city, Esc toggles screen 1 with screen 2, and returns from 2 or 3 to 1;
            // firstMouse is reset so the recaptured mouse does not jump.
            if (key == GLFW_KEY_ESCAPE) { if (city.screen == 1) city.screen = 2; else if (city.screen == 2 || city.screen == 3) city.screen = 1; firstMouse = true; return; }
            if (city.screen == 3 && key == GLFW_KEY_M) { city.screen = 1; return; }
            // Gameplay keys work only on city screen 1, and while a city dialog is open the action
            // keys advance it instead.
            if (city.screen != 1) return;
            if (city.dialogOpen() && (key == GLFW_KEY_ENTER || key == GLFW_KEY_F || key == GLFW_KEY_SPACE || key == GLFW_KEY_E)) { city.advanceDialog(); return; }
            if (key == GLFW_KEY_F || key == GLFW_KEY_E) city.actionEnter();
            if (key == GLFW_KEY_R) city.radio();
            if (key == GLFW_KEY_T) city.toggleTaxi();
            if (key == GLFW_KEY_H) city.horn();
            if (key == GLFW_KEY_M) city.screen = 3;
            return;
        }
        if (craftActive) {
            if (key == GLFW_KEY_ESCAPE) {
                if (craft.screen == 1) craft.screen = 6;
                else if (craft.screen == 2 || craft.screen == 6) craft.screen = 1;
                else if (craft.screen == 5) craft.screen = 0;
                firstMouse = true; return;
            }
            // E toggles the craft screens 1 and 2, cancelling any drag in progress.
            if (key == GLFW_KEY_E && (craft.screen == 1 || craft.screen == 2)) { craft.screen = craft.screen == 1 ? 2 : 1; craft.dragFrom = -1; firstMouse = true; return; }
            if (key >= GLFW_KEY_1 && key <= GLFW_KEY_9) craft.sel = key - GLFW_KEY_1;
            if (key == GLFW_KEY_Q) playerOpen = !playerOpen;
            return;
        }
        if (pcOpen) {
            // Esc first closes the PC start menu and only a second press closes the PC.
            if (key == GLFW_KEY_ESCAPE) { if (pc.startOpen) pc.startOpen = false; else { pcOpen = false; firstMouse = true; } }
            if (key == GLFW_KEY_BACKSPACE) pc.onBackspace();
            if (key == GLFW_KEY_ENTER) pc.onEnter();
            if (key == GLFW_KEY_F11) setFullscreen(!fullscreen);
            return;
        }
        // The snake keys do not return, so the same W/A/S/D press still reaches the handlers
        // below.
        if (phoneOpen && phone.app != null && phone.app.equals("Змейка")) {
            if (key == GLFW_KEY_W || key == GLFW_KEY_UP) phone.snakeTurn(0, -1);
            if (key == GLFW_KEY_S || key == GLFW_KEY_DOWN) phone.snakeTurn(0, 1);
            if (key == GLFW_KEY_A || key == GLFW_KEY_LEFT) phone.snakeTurn(-1, 0);
            if (key == GLFW_KEY_D || key == GLFW_KEY_RIGHT) phone.snakeTurn(1, 0);
        }
        if (state == State.CHARSEL) {
            // Adding 6 − 1 before the modulo steps left with wrap-around, so index 0 becomes 5.
            if (key == GLFW_KEY_LEFT || key == GLFW_KEY_A) { charIdx = (charIdx + 6 - 1) % 6; synth.click(); }
            if (key == GLFW_KEY_RIGHT || key == GLFW_KEY_D) { charIdx = (charIdx + 1) % 6; synth.click(); if (charIdx == 2) synth.eyebrow(); if (charIdx == 4) synth.purr(); }
            if (key == GLFW_KEY_ENTER || key == GLFW_KEY_ESCAPE) { state = State.MENU; synth.click(); }
            return;
        }
        // End credits: any key but Esc skips them
        if (state == State.GAME && story.creditsT > 3f && key != GLFW_KEY_ESCAPE) { story.creditsT = -1f; return; }
        // While the dialog is open, the action keys go to the dialog (not to a visit / horn / jump)
        if (state == State.GAME && story.dialogOpen() && !story.guest() && key != GLFW_KEY_ESCAPE && !phoneOpen && !playerOpen) {
            if (key == GLFW_KEY_SPACE || key == GLFW_KEY_E || key == GLFW_KEY_ENTER) { story.dialogTap(); }
            if (key >= GLFW_KEY_1 && key <= GLFW_KEY_4) story.choose(key - GLFW_KEY_1);
            return;
        }
        // Outside free roam: 1-6 weapon slots, H — tea, N — snus, G — holster, B — spawn menu (sandbox only)
        if (state == State.GAME && mouseLocked() && story.mode != 0) {
            if (key >= GLFW_KEY_1 && key <= GLFW_KEY_6) { story.selectWeapon(key - GLFW_KEY_1); return; }
            if (key == GLFW_KEY_H) { story.drinkTea(); return; }
            if (key == GLFW_KEY_N) { story.useSnus(); return; }
            if (key == GLFW_KEY_G) { story.toggleHolster(); return; }
            if (key == GLFW_KEY_B && story.sandbox()) { shopUi = "SPAWN"; synth.click(); return; }
        }
        if (state == State.GAME && key == GLFW_KEY_V && mouseLocked()) { thirdPerson = !thirdPerson; synth.click(); return; }
        if (key == GLFW_KEY_F11) { setFullscreen(!fullscreen); return; }
        // Esc in the menu first closes an open submenu; the server list has its own close routine.
        if (key == GLFW_KEY_ESCAPE && state == State.MENU && ui.menuPick != 0) { if (ui.menuPick == 3) ui.closeServers(); else ui.menuPick = 0; return; }
        // Esc closes the innermost layer first: lift panel, shop, player panel, phone; only then
        // does it toggle pause or leave settings.
        if (key == GLFW_KEY_ESCAPE) {
            if (liftPanel) { liftPanel = false; firstMouse = true; }
            else if (shopUi != null) closeShopUi();
            else if (playerOpen) playerOpen = false;
            else if (phoneOpen)  phoneOpen = false;
            else if (state == State.GAME) state = State.PAUSE;
            else if (state == State.PAUSE) state = State.GAME;
            else if (state == State.SETTINGS) closeSettings();
            return;
        }
        if (key == GLFW_KEY_Q) { playerOpen = !playerOpen; synth.click(); return; }
        // Opening the phone resets phone.open to 0 each time.
        if (key == GLFW_KEY_M && (state == State.GAME || state == State.MENU)) { phoneOpen = !phoneOpen; if (phoneOpen) phone.open = 0; synth.click(); return; }
        if (phoneOpen && phone.app != null && phone.app.equals("ВайбТок")) { if (key == GLFW_KEY_DOWN || key == GLFW_KEY_S) phone.scrollFeed(1); if (key == GLFW_KEY_UP || key == GLFW_KEY_W) phone.scrollFeed(-1); }
        if (phoneOpen && key == GLFW_KEY_BACKSPACE) phone.app = null;

        if (state == State.MENU && ui.menuPick != 0) {
            if (key == GLFW_KEY_BACKSPACE || key == GLFW_KEY_ESCAPE) { if (ui.menuPick == 3) ui.closeServers(); else ui.menuPick = 0; }
            return;
        }
        if (state == State.MENU && !playerOpen && !phoneOpen) {
            if (key == GLFW_KEY_DOWN || key == GLFW_KEY_S) { ui.menuSel = (ui.menuSel + 1) % 6; synth.click(); }
            // Adding 5 modulo 6 steps up one entry with wrap-around.
            if (key == GLFW_KEY_UP   || key == GLFW_KEY_W) { ui.menuSel = (ui.menuSel + 5) % 6; synth.click(); }
            if (key == GLFW_KEY_ENTER || key == GLFW_KEY_SPACE) menuAction(ui.menuSel);
        }
        // Dismounting comes before the prompt action and returns, so one E press never does both.
        if (state == State.GAME && key == GLFW_KEY_E && shopUi == null && !phoneOpen && ride != 0) { stopRide(); return; }
        // F on the stairwell works only past x = 0.7, and stairsMove(-1) is called with the panel
        // closed.
        if (state == State.GAME && key == GLFW_KEY_F && interior == 2 && !liftPanel && pos.x > 0.7f) { stairsMove(-1); return; }
        if (liftPanel && key >= GLFW_KEY_1 && key <= GLFW_KEY_5) { liftGo(key - GLFW_KEY_1); return; }
        if (state == State.GAME && key == GLFW_KEY_E && shopUi == null && !phoneOpen && promptAction != null) { promptAction.run(); }
        // Jump speed is 4.6 scaled by story.jumpMul, and is allowed only when grounded, captured
        // and not riding.
        if (state == State.GAME && key == GLFW_KEY_SPACE && onGround && mouseLocked() && ride == 0) { jumpV = 4.6f * story.jumpMul(); onGround = false; }
    }

    void menuAction(int item) {
        switch (item) {
            case 0 -> ui.menuPick = 1;
            case 1 -> ui.menuPick = 2;
            case 2 -> state = State.CHARSEL;
            case 3 -> ui.openServers();
            case 4 -> { settingsReturn = State.MENU; state = State.SETTINGS; }
            // Progress is saved and the network disconnected before the window is told to close.
            case 5 -> { story.save(); net.disconnect(); glfwSetWindowShouldClose(win, true); Plat.quit(); }
        }
    }

    void startMode(int mode, boolean fresh) {
        // Leaves any coop session first, so the local mode change below does not run inside a
        // lobby.
        if (net.on()) leaveCoopQuiet();
        // save the current mode before switching to another one
        if (story.mode != 0 && (story.mode != mode || story.coopKey != null)) { story.save(); story.mode = 0; }
        story.coopKey = null;
        state = State.GAME; firstMouse = true; ui.hintT = 0; phoneOpen = false; ui.menuPick = 0;
        if (mode == 1) {
            if (fresh) story.newStory();
            else if (story.mode != 1) story.continueStory();   // already in the plot - continue without reloading
        } else {
            if (fresh) story.newSandbox();
            else if (story.mode != 2) story.continueSandbox();
        }
    }

    void pauseAction(int item) {
        switch (item) {
            case 0 -> { state = State.GAME; firstMouse = true; }
            case 1 -> { state = State.GAME; phoneOpen = true; phone.open = 0; }
            case 2 -> playerOpen = true;
            case 3 -> { settingsReturn = State.PAUSE; state = State.SETTINGS; }
            case 4 -> { story.save(); state = State.MENU; phoneOpen = false; story.fireHeld = false; }
            case 5 -> { story.save(); net.disconnect(); glfwSetWindowShouldClose(win, true); Plat.quit(); }
            // Shows the chapter of the current step; the index is clamped so a cur past the end
            // reads the last step.
            case 6 -> { story.save(); ui.toast(story.mode == 0 ? "Нечего сохранять"
                    : "Игра сохранена", story.mode == 1
                    ? "Сюжет · " + Story.CHAPTERS[story.steps.get(Math.min(story.cur, story.steps.size() - 1)).ch]
                    : story.mode == 2 ? "Песочница" : ""); }
            case 7 -> leaveCoop();   // покинуть кооператив → в меню
        }
    }

    // Запуск кооперативной игры хостом; propsText — мир в формате Properties или null.
    void startCoopHost(int host, String factionKey, String propsText) {
        // Solo progress is saved only if the game was not already a coop session.
        if (story.mode != 0 && story.coopKey == null) story.save();
        story.mode = 0; story.coopKey = factionKey;
        java.util.Properties props = null;
        // Unparsable world text falls back to null props instead of aborting the host start.
        if (propsText != null) { try { props = new java.util.Properties(); props.load(new java.io.StringReader(propsText)); }
            catch (Exception e) { props = null; } }
        state = State.GAME; firstMouse = true; ui.hintT = 0; phoneOpen = false; playerOpen = false;
        ui.menuPick = 0; shopUi = null; pcOpen = false; craftActive = false;
        story.startCoop(host, props);
    }

    // Клиент: запуск игры в выданном слоте.
    void startClientGame(int slot) {
        state = State.GAME; firstMouse = true; ui.hintT = 0; phoneOpen = false; playerOpen = false;
        ui.menuPick = 0; shopUi = null; pcOpen = false; craftActive = false; ride = 0;
        story.clientStart(slot);
    }

    // Клиент выходит в список серверов без сохранения.
    void leaveClientGame() {
        // A client discards its session state without saving and returns to the server list
        // (menuPick 3).
        story.mode = 0; story.enemies.clear(); story.shots.clear(); story.boss = null;
        story.dq.clear(); story.di = 0; story.fireHeld = false;
        state = State.MENU; ui.menuPick = 3; phoneOpen = false; playerOpen = false; shopUi = null;
    }

    // Покинуть кооператив: хост сохраняется, затем выход в меню со списком серверов.
    void leaveCoop() {
        // The role is read before leaveLobby, so the branch below uses the role held during the
        // session.
        boolean client = net.client();
        if (net.host()) story.save();
        net.leaveLobby();
        if (client) { leaveClientGame(); return; }
        story.mode = 0; story.coopKey = null;
        story.enemies.clear(); story.shots.clear(); story.boss = null; story.dq.clear(); story.di = 0; story.fireHeld = false;
        state = State.MENU; ui.menuPick = 3; phoneOpen = false; playerOpen = false; shopUi = null;
    }

    // Тихий выход из кооператива при смене режима из меню.
    void leaveCoopQuiet() {
        // Only the host saves; a client always drops its mode, and the host drops it only while a
        // coop key is set.
        if (net.host()) story.save();
        boolean client = net.client();
        net.leaveLobby();
        if (client) story.mode = 0;
        else if (story.coopKey != null) { story.mode = 0; story.coopKey = null; }
    }

    /**
     * Settings are persisted every time the screen is closed.
     */
    void closeSettings() { state = settingsReturn; saveSettings(); }

    /**
     * Reset firstMouse so the recaptured mouse does not jump the camera.
     */
    void closeShopUi() { shopUi = null; ui.shopScroll = 0; firstMouse = true; }

    // ------------------------------------------------------------- shop flow
    void enterShop(int d) {
        lastDoor = d; inside = true; interior = 1;
        // Indoors the wind sound is muted; the exits restore it to 0.06.
        pos.set(world.shopSpawnIn); yaw = (float) Math.PI; pitch = 0; synth.windAmt = 0;
        ui.toast("Добро пожаловать в «Подтёрочку»!", "Подойди к полке и нажми E. Оплата — на кассе.");
    }

    void exitShop() {
        inside = false; interior = 0;
        World.Door dr = world.doors.get(lastDoor);
        pos.set(dr.spawn); yaw = (float) Math.PI; pitch = 0; synth.windAmt = 0.06f;
        // Unpaid cart contents are dropped on leaving the shop.
        if (!shop.cart.isEmpty()) { shop.cart.clear();
            ui.toast("Неоплаченные товары вернули на полки", "Сначала оплати на кассе"); }
    }

    // подъезд: с улицы — на лестничную площадку
    void enterStairs() {
        // Entering the stairwell ends any ride and starts on floor 0, outside the apartment.
        interior = 2; inside = true; inApt = false; stairFloor = 0; ride = 0;
        pos.set(world.stairSpawn); yaw = (float) Math.PI; pitch = 0; synth.windAmt = 0;
        synth.click();
        ui.toast("Подъезд", "Лифт — E у дверей. Твоя квартира 17 — на 5 этаже");
    }

    void exitStairs() {
        // Puts the player at world.homeSpawn facing yaw 0, unlike exitShop, which uses the door's
        // spawn point.
        interior = 0; inside = false; pos.set(world.homeSpawn); yaw = 0; pitch = 0; synth.windAmt = 0.06f; synth.click();
    }
}
