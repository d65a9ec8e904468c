/*
 * Serves a line-based text protocol on a local TCP port, one client at a time. startListening
 * binds the first free port and starts the thread. run accepts a client, gathers lines into a
 * request until a blank line, and hands it to a lazily created RtspServer that gets this object as
 * its connection plus the current handler. closeAll releases the streams and sockets and zeroes
 * port, and a zero port ends the accept loop.
 */
package com.lanmelio.mizudroid.sipstack;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

public final class SimpleTcpServer extends Thread {
   public SipEngine core = null;
   public SipEndpoint handler = null;
   public ServerSocket serverSocket = null;
   public Socket socket = null;
   public PrintWriter writer = null;
   public BufferedReader reader = null;
   public RtspServer session = null;
   public int port = 0;
   public volatile boolean stopped = false;

   public SimpleTcpServer(SipEngine core) {
      this.core = core;
      this.handler = null;
   }

   public final int startListening(int basePort) {
      try {
         // 0 stays the result when no candidate port binds.
         this.port = 0;

         // Find an available port starting from basePort
         for (int p = basePort; p < basePort + 60; p += 2) {
            try {
               this.serverSocket = new ServerSocket(p);
               this.port = p;
               this.core.logEvent(5, "EVENT,simpletcp listen on " + Integer.toString(this.port), false);
               break;
            } catch (Throwable thr) {
               this.core.logError(4, "(SimpleTCP) listen", thr);
            }
         }

         // Start the listener thread
         this.stopped = false;
         // The thread starts even when no port bound; run then sees port 0 and closes at once. A
         // second call fails inside Thread.start, so it logs, closes and returns 0.
         this.start();
         return this.port;
      } catch (Throwable thr) {
         this.core.logError(4, "(SimpleTCP) init", thr);
         this.closeAll();
         return 0;
      }
   }

   public final void closeAll() {
      this.core.logEvent(5, "EVENT,simpletcp close", false);

      // Each stream and socket is closed in its own try so one failure does not skip the rest.
      try {
         if (this.writer != null) {
            try {
               this.writer.close();
            } catch (Throwable ignored) {
            }
         }

         if (this.reader != null) {
            try {
               this.reader.close();
            } catch (Throwable ignored) {
            }
         }

         if (this.socket != null) {
            try {
               this.socket.close();
            } catch (Throwable ignored) {
            }
         }

         if (this.serverSocket != null) {
            this.serverSocket.close();
         }
      } catch (Throwable ignored) {
      }

      try {
         this.writer = null;
         this.reader = null;
         this.socket = null;
         this.serverSocket = null;
         // With port at 0, the run loop exits on its next pass: accept on the closed server socket
         // throws, and the loop then sees port below 1.
         this.port = 0;
      } catch (Throwable ignored) {
      }

   }

   @Override
   public final void run() {
      try {
         if (this.stopped) {
            return;
         }

         this.core.beginTask("SimpleTCP");
         this.core.beginSubTask("tcp333");

         while(!this.stopped) {
            try {
               if (this.port < 1) {
                  break;
               }

               // Only one client is served at a time: the previous connection is closed before the
               // next accept.
               if (this.socket != null) {
                  try {
                     this.socket.close();
                  } catch (Throwable ignored) {
                  }
               }

               this.socket = this.serverSocket.accept();
               if (this.socket != null) {
                  this.writer = new PrintWriter(this.socket.getOutputStream(), true);
                  this.reader = new BufferedReader(new InputStreamReader(this.socket.getInputStream()));
                  if (this.writer != null) {
                     this.core.logEvent(5, "EVENT,simpletcp client connected from " + this.socket.getRemoteSocketAddress().toString(), false);
                     String req = "";

                     // readLine returns null when the client closes, which ends this connection
                     // and goes back to accept.
                     while(true) {
                        String buff = this.reader.readLine();
                        if (buff == null) {
                           break;
                        }

                        // A blank line ends a request, and blank lines with nothing pending are
                        // ignored. Lines "OPTIONS * RTSP/1.0" and "CSeq: 1" followed by a blank
                        // line are passed as those two lines, each ending in CRLF.
                        if (buff.length() == 0) {
                           // One session is reused across requests and connections; its connection
                           // and handler are refreshed before each request.
                           if (this.session == null) {
                              this.session = new RtspServer(this.core, null);
                           }

                           this.session.connection = this;
                           this.session.handler = this.handler;
                           if (req != null && req.length() >= 1) {
                              this.session.processRequest(req);
                              req = "";
                           }
                        } else {
                           req = req + buff + "\r\n";
                        }

                        // stopped is only seen after a line arrives, so a blocked read delays
                        // stopping until input comes or the socket closes.
                        if (this.stopped) {
                           break;
                        }
                     }

                     continue;
                  }
               }

               SipEngine.sleepMillis(1000L);
            } catch (Throwable thr) {
               // Failures are logged and the loop goes on; it exits once stopped is set or port
               // has dropped below 1.
               this.core.logError(4, "(SimpleTCP) runInner", thr);
            }
         }
      } catch (Throwable thr) {
         try {
            this.core.logError(4, "(SimpleTCP) runExtern", thr);
         } catch (Throwable fatal) {
            SipEngine.logFatal("FATALCATCH: SimpleTCP.runex");
            return;
         }
      }

      try {
         // Every way out of the loop ends by releasing the sockets.
         this.closeAll();
      } catch (Throwable fatal) {
         SipEngine.logFatal("FATALCATCH: SimpleTCP.runex");
      }
   }
}
