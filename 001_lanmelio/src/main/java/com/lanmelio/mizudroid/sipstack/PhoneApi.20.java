/*
 * Turns a video mode number into receive and share size and frame-rate settings on a shared
 * SipCore, and enables, disables or ranks its video codecs by matching substrings in a codec list.
 * Both codec methods keep levels in the core's codec fields, where 0 means disabled, 2 means
 * allowed and 3 means preferred. Calling requireCodecs before prioritizeCodecs keeps a codec that
 * is in both lists at level 3. Calling them in the other order zeroes any preferred codec that is
 * not in the required list.
 */
package com.lanmelio.mizudroid.sipstack;

public final class PhoneApi {
    public int authAlgorithm = 0;
    /**
     * Dereferenced without a null check by applyVideoMode, once video is supported, and by the
     * codec methods, unless their list is empty or a sentinel word.
     */
    public SipCore core = null;
    public AudioPlayer eventSink = null;
    public int codecIds[];
    String codecName = "";

    /**
     * Returns the mode it applied, or 2 with nothing changed when video is unsupported. It returns
     * a negative value when neither the argument, the config nor SipCore.videoMode gives a usable
     * mode.
     */
    public final int applyVideoMode(int mode) {
        if (!SipCore.isVideoSupported()) return 2;

        if (mode <= 0) {
            // A missing "cfgvideo" (read as -1) becomes the default for "video_config". The older
            // "video" key is then checked only when both give no positive value.
            int m = core.getConfigInt("cfgvideo", -1);
            mode = core.getConfigInt("video_config", m);
            if (mode <= 0) {
                m = core.getConfigInt("video", -1);
                // Maps the older "video" key: 0 gives 2, 1 gives 4 and 2 gives 8. Any other value
                // leaves mode at 0 or below, so the next step takes over. For example, video=1
                // with both newer keys missing gives mode 4.
                if (m == -1) mode = -1;
                else if (m == 0) mode = 2;
                else if (m == 1) mode = 4;
                else if (m == 2) mode = 8;
            }
        }
        // A mode of -1 from the older key is also replaced here by the current static mode.
        if (mode <= 0) mode = SipCore.videoMode;

        // Zero passes this test, so a stored videoMode of 0 reaches the default branch and
        // disables video.
        if (mode >= 0) {
            SipCore.videoMode = mode;
            // Baseline values for every case. Cases 6 and 7 and the default branch leave them
            // unchanged.
            core.receiveSizeLevel = 1;
            core.receiveFrameRate = 6;
            core.shareSizeLevel = 1;
            core.shareFrameRate = 6;
            switch (mode) {
                case 2: //no video
                    SipCore.setVideoEnabled(false);
                    core.receiveSizeLevel = 0;
                    core.receiveFrameRate = 0;
                    core.shareSizeLevel = 0;
                    core.shareFrameRate = 0;
                    core.useShareTargetBitrate = false;
                    break;

                case 4:
                    SipCore.setVideoEnabled(true);
                    // Mode 4 keeps size level 1 for both directions and only lowers both frame
                    // rates to 5.
                    core.receiveFrameRate = 5;
                    core.shareFrameRate = 5;
                    core.useShareTargetBitrate = false;
                    break;

                case 6:
                case 7:
                    SipCore.setVideoEnabled(true);
                    break;

                case 8:
                    SipCore.setVideoEnabled(true);
                    core.receiveSizeLevel = 1;
                    core.receiveFrameRate = 10;
                    core.shareSizeLevel = 2;
                    core.shareFrameRate = 10;
                    // Modes 8 and 10 also clear the permission flag and restart the core's mode
                    // timer from the current tick count.
                    core.videoPermissionAsked = false;
                    core.videoModeStamp = SipCore.getTickCount();
                    core.videoModeTime = 0;
                    core.useShareTargetBitrate = true;
                    break;

                case 10:
                    SipCore.setVideoEnabled(true);
                    core.receiveSizeLevel = 2;
                    core.receiveFrameRate = 15;
                    core.shareSizeLevel = 2;
                    core.shareFrameRate = 15;
                    core.videoPermissionAsked = false;
                    core.videoModeStamp = SipCore.getTickCount();
                    core.videoModeTime = 0;
                    core.useShareTargetBitrate = true;
                    break;

                default:
                    SipCore.setVideoEnabled(false);
                    break;
            }
        }

        return mode;
    }

    // Codecs named in the list are kept (at least level 2), all others are disabled.
    public final void requireCodecs(String s) {
        String cods = "";
        s = s.toLowerCase(SipCore.locale).trim(); //kicsibe & trim
        // An empty argument falls back to the static required list. A non-empty argument overrides
        // it.
        if (s.length() <= 0 && SipCore.requiredVideoCodecs.length() > 0) {
            s = SipCore.requiredVideoCodecs.toLowerCase(SipCore.locale).trim();
        }
        cods = s;
        // Sentinel words such as "all" or "auto" leave every codec level unchanged.
        if (cods.length() > 0 && !cods.equals("-1") && !cods.equals("all") && !cods.equals("def") && !cods.equals("default") && !cods.equals("none") && !cods.equals("auto")) {

            // Matching is by substring, so "h265" or just "265" both count. A codec already at 3
            // stays there. For example, "H264,VP8" raises H264 and VP8 to at least 2 and sets the
            // other eight codecs to 0.
            if (cods.contains("265")) {
                if (core.codecH265 < 2) core.codecH265 = 2;
            } else {
                core.codecH265 = 0;
            }
            if (cods.contains("264")) {
                if (core.codecH264 < 2) core.codecH264 = 2;
            } else {
                core.codecH264 = 0;
            }
            if (cods.contains("263")) {
                if (core.codecH263 < 2) core.codecH263 = 2;
            } else {
                core.codecH263 = 0;
            }
            if (cods.contains("261")) {
                if (core.codecH261 < 2) core.codecH261 = 2;
            } else {
                core.codecH261 = 0;
            }
            if (cods.contains("mpeg4") || cods.contains("mp4v") || cods.contains("mpg")) {
                if (core.codecMpeg4 < 2) core.codecMpeg4 = 2;
            } else {
                core.codecMpeg4 = 0;
            }
            if (cods.contains("mpeg1") || cods.contains("mpeg.1") || cods.contains("mp1v")) {
                if (core.codecMpeg1 < 2) core.codecMpeg1 = 2;
            } else {
                core.codecMpeg1 = 0;
            }
            if (cods.contains("mpeg2") || cods.contains("mpeg.2") || cods.contains("mp2v")) {
                if (core.codecMpeg2 < 2) core.codecMpeg2 = 2;
            } else {
                core.codecMpeg2 = 0;
            }
            if (cods.contains("v8") || cods.contains("vp.8") || cods.contains("vp8")) {
                if (core.codecVp8 < 2) core.codecVp8 = 2;
            } else {
                core.codecVp8 = 0;
            }
            if (cods.contains("v9") || cods.contains("vp.9") || cods.contains("vp9")) {
                if (core.codecVp9 < 2) core.codecVp9 = 2;
            } else {
                core.codecVp9 = 0;
            }
            if (cods.contains("theo")) {
                if (core.codecTheora < 2) core.codecTheora = 2;
            } else {
                core.codecTheora = 0;
            }
        }
    }

    // Codecs named in the list get the top level (3); the others are capped at level 2.
    public final void prioritizeCodecs(String s) {
        String cods = "";

        s = s.toLowerCase(SipCore.locale).trim(); //kicsibe & trim
        // Like requireCodecs, an empty argument falls back to the static priority list.
        if (s.length() <= 0 && SipCore.priorityVideoCodecs.length() > 0) {
            s = SipCore.priorityVideoCodecs.toLowerCase(SipCore.locale).trim();
        }
        cods = s;
        if (cods.length() > 0 && !cods.equals("-1") && !cods.equals("all") && !cods.equals("def") && !cods.equals("default") && !cods.equals("none") && !cods.equals("auto")) {

            // Every codec is capped at 2 first, so after this call only codecs named in this list
            // hold level 3.
            if (core.codecH265 > 2) core.codecH265 = 2;
            if (core.codecH264 > 2) core.codecH264 = 2;
            if (core.codecH263 > 2) core.codecH263 = 2;
            if (core.codecH261 > 2) core.codecH261 = 2;
            if (core.codecMpeg4 > 2) core.codecMpeg4 = 2;
            if (core.codecMpeg1 > 2) core.codecMpeg1 = 2;
            if (core.codecMpeg2 > 2) core.codecMpeg2 = 2;
            if (core.codecVp8 > 2) core.codecVp8 = 2;
            if (core.codecVp9 > 2) core.codecVp9 = 2;
            if (core.codecTheora > 2) core.codecTheora = 2;

            // A named codec becomes 3 even when it was 0, so this can re-enable a codec that
            // requireCodecs disabled.
            if (cods.contains("265")) core.codecH265 = 3;
            if (cods.contains("264")) core.codecH264 = 3;
            if (cods.contains("263")) core.codecH263 = 3;
            if (cods.contains("261")) core.codecH261 = 3;
            if (cods.contains("mpeg4") || cods.contains("mp4v") || cods.contains("mpg")) {
                core.codecMpeg4 = 3;
            }
            if (cods.contains("mpeg1") || cods.contains("mpeg.1") || cods.contains("mp1v")) {
                core.codecMpeg1 = 3;
            }
            if (cods.contains("mpeg2") || cods.contains("mpeg.2") || cods.contains("mp2v")) {
                core.codecMpeg2 = 3;
            }
            if (cods.contains("v8") || cods.contains("vp.8") || cods.contains("vp8")) {
                core.codecVp8 = 3;
            }
            if (cods.contains("v9") || cods.contains("vp.9") || cods.contains("vp9")) {
                core.codecVp9 = 3;
            }
            if (cods.contains("theo")) core.codecTheora = 3;
        }
    }
}
