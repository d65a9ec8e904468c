/*
 * Encodes PCM bytes into 33-byte GSM frames and decodes GSM frames back into PCM, one 320-byte
 * (160-sample) block per frame. The codec objects and frame buffers are created on the first call
 * and reused by later calls.
 */
package com.lanmelio.mizudroid.sipstack;

/*****************************************************************************
 * GsmCodec - converts between 16-bit PCM and GSM frames
 * 160 samples (320 bytes) of PCM per 33 byte GSM frame
 ****************************************************************************/
public final class GsmCodec
{
	public org.tritonus.lowlevel.gsm.b gsmEncoder = null;
	public org.tritonus.lowlevel.gsm.c gsmDecoder = null;

    public short pcmBuffer[] = null;
    public byte gsmBuffer[] = null;

    public AudioEngine logger;

    public GsmCodec(AudioEngine e)
    {
        logger = e;
    }

    public final int pcmToGsm(byte[] pcm, int pcmlen, byte[] gsm)
	{
		try
		{
			if (pcmlen<320)
			{
    			if (logger.logLevel>=3)
					logger.log(3, "ERROR,invalid pcm to gsm packet length "+Integer.toString(pcmlen), false);
				return 0;
			}
			if ((pcmlen%320)!=0)
			{
				if (logger.logLevel>=3)
					logger.log(3, "WARNING,invalid pcm to gsm packet length "+Integer.toString(pcmlen), false);
				// A trailing partial block is dropped: 700 bytes become 640, which gives two
				// frames and a return of 66.
				pcmlen = (int)(pcmlen/320)*320;
			}

			if (gsmEncoder==null)
			{
				gsmEncoder = new org.tritonus.lowlevel.gsm.b();
				pcmBuffer = new short[160];
				gsmBuffer = new byte[33];
			}

			int gsmcnt = 0;
			int i = 0;
			while (i<pcmlen)
			{
				int j = i;
				for (int fri=0; fri<160; fri++)
				{
					pcmBuffer[fri] = AudioUtil.bytesToShort(pcm, j);
					j += 2;
				}
				gsmEncoder.a(pcmBuffer, gsmBuffer);
				System.arraycopy(gsmBuffer, 0, gsm, gsmcnt, 33); //33 bytes per gsm frame
				gsmcnt += 33;
				i += 320;
			}
			return gsmcnt;
		}
		catch (Throwable t)
		{
            logger.logException(3, "gsmencode", t);
			// Any failure returns 0, even if some frames were already copied into gsm.
			return 0;
		}
	}

	public final int gsmToPcm(byte[] gsm, int gsmlen, byte[] pcm)
	{
		int gsmsize = 0;
		int j = 0;
		int i = 0;
		// fri marks progress for the exception log: 1 before setup, 2 once the decoder is created,
		// 4 inside the loop.
		int fri = 1;
		try
		{
			// The frame size is inferred from the length, and 33 is tested first, so 1056 is read
			// as 33-byte frames while 64 is read as two 32-byte frames.
			if ((gsmlen%33)==0)
				gsmsize = 33;
			else if ((gsmlen%32)==0)
				gsmsize = 32;
			if (gsmlen<32)
			{
				if (logger.logLevel>=5)
					logger.log(5, "ERROR,invalid gsm to pcm packet length "+Integer.toString(gsmlen), false);
				return 0;
			}
			// Neither size divides the length: assume 33-byte frames and drop the remainder, so 70
			// becomes 66.
			if (gsmsize<32)
			{
				if (logger.logLevel>=5)
					logger.log(5, "EVENT, (warn) invalid gsm to pcm packet length "+Integer.toString(gsmlen), false);
				gsmsize = 33;
				gsmlen = (int)(gsmlen/33)*33;
			}
			
			if (gsmDecoder==null)
			{
				fri = 2;
				gsmDecoder = new org.tritonus.lowlevel.gsm.c();
			}

			i = 0;
			j = 0;
			while (i<gsmlen)
			{
				fri = 4;
				gsmDecoder.a(gsm, i, pcm, j);
				j += 320;
				i += gsmsize;
			}
			// Each frame gives 320 PCM bytes whatever its input size, so 66 input bytes return
			// 640; on failure the bytes written so far are returned.
			return j;
		}
		catch (Throwable t)
		{
			logger.logException(3, "gsmdecode "+Integer.toString(gsmlen)+" "+Integer.toString(gsmsize)+" "+Integer.toString(fri)+" "+Integer.toString(i)+" "+Integer.toString(j), t);
			return j;
		}
	}
	
}
