/*
 * Stand-in for the SILK internal of Opus that Concentus keeps private: the per-channel encoder
 * state, reduced to what SilkFrameEncoder reads and writes (frame indices, subframe count, rate,
 * NLSF codebook, pitch tables for the current bandwidth, and the previous frame's type and lag).
 */
package com.lanmelio.mizudroid.opuspack;

final class SilkEncoderState {
    /** Indices of the regular frame. */
    final SilkFrameParams indices = new SilkFrameParams();
    /** Indices of the LBRR frames, up to three SILK frames per Opus frame. */
    final SilkFrameParams[] indicesLbrr = { new SilkFrameParams(), new SilkFrameParams(), new SilkFrameParams() };
    /** 2 for 10 ms frames, 4 for 20 ms. */
    int nbSubframes;
    /** Internal rate in kHz: 8, 12 or 16. */
    int fsKhz;
    int predictLpcOrder;
    NlsfCodebook nlsfCodebook;
    /** Low part of the absolute pitch lag: uniform over fsKhz / 2 values. */
    short[] pitchLagLowBitsIcdf;
    /** Pitch contour iCDF for the current bandwidth and frame size. */
    short[] pitchContourIcdf;
    int prevSignalType;
    int prevLagIndex;
}
