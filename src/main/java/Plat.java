/*
 * Fixed desktop settings: GLSL 3.30 core header, snow count, 4096 shadow map, SSAO on, UI scale 1.
 * The sample count comes from VAIBIK_MSAA, and the save and picture locations sit under the user's
 * home folder. uploadUi streams a packed pixel array into an existing texture through a reused
 * pixel unpack buffer.
 */
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import org.lwjgl.opengl.GL33C;

// Desktop platform settings and helpers.
final class Plat {
    private Plat() {}

    static final boolean MOBILE = false;

    static String glslHeader() { return "#version 330 core\n"; }
    static int snowCount() { return 26000; }
    /**
     * The variable is parsed as a plain integer; a value that is not one makes parseInt throw.
     */
    static int msaa() { String e = System.getenv("VAIBIK_MSAA"); return e != null ? Integer.parseInt(e) : 4; } // default 4x
    static int shadowSize() { return 4096; }
    static boolean ssao() { return true; }

    static float uiScale() { return 1f; }
    static File saveFile() { return new File(System.getProperty("user.home"), ".vaibik/story.sav"); }
    static File pictures() { return new File(System.getProperty("user.home"), "Pictures/Vaibik"); }
    static void quit() {}

    // UI texture upload through a pixel unpack buffer; falls back to a direct upload from buf
    // when the buffer cannot be mapped.
    private static int pbo; private static long pboSize;
    static void uploadUi(BufferedImage img, int[] px, IntBuffer buf, int tex, int w, int h) {
        // Computed in long to avoid int overflow; 1920×1080 needs 8,294,400 bytes.
        long need = (long) w * h * 4;
        if (pbo == 0 || pboSize != need) { if (pbo == 0) pbo = GL33C.glGenBuffers(); pboSize = need; }
        GL33C.glBindBuffer(GL33C.GL_PIXEL_UNPACK_BUFFER, pbo);
        // Storage is respecified on every call, so it always matches need whatever pboSize held
        // before.
        GL33C.glBufferData(GL33C.GL_PIXEL_UNPACK_BUFFER, need, GL33C.GL_STREAM_DRAW);
        ByteBuffer mb = GL33C.glMapBufferRange(GL33C.GL_PIXEL_UNPACK_BUFFER, 0, need,
                GL33C.GL_MAP_WRITE_BIT | GL33C.GL_MAP_INVALIDATE_BUFFER_BIT);
        if (mb != null) {
            // px must hold at least w·h ints, one per pixel, which BGRA with
            // UNSIGNED_INT_8_8_8_8_REV reads as a single packed value.
            mb.order(ByteOrder.nativeOrder()).asIntBuffer().put(px, 0, w * h);
            GL33C.glUnmapBuffer(GL33C.GL_PIXEL_UNPACK_BUFFER);
            GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, tex);
            GL33C.glPixelStorei(GL33C.GL_UNPACK_ALIGNMENT, 4);
            // With an unpack buffer bound, the final 0L is an offset into that buffer rather than
            // a client pointer.
            GL33C.glTexSubImage2D(GL33C.GL_TEXTURE_2D, 0, 0, 0, w, h, GL33C.GL_BGRA, GL33C.GL_UNSIGNED_INT_8_8_8_8_REV, 0L);
            // Unbinding makes later pixel uploads read client memory again.
            GL33C.glBindBuffer(GL33C.GL_PIXEL_UNPACK_BUFFER, 0);
        } else {   // mapping unavailable: synchronous fallback
            GL33C.glBindBuffer(GL33C.GL_PIXEL_UNPACK_BUFFER, 0);
            // buf needs capacity for all of px; flip sets its limit to the pixels just written.
            buf.clear(); buf.put(px).flip();
            GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, tex);
            GL33C.glPixelStorei(GL33C.GL_UNPACK_ALIGNMENT, 4);
            GL33C.glTexSubImage2D(GL33C.GL_TEXTURE_2D, 0, 0, 0, w, h, GL33C.GL_BGRA, GL33C.GL_UNSIGNED_INT_8_8_8_8_REV, buf);
        }
    }
}
