/*
 * Stand-in for the SILK internal of Opus that Concentus keeps private: the NLSF "unpack" step
 * (RFC 6716 section 4.2.7.5.2 and 4.2.7.5.3). For a stage-1 index it gives each coefficient the
 * offset of its residual iCDF in the codebook's ecIcdf and its backward-prediction weight.
 */
package com.lanmelio.mizudroid.opuspack;

final class SilkPulseCoder {

    /** Symbols per residual table: residuals -4..4. */
    private static final int RESIDUAL_SYMBOLS = 9;

    private SilkPulseCoder() {
    }

    static void unpack(short[] ecIx, short[] predQ8, NlsfCodebook cb, int cb1Index) {
        int base = cb1Index * cb.order;
        for (int i = 0; i < cb.order; i++) {
            int sel = cb.ecSel[base + i];
            ecIx[i] = (short) ((sel >> 1) * RESIDUAL_SYMBOLS);
            // The last coefficient has nothing after it to predict from.
            predQ8[i] = (i < cb.order - 1) ? cb.predQ8[(sel & 1) * (cb.order - 1) + i] : 0;
        }
    }
}
