/*
 * Holds the game's shared state and turns it into frames. renderPc draws the craft or city scene
 * into the multisample target and resolves it into hdr. It then builds three bloom levels by
 * downsampling and blurring, paints the UI into a BufferedImage that is uploaded as a texture, and
 * combines everything in finalPass on the default framebuffer. drawWorld is one traversal that
 * both the shadow pass and the main pass call with their own per-mesh callback; it picks culling
 * ranges and LODs from the quality level. readFrame, grabFrame, photo and saveShot read the
 * finished back buffer back as images.
 */
import static org.lwjgl.opengl.GL33C.*;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.BufferUtils;

public final class Vaibik {
    enum State { MENU, GAME, PAUSE, SETTINGS, CHARSEL }

    State state = State.MENU;
    int W, H;
    float time;
    /**
     * Both default to 0.5; finalPass turns exposureK into a factor 0.4 + k*1.2 (0.5 gives 1.0) and
     * bloomK into 1.6*k (0.5 gives 0.8).
     */
    float exposureK = 0.5f, bloomK = 0.5f;
    boolean inside;

    final Synth synth = new Synth();
    final World world = new World();
    final java.util.ArrayList<Cat> floppas = new java.util.ArrayList<>();
    final Npc npc = new Npc();
    final Phone phone = new Phone();
    final Story story = new Story(this);
    int gfx = 2;            // 2 высокая, 1 средняя, 0 низкая
    Ui ui;

    // игрок
    final Vector3f pos = new Vector3f();
    float yaw = (float) Math.PI, jumpY, speedNow;
    final Vector3f camPos = new Vector3f();
    final Matrix4f vp = new Matrix4f();

    Gl.Shader down, blur, fin;
    Gl.Target aoT;
    int ride; // 0 пешком
    int interior; // 0 улица, 1 интерьер, 2 лестница и лифт
    boolean inApt; // внутри квартиры
    final Craft craft = new Craft();
    boolean pcOpen, craftActive;
    boolean thirdPerson;
    final City city = new City();
    boolean cityActive;
    int charIdx;
    float walkPhase;                                    // фаза шага игрока
    final Cat playerCat = new Cat();                    // персонаж «кошка»
    /**
     * In the stair-and-lift mode, the lift door on floor i slides open by liftDoor only while
     * cabinY is within 0.05 of i*3.
     */
    float cabinY, liftDoor;

    Gl.MsTarget ms;
    Gl.Target hdr, b1, b1t, b2, b2t, b3, b3t;
    int emptyVao;
    int uiTex = 0;
    BufferedImage uiImg;
    int[] uiPix;
    java.nio.IntBuffer uiBuf;
    boolean mobile;

    /**
     * Turned on by the variable merely existing, whatever its value; drawWorld prints its report
     * only when profN is a multiple of 120.
     */
    static final boolean PROF = System.getenv("VAIBIK_PROF") != null;
    int profN;

    void renderPc(float partial) {
        // Order matters: the scene must be resolved into hdr before the bloom chain reads it. The
        // AO target is cleared to white rather than rendered, so finalPass samples a constant 1
        // from it here.
        ms.bind();
        if (craftActive) craft.render(W, H, time);
        else if (cityActive) city.render(W, H, time);
        else { glClearColor(0f, 0f, 0f, 1f); glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT); }
        ms.resolve(hdr);
        glBindFramebuffer(GL_FRAMEBUFFER, aoT.fbo);
        glViewport(0, 0, aoT.w, aoT.h);
        glClearColor(1f, 1f, 1f, 1f);
        glClear(GL_COLOR_BUFFER_BIT);
        glDisable(GL_DEPTH_TEST);
        glBindVertexArray(emptyVao);
        // Only the first downsample applies a threshold (1.6); the lower levels pass everything,
        // because their input is already thresholded.
        pass(down, hdr, b1, 1.6f);
        blurPass(b1, b1t);
        pass(down, b1, b2, 0f);
        blurPass(b2, b2t);
        pass(down, b2, b3, 0f);
        blurPass(b3, b3t);
        Graphics2D g = uiImg.createGraphics();
        // Clear mode wipes last frame's UI to full transparency; SrcOver is restored before
        // ui.draw paints on top.
        g.setComposite(AlphaComposite.Clear);
        g.fillRect(0, 0, W, H);
        g.setComposite(AlphaComposite.SrcOver);
        ui.W = W;
        ui.H = H;
        resetOverlays();
        ui.draw(g, partial);
        g.dispose();
        Plat.uploadUi(uiImg, uiPix, uiBuf, uiTex, W, H);
        cleanTouches();
        finalPass(true);
    }

    // оверлеи экрана для текущего кадра, пишутся ui.draw-ом
    final float[] ovl = new float[4];
    final float[] vigC = new float[4];
    final float[] vigP = {0.5f, 0.7f};
    final float[] gradC = new float[4];
    final float[] gradX = new float[4];
    final float[] puffP = new float[4];

    /**
     * ovl is zeroed entirely, but vigC, gradC and puffP lose only their fourth component, and vigP
     * and gradX keep their values. So any of them that ui.draw leaves untouched reaches the shader
     * with zero in that slot.
     */
    void resetOverlays() {
        java.util.Arrays.fill(ovl, 0f);
        vigC[3] = 0f;
        gradC[3] = 0f;
        puffP[3] = 0f;
    }

    /**
     * Texture units 0 to 5 hold hdr, the three bloom levels, the UI and AO. Unit 0 is made active
     * again at the end, which blurPass relies on because it binds textures without choosing a
     * unit.
     */
    void finalPass(boolean uiOn) {
        glBindFramebuffer(GL_FRAMEBUFFER, 0);
        glViewport(0, 0, outW(), outH());
        glDisable(GL_DEPTH_TEST);
        fin.use();
        glActiveTexture(GL_TEXTURE0); glBindTexture(GL_TEXTURE_2D, hdr.tex); fin.set("uHdr", 0);
        glActiveTexture(GL_TEXTURE1); glBindTexture(GL_TEXTURE_2D, b1.tex); fin.set("uB1", 1);
        glActiveTexture(GL_TEXTURE2); glBindTexture(GL_TEXTURE_2D, b2.tex); fin.set("uB2", 2);
        glActiveTexture(GL_TEXTURE3); glBindTexture(GL_TEXTURE_2D, b3.tex); fin.set("uB3", 3);
        glActiveTexture(GL_TEXTURE4); glBindTexture(GL_TEXTURE_2D, uiTex); fin.set("uUi", 4);
        glActiveTexture(GL_TEXTURE5); glBindTexture(GL_TEXTURE_2D, aoT.tex); fin.set("uAo", 5);
        fin.set("uAoK", 0.80f);
        // On the street with exposureK 0.5 this is 1.15 * 1.0 = 1.15; indoors it is 0.85, and with
        // craft or the PC open it is 1.0.
        fin.set("uExposure", (craftActive ? 1.0f : pcOpen ? 1.0f : inside ? 0.85f : 1.15f) * (0.4f + exposureK * 1.2f));
        fin.set("uBloom", 1.6f * bloomK);
        fin.set("uTime", time);
        // Fades in over the first 1.5 seconds of time: at 0.75 s the value is 0.5, and from 1.5 s
        // on it is 1.
        fin.set("uFade", Math.min(1f, time / 1.5f));
        fin.set("uUiOn", uiOn ? 1f : 0f);
        fin.set("uRes", W, H);
        fin.set("uOvl", ovl[0], ovl[1], ovl[2], ovl[3]);
        fin.set("uVigC", vigC[0], vigC[1], vigC[2], vigC[3]);
        fin.set("uVigP", vigP[0], vigP[1]);
        fin.set("uGradC", gradC[0], gradC[1], gradC[2], gradC[3]);
        fin.set("uGradX", gradX[0], gradX[1], gradX[2], gradX[3]);
        fin.set("uPuff", puffP[0], puffP[1], puffP[2], puffP[3]);
        glBindVertexArray(emptyVao);
        // No vertex attributes are bound, so the shader itself must place these three vertices.
        glDrawArrays(GL_TRIANGLES, 0, 3);
        glActiveTexture(GL_TEXTURE0);
    }

    void pass(Gl.Shader shader, Gl.Target src, Gl.Target dst, float threshold) {
        dst.bind();
        shader.use();
        glActiveTexture(GL_TEXTURE0);
        glBindTexture(GL_TEXTURE_2D, src.tex);
        shader.set("uTex", 0);
        // Half a texel of the source, e.g. 0.5/1920 ≈ 0.00026 for a 1920-wide hdr.
        shader.set("uTexel", 0.5f / src.w, 0.5f / src.h);
        shader.set("uThresh", threshold);
        glDrawArrays(GL_TRIANGLES, 0, 3);
    }

    void blurPass(Gl.Target src, Gl.Target dst) {
        // Each round blurs src horizontally into dst, then dst vertically back into src. After two
        // rounds the result sits in src and dst is only scratch, which is why finalPass samples
        // b1, b2 and b3.
        for (int i = 0; i < 2; i++) {
            dst.bind();
            blur.use();
            glBindTexture(GL_TEXTURE_2D, src.tex);
            blur.set("uTex", 0);
            blur.set("uDir", 1f / src.w, 0f);
            glDrawArrays(GL_TRIANGLES, 0, 3);
            src.bind();
            glBindTexture(GL_TEXTURE_2D, dst.tex);
            blur.set("uDir", 0f, 1f / src.h);
            glDrawArrays(GL_TRIANGLES, 0, 3);
        }
    }

    /**
     * Set from vp on each outdoor drawWorld call; drawTrees tests against it, so it must run after
     * that set.
     */
    final FrustumIntersection frustum = new FrustumIntersection();

    // общий обход для теней и основного рендера
    void drawWorld(java.util.function.BiConsumer<Gl.Mesh, Matrix4f> f, boolean shadow) {
        Matrix4f I = new Matrix4f();
        if (interior == 1) {
            f.accept(world.interior, I);
        } else if (interior == 2) {
            f.accept(world.stairMesh, I);
            // The cabin is the only interior piece that moves, shifted vertically by cabinY.
            f.accept(world.cabinMesh, new Matrix4f().translate(0f, cabinY, 2596.2f));
            for (int i = 0; i < 5; i++)
                for (int s = -1; s <= 1; s += 2) {
                    // Two door halves (s = -1 and 1) per floor, 3 units apart. Each sits 0.30 from
                    // centre, plus liftDoor*0.58 on the floor where the cabin stands, so a fully
                    // open door (1) sits at ±0.88.
                    float ox = s * (0.30f + ((Math.abs(cabinY - i * 3f) < 0.05f) ? liftDoor * 0.58f : 0f));
                    f.accept(world.liftDoorMesh, new Matrix4f().translate(ox, i * 3f, 2597.03f));
                }
        } else {
            // Gl.Mesh.tris is only read here, before and after each group, so the profiling report
            // can split triangle counts between terrain, chunks, NPCs and the rest.
            long pt0 = Gl.Mesh.tris;
            if (!shadow) f.accept(world.terrain, I);
            long pt1 = Gl.Mesh.tris;
            int vis = 0; long big = 0; float bx = 0, bz = 0;
            frustum.set(vp);
            for (World.Chunk ch : world.chunks) {
                // Distance to the chunk's edge, not its centre, so it can be negative when the
                // camera is inside the chunk.
                float dist = (float) Math.hypot(camPos.x - ch.x, camPos.z - ch.z) - ch.r;
                // Mobile drops one quality step, down to 0: gfx 2 on mobile gives q 1 and a
                // main-pass range of 330. The 200/250 choice is reached only when q is 0.
                int q = mobile ? Math.max(0, gfx - 1) : gfx;
                float lim = shadow ? (q == 2 ? 50 : q == 1 ? 38 : 26)
                        : (q == 2 ? 420 : q == 1 ? 330 : mobile ? 200 : 250);
                if (dist > lim) continue;
                // отсечение по пирамиде видимости
                if (!shadow && ch.r < 1000 && !frustum.testSphere(ch.x, 10f, ch.z, ch.r + 30f)) continue;
                int near = q == 2 ? 60 : q == 1 ? 40 : 22;
                int mid = q == 2 ? 150 : q == 1 ? 100 : 60;
                // The chunk's mesh carries a single lod field, so it is set just before the draw
                // and reset to 0 afterwards. Example: q 2 at dist 100 gives LOD 1 in the main
                // pass.
                ch.mesh.lod = shadow
                        ? (dist < (q == 0 ? 8 : 18) ? 0 : (q == 0 ? 2 : 1))
                        : (dist < near ? 0 : dist < mid ? 1 : 2);
                long b = Gl.Mesh.tris;
                f.accept(ch.mesh, I);
                ch.mesh.lod = 0;
                vis++;
                if (Gl.Mesh.tris - b > big) { big = Gl.Mesh.tris - b; bx = ch.x; bz = ch.z; }
                drawTrees(ch, f, shadow, q);
            }
            long pt2 = Gl.Mesh.tris;
            npc.draw(f, camPos, shadow ? (mobile ? 30 : 45) : (mobile ? (gfx == 0 ? 80f : 110f) : 160f));
            long pt3 = Gl.Mesh.tris;
            // Swing entries are x, y, z and an X rotation; carousels are x, z and a Y rotation.
            // Both are range-checked at y 0 within 120.
            for (float[] sw : world.swings)
                if (camPos.distanceSquared(sw[0], 0f, sw[2]) < 120f * 120f)
                    f.accept(world.swingMesh, new Matrix4f().translate(sw[0], sw[1], sw[2]).rotateX(sw[3]));
            for (float[] cd : world.carousels)
                if (camPos.distanceSquared(cd[0], 0f, cd[1]) < 120f * 120f)
                    f.accept(world.carouselMesh, new Matrix4f().translate(cd[0], 0f, cd[1]).rotateY(cd[2]));
            if (!inApt) story.draw(f, shadow, camPos);
            if (!shadow && !inApt) story.drawViewModel(f);
            if (PROF && (profN % 120 == 0))
                System.out.println("PROF " + (shadow ? "sh" : "main") + " terrain=" + (pt1 - pt0)
                        + " chunks=" + vis + "/" + world.chunks.size() + ":" + (pt2 - pt1)
                        + " biggest=" + big + "@" + bx + "," + bz + " npc=" + (pt3 - pt2) + " rest=" + (Gl.Mesh.tris - pt3));
        }
        // кошки
        for (Cat c : floppas) if (sameSpace(c) && c.pos.distance(camPos) < (shadow ? 40 : 120)) c.draw(f, time);
        // в меню и выборе персонажа модель стоит у catSpot лицом к камере
        if (state == State.MENU || state == State.CHARSEL) {
            Vector3f ps = new Vector3f(world.catSpot).add(-1.5f, 0f, 0.9f);
            // atan2(dx, dz) from the model toward the camera turns the model to face the viewer.
            float yawm = (float) Math.atan2(camPos.x - ps.x, camPos.z - ps.z);
            // For charIdx 2 the last argument swings between 0 and 1, with a period of about 5.2 s
            // (2π/1.2).
            drawPlayerModel(f, ps, yawm, 0f, 0f, charIdx == 2 ? 0.5f + 0.5f * (float) Math.sin(time * 1.2) : 0f);
        } else if ((thirdPerson || shadow) && ride == 0) {
            drawPlayerModel(f, new Vector3f(pos).add(0f, jumpY, 0f), yaw, walkPhase, speedNow, 0f);
        }
    }

    void drawTrees(World.Chunk ch, java.util.function.BiConsumer<Gl.Mesh, Matrix4f> f, boolean shadow, int q) {
        float lim = shadow ? 42f : (q == 2 ? 260f : q == 1 ? 200f : 140f);
        for (World.TreeInst ti : ch.trees) {
            float dx = ti.x - camPos.x, dz = ti.z - camPos.z;
            // Compares squared distances to avoid a square root for trees that are culled anyway.
            if (dx * dx + dz * dz > lim * lim) continue;
            // тест отсечения по самому шару, с запасом на размер дерева
            if (!shadow && !frustum.testSphere(ti.x, 4f * ti.s, ti.z, 6f * ti.s)) continue;
            Gl.Mesh m = world.treeTpl[ti.v];
            float rd = (float) Math.sqrt(dx * dx + dz * dz);
            // The template mesh is shared by every instance of variant ti.v, so its lod is set per
            // draw and reset to 0 right after.
            m.lod = shadow ? (rd < 16f ? 0 : 1)
                    : (rd < (q == 2 ? 45 : q == 1 ? 32 : 18) ? 0 : rd < (q == 2 ? 110 : q == 1 ? 80 : 50) ? 1 : 2);
            f.accept(m, ti.m);
            m.lod = 0;
        }
    }

    // модель игрока, вид зависит от выбранного персонажа
    void drawPlayerModel(java.util.function.BiConsumer<Gl.Mesh, Matrix4f> f, Vector3f at, float yaw, float wph, float spd, float kZanoza) {
        if (charIdx == 4) {
            playerCat.pos.set(at);
            playerCat.yaw = yaw;
            playerCat.speed = spd;
            playerCat.onGround = true;
            // A nearly still cat outside GAME gets its idle value forced to 10.
            if (spd < 0.05f && state != State.GAME) playerCat.idle = 10f;
            playerCat.draw(f, time);
        } else if (charIdx == 5) {
            npc.drawPlushAt(f, at, yaw, wph, spd);
        } else {
            npc.drawCharacter(f, charIdx, at, yaw, wph, spd, kZanoza);
        }
    }

    BufferedImage readFrame() {
        int w = outW(), h = outH();
        java.nio.ByteBuffer px = BufferUtils.createByteBuffer(w * h * 4);
        glBindFramebuffer(GL_FRAMEBUFFER, 0);
        glReadBuffer(GL_BACK);
        glPixelStorei(GL_PACK_ALIGNMENT, 4);
        // Rows come back bottom-up as RGBA. With 4-byte pixels every row is already 4-aligned.
        glReadPixels(0, 0, w, h, GL_RGBA, GL_UNSIGNED_BYTE, px);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Flips rows vertically and drops alpha: image row 0 reads buffer row h-1.
                int i = ((h - 1 - y) * w + x) * 4;
                row[x] = (px.get(i) & 0xff) << 16 | (px.get(i + 1) & 0xff) << 8 | (px.get(i + 2) & 0xff);
            }
            img.setRGB(0, y, w, 1, row, 0, w);
        }
        return img;
    }

    // кадр обрезается по центру под соотношение tw:th
    BufferedImage grabFrame(int tw, int th) {
        finalPass(false);
        BufferedImage src = readFrame();
        int sw = src.getWidth(), sh = src.getHeight();
        // Centred crop to the target aspect ratio: 1920x1080 to 480x480 gives cw = min(1920, 1080)
        // = 1080 and ch = 1080, so columns 420 to 1500 are taken.
        int cw = Math.min(sw, sh * tw / th), ch = cw * th / tw;
        BufferedImage out = new BufferedImage(tw, th, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        Ui.hints(g);
        g.drawImage(src, 0, 0, tw, th, (sw - cw) / 2, (sh - ch) / 2, (sw + cw) / 2, (sh + ch) / 2, null);
        g.dispose();
        return out;
    }

    void photo() {
        // Renders without UI before reading, so the photo shows the scene only.
        finalPass(false);
        BufferedImage src = readFrame();
        try {
            File dir = Plat.pictures();
            dir.mkdirs();
            File f = new File(dir, "vaibik_" + System.currentTimeMillis() + ".png");
            ImageIO.write(src, "png", f);
            phone.photoMsg = "Сохранено: " + f.getName();
        } catch (Exception e) {
            phone.photoMsg = "Не удалось сохранить фото";
        }
        // уменьшенная копия кадра для телефона
        int tw = 480, th = 480 * src.getHeight() / src.getWidth();
        BufferedImage thumb = new BufferedImage(tw, th, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = thumb.createGraphics();
        Ui.hints(g);
        g.drawImage(src, 0, 0, tw, th, null);
        g.dispose();
        phone.lastPhoto = thumb;
        synth.click();
    }

    /**
     * Reads whatever is already in the back buffer without calling finalPass, so the frame must be
     * rendered first; failures are only printed.
     */
    void saveShot(String path) {
        try {
            ImageIO.write(readFrame(), "png", new File(path));
            System.out.println("shot saved " + path);
        } catch (Exception e) { e.printStackTrace(); }
    }

}
