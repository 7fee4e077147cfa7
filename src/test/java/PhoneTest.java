/*
 * Taps the phone calculator's keypad on the shared game and expects 2,5 on its display.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class PhoneTest {
    @Test
    void theCalculatorStartsANewNumberAtTheComma() {
        Vaibik g = GameHarness.game();
        g.applyTestMode("apps");
        g.phone.app = "Калькулятор";
        GameHarness.frames(g, 2);
        // the keypad as Phone.calcApp lays it out on the screen under Ui.fit(880)
        float s = GameHarness.scale(g, 880), w = 410 * s, h = 840 * s;
        float sx = g.ui.W - w - 90 * s + 14 * s, sy = g.ui.H / 2f - h / 2f + 14 * s, bw = (w - 28 * s - 50 * s) / 4;
        // Each pair is a keypad row and column; rows start 290 units below the screen's top.
        for (int[] k : new int[][] {{3, 1}, {3, 3}, {4, 2}, {2, 1}, {4, 3}})    // 2 + , 5 =
            GameHarness.click(g, sx + 10 * s + k[1] * (bw + 10 * s) + bw / 2, sy + 290 * s + k[0] * (bw + 8 * s) + bw / 2);
        assertEquals("2,5", g.phone.cDisp);
    }
}
