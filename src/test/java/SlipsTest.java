/*
 * Three separate checks on the shared game. A tap on the bank icon must open its app and draw its
 * card. The pc windows opened with 8 and 9 must carry their own titles. The world's grove cat
 * areas must lie away from the home yard.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SlipsTest {
    @Test
    void tappingTheBankIconOpensTheBankScreen() {
        Vaibik g = GameHarness.game();
        g.applyTestMode("apps");
        GameHarness.frames(g, 2);
        Ui u = g.ui;
        // the launcher's icon grid as Phone.home lays it out under Ui.fit(880)
        float s = GameHarness.scale(g, 880), w = 410 * s, h = 840 * s;
        float sx = u.W - w - 90 * s + 14 * s, sy = u.H / 2f - h / 2f + 14 * s, sw = w - 28 * s;
        float iz = 62 * s, gap = (sw - 4 * iz) / 5f;
        // Taps the third icon of the top row, 222 units below the screen's top.
        GameHarness.click(g, sx + gap + 2 * (iz + gap) + iz / 2, sy + 222 * s + iz / 2);
        GameHarness.frames(g, 1);
        assertEquals("ВайбБанк", g.phone.app);
        // the card's lower left corner: purple, where a screen with no app stays black
        int px = g.uiImg.getRGB((int) (sx + 30 * s), (int) (sy + 310 * s));
        // The low byte of the ARGB pixel is its blue channel, which is expected above 40 on the
        // card.
        assertTrue((px & 0xFF) > 40, "bank card drawn, pixel " + Integer.toHexString(px));
    }

    @Test
    void recycleBinAndThisComputerOpenTheirOwnFolders() {
        Vaibik g = GameHarness.game();
        g.pc.open(8);
        g.pc.open(9);
        assertEquals("Корзина", g.pc.title(g.pc.wins.get(g.pc.wins.size() - 2)));
        assertEquals("Этот компьютер", g.pc.title(g.pc.wins.get(g.pc.wins.size() - 1)));
    }

    @Test
    void groveCatAreasLieInTheirGroves() {
        Vaibik g = GameHarness.game();
        int groves = 0;
        for (float[] a : g.world.floppaAreas) {
            if (a[2] - a[0] != 80) continue;        // grove areas are 80 m across
            groves++;
            // An area whose two coordinate sums are near zero is centred on the origin, which is
            // taken here as the home yard.
            assertFalse(Math.abs(a[0] + a[2]) < 1 && Math.abs(a[1] + a[3]) < 1, "grove cat area around the home yard");
        }
        assertTrue(groves >= 5);
    }
}
