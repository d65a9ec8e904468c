/*
 * Performs one UDP NAT probe on its own thread: it picks a starting port from SipCore settings,
 * binds an even local port, optionally waits for the Mediaench UPnP helper, then sends "GG2"
 * probes to one or two NAT servers and parses their "is host:port;" replies. Results go straight
 * into SipCore fields such as listenPort, publicAddress, publicIp, publicPortSeen, natMatch and
 * natStep. natIn tracks the current step, so logged exceptions show where a run failed.
 * stopRequested is checked between steps to end a run early. On normal exit the socket is closed,
 * natCheckTime is set to 1 and natPending is cleared.
 */
package com.lanmelio.mizudroid.sipstack;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

public final class NatCheckThread extends Thread
{
	InetAddress localAddress = null;

	SipCore core = null;
	/**
	 * Checked after failed binds, around each probe send and after each receive; once true, run()
	 * stops binding or probing and closes the socket.
	 */
	boolean stopRequested = false;
	/**
	 * Probe socket for the current run; it is set back to null after a failed bind or after it is
	 * closed.
	 */
	DatagramSocket socket = null;
	/**
	 * When true, the wait for Mediaench to reach state 2 is skipped, but its state is still
	 * checked afterwards.
	 */
	boolean skipMediaench = false;


	/**
	 * Only stores the core; no work happens until the thread is started.
	 */
	public NatCheckThread(SipCore apcore)
	{
		super();
		this.setName("Natcheck");
		core = apcore;
	}

//--------------------------------------------------------------------------------------------------------
	@Override
	public final void run()
	{
		// The outermost catch swallows everything, so no exception leaves the thread.
		try
		{
			// Starts true so a run that fails before probing does not set natDone; probing resets
			// it to false, and only a non-empty reply sets it back to true.
			boolean connected = true;
			// Step marker; its value is included in the error log text, which locates the step
			// that threw.
			int natIn = 0;

			core.setActivity("natcheck");
			if (core != null)
				core.natCheckTime = SipCore.now();

			// A failed bind uses break natCheck to jump straight to the final bookkeeping,
			// skipping the socket close and the natDone step.
			natCheck:
			{
			try
			{
				socket = null;

				try
				{
					natIn = 1;
					// natStep is 1 while binding, 3 after a failed bind and 2 after probing.
					core.natStep = natIn;

					// elso port, amin megprobal bindolni
					int firstPort;
					// found records which rule chose the port (1 to 10) and only appears in log
					// text.
					int found;
					if (core.useRandomPort)
					{
						found = 1;
						firstPort = core.randomPort(10000, 20000);
					}
					else if (core.stunPortA > 70 && core.stunPortA != 16100)
					{
						found = 2;
						firstPort = core.stunPortA;
					}
					else if (core.stunPortB > 70)
					{
						found = 3;
						firstPort = core.stunPortB;
					}
					else if (core.localPortHint > 1024)
					{
						found = 4;
						firstPort = core.localPortHint;
					}
					else if (core.stunPortA > 0 && core.stunPortA != 16100)
					{
						found = 5;
						firstPort = core.stunPortA;
					}
					else if (core.stunPortB > 0)
					{
						found = 6;
						firstPort = core.stunPortB;
					}
					else if (core.stunPortC > 0)
					{
						found = 7;
						firstPort = core.stunPortC;
					}
					else if (core.publicPortSeen > 0)
					{
						found = 8;
						firstPort = core.publicPortSeen;
					}
					else
					{
						// Either low-port flag widens the random fallback range to 10000-63000.
						if (core.forceLowPortDisabled || SipCore.forceLowPort)
						{
							found = 9;
							firstPort = core.randomPort(10000, 63000);
						}
						else
						{
							found = 10;
							firstPort = core.randomPort(10000, 20000);
						}
						if ((firstPort % 2) != 0)
							firstPort += 1;
					}

					natIn = 2;

					// Odd ports are rounded up, e.g. 15001 becomes 15002, so every bind attempt
					// uses an even port.
					if ((firstPort % 2) != 0)
						firstPort += 1;

					// bindPort mirrors the port being tried; -12 is written back after a failed
					// bind, after probing, and when natDone is set.
					core.bindPort = -12;
					boolean bindfail = false;
					boolean bindsucc = false;
					// Tries up to 15 even ports; e.g. 12000 tries 12000, 12002, ... 12028 and
					// keeps the first one that binds.
					for(int i = firstPort; i < firstPort + 30; i += 2)
					{
						try
						{
							core.bindPort = i;
							// The socket is created unbound so SO_REUSEADDR can take effect before
							// bind; it is set only for the first candidate port.
							socket = new DatagramSocket((SocketAddress) null);
							if (i == firstPort)
								socket.setReuseAddress(true);
							socket.bind(new InetSocketAddress(i));
							if (core.logLevel >= 3)
								logNat(3, "EVENT,udp nat bind to port " + SipCore.toText(i) + " (byf: " + SipCore.toText(found) + ")");
							// firstPort now holds the bound port and serves as the local port for
							// the rest of the run.
							firstPort = i;
							bindsucc = true;
							break;
						}
						catch (Throwable ex)
						{
							if (core.logLevel >= 3)
								core.logError(3, "udp nat bind (" + SipCore.toText(i) + "/" + SipCore.toText(found) + ")", ex);
							// Each failed attempt releases its socket before the next port is
							// tried.
							if (socket != null)
								socket.close();
							bindfail = true;
						}
						// Reached only after a failed attempt; a stop request ends the search with
						// bindsucc still false.
						if (stopRequested)
							break;
					}
					// Logged only when the bind succeeded after at least one failure.
					if (bindfail && bindsucc && core.logLevel >= 3)
						logNat(3, "EVENT,udp nat bind succ to port " + SipCore.toText(firstPort) + " (byf: " + SipCore.toText(found) + ")");

					if (!bindsucc)
					{
						socket = null;
						core.natStep = 3;
						core.bindPort = -12;
						break natCheck;
					}
					else
					{
						// The bound port becomes the listen port and the localPortHint used by the
						// next run's port choice.
						if (firstPort > 0)
						{
							core.listenPort = firstPort;
							core.localPortHint = firstPort;
						}
					}

					natIn = 3;
					boolean firstUpnp = true;
					// UPnP errors are logged here and do not stop the STUN probing that follows.
					try
					{
						natIn = 4;
						if (SipCore.upnpNat > 0 && core.isUpnpAllowed())
						{
							natIn = 5;
							long startTime = SipCore.now();

							// ha meg nem volt inicializalva, akkor itt inicializaljuk
							if (core.mediaench == null)
								core.mediaench = new Mediaench(core, 0, true);

							// stat_mediaenchfailcount persists UPnP failures. At 17 or more it
							// zeroes core.mediaenchTimeout, and at 4 or more the wait is skipped.
							// A success resets it to 0, and a failure increments it only while it
							// is below 7.
							int failCount = core.getInt("stat_mediaenchfailcount", 0);
							if (failCount >= 17)
								core.mediaenchTimeout = 0;

							if (core.mediaenchTimeout > 0 && !skipMediaench && failCount < 4)
							{
								natIn = 6;

								// Polls every 100 ms, e.g. a 3000 ms timeout gives up to 30 polls.
								// It stops early on elapsed time, on state 2 or more, or when a
								// sleep fails.
								int tsteps = core.mediaenchTimeout / 100;
								for (int i = 0; i < tsteps; i += 1)
								{
									if (SipCore.now() - startTime > core.mediaenchTimeout)
										break;
									if (core.mediaench.state >= 2)
										break;
									if (firstUpnp)
									{
										firstUpnp = false;
										if (core.logLevel >= 4)
											logNat(4, "EVENT,waiting for mediaench to load and init");
									}
									if (!SipCore.sleepMs(100))
										break;
								}
							}
							natIn = 7;

							// State 5 or more counts as UPnP success; anything lower, including a
							// wait that was cut short or skipped, counts as a failure.
							if (core.mediaench.state >= 5)
							{
								if (core.logLevel >= 4)
									logNat(4, "EVENT,mediaench upnp ok " + SipCore.toText(core.mediaench.state) + " " + SipCore.toText(Mediaench.resultCode));
								if (failCount > 0)
									core.setInt("stat_mediaenchfailcount", 0);
							}
							else
							{
								if (core.logLevel >= 4)
									logNat(4, "EVENT,mediaench upnp fail " + SipCore.toText(core.mediaench.state) + " " + SipCore.toText(Mediaench.resultCode));
								if (failCount < 7)
									core.setInt("stat_mediaenchfailcount", failCount+1);
							}
						}
					}
					catch (Throwable ex)
					{
						core.logError(2, "upnp nat inin (" + SipCore.toText(natIn) + ")", ex);
					}

					natIn = 8;
					// The same GG2 payload goes to every server, and rxbuf is reused for each
					// reply.
					byte[] request1 = SipCore.encodeMessage("GG2");
					byte[] rxbuf = new byte[1600];
					String addr;
					String addr2;
					int port;
					int port2;
					DatagramPacket packet;
					long startTime = SipCore.now();
					// A 1.2 s timeout bounds each receive; a timeout is swallowed below and the
					// loop sends again.
					socket.setSoTimeout(1200);
					connected = false;
					String server = "";
					String mapped = "";

					// Without a configured STUN server, "mnt." plus instanceName is resolved, with
					// a fixed address used when that gives no IP.
					if (core.stunServer.length() <= 0)
					{
						core.stunServer = core.resolveHost("mnt." + core.instanceName, 0, true);
						if (!core.isIpAddress(core.stunServer))
							core.stunServer = "203.0.113.10";
					}

					natIn = 9;
					// At most 5 send/receive rounds, also cut off once 10 s have passed since
					// probing began.
					for(int attempt = 0; attempt < 5; attempt += 1)
					{
						natIn = 10;
						if (stopRequested)
							break;

						DatagramPacket tp1;
						DatagramPacket tp2;

						boolean sndsucc = true;

						// With natHost1 set, probes go to natHost1 port 44446 and natHost2 port
						// 44447. Otherwise the STUN server and a second NAT server (stunServer2) are used.
						if (SipCore.natHost1.length() > 1)
						{
							natIn = 11;
							tp1 = new DatagramPacket(request1, request1.length, java.net.InetAddress.getByName(SipCore.natHost1), 44446);
							socket.send(tp1);

							natIn = 12;
							if (SipCore.natHost2.length() > 1)
							{
								tp2 = new DatagramPacket(request1, request1.length, java.net.InetAddress.getByName(SipCore.natHost2), 44447);
								socket.send(tp2);
							}

							natIn = 13;
						}
						else
						{
							natIn = 14;
							// Becomes true only if a probe is sent this round; a round with
							// nothing sent ends the loop.
							sndsucc = false;
							String tadr = core.resolveHost(core.stunServer, 0, true);
							if (stopRequested)
								break;
							natIn = 1401;
							if (!core.isIpAddress(tadr))
								tadr = "203.0.113.10";

							natIn = 1402;
							// The first server is probed on port 44446 until the recorded reply
							// source equals stunServer.
							if (!server.equals(core.stunServer))
							{
								natIn = 1408;
								sndsucc = true;
								InetAddress popen = InetAddress.getByName(tadr);
								natIn = 1409;
								if(popen == null)
									natIn = 1423;
								tp2 = new DatagramPacket(request1, request1.length, popen, 44446);
								socket.send(tp2);
							}

							natIn = 1403;
							// stunServer2 overrides the default second hostname, and a result that
							// is not an IP falls back to a fixed address.
							String tadr2 = core.resolveHost(SipCore.stunServer2.length() > 0 ? SipCore.stunServer2 : "natserver.example", 0, true);
							if (stopRequested)
								break;
							natIn = 1404;
							if (!core.isIpAddress(tadr2))
								tadr2 = "203.0.113.11";

							natIn = 1405;
							// The second server gets port 44447 until it has answered. After that,
							// rounds past the second probe the first server's address on 44447,
							// unless the recorded server is the fixed fallback.
							if (!server.equals(tadr2))
							{
								sndsucc = true;
								natIn = 1406;
								InetAddress popen = InetAddress.getByName(tadr2);
								natIn = 1410;
								if(popen == null)
									natIn = 1421;
								tp2 = new DatagramPacket(request1, request1.length, popen, 44447);
								socket.send(tp2);
							}
							else if (attempt > 1 && !server.equals("203.0.113.10"))
							{
								sndsucc = true;
								natIn = 1407;
								InetAddress popen = InetAddress.getByName(tadr);
								natIn = 1411;
								if(popen == null)
									natIn = 1422;
								tp2 = new DatagramPacket(request1, request1.length, popen, 44447);
								socket.send(tp2);
							}

							natIn = 15;
							if (!sndsucc)
								break;
						}
						if (stopRequested)
							break;

						natIn = 16;
						packet = null;
						try
						{
							packet = new DatagramPacket(rxbuf, 1600);
							socket.receive(packet);
						}
						catch (Throwable ex)
						{
						}
						// core.closing ends the loop as well as stopRequested.
						if (stopRequested || core.closing)
							break;
						if (SipCore.now() - startTime > 10000)
							break;

						if (packet != null)
						{
							natIn = 17;
							// Only replies of 1 to 1550 bytes refresh lastRecvTime and reset
							// recvIdle.
							if (packet.getLength() > 0 && packet.getLength() <= 1550)
							{
								core.lastRecvTime = SipCore.now();
								core.recvIdle = 0;
							}
							// A timed-out receive leaves the packet length at 1600, so it fails
							// this check and the round retries. A zero-length reply sleeps 1 ms
							// and gives up once 5 s have passed.
							if (packet.getLength() <= 1550)
							{
								if (packet.getLength() <= 0)
								{
									if (SipCore.now() - startTime > 5000)
										break;
									SipCore.sleepMs(1);
								}
								else
								{
									natIn = 18;
									connected = true;
									addr = core.addressString(packet.getAddress());
									port = packet.getPort();
									String text = SipCore.bytesToString(packet.getData(), 0, packet.getLength());

									int pos;
									natIn = 19;
									// Replies carry "... is host:port;" and an optional ";k1=
									// ...;k2=" part. A reply without ':' and a ';' after it is
									// skipped.
									if ((pos = text.indexOf(" is ")) > 0)
									{
										natIn = 20;
										addr2 = text.substring(pos + 4);
										if (addr2.indexOf(':') < 0 || addr2.indexOf(';') <= addr2.indexOf(':')) continue;
										String host = addr2.substring(0, addr2.indexOf(':'));
										String tport = addr2.substring(addr2.indexOf(':') + 1, addr2.indexOf(';'));
										natIn = 21;
										// An optional tag between ";k1= " and ";k2=" decrypts to
										// "year-week". It is stored only for years 2021-2069 and
										// weeks 0-13, with stunExpire set randomInt(5, 186)
										// seconds ahead. Any parse or decrypt error is ignored.
										if ((pos = addr2.indexOf(";k1= ")) > 0)
										{
											try
											{
												String enc = addr2.substring(pos + 5, addr2.indexOf(";k2="));
												String dec = core.decryptNat(enc, SipCore.natKey);
												int year = SipCore.parseInt(dec.substring(0, dec.indexOf('-')), 0);
												int week = SipCore.parseInt(dec.substring(dec.indexOf('-') + 1), 99);
												if (year > 2020 && year < 2070 && week >= 0 && week < 14)
												{
													core.stunYear = year;
													core.stunWeek = week;
													core.stunExpire = SipCore.now() + 1000 * core.randomInt(5, 186);
												}
											}
											catch (Throwable ex)
											{
											}
										}
										natIn = 22;
										String tadr = core.resolveHost(host, 10, false);
										port2 = SipCore.parseInt(tport, 0);
										natIn = 23;
										// Only a positive port with a public, non-local IP literal
										// is accepted; otherwise the reply is dropped and server
										// and mapped stay unchanged.
										if (port2 > 0 && tadr.length() > 3 && core.isIpAddress(tadr) && !core.isPrivateIp(tadr) && !core.isLocalIp(tadr))
										{
											natIn = 24;
											// Every accepted reply overwrites publicAddress and
											// publicPort before the natType checks run.
											core.publicAddress = tadr;
											core.publicPort = port2;
											core.noteAddress(tadr);
											if (core.logLevel >= 6)
												logNat(6, "EVENT,stun answer received for local: " + core.formatAddr(core.getLocalAddress(true, false, 0), firstPort) + " as extern: " + core.formatAddr(tadr, port2) + " from server: " + core.formatAddr(addr, port));
											else if (core.logLevel >= 5)
												logNat(5, "EVENT,stun answer received for local: " + core.formatAddr(core.getLocalAddress(true, false, 0), firstPort) + " as extern: " + core.formatAddr(tadr, port2) + " from server port: " + SipCore.toText(port));

											natIn = 25;
											// Detailed matching runs for natType 2 or 4 and above,
											// or for 1 or 3 when the mapped port equals the local
											// port. Otherwise a changed port sets natMatch to 0
											// and ends probing, and natType 0 or below with an
											// unchanged port just ends probing.
											if (SipCore.natType > 0 && (SipCore.natType == 2 || SipCore.natType >= 4 || port2 == firstPort))
											{
												natIn = 26;
												// The reply repeats the known public IP and port, so
												// natMatch is raised according to natType and
												// probing continues. A value of 2 needs an earlier
												// reply from a different server with the same
												// mapping, except for natType 3 with an unchanged
												// port.
												if (port2 == core.publicPortSeen && tadr.equalsIgnoreCase(core.publicIp))
												{
													if (port2 == firstPort && server.length() > 0 && !server.equals(addr) && mapped.equals(core.formatAddr(tadr, port2)))
														core.natMatch = 2;
													else if (SipCore.natType == 2 && server.length() > 0 && !server.equals(addr) && mapped.equals(core.formatAddr(tadr, port2)))
														core.natMatch = 2;
													else if (SipCore.natType == 3 && port2 == firstPort)
														core.natMatch = 2;
													else if (SipCore.natType >= 4)
														core.natMatch = 1;
													if (core.logLevel >= 3)
														logNat(3, "EVENT,stun addr is same as already changed addr: " + core.formatAddr(core.publicIp, core.publicPortSeen) + " match: " + SipCore.toText(core.natMatch));
												}
												else if (SipCore.natType >= 3 || (server.length() > 0 && !server.equals(addr) && mapped.equals(core.formatAddr(tadr, port2))))
												{
													natIn = 27;
													if (core.publicIp.length() < 3)
													{
														core.publicAddr2 = tadr;
														core.publicIp = tadr;
													}
													if (core.publicPortSeen < 3 && (SipCore.natType == 2 || SipCore.natType >= 4 || firstPort == core.stunPortA))
													{
														core.publicPortAlt = port2;
														core.publicPortSeen = port2;
													}
													if (tadr.equalsIgnoreCase(core.publicIp))
													{
														core.natMatch = 1;
														if ((port2 == firstPort || core.publicPortSeen == port2) && server.length() > 0 && !server.equals(addr) && mapped.equals(core.formatAddr(tadr, port2)))
															core.natMatch = 2;
													}
													// Outside random-port mode, stunPortC keeps the port
													// that produced the accepted mapping, which is the
													// seventh rule in the next run's port choice.
													if (!core.useRandomPort)
														core.stunPortC = firstPort;
													natIn = 28;
													core.noteAddress(tadr);
													core.noteAddress(core.formatAddr(tadr, port2));
													if (core.logLevel >= 3)
														logNat(3, "EVENT,udp nat detected public: " + core.formatAddr(tadr, port2) + " match: " + SipCore.toText(core.natMatch) + " private: " + core.formatAddr(core.getLocalAddress(true, false, 0), firstPort) + " public: " + core.formatAddr(core.publicIp, core.publicPortSeen));
													break;
												}
												else if (SipCore.natType >= 4)
												{
													natIn = 29;
													if (core.publicIp.length() < 4)
													{
														core.publicAddr2 = tadr;
														core.publicIp = tadr;
														core.noteAddress(tadr);
													}
													if (SipCore.natType >= 5)
													{
														if (core.publicPortSeen < 4)
														{
															core.publicPortAlt = port2;
															core.publicPortSeen = port2;
														}
													}
													if (tadr.equalsIgnoreCase(core.publicIp))
														core.natMatch = 1;
												}
												else if (mapped.length() > 0 && !mapped.equals(core.formatAddr(tadr, port2)))
												{
													natIn = 30;
													if (core.logLevel >= 3)
														logNat(3, "EVENT,udp nat not stable. local: " + core.formatAddr(core.getLocalAddress(true, false, 0), firstPort) + " public: " + core.formatAddr(tadr, port2) + " oldchanged: " + core.formatAddr(core.publicIp, core.publicPortSeen));
													core.natMatch = 0;
													if (SipCore.stunMode == 1)
														SipCore.stunMode = 0;
													break;
												}
											}
											else
											{
												if (port2 != firstPort)
												{
													if (core.logLevel >= 3)
														logNat(3, "EVENT,udp nat not simmetric. local: " + core.formatAddr(core.getLocalAddress(true, false, 0), firstPort) + " public: " + core.formatAddr(tadr, port2) + " oldchanged: " + core.formatAddr(core.publicIp, core.publicPortSeen));
													core.natMatch = 0;
													if (SipCore.stunMode == 1)
														SipCore.stunMode = 0;
													break;
												}
												else
												{
													if (core.logLevel >= 3)
														logNat(3, "EVENT,udp nat skip stun detect");
													break;
												}
											}
											natIn = 31;
											// This reply's source and mapping are remembered so
											// the next reply can confirm them, and so the server
											// that already answered is not probed on its usual
											// port again.
											server = addr;
											mapped = core.formatAddr(tadr, port2);
											if (core.logLevel >= 3)
												logNat(3, "EVENT,udp nat from first server " + mapped);
										}
									}
								}
							}
						}
					}

					// Normal end of probing: natStep becomes 2 whether or not any reply was
					// accepted.
					core.natStep = 2;
					core.bindPort = -12;
				}
				catch (final Throwable ex)
				{
					if (core != null)
						core.logError(2, "udp nat in (" + SipCore.toText(natIn) + ") ", ex);
					// A message containing "cess deni" flags accessDenied unless a stop was
					// requested.
					if (!stopRequested && core != null && ex.getMessage() != null && ex.getMessage().indexOf("cess deni") > 0)
						core.accessDenied = true;
				}

				// Closes the probe socket on both the normal path and the exception path.
				if (socket != null)
				{
					socket.close();
					socket = null;
				}

			}
			catch (final Throwable ex)
			{
				if (core != null)
					core.logError(2, "udp nat ex ", ex);
			}


			// natDone is set only when no non-empty reply arrived.
			if (!connected && core != null)
			{
				try
				{
					core.natDone = true;
					core.bindPort = -12;
				}
				catch (Throwable ex)
				{
				}
			}
			}

			if (core != null)
			{
				// natCheckTime goes from the start timestamp to 1, and natPending is cleared.
				core.natCheckTime = 1;
				core.natPending = null;
			}
		}
		catch (Throwable ex) {}
	}

	//--------------------------------------------------------------------------------------------------------
	final void logNat(int level, String msg)
	{
		if (core != null)
		{

			// Levels 1 and below always pass, and higher levels pass only up to maxLogLevel.
			// Callers have already checked core.logLevel.
			if (level <= 1 || level <= core.maxLogLevel)
			{
				final String logtxt = msg + " [stun natcheck]";
				core.log(level, logtxt, false);
			}
		}
	}
	//**********************************************************************************************************
}
