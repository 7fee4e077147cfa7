/*
 * Checks that main with --icon writes a 256×256 PNG to the given path. It also checks that a newly
 * started game, after three frames, is on the main menu with menuPick 0 and story mode 0.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;

class GameStartTest {
    @Test
    void iconOptionWritesA256PixelPng() throws Exception {
        File out = File.createTempFile("vaibik-icon", ".png");
        Vaibik.main(new String[] {"--icon", out.getPath()});
        BufferedImage img = ImageIO.read(out);
        assertEquals(256, img.getWidth());
        assertEquals(256, img.getHeight());
    }

    @Test
    void startsOnTheMainMenu() {
        Vaibik g = GameHarness.start();
        GameHarness.frames(g, 3);
        assertEquals(Vaibik.State.MENU, g.state);
        assertEquals(0, g.ui.menuPick);
        assertEquals(0, g.story.mode);
    }
}
