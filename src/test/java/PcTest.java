/*
 * Opens windows on the shared game's pc field and checks two things. A click on a pinned
 * start-menu tile lying over a maximised window must open that tile's app on top and close the
 * menu. Typed characters must build calc as a comma-decimal number.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class PcTest {
    @Test
    void aStartMenuTileOverAWindowOpensItsApp() {
        Vaibik g = GameHarness.game();
        g.applyTestMode("pc");
        Pc pc = g.pc;
        pc.wins.clear();
        pc.open(3);                                    // Калькулятор, maximised under the menu
        pc.wins.get(0).max = true;
        pc.startOpen = true;
        GameHarness.frames(g, 2);
        Ui u = g.ui;
        float s = GameHarness.scale(g, 1080);
        // tile 4 of the pinned grid, «Блокнот», as startMenu lays it out
        GameHarness.click(g, u.W / 2f - 320 * s + 40 * s + 4 * 94 * s + 44 * s, u.H - 750 * s + 124 * s + 42 * s);
        assertEquals(2, pc.wins.get(pc.wins.size() - 1).app);
        assertFalse(pc.startOpen);
        assertEquals("0", pc.calc);
    }

    @Test
    void theCalculatorStartsANewNumberAtTheCommaAndShowsBigResults() {
        Pc pc = GameHarness.game().pc;
        pc.startOpen = false;
        pc.wins.clear();
        pc.open(3);
        for (char c : "2+,5=".toCharArray()) pc.onChar(c);
        assertEquals("2,5", pc.calc);
        for (char c : "99999999*99999999=".toCharArray()) pc.onChar(c);
        // The comma is swapped for a dot before parsing; the product is near 1e16, hence the
        // tolerance of 1e3.
        assertEquals(99999999.0 * 99999999.0, Double.parseDouble(pc.calc.replace(',', '.')), 1e3);
    }
}
