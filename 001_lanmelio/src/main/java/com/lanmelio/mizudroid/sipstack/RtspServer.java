/*
 * Answers RTSP requests that arrive as UDP datagrams. receivePacket turns the bytes into a string,
 * and processRequest calls parseParams to fill the shared fields method, cseqHeader, sessionId and
 * clientPort. It then builds a status reply for that method and sends it through transport. These
 * fields persist between requests, so a session id created by SETUP is echoed by PLAY and later
 * requests. Parsing also writes rtspClientPort on the shared SipCore.
 */
package com.lanmelio.mizudroid.sipstack;

public final class RtspServer {
/**
 * Holds the channel of the latest packet. When that channel carries an endpoint, it replaces the
 * one given to the constructor.
 */
UdpChannel connection = null;
CallSession endpoint = null;


RtspServer2 transport = null;

SipCore server = null;

int status = 0;
String method = "";
/**
 * Never cleared, so a request without a CSeq header reuses the previous request's value.
 */
String cseqHeader = "";

int count = 0;
int clientPort = 0;
String clientPortString = "";
String sessionId = "";


public RtspServer(SipCore ser,CallSession ep)
{
    server = ser;
    endpoint = ep;
}



/**
 * Logs the reply and returns the transport's result. A missing transport or any thrown error is
 * logged and yields false.
 */
private boolean send(String aAnswer)
{
try {

    server.log(5, "EVENT,rtsp send: " + aAnswer,false);

    boolean ret2 = transport.send(aAnswer);

    if (ret2 == false) return false;
    return true;
  
} catch (Throwable err) {
server.logException(4, "(RTSPServer) send", err);
}

return false;
}


/**
 * receivePacket
 *
 * @param c UdpChannel
 * @param aURDP byte[]
 * @param thelen int
 * @return boolean
 */
final boolean receivePacket(UdpChannel c, byte[]aURDP,int thelen) {
   // Empty or negative lengths are rejected before the channel is used.
   if (thelen <= 0) return false;
   connection = c;
   if (connection.endpoint!=null) endpoint = connection.endpoint;
   
   
   if (connection == null) {
       return false;
   }
   
   return processRequest(SipCore.bytesToString(aURDP,0,thelen));
}


//RTSP-methods: OPTIONS, DO SCRIBE(only for inbound calls, DESCRIBE reply contains SDP) SETUP(RTP parameters) PLAY PAUSE TEARDOWN GET_PARAMETER ANNOUNCE RECORD REDIRECT(for inbound RTSP calls), SET_PARAMETER

private boolean parseParams(String aReq) {
try {

    // Reset first, so a request that matches no method falls through to the generic reply branch.
    method = "";
    if (aReq == null || aReq.length() <= 0) return false;
    // Matching uses a lowercased copy, but values are cut from the original text, so their case is
    // kept.
    String req_lc = aReq.toLowerCase(SipCore.defaultLocale);

    if (req_lc.indexOf("options ")==0) {//OPTIONS rtsp://192.168.89.1:9554 RTSP/1.0\r\n...
      method = "options";
    }
    else if (req_lc.indexOf("describe ")==0) {//DESCRIBE rtsp://192.168.89.1:9554/device/SoundLevel RTSP/1.0\r\n...
      method = "describe";
    }
    else if (req_lc.indexOf("setup ")==0) { //SETUP rtsp://192.168.89.1:9554/device/SoundLevel RTSP/1.0\r\n...
      method = "setup";
    }
    else if (req_lc.indexOf("play ")==0) {//PLAY rtsp://192.168.89.1:9554/ RTSP/1.0\r\n...
      method = "play";
    }
    else if (req_lc.indexOf("get_parameter ")==0) {
      method = "get_parameter";
    }
    else if (req_lc.indexOf("set_parameter ")==0) {
      method = "set_parameter";
    }
    else if (req_lc.indexOf("teardown ")==0) {
      method = "teardown";
    }
    else if (req_lc.indexOf("redirect ")==0) {
      method = "redirect";
    }
    else if (req_lc.indexOf("pause ")==0) {
      method = "pause";
    }
    else if (req_lc.indexOf("record ")==0) {
      method = "record";
    }
    else if (req_lc.indexOf("announce ")==0) {
      method = "announce";
    }
    else if (req_lc.indexOf("rtsp")==0) {//answer
      method = "answer";
    }              

 

  //CSeq: 3\r\n
    if (req_lc.indexOf("\ncseq:")>0) {
	    cseqHeader = "CSeq: "+server.getBetween(aReq,"\ncseq:","\r",false).trim();
    }

    //Session: 5873593\r\n  //response only?
     if (sessionId.length()<=0 && req_lc.indexOf("\nsession:")>0) {
	  sessionId = server.getBetween(aReq,"\nsession:","\r",false).trim();	
     }

  //Transport: RTP/AVP;unicast;client_port=4588-4589\r\n
    if (req_lc.indexOf("\ntransport:")>0 && req_lc.indexOf("client_port=")>0) {
      clientPortString = server.getBetween(aReq, "client_port=", "\r",false).trim();
      clientPortString = server.substringBefore(clientPortString,";",true);
      clientPort = SipCore.parseInt(server.substringBefore(clientPortString,"-",true),clientPort);
      // Only a positive port is published to the server, so a failed parse leaves the earlier
      // value there.
      if (clientPort>0) server.rtspClientPort = clientPort;
      server.log(5, "EVENT,clientportnum set to "+SipCore.intToString(clientPort),false);
    }

    return true;
} catch (Throwable err) {
server.logException(4, "(RTSPServer) ParseParams", err);
}

return false;
}


/**
 * ProcessReceived
 *
 * @param aReq String
 * @return boolean
 */
final boolean processRequest(String aReq) {

try {

  if (aReq == null || aReq.length() <= 0) return false; //not destroy connection from server side
  
  server.log(5, "EVENT,rtsp rec: " + aReq,false);
     
  // pick an even local RTP port if none is configured
  if (server.rtpServerPort < 6) server.rtpServerPort = server.rtpPort;
  // Values below 6 count as unset. A random pick such as 15021 is bumped to 15022, so RTP uses the
  // even port and the reply's server_port range adds the odd port above it.
  if (server.rtpServerPort < 6) {
    server.rtpServerPort = (int) server.randomInRange(15020,16000);;
    if (server.rtpServerPort % 2 != 0) ++server.rtpServerPort;
  }    
  
  
  String reply = "";

  // The boolean result is ignored. On failure method stays empty and the generic reply is sent.
  parseParams(aReq);
  if (cseqHeader.length()<=0) cseqHeader = "CSeq: 10"; //missing from client request 
  
  
  if (method.equals("options")) {
     reply += "RTSP/1.0 200 OK\r\n";
     reply +=  "Public: DESCRIBE, OPTIONS, SETUP, PLAY, TEARDOWN\r\n";
     reply +=  cseqHeader+"\r\n";
     reply +=  "Server: Sample RTSP 1.0\r\n";
  }
  else if (method.equals("describe")) {
        // When no SDP exists yet, the call layer is asked to start playback. Content-Length is
        // then taken from whatever SDP is present after that call.
        if (server.rtspSdp.length()<=0) {
                server.processCallCommand(endpoint, 2, "", "play_rtsp");
          }
     
     reply +=  "RTSP/1.0 200 OK\r\n";
     reply +=  "Content-Type: application/sdp\r\n";
     reply +=  "Cache-Control: no-cache\r\n";
     reply +=  "Content-Base: "+server.db.getUrl()+"/\r\n";
     reply +=  cseqHeader+"\r\n";
     reply +=  "Server: Sample RTSP 1.0\r\n";
     reply +=  "Content-Length: "+SipCore.intToString(server.rtspSdp.length())+"\r\n";
     reply +=  "\r\n"+server.rtspSdp;
   }
  else if (method.equals("setup")) {

        
     // Every SETUP makes a fresh "s"-prefixed id from the tick count and a random number,
     // replacing any earlier id.
     sessionId = "s"+SipCore.numberToString(server.getTickCount())+"h"+SipCore.numberToString(SipCore.randomNumber()); 
        

    // Only TCP-only transport is refused with 461. A request that also offers UDP is accepted.
    if (aReq.indexOf("RTP/AVP/TCP")>=0 && aReq.indexOf("RTP/AVP/UDP")<0) {
       reply +=  "RTSP/1.0 461 Unsupported Transport\r\n";  
       reply +=  cseqHeader+"\r\n";
       reply +=  "Session: "+sessionId+"\r\n"; 
       reply +=  "Server: Sample RTSP 1.0\r\n";
    }
    else {
    reply +=  "RTSP/1.0 200 OK\r\n";
    // Echoes the client's port text unchanged, for example
    // "client_port=4588-4589;server_port=15022-15023".
    reply +=  "Transport: RTP/AVP/UDP;unicast;mode=play;client_port="+clientPortString+";server_port="+SipCore.intToString(server.rtpServerPort)+"-"+SipCore.intToString(server.rtpServerPort+1)+";source="+server.getLocalIp()+"\r\n"; //server needs to send UDP packets TO this port
    reply +=  "Cache-Control: no-cache\r\n";
    reply +=  cseqHeader+"\r\n";
    reply +=  "Session: "+sessionId+"\r\n";
    reply +=  "Server: Sample RTSP 1.0\r\n";

    }
  }
  else if (method.equals("play")) {
    // A PLAY with no prior SETUP gets an "f"-prefixed id so the reply still carries a Session
    // header.
    if (sessionId.length()<=0) 
        sessionId = "f"+SipCore.numberToString(server.getTickCount())+"h"+SipCore.numberToString(SipCore.randomNumber());      
    
    reply +=  "RTSP/1.0 200 OK\r\n";
    reply +=  "RTP-Info: url="+server.db.getUrl()+"/streamid=0;seq=0\r\n";
    reply +=  cseqHeader+"\r\n";
    reply +=  "Session: "+sessionId+"\r\n";
    reply +=  "Server: Sample RTSP 1.0\r\n";
    
  }
  else if (method.equals("answer")) {
    
    // Responses from the peer get no reply and count as handled.
    return true; //do nothing
  }
  else {//other methods - generic reply
	  // Covers teardown, pause, record, parameter requests and unrecognised text alike.
	  reply +=  "RTSP/1.0 200 OK\r\n";
	  reply +=  cseqHeader+"\r\n";
	  if (sessionId.length()>0) reply +=  "Session: "+sessionId+"\r\n";
      reply +=  "Server: Sample RTSP 1.0\r\n";
  }


	  // The added CRLF ends the header block. A failed send makes the request report false.
	  if (!send(reply+"\r\n")) {
		  return false;
	  }
	  

   return true;

} catch (Throwable err) {
server.logException(4, "(RTSPServer) ProcessReceived", err);
}

return false;
}



}
