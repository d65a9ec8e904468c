/*
 * Runs one UDP endpoint of the phone core on its own thread: it binds a DatagramSocket to a local
 * port, sends datagrams, and loops on receive, handing each decoded packet to a handler chosen by
 * mode. The constructor sets the owner and mode, then bind or bindStrict opens the socket and
 * starts the thread on success. send and sendData rebind on demand and pick one of several
 * outbound paths: the tunnel, p2p encryption, packet encryption, encoding, or plain bytes. run
 * reads the shared flags bound, closing, closed and pausedAt on every pass, so other threads steer
 * it through setPaused, reinit and shutdown. The same object also tracks STUN answers, the p2p
 * path, the last peer and a detected local address, and reports them to the context.
 */
package com.lanmelio.mizudroid.sipstack;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * The class is final and a Thread, so each socket has exactly one receive loop, and that loop owns
 * the blocking receive on the socket field.
 */
final public class UdpSocketThread extends Thread
{	
	boolean stopped = false;

	/**
	 * Holds 0 until a bind succeeds; reinit sets it back to 0 so that the next bind takes a fresh
	 * port from nextPort.
	 */
	public int localPort=0;
    public DatagramSocket socket = null;
    InetAddress localAddress = null;
        
	Endpoint session = null;  // incoming packets and connections will be forwarded to this session
	SipAccount sipAgent = null;  // incoming packets and connections will be forwarded to this sip agent
	
	boolean bound=false; // is ready to receive UDP
    boolean closing=false; // close was requested
	boolean closed=false; // closed, nothing is sent anymore
	boolean ready=false;
	PhoneCore context = null;
	RtspRequestHandler rtpRelay = null;
	PeerState peer = null;
	int requestedPort=0;  // reconnect to this port	
	/**
	 * Scratch buffer for the encrypt and encode paths; it is reallocated whenever sendBufferLength
	 * is below dataLength+128.
	 */
	byte [] sendBuffer = null;
	int sendBufferLength = 0;
	
	String remoteAddress = "";  // connect the socket to this IP
	int remotePort = 0;  // connect the socket to this port
	boolean connectEnabled = false;  // connect on bind
	boolean connectOnSend = false;  // connect on send
	boolean connected = false;  // the socket is connected
	boolean connectAttempted = false;  // connect was already tried
	int localAddressTries = 0;  // local address detection attempts
	
	/**
	 * Static, so every instance shares it. Each bind with no port given takes this value and
	 * advances it by 2, so automatic binds ask for 19856, 19858, 19860 and so on.
	 */
	static int nextPort=19856; // try to allocate this
	public long lastReceiveTime = 0; // time of the last receive call
	public long lastPacketTime = 0; // time of the last received packet
	int mode = 0; // 0 - signaling, 1 - audio rtp, 2 - rtcp, 3 - video rtp, 4 - handled by RtspRequestHandler, 5 - udplll, 6 - udptunnel server, 7 udptunnel server RTP, 8 udptunnel server VideoRTP, 9 udptunnel server Other RTP, 10 udptunnel server RTCP, 11 udptunnel server VideoRTCP, 12 udptunnel server OtherRTCP, 13 udptunnel client, 14 other
	long pausedAt = 0;   // if >0 then the socket is paused. the value is the time when pause was set.
	public boolean debug=false;
	long startTime=0;
	/**
	 * Static, so it holds the time of the last reinit by any socket; sendData's "operation not
	 * permitted" handling measures its time windows from it.
	 */
	static long lastReinitTime=0;
	/**
	 * Goes up by one on each reinit call, even a skipped one, and down by one on each successful
	 * sendData. run declares a local errorCount that hides this field inside the loop.
	 */
	long errorCount=0;
	boolean wasIdle=false;
	/**
	 * Set when a send fails with "operation not permitted" and the blocking thresholds are not
	 * reached. While it is nonzero and under 60 s old, run calls reinit; a successful send, a
	 * received packet or reinit clears it.
	 */
	long blockedSince=0;
	boolean reinitializing=false;
	/**
	 * Filled in when the IIC discovery handshake completes; sendData encrypts RTP only when the
	 * destination matches this address and port exactly.
	 */
	public String p2pAddress="";  // p2p path found by discovery
	public int p2pPort=0;  // p2p path found by discovery
	public String stunAddress="";
	public int stunPort=0;
	public int mappedPort=0;
	/**
	 * Grows with each consistent STUN answer; an inconsistent answer sets it to -100. hasValidPath
	 * needs a value above 1.
	 */
	int stunAnswerCount=0;
	public long stunRequestTime=0;
	public String stunAnswers="";
	private int pendingCount=0;
	private int pendingLimit=0;
	long lastSendTime=0;
	int sendScale=1;
	/**
	 * Set when a send targets port 0 and the endpoint's SDP marks audio on port 0; after that,
	 * invalid-target sends fail at once. bind clears it.
	 */
	boolean callHold=false;
	/**
	 * The outgoing packet object is reused across sends. sendAddressCache holds the last address
	 * resolved into it, so context.resolve runs only when the address changes.
	 */
	DatagramPacket sendPacket=null;
	String sendAddressCache="";
	String lastSendAddress="";
	int lastSendPort=0;
	/**
	 * Source of the latest received packet whose port differed from the stored one. sendData
	 * redirects to it when the caller's target is invalid.
	 */
	String peerAddress="";
	int peerPort=0;
	/**
	 * Copy of the last payload over 30 bytes that failed with "operation not permitted"; reinit
	 * sends it once after rebinding.
	 */
	byte [] resendData=null;
	int resendLength=0;
	Endpoint resendSession=null;
	String resendAddress="";
	int resendPort=0;
	
	/**
	 * Reset on every bind; it limits the per-packet receive logging to the first few packets.
	 */
	int packetCount=0;
	String localAddressCache="";
	/**
	 * Used only when context.dropRandomPackets is set: the counter and a random interval decide
	 * which incoming packets are discarded.
	 */
	int skipCounter=0;
	int skipInterval=0;
	
	int connectionState=0; // 0 - new, 1 - disconnected, 2 - connected to server, 3 - connected to peer
    /**
     * Set by a receive exception and cleared once a packet of acceptable length arrives; log adds
     * it as "err" or "ok".
     */
    boolean lastError=false;


	/**
	 * Each constructor calls this; startTime becomes the base for the "since" seconds shown in log
	 * suffixes.
	 */
	private void reset()
	{
		localPort=0;
	    bound=false;
	    closing=false;
	    startTime=PhoneCore.now();
	}  
	
	//-----------------------------------------------------------------------
	public UdpSocketThread(Endpoint s0)
	{
		setName("UDPep");

		session=s0;
		mode=1;
		
		context = s0.core;
			
		reset();

	}
	
	//-----------------------------------------------------------------------
	public UdpSocketThread(SipAccount sg0)
	{
        setName("UDPmain");
        	
		mode=0;

		sipAgent=sg0;

		context = sg0.core;
		
		reset();

	}

	//-----------------------------------------------------------------------
	public UdpSocketThread(PhoneCore pc0)
	{
        setName("UDPmain");
        	
		mode=14;

		context = pc0;
		
		reset();
		
	}	

	//-----------------------------------------------------------------------
	public final void setPaused(boolean value)
	{
		if (value) pausedAt=PhoneCore.now(); 
		else pausedAt=0;
	}

	//-----------------------------------------------------------------------
	final void log(int level, String s)
	{
		if (context==null) return;
	    if (level>1 && level>context.logLevel) return;
		if (debug)
		{
		  if (level<2 && context.logLevel<=5) context.log(level,s, true);
		  else context.log(level,s+" [udp localport: "+PhoneCore.intToStr(localPort)+" since: "+PhoneCore.longToStr((PhoneCore.now()-startTime)/1000L)+(lastError?" err":" ok")+"]", true);
		}else
		{
		  if (level<2 && context.logLevel<=5) context.log(level,s, false);
		  else context.log(level,s+" [udp localport: "+PhoneCore.intToStr(localPort)+" since: "+PhoneCore.longToStr((PhoneCore.now()-startTime)/1000L)+(lastError?" err":" ok")+"]", false);
		}
	}

	//-----------------------------------------------------------------------
	public final void shutdown()
	{		
		try
		{
            closing = true;
			pausedAt=PhoneCore.now();
			
			closeSocket();
			socket=null;
			closed=true;
		}catch(Throwable e) {}
	}

	//-----------------------------------------------------------------------
	private void closeSocket()
	{		
		try
		{
			if (bound)
			{
                if (connected && socket!=null)
                {
                    try{
                        connected=false;
                    } catch (Throwable e) { context.logException(5, "udp disconnect final", e); 	}
				}
				bound=false;
			}
			
			try
			{
				if (socket!=null) socket.close();
			} catch (Throwable e) {}
			
			socket=null;
		}catch(Throwable e) {}
	}
	
	//-----------------------------------------------------------------------
	private void reinit()
	{		
		try
		{
			lastReinitTime=PhoneCore.now();
			
			// errorCount is counted before the skip check, so skipped calls still count toward the
			// sendData thresholds.
			errorCount++;
			
			if (closing || closed || !bound || localPort<10 || pausedAt!=0)
			{
				blockedSince=0;
				if (context.verboseLevel>=8) log(8,"EVENT,reinit skipped");
				return;
			}

			log(5,"EVENT,reinit, close");
			// wasIdle takes the negation of context.isOffline() at this moment; sendData reads it
			// later when deciding whether to block sends.
			wasIdle=!context.isOffline();
			
			reinitializing=true;
			closeSocket();
			blockedSince=0;

			log(5,"EVENT,reinit, init");

		    context.checkNetwork(false);
            localPort=0;

			// localPort was just set to 0, so bind draws a new port from nextPort instead of
			// reopening the old one. If bind fails, localPort stays at or below 0 and falls back
			// to requestedPort, which bind set to the port it tried first.
			bind(localPort);
			if (mode==0 && localPort>9) context.signalingPort=localPort;
			if (localPort<=0) localPort = requestedPort;

			log(5,"EVENT,reinit, done");
			
			if (resendLength>0)
			{
				log(5,"EVENT,udp resend last msg");
				// resendLength is cleared before the call, so a second failure inside sendData can
				// store the payload again and the same data is not replayed in a loop.
				int temp=resendLength;
				resendLength=0;
				sendData(resendAddress, resendPort, resendData, temp, resendSession);
			}
			
		} catch (Throwable e) {}
        reinitializing=false;
	}

	//-----------------------------------------------------------------------
	public final int bind(int port0)
	{
		try
		{
			log(5, "EVENT,udp init");

			// These per-session values are cleared on every call, including the unpause path, so a
			// reused socket starts without an old p2p path, hold state or packet count.
			p2pAddress="";
			p2pPort=0;
			callHold=false;
			packetCount=0;
			
			if (localPort>0 && bound && !closing) // unpause will maintain socket
			{
				log(3,"EVENT,udp unpausing on port "+PhoneCore.intToStr(localPort));
				setPaused(false);
				return localPort;
			}
			// A port of 0 or less means automatic: the shared nextPort is used and advanced by
			// two.
			if (port0<=0)
			{
				port0 = nextPort; 
				nextPort = nextPort+2; 
			}
			requestedPort = port0;
			int port=port0;

			int tries=60;
			int retries=0;
			int errorpoint=5;

			// If closing is set, the try body does nothing and the break after it ends the loop,
			// so bind then returns -1.
			for (int a=0; a<tries; a++)
			{							
				try
				{                        
					retries++;
	
					if (!closing)
					{
						// Ports above 65530 wrap down by 60000. If the port is still out of range
						// or below 20, a random port between 1000 and 50000 is chosen.
						if (a>0) port += 2;
						if (a>40) port+=100;
						if (a>50) port += 1000;

						if (port>65530) port = port-60000;


						if (port>65530 || port<20) port = context.random(1000,50000);						
							
						log(3,"EVENT,udp bind to port "+PhoneCore.intToStr(port)+" ("+getMediaType()+")");
						errorpoint=6;
		
                        
						// An InetSocketAddress with only a port binds on the wildcard address.
						InetSocketAddress invalLocalAddres = new InetSocketAddress(port);
						socket = new DatagramSocket(invalLocalAddres);
                        errorpoint=7;
                        
                        // connectAttempted is set before the connect call, so a failed connect is
                        // not tried again on later binds. A connected DatagramSocket accepts
                        // datagrams only from that remote, and sends only to it.
                        if (connectEnabled && !connectAttempted && remotePort>0){
                            try
                            {
                                connectAttempted=true;
        
                                errorpoint=8;
                               
                                socket.connect(InetAddress.getByName(remoteAddress), remotePort);
                                log(5, "EVENT, udp connected on init to "+remoteAddress+":"+PhoneCore.intToStr(remotePort));
                                // After connect, the socket's local address is the interface that
                                // routes to the remote. It is taken as the device address only if
                                // it is longer than 3 characters, does not start with '0', is not
                                // loopback and passes isValidAddress. Attempts are capped by
                                // maxAddressChecks, and none are made once an address has been
                                // found.
                                if (localAddressTries<context.maxAddressChecks && context.detectedLocalAddress.length()<3 && mode!=4 && localPort!=PhoneCore.reservedPort)
                                {
                                    try
                                    {
                                    	localAddressTries++;
                                    	if (localAddressCache.length()<=0 || localAddressTries>1 || !context.isValidAddress(localAddressCache)) localAddressCache = context.localAddressToString(socket.getLocalAddress());                         
                                        if (localAddressCache.length()>3 && localAddressCache.charAt(0)!='0' && !localAddressCache.equals("127.0.0.1")  && context.isValidAddress(localAddressCache))
                                        {
                                        	context.detectedLocalAddress = localAddressCache;
                                        	context.localAddress = context.detectedLocalAddress;
                                            context.onLocalAddress(localAddressCache);
                                            log(3,"EVENT,udplocaladdress(1) is "+context.detectedLocalAddress);
                                        }
                                    } catch (Throwable e) {}
                                }
                                connected=true;
                            } catch (Throwable e) { context.logException(3, "udp set connected", e); }
                        }
    
	                    localPort=port;
						errorpoint=9;
		
	                    if (localPort<=0) localPort=10000;
                        bound=true;

                        try
                        {
                            // A trafficClass of 1 is replaced by 0x10 before use. The class is
                            // applied only to the media and tunnel modes listed; a failure is
                            // logged and does not stop the bind.
                            if (context.trafficClass==1) context.trafficClass=0x10;
                            if (context.trafficClass>=2 && (mode==1 || mode==3 || mode==6 || mode==7 || mode==8 || mode==9 || mode==13 || mode==1 || mode==1 || mode==1 || mode==1 || mode==1 || mode==1))
                                socket.setTrafficClass(context.trafficClass); 
                        } catch (Throwable e) { context.logException(5, "udp set parameters", e) ;}

                        // Timeout and buffer sizes are best effort. With socketTimeout above 0,
                        // receive in run throws on timeout, and the loop logs that as a timeout.
                        try
                        {
                        	if (context.socketTimeout>0) socket.setSoTimeout(context.socketTimeout);
                            socket.setReceiveBufferSize(context.receiveBufferSize());
                        	socket.setSendBufferSize(context.sendBufferSize());
                        } catch (Throwable e) { context.logException(5, "udp set timeout", e) ;}
	                    	
	                    // start() is skipped during reinit because the thread is already running;
	                    // starting a Thread twice throws IllegalThreadStateException.
	                    if (localPort>0) 
	                    {
							errorpoint=10;
	                    	setPaused(false);
	                        if (!reinitializing) start();
	                    }
	                    return localPort;
					}
				}
				catch (Throwable e) 
				{ //delayed retry in case of port is in use or unavailable etc
					// Signaling bind failures are logged at level 3. For other modes, an "address
					// already in use" message is only a warning at level 5, since another port is
					// tried next.
					if (mode==0) context.logException(3, "udp signaling bind", e);
					else
					{
						String s = e.getMessage(); if (s==null) s="";
						if (s.indexOf("ddress already in us")>=0) log(5, "WARNING, udp port already used");
						else context.logException(5, "udp bind", e);
					}

					try
					{
	                    if (socket!=null) 
	                    {
							try
							{
	                            socket.close();
							}catch (Throwable c) {}
	                    	socket=null;
	                    }
					}catch (Throwable c) {}
	                
					// A failed socket is closed before the next attempt. After 20 failed attempts
					// each retry sleeps briefly, and the 40th waits an extra 200 ms.
					try
					{
	                    if (closing) break;
	                    if (retries>20) 
	                    {
	                    	sleep(0,1);
	                    	if (retries==40) sleep(200);
	                    }
					}catch (Throwable d) { context.logException(3, "udp init sleep", d); }
					continue;
				}
				break;
			}

			// Reached only after every attempt failed or closing stopped the loop.
			PhoneCore.bindRetryInterval = 60000;
		
			if (context!=null && !context.terminated) log(0, "ERROR,udp cannot bind on "+PhoneCore.intToStr(port0)+" ("+PhoneCore.intToStr(errorpoint)+")");
			return -1; 
		}catch (Throwable e) { return -1; }
	}


	//-----------------------------------------------------------------------
	public final int bindStrict(int port0)
	{
		try
		{
			if (localPort>0 && bound && !closing) // unpause will maintain socket
			{
				log(3,"EVENT,udp unpausing strict on port "+PhoneCore.intToStr(localPort));
				setPaused(false);
				return localPort;
			}
			if (port0<=0) return port0;
			requestedPort = port0;

			int tries=2;
			int retries=0;
			int errorpoint=4;

			// retries is incremented at the top of each pass, so this test lets only the first
			// pass run even though tries is 2.
			for (int a=0; a<tries && retries<=0; a++)
			{							
				try
				{                        
					retries++;
	
					if (!closing)
					{
						int port=port0;
							
						log(3,"EVENT,udp strict bind to port "+PhoneCore.intToStr(port)+" ("+PhoneCore.intToStr(a)+")");
						errorpoint=5;
		
                        // DatagramSocket(port) binds the wildcard address. The remote is resolved
                        // through context.resolve here, unlike the getByName call in bind.
                        socket = new DatagramSocket(port);                     
                        
                        errorpoint=6;
                        
                        if (connectEnabled && !connectAttempted && remotePort>0){
                            try
                            {
                                connectAttempted=true;
        
                                errorpoint=7;
                               
                                socket.connect(context.resolve(remoteAddress), remotePort);
                                log(5, "EVENT, udp connected on initb to "+remoteAddress+":"+PhoneCore.intToStr(remotePort));
                                if (localAddressTries<context.maxAddressChecks && context.detectedLocalAddress.length()<3 && mode!=4 && localPort!=PhoneCore.reservedPort)
                                {
                                    try
                                    {
                                    	localAddressTries++;
                                    	if (localAddressCache.length()<=0 || localAddressTries>2 || !context.isValidAddress(localAddressCache)) localAddressCache = context.localAddressToString(socket.getLocalAddress());                         
                                        if (localAddressCache.length()>3 && localAddressCache.charAt(0)!='0' && !localAddressCache.equals("127.0.0.1")  && context.isValidAddress(localAddressCache))
                                        {
                                        	context.detectedLocalAddress = localAddressCache;
                                        	context.localAddress = context.detectedLocalAddress;
                                            context.onLocalAddress(localAddressCache);
                                            log(3,"EVENT,udplocaladdress(7) is "+context.detectedLocalAddress);
                                        }
                                    } catch (Throwable e) {}
                                }
                                connected=true;
                            } catch (Throwable e) { context.logException(3, "udp set connectedb", e); }
                        }
    
                        try
                        {
                            if (context.socketTimeout>0) socket.setSoTimeout(context.socketTimeout);
                        } catch (Throwable e) { context.logException(5, "udp set timeout", e) ;}
	                    	
	                    // bound is set only after the socket exists, so a failure before this
	                    // point leaves the object unbound for the next send to retry.
	                    localPort=port;
	                    bound=true;
	                    
	                    if (localPort>0) 
	                    {
							errorpoint=8;	
	                    	setPaused(false);
	                        start();
	                    }
	                    return localPort;
					}
				}
				catch (Throwable e) 
				{ 
					context.logError(3,"udp strict bind ("+PhoneCore.intToStr(errorpoint)+")", e);
					continue;
				} 
				break;
			}

            log(0, "ERROR,udp cannot strict bind on "+PhoneCore.intToStr(port0));
			return 0;			     // error
		}catch (Throwable e) { return 0; }
	}
	
	//-----------------------------------------------------------------------
    public final boolean hasValidPath() 
    {
    	if (stunAnswerCount>1 && stunPort>7 && mappedPort==localPort && stunAddress.length()>0 && PhoneCore.now()-lastSendTime<59000
    		) return true;
    	
    	if ( context.tunnelEnabled && context.tunnel!=null && context.stunPublicPort>6)
    	{
    		return true;
    	}
    	
    	return false;
    }

	//-----------------------------------------------------------------------
	public final boolean send(String address,int port,String s)
	{
		try
		{
			if (this.closed) return false;
			
			if (socket==null || !bound) bind(localPort);

			byte [] data = PhoneCore.toBytes(s);

			return sendData(address, port, data, data.length, null);
		}catch (Throwable e) 
		{ 
			context.logError(2, "udp send buff1 "+address+":"+PhoneCore.intToStr(port), e); 
			
		    context.lastSendErrorTime = PhoneCore.now();
			if (context.sendErrorState==1) context.sendErrorState=2;

		    context.checkNetwork(false);
		} 
		return false;	
	}	

	//-----------------------------------------------------------------------
	public final boolean sendData(String address,int port,byte [] data, int dataLength,Endpoint ep)
	{
		int step=0;
		
		try
		{
			step=1;
			
			if (this.closed) return false; // already closed
			
			// The endpoint passed in becomes the session, so later p2p encryption, decryption and
			// receive dispatch use it.
			if (ep!=null && this.session!=ep) this.session=ep;
			
			// A target is invalid when the address is null or shorter than 2 characters, or the
			// port is below 2 or above 70000. Such a send either fails or is redirected to the
			// last peer seen by run.
			if (address==null || port<2 || port>70000 || address.length()<2)
			{
				step=4;
				if (callHold)
				{
					return false;
				}
				// A port of 0 with "audio 0 RTP" in the SDP is read as call hold; callHold is set
				// so later sends fail without logging.
				if (port==0 && ep!=null && ep.callInfo.sdp.indexOf("audio 0 RTP")>0)
				{
					callHold=true;
					log(5,"EVENT,no RTP send because remote port is set to 0 -call hold");
					return false;
				}
				// No peer has been heard from yet, so there is nothing to redirect to. Both paths
				// return false; the error is logged only when there is no session or its callState
				// is 12 to 14.
				if (peerPort<=0)
				{
					if (address==null) {log(2,"ERROR,null udp send address"); return false;}
					if (session==null || (session!=null && session.callState>=12 && session.callState<15))
					{
						if (ep!=null && ep.callInfo!=null) log(2,"ERROR,invalid udp send address "+address+":"+PhoneCore.intToStr(port)+" "+ep.callInfo.description);
						else log(2,"ERROR,invalid udp send address "+address+":"+PhoneCore.intToStr(port));
						return false;
					}
					return false; 
				}
				// Redirects to the last sender. For example, a target port of 1 after packets
				// arrived from port 40000 sends to port 40000 at peerAddress.
				if (context.verboseLevel>=5) log(5, "WARNING, udp target not set ("+address+":"+PhoneCore.intToStr(port)+"). correcting to recv "+peerAddress+":"+PhoneCore.intToStr(peerPort));
				port=peerPort;
				address=peerAddress;
			}
			
			if (context.logLevel>=9) log(9,"EVENT, udp send to "+address+":"+PhoneCore.intToStr(port)+" "+PhoneCore.intToStr(dataLength)+" bytes");
			
			int encryptedLength=0;

			// p2p encryption applies only to RTP bound for the exact discovered p2p address and
			// port on a session socket, other than the api socket. encryptP2p writes into
			// session.p2pBuffer and returns a length; 0 or less means this path is not used.
			if (PhoneCore.p2pEncryption>0 && port>9 && session!=null && port==p2pPort && address.equals(p2pAddress) && p2pAddress.length()>0 && PhoneCore.isRtp(data,dataLength) && this!=context.apiSocket)
			{
				step=60011;
				
				encryptedLength=session.encryptP2p(data,dataLength);
			}

			// With the tunnel enabled, modes 0 to 4 send through the tunnel instead of this
			// socket. lastSendTime is still updated so keepalive timing stays correct.
			if (encryptedLength<=0 && context.tunnelEnabled && context.tunnel!=null && mode<=4 && this!=context.apiSocket)
			{
				step=60012;
				
				lastSendTime=PhoneCore.now();
				 
				return context.tunnel.send(15, data, dataLength); 
			}

			// The socket binds lazily; if that fails, nothing is sent.
			if (socket==null || !bound) 
			{
				step=2;
				bind(localPort);
			}
			if (!bound)
			{
				return false;	
			}

			step=3;
			
			// A connected socket cannot send to another destination, so it is closed and replaced
			// by an unconnected socket on the same local port. run's next receive fails on the
			// closed socket and then continues on the new one.
			if (connected && (port!=remotePort || !remoteAddress.equals(address)))
			{
				try
				{
					step=5;

					connected = false;
					socket.close();
					socket = null;
					socket = new DatagramSocket(localPort);
				}
				catch(Throwable disc) { context.logException(5, "udp disconnect on send", disc); }
			}
			// connectOnSend connects to the first destination only once; a failure is logged and
			// the send goes on unconnected.
			if (connectOnSend && !connected && !connectAttempted)
			{
				try
				{
					connectAttempted=true;
					step=6;

					socket.connect(context.resolve(address), port);
					log(5, "EVENT, udp connected on send to "+address+":"+PhoneCore.intToStr(port));
					connected=true;
				}catch(Throwable c) { context.logException(3, "udp set connected on send", c); }
			}

			// run's keepalive sends to lastSendAddress and lastSendPort, so these follow the
			// newest destination.
			if (lastSendPort!=port || !lastSendAddress.equals(address))
			{
				lastSendPort=port;
				lastSendAddress=address;
			}			
			if (encryptedLength>0)
			{
				step=6009;
				// The p2p branch sends the encrypted bytes from session.p2pBuffer, not the
				// caller's array.
				if (sendPacket==null)
				{
					sendPacket = new DatagramPacket(session.p2pBuffer,encryptedLength, context.resolve(address), port); 
				} 
				else 
				{ 	
					if (!sendAddressCache.equals(address))
					{
						sendAddressCache=address;
						sendPacket.setAddress(context.resolve(address));
					}
					sendPacket.setPort(port); 
					sendPacket.setData(session.p2pBuffer,0,encryptedLength);
					sendPacket.setLength(encryptedLength);
				}

				step=60010;
				socket.send(sendPacket); 
				lastSendTime=PhoneCore.now();
			}
			else if (context.encryptionEnabled && context.encryptionKey!=null && context.encryptionKey.length>8 && dataLength>0 && !context.isEncryptedPacket(data,dataLength) && this!=context.apiSocket 
					||   context.addressEncryption>0 && context.encryptionKey!=null && context.encryptionKey.length>8 && dataLength>0 && PhoneCore.encryptedAddress.length()>0 && PhoneCore.encryptedAddress.equals(address) && !context.isEncryptedPacket(data,dataLength) && this!=context.apiSocket
					)
			{
				// Encrypts when global encryption is on, or when address encryption is on and the
				// target equals PhoneCore.encryptedAddress. Either way the key must be longer than
				// 8 bytes, and packets already recognised as encrypted and api socket traffic are
				// left alone.
				step=777;

				// The new buffer leaves 128 bytes beyond the input for encryptPacket's output;
				// encryptPacket returns the length to send.
				if (sendBuffer==null || sendBufferLength<dataLength+128) 
				{
					sendBuffer = new byte[dataLength+128];
					sendBufferLength = dataLength+100;
				}
				
				dataLength = context.encryptPacket(data,dataLength,sendBuffer);
				    
				if (sendPacket==null)
				{
					sendPacket = new DatagramPacket(sendBuffer,dataLength, context.resolve(address), port); 
				} 
				else 
				{ 	
					if (!sendAddressCache.equals(address)) 
					{
						sendAddressCache=address;
						sendPacket.setAddress(context.resolve(address));
					}		
					sendPacket.setPort(port); 
					sendPacket.setData(sendBuffer,0,dataLength); 
					sendPacket.setLength(dataLength);
				}

				step=8;
				socket.send(sendPacket);   
				lastSendTime=PhoneCore.now();
			}
			else if (PhoneCore.encodingEnabled && !context.tunnelEnabled && dataLength>0 && !context.isUnencodedPacket(data,dataLength) && this!=context.apiSocket   &&  !(data[0]=='D' && data[1]=='a' && data[2]=='6' && data[3]=='A')
					&&   !((data[0]=='.' || data[0]==context.headerMarker) && data[2]==(data[1]^context.headerKey1) && data[3]==(data[1]^context.headerKey2) && data[4]==(data[1]^context.headerKey3) && data[5]==(data[1]^context.headerKey4))
					
				)
			{
				// Encodes only when encoding is on and the tunnel is off, and not for the api
				// socket. Packets that isUnencodedPacket flags, or whose first bytes match either
				// of two fixed checks, are sent as they are.
				step=7;

				if (sendBuffer==null || sendBufferLength<dataLength+128) 
				{
					sendBuffer = new byte[dataLength+128];
					sendBufferLength = dataLength+100;
				}
				
				dataLength = context.encodePacket(sendBuffer,0,data,dataLength,true);
				    
				if (sendPacket==null)
				{
					sendPacket = new DatagramPacket(sendBuffer,dataLength, context.resolve(address), port); 
				} 
				else 
				{ 	
					if (!sendAddressCache.equals(address)) 
					{
						sendAddressCache=address;
						sendPacket.setAddress(context.resolve(address));
					}		
					sendPacket.setPort(port); 
					sendPacket.setData(sendBuffer,0,dataLength); 
					sendPacket.setLength(dataLength);
				}

				step=8;
				socket.send(sendPacket);   
				lastSendTime=PhoneCore.now();
			}
			else 
			{ 
				// The plain branch points the reused packet at the caller's array, so that array
				// is read during socket.send.
				step=9;

				if (sendPacket==null)
				{
					sendPacket = new DatagramPacket(data,dataLength, context.resolve(address), port); 
				} 
				else 
				{ 	
					if (!sendAddressCache.equals(address))
					{
						sendAddressCache=address;
						sendPacket.setAddress(context.resolve(address));
					}
					sendPacket.setPort(port); 
					sendPacket.setData(data,0,dataLength);
					sendPacket.setLength(dataLength);
				}
				
				step=10;
				socket.send(sendPacket);   
				lastSendTime=PhoneCore.now();
			} 
			
			step=10101;
			
			// For audio and video RTP, the same packet is sent duplicateSends extra times. This is
			// skipped during the 60 s after duplicateSendsSince, unless that value is 0 or lies in
			// the future.
			if ( context.duplicateSends>0 && (mode==1 || mode==3) && (context.duplicateSendsSince==0 || PhoneCore.now()-context.duplicateSendsSince>60000 || PhoneCore.now()-context.duplicateSendsSince<0) && this!=context.apiSocket)
			{
				step=11;
				for (int a=0; a<context.duplicateSends; a++) socket.send(sendPacket);
			}	
			
			step=10102;
			
			// The same local address detection as in bind runs after a successful send, until an
			// address is found or maxAddressChecks is reached. The media relay mode and the
			// reserved port never publish one.
			if (localAddressTries<context.maxAddressChecks && context.detectedLocalAddress.length()<3 && this!=context.apiSocket)
			{
				try
				{
					localAddressTries++;
					if (localAddressCache.length()<=0 || localAddressTries>2 || !context.isValidAddress(localAddressCache)) localAddressCache = context.localAddressToString(socket.getLocalAddress());                        
					if (localAddressCache.length()>3 && localAddressCache.charAt(0)!='0' && !localAddressCache.equals("127.0.0.1") && context.isValidAddress(localAddressCache))
					{
	                    if (mode!=4 && localPort!=PhoneCore.reservedPort)
	                    {
	                    	context.detectedLocalAddress = localAddressCache;
	                    	context.localAddress = context.detectedLocalAddress;
	                        context.onLocalAddress(localAddressCache);
	                        
	                        log(3,"EVENT,udplocaladdress(2) is "+context.detectedLocalAddress);
	                    }
					}
				} catch (Throwable f) {}
			}
			
			// A successful send lowers errorCount by one and clears both this socket's blocked
			// state and the global sendBlocked flag.
			if (errorCount>0) errorCount--;
			blockedSince=0;
			
			PhoneCore.sendBlocked=false;
			
	        return true;
	          
		} catch (Throwable e) 
		{
			// While the app state is 2 and the context is offline, send failures are logged only
			// as events.
			String s = ""; if (e.getMessage()!=null) s=e.getMessage();
			if (context.getAppState()==2 && context.isOffline())
			{
				context.log(5,"EVENT,(ctch) udp cannot send in idle ("+PhoneCore.intToStr(step)+") "+address+":"+PhoneCore.intToStr(port)+" "+s, false);
			}else{
				context.logError(5,"udp send buff5 ("+PhoneCore.intToStr(step)+") "+address+":"+PhoneCore.intToStr(port), e); 
			}
			
			if (context.sendErrorState==1) context.sendErrorState=2;
		    context.lastSendErrorTime = PhoneCore.now();
			
			// The detailed handling below runs at most once every 2 s across the whole context,
			// since lastSendErrorLogTime lives there.
			if (context.lastSendErrorLogTime==0 || PhoneCore.now()-context.lastSendErrorLogTime>2000)
			{
				context.logError(2, "udp send buff "+address+":"+PhoneCore.intToStr(port), e);

				long prevSendErrorLogTime=context.lastSendErrorLogTime;
				context.lastSendErrorLogTime=PhoneCore.now();
				// This branch runs only when the message contains "peration not permitte" after
				// its first character, and no block is pending.
				if (blockedSince==0 && s.indexOf("peration not permitte")>0)
				{
					context.sendNotPermittedTime=PhoneCore.now();
					
					if (context.getAppState()!=2 || !context.isOffline())
					{				
						// Sends are blocked only after a reinit within the last hour, with
						// errorCount of at least 1 and wasIdle or offline. It also needs
						// errorCount of at least 5 or a reinit within 10 min, and at least 3 or
						// within 1 min. For example, errorCount 3 with a reinit 5 min ago blocks;
						// errorCount 2 at 5 min does not, and goes to the else branch instead.
						if (lastReinitTime!=0 && errorCount>=1 && (wasIdle || context.isOffline()) && PhoneCore.now()-lastReinitTime<=60*60*1000 && (errorCount>=5 || PhoneCore.now()-lastReinitTime<=10*60*1000) && (errorCount>=3 || PhoneCore.now()-lastReinitTime<=60*1000))
						{
							if (!PhoneCore.sendBlocked && context.apiLevel>=26 && context.getAppState()!=2 && !context.restrictedMode)
							{
								PhoneCore.sendBlocked=true;
							}
						}
						else
						{
							// Only payloads over 30 bytes are kept for resending. blockedSince
							// then makes run call reinit within the next minute.
							if (dataLength>30)
							{
								resendData = new byte[dataLength+128];
								System.arraycopy(data,0,resendData,0,dataLength);
								resendLength=dataLength;
								resendSession=session;
								resendAddress=address;
								resendPort=port;
							}

							blockedSince=PhoneCore.now();
						}
					}
				} 
				else if (s.indexOf("cess deni")>0) 
				{
					// An "access denied" failure only sets a flag on the context.
					context.accessDenied=true;
	        	}
				else if ((prevSendErrorLogTime==0 || PhoneCore.now()-prevSendErrorLogTime>30000) && s.indexOf("etwork is unreachable")>0) 
	        	{
					// The no-network message is logged when the previous throttled log was over 30
					// s ago, and noNetwork is raised to 1 if it was not set.
					log(1, "ERROR,No network connection");
	        		if (context.noNetwork<=0) context.noNetwork=1;
	        	}

			    context.checkNetwork(false);
			}
		} 
		return false;	
	}
	
	//-----------------------------------------------------------------------
	final String getLocalAddressString()
	{
		try
		{
			if (localAddressCache.length()>0 && context.isValidAddress(localAddressCache)) return localAddressCache;
			
			if (socket!=null)
			{
				String addr = context.localAddressToString(socket.getLocalAddress());
    			if (context.isValidAddress(addr)) return addr;
    		}
		} catch (Throwable e) {}
		return context.getLocalAddress(true);
	}
	
	//-----------------------------------------------------------------------
	@Override
	public final void run()
	{
		int step=0;
		int errpoint=0;
	    
		try
		{			
			step=1;
			
			// shutdown may already have run before the thread starts; in that case nothing is
			// registered or reported.
			if (closing) return;

			context.registerThread("TUDP");
			
			startTime=PhoneCore.now();
			
			// Non-media sockets report a server connection as soon as the thread starts; media
			// sockets wait for RTP.
			if (mode!=1 && mode!=3)
			{
			  connectionState=2;
		      context.onServerConnected("udp111");
		    }

			ThreadSetup.apply();

			step=2;
			
			// decodedBuffer holds the decrypted or decoded form of each datagram and is what the
			// handlers receive.
			byte buffer[] = new byte[3800];		
			byte decodedBuffer[] = new byte[3800];		
			final DatagramPacket packet = new DatagramPacket(buffer,3700);
			boolean pauseSocket=false;

			step=3;

			// This local hides the field. Set to 1 by an exception, it makes the next received
			// packet log a "resumed after error" line.
			int errorCount=0;
			lastError=false;
			
			while (!closing) 
			{			
				try
				{
                   	if (this.closed) break;
					// An unbound socket waits 1 s and then tries the originally requested port
					// again.
					if (!bound) 
					{
						step=4;
						PhoneCore.sleepMillis(1000);
						bind(requestedPort);
						continue;
					}

                   	// A blocked send younger than 60 s triggers a rebind here, on the receive
                   	// thread.
                   	if (blockedSince!=0 && PhoneCore.now()-blockedSince<60000) reinit();

                   	// keepalive when nothing was sent or received for a while
                   	keepalive:
                   	if (             (lastSendTime!=0 && !context.tunnelEnabled && context.tunnel==null && context.keepaliveInterval(0)>0 && lastSendPort>6 && stunAnswerCount>1 && stunPort>7)
                         && (      
                                  PhoneCore.now()-lastSendTime > context.keepaliveInterval(0)*2
                               || (PhoneCore.now()-lastSendTime > context.keepaliveInterval(0) && PhoneCore.now()-lastPacketTime > context.keepaliveInterval(0) )
                             )
                       )
					{
                   		// A keepalive is considered only after something has been sent, with the
                   		// tunnel off, a positive keepalive interval, a known destination port
                   		// above 6 and at least two STUN answers. With an interval of 20000 ms, it
                   		// fires after 45 s without sending, or after 25 s without sending and
                   		// without receiving. It does not fire at 25 s without sending if a packet
                   		// arrived 5 s ago.
                   		if (context.connectionType<=2) 
                   		{
                   			PhoneCore.refreshNetwork();
                   			if (context.isOffline()) break keepalive;
                   		}

						step=5;
						// lastSendTime is set before the send, so a failing keepalive is not
						// retried on every pass.
						lastSendTime=PhoneCore.now();
                    	byte [] keepaliveData = PhoneCore.toBytes("\r\n\r\n");
                   		socket.send(new DatagramPacket(keepaliveData,keepaliveData.length,InetAddress.getByName(lastSendAddress),lastSendPort));
                   	}

                   	// On the first pass after a pause, run reports a disconnect once.
                   	if (pausedAt!=0)
                    {
						step=6;
                        if (!pauseSocket)
                        {
                        	step=7;
                            pauseSocket=true;
							if (connectionState!=1)
							{
								connectionState=1;
								context.onDisconnected("udp11");
							}
                        }
                        // For the first 35 s of a pause, receive still runs so that queued packets
                        // are drained and dropped. After that, or if the clock went backwards, the
                        // loop only sleeps 100 ms per pass.
                        if (PhoneCore.now()-pausedAt>35000 || PhoneCore.now()-pausedAt<0) 
                        {
                        	PhoneCore.sleepMillis(100);  // paused, so do not receive
                        	continue;
                        }
                    }
                    else if (pauseSocket)
                    {
                    	// When the pause ends, a server connection is reported, unless the state
                    	// is already connected to server or still new.
                    	step=8;
                    	pauseSocket=false;
						if (connectionState!=2 && connectionState!=0)
						{
							connectionState=2;
							context.onServerConnected("udp12");
						}
                    }

                   	step=9;
                    // receive shrinks the packet's length to the size of each datagram, and the
                    // p2p replies swap in their own byte arrays. Resetting both restores the
                    // 3600-byte capacity in buffer.
                    packet.setData(buffer,0,3600);		// will be re-set at every run
                    packet.setLength(3600);		// will be re-set at every run
					lastReceiveTime=PhoneCore.now();
					
                	step=10;
                	// Blocks until a datagram arrives or the socket timeout expires; a timeout
                	// goes to the catch block below.
                	socket.receive(packet);

                	step=11;
                    if (context.logLevel>5 && mode==0 && packet.getLength()>0)
                    {
                		log(6, "EVENT,signaling packet received "+PhoneCore.intToStr(packet.getLength()));
                    }

                    // Packets that arrive while paused are dropped. Audio packets over 11 bytes
                    // still advance context.recordCount when it is already above 0.
                    if (pausedAt!=0)
                    {
                    	step=12;
						if (context.logLevel>=6) log(6,"EVENT,skipping incoming packet on pause");

						if (mode==1 && context.recordCount>0 && packet.getLength()>11) context.recordCount++;

                		continue;
                    }
                    
					// Drops one packet in every skipInterval, with the interval drawn from 2 to
					// 20. For example, with an interval of 5, the fifth packet counted is dropped
					// and a new interval is drawn.
					if (context.dropRandomPackets)
					{
						step=13;
	                    
						skipCounter++;
						
                        if (skipInterval<=0) skipInterval=context.random(2,20);

                        if ((skipCounter % skipInterval)==0) 
                        {
                            skipInterval=context.random(2,20);		
							continue;
						}
					}

                    // Empty datagrams are skipped after a short sleep. The sleep is longer in
                    // power saving and shorter with fast polling.
                    if (packet.getLength()<=0) 
                    {  
                    	step=14;
                        if (context.logLevel>5) log(5,"WARNING,emtpy udp packet received");
    					if (context.isPowerSaving())
    					{
    						if (context.fastPolling) sleep(70);
    						else sleep(150);
    					}else
    					{
    						if (context.fastPolling) sleep(0,1);
    						else sleep(5);
    					}
                        continue; // do not show receive info in case of 0 packets
                    }
                	packetCount++;
                	lastPacketTime=PhoneCore.now();

                    context.bytesReceived+=packet.getLength();

                    if (blockedSince!=0) blockedSince=0;

                    // Logs the first 4 packets at logLevel 4, the first 9 at 5 or more, and every
                    // packet at 9 or more.
                    if ((context.logLevel>3 && packetCount<5) || (context.logLevel>=5 && packetCount<10) || context.logLevel>=9)
                    {
                    	errorCount=0;
                    	step=15;
                    	if(packetCount==1) log(5,"EVENT,first udp packet received to "+getMediaType()+" port "+PhoneCore.intToStr(localPort)+" from "+context.addressToString(packet.getAddress())+":"+PhoneCore.intToStr(packet.getPort())+". length is "+PhoneCore.intToStr(packet.getLength()));
                    	else log(5,"EVENT,udp packet "+PhoneCore.intToStr(packetCount)+" received to "+getMediaType()+" port "+PhoneCore.intToStr(localPort)+" from "+context.addressToString(packet.getAddress())+":"+PhoneCore.intToStr(packet.getPort())+". length is "+PhoneCore.intToStr(packet.getLength()));
                    }
                    else if (errorCount!=0 && context.logLevel>3)
                    {
                    	errorCount=0;
                    	log(5,"EVENT,udp resumed after error "+PhoneCore.intToStr(packetCount)+" received to "+getMediaType()+" port "+PhoneCore.intToStr(localPort)+" from "+context.addressToString(packet.getAddress())+":"+PhoneCore.intToStr(packet.getPort())+". length is "+PhoneCore.intToStr(packet.getLength()));
                    }

                    // Datagrams over 2550 bytes are dropped before decoding.
                    if (packet.getLength()>2550)
                    {
                    	log(5,"WARNING, incoming packet length is too big "+PhoneCore.intToStr(packet.getLength()));
                    	continue;
                    }

                    lastError=false;

                    // Records the socket's local address once, for use elsewhere when tracking is
                    // on.
                    if (PhoneCore.trackLocalAddress && context.socketLocalAddress.length()<=0) 
                    {
                    	try {
                    		if (localAddressCache.length()<=0 || !context.isValidAddress(localAddressCache)) localAddressCache = context.localAddressToString(socket.getLocalAddress());
                        	if (context.isValidAddress(localAddressCache)) context.socketLocalAddress = localAddressCache;
                        } catch (Throwable f) {}
                    }

                    // Receive-side detection sets only detectedLocalAddress and notifies the
                    // context; context.localAddress is left unchanged here.
                    if (localAddressTries<context.maxAddressChecks && context.detectedLocalAddress.length()<3)
                    {
                    	try
                    	{
	                        localAddressTries++;
	                       	if (localAddressCache.length()<=0 || localAddressTries>3 || !context.isValidAddress(localAddressCache)) 
	                        {
	                        	try {localAddressCache = context.localAddressToString(socket.getLocalAddress());} catch (Throwable f) {}
	                        }
	                        if (localAddressCache.length()>3 && localAddressCache.charAt(0)!='0' && !localAddressCache.equals("127.0.0.1")  && context.isValidAddress(localAddressCache))
	                        {
	                            if (mode!=4 && localPort!=PhoneCore.reservedPort)
	                            {
	                            	context.detectedLocalAddress = localAddressCache;
	                                context.onLocalAddress(localAddressCache);
	                                log(3,"EVENT,udplocaladdress(3) is "+context.detectedLocalAddress);
	                            }
                    		}
                    	} catch (Throwable f) {}
                    }

                    step=17;
                    int decodedLength;

                    // Only the first matching rule decodes a packet. In order: p2p decryption for
                    // audio from the p2p path, raw copy for tunnel traffic from loopback, packet
                    // decryption with either encryption setting, raw copy whenever the tunnel is
                    // on, and decodePacket otherwise.
                    if (PhoneCore.p2pEncryption>0 && mode==1 && session!=null && packet.getPort()==p2pPort  && p2pPort>9 && context.addressToString(packet.getAddress()).equals(p2pAddress) && p2pAddress.length()>0)
					{
			            step=18;
						// If p2p decryption fails, the raw bytes are passed on, so unencrypted
						// packets from the same path still work.
						decodedLength = session.decryptP2p(packet.getData(), packet.getLength(), decodedBuffer); 
	    				if (decodedLength<=0)
			            {
    			            step=19; 
							if (context.logLevel>=9) log(8,"WARNING,xxxxx p2p ep cannot decrypt from "+context.addressToString(packet.getAddress())+":"+PhoneCore.intToStr(packet.getPort())); 
							decodedLength=packet.getLength();
							System.arraycopy(packet.getData(), 0, decodedBuffer, 0, packet.getLength());
		                }
    				}    			            	
    				else if (context.tunnelEnabled && context.tunnel!=null && context.addressToString(packet.getAddress()).equals("127.0.0.1"))
    				{
			            step=20;
		                decodedLength=packet.getLength();
		                System.arraycopy(packet.getData(), 0, decodedBuffer, 0, packet.getLength());
    				}                    
    				else if (context.encryptionEnabled && context.encryptionKey!=null && context.encryptionKey.length>8 && context.isEncryptedPacket(packet.getData(), packet.getLength()))
    				{
			            step=21;
		                decodedLength=context.decryptPacket(packet.getData(), packet.getLength(), decodedBuffer); 
    				}                        			            	
    				else if (context.addressEncryption>0 && context.encryptionKey!=null && context.encryptionKey.length>8 && context.isEncryptedPacket(packet.getData(), packet.getLength()))
    				{
			            step=21555;
		                decodedLength=context.decryptPacket(packet.getData(), packet.getLength(), decodedBuffer); 
    				}                        			            	
			        else if (context.tunnelEnabled && context.tunnel!=null) 
			        {
			            step=22;
	                	decodedLength=packet.getLength();
	                	System.arraycopy(packet.getData(), 0, decodedBuffer, 0, packet.getLength());
			        }  
			        else 
			        {
			        	step=23;
				    	decodedLength = context.decodePacket(decodedBuffer, 0, packet.getData(), packet.getLength());
			        }

                    // A decoded length of 0 or less means the decoder rejected the packet; it is
                    // dropped.
                    if (decodedLength<=0)
				    {
                        if (context.logLevel>=5) log(5,"WARNING,decoded packet is empty");
				        continue;
				    }

                    PhoneCore.decodedBytes+=decodedLength;
                	context.lastReceiveTime=PhoneCore.now();
                	context.noNetwork=0;

					step=24;

                    // stun answer: "Raddr f... is address:port;"
                    if (decodedLength>15 && decodedBuffer[0]=='R' && decodedBuffer[1]=='a' && decodedBuffer[2]=='d' && decodedBuffer[3]=='d' && decodedBuffer[4]=='r' && decodedBuffer[5]==' ' && decodedBuffer[6]=='f')
                    {
                        // STUN answers are used only by audio and video sockets; other modes drop
                        // them.
                        if (mode!=1 && mode!=3) continue;
                		
						step=25;
						if (context.logLevel>=6) log(6, "EVENT, stun answer rec");

						String answer = PhoneCore.bytesToString(decodedBuffer,0,decodedLength);
						int index = answer.indexOf(" is ");
						// An answer counts only within 8 s of stunRequestTime, and only from a
						// responder not yet listed in the comma-separated stunAnswers. The port is
						// the text between ':' and ';', so ":40000;" gives 40000.
						if (index>0 && stunRequestTime!=0 && PhoneCore.now()-stunRequestTime<8000 && (","+stunAnswers).indexOf(","+context.addressToString(packet.getAddress())+",")<0)
						{
							step=26;
							String rest = answer.substring(index+4);
							String publicAddress = rest.substring(0, rest.indexOf(':')).trim();
							int publicPort = PhoneCore.parseInt(rest.substring(rest.indexOf(':')+1, rest.indexOf(';')).trim(), 0);
							if (publicPort>0 && publicAddress.length()>3 && publicAddress.charAt(0)!='0' && !publicAddress.equals("127.0.0.1") && !publicAddress.equals("0.0.0.0") && context.isValidAddress(publicAddress))
							{
								stunAnswers = stunAnswers+context.addressToString(packet.getAddress())+",";
								// The first valid answer sets the public address and port locally
								// and in the context. Later answers with the same pair raise the
								// count; a different pair means the mapping is unstable.
								if (stunAnswerCount==0)
								{
									step=27;
									if (context.logLevel>=5) log(5, "EVENT, rtp stun first answer "+publicAddress+":"+PhoneCore.intToStr(publicPort));
									stunAddress=publicAddress;
									stunPort=publicPort;
									context.stunPublicAddress=publicAddress;
									context.stunPublicPort=publicPort;
									context.stunMappedAddress=publicAddress;
									context.stunMappedPort=publicPort;
									stunAnswerCount++;
									context.onLocalAddress(publicAddress);
									continue;
								}
								if (publicPort==stunPort && publicAddress.equals(stunAddress))
								{
									stunAnswerCount++;
									if (context.logLevel>=5) log(5, "EVENT, rtp stun public address found as "+publicAddress+":"+PhoneCore.intToStr(publicPort));
									context.onLocalAddress(publicAddress+":"+PhoneCore.intToStr(publicPort));
									continue;
								}
								if (context.logLevel>=5) log(5, "EVENT, rtp stun public address is not stable");
								// -100 keeps the count far below the value above 1 that
								// hasValidPath needs, and stunMode 0 turns STUN off in the
								// context.
								stunAnswerCount=-100;
								context.stunMode=0;
							}
						}
                		continue; 
                    }    

                    // The peer is tracked by port change; the address is updated only together
                    // with the port.
                    if (peerPort!=packet.getPort())
                    {
                    	step=24655;
                    	if (context.logLevel>=5)
                    	{
                    		if (peerPort<=0) log(5, "EVENT, udp start rec from "+context.addressToString(packet.getAddress())+":"+PhoneCore.intToStr(packet.getPort())+" ("+PhoneCore.intToStr(decodedLength)+")");
							else log(5, "EVENT, udp peer changed from  "+peerAddress+":"+PhoneCore.intToStr(peerPort)+" to "+context.addressToString(packet.getAddress())+":"+PhoneCore.intToStr(packet.getPort())+" ("+PhoneCore.intToStr(decodedLength)+")");
                    	}
						peerPort=packet.getPort();			
						peerAddress=context.addressToString(packet.getAddress());			
                    }

                    // p2p path discovery: "IIC,<direction>,<id>,"
                    if (PhoneCore.p2pDiscovery>0 && decodedLength>6 && session!=null && mode==1 && decodedBuffer[0]=='I' && decodedBuffer[1]=='I' && decodedBuffer[2]=='C' && decodedBuffer[3]==',' && (decodedBuffer[4]=='0' || decodedBuffer[4]=='1' || decodedBuffer[4]=='2' || decodedBuffer[4]=='3') && decodedBuffer[5]==',')
                    {						
	 					// Four-step handshake over the media socket. 0 carries the sender's id and
	 					// is answered with 1 echoing that id. 1 echoes our id and is answered with
	 					// 2 carrying our id. 2 confirms the remote id, fixes the path and is
	 					// answered with 3. 3 echoes our id and fixes the path. Every discovery
	 					// packet is consumed here.
	 					step=30;
                    	int crrdir=-1;
                    	if (decodedBuffer[4]=='0') crrdir=0;
                    	else if (decodedBuffer[4]=='1') crrdir=1;
                    	else if (decodedBuffer[4]=='2') crrdir=2;
                    	else if (decodedBuffer[4]=='3') crrdir=3;
                    	
                        // A p2pDiscovery value of 1 becomes 2 once any discovery packet arrives.
                        if (PhoneCore.p2pDiscovery==1) PhoneCore.p2pDiscovery=2;

                    	// The id is the text between the second comma and the next comma.
                    	String s = PhoneCore.bytesToString(decodedBuffer,6,decodedLength-6);
                    	int id=PhoneCore.toInt(context.substringBefore(s, ",", false).trim());
                		step=31;
                    	if (id<=0) {if (context.logLevel>=4) log(4, "EVENT, wrong id received for p2p path discovery"); crrdir=-1;}
                    	else if (context.isServerAddress(context.addressToString(packet.getAddress()))) {if (context.logLevel>=4) log(4, "EVENT, p2p path discovery rec from server ip"); crrdir=-1;}
                    	else if (session.p2pFound) crrdir=-1;
                    	
                    	// The local id is created on first use as a random value from 67000 to
                    	// 999999.
                    	if (session.p2pLocalId<=0) session.p2pLocalId=context.random(67000,999999);	 					
                    	 
                        // An id equal to our own local id, or different from a previously expected
                        // id, is rejected; otherwise it is stored as the remote id.
                        if (crrdir==0)
                        {	 						
	 						step=32;
                			if (session.p2pExpectedId>0 && session.p2pExpectedId!=id) {if (context.logLevel>=4) log(4, "EVENT, wrong id c for p2p path discovery "+PhoneCore.intToStr(session.p2pExpectedId)+" "+PhoneCore.intToStr(session.p2pLocalId));}
                        	else if (session.p2pLocalId==id) {if (context.logLevel>=4) log(4, "EVENT, wrong id d for p2p path discovery "+PhoneCore.intToStr(id)+" "+PhoneCore.intToStr(session.p2pLocalId));}
                        	else
                        	{
		 						step=33;
                        		session.p2pRemoteId=id;

                         		byte [] sendData = PhoneCore.toBytes("IIC,1,"+PhoneCore.intToStr(id)+",");
                        		// The received packet object is reused for the reply, so it goes
                        		// back to the sender's address and port.
                        		packet.setData(sendData,0,sendData.length);
                                packet.setLength(sendData.length);
                                socket.send(packet);
                        	}
                        }
                        else if (crrdir==1)
                        {
                        	// The echo must carry our local id. The reply is sent twice when the
                        	// tunnel is off; otherwise the second copy goes out with a chance of
                        	// about 70%.
                        	if (id!=session.p2pLocalId) {if (context.logLevel>=4) log(4, "EVENT, wrong id a for p2p path discovery "+PhoneCore.intToStr(id)+" "+PhoneCore.intToStr(session.p2pLocalId));}
                        	else
                        	{
		 						step=34;
		            			String reply="IIC,2,"+PhoneCore.intToStr(session.p2pLocalId)+",";
                         		byte [] sendData = PhoneCore.toBytes(reply);
                        		packet.setData(sendData,0,sendData.length);
                                packet.setLength(sendData.length);
	                            socket.send(packet);

	                            if (!context.tunnelEnabled || context.random(0, 100)>30)
	                            {
	                            	byte [] repeatData = PhoneCore.toBytes(reply);
	                            	packet.setData(repeatData,0,repeatData.length);
	                                packet.setLength(repeatData.length);
		                            socket.send(packet);
	                            }

                        		if (context.logLevel>=4) log(4, "EVENT, p2p rtp path found tmp a "+packet.getAddress()+" "+PhoneCore.intToStr(packet.getPort()));
                        	}
                        }
                        else if (crrdir==2)
                        {	 						
                			// The confirmation must match the id that step 0 stored as remote, so
                			// a stray step 2 cannot fix the path.
                			if (session.p2pExpectedId>0 && session.p2pExpectedId!=id) {if (context.logLevel>=4) log(4, "EVENT, wrong id e for p2p path discovery "+PhoneCore.intToStr(session.p2pExpectedId)+" "+PhoneCore.intToStr(session.p2pLocalId));}
                        	else if (session.p2pLocalId==id) {if (context.logLevel>=4) log(4, "EVENT, wrong id f for p2p path discovery "+PhoneCore.intToStr(id)+" "+PhoneCore.intToStr(session.p2pLocalId));}
                        	else if (id!=session.p2pRemoteId) {if (context.logLevel>=4) log(4, "EVENT, wrong id b for p2p path discovery "+PhoneCore.intToStr(id)+" "+PhoneCore.intToStr(session.p2pRemoteId));}
                        	else
                        	{
		 						step=35;
                        		context.p2pFound=true;
                        		session.p2pFound=true;
                        		p2pAddress=context.addressToString(packet.getAddress());	 			
                        		p2pPort=packet.getPort();
                        		session.p2pCandidates="";
                        		session.p2pCandidateCount=0;
								session.p2pAddress=p2pAddress;
								session.p2pPort=p2pPort;

								String reply="IIC,3,"+PhoneCore.intToStr(id)+",";

								int sendCount=1;
								// Without the tunnel, the final reply is sent 3 times; with it, 1
								// to 3 times depending on two random draws.
								if (!context.tunnelEnabled || context.random(0, 100)>30) sendCount++;
								if (!context.tunnelEnabled || context.random(0, 100)>50) sendCount++;

								step=36;
                                for (int b=0; b<sendCount; b++)	
                                { 
                             		byte [] sendData = PhoneCore.toBytes(reply);
		                        	packet.setData(sendData,0,sendData.length);
		                            packet.setLength(sendData.length);
	                                socket.send(packet);
                                }

	                            if (context.logLevel>=4) log(4, "EVENT, p2p rtp path final found b "+p2pAddress+" "+PhoneCore.intToStr(p2pPort));
                        	}
						}
                        else if (crrdir==3)
                        {
                        	if (id!=session.p2pLocalId) {if (context.logLevel>=4) log(4, "EVENT, wrong id j for p2p path discovery "+PhoneCore.intToStr(id)+" "+PhoneCore.intToStr(session.p2pLocalId));}
                        	else
                        	{
		 						step=37;
                        		context.p2pFound=true;
                        		session.p2pFound=true;
                        		p2pAddress=context.addressToString(packet.getAddress());	 			
                        		p2pPort=packet.getPort();
                        		session.p2pCandidates="";
                        		session.p2pCandidateCount=0;
								session.p2pAddress=p2pAddress;
								session.p2pPort=p2pPort;	 						

	                            if (context.logLevel>=4) log(4, "EVENT, p2p rtp path final found j "+p2pAddress+" "+PhoneCore.intToStr(p2pPort));
                        	}
                        }                        	
                    	
                        continue; // path discovery packets are not passed on
                    }
                    
                    step=38;
	 			    
					// At most one connection-state change happens per packet, because the tests
					// form an else-if chain. Media RTP during callState 12 to 14, with no hold,
					// marks the peer connected. RTCP marks disconnected. Signaling and tunnel
					// modes follow the context's offline and peer-connected state.
					if (connectionState<3 && (mode==1 || mode==3) && session!=null && session.callState>=12 && session.callState<15 && context.holdState==0 && PhoneCore.isRtp(decodedBuffer,decodedLength))
	 			    {
	 			    	connectionState=3;
						if (mode==1) context.onPeerConnected("udp1");
						else context.onMediaConnected("udp111");	 			    	
	 			    } 
	 				else if (connectionState!=1 && mode==2)
	 				{
	 				  connectionState=1;
	 				  context.onDisconnected("udp81");
	 				} 
	 				else if (connectionState!=1 && (mode==0 || mode==6) && context.isOffline())
                    {
	 				  connectionState=1;
	 				  context.onDisconnected("udp2");
	 				}
	 				else if (connectionState==1 && (mode==0 || mode==6) && !context.isOffline() && !context.isPeerConnected() && context.holdState==0)
	 				{
	 					connectionState=2;
	 					context.onServerConnected("udp3");
	 				} 
	 				else if (connectionState!=1 && (mode==7 || mode==8 || mode==13) && context.isOffline())
	 				{
	 					connectionState=1;
	 					context.onDisconnected("udp5");
	 				} 
	 				else if (connectionState!=3 && (decodedLength>11) && (mode==7 || mode==8 || mode==13) && context.isPeerConnected())
	 				{
	 					connectionState=3;
	 				    context.onPeerConnected("udp6");
	 				}  
	 				else if (connectionState!=2 && (mode==7 || mode==8 || mode==13) && !context.isOffline() && !context.isPeerConnected())
	 				{
	 					connectionState=2;
	 					context.onServerConnected("udp7");
	 				} 

				    if (mode==1 && session!=null)
                    {
                    	// keepalive or empty RTP packet: answer it instead of passing it on
                        if (decodedLength<5 && decodedLength>3 && decodedBuffer[0]==13 && decodedBuffer[1]==10 && decodedBuffer[2]==13 && decodedBuffer[3]==10
                        	|| decodedLength>20 && session.firstRtpTime<1 && decodedBuffer[12]==0 && decodedBuffer[13]==0 && decodedBuffer[14]==0 && decodedBuffer[15]==0 && decodedBuffer[16]==0 && decodedBuffer[17]==0 && decodedBuffer[18]==0) 
                        {
                            // A 4-byte CRLFCRLF keepalive, or an early packet with bytes 12 to 18
                            // all zero before the first RTP time, is answered with CRLF and not
                            // passed on. Replies stop after 99000 across the context.
                            if (context.keepaliveReplies<=99000)
                            {
                    			context.keepaliveReplies++;
                                send(context.addressToString(packet.getAddress()),packet.getPort(),"\r\n");
                            }
                    		continue;
                        }
                        // Ordinary audio goes to the session with the sender's address and port,
                        // which the session uses for its own checks.
                        session.onRtpPacket(context.addressToString(packet.getAddress()), packet.getPort(), decodedBuffer, decodedLength);
                        continue;
                    }
                    if (mode==3 && session!=null)
                    {
                    	session.onVideoPacket(context.addressToString(packet.getAddress()), packet.getPort(), decodedBuffer, decodedLength);
                    	continue;
                    }
                    if (mode==4 && session!=null)
                    {
                    	// The relay handler is created on the first packet and reused for the rest
                    	// of the socket's life.
                    	if (this.rtpRelay==null) this.rtpRelay = new RtspRequestHandler(context, session);
                    	RtspRequestHandler handler = this.rtpRelay;
                    	context.addressToString(packet.getAddress());
                    	packet.getPort();
                    	handler.onPacket(this, decodedBuffer, decodedLength);
                    	continue;
                    }
                    // RTCP (mode 2) and modes without a handler fall through and are only logged
                    // as unexpected.
                    if (mode!=2)
                    {
                    	// Signaling updates the context's activity times before the agent parses
                    	// the packet.
                    	if (mode==0 && sipAgent!=null)
                    	{
                    		context.signalingReceived=true;
                    		context.lastSignalingTime=PhoneCore.now();
                    		context.lastActivityTime=PhoneCore.now();
                    		sipAgent.onPacket(context.addressToString(packet.getAddress()), packet.getPort(), decodedBuffer, decodedLength, this.localPort);
                    		continue;
                    	}
                    	if (mode==6 && context.tunnel!=null)
                    	{
                    		context.tunnel.onPacket(context.addressToString(packet.getAddress()), packet.getPort(), decodedBuffer, decodedLength, this.localPort, null);
                    		continue;
                    	}
                    	// Tunnel server stream modes 7 to 12 pass stream index 1 to 6. Modes 8 to
                    	// 12 are forwarded only when tunnelAllStreams is set.
                    	if (mode==7 && context.tunnel!=null)
                    	{
                    		UdpTunnel tunnel = context.tunnel;
                    		context.addressToString(packet.getAddress());
                    		packet.getPort();
                    		tunnel.onStreamPacket(this, decodedBuffer, decodedLength, null, 1);
                    		continue;
                    	}
                    	if (mode==8 && context.tunnel!=null && PhoneCore.tunnelAllStreams)
                    	{
                    		UdpTunnel tunnel = context.tunnel;
                    		context.addressToString(packet.getAddress());
                    		packet.getPort();
                    		tunnel.onStreamPacket(this, decodedBuffer, decodedLength, null, 2);
                    		continue;
                    	}
                    	if (mode==9 && context.tunnel!=null && PhoneCore.tunnelAllStreams)
                    	{
                    		UdpTunnel tunnel = context.tunnel;
                    		context.addressToString(packet.getAddress());
                    		packet.getPort();
                    		tunnel.onStreamPacket(this, decodedBuffer, decodedLength, null, 3);
                    		continue;
                    	}
                    	if (mode==10 && context.tunnel!=null && PhoneCore.tunnelAllStreams)
                    	{
                    		UdpTunnel tunnel = context.tunnel;
                    		context.addressToString(packet.getAddress());
                    		packet.getPort();
                    		tunnel.onStreamPacket(this, decodedBuffer, decodedLength, null, 4);
                    		continue;
                    	}
                    	if (mode==11 && context.tunnel!=null && PhoneCore.tunnelAllStreams)
                    	{
                    		UdpTunnel tunnel = context.tunnel;
                    		context.addressToString(packet.getAddress());
                    		packet.getPort();
                    		tunnel.onStreamPacket(this, decodedBuffer, decodedLength, null, 5);
                    		continue;
                    	}
                    	if (mode==12 && context.tunnel!=null && PhoneCore.tunnelAllStreams)
                    	{
                    		UdpTunnel tunnel = context.tunnel;
                    		context.addressToString(packet.getAddress());
                    		packet.getPort();
                    		tunnel.onStreamPacket(this, decodedBuffer, decodedLength, null, 6);
                    		continue;
                    	}
                    	// The tunnel client socket only records that signaling arrived.
                    	if (mode==13 && context.tunnel!=null)
                    	{
                    		context.signalingReceived=true;
                    		continue;
                    	}
                    	if (mode==5)
                    	{
                    		step=39;
                    		// A comma is appended so the last field ends like the others. With
                    		// controlId 7, "r:7,f:1,s:0,t:2" sets controlF 1, controlS 0 and
                    		// controlT 2; an r that does not match, or a value outside 0 to 2, is
                    		// logged and ignored.
                    		String s = PhoneCore.bytesToString(decodedBuffer,0,decodedLength);
                    		String values = context.decryptString(s, PhoneCore.localControlKey)+",";
                    		if (values.length()>1 && values.charAt(0)=='r' && values.charAt(1)==':')
                    		{
                    			int r = PhoneCore.parseInt(context.extractValue(values, "r:", ",", false), -1);
                    			int f = PhoneCore.parseInt(context.extractValue(values, "f:", ",", false), -1);
                    			int sv = PhoneCore.parseInt(context.extractValue(values, "s:", ",", false), -1);
                    			int t = PhoneCore.parseInt(context.extractValue(values, "t:", ",", false), -1);
                    			if (r==context.controlId && f>=0 && f<=2 && sv>=0 && sv<=2 && t>=0 && t<=2)
                    			{
                    				log(7, "EVENT,valid llca0 "+values);
                    				context.controlF=f;
                    				context.controlS=sv;
                    				context.controlT=t;
                    				continue;
                    			}
                    			log(6, "EVENT,invalid llca1 "+values);
                    			continue;
                    		}
                    		log(6, "EVENT,invalid llca2 "+values);
                    		continue;
                    	}
                    	// In debug with mode 14, the first loopback packet from a new port
                    	// activates the api client at that port; later packets are only logged.
                    	if (debug && mode==14 && context.apiHandler!=null && context.apiHandler.apiClient!=null && !context.apiHandler.apiClient.active
                    			&& context.addressToString(packet.getAddress()).equals("127.0.0.1") && packet.getPort()>0)
                    	{
                    		if (packet.getPort()!=context.apiHandler.apiClient.port)
                    		{
                    			log(5, "EVENT,first api packet received from "+PhoneCore.intToStr(packet.getPort()));
                    			context.apiHandler.apiClient.address=context.addressToString(packet.getAddress());
                    			context.apiHandler.apiClient.port=packet.getPort();
                    			PhoneCore.apiPort=packet.getPort();
                    			context.apiHandler.apiClient.active=true;
                    			context.apiHandler.apiClient.activate();
                    			continue;
                    		}
                    		log(5, "EVENT,api packet received from "+PhoneCore.intToStr(packet.getPort()));
                    		continue;
                    	}
                    	// Reached when no mode-specific handler took the packet.
                    	log(4, "WARNING,unexpected udp packet received "+PhoneCore.intToStr(packet.getLength()));
                    }
    			}
				catch (Throwable e)
            	{
                    try
                    {
                    	// These flags make the next received packet log a resume line and mark log
                    	// suffixes with "err".
                    	errpoint=100;
                    	errorCount=1;
                    	lastError=true;

                    	if (e.getMessage()!=null && e.getMessage().indexOf("etwork is unreachable")>0 && context.noNetwork<=0) context.noNetwork=1;

                    	if (context!=null && !context.terminating)
                    	{
			                // Errors within 2 s of a context socket reset, or after the socket was
			                // closed, are logged as events. Timeouts are logged at level 5 and
			                // other errors as warnings; none are logged for the main port.
			                if (context.socketResetTime!=0 && PhoneCore.now()-context.socketResetTime<2000)
			                {
								errpoint=102;
    							log(5,"EVENT,udp socket disconnected ("+PhoneCore.intToStr(step)+ " "+PhoneCore.intToStr(this.localPort)+")");
				    		}
            				else if (e.getMessage()!=null && e.getMessage().indexOf("socket closed")>=0)
            				{
		                    	errpoint=103; 
    							log(4,"EVENT,udp rec event ("+PhoneCore.intToStr(step)+ " "+PhoneCore.intToStr(this.localPort)+") "+e.getMessage());
            				}
		                    else
		                    {
                        		errpoint=103;
			    				if (!context.terminating && this.localPort!=context.mainPort)
	                            {
		                        	errpoint=105;
		                        	if (e.getMessage()!=null) 
		                        	{
		                        		errpoint=106;
		                        		if (e.getMessage().indexOf("timed out")>0) log(5,"EVENT,udp rec timeout ("+PhoneCore.intToStr(step)+ " "+PhoneCore.intToStr(this.localPort)+") "+e.getMessage());
		                        		else log(4,"WARNING,udp rec error ("+PhoneCore.intToStr(step)+ " "+PhoneCore.intToStr(this.localPort)+") "+e.getMessage());
		                        	}
		                        	else
		                        	{
		                        		errpoint=107;
		                        		log(4,"WARNING,udp rec error ("+PhoneCore.intToStr(step)+ " "+PhoneCore.intToStr(this.localPort)+") ");
		                        	}
	                            }
		                    }
                    	}
                    	else errpoint=101;
                    }
                    catch (Throwable f) 
            	    { 
            	    	context.logText(4, "ERROR,udp rec error error "+PhoneCore.intToStr(step)+" "+PhoneCore.intToStr(errpoint));
            	    }
                	  
                    // After a receive error, a connected socket is disconnected so that later
                    // passes accept datagrams from any sender.
                    if (connected && this.socket!=null) 
                    {
                        try
                        {
                            this.socket.disconnect();
                            connected=false;
                        } catch (Throwable g) { if (context!=null) context.logException(5, "udp disconnect final", g); 	}
					}
					// A 1-nanosecond sleep yields between failing passes unless the socket is
					// closing.
					if (!closing) 
					{
						try
						{
                			sleep(0, 1);
                        }catch (Throwable i) {}
					}
				}
			} // while
		} catch (Throwable e)
		{
			PhoneCore.logFatal("FATALCATCH: 8645fgsssss "+PhoneCore.intToStr(step)+" "+PhoneCore.intToStr(errpoint));
		} 
	   
	    // Runs when the loop ends, whether through closing, closed or a fatal error, so the socket
	    // is closed and later sends fail.
	    this.shutdown();
	}
	
	//-----------------------------------------------------------------------
	private String getMediaType()
	{
		// Label for the log lines. Modes 0, 1 and 3 give "unknown" when their owner is null.
		try
		{
			if (mode==1 && session!=null) return "audio";
			else if (mode==3 && session!=null) return "video";
			else if (mode==2) return "rtcp";
			else if (mode==0 && sipAgent!=null) return "signaling";
			else if (mode==14) return "udpother";
			else if (mode==5) return "udplll";
			else if (mode==6) return "udptunnelserver";
			else if (mode==7) return "udptunnelserverRTP";
			else if (mode==8) return "udptunnelserverVideoRTP";
			else if (mode==9) return "udptunnelserverOtherRTP";
			else if (mode==10) return "udptunnelserverRTCP";
			else if (mode==11) return "udptunnelserverVideoRTCP";
			else if (mode==12) return "udptunnelserverOtherRTCP";
			else if (mode==13) return "udptunnelclient";
			else return "unknown";
		} catch (Throwable e) {return "";}
	}

	}
