/*
 * Produces dual-tone PCM samples for one keypad symbol. The constructor maps the symbol to one low
 * (row) frequency and one high (column) frequency. Each nextSample call advances a per-object
 * sample counter and returns the sum of the two sines. The counter persists between calls, so one
 * object yields a continuous tone and a new object is needed to start from the beginning.
 */
package com.lanmelio.mizudroid.sipstack;

public final class DtmfTone {

    /* DTMF row (low) and column (high) frequencies in Hz */
    public static final double[] LOW_FREQUENCIES = {
        697, 770, 852, 941
    };
    public static final double[] HIGH_FREQUENCIES = {
        1209, 1336, 1477, 1633
    };

    /* Pre-generated DTMF tones */
    static {
        new DtmfTone("0", LOW_FREQUENCIES[3], HIGH_FREQUENCIES[1]);
        //numbers
        new DtmfTone("1", LOW_FREQUENCIES[0], HIGH_FREQUENCIES[0]);
        new DtmfTone("2", LOW_FREQUENCIES[0], HIGH_FREQUENCIES[1]);
        new DtmfTone("3", LOW_FREQUENCIES[0], HIGH_FREQUENCIES[2]);
        new DtmfTone("4", LOW_FREQUENCIES[1], HIGH_FREQUENCIES[0]);
        new DtmfTone("5", LOW_FREQUENCIES[1], HIGH_FREQUENCIES[1]);
        new DtmfTone("6", LOW_FREQUENCIES[1], HIGH_FREQUENCIES[2]);
        new DtmfTone("7", LOW_FREQUENCIES[2], HIGH_FREQUENCIES[0]);
        new DtmfTone("8", LOW_FREQUENCIES[2], HIGH_FREQUENCIES[1]);
        new DtmfTone("9", LOW_FREQUENCIES[2], HIGH_FREQUENCIES[2]);
        //specials
        new DtmfTone("A", LOW_FREQUENCIES[0], HIGH_FREQUENCIES[3]);
        new DtmfTone("B", LOW_FREQUENCIES[1], HIGH_FREQUENCIES[3]);
        new DtmfTone("C", LOW_FREQUENCIES[2], HIGH_FREQUENCIES[3]);
        new DtmfTone("D", LOW_FREQUENCIES[3], HIGH_FREQUENCIES[3]);

        new DtmfTone("*", LOW_FREQUENCIES[3], HIGH_FREQUENCIES[0]);
        new DtmfTone("#", LOW_FREQUENCIES[3], HIGH_FREQUENCIES[2]);
    }

    /**
     * Only the symbol constructor uses this, to log an unrecognised symbol; the frequency-only
     * constructor leaves it null.
     */
    public SipCore owner;

    /* Frequencies of the low/high tones in Hz */
    public double lowOmega, highOmega;
    /* Index of the next sample to generate */
    public int sampleIndex = -1;

    /**
     * Public creator
     */
    public DtmfTone(SipCore owner, String dtmfCode) {
        // Each symbol takes its low frequency from its keypad row and its high frequency from its
        // column. For example, "6" is row 1, column 2, giving 770 Hz plus 1477 Hz. A null dtmfCode
        // throws NullPointerException at the first equals.
        this.owner = owner;
        if (dtmfCode.equals("0")) {
            setOmegas(LOW_FREQUENCIES[3], HIGH_FREQUENCIES[1]);
        } else if (dtmfCode.equals("1")) {
            setOmegas(LOW_FREQUENCIES[0], HIGH_FREQUENCIES[0]);
        } else if (dtmfCode.equals("2")) {
            setOmegas(LOW_FREQUENCIES[0], HIGH_FREQUENCIES[1]);
        } else if (dtmfCode.equals("3")) {
            setOmegas(LOW_FREQUENCIES[0], HIGH_FREQUENCIES[2]);
        } else if (dtmfCode.equals("4")) {
            setOmegas(LOW_FREQUENCIES[1], HIGH_FREQUENCIES[0]);
        } else if (dtmfCode.equals("5")) {
            setOmegas(LOW_FREQUENCIES[1], HIGH_FREQUENCIES[1]);
        } else if (dtmfCode.equals("6")) {
            setOmegas(LOW_FREQUENCIES[1], HIGH_FREQUENCIES[2]);
        } else if (dtmfCode.equals("7")) {
            setOmegas(LOW_FREQUENCIES[2], HIGH_FREQUENCIES[0]);
        } else if (dtmfCode.equals("8")) {
            setOmegas(LOW_FREQUENCIES[2], HIGH_FREQUENCIES[1]);
        } else if (dtmfCode.equals("9")) {
            setOmegas(LOW_FREQUENCIES[2], HIGH_FREQUENCIES[2]);
        } else if (dtmfCode.equals("*")) {
            setOmegas(LOW_FREQUENCIES[3], HIGH_FREQUENCIES[0]);
        } else if (dtmfCode.equals("#")) {
            setOmegas(LOW_FREQUENCIES[3], HIGH_FREQUENCIES[2]);
        } else if (dtmfCode.equals("A")) {
            setOmegas(LOW_FREQUENCIES[0], HIGH_FREQUENCIES[3]);
        } else if (dtmfCode.equals("B")) {
            setOmegas(LOW_FREQUENCIES[1], HIGH_FREQUENCIES[3]);
        } else if (dtmfCode.equals("C")) {
            setOmegas(LOW_FREQUENCIES[2], HIGH_FREQUENCIES[3]);
        } else if (dtmfCode.equals("D")) {
            setOmegas(LOW_FREQUENCIES[3], HIGH_FREQUENCIES[3]);
        } else {
            // Any other string, including lower-case letters, falls back to the pair used for "#"
            // and logs a warning, so owner must be non-null in that case.
            setOmegas(LOW_FREQUENCIES[3], HIGH_FREQUENCIES[2]);
            owner.log(3, "WARNING,invalid dtmf: " + dtmfCode);
        }
    }
    
    /**
     * Creator without an owner, used for the pre-generated tones
     */
    public DtmfTone(String dtmfCode, double lowFreq, double highFreq) {
        setOmegas(lowFreq, highFreq);
    }

    /**
     * Generates the next PCM sample of the tone
     */
    public final int nextSample(double sampleRate) {
        // A negative index marks a fresh tone, so the first sample starts 45 ms' worth of samples
        // in, using integer truncation. For example, 8000 Hz gives 45 * 8 = 360 and 44100 Hz gives
        // 45 * 44 = 1980. Every later call adds one.
        if (sampleIndex < 0) {
            sampleIndex = 45 * ((int) (sampleRate / 1000));
        } else {
            sampleIndex++;
        }

        double LEVEL = 0.5d;

        // The stored values are plain Hz and are turned into a phase here. For 697 Hz at 8000 Hz
        // and index 360, the phase is 697 * 2π * 360 / 8000, about 197.1 radians.
        double low = lowOmega * (Math.PI * 2.0d) / sampleRate * sampleIndex;
        double high = highOmega * (Math.PI * 2.0d) / sampleRate * sampleIndex;

        // Each sine is weighted 0.5, so the sum stays within -1..1.
        double sum = LEVEL * Math.sin(low) + LEVEL * Math.sin(high);

        // Scaling by 32767 and truncating toward zero keeps the result within -32767..32767, the
        // 16-bit signed PCM range.
        return (int) (sum * Short.MAX_VALUE);
    }

    /**
     * Sets the given frequencies as the tone frequencies
     */
    public final void setOmegas(double lowFreq, double highFreq) {
        lowOmega = lowFreq;
        highOmega = highFreq;
    }
}
