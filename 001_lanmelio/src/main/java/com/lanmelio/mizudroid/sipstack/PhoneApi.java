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
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;

import com.lanmelio.jvoip.SipStack;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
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

    /**
     * Fields from audioMode through lastMessage are written together by startPlaySound; echoCancel
     * is the flag that marks those staged parameters as pending.
     */    OwnerRef listener = null;
	/**
	 * Reported as the "standalone" value on the sysenv process line.
	 */
    public boolean started = false;
    /**
     * Guard for afterStart. It is set before any work, so the body runs at most once per instance
     * even if a later step throws.
     */
    // ===== config
    public boolean enabled3 = false;
    /**
     * Current server, username and password; setCredentialsIntern compares new values against
     * these to decide whether old endpoints must be removed.
     */
    public String server = "";       // SIP server domain
    /**
     * Filled from the stored "lastusername" during init, and replaced by SipCore.presetUsername
     * when that preset is non-empty.
     */
    /**
     * Public and mutable; startCallNow fills it with core.getDefaultUsername() when no label, auth
     * user name or global username is set and the target looks like a user@host address.
     */
    public String label = "";        // username
	/**
	 * Cleared by setCredentialsMD5 whenever a password hash is supplied, so that connect and
	 * startCall rely on core.passwordHash instead.
	 */
    String password = "";
    /**
     * Filled from the stored "lastcallto" during init. It is the lowest-priority default in the
     * callto/destination/to chain that picks the dial target.
     */
	/**
	 * Call target checked by startCall; an '@', '.' or ':' in it lets a call proceed without a
	 * configured server or username.
	 */
    /**
     * Fallback target: startCallNow dials it when the given number is empty, both before and after
     * normalization.
     */
  public String defaultTarget = "";
    public String authUserName = "";
    String authName = "";
    /**
     * Android context that MediaPlayer.create needs in playSound; it must be set before any direct
     * or fallback playback, or create cannot build a player.
     */
    Context context = null;
    /**
     * Passed to the SipCore constructor when setParameter first creates core.
     */
    SipStack sipStack = null;
    public String phoneNumber = "";
    public String contact = "";
    public int retryCount2 = 0;
    public String userAgent = "";
    public String proxyAddress = "";
    public String authNonce = "";
    public int proxyPort = 0;        // server (outbound proxy) port number
    public String statusText = "";
    public String callerId2 = "";
    public String authRealm3 = "";
    public String authNonce2 = "";
    public String authOpaque2 = "";
    public String authQop = "";
    public String authRealm4 = "";
    public String authNonce3 = "";
    public long elapsedMillis = 0L;
    /**
     * Read by setCodec. The exact value voipco, in any case, is replaced by a longer host form.
     * Any value containing voipco.example changes the static server and G.729 settings in
     * setCodec.
     */
    public String audioCodec = "";
    public String authRealm = "";
    /**
     * Set back to 0 by registerAsync whenever a new server or proxy is applied.
     */
    public int callState = 0;
    public String authScheme = "";
    public String authOpaque = "";
    public int authAlgorithm = 0;
    public long startTime = 0L;
    public boolean enabled = true;
    int counter = 0;
    /**
     * Stays null until init creates a SipCore and assigns it here. The outermost catch logs
     * through this field, so it must be set before onInit fails there.
     */
	/**
	 * Null until initializeApi, getProtocolVersion, echo or setParameters creates it; getAddress
	 * and getParameter return "" while it is null.
	 */
    /**
     * Created lazily by setParameter; while null, almost every other method returns at once with
     * its failure value.
     */
	/**
	 * Shared protocol state that nearly every method reads and writes; while it is null most
	 * methods return "", false or -1 without logging anything.
	 */
    /**
     * Shared engine state that every method reads and mutates; all methods return false, "" or
     * null when it is null.
     */
    /**
     * Dereferenced without a null check by applyVideoMode, once video is supported, and by the
     * codec methods, unless their list is empty or a sentinel word.
     */
    /**
     * Must be assigned before setCodec runs. setCodec reads parameters, CPU speed and network type
     * from it and writes every use* codec level on it.
     */
    /**
     * Every priority read and write goes to this instance, so it must be set before setPrefCodec
     * is called.
     */
	public SipCore core=null;    //current sip stack
	public int retryCount = 0;
    int counter2 = 0;
    /**
     * Cleared whenever a registration starts; while false, apiStart may treat a recent attempt as
     * still running (diag -5).
     */
    boolean connected = false;
    boolean echoEnabled = false;
    public String authUser = "";
    public String authRealm2 = "";
    public String domain = "";
    public long lastActivity = 0L;
    public boolean busy = false;
    public long lastActionTime = 0L;
    public long lastCheckTime = 0;
    /**
     * Line number passed to the call manager with the unregister command (16) and the follow-up
     * command 18 in unregister.
     */
	/**
	 * Line used when a caller passes a line of zero or less, if this value is positive; getSession
	 * lookups below use the expression (defaultLine>0 && lineN<=0) ? defaultLine : lineN.
	 */
	/**
	 * Currently selected line, starting at 1; any method given a line of 0 or less uses it while
	 * it is positive, and setLine and setLineEx change it.
	 */
    /**
     * Line used when a caller passes a line of 0 or less; startCallNow updates it when a valid
     * different line is dialed, and hangup and the video methods fall back to it.
     */
	/**
	 * Replaces endpoint arguments of 0 or below, except -2, in the display, accept, forward and
	 * reject calls; a value of 0 or below disables that mapping, so the raw argument is passed on.
	 */
    /**
     * Fallback line. Every method except isPeerMizu and the state getters (which do it inline)
     * keeps a positive line or -2 (all lines) and replaces any other value with this one. For
     * example, 0 or -1 becomes 1. If this is 0 or less, the caller's value passes through
     * unchanged.
     */
	/**
	 * Line used when a caller passes 0 or below. The value -2 is left alone, and the substitution
	 * only happens while defaultLine is positive.
	 */
	/**
	 * Line used when a caller passes a line of 0 or below, other than -2, to the status,
	 * caller-id, details and volume calls.
	 */
    /**
     * Fallback line number: playSound uses it when the caller passes a line of zero or less, and
     * transferCall always searches this line.
     */
    public int defaultLine = 1;
    public int[] codecIds;
    /**
     * transferCall stores the normalized transfer target here and copies it into core.lastTarget
     * and the session's quickTransferTarget.
     */
    /**
     * Used by transferCall as the transfer target text, trimmed and copied into
     * core.transferTarget before the transfer starts.
     */
    String codecName = "";
    String lastCodec = "";
    boolean audioOpenRequested = false;
    public boolean apiStarted = false;
    /**
     * Read by apiStart: when true and diag is positive, registration is marked active at once
     * (state 2); otherwise it is only marked requested (state 1). Reset to false on every reInit.
     */
    boolean autoRegister = false;
    public boolean autoDial = false;
    public boolean enabled2 = false;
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
	/**
	 * Created lazily by placeCall as a synchronized LinkedList of EndpointInfo; stays null until
	 * the first call is queued.
	 */
    /**
     * Created lazily as a synchronized LinkedList of EndpointInfo commands; writers also lock on
     * the list itself so the size check, clear and add happen as one step.
     */
  /**
   * Queue of EndpointInfo entries guarded by locking the list itself; the tick reads remotePort as
   * the local port, localPort as the code, and parses label and code as numbers.
   */

    /**
     * Cleared and set to null by stop(), so any later code must allow for a null list.
     */    public List pendingCalls = null;
  /**
   * -9 means no event; the tick forwards any value above -5 to switchVideoNow and then resets it
   * to -9.
   */
    int lastEvent = -9;
    int lastLine = -1;
    public boolean pendingPause = false;
    public long lastActivity2 = 0;
    public int apiCallCount = 0;
    /**
     * Time of the last call-duration log line; zero means none yet, which lets the first finished
     * call log at once.
     */
    long lastDurationLogTime = 0;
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
    /**
     * When true, afterStart sends one capability request and clears the flag first, so the request
     * is not repeated.
     */
    public boolean apiReady = false;
    /**
     * When true, afterStart sends one NAT keepalive and clears the flag first.
     */
    public boolean conferencePending = false;
    public boolean active = false;
    /**
     * A value of 1 means registration is expected. afterStart resets it to 0, and mirrors that
     * into core.registerMode, when the server or the user name is missing.
     */
    public int audioSource = 0;
    public boolean autoAnswer = false;
    /**
     * Decided in the first half of afterStart and read in the second half to choose whether the
     * NAT check thread starts. It is cleared again when the thread is launched.
     */
    public boolean needNatCheck = false;
    /**
     * Cleared on every call start and hangup, and by addVideoNow when param is 2 or more.
     */
    public boolean awaitingAnswer = false;
    /**
     * Set to true by transferCall when a quick transfer or an interconnect starts; no method shown
     * here sets it back to false.
     */
    public boolean audioFailure = false;
    public List eventList = null;
    public CallSession poller = null;
	/**
	 * Must be set before sendSip can queue anything. The lookup methods skip the session search
	 * when it is null and use core's data instead.
	 */
	/**
	 * Receives the command codes; the call-control methods return false and the lookups return an
	 * error string or -1 while it is null.
	 */
    /**
     * Receives the queued presence and BLF actions; when it is null those methods update core's
     * lists but post nothing.
     */
    public CallManager callManager = null;
    WpApiServer audioSink = null;
    int ringCount = 0;
    int busyCount = 0;
    /**
     * Cleared to an empty string at the end of every completed init. Being static, the reset
     * affects every instance in the same classloader.
     */
    /**
     * Overwritten with commandLine each time apiStart resets state.
     */
    static String cacheDir = "";
	/**
	 * Static, so every instance shares it. It is printed only when non-empty.
	 */
    static String commandLine = "";
    public boolean alertEnabled = false;
    Locale locale = null;
    /**
     * Guards onInit. It is set before any work starts, so a second call returns at once even if
     * the first call failed midway.
     */
    boolean initStarted = false;
    /**
     * Set by onInit when this phone is counted in SipCore.instanceCount, so it is counted once.
     */
    boolean instanceCounted = false;
    boolean apiStarted2 = false;
    public String logFile = "";
    /**
     * Makes initAndStart call resetEndpoints only on its first run. resetEndpoints also sets it
     * itself.
     */
    boolean configured = false;
    /**
     * Records the place value of the first startSipStack call, and only while it is still zero or
     * below.
     */
    int failureCount = 0;
    /**
     * Re-entry guard for startSipStack. While true, further calls return at once.
     */
    boolean checking = false;
    long lastProxyTime = 0L;
	/**
	 * Set by setParameters once a non-empty block reaches parsing, and cleared again by connect.
	 */
    boolean apiCalled = false;
	/**
	 * Holds the last passwordMD5 given to setCredentialsMD5; a mismatch with authRealm2 is one of
	 * the triggers for removing old endpoints.
	 */
    String boundSecret = "";
    /**
     * Counts httpKeepAlive calls and is only used in the log line.
     */
    int keepAliveCount = 0;
    boolean hasUpdate = false;
    long lastCheckTime2 = 0L;
    /**
     * Created at most once; apiStart starts a thread only while this is null.
     */
    PhoneMainThread mainThread = null;
    /**
     * Set to the current time whenever startCallNow begins placing a call.
     */
    long startTime2 = 0;
    public static boolean apiBusy2 = false;
    public static boolean resetRequested = false; // an API_Reset event was requested
    /**
     * Set to true on entry to apiStart.
     */
	/**
	 * Static, so shared by all instances; placeCall uses it to run apiStart(false) only on the
	 * first call after it is false.
	 */
	/**
	 * Static, so it is shared by every instance. sendChat and startChat set it before calling
	 * apiStart(false), so apiStart runs only on the first such call. Nothing in this class sets it
	 * back to false.
	 */
    public static boolean apiBusy = false;
    /**
     * Raised to 1 before a restart or exit when it is 0 or below, and set back to 0 by apiStart.
     */
    public static int apiStep = 0; // last api function step
    /**
     * sendVideoRtp uses this as a one-shot flag: the first time no session is found it logs a
     * warning and clears it, so later misses stay silent.
     */
    boolean allowVibrate = true;
    /**
     * sendVideoRtp uses this as a one-shot flag so only the first successful send is logged.
     */
    boolean allowRingtone = true;
    /**
     * Cleared at the start of every voiceRecord call. It is set, together with activeCall, only
     * when a stop request arrives while a call is active.
     */
    boolean pendingReinvite = false;
    CallSession activeCall = null;
    long lastStatusTime = 0L;
    String statusMessage = "";
  /**
   * Time the voicemail notice was last shown, used to limit it to once per hour.
   */
    long lastMessageTime = 0L;
    String proxyUser = "";
	/**
	 * Counts setAudioDevice calls that pass validation; together with fallbackUri it decides when
	 * a repeated identical request may be skipped.
	 */
    int proxyCredential = 0;
	/**
	 * Key of the last applied audio device request, in the form name_dev_mode.
	 */
    String fallbackUri = "";
	/**
	 * Time of the last blocked or missing-key message from poll or pollSync, used to send that
	 * message at most once per 5000 ms.
	 */
    long lastPollTime = 0L;
    long lastAutoCallTime = 0L;
    boolean needsRestart = false;
    boolean pendingRestart = false;

    /**
     * Set true by any positive direction in controlRingtone, and false by stopRingtone or
     * direction 0 or below.
     */
    /**
     * Set true whenever a start request passes the early filters in either ring method, and false
     * on any other request.
     */
    /**
     * Set or cleared by playSound only when it is called with a positive ring count, according to
     * whether the action starts or stops playback.
     */
    boolean ringing=false;  //ringing state    
    /**
     * Static, so every PhoneApi instance shares one tone generator.
     */
    /**
     * Static, so one tone is shared by every instance; playRingToneOut always stops and releases
     * it before creating the next one.
     */
    static ToneGenerator toneGenerator = null;
    Ringtone ringtone = null;
    RingtoneManager ringtoneManager = null;
    Vibrator vibrator = null;
    /**
     * Shared by playRingToneIn, playFile and playSound; each releases the current player before
     * creating its own, so only one plays at a time.
     */
    MediaPlayer mediaPlayer = null;
    /**
     * SipCore.now() value of the last apiMightStop call, 0 until the first one; used to throttle
     * resetStack.
     */
    long lastMightStopTime = 0L;
    int audioState = 0;
    /**
     * Progress level. startStack raises it to at least 3, and afterStart raises it to 4 when no
     * call manager exists. A value of 6 or more makes afterStart stop after each network step.
     */
    /**
     * The unregister wait loop runs only while this is below 10; apiStart resets it to 0.
     */
    /**
     * Compared in waitFor and apiStop: values below 7 are raised to 7, 8 is set while waitFor's
     * forced stop runs, and anything above 10 makes waitFor succeed.
     */

    /**
     * stop() moves this to 9 at entry and to 10 near the end; any value of 9 or more makes a later
     * stop() return at once.
     */    int moduleStatus = 0;
    /**
     * Up to four players may run at once; every start or stop in playSound terminates and nulls
     * the relevant ones first, so the same device is never driven twice.
     */
    public AudioPlayer primaryPlayer = null;
    public AudioPlayer errorListener = null;
    public AudioPlayer callListener = null;
    public AudioPlayer eventSink = null;
    String cachedKey = "";

    /**
     * True until playSoundBuff logs its first "playsound init" line, so that line is logged once
     * unless logLevel is 6 or higher.
     */    boolean canSave = true;

    /**
     * Debug capture of mode-1 stream bytes; allocated once by playSoundBuff and written out by
     * saveDebugStream, with debugStreamLength as its fill count.
     */    public byte[] certificate = null;
    public int debugStreamLength = 0;

    /**
     * Time of the last "voice playback buff" log, used to throttle those logs to one every six
     * seconds.
     */    long lastLogTime = 0L;
    // ===== phone state
    /**
     * Holds the last status text sent by setStatus, which uses it to drop repeats.
     */
    String browserSessionId = "";
  /**
   * Used as the time of the last getVadStats sample; 0 forces a sample on the next speaking tick.
   */
    long lastAuthTime = 0L;
    /**
     * Timestamp set once by getVadStats when the call is first seen unmuted and not on hold; zero
     * means not yet set, which blocks the no-audio warning.
     */
  /**
   * These four fields are put back to their initial values once a quality check is enabled and the
   * call is no longer speaking.
   */
    long expiresAt=0;
    /**
     * Time of the last no-audio warning; warnings are at least 60000 ms apart.
     */
    long nonceTime=0;
    /**
     * Incremented on each getVadStats call that passes the early checks; the no-audio warning
     * needs more than 3.
     */
    long lastMuteWarning=0;
    /**
     * State of the VAD silence check in getVadStats: 1 initially, 2 once the local average has
     * changed, 0 when it stayed the same with local VAD on, -1 after a warning; only 0 and 1 are
     * still evaluated.
     */
    int ringMode = 1;
    /**
     * First local VAD average seen by getVadStats; -1 until set, and it is not updated afterwards.
     */
    long lastSeq=-1;
  /**
   * Latch that makes the first-tick log line appear once.
   */
    boolean closed = false;
    long lastRecvTime = 0L;
    public int sendCount = 0;
    public long sendBytes = 0L;
    /**
     * Not read or written anywhere in onInit.
     */
    boolean startup = false;

    public AudioPlayer player = null;
    public String fromUser = "";
    public String extension = "";
    boolean stackPaused = false;
    public String phoneLabel = "";
    public String phoneStatus = "";
	public String contactUri = "";
	public long lastTimestamp = 0L;
	boolean stopping = false;
	public String errorText = "";
	public String eventText = "";
	long lastProxyTime2 = 0L;
    public int contactPort=0;
    public String proxy="";
    public String proxyAddress2="";
    public String proxyHost2="";
    public int proxyPort2=0;
    public String displayName="";
    /**
     * serverAddress and proxyHost are joined as "serverAddress_proxyHost" by setCredentialsIntern
     * to detect whether the resolved target changed.
     */
    public String serverAddress="";
    public int serverPort=0;
    public String proxyHost="";
    boolean apiInitialized=false;
    /**
     * True from setCredentials until setCredentialsIntern consumes the stored values.
     */
    public boolean credentialsPending=false;
    boolean startPending=false;
    boolean stopPending=false;
    /**
     * setCredentials always resets this to empty; when non-empty in setCredentialsIntern it also
     * forces the proxy fields to be cleared.
     */
    public String pendingAddress="";
    /**
     * Only overwritten by non-empty arguments, so an empty argument keeps the value staged
     * earlier; registerAsync empties it after reading it.
     */
    public String pendingServer="";
    public String pendingUsername="";
    String pendingAuthUserName="";
    String pendingDisplayName="";
    boolean parametersSet=false;
    public String resultText = "";
    public String statusLine = "";
    String paramText = "";
    String extraText = "";
    public String infoText = "";
    String noteText = "";
    public String labelText = "";
    public String messageText = "";
    public int index = 0;
    public String detailText = "";
    public String lastText = "";
    public String keyText = "";
    boolean pending = false;
    public String prefixText = "";
    public String suffixText = "";
    public String titleText = "";
    boolean waiting = false;
    public long timestamp = 0L;
    boolean closing = false;
    int stateCode = 0;
    boolean paused = false;
    boolean locked = false;
    public boolean autoMode = false;
    int attempts = 0;
    String displayNameResolved = "";
    public String authRealmOverride = "";
    public String authNonceOverride = "";
    public String authOpaqueOverride = "";
    /**
     * Copied into apiStart's callCount before a restart and reset to 0 afterwards; while it is 2
     * or more, apiStart starts no new main thread.
     */
    int restartCount = 0;
    boolean networkReady = false;
    boolean restartPending = false;
    public String extraAuthUser = "";
    public String extraAuthRealm = "";
    public String extraAuthDomain = "";
    String pendingCommand = "";
    String pendingResult = "";
    /**
     * Set by registerAccount, by registerWithOptions when it defers, and by apiStart when
     * auto-registering; cleared by registerAsync and cleanCredentials.
     */
    boolean registerPending = false;
    boolean autoCall = false;

    // register parameters waiting for the next registerAsync()
    public String pendingProxy = "";
    String pendingAuthUser = "";

    public String extraInfo = "";
    public boolean playerOpen = false;
    public int registerState = 0;    // 0 no, 1 requested, 2 yes
    /**
     * Set only at the very end of a registerAsync that passed every check.
     */
    public boolean registerIssued = false;
    /**
     * Time of the previous apiStart. A gap of more than 10000 ms lets apiStart downgrade a
     * registered state to requested.
     */
    long lastStartTime = 0L;
    /**
     * While true, cleanCredentials returns without clearing anything; apiStart sets it back to
     * false on reset.
     */
    public static boolean credentialsLocked = false;
	public boolean initialized = false;
	public boolean running = false;
	public String sipUri = "";
	public String lastDialed = "";
	public String lastStatus = "";
	int selectedLine = -1;
	String pendingTarget = "";
	boolean autoAccept = false;
    public int users = 0;
    public String onHoldCall = "";
    public int port = 0;
    public long transport = 0L;
    public boolean registered = true;
    int props = 0;
    boolean echo = false;
    public String userId = "";
    public String encryptedPassword = "";
    public String digestHash = "";
    public long timer2 = 0L;
    boolean auth = false;
    boolean busyRejected = false;
    public String speedDial = "";
    public String busyLabel = "";
    public String note="";
    public String caption = "";
    public String details = "";
    String extra = "";
    boolean flag = false;
    int level = 0;

	boolean isActive = false;

	public boolean isReady = false;
  public int lineCount = 0;
  public String realm = "";
  public String transportName = "";
  public long logResetTime = 0L;
  boolean logOpen = false;
  boolean soundQueued = false;
  /**
   * This field and the eight after it are not used: the arguments replayed into playSound on the
   * tick after echoCancel is set are the fields from audioMode through autoOpen.
   */
  int lastLocalPort = 1;
  String sharePath = "";
  int lastCode = 0;
  boolean gCanvasMode = false;
  boolean mediaUpdateFlag = false;
  boolean mediaUpdateFlag2 = false;
  int lastLocalFileLength = -1;
  String lastTechCode = "";
  boolean lastLocalPortEx = false;
  public String version = "";
  public String lastRegisterError = "";
  public String lastCallId = "";
  public boolean natKeepAlivePending = false;
  public boolean autoStart = false;
  public List messageQueue = null;
  static String startArgs = "";
  boolean ringtoneRequested = false;
  long lastCheck = 0L;
  String lastNumbers = "";
  public int stage = 0;
  public long stageTime = 0L;

    String text = "";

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
            if (core.contacts.isEmpty()) Contact.loadAll(core);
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

/*
 * Runs the one-time startup of a phone object. It builds a SettingsLoader around this object and
 * its core, creates and attaches a SipCore core if there is none, and then reads dozens of named
 * settings into the core, static SipCore flags and the loader's phone in a fixed order. That
 * order covers logging, platform ports, network, servers, provisioning, credentials and
 * destination. Each stage sits in its own try/catch, so a failure is logged under its own tag and
 * the later stages still run. The core's ready flag is false during init and is set true only at
 * the end.
 */

    // Startup sequence: creates the core, then loads and applies the settings. Runs only once.
    final void onInit()
    {
        try
        {
            if (initStarted)
            {
                return;
            }
            initStarted = true;

            // The loader is the context for every later stage. The stages reach the phone and core
            // through it (mod.stack, mod.config), not through this object's fields.
            SettingsLoader mod = new SettingsLoader(this, core);
            try
            {
                // A second guard on the loader's own flag. The loader's loaded flag is checked and
                // set before any stage runs.
                if (mod.loaded)
                {
                    return;
                }
                mod.loaded = true;
                if (mod.config != null)
                {
                    // Marks the core as not ready while its settings change. It is set back to
                    // true only near the end of onInit.
                    mod.config.ready = false;
                }
            }
            catch (Throwable e)
            {
                mod.config.logException(5, "phone.OnInitInnn000", e);
            }
            // Only logs a warning. Init goes on even when a maintenance thread already exists.
            if (mod.stack != null && mod.stack.mainThread != null)
            {
                mod.stack.log(3, "EVENT, (warn) maint thread is not null on init a");
            }

            try
            {
                SettingsLoader loaderCopy = mod;
                // Common init runs only when moduleStatus is 0 or less, or 10 or more. It sets the
                // state to 1 here, and the end of init sets it to 2, so this block is skipped
                // while a previous init is still marked in progress or finished. For example, with
                // moduleStatus 2 the block does not run.
                if (mod.stack.moduleStatus <= 0 || loaderCopy.stack.moduleStatus >= 10)
                {
                    loaderCopy.stack.moduleStatus = 1;
                    try
                    {
                        // A core that already exists is reused. Only a missing core is built,
                        // stored on the phone, and attached to it, so both sides point at the same
                        // instance.
                        if (loaderCopy.config == null)
                        {
                            loaderCopy.config = new SipCore(loaderCopy.stack.context, loaderCopy.stack.sipStack);
                            loaderCopy.stack.core = loaderCopy.config;
                            loaderCopy.config.attach(loaderCopy.stack);
                            loaderCopy.stack.log(4, "EVENT,common initialized1");
                        }
                    }
                    catch (Throwable e)
                    {
                        SipCore.logFatal("ERROR: err424", e);
                    }
                    loaderCopy.config.checkpoint("wmaininit");
                    loaderCopy.stack.log(5, "EVENT,on init");

                    try
                    {
                        // The default locale is captured only the first time. A later init keeps
                        // the locale that was saved first.
                        if (loaderCopy.stack.locale == null)
                        {
                            loaderCopy.stack.locale = Locale.getDefault();
                        }
                        if (!SipCore.isMobile)
                        {
                            boolean macMode = SipCore.macServiceMode;
                        }
                    }
                    catch (Throwable e)
                    {
                        loaderCopy.config.logException(5, "phone.setlocaledef", e);
                    }

                    try
                    {
                        // Makes a six-slot codec id array and zeroes slots 1 to 4. Slots 0 and 5
                        // keep Java's default of zero.
                        loaderCopy.stack.codecIds = new int[6];
                        for (int i = 1; i <= 4; i++)
                        {
                            loaderCopy.stack.codecIds[i] = 0;
                        }
                    }
                    catch (Throwable e)
                    {
                    }
                    loaderCopy.config.commonInitialized = true;
                }
            }
            catch (Throwable e)
            {
                mod.config.logException(5, "phone.OnInitInnn1", e);
            }

            try
            {
                SettingsLoader loaderCopy = mod;
                // A negative handleexceptions value is raised to 1 just below. For example, -1
                // from settings becomes 1.
                SipCore.handleExceptions = mod.config.getIntSetting("handleexceptions", SipCore.handleExceptions);
                // The assignment stores the setting, and the comparison tests it. The system
                // property setter runs only when the stored value is 0.
                if ((SipCore.changeSystemSettings = loaderCopy.config.getIntSetting("changesystemsettings", SipCore.changeSystemSettings)) == 0)
                {
                    SipCore.setSystemPropertiesF();
                }
                if (SipCore.handleExceptions < 0)
                {
                    SipCore.handleExceptions = 1;
                }

                loaderCopy.config.singleInstance = loaderCopy.config.getBoolSetting("singleinstance", loaderCopy.config.singleInstance);
                loaderCopy.config.autoConfigSave = loaderCopy.config.getIntSetting("autocfgsave", loaderCopy.config.autoConfigSave);
                // A reset can be requested directly through "resetsettings", or forced by a config
                // version change. Either way it runs only when autoConfigSave is positive.
                boolean resetCfg = SipCore.parseBool(loaderCopy.config.getSetting("resetsettings", "", true), false);
                SipCore.configVersion = loaderCopy.config.getIntSetting("configversion", SipCore.configVersion);
                // Compares the stored previous config version with the current one. For example,
                // stored 3 and current 4 force a reset when 4 is above 0, then save 4 so the next
                // start does not reset again.
                if ((SipCore.prevConfigVersion = loaderCopy.config.getIntSetting("prevconfigversion", SipCore.prevConfigVersion)) != SipCore.configVersion)
                {
                    if (SipCore.configVersion > 0)
                    {
                        resetCfg = true;
                    }
                    loaderCopy.config.saveIntSetting("prevconfigversion", SipCore.configVersion);
                }
                if (resetCfg && loaderCopy.config.autoConfigSave > 0)
                {
                    loaderCopy.config.resetSettings(true, true);
                }

                String cfgfile;
                // A non-empty config file name replaces the current one. The extended name
                // defaults to a value derived from it, so setting only "configfilename" still
                // gives both names.
                if ((cfgfile = loaderCopy.config.normalizePath(loaderCopy.config.getSetting("configfilename", "", true))).length() > 0)
                {
                    loaderCopy.config.configFileName = cfgfile;
                    loaderCopy.config.configFileNameEx = loaderCopy.config.normalizePath(loaderCopy.config.getSetting("configfilenameex", SipCore.deriveConfigName(cfgfile), true));
                }

                SipCore.passPhrase = loaderCopy.config.getSetting("passPhrase", SipCore.passPhrase, true);

                String userDir;
                // An empty result leaves the existing user directory untouched. A non-empty one
                // replaces both the plain and the effective directory.
                if ((userDir = loaderCopy.config.normalizePath(loaderCopy.config.resolvePath(loaderCopy.config.getSetting("userdirectory", loaderCopy.config.userDirectory, true)))).length() > 0)
                {
                    loaderCopy.config.userDirectory = userDir;
                    loaderCopy.config.effectiveUserDirectory = userDir;
                }
                loaderCopy.config.shortUserDirectory = loaderCopy.config.normalizePath(loaderCopy.config.resolvePath(loaderCopy.config.getSetting("shortuserdirectory", loaderCopy.config.shortUserDirectory, true)));
                // Storage and log directories are resolved and normalized first, then created only
                // when the resulting path is non-empty.
                loaderCopy.config.storageDir = loaderCopy.config.normalizePath(loaderCopy.config.resolvePath(loaderCopy.config.getSetting("storagedir", loaderCopy.config.storageDir, true)));
                if (loaderCopy.config.storageDir.length() > 0)
                {
                    loaderCopy.config.createDirectory(loaderCopy.config.storageDir);
                }
                loaderCopy.config.logPath = loaderCopy.config.normalizePath(loaderCopy.config.resolvePath(loaderCopy.config.getSetting("logpath", loaderCopy.config.logPath, true)));
                if (loaderCopy.config.logPath.length() > 0)
                {
                    loaderCopy.config.createDirectory(loaderCopy.config.logPath);
                }

                try
                {
                    SipCore.canOpenLogView = SipCore.parseBool(loaderCopy.config.getSetting("canopenlogview", "", true), SipCore.canOpenLogView);
                    SipCore.maxLogLevel = loaderCopy.config.getIntSetting("maxloglevel", SipCore.maxLogLevel);
                    SipCore.minLogLevel = loaderCopy.config.getIntSetting("minloglevel", SipCore.minLogLevel);
                    loaderCopy.config.logLevel = loaderCopy.config.getIntSetting("loglevel", loaderCopy.config.logLevel);
                    SipCore.useLoggerThread = loaderCopy.config.getIntSetting("useloggerthread", SipCore.useLoggerThread);
                    loaderCopy.config.logPolling = loaderCopy.config.getIntSetting("logpolling", loaderCopy.config.logPolling);
                    // Applies the log levels just read, so later log calls in init use the
                    // configured limits.
                    loaderCopy.config.applyLogSettings();
                    SipCore.extClockDiff = loaderCopy.config.getLongSetting("extclockdiff", SipCore.extClockDiff);
                    SipCore.fromExe = loaderCopy.config.getBoolSetting("fromexe", SipCore.fromExe);

                    // the platform decides which wpapi ports are used
                    String plat;
                    // The platform name is lowercased and trimmed before matching. An empty
                    // setting leaves SipCore.platform and the platform flags as they were.
                    if ((plat = loaderCopy.config.getSetting("platform", "", true).toLowerCase(SipCore.lowerLocale).trim()).length() > 0)
                    {
                        SipCore.platform = plat;
                        if (plat.equals("web"))
                        {
                            SipCore.webPlatform = true;
                            SipCore.desktopPlatform = false;
                        }
                        else if (plat.equals("desktop") || plat.equals("windesktop") || plat.equals("winservice") || plat.equals("linmacservice") || plat.equals("macservice") || plat.equals("linservice") || plat.equals("linwinservice"))
                        {
                            SipCore.webPlatform = false;
                            SipCore.desktopPlatform = true;
                        }
                        if (plat.equals("winservice"))
                        {
                            SipCore.winService = true;
                        }
                        // All four combined Linux/Mac service names set both the winService and
                        // macLinService flags. The winService name sets only the first.
                        if (plat.equals("linmacservice") || plat.equals("macservice") || plat.equals("linservice") || plat.equals("linwinservice"))
                        {
                            SipCore.winService = true;
                            SipCore.macLinService = true;
                        }
                        if (plat.equals("winsdk"))
                        {
                            SipCore.winService = true;
                            SipCore.winSdk = true;
                        }
                    }

                    // The port cascade is checked in a fixed order: macLinService, then
                    // macServiceMode, winSdk, winService, desktop, and last web. Only the first
                    // matching branch assigns ports. For example, the "winsdk" platform sets
                    // winSdk and winService, but the winSdk branch comes first, so ports
                    // 18622/18622/18621 are used and the wpApi timeout becomes 0.
                    if (SipCore.macLinService)
                    {
                        SipCore.winService = true;
                        loaderCopy.config.enableWpApi();
                        loaderCopy.stack.log(5, "EVENT, wpapiconnectport set to i1 " + SipCore.intToString(loaderCopy.config.wpApiPortC));
                    }
                    else if (SipCore.macServiceMode)
                    {
                        loaderCopy.config.wpApiPortA = 0;
                        loaderCopy.config.wpApiPortB = 19422;
                        loaderCopy.config.wpApiPortC = 19421;
                        // Within mac service mode, a Linux/Mac service platform name also turns on
                        // the service flags and enables wpApi. Any other name keeps only the fixed
                        // ports set above.
                        if (!plat.equals("linmacservice") && !plat.equals("macservice") && !plat.equals("linservice") && !plat.equals("winlinservice") && !plat.equals("linwinservice"))
                        {
                            loaderCopy.stack.log(5, "EVENT, wpapiconnectport set to m1 " + SipCore.intToString(loaderCopy.config.wpApiPortC));
                        }
                        else
                        {
                            SipCore.winService = true;
                            SipCore.macLinService = true;
                            loaderCopy.config.enableWpApi();
                            loaderCopy.stack.log(5, "EVENT, wpapiconnectport set to m2 " + SipCore.intToString(loaderCopy.config.wpApiPortC));
                        }
                    }
                    else if (SipCore.winSdk)
                    {
                        loaderCopy.config.wpApiPortA = 18622;
                        loaderCopy.config.wpApiPortB = 18622;
                        loaderCopy.config.wpApiPortC = 18621;
                        loaderCopy.stack.log(5, "EVENT, wpapiconnectport set to na " + SipCore.intToString(loaderCopy.config.wpApiPortC));
                        loaderCopy.config.wpApiTimeout = 0;
                    }
                    else if (SipCore.winService)
                    {
                        loaderCopy.config.wpApiPortA = 18522;
                        loaderCopy.config.wpApiPortB = 18522;
                        loaderCopy.config.wpApiPortC = 18521;
                        // The same platform-name test as the mac branch. Among the service names,
                        // only "winlinservice" can reach this test, because the other four already
                        // set macLinService and take the first branch.
                        if (!plat.equals("linmacservice") && !plat.equals("macservice") && !plat.equals("linservice") && !plat.equals("winlinservice") && !plat.equals("linwinservice"))
                        {
                            loaderCopy.stack.log(5, "EVENT, wpapiconnectport set to nbb " + SipCore.intToString(loaderCopy.config.wpApiPortC));
                        }
                        else
                        {
                            SipCore.macLinService = true;
                            loaderCopy.config.enableWpApi();
                            loaderCopy.stack.log(5, "EVENT, wpapiconnectport set to nba " + SipCore.intToString(loaderCopy.config.wpApiPortC));
                        }
                    }
                    else if (SipCore.desktopPlatform && (loaderCopy.config.wpApiPortA == 19422 || loaderCopy.config.wpApiPortB == 0 || loaderCopy.config.wpApiPortB == 19422))
                    {
                        loaderCopy.config.wpApiPortA = 18422;
                        loaderCopy.config.wpApiPortB = 18422;
                        loaderCopy.config.wpApiPortC = 18421;
                        loaderCopy.stack.log(5, "EVENT, wpapiconnectport set to o " + SipCore.intToString(loaderCopy.config.wpApiPortC));
                    }
                    else if (SipCore.webPlatform && loaderCopy.config.wpApiPortA == 18422)
                    {
                        loaderCopy.config.wpApiPortA = 19422;
                        loaderCopy.config.wpApiPortB = 0;
                        loaderCopy.config.wpApiPortC = 19421;
                        loaderCopy.stack.log(5, "EVENT, wpapiconnectport set to p " + SipCore.intToString(loaderCopy.config.wpApiPortC));
                    }

                    loaderCopy.config.encv2ProxyMode = loaderCopy.config.getIntSetting("encv2_proxymode", loaderCopy.config.encv2ProxyMode);
                    loaderCopy.config.encv2TMode = loaderCopy.config.getIntSetting("encv2_tmode", loaderCopy.config.encv2TMode);

                    // The log level drives these switches. Above 9 turns on verbose Java network
                    // debug properties, and above 7 sets debugJavaNet.
                    if (loaderCopy.config.logLevel > 9)
                    {
                        SipCore.setSystemProperty("javax.net.debug", "all");
                        SipCore.setSystemProperty("sun.net.www.protocol.http.HttpURLConnection.level", "ALL");
                    }
                    if (loaderCopy.config.logLevel > 7)
                    {
                        SipCore.debugJavaNet = true;
                    }
                    // File logging is turned off below level 2 and on above level 4. Levels 2 to 4
                    // keep the current value. The "canlogtofile" setting read next overrides all
                    // of these.
                    if (loaderCopy.config.logLevel < 2)
                    {
                        loaderCopy.config.canLogToFile = false;
                    }
                    else if (loaderCopy.config.logLevel > 4)
                    {
                        loaderCopy.config.canLogToFile = true;
                    }
                    // The hash key count is read before generateHashKey runs, so the generator
                    // sees the configured count.
                    loaderCopy.stack.generatedHashKeys = SipCore.parseInt(loaderCopy.config.getSetting("generatedhkeys", "", true), 0);
                    loaderCopy.config.canLogToFile = SipCore.parseBool(loaderCopy.config.getSetting("canlogtofile", "", true), loaderCopy.config.canLogToFile);
                    loaderCopy.stack.generateHashKey();
                }
                catch (Throwable e)
                {
                    loaderCopy.config.logError(1, "phone.wp.logframe", e);
                }

                try
                {
                    // The locale is applied before the language, from separate settings, and both
                    // are read with empty defaults.
                    loaderCopy.config.setLocale(loaderCopy.config.getSetting("locale", "", true));
                    loaderCopy.config.setLanguage(loaderCopy.config.getSetting("language", "", true));
                }
                catch (Throwable e)
                {
                    loaderCopy.config.logError(2, "phone.lang", e);
                }

                try
                {
                    if (loaderCopy.stack.mainThread != null)
                    {
                        loaderCopy.stack.log(3, "EVENT, (warn) maint thread is not null on init b");
                    }
                }
                catch (Throwable e)
                {
                }

                loaderCopy.config.autoConfigSave = loaderCopy.config.getIntSetting("autocfgsave", loaderCopy.config.autoConfigSave);
                loaderCopy.stack.log(3, "EVENT," + SipCore.productName + " init (from  " + SipCore.intToString(loaderCopy.stack.startedFrom) + " loglevel is " + SipCore.intToString(loaderCopy.config.logLevel) + ")");

                String serverIp;
                // Picks the server address from the first non-empty source: "serveraddress_orig"
                // (which defaults to SipCore.defaultServerAddress), then "serveraddress_user",
                // then "serveraddress". Only a non-empty result is applied and triggers
                // connectServer.
                if ((serverIp = loaderCopy.config.getSetting("serveraddress_orig", SipCore.defaultServerAddress, true)).length() <= 0)
                {
                    serverIp = loaderCopy.config.getSetting("serveraddress_user", "", true);
                }
                if (serverIp.length() <= 0)
                {
                    serverIp = loaderCopy.config.getSetting("serveraddress", "", true);
                }
                if (serverIp.length() > 0)
                {
                    loaderCopy.stack.setDisplayText(serverIp);
                    loaderCopy.config.connectServer();
                }

                // "upperserver" is read after "upperserveraddress" and uses it as its default, so
                // "upperserver" wins when both are set. All of these values are lowercased and
                // trimmed.
                loaderCopy.config.upperServerAddress = loaderCopy.config.getSetting("upperserveraddress", loaderCopy.config.upperServerAddress, true).toLowerCase(SipCore.lowerLocale).trim();
                loaderCopy.config.upperServerAddress = loaderCopy.config.getSetting("upperserver", loaderCopy.config.upperServerAddress, true).toLowerCase(SipCore.lowerLocale).trim();
                SipCore.upperServerDomain = loaderCopy.config.getSetting("upperserverdomain", SipCore.upperServerDomain, true).toLowerCase(SipCore.lowerLocale).trim();
                SipCore.upperServerIp = loaderCopy.config.getSetting("upperserverip", SipCore.upperServerIp, true).toLowerCase(SipCore.lowerLocale).trim();
                SipCore.upperProxy = loaderCopy.config.getSetting("upperproxy", SipCore.upperProxy, true).toLowerCase(SipCore.lowerLocale).trim();
                SipCore.upperServerTransport = loaderCopy.config.getIntSetting("upperservertransport", SipCore.upperServerTransport);
                // Fills gaps between the upper server fields. An empty address takes the domain,
                // or failing that the IP, and an empty domain then takes the address. For example,
                // address empty, domain empty and IP "x" give address "x" and domain "x".
                if (loaderCopy.config.upperServerAddress.length() <= 0 && SipCore.upperServerDomain.length() > 0)
                {
                    loaderCopy.config.upperServerAddress = SipCore.upperServerDomain;
                }
                if (loaderCopy.config.upperServerAddress.length() <= 0 && SipCore.upperServerIp.length() > 0)
                {
                    loaderCopy.config.upperServerAddress = SipCore.upperServerIp;
                }
                if (SipCore.upperServerDomain.length() <= 0 && loaderCopy.config.upperServerAddress.length() > 0)
                {
                    SipCore.upperServerDomain = loaderCopy.config.upperServerAddress;
                }
                if (loaderCopy.config.logVerbosity >= 5)
                {
                    loaderCopy.config.log(5, "EVENT, upper server set0 to " + loaderCopy.config.upperServerAddress + " / " + SipCore.upperServerDomain + " / " + SipCore.upperProxy, false);
                }

                // "favlocalip" is read with the "fawlocalip" result as its default, so the second
                // key wins when both are present.
                loaderCopy.config.fawLocalIp = loaderCopy.config.getSetting("fawlocalip", loaderCopy.config.fawLocalIp, true).trim();
                loaderCopy.config.fawLocalIp = loaderCopy.config.getSetting("favlocalip", loaderCopy.config.fawLocalIp, true).trim();
                loaderCopy.config.localSdpIp = loaderCopy.config.getSetting("localsdpip", loaderCopy.config.localSdpIp, true);
                loaderCopy.config.localSdpPort = loaderCopy.config.getIntSetting("localsdpport", loaderCopy.config.localSdpPort);
                loaderCopy.config.localIp = loaderCopy.config.getSetting("localip", loaderCopy.config.localIp, true).trim();
                // The local IP is trimmed and then passed to setLocalIp, not only stored.
                loaderCopy.config.setLocalIp(loaderCopy.config.localIp);
                loaderCopy.config.bindToLocalIp = loaderCopy.config.getIntSetting("bindtolocalip", loaderCopy.config.bindToLocalIp);
                loaderCopy.config.bindIp = loaderCopy.config.getSetting("bindip", loaderCopy.config.bindIp, true);
                loaderCopy.config.handleSipAlg = loaderCopy.config.getIntSetting("handlesipalg", loaderCopy.config.handleSipAlg);

                // JVM IP-stack properties set the starting IPv4/IPv6 flags. The "enableipv6"
                // setting read next can still override the IPv6 flag.
                if (SipCore.getSystemProperty("java.net.preferIPv4Stack").equalsIgnoreCase("true"))
                {
                    loaderCopy.config.ipv6Enabled = false;
                    loaderCopy.config.ipv4Enabled = true;
                }
                if (SipCore.getSystemProperty("java.net.preferIPv6Addresses").equalsIgnoreCase("true"))
                {
                    loaderCopy.config.ipv6Enabled = true;
                    loaderCopy.config.preferIpv = 2;
                }
                loaderCopy.config.ipv6Enabled = loaderCopy.config.getBoolSetting("enableipv6", loaderCopy.config.ipv6Enabled);
                loaderCopy.config.ipvDualStack = loaderCopy.config.getBoolSetting("ipvdualstack", loaderCopy.config.ipvDualStack);
                loaderCopy.config.cropIpv6ScopeId = loaderCopy.config.getBoolSetting("cropipv6scopeid", loaderCopy.config.cropIpv6ScopeId);

                // These inet fields are reset before applyInetSettings, so it starts from known
                // values on every init. The "bindip" argument falls back to the "localip" setting,
                // then to the current bindIp.
                loaderCopy.config.inetFlagA = false;
                loaderCopy.config.inetFlagB = false;
                loaderCopy.config.inetPref = 2;
                loaderCopy.config.applyInetSettings(loaderCopy.config.getSetting("inet", SipCore.formatInt(loaderCopy.config.inetMode), true),
                        loaderCopy.config.getSetting("hasipv4", SipCore.boolToString(loaderCopy.config.ipv4Enabled), true),
                        loaderCopy.config.getSetting("hasipv6", SipCore.boolToString(loaderCopy.config.ipv6Enabled), true),
                        loaderCopy.config.getSetting("preferipv", SipCore.formatInt(loaderCopy.config.preferIpv), true),
                        loaderCopy.config.getSetting("listenonipv6", SipCore.boolToString(loaderCopy.config.listenOnIpv6), true),
                        loaderCopy.config.getSetting("bindip", loaderCopy.config.getSetting("localip", loaderCopy.config.bindIp, true), true),
                        loaderCopy.config.getSetting("serveraddress", loaderCopy.stack.serverAddress, true),
                        loaderCopy.config.getSetting("proxyaddress", SipCore.defaultProxyAddress, true));

                if (loaderCopy.config.logVerbosity >= 5)
                {
                    loaderCopy.config.log(5, "EVENT,ipv inet: " + SipCore.formatInt(loaderCopy.config.inetMode) + ", ipv4: " + SipCore.boolToString(loaderCopy.config.ipv4Enabled) + ", ipv6: " + SipCore.boolToString(SipCore.ipv6Supported && loaderCopy.config.ipv6Enabled) + ", preferipv: " + SipCore.ipvToString(loaderCopy.config.preferIpv) + ", listenipv6: " + SipCore.boolToString(loaderCopy.config.listenOnIpv6) + ", cropscope: " + SipCore.boolToString(loaderCopy.config.cropIpv6ScopeId) + ", bindip: " + loaderCopy.config.bindIp, false);
                }

                loaderCopy.config.ftpAutoProvisioning = loaderCopy.config.getSetting("ftp_autoprovisioning", "", true).trim();
                loaderCopy.config.ftpAddr = loaderCopy.config.getSetting("ftp_addr", loaderCopy.config.ftpAddr, true).trim();
                loaderCopy.config.httpAddr = loaderCopy.config.getSetting("http_addr", loaderCopy.config.httpAddr, true).trim();
                loaderCopy.config.ftpContacts = loaderCopy.config.getSetting("ftp_contacts", loaderCopy.config.ftpContacts, true).trim();
                loaderCopy.config.autoProvisioning = loaderCopy.config.getIntSetting("fautoprovisioning", loaderCopy.config.autoProvisioning);
                loaderCopy.config.loadContacts = loaderCopy.config.getIntSetting("loadcontacts", loaderCopy.config.loadContacts);
                // Normalizes autoProvisioning to 0 or 3. A value above 3, a value above 1 with an
                // FTP address, or a positive value with an FTP provisioning path gives 3.
                // Otherwise it gives 0. For example, 2 with an empty address but a non-empty path
                // becomes 3, and 1 with an empty path becomes 0.
                if (loaderCopy.config.autoProvisioning <= 3 && (loaderCopy.config.autoProvisioning <= 1 || loaderCopy.config.ftpAddr.length() <= 0)
                        && (loaderCopy.config.autoProvisioning <= 0 || loaderCopy.config.ftpAutoProvisioning.length() <= 0))
                {
                    loaderCopy.config.autoProvisioning = 0;
                }
                else
                {
                    loaderCopy.config.autoProvisioning = 3;
                }
                // Normalizes loadContacts to at most 1, or else 4. For example, 3 with empty FTP
                // address and contacts path is clamped to 1. A value of 5, or 3 with an FTP
                // address, becomes 4. Values of 1 or less pass unchanged.
                if (loaderCopy.config.loadContacts <= 4 && (loaderCopy.config.loadContacts <= 2 || loaderCopy.config.ftpAddr.length() <= 0)
                        && (loaderCopy.config.loadContacts <= 1 || loaderCopy.config.ftpContacts.length() <= 0))
                {
                    if (loaderCopy.config.loadContacts > 1)
                    {
                        loaderCopy.config.loadContacts = 1;
                    }
                }
                else
                {
                    loaderCopy.config.loadContacts = 4;
                }

                // Log settings are applied again here, before the phone reloads its own settings.
                loaderCopy.config.applyLogSettings();
                loaderCopy.stack.loadSettings();

                // The ed137 mode is read before initEd137 runs. The PTT and timeout values are
                // read after it.
                loaderCopy.config.ed137Mode = loaderCopy.config.getIntSetting("ed137", loaderCopy.config.ed137Mode);
                loaderCopy.config.initEd137();
                loaderCopy.config.maxForwards = loaderCopy.config.getIntSetting("maxforwards", loaderCopy.config.maxForwards);
                loaderCopy.config.defPtt = loaderCopy.config.getIntSetting("defptt", loaderCopy.config.defPtt);
                loaderCopy.config.processMutedRtp = loaderCopy.config.getIntSetting("processmutedrtp", loaderCopy.config.processMutedRtp);
                loaderCopy.config.pttId = loaderCopy.config.getIntSetting("pttid", loaderCopy.config.pttId);
                loaderCopy.config.disconEd137Timeout = loaderCopy.config.getIntSetting("disconed137rtptimeout", loaderCopy.config.disconEd137Timeout);

                loaderCopy.config.resetOnVersionChange = loaderCopy.config.getIntSetting("resetsettingsonversionchange", loaderCopy.config.resetOnVersionChange);
                // The version-change reset runs only when the option is above 1 and the app
                // version differs from the last reset version. The app version must also lie in 10
                // to 100 inclusive. This reset passes false, false, unlike the config-version
                // reset above.
                if (loaderCopy.config.resetOnVersionChange > 1 && loaderCopy.config.appVersion != loaderCopy.config.lastResetVersion && loaderCopy.config.appVersion >= 10 && loaderCopy.config.appVersion <= 100)
                {
                    loaderCopy.config.resetSettings(false, false);
                }

                if (SipCore.presetServerAddress.length() > 0)
                {
                    loaderCopy.stack.serverAddress = SipCore.presetServerAddress;
                }
                // The last-used server, user, password, destination, auth user and display name
                // are read from stored "last" settings into the phone. The presets applied later
                // in init can still replace them.
                loaderCopy.stack.serverAddress = loaderCopy.config.getLastSetting("lastserveraddress");
                loaderCopy.stack.label = loaderCopy.config.getLastSetting("lastusername");
                loaderCopy.stack.password = loaderCopy.config.getLastSetting("lastpassword");
                loaderCopy.stack.defaultTarget = loaderCopy.config.getLastSetting("lastcallto");
                loaderCopy.stack.authUserName = loaderCopy.config.getLastSetting("lastauthusername");
                loaderCopy.stack.displayName = loaderCopy.config.getLastSetting("lastdisplayname");

                try
                {
                    // The counter grows by one on each init. Every 101st init, or any init after
                    // more than 30 failures, clears the reset and statistics fields and the
                    // failure count, but only when subs is enabled. For example, counter 202
                    // triggers the reset.
                    loaderCopy.config.counter++;
                    if (SipCore.subsEnabled && (loaderCopy.config.counter % 101 == 0 || loaderCopy.config.failCount > 30))
                    {
                        if (loaderCopy.config.failCount > 30)
                        {
                            loaderCopy.stack.log(3, "EVENT,reset counter because subs fails");
                        }
                        else
                        {
                            loaderCopy.stack.log(3, "EVENT,reset counter because subs runs");
                        }
                        loaderCopy.config.resetMode = 6;
                        loaderCopy.config.lastCallId = -1;
                        loaderCopy.config.resetCountA = 0;
                        loaderCopy.config.resetCountB = 0;
                        loaderCopy.config.resetUser = "";
                        loaderCopy.config.resetCredential = "";
                        loaderCopy.config.resetCallTo = "";
                        loaderCopy.config.resetCounterT = 0;
                        loaderCopy.config.resetCounterU = 0;
                        loaderCopy.config.resetStatA = 0;
                        loaderCopy.config.resetStatB = 0;
                        loaderCopy.config.resetStatC = 0;
                        loaderCopy.config.resetStatD = 0;
                        loaderCopy.config.resetCounterV = 0;
                        loaderCopy.config.resetCounterW = 0;
                        loaderCopy.config.resetCounterX = 0;
                        loaderCopy.config.failCount = 0;
                        // The jitter buffer is reset only when it is enabled and exists.
                        if (loaderCopy.config.jbEnabled && loaderCopy.config.jitterBuffer != null)
                        {
                            loaderCopy.config.jitterBuffer.reset();
                        }
                        // Records when the counter reset happened.
                        loaderCopy.stack.lastCounterReset = SipCore.nowTime();
                    }
                }
                catch (Throwable e)
                {
                    loaderCopy.config.logError(1, "jbinit", e);
                }
            }
            catch (Throwable e)
            {
                mod.config.logException(5, "phone.OnInitInnn2", e);
            }

            // The four loader stages below run in this order, each in its own try/catch, so one
            // failing stage does not stop the next.
            try
            {
                mod.loadSettings();
            }
            catch (Throwable e)
            {
                mod.config.logException(5, "phone.OnInitInnn3", e);
            }
            try
            {
                mod.applyServerSettings();
            }
            catch (Throwable e)
            {
                mod.config.logException(5, "phone.OnInitInnn4", e);
            }
            try
            {
                mod.applyTunnelingSettings();
            }
            catch (Throwable e)
            {
                mod.config.logException(5, "phone.OnInitInnn5", e);
            }
            try
            {
                mod.applyCodecSettings();
            }
            catch (Throwable e)
            {
                mod.config.logException(5, "phone.OnInitInnn6", e);
            }

            try
            {
                SettingsLoader loaderCopy = mod;
                try
                {
                    SipCore.wphoneAppUrl = loaderCopy.config.getSetting("wphoneappurl", SipCore.wphoneAppUrl, true);
                    loaderCopy.config.realm = loaderCopy.config.getSetting("realm", loaderCopy.config.realm, true);
                    // A stored md5 equal to "MD5AUTH" (any case) is treated as empty. A non-empty
                    // md5 clears the plain password, so only one form of credential is kept.
                    loaderCopy.config.md5 = loaderCopy.config.getLastSetting("md5");
                    if (loaderCopy.config.md5.equalsIgnoreCase("MD5AUTH"))
                    {
                        loaderCopy.config.md5 = "";
                    }
                    loaderCopy.config.webPhoneToJs = loaderCopy.config.getSetting("webphonetojs", "webphonetojs", true);
                    if (loaderCopy.config.md5.length() > 0)
                    {
                        loaderCopy.stack.password = "";
                    }
                    else
                    {
                        // The password comes from "password" (default defaultPassword), then from
                        // the "f83bgg63sp" key, which uses that as its default. It is decoded when
                        // pwdMode is positive. An empty result keeps the phone's existing
                        // password.
                        String src = loaderCopy.config.getSetting("password", loaderCopy.config.defaultPassword, true);
                        String dst;
                        // placeholder credentials count as no password
                        if ((dst = loaderCopy.config.getSetting("f83bgg63sp", src, true).trim()) != null && dst.equals("PASSWORD")
                                && loaderCopy.config.getLastSetting("username").equals("USERNAME"))
                        {
                            dst = "";
                        }
                        if (dst != null)
                        {
                            dst = dst.trim();
                        }
                        if (loaderCopy.config.pwdMode > 0)
                        {
                            dst = loaderCopy.config.decodePassword(dst);
                        }
                        if (dst == null || dst.length() <= 0)
                        {
                            dst = loaderCopy.stack.password;
                        }
                        loaderCopy.stack.password = dst;
                    }
                }
                catch (Throwable e)
                {
                }

                try
                {
                    // Mode 1 is replaced by 2 when directMode is set, or by 3 otherwise. Other
                    // modes are kept.
                    if (loaderCopy.config.mode == 1)
                    {
                        if (loaderCopy.config.directMode)
                        {
                            loaderCopy.config.mode = 2;
                        }
                        else
                        {
                            loaderCopy.config.mode = 3;
                        }
                    }
                    // The dial target is chosen by a chain of settings, where each key defaults to
                    // the previous result. The chain runs "callto", "destination", "to", then
                    // "nwn7a3plgt", starting from the last call target or callToOverride.
                    // autoAnswer is only ever set true here, but setNotifyText is called even
                    // with an empty target.
                    String lastTo = loaderCopy.stack.defaultTarget;
                    if (loaderCopy.config.callToOverride.length() > 0)
                    {
                        lastTo = loaderCopy.config.callToOverride;
                    }
                    String callTo = loaderCopy.config.getSetting("callto", lastTo, true);
                    String destination = loaderCopy.config.getSetting("destination", callTo, true);
                    String to = loaderCopy.config.getSetting("to", destination, true);
                    String dialTarget;
                    if ((dialTarget = loaderCopy.config.getSetting("nwn7a3plgt", to, true)).length() > 0)
                    {
                        loaderCopy.stack.autoAnswer = true;
                    }
                    loaderCopy.stack.setNotifyText(dialTarget);
                }
                catch (Throwable e)
                {
                }

                try
                {
                    // The preset server replaces the current address unless keepServerAddress is
                    // set and an address already exists.
                    if (SipCore.presetServerAddress.length() > 0 && (!loaderCopy.config.keepServerAddress || loaderCopy.stack.serverAddress.length() <= 0))
                    {
                        loaderCopy.stack.setDisplayText(SipCore.presetServerAddress);
                    }
                    // A non-empty preset username sets both the auth username and the label.
                    if (SipCore.presetUsername.length() > 0)
                    {
                        loaderCopy.stack.authUserName = SipCore.presetUsername;
                        loaderCopy.stack.label = SipCore.presetUsername;
                    }
                    if (SipCore.presetPassword.length() > 0)
                    {
                        loaderCopy.stack.password = SipCore.presetPassword;
                    }
                    if (SipCore.presetCallTo.length() > 0)
                    {
                        loaderCopy.stack.setNotifyText(SipCore.presetCallTo);
                    }
                    // The fallback server is used only when no address is left after all earlier
                    // steps.
                    if (SipCore.fallbackServerAddress.length() > 0 && loaderCopy.stack.serverAddress.length() <= 0)
                    {
                        loaderCopy.stack.setDisplayText(SipCore.fallbackServerAddress);
                    }
                }
                catch (Throwable e)
                {
                }

                try
                {
                    loaderCopy.stack.log(3, "EVENT," + SipCore.productName + " init finished2");
                    // State 2 marks init as finished. The common-init block above runs again only
                    // after the state is set back to 0 or less, or to 10 or more.
                    loaderCopy.stack.moduleStatus = 2;
                }
                catch (Throwable e)
                {
                    loaderCopy.config.logError(2, "phone.autoactions", e);
                }
            }
            catch (Throwable e)
            {
                mod.config.logException(5, "phone.OnInitInnn7", e);
            }

            try
            {
                cacheDir = "";
                // The core is marked ready only after all stages have run, whether or not they
                // succeeded.
                mod.config.ready = true;
                // Each phone counts itself once in the static instance count. A count above 1
                // means several phones share one classloader, and that case is logged at level 2
                // rather than 5.
                if (!mod.stack.instanceCounted)
                {
                    mod.stack.instanceCounted = true;
                    if (++SipCore.instanceCount > 1)
                    {
                        if (mod.config.logVerbosity >= 2)
                        {
                            mod.config.log(2, "EVENNT, conncurrent instances in the same classloader: " + SipCore.intToString(SipCore.instanceCount), false);
                            return;
                        }
                    }
                    else if (mod.config.logVerbosity >= 5)
                    {
                        mod.config.log(5, "EVENT, conncurrent instances in the same classloader: " + SipCore.intToString(SipCore.instanceCount), false);
                    }
                }
                return;
            }
            catch (Throwable e)
            {
                mod.config.logException(5, "phone.OnInitInnn888", e);
                return;
            }
        }
        catch (Throwable e)
        {
            // This catch covers failures outside the staged blocks and logs through this object's
            // core field.
            core.logException(5, "phone.OnInitEEx", e);
            return;
        }
    }

/*
 * Holds the phone's configuration and routing state and drives startup of the SIP stack.
 * startStack raises moduleStatus, runs afterStart, and registers a shutdown hook. afterStart
 * lazily builds the shared SipCore, logs device and network details, and decides whether a NAT
 * check thread is needed. It then sends any pending keepalive or capability request and
 * auto-starts the stack when the settings allow. initAndStart resolves endpoints once through
 * resetEndpoints before startSipStack creates and starts the single CallManager, which is also
 * stored on core. resetEndpoints copies the server, proxy and credential fields into several
 * parallel route field sets and applies provisioning, direct-call and override values in that
 * order, so later steps win.
 */


    /**
     * Runs the post-start sequence: ensure core exists, log the environment, pick the NAT
     * strategy, send START,api, then do the optional keepalive, capability request and autostart,
     * and set a status text. All failures are caught so startup never throws to the caller.
     */
    final void afterStart() {
        try {

        if (enabled3) return;
        enabled3 = true;

        try
        {
            // core is created here only if nothing built it earlier. initTime marks when this
            // instance first set it up.
            if (core==null)
            {
                core = new SipCore(context, sipStack);
                core.setPhone(this);
                core.initTime = SipCore.now();
                log(4,"EVENT,common initialized2");
            }
            log(3,"EVENT,afterstart event");
        } catch(Throwable t) {}

        if (core.logLevel>=3)
            log(3,"EVENT,app version: "+core.appVersion+" "+SipCore.buildInfo);

        try
        {
            if (core.logLevel>=3)
            {
                log(3, "EVENT, CPU speed: "+SipCore.toStr(core.getCpuSpeed(true))+" (meassured: "+SipCore.toStr(SipCore.measuredSpeed)+" "+SipCore.toStr(SipCore.measuredSpeedRef)+")");
                log(3, "EVENT, apilevel: "+SipCore.toStr(core.apiLevel));
                log(3, "EVENT, device: "+Build.DEVICE);
                log(3, "EVENT, model: "+Build.MODEL);
                log(3, "EVENT, product: "+Build.PRODUCT);

                if (SipCore.isStartedByFcm())
                    log(3, "EVENT, started by FCM");

                // Defaults to "slow" and switches to "fast" only when the core reports a fast
                // network. It is set only when logLevel is 3 or more.
                core.networkSpeed = "slow";
                if (core.isFastNetwork())
                    core.networkSpeed = "fast";
                log(3, "EVENT, network type: "+core.networkSpeed+" "+SipCore.toStr(core.getNetworkType())+" ("+core.networkTypeName+")");
            }

        } catch(Throwable t) {}


        try
        {
            if (core.logLevel>=4) {
                log(4,"EVENT,branch: "+SipCore.toStr(SipCore.branch)+" "+SipCore.branchName+" "+SipCore.buildTag);
                if (core.logPath.length()>0)
                    log(4,"EVENT,log path: "+core.logPath);
            }

            retryCount = 3;

            // No STUN check is needed in the encrypted version, when natCheckMode is below 2, when
            // proxyMode is above 1, or on platform 21 in limited mode.
            if (core.encryptedVersion || core.natCheckMode<2 || core.proxyMode>1 || (SipCore.platformId==21 && SipCore.platformLimited))
            {
                if (core.logLevel>=5)
                    core.log(5,"EVENT, no need for stun natcheck because encv", false);
                needNatCheck = false;
            }
            else
            {
                // IPv6 is treated as in use when IPv4 is disabled, when ipVersionMode is 2, or
                // when the mode is not 1 and the configured address resolves as version 2. In that
                // case STUN is skipped.
                if (core.ipv6Enabled && (!core.ipv4Enabled || core.ipVersionMode==2 || (core.ipVersionMode!=1 && core.getIpVersion(core.getConfigValue(8414, true, false))==2)))
                {
                    if (core.logLevel>=5)
                        core.log(5,"EVENT, no need for stun natcheck because ipv6", false);
                    needNatCheck = false;
                }
                else if (SipCore.stunMode>0 && (SipCore.stunMode>=4 || core.isPrivateIp(core.getLocalIp(true, false, 0))) )
                {
                    boolean needstun = true;
                    if (SipCore.stunMode>0 && SipCore.stunMode<4)
                    {
                        String goodaddr = core.resolveHost(this.getServerAddress(false), 1, true);
                        if (goodaddr.length()>0 && (core.isPrivateIp(goodaddr) || core.isSameSubnet(goodaddr, core.getLocalAddress(core.getIpVersion(goodaddr)))) )
                        {
                            SipCore.stunMode = 0; //if on same network stun is not needed
                            if (core.logLevel>=5)
                                core.log(5,"EVENT, no need for stun natcheck because server is on lan or same subnet", false);
                            needstun = false;
                        }
                        else if (goodaddr.length()<=0)
                        {
                            if (core.logLevel>=5)
                                core.log(5,"EVENT, need for stun natcheck because unknown server ip "+getServerAddress(false), false);
                        }
                        else
                        {
                            if (core.logLevel>=5)
                                core.log(5,"EVENT, need for stun natcheck because server ip "+getServerAddress(false)+" "+goodaddr, false);
                        }
                    }
                    else
                    {
                        if (core.logLevel>=5)
                            core.log(5,"EVENT, need for stun natcheck usestun is "+SipCore.toStr(SipCore.stunMode), false);
                    }
                    if (needstun==true)
                        needNatCheck = true;
                }
                else
                {
                    if (core.logLevel>=5)
                    {
                        if (SipCore.stunMode<=0)
                            core.log(5,"EVENT, no need for stun natcheck because disabled "+SipCore.toStr(SipCore.stunMode)+" "+core.getLocalIp(true, false, 0), false);
                        else if (!core.isPrivateIp(core.getLocalIp(true, false, 0)))
                            core.log(5,"EVENT, no need for stun natcheck because detected local ip is not private "+SipCore.toStr(SipCore.stunMode)+" "+core.getLocalIp(true, false, 0), false);
                        else
                            core.log(5,"EVENT, no need for stun natcheck because other reasons "+SipCore.toStr(SipCore.stunMode)+" "+core.getLocalIp(true, false, 0), false);
                    }
                    needNatCheck = false;
                }
            }

        } catch (Throwable tt) { core.logException(1,"phone.appletstart1",tt); }



        try
        {
        if (core.jsObjState>=3 && !SipCore.jsObjLoaded && !SipCore.jsObjDisabled && (!SipCore.backgroundStart || core.jsObjRetries>1 || core.jsObjForced==true))
            log(4,"EVENT,retry jsobj load");
        } catch (Throwable ttt) { core.logException(2,"phone.checkjsobj", ttt);  }


        try
        {
            // Sent on every run of afterStart, whether or not the NAT and autostart steps succeed.
            core.sendApiEvent("START,api",false);
        } catch (Throwable ttt2) {  core.logException(2,"phone.sendjsstart", ttt2);  }


        try
        {
            // This repeats the IPv6 test above. natCheckTime of 2 marks that no NAT check is
            // running.
            if (core.ipv6Enabled && (!core.ipv4Enabled || core.ipVersionMode==2 || (core.ipVersionMode!=1 && core.getIpVersion(core.getConfigValue(8414, true, false))==2)))
                core.natCheckTime = 2;
            else if (needNatCheck!=false && core.shuttingDown==false && core.natCheckMode>0 && !core.encryptedVersion && (SipCore.platformId!=21 || !SipCore.platformLimited) && (autoAnswer==false || awaitingAnswer==false || defaultTarget.length()<=0))
            {
                if (core.debugLevel>=5)
                    this.log(5, "EVENT,afterstart natcheck "+SipCore.toStr(SipCore.stunMode)+" "+core.getLocalIp(true, false, 0)+" "+this.getServerAddress(false)+" "+core.resolveHost(this.getServerAddress(false), 1111, true));

                // needNatCheck is cleared before the thread starts so a second pass cannot launch
                // another thread. natCheckTime records the launch moment.
                needNatCheck = false;
                core.natCheckTime = SipCore.now();
                core.natCheckThread = new NatCheckThread(core);
                core.natCheckThread.start();
            }
            else
                core.natCheckTime = 2;


            if (this.conferencePending == true && callManager!=null && core.shuttingDown==false)
            {
                conferencePending = false;
                log(5,"EVENT,afterstart natkeepalive a");
                this.sendNatKeepAlive("");
                // Each network step is followed by a check of moduleStatus so startup halts once
                // the module has advanced to 6 or beyond.
                if (moduleStatus>=6)
                    return;
                if (audioSource==1 || autoAnswer || apiReady || core.lineCount>1)
                    core.sleepMs(250);
                else
                    SipCore.sleep(1);
            }

            if (apiReady==true && callManager!=null && core.shuttingDown==false)
            {
                apiReady = false;
                log(5,"EVENT,afterstart capabilityrequest");
                this.requestCapabilities("","");
                if (moduleStatus>=6)
                    return;
                if (audioSource==1 || autoAnswer)
                    core.sleepMs(300);
                else if (core.startSipStackMode==1 || core.startSipStackMode==2)
                    core.sleepMs(100);
                else
                    SipCore.sleep(1);
            }


            // Precondition check for registration. A missing server or user name turns
            // registration off, while a missing password, whether direct or stored, only logs a
            // warning.
            if (audioSource==1 && core.serverlessMode<=0)
            {
                if (server.length()<=0)
                {
                    if (core.getConfigValue(98241, true, false).length()<=0)
                        log(1,"WARNING,server address not set. only direct calls to SIP URI's are possible");
                    audioSource = 0;
                    core.registerMode = audioSource;
                }
                else if (authUserName.length()<=0 && label.length()<=0)
                {
                    log(1,"WARNING,username is not set");
                    audioSource = 0;
                    core.registerMode = audioSource;
                }
                else if (password.length()<=0 && core.storedPassword.length()<=0)
                {
                    log(1,"WARNING,password is not set");
                }
            }

            // Mode 2 always autostarts. Mode 1 needs a server plus either limited platform 21 with
            // credentialMode 1, or a direct or stored password together with a label or auth user
            // name. The mode is cleared first so autostart happens only once.
            if (core.startSipStackMode==2 || (core.startSipStackMode==1 && server.length()>0 && ((SipCore.platformId==21 && SipCore.platformLimited && core.credentialMode==1) || ((password.length()>0 || core.storedPassword.length()>0) && (label.length()>0 || authUserName.length()>0)))))
            {
                core.startSipStackMode = 0;
                log(5,"EVENT,afterstart autostart");
                initAndStart(1);
                log(8,"EVENT,afterstart autostart done");
                if (moduleStatus>=6)
                    return;
            }
            else
            {
                if (core.startSipStackMode<=0)
                    log(5,"EVENT,not autostarting because: startsipstack is "+SipCore.toStr(core.startSipStackMode));
                else if (core.startSipStackMode==1 && server.length()<=0)
                    log(5,"EVENT,not autostarting because: no sip server was set");
                else
                    log(5,"EVENT,not autostarting because no params: "+(password.length()>0?"****":"")+" / "+(core.storedPassword.length()>0?"****":"")+" / "+label+" /"+authUserName);
            }

            log(3,"EVENT,afterstart event finished");

            // The status is chosen in priority order when no call manager exists: proxy mode, then
            // the old or absent status UI, then missing credentials, then ready. Example: server
            // set but no password gives "Enter credentials".
            if (callManager==null)
            {
                if (moduleStatus<4)
                    moduleStatus = 4;
                if (core.proxyMode>1) {
                    setStatus("Proxy Initialized"); return; }
                if (!SipCore.statusUi || SipCore.statusUiVersion<=30) {
                    setStatus("Initialized"); return; }
                if (server.length()<=0 || (label.length()<=0 && authUserName.length()<=0) || (password.length()<=0 && core.storedPassword.length()<=0)) {
                    setStatus("Enter credentials"); return; }
                setStatus("Ready");
            }
        } catch (Throwable tt2) { core.logException(1,"phone.AfterStart2",tt2);  }

        } catch (Throwable t) { }
    }


    ShutdownHook shutdownHook = null;

    /**
     * Entry point for starting the phone. It raises moduleStatus to at least 3, runs afterStart,
     * then registers a JVM shutdown hook that holds this instance, once. Errors are swallowed.
     */
    final void startStack() {
        try
        {

        if (moduleStatus<3)
            moduleStatus = 3;

        if (core!=null)
            log(3, "EVENT,"+SipCore.appName+" start "+core.appVersion);


        afterStart();

        if (shutdownHook == null) {
            shutdownHook = new ShutdownHook(this);
            Runtime.getRuntime().addShutdownHook(shutdownHook);
        }

        } catch (Throwable t) { }
    }


    /**
     * Resolves the call endpoints from the current fields once, then starts the stack with the
     * given place tag.
     */
    private void initAndStart(int place)
    {
        if (!configured)
        {
            configured = true;
            resetEndpoints("");
        }
        startSipStack(place);
    }


    private void startDefault() {
        startSipStack(1);
    }


    /**
     * Creates and starts the CallManager once the core exists, is not blocked, has any required
     * key, and is not in proxy mode. phase tracks progress so an exception log shows how far it
     * got.
     */
    private void startSipStack(int place)
    {
        if (checking) return;
        checking = true;
        int phase = 0;
        try
        {
            phase = 1;
            if (failureCount<=0)
                failureCount = place;

            // If the stack stopped less than 40 seconds ago, the method waits in 100 ms steps for
            // at most 20 rounds, which is 2 seconds. It stops waiting early when the sleep returns
            // false. Example: a stop 5 s ago waits up to 2 s, not the remaining 35 s.
            if (core!=null && core.lastStopTime!=0 && (SipCore.now()-core.lastStopTime)<40000 && (SipCore.now()-core.lastStopTime)>=0)
            {   phase = 2;
                for (int ii=0; ii<20 && core!=null && core.lastStopTime!=0 && (SipCore.now()-core.lastStopTime)<40000 && (SipCore.now()-core.lastStopTime)>=0 ; ii++)
                {   phase = 3;
                    if (!SipCore.sleep(100))
                        break;
                }
            }


            phase = 4;
            if (core==null)
            {
                phase = 5;
                core = new SipCore(context, sipStack);
                core.setPhone(this);
                log(4,"EVENT,common initialized6");
            }
            phase = 6;
            // A blocked core shows its message with the block code and does not start the stack.
            if (core.isBlocked())
            {   phase = 7;
                core.showMessage(core.blockMessage+ " ("+SipCore.toStr(core.blockCode)+")");
                return;
            }
            phase = 8;
            // When a key is required, a key shorter than 2 characters stops the start.
            if (core.keyRequired && core.licenseKey.length()<2)
            {   phase = 9;
                log(1, "ERROR, enter your key first");
                return;
            }
            // Proxy mode returns before onInit, so no call manager is created in that mode.
            if (core.proxyMode>1)
                return;
            onInit();
            phase = 10;

            startTime2 = SipCore.now();


            // Only one CallManager is made. The same reference is shared through core.callManager,
            // and core.stackState is reset to 0 before it starts.
            if (callManager==null)
            {
                log(3,"EVENT,starting sip stack from "+SipCore.toStr(place));
                phase = 14;
                core.stackState = 0;
                phase = 15;
                callManager = new CallManager(this);
                phase = 16;
                core.callManager = callManager;
                // SIP goes to the tunnel server when the tunneling settings made it the server
                if (core.tunnel==null && SipCore.useTunneling>0 && SipCore.tunnelServerAddress.length()>0 && SipCore.tunnelServerAddress.equals(server))
                {
                    core.tunnel = core.transportContext = new TransportContext(core);
                    core.tunnelMode = core.tunnel.open();
                }

                phase = 17;
                log(5,"EVENT,starting sip stack 2 ...");
                callManager.start();

                phase = 18;
                log(5,"EVENT,starting sip stack 3 ...");

                phase = 181;
                log(3,"EVENT,sip stack initiated");
            }

        }
        catch (Throwable t)
        {
                core.logException(1,"phone.StartSIPStack ("+SipCore.toStr(phase)+")",t);
        }

    }


    /**
     * Picks the server host by precedence: provisioned server, provisioned host, server,
     * authOpaque, then a config value unless the address is meant for a SIP URI. An alternate
     * server of more than 2 characters wins in serverMode 3. Returns an empty string if all are
     * empty.
     */
    public final String getServerAddress(boolean forsipuri)
	{
		String server2 = "";
		try
		{
			if (server2.length()<=0)
				server2 = SipCore.provServer;
			if (server2.length()<=0)
				server2 = SipCore.provServerHost;
			if (server2.length()<=0)
				server2 = server;
			if (server2.length()<=0)
				server2 = authOpaque;

			if (!forsipuri && server2.length()<=0)
				server2 = core.getConfigValue(8117, true, false);

			if (core.serverMode==3 && SipCore.altServer.length()>2)
				server2 = SipCore.altServer;

			// A display form "Name (host)" is reduced to the text inside the brackets. The last
			// character is dropped as the closing bracket. Example: "Office (pbxhost)" gives
			// "pbxhost". A bracket at index 0 is not treated this way.
			if (server2.indexOf("(")>0)
			{
				server2 = server2.substring(server2.indexOf("(")+1).trim();
				server2 = server2.substring(0,server2.length()-1).trim();
			}

			// A port suffix is removed, so "pbxhost:5080" becomes "pbxhost".
			if (core.hasPort(server2,3,1))
				server2 = core.getHost(server2,0);
		}
		catch (Throwable t)
		{
			core.logException(3,"phone.GetServerAddress",t);
		}
		return server2;
	}

	/**
	 * Builds the routing fields from the server, the proxy, the credentials and an optional called
	 * address. Empty addr falls back to defaultTarget. It returns early, with the route fields set
	 * to "not allowed", when an allow list rejects the host.
	 */
	private void resetEndpoints(String addr)
	{
		try
		{
			configured = true;

			String targethost = server;
			// Here any non-empty alternate server overrides the target in serverMode 3, unlike
			// getServerAddress, which needs more than 2 characters.
			if (core.serverMode==3 && SipCore.altServer.length()>0)
				targethost = SipCore.altServer;
			if (targethost.indexOf("(")>0)
			{
				targethost = targethost.substring(targethost.indexOf("(")+1).trim();
				targethost = targethost.substring(0,targethost.length()-1).trim();
			}


			String target = addr.trim();
			// Angle brackets around the extension are removed, so "<100>" becomes "100".
			if (extension.length()>2 && extension.charAt(0)=='<' && extension.charAt(extension.length()-1)=='>')
				extension = extension.substring(1,extension.length()-1);
			// The URI scheme is stripped, so "sip:100@host" becomes "100@host" and "tel:123"
			// becomes "123".
			if (target.indexOf("sips:")==0)
				target = target.substring(5);
			else if (target.indexOf("sip:")==0)
				target = target.substring(4);
			else if (target.indexOf("tel:")==0)
				target = target.substring(4);

			String actproxy = "";


			// A target is tried as a direct URI when directCallMode is not 3 and it contains a
			// dot, a colon or an @, or when directCallMode is above 1. Plain "100" in mode 0 skips
			// this and clears directCallExpire.
			if (core.directCallMode!=3 && (target.indexOf(".")>0 || target.indexOf(":")>0 || target.indexOf("@")>0 || core.directCallMode>1))
			{
				String domain = core.getDomain(target,"");
				if (domain.length()<=0	)
					domain = target;
				// The direct call is refused when the target is not a direct URI. In branch 1 or
				// below with directCallMode 0, it is also refused when the domain matches no
				// allowed domain and the domain does not resolve to a permitted LAN address.
				if ((SipCore.branch<=1 && core.directCallMode<=0 && domain.length()>0 && (SipCore.allowedDomains.length()<=0 || (target.indexOf(SipCore.allowedDomains)<0 && SipCore.allowedDomains.indexOf(domain)<0)) && ((!core.allowLan && SipCore.allowedDomains.indexOf("lanip")<0) || !core.isPrivateIp(core.resolveHost(domain, 87554, true)))) || !core.isDirectUri(target))
				{
                    core.directCallExpire = 0;
					if (core.isDirectUri(target))
						log(1,"ERROR,direct call URI parsing is not enabled b "+target);
					else
						log(5,"EVENT,direct call URI parsing is not enabled c "+target);
				}
				else
				{
					log(5,"EVENT, trying direct call uri "+target);
					// The origin user for resolution prefers fromUser, then the auth user name,
					// then the label, and falls back to "anonymous".
					String originp =  "anonymous";
					if (fromUser.length()>0)
						originp = fromUser;
					else if (authRealm3.length()>0)
						originp = authRealm3;
					else if (authNonce2.length()>0)
						originp = authNonce2;
					String dnstarget = core.resolveUri(target, originp);
					actproxy = core.getUriProxy(target,"");
					// Only when a proxy was found: the direct call expires after 10 seconds, and
					// the current route fields are copied into core's saved fields with a
					// timestamp.
					if (actproxy.length()>0)
					{
						if (dnstarget.length()>0)
							target = dnstarget;

						proxyAddress = actproxy;
						targethost = actproxy;
						core.directCallExpire = SipCore.now()+10000;
                        core.savedServer = server;
						core.savedServerAddress = phoneNumber;
						core.savedServerHost = contact;
						core.savedServerPort = retryCount2;
						core.savedProxy = proxyAddress;
						core.savedProxyHost = authNonce;
						core.savedProxyPort = proxyPort;
						core.savedRoute = audioCodec;
						core.savedRouteHost = authRealm;
						core.savedRoutePort = callState;
						core.savedProxyRoute = authScheme;
						core.savedProxyRouteHost = authOpaque;
						core.savedProxyRoutePort = authAlgorithm;
						core.savedTime = SipCore.now();
					}
				}
			}
		    else
                core.directCallExpire = 0;


			// A server "pbx:5080" splits into contact "pbx" and port 5080. Without a port, an
			// existing port of 6 or more is kept, otherwise 5060 is used.
			phoneNumber = targethost;
			if (core.hasPort(phoneNumber,3,1))
			{
				contact = core.getHost(phoneNumber,0);
				retryCount2 = core.getPort(phoneNumber,core.getDefaultPort(),0);
			}
			else
			{
				contact = phoneNumber;
				if (retryCount2<6)
					retryCount2 = 5060;
			}


			// An empty proxy defaults to the server address.
			if (proxyAddress.length()<=0)
				proxyAddress = phoneNumber;
            // Proxy host and port are recomputed unless the proxy is locked and already has a host
            // and a port above 9.
            if (core.proxyLocked <=0 || authNonce.length()<=0 || proxyPort<=9)
            {
                if (proxyAddress.length()>0 && core.hasPort(proxyAddress,3,1))
                {
                    authNonce = core.getHost(proxyAddress,0);
                    proxyPort = core.getPort(proxyAddress,core.getDefaultPort(),0);
                }
                else if (proxyAddress.length()>0)
                {
                    authNonce = proxyAddress;
                    if (proxyPort<6)
                        proxyPort = core.getDefaultPort();
                }
                else
                {
                    authNonce = phoneNumber;
                    if (proxyPort<6)
                        proxyPort = core.getDefaultPort();
                }
            }

			// Credentials are trimmed, and label and auth user name fill each other in. Example:
			// label "" with auth user "100" sets both to "100".
			callerId2 = authName.trim();
			authNonce2 = label.trim();
			authRealm3 = authUserName.trim();
			authOpaque2 = password.trim();
			if (authRealm3.length()<=0)
				authRealm3 = authNonce2;
			if (authNonce2.length()<=0)
				authNonce2 = authRealm3;

			// authQop holds the called target, falling back to defaultTarget, and is also copied
			// into extension.
			authQop = target;
			if (target.length()<=0)
				authQop = defaultTarget;

			authQop = authQop.trim();
			extension = authQop;
            if (extension.length()>0)
                log(5,"EVENT, set called ext i to "+extension);
            if (core.notifyMode==1)
                setNotifyText(authQop);


			// Provisioned values take over both route field sets and, when present, the user and
			// password. Otherwise the route fields copy the server and proxy fields just computed.
			if (SipCore.provServer.length()>0)
			{

				audioCodec = SipCore.provServer;
				authRealm = SipCore.provServerHost;
				callState = SipCore.provServerPort;

				authScheme = SipCore.provServer;
				authOpaque = SipCore.provServerHost;
				authAlgorithm = SipCore.provServerPort;
				if (SipCore.provUser.length()>0)
				{
					fromUser = SipCore.provUser;
					authRealm3 = SipCore.provUser;
				}

				if (SipCore.provPassword.length()>0)
					authUser = SipCore.provPassword;
			}
			else
			{
				audioCodec = phoneNumber;
				authRealm = contact;
				callState = retryCount2;

				authScheme = proxyAddress;
				authOpaque = authNonce;
				authAlgorithm = proxyPort;
				fromUser = authNonce2;
				authUser = authOpaque2;
			}


            // A direct-call proxy replaces the host and port in every route field set, overriding
            // the provisioning values.
            if (actproxy.length()>0)
            {
                String proxyhost = core.getDomain(actproxy, authRealm);
                int proxyport = core.getPortOrDefault(actproxy, authAlgorithm);
                phoneNumber = actproxy;
                audioCodec = actproxy;
                authRealm = proxyhost;
                contact = proxyhost;
                callState = proxyport;
                retryCount2 = proxyport;
                authScheme = actproxy;
                proxyAddress = actproxy;
                authOpaque = proxyhost;
                authNonce = proxyhost;
                authAlgorithm = proxyport;
                proxyPort = proxyport;
            }


            // Global overrides are applied last so they win. The server override is skipped when
            // keepServer is set and a server is already present.
            if (SipCore.overrideServer.length()>0 && (!core.keepServer || audioCodec.length()<=0))
			{
				audioCodec = SipCore.overrideServer;
				authScheme = SipCore.overrideServer;
			}
			if (SipCore.overrideHost.length()>0)
			{
				authRealm = SipCore.overrideHost;
				authOpaque = SipCore.overrideHost;
			}
			if (SipCore.overridePort>0)
			{
				callState = SipCore.overridePort;
				authAlgorithm = SipCore.overridePort;
			}
			if (SipCore.overrideUser.length()>0)
			{
				fromUser = SipCore.overrideUser;
				authRealm3 = SipCore.overrideUser;
			}
			if (SipCore.overridePassword.length()>0)
				authUser = SipCore.overridePassword;
			if (SipCore.overrideExtension.length()>0)
			{
				extension = SipCore.overrideExtension;
                if (extension.length()>0)
                    log(5,"EVENT, set called ext j to "+extension);
			}


			// The allow-list check uses the first non-empty route host, or, with
			// checkStoredServer, the stored user, original or default server setting first.
			if (SipCore.allowedDomains.length()>1 || core.allowedServers.length()>1)
			{
				try
				{
					String checkhost;
					if (authOpaque.length()>0)
						checkhost = authOpaque;
					else if (authRealm.length()>0)
						checkhost = authRealm;
					else if (contact.length()>0)
						checkhost = contact;
					else if (audioCodec.length()>0)
						checkhost = audioCodec;
					else if (authScheme.length()>0)
						checkhost = authScheme;
					else
						checkhost = targethost;


				if (SipCore.checkStoredServer)
				{
					checkhost = core.getSetting("serveraddress_user","",true).trim();
					if (checkhost.length()<=0)
					{
						checkhost = core.getSetting("serveraddress_orig",SipCore.defaultServer,true).trim();
					}
					if (checkhost.length()<=0)
					{
						checkhost = core.getSetting("serveraddress",SipCore.defaultServer,true).trim();
					}
					if (checkhost.length()<=0)
					{
						if (contact.length()>0)
							checkhost = contact;
						else if (authRealm.length()>0)
							checkhost = authRealm;
						else if (audioCodec.length()>0)
							checkhost = audioCodec;
						else if (authOpaque.length()>0)
							checkhost = authOpaque;
						else if (authScheme.length()>0)
							checkhost = authScheme;
						else
							checkhost = targethost;
					}
				}


					// On rejection the hosts become "not allowed" and the user names are cleared.
					// Returning here leaves core.calledExtension and the route state unchanged.
					if (!core.isServerAllowed(checkhost,true))
					{
						authOpaque = "not allowed";
						authRealm = "not allowed";
						audioCodec = "not allowed";
						contact = "not allowed";
						targethost = "not allowed";
						authNonce2 = "";
						callerId2 = "";
						authRealm3 = "";
						log(0,"ERROR,server "+checkhost+" not allowed rx ("+SipCore.toStr(core.blockCode)+")");
						return;
					}

				}
				catch (Throwable tt2) {
					core.logException(3,"phone.checksipurl",tt2);
				};
			}


		// These run only when the allow list passed, and they reset the route to its initial value
		// for the new call.
		core.calledExtension = extension;
        core.currentRoute = core.initialRoute;
		core.lastRoute = "";


			log(2,"EVENT,first routepath set to "+targethost+" "+contact+" "+SipCore.toStr(retryCount2)+" as user "+authNonce2);
		}
		catch (Throwable tt)  {
			core.logException(1,"phone.GetCallParams",tt);
		};
	}



    /**
     * Saves the settings and delegates the reset to core. It does nothing without a core, and
     * lastActivity2 is zeroed both before and after the reset.
     */
    public final void resetStack(int place)
    {
        if (core==null)
            return;
        lastActivity2 = 0;
        saveGeneralSettings();
        core.resetStack(place);
        lastActivity2 = 0;
    }

/*
 * Exposes a SipCore instance through public API calls and drives registration, calling and
 * settings persistence. Several entry points create the core on first use from the stored context
 * and stack. They then refuse to work unless SipCore.apiAllowed is set, and record lastApiCallTime
 * and apiUsed. setParameters splits a free-form text block into key/value pairs and passes each to
 * the core, while setCredentialsMD5 replaces the stored account fields and drops old endpoints
 * through callManager. The private routines form a chain: connect resolves a server and
 * credentials, then calls resetRegistration, which starts the stack and dispatches the register
 * request. saveGeneralSettings first runs overdue core work, then writes a line-based settings
 * record only when it differs from the last saved copy.
 */

// API entry points for credentials, parameters and the echo test, plus the
// general settings save and the register, connect and call routines.

		private void saveGeneralSettings()
		{
			String s = "";

			lastProxyTime2 = SipCore.now();

			// A deferred flush runs when forced, when it is older than 35 s, or when the clock
			// went backwards (negative difference). For example, pendingFlushTime 1000 and now
			// 40000 give 39000 > 35000, so the time is reset to 0 and flush runs.
			if (core.pendingFlushTime != 0L && core.pendingFlushCount > 0 && (core.forceFlush || SipCore.now() - core.pendingFlushTime > 35000L || SipCore.now() - core.pendingFlushTime < 0L))
			{
				core.pendingFlushTime = 0L;
				core.flush("");
			}
			// Same age rule for the pending core task, which also requires a non-zero static
			// pendingTaskCount.
			if (core.pendingTaskTime != 0L && SipCore.pendingTaskCount != 0 && (core.forceFlush || SipCore.now() - core.pendingTaskTime > 35000L || SipCore.now() - core.pendingTaskTime < 0L))
			{
				core.pendingTaskTime = 0L;
				core.runPendingTask();
			}
			// saveSettings2 and the two flushes above run even when the save mode below skips
			// writing this record.
			saveSettings2();

			try
			{
				// Save modes 0 and 2 end here, without building or writing the general record.
				if (core.settingsSaveMode == 0 || core.settingsSaveMode == 2) return;

				if (core.logLevel >= 4) {
					log(4, "EVENT,save settings wp");
				}

				// Values carry no keys, so only their position in the line sequence identifies
				// them; the bare empty lines keep those slots filled.
				s += "mg7\n"; //identifier start
				s += SipCore.str(core.settingsFormat) + "\n";
				s += "4\n";

				s += SipCore.escape(server) + "\n";
				s += SipCore.escape(label).trim() + "\n";
				s += SipCore.escape(password).trim() + "\n";
				s += SipCore.escape(defaultTarget) + "\n";
				s += SipCore.escape(core.secondaryServer) + "\n";
				s += SipCore.escape(core.secondaryUser) + "\n";
				s += "\n";
				s += "\n";

				s += SipCore.escape(authUserName).trim() + "\n";
				s += SipCore.escape(authName).trim() + "\n";

				s += SipCore.str(core.transportMode) + "\n";

				// Only when networkState() is 3 are stale register and response times used to
				// adjust qualityLevel before it is written.
				if(core.networkState() == 3)
				{
					// During a call with no register for over 6 s and no response for over 6 s,
					// any level above 4 is locked, and levels 5 to 7 are raised to 8.
					if (SipCore.now()- core.lastRegisterTime > 6000L) {
						if (core.lastResponseTime != 0 && SipCore.now()- core.lastResponseTime > 6000L) {
							if (core.qualityLevel > 4 && core.inCall) {
								core.qualityLocked = 1;
							}
							if (core.qualityLevel>4 && core.qualityLevel<8 && core.inCall) {
								core.qualityLevel = 8;
							}
						}
					}

					// Outside a call, with no register for 15 s and no response for 12 s, the echo
					// and noise flags are cleared and the level steps down: 6 to 8 become 4, 5
					// becomes 2, and 2 becomes 1. A level of 1 becomes 2, so 1 and 2 alternate on
					// repeated saves.
					if (!core.inCall) {
						if (SipCore.now()- core.lastRegisterTime > 15000L) {
							if (core.lastResponseTime != 0 && SipCore.now()- core.lastResponseTime > 12000L) {
								core.echoCancelActive = core.noiseSuppressActive = 0;
								if (core.qualityLevel<9 && core.qualityLevel>=6) {
									core.qualityLevel = 4;
								}
								else if (core.qualityLevel<9 && core.qualityLevel>4) {
									core.qualityLevel = 2;
								}
								else if (core.qualityLevel == 2) {
									core.qualityLevel = 1;
								}
								else if (core.qualityLevel == 1) {
									core.qualityLevel = 2;
								}
							}
						}
					}
				}

				// A lock lifts levels 1 to 5 up to 6. For example, a locked level 4 is saved as 6,
				// while a locked level 8 stays 8.
				if(core.qualityLevel<6 && core.qualityLevel>0) {
					if(core.qualityLocked>0) {
						core.qualityLevel = 6;
					}
				}

				s += SipCore.str(core.qualityLevel) + "\n";
				s += SipCore.str(core.storeMode) + "\n";
				// The stored account triple is written only when storeExtraFields is set;
				// otherwise three empty lines keep the later positions unchanged.
				if(core.storeExtraFields)
				{
					s += SipCore.escape(core.storedAccount) + "\n";
					s += SipCore.escape(core.storedUsername) + "\n";
					s += SipCore.escape(core.storedPassword) + "\n";
				}
				else
				{
					s += "\n";
					s += "\n";
					s += "\n";
				}

				s += SipCore.str(core.micSensitivity) + "\n";
				s += SipCore.str(core.speakerSensitivity) + "\n";
				s += SipCore.str(core.micGain) + "\n";
				s += SipCore.str(core.speakerGain) + "\n";
				s += SipCore.str(core.transmitLevel) + "\n";
				s += SipCore.str(core.transmitThreshold) + "\n";
				s += SipCore.str(core.transmitThreshold2) + "\n";
				s += SipCore.str(core.lowMicSensitivity) + "\n";
				s += SipCore.str(core.lowSpeakerSensitivity) + "\n";
				s += SipCore.str(core.lowMicGain) + "\n";
				s += SipCore.str(core.lowSpeakerGain) + "\n";
				s += SipCore.str(core.fecMode) + "\n";

				s += SipCore.str(999) + "\n";
				// With no calls, audio modes below 3 are reset in the core itself, not only in the
				// written text.
				if (core.callCount <= 0)
				{
					if(core.audioMode < 3)core.audioMode = 0;
					if(core.audioMode < 3)core.audioSubMode = 0;
				}
				s += SipCore.str(core.audioMode) + "\n";
				s += SipCore.str(core.audioSubMode) + "\n";

				// A latency above 10 measured during a call or while connecting is kept in
				// savedLatency and written. Otherwise 0 is written once the last register is at
				// least 15 s old, else the previously saved value.
				if(core.measuredLatency > 10 && (core.inCall || core.connecting))
				{
					core.savedLatency = core.measuredLatency;
					s += SipCore.str(core.measuredLatency) + "\n";
				}
				else
				{
					if (core.lastRegisterTime != 0 && SipCore.now()- core.lastRegisterTime >= 15000L)
					{
						s += "0\n";
					}
					else
						s += SipCore.str(core.savedLatency) + "\n";
				}

				s += SipCore.str(core.qualityLocked) + "\n";

				// The echo and noise flags are written as 1 only while in a call on network state
				// 3, even if the feature is active at other times.
				if (core.echoCancelActive > 0 && core.inCall && core.networkState() == 3)
				{
					s += "1\n";
				}
				else
					s += "0\n";

				if (core.noiseSuppressActive > 0 && core.inCall && core.networkState() == 3)
				{
					s += "1\n";
				}
				else
					s += "0\n";

				s += SipCore.str(core.holdMusicKey) + "\n";

				s += SipCore.str(core.rtpPortMin) + "\n";
				s += SipCore.str(core.rtpPortMax) + "\n";

				s += SipCore.str(core.natTimer) + "\n";

				// All four host#port lines are written whenever at least one host is cached,
				// whatever cachedHostCount is above zero.
				if(core.cachedHostCount > 0)
				{
					s += SipCore.escape(core.cachedHost1 + "#" + core.cachedPort1) + "\n";
					s += SipCore.escape(core.cachedHost2 + "#" + core.cachedPort2) + "\n";

					s += SipCore.escape(core.cachedHost3 + "#" + core.cachedPort3) + "\n";
					s += SipCore.escape(core.cachedHost4 + "#" + core.cachedPort4) + "\n";
				}
				else
				{
					s += "\n";
					s += "\n";
					s += "\n";
					s += "\n";
				}

				s += SipCore.str(core.srtpMode) + "\n";
				s += SipCore.str(core.securityKey) + "\n";
				s += SipCore.str(core.securityKeyType) + "\n";

				if(core.encryptionEnabled)
					s += "y\n";
				else
					s += "n\n";

				s += SipCore.str(core.transmitMute) + "\n";

				s += SipCore.str(core.settingsFlags) + "\n";

				if(core.advancedMode)
					s += "Y\n";
				else
					s += "N\n";


				// The marker line repeats here, ahead of the second group of fields.
				s += "mg7\n"; //identifier start

				s += SipCore.escape(core.savedDisplayName) + "\n";

				s += SipCore.str(core.quickCallCondition) + "\n";
				s += SipCore.str(core.callHoldDelay) + "\n";

				s += SipCore.str(core.anonymousCall) + "\n";

				s += SipCore.str(core.showLocalVolume) + "\n";
				s += SipCore.str(core.aggressiveness) + "\n";

				s += SipCore.str(core.brandNameMode) + "\n";
				s += SipCore.str(core.brandLogoMode) + "\n";
				s += SipCore.str(core.delayOnBack) + "\n";

				s += SipCore.str(core.incomingUpgrade) + "\n";
				s += SipCore.str(core.incomingTransfer) + "\n";
				s += SipCore.str(SipCore.mtuQueue) + "\n";
				s += SipCore.escape(core.conferenceTone) + "\n";
				s += SipCore.escape(core.addressBook) + "\n";
				s += SipCore.escape(core.cdrData) + "\n";
				s += SipCore.str(core.pstnMode) + "\n";
				s += "cfgmagicval: 42\n";


				// Comparing the full text avoids rewriting the file when no field has changed.
				if (core.lastSavedConfig.equals(s)) //nothing changed
				{
					if (core.logLevel >= 7) {
						log(7, "EVENT,general config save same skipped");
					}
					return;
				}
				// lastSavedConfig advances only when writeSettings reports a positive length, so a
				// failed write is tried again on the next save.
				int len = core.writeSettings(core.settingsFileName, s);

				if (len > 0)
				{
					core.lastSavedConfig = s;
				}

				if (core.logLevel >= 5) {
					log(5, "EVENT,general config saved " + SipCore.str(len));
				}
			}
			catch (Throwable e)
			{
				// Exceptions thrown while building or writing the record are reported at level 2,
				// and the save is abandoned.
				core.reportError(2,"phone.SaveSettings", e);
				return; //error
			}

		}



	private void resetRegistration(String s)
	{
		// step records the stage reached, so the error report names where a failure happened.
		int step = 0;
		try
		{
			step = 1;
			if(core == null)  return;

			step = 2;
			// An expired state or a missing required key ends the call before the stack is started
			// or any flag is set.
			if(core.isExpired()) {
				core.showMessage(core.expiredMessage+" ("+SipCore.str(core.expiredCode)+")");
				return;
			}

			step = 3;
			if(core.keyRequired && core.licenseKey.length() < 2)
			{
				log(1, "ERROR, enter your key first");
				return;
			}

			step = 4;
			// The stack is started before the register flags are raised, so the dispatch below has
			// a running stack.
			initAndStart(2);

			step = 5;
			core.registerRequested = true;
			core.registerPending = true;

			step = 6;
			// Without a callManager the register flags stay set, but no request is dispatched.
			if(callManager != null) {
				step = 7;

					log(3, "EVENT,will register " + SipCore.str(callManager.endpointCount));
					audioSource = 2;
					core.registerState = 2;
					core.registerStartTime = SipCore.now();
					// Dispatch code 5 goes to defaultLine, with s passed as the reason text (for
					// example "registerbuttonclick" from connect).
					callManager.dispatch(5, null, defaultLine, "", s);
			}
		}
		catch (Throwable e)
		{
			core.reportError(1,"phone.register ("+SipCore.str(step)+") ", e);
		}
	}


	private void connect()
	{
		log(5, "EVENT,Connect initiated a");
		core.connectStartTime = SipCore.now();

		// Config lookups happen only when the server field is shorter than 2 characters and no
		// preset server exists. Keys are tried in a fixed order, and the first value of at least 2
		// characters wins, ending with a stored string.
		String address = server;
		if (address.length() < 2 && SipCore.presetServer.length() <= 0)
		{
			address = core.getConfigValue("serveraddress", "", true).trim();
			if (address.length() < 2 && SipCore.presetServer.length() <= 0)
			{
				address = core.getConfigValue("sipserveraddress", "", true).trim();
			}
			if(address.length() < 2 && SipCore.presetServer.length() <= 0) {
				address = core.getConfigValue("sipserver", "", true).trim();
			}
			if(address.length() < 2 && SipCore.presetServer.length() <= 0) {
				address = core.getConfigValue("server", "", true).trim();
			}
			if(address.length() < 2 && SipCore.presetServer.length() <= 0) {
				address = core.getConfigValue("sipdomain", "", true).trim();
			}
			if(address.length() < 2 && SipCore.presetServer.length() <= 0) {
				address = core.getConfigValue("domain", "", true).trim();
			}
			if(address.length() < 2 && SipCore.presetServer.length() <= 0) {
				address = core.getConfigValue("realm", "", true).trim();
			}
			if(address.length() < 2 && SipCore.presetServer.length() <= 0) {
				address = core.getStoredString(118241, true, false);
			}
			// A resolved address is passed to setDisplayText; the server field itself is left
			// unchanged.
			if (address.length() > 0 && SipCore.presetServer.length() <= 0)
			{
				setDisplayText(address);
			}

		}

		if (address.length() < 2 && SipCore.presetServer.length() <= 0)
		{
			log(1, "ERROR,no server selected (1)");
			return;
		}
		// A missing username is tolerated only when allowNoCredentials is set and the "register"
		// config value is "2"; in that case a generated username becomes the label.
		if (label.trim().length() <= 0 && authUserName.trim().length() <= 0 && SipCore.presetAuth.length() <= 0)
		{
			if(SipCore.allowNoCredentials)
			{
				log(5, "WARNING,no username for register");
				if (!core.getConfigValue("register", "", true).equals("2"))
				{
					return;
				}
				String d = core.generateUsername();
				log(5, "EVENT,auto set username d to " + d);
				label = d;
			}
			else
			{
				log(1, "ERROR,no username for register");
				return;
			}
		}
		// The password rule is the same, except that nothing is generated; a passwordHash or
		// preset auth counts as a password.
		if (password.trim().length() <= 0 && SipCore.presetAuth.length() <= 0 && core.passwordHash.length() <= 0)
		{
			if(SipCore.allowNoCredentials)
			{
				log(5, "WARNING,no password for register");
				if (!core.getConfigValue("register", "", true).equals("2"))
				{
					return;
				}
			}
			else {

				log(1, "ERROR,no password for register");
				return;
			}
		}


		// Endpoints are reset before resetRegistration, so the register request starts from an
		// empty endpoint set; audioFailure is set only afterwards.
		apiCalled = false;

		startTime2 = SipCore.now();
		resetEndpoints("");

		setStatus("Register...");

		resetRegistration("registerbuttonclick");

		audioFailure = true;

	}

	private boolean startCall()
	{

		try {


			// A target containing '@', '.' or ':' can carry its own host, so a missing server is
			// accepted for it.
			if (server.length() < 2 && defaultTarget.indexOf('@') < 0 && defaultTarget.indexOf(".") < 0 && defaultTarget.indexOf(":") < 0 && SipCore.presetServer.length() <= 0) {
				log(1, "ERROR,no server selected (2)");
				return false;
			}
			if (label.trim().length() <= 0 && authUserName.trim().length() <= 0 && SipCore.presetAuth.length() <= 0 && defaultTarget.indexOf('@') < 0 && defaultTarget.indexOf(".") < 0 && defaultTarget.indexOf(":") < 0) {
				log(1, "ERROR,invalid username for call");
				return false;
			} else if (label.trim().length() <= 0 && authUserName.trim().length() <= 0 && SipCore.presetAuth.length() <= 0 && defaultTarget.indexOf('@') >= 0 && (defaultTarget.indexOf(".") >= 0 || defaultTarget.indexOf(":") >= 0))
			{
				String d = core.generateUsername();
				log(5, "EVENT,auto set username a to " + d);
				label = d;
			}

			// A missing password is only logged, at level 5 or 1 depending on allowNoCredentials,
			// and the call still goes ahead.
			if (password.trim().length() <= 0 && SipCore.presetAuth.length() <= 0 && core.passwordHash.length() <= 0 &&
					!(defaultTarget.indexOf('@') >= 0 || defaultTarget.indexOf(".") >= 0 || defaultTarget.indexOf(":") >= 0)) {
				if(SipCore.allowNoCredentials)
				{
					log(5, "WARNING,no password for call");
				}
				else {
					log(1, "WARNING,no password for call");
				}
			}
			if (defaultTarget.length() <= 0) {
				log(1, "ERROR,invalid called party");
				return false;
			}

			if(core.isExpired()) {
				core.showMessage(core.expiredMessage+" ("+SipCore.str(core.expiredCode)+")");
				return false;
			}
			if(core.keyRequired && core.licenseKey.length() < 2)
			{
				log(1, "ERROR, enter your key first");
				return false;
			}


			return startCallNow(-1, "", 0,2,2);

		}
		catch (Throwable e)
		{
			core.reportError(1,"phone.call", e);
			return false;
		}
	}
	
	public final String getAddress()
	{
		// Returns "" when the core is absent or core.getAddress throws.
		if(core == null) return "";

		String result = "";

		try
		{
			if(core.logLevel >= 5) log(5,"EVENT,apicall API_GetAddress");
			result = core.getAddress(0);
		}
		catch (Throwable e)
		{
			core.reportError(1,"ERROR,API_GetAddress", e);
		}
	    return result;
	}


	public final boolean setCredentialsMD5(String username, String usernameMD5, String passwordMD5, String scope)
	{
		try
		{
			if(core == null) return false;
			if(core.logLevel >= 5) log(5,"EVENT,apicall API_SetCredentialsMD5 "+username+","+usernameMD5+",***,"+scope);

			if(!SipCore.apiAllowed)
			{
				log(1, "ERROR,api not allowed");
				return false;
			}
			
			core.lastApiCallTime = SipCore.now();
			core.apiUsed = true;
			afterStart();
			
			username = core.decryptValue(username, username);
			
			try //remove old endpoints
			{
				String oldUser = server;
				if(core.logLevel >= 6) log(6,"EVENT,check Remove old endpoints");
				
				// Old endpoints are removed (code 41) when the username differs from the server
				// field, usernameMD5 differs from the label, or boundSecret differs from
				// authRealm2. Errors here are swallowed, so the new credentials are stored
				// regardless.
				if( ((callManager!=null && oldUser.length() > 0 && !oldUser.equalsIgnoreCase(username)) || (label.length() > 0 && !label.equalsIgnoreCase(usernameMD5)) || (boundSecret.length() > 0 && !boundSecret.equalsIgnoreCase(authRealm2)))  )
				{
					if(core.logLevel >= 2) log(2,"EVENT,Remove old endpoints11");
					{
						callManager.dispatch(41, null, -1, "", "setcredentials1");
					}
				}
			}catch (Throwable ignored){
			}

			// With no userAgent, the cached authentication and proxy fields are cleared, so later
			// requests do not reuse values from the previous account.
			if(userAgent.length() <= 0)
			{
				authScheme = authOpaque = authNonce = proxyAddress = "";
				authAlgorithm = proxyPort = 0;
			}
			
			if(username.length() > 0) setDisplayText(username);
			if(usernameMD5.length() > 0) label = core.decryptValue(usernameMD5, usernameMD5);

			// A supplied hash replaces the plain password; the plain password is emptied so that
			// only the hash remains.
			if(passwordMD5.length() > 0)
			{
				core.passwordHash = core.decryptValue(passwordMD5, passwordMD5);
				password = "";
			}

			// boundSecret is overwritten even with an empty argument, which sets up the comparison
			// for the next call.
			boundSecret = passwordMD5;
			if(scope.length() > 0) core.authScope = core.decryptValue(scope, scope);
			
			return true;
		}
		catch (Throwable e)
		{
			core.reportError(1,"API_SetCredentialsMD5", e);
		    return false;
		}
	}


	public final boolean initializeApi()
	{
		try
		{
			// The core is created only once; a construction failure is logged, and the method
			// returns false if the core is still null afterwards.
			if(core == null)
			{
				core = new SipCore(context, sipStack);
				
				core.setPhone(this);
				log(4, "EVENT,common initialized1");
			}
		}
		catch (Throwable e)
		{
			SipCore.logThrowable("yu45ft34",e);
		}
		
		if(core == null) return false;
		
		if(!SipCore.apiAllowed)
		{
			log(1, "ERROR,api not allowed");
			return false;
		}
		
		core.lastApiCallTime = SipCore.now();
		core.apiUsed = true;
		
	    return true;
	}


	// Returns 42 when the API is usable, 0 otherwise.
	public final int getProtocolVersion()
	{
		try
		{
			if(core == null)
			{
				core = new SipCore(context, sipStack);
				
				core.setPhone(this);
				log(4,"EVENT,common initialized1");
			}
		}
		catch (Throwable e)
		{
			SipCore.logThrowable("yu45ft34",e);
		}
		
		if(core == null) return  0;
		
		if(!SipCore.apiAllowed)
		{
			log(1, "ERROR,api not allowed");
			return 0;
		}
		
		core.lastApiCallTime = SipCore.now();
		core.apiUsed = true;
		
	    return 42;
	}

	/**
	 * Test method: returns the given string prefixed as an echo answer.
	 * @param s some string to echo back
	 * @return the echo answer
	 */
	public final String echo(String s)
	{
		try
		{
			if(core == null)
			{
				core = new SipCore(context, sipStack);
				
				core.setPhone(this);
				log(4, "EVENT,common initialized1");
			}
		}
		catch (Throwable e)
		{
			SipCore.logThrowable("err7478:",e);
		}
		
		// A disallowed API returns an error answer string instead of the echo, and does not record
		// the call.
		if(!SipCore.apiAllowed)
		{
			log(1, "ERROR,api not allowed");
			return "ECHOANSWER: ERROR: the API is not enabled in the Basic lice. You need at least the Standard.";
		}
		
		if(core.logLevel >= 5) log(5,"EVENT,apicall API_Test echo "+s);
		core.lastApiCallTime = SipCore.now();
		core.apiUsed = true;
		
	    return "ECHOANSWER: "+s;
	}
	public final boolean setParameters(String parameters)
	{
		try
		{
			try
			{
				if(core == null)
				{
					core = new SipCore(context, sipStack);
					
					core.setPhone(this);
					if(core.logLevel >= 4) log(4,"EVENT,common initialized1");
				}
			}
			catch (Throwable e)
			{
				SipCore.logThrowable("err7478",e);
			}
			
			if(!SipCore.apiAllowed)
			{
				log(1, "ERROR,api not allowed");
				return  false;
			}
			
			core.lastApiCallTime = SipCore.now();
			core.apiUsed = true;
			
			if(core.logLevel >= 5) log(5,"EVENT,apicall API_SetParameters (" + SipCore.str(parameters.length()) + ")");
			
			// The "parameters=" prefix is stripped both before and after decryption, so either the
			// wrapper or the decrypted text may carry it.
			if(parameters.indexOf("parameters=") == 0)
			{
				parameters = core.substringAfter(parameters, "parameters=", false);
			}
			
			if(parameters.indexOf("encrypted__") == 0)
			{
				parameters= core.decryptValue(parameters, parameters);
			}
			
			if(parameters.indexOf("parameters=") == 0)
			{
				parameters = core.substringAfter(parameters, "parameters=", false);
			}
			
			if(parameters.length() <= 0)
			{
				if(core.logLevel >= 5) log(5,"WARNING,no parameters passed with API_SetParameters");
				return false;
			}
			
			
			boolean ok = false;
			apiCalled = true;

			String lineSeparator = "\r\n";
			// the key/value separator found last is tried first on the next line
			String separator = "=";
			// The first separator found in this order is used for the whole block; "\r\n" is
			// tested before "\r" and "\n". If none is present, the entire block is treated as one
			// entry.
			if (parameters.contains("\r\n"))
			{
				lineSeparator = "\r\n";
			}
			else if (parameters.contains("\r"))
			{
				lineSeparator = "\r";
			}
			else if (parameters.contains("\n"))
			{
				lineSeparator = "\n";
			}
			else if (parameters.contains(";"))
			{
				lineSeparator = ";";
			}
			else if (parameters.contains(","))
			{
				lineSeparator = ",";
			}
			else if (parameters.contains("CRLF"))
			{
				lineSeparator = "CRLF";
			}
			else if (parameters.contains("CR"))
			{
				lineSeparator = "CR";
			}
			else if (parameters.contains("LF"))
			{
				lineSeparator = "LF";
			}

			// The appended separator terminates the last entry. For example, "a=1;b=2" becomes
			// "a=1;b=2;" and yields "a=1" and then "b=2".
			parameters += lineSeparator;

			// At most 2000 entries are processed; the loop also stops once the input is used up.
			for(int ii=0; ii<2000 && parameters.length() > 0; ii++)
			{
				String t = core.substringBefore(parameters, lineSeparator, false);
				parameters = core.substringAfter(parameters, lineSeparator, false);

				// Entries shorter than 3 characters cannot hold a key, a separator and a value, so
				// they are skipped.
				if(t.length() < 3) continue;

				String key = "";
				String value = "";

				if(t.indexOf(separator) > 0)
				{
					key = core.substringBefore(t, separator, false);
					value = core.substringAfter(t, separator, false);
				}
				else if(t.indexOf('=') > 0)
				{
					key = core.substringBefore(t, "=", false);
					value = core.substringAfter(t, "=", false);
					if(key.length() > 0 && value.length() > 0) separator = "=";
				}
				else if(t.indexOf(':') > 0)
				{
					key = core.substringBefore(t, ":", false);
					value = core.substringAfter(t, ":", false);
					if(key.length() > 0 && value.length() > 0) separator = ":";
				}

				key = key.trim();
				value = value.trim();

				// Entries with an empty key or value are skipped, as are comment lines whose key
				// starts with '#', '/' or '-'.
				if(key.length() <= 0 || value.length() <= 0
					||  key.charAt(0) == '#'
						|| key.charAt(0) == '/'
						|| key.charAt(0) == '-')
					continue;

				if(value.length() > 1 && value.charAt(0) == '"' && value.charAt(value.length()-1) == '"')
				{
					value = value.substring(1, value.length()-1).trim();
					if(value.length() <= 0) continue;
				}
				if(key.length() > 1 && key.charAt(0) == '"' && key.charAt(key.length()-1) == '"')
				{
					key = key.substring(1, key.length()-1).trim();
					if(key.length() <= 0) continue;
				}

				// Quotes are stripped again after decryption, because the decrypted value may
				// itself be quoted.
				if(value.indexOf("encrypted__") == 0)
				{
					value= core.decryptValue(value, value);
				}

				if(value.length() > 1 && value.charAt(0) == '"' && value.charAt(value.length()-1) == '"')
				{
					value = value.substring(1, value.length()-1).trim();
					if(value.length() <= 0) continue;
				}

				boolean deflt = false;

				// "DEF" loads the value from defaultParameters and skips the key if there is none;
				// "NULL" applies an empty value. Both are flagged as default, while "undefined" is
				// ignored.
				if((value.length() == 3 && value.equals("DEF")))
				{
					value = core.getDefaultValue(core.defaultParameters, key);
					if(value == null) continue;
					deflt = true;
				}
				else if((value.length() == 4 && value.equals("NULL")))
				{
					value = "";
					deflt = true;
				}
				else if((value.length() == 9 && value.equals("undefined")))
				{
					continue;
				}

				// Each value is recorded even when applyParameter rejects it. The method returns
				// true if at least one key was applied.
				core.recordParameter(key, value);

				if(core.applyParameter(key, value , true, 5, deflt))
				{
					ok =true;
				}
			}


			return ok;
		}
		catch (Throwable e)
		{
			// Any exception is reported and the method returns false, even if some keys were
			// already applied.
			core.reportException(5,"phone.API_SetParameters", e);
		}

		return false;
	}


	public  final String getParameter(String s)
	{
		// Returns "" until a core exists; otherwise the lookup is left entirely to the core.
		if(core == null) return "";

	    return core.getParameterValue(s);
	}

/*
 * Lets an outer API layer configure, drive and query a SIP stack through one object. The first
 * setParameter call builds the SipCore. Most other methods return a failure value (false, 0, -1 or
 * "") while core is still null, so setParameter must come first. Nearly every call refreshes
 * core.lastApiCallTime and core.apiActive. Credentials are applied in two steps: setCredentials
 * only stores pending values, and setCredentialsIntern later consumes them, resets server and
 * proxy state and reinitializes the call manager when the resolved address changes. The remaining
 * methods report connection, call and license state, queue FTP uploads of recordings, and build
 * periodic VAD statistics that can raise a no-audio warning.
 */

    /**
     * Sets one named parameter and returns whether SipCore accepted it. It creates core on first
     * use, strips surrounding quotes, normalizes name and value, and maps the special values DEF,
     * NULL and undefined before handing off to core.setParameter.
     */
    public boolean setParameter(String name,String value){
        try{
            try{
                // The first call constructs the SipCore and links it back to this object; every
                // later API method depends on it.
                if (core==null){
                    core=new SipCore(context,sipStack);
                    core.setApi(this);
                    log(4, "EVENT,common initialized1");
                }
            }catch(Throwable e){
                SipCore.printError("err7478",e);
            }

            // When the API is not allowed the call is rejected before any state is touched except
            // core creation.
            if (!SipCore.apiAllowed){
                log(1, "ERROR,api not allowed");
                return false;
            }

            core.lastApiCallTime=SipCore.getTime();
            core.apiActive=true;
            parametersSet=true;

            // strip surrounding quotes
            if (value.length()>1 && value.charAt(0)=='"' && value.charAt(value.length()-1)=='"')
                value=value.substring(1,value.length()-1).trim();

            if (core.logLevel >= 5) log(5, "EVENT,apicall API_SetParameter "+name+","+value);

            // Name and value both go through normalizeValue, and quotes are stripped a second time
            // on the normalized value, so "\"abc\"" ends up as abc.
            String param=core.normalizeValue(name,name).trim();
            String val=core.normalizeValue(value,value).trim();
            if (val.length()>1 && val.charAt(0)=='"' && val.charAt(val.length()-1)=='"')
                val=val.substring(1,val.length()-1).trim();

            boolean reset=false;
            // DEF restores the default from core.defaultParams; if there is no default the call
            // returns true without changing anything. NULL sets an empty value, and both set the
            // reset flag passed to core.setParameter.
            if (val.length()==3 && val.equals("DEF")){
                // restore the default value of the parameter
                val=core.getDefaultValue(core.defaultParams,param);
                if (val==null) return true;
                reset=true;
            }
            else if (val.length()==4 && val.equals("NULL")){
                val="";
                reset=true;
            }
            else if (val.length()==9 && val.equals("undefined")){
                return false;
            }

            // rememberParameter is called before core.setParameter and whatever its result.
            core.rememberParameter(param,val);
            if (core.setParameter(param,val,true,6,reset)){
                if (core.logLevel >= 5) log(5, "EVENT,param "+param+" set to "+val);
                return true;
            }
            if (core.logLevel >= 5) log(5, "ERROR,param "+param+" not found or failed to set");
            return false;
        }catch(Throwable e){
            // core can still be null here if its construction failed, so the error goes to the
            // static printer instead.
            if (core!=null) core.logError(1,"API_SetParameter",e);
            else SipCore.printError("ERROR: err53434",e);
            return false;
        }
    }

    /**
     * Only stores the values and raises credentialsPending; nothing is validated or applied until
     * setCredentialsIntern runs. It fails when core does not exist yet.
     */
    public boolean setCredentials(String srv,String user,String pass,String authUser,String display){
        if (core==null) return false;

        if (core.logLevel >= 5) log(5, "EVENT,apicall API_SetCredentials "+srv+","+user+","+authUser+","+display);

        if (!SipCore.apiAllowed){
            log(1, "ERROR,api not allowed");
            return false;
        }

        core.lastApiCallTime=SipCore.getTime();

        // stored here, applied later by setCredentialsIntern
        pendingAddress="";
        pendingServer=srv;
        pendingUsername=user;
        pendingPassword=pass;
        pendingAuthUserName=authUser;
        pendingDisplayName=display;
        credentialsPending=true;
        return true;
    }

    /**
     * Applies the values stored by setCredentials. The pending fields are cleared before use, so a
     * second call without a new setCredentials sees empty strings and leaves server, user and
     * password unchanged. Removes old endpoints if identity changed, clears server and proxy state
     * for a new server, stores the new values and resolves the server. It reinitializes the call
     * manager when the resolved address moved while accounts are active.
     */
    public boolean setCredentialsIntern(){
        try{
            if (core==null) return false;

            if (core.logLevel >= 5) log(5, "EVENT,apicall API_SetCredentials3");

            if (!SipCore.apiAllowed){
                log(1, "ERROR,api not allowed");
                return false;
            }

            log(0, "EVENT,Set credentials intern");
            credentialsPending=false;

            String address=pendingAddress;
            String srv=pendingServer;
            String user=pendingUsername;
            String pass=pendingPassword;
            String authUser=pendingAuthUserName;
            String display=pendingDisplayName;
            pendingServer="";
            pendingUsername="";
            pendingPassword="";
            pendingAuthUserName="";
            pendingDisplayName="";

            String address2=core.normalizeValue(address,address);
            String srv2=core.normalizeValue(srv,srv);
            String user2=core.normalizeValue(user,user);
            String pass2=core.normalizeValue(pass,pass);
            String authUser2=core.normalizeValue(authUser,authUser);
            String display2=core.normalizeValue(display,display);

            afterStart();

            // A blocked core shows its reason with the license state and returns false. The
            // pending values are already cleared at that point, so these credentials are dropped.
            if (core.isBlocked()){
                core.showMessage(core.blockReason+" ("+SipCore.intToStr(core.licenseState)+")");
                return false;
            }

            core.apiActive=true;
            core.lastApiCallTime=SipCore.getTime();
            afterStart();

            try{
                String oldServer=server;
                // Endpoints are removed only if a previously non-empty server, username or
                // password differs from the new one. The server is compared ignoring case, so old
                // "Abc" against new "abc" removes nothing. Username and password are compared
                // exactly.
                if (callManager!=null && (oldServer.length()>0 && !oldServer.equalsIgnoreCase(srv2)
                        || label.length()>0 && !label.equals(user2) || password.length()>0 && !password.equals(pass2))){
                    if (core.logLevel >= 4) log(4, "EVENT,Remove old endpoints");
                    // Any failure while removing endpoints is ignored and the credential update
                    // goes on.
                    callManager.handleCommand(41,null,-1,"","setcredentials2");
                }
            }catch(Throwable e){
            }

            // Captured before the fields are cleared so it can be compared after resolveServer has
            // run.
            String oldAddress=serverAddress+"_"+proxyHost;
            // A new server or explicit address resets server and contact. Proxy fields are reset
            // only when no proxy is configured or an explicit address was given.
            if (srv2.length()>0 || address2.length()>0){
                serverAddress="";
                serverPort=0;
                contact="";
                contactPort=0;
                if (proxy.length()<=0 || address2.length()>0){
                    log(5, "EVENT,clean proxy intern");
                    proxyAddress="";
                    proxyHost="";
                    proxyPort=0;
                    proxyAddress2="";
                    proxyHost2="";
                    proxyPort2=0;
                }
            }

            // Encoding happens after the change check above, and the encoded form is what gets
            // stored in password.
            if (core.encryptPassword>0) pass2=core.encodePassword(pass2);

            if (srv2.length()>0) setDisplayText(core.normalizeValue(srv2,srv2));
            if (user2.length()>0) label=core.normalizeValue(user2,user2);
            if (pass2.length()>0) password=core.normalizeValue(pass2,pass2);
            if (authUser2.length()>0) authUserName=core.normalizeValue(authUser2,authUser2);
            if (display2.length()>0){
                displayName=display2;
                authName=core.normalizeValue(display2,display2);
            }

            // Runs after the new server is stored; the check below compares the serverAddress and
            // proxyHost present after this call with the old pair.
            resetEndpoints("");

            // server or proxy changed while accounts are active
            if (callManager!=null && core.getActiveAccountCount()>0 && !oldAddress.equals(serverAddress+"_"+proxyHost)){
                log(5, "EVENT,reinit...");
                core.reinitTime=SipCore.getTime();
                callManager.reinit(false);
                resetEndpoints("");
            }
            return true;
        }catch(Throwable e){
            core.logError(1,"API_SetCredentialsIntern",e);
            return false;
        }
    }

    /**
     * Mode 0 passes false as the second flag; any other value, including negative ones, passes
     * true. It returns true even when the call throws, and false only when core is missing.
     */
    public boolean setHttpMode(int mode){
        try{
            if (core==null) return false;

            if (mode==0) core.setHttpMode(true,false);
            else core.setHttpMode(true,true);

            core.apiActive=true;
            core.lastApiCallTime=SipCore.getTime();
        }catch(Throwable e){
        }
        return true;
    }

    /**
     * Works without core: it returns the static SipCore.configHash and only refreshes activity
     * timestamps when core exists.
     */
    public String getConfigHash(){
        try{
            if (core!=null){
                core.apiActive=true;
                core.lastApiCallTime=SipCore.getTime();
            }

            if (core!=null && core.logLevel >= 5) log(5, "EVENT,apicall API_GetConfigHash: "+SipCore.configHash);

            return SipCore.configHash;
        }catch(Throwable e){
            return "";
        }
    }

    /**
     * Marks a keep-alive as received on core in addition to refreshing the activity timestamp.
     */
    public boolean httpKeepAlive(){
        try{
            if (core==null) return false;

            keepAliveCount++;
            if (core.logLevel >= 5) log(5, "EVENT,apicall API_HTTPKeepAlive "+SipCore.intToStr(keepAliveCount));

            core.apiActive=true;
            core.keepAliveReceived=true;
            core.lastApiCallTime=SipCore.getTime();
        }catch(Throwable e){
        }
        return true;
    }

    /**
     * Stored in a static field, so the value is shared by every instance.
     */
    public boolean setClientInfo(String value){
        try{
            if (core==null) return false;

            SipCore.clientInfo=core.normalizeValue(value,value);
            core.apiActive=true;
            core.lastApiCallTime=SipCore.getTime();
        }catch(Throwable e){
        }
        return true;
    }

    /**
     * Sets apiMode to 40 and raises each change level and flag to a minimum without ever lowering
     * it. changeFlagAudio is raised first to 1 and then to 2, so 0 becomes 2 while 3 stays 3.
     */
    public void setAChange(){
        if (core==null) return;

        SipCore.apiMode=40;

        if (core.logLevel >= 5) log(5, "EVENT,apicall API_SetAChange");

        if (SipCore.changeLevel<2) SipCore.changeLevel=2;
        if (core.changeMode<2) core.changeMode=2;
        if (core.changeFlagAudio<=0) core.changeFlagAudio=1;
        if (core.changeFlagVideo<=0) core.changeFlagVideo=1;
        if (core.changeFlagChat<=0) core.changeFlagChat=1;
        if (core.changeFlagSend<=0) core.changeFlagSend=1;
        if (core.changeFlagRecv<=0) core.changeFlagRecv=1;
        if (core.changeFlagAudio<2) core.changeFlagAudio=2;
        if (core.changeFlagTransfer<=0) core.changeFlagTransfer=1;
        if (core.changeFlagConference<=0) core.changeFlagConference=1;
    }

    /**
     * Sets apiMode to 20 and resets every change level and flag to its lowest value. Because
     * getVadStats requires apiMode above 20, VAD statistics report not available after this call
     * until setAChange runs.
     */
    public void setBChange(){
        if (core==null) return;

        SipCore.apiMode=20;
        core.changeCounter=0;
        SipCore.changeLevel=1;
        core.changeMode=1;
        core.changeFlagAudio=0;
        core.changeFlagVideo=0;
        core.changeFlagChat=0;
        core.changeFlagSend=0;
        core.changeFlagRecv=0;
        core.changeFlagTransfer=0;
        core.changeFlagConference=0;

        log(5, "EVENT,apicall API_SetBChange");
    }

    /**
     * Resets browser-session state on core and pokes the HTTP audio path.
     */
    public void newBrowserSession(){
        try{
            if (core==null) return;

            // Debounced: a call within 7000 ms of the previous session is ignored, e.g. one 5 s
            // later does nothing. A zero lastBrowserSession lets the first call through.
            if (core.lastBrowserSession!=0 && SipCore.getTime()-core.lastBrowserSession<7000)
                return;

            if (core.logLevel >= 5)
                log(5, "EVENT,new browser session detectedX from NS");

            browserSessionId = "";
            core.browserSessionStart = SipCore.getTime();
            core.lastBrowserSession = SipCore.getTime();

            core.statusSent = false;
            core.sessionCounter = 0;

            if (callManager!=null) callManager.checkHttp = true;

            audioFailure=true;

            // Mode 2 of audioSource and httpMode is stepped back to 1; other values are kept.
            if (audioSource == 2) audioSource = 1;
            if (core.httpMode==2) core.httpMode = 1;

            // The audio sink is notified only when HTTP was active within the last 11000 ms, a
            // call exists or telOpen is set.
            if (audioSink!=null)
                if (SipCore.getTime()-core.lastHttpActivity<11000 || core.hasCall() || core.telOpen) audioSink.resendCached(null,0,6);

            if (core.logLevel >= 5) logEnvironment();
        }catch(Throwable e){
        }
    }

    /**
     * Clears statusSent and re-sends the start events that apply, then asks the call manager to
     * send its status.
     */
    public void requestStatus(){
        try{
            if (core==null) return;

            if (core.logLevel >= 5) log(5, "EVENT,apicall API_RequestStatus");

            core.statusSent = false;

            if (apiStarted2) core.sendEvent("START,api", false);
            if (core.sipState>=2) core.sendEvent("START,sip", false);
            if (audioSink!=null) audioSink.resendCached(null,0,7);

            audioFailure=true;

            if (callManager!=null){
                callManager.checkHttp = true;
                callManager.sendStatus();
            }
        }catch(Throwable e){
        }
    }

    /**
     * Compares the stored setting "didchange"+date with hash ignoring case. A match sets the
     * static flags to 2 and 6 and persists the state under xdidchange; a mismatch only logs. It
     * returns true unless core is missing.
     */
    public boolean checkDidChange(String date,String hash,String tag){
        try{
            if (core==null) return false;

            String stored=core.getSetting("didchange"+date);
            if (stored.equalsIgnoreCase(hash)){
                if (core.logLevel >= 5 && (SipCore.didChangeState != 6 || core.licenseState >0)) log(5,"EVENT,didchange 1 from "+tag+" ("+SipCore.intToStr(core.licenseState)+")");
                SipCore.didChangeFlag = 2;
                SipCore.didChangeState = 6;
                core.saveSetting("xdidchange",SipCore.didChangeState);
            }
            else{
                if (core.logLevel >= 5) log(5, "EVENT,didchange 2 from "+tag+" "+date+" "+hash+" "+stored+" ("+SipCore.intToStr(core.licenseState)+")");
            }

            core.apiActive=true;
            core.lastApiCallTime=SipCore.getTime();
        }catch(Throwable e){
        }
        return true;
    }

    /**
     * Starts a license check for the given key and returns true even if that check fails to start,
     * since the inner catch only logs.
     */
    public boolean enterLicenseKey(String key){
        try{
            if (core==null) return false;

            if (core.logLevel >= 5) log(5, "EVENT,apicall API_EnterLicKey");

            core.apiActive=true;
            core.lastApiCallTime=SipCore.getTime();

            SipCore target=core;
            String licKey=key;
            try{
                // A null key is checked as an empty string.
                if (licKey==null){
                    target.log(5, "EVENT, "+target.licenseTag+" no check 1", false);
                    licKey="";
                }
                // licenseCheckLevel is capped at 2 and never raised here.
                if (SipCore.licenseCheckLevel>2) SipCore.licenseCheckLevel=2;
                target.log(5, "EVENT, "+target.licenseTag+" check 1", false);
                // starts the license check for the entered key
                new LicenseCheck(target, 6, licKey);
            }catch(Throwable e){
                target.log(1, "ERROR,failed to init lic check", false);
            }
            return true;
        }catch(Throwable e){
            return false;
        }
    }

    public boolean canShowLicenseInput(){
        try{
            if (core==null) return false;

            if (core.logLevel >= 5) log(5, "EVENT,apicall API_CanShowLicKeyUserInputx");

            core.apiActive=true;
            core.lastApiCallTime=SipCore.getTime();

            boolean ret=SipCore.canShowLicenseInput();
            if (core.logLevel >= 5) log(5, "EVENT,apicall API_CanShowLicKeyUserInputx ret "+(ret?"true":"false")+" "+SipCore.intToStr(SipCore.licenseInputState));
            return ret;
        }catch(Throwable e){
            return false;
        }
    }

    /**
     * Returns 0 without core, 12 when the API is not allowed, 16 when an exception occurs, and
     * otherwise core.licenseState.
     */
    public int getLicenseLimit(){
        try{
            if (core==null) return 0;

            if (core.logLevel >= 5) log(5, "EVENT,apicall API_HasLicenseLimit");

            if (!SipCore.apiAllowed) return 12;

            core.apiActive=true;
            core.lastApiCallTime=SipCore.getTime();

            return core.licenseState;
        }catch(Throwable e){
        }
        return 16;
    }

    /**
     * Returns a fixed-format text embedding core.licenseState, or an empty string without core or
     * on error.
     */
    public String getLicenseExpiredInfo(){
        try{
            if (core==null) return "";

            if (core.logLevel >= 5) log(5, "EVENT,apicall API_LcExpired");

            core.apiActive=true;
            core.lastApiCallTime=SipCore.getTime();

            return "lcexpanswerx: "+SipCore.intToStr(core.licenseState)+"j";
        }catch(Throwable e){
        }
        return "";
    }

    /**
     * Conditions are tested in order, so the first match wins. SIP enabled with a registration
     * gives 3 even while connecting. Otherwise a pending connection gives 1, HTTP connected with
     * telOpen or SIP gives 2, and HTTP alone or SIP alone gives 1. Nothing gives 0, and no core
     * gives -1.
     */
    public int getConnectionState(){
        if (core==null) return -1;

        if (core.sipEnabled && core.registration!=null){
            return 3;
        }
        else if (core.connectingCount>0){
            return 1;
        }
        else if (core.httpConnected && core.telOpen){
            return 2;
        }
        else if (core.httpConnected && core.sipEnabled){
            return 2;
        }
        else if (core.httpConnected){
            return 1;
        }
        else if (core.sipEnabled){
            return 1;
        }
        else{
            return 0;
        }
    }

    /**
     * Built from core.workDir through formatPath.
     */
    public String getAccountName(){
        if (core!=null) return SipCore.formatPath(core.workDir);
        return "";
    }

    /**
     * Built from core.tempDir through formatPath.
     */
    public String getAccountAlias(){
        if (core!=null) return SipCore.formatPath(core.tempDir);
        return "";
    }

    /**
     * Deletes .wav, .mp3, .ogg and .gsm files from the recording directory in that order. If one
     * step throws, the rest are skipped and false is returned.
     */
    public boolean deleteRecordings(){
        try{
            core.deleteFiles(core.getRecordingDir(),".wav",0);
            core.deleteFiles(core.getRecordingDir(),".mp3",0);
            core.deleteFiles(core.getRecordingDir(),".ogg",0);
            core.deleteFiles(core.getRecordingDir(),".gsm",0);
            return true;
        }catch(Throwable e){
            core.logErrorQuiet(5,"phone.API_DelRecFiles",e);
        }
        return false;
    }

    /**
     * Empties the upload retry queue, so retryRemainingUploads then has nothing to send.
     */
    public boolean clearRemaining(){
        try{
            core.pendingUploads ="";
            return true;
        }catch(Throwable e){
            core.logErrorQuiet(5,"phone.API_ClearRemaining",e);
        }
        return false;
    }

    /**
     * Starts one FTP upload thread per entry in list and returns true if at least one was started.
     * Entries may be separated by commas, CR or LF, and empty entries are skipped; e.g.
     * "a.wav\r\nb.wav" becomes "a.wav,,b.wav," and starts two uploads.
     */
    public boolean uploadFiles(String list,String ftpTarget){
        try{
            if (core==null) return false;

            if (list.length()<=0){
                log(5, "EVENT,apicall uploadex failed a: "+list);
                return false;
            }

            String arg="";
            String items=list;
            // 13 is CR and 10 is LF; both are turned into commas so that one splitter handles all
            // separators.
            if (list.indexOf(13)>=0 || items.indexOf(10)>=0){
                items=core.replaceAll(items,"\r",",");
                items=core.replaceAll(items,"\n",",");
            }
            // The trailing comma flushes the last entry through the same branch as the others.
            items=items+",";

            int c=0;
            for (int i=0;i<items.length();++i){
                if (items.charAt(i)==','){

                    if (arg.length()>0){
                        String path=arg;
                        // A relative path is tried against toFullPath, workDir, dataDir and
                        // tempDir in that order, and the first existing file wins. If none exists,
                        // the path is used as given.
                        if (!core.isFullPath(path)) {
                            if (core.fileExists(core.toFullPath(path))) path = core.toFullPath(path);
                            else if (core.fileExists(core.workDir + path)) path = core.workDir + path;
                            else if (core.fileExists(core.dataDir + path)) path = core.dataDir + path;
                            else if (core.fileExists(core.tempDir + path)) path = core.tempDir + path;
                        }

                        // The FTP target is set only before the first upload and only when
                        // non-empty.
                        if (c<=0 && ftpTarget.length()>0) core.ftpTarget = ftpTarget;

                        log(3, "EVEN, ftp uploadex "+arg+" ("+path+")");
                        // The remote name is the file-name part of the original argument, not of
                        // the resolved path.
                        new FtpUploader(path, SipCore.getFileName(arg), core, core.ftpSettings, true, false).start();
                        ++c;
                    }

                    arg="";
                }
                else{
                    arg=arg+items.charAt(i);
                }
            }

            if (c>0){
                log(5, "EVENT,apicall uploadex succeeed for  "+SipCore.intToStr(c)+" files: "+list);
                return true;
            }else{
                log(5, "EVENT,apicall uploadex failed b: "+list);
            }
        }catch(Throwable e){
            core.logError(3,"phone.API_RecFiles_UploadEx",e);
        }
        return false;
    }

    /**
     * Re-sends queued uploads when retry mode is on and the queue is not empty. The queue is taken
     * and emptied first. Entries are read as pairs, the first field to path and the second to arg,
     * e.g. "n1,p1,n2,p2" starts two uploads. An incomplete trailing pair is dropped.
     */
    public boolean retryRemainingUploads(){
        try{
            if (core==null) return false;
            if (core.uploadRetry <=0 || core.pendingUploads.length()<=0) return false;

            core.lastUploadRetry = SipCore.getTime();

            String path="";
            String arg="";
            int c=0;
            String data=core.pendingUploads;
            core.pendingUploads ="";
            data=data+",";

            // entries are stored as name,path pairs
            for (int i=0;i<data.length();++i){
                if (data.charAt(i)==','){
                    ++c;

                    // Every second comma completes a pair; pairs with an empty field are skipped
                    // and the counters restart.
                    if (c>=2){
                        if (arg.length()>0 && path.length()>0){
                            log(1, "EVEN, ftp retry "+path+" ("+arg+")");
                            new FtpUploader(arg, path, core, core.ftpSettings, true, false).start();
                        }

                        path="";
                        arg="";
                        c=0;
                    }
                }
                else if (c==0){
                    path=path+data.charAt(i);
                }
                else{
                    arg=arg+data.charAt(i);
                }
            }

            // With uploadRetry below 2 the queue is emptied again, so anything placed in it
            // since parsing began is dropped; with 2 or more it is kept for a later retry.
            if (core.uploadRetry <2) core.pendingUploads ="";
            return true;
        }catch(Throwable e){
            core.logErrorQuiet(5,"phone.API_UploadRemaining",e);
        }
        return false;
    }



	/**
	 * Static and independent of core; it formats an empty path.
	 */
	public static String getDefaultName(){
		return SipCore.formatPath("");
	}

	public boolean isInitialized(){
	    if (core!=null) return core.isReady(false);
		return false;
	}


    /**
     * A lineId of zero or less returns the VAD report as an API call. Otherwise it returns the
     * details of the first line with that number whose state is from 12 up to but not including
     * 15, so a line in state 15 is not found.
     */
    public String getLineInfo(int lineId) {
        if (lineId<=0){
            return getVadStats(true);
        }

        if (callManager==null || callManager.lines==null) return "ERROR: not initialized";

        for (CallSession line : (List<CallSession>) callManager.lines) {
            if (line!=null && line.lineNumber==lineId && line.state >= 12 && line.state < 15) {
                return line.getDetails(true);
            }
        }
        return "ERROR: line not found";
    }

    /**
     * Builds a VAD report from the accumulated local and remote sums, runs the silence check that
     * may warn the user, then resets all accumulators. The text is returned only when
     * calledfromapi is true; internal callers get "".
     */
    public String getVadStats(boolean calledfromapi) {
        try {
            // Needs apiMode above 20, which setAChange provides (40) and setBChange removes (20),
            // plus VAD enabled on core.
            if (core==null || SipCore.apiMode <=20 || !core.vadEnabled) {
                return "ERROR: not available";
            }

            if (!core.isSpeaking()) {
                return "ERROR: not speaking";
            }

            if (core.vadLocalCount < 1) {
                return "ERROR: not data";
            }

            // An API request raises the report level to at least 2 and resets vadLastReport.
            if (calledfromapi){
				if (core.vadReportLevel <2) core.vadReportLevel =2;
				core.vadLastReport =0;
            }

            ++lastMuteWarning;

            if (expiresAt == 0){
                if (getMuteStatus(-2,true)<=0 && getOnHoldState(-2,true)<2) expiresAt = SipCore.getTime(); //only set it first time after connect, if not muted/holded!
            }

            if (core.vadLocalCount==0) core.vadLocalCount=1;
            if (core.vadRemoteCount==0) core.vadRemoteCount=1;

            // Integer averages, e.g. a sum of 900 over 3 samples gives 300.
            long avgloc= core.vadLocalSum / core.vadLocalCount;
            long avgrem= core.vadRemoteSum / core.vadRemoteCount;

            String ret="VAD,local_vad: "+(core.vadLocalOn?"ON":"OFF")+" local_avg: "+SipCore.longToStr(avgloc)+" local_max: "+SipCore.longToStr(core.vadLocalMax)+" local_speaking: "+(core.vadLocalSpeaking?"yes":"no")+
                    " remote_vad: "+(core.vadRemoteOn?"ON":"OFF")+" remote_avg: "+SipCore.longToStr(avgrem)+" remote_max: "+SipCore.longToStr(core.vadRemoteMax)+" remote_speaking: "+(core.vadRemoteSpeaking?"yes":"no");

            // Above level 2 the report is sent as an event; otherwise it is logged only at debug
            // level above 5.
            if (core.vadReportLevel>2)
				core.sendEvent(ret, false);
			else if (core.debugLevel>5)
				log(6, "EVENT,"+ret);

            // Silence check: the first call records lastSeq. A later different average sets
            // ringMode to 2 and ends the check; an unchanged average with local VAD on sets it to
            // 0.
            if (ringMode <2 && ringMode >=0){
                if (lastSeq==-1)
                    lastSeq=avgloc;
                else{
                    if (lastSeq!=avgloc){
                        ringMode =2;
                    }
                    else if (core.vadLocalOn){
                        ringMode =0;
                    }
                }

                // Warns only when all of these hold: ringMode is 0, expiresAt was set over 6000 ms
                // ago, more than 3 calls were made, no warning came in the last 60000 ms, and the
                // call is neither muted nor on hold. ringMode -1 then stops further checks.
                if (ringMode ==0 && expiresAt!=0 && SipCore.getTime()-expiresAt >6000 && lastMuteWarning >3 && (nonceTime==0 || SipCore.getTime()-nonceTime >60000) &&
                     getMuteStatus(-2,true)<=0 && getOnHoldState(-2,true)<2){ //no audio send and not muted
                    nonceTime = SipCore.getTime();
                    ringMode =-1;

                    if (core.muteWarning>0){
                        // A volume of zero or less picks the muted message; otherwise the no-input
                        // message is shown.
                        if (getVolume(0,-2)<=0){
                            core.notifyUser("Muted audio. Check your microphone!", 2);
                        }
                        else{
                            core.notifyUser("No audio input. Check your device or microphone", 2);
                        }
                    }
                }
            }

            // Accumulators are reset on every call, so each report covers only the interval since
            // the previous call.
            core.vadLocalSum=0;
            core.vadLocalCount=0;
            core.vadLocalMax=0;
            core.vadRemoteSum=0;
            core.vadRemoteCount=0;
            core.vadRemoteMax=0;
            core.vadLocalOn=false;
            core.vadRemoteOn=false;

			if (calledfromapi) return ret;
            return "";
        } catch (Throwable e) {
            core.logErrorQuiet(5, "phone.API_VAD", e);
        }
        return "ERROR: vad stat error";
    }

    /**
     * Not a count: returns 2 while speaking, 1 when telOpen is set, otherwise 0.
     */
    public int getCallCount(){
        if (core!=null){
            if (core.isSpeaking()){
                return 2;
            }else if (core.telOpen){
                return 1;
            }else {
                return 0;
            }
        }
        return 0;
    }

    public boolean isSpeaking(){
        if (core!=null) return core.isSpeaking();
        return false;
    }

    public boolean isInCall(){
        if (core!=null) return core.hasCall();
        return false;
    }

    public boolean isCallConnected(){
        if (core!=null) return core.hasCall();
        return false;
    }

    public int getTalkState() {
        if (core != null)
            return core.getCallState();
        else
            return 0;
    }

    /**
     * Returns 0 without core or call manager, -1 when no matching account exists or an error
     * occurs, otherwise the account's regState.
     */
    public int getAccountRegState(String address,String user,String authUser,String proxyAddr,boolean matchUser,boolean matchProxy){
        try{
            if (core==null || this.callManager==null) return 0;

            core.lastApiCallTime=SipCore.getTime();
            core.apiActive=true;

            CallSession account=callManager.findAccount(address,user,authUser,proxyAddr,matchUser,matchProxy);
            if (account==null) return -1;
            return account.regState;
        }catch(Throwable e){
            SipCore.printError("ERROR: API_GetAccountRegState",e);
            return -1;
        }
    }

// Public API entry points of the SIP stack.

    public final String getAccountRegStateString(String accountProfileId, String displayText, String server, String label, boolean enabled3, boolean selected) {
        String state="";

        try {
            if (core==null || callManager==null) return "SIP stack not initialized";

            core.lastApiTime = SipCore.now();
            core.apiUsed = true;

            CallSession ep = callManager.findEndpoint(accountProfileId, displayText, server, label, enabled3, selected);
            if (ep==null) return "No endpoint ("+callManager.core.getLastRegFailReason(false)+")";

            switch(ep.regState)
            {
            case -1: state = "Not initialized"; break;
            case 0: state = "Connecting..."; break;
            case 1: state = "Registered"; break;
            case 2: state = "Failed"; break;
            case 3: state = "Unregistered"; break;
            default: state= "Unknown"; break;
            }

            if (ep.regState!=1 && ep.regStateReason.length() > 0) state += " ("+ep.regStateReason+")";

            return state;
        }
        catch (Throwable e) {
            SipCore.logError("ERROR: GetAccountRegStateString", e);
            state="Error";
        }
        return state;
    }

    public final String getGlobalStatus() {
        String nline,str = "";
        try {
            if (core==null) return "SIP object not initialized";

            core.lastApiTime = SipCore.now();
            core.apiUsed = true;

            nline = "version: "+core.version+" "+ SipCore.versionInfo+"\r\n";
            str += nline;

            str += "localaddress: "+getMySipUri(false)+" ("+getMySipUri(true)+")\r\n";

            str += "deviceid: "+ core.getDeviceId() +"\r\n";

            str += "bindir: "+SipCore.displayPath("")+"\r\n";
            str += "workdir: "+ SipCore.displayPath(core.workDir)+" ("+ SipCore.displayPath(core.secondaryWorkDir)+")\r\n";
            if (!core.workDir.equals(core.storageDir)) {
                str += "storagedir: "+ SipCore.displayPath(core.storageDir)+"\r\n";
            }

            str += "online: "+SipCore.formatBool(core.isOnline(false))+", registered: "+SipCore.formatBool(core.isRegistered())+" "+SipCore.toText(core.getRegState())+", in call: "+SipCore.formatBool(core.inCall)+", speaking: "+SipCore.formatBool(core.isSpeaking())+", encrypted: "+SipCore.toText(getConnectionState())+"\r\n";
            str += "service: "+SipCore.getServiceState()+"\r\n";

            str += "push: "+core.getPushState()+"\r\n";

            str += "presence: "+core.presence+"\r\n";

            str += "audiorecording devices: "+"\r\n";

            str += "audioplayback devices: "+"\r\n";
            str += "selected audiorecording device: "+core.recordingDevice+", volume: "+SipCore.toText(SipCore.toVolumeLevel(core.recordingVolume))+"\r\n";
            str += "selected audioplayback device: "+core.playbackDevice+", volume: "+SipCore.toText(SipCore.toVolumeLevel(core.playbackVolume))+"\r\n";
            if (core.ringerDevice.length() > 0) str += "selected audioringer device: "+core.ringerDevice+", volume: "+SipCore.toText(SipCore.toVolumeLevel(core.ringerVolume))+"\r\n";

            if (core.blacklist.length() > 0) str += "blacklist: "+core.blacklist+"\r\n";

            if (core.getLastRegFailReason(false).length() > 0) str += "lastregfailreason: "+ core.getLastRegFailReason(false)+"\r\n";
            if (SipCore.lastCallDiscReason.length() > 0) str += "lastcalldiscreason: "+ SipCore.lastCallDiscReason+"\r\n";
            if (core.lastCallDetails.length() > 0) str += "lastcalldetails: "+ core.lastCallDetails+"\r\n";

            str += "\r\n";
            str += "environment: \r\n"+ buildSystemReport();

            return str;
        }
        catch (Throwable e) {
            SipCore.logError("ERROR: API_GetGlobalStatus", e);
        }
        return str;
    }

    public final String getStatusText(boolean halozat_valtva) {
        if (core!=null)
         return core.getLastRegFailReason(halozat_valtva);
        else return "No initialized / sip stack not started";
    }

    public final int getCurrentConnectedCallCount() {
        try {
            if (callManager==null) return 0;

            return callManager.getConnectedCallCount();
        }
        catch (Throwable e) {
            SipCore.logError("ERROR: API_GetCurrentConnectedCallCount", e);
        }
        return 0;
    }

    // Relative file names are placed in the work directory.
    public final boolean saveFile(String filename,String data) {
        try {
            if (core==null) return false;
            if (filename.length() <= 0) filename = "wpextern.dat";
            if (core.workDir.length() > 0 && filename.indexOf(core.workDir) < 0 && !(core.tempDir.length()>0 && filename.charAt(0) == core.tempDir.charAt(0)) ) filename = core.workDir + filename;
            if (core.writeFile(data,filename) <=0 ) return false;
        }
        catch (Throwable e) {
            core.logException(1, "API_SaveFile", e);
            return false;
        }
        return true;
    }

    public final boolean saveFileRaw(String filename,String data) {
        try {
            if (core==null) return false;
            if (filename.length() <= 0) filename = "wpextern.dat";
            if (core.workDir.length() > 0 && filename.indexOf(core.workDir) < 0 && !(core.tempDir.length()>0 && filename.charAt(0) == core.tempDir.charAt(0))) filename = core.workDir + filename;
            if (core.writeRawFile(data, filename, false) <=0 ) return false;
        }
        catch (Throwable e) {
            core.logException(1, "API_SaveFileRaw", e);
            return false;
        }
        return true;
    }

    public final String loadFile(String filename) {
        try {
            if (core==null) return "";
            if (filename.length() <= 0) filename = "wpextern.dat";
            if (core.workDir.length() > 0 && filename.indexOf(core.workDir) < 0 && !(core.tempDir.length()>0 && filename.charAt(0) == core.tempDir.charAt(0))) filename = core.workDir + filename;
            return core.readFile(filename);
        }
        catch (Throwable e) {
            core.logException(1, "API_LoadFile", e);
            return "";
        }
    }

    // Saves a local copy, then uploads it over HTTP to http_addr when that is set, else over FTP.
    public final boolean saveFileRemote(String filename, String data) {
        try {
            if (core==null) return false;
            if (filename.length() <= 0) filename = "rwpextern.dat";
            String localfn = "remote_"+filename;
            if (core.workDir.length() > 0 && localfn.indexOf(core.workDir) < 0 && !(core.tempDir.length()>0 && localfn.charAt(0) == core.tempDir.charAt(0))) localfn = core.workDir + localfn;
            if (core.writeFile(data,localfn) <= 0) return false;

            if (core.httpAddr.length() > 0)
            {
                HttpUploader uploader = new HttpUploader(core.httpAddr,localfn,filename,core);
                uploader.start();
            }
            else
            {
                FtpUploader uploader = new FtpUploader("",localfn, filename, core);
                uploader.start();
            }

            return true;
        }
        catch (Throwable e) {
            core.logException(1, "API_SaveFileRemote", e);
            return false;
        }
    }

    public final boolean loadFileRemote(String filename) {
        try {
            if (core==null) return false;
            if (filename.length() <= 0) filename = "rwpextern.dat";
            String localfn = filename;
            if (core.workDir.length() > 0 && localfn.indexOf(core.workDir) < 0 && !(core.tempDir.length()>0 && localfn.charAt(0) == core.tempDir.charAt(0))) localfn = core.workDir + localfn;
            core.prepareFile(localfn);
            new FtpDownloader(core,"",filename,localfn,1).start();
        }
        catch (Throwable e) {
            core.logException(1, "API_LoadFileRemote", e);
            return false;
        }
        return true;
    }

    public final String loadFileRemoteSync(String filename) {
        try {

            if (core==null) return "";
            if (filename.length() <= 0) return "";
            String path = core.httpAddr;
            if (path.length() <= 0 && core.accessLevel >= 2)
              path = core.decodeString("encrypted__3__GgQOQkoLXlxOBxwXW1gbBloEHxNCF1IeHhYHG0pCXhMSEBdf");
            if (path.length() <= 0) return "";

            return core.httpGet(path+filename);
        }
        catch (Throwable e) {
            core.logException(1, "API_LoadFileRemoteSync", e);
            return "";
        }
    }

    public final boolean isReady()
    {
        if (core==null) return true;

        if (core.pendingOperation.length() > 0) return false;

        if (SipCore.readyOverride) return true;

        if (core.isBlocked()) return false;

        return true;
    }

    public final String httpGet(String url) {
        try {
            if (core==null) return "";
            return core.httpGet(url);
        }
        catch (Throwable e) {
            core.logException(1, "API_HTTPGet", e);
            return "";
        }
    }

    public final boolean httpPost(String url,String data) {
        try {
            if (core==null) return false;
            return core.httpPost(url,data);
        }
        catch (Throwable e) {
            core.logException(1, "API_HTTPPost", e);
            return false;
        }
    }

    public final String httpRequest(String url, String data) {
        try {
            if (core==null) return "";
            return core.httpRequest(url, data);
        }
        catch (Throwable e) {
            core.logException(1, "API_HTTPReq", e);
            return "";
        }
    }

    public final boolean httpRequestAsync(String url, String data) {
        try {
            if (core==null) return false;
            if (data==null) data = "";
            if (core.logLevel>=5) log(5,"EVENT,apicall API_HTTPReqAsync "+url+" ("+data+")");

            new MAsyncTask(core,4,url,data);

            return true;
        }
        catch (Throwable e) {
            core.logException(1, "API_HTTPReqAsync", e);
            return false;
        }
    }

    public final boolean httpRequestAsyncCustom(String url, String data) {
        try {
            if (core==null) return false;
            SipCore.asyncRequestSetting=50;

            if (core.logLevel>=5) log(5,"EVENT,apicall API_HTTPReqAsyncExampleCo "+url+" ("+data+")");

            new MAsyncTask(core,4,url,data);

            return true;
        }
        catch (Throwable e) {
            core.logException(1, "API_HTTPReqAsyncExampleCo", e);
            return false;
        }
    }

    // Reports no sessions while a call is in progress.
    public final int getCallCount2()
    {
        if (core!=null) {
            if (core.sessionCount>0 && (core.inCall || SipCore.hasActiveCall())) return 0;

            return core.sessionCount;
        }
        else return 0;
    }

    public final int logDebugLines(int count)
    {
        if (count<=0) count = 1;

        for (int i=0;i<count;i++) core.writeLog(1, "EVENT,"+SipCore.toText(i)+"xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx", false);

        return 1;
    }

    public final boolean shouldResetBeforeCall() {
        try
        {
            if (core==null) return false;

            if (!SipCore.resetRequested && !core.shouldReset(true,false)) return false;

            // the reset counter starts over after an hour
            if (core.lastResetTime!=0 && SipCore.now()-core.lastResetTime > 60*60*1000) core.resetCount=0;
            if (core.resetCount>25) return false;

            if (core.lastResetTime!=0 && SipCore.now()-core.lastResetTime < 20000) return false;

            if (core.lastCallTime!=0 && SipCore.now()-core.lastCallTime < 10000) return false;
            if (core.inCall || SipCore.hasActiveCall()) return false;

            if (core.isBusy()) return false;

            if (core.logLevel>=2) log(2,"EVENT, need sipstack reset before call");

            core.resetDeadline = SipCore.now()+(7*1000);
            SipCore.resetRequested = false;
            core.resetCount++;
            core.lastResetTime = SipCore.now();
            core.resetDone = false;
            return true;
        }
        catch (Throwable e) {
            SipCore.logError("ERROR: API_ShouldResetBeforeCall", e);
            return false;
        }
    }

    public final boolean startRegistration()
    {
        return register();
    }

    // Re-registers when the connection looks stale, at most once per 20 seconds.
    public final void checkConnection()
    {
        try
        {
            if (core==null) return;
            if (callManager==null) return;

            if (core.logLevel>=5) log(5,"EVENT,apicall API_CheckConnection");

            if (!SipCore.apiAllowed) {log(1,"ERROR,api not allowed"); return; }

            if (core.hasFatalError()) {
                core.reportStatus(core.errorText + " ("+SipCore.toText(core.errorCode)+")");
                return;
            }

            if (core.keyRequired && core.userKey.length() < 2) {log(1,"ERROR, enter your key first"); return; }

            core.apiUsed = true;
            core.lastApiTime = SipCore.now();

            core.refreshNetwork(false, 850, false);

            if (lastCheckTime2!=0 && SipCore.now()-lastCheckTime2 < 20*1000 && SipCore.now()-lastCheckTime2 >= 0) return;

            if (!checking) return;

            if (core.stopped) return;
            if (!core.registerEnabled) return;

            if (!core.initialized) return;

            if (!core.listening) return;

            if (core.registerStartTime==0) return;

            if (core.inCall) return;
            if (SipCore.now() - core.registerStartTime < 2000) return;

            int ac_nstate =core.getRegState();

            if (ac_nstate<2 ||  ac_nstate ==6) return;

            if (ac_nstate ==2 || ac_nstate ==3) {
                if (core.regPhase == 3) return;
                if (core.regPhase == 1 && SipCore.now() - core.registerStartTime < 4 * 1000) return;
            }

            lastCheckTime2 = SipCore.now();

            if (core.logLevel>=3) log(3,"EVENT,reregister on API_CheckConnection "+SipCore.toText(callManager.regAttempts));

            log(1,"EVENT,Verifying...");

            core.verifyTime = SipCore.now();

            callManager.reregister(5, null, defaultLine, "","checkconnection");
        }
        catch (Throwable e)
        {
            try { if (core!=null) core.logException(1, "API_CheckConnection", e); } catch (Throwable ep) {}
            SipCore.logError("ERROR: API_CheckConnection", e);
        }
    }

    public final boolean register() {
     try {
         if (core==null) return false;
         if (core.logLevel>=5) log(5,"EVENT,apicall API_Register");

         if (!SipCore.apiAllowed) {log(1,"ERROR,api not allowed"); return false; }

        core.stopped = false;
        core.registerEnabled = true;
         core.registerRequestTime = SipCore.now();
         core.lastActivityTime = SipCore.now();
         core.apiUsed = true;
         core.lastApiTime = SipCore.now();

        audioOpenRequested=true;
        if (core.registerMode < 0) core.registerMode = 0;

         return true;
     }
     catch (Throwable e) {
        SipCore.logError("ERROR: err5445115", e);
        return false;
    }
    }

    public final boolean initAndStart()
    {
        try {
            try {
                if (core==null) {
                    core = new SipCore(context,sipStack);
                    core.setApi(this);
                    if (core.logLevel>=4) log(4,"EVENT,common initialized1");
                }
            } catch (Throwable e) {SipCore.logError("err7478", e); }

            if (core.logLevel>=5) log(5,"EVENT,apicall API_StartStack");

            core.shutdown = false;
            if (!SipCore.apiAllowed) {log(1,"ERROR,api not allowed"); return false; }

            core.stopping=false;

            core.halted=false;
            core.stopTime=0;
            SipCore.stopAll = false;
            core.apiUsed = true;
            core.stopped = false;
            core.lastActivityTime = SipCore.now();
            core.lastApiTime = SipCore.now();

            apiStarted = true;

            return true;
        }
        catch (Throwable e) {
            SipCore.logError("ERROR: err545435", e);
            return false;
        }
    }

    public final boolean startStackNow()
    {
        return apiStart(false);
    }

    public final boolean startIfNeeded()
    {
        if (startTime2!=0) return true;

        return apiStart(false);
    }

    public final boolean restart() {
        boolean ret = true;
        try {

            apiBusy = true;
            apiStep = 2;
            apiBusy2=true;
            apiStep = 1;

            ret = apiStart(true);

            apiBusy2=false;
            apiStep = 0;

        } catch (Throwable e) {
            if (e.getMessage()!=null) System.out.println("CRITICAL: Error in API_ReStart: "+e.getMessage()+"\r\n");
            else System.out.println("CRITICAL: Error in API_ReStart: Unknown\r\n");
            e.printStackTrace();
        }
        return ret;
    }

/*
 * Exposes a SIP phone's public API. It keeps account, proxy and authentication state and drives a
 * SipCore instance and a CallManager. apiStart creates or rebuilds the core, clears state on a
 * restart, starts the PhoneMainThread once and decides whether registration is requested or should
 * run automatically. The register methods first store credentials in the pending fields;
 * registerAsync later copies them into the live fields, clears the auth state tied to the old
 * server and starts registration. unregister and exit tear the session down. Static flags such as
 * apiStep, resetRequested and credentialsLocked are shared across instances, and the register
 * methods expect a core built earlier by apiStart or the version getters.
 */

    /**
     * ApiStart - starts platform.
     */
    public final boolean apiStart(boolean reInit) {
        // Holds restartCount as it was before a restart. The main thread is only started while
        // this is below 3 and restartCount is below 2.
        int callCount = 0;
        // Keeps SipCore.preservedFlag as it was before the core is replaced, so the reset block
        // can write the same value back.
        boolean refreshed = true;

        // This first block only makes sure a core exists; errors are logged and execution falls
        // through, where a missing core makes the second block throw and return false.
        try {
            apiBusy = true;
            if (core != null) {
                // Cleared before any restart so the core holds no stale reinit time.
                core.lastReinitTime = 0;
                refreshed = SipCore.preservedFlag;
            }
            if (reInit) {
                if (core != null) {
                    log(5, "EVENT,apicall API_ReStart");
                    callCount = restartCount;

                    if (apiStep <= 0) {
                        apiStep = 1;
                    }

                    // Stops the running stack with mode 2 and waits 600 ms before a fresh SipCore
                    // replaces the old one.
                    apiStop(2);
                    SipCore.sleep(600);
                }

                // On reInit a new core is always built, even if none existed before; attach links
                // it back to this object.
                core = new SipCore(context, sipStack);
                core.attach(this);
                log(4, "EVENT,common initialized00");
            }

            // Path for a first call without reInit, or for a reInit where the code above threw
            // before assigning core.
            if (core == null) {
                core = new SipCore(context, sipStack);
                core.attach(this);

                if (core.logLevel >= 4) {
                    log(4, "EVENT,common initialized1");
                }
            }
        } catch (Throwable aaa) {
            try {
                if (core != null) {
                    core.logError(1, "API_StartInner a", aaa);
                }
            } catch (Throwable ertert) {
            }
            SipCore.logException("err744", aaa);
        }

        try {
            // Global gate: when API use is not allowed, nothing below runs and the method reports
            // failure.
            if (!SipCore.apiAllowed) {
                log(1, "ERROR,api not allowed");
                return false;
            }
            if (core.logLevel >= 5) {
                log(5, "EVENT,apicall API_Start (" + SipCore.formatLong(lastStartTime) + " " + SipCore.formatLong(SipCore.now() - lastStartTime) + " rst: " + ((reInit == true) ? "yes" : "no") + ")");
            }

            // Either a restart or a pending resetRequested clears the per-session flags and
            // counters; clearing resetRequested at the end makes the request take effect only
            // once.
            if (reInit || resetRequested == true) {
                apiCalled = false;
                alertEnabled = false;
                echoEnabled = false;
                autoRegister = false;
                networkReady = false;
                cacheDir = commandLine;
                restartPending = false;
                moduleStatus = 0;
                restartCount = 0;
                retryCount = 0;
                SipCore.preservedFlag = refreshed;
                credentialsLocked = false;
                apiStep = 0;

                /// Reset flag
                resetRequested = false;
            }

            // A registered state (2) is lowered to requested (1) on a restart, on the first start,
            // or when the last start was more than 10 s ago, but never while the core is busy.
            // Example: last start at 0 ms, now 12000 ms, so 12000 > 10000 and registerState 2
            // becomes 1.
            if ((reInit || lastStartTime == 0 || SipCore.now() - lastStartTime > 10000) && !core.isBusy()) {
                if (registerState == 2) {
                    registerState = 1;
                }
                if (core.registerMode == 2) {
                    core.registerMode = 1;
                }
            }

            // Updated only after the check above, so the next call measures its gap from this
            // start.
            lastStartTime = SipCore.now();

            apiStep = 0;

            // Clears every shutdown or stop flag a previous exit or stop may have left set, so the
            // core runs again.
            core.shuttingDown = false;
            core.apiActive = true;
            SipCore.startFlag = true;
            core.exiting = false;
            core.stopped = false;
            SipCore.globalStopped = false;
            core.lastApiCallTime = SipCore.now();

            // Moves the core out of start phase 1; other phases stay as they are.
            if (core.startPhase == 1) {
                core.startPhase = 2;
            }

            core.registerStartTime = SipCore.now();
            core.lastIdleTime = 0;
            core.lastApiCallTime = SipCore.now();

            // Stack initialisation runs only on a restart; a plain apiStart reuses the existing
            // stack.
            if (reInit) {
                onInit();
                startStack();
            }
            
            if (mainThread == null && restartCount < 2 && callCount < 3) {
                mainThread = new PhoneMainThread(this);
                mainThread.start();
            }

            // diag sets the auto-register decision. It starts at 1, becomes -4 after connection
            // failures, 2 when a registration has already started or has a registration time, and
            // -2 when the "register" parameter is "false" or "0". Only positive values allow
            // registering below.
            int diag = 1;
            if (core.connectFailCount > 0) {
                diag = -4;
            } else if (core.registerStarted || core.registerTime != 0) {
                diag = +2; // registration started
            } else {
                if (core.getParameter("register", "", true).equalsIgnoreCase("false") || core.getParameter("register", "", true).equalsIgnoreCase("0")) {
                    diag = -2;
                }
            }

            // A usable account needs a server, a username or auth user name, and a password.
            // Example: server "s", label "", authUserName "u", password "p" passes; an empty
            // password gives -3.
            if (diag > 0 && (server.length() <= 0 || (label.length() <= 0 && authUserName.length() <= 0) || password.length() <= 0))
            {
                if (core.logLevel >= 8) {
                    log(8, "EVENT,no reg params. srv: " + server + " usr: " + label + " pwd: " + (password.length() > 0 ? "***" : ""));
                }
                diag = -3;
            }

            // diag becomes -5 while not connected, when registration began less than 4000 ms ago
            // and has not ended, or ended more than 4000 ms ago. Example: registerTime 3000 ms ago
            // with registerEndTime 0 gives -5.
            if (diag > 0 && !connected && core.registerTime != 0 && SipCore.now() - core.registerTime < 4000 && (core.registerEndTime == 0 || SipCore.now() - core.registerEndTime > 4000)) {
                diag = -5; //already trying to register
            }

            // A state already at 2 is left unchanged; only states 0 and 1 are moved here.
            if (diag > 0 && registerState < 2) // if requested or yes, we leave it like that
            {
                if (autoRegister) {
                    if (core.regLogLevel >= 5) {
                        log(5, "EVENT,auto register on api_start because " + SipCore.formatInt(diag));
                        if (core.regLogLevel >= 6) {
                            log(6, "EVENT,regdetails: l: " + SipCore.formatBool(core.isRegistered()) + " " + SipCore.formatInt(core.registerStatus) + " " + SipCore.formatLong(core.registerTime) + " " + SipCore.formatLong(SipCore.now() - core.registerTime) + " " + SipCore.formatLong(core.registerEndTime) + " " + SipCore.formatLong(SipCore.now() - core.registerEndTime));
                        } else {
                            log(5, "EVENT,regdetails: s: " + SipCore.formatInt(core.registerStatus) + " " + SipCore.formatLong(core.registerTime) + " " + SipCore.formatLong(SipCore.now() - core.registerTime) + " " + SipCore.formatLong(core.registerEndTime) + " " + SipCore.formatLong(SipCore.now() - core.registerEndTime));
                        }
                    }

                    // Auto-register marks registration active and sets registerPending, so the
                    // staged registration is carried out later rather than inside this call.
                    registerState = 2;
                    core.registerMode = 2;
                    connected = false;
                    registerPending = true;

                } else
                {
                    if (core.regLogLevel >= 5) {
                        log(5, "EVENT,will auto register on api_start because " + SipCore.formatInt(diag));
                        if (core.regLogLevel >= 6) {
                            log(6, "EVENT,regdetails: l: " + SipCore.formatBool(core.isRegistered()) + SipCore.formatInt(core.registerStatus) + "  " + SipCore.formatLong(core.registerTime) + " " + SipCore.formatLong(SipCore.now() - core.registerTime) + " " + SipCore.formatLong(core.registerEndTime) + " " + SipCore.formatLong(SipCore.now() - core.registerEndTime));
                        } else {
                            log(5, "EVENT,regdetails: s: " + SipCore.formatInt(core.registerStatus) + " " + SipCore.formatLong(core.registerTime) + " " + SipCore.formatLong(SipCore.now() - core.registerTime) + " " + SipCore.formatLong(core.registerEndTime) + " " + SipCore.formatLong(SipCore.now() - core.registerEndTime));
                        }
                    }

                    // Without autoRegister the account is only marked as requested.
                    registerState = 1;
                    core.registerMode = 1;
                }
            } else {
                if (core.regLogLevel >= 5) {
                    log(5, "EVENT,no auto register on api_start becauseX " + SipCore.formatInt(diag) + " (" + SipCore.formatInt(registerState) + ")");
                }
            }

            apiStarted = true;
        } catch (Throwable aaa) {
            try {
                if (core != null) {
                    core.logError(1, "API_StartInner a", aaa);
                }
            } catch (Throwable ertert) {
            }

            // Any failure after the core exists makes apiStart report false, even though some
            // state may already have changed.
            SipCore.logException("ERROR: errgfdd4", aaa);
            return false;
        }
        return true;
    }


    /**
     * Stores the register parameters; registration is started later.
     */
    public final boolean registerAccount(String server, String username, String password, String authUser, String displayName) {

        // The arguments are not validated: empty strings keep whatever was staged before, and
        // nothing is sent to the server here.
        try {
            if (core == null) {
                return false;
            }

            if (core.logLevel >= 5) {
                log(5, "EVENT,apicall API_Register3 " + server + "," + username + "," + authUser + "," + displayName);
            }

            if (!SipCore.apiAllowed) {
                log(1, "ERROR,api not allowed");
                return false;
            }

            core.apiActive = true;
            core.unregisterRequested = false;
            core.registerStartTime = SipCore.now();
            core.registerRequestTime = SipCore.now();
            core.lastApiCallTime = SipCore.now();
            // The pending proxy is always cleared, so this entry point cannot stage a proxy.
            pendingProxy = "";


            if (server.length() > 0) {
                pendingServer = server;
            }
            if (username.length() > 0) {
                pendingUsername = username;
            }
            if (password.length() > 0) {
                pendingPassword = password;
            }
            if (authUser.length() > 0) {
                pendingAuthUser = authUser;
            }
            if (displayName.length() > 0) {
                pendingDisplayName = displayName;
            }

            // Only marks registration as started and pending; registerAsync applies the values
            // later.
            core.registerStarted = true;
            registerPending = true;

            // A negative retry counter is clamped to 0 so registration retries can start over.
            if (core.registerRetry < 0) {
                core.registerRetry = 0;
            }
        } catch (Throwable aaa) {
            SipCore.logException("ERROR: errgfdd4a1", aaa);
            return false;
        }
        return true;
    }


    /**
     * Stores the register parameters and registers at once unless asycnOff is set.
     */
    public final boolean registerWithOptions(String server, String username, String password, String authUser, String displayName, boolean asycnOff) {
        try {
            if (core == null) {
                return false;
            }

            if (core.logLevel >= 5) {
                log(5, "EVENT,apicall API_Register3 " + server + "," + username + "," + authUser);
            }

            if (!SipCore.apiAllowed) {
                log(1, "ERROR,api not allowed");
                return false;
            }

            core.apiActive = true;
            core.unregisterRequested = false;
            core.registerStartTime = SipCore.now();
            core.registerRequestTime = SipCore.now();
            core.lastApiCallTime = SipCore.now();
            pendingProxy = "";

            if (server.length() > 0) {
                pendingServer = server;
            }
            if (username.length() > 0) {
                pendingUsername = username;
            }
            if (password.length() > 0) {
                pendingPassword = password;
            }
            if (authUser.length() > 0) {
                pendingAuthUser = authUser;
            }
            if (displayName.length() > 0) {
                pendingDisplayName = displayName;
            }

            core.registerStarted = true;

            if (core.registerRetry < 0) {
                core.registerRetry = 0;
            }

            // With asycnOff false, registration starts immediately. registerAsync's result is not
            // passed on, so this method still returns true when that attempt is refused.
            if (asycnOff == false) {
                registerAsync();
            } else {
                registerPending = true;
            }

        } catch (Throwable aaa) {
            SipCore.logException("ERROR: errgfdd4b2", aaa);
            return false;
        }
        return true;
    }

    /**
     * API_RegisterEx.
     *
     * @param accounts extra register accounts, or "null" to clear them
     * @return true on success
     */
    public final boolean registerExtraAccount(String accounts) {
        try {
            if (core == null) {
                return false;
            }

            if (core.logLevel >= 5) {
                log(5, "EVENT,apicall API_RegisterEx " + accounts);
            }

            // Extra accounts need a license level above 30.
            if (SipCore.licenseLevel <= 30) {
                log(1, "ERROR,multi-accounts not available with this license");
                return false;
            }

            core.apiActive = true;

            // Strings shorter than 3 characters are rejected; the 4-character "null" passes and is
            // handled below.
            if (accounts.length() < 3) {
                log(2, "ERROR,missing parameter");
                return false;
            }

            core.lastApiCallTime = SipCore.now();

            // "null" in any letter case clears the extra accounts and records when they were
            // cleared; any other value replaces them and zeroes the clear time.
            if (accounts.equalsIgnoreCase("null")) {
                core.extraAccounts = "";
                core.extraAccountsClearTime = SipCore.now();
            } else {
                core.extraAccounts = accounts;
                core.extraAccountsClearTime = 0;
            }

            // Save accounts
            core.setParameter("extraregisteraccounts", core.extraAccounts);

            core.saveParameter("extraregisteraccounts", core.extraAccounts, true, 448, true);

            if (core.registerRetry < 0) {
                core.registerRetry = 0;
            }
        } catch (Throwable aaa) {
            SipCore.logException("ERROR: errgfdd4d4ex", aaa);
            return false;
        }
        return true;
    }


    /**
     * API_RegisterAsync.
     * Applies the pending register parameters and starts the registration.
     *
     * @return true if the registration was started
     */
    private boolean registerAsync() {
        // Applies the staged credentials. It snapshots and clears the pending fields, detects
        // whether the account changed, clears auth state tied to the old server, writes the live
        // fields, validates them and then resets endpoints and registration.
        try {
            if (core == null) {
                return false;
            }

            if (core.logLevel >= 5) {
                log(5, "EVENT,apicall API_RegisterAsync");
            }

            core.shuttingDown = false;
            core.registerStartTime = SipCore.now();
            core.unregisterRequested = false;
            core.registerStarted = true;
            connected = false;
            registerPending = false;

            // Pending values are read and then emptied, so a later call does not apply them twice;
            // pendingProxy is read but not emptied here.
            String rawProxy = pendingProxy;
            String rawServer = pendingServer;
            String rawUsername = pendingUsername;
            String rawPassword = pendingPassword;
            String rawAuthUser = pendingAuthUser;
            String rawDisplayName = pendingDisplayName;

            pendingServer = "";
            pendingUsername = "";
            pendingPassword = "";
            pendingAuthUser = "";
            pendingDisplayName = "";

            String newProxy = core.resolve(rawProxy, rawProxy);
            String newServer = core.resolve(rawServer, rawServer);
            String newUsername = core.resolve(rawUsername, rawUsername);
            String newPassword = core.resolve(rawPassword, rawPassword);
            String newAuthUser = core.resolve(rawAuthUser, rawAuthUser);
            String newDisplayName = core.resolve(rawDisplayName, rawDisplayName);

            // Runs before the block and license checks, so it runs even when registration is then
            // refused.
            afterStart();

            // A blocked core shows its reason and code to the user, and registerState is left
            // unchanged because it is only set below.
            if (core.isBlocked()) {
                core.showMessage(core.blockReason + " (" + SipCore.formatInt(core.blockCode) + ")");
                return false;
            }

            if (core.keyRequired && core.licenseKey.length() < 2) {
                log(1, "ERROR, enter your key first");
                return false;
            }

            core.registerRequestTime = SipCore.now();
            // Registration is marked active before the server and credential checks, so an early
            // return below leaves registerState at 2.
            registerState = 2;
            core.registerMode = 2;

            // If the new connection settings are different, close the current connection
            try {
                String oldServer = server;
                if (core.logLevel >= 6) {
                    log(6, "EVENT,check Remove old endpoints");
                }

                // A change of server, username, auth user or password (both old and new values
                // non-empty) sends command 41 to the call manager; any exception is ignored so
                // registration carries on.
                if (callManager != null && oldServer.length() > 0 && newServer.length() > 0 && !oldServer.equalsIgnoreCase(newServer)
                        || this.label.length() > 0 && newUsername.length() > 0 && !this.label.equals(newUsername)
                        || authUserName.length() > 0 && newAuthUser.length() > 0 && !authUserName.equals(newAuthUser)
                        || password.length() > 0 && newPassword.length() > 0 && !password.equals(newPassword)) {
                    if (core.logLevel >= 2) {
                        log(2, "EVENT,Remove old endpoints2");
                    }
                    callManager.sendCommand(41, null, -1, "", "API_RegisterAsync");
                }
            } catch (Throwable aaa) {
            }

            // Snapshot of realm and opaque, compared further down to decide whether the call
            // manager must reinitialise.
            String old_auth_realm_opaque = authRealm + "_" + authOpaque;

            // Clear proxy settings when the server or proxy changes
            if (newServer.length() > 0 || newProxy.length() > 0)
            {
                authRealm = "";
                callState = 0;

                contact = "";
                contactPort = 0;

                if (userAgent.length() <= 0 || newProxy.length() > 0)
                {
                    if (core.logLevel >= 5) {
                        log(5, "EVENT,clean proxy intern");
                    }
                    authScheme = "";
                    authOpaque = "";
                    authAlgorithm = 0;
                    proxyAddress = "";
                    authNonce = "";
                    proxyPort = 0;
                }
            }

            if (core.logLevel >= 5) {
                log(5, "EVENT,Connect initiated b");
            }

            // Applied after the clearing above so the new proxy is kept.
            if (newProxy.length() > 0) {
                proxyAddress = newProxy;
            }
            // Encoding runs before the password is resolved and stored.
            if (core.passwordEncoding > 0) {
                newPassword = core.encodePassword(newPassword);
            }

            if (newServer.length() > 0) {
                setDisplayText(newServer);
            }
            if (newUsername.length() > 0) {
                // The username is resolved a second time before it is stored.
                this.label = core.resolve(newUsername, newUsername);
            }
            if (newPassword.length() > 0) {
                password = core.resolve(newPassword, newPassword);
            }
            if (newAuthUser.length() > 0) {
                authUserName = core.resolve(newAuthUser, newAuthUser);
            }
            if (newDisplayName.length() > 0) {
                displayName = newDisplayName;
                displayNameResolved = core.resolve(newDisplayName, newDisplayName);
            }


            // Fails when the live server is shorter than 2 characters and no fallback server
            // exists. Example: server "a" with an empty fallback returns false.
            if (server.length() < 2 && SipCore.fallbackServer.length() <= 0)
            {
                log(1, "ERROR,no server selected (3)");
                return false;
            }

            // Missing username: this fails unless missing credentials are allowed and the
            // "register" parameter is "2"; in that case a generated username is used.
            if (label.trim().length() <= 0 && authUserName.trim().length() <= 0 && SipCore.fallbackAuth.length() <= 0) {
                if (!SipCore.allowMissingCredentials) {
                    log(1, "ERROR,no username for register");
                    return false;
                } else {
                    if (core.logLevel >= 5) {
                        log(5, "WARNING,no username for register");
                    }

                    if (!core.getParameter("register", "", true).equals("2")) {
                        return false;
                    } else {
                        String randName = core.generateUsername();
                        log(5, "EVENT,auto set username d to " + randName);
                        label = randName;
                    }
                }
            }

            // Missing password: a fallback auth or a cached password counts as present. Otherwise
            // the same rule as for the username applies, but no password is generated.
            if (password.trim().length() <= 0 && SipCore.fallbackAuth.length() <= 0 && core.cachedPassword.length() <= 0) {
                if (!SipCore.allowMissingCredentials) {
                    log(1, "ERROR,no password for register");
                    return false;
                } else {
                    if (core.logLevel >= 5) {
                        log(5, "WARNING,no password for register");
                    }

                    if (!core.getParameter("register", "", true).equals("2")) {
                        return false;
                    }
                }
            }

            // The error text is cleared before and after resetEndpoints, so an error set during
            // the reset is not kept.
            core.registerError = "";

            resetEndpoints("");

            core.registerError = "";

            // Reinitialises only when endpoints exist and realm or opaque changed. Example: "r_o"
            // before and "_" after a server change triggers it.
            if (callManager != null && core.endpointCount() > 0) {
                if (!old_auth_realm_opaque.equals(authRealm + "_" + authOpaque)) {
                    log(5, "EVENT,reinit...");
                    setStatus("Register...");
                    core.lastReinitTime = SipCore.now();
                    callManager.reinit(false);
                    resetEndpoints("");
                }
            }

            setStatus("Register...");

            // Starts the actual registration with "api register" as the reason.
            resetRegistration("api register");

            registerIssued = true;
        } catch (Throwable aaa) {
            core.logError(1, "API_Register a", aaa);
            return false;
        }
        return true;
    }

    /**
     * GetVersion.
     *
     * @return version string
     */
    public final String getVersion() {
        // Lazily creates and attaches a core like apiStart, without resetting any state.
        try {
            if (core == null) {
                core = new SipCore(context, sipStack);
                core.attach(this);
                if (core.logLevel >= 4) {
                    log(4, "EVENT,common initialized1");
                }
            }

            if (core == null) {
                return "";
            }
            core.lastApiCallTime = SipCore.now();
            core.apiActive = true;

            // The suffix, when set, is added after a single space.
            if (SipCore.versionSuffix.length() > 0) {
                return core.version + " " + SipCore.versionSuffix;
            } else {
                return core.version;
            }
        } catch (Throwable aaa) {
            SipCore.logException("yu45ft34b", aaa);
            // An exception returns "0.0.0" instead of an empty string.
            return "0.0.0";
        }
    }

    /**
     * Initializes the core if needed.
     *
     * @return the major version number
     */
    public final int getMajorVersion() {
        // The static major version is returned even when building the core failed.
        try {
            if (core == null) {
                core = new SipCore(context, sipStack);
                core.attach(this);
                if (core.logLevel >= 4) {
                    log(4, "EVENT,common initialized41");
                }
            }

            if (core != null) {
                core.lastApiCallTime = SipCore.now();
                core.apiActive = true;
            }
        } catch (Throwable aaa) {
            SipCore.logException("yu45rft34b", aaa);
        }
        return SipCore.majorVersion;
    }


    /**
     * Same lazy core creation as getMajorVersion; returns the static minor version whatever
     * happens.
     */
    public final int getMinorVersion() {
        try {
            if (core == null) {
                core = new SipCore(context, sipStack);
                core.attach(this);
                if (core.logLevel >= 4) {
                    log(4, "EVENT,common initialized4171");
                }
            }

            if (core != null) {
                core.lastApiCallTime = SipCore.now();
                core.apiActive = true;
            }
        } catch (Throwable aaa) {
            SipCore.logException("bj765dd3wkkd", aaa);
        }
        return SipCore.minorVersion;
    }


    /**
     * Fixed reply string; it does not touch any state.
     */
    public static String testCommand() {
        return "OK: test command succedded";
    }

    public static String guiStartedMessage() {
        return "OK: gui started understood";
    }


    /**
     * CleanCredentialsEx.
     */
    private void cleanCredentials() {
        // cnst records how far the method got and appears in the error log on failure.
        int cnst = 0;
        try {
            cnst = 1;
            // Locked credentials are kept unchanged.
            if (credentialsLocked == true) {
                return;
            }

            if (core != null && core.logLevel >= 5) {
                log(5, "EVENT,apicall CleanCredentialsEx");
            }

            cnst = 2;
            // Proxy and nonce fields are cleared only when userAgent is empty, the same rule as in
            // registerAsync and unregister.
            if (userAgent.length() <= 0) {
                cnst = 3;
                authScheme = "";
                authOpaque = "";
                authAlgorithm = 0;
                proxyAddress = "";
                authNonce = "";
                proxyPort = 0;
            }

            cnst = 4;
            displayName = "";
            authRealmOverride = "";
            authNonceOverride = "";
            authOpaqueOverride = "";
            authQop = "";

            pendingUsername = "";
            pendingPassword = "";
            pendingAuthUser = "";
            pendingDisplayName = "";

            extraAuthUser = "";
            extraAuthRealm = "";
            extraAuthDomain = "";

            registerPending = false;
            autoDial = false;

            cnst = 5;
            // The core's cached username and password are cleared too, so registerAsync cannot
            // fall back on them.
            if (core != null) {
                core.cachedUsername = "";
                core.cachedPassword = "";
            }

            int stage = 6;
            cnst = 10;
            this.label = "";
            password = "";
            defaultTarget = "";
        } catch (Throwable aaa) {
            if (core != null) {
                core.logError(3, "CleanCredentials (" + SipCore.formatInt(cnst) + ") ", aaa);
            }
        }
    }

    /**
     * Refresh_Registration.
     *
     * @return true if the refresh was requested
     */
    public final boolean refreshRegistration() {
        try {
            if (callManager == null) {
                return false;
            }
            // Sends command 18 for line -2. The result is true whenever a call manager exists and
            // the send did not throw, not whether the refresh succeeded.
            callManager.sendCommand(18, null, -2, "", "");
            return true;
        } catch (Throwable aaa) {
            return false;
        }
    }


    /**
     * ApiUnregister.
     *
     * @param doWait if positive, waits for the unregister to finish (up to the core's unregister timeout)
     * @return true on succes
     */
    public final boolean unregister(int doWait) {
        try {
            if (core == null) {
                return false;
            }

            if (core.logLevel >= 5) {
                log(5, "EVENT,apicall API_Unregister");
            }

            // Set to 1 only after command 16 was sent; the wait below runs only then.
            int doLog = 0;

            // Sending unregister
            try {
                if (core != null) {
                    // With unregister disabled the method reports success without doing anything.
                    if (!core.unregisterEnabled) {
                        return true; // unregister suppressed
                    }

                    // Skipped while now is before unregisterDelayUntil and within 600000 ms of it.
                    // Example: delay ending in 300000 ms returns true; delay ending in 700000 ms
                    // does not skip.
                    if (core.unregisterDelayUntil != 0 && SipCore.now() < core.unregisterDelayUntil && SipCore.now() > core.unregisterDelayUntil - 600000) {
                        return true; // unregister delayed
                    }

                    core.unregisterRequested = true;

                    if (core.logLevel >= 3) {
                        log(3, "EVENT,Applet unregister");
                    }
                }
                core.registerRequestTime = 0;

                core.lastKeepAlive = 0;

                // Resets the stack with mode 1 before the unregister command is sent.
                resetStack(1);

                try {
                    // With an unregister mode set, timers, calls, media, flags and resources are
                    // torn down and the ringtone stopped; errors in this teardown are ignored.
                    if (core.unregisterMode > 0) {
                        core.stopTimers(false, 84525, false);

                        core.clearCalls();

                        core.setMediaActive(false);

                        core.resetFlags(false, false, false);

                        core.releaseResources(false, "stackunregister");

                        core.lastReinitTime = 0;

                        stopRingtone(4);
                    }
                } catch (Throwable iii) {
                }

                // unregistered is cleared before command 16 goes out, so the wait loop below ends
                // only once it is set true again.
                if (callManager != null) {
                    callManager.unregistered = false;
                    core.unregisterTime = SipCore.now();
                    callManager.sendCommand(16, null, defaultLine, "", "api_unregister");
                    doLog = 1;
                }
            } catch (Throwable iii) {
                core.logError(1, "API_Unregister1", iii);
            }

            try {
                if (core.unregisterMode > 0) {
                    // 351 is used only when no stop code was set before.
                    if (core.stopCode <= 0) {
                        core.stopCode = 351;
                    }

                    core.stopPending = true;
                }
            } catch (Throwable iii) {
                core.logError(1, "API_Unregister2", iii);
            }

            try {
                // Waiting for the unregister to finish
                if (doWait > 0 && doLog != 0 && callManager != null && core.unregisterEnabled && core.registerTime != 0 && core.unregisterTimeout > 0 && moduleStatus < 10) {
                    // There is nothing to wait for when no worker exists or an unregister happened
                    // within the last 13000 ms.
                    if (callManager.worker == null || callManager.lastUnregisterTime != 0 && SipCore.now() - callManager.lastUnregisterTime <= 13000) {
                        // nothing to wait for
                    } else {
                        log(5, "EVENT,wait for unreg");
                        int counter = 0;
                        // Polls every 52 ms for unregisterTimeout/50 rounds. Example: a timeout of
                        // 5000 gives 100 rounds, about 5200 ms.
                        while (counter < core.unregisterTimeout / 50 && callManager != null && !callManager.unregistered && moduleStatus < 10) {
                            core.pause(52L);
                            counter++;
                        }
                    }
                }
            } catch (Throwable iii) {
                core.logError(1, "API_Unregister3", iii);
            }

            // mmaax marks progress for the error log.
            int mmaax = 8;
            // Proxy fields are cleared only when userAgent is empty and clearProxyOnUnregister is
            // positive.
            if (!(userAgent.length() <= 0 && core.clearProxyOnUnregister > 0)) {
                // nothing to do
            } else {
                mmaax = 9;
                authScheme = "";
                authOpaque = "";
                authAlgorithm = 0;
                proxyAddress = "";
                authNonce = "";
                proxyPort = 0;
            }

            try {
                mmaax = 10;
                if (callManager != null) {
                    // Command 18 is sent only when both the unregister timeout and proxy clearing
                    // are enabled.
                    if (core.unregisterTimeout > 0 && core.clearProxyOnUnregister > 0) {
                        mmaax = 11;
                        callManager.sendCommand(18, null, defaultLine, "", "");
                    }
                }
            } catch (Throwable iii) {
                core.logError(1, "API_Unregister (" + SipCore.formatInt(mmaax) + ")", iii);
            }

            if (core.logLevel >= 5) {
                log(5, "EVENT,unregister event finished");
            }

        } catch (Throwable aaa) {
            return false;
        }
        return true;
    }


    /**
     * Exit - Cleaning up
     */
    public final void exit() {
        try {
            // Marks API activity so apiStep is at least 1 during shutdown.
            if (apiStep <= 0) {
                apiStep = 1;
            }

            if (core != null) {
                core.exiting = true;
                core.shuttingDown = true;

                if (core.logLevel >= 5) {
                    log(5, "EVENT,apicall API_Exit " + SipCore.formatInt(core.exitMode));
                }

                if (core.logLevel >= 3) {
                    log(3, "EVENT,Applet exit");
                }
            }

            // A negative exit mode is turned into 5 when fullExit is set, or into 2 otherwise.
            if (core != null && core.exitMode < 0) {
                if (SipCore.fullExit == true) {
                    core.exitMode = 5;
                } else {
                    core.exitMode = 2;
                }
            }

            // An exit mode of 0 or below only sets the flags above and does not stop the stack.
            if (core != null && core.exitMode <= 0) {
                return;
            }

            // With no core the exit code is 2, so only the stop below runs.
            int exitCode = 2;
            if (core != null) {
                exitCode = core.exitMode;
                core.registerRequestTime = 0;
            }
            if (exitCode < 0 && SipCore.fullExit == true) {
                exitCode = 5;
            }

            try {
                // Stops with the globally configured mode. For exit codes below 3 nothing else
                // happens.
                apiStop(SipCore.exitStopMode);
                if (exitCode < 3) {
                    return;
                }
            } catch (Throwable iii) {
            }

            if (exitCode > 2 && exitCode != 5) {
                boolean exitStatus = SipCore.exitStatusFlag;
            }
            if (exitCode < 5) {
                return;
            }
        } catch (Throwable aaa) {
        }
    }

    /**
     * ExitEx.
     */
    public final void exitEx() {
        // Logs the call and then runs the same steps as exit.
        try {
            if (core != null && core.logLevel >= 5) {
                log(5, "EVENT,apicall API_ExitEx");
            }
        } catch (Throwable aaa) {
        }
        exit();
    }

/*
 * Gives outside callers one entry point to a SipCore and its CallManager, to send raw SIP, read
 * headers, SDP fields and whole messages, and store per-line parameters, extra SIP headers and SDP
 * fields. Reads look up the call session for a line through callManager.getSession and fall back
 * to the message fields kept on core when the session has nothing. Writes go to a running session
 * (state 12 through 14) when there is one, and otherwise to core-wide defaults, next-call values
 * or the per-line parameter maps held on core. Errors are caught and turned into false or a string
 * beginning with "ERROR:", so callers never see an exception.
 */
    
    
	//Send a raw SIP message on the given line
	public final boolean sendSip(int lineN, String uri_, String msg_, String relp_)
	{
		// Checks run in this order: core, a non-empty first string, the restriction flag, an
		// access key when one is required (a key shorter than 2 chars is rejected), and then
		// callManager. The first one that fails returns false.
		try
		{
            if (core==null) return false;

			if (uri_==null || uri_.length()<=0)
			{
				log(2,"ERROR,missing message to send");
				return false;
			}
	        if (core.isRestricted())
	        {
	            core.showStatus(core.restrictionMessage+" ("+SipCore.intToString(core.restrictionCode)+")");
	            return false;
	        }
	        
            if (core.accessKeyRequired && core.accessKey.length()<2)
            {
                log(1,"ERROR, enter your key first");
                return false;
            }
	        
			if (callManager==null)
			{
				log(2,"ERROR,Not initialized");
				return false;
			}
			
            core.apiUsed = true;

            // Neither string may be null when it reaches normalization or the length() calls in
            // the log line. A null body becomes the literal text "null", but a null account
            // becomes empty.
            if (msg_==null) msg_="null"; 
            if (relp_==null) relp_=""; 

            String uri = core.normalizeApiString(uri_,uri_);
            String msg = core.normalizeApiString(msg_,msg_);
            String relp = core.normalizeApiString(relp_,relp_);

            
			if (core.logLevel>=5) log(5,"EVENT,apicall API_SendSIP. line: "+SipCore.intToString(lineN)+", msg: "+SipCore.intToString(uri.length())+", body: "+SipCore.intToString(msg.length())+", account: "+SipCore.intToString(relp.length()));

            // Command 42 gets the line unchanged, so -1 from sendMessage reaches callManager as
            // is. A true result only means the command was handed to callManager.
            callManager.postCommandWithData(42, null, lineN,uri,msg,relp,"",false);
            return true;
		}
		catch(Throwable t)
		{
			core.logError(1,"API_SendSIP",t);
    		return false;
		}					
	}	

	public final boolean sendMessage(String msg_)
	{
        // The whole message goes in the first argument, with an empty body and account, on line
        // -1.
        return sendSip(-1,msg_, "", "");
    }
    
    
    
	public final String getSipHeader(int lineN,String hdr)
	{
		try
		{
            if (core==null) return "";

            if (core.logLevel>=5) log(5,"EVENT,apicall API_GetSIPHeader "+hdr+" for line "+SipCore.intToString(lineN));
            
            hdr = core.normalizeApiString(hdr,hdr);
            String response="";
            CallSession ep = null;
            
            if (lineN!=-2 && callManager!=null)
            {
           		ep = callManager.getSession((defaultLine>0 && lineN<=0) ? defaultLine : lineN,false);
            }
            
            if (ep!=null)
            {
            	response = ep.lastReceived.text;
                if (response.length()<=0) response = ep.lastMessage;
            }
            
            if (response.length()<=0) response = core.lastMessage;
            
            if (response.length() <= 0)
            {
            	if (core.logLevel>=5) log(5,"EVENT,no message received yet for API_GetSIPHeader "+hdr);
            	return "ERROR: no message received yet";
            }

            else
            {
                // Adds the colon only when "name:" really occurs in the message, so "Contact"
                // becomes "Contact:". An empty hdr throws at charAt, and the catch then returns
                // "ERROR: software error".
                if (hdr.charAt(hdr.length()-1)!=':' && response.indexOf(hdr+":")>=0) hdr+=":";
                
                //fall back to the header with the counterpart meaning
                if (response.indexOf(hdr)<0)
                {
                    if ((hdr.equalsIgnoreCase("User-Agent:") || hdr.equalsIgnoreCase("User-Agent"))) hdr = "Server:";
                    else if ((hdr.equalsIgnoreCase("Server:")  || hdr.equalsIgnoreCase("Server"))) hdr = "User-Agent:";
                    else if ((hdr.equalsIgnoreCase("Warning:") || hdr.equalsIgnoreCase("Warning"))) hdr = "Reason:";
                    else if ((hdr.equalsIgnoreCase("Reason:") || hdr.equalsIgnoreCase("Reason"))) hdr = "Warning:";
                }
                
                // Matching uses case-sensitive indexOf over the whole message text. The value
                // returned is the text after the name, up to the next carriage return, with spaces
                // trimmed.
                if (response.indexOf(hdr)<0) 
                {
                	if (core.logLevel>=5) log(5,"EVENT,header not found for API_GetSIPHeader "+hdr);
                	return "ERROR: header not found";
                }
                else
                {
                    return core.extractHeaderValue(response, hdr, "\r", false).trim();
                }
            }
		}
		catch(Throwable t)
		{
			core.logError(1,"API_GetSIPHeader",t);
    		return "ERROR: software error";
		}					
	}
    /**
     * Any result that starts with "ERROR", including a header value that really begins with that
     * word, is turned into an empty string.
     */
    public final String getSipHeaderOrEmpty(int lineN,String hdr)
    {
    	String d=getSipHeader(lineN,hdr);
        if (d.indexOf("ERROR")==0) return "";
        else return d;
    }
	

	public final String getSdpField(int lineN,String hdr)
	{
		try
		{
            if (core==null) return "";

            if (core.logLevel>=5) log(5,"EVENT,apicall API_GetSDPField "+hdr+" for line "+SipCore.intToString(lineN));

            hdr = core.normalizeApiString(hdr,hdr);
            String response="";
            CallSession ep = null;
            if (lineN!=-2 && callManager!=null)
            {
            	ep = callManager.getSession((defaultLine>0 && lineN<=0) ? defaultLine : lineN,false);
            }
            if (ep!=null)
            {
                // Prefers the stored SDP of the last received message. Otherwise it takes the text
                // after the first blank line ("\r\n\r\n") of the session's or core's last message.
                // A message with no blank line is searched whole.
                response = ep.lastReceived.sdp;
                if (response.length()<=0)
                {
                    response = ep.lastMessage;
                    if (response.contains("\r\n\r\n")) response = core.substringAfter(response,"\r\n\r\n", true);
                }
            }
            if (response.length()<=0)
            {
                response = core.lastMessage;
                if (response.contains("\r\n\r\n")) response = core.substringAfter(response, "\r\n\r\n", true);
            }

            if (response.length() <= 0)
            {
            	if (core.logLevel>=5) log(5,"EVENT,no message received yet for API_GetSDPField "+hdr);
                return "ERROR: no message received yet";
            }
            
            else
            {
                // Gives the last SDP line a terminator, so extraction up to "\r" also works for
                // the final field.
                response+="\r\n";

        		// "m" becomes "m=" when "m=" is in the body. Only the first match is returned, so
        		// with several m= lines you get the first media line.
        		if (hdr.charAt(hdr.length()-1)!='=' && response.indexOf(hdr+"=")>=0) hdr+="=";

                if (response.indexOf(hdr)<0) 
                {
                	if (core.logLevel>=5) log(5,"EVENT,header not found for API_GetSDPField "+hdr);
                	return "ERROR: header not found";
                }
                else 
                {
                    return core.extractHeaderValue(response, hdr, "\r", false).trim();
                }
            }
		}
		catch(Throwable t)
		{
			core.logError(1,"API_GetSDPField",t);
    		return "ERROR: software error";
		}					
	}
	

	/**
	 * Only positive line numbers select a session here; zero and negative lines go straight to
	 * core's messages, without the defaultLine mapping the other readers use.
	 */
	public final String getSipMessage( int lineN,int type,int which)
	{
		try
		{
			if (core==null) return "";
            
            
            CallSession ep = null;
            
            if (lineN>0)
            {
                if (callManager!=null)
				{
					ep = callManager.getSession(lineN,false);
					// Drops a session whose own line differs from the one asked for, so another
					// line's traffic is never returned.
					if (ep!=null && ep.line!=lineN)
					{
						ep=null;
						if (core.logLevel>=5) log(5,"EVENT,ep line doesnt match");
					}
				}
            }
            
            if (core.logLevel>=5) log(5,"EVENT,apicall API_GetSIPMessage "+SipCore.intToString(lineN)+"/"+SipCore.intToString(type)+"/"+SipCore.intToString(which)+" "+(ep==null ? "common" : "ep_"+core.stateName(ep.state)));
            
            String response = "";
            
            core.apiUsed = true;
                            
            if (ep!=null)
            {
                // type <= 0 picks the lastMessage family and any other type picks
                // lastOtherMessage. which 1 to 4 selects the Kind1..Kind4 slots, and any other
                // value the most recent one. For example, (2, 1, 0) returns session 2's
                // lastOtherMessage, or else core.lastOtherMessage.
                if (type<=0) switch (which)
                {
                    case 1: response = ep.lastMessageKind1;
                        break;
                    case 2: response = ep.lastMessageKind2;
                        break;
                    case 3: response = ep.lastMessageKind3;
                        break;
                    case 4: response = ep.lastMessageKind4;
                        break;
                    default: response = ep.lastMessage;
                        break;
                }
                else switch (which)
                {
                    case 1: response = ep.lastOtherMessageKind1;
                        break;
                    case 2: response = ep.lastOtherMessageKind2;
                        break;
                    case 3: response = ep.lastOtherMessageKind3;
                        break;
                    case 4: response = ep.lastOtherMessageKind4;
                        break;
                    default: response = ep.lastOtherMessage;
                        break;
                }
            }

            // Core is consulted with the same type and which choice, and only when the session
            // gave nothing.
            if (response.length()<=0)
            {
                if (type<=0) switch (which)
                {
                    case 1: response = core.lastMessageKind1;
                        break;
                    case 2: response = core.lastMessageKind2;
                        break;
                    case 3: response = core.lastMessageKind3;
                        break;
                    case 4: response = core.lastMessageKind4;
                        break;
                    default: response = core.lastMessage;
                        break;
                }
                else switch (which)
                {
                    case 1: response = core.lastOtherMessageKind1;
                        break;
                    case 2: response = core.lastOtherMessageKind2;
                        break;
                    case 3: response = core.lastOtherMessageKind3;
                        break;
                    case 4: response = core.lastOtherMessageKind4;
                        break;
                    default: response = core.lastOtherMessage;
                        break;
                }
            }

            if (response.length() <= 0)
            {
            	return "ERROR: SIP message not found";
            }
            else 
            {
            	return response;
            }
		}
		catch(Throwable t)
		{
			core.logError(1,"API_GetSIPMessage",t);
    		return "ERROR: software error";
		}					
	}
	
	
	public final boolean setLineParameter( int lineN,String parameter,String value,int startonly)
	{
		try
		{
			if (core==null) return false;
            
            // Line -2 means a global setting and hands over to setParameter before the apiAllowed
            // check.
            if (lineN==-2)
            {
            	return setParameter(parameter,value);
            }
            
            if (!SipCore.apiAllowed)
            {
            	log(1,"ERROR,api not allowed");
            	return false;
            }        		
            
            core.lastApiCallTime = SipCore.currentTime();
            
            core.apiUsed = true;
                            
            apiCalled = true;
            
            // Surrounding double quotes are removed both before and after normalization. For
            // example, "\"abc\"" is stored as abc.
            if (value.length()>1 && value.charAt(0)=='"' && value.charAt(value.length()-1)=='"') value = value.substring(1,value.length()-1).trim();

            parameter = core.normalizeApiString(parameter,parameter);
            // Parameter names are trimmed and lowercased, so keys are matched without regard to
            // case.
            parameter = parameter.trim().toLowerCase();
            value = core.normalizeApiString(value,value);
            value = value.trim();

            if (value.length()>1 && value.charAt(0)=='"' && value.charAt(value.length()-1)=='"') value = value.substring(1,value.length()-1).trim();  
            
            if (lineN==0)
            {
                if ((parameter.length()<=0 || (parameter.length()==4 && parameter.equals("NULL")) || (parameter.length()==9 && parameter.equals("undefined"))) &&
                    (value.length()<=0 || (value.length()==4 && value.equals("NULL")) || (value.length()==9 && value.equals("undefined"))))
                {
                    core.permanentLineParams = null; core.nextLineParams = null;
                	if (core.logLevel>=5) log(5,"EVENT,API_SetLineParameter line parameters cleared");
                    return false;
                }
            }
            
			// -1 means the default line. Any line still negative after this mapping is rejected.
			if (lineN==-1) lineN = defaultLine;
			if (lineN==-1)
			{
				CallSession ep = callManager.getSession((defaultLine>0 && lineN<=0) ? defaultLine : lineN,false);
				if (ep!=null) lineN=ep.line;
			}
			if (lineN<0) 
			{
				if (core.logLevel>=5) log(5,"EVENT,API_SetLineParameter invalid line "+SipCore.intToString(lineN));
				return false;			
			}

            // The value "DEF" is replaced by the entry for this parameter from
            // core.defaultSettings. When there is no such entry, the call returns true and stores
            // nothing.
            if ((value.length() == 3) && (value.equals("DEF")))
            {
            	String dval = core.getDefaultSetting(core.defaultSettings, parameter);
                if (dval == null)
                {
                    return true;
                }
                value = dval;
            }
            else if ((value.length() == 9) && (value.equals("undefined"))) 
            {
            	return false;
            }
					
			if (core.logLevel>=5) log(5,"EVENT,apicall API_SetLineParameter. line:  "+SipCore.intToString(lineN)+", key: "+parameter+", value: "+value);

            // Both maps are created lazily. They are keyed by line number, and key 0 holds the
            // settings for all lines, as getLineParameter reads them.
            if (core.permanentLineParams==null) core.permanentLineParams = new HashMap<Integer, HashMap<String, String>>();
            if (core.nextLineParams==null) core.nextLineParams = new HashMap<Integer, HashMap<String, String>>();
            
            HashMap<String, String> parameters_starting = core.permanentLineParams.get(lineN);
            HashMap<String, String> parameters_once = core.nextLineParams.get(lineN);
            

            // For a positive line, the value is first applied to a call in state 12 to 14 on that
            // line. With startonly <= 0 the call ends there and nothing is stored for later calls.
            // With startonly > 0 it goes on to store the value as well.
            if ((lineN>=-1) && (lineN!=0) && (callManager!=null) && !(value.length()==4 && value.equals("NULL")))
            {
                CallSession ep = callManager.getSession((defaultLine>0 && lineN<=0) ? defaultLine : lineN,true);
    			if (ep!=null && (ep.state<12 || ep.state>=15)) ep=null;
                
                if (ep!=null)
                {
                    ep.applyParameter(parameter, value);
                    if (startonly <= 0) 
                    {
                    	if (core.logLevel>=5) log(5,"EVENT,setting applied to current running line only: "+SipCore.intToString(ep.line));
                    	return true;
                    }
                    else 
                    {
                    	if (core.logLevel>=5) log(5,"EVENT,setting applied also for the current running line: "+SipCore.intToString(ep.line));
                    }	
                }
            }
            
            // The value "NULL" removes the key from the permanent map when startonly > 0, or from
            // the next-call map otherwise. Nothing is stored in that case.
            if (value.length()==4 && value.equals("NULL"))
            {
                if ((startonly>0) && (parameters_starting!=null))
                {
                    parameters_starting.remove(parameter);
                    if (core.logLevel>=5) log(5,"EVENT,permanent line settings cleared");
                }
                else if ((startonly<=0) && (parameters_once!=null))
                {
                    parameters_once.remove(parameter);
                    if (core.logLevel>=5) log(5,"EVENT,temporary line settings cleared");
                }
            }        
            else
            {
                // startonly > 0 stores into permanentLineParams, meant for every new call on this
                // line. Otherwise it stores into nextLineParams, meant only for the next new call.
                if (startonly>0)
                {
                    if (parameters_starting==null)
                    {
                    	parameters_starting = new HashMap<String, String>();
                    	core.permanentLineParams.put(lineN, parameters_starting);
                    }
                    parameters_starting.put(parameter, value);
                    if (core.logLevel>=5) log(5,"EVENT,setting will be applied for all new "+SipCore.intToString(lineN)+" line");
                }
                else 
                {
                    if (parameters_once==null)
                    {
                    	parameters_once = new HashMap<String, String>();
                    	core.nextLineParams.put(lineN, parameters_once);
                    }
                    parameters_once.put(parameter, value);
                    if (core.logLevel>=5) log(5,"EVENT,setting will be applied only for the next new "+SipCore.intToString(lineN)+" line");
                }    
            }
            
            return true;
		}
		catch(Throwable t)
		{
			core.logError(1,"API_SetLineParameter",t);
    		return false;
		}					
	}


    
	public final String getLineParameter( int lineN,String parameter)
	{
		try
		{
	        String response = "";

            if (core==null) return response;

            // Line -2 reads a global setting through getParameter, as the setter does.
            if (lineN==-2)
            {
            	return getParameter(parameter);
            }
            
            if (!SipCore.apiAllowed)
            {
            	log(1,"ERROR,api not allowed");
            	return response;
            }        		
            
            core.lastApiCallTime = SipCore.currentTime();
            
            core.apiUsed = true;
            apiCalled = true;

            parameter = core.normalizeApiString(parameter,parameter);
            parameter = parameter.trim();
            parameter = parameter.toLowerCase();

            // An empty or "undefined" name returns an empty string.
            if (parameter.length()<=0 || (parameter.length()==4 && parameter.equals("NULL")) || (parameter.length()==9 && parameter.equals("undefined")))
            {
            	if (core.logLevel>=5) log(5,"EVENT,API_GetLineParameter invalid parameter "+parameter);
            	return response;
            }
            
	        if (lineN==-1) lineN = defaultLine;
		    
	        if (lineN==-1)
		    {
				CallSession ep = callManager.getSession((defaultLine>0 && lineN<=0) ? defaultLine : lineN,false);
				if (ep!=null) lineN=ep.line;
		    }

            //line 0 holds the settings for all lines; line specific settings override them
        	String tmp;
            if (core.permanentLineParams!=null)
            {
            	HashMap<String, String> parameters = core.permanentLineParams.get(0);
            	if (parameters!=null)
            	{
            		if ((tmp=parameters.get(parameter))!=null) response = tmp;
            	}
            }
            if (core.nextLineParams!=null)
            {
            	HashMap<String, String> parameters = core.nextLineParams.get(0);
            	if (parameters!=null)
            	{
            		if ((tmp=parameters.get(parameter))!=null) response = tmp;
            	}
            }
            if (lineN>0)
            {
                if (core.permanentLineParams!=null)
                {
                	HashMap<String, String> parameters = core.permanentLineParams.get(lineN);
	            	if (parameters!=null)
	            	{
	            		if ((tmp=parameters.get(parameter))!=null) response = tmp;
	            	}
                }
                if (core.nextLineParams!=null)
                {
                	HashMap<String, String> parameters = core.nextLineParams.get(lineN);
	            	if (parameters!=null)
	            	{
	            		if ((tmp=parameters.get(parameter))!=null) response = tmp;
	            	}
                }
            }
                        
			if (core.logLevel>=5) log(5,"EVENT,apicall API_GetLineParameter. line:  "+SipCore.intToString(lineN)+", key: "+parameter+", value: "+response);

			return response;
		
		}
		catch(Throwable t)
		{
			core.logError(1,"API_GetLineParameter",t);
    		return "";
		}					
	}
	

	
	public final boolean setSipHeader(int lineN,String hdr)
	{
		try
		{
			if (core==null) return false;

			if (core.logLevel>=5) log(5,"EVENT,apicall API_SetSIPHeader "+hdr+" for line "+SipCore.intToString(lineN));

			// afterStart runs before the restriction check and before any header is stored.
			afterStart();
			
            hdr = core.normalizeApiString(hdr,hdr);
            
    		if (core.isRestricted())
	        {
	            core.showStatus(core.restrictionMessage+" ("+SipCore.intToString(core.restrictionCode)+")");
	            return false;
	        }
    		
    		// For a positive line or -1, headers are merged into the running call (state 12 to 14)
    		// on that line. When no such call exists they are merged into the defaults instead,
    		// with a warning logged.
    		if (lineN>=-1 && lineN!=0 && callManager!=null)
    		{
    			CallSession ep = callManager.getSession((defaultLine>0 && lineN<=0) ? defaultLine : lineN,false);
    			if (ep!=null && (ep.state<12 || ep.state>=15)) ep=null;
    			
    			if (ep==null)
    			{
    				if (core.logLevel>=2) log(2,"WARNING,No such line with call "+SipCore.intToString(lineN)+". will use as default");
    				core.defaultSipHeaders = core.mergeFields(core.defaultSipHeaders,hdr,false);
    				if (core.logLevel>=5) log(5,"EVENT,header was set a to "+core.defaultSipHeaders);
    			}
    			else
    			{
    				ep.sipHeaders = core.mergeFields(ep.sipHeaders,hdr,false);
	                if (core.logLevel>=5) log(5,"EVENT,header was set b to "+ep.sipHeaders+" (epline: "+SipCore.intToString(ep.line)+" ep: "+ep.endpointName+" def: "+core.defaultSipHeaders+")");
    			}
    		}
            else if (lineN==-3)
            {
            	// Line -3 builds the next-call headers from the current defaults plus hdr, and
            	// leaves the defaults unchanged.
            	core.nextCallSipHeaders = core.mergeFields(core.defaultSipHeaders,hdr,false);
                if (core.logLevel>=5) log(5,"EVENT,header was set for the next call to "+core.defaultSipHeaders);
            }
            else if (lineN==0)
            {
            	if (core.logLevel>=5) log(5,"EVENT,header cleared "+core.defaultSipHeaders+" / "+hdr);
            	core.defaultSipHeaders = hdr;
            }
            else
            {
            	// Reached for other negative lines such as -2, or for any line when callManager is
            	// null. hdr is merged into the defaults.
            	core.defaultSipHeaders = core.mergeFields(core.defaultSipHeaders,hdr,false);
                if (core.logLevel>=5) log(5,"EVENT,header was set c to "+core.defaultSipHeaders);
            }
			
            return true;
		}
		catch(Throwable t)
		{
			core.logError(1,"API_SetSIPHeader",t);
    		return false;
		}					
	}


	/**
	 * Uses the same line routing as setSipHeader. media <= 0 targets the session-level SDP fields
	 * and media > 0 targets the media-level fields. mergeFields is called with true here, where
	 * header merging passes false.
	 */
	public final boolean setSdpField(int lineN, String hdr, int media)
	{
		try
		{
			if (core==null) return false;

			if (core.logLevel>=5) log(5,"EVENT,apicall API_SetSDPField "+hdr+", type: "+SipCore.intToString(media)+" for line "+SipCore.intToString(lineN));

			afterStart();
			
            hdr = core.normalizeApiString(hdr,hdr);

            if (core.isRestricted())
	        {
	            core.showStatus(core.restrictionMessage+" ("+SipCore.intToString(core.restrictionCode)+")");
	            return false;
	        }

            if (lineN>=-1 && lineN!=0 && callManager!=null)
    		{
    			CallSession ep = callManager.getSession((defaultLine>0 && lineN<=0) ? defaultLine : lineN,false);
    			if (ep!=null && (ep.state<12 || ep.state>=15)) ep=null;
    			if (ep==null)
    			{
    				if (core.logLevel>=2) log(2,"WARNING,No such line with call "+SipCore.intToString(lineN)+". will use as default");
    				if (media<=0)
    				{
    					core.defaultSdpFields = core.mergeFields(core.defaultSdpFields,hdr,true);
    					if (core.logLevel>=5) log(5,"EVENT,sdp field was set a to "+core.defaultSdpFields);
    				}
    				else
    				{
    					core.defaultSdpMediaFields = core.mergeFields(core.defaultSdpMediaFields,hdr,true);
    					if (core.logLevel>=5) log(5,"EVENT,sdp field media was set aa to "+core.defaultSdpMediaFields);
    				}
    			}
    			else
    			{
        			if (media<=0) 
        			{
        				ep.sdpFields = core.mergeFields(ep.sdpFields,hdr,true);
        				if (core.logLevel>=5) log(5,"EVENT,sdp field was set b to "+ep.sdpFields+" (ep: "+ep.endpointName+" def: "+core.defaultSdpFields+")");
        			}
        			else 
        			{
        				ep.sdpMediaFields = core.mergeFields(ep.sdpMediaFields,hdr,true);
        				if (core.logLevel>=5) log(5,"EVENT,sdp field media was set bb to "+ep.sdpMediaFields+" (ep: "+ep.endpointName+" def: "+core.defaultSdpMediaFields+")");
        			}
    			}
    		}
			else if (lineN==-3)
			{
				if (media<=0) 
				{
					core.nextCallSdpFields = core.mergeFields(core.defaultSdpFields,hdr,true);
	                if (core.logLevel>=5) log(5,"EVENT,next sdp field was set j to "+core.defaultSdpFields);
				}
				else 
				{
					core.nextCallSdpMediaFields = core.mergeFields(core.defaultSdpMediaFields,hdr,true);
	                if (core.logLevel>=5) log(5,"EVENT,next sdp field media was set jj to "+core.defaultSdpMediaFields);
				}
			}
			else if (lineN==0)
			{
				if (media<=0) 
				{
					core.nextCallSdpFields = hdr;
	            	if (core.logLevel>=5) log(5,"EVENT, sdp field cleared to "+core.defaultSdpFields);
				}
				else 
				{
					core.nextCallSdpMediaFields = hdr;
	            	if (core.logLevel>=5) log(5,"EVENT, sdp field media cleared to "+core.defaultSdpMediaFields);
				}
			}
            else
            {
            	if (media<=0) 
            	{
            		core.defaultSdpFields = core.mergeFields(core.defaultSdpFields,hdr,true);
	                if (core.logLevel>=5) log(5,"EVENT,sdp field was set c to "+core.defaultSdpFields);
            	}
            	else 
            	{
            		core.defaultSdpMediaFields = core.mergeFields(core.defaultSdpMediaFields,hdr,true);
	                if (core.logLevel>=5) log(5,"EVENT,sdp field media was set cc to "+core.defaultSdpMediaFields);
            	}
            }		
            return true;
		}
		catch(Throwable t)
		{
			core.logError(1,"API_SetSDPField",t);
    		return false;
		}					
	}

    public final boolean requestCapabilities(String name, String identity)
    {
		try
		{
            if (core.logLevel>=5) log(5,"EVENT,apicall API_CapabilityRequest");

			afterStart();
			
            if (core!=null && core.isRestricted())
	        {
	            core.showStatus(core.restrictionMessage+" ("+SipCore.intToString(core.restrictionCode)+")");
	            return false;
	        }
    		          
            log(1,"EVENT,CapabilityRequest");
            
            name = core.normalizeApiString(name,name);
            identity = core.normalizeApiString(identity,identity);
            
            // A non-empty name becomes the display text and a non-empty identity becomes label.
            // Empty arguments keep the current values.
            if (name.length()>0) setDisplayText(core.normalizeApiString(name,name));
            if (identity.length()>0) label = core.normalizeApiString(identity,identity);
    		 
 			// A server string of at least 2 chars, or a preset server, is required before anything
 			// is reset or started.
 			if (server.length()<2 && !(SipCore.presetServer.length()>0))
 			{
				log(1,"ERROR,no server selected (4)");
				return false;
 			}
 	        

 	        // When no label, auth user name or preset username is available, label becomes
 	        // "unknown".
 	        if (label.trim().length()<=0 && authUserName.trim().length()<=0 && !(SipCore.presetUsername.length()>0)) label="unknown";
            
            // Endpoints are reset before initAndStart(3). Command 14 is then posted on
            // defaultLine, the step the log calls sending options.
            resetEndpoints("");
            
            // Restriction is checked again after the reset. If it is set now, only the status is
            // shown, and the method still returns true. Errors from starting or posting are logged
            // at level 2 and do not change the true result.
            try
	        {
		        if (core!=null && core.isRestricted())
		        {
		            core.showStatus(core.restrictionMessage+" ("+SipCore.intToString(core.restrictionCode)+")");
		        }
		        else
		        {
					initAndStart(3);
					log(3,"EVENT,will send options");

	 	            if (callManager!=null)
	 	            {
	 	            	callManager.postCommand(14,null,defaultLine, "", "");
	 	            }
		        }
	        }
	        catch(Throwable t)
	        {
	        	core.logError(2,"phone.sendoptions",t);
	        }
			
			return true;
		}
        catch (Throwable t)
        {
        	core.logError(1,"API_CapabilityRequest",t);
        	return false;
        }
    }



	//************************************** API **********************************************
	/**
	 * Set custom rtp header extension for a line, globally or for the next call
	 * @param line line number
	 * @param profile profile or 0
	 * @param infoText custom header
	 * @return operation succeeded
	 */
	public final boolean setRtpHeaderExtension(int line, int profile, String infoText) {
		// Routes by line: values of -1 or above except 0 go to a call, -3 goes to the next new
		// call, and 0, -2 or below -3 go to the global extension.
		try{
			if(core==null) return false;

			if(core.logLevel>=5)log(5,"EVENT,apicall API_RTPHeaderExtension "+infoText+", profile: "+SipCore.toStr(profile)+" for line "+SipCore.toStr(line));
			afterStart();

			String s = core.filterInput(infoText, infoText);

			if(core.isBlocked()){
				core.displayStatus(core.blockReason+" ("+SipCore.toStr(core.blockCode)+")");
				return false;
			}
			else{
				// The profile is global and changes only when something is being set, so a clear
				// with profile 0 and empty text keeps the previous profile.
				if(profile>0 || s.length()>0) core.extHeaderProfile = profile;

				if(line>=-1 && line!=0 && callManager!=null){
					CallSession ep = callManager.findByLine(defaultLine>0 && line<=0 ? defaultLine : line,false);
					if(ep!=null && (ep.state<12 || ep.state>=15)) ep=null;
					if(ep==null){
						if(core.logLevel>=2)log(2,"WARNING,No such line with call "+SipCore.toStr(line)+". will use as global");
						if (profile == 0 && s.length() <= 0) { core.globalRtpExtension = null; if(core.logLevel>=5)log(5,"EVENT,extra rtp was cleared for global failback");}
						else{core.globalRtpExtension = SipCore.stringToBytes(s);if(core.logLevel>=5)log(5,"EVENT,extra rtp was set for global failback");}
					}
					else{
						// A cleared per-call extension becomes a one-byte array rather than null,
						// unlike the global and next-call slots.
						if (profile == 0 && s.length() <= 0) {ep.extHeader = new byte[1]; if(core.logLevel>=5)log(5,"EVENT,extra rtp was cleared for ep: "+ep.callId);}
						else{ep.extHeader = SipCore.stringToBytes(s); if(core.logLevel>=5)log(5,"EVENT,extra rtp was set for ep: "+ep.callId);}
					}
				}
				else if(line==-3){
					if (profile == 0 && s.length() <= 0) {core.nextCallRtpExtension = null; if(core.logLevel>=5)log(5,"EVENT, extra rtp was cleared for the next call");}
					else{core.nextCallRtpExtension = SipCore.stringToBytes(s);if(core.logLevel>=5)log(5,"EVENT, extra rtp was set for the next call");}
				}
				else{
					if (line == 0 && profile <= 0 && s.length() <= 0) {core.globalRtpExtension = null; if(core.logLevel>=5)log(5,"EVENT, extra rtp cleared for global");}
					else if (profile == 0 && s.length() <= 0) {core.globalRtpExtension = null; if(core.logLevel>=5)log(5,"EVENT,extra rtp was cleared for global");}
					else{core.globalRtpExtension = SipCore.stringToBytes(s); if(core.logLevel>=5)log(5,"EVENT,extra rtp was set for global");}
				}
				return true;
			}
		}
		catch(Throwable e){
			core.logException(1, "API_RTPHeaderExtension",e);
			return false;
		}
	}

	/**
	 * Set push-to-talk mode for line
	 * @param line line number or 0
	 * @param ptt mode ptt
	 * @param pttid ptt id or 0
	 * @return success
	 */
	public final boolean setPtt(int line,int ptt, int pttid) {
		return setPttForEndpoint(line,ptt,pttid,null);
	}
	
	/**
	 * ep is null when reached through setPtt; a non-null ep skips the line lookup and uses a wider
	 * state check (7 to 14) than the lookup path (12 to 14).
	 */
	public final boolean setPttForEndpoint(int line,int ptt, int pttid,CallSession  ep) {
		try{
			if(core==null) return false;

			if(core.logLevel>=5){
				if(ep!=null)log(5,"EVENT,set default PTT on line: "+SipCore.toStr(line)+" ptt: "+SipCore.toStr(ptt)+" pttid: "+SipCore.toStr(pttid));
				else log(5,"EVENT,apicall API_ED137PTT line: "+SipCore.toStr(line)+" ptt: "+SipCore.toStr(ptt)+" pttid: "+SipCore.toStr(pttid));
			}
			if(callManager==null){
				log(1,"ERROR,Not initialized");
				return false;
			}
			if(ptt<0 || ptt>7){
				log(1,"ERROR,Invalid PTT value 0-7");
				return false;
			}
			// PTT is refused unless some call exists, so it never sets a global extension while
			// idle.
			if(!callManager.hasCall()){
				log(1,"ERROR,No call in progress");
				return false;
			}

			// Line -2 is kept as it is so that the direction step below can pick the line -2
			// action.
			if(line<=0 && line!=-2 && defaultLine>0) line = defaultLine;

			boolean stop = (ptt<=0);
			// A negative pttid means use the configured core.defaultPttId.
			if(pttid<0) pttid = core.defaultPttId;

			//attach ptt info to next packets RTP header extension
			core.extHeaderProfile = 103;

			// The word is built in val, then SipCore.intToBytes copies it into this 4-byte array.
			byte data[] = new byte[4]; data[0]=0; data[1]=0; data[2]=0; data[3]=0;
			int val = 0;

			//pack ptt value and ptt id into the header extension word
			val = val|ptt;
			// Final layout: ptt in bits 29 to 31, a zero bit, pttid in bits 24 to 27, then zeros.
			// Example: ptt 1, pttid 2 gives (1<<29)|(2<<24) = 0x22000000.
			val = val<<1; val = val|0;
			val = val<<4; val = val|pttid;
			val = val<<1; val = val|0;
			val = val<<1; val = val|0;
			val = val<<22;

			SipCore.intToBytes(val, data);

			if(core.logLevel>=8)log(8,"EVENT,ptt bytes: "+SipCore.toStr(data[0])+" "+SipCore.toStr(data[1])+" "+SipCore.toStr(data[2])+" "+SipCore.toStr(data[3]));


			if(line>=-1 && line!=0 && callManager!=null){//headerextension extra info

				CallSession e = ep;
				//find newest if no ep was specified, else check specified endpoint if isincall
				if(e==null){
					// With no explicit endpoint, the session on the line is used only if it is in
					// states 12 to 14, otherwise the global extension is used.
					e = callManager.findByLine(defaultLine>0 && line<=0 ? defaultLine : line,false);
					if(e!=null && (e.state<12 || e.state>=15)) e=null;
				}
				else{
					if(e.state<7 || e.state>=15){
						if(core.logLevel>=3)log(3,"EVENT,(warn) ep is not in call "+SipCore.toStr(line)+". ignore PTT switch.");
						return false;
					}
				}
				if(e==null){
					if(core.logLevel>=2)log(2,"WARNING,No such line with call "+SipCore.toStr(line)+". will use as global");
					core.globalRtpExtension = new byte[4];
					System.arraycopy(data,0,core.globalRtpExtension,0,4);
					if(core.logLevel>=5)log(5,"EVENT,extra rtp ptt was set for global failback");
				}
				else{
					//attach ptt info to next packets RTP header extension
					e.extHeader = new byte[4];
					System.arraycopy(data,0,e.extHeader,0,4);
					if(core.logLevel>=5)log(5,"EVENT,extra rtp ptt was set for ep: "+e.callId);

					// Turning PTT on for a held session also triggers callManager action 44 on the
					// same line; turning it off leaves the hold alone.
					if(!stop && e.holdState>=3) {
						if(core.logLevel>=5)log(5,"EVENT,ep is in hold. unholding. "+e.callId);
						callManager.doAction(44,null,line,"0","0");
					}
				}
			}
			else{//global
				//attach ptt info to next packets RTP header extension
				core.globalRtpExtension = new byte[4];
				System.arraycopy(data,0,core.globalRtpExtension,0,4);
				if(core.logLevel>=5)log(5,"EVENT,extra rtp ptt was set for global");
			}


			// stop sends "1" and start sends "0", paired with the fixed "2"; an explicit ep uses
			// setDirection, line -2 uses action 13 and every other line uses action 7.
			String val2 = stop ? "1" : "0";
			String s2 = SipCore.toStr(2);

			if(ep!=null) callManager.setDirection(line,SipCore.parseInt(val2,-1),SipCore.parseInt(s2,-1));
			else if(line==-2) callManager.doDirectionAction(13,null,line,s2,val2,stop);
			else callManager.doDirectionAction(7,null,line,s2,val2,stop);

			// When PTT stops and the feature is supported below detection level 2, detection
			// restarts with a zeroed counter; a timeout of zero or less becomes 360.
			if(stop && SipCore.pttDetectionSupported && core.detectionLevel<2){
				core.detectionEnabled = true;
				core.detectionCounter = 0;
				if(core.detectionTimeout<=0) core.detectionTimeout = 6*60;
			}

			// Endpoint-driven changes log at level 3, direct API changes at level 1.
			if(ep!=null){
				if(stop) log(3,"EVENT,PTT OFF");
				else log(3,"EVENT,PTT ON");
			}
			else{
				if(stop) log(1,"EVENT,PTT OFF");
				else log(1,"EVENT,PTT ON");
			}

			return true;
		}
		catch(Throwable e){
			core.logException(1, "API_ED137PTT",e);
			return false;
		}
	}
	
	/**
	 * Set User to User Information data on new outgoing call
	 * @param line The line concerned (below -1 sets the default value)
	 * @param data data arbitrary string
	 * @param uuiType uuiType type of data
	 * @return operation succeeded
	 */
	public final boolean setUui(int line, String data, int uuiType) {
		try{
			if(core==null) return false;

			if(core.logLevel>=5)log(5,"EVENT,apicall API_SetUUI "+data+" for line "+SipCore.toStr(line));
			afterStart();

			// The stored value prefixes the type. Example: uuiType 4 and data "abc" give "*4:abc".
			String data2 = "*"+SipCore.toStr(uuiType)+":"+core.filterInput(data, data);

			if(core.isBlocked()){
				core.displayStatus(core.blockReason+" ("+SipCore.toStr(core.blockCode)+")");
				return false;
			}
			else{	
				if(line>=-1 && callManager!=null){
					CallSession e = callManager.findByLine(defaultLine>0 && line<=0 ? defaultLine : line,false);
					if(e!=null && (e.state<12 || e.state>=15)) e=null;

					// For a non-zero line with no usable session, the active session from
					// callManager is tried before falling back to the default.
					if(line!=0 && (e==null || (e.state>=15 && e.line!=line))) e = callManager.getActiveSession();

					if(e==null){
						if(core.logLevel>=2)log(2,"WARNING,No such line with call "+SipCore.toStr(line)+". will use as default");   
						core.defaultUui = data2;
						if(core.logLevel>=5)log(5,"EVENT,uui was set a to "+core.defaultUui);
					}
					else{
						e.uui = data2;
						if(core.logLevel>=5)log(5,"EVENT,uui was set b to "+e.uui+" (ep: "+e.callId+" def: "+core.defaultUui+")");
					}
				}
				else{//global var
					core.defaultUui = data2;
					if(core.logLevel>=5)log(5,"EVENT,uui was set c to "+core.defaultUui);
				}

				return true;
			}
		}
		catch(Throwable e){
			core.logException(1, "API_SetUUI",e);
			return false;
		}
	}
	

	/**
	 * Stores the server init parameter.
	 * @param codecs server init parameter
	 * @return operation succeeded
	 */
	public final boolean initServer(String codecs) {

		if(core!=null && core.logLevel>=5)log(5,"EVENT,apicall API_ServerInit "+codecs);

		// Only stores the value and flags a state change; nothing is sent.
		lastCodec = codecs;
		
		if(core!=null){
			core.stateChanged = true;
		}
		
		return true;
	}

	/**
	 * Sends a NAT keepalive on the default line.
	 * @param infoText optional value applied before sending
	 * @return success
	 */
	public final boolean sendNatKeepAlive(String infoText) {
		try{
			if(core==null) return false;

			if(core.logLevel>=5)log(5,"EVENT,apicall API_NATKeepAlive "+infoText);
			afterStart();

			String s = core.filterInput(infoText, infoText);

			if(core.isBlocked()){
				core.displayStatus(core.blockReason+" ("+SipCore.toStr(core.blockCode)+")");
				return false;
			}

			if(core.logLevel>0)log(2,"EVENT,API_NATKeepAlive");		   

			// The input is filtered a second time before it becomes the display text.
			if(s.length()>0) setDisplayText(core.filterInput(s, s));

			// A server name shorter than 2 characters is accepted only if a SipCore default server
			// exists.
			if(server.length()<2 && SipCore.defaultServer.length()<=0 ){
				log(1,"ERROR,no server selected (4)");
				return false;
			}

			// With no label, auth user or default user, the label is set to "unknown" so startup
			// has an identity to use.
			if(label.trim().length()<=0 && authUserName.trim().length()<=0 && SipCore.defaultUser.length()<=0) label="unknown";

			// Startup at level 5 comes first, and the block check runs again because startup can
			// set a block.
			initAndStart(5);

			try{
				if(core!=null && core.isBlocked()){
					core.displayStatus(core.blockReason+" ("+SipCore.toStr(core.blockCode)+")");
				}
				else{
					initAndStart(4);
					log(3,"EVENT,will send nat keepalive");
					// Action 15 runs on defaultLine, not on a line given by the caller.
					if(callManager!=null) callManager.doAction(15,null,defaultLine,"","");
				}
			}
			catch(Throwable e){
				// Failures here are logged at level 2, and the method still returns true.
				core.logException(2, "phone.SendNATKeepAlive",e);
			}

			return true;
		}
		catch(Throwable e){
			core.logException(1, "API_NATKeepAlive",e);
			return false;
		}
	}

	/**
	 * Convert a line number to the call id of the call on that line.
	 * @param line The line number
	 * @return callid or empty string if not found
	 */
	public final String lineToCallId(int line) {
		try{
			if(core==null || callManager==null) return "";
			// A positive line is passed as true in the second argument; lines of 0 or below pass
			// false.
			CallSession ep = callManager.findByLine(line,line>0);
			if(ep==null) return "";
			return ep.callId;
		}
		catch(Throwable e){
			core.logException(1, "LineToCallID",e);
			return "";
		}
	}

	/**
	 * Convert a call id to the line number of that call.
	 * @param callId The call id
	 * @return line or -1 if not found
	 */
	public final int callIdToLine(String callId) {
		try{
			if(core==null || callManager==null) return -1;
			// Returns the session's line as stored, which may itself be 0 or negative.
			CallSession ep = callManager.findByCallId(callId,true,0);
			if(ep==null) return -1;
			return ep.line;
		}
		catch(Throwable e){
			core.logException(1, "CallIDToLine",e);
			return -1;
		}
	}


	/**
	 * Accepts -2 to 100 and makes the result the default line; a line of 0 or below picks a line
	 * automatically.
	 */
	public final boolean setLine(int line) {
		try{
			if(core==null) return false;

			if(line<-2 || line>100){
				if(core.logLevel>=5)log(5,"WARNING,apicall API_SetLine "+SipCore.toStr(line) + " invalid");
				return false;
			}

			if(core.logLevel>=5)log(5,"EVENT,apicall API_SetLine "+SipCore.toStr(line));

			if(line<=0){
				// A default line that still holds a call in states 7 to 15 stays selected.
				CallSession ep = callManager.findByLine(defaultLine, true);
				if(ep!=null && defaultLine>0 && ep.line==defaultLine && ep.state>=7 && ep.state<16){ //if active line don't change the line
					if(core.logLevel>=5)log(5,"EVENT,apicall API_SetLine "+SipCore.toStr(line) + " keep old line "+SipCore.toStr(defaultLine));
					line = defaultLine;
				}
				else{
					line = 1;
					CallSession first = callManager.findByLine(1, true);
					if(first==null || first.line!=1 || first.state<7 || first.state>=16){
						CallSession other = callManager.findSession(0,false,0L,0);
						if(other!=null && other.line>0 && other.state>=7 && other.state<16){
							if(core.logLevel>=5)log(5,"WARNING,apicall API_SetLine "+SipCore.toStr(1) + "  will select instead line "+SipCore.toStr(other.line));
							line = other.line;
						}
						else{
							CallSession current = callManager.findByLine(defaultLine, true);
							// Returns false without changing anything when the default line has a
							// call in range that was not chosen above.
							if(current!=null && current.line==defaultLine && current.state>=7 && current.state<16){
								if(core.logLevel>=5)log(5,"WARNING,apicall API_SetLine "+SipCore.toStr(1) + " no active line");
								return false;
							}
							if(core.logLevel>=5)log(5,"WARNING,apicall API_SetLine "+SipCore.toStr(1) + " will select instead line def 1");
						}
					}
				}
				
				if(line<=0) line = 1;
			}

			// The LINE event is posted only when the selection actually changes, so repeating the
			// same line posts nothing.
			if(defaultLine!=line) core.postEvent("LINE,"+SipCore.toStr(line),false);

			defaultLine = line;

			core.stateChanged = true;

			if(core.activityState<0)core.activityState = 0;
			
			// callManager must hear about the new line before updateCallStatus refreshes the
			// status from it.
			callManager.selectLine(defaultLine);
			
			updateCallStatus();
			
			return true;
		}
		catch(Throwable e){
			core.logException(1, "API_SetLine",e);
			return false;
		}
	}

	//selects the call matching the given text as the default line
	public final boolean setLineEx(String lineText) {
		try{
			if(core==null) return false;
			
			if(lineText==null || lineText.length()<=0){
				if(core.logLevel>=5)log(5,"WARNING,apicall API_SetLineEx no line parameter");
				return false;
			}

			if(core.logLevel>=5)log(5,"EVENT,apicall API_SetLineEx "+lineText);


			boolean res = false;
			// The text is passed unchanged to callManager.findByText; a match without a positive
			// line is ignored.
			CallSession ep = callManager.findByText(lineText);
			if(ep!=null && ep.line>0){
				if(defaultLine!=ep.line)core.postEvent("LINE,"+SipCore.toStr(ep.line),false);		
				defaultLine = ep.line;
				res = true;
			}
			
			// The state flag and status refresh happen even when no session matched and false is
			// returned.
			core.stateChanged = true;
			
			if(core.activityState<0)core.activityState = 0;

			updateCallStatus();
			
			return res;
		}
		catch(Throwable e){
			core.logException(1, "API_SetLineEx",e);
			return false;
		}
	}

	public final int getLine() {
		try{
			if(core!=null && core.logLevel>=5)log(5,"EVENT,apicall API_GetLine");
			
			// A non-positive default line is reported as -1, the same value as an error.
			if(defaultLine<=0) return -1;

			return defaultLine;
		}
		catch(Throwable e){
			core.logException(1, "API_GetLine",e);
			return -1;
		}
	}
	
	public final int getLineStatus(int line) {
		try{
			if(core!=null && core.logLevel>=5)log(5,"EVENT,apicall API_GetLineStatus");
			
			// Returns the raw numeric state; -1 means no session on the resolved line.
			CallSession ep = callManager.findByLine(defaultLine>0 && line<=0 ? defaultLine : line, false);
			if(ep==null){
				if(core.logLevel>=2)log(2,"WARNING,No such line "+SipCore.toStr(line));                            
				return -1;
			}

			return ep.state;
		}
		catch(Throwable e){
			core.logException(1, "API_GetLineStatus",e);
			return -1;
		}
	}
	
	public final String getLineStatusText(int line) {
		try{
			if(core!=null && core.logLevel>=5)log(5,"EVENT,apicall API_GetLineStatusText");
			
			CallSession ep = callManager.findByLine(defaultLine>0 && line<=0 ? defaultLine : line, false);
			if(ep==null){
				if(core.logLevel>=2)log(2,"WARNING,No such line "+SipCore.toStr(line));                            
				return "";
			}

			// Uses the same lookup as getLineStatus and converts the state through
			// core.statusToText.
			return  core.statusToText(ep.state);
		}
		catch(Throwable e){
			core.logException(1, "API_GetLineStatusText",e);
			return "";
		}
	}
	
	/**
	 * Queue an outgoing call.
	 * @param line The line to use for the call. use 0 to use default
	 * @param number target number, the default target is used if empty
	 * @return True if the call was queued
	 */
	public final boolean makeCall(int line,String number) {
		return placeCall(line,number,-1);
	}

	/**
	 * Queue an outgoing call.
	 * @param line The line to use for the call. use 0 to use default
	 * @param callType call type; values above 0 request video
	 * @return True if the call was queued
	 */
	public final boolean makeCallTyped(int line,String number,int callType) {
		return placeCall(line,number,callType);
	}

	
	/**
	 * Returning true means only that the request was queued; it is rejected if the API is
	 * disallowed, or if video (callType above 0) is asked for below license level 40.
	 */
	public final boolean placeCall(int line,String number,int callType){
		try{
			if(!apiBusy){apiBusy=true;apiStart(false);}

			if(core==null) return false;

			if(core!=null && core.logLevel>=5)log(5,"EVENT,apicall API_Call. line: "+SipCore.toStr(line)+", number: "+number+", type: "+SipCore.toStr(callType) +", audiodirection: "+SipCore.toStr(2)+", videodirection: "+SipCore.toStr(2));
			

			if(!SipCore.apiAllowed){
				log(1,"ERROR,api not allowed");
				return false;
			}

			if(callType>0 && SipCore.licenseLevel<40) {
				log(1,"ERROR,video call not allowed with this license");
				return false;
			}
			
			core.stateChanged = true;

			// The shared call timers and phase are reset for every request, even ones later
			// rejected for a missing number.
			core.resetState(false,21,true);
			if(!core.started) core.start();

			core.callDuration = 0L;
			core.callPhase = 6;
			core.callStartTime = SipCore.now();
			core.lastActionTime = SipCore.now();
			core.lastApiTime = SipCore.now();
			core.connectTime = 0;

			if(core.activityState<0)core.activityState = 0;

			// A null or empty number falls back to defaultTarget; if that is also empty the call
			// is refused.
			if(number==null || number.length()<=0) number=defaultTarget;
			if(number.length()<=0 ){
				log(1,"ERROR,no target number");
				return false;
			} 


			String s2 = core.filterInput(number, number);	
			EndpointInfo e = new EndpointInfo();
			e.address = s2;
			e.label = SipCore.toStr(2);
			e.code = SipCore.toStr(2);
			// Line and type are stored as given; 0 or -1 is not resolved here.
			e.remotePort = line;
			e.localPort = callType;
			e.timestamp = SipCore.now();

			if(pendingCalls==null) pendingCalls = Collections.synchronizedList(new LinkedList());
			// Locks the list so the size check, clear and add happen as one step; at more than 300
			// pending entries the whole queue is dropped before this one is added.
			synchronized (pendingCalls){
				if(pendingCalls.size()>300){
					if(core.traceLevel>4)log(5,"WARNING,too many calls pending. clearing queue.");
					pendingCalls.clear();
				}
				pendingCalls.add(e);
			}

			return true;
		}
		catch(Throwable e){
			core.logException(1, "API_Call",e);
			return false;
		}
	}
	//************************************** API END **********************************************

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
            cmdEvent.address = "_ADDVIDEO_";
            cmdEvent.label = "-1";
            cmdEvent.code = SipCore.intToStr(param);
            cmdEvent.remotePort = line;
            cmdEvent.localPort = dir;
            cmdEvent.timestamp = SipCore.now();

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
            cmdEvent.address = "_STOPVIDEO_";
            cmdEvent.label = "-1";
            cmdEvent.code = SipCore.intToStr(param);
            cmdEvent.remotePort = line;
            // Direction is always 1 for queued stop commands; param carries the caller's value.
            cmdEvent.localPort = 1;
            cmdEvent.timestamp = SipCore.now();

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

/*
 * Exposes the phone's public call-control API on top of a shared SipCore (core) and CallManager
 * (callManager). It does not touch sessions directly: it validates state, updates bookkeeping on
 * core, and turns accept, reject, ignore and forward requests into numeric commands that it posts
 * or queues on callManager. Most entry points follow the same order: return early while core is
 * null, log at level 5, check apiAllowed, the blocked state and the license key, then set apiUsed
 * before acting. An endpoint argument of 0 or below, other than -2, is replaced by defaultLine,
 * and -2 selects a different command code. The class also builds the local SIP URI list, reads
 * per-session details, relays screen-sharing requests as chat messages, and keeps the contact list
 * and blacklist strings on core.
 */

// Phone API entry points for call control, screen sharing, contact list and blacklist handling.
// Part of a larger class: log(int, String), placeCall(int, String, int),
// sendChat(int, String, String, String, int) and transferCall() are declared in its other parts.

	/**
	 * Builds "login@host" for the primary registrar and, when includeAlternates is set, appends
	 * every alternate form separated by commas, each only if it is not already a substring of the
	 * result; any exception is logged and the part built so far is returned.
	 */
	public final String getMySipUri(boolean includeAlternates)
	{
		String ret = "";
		try
		{
			if (core == null) return "";
	    	String proxyHost = "";
	    	String proxyUri;
	    	String tmpuri;
	    	
			String login = core.getUsername();
	    	// A non-empty proxy setting takes precedence over the server address; proxyHost is
	    	// kept because extra accounts with an invalid domain fall back to it, and it stays
	    	// empty when there is no proxy setting.
	    	if ((proxyUri = core.getSetting(8115, false)).length() > 0)
	    	{
	        	if (core.getProxyPort() != 5060)
	        		proxyHost = core.withPort(proxyUri, core.getProxyPort());
	        	else
	        		proxyHost = proxyUri;
				ret = login+"@"+proxyHost;
	    	}
	    	else if (core.getPort(core.getServerAddress(0)) == 5060)
	    	{
				ret = login+"@"+core.getHost(core.getServerAddress(0));
	    	}
	    	else
	    	{
				ret = login+"@"+core.getServerAddress(0);
	    	}

	    	if (includeAlternates)
	    	{
		    	if ((tmpuri = login+"@"+core.getServerAddress(0)).length() > 0)
		    	{
		    		// Because contains is a substring test, a shorter form such as "100@host" is
		    		// skipped once "100@host:5080" is already in the list.
		    		if (!ret.contains(tmpuri))
		    			ret += ","+tmpuri;
		    	}
		    	// Alternate servers 1 and 2 are listed only while both altServersEnabled and
		    	// altServersActive are set and their address differs from server 0.
		    	if (core.altServersEnabled && core.altServersActive && core.getServerAddress(0) != core.getServerAddress(1) && (tmpuri = login+"@"+core.getServerAddress(1)).length() > 0)
		    	{
		    		if (!ret.contains(tmpuri))
		    			ret += ","+tmpuri;
		    	}
		    	if (core.altServersEnabled && core.altServersActive && core.getServerAddress(0) != core.getServerAddress(2) && (tmpuri = login+"@"+core.getServerAddress(2)).length() > 0)
		    	{
		    		if (!ret.contains(tmpuri))
		    			ret += ","+tmpuri;
		    	}
		    	if (proxyUri.length() > 0)
		    	{
		        	String tmphost1 = core.withPort(core.readSetting(8115), core.getProxyPort());
		    		if ((tmpuri = login+"@"+tmphost1).length() > 0)
		    		{
		        		if (!ret.contains(tmpuri))
		        			ret += ","+tmpuri;
		    		}
		    	}
		    	
		    	// The local contact address and the resolved server address are added with their
		    	// own ports, so NAT or DNS forms of the identity also appear in the list.
		    	if ((tmpuri = login+"@"+core.withPort(core.getContactAddress(true, true, 0), core.getContactPort())).length() > 0)
				{
		    		if (!ret.contains(tmpuri))
		    			ret += ","+tmpuri;
				}
		    	if ((tmpuri = login+"@"+core.withPort(core.getResolvedServerAddress(0), core.getResolvedServerPort())).length() > 0)
				{
		    		if (!ret.contains(tmpuri))
		    			ret += ","+tmpuri;
				}
		    	if (core.altServersEnabled && core.altServersActive && core.getResolvedServerAddress(0) != core.getResolvedServerAddress(1) && (tmpuri = login+"@"+core.getResolvedServerAddress(1)).length() > 0)
				{
		    		if (!ret.contains(tmpuri))
		    			ret += ","+tmpuri;
				}
		    	if (core.altServersEnabled && core.altServersActive && core.getResolvedServerAddress(0) != core.getResolvedServerAddress(2) && (tmpuri = login+"@"+core.getResolvedServerAddress(2)).length() > 0)
				{
		    		if (!ret.contains(tmpuri))
		    			ret += ","+tmpuri;
				}

				// extra accounts: rows separated by ';', each row holds domain and username separated by ','
				if (core.extraAccounts.length() > 0)
				{
					// Counts empty rows so that the loop below ends after the fourth empty row, or
					// after 100 passes at most.
					int emptyRows = 0;
					String rows = core.extraAccounts+",";
					String row;
					for (int ii = 0; ii < 100 && ((row = core.firstToken(rows, ";", false)).length() > 0 || ++emptyRows <= 3); ii++)
					{
						String rowdata1 = row+",";
						String domain = "";
						String colvalue = "";
						// Walks the comma-separated columns of one row: column 0 is the domain,
						// column 1 is the user name after normalizeValue, any later column is
						// ignored, and the literal "undefined" counts as empty.
						for (int jjj = 0; jjj < 100; jjj++)
						{			
							String tmpcol = core.firstToken(rowdata1, ",", false).trim();
							if (tmpcol.equalsIgnoreCase("undefined")) tmpcol = "";

							switch (jjj)
							{
								case 0:
									domain = tmpcol;
									break;
								case 1:
									colvalue = core.normalizeValue(tmpcol);
									break;
								default:
									break;
							}
							
							rowdata1 = core.afterToken(rowdata1, ",", false);
							if (rowdata1.length() <= 0)
								break;
						}			

						if (colvalue.length() > 0)
						{
							if (domain.indexOf("[MAIN]") >= 0)
								domain = core.afterToken(domain, "[MAIN]", false);
							if (!SipCore.isValidAddress(domain)) domain = proxyHost;
							
							if ((tmpuri = colvalue+"@"+domain).length() > 0)
							{
				        		if (!ret.contains(tmpuri))
				        			ret += ","+tmpuri;
							}
						}
						rows = core.afterToken(rows, ";", false);
					}  
				}
	    	}
		}
		catch (Throwable e)
		{core.logException(2, "API_GetMySIPURI", e);}
		return ret;
	}

	/**
	 * Returns the formatted remote display of the incoming session on the given line; returns
	 * defaultIncomingDisplay when no incoming session matches, and "" when a gate check fails or
	 * an exception occurs.
	 */
	public final String getIncomingDisplay(int phoneIndex)
	{
		try
		{
	    	if (core == null) return "";

			if (core.logLevel >= 5) log(5, "EVENT,apicall API_GetIncomingDisplay "+SipCore.toStr(phoneIndex));
			if (!SipCore.apiAllowed) { log(1, "ERROR,api not allowed"); return ""; }

			if (core.isBlocked())
			{
				core.showMessage(core.blockedMessage+" ("+SipCore.toStr(core.blockedCode)+")");
				return "";
			}

			if (core.keyRequired && core.licenseKey.length() < 2) { log(1, "ERROR, enter your key first"); return ""; }

			if (callManager == null) return "";
			core.apiUsed = true;

			if (phoneIndex <= 0 && phoneIndex != -2  && defaultLine > 0) phoneIndex = defaultLine;

			CallSession callObj;
			if ((callObj = callManager.findIncomingSession(phoneIndex)) == null)
			{
				if (core.logLevel >= 4) log(4, "EVENT,Cannot find incoming call endpoint on getincomingdisplay");
				return core.defaultIncomingDisplay;
			}

			return SipCore.formatDisplay(callObj.getRemoteDisplay());
		}
		
		catch (Throwable e)
		{core.logException(2, "API_GetIncomingDisplay", e);}
		return "";
	}

	/**
	 * Consumes a pending conference request and returns true only when it placed the call to the
	 * conference peer, so that the caller stops there instead of answering.
	 */
	private boolean handleConfRequest()
	{
		try
		{
			// check for pending conference
			if (core.confRequestTime != 0)
			{
				// check for timeout
				if ((SipCore.now()-core.confRequestTime) <= core.confRequestTimeout && (SipCore.now()-core.confRequestTime) >= 0)
				{
					// check for conference peer
					if (core.confRequestPeer.length() > 0)
					{
						// A ringing incoming call wins over the conference: the request is dropped
						// and false lets the caller answer the call.
						if (callManager.hasIncomingCall())
						{
							core.confRequestTime = 0;
							return false;
						}
						if (placeCall(-1, core.confRequestPeer, -1))
						{
							core.confRequestTime = 0;
							core.lastCallActionTime = SipCore.now();
							core.recordAction(true, 199);
							if (core.lastActionCode <= 0) core.lastActionCode = 199;
							core.stateChanged = true;
							return true;
						}
						core.confRequestTime = 0;
						return false;
					}
				}
			}
			else
				return false;
		}
		catch (Throwable e)
		{core.logException(2, "HandleConfRequest", e);}
		return false;
	}

	@SuppressWarnings("UnusedDeclaration")
	public final boolean accept(int hEndpoint, int calltype)
	{
		return acceptWithType(hEndpoint, calltype);
	}

	/**
	 * Answers an incoming call after first mapping calltype: 0 is audio, a positive value is
	 * video, 2 is treated on its own, and a negative value means automatic choice, each adjusted
	 * by SipCore.videoMode.
	 */
	public final boolean acceptWithType(int hEndpoint, int calltype)
	{
		try
		{
	    	if (core == null) return false;

			if (core != null && core.logLevel >= 5) log(5, "EVENT,apicall API_Accept. line: "+SipCore.toStr(hEndpoint)+", calltype: "+SipCore.toStr(calltype)+", strict: "+SipCore.toStr(0)+", audiodirection: "+SipCore.toStr(-2)+", videodirection: "+SipCore.toStr(-2));
			if (!SipCore.apiAllowed) { log(1, "ERROR,api not allowed"); return false; }

			if (core.isBlocked())
			{
				core.showMessage(core.blockedMessage+" ("+SipCore.toStr(core.blockedCode)+")");
				return false;
			}

			if (core.keyRequired && core.licenseKey.length() < 2) { log(1, "ERROR, enter your key first"); return false; }

			if (callManager == null) return false;
			core.apiUsed = true;
			core.prepareCallAction(false, 22, true);

			// A negative acceptCount is reset to 0 before anything else reads it.
			if (core.acceptCount < 0) core.acceptCount = 0;

			// A pending conference request takes over the accept, so no incoming call needs to
			// exist in that case.
			if (handleConfRequest() == true) return true;

			if (!callManager.hasIncomingCall())
			{
				log(1, "ERROR,No incoming call in progress");
				return false;
			}
			
			core.confRequestTime = 0;
			if (core.firstAcceptTime == 0) core.firstAcceptTime = SipCore.now();
			core.recordAction(true, 19);
			if (core.lastActionCode <= 0) core.lastActionCode = 11;
			core.stateChanged = true;

			// Without video support every request becomes audio; for example, calltype 1 with
			// videoMode 8 becomes 2, and calltype -1 with videoMode 3 becomes 0.
			if (calltype != 0 && !SipCore.isVideoSupported()) calltype = 0;
			
			if (calltype == 0) // audio
			{
				// With videoMode 10 or above and video enabled, an audio request is turned into
				// -1, which neither media branch below handles, so the audio and video flags are
				// left as they were.
				if (SipCore.videoMode >= 10 && SipCore.isVideoEnabled())
					calltype = -1;
			}
			else if (calltype == 2)
			{
			}			
			else if (calltype > 0) // video
			{				
				if (SipCore.videoMode == 2)
					calltype = -1;
				else if (SipCore.videoMode > 7)
					calltype = 2;
			}
			else if (calltype < 0) // auto
			{             						
				if (SipCore.videoMode >= 7 && SipCore.isVideoEnabled())
					calltype = 1;
				else if (SipCore.videoMode <= 4 && SipCore.videoMode >= 0)
					calltype = 0;
			}

			if (calltype > 0)
			{
				// For calltype 1 the video session is looked up lazily, and video starts only if
				// that session already has media type 2 or above, while calltype 2 always starts
				// video.
				if (core.videoSession == null && calltype < 2)
					core.videoSession = callManager.findSession(-1, 0, false);
				if (calltype >= 2 || (core.videoSession != null && core.videoSession.getMediaType() >= 2))
				{
					SipCore.setVideoActive(true);
					core.audioOnly = false;
					core.videoStartTime = SipCore.now();
					core.audioStartTime = 0;
					core.videoActive = true;
				}
			}
			else if (calltype == 0)
			{
				core.audioOnly = true;
				core.audioStartTime = SipCore.now();
				core.videoStartTime = 0;
				core.videoActive = false;
			}
			
			if (hEndpoint <= 0 && hEndpoint != -2  && defaultLine > 0) hEndpoint = defaultLine;
			core.audioOnly = false;
			core.lastCallActionTime = SipCore.now();
	
			// -2 posts command 10, any other line posts command 2; the three string arguments
			// match the strict 0 and the -2 audio and video directions written to the log on
			// entry.
			if (hEndpoint == -2)
			{
				if (callManager != null)
					callManager.postCommand(10, hEndpoint, SipCore.toStr(0), SipCore.toStr(-2), SipCore.toStr(-2));
			}
			else
			{
				if (callManager != null)
					callManager.postCommand(2, hEndpoint, SipCore.toStr(0), SipCore.toStr(-2), SipCore.toStr(-2));
			}
			if (core.lastActionCode <= 0) core.lastActionCode = 352;
			core.stateChanged = true;
			log(1, "EVENT,Accepted");
			return true;
		}
		
		catch (Throwable e)
		{core.logException(1, "API_Accept", e);}
		return false;
	}

	/**
	 * Like acceptWithType but without calltype or media handling: it queues command 22 (10 for
	 * -2), and it checks a pending conference only when no specific endpoint was given.
	 */
	@SuppressWarnings("UnusedDeclaration")
	public final boolean acceptStrict(int hEndpoint)
	{
		try
		{
	    	if (core == null) return false;

			if (core != null && core.logLevel >= 5) log(5, "EVENT,apicall API_AcceptStrict "+SipCore.toStr(hEndpoint));
			if (!SipCore.apiAllowed) { log(1, "ERROR,api not allowed"); return false; }

			if (core.isBlocked())
			{
				core.showMessage(core.blockedMessage+" ("+SipCore.toStr(core.blockedCode)+")");
				return false;
			}

			if (core.keyRequired && core.licenseKey.length() < 2) { log(1, "ERROR, enter your key first"); return false; }

			if (callManager == null) return false;
			core.apiUsed = true;

			if (hEndpoint <= 0)
				if (handleConfRequest() == true) return true;

			if (!callManager.hasIncomingCall())
			{
				log(1, "ERROR,No incoming call in progress");
			    return false;
			}
			
			core.confRequestTime = 0;
			if (hEndpoint <= 0 && hEndpoint != -2  && defaultLine > 0) hEndpoint = defaultLine;
			core.audioOnly = false;
			if (hEndpoint == -2)
			{
				if (callManager != null)
					callManager.queueCommand(10, null, hEndpoint, "", "");
			}
			else
			{
				if (callManager != null)
					callManager.queueCommand(22, null, hEndpoint, "", "");
			}
			if (core.lastActionCode <= 0) core.lastActionCode = 353;
			core.stateChanged = true;
			log(1, "EVENT,Accepted");
			return true;
		}
		
		catch (Throwable e)
		{core.logException(1, "API_AcceptStrict", e);}
		return false;
	}

	/**
	 * Queues command 25, or 24 for -2, with the flagged variant; unlike the accept and reject
	 * calls it passes hEndpoint through unchanged and requires only hasCallInProgress.
	 */
	@SuppressWarnings("UnusedDeclaration")
	public final boolean ignore(int hEndpoint)
	{
		try
		{
	    	if (callManager == null)
	    	{
	    		log(2, "ERROR,Not initialized");
	    		return false;
	    	}

			if (!callManager.hasCallInProgress())
			{
		    	// Both paths return false; they differ only in whether the error is logged at
		    	// normal verbosity or only at log level 5.
		    	if (!SipCore.quietMode && core.logLevel > 0)
		    	{
		    		log(1, "ERROR,No call in progress 6");
					return false;
		    	}

				if (core.logLevel >= 5) log(1, "ERROR,No call in progress 6");
				return false;
			}

			if (hEndpoint == -2)
			{
				if (callManager != null)
					callManager.queueCommandFlagged(24, null, hEndpoint, "", "", true);
			}
			else
			{
				if (callManager != null)
					callManager.queueCommandFlagged(25, null, hEndpoint, "", "", true);
			}

			core.stateChanged = true;
			if (core.lastActionCode <= 0) core.lastActionCode = 355;
			log(1, "EVENT,Ignore");
			return true;
		}
		
		catch (Throwable e)
		{core.logException(1, "API_Ignore", e);}
		return false;
	}

	/**
	 * Redirects a forwardable call to targets after normalizeTargets and queues command 20;
	 * lastRejectTime is set because forwarding ends the local ringing as a reject would.
	 */
	public final boolean forward(int hEndpoint, String targets)
	{
		try
		{
	    	if (core != null && core.logLevel >= 5) log(5, "EVENT,apicall API_Forward "+SipCore.toStr(hEndpoint)+","+targets);

	    	if (hEndpoint <= 0 && hEndpoint != -2  && defaultLine > 0) hEndpoint = defaultLine;

	    	if (callManager == null) return false;

			if (!callManager.hasForwardableCall())
			{
				log(1, "WARNING,No incoming call for forward");
				return false;
			}

			core.lastRejectTime = SipCore.now();
			
			if (callManager != null)
			{
				String targetsSanitized = core.normalizeTargets(targets, targets);
				callManager.queueCommand(20, null, hEndpoint, targetsSanitized, "");
			}
			core.stateChanged = true;
			if (core.lastActionCode <= 0) core.lastActionCode = 356;
			log(1, "EVENT,Forward initiated");
			return true;
		}
		
		catch (Throwable e)
		{core.logException(1, "API_Forward", e);}
		return false;
	}

	@SuppressWarnings("UnusedDeclaration")
	public final boolean reject(int hEndpoint)
	{
		try
		{
	    	if (core != null && core.logLevel >= 5) log(5, "EVENT,apicall API_Reject "+SipCore.toStr(hEndpoint));

	    	if (hEndpoint <= 0 && hEndpoint != -2  && defaultLine > 0) hEndpoint = defaultLine;

	    	if (callManager == null) return false;
			core.apiUsed = true;
			// The state flag, lastRejectTime and lastActionCode 12 are set before the call check,
			// so they change even when there is nothing to reject.
			core.stateChanged = true;
			

			core.lastRejectTime = SipCore.now();
			if (core.lastActionCode <= 0) core.lastActionCode = 12;
			if (!callManager.hasRejectableCall())
			{
		    	if (!SipCore.quietMode && core.logLevel > 0)
		    	{
		    		log(1, "WARNING,No call in progress");
					return false;
		    	}

				if (core.logLevel >= 5) log(1, "WARNING,No call in progress 631");
				return false;
			}
			
			// Clearing incomingCallTime marks the ringing call as handled before command 3 (11 for
			// -2) is queued.
			core.incomingCallTime = 0;
			if (hEndpoint == -2)
			{
				if (callManager != null)
					callManager.queueCommand(11, null, hEndpoint, "", "");
			}
			else
			{
				if (callManager != null)
					callManager.queueCommand(3, null, hEndpoint, "", "");
			}
			core.stateChanged = true;
			if (core.lastActionCode <= 0) core.lastActionCode = 357;
			log(1, "EVENT,Rejected");
			return true;
		}
		
		catch (Throwable e)
		{core.logException(1, "API_Reject", e);}
		return false;
	}

	@SuppressWarnings("UnusedDeclaration")
	public final boolean rejectEx(int hEndpoint, String code)
	{
		try
		{
	    	if (core != null && core.logLevel >= 5) log(5, "EVENT,apicall API_RejectEx "+SipCore.toStr(hEndpoint)+" "+code);

	    	if (hEndpoint <= 0 && hEndpoint != -2  && defaultLine > 0) hEndpoint = defaultLine;

	    	if (callManager == null) return false;
			core.apiUsed = true;
			core.stateChanged = true;
			
			if (core.lastActionCode <= 0) core.lastActionCode = 12;
			if (!callManager.hasRejectableCall())
			{
		    	if (!SipCore.quietMode && core.logLevel > 0)
		    	{
		    		log(1, "WARNING,No call in progress");
					return false;
		    	}

				if (core.logLevel >= 5) log(1, "WARNING,No call in progress 632");
				return false;
			}
			
			// Marks a callback request when code is "videocallback" in any letter case or contains
			// lowercase "callback"; code is then passed to the command as its argument, and a null
			// code ends in the catch block and returns false.
			if (code.equalsIgnoreCase("videocallback") || code.indexOf("callback") >= 0) core.callbackRequested = true;

			if (hEndpoint == -2)
			{
				if (callManager != null)
					callManager.queueCommand(11, null, hEndpoint, code, "");
			}
			else
			{
				if (callManager != null)
					callManager.queueCommand(3, null, hEndpoint, code, "");
			}
			core.stateChanged = true;
			if (core.lastActionCode <= 0) core.lastActionCode = 357;
			log(1, "EVENT,Rejected");
			return true;
		}
		
		catch (Throwable e)
		{core.logException(1, "API_RejectEx", e);}
		return false;
	}

	@SuppressWarnings("UnusedDeclaration")
	public final boolean requestScreenSharing(String peer)
	{
		// Screen sharing needs licenseLevel above 30 and a positive screenSharingLevel; the
		// request itself is a fixed chat text sent to peer through sendChat.
		if (SipCore.licenseLevel > 30 && SipCore.screenSharingLevel > 0)
		{
			if (peer.length() <= 0) { log(1, "ERROR,no peer specified"); return false; }
			return sendChat(-1, peer, "", "SCREEN SHARING REQUEST", -1);
		}
		else
		{ log(1, "ERROR,screensharing not available with this license"); return false; }
	}

	@SuppressWarnings("UnusedDeclaration")
	public final boolean acceptScreenSharing(String peer)
	{
		if (SipCore.licenseLevel > 30 && SipCore.screenSharingLevel > 0)
		{
			// An empty peer falls back to SipCore.screenSharingPeer, so the most recent requester
			// is answered when no name is given.
			if (peer.length() <= 0) peer = SipCore.screenSharingPeer;
			if (peer.length() <= 0) { log(1, "ERROR,no screensharing request pending"); return false; }
			return sendChat(-1, peer, "", "SCREEN SHARING ACCEPTED", -1);
		}
		else
		{ log(1, "ERROR,screensharing not available with this license"); return false; }
	}

	@SuppressWarnings("UnusedDeclaration")
	public final boolean rejectScreenSharing(String peer)
	{
		// Only the license level is checked here, then the same peer fallback as for accepting
		// applies.
		if (SipCore.licenseLevel <= 30) { log(1, "ERROR,screensharing not available with this license"); return false; }
		if (peer.length() <= 0) peer = SipCore.screenSharingPeer;
		if (peer.length() <= 0) { log(1, "ERROR,no screensharing request pending"); return false; }
		return sendChat(-1, peer, "", "SCREEN SHARING REJETED", -1);
	}

	@SuppressWarnings("UnusedDeclaration")
	public final boolean isIncomingVideo()
	{
		try
		{
	    	if (core == null || callManager == null) return false;
			if (!SipCore.isVideoEnabled()) return false;

			// The current video session counts as incoming while its state is from 7 up to 12;
			// otherwise any session found with media filter 2 counts.
			if (core.videoSession != null)
			{	
				try
				{
					if (core.videoSession != null && core.videoSession.state >= 7 && core.videoSession.state < 13)
						return true;
				}
				catch (Throwable e) { core.logInnerException(1, "API_IsIncomingVideoInner", e); }
			}

			return callManager.findSession(-1, 2, true) != null;
		}
		catch (Throwable e)
		{core.logException(1, "API_IsIncomingVideo", e);}
		return false;
	}

	/**
	 * Returns the endpoint id from the same state window as isIncomingVideo, searching the given
	 * line with media filter 2 as a fallback; -1 means none.
	 */
	@SuppressWarnings("UnusedDeclaration")
	public final int getIncomingVideoEndpoint(int line)
	{
		try
		{         				
	    	if (core == null || callManager == null) return -1;
			if (!SipCore.isVideoEnabled()) return -1;
	
			if (core.videoSession != null)
			{	
				try
				{
					if (core.videoSession != null && core.videoSession.state >= 7 && core.videoSession.state < 13)
						return core.videoSession.endpointId;
				}
				catch (Throwable e) { core.logInnerException(1, "API_GetIncomingVideoEndpointInner", e); }
			}

			CallSession callObj;
			if ((callObj = callManager.findSession(line, 2, true)) != null)
				return callObj.endpointId;
			else
				return -1;
		}
		catch (Throwable e)
		{core.logException(1, "API_GetIncomingVideoEndpoint", e);}
		return -1;
	}

	@SuppressWarnings("UnusedDeclaration")
	public final int getVideoEndpoint(int line)
	{
		try
		{
			if (core == null || callManager == null) return -1;
			if (!SipCore.isVideoEnabled()) return -1;
	
			if (core.videoSession != null)
			{	
				try
				{
					// This window reaches up to state 14, wider than the incoming check, and the
					// fallback searches with media filter 0.
					if (core.videoSession != null && core.videoSession.state >= 7 && core.videoSession.state < 15)
						return core.videoSession.endpointId;
				}
				catch (Throwable e) { core.logInnerException(1, "API_GetVideoEndpointInner", e); }
			}

			CallSession callObj;
			if ((callObj = callManager.findSession(line, 0, true)) != null)
				return callObj.endpointId;
			else
				return -1;
		}
		catch (Throwable e)
		{core.logException(1, "API_GetVideoEndpoint", e);}
		return -1;
	}

	public final String getCa()
	{
		if (core == null) return "";
		return core.caValue;
	}

	public final String getCaAlt()
	{
		if (core == null) return "";
		return core.caValue;
	}

	public final String getLastReceivedInvite()
	{
		if (core == null) return "";
		return core.lastMessageKind1;
	}

	public final String getLastSentInvite()
	{
		if (core == null) return "";
		return core.lastOtherMessageKind1;
	}

	public final boolean logEvent(int level, String text)
	{
		log(level, text);
    	if (core == null) return false;
    	core.apiUsed = true;
		core.lastApiCallTime = SipCore.now();
		return true;
	}

	/**
	 * Returns the last received SIP message of the first session that matches ownerName and has
	 * non-empty text; the log shows at most 50 characters of it.
	 */
	public final String getLastRecSipMessage(String ownerName)
	{
    	if (core == null) return "ERROR: not initialized";
		if (core.logLevel >= 5) log(5, "EVENT,apicall API_GetLastRecSIPMessage "+ownerName);
    	if (callManager == null) return "ERROR: not initialized";
    	for (CallSession callObj : (List<CallSession>) callManager.sessions)
    	{
    		// A session matches by line name or by endpoint id; an ownerName of -1 or -2 matches
    		// every line, and the fallback -941 keeps non-numeric names from matching by id.
    		if (callObj != null && (callObj.lineName.equals(ownerName) || callObj.endpointId == SipCore.parseInt(ownerName, -941) || SipCore.parseInt(ownerName, -941) == -1 || SipCore.parseInt(ownerName, -941) == -2) && callObj.lastReceived.text.length() > 0)
			{
    			
    			if (callObj.lastReceived.text.length() > 50)
    				log(5, "EVENT,apicall ret "+callObj.lastReceived.text.substring(0, 50));
    			else
    				log(5, "EVENT,apicall ret "+callObj.lastReceived.text);
				return callObj.lastReceived.text;
			}
    	}
    	
    	return "ERROR: line not found "+ownerName;
	}

	/**
	 * Any session in state 15 or 16 matches whatever ownerName is, so the first such session in
	 * list order supplies the text; SipCore.defaultDiscReason is returned when nothing matches.
	 */
	public final String getDiscReasonText(String ownerName)
	{
    	if (core == null) return "ERROR: not initialized";
		if (core.logLevel >= 5) log(5, "EVENT,apicall API_GetDiscReasonText "+ownerName);
    	if (callManager == null) return "ERROR: not initialized";
    	for (CallSession callObj : (List<CallSession>) callManager.sessions)
    		if (callObj != null && (callObj.state == 15 || callObj.state == 16 || callObj.lineName.equals(ownerName) || callObj.endpointId == SipCore.parseInt(ownerName, -978) || SipCore.parseInt(ownerName, -1) == -1 || SipCore.parseInt(ownerName, -1) == -2))
			{
				return callObj.getDiscReasonText();
			}   	

    	return SipCore.defaultDiscReason;
	}

	/**
	 * Transfer proceeds only while SipCore.transferLevel is positive.
	 */
	public final boolean transferDialog()
	{
    	if (core != null && core.logLevel >= 5) log(5, "EVENT,apicall API_TransferDialog");
 	
    	if (SipCore.transferLevel <= 0) { log(1, "EVENT,Transfer not allowed"); return false; }
    	return transferCall();
	}

	/**
	 * Prepends user names to core.contactList, refreshes presence and saves the list; an entry
	 * already present between commas is reported as done without changes.
	 */
	public final boolean pushContactlist(String userlist2)
	{
		try
		{
	    	if (core == null) return false;
			if (!core.isReady()) return false;
			    	
	    	if (userlist2.length() <= 0) return false;
	    	
			// The duplicate check runs on the list in memory, before loadContactList reloads the
			// stored list.
			if (core.contactList.length() > 0 && core.contactList.indexOf(","+userlist2+",") >= 0)
			{
				log(5, "EVENT,apicall API_PushContactlist already exists: "+userlist2);
				return true;
			}	
			log(5, "EVENT,apicall API_PushContactlist: "+userlist2);

			core.loadContactList();
	    	
	    	if (SipCore.cleanContactNames > 0)
	    	{
				String userlist = "";
				String tmp1 = "";
				String tmp0 = userlist2+",";

				// split on separators and drop control characters, blanks and brackets from each entry
				for (int i = 0; i < tmp0.length(); i++)
				{
					if (tmp0.charAt(i) != ',' && tmp0.charAt(i) != '\n' && tmp0.charAt(i) != '\r')
					{
						if (tmp0.charAt(i) > 30 && tmp0.charAt(i) != ' ' && tmp0.charAt(i) != '[' && tmp0.charAt(i) != ']' && tmp0.charAt(i) != '(' && tmp0.charAt(i) != ')' && tmp0.charAt(i) != '\t')
							tmp1 = tmp1+tmp0.charAt(i);
					}
					else if ((tmp1 = tmp1.trim()).length() > 0)
					{
						userlist = userlist+tmp1+',';
						tmp1 = "";
					}
		    	}
		    	
				if (userlist.length() <= 0)
				{
					log(3, "WARNING,apicall API_PushContactlist: missing userlist2");
					return false;
				}
				userlist2 = ","+userlist;
	    	}

			core.apiUsed = true;
			core.lastApiCallTime = SipCore.now();
			core.contactList = userlist2+core.contactList;

			// Command 27 is queued only when a presence server is configured and presence is
			// enabled, so the new names are picked up.
			if (callManager != null && core.presenceServer.length() > 0)
			{
				if (core.isPresenceEnabled())
					callManager.queueCommand(27, null, -1, "", "");
			}

			// The list is saved under "excontactlist" only when a comma appears after its first
			// character.
			if (core.contactList.length() > 0 && core.contactList.indexOf(',') > 0)
				core.saveSetting("excontactlist", core.contactList);

			return false;
		}
		
		catch (Throwable e)
		{core.logException(1, "API_PushContactlist", e);}
		return false;
	}

	/**
	 * Replaces the whole blacklist string as given; nothing here parses it.
	 */
	public final boolean setBlacklist(String blacklist)
	{
    	if (core == null) return false;
		if (core.logLevel >= 5) log(5, "EVENT,apicall API_SetBlacklist "+blacklist);
		core.blacklist = blacklist;
		return true;
	}

	public final String getBlacklist()
	{
    	if (core == null) return "";
		return core.blacklist;
	}

/*
 * Exposes presence, BLF, blacklist, user verification and address-book operations as calls that
 * each return a plain boolean or string instead of throwing. Nearly every method first checks the
 * shared SipCore in core and returns its failure value when core is null, then reads or rewrites
 * comma-separated lists held on core (blacklist, presenceUserList, blfUserList) or its contacts
 * collection. Network work is never done inline: presence and BLF changes are queued through
 * callManager.postAction with an action code, and user verification is handed to an MAsyncTask.
 * Thrown errors are caught in each method and passed to core.logException, so callers only see
 * false, "" or null.
 */

/**
 * API entry points of the phone: presence, BLF, blacklist and contact list handling.
 */

    /**
     * Adds targetuser to the comma-separated core.blacklist unless it is already an entry, and
     * returns true whenever core exists, including when nothing was added.
     */
    public final boolean addToBlacklist(String targetuser) {
        if (core == null) return false;
        if (core.logLevel>=5) log(5, "EVENT,apicall API_AddToBlacklist "+targetuser);
        // Wrapping the list in commas makes the indexOf test match whole entries only: with
        // blacklist "alice,bob", ",alice,bob," does not contain ",bo,", so "bo" is appended,
        // giving "alice,bob,bo".
        String tmp="," + core.blacklist + ",";
        if (tmp.indexOf(","+targetuser+",")<0) {
            // A separator is added only when the list is non-empty and does not already end in a
            // comma, so an empty list becomes just the user and "a," becomes "a,b".
            if (core.blacklist.length()>0 && core.blacklist.charAt(core.blacklist.length()-1)!=',') {
                core.blacklist = core.blacklist + ",";
            }
            core.blacklist = core.blacklist + targetuser;
        }
        return true;
    }

    /**
     * Sends core.numberList for verification; the result says only whether the request was queued,
     * not whether the numbers exist.
     */
    public final boolean numExists() {
        if (core == null) return false;
        return verifyUsers(core.numberList);
    }

    /**
     * Optionally cleans the list, then queues an MAsyncTask with "apientry=verifyuser&userlist="
     * and the list appended as-is; returns true once the task is created and false when presence
     * is not allowed, the list is empty, or cleaning leaves nothing.
     */
    private boolean verifyUsers(String tmp) {
        try {
                    if (core==null) return false;
                    if (!core.isPresenceAllowed()) return false;
                    if (tmp == null || tmp.length()<=0) {
                        if (core.logLevel>=5) log(5, "WARNING, no userlist on API_NumExists");
                        return false;
                    }
                    // refreshFlags is called before the static SipCore.userListFilter is read, so
                    // the cleaning decision below follows that call.
                    core.refreshFlags();
                    if (SipCore.userListFilter > 0) {
                      String users="";
                      String cb="";
                      // The extra trailing comma flushes the last entry, which otherwise would
                      // never hit a separator.
                      tmp += ",";
                      // split the list on separators and drop characters that are not part of a user name
                      for(int i=0;i<tmp.length();i++) {
                        if (tmp.charAt(i)==',' || tmp.charAt(i)=='\n' || tmp.charAt(i)=='\r') {
                            cb= cb.trim();
                            if (cb.length()>0) {
                                users += cb + ',';
                                cb="";
                            }
                        } else {
                            // Characters at or below 0x1e, spaces, tabs, brackets and parentheses
                            // are dropped, so "[100], 200\n(300)" becomes "100,200,300," with a
                            // trailing comma after every entry.
                            if (tmp.charAt(i)>0x1e && tmp.charAt(i)!=' ' && tmp.charAt(i)!='[' && tmp.charAt(i)!=']' && tmp.charAt(i)!='(' && tmp.charAt(i)!=')' && tmp.charAt(i)!='\t') {
                                cb += tmp.charAt(i);
                            }
                        }
                      }
                      if (users==null || users.length()<=0) {
                          if (core.logLevel >= 3) log(3, "WARNING,apicall API_NumExistsEx: missing userlist2: "+tmp);
                          return false;
                      }
                      // With filtering off the raw caller list is sent unchanged, including any
                      // spaces or brackets.
                      tmp=users;
                    }
                    if (core.logLevel>=5) log(5, "EVENT,apicall API_NumExists "+tmp);
                    new MAsyncTask(core,5,"apientry=verifyuser&userlist="+tmp,"");
                    return true;
        } catch (Throwable e) {
            core.logException(1,"API_NumExists",e);
        }
        return false;
    }

    /**
     * Returns core.presenceStatus, or "" when core is missing or presence is not allowed.
     */
    public final String getPresenceStatus() {
        if (core==null) return "";
        if (!core.isPresenceAllowed()) return "";
        return core.presenceStatus;
    }

    /**
     * Records the requested presence, updates core.presenceStatus and, when sending is possible,
     * queues action 30 and saves the value as "lastpresence".
     */
    public final boolean setPresenceStatus(String status) {
        try {
            if (core==null) return false;
            if (!core.isPresenceAllowed()) {
                if (core.logLevel>=5) log(5, "EVENT,apicall API_SetPresenceStatus ignored. state: "+status
                    + " lc: "+SipCore.valueText(SipCore.licenseState)
                    + " enabled: "+SipCore.valueText(SipCore.presenceEnabled)
                    + " enablesip: "+SipCore.valueText(core.enableSip)
                    + " load: "+SipCore.valueText(core.loaded));
                return false;
            }
        if (status==null) {
            if (core.logLevel>=5) log(5, "EVENT,apicall API_SetPresenceStatus ignored null state");
            return false;
        }
        if (status.length()<=0) {
            if (core.logLevel>=5) log(5, "EVENT,apicall API_SetPresenceStatus ignored empty state");
            return false;
        }
        // requestedPresence and the API timestamps are written before the duplicate check, so even
        // an ignored repeat still records the request.
        core.requestedPresence = status;
        core.apiUsed = true;
        core.lastApiCall = SipCore.now();
        // A repeat of the current status is ignored unless presenceChanged is already set, which
        // lets a pending forced update go through with an unchanged value.
        if (!core.presenceChanged && status.equals(core.presenceStatus)) {
            if (core.logLevel>=5) log(5, "EVENT,apicall API_SetPresenceStatus: "+status+" (ignore. same as previous)");
            return false;
        }
        if (core.logLevel>=5) log(5, "EVENT,apicall API_SetPresenceStatus: "+status);
        core.presenceChanged=true;//force updating

        // presenceStatus changes locally before canSendPresence is consulted, so it holds the new
        // value even when nothing is sent.
        core.presenceStatus = status;
        if (core.presenceStatus.equalsIgnoreCase("invisible")) {
            // For "invisible" (any case) the deadline is set to now()+6000 unless an earlier
            // non-zero deadline is already pending, which is kept; any other status clears it to
            // 0.
            if (core.invisibleUntil==0 || core.invisibleUntil > SipCore.now()+6000) {
                core.invisibleUntil = SipCore.now() + 6000;
            }
        } else {
            core.invisibleUntil = 0;
        }
        if (!core.canSendPresence()) {
            if (core.logLevel>=5) log(5, "EVENT,not sending presence update. state: "+status
                    + " invisible: "+SipCore.timeText(core.invisibleUntil)+" "+SipCore.timeText(SipCore.now()-core.invisibleUntil)
                    + " lc: "+SipCore.valueText(SipCore.licenseState)
                    + " enabled: "+SipCore.valueText(SipCore.presenceEnabled)
                    + " enablesip: "+SipCore.valueText(core.enableSip)
                    + " load: "+SipCore.valueText(core.loaded));
            return false;
        }
        // Action 30 is only queued when there is a subscribed user list and the account is
        // registered; the setting is saved either way once canSendPresence allowed it.
        if (callManager!=null && core.presenceUserList.length()>0 && core.isRegistered()) {
            callManager.postAction(30, null, -1, status,"");
        }
        core.saveSetting("lastpresence", core.presenceStatus);
        } catch (Throwable e) {
            core.logException(1,"API_SetPresenceStatus",e);
        }
        return false;
    }

    /**
     * Moves or inserts targetuser at the front of core.presenceUserList and queues action 29 for
     * it when registered.
     */
    public final boolean addNewUser(String targetuser) {
        try {
        if (core==null) return false;
        if (!core.isPresenceAllowed()) return false;
        if (core.logLevel>=5) log(5, "EVENT,apicall API_NewUser: "+targetuser);
        core.apiUsed = true;
        core.lastApiCall = SipCore.now();
        // Removing ",user," first means an existing entry is moved rather than duplicated: ",b,a,"
        // with "a" becomes ",b," and then ",a,b,".
        if (core.presenceUserList.length()>0 && core.presenceUserList.indexOf(","+targetuser+",")>=0) {
            core.presenceUserList = core.replace(core.presenceUserList,","+targetuser+",",",");
        }
        // A list that already starts with a comma just gets ",user" prepended; otherwise a comma
        // is inserted between, so an empty list becomes ",a," and "b" becomes ",a,b".
        if (core.presenceUserList.length()>0 && core.presenceUserList.charAt(0)==',') {
             core.presenceUserList = ","+targetuser + core.presenceUserList;
        } else {
             core.presenceUserList = ","+targetuser +","+ core.presenceUserList;
        }
        if (callManager!=null && core.presenceUserList.length()>0 && core.isRegistered()) {
                callManager.postAction(29,null,-1,targetuser,"");
        }
        if (core.presenceUserList.length()>0 && core.presenceUserList.indexOf(',')>0) {
                 core.saveSetting("presenceuserlist", core.presenceUserList);
        }
        } catch (Throwable e) {
            core.logException(1,"API_NewUser",e);
        }
        return false;
    }

    /**
     * Queues action 38 with no user data and returns true, or false when core or callManager is
     * missing; it does not check whether presence is allowed.
     */
    public final boolean unsubscribe() {
        try {
        if (core==null) return false;
        core.apiUsed = true;
        core.lastApiCall = SipCore.now();
        if (callManager==null) return false;
        if (core.logLevel>=5) log(5, "EVENT,apicall API_Unsubscribe");
        callManager.postAction(38,null,-1,"","");
        return true;
        } catch (Throwable e) {
            core.logException(1,"API_Unsubscribe",e);
        }
        return false;
    }

    /**
     * Normalises the requested user list, merges it into core.presenceUserList, and queues action
     * 27 when registered (or forced); returns true only when that action was posted.
     */
    public final boolean checkPresence(String userlist) {
        try {
                 if (core==null) return false;
                core.apiUsed = true;
                core.lastApiCall = SipCore.now();
                if (!core.isPresenceAllowed()) {
                    if (core.logLevel >= 5) log(3,"EVENT,apicall API_CheckPresence: presence not allowed on checkpresence " + SipCore.valueText(SipCore.licenseState) +" "+ SipCore.valueText(SipCore.presenceEnabled)+" "+SipCore.valueText(core.enableSip));
                    return false;
                }
                // An empty argument falls back to the stored presenceUserList, so calling with ""
                // re-checks everyone already subscribed.
                if (userlist.length()<=0) userlist=core.presenceUserList;
                if (userlist.length()<=0) {
                    log(3,"WARNING,apicall API_CheckPresence: missing userlist");
                    return false;
                }
                log(5, "EVENT,apicall API_CheckPresence: "+userlist);

                boolean singleuser=false;
                String targetuser=userlist;
                // Single-user mode is decided on the raw input before cleaning, by the absence of
                // a comma.
                if (!targetuser.contains(",")) singleuser=true;


                core.refreshFlags();
                if (SipCore.userListFilter > 0) {
                    String users="";
                    String cb="";
                    String skipped="";
                    String userlist2 = userlist + ",";
                    for(int i=0;i<userlist2.length();i++) {
                        if (userlist2.charAt(i)==',' || userlist2.charAt(i)=='\n' || userlist2.charAt(i)=='\r') {
                            cb= cb.trim();
                            if (cb.length()>0) {
                                // In multi-user mode, entries that SipCore.hasKind reports as kind
                                // 8 are set aside into skipped when presenceFilter is on and
                                // presenceEnabled is below 2; a single user is never skipped this
                                // way.
                                if (singleuser==false && SipCore.presenceFilter && SipCore.presenceEnabled<2 && SipCore.hasKind(cb,8)) {
                                    skipped += (cb + ',');
                                } else {
                                    users += (cb + ',');
                                    // In single-user mode targetuser becomes the cleaned name, so
                                    // " [100] " is checked as "100".
                                    if (singleuser==true) targetuser=cb;
                                }
                                cb="";
                            }
                        } else {
                            if (userlist2.charAt(i)>0x1e && userlist2.charAt(i)!=' ' && userlist2.charAt(i)!='[' && userlist2.charAt(i)!=']' && userlist2.charAt(i)!='(' && userlist2.charAt(i)!=')' && userlist2.charAt(i)!='\t') {
                                cb += userlist2.charAt(i);
                            }
                        }
                    }
                    if (users==null || users.length()<=0) {
                        if (core.logLevel >= 3) log(3, "WARNING,apicall API_CheckPresence: missing userlist2. skipped: "+skipped);
                        return false;
                    }
                    // The cleaned list gains a leading comma to match the ",a,b," form of the
                    // stored list, e.g. "a, b" becomes ",a,b,".
                    userlist="," + users;
                }


            // An identical list leaves the stored list untouched and falls through to posting it
            // as-is.
            if (userlist.equals(core.presenceUserList)) {
                if (core.logLevel >= 5) log(5, "EVENT,apicall API_CheckPresence same: " + userlist);
            } else {

                // A single user with an existing stored list is checked alone without being added
                // to the stored list.
                if (singleuser==true && core.presenceUserList.length()>0) {

                    if (singleuser==true) {
                        userlist = targetuser;
                        if (core.logLevel >= 5) log(5, "EVENT,apicall API_CheckPresence singleuser: " + userlist);
                    } else {
                        if (core.logLevel >= 5) log(5, "EVENT,apicall API_CheckPresence def: " + userlist);
                    }

                } else {

                // Any other list is prepended to the stored list (after removing an identical
                // substring), and the whole merged list becomes the one to check.
                if (core.logLevel>=5) log(5, "EVENT,apicall API_CheckPresence new: "+userlist+" (old: "+core.presenceUserList+")");

                if (core.presenceUserList.length()>0 && core.presenceUserList.contains(userlist)) {
                    core.presenceUserList = core.replace(core.presenceUserList,userlist,",");
                }
                if (core.presenceUserList.length()>0 && core.presenceUserList.charAt(0)==',') {
                     core.presenceUserList = userlist + core.presenceUserList;
                } else {
                     core.presenceUserList = userlist + core.presenceUserList;
                }
                if (core.presenceUserList.length()>0 && core.presenceUserList.indexOf(',')>0) {
                         core.saveSetting("presenceuserlist", core.presenceUserList);
                }
                userlist=core.presenceUserList;

                }

            }
                                    // Presence permission is checked again here, after the stored
                                    // list may already have been changed above.
                                    if (!core.isPresenceAllowed()) {
                                        if (core.logLevel >= 3) log(3,"WARNING,presence was disabled " + SipCore.valueText(SipCore.licenseState)+" "+ SipCore.valueText(SipCore.presenceEnabled) +" "+ SipCore.valueText(core.enableSip));
                                        return false;
                                    }

                                    // Below presenceEnabled level 2, presence is not sent while
                                    // this core is in a call or SipCore reports any active call.
                                    if (SipCore.presenceEnabled<2) {
                                        if ((core.inCall) || SipCore.hasActiveCall()) {
                                            if (core.logLevel >= 3) log(3, "EVENT,skip presence because in call");
                                            return false;
                                        }
                                    }

                                    // With registerMode 1, immediate subscription and a gateway
                                    // set, presence checks are dropped entirely.
                                    if (core.registerMode==1) {
                                        if (core.subscribeImmediately) {
                                            if (core.gateway != null) {
                                                if (core.logLevel >= 3) log(3, "EVENT,skip presence  for gateways");
                                                return false;
                                            }
                                        }
                                    }

            if (callManager!=null && userlist.length()>0 && (SipCore.forcePresence || core.isRegistered())) {
                if (core.logLevel>=5) log(5, "EVENT,apicall API_CheckPresence check: "+userlist);
                callManager.postAction(27,null,-1,userlist,"");
                return true;
            } else {
               // When the action cannot be posted now, the list is kept only if none is stored
               // yet, and the call returns false.
               if (core.presenceUserList.length()<=0) core.presenceUserList=userlist;
                if (core.logLevel>=5) log(5, "EVENT,apicall API_CheckPresence will be handled later: "+userlist);
            }
        } catch (Throwable e) {
            core.logException(1,"API_CheckPresence",e);
        }
        return false;
    }
    
      /**
       * Moves userlist to the front of core.blfUserList and queues action 35 when registered;
       * returns true only when that action was posted.
       */
      public final boolean checkBlf(String userlist) {
       try {
            if (core==null) return false;
            core.apiUsed = true;
            core.lastApiCall = SipCore.now();
            // BLF is refused whenever SipCore.blfAllowed is zero or negative, before the list is
            // even looked at.
            if (SipCore.blfAllowed<=0) {
                if (core.logLevel >= 3) log(3, "WARNING,blf not allowed");
                return false;
            }
            if (userlist.length()<=0) userlist=core.blfUserList;
            if (userlist.length()<=0) {
                if (core.logLevel >= 3) log(3, "WARNING,missing userlist");
                return false;
            }
            if (core.logLevel>=5) log(5, "EVENT,apicall API_CheckBLF: "+userlist+" / "+core.blfUserList);
            if (!userlist.equals(core.blfUserList)) {//try to add new or move to front
                // Like addNewUser this moves rather than duplicates: stored ",a,b," with "b"
                // becomes ",a," and then ",b,a,".
                if (core.blfUserList.length()>0 && core.blfUserList.indexOf(","+userlist+",")>=0) core.blfUserList = core.replace(core.blfUserList,","+userlist+",",",");
                if (core.blfUserList.length()>0 && core.blfUserList.charAt(0)==',') {
                     core.blfUserList = ","+userlist + core.blfUserList;
                } else {
                     core.blfUserList = ","+userlist +","+ core.blfUserList;
                }
                if (core.blfUserList.length()>0 && core.blfUserList.indexOf(',')>0) {
                        core.saveSetting("blfuserlist", core.blfUserList);
                }
            }
            if (callManager!=null && core.blfUserList.length()>0 && core.isRegistered()) {
                // Action 35 carries no user data, so it works from the stored blfUserList rather
                // than the argument.
                callManager.postAction(35,null,-1,"","");
                return true;
            }
        } catch (Throwable e) {
            core.logException(1,"API_CheckBLF",e);
        }
        return false;
    }
      
     /**
      * Removes entries from core.blfUserList and returns true when anything was removed; nothing
      * is sent to the network here.
      */
     public final boolean disableBlf(String userlist) {
         try {
            if (core==null) return false;
            core.apiUsed = true;
            core.lastApiCall = SipCore.now();
            if (userlist.length()<=0) {
                if (core.logLevel >= 3) log(3, "WARNING,missing userlist");
                return false;
            }
            if (core.logLevel>=5) log(5, "EVENT,apicall API_DisableBLF: "+userlist+" / "+core.blfUserList);
            if (core.blfUserList.length()<=0) {
                log(5, "EVENT,no any existing entries in blfuserlist");
            } else if (userlist.equals(core.blfUserList)) {
                core.blfUserList = "";
                if (core.logLevel >= 5) log(5, "EVENT,new blfuserlist is: empty");
                return true;
            } else {
                // A single entry matching ",user," is replaced by one comma, so ",a,b,c," without
                // "b" becomes ",a,c,".
                if (core.blfUserList.indexOf(","+userlist+",")>=0) {
                    core.blfUserList = core.replace(core.blfUserList,","+userlist+",",",");
                    if (core.logLevel >= 5) log(5, "EVENT,changed blfuserlist a is: "+core.blfUserList);
                    return true;
                } else { //try to iterate userlist
                    if (!userlist.contains(",")) {
                        if (core.logLevel >= 5) log(5, "EVENT,blf no match to remove a");
                        return false;
                    }
                    boolean found=false;
                    // Each comma-separated token of the argument is removed individually; the loop
                    // is capped at 1000 tokens and ends once fewer than two characters remain.
                    for (int i = 0; i < 1000; i++) {
                        if (userlist.length() < 2) break;
                        String token = core.getBefore(userlist, ",",false);
                        userlist = core.getAfter(userlist, ",",false);
                        if (token.length()>0 && core.blfUserList.indexOf(","+token+",")>=0) {
                            core.blfUserList = core.replace(core.blfUserList,","+token+",",",");
                            found=true;
                        }
                    }
                    if (found==true) {
                        if (core.logLevel >= 5) log(5, "EVENT,changed blfuserlist b is: "+core.blfUserList);
                        return true;
                    } else if (core.logLevel >= 5) log(5, "EVENT,blf no match to remove b");
                }
            }
        } catch (Throwable e) {
            core.logException(1,"API_DisableBLF",e);
        }
        return false;
    }

      /**
       * Looks up the contact by name and applies the presence string through Contact.parse;
       * nothing is saved when parse rejects it.
       */
      public final boolean setContact(String name, String presence) {
        try {
            if (core==null) return false;
            Contact lxc=core.findContact(name);
            if (lxc==null) return false;
            if (!lxc.parse(presence)) return false;
            lxc.save();
            return true;
        } catch (Throwable e) {
            core.logException(3,"API_SetContact",e);
        }
        return false;
    }

    /**
     * Each setter below follows one pattern: find by name, overwrite one field, call save, return
     * true; false means no core, no contact with that name, or a logged exception.
     */
    public final boolean setContactPhone(String name, String phone) {
        try {
            if (core==null) return false;
            Contact lxc=core.findContact(name);
            if (lxc==null) return false;
            lxc.phone = phone;
            lxc.save();
            return true;
        } catch (Throwable e) {
            core.logException(3,"API_SetContactPhone",e);
        }
        return false;
    }

    public final boolean setContactSip(String name, String sip) {
        try {
            if (core==null) return false;
            Contact lxc=core.findContact(name);
            if (lxc==null) return false;
            lxc.sip = sip;
            lxc.save();
            return true;
        } catch (Throwable e) {
            core.logException(3,"API_SetContactSIP",e);
        }
        return false;
    }

    public final boolean setContactName(String name, String newname) {
        try {
            if (core==null) return false;
            Contact lxc=core.findContact(name);
            if (lxc==null) return false;
            lxc.name = newname;
            lxc.save();
            return true;
        } catch (Throwable e) {
            core.logException(3,"API_SetContactName",e);
        }
        return false;
    }

    public final boolean setContactSpeedDial(String name, String sd) {
        try {
            if (core==null) return false;
            Contact lxc=core.findContact(name);
            if (lxc==null) return false;
            lxc.speedDial = sd;
            lxc.save();
            return true;
        } catch (Throwable e) {
            core.logException(3,"API_SetContactSpeedDial",e);
        }
        return false;
    }

    public final boolean setContactStatus(String name,  String status) {
        try {
            if (core==null) return false;
            Contact lxc=core.findContact(name);
            if (lxc==null) return false;
            lxc.status = status;
            lxc.save();
            return true;
        } catch (Throwable e) {
            core.logException(3,"API_SetContactStus",e);
        }
        return false;
    }

    /**
     * Each getter below returns one field of the named contact, or "" when core or the contact is
     * missing or an exception was logged.
     */
    public final String getContactPhone(String name) {
        try {
            if (core==null) return "";
            Contact lxc=core.findContact(name);
            if (lxc==null) return "";
            return lxc.phone;
        } catch (Throwable e) {
            core.logException(3,"API_GetContactPhone",e);
        }
        return "";
    }

    public final String getContactSip(String name) {
        try {
            if (core==null) return "";
            Contact lxc=core.findContact(name);
            if (lxc==null) return "";
            return lxc.sip;
        } catch (Throwable e) {
            core.logException(3,"API_GetContactSIP",e);
        }
        return "";
    }

    public final String getContactName(String name) {
        try {
            if (core==null) return "";
            Contact lxc=core.findContact(name);
            if (lxc==null) return "";
            return lxc.name;
        } catch (Throwable e) {
            core.logException(3,"API_GetContactName",e);
        }
        return "";
    }

    public final String getContactSpeedDial(String name) {
        try {
            if (core==null) return "";
            Contact lxc=core.findContact(name);
            if (lxc==null) return "";
            return lxc.speedDial;
        } catch (Throwable e) {
            core.logException(3,"API_GetContactSpeedDial",e);
        }
        return "";
    }

    /**
     * Appends a new contact built by Contact.parse without checking for an existing name, and
     * marks the collection changed through contactsModified instead of calling save.
     */
    public final boolean addContact(String paramstring) {
        try {
            if (core==null) return false;
            if (core.contacts==null) return false;
            Contact lxc=new Contact(core);
            if (!lxc.parse(paramstring)) return false;
            core.contacts.add(lxc);
            core.contactsModified=SipCore.now();
            return true;
        } catch (Throwable e) {
            core.logException(3,"API_AddContact",e);
        }
         return false;
    }

    /**
     * Removes only the first contact whose name equals the argument exactly; removal goes through
     * the iterator so the loop can safely change the collection it walks.
     */
    public final boolean deleteContact(String name) {
        try {
            if (core==null) return false;
            if (core.contacts==null) return false;
        Iterator iter = core.contacts.iterator();
        while (iter.hasNext()) {
            Contact lxc=(Contact)iter.next();
            // Null entries in the collection are skipped rather than compared.
            if (lxc!=null && lxc.name.equals(name)) {
                iter.remove();
                core.contactsModified=SipCore.now();
                return true;
            }
        }
        return false;
        } catch (Throwable e) {
            core.logException(3,"API_DelContact",e);
        }
        return false;
    }

    /**
     * Returns the named contact in its serialize() form, or "" when it cannot be found.
     */
    public final String getContact(String name) {
        try {
            if (core==null) return "";
            Contact lxc=core.findContact(name);
            if (lxc==null) return "";
            return lxc.serialize();
        } catch (Throwable e) {
            core.logException(3,"API_GetContact",e);
        }
        return "";
    }

    /**
     * A missing contact reports "Unknown", while a missing core reports ""; getContactPresenceStr
     * below returns "" in both cases.
     */
    public final String getContactPresence(String name) {
        try {
            if (core==null) return "";
            Contact lxc=core.findContact(name);
            if (lxc==null) return "Unknown";
            return lxc.status;
        } catch (Throwable e) {
            core.logException(3,"API_GetContactPresence",e);
        }
        return "Unknown";
    }

    public final String getContactPresenceStr(String name) {
        try {
            if (core==null) return "";
            Contact lxc=core.findContact(name);
            if (lxc==null) return "";
            return lxc.status;
        } catch (Throwable e) {
            core.logException(3,"API_GetContactPresenceStr",e);
        }
        return "";
    }

     /**
      * Replaces the whole contact list with one contact per line of paramstring and returns true
      * when at least one line parsed.
      */
     public final boolean saveContacts(String paramstring) {
        try {
             int j=0;
             if (core==null) return false;
             if (core.contacts==null) return false;
             if (core.contactsEnabled<=0) return false;
            // The appended line break flushes the last line; with "\r\n" input the empty piece
            // between the two characters is also offered to parse and only counts if parse accepts
            // it.
            paramstring=paramstring+"\r\n";
            StringBuilder stringbuilder=new StringBuilder();
            // one contact per line; the list is replaced once the first valid line is parsed
            for (int i=0;i<paramstring.length();i++) {
                if (paramstring.charAt(i)=='\r' || paramstring.charAt(i)=='\n') {
                    Contact lxc=new Contact(core);
                    if (lxc.parse(stringbuilder.toString())) {
                        // The list is cleared only when the first valid line arrives, so input
                        // with no parsable line leaves the existing contacts intact and returns
                        // false.
                        if (j==0) core.contacts.clear();
                        core.contacts.add(lxc);
                        j++;
                    }
                    stringbuilder.setLength(0);
                } else stringbuilder.append(paramstring.charAt(i));
            }
            // contactsModified is stamped only after a successful load, never on the false path.
            if (j<=0) return false;
            core.contactsModified=SipCore.now();
            return true;
        } catch (Throwable e) {
            core.logException(3,"SaveContacts",e);
            return false;
        }
    }

    /**
     * Concatenates serialize() of every non-null contact with nothing added between them; returns
     * "" without core, but null when contacts are absent or contactsEnabled is zero or below.
     */
    public final String getContacts() {
        try {
            if (core==null) return "";
            if (core.contacts==null) return null;
            if (core.contactsEnabled<=0) return null;
            Iterator localIt = core.contacts.iterator();
            StringBuilder localStringBuffer = new StringBuilder();
            while (localIt.hasNext()) {
                Contact lxc=(Contact)localIt.next();
                if (lxc!=null) localStringBuffer.append(lxc.serialize());
            }
            return localStringBuffer.toString();
        } catch (Throwable e) {
            core.logException(3,"API_GetContacts",e);
        }
        return "";
    }

/*
 * Public call-control front end: each method checks its preconditions against the shared SipCore
 * and then hands a numbered operation to the CallManager. Most methods follow the same path. They
 * log the call at log level 5, refuse when callManager is null or no call is in progress, and
 * resolve the line number. They may record a user action code on core, then call runOperation or
 * runFlaggedOperation. Both core and callManager must be assigned before any call, since most
 * paths read core without a null test. Every Throwable is caught and logged through
 * core.logException, and the method then returns false, or -1 for the state queries.
 */
// Public API:

    /**
     * -2 asks for all lines, and create=true takes the create path of manageConference.
     */
    public final boolean createConference(String target) {
        return manageConference(-2, target, true);
    }

    /**
     * create=true adds the target to a conference, and create=false breaks the conference on a
     * line. Returns true once an operation was queued or a first call was started, and false on
     * any refused precondition.
     */
    public final boolean manageConference(int linenum, String target, boolean create) {
        try {
            String target2;

            if (core==null) return false;

            if (core != null) {
                if (create) {
                    if (core.logLevel>=5) log(5,"EVENT,apicall API_Conf create "+target);
                }
                else
                    if (core.logLevel>=5) log(5,"EVENT,apicall API_Conf destroy "+target);
            }

            // Both gates come before initAndStart, so a refused request never reaches it: first
            // the instance flag, then the static licence count.
            if (core.conferenceAllowed==false) {
                log(1,"EVENT,Conference not allowed");
                return false;
            }
            if (SipCore.conferenceLicense<=0) {
                log(1,"EVENT,No license for conference");
                return false;
            }

            // initAndStart runs only on create and before the callManager null test; a destroy
            // request with no callManager simply fails.
            if (create) initAndStart(7);

            if (callManager==null) {
                log(1,"ERROR,sip stack not started yet");
                return false;
            }

            // fall back to the default line
            if (linenum>0 || linenum==-2)
                ;
            else if (defaultLine>0)
                linenum=defaultLine;

            // A null target counts as empty, so a destroy without a target acts on the resolved
            // line alone.
            if (target==null) target="";
            target2=target.trim();
            target2=core.normalizeNumber(target2,target2);

            boolean do_init=true;

            // a waiting incoming call is accepted first
            if ((create) && (callManager.hasIncomingUnanswered())) {
                log(3,"EVENT,acccept incoming call first on conf");
                // actionCode is written only when it is not already positive, so an earlier action
                // code is kept.
                if (core.actionCode<=0) core.actionCode=557;
                core.userAction=true;
                core.acceptTime=SipCore.now();
                // Accepting the waiting call uses operation 10 for all lines and operation 2 for a
                // single line.
                if (linenum==-2)
                    callManager.runOperation(10,null,linenum,"","");
                else
                    callManager.runOperation(2,null,linenum,"","");
            }

            // When handleConfRequest returns true the method returns at once, so the timer reset
            // and updateCallStatus below are skipped.
            if (create && handleConfRequest()) {
                return true;
            }
            core.conferenceTimer = 0;
            int n;
            // The branch depends on the call count n. With n=0, a target and create, the target is
            // dialed as the first call. With n=0 in any other case the request fails. With n=1 and
            // no target it fails too. Otherwise, e.g. n=1 with a target, the target is dialed and
            // then merged.
            n=callManager.callCount();
            if ((n<=0) && (target2.length()>0) && (create))
            {
                log(2,"WARNING,No call in progress on conf request. Init as first call");
                core.callStartTime=SipCore.now();
                core.callStartCount=1;
                return startCallNow(-1,target2,0,2,2);
            }
            else if (n<=0) {
                log(1,"WARNING,No calls in progress");
                return false;
            }
            else if (n<2 && target2.length()<=0)
            {
                log(1,"WARNING,Only one call in progress");
                return false;
            }
            else {
                if (core.logLevel>=3) log(3,"EVENT,init conference on line "+SipCore.intToString(linenum)+" to "+target2);
                // Only the destroy path records noteOperation 23.
                if (create == false) core.noteOperation(false,23,true);

                if (target2.length()>0)
                {
                    if (create) {
                        core.lastTarget = target2;
                        core.callStartTime = SipCore.now();
                        core.callStartCount = 1;
                        // do_init takes the dial result; if startCallNow returns false, operation
                        // 19 is skipped, yet the method still updates the status and returns true.
                        do_init = startCallNow(-1,target2,0,2,2);
                    }
                    else {
                        // For a destroy with a target, the line of the session matching that
                        // target replaces linenum, but only when the session has a positive line.
                        CallSession session = callManager.findLine(target2);
                        if ((session != null) && (session.line > 0)) {
                            linenum = session.line;
                        }
                    }
                }

                if (do_init)
                {
                    if (create) {
                        core.callStartTime = SipCore.now();
                        callManager.runOperation(19, null, linenum, "", "");
                    }
                    else {
                        callManager.runOperation(33, null, linenum, "", "");
                    }
                }
            }

            updateCallStatus();
            return true;
        }
        catch(Throwable e)
        {
            core.logException(1,"API_Conf",e);
            return false;
        }
    }

    /**
     * Transfers the call on linenum to telnum. It works either by a conference (transferType 8),
     * by an interconnect of two connected calls, or by a quick or attended transfer.
     */
    public final boolean transferCall(int linenum, String telnum) {
        try
        {
            String telnum2,telnum3;

            if (core!=null)
            {
                if (core.logLevel>=5) log(5,"EVENT,apicall API_Transfer "+SipCore.intToString(linenum)+","+telnum);
            }

            if (callManager==null) return false;

            // Two gates: the static licence count and transferType 0 both refuse the transfer.
            if (SipCore.transferLicense <= 0)
            {
                log(1,"EVENT,Transfer not allowed");
                return false;
            }
            else if (core.transferType==0)
            {
                log(1,"EVENT,Transfer not allowed");
                return false;
            }

            // linenum2 keeps the caller's original line only for the log messages below.
            int linenum2=linenum;

            // telnum2 (normalized and trimmed) is the target that gets dialed. telnum3 passes
            // through normalizeTransferNumber as well and is used to compare with peers and to
            // look up an existing call.
            telnum2=core.normalizeNumber(telnum,telnum).trim();
            telnum3=core.normalizeTransferNumber(telnum2, telnum2);

            if (linenum>0 || linenum==-2)
                ;
            else if (defaultLine>0)
                linenum=defaultLine;

            // Reset and time-stamped before the session lookup, so these values change even when
            // the lookup then fails.
            core.transferState=0;
            core.transferRequestTime=SipCore.now();

            CallSession co;
            // With anyLineTransfer false, the first lookup passes true and a second lookup passes
            // false if the first finds nothing. With anyLineTransfer true, only one lookup is
            // made, passing false.
            co=callManager.getTransferCall(linenum,!core.anyLineTransfer);
            if (co==null && core.anyLineTransfer==false)
                co=callManager.getTransferCall(linenum,false);
            if (co == null)
            {
                if (core.logLevel>0 && SipCore.embeddedMode==false) {
                    log(1,"ERROR,No call in progress");
                }
                else {
                    if (core.logLevel>=5) log(1,"ERROR,No call in progress 634");
                }
                return false;
            }
            else
            {
                core.noteOperation(false,24,true);

                if (telnum3.length()>0)
                {
                    // The target matches the session when it equals peer(). It also matches when
                    // it equals the user part of toUri on a direction 1 session, or of fromUri on
                    // a direction 0 session.
                    if (co.peer().equals(telnum3) || (co.direction==1 && co.addresses.userOf(co.addresses.toUri).equals(telnum3)) || ((co.direction==0) && co.addresses.userOf(co.addresses.fromUri).equals(telnum3)))
                    {
                        if (linenum2>0)
                            if (core.logLevel>=5) log(5,"WARNING,Transfer to same peer "+telnum3+" on line "+SipCore.intToString(linenum2)+". Try to find a better line");
                        CallSession co2;
                        co2=callManager.getOtherCall(!core.anyLineTransfer,co);
                        // Switch to the other session only if it is a different object and its
                        // peer and URIs do not match the target by the same tests.
                        if(co2!=null && co!=co2 && ((co.peer().equals(telnum3) && !co2.peer().equals(telnum3)) || (!co2.peer().equals(telnum3) && ((co2.direction!=1 || !co2.addresses.userOf(co2.addresses.toUri).equals(telnum3)) && (!((co2.direction==0) && co2.addresses.userOf(co2.addresses.fromUri).equals(telnum3))) ) ) ))
                            co=co2;
                        if(linenum2>0 && linenum2!=co.line)
                            if (core.logLevel>=5) log(5,"EVENT,better line found as: "+SipCore.intToString(co.line));
                    }
                }
                if (telnum3.length()>0)
                    if (co.peer().equals(telnum3))
                        log(1,"WARNING,Transfer to same peer "+telnum3+" on line "+ SipCore.intToString(linenum2)+"/"+SipCore.intToString(co.line));
                // From here linenum follows the chosen session, whatever line the caller gave.
                if (co.line>0) linenum=co.line;
            }

            core.userAction=true;
            if (core.actionCode<=0) core.actionCode=358;

            // Type 8 runs operation 7 with "-1","1" on the line, then returns whatever
            // manageConference returns for a create to telnum2.
            if (core.transferType==8)
            {
                callManager.runFlaggedOperation(7,null,linenum,"-1","1",true);
                return manageConference(linenum, telnum2, true);
            }
            else
            {
                CallSession co2;
                codecName=telnum2;

                core.lastTarget=codecName;
                core.transferLine=linenum;
                // The same session is marked twice, first with false and then with true.
                callManager.markForTransfer(-1, co,false);
                callManager.markForTransfer(-1, co,true);
                // If the target already has a different call and exactly two calls are connected,
                // the two are joined with operation 26 on all lines instead of dialing.
                co2 = callManager.findCallInProgress(telnum3);
                if (co2 != null && co2 != co && (callManager.connectedCount() == 2))
                {
                    if (core.logLevel>=5) log(5,"EVENT, initiate transfer interconnect because number already in call");
                    callManager.runOperation(26,null,-2,"","");
                    audioFailure = true;
                    return true;
                }

                if (codecName!=null && codecName.length()>0)
                {
                    // A negative transferType is replaced on core for good: 1 when
                    // preferQuickTransfer is set, else 6.
                    if (core.transferType<0)
                    {
                        if (core.preferQuickTransfer==true) core.transferType=1;
                        else core.transferType=6;
                    }
                    if (core.transferType == 7)
                        core.attendedCounter=core.attendedRetries=0;

                    // Types 1 and 6 with hold mode 1 or 2 return right after operation 39. The
                    // hold-and-wait path below therefore runs only for other types, e.g. type 7 or
                    // types 2–5.
                    if ((callManager!=null) && ((core.holdOnTransfer()==1 || core.holdOnTransfer()==2) && (core.transferType==1 || core.transferType==6) )) {
                        if (core.logLevel>=5) log(4,"EVENT, Quick transfer with hold before");
                        callManager.runFlaggedOperation(39,co,-2,codecName,"",true);
                        return true;
                    }

                    if (core.holdOnTransfer()==1 || core.holdOnTransfer()==2)
                    {
                        if (core.logLevel>=4) log(4,"EVENT, put old party on hold on transfer");
                        if (callManager!=null) {
                            callManager.runFlaggedOperation(17,co,-2,"","",true);
                            // Three sleeps block the calling thread for 2552 ms in total between
                            // the hold and the optional operation 7.
                            SipCore.sleep(1L);
                            SipCore.sleep(2550L);
                            SipCore.sleep(1L);

                            if (core.transferMuteMode>=-1)
                            {
                                callManager.runFlaggedOperation(7,co,-2,"","",true);
                            }
                        }
                    }

                    // types 1 and above 5 transfer at once, the others are attended
                    if (core.transferType == 1 || core.transferType > 5)
                    {
                        // Types 1 and 6 and above take this quick path (state 1); type 0 was
                        // refused and type 8 returned earlier, so only types 2–5 reach the
                        // attended branch (state 2).
                        core.transferState=1;
                        co.quickTransferTime=SipCore.now();
                        co.quickTransferTarget=codecName;

                        log(1,"EVENT,Quick transfer initiated");

                        audioFailure = true;
                    }
                    else
                    {
                        if (core.logLevel>=3) log(3,"EVENT,Attended will transfer");

                        core.transferState=2;

                        core.transferTarget=codecName;
                        core.attendedTransferTime=SipCore.now();
                        setNotifyText(core.transferTarget);

                        startCall();
                    }
                }
                else {
                    // With an empty target the only option is to join two connected calls; with
                    // any other connected count the transfer is aborted.
                    if (callManager.connectedCount()==2) {
                        if (core.logLevel>=5) log(5,"EVENT, initiate transfer interconnect");
                        callManager.runOperation(26,null,-2,"","");
                        audioFailure = true;
                        return true;
                    }
                    else {
                        log(1,"WARNING,Transfer aborted");
                        return false;
                    }
                }
            }
        }
        catch(Throwable e)
        {
            core.logException(1,"API_Transfer",e);
            return false;
        }
        return true;
    }

    /**
     * Mute or unmute through runFlaggedOperation, passing "-1" for the direction and "1" or "0" as
     * the value. All lines use operation 13 and a single line uses operation 7.
     */
    public final boolean setMute(int linenum, boolean yes)
    {
        try
        {
            if (core!=null)
            {
                if (core.logLevel>=5) log(5,"EVENT,apicall API_Mute "+SipCore.intToString(linenum)+" "+SipCore.boolToString(yes));
            }

            if (callManager==null)
            {
                log(2,"ERROR,Not initialized");
                return false;
            }
            else if (callManager.isInCall()==false)
            {
                if (core.logLevel>0 && SipCore.embeddedMode==false) {
                    log(1,"ERROR,No call in progress");
                    return false;
                }
                else {
                    if (core.logLevel>=5) log(1,"ERROR,No call in progress 635");
                    return false;
                }
            }

            if (linenum>0 || linenum==-2)
                ;
            else if (defaultLine>0)
                linenum=defaultLine;

            {
                String p2="0";
                if (yes) p2="1";

                if (linenum==-2)
                {
                    if (callManager!=null) callManager.runFlaggedOperation(13,null,linenum,"-1",p2,yes);
                }
                else
                {
                    if (callManager!=null) callManager.runFlaggedOperation(7,null,linenum,"-1",p2,yes);
                }
                // Only a mute, not an unmute, is recorded as a user action, and only when
                // actionLevel is below 2.
                if (yes && core.actionLevel<2)
                {
                    core.userAction=true;
                    if (core.actionCode<=0) core.actionCode=359;
                }
            }

            if (yes) log(1,"EVENT,Mute");
            else log(1,"EVENT,UnMute");
        }
        catch(Throwable e)
        {
            core.logException(1,"API_Mute",e);
            return false;
        }
        return true;
    }
    
    /**
     * Same flow as setMute, but the direction code goes to the operation as its decimal string.
     */
    public final boolean setMuteEx(int linenum, boolean yes, int direction)  /* direction: 0 or 3 both, 1 speaker, 2 mic, 4 default, 5 mute disabled */
    {
        try
        {
            String p1,p2;

            if (core==null) return false;

            // This block only builds log text and has no effect on what is sent.
            if (core.logLevel>=5)
			{
				String p="mute";
				if (!yes) p="UNmute";
                
				switch(direction)
				{
				case 0: p=p+" both (0)"; break;
				case 1: p=p+" speaker (1)"; break;
				case 2: p=p+" mic (2)"; break;
				case 3: p=p+" both (3)"; break;
				case 4: 
                    switch(core.defaultMuteDirection)
                    {
                    case 0: p=p+" def both (4_0)"; break;
                    case 1: p=p+" def speaker (4_1)"; break;
                    case 2: p=p+" def mic (4_2)"; break;
                    case 3: p=p+" def both (4_3)"; break;
                    case 4: p=p+" def def (4_4)"; break;
                    case 5: p=p+" def mute_disabled (4_5)"; break;
                    default: p=p+" def unknown (4_"+SipCore.intToString(core.defaultMuteDirection)+")"; break;
                    }
                    break;
				case 5: p=p+" mute_disabled (5)"; break;
				default: p=p+" unknown ("+SipCore.intToString(direction)+")"; break;
                }

				String w="unknown";
				if (linenum<=-2)
				{
					w="all lines ("+SipCore.intToString(linenum)+")";
				}
				else if (linenum==-1)
				{
					w="current line "+SipCore.intToString(defaultLine);
				}
				else if (linenum==0)
				{
					w="unknown line (0)";
				}
				else w="line "+SipCore.intToString(linenum);

				log(5,"EVENT,apicall API_Mute Ex: "+p+" on "+w);
			}

            if (callManager==null)
            {
                log(2,"ERROR,Not initialized");
                return false;
            }
            else if (callManager.isInCall()==false)
            {
                if (core.logLevel>0 && SipCore.embeddedMode==false) {
                    log(1,"ERROR,No call in progress");
                    return false;
                }
                else {
                    if (core.logLevel>=5) log(1,"ERROR,No call in progress 636");
                    return false;
                }
            }

            if (linenum>0 || linenum==-2)
                ;
            else if (defaultLine>0)
                linenum=defaultLine;

            if (yes) p1="1";
            else p1="0";
            p2=SipCore.intToString(direction);

            if (linenum==-2)
            {
                callManager.runFlaggedOperation(13,null,linenum,p2,p1,yes);
            }
            else
            {
                callManager.runFlaggedOperation(7,null,linenum,p2,p1,yes);
            }

            // A mute counts as a user action and resets actionCounter, except a direction-2 mute
            // outside embedded mode.
            if (yes && (direction!=2 || SipCore.embeddedMode) && core.actionLevel<2)
            {
                core.userAction=true;
                core.actionCounter=0;
                if (core.actionCode<=0) core.actionCode=360;
            }
            if (yes) log(1,"EVENT,Mute");
            else log(1,"EVENT,UnMute");
        }
        catch(Throwable e)
        {
            core.logException(1,"API_MuteEx",e);
            return false;
        }
        return true;
    }

    public final boolean isPeerMizu(int linenum)
    {
        try
        {
            if (core==null) return false;

            if (callManager==null) return false;

            if (core.logLevel>=5) log(5,"EVENT,apicall API_PeerIsMizu "+SipCore.intToString(linenum));

            // the default line stands in for a missing line number
            CallSession co;
            // Line choice: with defaultLine 1, linenum 0 or -1 becomes 1, while -2 and positive
            // lines pass through unchanged.
            co=callManager.getCall(defaultLine>0 && linenum<=0 && linenum!=-2 ? defaultLine : linenum,false);
            if (co==null)
            {
                if (core.logLevel>=4) log(4,"WARNING,No such line "+SipCore.intToString(linenum)+". checking the default");
                // When the chosen line has no session, the lookup with -1 is tried before giving
                // up.
                co=callManager.getCall(-1,false);
            }
            if (co==null)
            {
                if (core.logLevel>=2) log(2,"WARNING,No such line "+SipCore.intToString(linenum));
                return false;
            }
            else
            {
                return co.isMizu();
            }
        }
        catch(Throwable e)
        {
            core.logException(1,"API_PeerIsMizu",e);
        }
        return false;
    }
	
	public final int getMute(int linenum)
	{
        return getMuteStatus(linenum, false);
    }

    /**
     * Returns the session's mute value, or -1 when no session is found or on failure; silent
     * suppresses the logging.
     */
    public final int getMuteStatus(int linenum, boolean silent)
	{
		try
		{
            if (core!=null) {
                if (silent==false) if (core.logLevel>=5) log(5,"EVENT,apicall API_IsMuted "+SipCore.intToString(linenum));
            }

			if (callManager==null) return -1;

			// the default line stands in for a missing line number
			CallSession co;
			co=callManager.getCall(defaultLine>0 && linenum<=0 && linenum!=-2 ? defaultLine : linenum,false);

			if (linenum>=-1 && linenum!=0 && (co==null || (co.state>=15 && co.line!=linenum)))
			{
        			if (silent==false) if (core.logLevel>=4) log(4,"WARNING,No such line in call "+SipCore.intToString(linenum)+". checking line in call.");
					co=callManager.getActiveCall();
					// The active call is accepted only in states 7 to 16.
					if (co!=null && (co.state<7 || co.state>16)) co=null;
			}

			if (co==null)
			{
                if (silent==false) if (core.logLevel>=4) log(4,"WARNING,No such line "+SipCore.intToString(linenum)+". checking the default");
				// Last resort is the lookup with -1.
				co=callManager.getCall(-1,false);
			}
			if (co==null)
			{
                if (silent==false) log(2,"WARNING,No such line "+SipCore.intToString(linenum));
				return -1;
			}
			else
				return co.mute;
		}
		catch(Throwable e)
		{
            core.logException(1,"API_IsMuted",e);
		}
		return -1;
	}

	public final int getOnHold(int linenum)
    {
        return getOnHoldState(linenum, false);
    }

	/**
	 * Returns a hold value: for all lines, the highest one found; otherwise the chosen session's
	 * hold, with the same line fallback as getMuteStatus. Returns -1 when nothing matches.
	 */
	public final int getOnHoldState(int linenum, boolean silent)
	{
		try
		{
			if (callManager==null) return -1;
            
            // on all lines the highest hold state of the calls wins
            if (linenum==-2) {

                Iterator iterator = callManager.calls.iterator();
                int max=0;
                while (iterator.hasNext()) {
                    CallSession co=(CallSession)iterator.next();
                    if (co == null) continue;

                    // Only sessions in states 12 to 14 with hold above 1 count, and any hold of 4
                    // or more returns 4 at once. For example, holds 2 and 3 give 3.
                    if (co.state<12) continue;
                    if (co.state>=15) continue;

                    if (co.hold<=1) continue;

                    if (co.hold>=4) {
                        return 4;
                    }

                    if (max<co.hold)
                        max=co.hold;
                }
                // If no session counts, linenum stays -2 and the single-line lookup below runs
                // with -2.
                if (max>1) {
                    if (silent==false) log(5,"EVENT,apicall API_IsOnHold "+SipCore.intToString(linenum)+" retA "+SipCore.intToString(max));
                    return max;
                }
            }

			// the default line stands in for a missing line number
			CallSession co;
			co=callManager.getCall(defaultLine>0 && linenum<=0 && linenum!=-2 ? defaultLine : linenum,false);

			if (linenum>=-1 && linenum!=0 && (co==null || (co.state>=15 && co.line!=linenum)))
			{
                if (silent == false) {
                    if (core.logLevel >= 4)
                        log(4, "WARNING,No such line in call for API_IsOnHold " + SipCore.intToString(linenum) + ". checking line in call.");
                }
				co=callManager.getActiveCall();
				if (co!=null && (co.state<7 || co.state>16)) co=null;
			}

			if (co==null)
			{
                if (silent == false) {
                    log(4, "WARNING,No such line for API_IsOnHold " + SipCore.intToString(linenum) + ". checking the default");
                }
				co=callManager.getCall(-1,false);
			}
			if (co==null)
			{
                if (silent==false) log(2,"WARNING,No such line for API_IsOnHold "+SipCore.intToString(linenum));
				return -1;
			}
			else
            {
                            if (silent==false) log(5,"EVENT,apicall API_IsOnHold "+SipCore.intToString(linenum)+" retB "+SipCore.intToString(co.hold));
                            return co.hold;
            }
		}
		catch(Throwable e)
		{
            core.logException(1,"API_IsOnHold",e);
		}
		return -1;
	}

    /**
     * Hold or unhold through operation 17, passing "1" or "0"; noteOperation 25 is recorded before
     * the line is resolved.
     */
    public final boolean setHold(int linenum, boolean yes)
    {
        try
        {
            if (core==null) return false;

            if (core.logLevel>=5)
            {
                String p="hold";
                if (yes==false) p="UNhold";

                // This switch only builds log text from holdMode and defaultHoldMode.
                switch(core.holdMode)
                {
                    case -2: p=p+" no (-2)"; break;
                    case -1: switch(core.defaultHoldMode) {
                        case -2: p=p+" def no (-1_-2)"; break;
                        case -1: p=p+" def auto (-1_-1)"; break;
                        case 0: p=p+" def no (-1_0)"; break;
                        case 1: p=p+" def unknown (-1_1)"; break;
                        case 2: p=p+" def local party (-1_2)"; break;
                        case 3: p=p+" def other party (-1_3)"; break;
                        case 4: p=p+" def both (-1_4)"; break;
                        default: p=p+" def unknown (-1_"+SipCore.intToString(core.defaultHoldMode)+")"; break;
                    } break;
                    case 0: p=p+" no (0)"; break;
                    case 1: p=p+" unknown (1)"; break;
                    case 2: p=p+" local party (2)"; break;
                    case 3: p=p+" other party (3)"; break;
                    case 4: p=p+" both (4)"; break;
                    default: p=p+" unknown ("+SipCore.intToString(core.holdMode)+")"; break;
                }

                String w="unknown";
                if (linenum<=-2)
                {
                    w="all lines ("+SipCore.intToString(linenum)+")";
                }
                else if (linenum==-1)
                {
                    w="current line "+SipCore.intToString(defaultLine);
                }
                else if (linenum==0)
                {
                    w="unknown line (0)";
                }
                else w="line "+ SipCore.intToString(linenum);

                log(5,"EVENT,apicall API_Hold: "+p+" on "+w);
            }

            if (callManager==null)
            {
                log(2,"ERROR,Not initialized");
                return false;
            }
            else if (callManager.isInCall()==false)
            {
                if (core.logLevel>0 && SipCore.embeddedMode==false) {
                    log(1,"ERROR,No call in progress");
                    return false;
                }
                else {
                    if (core.logLevel>=5) log(1,"ERROR,No call in progress 637");
                    return false;
                }
            }

            core.noteOperation(false,25,true);

            if (linenum>0 || linenum==-2)
                ;
            else if (defaultLine>0)
                linenum=defaultLine;

            String p1="0";
            if (yes) p1="1";
            
            callManager.runFlaggedOperation(17,null,linenum,"",p1,yes);

            if (yes && core.actionLevel<2)
            {
            	core.userAction=true;
            	if (core.actionCode<=0) core.actionCode=361;
            }
            
            if (yes) log(1,"EVENT,Hold");
            else log(1,"EVENT,Reload");
        }
        catch(Throwable e)
        {
            core.logException(1,"API_Hold",e);
            return false;
        }
        return true;
    }

    /**
     * Unlike setHold, this sends operation 9 with no value and records neither a note nor an
     * action code.
     */
    public final boolean toggleHold(int linenum)
    {
        try
        {
            if (core!=null)
            {
                if (core.logLevel>=5) log(5,"EVENT,apicall API_HoldChange "+SipCore.intToString(linenum));
            }

            if (callManager==null)
            {
                log(2,"ERROR,Not initialized");
                return false;
            }
            else if (callManager.isInCall()==false)
            {
                if (core.logLevel>0 && SipCore.embeddedMode==false) {
                    log(1,"ERROR,No call in progress");
                    return false;
                }
                else {
                    if (core.logLevel>=5) log(1,"ERROR,No call in progress 638");
                    return false;
                }
            }

            if (linenum>0 || linenum==-2)
                ;
            else if (defaultLine>0)
                linenum=defaultLine;

            {
                callManager.runOperation(9,null,linenum,"","");
            }

            log(1,"EVENT,Hold/Reload");
        }
        catch(Throwable e)
        {
            core.logException(1,"API_HoldChange",e);
            return false;
        }
        return true;
    }

   public final boolean sendDtmf(int linenum, String character)
    {
        try
        {
            if (core!=null)
            {
                if (core.logLevel>=5) log(5,"EVENT,apicall API_Dtmf "+SipCore.intToString(linenum)+","+character);
            }

            // Here the line is resolved before the callManager null test.
            if (linenum>0 || linenum==-2)
                ;
            else if (defaultLine>0)
                linenum=defaultLine;

            if (callManager==null) return false;
            // Outside embedded mode the call must be connected or at least in progress; an
            // unconnected call in progress still gets the tones, with a warning. Embedded mode
            // skips the check.
            if (SipCore.embeddedMode==false && callManager.isConnected()==false) {
                if (callManager.isInCall()==false)
                {
                    log(1,"ERROR, no active call on dtmf");
                    core.notifyStatus("INFO,ERROR,"+SipCore.intToString(linenum)+",,no call in progress",false);
                    return false;
                }
                else {
                    log(2,"WARNING, no active connexted call on dtmf but will try");
                }
            }
            core.noteOperation(false,26,true);
            // The characters go through normalizeNumber before they are sent as the parameter of
            // operation 6.
            String character2=core.normalizeNumber(character,character);
            if (callManager!=null) callManager.runOperation(6,null,linenum,character2,"");
        }
        catch(Throwable e)
        {
            core.logException(1,"API_Dtmf",e);
            return false;
        }

        return true;
    }

/*
 * Exposes the phone's public API calls: chat, typing notices, INFO and USSD requests, voicemail
 * checks, voice recording control and audio device and MAC queries. Most calls follow the same
 * path. They log the call at level 5, check license and state flags on SipCore, run string
 * arguments through core.processParam and replace a line of 0 or below with defaultLine. The call
 * is then handed to callManager.sendRequest with a numeric request code, or written into fields on
 * core. Both core and callManager must be set first, since most methods return false while either
 * is null. Exceptions are caught and passed to core.logException, and the method then returns
 * false.
 */

	// callid: -2 = all calls, 0 or below = the default line
	public final boolean sendInfo(int callid, String content)
	{
		try {
			if (core != null && core.logLevel>=5)
				log(5,"EVENT,apicall API_Info "+SipCore.intToString(callid)+","+content);
			// Example: callid 0 with defaultLine 3 becomes 3. The value -2 is kept so it still
			// means all calls. With defaultLine 0, the 0 stays.
			if (callid<=0 && callid!=-2 && defaultLine>0) callid = defaultLine;
			
			if (callManager == null) return false;
			// INFO needs a pending or active call. Otherwise an INFO,ERROR event is raised for the
			// resolved callid.
			if (!callManager.hasPendingCall() && !callManager.hasActiveCall()) {
				log(1,"ERROR, no active call on info");
				core.sendEvent("INFO,ERROR,"+SipCore.intToString(callid)+",,no call in progress",false);
				return false;
			}
			
			core.registerActivity(false, 26, true);
			content = core.processParam(content, content);
			// Request code 40 carries the processed content as the INFO body.
			if(callManager != null)		callManager.sendRequest(40, null, callid, content, "");
			
			return true;
		} catch (Throwable ex) {
			core.logException(1, "API_Info", ex);
		}
		return false;
	}
	
	public final boolean sendMessage(int line, String number, String message, int binaryLength)
	{
		// Plain messages have no group, so the group number is passed as an empty string.
		return sendMessageGuarded(line, number, "", message, binaryLength);
	}
	
	public final boolean sendMessageGuarded(int line, String number, String groupnumber, String message, int binaryLength)
	{
		// Stamped before the state gate. sendChat later clears it again once it is more than 2000
		// ms old.
		if (core != null) core.lastChatTime = SipCore.now();
	
		// A chatState of 0 or 2 blocks sending outright. A state of 6 is set to -1 before the chat
		// goes out.
		if (SipCore.chatState != 0 && SipCore.chatState != 2)
		{
			if (SipCore.chatState == 6) SipCore.chatState = -1;
			return sendChat(line, number, groupnumber, message, binaryLength);
		}
		return false;
	}

    public final boolean sendChat(int line, String number, String groupnumber, String message, int binaryLength)
    {
        try {
            if (!SipCore.apiAllowed) { log(1,"ERROR,api not allowed"); return false; }  
            
            if (!apiBusy) { apiBusy = true; apiStart(false); }
    		
            // Runs on every chat, before the core null check below.
            initAndStart(8); 
            
            if (core == null) return false;
            if (core.logLevel>=5)  log(5,"EVENT,apicall API_SendChat line: "+ SipCore.intToString(line)+", number: "+number+", group: " + groupnumber + ", id: " +SipCore.intToString(binaryLength)+", msg: "+message);
            if (line<=0 && line!=-2 && defaultLine>0 ) line = defaultLine;

            core.chatUsed = true;
            core.registerActivity(false, 27, true);
            number = core.processParam(number, number);
            message = core.processParam(message, message);
            groupnumber = core.processParam(groupnumber, groupnumber);

            // a missing target or message falls back to the group parameter
            if (number.length()<=0) { number = groupnumber; }
            if (message.length()<=0) { message=groupnumber; groupnumber=""; }
            
            // Failures are reported as CHATREPORT with status 3 and a reason. A send that goes
            // ahead is reported with status 0, just before sendChatMessage.
            if (number.length()<=0)
            {
                log(5,"EVENT,apicall API_SendChat number parameter missing");
                core.sendEvent("CHATREPORT,"+SipCore.intToString(line)+","+SipCore.formatNumber(number)+",3,No target was specified,"+groupnumber+","+core.escapeMessage(message), false); 
                return false;
            }
            if (message.length()<=0) 
            {
                if (core.logLevel>=5) log(5,"EVENT,apicall API_SendChat message parameter missing");
                core.sendEvent("CHATREPORT,"+SipCore.intToString(line)+","+SipCore.formatNumber(number)+",3,Empty message,"+groupnumber+","+core.escapeMessage(message), false);
                return false;
            }            

           if (callManager == null) {
        	   log(1,"ERROR,sip stack not started yet");
               core.sendEvent("CHATREPORT,"+SipCore.intToString(line)+","+SipCore.formatNumber(number)+",3,SIP stack not started yet,"+groupnumber+","+core.escapeMessage(message), false); 
               return false; 
           } 
           
           // Clears lastChatTime when it is more than 2000 ms old or lies in the future, which
           // happens if the clock moved backward.
           if (core.lastChatTime!=0L && (SipCore.now()-core.lastChatTime>2000L || SipCore.now()-core.lastChatTime<0L)) core.lastChatTime = 0L;

           core.sendEvent("CHATREPORT,"+SipCore.intToString(line)+","+SipCore.formatNumber(number)+",0,", false);            
            
           // binaryLength travels as a string id next to the message and group.
           callManager.sendChatMessage(1, null, line, number, message, groupnumber,
                    SipCore.intToString(binaryLength), true); 

           // Clamps a negative use count to zero and leaves positive counts as they are.
           if (core.apiUseCount<0) core.apiUseCount = 0; 

           log(1, "EVENT,Chat");
           return true;
      } catch (Throwable ex) { 
       	core.logException(1, "API_SendChat", ex);
      } 
      return false;
    }

    public final boolean sendUssd(int line, String method, String ussd)
    {
    	try {
    		if (core == null) return false;
    		
    		if (method == null || method.length()<=0) { log(1,"ERROR,API_SendUSSD: no method parameter"); return false; } 
    		if (ussd == null || ussd.length()<=0) { log(1,"ERROR,API_SendUSSD: no ussd message parameter"); return false; }
    		// A value of 0 disables USSD. A negative value counts as enabled and is set to 1
    		// further down.
    		if (SipCore.ims3gppUssd == 0) { log(1,"ERROR,API_SendUSSD: ims3gpp_ussd is disabled"); return false; } 
    		// The method is checked before trimming, so a padded value such as " INFO" is
    		// rejected.
    		if (!method.equalsIgnoreCase("INVITE") && !method.equalsIgnoreCase("INFO") && !method.equalsIgnoreCase("BYE")) { log(1,"ERROR,API_SendUSSD: invalid method: "+method); return false; }
    		
    		if (core.logLevel>=5) log(5,"EVENT,apicall API_SendUSSD "+ SipCore.intToString(line)+","+method+","+ussd);
    		method = method.trim();
    		ussd = ussd.trim();
    		ussd = core.processParam(ussd, ussd);
    		
    		if (line<=0 && line!=-2 && defaultLine>0 ) line = defaultLine;
    		
    		if (SipCore.ims3gppUssd<0) SipCore.ims3gppUssd = 1; 
    		
    		
    		// INVITE needs no existing call. It starts a new call whose number is the USSD text
    		// prefixed with "USSD__".
    		if (method.equalsIgnoreCase("INVITE")) return (startCallNow(line, "USSD__"+ussd, 0, 2, 2));

    		if (callManager == null) {
        	   log(1,"ERROR, SIP stack not started yet on USSD");	   
        	   return false; 
    		} 
    		// INFO and BYE go into an existing call, so at least one active call is required.
    		if (callManager.activeCallCount() <= 0) {
        	   log(1,"ERROR, no active call for USSD");	   
        	   return false;
    		} 

    	    core.registerActivity(false, 26, true);
    	    // Request code 43 carries the method name and the USSD text.
    	    if(callManager != null)	callManager.sendRequest(43, null, line, method, ussd);
    		
          return true;
    	} catch (Throwable ex) { 
    		core.logException(1, "API_SendUSSD", ex);
    	}
    	
    	return false;
    }

    public final boolean sendChatComposing(int line, String number)
    {
    	 try {
    		 if (core == null) return false;
    	     
    		 // Typing notices are only sent once core.messageSent is true. Before that the call is
    		 // ignored and returns false.
    		 if (!core.messageSent) { 
    	    		if (core.logLevel>=5) log(5,"EVENT,apicall API_SendChatIsComposing "+ SipCore.intToString(line)+" no any message was sent before, so ignoring."); 
    		 	return false;
    	     }
    		 
    		 // An ims3gppComposing value of 0 turns composing notices off.
    		 if (SipCore.ims3gppComposing == 0) { 
 	    		if (core.logLevel>=5) log(5,"EVENT,apicall API_SendChatIsComposing "+ SipCore.intToString(line)+" disabled for 3gpp"); 
 	    		return false;
 	    	 }
    		 
 	    	 if (core.logLevel>=5) log(5,"EVENT,apicall API_SendChatIsComposing "+ SipCore.intToString(line)); 
 	    	if (line<=0 && line!=-2 && defaultLine>0 ) line = defaultLine;
    		 
             core.chatUsed = true;
    		 number = core.processParam(number, number);
    		 
    		 if (callManager == null) return false;
    		 // Request code 32 sends the typing notice to the processed number.
    		 callManager.sendRequest(32, null, line, number, "");
    		 
    	  return true;
    	 } catch (Throwable ex) { 
    		 core.logException(1, "API_SendChatIsComposing", ex);
    	 } 
    	 return false;
    }
	
	
    public final boolean checkVoicemail(int line)
    {
    	try {
    		if (core == null) return false;
    		if (core != null && core.logLevel>=5) log(5,"EVENT,apicall API_CheckVoicemail "+ SipCore.intToString(line));
    		// Voicemail needs licenseLevel 30 or higher.
    		if (SipCore.licenseLevel < 30) { log(1,"ERROR,voicemail not available with this license"); return false; }
    	    if (line<=0 && line!=-2 && defaultLine>0) line = defaultLine;
    	
    	    if (callManager == null) return false;
    	    // Marks the voicemail state as out of date before request 21 is sent.
    	    core.voicemailUpToDate = false;
    	    callManager.sendRequest(21, null, line, "", ""); 
    	    if (core.logLevel>=2) log(2,"EVENT,Check Voicemail");
    	  return true;
    	} catch (Throwable ex) { 
       	 core.logException(1, "API_CheckVoicemail", ex);
       } 
       return false;
	}	
	
    public final boolean setRecordMode(int path)
    {
    	 try {
    		if (core == null) return false;	   
     		if (core != null && core.logLevel>=5) log(5,"EVENT,apicall API_Record "+ SipCore.intToString(path));;
     		// Needs licenseLevel 30 or higher and a positive voiceRecordLicense. It only stores
     		// the global mode and does not touch any call.
     		if (SipCore.licenseLevel < 30 || SipCore.voiceRecordLicense <= 0) { log(1,"ERROR,voice record not available with this license"); return false; }
     		core.voiceRecordMode = path;
    	     
    	 } catch (Throwable ex) { 
       	 core.logException(1, "API_Record", ex);
       } 
       return false;
    }
	
    public final boolean startChat(String number)
    {
    	 try {
     		if (core != null && core.logLevel>=5) log(5,"EVENT,apicall API_ChatX "+ number);

     	     // Starts the API on first use, in the same way as sendChat.
     	     if (!apiBusy) { apiBusy = true; apiStart(false); }
     		
     	     if (core == null) return false;
    	  
    	     core.registerActivity(false, 271, true); 
    	  
    	              try {
            	        	if (core != null)
            	        	{
            					// Checked in order: a server must be set, either here or as
            					// SipCore.defaultServer. Then some username must be available from
            					// label, authUserName, presetAuth or the number itself containing
            					// '@', '.' or ':'. These failures are only logged.
            					if (server.length() < 2 && SipCore.defaultServer.length()<=0) {                                            log(1,"ERROR,no server selected (5)"); }
            					else if (label.trim().length() <= 0 && authUserName.trim().length() <= 0 && SipCore.presetAuth.length()<=0 && number.indexOf('@')<0 && number.indexOf(".")<0 && number.indexOf(":")<0) {  log(1,"ERROR,invalid username for chat");  }
            					else 
            					{ 
            					    // If no username is configured and the number looks like
            					    // user@host, a generated username is stored in label.
            					    if (label.trim().length() <= 0 && authUserName.trim().length() <= 0 && SipCore.presetAuth.length()<=0 && number.indexOf('@')>=0 && (number.indexOf(".")>=0 || number.indexOf(":")>=0) ) 
            					    {
               							String s = core.autoUsername();
               							log(5, "EVENT,auto set username c to " + s);
               							label = s;
               					    }
               					   
            					    // A missing password is only a warning. It is logged at level
            					    // 5 when SipCore.passwordOptional is set and at level 1
            					    // otherwise.
            					    if (password.trim().length() <= 0 && SipCore.presetAuth.length()<=0 && core.authToken.length()<=0)  {
            					        if (SipCore.passwordOptional) { log(5,"WARNING,no password for chat"); }
            					        else { log(1,"WARNING,no password for chat"); }
            					    }
            					  
            					   if (core.hasError()) core.showError(core.errorText + " (" + SipCore.intToString(core.errorCode) + ")");
            					   else if (core.keyRequired && core.licenseKey.length()<2) { log(1,"ERROR, enter your key first"); } 
            					   else
            					   {
            					   	// The status is set to "Chat" both before and after
            					   	// initAndStart(9).
            					   	setStatus("Chat"); 
            					   	initAndStart(9);
            					   	setStatus("Chat");
            					   }
            					}
            	        	}
                       }
                       catch (Throwable ex) 
                       {
                           core.logException(1, "phone.chat", ex);
                       } 
    
             core.lastApiCall = SipCore.now();
             core.chatUsed = true;
         
           // Returns true whenever core is set, even when a check above only logged an error. The
           // result therefore does not show whether the chat was started.
           return true;
    	} catch (Throwable ex) { 
    		core.logException(1, "API_Chat", ex);
    	} 
    	return false;
    }	

    // path2 may be "null", "localfile", an ftp/http url or a file name
    public final boolean voiceRecord(int path, int line, String path2, int cid)
    {
    	 try {
    		if (core == null) return false;
    		if (core.logLevel>=5) log(5,"EVENT,apicall API_VoiceRecord s: "+ SipCore.intToString(path)+", n: "+ SipCore.intToString(line)+", f: "+ path2 +", l: "+ SipCore.intToString(cid)+", c: "+ SipCore.intToString(core.voiceRecordMode));;
    		if (SipCore.licenseLevel < 30 || SipCore.voiceRecordLicense <= 0) { log(1,"ERROR,voice record not available with this license"); return false; }
    		
    	     core.lastApiCall = SipCore.now();
    		
    		path2 = core.processParam(path2, path2);
    		String fn = "";
    		
    		// The literal "null" forces path 0. "localfile" turns any nonzero path into 1.
    		if (path2.equalsIgnoreCase("null")) 
    		{
    			path = 0;
    		}
    		else if (path2.equals("localfile")) 
    		{
    			if (path != 0) path = 1;
    		}
    		else if (path2.length()>5 && (path2.indexOf("ftp")==0 || path2.indexOf("http")==0)) 
    		{
    				// split the url into its base and the file name
    				int ix=0;
    				if (path2.indexOf("ftp")==0) 
    				{
    					core.voiceRecordFtpUrl = path2;
    					log(5, "EVENT,voicerec ftp url a0: " + core.voiceRecordFtpUrl);

    					if (path2.charAt(path2.length()-1) == '\\' || path2.charAt(path2.length()-1) == '/')
    					{ }
    					else for (ix=path2.length()-1 ; ix>=5 ; ix--)
    					{
    						if (path2.charAt(ix) == '\\' || path2.charAt(ix) == '/')
    						{
    							core.voiceRecordFtpUrl = path2.substring(0,ix) + "/FILENAME";
    							fn = path2.substring(ix+1);
    							log(5, "EVENT,ftp url set a: " + core.voiceRecordFtpUrl + ", file: " + fn);
    							break;
    						}
    					}
    				}
    				else if (path2.indexOf("http")==0) 
    				{
    					core.voiceRecordHttpUrl = path2;
    					log(5, "EVENT,voicerec http url a0: " + core.voiceRecordHttpUrl);

    					if (path2.charAt(path2.length()-1) == '\\' || path2.charAt(path2.length()-1) == '/')
    					{ }
    					else 
    					{
    						// The first .wav, .mp3, .gsm or .ogg found at an index above 0 marks
    						// the end of the file name. Without one, the name runs to the last
    						// character.
    						int ex=path2.toLowerCase().indexOf(".wav");
    						if (ex<=0) ex=path2.toLowerCase().indexOf(".mp3");
    						if (ex<=0) ex=path2.toLowerCase().indexOf(".gsm");
    						if (ex<=0) ex=path2.toLowerCase().indexOf(".ogg");
    						ix = path2.length()-1;
    						if (ex>0) ix=ex+3;
    						for (int i=ix ; i>=6 ; i--)
    						{
    							if (path2.charAt(i) == '\\' || path2.charAt(i) == '/' || path2.charAt(i) == '=' || path2.charAt(i) == '&' || path2.charAt(i) == '?' || path2.charAt(i) == ':')
    							{
    								String fn2 = path2.substring(i+1,ix+1).trim();
    								if (fn2.length() > 0) fn = fn2;
    								log(5, "EVENT,http url set aa: " + core.voiceRecordHttpUrl + ", file: " + fn);
    								break;
    							}
    						}
    					}
    				}

    				// Recording to an url uses mode 2 when the path was 1 or 4 and above.
    				if (path == 1 || path>=4) path = 2;
    		} else fn = path2;

    		// An empty name never overwrites a previously set voiceRecordFile.
    		if (fn.length()>0) core.voiceRecordFile = fn;
    		
    		// A path of 4 or above is resolved in this order: a positive voiceRecordMode, then 2
    		// if any upload url is set, then 1.
    		if (path>=4) 
    		{
    			if (core.voiceRecordMode > 0) path = core.voiceRecordMode;
    			else if (core.voiceRecordHttpUrl.length()>0 || core.voiceRecordFtpUrl.length()>0) path = 2; 
    			else path = 1;
    		}
    		
    		CallSession ep = null; 
    		
    		// A cid of 0 or below uses defaultLine when it is positive, and cid below -1 skips the
    		// call lookup. Only calls with state 7 through 16 are kept.
    		if (cid>=-1 && callManager != null){  
    			ep = callManager.findCall(defaultLine>0 && cid<=0?defaultLine:cid, false);
        		if (ep != null && (ep.state<7 || ep.state>16)) ep = null;
    		}
    		
    		// Falls back to the first call when the lookup failed, or when it found a closing call
    		// (state 15 or above) with a different callId.
    		if (cid>=-1 && cid!=0 && callManager != null && (ep==null || (ep.state>=15 && ep.line!=cid))) { 
    			ep = callManager.firstCall();
    			if (ep != null && (ep.state<7 || ep.state>16)) ep = null;
    		}
    		
    		// A chosen call in state 15 or 16 counts as closed and the request is refused. Only
    		// states 7 through 14 go on with a specific call.
    		if (ep != null && ep.state>=15) {
        		log(4,"EVENT,api_voicerec call is already closed "+ep.description);
        		return false;
        	}
    		
    		pendingReinvite = false;
    		
    		if (path == 0 && line>1) //not globally turning off
    		{
    			boolean rr = true;
    		    // Without a target call, the persisted last mode is reset to 0.
    		    if (ep == null && core.lastEpRecordMode != 0) { core.lastEpRecordMode = 0; core.saveSetting("lastepvoicerecording", core.lastEpRecordMode);  }
    		    
    			if (callManager==null || callManager.calls == null) { core.voiceRecordMode = 0;  return false;  }

    		    // With no active call there is nothing to stop. The mode is cleared on the call,
    		    // or globally when there is none, and the method returns false.
    		    if (!callManager.hasActiveCall()) 
    		    {
        			if (ep != null) ep.recordMode = 0;
        			else core.voiceRecordMode = 0; 

    		    	rr = false;
    		    }
    		    else
    		    {
       			 // With an active call, the recording mode is left as it is. Only the call and the
       			 // pendingReinvite flag are recorded, and true is returned.
       			 activeCall = ep;
        		 pendingReinvite = true;
    		    }
    		    
    			if (rr) { if (core.logLevel>=4) log(4,"EVENT,api_voicerec stopped "+SipCore.intToString(path)+", cfg: "+SipCore.intToString(core.voiceRecordMode)+", ep: "+(ep==null?"global":ep.description)+", file: "+core.voiceRecordFile+", url: "+core.voiceRecordHttpUrl+" "+core.voiceRecordFtpUrl); }
				else if (core.logLevel>=4) log(4,"EVENT,api_voicerec nothing to stop "+SipCore.intToString(path)+", cfg: "+SipCore.intToString(core.voiceRecordMode)+", ep: "+(ep==null?"global":ep.description)+", file: "+core.voiceRecordFile+", url: "+core.voiceRecordHttpUrl+" "+core.voiceRecordFtpUrl);

    			return rr;
    		} 
    		else 
    		{
    			boolean rr = true;
  			    if (path >= 4) 
  			    { 
 					// Default chain: defaultRecordMode, then voiceRecordMode, then
 					// lastEpRecordMode, then 1. The first positive value is stored and used.
 					if (core.defaultRecordMode<=0) core.defaultRecordMode = core.voiceRecordMode;
 					if (core.defaultRecordMode<=0) core.defaultRecordMode = core.lastEpRecordMode;
 					if (core.defaultRecordMode<=0) core.defaultRecordMode = 1;
 					path = core.defaultRecordMode;
  			    }
    			    

    			if (ep != null)
    			{
    				// lastRecordMode keeps the most recent positive mode, so a later stop does not
    				// lose it.
    				if (fn.length()>0 && path>0) ep.recordFile = fn;
    				ep.recordMode = path;
    				if (path>0) ep.lastRecordMode = path;
    			}
    			else
    			{
    				core.voiceRecordMode = path;
    				
    				// Without a specific call, the mode goes to every call in state 7 through 14.
    				// A file name is only given to calls that have none yet.
    				if (callManager != null && callManager.calls != null) for (Iterator eps = callManager.calls.iterator(); eps.hasNext();)
   				    {
   				    	CallSession eps2 = (CallSession)eps.next();
   				    	
   				    	if (eps2 != null && eps2.state>=7 && eps2.state<15)
   				    	{
   				    		if (eps2.recordFile.length()<=0 && fn.length()>0 && path>0) eps2.recordFile = fn;
   				    		eps2.recordMode = path;
   				    		if (path>0) eps2.lastRecordMode = path;
   				    	}
   				    }
    			}

    			// The setting is saved under "lastepvoicerecording" only when the mode changed.
    			if (core.lastEpRecordMode !=path) {  core.lastEpRecordMode = path; core.saveSetting("lastepvoicerecording", core.lastEpRecordMode);  }
    				
    			if (core.logLevel>=4) log(4,"EVENT,api_voicerec succeed "+SipCore.intToString(path)+", cfg: "+SipCore.intToString(core.voiceRecordMode)+", ep: "+(ep==null?"global":ep.description)+", file: "+core.voiceRecordFile+", url: "+core.voiceRecordHttpUrl+" "+core.voiceRecordFtpUrl);

    			return rr;
    		}
    			
    	} catch (Throwable ex) { 
       	 core.logException(1, "API_VoiceRecord", ex);
       } 
      return false;
    }
    
    public final boolean selectAudioDevice()
    {
    	 try {
        	if (core == null) return false;
        	
        	if (core.logLevel>=5) log(5,"EVENT,apicall API_AudioDevice");
        	core.lastApiCall = SipCore.now();
        	// Only records the request and the time of the call. It returns true whenever core is
        	// set.
        	audioDeviceRequested = true;
        	    	 
        	return true;       	
   	     } catch (Throwable ex) { 
   	    	core.logException(1, "API_AudioDevice", ex);
   	    } 
   	     return false;
    }
    
    public final String getMac()
    {
    	try {
    		if (core == null) return ""; 
    		core.lastApiCall = SipCore.now();
    		if (core.logLevel>=5) log(5,"EVENT,apicall API_GetMAC");

    		// Returns an empty string when core is null or the lookup throws.
    		return SipCore.getMacAddress();
    	} catch (Throwable ex) { 
    		core.logException(1, "API_GetMAC", ex);
    	} 
    	return "";
    }
    
    public final void logTestEvent() {
        log(1,"EVENT,works");
    }


    public static String getNoValue(){return "";}

    public static String getDefaultValue()
    {
    return SipCore.localize("Ъйну-згo-Зağrı");
    }


    public final String getAudioDevice(int x)
    {
    		if (core == null) return "ERROR: not initialised"; 
            core.lastApiCall = SipCore.now();
            String device = core.audioDeviceOut;
            // 0 selects recording, 1 playback and 2 ringer, as setAudioDevice stored them. Any other
            // value keeps the playback device the variable was initialised with.
            switch(x)
            {
               case 0:
                  device = core.audioDeviceIn;
                  break;
               case 1:
                  device = core.audioDeviceOut;
                  break;
               case 2: 
                  device = core.audioDeviceRing;
                  break;
            }
          	if (core.logLevel>=5) log(5,"EVENT,apicall API_GetAudioDevice "+SipCore.intToString(x)+": " + device);; 
    	  	if (core.apiUseCount<0) core.apiUseCount = 0;
    	  	
    	  	// Unlike the methods above, this one has no exception handler. A null core returns an
    	  	// error string instead of an empty one.
    	  	return SipCore.localize(device);
    }

/*
 * Exposes the softphone's control calls on top of a shared SipCore and CallManager: choosing audio
 * devices, setting and reading volumes per default or per call line, handing out queued events,
 * reporting caller and line details and status, and switching the speaker route and ringtone. Most
 * query calls first check that core exists, that SipCore.apiAllowed is set, that core is not
 * blocked and that a licence key is present when one is required, and only then read state. Events
 * reach the caller through core.eventBuffer, which poll drains without waiting and pollSync drains
 * after waiting on the buffer's monitor. A line of 0 or below, except -2, usually means
 * defaultLine. Exceptions are logged through core.logError and turned into a false, -1, 0 or fixed
 * string result.
 */

/**
 * Main interface to control the softphone.
 *
 * API related functions start with upper key letters (for convention), like: SetName()
 */
	
    /**
     * Set audio device for In/Out/Ring
     * @param dev: 0-audio input, 1-audio output, 2-ringing device (negative values are taken as absolute)
     * @param dNr: the device id-name to be set
     * @param mode: 1 turns the speaker mode off, 2 turns it on, other values keep the current setting
     * @return true if SetAudioDevice call was successful, otherwise false
     */
    public final boolean setAudioDevice(int dev, String dNr, int mode) {
    	// Progress marker that goes into the error log, so a caught Throwable shows which step
    	// failed.
    	int type=0;
        try {
            type=1;
            if (core==null) {
                return false;
            }

            if (core.logLevel>=5)  log(5,"EVENT,apicall API_SetAudioDevice "+SipCore.intToStr(dev)+": "+dNr);

            core.lastApiCallTime= SipCore.now();
            type=1;

            // An empty name, "undefined" or a dev above 3 returns false before the repeat counter
            // or any setting is touched.
            if (dNr.length()<=0 || dev>3 || dNr.equalsIgnoreCase("undefined")) {
                if (core.logLevel>=5)  log(5,"WARNING,apicall API_SetAudioDevice invalid device "+SipCore.intToStr(dev)+": "+dNr);
                return false;    
            }


            // A name with the 8-character "_BASE64_" prefix has the prefix removed and the rest
            // decoded as UTF-8 Base64; the length test ensures something is left to decode.
            if (dNr.length()>8 && dNr.indexOf("_BASE64_")==0) {
                dNr=dNr.substring(8);
                dNr=Base64.decodeUtf8(dNr);

                if (core.logLevel>=5)  log(5,"EVENT,decoded device name is: "+dNr);
            }            
		
			mode=Math.abs(mode);
			dev=Math.abs(dev);
			
            //if the same paramters are set again (after the first few calls), ignore the new set command
            proxyCredential++;
			type=2;
    		// The key uses the decoded name and the absolute dev and mode. The first three calls
    		// are always applied; from the fourth call on, a key equal to the previous one returns
    		// true with nothing saved or reloaded. For example, calls 1 to 3 raise the counter to
    		// 1, 2 and 3 and are applied; call 4 raises it to 4 and is skipped if its key matches.
    		String sKey=dNr+"_"+SipCore.intToStr(dev)+"_"+SipCore.intToStr(mode);
            if (proxyCredential > 3 && sKey.equals(fallbackUri)) {
            	if (core.logLevel>=5)  log(5,"EVENT,ignore set audio dev because same as previous "+fallbackUri);
            	return true;
            }            
            fallbackUri=sKey;

			
	        if (core.logLevel>=3)  log(3,"EVENT, set audio device for "+SipCore.intToStr(dev)+" with "+SipCore.intToStr(mode)+" as "+dNr);
        

	        
			//a device index of 0 means the default device
			int index=-1;
			// Only a one-character name is parsed as an index. "0" becomes "Default", another
			// digit keeps the digit as the name, and longer names leave index at -1.
			if (dNr.length()==1) index=SipCore.parseInt(dNr,-1);
			type=3;
			if (index==0) {
				dNr="Default";
			}
			type=7;
        
            if (dNr.length()<=0) {
            	return false;
            }

            // Each choice is stored on core and saved under its own settings key; a dev of 3
            // matches no case and changes only the speaker handling below.
            switch(dev) {
            	case 0: 
                    core.audioDeviceIn=dNr;
                    core.saveSetting("audiodevicein",dNr);
                    break;
                case 1:
                    core.audioDeviceOut=dNr;
					core.saveSetting("audiodeviceout",dNr);
                    break;
                case 2:
                    core.audioDeviceRing=dNr;
					core.saveSetting("audiodevicering",dNr);
                    break;
            }


			type=8;
	        // Starts from the current speaker setting; mode 1 forces it off, mode 2 forces it on,
	        // any other mode keeps it.
	        boolean hasSpeaker=core.speakerEnabled;
			if (mode==1) hasSpeaker=false;
			else if (mode==2) hasSpeaker=true;

			type=9;
	        // While a call is active the cached devices are kept and a reload is only flagged on
	        // core; otherwise they are unloaded at once.
	        if (callManager!=null && callManager.hasActiveCall()) core.audioDeviceReloadPending=true;
        	else {
            	unloadCachedAudioDevices();    	
            }

        	type=10;
        	//set the right audio mode
            if (hasSpeaker) {
        		core.speakerModeRequested = true;
        		core.speakerModeChanged = true;
        	}
        	
        } catch (Throwable t) {
            core.logError(1,"API_SetAudioDevice ("+SipCore.intToStr(type)+")", t);
        	return false;
        }
                
        return true;
    }    

    
    /**
     * Set volume for In/Out/Ring
     * @param dev 0-volume in, 1-volume out, 2-volume ring
     * @param vol value is 0-100 percent
     * @param line the call line; values <=0 also set the default volume
     */
    public final boolean setVolume(int dev, int vol, int line) {
        try {
            if (core==null) return false;
            if (vol<0 || vol>100) {
            	if (core.logLevel>=5)  log(5,"EVENT,apicall API_SetVolume invalid volume. should be 0-100");
            	return false;
            }


			// The percentage is converted once to core's float scale and used for both the default
			// and the per-call volume.
			float fVal= SipCore.percentToVolume(vol);
            if (core.logLevel>=5)  log(5,"EVENT,apicall API_SetVolume dev: "+SipCore.intToStr(dev)+
            		" line: "+SipCore.intToStr(line)+", volume: "+SipCore.intToStr(vol)+"%, val: "+SipCore.floatToStr(fVal));      	
            
            
        	dev=Math.abs(dev);
        	
            boolean found=false;
            
            //default line volume
	        if (callManager==null || callManager.endpoints==null || line<=0) {
	        	if (dev<=0) core.volumeIn=fVal;        
	        	else if (dev==2)  core.volumeRing=fVal;
	        	else core.volumeOut=fVal;    
	        	found=true;
	        }
            
            //call leg volume
	        if (callManager!=null && callManager.endpoints!=null && line>=-2) { 	
	        	if (setVolumeForEndpoint(dev, fVal, line)) found=true;
	        } 
            
            if (!found && core.logLevel>=3) { 
            	log(3,"EVENT,(warn) apicall API_SetVolume line not found "+SipCore.intToStr(line));
            }
            
			// True when either the default or at least one call was updated, so a positive line
			// with no matching call returns false and logs a warning.
			return found;
        } catch (Throwable t) {
	        core.logError(1,"API_SetVolume", t);
	    }
        return false;
    }
    

    
    /**
     * Walks callManager.endpoints and sets the chosen volume on every session whose state is from
     * 7 to 14 and whose line matches. Lines -2 and 0 match every such session, -1 matches the
     * session on defaultLine, and any other line needs an exact match. Returns true if at least
     * one session changed, and false on error.
     */
    private boolean setVolumeForEndpoint(int dev, float fVal, int line) {
    	try {
	    	boolean found=false;
	    	if (core!=null && callManager!=null && callManager.endpoints!=null && line>=-2) {
				for (CallSession ep : (List<CallSession>) callManager.endpoints) {
					if (ep!=null && ep.state>=7	&& ep.state<15) {
                    	if ((ep.line==line  || line==-2 
                    			|| line==0 || (line==-1 && ep.line==defaultLine))) {

            		       	if (dev<=0) {
        			        	ep.volumeIn=fVal;	        
        			        } else if (dev==2) {
								ep.volumeRing =fVal;
							} else {
        			        	ep.volumeOut=fVal;
        			        }        				       	
            		       	found=true;
                    	}            					
					}
				}
	    	}
			return found;
	    
    	} catch (Throwable t) {
            core.logError(1,"SetVolumeForEp", t);
	    }
    	return false;	    	

    }      
    
    public final int getVolume(int dev, int line) {
        try {
            if (core==null) return -1;
        	dev=Math.abs(dev);

        	int retVol=0;
	        if (dev<=0) retVol=SipCore.volumeToPercent(core.volumeIn);
	        else if (dev==2)  retVol=SipCore.volumeToPercent(core.volumeRing);
	        else retVol=SipCore.volumeToPercent(core.volumeOut);

            if (line>=-1 && line!=0) {
            	CallSession chosenEp = callManager!=null?callManager.findEndpoint((defaultLine>0 && line<=0? defaultLine : line),true):null;
            	if (chosenEp!=null) {
    		        if (dev<=0) retVol=SipCore.volumeToPercent(chosenEp.volumeIn);
    		        else if (dev==2)  retVol=SipCore.volumeToPercent(chosenEp.volumeRing);    		        
    		        else retVol=SipCore.volumeToPercent(chosenEp.volumeOut);    	
            	}
            }
            	
            if (core.logLevel>=5)  log(5,"EVENT,apicall API_GetVolume for dev "+SipCore.intToStr(dev)+
            		" on line "+SipCore.intToStr(line)+" is : "+SipCore.intToStr(retVol));
            
			return retVol;
        } catch (Throwable t) {
            core.logError(1,"API_GetVolume", t);
	    }
    	return -1;
    }    
    
    
    /**
     * Only writes a log entry at level 5 and returns true.
     */
    public final boolean showLog() {
        try {
            if (core!=null) {
                if (core.logLevel>=5)  log(5,"EVENT,apicall API_ShowLog");
            }
            return true;
        } catch (Throwable t) {
            core.logError(1,"API_ShowLog", t);
            return false;
        }
    }

    /**
     * Non-blocking event read. When core is blocked or a key is missing, the message is returned
     * at most once per 5000 ms; calls inside that window sleep 500 ms and return "". For example,
     * with lastPollTime 10000, a call at 12000 sleeps and returns "", while a call at 16000
     * returns the message and stores 16000.
     */
    public final String poll() {
    	try {
	        if (core==null) return "";
	
	        if (core.isBlocked()) {
	        	if (lastPollTime!=0 && SipCore.now()-lastPollTime<=5000) {
	        		SipCore.sleep(500);
	            	return "";	
	            }
	        	lastPollTime= SipCore.now();
	        	core.showMessage(core.blockReason+" ("+SipCore.intToStr(core.blockCode)+")");
	    		return core.blockReason+" ("+SipCore.intToStr(core.blockCode)+")"+"\r\n";	    	
		    }        
	        else if (core.keyRequired && core.licenseKey.length() < 2) {
	        	if (lastPollTime!=0 && SipCore.now()-lastPollTime<=5000) {
	        		SipCore.sleep(500);
	            	return "";	
	            }
	        	lastPollTime= SipCore.now();
		        log(1,"ERROR, enter your key first");
		    	return "ERROR, enter your key first"+"\r\n";
	        }
	        
	        // Refreshed on every successful gate pass, so core can see that the API is still being
	        // used.
	        core.lastApiCallTime= SipCore.now();
	        
			if (core.pollSetting<0) {
				core.pollMode=3;
			}		        
	        
			// Copy and clear happen under the buffer's monitor, so text appended by another thread
			// holding that lock is not lost between the two steps.
			if (core.eventBuffer!=null && core.eventBuffer.length()>0) {
				String ret;
	            synchronized(core.eventBuffer) {
	            	ret = core.eventBuffer.toString();
	            	core.eventBuffer.setLength(0);
	            }

	            if (core.logLevel>=9)  log(9,"EVENT,API_Poll ret: "+ret);
	            return ret;
	        }
	        
	        return "";
	        
    	} catch (Throwable t) {
            core.logError(1,"API_Poll ", t);
        	return "ERROR, error on poll";
        }
    }
    
    /**
     * Blocking form of poll, with the same gating and throttling; it returns "" at once once core
     * is stopping.
     */
    public final String pollSync() {
    	try {
	        if (core==null) return "";
	
	        if (core.isBlocked()) {
	        	if (lastPollTime!=0 && SipCore.now()-lastPollTime<=5000) {
	        		SipCore.sleep(500);
	            	return "";	
	            }
	        	lastPollTime= SipCore.now();
	        	core.showMessage(core.blockReason+" ("+SipCore.intToStr(core.blockCode)+")");
	    		return core.blockReason+" ("+SipCore.intToStr(core.blockCode)+")"+"\r\n";	    	
		    }        
	        else if (core.keyRequired && core.licenseKey.length() < 2) {
	        	if (lastPollTime!=0 && SipCore.now()-lastPollTime<=5000) {
	        		SipCore.sleep(500);
	            	return "";	
	            }
	        	lastPollTime= SipCore.now();
		        log(1,"ERROR, enter your key first");
		    	return "ERROR, enter your key first"+"\r\n";
	        }
	        
	        core.lastApiCallTime= SipCore.now();
	        
			if (core.pollSetting<0) {
				core.pollMode=3;
			}		        
	        
        	if (core.stopping) return "";
	        
			String ret="";
			
			// The buffer is created if missing so there is always an object to wait on; writers
			// must append to and notify this same object.
			if (core.eventBuffer==null) {
				core.eventBuffer= new StringBuilder();
			}
			synchronized(core.eventBuffer)
			{				
				// Waits in 10-second slices, and wait releases the monitor so writers can append
				// meanwhile. The loop re-checks after every wake or timeout, so it returns only
				// with data or once stopping is set, in which case ret stays "".
				while(core.eventBuffer.length()<=0 && !core.stopping) {
					//wait for 10 seconds for new data or for cancel
					core.eventBuffer.wait(10000);
				}
				if (core.eventBuffer.length()>0)
				{	
					ret=core.eventBuffer.toString();
					core.eventBuffer.setLength(0);
					
					// A buffer holding only this marker, with or without a trailing CRLF, is
					// cleared and returned as ""; anything else is returned whole.
					if (ret.equals("CLOSEDATA98222") || ret.equals("CLOSEDATA98222\r\n"))
					{
						ret="";
					}
				}			
			}
			
	        if (core.logLevel>=9)  log(9,"EVENT,API_PollSync ret: "+ret);
			return ret;
	        
    	} catch (Throwable t) {
    		// An interrupt during wait also ends here and gives the error string.
    		core.logError(1,"API_PollSync ", t);
        	return "ERROR, error on pollsync";
        }

	}
    
    
    
    /** Returns the default caller information for a specific call
     * @param  line - internal call reference
     * @return Caller information associated with a specific call
     */
    public final String getCallerId(int line) {
    	// Mode 0 selects the default caller-id text in getCallerIdByMode.
    	return getCallerIdByMode(line, 0);
    }
    
    /** Returns the call leg details
     * @param  line - internal call reference
     * @return details of the call leg associated with the line
     */    
    public final String getLineDetails(int line) {
    	int type=0;
    	try {
	        if (core==null) return "";
	        
            if (core!=null && core.logLevel>=5)  log(5,"EVENT,apicall API_GetLineDetails "+SipCore.intToStr(line));
	        
            if (!SipCore.apiAllowed) {
	            log(1,"ERROR,api not allowed");
	            return "ERROR,api not allowed";
	        }
	        
	        if (core.isBlocked()) {
	        	core.showMessage(core.blockReason+" ("+SipCore.intToStr(core.blockCode)+")");
	    		return core.blockReason+" ("+SipCore.intToStr(core.blockCode)+")";	    	
		    }
	        else if (core.keyRequired && core.licenseKey.length() < 2) {
	        	log(1,"ERROR, enter your key first");
	        	return "ERROR, enter your key first";
	        }
	        
	        type=1;
            if (callManager==null ) {
				return "LINEDETAILS,Error";
            }
            
			// Lines of 0 or below, except -2, become defaultLine when it is positive. If nothing
			// is found, the lookup is repeated with -1 before "LINEDETAILS,Error" is returned.
			CallSession ep = callManager.findEndpoint((defaultLine>0 && line<=0 && line!=-2? defaultLine : line),false);
			if (ep==null) {
				//fallback to the default line
	            if ((core!=null && core.logLevel>=4)) 
	            	log(4,"WARNING,No such line "+SipCore.intToStr(line)+". checking the default");			
				ep = callManager.findEndpoint(-1,false);
				if (ep==null) {
		            if ((core!=null && core.logLevel>=2)) 
		            	log(2,"WARNING,No such line "+SipCore.intToStr(line));			
					return "LINEDETAILS,Error";
				}
			}
			
			
			// The local address is the first usable pair among media, public and local; a port
			// below 6 or an empty IP counts as unusable. For example, a mediaPort of 0 moves to
			// the public pair.
			String localIP=ep.mediaIp;
			int localPort=ep.mediaPort;

			if (localPort<6 || localIP.length()<=0) {
				localIP=ep.publicIp;
				localPort=ep.publicPort;
			}
			if (localPort<6 || localIP.length()<=0) {
				localIP=ep.localIp;
				localPort=ep.localPort;
			}
			
			String proto = "0";

			// Transport 0 is reported as "2", 1 as "1", and any other value as "0".
			if (ep.transport==0) proto = "2";   
			else if (ep.transport==1) proto = "1";   
			
			// Comma-separated fields: line, status text, call id, remote user, remote name,
			// protocol code, remote address, local address, duration, setup time and caller id.
			return "LINEDETAILS,"+SipCore.intToStr(ep.line)+","+core.statusToString(ep.state)+","+ep.callId+
					","+ep.getRemoteUser()+","+ep.getRemoteName()+","+proto+","+
					core.formatAddress(ep.getRemoteIp(), ep.getRemotePort())+","+core.formatAddress(localIP, localPort)+
					","+SipCore.intToStr(ep.duration)+","+SipCore.intToStr(ep.setupTime)+","+SipCore.toApiString(ep.getCallerId());
			
    	} catch (Throwable t) {
            core.logError(1,"API_GetLineDetails "+SipCore.intToStr(type), t);
    	}
    	// Reached only after an exception; a missing line gives "LINEDETAILS,Error" above.
    	return "LINEDETAILS,Unknown";	    
    }
   
    
    /** Returns the calling party's phone number, display name, etc., depending on mode.
     * @param  line - internal call reference
     * @param mode - 1 or 2: user id, 3: display name, 4: informative text, other: default
     * @return Caller information associated with a specific call
     */
    public final String getCallerIdByMode(int line, int mode) {
    	int type=0;
	    try {
	        if (core==null) return "";
	        
	        if (core!=null && core.logLevel>=5)  log(5,"EVENT,apicall API_GetCallerID "+SipCore.intToStr(line)+" "+SipCore.intToStr(mode));
        	
            if (!SipCore.apiAllowed) {
	            log(1,"ERROR,api not allowed");
	            return "ERROR,api not allowed";
	        }
	        
	        if (core.isBlocked()) {
	        	core.showMessage(core.blockReason+" ("+SipCore.intToStr(core.blockCode)+")");
	    		return core.blockReason+" ("+SipCore.intToStr(core.blockCode)+")";	    	
		    }
	        else if (core.keyRequired && core.licenseKey.length() < 2) {
	        	log(1,"ERROR, enter your key first");
	        	return "ERROR, enter your key first";
	        }
	        
	        type=1;
	        
            // Lines of 0 or below, except -2, become defaultLine when it is positive.
            if (line<=0 && line!=-2 && defaultLine>0) line=defaultLine;  
	        
			String telNr="Unknown";

			type=2;
			if (callManager==null ) {
				return telNr;
			}
				
			
			type=3;
			// Looks the session up by line only, unlike the status calls, which use findEndpoint.
			CallSession ep = callManager.findEndpointByLine(line);

			type=4;
			if (ep==null) {
				return telNr;
			}
				
			type=5;
			// Mode 4 returns the translated incoming-call text, whatever the session holds.
			if (mode==4) {
				telNr=core.translate("Incoming call ...");
			}
			else {
				// Modes 1 and 2 give the user id, falling back to the translated incoming-call
				// text when the id is empty.
				if ((mode==1 || mode==2)) {
					if (ep.getUserId().length()>0) {
						telNr=ep.getUserId();
					}
					else {
						telNr = core.translate("Incoming call ...");
					}
				}
				else if (mode==3) {
					telNr=ep.getDisplayName();	
				}	
				else {
				    // Default mode gives the caller id, with a suffix added when the session's
				    // transfer info has a non-empty referredBy.
				    String strDir="";
					if (ep!=null && ep.transferInfo!=null && ep.transferInfo.referredBy.length()>0)
					{
						strDir=" (by "+ep.transferInfo.referredBy.length()+")";
					}					
					
					telNr=ep.getCallerId()+strDir;				
				}
			}
			if (core.logLevel>=5)  log(5,"EVENT,callerid for ep "+ep.callId+" is "+telNr);
			return telNr;
    	} catch (Throwable t) {
            core.logError(1,"API_GetCallerID "+SipCore.intToStr(type), t);
    	}
    	return "Unknown";
    }   
    

	/** Returns the call status for the specified line reference
     * @param  line - internal call reference
     * @return call status for the specified line reference*/
	public final String getStatus(int line) {
		// Returns "Init" when there is no call manager, "Unknown" when no session matches or on
		// error, and otherwise the state as text from core.statusToString.
		int type=0;
		try {
	        if (core==null) return "ERROR: not initialized";

	        if (core.logLevel>=5)  log(5,"EVENT,apicall API_GetStatus "+SipCore.intToStr(line));
	        
            if (!SipCore.apiAllowed) {
	            log(1,"ERROR,api not allowed");
	            return "ERROR,api not allowed";
	        }
	        
	        if (core.isBlocked()) {
	        	core.showMessage(core.blockReason+" ("+SipCore.intToStr(core.blockCode)+")");
	    		return core.blockReason+" ("+SipCore.intToStr(core.blockCode)+")";	    	
		    }
	        else if (core.keyRequired && core.licenseKey.length() < 2) {
	        	log(1,"ERROR, enter your key first");
	        	return "ERROR, enter your key first";
	        }	        
	        
	        core.lastApiCallTime=  SipCore.now();
	        
	        type=1;
	        
            if (line<=0 && line!=-2 && defaultLine>0) line=defaultLine;  
	        
			type=2;
			if (callManager==null ) {
				return "Init";
			}
				
			type=3;
			CallSession ep = callManager.findEndpoint(line,false);
			type=4;
			if (ep==null) {
				return "Unknown";
			}
				
			type=5;
			return core.statusToString(ep.state);
		} catch (Throwable t) {
			core.logError(1,"API_GetStatus "+SipCore.intToStr(type), t);
		}
    	return "Unknown";
    }

	/** Returns the call status for the specified line reference
     * @param  line - internal call reference
     * @return call status ID for the specified line reference*/
	public final int getStatusId(int line) {
		// Numeric form of getStatus. Every refusal, missing session or error gives 0, so callers
		// cannot tell a failure from a session whose state is 0.
		int type=0;
		try {
	        if (core==null) return 0;

	        if (core!=null && core.logLevel>=5)  log(5,"EVENT,apicall API_GetStatus");
	        
            if (!SipCore.apiAllowed) {
	            log(1,"ERROR,api not allowed");
	            return 0;
	        }
	        
	        if (core.isBlocked()) {
	        	core.showMessage(core.blockReason+" ("+SipCore.intToStr(core.blockCode)+")");
	    		return 0;	    	
		    }
	        else if (core.keyRequired && core.licenseKey.length() < 2) {
	        	log(1,"ERROR, enter your key first");
	        	return 0;
	        }	        
	        
	        type=1;
	        
            if (line<=0 && line!=-2 && defaultLine>0) line=defaultLine;  
	        
			type=2;
			if (callManager==null ) {
				return 0;
			}
				
			type=3;
			CallSession ep = callManager.findEndpoint(line,false);
			type=4;
			if (ep==null) {
				return 0;
			}
				
			type=5;
			return ep.state;
		} catch (Throwable t) {
			core.logError(1,"API_GetStatusId "+SipCore.intToStr(type), t);
		}
    	return 0;
    }
	   
	//called with linestate>0 means that we want to get line state not status. ep for line should be sought
	//called with linestate<=0 means that we want to get endpoint state. if line not found on will be searched on default line
	public final String getStatusX(int line, int linestate) {
		int type=0;
		try {
			if (core==null) return "";

			if (core!=null && core.logLevel>=5)  log(5,"EVENT,apicall API_GetStatusX");

			if (!SipCore.apiAllowed) {
				log(1,"ERROR,api not allowed");
				return "ERROR,api not allowed";
			}

			if (core.isBlocked()) {
				core.showMessage(core.blockReason+" ("+SipCore.intToStr(core.blockCode)+")");
				return core.blockReason+" ("+SipCore.intToStr(core.blockCode)+")";
			}
			else if (core.keyRequired && core.licenseKey.length() < 2) {
				log(1,"ERROR, enter your key first");
				return "ERROR, enter your key first";
			}

			type=1;

			if (line<=0 && line!=-2 && defaultLine>0) line=defaultLine;

			type=2;
			if (callManager==null ) {
				return "Init";
			}

			type=3;
			CallSession ep;
			// Only a lookup with linestate of 0 or below falls back to the -1 session when the
			// line is not found.
			if (linestate>0) {
				ep = callManager.findEndpoint(line,true);
			} else {
				ep = callManager.findEndpoint(line,false);
			}
			type=4;
			if (ep==null && linestate<=0) {
				ep = callManager.findEndpoint(-1,false);
			}                
			if (ep==null) {
				return "Unknown";
			}

			type=5;
			return core.statusToString(ep.state);
		} catch (Throwable t) {
			core.logError(1,"API_GetStatus "+SipCore.intToStr(type), t);
		}
		return "Unknown";
	}    

	  
    //set to true(2) for speakerphone, false(1) for earphone 
    public final boolean setSpeakerMode(boolean mode) {
    	// Sets core.speakerMode to 2 for speaker or 1 for earpiece and always returns true unless
    	// an exception occurs.
    	try {
	        if (core==null) return false;
	
	        if (core.logLevel>=5)  core.logEvent(5,"EVENT,apicall API_SetSpeakerMode "+(mode?"true":"false")+" from "+SipCore.intToStr(core.speakerMode), false);
	        
	        int oldValue= core.speakerMode;
	        
	        if (mode) {
	        	core.speakerMode = 2;
	        }
	        else {
	        	core.speakerMode = 1; 			
	        }
	        
	        // The ringtone is restarted only when a tone generator exists, no ring override is
	        // set, ringing is not muted, the route really changed and a call is ringing; direction
	        // 2 restarts the outgoing tone, and 7755 only appears in the log line.
	        if (toneGenerator!=null && core.ringOverride<=0 && !core.ringMuted) {
	        	//ringing in progress, apply the change
           		if (callManager!=null && oldValue!=core.speakerMode && callManager.isRinging()) {
           			log(3,"EVENT, change ring device");
           			controlRingtone(2,7755);
           		}	        		
	        }
	        
			return true;
    	}
    	catch (Throwable t) {
    		core.logError(2,"phone.API_SetSpeakerMode",t);
    	}
    	return false;
    }
    
    /**
     * Clears ringing and calls controlRingtone with direction 0, which stops both the incoming and
     * outgoing tones.
     */
    public final void stopRingtone(int code) {
    	ringing=false;
    	controlRingtone(0,code);
    }
    
    /**
     * Direction 0 or below stops the outgoing and then the incoming tone; 1 plays the incoming
     * tone; any other positive value plays the outgoing tone. code only appears in the log
     * messages. core is read without a null check, so core must already exist.
     */
    private void controlRingtone(int direction, int code) {

    	if (direction>0) ringing=true;
    	else ringing=false;
    	
		if (core.logLevel>=5) {
			if (direction<=0) 
				log(5,"EVENT, stop ringtone from "+SipCore.intToStr(code));
			else if (direction==1) 
				 log(5,"EVENT, start ringtone in from "+SipCore.intToStr(code));
			else log(5,"EVENT, start ringtone out from "+SipCore.intToStr(code));
		}    	    			

		if (direction<=0) {
			playRingToneOut(0);
			playRingToneIn(0);
		}	
		else if (direction==1) {
			playRingToneIn(direction);
		}
		else {
			playRingToneOut(direction);
		}
		
		
    }    

/*
 * Plays the outgoing ring tone through a ToneGenerator, the incoming ringtone through a
 * MediaPlayer with a Ringtone fallback and vibration, and any file or sound resource, and tears
 * the SIP stack down on request. All playback paths share the single mediaPlayer field, so
 * starting any of them stops and releases whatever that player was doing. The outgoing tone uses a
 * static ToneGenerator that is released before each new tone. Settings such as playRing,
 * volumeRing, ringStreamMode and vibrateMode are read from core, which must be set before any
 * method that does not check it for null. apiStop runs the shutdown in order (flags, terminate,
 * event posts, audio close, destroy), then uses waitFor to decide whether mainThread must be
 * stopped directly.
 */

// Ringtone and media playback, and the handling of the stop, wait and cache-unload API calls.


    /**
     * play 0 stops the outgoing tone and any positive value starts it; 2 is dropped when
     * core.playRing is 1. Every failure is caught and logged, so callers never see an exception.
     */
    private void playRingToneOut(int play) {
        try {
            // A disabled ring setting or a ring volume under 0.01 turns a start request into a
            // no-op and returns before the stop code, so a tone already playing keeps playing.
            if (play > 0 && (core.playRing <= 0 || core.getFloatValue(core.volumeRing) < 0.01)) return;
            if (play == 2 && core.playRing == 1) return;

            if (play > 0) ringing = true;
            else ringing = false;


            if (core.logLevel >= 5) log(5, "EVENT, play ringtone out 0");

            // The previous tone is released first on start as well as on stop, so two generators
            // never play together; errors from a generator that is already released are ignored.
            if (toneGenerator != null) {
                if (core.logLevel >= 5) log(5, "EVENT, try play ringtone out 1");
                try{
                    toneGenerator.stopTone();
                }catch(Throwable t){}
                try{
                    toneGenerator.release();
                }catch(Throwable t){}


                toneGenerator = null;
            }

            if (play > 0) {

                if (core.logLevel >= 4)
                  log(4, "EVENT,play ringtone out");

                int merginStreamType = -99;
                int streamType;
                // Values above 1 follow the call audio path: the speaker stream when
                // audioSpeakerMode is 2, otherwise core.getStreamType(false). A plain 1 uses the
                // configured ringStreamMode.
                if (play > 1) {
                    if (core.audioSpeakerMode==2) streamType = core.getSpeakerStreamType();
                    else streamType = core.getStreamType(false);
                } else {

                    // ringStreamMode 0 to 5 passes through unchanged as the stream number, and any
                    // other value falls back to 4.
                    switch (core.ringStreamMode) {
                        case 0:
                            streamType = 0;
                            break;
                        case 1:
                            streamType = 1;
                            break;
                        case 2:
                            streamType = 2;
                            break;
                        case 3:
                            streamType = 3;
                            break;
                        case 4:
                            streamType = 4;
                            merginStreamType = 4;
                            break;
                        case 5:
                            streamType = 5;
                            break;
                        default:
                            streamType = 4;
                            break;
                    }
                }
                // the volume is read and set on this stream, the tone itself plays on streamType
                if (merginStreamType == -99) merginStreamType = streamType;

                AudioManager audioManager = null;
                if (context != null)
                    audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                // Defaults used when there is no context, so the percentage below still has a
                // nonzero divisor.
                int streamVolume = 50, setStreamVolume = 50, maxVolume = 100;

                if ( audioManager != null ) {

                    streamVolume = audioManager.getStreamVolume(merginStreamType);
                    setStreamVolume = streamVolume;
                    maxVolume = audioManager.getStreamMaxVolume(merginStreamType);

                    // Ring volumes between 0.85 and 1.15 count as neutral and leave the system
                    // stream volume alone. Outside that band, and only when the stream has more
                    // than one step, the stream volume is overwritten.
                    if ((core.getFloatValue(core.volumeRing) < 0.85 || core.getFloatValue(core.volumeRing) > 1.15) && maxVolume > 1) {
                        // For example, with maxVolume 15 and toInt giving 3, the new stream volume
                        // is 3 * 100 / 15 = 20 in integer arithmetic.
                        setStreamVolume = SipCore.toInt(core.getFloatValue(core.volumeRing)) * 100 / maxVolume;
                        audioManager.setStreamVolume(merginStreamType, setStreamVolume, 0);
                    }
                }
                // Percentage used only in the log line: streamVolume 9 of maxVolume 15 gives 60.
                int volp = streamVolume * 100 / maxVolume;
                if (core.logLevel >= 4) {
                    log(4, "EVENT, play ringtone4 cfg_speakerphoneplayer: " + SipCore.intToStr(core.speakerphonePlayerMode) + ", aspeakermode: " + SipCore.intToStr(core.audioSpeakerMode) + ", speakermode: " + SipCore.intToStr(streamType) + ", play: " + SipCore.intToStr(play) + ", streamvolume: " + SipCore.intToStr(streamVolume) + ", setstreamvolume: " + SipCore.intToStr(setStreamVolume) + ", maxvolume: " + SipCore.intToStr(maxVolume) + " " + SipCore.intToStr(volp)  + ", volumering: " + SipCore.floatToStr(core.getFloatValue(core.volumeRing)) + ", cfg_audioplayer: " + SipCore.floatToStr((float) core.audioPlayerMode) + ", cfg_speakerphoneplayer: " + SipCore.floatToStr((float) core.speakerphonePlayerMode));
                }

                // 90 is the ToneGenerator volume on its 0 to 100 scale. The generator stays in the
                // static field so the next call can stop it.
                toneGenerator = new ToneGenerator(streamType, 90);
                toneGenerator.startTone(35);

                if (core.logLevel >= 5) log(5, "EVENT, play ringtone out started");


            } else {

                if (core.logLevel >= 5) {
                    if (toneGenerator != null)
                        log(5, "EVENT, stop ringtone out");
                    else
                        log(5, "EVENT, stop ringtone out nothing to do");
                }

                try{
                    if (toneGenerator != null) toneGenerator.stopTone();
                }catch(Throwable t){}
                try{
                    if (toneGenerator != null) toneGenerator.release();
                }catch(Throwable t){}

                toneGenerator = null;
                if (core.logLevel >= 5) log(5, "EVENT, stop ringtone out finished");
            }
        } catch (Throwable e) {
            core.logException(3, "PlayRingToneOut", e);
        }
    }

    /**
     * play 1 starts the incoming ringtone and 0 stops it. A play of 2 passes the same filters as
     * in playRingToneOut but only stops what is playing, because only play 1 reaches the start
     * branch. The local p records the last step reached and is included in every logged exception
     * to locate the failure.
     */
    private void playRingToneIn(int play) {
        int p = 0;
        try {
            if (play > 0 && (core.playRing <= 0 || core.getFloatValue(core.volumeRing) < 0.01)) {
                log(5, "EVENT, skip incoming ringtone a (playring or volumering)");
                return;
            }
            if (play == 2 && core.playRing == 1) {
                log(5, "EVENT, skip incoming ringtone b (playring)");
                return;
            }
            // Do-not-disturb blocks only a normal start request; stop requests still run.
            if (play == 1 && core.isDoNotDisturb()) {
                log(5, "EVENT, skip incoming ringtone c (dnd)");
                return;
            }

            if (core.logLevel >= 5) log(5, "EVENT, try play ringtone in 1");

            if (play > 0) ringing = true;
            else ringing = false;
            try {
                p=1;
                // The RingtoneManager is created lazily on the first start and then reused; its
                // stopPreviousRingtone is called in the teardown below.
                if (ringtoneManager == null && play > 0) {

                    p=2;
                    if (core.logLevel >= 5) log(5, "EVENT, try play ringtone in 2");
                    ringtoneManager = new RingtoneManager(context);
                    if (core.logLevel >= 5) log(5, "EVENT, try play ringtone in 21");
                }
            } catch (Throwable e) {
                core.logException(3, "PlayRingToneIn1", e);
            }

            p=3;
            // Every call, start or stop, first tears down the media player, the Ringtone and the
            // vibrator left from the previous call, so repeated starts do not stack players or
            // vibrations.
            if (mediaPlayer != null) {
                if (core.logLevel >= 5) log(5, "EVENT, try play ringtone in 3");
                try{
                    mediaPlayer.stop();
                } catch (Throwable e) {}
                try{
                    mediaPlayer.release();
                } catch (Throwable e) {}
                mediaPlayer = null;
            }

            p=4;
            try {
                // Each teardown step has its own try, so a failing ringtone stop still lets the
                // vibrator be cancelled.
                if (ringtone != null) {
                    if (core.logLevel >= 5) log(5, "EVENT, try play ringtone in 4");
                    p=6;
                    try {
                      ringtone.stop();
                    }catch(Throwable t){
                      core.logException(3, "PlayRingToneIn2", t);
                    }
                    p=7;
                    ringtone = null;

                    if (ringtoneManager != null) {
                        p=8;
                        ringtoneManager.stopPreviousRingtone();
                    }
                }
            } catch (Throwable e) {
                core.logExceptionDetails(3, "PlayRingToneIn3 (" + SipCore.intToStr(p) + ")", e);
            }

            p=10;
            try {
                if (vibrator != null) {
                    if (core.logLevel >= 5) log(5, "EVENT, try play ringtone in 5");
                    p=11;
                    vibrator.cancel();
                    vibrator = null;
                }
            } catch (Throwable e) {
                core.logException(3, "PlayRingToneIn4", e);
            }
            if (core.logLevel >= 5) log(5, "EVENT, try play ringtone in 44 (" + SipCore.intToStr(play) + ")");

            p=12;
            if (play == 1) {

                p = 13;
                if (core.logLevel >= 4) log(4, "EVENT,play ringtone inX " + core.customRingtone);

                // stay silent while a native phone call is active
                if (core.isNativeCallActive())
                {
                    if (core.logLevel >= 4) log(4, "EVENT,ringtone skipped on phone native call");
                    return;
                }

                AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

                p = 14;
                // The phone's ringer mode and ringer vibrate setting decide silence and vibration,
                // unless core.vibrateMode overrides them.
                int mode = am.getRingerMode();

                p = 15;
                int vibrateMode = am.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);

                p = 16;
                boolean silent = mode == AudioManager.RINGER_MODE_SILENT;

                int streamType;
                // Silent ringer mode returns before the vibration step, so there is neither sound
                // nor vibration.
                if (silent) {
                    if (core.logLevel >= 4) log(4, "EVENT,ringtone skipped on phone silent");
                    return;
                }
                // vibrateMode 2 always vibrates and 1 never does. Any other value vibrates when
                // the ringer is in vibrate mode, or in normal mode with the ringer vibrate setting
                // on.
                if (core.vibrateMode == 2 || core.vibrateMode != 1 && (mode == AudioManager.RINGER_MODE_VIBRATE || mode == AudioManager.RINGER_MODE_NORMAL && vibrateMode == AudioManager.VIBRATE_SETTING_ON ))
                {
                    p=17;
                    try {

                        if (core.logLevel >= 4) log(4, "EVENT,play ringtone with wibrate");
                        // Android's pattern alternates off and on durations, starting with 0 off.
                        // Repeat index 1 loops from the 100 entry, so vibration continues until a
                        // later call cancels it.
                        long[] pattern = {0, 100, 250, 1000, 250, 500};
                        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                        vibrator.vibrate(pattern, 1);
                    } catch (Throwable e) {
                        core.logException(3, "PlayRingToneIn7", e);
                    }
                }

                p = 18;

                // Unlike playRingToneOut, here the mode maps to named AudioManager streams, and
                // unknown values go to STREAM_RING.
                switch (core.ringStreamMode) {
                    case 0:
                        streamType = AudioManager.STREAM_VOICE_CALL;
                        break;
                    case 1:
                        streamType = AudioManager.STREAM_SYSTEM;
                        break;
                    case 2:
                        streamType = AudioManager.STREAM_RING;
                        break;
                    case 3:
                        streamType = AudioManager.STREAM_MUSIC;
                        break;
                    case 4:
                        streamType = AudioManager.STREAM_ALARM;
                        break;
                    case 5:
                        streamType = AudioManager.STREAM_NOTIFICATION;
                        break;
                    default:
                        streamType = AudioManager.STREAM_RING;
                        break;
                }


                int volp = am.getStreamVolume(streamType);
                // A muted stream ends the start here, after any vibration above has begun, so the
                // phone can still vibrate without sound.
                if (volp <= 0) {
                    if (core.logLevel >= 5) log(5, "EVENT, ringtone stream volume is zero");
                    return;
                }
                boolean ok = false;
                p = 100;
                try {
                    p = 101;

                    Uri oUri = null;
                    p = 102;
                    // URI choice: the custom ringtone string if it is set and parses, else the
                    // system default ringtone, then the default alarm, then the default
                    // notification.
                    if (core.customRingtone.length()>0) {
                        try {
                            oUri = Uri.parse(core.customRingtone);
                        } catch (Throwable t) {
                            core.logException(3, "Cannot get uri from ring string (" + core.customRingtone+")", t);
                        }
                    } else{
                      log(5, "EVENT, no custom ringtone is set");
                    }
                    if (oUri == null) {
                        if (core.customRingtone.length()>0) log(5, "WARNING,user ringtone not loaded " + core.customRingtone);
                        p = 102;
                        oUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                        p = 103;
                        if (oUri == null) {
                            p = 104;
                            oUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                            p = 105;
                            if (oUri == null) {
                                p = 106;
                                oUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                            }
                        }
                    }
                    if (oUri != null) {

                        if (core.customRingtone.length()>0) log(5, "EVENT,playing user ringtone " + core.customRingtone);

                        p = 107;
                        mediaPlayer = new MediaPlayer();
                        if (mediaPlayer != null) {
                            p = 108;
                            // If the chosen URI cannot be opened, one retry uses the default
                            // ringtone URI. If that also throws, the outer catch logs it and ok
                            // stays false, which leads to the Ringtone fallback.
                            try {
                                mediaPlayer.setDataSource(context, oUri);
                            } catch (Throwable t) {
                                core.logExceptionDetails(4, "PlayRingToneIn91 (" + SipCore.intToStr(p) + ")", t);
                                p = 1081;
                                oUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                                p = 1082;
                                mediaPlayer.setDataSource(context, oUri);
                            }
                            p = 1201;
                            // Outside the neutral 0.85 to 1.15 band the player volume becomes
                            // log(100 - v) / log(100), where v = toInt(volumeRing). For v = 50
                            // that is about 0.85; for v = 0 it is exactly 1.
                            if (core.getFloatValue(core.volumeRing) < 0.85 || core.getFloatValue(core.volumeRing) > 1.15) {
                                p = 1202;
                                float volRing = (float) (Math.log(100 - SipCore.toInt(core.getFloatValue(core.volumeRing))) / Math.log(100));
                                p = 1203;
                                mediaPlayer.setVolume(volRing, volRing);
                            }
                            p = 109;
                            // Stream type and looping are set before prepare. Prepare is
                            // synchronous, so start can follow immediately.
                            mediaPlayer.setAudioStreamType(streamType);
                            p = 110;
                            mediaPlayer.setLooping(true);

                            p = 111;
                            mediaPlayer.prepare();

                            p = 112;
                            mediaPlayer.start();

                            p = 113;
                            // ok is set only after start succeeds; any earlier failure leaves it
                            // false.
                            ok = true;
                        } else {
                            if (core.logLevel >= 5)
                                log(5, "WARNING,cannot start ringtone media player " + core.customRingtone);
                        }
                    } else {
                        if (core.logLevel >= 5)
                            log(5, "WARNING,not playing ringtone " + core.customRingtone);

                    }
                } catch (Throwable e) {
                    core.logExceptionDetails(3, "PlayRingToneIn9 (" + SipCore.intToStr(p) + ")", e);
                }
                p = 120;
                // Fallback uses a Ringtone for the system default ringtone setting. Failing that,
                // it uses the first available default URI in the order alarm, notification,
                // ringtone.
                if (!ok) {
                    p = 121;
                    if (core.logLevel >= 4) log(4, "EVENT, failback to ringtone mode");
                    if (ringtone == null) {
                        p = 122;
                        try {

                            p = 123;
                            ringtone = RingtoneManager.getRingtone(context, Settings.System.DEFAULT_RINGTONE_URI);

                        } catch (Throwable e) {
                            core.logException(3, "PlayRingToneIn8", e);
                        }
                    }

                    if (ringtone == null) {

                        p = 124;
                        Uri alteruri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                        p = 125;
                        if (alteruri == null) {
                            p = 126;
                            alteruri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                            if (alteruri == null) {
                                p = 127;
                                alteruri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                            }
                        }

                        p = 128;
                        if (alteruri == null) {
                            log(4, "WARNING, failback to ringtone mode failed on no alteruri");
                        } else
                            ringtone = RingtoneManager.getRingtone(context, alteruri);
                    }
                    // With no Ringtone available the start gives up after logging, and any
                    // vibration started above keeps running.
                    if (ringtone == null) {
                        log(4, "WARNING, failback to ringtone mode failed on no oRingtone");
                        return;
                    }

                    p = 201;
                    // The Ringtone plays on the same stream that was chosen for the media player.
                    ringtone.setStreamType(streamType);

                    p = 130;
                    ringtone.play();

                    p = 131;
                    if (core.logLevel >= 5) log(5, "EVENT, play ringtone in started");
                }

            } else {
                if (core.logLevel >= 5) log(5, "EVENT, try play ringtone nothing to do");
            }
        } catch (Throwable e) {
            core.logException(3, "PlayRingToneIn (" + SipCore.intToStr(p) + ")", e);
        }
    }



    /**
     * With play false it only stops and releases the shared player and returns true, ignoring
     * path. With play true it needs a non-empty path, parsed as a URI, and replaces any current
     * playback, including a ringtone on the same player; the file plays once on the music stream.
     * Returns false when the path is empty, the player cannot be created or any step throws, and p
     * locates the failing step in the log.
     */
    public final boolean playFile( String path,boolean play )
    {
        int p = 0;
        try {
            p = 1;

            if(!play){

                if(core.logLevel >= 5) log(5, "EVENT,stop file playback "+path);

                if (mediaPlayer != null ) {
                    p = 2;

                    try{
                        mediaPlayer.stop();
                    } catch (Throwable e) {}
                    try{
                        mediaPlayer.release();
                    } catch (Throwable e) {}
                    mediaPlayer = null;
                }

                return true;
            }

            if ( path == null || path.length()<=0 ){
                if(core.logLevel >= 3) log(3, "WARNING,play file null file name");
                return false;
            }

            if(core.logLevel >= 5) log(5, "EVENT,play file "+path);


            if (mediaPlayer != null ) {
                p = 2;

                try{
                    mediaPlayer.stop();
                } catch (Throwable e) {}
                try{
                    mediaPlayer.release();
                } catch (Throwable e) {}
                mediaPlayer = null;
            }

            p=3;
            Uri playFile = Uri.parse(path);

            p=4;
            if (playFile == null){
                if(core.logLevel >= 3) log(3, "WARNING,play file cannot create file uri for "+path);
                return false;
            }

            p=5;
            // MediaPlayer.create returns a player that is already prepared, or null if the source
            // cannot be opened; null is reported as false.
            mediaPlayer=MediaPlayer.create(context, playFile);

            if(mediaPlayer==null) return false;

            p=6;
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            p=7;
            mediaPlayer.setLooping(false);

            p=8;
            mediaPlayer.start();

            return true;

        } catch (Throwable e) {
            core.logException(3, "API_PlayFile ("+SipCore.intToStr(p)+")", e);
            return false;
        }
    }

    /**
     * sound is passed to MediaPlayer.create as a raw resource id, and the previous player is
     * always released first. play 1 starts the sound on the music stream, looping when loop is
     * above 0. play 0 stops and releases the new player at once, and any other value leaves it
     * created but not started.
     */
    public final boolean playSound(int play, int sound, int loop)
    {

        try {
          if (mediaPlayer != null ) {

              try{
                  mediaPlayer.stop();
              } catch (Throwable e) {}
              try{
                  mediaPlayer.release();
              } catch (Throwable e) {}
              mediaPlayer = null;
          }

          mediaPlayer=MediaPlayer.create(context, sound);

          if(mediaPlayer==null) return false;

          if(play==1) {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            if(loop>0) mediaPlayer.setLooping(true);
            else mediaPlayer.setLooping(false);

            mediaPlayer.start();
          }else if(play==0) {
            mediaPlayer.stop();
            mediaPlayer.release();
          }

          return true;

        } catch (Throwable e) {
          core.logException(3, "API_PlaySound", e);
          return false;
        }
    }


    /**
     * Always returns true, even when core is null or an exception is caught. resetStack(1) runs on
     * the first call and again only when more than 3000 has passed on the SipCore.now() clock
     * since the previous call, so a burst of calls resets once. Every call still reaches
     * prepareStop.
     */
    public final boolean apiMightStop() {
        try {
            if (core == null)
              return true;

            if (core.logLevel >= 5) log(5, "EVENT,apicall API_MightStop");

            if (lastMightStopTime==0 || (SipCore.now() - lastMightStopTime) >3000 ) resetStack(1);

            // Updated on every call, so calls spaced less than 3000 apart keep suppressing the
            // reset.
            lastMightStopTime = SipCore.now();

            core.prepareStop(true, 100, true);
            return true;
        } catch (Throwable e) {
            return true;
        }
    }

    /**
     * Polls moduleStatus with sleep(100L), up to timeout/100 times and until SipCore.now() has
     * moved by timeout, and returns true as soon as the status exceeds 10. Otherwise it forces a
     * stop, setting status 8 during stop(0) and then 11, and still returns false. Any exception
     * returns true.
     */
    public final boolean waitFor(int timeout) {
        try{
            // A status below 7 is raised to 7 first, so the forced stop below runs when nothing
            // else advances the status.
            if ( moduleStatus < 7 ){
              if (core!=null && core.logLevel >= 5) log(5,"EVENT,fix module status at API_WaitFor from " + SipCore.intToStr(moduleStatus));
              moduleStatus = 7;
            }

            long t = SipCore.now();

            // With timeout 160 the loop runs once. With any timeout under 100 it never sleeps, and
            // the status is checked only after the loop.
            for (int i=0;i<timeout/100;i++){

                if ( moduleStatus > 10 ) break;
                // A failed sleep ends the wait early.
                if (!SipCore.sleep(100L)) break; //with pause
                if ( SipCore.now()-t >= timeout ) break;
            }

            if ( moduleStatus > 10 ) return true;


            if (core!=null && core.logLevel >= 5) log(5,"EVENT,module status after API_WaitFor is " + SipCore.intToStr(moduleStatus));

            // Only a status below 8 triggers the stop. A status of 8 to 10, meaning a stop is
            // already underway, returns false without stopping again.
            if ( moduleStatus < 8 ){
                moduleStatus = 8;
                if (core!=null && core.logLevel >= 5) log(5,"EVENT,stopping from API_WaitFor " + SipCore.intToStr(moduleStatus));
                stop(0);
                moduleStatus = 11;
            }

            return false;

        }catch(Throwable t){return true;}
    }

    /**
     * Pushes core.stopDeadline 7000 past the current SipCore.now() value; returns false only when
     * there is no core.
     */
    public final boolean extendTimeout() {
        if (core == null)  return false;

        core.stopDeadline = SipCore.now() + 7000;

        return true;
    }


    public final String getStatusText() {

        if (core == null)
          return "";

        return core.getStatus();
    }

    /**
     * audiomode sets the pause given to active calls and is stored in audioState. Flags are raised
     * first, then the stack is terminated, pending calls are dropped and the core is torn down in
     * order. SipCore.stackStopped is set last. Every exception is swallowed, and the method
     * returns at once if core is null.
     */
    public final void apiStop(int audiomode) {

        try {
            if (core == null) return;

            if (core.logLevel >= 5)
                log(5, "EVENT,apicall API_Stop " + SipCore.intToStr(audiomode));

            // apiStep is only raised to 1, never lowered, so a higher step already recorded is
            // kept.
            if ( apiStep<=0 ) apiStep = 1;
            startTime2 = 0;

            resetRequested = true;
            apiBusy = false;
            core.stopRequested = true;
            core.exitRequested = true;
            core.startTick = 0;
            core.lastTick = 0;

            SipCore.platform.equals("windesktop");
            core.terminate("STOP,api", false);

            // The pending list is cleared and then dropped, so later code sees null rather than an
            // empty list.
            if ( pendingCalls != null ) {try{pendingCalls.clear();}catch(Throwable t){} pendingCalls = null; }

            // The pause happens only while calls exist: audiomode 0 or below sleeps 180, 1 sleeps
            // 90, and any higher value sleeps 1.
            if (callManager != null && callManager.calls != null && callManager.calls.size() > 0) {

                try {
                    if (audiomode <= 0) SipCore.sleep(180L);
                    else if (audiomode == 1) SipCore.sleep(90L);
                    else SipCore.sleep(1L);
                } catch (Throwable e) {}
            }

            if ( moduleStatus < 7 ) moduleStatus = 7;

            audioState = audiomode;

            try {
                if (core != null) {
                    if (core.logLevel >= 5) log(5, "EVENT,apicall API_Stop");

                    // Teardown order: prepare the stop, silence ringing, and notify the call
                    // manager, deactivating it between its two events. Then close audio, disable,
                    // shut down and destroy the core.
                    core.prepareStop(false, 95555, false);
                    stopRingtone(4);
                    try {
                        if ( callManager != null ) {
                            callManager.postEvent(4, null, -2, "sipstackterminate", "");
                            callManager.active = false;
                            callManager.postEvent(16, null, -2, "", "stop");
                        }
                    } catch (Throwable e){
                        core.logException(2, "phone.destroy001x1", e);
                    }

                    core.closeAudio();
                    core.setEnabled(false);
                    core.shutdown(false, false, false);
                    core.destroy(false, "stackdestroy000");
                }
            } catch (Throwable t) {}

            // When apiBusy2 is set, waitFor(160) gets about one poll, and the helper is stopped
            // directly only if moduleStatus does not pass 10. The helper reference is dropped in
            // either case.
            if (mainThread != null) {
                if (apiBusy2) {
                    if ( !waitFor(160) ) {
                        try {
                            mainThread.stop();
                        } catch (Throwable e) {}
                    }
                }

                mainThread = null;
            }

            SipCore.stackStopped = true;
        } catch (Throwable e) { }
    }


    /**
     * audioDriver 2 releases the four cached device objects, 3 closes the two native ones, and
     * values above 3 do both; other values leave everything cached. Each field is nulled after
     * release, so a repeat call does nothing.
     */
    public final void unloadCachedAudioDevices()
    {
        try {
            // The two groups sit in separate try blocks, so a failure in the first still lets the
            // native devices close. Within a group, an exception skips the remaining devices, and
            // a null core makes both groups do nothing.
            if ((core.audioDriver==2 || core.audioDriver>3) && core.cachedOutputDevice!=null)
            {
                if (core.logLevel >= 5) log(5,"EVENT,unload cached audio device a");
                core.cachedOutputDevice.release();
                core.cachedOutputDevice=null;
            }

            if ((core.audioDriver==2 || core.audioDriver>3)  && core.cachedInputDevice!=null)
            {
                if (core.logLevel >= 5) log(5,"EVENT,unload cached audio device b");
                core.cachedInputDevice.release();
                core.cachedInputDevice=null;
            }

            if ((core.audioDriver==2 || core.audioDriver>3)  && core.cachedSpeakerOutputDevice!=null)
            {
                if (core.logLevel >= 5) log(5,"EVENT,unload cached audio device c");
                core.cachedSpeakerOutputDevice.release();
                core.cachedSpeakerOutputDevice=null;
            }

            if ((core.audioDriver==2 || core.audioDriver>3)  && core.cachedSpeakerInputDevice!=null)
            {
                if (core.logLevel >= 5) log(5,"EVENT,unload cached audio device d");
                core.cachedSpeakerInputDevice.release();
                core.cachedSpeakerInputDevice=null;
            }
        } catch (Throwable e) {}

        try {
            if ((core.audioDriver==3 || core.audioDriver>3) && core.cachedNativeOutput != null) {
                if (core.logLevel >= 5) log(5, "EVENT,unload cached audio device e");
                core.cachedNativeOutput.close();
                core.cachedNativeOutput = null;
            }

            if ((core.audioDriver==3 || core.audioDriver>3) && core.cachedNativeInput != null) {
                if (core.logLevel >= 5) log(5, "EVENT,unload cached audio device f");
                core.cachedNativeInput.close();
                core.cachedNativeInput = null;
            }
        } catch (Throwable e) {}

    }

/*
 * Plays sounds either on the device or into a call's outgoing audio, publishes status text as
 * events, starts a call transfer and logs the runtime environment, all through the shared core and
 * callManager objects. playSound picks the call endpoint, decides whether the file is local or
 * remote, and then does one of three things: it fills a stream buffer on that endpoint or on core
 * for sending to the far side, it hands the file to Android's MediaPlayer, or it loads bytes into
 * core.ringBuffer for an AudioPlayer on a named device. The four AudioPlayer fields are shared
 * state that each start and stop tears down before acting. Methods catch every Throwable and
 * report failure by returning false or by logging through core.
 */

/**
 * Starts (action greater than zero) or stops (action zero or less) a sound and returns true on
 * success. With streaming set, the sound is loaded into a stream buffer for the call; otherwise it
 * is played locally. The variable rv records the last step reached so the final catch can log
 * where a failure happened.
 */
private boolean playSound(int action, String fname, int ringCount, boolean playDirect, boolean localFile, boolean streaming, int line, String audioDev, boolean secondToLast) {
            int rv = 0;
            try
            {
                // The ringing flag is touched only when a ring count is given, so ordinary one-off
                // sounds leave the ringing state as it is.
                if( ringCount>0 )
                {
                    if( action>0 )
                    {
                        ringing = true;
                    }
                    else if( action==0 )
                    {
                        ringing = false;
                    }
                }

                // Audio modes 0 and 2 suppress local playback, but streaming into a call is still
                // allowed past this check.
                if(core.audioMode==0 || core.audioMode==2)
                {
                    if( !streaming )
                    {
                        if( core.logLevel >= 6 )log(6,"EVENT, playsound ret because audio disabled");
                        return false;
                    }
                }


                if( streaming )
                {
                    // Streaming needs a positive streaming licence count; without one the call
                    // fails before any buffer is changed.
                    if( SipCore.streamingLicense<=0 )
                    {
                         log(1,"ERROR, streaming not available with this license");
                         return false;
                    }
                }

                echoCancel = false;
                rv = 6800;

                CallSession epx = null;
                if( line!=0 && line!=-2 && callManager!=null)
                {
                    int effectiveLine = (defaultLine > 0 && line <= 0) ? defaultLine : line;
                    epx = callManager.getEndpoint(effectiveLine, false);
                    // The lookup is retried with whatever endpoint is in a call when nothing was
                    // found, or when the found endpoint is at state 15 or above and sits on a
                    // different line than requested.
                    if( line>=-1 && line!=0 && ( epx==null || (epx.state>=15 && epx.line!=line ) ) )
                    {
                        // no live session on the requested line: fall back to a line in call
                        if( core.logLevel >= 4 )log(4,"EVENT,No such line x " + SipCore.SS_ledstate(line) + ". checking line in call.");
                        epx = callManager.findActiveEndpoint();
                    }
                }
                if (epx != null)
                {
                    // An endpoint on another line is kept only while its state is between 7 and
                    // 16; when starting playback, a state of 15 or more also rejects it. This
                    // stops sound from going to a call that is not yet up or is ending.
                    if( epx.line!=line && ( epx.state<7 || epx.state>16 || (action>0 && epx.state>=15 )) )
                    {
                        epx = null;
                    }
                    // From here on, line refers to the endpoint actually chosen, so the logs and
                    // streamLine match it.
                    if( epx!=null && epx.line>0 )
                    {
                        line = epx.line;
                    }
                }

                // With no file name and secondToLast set, the default ring file is used so a ring
                // request still makes a sound.
                if( fname.length()<=0 && secondToLast )
                {
                    fname = "ring.wav";
                }

                if( fname.length()>0 )
                {
                    // These names and path prefixes are forced to count as local files even when
                    // the caller said otherwise; core.isLocalFile can also force it.
                    if( (!localFile && (fname.equalsIgnoreCase("ring.wav") || fname.indexOf("C:")==0 || fname.indexOf("/opt/")==0 || fname.indexOf("/Applications/")==0 || fname.indexOf("/var/")==0 || fname.indexOf("D:")==0)) || core.isLocalFile(fname) )
                    {
                       localFile = true;
                    }
                    else if( localFile && fname.indexOf("http")==0 )
                    {
                       localFile = false;
                    }
                }

                if( action>0 )
                {
                    if( core.logLevel >= 5 )log(5,"EVENT,playsound init "+SipCore.SS_ledstate(action)+" "+(epx!=null?"ep "+epx.endpointId:"noep")+" "+SipCore.SS_ledstate(line)+" "+fname+","+audioDev+" "+SipCore.SS_ledstate(ringCount)+" "+SipCore.SS_Bool2Text(playDirect)+" "+SipCore.SS_Bool2Text(localFile)+" "+SipCore.SS_Bool2Text(streaming)+" "+SipCore.SS_Bool2Text(secondToLast) );
                }
                else
                {
                    if( core.logLevel >= 5 )log(5,"EVENT,playsound oop "+SipCore.SS_ledstate(action)+" "+(epx!=null?"ep "+epx.endpointId:"noep")+" "+SipCore.SS_ledstate(line)+" "+fname+","+audioDev+" "+SipCore.SS_ledstate(ringCount)+" "+SipCore.SS_Bool2Text(playDirect)+" "+SipCore.SS_Bool2Text(localFile)+" "+SipCore.SS_Bool2Text(streaming)+" "+SipCore.SS_Bool2Text(secondToLast) );
                }
                rv = 368001;
                // Streaming start: the sound bytes are loaded into a buffer and streamState is set
                // to 2 so the call's audio path can pick them up. With no endpoint, core's buffers
                // are used and streamLine remembers the target line.
                if( streaming  && action>0 )
                {
                    rv = 368002;

                    // Any earlier stream state is cleared before loading, so a failed load below
                    // leaves nothing half-filled behind.
                    if( epx==null )
                    {
                        core.streamState=  0;
                        core.streamCapacity=  0;
                        core.streamLength=  0;
                        core.streamBuffer=  null;
                        core.streamFile=  "";
                        core.streamLine=  line;
                        core.streamPosition=  0;
                        core.streamState=  0;
                        core.streamBuffer=  null;
                    }
                    else
                    {
                        epx.streamState=  0;
                        epx.streamCapacity=  0;
                        epx.streamLength=  0;
                        epx.streamBuffer=  null;
                        epx.streamFile=  "";
                        epx.streamPosition=  0;
                        epx.streamState=  0;
                        epx.streamBuffer=  null;
                    }
                    int alen = 0;
                    rv = 6801;
                    boolean br = false;
                    if( localFile )
                    {
                        rv = 6803;
                        // The file is read whole in one read call; its size is taken from
                        // available(), which for a plain file is the remaining length.
                        core.checkFilePath(fname);
                        FileInputStream fstream = new FileInputStream(fname);
                        core.trackStream(fstream);
                        rv = 368003;
                        alen = fstream.available();
                        rv = 368004;
                        if( epx==null )
                        {
                            rv = 368005;
                            core.streamBuffer = new byte[alen];
                            core.streamCapacity = alen;
                            alen = fstream.read(core.streamBuffer);
                            core.streamLength = alen;
                        }
                        else
                        {
                            rv = 368006;
                            // Playback mode 3 is dropped back to 0 once its counter has run out,
                            // before a new endpoint stream is loaded.
                            if( core.playbackMode==3 && core.playbackModeCounter<=0 )
                            {
                                core.playbackMode=0;
                            }
                            epx.streamBuffer = new byte[alen];
                            epx.streamCapacity = alen;
                            alen = fstream.read(epx.streamBuffer);
                            epx.streamLength = alen;
                        }
                        fstream.close();
                        br = true;
                    }
                    if( !br )
                    {
                        rv =  510;
                            String ip=fname;
                            // Names that are neither http nor file: URLs are made relative to
                            // core's base URL; with no base URL, the name is used as it stands.
                            if( fname.indexOf("http")!=0 && fname.indexOf("file:")!=0 )
                            {
                                ip=core.getBaseUrl(true);
                                // The trailing '/' is removed so the join below puts exactly one
                                // slash between base and file name.
                                if( ip.length()>1 && ip.charAt(ip.length()-1)==47 )
                                {
                                    ip = ip.substring(0,ip.length()-1);
                                }
                                if( ip.length()>0 )
                                {
                                    ip += "/"+fname;
                                }
                                else
                                {
                                    ip = fname;
                                }
                            }

                        rv =  511;

                        URL u = core.createUrl(ip,0);
                        // For https addresses core enables https handling before the connection is
                        // opened.
                        if( ip.indexOf("https")==0 || ip.indexOf("HTTPS")==0 ) core.enableHttps();

                        URLConnection urlConn = u.openConnection();

                        rv =  512;
                        urlConn.setAllowUserInteraction(false);
                        // Short connect and read timeouts keep a dead server from blocking
                        // playSound for long.
                        urlConn.setConnectTimeout(5000);
                        urlConn.setReadTimeout(14000);


                        rv =  513;
                        InputStream is = null;

                        try
                        {
                        rv =  514;
                        is = urlConn.getInputStream();  // may throw; a null stream is handled below
                        }
                        catch(Throwable e2)
                        {
                            core.logFailure(3,"loadplayfile2222 from "+ip,e2);
                        }
                        rv =  519;
                        // A failed connection only logs in the catch above, so a null stream here
                        // is the point where the download is reported as failed.
                        if( is==null )
                        {
                            log(3,"WARNING,fileplayback cannot download2 "+ip );
                            return false;
                        }
                        else
                        {
                            if( core.logLevel >= 5 )log(5,"EVENT,fileplayback download2 from "+ip );
                        }

                        rv =  520;
                        DataInputStream dis = new DataInputStream(new BufferedInputStream(is));
                        core.trackStream(dis);


                        // read the response
                        alen = 0;
                        rv =  5;

                        // Downloads collect in a 602000-byte buffer that claims 600000 bytes of
                        // capacity. Once more than 600000 bytes have arrived (say 600500), the
                        // data moves into a 1802000-byte buffer with capacity 1800000 and reading
                        // stops, so only what arrived so far is kept.
                        byte[] buf = new byte[1024];
                        if( epx==null )
                        {
                            rv = 368009;
                            core.streamBuffer = new byte[602000];
                            core.streamCapacity = 600000;
                            int l = 0;
                            while((l=dis.read(buf)) > 0)
                            {
                                System.arraycopy( buf, 0, core.streamBuffer, alen, l );
                                alen += l;
                                if( alen>600000 )
                                {
                                    byte[] x = new byte[alen];
                                    System.arraycopy( core.streamBuffer, 0, x, 0, alen );

                                    core.streamBuffer = new byte[1802000];
                                    core.streamCapacity = 1800000;

                                    System.arraycopy( x, 0, core.streamBuffer, 0, alen );
                                    break;
                                }
                            }
                            core.streamLength = alen;
                        }
                        else
                        {
                            rv = 368010;
                            // Same playback-mode reset as the local-file branch, applied before an
                            // endpoint buffer is filled from the network.
                            if( core.playbackMode==3 && core.playbackModeCounter<=0 )
                            {
                                core.playbackMode=0;
                            }
                            epx.streamBuffer = new byte[602000];
                            epx.streamCapacity = 600000;
                            int l = 0;
                            while((l=dis.read(buf)) > 0)
                            {
                                System.arraycopy( buf, 0, epx.streamBuffer, alen, l );
                                alen += l;
                                if( alen>600000 )
                                {
                                    byte[] x = new byte[alen];
                                    System.arraycopy( epx.streamBuffer, 0, x, 0, alen );

                                    epx.streamBuffer = new byte[1802000];
                                    epx.streamCapacity = 1800000;

                                    System.arraycopy( x, 0, epx.streamBuffer, 0, alen );
                                    break;
                                }
                            }
                            epx.streamLength = alen;
                        }

                        rv =  5510;
                        rv =  5511;
                        // Close errors are ignored because the bytes have already been copied into
                        // the buffer.
                        try
                        {
                            rv =  6;
                            dis.close();
                            is.close();
                            rv =  66;
                        }catch(Throwable e3){}
                        rv =  7;
                    }

                    // Fewer than 100 bytes counts as a failed load: the buffer is released and
                    // streamState stays 0, so nothing is streamed.
                    if( alen<100 )
                    {
                        if( core.logLevel >= 5 )log(5,"WARNING,fileplayback load failed");
                        if( epx==null )
                        {
                            core.streamCapacity=  0;
                            core.streamLength=  0;
                            core.streamBuffer=  null;
                            return false;
                        }
                        else
                        {
                            epx.streamCapacity=  0;
                            epx.streamLength=  0;
                            epx.streamBuffer=  null;
                            return false;
                        }
                    }

                    if( core.logLevel >= 5 )log(5,"EVENT, voice playback to remote starting "+SipCore.SS_ledstate(alen)+" "+(epx==null?"noep":"toep"));
                    // streamState 2 marks the buffer as ready; true means streaming will start,
                    // not that it has finished.
                    if( epx==null )
                    {
                        core.streamState =  2;
                        return true;
                    }
                    else
                    {
                        epx.streamState =  2;
                        return true;
                    }
                }

                    rv = 6806;
                    // Direct play skips every buffer and player: MediaPlayer.create loads the name
                    // as a URI. If create returns null, start throws and the outer catch turns
                    // that into false.
                    if( playDirect && !streaming && fname.trim().length()>0 )
                    {
                        MediaPlayer mp = MediaPlayer.create(context, Uri.parse(fname));
                        mp.start();
                        return true;
                    }

                    rv = 6808;
                    // A streaming stop clears the stream buffers and returns true even if nothing
                    // was streaming.
                    if( streaming && action==0 )
                    {
                        if( epx==null )
                        {
                            core.streamState=  0;
                            core.streamCapacity=  0;
                            core.streamLength=  0;
                            core.streamBuffer=  null;
                            core.streamFile=  "";
                        }
                        else
                        {
                            epx.streamState=  0;
                            epx.streamCapacity=  0;
                            epx.streamLength=  0;
                            epx.streamBuffer=  null;
                            epx.streamFile=  "";
                        }
                        return true;
                    }

                    // Only negative actions still reach here with streaming set; they return true
                    // and change nothing.
                    if(streaming)
                    {
                        return true;
                    }


                    if( action>0 )
                    {
                        boolean br=false;
                        rv = 6810;
                        // The special name "lastvoicerecord" replays the last recording. All four
                        // players are stopped first, and a fresh primary player is created without
                        // a device and started in mode 1.
                        if( fname.equalsIgnoreCase("lastvoicerecord") )
                        {
                            try
                            {
                                rv = 6811;
                                br=true;

                                if( primaryPlayer!=null ){ primaryPlayer.terminatePlayback(null);  primaryPlayer=null; }
                                if( errorListener!=null ){ errorListener.terminatePlayback(null);  errorListener=null; }
                                if( callListener!=null ){ callListener.terminatePlayback(null);  callListener=null; }
                                if( eventSink!=null ){ eventSink.terminatePlayback(null);  eventSink=null; }

                                log(1,"EVENT,play last recorded audio");
                                rv = 6812;
                                primaryPlayer = core.createPlayer(null,0,false);
                                rv = 6813;
                                // deviceChanged is only ever set to true here, never cleared, so
                                // it survives later secondToLast stops.
                                if( secondToLast ){ primaryPlayer.deviceChanged = secondToLast; }
                                primaryPlayer.startPlayback(1);
                            }
                            catch(Throwable e)
                            {
                                core.logException(3,"playlastvoicerecord",e);
                            }
                        }
                        else if(audioDev.length()>0 && !audioDev.equalsIgnoreCase("Default"))
                        {
                          try
                          {
                            rv = 8811;
                            // Without secondToLast every player is stopped; with it, only players
                            // marked deviceChanged are stopped and the others keep running.
                            if( primaryPlayer!=null && (!secondToLast || primaryPlayer.deviceChanged) ){ primaryPlayer.terminatePlayback(null);  primaryPlayer=null; }
                            if( errorListener!=null && (!secondToLast || errorListener.deviceChanged) ){ errorListener.terminatePlayback(null);  errorListener=null; }
                            if( callListener!=null && (!secondToLast || callListener.deviceChanged) ){ callListener.terminatePlayback(null);  callListener=null; }
                            if( eventSink!=null && (!secondToLast || eventSink.deviceChanged) ){ eventSink.terminatePlayback(null);  eventSink=null; }
                            log(4,"EVENT,play to audiodev "+audioDev);

                            // The ring buffer is cleared first so the checks below against 100
                            // bytes see only bytes loaded by this call.
                            core.ringBuffer=null;
                            core.ringLength=0;
                            rv = 8812;
                            String ip=core.getBaseUrl(true);
                            // ------------------------------------------------------------------
                            // Try direct network download when the base address is a URL
                            // ------------------------------------------------------------------
                            if( fname.length()>0 && (ip.indexOf("http")==0 || ip.indexOf("HTTP")==0) )
                            {
                                try
                                {
                                    if( ip.length()<=0 ) ip = core.ip;
                                    String url = ip+"/"+fname;
                                    if( url.indexOf("https")==0 || url.indexOf("HTTPS")==0 ) core.enableHttps();

                                    URLConnection con = new URL(url).openConnection();
                                    rv =  512;
                                    con.setAllowUserInteraction(false);
                                    con.setConnectTimeout(6000);
                                    con.setReadTimeout(14000);
                                    rv = 513;
                                    rv = 514;
                                    InputStream fstream = con.getInputStream();
                                    DataInputStream dis2 = new DataInputStream(new BufferedInputStream(fstream));
                                    core.trackStream(dis2);

                                    // read the response
                                    core.ringLength = 0;
                                        core.ringBuffer = new byte[ 600000 ];
                                    rv = 368015;
                                        byte[] buf = new byte[1024];
                                        int len = 0;
                                        // Reading stops when a chunk would bring the total to
                                        // 600000 or more; that chunk is not copied, so the
                                        // 600000-byte buffer is never overrun.
                                        while( (len=dis2.read(buf)) > 0 && len+core.ringLength<600000 )
                                        {
                                            System.arraycopy( buf, 0, core.ringBuffer, core.ringLength, len );
                                            core.ringLength += len;
                                        }
                                        try
                                        {
                                            rv =  6;
                                            dis2.close();
                                            fstream.close();
                                            rv =  66;
                                        }catch(Throwable e3){}
                                        // The event is logged only when enough bytes arrived for
                                        // playback.
                                        if( core.ringLength>=100 )
                                        log(5,"EVENT, start ring voice playback3aa "+SipCore.SS_ledstate(core.ringLength));
                                }
                                catch (Throwable e2)
                                {
                                    core.logException(3,"downloadsoundfile1 "+fname+" ("+SipCore.SS_ledstate(rv)+")",e2);
                                }
                            }

                            // ------------------------------------------------------------------
                            // Fall back to a resource bundled with the application
                            // ------------------------------------------------------------------
                            if( core.ringLength < 100 )
                            {
                                try
                                {
                                    rv = 11000;
                                    if( core.logLevel >= 5 )log(5,"EVENT, start ring voice playback3");

                                    ClassLoader loader = getClass().getClassLoader();
                                    rv = 12001;
                                    // If the resource is missing the stream is null, the
                                    // available() call below throws, and the catch logs it,
                                    // leaving ringLength under 100.
                                    InputStream fstream = loader.getResourceAsStream("webphone/" + fname);

                                    rv = 11001;
                                    core.trackStream(fstream);

                                    int alen = fstream.available();
                                    rv = 11002;
                                    if( alen<100 )
                                    {
                                        rv = 11003;
                                        log(1,"EVENT,too few bytes readed from file "+SipCore.SS_ledstate(alen));
                                    }
                                    else
                                    {
                                        rv = 11004;
                                        core.ringLength = 0;
                                        core.ringBuffer = new byte[ alen ];
                                        rv = 11005;
                                        // The resource is read in one call sized by available(),
                                        // and ringLength takes whatever count that read returns.
                                        core.ringLength = fstream.read(core.ringBuffer,0,alen);
                                        try
                                        {
                                            rv =  11006;
                                            fstream.close();
                                        }catch(Throwable e3){}
                                        if( core.logLevel >= 5 )log(5,"EVENT,ring file bytes is: "+SipCore.SS_ledstate(alen));
                                    }
                                }
                                catch (Throwable e) {
                                    core.logException(3,"downloadsoundfile2 ("+SipCore.SS_ledstate(rv)+")",e);
                                }
                            }


                            // ------------------------------------------------------------------
                            // Otherwise download relative to the base address
                            // ------------------------------------------------------------------
                            if( core.ringLength<100 && fname.length()>0 && (ip.indexOf("http")!=0 && ip.indexOf("HTTP")!=0) )
                            try
                            {
                                rv = 368020;
                                // An empty base address falls back to core.ip as the host part of
                                // the URL.
                                if( ip.length()<=0 ) ip = core.ip;
                                String url = ip+"/"+fname;
                                URL u = new URL(url);
                                if( url.indexOf("https")==0 || url.indexOf("HTTPS")==0 ) core.enableHttps();


                                URLConnection urlConn = u.openConnection();
                                rv =  512;
                                urlConn.setAllowUserInteraction(false);

                                urlConn.setConnectTimeout(6000);
                                urlConn.setReadTimeout(14000);


                                rv = 513;
                                rv = 514;
                                InputStream is = urlConn.getInputStream();
                                DataInputStream dis = new DataInputStream(new BufferedInputStream(is));
                                core.trackStream(dis);

                                // read the buffers
                                core.ringLength = 0;
                                core.ringBuffer = new byte[ 600000 ];
                                byte[] buf = new byte[1024];
                                int l = 0;
                                // Same cap as the first download: a chunk that would reach 600000
                                // bytes ends the loop without being copied.
                                while((l=dis.read(buf)) > 0 && l+core.ringLength<600000 )
                                {
                                    System.arraycopy( buf, 0, core.ringBuffer, core.ringLength, l );
                                    core.ringLength += l;
                                }

                                try
                                {
                                    rv =  6;
                                    dis.close();
                                    is.close();
                                    rv =  66;
                                }catch(Throwable e3){}

                                if( core.ringLength>=100 )
                                if( core.logLevel >= 5 )log(5,"EVENT, start ring voice playback3aaxrg "+SipCore.SS_ledstate(core.ringLength));
                            }
                            catch (Throwable e2)
                            {
                                core.logException(3,"downloadsoundfile14441 "+fname+" ("+SipCore.SS_ledstate(rv)+")",e2);
                            }


                            // At least 100 buffered bytes start a new primary player bound to
                            // audioDev in mode 2. Setting br keeps the MediaPlayer fallback below
                            // from also playing.
                            if( core.ringLength>=100 )
                            {
                                rv = 368021;
                                if( core.logLevel >= 5 )log(5,"EVENT, start voice playback with audioplayer1 "+SipCore.SS_ledstate(core.ringLength));
                                primaryPlayer = core.createPlayer(null,0,secondToLast);
                                rv = 8813;
                                primaryPlayer.currentDevice = audioDev;
                                if( secondToLast ){ primaryPlayer.deviceChanged = secondToLast; }
                                primaryPlayer.startPlayback(2);
                                br=true;
                            }
                          }
                          catch(Throwable e)
                          {
                              core.logException(3,"playsoundfileinner",e);
                          }
                        }

                        rv = 12507;
                        // The default device, or a failed named-device load, falls back to
                        // MediaPlayer; an empty name becomes the default ring file.
                        if( !br && !streaming )
                        {
                            if( fname.length()<=0 )
                            {
                                fname = "ring.wav";
                            }

                            if( core.logLevel >= 2 )log(2,"EVENT,play a "+fname);
                            MediaPlayer mp = MediaPlayer.create(context, Uri.parse(fname));
                            mp.start();
                            if( core.logLevel >= 5 )log(5,"EVENT, playing now 3377");
                            return true;
                        }

                        rv = 9500;
                        rv = 9507;

                        if( !br && !streaming )
                        {
                            rv = 6814;
                            fname.length();
                        }
                        // Start requests return true once playback was handed to a player, even
                        // though the player itself runs on afterwards.
                        return true;
                    }
                    else
                    {
                        // A stop request clears core's stream state and stops players under the
                        // same secondToLast rule as a start. It returns true if any player existed
                        // or a stream file was set, and false when nothing was playing.
                        rv = 6816;
                        if( core.logLevel >= 3 )log(3,"EVENT,stop file playback");
                        boolean br=false;
                        core.streamState=  0;
                        core.streamBuffer=  null;
                        core.streamCapacity=  0;
                        if( core.streamFile.length()>0 )
                        {
                            br = true;
                            core.streamFile=  "";
                        }
                        rv = 6817011;
                        if( primaryPlayer!=null || errorListener!=null || callListener!=null || eventSink!=null )
                        {
                            rv = 16817;
                            if( primaryPlayer!=null && (!secondToLast || primaryPlayer.deviceChanged) ){ rv = 6817; primaryPlayer.terminatePlayback(null);  primaryPlayer=null; }
                            if( errorListener!=null && (!secondToLast || errorListener.deviceChanged) ){ errorListener.terminatePlayback(null);  errorListener=null; }
                            if( callListener!=null && (!secondToLast || callListener.deviceChanged) ){ callListener.terminatePlayback(null);  callListener=null; }
                            if( eventSink!=null && (!secondToLast || eventSink.deviceChanged) ){ eventSink.terminatePlayback(null);  eventSink=null; }
                            // ringLength is reset only when at least one player existed, so a
                            // later named-device start reloads the sound before it is used.
                            core.ringLength=0;
                            return true;
                        }
                        if( br )return true;
                        if( core.logLevel >= 3 )log(3,"EVENT,no playback in progress");
                        return false;
                    }

                } catch (Throwable e) {
                    // rv in this log shows which step failed; for example, 11001 means the
                    // bundled-resource stream was being tracked.
                    core.logException(1,"API_PlaySound ("+SipCore.SS_ledstate(rv)+")",e);
                }
            return false;
}

/**
 * Sends status text to the client as a STATUS event for line -1, skipping empty text and text
 * equal to the last one sent. A null status throws on length() and is silently ignored.
 */
public final void setStatus(String status) {
    try {
        if( status.length()<=0 || browserSessionId.equals(status) )return;
        // The raw text is stored before escaping, so the next call compares raw text with raw
        // text.
        browserSessionId = status;
        if( core.clientMode<2 )
        {
            // Escaping applies only when core.clientMode is below 2; higher modes receive the text
            // unchanged.
            status = core.escapeStatus(status);
        }
        core.sendEvent("STATUS,-1,"+status,false);
    } catch (Throwable exception) {
    }
}

final void updateCallStatus() {
    try {
        lastCheckTime = SipCore.now();
        if (callManager == null) return;
        String s = callManager.getStatusText(0);
        setStatus(s);
        if( core.callDuration > 0 )
        {
            // The duration is logged at most once every 10 seconds (10000 ms), and only when the
            // status text is exactly "Call Finished"; other statuses do not update
            // lastDurationLogTime.
            if( lastDurationLogTime==0 || SipCore.now()-lastDurationLogTime>10000 ){
                if (s.equals("Call Finished")) {
                    lastDurationLogTime = SipCore.now();
                    log(1,"EVENT,Call duration: " + SipCore.formatDuration(core.callDuration));
                }
            }
        }
    } catch ( Throwable ex ) {
    }
}


/**
 * Checks that transfer is allowed and licensed, finds the call on defaultLine, then passes the
 * trimmed target text to transferCall with line -1. Any failed check returns false before
 * transferState or transferTarget are changed.
 */
private boolean transferCall(){
    try{
        // The attempt time is recorded before any check, so even refused transfers update
        // lastTransferTime.
        core.lastTransferTime=  SipCore.now();
        if( callManager==null )
        {
            return false;
        }

        if( core.transferAllowed==0 )
        {
            // transfer is disabled
            log(1,"Transfer not allowed");
            return false;
        }
        if( SipCore.transferLicense <= 0 )
        {
            // the whole transfer feature is disabled
            log(1,"EVENT,Transfer not allowed");
            return false;
        }

        core.transferState=  0;
        // The second argument is the inverse of searchAllLines, so the search goes beyond
        // defaultLine only when searchAllLines is true.
        CallSession ep = callManager.findEndpoint(defaultLine, !core.searchAllLines);
        if( ep==null )
        {
            // no call in progress
            if( !SipCore.quietErrors && core.logLevel>0 )
            {
                log(1,"ERROR,No call in progress");
            }
            else
            {
                if( core.logLevel >= 5 )log(1,"ERROR,No call in progress 640");
            }
            return false;
        }

        // the transfer target must be set
        if( codecName==null || codecName.trim().length()<=0 )
        {
            log(1,"Transfer aborted");
            return false;
        }

        codecName=codecName.trim();
        core.transferTarget = codecName;
        return transferCall(-1,codecName);

    }catch(Throwable e){core.logException(1,"phone.transf",e);}
    return false;
}

    /**
     * Returns a system property trimmed and followed by one space, or "- " when it is missing or
     * empty; for example, "  abc " becomes "abc ". Any Throwable from the lookup gives " -"
     * instead.
     */
    private static String getSystemProperty(String key) {
        try {
            String v = System.getProperty(key);
            if( v != null && v.length() > 0 ) v = v.trim();
            if( v == null || v.length() <= 0 )
                v = "-";
            return v + " ";
        } catch (Throwable e) {
            return " -";
        }
    }

/**
 * Writes an environment report to the log only when core exists and the log level is 3 or more;
 * errors while building it are ignored.
 */
public final void logEnvironment()
{
    try
    {
        if( core==null || core.logLevel<3 )return;
        log(3,"EVENT,environment: \r\n "+buildSystemReport());
    }catch(Throwable e){}
}

/*
 * Assembles a tab-indented, CRLF-separated diagnostic report from a SipCore instance and the
 * Android context. It covers the app build, library flavour flags, OS and JVM properties, paths,
 * network identity and battery-optimization status. Most values come from static SipCore flags and
 * live core getters. If core has not been set, the report is an empty string.
 */


	
	//builds a multi-line diagnostic summary of the app and its environment
	private String buildSystemReport()
	{
		String st ="";
		// The catch at the end swallows any Throwable, so a failure part-way returns whatever text
		// was built up to that point.
		try {
			if(core==null) return "";
			st += "	app version: "+core.appVersion+" "+ SipCore.appVersionDetail+"\r\n";
			st += "	branch: "+SipCore.numToString(SipCore.branchId)+" "+ SipCore.branchName+" "+ SipCore.branchInfo+"\r\n";
			st += "	device: "+ Build.PRODUCT+"\r\n";
			st += "	api: "+SipCore.numToString(core.apiLevel)+"\r\n";

			String tmp ="";
			if(SipCore.isSdk) tmp+= "sdk ";
			if(SipCore.isJvoip) tmp+= "jvoip ";
			if(SipCore.isWeb) tmp+= "web ";
			if(SipCore.isDesktop) tmp+= "desktop ";
			if(SipCore.isWinSdk) tmp+= "winsdk ";
			// Always appended, whatever the flags say, so libconfig never comes out empty.
			tmp+= "android ";
			if(SipCore.isAndroidApp) tmp+= "android_app ";
			if(SipCore.isAndroidSdk) tmp+= "android_sdk ";
			if(SipCore.isService) tmp+= "service ";
			if(SipCore.isLinMacService) tmp+= "linmacservice ";
			st += "	libconfig: "+tmp+"\r\n";

			// CRLFs are replaced with spaces so a multi-line command line stays on one report
			// line.
			if(commandLine.length()>0)st += "	commandline "+ core.replaceString(commandLine, "\r\n", " ") +"\r\n";

			st += "	sysenv process: cmd: "+SipCore.boolToString(SipCore.isCmd)+", headless: "+SipCore.boolToString(SipCore.isHeadless)+", gui: "+SipCore.boolToString(SipCore.isGui)+", standalone: "+SipCore.boolToString(started)+"\r\n";
			st += "	sysenv OS: name: "+ getSystemProperty("os.name")+ ", arch: "+getSystemProperty("os.arch")+", vers: "+getSystemProperty("os.version")+", patch: "+getSystemProperty("sun.os.patch.level")+", type: x"+ getSystemProperty("sun.arch.data.model")+"\r\n";
			// The debug text is loaded from config only while it is empty and is then cached on
			// core, so later reports skip the lookup.
			if(core.cpuSpeedDebugText.length()<=0) core.cpuSpeedDebugText = core.getConfigString("cpuspeeddbgtxt", "", true);
			st += "	sysenv CPU: "+ getSystemProperty("sun.cpu.endian")+ getSystemProperty("sun.cpu.isalist")+  " cpuspeed: "+SipCore.numToString(core.getCpuSpeed(true))+" (meassured: " +SipCore.numToString(SipCore.measuredCpuSpeed) + " "+ SipCore.numToString(SipCore.measuredCpuSpeedAlt)+")"+ " cores: "+SipCore.numToString( core.getCpuCoreCount() )
					+" dbg: "+ core.cpuSpeedDebugText
					+"\r\n";
			st += "	sysenv brand: " + Build.BRAND +" device: " + Build.PRODUCT + " model: "+Build.MODEL
					+" api: "+Build.VERSION.SDK_INT +" platform: "+Build.VERSION.RELEASE
					+ "\r\n";
			st += "	sysenv JVM: "+ getSystemProperty("java.vendor")+ getSystemProperty("java.runtime.name")+ getSystemProperty("java.version")+"\r\n";
			String pcname = core.getEnvVariable("COMPUTERNAME");
			InetAddress addr = null;
			// A failed local-host lookup is ignored, and pcname keeps just the environment value.
			try{ addr = InetAddress.getLocalHost(); if(addr!=null) pcname += " "+addr.getHostName(); }catch(Throwable ex){}
			// A null pcname yields a single space, and a value such as "PC1" yields " PC1 ".
			st += "	sysenv USR: "+ getSystemProperty("user.country")+ getSystemProperty("user.language")+ getSystemProperty("user.timezone")
					+ getSystemProperty("user.name")+(pcname==null?" ":pcname.length()>0?" "+pcname+" ":" ")
					+getSystemProperty("user.dir")+"\r\n";
			st += "	sysenv path: "+SipCore.formatPath(core.appPath)
					+ ", datapath: "+SipCore.formatPath(core.dataPath)
					+ ", configfile: " +core.configFile
					+ ", logfile: "+ core.dataPath+SipCore.logFileName
					+ ", ext: "+ core.getExternalPath()
					+ ", alt: "+core.altPath
					+ ", from: "+SipCore.numToString(core.pathSource)+" "+ core.pathSourceInfo
					+"\r\n";
			st += "	domain: "+ core.getDomain("", false)+ ", host: "+ core.getHost()+ ", url: "+ core.getUrl(false )+ ", lib: "+ core.getLibInfo()+"\r\n";
			st += "	sysenv charsrt: "+Charset.defaultCharset()+"\r\n";
			// Printed only at log level 5 or above when external sync text exists. The random
			// number tells repeated timesync lines apart.
			if(core.logLevel>=5 && core.externalTimeSync.length()>0){ st += "	timesync "+core.randomInt(1, 999999)+": java: "+ SipCore.getJavaTime() + " extern: "+core.externalTimeSync+"\r\n"; }
			
			st += "	deviceid: "+core.getDeviceId()+"\r\n";

            // The whitelist query needs API 23. The PowerManager is fetched once and cached on
            // core, and the line is skipped if context is null.
            if(core.apiLevel>=23){
                if(core.powerManager==null) core.powerManager = (PowerManager)core.getSystemService(Context.POWER_SERVICE);
                if(core.powerManager!=null && context!=null) st += "	whitelisted: "+SipCore.boolToString(core.powerManager.isIgnoringBatteryOptimizations(context.getPackageName()))+"\r\n";
            }

		} catch (Throwable e) { }
		return st;
	}

/*
 * Consumes one-shot request flags on a periodic tick: other code sets a flag or queue entry on
 * PhoneApi or its SipCore, and processTimerTick clears it before running the matching action, so
 * each request is served once per setting. A tick walks a fixed order: stack start or interval
 * restart, the after-start sequence, pause, ring start/stop, reinvites, delayed register,
 * voicemail checks, quality sampling, statistics logging, queued async work, the pending call
 * queue, video switching, start/stop commands, voicemail notices, and finally timed recovery steps
 * that run only when nothing earlier did work. Most state is shared with core and callManager, so
 * both must be set before ticks do anything. The step counter and setStage record progress, so a
 * caught exception is logged with the step it happened in.
 */

  // Periodic timer tick: handles pending start-up steps, ringing, reinvites,
  // statistics logging and queued call commands. Returns true if any work was done.
  final boolean processTimerTick()
  {
  // Progress marker written before each section so the outer catch can report where the tick
  // failed.
  int step=0;
  // Result of the tick; true once any section did work, which also suppresses the recovery steps
  // near the end.
  boolean delayed = false;
	try
	{
        step=1;
        setStage(101);
        if (core==null) return delayed;
        step=2;
        // A core that is not ready ends the tick through exitEx and none of the later sections
        // run.
        if(!core.isReady())
        {
          exitEx();
          return delayed;
        }
	    if(!closed)  { closed=true; log(5, "EVENT, first tick "+(audioOpenRequested?"yes":"no")); }

        step=3;
        // An explicit start request wins; the interval restart is only checked when no start
        // request is pending.
        if(apiStarted)
        {
            step=4;
            apiStarted=false;
            setStage(109);
            initAndStart(10);
            delayed = true;
        }
        else
        if(core.registerInterval>2 && SipCore.now()-core.lastRegisterTime>=core.registerInterval*1000) {
            step=5;
            apiStarted=false;
            setStage(113);
            initAndStart(11);
            delayed = true;
        }

        step=6;
		if(autoRegister)
		{
            step=7;
            autoRegister=false;
            setStage(1091);
            // sip stack started: run the after-start steps; stops early once the module reaches status 6
            stackStarted:
            {
                try
                {
                    log(5,"EVENT,on sip stack started");
                    // Raises the module status to at least 4 and never lowers it.
                    if(moduleStatus<4) moduleStatus=4;
                    if(this.audioSource==1)
                    {
                        if (!core.stopping && core.registerInterval>0 && core.delayCount<=0){
                            // Moves the register state from 1 to 2 before connecting, so the
                            // delayed register further down sees it as done and does not connect a
                            // second time.
                            this.audioSource=2;
                            core.registerState = this.audioSource;
                            log(5,"EVENT,afterstart register");
                            connect();
                            if (moduleStatus>=6) break stackStarted;
                            if (autoAnswer) core.delay(1000);
                            else if(core.stackLevel<2 && (autoAnswer || (core.stackLevel>3 && !checkPending))) core.delay(50);
                            else SipCore.sleep(1);
                        }
                    }
                    if(natKeepAlivePending && callManager!=null && !core.stopping)
                    {
                        natKeepAlivePending = false;
                        log(5,"EVENT,afterstart natkeepalive b");
                        sendNatKeepAlive("");
                        if (moduleStatus>=6) break stackStarted;
                        if (this.audioSource>0 || (autoAnswer || apiReady) || core.stackLevel>1) core.delay(250);
                        else SipCore.sleep(1);
                    }

                    if(this.apiReady && callManager!=null && !core.stopping)
                    {
                        this.apiReady=false;
                        log(5,"EVENT,afterstart capabilityrequest");
                        requestCapabilities("","");
                        if (moduleStatus>=6) break stackStarted;
                        SipCore.sleep(10);
                    }

                    // checkPending latches the voicemail check so it runs once; the same latch
                    // guards the second check further down.
                    if(callManager!=null && core.stackLevel>3 && !checkPending && !core.stopping && !SipCore.isSuspended() && core.delayCount<=0)
                    {
                        checkPending=true;
                        log(5,"EVENT,afterstart voicemailcheck");
                        checkVoicemail(-1);
                        if (moduleStatus>=6) break stackStarted;
                        SipCore.sleep(10);
                    }
                    if(callManager!=null && this.autoAnswer && core.delayCount<=0 && (callManager==null || !callManager.isBusy()))
                    {
                        this.autoAnswer=false;
                        log(5,"EVENT,afterstart autocall");
                        this.log(3,"EVENT,start auto call");
                        try
                        {
                          // Guards against a second auto call within one second; a negative
                          // difference, as after a clock change, is treated as long ago. Example:
                          // a call 400 ms ago only logs a warning, one 1500 ms ago starts a new
                          // call.
                          if(lastAutoCallTime!=0 && SipCore.now()-lastAutoCallTime<1000 && SipCore.now()-lastAutoCallTime>=0)
                          {
                            if (core.logLevel>=3) this.log(3,"WARNING,Operation already in progress");
                          }
                          else
                          {
                                core.callStartTime=SipCore.now();
                                lastAutoCallTime=SipCore.now();
                                // Setting stopRing means any ring request pending on the next tick
                                // is dropped and the stop branch runs instead.
                                core.stopRing=true;
                                // A default code is filled in only when none is set; it later
                                // reaches stopRingtone as 1000 plus this value.
                                if (core.ringCode<=0) core.ringCode=362;
                                startCall();
                                // Stamped again after startCall so the one-second guard counts
                                // from when the call start finished.
                                lastAutoCallTime=SipCore.now();
                          }
                        }
                        catch (Throwable ex) { core.logException(1, "phone.callorhangup", ex); }
                    }

                    // Marks the after-start sequence as done; the delayed register and both later
                    // voicemail checks wait for this flag.
                    apiStarted2 = true;
                    // BEGIN show info about up
                    if (core.proxyMode>1) setStatus("Proxy Initialized");
                    else
                    {
                        // On Android above API level 30 the status becomes "Ready" only while
                        // callManager is null; otherwise it is left as it was.
                        if (SipCore.isAndroid && SipCore.apiLevel>30)
                        {
                            if (callManager==null && (server.length()<=0 || label.length()<=0 && authUserName.length()<=0
                                    || password.length()<=0 && core.password.length()<=0)) setStatus("Ready");
                            else if (callManager==null) setStatus("Ready");
                        }
                        else setStatus("Initialized");
                    }
                    log(5, "EVENT,sip stack started event finished");
                    // END show info about up
                }
                catch (Throwable ex) { core.logException(1, "phone.SIPStackStarted", ex); }
            }
            delayed = true;
		}

        step=8;
        // Only cleared and logged here; no device is opened in this method.
        if (audioDeviceRequested)
        {
            step=9;
            setStage(116);
            log(5, "EVENT,opening audio device form");
            audioDeviceRequested=false;
        }

        step=10;
        if(pendingPause)
		{
            step=11;
            setStage(121);
            pendingPause=false;

			handlePause();
            delayed = true;
		}

        step=12;
        // While a call is speaking a ring request with ringBeepMode below 2 is not rung; with mode
        // 1 and request 1 it becomes a 150 ms tone on the music stream at volume 90, and in all
        // cases the request is cleared so the ring block below is skipped.
        if (core.ringRequest!=0 && core.ringBeepMode<2 && core.isSpeaking())
        {
            step=13;
            log(5, "EVENT,play beep or nothing for ring while call in speaking state");
            if (core.ringBeepMode==1 && core.ringRequest==1 && !core.isSilent())
            {
                core.beeping=true;
                final ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 90);
                toneGenerator.startTone(44, 150);
                new Thread() { public void run() { SipCore.sleepMs(300); try { toneGenerator.release(); } catch (Throwable e) {} } }.start();
            }
            core.ringRequest = 0;
        }
        if (core.ringRequest!=0)
		{
            step=14;
            setStage(102);
                // The request and its code are taken and cleared first, so a request is handled at
                // most once even if the ringtone call fails.
                int nRet = core.ringRequest;
                    core.ringRequest = 0;

                    // Rings when there is no block, the block has expired, or the block lies more
                    // than 20 s ahead. Example: now 100000 and block 110000 stays silent; block
                    // 130000 rings because now is below 110000.
                    if(!core.stopRing && (core.ringBlockUntil==0 || SipCore.now()> core.ringBlockUntil || SipCore.now() < core.ringBlockUntil-20000)) // ring only when no ring block is pending
                    {
                        int techcode = core.ringCode;
                        core.ringCode = 0;
                        setStage(103);
                        // The code is offset by 2000 for starting, so a ringCode of 5 is passed as
                        // 2005.
                        controlRingtone(nRet, 2000 + techcode);
                        delayed = true;
                        core.ringBlockUntil = 0;
                    }
                    else
                    {
                        if (core.stopRing) log(5, "EVENT,ignoring start ring because stopring already true "+ SipCore.intStr(core.ringCode));
                        core.ringCode = 0;
                    }
		}
		else
		if (core.stopRing)
		{
            step=15;
            setStage(104);
            core.stopRing = false;
                stopRingtone(1000 + core.ringCode);
                delayed = true;
                core.ringRequest = 0;
                core.ringCode = 0;
		}


        step=16;
        if(pendingReinvite)
        {
            step=17;
            setStage(105);
        	pendingReinvite=false;
            if (callManager!=null && callManager.calls!=null) {
                step=18;
                setStage(106);
                for (CallSession cb : (List<CallSession>) callManager.calls) {

                    // Only calls in states 7 to 16 are reinvited; when activeCall is set, only
                    // that call is, and its reinvite counter is reset.
                    if (cb != null && cb.state >= 7 && cb.state<17) {
                        if (activeCall==null || cb==activeCall)
                        {
                            cb.sendReinvite(true, false);
                            cb.reinviteCount = 0;
                            delayed = true;
                        }
                    }
                }
            }
            // The reinvite target is kept while a specific call is active and cleared otherwise.
            if (activeCall==null) core.reinviteTarget=0;
        }

        step=19;
        // Catches a register that the after-start sequence skipped, for example because delayCount
        // was still above zero, once callManager is not in state 2.
        if(this.audioSource==1 && apiStarted2 && callManager!=null && callManager.state!=2 && !core.stopping)
        {
        	  this.audioSource=2;
              core.registerState = this.audioSource;
        	  log(5,"EVENT,afterstart delayed register");
  			  connect();
        }

        step=20;

    	// The first check runs once per latch with stackLevel above 3; the second runs on each
    	// explicit request with any stackLevel above 0, even after the latch is set.
    	if (!checkPending && apiStarted2 && callManager!=null && core.stackLevel>3 && !core.stopping && !SipCore.isSuspended())
    	{
    		checkPending=true;
            core.voicemailCheckRequested=false;
    		log(5,"EVENT,voicemailcheck C");
            checkVoicemail(-1);
    	}
    	else
        if(core.voicemailCheckRequested && apiStarted2 && callManager!=null && core.stackLevel>0 && !core.stopping && !SipCore.isSuspended())
        {
        	checkPending=true;
            core.voicemailCheckRequested=false;
        	log(5,"EVENT,voicemailcheck D");
            checkVoicemail(-1);
        }

        // Samples only while speaking; a new sample needs the interval to have passed, or a forced
        // request with qualityCheckLevel above 3. The forced flag is cleared whether or not it was
        // the reason.
        if ((core.qualityCheckInterval>0 && core.qualityCheckLevel>0 && (lastAuthTime==0 || SipCore.now()-lastAuthTime>core.qualityCheckInterval || core.qualityCheckLevel>3 && core.qualityCheckForced)) && core.isSpeaking())
        {
            core.qualityCheckForced=false;

            lastAuthTime = SipCore.now();
            setStage(1071);
            getVadStats(false);
        }
        else if (core.qualityCheckLevel>0 && expiresAt!=0 && !core.isSpeaking())
        {
            expiresAt=0;
            nonceTime = 0;
            ringMode = 1;
            lastSeq = -1;
        }
        setStage(107);

        boolean callQualityMark = false;
        step=21;
        // Every 10 s with debug level above 4 and active calls, logs RTP counters as differences
        // from their base values and then moves the bases up. Example: rtpSent 1500 with base 1000
        // logs "sent: 500" and the base becomes 1500.
        if(core.debugLevel>4 && callManager!=null && (core.lastStatsTime==0 || SipCore.now()-core.lastStatsTime >10000) && callManager.hasActiveCalls(false))
        {
            step=22;
            setStage(108);
            core.lastStatsTime = SipCore.now();

            String s1 = "";
            if (SipCore.isVideoEnabled()) s1=", video sent: "+SipCore.str(core.videoSentPackets)+"/"+SipCore.str(core.videoSentBytes)+", video rec: "+SipCore.str(core.videoReceivedPackets)+"/"+SipCore.str(core.videoReceivedBytes);

            String s2 = ", transport: " + SipCore.intStr(core.getTransport()) + ", idle: " + SipCore.str(core.isIdle()) + ", speaking: " + SipCore.str(core.isSpeaking());
            log(5, "EVENT,rtp recorded: " + SipCore.str(core.rtpRecorded - core.rtpRecordedBase) + ", sent: " + SipCore.str(core.rtpSent - core.rtpSentBase) + ", received: " + SipCore.str(core.rtpReceived - core.rtpReceivedBase) + ", playback: " + SipCore.str(core.rtpPlayed - core.rtpPlayedBase) + s1 + s2 + " (last ~10 second statistics)");

            core.videoReceivedPackets=0;
            core.videoSentPackets=0;
            core.videoReceivedBytes=0;
            core.videoSentBytes=0;

            core.rtpPlayedBase = core.rtpPlayed;
            core.rtpSentBase = core.rtpSent;
            core.rtpReceivedBase = core.rtpReceived;
            core.rtpRecordedBase = core.rtpRecorded;
            callQualityMark = true;
        }
        else if (!connected && core.debugLevel>4 && callManager!=null && (core.lastStatsTime==0 || SipCore.now()-core.lastStatsTime >120000))
        {
            callQualityMark = true;
            core.lastStatsTime = SipCore.now();
        }
        step=23;
        // The device status line is written only when not connected; with active calls it follows
        // the RTP line in the same tick.
        if (callQualityMark && !connected)
        {
            step=24;
            core.refreshStats();
            setStage(16);

            String s1 = "";
            if (core.isIdle()) s1 = "in idle: yes,"; else s1 = "in idle: no,";
            int deviceIdleState = core.getDeviceIdleState();
            // Each tri-state value maps 1 to yes, 0 to no and anything else to unk.
            if(deviceIdleState==1) s1=s1+" devidlex: yes, "; else if(deviceIdleState==0) s1=s1+" devidlex: no, "; else s1=s1+" devidlex: unk, ";
            int interactiveState = core.getInteractiveState();
            if(interactiveState==1) s1=s1+" interactive: yes "; else if(interactiveState==0) s1=s1+" interactive: no "; else s1=s1+" interactive: unk ";
            s1 = s1 + "(" + SipCore.intStr(core.screenState) + "), ";
            if(core.isOnline(false)) s1 = s1 + " isonline: yes, "; else s1 = s1+" isonline: no, ";
            if (core.isRegistered()) s1 = s1 + " registered: yes "; else s1 = s1+" registered: no ";
            s1 = s1 + SipCore.intStr(core.getRegisterStatus()) + ", ";
            if(core.isSpeaking()) s1=s1+" speaking: yes, "; else s1=s1+" speaking: no, ";
            if(core.isCharging()) s1=s1+" charging: yes, "; else s1=s1+" charging: no, ";
            if(core.isWifiEnabled()) s1=s1+" wifienabled: yes, "; else s1=s1+" wifienabled: no, ";

            if(core.wifiLock!=null && core.wifiLock.isHeld()) s1=s1+" wifilock: yes, "; else s1=s1+" wifilock: no, ";
            if(core.backgroundLock!=null && core.backgroundLock.isHeld()) s1=s1+" backgroundlock: yes, "; else s1=s1+" backgroundlock: no, ";
            if(core.cpuLock!=null && core.cpuLock.isHeld()) s1=s1+" cpulock: yes, "; else s1=s1+" cpulock: no, ";
            if(core.proximityLock!=null && core.proximityLock.isHeld()) s1=s1+" proximitylock: yes, "; else s1=s1+" proximitylock: no, ";
            if(core.isAirplaneMode()) s1=s1+" AIRPLANEMODE!, ";
            if(core.getPowerSaveMode()==1) s1=s1+" POWERSAVING!, ";

            Runtime rt = Runtime.getRuntime();
            // Used heap is total minus free memory, converted to megabytes for the log.
            long usedMem = rt.totalMemory() - rt.freeMemory();

            // Reports the CPU sample at the current index together with the average.
            log(5, "EVENT, " + s1 + " mem: " + SipCore.str(SipCore.toMegabytes(usedMem)) + "-0MB, cpu: " + SipCore.str(core.cpuUsage[core.cpuUsageIndex]) + "%, avg: " + SipCore.str(core.getAverageCpu()) + "% ");
        }

        step=27;
        if(lastCodec.length()>0)
        {
            step=28; setStage(110);
            afterStart();
            // The value is copied and cleared before the call, so a value set again during
            // sendNatKeepAlive is kept for the next tick.
            String codecTmp = lastCodec;
        	lastCodec="";

            log(3,"EVENT,async API_NATKeepAlive");
			sendNatKeepAlive(codecTmp);
            delayed = true;
        }

        if(audioOpenRequested)
        {
            step=29; setStage(111);
            audioOpenRequested = false;
            registerAsync();
            delayed = true;
        }

        if(echoCancel)
        {
            step=30; setStage(112);
            echoCancel=false;
            delayed = true;
            // Replays the saved arguments from the fields startPlaySound set alongside echoCancel.
            playSound(audioMode, lastError2, callType, hasWinAudioError, hungUp, mediaUpdateFlag3, activeLine, lastMessage, autoOpen);
        }

        if(autoDial)
        {
            step=31; setStage(114);
            autoDial=false;
            setCredentialsIntern();
            delayed = true;
        }

        step=32;
        if(pendingCalls!=null && pendingCalls.size()>0)
		{
			try
			{
                step=300;
                // Producers must add entries under the same lock, or entries could be lost when
                // the list is cleared below.
                synchronized(pendingCalls)
                {
                    step=301; setStage(115);
                    step=302;
                    Iterator iter = pendingCalls.iterator();
                    step=303;
                    while (iter.hasNext())
                    {
                            step=304;
                            EndpointInfo pc = (EndpointInfo) iter.next();
                            step=305;
                            if (pc==null)
                            {
                                step=306;
                                // Null entries are dropped and skipped.
                                iter.remove();
                                continue;
                            }
                            step=307;
                            String address = pc.address;
                            int localPort = pc.remotePort;
                            int code = pc.localPort;
                            int localFileLength = SipCore.toInt(pc.label,-1);
                            int techcode =  SipCore.toInt(pc.code,-1);
                            long tTime =  pc.timestamp;
                            // Marks the entry as consumed, so an entry whose code is -99 or whose
                            // address is empty is skipped by the check below.
                            pc.localPort=-99;
                            pc.address="";

                            if(code!=-99 && address.length()>0) {
                                step = 308;
                                // Two marker addresses select adding or stopping video; any other
                                // address starts a call to it.
                                if (address.equals("_ADDVIDEO_")) {
                                    addVideoNow(localPort, code, techcode);
                                } else if (address.equals("_STOPVIDEO_")) {
                                    stopVideoNow(localPort, techcode);
                                } else {
                                    startCallNow(localPort, address, code, localFileLength, techcode);
                                }
                                delayed = true;
                            }

                            step=310;
                            // Late commands are still run but reported: over 10 s as a warning,
                            // over 30 s as an error. Example: an entry queued 12 s ago logs "12
                            // delay" as a warning.
                            if (SipCore.now()-tTime>10000)
                            {
                                if (SipCore.now()-tTime>30000) {
                                    if (core.debugLevel>1) log(2, "ERROR,exec call command with " +SipCore.str((SipCore.now()-tTime)/1000)+ " delay");
                                }
                                else
                                {
                                    if (core.debugLevel>2) log(3, "WARNING,exec call command with " +SipCore.str((SipCore.now()-tTime)/1000)+ " delay");
                                }
                            }
                    }
                    // All entries are removed after the pass; if clearing fails, or any entry
                    // throws, the whole queue is dropped to null and remaining commands are lost.
                    try { pendingCalls.clear(); }
                    catch(Throwable ex)  {pendingCalls=null;}
                    step=311;
                }
   			}
			catch(Throwable ex) { core.logException(2, "CheckCallQueue (" +SipCore.intStr(step)+")", ex); pendingCalls=null;}
		}


        step=40;
        // Any value above -5 is an event; it is reset to -9 before switchVideoNow so it runs once.
        if(lastEvent>-5){
            step=44;
            setStage(119);
            int eventcode=lastEvent;
            lastEvent=-9;
            switchVideoNow(eventcode);
            delayed = true;
        }

        if(core.pendingCommand>0)
        {
            step=45;
            setStage(120);
            // 1 runs the start command and 2 the stop command; any other positive value is cleared
            // without action.
            int ringAction= core.pendingCommand;
            core.pendingCommand =0;
            if(ringAction==1) { core.handleStartCommand(); delayed = true; }
            else
            if(ringAction==2) { core.handleStopCommand(); delayed = true; }
        }
        if(core.stackLevel>0)
        {
            step=46;
            setStage(122);
            // A default voicemail number is filled in only when none is set and core reports a
            // default.
            if (SipCore.voicemailNumber.length()<=0 && core.hasDefaultVoicemail()) SipCore.voicemailNumber = "5001";
            if(core.newVoicemailCount!=0 && SipCore.voicemailNumber.length()>0)
            {
                step=47;
                // A count of -1 means new messages exist but their number is unknown.
                String text = core.newVoicemailCount==-1 ? "You have new voicemail messages" : "You have "+SipCore.intStr(core.newVoicemailCount)+" new voicemail messages";
                // Example: a notice shown 30 minutes ago suppresses this one; after 61 minutes it
                // is shown and logged again.
                if(lastMessageTime==0 || SipCore.now()-lastMessageTime>3600*1000) // max display last message every hour
                {
                    lastMessageTime=SipCore.now();
                    core.showNotification(text,0);
                    core.writeLog("EVENT,"+text,false);
                }
            }
        }

        step=48;
        // The recovery steps below run only on a tick where no earlier section did work, and each
        // one sets delayed or leaves it so at most one runs per quiet tick, except the activity
        // reset.
        if (!delayed)
		if (lastActivity2!=0 && (SipCore.now()-lastActivity2 > 3000 || SipCore.now()-lastActivity2 < 0)) {
            step=49;
            setStage(123);
            lastActivity2=0;
            resetStack(1);
            lastActivity2 = 0;
		}

        if (!delayed)
        if (core.pendingRequestTime!=0 && core.pendingRequestCount>0 && (SipCore.now()- core.pendingRequestTime > 20000 || SipCore.now()- core.pendingRequestTime<0)) {
        	delayed = true;
            step=50;
        	core.pendingRequestTime =0;
        	core.sendPendingRequest("");
        }

        if (!delayed)
        if (core.pendingUpdateTime!=0 && SipCore.updateMode!=0 && (SipCore.now()- core.pendingUpdateTime > 20000 || SipCore.now()- core.pendingUpdateTime <0)) {
        	delayed = true;
            step=51;
        	core.pendingUpdateTime =0;
        	core.sendPendingUpdate();
        }

        step=52;
        if(apiCallCount==1)
        {
            step=53;
            apiCallCount=2;
            apiCallCount=4;
        }

        if (!delayed)
        if (startTime!=0 && SipCore.now()- startTime > 6000) {
            step=54;
            setStage(124);
        	startTime =0;
            resetStack(0);
            delayed = true;
        }
	}
	catch(Throwable e)
	{
        // The step value tells which section threw; later sections of that tick are skipped.
        core.logException(1, "timerb 1 "+SipCore.intStr(step), e );
	}

	// Kept in a separate try so the log reset still runs when the main part of the tick threw.
	try
	{
        // A nonempty logFile is a reset request: the name is cleared, the log is marked closed and
        // the reset time is stamped.
        if (logFile.length()>0) {
            setStage(125);
            logFile = "";
            try {
                logOpen = false;
                logResetTime = SipCore.now();
            } catch (Throwable e) {}
		}
	}
	catch(Throwable e)
	{
        core.logException(1, "timerb 3 "+SipCore.intStr(step), e);
	}

    // True when any section did work this tick, including ticks that ended in a caught exception
    // after work was done.
    return delayed;
  }

  // Records the current processing stage and when it was entered, for diagnostics.
  final void setStage(int stage){
      // Stage codes are plain numbers set by processTimerTick at each section, so stage and
      // stageTime show the last section entered and when.
      this.stage = stage;
      stageTime = SipCore.now();
  }

/*
 * Turns a video mode number into receive and share size and frame-rate settings on a shared
 * SipCore, and enables, disables or ranks its video codecs by matching substrings in a codec list.
 * Both codec methods keep levels in the core's codec fields, where 0 means disabled, 2 means
 * allowed and 3 means preferred. Calling requireCodecs before prioritizeCodecs keeps a codec that
 * is in both lists at level 3. Calling them in the other order zeroes any preferred codec that is
 * not in the required list.
 */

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

/*
 * Turns a codec list string into per-codec priority levels on a shared SipCore object, and adjusts
 * a few related static SipCore settings. setCodec first rewrites the list into comma-wrapped
 * numeric tokens. It then either keeps levels already set by use_xxx parameters, or rebuilds them:
 * every level is zeroed, a table keyed by network type and CPU speed fills in defaults, and an
 * explicit list sets each codec to 2 or 3 if listed and 1 if not. A preferred codec, a narrowband
 * limit, G.729 limits and SipCore.force* overrides are then applied in that order, so later steps
 * win. The boolean result tells whether the list was empty or automatic.
 */

/**
 * Holds the SipCore whose codec fields setCodec rewrites, and the audioCodec string that setCodec
 * reads and may rewrite.
 */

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

/*
 * Turns one preferred-codec string into the integer codec priority fields on a SipCore instance.
 * setPrefCodec normalises the string and falls back to SipCore.defaultPrefCodec when it is blank.
 * It then caps every priority at 2 and lifts the chosen codec to 3. After that it clamps the Wb,
 * Uwb, Swb and G.722.1 fields to 1 when the core reports narrowband only, and zeroes G.729 unless
 * SipCore.g729Allowed is positive. Last, any non-negative static preference on SipCore overwrites
 * what that first pass computed.
 */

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

/*
 * Gives the SIP stack's API layer two jobs: shutting the stack down, and feeding audio into
 * buffers that are played toward the remote side. stop() tears the stack down in a fixed order. It
 * flags the core, tears down the core, the call manager and the audio, resets the stack,
 * unregisters, waits, and finally drops the static SipCore references and the core itself. For
 * audio, streamSound reads an InputStream in chunks and hands each chunk to playSoundBuff.
 * playSoundBuff may decode the chunk, may copy it into a debug capture that saveDebugStream writes
 * to a WAV file, and then appends it to a line's StreamHandle buffer or to the core's global
 * buffer under core.playLock. startPlaySound only stages parameters in fields for a later playback
 * step.
 */
    int activeCid = 0;
    /**
     * Created lazily on the first chunk that playSoundBuff decodes and reused for all later
     * chunks.
     */
    TimerTask audioCodec2 = null;
    /**
     * Shuts the stack down; mode sets how much waiting and unregistering happens. Mode 0 or below
     * unregisters with 1 and waits longest, mode 1 unregisters with -1 and waits less, and mode 2
     * or above skips unregistering and most waits. Every step is wrapped in its own try, so one
     * failing part never prevents the rest of the teardown.
     */
    public final void stop (int mode) {
        try {
            // Records how far the teardown got, so each error log names the failing step.
            int stage = 0;
            try {
                stage = 1;
                // Blocks re-entry: a second call, or a call after shutdown finished, returns
                // without doing anything.
                if ( (moduleStatus >= 9) ) {
                    return;
                }
                if ( (core != null) ) {
                    if ( (core.logLevel >= 5) ) {
                        log(5, ("EVENT, DoStop " + SipCore.intToStr(mode)));
                    }
                    // The STOP command is queued before any flags change, so the core receives it
                    // while it is still running.
                    core.queueCommand(("STOP," + "api"), false);
                }
                if ( (moduleStatus < 9) ) {
                    moduleStatus = 9;
                }
                resetRequested = true;
                apiBusy = false;
                // The list is set to null even when clear() throws, because that exception is
                // swallowed.
                if ( (pendingCalls != null) ) {
                    try {
                        pendingCalls.clear();
                    } catch ( Throwable e ) {
                    }
                    pendingCalls = null;
                }
                if ( (core != null) ) {
                    stage = 2;
                    // The stop flags are set before the teardown calls below, so anything in the
                    // core that polls them sees the stop while teardown is under way.
                    core.stopRequested = true;
                    core.shutdownRequested = true;
                    core.statusTime = 0L;
                    try {
                        if ( (core.logLevel >= 3) ) {
                            log(3, ("EVENT,Applet stop " + SipCore.intToStr(mode)));
                        }
                        core.setRunning(false ,84555 ,false);
                        core.shutdown();
                        core.setEnabled(false);
                        core.resetState(false ,false ,false);
                        core.destroyStack(false ,("stack" + "destroy" + 0));
                        // counts stops that did not end cleanly, within 0..10
                        if ( (core.stoppedCleanly) ) {
                            if ( (core.failCounter > 0) ) {
                                core.failCounter--;
                            }
                        } else {
                            // The counter is capped at 10; for example, an unclean stop with
                            // failCounter already at 10 leaves it at 10.
                            if ( (core.failCounter < 10) ) {
                                core.failCounter++;
                            }
                        }
                    } catch ( Throwable e ) {
                        if ( (core != null) ) {
                            core.logError(2, ("phone" + "." + "destroy" + 0), e);
                        }
                    }
                }
                stage = 3;
                try {
                    // Two status notifications are sent. unregisterDone is reset between them so
                    // that the unregistration wait further down sees false until the call manager
                    // reports completion again.
                    if ( (callManager != null) ) {
                        stage = 4;
                        callManager.notifyStatus(4, null, -2, ("sipstack" + "terminate"), "");
                        callManager.unregisterDone = false;
                        callManager.notifyStatus(16, null, -2, "", ("s" + "top"));
                    }
                } catch ( Throwable e ) {
                    if ( (core != null) ) {
                        core.logError(2, ("phone" + "." + "destroy001"), e);
                    }
                }
                try {
                    // audioState is reset even when there is no sink to close.
                    audioState = 0;
                    if ( (audioSink != null) ) {
                        audioSink.terminate();
                        audioSink = null;
                    }
                } catch ( Throwable e ) {
                    if ( (core != null) ) {
                        core.logError(2, ("phone" + "." + "destroy" + 433), e);
                    }
                }
                controlRingtone(0, 17);
                try {
                    stage = 4;
                    playSound(0, "", 0, false, false, false, -1, "", false);
                    // Each SOCKS property is first set to an empty string and then to null, each
                    // in its own try, so one failure does not skip the others; the usage count is
                    // then cleared.
                    if ( (core.socksProxyUsed > 0) ) {
                        stage = 5;
                        try {
                            SipCore.setSystemProperty("socksProxyHost", "");
                        } catch ( Throwable e ) {
                        }
                        try {
                            SipCore.setSystemProperty("socksProxyPort", "");
                        } catch ( Throwable e ) {
                        }
                        try {
                            SipCore.setSystemProperty("socksProxyHost", null);
                        } catch ( Throwable e ) {
                        }
                        try {
                            SipCore.setSystemProperty("socksProxyPort", null);
                        } catch ( Throwable e ) {
                        }
                        core.socksProxyUsed = 0;
                    }
                    stage = 6;
                    core.closeSockets();
                    stage = 7;
                } catch ( Throwable e ) {
                    core.logError(2, ("phone" + "." + "destroy" + 429 + " (" + SipCore.intToStr(stage) + ")"), e);
                }
                stage = 8;
                // This sequence runs in one try: unregister all through the call manager, reset
                // the stack, unregister according to mode, then release resources. A failure skips
                // the remaining steps and logs the stage reached.
                try {
                    stage = 8001;
                    if ( (callManager != null) ) {
                        stage = 8002;
                        callManager.unregisterAll();
                    }
                    stage = 9;
                    resetStack(1);
                    if ( (mode < 2) ) {
                        stage = 10;
                        if ( (mode == 0) ) {
                            unregister(1);
                        } else {
                            unregister(-1);
                        }
                    }
                    stage = 8003;
                    core.releaseResources();
                } catch ( Throwable e ) {
                    core.logError(2, ("phone" + "." + "destroy" + 643 + " (" + SipCore.intToStr(stage) + ")"), e);
                }
                // Gives any remaining lines time to settle: 180 ms for mode 0 or below, 90 ms for
                // mode 1, 1 ms otherwise.
                if ( ((callManager != null) && (callManager.lines != null)) ) {
                    if ( (callManager.lines.size() > 0) ) {
                        try {
                            if ( (mode <= 0) ) {
                                SipCore.sleep(180L);
                            } else if ( (mode == 1) ) {
                                SipCore.sleep(90L);
                            } else {
                                SipCore.sleep(1L);
                            }
                        } catch ( Throwable e ) {
                        }
                    }
                }
                stage = 11;
                // Gives the unregistration time to go out, but only for modes below 2 and only
                // while the core is registered or has a registration time.
                if ( (mode < 2) ) {
                    try {
                        stage = 12;
                        SipCore.sleep(1L);
                        if ( (core.registered || (core.registerTime != 0L && core.unregisterOnStop)) ) {
                            if ( (mode <= 0) ) {
                                SipCore.sleep(10L);
                            } else {
                                SipCore.sleep(5L);
                            }
                        }
                        // A bounded wait for unregistration, taken only in mode 0 or below, when a
                        // timeout is configured, unregisterOnStop is set, and the call manager has
                        // not yet reported completion.
                        if ( ((mode <= 0) && (core.unregisterTimeout > 0L) && (core.unregisterOnStop) && (core.registerTime != 0L) && (callManager != null) && (!callManager.unregisterDone)) ) {
                            if ( (mode <= 0) ) {
                                SipCore.sleep(10L);
                            } else {
                                SipCore.sleep(5L);
                            }
                            // waits for the unregistration to finish, up to the configured timeout
                            for ( int k = 0; k < core.unregisterTimeout / 20L; k++ ) {
                                if ( (mode <= 0) ) {
                                    SipCore.sleep(10L);
                                } else {
                                    SipCore.sleep(2L);
                                }
                                if ( ((callManager == null) || (callManager.unregisterDone)) ) {
                                    break;
                                }
                            }
                        }
                        if ( (core.registered || (core.registerTime != 0L)) ) {
                            if ( (mode <= 0) ) {
                                SipCore.sleep(20L);
                            } else {
                                SipCore.sleep(5L);
                            }
                        }
                    } catch ( Throwable e ) {
                        if ( (core != null) ) {
                            core.logError(2, ("API_StopInner2" + ' ' + '(' + SipCore.intToStr(stage) + ')'), e);
                        }
                    }
                }
                try {
                    if ( (callManager != null) ) {
                        stage = 13;
                        // The stop flags are set on the call manager's own core as well as on the
                        // manager, then the manager is stopped unless it already reports stopped,
                        // and the stack is reset a second time.
                        callManager.stopRequested = true;
                        callManager.core.shutdownRequested = true;
                        callManager.core.stopRequested = true;
                        if ( (!callManager.stopped) ) {
                            callManager.stop();
                        }
                        resetStack(1);
                    }
                } catch ( Throwable e ) {
                    if ( (core != null) ) {
                        core.logError(2, ("API_StopInner2"), e);
                    }
                }
                unloadCachedAudioDevices();
                try {
                    // Stored credentials are wiped only when apiBusy2 is false, persistence is
                    // off, and cleanupMode is positive.
                    if ( !apiBusy2 && !SipCore.persistCredentials && (core.cleanupMode > 0) ) {
                        cleanCredentials();
                    }
                    callManager = null;
                    enabled3 = false;
                    checking = false;
                    stage = 14;
                    // Status 10 marks the teardown of the call manager and API state as complete.
                    if ( (moduleStatus < 10) ) {
                        moduleStatus = 10;
                    }
                } catch ( Throwable e ) {
                }
                try {
                    if ( ((core != null) && (core.outputBuffer != null)) ) {
                        try {
                            // Java throws IllegalMonitorStateException from notifyAll unless the
                            // caller holds that object's monitor. In that case the catch branch
                            // appends a close marker to outputBuffer under its lock instead.
                            core.outputBuffer.notifyAll();
                        } catch ( Throwable e ) {
                            synchronized ( core.outputBuffer ) {
                                core.outputBuffer.append("CLOSEDATA98222\r\n");
                            }
                        }
                    }
                } catch ( Throwable e ) {
                }
                try {
                    if ( ((core != null) && (core.monitor != null)) ) {
                        core.monitor.stop();
                        core.monitor = null;
                    }
                } catch ( Throwable e ) {
                }
                // A final delay for registered stacks: for example, a stopDelay of 600 gives 200
                // ms in mode 0 or below and 100 ms in mode 1.
                if ( ((mode < 2) && (core.stopDelay > 0) && ((core.registerTime != 0L && core.unregisterOnStop) || core.registered)) ) {
                    stage = 15;
                    if ( (mode <= 0) ) {
                        SipCore.sleep(((long) (core.stopDelay / 3)));
                    } else {
                        SipCore.sleep(((long) (core.stopDelay / 6)));
                    }
                }
                SipCore.stackStopped = true;
                boolean sleep = false;
                if ( (core != null) ) {
                    try {
                        // This is decided before the static references are cleared, because it
                        // reads core state that the later cleanup does not touch.
                        if ( ((mode < 2) && (moduleStatus < 11) && ((core.registerTime != 0L && core.unregisterOnStop) || core.registered)) ) {
                            sleep = true;
                        }
                        stage = 16;
                        log(5, ("EVENT, common " + "destroying"));
                        // temp, c and core2 all refer to the same core object.
                        SipCore temp = core;
                        SipCore c = core;
                        SipCore core2 = temp;
                        try {
                            // Each static instance field is cleared only when it points at this
                            // core, so a different active core is left untouched.
                            if ( (c == null) || (SipCore.activeInstance == c) ) {
                                SipCore.activeInstance = null;
                            }
                            if ( (c == null) || (SipCore.lastInstance == c) ) {
                                SipCore.lastInstance = null;
                            }
                            // Only when this core was the shared instance does it also lose its
                            // worker, audio device, audio session and pending SIP messages. The
                            // worker is flagged to stop rather than joined.
                            if ( (c == null) || (SipCore.sharedInstance == c) ) {
                                SipCore.sharedInstance = null;
                                if ( (core2.worker != null) ) {
                                    StackWorker sh = core2.worker;
                                    try {
                                        sh.stopRequested = true;
                                    } catch ( Throwable e ) {
                                    }
                                    core2.worker = null;
                                }
                                if ( (core2.audioDevice != null) ) {
                                    core2.audioDevice.release();
                                    core2.audioDevice = null;
                                    core2.audioDeviceOpen = false;
                                }
                                if ( (core2.audioSession != null) ) {
                                    core2.audioSession = null;
                                }
                                core2.pendingResponse = null;
                                core2.pendingRequest = null;
                                core2.pendingPacket = null;
                            }
                        } catch ( Throwable e ) {
                        }
                    } catch ( Throwable e ) {
                    }
                }
                // One more short wait when the stack was still registered, taken after the static
                // references are cleared.
                if ( (sleep) ) {
                    try {
                        stage = 17;
                        if ( (mode <= 0) ) {
                            SipCore.sleep(10L);
                        }
                        SipCore.sleep(1L);
                        if ( (mode <= 0) ) {
                            SipCore.sleep(10L);
                        } else {
                            SipCore.sleep(5L);
                        }
                    } catch ( Throwable e ) {
                    }
                }
                if ( (mainThread != null) ) {
                    stage = 18;
                    try {
                        mainThread.stop();
                    } catch ( Throwable e ) {
                    }
                    mainThread = null;
                }
                // The core is dropped last so that every error log above could still use it. After
                // this, startPlaySound, streamSound and playSoundBuff return false at their null
                // check.
                core = null;
            } catch ( Throwable e ) {
                if ( (core != null) ) {
                    core.logError(2, ("DoStop" + ' ' + '(' + SipCore.intToStr(stage) + ')'), e);
                }
            }
        } catch ( Throwable e ) {
        }
    }

    /**
     * Stages playback parameters in fields and sets echoCancel, returning true when they are
     * stored. It returns false when there is no core, or when retain is requested without a
     * streaming license.
     */
    public final boolean startPlaySound (int mode, String name, boolean loop, boolean retain, int count, String text) {
        try {
            if ( (core == null) ) {
                return false;
            }
            if ( (core.logLevel >= 5) ) {
                log(5, ("EVENT" + ',' + "apicall" + ' ' + "API_" + "PlaySound" + ' ' + SipCore.intToStr(mode) + ' ' + SipCore.intToStr(count) + ' ' + name + ',' + text + ' ' + SipCore.intToStr(0) + ' ' + SipCore.boolToStr(false) + ' ' + SipCore.boolToStr(loop) + ' ' + SipCore.boolToStr(retain) + ' ' + SipCore.boolToStr(false)));
            }
            if ( (retain && SipCore.streamingLicense <= 0) ) {
                log(1, ("ERROR, " + "streaming not available with this license"));
                return false;
            }
            // If an earlier request is still pending, the method polls for up to 30 × 10 ms, about
            // 300 ms, and then overwrites the pending parameters even if the flag never cleared.
            if ( (echoCancel) ) {
                if ( (core.logLevel >= 5) ) {
                    log(5, ("EVENT,apicall " + "API_PlaySound already in progress. waiting a bit for the previous..."));
                }
                for ( int i = 0; i < 30; i++ ) {
                    SipCore.sleep(10L);
                    if ( (!echoCancel) ) {
                        break;
                    }
                }
                if ( ((echoCancel) && (core.logLevel >= 5)) ) {
                    log(5, ("WARNING,apicall " + "API_PlaySound already in progress not resolved."));
                }
            }
            audioMode = mode;
            lastError2 = name;
            callType = 0;
            hasWinAudioError = false;
            hungUp = loop;
            mediaUpdateFlag3 = retain;
            activeLine = count;
            lastMessage = text;
            autoOpen = false;
            echoCancel = true;
            return true;
        } catch ( Throwable e ) {
            core.logError(1, ("API_" + "PlaySound" + "Init"), e);
        }
        return false;
    }

    /**
     * Streams audio from an InputStream into playSoundBuff chunk by chunk, and returns true if at
     * least one chunk was accepted. The stream is not closed here.
     */
    public final boolean streamSound (int mode, int line, InputStream is) {
        int stage = 0;
        try {
            stage = 1;
            if ( (core == null) ) {
                return false;
            }
            if ( (SipCore.streamingLicense <= 0) ) {
                log(1, ("ERROR, " + "streaming not available with this license"));
                return false;
            }
            if ( (core.logLevel >= 5) ) {
                log(5, (("EVENT, API_" + "StreamSound" + "Stream" + " start: " + SipCore.intToStr(mode))
                        + " line: " + SipCore.intToStr(line)));
            }
            stage = 111;
            boolean result = false;
            // The read buffer is 1000 bytes smaller than streamBufferSize; for example, a size of
            // 9000 gives 8000-byte reads. playSoundBuff copies out of this buffer, so reusing it
            // for every read is safe.
            byte[] buff = new byte[core.streamBufferSize - 1000];
            stage = 2;
            int readed = is.read(buff);
            int fails = 0;
            int total = 0;
            stage = 301;
            // The loop ends when read returns -1, or when more than 10 zero-length reads come in a
            // row; any non-empty read resets that count.
            while ( readed != -1 ) {
                stage = 4;
                if ( readed > 0 ) {
                    stage = 303;
                    fails = 0;
                    boolean tmp = playSoundBuff(mode, line, buff, readed);
                    stage = 5;
                    // total counts every byte handed on, whether playSoundBuff accepted the chunk
                    // or not, and is used only in the closing log.
                    total += readed;
                    if ( (tmp && !result) ) {
                        result = tmp;
                    }
                    stage = 304;
                } else {
                    stage = 302;
                    fails++;
                    if ( (fails > 10) ) {
                        if ( (core.logLevel >= 5) ) {
                            log(5, ("EVENT, " + "too many failed read"));
                        }
                        break;
                    }
                }
                stage = 6;
                readed = is.read(buff);
                stage = 7;
            }
            stage = 8;
            if ( (core.logLevel >= 5) ) {
                log(5, (("EVENT, API_StreamSound" + "Stream" + " finished with: " + SipCore.boolToStr(result)) + " readed: " + SipCore.intToStr(total)));
            }
            return result;
        } catch ( Throwable e ) {
            if ( (core != null) ) {
                core.logError(3, ("API_" + "StreamSound" + "Stream" + ' ' + '(' + SipCore.intToStr(stage) + ')'), e);
            }
            return false;
        }
    }

    /**
     * Writes the captured debug stream bytes to stream.wav in core.logDir, then resets the fill
     * count so the next capture starts fresh. The capture array stays allocated. The count is
     * reset even when writing fails.
     */
    public final void saveDebugStream () {
        if ( (core.saveDebugStreams <= 0) ) {
            return;
        }
        if ( (debugStreamLength > 0) && (certificate != null) ) {
            try {
                final WavWriter wav = WavWriter.create(new File(core.logDir + "stream.wav"),
                        1, debugStreamLength, 8, 8000L);
                wav.out.write(certificate, 0, debugStreamLength);
                wav.close();
            } catch ( Throwable e ) {
                if ( (core != null) ) {
                    core.logError(3, ("SaveDebugStream" + ' ' + '(' + SipCore.intToStr(0) + ')'), e);
                }
            }
            debugStreamLength = 0;
        }
        return;
    }

    /**
     * Queues one chunk of audio for playback toward the remote side. Mode 0 clears the target
     * buffer, negative modes do nothing and return true, and positive modes append the chunk. The
     * target is a line's StreamHandle, or the core's global buffer when no suitable line is found.
     */
    public final boolean playSoundBuff (int mode, int line, byte[] buff, int len) {
        int step = 0;
        try {
            step = 1;
            if ( (core == null) ) {
                return false;
            }
            if ( (SipCore.streamingLicense <= 0) ) {
                log(1, ("ERROR, " + "streaming not available with this license"));
                return false;
            }
            // Without bytes to add, only mode 0, the clear request, may go on.
            if ( !((buff != null) && (len > 0)) && (mode != 0) ) {
                if ( (core.logLevel >= 5) ) {
                    log(5, (("EVENT, " + "playsound" + "buff" + " ret because no buffer supplied ") + SipCore.intToStr(len)));
                }
                return false;
            }
            // streamDecodeMode 1 decodes every chunk of at least 12 bytes. Any other nonzero mode
            // decodes only chunks of at most 652 bytes that pass the first-byte check. Mode 0
            // never decodes.
            step = 101;
            // packets with the RTP version 2 bits in the first byte are decoded before queueing
            if ( (buff != null) && (len >= 12) && (core.streamDecodeMode != 0)
                    && ((core.streamDecodeMode == 1) || ((len <= 652) && (((buff[0]) & 0xc0) == 128))) ) {
                step = 102;
                if ( (audioCodec2 == null) ) {
                    step = 103;
                    audioCodec2 = new TimerTask(core);
                }
                step = 104;
                int len2;
                // Decoded output can be larger than the input. A scratch array of len × 20 is used
                // unless the caller's array holds at least len × 10 bytes; for example, a 160-byte
                // packet in a 1000-byte array decodes into a 3200-byte scratch array.
                if ( (buff.length < len * 10) ) {
                    byte[] tempbuff = new byte[len * 20];
                    len2 = audioCodec2.decode(buff, len, tempbuff, 0);
                    buff = tempbuff;
                } else {
                    len2 = audioCodec2.decode(buff, len, buff, 0);
                }
                step = 105;
                if ( (canSave || core.logLevel >= 6) ) {
                    canSave = false;
                    log(5,
                            (("EVENT, " + "playsound init" + " start with decode: ") + SipCore.intToStr(mode) + " line: " + SipCore.intToStr(line) + " len: " + SipCore.intToStr(len) + " len2: " + SipCore.intToStr(len2) + " codec: " + core.codecName(audioCodec2.codec)));
                }
                // From here on, len is the decoded length, so both the capture and the append
                // below use the decoded bytes.
                len = len2;
            } else {
                step = 109;
                if ( (canSave || core.logLevel >= 6) ) {
                    canSave = false;
                    log(5,
                            (("EVENT, " + "playsound init" + " start: ") + SipCore.intToStr(mode) + " line: " + SipCore.intToStr(line) + " len: " + SipCore.intToStr(len)));
                }
            }
            // Only mode-1 chunks are captured. Once a chunk would push the total to 9000000 or
            // more, it is dropped silently; for example, 8999900 bytes plus 160 more is skipped.
            if ( (core.saveDebugStreams > 0) ) {
                if ( (mode == 1) ) {
                    if ( (buff != null) && (len > 0) ) {
                        if ( (certificate == null) ) {
                            debugStreamLength = 0;
                            certificate = new byte[9000010];
                        }
                        if ( (debugStreamLength + len < 9000000) ) {
                            System.arraycopy(buff, 0, certificate, debugStreamLength, len);
                            debugStreamLength += len;
                        }
                    }
                }
            }
            step = 7201;
            CallSession tempph = null;
            if ( (line != 0) && (line != -2) ) {
                tempph = callManager.getLine(((defaultLine > 0) && (line <= 0) && (line != -2) ? defaultLine : line), false);
            }
            // Falls back to whichever line is in a call when the lookup fails, or when it returns
            // a different line in state 15 or higher.
            if ( (line >= -1) && (line != 0) && ((tempph == null) || ((tempph.state >= 15) && (tempph.line != line))) ) {
                if ( (core.logLevel >= 4) ) {
                    log(4, ((("EVENT," + "No such line x" + " ") + SipCore.intToStr(line)) + ". checking " + "line in " + "call."));
                }
                tempph = callManager.getLineInCall();
            }
            // A handle whose line differs from the one requested is kept only if its state is
            // between 7 and 16, and for appends only if it is below 15. Otherwise the chunk goes
            // to the global buffer.
            if ( (tempph != null) && (tempph.line != line) && ((tempph.state < 7) || (tempph.state > 16) || ((mode > 0) && (tempph.state >= 15))) ) {
                tempph = null;
            }
            step = 3;
            if ( (mode <= 0) ) {
                step = 6806;
                // A clear request empties the buffer, resets the read position and name of the
                // handle, or of the global buffer when there is no handle.
                if ( (mode == 0) ) {
                    step = 6807;
                    if ( (tempph == null) ) {
                        if ( (core.logLevel >= 5) ) {
                            log(5,
                                    (("EVENT, " + "voice playback buff to remote" + " stopping global ") + SipCore.intToStr(core.globalPlayState) + ' ' + SipCore.intToStr(core.globalPlayLength) + ' ' + SipCore.intToStr(core.globalPlayCapacity) + ' ' + core.globalPlayName + " start: " + SipCore.intToStr(mode) + " line: " + SipCore.intToStr(line) + " len: " + SipCore.intToStr(len)));
                        }
                        core.globalPlayState = 0;
                        core.globalPlayCapacity = 0;
                        core.globalPlayLength = 0;
                        core.globalPlayPos = 0;
                        core.globalPlayBuffer = null;
                        core.globalPlayName = "";
                        return true;
                    }
                    if ( (core.logLevel >= 5) ) {
                        log(5,
                                (("EVENT, " + "voice playback buff to remote" + " stopping ep ") + SipCore.intToStr(tempph.playState) + ' ' + SipCore.intToStr(tempph.playLength) + ' ' + SipCore.intToStr(tempph.playCapacity) + ' ' + tempph.playName + " c: " + core.globalPlayName + " start: " + SipCore.intToStr(mode) + " line: " + SipCore.intToStr(line) + " len: " + SipCore.intToStr(len)));
                    }
                    tempph.playState = 0;
                    tempph.playCapacity = 0;
                    tempph.playLength = 0;
                    tempph.playPos = 0;
                    tempph.playBuffer = null;
                    tempph.playName = "";
                    return true;
                }
                return true;
            }
            step = 680101;
            // All buffer replacement and length updates happen while core.playLock is held.
            // tempflag records which path ran, for the log: append in place, fresh buffer, or
            // grown buffer.
            synchronized ( core.playLock ) {
                step = 680102;
                if ( (tempph == null) ) {
                    step = 6802;
                    int tempflag = 1;
                    int oldstr = core.globalPlayLength;
                    // A fresh buffer is started when none exists, when capacity is not positive,
                    // or when it is empty and the chunk is larger than capacity. Capacity becomes
                    // at least streamBufferSize and at least len, and the read position resets to
                    // 0.
                    if ( (core.globalPlayBuffer == null) || (core.globalPlayCapacity <= 0) || ((core.globalPlayLength <= 0) && (len > core.globalPlayCapacity)) ) {
                        step = 7202;
                        tempflag = 2;
                        if ( (core.globalPlayCapacity < core.streamBufferSize) ) {
                            core.globalPlayCapacity = core.streamBufferSize;
                        }
                        if ( (core.globalPlayCapacity < len) ) {
                            core.globalPlayCapacity = len;
                        }
                        core.globalPlayPos = 0;
                        step = 7203;
                        // The array is always 2000 bytes longer than the recorded capacity.
                        core.globalPlayBuffer = new byte[core.globalPlayCapacity + 2000];
                    } else if ( (core.globalPlayLength + len > core.globalPlayCapacity) ) {
                        step = 7204;
                        tempflag = 3;
                        byte[] b1 = new byte[core.globalPlayLength];
                        step = 7205;
                        System.arraycopy(core.globalPlayBuffer, 0, b1, 0, core.globalPlayLength);
                        step = 7206;
                        core.globalPlayCapacity = core.globalPlayLength + len;
                        if ( (core.globalPlayCapacity < core.streamBufferSize) ) {
                            core.globalPlayCapacity = core.streamBufferSize;
                        }
                        step = 7207;
                        byte[] newbuff = new byte[core.globalPlayCapacity + 2000];
                        step = 7208;
                        System.arraycopy(b1, 0, newbuff, 0, core.globalPlayLength);
                        step = 7209;
                        core.globalPlayBuffer = newbuff;
                        step = 720901;
                    }
                    step = 7210;
                    System.arraycopy(buff, 0, core.globalPlayBuffer, core.globalPlayLength, len);
                    step = 7211;
                    core.globalPlayLength += len;
                    step = 7212;
                    // At level 5 or 6 the log is written on the first call, after six seconds have
                    // passed, or for chunks over 9000 bytes; level 7 or higher logs every chunk.
                    if ( ((core.logLevel >= 5)) && ((core.logLevel >= 7) || lastLogTime == 0L || (SipCore.now() - lastLogTime) > 6000L || len > 9000) ) {
                        lastLogTime = SipCore.now();
                        log(5,
                                ((((("EVENT, voice playback buff to remote" + " starting global must: ") + SipCore.intToStr(core.globalPlayState) + " pos: ") + SipCore.intToStr(core.globalPlayPos) + ", len: ") + SipCore.intToStr(core.globalPlayLength) + ", capacity: ") + SipCore.intToStr(core.globalPlayCapacity) + ", play: ") + core.globalPlayName + " by: " + SipCore.intToStr(tempflag) + " oldsize: " + SipCore.intToStr(oldstr) + " start: " + SipCore.intToStr(mode) + " line: " + SipCore.intToStr(line) + " len: " + SipCore.intToStr(len));
                    }
                    step = 7213;
                    // Raises the play state to 2 so the queued data is picked up; states already
                    // above 2 are left as they are.
                    if ( (core.globalPlayState < 2) ) {
                        core.globalPlayState = 2;
                    }
                    step = 7214;
                } else {
                    step = 6803;
                    int tempflag = 4;
                    int oldstr = tempph.playLength;
                    // A source mode of 3 with no sources left is reset to 0 before the line's
                    // buffer is filled.
                    if ( ((core.audioSourceMode == 3) && (core.audioSourceCount <= 0)) ) {
                        core.audioSourceMode = 0;
                    }
                    step = 7215;
                    // Applies the same fresh, grow or append rules as the global buffer, this time
                    // to the line's play fields.
                    if ( (tempph.playBuffer == null) || (tempph.playCapacity <= 0) || ((tempph.playLength <= 0) && (len > tempph.playCapacity)) ) {
                        step = 7216;
                        tempflag = 5;
                        if ( (tempph.playCapacity < core.streamBufferSize) ) {
                            tempph.playCapacity = core.streamBufferSize;
                        }
                        if ( (tempph.playCapacity < len) ) {
                            tempph.playCapacity = len;
                        }
                        tempph.playPos = 0;
                        step = 7217;
                        tempph.playBuffer = new byte[tempph.playCapacity + 2000];
                        step = 7218;
                    } else if ( (tempph.playLength + len > tempph.playCapacity) ) {
                        step = 7219;
                        tempflag = 6;
                        byte[] b1 = new byte[tempph.playLength];
                        step = 7220;
                        System.arraycopy(tempph.playBuffer, 0, b1, 0, tempph.playLength);
                        step = 7221;
                        tempph.playCapacity = tempph.playLength + len;
                        if ( (tempph.playCapacity < core.streamBufferSize) ) {
                            tempph.playCapacity = core.streamBufferSize;
                        }
                        step = 7222;
                        byte[] newbuff = new byte[tempph.playCapacity + 2000];
                        step = 7223;
                        System.arraycopy(b1, 0, newbuff, 0, tempph.playLength);
                        step = 7224;
                        tempph.playBuffer = newbuff;
                        step = 722401;
                    }
                    step = 7225;
                    System.arraycopy(buff, 0, tempph.playBuffer, tempph.playLength, len);
                    step = 7226;
                    tempph.playLength += len;
                    step = 7227;
                    if ( ((core.logLevel >= 5)) && ((core.logLevel >= 7) || lastLogTime == 0L || (SipCore.now() - lastLogTime) > 6000L || len > 9000) ) {
                        lastLogTime = SipCore.now();
                        log(5,
                                ((((("EVENT, voice playback buff to remote" + " starting ep. must: ") + SipCore.intToStr(tempph.playState) + " pos: ") + SipCore.intToStr(tempph.playPos) + ", len: ") + SipCore.intToStr(tempph.playLength) + ", capacity: ") + SipCore.intToStr(tempph.playCapacity) + ", play: ") + tempph.playName + " c: " + core.globalPlayName + " by: " + SipCore.intToStr(tempflag) + " oldsize: " + SipCore.intToStr(oldstr) + " start: " + SipCore.intToStr(mode) + " line: " + SipCore.intToStr(line) + " len: " + SipCore.intToStr(len));
                    }
                    step = 7228;
                    if ( (tempph.playState < 2) ) {
                        tempph.playState = 2;
                    }
                }
                step = 5510;
            }
            return true;
        } catch ( Throwable e ) {
            // Any failure is logged with the step reached and the chunk length, and the method
            // returns false; the chunk is then not queued.
            core.logError(1, ("API_" + "StreamSound" + "Buff") + ' ' + '(' + SipCore.intToStr(step) + ' ' + SipCore.intToStr(len) + ')', e);
        }
        return false;
    }

    // ---- what SettingsLoader, SipStack, HttpUploader and RtspServer use of the API object ----
    public String proxySetting = "";
    public String proxyIp = "";
    public String activeProxy = "";
    public String outboundAddress = "";
    public String outboundIp = "";
    public int outboundPort = 0;
    public String routeIp = "";
    public int routePort = 0;
    public String altAddress = "";
    public String altIp = "";
    public int altPort = 0;
    public boolean autoRegisterPending = false;
    public boolean capabilityRequestPending = false;
    public boolean bluetoothOn = false;
    public boolean dtmfEnabled = false;
    public boolean noiseSuppression = false;
    public boolean hasDestination = false;
    public int generatedHashKeys = 0;
    public int startedFrom = 0;
    public int lastCounterReset = 0;
    public long lastChange = 0L;

    public final boolean isRegistered() {
        return core != null && core.isRegistered();
    }

    public final String getDeviceId() {
        return core == null ? "" : core.getDeviceId();
    }

    /** Once per install: a random key stored as "hashkey"; generatedHashKeys counts the keys made. */
    final void generateHashKey() {
        if (core == null || core.getSetting("hashkey", "", true).length() > 0) return;
        core.saveSetting("hashkey", Long.toHexString(new java.security.SecureRandom().nextLong()));
        generatedHashKeys++;
        core.saveInt("generatedhkeys", generatedHashKeys);
    }

    /** The user's own codec choices, saved by setCodec/setPrefCodec, applied over the computed ones. */
    final void applyUserSettings() {
        String codecs = core.getSetting("codec", "", true);
        if (codecs.length() > 0) setCodec(codecs);
        String pref = core.getSetting("prefcodec", "", true);
        if (pref.length() > 0) setPrefCodec(pref);
    }

    /** The app went to the background: the engine goes idle until it is used again. */
    final void handlePause() {
        log(4, "EVENT,pause");
        if (core != null) core.setIdleMode(true, 1, false);
    }

    /** The address of the RTSP stream the engine serves (see getVideoRtpAddrForPlayback). */
    final String getUrl() {
        return "rtsp://" + core.formatAddress(core.getLocalAddress()) + ":" + SipCore.intToStr(core.rtspPort) + "/mizudroid" + SipCore.intToStr(SipCore.streamIndex) + "." + (getVideoContainer().equals("3GP") ? "3gp" : "mp4");
    }
}
