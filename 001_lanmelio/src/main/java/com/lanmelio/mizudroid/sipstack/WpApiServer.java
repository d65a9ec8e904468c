/*
 * Runs the core's local control API over up to four transports: a UDP socket, a plain TCP
 * listener, a TLS listener and an outgoing TCP connection. initServer binds the sockets and sets a
 * state per transport, start launches one MAsyncTask per ready transport, and those tasks drive
 * runUdp, runTcpServer or runTcpClient. handleTcpClient serves each TCP connection, detects
 * WebSocket upgrades and hands the decoded text to processReceived. processCommandBlock frames and
 * parses commands, dispatchCommand maps them onto PhoneApi calls, and replies go out through
 * sendText and sendToClient. Notifications that reach no client wait in the core's pending buffer
 * until resendCached replays them.
 */
package com.lanmelio.mizudroid.sipstack;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;

public final class WpApiServer {
   
	/**
	 * Core that supplies settings, logging, file helpers and the PhoneApi instance (db); nearly
	 * every method dereferences it without a null check.
	 */
	SipCore appContext = null;
	
	ServerSocket tcpServerSocket = null;
	ServerSocket tlsServerSocket = null;
	Socket tcpClientSocket = null;
	DatagramSocket udpSocket = null;
	
	/**
	 * Output stream of the TCP connection that most recently connected or delivered data;
	 * sendToClient uses it as the last fallback target, and removeClients clears it when that
	 * stream is closed.
	 */
	OutputStream tcpOutput = null;
	/**
	 * Handler of the most recent WebSocket connection, used to frame fallback writes on tcpOutput;
	 * removeClients and the close paths reset it.
	 */
	WebSocketHandler activeWebSocket = null;
	RtspServer httpHandler = null;

	boolean terminated = false;
	
	/**
	 * Set by initServer to 3 after the UDP bind, 2 after a TCP or TLS listener and 1 when an
	 * outgoing connection is configured, so the last transport set up wins. processReceived skips
	 * its minimum-length wait only at 3, and handleTcpClient skips WebSocket detection at 1.
	 */
	int serverState = 0;
	/**
	 * Per-transport states: 0 means closed, 1 means bound or configured, and 2 means data has
	 * arrived on it. The close methods use state 2 to decide whether a failure on one transport
	 * takes the others down.
	 */
	int tcpServerState = 0;
	int tlsServerState = 0;
	int tcpClientState = 0;
	int udpState = 0;
	
	/**
	 * HTTP detection result: -1 unknown, 0 plain text, 1 HTTP/1.1 style request, 2 HTTP/1.0.
	 * processCommandBlock sets it, and canSendNow blocks broadcasts while it is positive.
	 */
	int httpMode = -1;
	/**
	 * Framing detected on TCP: -1 unknown, 0 plain, 1 WebSocket handshake in progress, 2 WebSocket
	 * open. closeClients resets it to -1 so the next connection is detected afresh.
	 */
	int transportMode = -1;
	/**
	 * Command syntax: -1 unknown, 0 delimited query or line style, 1 BOFCOMMAND/BOFLINE framed
	 * blocks.
	 */
	int commandMode = -1;
	/**
	 * Command mode in force for the current client, copied from ConnectionInfo.commandMode. The
	 * format methods return bare results only when this is 0 and commandMode is not 1.
	 */
	int effectiveCommandMode = -1;
	
	/**
	 * Shared ConnectionInfo with id -1, created on demand and used as the input buffer for UDP
	 * data, which has no connection object.
	 */
	ConnectionInfo anonymousClient = null;
	/**
	 * Parameters of the command being dispatched, with lower-cased keys; processCommandBlock
	 * clears and refills it for every block, and getParam reads it first.
	 */
	HashMap<String,String> commandParams = null;
	/**
	 * Function name of the current command. It is cleared before each block is parsed and serves
	 * as the default when no function can be found in the text.
	 */
	String cachedFunction = "";
	/**
	 * First and second positional arguments of the current command, echoed (shortened) in framed
	 * results and used as the last fallback by getParam.
	 */
	String firstParam = "";
	String secondParam = "";
	/**
	 * Counts getParam calls after the function lookup, so the n-th argument a handler reads is
	 * matched against the key "param" plus n. Handlers must therefore request their arguments in
	 * positional order.
	 */
	int paramIndex = 0;
	int functionStyle = -1;
	
	/**
	 * Set on construction, in initServer and at the start of start, then zeroed at the end of
	 * start; sendToClient labels failed sends as happening at startup only while it is nonzero and
	 * under 5000 ms old.
	 */
	long startTime = 0;
	boolean started = false;
	
	/**
	 * Destination of UDP sends. It is set from the connect address or local address in initServer,
	 * then replaced by the sender of each accepted datagram in runUdp.
	 */
	String remoteAddress = "";
	int remotePort = 19421;
	/**
	 * Reusable frame buffer for sendRawWebSocket, allocated on first use. Its 21024 bytes leave
	 * room around the 19000-byte fragment size and the 20000-byte single-frame limit.
	 */
	byte sendBuffer[] = null;
	
	// 0: no connection yet, 1: first connection, 2: later connection, 10/11/12: pending session handling, 20: handled
	int browserSessionState = 0;
	
	/**
	 * Protocol that last produced a working TLS listener; a later initServer on the same object
	 * tries it before the core's configured version.
	 */
	String tlsProtocolOverride = "";
	String tlsProtocol = "";
	
	/**
	 * Progress markers per listener type: 0 nothing yet, 1 a connection arrived, 2 a non-error
	 * reply was produced. The ws* copies are persisted in settings and reloaded by start.
	 */
	int wsTlsConnectStage = 0;
	int wsPlainConnectStage = 0;
	int tlsRequestStage = 0;
	int plainRequestStage = 0;
	
	/**
	 * Counters of sent notifications, received inputs and dispatched commands. Several reset paths
	 * zero them together, and resendCached reads the first two to decide whether a WebSocket
	 * session is established.
	 */
	int sentNotifyCount = 0;
	int receivedCount = 0;
	int commandCount = 0;
	
	/**
	 * Where loadCertFrom found the keystore: 1 file system, 2 resource relative to this class, 3
	 * context class loader. initServer adds it to its found code.
	 */
	int certSource = 0;
	
	boolean allClosing = false;
	boolean tcpServerClosing = false;
	boolean tlsServerClosing = false;
	
	/**
	 * Both start true, so the first failed send is logged at level 5. After that, repeated
	 * failures for text that contains "LOG," are logged only at trace level 8 or not at all.
	 */
	boolean warnedNoClient = true;
	boolean warnedNotSending = true;
	
	/**
	 * Snapshot of connected clients, rebuilt for every broadcast so that writes happen outside the
	 * lock on clients.
	 */
	List pendingClients = null;

	/**
	 * True while cached notifications still have to be replayed. sendText triggers resendCached on
	 * the next successful send while it is set.
	 */
	private boolean resendPending = true;
	
	public boolean remoteSeen = false;
	/**
	 * Synchronized list of live connections. handleTcpClient creates it on first use, and
	 * removeClients sets it to null once every client is removed.
	 */
	public List clients = null;
	
	/**
	 * Static, so the one-time certificate regeneration in handleTcpClient happens at most once per
	 * process, even across servers that are recreated.
	 */
	static boolean tlsRetried = false;
	
	/**
	 * UDP receive buffer; runUdp only ever offers the first 19800 bytes to the socket.
	 */
	byte buffer1[] = new byte[21024];
	int reservedCount = 0;
	
	/**
	 * Tasks running the transport loops. Each is stopped by setting stopRequested and then
	 * dropped, and a new one is created on the next start.
	 */
	MAsyncTask udpThread = null;
	MAsyncTask tcpServerThread = null;
	MAsyncTask tlsServerThread = null;
	MAsyncTask tcpClientThread = null;
	MAsyncTask acceptThread = null;
	
	/**
	 * Set by dispatchCommand when there is no API, no function name, an unknown function or an
	 * exception. processCommandBlock then turns a non-200 code into a 404 "Not found" reply.
	 */
	boolean commandFailed = false;
	
	/**
	 * Transport codes, also stored as ConnectionInfo ids. PROTOCOL_ANY means each target is
	 * checked with canSendTo before it is written to.
	 */
	private static int PROTOCOL_UDP = 3;
	private static int PROTOCOL_TCPCLIENT = 1;
	private static int PROTOCOL_TCPSERVER = 2;
	private static int PROTOCOL_TLSSERVER = 4;
	private static int PROTOCOL_ANY = -2;

	private static final String NEWLINE = "\r\n";
	
	/**
	 * Logs only when the level is within the core log level. The " [wpapi]" tag is appended except
	 * for levels 0 and 1 while logLevel is at most 5. For example, with logLevel 5, a level 1
	 * message is untagged and a level 3 message is tagged.
	 */
	private void logWpapi(int loglevel,String txt)
	{
		if (appContext!=null&&loglevel<=appContext.logLevel)
			if (loglevel<2&&appContext.logLevel<=5)
				appContext.log(loglevel,txt,true);
			else
				appContext.log(loglevel,txt+" [wpapi]",true);
	}

	/**
	 * Registers the new server as db.audioSink right away, so the core's db must already exist;
	 * remotePort starts from the configured connect port.
	 */
	public WpApiServer(SipCore core)
	{
		appContext = core;
		startTime = SipCore.now();
		remotePort = appContext.wpApiConnectPort;
		appContext.db.audioSink = this;
		
		logWpapi(5,"EVENT, wpapiconnectport set to g0 "+SipCore.intToString(appContext.wpApiConnectPort)+" "+SipCore.intToString(remotePort));
	}
	
	/**
	 * Binds every configured transport and returns true when at least one is usable. Each block
	 * catches its own errors, so one failed transport does not stop the rest. step records
	 * progress for the exception logs.
	 */
	private boolean initServer()
	{
		int step = 0;
		try
		{
			step = 1;
			terminated = false;
			allClosing = false;
			tcpServerClosing = false;
			tlsServerClosing = false;

			serverState = 0;
			tcpServerState = 0;
			tcpClientState = 0;
			udpState = 0;
			startTime = SipCore.now();
			
			logWpapi(5,"EVENT, wpapi init listenport: "+SipCore.intToString(appContext.wpApiListenPort) +" udplistenport: "+SipCore.intToString(appContext.wpApiUdpPort) +" tlslistenport: "+SipCore.intToString(appContext.wpApiTlsPort) +" forcetls: "+SipCore.intToString(SipCore.forceTls)+" connectport: "+SipCore.intToString(appContext.wpApiConnectPort));
				
			step = 2;
			// A UDP port of 0 or 1 disables UDP.
			if(appContext.wpApiUdpPort>1)
			{
				try
				{
					step = 3;
					boolean udpok = false;
					
					// try the configured port first, then further ports in steps of 20
					for(int p = appContext.wpApiUdpPort;p<appContext.wpApiUdpPort+300;p+=20)
					{
						try
						{
							// The loop tries the configured port and then every 20th port up to
							// 280 above it, 15 ports in all. Only the first two tries (offset 0
							// and 20) bind to the local address, and only the first sets address
							// reuse. Later tries bind to all interfaces. For example, 5000 gives
							// 5000 and 5020 on the local address, then 5040 up to 5280 on all
							// interfaces.
							if (p<appContext.wpApiUdpPort+30)
							{ 
								udpSocket = new DatagramSocket(null);
								if (p==appContext.wpApiUdpPort)
									udpSocket.setReuseAddress(true);
								
								String ipstr=appContext.getLocalAddress();
								InetSocketAddress host = new InetSocketAddress(ipstr, p); 
								udpSocket.bind(host);
							}
							else 
								udpSocket = new DatagramSocket(p);
							
							// The port actually bound is written back, so the rest of the core
							// sees the real UDP port.
							appContext.wpApiUdpPort = p;
							udpok = true;
							break;
						}
						catch (Throwable e)
						{
							appContext.logException(3,"wpapi udp bind",e);
							try { udpSocket.close(); } catch (Throwable ei) {}
							udpSocket = null;
							// A termination that happens during the search ends it instead of
							// trying further ports.
							if(terminated)
								break;
						}
					}
					
					if (udpok)
					{
						serverState = 3;
						udpState = 1;
						logWpapi(5,"EVENT,wpapi udp listen on "+SipCore.intToString(appContext.wpApiUdpPort));

						logWpapi(5,"EVENT, wpapiconnectport get at gx "+SipCore.intToString(appContext.wpApiConnectPort)+" "+SipCore.intToString(remotePort));
						step = 5;
						// A configured connect address overrides where UDP replies go; its host
						// and port are parsed with the same helpers runTcpClient uses.
						if (appContext.wpApiConnectAddress.length()>0)
						{
							step = 6;
							remoteAddress=appContext.getHostPart(appContext.normalizeAddress(appContext.wpApiConnectAddress),8445,true);
							remotePort = appContext.getPortPart(appContext.wpApiConnectAddress,appContext.wpApiConnectPort);
							logWpapi(5,"EVENT, wpapiconnectport set to g1 "+SipCore.intToString(appContext.wpApiConnectPort)+" "+SipCore.intToString(remotePort));
						}
						step = 7;
						// An empty or disallowed remote host falls back to the local address.
						if (remoteAddress.length()<=0||appContext.isAllowedAddress(remoteAddress)==false)
							remoteAddress = appContext.getLocalAddress();
						// Ports below 3 count as unset.
						if (remotePort<3)
						{
							remotePort = appContext.wpApiConnectPort;
							logWpapi(5,"EVENT, wpapiconnectport set to g2 "+SipCore.intToString(appContext.wpApiConnectPort)+" "+SipCore.intToString(remotePort));
						}
						step = 8;
						// The remote port is copied back so the core and runUdp start from the
						// same value.
						appContext.wpApiConnectPort = remotePort;
						logWpapi(5,"EVENT, wpapiconnectport set to g4 "+SipCore.intToString(appContext.wpApiConnectPort)+" "+SipCore.intToString(remotePort));
						
						udpSocket.setReceiveBufferSize(appContext.getUdpReceiveBufferSize());
						udpSocket.setSendBufferSize(appContext.getUdpSendBufferSize());
					}
					else
						logWpapi(3,"WARNING, wpapi udp failed to listen");
				}
				catch (Throwable e) 
				{ 
					udpSocket=null;
					appContext.logException(4,"(wpapi) udp listen ("+SipCore.intToString(step)+")",e);
				}
			}
		
			step = 9;
			// When TLS is forced without a configured TLS port, 19433 is used.
			if (appContext.wpApiTlsPort<=0&&SipCore.forceTls>0)
				appContext.wpApiTlsPort = 19433;
			if(appContext.wpApiTlsPort>1) 
			{
				// Makes sure a certificate exists before any keystore load is attempted.
				appContext.ensureTlsCert(1); 
				
				try
				{
					appContext.prepareSsl();
				}
				catch (Throwable e) 
				{ 
					appContext.logException(5,"GettrustAllCerts",e);
				} 
				try
				{
					step = 10;
					// The same literal is used in loadCertFrom, and both must match the keystore
					// files that are loaded.
					char[] password = "<keystore-password>".toCharArray();	
					step = 11;
					KeyStore ks = KeyStore.getInstance("JKS");
					step = 12;
					// found records where the keystore came from: 10 to 100 plus certSource for
					// file and resource lookups, 201 to 204 for remote and class-loader sources.
					// foundok grades the source: 4 data directories, 3 remote download, 2
					// alternate or fixed names, 1 bundled properties file.
					int found = 0;
					int foundok = 0;
					InputStream in = null;
					// When the core asks for it (load mode above 1), the keystore is downloaded
					// first; the identical second request runs only if the first failed.
					if (appContext.getTlsCertLoadMode(0)>1)
					{
						logWpapi(3,"EVENT, wpapi tls cert input from url because "+appContext.tlsCertReason);
						try
						{
							if ((in = URI.create("https://"+SipCore.certBaseUrl+"wpcert.dat").toURL().openStream())!=null)
							{
								ks.load(in, password);
								found = 201;
								foundok = 3;
							}	
						}
						catch (Throwable ei) { try { in.close(); } catch (Throwable ej) {} }
						try
						{
							if (found<=0&&(in = URI.create("https://"+SipCore.certBaseUrl+"wpcert.dat").toURL().openStream())!=null)
							{
								ks.load(in, password);
								found = 202;
								foundok = 3;
							}
						}
						catch (Throwable ei) { try { in.close(); } catch (Throwable ej) {} }
					}
					else if (appContext.traceLevel>=6)
					{
						logWpapi(6,"EVENT, wpapi tls cert no need in hurry because "+appContext.tlsCertReason);
					}
					
					// Search order: the data directory, a fixed relative directory and the
					// alternate data directory, first only if the file exists there, then again
					// allowing resource lookups; after that, the bare file names and the
					// properties names.
					if (found<=0&&loadCertFrom(ks,appContext.dataDir,true))
					{ found = 10+certSource; foundok = 4; }
					if (found<=0&&loadCertFrom(ks,"mwphonedata",true))
					{ found = 20+certSource; foundok = 4;}
					if (found<=0&&loadCertFrom(ks,appContext.altDataDir,true))
					{ found = 30+certSource; foundok = 2;}
					
					if (found<=0&&loadCertFrom(ks,appContext.dataDir,false))
					{ found = 40+certSource; foundok = 4;}
					if (found<=0&&loadCertFrom(ks,"mwphonedata",false))
					{ found = 50+certSource; foundok = 4;}
					if (found<=0&&loadCertFrom(ks,appContext.altDataDir,false))
					{ found = 60+certSource; foundok = 2;}
					
					if (found<=0&&loadCertFrom(ks,"wpcert.dat",false))
					{ found = 70+certSource; foundok = 2;}
					if (found<=0&&loadCertFrom(ks,"/wpcert.dat",false))
					{ found = 80+certSource; foundok = 2;}
					
					if (found<=0&&loadCertFrom(ks,"webphone/wpcert.properties",false))
					{ found = 90+certSource; foundok = 1;}
					if (found<=0&&loadCertFrom(ks,"wpcert.properties",false))
					{ found = 100+certSource; foundok = 1;}
					
					// Falls back to the resource bundled with this class's loader; a failure is
					// only logged.
					if (found<=0)
					{ 
						step = 1201;
						try
						{
							in = getClass().getClassLoader().getResourceAsStream("webphone/wpcert.properties");
							step = 13;
							ks.load(in, password);
							step = 4013;
							found = 201;
							foundok = 1;
						}
						catch(Throwable e)
						{
							step = 4014;
							try { in.close(); } catch (Throwable ei) {}
							if (e.getMessage()!=null)
								appContext.log(4,"EVENT, classloader err "+e.getMessage(),false);
							else
								appContext.log(4,"EVENT, classloader err",false);
						}
					}
					// The thread's context class loader gets the same resource next.
					if (found<=0)
					{
						try
						{
							step = 4015;
							if ((in = Thread.currentThread().getContextClassLoader().getResourceAsStream("webphone/wpcert.properties")) != null) 
							{ step = 4016; ks.load(in, password); found = 202; foundok = 1;}
						}
						catch (Throwable ei) { try { in.close(); } catch (Throwable ej) {} }
					}
					// Last resort: the remote download is tried twice more.
					try
					{
						if (found<=0&&(in = URI.create("https://"+SipCore.certBaseUrl+"wpcert.dat").toURL().openStream())!=null)
						{
							ks.load(in, password);
							found = 203;
							foundok = 3;
						}
					}
					catch (Throwable ei) { try { in.close(); } catch (Throwable ej) {} }
					try
					{
						if (found<=0&&(in = URI.create("https://"+SipCore.certBaseUrl+"wpcert.dat").toURL().openStream())!=null)
						{
							ks.load(in, password);
							found = 204;
							foundok = 3;
						}
					}
					catch (Throwable ei) { try { in.close(); } catch (Throwable ej) {} }
			
					// The tlscert_version setting records whether a data-directory certificate
					// (grade 4) is in use. For example, a file found in dataDir with the setting
					// at 0 sets it to 1, and a later start that finds only a bundled file sets it
					// back to 0.
					int foundold = appContext.getIntSetting("tlscert_version",0);
					if (foundold<=0&&foundok>=4)
						appContext.setIntSetting("tlscert_version",1);
					else if (foundold>0&&foundok<4)
						appContext.setIntSetting("tlscert_version",0);
					
					// A missing certificate is only logged; the TLS setup below still runs and any
					// failure lands in the surrounding catch.
					if (found<=0)
						appContext.log(4,"WARNING, failed to load TLS cert",false);
					
					// Protocol priority: the protocol that worked before, then the core's
					// tlsVersion, then any value already held, then TLSv1.2.
					if (tlsProtocolOverride.length()>0)
						tlsProtocol = tlsProtocolOverride;
					else if (appContext.tlsVersion.length()>0)
						tlsProtocol = appContext.tlsVersion;
					else if (tlsProtocol.length()<=0)
						tlsProtocol = "TLSv1.2";
						
					step = 14;
					KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
					step = 15;
					kmf.init(ks, password);
					step = 16;
					SSLContext sc = null;	
					boolean contok = false;
					
					// The first attempt initializes with null managers only to check that the
					// protocol is available; the real initialization with key managers follows
					// after the fallbacks.
					try 
					{
						sc = SSLContext.getInstance(tlsProtocol);
						step = 161;
						sc.init(null, null, new SecureRandom());
						contok = true;
					} 
					catch (Throwable ei) {}	
					
					// First fallback: any name other than TLS, TLSv1.0 or TLSv1.1 becomes the
					// generic "TLS", and those three become TLSv1.2. For example, an unavailable
					// "TLSv1.3" is retried as "TLS".
					if(contok==false) 
					{
						try 
						{
							if(tlsProtocol.length()>0&&tlsProtocol.equalsIgnoreCase("TLS")==false&&tlsProtocol.equalsIgnoreCase("TLSv1.0")==false&&tlsProtocol.equalsIgnoreCase("TLSv1.1")==false)
							    tlsProtocol = "TLS";
							else
								tlsProtocol = "TLSv1.2";
							sc = SSLContext.getInstance(tlsProtocol);
							contok = true;
						} 
						catch (Throwable ei) {}
						// Second fallback: any name other than TLS, TLSv1.0 or TLSv1.2 becomes
						// "TLS", otherwise TLSv1.1. For example, a chain that started at "TLS"
						// goes to TLSv1.2 and then TLSv1.1.
						if(contok==false) 
						{
							if(tlsProtocol.length()>0&&tlsProtocol.equalsIgnoreCase("TLS")==false&&tlsProtocol.equalsIgnoreCase("TLSv1.0")==false&&tlsProtocol.equalsIgnoreCase("TLSv1.2")==false)
							    tlsProtocol = "TLS";
							else
								tlsProtocol = "TLSv1.1";
							sc = SSLContext.getInstance(tlsProtocol);
						}
					}
			
					step = 17;
					KeyManager[] km = kmf.getKeyManagers();
					step = 18;
					// Initializes with the loaded key managers and the default trust managers and
					// random source.
					sc.init(km, null, null);
			
					step = 19;
					SSLServerSocketFactory ssf = sc.getServerSocketFactory();
					step = 20;
					try
					{
						// Listens on the local address with a backlog of 10 and falls back to all
						// interfaces if that bind fails.
						tlsServerSocket = ssf.createServerSocket(appContext.wpApiTlsPort,10,InetAddress.getByName(appContext.getLocalAddress()));
					}
					catch (Throwable e)
					{
						logWpapi(5,"EVENT,(warn) tls cannot bind to localhost. Try on all");
						tlsServerSocket = ssf.createServerSocket(appContext.wpApiTlsPort);
					}
					step = 21;
					// Closes whichever certificate stream was opened last; a null stream just
					// throws into the empty catch.
					try { in.close(); } catch (Throwable ei) {}
					
					step = 22;
                    // Remembers the protocol that worked, so a restart of this object tries it
                    // first.
                    if (tlsProtocol.length()>0)
                       tlsProtocolOverride = tlsProtocol;
                    
					serverState = 2;
					tlsServerState = 1;
					logWpapi(5,"EVENT,wpapi tls listen on "+SipCore.intToString(appContext.wpApiTlsPort)+" with "+tlsProtocol+" loaded from "+SipCore.intToString(found));
				}
				catch (Throwable e) 
				{ 
					tlsServerSocket = null;
					appContext.logException(4,"(wpapi) tls listen ("+SipCore.intToString(step)+")",e);
				} 
			}
			
			step = 23;
			// The plain TCP listener follows the same pattern: local address with a backlog of 10
			// first, then all interfaces.
			if(appContext.wpApiListenPort>1) 
			{
				try
				{
					step = 24;
					tcpServerSocket = new ServerSocket(appContext.wpApiListenPort,10,InetAddress.getByName(appContext.getLocalAddress()));
					serverState = 2;
					tcpServerState = 1;
					logWpapi(5,"EVENT,wpapi tcp listen on "+SipCore.intToString(appContext.wpApiListenPort));
				}
				catch (Throwable e)
				{
					try
					{
						step = 24;
						logWpapi(5,"EVENT,(warn) tcp cannot bind to localhost. Try on all");
						tcpServerSocket = new ServerSocket(appContext.wpApiListenPort);
						serverState = 2;
						tcpServerState = 1;
						logWpapi(5,"EVENT,wpapi tcp listen on "+SipCore.intToString(appContext.wpApiListenPort));
					}
					catch (Throwable ei) 
					{
						tcpServerSocket = null;
						appContext.logException(4,"(wpapi) tcp listen ("+SipCore.intToString(step)+")",ei);
					}
				} 
			}
			
			step = 26;
			// Outgoing mode only marks the connection as configured here; runTcpClient opens it
			// later in its own task.
			if(appContext.wpApiConnectAddress.length()>2) 
			{
				try
				{
					step = 27;
					serverState = 1;
					tcpClientState = 1;
					logWpapi(5,"EVENT,wpapi will connect to  "+appContext.wpApiConnectAddress);
				}
				catch (Throwable e) 
				{
					appContext.logException(4,"(wpapi) connect ("+SipCore.intToString(step)+") "+appContext.wpApiConnectAddress,e);
				} 
			}
			
			// Success needs just one usable transport; the core is then notified with a START,api
			// event.
			if(tcpServerState>0||tlsServerState>0||tcpClientState>0||udpState>0) 
			{
				step = 31;
				logWpapi(3,"EVENT, wpapi started successfully "+SipCore.intToString(serverState));
				terminated = false;
				appContext.notifyEvent("START,api", false);
				return true;
			}
			logWpapi(2,"WARNING, failed to start wpapi "+SipCore.intToString(appContext.wpApiListenPort)+" "+SipCore.intToString(appContext.wpApiTlsPort)+" "+SipCore.intToString(appContext.wpApiUdpPort)+" "+appContext.wpApiConnectAddress+" "+SipCore.intToString(SipCore.forceTls));
		}
		catch (Throwable e) 
		{
			appContext.logException(4,"wpapi init ("+SipCore.intToString(step)+") ",e);
		}
		// Any failure path ends here and closes every transport, because closeByType treats type 0
		// as "all".
		closeByType(0,1);
		return false;
	}
	
	/**
	 * Resolves a keystore location and loads it into ks with the shared password. A directory name
	 * gets a path separator from dirPath and the fixed file name appended; an empty name becomes
	 * the bare file name. A file-system failure falls back to a resource of the same name, first
	 * relative to this class and then through the context class loader.
	 */
	private boolean loadCertFrom(KeyStore ks,String fname,boolean onlyexisting)
	{
		if (fname.contains("wpcert.dat")==false&&fname.contains("wpcert.properties")==false)
		{
			if (fname.length()>0) 
				fname = appContext.dirPath(fname);
			fname += "wpcert.dat";
		}	
		
		// With onlyexisting set, a missing file ends the lookup before the resource fallbacks are
		// tried.
		if (onlyexisting&&appContext.fileExists(fname)==false)
			return false; 

		char[] password = "<keystore-password>".toCharArray();
		
		try	
		{
			try (FileInputStream fin = new FileInputStream(fname))
			{
				ks.load(fin, password);
			}
			// certSource is set before a resource load is known to succeed, but initServer reads
			// it only after this method returns true.
			certSource = 1;
			return true;
		} 
		catch (Throwable e)
		{
			InputStream in = null;
			try
			{
				in = getClass().getResourceAsStream(fname);
				certSource = 2;
			}
			catch (Throwable ei) {}
			if (in == null) 
			{
				in = Thread.currentThread().getContextClassLoader().getResourceAsStream(fname);
			    certSource = 3;
			}
			  
			if (in!=null)
			{
			   try
			   {
				  ks.load(in, password);
				  return true;
			   }
			   catch (Throwable ei) 
			   {
				  return false;
			   }
			   finally
			   {
				  try { in.close(); } catch (Throwable ej) {}
			   }
			}
			return false;
		}
	}		
	
	/**
	 * Marks the server terminated first, so every loop and close decision treats the shutdown as
	 * total. It then flags all tasks to stop, closes all sockets and clients, which unblocks
	 * pending accept and receive calls, zeroes the states and unhooks itself from db.audioSink.
	 * Once terminated, start refuses to run again, so a restart needs a new instance.
	 */
	public final void terminate()
	{
		try
		{
			if (appContext!=null&&appContext.traceLevel>=8)
				logWpapi(8,"EVENT, wpapi terminate");
			terminated = true;
			allClosing = true;
			
			if (acceptThread!=null)
			{
				try { acceptThread.stopRequested = true; } catch (Throwable ei) {}
			}
			acceptThread = null;

			if (udpThread!=null)
			{
				try { udpThread.stopRequested = true; } catch (Throwable ei) {}
			}
			udpThread = null;
			
			if (tcpServerThread!=null)
			{
				try { tcpServerThread.stopRequested = true; } catch (Throwable ei) {}
			}
			tcpServerThread = null;
			
			if (tlsServerThread!=null)
			{
				try { tlsServerThread.stopRequested = true; } catch (Throwable ei) {}
			}
			tlsServerThread = null;
			
			if (tcpClientThread!=null)
			{
				try { tcpClientThread.stopRequested = true; } catch (Throwable ei) {}
			}
			tcpClientThread = null;
		}
		catch (Throwable ei) {}
		
		try
		{
			// Source 42 only marks the caller in the close log.
			closeByType(0,42);
		}
		catch (Throwable ei) {}
		
		try
		{
			serverState = 0;
			tcpServerState = 0;
			tlsServerState = 0;
			tcpClientState = 0;
			udpState = 0;
			terminated = true;
		}
		catch (Throwable ei) {}
			
		try
		{	
			// Unhooks itself from db.audioSink so the core stops routing output here.
			if (appContext!=null&&appContext.db!=null)
				appContext.db.audioSink = null;
		}
		catch (Throwable ei) {}
	}
	
	/**
	 * Sends a WebSocket close frame when the handler is in state 1 or 2. Setting state 3 first
	 * means a second call on the same handler sends nothing. Only the single first byte, FIN plus
	 * the close opcode 0x8, is written.
	 */
	private void sendCloseFrame(OutputStream outys,WebSocketHandler wsh)
	{
		try
		{
			if (wsh!=null&&(wsh.state==1||wsh.state==2)&&outys!=null)
			{
				if (appContext.traceLevel>=8)
					logWpapi(8,"EVENT, wpapi close websocket");
				
				wsh.state = 3; // sent close
				byte tcpSendBuff[] = new byte[1];
				tcpSendBuff[0] = (byte) (0x08 | 0x80); // FIN + close opcode
				outys.write(tcpSendBuff, 0, 1);
			}
		}
		catch (Throwable e)
		{
		}
	}
	
	/**
	 * Closes the transports selected by socktype, where 0 or PROTOCOL_ANY means all. Closing one
	 * transport takes everything down when that transport had received data (state 2) or when none
	 * of the others had. For example, a UDP failure with udpState 1 and tcpServerState 2 closes
	 * only UDP, while the same failure with udpState 2 closes all. Termination or core shutdown
	 * always forces a full close.
	 */
	private void closeByType(int socktype,int source)
	{
		try
		{
			boolean all=false;
			boolean udp=false;
			boolean tcpserver=false;
			boolean tlsserver=false;
			boolean tcpclient=false;

			if(socktype==0||socktype==PROTOCOL_ANY)
				all = true;
			else if(socktype==PROTOCOL_UDP) 
			{
				udp = true;
				if(udpState>=2||tcpServerState<2&&tlsServerState<2&&tcpClientState<2)
					all = true;
			}
			else if(socktype==PROTOCOL_TCPSERVER) 
			{
				tcpserver = true;
				if(tcpServerState>=2||tlsServerState<2&&udpState<2&&tcpClientState<2)
					all = true;
			}
			else if(socktype==PROTOCOL_TLSSERVER) 
			{
				tlsserver = true;
				if(tlsServerState>=2||tcpServerState<2&&udpState<2&&tcpClientState<2)
					all = true;
			}
			else if(socktype==PROTOCOL_TCPCLIENT) 
			{
				tcpclient = true; 
				if(tcpClientState>=2||tcpServerState<2&&tlsServerState<2&&udpState<2) 
					all = true;
			}
				
			// Termination or core shutdown overrides the per-type decision.
			if(this.terminated||appContext==null||appContext.stopping)
				all = true;
			
			if(all) 
			{
				udp = true;
				tcpserver = true;
				tlsserver = true;
				tcpclient = true;
			}
			
			logWpapi(3,"EVENT wpapi closing from "+SipCore.intToString(source)+". all: "+SipCore.boolToString(all)+", all: "+SipCore.boolToString(all)+", udp: "+SipCore.boolToString(udp)+", tcpsrv: "+SipCore.boolToString(tcpserver)+", tcpsrv: "+SipCore.boolToString(tlsserver)+", tcpclient: "+SipCore.boolToString(tcpclient));

			if (all)
				allClosing = true;
			if(tcpserver) 
				tcpServerClosing = true;
			if(tlsserver) 
				tlsServerClosing = true;

			// onlyfromremote is true when both listeners close, or when one closes and the other
			// has never received data. The active WebSocket is then closed and the transport modes
			// are reset for fresh detection.
			boolean onlyfromremote = false;
			
			if (tcpserver&&tlsserver)
				onlyfromremote = true;
			else if (!tcpserver&&!tlsserver)
				onlyfromremote = false;
			else if (socktype==PROTOCOL_TCPSERVER&&tlsServerState<2)
				onlyfromremote = true;
			else if (socktype==PROTOCOL_TLSSERVER&&tcpServerState<2)
				onlyfromremote = true;
			
			// Clients are removed before their listener sockets close, so their close frames can
			// still be written.
			closeClients(socktype,2);
			
			if (onlyfromremote&&activeWebSocket!=null)
			{
				try
				{
					activeWebSocket.close();
					activeWebSocket = null;
				}
				catch (Throwable e) {}
			}
			
			// The per-connection accept task is stopped only on a full close.
			if (all) 
			{
				if (acceptThread!=null)
				{
					try { acceptThread.stopRequested = true; } catch (Throwable ei) {}
				}
				acceptThread = null;
			}
			
			// Closing a listener socket also makes a blocked accept in runTcpServer throw, which
			// ends that loop.
			if (tcpserver) 
			{
				if (tcpServerSocket!=null)
				{
					try { tcpServerSocket.close();} catch (Throwable ei) {}
				}
				tcpServerSocket = null;
				tcpServerState = 0;
				
				if (tcpServerThread!=null)
				{
					try { tcpServerThread.stopRequested = true; } catch (Throwable ei) {}
				}
				tcpServerThread = null;
			}
			
			if (tlsserver) 
			{
				if (tlsServerSocket!=null)
				{
					try { tlsServerSocket.close();} catch (Throwable ei) {}
				}
				tlsServerSocket = null;
				tlsServerState = 0;
				
				if (tlsServerThread!=null)
				{
					try { tlsServerThread.stopRequested = true; } catch (Throwable ei) {}
				}
				tlsServerThread = null;
			}
			
			if (udp) 
			{
				if (udpSocket!=null)
				{
					try { udpSocket.close();} catch (Throwable ei) {}
				}
				udpSocket = null;
				udpState = 0;

				if (udpThread!=null)
				{
					try { udpThread.stopRequested = true; } catch (Throwable ei) {}
				}
				udpThread = null;
			}
			
			if (tcpclient) 
			{
				tcpClientState = 0;

				if (tcpClientThread!=null)
				{
					try { tcpClientThread.stopRequested = true; } catch (Throwable ei) {}
				}
				tcpClientThread = null;
			}
			
			// After a full close, the counters are zeroed and a replay is scheduled for the next
			// client.
			if(all) 
			{
				serverState = 0;
				resendPending = true;
				sentNotifyCount = 0;
				receivedCount = 0;
				commandCount = 0;
			}
			
			// Any transport still at state 2 drops back to 1, so the next close decision treats it
			// as idle.
			if(all)
			{
				if (tcpServerState>1)
					tcpServerState = 1;
				if (tlsServerState>1)
					tlsServerState = 1;
				if (tcpClientState>1)
					tcpClientState = 1;
				if (udpState>1)
					udpState = 1;
			}
			else if(tcpserver)
			{
				if (tcpServerState>1&&(tlsServerState>1||tcpClientState>1||udpState>1))
					tcpServerState = 1;
			}
			else if(tlsserver) 
			{
				if (tlsServerState>1&&(tcpServerState>1||tcpClientState>1||udpState>1))
					tlsServerState = 1;
			}
			else if(tcpclient) 
			{
				if (tcpClientState>1&&(tlsServerState>1||tcpServerState>1||udpState>1))
					tcpClientState = 1;
			}
			else if(udp) 
			{
				if (udpState>1&&(tlsServerState>1||tcpClientState>1||tcpServerState>1))
					udpState = 1;
			}
		}
		catch (Throwable e) {}
	}
	
	/**
	 * Removes and resets the client connections of the selected transports using the same
	 * escalation rules as closeByType, but leaves the listening sockets open. runTcpServer,
	 * runTcpClient and runUdp call it after an error so that they can keep running.
	 */
	private void closeClients(int socktype,int source)
	{
		try
		{
			boolean all=false;
			boolean udp=false;
			boolean tcpserver=false;
			boolean tlsserver=false;
			boolean tcpclient=false;

			// Type 0 or PROTOCOL_ANY selects every transport, as in closeByType.
			if(socktype==0||socktype==PROTOCOL_ANY) 
				all = true;
			else if(socktype==PROTOCOL_UDP) 
			{
				udp = true;
				if(udpState>=2||tcpServerState<2&&tlsServerState<2&&tcpClientState<2)
					all = true;
			}
			else if(socktype==PROTOCOL_TCPSERVER) 
			{
				tcpserver = true;
				if(tcpServerState>=2||tlsServerState<2&&udpState<2&&tcpClientState<2)
					all = true;
			}
			else if(socktype==PROTOCOL_TLSSERVER) 
			{
				tlsserver = true;
				if(tlsServerState>=2||tcpServerState<2&&udpState<2&&tcpClientState<2)
					all = true;
			}
			else if(socktype==PROTOCOL_TCPCLIENT)
			{
				tcpclient = true; 
				if(tcpClientState>=2||tcpServerState<2&&tlsServerState<2&&udpState<2) 
					all = true;
			}
				
			if(this.terminated||appContext==null||appContext.stopping)
				all = true;
			
			if (all)
			{
				udp = true;
				tcpserver = true;
				tlsserver = true;
				tcpclient = true;
			}
			
			if (appContext.traceLevel>=8)
				logWpapi(8,"EVENT, wpapi close clients from "+SipCore.intToString(source)+". all: "+SipCore.boolToString(all)+", all: "+SipCore.boolToString(all)+", udp: "+SipCore.boolToString(udp)+", tcpsrv: "+SipCore.boolToString(tcpserver)+", tcpsrv: "+SipCore.boolToString(tlsserver)+", tcpclient: "+SipCore.boolToString(tcpclient));
				
			boolean onlyfromremote = false;
			
			if (tcpserver&&tlsserver)
				onlyfromremote = true;
			else if (!tcpserver&&!tlsserver)
				onlyfromremote = false;
			else if (socktype==PROTOCOL_TCPSERVER&&tlsServerState<2)
				onlyfromremote = true;
			else if (socktype==PROTOCOL_TLSSERVER&&tcpServerState<2)
				onlyfromremote = true;

			// Only clients whose id matches the listener type are reset, so a TLS failure leaves
			// plain TCP clients connected.
			if (tcpserver)
				removeClients(null,true,PROTOCOL_TCPSERVER);
			if (tlsserver)
				removeClients(null,true,PROTOCOL_TLSSERVER);
			
			// The outgoing connection is tracked separately in tcpClientSocket, so it is closed
			// here even when it is not in the client list.
			if (tcpclient)
			{
				removeClients(null,true,PROTOCOL_TCPCLIENT);
				
				if (tcpClientSocket!=null)
				{
					try { tcpClientSocket.close(); } catch (Throwable ei) {}
				}
				
				tcpClientSocket = null; 
			}
			// A full close empties the list and sets clients to null; handleTcpClient recreates it
			// for the next connection.
			if (all)
				removeClients(null,true,0);
			
			// Forgets the detected framing, so the next connection is checked again for WebSocket
			// and HTTP.
			if (onlyfromremote)
			{
				transportMode = -1;
				effectiveCommandMode = -1;
				httpMode = -1;
				activeWebSocket = null;
			}
			
			// A full close also drops the fallback stream and handler and schedules a replay of
			// cached notifications.
			if (all) 
			{
				tcpOutput = null;
				activeWebSocket = null;
				resendPending = true;
				sentNotifyCount = 0;
				receivedCount = 0;
				commandCount = 0;
			}
		
			if(all)
			{
				if (tcpServerState>1)
					tcpServerState = 1;
				if (tlsServerState>1)
					tlsServerState = 1;
				if (tcpClientState>1)
					tcpClientState = 1;
				if (udpState>1)
					udpState = 1;
			}
			else if(tcpserver)
			{
				if (tcpServerState>1&&(tlsServerState>1||tcpClientState>1||udpState>1))
					tcpServerState = 1;
			}
			else if(tlsserver) 
			{
				if (tlsServerState>1&&(tcpServerState>1||tcpClientState>1||udpState>1))
					tlsServerState = 1;
			}
			else if(tcpclient) 
			{
				if (tcpClientState>1&&(tlsServerState>1||tcpServerState>1||udpState>1))
					tcpClientState = 1;
			}
			else if(udp) 
			{
				if (udpState>1&&(tlsServerState>1||tcpClientState>1||tcpServerState>1))
					udpState = 1;
			}
		}
		catch (Throwable e) {}
	}
		
	/**
	 * Writes one message to a stream. Without a handler the bytes are written unchanged. With a
	 * handler the payload is copied into sendBuffer and framed in place by buildFrame, which
	 * returns the frame length. Payloads of 20000 bytes or more go out as 19000-byte frames, for
	 * example 45000 bytes as 19000, 19000 and 7000. Returns false on empty input, termination or a
	 * write error.
	 */
	private boolean sendRawWebSocket(OutputStream outys,WebSocketHandler wsh,byte data[],int len)
	{
		int dbg = 0;
		try
		{
		   dbg = 1;
		   if (len<=0||data==null||outys==null||this.terminated)
			   return false;
		   
		   if (wsh!=null)
		   {
		      dbg =9;   
			  if (appContext.traceLevel>=8)
				   logWpapi(8,"EVENT, wpapi send on websocket a "+SipCore.intToString(len)+" "+SipCore.bytesToString(data, len));
			 
			  // The buffer is allocated once and reused, which relies on sendToClient being
			  // synchronized.
			  if(sendBuffer==null)
			      sendBuffer = new byte[21024]; 
			  
			  dbg = 10; 
			  
			  if (len>=20000) // larger payloads are sent in 19000 byte fragments
			  {
				  int offset = 0;
				  dbg = 201;
				  for(int x=0;x<999;x++)
				  {
					  dbg = 202;  
					  if (len<=0)
						  return true;
					  int chunk = 19000;
					  if (chunk>len)
						  chunk = len;
					  len -= chunk;

					  dbg = 202;
					  System.arraycopy(data, offset, sendBuffer, 0, chunk);
					  offset += chunk;
					  
					  dbg = 204;
					  // buildFrame reads the chunk from the start of sendBuffer and writes the
					  // frame back into the same array.
					  int s = wsh.buildFrame(sendBuffer,chunk);
					  
					  dbg = 205; 
					  if (s>0)
					  {
					      dbg = 206;
						  if (appContext.traceLevel>=8)
							   logWpapi(8,"EVENT, wpapi send on websocket c "+SipCore.intToString(chunk)+" "+SipCore.intToString(s));
						      
					      dbg = 207;
					      outys.write(sendBuffer, 0, s);
					  }
					  else if (appContext.traceLevel>=5)
					      logWpapi(5,"WARNING, (websocket) send size ret "+SipCore.intToString(s));
				  }
				  // The fragmented path reports success even when some chunk produced no frame.
				  return true;
			  }
			  else
			  {
				  // A single frame covers anything under 20000 bytes, which fits the 21024-byte
				  // buffer together with its header.
				  System.arraycopy(data, 0, sendBuffer, 0, len);
				  dbg = 11;
				  int s = wsh.buildFrame(sendBuffer,len);
				  dbg = 12;
				  // If framing yields no bytes, control leaves the WebSocket branch and the
				  // payload is written unframed below.
				  if (s>0)
			      {
			    	  dbg = 13;
					  if (appContext.traceLevel>=8)
						   logWpapi(8,"EVENT, wpapi send on websocket b "+SipCore.intToString(len)+" "+SipCore.intToString(s));
				      
					  dbg = 208;
			    	  outys.write(sendBuffer, 0, s);
			      
					  return true;
			      }
				  else if (appContext.traceLevel>=5)
			           logWpapi(5,"WARNING, (websocket) send size ret "+SipCore.intToString(s));
			  }
		   }
		   
		   dbg = 14;
		   
		   if (appContext.traceLevel>=8)
			   logWpapi(8,"EVENT, wpapi send on tcp "+SipCore.intToString(len)+" "+SipCore.bytesToString(data, len));
		   
		   dbg = 15;
		   
		   outys.write(data, 0, len);
		   return true;
		}
		catch (Throwable e)
		{
		   if (this.terminated==false&&appContext.stopping==false)
			   if (appContext!=null&&appContext.traceLevel>=5)
			   {
				   String txt = e.toString();
				   if (txt!=null)
				      logWpapi(5,"ERROR on wpapi send tcp b ("+SipCore.intToString(dbg)+" "+SipCore.intToString(len)+") "+txt);
				   else
					  logWpapi(5,"ERROR on wpapi send tcp b ("+SipCore.intToString(dbg)+" "+SipCore.intToString(len)+")");
			   }
		}
		
		return false;
	}
		
	/**
	 * Synchronized, so concurrent notifications and replies never interleave on a stream or share
	 * sendBuffer. UDP goes first to the remote endpoint; a UDP-only send stops there. Then the
	 * given client is written to, or, without one, every connected client in turn. Finally
	 * tcpOutput is tried if nothing reached it yet. Returns true if any write succeeded.
	 */
	private synchronized boolean sendToClient(ConnectionInfo ci,int protocol,byte data[],int len)
	{
		boolean sent = false;
		int dbg = 0;
		try
		{
			dbg = 1;
			if (len<=0||data==null)
			{
				dbg = 2;
				if(appContext.traceLevel>=6)
			          logWpapi(6,"WARNING, wpapi invalid send "+SipCore.intToString(len)+" "+SipCore.bytesToString(data, len));
				return false;
			}
			
		    // Nothing is sent after termination or before any transport is ready; the else branch
		    // only logs, in a throttled way.
		    if(this.terminated==false&&(tcpServerState>0||tlsServerState>0||tcpClientState>0||udpState>0)) 
			{
		    	dbg = 6;
				// UDP needs a known remote port above 2; a datagram is sent even for TCP replies
				// whenever UDP is up.
				if (udpState>0&&this.udpSocket!=null&&remotePort>2)
				{
					try
					{
						if (appContext.traceLevel>=8)
							   logWpapi(8,"EVENT, wpapi send on udp "+SipCore.intToString(len)+" "+SipCore.bytesToString(data, len));
						    
						udpSocket.send(new DatagramPacket(data, data.length, InetAddress.getByName(remoteAddress), remotePort));
						sent = true;
						if (protocol==PROTOCOL_UDP)
							return true;
					}
					catch (Throwable e)
					{
						if (this.terminated==false&&appContext.stopping==false)
							logWpapi(3,"ERROR on wpapi send c "+e.toString());
					}
				}
				
				dbg = 7;
				boolean sockok = false;
			    // An explicit protocol bypasses canSendTo, so direct replies (for example HTTP
			    // responses) still reach their client; PROTOCOL_ANY broadcasts go only to clients
			    // canSendTo accepts.
			    if(ci!=null&&ci.output!=null&&(protocol!=PROTOCOL_ANY||canSendTo(ci,protocol)))
			    {
			    	dbg = 713;
			    	boolean ok = sendRawWebSocket(ci.output,ci.handler,data,len);
			    	if(ok) 
					{
						sent = true;
						sentNotifyCount++;
						ci.readCount++;
					}
			    	// sockok marks tcpOutput as already handled, so the fallback below does not
			    	// send the same message twice.
			    	if (ok||ci.output==tcpOutput)
			    		sockok = true;
			    }
				else if (clients!=null) 
				{
					dbg = 8;
					// The snapshot is taken under the clients lock, and the writes run after the
					// lock is released, so a slow client does not block list changes.
					if(pendingClients==null)
						pendingClients = Collections.synchronizedList(new LinkedList<>());
					else
						pendingClients.clear();
					
					Iterator<ConnectionInfo> it;
					synchronized (clients)
					{
					it = clients.iterator();
					dbg = 91;
					while(it.hasNext()) 		
					{
						ConnectionInfo datadown = it.next();
						if(datadown!=null&&datadown.output!=null) 
							pendingClients.add(datadown);
					}
					}
							
					dbg = 92;
					it = pendingClients.iterator();
					dbg = 81;
					try
					{
						while(it.hasNext()) 		
						{
							ConnectionInfo datadown = it.next();
							if(datadown!=null)
							{
								dbg = 9;
								if(datadown.output!=null&&datadown.socket.isConnected()&&(protocol!=PROTOCOL_ANY||canSendTo(datadown,protocol))) 
								{
									dbg = 10;
									if(sendRawWebSocket(datadown.output,datadown.handler,data,len)) 
									{
										sent = true;
										sentNotifyCount++;
										datadown.readCount++;
									}
									dbg = 820001;
									// Any client whose stream is tcpOutput counts as handled, even
									// if its write failed.
									if (datadown.output==tcpOutput)
							    		sockok = true;
									dbg = 82;
								}
							}
						}
					}
					catch (Throwable e)
					{
						if(this.terminated==false&&appContext.stopping==false&&appContext!=null&&appContext.traceLevel>=5&&!sent)
						{
							String txt = e.toString();
							if (txt!=null)
						       logWpapi(3,"WARNING on wpapi send b inner ("+SipCore.intToString(dbg)+" "+SipCore.intToString(len)+") "+txt);
							else
							   logWpapi(3,"WARNING on wpapi send b inner ("+SipCore.intToString(dbg)+" "+SipCore.intToString(len)+")");
						}
					}
				}
				
				dbg = 11;
				// Fallback through the most recent stream, framed with the active WebSocket
				// handler. It needs a real connection object (id other than -1), so UDP input
				// never reaches it.
				if(tcpOutput!=null&&sockok==false&&ci!=null&&ci.id!=-1&&(protocol!=PROTOCOL_ANY||canSendTo(ci,protocol))) 
				{
					dbg = 712;
					if (sendRawWebSocket(tcpOutput,activeWebSocket,data,len))
					{
						sent = true;
						sentNotifyCount++;
						if (ci!=null)
							ci.readCount++;
				    }
				}
				
				dbg = 13;
				// The first failure is logged at level 5; later ones only at trace level 8, and
				// LOG lines are skipped.
				if (!sent&&appContext.traceLevel>=5&&(warnedNoClient==true||!SipCore.bytesToString(data, len).contains("LOG,")))
			    {
					dbg = 14;
					if (warnedNoClient)
			           logWpapi(5,"EVENT, wpapi (warn) no client socket (yet) "+SipCore.intToString(len)+" "+SipCore.bytesToString(data, len));
					else if (appContext.traceLevel>=8)
				       logWpapi(8,"EVENT, wpapi (warn) no client socket (yet) "+SipCore.intToString(len)+" "+SipCore.bytesToString(data, len));
					warnedNoClient  = false;
			    }
				return sent;
			}
			else if(appContext.traceLevel>=5&&(warnedNotSending==true||!SipCore.bytesToString(data, len).contains("LOG,"))) {
			    
				// The reason logged for a refused send is termination, startup (within 5000 ms of
				// startTime) or not running.
				warnedNotSending = false;
				
				if (this.terminated)
					logWpapi(5,"EVENT, wpapi not sending on terminated "+SipCore.intToString(len)+" "+SipCore.bytesToString(data, len));
				else if(startTime!=0&&SipCore.now()-startTime<5000)
					logWpapi(5,"EVENT, wpapi not sending on startup "+SipCore.intToString(len)+" "+SipCore.intToString(serverState)+" "+SipCore.bytesToString(data, len));
				else
					logWpapi(5,"EVENT, wpapi not sending on not running "+SipCore.intToString(len)+" "+SipCore.intToString(serverState)+" "+SipCore.bytesToString(data, len));
			}
			return false;
		}
		catch (Throwable e) 
		{
			if(this.terminated==false&&appContext.stopping==false&&appContext!=null&&appContext.traceLevel>=5&&!sent)
			{
				String txt = e.toString();
				if (txt!=null)
			       logWpapi(3,"ERROR on wpapi send b ("+SipCore.intToString(dbg)+" "+SipCore.intToString(len)+") "+txt);
				else
				   logWpapi(3,"ERROR on wpapi send b ("+SipCore.intToString(dbg)+" "+SipCore.intToString(len)+")");
			}
		}
		
		return sent;
	}
	
	/**
	 * Replays queued notifications once a client can take them. It first sends START lines for the
	 * API and SIP stack when they are up, then the whole pending buffer, both as PROTOCOL_ANY
	 * broadcasts. The buffer is dropped only after a successful send. Returns true if anything
	 * went out.
	 */
	final boolean resendCached(ConnectionInfo ci,int protocol,int reason)
	{
		try
		{
			// No replay after termination, with the API disabled, or to a target canSendTo
			// rejects.
			if (this.terminated)
				return false;
			if(appContext.wpApiEnabled<=0)
				return false;
			if (canSendTo(ci,protocol)==false)
				return false;
			
			// Without UDP, a TCP client must already be in an open WebSocket session and must have
			// sent at least one command (errorCount, counted by dispatchCommand). A plain client
			// or a handshake in progress gets nothing, and without a client a WebSocket session
			// needs prior traffic.
			if (protocol!=PROTOCOL_UDP&&udpState<=0)
			{
				if (ci!=null)
				{
					if (transportMode<0) return false;
					if (transportMode==1) return false;
					if (ci.handler!=null&&ci.handler.state!=2) return false;
					if (ci.handler!=null&&transportMode>1&&ci.writeCount<=0&&ci.readCount<=0) return false;
					if (ci.httpMode>0&&ci.handler==null) return false;
					if (ci.errorCount<=0) return false;
				}
				else if (transportMode>1&&receivedCount<=0&&sentNotifyCount<=0) return false;
			}
			
			if (appContext.logLevel>=5)
			{
				int pendinglen = -1;
				if (appContext.pendingNotifications!=null)
					pendinglen = appContext.pendingNotifications.length();
				if(ci!=null)
				    logWpapi(5,"EVENT,resending cached notifications "+(ci.handler==null?"tcp":"websocket")+" len "+SipCore.intToString(pendinglen)+" from: "+SipCore.intToString(protocol)+" code: "+SipCore.intToString(reason)+" rec: "+SipCore.intToString(receivedCount)+" sent: "+SipCore.intToString(sentNotifyCount));
				else
				    logWpapi(5,"EVENT,resending cached notifications len "+SipCore.intToString(pendinglen)+" from: "+SipCore.intToString(protocol)+" code: "+SipCore.intToString(reason)+" rec: "+SipCore.intToString(receivedCount)+" sent: "+SipCore.intToString(sentNotifyCount));
			}
			
			StringBuilder line = new StringBuilder();
			
			// The START lines tell a client that has just connected which subsystems are already
			// running.
			if(appContext!=null&&appContext.db!=null&&appContext.db.apiStarted2) 
				line.append("WPNOTIFICATION,START,api,NEOL\r\n");
			
			if(appContext!=null&&appContext.db!=null&&appContext.sipStackState>=2) 
				line.append("WPNOTIFICATION,START,sip,NEOL\r\n");
			boolean sent = false;
			
			if (line.length()>0)
			{
				byte bt[] = SipCore.stringToBytes(line.toString());
				// A successful START line send alone already clears resendPending.
				if(sendToClient(null,PROTOCOL_ANY,bt,bt.length)) 
				{
					sent = true;
					resendPending = false;
				}
			}
			if (appContext.pendingNotifications!=null&&appContext.pendingNotifications.length()>0)
			{
				if (appContext.logLevel>=5)
				    logWpapi(5,"EVENT,resending cached notifications inner "+SipCore.intToString(appContext.pendingNotifications.length()));
					
				// The pending buffer is sent as one block and set to null only when it went out.
				byte bt[] = SipCore.stringToBytes(appContext.pendingNotifications.toString());
				if(sendToClient(null,PROTOCOL_ANY,bt,bt.length)) 
				{
					sent = true;
					appContext.pendingNotifications = null;
				}
			}
			
			// The call manager is told about the replay only when the core was active within 11
			// seconds, has calls or is kept in the foreground.
			if (sent&&appContext!=null&&appContext.callManager!=null&&(SipCore.now()-appContext.lastActiveTime<11000||appContext.hasActiveCalls()||appContext.keepForeground))
			{
				appContext.callManager.notifyResent();
			}
			
			if (sent)
				resendPending = false; 
			
			return sent; 
		}
		catch (Throwable e) 
		{
			logWpapi(3,"ERROR on wpapi FirstResend "+e.toString());
		}
		// After an exception the replay is not scheduled again.
		resendPending = false;
		return false;
	}
	
	/**
	 * Sends text and queues it when nobody can take it. A failed send that canSendTo would allow
	 * is appended to the core's pending buffer with a CRLF added if missing, and a replay is
	 * scheduled. The buffer is emptied first once it exceeds 90000 characters. After a successful
	 * send with a replay pending, the text is sent again once the replay succeeds, so it also
	 * follows the backlog.
	 */
	private boolean sendText(ConnectionInfo ci,int protocol,String txt)
	{
		boolean sent = false;
		try
		{
			if(this.terminated||txt==null||txt.length()<=0)
				return false;
			
			byte data[] = SipCore.stringToBytes(txt);
			
		    // Text refused by canSendTo, such as a reply to an HTTP client, is dropped instead of
		    // being queued.
		    if(!(sent = sendToClient(ci,protocol,data,data.length))&&this.terminated==false&&canSendTo(ci,protocol))
		    {
			    // keep the notification until a client is able to receive it
			    if (appContext.pendingNotifications==null)
				    appContext.pendingNotifications = new StringBuilder();
				// Overflow rule: more than 90000 queued characters are discarded before the new
				// text is appended, which bounds the buffer at roughly that size plus one message.
				if (appContext.pendingNotifications.length()>90000)
					appContext.pendingNotifications.setLength(0);
				appContext.pendingNotifications.append(txt);
				if (txt.charAt(txt.length()-1)!='\n')
				{
					appContext.pendingNotifications.append((char)0x0D);
					appContext.pendingNotifications.append((char)0x0A);
				}
				resendPending = true; 
				sentNotifyCount = 0;
				receivedCount = 0;
				commandCount = 0;
		    }
		    else if (sent)
			{
			   sentNotifyCount++;
			   if (ci!=null)
				  ci.readCount++;
			   // Replay order: this text has already gone out, then the backlog, then this text
			   // again, so the newest message also comes after the older ones.
			   if (resendPending&&resendCached(ci,protocol,1))
			   {
				   resendPending = false; 
				   data = SipCore.stringToBytes(txt);
					
				   sendToClient(ci,protocol,data,data.length);
			   }  
			}
		}
		catch (Throwable e) 
		{
			if(this.terminated==false&&appContext.stopping==false)
				logWpapi(3,"ERROR on wpapi send a "+e.toString());
		}
		
		return sent;
	}
	
	/**
	 * Unlinks clients from the list and, with reset set, tears each one down. With ci given, only
	 * that entry matches, and the loop stops after it. Without ci, entries match on id equal to
	 * protocol, or all match for 0 or PROTOCOL_ANY. Null entries are always dropped.
	 */
	private void removeClients(ConnectionInfo ci,boolean reset,int protocol)
	{
		try
		{
			if(clients==null)
				return;
			
			Iterator<ConnectionInfo> it = clients.iterator();
			while(it.hasNext()) 		
			{
				ConnectionInfo datadown = it.next();
				if (datadown==null)
				{
					it.remove();
					continue;
				}

				// A match with reset off only unlinks the entry; handleTcpClient uses this with
				// protocol -1 because it closes its own streams.
				if (ci!=null&&datadown==ci||ci==null&&(datadown.id==protocol||protocol==0||protocol==PROTOCOL_ANY))
				{
					// Teardown order: close frame while the stream is still open, then handler,
					// task stop flag, input, output and socket. Each shared reference is cleared
					// when its object is closed.
					if(reset) 
					{
						if (datadown.output!=null)
						{
							try
							{
								sendCloseFrame(datadown.output, datadown.handler);
							}
							catch (Throwable ei) {}
					    }
					
						if (datadown.handler!=null)
						{
							try
							{
								datadown.handler.close();
								if (datadown.handler==activeWebSocket)
									activeWebSocket = null;
							}
							catch (Throwable ei) {}
						}
						
						if (datadown.server!=null)
						{
							try
							{
								datadown.server.stopRequested = true;
							}
							catch (Throwable ei) {}
						}
						
						if (datadown.input!=null)
						{
							try
							{
						        datadown.input.close();
							}
							catch (Throwable ei) {}
						}
						
						if (datadown.output!=null)
						{
							try
							{
						        datadown.output.close();
						        if (datadown.output==tcpOutput)
									tcpOutput = null;
							}
							catch (Throwable ei) {}
						}
						
						if (datadown.socket!=null)
						{
							try
							{
								datadown.socket.close();
								if (datadown.socket==tcpClientSocket)
									tcpClientSocket = null;
							}
							catch (Throwable ei) {}
						}
					}
					
					try
					{
						it.remove();
					}
					catch (Throwable ei) {}
					
					if (ci!=null)
						break;
				}
			}
		}
		catch (Throwable e) {}
		
		// Removing all clients also empties the list and sets it to null, so a new list is created
		// on the next connection.
		if (ci==null&&(protocol==0||protocol==PROTOCOL_ANY))
		{
			try
			{
		        clients.clear();
			}
			catch (Throwable e) {}
			clients = null;
		}
	} 
	
	/**
	 * Serves one TCP or TLS connection on the calling task until EOF, an error or termination. The
	 * first bytes decide between a WebSocket upgrade and plain text. Handshake and frames go
	 * through WebSocketHandler, and the decoded text goes to processReceived. Afterwards the
	 * connection is unlinked and closed, and a restart requested in the meantime is carried out.
	 * Returns true if any data arrived, which runTcpClient uses to reset its backoff.
	 */
	public final boolean handleTcpClient(MAsyncTask task, int servertype,Socket tempsocket)
	{
		int socktype = servertype;
		int dbg = 0;
		InputStream ins = null;
		OutputStream outys = null;
		ConnectionInfo ci = null;
		WebSocketHandler wsh = null;
		// Local WebSocket state of this connection; the shared transportMode mirrors it for the
		// senders.
		int wsState = -1; // -1: not checked yet, 0: plain, 1: websocket handshake, 2: websocket
		boolean received = false;
		Socket connectedClient = tempsocket;
		
		try
		{
		    dbg = 13;

			// remember that a client reached this listener at least once
			if (socktype==PROTOCOL_TLSSERVER&&tlsRequestStage<=0)
			{
			   // The first connection on each listener type is recorded in memory and, once, in
			   // the persisted settings.
			   tlsRequestStage = 1;
			   
			   if (wsTlsConnectStage<=0)
			   {
			      wsTlsConnectStage = 1;
			      appContext.setIntSetting("tlscert_wsapitlsconnect",wsTlsConnectStage);
			   }
			}
			else if (socktype!=PROTOCOL_TLSSERVER&&plainRequestStage<=0)
			{
			   plainRequestStage = 1;
			   
			   if (wsPlainConnectStage<=0)
			   {
			      wsPlainConnectStage = 1;
			      appContext.setIntSetting("tlscert_wsapinontlsconnect",wsPlainConnectStage);
			   }
			}
					
			if (connectedClient==null)
			{
		      dbg = 12;
			  if (appContext.traceLevel>=7)
					logWpapi(7,"EVENT,wpapi no tcp client was connected");
			  return false;
			}
			
			dbg = 131;
			if (connectedClient.isConnected()==false)
			{
		      dbg = 14;
			  if (appContext.traceLevel>=7)
					logWpapi(7,"EVENT,wpapi new tcp client is already disconnected");
			  return false;
			}
			
			// TCP_NODELAY is enabled when configured, so small replies are not delayed; a failure
			// here is ignored.
			try
			{
			   if (appContext.tcpNoDelay!=0)
			     connectedClient.setTcpNoDelay(true);
			}
			catch (Throwable e) {}
		 
		    dbg = 15;
			ins = connectedClient.getInputStream();
		    dbg = 16;
			outys = connectedClient.getOutputStream(); 
			
			dbg = 17;
			if (ins==null||outys==null)
			{ 
				if (appContext.traceLevel>=7)
					logWpapi(7,"EVENT,wpapi cannot get stream for new tcp client");
				if (ins!=null)
				{
					try { ins.close(); ins = null; } catch (Throwable ei) {}
				}
				if (outys!=null)
				{
					try { outys.close(); outys = null; } catch (Throwable ei) {}
				}
				if (connectedClient!=null)
				{
					try { connectedClient.close(); connectedClient = null; } catch (Throwable ei) {}
				}
				return false;
			}
			
			dbg = 18;
			if (appContext.traceLevel>=5)
			    logWpapi(5,"EVENT,wpapi tcp client connected from "+connectedClient.getRemoteSocketAddress().toString()+" to sock "+SipCore.intToString(socktype));
			
			// The ConnectionInfo takes the listener type as id; this connection's writes become
			// the fallback target through tcpOutput.
			ci = new ConnectionInfo(socktype,task,connectedClient,ins,outys);
			tcpOutput = outys;
			
			// Counters restart when this is the only connection.
			if (clients==null||clients.size()<=0) 
			{
				sentNotifyCount = 0;
				receivedCount = 0;
				commandCount = 0;
			}
			try
			{
				if(clients==null)
					clients = Collections.synchronizedList(new LinkedList<>());
				clients.add(ci);
			}
			catch (Throwable e) {}

			// State 1 marks the very first connection of this server, 2 any later one;
			// dispatchCommand turns these into new-session decisions.
			if (browserSessionState==0)
			{
				browserSessionState = 1;
				sentNotifyCount = 0;
				receivedCount = 0;
				commandCount = 0;
	            dbg = 19;
			}
			else
				browserSessionState = 2;
			
	        int pos = 0;
			// Reads gather in this buffer with at most 19980 bytes in use; pos holds how much
			// unprocessed data it contains.
			byte buff[] = new byte[21024];
	        
			dbg = 300;
			while (true)
			{
				if (this.terminated||appContext==null||appContext.stopping)
					break;
				
				dbg = 301;
			    if (ins==null||outys==null)
			    {
			    	dbg = 233;
					if (appContext.traceLevel>=5)
						logWpapi(5,"EVENT,wpapi no sock input output");
			    	break;
			    }
			    
				dbg = 302;
				if(!connectedClient.isConnected()) 
				{
					if (appContext.traceLevel>=5)
						logWpapi(7,"EVENT,wpapi tcp client disconnect detected");
					break;
				}
				
				dbg = 303;
				// With fewer than 20 bytes left, the buffer starts over at 0 and discards what had
				// collected. For example, pos 19965 leaves 15 bytes, so reading restarts at the
				// beginning.
				if (19980-pos<20)
					pos = 0;
				
				dbg = 304;
				// A blocking read; closing the socket from another thread makes it throw and ends
				// the loop.
				int bytesreaded = ins.read(buff, pos, 19980-pos);
				if (bytesreaded==-1)
				{
					dbg = 23;
					logWpapi(5,"EVENT,wpapi disconnect detected: eof read");
					break;
				}
				
				// Sizes between 20000 and 20400 are clamped to 19980; any other size outside 1 to
				// 20000 discards the buffered data.
				if (bytesreaded>20000&&bytesreaded<20400)
					bytesreaded = 19980;
				
				if (bytesreaded<=0||bytesreaded>20000)
				{
					logWpapi(5,"EVENT,readlen problem a "+SipCore.intToString(bytesreaded)+" "+SipCore.intToString(pos));
					pos = 0;
					continue;
				}

		        pos += bytesreaded; 
		        if (pos>20000&&pos<20400)
					pos = 19980;
		        
		        if (pos<=0||pos>20000)
				{
					logWpapi(5,"EVENT,readlen problem b "+SipCore.intToString(bytesreaded)+" "+SipCore.intToString(pos));
					pos = 0;
					continue;
				}
						
				String in = SipCore.bytesToString(buff, pos);
				received = true;
				tcpOutput = outys;
				
				// Data arriving marks this transport as active (state 2), which changes how the
				// close methods escalate failures.
				if (socktype==PROTOCOL_TCPSERVER)
					tcpServerState = 2;
				else if (socktype==PROTOCOL_TLSSERVER)
					tlsServerState = 2;
				else if (socktype==PROTOCOL_TCPCLIENT)
					tcpClientState = 2;
				
				// Plain mode, once decided, skips this block; so does outgoing mode (serverState
				// 1), which never checks for a WebSocket.
				if (wsState!=0&&serverState!=1)
				{
					if (wsState<0)
					{
						// Text left in the client buffer from earlier reads is joined with the new
						// text, so a header split over reads is checked as a whole.
						String header = ci.remoteHost+in;
						if (SipCore.forceTls>0&&appContext.traceLevel>=7)
							logWpapi(7,"EVENT, check websocket "+SipCore.intToString(wsState)+" "+SipCore.intToString(serverState)+":\r\n"+header);
						
						if (header.indexOf("GET ")==0)
						{
							// An incomplete HTTP header waits without resetting pos, so the next
							// read appends to the same buffer.
							if (header.indexOf("\r\n\r\n")<0)
							{
								if (appContext.traceLevel>=5)
									logWpapi(5,"EVENT, waiting for http header eof "+SipCore.intToString(pos));
								continue;
							}
							// Only a GET request carrying an "Upgrade: websocket" header starts
							// the WebSocket path; any other GET is plain HTTP.
							if (header.indexOf("Upgrade: websocket")>0)
							{
								logWpapi(5,"EVENT, websocket detected");
								wsState = 1;
								transportMode = 1;
								wsh = new WebSocketHandler(appContext);
								ci.handler = wsh;
								activeWebSocket = wsh;
							}
							else
							{
								wsState = 0;
								if (transportMode<0)
									transportMode = 0;
							}
						}
						else if (header.length()>=4)
						{
							// Any non-GET input of 4 or more characters is plain; shorter input
							// leaves the decision open for the next read.
							wsState = 0;
							if (transportMode<0)
								transportMode = 0;
						}
					}
					
					if (wsState>0)
					{
						if (wsh!=null&&activeWebSocket!=wsh)
							activeWebSocket = wsh;
						
						if (wsState==1)
						{
							// The handshake text goes to the handler as UTF-8 bytes, and the
							// client buffer is cleared because the handshake consumes it.
							byte buff2[] = SipCore.toBytes(ci.remoteHost+in, "UTF-8");
							ci.remoteHost = "";
							// receive returns the length of decoded payload now in the buffer, 0
							// when more bytes are needed, or a negative value on error.
							pos = wsh.receive(buff2, buff2.length);		
						}
						else
					       pos = wsh.receive(buff, pos);
						
						// A ready reply (such as the handshake answer) is written directly,
						// without framing.
						if (wsh.replyReady)
						{
							String answer = wsh.reply;
							wsh.replyReady = false;
							wsh.reply = "";
							// ISO-8859-1 maps each character to exactly one byte, so the reply
							// bytes go out unchanged.
							byte answerbytes[] = SipCore.stringToBytes(answer, "ISO-8859-1");
							if (appContext.traceLevel>=5)
							{
								if (appContext.traceLevel>=7)
									logWpapi(7,"EVENT, websocket send quick answer "+answer);
								else
									logWpapi(5,"EVENT, websocket send quick answer "+SipCore.intToString(answer.length()));
							}
							outys.write(answerbytes, 0, answerbytes.length);
							// The first reply completes the handshake: the connection, the shared
							// transport mode and the handler all switch to open (2), and the
							// handler mode defaults to 1.
							if (wsState==1)
							{
								wsState = 2;
								transportMode = 2;
								wsh.state = 2;
								if (wsh.mode<0)
									wsh.mode = 1;
							}
						}
					
						// No payload yet: the loop reads more without passing anything on.
						if (pos==0)
						{
							if (appContext.traceLevel>=7)
							  logWpapi(7,"EVENT, websocket waiting for more data "+SipCore.intToString(pos));
							continue;
						}
						if (pos<0)
						{
							if (appContext.traceLevel>=5)
							  logWpapi(5,"EVENT, websocket err "+SipCore.intToString(pos));
							break;
						}
						in = SipCore.bytesToString(buff, pos);
					}
					
					// pos is reset after each handled message, so the next read starts at the
					// beginning of the buffer.
					processReceived(ci,socktype,in);
					pos = 0;
					continue;
				}
				
				if (SipCore.forceTls>0&&appContext.traceLevel>=7)
					logWpapi(7,"EVENT, not check websocket "+SipCore.intToString(wsState)+" "+SipCore.intToString(serverState));
				
				// Plain and outgoing connections pass every read straight on; processReceived does
				// its own buffering.
				processReceived(ci,socktype,in);
				pos = 0;
			}
		}		
		catch (Throwable e) 
		{
			if (this.terminated==false&&appContext.stopping==false)
			{ 
			     appContext.logException(3,"wpapi TCPProcess ("+SipCore.intToString(dbg)+")",e);
			     
		    	 // A TLS failure before any request on either listener type got a good reply may
		    	 // point to a bad certificate. Once per process the certificate is regenerated,
		    	 // and a restart is requested if that succeeds.
		    	 if (socktype==PROTOCOL_TLSSERVER&&tlsRequestStage<2&&plainRequestStage<2&&!tlsRetried)
		    	 {
		    		 tlsRetried = true;
				     if (appContext.ensureTlsCert(2))
				    	 appContext.wpApiRestartNeeded = true;
		    	 }
			}
		}

		try
		{
			if (appContext!=null&&appContext.traceLevel>=7)
				logWpapi(7,"EVENT,wpapi srv client socket terminated");
		
		   // Teardown: close frame, unlink without reset (the streams are closed right here), then
		   // close the streams and socket.
		   sendCloseFrame(outys, wsh);
		   removeClients(ci,false,-1); 
			
		   if (ins!=null)
		   {
			   try { ins.close();} catch (Throwable ei) {}
		   }
		   if (outys!=null)
		   {
			   try { outys.close();} catch (Throwable ei) {}
		   }
		   if (connectedClient!=null)
		   {
			   try { connectedClient.close();} catch (Throwable ei) {}
		   }
		}
		catch (Throwable ei) {}
		
		try
		{
			// A requested restart replaces the core's server with a fresh instance and starts it.
			// This object is terminated first, so its own loops end.
			if (appContext.wpApiRestartNeeded&&appContext.exitTime==0&&this.terminated==false&&appContext.stopping==false&&appContext!=null&&appContext.db!=null)
			{
				logWpapi(5,"EVENT,restarting wpapi from wpapi");
				appContext.markRestart("wpapirestart");
				appContext.wpApiRestartNeeded = false;
				if (appContext.db.audioSink!=null)
				{
					appContext.db.audioSink.terminate();
					appContext.db.audioSink = null;
				}
				appContext.db.audioSink = new WpApiServer(appContext); 
				appContext.db.audioSink.start();
			}
		}
		catch (Throwable ei) {}
		
	    // true as soon as any data was read on this connection.
	    return received;
	}
	
	/**
	 * Accept loop for one listener type. It runs while that listener socket exists and its state
	 * is positive, and hands each accepted socket to a new MAsyncTask of type 26 with the type in
	 * mode. closeByType nulls the socket, which ends the loop.
	 */
	public final void runTcpServer(int servertype)
	{
		int dbg = 0;
	    
		try
		{
			// The per-type conditions only check the listener matching servertype.
			while (this.terminated==false&&appContext!=null&&appContext.stopping==false&&(servertype!=PROTOCOL_TCPSERVER||tcpServerSocket!=null&&tcpServerState>0)&&(servertype!=PROTOCOL_TLSSERVER||tlsServerSocket!=null&&tlsServerState>0))
			{
			  try
			  {
				Socket connectedSocket;
				if (servertype==PROTOCOL_TCPSERVER)
					connectedSocket = tcpServerSocket.accept();
				else
	   				connectedSocket = tlsServerSocket.accept();

		        // The same conditions are checked again after accept returns, so a socket accepted
		        // during shutdown is not handed on.
		        if (connectedSocket!=null&&this.terminated==false&&appContext!=null&&appContext.stopping==false&&(servertype!=PROTOCOL_TCPSERVER||tcpServerSocket!=null&&tcpServerState>0)&&(servertype!=PROTOCOL_TLSSERVER||tlsServerSocket!=null&&tlsServerState>0))
			    {
			       // each accepted client is handled on its own task (type 26)
			       acceptThread = new MAsyncTask(appContext);
			       acceptThread.taskType = 26;
			       acceptThread.mode = servertype;
			       acceptThread.socket = connectedSocket;
			       acceptThread.start();
			    }
			  }
			  catch (Throwable e)
			  { 
				  if (this.terminated==false&&appContext!=null&&appContext.stopping==false&&tcpServerState>=0)
					{
					    if (appContext.traceLevel>=3)
					    {
						   if (appContext.exceptionCount<3)
						      appContext.logException(4,"(wpapi) RunTCPServer ("+SipCore.intToString(dbg)+")",e);
						   else
							  appContext.log(5,"EVENT,ctch on (wpapi) RunTCPServer ("+SipCore.intToString(dbg)+")",false);
						}
						
						// After an accept error the clients of this type are reset and the loop
						// pauses 4 ms before accepting again.
						closeClients(servertype,9);
						SipCore.sleep(4L);
					}
			  }	
			}
		}
		catch (Throwable e) 
		{ 
			appContext.logException(4,"(wpapi) RunTCPServerExtern ("+SipCore.intToString(dbg)+")",e);
		}

		// Leaving the loop closes this listener type, escalating to all transports when the close
		// rules require it.
		closeByType(servertype,2);
	}

	/**
	 * Keeps one outgoing connection alive. Each round drops the previous connection, parses host
	 * and port from the connect address, connects and serves the connection on this thread through
	 * handleTcpClient. A session that received data resets the backoff. Otherwise the loop sleeps
	 * failedconnections×10 ms before incrementing it, capped at 10, so waits go 0, 10, 20 and so
	 * on up to 100 ms. The state is only ever set to 0, 1 or 2 here, so the loop ends on
	 * termination or core shutdown.
	 */
	public final void runTcpClient()
	{
		int dbg = 0;

		try 
		{ 
			int failedconnections = 0;
		
			while(this.terminated==false&&appContext!=null&&appContext.stopping==false&&tcpClientState>=0) 
			{
				try
				{
					dbg = 21;
					
					if (appContext.traceLevel>=5)
						logWpapi(5,"EVENT,wpapi client reconnecting to "+appContext.wpApiConnectAddress);	
					
					// The previous connection and its client entry are reset before reconnecting.
					closeClients(PROTOCOL_TCPCLIENT,13);
					String ipstr = appContext.getHostPart(appContext.normalizeAddress(appContext.wpApiConnectAddress),8445,true);
					int port = appContext.getPortPart(appContext.wpApiConnectAddress,appContext.wpApiConnectPort);
					
				    // connect is called without a timeout, so an unreachable host blocks this task
				    // until the system gives up.
				    tcpClientSocket = new Socket();
				    tcpClientSocket.connect(new InetSocketAddress(ipstr,port));
				    
					if (tcpClientSocket!=null&&tcpClientSocket.isConnected())
					{
						// handleTcpClient returns only after the connection ends, so this loop
						// reconnects right after each session.
						if(handleTcpClient(null,PROTOCOL_TCPCLIENT,tcpClientSocket)) 
						{
							failedconnections=0;
							continue;
						}
						if(!this.terminated)
			  			   SipCore.sleep((long)(failedconnections*10));
						if (++failedconnections>10)
							failedconnections = 10;
						continue;
					}
					
					if (appContext.traceLevel>=5)
						logWpapi(5,"EVENT,wpapi client not connected to "+appContext.wpApiConnectAddress);	
					
					if(!this.terminated)
		  			   SipCore.sleep((long)(failedconnections*10));
					if (++failedconnections>10)
						failedconnections = 10;
					closeClients(PROTOCOL_TCPCLIENT,14);
				}
				catch (Throwable e)
				{
					if(this.terminated==false&&appContext!=null&&appContext.stopping==false&&tcpClientState>=0) 
					{
						if (appContext.traceLevel>=3)
						{
						   if (appContext.exceptionCount<3)
						      appContext.logException(4,"(wpapi) RunTCPClient ("+SipCore.intToString(dbg)+")",e);
						   else
							  appContext.log(5,"EVENT,ctch on (wpapi) RunTCPClient ("+SipCore.intToString(dbg)+")",false);
						}
						
						closeClients(PROTOCOL_TCPCLIENT,15);
						if(!this.terminated)
			  			   SipCore.sleep((long)(failedconnections*10));
						if (++failedconnections>10)
							failedconnections = 10;
					}
				}
			}
		
		} catch (Throwable e2) { appContext.logException(4,"(wpapi) RunTCPClientExtern ("+SipCore.intToString(dbg)+")",e2); }

		// Leaving the loop closes the outgoing transport, escalating to all when the close rules
		// require it.
		closeByType(PROTOCOL_TCPCLIENT,4);
	}
	
	/**
	 * Receives datagrams until termination and passes each one to processReceived as a complete
	 * input. The sender of each datagram becomes the reply target when it differs from the current
	 * one and is allowed, and then the notification cache is replayed to it. udprecTime makes the
	 * loop ask for a network refresh once if nothing has arrived within 30 seconds.
	 */
	public final void runUdp()
	{
		int dbg = 0;

		try {
			long udprecTime=SipCore.now();
			DatagramPacket recpacket = null;
			int failedconnections = 0;

			while (this.terminated==false&&appContext!=null&&appContext.stopping==false&&udpState>=0) 
			{
				try
				{
					dbg = 2;
					// nothing received for 30 seconds: ask for a network refresh once
					if (udpState<2&&udprecTime!=0&&SipCore.networkChanging==false&&SipCore.networkRestarting==false&&SipCore.now()-udprecTime>30000) 
					{
						dbg = 201;
						// Zeroing the timestamp makes the refresh request a one-time action.
						udprecTime = 0;
						appContext.refreshNetwork("wpapi_udp");
					}

					// The packet object is reused; its length is reset before every receive
					// because receive shrinks it to the size of the last datagram.
					if (recpacket==null)
					{
						dbg = 202;
						recpacket = new DatagramPacket(buffer1, 19800);
					}
					else
					{
						dbg = 203;
						recpacket.setData(buffer1, 0, 19800);
						recpacket.setLength(19800);
					}
					dbg = 3;
					udpSocket.receive(recpacket);
					
					dbg = 4;
					if (this.terminated)
						break;	
					
					if (recpacket==null)
					{
						dbg = 5;
						SipCore.sleep((long)failedconnections);
						if (++failedconnections>10)
							failedconnections = 10;
						continue;
					}

					if (recpacket.getLength()>40002)
					{
						dbg = 6;
						SipCore.sleep((long)failedconnections);
						if (++failedconnections>10)
							failedconnections = 10;
						continue;
					}
					
					if (recpacket.getLength()<=0)
					{
						dbg = 7;
						SipCore.sleep((long)failedconnections);
						if (++failedconnections>10)
							failedconnections = 10;
						continue;
					}

					dbg = 8;
					String newremoteAddress = appContext.addressToString(recpacket.getAddress());
					int newremotePort = recpacket.getPort();
					
					// The first datagram moves UDP to state 2, which also stops the 30-second
					// refresh check.
					udpState = 2;
				
					// The sender is taken over only if its address passes isAllowedAddress and its
					// port is above 2; it also becomes the core's connect port.
					if (newremotePort>2&&newremoteAddress.length()>0&&(newremotePort!=remotePort||!newremoteAddress.equals(remoteAddress))&&appContext.isAllowedAddress(newremoteAddress))
					{
					    dbg = 9;
						remoteAddress = newremoteAddress;
						remotePort = newremotePort;
						appContext.wpApiConnectPort = remotePort;
						
						logWpapi(5,"EVENT, wpapiconnectport set to f "+SipCore.intToString(appContext.wpApiConnectPort));
						logWpapi(5,"EVENT,wpapi remote address set to "+appContext.formatAddress(remoteAddress,remotePort));
						
						remoteSeen = true;

						// Queued notifications are replayed right away to the new UDP peer.
						resendCached(null,PROTOCOL_UDP,2);
					}
					
					// Every datagram goes through anonymousClient, so datagrams from different
					// senders share one input buffer.
					processReceived(null,PROTOCOL_UDP,SipCore.bytesToString(recpacket.getData(), recpacket.getLength()));
					
					failedconnections = 0;
				}
				catch (Throwable e) 
				{
					if (this.terminated==false&&appContext!=null&&appContext.stopping==false&&udpState>=0)
					{
						if (appContext.traceLevel>=3)
						{
							if (appContext.exceptionCount<3)
								appContext.logException(4,"(wpapi) RunUDP ("+SipCore.intToString(dbg)+")",e);
							else
								appContext.log(5,"EVENT,ctch on (wpapi) RunUDP ("+SipCore.intToString(dbg)+")",false);
						}
						
						closeClients(PROTOCOL_UDP,16);
						SipCore.sleep(1L);
					}
			    }
			} 
		} catch (Throwable e2) { appContext.logException(4,"(wpapi) RunUDPExtern ("+SipCore.intToString(dbg)+")",e2); }

		closeByType(PROTOCOL_UDP,5);
	}
		
	/**
	 * Brings a server up. It returns at once after termination, so a terminated instance cannot be
	 * reused. initServer runs only when no transport is ready yet. The persisted connection stages
	 * are loaded, and one task per ready transport is started: 25 UDP, 22 TCP listener, 23 TLS
	 * listener, 24 outgoing.
	 */
	public final void start()
	{
		try 
		{
			if (terminated)
				return;
			
			startTime = SipCore.now();

			if (tcpServerState<=0&&tlsServerState<=0&&tcpClientState<=0&&udpState<=0)
				this.initServer();

		    // Stages persisted earlier are loaded, so settings are written only when a stage
		    // rises.
		    wsTlsConnectStage = appContext.getIntSetting("tlscert_wsapitlsconnect",wsTlsConnectStage);
		    wsPlainConnectStage = appContext.getIntSetting("tlscert_wsapinontlsconnect",wsPlainConnectStage);

		    // task types: 25 udp, 22 tcp server, 23 tls server, 24 tcp client
		    if (udpState>0)
			{   
			  udpThread = new MAsyncTask(appContext);					
			  udpThread.taskType = 25;
			  udpThread.start();
			}
		    if (tcpServerState>0)
			{   
			  tcpServerThread = new MAsyncTask(appContext);					
			  tcpServerThread.taskType = 22;
			  tcpServerThread.start();
			}
		    if (tlsServerState>0)
			{   
			  tlsServerThread = new MAsyncTask(appContext);					
			  tlsServerThread.taskType = 23;
			  tlsServerThread.start();
			}
		    if (tcpClientState>0)
			{
			  tcpClientThread = new MAsyncTask(appContext);					
			  tcpClientThread.taskType = 24;
			  tcpClientThread.start();
			}
		    
		    // Zeroing startTime ends the startup window that sendToClient uses in its log text.
		    startTime = 0;
		    started = true;
		}
		catch (Throwable e) 
		{ 
			appContext.logException(4,"(wpapi) runExExtern",e);
	    }
	}
	
	/**
	 * Decides whether a send may target ci. UDP always may. A client needs a known transport mode
	 * and, with a handler, an open WebSocket; an open WebSocket in WebSocket mode always may.
	 * Otherwise HTTP clients may not, and a client must already have exchanged data. Without a
	 * client, canSendNow decides.
	 */
	private boolean canSendTo(ConnectionInfo ci,int protocol)
	{
		if (terminated)
			return false;
		
		if (protocol==PROTOCOL_UDP)
			return true;
		
		if (ci!=null)
		{
			if (transportMode<0) return false;
			// A handler that has not finished its handshake (state other than 2) cannot take
			// frames yet.
			if (ci.handler!=null&&ci.handler.state!=2) return false;
			if (ci.handler!=null&&transportMode>1) return true;
			// HTTP clients get data only as direct replies, which sendToClient sends with an
			// explicit protocol.
			if (ci.httpMode>0) return false;
			// writeCount counts inputs and readCount counts sends, so a client that has done
			// neither is not yet considered live.
			if (ci.writeCount<=0&&ci.readCount<=0) return false;
			return true;
		}
		
		return canSendNow();
	}
	
	/**
	 * Broadcast rule without a specific client: allowed while UDP is up or WebSocket mode is
	 * active, refused when the last input was HTTP, and allowed otherwise.
	 */
	private boolean canSendNow()
	{
		if (terminated)
			return false;
		
		if (udpState>0)
			return true;
	
		if (transportMode>1)
			return true;
		
		if (httpMode>0)
			return false;
		
		return true;
	}
	
	/**
	 * Appends new input to the client's buffer, which is kept in remoteHost, and processes as many
	 * complete commands as it contains. UDP input uses anonymousClient. Inputs shorter than 10
	 * characters wait for more, except when serverState is 3. Command blocks are run at most 99
	 * times per call while processCommandBlock reports more data.
	 */
	private void processReceived(ConnectionInfo client,int protocol,String in) 
	{		
		int dbg = 0;
		try
		{
			dbg = 1;
			if(in.length()<=0) 
				return;

			if (client==null)
			{
				dbg = 2;
				if (anonymousClient==null)
					anonymousClient = new ConnectionInfo(-1, null,null,null,null);
				client = anonymousClient;
			}
			
			dbg = 3;
			// remoteHost serves as the per-connection pending text buffer; processCommandBlock
			// cuts complete commands from its front.
			client.remoteHost = client.remoteHost+in;

			if(appContext.traceLevel>=5&&(appContext.traceLevel>=6||(client.remoteHost.indexOf("API_Poll")<0&&client.remoteHost.indexOf("API_GetNotifications")<0&&client.remoteHost.indexOf("API_HTTPKeepAlive")<0))) 
			{
				dbg = 4;
				logWpapi(6,"EVENT,wpapi receivedin ("+SipCore.intToString(client.remoteHost.length())+") "+client.remoteHost);
			}		
							
			// Anything under 10 characters is too short to hold a command, so it waits for more.
			if(client.remoteHost.length()<10&&serverState!=3) 
			{
				if(appContext.traceLevel>=5)
					logWpapi(5,"EVENT,wpapi wait for more "+SipCore.intToString(client.remoteHost.length())+": "+client.remoteHost);
				return;
			}
			
			if (remoteSeen==false) 
				remoteSeen=true;
			
			if (client!=null)
			{
			  receivedCount++;
			  // writeCount counts inputs from this client; canSendTo and resendCached read it.
			  client.writeCount++;
			}
			
			// State 1 moves to 2 on the first input after it was set.
			if (appContext.apiConnectionState==1) 
				appContext.apiConnectionState = 2;
			
			dbg = 5;
		    // When configured, each command clears the core log cache and the exception counter.
		    if (appContext.logCacheLimit<0&&SipCore.clearLogOnCommand)
		    {
				appContext.exceptionCount = 0;
				dbg = 6;
				synchronized (appContext.logCache)
				{
				  dbg = 7;
				  appContext.logCache.setLength(0);
				}
		    }

		   dbg = 8;
		   int cnt = 0;
		   // The cap of 99 blocks keeps a buffer that never empties from looping forever.
		   while(++cnt<100)
		   {
			  if (this.processCommandBlock(client,protocol)==false)
				 break;
			  if (client.remoteHost.length()<=0)
				  break;
		   }
		}		
		catch (Throwable e) { appContext.logException(4,"(wpapi) ProcessReceived ("+SipCore.intToString(dbg)+")",e); }
	}
	
	/**
	 * Finds the value of one parameter in the raw request text. Patterns are tried in a fixed
	 * order until one gives a non-empty string: XML element, JSON string, query parameters, HTML
	 * form field, then key=value or key:value ended by a line break or a space. For example,
	 * "&line=" up to "&" in "...&line=1&peer=..." gives "1". The value is then trimmed, unquoted
	 * and decoded. An empty result falls back to the cached function or the remembered positional
	 * argument.
	 */
	private String dispatchCommandLookup(String json,String id) 
	{
		String txt = "";
		try
		{
			// The id is lower-cased, so the patterns look for lower-case names.
			id = id.trim().toLowerCase(SipCore.locale);

			// Framed text is skipped up to its first BOFLINE. When looking for a parameter and
			// that line starts with "function=", the next line is skipped as well.
			if (json.contains("BOFLINE"))
        	{ 
        		json = appContext.substringAfter(json,"BOFLINE",true);
        		if (!id.equalsIgnoreCase("function") && json.indexOf("function=")==0&&json.contains("BOFLINE"))
            		json = appContext.substringAfter(json,"BOFLINE",true);
        	}

			if (id.length()<=0) 
				return txt;
			    
			// txt is empty at this point, so the first pattern always runs.
			if (txt.length()<=0) 
	            txt = appContext.substringBetween(json,"<"+id+">","</"+id+">",false); 	
			if (txt.length()<=0) 
		        txt = appContext.substringBetween(json,id+">", "<",false);
			if (txt.length()<=0) 
		        txt = appContext.substringBetween(json,"\""+id+"\":\"", "\"",false);
			if (txt.length()<=0) 
		        txt = appContext.substringBetween(json,"&"+id+"=", "&",false);
			if (txt.length()<=0) 
		        txt = appContext.substringBetween(json,"/"+id+"=", "&",false);
			if (txt.length()<=0) 
				txt = appContext.substringBetween(json,"?"+id+"=", "&",false);
			if (txt.length()<=0) 
				txt = appContext.substringBetween(json,"&"+id+"=", " ",false);
			if (txt.length()<=0) 
				txt = appContext.substringBetween(json,"name=\""+id+"\" value=\"", "\"",false);	
			if (txt.length()<=0) 
				txt = appContext.substringBetween(json,id+"=", "&",false);
			if (txt.length()<=0) 
				txt = appContext.substringBetween(json,id+"=", "\r",false);
			if (txt.length()<=0) 
				txt = appContext.substringBetween(json,id+":", "\r",false);
			if (txt.length()<=0) 
				txt = appContext.substringBetween(json,"?"+id+"=", " ",false);
			if (txt.length()<=0) 
				txt = appContext.substringBetween(json,"/"+id+"=", " ",false);
			if (txt.length()<=0) 
				txt = appContext.substringBetween(json,id+"=", " ",false);
			if (txt.length()<=0) 
				txt = appContext.substringBetween(json,id+":", " ",false);
			// Query values that run up to the request line's " HTTP/" suffix are cut there.
			if (txt.indexOf(" HTTP/")>=0) 
				txt = txt.substring(0,txt.indexOf(" HTTP/"));
			// The literal token CRLF stands for a line break inside values.
			if (txt.indexOf("CRLF")>=0) 
				txt = appContext.replaceText(txt, "CRLF", "\r\n",true);
			
			txt = txt.trim();
			if (txt.length()>1&&txt.charAt(0)=='\"'&&txt.charAt(txt.length()-1)=='\"')
			    txt = (txt.substring(1,txt.length()-1)).trim();
			if (txt.length()>1&&txt.charAt(0)=='\''&&txt.charAt(txt.length()-1)=='\'')
			    txt = (txt.substring(1,txt.length()-1)).trim();
			// A trailing semicolon, as in script-style input, is dropped.
			if (txt.length()>0&&txt.charAt(txt.length()-1)==';')
			    txt = (txt.substring(0,txt.length()-1)).trim();
			// decodeValue runs last, after quotes and separators are gone.
			txt = appContext.decodeValue(txt);
 			// A value found for the first or second argument is remembered only if none was set
 			// yet, so the first match in a block is kept.
 			if (txt.length()>0&&!id.equalsIgnoreCase("function"))
 			{
 	 			if (paramIndex==1&&firstParam.length()<=0)
 	 				firstParam = txt;
 				if (paramIndex==2&&secondParam.length()<=0)
 	 				secondParam = txt;
 				return txt;
 			}
 			else if (txt.length()>0)
 			{
 				if (txt.length()>0&&id.equalsIgnoreCase("function")&&appContext.traceLevel>=5&&cachedFunction.length()>0&&!txt.equalsIgnoreCase(cachedFunction))
					logWpapi(5,"EVENT,cached function does not match: "+txt+" / "+cachedFunction); 
				return txt;
 			}
 			else 
 			{
 				// Nothing found: the cached function or the remembered positional argument is used
 				// instead.
 				if (id.equalsIgnoreCase("function"))
 					return cachedFunction;
 				
 				if (paramIndex==1&&firstParam.length()>0)
 					return firstParam;
 				if (paramIndex==2&&secondParam.length()>0)
 					return secondParam;	
 			}
		} 
		catch (Throwable ex) 
		{
			appContext.logException(4,"(wpapi) GetParamEx",ex); 
		}
	
		return txt;
	}
	
	/**
	 * Resolves a command argument, trying in order: the named key in commandParams, the positional
	 * key "param" plus paramIndex, a text search by name, an extcmd_ prefix for the function, a
	 * text search by positional name, and the remembered first or second argument. The result is
	 * unquoted and decoded; "undefined" becomes empty, and defval is returned when nothing is
	 * found.
	 */
	private String getParam(String json,String id,String defval) 
	{
		String attr = "";
		if (id==null)
			id = "";
		
		id = id.trim().toLowerCase(SipCore.locale);
		
		// Each non-function lookup advances the position. For example, for API_Call, "line" is
		// matched as param1 and "peer" as param2, in the order the handler reads them.
		if (id.equalsIgnoreCase("function"))
			paramIndex = 0;
		else
			paramIndex++;

		if (id.length()>0&&commandParams!=null&&!commandParams.isEmpty())
			attr = commandParams.get(id);	
		
		// An unnamed argument is still found through its position, for example "API_Call,1,100"
		// gives param1 "1".
		if ((attr==null||attr.length()<=0)&&(commandParams!=null&&!commandParams.isEmpty()))
 			attr = commandParams.get("param"+SipCore.intToString(paramIndex));	
		
		if ((attr==null||attr.length()<=0)&&(id.length()>0)) 
			attr = dispatchCommandLookup(json,id);
		
		// Requests like "extcmd_poll=..." carry the function only as a prefix; the name is rebuilt
		// from the text before "=".
		if ((attr==null||attr.length()<=0)&&(id.length()>0)&&id.equals("function")&&(json.contains("extcmd_")))
		{
			attr = appContext.substringBetween(json,"extcmd_", "=",false).trim();
			if (attr.length()>0)
			    attr = "extcmd_"+attr;
		}
			
		if (attr==null||attr.length()<=0) 
			attr = dispatchCommandLookup(json,"param"+SipCore.intToString(paramIndex));

		// The remembered first and second arguments fill gaps only for positions 1 and 2.
		if (attr==null||attr.length()<=0) 
		{
			if (paramIndex==1&&firstParam.length()>0)
				return firstParam;
			if (paramIndex==2&&secondParam.length()>0)
				return secondParam;	
		}
		
		if (attr!=null&&attr.length()>0)
        {
			attr = attr.trim();
			if (attr.length()>1&&attr.charAt(0)=='\"'&&attr.charAt(attr.length()-1)=='\"')
		   	    attr = (attr.substring(1,attr.length()-1)).trim();
			if (attr.length()>1&&attr.charAt(0)=='\''&&attr.charAt(attr.length()-1)=='\'')
				attr = (attr.substring(1,attr.length()-1)).trim();
			
			if (attr==null||attr.length()<=0)
				return defval;
			else
			{
				// decodeParam receives the default as well, for values it cannot decode.
				attr = appContext.decodeParam(attr,defval);
				if (attr.equalsIgnoreCase("undefined"))
					attr = "";
			    return attr;
			}
        }
		else
			return defval;
	}
	
	/**
	 * Parses an integer argument, using defval for empty or unparsable text. For "line", values
	 * outside -3 to maxLines+1 also fall back to the default; for example, with maxLines 4 a line
	 * of 9 is ignored.
	 */
	private int getIntParam(String json,String id,int defval) 
	{
		String s = getParam(json,id,"");
		if (s.length()<=0)
			return defval;
		int result = SipCore.parseInt(s,defval);
		if ((result<-3||result>appContext.maxLines+1)&&result!=defval&&id.equalsIgnoreCase("line"))
			return defval;
		return result;
	}
	
	/**
	 * Parses a boolean argument, using defval when the text is empty or unparsable.
	 */
	private boolean getBoolParam(String json,String id,boolean defval) 
	{
		return SipCore.parseBool(getParam(json,id,""),defval);
	}
	
	/**
	 * Formats a text result. In plain mode (effectiveCommandMode 0 and commandMode not 1) the text
	 * is returned as is. In framed mode it is wrapped with the APIREQUEST, RPARAM1, RPARAM2 and
	 * APIRESULT markers, and each echoed argument is cut at 100 characters and at its first
	 * carriage return (13).
	 */
	private String formatExtResult(String func,String txt) 
	{
		if (effectiveCommandMode==0&&commandMode!=1)
			return txt;

		String param1 = this.firstParam;
		if (param1.length()>100)
			param1 = this.firstParam.substring(0, 100);
		if (param1.indexOf(13)>=0)
			param1 = param1.substring(0, param1.indexOf(13));

		String param2 = this.secondParam;
		if (param2.length()>100)
			param2 = this.secondParam.substring(0, 100);
		if (param2.indexOf(13)>=0)
			param2 = param2.substring(0, param2.indexOf(13));
		
		// The markers are joined without separators, so clients split on the marker names
		// themselves.
		return "APIREQUEST:"+func+"RPARAM1:"+param1+"RPARAM2:"+param2+"APIRESULT:"+txt;
	}
	
	/**
	 * Formats a boolean result: "OK: <func> succeed" or "ERROR: <func> failed" in plain mode, and
	 * true or false after the markers in framed mode.
	 */
	private String formatResult(String func,boolean val) 
	{
		if (effectiveCommandMode==0&&commandMode!=1)
		{
		   if (val)
		      return "OK: "+func+" succeed";
		   else
			  return "ERROR: "+func+" failed";
		}

		String param1 = this.firstParam;
		// The first argument is cut to 120 characters only when longer than 140; for example, 130
		// characters stay whole and 150 become 120.
		if (param1.length()>140)
			param1 = this.firstParam.substring(0, 120);
		if (param1.indexOf(13)>=0)
			param1 = param1.substring(0, param1.indexOf(13));

		String param2 = this.secondParam;
		if (param2.length()>100)
			param2 = this.secondParam.substring(0, 100);
		if (param2.indexOf(13)>=0)
			param2 = param2.substring(0, param2.indexOf(13));

		if (!val)
		   return "APIREQUEST:"+func+"RPARAM1:"+param1+"RPARAM2:"+param2+"APIRESULT:false";
		else
		   return "APIREQUEST:"+func+"RPARAM1:"+param1+"RPARAM2:"+param2+"APIRESULT:true";
	}

	/**
	 * Formats an integer result: the bare number in plain mode, or the number after the same
	 * markers and shortened arguments in framed mode.
	 */
	private String formatResultCode(String func,int code) 
	{
		if (effectiveCommandMode==0&&commandMode!=1)
			return SipCore.intToString(code);

		String param1 = this.firstParam;
		if (param1.length()>140)
			param1 = this.firstParam.substring(0, 120);
		if (param1.indexOf(13)>=0)
			param1 = param1.substring(0, param1.indexOf(13));

		String param2 = this.secondParam;
		if (param2.length()>100)
			param2 = this.secondParam.substring(0, 100);
		if (param2.indexOf(13)>=0)
			param2 = param2.substring(0, param2.indexOf(13));
		    
		return "APIREQUEST:"+func+"RPARAM1:"+param1+"RPARAM2:"+param2+"APIRESULT:"+SipCore.intToString(code);
	}
	
	/**
	 * Processes one command from the front of the client buffer. It detects syntax and HTTP mode,
	 * waits until the command is complete, parses its parameters, runs it, wraps the reply as raw
	 * text, HTTP, XML, SOAP or JSON and sends it. It also finishes pending browser-session
	 * handling. Returns true only when a block was cut at EOFCOMMAND and more text follows, which
	 * tells processReceived to run it again.
	 */
	private boolean processCommandBlock(ConnectionInfo client,int protocol)
	{
		int dbg = 0;
		// This becomes true only after an EOFCOMMAND split that leaves text behind.
		boolean careAboutMoreData = false;
		
		try
		{
			dbg = 1;
			if (client==null)
			{
				if (anonymousClient==null)
					anonymousClient = new ConnectionInfo(-1, null,null,null,null);
				client = anonymousClient;
			}
			
			dbg = 101;
			if (client.remoteHost.length()<10)
			{
				dbg = 102;
				if (appContext.traceLevel>=5)
					logWpapi(5,"EVENT,wpapi wait for moreb "+SipCore.intToString(client.remoteHost.length())+": "+client.remoteHost);
				return false;
			}
			
			// Transport and HTTP modes are taken per client: a handler means WebSocket (2),
			// otherwise plain (0), and the client's stored modes override the shared ones.
			int currentTransportMode = transportMode;
			int currentHttpMode = httpMode;
			
			if (client!=null)
			{
			   dbg = 103;
			   
			   if (client.handler==null)
			  	   currentTransportMode = 0;
			   else
				   currentTransportMode = 2;
			  
			   if (client.commandMode>=0)
				   effectiveCommandMode = client.commandMode;
			   if (client.httpMode>=0)
			   {
				   currentHttpMode = client.httpMode;
			  	   httpMode = client.httpMode;
			   }
			}
			
			// The first decision takes BOFCOMMAND as framed, and API_ text as framed when it has
			// BOFLINE, otherwise plain. Long text without either marker counts as plain, so it
			// does not wait forever.
			if (commandMode<0) 
			{
				dbg = 2;
				if(client.remoteHost.indexOf("BOFCOMMAND")>=0) 
			    {
			    	commandMode = 1;
			    	effectiveCommandMode = commandMode;
			    }
			    else if(client.remoteHost.indexOf("API_")>=0) 
			    {
			    	if(client.remoteHost.indexOf("BOFLINE")>=0) 
				          commandMode = 1;
			    	else
			    	      commandMode = 0;
			    	effectiveCommandMode = commandMode;
			    }
				else if(client.remoteHost.length()>1250||(client.remoteHost.length()>250&&!client.remoteHost.contains("API_SetParameters"))) 
				{
					// More than 1250 characters, or more than 250 for anything but
					// API_SetParameters, without markers forces plain mode.
					commandMode = 0;
					effectiveCommandMode = commandMode;
				}
			}
			else if (client.remoteHost.indexOf("BOFCOMMAND")>=0) 
			{
				// Once decided, only BOFCOMMAND or API_ text can change the syntax again.
				commandMode = 1;
				effectiveCommandMode = commandMode;
			}
			else if (client.remoteHost.indexOf("API_")>=0) 
		    {
		    	if(client.remoteHost.indexOf("BOFLINE")>=0) 
			          commandMode = 1;
		    	else
		    	      commandMode = 0;
		    	effectiveCommandMode = commandMode;
		    }
			
			if (functionStyle<0)
			{
				dbg = 3;	
				if(client.remoteHost.indexOf("function=")>=0)
				{
					functionStyle = 1;
				}
				else if(client.remoteHost.indexOf("API_")>=0) 
				{
					if(client.remoteHost.indexOf("function=")>=0) 
				    	  functionStyle = 1;
				    else
				    	  functionStyle = 0;
				}
				else if(client.remoteHost.length()>250) 
					functionStyle = 0;
			}
			
			dbg = 4;	
			// UDP is never HTTP; over TCP a GET, POST or PUT at the start of the buffer marks
			// HTTP, and HTTP/1.0 without 1.1 selects mode 2 for the reply status line.
			if (protocol==PROTOCOL_UDP)
				currentHttpMode = 0;
			else  if (protocol!=PROTOCOL_UDP)
			{
				// The first detection result stays in httpMode for later inputs without a method,
				// which canSendNow uses.
				if(client.remoteHost.indexOf("GET ")==0) 
				{
					httpMode = 1;
					currentHttpMode = 1;
				}
				else if(client.remoteHost.indexOf("POST ")==0) 
				{
					httpMode = 1;
					currentHttpMode = 1;
				}
				else if(client.remoteHost.indexOf("PUT ")==0) 
				{
					httpMode = 1;
					currentHttpMode = 1;
				}
				else if(httpMode<0) 
				{
					httpMode = 0;
				}

				if (currentHttpMode<0)
					currentHttpMode = 0;

				if(httpMode>0&&client.remoteHost.indexOf("HTTP/1.0")>=0&&client.remoteHost.indexOf("HTTP/1.1")<0) 
				{
					httpMode = 2;
					currentHttpMode = 2;
				}
			}
			
			if (client!=null)
			{
				// The detected modes are stored on the client, so later inputs from the same
				// connection start from them.
				if (protocol==PROTOCOL_UDP)
				{
					client.commandMode = 0;
					client.httpMode = 0;
					currentHttpMode = 0;
				}
				else 
				{
					if (effectiveCommandMode>=0)
					   client.commandMode = effectiveCommandMode;

					if (currentHttpMode>=0)
						   client.httpMode = currentHttpMode;
				}
			}
			
			int eofpos = -1;
			String json = "";
			
			dbg = 5;
			// Without EOFCOMMAND, a framed-mode buffer waits unless it carries an extcmd_ request.
			// A plain client that sends extcmd_poll in framed mode switches back to plain.
			if((eofpos = client.remoteHost.indexOf("EOFCOMMAND"))<0) {
			    
				dbg = 6;
			    if (commandMode>0)
			    {
			    	if (effectiveCommandMode<=0&&currentTransportMode<=0&&client.remoteHost.contains("extcmd_"))
	    			{
		    			if (client.remoteHost.contains("extcmd_poll"))
		    			{
	    					commandMode = -1;	
		    				effectiveCommandMode = 0;
		    				if (client!=null)
						       client.commandMode = 0;
		    				if (appContext.traceLevel>=5)
		    					logWpapi(5,"EVENT,wpapi switch to clear on poll");
		    			}
		    			else if(appContext.traceLevel>=5)
		    				logWpapi(5,"EVENT,wpapi processing extcms without EOFCOMMAND");
	    			}
			    	else if(appContext.traceLevel>=5)
			    		logWpapi(5,"EVENT,wpapi wait for EOFCOMMAND "+client.remoteHost);
			    	
			    	// Framed text without EOFCOMMAND stays buffered; only extcmd_ requests are
			    	// processed without it.
			    	if (!client.remoteHost.contains("extcmd_"))
			    	    return false;
			    }
			    
			    // Plain TCP input needs at least one CRLF, and HTTP needs the blank line ending
			    // the headers. WebSocket payloads and UDP datagrams are complete as received.
			    if(client.remoteHost.indexOf("\r\n")<0&&protocol!=PROTOCOL_UDP&&currentTransportMode<=0) 
			    {
					if(appContext.traceLevel>=5)
					    logWpapi(5,"EVENT,wpapi wait for eol "+client.remoteHost);
					return false;
				}
			    if(currentHttpMode>0&&client.remoteHost.indexOf("\r\n\r\n")<0&&currentTransportMode<=0) 
				{
					if(appContext.traceLevel>=5)
					    logWpapi(5,"EVENT,wpapi wait for http eol "+client.remoteHost);
					return false;
				}
			    // The whole buffer becomes one command and the buffer is cleared.
			    json = client.remoteHost+"\r\n";
			    client.remoteHost = "";
			}
			else
			{
				dbg = 7;
				commandMode = 1;
				// Text is split after the marker only when at least two characters follow it; a
				// single trailing character is kept with this block.
				if (eofpos<client.remoteHost.length()-11)
				{
				   // more commands follow in the buffer
				   json = client.remoteHost.substring(0,eofpos+10);
				   client.remoteHost = client.remoteHost.substring(eofpos+10);
				   careAboutMoreData = true;
				}
				else
				{
				   json = client.remoteHost+"\r\n";
				   client.remoteHost = "";
				}
			}
			
			dbg = 8;
			// The function is cleared so each block names its own; dispatchCommand falls back to
			// an empty default.
			cachedFunction = "";
			
            if(appContext.traceLevel>=5&&(appContext.traceLevel>=6||(!json.contains("API_Poll")&&!json.contains("API_GetNotifications")&&!json.contains("extcmd_poll")))) 
			{
				logWpapi(6,"EVENT,wpapi process ext ("+SipCore.intToString(json.length())+") "+json);
			}
			
			String resultStr = "";
			int httpResponseCode = 0;
			int httpStatusCode = 0;
			String responseContent = "";
			boolean xmlContent = false;
				
			dbg = 9;
			// Built-in answers for browser and tool probes, used only without BOFCOMMAND: favicon
			// gets 404, and the extcmd test, version, poll and reset requests plus the crossdomain
			// policy are answered here.
			if (json.indexOf("/favicon.ico")>0&&(json.indexOf("BOFCOMMAND")<0))
			{
				httpResponseCode = 404;
				httpStatusCode = 404;
				resultStr = "No favicon here";
				responseContent += "No favicon here\r\n";
			}
			else if (json.contains("extcmd_test")&&(json.contains("BOFCOMMAND")==false))
			{
				responseContent += "OK: extcmd_test version: " + SipCore.intToString(SipCore.version)+" eov from jv\r\n";
			}	
			else if (json.contains("extcmd_version")&&(json.contains("BOFCOMMAND")==false))
			{
				responseContent += "OK: version: " + SipCore.intToString(SipCore.version)+" eov fron jv\r\n";
			}	
			else if (json.contains("extcmd_poll")&&(json.contains("BOFCOMMAND")==false)&&appContext.db!=null)
			{
				responseContent += appContext.db.poll();
			}	
			else if (json.contains("extcmd_reset")&&(json.contains("BOFCOMMAND")==false)&&appContext.db!=null)
			{
				if (appContext.db.restart())
				    responseContent += "OK: extcmd_reset initiated from jv\r\n";
				else
					responseContent += "ERROR: extcmd_reset failed from jv\r\n";
			}	
			else if (json.indexOf("crossdomain.xml")>0&&(json.contains("BOFCOMMAND")==false))
			{
				dbg = 10;
				xmlContent = true;
				responseContent+= "<?xml version=\"1.0\"?>"+ NEWLINE;
				responseContent+= "<!DOCTYPE cross-domain-policy SYSTEM \"http://www.adobe.com/xml/dtds/cross-domain-policy.dtd\">"+ NEWLINE;
				responseContent+= "<cross-domain-policy>"+ NEWLINE;
				responseContent+= "<site-control permitted-cross-domain-policies=\"all\"/>"+ NEWLINE;
				responseContent+= "<allow-access-from domain=\"*\" secure=\"false\"/>"+ NEWLINE;
				responseContent+= "<allow-http-request-headers-from domain=\"*\" headers=\"*\" secure=\"false\"/>"+ NEWLINE;
				responseContent+= "</cross-domain-policy>"+ NEWLINE;
				responseContent+= NEWLINE;	
			}			
			
			// Only requests without a built-in answer are parsed and dispatched.
			if (responseContent.length()<=0)
			{
				dbg = 11;	
				// Requests starting with "encrypted__" are decoded by decodeParam before parsing.
				if (json.indexOf("encrypted__")==0)
				   json = appContext.decodeParam(json,json)+NEWLINE;
				
				// Framed syntax: the text between BOFCOMMAND and EOFCOMMAND holds one parameter
				// per BOFLINE ... EOFLINE line.
				if(json.contains("BOFCOMMAND")&&json.indexOf("EOFCOMMAND")>0) 
				{
					dbg = 12;
					json = appContext.substringBetween(json,"BOFCOMMAND","EOFCOMMAND",false);
					if (json.length()<=0)
					{
						if(appContext.traceLevel>=5)
							logWpapi(5,"EVENT,wpapi no command content "+json);
		                return false;
					}
					  
					if (json.indexOf("encrypted__")==0)
						json = appContext.decodeParam(json,json);
					
				    if (commandParams==null)
					   commandParams = new HashMap<>();
					commandParams.clear();
					int lineno = 0;
					
					firstParam = "";
					secondParam = "";
					
					dbg = 13;	
					// The EOFLINE appended at the end closes a last line that has no marker of its
					// own.
					String lines = json+"EOFLINE";
					  
					// At most 100 lines are read. Each round cuts to the nearer marker, then takes
					// the text up to the next BOFLINE or EOFLINE as the line.
					for (int i=0;i<100;i++) 
					{
						int bofpos = lines.indexOf("BOFLINE");
						int posfcc = lines.indexOf("EOFLINE");
						if(posfcc>=0&&posfcc<bofpos) // prefer the nearest marker
				    		lines = appContext.substringAfter(lines,"EOFLINE",false);
						else
				    		lines = appContext.substringAfter(lines,"BOFLINE",false);
							    
						if(lines.length()<=0) 
							break;					
							    
						posfcc = lines.indexOf("EOFLINE");
						bofpos = lines.indexOf("BOFLINE");
						String txt;
						if(bofpos>=0&&bofpos<posfcc) 
							txt = appContext.substringUntil(lines,"BOFLINE",false,-1);
						else
							txt = appContext.substringUntil(lines,"EOFLINE",false,-1);
						if (txt.length()>0)
						{
							String key;
							String value;
							// A line without "=" is positional: the first names the function and
							// later ones become param1, param2 and so on. For example, lines
							// "API_Call", "1" and "100" give function API_Call, param1 1 and
							// param2 100.
							if (txt.indexOf('=')<0)
							{
							    if (lineno==0&&cachedFunction.length()<=0)
							    	 key = "function";	
							    else
							         key = "param"+SipCore.intToString(lineno);
							    value = txt.trim();
							}
							else
							{
								key = appContext.substringBefore(txt,"=",false).trim();
							    value = appContext.substringAfter(txt,"=",false).trim();
							}
								
							// requestid lines are skipped, but they still advance the line count.
							if (key.length()>0&&!key.equalsIgnoreCase("requestid"))
							{
								commandParams.put(key.trim().toLowerCase(SipCore.locale),value);	
			
								// named parameters are also stored under their positional name
								if (key.indexOf("param")!=0&&key.indexOf("function")!=0)
			 		            {
									String key2;
									if (lineno==0&&cachedFunction.length()<=0)
							    		key2 = "function";	
									else
										key2 = "param"+SipCore.intToString(lineno);
									commandParams.put(key2.trim().toLowerCase(SipCore.locale),value);	
			 		            }
		 
								if (lineno==0)
									cachedFunction = value;
								if (lineno==1)
					 				firstParam = value;
					 		    else if (lineno==2)
					 	    	    secondParam = value;
							}
							lineno++;
						}
					}
					  
					if (commandParams.isEmpty()&&appContext.traceLevel>=5)
				       logWpapi(5,"EVENT,wpapi no command content b "+json);
			    }
				else if (commandMode==0)
				{
					dbg = 14;
					// Plain syntax: an HTTP GET keeps only the request path, and leading "/", "?"
					// and "&" combinations are stripped, so "/?function=API_Poll" becomes
					// "function=API_Poll".
					if (json.indexOf("GET ")==0)
						json = appContext.substringBetween(json,"GET "," HTTP/",true)+NEWLINE;
					
					if (json.indexOf("encrypted__")==0)
						json = appContext.decodeParam(json,json)+NEWLINE;
					
					if (json.indexOf("/?&")==0)
						json = json.substring(3);
					else if (json.indexOf("/&")==0)
						json = json.substring(2);
					else if (json.indexOf("?&")==0)
						json = json.substring(2);
					else if (json.indexOf("/?")==0)
						json = json.substring(2);
					else if (json.indexOf("/")==0)
						json = json.substring(1);
					else if (json.indexOf("?")==0)
						json = json.substring(1);
					else if (json.indexOf("&")==0)
						json = json.substring(1);
				    if (commandParams==null)
						   commandParams = new HashMap<>();
					commandParams.clear();
					int lineno = 0;
					
					firstParam = "";
					secondParam = "";		
					
					// HTTP requests are split on "&" when they contain one or contain no comma,
					// and plain text is split on commas. For example, "API_Call,1,100" yields
					// three segments.
					String delim = ",";
					if (currentHttpMode>0&&(json.contains("&")||json.contains(",")==false)||currentHttpMode<0&&json.contains("&")&&json.contains(",")==false)
						delim = "&";
					
					String rest = json+delim;
					for (int i=0;i<100&&rest.length()>0;i++) 
					{
					    String line = appContext.substringBefore(rest,delim,false);
					    rest = appContext.substringAfter(rest,delim,false);
							    
					    if(line.length()>0) 
					    {
					    	String key;
					    	String value;
						    // For API_SetParameters and API_SetParameter, a segment counts as
						    // key=value only when it names parameters=, param= or value=. Any
						    // other segment stays whole as a positional argument, so a setting
						    // such as "loglevel=5" passes intact.
						    if (line.indexOf('=')>=0&&(!cachedFunction.equalsIgnoreCase("API_SetParameters")&&!cachedFunction.equalsIgnoreCase("API_SetParameter")||line.contains("parameters=")||line.contains("param=")||line.contains("value=")))
						    {
							   key = appContext.substringBefore(line,"=",false).trim();
							   value = appContext.substringAfter(line,"=",false).trim();
						    }
						    else
						    {
						        if (lineno==0&&cachedFunction.length()<=0)
							   	    key = "function";	
							    else
							        key = "param"+SipCore.intToString(lineno);
						        value = line.trim();
						    }
									
						    if (key.length()>0&&!key.equalsIgnoreCase("requestid"))
							{
								// The CRLF token is expanded to a line break here as well.
								if (value.indexOf("CRLF")>=0)
									value = appContext.replaceText(value, "CRLF", "\r\n",true);
								commandParams.put(key.trim().toLowerCase(SipCore.locale),value);	
				
								if (key.indexOf("param")!=0&&key.indexOf("function")!=0)
			 		            {							
									String key2;
									if (lineno==0&&cachedFunction.length()<=0)
							    		key2 = "function";	
									else
										key2 = "param"+SipCore.intToString(lineno);
									commandParams.put(key2.trim().toLowerCase(SipCore.locale),value);	
			 		            }
			 
								if (lineno==0)
									cachedFunction = value;
								else if (lineno==1)
					 				firstParam = value;
					 		    else if (lineno==2)
					 	    	    secondParam = value;
							}
						    lineno++;
					    }
					}
					  
					if (commandParams.isEmpty()&&appContext.traceLevel>=5)
				       logWpapi(5,"EVENT,wpapi no command content b "+json);
			    }
	
				// dispatchCommand reads the parsed parameters through getParam and returns the
				// reply text.
				responseContent = dispatchCommand(json,client);
			}
			
			dbg = 15;
			if (responseContent==null)
				responseContent = "";
			
			// A non-empty reply that does not start with ERROR moves the listener type to stage 2,
			// which is persisted once.
			if (protocol==PROTOCOL_TLSSERVER&&tlsRequestStage<2&&responseContent.length()>0&&responseContent.indexOf("ERROR")!=0)
			{
			   tlsRequestStage = 2;
			   
			   if (wsTlsConnectStage<2)
			   {
				  wsTlsConnectStage = 2;
			      appContext.setIntSetting("tlscert_wsapitlsconnect",wsTlsConnectStage);
			   }
			}
			else if (protocol!=PROTOCOL_TLSSERVER&&plainRequestStage<2&&responseContent.length()>0&&responseContent.indexOf("ERROR")!=0)
			{
			   plainRequestStage = 2;

			   if (wsPlainConnectStage<2)
			   {
			      wsPlainConnectStage = 2;
			      appContext.setIntSetting("tlscert_wsapinontlsconnect",wsPlainConnectStage);
			   }
			}
			
			String jsonlow = json.toLowerCase(SipCore.locale);
			String responseBody = responseContent;
			
			// Reply codes: 200 for a non-empty body that does not start with ERROR, and 499
			// otherwise. A 499 becomes HTTP 404 "Not found" only when the command failed. For
			// example, an unknown function returns 404 with an empty body, while an empty result
			// from API_TestPrint returns status 200 "OK".
			if (httpResponseCode<=0)
			{
			   if (responseBody.length()>0&&responseBody.indexOf("ERROR")!=0)
				   httpResponseCode = 200;
			   else
				   httpResponseCode = 499;
			}
			
			String contentType = "text/plain";
			
			if (httpResponseCode!=200&&commandFailed)
			{
				if (httpStatusCode<=0)
				    httpStatusCode = 404;
				if (resultStr.length()<=0)
				    resultStr = "Not found";
			}
			
			if (resultStr.length()<=0)
				resultStr = "OK";
			if (httpStatusCode<=0)
				httpStatusCode = 200;
			
			dbg = 16;
			if (xmlContent)
			{
			    contentType = "text/xml";
			}
			else if ((jsonlow.indexOf("/soap+xml")>=0||jsonlow.indexOf("soapaction")>=0)&&jsonlow.indexOf("</")>=0&&jsonlow.indexOf(">")>=0)
			{
				// The request style decides the wrapper: SOAP when it mentions soap+xml or
				// soapaction and contains tags, plain XML for /xml or rdf tags, and JSON for /json
				// with object syntax. The reply text is inserted as is.
				String body = "";
				body+= "<?xml version=\"1.0\"?>"+ NEWLINE;
			    body+= "<soap:Envelope" + NEWLINE;
			    body+= "xmlns:soap=\"http://www.w3.org/2001/12/soap-envelope\"" + NEWLINE;
			    body+= "soap:encodingStyle=\"http://www.w3.org/2001/12/soap-encoding\">" + NEWLINE;
			    body+= "<soap:Body xmlns:m=\"http://www."+appContext.domain+"/mvapi\">" + NEWLINE;
			    body+= "  <m:mvapianswer>" + NEWLINE;	                  
			    body+= "\t<m:code>"+SipCore.intToString(httpResponseCode)+"</m:code>" + NEWLINE;
			    body+= "\t<m:text>"+responseContent+"</m:text>" + NEWLINE;
			    body+= "\t<m:frequest>"+cachedFunction+"</m:frequest>" + NEWLINE;
			    body+= "  </m:mvapianswer>" + NEWLINE;
			    body+= "</soap:Body>" + NEWLINE;
			    body+= "</soap:Envelope>" + NEWLINE;
			    responseBody = body;
			    contentType = "application/soap+xml";
			}
			else if ((jsonlow.indexOf("/xml")>=0&&jsonlow.indexOf("</")>=0&&jsonlow.indexOf(">")>=0)||(jsonlow.indexOf("</rdf:")>=0&&jsonlow.indexOf(">")>=0))
			{
				String body = "";
				body+= "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+ NEWLINE;
				body+= "<mvapianswer>" + NEWLINE;	                  
				body+= "  <code>"+SipCore.intToString(httpResponseCode)+"</code>" + NEWLINE;
				body+= "  <text>"+responseContent+"</text>" + NEWLINE;
				body+= "  <frequest>"+cachedFunction+"</frequest>" + NEWLINE;
				body+= "</mvapianswer>" + NEWLINE;
				responseBody = body; 
				contentType = "text/xml";
			}
			else if (jsonlow.indexOf("/json")>=0&&jsonlow.indexOf("{")>=0&&jsonlow.indexOf(":")>=0&&jsonlow.indexOf("\"")>=0)
			{
				String body = "";
				body+= "{"+ NEWLINE;
				body+= "  \"code\": "+SipCore.intToString(httpResponseCode)+"," + NEWLINE;
				body+= "  \"text\": \""+responseContent+"\"," + NEWLINE;
				body+= "  \"frequest\": \""+cachedFunction+"\"" + NEWLINE;
				body+= "}" + NEWLINE;
				responseBody = body;
				contentType = "application/json";
			}
			
			dbg = 17;

	        // WebSocket clients get the body as one UTF-8 message; an empty conversion falls back
	        // to sendText with a line break.
	        if (currentTransportMode>0)
			{
	        	byte response_buffer[] = SipCore.toBytes(responseBody, "UTF-8");
	        	
	        	if(response_buffer!=null&&response_buffer.length>0) 
	        	{
	        		sendToClient(client,protocol,response_buffer,response_buffer.length);
	        	}
	        	else
	        	{
	        		if(appContext.traceLevel>=5)
	        		   logWpapi(5,"WARNING, (websocket) cannot convert send buff");
	        		
	        		sendText(client,protocol,responseBody+NEWLINE);
	        	}
			}
	        else if (currentHttpMode>0)
			{
			    dbg = 18;
			    String response;
			    // HTTP replies use the client's protocol version, a UTC date header and an open
			    // CORS header.
			    if (currentHttpMode==2)
			        response = "HTTP/1.0 "+SipCore.intToString(httpStatusCode)+" "+resultStr+NEWLINE;
			    else
			        response = "HTTP/1.1 "+SipCore.intToString(httpStatusCode)+" "+resultStr+NEWLINE;
			    
			    response+="Server: ExampleServer"+NEWLINE;
	            
	            try
	            {
	            	Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT")); 
	            	SimpleDateFormat strdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
	            	strdf.setTimeZone(TimeZone.getTimeZone("GMT"));
	            	String datestr = strdf.format(cal.getTime());
	            	response+="Date: "+datestr+" GMT"+NEWLINE;
	            }
	            catch (Throwable e) {}
	            
	            response+="Access-Control-Allow-Origin: *"+NEWLINE;
	            
	            // 404 replies carry no body.
	            if (httpStatusCode==404)
	            {
		            response += "Content-Length: 0"+NEWLINE;
			        response += NEWLINE;
			        if(appContext.traceLevel>=6)
				         logWpapi(5,"EVENT,wpapi answer http: "+NEWLINE+response);
	            }
	            else
	            {
			        response += "Content-Type: "+contentType+NEWLINE;
		            // Content-Length counts characters of the body string.
		            response += "Content-Length: "+SipCore.intToString(responseBody.length())+NEWLINE;
			        response += NEWLINE;
			        response += responseBody;
			        if(appContext.traceLevel>=6)
				         logWpapi(5,"EVENT,wpapi answer http: "+NEWLINE+response);
	            }
		        
		        dbg = 19;
			    sendText(client,protocol,response);
	        }
			else 
			{
				dbg = 20;
				if (appContext.traceLevel>=6)
					logWpapi(5,"EVENT,wpapi answer raw: "+responseContent);
				// Raw replies end with CRLF so line-based clients can split them.
				sendText(client,protocol,responseBody+NEWLINE);
			}
			
			// State 10 (a new browser session) resets the registration and audio state and replays
			// the cache while the core is active. This runs at most once per 7 seconds; either way
			// the state ends at 20.
			if (browserSessionState==10)
			{
				 browserSessionState = 20;
				 try
                 {
	                 if (appContext!=null&&(appContext.lastBrowserSessionTime==0||SipCore.now()-appContext.lastBrowserSessionTime>=7000))
	                 {
				        if (appContext.traceLevel>=5)
					       logWpapi(5,"EVENT, new browser session detectedX");
					
				        appContext.browserSessionStart = SipCore.now();
				        appContext.lastBrowserSessionTime = SipCore.now();
				        appContext.registrationDisabled = false;
				        appContext.regRetryCount = 0;
				        
				        if (appContext.regState==2)
				       	   appContext.regState = 1;
				        
				        if (appContext.db!=null)
				        {
				        	if (appContext.db.audioSource==2)
				        		appContext.db.audioSource = 1;
				        	appContext.db.browserSessionId = "";
				        	appContext.db.audioFailure = true;
				        }
				        
						if (SipCore.now()-appContext.lastActiveTime<11000||appContext.hasActiveCalls()||appContext.keepForeground)
				    	   resendCached(null,0,4);
				        
				        if (appContext.traceLevel>=5&&appContext.db!=null)
					         appContext.db.logEnvironment();
	                 }
	             }
                 catch (Throwable e)
                 {
	                  appContext.logException(4,"wpapi OnNewBrowserSession",e);
                 }
			}
			else if (browserSessionState==11)
			{
				 // State 11 (an existing session) only replays the cache.
				 browserSessionState = 20;
				 resendCached(null,0,3);
			}
			
			return careAboutMoreData;
		}		
		catch (Throwable e) 
		{ 
			// After an exception the client buffer is cleared, so the same input is not processed
			// again.
			if (client!=null)
			{
				try
				{
					client.remoteHost = "";
				}
				catch (Throwable ei) {}
			}
			appContext.logException(4,"(wpapi) ProcessCommandExtern ("+SipCore.intToString(dbg)+")",e); 
		}
		
		return false;
	}	
	
	/**
	 * Checks that filename resolves to a path inside the data directory, or the working directory
	 * when none is set. Canonical paths resolve ".." and links, and the prefix includes the
	 * separator, so "/app/data2/x" is not accepted for "/app/data". For example,
	 * "/app/data/../x.wpd" resolves to "/app/x.wpd" and is refused. Any error gives false.
	 */
	private boolean isInDataDir(String filename)
	{
		try
		{
			String base = appContext.dataDir.length()>0 ? appContext.dataDir : ".";
			String basePath = new File(base).getCanonicalPath();
			String filePath = new File(filename).getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath+File.separator;
			return filePath.startsWith(prefix);
		}
		catch (Throwable e)
		{
			return false;
		}
	}
	
	/**
	 * Runs the current command on PhoneApi and returns the reply text. It resolves the function
	 * name, applies new-session handling, then matches the name case-insensitively and passes
	 * arguments in the order each call lists them. Most branches return formatted results.
	 * Branches that only trigger an action set result to "" and fall through to the end, which
	 * processCommandBlock answers with code 499.
	 */
	private String dispatchCommand(String json,ConnectionInfo client) 
	{		
		int dbg = 0;
		// Cleared per command; processCommandBlock reads it to choose a 404.
		commandFailed = false;
		String result = null;
		try
		{
			dbg = 1;
			PhoneApi api = appContext.db;
			if (api==null)
			{
				commandFailed = true;
			    if(appContext.traceLevel>=5)
			       logWpapi(5,"WARNING,wpapi wp not initialized on "+json);
			 
				return "ERROR: not initialized";
			}
			dbg = 2;
			paramIndex = 0;
			// The previous function serves as the default, for blocks that do not name one.
			cachedFunction= getParam(json,"function", cachedFunction);
			if (cachedFunction.length()<=0)
			{
				commandFailed = true;
			    if(appContext.traceLevel>=5)
			       logWpapi(5,"WARNING,wpapi no function name in "+json);
				return "ERROR: no function name parameter"; 
			}
			
			dbg = 3;
			// Reset after the function lookup, so the first argument a handler reads is matched as
			// param1.
			paramIndex = 0;
		    if(appContext.traceLevel>=5)
		    {
		    	if (json.length()<=0)
		    		logWpapi(5,"EVENT,wpapi process command ("+SipCore.intToString(json.length())+") "+cachedFunction);
		    	else if (json.length()<150)
				    logWpapi(5,"EVENT,wpapi process command ("+SipCore.intToString(json.length())+") "+cachedFunction+" ("+json.trim()+")");
		    	else
		    		logWpapi(5,"EVENT,wpapi process command ("+SipCore.intToString(json.length())+") "+cachedFunction);	
		    }
			dbg = 4;
			appContext.lastApiCommandTime = SipCore.now();
			commandCount++;
			
			if (client!=null)
			{
				// errorCount counts dispatched commands per client; resendCached treats a client
				// with none as not ready.
				client.errorCount++;
			}
			
			// State 1 (first connection) always starts a new session. State 2 (a later connection)
			// starts one only for API_Start, API_SetParameters or extcmd_version. A new session
			// clears the core's stop and exit flags.
			if (browserSessionState==1||browserSessionState==2)
            {
                 boolean is = false;
               
                 if (browserSessionState==1)
                	 is = true;
                 else if (browserSessionState==2)
                 {
                	 if (cachedFunction.equalsIgnoreCase("API_Start")||cachedFunction.equalsIgnoreCase("API_SetParameters")||cachedFunction.equalsIgnoreCase("extcmd_version"))
                		 is = true;
                 }
               
                if(is)
                {
                	appContext.registrationDisabled = false;
 			        if (appContext.db!=null&&appContext.db.audioSource==2)
 			        	appContext.db.audioSource = 1;
 			        if (appContext.regState==2)
 			       	   appContext.regState = 1;
 			        
 			        appContext.shutdownRequested = false;
 			        appContext.stopping = false;
 			        appContext.exitRequested = false;
 		            SipCore.appExiting = false;
                }
                
                // No new session gives 12 when idle for at least 11 seconds with no active or
                // pending calls, otherwise 11, which makes processCommandBlock replay the cache.
                if (is)
                  browserSessionState = 10;
                else if (SipCore.now()-appContext.lastActiveTime>=11000&&!appContext.hasActiveCalls()&&!appContext.hasPendingCalls())
                  browserSessionState = 12;
                else
                  browserSessionState = 11;
            }
			
	        if(cachedFunction.equalsIgnoreCase("API_PollSync")||cachedFunction.equalsIgnoreCase("API_GetNotificationsSync")) 
			{
				return formatExtResult(cachedFunction,api.pollSync());
			}
	        else if(cachedFunction.equalsIgnoreCase("API_Poll")||cachedFunction.equalsIgnoreCase("API_GetNotifications")) 
			{
				return formatExtResult(cachedFunction,api.poll());
			}
	        else if(cachedFunction.equalsIgnoreCase("API_TestEcho"))
			{
			    return formatExtResult(cachedFunction,api.echo(getParam(json,"echo","")));
		    }
	        else if(cachedFunction.equalsIgnoreCase("API_TestEx")) 
		    {
		        return formatResultCode(cachedFunction,api.getProtocolVersion());
	        }
	        else if(cachedFunction.equalsIgnoreCase("API_TestPrint")) 
		    {
	        	// An empty result string makes processCommandBlock answer with code 499.
	        	result = "";
		        api.logTestEvent();
		    }
	        else if(cachedFunction.equalsIgnoreCase("API_TestEncoded")) 
		    {
		        return formatExtResult(cachedFunction,PhoneApi.getDefaultValue());
		    }
	        else if(cachedFunction.equalsIgnoreCase("API_Test")) 
			{
				return formatResult(cachedFunction,api.initializeApi());
			}
	        else if(cachedFunction.equalsIgnoreCase("API_GetStatus")) 
			{
				return formatExtResult(cachedFunction,api.getStatusX(getIntParam(json,"line",-1),getIntParam(json,"strict",0)));
			}
	        else if(cachedFunction.equalsIgnoreCase("API_GetLineDetails")) 
	        {
				return formatExtResult(cachedFunction,api.getLineDetails(getIntParam(json,"line",-1)));
			}
	        else if(cachedFunction.equalsIgnoreCase("API_HTTPKeepAlive")) 
			{
				return formatResult(cachedFunction,api.httpKeepAlive());
			}
	        else if(cachedFunction.equalsIgnoreCase("API_HasLicenseLimit")) 
			{
				return formatResultCode(cachedFunction,api.getLicenseLimit());
			}
	        else if(cachedFunction.equalsIgnoreCase("API_LcExpired")) 
			{
				return formatExtResult(cachedFunction,api.getLicenseExpiredInfo());
			}
	        else if(cachedFunction.equalsIgnoreCase("API_EnterLicKey")) 
			{
				return formatResult(cachedFunction,api.enterLicenseKey(getParam(json,"lickey","")));
			}
	        else if(cachedFunction.equalsIgnoreCase("API_CanShowLicKeyUserInput")) 
			{
				return formatResult(cachedFunction,api.canShowLicenseInput());
			}	
	        else if(cachedFunction.equalsIgnoreCase("API_SetDIDChange")) 
	        {
				return formatResult(cachedFunction,api.checkDidChange(getParam(json,"did1",""),getParam(json,"did2",""),getParam(json,"fromcode","")));
			}
	        else if(cachedFunction.equalsIgnoreCase("API_IsNewBrowserConnection")) 
	        {
	        	result = "";
		        api.newBrowserSession();
		    }
	        else if(cachedFunction.equalsIgnoreCase("API_RequestStatus")) 
	        {
	        	result = "";
		        api.requestStatus();
		    }
	        else if(cachedFunction.equalsIgnoreCase("API_SetParameters")) 
			{
				return formatResult(cachedFunction,api.setParameters(getParam(json,"parameters","")));				
			} 	
	        else if(cachedFunction.equalsIgnoreCase("API_SetLineParameter")) 
	        {
				return formatResult(cachedFunction,api.setLineParameter(getIntParam(json,"line",-1),getParam(json,"param",""),getParam(json,"value",""),getIntParam(json,"permanent",0)));				
			}
			else if(cachedFunction.equalsIgnoreCase("API_GetLineParameter")) 
	        {
				return formatExtResult(cachedFunction,api.getLineParameter(getIntParam(json,"line",-1),getParam(json,"param","")));				
			}
			else if(cachedFunction.equalsIgnoreCase("API_SetParameter")) 
	        {
				return formatResult(cachedFunction,api.setParameter(getParam(json,"param",""),getParam(json,"value","")));				
			}
			else if(cachedFunction.equalsIgnoreCase("API_GetParameter")) 
	        {
				return formatExtResult(cachedFunction,api.getParameter(getParam(json,"param","")));				
			}
			else if(cachedFunction.equalsIgnoreCase("API_SetCredentialsMD5")) 
			{
				return formatResult(cachedFunction,api.setCredentialsMD5(getParam(json,"server",""),getParam(json,"username",""),getParam(json,"md5",""),getParam(json,"realm","")));
		    }
	        else if(cachedFunction.equalsIgnoreCase("API_SetCredentials")) 
			{
				return formatResult(cachedFunction,api.setCredentials(getParam(json,"server",""),getParam(json,"username",""),getParam(json,"password",""),getParam(json,"authname",""),getParam(json,"displayname","")));
		    }
			else if(cachedFunction.equalsIgnoreCase("API_StartStack")) 
			{
				return formatResult(cachedFunction,api.initAndStart());
		    }
			else if(cachedFunction.equalsIgnoreCase("API_Start2")) 
			{
				return formatResult(cachedFunction,api.startIfNeeded());
		    }
			else if(cachedFunction.equalsIgnoreCase("API_Start"))
			{
				return formatResult(cachedFunction,api.startStackNow());
			}
			else if(cachedFunction.equalsIgnoreCase("API_ReStart")) 
			{
				return formatResult(cachedFunction,api.restart());
		    }
			else if(cachedFunction.equalsIgnoreCase("API_RegisterNoParam")) 
			{
				return formatResult(cachedFunction,api.startRegistration());
		    }
			else if(cachedFunction.equalsIgnoreCase("API_RegisterEx")) 
			{
				return formatResult(cachedFunction,api.registerExtraAccount(getParam(json,"accounts","")));
		    }
			else if(cachedFunction.equalsIgnoreCase("API_Register")) 
			{
				return formatResult(cachedFunction,api.registerAccount(getParam(json,"server",""),getParam(json,"username",""),getParam(json,"password",""),getParam(json,"authname",""),getParam(json,"displayname","")));
			}
	        else if(cachedFunction.equalsIgnoreCase("API_Unregister")) 
			{
				return formatResult(cachedFunction,api.unregister(getIntParam(json,"waitfor",0)));
		    }
			else if(cachedFunction.equalsIgnoreCase("API_CheckVoicemail")) 
			{
				return formatResult(cachedFunction,api.checkVoicemail(getIntParam(json,"line",-1)));
		    }
	        else if(cachedFunction.equalsIgnoreCase("API_SetLineEx")) 
			{
				return formatResult(cachedFunction,api.setLineEx(getParam(json,"line","")));				
			} 
			else if(cachedFunction.equalsIgnoreCase("API_SetLine")) 
	        {
				return formatResult(cachedFunction,api.setLine(getIntParam(json,"line",-1)));				
			} 
			else if(cachedFunction.equalsIgnoreCase("API_GetLine")) 
			{
				return formatResultCode(cachedFunction,api.getLine());
			}
			else if(cachedFunction.equalsIgnoreCase("API_GetLineStatus")) 
			{
				return formatResultCode(cachedFunction,api.getLineStatus(getIntParam(json,"line",-1)));
		    }
			else if(cachedFunction.equalsIgnoreCase("API_GetLineStatusText")) 
			{
				return formatExtResult(cachedFunction,api.getLineStatusText(getIntParam(json,"line",-1)));
			}
			else if(cachedFunction.equalsIgnoreCase("API_LineToCallID")) 
	        {
		        return formatExtResult(cachedFunction,api.lineToCallId(getIntParam(json,"line",-1)));
		    }
	        else if(cachedFunction.equalsIgnoreCase("API_CallIDToLine")) 
			{
				return formatResultCode(cachedFunction,api.callIdToLine(getParam(json,"callid","")));				
			}
	        else if(cachedFunction.equalsIgnoreCase("API_CallEx")) 
			{
				return formatResult(cachedFunction,api.makeCallTyped(getIntParam(json,"line",-1),getParam(json,"peer",""),getIntParam(json,"calltype",-1)));				
			}
	        else if(cachedFunction.equalsIgnoreCase("API_Call")) 
			{
				return formatResult(cachedFunction,api.makeCall(getIntParam(json,"line",-1),getParam(json,"peer","")));				
			}						
			else if(cachedFunction.equalsIgnoreCase("API_Hangup")) 
	        {
				return formatResult(cachedFunction,api.hangupWithReason(getIntParam(json,"line",-1),getParam(json,"reasontext","")));
			}		
			else if(cachedFunction.equalsIgnoreCase("API_Accept")) 
	        {
				return formatResult(cachedFunction,api.accept(getIntParam(json,"line",-1),getIntParam(json,"calltype",-1)));
			}
	        else if(cachedFunction.equalsIgnoreCase("API_RejectEx")) 
	        {
				return formatResult(cachedFunction,api.rejectEx(getIntParam(json,"line",-1),getParam(json,"reasontext","")));
			}
	        else if(cachedFunction.equalsIgnoreCase("API_SoftphoneVideoCall")) 
	        {
	        	String func = cachedFunction;
	        	// peer is read but not passed on; the reply is always true.
	        	getParam(json,"peer","");
				return formatResult(func,true);
			}
	        else if(cachedFunction.equalsIgnoreCase("API_SoftphoneScreenshare")) 
	        {
	        	String func = cachedFunction;
	        	getParam(json,"peer","");
				return formatResult(func,true);
			}
			else if(cachedFunction.equalsIgnoreCase("API_Reject")) 
	        {
				return formatResult(cachedFunction,api.reject(getIntParam(json,"line",-1)));
			}
	        else if(cachedFunction.equalsIgnoreCase("API_Ignore")) 
	        {
			    return formatResult(cachedFunction,api.ignore(getIntParam(json,"line",-1)));
		    }
	        else if(cachedFunction.equalsIgnoreCase("API_Forward"))
	        {
				return formatResult(cachedFunction,api.forward(getIntParam(json,"line",-1),getParam(json,"peer","")));
		    }
	        else if(cachedFunction.equalsIgnoreCase("API_TransferDialog")) 
	        {
				return formatResult(cachedFunction,api.transferDialog());
		    } 
			else if(cachedFunction.equalsIgnoreCase("API_Transfer")) 
	        {
				return formatResult(cachedFunction,api.transferCall(getIntParam(json,"line",-1),getParam(json,"peer","")));
		    }
			else if(cachedFunction.equalsIgnoreCase("API_ScreenShareAccept")) 
			{
				return formatResult(cachedFunction,api.acceptScreenSharing(getParam(json,"peer","")));
			}
			else if(cachedFunction.equalsIgnoreCase("API_ScreenShareReject")) 
	        {
				return formatResult(cachedFunction,api.rejectScreenSharing(getParam(json,"peer","")));
			}
			else if(cachedFunction.equalsIgnoreCase("API_ScreenShare")) 
			{
				return formatResult(cachedFunction,api.requestScreenSharing(getParam(json,"peer","")));
			}
	        else if(cachedFunction.equalsIgnoreCase("API_VideoAccept")) 
	        {
	        	String func = cachedFunction;
	        	int accept = getIntParam(json,"accept",2);
	        	// direction is read only to move the position counter, so remember is matched as
	        	// the third argument.
	        	getIntParam(json,"direction",2);
				return formatResult(func, api.acceptVideo(accept,getBoolParam(json,"remember",false)));
			}
	        else if(cachedFunction.equalsIgnoreCase("API_AddVideo")) 
	        {
				return formatResult(cachedFunction,api.addVideo(getIntParam(json,"line",-1),getIntParam(json,"calltype",1),getIntParam(json,"direction",2)));
	    	}
	        else if(cachedFunction.equalsIgnoreCase("API_StopVideo")) 
	        {
				return formatResult(cachedFunction,api.stopVideo(getIntParam(json,"line",-1),getIntParam(json,"direction",2)));
	    	}
	        else if(cachedFunction.equalsIgnoreCase("API_Stop")) 
	        {
	        	result = "";
			    // With syncExit set, the command only unregisters; otherwise apiStep is raised to
			    // at least 1 before the stop.
			    if (SipCore.syncExit)
				   api.unregister(0);
		        else
		        {
	                if (PhoneApi.apiStep<=0)
	                	PhoneApi.apiStep = 1;
				    api.apiStop(getIntParam(json,"fast",-1));
		        }
		    }
	        else if(cachedFunction.equalsIgnoreCase("API_MuteEx")) 
	        {
				return formatResult(cachedFunction,api.setMuteEx(getIntParam(json,"line",-1),getBoolParam(json,"mute",true),getIntParam(json,"direction",4)));
			}			
			else if(cachedFunction.equalsIgnoreCase("API_Mute")) 
	        {
				return formatResult(cachedFunction,api.setMute(getIntParam(json,"line",-1),getBoolParam(json,"mute",true)));
			}
			else if(cachedFunction.equalsIgnoreCase("API_IsMuted")) 
			{
		        return formatResultCode(cachedFunction,api.getMute(getIntParam(json,"line",-1)));
		    }
	        else if(cachedFunction.equalsIgnoreCase("API_IsOnHold")) 
			{
		        return formatResultCode(cachedFunction,api.getOnHold(getIntParam(json,"line",-1)));
		    }
			else if(cachedFunction.equalsIgnoreCase("API_HoldChange")) 
	        {
				return formatResult(cachedFunction,api.toggleHold(getIntParam(json,"line",-1)));
			}
			else if(cachedFunction.equalsIgnoreCase("API_Hold")) 
			{
				return formatResult(cachedFunction,api.setHold(getIntParam(json,"line",-1),getBoolParam(json,"hold",true)));
			}
	        else if(cachedFunction.equalsIgnoreCase("API_ConfEx")) 
	        {
				return formatResult(cachedFunction,api.manageConference(getIntParam(json,"line",-1),getParam(json,"peer",""),getBoolParam(json,"add",true)));
			}
			else if(cachedFunction.equalsIgnoreCase("API_Conf")) 
			{
				return formatResult(cachedFunction,api.createConference(getParam(json,"peer","")));
			}
	        else if(cachedFunction.equalsIgnoreCase("API_Chat")) 
	        {
				return formatResult(cachedFunction,api.startChat(getParam(json,"peer","")));
		    }
	        else if(cachedFunction.equalsIgnoreCase("API_Dtmf")) 
	        {
				return formatResult(cachedFunction,api.sendDtmf(getIntParam(json,"line",-1),getParam(json,"dtmf","")));
			}
			else if(cachedFunction.equalsIgnoreCase("API_Info")) 
	        {
				return formatResult(cachedFunction,api.sendInfo(getIntParam(json,"line",-1),getParam(json,"msg","")));
			}
	        else if(cachedFunction.equalsIgnoreCase("API_SendUSSD")) 
	        {
				return formatResult(cachedFunction,api.sendUssd(getIntParam(json,"line",-1),getParam(json,"method",""),getParam(json,"ussd","")));
			}
			else if(cachedFunction.equalsIgnoreCase("API_SendChat")) 
	        {
				return formatResult(cachedFunction,api.sendChat(getIntParam(json,"line",-1),getParam(json,"peer",""),getParam(json,"group",""),getParam(json,"message",""),getIntParam(json,"msgid",0)));
			}
			else if(cachedFunction.equalsIgnoreCase("API_SendSMS")) 
	        {
				return formatResult(cachedFunction,api.sendMessage(getIntParam(json,"line",-1),getParam(json,"peer",""),getParam(json,"message",""),getIntParam(json,"msgid",0)));
			}
			else if(cachedFunction.equalsIgnoreCase("API_SendChatIsComposing")) 
	        {
				return formatResult(cachedFunction,api.sendChatComposing(getIntParam(json,"line",-1),getParam(json,"peer","")));
		    }
	        else if(cachedFunction.equalsIgnoreCase("API_VoiceRecord")) 
	        {
				return formatResult(cachedFunction,api.voiceRecord(getIntParam(json,"startstop",3),getIntParam(json,"now",0),getParam(json,"filename",""),getIntParam(json,"line",-2)));		
			}
	        else if(cachedFunction.equalsIgnoreCase("API_AudioDevice")) 
	        {
				return formatResult(cachedFunction,api.selectAudioDevice());
		    }
	        else if(cachedFunction.equalsIgnoreCase("API_GetAudioDeviceList")) 
			{
	        	String func = cachedFunction;
	        	getIntParam(json,"dev",-1);
				return formatExtResult(func,PhoneApi.getNoValue());
		    }
	        else if(cachedFunction.equalsIgnoreCase("API_GetAudioDevice")) 
			{
				return formatExtResult(cachedFunction,api.getAudioDevice(getIntParam(json,"dev",-1)));
		    }
			else if(cachedFunction.equalsIgnoreCase("API_SetAudioDevice")) 
	        {
				return formatResult(cachedFunction,api.setAudioDevice(getIntParam(json,"dev",-1),getParam(json,"devicename",""),getIntParam(json,"immediate",0)));				
			}
	        else if(cachedFunction.equalsIgnoreCase("API_SetVolume")) 
			{
				return formatResult(cachedFunction,api.setVolume(getIntParam(json,"dev",1),getIntParam(json,"volume",50),getIntParam(json,"line",-2)));
			}
			else if(cachedFunction.equalsIgnoreCase("API_GetVolume")) 
			{
				return formatResultCode(cachedFunction,api.getVolume(getIntParam(json,"dev",-1),getIntParam(json,"line",-2)));
			}
			else if(cachedFunction.equalsIgnoreCase("API_GetVersion")) 
	        {
				return formatExtResult(cachedFunction,api.getVersion());
			}	
	        else if(cachedFunction.equalsIgnoreCase("API_GetDeviceID")) 
	        {
				return formatExtResult(cachedFunction,api.getStatusText());
			}	
	        else if(cachedFunction.equalsIgnoreCase("API_NoUnregister")) 
	        {
				return formatResult(cachedFunction,api.extendTimeout());
			}	
	        else if(cachedFunction.equalsIgnoreCase("API_GetExeVersion")) 
			{
				return formatResultCode(cachedFunction,api.getMajorVersion());
			}	
			else if(cachedFunction.equalsIgnoreCase("API_GetBuildNumber")) 
			{
				return formatResultCode(cachedFunction,api.getMinorVersion());
			}						
	        else if(cachedFunction.equalsIgnoreCase("API_TestService")) 
			{
				return formatExtResult(cachedFunction,PhoneApi.testCommand());
			}			
	        else if(cachedFunction.equalsIgnoreCase("API_GuiStarted")) 
	        {
				return formatExtResult(cachedFunction,PhoneApi.guiStartedMessage());
			}	
	        else if(cachedFunction.equalsIgnoreCase("API_NumExists")) 
			{
				return formatResult(cachedFunction,api.numExists());
			}
	        else if(cachedFunction.equalsIgnoreCase("API_SetSSID")) 
	        {
				return formatResult(cachedFunction,api.setClientInfo(getParam(json,"ssidval","")));
			}
			else if(cachedFunction.equalsIgnoreCase("API_SetPresenceStatus")) 
	        {
				return formatResult(cachedFunction,api.setPresenceStatus(getParam(json,"status","")));
			}
			else if(cachedFunction.equalsIgnoreCase("API_GetPresenceStatus")) 
			{
				return formatExtResult(cachedFunction,api.getPresenceStatus());
			}
			else if(cachedFunction.equalsIgnoreCase("API_NewUser")) 
			{
				return formatResult(cachedFunction,api.addNewUser(getParam(json,"user","")));
		    }
			else if(cachedFunction.equalsIgnoreCase("API_CheckPresence")) 
	        {
				return formatResult(cachedFunction,api.checkPresence(getParam(json,"userlist","")));
			}
	        else if(cachedFunction.equalsIgnoreCase("API_CheckBLF")) 
			{
				return formatResult(cachedFunction,api.checkBlf(getParam(json,"userlist","")));
			}
			else if(cachedFunction.equalsIgnoreCase("API_DisableBLF")) 
			{
				return formatResult(cachedFunction,api.disableBlf(getParam(json,"userlist","")));
			}
			else if(cachedFunction.equalsIgnoreCase("API_Unsubscribe")) 
	        {
				return formatResult(cachedFunction,api.unsubscribe());
			}
			else if(cachedFunction.equalsIgnoreCase("API_SetContactName")) 
			{
				return formatResult(cachedFunction,api.setContactName(getParam(json,"name",""),getParam(json,"param","")));
		    }
			else if(cachedFunction.equalsIgnoreCase("API_SetContactSIP")) 
			{
				return formatResult(cachedFunction,api.setContactSip(getParam(json,"name",""),getParam(json,"param","")));
		    }
			else if(cachedFunction.equalsIgnoreCase("API_SetContactPhone")) 
	        {
				return formatResult(cachedFunction,api.setContactPhone(getParam(json,"name",""),getParam(json,"param","")));
			}
			else if(cachedFunction.equalsIgnoreCase("API_SetContactSpeedDial")) 
	        {
				return formatResult(cachedFunction,api.setContactSpeedDial(getParam(json,"name",""),getParam(json,"param","")));
			}
			else if(cachedFunction.equalsIgnoreCase("API_GetContactName")) 
	        {
				return formatExtResult(cachedFunction,api.getContactName(getParam(json,"name","")));
			}
	        else if(cachedFunction.equalsIgnoreCase("API_GetContactSIP")) 
			{
				return formatExtResult(cachedFunction,api.getContactSip(getParam(json,"name","")));
			}
	        else if(cachedFunction.equalsIgnoreCase("API_GetContactPhone")) 
	        {
				return formatExtResult(cachedFunction,api.getContactPhone(getParam(json,"name","")));
			}
	        else if(cachedFunction.equalsIgnoreCase("API_GetContactSpeedDial")) 
			{
				return formatExtResult(cachedFunction,api.getContactSpeedDial(getParam(json,"name","")));
			}
	        else if(cachedFunction.equalsIgnoreCase("API_GetContactPresenceStr")) 
			{
				return formatExtResult(cachedFunction,api.getContactPresenceStr(getParam(json,"name","")));
			}
			else if(cachedFunction.equalsIgnoreCase("API_GetContactPresence")) 
			{
				return formatExtResult(cachedFunction,api.getContactPresence(getParam(json,"name","")));
			}
			else if(cachedFunction.equalsIgnoreCase("API_SetContacts")) 
			{
				return formatResult(cachedFunction,api.saveContacts(getParam(json,"contacts","")));
			}		
			else if(cachedFunction.equalsIgnoreCase("API_GetContacts")) 
			{
				return formatExtResult(cachedFunction,api.getContacts());
			}
		    else if(cachedFunction.equalsIgnoreCase("API_DelContact")) 
		    {
				return formatResult(cachedFunction,api.deleteContact(getParam(json,"name","")));
			}		
	        else if(cachedFunction.equalsIgnoreCase("API_AddContact")) 
	        {
				return formatResult(cachedFunction,api.addContact(getParam(json,"params","")));				
			} 
			else if(cachedFunction.equalsIgnoreCase("API_SetContact")) 
			{
				return formatResult(cachedFunction,api.setContact(getParam(json,"name",""),getParam(json,"params","")));				
			} 
			else if(cachedFunction.equalsIgnoreCase("API_GetContact")) 
	        {
				return formatExtResult(cachedFunction,api.getContact(getParam(json,"name","")));				
			}
			else if(cachedFunction.equalsIgnoreCase("API_GetContact")) 
			{
				return formatExtResult(cachedFunction,api.getContact(getParam(json,"name","")));				
			}
	        else if(cachedFunction.equalsIgnoreCase("API_ServerInit")) 
	        {
				return formatResult(cachedFunction,api.initServer(getParam(json,"address","")));				
			}
			else if(cachedFunction.equalsIgnoreCase("API_CapabilityRequest")) 
	        {
				return formatResult(cachedFunction,api.requestCapabilities(getParam(json,"server",""),getParam(json,"username","")));
			}
	        else if(cachedFunction.equalsIgnoreCase("API_SetUUI")) 
			{
				return formatResult(cachedFunction, api.setUui(getIntParam(json,"line",-1),getParam(json,"value",""),getIntParam(json,"fortarget",2))); 
	        }
			else if(cachedFunction.equalsIgnoreCase("API_SetSIPHeader")) 
			{
				return formatResult(cachedFunction, api.setSipHeader(getIntParam(json,"line",-1),getParam(json,"hdr",""))); 			           
	        }
			else if(cachedFunction.equalsIgnoreCase("API_SetSDPField")) 
	        {
				return formatResult(cachedFunction,api.setSdpField(getIntParam(json,"line",-1),getParam(json,"field",""),getIntParam(json,"type",0))); 
			}
	        else if(cachedFunction.equalsIgnoreCase("API_GetSIPHeaderInternal")) 
			{
				return formatExtResult(cachedFunction,api.getSipHeaderOrEmpty(getIntParam(json,"line",-1),getParam(json,"hdr","")));
	        }
			else if(cachedFunction.equalsIgnoreCase("API_GetSIPHeader")) 
			{
				return formatExtResult(cachedFunction,api.getSipHeader(getIntParam(json,"line",-1),getParam(json,"hdr","")));
			}
	        else if(cachedFunction.equalsIgnoreCase("API_GetSDPField")) 
	        {
				return formatExtResult(cachedFunction,api.getSdpField(getIntParam(json,"line",-1),getParam(json,"field","")));
			}
	        else if(cachedFunction.equalsIgnoreCase("API_GetSIPMessage")) 
	        {
				return formatExtResult(cachedFunction,api.getSipMessage(getIntParam(json,"line",-1),getIntParam(json,"dir",0),getIntParam(json,"type",0)));
			}
	        else if(cachedFunction.equalsIgnoreCase("API_SendSIPMessage")) 
	        {
				  return formatResult(cachedFunction,api.sendSip(getIntParam(json,"line",-1),getParam(json,"msg",""),getParam(json,"body",""),getParam(json,"account","")));
			}
	        else if(cachedFunction.equalsIgnoreCase("API_SendSIP")) 
	        {
				  return formatResult(cachedFunction,api.sendMessage(getParam(json,"msg","")));
			}
	        else if(cachedFunction.equalsIgnoreCase("API_RTPHeaderExtension")) 
	        {
				return formatResult(cachedFunction,api.setRtpHeaderExtension(getIntParam(json,"line",-1),getIntParam(json,"profile",0),getParam(json,"extension","")));
			}
	        else if(cachedFunction.equalsIgnoreCase("API_GetRegFailReason")) 
			{
				return formatExtResult(cachedFunction,api.getStatusText(getBoolParam(json,"extended",false))); 
			}	
	        else if(cachedFunction.equalsIgnoreCase("API_GetDiscReasonText")) 
			{
				return formatExtResult(cachedFunction,api.getDiscReasonText(getParam(json,"line","")));
			}	
           else if(cachedFunction.equalsIgnoreCase("API_HTTPGet")) 
	        {
              return formatExtResult(cachedFunction,api.httpGet(getParam(json,"url","")));
	        }
           else if(cachedFunction.equalsIgnoreCase("API_HTTPPost")) 
	        {
             return formatResult(cachedFunction,api.httpPost(getParam(json,"url",""),getParam(json,"data","")));
	        } 
           else if(cachedFunction.equalsIgnoreCase("API_HTTPReqAsyncFavafone")) 
	        {
             return formatResult(cachedFunction,api.httpRequestAsyncCustom(getParam(json,"url",""),getParam(json,"data","")));
	        } 
           else if(cachedFunction.equalsIgnoreCase("API_HTTPReqAsync")) 
	        {
             return formatResult(cachedFunction,api.httpRequestAsync(getParam(json,"url",""),getParam(json,"data","")));
	        } 
           else if(cachedFunction.equalsIgnoreCase("API_HTTPReq")) 
	        {
              return formatExtResult(cachedFunction,api.httpRequest(getParam(json,"url",""),getParam(json,"data","")));
	        } 
	        else if(cachedFunction.equalsIgnoreCase("API_GetLastRecSIPMessage")) 
	        {
				return formatExtResult(cachedFunction,api.getLastRecSipMessage(getParam(json,"line","")));
	        }
	        else if(cachedFunction.equalsIgnoreCase("API_GetCallerID")) 
	        {
              return formatExtResult(cachedFunction,api.getCallerId(getIntParam(json,"line",-1)));
	        }
	        else if(cachedFunction.equalsIgnoreCase("API_GetIncomingDisplay")) 
	        {
              return formatExtResult(cachedFunction,api.getIncomingDisplay(getIntParam(json,"line",-1)));
	        }
	        else if(cachedFunction.equalsIgnoreCase("API_Exit")) 
			{
	        	result = "";
			    if (SipCore.syncExit)
				   api.unregister(0);
		        else
		        {
	                if (PhoneApi.apiStep<=0)
	                	PhoneApi.apiStep = 1;
				    api.exit();
		        }
			}
			else if(cachedFunction.equalsIgnoreCase("API_ExitEx")) 
			{
				result = "";
			    if (SipCore.syncExit)
					api.unregister(0);
		        else
		        {
	                if (PhoneApi.apiStep<=0)
	                	PhoneApi.apiStep = 1;
				    api.exitEx();
		        }
			}
	        else if(cachedFunction.equalsIgnoreCase("API_CheckConnection")) 
			{
	        	result = "";
		        api.checkConnection();
			}
	        else if(cachedFunction.equalsIgnoreCase("API_GetConfigHash")) 
			{
		        return formatExtResult(cachedFunction,api.getConfigHash());
			}
	        else if(cachedFunction.equalsIgnoreCase("API_DelSettings")) 
			{
	        	result = "";
		        api.setHttpMode(getIntParam(json,"level",-1));
			}
	        else if(cachedFunction.equalsIgnoreCase("API_ClearCredentials")) 
			{
				return formatResult(cachedFunction,api.refreshRegistration());
			}
	        else if(cachedFunction.equalsIgnoreCase("API_IsOnline")) 
			{
				return formatResult(cachedFunction,api.isInitialized());				
			}		
			else if(cachedFunction.equalsIgnoreCase("API_IsEncrypted")) 
			{
				return formatResultCode(cachedFunction,api.getConnectionState());				
			}
			else if(cachedFunction.equalsIgnoreCase("API_IsRegisteredEx")) 
	        {
				return formatResultCode(cachedFunction,api.getCallCount());				
			}
	        else if(cachedFunction.equalsIgnoreCase("API_IsRegistered")) 
			{
				return formatResult(cachedFunction,api.isInCall());				
			}
	        else if(cachedFunction.equalsIgnoreCase("API_NeedRatingRequest")) 
			{
				return formatResult(cachedFunction,api.isReady());				
			}
			else if(cachedFunction.equalsIgnoreCase("API_IsInCall")) 
			{
				return formatResultCode(cachedFunction,api.getTalkState());				
			}
			else if(cachedFunction.equalsIgnoreCase("API_IsSpeaking")) 
			{
				return formatResult(cachedFunction,api.isSpeaking());				
			}
			else if(cachedFunction.equalsIgnoreCase("API_VAD")) 
	        {
				return formatExtResult(cachedFunction,api.getLineInfo(getIntParam(json,"line",-1)));
			}
	        else if(cachedFunction.equalsIgnoreCase("API_SetBChange")) 
	        {
	        	result = "";
		        api.setBChange();
		    }
	        else if(cachedFunction.equalsIgnoreCase("API_SetAChange")) 
	        {
	        	result = "";
		        api.setAChange();
		    }
	        else if(cachedFunction.equalsIgnoreCase("API_GetCurrentConnectedCallCount")) 
	        {
				return formatResultCode(cachedFunction,api.getCurrentConnectedCallCount());
			}
	        else if(cachedFunction.equalsIgnoreCase("API_GetLastCallDetails")) 
	        {
				return formatExtResult(cachedFunction,api.getDisplayInfo());
			}
	        else if(cachedFunction.equalsIgnoreCase("API_GetMySIPURI")) 
	        {
				return formatExtResult(cachedFunction,api.getMySipUri(getBoolParam(json,"all",false)));
			}
	        else if(cachedFunction.equalsIgnoreCase("API_ShowLog")) 
	        {
				return formatResult(cachedFunction,api.showLog());
			}	
	        else if(cachedFunction.equalsIgnoreCase("API_SaveFileRemote")) 
	        {
				return formatResult(cachedFunction,api.saveFileRemote(getParam(json,"filename",""),getParam(json,"content","")));
			}
	        else if(cachedFunction.equalsIgnoreCase("API_LoadFileRemote")) 
	        {
				return formatResult(cachedFunction,api.loadFileRemote(getParam(json,"filename","")));				
			}	
	        else if(cachedFunction.equalsIgnoreCase("API_LoadFileRemoteSync")) 
	        {
				return formatExtResult(cachedFunction,api.loadFileRemoteSync(getParam(json,"filename","")));				
			}
	        else if(cachedFunction.equalsIgnoreCase("API_SaveFile")) 
	        {
				return formatResult(cachedFunction,api.saveFile(getParam(json,"filename",""),getParam(json,"content","")));
			}
	        else if(cachedFunction.equalsIgnoreCase("API_LoadFile")) 
	        {
				return formatExtResult(cachedFunction,api.loadFile(getParam(json,"filename","")));				
			}	
			else if(cachedFunction.equalsIgnoreCase("API_PushContactlist")) 
	        {
				return formatResult(cachedFunction,api.pushContactlist(getParam(json,"userlist","")));				
			}	
	        else if(cachedFunction.equalsIgnoreCase("API_AddLog")) 
	        {
				return formatResult(cachedFunction,api.logEvent(getIntParam(json,"level",1),getParam(json,"text","")));
		    }
	        else if(cachedFunction.equalsIgnoreCase("API_GetBindir")) 
	        {
				return formatExtResult(cachedFunction,PhoneApi.getDefaultName());
			}
	        else if(cachedFunction.equalsIgnoreCase("API_GetWorkdir")) 
	        {
		        return formatExtResult(cachedFunction,api.getAccountName());
			}
	        else if(cachedFunction.equalsIgnoreCase("API_GetAltWorkdir")) 
			{
		        return formatExtResult(cachedFunction,api.getAccountAlias());
			}
			else if(cachedFunction.equalsIgnoreCase("API_GetLastRecInvite")) 
			{
				return formatExtResult(cachedFunction,api.getLastReceivedInvite());
			}
			else if(cachedFunction.equalsIgnoreCase("API_GetLastSentInvite")) 
			{
		        return formatExtResult(cachedFunction,api.getLastSentInvite());
			}	
			else if(cachedFunction.equalsIgnoreCase("API_IsIncomingVideo")) 
			{
				return formatResult(cachedFunction, api.isIncomingVideo()); 
			}
	        else if(cachedFunction.equalsIgnoreCase("API_GetIncomingVideoEndpoint")) 
	        {
				return formatResultCode(cachedFunction,api.getIncomingVideoEndpoint(getIntParam(json,"line",-1)));
			}
	        else if(cachedFunction.equalsIgnoreCase("API_GetVideoEndpoint")) 
	        {
				return formatResultCode(cachedFunction,api.getVideoEndpoint(getIntParam(json,"line",-1)));
			}
	        else if(cachedFunction.equalsIgnoreCase("API_GetVideoDeviceList")) 
			{
				return formatExtResult(cachedFunction,api.getVideoDeviceList(getIntParam(json,"async",1),getBoolParam(json,"strict",false)));
			}
	        else if(cachedFunction.equalsIgnoreCase("API_GetVideoDevice")) 
			{
				return formatExtResult(cachedFunction,api.getVideoDevice());
			}
	        else if(cachedFunction.equalsIgnoreCase("API_SetVideoDevice")) 
			{
				return formatResult(cachedFunction,api.setVideoDevice(getParam(json,"devicename","")));				
			} 
	        else if(cachedFunction.equalsIgnoreCase("API_SetBlacklist")) 
			{
				return formatResult(cachedFunction,api.setBlacklist(getParam(json,"str","")));
			}		
	        else if(cachedFunction.equalsIgnoreCase("API_GetBlacklist")) 
			{
				return formatExtResult(cachedFunction,api.getBlacklist());
			}
			else if(cachedFunction.equalsIgnoreCase("API_AddToBlacklist")) 
			{
				return formatResult(cachedFunction,api.addToBlacklist(getParam(json,"str","")));
			}		
	        else if(cachedFunction.equalsIgnoreCase("API_RecFiles_UploadEx")) 
			{
				return formatResult(cachedFunction,api.uploadFiles(getParam(json,"filelist",""),getParam(json,"ftp","")));				
			}
	        else if(cachedFunction.equalsIgnoreCase("API_RecFiles_Upload")) 
	        {
				return formatResult(cachedFunction,api.retryRemainingUploads());				
			}
	        else if(cachedFunction.equalsIgnoreCase("API_RecFiles_Clear"))
	        {
				return formatResult(cachedFunction,api.clearRemaining());
			}
	        else if(cachedFunction.equalsIgnoreCase("API_RecFiles_Del")) 
	        {
				return formatResult(cachedFunction,api.deleteRecordings());
			}	
	        else if(cachedFunction.equalsIgnoreCase("API_GetAccountRegState")) 
	        {
				return formatResultCode(cachedFunction,api.getAccountRegState(getParam(json,"domain",""),getParam(json,"proxy",""),getParam(json,"username",""),getParam(json,"sipusername",""),getBoolParam(json,"pushnotify",false),getBoolParam(json,"strict",false)));
			}
	        else if(cachedFunction.equalsIgnoreCase("API_GetAccountRegStateString")) 
			{
				return formatExtResult(cachedFunction,api.getAccountRegStateString(getParam(json,"domain",""),getParam(json,"proxy",""),getParam(json,"username",""),getParam(json,"sipusername",""),getBoolParam(json,"pushnotify",false),getBoolParam(json,"strict",false)));
			}
	        else if(cachedFunction.equalsIgnoreCase("API_GetGlobalStatus")) 
	        {
				return formatExtResult(cachedFunction,api.getGlobalStatus());
			}	
	        else if(cachedFunction.equalsIgnoreCase("API_ShouldReset")) 
	        {
				return formatResultCode(cachedFunction,api.getCallCount2());
			}
	        else if(cachedFunction.equalsIgnoreCase("API_MightStop")) 
			{
		        return formatResult(cachedFunction,api.apiMightStop());
			}
	        else if(cachedFunction.equalsIgnoreCase("API_JSSendTest")) 
			{
		        return formatResultCode(cachedFunction,api.logDebugLines(getIntParam(json,"count",1000)));
			}
			else if(cachedFunction.equalsIgnoreCase("API_ShouldResetBeforeCall")) 
			{
				return formatResult(cachedFunction,api.shouldResetBeforeCall());
			}
			else if(cachedFunction.equalsIgnoreCase("API_NATKeepAlive")) 
			{
			  return formatResult(cachedFunction,api.sendNatKeepAlive(getParam(json,"server","")));
			}				
			else if(cachedFunction.equalsIgnoreCase("API_Record")) 
	        {
				return formatResult(cachedFunction,api.setRecordMode(getIntParam(json,"record",1)));
			}
			else if(cachedFunction.equalsIgnoreCase("API_ED137PTT")) 
	        {
				return formatResult(cachedFunction,api.setPtt(getIntParam(json,"line",-1),getIntParam(json,"ptt",1),getIntParam(json,"pttid",-1)));
			}
	        else if(cachedFunction.equalsIgnoreCase("API_GetProfileStatusText")) 
	        {
				return formatExtResult(cachedFunction,api.getPstxtValue(getParam(json,"username",""))); 
			}
	        else if(cachedFunction.equalsIgnoreCase("extcmd_version")) 
	        {
				return formatExtResult(cachedFunction,"OK: version: "+ SipCore.intToString(SipCore.version)+" eov");		
			}
	        else if(cachedFunction.equalsIgnoreCase("extcmd_exit")) 
	        {
				return formatResult(cachedFunction,api.unregister(0));
			}	
	        else if(cachedFunction.equalsIgnoreCase("extcmd_test")) 
	        {
				return formatExtResult(cachedFunction,"OK: extcmd_test version: "+ SipCore.intToString(SipCore.version)+" eov");		
			}
	        else if(cachedFunction.equalsIgnoreCase("extcmd_reset")) 
	        {
				return formatResult(cachedFunction,api.restart());
			}	
	        else if(cachedFunction.equalsIgnoreCase("extcmd_popup")) 
			{
	        	// With an incoming call, the popup is requested and the call is stored as the API
	        	// poller; the result is returned through the shared exit path.
	        	boolean done = false;
	        	CallSession cs;
	        	if (appContext.callManager!=null&&(cs = appContext.callManager.getIncomingCall())!=null)
				{
					appContext.popupRequested = 1;
					api.poller = cs;
                	result = formatExtResult(cachedFunction,"OK: extcmd_popup from jv");
					done = true;
                }
				
				if (!done)
				{
           			result = formatExtResult(cachedFunction,"ERROR: extcmd_popup from jv no incoming call");
				}
            }	
	        else if(cachedFunction.equalsIgnoreCase("extcmd_poll"))
			{
				return formatExtResult(cachedFunction,api.poll());		
			}	
	        else if(cachedFunction.equalsIgnoreCase("extcmd_savedata")&&json.contains("extcmd_savedata="))
	        {
	        	// The file name is the text after the marker up to a line break, " HTTP", "&" or a
	        	// space.
	        	String filename = appContext.substringAfterMarker(json,"extcmd_savedata=");
	        	filename = appContext.substringBefore(filename,"\r",true).trim();
	        	filename = appContext.substringBefore(filename,"\n",true).trim();
	        	filename = appContext.substringBefore(filename," HTTP",true).trim();
	        	filename = appContext.substringBefore(filename,"&",true).trim();
	        	filename = appContext.substringBefore(filename," ",true).trim();
	 		  
	        	// An empty name becomes "nofilename", and ".wpd" is appended when missing.
	        	if (filename.length()<=0)
	        		filename = "nofilename";

	        	if (filename.contains(".wpd")==false)
	        		filename += ".wpd";
	 		  
	        	String sname = filename;
	        	// The data directory is prepended unless the name already contains it or starts
	        	// with the first character of pathPrefix.
	        	if (appContext.dataDir.length()>0&&filename.contains(appContext.dataDir)==false&&!(appContext.pathPrefix.length()>0&&filename.charAt(0)==appContext.pathPrefix.charAt(0)))
	        		filename = appContext.dataDir+filename;
	 			
	        	// Names that resolve outside the data directory are refused.
	        	if (!isInDataDir(filename))
	        		return "ERROR: invalid file name: "+sname;
	 			
	        	// When the text contains EOFFILE, the part between the markers is saved; otherwise
	        	// the whole command text is saved.
	        	String content = json; 
	        	if (json.contains("EOFFILE")&&content.contains("EOFFILE"))
	        		content = appContext.substringBetween(json,"EOFFILE","EOFFILE",false);
	        	else if (content.contains("EOFFILE"))
	        		return "ERROR: no bof file";
		 	   
	        	appContext.saveFile(content,filename);
	 			
	        	return "OK: file save as "+sname;
	        }	
	        else if(cachedFunction.equalsIgnoreCase("extcmd_loaddata")&&json.contains("extcmd_loaddata="))
	        {
	        	String filename = appContext.substringAfterMarker(json,"extcmd_loaddata=");
	        	filename = appContext.substringBefore(filename,"\r",true).trim();
	        	filename = appContext.substringBefore(filename,"\n",true).trim();
	        	filename = appContext.substringBefore(filename," HTTP",true).trim();
	        	filename = appContext.substringBefore(filename,"&",true).trim();
	        	filename = appContext.substringBefore(filename," ",true).trim();
	 		  
	        	if (filename.length()<=0)
	        		filename = "nofilename";

	        	if (filename.contains(".wpd")==false)
	        		filename += ".wpd";
	 		  
	        	String sname = filename;
	        	if (appContext.dataDir.length()>0&&filename.contains(appContext.dataDir)==false&&!(appContext.pathPrefix.length()>0&&filename.charAt(0)==appContext.pathPrefix.charAt(0)))
	        		filename = appContext.dataDir+filename;
	 			
	        	// Loading uses the same name rules and containment check as saving.
	        	if (!isInDataDir(filename))
	        		return "ERROR: invalid file name: "+sname;
	        	
	        	if (appContext.fileExists(filename)==false)
	        		return "ERROR: file not found: "+sname;
	        	
	        	String ret = appContext.loadFile(filename);
	        	// An empty file is reported as an error, not returned as an empty result.
	        	if (ret.length()>0)
	        		return ret; 
	        	return "ERROR: empty file: "+sname;
		    }	
	        else
	        {
	            // An unknown function fails, so an HTTP client receives 404.
	            commandFailed = true;
			    if(appContext.traceLevel>=5)
			       logWpapi(5,"WARNING,wpapi invalid command: "+cachedFunction);	            	
	            return "ERROR: no such function "+cachedFunction;
	        }
		} 
		catch (Throwable e) 
		{
			// An exception is reported as an ERROR reply and marks the command as failed.
			commandFailed = true;
			result = "ERROR: exception occured";
			appContext.logException(4,"(wpapi) ProcessCommand ("+SipCore.intToString(dbg)+")",e);
		}
		 
		// Reached by action-only branches with "", by extcmd_popup with its formatted result, and
		// after an exception.
		return result;
	}
}
