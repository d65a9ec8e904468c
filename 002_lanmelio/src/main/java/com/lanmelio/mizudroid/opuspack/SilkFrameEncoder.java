/*
 * Writes one SILK frame's side information to the range coder in bitstream order: signal type with
 * quantizer offset, gains, NLSF indices, the interpolation factor, and then the pitch lag, contour
 * and LTP parameters for voiced frames, with the seed last. Indices come from either the frame's
 * regular set or the LBRR set for frameIndex. The encoder state's prevSignalType and prevLagIndex
 * are updated here and read by the next call's conditional coding, so frames must be written in
 * order. Checks.check asserts each value's range before it is coded.
 */
package com.lanmelio.mizudroid.opuspack;

public final class SilkFrameEncoder {

    /**
     * encodeLbrr nonzero selects the LBRR indices of frameIndex; condCoding 2 codes against the
     * previous frame, and only 0 sends the LTP scale.
     */
    public static void encodeFrame(SilkEncoderState psEnc, RangeEncoder psRangeEnc, int frameIndex, int encodeLbrr, int condCoding) {
        int i, psIndices_GainsIndices;
        // Sized 16 for the unpacked per-coefficient offsets, which bounds the NLSF order to 16.
        short[] iv = new short[16];
        short[] sv = new short[16];

        SilkFrameParams psIndices = (encodeLbrr != 0) ? psEnc.indicesLbrr[frameIndex] : psEnc.indices;

        // Encode signal type and quantizer offset
        psIndices_GainsIndices = 2 * psIndices.signalType + psIndices.quantOffsetType;
        // Joins the two fields into one value, e.g. signalType 2 with offset 1 gives 5, sent as 3
        // in the joint table.
        Checks.check(psIndices_GainsIndices >= 0 && psIndices_GainsIndices < 6);

        // LBRR frames must have a value of at least 2 (signalType above 0); only regular frames
        // below 2 use the separate table.
        Checks.check((encodeLbrr == 0) || (psIndices_GainsIndices >= 2));
        if (encodeLbrr == 0 && psIndices_GainsIndices < 2) {
            psRangeEnc.encodeIcdf(psIndices_GainsIndices, SilkTables.silk_type_offset_no_variable_lbrr_iCDF, 8);
        } else {
            psRangeEnc.encodeIcdf((psIndices_GainsIndices - 2), SilkTables.silk_type_offset_joint_iCDF, 8);
        }

        // Encode gains
        // first subframe
        if (condCoding != 2) {
            // independent coding
            Checks.check(psIndices.gainsIndices[0] >= 0 && psIndices.gainsIndices[0] < 64);
            // The 6-bit gain index is split into its high 3 bits, coded with a table chosen by
            // signal type, and its low 3 bits, coded uniformly; e.g. 45 gives 5 and 5.
            psRangeEnc.encodeIcdf(psIndices.gainsIndices[0] >> 3,
                    SilkTables.silk_gain_iCDF[psIndices.signalType],
                    8);
            psRangeEnc.encodeIcdf(psIndices.gainsIndices[0] & 7, SilkTables.silk_uniform8_iCDF, 8);
        } else {
            // condition on previous frame
            Checks.check(psIndices.gainsIndices[0] >= 0 && psIndices.gainsIndices[0] < 41);
            // Conditional coding sends a delta index in 0..40 instead.
            psRangeEnc.encodeIcdf(psIndices.gainsIndices[0], SilkTables.silk_delta_gain_iCDF, 8);
        }

        // remaining subframes
        for (i = 1; i < psEnc.nbSubframes; i++) {
            Checks.check(psIndices.gainsIndices[i] >= 0 && psIndices.gainsIndices[i] < 41);
            psRangeEnc.encodeIcdf(psIndices.gainsIndices[i], SilkTables.silk_delta_gain_iCDF, 8);
        }

        // Encode NLSFs
        NlsfCodebook psNLSFCB = psEnc.nlsfCodebook;
        // The stage-one table is offset by (signalType >> 1) * nVectors, so signal types 0 and 1
        // share one half and type 2 uses the other.
        psRangeEnc.encodeIcdfOffset(psIndices.nlsfIndices[0], psNLSFCB.cb1Icdf,
                (psIndices.signalType >> 1) * psNLSFCB.nVectors);
        // Fills iv with each coefficient's offset into ecIcdf, used as cdf_ptr below.
        SilkPulseCoder.unpack(iv, sv, psEnc.nlsfCodebook, psIndices.nlsfIndices[0]);
        Checks.check(psEnc.nlsfCodebook.order == psEnc.predictLpcOrder);
        for (i = 0; i < psEnc.nlsfCodebook.order; i++) {
            int cdf_ptr = iv[i];
            // Residuals -3..3 are sent as value + 4 (1..7); larger values send escape 8 or 0 plus
            // an extension of |value| - 4, e.g. 6 sends 8 then 2.
            if (psIndices.nlsfIndices[i + 1] >= 4) {
                psRangeEnc.encodeIcdfOffset(8, psEnc.nlsfCodebook.ecIcdf, cdf_ptr);
                psRangeEnc.encodeIcdf(psIndices.nlsfIndices[i + 1] - 4, SilkTables.silk_NLSF_EXT_iCDF, 8);
            } else if (psIndices.nlsfIndices[i + 1] <= -4) {
                psRangeEnc.encodeIcdfOffset(0, psEnc.nlsfCodebook.ecIcdf, cdf_ptr);
                psRangeEnc.encodeIcdf(-psIndices.nlsfIndices[i + 1] - 4, SilkTables.silk_NLSF_EXT_iCDF, 8);
            } else {
                psRangeEnc.encodeIcdfOffset(psIndices.nlsfIndices[i + 1] + 4, psEnc.nlsfCodebook.ecIcdf, cdf_ptr);
            }
        }

        // Encode NLSF interpolation factor
        if (psEnc.nbSubframes == 4) {
            // Only 4-subframe frames carry the interpolation factor.
            Checks.check(psIndices.nlsfInterpCoefQ2 >= 0 && psIndices.nlsfInterpCoefQ2 < 5);
            psRangeEnc.encodeIcdf(psIndices.nlsfInterpCoefQ2, SilkTables.silk_NLSF_interpolation_factor_iCDF, 8);
        }

        // Encode pitch parameters
        if (psIndices.signalType == 2) {
            // encode lag index
            boolean encode_absolute_lagIndex = true;
            // Relative coding needs a conditional frame after a voiced one; a delta in -8..11 is
            // sent as delta + 9 (1..20), e.g. lag 100 after 97 sends 12, while 0 escapes to
            // absolute coding.
            if (condCoding == 2 && psEnc.prevSignalType == 2) {
                // Try to code relative
                int delta_lagIndex = psIndices.lagIndex - psEnc.prevLagIndex;
                if (delta_lagIndex < -8 || delta_lagIndex > 11) {
                    delta_lagIndex = 0;
                } else {
                    delta_lagIndex = delta_lagIndex + 9;
                    encode_absolute_lagIndex = false; // Relative coding
                }
                Checks.check(delta_lagIndex >= 0 && delta_lagIndex < 21);
                psRangeEnc.encodeIcdf(delta_lagIndex, SilkTables.silk_pitch_delta_iCDF, 8);
            }
            if (encode_absolute_lagIndex) {
                // Absolute encoding
                int pitch_high_bits = psIndices.lagIndex / (psEnc.fsKhz >> 1);
                int pitch_low_bits = psIndices.lagIndex - Checks.multiply(pitch_high_bits, psEnc.fsKhz >> 1);
                Checks.check(pitch_low_bits < psEnc.fsKhz / 2);
                Checks.check(pitch_high_bits < 32);
                psRangeEnc.encodeIcdf(pitch_high_bits, SilkTables.silk_pitch_lag_iCDF, 8);
                psRangeEnc.encodeIcdf(pitch_low_bits, psEnc.pitchLagLowBitsIcdf, 8);
            }
            // Stored whichever way the lag was coded, for the next frame's delta.
            psEnc.prevLagIndex = psIndices.lagIndex;

            // Contour index
            Checks.check(psIndices.contourIndex >= 0);
            // The allowed contour range depends on the rate and the subframe count.
            Checks.check((psIndices.contourIndex < 34 && psEnc.fsKhz > 8 && psEnc.nbSubframes == 4) ||
                    (psIndices.contourIndex < 11 && psEnc.fsKhz == 8 && psEnc.nbSubframes == 4) ||
                    (psIndices.contourIndex < 12 && psEnc.fsKhz > 8 && psEnc.nbSubframes == 2) ||
                    (psIndices.contourIndex < 3 && psEnc.fsKhz == 8 && psEnc.nbSubframes == 2));
            psRangeEnc.encodeIcdf(psIndices.contourIndex, psEnc.pitchContourIcdf, 8);

            // Encode LTP gains
            Checks.check(psIndices.perIndex >= 0 && psIndices.perIndex < 3);
            psRangeEnc.encodeIcdf(psIndices.perIndex, SilkTables.silk_LTP_per_index_iCDF, 8);

            for (i = 0; i < psEnc.nbSubframes; i++) {
                // The allowed range widens with the period index: 8, 16 or 32.
                Checks.check(psIndices.ltpIndex[i] >= 0 && psIndices.ltpIndex[i] < (8 << psIndices.perIndex));
                psRangeEnc.encodeIcdf(psIndices.ltpIndex[i], SilkTables.silk_LTP_gain_iCDF_ptrs[psIndices.perIndex], 8);
            }

            // Encode LTP scaling parameters
            if (condCoding == 0) {
                // Only independently coded frames send the LTP scale; all other frames must carry
                // 0.
                Checks.check(psIndices.ltpScaleIndex >= 0 && psIndices.ltpScaleIndex < 3);
                psRangeEnc.encodeIcdf(psIndices.ltpScaleIndex, SilkTables.silk_LTPscale_iCDF, 8);
            }
            Checks.check(condCoding == 0 || psIndices.ltpScaleIndex == 0);
        }

        // Save for next time
        psEnc.prevSignalType = psIndices.signalType;

        // Encode seed
        Checks.check(psIndices.seed >= 0 && psIndices.seed < 4);
        // The seed takes one of 4 values and is coded uniformly; it is the last field of the
        // frame.
        psRangeEnc.encodeIcdf(psIndices.seed, SilkTables.silk_uniform4_iCDF, 8);
    }
}
