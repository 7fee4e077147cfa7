/*
 * Synthesizes lo-fi background music and short sound effects in real time, building every sound
 * from sine, saw, triangle, square and noise generators and sending it to one stereo 16-bit output
 * line. A daemon thread loops in run(): while holding the object's lock, render() advances the
 * step sequencer, which spawns Voice objects through onStep(), then evaluates each live voice per
 * sample. It sums them with pan and volume, adds crackle, wind and a reverb fed by the voices'
 * sends, and records a mono copy into the scope ring. Sound and transport methods called from
 * other threads synchronize on the same object, so the voice list and sequencer state change only
 * between render blocks. bands() reads the scope ring to produce a spectrum display.
 */
import java.util.ArrayList;
import java.util.Random;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

/**
 * Тихая lo-fi музыка + короткие звуковые эффекты.
 * Всё рисуется из синусов/шума и играется через один SourceDataLine.
 */
final class Synth implements Runnable {

    /**
     * Sample rate in Hz; it sets the output format and also the time step 1/SR used by every
     * oscillator and by the sequencer clock.
     */
    static final int SR = 44100;

    // ---------- треки ----------
    static final class Track {
        final String title, artist;
        final int bpm, root, bars;      // root = MIDI-нота тоники
        /**
         * Chord tones are semitone offsets from root; onStep moves to the next chord every two
         * bars through (bar/2) % prog.length.
         */
        final int[][] prog;             // прогрессия: аккорды = смещения в полутонах
        /**
         * Each pattern needs at least 16 characters, because onStep reads charAt(step % 16).
         */
        final String kick, snare, hat;  // 16-шаговые паттерны (x/.)
        /**
         * swing is the fraction of a sixteenth by which odd steps are delayed; lead scales the
         * probability of a melody note on each even step.
         */
        final float swing, lead;
        /**
         * Seeds melRnd whenever the track starts, so a given track always plays the same melody.
         */
        final long seed;
        final int color, shade;
        Track(String t, String a, int bpm, int root, int bars, int[][] prog,
              String kick, String snare, String hat, float swing, float lead,
              long seed, int color, int shade) {
            this.title = t; this.artist = a; this.bpm = bpm; this.root = root;
            this.bars = bars; this.prog = prog;
            this.kick = kick; this.snare = snare; this.hat = hat;
            this.swing = swing; this.lead = lead; this.seed = seed; this.color = color; this.shade = shade;
        }
        /**
         * Four beats per bar; for example, 48 bars at 74 bpm gives 48*4*60/74 ≈ 155.7 seconds.
         */
        float seconds() { return bars * 4 * 60f / bpm; }
    }

    static final Track[] TRACKS = {
        new Track("Фиолетовые окна","lampochka",74,50,48,
            new int[][]{{0,3,7,10,14},{-4,0,3,7,10},{-7,-3,0,5},{-2,2,5,9}},
            "x.........x.....","....x.......x...","x.x.x.x.x.x.x.xx",0.18f,0.5f,11,0x7b2cff,0x1a0b3a),
        new Track("Шлёпа на снегу","Шлёпа & friends",84,53,48,
            new int[][]{{0,4,7,11,14},{5,9,12,16},{2,5,9,12},{7,11,14,17}},
            "x.....x...x.....","....x.......x...","x.xxx.x.x.xxx.x.",0.12f,0.6f,22,0xd9a35f,0x2b1a0e),
        new Track("Декабрь 2021","lampochka",68,48,40,
            new int[][]{{0,3,7,10},{5,8,12,15},{-2,2,5,9},{3,7,10,14}},
            "x.......x.x.....","....x.......x..x","..x...x...x...x.",0.2f,0.45f,33,0x2b6cff,0x0b1230),
        new Track("Подтёрочка 24/7","ДК Саратов",92,55,48,
            new int[][]{{0,4,7,10},{5,9,12,15},{0,4,7,10},{7,10,14,17}},
            "x...x...x...x...","....x.......x...","xxxxxxxxxxxxxxxx",0.05f,0.7f,44,0xd6111e,0x2a0306),
        new Track("Двор на Чапаева","lampochka",78,45,44,
            new int[][]{{0,3,7,12},{-2,3,7,10},{-4,0,3,8},{-5,-1,2,7}},
            "x......xx.......","....x.......x...","x.x.x.x.x.x.x.x.",0.22f,0.55f,55,0xff5fd2,0x2a0a26),
        new Track("Тульский пряник","Мёд & Корица",88,52,44,
            new int[][]{{0,4,7,9},{2,5,9,12},{4,7,11,14},{5,9,12,16}},
            "x.....x.x.......","....x.......x...","x.x.x.xxx.x.x.xx",0.1f,0.65f,66,0xc7832e,0x2a1205),
        new Track("Q-сторона","lampochka",70,47,52,
            new int[][]{{0,3,7,10,17},{-3,0,4,7},{-5,-2,2,5},{-7,-3,0,4}},
            "x.........x..x..","....x.......x...","x.x.x.x.x.x.x.x.",0.2f,0.4f,77,0x3fd6b0,0x07261f),
    };

    // ---------- голоса ----------
    static final int PAD=0, KEYS=1, BASS=2, LEAD=3, KICK=4, SNARE=5, HAT=6,
                     CHIME=7, CRUNCH=8, HONK=9, CLICK=10, COIN=11, POP=12, PURR=13, SWEEP=14, BOOM=15;

    /**
     * One sounding note or effect. time starts negative to delay its onset, and the voice is
     * dropped once dur plus relOf(type) has passed. Phases count cycles and are multiplied by
     * 6.283 for sin; lp/bp/hp hold per-voice filter state; music selects musicVol and makes the
     * voice subject to cutMusic.
     */
    static final class Voice {
        int type; double freq, time, dur;
        double phase1, phase2, phase3;
        float amp, pan, send;
        double lp1, lp2, bp1, bp2, hp;
        boolean music;
    }

    /**
     * Mutated only while holding this object's monitor, both by the synchronized entry points and
     * by render/onStep inside run's synchronized block.
     */
    private final ArrayList<Voice> voices = new ArrayList<>();
    /**
     * Fixed seed; it supplies effect pans, shuffle picks, vinyl crackle and all noise() samples.
     */
    private final Random rnd = new Random(1);
    private SourceDataLine line;
    /**
     * volatile so a stop() from another thread ends the audio loop.
     */
    private volatile boolean running = true;

    // состояние секвенсора (трогать только под lock)
    int cur = 0;
    boolean playing = false;
    /**
     * step counts sixteenths since the track began, and stepPos holds the seconds accumulated
     * inside the current sixteenth.
     */
    long step = 0;
    double stepPos = 0;
    float musicVol = 0.65f, sfxVol = 0.8f, masterVol = 1f;
    boolean shuffle = false, repeatOne = false;
    /**
     * Kept apart from rnd so the melody depends only on the track seed, not on how many effects
     * have played.
     */
    private Random melRnd = new Random();
    /**
     * Count of samples rendered; it drives the pitch LFO.
     */
    private long totalTime;

    // реверб
    private final float[][] comb = new float[8][]; private final int[] combI = new int[8]; private final float[] combLp = new float[8];
    /**
     * Four allpass stages, two per channel, applied after the combs.
     */
    private final float[][] ap = new float[4][]; private final int[] apI = new int[4];

    // осциллограф — кольцо моно-сэмплов
    final float[] scope = new float[2048]; int scopeI = 0;

    // воздух: тихий эмбиент (шорох ветра) под музыку
    float windAmt = 0.06f;

    Synth() {
        int[] c = {1116,1188,1277,1356,1139,1211,1300,1379};
        // Comb lengths are in samples; the right-channel combs get 23 extra samples so the two
        // reverb tails differ.
        for (int i=0;i<8;i++) comb[i] = new float[c[i]+ (i>=4?23:0)];
        int[] a = {556,441,579,464};
        for (int i=0;i<4;i++) ap[i] = new float[a[i]];
    }

    /**
     * If the line cannot be opened, the error is printed and no audio thread starts; later sound
     * calls still add voices, but nothing renders them.
     */
    void start() {
        try {
            // 44.1 kHz, 16-bit, stereo, signed, little-endian; this must match the byte packing in
            // run.
            AudioFormat fmt = new AudioFormat(SR, 16, 2, true, false);
            line = AudioSystem.getSourceDataLine(fmt);
            // 16384 bytes is 4096 stereo frames, about 93 ms of buffering.
            line.open(fmt, 16384);
            line.start();
            Thread th = new Thread(this, "synth");
            // As a daemon, the thread does not keep the JVM alive after the game exits.
            th.setDaemon(true); th.setPriority(Thread.MAX_PRIORITY);
            th.start();
        } catch (Exception e) {
            System.err.println("audio unavailable: " + e);
        }
    }
    void stop() { running = false; }

    synchronized void play(int t) {
        // Wraps one step below zero; for example, t = -1 with 7 tracks gives 6.
        cur = (t + TRACKS.length) % TRACKS.length;
        // Cutting music voices stops the old track's notes from ringing into the new one; melRnd
        // is then reseeded so the melody restarts from its beginning.
        step = 0; stepPos = 0; playing = true; cutMusic();
        melRnd = new Random(TRACKS[cur].seed);
    }
    synchronized void toggle() { playing = !playing; if (!playing) cutMusic(); }
    synchronized void next() { play(shuffle ? rnd.nextInt(TRACKS.length) : cur + 1); }
    /**
     * More than 3 seconds into the track restarts it; otherwise it goes to the previous track.
     */
    synchronized void prev() { if (position() > 3) play(cur); else play(cur - 1); }
    synchronized void seek(float frac) {
        Track tr = TRACKS[cur];
        // frac is clamped to [0, 0.999] so step stays below bars*16 and a seek to the very end
        // does not skip tracks at once; for example, 0.5 on 48 bars gives step 384.
        step = (long)(Math.max(0, Math.min(0.999, frac)) * tr.bars * 16);
        stepPos = 0; cutMusic();
    }
    /**
     * Each step is a sixteenth, or 15/bpm seconds; for example, step 64 at 74 bpm is about 12.97
     * s.
     */
    float position() { Track tr = TRACKS[cur]; return step * 15f / tr.bpm; }
    Track track() { return TRACKS[cur]; }

    /**
     * Sets dur to 50 ms from now so music voices fade through their release instead of clicking
     * off; voices still waiting on a delay end soon after they start.
     */
    private void cutMusic() { for (Voice v : voices) if (v.music) v.dur = Math.min(v.dur, v.time + 0.05); }

    // ---------- короткие SFX (диегетические клики, коты) ----------
    synchronized void sfx(int type, double freq, float amp) {
        Voice v = new Voice();
        v.type = type; v.freq = freq; v.amp = amp;
        // Pan falls within ±0.15, and a fixed quarter of the signal goes to the reverb.
        v.pan = (rnd.nextFloat()-0.5f)*0.3f; v.send = 0.25f;
        v.dur = type==CHIME?2.5:type==HONK?0.45:type==COIN?0.6:0.25;
        v.music = false;
        voices.add(v);
    }
    void chime() { sfx(CHIME, 880, 0.35f); sfx(CHIME, 1318.5, 0.25f); }
    void coin() { sfx(COIN, 1046.5, 0.3f); }
    void click() { sfx(CLICK, 2000, 0.25f); }
    void pop() { sfx(POP, 600, 0.3f); }
    void crunch() { sfx(CRUNCH, 0, 0.28f + rnd.nextFloat()*0.1f); }
    void step() { sfx(CLICK, 0, 0.08f); }
    /** Хлопок доски об бетон (ollie). */
    void skate() { sfx(HAT, 0, 0.5f); sfx(CRUNCH, 0, 0.12f); }
    /** Звонок велосипеда. */
    void ding() { sfx(CHIME, 1318.5, 0.22f); sfx(CHIME, 1046.5, 0.16f); }
    /** Тихий ровный гул. */
    void hum() { sfx(PURR, 0, 0.25f); }
    /** Разгоняющийся гул + хлопок. */
    synchronized void eyebrow() {
        // The boom starts at time -1.05, so it sounds 1.05 s later, just as the 1.1 s sweep is
        // ending.
        Voice b = new Voice(); b.type = SWEEP; b.amp = 0.28f; b.dur = 1.1; b.send = 0.3f; voices.add(b);
        Voice c = new Voice(); c.type = BOOM; c.amp = 0.6f; c.dur = 1.4; c.time = -1.05; c.send = 0.4f; voices.add(c);
    }

    /** Урчание с передышками — шесть PURR-голосов с паузами. */
    void purr() { for (int i=0;i<6;i++) { Voice v = new Voice(); v.type = PURR; v.amp = 0.35f; v.dur=0.32; v.time = -(i * 0.38); v.send = 0.1f; synchronized(this){voices.add(v);}}}

    // ---------- звуки игры ----------
    synchronized void tone(int type, double freq, float amp, double dur, double delay) {
        Voice v = new Voice();
        // A negative time makes render count the voice down silently for delay seconds before it
        // sounds.
        v.type = type; v.freq = freq; v.amp = amp; v.dur = dur; v.time = -delay;
        v.send = 0.3f; v.pan = (rnd.nextFloat()-0.5f)*0.4f;
        voices.add(v);
    }
    void shoot() { tone(POP, 700 + rnd.nextInt(300), 0.22f, 0.15, 0); }
    void zap() { tone(LEAD, 1600 + rnd.nextInt(200), 0.06f, 0.08, 0); }
    void boom() { tone(BOOM, 0, 0.55f, 1.0, 0); tone(CRUNCH, 0, 0.3f, 0.25, 0); }
    void hurt() { tone(BASS, 90, 0.4f, 0.25, 0); tone(CRUNCH, 0, 0.25f, 0.2, 0); }
    void sixSeven() { tone(LEAD, 523, 0.13f, 0.22, 0); tone(LEAD, 392, 0.13f, 0.3, 0.25); }
    /**
     * Four chimes staggered by 0.14 s form a rising arpeggio, each ringing for 2 s.
     */
    void fanfare() { double[] n={523,659,784,1046}; for(int i=0;i<4;i++) tone(CHIME, n[i], 0.3f, 2.0, i*0.14); }
    /** Гусиный гудок — два HONK-голоса. */
    void honk() { sfx(HONK, 370, 0.35f); sfx(HONK, 466, 0.25f); }

    // ---------- секвенсор музыки ----------
    private static double mtof(double m) { return 440.0 * Math.pow(2, (m - 69) / 12.0); }

    private void note(int type, double midi, double dur, float amp, float pan, float send, double delay) {
        Voice v = new Voice();
        v.type=type; v.freq=mtof(midi); v.dur=dur; v.amp=amp; v.pan=pan; v.send=send; v.music=true;
        v.time = -delay; voices.add(v);
    }
    private void drum(int type, float amp, double delay) {
        Voice v = new Voice();
        // Kicks last 0.5 s, snares 0.3 s and hats 0.08 s; only snares get a noticeable reverb
        // send, and hats sit slightly right.
        v.type=type; v.amp=amp; v.dur = type==KICK?0.5:type==SNARE?0.3:0.08; v.music=true;
        v.time = -delay; v.send = type==SNARE?0.35f:0.05f; v.pan = type==HAT?0.25f:0;
        voices.add(v);
        if (type==KICK) v.freq = 1;
    }

    /**
     * Called once per sixteenth from render, with the lock already held. It schedules that step's
     * notes and then advances step.
     */
    private void onStep() {
        Track tr = TRACKS[cur];
        long total = tr.bars * 16L;
        if (step >= total) {
            if (repeatOne) { step = 0; melRnd = new Random(tr.seed); }
            else { cur = ((shuffle ? rnd.nextInt(TRACKS.length) : cur + 1) % TRACKS.length + TRACKS.length) % TRACKS.length; step = 0; tr = TRACKS[cur]; melRnd = new Random(tr.seed); }
        }
        int bar = (int)(step / 16), s = (int)(step % 16);
        // Sixteenth length in seconds; 74 bpm gives 0.2027 s.
        double sd = 60.0 / tr.bpm / 4.0; // длительность 16-й
        // Only odd sixteenths are delayed; swing 0.18 at 74 bpm delays them by about 36 ms.
        double sw = (s % 2 == 1) ? tr.swing * sd : 0;
        int[] ch = tr.prog[(bar / 2) % tr.prog.length];
        // The intro is the first 4 bars and the outro the last 4; the breakdown is the 4 bars
        // starting at the middle.
        boolean intro = bar < 4, outro = bar >= tr.bars - 4;
        boolean breakdown = bar >= tr.bars/2 && bar < tr.bars/2 + 4;

        // пэд — держится аккорд
        if (s == 0 && bar % 2 == 0) {
            // Each pad note is held 32 sixteenths (two bars, one chord) an octave above root, and
            // the chord tones alternate left and right.
            for (int i=0;i<ch.length;i++)
                note(PAD, tr.root+12+ch[i], sd*32, 0.05f, (i%2==0?-0.3f:0.3f), 0.5f, 0);
        }
        // клавиши — перебор аккорда на шагах 0, 6, 10; бас
        if (!intro && !breakdown) {
            int[] hits = {0,6,10};
            for (int h : hits) if (s == h) {
                // At most four chord tones, each 12 ms later than the last for a strum, spread
                // from pan -0.3 to 0.3.
                for (int i=0;i<Math.min(4,ch.length);i++)
                    note(KEYS, tr.root+12+ch[i], sd*6, 0.07f, (i-1.5f)*0.2f, 0.3f, sw + i*0.012);
            }
            // The bass sits an octave below root on steps 0, 7 and 10, and step 10 plays the fifth
            // (+7 semitones).
            if (s==0 || s==7 || s==10) note(BASS, tr.root-12+ch[0]+(s==10?7:0), sd*3, 0.32f, 0, 0, sw);
        }
        // грувы — паттерны из строк
        if (!intro && !outro && !breakdown) {
            if (tr.kick.charAt(s)=='x') drum(KICK, 0.9f, sw);
            if (tr.snare.charAt(s)=='x') drum(SNARE, 0.45f, sw);
            // The hat gets an accent on the off-eighth of each beat (steps 2, 6, 10, 14).
            if (tr.hat.charAt(s)=='x') drum(HAT, 0.12f + (s%4==2?0.06f:0), sw);
        }
        // мелодия
        if (bar >= 8 && bar < tr.bars-6 && s % 2 == 0 && melRnd.nextFloat() < tr.lead * (breakdown?1.2f:0.6f)) {
            // Semitone offsets of a minor pentatonic scale across two octaves.
            int[] deg = {0,3,5,7,10,12,15,17}; // пентатоника
            int d = deg[melRnd.nextInt(deg.length)];
            // The lead sits two octaves above root and lasts 2 to 4 sixteenths.
            note(LEAD, tr.root+24+d, sd*(2+melRnd.nextInt(3)), 0.06f, (melRnd.nextFloat()-0.5f)*0.6f, 0.6f, sw);
        }
        step++;
    }

    // ---------- аудио-поток ----------
    @Override public void run() {
        // Blocks of 512 frames (about 11.6 ms), at 4 bytes per stereo frame.
        int n = 512;
        byte[] buf = new byte[n * 4];
        float[] out = new float[n];
        float[] outR = new float[n];
        while (running) {
            // The lock covers only rendering, so control calls never wait on the blocking write
            // below.
            synchronized (this) {
                render(out, outR, n);
            }
            for (int i=0;i<n;i++) {
                // tanh soft-clips the mix, and scaling by 30000 keeps samples inside the 16-bit
                // range.
                int l = (int)(Math.tanh(out[i] * masterVol) * 30000);
                int r = (int)(Math.tanh(outR[i] * masterVol) * 30000);
                // Low byte first, to match the little-endian format.
                buf[i*4]   = (byte) l;
                buf[i*4+1] = (byte) (l >> 8);
                buf[i*4+2] = (byte) r;
                buf[i*4+3] = (byte) (r >> 8);
            }
            // Blocks until the line has room, which paces the loop to real time.
            line.write(buf, 0, buf.length);
        }
        line.close();
    }

    private double noise() { return rnd.nextDouble()*2-1; }

    private void render(float[] outL, float[] outR, int n) {
        double dt = 1.0/SR;
        // Recomputed after each onStep, since the track and its tempo may have changed.
        double sd = 60.0 / TRACKS[cur].bpm / 4.0;
        for (int i=0;i<n;i++) {
            if (playing) {
                stepPos += dt;
                // Subtracting sd instead of zeroing keeps the leftover fraction, so the tempo does
                // not drift against the sample clock.
                if (stepPos >= sd) { stepPos -= sd; onStep(); sd = 60.0 / TRACKS[cur].bpm / 4.0; }
            }
            totalTime++;
            // медленное лёгкое ЛФО по высоте тона
            double lfo = 1.0 + 0.0022 * Math.sin(totalTime * dt * 2 * Math.PI * 0.45);
            float sl = 0, sr = 0, send = 0;
            // Iterating backwards lets remove(k) delete a voice without skipping the next one.
            for (int k = voices.size()-1; k >= 0; k--) {
                Voice v = voices.get(k);
                v.time += dt;
                if (v.time < 0) continue;
                double s = voice(v, dt, lfo);
                // The voice is evaluated before the removal check, so its last sample is computed
                // and then discarded.
                if (v.time > v.dur + relOf(v.type)) { voices.remove(k); continue; }
                float st = (float) s * v.amp * (v.music ? musicVol : sfxVol);
                // Linear panning: pan 0.3 gives a left gain of 0.7 and a right gain of 1.3.
                sl += st * (1 - v.pan); sr += st * (1 + v.pan);
                send += st * v.send;
            }
            // лёгкий винил: редкие потрескивания под музыку
            if (playing) {
                // A random impulse roughly every 1400 samples, decaying by 0.6 per sample.
                crackle = (rnd.nextFloat() < 0.0007) ? noise()*0.25 : crackle*0.6;
                sl += crackle * 0.05 * musicVol; sr += crackle * 0.05 * musicVol;
            }
            // ветер/эмбиент: тихий отфильтрованный шорох с медленным синусоидальным «дыханием»
            windPh += dt * 0.07;
            double w = noise();
            // Two cascaded one-pole low-passes darken the white noise into a soft rush.
            windLp += (w - windLp) * 0.02; windLp2 += (windLp - windLp2) * 0.05;
            float wind = (float) (windLp2 * windAmt * sfxVol * (2.2 + 1.6*Math.sin(windPh*6.28) + Math.sin(windPh*17)));
            sl += wind; sr += wind * 0.9f;

            // реверб по сумме посылов голосов
            float[] rv = reverb(send);
            outL[i] = sl + rv[0];
            outR[i] = sr + rv[1];
            // Because 2048 is a power of two, & 2047 wraps the ring index.
            scope[scopeI] = (outL[i] + outR[i]) * 0.5f; scopeI = (scopeI + 1) & 2047;
        }
    }
    private double crackle; private double windLp, windLp2, windPh;

    /**
     * Release time in seconds, added to dur before a voice is removed; the values match the
     * release passed to env for pad, keys, bass and lead.
     */
    private static double relOf(int type) {
        switch(type){ case PAD: return 2.5; case KEYS: return 0.6; case BASS: return 0.15; case LEAD: return 0.8;
            default: return 0.02; }
    }

    /**
     * Linear attack over a seconds and linear release over r seconds after dur; for example, with
     * PAD's a = 1.4, e = 0.5 at 0.7 s.
     */
    private double env(Voice v, double a, double r) {
        double t = v.time;
        double e = t < a ? t / a : 1;
        if (t > v.dur) e *= Math.max(0, 1 - (t - v.dur) / r);
        return e;
    }

    private double voice(Voice v, double dt, double lfo) {
        double t = v.time;
        switch (v.type) {
            case PAD: { // две детюненные пилы + синус октавой ниже, медленно качающийся фильтр
                v.phase1 += v.freq * lfo * dt;
                // A ratio of 1.006 detunes the second saw by about 10 cents, which gives the
                // beating.
                v.phase2 += v.freq * 1.006 * lfo * dt;
                v.phase3 += v.freq * 0.5 * dt;
                double saw = (v.phase1%1)*2-1 + (v.phase2%1)*2-1 + Math.sin(v.phase3*6.283)*0.6;
                // The filter coefficient swings between 0.015 and 0.055 with a period of about
                // 12.6 s.
                double cut = 0.035 + 0.02*Math.sin(t*0.5); // медленная фильтр-качалка
                v.lp1 += (saw - v.lp1)*cut; v.lp2 += (v.lp1 - v.lp2)*cut;
                return v.lp2 * env(v, 1.4, 2.5);
            }
            case KEYS: { // мягкие FM-клавиши: синус + 2-я и 7-я гармоники
                v.phase1 += v.freq * lfo * dt;
                double ph = v.phase1 * 6.283;
                // The FM index starts at 0.8 and decays, so each note starts bright and mellows.
                double s = Math.sin(ph + Math.sin(ph)*0.8*Math.exp(-t*6)) + 0.25*Math.sin(ph*2)*Math.exp(-t*3) + 0.08*Math.sin(ph*7)*Math.exp(-t*20);
                return s * Math.exp(-t*1.6) * (1+0.15*Math.sin(t*30)) * env(v, 0.004, 0.6);
            }
            case BASS: { // суб + треугольник сквозь фильтр
                v.phase1 += v.freq*dt;
                double s = Math.sin(v.phase1*6.283)*0.8 + ((2*Math.abs(2*(v.phase1%1)-1))-1)*0.3;
                v.lp1 += (s - v.lp1)*0.12;
                return v.lp1 * env(v, 0.01, 0.15) * (0.6 + 0.4*Math.exp(-t*4));
            }
            case LEAD: { // треугольник + синус октавой выше, вибрато
                v.phase1 += v.freq*lfo*(1+0.006*Math.sin(t*31))*dt;
                double s = ((2*Math.abs(2*(v.phase1%1)-1))-1)*0.7 + Math.sin(v.phase1*6.283*2)*0.2;
                return s * env(v, 0.03, 0.8) * Math.exp(-t*0.8);
            }
            case KICK: {
                // Pitch drops from 158 Hz toward 48 Hz, with a short noise burst for the attack.
                double f = 48 + 110*Math.exp(-t*30);
                v.phase1 += f*dt;
                return Math.sin(v.phase1*6.283)*Math.exp(-t*7) + noise()*Math.exp(-t*200)*0.3;
            }
            case SNARE: {
                double ns = noise();
                // полосовой шорох
                v.bp1 += (ns - v.bp1)*0.35; v.bp2 += (v.bp1 - v.bp2)*0.35;
                v.phase1 += 185*dt;
                return ((v.bp1 - v.bp2)*2.2)*Math.exp(-t*16) + Math.sin(v.phase1*6.283)*0.4*Math.exp(-t*25);
            }
            case HAT: {
                double ns = noise();
                // The difference of successive noise samples removes the low end.
                double hp = ns - v.hp; v.hp = ns; // ВЧ-фильтр первого порядка
                return hp * Math.exp(-t*60) * 0.7;
            }
            case CHIME: { // колокольчик-глокеншпиль
                // Phase is taken directly from time, not accumulated; the partials at 2.76 and 5.4
                // times the base are inharmonic, which gives the bell colour.
                double ph = v.freq*t*6.283;
                double s = Math.sin(ph) + 0.5*Math.sin(ph*2.76)*Math.exp(-t*3) + 0.3*Math.sin(ph*5.4)*Math.exp(-t*6);
                // A 3.3 ms ramp keeps the onset from clicking.
                return s * Math.exp(-t*2.2) * Math.min(1, t*300);
            }
            case CRUNCH: { // шорох/хрум
                double ns = noise();
                v.lp1 += (ns - v.lp1)*0.25;
                // Random gating roughens the noise into a crunch.
                double stutt = rnd.nextDouble()<0.3 ? 1 : 0.3;
                return v.lp1 * stutt * Math.exp(-t*28) * 1.5;
            }
            case COIN: { // 8-битный подскок монетки
                // Jumps up a fifth after 80 ms.
                double f = t < 0.08 ? v.freq : v.freq*1.5;
                v.phase1 += f*dt;
                double sq = (v.phase1%1) < 0.5 ? 0.5 : -0.5;
                return sq * Math.exp(-t*6);
            }
            case HONK: { // гусь: прямоугольник через ФНЧ
                v.phase1 += v.freq*dt;
                double sq = (v.phase1%1) < 0.5 ? 1 : -1;
                v.lp1 += (sq - v.lp1)*0.2; // чуть приглушим — «зажатый»
                return v.lp1 * (t < v.dur ? 1 : 0) * Math.min(1, t*80);
            }
            // Always 2000 Hz; v.freq is ignored.
            case CLICK: return noise()*Math.exp(-t*400) + Math.sin(t*2000*6.283)*Math.exp(-t*120)*0.5;
            case POP: { // писк с быстрым скольжением вниз
                // Starts at three times freq and glides down to it.
                double f = v.freq*(1+2*Math.exp(-t*40));
                v.phase1 += f*dt;
                return Math.sin(v.phase1*6.283) * Math.exp(-t*18);
            }
            case PURR: { // трущийся мур — тихий гул с амплитудной модуляцией
                double ns = noise(); // тихий гул + тремоло
                v.lp1 += (ns - v.lp1)*0.05;
                double trem = 0.5+0.5*Math.sin(t*2*Math.PI*26);
                // A 26 Hz tremolo under a half-sine envelope spanning dur.
                return v.lp1*trem*Math.sin(Math.PI*Math.min(1,t/v.dur)) * 3.0;
            }
            case SWEEP: { // глубокий разгон тона
                // Rises from 260 Hz to 1092 Hz over the first second, then holds.
                double f = 260 * Math.pow(4.2, Math.min(1, t/1.0));
                v.phase1 += f*(1+0.012*Math.sin(t*38))*dt;
                return Math.sin(v.phase1*6.283) * Math.min(1, t*8) * (t<1?1:Math.max(0,1-(t-1)*10));
            }
            case BOOM: { // турбулентный удар воздуха
                // The sub falls from 102 Hz to 42 Hz.
                double sub = 42 + 60*Math.exp(-t*9);
                v.phase1 += sub*dt;
                return (Math.sin(v.phase1*6.283) + 0.3*noise()*Math.exp(-t*30))*Math.exp(-t*2.2) * 1.4;
            }
        }
        return 0;
    }

    // ---------- реверб (8 коммов + 4 аллпасса) ----------
    private final float[] rvOut = new float[2];
    /**
     * Returns the same rvOut array on every call, overwritten each time.
     */
    private float[] reverb(float in) {
        float a=0,b=0;
        for (int i=0;i<8;i++){
            float[] d = comb[i]; int idx = combI[i];
            // A one-pole low-pass in the feedback path damps the highs on each pass.
            float y = d[idx]; combLp[i] = y*0.75f + combLp[i]*0.25f;
            // Input is scaled by 0.12 and fed back at 0.86, which sets the decay length.
            d[idx] = in*0.12f + combLp[i]*0.86f; combI[i] = (idx+1) % d.length;
            if (i<4) a += y; else b += y;
        }
        for (int i=0;i<4;i++){
            float[] d = ap[i]; int idx = apI[i];
            float x = i<2?a:b;
            // Each allpass uses gain 0.5; stages 0–1 process the left sum and 2–3 the right.
            float y = -x + d[idx]; d[idx] = x + d[idx]*0.5f; apI[i] = (idx+1) % d.length;
            if (i<2) a = y; else b = y;
        }
        rvOut[0]=a; rvOut[1]=b; return rvOut;
    }

    // ---------- быстрое DFT для визуализации ----------
    /** Возвращает heights[bands] — спектр по лог-полосам из последних 1024 сэмплов. */
    float[] bands(float[] into) {
        // Reads the latest 1024 scope samples, with the start index wrapping in the ring.
        int N = 1024; int start = (scopeI - N) & 2047;
        for (int b=0;b<into.length;b++){
            // Band centres are log-spaced from 60 Hz to 60*150 = 9000 Hz when into.length is at
            // least 2.
            double omega = 2*Math.PI * (60 * Math.pow(150, b/(double)(into.length-1))) / SR; // 60 Hz .. ~9 kHz
            double re=0, im=0;
            // Uses every second sample to halve the cost, under a Hann window.
            for (int i=0;i<N;i+=2){
                float w = scope[(start+i)&2047] * (float)(0.5-0.5*Math.cos(2*Math.PI*i/N));
                re += w*Math.cos(omega*i);
                im += w*Math.sin(omega*i);
            }
            float mag = (float)Math.sqrt(re*re+im*im)/40f*6f;
            // Log compression, clamped to 1.
            float h = (float)Math.min(1, Math.log1p(mag)/2.2);
            // Smoothing rises fast (0.6) and falls slowly (0.15), so bars jump up and settle down.
            into[b] += (h-into[b])*(h>into[b]?0.6f:0.15f);
        }
        return into;
    }
}
