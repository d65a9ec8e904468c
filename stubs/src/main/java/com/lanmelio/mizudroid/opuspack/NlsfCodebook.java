/*
 * Stand-in for the SILK internal of Opus that Concentus keeps private: one NLSF codebook
 * (RFC 6716 section 4.2.7.5), holding the stage-1 iCDFs (unvoiced block, then voiced block), the
 * stage-2 residual iCDFs (9 symbols each) and, for SilkPulseCoder.unpack, which residual table and
 * which predictor weight list each coefficient uses for each stage-1 index.
 */
package com.lanmelio.mizudroid.opuspack;

final class NlsfCodebook {
    /** Number of stage-1 vectors (32 in both RFC codebooks). */
    final int nVectors;
    /** LPC order: 10 for NB/MB, 16 for WB. */
    final int order;
    /** Stage-1 iCDFs: nVectors entries for types 0 and 1, then nVectors for type 2. */
    final short[] cb1Icdf;
    /** Stage-2 residual iCDFs, 9 entries per table, tables back to back. */
    final short[] ecIcdf;
    /**
     * nVectors * order entries: (residual table << 1) | weight list, for each stage-1 index and
     * coefficient (the RFC's codebook letter and its A/B predictor-weight choice).
     */
    final byte[] ecSel;
    /** Predictor weights in Q8: list A (order - 1 entries), then list B. */
    final short[] predQ8;

    NlsfCodebook(int nVectors, int order, short[] cb1Icdf, short[] ecIcdf, byte[] ecSel, short[] predQ8) {
        this.nVectors = nVectors;
        this.order = order;
        this.cb1Icdf = cb1Icdf;
        this.ecIcdf = ecIcdf;
        this.ecSel = ecSel;
        this.predQ8 = predQ8;
    }
}
