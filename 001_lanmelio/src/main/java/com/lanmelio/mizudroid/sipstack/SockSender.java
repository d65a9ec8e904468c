/*
 * Runs a background thread that drains a queue of QueuedPacket objects and sends each through the
 * owning TClientSock to its remote host and port. Producers call enqueue, which appends under the
 * queue lock and wakes the thread. run moves the whole queue into batch in one locked step, then
 * sends outside the lock. batchStart holds the timestamp of the packet in flight, which
 * getLagLevel turns into a 0-3 lag grade. requestStop sets a flag that ends the loop on its next
 * pass, and errors clear both lists and keep looping.
 */
package com.lanmelio.mizudroid.sipstack;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

final class SockSender extends Thread  {

		/**
		 * Producers append here under the list's own lock, and the run loop empties it into batch
		 * on each pass.
		 */
		public List/*<QueuedPacket>*/ queue = null;
		public List/*<QueuedPacket>*/ batch = null;
		boolean running=false;

		boolean stopRequested=false;
		boolean finished=false;


		//helper objects
		TClientSock socketHolder = null;
		SipCore stack=null;
		CallManager settings = null;
		TunnelThread pool = null;

		long lastSendTime=0;
		long batchStart=0;


		public SockSender(TClientSock socketHolder) {
			this.socketHolder=socketHolder;
			stack=this.socketHolder.tunnel;
			settings = stack.callManager;
			pool = stack.tunnelThread;
            queue = Collections.synchronizedList(new LinkedList());
            batch = Collections.synchronizedList(new LinkedList());
		}

		public final void requestStop() {
			// If notifyAll throws, the fallback enqueues a sentinel of type 98222, so a waiting
			// run loop still sees a non-empty queue; the send loop skips that type.
			try { //even if throws exception, still stop the thread
			  stopRequested=true;
			  if(queue != null) {
				  try {
					  queue.notifyAll(); //no more new data
				  } catch (Throwable t) {
					  try {
						  enqueue(new QueuedPacket(null,98222,null,0));
					  } catch (Throwable tt) {}
				  }
			  }
			} catch (Throwable t) {}
		}

		/**
		 * With traceLevel above 3, a send that takes over 900 ms is logged and stamps
		 * lastWarnTime.
		 */
		private boolean sendBytes(int qType,byte[] data, int len) {
			boolean ok = true;
			// ** SEND **
			lastSendTime=SipCore.nowMillis();
			ok = socketHolder.sendData(socketHolder.getRemoteHost(),socketHolder.getRemotePort(),data,len,qType);
			if(stack.traceLevel>3 && (SipCore.nowMillis()-lastSendTime) >900){
				stack.lastWarnTime=SipCore.nowMillis();
				stack.logMessage(4,"WARNING, sock sender send took "+SipCore.formatDuration((SipCore.nowMillis()-lastSendTime)/1000)+" sec for "+SipCore.formatInt(data.length)+" bytes",false);
			}
			lastSendTime=SipCore.nowMillis();
			return ok;
		}

		/**
		 * Returns false only when no queue exists. notifyAll wakes the run loop blocked in
		 * queue.wait.
		 */
		public final boolean enqueue(QueuedPacket qp) {
			if(queue==null) return false;
			synchronized(queue) {
				queue.add(qp);
				queue.notifyAll();
			}
			return true;
		}

		/**
		 * Discards every queued and batched packet and zeroes batchStart, so getLagLevel reads 0.
		 */
		private void resetQueues() {
			try {
				batchStart=0;
				if(!queue.isEmpty()){
					stack.logMessage(5,"EVENT, socksender reset a",false);
					synchronized(queue) {
						queue.clear();
					}
				}
				if(!batch.isEmpty()){
					stack.logMessage(5,"EVENT, socksender reset b",false);
					batch.clear();
				}
				batchStart=0;
			} catch (Throwable t) { stack.logExc(3,"SockSenderReset",t); }
		}

		/**
		 * Grades the in-flight packet's age since batchStart: up to 60 ms gives 0, over 60 ms
		 * gives 1, over 600 ms gives 2 and over 6000 ms gives 3. Idle or a future timestamp gives
		 * 0, and a packet stamped 700 ms ago gives 2.
		 */
		final int getLagLevel() {
			if(batchStart==0 || batchStart>SipCore.nowMillis()) return 0;
			if((SipCore.nowMillis()-batchStart)>60) {
				 if((SipCore.nowMillis()-batchStart)>600) {
					 if((SipCore.nowMillis()-batchStart)>6000) {
						 return 3;
					 }
					 return 2;
				 }
				 return 1;
			}
			return 0;
		}

		//**************************************** Socket Sender Thread ********************************************************
		public final void run()  {
			// Records the last step reached and goes into the exception log to locate a failure.
			int dbg=1;
			try {

				SipCore.nameThread("socksender");
				setName("socksender");


				running=true;
				int linkState=0;

				batchStart = 0; //timestamp of the packet being sent, otherwise is 0


				while(!finished) {
				try {

					// A stop request ends the loop on this pass. With an empty queue it breaks
					// here; otherwise the send block is skipped and the break after the try ends
					// it.
					if(stopRequested) {
						finished=true;
						if(queue.isEmpty()) break;
					}

					dbg=2;
					// trace tunnel link state changes
					if(linkState!=1 && stack.isLinkUp() && (!stack.switching)) {
						linkState=1;
						stack.traceUp("tss1");
					}
					else if(linkState!=3 && stack.switching) {
						linkState=3;
						stack.traceSwitch("tss2");
					}
					else
					if(linkState!=2 && (!stack.isLinkUp()) && (!stack.switching)) {
						linkState=2;
						stack.traceDown("tss3");
					}

					if(!stopRequested) {
					    // ************************ Packet Send from Queue to server *************************
						long waitStart=SipCore.nowMillis();
						synchronized(queue)
						{
							dbg=6;
							// Waits in 2 s steps while the link is inactive and 400 ms steps
							// otherwise, and leaves only once something is queued.
							while(queue.isEmpty()) {
								batchStart=0;
								if (!stopRequested && stack != null && (!stack.linkActive)) {
									queue.wait(2000);
									continue;
								}
								queue.wait(400);
							}
							if(queue.isEmpty()) {
								SipCore.sleepMs(10);
								continue;
							}
							dbg=2501;
						    waitStart=SipCore.nowMillis();
							batch.clear(); //just in case
							// Moves and clears the whole queue under one lock, so the sends below
							// run without holding it and producers can keep adding.
							for(int qi=0;qi<queue.size();qi++) {
								QueuedPacket qp1 = (QueuedPacket)queue.get(qi);
								batch.add(qp1);
							}
							dbg=2502;
						    queue.clear();
						}
						// waitStart was reset after the wait, so this times only the
						// copy-and-clear step.
						if(SipCore.nowMillis()-waitStart>400) {
							stack.lastWarnTime=SipCore.nowMillis();
							if(stack.logLevel>=5) stack.logMessage(5,"WARNING,delayed oop socksender synchronized list get2 "+SipCore.formatDuration(SipCore.nowMillis()-waitStart),false);
						}

						int qSize=batch.size();
						boolean dropRTP=false;
						dbg=2503;
						for(int bi=0;bi<qSize;bi++) {
							dbg=8;
							QueuedPacket qp1 = (QueuedPacket)batch.get(bi);
							dbg=8001;
							if(qp1!=null && qp1.type != 98222) {
								dbg=8002;
								// In a batch of more than 15 packets, the first packet found over
								// 2 s old turns on dropRTP. Every later type-5 packet in this
								// batch is then skipped, while earlier ones were already sent.
								if((!dropRTP) && qSize>15 && (SipCore.nowMillis()-qp1.timestamp)>2000){
									dbg=8019;
									stack.lastWarnTime=SipCore.nowMillis();
									dropRTP=true;
									if(stack.logLevel>=5) stack.logMessage(5,"WARNING,delayed oop for socksender buff item r "+SipCore.formatDuration(SipCore.nowMillis()-qp1.timestamp)+" "+SipCore.formatInt(qSize)+". drop all rtp",false);
								}
								// Exposes this packet's timestamp to getLagLevel while it is being
								// sent.
								batchStart=qp1.timestamp;

								if(!dropRTP || qp1.type!=5) {
									sendBytes(qp1.type,qp1.data, qp1.length);
								}
								qp1.length=0;

								if((SipCore.nowMillis()-qp1.timestamp)>900){
									dbg=8011;
									stack.lastWarnTime=SipCore.nowMillis();
									if(stack.logLevel>=5) stack.logMessage(5,"WARNING,delayed oop for socksender buff item a "+SipCore.formatDuration(SipCore.nowMillis()-qp1.timestamp)+" "+SipCore.formatInt(qSize),false);
								}
							}
							else{
								dbg=9;
								if(stack.logLevel>=4) stack.logMessage(4,"WARNING, socksender buff null",false);
							}
						}
						dbg=8018;
						batch.clear();

						dbg=16;
						continue;
					} //if(!stopRequested)

			    } //try
				catch (Throwable e) {
		        	// After an error the thread pauses 20 ms unless stopping, discards all pending
		        	// packets and carries on with the loop.
		        	stack.logExc(3,"tsocksenderthread "+SipCore.formatInt(dbg),e);
		        	if(!stopRequested) {
		        		SipCore.sleepMs(20); //avoid a busy loop on repeated errors
		        	}
					resetQueues(); //drop pending packets
		        	try { batch.clear(); } catch (Throwable t1) {}
		        	continue;
				}
				break;
              } //while  !finished


			   requestStop(); //ensure, that no one waits for an event to be in queue
			   } catch (Throwable t) { SipCore.logFatal("FATALCATCH: jhf5fdssd56gf"); }
		       // Cleared on every exit, including after the fatal catch.
		       running=false;

		}
		//**************************************** Socket Sender Thread ********************************************************

}
