/*
 * Turns one preferred-codec string into the integer codec priority fields on a SipCore instance.
 * setPrefCodec normalises the string and falls back to SipCore.defaultPrefCodec when it is blank.
 * It then caps every priority at 2 and lifts the chosen codec to 3. After that it clamps the Wb,
 * Uwb, Swb and G.722.1 fields to 1 when the core reports narrowband only, and zeroes G.729 unless
 * SipCore.g729Allowed is positive. Last, any non-negative static preference on SipCore overwrites
 * what that first pass computed.
 */
package com.lanmelio.mizudroid.sipstack;

public final class PhoneApi {
    public String label = "";
    /**
     * Every priority read and write goes to this instance, so it must be set before setPrefCodec
     * is called.
     */
    public SipCore core = null;
    boolean audioOpenRequested = false;
    public AudioPlayer eventSink = null;

    /**
     * Accepts a single codec token, by name or by numeric code, for example "opus" or "10". Lists
     * are not split, so "opus,pcmu" matches no branch and only the capping to 2 takes effect.
     */
    public final void setPrefCodec(String list) {

        try {
            // Lower-casing with SipCore.locale lets the exact equals checks below match any letter
            // case. A null list throws here and is logged, and then only the preference block
            // further down applies.
            String newlist = list.trim().toLowerCase(SipCore.locale);
            // If both the argument and the default are blank, nothing is raised and only the
            // narrowband and G.729 clamps run.
            if (newlist.length() <= 0 && SipCore.defaultPrefCodec.length() > 0)
                newlist = SipCore.defaultPrefCodec.trim().toLowerCase(SipCore.locale);

            if (newlist.length() > 0) {
                // These reserved words mean there is no single preferred codec, so the existing
                // priorities are left as they are instead of being capped.
                if (!newlist.equalsIgnoreCase("-1") && !newlist.equalsIgnoreCase("all") && !newlist.equalsIgnoreCase("def") && !newlist.equalsIgnoreCase("default") && !newlist.equalsIgnoreCase("none") && !newlist.equalsIgnoreCase("auto")) {
                    // cap every codec at 2, then raise the requested one to 3
                    if (core.g729Priority > 2) core.g729Priority = 2;
                    if (core.gsmPriority > 2) core.gsmPriority = 2;
                    if (core.ilbcPriority > 2) core.ilbcPriority = 2;
                    if (core.pcmaPriority > 2) core.pcmaPriority = 2;
                    if (core.pcmuPriority > 2) core.pcmuPriority = 2;
                    if (core.speexPriority > 2) core.speexPriority = 2;
                    if (core.speexSecondaryPriority > 2) core.speexSecondaryPriority = 2;
                    if (core.speexWbPriority > 2) core.speexWbPriority = 2;
                    if (core.speexWbSecondaryPriority > 2) core.speexWbSecondaryPriority = 2;
                    if (core.speexUwbPriority > 2) core.speexUwbPriority = 2;
                    if (core.speexUwbSecondaryPriority > 2) core.speexUwbSecondaryPriority = 2;
                    if (core.opusPriority > 2) core.opusPriority = 2;
                    if (core.opusSecondaryPriority > 2) core.opusSecondaryPriority = 2;
                    if (core.opusWbPriority > 2) core.opusWbPriority = 2;
                    if (core.opusWbSecondaryPriority > 2) core.opusWbSecondaryPriority = 2;
                    if (core.opusUwbPriority > 2) core.opusUwbPriority = 2;
                    if (core.opusUwbSecondaryPriority > 2) core.opusUwbSecondaryPriority = 2;
                    if (core.opusSwbPriority > 2) core.opusSwbPriority = 2;
                    if (core.opusSwbSecondaryPriority > 2) core.opusSwbSecondaryPriority = 2;
                    if (core.g7221Priority > 2) core.g7221Priority = 2;
                    if (core.g7221UwbPriority > 2) core.g7221UwbPriority = 2;

                    // Priority 3 is now the only top level. With pcmuPriority 4 and pcmaPriority
                    // 3, for example, "pcma" leaves pcmu at 2 and pcma at 3. An unrecognised token
                    // still lowers everything above 2.
                    if (newlist.equals("g729") || newlist.equals("g.729") || newlist.equals("g719") || newlist.equals("g.719") || newlist.equals("8")) {
                        core.g729Priority = 3;
                    } else if (newlist.equals("gsm") || newlist.equals("3")) {
                        core.gsmPriority = 3;
                    } else if (newlist.equals("ilbc") || newlist.equals("lbc") || newlist.equals("4")) {
                        core.ilbcPriority = 3;
                    } else if (newlist.equals("pcma") || newlist.equals("2")) {
                        core.pcmaPriority = 3;
                    } else if (newlist.equals("pcmu") || newlist.equals("1")) {
                        core.pcmuPriority = 3;
                    } else if (newlist.equals("g711") || newlist.equals("g.711")) {
                        // The generic G.711 token raises both the mu-law and the A-law variant to
                        // the same level.
                        core.pcmuPriority = 3;
                        core.pcmaPriority = 3;
                    } else if (newlist.equals("speex") || newlist.equals("sppex") || newlist.equals("5")) {
                        // Speex and Opus have a primary and a secondary priority field per band,
                        // and each branch raises both together.
                        core.speexPriority = 3;
                        core.speexSecondaryPriority = 3;
                    } else if (newlist.equals("speexwb") || newlist.equals("speex.wb") || newlist.equals("6")) {
                        core.speexWbPriority = 3;
                        core.speexWbSecondaryPriority = 3;
                    } else if (newlist.equals("speexuwb") || newlist.equals("speex.uwb") || newlist.equals("speexswb") || newlist.equals("speex.swb") || newlist.equals("7")) {
                        core.speexUwbPriority = 3;
                        core.speexUwbSecondaryPriority = 3;
                    } else if (newlist.equals("opus") || newlist.equals("10")) {
                        core.opusPriority = 3;
                        core.opusSecondaryPriority = 3;
                    } else if (newlist.equals("opuswb") || newlist.equals("opus.wb") || newlist.equals("11")) {
                        core.opusWbPriority = 3;
                        core.opusWbSecondaryPriority = 3;
                    } else if (newlist.equals("opusuwb") || newlist.equals("opus.uwb") || newlist.equals("13")) {
                        core.opusUwbPriority = 3;
                        core.opusUwbSecondaryPriority = 3;
                    } else if (newlist.equals("opusswb") || newlist.equals("opus.swb") || newlist.equals("12")) {
                        core.opusSwbPriority = 3;
                        core.opusSwbSecondaryPriority = 3;
                    } else if (newlist.equals("g7221uwb") || newlist.equals("g.7221uwb") || newlist.equals("g.7221.uwb") || newlist.equals("g.722.1.uwb") || newlist.equals("g7221.uwb") || newlist.equals("15")) {
                        core.g7221UwbPriority = 3;
                    } else if (newlist.equals("g7221") || newlist.equals("g.7221") || newlist.equals("g.722.1") || newlist.equals("g722.1") || newlist.equals("14")) {
                        core.g7221Priority = 3;
                    }
                }
            }
            // Runs whether or not a codec was chosen, so a band-limited core undoes a wideband
            // choice made above. For example, "opuswb" ends with opusWbPriority and
            // opusWbSecondaryPriority at 1.
            if (core.isNarrowbandOnly()) {
                if (core.speexWbSecondaryPriority > 1) core.speexWbSecondaryPriority = 1;
                if (core.speexUwbSecondaryPriority > 1) core.speexUwbSecondaryPriority = 1;
                if (core.opusWbSecondaryPriority > 1) core.opusWbSecondaryPriority = 1;
                if (core.opusUwbSecondaryPriority > 1) core.opusUwbSecondaryPriority = 1;
                if (core.opusSwbSecondaryPriority > 1) core.opusSwbSecondaryPriority = 1;
                if (core.speexWbPriority > 1) core.speexWbPriority = 1;
                if (core.speexUwbPriority > 1) core.speexUwbPriority = 1;
                if (core.opusWbPriority > 1) core.opusWbPriority = 1;
                if (core.opusUwbPriority > 1) core.opusUwbPriority = 1;
                if (core.opusSwbPriority > 1) core.opusSwbPriority = 1;
                if (core.g7221Priority > 1) core.g7221Priority = 1;
                if (core.g7221UwbPriority > 1) core.g7221UwbPriority = 1;
            }
            // Checked after the narrowband clamp, so G.729 is zeroed even if it was just raised to
            // 3.
            if (core.g729Priority > 0 && SipCore.g729Allowed <= 0) core.g729Priority = 0;//not allowed to use G.729

        } catch (Throwable e) {
            // Failures are logged at level 5 and do not stop the preference block below from
            // running.
            core.log(5, "phone.SetPrefCodec", e);
        }

        // A negative preference keeps the computed value; 0 or more replaces it. Because this
        // block runs last, its values are not subject to the narrowband clamp. For example,
        // prefSpeexWbPriority 3 leaves both Speex Wb fields at 3 on a narrowband-only core.
        try {//codec priorities from preferences
            if (SipCore.prefGsmPriority >= 0) core.gsmPriority = SipCore.prefGsmPriority;
            // The chained assignment gives the primary and secondary fields the same value.
            if (SipCore.prefSpeexPriority >= 0) core.speexPriority = core.speexSecondaryPriority = SipCore.prefSpeexPriority;
            if (SipCore.prefSpeexWbPriority >= 0) core.speexWbPriority = core.speexWbSecondaryPriority = SipCore.prefSpeexWbPriority;
            if (SipCore.prefSpeexUwbPriority >= 0) core.speexUwbPriority = core.speexUwbSecondaryPriority = SipCore.prefSpeexUwbPriority;
            if (SipCore.prefG729Priority >= 0) core.g729Priority = SipCore.prefG729Priority;
            if (SipCore.prefPcmuPriority >= 0) core.pcmuPriority = SipCore.prefPcmuPriority;
            if (SipCore.prefPcmaPriority >= 0) core.pcmaPriority = SipCore.prefPcmaPriority;
            if (SipCore.prefIlbcPriority >= 0) core.ilbcPriority = SipCore.prefIlbcPriority;
            if (SipCore.prefOpusPriority >= 0) core.opusPriority = SipCore.prefOpusPriority;
            if (SipCore.prefOpusWbPriority >= 0) core.opusWbPriority = core.opusSecondaryPriority = SipCore.prefOpusWbPriority;
            if (SipCore.prefOpusUwbPriority >= 0) core.opusUwbPriority = core.opusWbSecondaryPriority = SipCore.prefOpusUwbPriority;
            if (SipCore.prefOpusSwbPriority >= 0) core.opusSwbPriority = core.opusSwbSecondaryPriority = SipCore.prefOpusSwbPriority;
            if (SipCore.prefG7221Priority >= 0) core.g7221Priority = SipCore.prefG7221Priority;
            if (SipCore.prefG7221UwbPriority >= 0) core.g7221UwbPriority = SipCore.prefG7221UwbPriority;
        } catch (Throwable ex) {
        }
    }
}
