/*
 * Captures microphone audio through Android's AudioRecord on a dedicated thread and sends it as
 * RTP for one call session or, in conference modes, for several sessions. Each pass of run goes
 * through runStep, which reads one packet of PCM; processPcm then handles voice prompts, muting
 * for early media and hold, silence skipping, software AEC, volume and in-band DTMF. encodeFrame
 * applies the codec chosen by the payload, and sendPacket writes the RTP header and any RFC 2833
 * event before sendRtp hands the packet to the sessions. Three optional AudioQueue workers can sit
 * between these stages. The device is opened by openEx, either directly or by handing the request
 * to runStep through openState, and reopen runs again whenever a payload, a read stall or a
 * conference needs another sample rate. The recorder shares much state with its SipCore owner and
 * with the current CallSession, whose timestamp, sequence, AEC and silence detector it changes.
 */
package com.lanmelio.mizudroid.sipstack;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;

import com.lanmelio.mizudroid.codec.ModuleCodec;
import com.lanmelio.mizudroid.codec.OpusCodec;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public final class AudioRecorder extends Thread
{
	/**
	 * True once openDevice has succeeded or has chosen to run without a physical device; closeLine
	 * and closeLineWithRetry clear it. runStep, encodeFrame and sendPacket drop frames while it is
	 * false, unless sendFailState is above 0.
	 */
	boolean opened = false;
	AudioRecord audioRecord = null;

	/**
	 * Shared by all instances; the constructor advances it so each recorder gets an instanceId in
	 * 1..9.
	 */
	static int recorderSeq = 0;
	int instanceId = 0;

	boolean running = false;
	Mediaench mediaEngine = null;
	CallSession currentEp = null; // rtp data is sent on this ep
	/**
	 * Sessions fed by this recorder. setActiveEp treats a null entry as a free place, and
	 * assignToBestEp removes entries whose state is above 16.
	 */
	List epList = null;
	AudioFormat audioFormat;
	boolean stopRequested = false;
	org.xiph.speex.SpeexEncoder speexNarrow = null;
	org.xiph.speex.SpeexEncoder speexWide = null;
	org.xiph.speex.SpeexEncoder speexSuperWide = null;
	ALawEncoder altEncoder = null;
	OpusCodec codecNb = null;
	OpusCodec codecWb = null;
	OpusCodec codecFb = null;
	OpusCodec codecSwb = null;
	gsmnative gsmNative = null;
	GsmCodec gsmFallback = null;
	g9main g9Codec = null;
	ModuleCodec moduleCodec = null;
	public int payload = 0;
	/**
	 * Payload in effect at the end of the last successful openDevice.
	 */
	public int payloadAtOpen = 0;

	int pending = 0;
	int dtmfCount = 0;
	/**
	 * RFC 2833 digits waiting for sendPacket, first character first; ',' and ';' work as pauses.
	 */
	String rfcDigits = "";
	/**
	 * Digits that processPcm turns into tones in the PCM itself; ',' and ';' work as pauses.
	 */
	String inbandDigits = "";
	DtmfTone dtmfTone = null;
	/**
	 * Time until which a DTMF pause lasts; 0 means no pause is running.
	 */
	long dtmfNextTime = 0;

	float volume = 1.0f;

	/**
	 * Rate for the next open; encodeFrame changes it and calls reopen when the payload needs
	 * another rate. openedRate keeps the rate requested by the last open, for comparison.
	 */
	float sampleRate = 8000;
	float openedRate = 8000;
	/**
	 * At zero or below, opens are forced to 8000 Hz and setPayload ignores wideband rates; the
	 * failure paths store distinct negative values here (-20, -21, -24, -25).
	 */
	int rateMode = 1;
	int mode = 0; // 1: the recorder takes no played frames
	boolean suppressed = false;
	SipCore owner = null;
	/**
	 * Codec id from owner.payloadCodec for the current payload; it drives the packet sizing fields
	 * below.
	 */
	int codec = -101;
	/**
	 * Packet sizing, recomputed by setPayload and openDevice: a packet holds framesPerPacket
	 * frames of bytesPerFrame PCM bytes, frameInterval is its length in milliseconds and
	 * timingBits the RTP timestamp step per packet.
	 */
	int framesPerPacket = 1;
	int bytesPerFrame = 320;
	int minPacket = 1; // minimum encoded bytes to send
	int minBufferBytes = 80; // minimum recorded bytes to process, less is cached
	int timingBits = 240;
	boolean frameSizeSet = false;
	int frameInterval = 20;
	int infoSeq = 0;
	boolean canRetry = true;
	boolean logPayloadOnce = true;
	/**
	 * cachedLen bytes at the start of cachedBytes hold PCM too short to encode; processPcm puts
	 * them in front of the next frame.
	 */
	int cachedLen = 0;
	byte cachedBytes[] = null;
	/**
	 * keepAliveTime paces keep-alive packets on hold, sendRetryTime paces the sends allowed with
	 * sendFailState 1.
	 */
	long keepAliveTime = 0L;
	long sendRetryTime = 0L;
	long startTime = 0L;
	PhoneApi rtpSender = null;
	boolean extraHeaderSet = false;

	int readCount = 0;
	boolean finished = false;
	float volumeScale = 1.0f;
	boolean fastAecOn = false;
	boolean firstDtmfSent = true;
	byte[] tonesBuf = null;
	int recorderOrdinal = 0;
	static int totalRecorders = 0;
	ChangeLimiter vad = null;
	long statReadCount = 0;
	long statStartTime = 0;
	long ivalReadCount = 0;
	long ivalStartTime = 0;
	public long lastOpenTime = 0;
	boolean zeroReadWarned = false;
	/**
	 * Set by setPayload when the new payload needs another sample rate; processPcm sees it and
	 * calls reopen from the recording pipeline.
	 */
	boolean reopenPending = false;
	int reopenCount = 0;
	/**
	 * True while an open or reopen runs; setPayload leaves the packet settings alone meanwhile.
	 */
	boolean opening = false;
	String savedDevice = "";
	String openedDevice = "";
	String audioSourceName = "";
	boolean openFailed = false;
	/**
	 * Handshake between openEx and runStep: 1 asks for an open, 2 while runStep performs it, 3 on
	 * success, 4 on failure.
	 */
	int openState = 0;
	long openBeginTime = 0;
	/**
	 * Arguments openEx stores for the open that runStep performs later.
	 */
	CallSession openEp = null;
	boolean openCheckOnly = false;
	int openFlags = 0;
	boolean openFlag2 = false;
	int openPhase = 999;
	int openAttempts = 999;
	public static int openCount = 0;
	boolean threadStarted = false;
	/**
	 * Start time of a running closeOnTerminate. For 60 seconds after it, another closeOnTerminate
	 * returns at once and runStep only pauses; closeOnTerminate resets it to 0 when it ends.
	 */
	long reopenBlockTime = 0;
	int cpuCheckState = 0;
	/**
	 * Copied from owner.sendRtpIfOpenFail or owner.sendRtpIfNoDevice. Above 0 the recorder sends
	 * silence frames without a device, and at 3 or more runStep always takes the paced silence
	 * path instead of reading.
	 */
	int sendFailState = 0;
	long lastReadTime = 0;
	int zeroReadCount = 0;
	int zeroReadLogCount = 0;
	int cpuLoadFlag = 0;
	/**
	 * Bytes already in readBuf from short reads; runStep fills the rest of bufferSize before the
	 * packet moves on.
	 */
	int readOffset = 0;
	/**
	 * 1 puts the RTP marker bit on the next packet sendPacket builds; openDevice sets it, and so
	 * does the start of each RFC 2833 event.
	 */
	int markerPending = 0;
	int debugStage = 0;
	long runStartTime = 0;
	long vadFrameCount = 0;
	/**
	 * bufferSize is one packet of PCM (framesPerPacket * bytesPerFrame); allocSize is the length
	 * of the work buffers initBuffers creates.
	 */
	int bufferSize = 640;
	int allocSize = 3600;
	int lastReadSize = bufferSize;
	byte[] readBuf = null;
	byte[] encodeBuf = null;
	byte[] sendBuf = null;
	byte[] tmpBuf = null;
	long lastRunStart = 0;
	/**
	 * Packets let through without a device since lastRunStart; runStep compares it with the frame
	 * intervals elapsed to pace them.
	 */
	long burstCount = 0;
	long statIoCount = 0;
	long statIoTime = 0;
	long readStartTime = 0;
	long lastSendTime = 0;
	long readLatency = 0;
	boolean firstLog = true;
	int lastReadBytes = 0;
	int idleCount = 0;
	boolean aecDisabled = false;
	int spareCount = 0;
	long voiceStartTime = 0;
	long voiceFrameCount = 0;
	/**
	 * Cached decisions, -1 until first needed: queueMode holds owner.deviceClass() for
	 * queueRecording, encodeQueueMode is 0 or 1 for whether queueSend uses a queue.
	 */
	int queueMode = -1;
	int encodeQueueMode = -1;
	boolean logOnce = true;
	boolean logOnceCache = true;
	int errorCount = 0;
	int errorStage = 0;
	int bytesRead = 0;
	long silenceStart = 0;

	/**
	 * Header build state for sendPacket; rtpVersion is 2 and the other flags stay 0, except
	 * rtpExtension, which follows whether an extension header is written.
	 */
	int rtpOffset = 0;
	int rtpVersion = 2;
	int rtpPadding = 0;
	int rtpExtension = 0;
	int rtpCsrcCount = 0;
	int rtpHeaderWord = 0;
	byte[] firstWordBytes = new byte[4];
	byte[] timestampBytes = new byte[4];
	byte[] ssrcBytes = new byte[4];
	/**
	 * Worker queues created on demand when owner.queueLevel allows. Each is used where the direct
	 * call to processPcm, encodeFrame or sendPacket would otherwise be made; closeOnTerminate
	 * shuts them down.
	 */
	AudioQueue rtpQueue = null;
	AudioQueue encodeQueue = null;
	AudioQueue sendQueue = null;
	boolean spareFlag = false;
	/**
	 * Platform effects bound to the record session id; releaseEffects frees them before each new
	 * set and on close.
	 */
	AcousticEchoCanceler echoCanceler = null;
	NoiseSuppressor noiseSuppressor = null;
	AutomaticGainControl gainControl = null;

	/**
	 * Switches the payload of outgoing packets. Values outside 0..129 are ignored, and an
	 * unchanged payload only sets extraHeaderSet. On an open device with owner.codecChangeLevel
	 * above 1, a payload needing another sample rate only marks reopenPending; otherwise codec and
	 * packet sizing are recomputed in place, the same way openDevice computes them.
	 */
	public final void setPayload( int pPayload )
	{
		if ( (pPayload < 0) || (pPayload >= 130) )
		{
			return;
		}
		extraHeaderSet = true;
		if ( payload == pPayload )
		{
			return;
		}
		try
		{
			logAt(4, "EVENT,audio recorder change payload from " + SipCore.intStr(payload) + " to " + SipCore.intStr(pPayload));
			payload = pPayload;
			boolean opened2 = false;
			// Only a running device that is not being opened is adjusted here; a closed recorder
			// picks up payload at its next openDevice.
			if ( opened && (!opening) && owner.useAudioDevice(currentEp) )
			{
				if ( owner.codecChangeLevel > 1 )
				{
					float newRate = owner.payloadSampleRate(payload);
					// With narrowband forced every payload counts as 8000 Hz, so only the codec
					// sizing can change.
					if ( rateMode <= 0 )
					{
						newRate = 8000;
					}
					if ( !SipCore.sameRate(sampleRate, newRate) )
					{
						logAt(4, "EVENT,audio recorder change sample with reopen rate from " + SipCore.floatStr(sampleRate) + " to " + SipCore.floatStr(newRate));
						opened2 = true;
						// The reopen itself is left to processPcm in the recording pipeline rather
						// than run in this caller's thread.
						reopenPending = true;
					}
				}
			}

			if ( opened2 == false )
			{
				if ( opened && (!opening) && (owner.codecChangeLevel > 1) )
				{
					int newCodec = owner.payloadCodec(payload, true);
					if ( newCodec != codec )
					{
						logAt(4, "EVENT,audio recorder change codec to " + owner.codecName(codec, 0) + " to " + owner.codecName(newCodec, 0));

						codec = newCodec;
						// The packet size of the last recording is reused when it is a multiple of
						// 160 bytes and had the same codec: 480 bytes with bytesPerFrame 160 gives
						// 3 frames, while 480 with 320 does not divide, leaves 0 and falls back to
						// the codec default.
						if ( (owner.reuseRecordFrameSize > 0) && (owner.lastRecordPacketBytes > 0) && (owner.payloadCodec(owner.lastRecordPayload, false) == codec) && (owner.lastRecordPacketBytes % 160 == 0) )
						{
							framesPerPacket = 0;
							bytesPerFrame = owner.codecFrameBytes(codec);
							if ( owner.lastRecordPacketBytes % bytesPerFrame == 0 )
							{
								framesPerPacket = owner.lastRecordPacketBytes / bytesPerFrame;
							}
							// Frame counts outside 1..6 are never used.
							if ( (framesPerPacket <= 0) || (framesPerPacket > 6) )
							{
								framesPerPacket = owner.codecFramesPerPacket(codec);
							}
						}
						else
						{
							bytesPerFrame = owner.codecFrameBytes(codec);
							framesPerPacket = owner.codecFramesPerPacket(codec);
						}
						minPacket = SipCore.minPacketSize(codec);
						minBufferBytes = owner.codecMinBytes(codec);
						// Both values scale with the frame count: 2 frames of 20 ms give a
						// frameInterval of 40.
						frameInterval = framesPerPacket * owner.codecFrameMillis(codec);
						timingBits = framesPerPacket * owner.codecFrameUnits(codec) * 8;
						frameSizeSet = true;
						// A fixed packet size of 10 or more overrides timing for codec ids above
						// -109: an override of 40 with 20 units per frame gives 2 frames and
						// timingBits 320; a count outside 1..6 falls back to the codec default and
						// then to 2.
						if ( (owner.packetSizeOverride >= 10) && (codec > -109) )
						{
							timingBits = owner.packetSizeOverride * 8;
							framesPerPacket = owner.packetSizeOverride / owner.codecFrameUnits(codec);
							if ( (framesPerPacket <= 0) || (framesPerPacket > 6) )
							{
								framesPerPacket = owner.codecFramesPerPacket(codec);
								if ( (framesPerPacket <= 0) || (framesPerPacket > 6) )
								{
									framesPerPacket = 2;
								}
							}
						}
					}
				}
			}
		}
		catch (Throwable e)
		{
			owner.logException(3, "audiorecorder.SetPayload ", e);
		}
	}

	/**
	 * Logs through owner. Level 1 and below is always written, other levels only up to
	 * owner.logLevel. Messages at level 2 or more, or any message when owner.logLevel is above 5,
	 * get the recorder ordinal appended, so a level 1 message with logLevel 3 is written untagged.
	 * Nothing is logged before owner is set.
	 */
	final void logAt( int pLevel, String pMessage )
	{
		if ( owner == null )
		{
			return;
		}
		if ( (pLevel <= 1) || (pLevel <= owner.logLevel ) )
		{
			if ( (pLevel >= 2) || (owner.logLevel > 5) )
			{
				owner.log(pLevel, pMessage + " [audiorecorder " + SipCore.intStr(recorderOrdinal) + "]", false);
			}
			else
			{
				owner.log(pLevel, pMessage, false);
			}
		}
	}

	/**
	 * Tells closeOnTerminate whether epList still holds a session in states 10..14 other than
	 * pAvoid, so the device can stay open for it. Errors are logged and count as no.
	 */
	private boolean hasOtherEp( CallSession pAvoid )
	{
		try
		{
			Iterator iter = epList.iterator();
			while ( iter.hasNext() )
			{
				CallSession session = (CallSession) iter.next();
				if ( session != null )
				{
					if ( (session.state < 15) && (session.state >= 10) )
					{
						if ( session != pAvoid )
						{
							return true; // available ep found for recording
						}
					}
				}
			}
		}
		catch (Throwable e)
		{
			owner.logException(3, "audiorecorder.HasBestEp ", e);
		}

		return false;
	}

	/**
	 * Makes pEP the recording session through setActiveEp when its state is in 7..14; for a
	 * session outside that range the recorder searches epList and the owner's sessions with
	 * assignToBestEp instead. Null is refused with false.
	 */
	public final boolean assignEp( CallSession pEP )
	{
		if ( pEP == null )
		{
			return false;
		}
		try
		{
			if ( (pEP.state >= 15) || (pEP.state < 7) )
			{
				if ( (currentEp != null) && (pEP.state < 15) && (pEP.state >= 7) )
				{
					return false;
				}
				else
				{
					return assignToBestEp( null );
				}
			}
			else
			{
				return setActiveEp( pEP );
			}
		}
		catch (Throwable e)
		{
			owner.logException(3, "audiorecorder.AssignEp ", e);
			return false;
		}
	}

	/**
	 * Binds the recorder to pEP if its state is in 7..14: sets currentEp, points the session's
	 * recorder field back here, adds it to epList unless it is already there, a null slot exists
	 * or the owner is stopping, and takes over its payload. Returns false for other states or on
	 * error, where the logged stage shows the last step reached.
	 */
	private boolean setActiveEp(CallSession pEP)
	{
		int stage = 0;
		try
		{
			stage = 1;
			if ( (pEP != null) && (pEP.state < 15) && (pEP.state >= 7) )
			{
				stage = 2;
				if ( currentEp != pEP )
				{
					stage = 3;
					currentEp = pEP;
					logAt(5, "EVENT,set audio recording as ep " + pEP.name);
					// A suppressed recorder resumes once the new session reaches state 12 or more.
					if ( suppressed && (pEP.state >= 12) && (pEP.state < 15) )
					{
						suppressed = false;
					}
				}
				else
				{
					logAt(6, "EVENT,set audio recording same as old ep " + pEP.name);
				}
				stage = 4;
				if ( currentEp.recorder != this )
				{
					stage = 5;
					currentEp.recorder = this;
				}
				stage = 6;
				boolean found = false;
				Iterator iter = epList.iterator();
				while ( iter.hasNext() )
				{
					if ( (CallSession) iter.next() == pEP )
					{
						found = true;
						break;
					}
				}
				if ( found == false )
				{
					stage = 7;
					// an empty slot in the list also counts as found
					iter = epList.iterator();
					while ( iter.hasNext() )
					{
						if ( (CallSession) iter.next() == null )
						{
							found = true;
							break;
						}
					}
				}
				if ( (found == false) && (owner != null) && (owner.stopping == false) )
				{
					stage = 8;
					epList.add(currentEp);
				}
				stage = 9;
				// Runs after currentEp is set, so setPayload's device check uses the new session.
				setPayload( currentEp.getPayload(true) );
				return true;
			}
			else
			{
				return false;
			}
		}
		catch (Throwable e)
		{
			owner.logException(3, "audiorecorder.AssignEpIntern (" + SipCore.intStr(stage) + ") ", e);
			return false;
		}
	}

	/**
	 * Detaches pEP: first tries to move recording to another session, then removes every epList
	 * entry equal to pEP and clears currentEp if it still points there. If nothing is current and
	 * the owner is not stopping, the search runs again and its result is returned; otherwise true.
	 */
	public final boolean removeEp(CallSession pEP)
	{
		// Switching before the removal keeps currentEp on a live session whenever another one
		// exists.
		assignToBestEp(pEP);
		if ( pEP != null )
		{
			try
			{
				Iterator iter = epList.iterator();
				while ( iter.hasNext() )
				{
					if ( (CallSession) iter.next() == pEP )
					{
						logAt(5, "EVENT,terminate audio recording for ep " + pEP.name);
						iter.remove();
					}
				}
			}
			catch (Throwable e)
			{
				owner.logException(3, "audiorecorder.RemoveEp ", e);
			}
			if ( currentEp == pEP )
			{
				logAt(5, "EVENT,terminate audio recording for ep " + pEP.name);
				currentEp = null;
			}
		}

		if ( (currentEp == null) && (owner != null) && (owner.stopping == false) )
		{
			return assignToBestEp(pEP);
		}
		return true;
	}


	/**
	 * Picks a session to record for, avoiding pAvoid, in falling order of preference and stopping
	 * at the first setActiveEp success: epList sessions in states 12..14 not on hold (holdState 1,
	 * 3 or 4), then the same from owner.epManager.eps; epList 10..14 not on hold; epList 12..14
	 * and then 10..14 on hold too; eps 10..14 not on hold; finally states 7..15 from epList and
	 * then eps.
	 */
	public final boolean assignToBestEp(CallSession pAvoid)
	{
		int stage = 0;
		try
		{
			stage = 1;
			Iterator iter = epList.iterator();
			while ( iter.hasNext() )
			{
				CallSession session = (CallSession) iter.next();
				if ( session != null )
				{
					// Entries above state 16 are removed while walking, through the iterator so
					// the walk stays valid.
					if ( session.state > 16 )
					{
						iter.remove();
					}
					else
					{
						if ( (session != null) && (session != pAvoid) && (session.state >= 12) && (session.state < 15) )
						{
							if ( (session.holdState != 1) && (session.holdState != 3) && (session.holdState != 4) )
							{
								stage = 2;
								if ( setActiveEp(session) )
								{
									return true;
								}
							}
						}
					}
				}

			}
			stage = 3;
			iter = owner.epManager.eps.iterator();
			stage = 4;
			while ( iter.hasNext() )
			{
				CallSession session = (CallSession) iter.next();
				if ( session != null )
				{
					if ( (session != null) && (session != pAvoid) && (session.state >= 12) && (session.state < 15) )
					{
						if ( (session.holdState != 1) && (session.holdState != 3) && (session.holdState != 4) )
						{
							stage = 5;
							if ( setActiveEp(session) )
							{
								return true;
							}
						}
					}
				}
			}

			stage = 6;
			iter = epList.iterator();
			while ( iter.hasNext() )
			{
				stage = 7;
				CallSession session = (CallSession) iter.next();
				if ( session != null )
				{
					if ( (session.state >= 10) && (session.state < 15) )
					{
						if ( (session != pAvoid) && (session.holdState != 1) && (session.holdState != 3) && (session.holdState != 4) )
						{
							stage = 8;
							if ( setActiveEp(session) )
							{
								return true;
							}
						}
					}
				}
			}
			stage = 9;
			iter = epList.iterator();
			while ( iter.hasNext() )
			{
				stage = 10;
				CallSession session = (CallSession) iter.next();
				if ( session != null )
				{
					if ( (session.state >= 12) && (session.state < 15) )
					{
						if ( session != pAvoid )
						{
							stage = 11;
							if ( setActiveEp(session) )
							{
								return true;
							}
						}
					}
				}
			}
			stage = 12;
			iter = epList.iterator();
			while ( iter.hasNext() )
			{
				stage = 13;
				CallSession session = (CallSession) iter.next();
				if ( session != null )
				{
					if ( (session.state >= 10) && (session.state < 15) )
					{
						if ( session != pAvoid )
						{
							stage = 14;
							if ( setActiveEp(session) )
							{
								return true;
							}
						}
					}
				}
			}

			stage = 15;
			iter = owner.epManager.eps.iterator();
			stage = 16;
			while ( iter.hasNext() )
			{
				CallSession session = (CallSession) iter.next();
				stage = 17;
				if ( session != null )
				{
					if ( (session != null) && (session != pAvoid) && (session.state >= 10) && (session.state < 15) )
					{
						if ( (session.holdState != 1) && (session.holdState != 3) && (session.holdState != 4) )
						{
							stage = 18;
							if ( setActiveEp(session) )
							{
								return true;
							}
						}
					}
				}
			}
			stage = 19;
			iter = epList.iterator();
			while ( iter.hasNext() )
			{
				stage = 20;
				CallSession session = (CallSession) iter.next();
				if ( session != null )
				{
					if ( (session.state < 16) && (session.state >= 7) )
					{
						if ( session != pAvoid )
						{
							stage = 21;
							if ( setActiveEp(session) )
							{
								return true;
							}
						}
					}
				}
			}

			stage = 22;
			iter = owner.epManager.eps.iterator();
			stage = 23;
			while ( iter.hasNext() )
			{
				CallSession session = (CallSession) iter.next();
				stage = 24;
				if ( session != null )
				{
					if ( (session != null) && (session != pAvoid) && (session.state >= 7) && (session.state < 16) )
					{
						stage = 25;
						if ( setActiveEp(session) )
						{
							return true;
						}
					}
				}

			}

			// When currentEp is missing or past state 16, a session is taken directly without
			// setActiveEp, so its payload and back link are not set and pAvoid is not consulted:
			// states 7..15 first, then any state up to 16, each from epList before eps.
			stage = 26;
			if ( (currentEp == null) || (currentEp.state > 16) )
			{
				// last resort: take any usable ep without full assignment
				stage = 27;
				iter = epList.iterator();
				while ( iter.hasNext() )
				{
					stage = 28;
					CallSession session = (CallSession) iter.next();
					if ( session != null )
					{
						if ( (session.state >= 7) && (session.state < 16) )
						{
							stage = 29;
							if ( currentEp != session )
							{
								currentEp = session;
							}
							return true;
						}
					}
				}
				iter = owner.epManager.eps.iterator();
				stage = 30;
				while ( iter.hasNext() )
				{
					stage = 31;
					CallSession session = (CallSession) iter.next();
					if ( session != null )
					{
						if ( (session.state >= 7) && (session.state < 16) )
						{
							stage = 32;
							if ( currentEp != session )
							{
								currentEp = session;
							}
							return true;
						}
					}
				}
				stage = 33;
				iter = epList.iterator();
				while ( iter.hasNext() )
				{
					stage = 34;
					CallSession session = (CallSession) iter.next();
					if ( session != null )
					{
						if ( session.state <= 16 )
						{
							stage = 35;
							if ( currentEp != session )
							{
								currentEp = session;
							}
							return true;
						}
					}
				}
				stage = 36;
				iter = owner.epManager.eps.iterator();
				stage = 37;
				while ( iter.hasNext() )
				{
					CallSession session = (CallSession) iter.next();
					stage = 38;
					if ( session != null )
					{
						if ( session.state <= 16 )
						{
							stage = 39;
							if ( currentEp != session )
							{
								currentEp = session;
							}
							return true;
						}
					}
				}
			}
			// False leaves currentEp as it was.
			return false;
		}
		catch (Throwable e)
		{
			owner.logException(3, "audiorecorder.AssignToBestEp " + SipCore.intStr(stage), e);
			return false;
		}
	}

	/**
	 * Takes the owner from pEP, binds to pEP or the best other session, and keeps that session's
	 * phoneApi, later used to stop ringtones. The payload is the owner's default when no session
	 * was bound, and owner.forcedPayload wins when it is set and enabled. Nothing is opened or
	 * started here; openEx and startThread do that.
	 */
	public AudioRecorder(CallSession pEP)
	{
		owner = pEP.core;
		epList = new LinkedList();
		assignEp(pEP);
		if ( currentEp != null )
		{
			rtpSender = currentEp.phoneApi;
		}
		try
		{
			setName("AudioRecorder");
			opened = false;
			keepAliveTime = SipCore.now();
			sendRetryTime = SipCore.now();
			startTime = SipCore.now();
			lastRunStart = SipCore.now();
			burstCount = 0;

			rateMode = owner.sampleRateMode;
			// A new recorder starts with no reopen request pending on the owner.
			owner.reopenRequested = false;
			savedDevice = owner.recordDevice;
			if ( currentEp == null )
			{
				payload = owner.defaultPayload();
			}
			if ( (owner.forcedPayload != -1) && owner.isPayloadEnabled(owner.forcedPayload) )
			{
				payload = owner.forcedPayload;
			}

			owner.recorderCount++;
			totalRecorders++;
			recorderOrdinal = totalRecorders;
			// instanceId cycles through 1..9 across recorders from a random start: a first draw of
			// 7 gives 8, the next recorder 9, the one after 1.
			if ( recorderSeq == 0 )
			{
				recorderSeq = owner.randomInt(0, 7);
			}
			recorderSeq++;
			if ( recorderSeq >= 10 )
			{
				recorderSeq = 1;
			}
			instanceId = recorderSeq;
			logAt(5, "EVENT,new audiorecorder created (" + owner.objectInfo(this) + ")");
			if ( currentEp != null )
			{
				// The owner keeps the ssrc of the session bound last.
				owner.lastSsrc = currentEp.ssrc;
			}
		}
		catch (Throwable e)
		{
			owner.logException(3, "audiorecorder.ctor ", e);
		}
	}

	/**
	 * Queues digits for RFC 2833 sending after binding the recorder to pEP. A queue already longer
	 * than 32 characters is emptied before appending, so the new digits then stand alone. Null or
	 * empty input returns false.
	 */
	public final boolean queueRfcDigits( String pDigits, CallSession pEP )
	{
		if ( (pDigits == null) || (pDigits.length() <= 0) )
		{
			return false;
		}
		assignEp(pEP);
		if ( rfcDigits.length() > 32 )
		{
			rfcDigits = "";
		}
		rfcDigits += pDigits;
		return true;
	}

	/**
	 * Queues digits for the tones processPcm mixes in, with the same 32-character reset as
	 * queueRfcDigits; no session is bound here.
	 */
	public final boolean queueInbandDigits( String pDigits )
	{
		if ( (pDigits == null) || (pDigits.length() <= 0) )
		{
			return false;
		}
		if ( inbandDigits.length() > 32 )
		{
			inbandDigits = "";
		}
		inbandDigits += pDigits;
		return true;
	}

	/**
	 * Releases each effect in its own try so a failing release does not keep the others; all three
	 * fields end up null.
	 */
	@SuppressLint("NewApi")
	private void releaseEffects()
	{
		try
		{
			if ( echoCanceler != null )
			{
				echoCanceler.release();
			}
		}
		catch (Throwable e){}
		echoCanceler = null;
		try
		{
			if ( noiseSuppressor != null )
			{
				noiseSuppressor.release();
			}
		}
		catch (Throwable e){}
		noiseSuppressor = null;
		try
		{
			if ( gainControl != null )
			{
				gainControl.release();
			}
		}
		catch (Throwable e){}
		gainControl = null;
	}

	/**
	 * Opens with pFlags above 1 close the line with the retry flag set.
	 */
	private void closeLineByMode(int pMode)
	{
		if ( pMode > 1 )
		{
			closeLineWithRetry(true);
		}
		else
		{
			closeLineWithRetry(false);
		}
	}

	/**
	 * Stops and releases the AudioRecord and its effects in place, then marks the recorder closed.
	 * Each platform call has its own catch, so a failing stop still reaches release. Resetting
	 * lastOpenTime ends the close window closeLineWithRetry opens.
	 */
	public final void closeLine()
	{
		try
		{
			if ( audioRecord != null )
			{
				logAt(5, "EVENT,audiorecorder closeline");

				try
				{
					audioRecord.stop();
				}
				catch (Throwable e){}

				releaseEffects();

				try
				{
					AudioRecorder.openCount--;
					audioRecord.release();
				}
				catch (Throwable e){}

				audioRecord = null;
			}
			opened = false;
		}
		catch (Throwable e)
		{
			owner.logException(2, "audiorecorder.CloseLineInner", e);
		}
		lastOpenTime = 0;
	}

	/**
	 * Closes the device on a helper task and drops the session's silence detector and AEC.
	 * lastOpenTime marks a close in progress: a second call within 4000 ms of it returns at once,
	 * and runStep skips reading meanwhile; it is reset to 0 at the end.
	 */
	private void closeLineWithRetry(boolean pRetry)
	{
		try
		{
			if ( (lastOpenTime != 0) && (SipCore.now() - lastOpenTime < 4000) )
			{
				return;
			}
			lastOpenTime = SipCore.now();
			opened = false;
			boolean logged = false;

			if ( pRetry )
			{
				// owner.closeRetryLevel above 2 turns the retry request off.
				if ( owner.closeRetryLevel > 2 )
				{
					pRetry = false;
				}
			}

			boolean needClose = (audioRecord != null);
			if ( needClose )
			{
				logged = true;
				// the line is closed on a helper task so a blocking release can not hang this thread
				MAsyncTask asyncT = new MAsyncTask(owner);
				// Task type 16 carries the recorder and the retry flag; the wait is cut to 500 ms
				// while the owner stops and is 2200 ms otherwise. Without an AudioRecord,
				// closeLine runs directly instead.
				asyncT.taskType = 16;
				asyncT.recorder = this;
				asyncT.incoming = pRetry;
				asyncT.start();

				if ( owner.stopping )
				{
					asyncT.waitForTask(500L);
				}
				else
				{
					asyncT.waitForTask(2200L);
				}
			}
			else
			{
				closeLine();
			}

			if ( (currentEp != null) && (currentEp.silenceDetector != null) )
			{
				logged = true;
				currentEp.silenceDetector = null;
			}
			if ( (currentEp != null) && (currentEp.aec != null) )
			{
				try
				{
					logged = true;
					currentEp.aec.close();
				}
				catch (Throwable e){}
				currentEp.aec = null;
			}

			audioFormat = null;
			opened = false;

			if ( logged )
			{
				logAt(5, "EVENT,audiorecorder closeline finished");
			}

		}
		catch (Throwable e)
		{
			owner.logException(2, "audiorecorder.CloseLine", e);
		}
		lastOpenTime = 0;
	}

	/**
	 * Closes and reopens the device at the current sampleRate; processPcm, encodeFrame and runStep
	 * call it when a payload change, a read stall or a conference needs another rate. From the
	 * 20th call on it gives up, logging once. Up to 7 openDevice attempts run with pFlags 0..6,
	 * each a different open variant, with a 100 ms pause after the third; if all fail at a
	 * wideband rate, rateMode becomes -20 and 7 more run at 8000 Hz.
	 */
	public final boolean reopen( int pPhase )
	{
		try
		{
			reopenCount++;
			if ( reopenCount >= 20 )
			{
				if ( reopenCount == 20 )
				{
					logAt(5, "ERROR,skipping reopen because too many");
				}
				return false;
			}
			logAt(3, "EVENT,reopen audio recorder with samplerate " + SipCore.floatStr(sampleRate) + " old was " + SipCore.floatStr(openedRate) );
			opening = true;
			reopenPending = false;
			owner.reopenRequested = false;
			// The timestamp moves on by one packet so the time spent reopening still counts in the
			// RTP timeline.
			advanceTimestamp();
			closeLineWithRetry(false);

			if ( (currentEp != null) && (currentEp.state >= 15) )
			{
				logAt(5, "EVENT,ep terminated");
				opening = false;
				return false;
			}

			if ( audioRecord != null )
			{
				SipCore.pause(1L);
			}
			boolean retVal = false;
			int rtry = 0;
			for (rtry = 0; rtry < 7; rtry++)
			{
				if ( openDevice(currentEp, false, rtry, true, pPhase ) )
				{
					// Buffers are rebuilt because the open may have changed framesPerPacket or
					// bytesPerFrame.
					initBuffers();
					retVal = true;
					break;
				}
				if ( (currentEp != null) && (currentEp.state >= 15) )
				{
					logAt(5, "EVENT,ep terminated");
					opening = false;
					return false;
				}
				if ( rtry == 2 )
				{
					SipCore.pause(100L);
				}
			}

			if ( (currentEp != null) && (currentEp.state >= 15) )
			{
				logAt(5, "EVENT,ep terminated");
				opening = false;
				return false;
			}

			if ( (retVal == false) && (sampleRate > 9000) )
			{
				logAt(4, "WARNING,reopen retry with narrowband");
				rateMode = -20;
				owner.sampleRateMode = -20;
				sampleRate = 8000;
				for (rtry = 0; rtry < 7; rtry++)
				{
					if ( openDevice(currentEp, false, rtry, true, pPhase ) )
					{
						initBuffers();
						retVal = true;
						break;
					}
					if ( (currentEp != null) && (currentEp.state >= 15) )
					{
						logAt(5, "EVENT,ep terminated");
						opening = false;
						return false;
					}
					if ( rtry == 2 )
					{
						SipCore.pause(100L);
					}
				}
			}
			opening = false;
			return retVal;
		}
		catch (Throwable e)
		{
			owner.logException(2, "audiorecorder.ReOpen", e);
		}
		opening = false;
		return false;
	}

	/**
	 * Builds a name from the owner's source mode and the source chosen at the last open, such as
	 * "A_1_VOICE_COMMUNICATION"; openedDevice is returned only if that fails.
	 */
	public final String getDeviceName()
	{
		try
		{
			return "A_" + SipCore.intStr(owner.recordSourceMode) + "_" + audioSourceName;
		}
		catch (Throwable e)
		{
			owner.logException(2, "audiorecorder.GetOpenedDeviceName", e);
			return openedDevice;
		}
	}


	/**
	 * Opens the recording device one of two ways. With owner.openThreadMode 1 or 3 the request
	 * goes to the recorder thread through openState, and this call polls every 50 ms for up to
	 * pTimeout ms, so 3000 gives 60 polls; it returns true only if the thread reports success, or
	 * at once when pTimeout is 0 or less. Otherwise openDevice runs here once with the given
	 * pFlags.
	 */
	public final boolean openEx( CallSession pEP, boolean pCheckOnly, int pFlags, boolean pFlag2, int pPhase, int pTimeout, int pAttempts )
	{
		try
		{
			savedDevice = owner.recordDevice;
			// With pFlags 5, a named device that differs from owner.recordDevice is tried first
			// through a nested call with pFlags 0; if that fails, owner.recordDevice and
			// openedDevice go back to the previous name.
			if ( (pFlags == 5) && (pCheckOnly == false) && (pFlag2 == false) )
			{
				String devbyname = owner.recordDeviceName(0);
				if ( (devbyname.length() > 0) && (devbyname.equals(owner.recordDevice) == false) )
				{
					String prevDev = owner.recordDevice;
					owner.recordDevice = devbyname;

					logAt(5, "EVENT,try using audio recording device " + devbyname );

					openedDevice = devbyname;
					if ( openEx( pEP, pCheckOnly, 0, pFlag2, pPhase, pTimeout, pAttempts ) )
					{
						return true;
					}
					owner.recordDevice = prevDev; // restore original
					openedDevice = prevDev;
				}
			}
			if ( (owner.openThreadMode == 1) || (owner.openThreadMode == 3) )
			{
				// the open is done by the recorder thread, wait here for its result
				openBeginTime = SipCore.now();
				openEp = pEP;
				openCheckOnly = pCheckOnly;
				openFlags = pFlags;
				openFlag2 = pFlag2;
				openPhase = pPhase;
				openAttempts = pAttempts;
				// openState is set after the arguments it goes with; runStep reads them when it
				// sees 1, so startThread must have run for the request to be served.
				openState = 1;

				if ( pTimeout <= 0 )
				{
					return true;
				}
				int loops = pTimeout / 50;
				for ( int i = 0; i < loops; i++ )
				{
					SipCore.pause(50L);
					// Waiting ends early when the owner exits or stops or the thread has reported
					// 3 or 4.
					if ( owner.exiting || owner.stopping || (openState > 2) )
					{
						break;
					}
				}

				if ( openState == 3 )
				{
					return true;
				}
			}
			else
			{
				opening = true;
				boolean retVal = openDevice( pEP, pCheckOnly, pFlags, pFlag2, pPhase );
				if ( retVal )
				{
					// Only the direct path counts opens and clears vad, so processPcm creates a
					// fresh limiter.
					openCount++;
					openFailed = false;
					vad = null;
				}
				else
				{
					openFailed = true;
				}
				opening = false;
				return retVal;
			}
		}
		catch (Throwable e)
		{
			owner.logException(3, "audiorecorder.OpenExExEx", e);
		}

		opening = false;
		return false;
	}



	/**
	 * Serves an open request from openEx on the recorder thread: up to pAttempts openDevice calls,
	 * each with the attempt number as pFlags, stopping when the session reaches state 15 or the
	 * owner stops. After the third failure it pauses 150 ms and stops the ringtone. Without
	 * success it may still return true, with sendFailState from owner.sendRtpIfOpenFail and AEC
	 * paused for an hour, so silence is sent; conference mode 1 with more than one conference
	 * skips this.
	 */
	private boolean openInnerEx(CallSession pEP, boolean pCheckOnly, int pFlags, boolean pFlag2, int pPhase, int pAttempts)
	{
		try
		{
			boolean audioRet = false;
			opening = true;
			errorStage = 13;
			logAt(5, "EVENT,check start media 4009 " + SipCore.intStr(pFlags));
			for ( int rtry = 0; rtry < pAttempts; rtry++ )
			{
				errorStage = 14;
				logAt(5, "EVENT,check start media 4010 " + SipCore.intStr(rtry) );
				if ( ((pEP != null) && (pEP.state >= 15)) || owner.stopping )
				{
					break;
				}
				if ( openDevice(pEP, pCheckOnly, rtry, pFlag2, pPhase ) )
				{
					audioRet = true;
					break;
				}
				if ( rtry == 2 )
				{
					logAt(5, "EVENT,check start media 4011" );
					SipCore.pause(150L);
					rtpSender.stopRingtone(63);
				}
			}
			errorStage = 15;
			logAt(5, "EVENT,check start media 4012" );
			opening = false;
			if ( ((pEP == null) || (pEP.state < 15)) && !owner.stopping )
			{
				if ( audioRet )
				{
					errorStage = 16;
					owner.aecPauseUntil = 0;
					logAt(5, "EVENT,check start media 4013");
					return true;
				}
				if ( (owner.conferenceMode == 1) && (owner.epManager.conferenceCount() > 1) )
				{
					; // multiple conferences: do not send without device
				}
				else if ( ((pEP == null) || (pEP.state < 15)) && (owner.sendRtpIfOpenFail > 0) )
				{
					sendFailState = owner.sendRtpIfOpenFail;
					owner.aecPauseUntil = SipCore.now() + 3600000L;
					logAt(5, "EVENT,check start media 4014");
					return true;
				}
			}
			else
			{
				// A terminated session or stopping owner hands over to closeOnTerminate.
				closeOnTerminate(pEP);
			}
		}
		catch (Throwable e)
		{
			owner.logException(3, "audiorecorder.OpenInnerEx (" + SipCore.intStr(errorStage) + ")", e);
		}
		opening = false;
		return false;
	}

	/**
	 * Opens AudioRecord for the current payload and rate. pFlags selects a variant: 1 swaps source
	 * modes 0 and 1, 2 uses MIC with four times the minimum buffer, 3 uses DEFAULT with a doubled
	 * buffer, 4 uses VOICE_UPLINK with half the buffer, 5 cycles through every source, 6 uses
	 * DEFAULT; 4 and above also use channel configuration 2 instead of 16. Sizing, owner AEC
	 * settings, buffer, source, creation, start and effects follow in that order; a failure closes
	 * the line and returns false.
	 */
	@SuppressLint("NewApi")
	private synchronized boolean openDevice(CallSession pEP, boolean pCheckOnly, int pFlags, boolean pFlag2, int pPhase )
	{
		int stage = 0;
		try
		{
			stage = 1;
			reopenPending = false;
			owner.reopenRequested = false;
			opening = true;
			// A different session passed in becomes current and its payload is applied before
			// sizing.
			if ( (pEP != null) && (currentEp != pEP) )
			{
				logAt(5, "EVENT,set audio recording2 as ep " + pEP.name);
				currentEp = pEP;
				setPayload( currentEp.getPayload(true) );
			}
			if ( ((currentEp != null) && (currentEp.state >= 15)) || owner.stopping )
			{
				logAt(5, "EVENT,ep terminated while opening");
				return false;
			}

			logAt(3, "EVENT,open audio recorder try " + SipCore.intStr(pFlags) + " from " + SipCore.intStr(pPhase) + " (" + owner.objectInfo(this) + ")" );

			owner.recordIntervalStat = "";
			// An open clears an earlier stop request, so the loop in run keeps going afterwards.
			if ( stopRequested )
			{
				stopRequested = false;
				logAt(5, "WARNING,recorder was already terminated before" );
			}

			// tmpRate stays -2 when pFlag2 is set, and then the current sampleRate is kept as the
			// rate.
			float tmpRate = -2;
			if ( pFlag2 == false )
			{
				tmpRate = owner.payloadSampleRate(payload);
				if ( (rateMode <= 0) && !pCheckOnly && ((tmpRate > 8001) || (tmpRate < 7999)) )
				{
					logAt(4, "WARNING,high sample rate not supported. set sample rate back to 8000" );
					tmpRate = 8000;
				}
			}
			readCount = 0;
			float newRate = tmpRate;
			if ( tmpRate < 0 )
			{
				newRate = sampleRate;
			}
			// Below conference mode 3, or with nothing open, a new instance is opened. In
			// conference modes 3 and above an open device is kept unless owner.reopenOnRateChange
			// is 2 or more and the new rate is not close to the opened one.
			if ( ((owner.conferenceMode != 3) && (owner.conferenceMode <= 3)) || !opened )
			{
				logAt(4, "EVENT,open new audio instance " + SipCore.intStr(owner.conferenceMode) );
			}
			else
			{
				if ( (owner.reopenOnRateChange < 2) || SipCore.closeRate(openedRate, newRate) )
				{
					logAt(3, "EVENT,open audio recorder already opened" );
					return true;
				}
				logAt(3, "EVENT,reopen audio recorder with different samplerate. old: " + SipCore.floatStr(openedRate) + " new: " + SipCore.floatStr(newRate) );
			}
			if ( tmpRate > 0 )
			{
				sampleRate = tmpRate;
			}

			if ( pFlags > 1 )
			{
				owner.recorderRetried = true;
			}
			if ( pFlags > 0 )
			{
				owner.audioTrick = 7;
			}
			lastReadTime = SipCore.now();
			zeroReadCount = 0;

			// Unless only checking, narrowband mode maps codec ids -104 and -105 to -101, and
			// -1011, -1012 and -1013 to -109, before the sizes are taken.
			codec = owner.payloadCodec(payload, true);
			if ( (rateMode <= 0) && !pCheckOnly )
			{
				if ( (codec == -104) || (codec == -105) )
				{
					codec = -101;
				}
				else if ( (codec == -1011) || (codec == -1013) || (codec == -1012) )
				{
					codec = -109;
				}
			}
			cachedLen = 0;
			cachedBytes = null;
			// Same packet sizing as in setPayload, recomputed for the codec of this open.
			if ( (owner.reuseRecordFrameSize > 0) && (owner.lastRecordPacketBytes > 0) && (owner.payloadCodec(owner.lastRecordPayload, false) == codec) && (owner.lastRecordPacketBytes % 160 == 0) )
			{
				logAt(5, "EVENT,audio recorder set frame size after last rec " + SipCore.intStr(owner.lastRecordPacketBytes) + " " + SipCore.intStr(owner.lastRecordPayload) );
				framesPerPacket = 0;
				bytesPerFrame = owner.codecFrameBytes(codec);
				if ( owner.lastRecordPacketBytes % bytesPerFrame == 0 )
				{
					framesPerPacket = owner.lastRecordPacketBytes / bytesPerFrame;
				}
				if ( (framesPerPacket <= 0) || (framesPerPacket > 6) )
				{
					framesPerPacket = owner.codecFramesPerPacket(codec);
				}
			}
			else
			{
				bytesPerFrame = owner.codecFrameBytes(codec);
				framesPerPacket = owner.codecFramesPerPacket(codec);
			}
			minPacket = SipCore.minPacketSize(codec);
			minBufferBytes = owner.codecMinBytes(codec);
			frameInterval = framesPerPacket * owner.codecFrameMillis(codec);
			timingBits = framesPerPacket * owner.codecFrameUnits(codec) * 8;
			frameSizeSet = true;
			if ( (owner.packetSizeOverride >= 10) && (codec > -109) )
			{
				timingBits = owner.packetSizeOverride * 8;
				framesPerPacket = owner.packetSizeOverride / owner.codecFrameUnits(codec);
				if ( (framesPerPacket <= 0) || (framesPerPacket > 6) )
				{
					framesPerPacket = owner.codecFramesPerPacket(codec);
					if ( (framesPerPacket <= 0) || (framesPerPacket > 6) )
					{
						framesPerPacket = 2;
					}
				}
			}
			// A fresh open starts with an empty read buffer and puts the marker bit on the first
			// packet.
			readOffset = 0;
			markerPending = 1;
			lastRunStart = SipCore.now();
			burstCount = 0;
			stage = 3;
			String epInfo = "";
			if ( owner.recordDevice == null )
			{
				owner.recordDevice = "";
			}
			if ( currentEp != null )
			{
				stage = 384417;
				epInfo = " payload: " + SipCore.intStr(currentEp.getPayload(true)) + " codec:  " + owner.codecName(owner.payloadCodec(currentEp.getPayload(true), false), 0) + " starting with rtp cseq " + SipCore.intStr(currentEp.firstSequence);
			}
			stage = 384418;
			if ( owner.recordDevice.length() > 0 )
			{
				openedDevice = owner.recordDevice;
			}
			logAt(3, "EVENT,open audio recorder instance: " + SipCore.intStr(owner.recorderCount) + " device: " + owner.recordDevice + " samplerate: " + SipCore.floatStr(sampleRate)
					+ " timing: " + SipCore.longStr((long) (timingBits / 8)) + " (" + owner.codecFrameUnits(codec) + ") frames: " + SipCore.intStr(framesPerPacket)
					+ " ival: " + SipCore.intStr(frameInterval) + " (" + SipCore.intStr(owner.codecFramesPerPacket(codec)) + ") pcmbuff: " + SipCore.intStr(framesPerPacket * bytesPerFrame)
					+ " (" + SipCore.intStr(bytesPerFrame) + ") min: " + SipCore.intStr(minBufferBytes) + " " + epInfo);
			// Any instance still open is closed before the new one is created.
			closeLineByMode(pFlags);
			stage = 501;
			logAt(5, "EVENT,audiorec open 100...");
			// openedRate is taken before the attempt, so later rate comparisons use the requested
			// rate even if the open falls back to 8000 Hz.
			openedRate = sampleRate;
			AudioManager manager = (AudioManager) owner.systemService("audio");
			// Headset and AEC checks run once per owner, tracked by headsetChecked. A wired
			// headset sets owner.headsetAecMode to 0 and otherwise 2; owner.aecLevel 1 likewise
			// becomes 0 with a headset and 2 without, unless AEC failed before, which switches it
			// off.
			if ( !owner.headsetChecked && (owner.headsetAecMode == 1) )
			{
				stage = 502;
				logAt(6, "EVENT, check devisheadset");
				if ( owner.recordDevice == null )
				{
					owner.recordDevice = "";
				}
				int headset;
				if ( (owner.sdkLevel >= 5) && (manager != null) && manager.isWiredHeadsetOn() )
				{
					logAt(5, "EVENT,audiotrick headset is on on rec");
					headset = 1;
					owner.audioTrick = 8;
				}
				else
				{
					headset = 0;
				}
				if ( headset == 2 )
				{
					logAt(6, "EVENT, check firstheadset");
					headset = owner.headsetState();
				}
				if ( headset == 1 )
				{
					owner.headsetAecMode = 0;
				}
				else
				{
					owner.headsetAecMode = 2;
				}
			}
			if ( !owner.headsetChecked && (owner.aecLevel == 1) )
			{
				stage = 503;
				if ( owner.aecFailed )
				{
					owner.aecLevel = 0;
					owner.aecAlgorithm = 0;
				}
				else
				{
					stage = 504;
					logAt(6, "EVENT, check devisheadset2");
					if ( owner.recordDevice == null )
					{
						owner.recordDevice = "";
					}
					int headset;
					if ( (owner.sdkLevel >= 5) && (manager != null) && manager.isWiredHeadsetOn() )
					{
						logAt(5, "EVENT,audiotrick headset is on on rec");
						owner.audioTrick = 9;
						headset = 1;
					}
					else
					{
						headset = 0;
					}
					if ( headset == 2 )
					{
						logAt(6, "EVENT, check firstheadset2");
						headset = owner.headsetState();
					}
					if ( headset == 1 )
					{
						owner.aecLevel = 0;
					}
					else
					{
						owner.aecLevel = 2;
					}
					if ( owner.aecAlgorithmMode == 0 )
					{
						owner.aecAlgorithm = 0;
					}
					else if ( owner.aecAlgorithmMode == 1 )
					{
						if ( (owner.aecLevel == 0) && (owner.aecAlgorithm != 2) )
						{
							owner.aecAlgorithm = 0;
						}
						else if ( owner.aecAlgorithm <= 0 )
						{
							if ( owner.cpuScore(true) < 4000 )
							{
								owner.aecAlgorithm = 1;
							}
							else
							{
								owner.aecAlgorithm = 2;
							}
						}
					}
				}
			}
			owner.headsetChecked = true;
			stage = 505;
			// The algorithm is settled on every open: none when aecLevel is 0 or less, otherwise 1
			// on a cpuScore below 4000 and 2 from 4000 up. For example aecLevel 2 with cpuScore
			// 3500 gives 1.
			if ( owner.aecLevel <= 0 )
			{
				owner.aecAlgorithm = 0;
			}
			else if ( owner.cpuScore(true) < 4000 )
			{
				owner.aecAlgorithm = 1;
			}
			else
			{
				owner.aecAlgorithm = 2;
			}
			// Playback mode 3 is resolved here: 1 when the algorithm or level is 1, 2 for
			// algorithm 2, else 0.
			if ( owner.aecPlaybackMode == 3 )
			{
				if ( (owner.aecLevel > 0) || (owner.aecAlgorithm > 0) )
				{
					if ( (owner.aecAlgorithm == 1) || (owner.aecLevel == 1) )
					{
						owner.aecPlaybackMode = 1;
					}
					else if ( owner.aecAlgorithm == 2 )
					{
						owner.aecPlaybackMode = 2;
					}
					else
					{
						owner.aecPlaybackMode = 0;
					}
				}
				else
				{
					owner.aecPlaybackMode = 0;
				}
			}
			// When the session is not to use the device, the recorder counts as open without an
			// AudioRecord, and sendFailState from owner.sendRtpIfNoDevice decides whether silence
			// is sent.
			if ( !owner.useAudioDevice(currentEp) )
			{
				logAt(3, "EVENT, not using audio physical recorder device");
				stage = 506;
				sendFailState = owner.sendRtpIfNoDevice;
				opened = true;
				payloadAtOpen = payload;
				return true;
			}
			stage = 507;
			try
			{
				// Parameters set through AudioManager; errors are swallowed so they never stop the
				// open.
				if ( (owner.sdkLevel >= 5) && (manager != null) )
				{
					stage = 508;
					if ( owner.noiseSuppressLevel > 0 )
					{
						manager.setParameters("noise_suppression=on");
					}
					if ( owner.agcLevel > 0 )
					{
						manager.setParameters("auto_gain=on");
						manager.setParameters("agc=on");
					}
					if ( owner.echoCancelLevel > 0 )
					{
						manager.setParameters("echo_cancellation=on");
						manager.setParameters("echo_cancel=on");
						manager.setParameters("aec=on");
					}
				}
			}
			catch (Throwable e){}
			// Configuration 16 is used from SDK level 5 for pFlags below 4, 2 otherwise; the
			// minimum buffer is asked for that configuration and encoding 2.
			int channelConfig;
			if ( (owner.sdkLevel >= 5) && (pFlags < 4) )
			{
				channelConfig = 16;
			}
			else
			{
				channelConfig = 2;
			}
			stage = 509;
			int minBufferSize = AudioRecord.getMinBufferSize((int) sampleRate, channelConfig, 2);
			stage = 510;
			// A minimum of 0 or less, or above 32000, is treated as a failed query and replaced by
			// 320.
			if ( minBufferSize <= 0 )
			{
				logAt(3, "WARNING,audiorecorder min buffsize ret " + SipCore.intStr(minBufferSize));
				minBufferSize = 320;
			}
			else if ( minBufferSize > 32000 )
			{
				logAt(3, "WARNING,audiorecorder min buffsize ret " + SipCore.intStr(minBufferSize));
				minBufferSize = 320;
			}
			else
			{
				logAt(5, "EVENT,audiorecorder min buffsize ret " + SipCore.intStr(minBufferSize));
			}
			// The buffer is a multiple of one packet, raised when below the platform minimum and
			// then adjusted by pFlags. Example: 2 frames of 320 bytes with recordBufferFactor 4
			// give 2560; with a minimum of 4096 that becomes 8192, and pFlags 4 halves it to 4096.
			// The last check keeps it at the minimum or above.
			int recBufferSize = framesPerPacket * bytesPerFrame * owner.recordBufferFactor;
			if ( recBufferSize < minBufferSize )
			{
				recBufferSize = minBufferSize * 2;
			}
			if ( pFlags == 2 )
			{
				recBufferSize = minBufferSize * 4;
			}
			else if ( pFlags == 3 )
			{
				recBufferSize *= 2;
			}
			else if ( pFlags == 4 )
			{
				recBufferSize /= 2;
			}
			else if ( pFlags == 5 )
			{
				recBufferSize = minBufferSize * 2;
			}
			stage = 511;
			if ( recBufferSize < minBufferSize )
			{
				recBufferSize = minBufferSize;
			}
			boolean started = false;
			// The microphone is unmuted before opening; a failure is only logged as a warning.
			try
			{
				manager.setMicrophoneMute(false);
			}
			catch (Throwable e)
			{
				owner.logWarning(2, "audiorecorder.setMicrophoneMuteOff", e);
			}
			try
			{
				stage = 512;
				// The source follows owner.recordSourceMode, with pFlags 1 swapping modes 0 and 1
				// so a retry tries the other one. Mode 1 uses VOICE_COMMUNICATION from SDK level
				// 10 except on one device model below level 11, which gets MIC.
				int source = 1;
				int sourceMode = owner.recordSourceMode;
				if ( pFlags == 1 )
				{
					logAt(5, "EVENT,audiotrickrec trycount");
					if ( sourceMode == 0 )
					{
						sourceMode = 1;
					}
					else if ( sourceMode == 1 )
					{
						sourceMode = 0;
					}
				}
				stage = 513;
				switch ( sourceMode )
				{
				case 0:
					audioSourceName = "DEFAULT";
					source = 0;
					break;
				case 1:
					if ( (owner.sdkLevel < 11) && Build.DEVICE.toUpperCase(SipCore.locale).startsWith("GT-I9100") )
					{
						source = 1;
						audioSourceName = "MIC";
					}
					else if ( owner.sdkLevel >= 11 )
					{
						source = 7;
						audioSourceName = "VOICE_COMMUNICATION";
					}
					else if ( owner.sdkLevel >= 10 )
					{
						source = 7;
						audioSourceName = "VOICE_COMMUNICATION_old";
					}
					else
					{
						source = 0;
						audioSourceName = "DEFAULT";
					}
					break;
				case 2:
					audioSourceName = "MIC";
					source = 1;
					break;
				case 3:
					audioSourceName = "VOICE_CALL";
					source = 4;
					break;
				case 4:
					audioSourceName = "VOICE_DOWNLINK";
					source = 3;
					break;
				case 5:
					audioSourceName = "VOICE_UPLINK";
					source = 2;
					break;
				case 6:
					if ( owner.sdkLevel >= 11 )
					{
						audioSourceName = "VOICE_COMMUNICATION";
						source = 7;
						break;
					}
					audioSourceName = "DEFAULT";
					source = 0;
					break;
				default:
					break;
				}
				if ( owner.isSamsung() && (pFlags != 5) )
				{
					stage = 514;
					logAt(5, "EVENT,recorder samsung trick");
					owner.audioTrick = 10;
					manager.setMode(2);
					manager.setMode(0);
				}
				stage = 515;
				// pFlags 2, 3, 4 and 6 override the source chosen above; 3 also switches the audio
				// mode to 2 and back, and 4 sets mode 3 from SDK level 11.
				if ( pFlags == 2 )
				{
					audioSourceName = "MIC";
					source = 1;
				}
				else if ( pFlags == 3 )
				{
					audioSourceName = "DEFAULT";
					source = 0;
					manager.setMode(2);
					manager.setMode(0);
				}
				else if ( pFlags == 4 )
				{
					audioSourceName = "VOICE_UPLINK";
					source = 2;
					if ( owner.sdkLevel >= 11 )
					{
						manager.setMode(3);
					}
				}
				else if ( pFlags == 6 )
				{
					audioSourceName = "DEFAULT";
					source = 0;
				}
				stage = 516;
				logAt(5, "EVENT,audiorecorder opening with mode " + SipCore.intStr(sourceMode) + " " + SipCore.intStr(manager.getMode()) + " buffer " + SipCore.intStr(minBufferSize) + " "
						+ SipCore.intStr(recBufferSize) + " sample: " + SipCore.intStr((int) sampleRate) + " source: " + SipCore.intStr(source) + " " + audioSourceName + " channel: " + SipCore.intStr(1));
				stage = 520;
				audioRecord = new AudioRecord(source, (int) sampleRate, channelConfig, 2, recBufferSize);
				stage = 521;
				boolean stateOk = true;
				int state = audioRecord.getState();
				stage = 522;
				// Up to 20 checks 1 ms apart give the recorder time to reach STATE_INITIALIZED.
				if ( state != AudioRecord.STATE_INITIALIZED )
				{
					for ( int i = 0; i < 20; i++ )
					{
						SipCore.pause(1L);
						if ( (state = audioRecord.getState()) == AudioRecord.STATE_INITIALIZED )
						{
							break;
						}
					}
				}
				if ( state != AudioRecord.STATE_INITIALIZED )
				{
					logAt(4, "WARNING,recorder state is " + SipCore.intStr(state) + " (vs " + SipCore.intStr(1) + ")");
					stateOk = false;
					stage = 523;
					// For pFlags 2 and 5 the failed instance is replaced: first by the other of
					// MIC and VOICE_COMMUNICATION, and for pFlags 5 then by each source in turn at
					// 8000 Hz, first with the computed buffer and then with the minimum. Error
					// code 451 is set only if no code was recorded before.
					if ( (pFlags == 2) || (pFlags == 5) )
					{
						int retryChannel;
						if ( owner.sdkLevel >= 5 )
						{
							retryChannel = 16;
						}
						else
						{
							retryChannel = 2;
						}
						owner.recordError = true;
						if ( owner.recordErrorCode <= 0 )
						{
							owner.recordErrorCode = 451;
						}
						if ( audioRecord.getState() != AudioRecord.STATE_INITIALIZED )
						{
							stage = 524;
							try
							{
								audioRecord.release();
							}
							catch (Throwable e){}
							if ( source != 1 )
							{
								source = 1;
							}
							else
							{
								source = 7;
							}
							audioRecord = new AudioRecord(source, (int) sampleRate, retryChannel, 2, recBufferSize);
						}
						if ( pFlags == 5 )
						{
							// try every source, first with the requested buffer then with the minimum one
							if ( audioRecord.getState() != AudioRecord.STATE_INITIALIZED ) sampleRate = 8000;
							if ( audioRecord.getState() != AudioRecord.STATE_INITIALIZED )
							{
								stage = 525;
								try
								{
									audioRecord.release();
								}
								catch (Throwable e){}
								source = 0;
								audioRecord = new AudioRecord(0, (int) sampleRate, retryChannel, 2, recBufferSize);
							}
							if ( audioRecord.getState() != AudioRecord.STATE_INITIALIZED )
							{
								stage = 526;
								try
								{
									audioRecord.release();
								}
								catch (Throwable e){}
								source = 1;
								audioRecord = new AudioRecord(1, (int) sampleRate, retryChannel, 2, recBufferSize);
							}
							if ( audioRecord.getState() != AudioRecord.STATE_INITIALIZED )
							{
								stage = 527;
								try
								{
									audioRecord.release();
								}
								catch (Throwable e){}
								source = 7;
								audioRecord = new AudioRecord(7, (int) sampleRate, retryChannel, 2, recBufferSize);
							}
							if ( audioRecord.getState() != AudioRecord.STATE_INITIALIZED )
							{
								stage = 528;
								try
								{
									audioRecord.release();
								}
								catch (Throwable e){}
								source = 5;
								audioRecord = new AudioRecord(5, (int) sampleRate, retryChannel, 2, recBufferSize);
							}
							if ( audioRecord.getState() != AudioRecord.STATE_INITIALIZED )
							{
								stage = 529;
								try
								{
									audioRecord.release();
								}
								catch (Throwable e){}
								source = 4;
								audioRecord = new AudioRecord(4, (int) sampleRate, retryChannel, 2, recBufferSize);
							}
							if ( audioRecord.getState() != AudioRecord.STATE_INITIALIZED )
							{
								stage = 530;
								try
								{
									audioRecord.release();
								}
								catch (Throwable e){}
								source = 0;
								audioRecord = new AudioRecord(0, (int) sampleRate, retryChannel, 2, minBufferSize);
							}
							if ( audioRecord.getState() != AudioRecord.STATE_INITIALIZED )
							{
								stage = 531;
								try
								{
									audioRecord.release();
								}
								catch (Throwable e){}
								source = 1;
								audioRecord = new AudioRecord(1, (int) sampleRate, retryChannel, 2, minBufferSize);
							}
							if ( audioRecord.getState() != AudioRecord.STATE_INITIALIZED )
							{
								stage = 532;
								try
								{
									audioRecord.release();
								}
								catch (Throwable e){}
								source = 7;
								audioRecord = new AudioRecord(7, (int) sampleRate, retryChannel, 2, minBufferSize);
							}
							if ( audioRecord.getState() != AudioRecord.STATE_INITIALIZED )
							{
								stage = 533;
								try
								{
									audioRecord.release();
								}
								catch (Throwable e){}
								source = 5;
								audioRecord = new AudioRecord(5, (int) sampleRate, retryChannel, 2, minBufferSize);
							}
							if ( audioRecord.getState() != AudioRecord.STATE_INITIALIZED )
							{
								stage = 534;
								try
								{
									audioRecord.release();
								}
								catch (Throwable e){}
								source = 4;
								audioRecord = new AudioRecord(4, (int) sampleRate, retryChannel, 2, minBufferSize);
							}
						}
						if ( audioRecord.getState() == AudioRecord.STATE_INITIALIZED )
						{
							logAt(4, "EVENT,recorder state recovered with " + SipCore.intStr(stage));
							stateOk = true;
							stage = 535;
						}
					}
				}
				stage = 540;
				// Recording starts only on an initialized instance; otherwise started stays false
				// and the failure handling below runs.
				if ( (audioRecord != null) && stateOk )
				{
					stage = 541;
					audioRecord.startRecording();
					stage = 542;
					int recordingState = audioRecord.getRecordingState();
					stage = 543;
					// If RECORDSTATE_RECORDING is not reached, up to three more sources are tried
					// at 8000 Hz.
					if ( recordingState != AudioRecord.RECORDSTATE_RECORDING )
					{
						stage = 544;
						logAt(4, "WARNING,recorder start state is " + SipCore.intStr(recordingState));
						try
						{
							audioRecord.release();
						}
						catch (Throwable e){}
						owner.recordError = true;
						if ( owner.recordErrorCode <= 0 )
						{
							owner.recordErrorCode = 452;
						}
						sampleRate = 8000;
						int retryChannel;
						if ( owner.sdkLevel >= 5 )
						{
							retryChannel = 16;
						}
						else
						{
							retryChannel = 2;
						}
						int retrySource;
						if ( source != 1 )
						{
							retrySource = 1;
						}
						else
						{
							retrySource = 7;
						}
						// The first retry starts recording only on an initialized instance; the
						// two later ones call startRecording directly, and an exception there
						// lands in the catch below with started still false.
						audioRecord = new AudioRecord(retrySource, (int) sampleRate, retryChannel, 2, recBufferSize);
						if ( audioRecord.getState() == AudioRecord.STATE_INITIALIZED ) audioRecord.startRecording();
						int retryState = audioRecord.getRecordingState();
						if ( retryState != AudioRecord.RECORDSTATE_RECORDING )
						{
							stage = 545;
							try
							{
								audioRecord.release();
							}
							catch (Throwable e){}
							sampleRate = 8000;
							audioRecord = new AudioRecord(0, (int) sampleRate, retryChannel, 2, recBufferSize);
							audioRecord.startRecording();
							if ( (retryState = audioRecord.getRecordingState()) != AudioRecord.RECORDSTATE_RECORDING )
							{
								stage = 546;
								try
								{
									audioRecord.release();
								}
								catch (Throwable e){}
								sampleRate = 8000;
								audioRecord = new AudioRecord(1, (int) sampleRate, retryChannel, 2, minBufferSize);
								audioRecord.startRecording();
								retryState = audioRecord.getRecordingState();
							}
						}
						if ( retryState == AudioRecord.RECORDSTATE_RECORDING )
						{
							logAt(4, "EVENT,recorder start state recovered with " + SipCore.intStr(stage));
							started = true;
						}
					}
					else
					{
						started = true;
					}
				}
				stage = 550;
			}
			catch (Throwable e)
			{
				owner.logException(2, "audiorecorder.OpendefaultX (" + SipCore.intStr(stage) + ")", e);
				if ( canRetry )
				{
					canRetry = false;
				}
			}
			// Failure handling, in order: a check-only open just closes; a wideband open drops to
			// 8000 Hz with rateMode -21, so the next open is narrowband; any other failure records
			// error code 55 unless one is set, and pFlags 3 also stops the ringtone.
			if ( !started && pCheckOnly )
			{
				logAt(3, "ERROR,cannot open audio recorder device with high sample rate checkonly");
				closeLineByMode(pFlags);
				return false;
			}
			if ( !started && (sampleRate > 9000) )
			{
				if ( (currentEp == null) || (currentEp.state < 15) )
				{
					logAt(2, "ERROR,cannot open audio recorder device with high sample rate");
					sampleRate = 8000;
					rateMode = -21;
					owner.sampleRateMode = -21;
				}
				closeLineByMode(pFlags);
				return false;
			}
			if ( !started )
			{
				owner.recordError = true;
				if ( owner.recordErrorCode <= 0 )
				{
					owner.recordErrorCode = 55;
				}
				if ( pCheckOnly )
				{
					logAt(3, "WARNING,cannot open audio recorder device checkonly");
				}
				else
				{
					logAt(2, "ERROR,cannot open audio recorder device");
				}
				closeLineByMode(pFlags);
				if ( pFlags == 3 )
				{
					rtpSender.stopRingtone(214);
					SipCore.pause(150L);
				}
				return false;
			}
			// Effects from an earlier open are released before new ones bind to this session id.
			// Each is created from SDK level 16 when its owner level is above 1, or above 0 with
			// owner.effectsMode other than 1; a created echo canceler raises owner.echoCancelLevel
			// to 3.
			releaseEffects();
			if ( started && (owner.sdkLevel >= 16) && ((owner.echoCancelLevel > 1) || ((owner.echoCancelLevel > 0) && (owner.effectsMode != 1))) )
			{
				try
				{
					if ( (owner.sdkLevel >= 16) && AcousticEchoCanceler.isAvailable() )
					{
						logAt(5, "EVENT,audiorec set hardware aec");
						AcousticEchoCanceler canceler = AcousticEchoCanceler.create(audioRecord.getAudioSessionId());
						if ( canceler != null )
						{
							owner.echoCancelLevel = 3;
							echoCanceler = canceler;
							canceler.setEnabled(true);
						}
					}
				}
				catch (Throwable e)
				{
					owner.logException(2, "audiorecorder.sethardwareaec", e);
				}
			}
			if ( started && (owner.sdkLevel >= 16) && ((owner.noiseSuppressLevel > 1) || ((owner.noiseSuppressLevel > 0) && (owner.effectsMode != 1))) )
			{
				try
				{
					if ( (owner.sdkLevel >= 16) && NoiseSuppressor.isAvailable() )
					{
						logAt(5, "EVENT,audiorec set hardware denoise");
						NoiseSuppressor suppressor = NoiseSuppressor.create(audioRecord.getAudioSessionId());
						if ( suppressor != null )
						{
							noiseSuppressor = suppressor;
							suppressor.setEnabled(true);
						}
					}
				}
				catch (Throwable e)
				{
					owner.logException(2, "audiorecorder.sethardwarenoisesupress", e);
				}
			}
			if ( started && (owner.sdkLevel >= 16) && ((owner.agcLevel > 1) || ((owner.agcLevel > 0) && (owner.effectsMode != 1))) )
			{
				try
				{
					if ( (owner.sdkLevel >= 16) && AutomaticGainControl.isAvailable() )
					{
						logAt(5, "EVENT,audiorec set hardware agc");
						AutomaticGainControl control = AutomaticGainControl.create(audioRecord.getAudioSessionId());
						if ( control != null )
						{
							gainControl = control;
							control.setEnabled(true);
						}
					}
				}
				catch (Throwable e)
				{
					owner.logException(2, "audiorecorder.sethardwareagc", e);
				}
			}
			opened = true;
			stage = 9;
			payloadAtOpen = payload;
			logAt(3, "EVENT,audiorecorder opened successfully");
			return true;
		}
		catch (Throwable e)
		{
			owner.logException(1, "audiorecorder.Open (" + SipCore.intStr(stage) + ")", e);
			closeLineByMode(pFlags);
			return false;
		}
	}


	/**
	 * Stops the recorder from outside: closes the device and leaves stopRequested set, which ends
	 * the loop in run. The flag is set both before and after closeDevice, so it holds during and
	 * after the close.
	 */
	public final void terminateForced()
	{
		logAt(5, "EVENT,audiorecorder terminate forced");
		stopRequested = true;
		closeDevice();
		stopRequested = true;
	}

	/**
	 * Starts the thread once; later calls do nothing while threadStarted is set.
	 */
	public final void startThread()
	{
		if ( threadStarted )
		{
			return;
		}
		threadStarted = true;
		start();
	}

	/**
	 * Compares packets read since statStartTime with the count expected from frameInterval and
	 * publishes it in owner.recordIntervalStat. A deviation over 20% either way marks the
	 * session's interval flags, and after more than 1000 reads raises the saved load counters,
	 * capped at 18 and 10; a good result lowers recorderCpuLoad by 5. For example 10000 ms at 20
	 * ms expects 500, so 400 reads (500 above 480) warns. Counters reset on every call.
	 */
	public final void logRiStat()
	{
		if ( (statReadCount > 20) && (statStartTime != 0) && (frameInterval > 0) )
		{
			try
			{
				if ( (statIoCount > 0) && (owner.traceLevel >= 5) )
				{
					this.logAt(5, "EVENT, stat packet read io avgtime: " + SipCore.longStr(statIoTime / statIoCount));
				}
				statIoCount = 0;
				statIoTime = 0;
				statStartTime = SipCore.now() - statStartTime;
				long expectedCount = statStartTime / frameInterval;
				owner.recordIntervalStat = " rival: " + SipCore.longStr( statStartTime / statReadCount ) + ", eival: " + SipCore.longStr((long) frameInterval);
				if ( (expectedCount > statReadCount * 1.2) || (expectedCount < statReadCount * 0.8) )
				{
					if ( currentEp != null )
					{
						currentEp.recIntervalWarning = true;
					}
					if ( currentEp != null )
					{
						currentEp.recIntervalSlow = true;
					}
					if ( owner.traceLevel >= 3 )
					{
						this.logAt(3, "WARNING, stat packet read frame ival is " + SipCore.longStr( statStartTime / statReadCount ) + " instead of " + SipCore.longStr((long) frameInterval)
						+ " (" + SipCore.intStr(framesPerPacket) + "/" + SipCore.intStr(owner.codecFrameMillis(codec)) + "/" + SipCore.intStr(bufferSize) + ")");
					}
					if ( ( statReadCount > 1000 ) && (owner.aecCpuLoad < 18) )
					{
						if ( owner.aecCpuLoad < 0 )
						{
							owner.aecCpuLoad = 0;
						}
						owner.aecCpuLoad++;
						owner.saveSetting( "subshighcpuusage2" , owner.aecCpuLoad);
					}

					if ( ( statReadCount > 1000 ) && (owner.recorderCpuLoad < 10) )
					{
						owner.recorderCpuLoad++;
						owner.saveSetting( "subshighrecordercpuusage" , owner.recorderCpuLoad);
					}
				}
				else
				{
					if ( owner.traceLevel >= 5 )
					{
						this.logAt(5, "EVENT, stat packet read frame ival is " + SipCore.longStr( statStartTime / statReadCount ) + ". precalc was: " + SipCore.longStr((long) frameInterval)
						+ " (" + SipCore.intStr(framesPerPacket) + "/" + SipCore.intStr(owner.codecFrameMillis(codec)) + "/" + SipCore.intStr(bufferSize) + ")");
					}
					if ( ( statReadCount > 1000 ) && (owner.recorderCpuLoad > 0) )
					{
						owner.recorderCpuLoad -= 5;
						if ( owner.recorderCpuLoad < 0 )
						{
							owner.recorderCpuLoad = 0;
						}
						owner.saveSetting( "subshighrecordercpuusage" , owner.recorderCpuLoad);
					}
				}
			}
			catch (Throwable e)
			{
				owner.logException(1, "audiorecorder.LogRIValStat", e);
			}
		}
		statStartTime = 0;
		statReadCount = 0;
	}

	/**
	 * Early CPU check, skipped on device classes 6 and up, or 4 and up with cpuScore above 5000.
	 * It runs at most twice: after more than 100 reads and 2 s, then after more than 700 reads and
	 * 7 s. When reads lag the expected count by over 10%, recorderCpuLoad rises and the session's
	 * AEC is closed and blocked; a load above 1 pauses AEC for 240 s, and above 4 also switches
	 * AEC and related settings off for the process.
	 */
	public final void checkRiStat()
	{
		if ( (owner.deviceClass() >= 6) || ((owner.cpuScore(true) > 5000) && (owner.deviceClass() >= 4)) )
		{
			return;
		}
		if ( ((cpuCheckState == 0) && (ivalReadCount > 100) && (SipCore.now() - ivalStartTime > 2000) && (ivalStartTime != 0) && (frameInterval > 0))
			|| ((cpuCheckState == 1) && (ivalReadCount > 700) && (SipCore.now() - ivalStartTime > 7000) && (ivalStartTime != 0) && (frameInterval > 0))
		)
		{
			try
			{
				cpuCheckState++;
				ivalStartTime = SipCore.now() - ivalStartTime;
				// For example 2500 ms at 20 ms expects 125 packets; 110 reads allow up to 121, so
				// 125 counts as slow.
				if ( ivalStartTime / frameInterval > ivalReadCount * 1.1 )
				{
					if ( owner.recorderCpuLoad < 10 )
					{
						owner.recorderCpuLoad++;
						owner.saveSetting( "subshighrecordercpuusage" , owner.recorderCpuLoad);
					}

					if ( (currentEp != null) && (currentEp.aec != null) )
					{
						this.logAt(3, "WARNING, check packet read frame ival is " + SipCore.longStr( ivalStartTime / ivalReadCount ) + " instead of " + SipCore.longStr((long) frameInterval) + " with aec");
						// Closed under owner.aecLock with a recheck inside, as processPcm creates
						// and closes the same AEC under that lock.
						synchronized (owner.aecLock)
						{
							if ( (currentEp != null) && (currentEp.aec != null) )
							{
								try
								{
									currentEp.aecBlocked = true; // do not create it again
									currentEp.aec.close();
								}
								catch (Throwable e){}
								currentEp.aec = null;
							}
						}
						if ( owner.recorderCpuLoad > 1 )
						{
							logAt(3, "WARNING, turn off aec temporarily because of high cpu load on recorder thread");
							if ( owner.aecLoadState <= 0 )
							{
								owner.aecLoadState = 1;
							}
							long prevPauseUntil = owner.aecPauseUntil;
							owner.aecPauseUntil = SipCore.now() + 240000L;
							if ( owner.recorderCpuLoad > 4 )
							{
								owner.aecLoadState = 2;
								// The process-wide switch-off only happens when no earlier pause
								// is still running.
								if ( (prevPauseUntil == 0) || (prevPauseUntil < SipCore.now()) )
								{
									owner.aecHighLoad = true;
									if ( (owner.aecCalculated <= 0) && (owner.aecLevel > 0) )
									{
										logAt(4, "WARNING, turn off aec for this process because of high cpu load on recorder thread a");
										owner.aecCalculated = 1;
										owner.saveSetting( "doaeccalculated" , owner.aecCalculated);
										owner.saveNote("note_highload3", SipCore.timeString());
									}
									else
									{
										if ( owner.aecCalculated == 2 )
										{
											logAt(4, "WARNING, turn off aec for this process because of high cpu load on recorder thread b");
											owner.aecCalculated = 0;
											owner.saveSetting( "doaeccalculated" , owner.aecCalculated);
											owner.saveNote("note_highload4", SipCore.timeString());
										}
										else
										{
											logAt(4, "WARNING, turn off aec for this process because of high cpu load on recorder thread c");
										}
										owner.aecLevel = 0;
									}
								}
								if ( (owner.aecLevel <= 0) && (owner.aecAlgorithm <= 0) && (owner.aecPlaybackMode <= 0) && (owner.denoiseLevel <= 0) )
								{
									owner.aecEnabled = false;
									owner.headsetAecMode = 0;
									owner.agcMode = 0;
									owner.agcLevel = 0;
									owner.echoCancelLevel = 0;
								}
								else
								{
									owner.aecLevel = 0;
									owner.aecAlgorithm = 0;
									owner.aecPlaybackMode = 0;
								}
								if ( owner.denoiseForced != 1 )
								{
									owner.denoiseLevel = 0;
									owner.silenceSuppressLevel = 0;
									owner.noiseSuppressLevel = 0;
								}
								// The final pause is 3900000 ms, that is 65 minutes.
								owner.aecPauseUntil = SipCore.now() + 3900000L;
							}
						}
					}
					else
					{
						this.logAt(3, "WARNING, check packet read frame ival is " + SipCore.longStr( ivalStartTime / ivalReadCount ) + " instead of " + SipCore.longStr((long) frameInterval) + " without aec");
					}
				}
				else
				{
					// A good check lowers the counter by 1, or by 2 at the 700-read check, never
					// below 0.
					if ( owner.recorderCpuLoad > 0 )
					{
						owner.recorderCpuLoad--;
						if ( ivalReadCount > 700 )
						{
							owner.recorderCpuLoad--;
						}
						if ( owner.recorderCpuLoad < 0 )
						{
							owner.recorderCpuLoad = 0;
						}
						owner.saveSetting( "subshighrecordercpuusage" , owner.recorderCpuLoad);
					}
					this.logAt(6, "EVENT, check packet read frame ival is " + SipCore.longStr( ivalStartTime / ivalReadCount ) + ". precalc was: " + SipCore.longStr((long) frameInterval));
				}
				ivalStartTime = 0;
				ivalReadCount = 0;
			}
			catch (Throwable e)
			{
				owner.logException(1, "audiorecorder.CheckRIValStat", e);
			}
		}
	}

	/**
	 * Handles the end of a session: shuts down the worker queues and logs interval stats. In
	 * conference modes 3 and above the session is removed, and the device stays if another session
	 * in states 10..14 remains and nothing asked to stop; otherwise the recorder stops and closes.
	 * reopenBlockTime marks the call, so a repeat within 60 s returns at once and runStep only
	 * pauses until it is cleared at the end.
	 */
	public final void closeOnTerminate( CallSession pEP )
	{
		if ( (reopenBlockTime != 0) && (SipCore.now() - reopenBlockTime < 60000) && (SipCore.now() - reopenBlockTime >= 0) )
		{
			return;
		}
		reopenBlockTime = SipCore.now();
		if ( rtpQueue != null )
		{
			try
			{
				rtpQueue.shutdown();
			}
			catch (Throwable e){}
			rtpQueue = null;
		}
		if ( encodeQueue != null )
		{
			try
			{
				encodeQueue.shutdown();
			}
			catch (Throwable e){}
			encodeQueue = null;
		}
		if ( sendQueue != null )
		{
			try
			{
				sendQueue.shutdown();
			}
			catch (Throwable e){}
			sendQueue = null;
		}

		// Stats are logged before closing, while their counters still hold data.
		logRiStat();

		if ( (owner.conferenceMode == 3) || (owner.conferenceMode > 3) )
		{
			removeEp(pEP);

			if ( !finished && !openFailed && !stopRequested && !owner.exiting && !owner.stopping && hasOtherEp(pEP) )
			{
				logAt(5, "EVENT,not closing audio rec on terminate b");
				reopenBlockTime = 0;
				return;
			}
		}

		stopRequested = true;
		closeDevice();
		stopRequested = true;
		reopenBlockTime = 0;
	}

	/**
	 * Clears currentEp, closes the line and destroys the Opus encoders, clearing owner.opusActive
	 * for each one found; the other encoders are kept.
	 */
	private boolean closeDevice()
	{
		try
		{
			logAt(5, "EVENT,audiorecorder close");
			opening = false;
			logRiStat();

			currentEp = null;
			closeLineWithRetry(false);

			if ( codecNb != null )
			{
				codecNb.destroy();
				codecNb = null;
				owner.opusActive = false;
			}
			if ( codecWb != null )
			{
				codecWb.destroy();
				codecWb = null;
				owner.opusActive = false;
			}
			if ( codecSwb != null )
			{
				codecSwb.destroy();
				codecSwb = null;
				owner.opusActive = false;
			}
			if ( codecFb != null )
			{
				codecFb.destroy();
				codecFb = null;
				owner.opusActive = false;
			}
			return true;
		}
		catch (Throwable e)
		{
			owner.logException(2, "audiorecorder.Close", e);
			return false;
		}
	}

	/**
	 * Sizes the work buffers from one packet of PCM. All three arrays are replaced and cachedLen
	 * reset, which drops any cached bytes. For example 6 frames of 640 bytes give 3840, so 7808
	 * bytes each.
	 */
	private void initBuffers()
	{
		try
		{
			bufferSize = framesPerPacket * bytesPerFrame;
			lastReadSize = bufferSize;
			allocSize = bufferSize;
			// For example, bufferSize 640 gives 1408, which is raised to 3600. The room beyond
			// bufferSize holds cached bytes joined in processPcm and the RTP header in sendBuf.
			allocSize = bufferSize * 2 + 128;
			if ( allocSize < 3600 )
			{
				allocSize = 3600;
			}
			readBuf = new byte[ allocSize ];
			encodeBuf = new byte[ allocSize ];
			sendBuf = new byte[ allocSize ];
			cachedLen = 0;
		}
		catch (Throwable e)
		{
			owner.logException(3, "audiorecorder.InitRunner", e);
		}
	}

	/**
	 * One pass of the recorder loop; true keeps run looping, false ends it. It serves a pending
	 * open request, idles or paces when there is nothing to send, starts voice prompts for the
	 * remote side, then reads one packet from AudioRecord, or fills silence when no device is
	 * used, and hands a full packet to queueRecording.
	 */
	private boolean runStep()
	{
		int stage = 0;
		try
		{
			stage = 100001;
			if ( stopRequested )
			{
				return false;
			}

			debugStage = 4205;
			if ( owner.traceLevel >= 11 )
			{
				logAt(11, "EVENT, try to record audio packet" );
			}

			// In record idle modes 0 and 1 a pass only goes on while a voice prompt for this line
			// is pending or still has data; otherwise it sleeps 100 ms.
			if ( (owner.recordIdleMode == 0) || (owner.recordIdleMode == 1) )
			{
				stage = 100002;
				if ( ((owner.voiceState != 1) || (owner.voiceData != null) || (owner.voiceFile.length() <= 0) || ((owner.voiceLine > 0) && ((currentEp == null) || (currentEp.line != owner.voiceLine))))
						&& ((owner.voiceState != 2) || (owner.voiceData == null) || ((owner.voiceLine > 0) && ((currentEp == null) || (currentEp.line != owner.voiceLine))))
						&& ((owner.voiceData == null) || (owner.voiceState <= 1) || (owner.voicePos + bytesRead >= owner.voiceLength) || (owner.voiceLength <= 0))
						&& ((currentEp == null) || (currentEp.voiceData == null) || (currentEp.voiceState <= 1) || (currentEp.voicePos + bytesRead >= currentEp.voiceLength) || (currentEp.voiceLength <= 0) || (currentEp.state >= 15)) )
				{
					debugStage = 3;
					if ( owner.traceLevel >= 9 )
					{
						logAt(5, "EVENT, record audio packet ret 0" );
					}
					SipCore.pause(100L);
					return true; // no data to send nor playback
				}
			}

			if ( (reopenBlockTime != 0) && (SipCore.now() - reopenBlockTime < 60000) && (SipCore.now() - reopenBlockTime >= 0) )
			{
				stage = 100003;
				debugStage = 4201;
				SipCore.pause(1L);
				return true;
			}

			// An open asked for through openEx runs here on the recorder thread; openState 3 or 4
			// gives the waiting caller its result.
			if ( openState == 1 )
			{
				stage = 100004;
				debugStage = 4;
				openState = 2;
				if ( openInnerEx( openEp, openCheckOnly, openFlags, openFlag2, openPhase, openAttempts ) )
				{
					openFailed = false;
					openState = 3;
				}
				else
				{
					openFailed = true;
					openState = 4;
				}
			}
			// In the usual states, a closed or suppressed recorder waits, and so does one without
			// a device that has nothing to send or play.
			if ( (sendFailState <= 2) && (opened || (sendFailState <= 0)) )
			{
				if ( (opened == false) || suppressed )
				{
					stage = 100006;
					debugStage = 6;
					if ( logOnce )
					{
						logOnce = false;
						if ( owner.traceLevel >= 5 )
						{
							logAt(5, "EVENT, audio recording run wait for open. opened: " + SipCore.boolStr(opened) + ", supressed: " + SipCore.boolStr(suppressed) );
						}
					}
					else if ( owner.traceLevel >= 9 )
					{
						logAt(9, "EVENT, audio recording run wait for open x. opened: " + SipCore.boolStr(opened) + ", supressed: " + SipCore.boolStr(suppressed) );
					}
					sleep(0L, 1);
					return true;
				}
				if ( (owner.useAudioDevice(currentEp) == false) && (sendFailState <= 0) && (owner.voiceState <= 0) && ((currentEp == null) || (currentEp.voiceState <= 0)) )
				{
					if ( logOnce )
					{
						logOnce = false;
						logAt(5, "EVENT, audio recording skip at useaudiodevicerecord false " + SipCore.longStr((long) sendFailState));
					}
					debugStage = 5;
					sleep(0L, 1);
					return true;
				}
			}
			else
			{
				stage = 100005;
				// limit the packet rate when sending without an opened device
				if ( ((burstCount >= 12) && (sendFailState <= 1)) || (burstCount >= (SipCore.now() - lastRunStart) / frameInterval) )
				{
					if ( (sendFailState == 1) && (burstCount < 500) && (owner.keepAliveInterval != 0) && (SipCore.now() - sendRetryTime >= owner.keepAliveInterval) )
					{
						sendRetryTime = SipCore.now();
						burstCount++;
					}
					else
					{
						if ( (owner.voiceState <= 0) && ((currentEp == null) || (currentEp.voiceState <= 0)) )
						{
							if ( logOnce )
							{
								logOnce = false;
								logAt(5, "EVENT, audio recording run wait for sendrtpifopenfail " + SipCore.longStr((long) sendFailState));
							}
							debugStage = 5;
							sleep(0L, 1);
							return true;
						}
						burstCount++;
					}
				}
				else
				{
					burstCount++;
				}
			}
			debugStage = 10;
			stage = 100008;
			// Starts a pending prompt for the remote side: the owner's file or memory prompt when
			// its line matches or none is set, else the session's. voiceState 3 marks it as
			// streaming and voicePos restarts at 0.
			if ( (owner.voiceState != 3) && ((currentEp == null) || (currentEp.voiceState != 3)) )
			{
				stage = 100009;
				if ( (owner.voiceState == 1) && (owner.voiceData == null) && (owner.voiceFile.length() > 0)
						&& ((owner.voiceLine <= 0) || ((currentEp != null) && (currentEp.line == owner.voiceLine))) )
				{
					logAt(5, "EVENT, voice playback to remote started from file " + owner.voiceFile );
					synchronized (owner.voiceLock)
					{
						voiceStartTime = 0;
						voiceFrameCount = 0;
						owner.voiceState = 3;
						owner.voiceData = owner.loadFileBytes(owner.voiceFile);
						owner.voiceCapacity = owner.voiceLength;
						owner.voiceFile = "";
						owner.voicePos = 0;
					}
				}
				else if ( (owner.voiceState == 2) && (owner.voiceData != null)
						&& ((owner.voiceLine <= 0) || ((currentEp != null) && (currentEp.line == owner.voiceLine))) )
				{
					logAt(5, "EVENT, voice playback to remote started from mem " + SipCore.intStr(owner.voiceLength) );
					synchronized (owner.voiceLock)
					{
						voiceStartTime = 0;
						voiceFrameCount = 0;
						owner.voiceState = 3;
						owner.voicePos = 0;
					}
				}
				else if ( (currentEp != null) && (currentEp.voiceState == 1) && (currentEp.voiceData == null) && (currentEp.voiceFile.length() > 0) && (currentEp.state < 15) )
				{
					logAt(5, "EVENT, voice playback to remote started from ep file " + currentEp.voiceFile );
					synchronized (owner.voiceLock)
					{
						voiceStartTime = 0;
						voiceFrameCount = 0;
						currentEp.voiceState = 3;
						currentEp.voiceData = owner.loadFileBytes(currentEp.voiceFile);
						currentEp.voiceLength = currentEp.voiceData.length;
						currentEp.voiceCapacity = currentEp.voiceLength;
						currentEp.voiceFile = "";
						currentEp.voicePos = 0;
					}
				}
				else if ( (currentEp != null) && (currentEp.voiceState == 2) && (currentEp.voiceData != null) && (currentEp.state < 15) )
				{
					logAt(5, "EVENT, voice playback to remote started from ep mem " + SipCore.intStr(currentEp.voiceLength) );
					synchronized (owner.voiceLock)
					{
						voiceStartTime = 0;
						voiceFrameCount = 0;
						currentEp.voiceState = 3;
						currentEp.voicePos = 0;
					}
				}
				// While a prompt streams, the session's AEC and silence detector are dropped;
				// processPcm also skips both while voiceData is set.
				if ( (currentEp != null) && ((owner.voiceState == 3) || ((currentEp.voiceState == 3) && (currentEp.state < 15))) )
				{
					stage = 100010;
					if ( currentEp.aec != null )
					{
						if ( owner.logLevel >= 4 )
						{
							logAt(4, "EVENT, destroying playside aec on stream on voice playback streaming");
						}
						synchronized (owner.aecLock)
						{
							if ( currentEp.aec != null )
							{
								try
								{
									currentEp.aec.close();
								}
								catch (Throwable e){}
								currentEp.aec = null;
							}
						}
					}
					if ( currentEp.silenceDetector != null )
					{
						stage = 100011;
						currentEp.silenceDetector = null;
					}
				}
			}

			debugStage = 4206;
			stage = 100012;
			if ( (opened == false) && (sendFailState <= 0) )
			{
				debugStage = 11;
				stage = 100013;
				sleep(0L, 1);
				if ( logOnce )
				{
					logOnce = false;
					logAt(5, "EVENT, audio recording run wait for sendrtpifopenfailB " + SipCore.longStr((long) sendFailState) );
				}
				return true;
			}

			// No reads while a close started by closeLineWithRetry is within its 4000 ms window.
			if ( (lastOpenTime != 0) && (SipCore.now() - lastOpenTime < 4000) )
			{
				debugStage = 12;
				sleep(0L, 1);
				return true;
			}

			if ( (sendFailState <= 2) && (opened || (sendFailState <= 0)) && owner.useAudioDevice(currentEp) )
			{
				debugStage = 14;
				stage = 100014;
				readStartTime = SipCore.now();
				debugStage = 15;
				// From SDK level 23 the read blocks until the requested bytes arrive. Only
				// bufferSize - readOffset bytes are asked for, so readBuf never holds more than
				// one packet.
				if ( owner.sdkLevel >= 23 )
				{
					bytesRead = audioRecord.read(readBuf, readOffset, bufferSize - readOffset, AudioRecord.READ_BLOCKING);
				}
				else
				{
					bytesRead = audioRecord.read(readBuf, readOffset, bufferSize - readOffset);
				}
				debugStage = 16;
				stage = 100015;
				// Latency statistics are kept only from log level 5; a read over 800 ms after the
				// first two is logged as slow.
				if ( owner.logLevel >= 5 )
				{
					readLatency = SipCore.now() - readStartTime;
					if ( (readCount > 1) && (readLatency > 800) )
					{
						logAt(3, "WARNING, audio read io send took " + SipCore.longStr(readLatency) + " msec for " + SipCore.intStr(bytesRead) + " bytes (" +
								SipCore.longStr(statIoCount) + " " + SipCore.longStr(statIoTime) + " " +
								SipCore.intStr(readOffset) + " " + SipCore.intStr(bufferSize) + ")");
					}
					statIoCount++;
					statIoTime += readLatency;
				}
				lastReadSize = bytesRead;

				if ( stopRequested )
				{
					return false;
				}
				if ( (reopenBlockTime != 0) && (SipCore.now() - reopenBlockTime < 60000) && (SipCore.now() - reopenBlockTime >= 0) )
				{
					debugStage = 4202;
					SipCore.pause(1L);
					return true;
				}
				readCount++;

				if ( owner.logLevel >= 5 )
				{
					if ( readCount < 6 )
					{
						int state = audioRecord.getState();
						logAt(5, "EVENT, first audio read " + SipCore.intStr(bytesRead) + " for buffsize " + SipCore.intStr(bufferSize) + ", allocsize: " + SipCore.intStr(allocSize) + ", offset: " + SipCore.intStr(readOffset) + ", max: " + SipCore.intStr(bufferSize - readOffset) + ", state: " + SipCore.intStr(state) + ", ep: " + ((currentEp != null) ? currentEp.name : "") );
					}
					else if ( (lastReadBytes != bytesRead) && (bytesRead > 0) && (lastReadBytes > 0) )
					{
						int state = audioRecord.getState();
						logAt(5, "EVENT, audio read " + SipCore.intStr(bytesRead) + " for buffsize " + SipCore.intStr(bufferSize) + ", allocsize: " + SipCore.intStr(allocSize) + ", offset: " + SipCore.intStr(readOffset) + ", max: " + SipCore.intStr(bufferSize - readOffset) + ", state: " + SipCore.intStr(state) + ", ep: " + ((currentEp != null) ? currentEp.name : ""));
					}
					else if ( owner.logLevel >= 9 )
					{
						int state = audioRecord.getState();
						logAt(5, "EVENT, audio read cont " + SipCore.intStr(bytesRead) + " for buffsize " + SipCore.intStr(bufferSize) + ", allocsize: " + SipCore.intStr(allocSize) + ", offset: " + SipCore.intStr(readOffset) + ", max: " + SipCore.intStr(bufferSize - readOffset) + ", state: " + SipCore.intStr(state) + ", ep: " + ((currentEp != null) ? currentEp.name : ""));
					}
				}

				if ( bytesRead > 0 )
				{
					lastReadBytes = bytesRead;
					owner.recordReadCount++;
				}
			}
			else
			{
				debugStage = 13;
				bytesRead = bufferSize;
				lastReadSize = bytesRead;
				readOffset = 0;
				for (int i = 0; i < bytesRead; i++) // silence keeps the packet timing without a recording device
				{
					readBuf[i] = 0;
				}

				if ( logOnce )
				{
					logOnce = false;
					logAt(5, "EVENT, audio recording run sendrtpifopenfail " + SipCore.longStr((long) sendFailState) + " with ival: " + frameInterval );
				}
				readCount++;

				// Streaming a prompt or in conference mode without a device, frames follow a
				// schedule from voiceStartTime: frame n is due at n * frameInterval. At 20 ms with
				// 185 ms elapsed at the 10th frame it sleeps 15 ms; drifting more than 1600 ms
				// either way restarts the schedule. Otherwise it sleeps what remains of
				// frameInterval since lastSendTime.
				if ( !owner.useAudioDevice(currentEp) && ((owner.conferenceMode >= 3) || (owner.voiceData != null) || (owner.voiceState > 0) || ((currentEp != null) && ((currentEp.voiceState > 0) || (currentEp.voiceData != null)))) )
				{
					voiceFrameCount++;
					if ( voiceStartTime == 0 )
					{
						voiceStartTime = SipCore.now();
						voiceFrameCount = 1;
						long wait = frameInterval - (SipCore.now() - lastSendTime);
						if ( (wait <= 1000) && (wait > 0) )
						{
							sleep(wait, 0);
						}
						else
						{
							sleep(frameInterval, 0);
						}
					}
					else
					{
						long elapsed = SipCore.now() - voiceStartTime;
						long wait = voiceFrameCount * frameInterval - elapsed;
						if ( (wait >= -1600) && (wait <= 1600) )
						{
							if ( wait > 0 )
							{
								sleep(wait, 0);
							}
							else
							{
								sleep(0L, 1);
							}
						}
						else
						{
							voiceStartTime = SipCore.now();
							voiceFrameCount = 1;
							long wait2 = frameInterval - (SipCore.now() - lastSendTime);
							if ( wait2 > 1000 )
							{
								sleep(frameInterval, 0);
							}
							else if ( wait2 > 0 )
							{
								sleep(wait2, 0);
							}
							else
							{
								sleep(frameInterval, 0);
							}
						}
					}
				}
				else
				{
					long wait = frameInterval - (SipCore.now() - lastSendTime);
					if ( wait > 1000 )
					{
						sleep(frameInterval, 0);
					}
					else if ( wait > 0 )
					{
						sleep(wait, 0);
					}
				}
			}

			debugStage = 17;
			stage = 100016;
			lastSendTime = SipCore.now();
			stage = 4;
			// A zero or failed read counts in zeroReadCount. A wideband device silent for over 200
			// passes and 3 s is reopened at 8000 Hz; with owner.zeroReadReopenLevel above 2, a
			// stall past 50 reads restarts the session's media and reopens narrowband once,
			// tracked by zeroReadWarned.
			if ( (bytesRead <= 0) || (!opened && (sendFailState <= 0)) )
			{
				debugStage = 18;

				if ( logOnce )
				{
					logOnce = false;
					logAt(5, "EVENT, audio recording run wait for count " + SipCore.longStr((long) bytesRead) );
				}
				zeroReadCount++;
				boolean restarted = false;
				if ( (sampleRate > 9000) && (zeroReadCount > 200) && (SipCore.now() - lastReadTime > 3000) )
				{
					int state = audioRecord.getState();
					logAt(5, "EVENT, no rec data availableB. reopen with narrowband " + SipCore.intStr(zeroReadCount) + " opened: " + SipCore.boolStr(opened) + ", count: " + SipCore.intStr(bytesRead) + " for buffsize " + SipCore.intStr(bufferSize) + ", allocsize: " + SipCore.intStr(allocSize) + ", offset: " + SipCore.intStr(readOffset) + ", max: " + SipCore.intStr(bufferSize - readOffset) + ", state: " + SipCore.intStr(state) + ", ep: " + ((currentEp != null) ? currentEp.name : ""));
					rateMode = -24;
					sampleRate = 8000;
					reopen(2);
					zeroReadCount = 0;
					restarted = true;
				}
				else if ( ((owner.logLevel >= 7) || (zeroReadCount < 5) || ((zeroReadCount > 50) && (zeroReadCount % 60 == 0))) && (bytesRead <= 0) && !aecDisabled && (owner.zeroReadReopenLevel > 2) )
				{
					if ( (zeroReadCount > 50) && (zeroReadWarned == false) )
					{
						logAt(2, "WARNING, audio recording read zero. reopen. (" + SipCore.intStr(zeroReadLogCount) + " " + SipCore.intStr(zeroReadCount) + ")" );
						int state = audioRecord.getState();
						logAt(5, "WARNING, audio recording read zero. reopen. opened: " + SipCore.boolStr(opened) + ", count: " + SipCore.intStr(bytesRead) + " for buffsize " + SipCore.intStr(bufferSize) + ", allocsize: " + SipCore.intStr(allocSize) + ", offset: " + SipCore.intStr(readOffset) + ", max: " + SipCore.intStr(bufferSize - readOffset) + ", state: " + SipCore.intStr(state) + ", ep: " + ((currentEp != null) ? currentEp.name : ""));
						zeroReadWarned = true;
						rateMode = -25;
						if ( currentEp != null )
						{
							currentEp.restartMedia(false);
						}
						sampleRate = 8000;
						reopen(555);
						restarted = true;
					}
					else if ( zeroReadCount > 4 )
					{
						int state = audioRecord.getState();
						logAt(5, "WARNING, audio recording read zero (" + SipCore.intStr(zeroReadLogCount) + " " + SipCore.intStr(zeroReadCount) + "). opened: " + SipCore.boolStr(opened) + ", count: " + SipCore.intStr(bytesRead) + " for buffsize " + SipCore.intStr(bufferSize) + ", allocsize: " + SipCore.intStr(allocSize) + ", offset: " + SipCore.intStr(readOffset) + ", max: " + SipCore.intStr(bufferSize - readOffset) + ", state: " + SipCore.intStr(state) + ", ep: " + ((currentEp != null) ? currentEp.name : "") + " " + SipCore.intStr(zeroReadCount) );
					}
					else
					{
						zeroReadLogCount++;
						if ( ((zeroReadLogCount < 4) || (zeroReadLogCount % 20 == 0)) && (owner.logLevel >= 5) )
						{
							logAt(5, "EVENT, audio recording read zero (" + SipCore.intStr(zeroReadLogCount) + " " + SipCore.intStr(zeroReadCount) + ") " + SipCore.intStr(bytesRead) );
						}
					}
				}
				debugStage = 181;
				// The back-off grows with the stall: beyond 3 zero reads a minimal sleep, beyond
				// 64 another millisecond, beyond 128 also a yield, so an empty device does not
				// spin the loop.
				if ( (zeroReadCount > 3) && (restarted == false) && (!stopRequested) )
				{
					sleep(0L, 1);
					if ( zeroReadCount > 64 )
					{
						sleep(1L, 1);
						if ( zeroReadCount > 128 )
						{
							yield();
							sleep(1L, 1);
						}
					}
				}
				debugStage = 182;
				return true;
			}
			if ( (bytesRead > 0) && (owner.logLevel >= 12) )
			{
				logAt(5, "EVENT, audio recording read succ " + SipCore.intStr(bytesRead) );
			}
			// A short read keeps its bytes and returns; the next pass reads only the rest. With
			// bufferSize 640, a read of 400 leaves readOffset 400, and a following read of 240
			// completes the packet as 640 bytes.
			if ( readOffset + bytesRead < bufferSize )
			{
				debugStage = 19;
				if ( owner.logLevel >= 5 )
				{
					logAt(5, "EVENT, not enough rec data available." + SipCore.intStr(readOffset) + " " + SipCore.intStr(bytesRead) + " " + SipCore.intStr(bufferSize) );
				}
				readOffset += bytesRead;
				if ( (zeroReadCount > 3) && (!stopRequested) )
				{
					sleep(0L, 1);
					if ( zeroReadCount > 64 )
					{
						sleep(1L, 1);
						if ( zeroReadCount > 128 )
						{
							yield();
							sleep(1L, 1);
						}
						return true;
					}
				}
				return true;
			}
			if ( readOffset > 0 )
			{
				bytesRead += readOffset;
				readOffset = 0;
			}
			debugStage = 20;
			stage = 100017;
			if ( (cpuLoadFlag < 3) && (currentEp != null) && (currentEp.state >= 12) && (currentEp.state < 15) )
			{
				cpuLoadFlag = 3;
				owner.markStage("rec2");
			}
			lastReadTime = SipCore.now();
			zeroReadCount = 0;
			// Samples are 2 bytes, so an odd trailing byte is dropped.
			if ( (bytesRead % 2) != 0 )
			{
				if ( owner.logLevel >= 7 )
				{
					logAt(7, "EVENT, audio rec is not even " + SipCore.intStr(bytesRead) );
				}
				bytesRead--;
			}
			statReadCount++;
			ivalReadCount++;
			if ( statStartTime == 0 )
			{
				statStartTime = SipCore.now();
			}
			if ( ivalStartTime == 0 )
			{
				ivalStartTime = SipCore.now();
			}
			// checkRiStat runs once per full packet.
			checkRiStat();
			if ( stopRequested )
			{
				return false;
			}
			if ( queueRecording(readBuf, bytesRead) == false )
			{
				return false;
			}
			return true;
		}
		catch (Throwable e)
		{
			if ( handleError(e, "ARecord_Read (" + SipCore.intStr(stage) + ")") == false )
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Hands a full packet from readBuf to processPcm, directly or through rtpQueue. With
	 * owner.queueLevel 0 or less it is direct; with 1 it is direct on device classes below 2, read
	 * once into queueMode. Otherwise the queue is created once and gets a copy with 64 spare
	 * bytes, as readBuf is overwritten by the next read. Empty input or a stopping owner returns
	 * true without work.
	 */
	private boolean queueRecording(byte[] pBytes, int count)
	{
		int stage = 0;
		try
		{
			stage = 1;
			if ( (count <= 0) || (pBytes == null) || owner.stopping )
			{
				return true;
			}

			stage = 11;
			if ( (rtpQueue == null) && (owner.queueLevel <= 0) )
			{
				stage = 12;
				return processPcm(pBytes, count);
			}
			if ( (rtpQueue == null) && (owner.queueLevel == 1) )
			{
				// optional queueing, skipped on low cpu devices
				stage = 12;
				if ( queueMode < 0 )
				{
					queueMode = owner.deviceClass();
				}
				if ( queueMode < 2 )
				{
					return processPcm(pBytes, count);
				}
			}

			stage = 2;
			if ( (rtpQueue == null) && (owner.queueLevel > 0) )
			{
				stage = 3;
				rtpQueue = new AudioQueue( null, this, 2 );
				stage = 31;
				rtpQueue.start();
				stage = 32;
			}

			if ( rtpQueue == null )
			{
				if ( owner.traceLevel >= 5 )
				{
					logAt(5, "WARNING, no audio rec queue1" );
				}
				return false;
			}
			stage = 4;
			AudioData queueItem = new AudioData();
			stage = 41;
			queueItem.endpoint = currentEp;
			stage = 42;
			queueItem.length = count;
			stage = 43;
			queueItem.data = new byte[ count + 64 ];
			stage = 5;
			System.arraycopy(pBytes, 0, queueItem.data, 0, count );
			stage = 6;
			rtpQueue.addPacket(queueItem);
			return true;
		}
		catch (Throwable e)
		{
			owner.logException(3, "audioplayer.ARecord_PreprocessExtern (" + SipCore.intStr(stage) + ")", e);
			return false;
		}
	}

	/**
	 * Turns one packet of raw PCM into what is sent: it may replace it with prompt audio, zero it
	 * for early media or hold, skip it during silence, run AEC, scale its volume, mix in in-band
	 * DTMF, and feed local playback and call recording before queueEncode. With conference members
	 * it sends the PCM through sendRtp unencoded. Packets shorter than minBufferBytes are cached;
	 * false comes back only when stopping or when queueEncode fails.
	 */
	public final boolean processPcm( byte[] pMediaBuf, int count )
	{
		int stage = 0;
		try
		{
			if ( stopRequested )
			{
				return false;
			}
			stage = 5;
			// The owner's prompt comes before the session's. While data remains, the frame is
			// overwritten from voiceData at voicePos, resampled when owner.voiceRateMode and the
			// device rate differ, else copied; when it runs out a PLAYREADY event goes out and the
			// prompt state is reset.
			if ( (owner.voiceData != null) && (owner.voiceState > 1) && (owner.voiceLength > 0) )
			{
				synchronized (owner.voiceLock)
				{
					if ( (owner.voicePos + count) < owner.voiceLength )
					{
						if ( owner.logLevel >= 9 )
						{
							logAt(9, "EVENT, voice playback to remote on line main (" + SipCore.intStr(owner.voiceState) + " " + SipCore.intStr(owner.voicePos) + " " + SipCore.intStr(count) + " " + SipCore.intStr(owner.voiceLength) + ")");
						}
						if ( (owner.voiceRateMode == 0) && (sampleRate > 9000) && (sampleRate < 18000) )
						{
							count = SipCore.resample( owner.voiceData, owner.voicePos, count / 2, pMediaBuf, false );
							owner.voicePos += (count / 2);
						}
						else if ( (owner.voiceRateMode == 1) && (sampleRate < 9000) )
						{
							count = SipCore.resample( owner.voiceData, owner.voicePos, count * 2, pMediaBuf, true );
							owner.voicePos += (count * 2);
						}
						else
						{
							System.arraycopy(owner.voiceData, owner.voicePos, pMediaBuf, 0, count);
							owner.voicePos += count;
						}
						if ( (owner.voiceRealtime > 0) && ((owner.voicePos + count) > owner.voiceLength) && ((owner.voicePos + 320) > owner.voiceLength) && (owner.voiceLength - 9000 > owner.voicePos) )
						{
							int followup = count;
							if ( count < 160 )
							{
								followup = 160;
							}
							else if ( followup > 320 )
							{
								followup = 320;
							}
							if ( owner.logLevel >= 5 )
							{
								logAt(5, "EVENT, realtime voice playback followup " + SipCore.intStr(followup) + " bytes" );
							}
							owner.voicePos += followup;
						}
					}
					else
					{
						if ( owner.logLevel >= 5 )
						{
							logAt(5, "EVENT, voice playback to remote finished. must: " + SipCore.intStr(owner.voiceState) + ", pos: " + SipCore.intStr(owner.voicePos) + ", count: " + SipCore.intStr(count) + ", length: " + SipCore.intStr(owner.voiceLength) + ", capacity: " + SipCore.intStr(owner.voiceCapacity));
						}
						if ( currentEp != null )
						{
							owner.sendEvent( "PLAYREADY," + SipCore.intStr(currentEp.line) + "," + currentEp.name, false);
						}
						else
						{
							owner.sendEvent( "PLAYREADY,null,global", false);
						}
						if ( owner.voiceState == 3 )
						{
							owner.voiceState = 0;
						}
						owner.voiceLength = 0;
						owner.voicePos = 0;
						voiceStartTime = 0;
						voiceFrameCount = 0;
					}
				}
			}
			else if ( (currentEp != null) && (currentEp.voiceData != null) && (currentEp.voiceState > 1) && (currentEp.voiceLength > 0) )
			{
				synchronized (owner.voiceLock)
				{
					if ( ((currentEp.voicePos + count) < currentEp.voiceLength) && (currentEp.state < 15) )
					{
						if ( owner.logLevel >= 9 )
						{
							logAt(9, "EVENT, voice playback to remote on line: " + SipCore.intStr(currentEp.line) + " (" + SipCore.intStr(owner.voiceState) + " " + SipCore.intStr(owner.voicePos) + " " + SipCore.intStr(count) + " " + SipCore.intStr(owner.voiceLength) + ")");
						}
						if ( (owner.voiceRateMode == 0) && (sampleRate > 9000) && (sampleRate < 18000) )
						{
							count = SipCore.resample( currentEp.voiceData, currentEp.voicePos, count / 2, pMediaBuf, false );
							currentEp.voicePos += (count / 2);
						}
						else if ( (owner.voiceRateMode == 1) && (sampleRate < 9000) )
						{
							count = SipCore.resample( currentEp.voiceData, currentEp.voicePos, count * 2, pMediaBuf, true );
							currentEp.voicePos += (count * 2);
						}
						else
						{
							System.arraycopy(currentEp.voiceData, currentEp.voicePos, pMediaBuf, 0, count);
							currentEp.voicePos += count;
						}
						if ( (owner.voiceRealtime > 0) && ((currentEp.voicePos + count) > currentEp.voiceLength) && ((currentEp.voicePos + 320) > currentEp.voiceLength) && (currentEp.voiceLength - 9000 > currentEp.voicePos) )
						{
							int followup = count;
							if ( count < 160 )
							{
								followup = 160;
							}
							else if ( followup > 320 )
							{
								followup = 320;
							}
							if ( owner.logLevel >= 5 )
							{
								logAt(5, "EVENT, realtime voice playback ep followup " + SipCore.intStr(followup) + " bytes" );
							}
							currentEp.voicePos += followup;
						}
					}
					else
					{
						logAt(5, "EVENT, voice playback to remote finished from ep. must: " + SipCore.intStr(currentEp.voiceState) + ", pos: " + SipCore.intStr(currentEp.voicePos) + ", count: " + SipCore.intStr(count) + ", length: " + SipCore.intStr(currentEp.voiceLength) + ", capacity: " + SipCore.intStr(currentEp.voiceCapacity));
						owner.sendEvent( "PLAYREADY," + SipCore.intStr(currentEp.line) + "," + currentEp.name, false);
						if ( currentEp.voiceState == 3 )
						{
							currentEp.voiceState = 0;
						}
						currentEp.voiceLength = 0;
						currentEp.voicePos = 0;
						voiceStartTime = 0;
						voiceFrameCount = 0;
					}
				}
			}

			debugStage = 21;
			stage = 5501;
			// In conference modes 3 and above without a session, one is searched for on each
			// packet, and packets are dropped until one is found.
			if ( (currentEp == null) && ((owner.conferenceMode == 3) || (owner.conferenceMode > 3)) )
			{
				assignToBestEp( null );
				if ( currentEp == null )
				{
					debugStage = 22;
					if ( logOnce )
					{
						logOnce = false;
						logAt(5, "EVENT, audio recording run wait for ep");
					}
					sleep(0L, 1);
					return true;
				}
			}
			// Early media (session states 7..11) below owner.earlyMediaLevel 5 is zeroed. On hold
			// the frame becomes a comfort-noise packet when that is enabled, or is zeroed when
			// owner.sendOnHold is set; epManager.keepsAudio() prevents both.
			if ( (owner.earlyMediaLevel < 5) && (owner.conferenceMode < 3) && (currentEp != null) && (currentEp.state < 12) && (currentEp.state >= 7) && !owner.epManager.keepsAudio() )
			{
				for ( int i = 0; i < count; i++ )
				{
					pMediaBuf[i] = 0;
				}
			}
			else
			{
				if ( (owner.comfortNoiseLevel > 0) && (currentEp != null) && ((currentEp.holdState >= 3) || (currentEp.remoteHoldState >= 3)) && !owner.epManager.keepsAudio() )
				{
					return queueSend(pMediaBuf, 0);
				}
				if ( owner.sendOnHold && (currentEp != null) && ((currentEp.holdState >= 3) || (currentEp.remoteHoldState >= 3)) && !owner.epManager.keepsAudio() )
				{
					for ( int i = 0; i < count; i++ )
					{
						pMediaBuf[i] = 0;
					}
				}
			}

			debugStage = 23;
			// A reopen asked for by setPayload or the owner runs here and drops this frame.
			if ( reopenPending || owner.reopenRequested )
			{
				debugStage = 24;
				reopenPending = false;
				owner.reopenRequested = false;
				if ( logOnce )
				{
					logOnce = false;
					logAt(5, "EVENT, audio recording run  reopen");
				}
				reopen(3);
				return true;
			}

			debugStage = 25;
			// The silence detector runs only in a narrow case: speaker mode or vadLevel above 2,
			// no prompt, a player at the same rate, session states 12..14, no hold unless
			// holdSilenceLevel is above 1, and narrowband or fastAecWideband. Anything else resets
			// silenceStart.
			if ( ((currentEp != null) && currentEp.aecBlocked) || (!owner.isSpeakerMode() && (owner.vadLevel <= 2)) ||
					(owner.voiceData != null) || (currentEp == null) || (currentEp.voiceData != null) || (currentEp.player == null) ||
					(!owner.fastAecWideband && !(sampleRate < 9000)) ||
					(sampleRate != currentEp.player.sampleRate) ||
					(currentEp.state < 12) ||
					(currentEp.state >= 15) ||
					((owner.holdSilenceLevel <= 1) && ((currentEp.holdState > 0) || (currentEp.remoteHoldState > 0))) ||
					currentEp.userAgent.contains("-test") ||
					(sendFailState >= 3) ||
					((currentEp != null) && (currentEp.state >= 15)) )
			{
				if ( silenceStart != 0 )
				{
					silenceStart = 0;
				}
			}
			else
			{
				debugStage = 26;
				if ( currentEp.silenceDetector == null )
				{
					currentEp.silenceDetector = new SilenceDetector(true, owner, 1, "rec", "567");
				}

				if ( currentEp.silenceDetector != null )
				{
					currentEp.silenceDetector.processBuffer(pMediaBuf, count);

					// A true checkPacketTimeout is taken as local speech and updates
					// owner.speaking and speakingChanged.
					if ( currentEp.silenceDetector.checkPacketTimeout() )
					{
						if ( owner.speaking == false )
						{
							owner.speakingChanged = true;
							owner.speaking = true;
						}
					}
					else if ( owner.speaking )
					{
						owner.speakingChanged = true;
						owner.speaking = false;
					}

					// With silence suppression or denoise on, silent frames after the first 20
					// reads are not sent and only the timestamp advances; after 25000 ms of
					// silence one frame goes through and the window starts again.
					if ( (readCount > 20) && (currentEp.silenceDetector.checkPacketTimeout() == false) && ((owner.silenceSuppressLevel > 0) || (owner.denoiseLevel > 0)) )
					{
						debugStage = 27;
						if ( logOnce )
						{
							logOnce = false;
							logAt(5, "EVENT, audio recording run wait for isspeaking silencesupress");
						}

						// silence is not sent for at most 25 seconds
						if ( silenceStart == 0 )
						{
							silenceStart = SipCore.now();
							advanceTimestamp();
							return true;
						}
						if ( (SipCore.now() - silenceStart) <= 25000 )
						{
							advanceTimestamp();
							return true;
						}
						silenceStart = 0;
					}
				}
			}

			// Software AEC runs when the owner enables AEC or denoise, no prompt plays, the
			// session is unmuted, in states 13..14 and not on hold, its player has the same rate,
			// AEC has not failed, and no pause is running unless owner.aecAlways is 1.
			if ( (currentEp != null) && !currentEp.aecBlocked
					&& ((owner.aecLevel > 0) || (owner.aecPlaybackMode > 0) || (owner.aecAlgorithm > 0) || (owner.denoiseLevel > 0))
					&& (owner.voiceData == null) && (currentEp.voiceData == null)
					&& ((owner.aecAlways == 1) || (owner.aecPauseUntil == 0) || (SipCore.now() > owner.aecPauseUntil))
					&& (currentEp != null) && !currentEp.isMuted() && (currentEp.player != null) && (sendFailState < 3)
					&& (sampleRate == currentEp.player.sampleRate) && !owner.aecFailed
					&& (currentEp.state >= 13) && (currentEp.state < 15)
					&& (currentEp.holdState <= 0) && (currentEp.remoteHoldState <= 0) && (owner.voiceState <= 0)
					&& (currentEp.voiceState <= 0) && ((currentEp == null) || (currentEp.state < 15)) )
			{
				try
				{
					stage = 3201;
					debugStage = 28;
					// An AEC built for another rate is closed first, under owner.aecLock with a
					// recheck, so the creation below uses the current rate.
					if ( (currentEp.aec != null) && (sampleRate != currentEp.aec.sampleRate) )
					{
						stage = 3202;
						if ( owner.logLevel >= 4 )
						{
							logAt(4, "EVENT, destroying aec on rec with samplerate " + SipCore.intStr((int) currentEp.aec.sampleRate));
						}
						debugStage = 100;
						synchronized (owner.aecLock)
						{
							debugStage = 101;
							if ( (currentEp.aec != null) && (sampleRate != currentEp.aec.sampleRate) )
							{
								stage = 3999;
								try
								{
									currentEp.aec.close();
								}
								catch (Throwable e){}
								stage = 3203;
								currentEp.aec = null;
							}
						}
					}
					stage = 3204;
					if ( (currentEp.aec == null) && (currentEp.userAgent.indexOf("-test") < 0) )
					{
						debugStage = 29;
						synchronized (owner.aecLock)
						{
							debugStage = 102;
							if ( currentEp.aec == null )
							{
								debugStage = 30;
								if ( owner.logLevel >= 4 )
								{
									logAt(4, "EVENT, creating aec on rec with samplerate " + SipCore.intStr((int) sampleRate));
								}
								stage = 3206;
								currentEp.aec = new AEC(currentEp, "rec");
								stage = 3207;
								currentEp.aec.sampleRate = sampleRate;
								stage = 3208;
								// A non-positive init result marks AEC failed for the owner, so
								// the check above skips AEC from then on.
								if ( currentEp.aec.init(0, owner.aecAlgorithm, owner.aecPlaybackMode, owner.aecLevel, owner.denoiseLevel, owner.volumeIn(currentEp), (int) sampleRate, framesPerPacket * bytesPerFrame ) <= 0 )
								{
									stage = 3209;
									owner.aecFailed = true;
								}
								else
								{
									stage = 32081;
									try
									{
										currentEp.aec.start();
									}
									catch (Throwable e)
									{
										owner.logWarning(4, "audiorecorder failed to start aec (" + SipCore.intStr(32081) + ")", e);
										owner.aecFailed = true;
										currentEp.aec = null;
									}
									stage = 32082;
									logAt(4, "EVENT, aec created successfully on recorder");
								}
							}
							stage = 32083;
							stage = 32084;
						}
					}
					stage = 3210;
					debugStage = 31;
					// AEC may return fewer bytes; the frame shrinks to that count, and 0 means
					// nothing to send yet, so only the timestamp advances.
					if ( (currentEp.aec != null) && currentEp.aec.ready && !owner.aecFailed )
					{
						stage = 3211;
						int processed = currentEp.aec.process( pMediaBuf, count );
						if ( processed != count )
						{
							if ( owner.logLevel > 4 )
							{
								logAt(5, "EVENT, aec modified size from " + SipCore.intStr(count) + " to " + SipCore.intStr(processed));
							}
							count = processed;
						}
					}
					stage = 3212;
					if ( count <= 0 )
					{
						debugStage = 32;
						if ( logOnce )
						{
							logOnce = false;
							logAt(5, "EVENT, audio recording run wait for aec");
						}
						advanceTimestamp();
						return true;
					}
				}
				catch (Throwable e)
				{
					// Any AEC exception disables AEC for the owner.
					owner.aecFailed = true;
					if ( owner.logLevel > 4 )
					{
						owner.logException(3, "audiorecorder.aec (" + SipCore.intStr(stage) + ")", e);
					}
				}
			}

			stage = 7201;
			// Cached bytes are placed before the current data; pMediaBuf is replaced when it has
			// no room for count plus cachedLen bytes.
			if ( (cachedLen > 0) && (cachedBytes != null) )
			{
				// bytes kept from the last too short read are put in front
				stage = 7202;
				// For example 30 cached bytes and a 320-byte frame in a 3600-byte buffer are
				// joined in place as 350 bytes; a buffer shorter than 350 would be swapped for a
				// new array.
				if ( pMediaBuf.length < count + cachedLen )
				{
					byte[] joined = new byte[ count + cachedLen ];
					System.arraycopy(pMediaBuf, 0, joined, cachedLen, count);
					pMediaBuf = joined;
				}
				else
				{
					System.arraycopy(pMediaBuf, 0, pMediaBuf, cachedLen, count);
				}
				System.arraycopy(cachedBytes, 0, pMediaBuf, 0, cachedLen);
				count += cachedLen;
				cachedLen = 0;
			}

			stage = 7203;
			// With a minimum of 80, a 50-byte frame is appended here and sent in front of the next
			// one.
			if ( count < minBufferBytes )
			{
				stage = 7204;
				debugStage = 321;
				if ( logOnceCache )
				{
					logOnceCache = false;
					logAt(5, "EVENT, audio recording rec only " + SipCore.intStr(count) + " but the minimum is " + SipCore.intStr(minBufferBytes) + ". caching.");
				}
				if ( cachedBytes == null )
				{
					cachedBytes = new byte[ allocSize ];
				}
				stage = 7904;
				System.arraycopy(pMediaBuf, 0, cachedBytes, cachedLen, count);
				cachedLen += count;
				return true;
			}

			stage = 7205;
			debugStage = 33;
			// The input volume is then adjusted by the fast AEC logic: scaled down while only the
			// remote side is detected as speaking, up while only the local side is. Starting
			// attenuation also needs vad.isAllowed(), and each switch calls recordChange.
			volumeScale = owner.volumeIn(currentEp);

			if ( vad == null )
			{
				vad = new ChangeLimiter(owner, 55L, "VADrecorder");
			}
			if ( (currentEp != null) && (currentEp.silenceDetector != null) && !currentEp.isMuted()
					&& (owner.isSpeakerMode() || (owner.fastAecLevel > 1) || (owner.aecLevel > 1) || (owner.echoCancelLevel > 1))
					&& (owner.fastAecWideband || (sampleRate < 9000))
					&& (currentEp.state < 15) && (currentEp.player != null) && (sampleRate == currentEp.player.sampleRate) && (currentEp == currentEp.player.call)
					&& (currentEp.silenceDetector.checkPacketTimeout() == false)
					&& (currentEp.player.vad != null) && currentEp.player.vad.checkPacketTimeout()
					&& (currentEp.holdState <= 0) && (currentEp.remoteHoldState <= 0) && vad.isAllowed() )
			{
				// only remote speech is heard: attenuate the microphone
				stage = 7206;
				debugStage = 34;
				// owner.fastAecLevel above 1 scales by 0.3 or 0.4, level 1 by 0.4 or 0.6, and
				// otherwise a volume away from 1 by 0.6 or 0.8, the lower factor for deviceProfile
				// 2. For example a volume of 1.0 at level 2 on another profile becomes 0.4.
				if ( owner.fastAecLevel > 1 )
				{
					if ( owner.deviceProfile == 2 )
					{
						volumeScale = volumeScale * 0.3f;
					}
					else
					{
						volumeScale = volumeScale * 0.4f;
					}
				}
				else if ( owner.fastAecLevel > 0 )
				{
					if ( owner.deviceProfile == 2 )
					{
						volumeScale = volumeScale * 0.4f;
					}
					else
					{
						volumeScale = volumeScale * 0.6f;
					}
				}
				else if ( (volumeScale < 0.9f) || (volumeScale > 1.1f) )
				{
					if ( owner.deviceProfile == 2 )
					{
						volumeScale = volumeScale * 0.6f;
					}
					else
					{
						volumeScale = volumeScale * 0.8f;
					}
				}
				if ( fastAecOn == false )
				{
					logAt(3, "EVENT,audiorecorder fast aec start to supress (only incoming remote->speaker speech is detected)");
					fastAecOn = true;
					vad.recordChange();
				}
			}
			else
			{
				debugStage = 35;
				if ( fastAecOn )
				{
					logAt(3, "EVENT,audiorecorder fast aec start to NOT supress");
					fastAecOn = false;
					vad.recordChange();
				}
				// With fastAecLevel above 1 and a volume already away from 1 but within 0.5..10,
				// local speech alone raises it by 1.2, or 1.3 on profile 2.
				if ( (owner.fastAecLevel > 1) && ((volumeScale < 0.9f) || (volumeScale > 1.1f)) && (volumeScale > 0.5f) && (volumeScale < 10.0f)
						&& (currentEp != null) && (currentEp.silenceDetector != null) && !currentEp.isMuted() && (owner.fastAecWideband || (sampleRate < 9000))
						&& (currentEp.state < 15) && (currentEp.player != null) && (sampleRate == currentEp.player.sampleRate) && (currentEp == currentEp.player.call)
						&& currentEp.silenceDetector.checkPacketTimeout()
						&& (currentEp.player.vad != null) && !currentEp.player.vad.checkPacketTimeout()
						&& (currentEp.holdState <= 0) && (currentEp.remoteHoldState <= 0) )
				{
					if ( owner.deviceProfile == 2 )
					{
						volumeScale = volumeScale * 1.3f;
					}
					else
					{
						volumeScale = volumeScale * 1.2f;
					}
				}
			}
			// Volumes within 0.9..1.1 stay unscaled. Each sample is rounded and clamped to
			// -32767..32766: at 1.5 a sample of 30000 gives 45000, stored as 32766; at 0.4 a
			// sample of 1000 becomes 400.
			if ( (volumeScale < 0.9f) || (volumeScale > 1.1f) )
			{
				try
				{
					debugStage = 36;
					stage = 7207;
					int arrLen = count / 2;
					for (int i = 0; i < arrLen; i++)
					{
						short sample = PcmSamples.getSample(pMediaBuf, i * 2);
						int scaled = Math.round(volumeScale * sample);
						short volumed;
						if ( scaled <= -32768 )
						{
							volumed = -32767;
						}
						else if ( scaled >= 32767 )
						{
							volumed = 32766;
						}
						else
						{
							volumed = (short) scaled;
						}
						PcmSamples.putSample(volumed, pMediaBuf, i * 2);
					}
				}
				catch (Throwable e)
				{
					owner.logException(3, "audiorecorder.setvolume (" + SipCore.intStr(stage) + ")", e);
				}
			}

			stage = 6;
			debugStage = 39;
			// One character is handled at a time once any pause is over. A pause character or
			// blank sets dtmfNextTime owner.dtmfPause ahead, is consumed, and this frame is not
			// sent.
			if ( (inbandDigits.length() > 0) && ((dtmfNextTime == 0) || (SipCore.now() > dtmfNextTime)) )
			{
				debugStage = 554;
				stage = 55101;
				String charValue = inbandDigits.substring(0, 1).trim();
				if ( (charValue.length() <= 0) || (charValue.charAt(0) == ',') || (charValue.charAt(0) == ';') ) // pause characters
				{
					if ( owner.traceLevel > 8 )
					{
						logAt(9, "EVENT,inband dtmf space" );
					}
					dtmfNextTime = SipCore.now() + owner.dtmfPause;
					dtmfCount = 0;
					if ( inbandDigits.length() > 1 )
					{
						if ( inbandDigits.length() < 2 )
						{
							logAt(4, "EVENT,sending last inband dtmf packet delay (" + charValue + ") " + inbandDigits);
						}
						inbandDigits = inbandDigits.substring(1);
						return true;
					}
					inbandDigits = "";
					return true;
				}
				dtmfNextTime = 0;

				if ( dtmfTone == null )
				{
					dtmfTone = new DtmfTone(owner, charValue);
				}

				// Each digit has a silent lead-in while dtmfCount, summed from packetMillis of
				// each read, is below 45, then tone until it reaches 195. If each packet counts
				// 20, that is 3 silent packets and 7 with tone before the next digit.
				if ( dtmfCount < 45 )
				{
					if ( owner.traceLevel > 8 )
					{
						logAt(9, "EVENT,inband dtmf stage silence " + SipCore.intStr(dtmfCount) + " char: " + charValue + " packet len: " + SipCore.intStr(count) );
					}
					for (int i = 0; i < count / 2; i++)
					{
						PcmSamples.putSample( (short) 0, pMediaBuf, i * 2);
					}
				}
				else
				{
					if ( owner.traceLevel > 8 )
					{
						logAt(9, "EVENT,inband dtmf stage signal " + SipCore.intStr(dtmfCount) + " char: " + charValue + " packet len: " + SipCore.intStr(count) );
					}
					// dual tone: sum of the two frequencies at half amplitude
					for (int i = 0; i < count / 2; i++)
					{
						DtmfTone dt = dtmfTone;
						double rate = sampleRate;
						if ( dt.sampleIndex < 0 )
						{
							// The index starts at rate / 1000 * 45, 360 at 8000 Hz, so the phase
							// goes on as if the tone began after the lead-in; dtmfTone carries it
							// across packets.
							dt.sampleIndex = (int) (rate / 1000.0) * 45;
						}
						else
						{
							dt.sampleIndex++;
						}
						int ns = dt.sampleIndex;
						double freq = (2 * Math.PI) * dt.lowOmega / rate;
						double freq2 = (2 * Math.PI) * dt.highOmega / rate;
						// Each half-amplitude sine keeps the sum within -1..1, so scaling by 32767
						// cannot overflow a short.
						double sample = Math.sin(freq * ns) * 0.5 + Math.sin(freq2 * ns) * 0.5;
						PcmSamples.putSample( (short) (int) (sample * 32767.0), pMediaBuf, i * 2);
					}
				}

				dtmfCount += SipCore.packetMillis(lastReadSize, sampleRate);
				if ( dtmfCount >= 195 )
				{
					if ( owner.traceLevel > 8 )
					{
						logAt(9, "EVENT,sending last inband dtmf packet (" + charValue + ") " + inbandDigits);
					}
					dtmfTone = null;
					dtmfCount = 0;
					if ( inbandDigits.length() > 1 )
					{
						if ( inbandDigits.length() < 2 )
						{
							logAt(4, "EVENT,sending very last inband dtmf packet (" + charValue + ") " + inbandDigits);
						}
						inbandDigits = inbandDigits.substring(1);
					}
					else
					{
						if ( owner.traceLevel > 8 )
						{
							logAt(9, "EVENT,inband dtmf already finished" );
						}
						inbandDigits = "";
					}
				}

				stage = 55102;
				// Without an open device or send state the tone frame is not sent.
				if ( (opened == false) && (sendFailState <= 0) )
				{
					return true;
				}

				if ( firstDtmfSent )
				{
					firstDtmfSent = false;
					logAt(4, "EVENT,sending first inband dtmf packet (" + charValue + ") " + inbandDigits);
				}
				stage = 55105;
			}

			stage = 7208;
			// Local playback of the outgoing audio when enabled on the owner or session, with no
			// relay or a relay in state 3.
			if ( (currentEp != null) && ((owner.localPlayback > 0) || (currentEp.localPlayback > 0)) && ((currentEp.relay == null) || (currentEp.relay.state == 3)) )
			{
				stage = 7209;
				debugStage = 37;
				currentEp.playLocal(true, pMediaBuf, count, false );
				debugStage = 38;
			}

			// With conference members the PCM goes out through sendRtp unencoded. Wideband Speex
			// and Opus payloads are swapped for narrowband ones, and a rate above 9000 Hz triggers
			// a reopen at 8000 that drops this frame.
			if ( (currentEp != null) && (currentEp.conferenceSize(false) > 0) )
			{
				debugStage = 40;
				stage = 7210;
				if ( (payload == owner.speexWbPayload) || (payload == owner.speexUwbPayload) )
				{
					logAt(4, "WARNING, wideband speex rec codec on conf. changing to narrowband");
					if ( (owner.defaultPayload() != owner.speexWbPayload) && (owner.defaultPayload() != owner.speexUwbPayload) )
					{
						payload = owner.defaultPayload();
					}
					else if ( (owner.secondaryPayload != owner.speexWbPayload) && (owner.secondaryPayload != owner.speexUwbPayload) )
					{
						payload = owner.secondaryPayload;
					}
					else
					{
						payload = 0;
					}
					codec = owner.payloadCodec(payload, false);
				}
				if ( (payload == owner.opusWbPayload) || (payload == owner.opusFbPayload) || (payload == owner.opusSwbPayload) )
				{
					logAt(4, "WARNING, wideband opus rec codec on conf. changing to narrowband");
					codec = -109;
					payload = owner.opusNbPayload;
					if ( sampleRate > 9000 )
					{
						sampleRate = 8000;
						logAt(4, "WARNING, wideband rec samplerate on conf a");
						reopen(4);
						return true;
					}
					initBuffers();
				}

				if ( sampleRate > 9000 )
				{
					sampleRate = 8000;
					logAt(4, "WARNING, wideband rec samplerate on conf b");
					reopen(4);
					logAt(5, "EVENT, after wideband rec samplerate on conf b");
					return true;
				}

				stage = 661;
				// The frame goes out unless the session is held without owner.sendOnHold; on hold
				// past owner.keepAliveInterval a zeroed keep-alive frame is sent instead and
				// keepAliveTime restarts.
				if ( (!opened && (sendFailState <= 0)) || (currentEp == null) || (currentEp.holdState < 3) || owner.sendOnHold || (owner.keepAliveInterval == 0) || (SipCore.now() - keepAliveTime <= owner.keepAliveInterval) )
				{
					if ( (!opened && (sendFailState <= 0)) || ((currentEp != null) && !owner.sendOnHold && (currentEp.holdState >= 3)) )
					{
						return true;
					}
					debugStage = 42;
					stage = 7212;
					sendRtp(pMediaBuf, count, 0, false);
					return true;
				}
				// keep-alive packet while on hold
				debugStage = 41;
				if ( owner.keepAliveInterval != 0 )
				{
					keepAliveTime = SipCore.now();
				}
				if ( owner.epManager.keepsAudio() == false )
				{
					for ( int i = 0; i < count; i++ )
					{
						pMediaBuf[i] = 0;
					}
				}
				stage = 7211;
				sendRtp(pMediaBuf, count, 0, false);
				return true;
			}

			// Call recording of the local side: mode 2 resamples wideband frames and mode 3
			// narrowband ones into tonesBuf before owner.writeRecording; other modes except 1
			// write the frame as is, and mode 1 records the whole packet in sendPacket instead.
			if ( (owner.recordCall > 0) && (owner.recordCallMode != 1) && (currentEp != null) && ((currentEp.relay == null) || (currentEp.relay.state == 3)) )
			{
				if ( (owner.recordCallMode == 2) && (sampleRate > 9000) && (sampleRate < 18000) )
				{
					if ( tonesBuf == null )
					{
						tonesBuf = new byte[10000];
					}
					int bufLen = SipCore.resample(pMediaBuf, 0, count, tonesBuf, true);
					owner.writeRecording( currentEp, false, tonesBuf, bufLen, 6 );
				}
				else if ( (owner.recordCallMode == 3) && (sampleRate < 9000) )
				{
					if ( tonesBuf == null )
					{
						tonesBuf = new byte[10000];
					}
					int bufLen = SipCore.resample(pMediaBuf, 0, count, tonesBuf, false);
					owner.writeRecording( currentEp, false, tonesBuf, bufLen, 7 );
				}
				else
				{
					owner.writeRecording( currentEp, false, pMediaBuf, count, 8 );
				}
			}

			if ( stopRequested )
			{
				return false;
			}
			if ( queueEncode(pMediaBuf, count) == false )
			{
				return false;
			}
			return true;
		}
		catch (Throwable e)
		{
			if ( handleError(e, "ARecord_PreprocessIntern (" + SipCore.intStr(stage) + ")") == false )
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Passes processed PCM to encodeFrame, directly when owner.queueLevel is 0 or less and no
	 * queue exists, else as a copy through encodeQueue. Unlike queueSend, an exception returns
	 * false, which travels back through processPcm and queueRecording and ends the loop in run
	 * when no queue sits between them.
	 */
	private boolean queueEncode(byte[] pData, int count)
	{
		int stage = 0;
		try
		{
			stage = 1;
			if ( (count <= 0) || (pData == null) || owner.stopping )
			{
				return true;
			}

			stage = 11;
			if ( (owner.queueLevel <= 0) && (encodeQueue == null) )
			{
				stage = 12;
				return encodeFrame(pData, count);
			}

			stage = 2;
			if ( (encodeQueue == null) && (owner.queueLevel > 0) )
			{
				stage = 3;
				encodeQueue = new AudioQueue( null, this, 3 );
				stage = 31;
				encodeQueue.start();
				stage = 32;
			}

			if ( encodeQueue == null )
			{
				if ( owner.traceLevel >= 5 )
				{
					logAt(5, "WARNING, no audio rec queue2" );
				}
				return false;
			}
			stage = 4;
			AudioData queueItem = new AudioData();
			stage = 41;
			queueItem.endpoint = currentEp;
			stage = 42;
			queueItem.length = count;
			stage = 43;
			queueItem.data = new byte[ count + 64 ];
			stage = 5;
			System.arraycopy(pData, 0, queueItem.data, 0, count );
			stage = 6;
			encodeQueue.addPacket(queueItem);
			return true;
		}
		catch (Throwable e)
		{
			owner.logException(3, "audioplayer.ARecord_EncodeExtern (" + SipCore.intStr(stage) + ")", e);
		}
		return false;
	}

	/**
	 * Encodes one frame for the current payload into encodeBuf and passes it to queueSend. Each
	 * codec branch first checks that the device rate fits it; if not, sampleRate is set to the
	 * needed rate, reopen runs and the frame is dropped. Encoders are created on first use and
	 * kept. Results shorter than minPacket, and any frame while closed without a send state, are
	 * dropped.
	 */
	public final boolean encodeFrame(byte[] pBytes, int count)
	{
		int stage = 0;
		try
		{
			stage = 1;
			if ( stopRequested )
			{
				return false;
			}

			debugStage = 43;
			stage = 662;
			int encoded;
			// on a sample rate mismatch the device is reopened and the frame is dropped
			if ( payload == 0 )
			{
				if ( sampleRate > 9000 )
				{
					sampleRate = 8000;
					reopen(5);
					return true;
				}
				// µ-law gives one byte per 2-byte sample, so 320 PCM bytes give 160 encoded bytes.
				encoded = count / 2;
				stage = 100520;
				PcmSamples.toUlaw( pBytes, encodeBuf, encoded );
				owner.opusActive = false;
			}
			else if ( payload == 8 )
			{
				if ( sampleRate > 9000 )
				{
					sampleRate = 8000;
					reopen(6);
					return true;
				}
				encoded = count / 2;
				stage = 100521;
				owner.opusActive = false;
				// owner.pcmaEncoderMode picks the A-law routine: ALawEncoder.encode for modes 1
				// and 2, PcmSamples.toAlaw otherwise.
				switch ( owner.pcmaEncoderMode )
				{
				case 1:
					ALawEncoder.encode(pBytes, encodeBuf, 0, encoded);
					break;
				case 2:
					if ( altEncoder == null )
					{
						altEncoder = new ALawEncoder();
					}
					ALawEncoder.encode( pBytes, encodeBuf, 0, encoded );
					break;
				default:
					PcmSamples.toAlaw(pBytes, encodeBuf, encoded);
					break;
				}
			}
			else if ( (payload == 3) && (owner.gsmEnabled > 0) )
			{
				if ( sampleRate > 9000 )
				{
					sampleRate = 8000;
					reopen(7);
					return true;
				}
				// The native GSM encoder is tried first; if its init fails, GsmCodec serves this
				// and all later frames.
				if ( (gsmNative == null) && (gsmFallback == null) )
				{
					gsmNative = new gsmnative(owner);
					if ( gsmNative.init(true) == false )
					{
						gsmFallback = new GsmCodec(owner);
					}
				}
				if ( gsmFallback != null )
				{
					stage = 100522;
					encoded = gsmFallback.pcmToGsm(pBytes, count, encodeBuf);
				}
				else
				{
					stage = 100523;
					encoded = gsmNative.encode(pBytes, count, encodeBuf);
				}
			}
			else if ( (payload == 18) && (owner.g729Enabled > 0) )
			{
				if ( sampleRate > 9000 )
				{
					sampleRate = 8000;
					reopen(8);
					return true;
				}
				if ( g9Codec == null )
				{
					g9Codec = new g9main(owner);
					g9Codec.init(true);
					owner.opusActive = false;
				}
				stage = 100525;
				encoded = g9Codec.encode(pBytes, count, encodeBuf);
			}
			else if ( (payload == owner.modulePayload) && (owner.moduleCodecEnabled > 0) )
			{
				if ( sampleRate > 9000 )
				{
					sampleRate = 8000;
					reopen(9);
					return true;
				}
				if ( moduleCodec == null )
				{
					moduleCodec = new ModuleCodec(owner);
					moduleCodec.init(true);
					owner.opusActive = false;
				}
				stage = 100526;
				encoded = moduleCodec.encode(pBytes, count, encodeBuf);
			}
			else if ( (payload == owner.speexNbPayload) && (owner.speexNbEnabled > 0) )
			{
				stage = 100500;
				if ( sampleRate > 9000 )
				{
					sampleRate = 8000;
					reopen(10);
					return true;
				}
				// Narrowband Speex at 8000 Hz, with the complexity from SipCore.speexComplexity.
				if ( speexNarrow == null )
				{
					stage = 100501;
					speexNarrow = new org.xiph.speex.SpeexEncoder();
					speexNarrow.init(0, 3, 8000, 1);
					speexNarrow.getEncoder().setComplexity(SipCore.speexComplexity);
				}
				stage = 100502;
				encoded = speexEncode(speexNarrow, pBytes, count, encodeBuf);
			}
			else if ( (payload == owner.speexWbPayload) && (owner.speexWbEnabled > 0) && (rateMode > 0) )
			{
				// Wideband payloads need rateMode above 0; otherwise they fall through the later
				// branches to the 8-bit PCM default.
				stage = 7220;
				if ( (sampleRate < 15000) || (sampleRate > 17000) )
				{
					stage = 7221;
					sampleRate = 16000;
					reopen(11);
					return true;
				}
				stage = 7222;
				if ( speexWide == null )
				{
					stage = 7223;
					speexWide = new org.xiph.speex.SpeexEncoder();
					stage = 7224;
					speexWide.init(1, 6, 16000, 1);
					stage = 7225;
					speexWide.getEncoder().setComplexity(SipCore.speexComplexity);
				}
				stage = 110503;
				if ( count < 320 )
				{
					logAt(5, "WARNING, passing " + SipCore.intStr(count) + " bytes for speexwb");
				}
				encoded = speexEncode(speexWide, pBytes, count, encodeBuf);
			}
			else if ( (payload == owner.speexUwbPayload) && (owner.speexUwbEnabled > 0) && (rateMode > 0) )
			{
				stage = 7226;
				if ( (sampleRate < 31000) || (sampleRate > 33000) )
				{
					sampleRate = 32000;
					reopen(12);
					return true;
				}
				if ( speexSuperWide == null )
				{
					stage = 7227;
					speexSuperWide = new org.xiph.speex.SpeexEncoder();
					speexSuperWide.init(2, 8, 32000, 1);
					speexSuperWide.getEncoder().setComplexity(SipCore.speexComplexity);
				}
				stage = 100506;
				encoded = speexEncode(speexSuperWide, pBytes, count, encodeBuf);
				if ( (encoded < minPacket) || (!opened && (sendFailState <= 0)) )
				{
					return true;
				}
			}
			else if ( (payload == 104) && (owner.speexNbEnabled > 0) )
			{
				// The fixed payloads 104, 105 and 106 repeat the Speex branches at 8000, 16000 and
				// 32000 Hz, and 110 to 113 the Opus ones, for payload numbers that differ from the
				// configured ones.
				stage = 7228;
				if ( sampleRate > 9000 )
				{
					sampleRate = 8000;
					reopen(13);
					return true;
				}
				if ( speexNarrow == null )
				{
					stage = 7229;
					speexNarrow = new org.xiph.speex.SpeexEncoder();
					speexNarrow.init(0, 3, 8000, 1);
					speexNarrow.getEncoder().setComplexity(SipCore.speexComplexity);
				}
				stage = 100508;
				encoded = speexEncode(speexNarrow, pBytes, count, encodeBuf);
			}
			else if ( (payload == 105) && (owner.speexWbEnabled > 0) && (rateMode > 0) )
			{
				stage = 7230;
				if ( (sampleRate < 15000) || (sampleRate > 17000) )
				{
					sampleRate = 16000;
					reopen(14);
					return true;
				}
				if ( speexWide == null )
				{
					stage = 7231;
					speexWide = new org.xiph.speex.SpeexEncoder();
					speexWide.init(1, 6, 16000, 1);
					speexWide.getEncoder().setComplexity(SipCore.speexComplexity);
				}
				stage = 100510;
				encoded = speexEncode(speexWide, pBytes, count, encodeBuf);
			}
			else if ( (payload == 106) && (owner.speexUwbEnabled > 0) && (rateMode > 0) )
			{
				stage = 7232;
				if ( (sampleRate < 31000) || (sampleRate > 33000) )
				{
					sampleRate = 32000;
					reopen(15);
					return true;
				}
				if ( speexSuperWide == null )
				{
					stage = 7233;
					speexSuperWide = new org.xiph.speex.SpeexEncoder();
					speexSuperWide.init(2, 8, 32000, 1);
					speexSuperWide.getEncoder().setComplexity(SipCore.speexComplexity);
				}
				stage = 100512;
				encoded = speexEncode(speexSuperWide, pBytes, count, encodeBuf);
				if ( (encoded < minPacket) || (!opened && (sendFailState <= 0)) )
				{
					return true;
				}
			}
			else if ( (payload == owner.opusNbPayload) && (owner.opusNbEnabled > 0) && SipCore.opusLoaded )
			{
				// Opus encoders are kept per rate (8000, 16000, 24000 and 48000 Hz), each created
				// once and marking owner.opusActive.
				stage = 7234;
				if ( sampleRate > 9000 )
				{
					sampleRate = 8000;
					reopen(16);
					return true;
				}
				if ( codecNb == null )
				{
					stage = 7235;
					codecNb = new OpusCodec();
					codecNb.init(owner, true, -109);
					owner.opusActive = true;
				}
				encoded = codecNb.encode(pBytes, count, encodeBuf);
				if ( (encoded < minPacket) || (!opened && (sendFailState <= 0)) )
				{
					return true;
				}
			}
			else if ( (payload == owner.opusWbPayload) && (owner.opusWbEnabled > 0) && (rateMode > 0) && SipCore.opusLoaded )
			{
				stage = 7236;
				if ( (sampleRate < 15000) || (sampleRate > 17000) )
				{
					sampleRate = 16000;
					reopen(17);
					return true;
				}
				if ( codecWb == null )
				{
					stage = 72370;
					logAt(5, "EVENT, (audiorecorder) create opus wb");
					codecWb = new OpusCodec();
					stage = 72371;
					codecWb.init(owner, true, -1011);
					owner.opusActive = true;
				}
				stage = 72372;
				encoded = codecWb.encode(pBytes, count, encodeBuf);
				if ( (encoded < minPacket) || (!opened && (sendFailState <= 0)) )
				{
					return true;
				}
			}
			else if ( (payload == owner.opusFbPayload) && (owner.opusFbEnabled > 0) && (rateMode > 0) && SipCore.opusLoaded )
			{
				stage = 7238;
				// The 48000 Hz branch accepts any rate from 47000 up; the others accept 1000 Hz
				// either side of theirs.
				if ( sampleRate < 47000 )
				{
					sampleRate = 48000;
					reopen(18);
					return true;
				}
				if ( codecFb == null )
				{
					stage = 7239;
					logAt(5, "EVENT, (audiorecorder) create opus");
					codecFb = new OpusCodec();
					logAt(5, "EVENT, (audiorecorder) init opus");
					codecFb.init(owner, true, -1013);
					logAt(5, "EVENT, (audiorecorder) init opus done");
					owner.opusActive = true;
				}
				encoded = codecFb.encode(pBytes, count, encodeBuf);
				if ( (encoded < minPacket) || (!opened && (sendFailState <= 0)) )
				{
					return true;
				}
			}
			else if ( (payload == owner.opusSwbPayload) && (owner.opusSwbEnabled > 0) && (rateMode > 0) && SipCore.opusLoaded )
			{
				stage = 7240;
				if ( (sampleRate < 23000) || (sampleRate > 25000) )
				{
					sampleRate = 24000;
					reopen(19);
					return true;
				}
				if ( codecSwb == null )
				{
					stage = 7241;
					codecSwb = new OpusCodec();
					codecSwb.init(owner, true, -1012);
					owner.opusActive = true;
				}
				stage = 7242;
				encoded = codecSwb.encode(pBytes, count, encodeBuf);
				if ( (encoded < minPacket) || (!opened && (sendFailState <= 0)) )
				{
					return true;
				}
			}
			else if ( (payload == 110) && (owner.opusNbEnabled > 0) && SipCore.opusLoaded )
			{
				stage = 7243;
				if ( sampleRate > 9000 )
				{
					sampleRate = 8000;
					reopen(20);
					return true;
				}
				if ( codecNb == null )
				{
					stage = 7244;
					codecNb = new OpusCodec();
					codecNb.init(owner, true, -109);
					owner.opusActive = true;
				}
				stage = 7245;
				encoded = codecNb.encode(pBytes, count, encodeBuf);
			}
			else if ( (payload == 111) && (owner.opusWbEnabled > 0) && (rateMode > 0) && SipCore.opusLoaded )
			{
				stage = 7246;
				if ( (sampleRate < 15000) || (sampleRate > 17000) )
				{
					sampleRate = 16000;
					reopen(21);
					return true;
				}
				if ( codecWb == null )
				{
					stage = 7247;
					codecWb = new OpusCodec();
					codecWb.init(owner, true, -1011);
					owner.opusActive = true;
				}
				encoded = codecWb.encode(pBytes, count, encodeBuf);
			}
			else if ( (payload == 112) && (owner.opusFbEnabled > 0) && (rateMode > 0) && SipCore.opusLoaded )
			{
				stage = 7248;
				if ( sampleRate < 47000 )
				{
					sampleRate = 48000;
					reopen(22);
					return true;
				}
				if ( codecFb == null )
				{
					stage = 7249;
					logAt(5, "EVENT, (audiorecorder) create opus2");
					codecFb = new OpusCodec();
					logAt(5, "EVENT, (audiorecorder) init opus2");
					codecFb.init(owner, true, -1013);
					logAt(5, "EVENT, (audiorecorder) init opus2 done");
					owner.opusActive = true;
				}
				stage = 7250;
				encoded = codecFb.encode(pBytes, count, encodeBuf);
				if ( (encoded < minPacket) || (!opened && (sendFailState <= 0)) )
				{
					return true;
				}
			}
			else if ( (payload == 113) && (owner.opusSwbEnabled > 0) && (rateMode > 0) && SipCore.opusLoaded )
			{
				stage = 7251;
				if ( (sampleRate < 23000) || (sampleRate > 25000) )
				{
					sampleRate = 24000;
					reopen(23);
					return true;
				}
				if ( codecSwb == null )
				{
					stage = 7252;
					codecSwb = new OpusCodec();
					codecSwb.init(owner, true, -1012);
					owner.opusActive = true;
				}
				stage = 7253;
				encoded = codecSwb.encode(pBytes, count, encodeBuf);
				if ( (encoded < minPacket) || (!opened && (sendFailState <= 0)) )
				{
					return true;
				}
			}
			else
			{
				// Any other payload goes through PcmSamples.toPcm8, one output byte per sample.
				stage = 7254;
				encoded = count / 2;
				PcmSamples.toPcm8( pBytes, encodeBuf, encoded );
			}
			stage = 7255;

			debugStage = 50;
			if ( (encoded < minPacket) || (!opened && (sendFailState <= 0)) )
			{
				debugStage = 51;
				return true;
			}
			if ( logPayloadOnce )
			{
				logPayloadOnce = false;
				logAt(3, "EVENT,recorder payload is " + SipCore.intStr(payload) + " " + owner.codecName(owner.payloadCodec(payload, false), 0));
			}

			stage = 6621;
			if ( stopRequested )
			{
				return false;
			}
			if ( queueSend( encodeBuf, encoded ) )
			{
				return true;
			}
			return false;
		}
		catch (Throwable e)
		{
			if ( handleError(e, "ARecord_Encode (" + SipCore.intStr(stage) + ")") == false )
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Passes encoded bytes to sendPacket, directly or through sendQueue. A count of 0 or less goes
	 * on only with comfort noise enabled, since sendPacket then builds a comfort-noise packet. The
	 * queue choice is cached in encodeQueueMode: no queue with owner.queueLevel 0 or less, or with
	 * 1 on device classes below 6. Errors are logged and true is still returned.
	 */
	private boolean queueSend(byte[] pData, int count)
	{
		int stage = 0;
		try
		{
			stage = 1;
			if ( (count <= 0) && (owner.comfortNoiseLevel <= 0) )
			{
				return true;
			}
			if ( (pData == null) || owner.stopping )
			{
				return true;
			}

			stage = 11;
			if ( sendQueue == null )
			{
				stage = 12;

				boolean useQueue;
				if ( encodeQueueMode == 0 )
				{
					useQueue = false;
				}
				else if ( encodeQueueMode == 1 )
				{
					useQueue = true;
				}
				else if ( owner.queueLevel <= 0 )
				{
					encodeQueueMode = 0;
					useQueue = false;
				}
				else if ( (owner.queueLevel <= 1) && (owner.deviceClass() < 6) )
				{
					encodeQueueMode = 0;
					useQueue = false;
				}
				else
				{
					encodeQueueMode = 1;
					useQueue = true;
				}
				if ( useQueue == false )
				{
					stage = 122;
					return sendPacket(pData, count);
				}

				stage = 3;
				sendQueue = new AudioQueue( null, this, 4 );
				stage = 31;
				sendQueue.start();
				stage = 32;
			}

			stage = 2;
			if ( sendQueue == null )
			{
				if ( owner.traceLevel >= 5 )
				{
					logAt(5, "WARNING, no audio rec queue3" );
				}
				return false;
			}
			stage = 4;
			AudioData queueItem = new AudioData();
			stage = 41;
			queueItem.endpoint = currentEp;
			stage = 42;
			queueItem.length = count;
			stage = 43;
			queueItem.data = new byte[ count + 64 ];
			stage = 5;
			System.arraycopy(pData, 0, queueItem.data, 0, count );
			stage = 6;
			sendQueue.addPacket(queueItem);
		}
		catch (Throwable e)
		{
			owner.logException(3, "audioplayer.ARecord_SendeExtern (" + SipCore.intStr(stage) + ")", e);
		}
		return true; // target thread can continue
	}

	/**
	 * Builds the packet in sendBuf: the 12-byte fixed header, an optional extension from the
	 * session or owner, then an RFC 2833 event when digits are queued or the payload bytes
	 * otherwise, and sends it through sendRtp. The header word packs version, padding, extension,
	 * CSRC count, marker, payload type and sequence from the top bit down: version 2, marker 1,
	 * payload 0, sequence 5 give 0x80800005.
	 */
	public final boolean sendPacket(byte[] pMediaBuf, int count)
	{
		int stage = 0;
		try
		{
			stage = 1;
			if ( stopRequested )
			{
				return false;
			}
			if ( currentEp == null )
			{
				debugStage = 52;
				return true;
			}
			debugStage = 53;

			stage = 7256;
			rtpHeaderWord = 0;

			stage = 6622;
			// While digits are queued each packet advances the sequence here, wrapping after
			// 65535. The timestamp moves on only at the start of an event, which also sets the
			// marker, or during a pause; within an event every packet keeps the event's start
			// timestamp.
			if ( rfcDigits.length() > 0 )
			{
				stage = 6623;
				currentEp.sequence++;
				if ( currentEp.sequence > 65535 )
				{
					currentEp.sequence = 0;
					if ( owner.logLevel >= 9 )
					{
						logAt(9, "EVENT, rtp sequence number wrap c");
					}
				}

				if ( (dtmfCount == 0) && ((dtmfNextTime == 0) || (SipCore.now() > dtmfNextTime)) )
				{
					markerPending = 1;
					currentEp.timestamp += timingBits;
					currentEp.timestampTime = SipCore.now();
					if ( dtmfNextTime != 0 )
					{
						dtmfNextTime = 0;
					}
				}
				else if ( (dtmfNextTime != 0) && (SipCore.now() <= dtmfNextTime) )
				{
					currentEp.timestamp += timingBits;
					currentEp.timestampTime = SipCore.now();
				}
			}

			stage = 6624;
			rtpHeaderWord |= rtpVersion;
			rtpHeaderWord = rtpHeaderWord << 1;

			rtpHeaderWord |= rtpPadding;
			rtpHeaderWord = rtpHeaderWord << 1;

			// The extension bit follows what is written below: the session's extHeader when it has
			// bytes, set only with 4 or more, otherwise the owner's with 4 or more.
			if ( (currentEp != null) && (currentEp.extHeader != null) && (currentEp.extHeader.length > 0) )
			{
				if ( currentEp.extHeader.length >= 4 )
				{
					rtpExtension = 1;
				}
				else
				{
					rtpExtension = 0;
				}
			}
			else if ( (owner.extHeader != null) && (owner.extHeader.length >= 4) )
			{
				rtpExtension = 1;
			}
			else
			{
				rtpExtension = 0;
			}
			rtpHeaderWord |= rtpExtension;
			rtpHeaderWord = rtpHeaderWord << 4;

			rtpHeaderWord |= rtpCsrcCount;
			rtpHeaderWord = rtpHeaderWord << 1;

			rtpHeaderWord |= markerPending;
			if ( markerPending > 0 )
			{
				markerPending = 0;
			}
			rtpHeaderWord = rtpHeaderWord << 7;

			if ( (rfcDigits.length() > 0) && ((dtmfNextTime == 0) || (SipCore.now() > dtmfNextTime)) )
			{
				rtpHeaderWord |= owner.dtmfPayload; // DTMF
			}
			else if ( (owner.comfortNoiseLevel > 0) && (count <= 0) )
			{
				rtpHeaderWord |= 123; // Comfort Noise
			}
			else
			{
				rtpHeaderWord |= payload;
			}

			if ( stopRequested || (currentEp == null) )
			{
				return true;
			}

			rtpHeaderWord = rtpHeaderWord << 16;
			rtpHeaderWord |= currentEp.sequence;
			SipCore.putInt(rtpHeaderWord, firstWordBytes);
			// A comfort-noise packet uses ssrc + 1 and timestamp 0.
			if ( (owner.comfortNoiseLevel > 0) && (count <= 0) )
			{
				SipCore.putInt((int) (currentEp.ssrc + 1L), ssrcBytes);
				SipCore.putInt(0, timestampBytes);
			}
			else
			{
				SipCore.putInt((int) currentEp.ssrc, ssrcBytes);
				SipCore.putInt((int) currentEp.timestamp, timestampBytes);
			}
			rtpOffset = 0;
			System.arraycopy(firstWordBytes, 0, sendBuf, rtpOffset, firstWordBytes.length);
			rtpOffset += firstWordBytes.length;
			System.arraycopy(timestampBytes, 0, sendBuf, rtpOffset, timestampBytes.length);
			rtpOffset += timestampBytes.length;
			System.arraycopy(ssrcBytes, 0, sendBuf, rtpOffset, ssrcBytes.length);
			rtpOffset += ssrcBytes.length;

			stage = 6625;
			if ( (currentEp != null) && (currentEp.extHeader != null) && (currentEp.extHeader.length > 0) )
			{
				stage = 7101;
				if ( currentEp.extHeader.length >= 4 )
				{
					stage = 7102;
					if ( owner.traceLevel >= 12 )
					{
						logAt(12, "EVENT, set rtp extra header ep. len: " + SipCore.intStr(currentEp.extHeader.length) + ": " + SipCore.intStr(currentEp.extHeader[0]) + " " + SipCore.intStr(currentEp.extHeader[1]) + " " + SipCore.intStr(currentEp.extHeader[2]) + " " + SipCore.intStr(currentEp.extHeader[3]));
					}
					// With profile 103 and comfort noise on, SipCore.setSilenceFlag updates byte 3
					// of the header by whether silence was seen within owner.keepAliveInterval,
					// taken as 300 ms when outside 20..1000.
					if ( (owner.comfortNoiseLevel > 0) && (owner.extHeaderProfile == 103) )
					{
						stage = 7103;
						long withinTime = owner.keepAliveInterval;
						if ( (withinTime < 20) || (withinTime > 1000) )
						{
							withinTime = 300;
						}
						if ( SipCore.now() - currentEp.lastSilenceTime <= withinTime )
						{
							currentEp.extHeader[3] = SipCore.setSilenceFlag(true, currentEp.extHeader[3]);
						}
						else
						{
							currentEp.extHeader[3] = SipCore.setSilenceFlag(false, currentEp.extHeader[3]);
						}
					}
					stage = 7104;
					byte[] extraHeader = new byte[4];
					// The 4-byte prefix gets the profile and the header length in 4-byte words; an
					// 8-byte extHeader gives 2.
					SipCore.putBits( owner.extHeaderProfile, extraHeader, 0, 2 );
					SipCore.putBits( currentEp.extHeader.length / 4, extraHeader, 2, 4 );
					stage = 7105;
					System.arraycopy(extraHeader, 0, sendBuf, rtpOffset, 4);
					rtpOffset += 4;
					System.arraycopy(currentEp.extHeader, 0, sendBuf, rtpOffset, currentEp.extHeader.length);
					rtpOffset += currentEp.extHeader.length;
				}
				else if ( owner.traceLevel >= 12 )
				{
					logAt(12, "EVENT, not set rtp extra header ep " + SipCore.intStr(currentEp.extHeader.length) );
				}
			}
			else if ( (owner.extHeader != null) && (owner.extHeader.length >= 4) )
			{
				stage = 7110;
				if ( owner.traceLevel >= 12 )
				{
					logAt(12, "EVENT, set rtp extra header global. len: " + SipCore.intStr(owner.extHeader.length) + ": " + SipCore.intStr(owner.extHeader[0]) + " " + SipCore.intStr(owner.extHeader[1]) + " " + SipCore.intStr(owner.extHeader[2]) + " " + SipCore.intStr(owner.extHeader[3]));
				}
				if ( (owner.comfortNoiseLevel > 0) && (owner.extHeaderProfile == 103) )
				{
					stage = 7111;
					long withinTime = owner.keepAliveInterval;
					if ( (withinTime < 20) || (withinTime > 1000) )
					{
						withinTime = 300;
					}
					stage = 7112;
					if ( ((currentEp != null) && (SipCore.now() - currentEp.lastSilenceTime <= withinTime)) || ((currentEp == null) && (SipCore.now() - owner.lastSilenceTime <= withinTime)) )
					{
						stage = 7113;
						owner.extHeader[3] = SipCore.setSilenceFlag(true, owner.extHeader[3]);
					}
					else
					{
						stage = 7114;
						owner.extHeader[3] = SipCore.setSilenceFlag(false, owner.extHeader[3]);
					}
				}
				stage = 7115;
				byte[] extraHeader = new byte[4];
				SipCore.putBits( owner.extHeaderProfile, extraHeader, 0, 2 );
				SipCore.putBits( owner.extHeader.length / 4, extraHeader, 2, 4 );
				System.arraycopy(extraHeader, 0, sendBuf, rtpOffset, 4);
				rtpOffset += 4;
				System.arraycopy(owner.extHeader, 0, sendBuf, rtpOffset, owner.extHeader.length);
				rtpOffset += owner.extHeader.length;
			}

			stage = 7116;
			// An event packet carries the event code, a byte with the end bit and volume 7, and a
			// 16-bit duration of timingBits per packet so far. Each digit takes 8 packets: from
			// the 7th the end bit is set and the duration stays at 5 steps, so with timingBits 160
			// the durations run 0, 160 ... 800, then 800 twice.
			if ( (rfcDigits.length() > 0) && ((dtmfNextTime == 0) || (SipCore.now() > dtmfNextTime)) )
			{
				debugStage = 54;
				stage = 7258;
				String charValue = rfcDigits.substring(0, 1).trim();
				if ( (charValue.length() > 0) && (charValue.charAt(0) != ',') && (charValue.charAt(0) != ';') )
				{
					dtmfNextTime = 0;

					// rfc2833 event: code, end flag and volume, duration
					sendBuf[rtpOffset] = SipCore.dtmfEventCode(charValue);
					rtpOffset++;
					int endFlagVolume = 7;
					if ( dtmfCount >= 6 )
					{
						endFlagVolume = (1 << 7) + 7;
					}
					sendBuf[rtpOffset] = (byte) endFlagVolume;
					rtpOffset++;
					int dtmfDuration = timingBits * dtmfCount;
					if ( dtmfCount >= 6 )
					{
						dtmfDuration = timingBits * 5;
					}
					sendBuf[rtpOffset] = (byte) (dtmfDuration >> 8);
					rtpOffset++;
					sendBuf[rtpOffset] = (byte) (dtmfDuration & 0xFF);
					rtpOffset++;

					dtmfCount++;
					if ( dtmfCount >= 8 )
					{
						dtmfCount = 0;
						if ( rfcDigits.length() > 1 )
						{
							rfcDigits = rfcDigits.substring(1);
							if ( rfcDigits.length() <= 0 )
							{
								logAt(4, "EVENT,sending last rfc2833 dtmf packet (" + charValue + ") " + rfcDigits);
							}
						}
						else
						{
							rfcDigits = "";
						}
					}

					stage = 8;
					if ( (opened == false) && (sendFailState <= 0) )
					{
						return true;
					}
					if ( firstDtmfSent )
					{
						firstDtmfSent = false;
						logAt(4, "EVENT,sending first rfc2833 dtmf packet (" + charValue + ") " + rfcDigits);
					}
					sendRtp( sendBuf, rtpOffset, rtpOffset, true );
					stage = 9;
					return true;
				}
				// A pause character sets dtmfNextTime owner.dtmfPause ahead and is consumed
				// without sending a packet.
				dtmfNextTime = SipCore.now() + owner.dtmfPause;
				dtmfCount = 0;
				if ( rfcDigits.length() > 1 )
				{
					rfcDigits = rfcDigits.substring(1);
					if ( rfcDigits.length() <= 0 )
					{
						logAt(4, "EVENT,sending last rfc2833 dtmf packet delay (" + charValue + ") " + rfcDigits);
					}
					return true;
				}
				rfcDigits = "";
				return true;
			}

			debugStage = 55;
			stage = 7259;
			if ( count > 0 )
			{
				System.arraycopy(pMediaBuf, 0, sendBuf, rtpOffset, count);
			}

			stage = 78;
			// Call recording mode 1 stores the whole packet with its header, mode 4 only the
			// encoded bytes.
			if ( opened || (sendFailState > 0) )
			{
				stage = 7260;
				if ( (owner.recordCall > 0) && (count > 0) && ((owner.recordCallMode == 1) || (owner.recordCallMode == 4)) && ((currentEp.relay == null) || (currentEp.relay.state == 3)) )
				{
					if ( owner.recordCallMode == 1 )
					{
						owner.writeRecording( currentEp, false, sendBuf, count + rtpOffset, 9 );
					}
					else
					{
						owner.writeRecording( currentEp, false, pMediaBuf, count, 10 );
					}
				}

				// On hold without owner.sendOnHold, a zeroed keep-alive payload goes out once per
				// owner.keepAliveInterval; other frames only advance the timestamp.
				if ( (currentEp != null) && (currentEp.holdState >= 3) && !owner.sendOnHold && (owner.keepAliveInterval != 0) && (SipCore.now() - keepAliveTime > owner.keepAliveInterval) && !owner.epManager.keepsAudio() )
				{
					keepAliveTime = SipCore.now();
					for ( int i = rtpOffset; i < count + rtpOffset; i++ )
					{
						sendBuf[i] = 0;
					}
					stage = 7261;
					if ( owner.logLevel >= 12 )
					{
						logAt(12, "EVENT,sending keep-alive rtp packet " + SipCore.intStr(rtpOffset) + " " + SipCore.intStr(count) + " " + SipCore.intStr(currentEp.holdState) + " " + SipCore.longStr(SipCore.now() - keepAliveTime));
					}
					sendRtp(sendBuf, count + rtpOffset, rtpOffset, false);
				}
				else if ( (currentEp != null) && !owner.sendOnHold && (currentEp.holdState >= 3) )
				{
					advanceTimestamp();
				}
				else
				{
					stage = 7262;
					sendRtp(sendBuf, count + rtpOffset, rtpOffset, false);
				}

				stage = 79;
				// Each completed build lowers errorCount by 2, so isolated errors do not add up to
				// the limit in handleError.
				if ( errorCount > 0 )
				{
					errorCount -= 2;
				}
				return true;
			}
			return true;
		}
		catch (Throwable e)
		{
			if ( handleError(e, "ARecord_Send (" + SipCore.intStr(stage) + ")") == false )
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Thread body: sets up buffers, then calls runStep until it returns false, stopRequested is
	 * set or the owner stops, with handleError deciding whether an exception ends the loop. On
	 * exit it clears the owner's recorder references in conference modes 3 and above and closes
	 * the line when a stop was asked for.
	 */
	@Override
	public final void run()
	{
		try
		{
			owner.initThread("AudioRecorder");
			if ( (currentEp != null) && (currentEp.state >= 12) && (currentEp.state < 15) )
			{
				cpuLoadFlag = 3;
				owner.markStage("rec1");
			}

			errorStage = 1;
			initBuffers();
			errorStage = 2;

			runStartTime = SipCore.now();
			lastReadTime = SipCore.now();
			zeroReadCount = 0;

			logAt(5, "EVENT, start audio recording run " + SipCore.floatStr(owner.volumeIn(currentEp)) );
			debugStage = 1;
			if ( owner.volumeIn(currentEp) <= 0.0f )
			{
				logAt(3, "WARNING, volumein is " + SipCore.floatStr(owner.volumeIn(currentEp)) );
			}
			debugStage = 2;
			lastRunStart = SipCore.now();
			burstCount = 0;
			while ( !stopRequested && !owner.stopping )
			{
				try
				{
					errorStage = 3;
					if ( runStep() )
					{
						continue;
					}
				}
				catch (Throwable e)
				{
					if ( handleError(e, "ARecord_Run") )
					{
						continue;
					}
				}
				break;
			}

			logAt(5, "EVENT, thread terminated");
			errorStage = 10;
		}
		catch (Throwable e1)
		{
			if ( (owner.interruptTime != 0) && (SipCore.now() - owner.interruptTime < 500) && (e1.getMessage() != null) )
			{
				logAt(4, "EVENT, on audiorecorder.run (" + SipCore.intStr(errorStage) + ") " + e1.getMessage());
			}
			else
			{
				owner.logException(2, "audiorecorder.run (" + SipCore.intStr(errorStage) + ")", e1);
			}
		}

		// closeOnTerminate checks finished, so an ended thread no longer keeps the device for a
		// conference.
		finished = true;
		try
		{
			if ( ((owner.conferenceMode == 3) || (owner.conferenceMode > 3)) && (this == owner.recorder) )
			{
				owner.recorder = null;
			}
			if ( ((owner.conferenceMode == 3) || (owner.conferenceMode > 3)) && (this == owner.secondRecorder) )
			{
				owner.secondRecorder = null;
			}

			if ( stopRequested || owner.exiting || owner.stopping )
			{
				// Without a stop request the line is left open.
				closeLineWithRetry(true);
			}
		}
		catch (Throwable e2){}
		stopRequested = true;
		threadStarted = false;
	}

	/**
	 * Counts errors and decides whether the loop goes on. More than 2 errors whose message holds
	 * the float buffer text set owner.sampleRateMode to -27, more than 4 of any kind set -28. More
	 * than 6 errors, or any error within 500 ms after owner.interruptTime, return false; errors
	 * near an interrupt are logged as a short event rather than an exception.
	 */
	private boolean handleError(Throwable e, String pMsg)
	{
		try
		{
			errorCount++;
			String msg = e.getMessage();
			if ( msg == null )
			{
				msg = "";
			}
			if ( (errorCount > 2) && (msg.indexOf("nsufficient float buffer to convert the sampl") >= 0) )
			{
				owner.sampleRateMode = -27;
			}
			if ( errorCount > 4 )
			{
				owner.sampleRateMode = -28;
			}
			if ( (owner.interruptTime != 0) && (SipCore.now() - owner.interruptTime < 500) && (e.getMessage() != null) )
			{
				logAt(4, "EVENT, on audiorecorder.innerrunxa (" + SipCore.intStr(errorStage) + " " + SipCore.intStr(debugStage) + ") " + pMsg + " " + e.getMessage());
			}
			else
			{
				owner.logException(2, "audiorecorder.innerrunxb (" + SipCore.intStr(errorStage) + " " + SipCore.intStr(debugStage) + ") " + pMsg, e);
			}
			if ( (errorCount > 6) || ((owner.interruptTime != 0) && (SipCore.now() - owner.interruptTime >= 0) && (SipCore.now() - owner.interruptTime < 500)) )
			{
				return false;
			}
		}
		catch (Throwable e1){}
		return true;
	}

	/**
	 * Sends a built packet. Outside conference modes, a session in states 7..11 gets nothing below
	 * owner.earlyMediaLevel 4, reported as sent. In conference modes 3 and above every epList
	 * session in states 11..14 gets the packet, skipping early sessions below level 3. Returns
	 * whether any session accepted it.
	 */
	private boolean sendRtp( byte[] pData, int pLength, int pOffset, boolean pIsDtmf)
	{
		boolean sent = false;
		int stage = 0;
		try
		{
			stage = 1;
			if ( (owner.earlyMediaLevel < 4) && (owner.conferenceMode < 3) && (currentEp != null) && (currentEp.state < 12) && (currentEp.state >= 7) )
			{
				return true;
			}
			stage = 10;
			// With stamping on for a session in state 13 or more, "infoSeq,time," is written over
			// the start of the payload.
			if ( (owner.rtpStampLevel > 0) && (currentEp != null) && (currentEp.rtpStampMode == 1) && (currentEp.state >= 13) && (pLength > 0) && (pOffset > 0) )
			{
				stage = 11;
				infoSeq++;
				byte[] stamp = SipCore.stringBytes( SipCore.intStr(infoSeq) + "," + SipCore.longStr(SipCore.now()) + "," );
				System.arraycopy(stamp, 0, pData, pOffset, stamp.length);
			}
			vadFrameCount++;
			// tmpBuf grows to at least allocSize and is reused across packets.
			if ( (tmpBuf == null) || (tmpBuf.length < pLength) )
			{
				stage = 12;
				int bufSize = pLength;
				if ( pLength < allocSize )
				{
					bufSize = allocSize;
				}
				tmpBuf = new byte[ bufSize ];
			}
			boolean sentToBest = false;
			if ( owner.conferenceMode >= 3 )
			{
				stage = 13;
				sent = false;
				// send to every active ep of the conference
				Iterator iter = epList.iterator();
				while ( iter.hasNext() )
				{
					CallSession session = (CallSession) iter.next();
					if ( session == currentEp )
					{
						sentToBest = true;
					}
					if ( (session != null) && (session.state < 15) && (session.state >= 11) )
					{
						if ( (owner.earlyMediaLevel < 3) && (session.state < 12) )
						{
							if ( owner.traceLevel >= 9 )
							{
								logAt(9, "EVENT, recorded early media a " + SipCore.intStr(owner.earlyMediaLevel) + " " + SipCore.intStr(session.state));
							}
							continue;
						}
						// pData is copied to tmpBuf before each call, so whatever one session's
						// send does to the buffer does not reach the next one.
						System.arraycopy(pData, 0, tmpBuf, 0, pLength);
						if ( session.sendRtp( owner.rtpSocket(), 3, tmpBuf, pLength, pOffset, null, pIsDtmf) )
						{
							sent = true;
						}
					}
				}
			}
			// currentEp is sent separately only if the conference loop did not already include it.
			if ( sentToBest == false )
			{
				stage = 14;
				if ( (currentEp != null) && (currentEp.state < 15) && (currentEp.state >= 11) )
				{
					if ( (owner.earlyMediaLevel < 3) && (currentEp.state < 12) )
					{
						if ( owner.traceLevel >= 9 )
						{
							logAt(9, "EVENT, recorded early media c " + SipCore.intStr(owner.earlyMediaLevel) + " " + SipCore.intStr(currentEp.state));
						}
					}
					else
					{
						stage = 15;
						System.arraycopy(pData, 0, tmpBuf, 0, pLength);
						if ( currentEp.sendRtp( owner.rtpSocket(), 3, tmpBuf, pLength, pOffset, null, pIsDtmf) )
						{
							sent = true;
						}
					}
				}
			}
		}
		catch (Throwable e)
		{
			owner.logException(3, "audiorecorder.RTPReceive " + SipCore.intStr(stage), e);
		}
		return sent;
	}

	/**
	 * Feeds Speex one frame per processData call when the packet holds several, then collects all
	 * output with a single getProcessedData. With framesPerPacket 2 and bytesPerFrame 320, a
	 * 640-byte packet goes in as two 320-byte frames. A single frame, or a count not above
	 * bytesPerFrame, goes in at once. Errors return 0 encoded bytes.
	 */
	private int speexEncode(org.xiph.speex.SpeexEncoder se, byte[] pBytes, int count, byte[] pEncodeBuf)
	{
		int stage = 0;
		try
		{
			stage = 1;
			if ( (framesPerPacket < 2) || (count <= bytesPerFrame) )
			{
				stage = 2;
				se.processData(pBytes, 0, count);
				stage = 3;
				return se.getProcessedData(pEncodeBuf, 0);
			}

			stage = 5;
			for (int frameOffset = 0; frameOffset < count; frameOffset += bytesPerFrame)
			{
				stage = 6;
				se.processData(pBytes, frameOffset, bytesPerFrame);
			}
			stage = 8;
			return se.getProcessedData(pEncodeBuf, 0);
		}
		catch (Throwable e)
		{
			owner.logException(3, "audiorecorder.SpeexEncode (" + SipCore.intStr(stage) + ")", e);
			return 0;
		}
	}

	/**
	 * Advances the session's RTP timestamp by one packet and notes the time; the silence, AEC,
	 * reopen and hold paths call it. For example 5 skipped packets with timingBits 160 move it by
	 * 800.
	 */
	private void advanceTimestamp()
	{
		if ( currentEp == null )
		{
			return;
		}
		// skipped frames still advance the rtp timestamp
		currentEp.timestamp += timingBits;
		currentEp.timestampTime = SipCore.now();
	}
}
