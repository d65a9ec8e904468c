/*
 * Stand-in for the SILK internal of Opus that Concentus keeps private: the quantization indices
 * of one SILK frame (RFC 6716 section 4.2.7), filled by the analysis and written to the bitstream
 * by SilkFrameEncoder.
 */
package com.lanmelio.mizudroid.opuspack;

final class SilkFrameParams {
    /** 0 inactive, 1 unvoiced, 2 voiced. */
    int signalType;
    /** 0 low, 1 high quantization offset. */
    int quantOffsetType;
    /** Per subframe: the first is absolute (0..63) or a delta (0..40), the rest deltas. */
    final int[] gainsIndices = new int[4];
    /** Stage-1 index, then one stage-2 residual per coefficient (order up to 16). */
    final int[] nlsfIndices = new int[17];
    int nlsfInterpCoefQ2;
    int lagIndex;
    int contourIndex;
    int perIndex;
    final int[] ltpIndex = new int[4];
    int ltpScaleIndex;
    int seed;
}
