/*
 * Runs a one-time UDP NAT probe on its own thread. It binds an even local port picked from the
 * engine's port settings, may wait for the UPnP helper, then sends a short probe datagram to one
 * or two servers and reads each text reply for the public ip:port the server saw. Answers from
 * successive servers are compared to set the engine's natMatch and public address fields. State is
 * shared through SipEngine instance and static fields. terminate() from another thread raises
 * stopRequested and closes the socket, which ends a blocked receive.
 */
package com.lanmelio.mizudroid.sipstack;

import android.os.SystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * The engine's natThread field refers to an instance while it runs, and run() clears it when the
 * probe ends.
 */
final public class NatCheckThread extends Thread
{
  /**
   * Engine whose settings drive the probe and whose fields receive every result; most uses check
   * it for null first.
   */
  public SipEngine client = null;

  /**
   * Volatile because terminate() writes it from another thread while the bind and probe loops poll
   * it.
   */
  public volatile boolean stopRequested = false;

  /**
   * Held in a field so terminate() can close it from outside the probe thread.
   */
  public DatagramSocket socket = null;

  public NatCheckThread(SipEngine cl)
  {
    setName("Natcheck");
    client = cl;
  }

  /**
   * natStartTime holds the start time while the probe runs and is set to 1 when it ends. Any
   * Throwable is swallowed, so the thread just ends.
   */
  @Override
  public final void run()
  {
  	try
  	{
    	client.onThreadStart("natcheck");
    	if (client != null) client.natStartTime = SystemClock.elapsedRealtime();

      	detectNat();

      	if (client != null)
      	{
          client.natStartTime = 1;
          client.natThread = null;
        }
  	}
  	catch(Throwable e) {}
  }

  // stops the check and closes the socket
  public final void terminate()
  {
    // The flag is raised before the null check, so a stop requested before the socket is bound
    // still ends the bind loop.
    try
    {
      stopRequested = true;
      
      if (socket==null) return;

      logEvent(5, "EVENT,udp nat terminated");
      
      // Closing the socket makes a pending receive in detectNat throw; that throw is swallowed
      // there, and the stopRequested check after it ends the loop.
      try { socket.close(); } catch(Throwable e) {}
      socket=null;
    }
    catch(Throwable e) {}
  }

  /**
   * Levels 0 and 1 are always logged, and higher levels only when they do not exceed the engine's
   * logLevel.
   */
  public final void logEvent(int msglevel, String msgtext)
  {
    if (client != null && ((msglevel<=1) || (msglevel<=client.logLevel))) client.log(msglevel, msgtext+" [stun natcheck]", false);
  }

  public final void detectNat()
  {
    boolean keepLocalPort = true; // false while no stun answer has arrived yet
    
    try
    {
      socket=null;
      // Progress marker. It is included in the exception log so a failure can be traced to the
      // stage that threw.
      int step = 1;
  
      try
      {
        int portstart = 0;
        int portstartbyf = 0;

        // natState goes to 1 while running, to 3 if no port binds, and to 2 after the probe loop.
        client.natState = 1;
        
        // The first matching source wins and portstartbyf records which one it was. Examples:
        // primaryPort 5060 gives 5060 with byf 2; primaryPort 16100, preferredPort 0 and udpPort
        // 3000 give 3000 with byf 4.
        if (client.useRandomPort)
        {
          portstart = client.randomPort(10000, 20000);
          portstartbyf = 1;
        }
        else if (client.primaryPort>70 && client.primaryPort!=16100)
        {
          portstart = client.primaryPort;
          portstartbyf = 2;
        }
        else if (client.preferredPort>70)
        {
          portstart = client.preferredPort;
          portstartbyf = 3;
        }
        else if (client.udpPort>1024)
        {
          portstart = client.udpPort;
          portstartbyf = 4;
        }
        else if (client.primaryPort>0 && client.primaryPort!=16100)
        {
          portstart = client.primaryPort;
          portstartbyf = 5;
        }
        else if (client.preferredPort>0)
        {
          portstart = client.preferredPort;
          portstartbyf = 6;
        }
        else if (client.lastLocalPort>0)
        {
          portstart = client.lastLocalPort;
          portstartbyf = 7;
        }
        else if (client.publicPort>0)
        {
          portstart = client.publicPort;
          portstartbyf = 8;
        }
        else
        {
          if (client.widePortRange || SipEngine.forceWidePortRange)
          {
            portstart = client.randomPort(10000, 63000);
            portstartbyf = 9;
          }
          else
          {
            portstart = client.randomPort(10000, 20000);
            portstartbyf = 10;
          }
          if (portstart%2!=0) portstart++; //csak paros portot hasznalunk
        }
  
        step = 2;
        if (portstart%2!=0) portstart++; //csak paros portot hasznalunk
        
        // -12 means no port is bound; during the loop the field holds the port being tried.
        client.natBindPort = -12;
        
        int localport = portstart;
        boolean bound = false;
        boolean bindfail = false;
        // Tries up to 15 even ports from portstart upward, for example 5060, 5062 … 5088. A stop
        // request ends the search after the first failure.
        for (int i = portstart; i < portstart+30; i += 2)
        {
          try
          {
            client.natBindPort = i;
            socket = new DatagramSocket(i);
            if (i == portstart) socket.setReuseAddress(true);
            if (client.debugLevel >= 3) logEvent(3, "EVENT,udp nat bind to port "+SipEngine.intToStr(i)+" (byf: "+SipEngine.intToStr(portstartbyf)+")");
            bound = true;
            localport = i;
            break;
          }
          catch (Throwable e)
          {
            if (client.debugLevel >= 3) client.logException(3, "udp nat bind ("+SipEngine.intToStr(i)+"/"+SipEngine.intToStr(portstartbyf)+")",e);
            bindfail = true;
            if (stopRequested) break;
          }
        }

        // The success message is logged only when at least one earlier port in the range failed.
        if (bindfail && bound)
        {
          if (client.debugLevel >= 3) logEvent(3, "EVENT,udp nat bind succ to port "+SipEngine.intToStr(localport)+" (byf: "+SipEngine.intToStr(portstartbyf)+")");
        }

        // No port in the range could be bound, so the method returns at once, leaving natState at
        // 3.
        if (!bound)
        {
          socket = null;
          client.natState = 3;
          client.natBindPort = -12;
          return;
        }
  
        // The bound port becomes the engine's udpPort, so the address the servers report belongs
        // to this port.
        if (localport > 0)
        {
          client.detectedLocalPort = localport;
          client.udpPort = localport;
        }

        // optional upnp through mediaench
        step = 4;
        try
        {
          // UPnP errors are logged with the step and do not stop the probe.
          if (SipEngine.upnpMode>0 && client.isUpnpAllowed())
          {
            step = 5;
            long tuj = SipEngine.tickCount();

            if (client.mediaench==null) client.mediaench = new Mediaench(client, 0, true);

            // Persistent failure counter. Waiting is skipped when it is 4 or more, and
            // mediaenchWait is zeroed at 17 or more. Example: mediaenchWait 3000 gives at most 30
            // waits of 100 ms, which end early once mediaench.state reaches 2.
            int fcount = client.getIntSetting("stat_mediaenchfailcount", 0);
            if (fcount>=17) client.mediaenchWait = 0;
            
            if (client.mediaenchWait>0 && fcount<4)
            {
              step = 6;
              boolean bFirst = true;
              for (int i = 0; i < client.mediaenchWait/100; i++)
              {
                if (SipEngine.tickCount()-tuj > client.mediaenchWait) break;
                if (client.mediaench.state>=2) break;
  
                if (bFirst == true) { bFirst = false; if (client.debugLevel >= 4) logEvent(4, "EVENT,waiting for mediaench to load and init"); }
                
                if (!SipEngine.waitMs(100)) break;
              }
            }

            step = 7;
            // A state of 5 or more counts as success and resets the counter. Otherwise the counter
            // is increased while it is below 7.
            if (client.mediaench.state>=5)
            {
              if (client.debugLevel >= 4) logEvent(4, "EVENT,mediaench upnp ok "+SipEngine.intToStr(client.mediaench.state)+" "+SipEngine.intToStr(-1));
              if (fcount>0) client.setIntSetting("stat_mediaenchfailcount", 0);
            }
            else
            {
              if (client.debugLevel >= 4) logEvent(4, "EVENT,mediaench upnp fail "+SipEngine.intToStr(client.mediaench.state)+" "+SipEngine.intToStr(-1));
              if (fcount<7) client.setIntSetting("stat_mediaenchfailcount", fcount+1);
            }
          }
        }
        catch(Throwable e)
        {
          client.logException(2,"upnp nat inin ("+SipEngine.intToStr(step)+")",e);
        }

        step = 8;
        byte[] sendData = SipEngine.toBytes("GG2");
        byte[] receiveData = new byte[1600];
        long tinit = SipEngine.tickCount();
        // Each receive blocks at most 1.2 s, so one round takes a bounded time even when no answer
        // comes.
        socket.setSoTimeout(1200);
        // Stays false until a non-empty answer arrives; the end of the method uses it to clear
        // natBindPort.
        keepLocalPort = false;
        String prv_srvn = "", prv_brcol = ""; // server and public address of the previous answer

        // WAITTIME bounds the whole exchange from tinit. PKT_WAITTIME bounds how long empty
        // datagrams keep the loop going.
        final int WAITTIME = 10000;
        final int PKT_WAITTIME = 5000;

        // With no stun server set, one is resolved from the server domain, with a fixed address as
        // the fallback.
        if (client.stunServer.length()<1)
        {
          client.stunServer = client.resolveHost("mnt."+client.serverDomain);
    
          if (!client.isValidIp(client.stunServer)) client.stunServer = "203.0.113.10";
        }
        step = 9;
        // At most five send and receive rounds; each round sends first and then waits for one
        // datagram.
        for (int i = 0; i < 5; i++)
        {
          step = 10;
          if (stopRequested) break;
          
          // Configured servers: a host:port value is split once and the port written back to the
          // static field, so later rounds use the plain host. Both servers are probed every round.
          if (SipEngine.natServer1.length()>1)
          {
            step = 11;
            if (client.hasPort(SipEngine.natServer1) == true)
            {
              SipEngine.natServerPort1 = client.getPort(SipEngine.natServer1, SipEngine.natServerPort1);
              SipEngine.natServer1 = client.stripPort(SipEngine.natServer1);
            }
            DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, InetAddress.getByName(SipEngine.natServer1), SipEngine.natServerPort1);
            socket.send(sendPacket);
            step = 12;
            if (SipEngine.natServer2.length()>1)
            {
              if (client.hasPort(SipEngine.natServer2) == true)
              {
                SipEngine.natServerPort2 = client.getPort(SipEngine.natServer2, SipEngine.natServerPort2);
                SipEngine.natServer2 = client.stripPort(SipEngine.natServer2);
              }
              sendPacket = new DatagramPacket(sendData, sendData.length, InetAddress.getByName(SipEngine.natServer2), SipEngine.natServerPort2);                
              socket.send(sendPacket);
              step = 13;
            }
          }
          else
          {
            // Default servers: stunServer on natServerPort1 is probed unless the previous answer
            // came from it. The second server gets natServerPort2, or from round three the first
            // host does.
            step = 14;
            boolean sentstun = false;
            
            String srnat = client.resolveHost(client.stunServer);
            if (stopRequested) break;
            
            step = 1401;
            if (!client.isValidIp(srnat)) srnat = "203.0.113.10";
            step = 1402;
            if (!prv_srvn.equals(client.stunServer))
            {
              step = 1408;
              InetAddress IPAddress = InetAddress.getByName(srnat);
              step = 1409;
              if (IPAddress == null) step = 1423;
              DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, IPAddress, SipEngine.natServerPort1);
              socket.send(sendPacket);
              sentstun = true;
            }
  
            step = 1403;
            String srvn = client.resolveHost("natserver.example");
            if (stopRequested) break;
            step = 1404;
            if (!client.isValidIp(srvn)) srvn = "203.0.113.11";
  
            step = 1405;
            if (!prv_srvn.equals("203.0.113.11"))
            {
              step = 1406;
              InetAddress IPAddress = InetAddress.getByName(srvn);
              step = 1410;
              if (IPAddress == null) step = 1421;
              DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, IPAddress, SipEngine.natServerPort2);
              socket.send(sendPacket);
              sentstun = true;
            }
            else if (i > 1 && !prv_srvn.equals("203.0.113.10"))
            {
              step = 1407;
              InetAddress IPAddress = InetAddress.getByName(srnat);
              step = 1411;
              if (IPAddress == null) step = 1422;
              DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, IPAddress, SipEngine.natServerPort2);
              socket.send(sendPacket);
              sentstun = true;
            }
            step = 15;
            // Neither target was due a probe this round, so probing ends.
            if (!sentstun) break;
          }
  
          if (stopRequested) break;

          step = 16;
          DatagramPacket receivePacket = null;
          try
          {
            DatagramPacket receivePacket1 = new DatagramPacket(receiveData, receiveData.length);
            // A timeout is swallowed here; the packet keeps its initial 1600-byte length.
            try { socket.receive(receivePacket1); } catch(Throwable e2) {}
            receivePacket = receivePacket1;
          }
          catch(Throwable e2) {}
          
          if (stopRequested) break; 
          if (client.stopping) break;
          if (SipEngine.tickCount()-tinit>WAITTIME) break;
  
          if (receivePacket==null) continue;
  
          step = 17;
          if (receivePacket.getLength()>0) { client.lastReceiveTime = SipEngine.tickCount(); client.receiveFailCount = 0; }
          
          // Packets still at the full buffer length are skipped, including rounds whose receive
          // timed out, as described above.
          if (receivePacket.getLength()>1550) continue;
  
          // Empty datagrams keep the loop going until 5 s after tinit.
          if (receivePacket.getLength()<1)
          {
            if (SipEngine.tickCount()-tinit>PKT_WAITTIME) break;
  
            SipEngine.waitMs(1);
            continue;
          }
  
          keepLocalPort = true;
          
          step = 18;
          String s_data = client.addressToString(receivePacket.getAddress());
          int i_port = receivePacket.getPort();
          String udpdata = SipEngine.bytesToString(receivePacket.getData(), 0, receivePacket.getLength());
  
          step = 19;
          // Example: text after " is " of "a.b.c.d:40000;…" gives externip "a.b.c.d" and
          // externport "40000". A ':' must come before the first ';'.
          int ipos = udpdata.indexOf(" is ");
          if (ipos <= 0) continue;

          // answer format: "... is <ip>:<port>;..." optionally followed by ";k1= <coded>;k2="
          step = 20;
          String strray = udpdata.substring(ipos+4);
          int cpos = strray.indexOf(':');
          if (cpos < 0 || strray.indexOf(';') <= cpos) continue;
          String externip = strray.substring(0, strray.indexOf(':'));
          String externport = strray.substring(strray.indexOf(':')+1, strray.indexOf(';'));

          step = 21;
          // Optional coded field that decodes to "year-month". It is accepted only for years 2021
          // to 2069 and months 0 to 13, and then expires after a random 5 to 186 seconds. Parse
          // errors are ignored.
          int k1pos = strray.indexOf(";k1= ");
          if (k1pos > 0)
          {
            try
            {
              String miskod = client.decode(strray.substring(k1pos+5, strray.indexOf(";k2=")));
              int y = SipEngine.strToInt(miskod.substring(0, miskod.indexOf('-')), 0);
              int m = SipEngine.strToInt(miskod.substring(miskod.indexOf('-')+1), 99);
              if (y>2020 && y<2070 && m>=0 && m<14)
              {
                client.serverYear = y;
                client.serverMonth = m;
                client.serverDateExpire = SipEngine.tickCount()+client.randomInt(5, 186)*1000;
              }
            }
            catch (Throwable e2) {}
          }
                    
          step = 22;
          String p_pubip = client.trimAddress(externip, 10);
          int p_pubport = SipEngine.strToInt(externport, 0);
          step = 23;
  
          // Answers with no port or a non-public address are skipped without being kept for
          // comparison.
          if (p_pubport<=0) continue;
          if (p_pubip.length()<=3 || !client.isValidIp(p_pubip) || client.isPrivateIp(p_pubip) || client.isReservedIp(p_pubip)) continue;
                      
          step = 24;
          client.stunPublicIp = p_pubip;
          client.stunPublicPort = p_pubport;
          
          client.setPublicAddress(p_pubip);
          if (client.debugLevel >= 6)
          {
            logEvent(6, "EVENT,stun answer received for local: "+client.formatAddress(client.getLocalIp(), localport)+" as extern: "+client.formatAddress(p_pubip, p_pubport)+" from server: "+client.formatAddress(s_data, i_port));
          }
          else if (client.debugLevel >= 5)
          {
            logEvent(5, "EVENT,stun answer received for local: "+client.formatAddress(client.getLocalIp(), localport)+" as extern: "+client.formatAddress(p_pubip, p_pubport)+" from server port: " + SipEngine.intToStr(i_port));
          }
          
          step = 25;
          // Ends probing after the first answer when natDetectMode is 0 or less, or when mode 1 or
          // 3 sees the public port differ from the local one. In that case natMatch is 0 and
          // natQueryMode 1 drops to 0.
          if (SipEngine.natDetectMode<=0 || (SipEngine.natDetectMode!=2 && SipEngine.natDetectMode<4 && p_pubport!=localport))
          {
            if (p_pubport != localport)
            {
              if (client.debugLevel >= 3) logEvent(3, "EVENT,udp nat not simmetric. local: "+client.formatAddress(client.getLocalIp(), localport)+" public: "+client.formatAddress(p_pubip, p_pubport)+" oldchanged: "+client.formatAddress(client.publicIp, client.publicPort));
              client.natMatch = 0;
              if (SipEngine.natQueryMode==1) SipEngine.natQueryMode=0;
            }
            else if (client.debugLevel >= 3) logEvent(3, "EVENT,udp nat skip stun detect");
            break;
          }

          step = 26;
          // The answer equals the known public address. It is confirmed (2) when an earlier answer
          // from another server gave the same ip:port and either ports match or mode is 2. Mode 3
          // with matching ports also gives 2, and mode 4 or more gives 1. Probing goes on after
          // this.
          if (p_pubport == client.publicPort && p_pubip.equalsIgnoreCase(client.publicIp))
          {
            if ((p_pubport == localport && prv_srvn.length()>0 && (!prv_srvn.equals(s_data) && prv_brcol.equals(client.formatAddress(p_pubip, p_pubport))))
              || (SipEngine.natDetectMode==2 && prv_srvn.length()>0 && (!prv_srvn.equals(s_data) && prv_brcol.equals(client.formatAddress(p_pubip, p_pubport)))))
            {
              client.natMatch = 2;
            }
            else if (SipEngine.natDetectMode==3 && p_pubport == localport)
            {
              client.natMatch = 2;
            }
            else if (SipEngine.natDetectMode>=4)
            {
              client.natMatch = 1;
            }

            if (client.debugLevel >= 3) logEvent(3, "EVENT,stun addr is same as already changed addr: "+client.formatAddress(client.publicIp, client.publicPort)+" match: "+SipEngine.intToStr(client.natMatch));
          }
          else if (SipEngine.natDetectMode>=3 || (prv_srvn.length()>0 && !prv_srvn.equals(s_data) && prv_brcol.equals(client.formatAddress(p_pubip, p_pubport))))
          {
            step = 27;
            if (client.publicIp.length() < 3) client.detectedPublicIp=client.publicIp=p_pubip;
            if (client.publicPort<3 && (SipEngine.natDetectMode==2 || SipEngine.natDetectMode>=4 || localport==client.primaryPort)) client.detectedPublicPort=client.publicPort=p_pubport;

            if (p_pubip.equalsIgnoreCase(client.publicIp))
            {
              client.natMatch = 1;
              if ((p_pubport == localport || client.publicPort==p_pubport) && (prv_srvn.length()>0 && (!prv_srvn.equals(s_data) && prv_brcol.equals(client.formatAddress(p_pubip, p_pubport)))))
              {
                client.natMatch = 2;
              }
            }

            // With random ports the local port is not kept for the next run.
            if (!client.useRandomPort) client.lastLocalPort=localport;
            step = 28;
            client.setPublicAddress(p_pubip);

            client.setPublicAddress(client.formatAddress(p_pubip, p_pubport));
            
            if (client.debugLevel >= 3)
            {
              logEvent(3, "EVENT,udp nat detected public: "+client.formatAddress(p_pubip, p_pubport)+" match: "+SipEngine.intToStr(client.natMatch)+" private: "+client.formatAddress(client.getLocalIp(), localport)+" public: "+client.formatAddress(client.publicIp, client.publicPort));
            }
            break;
          }
          else if (SipEngine.natDetectMode>=4)
          {
            step = 29;
            if (client.publicIp.length() < 4)
            {
              client.detectedPublicIp=client.publicIp=p_pubip;
              client.setPublicAddress(p_pubip);
            }
            if (SipEngine.natDetectMode>=5 && client.publicPort<4) client.detectedPublicPort=client.publicPort=p_pubport;

            if (p_pubip.equalsIgnoreCase(client.publicIp))
            {
              client.natMatch = 1;
            }
          }
          else if (prv_brcol.length()>0 && !prv_brcol.equals(client.formatAddress(p_pubip, p_pubport)))
          {
            step = 30;
            if (client.debugLevel >= 3) logEvent(3, "EVENT,udp nat not stable. local: "+client.formatAddress(client.getLocalIp(), localport)+" public: "+client.formatAddress(p_pubip, p_pubport)+" oldchanged: "+client.formatAddress(client.publicIp, client.publicPort));

            client.natMatch = 0;
            if (SipEngine.natQueryMode==1) SipEngine.natQueryMode=0;
            break;
          }

          // remember this answer to compare with the next server's answer
          step = 31;
          // Example: server A answers X:40000 and the answer is kept. Server B then answers
          // X:40000, which passes the confirmation test in the next round.
          String pubaddr = client.formatAddress(p_pubip, p_pubport);
          if (client.debugLevel >= 3) logEvent(3, "EVENT,udp nat from first server " + pubaddr);
          prv_brcol = pubaddr;
          prv_srvn = s_data;
        }

        // Reached after the loop, whether or not an answer was accepted.
        client.natState = 2;
        client.natBindPort = -12;
      }
      catch (Throwable e)
      {
        if (client != null) client.logException(2, "udp nat in ("+SipEngine.intToStr(step)+") ",e);

        // Sets udpAccessDenied when the exception message contains the given fragment, unless a
        // stop was requested.
        if (!stopRequested && client!=null && e.getMessage()!=null && e.getMessage().indexOf("cess deni")>0)
          client.udpAccessDenied = true;
      }

      // The probe socket is closed here on every path except the early return when no port could
      // be bound.
      try
      {
        if (socket!=null)
        {
          socket.close();
          socket=null;
        }
      }
      catch(Throwable e2)
      {
        if (client!=null) client.logException(2, "udp nat ex ",e2);
      }
    }
    catch (Throwable e)
    {
      if (client != null) client.logException(2, "udp nat ex ",e);
    }
   
    // Without any non-empty answer, natBindPort is reset to -12.
    if (!keepLocalPort && client != null)
    {
      try { client.natBindPort = -12; } catch(Throwable e2) {}
    }
  }
}
