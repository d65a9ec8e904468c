/*
 * Wraps native codec calls from the gsm_jni library. init fixes whether an instance encodes or
 * decodes and must succeed before encode or decode, which check that mode and fixed length ranges.
 * Failures are logged through the owning SipEngine and reported as a return value of 0 instead of
 * being thrown.
 */
package com.lanmelio.mizudroid.sipstack;

public class gsmnative {
	boolean initialized = false;
	boolean isEncoder = true;

	SipEngine engine = null;

	public gsmnative(SipEngine aOwner) 
	{
		engine = aOwner;
	}

	private native int initex(int encoder);
	private native int encodeex(byte[] pcm, int pcmlen, byte[] gsm);
	private native int decodeex(byte[] gsm, int gsmlen, byte[] pcm);

	public final boolean init(boolean encoder)
	{
		try
        {
			// The mode is recorded before the library loads, so a failed init still switches it.
			isEncoder = encoder;
			
			System.loadLibrary("gsm_jni");
			
			int res = 0;
			
			if(encoder) res = initex(1);

			else res = initex(0);

			// Only a positive native result marks the codec ready; a failure does not reset an
			// earlier success.
			if(res > 0) {
                initialized = true;
                engine.log(3, "EVENT,gsm init ok",false);
            }			
			else engine.log(2, "ERROR,gsm init failed",false);
        }
        catch(Exception ex) { engine.logException(3, "gsm", ex); } 
        catch(UnsatisfiedLinkError ex) { engine.log(2, "ERROR,gsm native library unavailable " + ex.getMessage(), false); }

		// UnsatisfiedLinkError is an Error, not an Exception, so it has its own catch; either way,
		// readiness is reported through initialized.
		return(initialized);
	}
	
	public final int encode(byte[] pcm, int pcmlen, byte[] gsm)
	{
		int len = 0;
		
		try
        {
			if(initialized==false) {  engine.log(3, "ERROR,gsm using unitialized codec  on encode",false); return(0); }
			if(isEncoder==false) {  engine.log(3, "ERROR,gsm using encoder on decoder codec",false); return(0); }
    
    		// Input must be 320 to 9000 bytes and native output 32 to 9000 bytes; for example,
    		// pcmlen 200 is logged and returns 0 without calling native code.
    		if(pcmlen<320 || pcmlen>9000) {  engine.log(3, "ERROR,invalid pcm to gsm packet length " + SipEngine.toStr(pcmlen),false); return(0); }
			len = encodeex(pcm, pcmlen, gsm); 
			if(len < 32 || len > 9000) {  if(gsm!=null) engine.log(3, "ERROR,invalid pcm to gsm packet length2 " + SipEngine.toStr(len) + " " + SipEngine.toStr(gsm.length),false); else engine.log(3, "ERROR,invalid pcm to gsm packet length2 " + SipEngine.toStr(len),false); return(0); }
        }
        catch(Exception ex) { engine.logException(3, "gsmencode", ex); return(0); } 

		if(len<0) len = 0;
		return(len);
	}
	
	public final int decode(byte[] gsm, int gsmlen, byte[] pcm)
	{
		int len = 0;
		
		try
        {
			if(initialized==false) {  engine.log(3, "ERROR,gsm using unitialized codec on decode",false); return(0); }
			if(isEncoder==true) {  engine.log(3, "ERROR,gsm using decoder on encoder codec",false); return(0); }
   
	    	// Mirrors encode with the ranges swapped: 32 to 3000 input bytes and 320 to 9000
	    	// output bytes, otherwise 0.
	    	if(gsmlen<32 || gsmlen>3000) {  engine.log(3, "ERROR,invalid gsm to pcm packet length " + SipEngine.toStr(gsmlen),false); return(0); }
			len = decodeex(gsm, gsmlen, pcm); 
	    	if(len<320 || len>9000) { if(pcm!=null) engine.log(3, "ERROR,invalid gsm to pcm packet length 2 " + SipEngine.toStr(len) + " " + SipEngine.toStr(pcm.length),false); else engine.log(3, "ERROR,invalid gsm to pcm packet length 2 " + SipEngine.toStr(len),false); return(0); }
	    }
        catch(Exception ex) { engine.logException(3, "gsmdecode", ex); return(0); } 

		if(len<0) len = 0;
		return(len);
	}
}
