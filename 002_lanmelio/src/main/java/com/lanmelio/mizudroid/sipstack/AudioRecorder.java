/*
 * Tracks which call peer an audio-recording thread serves and writes tagged log lines about it,
 * while many public fields hold codec, timing, DTMF and buffer state for other code. A constructor
 * sets the engine and creates the synchronized endpoint list. It may attach a starting peer, then
 * calls initialize to seed timers, pick the payload type and number the instance. assignEndpoint
 * checks a peer's state2 range and either attaches it through assignEndpointInternal or hands off
 * to assignToBestEp, and removeEndpoint and releaseEndpoint detach peers and fall back to
 * assignToBestEp. Both log helpers filter on the engine's log level before appending a status
 * summary.
 */
package com.lanmelio.mizudroid.sipstack;

import android.media.AudioRecord;
import android.os.SystemClock;

import com.lanmelio.mizudroid.ilbcpack.IlbcCodec;
import com.lanmelio.mizudroid.opuspack.OpusCodec;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public final class AudioRecorder extends Thread // audio recording thread
{
	/**
	 * Shown in each detailed log line as "opened" or "closed"; initialize resets it to false.
	 */
	public boolean forceSend=false;

	public AudioRecord audioRecord=null;

	public PeerInfo endpoint=null;
	public List endpoints=null;

	/**
	 * Volatile, so a stop request written by another thread is seen by this thread without
	 * locking; detailed log lines show it as "terminated".
	 */
	public volatile boolean stopRequested=false;

	public org.xiph.speex.z speexEncoder=null;
	public org.xiph.speex.z speexResampler =null;

	public org.xiph.speex.z speexEncoder2=null;
	public Upsampler recordingHelper=null;

	public OpusCodec opusEncoder=null;
	public OpusCodec opusDecoder=null;
	public OpusCodec opusCodec=null;
	public OpusCodec opusBuffer=null;

	public gsmnative gsmCodec=null;
	public GsmCodec audioBuffer=null;

	public g9main audioProcessor=null;

	public IlbcCodec ilbcCodec=null;

	public int payloadType=0;
	public int sequence=0;

	public String dtmfDigits="";
	public String dtmfQueue ="";
	public DtmfTone dtmfGen=null;
	public long dtmfNextTime=0;


	public float sampleRate=8000;
	public float lastSampleRate=8000;
	public int channelCount2=1;

	/**
	 * Cleared by assignEndpointInternal when a newly attached peer has state2 from 12 to 14.
	 */
	public boolean suppressed=false;

	public SipEngine engine=null;

	public int codec=-101;
	public int channels=1;
	public int frameSize=320;
	public int channelCount=1;
	public int bytesPerFrame=80;
	public int bitsPerPacket=240;
	public boolean codecChanged=false;
	public int frameIntervalMs=20;
	public int sequenceNumber=0;

	public boolean active=true;
	public boolean firstPayload=true;
	public int bufferPos=0;


	public byte[] pcmBuffer=null;

	public long lastPacketTime=0;
	public long lastReadTime=0;
	public SipAccount account=null;
	public boolean paused=false;
	public int readCount=0;
	public boolean finished=false;

	public float gain=1;
	public boolean aecFastSuppress=false;
	public boolean agcEnabled=true;

	public byte[] pcmBuffer2=null;

	/**
	 * Taken from the static instanceCount in initialize, so the first recorder gets 1, the next 2,
	 * and so on.
	 */
	public int instanceId=0; //unique recorder id

	public ChangeLimiter packetQueue=null;

	public long packetCount2=0;
	public long firstSendTime=0;
	public long bytesSent=0;

	public long lastCheckTime2=0;
	public long lastSendTime=0;

	public boolean hasOwner=false;
	public boolean inCall=false;

	public int dtmfRetries=0;

	public boolean openInProgress =false;
	public String codecName ="";
	public String currentDevice="";
	public String audioSourceName="";
	public boolean dtxEnabled=false;

	public int jitterDepth=0;


	public PeerInfo pendingEndpoint=null;
	public boolean needsReset=false;
	public int pendingIntA=0;
	public boolean pendingBool=false;


	public int minLevel=999;
	public int errorCode =999;

	public volatile int stage2=0;
	public boolean echoCancel=false;

	public long lastErrorTime=0;

	public int checkCount=0;

	public int bufferDelay=0;

	public long lastGoodReadTime=0;
	public int failCount=0;
	public int skipCount=0;
	public int overflowCount=0;
	public int bufOffset=0;
	public int dropCount=0;

	public int stage=0;

	public long lastStartTime=0;
	public long packetCount=0;
	public int bufferSize=640;
	public int allocSize=3600;
	public int dtmfPacketSamples=640;
	public byte[] buffer=null;
	public byte[] buffer1=null;
	public byte[] buffer2=null;
	public byte[] decodedBuffer=null;
	public long lastCheckTime=0;
	public long lastRtpTime=0;

	public long idleSince=0;
	public long readTimeSum=0;
	public long elapsedTime=0;
	public long lastReadEnd=0;
	public long lastReadDuration=0;
	public int lastReadSize=0;

	public long paceBase=0;
	public long nextCheckTime=0;

	public int lastEpId=-1;
	public int lastEpIndex=-1;
	public boolean enabled=true;
	public boolean allowPlayback=true;
	public int voiceActivityDetectorStatus=0;

	public int aecMode=0;

	public long lastErrorTs=0;
	public int errorCount=0;

	public int channels2=2;

	public int extraHeaderFlag=0;
	public int dropFrames=0;

	public byte[] scratch=new byte[4];

	public byte[] scratch4b=new byte[4];
	public byte[] scratchBuffer =new byte[4];

	public AudioQueue audioQueue=null;
	public AudioQueue audioQueue2=null;

	public AudioQueue echoFilter=null;

	/**
	 * Shared by all instances; initialize seeds it with a random value while it is still 0, then
	 * advances it on each construction and wraps from 10 back to 1.
	 */
	public static int cycleCounter=0;
	public static int instanceCount=0;
	public static int errorCount3=0;


	/**
	 * Attaches a peer only when its state2 is from 7 to 14 inclusive; null or any other state
	 * returns false with nothing changed. On success it links the peer back to this recorder, adds
	 * it to endpoints when needed, then passes the peer's payload to reportState. txStage records
	 * how far the steps got, so a caught failure is logged with that number.
	 */
	public final boolean assignEndpointInternal(final PeerInfo peerInfo) //set current audio recording ep
	{
		int txStage=1;
		try
		{
			if (peerInfo!=null && peerInfo.state2<15 && peerInfo.state2>=7)
			{
				txStage=2;
				if (endpoint !=peerInfo)
				{
					txStage=3;
					endpoint =peerInfo;
					logEvent(5,"EVENT,set audio recording as ep "+ endpoint.id);
					// Only a peer from 12 to 14 lifts suppression; a peer from 7 to 11 is attached
					// but leaves the flag as it was.
					if (suppressed==true && peerInfo.state2>=12 && peerInfo.state2<15)
					{
						suppressed=false;
					}
				}else logEvent(6,"EVENT,set audio recording same as old ep "+ endpoint.id);

				txStage=4;
				if (endpoint.recorder!=this) 
				{
					txStage=5;
					endpoint.recorder=this;
				}

				//add ep to list if not exist
				txStage=6;
				boolean epExists=false;
				Iterator iterator=endpoints.iterator();
				txStage=61; //failures while searching the list are reported as stage 61
				while (iterator.hasNext())
				{
					// Compared by reference, so a different PeerInfo object with the same id is
					// not treated as already present.
					if ((PeerInfo) iterator.next() == peerInfo)
					{
						epExists = true;
						txStage=62;
						break;
					}
				}
				if (!epExists)
				{
					txStage=7;
					for (Object endpoint : endpoints)
					{
						if ((PeerInfo) endpoint == null) epExists=true;
					}
				}
				// The add is skipped while engine.terminating is set or when there is no engine,
				// so the list does not grow during shutdown.
				if (!epExists && engine!=null && engine.terminating==false)
				{
					txStage=8;
					endpoints.add(endpoint);
				}

				txStage=9;
				reportState(endpoint.getPayload(true));

				return true;
			}
		}catch (Throwable t) { engine.logException(3, "audiorecorder.AssignEpIntern ("+txStage +") ", t); }

		return false;
	}


	/**
	 * Thin wrapper that always calls setPayload with false as its second argument.
	 */
	public final void reportState(int newState)	{setPayload(newState,false);}

	/**
	 * Builds a recorder for a given peer, taking the engine from the peer's call. The list must
	 * exist before assignEndpoint, because attaching a peer iterates it and may add to it. account
	 * is copied from the peer's transport only when the peer was actually attached.
	 */
	public AudioRecorder(PeerInfo endpoint)
	{
		engine =endpoint.call;
		endpoints = Collections.synchronizedList(new LinkedList());
		assignEndpoint(endpoint);

		if (this.endpoint!=null) {account=this.endpoint.transport;}

		initialize();
	}

	/**
	 * Builds a recorder with no peer, taking the account from the engine itself.
	 */
	public AudioRecorder(SipEngine sipEngine)
	{
		engine =sipEngine;
		account=engine.account;
		endpoints = Collections.synchronizedList(new LinkedList());
		if (endpoint!=null) { endpoint = null; }

		initialize();
	}

	/**
	 * Levels 0 and 1 always pass, and higher levels are dropped when above engine.logLevel. Level
	 * 2 or more, or any level when logLevel exceeds 5, gets a bracketed status with id, flags,
	 * codec names, and read and failed counts. Example: level 5 with logLevel 3 is dropped, and
	 * level 1 with logLevel 3 is logged bare.
	 */
	public final void logEvent(int warningLevel,String message)
	{
		if (engine==null) return;
		if (warningLevel>1 && warningLevel>engine.logLevel) return;

		if (warningLevel>=2 || engine.logLevel>5)
		{
			engine.log(warningLevel,message + " [audiorecorder "+instanceId+ " " + (forceSend?"opened ":"closed ") + (stopRequested?"terminated ":"") + (suppressed?"suppressed ":"") + ", codec: " + engine.payloadTypeName(payloadType) + "/" + engine.codecToString(codec, 0) + ", read: " + packetCount2 + ", failed: " + failCount+"]",false);
		} else engine.log(warningLevel, message, false);
	}

	/**
	 * Same filtering and status suffix as logEvent, but sent through the current endpoint's own
	 * log when one is attached and to the engine otherwise.
	 */
	public final void logEventForEndpoint(int warningLevel,String message)
	{
		if (engine==null) return;
		if (warningLevel>1 && warningLevel>engine.logLevel) return;

		if (warningLevel>=2 || engine.logLevel>5)
		{
			if (endpoint!=null)
			{
				endpoint.log(warningLevel,message + " [audiorecorder "+instanceId+ " " + (forceSend?"opened ":"closed ") + (stopRequested ?"terminated ":"") + (suppressed?"suppressed ":"") + ", codec: " + engine.payloadTypeName(payloadType) + "/" + engine.codecToString(codec, 0) + ", read: " + packetCount2 + ", failed: " + failCount + "]");
			} else engine.log(warningLevel,message + " [audiorecorder "+instanceId+ " " + (forceSend?"opened ":"closed ") + (stopRequested?"terminated ":"") + (suppressed?"suppressed ":"") + ", codec: " + engine.payloadTypeName(payloadType) + "/" + engine.codecToString(codec, 0) + ", read: " + packetCount2 + ", failed: " + failCount+"]",false);
		} else engine.log(warningLevel, message, false);
	}

	/**
	 * Runs from both constructors after engine is set, since nearly every step reads or updates
	 * engine fields; any exception is logged instead of escaping the constructor.
	 */
	public final void initialize()
	{
		try
		{
			this.setName("AudioRecorder");

			forceSend =false;
			lastPacketTime=SystemClock.elapsedRealtime();
			lastReadTime=SystemClock.elapsedRealtime();
			lastCheckTime=SystemClock.elapsedRealtime();
			lastRtpTime=0;
			channelCount2=engine.channelMode;
			engine.recordingStarted=false;
			codecName=engine.codecs;
			payloadType=engine.getPayloadType();
			// The forced payload type replaces the engine's default only when it is not -1 and the
			// engine reports it supported.
			if (engine.forcedPayloadType!=-1 && engine.isPayloadTypeSupported(engine.forcedPayloadType)) payloadType=engine.forcedPayloadType;

			engine.recorderCount++; 
			instanceId=++instanceCount;

			if (cycleCounter == 0)
			{
				cycleCounter =engine.randomInt(0,7);
			}
			// Example: a counter at 9 becomes 10 here and is then wrapped to 1.
			cycleCounter++;
			if (cycleCounter>=10)cycleCounter =1;

			logEvent(5,"EVENT,new audiorecorder created ("+engine.describe(this) +")");
			// Copies the attached peer's ssrc into the engine; with no peer the engine's value is
			// left as it was.
			if (endpoint != null) engine.recorderSsrc =endpoint.ssrc;
		} catch (Throwable t) { engine.logException(3,"audiorecorder.ctor ", t); }
	}


	/**
	 * Null returns false at once. A peer whose state2 is from 7 to 14 is attached directly, and
	 * any other peer leads to assignToBestEp(null), whose result is returned.
	 */
	public final boolean assignEndpoint(PeerInfo peerInfo)
	{
		if (peerInfo==null) return false;
		try
		{
			if (peerInfo.state2<15 && peerInfo.state2>=7) return assignEndpointInternal(peerInfo);

			if (endpoint!=null && (peerInfo.state2<15 && peerInfo.state2>=7)) return false;

			return assignToBestEp(null);
		} catch (Throwable t) { engine.logException(3, "audiorecorder.AssignEp ", t); }
		return false;
	}

	/**
	 * Calls assignToBestEp with the leaving peer first, then removes every reference-equal entry
	 * for it from endpoints and clears endpoint if it was that peer. If no endpoint remains and
	 * the engine is not terminating, assignToBestEp runs again with the same peer and its result
	 * is returned; otherwise the result is true.
	 */
	public final boolean removeEndpoint(PeerInfo peerInfo) //remove ep from audio recording
	{
		assignToBestEp(peerInfo);
		if (peerInfo!=null)
		{
			//remove ep from the list
			try
			{
				Iterator iter = endpoints.iterator();
				while (iter.hasNext())
				{
					PeerInfo peerInfo2 = (PeerInfo) iter.next();
					if(peerInfo2 ==peerInfo)
					{
						logEvent(5,"EVENT,terminate audio recording for ep "+ peerInfo.id);
						iter.remove();
					}
				}
			} catch (Throwable t) { engine.logException(3, "audiorecorder.RemoveEp ", t); }

			if (endpoint ==peerInfo)
			{
				logEvent(5,"EVENT,terminate audio recording for ep "+ peerInfo.id);
				endpoint =null;
			}
		}
		if (endpoint ==null && engine!=null && !engine.terminating) return assignToBestEp(peerInfo);
		return true;
	}


	/**
	 * Delegates to assignToBestEp(null) and returns its result.
	 */
	public final boolean releaseEndpoint() //release audio recording from current ep
	{
		return assignToBestEp(null);
	}
}
