/*
 * Stand-in for the SILK internal of Opus that Concentus keeps private: the fixed iCDF tables the
 * SILK side information is coded with. Each is written as the PDF (in 1/256) that RFC 6716
 * section 4.2.7 gives and turned into an iCDF (256 minus the running sum, ending in 0).
 */
package com.lanmelio.mizudroid.opuspack;

final class SilkTables {

    private SilkTables() {
    }

    // 4.2.7.3: frame type and quantization offset. VAD inactive codes 0..1, active codes 2..5.
    static final short[] silk_type_offset_no_variable_lbrr_iCDF = icdf(26, 230);
    static final short[] silk_type_offset_joint_iCDF = icdf(24, 74, 148, 10);

    // 4.2.7.4: gain MSBs of an independent first subframe, by signal type, then the 3 LSBs.
    static final short[][] silk_gain_iCDF = {
            icdf(32, 112, 68, 29, 12, 1, 1, 1),
            icdf(2, 17, 45, 60, 62, 47, 19, 4),
            icdf(1, 3, 26, 71, 94, 50, 9, 2)
    };
    static final short[] silk_uniform8_iCDF = icdf(32, 32, 32, 32, 32, 32, 32, 32);

    // 4.2.7.4: delta gain, 41 symbols.
    static final short[] silk_delta_gain_iCDF = icdf(6, 5, 11, 31, 132, 21, 8, 4, 3, 2, 2, 2,
            1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1);

    // 4.2.7.5.2: NLSF residual extension beyond +-4, 7 symbols.
    static final short[] silk_NLSF_EXT_iCDF = icdf(156, 60, 24, 9, 4, 2, 1);

    // 4.2.7.5.5: NLSF interpolation factor, 5 symbols.
    static final short[] silk_NLSF_interpolation_factor_iCDF = icdf(13, 22, 29, 11, 181);

    // 4.2.7.6.1: high part of the absolute primary lag (32 symbols) and the relative lag (21).
    static final short[] silk_pitch_lag_iCDF = icdf(3, 3, 6, 11, 21, 30, 32, 19, 11, 10, 12, 13,
            13, 12, 11, 9, 8, 7, 6, 4, 2, 2, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1);
    static final short[] silk_pitch_delta_iCDF = icdf(46, 2, 2, 3, 4, 6, 10, 15, 26, 38, 30, 22,
            15, 10, 7, 6, 4, 4, 2, 2, 2);

    // 4.2.7.6.2: periodicity index, then the LTP filter index with 8, 16 or 32 symbols.
    static final short[] silk_LTP_per_index_iCDF = icdf(77, 80, 99);
    static final short[][] silk_LTP_gain_iCDF_ptrs = {
            icdf(185, 15, 13, 13, 9, 9, 6, 6),
            icdf(57, 34, 21, 20, 15, 13, 12, 13, 10, 10, 9, 10, 9, 8, 7, 8),
            icdf(15, 16, 14, 12, 12, 12, 11, 11, 11, 10, 9, 9, 9, 9, 8, 8,
                    8, 8, 7, 7, 6, 6, 5, 4, 5, 4, 4, 4, 3, 4, 3, 2)
    };

    // 4.2.7.6.3: LTP scaling.
    static final short[] silk_LTPscale_iCDF = icdf(128, 64, 64);

    // 4.2.7.7: LCG seed, uniform over 4.
    static final short[] silk_uniform4_iCDF = icdf(64, 64, 64, 64);

    private static short[] icdf(int... pdf) {
        short[] t = new short[pdf.length];
        int left = 256;
        for (int i = 0; i < pdf.length; i++) {
            left -= pdf[i];
            t[i] = (short) left;
        }
        Checks.check(left == 0);
        return t;
    }
}
