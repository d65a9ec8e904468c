/*
 * Wraps a native codec, which its log lines call g729, behind state and length checks. init loads
 * g9_jni, fixes whether this object encodes or decodes, and records success in initialized. encode
 * and decode log through owner and return 0 unless the object was initialized in the matching
 * direction and the input length is in range.
 */
package com.lanmelio.mizudroid.sipstack;

public class g9main
{	
	public SipEngine owner;
	public boolean isEncoder=true;
	public boolean initialized=false;
	
	private  native int initex(int isEncoder);
	private  native int encodeex(byte[] in, int inlen, byte[] out);  
	private  native int decodeex(byte[] in, int inlen, byte[] out); 
		
	public g9main(SipEngine assignEngine)
	{
		owner =assignEngine;
	}
	
	public final boolean init(boolean isenc)
	{
		try
		{
			isEncoder=isenc;
		    // A missing library throws UnsatisfiedLinkError, which is a LinkageError rather than
		    // an Exception, so only the second catch handles it and init returns false.
		    System.loadLibrary("g9_jni");

		    int res=initex(isenc?1:0);
		    // Only a positive result from the native initialiser counts as success; zero or a
		    // negative result leaves initialized false.
		    if(res>0)
		    {
		    	initialized=true;
		    	owner.log(3, "EVENT,g729 init ok", false);
		    }
		    else owner.log(2, "ERROR,g729 init failed", false);		    
	    }
		
	    catch (Exception ex)
	    { 
	    	owner.log(3, "g729init", ex);
	    } 
	    catch (LinkageError ex)
	    {
	    	owner.log(2, "ERROR,g729 native library unavailable "+ex.toString(), false);
	    }
	    
	    // Reached on every failure path, whether initex returned 0 or less, an Exception was
	    // logged, or linking failed; each of these zeroes both status fields.
	    if (initialized==false)
	    {
	    	owner.g729Status = 0;
	    	SipEngine.gsmStatus = 0;
	    }
	    
		return initialized;
	}
	
    
    public final int encode(byte[] in, int inlen, byte[] out)
    {
        try
        {
            if (initialized==false)
            {
            	owner.log(3, "ERROR,g729 using unitialized codec  on encode", false);
            	return 0;
            }
            if (!isEncoder)
            {
            	owner.log(3, "ERROR,g729 using encoder on decoder codec", false);
            	return 0;
            }
            // Accepted PCM input is 160 to 9000 bytes inclusive, and the native return value is
            // passed back as is.
            if (inlen<=9000 && inlen>=160)
            {
                return encodeex(in, inlen, out);
            }
            else
            {
            	owner.log(3, "ERROR,invalid pcm to g729 packet length "+Integer.toString(inlen), false);
            	return 0;
            }

        }
      
        catch (Exception ex)
        {
            owner.log(3, "g729encode", ex);
            return 0;
        }

    }


    public final int decode(byte[] in, int inlen, byte[] out)
    {
    	try
        {
            if (initialized==false)
            {
            	owner.log(3, "ERROR,g729 using unitialized codec on decode", false);
            	return 0;
            }
            
            if (isEncoder)
            {
            	owner.log(3, "ERROR,g729 using decoder on encoder codec", false);
            	return 0;
            }
            // Compressed input must be 10 to 3000 bytes inclusive. For example, 9 bytes is logged
            // and yields 0 without calling the native decoder.
            if (inlen<=3000 && inlen>=10)
            {
            	return decodeex(in, inlen, out);
            }
            else
            {
            	owner.log(3, "ERROR,invalid g729 to pcm packet length "+Integer.toString(inlen), false);
            	return 0;
            }

        }
      
        catch (Exception ex)
        {
        	owner.log(3, "g729decode", ex);
            return 0;
        }    
    }

}
