/*
 * Tracks one tunnel client: its address, up to six channels, traffic counters and activity
 * timestamps. The constructor stamps createdAt and may lengthen the idle timeout. isActive,
 * isPending and isStalled compare those timestamps with the current time to judge liveness.
 * destroy sets closing first, so those checks return false while the channels are stopped and
 * dropped.
 */
package com.lanmelio.mizudroid.sipstack;

public final class PortMap {

	/** for debug */
	public String clientName="";
	public int clientId=0;

   //per-client channels
   UdpChannel tcpChannel;
   UdpChannel udpChannel;
   UdpChannel rtpChannel;
   UdpChannel rtcpChannel;
   UdpChannel sipChannel;
   UdpChannel extraChannel;
   public String clientAddress="";
   public int clientPort=0;

   //statistics
   public int sendCount=0;
   public int recvCount=0;
   public int errorCount=0;

   long firstSeen=0;
   long lastSend=0;
   long lastRecv=0;

   public long lastActivity=0;
   public long lastPing=0;
   public long lastRequest=0;
   public long lastResponse=0;
   public long lastData=0;

   public long createdAt=0;   // the time when PortMap was created
   SipCore stack=null;
   /**
    * The default idle window is 130 s. The constructor raises it to the stack's base timeout plus
    * 10000 ms when that is larger, so a base of 150000 gives 160000.
    */
   long timeout=130000; //idle timeout in ms
   boolean destroyed=false;
   boolean closing=false;   //set when destroy() starts

   public long bytesSent=0;
   public long bytesRecv=0;

   CallSession session=null;

   public PortMap(SipCore s){
       createdAt=SipCore.nowMillis();
       stack=s;
       if(stack.getBaseTimeout()+10000>timeout) timeout=stack.getBaseTimeout()+10000;
   }


    /** return a descriptive text of this portmap */
    final String describe() {
    	return "client: "+stack.formatAddress(clientAddress,clientPort)+" "+clientName+" "+SipCore.formatDuration((SipCore.nowMillis()-lastActivity)/1000);
    }

	/** check if the portMap client is active */
	final boolean isActive() {
		if(closing) return false;
		if(destroyed) return false;
		// One recent timestamp is enough to keep the client active. A zero value means the
		// timestamp was never set and is skipped. createdAt gives a new map a full timeout of
		// grace.
		if(lastActivity!=0 && SipCore.nowMillis()-lastActivity<timeout) return true;
		if(lastPing!=0 && SipCore.nowMillis()-lastPing<timeout) return true;
		if(lastData!=0 && SipCore.nowMillis()-lastData<timeout) return true;
		if(createdAt!=0 && SipCore.nowMillis()-createdAt<timeout) return true;
		return false;
	}

	/**
	 * A request is pending while no newer response exists. It stays pending for 120 s after the
	 * request, or while data came within 120 s or a ping within 60 s. Once answered, only data
	 * newer than the response and under 5 s old keeps it pending.
	 */
	final boolean isPending() {
		if(lastRequest==0) return false;
		if(closing) return false;
		if(lastResponse==0 || lastResponse<lastRequest) {
		    if(SipCore.nowMillis()-lastRequest<120000) {
		    	 return true;
		    }
		    if(lastData!=0 && SipCore.nowMillis()-lastData<120000) return true;
		    if(lastPing!=0 && SipCore.nowMillis()-lastPing<60000) return true;
		}
		else {
			if(lastData!=0 && lastData>lastResponse && SipCore.nowMillis()-lastData<5000) return true;
		}
	    return false;

	}

	/** pending with a tcp channel and data within the last 5 seconds */
	final boolean isStalled() {
		if(tcpChannel==null) return false;
		if(!isPending()) return false;
		if(lastData!=0 && SipCore.nowMillis()-lastData<5000) return true;
		return false;
	}
	
	final void destroy() {
		try {
			// Set before any channel is stopped, so isActive and isPending already report false
			// during teardown.
			closing=true;

			if(tcpChannel!=null) tcpChannel.stopChannel();
			if(udpChannel!=null) udpChannel.stopChannel();
			if(rtpChannel!=null) rtpChannel.stopChannel();
			if(rtcpChannel!=null) rtcpChannel.stopChannel();
			if(sipChannel!=null) sipChannel.stopChannel();
			if(extraChannel!=null) extraChannel.stopChannel();

			tcpChannel=null;
			udpChannel=null;
			rtpChannel=null;
			rtcpChannel=null;
			sipChannel=null;
			extraChannel=null;

		} catch (Throwable t) { stack.logError(3,"portmap.Destroy",t); }
	}




}
