/*
 * Turns a codec list string into per-codec priority levels on a shared SipCore object, and adjusts
 * a few related static SipCore settings. setCodec first rewrites the list into comma-wrapped
 * numeric tokens. It then either keeps levels already set by use_xxx parameters, or rebuilds them:
 * every level is zeroed, a table keyed by network type and CPU speed fills in defaults, and an
 * explicit list sets each codec to 2 or 3 if listed and 1 if not. A preferred codec, a narrowband
 * limit, G.729 limits and SipCore.force* overrides are then applied in that order, so later steps
 * win. The boolean result tells whether the list was empty or automatic.
 */
package com.lanmelio.mizudroid.sipstack;

/**
 * Holds the SipCore whose codec fields setCodec rewrites, and the audioCodec string that setCodec
 * reads and may rewrite.
 */
public final class PhoneApi {

    OwnerRef listener = null;

    public String label = "";

    /**
     * Read by setCodec. The exact value voipco, in any case, is replaced by a longer host form.
     * Any value containing voipco.example changes the static server and G.729 settings in
     * setCodec.
     */
    public String audioCodec = "";

    String text = "";

    int lastEvent = -9;

    /**
     * Must be assigned before setCodec runs. setCodec reads parameters, CPU speed and network type
     * from it and writes every use* codec level on it.
     */
    public SipCore core = null;
    public AudioPlayer eventSink = null;

    /**
     * Rebuilds the codec levels on core from codecstr and the current parameters. Returns true
     * when codecstr is null, empty or contains an automatic keyword (all, def, default, -1), and
     * false for an explicit list. Throwables raised in the body are caught and logged. If one
     * occurs before the list is classified, the result is false.
     */
    public final boolean setCodec(String codecstr) {
        // Result flag. It stays false if anything throws before the codec list is classified.
        boolean isTmpShortCodecstr = false;
        try {
            // A null list is handled like an empty one, which is classified as automatic below.
            if (codecstr == null) {
                codecstr = "";
            }
            // Only this first message is guarded by core.logLevel; the later log(5, ...) calls are
            // not.
            if (core.logLevel >= 5) {
                log(5, "EVENT, selected codecstr is " + codecstr);
            }

            // Wrapping the list in commas lets every entry, including the first and last, be
            // matched as ,token,. Lowercasing with the shared locale makes names case-insensitive.
            // Empty input becomes ,, (length 2), which skips the name mapping and is classified as
            // automatic below.
            codecstr = "," + codecstr.toLowerCase(SipCore.locale) + ",";
            if (codecstr.length() > 2) {
                // Each codec name is replaced by its numeric token wrapped in its own commas, so
                // separators double up harmlessly; the later indexOf checks only look for ,n,.
                // Example: PCMU,g729 becomes ,pcmu,g729, then ,,1,,g729, then ,,1,,,8,,, which
                // matches ,1, and ,8,. Numbers already in the list pass through unchanged, but
                // only when commas sit directly on both sides, so 1, 8 does not select token 8.
                codecstr = core.replaceText(codecstr, "all", ",-1,");
                codecstr = core.replaceText(codecstr, "def", ",-1,");

                // For default, the def step above has already produced a string containing ,-1,,
                // so the entry is classified as automatic either way.
                codecstr = core.replaceText(codecstr, "default", ",-1,");
                codecstr = core.replaceText(codecstr, "pcmu", ",1,");
                codecstr = core.replaceText(codecstr, "pcma", ",2,");
                // g711 expands to both tokens 1 and 2, so it selects PCMU and PCMA together.
                codecstr = core.replaceText(codecstr, "g711", ",1,2,");
                codecstr = core.replaceText(codecstr, "g.711", ",1,2,");
                codecstr = core.replaceText(codecstr, "gsm", ",3,");
                codecstr = core.replaceText(codecstr, "ilbc", ",4,");
                codecstr = core.replaceText(codecstr, "g729", ",8,");
                codecstr = core.replaceText(codecstr, "g.729", ",8,");
                codecstr = core.replaceText(codecstr, "g719", ",8,");
                codecstr = core.replaceText(codecstr, "g.719", ",8,");
                // Longer names are replaced before names that are their prefixes: speexuwb and
                // speexwb come before speex, and the same holds for opus and g7221. Otherwise the
                // shorter name would match inside them first. Moving speex earlier, for example,
                // would turn speexwb into ,5,wb.
                codecstr = core.replaceText(codecstr, "speexuwb", ",7,");
                codecstr = core.replaceText(codecstr, "speex.uwb", ",7,");
                codecstr = core.replaceText(codecstr, "speexswb", ",7,");
                codecstr = core.replaceText(codecstr, "speex.swb", ",7,");
                codecstr = core.replaceText(codecstr, "speexwb", ",6,");
                codecstr = core.replaceText(codecstr, "speex.wb", ",6,");
                codecstr = core.replaceText(codecstr, "sppex", ",5,");
                codecstr = core.replaceText(codecstr, "speex", ",5,");
                // Two-digit tokens stay distinct from one-digit ones. ,1, cannot match inside ,10,
                // because the character after the 1 must be a comma.
                codecstr = core.replaceText(codecstr, "opusuwb", ",13,");
                codecstr = core.replaceText(codecstr, "opus.uwb", ",13,");
                codecstr = core.replaceText(codecstr, "opusswb", ",12,");
                codecstr = core.replaceText(codecstr, "opus.swb", ",12,");
                codecstr = core.replaceText(codecstr, "opuswb", ",11,");
                codecstr = core.replaceText(codecstr, "opus.wb", ",11,");
                codecstr = core.replaceText(codecstr, "opus", ",10,");
                // The uwb forms of G.722.1 map to 15 and must precede the plain forms that map to
                // 14, for the same prefix reason.
                codecstr = core.replaceText(codecstr, "g7221uwb", ",15,");
                codecstr = core.replaceText(codecstr, "g.7221uwb", ",15,");
                codecstr = core.replaceText(codecstr, "g.7221.uwb", ",15,");
                codecstr = core.replaceText(codecstr, "g7221.uwb", ",15,");
                codecstr = core.replaceText(codecstr, "g.722.1.uwb", ",15,");
                codecstr = core.replaceText(codecstr, "g7221", ",14,");
                codecstr = core.replaceText(codecstr, "g.7221", ",14,");
                codecstr = core.replaceText(codecstr, "g.722.1", ",14,");
                codecstr = core.replaceText(codecstr, "g722.1", ",14,");

            }

            // These G.722.1 values survive only when the rebuild below is skipped, that is, with
            // use_xxx parameters and an automatic list. The rebuild zeroes both again, and the
            // automatic table never sets them.
            core.useG7221 = 0;
            core.useG7221Uwb = 1;

            // Read once, so the automatic table and the later G.729 limit both see the same value.
            // The table treats values above 1, exactly 1, and 0 or below as three separate tiers.
            int net_type = core.getNetworkType();

            // Both CPU usage settings use their current value as the default, so a missing
            // parameter leaves them unchanged. The high-CPU adjustment runs only when the first
            // one ends up non-zero.
            core.highCpuUsage = core.getIntParam("subshighcpuusage2", core.highCpuUsage);
            core.highRecorderCpuUsage = core.getIntParam("subshighrecordercpuusage", core.highRecorderCpuUsage);
            if (core.highCpuUsage != 0)  core.applyHighCpuUsage();

            // True when any use_xxx codec parameter, in either spelling, has a non-empty value.
            // Each later check runs only while none has been found. The flag decides below whether
            // those parameters keep control of the codec levels.
            boolean iscodecparam = (core.getParam("usegsm").length() > 0);
            if (!iscodecparam) iscodecparam = (core.getParam("use_gsm").length() > 0);
            if (!iscodecparam) iscodecparam = (core.getParam("useilbc").length() > 0);
            if (!iscodecparam) iscodecparam = (core.getParam("use_ilbc").length() > 0);
            if (!iscodecparam) iscodecparam = (core.getParam("usespeex").length() > 0);
            if (!iscodecparam) iscodecparam = (core.getParam("use_speex").length() > 0);
            if (!iscodecparam) iscodecparam = (core.getParam("usespeexwb").length() > 0);
            if (!iscodecparam) iscodecparam = (core.getParam("use_speexwb").length() > 0);
            if (!iscodecparam) iscodecparam = (core.getParam("usespeexuwb").length() > 0);
            if (!iscodecparam) iscodecparam = (core.getParam("use_speexuwb").length() > 0);

            if (!iscodecparam) iscodecparam = (core.getParam("useopus").length() > 0);
            if (!iscodecparam) iscodecparam = (core.getParam("use_opus").length() > 0);
            if (!iscodecparam) iscodecparam = (core.getParam("useopuswb").length() > 0);
            if (!iscodecparam) iscodecparam = (core.getParam("use_opuswb").length() > 0);
            if (!iscodecparam) iscodecparam = (core.getParam("useopusuwb").length() > 0);
            if (!iscodecparam) iscodecparam = (core.getParam("use_opusuwb").length() > 0);
            if (!iscodecparam) iscodecparam = (core.getParam("useopusswb").length() > 0);
            if (!iscodecparam) iscodecparam = (core.getParam("use_opusswb").length() > 0);

            if (!iscodecparam) iscodecparam = (core.getParam("useg7221").length() > 0);
            if (!iscodecparam) iscodecparam = (core.getParam("useg_7221").length() > 0);
            if (!iscodecparam) iscodecparam = (core.getParam("useg7221uwb").length() > 0);
            if (!iscodecparam) iscodecparam = (core.getParam("useg_7221uwb").length() > 0);

            // A list is automatic when it was empty (only the two added commas) or contained an
            // all, def, default or -1 entry anywhere, even next to real codec names. Example:
            // pcmu,all becomes ,,1,,,-1,, and counts as automatic.
            if(codecstr.length() < 3 || codecstr.indexOf(",-1,") >= 0) {
                isTmpShortCodecstr = true;
                // listenMode changes only when it is 1: it becomes 2 for an automatic list and 0
                // for an explicit one. Any other value is left as is.
                if (SipCore.listenMode == 1) SipCore.listenMode = 2;
            }
            else {
                if (SipCore.listenMode == 1) SipCore.listenMode = 0;
            }


            // Skipping the rebuild keeps whatever levels the use_xxx parameters set earlier. The
            // preferred codec, narrowband, G.729 and force steps after this block still apply to
            // them.
            if(iscodecparam && isTmpShortCodecstr) {
                // codec list is "all": keep the codecs set by the use_xxx parameters
                log(5, "EVENT, codec already set with use_xxx parameters");
            }
            else {
                // An explicit list wins over use_xxx parameters, whose levels are discarded by the
                // reset below.
                if (iscodecparam) {
                    log(5, "EVENT, (warn) codec already set with use_xxx parameters but also with the codec parameter");
                }

                log(5, "EVENT, selected codecstr is " + codecstr);
                if(audioCodec.length() > 0 && audioCodec.equalsIgnoreCase("voipco")) {
                    audioCodec = "voip.voipco.example";
                }

                // Any audioCodec containing this host does three things: it raises serverMode to 7
                // when below 3, fixes g729Level at 2, and lifts minServerValue to at least 40.
                // With g729Level at 2, G.729 passes the manual-list gate and is not touched by the
                // g729Level limit further down.
                if(audioCodec.indexOf("voipco.example") >= 0) {
                    if( SipCore.serverMode < 3) SipCore.serverMode = 7;
                    SipCore.g729Level = 2;
                    if (SipCore.minServerValue < 40) SipCore.minServerValue = 40;
                }
                else {
                    // Without that host, serverMode 7 is reset to defaultServerMode, but only when
                    // that default is non-negative. Other serverMode values are untouched.
                    if(SipCore.serverMode == 7 && SipCore.defaultServerMode >= 0) SipCore.serverMode = SipCore.defaultServerMode;
                }

                // Every level, including the encoder variants and the G.722.1 pair, starts at 0.
                // No value from an earlier call or from use_xxx parameters carries into the
                // rebuilt set.
                core.useGsm = 0;
                core.useG729 = 0;
                core.usePcmu = 0;
                core.usePcma = 0;
                core.useIlbc = 0;
                core.useSpeex = 0;
                core.useSpeexWb = 0;
                core.useSpeexUwb = 0;
                core.useSpeexEnc = 0;
                core.useSpeexWbEnc = 0;
                core.useSpeexUwbEnc = 0;
                core.useOpus = 0;
                core.useOpusWb = 0;
                core.useOpusUwb = 0;
                core.useOpusSwb = 0;
                core.useOpusEnc = 0;
                core.useOpusWbEnc = 0;
                core.useOpusUwbEnc = 0;
                core.useOpusSwbEnc = 0;
                core.useG7221 = 0;
                core.useG7221Uwb = 0;

                // audioSetting is reset to the shared default unless the audio mode is 0 or 1.
                if (core.getAudioMode() != 1 && core.getAudioMode() != 0) {
                    core.audioSetting = SipCore.defaultAudioSetting;
                }

                // automatic selection by network type and CPU speed
                if (net_type > 1) {

                    // Tier for network type above 1. Each tier checks CPU speed from fastest down
                    // (here 4000, 1900, 1400, 1160, 1000, 700, 470), and the first strictly
                    // greater match wins. Example: network type 2 with CPU speed 1500 takes the
                    // 1400 branch, giving wideband Speex, G.729 and PCMU level 3 and Opus level 1.
                    // No branch of the table sets the Opus swb levels, so they stay 0.
                    if (core.getCpuSpeed() > 4000) {
                        core.useSpeexWb = 3;
                        core.useSpeexWbEnc = 3;
                        core.useSpeexUwb = 1;
                        core.useSpeexUwbEnc = 1;
                        core.useSpeex = 1;
                        core.useSpeexEnc = 1;
                        core.useOpusWb = 3;
                        core.useOpusWbEnc = 3;
                        core.useOpusUwb = 1;
                        core.useOpusUwbEnc = 1;
                        core.useOpus = 2;
                        core.useOpusEnc = 2;
                        core.useIlbc = 2;
                        core.useG729 = 3;
                        core.usePcmu = 3;
                        core.usePcma = 2;
                        core.useGsm = 2;

                        log(5, "EVENT, auto codec selection 51x");
                    } else if (core.getCpuSpeed() > 1900) {
                        core.useSpeexWb = 3;
                        core.useSpeexWbEnc = 3;
                        core.useSpeexUwb = 1;
                        core.useSpeexUwbEnc = 1;
                        core.useSpeex = 1;
                        core.useSpeexEnc = 1;
                        core.useOpusWb = 1;
                        core.useOpusWbEnc = 1;
                        core.useOpusUwb = 1;
                        core.useOpusUwbEnc = 1;
                        core.useOpus = 2;
                        core.useOpusEnc = 2;
                        core.useIlbc = 2;
                        core.useG729 = 3;
                        core.usePcmu = 3;
                        core.usePcma = 2;
                        core.useGsm = 2;

                        log(5, "EVENT, auto codec selection 51a");
                    } else if (core.getCpuSpeed() > 1400) {
                        core.useSpeexWb = 3;
                        core.useSpeexWbEnc = 3;
                        core.useSpeexUwb = 1;
                        core.useSpeexUwbEnc = 1;
                        core.useSpeex = 1;
                        core.useSpeexEnc = 1;
                        core.useOpusWb = 1;
                        core.useOpusWbEnc = 1;
                        core.useOpusUwb = 1;
                        core.useOpusUwbEnc = 1;
                        core.useOpus = 1;
                        core.useOpusEnc = 1;
                        core.useIlbc = 2;
                        core.useG729 = 3;
                        core.usePcmu = 3;
                        core.usePcma = 2;
                        core.useGsm = 2;

                        log(5, "EVENT, auto codec selection 51b");
                    } else if (core.getCpuSpeed() > 1160) {
                        core.useSpeexWb = 1;
                        core.useSpeexWbEnc = 1;
                        core.useSpeexUwb = 1;
                        core.useSpeexUwbEnc = 1;
                        core.useSpeex = 1;
                        core.useSpeexEnc = 1;
                        core.useOpusWb = 1;
                        core.useOpusWbEnc = 1;
                        core.useOpusUwb = 1;
                        core.useOpusUwbEnc = 1;
                        core.useOpus = 1;
                        core.useOpusEnc = 1;
                        core.useIlbc = 2;
                        core.useG729 = 3;
                        core.usePcmu = 3;
                        core.usePcma = 2;
                        core.useGsm = 1;

                        log(5, "EVENT, auto codec selection 101");
                    } else if (core.getCpuSpeed() > 1000) {
                        core.useSpeexWb = 1;
                        core.useSpeexWbEnc = 1;
                        core.useSpeexUwb = 1;
                        core.useSpeexUwbEnc = 1;
                        core.useSpeex = 1;
                        core.useSpeexEnc = 1;
                        core.useOpusWb = 1;
                        core.useOpusWbEnc = 1;
                        core.useOpusUwb = 0;
                        core.useOpusUwbEnc = 0;
                        core.useOpus = 1;
                        core.useOpusEnc = 1;
                        core.useIlbc = 1;
                        core.useG729 = 2;
                        core.usePcmu = 2;
                        core.usePcma = 1;
                        core.useGsm = 2;

                        log(5, "EVENT, auto codec selection 52");
                    } else if (core.getCpuSpeed() > 700) {
                        core.useSpeexWb = 1;
                        core.useSpeexWbEnc = 1;
                        core.useSpeexUwb = 1;
                        core.useSpeexUwbEnc = 1;
                        core.useSpeex = 1;
                        core.useSpeexEnc = 1;
                        core.useOpusWb = 0;
                        core.useOpusWbEnc = 0;
                        core.useOpusUwb = 0;
                        core.useOpusUwbEnc = 0;
                        core.useOpus = 1;
                        core.useOpusEnc = 1;
                        core.useIlbc = 1;
                        core.useG729 = 2;
                        core.usePcmu = 3;
                        core.usePcma = 2;
                        core.useGsm = 3;

                        log(5, "EVENT, auto codec selection 53");
                    } else if (core.getCpuSpeed() > 470) {
                        core.useSpeexWb = 1;
                        core.useSpeexWbEnc = 1;
                        core.useSpeexUwb = 0;
                        core.useSpeexUwbEnc = 0;
                        core.useSpeex = 1;
                        core.useSpeexEnc = 1;
                        core.useOpusWb = 0;
                        core.useOpusWbEnc = 0;
                        core.useOpusUwb = 0;
                        core.useOpusUwbEnc = 0;
                        core.useOpus = 1;
                        core.useOpusEnc = 1;
                        core.useIlbc = 1;
                        core.useG729 = 1;
                        core.usePcmu = 3;
                        core.usePcma = 2;
                        core.useGsm = 3;

                        // videoKeyLevel is written only while videoKeySet is 0, so an explicitly
                        // set value is never replaced. In this tier only the two slowest CPU bands
                        // change it.
                        if (core.videoKeySet == 0) core.videoKeyLevel = 2;

                        log(5, "EVENT, auto codec selection 102");
                    } else {
                        core.useSpeexWb = 1;
                        core.useSpeexWbEnc = 1;
                        core.useSpeexUwb = 0;
                        core.useSpeexUwbEnc = 0;
                        core.useSpeex = 1;
                        core.useSpeexEnc = 1;
                        core.useOpusWb = 0;
                        core.useOpusWbEnc = 0;
                        core.useOpusUwb = 0;
                        core.useOpusUwbEnc = 0;
                        core.useOpus = 0;
                        core.useOpusEnc = 0;
                        core.useIlbc = 1;
                        core.useG729 = 1;
                        core.usePcmu = 3;
                        core.usePcma = 2;
                        core.useGsm = 2;

                        if (core.videoKeySet == 0) core.videoKeyLevel = 2;

                        log(5, "EVENT, auto codec selection 54");
                    }
                } else if (net_type > 0) {

                    // Tier for network type exactly 1. videoKeyLevel becomes 2 for every CPU band,
                    // and the two slowest bands raise it to 3, in both cases only when videoKeySet
                    // is 0.
                    if (core.videoKeySet == 0) core.videoKeyLevel = 2;

                    // The third threshold in this tier is 1350 rather than 1400. Because every
                    // check is strictly greater-than, a CPU speed of exactly 1000 falls through to
                    // the 700 band.
                    if (core.getCpuSpeed() > 4000) {
                        core.useSpeexWb = 2;
                        core.useSpeexWbEnc = 2;
                        core.useSpeexUwb = 1;
                        core.useSpeexUwbEnc = 1;
                        core.useSpeex = 1;
                        core.useSpeexEnc = 1;
                        core.useOpusWb = 3;
                        core.useOpusWbEnc = 3;
                        core.useOpusUwb = 1;
                        core.useOpusUwbEnc = 1;
                        core.useOpus = 2;
                        core.useOpusEnc = 2;
                        core.useIlbc = 2;
                        core.useG729 = 3;
                        core.usePcmu = 2;
                        core.usePcma = 1;
                        core.useGsm = 1;

                        log(5, "EVENT, auto codec selection 101x");
                    } else if (core.getCpuSpeed() > 1900) {
                        core.useSpeexWb = 3;
                        core.useSpeexWbEnc = 3;
                        core.useSpeexUwb = 1;
                        core.useSpeexUwbEnc = 1;
                        core.useSpeex = 1;
                        core.useSpeexEnc = 1;
                        core.useOpusWb = 1;
                        core.useOpusWbEnc = 1;
                        core.useOpusUwb = 1;
                        core.useOpusUwbEnc = 1;
                        core.useOpus = 2;
                        core.useOpusEnc = 2;
                        core.useIlbc = 2;
                        core.useG729 = 3;
                        core.usePcmu = 2;
                        core.usePcma = 1;
                        core.useGsm = 1;

                        log(5, "EVENT, auto codec selection 101");
                    } else if (core.getCpuSpeed() > 1350) {
                        core.useSpeexWb = 2;
                        core.useSpeexWbEnc = 2;
                        core.useSpeexUwb = 1;
                        core.useSpeexUwbEnc = 1;
                        core.useSpeex = 1;
                        core.useSpeexEnc = 1;
                        core.useOpusWb = 1;
                        core.useOpusWbEnc = 1;
                        core.useOpusUwb = 1;
                        core.useOpusUwbEnc = 1;
                        core.useOpus = 1;
                        core.useOpusEnc = 1;
                        core.useIlbc = 2;
                        core.useG729 = 3;
                        core.usePcmu = 2;
                        core.usePcma = 1;
                        core.useGsm = 1;

                        log(5, "EVENT, auto codec selection 101");
                    } else if (core.getCpuSpeed() > 1160) {
                        core.useSpeexWb = 1;
                        core.useSpeexWbEnc = 1;
                        core.useSpeexUwb = 0;
                        core.useSpeexUwbEnc = 0;
                        core.useSpeex = 2;
                        core.useSpeexEnc = 2;
                        core.useOpusWb = 1;
                        core.useOpusWbEnc = 1;
                        core.useOpusUwb = 1;
                        core.useOpusUwbEnc = 1;
                        core.useOpus = 1;
                        core.useOpusEnc = 1;
                        core.useIlbc = 2;
                        core.useG729 = 3;
                        core.usePcmu = 2;
                        core.usePcma = 1;
                        core.useGsm = 1;

                        log(5, "EVENT, auto codec selection 103");
                    } else if (core.getCpuSpeed() > 1000) {
                        core.useSpeexWb = 0;
                        core.useSpeexWbEnc = 0;
                        core.useSpeexUwb = 0;
                        core.useSpeexUwbEnc = 0;
                        core.useSpeex = 1;
                        core.useSpeexEnc = 1;
                        core.useOpusWb = 1;
                        core.useOpusWbEnc = 1;
                        core.useOpusUwb = 0;
                        core.useOpusUwbEnc = 0;
                        core.useOpus = 1;
                        core.useOpusEnc = 1;

                        // In this band the iLBC level depends on g729Level: below 2 it gets 2,
                        // otherwise 1.
                        if (SipCore.g729Level < 2) {
                            core.useIlbc = 2;
                        } else {
                            core.useIlbc = 1;
                        }

                        core.useG729 = 3;
                        core.usePcmu = 2;
                        core.usePcma = 1;
                        core.useGsm = 2;

                        log(5, "EVENT, auto codec selection 201");
                    } else if (core.getCpuSpeed() > 700) {
                        core.useSpeexWb = 1;
                        core.useSpeexWbEnc = 1;
                        core.useSpeexUwb = 0;
                        core.useSpeexUwbEnc = 0;
                        core.useSpeex = 1;
                        core.useSpeexEnc = 1;
                        core.useOpusWb = 0;
                        core.useOpusWbEnc = 0;
                        core.useOpusUwb = 0;
                        core.useOpusUwbEnc = 0;
                        core.useOpus = 1;
                        core.useOpusEnc = 1;
                        core.useIlbc = 1;
                        core.useG729 = 2;
                        core.usePcmu = 2;
                        core.usePcma = 1;
                        core.useGsm = 2;

                        log(5, "EVENT, auto codec selection 301");
                    } else if (core.getCpuSpeed() > 470) {
                        core.useSpeexWb = 0;
                        core.useSpeexWbEnc = 0;
                        core.useSpeexUwb = 0;
                        core.useSpeexUwbEnc = 0;
                        core.useSpeex = 1;
                        core.useSpeexEnc = 1;
                        core.useOpusWb = 0;
                        core.useOpusWbEnc = 0;
                        core.useOpusUwb = 0;
                        core.useOpusUwbEnc = 0;
                        core.useOpus = 1;
                        core.useOpusEnc = 1;
                        core.useIlbc = 1;
                        core.useG729 = 1;
                        core.usePcmu = 3;
                        core.usePcma = 2;
                        core.useGsm = 2;

                        if (core.videoKeySet == 0) core.videoKeyLevel = 3;

                        log(5, "EVENT, auto codec selection 104");
                    } else {
                        core.useSpeexWb = 0;
                        core.useSpeexWbEnc = 0;
                        core.useSpeexUwb = 0;
                        core.useSpeexUwbEnc = 0;
                        core.useSpeex = 1;
                        core.useSpeexEnc = 1;
                        core.useOpusWb = 0;
                        core.useOpusWbEnc = 0;
                        core.useOpusUwb = 0;
                        core.useOpusUwbEnc = 0;
                        core.useOpus = 1;
                        core.useOpusEnc = 1;
                        core.useIlbc = 1;
                        core.useG729 = 1;
                        core.usePcmu = 3;
                        core.usePcma = 2;
                        core.useGsm = 1;

                        if (core.videoKeySet == 0) core.videoKeyLevel = 3;

                        log(5, "EVENT, auto codec selection 401");
                    }
                } else {

                    // Tier for network type 0 or below. videoKeyLevel starts at 3 and the two
                    // slowest bands raise it to 4, again only when videoKeySet is 0. PCMU and PCMA
                    // stay at level 1 in every band above 1000.
                    if (core.videoKeySet == 0) core.videoKeyLevel = 3;

                    // Example: network type 0 with CPU speed 2000 takes the 1900 band, giving
                    // Speex 2, Opus 2, G.729 3, and PCMU and PCMA 1.
                    if (core.getCpuSpeed() > 4000) {
                        core.useSpeexWb = 1;
                        core.useSpeexWbEnc = 1;
                        core.useSpeexUwb = 1;
                        core.useSpeexUwbEnc = 1;
                        core.useSpeex = 2;
                        core.useSpeexEnc = 2;
                        core.useOpusWb = 2;
                        core.useOpusWbEnc = 2;
                        core.useOpusUwb = 1;
                        core.useOpusUwbEnc = 1;
                        core.useOpus = 3;
                        core.useOpusEnc = 3;
                        core.useIlbc = 2;
                        core.useG729 = 3;
                        core.usePcmu = 1;
                        core.usePcma = 1;
                        core.useGsm = 2;

                        log(5, "EVENT, auto codec selection 521x");
                    } else if (core.getCpuSpeed() > 1900) {
                        core.useSpeexWb = 1;
                        core.useSpeexWbEnc = 1;
                        core.useSpeexUwb = 1;
                        core.useSpeexUwbEnc = 1;
                        core.useSpeex = 2;
                        core.useSpeexEnc = 2;
                        core.useOpusWb = 1;
                        core.useOpusWbEnc = 1;
                        core.useOpusUwb = 1;
                        core.useOpusUwbEnc = 1;
                        core.useOpus = 2;
                        core.useOpusEnc = 2;
                        core.useIlbc = 2;
                        core.useG729 = 3;
                        core.usePcmu = 1;
                        core.usePcma = 1;
                        core.useGsm = 2;

                        log(5, "EVENT, auto codec selection 521");
                    } else if (core.getCpuSpeed() > 1350) {
                        core.useSpeexWb = 1;
                        core.useSpeexWbEnc = 1;
                        core.useSpeexUwb = 1;
                        core.useSpeexUwbEnc = 1;
                        core.useSpeex = 2;
                        core.useSpeexEnc = 2;
                        core.useOpusWb = 0;
                        core.useOpusWbEnc = 0;
                        core.useOpusUwb = 0;
                        core.useOpusUwbEnc = 0;
                        core.useOpus = 1;
                        core.useOpusEnc = 1;
                        core.useIlbc = 2;
                        core.useG729 = 3;
                        core.usePcmu = 1;
                        core.usePcma = 1;
                        core.useGsm = 2;

                        log(5, "EVENT, auto codec selection 521");


                    } else if (core.getCpuSpeed() > 1160) {
                        core.useSpeexWb = 1;
                        core.useSpeexWbEnc = 1;
                        core.useSpeexUwb = 1;
                        core.useSpeexUwbEnc = 1;
                        core.useSpeex = 2;
                        core.useSpeexEnc = 2;
                        core.useOpusWb = 0;
                        core.useOpusWbEnc = 0;
                        core.useOpusUwb = 0;
                        core.useOpusUwbEnc = 0;
                        core.useOpus = 1;
                        core.useOpusEnc = 1;
                        core.useIlbc = 2;
                        core.useG729 = 3;
                        core.useGsm = 3;
                        core.usePcmu = 1;
                        core.usePcma = 1;

                        log(5, "EVENT, auto codec selection 621");
                    } else if (core.getCpuSpeed() > 1000) {
                        core.useSpeexWb = 1;
                        core.useSpeexWbEnc = 1;
                        core.useSpeexUwb = 0;
                        core.useSpeexUwbEnc = 0;
                        core.useSpeex = 2;
                        core.useSpeexEnc = 2;
                        core.useOpusWb = 0;
                        core.useOpusWbEnc = 0;
                        core.useOpusUwb = 0;
                        core.useOpusUwbEnc = 0;
                        core.useOpus = 1;
                        core.useOpusEnc = 1;

                        // As in the network type 1 tier, iLBC gets 2 when g729Level is below 2,
                        // otherwise 1.
                        if (SipCore.g729Level < 2) {
                            core.useIlbc = 2;
                        } else {
                            core.useIlbc = 1;
                        }


                        core.useG729 = 3;
                        core.usePcmu = 1;
                        core.usePcma = 1;
                        core.useGsm = 3;


                        log(5, "EVENT, auto codec selection 721");
                    } else if (core.getCpuSpeed() > 700) {
                        core.useSpeexWb = 1;
                        core.useSpeexWbEnc = 1;
                        core.useSpeexUwb = 0;
                        core.useSpeexUwbEnc = 0;
                        core.useSpeex = 1;
                        core.useSpeexEnc = 1;
                        core.useOpusWb = 0;
                        core.useOpusWbEnc = 0;
                        core.useOpusUwb = 0;
                        core.useOpusUwbEnc = 0;
                        core.useOpus = 1;
                        core.useOpusEnc = 1;
                        core.useIlbc = 1;
                        core.useG729 = 2;
                        core.usePcmu = 2;
                        core.usePcma = 1;
                        core.useGsm = 3;

                        log(5, "EVENT, auto codec selection 821");
                    } else if (core.getCpuSpeed() > 470) {
                        core.useSpeexWb = 0;
                        core.useSpeexWbEnc = 0;
                        core.useSpeexUwb = 0;
                        core.useSpeexUwbEnc = 0;
                        core.useSpeex = 1;
                        core.useSpeexEnc = 1;
                        core.useOpusWb = 0;
                        core.useOpusWbEnc = 0;
                        core.useOpusUwb = 0;
                        core.useOpusUwbEnc = 0;
                        core.useOpus = 0;
                        core.useOpusEnc = 0;
                        core.useIlbc = 1;
                        core.useG729 = 1;
                        core.usePcmu = 2;
                        core.usePcma = 1;
                        core.useGsm = 3;

                        if (core.videoKeySet == 0) core.videoKeyLevel = 4;

                        log(5, "EVENT, auto codec selection 921");
                    } else {
                        core.useSpeexWb = 0;
                        core.useSpeexWbEnc = 0;
                        core.useSpeexUwb = 0;
                        core.useSpeexUwbEnc = 0;
                        core.useSpeex = 1;
                        core.useSpeexEnc = 1;
                        core.useOpusWb = 0;
                        core.useOpusWbEnc = 0;
                        core.useOpusUwb = 0;
                        core.useOpusUwbEnc = 0;
                        core.useOpus = 0;
                        core.useOpusEnc = 0;
                        core.useIlbc = 1;
                        core.useG729 = 1;
                        core.usePcmu = 3;
                        core.usePcma = 2;
                        core.useGsm = 2;

                        if (core.videoKeySet == 0) core.videoKeyLevel = 4;

                        log(5, "EVENT, auto codec selection 10");
                    }
                }

                // Only an explicit list reaches this pass. A listed codec keeps level 3 if the
                // table gave it 3, otherwise it gets 2, even if the table had set 0; an unlisted
                // codec drops to 1. Example: pcmu,opus on network type 2 with CPU 5000 leaves PCMU
                // at 3, sets Opus and its encoder level to 2, and lowers G.729 from 3 to 1.
                if(!isTmpShortCodecstr) {
                    // manual codec list: listed codecs are enabled, the others only kept at level 1
                    if (codecstr.indexOf(",1,") >= 0) {
                        // A table level of 3 is kept; a table level of 0, 1 or 2 becomes 2.
                        if (core.usePcmu >= 3)  core.usePcmu = 3;
                        else                    core.usePcmu = 2;
                        log(5, "EVENT, manual codec selection pcmu " + SipCore.intToStr(core.usePcmu));
                    } else {
                        core.usePcmu = 1;
                    }

                    if (codecstr.indexOf(",2,") >= 0) {
                        if (core.usePcma >= 3)  core.usePcma = 3;
                        else                    core.usePcma = 2;
                        log(5, "EVENT, manual codec selection pcma " + SipCore.intToStr(core.usePcma));
                    } else {
                        core.usePcma = 1;
                    }

                    if (codecstr.indexOf(",3,") >= 0) {
                        if (core.useGsm >= 3)  core.useGsm = 3;
                        else                   core.useGsm = 2;
                        log(5, "EVENT, manual codec selection gsm " + SipCore.intToStr(core.useGsm));
                    } else {
                        core.useGsm = 1;
                    }

                    if (codecstr.indexOf(",4,") >= 0) {
                        if (core.useIlbc >= 3)  core.useIlbc = 3;
                        else                    core.useIlbc = 2;
                        log(5, "EVENT, manual codec selection ilbc " + SipCore.intToStr(core.useIlbc));
                    } else {
                        core.useIlbc = 1;
                    }

                    // G.729 is raised only when it is listed and g729Level is above 1. Otherwise
                    // it is set to 1, and the g729Level limits further down may lower it to 0.
                    if ((codecstr.indexOf(",8,") >= 0) && (SipCore.g729Level > 1)) {
                        if (core.useG729 >= 3)  core.useG729 = 3;
                        else                    core.useG729 = 2;
                        log(5, "EVENT, manual codec selection g729 " + SipCore.intToStr(core.useG729));
                    } else {
                        core.useG729 = 1;
                    }



                    // Speex and Opus set their decoder and encoder levels together here, so the
                    // two are equal after this pass.
                    if (codecstr.indexOf(",5,") >= 0) {
                        if (core.useSpeex >= 3)  {
                            core.useSpeex = 3;
                            core.useSpeexEnc = 3;
                        }
                        else {
                            core.useSpeex = 2;
                            core.useSpeexEnc = 2;
                        }
                        log(5, "EVENT, manual codec selection speex "       + SipCore.intToStr(core.useSpeex));
                    } else {
                        core.useSpeex = 1;
                        core.useSpeexEnc = 1;
                    }

                    if (codecstr.indexOf(",6,") >= 0) {
                        if (core.useSpeexWb >= 3) {
                            core.useSpeexWb = 3;
                            core.useSpeexWbEnc = 3;
                        } else {
                            core.useSpeexWb = 2;
                            core.useSpeexWbEnc = 2;
                        }
                        log(5, "EVENT, manual codec selection speexwb "     + SipCore.intToStr(core.useSpeexWb));
                    } else {
                        core.useSpeexWb = 1;
                        core.useSpeexWbEnc = 1;
                    }

                    if (codecstr.indexOf(",7,") >= 0) {
                        if (core.useSpeexUwb >= 3) {
                            core.useSpeexUwb = 3;
                            core.useSpeexUwbEnc = 3;
                        } else {
                            core.useSpeexUwb = 2;
                            core.useSpeexUwbEnc = 2;
                        }
                        log(5, "EVENT, manual codec selection speexuwb "    + SipCore.intToStr(core.useSpeexUwb));
                    } else {
                        core.useSpeexUwb = 1;
                        core.useSpeexUwbEnc = 1;
                    }



                    if (codecstr.indexOf(",10,") >= 0) {
                        if (core.useOpus >= 3) {
                            core.useOpus = 3;
                            core.useOpusEnc = 3;
                        } else {
                            core.useOpus = 2;
                            core.useOpusEnc = 2;
                        }
                        log(5, "EVENT, manual codec selection opus "     + SipCore.intToStr(core.useOpus));
                    } else {
                        core.useOpus = 1;
                        core.useOpusEnc = 1;
                    }

                    if (codecstr.indexOf(",11,") >= 0) {
                        if (core.useOpusWb >= 3) {
                            core.useOpusWb = 3;
                            core.useOpusWbEnc = 3;
                        } else {
                            core.useOpusWb = 2;
                            core.useOpusWbEnc = 2;
                        }
                        log(5, "EVENT, manual codec selection opuswb "     + SipCore.intToStr(core.useOpusWb));
                    } else {
                        core.useOpusWb = 1;
                        core.useOpusWbEnc = 1;
                    }

                    // The automatic table never sets Opus swb, so a listed token 12 always ends
                    // this pass at 2.
                    if (codecstr.indexOf(",12,") >= 0) {
                        if (core.useOpusSwb >= 3) {
                            core.useOpusSwb = 3;
                            core.useOpusSwbEnc = 3;
                        } else {
                            core.useOpusSwb = 2;
                            core.useOpusSwbEnc = 2;
                        }
                        log(5, "EVENT, manual codec selection opusswb "    + SipCore.intToStr(core.useOpusSwb));
                    } else {
                        core.useOpusSwb = 1;
                        core.useOpusSwbEnc = 1;
                    }

                    if (codecstr.indexOf(",13,") >= 0) {
                        if (core.useOpusUwb >= 3) {
                            core.useOpusUwb = 3;
                            core.useOpusUwbEnc = 3;
                        }
                        else {
                            core.useOpusUwb = 2;
                            core.useOpusUwbEnc = 2;
                        }
                        log(5, "EVENT, manual codec selection opusuwb "    + SipCore.intToStr(core.useOpusUwb));
                    } else {
                        core.useOpusUwb = 1;
                        core.useOpusUwbEnc = 1;
                    }

                    if (codecstr.indexOf(",14,") >= 0) {
                        if (core.useG7221 >= 3)  core.useG7221 = 3;
                        else                     core.useG7221 = 2;
                        log(5, "EVENT, manual codec selection useg7221 "    + SipCore.intToStr(core.useG7221));
                    } else {
                        // Unlike the other codecs, an unlisted G.722.1 is only lowered when above
                        // 1. Since the reset left it at 0, it stays 0 unless listed.
                        if(core.useG7221 > 1) core.useG7221 = 1;
                    }

                    if (codecstr.indexOf(",15,") >= 0) {
                        if (core.useG7221Uwb >= 3)  core.useG7221Uwb = 3;
                        else                        core.useG7221Uwb = 2;
                        log(5, "EVENT, manual codec selection useg7221uwb " + SipCore.intToStr(core.useG7221Uwb));
                    } else {
                        if(core.useG7221Uwb > 1) core.useG7221Uwb = 1;
                    }
                }
            }

            // preferredcodec feldolgozása
            String preferredcodec = core.getParam("prefcodec").trim().toLowerCase(SipCore.locale);
            // The prefcodec parameter wins; the shared defaultPrefCodec is used only when that
            // parameter is empty.
            if(preferredcodec.length() <= 0 && SipCore.defaultPrefCodec.length() > 0) {
                preferredcodec = SipCore.defaultPrefCodec.trim().toLowerCase(SipCore.locale);
            }
            // The automatic keywords, -1, none and auto leave the levels untouched. Any other
            // value first caps every level at 2, then lifts the named codec to 3, so at most one
            // codec (two for g711) holds level 3 after this step. An unrecognized name still
            // applies the cap and raises nothing. The named codec reaches 3 even if the explicit
            // list set it to 1 or the table left it at 0. G.729 remains subject to the g729Level
            // limits below.
            if (preferredcodec.length() > 0 && !preferredcodec.equalsIgnoreCase("-1") && !preferredcodec.equalsIgnoreCase("all") && !preferredcodec.equalsIgnoreCase("def") && !preferredcodec.equalsIgnoreCase("default") && !preferredcodec.equalsIgnoreCase("none") && !preferredcodec.equalsIgnoreCase("auto")) {
                if (core.useG729 > 2) core.useG729 = 2;
                if (core.useGsm > 2) core.useGsm = 2;
                if (core.useIlbc > 2) core.useIlbc = 2;
                if (core.usePcma > 2) core.usePcma = 2;
                if (core.usePcmu > 2) core.usePcmu = 2;
                if (core.useSpeex > 2) core.useSpeex = 2;
                if (core.useSpeexEnc > 2) core.useSpeexEnc = 2;
                if (core.useSpeexWb > 2) core.useSpeexWb = 2;
                if (core.useSpeexWbEnc > 2) core.useSpeexWbEnc = 2;
                if (core.useSpeexUwb > 2) core.useSpeexUwb = 2;
                if (core.useSpeexUwbEnc > 2) core.useSpeexUwbEnc = 2;
                if (core.useOpus > 2) core.useOpus = 2;
                if (core.useOpusEnc > 2) core.useOpusEnc = 2;
                if (core.useOpusWb > 2) core.useOpusWb = 2;
                if (core.useOpusWbEnc > 2) core.useOpusWbEnc = 2;
                if (core.useOpusUwb > 2) core.useOpusUwb = 2;
                if (core.useOpusUwbEnc > 2) core.useOpusUwbEnc = 2;
                if (core.useOpusSwb > 2) core.useOpusSwb = 2;
                if (core.useOpusSwbEnc > 2) core.useOpusSwbEnc = 2;
                if (core.useG7221 > 2) core.useG7221 = 2;
                if (core.useG7221Uwb > 2) core.useG7221Uwb = 2;


                // Both names and the numeric tokens used in the list are accepted; for example 8
                // and g729 both select G.729. Speex and Opus variants also get their encoder level
                // set to 3.
                if (preferredcodec.equals("g729") || preferredcodec.equals("g.729") || preferredcodec.equals("g719") || preferredcodec.equals("g.719") || preferredcodec.equals("8")) {
                    core.useG729 = 3;
                } else if (preferredcodec.equals("gsm") || preferredcodec.equals("3")) {
                    core.useGsm = 3;
                } else if (preferredcodec.equals("ilbc") || preferredcodec.equals("lbc") || preferredcodec.equals("4")) {
                    core.useIlbc = 3;
                } else if (preferredcodec.equals("pcma") || preferredcodec.equals("2")) {
                    core.usePcma = 3;
                } else if (preferredcodec.equals("pcmu") || preferredcodec.equals("1")) {
                    core.usePcmu = 3;
                } else if (preferredcodec.equals("g711") || preferredcodec.equals("g.711")) {
                    core.usePcmu = 3;
                    core.usePcma = 3;
                } else if (preferredcodec.equals("speex") || preferredcodec.equals("sppex") || preferredcodec.equals("5")) {
                    core.useSpeex = 3;
                    core.useSpeexEnc = 3;
                } else if (preferredcodec.equals("speexwb") || preferredcodec.equals("speex.wb") || preferredcodec.equals("6")) {
                    core.useSpeexWb = 3;
                    core.useSpeexWbEnc = 3;
                } else if (preferredcodec.equals("speexuwb") || preferredcodec.equals("speex.uwb") || preferredcodec.equals("speexswb") || preferredcodec.equals("speex.swb") || preferredcodec.equals("7")) {
                    core.useSpeexUwb = 3;
                    core.useSpeexUwbEnc = 3;
                } else if (preferredcodec.equals("opus") || preferredcodec.equals("10")) {
                    core.useOpus = 3;
                    core.useOpusEnc = 3;
                } else if (preferredcodec.equals("opuswb") || preferredcodec.equals("opus.wb") || preferredcodec.equals("11")) {
                    core.useOpusWb = 3;
                    core.useOpusWbEnc = 3;
                } else if (preferredcodec.equals("opusuwb") || preferredcodec.equals("opus.uwb") || preferredcodec.equals("13")) {
                    core.useOpusUwb = 3;
                    core.useOpusUwbEnc = 3;
                } else if (preferredcodec.equals("opusswb") || preferredcodec.equals("opus.swb") || preferredcodec.equals("12")) {
                    core.useOpusSwb = 3;
                    core.useOpusSwbEnc = 3;
                } else if (preferredcodec.equals("g7221uwb") || preferredcodec.equals("g.7221uwb") || preferredcodec.equals("g.7221.uwb") || preferredcodec.equals("g.722.1.uwb") || preferredcodec.equals("g7221.uwb") || preferredcodec.equals("15")) {
                    core.useG7221Uwb = 3;
                } else if (preferredcodec.equals("g7221") || preferredcodec.equals("g.7221") || preferredcodec.equals("g.722.1") || preferredcodec.equals("g722.1") || preferredcodec.equals("14")) {
                    core.useG7221 = 3;
                }
            }


            // Runs after the preferred codec step, so a wideband preferred codec is pulled back to
            // 1 when narrowband-only applies. PCMU, PCMA, GSM, iLBC and G.729 are not changed
            // here.
            if (core.isNarrowbandOnly()) {
                // wideband codecs are kept at level 1 at most
                if (core.useSpeexWbEnc > 1) core.useSpeexWbEnc = 1;
                if (core.useSpeexUwbEnc > 1) core.useSpeexUwbEnc = 1;

                if (core.useOpusWbEnc > 1) core.useOpusWbEnc = 1;
                if (core.useOpusUwbEnc > 1) core.useOpusUwbEnc = 1;
                if (core.useOpusSwbEnc > 1) core.useOpusSwbEnc = 1;

                if (core.useSpeexWb > 1) core.useSpeexWb = 1;
                if (core.useSpeexUwb > 1) core.useSpeexUwb = 1;

                if (core.useOpusWb > 1) core.useOpusWb = 1;
                if (core.useOpusUwb > 1) core.useOpusUwb = 1;
                if (core.useOpusSwb > 1) core.useOpusSwb = 1;

                if (core.useG7221 > 1) core.useG7221 = 1;
                if (core.useG7221Uwb > 1) core.useG7221Uwb = 1;
            }

            // With g729Level at 0 or below, G.729 is set to 0 whatever the list or the preferred
            // codec asked for.
            if (core.useG729 > 0 && SipCore.g729Level <= 0) {
                core.useG729 = 0;
            }

            // An audioQuality of 0 is treated as unset and replaced here.
            if (core.audioQuality == 0) {
                core.audioQuality = 2; // high qual by default
            }

            // forced per-codec settings override everything above
            try {
                // Any forceX value of 0 or more replaces the computed level, and a negative value
                // leaves the level alone. For the Speex variants, decoder and encoder levels are
                // set together. A Throwable in this block is swallowed: the remaining overrides
                // are skipped, but the ones already applied stay.
                if (SipCore.forceGsm >= 0) core.useGsm = SipCore.forceGsm;
                if (SipCore.forceSpeex >= 0) core.useSpeex = core.useSpeexEnc = SipCore.forceSpeex;
                if (SipCore.forceSpeexWb >= 0) core.useSpeexWb = core.useSpeexWbEnc = SipCore.forceSpeexWb;
                if (SipCore.forceSpeexUwb >= 0) core.useSpeexUwb = core.useSpeexUwbEnc = SipCore.forceSpeexUwb;
                if (SipCore.forceG729 >= 0) core.useG729 = SipCore.forceG729;
                if (SipCore.forcePcmu >= 0) core.usePcmu = SipCore.forcePcmu;
                if (SipCore.forcePcma >= 0) core.usePcma = SipCore.forcePcma;
                if (SipCore.forceIlbc >= 0) core.useIlbc = SipCore.forceIlbc;

                if (SipCore.forceOpus >= 0) core.useOpus = SipCore.forceOpus;
                if (SipCore.forceOpusWb >= 0) core.useOpusWb = core.useOpusEnc = SipCore.forceOpusWb;
                if (SipCore.forceOpusUwb >= 0) core.useOpusUwb = core.useOpusWbEnc = SipCore.forceOpusUwb;
                if (SipCore.forceOpusSwb >= 0) core.useOpusSwb = core.useOpusSwbEnc = SipCore.forceOpusSwb;
                if (SipCore.forceG7221 >= 0) core.useG7221 = SipCore.forceG7221;
                if (SipCore.forceG7221Uwb >= 0) core.useG7221Uwb = SipCore.forceG7221Uwb;
            } catch (Throwable e) {

            }


            // When g729Level is exactly 1, G.729 is limited by context. It stays at 2 only if it
            // was at least 2, the network type is below 2 and the CPU speed exceeds 900; otherwise
            // it becomes 1. Example: level 3 on network type 1 with CPU 1200 becomes 2, and the
            // same on network type 2 becomes 1. This runs after the first force block, so it can
            // change a forced G.729 level.
            if (core.useG729 > 0 && SipCore.g729Level < 2) {

                if (SipCore.g729Level <= 0) {
                    core.useG729 = 0;
                } else {
                    if (core.useG729 >= 2 && net_type < 2 && core.getCpuSpeed() > 900) {
                        core.useG729 = 2;
                    } else {
                        core.useG729 = 1;
                    }
                }
            }

            if (core.audioQuality == 0) {
                if (core.getCpuSpeed() > 1480) {
                    core.audioQuality = 2; // high qual by default
                } else {
                    core.audioQuality = 1; // medium qual by default
                }
            }

            // Logs g729Level, the final G.729 level, the automatic flag, serverMode, CPU speed and
            // the normalized list in one line.
            log(5, "EVENT,cdf " + SipCore.intToStr(SipCore.g729Level) + " " + SipCore.intToStr(core.useG729) + " " + (isTmpShortCodecstr ? "true " : "false ") + SipCore.intToStr(SipCore.serverMode) + " " + SipCore.intToStr(core.getCpuSpeed()) + " " + codecstr);

            // The force overrides run a second time so that forced values are final. This includes
            // a forced G.729 level that the g729Level limit just above may have changed.
            try {
                if (SipCore.forceGsm >= 0) core.useGsm = SipCore.forceGsm;
                if (SipCore.forceSpeex >= 0) core.useSpeex = core.useSpeexEnc = SipCore.forceSpeex;
                if (SipCore.forceSpeexWb >= 0) core.useSpeexWb = core.useSpeexWbEnc = SipCore.forceSpeexWb;
                if (SipCore.forceSpeexUwb >= 0) core.useSpeexUwb = core.useSpeexUwbEnc = SipCore.forceSpeexUwb;
                if (SipCore.forceG729 >= 0) core.useG729 = SipCore.forceG729;
                if (SipCore.forcePcmu >= 0) core.usePcmu = SipCore.forcePcmu;
                if (SipCore.forcePcma >= 0) core.usePcma = SipCore.forcePcma;
                if (SipCore.forceIlbc >= 0) core.useIlbc = SipCore.forceIlbc;


                if (SipCore.forceOpus >= 0) core.useOpus = SipCore.forceOpus;
                if (SipCore.forceOpusWb >= 0) core.useOpusWb = core.useOpusEnc = SipCore.forceOpusWb;
                if (SipCore.forceOpusUwb >= 0) core.useOpusUwb = core.useOpusWbEnc = SipCore.forceOpusUwb;
                if (SipCore.forceOpusSwb >= 0) core.useOpusSwb = core.useOpusSwbEnc = SipCore.forceOpusSwb;
                if (SipCore.forceG7221 >= 0) core.useG7221 = SipCore.forceG7221;
                if (SipCore.forceG7221Uwb >= 0) core.useG7221Uwb = SipCore.forceG7221Uwb;
            } catch (Throwable e) {

            }
        } catch (Throwable Ex) {

            // Any Throwable from the steps above ends up here. Levels written before the failure
            // stay in place; nothing is rolled back.
            core.logException(5, "phone.SetCodec", Ex);

        }
        // Reports how the list was classified during normalization, not whether any level actually
        // changed.
        return isTmpShortCodecstr;
    }
}
