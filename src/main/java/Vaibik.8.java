/*
 * Renders one frame of a night-time 3D scene with OpenGL and then draws the 2D interface over it.
 * The method first places the camera. In the menu and character-select states it orbits a fixed
 * spot; otherwise it follows the player, either first-person or third-person with collision. It
 * then gathers the nearest point lights into flat uniform arrays and redraws the moon shadow map.
 * Next it draws the sky, a depth pre-pass, the lit world, orbs and snow into a multisampled
 * target, resolves that target, and runs ambient occlusion and a three-level downsample and blur
 * chain. Last, it paints the UI into a BufferedImage, uploads it, and calls finalPass. The fields
 * are the camera, light and render-target state that these steps share across frames.
 */
import static org.lwjgl.opengl.GL33C.*;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BiConsumer;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class Vaibik {

  /**
   * MENU and CHARSEL use the orbiting camera in render; GAME, PAUSE and SETTINGS all take the
   * player-camera branch.
   */
  enum State { MENU, GAME, PAUSE, SETTINGS, CHARSEL }
  State state = State.MENU;

  int W, H;
  float time;
  /**
   * Scales how many snow points are drawn: at 0.6, 0.6 × 1.67 ≈ 1.002 is clamped to 1, so every
   * particle is drawn unless gfx is 0.
   */
  float snowK = 0.6f;
  /**
   * Raises the sky aurora strength (0.12 + 2.5 × boost) and shifts the scene sky colour toward red
   * and blue.
   */
  float auroraBoost = 0f;
  boolean inside;
  boolean takePhoto;
  boolean[] orbTaken;
  final Shop shop = new Shop();
  final World world = new World();
  final Npc npc = new Npc();
  /**
   * Quality level 0 to 2: 2 enables SSAO and shadow updates on every mobile frame, while 0 cuts
   * snow to 45 %.
   */
  int gfx = 2;

  /**
   * Fixed seed; in render it only drives the small lift-cabin camera shake.
   */
  final Random rnd = new Random(42L);
  Ui ui;
  final Vector3f pos = new Vector3f();
  /**
   * With look = (sin yaw·cos pitch, sin pitch, cos yaw·cos pitch), a yaw of π faces along −z.
   */
  float yaw = 3.1415927f;
  float pitch = -0.05f;
  float jumpY;
  float bobPhase;
  float speedNow;
  final Vector3f camPos = new Vector3f();
  final Vector3f camTarget = new Vector3f();
  final Matrix4f proj = new Matrix4f();
  final Matrix4f view = new Matrix4f();
  final Matrix4f vp = new Matrix4f();
  final Matrix4f lightVP = new Matrix4f();
  final Vector3f moonDir = new Vector3f(-0.45f, 0.62f, -0.64f).normalize();
  Gl.Shader pre, scene, shadow, sky, snowSh, down, ssao;
  Gl.DepthTarget depthT;
  Gl.Target aoT, aoT2;
  int ride;
  /**
   * 0 means outdoors; 1 and 2 pick the indoor light list and the third-person collision box, and 2
   * also adds the cabin light and the blinking lights.
   */
  int interior;
  boolean inApt;
  boolean pcOpen;
  boolean craftActive;
  boolean thirdPerson;
  boolean flashlight;
  int liftTarget;
  float cabinY;
  float liftDoor;
  Gl.MsTarget ms; Gl.Target hdr, b1, b1t, b2, b2t, b3, b3t;
  Gl.ShadowMap sm;
  int emptyVao, snowVao, snowCount;

  int uiTex = 0;
  int atlasTex, trailTex;
  BufferedImage uiImg;
  int[] uiPix; IntBuffer uiBuf;
  int frame;
  boolean mobile;

  final Vector3f rideEye = new Vector3f();

  /**
   * Room for 12 lights: lpos and lcol hold three floats per light and lrad one, matching the
   * desktop cap on nLights.
   */
  final float[] lpos = new float[36], lcol = new float[36], lrad = new float[12];
  int nLights;
  static final boolean PROF = System.getenv("VAIBIK_PROF") != null;
  /**
   * Eight timing slots, which the report at the end of render averages over 120 frames and then
   * clears.
   */
  final double[] profAcc = new double[8]; long profT; long profT0; int profN; int profC0;

  void render(float dt) {
    // glFinish drains earlier GPU work so the timer starts from an idle pipeline.
    if (PROF) {
      glFinish();
      profT = System.nanoTime();
    }
    // The PC and crafting screens replace the whole 3D frame.
    if (pcOpen || craftActive) {
      renderPc(dt);
      return;
    }
    if (state == State.MENU || state == State.CHARSEL) {
      // The angle swings between about −0.10 and 0.80 rad, keeping the camera 4.6 units from
      // catSpot.
      float ang = 0.35f + (float) Math.sin(time * 0.07) * 0.45f;
      Vector3f cs = world.catSpot;
      camPos.set(cs.x + (float) Math.sin(ang) * 4.6f, 1.35f + (float) Math.sin(time * 0.11) * 0.25f,
          cs.z + (float) Math.cos(ang) * 4.6f);
      Vector3f fwd = new Vector3f((float) Math.cos(ang), 0f, -(float) Math.sin(ang));
      // fwd is perpendicular to the camera offset (sin, cos), so the target sits 1.6 units to one
      // side of the spot at head height, not on it.
      camTarget.set(cs).add(0, 1.15f, 0).sub(fwd.mul(1.6f));
    } else {
      // Bob height reaches full strength at speed 2.3, so at 1.15 it is half (0.0175). The
      // sideways sway runs at half the bob frequency.
      float bob = (float) Math.sin(bobPhase * Math.PI) * 0.035f * Math.min(1f, speedNow / 2.3f);
      float side = (float) Math.cos(bobPhase * Math.PI * 0.5) * 0.02f * Math.min(1f, speedNow / 2.3f);
      Vector3f rt = new Vector3f((float) Math.cos(yaw), 0f, -(float) Math.sin(yaw));
      camPos.set(pos).add(0, eye() + jumpY + bob, 0).add(rt.mul(side));
      // Riding overrides the walking eye position entirely.
      if (ride != 0) camPos.set(rideEye);
      if (thirdPerson && ride == 0) {
        Vector3f head = new Vector3f(pos).add(0, eye() + jumpY, 0);
        // dir is the reverse of the look vector, tilted up by 0.25 before normalising, so the
        // camera sits behind and above the head.
        Vector3f dir = new Vector3f(-(float) (Math.sin(yaw) * Math.cos(pitch)),
            -(float) Math.sin(pitch) + 0.25f,
            -(float) (Math.cos(yaw) * Math.cos(pitch))).normalize();
        float maxT = (inside || inApt) ? 2.0f : 3.4f;
        // Marches 20 equal steps toward maxT. On the first blocked step it backs off to the
        // previous step, with a floor of 0.5. Example: maxT 3.4 with a hit at i = 5 gives 3.4 ×
        // 4/20 = 0.68.
        for (int i = 1; i <= 20; i++) {
          Vector3f t = new Vector3f(dir).mul(maxT * i / 20f).add(head);
          boolean hit;
          // Each interior uses its own fixed box; outdoors, only points below 16.5 are tested
          // against world.blocked.
          if (inApt) hit = t.x < 15.2f || t.x > 20.8f || t.z < -32.5f || t.z > -21.5f;
          else if (interior == 2) hit = Math.abs(t.x) > 2.7f || t.z > 2602.7f || t.z < 2597.3f;
          else if (interior == 1) hit = Math.abs(t.x) > 12.7f || Math.abs(t.z - 2000f) > 8.7f;
          else hit = t.y < 16.5f && world.blocked(t.x, t.z, 0.2f);
          if (hit) { maxT = Math.max(0.5f, maxT * (i - 1) / 20f); break; }
        }
        camPos.set(dir).mul(maxT).add(head);
        // The target lies one unit in front of the head, opposite dir.
        camTarget.set(head).add(new Vector3f(dir).mul(-1f));
      }
      // Shakes only while the door is shut and the cabin is more than 0.01 from its target height,
      // which is 3 units per floor.
      if (inCabin() && liftDoor == 0f && Math.abs(cabinY - liftTarget * 3f) > 0.01f) {
        camPos.add((rnd.nextFloat() - 0.5f) * 0.006f, (rnd.nextFloat() - 0.5f) * 0.008f, 0);
      }
      // On the rink the walking bob is replaced by a slow 0.01 sway.
      if (ride == 0 && !inside && World.onRink(pos.x, pos.z)) {
        camPos.y = pos.y + eye() + 0.05f + (float) Math.sin(time * 2.2) * 0.01f;
      }
      Vector3f look = new Vector3f((float) (Math.sin(yaw) * Math.cos(pitch)),
          (float) Math.sin(pitch), (float) (Math.cos(yaw) * Math.cos(pitch)));
      // In third person camTarget was already set from the head, so it is only recomputed for
      // first person or riding.
      if (!thirdPerson || ride != 0) camTarget.set(camPos).add(look);
    }

    // The field of view is 50° only in MENU; CHARSEL uses the game's 72°.
    proj.setPerspective((float) Math.toRadians(state == State.MENU ? 50 : 72), W / (float) H, 0.05f, 900f);
    view.setLookAt(camPos, camTarget, new Vector3f(0, 1, 0));
    proj.mul(view, vp);

    List<float[]> lights;
    // Outdoors, only lights within 140 units horizontally are considered.
    if (interior == 0) {
      lights = new ArrayList<>(64);
      for (float[] l : world.lightsOut) {
        float dx = l[0] - camPos.x, dz = l[2] - camPos.z;
        if (dx * dx + dz * dz < 140f * 140f) lights.add(l);
      }
    } else {
      // Copies the list so the sorting and inserting below never reorder the world's own lists.
      lights = new ArrayList<>(interior == 1 ? world.lightsIn : world.lightsStair);
    }
    if (interior == 2) {
      lights.sort((a, b) -> Float.compare(camPos.distanceSquared(a[0], a[1], a[2]), camPos.distanceSquared(b[0], b[1], b[2])));
      // The light layout is x, y, z, r, g, b, intensity, radius. This cabin light follows cabinY
      // and is put first, so the cap cannot drop it.
      float[] bl = { 0, cabinY + 2.1f, 2596.2f, 1.0f, 0.85f, 0.6f, 2.5f, 4.0f };
      lights.add(0, bl);
    }
    if (!inside) {
      // Keeps the 9 nearest lights and adds headlight lights for up to three nearest cars, placed
      // 4.2 units ahead at height 0.9.
      lights.sort((a, b) -> Float.compare(camPos.distanceSquared(a[0], a[1], a[2]), camPos.distanceSquared(b[0], b[1], b[2])));
      List<Npc.Car> cs = new ArrayList<>(npc.cars);
      cs.sort((a, b) -> Float.compare(camPos.distanceSquared(a.pos), camPos.distanceSquared(b.pos)));
      List<float[]> rpl = new ArrayList<>(lights.subList(0, Math.min(lights.size(), 9)));
      for (int i = 0; i < 3 && i < cs.size(); i++) {
        Npc.Car c = cs.get(i);
        // The cars are sorted by distance, so the first car beyond 70 ends the loop.
        if (c.pos.distance(camPos) > 70f) break;
        float dx = (float) Math.sin(c.yaw), dz = (float) Math.cos(c.yaw);
        rpl.add(new float[] { c.pos.x + dx * 4.2f, 0.9f, c.pos.z + dz * 4.2f, 1.0f, 0.86f, 0.62f, 14.0f, 13.0f });
      }
      lights = rpl;
    }
    if (flashlight && state == State.GAME) {
      Vector3f fd = new Vector3f(camTarget).sub(camPos).normalize();
      // The flashlight also goes to the front so it always survives the light cap.
      lights.add(0, new float[] { camPos.x + fd.x * 2.2f, camPos.y + fd.y * 2.2f - 0.2f, camPos.z + fd.z * 2.2f,
          1.0f, 0.95f, 0.85f, 16.0f, 15.0f });
    }
    // The cap is 12 on desktop; on mobile it is 8, 6 or 4 for gfx 2, 1 or 0.
    nLights = Math.min(mobile ? (gfx == 2 ? 8 : gfx == 1 ? 6 : 4) : 12, lights.size());
    for (int i = 0; i < nLights; i++) {
      float[] l = lights.get(i);
      // Outdoor lights flicker by at most ±4 %.
      float flick = inside ? 1f : 1f + 0.04f * (float) Math.sin(time * 3f + l[0]) * (float) Math.sin(time * 7.3 + l[2]);
      // In interior 2, low (y < 3) and strong (intensity > 4) lights drop to 0.15 whenever the two
      // sines sum past 1.4.
      if (interior == 2 && l[1] < 3f && l[6] > 4f)
        flick = (Math.sin(time * 23f) + Math.sin(time * 7.7) > 1.4) ? 0.15f : 1.0f;
      lpos[i*3] = l[0]; lpos[i*3+1] = l[1]; lpos[i*3+2] = l[2];
      // Colour is premultiplied by intensity and flicker, so the shaders receive only colour and
      // radius.
      lcol[i*3] = l[3]*l[6]*flick; lcol[i*3+1] = l[4]*l[6]*flick; lcol[i*3+2] = l[5]*l[6]*flick;
      lrad[i] = l[7];
    }

    // On mobile below gfx 2 the shadow map is redrawn on even frames only; odd frames reuse the
    // previous lightVP.
    if (!mobile || gfx >= 2 || (frame & 1) == 0) {
      Vector3f center = new Vector3f(camPos.x, 0, camPos.z);
      // The shadow box half-size is 16 indoors and 34 outdoors; the light eye sits 90 units along
      // moonDir from the ground point under the camera.
      float sz = inside ? 16f : 34f;
      Matrix4f lv = new Matrix4f().setLookAt(new Vector3f(moonDir).mul(90f).add(center), center, new Vector3f(0, 1, 0));
      // tw is the world size of one shadow texel; for example, with sz 34 and a 2048 map it is
      // 68/2048 ≈ 0.033.
      float tw = 2f * sz / sm.size;
      // snap the light-space origin to whole shadow texels so the shadows do not shimmer
      Vector3f lc = lv.transformPosition(new Vector3f(center));
      // Keeps only the fraction of a texel past the grid, and the ortho bounds are shifted by that
      // amount.
      lc.x -= (float) Math.floor(lc.x / tw) * tw;
      lc.y -= (float) Math.floor(lc.y / tw) * tw;
      Matrix4f lp = new Matrix4f().setOrtho(-sz - lc.x, sz - lc.x, -sz - lc.y, sz - lc.y, 10f, 220f);
      lp.mul(lv, lightVP);
      glBindFramebuffer(GL_FRAMEBUFFER, sm.fbo);
      glViewport(0, 0, sm.size, sm.size);
      glClear(GL_DEPTH_BUFFER_BIT);
      glEnable(GL_DEPTH_TEST); glDisable(GL_CULL_FACE); glDisable(GL_BLEND);
      // Depth bias against self-shadowing, applied only while filling the shadow map.
      glEnable(GL_POLYGON_OFFSET_FILL);
      glPolygonOffset(1.5f, 3.0f);
      shadow.use();
      shadow.set("uLightVP", lightVP);
      prof(0);
      int d0 = Gl.Mesh.calls; long t0 = Gl.Mesh.tris;
      drawWorld((mesh, model) -> { shadow.set("uModel", model); mesh.draw(); }, true);
      glDisable(GL_POLYGON_OFFSET_FILL);
      if (PROF && profN % 120 == 0) System.out.println("PROF shadow draws=" + (Gl.Mesh.calls - d0) + " tris=" + (Gl.Mesh.tris - t0));
    }

    int d0 = Gl.Mesh.calls; long t0 = Gl.Mesh.tris;
    profC0 = d0; profT0 = t0;
    prof(1);
    ms.bind();
    glClearColor(0, 0, 0, 1);
    glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
    Vector3f fogCol = inside ? new Vector3f(0.25f, 0.25f, 0.26f) : new Vector3f(0.085f, 0.058f, 0.085f);
    // Holding 10 or more crystals adds a fixed 0.8 to the aurora strength.
    float aur = 0.12f + auroraBoost * 2.5f + (shop.crystals >= 10 ? 0.8f : 0f);

    if (!inside) {
      // The sky is one full-screen triangle drawn with no depth test or depth write, so the world
      // drawn afterward covers it.
      glDisable(GL_DEPTH_TEST); glDepthMask(false);
      sky.use();
      sky.set("uInvVP", new Matrix4f(vp).invert());
      sky.set("uCam", camPos); sky.set("uMoonDir", moonDir); sky.set("uFogCol", fogCol);
      sky.set("uTime", time); sky.set("uAurora", aur);
      glBindVertexArray(emptyVao); glDrawArrays(GL_TRIANGLES, 0, 3);
      glDepthMask(true); glEnable(GL_DEPTH_TEST);
    }

    // Desktop-only depth pre-pass with colour writes off. LEQUAL then lets the lit pass match the
    // depths it has already written.
    if (!mobile) {
      pre.use();
      pre.set("uVP", vp); pre.set("uLightVP", lightVP);
      glActiveTexture(GL_TEXTURE2); glBindTexture(GL_TEXTURE_2D, atlasTex);
      pre.set("uAtlas", 2);
      glColorMask(false, false, false, false);
      drawWorld((mesh, model) -> { pre.set("uModel", model); mesh.draw(); }, false);
      glColorMask(true, true, true, true);
      glDepthFunc(GL_LEQUAL);
    }

    scene.use();
    scene.set("uVP", vp); scene.set("uLightVP", lightVP); scene.set("uCam", camPos);
    scene.set("uMoonDir", moonDir);
    scene.set("uMoonCol", inside ? new Vector3f(0) : new Vector3f(0.34f, 0.40f, 0.66f));
    scene.set("uSkyCol", interior == 2 ? new Vector3f(0.07f, 0.075f, 0.07f)
        : inside ? new Vector3f(0.26f, 0.26f, 0.28f)
        : new Vector3f(0.06f, 0.06f, 0.13f).add(0.02f * auroraBoost, 0, 0.04f * auroraBoost));
    scene.set("uGndCol", interior == 2 ? new Vector3f(0.035f, 0.03f, 0.03f)
        : inside ? new Vector3f(0.12f, 0.115f, 0.11f) : new Vector3f(0.045f, 0.035f, 0.07f));
    scene.set("uFogCol", fogCol);
    scene.set("uFogD", inside ? 0.004f : 0.0085f);
    scene.set("uTime", time); scene.set("uEmBoost", 1f);
    scene.set("uShTexel", 1f / sm.size);
    scene.set("uScatter", inside ? 0f : 0.0045f);
    scene.set("uAmbK", 1.0f);
    scene.set("uTrailInfo", 0f, 0f, 600f);
    // Only the first nLights entries of the arrays are meaningful; the rest may hold data left
    // from earlier frames.
    scene.set("uNumL", nLights); scene.set3v("uLPos", lpos); scene.set3v("uLCol", lcol); scene.set1v("uLRad", lrad);
    glActiveTexture(GL_TEXTURE0); glBindTexture(GL_TEXTURE_2D, sm.tex); scene.set("uShadow", 0);
    glActiveTexture(GL_TEXTURE1); glBindTexture(GL_TEXTURE_2D, trailTex); scene.set("uTrail", 1);
    glActiveTexture(GL_TEXTURE2); glBindTexture(GL_TEXTURE_2D, atlasTex); scene.set("uAtlas", 2);
    BiConsumer<Gl.Mesh, Matrix4f> draw = (mesh, model) -> { scene.set("uModel", model); mesh.draw(); };
    drawWorld(draw, false);

    if (!inside) {
      // orbTaken is indexed in parallel with world.orbs; each remaining orb pulses its emission,
      // bobs 0.12 and spins.
      for (int i = 0; i < orbTaken.length; i++) {
        if (orbTaken[i]) continue;
        Vector3f o = world.orbs.get(i);
        scene.set("uEmBoost", 1.2f + 0.6f * (float) Math.sin(time * 3f + i));
        draw.accept(world.orbMesh,
            new Matrix4f().translate(o.x, o.y + (float) Math.sin(time * 2 + i) * 0.12f, o.z).rotateY(time * 1.5f + i));
      }
    }
    scene.set("uEmBoost", 1f);
    // Restores the default depth test after the LEQUAL pass.
    glDepthFunc(GL_LESS);

    if (!inside) {
      // Snow is alpha-blended without depth writes, so it never hides anything drawn later.
      glEnable(GL_BLEND); glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA); glDepthMask(false);
      glEnable(GL_VERTEX_PROGRAM_POINT_SIZE);
      snowSh.use();
      snowSh.set("uV", view); snowSh.set("uP", proj); snowSh.set("uCam", camPos);
      snowSh.set("uBox", 70f, 34f, 70f); snowSh.set("uTime", time); snowSh.set("uSize", 1f);
      snowSh.set("uVH", (float) H);
      snowSh.set("uWind", 0.35f, 0.12f);
      snowSh.set("uNumL", nLights); snowSh.set3v("uLPos", lpos); snowSh.set3v("uLCol", lcol); snowSh.set1v("uLRad", lrad);
      snowSh.set("uMoonCol", new Vector3f(0.34f, 0.40f, 0.66f));
      // These x and z bounds are slightly wider than the apartment box used for camera collision.
      snowSh.set("uNoMin", 14.9f, 11.4f, -32.8f); snowSh.set("uNoMax", 21.1f, 15.599999f, -21.3f);
      glBindVertexArray(snowVao);
      // Example: snowCount 10000 with snowK 0.3 and gfx 0 draws 10000 × 0.501 × 0.45 ≈ 2254
      // points.
      int drawN = (int) (snowCount * Math.min(1f, snowK * 1.67f) * (gfx == 0 ? 0.45f : 1f));
      glDrawArrays(GL_POINTS, 0, drawN);
      glDepthMask(true); glDisable(GL_BLEND);
    }
    if (PROF && profN % 120 == 0) System.out.println("PROF main draws=" + (Gl.Mesh.calls - profC0) + " tris=" + (Gl.Mesh.tris - profT0));
    prof(2);
    // After resolving colour, the depth is blitted into depthT because the SSAO pass samples it as
    // a texture.
    ms.resolve(hdr);
    glBindFramebuffer(GL_READ_FRAMEBUFFER, ms.fbo);
    glBindFramebuffer(GL_DRAW_FRAMEBUFFER, depthT.fbo);
    glBlitFramebuffer(0, 0, W, H, 0, 0, W, H, GL_DEPTH_BUFFER_BIT, GL_NEAREST);

    glDisable(GL_DEPTH_TEST);

    if (Plat.ssao() && gfx >= 2) {
      aoT.bind();
      ssao.use();
      glActiveTexture(GL_TEXTURE0); glBindTexture(GL_TEXTURE_2D, depthT.tex);
      ssao.set("uDepth", 0); ssao.set("uP", proj);
      ssao.set("uInvP", new Matrix4f(proj).invert());
      ssao.set("uTexel", 2f / W, 2f / H);
      glBindVertexArray(emptyVao); glDrawArrays(GL_TRIANGLES, 0, 3);
      blurPass(aoT, aoT2);
    } else {
      // Without SSAO the AO target is just cleared to white each frame.
      glBindFramebuffer(GL_FRAMEBUFFER, aoT.fbo);
      glViewport(0, 0, aoT.w, aoT.h);
      glClearColor(1, 1, 1, 1);
      glClear(GL_COLOR_BUFFER_BIT);
    }

    glDisable(GL_DEPTH_TEST);
    glBindVertexArray(emptyVao);
    // Three downsample levels, each blurred; only the first downsample gets the 1.6 parameter.
    pass(down, hdr, b1, 1.6f); blurPass(b1, b1t);
    pass(down, b1, b2, 0f); blurPass(b2, b2t);
    pass(down, b2, b3, 0f); blurPass(b3, b3t);

    prof(3);
    // The UI canvas is cleared to transparent, then redrawn at the current size.
    Graphics2D g = uiImg.createGraphics();
    g.setComposite(AlphaComposite.Clear);
    g.fillRect(0, 0, W, H);
    g.setComposite(AlphaComposite.SrcOver);
    ui.W = W; ui.H = H;
    resetOverlays();
    ui.draw(g, dt);
    g.dispose();

    // The photo is taken after the UI has been painted and before it is uploaded.
    if (takePhoto) { takePhoto = false; photo(); }

    prof(4);
    Plat.uploadUi(uiImg, uiPix, uiBuf, uiTex, W, H);
    cleanTouches();
    prof(5);
    finalPass(true);
    prof(6);
    // Every 120 frames, prints each slot's average in milliseconds and resets it.
    if (PROF && ++profN % 120 == 0) {
      StringBuilder sb = new StringBuilder("PROF ms: setup/lights,shadow,main,post,uiDraw,uiUpload,final,update = ");
      for (int i = 0; i < 8; i++) { sb.append(String.format("%.2f ", profAcc[i] / 120)); profAcc[i] = 0; }
      System.out.println(sb);
    }
  }
}
