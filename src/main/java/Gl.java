/*
 * Wraps OpenGL 3.3 core through LWJGL: shader programs, CPU-built meshes, and offscreen
 * framebuffers. Builder collects transformed 11-float vertices and triangle indices in three
 * channels (main plus two detail channels), then build() uploads them into a VAO whose attribute
 * slots 0–4 match the locations Shader binds before linking. Mesh.draw() then issues one indexed
 * draw, optionally cut short at the channel boundaries for level of detail. Shaders must be active
 * through use() before their set calls, and every call needs a current GL context. Static counters
 * in Mesh and Builder, and the one matrix buffer in Shader, are shared by all instances.
 */
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL33C;

/** ================= GL helpers ================= */
final class Gl {
    private Gl() {
    }

    /**
     * Links a vertex and fragment program and caches uniform locations by name.
     */
    static final class Shader {
        final int id;
        /**
         * Name-to-location cache; a missing uniform is cached as -1, and GL ignores uniform calls
         * made with location -1.
         */
        private final HashMap<String, Integer> locs = new HashMap<>();
        /**
         * One 16-float scratch buffer for matrix uploads, shared by every Shader, so set(Matrix4f)
         * allocates nothing per call.
         */
        private static final FloatBuffer M = BufferUtils.createFloatBuffer(16);

        /**
         * Compiles both stages and fixes attribute locations 0–4 before linking, so they match the
         * slots Builder.build() sets up. A link failure throws with the program log. The shader
         * objects are deleted only after a successful link; the program keeps them until it is
         * itself deleted.
         */
        Shader(String vs, String fs) {
            int v = compile(GL33C.GL_VERTEX_SHADER, vs), f = compile(GL33C.GL_FRAGMENT_SHADER, fs);
            id = GL33C.glCreateProgram();
            GL33C.glAttachShader(id, v);
            GL33C.glAttachShader(id, f);
            // fixed attribute bindings (pos, nrm, col, em, mat)
            GL33C.glBindAttribLocation(id, 0, "aPos");
            GL33C.glBindAttribLocation(id, 1, "aNrm");
            GL33C.glBindAttribLocation(id, 2, "aCol");
            GL33C.glBindAttribLocation(id, 3, "aEm");
            GL33C.glBindAttribLocation(id, 4, "aMat");
            GL33C.glLinkProgram(id);
            if (GL33C.glGetProgrami(id, GL33C.GL_LINK_STATUS) == 0) {
                throw new RuntimeException("link: " + GL33C.glGetProgramInfoLog(id));
            }
            GL33C.glDeleteShader(v);
            GL33C.glDeleteShader(f);
        }

        /**
         * Prepends the text from Plat.glslHeader() to the source, so shader strings passed in
         * start right after that header. A compile failure throws, tagged VS or FS, with the info
         * log.
         */
        private static int compile(int t, String s) {
            int id = GL33C.glCreateShader(t);
            GL33C.glShaderSource(id, Plat.glslHeader() + s);
            GL33C.glCompileShader(id);
            if (GL33C.glGetShaderi(id, GL33C.GL_COMPILE_STATUS) == 0) {
                throw new RuntimeException((t == GL33C.GL_VERTEX_SHADER ? "VS" : "FS") + ": " + GL33C.glGetShaderInfoLog(id));
            }
            return id;
        }

        /**
         * computeIfAbsent queries GL only on the first use of each name.
         */
        int loc(String n) {
            return locs.computeIfAbsent(n, k -> GL33C.glGetUniformLocation(id, k));
        }

        /**
         * glUniform calls apply to the current program, so call this before any set method; it
         * returns this for chaining.
         */
        Shader use() {
            GL33C.glUseProgram(id);
            return this;
        }

        void set(String n, float a) {
            GL33C.glUniform1f(loc(n), a);
        }

        void set(String n, int a) {
            GL33C.glUniform1i(loc(n), a);
        }

        void set(String n, float a, float b) {
            GL33C.glUniform2f(loc(n), a, b);
        }

        void set(String n, float a, float b, float c) {
            GL33C.glUniform3f(loc(n), a, b, c);
        }

        void set(String n, float a, float b, float c, float d) {
            GL33C.glUniform4f(loc(n), a, b, c, d);
        }

        void set(String n, Vector3f v) {
            GL33C.glUniform3f(loc(n), v.x, v.y, v.z);
        }

        /**
         * clear() resets position to 0 and limit to 16, and JOML's get writes the column-major
         * matrix without moving the position, so M is ready to upload without a flip. Transpose is
         * false because the data is already column-major.
         */
        void set(String n, Matrix4f m) {
            M.clear();
            m.get(M);
            GL33C.glUniformMatrix4fv(loc(n), false, M);
        }

        /**
         * The float count of v should be a multiple of 3; GL uploads v.length / 3 vec3 elements.
         */
        void set3v(String n, float[] v) {
            GL33C.glUniform3fv(loc(n), v);
        }

        void set1v(String n, float[] v) {
            GL33C.glUniform1fv(loc(n), v);
        }
    }

    /**
     * GPU handles for one uploaded mesh plus the index counts that mark its LOD cut points.
     */
    static final class Mesh {
        /**
         * count is the total number of indices in the element buffer: main plus both detail
         * channels.
         */
        int vao, vbo, ebo, count;

        int mode = GL33C.GL_TRIANGLES;

        // LOD cut points: c0 = main index count, c1 = main + detail 1 index count
        int c0 = -1, c1 = -1;
        /**
         * 2 draws only the main channel, 1 draws main plus detail 1, and any other value draws
         * everything. A level falls back to the full count when its cut point is -1.
         */
        int lod;

        // statistics
        static int calls;
        /**
         * Frame statistics shared by all meshes; nothing here resets them.
         */
        static long tris;

        void draw() {
            // Example: in=600, in1=300, in2=90 gives c0=600, c1=900, count=990. With lod 2 this
            // draws 600 indices (200 triangles), lod 1 draws 900, and lod 0 draws 990. This works
            // only because build() stores the channels in the order main, detail 1, detail 2.
            int n = (lod == 2 && c0 >= 0) ? c0 : ((lod == 1 && c1 >= 0) ? c1 : count);
            calls++;
            tris += n / 3;
            GL33C.glBindVertexArray(vao);
            // Offset 0 is a byte offset into the element buffer that the VAO recorded in build().
            GL33C.glDrawElements(mode, n, GL33C.GL_UNSIGNED_INT, 0);
        }
    }

    /**
     * Collects vertices and indices on the CPU. Colour, material and transform are sticky state
     * applied by each vert call, and build() uploads the result in one go.
     */
    static final class Builder {
        // vertex format: pos(3), nrm(3), col(3), em(1), mat(1) = 11 floats
        // VB: starts at 65536 floats, grows when full
        float[] v = new float[1 << 16];
        /**
         * Number of floats written; vertex index = vn / 11.
         */
        int vn = 0;
        // IB
        int[] idx = new int[1 << 16];
        /**
         * Number of main-channel indices; in1 and in2 count the detail channels.
         */
        int in = 0;

        // detail channels (LOD)
        int[] idx1 = new int[1 << 10];
        int[] idx2 = new int[1 << 10];
        int in1 = 0, in2 = 0;

        // current colour/material
        float r = 1, g = 1, b = 1, em = 0, mat = 0;
        /**
         * Model transform applied to positions. With no pre matrix this is the caller's Matrix4f
         * itself, not a copy, so changing that matrix afterwards changes later vertices.
         */
        private Matrix4f cur = new Matrix4f();
        /**
         * Optional outer transform. When set, xf multiplies it on the left, so it applies after
         * each primitive's own matrix.
         */
        Matrix4f pre;
        /**
         * Normal matrix (inverse transpose of cur's upper 3x3), recomputed on every xf so normals
         * stay perpendicular under non-uniform scale.
         */
        private final Matrix3f nm = new Matrix3f();
        /**
         * Scratch vectors reused by vert, so no objects are created per vertex.
         */
        private final Vector3f tp = new Vector3f(), tn = new Vector3f();

        Builder color(float R, float G, float B) {
            r = R;
            g = G;
            b = B;
            return this;
        }

        Builder em(float e) {
            em = e;
            return this;
        }

        Builder mat(float m) {
            mat = m;
            return this;
        }

        /**
         * Every primitive calls this first. Calling vert directly without any xf uses the identity
         * matrix and identity normal matrix.
         */
        Builder xf(Matrix4f m) {
            cur = (pre == null) ? m : new Matrix4f(pre).mul(m);
            cur.normal(nm);
            return this;
        }

        int vcount() {
            return vn / 11;
        }

        /**
         * Doubling once is always enough, because the buffer only needs 11 more floats and is
         * never smaller than 65536. Positions and normals are transformed and the normal is
         * renormalised, then the current colour, em and mat are appended. The return value is the
         * new vertex's absolute index: the first vertex returns 0 and the tenth returns 9.
         */
        int vert(float x, float y, float z, float nx, float ny, float nz) {
            if (vn + 11 > v.length) {
                v = java.util.Arrays.copyOf(v, v.length * 2);
            }
            cur.transformPosition(tp.set(x, y, z));
            nm.transform(tn.set(nx, ny, nz)).normalize();
            v[vn++] = tp.x;
            v[vn++] = tp.y;
            v[vn++] = tp.z;
            v[vn++] = tn.x;
            v[vn++] = tn.y;
            v[vn++] = tn.z;
            v[vn++] = r;
            v[vn++] = g;
            v[vn++] = b;
            v[vn++] = em;
            v[vn++] = mat;
            return vn / 11 - 1;
        }

        // index channel that triangles are written to: 0 = main, 1/2 = detail channels
        int detail;

        /**
         * Indices are absolute vertex indices, so all channels share one vertex array. Each
         * channel grows by doubling on its own, and detail stays set until the caller changes it,
         * so every later primitive goes to the same channel.
         */
        void tri(int a, int bb, int c) {
            if (detail == 1) {
                if (in1 + 3 > idx1.length) {
                    idx1 = java.util.Arrays.copyOf(idx1, idx1.length * 2);
                }
                idx1[in1++] = a;
                idx1[in1++] = bb;
                idx1[in1++] = c;
                return;
            } else if (detail == 2) {
                if (in2 + 3 > idx2.length) {
                    idx2 = java.util.Arrays.copyOf(idx2, idx2.length * 2);
                }
                idx2[in2++] = a;
                idx2[in2++] = bb;
                idx2[in2++] = c;
                return;
            }
            // default detail=0
            if (in + 3 > idx.length) {
                idx = java.util.Arrays.copyOf(idx, idx.length * 2);
            }
            idx[in++] = a;
            idx[in++] = bb;
            idx[in++] = c;
        }

        /**
         * Emits four new vertices with one flat normal, making hard edges, and splits the quad
         * along the p0–p2 diagonal. The points should wind counter-clockwise when seen from the
         * normal side.
         */
        void quad(float[] p0, float[] p1, float[] p2, float[] p3, float nx, float ny, float nz) {
            int i0 = vert(p0[0], p0[1], p0[2], nx, ny, nz), i1 = vert(p1[0], p1[1], p1[2], nx, ny, nz);
            int i2 = vert(p2[0], p2[1], p2[2], nx, ny, nz), i3 = vert(p3[0], p3[1], p3[2], nx, ny, nz);
            tri(i0, i1, i2);
            tri(i0, i2, i3);
        }

        // primitives
        Builder box(Matrix4f m) {
            xf(m);
            float h = .5f;
            quad(new float[]{-h, -h, h}, new float[]{h, -h, h}, new float[]{h, h, h}, new float[]{-h, h, h}, 0, 0, 1);
            quad(new float[]{h, -h, -h}, new float[]{-h, -h, -h}, new float[]{-h, h, -h}, new float[]{h, h, -h}, 0, 0, -1);
            quad(new float[]{h, -h, h}, new float[]{h, -h, -h}, new float[]{h, h, -h}, new float[]{h, h, h}, 1, 0, 0);
            quad(new float[]{-h, -h, -h}, new float[]{-h, -h, h}, new float[]{-h, h, h}, new float[]{-h, h, -h}, -1, 0, 0);
            quad(new float[]{-h, h, h}, new float[]{h, h, h}, new float[]{h, h, -h}, new float[]{-h, h, -h}, 0, 1, 0);
            quad(new float[]{-h, -h, -h}, new float[]{h, -h, -h}, new float[]{h, -h, h}, new float[]{-h, -h, h}, 0, -1, 0);
            return this;
        }

        // face mask (1+2+4+8+16+32)
        Builder boxF(Matrix4f m, int faceMask) {
            xf(m);
            float h = .5f;
            if ((faceMask & 1) != 0) {
                quad(new float[]{-h, -h, h}, new float[]{h, -h, h}, new float[]{h, h, h}, new float[]{-h, h, h}, 0, 0, 1);
            }
            if ((faceMask & 2) != 0) {
                quad(new float[]{h, -h, -h}, new float[]{-h, -h, -h}, new float[]{-h, h, -h}, new float[]{h, h, -h}, 0, 0, -1);
            }
            if ((faceMask & 4) != 0) {
                quad(new float[]{h, -h, h}, new float[]{h, -h, -h}, new float[]{h, h, -h}, new float[]{h, h, h}, 1, 0, 0);
            }
            if ((faceMask & 8) != 0) {
                quad(new float[]{-h, -h, -h}, new float[]{-h, -h, h}, new float[]{-h, h, h}, new float[]{-h, h, -h}, -1, 0, 0);
            }
            if ((faceMask & 16) != 0) {
                quad(new float[]{-h, h, h}, new float[]{h, h, h}, new float[]{h, h, -h}, new float[]{-h, h, -h}, 0, 1, 0);
            }
            if ((faceMask & 32) != 0) {
                quad(new float[]{-h, -h, -h}, new float[]{h, -h, -h}, new float[]{h, -h, h}, new float[]{-h, -h, h}, 0, -1, 0);
            }
            return this;
        }

        /**
         * Translate then scale, so the result is a box centred at (x,y,z) with edge lengths sx,
         * sy, sz.
         */
        Builder box(float x, float y, float z, float sx, float sy, float sz) {
            return box(new Matrix4f().translate(x, y, z).scale(sx, sy, sz));
        }

        /**
         * Unit sphere with st latitude rows and sl longitude columns. The seam column and both
         * pole rows are emitted in full, so there are (st+1)(sl+1) vertices, and each normal
         * equals its position. Example: sl=8, st=4 gives 45 vertices and 64 triangles. base is
         * read before emitting so the grid indices are absolute.
         */
        Builder sphere(Matrix4f m, int sl, int st) {
            xf(m);
            int base = vcount();
            for (int i = 0; i <= st; i++) {
                double th = Math.PI * i / st;
                for (int j = 0; j <= sl; j++) {
                    double ph = 2 * Math.PI * j / sl;
                    float x = (float) (Math.sin(th) * Math.cos(ph)), y = (float) Math.cos(th), z = (float) (Math.sin(th) * Math.sin(ph));
                    vert(x, y, z, x, y, z);
                }
            }
            for (int i = 0; i < st; i++) {
                for (int j = 0; j < sl; j++) {
                    // b is the same column one latitude row down; rows are sl+1 vertices apart.
                    int a = base + i * (sl + 1) + j, b = a + sl + 1;
                    tri(a, a + 1, b);
                    tri(a + 1, b + 1, b);
                }
            }
            return this;
        }

        /**
         * Truncated cone from y=0 (radius rb) to y=h (radius rt), with 2(seg+1) interleaved side
         * vertices where even entries are bottom and odd entries are top. h must be non-zero,
         * because slope divides by it.
         */
        Builder cyl(Matrix4f m, float rb, float rt, float h, int seg, boolean cap) {
            xf(m);
            int base = vcount();
            // Example: rb=1, rt=0, h=1 gives slope 1, l=√2 and side normals (cos t, 1, sin t)/√2,
            // tilted up for a cone that narrows upward.
            float slope = (rb - rt) / h;
            for (int i = 0; i <= seg; i++) {
                double t = 2 * Math.PI * i / seg;
                float cx = (float) Math.cos(t), cz = (float) Math.sin(t);
                // side normals approximated from the taper
                float l = (float) Math.sqrt(1 + slope * slope);
                float nx = cx / l, nz = cz / l, ny = slope / l;
                vert(cx * rb, 0, cz * rb, nx, ny, nz);
                vert(cx * rt, h, cz * rt, nx, ny, nz);
            }
            for (int i = 0; i < seg; i++) {
                // Each segment's quad uses bottom i (a), top i (a+1), bottom i+1 (a+2) and top i+1
                // (a+3).
                int a = base + i * 2;
                tri(a, a + 1, a + 2);
                tri(a + 1, a + 3, a + 2);
            }
            if (cap) {
                // top
                int c = vert(0, h, 0, 0, 1, 0), s = vcount();
                for (int i = 0; i <= seg; i++) {
                    double t = 2 * Math.PI * i / seg;
                    vert((float) Math.cos(t) * rt, h, (float) Math.sin(t) * rt, 0, 1, 0);
                }
                for (int i = 0; i < seg; i++) {
                    tri(c, s + i + 1, s + i);
                }
                // bottom
                c = vert(0, 0, 0, 0, -1, 0);
                s = vcount();
                for (int i = 0; i <= seg; i++) {
                    double t = 2 * Math.PI * i / seg;
                    vert((float) Math.cos(t) * rb, 0, (float) Math.sin(t) * rb, 0, -1, 0);
                }
                for (int i = 0; i < seg; i++) {
                    tri(c, s + i, s + i + 1);
                }
            }
            return this;
        }

        // wedge: the XY cross-section is a triangle (base w, height h), extruded d along Z
        Builder prism(Matrix4f m, float w, float d, float h) {
            xf(m);
            float hw = w / 2, hd = d / 2;
            // Example: w=2, h=1 gives hw=1, L=√2, so the slant normals are (∓0.707, 0.707, 0).
            float L = (float) Math.sqrt(hw * hw + h * h);
            // left slope normal
            float nx1 = h / L, ny1 = hw / L;
            quad(new float[]{-hw, 0, hd}, new float[]{0, h, hd}, new float[]{0, h, -hd}, new float[]{-hw, 0, -hd}, -nx1, ny1, 0);
            // right slope normal
            quad(new float[]{hw, 0, -hd}, new float[]{0, h, -hd}, new float[]{0, h, hd}, new float[]{hw, 0, hd}, nx1, ny1, 0);
            // side triangles ×2
            int a = vert(-hw, 0, hd, 0, 0, 1), b = vert(hw, 0, hd, 0, 0, 1), c = vert(0, h, hd, 0, 0, 1);
            tri(a, b, c);
            a = vert(hw, 0, -hd, 0, 0, -1);
            b = vert(-hw, 0, -hd, 0, 0, -1);
            c = vert(0, h, -hd, 0, 0, -1);
            tri(a, b, c);
            // bottom rectangle
            quad(new float[]{-hw, 0, -hd}, new float[]{hw, 0, -hd}, new float[]{hw, 0, hd}, new float[]{-hw, 0, hd}, 0, -1, 0);
            return this;
        }

        /**
         * Textured unit square in the z=0 plane facing +Z. rgn is {x, y, w, h} in pixels of a
         * 2048×2048 texture. mat and em are forced for these four vertices only, and all saved
         * state is restored afterwards, so later primitives keep the caller's colour.
         */
        Builder tquad(Matrix4f m, int[] rgn, float bright) {
            // textured rectangle: a unit plane; rgn={x,y,w,h} is normalised to the 2048 texture
            xf(m);
            float tw = Atlas.SIZE, th = Atlas.SIZE;
            // The half-pixel inset puts the UVs on texel centres. Example: rgn={0,0,64,32} gives
            // u0=0.5/2048, u1=63.5/2048, v0=0.5/2048 and v1=31.5/2048.
            float u0 = (rgn[0] + 0.5f) / tw, v0 = (rgn[1] + 0.5f) / th;
            float u1 = (rgn[0] + rgn[2] - 0.5f) / tw, v1 = (rgn[1] + rgn[3] - 0.5f) / th;
            float sr = r, sg = g, sb = b, sm = mat, se = em;
            mat = 9;
            em = bright;
            // UVs go into colour channels r/g; 2 triangles written by hand
            color(u0, v1, 0);
            // Bottom vertices take v1 and top vertices take v0, so the region's first pixel row
            // maps to the top edge.
            int i0 = vert(-0.5f, -0.5f, 0, 0, 0, 1);
            color(u1, v1, 0);
            int i1 = vert(0.5f, -0.5f, 0, 0, 0, 1);
            color(u1, v0, 0);
            int i2 = vert(0.5f, 0.5f, 0, 0, 0, 1);
            color(u0, v0, 0);
            int i3 = vert(-0.5f, 0.5f, 0, 0, 0, 1);
            tri(i0, i1, i2);
            tri(i0, i2, i3);
            r = sr;
            g = sg;
            b = sb;
            mat = sm;
            em = se;
            return this;
        }

        // window quad: UVs go into channels r/g, the third argument into channel b
        Builder winQuad(Matrix4f m, float w, float h, float bright, float glow) {
            xf(m);
            float sr = r, sg = g, sb = b, sm = mat, se = em;
            mat = 11;
            em = glow;
            color(0, 0, bright);
            int a = vert(-w / 2, -h / 2, 0, 0, 0, 1);
            color(1, 0, bright);
            int b2 = vert(w / 2, -h / 2, 0, 0, 0, 1);
            color(1, 1, bright);
            int c = vert(w / 2, h / 2, 0, 0, 0, 1);
            color(0, 1, bright);
            int d = vert(-w / 2, h / 2, 0, 0, 0, 1);
            tri(a, b2, c);
            tri(a, c, d);
            r = sr;
            g = sg;
            b = sb;
            mat = sm;
            em = se;
            return this;
        }

        // octahedron
        Builder octa(Matrix4f m) {
            xf(m);
            float[][] P = {{ 1, 0, 0}, {-1, 0, 0}, { 0, 1.4f, 0}, { 0, -1.4f, 0}, { 0, 0, 1}, { 0, 0, -1}};
            int[][] F = {{0, 2, 4}, {4, 2, 1}, {1, 2, 5}, {5, 2, 0},
                    {4, 3, 0}, {1, 3, 4}, {5, 3, 1}, {0, 3, 5}};
            for (int[] f : F) {
                // face normal
                Vector3f p0 = new Vector3f(P[f[0]]), p1 = new Vector3f(P[f[1]]), p2 = new Vector3f(P[f[2]]);
                Vector3f n = new Vector3f(p1).sub(p0).cross(new Vector3f(p2).sub(p0)).normalize();
                int i0 = vert(p0.x, p0.y, p0.z, n.x, n.y, n.z), i1 = vert(p1.x, p1.y, p1.z, n.x, n.y, n.z);
                int i2 = vert(p2.x, p2.y, p2.z, n.x, n.y, n.z);
                tri(i0, i1, i2);
            }
            return this;
        }

        /**
         * Uploads only the written part of each array. The three index channels are concatenated
         * in order main, detail 1, detail 2, which is what the c0/c1 cut points depend on. The
         * element buffer is bound while the VAO is bound, so the VAO records it. The Builder is
         * not cleared, so calling build again uploads the same data plus anything added since.
         */
        Mesh build() {
            Mesh m = new Mesh();
            m.vao = GL33C.glGenVertexArrays();
            GL33C.glBindVertexArray(m.vao);
            m.vbo = GL33C.glGenBuffers();
            GL33C.glBindBuffer(GL33C.GL_ARRAY_BUFFER, m.vbo);
            var vb = BufferUtils.createFloatBuffer(vn);
            vb.put(v, 0, vn).flip();
            GL33C.glBufferData(GL33C.GL_ARRAY_BUFFER, vb, GL33C.GL_STATIC_DRAW);
            m.ebo = GL33C.glGenBuffers();
            GL33C.glBindBuffer(GL33C.GL_ELEMENT_ARRAY_BUFFER, m.ebo);
            var ib = BufferUtils.createIntBuffer(in + in1 + in2);
            ib.put(idx, 0, in).put(idx1, 0, in1).put(idx2, 0, in2).flip();
            GL33C.glBufferData(GL33C.GL_ELEMENT_ARRAY_BUFFER, ib, GL33C.GL_STATIC_DRAW);
            // vertex attributes
            int stride = 11 * 4;
            GL33C.glEnableVertexAttribArray(0);
            GL33C.glVertexAttribPointer(0, 3, GL33C.GL_FLOAT, false, stride, 0);
            GL33C.glEnableVertexAttribArray(1);
            GL33C.glVertexAttribPointer(1, 3, GL33C.GL_FLOAT, false, stride, 3 * 4);
            GL33C.glEnableVertexAttribArray(2);
            GL33C.glVertexAttribPointer(2, 3, GL33C.GL_FLOAT, false, stride, 6 * 4);
            GL33C.glEnableVertexAttribArray(3);
            GL33C.glVertexAttribPointer(3, 1, GL33C.GL_FLOAT, false, stride, 9 * 4);
            GL33C.glEnableVertexAttribArray(4);
            GL33C.glVertexAttribPointer(4, 1, GL33C.GL_FLOAT, false, stride, 10 * 4);
            m.count = in + in1 + in2;
            // statistics
            totalV += (vn / 11);
            totalT += ((in + in1 + in2) / 3);
            // With no detail triangles the cut points stay -1, so draw() always uses count.
            if (in1 + in2 > 0) {
                m.c0 = in;
                m.c1 = in + in1;
            }
            // Unbinding stops later GL_ELEMENT_ARRAY_BUFFER binds from changing this mesh's VAO.
            GL33C.glBindVertexArray(0);
            return m;
        }

        /**
         * Running totals of vertices and triangles over every build on any Builder.
         */
        static long totalV, totalT;
    }

    // off-screen render target (colour texture + optional depth)
    static final class Target {
        /**
         * depth stays 0 when created without depth.
         */
        int fbo, tex, depth, w, h;

        /**
         * Allocates an uninitialised colour texture with the given internal format and, if asked,
         * a 24-bit depth renderbuffer. Completeness is checked while the framebuffer is still
         * bound, then the default framebuffer is restored. The new texture stays bound to
         * GL_TEXTURE_2D.
         */
        Target(int w, int h, int internal, boolean withDepth) {
            this.w = w;
            this.h = h;
            fbo = GL33C.glGenFramebuffers();
            GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, fbo);
            tex = GL33C.glGenTextures();
            GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, tex);
            GL33C.glTexImage2D(GL33C.GL_TEXTURE_2D, 0, internal, w, h, 0, GL33C.GL_RGBA, GL33C.GL_FLOAT, (FloatBuffer) null);
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MIN_FILTER, GL33C.GL_LINEAR);
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MAG_FILTER, GL33C.GL_LINEAR);
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_WRAP_S, GL33C.GL_CLAMP_TO_EDGE);
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_WRAP_T, GL33C.GL_CLAMP_TO_EDGE);
            GL33C.glFramebufferTexture2D(GL33C.GL_FRAMEBUFFER, GL33C.GL_COLOR_ATTACHMENT0, GL33C.GL_TEXTURE_2D, tex, 0);
            if (withDepth) {
                depth = GL33C.glGenRenderbuffers();
                GL33C.glBindRenderbuffer(GL33C.GL_RENDERBUFFER, depth);
                GL33C.glRenderbufferStorage(GL33C.GL_RENDERBUFFER, GL33C.GL_DEPTH_COMPONENT24, w, h);
                GL33C.glFramebufferRenderbuffer(GL33C.GL_FRAMEBUFFER, GL33C.GL_DEPTH_ATTACHMENT, GL33C.GL_RENDERBUFFER, depth);
            }
            check();
            GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, 0);
        }

        /**
         * The viewport is not part of framebuffer state, so it is set here each time the target is
         * bound.
         */
        void bind() {
            GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, fbo);
            GL33C.glViewport(0, 0, w, h);
        }

    }

    /**
     * Multisampled RGBA16F colour and 24-bit depth renderbuffers, meant to be drawn into and then
     * resolved into a Target.
     */
    static final class MsTarget {
        // MS target (colour RBO + depth RBO)
        int fbo, color, depth, w, h;

        /**
         * Both attachments use the same sample count; GL treats a mismatch as an incomplete
         * framebuffer, and check() then throws.
         */
        MsTarget(int w, int h, int samples) {
            this.w = w;
            this.h = h;
            fbo = GL33C.glGenFramebuffers();
            GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, fbo);
            color = GL33C.glGenRenderbuffers();
            GL33C.glBindRenderbuffer(GL33C.GL_RENDERBUFFER, color);
            GL33C.glRenderbufferStorageMultisample(GL33C.GL_RENDERBUFFER, samples, GL33C.GL_RGBA16F, w, h);
            GL33C.glFramebufferRenderbuffer(GL33C.GL_FRAMEBUFFER, GL33C.GL_COLOR_ATTACHMENT0, GL33C.GL_RENDERBUFFER, color);
            depth = GL33C.glGenRenderbuffers();
            GL33C.glBindRenderbuffer(GL33C.GL_RENDERBUFFER, depth);
            GL33C.glRenderbufferStorageMultisample(GL33C.GL_RENDERBUFFER, samples, GL33C.GL_DEPTH_COMPONENT24, w, h);
            GL33C.glFramebufferRenderbuffer(GL33C.GL_FRAMEBUFFER, GL33C.GL_DEPTH_ATTACHMENT, GL33C.GL_RENDERBUFFER, depth);
            check();
            GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, 0);
        }

        void bind() {
            GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, fbo);
            GL33C.glViewport(0, 0, w, h);
        }

        // resolve (MSAA → single) into a Target
        void resolve(Target dst) {
            // The read and draw bindings stay on these two framebuffers afterwards, so later
            // drawing must bind its own target first.
            GL33C.glBindFramebuffer(GL33C.GL_READ_FRAMEBUFFER, fbo);
            GL33C.glBindFramebuffer(GL33C.GL_DRAW_FRAMEBUFFER, dst.fbo);
            // Only colour is resolved. GL rejects a blit from a multisampled source unless the
            // source and destination rectangles match, so dst must be w×h.
            GL33C.glBlitFramebuffer(0, 0, w, h, 0, 0, dst.w, dst.h, GL33C.GL_COLOR_BUFFER_BIT, GL33C.GL_NEAREST);
        }
    }

    /**
     * Depth-only framebuffer whose depth texture can be sampled later, read with nearest filtering
     * and clamped at the edges.
     */
    static final class DepthTarget {
        // depth-only target
        int fbo, tex, w, h;

        DepthTarget(int w, int h) {
            this.w = w;
            this.h = h;
            fbo = GL33C.glGenFramebuffers();
            GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, fbo);
            tex = GL33C.glGenTextures();
            GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, tex);
            GL33C.glTexImage2D(GL33C.GL_TEXTURE_2D, 0, GL33C.GL_DEPTH_COMPONENT24, w, h, 0, GL33C.GL_DEPTH_COMPONENT, GL33C.GL_FLOAT, (FloatBuffer) null);
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MIN_FILTER, GL33C.GL_NEAREST);
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MAG_FILTER, GL33C.GL_NEAREST);
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_WRAP_S, GL33C.GL_CLAMP_TO_EDGE);
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_WRAP_T, GL33C.GL_CLAMP_TO_EDGE);
            GL33C.glFramebufferTexture2D(GL33C.GL_FRAMEBUFFER, GL33C.GL_DEPTH_ATTACHMENT, GL33C.GL_TEXTURE_2D, tex, 0);
            // With no colour attachment, draw and read buffers must be NONE or GL reports the
            // framebuffer incomplete.
            GL33C.glDrawBuffer(GL33C.GL_NONE);
            GL33C.glReadBuffer(GL33C.GL_NONE);
            check();
            GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, 0);
        }
    }

    /**
     * Square depth texture set up for shadow comparison sampling.
     */
    static final class ShadowMap {
        int fbo, tex, size;

        ShadowMap(int size) {
            this.size = size;
            fbo = GL33C.glGenFramebuffers();
            GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, fbo);
            tex = GL33C.glGenTextures();
            GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, tex);
            GL33C.glTexImage2D(GL33C.GL_TEXTURE_2D, 0, GL33C.GL_DEPTH_COMPONENT24, size, size, 0, GL33C.GL_DEPTH_COMPONENT, GL33C.GL_FLOAT, (FloatBuffer) null);
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MIN_FILTER, GL33C.GL_LINEAR);
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MAG_FILTER, GL33C.GL_LINEAR);
            // Samples outside the map read the white border, i.e. depth 1.0, so a LEQUAL
            // comparison there passes for any depth up to 1.0.
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_WRAP_S, GL33C.GL_CLAMP_TO_BORDER);
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_WRAP_T, GL33C.GL_CLAMP_TO_BORDER);
            GL33C.glTexParameterfv(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_BORDER_COLOR, new float[]{1f, 1f, 1f, 1f});
            // comparison sampling
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_COMPARE_MODE, GL33C.GL_COMPARE_REF_TO_TEXTURE);
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_COMPARE_FUNC, GL33C.GL_LEQUAL);
            GL33C.glFramebufferTexture2D(GL33C.GL_FRAMEBUFFER, GL33C.GL_DEPTH_ATTACHMENT, GL33C.GL_TEXTURE_2D, tex, 0);
            GL33C.glDrawBuffer(GL33C.GL_NONE);
            GL33C.glReadBuffer(GL33C.GL_NONE);
            check();
            GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, 0);
        }
    }

    // reusable FBO check
    static void check() {
        // Tests whatever framebuffer is bound to GL_FRAMEBUFFER, so callers run this before
        // unbinding. On failure the status code goes into the message in hex.
        int s = GL33C.glCheckFramebufferStatus(GL33C.GL_FRAMEBUFFER);
        if (s != GL33C.GL_FRAMEBUFFER_COMPLETE) {
            throw new RuntimeException("FBO incomplete " + Integer.toHexString(s));
        }
    }

    /**
     * Returns a new VAO with no buffers attached and no attributes enabled; the caller owns it.
     */
    static int emptyVao() {
        return GL33C.glGenVertexArrays();
    }

    /**
     * Returns a new empty list on each call.
     */
    static ArrayList<float[]> dummy() {
        return new ArrayList<>();
    }
}
