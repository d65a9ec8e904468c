/*
 * Converts between 16-bit PCM audio and GSM frames with the Tritonus GSM encoder and decoder, each
 * created on first use and kept for later calls. pcmToGsm turns each 320-byte block of 160 samples
 * into a 33-byte frame. gsmToPcm expands each 32- or 33-byte frame into 320 PCM bytes. Both write
 * into a caller-supplied array and log errors through the SIP stack.
 */
package com.lanmelio.mizudroid.sipstack;

public final class GsmCodec {
	
    private org.tritonus.lowlevel.gsm.Encoder encoder = null;
    private org.tritonus.lowlevel.gsm.GSMDecoder decoder = null;
    private short[] pcmBuffer = null;
    private byte[] gsmBuffer = null;
    
    SipCore stack = null;    
	
    public GsmCodec(SipCore  stk)
    {
      stack = stk;    
	}
	
    public final int pcmToGsm(byte[] data,int len,byte[] out)
    {
    	
		try{
    	
        if(len<320)
        {
          if (stack.traceLevel>=3) stack.putToLog(3,"ERROR,invalid pcm to gsm packet length "+SipCore.intToString(len),false);
          return 0;
        }
        
        if(len%320!=0)
        {
          if (stack.traceLevel>=3) stack.putToLog(3,"WARNING,invalid pcm to gsm packet length "+SipCore.intToString(len),false);

          // A partial trailing block is dropped: 700 bytes become 640, which gives two frames and
          // a return of 66, so out must hold 33 bytes per block.
          len = (len/320)*320;
        }
    	
    	
        if (encoder==null)
        {
    		encoder = new org.tritonus.lowlevel.gsm.Encoder();
    		pcmBuffer = new short[160]; // GSM_FRAME_SIZE
    		gsmBuffer = new byte[33]; // GSM_FRAME_LEN
    	}
    	
    	int index=0;
    	for (int i=0;i<len;i+=320)
    	{
    		for(int k=0; k<160; ++k)
    		{
	            pcmBuffer[k] = PcmSamples.readShort(data,i+k*2);
    		}
    		
    		encoder.encode(pcmBuffer, gsmBuffer);

    		System.arraycopy(gsmBuffer, 0, out, index, 33);
    		index+=33;
    	}

    	return index;
		}
		catch (Throwable e)
		{
		  stack.logException(3,"gsmencode",e);	
		}
		
		return 0;
    }
    
    public final int gsmToPcm(byte[] gsm_data,int gsm_data_len,byte[] out)
    {
    	int frameLen = 0; // = 33 or 32
    	
		int step=0;

        int i = 0;    	
        int k = 0;
        
		try {
			
		step=1;

		// 33 is tested first, so a length divisible by both, such as 1056, is read as 33-byte
		// frames, while 64 fails the 33 test and is read as two 32-byte frames.
		if (gsm_data_len%33==0) frameLen=33;
		else if (gsm_data_len%32==0) frameLen=32;
		
        if(gsm_data_len<32) 
        {
          if (stack.traceLevel>=5) stack.putToLog(5,"ERROR,invalid gsm to pcm packet length "+SipCore.intToString(gsm_data_len),false);    
          return 0;
        }	
		
        // frameLen is still 0 when neither size divides the length, and the data is then cut to
        // whole 33-byte frames: 70 becomes 66.
        if(frameLen<32) 
        {
          if (stack.traceLevel>=5) stack.putToLog(5,"EVENT, (warn) invalid gsm to pcm packet length "+SipCore.intToString(gsm_data_len),false);    

          frameLen = 33;
          gsm_data_len = (gsm_data_len/33)*33;
        }	        
    	  
        if(decoder==null) 
        {
        	step=2;
        	
    		decoder = new org.tritonus.lowlevel.gsm.GSMDecoder();
    		if (decoder==null) 
            {
              if (stack.traceLevel>=3) stack.putToLog(3,"ERROR,failed to init gsm codec "+SipCore.intToString(gsm_data_len),false);
              return 0;
            }
    	}    	
    	
    	step=3;
    	i=0;
    	while(i<gsm_data_len)
    	{
    		step=4;
    		// Each frame yields 320 PCM bytes at offset k, so out must hold 320 bytes per frame;
    		// step, i and k go into the error log.
    		decoder.decode(gsm_data, i, out, k, false);
    		k+=320;
    		i+=frameLen; 
    	}
    	step=5;

        return k;
		}
		catch (Throwable e)
		{
		  stack.logException(3,"gsmdecode "+SipCore.intToString(gsm_data_len)+" "+SipCore.intToString(frameLen)+" "+SipCore.intToString(step)+" "+SipCore.intToString(i)+" "+SipCore.intToString(k),e);	
		}		
		
        return k;
    }
	
}
