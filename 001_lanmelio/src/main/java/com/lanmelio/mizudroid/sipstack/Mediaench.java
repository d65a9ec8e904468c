/*
 * Loads the speex_jni native library and forwards audio calls to it, guarding each call on a
 * per-instance state level: 1 loading, 2 failed, 3 loaded. Calls that need level 4 return a
 * neutral value until state reaches 4. The constructor may start this thread, whose run loads the
 * library once and then idles until shutdown sets stopRequested. The static peakState keeps the
 * highest level any instance reached, so later instances skip starting the thread.
 */
package com.lanmelio.mizudroid.sipstack;

public class Mediaench extends Thread {

	  SipCore engine = null;
	  volatile boolean stopRequested = false;

	  public static int peakState = 0; // highest state reached, keeps the load outcome sticky
	  int state = 0; // 3 once the native library is loaded
	  boolean initialized = false;
	  int slot = 0;
	  public Object lock = null;
	  public int capability = 0;
	  public int bufferCount = 0; // buffers waiting in the encoder

	  public static int mode = 0;
	  public static long timestamp = 0;
	  public static long startTime = 0;
	  public static int resultCode = -1;  
	  boolean running = true; 
	  long lastTime = 0;    
	  static long loadStartTime = 0;
	  static boolean volumeChecked = false;

	  static int loadResult = -2;

      public static native int GMizuSpeexInit(int index, int samplerate, int enc, int dec,int enh, int framelength, float volin, int volenh,int rc);
      public static native int GMizuSpeexDestroy(int index);
      public static native int GMizuSpeexProcess(int index, byte[] in,int inlen, byte[] out,int outcap);
      public static native int GDestroy(int index);
      public static native int GDisableCommDevice(int index);
      public static native int GAudioCheckVolume(int index);
      public static native int GGetIfIdle(int index, int timeout);
      
      /**
       * Returns 0 unless state is at least 4 and capability at least 5. Errors are logged and also
       * give 0.
       */
      final public int disableCommDevice()
	  {
      	try {
		        if(state<4 || capability<5) return 0;
		
		        if (state<4) return 0;
		        return GDisableCommDevice( 0);
		} catch (Throwable t) { engine.logError(3,"mediaench.DisableCommDevice",t);  return 0; }
	  }

      
	  final public int  speexInit ( int index, int samplerate, int enc, int dec,int enh, int framelength, float volin, int volenh,int rc)
	  { 
		  try {
		        if (state<3) return 0;
		        if (state<3) return 0;
		        return GMizuSpeexInit( index,  samplerate,  enc,  dec, enh, framelength,  volin,  volenh, rc);
		} catch (Throwable t) { engine.logError(3,"mediaench.SpeexInit",t);  return 0; }
	  }

    
	  /**
	   * Unlike its neighbours, this call has no catch, so any throwable from the native method
	   * reaches the caller.
	   */
	  final public int  speexProcess (int index, byte[] in, int inlen, byte[] out, int outcap)
	  {
	        if (state<3) return 0;
	        if (state<3) return 0;
	        return GMizuSpeexProcess(index,  in,  inlen,  out,  outcap);
	  }

	  
	  private void logEvent(final String message) 
	  {
		  if (engine==null || 5>engine.logLevel) return;
		  engine.log( 5,  message+ " [mediaench "+SipCore.intToString(slot)+"]", false);
	  }
	  

      public Mediaench(SipCore engine, int slot, boolean needCapThread)
      {
    	try {
 			this.engine = engine;
 			this.slot = slot;
			if (this.slot<0) this.slot = 0;
			lock = new Object();
			
			// The loader thread starts only when no instance has yet reached any state and the
			// caller asks for it.
			if (peakState<=0 && needCapThread) start();
    	} catch (Throwable t) {
  		    this.engine.logError(3,"mediaench.ctor",t);
    	}
      }
    
          
  	/**
  	 * peakState only rises, so shutdown's drop to 1 lowers this instance's state without changing
  	 * the shared peak.
  	 */
  	private void setState(int s){
  		state = s;
  		if (state>peakState) peakState = state;
  	}

  	
  	/**
  	 * A load is allowed once loaded, refused after a failure (2), and refused while loading (1) if
  	 * it began over 10 seconds ago. Every other case is allowed.
  	 */
  	static boolean isLoadAllowed(){
  		if (peakState>=3) return true;
  		if (peakState==2) return false;
  		if (peakState==1 && loadStartTime!=0 && SipCore.now()-loadStartTime>10000) return false;
  		return true;
  	}
  	
  	
  	final public void checkVolume()
	  {
  	  try {
		  // The flag is set before the state check, so an early call with state below 4 uses up
		  // the single check unless volumeCheckMode is 2 or more.
		  if (volumeChecked && SipCore.volumeCheckMode<2) return;
		  volumeChecked = true;
		  if (state<4) return;
		  if (SipCore.volumeCheckMode<=0) return;
		  GAudioCheckVolume( 0);
	  } catch (Throwable t) {  }
	  }
    

  	final public int  getIfIdle(int index)
	  {
      	try {
			// -1 means idle status is unavailable, because of too low a capability, too low a
			// state, or a native error.
			if (capability<7) return -1;
			if (state<4) return -1;
	        return GGetIfIdle( 0, index);
		} catch (Throwable t) { return -1; }
	  }
  	
  	/**
  	 * Returns 1 when loaded, -1 when a load was already tried on this instance, and -3 on failure.
  	 * A failure records reason 7 only if no reason was set before, and turns native audio off.
  	 */
  	final public synchronized int loadLibrary()
	{
		int ci = 0;
	try {
		ci = 1;
		if (state>=3) return 1;
		if (state>0) return -1;	
		loadStartTime = SipCore.now();
		setState(1);
    	System.loadLibrary( "speex_jni");
    	setState(3);

      }
      catch (Throwable t)
      {
 		  engine.logError(3,"mediaench.loadlib "+SipCore.intToString(ci),t);
		  setState(2);
    	  if (engine.nativeAudioOffReason==0){
    		  engine.nativeAudioOffReason=7;
    		  engine.saveSetting("usenativeaudioturnedoffat",engine.nativeAudioOffReason);
    	  }
    	  engine.useNativeAudio=0;
 	      return -3;
      }
      return 1;
	  }
  	
    @Override
    public void run()
    {
		try {
			int r=0;
   		    try {
				engine.registerThread("mediaench");
				engine.traceThread("mediaench1");

	    		if (engine.traceLevel>=5) logEvent("EVENT,mediaench thread start");

	    		if ((r=this.loadLibrary())>0)
	    		{
		    		if (engine.traceLevel>=5) logEvent("EVENT,mediaench thread stop with succ "+SipCore.intToString(capability));
	    		}
	    		else
		    		if (engine.traceLevel>=5) logEvent("EVENT,mediaench thread stop with fail "+SipCore.intToString(r));
	    	} catch (Throwable t) { engine.logError(3,"mediaench.run",t); }
          try {
	    	engine.traceThreadLoop("mediaench122");
	    	// Keeps the thread alive, checking the stop flag every 100 ms.
	    	while(stopRequested==false)
  		    	sleep(100); // keep thread alive     	  
          } catch (Throwable t) {}
		} catch (Throwable t) { SipCore.logFatal("FATALCATCH: gf45t44"); }
    }
    
    /**
     * Stops the idle loop and drops state to 1 so the guarded calls return their neutral values.
     * Native resources are released only if some instance ever loaded the library.
     */
    final public synchronized void shutdown() 
    {
    	try {
	    		stopRequested = true;
	    		setState(1);
	    		if (peakState<3) return;
    	    	GDestroy( 0);
    	} catch (Throwable t) { }
    }

  }
