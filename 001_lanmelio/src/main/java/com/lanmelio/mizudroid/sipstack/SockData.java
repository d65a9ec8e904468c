/*
 * Packages one outgoing datagram: destination, a private copy of the payload, and the session and
 * RTP flag it belongs to. In tunnel modes (4 or 5, or 3 with extras) with encV2 off, the
 * constructor wraps the payload between two header blocks. Each block holds either six key-derived
 * bytes or a fixed four-byte marker, chosen by SipCore.encKeyMode. An RTP marker byte is added
 * when requested, and payloads over four bytes are encrypted. Otherwise the bytes are copied
 * unchanged. getTransport prefers the transport taken from the session and falls back to the
 * stack's mode.
 */
package com.lanmelio.mizudroid.sipstack;

public final class SockData {

	String host="";
	int port=0;
	byte[] buffer=null; //local copy of the data to send
	int length=0;
	SipCore stack = null; //for encryption
    CallSession session=null;
	boolean rtp=false;
    int transport=-1;

    final String describe(){
    	try {
			return "SockData: addr: "+stack.formatAddress(host, port)+" len: "+SipCore.formatInt(length)+" len: "+SipCore.formatInt(length)+" trans: "+SipCore.formatInt(transport)+" rtp: "+SipCore.formatBool(rtp);
		} catch (Throwable t) {}
		return "SockData: unknown";
    }

    public SockData() {
	}

	public SockData(SipCore s, String h, int p, byte[] b, int l, CallSession session,boolean rtp) {
		length=0;
		port=0;

		// A non-positive length or port leaves the object empty, with length 0 and a null buffer.
		if(l>0 && p>0) {

			if(h != null && h.length()>1 && h.charAt(0)=='[') h=s.trimBrackets(h,"[","]"); //strip ipv6 brackets

			host=h;
			port=p;
			stack=s;
	     	// The 30 spare bytes hold two blocks of up to six bytes, the RTP marker and the
	     	// trailing zero.
	     	buffer=new byte[l+30]; //room for the tunnel prefix and suffix
			if(stack.encV2) stack.logMessage(5,"WARNING,using SockData while encv2",false);
			if(!stack.encV2 && (stack.mode==4 || stack.mode==5 || (stack.mode==3 && stack.extraCount>0))) { //add tunnel magics
				int ind=0;
				if(SipCore.encKeyMode>0){
					buffer[ind+0]=stack.keyByte;
					// Each block carries a random byte in 1..126 and that byte XORed with four key
					// bytes, so the block differs from packet to packet.
					buffer[ind+1]=(byte)stack.randomInRange(1,126);
					buffer[ind+2]=(byte)(buffer[ind+1]^stack.keyByte2);
					buffer[ind+3]=(byte)(buffer[ind+1]^stack.keyByte3);

					buffer[ind+4]=(byte)(buffer[ind+1]^stack.keyByte4);
					buffer[ind+5]=(byte)(buffer[ind+1]^stack.keyByte5);

					ind+=+6;
				}
				else{
					buffer[ind]=0x44;
					buffer[ind+1]=0x61;
					buffer[ind+2]=0x36;
					buffer[ind+3]=0x41;
					ind+=4;
				}
				if(rtp) {
					buffer[ind]=0x67; //rtp marker
					ind++; //add one byte
				}

				int olen;
				if (l>4) {
					olen=stack.encryptInto(buffer, ind, b, l, false);
				}
				else {
					System.arraycopy(b, 0, buffer, ind, l);
					olen=l;
				}
				ind+=olen;
				if(SipCore.encKeyMode>0){
					buffer[ind+0]=stack.keyByte;
					buffer[ind+1]=(byte)stack.randomInRange(1,126);
					buffer[ind+2]=(byte)(buffer[ind+1]^stack.keyByte2);
					buffer[ind+3]=(byte)(buffer[ind+1]^stack.keyByte3);
					buffer[ind+4]=(byte)(buffer[ind+1]^stack.keyByte4);
					buffer[ind+5]=(byte)(buffer[ind+1]^stack.keyByte5);
					ind+=+6;
				}
				else{
					buffer[ind+0]=0x44;
					buffer[ind+1]=0x61;
					buffer[ind+2]=0x36;
					buffer[ind+3]=0x41;
					ind+=4;
				}
				length=ind;
				buffer[length]=0;  //terminating zero byte
			}
			else {
				System.arraycopy(b, 0, buffer, 0, l);
				length=l;
			}
			this.session=session;
			this.rtp=rtp;
			if(session!=null) transport=session.getState();
		}
	}

	public final int getTransport() {
		if(transport>=0) return transport;
		if(stack!=null) return stack.mode;
		return -1;
	}

}
