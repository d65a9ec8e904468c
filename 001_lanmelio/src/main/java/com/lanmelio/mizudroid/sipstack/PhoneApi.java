/*
 * Keeps the state of one phone instance and moves a set of SipCore values to and from core's
 * settings store, so they survive between runs. The log, text accessor and setting getter methods
 * do nothing useful until core is assigned. saveSettings2 writes core fields under lowercase keys,
 * and loadSettings reads the same keys back into core. Each read passes the field's current value
 * as the default, so a key that was never saved leaves the field unchanged. Both methods assume
 * core is already set, and each catches any Throwable, so a failure stops the remaining steps but
 * never reaches the caller.
 */
package com.lanmelio.mizudroid.sipstack;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.os.Vibrator;

import com.lanmelio.jvoip.SipStack;
import java.util.List;
import java.util.Locale;

/**
 * Plain state holder. Fields start at their declared defaults, and only some of them are read or
 * written by the methods here.
 */
public final class PhoneApi {
    /**
     * Replaced in the constructor by an OwnerRef that wraps this instance.
     */
    OwnerRef listener = null;
    boolean started = false;
    public boolean enabled3 = false;
    public String server = "";
    public String label = "";
    String password = "";
    String defaultTarget = "";
    public String authUserName = "";
    String authName = "";
    Context context = null;
    SipStack sipStack = null;
    public String phoneNumber = "";
    public String contact = "";
    public int retryCount2 = 0;
    public String userAgent = "";
    public String proxyAddress = "";
    public String authNonce = "";
    public int proxyPort = 0;
    public String statusText = "";
    public String callerId2 = "";
    public String authRealm3 = "";
    public String authNonce2 = "";
    public String authOpaque2 = "";
    public String authQop = "";
    public String authRealm4 = "";
    public String authNonce3 = "";
    public long elapsedMillis = 0L;
    public String audioCodec = "";
    public String authRealm = "";
    public int callState = 0;
    public String authScheme = "";
    public String authOpaque = "";
    public int authAlgorithm = 0;
    public long startTime = 0L;
    public boolean enabled = true;
    int counter = 0;
    public SipCore core = null;
    int retryCount = 0;
    int counter2 = 0;
    boolean connected = false;
    boolean echoEnabled = false;
    public String authUser = "";
    public String authRealm2 = "";
    public String domain = "";
    public long lastActivity = 0L;
    boolean busy = false;
    public long lastActionTime = 0L;
    public long lastCheckTime = 0L;
    public int defaultLine = 1;
    public int[] codecIds;
    String codecName = "";
    String lastCodec = "";
    boolean audioOpenRequested = false;
    boolean apiStarted = false;
    boolean autoRegister = false;
    public boolean autoDial = false;
    boolean enabled2 = false;
    boolean echoCancel = false;
    int audioMode = 1;
    String lastError2 = "";
    int callType = 0;
    boolean hasWinAudioError = false;
    boolean hungUp = false;
    boolean mediaUpdateFlag3 = false;
    int activeLine = -1;
    String lastMessage = "";
    boolean autoOpen = false;
    boolean conferenceMode = false;
    public String contactsFile = "";
    public String lastError3 = "";
    public String pendingPassword = "";
    public String displayText = "";
    String authUser2 = "";
    String authLine = "";
    boolean audioDeviceRequested = false;
    public List pendingCalls = null;
    int lastEvent = -9;
    int lastLine = -1;
    public boolean pendingPause = false;
    public long lastActivity2 = 0L;
    public int apiCallCount = 0;
    long lastDurationLogTime = 0L;
    boolean checkPending = false;
    int lastError = 0;
    public String debugLabel = "";
    public String conferenceTarget = "";
    public String lastEventText = "";
    public String micDevice = "";
    public String callId = "";
    public String codecName2 = "";
    public String codecParams = "";
    public String callerId = "";
    public String localAddress = "";
    public boolean apiReady = false;
    public boolean conferencePending = false;
    public boolean active = false;
    public int audioSource = 0;
    public boolean autoAnswer = false;
    public boolean needNatCheck = false;
    public boolean awaitingAnswer = false;
    public boolean audioFailure = false;
    public List eventList = null;
    public CallTimer poller = null;
    public CallTimer scheduler = null;
    public CallTimer retryTimer = null;
    public CallTimer keepAliveTimer = null;
    public CallManager callManager = null;
    AudioSink audioSink = null;
    int ringCount = 0;
    int busyCount = 0;
    static String cacheDir = "";
    static String commandLine = "";
    boolean alertEnabled = false;
    Locale locale = null;
    boolean initStarted = false;
    boolean apiStarted2 = false;
    public String logFile = "";
    boolean configured = false;
    int failureCount = 0;
    boolean checking = false;
    long lastProxyTime = 0L;
    boolean apiCalled = false;
    String boundSecret = "";
    int keepAliveCount = 0;
    boolean hasUpdate = false;
    long lastCheckTime2 = 0L;
    PhoneMainThread audioHelper = null;
    long startTime2 = 0L;
    public static boolean apiBusy2 = false;
    public static boolean resetRequested = false;
    public static boolean apiBusy = false;
    public static int apiStep = 0;
    boolean allowVibrate = true;
    boolean allowRingtone = true;
    boolean pendingReinvite = false;
    CallTimer activeCall = null;
    long lastStatusTime = 0L;
    String statusMessage = "";
    long lastMessageTime = 0L;
    String proxyUser = "";
    int proxyCredential = 0;
    String fallbackUri = "";
    long lastPollTime = 0L;
    long lastAutoCallTime = 0L;
    boolean needsRestart = false;
    boolean pendingRestart = false;

    boolean ringing = false;
    static ToneGenerator toneGenerator = null;
    Ringtone ringtone = null;
    RingtoneManager ringtoneManager = null;
    Vibrator vibrator = null;
    MediaPlayer mediaPlayer = null;
    long lastMightStopTime = 0L;
    int audioState = 0;
    int moduleStatus = 0;
    public PhoneListener primaryPlayer = null;
    public PhoneListener errorListener = null;
    public PhoneListener callListener = null;
    public PhoneListener eventSink = null;
    String cachedKey = "";
    PhoneTask timerTask = null;
    boolean canSave = true;
    public byte[] certificate = null;
    public int debugStreamLength = 0;
    long lastLogTime = 0L;
    String browserSessionId = "";
    long lastAuthTime = 0L;
    long expiresAt = 0L;
    long nonceTime = 0L;
    long lastMuteWarning = 0L;
    int ringMode = 1;
    long lastSeq = -1L;
    boolean closed = false;
    long lastRecvTime = 0L;
    public int sendCount = 0;
    public long sendBytes = 0L;

    /**
     * Level 0 and 1 messages always pass while core exists. Higher levels are dropped when they
     * exceed core.logLevel. Messages are passed on unchanged only when the level is below 2 and
     * core.logLevel is at most 5; every other message gets the " [wpmain]" suffix. Example: level
     * 3 with logLevel 5 passes the filter and is suffixed. Level 1 with logLevel 1 is logged
     * plain. Level 1 with logLevel 6 is suffixed.
     */
    public final void log(int level, String message) {
        if (core == null || (level > 1 && level > core.logLevel)) {
            return;
        }
        if (level < 2 && core.logLevel <= 5) {
            core.log(level, message, false);
            return;
        }

        core.log(level, message + " [wpmain]", false);
    }

    /**
     * Null or blank input is ignored, so an earlier value is kept. The parameter shadows the
     * server field, which is why the assignment uses this.server. A stored value is also pushed to
     * core as the seventh display field, with every other field empty.
     */
    final void setDisplayText(String server) {
        if (server == null || server.trim().length() <= 0) {
            return;
        }
        this.server = server;
        if (core != null) {
            core.setDisplayFields("", "", "", "", "", "", server, "");
        }
    }

    /**
     * Returns the server field, which is the last non-blank value given to setDisplayText.
     */
    final String getDisplayText() {
        return server;
    }

    /**
     * Stores into defaultTarget. As in setDisplayText, null or blank input leaves the old value in
     * place.
     */
    final void setNotifyText(String value) {
        if (value == null || value.trim().length() <= 0) {
            return;
        }
        defaultTarget = value;
    }

    /**
     * Unlike the two setters above, this and the following setters store any value, including null
     * or blank.
     */
    final void setStatusText(String label) {
        this.label = label;
    }

    final String getStatusText2() {
        return label;
    }

    final void setInfoText(String password) {
        this.password = password;
    }

    final String getInfoText() {
        return password;
    }

    final void setHintText(String authUserName) {
        this.authUserName = authUserName;
    }

    final String getHintText() {
        return authUserName;
    }

    final void setDetailText(String authName) {
        this.authName = authName;
    }

    /**
     * Reads the setting as a string with an empty default. SipCore.toInt then turns a missing or
     * non-numeric value into defaultValue.
     */
    public final int getSettingInt(String key, int defaultValue) {
        return SipCore.toInt(getSettingString(key, ""), defaultValue);
    }

    /**
     * Returns defaultValue when core is null, so callers can use this before core is assigned.
     */
    public final String getSettingString(String key, String defaultValue) {
        if (core != null) {
            return core.getSetting(key, defaultValue, true);
        }
        return defaultValue;
    }

    /**
     * core stays null here. Until it is assigned, log ignores every message and the setting
     * getters return their defaults.
     */
    public PhoneApi(Context context, SipStack sipStack) {
        this.context = context;
        this.sipStack = sipStack;
        listener = new OwnerRef(this);
    }

    /**
     * Writes core's transport, port, push, presence and audio-error state under the keys that
     * loadSettings reads. The catch covers every step, so an exception partway through leaves the
     * later keys unwritten.
     */
    final void saveSettings2() {
        try {
            log(4, "EVENT,save settings wpb");

            core.saveInt("lasttransport", core.currentTransport);
            core.saveInt("lasthttprecstreaming", core.httpRecStreaming);
            core.saveInt("proxyauthreqcount", core.proxyAuthReqCount);
            core.saveInt("plgoodcalls", core.plGoodCalls);
            core.saveInt("subsswitchtotcp", core.subsSwitchToTcp);
            core.saveInt("subsnoudptry", core.subsNoUdpTry);
            core.saveInt("lastaltporttousecfg", core.lastAltPortToUseCfg);
            core.saveInt("subsfailedudpport", core.subsFailedUdpPort);
            core.saveInt("lastaltportchangeday", core.lastAltPortChangeDay);
            core.saveInt("prevaltportused", core.prevAltPortUsed);
            core.saveInt("subsdirectaccessfail", core.subsDirectAccessFail);
            core.saveInt("subsnodirectaccesstry", core.subsNoDirectAccessTry);
            core.saveInt("subsnopacketloss", core.subsNoPacketLoss);
            core.saveInt("subsnosucccall", core.subsNoSuccCall);
            core.saveInt("finaltransport", core.finalTransport);

            core.saveString("blockedpresenceuserlist", core.blockedPresenceUserList);
            core.saveString("noblockedpresenceuserlist", core.noBlockedPresenceUserList);

            // A port above 10 is saved only when one of the two save flags is set. Otherwise, when
            // the forget flag is set and neither save flag is, the "forgot" marker is written and
            // the entry is then reset. Example: port 5060 with portSaveFlag true updates
            // oldSignalingPort to 5060 and saves it.
            if (core.signalingPort > 10 && (core.portSaveFlag || core.portSaveFlagAlt)) {
                core.oldSignalingPort = core.signalingPort;
                core.saveInt("oldsignalingport", core.signalingPort);
            } else if (core.portForgetFlag && !core.portSaveFlag && !core.portSaveFlagAlt) {
                core.saveString("oldsignalingport", "forgot");
                core.resetSetting("oldsignalingport", "");
            }

            core.saveInt("wasgoodhttpstreaming", core.wasGoodHttpStreaming);
            core.saveInt("autotransport_tcpproxyfailed", core.tcpProxyFailed);
            core.saveInt("autotransport_tcpproxysocksfailed", core.tcpProxySocksFailed);
            core.saveInt("systemsockproxywasset", core.systemSockProxyWasSet);
            core.saveInt("aecwascached", core.aecWasCached);
            core.saveInt("lastrtpportsaved", core.lastRtpPortSaved);
            core.saveInt("lastserverrtpport", core.lastServerRtpPort);
            core.saveString("lastrtppublicip", core.lastRtpPublicIp);
            core.saveInt("lastrtppublicport", core.lastRtpPublicPort);
            core.saveString("lastrtppublicip2", core.lastRtpPublicIp2);
            core.saveInt("lastrtppublicport2", core.lastRtpPublicPort2);
            core.saveBool("sendvideoonrec", core.sendVideoOnRec);
            core.saveInt("subsdnsalookupdisable", core.subsDnsALookupDisable);
            core.saveInt("pastmaxcallcount", core.pastMaxCallCount);
            core.saveString("presenceuserlist", core.presenceUserList);
            core.saveString("blfuserlist", core.blfUserList);
            core.saveString("excontactlist", core.exContactList);
            core.saveString("blockedpresenceuserlist", core.blockedPresenceUserList);
            core.saveString("lastnotifylist", core.lastNotifyList);
            core.saveString("lastblfnotifylist", core.lastBlfNotifyList);
            core.saveString("presencestate", core.presenceState);
            core.saveInt("serverload", core.serverLoad);
            // The key carries core.settingsSuffix(), so each suffix keeps its own push result.
            // loadSettings reads the same suffixed key back.
            core.saveInt("pushnotifications3_" + core.settingsSuffix(), core.pushResult);
            core.saveString("packagename", core.packageName(true));
            core.saveString("fcmclientid", SipCore.fcmClientId);
            core.saveString("fcmgateway", SipCore.fcmGateway);
            core.saveInt("pushnotifications", SipCore.pushNotifications);
            core.saveInt("runservice", SipCore.runService);
            core.saveInt("askforwhitelist", SipCore.askForWhitelist);
            core.saveInt("scheduledwakeup", SipCore.scheduledWakeup);
            // Only non-negative values are written. A negative value leaves whatever was stored
            // before.
            if (SipCore.operationMode >= 0) {
                core.saveInt("operation_mode", SipCore.operationMode);
            }
            if (SipCore.fineTune >= 0) {
                core.saveInt("fine_tune", SipCore.fineTune);
            }
            // An empty service class name is not written, so an older stored name survives.
            if (SipCore.serviceClassName.length() > 0) {
                core.saveString("serviceclassname", SipCore.serviceClassName);
            }
            core.saveInt("lastcfgfileversion", core.cfgFileVersion);

            // Adjusts the stored audio error count at most once per run, because
            // winAudioErrChecked is set in both branches. High scores (input above 50 or output
            // above 10) add 15 while the count is below 100. Example: 90 becomes 105, then no
            // further raise.
            if (!core.winAudioErrChecked) {
                if (core.winAudioInErrScore > 50 || core.winAudioOutErrScore > 10) {
                    core.winAudioErrChecked = true;
                    if (core.winAudioErrors < 100) {
                        core.winAudioErrors += 15;
                    }
                    core.saveInt("winaudioerrors" + core.settingsSuffix(), core.winAudioErrors);
                    core.saveString("note_winaudioerr", SipCore.intToStr(core.winAudioErrors) + " " + SipCore.timeString());
                    log(3, "WARNING, set winaudio err to " + SipCore.intToStr(core.winAudioErrors) + " " + SipCore.intToStr(core.winAudioInErrScore) + " " + SipCore.intToStr(core.winAudioOutErrScore));
                } else if (core.winAudioInErrScore < -3 && core.winAudioOutErrScore < -3) {
                    core.winAudioErrChecked = true;
                    if (core.winAudioErrors > 0) {
                        core.winAudioErrors = 0;
                    } else if (core.winAudioErrors > -30) {
                        core.winAudioErrors -= 5;
                    }
                    core.saveInt("winaudioerrors" + core.settingsSuffix(), core.winAudioErrors);
                    core.saveString("note_winaudiosucc", SipCore.timeString());
                }
            }

        } catch (Throwable e) {
            // This logs through core, so it too depends on core being set.
            core.logError(5, "phone.savesettingsB", e);
        }
    }

    /**
     * Restores what saveSettings2 stored, using each field's current value as the default. An
     * exception stops the remaining reads, and those fields keep their prior values.
     */
    final void loadSettings() {
        try {
            core.audioDeviceIn = core.getSetting("audiodevicein", core.audioDeviceIn, true);
            core.audioDeviceOut = core.getSetting("audiodeviceout", core.audioDeviceOut, true);
            core.audioDeviceRing = core.getSetting("audiodevicering", core.audioDeviceRing, true);
            core.volumeIn = SipCore.toFloat(SipCore.valueOrDefault(core.readSetting("volumein"), SipCore.floatToStr(core.volumeIn)));
            core.volumeOut = SipCore.toFloat(SipCore.valueOrDefault(core.readSetting("volumeout"), SipCore.floatToStr(core.volumeOut)));
            core.volumeRing = SipCore.toFloat(SipCore.valueOrDefault(core.readSetting("volumering"), SipCore.floatToStr(core.volumeRing)));

            // A ring volume of zero also turns ring playback off.
            if (core.volumeRing == 0) {
                core.playRing = 0;
            }
            core.lastTransport = SipCore.toInt(core.readSetting("lasttransport"), core.lastTransport);
            // The stored value is used only when both it and the current value lie in 1..9.
            // Example: a current value of 0 stays 0 whatever was stored.
            int t = SipCore.toInt(core.readSetting("lasthttprecstreaming"), core.httpRecStreaming);
            if (t > 0 && t < 10 && core.httpRecStreaming > 0 && core.httpRecStreaming < 10) {
                core.httpRecStreaming = t;
            }
            core.proxyAuthReqCount = SipCore.toInt(core.readSetting("proxyauthreqcount"), core.proxyAuthReqCount);
            core.proxyUsername = core.getSetting("proxyusername", core.proxyUsername, true);
            core.proxyPassword = core.getSetting("proxypassword", core.proxyPassword, true);
            core.lastProxyAuthLine = core.getSetting("lastproxyauthline", core.lastProxyAuthLine, true);
            core.plGoodCalls = SipCore.toInt(core.readSetting("plgoodcalls"), core.plGoodCalls);
            core.subsSwitchToTcp = SipCore.toInt(core.readSetting("subsswitchtotcp"), core.subsSwitchToTcp);
            core.subsNoUdpTry = SipCore.toInt(core.readSetting("subsnoudptry"), core.subsNoUdpTry);
            core.lastAltPortToUseCfg = SipCore.toInt(core.readSetting("lastaltporttousecfg"), core.lastAltPortToUseCfg);
            core.subsFailedUdpPort = SipCore.toInt(core.readSetting("subsfailedudpport"), core.subsFailedUdpPort);
            core.lastAltPortChangeDay = SipCore.toInt(core.readSetting("lastaltportchangeday"), core.lastAltPortChangeDay);
            core.prevAltPortUsed = SipCore.toInt(core.readSetting("prevaltportused"), core.prevAltPortUsed);

            core.subsDirectAccessFail = SipCore.toInt(core.readSetting("subsdirectaccessfail"), core.subsDirectAccessFail);
            core.subsNoDirectAccessTry = SipCore.toInt(core.readSetting("subsnodirectaccesstry"), core.subsNoDirectAccessTry);

            core.subsNoPacketLoss = SipCore.toInt(core.readSetting("subsnopacketloss"), core.subsNoPacketLoss);
            core.subsNoSuccCall = SipCore.toInt(core.readSetting("subsnosucccall"), core.subsNoSuccCall);

            core.finalTransport = SipCore.toInt(core.readSetting("finaltransport"), core.finalTransport);
            core.mServerFound = core.getSettingInt("mserverfound", core.mServerFoundDefault);
            core.subsDnsALookupDisable = SipCore.toInt(core.readSetting("subsdnsalookupdisable"), core.subsDnsALookupDisable);

            // wideband check results are only read when no old audio config was stored
            int o = SipCore.toInt(core.readSetting("oldaudiocfg"), 999);
            if (o == 999) {
                core.checkedWidebandOk = SipCore.toInt(core.readSetting("checkedwidebandok"), core.checkedWidebandOk);
            }
            if (o == 999) {
                core.checkedUWidebandOk = SipCore.toInt(core.readSetting("checkeduwidebandok"), core.checkedUWidebandOk);
            }

            core.oldSignalingPort = SipCore.toInt(core.readSetting("oldsignalingport"), core.oldSignalingPort);

            core.wasGoodHttpStreaming = SipCore.toInt(core.readSetting("wasgoodhttpstreaming"), core.wasGoodHttpStreaming);
            core.tcpProxyFailed = SipCore.toInt(core.readSetting("autotransport_tcpproxyfailed"), core.tcpProxyFailed);
            core.tcpProxySocksFailed = SipCore.toInt(core.readSetting("autotransport_tcpproxysocksfailed"), core.tcpProxySocksFailed);
            core.systemSockProxyWasSet = SipCore.toInt(core.readSetting("systemsockproxywasset"), core.systemSockProxyWasSet);
            // A SOCKS proxy recorded as set by an earlier run is cleared. Each property is first
            // blanked and then set to null, and each call has its own try, so one failure does not
            // skip the rest. Resetting the flag to 0 lets the next save record that it is cleared.
            if (core.systemSockProxyWasSet > 0) {
                try {
                    SipCore.setSystemProperty("socksProxyHost", "");
                } catch (Throwable ignore) {
                }
                try {
                    SipCore.setSystemProperty("socksProxyPort", "");
                } catch (Throwable ignore) {
                }
                try {
                    SipCore.setSystemProperty("socksProxyHost", null);
                } catch (Throwable ignore) {
                }
                try {
                    SipCore.setSystemProperty("socksProxyPort", null);
                } catch (Throwable ignore) {
                }
                core.systemSockProxyWasSet = 0;
            }

            core.aecWasCached = SipCore.toInt(core.readSetting("aecwascached"), core.aecWasCached);
            // Each stored entry has the form host#value and is split at the first '#'. The entry
            // needs more than 3 characters and a '#' after position 0. Example: "ab#c" gives host
            // "ab" and value "c". "#abc" is rejected, and the fields keep their old values.
            if (core.iopReqCount > 0) {
                String s = core.readSetting("lasthosttoiopreq");
                if (s.length() > 3 && s.indexOf("#") > 0) {
                    core.iopHost = s.substring(0, s.indexOf("#"));
                    core.iopValue = s.substring(s.indexOf("#") + 1);
                }
                s = core.readSetting("lasthosttoiopreq2");
                if (s.length() > 3 && s.indexOf("#") > 0) {
                    core.iopHost2 = s.substring(0, s.indexOf("#"));
                    core.iopValue2 = s.substring(s.indexOf("#") + 1);
                }
                s = core.readSetting("lasthosttoiopreq3");
                if (s.length() > 3 && s.indexOf("#") > 0) {
                    core.iopHost3 = s.substring(0, s.indexOf("#"));
                    core.iopValue3 = s.substring(s.indexOf("#") + 1);
                }
                s = core.readSetting("lasthosttoiopreq4");
                if (s.length() > 3 && s.indexOf("#") > 0) {
                    core.iopHost4 = s.substring(0, s.indexOf("#"));
                    core.iopValue4 = s.substring(s.indexOf("#") + 1);
                }
            }
            core.opusWasCached = SipCore.toInt(core.readSetting("opuswascached"), core.opusWasCached);
            core.videoWasCached = SipCore.toInt(core.readSetting("videowascached"), core.videoWasCached);
            core.videoAutoAccept = SipCore.toInt(core.readSetting("video_autoaccept"), core.videoAutoAccept);

            core.lastRtpPortSaved = SipCore.toInt(core.readSetting("lastrtpportsaved"), core.lastRtpPortSaved);
            core.lastServerRtpPort = SipCore.toInt(core.readSetting("lastserverrtpport"), core.lastServerRtpPort);
            core.lastRtpPublicPort = SipCore.toInt(core.readSetting("lastrtppublicport"), core.lastRtpPublicPort);

            // remove config file of older version if necessary
            int v = SipCore.toInt(core.readSetting("lastcfgfileversion"), 0);
            // The stored version is overwritten with the current one on both paths, before any
            // reset runs. A reset happens only when configLevel is above 1 and the stored version
            // is a different value between 10 and 100. Example: stored 12 with current 13 resets.
            // A missing key reads as 0, which skips the reset and falls into the block below.
            if (core.configLevel > 1 && v != core.cfgFileVersion && v >= 10 && v <= 100) {
                core.saveInt("lastcfgfileversion", core.cfgFileVersion);
                core.resetConfig(false, false);
            } else {
                core.saveInt("lastcfgfileversion", core.cfgFileVersion);
            }
            // remove old main config file
            if (v < 10) {
                try {
                    // Only the process with index 0 or 1 deletes files, and only when the current
                    // and old version numbers differ. cachedConfig is emptied so no stale copy of
                    // the old file is used.
                    if (core.processIndex <= 1 && core.cfgFileVersion != core.oldCfgFileVersion) {
                        core.log(3, "EVENT,delete old config files", false);
                        core.cachedConfig = "";
                        // Builds the old file name by replacing the current version number in the
                        // path with the old one. This runs only when the path contains the current
                        // version, so a path without it is never touched.
                        if (core.cfgFilePath.length() > 0 && core.cfgFilePath.indexOf(SipCore.intToStr(core.cfgFileVersion)) >= 0) {
                            core.deleteFile(core.replaceString(core.cfgFilePath, SipCore.intToStr(core.cfgFileVersion), SipCore.intToStr(core.oldCfgFileVersion)), 6000L);
                        }
                        if (core.cfgFilePath2.length() > 0 && core.cfgFilePath2.indexOf(SipCore.intToStr(core.cfgFileVersion)) >= 0) {
                            core.deleteFile(core.replaceString(core.cfgFilePath2, SipCore.intToStr(core.cfgFileVersion), SipCore.intToStr(core.oldCfgFileVersion)), 6000L);
                        }
                        if (core.cfgFilePath3.length() > 0 && core.cfgFilePath3.indexOf(SipCore.intToStr(core.cfgFileVersion)) >= 0) {
                            core.deleteFile(core.replaceString(core.cfgFilePath3, SipCore.intToStr(core.cfgFileVersion), SipCore.intToStr(core.oldCfgFileVersion)), 6000L);
                        }
                        // Tries ten indexed media file names in each of two directories and for
                        // two prefixes. Each name is prefix, old version, index and extension
                        // joined together. Each delete gets 6000 as its second argument, passed as
                        // is.
                        for (int i = 0; i < 10; i++) {
                            core.deleteFile(core.mediaDir + "mediaench" + SipCore.intToStr(core.oldCfgFileVersion) + SipCore.intToStr(i) + "." + core.configExtension(), 6000L);
                            core.deleteFile(core.mediaDir + "mediaenchx32" + SipCore.intToStr(core.oldCfgFileVersion) + SipCore.intToStr(i) + "." + core.configExtension(), 6000L);
                            core.deleteFile(core.mediaDir2 + "mediaench" + SipCore.intToStr(core.oldCfgFileVersion) + SipCore.intToStr(i) + "." + core.configExtension(), 6000L);
                            core.deleteFile(core.mediaDir2 + "mediaenchx32" + SipCore.intToStr(core.oldCfgFileVersion) + SipCore.intToStr(i) + "." + core.configExtension(), 6000L);
                        }
                    }
                } catch (Throwable e) {
                    core.logThrowable(3, "DelOldConfigFiles", e);
                }
            }

            core.lastRtpPublicIp = core.getSetting("lastrtppublicip", core.lastRtpPublicIp, true);
            core.lastRtpPublicPort2 = SipCore.toInt(core.readSetting("lastrtppublicport2"), core.lastRtpPublicPort2);
            core.lastRtpPublicIp2 = core.getSetting("lastrtppublicip2", core.lastRtpPublicIp2, true);
            core.sendVideoOnRec = SipCore.toBool(core.readSetting("sendvideoonrec"), core.sendVideoOnRec);

            // read the stored lists only where they are not set yet
            if (core.presenceUserList.length() < 2) {
                core.presenceUserList = core.getSetting("presenceuserlist", core.presenceUserList, true);
            }
            if (core.blfUserList.length() < 2) {
                core.blfUserList = core.getSetting("blfuserlist", core.blfUserList, true);
            }
            if (core.exContactList.length() < 2) {
                core.exContactList = core.getSetting("excontactlist", core.exContactList, true);
            }
            if (core.lastNotifyList.length() < 2) {
                core.lastNotifyList = core.getSetting("lastnotifylist", core.lastNotifyList, true);
            }
            if (core.lastBlfNotifyList.length() < 2) {
                core.lastBlfNotifyList = core.getSetting("lastblfnotifylist", core.lastBlfNotifyList, true);
            }
            if (core.blockedPresenceUserList.length() < 2) {
                core.blockedPresenceUserList = core.getSetting("blockedpresenceuserlist", core.blockedPresenceUserList, true);
            }
            if (core.noBlockedPresenceUserList.length() < 2) {
                core.noBlockedPresenceUserList = core.getSetting("noblockedpresenceuserlist", core.noBlockedPresenceUserList, true);
            }
            if (core.presenceState.length() < 2) {
                core.presenceState = core.getSetting("presencestate", core.presenceState, true);
            }

            // The saved server load is restored only in mode 1, and the mode value itself is the
            // default.
            if (core.serverLoadMode == 1) {
                core.setServerLoad(core.getSettingInt("serverload", core.serverLoadMode));
            }

            core.pushResult = core.getSettingInt("pushnotifications3_" + core.settingsSuffix(), core.pushResult);

            // Counts the starts that find a stored push result above 20. When the count passes 40,
            // the result is reset to -1 and both counters are cleared. Example: a stored count of
            // 40 becomes 41 and triggers the reset.
            if (core.pushResult > 20) {
                int c = core.getSettingInt("pushnotworkingcount", 0);
                int s = core.getSettingInt("pushnotworkingsince", -1);
                int now = core.currentDay();

                c++;
                if (c > 40) {
                    log(4, "EVENT,reset push persistent result A " + SipCore.intToStr(core.pushResult) + " " + SipCore.intToStr(c) + " " + SipCore.intToStr(s) + " " + SipCore.intToStr(now));
                    core.pushResult = -1;
                    core.saveInt("pushnotworkingsince", -1);
                    core.saveInt("pushnotworkingcount", 0);
                } else {
                    core.saveInt("pushnotworkingcount", c);
                }

                // The first such start records today in pushnotworkingsince. A later start whose
                // recorded day is more than 30 days from today, in either direction, resets the
                // result and clears the counters. Example: recorded 100 with today 135 gives -35,
                // so the result is reset.
                if (s >= 0 && (s - now > 30 || s - now < -30)) {
                    if (core.pushResult > 20) {
                        log(4, "EVENT,reset push persistent result B " + SipCore.intToStr(core.pushResult) + " " + SipCore.intToStr(c) + " " + SipCore.intToStr(s) + " " + SipCore.intToStr(now));
                        core.pushResult = -1;
                    }
                    core.saveInt("pushnotworkingsince", -1);
                    core.saveInt("pushnotworkingcount", 0);
                } else if (s < 0) {
                    core.saveInt("pushnotworkingsince", now);
                }
            }

            // Pairs with the packagename key that saveSettings2 writes. The current package name
            // is the default.
            SipCore.packageNameSetting = core.getSetting("packagename", core.packageName(true), true);
            SipCore.fcmClientId = core.getSetting("fcmclientid", SipCore.fcmClientId, true);
            SipCore.fcmGateway = core.getSetting("fcmgateway", SipCore.fcmGateway, true);

            // The stored push mode is applied only when it is forced or push has not been
            // configured yet. The second argument, 6, is passed as is.
            if (core.forcePushSetting || !core.pushConfigured) {
                core.setPushNotifications(core.getSettingInt("pushnotifications", SipCore.pushNotifications), 6);
            }

            // Loaded from the same suffixed key that saveSettings2 writes. The count is lowered by
            // one on each start while it is above -15, so a raised value decays over later starts.
            // Example: 15 becomes 14 on the next start.
            core.winAudioErrors = core.getSettingInt("winaudioerrors" + core.settingsSuffix(), core.winAudioErrors);
            if (core.winAudioErrors > -15) {
                core.winAudioErrors--; // decrement once on each start
            }

            // A stored presence shorter than 2 characters counts as unset and falls back to
            // "Available".
            core.currentPresence = core.presenceState;
            if (core.currentPresence.length() < 2) {
                core.currentPresence = "Available";
            }
        } catch (Throwable e) {
            core.logError(5, "phone.loadsettingsandroid", e);
        }
    }

}
