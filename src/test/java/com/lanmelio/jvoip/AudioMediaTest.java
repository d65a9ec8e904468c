/*
 * Drives SipStack's audio, sound, recording and video calls inside Robolectric, with SIPp peers
 * from Peers and a stack started in each test by StackTestBase's start. Results that the engine
 * applies asynchronously are polled: until idles the main looper between checks, and logsUntil
 * gathers GetLogs output, which hands each line out only once. The callee field is stopped after
 * each test. setApiLevel resets a static focus strategy, so the focus test puts the API level back
 * before it ends. Licence refusals are checked through the log texts NO_STREAMING and NO_VOICEREC.
 */
package com.lanmelio.jvoip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.FrameLayout;
import androidx.fragment.app.FragmentActivity;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/** Audio routing and volume, sounds, recording and video through SipStack as an app calls them. */
@RunWith(RobolectricTestRunner.class)
public class AudioMediaTest extends StackTestBase {
    /**
     * Log texts the stack writes when the licence refuses streaming or voice recording; the tests
     * look for them in GetLogs output.
     */
    static final String NO_STREAMING = "streaming not available with this license";
    static final String NO_VOICEREC = "voice record not available with this license";

    private AudioManager audio() {
        return (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
    }

    /** Waits until the condition holds, driving the main looper; false when the time is up. */
    private boolean until(java.util.concurrent.Callable<Boolean> cond, long millis) throws Exception {
        // Polls every 50 ms and idles the main looper before each check, so work the stack posted
        // to the main thread runs before the condition is tried. The deadline is checked first, so
        // with millis 0 the condition is never called.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            if (cond.call()) return true;
            Thread.sleep(50);
        }
        return false;
    }

    /**
     * The running test's SIPp callee, if any; stopCallee stops it after each test, even one whose
     * assertion failed.
     */
    private Peers.Sipp callee;

    @org.junit.After
    public void stopCallee() {
        if (callee != null) callee.stop();
    }

    @Test
    public void volumesAndAudioDevicesAreSetAndReadBack() throws Exception {
        start("1001");
        assertTrue(sip.SetVolume(1, 40));
        assertEquals(40, sip.GetVolume(1));
        assertTrue(sip.SetVolumeIn(70));
        assertEquals(70, sip.GetVolume(0));
        assertTrue(sip.SetVolumeOut(20));
        assertEquals(20, sip.GetVolume(1));
        assertTrue(sip.SetVolume(2, 55));
        assertEquals(55, sip.GetVolume(2));
        // A value of 150 is refused, and so is a line with no call; neither changes type 1, which
        // still reads the 20 from SetVolumeOut.
        assertFalse(sip.SetVolume(1, 150));
        assertFalse(sip.SetVolume(1, 30, 3)); // no call on line 3
        assertEquals(20, sip.GetVolume(1));

        assertTrue(sip.SetAudioDevice(1, "Speaker"));
        assertEquals("Speaker", sip.GetAudioDevice(1));
        // Device "0" reads back as "Default".
        assertTrue(sip.SetAudioDevice(0, "0"));
        assertEquals("Default", sip.GetAudioDevice(0));
        // A name prefixed with "_BASE64_" is passed Base64-encoded and read back decoded, here as
        // "Ringer".
        assertTrue(sip.SetAudioDevice(2, "_BASE64_" + android.util.Base64.encodeToString("Ringer".getBytes(), android.util.Base64.NO_WRAP)));
        assertEquals("Ringer", sip.GetAudioDevice(2));
        // An empty name is refused and the earlier "Speaker" stays.
        assertFalse(sip.SetAudioDevice(1, ""));
        assertEquals("Speaker", sip.GetAudioDevice(1));
        assertEquals("", sip.GetAudioDeviceList(1)); // Android lists no audio devices
        assertFalse(sip.IsLoudspeaker());
        assertTrue(sip.SetAudioDevice(1, "Speaker", 2)); // mode 2: the loudspeaker, applied by the engine
        assertTrue(until(() -> sip.IsLoudspeaker(), 3000));

        // SetBluetooth turns IsBluetooth and CanBluetooth on and off together.
        sip.SetBluetooth(true);
        assertTrue(sip.IsBluetooth() && sip.CanBluetooth());
        sip.SetBluetooth(false);
        assertFalse(sip.IsBluetooth() || sip.CanBluetooth());
    }

    @Test
    public void speakerModeRoutesTheCallToTheLoudspeaker() throws Exception {
        final AudioManager am = audio();
        // The speakerphone starts off, so the later poll shows that the call turned it on.
        assertFalse(am.isSpeakerphoneOn());
        callee = Peers.callee("1002");
        start("1001");
        assertFalse(sip.IsLoudspeaker());
        // SetSpeakerMode before a call makes IsLoudspeaker true at once; the AudioManager's
        // speakerphone only turns on once the call's player runs.
        assertTrue(sip.SetSpeakerMode(true));
        assertTrue(sip.IsLoudspeaker());
        assertTrue(sip.Call(-1, "1002"));
        assertTrue(waitFor(",In Call,", 10000).contains(",In Call,"));
        assertTrue("the call's player turns the speakerphone on", until(() -> am.isSpeakerphoneOn(), 5000));
        // the call's volumes, set during the call, apply once: 20 % plays at 0.4, 80 % records at 1.6
        assertTrue(sip.SetVolumeOut(20) && sip.SetVolumeIn(80));
        // The first call's gains are read straight from the phone's call manager and core.
        com.lanmelio.mizudroid.sipstack.CallSession call = sip.phone.callManager.firstCall();
        assertEquals(0.4f, sip.phone.core.getPlaybackVolume(call), 0.001f);
        assertEquals(1.6f, sip.phone.core.volumeIn(call), 0.001f);
        assertTrue(sip.SetSpeakerMode(false));
        assertFalse(sip.IsLoudspeaker());
        assertTrue(sip.Hangup());
    }

    @Test
    public void aCallTakesAudioFocusAndHangupGivesItBack() throws Exception {
        final org.robolectric.shadows.ShadowAudioManager am = shadowOf(audio());
        start("1001");
        // focusaudio 2 (what usecommdevice=1 sets) enforces audibility, 0 plain focus, -1 none;
        // below API 26 ("25") the legacy MediaButtonAudioFocus takes it with a listener
        for (String focus : new String[] {"2", "0", "-1", "25"}) {
            // The "25" round sets focusaudio to "0" and then lowers the API level, so the focus
            // strategy chosen anew takes the legacy path.
            assertTrue(sip.SetParameter("focusaudio", focus.equals("25") ? "0" : focus));
            if (focus.equals("25")) setApiLevel(25);
            // With focusaudio -1 no focus is requested, so the request read after the call is
            // still this one (r == before); every other value makes a new one.
            final Object before = am.getLastAudioFocusRequest();
            callee = Peers.callee("1002");
            assertTrue(sip.Call(-1, "1002"));
            assertTrue(waitFor(",In Call,", 10000).contains(",In Call,"));
            logsUntil("audioplayer opened successfully"); // after the focus step
            final org.robolectric.shadows.ShadowAudioManager.AudioFocusRequest r = am.getLastAudioFocusRequest();
            assertEquals(focus, focus.equals("-1"), r == before);
            if (focus.equals("2") || focus.equals("0")) {
                // Both 2 and 0 request exclusive transient gain; only 2 sets
                // FLAG_AUDIBILITY_ENFORCED in the attributes.
                assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE, r.audioFocusRequest.getFocusGain());
                assertEquals(focus.equals("2"), (r.audioFocusRequest.getAudioAttributes().getAllFlags() & android.media.AudioAttributes.FLAG_AUDIBILITY_ENFORCED) != 0);
            }
            if (focus.equals("25")) assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, r.durationHint);
            assertTrue(sip.Hangup());
            assertEquals(callee.messages(), 0, callee.await(20));
            // Hangup must abandon the same focus it took: the AudioFocusRequest on the newer path,
            // or, when there is none, the listener the legacy request used.
            if (!focus.equals("-1")) assertTrue(focus, until(() -> r.audioFocusRequest != null ? am.getLastAbandonedAudioFocusRequest() == r.audioFocusRequest : am.getLastAbandonedAudioFocusListener() == r.listener, 5000));
        }
        // Restores the level, since the changed static field would otherwise carry into later
        // tests.
        setApiLevel(35);
    }

    /** The device's API level, and a fresh focus strategy chosen for it (a static shared by all tests). */
    private static void setApiLevel(int level) {
        // Clearing AudioFocusStrategy's static instance makes the next use choose a strategy for
        // the new SDK_INT; without it, the strategy picked at the old level would stay.
        org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", level);
        org.robolectric.util.ReflectionHelpers.setStaticField(com.lanmelio.mizudroid.sipstack.AudioFocusStrategy.class, "instance", null);
    }

    @Test
    public void soundsPlayOnTheDeviceAndStreamingIsRefusedByTheLicence() throws Exception {
        start("1001");
        File wav = new File(sip.GetWorkdir(), "beep.wav");
        try (FileOutputStream out = new FileOutputStream(wav)) {
            // The file holds 4000 zero bytes; the shadow player needs only its path registered
            // below.
            out.write(new byte[4000]);
        }
        // Registers the path with ShadowMediaPlayer as 500 ms long and prepared with no delay, so
        // the shadow player accepts it as a data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(wav.getPath())), new MediaInfo(500, 0));
        assertTrue(sip.PlayFile(wav.getPath()));
        // Passing false stops the file started above.
        assertTrue(sip.PlayFile(wav.getPath(), false)); // stops it
        assertFalse(sip.PlayFile(""));
        assertFalse(sip.PlaySound(1, 12345, 0)); // no such sound resource

        // PlaySound is staged and replayed on the next tick, which plays the file on the device
        assertTrue(sip.PlaySound(1, wav.getPath(), false, false, -1));
        // The sound plays on a later tick, so the log line is gathered over several GetLogs calls.
        String logs = logsUntil("EVENT,playsound init ");
        assertTrue(logs, logs.contains("EVENT,playsound init ") && logs.contains(wav.getPath()));

        // Playing into the call is streaming, and the licence refuses it; the buffer and stream
        // calls below are refused the same way and log NO_STREAMING.
        assertFalse(sip.PlaySound(1, wav.getPath(), true, true, -1)); // into the call: streaming
        assertFalse(sip.StreamSoundBuff(-1, 16000, new byte[3200], 3200));
        assertFalse(sip.StreamSoundStream(-1, 16000, new ByteArrayInputStream(new byte[3200])));
        assertTrue(sip.GetLogs().contains(NO_STREAMING));
    }

    /**
     * Collects GetLogs output for up to 5 s until text appears, and returns everything gathered
     * even if it never did, so callers can assert on it and show the logs on failure.
     */
    private String logsUntil(String text) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        StringBuilder logs = new StringBuilder(); // GetLogs hands each line out once
        while (System.currentTimeMillis() < end && logs.append(sip.GetLogs()).indexOf(text) < 0) Thread.sleep(50);
        return logs.toString();
    }

    @Test
    public void recordingIsRefusedByTheLicenceAndRecordedFilesAreDeleted() throws Exception {
        start("1001"); // the licence check comes first, with or without a call
        // Record and both VoiceRecord forms are refused by the licence before any line or call is
        // checked, so each one leaves NO_VOICEREC in the logs.
        assertFalse(sip.Record(1));
        assertFalse(sip.VoiceRecord(-1, 1, ""));
        assertFalse(sip.VoiceRecord(1, 9, "localfile", 9)); // a line with no call
        String logs = sip.GetLogs();
        // With limit -1, split keeps trailing empty pieces, so the pieces minus one count the
        // occurrences: three refusals give four pieces.
        assertTrue(logs, logs.split(NO_VOICEREC, -1).length - 1 >= 3);
        assertEquals("", sip.GetLastRecFileName());

        // RecFiles_Del removes the recording file from the work directory and leaves the text
        // file, as the asserts below show.
        File old = new File(sip.GetWorkdir(), "old_record.wav");
        assertTrue(old.createNewFile());
        File keep = new File(sip.GetWorkdir(), "notes.txt");
        assertTrue(keep.createNewFile());
        assertTrue(sip.RecFiles_Del());
        assertFalse(old.exists());
        assertTrue(keep.exists());
        assertTrue(sip.RecFiles_Clear());
        assertFalse(sip.RecFiles_Upload()); // nothing queued
    }

    @Test
    public void videoCallRunsInTheFragmentsWebView() throws Exception {
        // The extra key-value pairs set the WebRTC server and the video page; VideoCall loads that
        // page with wp_serveraddress and wp_callto query parameters.
        start("1001", "webrtcserveraddress", "127.0.0.1:8443", "webphoneforvideo_url", "http://127.0.0.1:8089/video.html");
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout frame = new FrameLayout(activity);
        // VideoCall is given this id and puts its WebView into the frame.
        frame.setId(4711);
        activity.setContentView(frame);

        // Video controls fail until VideoCall has created the WebView, and a blank number is
        // refused.
        assertFalse(sip.SetVideoDisplaySize(640, 480, 90)); // no video yet
        assertFalse(sip.VideoCall(" ", 4711, activity));
        assertFalse(sip.AddVideo(-1, 0, 1));
        assertTrue(sip.VideoCall("1002", 4711, activity));
        WebView web = findWebView(frame);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://127.0.0.1:8089/video.html?wp_serveraddress=127.0.0.1") && url.contains("wp_callto=1002"));

        // From here each control, including transfer, volume and accept, runs as a javascript: URL
        // calling webphone_api in the WebView, which lastScript reads back.
        assertTrue(sip.SetVideoDisplaySize(640, 480, 90));
        assertEquals("javascript:webphone_api.setvideodisplaysize(640,480,90)", lastScript(web));
        assertTrue(sip.MuteVideo(1, 1, 0));
        assertEquals("javascript:webphone_api.mutevideo(1,1)", lastScript(web));
        assertTrue(sip.SetVideoDevice("front"));
        assertEquals("javascript:webphone_api.setdevice(3,\"front\")", lastScript(web));
        assertTrue(sip.Transfer(-1, "bob"));
        assertEquals("javascript:webphone_api.transfer(\"bob\")", lastScript(web));
        assertTrue(sip.SetVolumeOut(40));
        assertEquals("javascript:webphone_api.setvolume(1,40)", lastScript(web));
        assertTrue(sip.AcceptVideo(-1, activity));
        assertEquals("javascript:webphone_api.accept()", lastScript(web));

        // RemoveVideo takes the WebView out of the frame, after which video controls fail again.
        assertTrue(sip.RemoveVideo());
        assertEquals(0, frame.getChildCount());
        assertFalse(sip.MuteVideo(1, 1, 0));
        sip.OnVideoRemoved(null);
    }

    /**
     * Searches the view tree depth-first for the first WebView and returns null when there is
     * none.
     */
    private static WebView findWebView(android.view.ViewGroup g) {
        for (int i = 0; i < g.getChildCount(); i++) {
            android.view.View v = g.getChildAt(i);
            if (v instanceof WebView) return (WebView) v;
            if (v instanceof android.view.ViewGroup) {
                WebView w = findWebView((android.view.ViewGroup) v);
                if (w != null) return w;
            }
        }
        return null;
    }

    private static String lastScript(WebView web) {
        // The stack posts loadUrl to the main thread, so the looper is idled first; otherwise the
        // previous URL would be read.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        return shadowOf(web).getLastLoadedUrl();
    }
}
