/*
 * Handles the WebSocket layer of a SIP connection: receive turns raw bytes from the peer into
 * handshake replies and unmasked frame payloads, and buildFrame wraps outgoing bytes in a frame
 * header in place. state moves from 0 through 1 (101 reply pending) and 2 (framed traffic) to 3-5
 * on close, and buildFrame leaves data unframed until state reaches 2. Partial input waits in
 * cache between receive calls, and readPayloadLength passes the extended length size to receive
 * through extraHeader. Replies for the peer (101, close, pong) are left in reply with replyReady
 * set; receive returns -2 on close or once errorCount passes 100.
 */
package com.lanmelio.mizudroid.sipstack;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

public final class WebSocketHandler {  
	
    SipCore stack = null;	
	
    public int state = 0; // 0-initial 1-upgrade in progress 2-websocket established 3-close is received 4-closing 5-closed
    /**
     * Set to 1 after an accepted upgrade, to 0 after a failed cache or a non-GET request, and from
     * 1 to -1 on several later errors.
     */
    int mode = -1;

    int cacheLen = 0; // we need to bufer the frames since we dont know what in each frame yet
    /**
     * Penalty score raised by 1 to 20 for each bad input and reset to 0 by each complete data
     * frame; receive returns -2 once it exceeds 100.
     */
    int errorCount = 0; 

    int cacheCap = 0; // current cache buffer size 
    byte[] cache = null; // we need to bufer the frames since we dont know what in each frame yet

    /**
     * Set by receive when reply holds bytes to send back, and cleared at the start of each receive
     * call.
     */
    boolean replyReady = false;
    String reply = ""; // reply to the peer (101 upgrade answer, close, pong)
    boolean reinit = false; // when set, the connection is treated as established right after the upgrade
    boolean masking = true; // true: incoming frames are masked, outgoing frames are not
        
    /**
     * Shared by all handlers and only ever increased, so instanceId numbers the handlers in
     * creation order for log lines.
     */
    static int instances = 0; // static count
    int instanceId = 0; 
    /**
     * Cleared at the start of each receive call.
     */
    boolean activity = false;    
    
    int lastError = 0;  //debug only 
      

    /**
     * GUID that the WebSocket handshake appends to the client key before hashing.
     */
    static final String magic = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

    /**
     * Fixed key used only when masking is false, that is when outgoing frames have to be masked.
     */
    byte[] maskKey = null;
    
    /**
     * Stays -1 until the first text (1) or binary (0) frame arrives while stack.webSocketMode is
     * negative; buildFrame then answers with the same opcode.
     */
    int frameType = -1;
    
    int reserved = -1;
	int extraHeader = 0; // length of the extended payload length field in the frame header
	
    
    
    public WebSocketHandler(SipCore stk)
    {
        stack = stk;

        ++instances;
        instanceId = instances;

        maskKey = new byte[4];
        maskKey[0] = 0x12;
        maskKey[1] = 0x34;
        maskKey[2] = 0x56;
        maskKey[3] = 0x78;
    }

    /**
     * Levels 0 and 1 always pass, while higher levels pass only up to stack.logLevel. Messages at
     * level 2 or above, and any message when logLevel exceeds 5, get the instance id appended.
     */
    private void log(int level,String s)
    {
    	if (stack==null || level>1 && level>stack.logLevel) return;
    	if (level<2 && stack.logLevel<=5) stack.putToLog(level,s,false);
    	else stack.putToLog(level,s+" [websock "+SipCore.intToString(instanceId)+"]",false);            
    }       
    
    /**
     * Does nothing once state is 5. It drops the pending reply and the cache, and zeroes cacheCap
     * so that the next cacheInput allocates from scratch.
     */
    final void close()
    {
      if (state>=5) return;
      
      try
      {
          state = 4;

          replyReady = false;
          cacheLen = 0;
          cacheCap = 0;   	
          reply = "";
          
          if (stack.traceLevel>=6) log(6,"WARNING, (websocket) closing from dtor");
          
          state = 5;
          cache = null;
      }
      catch (Throwable e)
      {
          stack.logException(3,"websocket.Close ("+SipCore.intToString(lastError)+")", e);
      }
    }
    
    /**
     * ByteBuffer writes big-endian, so a length of 300 lands as 0x01 0x2C in out[2..3]. Values
     * above 32767 keep their 16 bits through the short cast: 40000 gives 0x9C 0x40.
     */
    private static void writeLength16(short length,byte[] out)
    {
    	   ByteBuffer byteBuffer = ByteBuffer.wrap(new byte[2]);
    	   byteBuffer.putShort(length);

    	   System.arraycopy( byteBuffer.array(), 0,out,2,2 );
	}    
    
    /**
     * Returns the payload length from the frame header and sets extraHeader to the number of
     * extended length bytes, 0 or 2, which receive needs to find the mask and the payload. It
     * returns 0 when the extended length has not fully arrived or uses the 64-bit form. Needs len
     * of at least 2.
     */
    private int readPayloadLength(byte[] data,int len)
    {
	    //data[0]: FIN = 0x80, opcode
	    //data[1]: masking = 0x80, 7 bit payload length
	    //data[2..3]: 16 bit payload length if the 7 bit length is 126
	    //data[2..9]: 64 bit payload length if the 7 bit length is 127

	    int payloadLength = data[1] & 0x7f;

	    // Reset on every call so that the previous frame's extended size does not carry over into
	    // this one.
	    extraHeader = 0;

	    if((payloadLength == 126 && len < 4) || (payloadLength == 127 && len < 10))
	    {
	    	if (stack.traceLevel>=5) log(5,"WARNING, (websocket) payload error a "+SipCore.intToString(payloadLength)+" "+SipCore.intToString(len));
	        return 0;  // not enough data to even read the length	
	    }

	    // 0x7f, 127: use 63bits. we do not need to handle 64bit length here
	    if(payloadLength == 127 && (data[3] & 0x80) != 0)
	    {
	    	if (stack.traceLevel>=5) log(5,"WARNING, (websocket) payload error b "+SipCore.intToString(payloadLength)+" "+SipCore.intToString(len));
	        return -1;
	    }

	    // get the payload length
	    if(payloadLength == 126)
	    {
	        extraHeader = 2;

	        ByteBuffer byteBuffer = ByteBuffer.wrap(data);
	        // Masking with 0xffff reads the two bytes as unsigned, so 0x01 0x00 gives 256 and 0xFF
	        // 0xFF gives 65535 rather than -1.
	        payloadLength = byteBuffer.getShort(2) & 0xffff;
	    }
	    else
	    if(payloadLength == 127)
	    {
	        if (stack.traceLevel>=5) log(5,"WARNING, (websocket) no 64bit mode");
	        return 0; // we can not handle 64 bit mode here 
	    }
	    return payloadLength;
    }
 
    /**
     * Appends len bytes of data after the cacheLen bytes already held, and refuses empty input or
     * any total above 20000. Passing cache itself means the combined bytes already sit at its
     * start, so only cacheLen is set. The array always keeps 256 spare bytes beyond cacheCap.
     */
    private boolean cacheInput(byte[] data,int len)
    {
        if(len<=0 || data==null)             
        {  
        	if (stack.traceLevel>=5) log(5,"WARNING, (websocket) cache no input");
        	return false;
        }

        if (len+cacheLen > 20000)
        {
          if (stack.traceLevel>=5) log(5, "WARNING, (websocket) cache buff overflow1");
          return false;
        }

        if(data==cache)
        {
          cacheLen = len;
          return true;
        }

        // cacheCap is 0 after construction or close, so the first allocation gets 512 whatever len
        // is. For 600 bytes, 512 is allocated here and then regrown below to 856.
        if(cache==null)
        {
          int new_len = len + 128;

          if(cacheCap<256)  new_len = 256 * 2;

          if(new_len > 20000)  new_len = 20000;

          cache = new byte[new_len + 256];
          cacheCap = new_len;
        	
        }

        // Growth leaves 64 bytes of headroom. The 20000 cap still fits every allowed total,
        // because the total was checked above and the array carries 256 extra bytes.
        if(len + cacheLen + 64 > cacheCap)
        {
          int new_len = len + cacheLen + 256;

          if(new_len<256*2)  new_len = 256 * 4;

          if(new_len > 20000) 
          {  
            new_len = 20000;
          }

          // The old contents are saved first because cache is replaced by a new array before they
          // are copied back.
          byte [] old = new byte[cacheLen];
          if(cacheLen>0) System.arraycopy(cache, 0, old, 0, cacheLen);

          byte[] t = null;
          if (data==cache)
          {
            t = new byte[len]; // must copy

            if(len>0) 
            {	
              System.arraycopy(data, 0, t, 0, len); 
            }       
          }

          cache = null; 
          
          cache = new byte[new_len + 256];
          cacheCap = new_len;

          if(cacheLen>0) System.arraycopy(old, 0, cache, 0, cacheLen); 

          if(t!=null)
          {
            if(len>0)  System.arraycopy(t, 0, cache, cacheLen, len);
          }
          else
          {
            if(len>0) System.arraycopy(data, 0, cache, cacheLen, len);
          }
        }
        else
        {
          if(len>0) 
          {	
	        System.arraycopy(data, 0, cache, cacheLen, len);
          }
        }  
     
        cacheLen += len;
        return true;
    }
  
    /**
     * Parses one chunk of bytes read from the peer. For a data frame, the unmasked payload is
     * written to the start of data, followed by a 0 byte, and its length is returned, so data must
     * be longer than any payload. Returns 0 when bytes were cached or only a reply is pending, -1
     * on rejected input, and -2 when closing or when errorCount passes 100.
     */
    public final synchronized int receive(byte[] data,int len)
    {
        try
        {        
          if (stack.traceLevel>=9) log(9,"EVENT, (websocket) processing recv "+SipCore.intToString(len));
          if (activity) activity=false;
        
          // After close() has set state 4 or 5, nothing more is parsed.
          if(state >= 4) return -2;
          
          replyReady = false;
              
          // A close frame was already received (state 3), so further input only adds 20 to
          // errorCount.
          if(state >= 3)
          {
            if (stack.traceLevel>=5) log(5,"WARNING, (websocket) recv on closed");
            errorCount += 20;
            if(mode>0) mode=-1;
            return -1;
          }    
          
          if(len <= 0 || data==null) 
          { 
            if (stack.traceLevel>=5) log(5,"WARNING, (websocket) no input");
	        return 0;
	      }
          
    	  if (len>=20000)
    	  {
            if (stack.traceLevel>=5) log(5,"WARNING, (websocket) too big input");

    	    errorCount += 10;
    	    if(errorCount > 100)
    	    {              
    	        return -2;
    	    }
    	    else return -1;
    	  }
    	  
          byte[] input = data; 
          int nread = len;
          
          // Earlier partial bytes are joined with the new chunk in cache, and parsing then runs on
          // that array with cacheLen zeroed; any remainder is cached again later.
          if(cacheLen > 0 && cache!=null)  // combine input with cached data
          {
            // If the join would overflow, the cached bytes are discarded and only the new chunk is
            // parsed.
            if(len + cacheLen >= 20000)
            {
              if (stack.traceLevel>=5) log(5,"WARNING, (websocket) recv buffer overflow "+SipCore.intToString(len)+" "+SipCore.intToString(cacheLen)+" "+SipCore.intToString(20000)+" ");
              cacheLen = 0;
            }
            else
            {
              if (stack.traceLevel>=6) log(6,"EVENT, (websocket) load cache "+SipCore.intToString(len)+" "+SipCore.intToString(cacheLen));

              if (!cacheInput(input, nread)) 
              {
            	cacheLen = 0;
                return -1;
              }

              input = cache;
              nread = cacheLen;
              cacheLen = 0;
            }
          }

          // An HTTP status line such as "HTTP/1.1 200", with its space at index 8, counts as an
          // error and is returned as nread without being decoded.
          if (nread > 9 && input[0]=='H' && input[1]=='T' && input[2]=='T' && input[3]=='P' && input[4]=='/' && input[8]==' ')  // just ignore
          {  
            ++errorCount;
            if(errorCount > 100) return -2;
            return nread;
          }          
                      
          // first read http get request
          if(state <= 1) 
          {
            // The input is too short to test for "GET ", so the bytes are cached and 0 is
            // returned; the larger penalty applies only when caching fails.
            if(nread < 4)
            {
              if (stack.traceLevel>=6) log(6,"EVENT, (websocket) caching a "+SipCore.intToString(nread)+" "+SipCore.intToString(cacheLen));
              
              errorCount++;
              if(mode>0) mode=-1;
              
              if (cacheInput(input, nread)) return 0;
              cacheLen = 0;
              mode = 0;

	          errorCount += 10;
	          if(errorCount > 100) return -2;
              return -1;
            }

            if(input[0]=='G' && input[1]=='E' && input[2]=='T' && input[3]==' ')
            {                 
              // The text is built from nread bytes of input, so it covers the joined request when
              // the cache was used.
              String str = SipCore.bytesToString(input, nread);
              
              // The header is not complete yet, so the request is cached and parsed again once
              // more bytes arrive.
              if(str.indexOf("\r\n\r\n")<0)
              {	
            	log(5,"WARNING, (websocket) no http header end");
                          
                errorCount += 1;
                if(errorCount > 100) return -2;
                
                if(cacheInput(input, nread)) return 0;
                cacheLen = 0;
                mode = 0;

	            errorCount += 10;
	            if(errorCount > 100) return -2;
                return -1;
              }
              
              // The key "pgrade:" leaves out the first letter, so both "Upgrade:" and "upgrade:"
              // contain it. The second search runs only when the first value is not websocket.
              String str2 = stack.extractBetween(str, "pgrade:", "\r", false);
              str2 = str2.trim().toLowerCase(SipCore.defaultLocale);
              
              if (!str2.equals("websocket"))
              {
                str2 = stack.extractBetween(str, "\nUpgrade:", "\r", false);
                str2 = str2.trim().toLowerCase(SipCore.defaultLocale);                                   
                
                if (!str2.equals("websocket")) 
                {
                  if (stack.traceLevel>=5) log(5,"WARNING, (websocket) not websocket upgrade: \r\n "+str);
                  return -1;
                }                              
              }
              
              if (stack.traceLevel>=5)
              {
                // The version is only checked for logging, and a mismatch does not reject the
                // upgrade.
                str2 = stack.extractBetween(str, "WebSocket-Version:", "\r", false);  
                str2 = str2.trim();
              
                if (!str2.equals("13"))
                {
                  log(5,"WARNING, (websocket) version mismatch "+str2);
                }
              }
              
              String clientKey = stack.extractBetween(str, "WebSocket-Key:", "\r", false);             
              clientKey = clientKey.trim();

              String acceptKey = "";
              
              // A missing key does not stop the upgrade; the 101 reply then carries an empty
              // accept value.
              if(clientKey.length()<=0)  
              {
            	if (stack.traceLevel>=5) log(5,"WARNING, (websocket) no key request");
                errorCount += 1;
                if(errorCount > 100) return -2;                                
              }
              else
              {
                acceptKey = computeAcceptKey(clientKey); // SHA-1 hashing 
                
                if(acceptKey.length()<=0)
                {
                	if (stack.traceLevel>=5) log(5,"WARNING, (websocket) no key answer");
                }
              }
              
              String sp = "";
              // A peer that sends any "Sec-" header gets Sec-WebSocket-Accept and
              // Sec-WebSocket-Protocol; otherwise the unprefixed header names are used.
              if (str.indexOf("\nSec-")>=0) sp="Sec-";
              
              String clientProto = stack.extractBetween(str, "WebSocket-Protocol:", "\r", false);
              clientProto = clientProto.trim();
              
              reply = "";      			  			    
              reply += "HTTP/1.1 101 Switching Protocols\r\n";
              reply += "Upgrade: websocket\r\n";
              reply += "Connection: Upgrade\r\n";
              reply += sp; 
              reply += "WebSocket-Accept: ";
              reply += acceptKey;
              reply += "\r\n";
              // The protocol is echoed only when it is non-empty and has no comma after its first
              // character, so a list of offered protocols is not echoed.
              if (clientProto.length()>0 && clientProto.indexOf(',')<=0)
              {
                reply += sp;
                reply += "WebSocket-Protocol: ";
                reply += clientProto;
                reply += "\r\n";
              }
              reply += "Server: "+SipCore.serverName+"\r\n";
              reply += "Access-Control-Allow-Origin: *\r\n";
              reply += "Access-Control-Allow-Credentials: true\r\n";
              reply += "Access-Control-Allow-Private-Network: true\r\n";
              reply += "Accept-Encoding: identity\r\n";
              reply += "Cache-Control: no-cache\r\n";
              reply += "Pragma: no-cache\r\n";
              reply += "Content-Length: 0\r\n";
              reply += "\r\n";
              
              replyReady = true;
              state = 1; // upgrade accepted, the 101 reply is pending
              mode = 1;
              
              // With reinit, the 101 reply is still queued, but the connection counts as
              // established at once and nread is returned. A request that came from the cache is
              // first copied back into data.
              if(reinit)
              {       
            	if(len != nread) 
                {
             	  if (stack.traceLevel>=5) log(5,"EVENT, (websocket) set up with reinit remaining");
             	  System.arraycopy(input,0,data,0,nread); // leave cached data
                }
                else
                {
                  if (stack.traceLevel>=5) log(5,"EVENT, (websocket) set up with reinit");
                }
            	
                state = 2; 
                return nread;
              }              
              
              if (stack.traceLevel>=5) log(5,"EVENT, (websocket) set up");              
              return 0; // got upgrade request. now we need to send back the return key
            }
            
            if(stack.traceLevel>=5) log(5,"WARNING, (websocket) not http get");

            // Anything other than a GET before the upgrade is rejected with 10 penalty points.
            mode = 0;  
            errorCount += 10;
            if(errorCount > 100) return -2;
            
            return -1;
          }
          
          // read websocket frame
          if(nread < 2)
          {
            // Two bytes are needed for the opcode and the base length, so shorter input waits in
            // cache.
            if (stack.traceLevel>=6) log(6,"EVENT, (websocket) caching b "+SipCore.intToString(nread)+" "+SipCore.intToString(cacheLen));
            
            errorCount += 1;
            if(errorCount > 100)  return -2;

        	if (cacheInput(input,nread)) return 0; // caching

            errorCount += 10;
            if(errorCount > 100)  return -2;
            
            cacheLen = 0;
            mode = 0;
            return -1;
          }

          // Frame header:
          // byte 0: fin (0x80), extensions (0x70), opcode (0x0f)
          // byte 1: masked flag (0x80), 7 bit payload length
          // optional extended payload length, masking key if masked, then the payload
          if(stack.traceLevel>=5 && (input[0] & 0x70) != 0) log(5,"EVENT, (websocket) proto extenstions are on "+SipCore.intToString(nread)+" "+SipCore.intToString(cacheLen));
          if(stack.traceLevel>=5 && (input[0] & 0x80) != 0x80) log(5,"EVENT, (websocket) proto fin flag is not set "+SipCore.intToString(nread)+" "+SipCore.intToString(cacheLen));
          if(stack.traceLevel>=5 && masking && (input[1] & 0x80) != 0x80) log(5,"EVENT, (websocket) proto masking bit error "+SipCore.intToString(nread)+" "+SipCore.intToString(cacheLen));

          // Only the low four bits form the opcode. Other values, 0 included, only log a warning
          // and are then parsed like data frames.
          byte opcode = (byte)(input[0] & 0xf);

          if (opcode!=1 && opcode!=2 && opcode!=8 && opcode!=9 && opcode!=10)
          {
            if (stack.traceLevel>=5) log(5,"WARNING, (websocket) unknown opcode "+SipCore.intToString(opcode));

          }
          else
          {
            // The first text or binary frame fixes frameType for this handler and stores the kind
            // in the saved setting when it changed, so that buildFrame in a handler that has not
            // yet seen a frame can fall back to it.
            if(frameType < 0 && stack.webSocketMode<0)
            {
               if(opcode==0x2 /*MRTC_WS_OP_BINARY*/)
               { 
                 frameType = 0;
                 if (stack.oldWebSocketType != 0)
                 {
                   stack.oldWebSocketType = 0;
                   stack.saveIntSetting("oldwebsockettype", stack.oldWebSocketType);
                 }                                 
               }
               else if(opcode==0x1 /*MRTC_WS_OP_TEXT*/)
               { 
                 frameType = 1; 
                 if (stack.oldWebSocketType != 1)
                 {
                   stack.oldWebSocketType = 1;
                   stack.saveIntSetting("oldwebsockettype", stack.oldWebSocketType);
                 }                                 
               }
            }
          }
             
  
          if(opcode==0x8 /*MRTC_WS_OP_CLOSE*/)
          {
            if (stack.traceLevel>=5) log(5,"EVENT, (websocket) closing frame received");

            // An open session answers with a frame built from 0x88 (FIN plus close) and 0 (empty
            // payload) and moves to state 3; in every case -2 tells the caller to close.
            if(state == 1 || state == 2)  // we have active session
            {
              state = 3; // close set
              
              byte[] tt=new byte[2]; 

              tt[0] = (byte)0x88;
              tt[1] = 0;  // no reason given

              reply = SipCore.byteRangeToString(tt, 0, 1);

              replyReady = true;           
              return -2; // closing
            }

            if(state<=0)  state = 3;
            return -2; // closing
          }
          
          // This call also sets extraHeader, which every offset below depends on. A result of 0
          // means the length is incomplete or 64-bit.
          int payloadLength = readPayloadLength(input, nread);

          
          // A ping is answered with a pong that echoes its payload, once the payload is read below.
          if(opcode==0x9 /*MRTC_WS_OP_PING*/)
          {
              if (stack.traceLevel>=5) log(5,"EVENT, (websocket) ping");
          }
          else
          if(opcode==0xa /*MRTC_WS_OP_PONG*/)
          {
        	  if (stack.traceLevel>=6) log(6,"EVENT, (websocket) pong");
          }           
          
          // Empty pings and pongs return here, so an empty ping gets no pong; other empty frames
          // add one error point.
          if(payloadLength<=0) 
          {
            if(opcode!=0x9 /*MRTC_WS_OP_PING*/ && opcode!=0xa /*MRTC_WS_OP_PONG*/ )
            {
              errorCount++;
              if(errorCount > 100) return -2;            	
        	  
              if (stack.traceLevel>=5) log(5,"EVENT, (websocket) no payload");  
            
            }
            
            return 0;
          }

          int headerLength = 2/*first*/ + (masking?4:0) /*mask key*/;

          // This is the whole frame size: a masked 300-byte payload needs 2 + 4 + 2 + 300 = 308
          // bytes.
          int needlen = payloadLength + headerLength + extraHeader;
           
          if(nread < needlen)
          {
            if (stack.traceLevel>=6) log(6,"EVENT, (websocket) caching c "+SipCore.intToString(nread)+" "+SipCore.intToString(cacheLen)+" (need more data)");
            
            if (cacheInput(input,nread)) return 0; // caching

            cacheLen = 0;
            mode = 0;
 
            errorCount += 1;
            if(errorCount > 100)  return -2;

            return -1;
          }

          // One byte beyond the payload is needed for the 0 written after it, hence the >= test.
          if(payloadLength >= data.length)
          {
            if (stack.traceLevel>=5) log(5,"WARNING, (websocket) payload does not fit "+SipCore.intToString(payloadLength)+" "+SipCore.intToString(data.length));

            errorCount += 10;
            if(errorCount > 100)  return -2;

            return -1;
          }

          // demasking
          if(masking)
          {
            // The key follows the extended length, and payload byte k is XORed with key byte k %
            // 4. When input is data itself this works in place, because the read index t stays 6 +
            // extraHeader ahead of the write index k.
            byte[] mask = new byte[4]; // mask
            mask[0] = input[2 + extraHeader + 0];
            mask[1] = input[2+extraHeader + 1];
            mask[2] = input[2+extraHeader + 2];
            mask[3] = input[2+extraHeader + 3];

            int t = 2+extraHeader + 4;
            for(int k=0; k<payloadLength; ++k)
            {
              byte maskbyte = (byte)(mask[k % 4]);
              data[k] = (byte)( input[t] ^ maskbyte ) ;
              ++t;
            }
          }
          else
          {
        	// Unmasked frames carry the payload directly after the length bytes.
        	System.arraycopy(input, 2+extraHeader, data, 0, payloadLength);	  
          }
	       
          if(nread > needlen) // more data was read than this frame holds
          {
            if (stack.traceLevel>=6) log(6,"EVENT, (websocket) length is more then payload "+SipCore.intToString(payloadLength)+" "+SipCore.intToString(nread)+" "+SipCore.intToString(extraHeader)+". will cache.");
            // cacheInput reads from offset 0, so the bytes after this frame are copied into their
            // own array. They land at the start of cache because cacheLen is 0 at this point.
            byte[] rest = new byte[nread - needlen];
            System.arraycopy(input, needlen, rest, 0, rest.length);
            if (!cacheInput(rest, rest.length)) cacheLen = 0;
          }
          
          // The pong echoes the ping payload after a two-byte header with FIN and opcode 0xA. It
          // goes out as the reply rather than as payload, so 0 is returned.
          if(opcode==0x9 /*MRTC_WS_OP_PING*/)
          {
            byte[] tt=new byte[payloadLength + 2];
            tt[0] = (byte)(0x80 | 0xa /*MRTC_WS_OP_PONG*/);
            tt[1] = (byte)payloadLength;
            System.arraycopy(data, 0, tt, 2, payloadLength);
            reply = SipCore.byteRangeToString(tt, 0, tt.length - 1);
            replyReady = true;
            return 0;
          }

          // A 10-byte text keepalive of "mrtcping" plus CRLF is answered with "mrtcpong" plus CRLF
          // as a raw reply instead of being delivered.
          if(payloadLength==10 && data[0]=='m' && data[1]=='r' && data[2]=='t' && data[3]=='c' && data[4]=='p' && data[5]=='i' && data[6]=='n' && data[7]=='g' && data[8]=='\r' && data[9]=='\n')
          {
            reply = "mrtcpong\r\n";
            replyReady = true;
            return 0;
          }          
          
          // Terminates the payload; the size check above keeps this index inside data.
          data[payloadLength] = 0;
          
          errorCount = 0; // reset
          return payloadLength;
        }
        catch (Throwable e)
        {
           stack.logException(3,"websocket.ParseReceived ("+SipCore.intToString(lastError)+")", e);
        }        
 
        return -1;
    } 

    /**
     * Builds the handshake accept value by appending magic to the client key, hashing with SHA-1
     * and Base64-encoding the digest. Returns an empty string for a null or empty key or when
     * hashing fails.
     */
    private String computeAcceptKey(String key)
    {
     try
      {
        if(key!=null && key.length()>0)
        {  
          key += magic;
        
          MessageDigest mDigest = MessageDigest.getInstance("SHA-1");
          mDigest.reset();
          mDigest.update(SipCore.stringToBytes(key, "UTF-8"));
          
          byte[] result = mDigest.digest();

          return Base64.encodeBytes(result,result.length);
        }
      }
      catch (Throwable e)
      {
          stack.logException(3,"websocket.ParseReceived ("+SipCore.intToString(lastError)+")", e);
          return "";
      }
      
      return "";
   }     

   /**
    * Frames len bytes in place in data and returns the frame length; the payload shifts right, so
    * data needs up to 8 spare bytes after it. Before state 2, or for bytes that start like an HTTP
    * status line or GET request, data is left as is and len is returned. After close, or above
    * 65535 bytes, 0 is returned.
    */
   public final synchronized int buildFrame(byte[] data,int len)
   {
    try 
    {
      if (stack.traceLevel>=9) log(9,"EVENT, (websocket) processing send "+SipCore.intToString(len));      
      
      if(state<2) return len;      
      
      if(len>9 && data!=null && (data[0]=='H' && data[1]=='T' && data[2]=='T' && data[3]=='P' && data[4]=='/' && data[8]==' ' || data[0]=='G' && data[1]=='E' && data[2]=='T' && data[3]==' '))
      {  
    	return len;   
      }

      if(state >= 4) return 0;
      
      if(len>0 && data==null) return 0;

      // stack.webSocketMode 0 forces binary and a positive mode forces text. A negative mode
      // follows the type the peer used, then the saved setting, and finally defaults to text.
      byte opcode=2; // binary  
      
      if (stack.webSocketMode==0)
      {
        opcode=2;
      }
      else
      if(stack.webSocketMode<=0)
      {
        if(frameType==0) opcode=2; 
        else
        if(frameType>0) opcode=1; 
        else
        {  
          // Cache the frame type
          if(stack.oldWebSocketType<=-2)
          {
            // Values of -2 or below mean the setting has not been loaded yet; after one load the
            // value is at least -1, so the lookup is not repeated.
            stack.oldWebSocketType = stack.loadIntSetting("oldwebsockettype", -1);

            if(stack.oldWebSocketType<=-2) stack.oldWebSocketType = -1; // none
          }           
            
          if(stack.oldWebSocketType==0) opcode=2; 
          else  opcode=1; 
        }
      }
      else
      {
        opcode=1;
      }
      
      
      // An empty payload gives a bare 2-byte header, such as 0x82 0x00 for binary.
      if(len<=0) 
      {  
        if(data!=null)
        {  
          data[0] = (byte)(0x80 | opcode);
          data[1] = 0;
          return 2; // send empty frame
        }
        else
          return 0; // return 0       
      }
      else
      if(len<=125) // short length
      {
          byte orignalLength = (byte)len;

          // lets do mask the data
          if(masking==false)
          {
            // Client role: the payload is masked with maskKey and then shifted right by 6, and
            // System.arraycopy handles the overlapping move. A 5-byte payload gives an 11-byte
            // frame.
            for(int i= 0; i<len; i++)
        	{            
	          data[i] = (byte) ( data[i] ^  (byte) maskKey[i % 4] );
        	}


            System.arraycopy(data, 0, data, 2 + 4, len); 

            data[0] = (byte)(0x80 | opcode);
            data[1] = (byte)( (orignalLength&0x7f) | 0x80 );

            data[2] = maskKey[0];
            data[3] = maskKey[1];
            data[4] = maskKey[2];
            data[5] = maskKey[3];
   
            len += 2 + 4;  //header, masking key
            return len;
          }
          else
          {             
            // Server role: there is no key, so the payload moves 2 bytes right; 125 bytes give a
            // 127-byte frame.
            System.arraycopy(data, 0, data, 2, len); 

            data[0] = (byte)(0x80 | opcode);
            data[1] = (byte)( (orignalLength&0x7f) );

            len += 2;  //header 
            return len;                
          }
      }
      else
      if(len<=0xffff) // 16 bit length 
      {
          // lets do mask the data
          if(masking==false)
          {
             // Payloads of 126 to 65535 bytes use length marker 126. The layout is header at 0-1,
             // length at 2-3, key at 4-7 and payload from 8, so 300 bytes give a 308-byte frame.
             for(int i=0; i<len; i++)
             {
               data[i] = (byte) ( data[i] ^ (byte) maskKey[i % 4] ); 
             }


             System.arraycopy(data, 0, data, 8, len); 

             data[0] = (byte)(0x80 | opcode);
             data[1] = (byte)(126 | 0x80);

             writeLength16((short)len, data);

             data[4] = maskKey[0];
             data[5] = maskKey[1];
             data[6] = maskKey[2];
             data[7] = maskKey[3];
                 
             len += 8;  //header(2), length(2), masking key(4)
             return len;
          }
          else
          {
             // Unmasked layout: header, then the length at 2-3 and the payload from 4, so 300
             // bytes give 304.
             System.arraycopy(data, 0, data, 4, len); 

             data[0] = (byte)(0x80 | opcode);
             data[1] = (byte)(126);

             writeLength16((short)len, data);                
                 
             len += 4;  //header, length 
             return len;
          }
      }
      
      if (stack.traceLevel>=5) log(5,"WARNING, (websocket) invalid send length "+SipCore.intToString(len));     	
    }
    catch (Throwable e)
    {
        stack.logException(3,"websocket.ParseSendData ("+SipCore.intToString(lastError)+")", e);
    }
    
    return 0;
   }
   
}
