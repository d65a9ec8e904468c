package com.lanmelio.mizudroid.sipstack;

/**
 * Software acoustic echo canceller for one call: an NLMS adaptive FIR filter over 16-bit
 * little-endian PCM, with a Geigel double-talk detector and residual echo suppression.
 *
 * The far-end reference is kept in a FIFO: feedPlayback() adds played audio. The recorder's
 * canceller ("rec", direction 0) takes its reference from the call's playAec (fed by the player)
 * and removes the echo of the played audio from the microphone; the cleaned microphone audio is
 * then handed to the player's own canceller (AudioPlayer.echoCanceller, "play"), which removes
 * its echo from the received audio. The thread marks the canceller ready and drops a stale
 * reference while no audio is played.
 */
public final class AEC extends Thread {

    public boolean ready = false;
    public float sampleRate = 8000.0F;

    CallSession call = null;
    SipCore core = null;
    String name = "";
    boolean closed = false;
    boolean initialized = false;

    int direction = 0;
    int type = 1;
    int level = 1;
    int packetSize = 0;
    int rate = 8000;
    float volume = 1.0F;

    // filter
    int taps = 0;
    float[] weights = null;
    float[] history = null;
    int histPos = 0;
    float power = 0;
    float mu = 0.5F;
    float geigel = 0.5F;
    float suppress = 0.5F;
    float farPeak = 0;
    float peakDecay = 0.999F;
    int hangover = 0;
    int hangoverMax = 400;

    // far-end reference FIFO
    final Object refLock = new Object();
    float[] ref = null;
    int refRead = 0;
    int refCount = 0;
    long lastFeed = 0;

    // echo return loss enhancement statistics
    double inEnergy = 0;
    double outEnergy = 0;
    long lastStats = 0;

    public AEC(CallSession call, String name) {
        this.call = call;
        this.name = name;
        this.core = call != null && call.core != null ? call.core : SipCore.getInstance();
        setName("aec" + name);
    }

    /**
     * aecType as text: a number, or none (0), software (1), hardware (2), fast (3), volume (4),
     * auto (-1); the first known item of a comma separated list counts.
     */
    public final int init(int direction, String aecType, int filterType, int level, int tail, float volume, int rate, int packetSize) {
        int t = 1;
        try {
            String s = aecType == null ? "" : aecType.toLowerCase().trim();
            String[] items = s.split(",");
            for (int i = 0; i < items.length; i++) {
                String it = items[i].trim();
                if (it.length() <= 0) continue;
                if (it.equals("none")) t = 0;
                else if (it.equals("software")) t = 1;
                else if (it.equals("hardware")) t = 2;
                else if (it.equals("fast")) t = 3;
                else if (it.equals("volume")) t = 4;
                else if (it.equals("auto")) t = -1;
                else {
                    try {
                        t = Integer.parseInt(it);
                    } catch (NumberFormatException ex) {
                        continue;
                    }
                }
                break;
            }
        } catch (Throwable e) {
            t = 1;
        }
        return init(direction, t, filterType, level, tail, volume, rate, packetSize);
    }

    /**
     * direction 1 for the playback side, 0 for the recording side; tail is the echo tail in ms
     * (16..500, anything else uses 64, or 32 for the fast type 3); level sets the adaptation step
     * and the residual suppression; volume is the playback or capture volume, which scales the
     * echo level the double-talk detector expects. Returns 1 when the canceller can run, 0 for
     * type 0 (none) and -1 on an unusable rate.
     */
    public final int init(int direction, int type, int filterType, int level, int tail, float volume, int rate, int packetSize) {
        try {
            if (closed) return -1;
            if (type == 0) {
                log(4, "EVENT, aec " + name + " not used with type none");
                return 0;
            }
            if (rate < 8000 || rate > 48000) {
                log(3, "ERROR, aec " + name + " invalid samplerate " + SipCore.intToString(rate));
                return -1;
            }
            this.direction = direction;
            this.type = type;
            this.level = level;
            this.rate = rate;
            this.volume = volume > 0 ? volume : 1.0F;
            this.packetSize = packetSize;

            int tailMs = tail >= 16 && tail <= 500 ? tail : (type == 3 ? 32 : 64);
            taps = rate * tailMs / 1000;
            weights = new float[taps];
            history = new float[taps];
            histPos = 0;
            power = 0;

            // higher levels adapt faster and suppress more of the residual echo
            mu = level <= 0 ? 0.3F : Math.min(1.0F, 0.2F + 0.1F * level);
            suppress = level <= 1 ? 0.5F : (level == 2 ? 0.3F : 0.15F);
            float vol = Math.max(0.25F, Math.min(4.0F, this.volume));
            geigel = 0.5F * vol;
            peakDecay = 1.0F - 1.0F / taps;
            hangoverMax = rate / 20;

            synchronized (refLock) {
                ref = new float[rate]; // one second of reference
                refRead = 0;
                refCount = 0;
            }
            initialized = true;
            log(4, "EVENT, aec " + name + " init rate " + SipCore.intToString(rate) + " taps " + SipCore.intToString(taps) + " level " + SipCore.intToString(level));
            return 1;
        } catch (Throwable e) {
            if (core != null) core.logException(3, "aec init " + name, e);
            return -1;
        }
    }

    /**
     * Adds played (far-end) audio to the reference FIFO.
     */
    public final void feedPlayback(byte[] buf, int len, AudioPlayer player) {
        addReference(buf, 0, len);
    }

    final void addReference(byte[] buf, int off, int len) {
        if (!initialized || closed || buf == null) return;
        synchronized (refLock) {
            int n = len / 2;
            for (int i = 0; i < n; i++) {
                if (refCount >= ref.length) {
                    // over a second behind: drop the oldest sample to stay in step
                    refRead = (refRead + 1) % ref.length;
                    refCount--;
                }
                ref[(refRead + refCount) % ref.length] = PcmSamples.getSample(buf, off + i * 2);
                refCount++;
            }
            lastFeed = SipCore.now();
        }
    }

    private float takeReference(AEC src) {
        synchronized (src.refLock) {
            if (src.ref == null || src.refCount <= 0) return 0;
            float v = src.ref[src.refRead];
            src.refRead = (src.refRead + 1) % src.ref.length;
            src.refCount--;
            return v;
        }
    }

    /**
     * Removes the echo of the reference from buf in place and returns the processed length.
     */
    public final int process(byte[] buf, int len) {
        if (!initialized || closed || buf == null || len <= 0) return len;
        try {
            AEC src = this;
            if (direction == 0 && call != null && call.playAec != null && call.playAec != this && call.playAec.initialized)
                src = call.playAec;
            int n = len / 2;
            for (int i = 0; i < n; i++) {
                float x = takeReference(src);
                float old = history[histPos];
                power += x * x - old * old;
                if (power < 0) power = 0;
                history[histPos] = x;

                float d = PcmSamples.getSample(buf, i * 2);
                float y = 0;
                int k = histPos;
                for (int j = 0; j < taps; j++) {
                    y += weights[j] * history[k];
                    if (--k < 0) k = taps - 1;
                }
                float e = d - y;

                float ax = Math.abs(x);
                farPeak = ax > farPeak ? ax : farPeak * peakDecay;
                // Geigel detector: the near end louder than the expected echo means both talk
                if (Math.abs(d) > geigel * farPeak) hangover = hangoverMax;
                else if (hangover > 0) hangover--;

                if (hangover <= 0 && power > 1.0F) {
                    float step = mu * e / (power + taps * 100.0F);
                    k = histPos;
                    for (int j = 0; j < taps; j++) {
                        weights[j] += step * history[k];
                        if (--k < 0) k = taps - 1;
                    }
                    // far end only: damp what is left of the echo
                    if (farPeak > 300.0F) e *= suppress;
                }
                if (++histPos >= taps) histPos = 0;

                inEnergy += d * d;
                outEnergy += e * e;
                int out = Math.round(e);
                if (out > 32767) out = 32767;
                else if (out < -32768) out = -32768;
                PcmSamples.putSample((short) out, buf, i * 2);
            }
            // the cleaned microphone audio is the reference of the player's canceller
            if (direction == 0 && call != null && call.player != null && call.player.echoCanceller != null && call.player.echoCanceller != this)
                call.player.echoCanceller.addReference(buf, 0, n * 2);
            return len;
        } catch (Throwable e) {
            if (core != null) core.logException(3, "aec process " + name, e);
            return len;
        }
    }

    @Override
    public final void run() {
        try {
            ready = initialized && !closed;
            lastStats = SipCore.now();
            while (!closed) {
                SipCore.sleepMillis(100);
                synchronized (refLock) {
                    // nothing played for a second: the queued reference no longer matches
                    if (refCount > 0 && lastFeed != 0 && SipCore.now() - lastFeed > 1000) {
                        refCount = 0;
                        refRead = 0;
                    }
                }
                if (SipCore.now() - lastStats > 30000) {
                    lastStats = SipCore.now();
                    if (core != null && core.logLevel >= 5 && outEnergy > 0)
                        log(5, "EVENT, aec " + name + " erle " + SipCore.intToString((int) Math.round(10.0 * Math.log10(inEnergy / outEnergy))) + " dB");
                    inEnergy = 0;
                    outEnergy = 0;
                }
            }
        } catch (Throwable e) {
            if (core != null) core.logException(3, "aec thread " + name, e);
        }
        ready = false;
    }

    public final void close() {
        closed = true;
        ready = false;
        synchronized (refLock) {
            refCount = 0;
        }
    }

    public final void release() {
        close();
    }

    private void log(int lvl, String text) {
        if (core != null && core.logLevel >= lvl) core.log(lvl, text, false);
    }
}
