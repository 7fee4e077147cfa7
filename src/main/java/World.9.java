/*
 * Procedurally emits scenery geometry (cars, a shop, a kiosk and old houses) into a Gl.Builder,
 * and records gameplay points as it goes. The builder's color, emission and material settings
 * persist from one call to the next, so each setter applies to every shape until it is changed.
 * The building methods also register collision boxes and lights, and add door and kiosk positions
 * to the shared lists, offset by ox and oz.
 */
import java.util.ArrayList;
import java.util.Random;

import org.joml.Matrix4f;
import org.joml.Vector3f;

final class World {
  /**
   * Offsets added only to the positions stored in doors and kiosks; geometry, collision boxes and
   * lights use the un-offset cx and cz.
   */
  float ox, oz;

  static final class Door {
    final Vector3f out = new Vector3f();
    final Vector3f spawn = new Vector3f();
  }
  /**
   * Filled by shopExterior, one entry per call, so calling it twice for one shop adds duplicate
   * doors.
   */
  final ArrayList<Door> doors = new ArrayList<>();
  /**
   * Each entry is the standing spot 2.6 units toward -z from a kiosk centre, with ox/oz added.
   */
  final ArrayList<Vector3f> kiosks = new ArrayList<>();

  // car body parts (hull, cabin, window band, grille, wheels) in car-local
  // transform space: +x right, +y up, the nose points +z
  static void car(Gl.Builder b, Matrix4f xf, int color, boolean snowy, boolean lights) {
    // Unpacks color as 0xRRGGBB, e.g. 0xFF8000 gives 1, about 0.5 and 0; em(0) clears any emission
    // left over from earlier calls.
    b.em(0).color((color>>16&255)/255f,(color>>8&255)/255f,(color&255)/255f).mat(4);
    b.box(new Matrix4f(xf).translate(0, 0.62f, 0).scale(1.62f, 0.55f, 4.10f));
    b.box(new Matrix4f(xf).translate(0, 1.13f, -0.25f).scale(1.48f, 0.48f, 2.05f));
    b.color(0.03f, 0.04f, 0.07f).mat(4);
    b.box(new Matrix4f(xf).translate(0, 1.13f, -0.25f).scale(1.50f, 0.38f, 1.80f));
    b.box(new Matrix4f(xf).translate(0, 1.13f, -0.25f).scale(1.40f, 0.38f, 2.07f));
    b.color(0.75f, 0.75f, 0.78f).mat(4); // bumpers
    b.box(new Matrix4f(xf).translate(0, 0.45f, 2.08f).scale(1.66f, 0.12f, 0.10f));
    b.box(new Matrix4f(xf).translate(0, 0.45f, -2.08f).scale(1.66f, 0.12f, 0.10f));
    b.color(0.08f, 0.08f, 0.08f).mat(5) // dark grille under the nose
     .box(new Matrix4f(xf).translate(0, 0.66f, 2.06f).scale(0.8f, 0.2f, 0.04f));
    // four wheels
    for(int wx = -1; wx <= 1; wx+=2) for(int wz = -1; wz <= 1; wz+=2) {
      // Wheels sit at (±0.72, ±1.25); rotateZ by about 90 degrees lays the cylinder on its side,
      // and the -0.1 shift is half its 0.2 length along the rotated axis.
      b.color(0.03f, 0.03f, 0.03f).mat(5)
       .cyl(new Matrix4f(xf).translate(wx*0.72f, 0.31f, wz*1.25f).rotateZ(1.5708f)
           .translate(0, -0.1f, 0), 0.31f, 0.31f, 0.2f, 14, true);
    }
    // Headlamps always glow faintly at 0.3 when lights are off, so the fronts stay visible.
    float head = lights ? 9f : 0.3f;
    for(int s = -1; s <= 1; s+=2) {
      b.color(1, 0.92f, 0.75f).em(head).mat(0) // headlamps
       .cyl(new Matrix4f(xf).translate(s*0.55f, 0.66f, 2.05f).rotateX(1.5708f), 0.12f, 0.12f, 0.04f, 12, true);
      b.color(0.9f, 0.08f, 0.05f).em(lights ? 5f : 0.4f) // tail lamps
       .box(new Matrix4f(xf).translate(s*0.6f, 0.68f, -2.06f).scale(0.30f, 0.14f, 0.04f));
    }
    // Resets emission so the snow boxes and any later shapes from the caller do not inherit the
    // tail-lamp glow.
    b.em(0);
    if(snowy) {
      b.color(0.86f, 0.9f, 1f).mat(1); // snow on roof, hood and trunk
      b.box(new Matrix4f(xf).translate(0, 1.42f, -0.25f).scale(1.42f, 0.12f, 1.95f));
      b.box(new Matrix4f(xf).translate(0, 0.93f, 1.35f).scale(1.55f, 0.08f, 1.2f));
      b.box(new Matrix4f(xf).translate(0, 0.93f, -1.75f).scale(1.55f, 0.08f, 0.6f));
    }
  }

  // -- buildings -------------------------
  private void shopExterior(Gl.Builder b, float cx, float cz) {
    float w = 24f, d = 14f, h = 5f;
    // entrance in front of the storefront
    Door dr = new Door();
    // With d = 14, out lies 8.4 in front of the centre and spawn lies 9.6, so spawn is 1.2 further
    // from the wall than out.
    dr.out.set(cx+ox, 0, cz+oz-d/2-1.4f);
    dr.spawn.set(cx+ox, 0, cz+oz-d/2-2.6f);
    doors.add(dr);
    // Rotating by pi turns the local +z storefront to face world -z, which is why the door, boxes
    // and light use cz minus an offset.
    Matrix4f m = new Matrix4f().translate(cx, 0, cz).rotateY(3.1415927f);
    // Footprint as {x, z, rotation, half-width, half-depth}, in un-offset coordinates.
    addBox(new float[]{cx, cz, 0, w/2, d/2});
    b.em(0).color(0.85f,0.84f,0.80f).mat(5).box(new Matrix4f(m).translate(0, h/2, 0).scale(w, h, d));
    b.color(0.75f,0.06f,0.08f).mat(5) // red fascia (storefront faces local +z)
     .box(new Matrix4f(m).translate(0, h-0.6f, d/2+0.05f).scale(w+0.2f, 1.2f, 0.12f));
    b.color(0.12f,0.6f,0.22f) // green plinth
     .box(new Matrix4f(m).translate(0, 0.25f, d/2+0.05f).scale(w+0.2f, 0.5f, 0.12f));
    b.color(0.86f,0.9f,1f).mat(1).box(new Matrix4f(m).translate(0, h+0.1f, 0).scale(w+0.3f, 0.25f, d+0.3f));
    // four windows, posters in three of them (the middle slot is the door)
    for(int i = -2; i <= 2; i++) if(i != 0) {
      Matrix4f wm = new Matrix4f(m).translate(i*4.2f, 2.1f, d/2+0.02f);
      b.color(0.8f,0.95f,0.85f).em(2.6f).mat(0).box(new Matrix4f(wm).scale(3.6f, 2.6f, 0.05f));
      b.em(0).color(0.2f,0.2f,0.2f).mat(4).box(new Matrix4f(wm).translate(0,0,0.04f).scale(0.06f, 2.6f, 0.06f));
      // The -2 slot still picks an art value, but the i != -2 test below means no poster is drawn
      // there.
      int[] art = i == -1 ? Atlas.POSTER_PRYANIK : i == 1 ? Atlas.POSTER_SALE
              : i == 2 ? Atlas.POSTER_CAT : Atlas.POSTER_SALE;
      if(i != -2) b.tquad(new Matrix4f(wm).translate(-0.85f,-0.1f,0.06f).scale(1.4f,1.4f,1f), art, 1.6f);
    }
    b.color(0.65f,0.95f,0.8f).em(1.8f).mat(0).box(new Matrix4f(m).translate(0, 1.3f, d/2+0.03f).scale(2.2f, 2.6f, 0.05f));
    b.em(0).color(0.15f,0.15f,0.15f).mat(4).box(new Matrix4f(m).translate(0, 1.3f, d/2+0.07f).scale(0.06f, 2.6f, 0.06f));
    b.box(new Matrix4f(m).translate(0, 2.65f, d/2+0.07f).scale(2.4f, 0.1f, 0.08f));
    b.tquad(new Matrix4f(m).translate(0, h-0.6f, d/2+0.13f).scale(9.6f, 2.4f, 1f), Atlas.SHOP_SIGN, 3.2f);
    b.color(0.6f,0.62f,0.66f).mat(4);
    // After the pi rotation, local x -8.5, -8.2 and -7.9 land at world cx+8.5, cx+8.2 and cx+7.9,
    // which the collision box centred at cx+8.2 with half-width 0.7 covers.
    for(int i = 0; i < 3; i++) b.box(new Matrix4f(m).translate(-8.5f + i*0.3f, 0.6f, d/2+1f).scale(0.6f, 0.7f, 0.9f));
    // collision box for the grey boxes out front, and a light over the entrance
    addBox(new float[]{cx+8.2f, cz-d/2-1f, 0, 0.7f, 0.5f});
    addLight(new float[]{cx, 2.6f, cz-d/2-2f, 0.7f, 1f, 0.80f, 10f, 12f});
  }

  private void kioskBuild(Gl.Builder b, float cx, float cz) {
    // The hatch faces world -z because of the same pi rotation, and 2.6 clears the box's 1.6
    // half-depth.
    kiosks.add(new Vector3f(cx+ox, 0, cz+oz-2.6f)); // spot in front of the hatch
    Matrix4f m = new Matrix4f().translate(cx, 0, cz).rotateY(3.1415927f);
    addBox(new float[]{cx, cz, 0, 2.2f, 1.6f});
    b.em(0).color(0.85f,0.75f,0.55f).mat(5).box(new Matrix4f(m).translate(0, 1.4f, 0).scale(4f, 2.8f, 3f));
    b.color(1f,0.7f,0.35f).em(3f).mat(0).box(new Matrix4f(m).translate(0.4f, 1.5f, 1.52f).scale(2.2f, 1.2f, 0.04f));
    b.em(0).color(0.4f,0.4f,0.42f).mat(4).box(new Matrix4f(m).translate(0.4f, 0.85f, 1.75f).scale(2.4f, 0.06f, 0.5f));
    b.tquad(new Matrix4f(m).translate(0, 3.25f, 1.55f).scale(4.2f, 1.05f, 1f), Atlas.KIOSK_SIGN, 2.5f);
    b.tquad(new Matrix4f(m).translate(-1.45f, 1.6f, 1.53f).scale(1f, 0.5f, 1f), Atlas.KIOSK_MENU, 1.2f);
    b.color(0.3f,0.12f,0.08f).mat(5).box(new Matrix4f(m).translate(0, 2.85f, 0.2f).scale(4.3f, 0.12f, 3.6f));
    b.color(0.86f,0.9f,1f).mat(1).box(new Matrix4f(m).translate(0, 2.95f, 0.2f).scale(4.2f, 0.1f, 3.5f));
    addLight(new float[]{cx, 2f, cz-2.5f, 1f, 0.6f, 0.3f, 6f, 9f});
  }

  private void oldHouse(Gl.Builder b, float cx, float cz, float ry, Random rng) {
    float w = 16, d = 10, h = 7.5f; // two stories
    // Unlike the shop and kiosk, the house base follows height(cx, cz) and turns by ry, which
    // addBox also receives.
    Matrix4f m = new Matrix4f().translate(cx, height(cx, cz), cz).rotateY(ry);
    addBox(new float[]{cx, cz, ry, w/2, d/2});
    float[][] palettes = {
        {0.72f,0.60f,0.42f}, {0.55f,0.62f,0.66f}, {0.70f,0.45f,0.40f}, {0.62f,0.66f,0.50f}};
    // Only the shared rng decides the wall colour, so the same seed and call order repeat the same
    // houses.
    float[] c = palettes[rng.nextInt(palettes.length)];
    b.em(0).color(c[0], c[1], c[2]).mat(5).box(new Matrix4f(m).translate(0, h/2, 0).scale(w, h, d));
    b.color(0.9f,0.88f,0.82f).box(new Matrix4f(m).translate(0, 3.6f, d/2+0.05f).scale(w+0.1f, 0.25f, 0.15f));
    b.box(new Matrix4f(m).translate(0, h-0.2f, d/2+0.1f).scale(w+0.4f, 0.4f, 0.3f)); // cornice
    b.color(0.25f,0.27f,0.3f).mat(4).prism(new Matrix4f(m).translate(0, h, 0), w+0.5f, d+0.6f, 3.0f);
    // The snow prism sits 0.1 higher and a little wider than the roof so it covers it instead of
    // overlapping it.
    b.color(0.86f,0.9f,1f).mat(1).prism(new Matrix4f(m).translate(0, h+0.1f, 0), w+0.6f, d+0.7f, 3.05f);
    for(int row = 0; row < 2; row++) {
      for(int col = 0; col < 5; col++) {
        // Five columns at x = -6, -3, 0, 3 and 6 on two floors at heights 1.9 and 5.3.
        Matrix4f wm = new Matrix4f(m).translate(-6+col*3, 1.9f+row*3.4f, d/2+0.01f);
        window(b, wm, 1.1f, 1.8f, rng, false);
        b.color(0.9f,0.88f,0.82f).mat(5).em(0)
         .sphere(new Matrix4f(wm).translate(0,1.0f,0).scale(0.75f,0.35f,0.08f),12,6); // lintel over the window
      }
    }
  }

}
