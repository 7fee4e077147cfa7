/*
 * Checks that a point in the panel block's second garage row is blocked, that each prism triangle
 * winds the same way as its stored normal, and that moving the camera shifts a fixed point's
 * shadow texel only by whole steps.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

class WorldTest {
    @Test
    void theSecondGarageRowOfThePanelBlockIsSolid() {
        World w = GameHarness.game().world;
        // panel block «2,1» is centred at (0, -100); its second row of garages stands at x 35 to 48.6, z 4
        assertTrue(w.blocked(42, -96, 0.3f));
    }

    @Test
    void prismSlopesFaceOutward() {
        Gl.Builder b = new Gl.Builder();
        b.prism(new Matrix4f(), 2, 2, 1);
        for (int t = 0; t < b.in; t += 3) {
            Vector3f[] p = new Vector3f[3];
            // Each vertex takes 11 floats in v: position at offsets 0 to 2 and normal at 3 to 5.
            for (int k = 0; k < 3; k++) { int o = b.idx[t + k] * 11; p[k] = new Vector3f(b.v[o], b.v[o + 1], b.v[o + 2]); }
            int o = b.idx[t] * 11;
            // The cross product of the two edges follows the triangle's winding, so a positive dot
            // with the normal means they agree.
            Vector3f face = new Vector3f(p[1]).sub(p[0]).cross(new Vector3f(p[2]).sub(p[0]));
            assertTrue(face.dot(b.v[o + 3], b.v[o + 4], b.v[o + 5]) > 0, "triangle " + t / 3 + " wound against its normal");
        }
    }

    @Test
    void shadowTexelsStayOnTheWorldWhenTheCameraMoves() {
        Vaibik g = GameHarness.game();
        g.applyTestMode("yard");
        float[] texel = new float[2];
        for (int i = 0; i < 2; i++) {
            g.pos.x += 0.0123f;
            GameHarness.frames(g, 1);
            texel[i] = (g.lightVP.transformProject(new Vector3f(5, 0, 5)).x + 1) / 2 * g.sm.size;
        }
        float shift = texel[1] - texel[0];
        // A shift of 3.01 texels passes, while a shift of 2.5 fails.
        assertEquals(0, shift - Math.round(shift), 0.02f, "a world point moved by a part of a shadow texel");
    }
}
