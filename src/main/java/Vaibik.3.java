/*
 * Sets up the GPU side of a night scene: it compiles every shader, builds a snow particle buffer,
 * uploads a painted texture atlas and allocates a large single-channel trail mask texture. initGl
 * needs a current OpenGL context and W and H already set, because it ends up calling
 * createTargets, which sizes every framebuffer and the UI texture from them. resize frees those
 * size-dependent targets, stores the new size, rebuilds them and then updates ui, so ui must be
 * assigned before the first resize. setFullscreen only reshapes the GLFW window and leaves the
 * resize work to its caller.
 */
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Random;
import org.lwjgl.BufferUtils;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWVidMode;
import org.lwjgl.opengl.EXTTextureFilterAnisotropic;
import org.lwjgl.opengl.GL33C;

public final class Vaibik {

    // ---- settings ----
    long win; int W, H; boolean fullscreen = true; int gfx = 2;
    /**
     * setFullscreen sets this back to true after every window change.
     */
    boolean firstMouse = true;

    // ---- world data ----
    BufferedImage atlasImg; int atlasTex; int trailTex; ByteBuffer trail;

    // ---- GL objects ----
    Gl.Shader scene, shadow, pre, sky, snowSh, down, blur, fin, ssao;
    /**
     * b1, b2 and b3 are half, quarter and eighth resolution; each has a same-sized partner ending
     * in t, and aoT and aoT2 are a half-resolution pair.
     */
    Gl.MsTarget ms; Gl.Target hdr, b1, b1t, b2, b2t, b3, b3t, aoT, aoT2; Gl.DepthTarget depthT; Gl.ShadowMap sm;
    /**
     * A uiTex of zero means no texture exists yet, so createTargets generates one only on its
     * first run and reuses that id after that.
     */
    int emptyVao, snowVao; int snowCount; int uiTex = 0;
    /**
     * uiPix is the raster backing array of uiImg, so writing into it changes the image directly;
     * uiBuf holds W*H ints.
     */
    BufferedImage uiImg; int[] uiPix; Ui ui; IntBuffer uiBuf;

    void initGl() {
        // vertex shader shared by the scene and depth pre-pass
        String sceneVs = "in vec3 aPos; in vec3 aNrm; in vec3 aCol; in float aEm; in float aMat;\nuniform mat4 uModel, uVP, uLightVP;\nout vec3 vW; out vec3 vN; out vec3 vC; out float vEm; out float vMat; out vec4 vSh;\ninvariant gl_Position;\nvoid main(){ vec4 w=uModel*vec4(aPos,1.); vW=w.xyz; vN=mat3(uModel)*aNrm; vC=aCol; vEm=aEm; vMat=aMat; vSh=uLightVP*w; gl_Position=uVP*w; }\n";
        // fullscreen triangle generated from gl_VertexID
        String quadVs = "out vec2 vUv; void main(){ vec2 p=vec2((gl_VertexID<<1)&2, gl_VertexID&2); vUv=p; gl_Position=vec4(p*2.-1.,1.,1.); }\n";
        String fsF = Shaders.sceneFs(gfx);
        scene   = new Gl.Shader(sceneVs,  fsF);
        // The shadow pass only transforms positions by the light matrix, and its colour output is
        // constant because only the depth it writes matters.
        shadow  = new Gl.Shader("in vec3 aPos; uniform mat4 uModel, uLightVP; void main(){ gl_Position=uLightVP*uModel*vec4(aPos,1.); }\n",
                "out vec4 frag; void main(){ frag=vec4(1.); }\n");
        // The depth pre-pass reuses sceneVs, whose invariant gl_Position keeps its depths
        // identical to the scene pass. When the rounded material id is 9, vC.xy is used as an
        // atlas coordinate, and texels with alpha below 0.4 are discarded so cut-out areas do not
        // block later fragments.
        pre     = new Gl.Shader(sceneVs,
                "in vec3 vC; in float vMat; out vec4 frag; uniform sampler2D uAtlas;\nvoid main(){ if(int(vMat+0.5)==9 && texture(uAtlas,vC.xy).a<0.4) discard; frag=vec4(0.); }\n");
        // Rebuilds the view ray from the inverse view-projection at the far plane. It layers a
        // gradient, hashed stars on a 260-cell grid, a moon disc with fbm detail and a halo, an
        // aurora band scaled by uAurora, and clouds, then fades towards uFogCol near the horizon.
        // Any ray pointing below the horizon shows uFogCol only.
        sky     = new Gl.Shader(quadVs,
                "float hash(vec3 p){ p=fract(p*0.3183099+vec3(.1,.17,.13)); p*=17.0; return fract(p.x*p.y*p.z*(p.x+p.y+p.z)); }\nfloat hash2(vec2 p){ return fract(sin(dot(p,vec2(127.1,311.7)))*43758.5453); }\nfloat vnoise(vec2 p){ vec2 i=floor(p), f=fract(p); f=f*f*(3.-2.*f); return mix(mix(hash2(i),hash2(i+vec2(1,0)),f.x),mix(hash2(i+vec2(0,1)),hash2(i+vec2(1,1)),f.x),f.y); }\nfloat fbm(vec2 p){ float s=0., a=.5; for(int i=0;i<5;i++){ s+=a*vnoise(p); p*=2.03; a*=.5; } return s; }\nin vec2 vUv; out vec4 frag;\nuniform mat4 uInvVP; uniform vec3 uCam, uMoonDir, uFogCol; uniform float uTime, uAurora;\nvoid main(){\n vec4 a=uInvVP*vec4(vUv*2.-1.,1.,1.); vec3 dir=normalize(a.xyz/a.w-uCam);\n float y=dir.y;\n vec3 zen=vec3(0.003,0.005,0.018), hor=vec3(0.085,0.058,0.085);\n vec3 glow=vec3(0.16,0.08,0.035)*exp(-max(y,0.)*7.);\n vec3 col=mix(hor,zen,pow(clamp(y,0.,1.),0.45))+glow;\n vec3 sd=dir*260.; vec3 c=floor(sd); float h=hash(c);\n float st=step(0.9965,h)*smoothstep(0.14,0.,length(fract(sd)-0.5))*(0.55+0.45*sin(uTime*(1.5+h*4.)+h*90.));\n col+=vec3(0.85,0.85,1.)*st*1.6*smoothstep(0.02,0.25,y);\n float md=dot(dir,normalize(uMoonDir));\n float disc=smoothstep(0.99955,0.99968,md);\n vec3 mdir=dir-normalize(uMoonDir); float cr=fbm(mdir.xy*900.+mdir.z*500.);\n col=mix(col,vec3(1.,0.96,0.88)*(5.5+2.5*cr),disc);\n col+=vec3(0.55,0.5,0.75)*(pow(max(md,0.),700.)*0.9+pow(max(md,0.),40.)*0.10+pow(max(md,0.),6.)*0.03);\n if(y>0.){ vec2 uv=dir.xz/(y+0.12);\n  float n=fbm(vec2(uv.x*0.35+uTime*0.015,uv.y*0.2));\n  float band=exp(-pow((uv.y+1.6+sin(uv.x*0.45+uTime*0.04)*0.9+n*1.6),2.)*0.9);\n  float curt=0.5+0.5*sin(uv.x*3.2+n*7.+uTime*0.25); curt=pow(curt,3.)*0.8+0.2;\n  vec3 ac=mix(vec3(0.2,0.9,0.75),vec3(0.65,0.25,1.0),smoothstep(0.,0.6,y)+0.3*n);\n  col+=ac*band*curt*smoothstep(0.02,0.35,y)*0.22*uAurora; }\n if(y>0.){ vec2 cu=dir.xz/(y+0.08)*0.35+vec2(uTime*0.004,uTime*0.002);\n  float cl=smoothstep(0.42,0.86,fbm(cu*1.3)+0.12*fbm(cu*5.));\n  cl*=1.-0.75*smoothstep(0.995,0.9996,md);\n  vec3 cc=mix(vec3(0.17,0.09,0.24),vec3(0.06,0.045,0.11),smoothstep(0.,0.45,y));\n  cc+=vec3(0.5,0.45,0.7)*pow(max(md,0.),30.)*0.35;\n  col=mix(col,cc,cl*0.88*smoothstep(0.,0.1,y)); }\n col=mix(col,uFogCol,exp(-max(y,0.)*9.)*0.92);\n if(y<0.) col=uFogCol;\n frag=vec4(col,1.);\n}\n");
        // Snow moves entirely in the vertex shader: each flake falls at its speed (aNrm.x) times
        // uTime, drifts with uWind and sways, then mod wraps it into a box of size uBox centred on
        // the camera. Flakes inside the uNoMin and uNoMax box are moved off screen. For example,
        // with seed 0, z=10, uVH=1080 and uP[1][1]=1.732, px is 0.012*1080*1.732/10, about 2.25.
        snowSh  = new Gl.Shader("in vec3 aPos; in vec3 aNrm;\nuniform mat4 uV, uP; uniform vec3 uCam, uBox; uniform float uTime, uSize, uVH; uniform vec2 uWind;\nuniform int uNumL; uniform vec3 uLPos[12]; uniform vec3 uLCol[12]; uniform float uLRad[12];\nuniform vec3 uMoonCol; uniform vec3 uNoMin, uNoMax;\nout vec3 vCol; out float vA;\nvoid main(){\n float sp=aNrm.x, seed=aNrm.y;\n vec3 p=aPos; p.y-=uTime*sp; p.xz+=uWind*uTime*(0.6+0.4*seed);\n p.x+=sin(uTime*(0.7+seed)+seed*40.)*0.35; p.z+=cos(uTime*(0.5+seed*0.8)+seed*20.)*0.35;\n p=mod(p-uCam+uBox*0.5,uBox)+uCam-uBox*0.5;\n if(all(greaterThan(p,uNoMin))&&all(lessThan(p,uNoMax))){ gl_Position=vec4(2.,2.,2.,1.); gl_PointSize=1.; vA=0.; vCol=vec3(0.); return; }\n vec4 mv=uV*vec4(p,1.); gl_Position=uP*mv;\n float z=max(-mv.z,0.05); float px=(0.012+0.02*seed)*uVH*uP[1][1]/(z);\n gl_PointSize=clamp(px,1.,60.);\n vec3 c=uMoonCol*0.35+vec3(0.05,0.05,0.09);\n for(int i=0;i<uNumL;i++){ vec3 d=uLPos[i]-p; float l2=dot(d,d); float f=clamp(1.-l2/(uLRad[i]*uLRad[i]),0.,1.); c+=uLCol[i]*f*f/(l2+1.)*1.6; }\n vCol=c; vA=smoothstep(45.,8.,z)*smoothstep(0.1,0.6,z)*(px<1.?px:1.)*clamp(4./px,0.25,1.);\n}\n",
                "in vec3 vCol; in float vA; out vec4 frag;\nvoid main(){ float d=length(gl_PointCoord-0.5); float a=smoothstep(0.5,0.1,d); frag=vec4(vCol*1.4,a*vA*0.95); }\n");
        // Averages four taps set one texel diagonally from the centre. When uThresh is above zero
        // it also applies a soft brightness threshold whose gain is capped at 4, which turns the
        // pass into bloom extraction; at zero or below it is a plain downsample.
        down    = new Gl.Shader(quadVs,
                "in vec2 vUv; out vec4 frag; uniform sampler2D uTex; uniform vec2 uTexel; uniform float uThresh;\nvoid main(){ vec3 c=texture(uTex,vUv+uTexel*vec2(-1,-1)).rgb+texture(uTex,vUv+uTexel*vec2(1,-1)).rgb+texture(uTex,vUv+uTexel*vec2(-1,1)).rgb+texture(uTex,vUv+uTexel*vec2(1,1)).rgb; c*=0.25;\n if(uThresh>0.){ float br=max(c.r,max(c.g,c.b)); float k=max(br-uThresh,0.); k=k*k/(br*0.5+0.0001)+max(br-uThresh*1.5,0.); c*=min(k/(br+0.0001),4.); }\n frag=vec4(c,1.); }\n");
        // A 9-tap Gaussian whose weights add up to about 1 (0.227 + 2*0.386), with taps 1.5 texels
        // apart along uDir. A single pass blurs along one axis only.
        blur    = new Gl.Shader(quadVs,
                "in vec2 vUv; out vec4 frag; uniform sampler2D uTex; uniform vec2 uDir;\nvoid main(){ float w[5]=float[](0.227027,0.1945946,0.1216216,0.054054,0.016216);\n vec3 c=texture(uTex,vUv).rgb*w[0];\n for(int i=1;i<5;i++){ c+=texture(uTex,vUv+uDir*float(i)*1.5).rgb*w[i]; c+=texture(uTex,vUv-uDir*float(i)*1.5).rgb*w[i]; }\n frag=vec4(c,1.); }\n");
        // Applies chromatic aberration that grows with squared distance from the centre, AO scaled
        // by uAoK, a weighted sum of the three bloom levels, exposure, ACES tone mapping, 2.2
        // gamma, tint, vignette, grain and fade. Pixel-space overlays then follow: an x gradient,
        // a coloured vignette, an elliptical puff, the premultiplied uOvl, and finally the
        // premultiplied UI sampled with a flipped v.
        fin     = new Gl.Shader(quadVs,
                "in vec2 vUv; out vec4 frag;\nuniform sampler2D uHdr, uB1, uB2, uB3, uUi, uAo; uniform float uExposure, uBloom, uTime, uFade, uUiOn, uAoK;\nuniform vec4 uOvl, uVigC, uGradC, uGradX, uPuff; uniform vec2 uVigP, uRes;\nvec3 aces(vec3 x){ return clamp((x*(2.51*x+0.03))/(x*(2.43*x+0.59)+0.14),0.,1.); }\nfloat h(vec2 p){ return fract(sin(dot(p,vec2(12.9898,78.233)))*43758.5453); }\nvoid main(){\n vec2 uv=vUv; vec2 cc=uv-0.5;\n float ca=0.0018*dot(cc,cc)*4.;\n vec3 c=vec3(texture(uHdr,uv+cc*ca).r,texture(uHdr,uv).g,texture(uHdr,uv-cc*ca).b);\n c*=mix(1.,texture(uAo,uv).r,uAoK);\n vec3 b=texture(uB1,uv).rgb*0.55+texture(uB2,uv).rgb*0.45+texture(uB3,uv).rgb*0.5;\n c+=b*uBloom;\n c*=uExposure;\n c=aces(c);\n c=pow(c,vec3(1./2.2));\n c=mix(c, c*vec3(1.02,0.98,1.03), 0.6);\n c+=vec3(0.012,0.008,0.025)*(1.-c);\n float vig=smoothstep(1.05,0.25,length(cc*vec2(1.25,1.)));\n c*=mix(0.55,1.,vig);\n c+=(h(uv*vec2(1920.,1080.)+fract(uTime)*100.)-0.5)*0.028;\n c*=uFade;\n vec2 px=vec2(uv.x,1.-uv.y)*uRes;\n if(uGradC.a>0.){ float t=clamp((px.x-uGradX.x)/(uGradX.z-uGradX.x),0.,1.); float a=mix(uGradX.y,uGradX.w,t)*uGradC.a; c=mix(c,uGradC.rgb,a); }\n if(uVigC.a>0.){ float d=length(px-uRes*0.5)/(uRes.x*uVigP.y); float a=clamp((d-uVigP.x)/(1.-uVigP.x),0.,1.)*uVigC.a; c=mix(c,uVigC.rgb,a); }\n if(uPuff.w>0.){ vec2 q=(px-uPuff.xy)/vec2(uPuff.z,uPuff.z*0.6); float a=clamp(1.-length(q),0.,1.)*uPuff.w; c=mix(c,vec3(0.92,0.92,1.),a); }\n c=uOvl.rgb+c*(1.-uOvl.a);\n if(uUiOn>0.5){ vec4 u=texture(uUi,vec2(uv.x,1.-uv.y)); c=u.rgb+c*(1.-u.a); }\n frag=vec4(c,1.);\n}\n");
        // Rebuilds view-space position from depth and a normal from neighbouring positions; depth
        // at or above 0.99999 counts as sky and gets no occlusion. It takes 14 samples on a
        // golden-angle spiral with a random rotation per pixel, using radius R = -z*0.04 clamped
        // to 0.25 to 1.2, so P.z = -10 gives R = 0.4.
        ssao    = new Gl.Shader(quadVs,
                "in vec2 vUv; out vec4 frag; uniform sampler2D uDepth; uniform mat4 uInvP, uP; uniform vec2 uTexel;\nvec3 vpos(vec2 uv){ float d=texture(uDepth,uv).r; vec4 p=uInvP*vec4(uv*2.-1.,d*2.-1.,1.); return p.xyz/p.w; }\nfloat h(vec2 p){ return fract(sin(dot(p,vec2(12.9898,78.233)))*43758.5453); }\nvoid main(){\n float d=texture(uDepth,vUv).r; if(d>=0.99999){ frag=vec4(1.); return; }\n vec3 P=vpos(vUv);\n vec3 N=normalize(cross(vpos(vUv+vec2(uTexel.x,0.))-P, vpos(vUv+vec2(0.,uTexel.y))-P)); if(dot(N,-P)<0.) N=-N;\n vec3 T=normalize(cross(N,abs(N.y)<0.9?vec3(0,1,0):vec3(1,0,0))); vec3 B=cross(N,T);\n float R=clamp(-P.z*0.04,0.25,1.2), ao=0., a0=h(vUv*vec2(1733.,977.))*6.2831;\n for(int i=0;i<14;i++){ float fi=float(i); float a=a0+fi*2.39996; float r=sqrt((fi+0.5)/14.)*R;\n  vec3 S=P+(T*cos(a)+B*sin(a))*r+N*r*0.55;\n  vec4 c=uP*vec4(S,1.); vec2 suv=c.xy/c.w*0.5+0.5; if(suv.x<0.||suv.y<0.||suv.x>1.||suv.y>1.) continue;\n  float sz=vpos(suv).z; float range=smoothstep(0.,1.,R/abs(P.z-sz));\n  ao+=(sz>=S.z+0.03?1.:0.)*range; }\n ao=1.-ao/14.; frag=vec4(vec3(pow(clamp(ao,0.,1.),1.6)),1.);\n}\n");

        sm = new Gl.ShadowMap(Plat.shadowSize());
        // Core-profile drawing needs a bound VAO even for the fullscreen triangle, which reads no
        // attributes.
        emptyVao = GL33C.glGenVertexArrays();

        // createTargets must run after W and H hold the window size.
        createTargets();

        // snow field
        snowCount = Plat.snowCount();
        // The fixed seed gives the same snow layout on every run.
        Random r = new Random(3);
        // Each flake takes six floats: a position in a 70 by 34 by 70 box, a speed from 0.7 to
        // 1.6, a seed from 0 to 1, and a zero pad.
        FloatBuffer sb = BufferUtils.createFloatBuffer(snowCount * 6);
        for (int i = 0; i < snowCount; i++)
            sb.put(r.nextFloat() * 70f).put(r.nextFloat() * 34f).put(r.nextFloat() * 70f)
              .put(0.7f + r.nextFloat() * 0.9f).put(r.nextFloat()).put(0f);
        sb.flip();
        snowVao = GL33C.glGenVertexArrays();
        GL33C.glBindVertexArray(snowVao);
        GL33C.glBindBuffer(GL33C.GL_ARRAY_BUFFER, GL33C.glGenBuffers());
        GL33C.glBufferData(GL33C.GL_ARRAY_BUFFER, sb, GL33C.GL_STATIC_DRAW);
        // The stride is 24 bytes, or six floats. Attribute 1 starts at byte 12 and carries the
        // speed and seed that the snow shader reads as aNrm.x and aNrm.y.
        GL33C.glEnableVertexAttribArray(0); GL33C.glVertexAttribPointer(0, 3, GL33C.GL_FLOAT, false, 24, 0);
        GL33C.glEnableVertexAttribArray(1); GL33C.glVertexAttribPointer(1, 3, GL33C.GL_FLOAT, false, 24, 12);
        GL33C.glBindVertexArray(0);

        // atlas texture
        atlasImg = Atlas.paint();
        // Reads exactly 2048 by 2048 ARGB ints. On little-endian hosts, BGRA with
        // UNSIGNED_INT_8_8_8_8_REV stores each int's channels in the right order.
        int[] rgb = atlasImg.getRGB(0, 0, 2048, 2048, null, 0, 2048);
        IntBuffer ib = BufferUtils.createIntBuffer(rgb.length); ib.put(rgb).flip();
        atlasTex = GL33C.glGenTextures();
        GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, atlasTex);
        GL33C.glTexImage2D(GL33C.GL_TEXTURE_2D, 0, GL33C.GL_RGBA8, 2048, 2048, 0, GL33C.GL_BGRA,
            GL33C.GL_UNSIGNED_INT_8_8_8_8_REV, ib);
        // Mipmaps must exist before LINEAR_MIPMAP_LINEAR is set, or the texture is incomplete and
        // samples as black.
        GL33C.glGenerateMipmap(GL33C.GL_TEXTURE_2D);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MIN_FILTER, GL33C.GL_LINEAR_MIPMAP_LINEAR);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MAG_FILTER, GL33C.GL_LINEAR);
        GL33C.glTexParameterf(GL33C.GL_TEXTURE_2D, EXTTextureFilterAnisotropic.GL_TEXTURE_MAX_ANISOTROPY_EXT, 8f);
        // Clears any error left by the anisotropy call on drivers without that extension, so it is
        // not blamed on a later call.
        GL33C.glGetError();

        // trail mask
        final int TS = 8192;
        // 8192*8192 gives 67,108,864 bytes of direct memory.
        trail = BufferUtils.createByteBuffer(TS * TS);
        trailTex = GL33C.glGenTextures();
        GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, trailTex);
        // Rows are tightly packed bytes; this unpack alignment stays in effect for every later
        // texture upload.
        GL33C.glPixelStorei(GL33C.GL_UNPACK_ALIGNMENT, 1);
        GL33C.glTexImage2D(GL33C.GL_TEXTURE_2D, 0, GL33C.GL_R8, TS, TS, 0, GL33C.GL_RED, GL33C.GL_UNSIGNED_BYTE, trail);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MIN_FILTER, GL33C.GL_LINEAR);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MAG_FILTER, GL33C.GL_LINEAR);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_WRAP_S, GL33C.GL_CLAMP_TO_EDGE);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_WRAP_T, GL33C.GL_CLAMP_TO_EDGE);

    }

    // ---- framebuffers / UI texture ----
    void createTargets() {
        // The sample count comes from gfx (2 gives 4, 1 gives 2, 0 gives 0), capped by Plat.msaa()
        // and then by GL_MAX_SAMPLES; for example, gfx 1 with both caps at 8 gives 2.
        int want = Math.min(Plat.msaa(), gfx == 2 ? 4 : (gfx == 1 ? 2 : 0));
        int maxS = GL33C.glGetInteger(GL33C.GL_MAX_SAMPLES);
        int S = Math.min(want, maxS);
        ms = new Gl.MsTarget(W, H, S);
        hdr = new Gl.Target(W, H, GL33C.GL_RGBA16F, false);
        // Integer division rounds down, so a width of 1366 gives 683, 341 and 170 for the three
        // bloom levels.
        b1 = new Gl.Target(W/2, H/2, GL33C.GL_RGBA16F, false);
        b1t = new Gl.Target(W/2, H/2, GL33C.GL_RGBA16F, false);
        b2 = new Gl.Target(W/4, H/4, GL33C.GL_RGBA16F, false);
        b2t = new Gl.Target(W/4, H/4, GL33C.GL_RGBA16F, false);
        b3 = new Gl.Target(W/8, H/8, GL33C.GL_RGBA16F, false);
        b3t = new Gl.Target(W/8, H/8, GL33C.GL_RGBA16F, false);
        depthT = new Gl.DepthTarget(W, H);
        aoT = new Gl.Target(W / 2, H / 2, GL33C.GL_RGBA16F, false);
        aoT2 = new Gl.Target(W / 2, H / 2, GL33C.GL_RGBA16F, false);

        // The UI image is premultiplied, which matches the u.rgb + c*(1-u.a) blend in fin.
        uiImg = new BufferedImage(W, H, BufferedImage.TYPE_INT_ARGB_PRE);
        uiPix = ((DataBufferInt) uiImg.getRaster().getDataBuffer()).getData();
        uiBuf = BufferUtils.createIntBuffer(W * H);
        if (uiTex == 0) uiTex = GL33C.glGenTextures();
        GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, uiTex);
        // A null pointer allocates storage without uploading data; it is reallocated at the new
        // size on every call.
        GL33C.glTexImage2D(GL33C.GL_TEXTURE_2D, 0, GL33C.GL_RGBA8, W, H, 0, GL33C.GL_BGRA,
            GL33C.GL_UNSIGNED_INT_8_8_8_8_REV, (java.nio.IntBuffer) null);
        // Nearest filtering keeps UI pixels one to one with the screen.
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MIN_FILTER, GL33C.GL_NEAREST);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MAG_FILTER, GL33C.GL_NEAREST);
    }

    /**
     * Frees only the size-dependent objects; the shadow map, uiTex, shaders and VAOs survive. The
     * Java fields keep their deleted ids until createTargets replaces them.
     */
    void deleteTargets() {
        GL33C.glDeleteFramebuffers(ms.fbo);
        GL33C.glDeleteRenderbuffers(ms.color);
        GL33C.glDeleteRenderbuffers(ms.depth);
        Gl.Target[] ts = {hdr, b1, b1t, b2, b2t, b3, b3t, aoT, aoT2};
        for (Gl.Target t : ts) {
            GL33C.glDeleteFramebuffers(t.fbo);
            GL33C.glDeleteTextures(t.tex);
        }
        GL33C.glDeleteFramebuffers(depthT.fbo);
        GL33C.glDeleteTextures(depthT.tex);
    }

    void resize(int w, int h) {
        deleteTargets();
        // W and H must change before createTargets, which reads them to size everything.
        W = w; H = h;
        createTargets();
        ui.W = W;
        ui.H = H;
    }

    /**
     * Fullscreen here is a borderless window covering the primary monitor. Windowed mode uses 75%
     * of the monitor size, centred, so a 1920 by 1080 monitor gives a 1440 by 810 window at (240,
     * 135).
     */
    void setFullscreen(boolean fs) {
        fullscreen = fs;
        GLFWVidMode vid = GLFW.glfwGetVideoMode(GLFW.glfwGetPrimaryMonitor());
        if (fs) {
            GLFW.glfwSetWindowAttrib(win, GLFW.GLFW_DECORATED, GLFW.GLFW_FALSE);
            GLFW.glfwSetWindowPos(win, 0, 0);
            GLFW.glfwSetWindowSize(win, vid.width(), vid.height());
        } else {
            int sw = (int)(vid.width() * 0.75f), sh = (int)(vid.height() * 0.75f);
            GLFW.glfwSetWindowAttrib(win, GLFW.GLFW_DECORATED, GLFW.GLFW_TRUE);
            GLFW.glfwSetWindowSize(win, sw, sh);
            GLFW.glfwSetWindowPos(win, (vid.width() - sw) / 2, (vid.height() - sh) / 2);
        }
        firstMouse = true;
    }
}
