/*
 * Район 64: the night-city game on the PC, a sibling of VaibCraft. Screen 0 is its menu, 1 play,
 * 2 pause, 3 the full map. GL objects are made in init(), never in the constructor.
 */
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3f;

final class City {

    /** Клетка площади на сетке кварталов по 56 м. */
    static final int[] PLAZA = {0, 0};

    /** Машина города; x, z — её настоящее положение. */
    static final class Car {
        int ai;                          // 4 — свободная машина, в которую можно сесть
        float x, z;
    }

    int screen = 0;                      // 0 меню, 1 игра, 2 пауза, 3 карта
    final ArrayList<Car> cars = new ArrayList<>();
    Car car;                             // машина игрока, null — пешком
    final Vector3f pos = new Vector3f();
    final List<String[]> dlg = new ArrayList<>();
    int stars, mission;

    void init() {}
    void startGame(boolean fresh) { screen = 1; }
    void update(float dt, boolean fwd, boolean left, boolean back, boolean right, boolean run, boolean brake,
                float mdx, float mdy, float sens, float tx, float tz, Synth ss) {}
    void render(int W, int H, float time) {}
    boolean drawUi(Graphics2D g, Ui ui, Synth ss) { return false; }
    boolean dialogOpen() { return !dlg.isEmpty(); }
    void advanceDialog() { if (!dlg.isEmpty()) dlg.remove(0); }
    void actionEnter() {}
    void toggleTaxi() {}
    void horn() {}
    void radio() {}
    void tryStartMission() {}
}
