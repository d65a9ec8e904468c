/*
 * Chooses which call endpoint the recorder thread serves and manages its recording line.
 * assignToBestEp walks the recorder's own endpoint list and the engine's session list in rounds
 * with looser state and media tests. Most rounds hand each candidate to assignEndpointInternal
 * until one is accepted, and the last rounds set the endpoint field directly. closeLine tears down
 * the current AudioRecord, either directly or through a ConfigWorker, and drops the endpoint's
 * media stream and echo canceller. reopen and openInner then retry openRecorder a bounded number
 * of times, checking between tries whether the endpoint has reached state 15 or the engine is
 * stopping.
 */
package com.lanmelio.mizudroid.sipstack;

import android.media.AudioRecord;
import android.os.SystemClock;
import java.util.Iterator;
import java.util.List;

// Audio capture thread: picks the endpoint to feed and opens, closes and reopens the recording line.
public final class AudioRecorder extends Thread {

    public SipEngine engine = null;
    public SipAccount account = null;
    public SipEndpoint endpoint = null;
    public List endpoints = null; //alternative endpoints
    public boolean inCall = false;


    /**
     * Volatile, so a write made by another thread is seen by this thread.
     */
    public volatile boolean stopRequested = false;
    public AudioRecord audioRecord = null;

    /**
     * Start time of a running closeLine call, or 0 when no close is in progress.
     */
    public long lastCheckTime2 = 0L;
    /**
     * Counts reopen calls; once it reaches 20, reopen gives up.
     */
    public int dtmfRetries = 0;
    public boolean forceSend = false;
    
    public boolean openInProgress = false;
    public String currentDevice = "";
    public String audioSourceName = "";

    public int errorCode = 999;

    public float sampleRate = 8000.0F;
    /**
     * Previous rate, shown next to sampleRate in reopen's log line.
     */
    public float lastSampleRate = 8000.0F;

    
    public org.xiph.speex.z speexEncoder2=null;
    public gsmnative gsmCodec=null;
    
    public int channelCount2 = 1;

    /**
     * Progress marker set by openInner (13 to 16) and included in its error log, so a failure
     * shows how far opening got.
     */
    public volatile int stage2 = 0;

    /**
     * Set from engine.mediaFallbackDelay when openInner reports success without an opened
     * recorder.
     */
    public int bufferDelay = 0;

    public boolean enabled = true;

    public String dtmfDigits = "";
    public String dtmfQueue = "";
    public long lastTimestamp = 0L;
    public int recordState = 0;
    public int frameMode = 2;
    public byte[] tempBytes = new byte[4];

    
    /**
     * Returns true once the endpoint field is settled on a candidate other than excludedEndpoint.
     * Rounds run from strict to loose: state 12..14 first, then 10..14, then 7..15, and media
     * states 1, 3 and 4 are skipped in the early rounds. A null endpoints list throws, which is
     * caught and logged, and the method returns false.
     */
    public final boolean assignToBestEp(SipEndpoint excludedEndpoint) {
        // step is reported in the error log to show where a failure happened
        int step = 1;
        try
        {
           // first pass: endpoints in state 12..14 with a media state other than 1, 3 or 4
           SipEndpoint ep; Iterator it = endpoints.iterator();
           while(it.hasNext()) {
              ep = (SipEndpoint)it.next();
              if(ep==null) continue;
              // Only this first round prunes: endpoints past state 16 are removed from the list,
              // so the list must support Iterator.remove.
              if(ep.state>16) {
                 it.remove();
                 continue;
              }
              if(ep!=excludedEndpoint && ep.state>=12 && ep.state<15) {
                 switch(ep.mediaState) {
                 case 1:
                 case 3:
                 case 4:
                    break;
                 default:
                    step=2;
                    if(assignEndpointInternal(ep)) return true; //found best ep
                 }
              }
           }

           // The engine's session list is only consulted while the engine is not stopping.
           if(!engine.stopping) {
              step=3;
              it = engine.sessions.endpoints.iterator();
              step=4;
              while(it.hasNext()) {
                 ep = (SipEndpoint)it.next();
                 if(ep!=null && ep!=excludedEndpoint && ep.state>=12 && ep.state<15) {
                    switch(ep.mediaState) {
                    case 1:
                    case 3:
                    case 4:
                       break;
                    default:
                       step=5;
                       if(assignEndpointInternal(ep)) return true; //found best ep
                    }
                 }
              }
           }

           step=6;
           it = endpoints.iterator();
           while(it.hasNext()) {
              step=7;
              ep = (SipEndpoint)it.next();
              if(ep!=null && ep.state>=10 && ep.state<15 && ep!=excludedEndpoint) {
                 switch(ep.mediaState) {
                 case 1:
                 case 3:
                 case 4:
                    break;
                 default:
                    step=8;
                    if(assignEndpointInternal(ep)) return true; //found best ep
                 }
              }
           }

           // Same state window as the first round, but the media state is no longer checked.
           step=9;
           it = endpoints.iterator();
           while(it.hasNext()) {
              step=10;
              ep = (SipEndpoint)it.next();
              if(ep!=null && ep.state>=12 && ep.state<15 && ep!=excludedEndpoint) {
                 step=11;
                 if(assignEndpointInternal(ep)) return true; //found best ep
              }
           }

           step=12;
           it = endpoints.iterator();
           while(it.hasNext()) {
              step=13;
              ep = (SipEndpoint)it.next();
              if(ep!=null && ep.state>=10 && ep.state<15 && ep!=excludedEndpoint) {
                 step=14;
                 if(assignEndpointInternal(ep)) return true; //found best ep
              }
           }

           step=15;
           // The remaining rounds read the engine's session list, so they stop here when the
           // engine is shutting down.
           if(engine.stopping) {
              return false;
           }

           it = engine.sessions.endpoints.iterator();
           step=16;
           while(it.hasNext()) {
              ep = (SipEndpoint)it.next();
              step=17;
              if(ep!=null && ep!=excludedEndpoint && ep.state>=10 && ep.state<15) {
                 switch(ep.mediaState) {
                 case 1:
                 case 3:
                 case 4:
                    break;
                 default:
                    step=18;
                    if(assignEndpointInternal(ep)) return true; //found best ep
                 }
              }
           }

           step=19;
           it = endpoints.iterator();
           while(it.hasNext()) {
              step=20;
              ep = (SipEndpoint)it.next();
              if(ep!=null && ep.state<16 && ep.state>=7 && ep!=excludedEndpoint) {
                 step=21;
                 if(assignEndpointInternal(ep)) return true; //found best ep
              }
           }

           step=22;
           it = engine.sessions.endpoints.iterator();
           step=23;
           while(it.hasNext()) {
              ep = (SipEndpoint)it.next();
              step=24;
              if(ep!=null && ep!=excludedEndpoint && ep.state>=7 && ep.state<16) {
                 step=25;
                 if(assignEndpointInternal(ep)) return true; //found best ep
              }
           }

           step=26;
           // If no candidate was accepted and a current endpoint is still at state 16 or below, it
           // is kept and the method reports false. Only when there is no endpoint, or it is past
           // 16, does it fall through to forced assignment.
           if(endpoint!=null && endpoint.state<=16) return false;

           //assign first found ep in state 7..15
           step=27;
           // From here the endpoint is assigned directly, without assignEndpointInternal, so it is
           // set even if that method would reject it.
           it = endpoints.iterator();
           while(it.hasNext()) {
              step=28;
              ep = (SipEndpoint)it.next();
              if(ep!=null && ep.state>=7 && ep.state<16) {
                 step=29;
                 if(endpoint!=ep) endpoint=ep;
                 return true; //found best ep
              }
           }

           it = engine.sessions.endpoints.iterator();
           step=30;
           while(it.hasNext()) {
              step=31;
              ep = (SipEndpoint)it.next();
              if(ep!=null && ep.state>=7 && ep.state<16) {
                 step=32;
                 if(endpoint!=ep) endpoint=ep;
                 return true; //found best ep
              }
           }

           //assign first found ep that is not past state 16
           step=33;
           // Last resort: any endpoint up to state 16, from the own list first and then from the
           // sessions.
           it = endpoints.iterator();
           while(it.hasNext()) {
              step=34;
              ep = (SipEndpoint)it.next();
              if(ep!=null && ep.state<=16) {
                 step=35;
                 if(endpoint!=ep) endpoint=ep;
                 return true;
              }
           }

           step=36;
           it = engine.sessions.endpoints.iterator();
           step=37;
           while(it.hasNext()) {
              ep = (SipEndpoint)it.next();
              step=38;
              if(ep!=null && ep.state<=16) {
                 step=39;
                 if(endpoint!=ep) endpoint=ep;
                 return true;
              }
           }
        }
        catch(Throwable e){
           engine.logError(3, "audiorecorder.AssignToBestEp " + step, e);
        }

        return false;
    }
    
    /**
     * Calls assignEndpoint(ep) and appends message to dtmfDigits. The buffer is cleared before
     * appending once it exceeds 32 characters, so it can grow past 32 by one message. For example,
     * 33 characters plus "5" leaves "5". An empty or null message changes nothing and returns
     * false.
     */
    public final boolean addEventLog(String message,SipEndpoint ep) {
        if(message==null || message.length()<1) return false;
        assignEndpoint(ep);
        if(dtmfDigits.length()>32) {
            dtmfDigits="";
        }
        dtmfDigits+=message;
        return true;
    }
    
    /**
     * Same bounded append as addEventLog, but on dtmfQueue and without changing the endpoint.
     */
    public final boolean addTraceLog(String message) {
        if(message==null || message.length()<1) return false;
        if(dtmfQueue.length()>32) {
            dtmfQueue="";
        }
        dtmfQueue+=message;
        return true;
    }    

    
    /**
     * Any mode above 1 asks closeLine to recreate. Lower modes close without recreating.
     */
    public final void setAecMode(int mode) {
        if(mode>1) 
            closeLine(true);
        else
            closeLine(false);
    }
    
    
    
    public final void closeLine(boolean recreate) {
        try {
            // Rejects a call made within 4 seconds of one that is still running. The field is
            // reset to 0 at the end, so sequential calls are never blocked.
            if(lastCheckTime2!=0 && SystemClock.elapsedRealtime()-lastCheckTime2 < 4000) return;
            lastCheckTime2=SystemClock.elapsedRealtime();

            forceSend = false; 

            // Recreation is suppressed whenever engine.lineMode is above 2.
            if(recreate && engine.lineMode>2) {
               recreate=false;
            }
            
            boolean needLog = false;
            if(audioRecord!=null) {
               // With useCloseWorker set, the close runs on a ConfigWorker (command 16). This
               // thread waits up to 500 ms while the engine stops, otherwise up to 2200 ms, and
               // then continues even if the worker is not done.
               if(engine!=null && engine.useCloseWorker) {
                  needLog = true;
                  ConfigWorker w = new ConfigWorker(engine);
                  w.command=16;
                  w.recorder=this; 
                  w.recreate=recreate; 
                  w.start();
                  if(engine.stopping)
                     w.waitFor(500);
                  else
                     w.waitFor(2200);
               }
               else {
                   closeLine();
               }
            }
            else { 
               closeLine();
            }
            
            // The endpoint's media stream and echo canceller are dropped on every close. A failing
            // release is ignored so the reference is still cleared.
            if(endpoint != null && endpoint.mediaStream != null) {
                needLog = true;
                endpoint.mediaStream = null;
            }

            if((endpoint != null && endpoint.aec != null)) {
                needLog = true;
                try{ endpoint.aec.release(); } catch (Throwable ignored) {}
                endpoint.aec = null;
            }
            
            forceSend = false;
            
            // Logged only when a worker was used or endpoint state was actually cleared.
            if(needLog) logEvent(5,"EVENT,audiorecorder closeline finished");
        }
        catch(Throwable e) { engine.logError(2, "audiorecorder.CloseLine", e); }

        // Runs after failures too, because the catch does not return.
        lastCheckTime2=0;
    }

    /**
     * Closes the line and then tries openRecorder up to 7 times at the current sampleRate. If
     * every try fails and the rate is above 9000, it switches to narrowband: 16000 becomes 8000,
     * and the channel settings are set to -20 for another 7 tries. At any point an endpoint at
     * state 15 or above aborts with false.
     */
    public final boolean reopen(int addstate) {
        try {
            // The 20th call logs once; later calls return false silently.
            if(++dtmfRetries>=20) {
                if(dtmfRetries==20)
                    logEvent(5, "ERROR,skipping reopen because too many");
                return false;
            }
            
            logEvent(3,"EVENT,reopen audio recorder with samplerate "+Float.toString(sampleRate)+" old was "+Float.toString(lastSampleRate));
            openInProgress=true;
            inCall=false;
            engine.audioStarted=false;

            advanceStreamTime();

            closeLine(false);
            
            if(endpoint!=null && endpoint.state>=15) {
                logEvent(5,"EVENT,ep terminated");
                openInProgress=false;
                return false;
            }

            // Short pause when a record object still exists after closing.
            if(audioRecord!=null) SipEngine.sleep(1);

            boolean ret = false;
            for(int i=0;i<7;i++) {
                if(openRecorder(endpoint, false, i, true, addstate)) {
                    initBuffers();
                    ret=true;
                    break;
                }
                if(endpoint!=null && endpoint.state>=15) {
                    logEvent(5,"EVENT,ep terminated");
                    openInProgress=false;
                    return false;
                }
                // After the third failed try, waits 100 ms before the remaining tries.
                if(i==2) SipEngine.sleep(100);
            }

            if(endpoint!=null && endpoint.state>=15) {
                logEvent(5,"EVENT,ep terminated");
                openInProgress=false;
                return false;
            }
            
            if(!(ret!=false || sampleRate<=9000)) {
                logEvent(4,"WARNING,reopen retry with narrowband");

                channelCount2 = -20;
                engine.channelSetting=-20;
                sampleRate=8000;
                for(int i=0;i<7;i++) {
                    if(openRecorder(endpoint, false, i, true, addstate)) {
                        initBuffers();
                        ret=true;
                        break;
                    }
                    if(endpoint!=null && endpoint.state>=15) {
                        logEvent(5,"EVENT,ep terminated");
                        openInProgress=false;
                        return false;
                    }
                    if(i==2) SipEngine.sleep(100);
                }		
            }

            openInProgress=false;
            return ret;
        }
        catch(Throwable e){
           engine.logError(2,"audiorecorder.ReOpen",e);
           openInProgress=false;
           return false;
        }
    }
    
    /**
     * Builds a name from the engine's audio source and audioSourceName. For example, source 1 with
     * name "mic" gives "A_1_mic". If building it throws, currentDevice is returned.
     */
    public final String getOpenedDeviceName() {
       try {
          return "A_"+Integer.toString(engine.audioSource)+"_"+audioSourceName;
       }
       catch(Throwable e){
          engine.logError(2, "audiorecorder.GetOpenedDeviceName", e);
       }    	
       return currentDevice;
    }    
    
    /**
     * Tries openRecorder up to maxtries times, stopping early if the endpoint reaches state 15 or
     * the engine stops. In both of those cases terminateAudio(ep) runs and false is returned. A
     * real open clears engine.mediaCheckTime and returns true. With call mode 1 and more than one
     * session, a failure returns false. Otherwise a positive mediaFallbackDelay turns the failure
     * into success.
     */
    public final boolean openInner(SipEndpoint ep, boolean also_check, int new_state, boolean fromSdp, int addstate, int maxtries) {
        int i;
        boolean opened=false;
        try
        {
           openInProgress=true;

           stage2=13;
           logEvent(5,"EVENT,check start media 4009 "+Integer.toString(new_state));

           for(i=0;i<maxtries;i++) {
              stage2=14;
              logEvent(5,"EVENT,check start media 4010 "+Integer.toString(i));
              if(ep!=null && ep.state>=15) break;
              if(engine.stopping) break;
              if(!openRecorder(ep,also_check,i,fromSdp,addstate)) {
                 // After the third failure, waits 150 ms and posts account event 63 before trying
                 // again.
                 if(i==2) {
                    logEvent(5,"EVENT,check start media 4011");
                    SipEngine.sleep(150); 
                    account.postEvent(63);
                 }
                 continue;
              }
              opened=true;
              break;
           }

           stage2=15;

           logEvent(5,"EVENT,check start media 4012");
           openInProgress=false;

           if(ep!=null && ep.state>=15) { //endpoint ended: drop its audio
              opened=false;
              terminateAudio(ep); 
              return opened;
           }
           if(engine.stopping) { //engine stopping: drop the endpoint's audio
              opened=false;
              terminateAudio(ep); 
              return opened;
           }
           
           if(opened) {
              stage2=16;
              engine.mediaCheckTime = 0;
              logEvent(5,"EVENT,check start media 4013");
              return true;
           }
           else if(opened==false && engine.callMode==1 && engine.sessions.count()>1) {
              return false;
           }
           else if(opened==false && (ep==null || ep.state<15) && engine.mediaFallbackDelay > 0) {
              opened=true;
              bufferDelay=engine.mediaFallbackDelay;
              engine.mediaCheckTime = SystemClock.elapsedRealtime()+3600000;
              logEvent(5,"EVENT,check start media 4014");
              return true;
           }
           else {
              return false; 
           }
        }
        catch(Throwable e) { engine.logError(3, "audiorecorder.OpenInnerEx ("+Integer.toString(stage2)+")", e); }
        // Reached only when an exception was caught, so openInProgress does not stay set.
        openInProgress=false;
        return false;
    }       
            
}
