// GLSL source for all render passes, with detail levels for the scene shader.
final class Shaders {
    /**
     * The class holds only static GLSL strings and one helper, so the private constructor keeps it
     * from being instantiated.
     */
    private Shaders() {}

    /**
     * Equals the size of the uLPos, uLCol and uLRad arrays declared in the scene and snow shaders.
     * Both shaders loop up to uNumL over those arrays, so the light count uploaded must stay at or
     * below this bound or the loops read past the declared arrays.
     */
    static final int MAXL = 12;

    /**
     * Shared noise helpers are concatenated ahead of SCENE_FS and SKY_FS so both can call hash,
     * vnoise and fbm. vnoise blends hash2 values at the four corners of the unit cell around p,
     * eased by f*f*(3-2f) so the blend has zero slope at cell edges. fbm sums octaves starting at
     * amplitude 0.5, halving it while scaling frequency by 2.03, so five octaves peak at
     * 0.5+0.25+0.125+0.0625+0.03125 = 0.96875. sceneFs matches the loop header text verbatim, so
     * respelling it would silently stop octave reduction.
     */
    static final String COMMON = """
float hash(vec3 p){ p=fract(p*0.3183099+vec3(.1,.17,.13)); p*=17.0; return fract(p.x*p.y*p.z*(p.x+p.y+p.z)); }
float hash2(vec2 p){ return fract(sin(dot(p,vec2(127.1,311.7)))*43758.5453); }
float vnoise(vec2 p){ vec2 i=floor(p), f=fract(p); f=f*f*(3.-2.*f); return mix(mix(hash2(i),hash2(i+vec2(1,0)),f.x),mix(hash2(i+vec2(0,1)),hash2(i+vec2(1,1)),f.x),f.y); }
float fbm(vec2 p){ float s=0., a=.5; for(int i=0;i<5;i++){ s+=a*vnoise(p); p*=2.03; a*=.5; } return s; }
""";

    // ---------- main scene pass ----------
    static final String SCENE_VS = """
in vec3 aPos; in vec3 aNrm; in vec3 aCol; in float aEm; in float aMat;
uniform mat4 uModel, uVP, uLightVP;
out vec3 vW; out vec3 vN; out vec3 vC; out float vEm; out float vMat; out vec4 vSh;
invariant gl_Position;
void main(){ vec4 w=uModel*vec4(aPos,1.); vW=w.xyz; vN=mat3(uModel)*aNrm; vC=aCol; vEm=aEm; vMat=aMat; vSh=uLightVP*w; gl_Position=uVP*w; }
""";

    // ---------- depth pre-pass (cutout mat 9 discards) ----------
    static final String PRE_FS = """
in vec3 vC; in float vMat; out vec4 frag; uniform sampler2D uAtlas;
void main(){ if(int(vMat+0.5)==9 && texture(uAtlas,vC.xy).a<0.4) discard; frag=vec4(0.); }
""";

    /**
     * Per-fragment lighting for scene geometry takes the material id as vMat rounded to the
     * nearest integer, and each id branch edits albedo, normal or the wet flag before the shared
     * lighting runs. Moonlight combines wrapped diffuse, Blinn specular and the shadowAt filter.
     * Each point light fades by f squared over (l²+1), where f is 1-(l/radius)^4 clamped to 0..1;
     * at radius 10 and distance 5 that gives 0.8789/26 ≈ 0.034, and it reaches zero at the radius.
     * Material 9 discards alpha below 0.4, the same test PRE_FS uses, keeping both passes'
     * coverage identical.
     */
    static final String SCENE_FS = COMMON + """
in vec3 vW; in vec3 vN; in vec3 vC; in float vEm; in float vMat; in vec4 vSh;
out vec4 frag;
uniform vec3 uCam, uMoonDir, uMoonCol, uSkyCol, uGndCol, uFogCol;
uniform float uFogD, uTime, uEmBoost, uShTexel, uScatter;
uniform sampler2DShadow uShadow; uniform sampler2D uTrail; uniform vec3 uTrailInfo; uniform sampler2D uAtlas; uniform float uAmbK;
uniform int uNumL; uniform vec3 uLPos[12]; uniform vec3 uLCol[12]; uniform float uLRad[12];
float shadowAt(){ vec3 p=vSh.xyz/vSh.w*0.5+0.5; if(p.z>1.||p.x<0.||p.x>1.||p.y<0.||p.y>1.) return 1.; float s=0.; for(int x=-1;x<=1;x++) for(int y=-1;y<=1;y++) s+=texture(uShadow,vec3(p.xy+vec2(x,y)*uShTexel*1.3,p.z-0.0006)); return s/9.; }
void main(){
 vec3 N=normalize(vN); if(!gl_FrontFacing) N=-N; vec3 V=normalize(uCam-vW); float dist=length(uCam-vW);
 vec3 alb=vC; int mat=int(vMat+0.5); float wet=0.;
 float trail=0.;
 if(mat==1){
  vec2 tuv=(vW.xz-uTrailInfo.xy)/uTrailInfo.z+0.5;
  if(tuv.x>0.&&tuv.y>0.&&tuv.x<1.&&tuv.y<1.){ float e=1.0/2048.0; trail=texture(uTrail,tuv).r;
   float tx=texture(uTrail,tuv+vec2(e,0)).r-texture(uTrail,tuv-vec2(e,0)).r;
   float tz=texture(uTrail,tuv+vec2(0,e)).r-texture(uTrail,tuv-vec2(0,e)).r;
   N=normalize(N+vec3(tx,0.,tz)*3.0); alb*=1.0-0.22*trail; alb=mix(alb,alb*vec3(0.72,0.78,1.0),trail); }
  if(dist<45.){ float n=fbm(vW.xz*1.7); N=normalize(N+vec3(n-.5,0.,fbm(vW.zx*1.7+3.)-.5)*0.18*(1.-dist/45.)); } alb*=0.94+0.06*hash(floor(vW*9.));
 }
 if(mat==3){ float s=fract(vW.y/0.27); alb*=0.62+0.38*smoothstep(0.,0.18,s)*smoothstep(1.,0.78,s); alb*=0.85+0.15*fbm(vW.xz*3.+vW.y*.5); }
 if(mat==5){ alb*=0.8+0.2*fbm(vW.xz*6.+vW.y*4.); }
 if(mat==6){ float n=fbm(vW.xz*0.9); float n2=fbm(vW.xz*7.); vec3 asph=vec3(0.05,0.05,0.06)*(0.8+0.4*n2);  float sn=smoothstep(0.45,0.62,n+0.15*n2); alb=mix(asph,vec3(0.75,0.78,0.86),sn); wet=1.-sn; }
 if(mat==7||mat==8){ float u=(abs(N.x)>abs(N.z))?vW.z:vW.x; float row=floor(vW.y/0.075); float bu=(u+mod(row,2.)*0.125)/0.25;  float hb=hash(vec3(floor(bu),row,float(mat)));  vec2 f=vec2(fract(bu),fract(vW.y/0.075)); float mortar=1.-smoothstep(0.,0.06,f.x)*smoothstep(1.,0.94,f.x)*smoothstep(0.,0.12,f.y)*smoothstep(1.,0.88,f.y);  float far=smoothstep(8.,30.,dist); mortar*=1.-far; alb*=0.82+0.3*hb*(1.-far*0.7);  alb=mix(alb,vec3(0.5,0.5,0.52)*(mat==7?0.55:1.0),mortar*0.6); alb*=0.85+0.15*fbm(vec2(vW.x+vW.z,vW.y)*0.3); }
 if(mat==10){ float u=(abs(N.x)>abs(N.z))?vW.z:vW.x; float su=fract(u/3.0), sv=fract((vW.y-0.8)/2.9);  float seam=max(1.-smoothstep(0.,0.012,su)*smoothstep(1.,0.988,su), 1.-smoothstep(0.,0.015,sv)*smoothstep(1.,0.985,sv));  seam*=1.-smoothstep(15.,40.,dist); alb*=0.88+0.12*fbm(vec2(u,vW.y)*0.4); alb*=1.-0.45*seam; }
 vec3 texEm=vec3(0.); vec3 winRefl=vec3(0.); if(mat==9){ vec4 tx=texture(uAtlas,vC.xy); if(tx.a<0.4) discard; alb=pow(tx.rgb,vec3(2.2)); texEm=alb*vEm; }
 if(mat==11){ vec2 wuv=vC.xy; float hue=vC.z;
  vec3 tint=hue<0.12?vec3(0.6,0.25,1.):hue<0.37?vec3(1.,0.6,0.3):hue<0.62?vec3(1.,0.38,0.75):hue<0.87?vec3(0.35,0.5,1.):vec3(0.06,0.065,0.09);
  vec3 Tn=normalize(cross(vec3(0,1,0),N)); vec3 rd=-V; vec3 r=vec3(dot(rd,Tn),rd.y,-dot(rd,N)); r.z=max(r.z,0.04);
  vec3 ro=vec3((wuv.x-0.5)*1.4,0.9+wuv.y*1.5,0.);
  vec3 tb=(vec3(r.x>0.?1.5:-1.5,r.y>0.?2.7:0.,3.8)-ro)/r; float t=min(min(tb.x,tb.y),tb.z); vec3 hp=ro+r*t;
  float rid=hash(floor(vW*vec3(0.33,0.345,0.33))+vec3(3.1));
  vec3 room;
  if(t==tb.z){ room=tint*0.5;
   if(rid>0.55&&abs(hp.x+0.7)<0.55&&hp.y<2.1) room*=0.4;
   if(rid<0.55&&hp.y<0.8&&abs(hp.x-0.2)<1.0) room=tint*0.2;
   if(hp.y>1.25&&hp.y<1.75&&abs(hp.x-0.75)<0.32) room=mix(room,vec3(0.9,0.8,0.65),0.45);
   if(rid>0.8&&hp.y>0.6&&hp.y<1.2&&abs(hp.x+0.2)<0.45) room=vec3(0.3,0.5,1.)*(1.5+0.5*sin(uTime*7.+rid*40.));
  } else if(t==tb.y){ vec2 lp=hp.xz-vec2(0.,1.7); room=r.y>0.?tint*(0.55+1.8*exp(-dot(lp,lp)*1.4)):tint*0.2*(0.85+0.15*sin(hp.x*18.)); }
  else { room=tint*0.4*(0.9+0.1*sin(hp.z*3.)); if(hp.y<0.9&&hp.z>1.0&&hp.z<2.6) room*=0.55; }
  room*=1.3-hp.z*0.14;
  float cur=clamp(smoothstep(0.2,0.1,wuv.x)+smoothstep(0.8,0.9,wuv.x),0.,1.);
  if(hue<0.87&&rid>0.25) room=mix(room,tint*(0.75+0.25*sin(wuv.x*80.))*1.1,cur*0.9);
  if(hue<0.87) room=mix(room,tint*1.2,0.12*smoothstep(0.4,1.,wuv.y));
  texEm=room; alb=vec3(0.01); float fr=pow(1.-max(dot(N,V),0.),4.); winRefl=(uFogCol*1.2+uSkyCol*2.)*fr*0.7; }
 if(mat==12){ float u=(abs(N.x)>abs(N.z))?vW.z:vW.x; alb*=0.86+0.14*step(0.5,fract(u*3.5));  vec2 fq=fract(vec2(u*3.5,vW.y*3.)+vec2(0.25,0.))-0.5; alb*=1.-0.25*smoothstep(0.12,0.05,length(fq)); }
 if(mat==13){ vec2 q=vW.xz*vec2(4.,1.4); float row=floor(q.x); q.y+=row*0.5; float pl=hash(vec3(row,floor(q.y),5.));  alb*=0.72+0.4*pl; alb*=0.8+0.2*smoothstep(0.,0.05,fract(q.x))*smoothstep(0.,0.03,fract(q.y)); wet=0.6; }
 if(mat==2){ alb*=0.82+0.3*vnoise(vW.xz*90.+vW.y*70.)*vnoise(vW.zy*55.+vW.x*40.); }
 float sh=shadowAt();
 vec3 L=normalize(uMoonDir); float ndl=dot(N,L);
 float wrap=(mat==1||mat==2)?0.4:0.1;
 float shin=mat==4?600.:(mat==1?60.:14.); float spec=mat==4?2.5:(mat==1?0.12:0.04);
 if(wet>0.5){ shin=120.; spec=0.9; }
 float diff=max((ndl+wrap)/(1.+wrap),0.);
 vec3 H=normalize(L+V);
 vec3 lightIn=uMoonCol*sh*max(ndl,0.);
 vec3 col=alb*uMoonCol*diff*sh + uMoonCol*spec*pow(max(dot(N,H),0.),shin)*sh*step(0.,ndl);
 col+=alb*mix(uGndCol,uSkyCol,N.y*0.5+0.5)*(1.0-0.35*trail)*uAmbK;
 vec3 scat=vec3(0.);
 for(int i=0;i<uNumL;i++){
  vec3 d=uLPos[i]-vW; float l2=dot(d,d); float l=sqrt(l2); vec3 Ld=d/l;
  float f=clamp(1.-pow(l/uLRad[i],4.),0.,1.); f*=f; float att=f/(l2+1.);
  float nd=max((dot(N,Ld)+wrap)/(1.+wrap),0.); vec3 Hh=normalize(Ld+V);
  col+=uLCol[i]*att*(alb*nd+spec*pow(max(dot(N,Hh),0.),shin));
  lightIn+=uLCol[i]*att*max(dot(N,Ld),0.);
  vec3 rd=-V; float t=clamp(dot(uLPos[i]-uCam,rd),0.,dist); vec3 p=uCam+rd*t; float dd=length(uLPos[i]-p);
  scat+=uLCol[i]*uScatter/(dd*dd+0.6)*min(t,6.)/6.;
 }
 if(mat==1){ vec3 cell=floor(vW*38.); float g=hash(cell); float fl=hash(cell+floor(V*7.)*17.3);  float gl=step(0.985,fl)*step(0.55,g)*smoothstep(25.,2.,dist); col+=lightIn*gl*14.+vec3(0.6,0.7,1.)*gl*0.15; }
 if(mat==2){ float rim=pow(1.-max(dot(N,V),0.),2.5); col+=alb*rim*(lightIn*1.2+uMoonCol*0.25+uSkyCol*1.5); }
 if(mat==9) col+=texEm*uEmBoost; else if(mat==11) col+=texEm*vEm*uEmBoost+winRefl; else col+=vC*vEm*uEmBoost;
 float fog=1.-exp(-dist*uFogD); fog*=1.-0.5*clamp((vW.y-2.)/30.,0.,1.);
 col=mix(col,uFogCol,fog)+scat;
 frag=vec4(col,1.);
}
""";

    /**
     * Builds cheaper variants by plain text substitution on SCENE_FS, so each pattern must appear
     * there exactly as written. String.replace returns the text unchanged when a pattern is
     * absent, and the variant would then quietly keep full cost. A negative mode gets the
     * two-octave fbm but keeps the 3x3 shadow filter, because the shadow change tests mode == 0
     * exactly.
     */
    static String sceneFs(int mode) {
        // mode >= 2: full detail; lower modes cut fbm octaves (3 for mode 1, otherwise 2),
        // and mode 0 also takes a single shadow-map tap instead of the 3x3 filter
        if (mode >= 2) return SCENE_FS;
        // Only fbm's loop in COMMON has this header; the light loop is bounded by uNumL, so it is
        // never touched. Fewer octaves lower fbm's ceiling to 0.875 with three or 0.75 with two,
        // which shifts every threshold applied to fbm output, such as the snow-cover smoothstep on
        // material 6 or the stone variation factors.
        String s = SCENE_FS.replace("for(int i=0;i<5;i++)", mode == 1 ? "for(int i=0;i<3;i++)" : "for(int i=0;i<2;i++)");
        // Both replacements belong together. The loops now run once at offset (0,0), and dropping
        // the division keeps the single tap's result in 0..1. Replacing the loops alone would
        // leave s/9 and cap the shadow factor at one ninth, darkening all moonlit diffuse and
        // specular light.
        if (mode == 0) s = s.replace("for(int x=-1;x<=1;x++) for(int y=-1;y<=1;y++)", "for(int x=0;x<1;x++) for(int y=0;y<1;y++)").replace("return s/9.;", "return s;");
        // Mode 1 reaches here with only the octave change applied, so it still takes the full nine
        // shadow taps.
        return s;
    }

    // ---------- shadow-caster pass ----------
    static final String SHADOW_VS = """
in vec3 aPos; uniform mat4 uModel, uLightVP; void main(){ gl_Position=uLightVP*uModel*vec4(aPos,1.); }
""";
    /**
     * Writes a constant colour; what varies per fragment is the depth from SHADOW_VS's light-space
     * position. SCENE_FS's shadowAt compares that depth through its sampler2DShadow, offset by a
     * 0.0006 bias and spread over taps 1.3 texels apart.
     */
    static final String SHADOW_FS = """
out vec4 frag; void main(){ frag=vec4(1.); }
""";

    // ---------- fullscreen triangle ----------
    static final String FULL_VS = """
out vec2 vUv; void main(){ vec2 p=vec2((gl_VertexID<<1)&2, gl_VertexID&2); vUv=p; gl_Position=vec4(p*2.-1.,1.,1.); }
""";

    // sky: gradient, stars, moon disc and glow, aurora, drifting clouds, horizon fog
    static final String SKY_FS = COMMON + """
in vec2 vUv; out vec4 frag;
uniform mat4 uInvVP; uniform vec3 uCam, uMoonDir, uFogCol; uniform float uTime, uAurora;
void main(){
 vec4 a=uInvVP*vec4(vUv*2.-1.,1.,1.); vec3 dir=normalize(a.xyz/a.w-uCam);
 float y=dir.y;
 vec3 zen=vec3(0.003,0.005,0.018), hor=vec3(0.085,0.058,0.085);
 vec3 glow=vec3(0.16,0.08,0.035)*exp(-max(y,0.)*7.);
 vec3 col=mix(hor,zen,pow(clamp(y,0.,1.),0.45))+glow;
 vec3 sd=dir*260.; vec3 c=floor(sd); float h=hash(c);
 float st=step(0.9965,h)*smoothstep(0.14,0.,length(fract(sd)-0.5))*(0.55+0.45*sin(uTime*(1.5+h*4.)+h*90.));
 col+=vec3(0.85,0.85,1.)*st*1.6*smoothstep(0.02,0.25,y);
 float md=dot(dir,normalize(uMoonDir));
 float disc=smoothstep(0.99955,0.99968,md);
 vec3 mdir=dir-normalize(uMoonDir); float cr=fbm(mdir.xy*900.+mdir.z*500.);
 col=mix(col,vec3(1.,0.96,0.88)*(5.5+2.5*cr),disc);
 col+=vec3(0.55,0.5,0.75)*(pow(max(md,0.),700.)*0.9+pow(max(md,0.),40.)*0.10+pow(max(md,0.),6.)*0.03);
 if(y>0.){ vec2 uv=dir.xz/(y+0.12);
  float n=fbm(vec2(uv.x*0.35+uTime*0.015,uv.y*0.2));
  float band=exp(-pow((uv.y+1.6+sin(uv.x*0.45+uTime*0.04)*0.9+n*1.6),2.)*0.9);
  float curt=0.5+0.5*sin(uv.x*3.2+n*7.+uTime*0.25); curt=pow(curt,3.)*0.8+0.2;
  vec3 ac=mix(vec3(0.2,0.9,0.75),vec3(0.65,0.25,1.0),smoothstep(0.,0.6,y)+0.3*n);
  col+=ac*band*curt*smoothstep(0.02,0.35,y)*0.22*uAurora; }
 if(y>0.){ vec2 cu=dir.xz/(y+0.08)*0.35+vec2(uTime*0.004,uTime*0.002);
  float cl=smoothstep(0.42,0.86,fbm(cu*1.3)+0.12*fbm(cu*5.));
  cl*=1.-0.75*smoothstep(0.995,0.9996,md);
  vec3 cc=mix(vec3(0.17,0.09,0.24),vec3(0.06,0.045,0.11),smoothstep(0.,0.45,y));
  cc+=vec3(0.5,0.45,0.7)*pow(max(md,0.),30.)*0.35;
  col=mix(col,cc,cl*0.88*smoothstep(0.,0.1,y)); }
 col=mix(col,uFogCol,exp(-max(y,0.)*9.)*0.92);
 if(y<0.) col=uFogCol;
 frag=vec4(col,1.);
}
""";

    // ---------- snow (flakes inside the uNoMin/uNoMax box are culled) ----------
    static final String SNOW_VS = """
in vec3 aPos; in vec3 aNrm;
uniform mat4 uV, uP; uniform vec3 uCam, uBox; uniform float uTime, uSize, uVH; uniform vec2 uWind;
uniform int uNumL; uniform vec3 uLPos[12]; uniform vec3 uLCol[12]; uniform float uLRad[12];
uniform vec3 uMoonCol; uniform vec3 uNoMin, uNoMax;
out vec3 vCol; out float vA;
void main(){
 float sp=aNrm.x, seed=aNrm.y;
 vec3 p=aPos; p.y-=uTime*sp; p.xz+=uWind*uTime*(0.6+0.4*seed);
 p.x+=sin(uTime*(0.7+seed)+seed*40.)*0.35; p.z+=cos(uTime*(0.5+seed*0.8)+seed*20.)*0.35;
 p=mod(p-uCam+uBox*0.5,uBox)+uCam-uBox*0.5;
 if(all(greaterThan(p,uNoMin))&&all(lessThan(p,uNoMax))){ gl_Position=vec4(2.,2.,2.,1.); gl_PointSize=1.; vA=0.; vCol=vec3(0.); return; }
 vec4 mv=uV*vec4(p,1.); gl_Position=uP*mv;
 float z=max(-mv.z,0.05); float px=(0.012+0.02*seed)*uVH*uP[1][1]/(z);
 gl_PointSize=clamp(px,1.,60.);
 vec3 c=uMoonCol*0.35+vec3(0.05,0.05,0.09);
 for(int i=0;i<uNumL;i++){ vec3 d=uLPos[i]-p; float l2=dot(d,d); float f=clamp(1.-l2/(uLRad[i]*uLRad[i]),0.,1.); c+=uLCol[i]*f*f/(l2+1.)*1.6; }
 vCol=c; vA=smoothstep(45.,8.,z)*smoothstep(0.1,0.6,z)*(px<1.?px:1.)*clamp(4./px,0.25,1.);
}
""";
    /**
     * Shapes each point sprite into a soft disc. d is the distance from the sprite centre in
     * gl_PointCoord units, so alpha is full out to 0.1 and falls to zero at 0.5, leaving the
     * square's corners transparent. vA carries the vertex shader's distance and size fades and is
     * 0 for flakes culled inside the uNoMin/uNoMax box. Those flakes are also moved outside clip
     * space, so this path never shows them.
     */
    static final String SNOW_FS = """
in vec3 vCol; in float vA; out vec4 frag;
void main(){ float d=length(gl_PointCoord-0.5); float a=smoothstep(0.5,0.1,d); frag=vec4(vCol*1.4,a*vA*0.95); }
""";

    // ---------- post ----------
    static final String DOWN_FS = """
in vec2 vUv; out vec4 frag; uniform sampler2D uTex; uniform vec2 uTexel; uniform float uThresh;
void main(){ vec3 c=texture(uTex,vUv+uTexel*vec2(-1,-1)).rgb+texture(uTex,vUv+uTexel*vec2(1,-1)).rgb+texture(uTex,vUv+uTexel*vec2(-1,1)).rgb+texture(uTex,vUv+uTexel*vec2(1,1)).rgb; c*=0.25;
 if(uThresh>0.){ float br=max(c.r,max(c.g,c.b)); float k=max(br-uThresh,0.); k=k*k/(br*0.5+0.0001)+max(br-uThresh*1.5,0.); c*=min(k/(br+0.0001),4.); }
 frag=vec4(c,1.); }
""";

    /**
     * One axis of a separable Gaussian blur, where uDir sets the axis and step, so running it
     * along x and then along y blurs in 2D. The centre weight plus twice the four side weights
     * sums to about 0.9999994, so brightness is preserved. The taps sit at 1.5, 3, 4.5 and 6 steps
     * either side, giving a wider reach than nine adjacent taps at the same cost.
     */
    static final String BLUR_FS = """
in vec2 vUv; out vec4 frag; uniform sampler2D uTex; uniform vec2 uDir;
void main(){ float w[5]=float[](0.227027,0.1945946,0.1216216,0.054054,0.016216);
 vec3 c=texture(uTex,vUv).rgb*w[0];
 for(int i=1;i<5;i++){ c+=texture(uTex,vUv+uDir*float(i)*1.5).rgb*w[i]; c+=texture(uTex,vUv-uDir*float(i)*1.5).rgb*w[i]; }
 frag=vec4(c,1.); }
""";

    // ---------- view-space ambient occlusion (reconstructs normals from depth) ----------
    static final String SSAO_FS = """
in vec2 vUv; out vec4 frag; uniform sampler2D uDepth; uniform mat4 uInvP, uP; uniform vec2 uTexel;
vec3 vpos(vec2 uv){ float d=texture(uDepth,uv).r; vec4 p=uInvP*vec4(uv*2.-1.,d*2.-1.,1.); return p.xyz/p.w; }
float h(vec2 p){ return fract(sin(dot(p,vec2(12.9898,78.233)))*43758.5453); }
void main(){
 float d=texture(uDepth,vUv).r; if(d>=0.99999){ frag=vec4(1.); return; }
 vec3 P=vpos(vUv);
 vec3 N=normalize(cross(vpos(vUv+vec2(uTexel.x,0.))-P, vpos(vUv+vec2(0.,uTexel.y))-P)); if(dot(N,-P)<0.) N=-N;
 vec3 T=normalize(cross(N,abs(N.y)<0.9?vec3(0,1,0):vec3(1,0,0))); vec3 B=cross(N,T);
 float R=clamp(-P.z*0.04,0.25,1.2), ao=0., a0=h(vUv*vec2(1733.,977.))*6.2831;
 for(int i=0;i<14;i++){ float fi=float(i); float a=a0+fi*2.39996; float r=sqrt((fi+0.5)/14.)*R;
  vec3 S=P+(T*cos(a)+B*sin(a))*r+N*r*0.55;
  vec4 c=uP*vec4(S,1.); vec2 suv=c.xy/c.w*0.5+0.5; if(suv.x<0.||suv.y<0.||suv.x>1.||suv.y>1.) continue;
  float sz=vpos(suv).z; float range=smoothstep(0.,1.,R/abs(P.z-sz));
  ao+=(sz>=S.z+0.03?1.:0.)*range; }
 ao=1.-ao/14.; frag=vec4(vec3(pow(clamp(ao,0.,1.),1.6)),1.);
}
""";

    // tone mapping, cold shadow lift, vignette and film grain, then menu overlays in pixel space (origin top-left) and the UI
    static final String FINAL_FS = """
in vec2 vUv; out vec4 frag;
uniform sampler2D uHdr, uB1, uB2, uB3, uUi, uAo; uniform float uExposure, uBloom, uTime, uFade, uUiOn, uAoK;
uniform vec4 uOvl, uVigC, uGradC, uGradX, uPuff; uniform vec2 uVigP, uRes;
vec3 aces(vec3 x){ return clamp((x*(2.51*x+0.03))/(x*(2.43*x+0.59)+0.14),0.,1.); }
float h(vec2 p){ return fract(sin(dot(p,vec2(12.9898,78.233)))*43758.5453); }
void main(){
 vec2 uv=vUv; vec2 cc=uv-0.5;
 float ca=0.0018*dot(cc,cc)*4.;
 vec3 c=vec3(texture(uHdr,uv+cc*ca).r,texture(uHdr,uv).g,texture(uHdr,uv-cc*ca).b);
 c*=mix(1.,texture(uAo,uv).r,uAoK);
 vec3 b=texture(uB1,uv).rgb*0.55+texture(uB2,uv).rgb*0.45+texture(uB3,uv).rgb*0.5;
 c+=b*uBloom;
 c*=uExposure;
 c=aces(c);
 c=pow(c,vec3(1./2.2));
 c=mix(c, c*vec3(1.02,0.98,1.03), 0.6);
 c+=vec3(0.012,0.008,0.025)*(1.-c);
 float vig=smoothstep(1.05,0.25,length(cc*vec2(1.25,1.)));
 c*=mix(0.55,1.,vig);
 c+=(h(uv*vec2(1920.,1080.)+fract(uTime)*100.)-0.5)*0.028;
 c*=uFade;
 vec2 px=vec2(uv.x,1.-uv.y)*uRes;
 if(uGradC.a>0.){ float t=clamp((px.x-uGradX.x)/(uGradX.z-uGradX.x),0.,1.); float a=mix(uGradX.y,uGradX.w,t)*uGradC.a; c=mix(c,uGradC.rgb,a); }
 if(uVigC.a>0.){ float d=length(px-uRes*0.5)/(uRes.x*uVigP.y); float a=clamp((d-uVigP.x)/(1.-uVigP.x),0.,1.)*uVigC.a; c=mix(c,uVigC.rgb,a); }
 if(uPuff.w>0.){ vec2 q=(px-uPuff.xy)/vec2(uPuff.z,uPuff.z*0.6); float a=clamp(1.-length(q),0.,1.)*uPuff.w; c=mix(c,vec3(0.92,0.92,1.),a); }
 c=uOvl.rgb+c*(1.-uOvl.a);
 if(uUiOn>0.5){ vec4 u=texture(uUi,vec2(uv.x,1.-uv.y)); c=u.rgb+c*(1.-u.a); }
 frag=vec4(c,1.);
}
""";

}
