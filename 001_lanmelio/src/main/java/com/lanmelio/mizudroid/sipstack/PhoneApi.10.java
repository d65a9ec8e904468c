/*
 * Exposes a phone-control API over a shared SipCore and its CallManager: it places calls, hangs
 * them up, negotiates video on a line, and reports video codec, payload, container and playback
 * address. Almost every method first checks that core (and usually callManager) is non-null and
 * catches any Throwable, logging it through core.logException and returning a neutral default.
 * Some public requests (add or stop video) are not executed at once; they become EndpointInfo
 * commands appended to the shared synchronized pendingCalls list. The private *Now methods do the
 * immediate work: they resolve a line to a CallSession, check its state range and then change the
 * video flags kept on core.
 */
package com.lanmelio.mizudroid.sipstack;

import android.content.Context;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public final class PhoneApi
{
    OwnerRef listener = null;
    boolean started = false;
    public boolean enabled3 = false;
    /**
     * Public and mutable; startCallNow fills it with core.getDefaultUsername() when no label, auth
     * user name or global username is set and the target looks like a user@host address.
     */
    public String label = "";
    String password = "";
    /**
     * Fallback target: startCallNow dials it when the given number is empty, both before and after
     * normalization.
     */
    String defaultTarget = "";
    public String authUserName = "";
    Context context = null;
    public int proxyPort = 0;
    public String authNonce2 = "";
    public String authOpaque2 = "";
    public String authNonce3 = "";
    public long startTime = 0;
    int counter = 0;
    public SipCore core = null;
    /**
     * Line used when a caller passes a line of 0 or less; startCallNow updates it when a valid
     * different line is dialed, and hangup and the video methods fall back to it.
     */
    public int defaultLine = 1;
    boolean apiStarted = false;
    boolean enabled2 = false;
    boolean echoCancel = false;
    int audioMode = 1;
    String lastError2 = "";
    int callType = 0;
    boolean hasWinAudioError = false;
    boolean hungUp = false;
    boolean mediaUpdateFlag3 = false;
    public String pendingPassword = "";
    /**
     * Created lazily as a synchronized LinkedList of EndpointInfo commands; writers also lock on
     * the list itself so the size check, clear and add happen as one step.
     */
    public List pendingCalls = null;
    public String callId = "";
    /**
     * Cleared on every call start and hangup, and by addVideoNow when param is 2 or more.
     */
    public boolean awaitingAnswer = false;
    public CallManager callManager = null;
    int ringCount = 0;
    String boundSecret = "";
    /**
     * Set to the current time whenever startCallNow begins placing a call.
     */
    long startTime2 = 0;
    /**
     * sendVideoRtp uses this as a one-shot flag: the first time no session is found it logs a
     * warning and clears it, so later misses stay silent.
     */
    boolean allowVibrate = true;
    /**
     * sendVideoRtp uses this as a one-shot flag so only the first successful send is logged.
     */
    boolean allowRingtone = true;
    public AudioPlayer eventSink = null;

    /**
     * Starts an outgoing call immediately (not queued).
     */
    private boolean startCallNow(int line, String dialNumber, int videoCall, int audioDirection, int videoDirection)
    {
        // Checks run in a fixed order (license block, missing key, expired trial) and each returns
        // false before any call state is touched, so a refused call leaves no half-set timers.
        try
        {
            if(core == null)
                return false;

            if(core.logLevel >= 5) log(5, "EVENT,apicall API_Call_Now. line: "+SipCore.intToStr(line)+", number: "+dialNumber+", type: "+SipCore.intToStr(videoCall)+", audiodirection: "+SipCore.intToStr(audioDirection)+", videodirection: "+SipCore.intToStr(videoDirection));

            afterStart();

            core.callStateFlag = false;
            core.lastUserActionTime = SipCore.now();

            if(core.isLicenseBlocked())
            {
                core.showMessage(core.licenseBlockedText+" ("+SipCore.intToStr(core.licenseErrorCode)+")");
                return  false;
            }
            if(core.keyRequired && core.userKey.length()<2)
            {
                log(1, "ERROR, enter your key first");
                return false;
            }
            // Trial length is 30 minutes times trialPeriodFactor(): with a factor of 2 the limit
            // is 30*60*1000*2 = 3,600,000 ms, so a call started more than an hour after
            // trialStartTime is refused.
            if(SipCore.licenseLevel > 2 && (SipCore.now() - core.trialStartTime) > 30*60*1000L*core.trialPeriodFactor())
            {
                core.showMessage(core.trialExpiredText+" ("+SipCore.intToStr(core.licenseErrorCode)+")");
                // Only an unset or non-positive error code is replaced, so a more specific earlier
                // code is kept; addVideoNow uses 201 instead of 4 for the same case.
                if(core.licenseErrorCode <= 0)
                    core.licenseErrorCode = 4;
                return false;
            }

            initAndStart(6);
            core.callStartTime = SipCore.now();

            core.callSetupDone = false;

            startTime2 = SipCore.now();
            core.callAnswerTime = 0;

            // An empty number falls back to defaultTarget before normalization; both arguments of
            // normalizeNumber get the same string.
            if(dialNumber.length()<=0) dialNumber = defaultTarget;
            String num = core.normalizeNumber(dialNumber, dialNumber);

            core.callPhase = 7;
            core.callPhaseTime = SipCore.now();
            // The "USSD__" prefix is six characters long, so substring(6) leaves only the code
            // after it for the status text.
            if (num.indexOf("USSD__")==0)
                setStatus("USSD session "+num.substring(6));
            else
                setStatus("Starting call to "+num);
            // A missing network is only logged after one reset and a one-second wait; the call
            // attempt still goes on, so the CallManager decides the outcome.
            if(core.networkCheckMode > 0 && core.isNetworkConnected(true) == false) //if network is not connected try forcing connection reset
            {
                core.resetNetwork(true);
                core.waitFor(1000L);
                if (core.isNetworkConnected(true) == false)
                {
                    log(5, "ERROR,no network connection a "+SipCore.intToStr(core.networkType)+" "+SipCore.intToStr(core.networkState)+" "+SipCore.longToStr(SipCore.now()-core.networkChangeTime));
                    log(1, "ERROR,no network connection");
                }
            }
            core.callInfoText = "";
            core.callInfoExtra = "";
            // The line switch happens only when the CallManager confirms the line exists, and a
            // LINE event is sent only when the default actually changes.
            if(line > 0 && callManager != null && callManager.hasLine(line, 1))
                if (defaultLine != line)
                {
                    defaultLine = line;
                    core.sendEvent("LINE,"+SipCore.intToStr(line), false);
                }

            if(num.length()<=0) num = defaultTarget;
            setNotifyText(num);

            // The username is filled only when all three name sources are empty and the target
            // holds '@' plus a '.' or ':', which treats the target as a host-qualified address.
            if((label.trim().length()<=0 && authUserName.trim().length()<=0 && SipCore.globalUsername.length()<=0) && num.indexOf('@')>=0)
                if(num.indexOf(".")>=0 || num.indexOf(":")>=0)
                {
                    String username = core.getDefaultUsername();
                    if(core.logLevel >= 5) log(5, "EVENT,auto set username b to "+username);
                    label = username;
                }

            resetEndpoints(num);
            startDefault();

            // A negative videoCall means automatic: videoSetting 8 or above turns video on, 0 to 4
            // turns it off, and 5 to 7 leaves it negative, so neither video branch below runs and
            // the previous video timestamps stay as they were.
            if(videoCall < 0)
            {
                if(SipCore.videoSetting >= 8)
                    videoCall = 1;
                else if(SipCore.videoSetting >= 0 && SipCore.videoSetting<=4)
                    videoCall = 0;
            }
            // Any non-zero request, including a still-negative one, is forced to 0 when video is
            // disabled globally.
            if(videoCall!=0 && !SipCore.isVideoEnabled())
                videoCall = 0;
            if(videoCall > 0)
            {
                SipCore.setVideoActive(true);
                core.videoRejected = false;
                core.videoAcceptTime = SipCore.now();
                core.videoRejectTime = 0;
                core.videoAccepted = true;
                core.videoCallStartTime = SipCore.now();
            }
            else if(videoCall==0)
            {
                core.videoCallStartTime = 0;
            }
            setStatus("Call");
            core.callEndTime = 0;

            boolean placed = false;
            if(callManager != null)
            {
                // A negative maxConcurrentCalls disables the limit; with a limit of 2 and two
                // calls already counted, the call is not sent and the method returns false.
                if(core.maxConcurrentCalls >= 0 && callManager.countCalls(null, false) >= core.maxConcurrentCalls)
                {
                    core.callPhaseTime = 0;
                    log(1, "EVENT, max concurrent calls reached "+SipCore.intToStr(core.maxConcurrentCalls));
                }
                else
                {
                    // The chosen video type is stored on core before sendCommand, so the command
                    // handler can read it for this call.
                    core.pendingVideoType = videoCall;
                    callManager.sendCommand(0, line, num, SipCore.intToStr(audioDirection), SipCore.intToStr(videoDirection));
                    placed = true;
                }
            }
            else
            {
                // Without a CallManager the start time set above is reset to 0 so the call is not
                // seen as in progress.
                core.callStartTime = 0;
                core.callPhaseTime = 0;
                log(1, "ERROR,sip stack not initialized yet");
            }
            // awaitingAnswer is cleared whether or not the call was placed; the return value alone
            // tells the caller if a command was sent.
            awaitingAnswer = false;
            return placed;
        }
        catch (Throwable t)
        {
            core.logException(1, "API_Call_Now", t);
            return false;
        }
    }

    /**
     * getVideoDeviceList
     */
    public final String getVideoDeviceList(int dev, boolean mts)
    {
        String s = "";
        try
        {
            // Returns an empty string when there is no core or video is unsupported; otherwise the
            // device list comes from core.listVideoDevices.
            if(core == null)
                return s;
            if(!SipCore.isVideoSupported())
                return s;

            return core.listVideoDevices(dev, mts);
        }
        catch (Throwable t)
        {
            core.logException(4, "API_GetVideoDeviceList", t);
        }
        return s;
    }

    /**
     * getVideoDevice
     */
    public final String getVideoDevice()
    {
        try
        {
            // Reports the stored device name, or an empty string when video is unsupported.
            if(core == null)
                return "";
            if(!SipCore.isVideoSupported())
                return "";

            return core.videoDevice;
        }
        catch (Throwable t)
        {
            core.logException(4, "API_GetVideoDevice", t);
        }
        return "";
    }

    /**
     * setVideoDevice
     * @param devname
     * deviceName
     */
    public final boolean setVideoDevice(String devname)
    {
        boolean sdt = false;
        try
        {
            // Stores the name without checking it against getVideoDeviceList; returns true only
            // when it was stored.
            if(core == null)
                return sdt;
            if(!SipCore.isVideoSupported())
                return sdt;
            sdt = true;

            core.videoDevice = devname;
        }
        catch (Throwable t)
        {
            core.logException(4, "API_SetVideoDevice", t);
        }
        return sdt;
    }

    /**
     * acceptVideo
     * @param mode
     * 0-reject 1-unknown 2-acccept
     * @param setasdefault
     * also store the choice as the video auto-accept setting
     */
    public final boolean acceptVideo(int mode, boolean setasdefault)
    {
        boolean sdt = false;
        try
        {
            // Returns true when an accept or reject was applied, false when nothing changed (no
            // core, no CallManager, mode 1, or an exception).
            if(core == null)
                return sdt;
            if(callManager == null)
                return sdt;

            // A negative videoAcceptState is raised to 0 before any branch runs, so even the
            // mode-1 path that returns false leaves it non-negative.
            if(core.videoAcceptState < 0)
                core.videoAcceptState = 0;

            // Mode 2 or more accepts only when video is enabled; mode 1 with video enabled is left
            // undecided, and every other case, including any mode while video is disabled, falls
            // through to reject.
            if(SipCore.isVideoEnabled() && mode > 1)
            {
                if(core.logLevel >= 5) log(5, "EVENT,apicall API_VideoAccept accept");
                SipCore.setVideoActive(true);
                core.videoRejected = false;
                core.videoAcceptTime = SipCore.now();
                core.videoRejectTime = 0;
                core.videoAccepted = true;

                // As a default, accept raises videoAutoAccept to at least 7 and reject lowers it
                // to at most 3; a value already past the bound is not saved again.
                if(setasdefault && core.videoAutoAccept < 7)
                {
                    core.videoAutoAccept = 7;
                    core.saveSetting("video_autoaccept", core.videoAutoAccept);
                }
            }
            else if(SipCore.isVideoEnabled() && mode > 0)
            {
                log(5, "WARNING,apicall API_VideoAccept unknown");
                return sdt;
            }
            else
            {
                if(core.logLevel >= 5) log(5, "EVENT,apicall API_VideoAccept reject");
                core.videoRejected = true;
                core.videoRejectTime = SipCore.now();
                core.videoAcceptTime = 0;
                core.videoAccepted = false;
                if(setasdefault && core.videoAutoAccept > 3 )
                {
                    core.videoAutoAccept = 3;
                    core.saveSetting("video_autoaccept", core.videoAutoAccept);
                }
            }
            sdt = true;
        }
        catch (Throwable t)
        {
            core.logException(4, "API_VideoAccept", t);
        }
        return sdt;
    }

    /**
     * isVideoDisplayAccepted
     */
    public final boolean isVideoDisplayAccepted()
    {
        boolean sdt = false;
        try
        {
            // True only when videoSetting is 3 to 6, videoAutoAccept is 4 to 6, and
            // isIncomingVideo() reports incoming video; every other case returns false.
            if(core == null || callManager == null)
                return sdt;

            if(SipCore.videoSetting <= 2 || SipCore.videoSetting >= 7)
                return sdt;

            if(core.videoAutoAccept > 3 && core.videoAutoAccept < 7 && isIncomingVideo())
            {
                sdt = true;
                return sdt;
            }
        }
        catch (Throwable t)
        {
            core.logException(4, "API_VideoDisplayAccept", t);
        }
        return sdt;
    }

    /**
     * getVideoCodec
     */
    public final String getVideoCodec()
    {
        // The preference decides between H264 and H263 when no session is found; a session whose
        // payload maps to a non-empty codec name overrides it.
        String sdt = "H263";
        try
        {
            if(core == null)
                return sdt;

            if(core.videoCodecPreference > 1)
                sdt = "H264";
            else
                sdt = "H263";

            if(callManager == null)
                return sdt;

            CallSession ep = callManager.findSession(-1, 0, false);
            if(ep == null)
            {
                if(core.logLevel >= 5) log(5, "WARNING,apicall API_VideoGetCodec no ep ret "+sdt);
                return sdt;
            }
            String codec = core.codecNameForPayload(ep.getVideoPayload());
            if(codec.length()>0)
                sdt = codec;

            if(core.logLevel >= 5) log(5, "EVENT,apicall API_VideoGetCodec ret "+sdt);
        }
        catch (Throwable t)
        {
            core.logException(1, "API_VideoGetCodec", t);
        }
        return sdt;
    }

    /**
     * getVideoPayload
     */
    public final int getVideoPayload()
    {
        // 126 is returned only when core is null; otherwise the preferred codec's payload from
        // core is used unless the found session reports a positive payload.
        int sdt = 126;
        try
        {
            if(core == null)
                return sdt;

            if(core.videoCodecPreference > 1)
                sdt = core.h264Payload;
            else
                sdt = core.h263Payload;

            if(callManager == null)
                return sdt;

            CallSession ep = callManager.findSession(-1, 0, false);
            if(ep == null)
            {
                if(core.logLevel >= 5) log(5, "EVENT,apicall API_VideoGetPayload no ep ret "+sdt);
                return sdt;
            }
            int payload = ep.getVideoPayload();
            if(payload > 0)
                sdt = payload;

            if(core.logLevel >= 5) log(5, "EVENT,apicall API_VideoGetPayload ret "+sdt);
        }
        catch (Throwable t)
        {
            core.logException(1, "API_VideoGetPayload", t);
        }
        return sdt;
    }

    /**
     * getVideoContainer
     */
    public final String getVideoContainer()
    {
        String sdt = "3GP";
        try
        {
            if(core == null)
                return sdt;
            if(callManager == null)
                return sdt;

            CallSession ep = callManager.findSession(-1, 0, false);
            if(ep == null)
            {
                if(core.logLevel >= 5) log(5, "WARNING,apicall API_VideoGetCointainer no ep ret "+sdt);
                return sdt;
            }
            // The remote user agent is lowercased with SipCore.defaultLocale and searched for
            // either marker; a match selects MPEG, anything else (including no session) gives 3GP.
            if(ep.remoteInfo.userAgent.toLowerCase(SipCore.defaultLocale).indexOf("webphone")>=0 || ep.remoteInfo.userAgent.toLowerCase(SipCore.defaultLocale).indexOf("websipphone")>=0)
                sdt = "MPEG";
            else
                sdt = "3GP";

            log(5, "EVENT,apicall API_VideoGetCointainer ret "+sdt);
        }
        catch (Throwable t)
        {
            core.logException(1, "API_VideoGetCointainer", t);
        }
        return sdt;
    }

    /**
     * getVideoRTPAddrForPlayback
     */
    public final String getVideoRtpAddressForPlayback()
    {
        // The RTSP server is created on first use in mode 4; start() returns the port actually
        // used, which replaces the configured one (63100 if none was set).
        if(core.rtspServer == null)
        {
            try
            {
                if(core.logLevel >= 5) log(5, "EVENT, create new rtsp video server from get addr");
                core.rtspServer = new RtspServer2(core, null);
                core.rtspServer.mode = 4;
                if(core.rtspPort <=0)
                    core.rtspPort = 63100;
                core.rtspPort = core.rtspServer.start(core.rtspPort);

            }
            catch (Throwable t)
            {
                core.logException(4, "API_GetVideoRTPAddrForPlayback1", t);
                return "";
            }
        }
        // A port of 0 or less after start means no playback address can be offered, so an empty
        // string is returned.
        if(core.rtspPort <=0)
            return "";

        String sdt = "rtsp://"+core.formatAddress(core.getLocalAddress())+":"+SipCore.intToStr(core.rtspPort)+"/mizudroid"+SipCore.intToStr(SipCore.streamIndex)+"."+(getVideoContainer().equals("3GP") ? "3gp" : "mp4");

        log(5, "EVENT,apicall API_GetVideoRTPAddrForPlayback ret "+sdt);
        return sdt;
    }

    /**
     * sendVideoRTP
     */
    public final boolean sendVideoRtp(int call, byte[] data, int length)
    {
        boolean sdt = false;
        try
        {
            if(core == null)
                return sdt;
            if(callManager == null)
                return sdt;

            // The session is cached on core.videoSession and looked up again only when none is
            // cached or a positive call number names a different line, so call 0 or less reuses
            // whatever is cached.
            if((core.videoSession == null) || (call > 0 && core.videoSession.line != call))
            {
                core.videoSession = callManager.findSession(call, 0, false);
                if(core.videoSession == null)
                {
                    if(allowVibrate)
                    {
                        allowVibrate = false;
                        if(core.logLevel >= 7) log(7, "WARNING,apicall API_SendVideoRTP "+SipCore.intToStr(length)+" but no ep");
                    }
                    return sdt;
                }
            }
            if(allowRingtone)
            {
                allowRingtone = false;
                log(5, "EVENT,apicall API_SendVideoRTP "+SipCore.intToStr(length));
            }
            // Packets are sent with the local address and the fixed port 55555 as the source
            // arguments.
            core.videoSession.sendVideoRtp(core.getLocalAddress(), 55555, data, length);
            sdt = true;
        }
        catch (Throwable t)
        {
            core.logException(4, "API_SendVideoRTP", t);
        }
        return sdt;
    }


    /**
     * addvideo
     * @param line
     * The line
     * @param dir
     * direction, 1 or 2; other values fall back to 1
     * @param param
     * extra parameter queued with the command
     */
    public final boolean addVideo(int line, int dir, int param)
    {
        if(core == null)
            return false;

        try
        {
            if(core.logLevel >= 5) log(5, "EVENT,apicall API_AddVideo "+SipCore.intToStr(line));
            // Queuing requires apiAccessLevel 40 or more and video enabled; otherwise false is
            // returned and nothing is queued.
            if(SipCore.apiAccessLevel < 40)
            {
                log(1, "ERROR,api not allowed");
                return false;
            }
            if(!SipCore.isVideoEnabled())
            {
                log(1, "WARNING, video is not enabled1");
                return false;
            }
            core.videoRequested = true;
            core.lastUserActionTime = SipCore.now();

            // For example dir 0 or 3 becomes 1; only 1 and 2 pass through unchanged.
            if(dir<=0 || dir>2) //invalid or missing value falls back to 1
                dir = 1;

            EndpointInfo cmdEvent = new EndpointInfo();
            cmdEvent.command = "_ADDVIDEO_";
            cmdEvent.target = "-1";
            cmdEvent.param = SipCore.intToStr(param);
            cmdEvent.line = line;
            cmdEvent.direction = dir;
            cmdEvent.createTime = SipCore.now();

            if(pendingCalls == null)
                pendingCalls = Collections.synchronizedList(new LinkedList());
            synchronized(pendingCalls)
            {
                // When more than 300 commands are waiting the whole queue is dropped before
                // adding, so the list never holds more than 301 entries.
                if(pendingCalls.size() > 300)
                {
                    if(core.queueLogLevel > 4) log(5, "WARNING,too many calls pending b. clearing queue.");
                    pendingCalls.clear();
                }
                pendingCalls.add(cmdEvent);
            }
            return true;
        }
        catch (Throwable t)
        {
            core.logException(1, "API_AddVideo", t);
        }
        return false;
    }

    /**
     * Runs the same license, key and trial checks as startCallNow before touching any session.
     */
    private boolean addVideoNow(int line, int dir, int param)
    {
        try
        {
            if(core == null)
                return false;

            if(core.logLevel >= 5) log(5, "EVENT,apicall API_AddVideo_Now. line: "+SipCore.intToStr(line)+", type: "+SipCore.intToStr(dir)+", dir: "+SipCore.intToStr(param));

            afterStart();

            core.lastUserActionTime = SipCore.now();

            if(core.isLicenseBlocked())
            {
                core.showMessage(core.licenseBlockedText+" ("+SipCore.intToStr(core.licenseErrorCode)+")");
                return  false;
            }
            if(core.keyRequired && core.userKey.length()<2)
            {
                log(1, "ERROR, enter your key first");
                return false;
            }
            if(SipCore.licenseLevel > 2 && (SipCore.now() - core.trialStartTime) > 30*60*1000L*core.trialPeriodFactor())
            {
                core.showMessage(core.trialExpiredText+" ("+SipCore.intToStr(core.licenseErrorCode)+")");
                if(core.licenseErrorCode <= 0)
                    core.licenseErrorCode = 201;
                return false;
            }

            if(!SipCore.isVideoSupported())
            {
                return false;
            }

            if(callManager == null)
            {
                log(2, "WARNING,Not initialized");
                return false;
            }

            // Line resolution: a line of 0 or less uses defaultLine when that is positive; if no
            // session matches, findSessionByLine(-1, false) is tried before giving up.
            int targetline = line;
            if(defaultLine>0 && line <= 0)
                targetline = defaultLine;
            CallSession ep = callManager.findSessionByLine(targetline, false);
            if(ep == null)
            {
                log(2, "WARNING,No such line found "+SipCore.intToStr(line)+". checking the default");
                ep = callManager.findSessionByLine(-1, false);
                if(ep == null)
                {
                    log(2, "WARNING,No such line found "+SipCore.intToStr(line));
                    return false;
                }
            }
            // Video can be added only when the session state is from 9 up to, but not including,
            // 15.
            if(ep.state < 9 || ep.state >= 15)
            {
                log(2, "WARNING,ep line not in call "+SipCore.intToStr(line));
                return false;
            }

            SipCore.setVideoActive(true);
            core.videoRejected = false;
            core.videoAcceptTime = SipCore.now();
            core.videoRejectTime = 0;
            core.videoAccepted = true;

            core.videoAccepted = true;
            // A param of 2 or more also clears awaitingAnswer.
            if(param >= 2)
                awaitingAnswer = false;

            // The change reason is set on core before ep.addVideo so the session can read why
            // video changed.
            core.videoChangeReason = "api_addvideo";
            ep.addVideo(dir, param);
            return true;
        }
        catch (Throwable t)
        {
            core.logException(1, "API_Video_Now", t);
        }
        return false;
    }

    /**
     * stopvideo
     * @param line
     * The line
     * @param param
     * extra parameter queued with the command
     */
    public final boolean stopVideo(int line, int param)
    {
        try
        {
            // Unlike addVideo, no access level or video-enabled check is made; the command is
            // queued even when core is null.
            if(core != null)
            {
                if(core.logLevel >= 5) log(5, "EVENT,apicall API_StopVideo "+SipCore.intToStr(line));
                core.videoRequested = true;
                core.lastUserActionTime = SipCore.now();
            }

            EndpointInfo cmdEvent = new EndpointInfo();
            cmdEvent.command = "_STOPVIDEO_";
            cmdEvent.target = "-1";
            cmdEvent.param = SipCore.intToStr(param);
            cmdEvent.line = line;
            // Direction is always 1 for queued stop commands; param carries the caller's value.
            cmdEvent.direction = 1;
            cmdEvent.createTime = SipCore.now();

            if(pendingCalls == null)
                pendingCalls = Collections.synchronizedList(new LinkedList());
            synchronized(pendingCalls)
            {
                if(pendingCalls.size() > 300)
                {
                    if(core.queueLogLevel > 4) log(5, "WARNING,too many calls pending c. clearing queue.");
                    pendingCalls.clear();
                }
                pendingCalls.add(cmdEvent);
            }
            return true;
        }
        catch (Throwable t)
        {
            core.logException(1, "API_StopVideo", t);
        }
        return false;
    }

    private boolean stopVideoNow(int line, int dir)
    {
        try
        {
            if(core != null && core.logLevel >= 5) log(5, "EVENT,apicall API_StopVideo_Now. line: "+SipCore.intToStr(line)+", dir: "+SipCore.intToStr(dir));


            int targetline = line;
            if(defaultLine>0 && line <= 0)
                targetline = defaultLine;
            CallSession ep = callManager.findSessionByLine(targetline, false);
            if(ep == null)
            {
                log(3, "WARNING,No such line "+SipCore.intToStr(line)+" .checking the default");
                ep = callManager.findSessionByLine(-1, false);
                if(ep == null)
                {
                    log(3, "WARNING,No such line "+SipCore.intToStr(line));
                    return false;
                }
            }
            // Stopping is allowed from state 7, a wider range than addVideoNow's lower bound of 9.
            if(ep.state < 7 || ep.state >= 15)
            {
                log(3, "WARNING,ep line not in call "+SipCore.intToStr(line));
                return false;
            }

            // A direction of 2 or more also records the stop as a rejection, so the accept flags
            // on core are cleared.
            if(dir >= 2)
            {
                core.videoRejected = true;
                core.videoRejectTime = SipCore.now();
                core.videoAccepted = false;
                core.videoAcceptTime = 0;
            }

            core.videoChangeReason = "api_stopvideo";
            ep.stopVideo(dir, false, true);
            return true;
        }
        catch (Throwable t)
        {
            core.logException(1, "API_StopVideo_Now", t);
        }
        return false;
    }

    /**
     * Toggles the video of a line: stops it if it was switched on, else adds it.
     */
    private boolean switchVideoNow(int line)
    {
        try
        {
            if(core != null && core.logLevel >= 5) log(5, "EVENT,apicall API_SwitchVideo_Now "+SipCore.intToStr(line));


            int targetline = line;
            if(defaultLine>0 && line <= 0)
                targetline = defaultLine;
            CallSession ep = callManager.findSessionByLine(targetline, false);
            if(ep == null)
            {
                log(3, "WARNING,No such line "+SipCore.intToStr(line)+". checking the default");
                ep = callManager.findSessionByLine(-1, false);
                if(ep == null)
                {
                    log(3, "WARNING,No such line "+SipCore.intToStr(line));
                    return false;
                }
            }
            if(ep.state < 7 || ep.state >= 15)
            {
                log(3, "WARNING,ep line not in call "+SipCore.intToStr(line));
                return false;
            }

            CallSession cep = ep;
            // videoSwitched records the last toggle: when true video is stopped with direction 2,
            // otherwise it is added with direction 1 and param 2.
            if(cep.videoSwitched == true)
            {
                cep.videoSwitched = false;
                cep.core.videoChangeReason = "switch";
                cep.stopVideo(2, false, true);
            }
            else
            {
                cep.videoSwitched = true;
                cep.addVideo(1, 2);
            }
            return true;
        }
        catch (Throwable t)
        {
            core.logException(1, "API_SwitchVideo_Now", t);
        }
        return false;
    }

    /**
     * Hangup a line with the default reason message
     * @param line
     * the line to hang up
     */
    public final boolean hangup(int line)
    {
        return hangupWithReason(line, "User Hung Up (exB"+SipCore.intToStr(line)+")");
    }

    /**
     * Hangup an existing call with a reason message sent to the peer
     * @param line
     * the line to hang up
     * @param message
     * the reason message
     */
    public final boolean hangupWithReason(int line, String message)
    {
        try
        {
            if(core != null && core.logLevel >= 5) log(5, "EVENT,apicall API_Hangup "+SipCore.intToStr(line)+" "+message);

            if(callManager == null)
                return false;

            if(core == null)
                return false;

            // A missing or non-positive hangup timeout is set to 10 before the hangup state is
            // recorded.
            if(core.hangupTimeout <= 0)
                core.hangupTimeout = 10;
            core.userHungUp = true;
            core.callPhaseTime = 0;
            core.lastHangupTime = SipCore.now();

            // The user-hangup flags above are set even when there is no active call; only the
            // queued command is skipped, and false is returned.
            if(!callManager.hasActiveCall())
            {
                if(SipCore.quietNoCallLog)
                    log(5, "EVENT,No call in progress");
                else
                    log(2, "EVENT,No call in progress");
                return false;
            }

            if(message.length()<=0)
                message = "user hungup (exC)";
            setStatus("Hangup");
            core.callInfoText = "";
            core.callInfoExtra = "";
            core.callPhaseTime = 0;

            // While a transfer is past state 3 with a known transfer line, any requested line is
            // replaced by -2 so every line is hung up.
            if(core.transferState > 3 && core.transferLine > 0)
            {
                if(core.logLevel >= 5) log(5, "EVENT, will hangup all lines because transfer "+SipCore.intToStr(core.transferState)+" "+SipCore.intToStr(core.transferLine));
                line = -2;
            }

            if(line<=0 && line!=-2 && defaultLine>0)
            {
                if(core.logLevel >= 5) log(5, "EVENT, will hangup currently active line "+SipCore.intToStr(defaultLine));
                line = defaultLine;
            }

            awaitingAnswer = false;
            if(line == -2)
            {
                if(callManager != null)
                    callManager.queueCommand(12, null, line, message, "");
            }
            else
            {
                if(callManager != null)
                    callManager.queueCommand(4, null, line, message, "");
            }
            return true;
        }
        catch (Throwable t)
        {
            core.logException(1, "API_Hangup", t);
        }
        return false;
    }

    /**
     * getDisplayInfo
     */
    public final String getDisplayInfo()
    {
        if (core == null) return "";
        // Already received info is returned at once, as is the empty value when no request is
        // pending, the request is 1.5 s old or more, or the clock went backwards.
        if (core.displayInfo.length()>0) return core.displayInfo;
        if (core.displayInfoRequestTime == 0 || SipCore.now()-core.displayInfoRequestTime>=1500 || SipCore.now()-core.displayInfoRequestTime < 0) return core.displayInfo;
        long tt = SipCore.now();
        //wait maximum 1500ms for the displayinfo to arrive
        for (int i = 0; i < 150; i++)
        {
            // Polls every 10 ms for at most 150 rounds and 1500 ms, stopping early when info
            // arrives or the pending request is cleared.
            if (SipCore.now()-tt > 1500) break;
            if (core.displayInfo.length()>0) break;
            if (core.displayInfoRequestTime == 0) break;
            SipCore.sleep(10L); //sleep for 10 ms
        }
        return core.displayInfo;
    }

    /**
     * getPstxtValue
     * @param param
     * suffix of the "pstxt_" setting key
     */
    public final String getPstxtValue(String param)
    {
        if (core == null) return "";
        // Reads the setting named "pstxt_" followed by param, with an empty string as default.
        return core.getSetting("pstxt_"+param, "", true);
    }

}
