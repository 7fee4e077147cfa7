/*
 * Holds the player's position, view and current interior, and runs the stairwell lift as a small
 * state machine. callLift and liftGo set a target floor and a door goal. updateLift, fed the frame
 * time dt, moves the door and moves the cabin only once the door is shut. collideStair and
 * collideApt clamp a position to the current interior, and groundY picks the floor height for the
 * same mode, so interior, inApt, cabinY and stairFloor must agree.
 */
import org.joml.Vector3f;

public final class Vaibik {

    boolean inside;
    final Synth synth = new Synth();
    final Shop shop = new Shop();
    final World world = new World();
    Ui ui;

    final Vector3f pos = new Vector3f();
    float yaw = (float) Math.PI, pitch = -0.05f;

    /**
     * groundY treats 1 as flat ground at height 0 and any other value outside the apartment as
     * terrain.
     */
    int interior; // 2 — лестница с лифтом
    boolean inApt; // в квартире
    boolean liftPanel;
    int stairFloor;
    int liftTarget;
    float cabinY;
    /**
     * liftDoor runs from 0 (shut) to 1 (open), and liftWait counts the seconds the open door stays
     * open.
     */
    float liftDoor, liftDoorTarget, liftWait;
    float humT;
    boolean firstMouse = true;

    void enterApt() {
        interior = 0;
        inside = false;
        inApt = true;
        pos.set(world.aptSpawn);
        yaw = 0;
        pitch = -0.05f;
        synth.windAmt = 0.015f;
        synth.click();
        ui.toast("Дома", "Квартира 17. Подойди к окну — весь двор как на ладони");
        shop.wasHome = true;
    }

    void exitApt() {
        inApt = false;
        interior = 2;
        inside = true;
        stairFloor = 4;
        // Floors are 3 units apart, so floor 4 puts the player at height 12.
        pos.set(-2.2f, stairFloor * 3f, 2600.5f);
        yaw = (float) Math.PI / 2;
        pitch = 0;
        synth.windAmt = 0;
        synth.click();
    }

    void callLift(int floor) {
        // The cabin is already at this floor, so the door just opens and holds for 6 s.
        if (Math.abs(cabinY - floor * 3f) < 0.02f) {
            liftDoorTarget = 1;
            liftWait = 6f;
        } else {
            liftTarget = floor;
            liftDoorTarget = 0;
        }
        synth.click();
    }

    void liftGo(int floor) {
        liftPanel = false;
        firstMouse = true;
        liftTarget = floor;
        if (Math.abs(cabinY - floor * 3f) < 0.02f) {
            liftDoorTarget = 1;
            liftWait = 6f;
        } else {
            liftDoorTarget = 0;
        }
        synth.click();
    }

    void updateLift(float dt) {
        float target = liftTarget * 3f;
        // The door moves 1.1 per second, so a full open or close takes about 0.9 s.
        liftDoor += (liftDoorTarget > liftDoor ? 1 : -1) * dt * 1.1f;
        liftDoor = Math.max(0, Math.min(1, liftDoor));
        if (liftDoor == 0 && Math.abs(cabinY - target) > 0.001f) {
            // This moves 1 unit per second without overshooting: going from 0 to floor 4 (target
            // 12) takes 12 s after the door shuts.
            cabinY += Math.signum(target - cabinY) * Math.min(Math.abs(target - cabinY), 1f * dt);
            humT -= dt;
            if (humT < 0) {
                humT = 0.45f;
                synth.hum();
            }
            if (Math.abs(cabinY - target) <= 0.001f) {
                cabinY = target;
                liftDoorTarget = 1;
                liftWait = 6f;
                synth.ding();
            }
        }
        if (liftDoor >= 1) {
            liftWait -= dt;
            // The door never closes on a player standing in the cabin.
            if (liftWait < 0 && !inCabin()) liftDoorTarget = 0;
        }
        if (interior == 2 && inCabin()) pos.y = cabinY;
    }

    void collideStair(Vector3f p) {
        float porchZ = 2600f;
        // дверь лифта открыта и кабина стоит на этом этаже
        boolean doorOpen = liftDoor > 0.8f && Math.abs(cabinY - stairFloor * 3f) < 0.05f;
        boolean inCabin2 = inCabin();
        p.x = Math.max(-2.65f, Math.min(2.65f, p.x));
        p.z = Math.min(porchZ + 2.65f, p.z);
        if (p.z < porchZ - 2.65f) {
            // Past the landing edge is the shaft, and passing it needs the door mostly open.
            // Otherwise the landing stops at the edge and the cabin holds you behind 3.1.
            boolean exit = inCabin2 ? liftDoor > 0.8f : doorOpen;
            if (!exit) p.z = inCabin2 ? Math.min(p.z, porchZ - 3.1f) : porchZ - 2.65f;
            if (inCabin2 || exit) {
                // The doorway part is narrower (0.4) than the cabin (0.5).
                float half = p.z > porchZ - 3.05f ? 0.4f : 0.5f;
                p.x = Math.max(-half, Math.min(half, p.x));
                p.z = Math.max(porchZ - 4.25f, p.z);
            }
        }
        if (p.x > 1.15f && p.z > porchZ - 0.55f && p.z < porchZ + 2.45f) p.x = 1.15f;
        // Stepping toward the landing sets the floor from the cabin height, so a cabinY of 12
        // gives floor 4.
        if (inCabin2 && p.z > porchZ - 3.05f) stairFloor = Math.round(cabinY / 3f);
    }

    void collideApt(Vector3f p) {
        p.x = Math.max(15.3f, Math.min(20.7f, p.x));
        p.z = Math.max(-32.4f, Math.min(-21.599998f, p.z));
        for (float[] b : world.aptBoxes) {
            float minX = b[0] - 0.3f, minZ = b[1] - 0.3f, maxX = b[2] + 0.3f, maxZ = b[3] + 0.3f;
            if (p.x > minX && p.x < maxX && p.z > minZ && p.z < maxZ) {
                // выталкиваем к ближайшей грани
                float o1 = p.x - minX, o2 = maxX - p.x, o3 = p.z - minZ, o4 = maxZ - p.z;
                float min = Math.min(Math.min(o1, o2), Math.min(o3, o4));
                // If p.x is 0.1 inside minX and farther from the other sides, o1 = 0.1 is the
                // smallest, so p.x snaps to minX.
                if (min == o1) p.x = minX;
                else if (min == o2) p.x = maxX;
                else if (min == o3) p.z = minZ;
                else p.z = maxZ;
            }
        }
    }

    float groundY() {
        if (inApt) return 12.4f;
        if (interior == 2) return inCabin() ? cabinY : stairFloor * 3f;
        if (interior == 1) return 0f;
        return World.height(pos.x, pos.z);
    }
}
