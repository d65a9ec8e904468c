/*
 * Wraps one UDP DatagramSocket together with the thread that reads from it, serving SIP signaling,
 * RTP/RTCP media, tunnel relays and a few auxiliary datagram protocols, chosen by channelType. A
 * constructor sets the type and owner. bind or bindStrict opens the socket and starts the receive
 * thread. send or sendText write packets, encoding them for P2P, DTLS or media encryption or
 * handing them to the tunnel. The run loop receives, filters and decodes each datagram, consumes
 * address answers and P2P discovery messages, and dispatches the rest to the owning CallSession,
 * CallManager, tunnel or SipCore. A failed send sets errorTime, and run turns that into reinit,
 * which rebinds on a fresh port and replays the stored packet.
 */
package com.lanmelio.mizudroid.sipstack;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
Receives and sends packets in UDP. Can have many instances for signaling, audio rtp, video rtp, rtcp.
*/
public final class UdpChannel extends Thread
{
	boolean ready=false;  
	/**
	 * Set to the chosen port after a successful bind; resetState and reinit zero it, and reinit
	 * falls back to requestedPort when the fresh bind fails.
	 */
	public int localPort=0; //local udp port to which we bound

	/**
	 * Replaced rather than reused on every bind, on reinit and when send changes away from a
	 * connected destination.
	 */
	public DatagramSocket socket=null;
	InetAddress bindAddress=null;
	/**
	 * Owning media session; send may replace it with the endpoint it is given, and run forwards
	 * audio and video to it and keeps its P2P state there.
	 */
	CallSession endpoint = null;
	CallManager signalingHandler = null;
	
	/**
	 * True between a successful bind and closeSocket; send and sendText rebind when it is false,
	 * and run sleeps a second and rebinds.
	 */
	boolean bound=false;
	boolean stopped=false; //if this is 1 then the thread is trying to stop
	boolean closed=false; //if this is 1 then the thread exited and can't be used
			
	boolean busy=false;
	SipCore context=null;
	RtspServer rtpHandler=null;
	PortMap auxHandler=null;
	/**
	 * Last port bind or bindStrict was asked for, after defaulting; run rebinds to it when
	 * unbound, and reinit uses it when a fresh bind fails.
	 */
	int requestedPort=0;
	
	/**
	 * Scratch output for DTLS and media encryption, regrown to the payload length plus 128 when
	 * too small; the reused sendPacket can point into it, so the next encoded send overwrites it.
	 */
	byte[] encodeBuffer=null;
	int encodeCapacity=0;

	int portMode=0; // 0: not yet known, else the address family of the socket

	/**
	 * Target for connectOnInit; send compares each destination with it and, when connected
	 * elsewhere, drops the connection by rebinding the local port.
	 */
	String remoteHost=""; //for autoconnect
	int remotePort=0;
	/**
	 * connectOnInit connects while binding, connectOnSend connects to the first destination send
	 * sees; connectAttempted is set before either try, so neither is repeated after a failure.
	 */
	boolean connectOnInit=false;
	boolean connectOnSend=false;

	boolean connected=false; //set when the socket is connected to the remote address
	boolean connectAttempted=false;  //set if the socket connection is attempted currently
	/**
	 * Counts local-address lookups made by bind, send and run together; once it reaches
	 * context.maxLocalIpChecks, this channel tries no more detection.
	 */
	int localAddrAttempts=0;

    /**
     * Shared by every instance: each bind with no port takes this value and advances it by 2, so
     * successive channels get 19856, 19858, 19860 and so on.
     */
    static int nextPort=19856;
    /**
     * Stamped just before each blocking receive, so it marks when the loop last started waiting,
     * not when data arrived; lastPacketTime is the arrival of the last counted packet and feeds
     * the keepalive check.
     */
    public long lastRecvTime=0;
    public long lastPacketTime=0;
    int channelType=0; // 0=signaling, 1=audio, 2=rtcp, 3=video, 4=rtsp, 5=lll, 6=tunnel , 7=tunnel rtp, 8=tunnel video rtp, 9=tunnel other rtp, 10=tunnel rtcp, 11=tunnel video rtcp, 12=tunnel other rtcp , 13=tunnel client, 14=udp other
	
    /**
     * 0 while running; otherwise the time setPaused(true) or stopChannel was called, which makes
     * run discard incoming packets and reinit skip.
     */
    long pauseTime=0;
    public boolean debugLog=false;
     
    long startTime=0;
    /**
     * Static, so a reinit on any channel updates it; send's error path reads it with pendingSends
     * to decide whether to queue a resend.
     */
    static long lastReinitTime=0;
    /**
     * Incremented by each reinit call and decremented by each successful send, so it counts
     * reinits not yet followed by a working send.
     */
    long pendingSends=0;
    /**
     * Set by reinit to true when context.isInBackground() returns false and to false otherwise;
     * only send's error path reads it.
     */
    boolean wasIdle=false;
    /**
     * Time of the send failure that queued a resend; run calls reinit while it is set and under 60
     * s old, and a counted packet or a successful send clears it.
     */
    long errorTime=0;
    /**
     * True while reinit rebinds, so bind does not try to start the receive thread that is already
     * running.
     */
    boolean reinitializing=false;
    
    /**
     * Peer address fixed by P2P path discovery in run; sends to exactly this host and port go
     * through the endpoint's P2P encryption, and audio from it is decrypted the same way. bind
     * clears it.
     */
    public String p2pHost="";
    public int p2pPort=0;
    /**
     * Public address from the first accepted address answer; together with stunAnswers above 1 and
     * a matching stunLocalPort, it makes isPathReady true.
     */
    public String publicHost="";
    public int publicPort=0;
    public int stunLocalPort=0;
    /**
     * Number of matching address answers: the first valid answer sets 1, each matching one adds 1,
     * and a mismatching one sets -100.
     */
    int stunAnswers=0;

    public long stunRequestTime=0;
    /**
     * Comma-terminated list of the servers that already answered, so each server source address is
     * counted once.
     */
    public String stunAnswerAddrs="";

    /**
     * Updated on each socket or tunnel send; isPathReady requires it within the last 59 s, and the
     * keepalive measures idle time from it.
     */
    long lastSendTime=0;
    int channelFlag=1;
    /**
     * Set when a send falls back for a port-0 target while the session's remote RTP port is 0;
     * while set, such fallback sends are refused. bind clears it.
     */
    boolean holdSent=false;
    
    /**
     * Shared by all constructors: marks the socket as not bound and stamps startTime, from which
     * log lines show the seconds of uptime.
     */
    private void resetState()
    {
        localPort = 0;
        bound = false;
        stopped = false;
        startTime = SipCore.now();
    }
    
	/**
	 * Media channel owned by a CallSession; it starts as type 1, so received packets go to the
	 * session's receiveAudio.
	 */
	public UdpChannel(CallSession endpoint) //constructor for media channels
	{
        this.setName("UDPep");
		this.endpoint=endpoint;
		channelType=1;
		context=endpoint.core;
		
        resetState();
	}

	/**
	 * Signaling channel; received datagrams go to the CallManager's onPacket, and reinit keeps
	 * context.signalingPort equal to its port.
	 */
	public UdpChannel(CallManager signalingHandler) //constructor for signaling channels
	{
        this.setName("UDPmain");
		channelType=0;
		this.signalingHandler=signalingHandler;
		context=signalingHandler.core;
        
        resetState();
	}

	/**
	 * Generic channel of type 14, which run uses for peer announcements and local API packets.
	 */
	public UdpChannel(SipCore context) //constructor for other udp channels
	{
        this.setName("UDPmain");
		channelType=14;
		this.context=context;
		
        resetState();
	}
	
	/**
	 * Stores a timestamp rather than a flag, so run can tell how long the pause has lasted and
	 * stop reading the socket after 35 s.
	 */
	public final void setPaused(boolean nval)
	{
		if (nval==true)
			pauseTime=SipCore.now();
		else 
			pauseTime=0;
	}

	/**
	 * Levels 0 and 1 always pass the filter when a context exists; higher levels need
	 * context.logLevel at or above them, so a level 5 call with logLevel 3 returns at once.
	 * Messages of level 0 or 1 go out bare when logLevel is 5 or less; others get the local port,
	 * the seconds since startTime and the err/ok flag appended. debugLog only sets the last
	 * logMessage argument.
	 */
	final void log(int level,String msg)
	{
		if (context==null || (level > 1 && level > context.logLevel))
			return;

		if (debugLog)
		{
			if (level<2 && context.logLevel<=5)
				context.logMessage(level, msg, true);
			else
				context.logMessage(level, msg +" [udp localport: "+SipCore.intToStr(localPort)+" since: "+SipCore.longToStr((SipCore.now() - startTime)/1000)+(lastError?" err":" ok") +"]", true);
		}
		else
        {
			if (level<2 && context.logLevel<=5)
				context.logMessage(level, msg, false);
			else
	            context.logMessage(level, msg+" [udp localport: "+SipCore.intToStr(localPort)+" since: "+SipCore.longToStr((SipCore.now() - startTime)/1000)+(lastError?" err":" ok")+"]", false);
        }
	}
	
	/**
	 * Marks the channel stopped and paused, then closes the socket; closing also makes a receive
	 * blocked in run fail, so the loop sees stopped and ends. Afterwards closed is true, and send
	 * and sendText return false.
	 */
	public final void stopChannel()
	{
        try
        {
			stopped=true;
			
			// A nonzero pauseTime also makes run discard any packet still read before it notices
			// stopped.
			pauseTime=SipCore.now();
			
			closeSocket();

			socket=null;
			closed=true;
        }
        catch (Throwable e)
        {

        }
	}

	/**
	 * Drops the bound and connected flags before closing, so bind and send will open a new socket;
	 * every error is swallowed and socket ends null.
	 */
	private void closeSocket()
	{
        try
        {
		    if (bound)
		    {
			    if (connected && socket!=null)
			    {
				    try
    				{
    					connected = false;
    				}
				    catch (Throwable e2)
				    {
					    context.logError(5,"udp disconnect final", e2);
				    }
    			}
    			bound = false;
		    }
		    try
            {
                if (socket!=null)
                {
				    socket.close();
			    }
            }
            catch (Throwable e)
            {
            }
		    socket=null;
        }
        catch (Throwable e)
        {

        }
	    
	}
	
	/**
	 * Recovers from send failures by closing the socket, binding a new automatically chosen port
	 * and replaying the packet send stored when it failed. run calls it while errorTime is recent.
	 * It does nothing on a stopped, closed, unbound or paused channel, or when localPort is below
	 * 10.
	 */
	private void reinit()
	{
        try
        {
            // Stamped before the early return, so even a skipped reinit counts as recent in send's
            // error path.
            lastReinitTime=SipCore.now();
            pendingSends++;
            
    		if (stopped || closed || !bound || localPort<10 || pauseTime!=0)
    		{
    			errorTime=0;
    			if (context.traceLevel>=8) log(8, "EVENT,reinit skipped");
    			return;
    		}
    		
    		log(5, "EVENT,reinit, close");
    		if (context.isInBackground())
    			wasIdle=false;
    		else
    			wasIdle=true;
    		
    		reinitializing=true;
    		
    		closeSocket();
    		
    		errorTime=0;
    			
    		log(5, "EVENT,reinit, init");
    		
    		// The core learns of the network error before the socket is rebuilt.
    		context.onNetworkError(false);
    		// Zeroing localPort sends bind into its automatic branch, so the new socket takes the
    		// next port from nextPort instead of the old one.
    		localPort=0;
    		bind(localPort);
    		if (channelType==0 && localPort>9)
    			context.signalingPort=localPort;
    		// bind returns -1 on failure and leaves localPort at 0; requestedPort then keeps a
    		// nonzero value in localPort.
    		if (localPort<=0) 
    			localPort=requestedPort;
    		
    		log(5, "EVENT,reinit, done");
    		
    		//if local send failed last time, resend now
    		if (resendLength>0)
    		{
    			log(5, "EVENT,udp resend last msg");
    			// resendLength is cleared before sending, so a second failure records a fresh copy
    			// instead of replaying the same one again.
    			int rl = resendLength;
    			resendLength = 0;
    			send(resendHost, resendPort, resendData, rl, resendEndpoint);
    		}
        }
        catch (Throwable e)
        {
        }
		
		// Reached after the catch too, so an exception never leaves reinitializing set.
		reinitializing=false;
	}

	/**
	 * Binds to bindport or, for 0 or less, to the next shared automatic port, retrying up to 60
	 * times with growing port steps, and starts the receive thread on the first success. Returns
	 * the bound port. An already bound, running channel is only unpaused and keeps its port.
	 * Returns -1 when every attempt fails or the channel is stopped.
	 */
	public final int bind(int bindport)
	{
        try
        {
            log(5,"EVENT,udp init");
    		
    		// A fresh bind forgets P2P peer, hold state and packet count, so discovery and
    		// first-packet logging start over.
    		p2pHost="";
    		p2pPort=0;

    		holdSent = false;
    	    packetCount = 0;
    	    context.netErrorTime = 0;
    		
    		if (localPort>0 && bound && !stopped)
    		{
    			log(3,"EVENT,udp unpausing on port "+SipCore.intToStr(localPort));
    			setPaused(false);
    			return localPort;
    		}

            if (bindport<=0)
            {
            	bindport=nextPort;
            	nextPort=nextPort+2;
            }
            
            requestedPort=bindport;
    		
    		// tries counts loop passes and attempt counts failed binds; since a success returns,
    		// they advance together, and the specific-address branches apply only on the first two
    		// passes.
    		int tries = 0;
    		int st = 5;
            int attemptPort=bindport;
            int attempt = 0;
    		while (attempt < 60)
    		{
                try
                {
                    tries++;
        
                    if (!stopped)
        			{
        				// Port steps are +2 per failure, +102 after attempt 40 and +1102 after
        				// attempt 50; from 19856, attempt 40 tries 19936 and attempt 41 tries
        				// 20038. Ports above 65530 wrap down by 60000, so 65600 becomes 5600, and
        				// anything still above 65530 or below 20 becomes a random port from 1000
        				// to 50000.
        				if (attempt>0) attemptPort=attemptPort+2;
        				if (attempt>40) attemptPort=attemptPort+100;
        				if (attempt>50) attemptPort=attemptPort+1000;
        				if (attemptPort>65530) attemptPort=attemptPort-60000;
        				
        				if (attemptPort>65530 || attemptPort<20) attemptPort=context.random(1000,50000);
        				
                        st = 6;
        				
        				int newPortMode=0;
        				InetSocketAddress sock;
        				
        				// A configured context.localBindIp wins. Otherwise the core's local IP for
        				// the current family is used when bindMode is positive, when a bind
        				// interface is set, or when bindMode is nonzero and that IP passes the
        				// listed consistency checks. If none apply, the wildcard address is used.
        				if (context.localBindIp.length()>0 && tries<3 && attempt<20) 
                        {
        					sock=new InetSocketAddress(context.localBindIp, attemptPort);
        					newPortMode=context.addressFamily(context.localBindIp);
        				}
        				else if (context.bindMode!=0 && tries<3 && attempt<20 && (context.bindMode>0 || context.bindInterface.length()>0 || (context.localIpFor(resolvePort(0, false)).equals(context.localAddress(true, true, resolvePort(0, false))) && context.localIpList().contains(","+context.localIpFor(resolvePort(0, false))+",") && context.sameNetwork(context.localIpFor(context.addressFamily(context.configString(14201))),context.configString(14201)))))
                        {
                            log(3,"EVENT,udp bind to port "+context.hostPort(context.localIpFor(resolvePort(0, false)), attemptPort)+" ("+getTypeName()+")");
            				sock=new InetSocketAddress(context.localIpFor(resolvePort(0, false)), attemptPort);
            				newPortMode=context.addressFamily(context.localIpFor(resolvePort(0, false)));
        				}
        				else
                        {
                            log(3,"EVENT,udp bind to port "+SipCore.intToStr(attemptPort)+" ("+getTypeName()+")");
        					sock=new InetSocketAddress(attemptPort);
        				}
        
        				// Attempts 55 and 56, and a port equal to context.reusePort, set
        				// SO_REUSEADDR, which needs the unbound DatagramSocket(null) form before
        				// bind.
        				if (attempt!=55 && attempt!=56 && context.reusePort != attemptPort)
                    		socket=new DatagramSocket(sock);
        				else
                    	{
        					socket=new DatagramSocket(null);
        					socket.setReuseAddress( true );
                    		socket.bind(sock);
                    	}
                        
        				st = 7;
                         
                        // After connecting, the socket's local address is used once to detect the
                        // device's local IP, skipping RTSP channels and the API port; a failed
                        // connect is only logged, and the bind still counts as a success.
                        if (connectOnInit && !connectAttempted && remotePort>0)
        				{
        					try
        					{
        						connectAttempted = true;
        						st = 8;
        						socket.connect(InetAddress.getByName(remoteHost), remotePort);
        						newPortMode=context.addressFamily(remoteHost);
        						log(5,"EVENT, udp connected on init to "+context.hostPort(remoteHost, remotePort));
        
				                if (localAddrAttempts<context.maxLocalIpChecks && context.detectedLocalIp.length()<3 && channelType!=4 && this.localPort != context.apiLocalPort)
								{
									try 
									{
										localAddrAttempts++;
										// On the first check, an already valid cached localHost is
										// reused instead of asking the socket.
										if (localHost.length()>0 && localAddrAttempts<=1 && context.isValidIp(localHost))
											;
										else
											localHost=context.localHostOf(socket.getLocalAddress());
										
										if (localHost.length()>2 && context.isValidIp(localHost) && !context.isUnspecified(localHost) && !context.isLocalhost(localHost) && context.isUsableLocalIp(localHost))
										{
											context.detectedLocalIp=localHost;
											context.lastLocalIp=context.detectedLocalIp;
											context.addKnownAddress(localHost);
											log(3,"EVENT,udplocaladdress(1) is "+context.detectedLocalIp);
										}
									} catch (Throwable e2){}
								}
                                
        						connected=true;
        					}
        					catch (Throwable e)
        					{
                                context.logError(3,"udp set connected", e);
        					}
        				}
        				
						localPort = attemptPort;
        				st = 9;
        				
        				if (localPort<=0) 
        					localPort=10000;

        				// Only families 1 and 2 are stored; 0 leaves portMode unknown, so later
        				// sends and receives can fill it in.
        				if (newPortMode==1 || newPortMode==2)
        					portMode=newPortMode;
        				
        				bound=true;
        				try
        				{
        					// Media and tunnel media channels use context.mediaTos, and signaling
        					// uses context.signalingTos. A setting of 1 is replaced by a default,
        					// 0x10 for media and 4 for signaling. Any value of 2 or more is
        					// written as the IP traffic class.
        					if (channelType==1 || channelType==3 || channelType==6 || channelType==7 || channelType==8 || channelType==9 || channelType==13)
        					{
        						if (context.mediaTos==1) context.mediaTos=0x10;
        						if (context.mediaTos>=2)
        							socket.setTrafficClass(context.mediaTos);
        					}
        					
        					if (channelType==0)
        					{
        						if (context.signalingTos==1) context.signalingTos=4;
        						if (context.signalingTos>=2)
        							socket.setTrafficClass(context.signalingTos);
        					}
        				}
        				catch (Throwable e)
        				{
                            context.logCaught(5,"udp set parameters", e);
        				}
        					
        				try
        				{
        					// A positive socketTimeout makes receive in run throw periodically, so
        					// the loop can check pause, keepalive and reinit even without traffic.
        					if (context.socketTimeout>0)
        					{
        						socket.setSoTimeout(context.socketTimeout);
        					}
        					
        					socket.setReceiveBufferSize(context.receiveBufferSize());
        					socket.setSendBufferSize(context.sendBufferSize());
        				}
        				catch (Throwable e)
        				{
                            context.logError(5,"udp set timeout", e);
        				}
        				
        				if (localPort>0)
        				{
        					st = 10;
        					setPaused(false);

                            // The thread is started at most once; on a reinit, the loop that
                            // called it is already running and simply reads from the new socket.
                            if (!reinitializing && getState()==Thread.State.NEW)
							     start();
        				}
        					
        				return localPort;
        			}
        		}
                catch (Throwable e)
                {
                    // Signaling bind failures are logged as errors; for other channels an
                    // address-in-use message is only a warning, since the loop moves on to another
                    // port.
                    if (channelType==0)
						context.logError(3,"udp signaling bind", e);
					else
					{
						String errs=e.getMessage();
						if (errs==null) errs="";
						
						if (errs.indexOf("ddress already in us")>=0)
						{
							log(5,"WARNING, udp port already used "+SipCore.intToStr(attemptPort)+" "+SipCore.intToStr(localPort));
						}
						else
							context.logError(5,"udp bind", e);
					}
					
					try
					{
						if (socket!=null)
						{
							try 
                                {socket.close();} catch (Throwable e2) {}
							socket=null;
						}
					}
					catch (Throwable e2) {}
					
					try
					{
						// A stopped channel gives up at once; after 20 passes each retry yields
						// briefly, with one 200 ms pause on the 40th.
						if (stopped) break;
						if (tries>20)
						{
							sleep(0,1);
							if (tries==40) sleep(200);
						}
					}
					catch (Throwable e2)
					{
						context.logError(3,"udp init sleep", e2);
					}
					attempt++;
					continue;
                }
                break;
    		}
            // Reached after 60 failures or when stopped; st in the message shows the furthest step
            // the last try reached.
            SipCore.bindFailureDelay=60000;
            if (context!=null && !context.exiting) log(0, "ERROR,udp cannot bind on "+ SipCore.intToStr(requestedPort)+ " (" + SipCore.intToStr(st) + ")");
    		return -1;
        }
        catch (Throwable e)
        {
            return -1;
        }
	}

	//bind to exactly the given port
	public final int bindStrict(int bindport) 
	{
        // Unlike bind, never moves to another port: it tries bindport once with SO_REUSEADDR and
        // once without. Returns 0 if both fail or the channel is stopped, or bindport itself when
        // that is 0 or negative; an already bound, running channel is only unpaused.
        try
        {
    		if (localPort>0 && bound && !stopped)
    		{
    			log(3,"EVENT,udp unpausing strict on port "+SipCore.intToStr(localPort));
    			setPaused(false);
    			return localPort;
    		}

            if (bindport<=0) //port can't be 0 or below
            {
            	return bindport;
            }

            requestedPort=bindport;
            
            int tries = 0;
    		int st=4;
    		int attempt = 0;
    		while (attempt < 2)
    		{
                try
                {
                    tries++;
    				
        			if (!stopped)
        			{
                        log(3,"EVENT,udp strict bind to port "+ SipCore.intToStr(bindport)+ " (" + SipCore.intToStr(attempt) + ")");
        				
                        st=5;

        				if (attempt==0) //default first
        				{
        					InetSocketAddress sock=new InetSocketAddress(bindport);
        					socket=new DatagramSocket(null);
        					socket.setReuseAddress( true );
                    		socket.bind(sock);
        				}
        				else
        					socket=new DatagramSocket(bindport);
                        
        				st = 6;
        				if (connectOnInit && !connectAttempted && remotePort>0)
        				{
        					try
        					{
        						connectAttempted=true;
        						st = 7;
        						// Resolves the remote host through context.resolve, then detects
        						// the local IP the same way bind does, reusing a valid cached
        						// address for the first two checks.
        						socket.connect(context.resolve(remoteHost, 10), remotePort);
        						log(5,"EVENT, udp connected on initb to "+context.hostPort(remoteHost, remotePort));
        						
				                if (localAddrAttempts<context.maxLocalIpChecks && context.detectedLocalIp.length()<3 && channelType!=4 && this.localPort != context.apiLocalPort)
								{
									try 
									{
										localAddrAttempts++;
										if (localHost.length()>0 && localAddrAttempts<=2 && context.isValidIp(localHost))
											;
										else
											localHost=context.localHostOf(socket.getLocalAddress());
										
										if (localHost.length()>2 && context.isValidIp(localHost) && !context.isUnspecified(localHost) && !context.isLocalhost(localHost) && context.isUsableLocalIp(localHost))
										{
											context.detectedLocalIp=localHost;
											context.lastLocalIp=context.detectedLocalIp;
											context.addKnownAddress(localHost);
											log(3,"EVENT,udplocaladdress(7) is "+context.detectedLocalIp);
										}
									} catch (Throwable e2){}
								}
                                
        						connected=true;
        					}
        					catch (Throwable e)
        					{
                                context.logError(3,"udp set connectedb", e);
        					}
        				}
                        
        				try
        				{
        					if (context.socketTimeout>0)
        						socket.setSoTimeout(context.socketTimeout);
        				}
        				catch (Throwable e)
        				{
                            context.logError(5,"udp set timeout", e);
        				}
        					
        				localPort=bindport;
        				
        				bound=true;
        				if (localPort>0)
        				{
							st = 8;
							setPaused(false);
            				// start is called without checking the thread state, so this path
            				// expects a channel whose thread has not run yet.
            				start();
        				}

        				return localPort;
        			}
                }
                catch (Throwable e)
                {
                    context.logException(3,"udp strict bind " + "(" + SipCore.intToStr(st) + ")", e);
                    if (socket!=null)
                    {
                        try {socket.close();} catch (Throwable e2) {}
                        socket=null;
                    }
                    attempt++;
                    continue;
                }
                break;
    		}
            log(0, "ERROR,udp cannot strict bind on "+ SipCore.intToStr(bindport));
    		
            return 0;
        }
        catch (Throwable e)
        {
            return 0;
        }
	}
	
	/**
	 * True when at least two matching address answers arrived for this very local port and
	 * something was sent within the last 59 s; in tunnel mode with a tunnel present, a stun port
	 * above 6 is enough.
	 */
	public final boolean isPathReady()
	{
		if (stunAnswers>1 && publicPort>7 && stunLocalPort==localPort && publicHost.length()>0 && SipCore.now()-lastSendTime < 59000)
			return true;
		else if (context.tunnelMode && context.tunnel!=null && context.stunPort>6)
			return true;
		else
			return false;
	}

	/**
	 * Text convenience: binds first when needed and sends the bytes with no endpoint argument,
	 * leaving the current endpoint in place. Returns false on a closed channel. An exception is
	 * recorded on the core like a network send error.
	 */
	public final boolean sendText(String host, int port, String data)
	{
		try
		{
			if (closed) return false;

			if (socket==null || !bound) bind(localPort);
			byte[] res=SipCore.toBytes(data);
			return send(host, port, res, res.length, null);
		}
		catch (Throwable e) 
		{
			context.logException(2,"udp send buff1 "+context.hostPort(host, port), e);
			context.sendErrorTime = SipCore.now();
			if (context.sendState==1) context.sendState=2;
			context.onNetworkError(false);
		}
		return false;
	}

	byte sendPacket_data[] = null;
	int sendPacket_length = 0;
	
	/**
	 * One packet object reused by every send path. Its address is resolved again only when the
	 * host string differs from sendAddressCache, and its data points at whichever buffer the last
	 * send used.
	 */
	DatagramPacket sendPacket=null;
	String sendAddressCache="";
	/**
	 * Target of the last send, used by the keepalive in run and by resolvePort to pick an address
	 * family.
	 */
	String lastSendHost="";
	int lastSendPort=0;
	/**
	 * Source of the last accepted datagram; send falls back to it when given an incomplete target,
	 * so media can flow back to where the peer actually sends from.
	 */
	String recvHost="";
	int recvPort=0;

	//resend if unable to send due to no network in that case
	byte[] resendData=null;
	/**
	 * Copy of the last packet whose send failed, with its target and endpoint; reinit replays it
	 * after rebinding, and a length of 0 means nothing is pending.
	 */
	int resendLength=0;
	CallSession resendEndpoint=null;
	String resendHost="";
	int resendPort=0;

	//if endpoint is set able, it will be used for rtp encoders make sure it is the right one
	public final boolean send(String host, int port, byte[] data, int length, CallSession endpointParam)
	{
        // Sends one datagram and returns true only when it reached the socket or the tunnel queue.
        // It repairs a missing target from the last receive source and strips IPv6 brackets. It
        // then tries P2P encryption, diverts to the tunnel, and makes sure the socket is bound and
        // connected as configured. Exactly one of the P2P, DTLS, media-encryption or plain
        // branches sends. Failures are logged, throttled, and may queue the packet for reinit; st
        // records the last step reached.
        int st=0;
		try 
		{
            st = 1;

            // Closed channels and empty payloads are refused before any state changes.
            if (closed || length<=0) return false;

			st = 14111;

			if (endpointParam!=null && endpoint != endpointParam)
					endpoint = endpointParam;

			st = 14112;
			
			//if some data missing, use the recvPort..
			if (host==null || port<2 || port >70000 || host.length()<2)
			{
				// Reached when host is null or shorter than 2 characters, or port is outside 2 to
				// 70000; the payload then goes to recvHost and recvPort if a packet was ever
				// received, and is otherwise refused.
				st = 4;
				
				//call on hold
				if (holdSent)
					return false;
				
				// Port 0 with a remote RTP port of 0 marks a call on hold; the first such send
				// sets holdSent, and every later fallback send returns false at once until the
				// next bind.
				if (port==0 && endpointParam!=null && endpointParam.media.remoteRtpPort==0)
				{
					holdSent=true;
					log(5, "EVENT,no RTP send because remote port is set to 0 -call hold");
					return false;
				}

				if (recvPort>0)
				{
					if (context.traceLevel>=5) log(5,"WARNING, udp target not set ("+context.hostPort(host, port)+"). correcting to recv "+context.hostPort(recvHost, recvPort));
				}
				else
				{
					// With no receive source to fall back on, a null host is logged, sessions
					// whose state is below 12 or at least 15 fail silently, and other targets are
					// logged as invalid.
					if (host==null)
					{
						log(2,"ERROR,null udp send address "+context.hostPort(host, port)+" "+SipCore.intToStr(length));
						return false;
					}
					else if (this.endpoint!=null && (this.endpoint.state < 12 || this.endpoint.state >=15))
					{
                        return false;
					}
					else if (endpointParam!=null && endpointParam.media!=null) {
						log(2,"ERROR,invalid udp send address "+context.hostPort(host, port)+" "+SipCore.intToStr(length)+" "+endpointParam.media.info);
						return false;
					}
					else 
					{
						log(2,"ERROR,invalid udp send address "+context.hostPort(host, port)+" "+SipCore.intToStr(length));
						return false;
					}
				}
				
				port=recvPort;
				host=recvHost;
			}
			
			// Removes the brackets from an IPv6 literal; a result shorter than 2 characters, as
			// from "[]", is refused.
			if (host.charAt(0) == '[') //ipv6
			{
				host=context.between(host, "[", "]");
				if (host.length() < 2)
				{
					log(2,"ERROR,invalid udp ipv6 send address "+context.hostPort(host, port)+" "+SipCore.intToStr(length));
					return false;
				}
			}
			
			st = 14113;
			if (context.logLevel >= 9) log(9, "EVENT, udp send to "+context.hostPort(host, port)+" "+SipCore.intToStr(length)+" bytes");
			
			// Deep audio tracing checks the RTP version, the top two bits of the first 32-bit
			// word, and logs the packet in hex unless it is 1 or 2.
			if (context.logLevel >= 12 && channelType==1 && length >= 12 && data!=null)
			{
				st = 14114;
				
				byte[] b=new byte[4];
				System.arraycopy(data, 0, b, 0, 4);
				int fsturi = ByteConverter.readInt(b);
				st = 3;
				int version = (fsturi >>> 30) & 3;
				if (version != 1 && version != 2)
					log(4,"WARNING, (rtp) invalid rtp version on send: "+SipCore.intToStr(version)+" len: "+SipCore.intToStr(length)+" ("+ SipCore.bytesToHex(data, length) +" to "+context.hostPort(host, port)+")");
			}

			st = 14115;
			// Positive only when the endpoint encrypted this packet into its p2pBuffer; that
			// length then selects the P2P branch below and keeps the packet out of the tunnel.
			int p2pEncoderLen=0;
			
			//p2p mode
			if (SipCore.p2pEncryption>0 && port > 9 && endpoint != null && port==p2pPort && host.equals(p2pHost) && p2pHost.length()>0 && SipCore.isRtpPacket(data, length) && this!=context.rawChannel)
			{
				st = 60011;
				p2pEncoderLen = endpoint.encryptP2p(data, length);
			}
			
			//tunnel mode
			if (p2pEncoderLen<=0 && context.tunnelMode && context.tunnel != null && channelType<=4 && this!=context.rawChannel)
			{
				// Channels of type 4 or lower hand the packet to the tunnel as kind 15 and return
				// its result without touching the socket; the core's rawChannel keeps using its
				// socket.
				st = 60012;
				lastSendTime=SipCore.now();
				return context.tunnel.queueData(15, data, length);
			}
			
            // A send on an unbound channel binds it first, to localPort, or to an automatic port
            // when localPort is 0; if that fails, the send returns false.
            st = 14116;
            
			if (socket==null || !bound) 
			{
			    st = 2;
                bind(localPort);
			}
			if (!bound)
			{
				return false;
			}
			
			//Disconnect if connected & destination changed
			st = 3;
			// A connected DatagramSocket cannot send to another address, so a changed destination
			// drops the connection. The socket is closed and the same local port rebound with
			// SO_REUSEADDR, falling back to a plain bind if that throws.
			if (connected && (port!=remotePort || !remoteHost.equals(host)))
			{
				try
				{
					st = 5;
					connected = false;
					socket.close();
					socket=null;
					
					InetSocketAddress sock=new InetSocketAddress(localPort);
					socket=new DatagramSocket(null);
					socket.setReuseAddress( true );
            		socket.bind(sock);
        		}
        		catch (Throwable e5)
				{
                    context.logError(5,"udp disconnect on send a", e5);
					try
					{
						if (socket!=null) socket.close();
						socket=null;
						socket=new DatagramSocket(localPort);
					}
					catch (Throwable e6)
					{
                        context.logError(5,"udp disconnect on send b", e6);
					}
					
				}
			}
			
			//connect 
			if (connectOnSend && !connected && !connectAttempted)
			{
				// With connectOnSend, the first destination seen becomes the connected peer;
				// connectAttempted is set before trying, so a failed connect is not retried on
				// later sends.
				try
				{
					st = 6;
					connectAttempted=true;
					socket.connect(context.resolve(host, 11), port);
					log(5,"EVENT, udp connected on send to "+context.hostPort(host, port));
					connected=true;
				}
				catch (Throwable e)
				{
                    context.logError(3,"udp set connected on send", e);
				}
			}

			//send the packet
			
			st = 14117;
			
			// Keeps the keepalive target and the family fallback of resolvePort pointed at the
			// latest destination.
			if (lastSendPort!=port || !host.equals(lastSendHost))
			{
				lastSendPort=port;
				lastSendHost=host;
			}
		
			if (p2pEncoderLen>0)
			{
				st = 6009;
				// The P2P payload sits in the endpoint's p2pBuffer, so the packet points there
				// rather than at data.
				if (sendPacket==null)
				{
					sendPacket = new DatagramPacket(this.endpoint.p2pBuffer, p2pEncoderLen, context.resolve(host, 14), port);
				}
				else
				{
					if (!sendAddressCache.equals(host))
					{
						sendAddressCache=host;
						sendPacket.setAddress(context.resolve(host, 15)); 
					}
					sendPacket.setPort(port);
	
					sendPacket.setData(this.endpoint.p2pBuffer, 0, p2pEncoderLen);
					sendPacket.setLength(p2pEncoderLen);
				}
				st = 60010;
				socket.send(sendPacket);
				lastSendTime=SipCore.now();
			} else if ((( (context.dtlsEnabled && context.dtlsKey!=null && context.dtlsKey.length>8) || (context.videoTunnel>0 && context.dtlsKey!=null && context.dtlsKey.length>8 && SipCore.videoTunnelHost.length()>0 && SipCore.videoTunnelHost.equals(host))) && (length > 0 && !context.isDtlsPacket(data, length) && this!=context.rawChannel) )) //dtls encoder
			{
				// Chosen when DTLS is enabled with a key longer than 8 bytes, or when a video
				// tunnel is set and the target equals SipCore.videoTunnelHost; payloads already in
				// DTLS form, and the rawChannel, go to the later branches.
				st = 777;
				// The buffer is grown to the payload plus 128 bytes of headroom for the encoder,
				// and dtlsEncode's return value becomes the length sent.
				if (encodeBuffer==null || encodeCapacity < length+128 )
				{
					encodeBuffer=new byte[length+128]; //reserve extra space for enc
					encodeCapacity=length+100;
				}
				
				length=context.dtlsEncode(data, length, encodeBuffer);

				if (sendPacket==null)
				{
					sendPacket = new DatagramPacket(encodeBuffer, length, context.resolve(host, 16), port);
				}
				else
				{
					if (!sendAddressCache.equals(host))
					{
						sendAddressCache=host;
						sendPacket.setAddress(context.resolve(host, 17)); 
					}
					sendPacket.setPort(port);
	
					sendPacket.setData(encodeBuffer, 0, length);
					sendPacket.setLength(length);
				}
				st = 8;
				socket.send(sendPacket);
				lastSendTime=SipCore.now();
			}
			//SRTP
			else if (
                    SipCore.encryptMedia && !context.tunnelMode && //not for tunnel
                    length > 0 && !context.isEncrypted(data, length) && this!=context.rawChannel && 
                    !(data[0]=='D' && data[1]=='a' && data[2]=='6' && data[3]=='A') && 
                    !((data[0]=='.' || data[0]==context.encMarker) && data[2] == (data[1] ^ context.encXor1) && data[3] == (data[1] ^ context.encXor2) && data[4] == (data[1] ^ context.encXor3) && data[5] == (data[1] ^ context.encXor4))
                    )
			{
                // Media encryption applies when encryptMedia is on outside tunnel mode and the
                // payload does not already look encrypted. That rules out payloads accepted by
                // context.isEncrypted, payloads with the fixed four-byte prefix, and those whose
                // first byte is '.' or encMarker with bytes 2 to 5 equal to byte 1 XORed with
                // encXor1 to encXor4.
                st = 7;
				if (encodeBuffer==null || encodeCapacity < length+128 )
				{
					encodeBuffer = new byte[length+128]; //reserve extra space for enc
					encodeCapacity = length+100;
				}
				
				length=context.encrypt(encodeBuffer, 0, data, length, true);

				if (sendPacket==null)
				{
					sendPacket = new DatagramPacket(encodeBuffer, length, context.resolve(host, 18), port);
				}
				else
				{
					if (!sendAddressCache.equals(host))
					{
						sendAddressCache=host;
						sendPacket.setAddress(context.resolve(host, 19)); 
					}
					sendPacket.setPort(port);
	
					sendPacket.setData(encodeBuffer, 0, length);
					sendPacket.setLength(length);
				}
				st = 8;
				socket.send(sendPacket);
				lastSendTime=SipCore.now();
			}
			else
			{
				// Plain send: the packet points straight at the caller's array and the given
				// length.
				st = 9;
				if (sendPacket==null)
				{
					sendPacket = new DatagramPacket(data, length, context.resolve(host, 20), port);
				}
				else
				{
					if (!sendAddressCache.equals(host))
					{
						sendAddressCache=host;
						sendPacket.setAddress(context.resolve(host, 21));
					}
					sendPacket.setPort(port);

					sendPacket.setData(data, 0, length);
					sendPacket.setLength(length);
				}
				st = 10;
				socket
						.send(sendPacket);
				lastSendTime=SipCore.now();
			}
			
			st = 10101;
			// The socket's family is learned from the first successful target when bind could not
			// fix it.
			if (portMode==0)
				portMode=context.familyOf(host, portMode);
			
			// For audio and video, context.duplicateSends extra copies follow the first, so a
			// setting of 2 sends each packet three times. Copies pause for 60 s after
			// context.duplicateSuppressTime, and a timestamp in the future also allows them.
			if (context.duplicateSends>0 && (channelType==1 || channelType==3) && (context.duplicateSuppressTime == 0 || SipCore.now()-context.duplicateSuppressTime > 60000 || SipCore.now()-context.duplicateSuppressTime < 0) && this!=context.rawChannel) //send double video and audio rtp
			{
				st = 11;
				for (int i=0; i < context.duplicateSends; i++)
				{
					socket
					.send(sendPacket);
				}
			}

            // Local IP detection limited by the shared localAddrAttempts counter: a valid cached
            // localHost is reused for the first two attempts, and later ones ask the socket again;
            // RTSP channels and the API port never store a result.
            st = 10102;
			//ConnectedLocalIpDetection
			if (localAddrAttempts<context.maxLocalIpChecks && context.detectedLocalIp.length()<3 && this!=context.rawChannel)
			{
				try 
				{
					localAddrAttempts++;
					if (localHost.length()>0 && localAddrAttempts<=2 && context.isValidIp(localHost))
						;
					else
						localHost=context.localHostOf(socket.getLocalAddress());
					
					if (localHost.length()>2 && context.isValidIp(localHost) && !context.isUnspecified(localHost) && !context.isLocalhost(localHost) && this.channelType != 4 && this.localPort != context.apiLocalPort)
					{
						if (context.isUsableLocalIp(localHost))
						{
							context.detectedLocalIp=localHost;
							context.lastLocalIp=context.detectedLocalIp;
							context.addKnownAddress(localHost);
							log(3,"EVENT,udplocaladdress(2) is "+context.detectedLocalIp);
						}
					}
				} catch (Throwable e){}
			}
			
			// A successful send clears one pending reinit, the error timer and the static
			// permission-lost flag.
			if (pendingSends>0)
				pendingSends--;
			errorTime=0;
			SipCore.networkPermissionLost=false;
			return true;
		}
        catch (Throwable e)
        {
            // Every failure is logged briefly; the full handling runs at most once every 2 s. It
            // can mark the network lost, queue the packet for a resend and set errorTime so run
            // calls reinit.
            String errs="";
            if (e.getMessage()!=null) errs=e.getMessage();
			
			// Call state 2 with the app in the background is logged quietly, and the resend logic
			// below does not queue for it.
			if (context.callState()==2 && context.isInBackground())
			{
				context.logMessage(5,"EVENT,(ctch) udp cannot send in idle ("+SipCore.intToStr(st)+") "+context.hostPort(host, port)+" "+errs, false);
			}
			else
				context.logCaught(5,"udp send buff5 at oop: "+ SipCore.intToStr(st)+" to "+context.hostPort(host, port)+" size: "+SipCore.intToStr(length), e);
            
			if (context.sendState==1) context.sendState=2;
			context.sendErrorTime = SipCore.now();
			if (context.lastSendErrorLog==0 || SipCore.now()-context.lastSendErrorLog > 2000)
			{
				context.logCaught(2,"udp send buff "+context.hostPort(host, port), e);
				long prevSendErrorLog=context.lastSendErrorLog;
				context.lastSendErrorLog=SipCore.now();
				
				// Permission and unreachable errors are handled only when no resend is already
				// waiting, that is, while errorTime is 0.
				if (errorTime==0 && (errs.contains("peration not permitte") || errs.contains("EPERM") || errs.contains("etwork is unreachable") || errs.contains("ENETUNREACH")))
                {
                    context.networkErrorTime=SipCore.now();
					
					// An unreachable error more than 30 s after the previous full log also sets
					// noNetwork and logs a level 1 error.
					if ((prevSendErrorLog==0 || SipCore.now()-prevSendErrorLog > 30000) && (errs.contains("etwork is unreachable") || errs.contains("ENETUNREACH")))
					{
						log(5,"ERROR,no network connection c "+SipCore.intToStr(context.networkType)+" "+ SipCore.intToStr(context.networkState)+ " "+SipCore.longToStr(SipCore.now()-context.networkChangeTime));
						log(1,"ERROR,No network connection");
						
						if (context.noNetwork<=0) context.noNetwork=1;
					}
				
					if (context.callState()!=2 || !context.isInBackground())
                    {
						// Treats a recent reinit as still at work: a reinit within the last hour,
						// at least one pending send, background now or a foreground reinit,
						// netErrorTime unset, 15 s old or background, 5+ pending sends or a reinit
						// within 450 s, and 3+ or within 45 s. Example: pendingSends 2 and a
						// reinit 60 s ago fail the last test, so a resend is queued; pendingSends
						// 1, a reinit 30 s ago and background queue nothing.
						if (lastReinitTime!=0 && pendingSends>=1 && (wasIdle || context.isInBackground()) && (context.netErrorTime==0 || SipCore.now()-context.netErrorTime >= 15000 || context.isInBackground()) && SipCore.now()-lastReinitTime <= 3600000 && (pendingSends>=5 || SipCore.now()-lastReinitTime <= 450000) && (pendingSends>=3 || SipCore.now()-lastReinitTime <= 45000))
						{
							// On API level 26 or higher, a permission error outside call state 2,
							// with no notice shown yet, sets the static networkPermissionLost
							// flag.
							if (!SipCore.networkPermissionLost && context.apiLevel>=26 && (errs.contains("peration not permitte") || errs.contains("EPERM")) && context.callState()!=2 && !context.networkNoticeShown)
							{
								SipCore.networkPermissionLost=true;
							}
						}
						else
						{
							//resend if not queued on error
							if (length > 30)
							{
								// Only payloads over 30 bytes are kept; the copy has 128 spare
								// bytes and is stored with the endpoint and target, so reinit can
								// replay it unchanged.
								resendData=new byte[length+128];
								System.arraycopy(data, 0, resendData, 0, length);
								resendLength=length;
								resendEndpoint = endpoint;
								resendHost = host;
								resendPort = port;
							}
							
							// errorTime makes run call reinit on its next pass, as long as it is
							// under 60 s old.
							errorTime=SipCore.now();
						}
                    }
                } else if (errs.contains("cess deni"))
				{
					// Access-denied messages only set the flags; they neither queue a resend nor
					// set errorTime.
					context.accessDenied=true;
					if (!SipCore.networkPermissionLost && context.apiLevel>=26 && context.callState()!=2 && !context.networkNoticeShown)
					{
						SipCore.networkPermissionLost=true;
					}
				}
				// Called for every failure handled in the 2 s window, whatever its message.
				context.onNetworkError(false);
			}
		}
		return false;
	}
	
	/**
	 * Prefers the cached localHost, then the socket's own local address, then the core's local
	 * address for this channel's family; any exception falls through to the last.
	 */
	final String getLocalHost()
	{
        try
        {
		    if (localHost.length()>0 && context.isValidIp(localHost))
		    	return localHost;
		    
		    if (socket!=null)
		    {
	            String lh=context.localHostOf(socket.getLocalAddress());
	            
	            if (context.isValidIp(lh))
	            {
	            	return lh;
	            }
		    }
        }
        catch (Throwable e)
        {
        }
		return context.localAddress(true, true, resolvePort(0, false));
	}

    /**
     * Cached local IP shared by bind, send, getLocalHost and run.
     */
    private String localHost="";
    /**
     * Packets counted since the last bind; it decides how many arrivals get logged.
     */
    int packetCount=0;
    /**
     * Counter and current interval for the simulated packet loss in run.
     */
    int dropCounter=0;
    int dropInterval=0;
    /**
     * Last state reported to the core: 1 paused, 2 idle, 3 audio or video active, 0 before any
     * report; each change is reported once.
     */
    int stateCode = 0;
    /**
     * True from a receive error until the next packet that passes the size check; log lines show
     * it as err or ok.
     */
    boolean lastError=false;

    /**
     * Receive loop of the thread started by bind. Each pass rebinds if unbound, reinits after a
     * recent send error, may send a keepalive, honors pause and blocks on receive. It then filters
     * paused, simulated-loss, empty, duplicate and oversize packets and decodes the rest. Each
     * decoded packet is consumed as an address answer or P2P discovery message, or dispatched by
     * channelType. The loop runs until stopped or closed, then calls stopChannel.
     */
    @Override
    public final void run()
    {
        // st and sb record the last step reached, for the fatal log.
        int st = 0;
        int sb = 0;

        try 
        {
        	st = 1;
            if (this.stopped) return;
            
            context.threadStarted("TUDP");

            startTime=SipCore.now();
            // Non-media channels report idle once at start; audio and video report only when RTP
            // actually arrives.
            if (channelType!=1 && channelType!=3)
            {
            	stateCode=2;
            	context.setIdleState("udp111");
            }
            
            st = 2;
            // The socket fills the first buffer and decoders write into the second, so a decoder
            // never overwrites its own input; lastData holds the previous packet for duplicate
            // detection.
            byte[] recPacketData = new byte[SipCore.maxPacketSize+256];
            byte[] recPacketData2 = new byte[SipCore.maxPacketSize+256];

            DatagramPacket inpacket = new DatagramPacket(recPacketData, recPacketData.length - 100);
            int lastLen=0;
            int lastPort=0;
            long lastRec=0;
            InetAddress lastAddr=null;
            byte[] lastData=new byte[SipCore.maxPacketSize+256];
            boolean paused = false;
           
            st = 3;
            boolean error=false;
            this.lastError=false;
                 
            while (!this.stopped && !this.closed)
            {
                try
                {
                	// An unbound channel retries its requested port once a second.
                	if (!bound)
                    {
                		st = 4;
                    	SipCore.sleepMs(1000);
                    	bind(this.requestedPort);
                    	continue;
                    }
                	
                	// reinit runs only within 60 s of the failure that set errorTime; older errors
                	// are left alone.
                	if (errorTime!=0 && SipCore.now()-errorTime < 60000)
                	{
                		reinit();
                	}
                	
                	//keepalive if nothing was sent or received for a while
                	keepAlive:
                	{
	                	// Sends a bare CRLFCRLF to the last send target outside tunnel mode, once
	                	// at least two address answers arrived and the channel has gone quiet.
	                	// With a 25 s interval, that is after 50 s without sending, or after 25 s
	                	// without sending and 25 s without receiving.
	                	if (this.lastSendTime!=0 && !context.tunnelMode && context.tunnel==null && context.keepAliveInterval(0, true, true)>0 && lastSendPort>6 && stunAnswers>1 && publicPort>7 && (((SipCore.now() - lastSendTime)) > 2*context.keepAliveInterval(0, true, true) ||
	                			(((SipCore.now() - lastSendTime)) > context.keepAliveInterval(0, true, true) && ((SipCore.now() - lastPacketTime)) > context.keepAliveInterval(0, true, true))))
	                	{
	                		// In keepalive modes 2 and below, the network state is rechecked, and
	                		// no keepalive goes out in the background.
	                		if (context.keepAliveMode <= 2)
	                		{
	                			SipCore.checkNetworkState();
	    	                	if (context.isInBackground())
	    	                    {
	    	                    	break keepAlive;
	    	                    }
	                		}
	                		
	                		st = 5;
	                		this.lastSendTime=SipCore.now();
	                        String data="\r\n\r\n";
	        				byte[] res=SipCore.toBytes(data);
	        				socket.send(new DatagramPacket(res, res.length, InetAddress.getByName(lastSendHost), lastSendPort));
	                	}
                	}
                	
                	// The first paused pass reports the paused state once. For the first 35 s of a
                	// pause the loop still reads and discards packets; after that, or if the clock
                	// went backwards, it only sleeps 100 ms per pass without touching the socket.
                	if (pauseTime!=0)
                	{
                		st = 6;
                		if (!paused) 
                		{
                			st = 7;
                			paused=true;
                			
                			if (stateCode!=1)
                			{
                				stateCode=1;
                				context.setPausedState("udp11");
                			}
                		}
                		
                		if (SipCore.now()-pauseTime > 35000 || SipCore.now()-pauseTime < 0)
                		{
                			SipCore.sleepMs(100);
                			continue;
                		}
                	} else if (paused)
                	{
                		// Leaving a pause reports idle, unless the state was never reported or is
                		// already idle.
                		st = 8;
        	            paused=false;
        	            
                		if (stateCode!=2 && stateCode!=0)
                    	{
                    		stateCode=2;
                    		context.setIdleState("udp12");
                    	}
                	}
                    
					st = 9;
                	// Restores the receive buffer and its usable length each pass, since the last
                	// receive shrank the length and P2P replies pointed the packet at other data.
                	inpacket.setData(recPacketData, 0, recPacketData.length - 200);
                	inpacket.setLength(recPacketData.length - 200);
                   
                	lastRecvTime=SipCore.now();  
                	st = 10;
                   
                	// Blocks until a datagram arrives, the socket timeout expires or the socket is
                	// closed; the last two throw into the catch below.
                	this.socket.receive(inpacket);
                	
					st = 11;
                	if (context.logLevel > 5 && channelType==0 && inpacket.getLength()>0)
                    	log(6,"EVENT,signaling packet received "+ SipCore.intToStr(inpacket.getLength()));
					
					// Packets that arrive during a pause are dropped; audio counts them in
					// skippedPackets only when that counter is already positive.
					if (pauseTime != 0)
					{
						st = 12;
						if (context.logLevel >= 6) log(6, "EVENT,skipping incoming packet on pause");
						if (channelType == 1 && context.skippedPackets > 0 && inpacket.getLength() > 11)
							context.skippedPackets++;
						continue;
					}
					
					//Random Packet Drop Emulator
					if (context.simulatePacketLoss)
					{
						// Drops every dropInterval-th packet and draws a new interval of 2 to 20
						// after each drop. Example: with interval 5, packet 5 is dropped; if the
						// new interval is 3, packet 6 is dropped too, since the counter keeps
						// running.
						st = 13;
						dropCounter++;
						if (dropInterval <= 0) dropInterval = context.random(2, 20);
						if (dropCounter % dropInterval == 0)
						{
							dropInterval = context.random(2, 20);
							continue;
						}
					}
					
					// Zero-length reads wait before the next pass: 70 or 150 ms in power saving, 1
					// ns with fast polling, otherwise 5 ms.
					if (inpacket.getLength() <= 0)
					{
						st = 14;
						
						if (context.logLevel >= 6)
							log(6, "WARNING,emtpy udp packet received");
						
						if (context.isPowerSaving())
                		{
							if (context.fastPolling)
								sleep(70);
							else
								sleep(150);
                		}else if (context.fastPolling)
						{	
							sleep(0,1);
						}
						else 
							sleep(5);
						continue;
					}
					
					//skip duplicated packets
					if (context.dropDuplicates>0)
					{
						// A packet matching the previous one in length, source port, source
						// address and bytes within 100 ms is skipped; any other packet becomes the
						// new reference.
						if (lastLen==inpacket.getLength() && lastPort==inpacket.getPort() && SipCore.now()-lastRec < 100 && lastAddr.equals(inpacket.getAddress()) && SipCore.bytesEqual(inpacket.getData(), lastData, lastLen) && SipCore.now()-lastRec >= 0)
						{
							if (context.logLevel >= 6)
							{
								if (context.logLevel >= 10)
									log(10, "EVENT,duplicate udp packet received and skipped: \r\n"+SipCore.dumpBytes(inpacket.getData(), inpacket.getLength()));
								else 
									log(6, "EVENT,duplicate udp packet received and skipped "+SipCore.intToStr(lastLen));
							}
							continue;
						}
						else
						{
							System.arraycopy(inpacket.getData(), 0, lastData, 0, inpacket.getLength());
							lastLen=inpacket.getLength();
							lastAddr=inpacket.getAddress();
							lastPort=inpacket.getPort();
							lastRec=SipCore.now();
						}
					}
					
					// Only packets that passed the filters are counted and timestamped, and such a
					// packet clears any pending reinit trigger.
					packetCount++;
					lastPacketTime = SipCore.now();
					context.receivedBytes += inpacket.getLength();
					
					if (errorTime != 0)
					{
						errorTime = 0;
					}
	            
                    // Logs packets 1 to 4 at logLevel 4, packets 1 to 9 at 5 and above, and every
                    // packet from 9 on; otherwise the first packet after an error is logged as a
                    // resume.
                    if ((context.logLevel > 3 && packetCount < 5) || (context.logLevel >= 5 && packetCount < 10) || (context.logLevel >= 9))
                    {
                        error = false;
                    	st = 15;
                        if (packetCount == 1)
                            log(5,"EVENT,first udp packet received to "+ getTypeName()+ " port "+ SipCore.intToStr(localPort)+" from " + context.hostPort(context.hostOf(inpacket.getAddress()), inpacket.getPort()) +". length is "+ SipCore.intToStr(inpacket.getLength()));  
                        else
                            log(5,"EVENT,udp packet "+ SipCore.intToStr(packetCount)+  " received to "+ getTypeName()+ " port "+ SipCore.intToStr(localPort)+" from " + context.hostPort(context.hostOf(inpacket.getAddress()), inpacket.getPort()) +". length is "+ SipCore.intToStr(inpacket.getLength()));  
                    }
                    else if (error && context.logLevel > 3)
                    {
                        error = false;
                        log(5,"EVENT,udp resumed after error "+SipCore.intToStr(packetCount)+ " received to "+ getTypeName()+ " port "+ SipCore.intToStr(localPort)+" from " + context.hostPort(context.hostOf(inpacket.getAddress()), inpacket.getPort()) +". length is "+ SipCore.intToStr(inpacket.getLength()));
                    }
                    
                    // Payloads longer than maxPacketSize - 2 are rejected, even though the buffer
                    // is larger.
                    if (inpacket.getLength() > SipCore.maxPacketSize - 2)
					{
						log(5,"WARNING, incoming packet length is too big "+SipCore.intToStr(inpacket.getLength()));
						continue;
					}
                    
                    lastError=false;
                	
                    if (portMode==0)
                		portMode=context.familyOf(context.hostOf(inpacket.getAddress()), portMode);
                    
                    // finalLocalIp is filled from this socket's local address when local IP
                    // detection is on and no value exists yet.
                    if (SipCore.localIpDetection() && context.finalLocalIp.length()<=0)
					{
						try
						{
							if (localHost.length()>0 && context.isValidIp(localHost))
								;
							else
								localHost=context.localHostOf(socket.getLocalAddress());
							if (context.isValidIp(localHost) && context.isUsableLocalIp(localHost))
	                    		context.finalLocalIp=localHost;
						}
						catch (Throwable e)
						{
						}
					}
                	
					// Same detection as in send, with the cached address reused for the first
					// three attempts; this path does not update context.lastLocalIp.
					if (localAddrAttempts<context.maxLocalIpChecks && context.detectedLocalIp.length()<3)
					{
						try 
						{
							localAddrAttempts++;
							if (localHost.length()>0 && localAddrAttempts<=3 && context.isValidIp(localHost))
								;
							else
							{
								try
								{
									localHost=context.localHostOf(socket.getLocalAddress());
								}
								catch (Throwable e){}
							}
							
							if (localHost.length()>2 && context.isValidIp(localHost) && !context.isUnspecified(localHost) && !context.isLocalhost(localHost) && this.channelType != 4 && this.localPort != context.apiLocalPort)
							{
								if (context.isUsableLocalIp(localHost))
								{
									context.detectedLocalIp=localHost;
									context.addKnownAddress(localHost);
									log(3,"EVENT,udplocaladdress(3) is "+context.detectedLocalIp);
								}
							}
						} catch (Throwable e){}
					}
					
                    st = 17;
                    // One decoder per packet. Audio from the P2P peer is decrypted, falling back
                    // to the raw bytes on failure. Tunnel traffic from localhost and other tunnel
                    // traffic are copied raw. DTLS packets are decoded when a key longer than 8
                    // bytes exists, and everything else goes through context.decrypt. All write
                    // into the second buffer.
                    int decodeLen=0;
                    
					//decrypt packets addressed to p2p call
					if ( SipCore.p2pEncryption>0 && channelType==1 && endpoint != null && inpacket.getPort()==p2pPort && p2pPort>9 && context.hostOf(inpacket.getAddress()).equals(p2pHost) && p2pHost.length()>0)
					{
						st = 18;
						decodeLen = endpoint.decryptP2p(inpacket.getData(), inpacket.getLength(), recPacketData2);
						
						if (decodeLen<=0)
						{
							st = 19;
							if (context.logLevel >= 9)
								log(8,"WARNING,xxxxx p2p ep cannot decrypt from "+context.hostPort(context.hostOf(inpacket.getAddress()), inpacket.getPort()));
							decodeLen=inpacket.getLength();
							System.arraycopy(inpacket.getData(), 0, recPacketData2, 0, inpacket.getLength());
						}
					}
					else if (context.tunnelMode && context.tunnel != null && context.isLocalhost(context.hostOf(inpacket.getAddress())))
	                {
						st = 20;
						decodeLen=inpacket.getLength();
						System.arraycopy(inpacket.getData(), 0, recPacketData2, 0, inpacket.getLength());
	                }
					//dtls packets
					else if (context.dtlsEnabled && context.dtlsKey!=null && context.dtlsKey.length>8 && context.isDtlsPacket(inpacket.getData(), inpacket.getLength()))
					{
						st = 21;
						decodeLen=context.dtlsDecode(inpacket.getData(), inpacket.getLength(), recPacketData2);
					}
					else if (context.videoTunnel>0 && context.dtlsKey!=null && context.dtlsKey.length>8 && context.isDtlsPacket(inpacket.getData(), inpacket.getLength()))
					{
						st = 21555;
						decodeLen=context.dtlsDecode(inpacket.getData(), inpacket.getLength(), recPacketData2);
					}
					else if (context.tunnelMode && context.tunnel!=null)
					{
						st = 22;
						decodeLen=inpacket.getLength(); 
						System.arraycopy(inpacket.getData(), 0, recPacketData2, 0, inpacket.getLength());
					}
					//decode standard packets
					else
					{
						st = 23;
						decodeLen=context.decrypt(recPacketData2, 0, inpacket.getData(), inpacket.getLength());
					}
					byte[] msg=recPacketData2;
					int msglen=decodeLen;
					// A decoder result of 0 or less drops the packet.
					if (decodeLen<=0)
					{
						if (context.logLevel >= 5)
							log(5,"WARNING,decoded packet is empty");
						continue;
					}
					
					// A decoded packet shows the network is working, so noNetwork is cleared.
					SipCore.decodedBytes +=decodeLen;
                    context.lastReceiveTime=SipCore.now();
                    context.noNetwork=0;
					
                    //stun
					st = 24;
					// A decoded payload longer than 15 bytes starting with "Raddr f" is an address
					// answer; audio and video channels consume it, others ignore it.
					if (decodeLen > 15 && msg[0]=='R' && msg[1]=='a' && msg[2]=='d' && msg[3]=='d' && msg[4]=='r' && msg[5]==' ' && msg[6] == 'f')
					{
                        if (channelType!=1 && channelType!=3)
                        	continue;

						st = 25;
						
                        if (context.logLevel >= 6) log(6, "EVENT, stun answer rec");
                        
                        String stunAnswer=SipCore.bytesToString(msg, 0, msglen);

                        int indApos=stunAnswer.indexOf(" is ");
						if (indApos>0 && stunRequestTime!=0 && SipCore.now()-stunRequestTime < 8000 && (","+stunAnswerAddrs).indexOf(","+context.hostOf(inpacket.getAddress())+",")<0) //only first answer from provided ip is accepted.
                        {
							st = 26;
                        	String afterStunis=stunAnswer.substring(indApos+4);
                            String addr=afterStunis.substring(0, afterStunis.indexOf(':')).trim();
                            String portS=afterStunis.substring(afterStunis.indexOf(':')+1, afterStunis.indexOf(';')).trim();
                            int prt=SipCore.parseInt(portS,0);
							
                            if (prt>0 && SipCore.looksLikeIp(addr) && context.isValidIp(addr) && !context.isUnspecified(addr) && !context.isLocalhost(addr))
                            {
                            	stunAnswerAddrs+=context.hostOf(inpacket.getAddress())+",";
                            	// The first valid answer sets this channel's public address and
                            	// the core's stun and NAT addresses.
                            	if (stunAnswers==0)
                            	{
                            		st = 27;
                            		if (context.logLevel >= 5) log(5, "EVENT, rtp stun first answer "+context.hostPort(addr, prt));
                                    publicHost=addr;
                                    publicPort=prt;
									context.stunHost=addr;
									context.stunPort=prt;
									
									context.natHost=addr;
									context.natPort=prt;

                                    stunAnswers++;
									
        							context.addKnownAddress(addr);
                                    
                                    continue;
                            	}
                                
                                // A later answer with the same address raises the count, which
                                // isPathReady needs above 1; a different address sets the count to
                                // -100 and natType to 0.
                                if (prt==publicPort && addr.equals(publicHost))
                                {
                                    stunAnswers++;
                                    if (context.logLevel >= 5) 
									{
										if (stunLocalPort==localPort) log(5, "EVENT, rtp stun public address found as "+context.hostPort(addr, prt) +" matching localport");
										else log(5, "EVENT, rtp stun public address found as "+context.hostPort(addr, prt) +" NOT matching localport "+SipCore.intToStr(stunLocalPort));
									}
                                
        							context.addKnownAddress(context.hostPort(addr, prt));
        							context.addKnownAddress(context.hostPort(addr, localPort));
        
                                    continue;
                                }
                                
                                if (context.logLevel >= 5) log(5, "EVENT, rtp stun public address is not stable");
								
								stunAnswers=-100;
								context.natType=0;
                            }
                        }
                        continue;
					}

                   	//remember the peer we receive from
					if (recvPort != inpacket.getPort() && (recvPort<9 || decodeLen>4))
					{
						// The address that send falls back to follows the source port; once a port
						// is known, packets of 4 bytes or less cannot move it.
						st = 24655;
						if (context.logLevel >= 5 && channelType!=3)
                        {
							if (recvPort<=0)
								log(5, "EVENT, udp start rec from "+context.hostPort(context.hostOf(inpacket.getAddress()), inpacket.getPort()) + " ("+SipCore.intToStr(decodeLen)+")");
							else
								log(5, "EVENT, udp peer changed from  "+context.hostPort(recvHost, recvPort) + " to "+context.hostPort(context.hostOf(inpacket.getAddress()), inpacket.getPort()) + " ("+SipCore.intToStr(decodeLen)+")");
                        }
						recvPort=inpacket.getPort();
						recvHost=context.hostOf(inpacket.getAddress());
					}
					
					//p2p path discovery
                    if (SipCore.p2pDiscovery>0 && decodeLen>6 && this.endpoint != null && channelType==1 && msg[0]==0x49 && msg[1]==0x49 && msg[2]==0x43 && msg[3]==0x2c && (msg[4]==0x30 || msg[4]==0x31 || msg[4]==0x32 || msg[4]==0x33) && msg[5]==0x2c)
					{
						// P2P discovery on audio channels: the fifth byte gives status 0 to 3, and
						// the text after the sixth byte starts with an id. Start (0) is answered
						// with 1 echoing the sender's id. 1 carrying our id is answered with 2 and
						// our id. 2 carrying the expected remote id fixes the peer and answers
						// with 3. 3 carrying our id fixes the peer. Replies reuse inpacket, so
						// they return to the sender.
						st = 30;
						int pstatus=-1;

						if (msg[4]==0x30) pstatus=0;
						else if (msg[4]==0x31) pstatus=1;
						else if (msg[4]==0x32) pstatus=2;
						else if (msg[4]==0x33) pstatus=3;
						
						// Moving from 1 to 2 records that a discovery message has been seen.
						if (SipCore.p2pDiscovery==1)
							SipCore.p2pDiscovery=2;
						
						String rdata=SipCore.bytesToString(msg, 6, decodeLen-6);
						int ridt=SipCore.toInt(context.beforeToken(rdata, ",", false).trim());
						st = 31;
						
						// A bad id, a packet from a server address or an already established path
						// sets pstatus to -1, which matches no branch, so the packet is dropped.
						if (ridt<=0) {
							if (context.logLevel >= 4) log(4, "EVENT, wrong id received for p2p path discovery");
							pstatus=-1;
						}
						else if (context.isServerAddress(context.hostOf(inpacket.getAddress()))) {
							if (context.logLevel >= 4) log(4, "EVENT, p2p path discovery rec from server ip");
							pstatus=-1;
						}
						else if (this.endpoint.p2pEstablished) {
							pstatus=-1;
						}
						
						// The local id is drawn from 67000 to 999999 the first time a discovery
						// message arrives.
						if (this.endpoint.p2pLocalId<=0)
							this.endpoint.p2pLocalId=context.random(67000,999999);
						
						if (pstatus==0) //start
						{
							st = 32;
							// A start is rejected when its id differs from an expected id already
							// set, or equals our own id.
							if (this.endpoint.p2pExpectedId>0 && this.endpoint.p2pExpectedId!=ridt)
							{
								if (context.logLevel >= 4) log(4, "EVENT, wrong id c for p2p path discovery "+ SipCore.intToStr(this.endpoint.p2pExpectedId)+" "+SipCore.intToStr(this.endpoint.p2pLocalId));
								continue;
							}
							
							if (this.endpoint.p2pLocalId==ridt) {
								if (context.logLevel >= 4) log(4, "EVENT, wrong id d for p2p path discovery "+ SipCore.intToStr(ridt)+" "+SipCore.intToStr(this.endpoint.p2pLocalId));
								continue;
							}
							
							st = 33;
							this.endpoint.p2pRemoteId=ridt;
							byte[] sdata=SipCore.toBytes("IIC,1,"+SipCore.intToStr(ridt)+",");
							
							inpacket.setData(sdata, 0, sdata.length);
							inpacket.setLength(sdata.length);
							socket.send(inpacket);
							continue;
						}
						else if (pstatus==1) //someone response to my request
						{
							if (ridt!=this.endpoint.p2pLocalId)
							{
								if (context.logLevel >= 4) log(4, "EVENT, wrong id a for p2p path discovery "+ SipCore.intToStr(ridt)+" "+SipCore.intToStr(this.endpoint.p2pLocalId));
								continue;
							}
							
							st = 34;
							String answer="IIC,2,"+SipCore.intToStr(this.endpoint.p2pLocalId)+",";
							byte[] sdata=SipCore.toBytes(answer);
							
							inpacket.setData(sdata, 0, sdata.length);
							inpacket.setLength(sdata.length);
							socket.send(inpacket);
							
							//second send
							if (!context.tunnelMode || context.random(0,100)>30)
							{
								// Outside tunnel mode the answer always goes out twice; in tunnel
								// mode the second copy depends on a random draw above 30.
								sdata=SipCore.toBytes(answer);
								
								inpacket.setData(sdata, 0, sdata.length);
								inpacket.setLength(sdata.length);
								socket.send(inpacket);
							}
							
							if (context.logLevel >= 4) log(4, "EVENT, p2p rtp path found tmp a "+ inpacket.getAddress()+" "+SipCore.intToStr(inpacket.getPort()));
							continue;
						}
						else if (pstatus==2) //receive answer, set ip first
						{
							if (this.endpoint.p2pExpectedId>0 && this.endpoint.p2pExpectedId!=ridt)
							{
								if (context.logLevel >= 4) log(4, "EVENT, wrong id e for p2p path discovery "+ SipCore.intToStr(this.endpoint.p2pExpectedId)+" "+SipCore.intToStr(this.endpoint.p2pLocalId));
								continue;
							}
							
							if (this.endpoint.p2pLocalId==ridt) {
								if (context.logLevel >= 4) log(4, "EVENT, wrong id f for p2p path discovery "+ SipCore.intToStr(ridt)+" "+SipCore.intToStr(this.endpoint.p2pLocalId));
								continue;
							}
							
							if (ridt!=this.endpoint.p2pRemoteId)
							{
								if (context.logLevel >= 4) log(4, "EVENT, wrong id b for p2p path discovery "+ SipCore.intToStr(ridt)+" "+SipCore.intToStr(this.endpoint.p2pRemoteId));
								continue;
							}
							
							// Fixing the peer clears the relay address and makes send use P2P
							// encryption for that host and port.
							st = 35;
							context.p2pActive=true;
							this.endpoint.p2pEstablished=true;
							p2pHost=context.hostOf(inpacket.getAddress());
							p2pPort=inpacket.getPort();
                            this.endpoint.relayHost="";
                            this.endpoint.relayPort=0;
							this.endpoint.p2pHost=p2pHost;
							this.endpoint.p2pPort=p2pPort;
							
							String sdata="IIC,3,"+SipCore.intToStr(ridt)+",";
							
							// Status 3 goes out one to three times: always three outside tunnel
							// mode, and in tunnel mode one plus one for each random draw that
							// passes.
							int lim=1;
							if (!context.tunnelMode || context.random(0, 100)>30) lim++;
							if (!context.tunnelMode || context.random(0, 100)>50) lim++;
							st = 36;
							for (int k=0;k<lim;k++)
							{
								byte[] data=SipCore.toBytes(sdata);
								inpacket.setData(data, 0, data.length);
								inpacket.setLength(data.length);
								socket.send(inpacket);
							}
							
							if (context.logLevel >= 4) log(4, "EVENT, p2p rtp path final found b "+p2pHost+" "+SipCore.intToStr(p2pPort));
							continue;
						}
						else if (pstatus==3) //confirm discovery
						{
							if (ridt!=this.endpoint.p2pLocalId)
							{
								if (context.logLevel >= 4) log(4, "EVENT, wrong id j for p2p path discovery "+ SipCore.intToStr(ridt)+" "+SipCore.intToStr(this.endpoint.p2pLocalId));
								continue;
							}
							
							st = 37;
							context.p2pActive=true;
							this.endpoint.p2pEstablished=true;
							p2pHost=context.hostOf(inpacket.getAddress());
							p2pPort=inpacket.getPort();
                            this.endpoint.relayHost="";
                            this.endpoint.relayPort=0;
							this.endpoint.p2pHost=p2pHost;
							this.endpoint.p2pPort=p2pPort;
							if (context.logLevel >= 4) log(4, "EVENT, p2p rtp path final found j "+p2pHost+" "+SipCore.intToStr(p2pPort));
							continue;
						}
					} else {
						st = 38;
						// Audio or video RTP during session states 12 to 14 without media hold
						// reports active, and RTCP channels report paused. Signaling and tunnel
						// server channels report paused in the background and idle in the
						// foreground outside a call without hold. Tunnel RTP and client channels
						// report paused in the background, active during a call, and idle
						// otherwise. Each branch fires only on a change.
						if (stateCode<3 && (channelType==1 || channelType==3) && (this.endpoint!=null && this.endpoint.state >= 12 && this.endpoint.state <15) && context.mediaHold==0 && SipCore.isRtpPacket(msg, msglen))
						{
							stateCode=3;
							if (channelType==1)
								context.setAudioActive("udp1");
							else
                            	context.setVideoActive("udp111");
						}
						else if (stateCode!=1 && channelType==2)
						{
							stateCode=1;
							context.setPausedState("udp81");
						}
						else if (stateCode!=1 && (channelType==0 || channelType==6) && context.isInBackground())
						{
							stateCode=1;
							context.setPausedState("udp2");
						}
						else if (stateCode==1 && (channelType==0 || channelType==6) && (!context.isInBackground() && !context.isInCall()) && context.mediaHold==0)
						{
	                    	stateCode=2;
	                    	context.setIdleState("udp3");
						}
						//same for tunnel client
						else if (stateCode!=1 && ( channelType==7 || channelType==8 || channelType==13) && context.isInBackground())
						{
							stateCode=1;
							context.setPausedState("udp5");
						}
						//start receiving tunnel audio rtp even in call mode
						else if (stateCode!=3 && msglen>11 && ( channelType==7 || channelType==8 || channelType==13)&& (context.isInCall()))
						{
							stateCode=3;
							context.setAudioActive("udp6");
						}
						//stop it
						else if (stateCode!=2 && ( channelType==7 || channelType==8 || channelType==13) && (!context.isInBackground() && !context.isInCall()))
						{
	                    	stateCode=2;
	                    	context.setIdleState("udp7");
						}
						
						if (channelType==1 && this.endpoint!=null)
						{
                            // On audio, a 4-byte CRLFCRLF, or a packet over 20 bytes with bytes 12
                            // to 18 all zero before the session has received any packet, is
                            // answered with a CRLF while context.keepAliveReplies is at most
                            // 99000; everything else goes to receiveAudio.
                            if ((msglen<5 && msglen>3 && msg[0] == 0x0D && msg[1] == 0x0A && msg[2] == 0x0D && msg[3] == 0x0A) || (msglen>20 && endpoint.receivedPackets<1 && (msg[12] == 0 && msg[13] == 0 && msg[14] == 0 && msg[15] == 0 && (msg[16] & 0x0ff) == 0 && (msg[17] & 0x0ff) == 0 && (msg[18] & 0x0ff) == 0))) 
							{
				     			if (context.keepAliveReplies <= 99000)
				     			{
				     				context.keepAliveReplies++;
									sendText(context.hostOf(inpacket.getAddress()), inpacket.getPort(), "\r\n");
				     			}
				     		}
							else
								endpoint.receiveAudio(context.hostOf(inpacket.getAddress()), inpacket.getPort(), msg, msglen, -1, this, false);
				     	}
						else if (channelType==3 && this.endpoint!=null)
						{
							endpoint.receiveVideo(context.hostOf(inpacket.getAddress()), inpacket.getPort(), msg, msglen);
						}
						else if (channelType==4 && this.endpoint!=null)
	                	{
							// The RTSP handler is created on the first packet and kept for later
							// ones.
							if (this.rtpHandler==null)
								this.rtpHandler=new RtspServer(this.context, this.endpoint);
							this.rtpHandler.receivePacket(this, msg, msglen);
	                	}
						else if (channelType!=2) //discard rtcp only
						{
				    		// Signaling packets stamp the signaling and activity times before
				    		// going to the CallManager. Tunnel server channels pass SIP or RTP to
				    		// the tunnel with stream numbers 1 to 6, and types 8 to 12 only when
				    		// SipCore.tunnelExtraChannels is on.
				    		if (channelType==0 && signalingHandler!=null)
				    		{
				    			context.signalingReceived=true;
                                context.signalingTime=SipCore.now();
								context.activityTime=SipCore.now();
				    			signalingHandler.onPacket(context.hostOf(inpacket.getAddress()), inpacket.getPort(), msg, msglen, this.localPort, 0, this, null, null); 
				    		} else if (channelType==6 && context.tunnel != null)
			    			{
				    			context.tunnel.receiveSip(context.hostOf(inpacket.getAddress()), inpacket.getPort(), msg, msglen, localPort, null); 
			    			}else if (channelType==7 && context.tunnel != null)
		    				{
		    					context.tunnel.receiveRtp(this, msg, msglen, null, 1); 
		    				}else if (channelType==8 && context.tunnel != null && SipCore.tunnelExtraChannels)
		    				{
		    					context.tunnel.receiveRtp(this, msg, msglen, null, 2); 
		    				}else if (channelType==9 && context.tunnel != null && SipCore.tunnelExtraChannels)
		    				{
		    					context.tunnel.receiveRtp(this, msg, msglen, null, 3); 
		    				}else if (channelType==10 && context.tunnel != null && SipCore.tunnelExtraChannels)
		    				{
		    					context.tunnel.receiveRtp(this, msg, msglen, null, 4); 
		    				}else if (channelType==11 && context.tunnel != null && SipCore.tunnelExtraChannels)
		    				{
		    					context.tunnel.receiveRtp(this, msg, msglen, null, 5); 
		    				}else if (channelType==12 && context.tunnel != null && SipCore.tunnelExtraChannels)
		    				{
		    					context.tunnel.receiveRtp(this, msg, msglen, null, 6); 
		    				} else if (channelType==13 && context.tunnel != null)
		    				{
		    					context.signalingReceived=true;
		    				} 
							else if (channelType==5) //lll
                    		{
								// The decrypted text gets a trailing comma so the last field ends
								// like the others. Flags f, s and t are stored only when r equals
								// context.lllRequestId and each flag is 0, 1 or 2; a missing field
								// parses as -1 and fails the check.
								st = 39;
								String lllpack=SipCore.bytesToString(msg, 0, msglen);
								lllpack=context.decryptText(lllpack, SipCore.lllKey)+",";
								if (lllpack.length()>1 && lllpack.charAt(0)=='r' && lllpack.charAt(1)==':')
								{
									int r=SipCore.parseInt(context.extractValue(lllpack, "r:", ",", false), -1);
									int f=SipCore.parseInt(context.extractValue(lllpack, "f:", ",", false), -1);
									int s=SipCore.parseInt(context.extractValue(lllpack, "s:", ",", false), -1);
									int t=SipCore.parseInt(context.extractValue(lllpack, "t:", ",", false), -1);
									
									if (r==context.lllRequestId && (f>=0 && f<=2) && (s>=0 && s<=2) && (t>=0 && t<=2))
									{
										log(7, "EVENT,valid llca0 "+lllpack);
										context.lllFlagF=f;
										context.lllFlagS=s;
										context.lllFlagT=t;
									}else
									{
										log(6, "EVENT,invalid llca1 "+lllpack);
									}
								}else
								{
									log(6, "EVENT,invalid llca2 "+lllpack);
								}
                    		}
							else if (channelType==14 && inpacket.getLength()>8 && inpacket.getData()[0] == 'M' && inpacket.getData()[1] == 'Z' && inpacket.getData()[2] == 'P'  && inpacket.getData()[3] == 'E'  && inpacket.getData()[4] == 'E'  && inpacket.getData()[5] == 'R' && context.peerDiscovery!=0)
                    		{
                    			// Peer announcements: the prefix is checked on the raw packet,
                    			// while the payload after the 6-byte prefix comes from the decoded
                    			// buffer. Only NEWUSER or XNEWUSER messages with a username other
                    			// than ours are added.
                    			String res=SipCore.bytesToString(msg, 6, decodeLen-6);
                    			String hash="PEER_KEY_PLACEHOLDER";
                    			res=context.peerDecode(res,hash);
                    			if (res.indexOf("NEWUSER") != 0 && res.indexOf("XNEWUSER") != 0)
                    			{
                    				if (context.traceLevel >= 5)
                    					log(5,"WARNING,unexpected mzpeer packet received "+SipCore.intToStr(inpacket.getLength())+" "+SipCore.dumpBytes(msg, msglen) + " / "+res);
                    				continue;
                    			}
                    			String details=context.afterToken(res,",",false);
                    			String username=context.beforeToken(details,",",false);
                    			
                    			if (username.length()<=0)
                    			{
                    				if (context.traceLevel >= 5)
                    					log(5,"WARNING,mzpeer packet with no username received "+res);
                    				continue;
                    			}
                    			
                    			if (username.equalsIgnoreCase(context.username()))
                    			{
                    				if (context.traceLevel >= 7) log(7,"EVENT,mzpeer my details received back: "+res);
                    				continue;
                    			}
                    			
                    			if (context.traceLevel >= 5) log(5,"EVENT,mzpeer received: "+res);
                    			
                    			// An X prefix marks a reply; it is stripped before addPeer and is
                    			// not answered, so a reply does not trigger another reply.
                    			boolean haveX=false;
                    			if (res.charAt(0) == 'X')
                    			{
                    				haveX=true;
                    				res=res.substring(1);
                    			}
                    			
                    			context.addPeer(res);
                    			
                    			if (!haveX && context.peerDiscovery>0 && context.service!=null)
                    			{
	                				res="XNEWUSER,"+context.username()+","+context.service.deviceName+","+context.userInfo+","+context.service.statusText(false)+",";
	                				res="MZPEER"+context.peerEncode(res,hash);
									sendText(context.hostOf(inpacket.getAddress()), inpacket.getPort(), res);
                    			}
                    		} else
		    				{
		    					// In debugLog mode on type 14, the first packet from a new
		    					// localhost port makes that port the API's remote end and marks
		    					// the API connected; anything else is only logged.
		    					if (debugLog && channelType==14 && context.service!=null && context.service.api!=null && !context.service.api.connected && context.isLocalhost(context.hostOf(inpacket.getAddress())) && inpacket.getPort()>0)
		    					{
		    						if (inpacket.getPort() != context.service.api.remotePort)
		    						{
		    							log(5, "EVENT,first api packet received from "+SipCore.intToStr(inpacket.getPort()));
		    							context.service.api.remoteHost = context.hostOf(inpacket.getAddress());
		    							context.service.api.remotePort = inpacket.getPort();
										context.apiRemotePort = inpacket.getPort();
		            					context.service.api.connected=true;
		            					context.service.api.notifyEvent(null, 3, 5);
		    						}
		    						else
		    							log(5, "EVENT,api packet received from "+SipCore.intToStr(inpacket.getPort()));
		    					}
		    					else
								if (context.traceLevel >= 5)
		    						log(5,"WARNING,unexpected udp packet received. type: "+ SipCore.intToStr(channelType)+" len: "+SipCore.intToStr(inpacket.getLength())+ " from "+ context.hostPort(context.hostOf(inpacket.getAddress()), inpacket.getPort())+": "+SipCore.dumpBytes(msg, msglen));
		    				}
						}
					}
                }
                catch (Throwable e)                    
                {
                    // A receive error sets both error flags and sets noNetwork for unreachable
                    // messages. It is logged by kind: shortly after a core socket close, a closed
                    // socket, a timeout, or anything else, which is skipped on the quiet port or
                    // after a stop request.
                    try
                    {
	                    sb = 100;
	                	error = true;
	                    this.lastError=true;
	                    
						if (e.getMessage()!=null && e.getMessage().indexOf("etwork is unreachable")>0 && context.noNetwork<=0)
						{
							context.noNetwork=1;
						}
						
	                    if (context != null && !context.stopRequested)
	                    {
	                    	if (context.socketCloseTime != 0 && SipCore.now()-context.socketCloseTime < 2000)
	                    	{
	                    		sb = 102;
		                		log(5,"EVENT,udp socket disconnected ("+ SipCore.intToStr(st)+" "+SipCore.intToStr(localPort)+")");
	                    	}
	                    	else if (e.getMessage()!=null && e.getMessage().indexOf("socket closed")>=0)
	                        {
	                    		sb = 103;
		                		log(4,"EVENT,udp rec event ("+ SipCore.intToStr(st)+" "+SipCore.intToStr(localPort)+") "+e.getMessage());
	                        } else 
	                        {
	                        	sb = 103;
	                        	if (!context.stopRequested && localPort != context.quietPort)
	                        	{
		                        	sb = 105; 
		                        	if (e.getMessage()!=null)
		                        	{
		                        		sb = 106; 
										if (e.getMessage().indexOf("timed out")>0)
		                        		{
											log(5,"EVENT,udp rec timeout ("+ SipCore.intToStr(st)+" "+SipCore.intToStr(localPort)+") "+e.getMessage());
		                        		}
		                        		else
											log(4,"WARNING,udp rec error ("+ SipCore.intToStr(st)+" "+SipCore.intToStr(localPort)+") "+e.getMessage());
		                        	}
		                        	else
                                	{
										sb = 107; 
                                		log(4,"WARNING,udp rec error ("+ SipCore.intToStr(st)+" "+SipCore.intToStr(localPort)+") ");
                                	}
	                        	}
	                        }
	                    }
	                    else
	                    {
	                		sb = 101;
                    	}
                    }
                    catch (Throwable e2)                    
                    {
                        context.logText(4,"ERROR,udp rec error error "+ SipCore.intToStr(st)+" "+SipCore.intToStr(sb));
                    }
                    
                    // A connected socket is disconnected after any error, so the next receive
                    // accepts packets from any sender.
                    if (connected && this.socket!=null)
                	{
                		try
                		{
                			this.socket.disconnect();
                			connected = false;
                    	}
                		catch (Throwable e2)
                		{
							if (context!=null)
                                context.logError(5,"udp disconnect final", e2);
                		}
                	}
					
					// A short yield keeps a persistent error from spinning the loop at full speed.
					if (!this.stopped)
					{
						try {sleep(0, 1);}catch (Throwable e2){}
					}
                }
            }
        }
        catch (Throwable e)
        {
            // Only exceptions thrown outside the per-pass handler reach this point.
            SipCore.fatalLog("FATALCATCH: 8645fgsssss "+SipCore.intToStr(st) + " "+SipCore.intToStr(sb));
        }

        // However the loop ended, the channel is closed and cannot be used again.
        stopChannel();
    }
	
	private String getTypeName()
	{
        // Log label for channelType; audio, video and signaling need their owner set, otherwise
        // they fall to "unknown".
        try
        {
		    if (channelType==1 && endpoint != null)
		    	return "audio";
		    else if (channelType==3 && endpoint != null)
		    	return "video";
		    else if (channelType==2)
		    	return "rtcp";
		    else if (channelType==0 && signalingHandler!=null)
		    	return "signaling";
		    else if (channelType==14)
                return "udpother";
		    else if (channelType==5)
		    	return "udplll";
		    else if (channelType==6)
		    	return "udptunnelserver";
		    else if (channelType==7)
		    	return "udptunnelserverRTP";
		    else if (channelType==8)
		    	return "udptunnelserverVideoRTP";
		    else if (channelType==9)
		    	return "udptunnelserverOtherRTP";
		    else if (channelType==10)
		    	return "udptunnelserverRTCP";
		    else if (channelType==11)
		    	return "udptunnelserverVideoRTCP";
		    else if (channelType==12)
		    	return "udptunnelserverOtherRTCP";
		    else if (channelType==13)
		    	return "udptunnelclient";
		    return "unknown";
        }
        catch (Throwable e)
        {
            return "";
        }
	}
	
	//address family to use: the socket's if known, else the one of the last send target or of the bind address
	final int resolvePort(int inPort, boolean local) 
    {
        // Returns an address family: portMode once it is 1 or 2, else the family of lastSendHost,
        // else, when local is false, that of context.localBindIp, else inPort unchanged; bind
        // calls it with 0 and false.
        if (portMode==1 || portMode==2)
        	return portMode;
        else if (lastSendHost.length() > 0)
            return context.familyOf(lastSendHost, inPort);
		else if (!local && context.localBindIp.length()>0)
			return context.familyOf(context.localBindIp, inPort);
        else
            return inPort;
    }
}
