/*
 * A single-threaded TCP listener that serves one client at a time, reading text lines and handing
 * accumulated request text to an RtspServer. start binds the first free port in a range
 * and starts the thread. run loops on accept and keeps the client's writer and reader in fields so
 * that send can reply on the current connection. requestStop sets a flag and zeroes port, which
 * both the accept loop and send check. closeSockets runs once run ends.
 */
package com.lanmelio.mizudroid.sipstack;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

public final class RtspServer2 extends Thread {
    SipCore stack;
    CallSession settings;
    ServerSocket serverSocket;
    Socket clientSocket;
    PrintWriter writer;
    BufferedReader reader;
    RtspServer handler;
    /**
     * Bound port, or 0 when not listening; send and the accept loop treat 0 as stopped.
     */
    int port;
    boolean stopRequested;
    int retries;
    int mode = 0;

    public RtspServer2(SipCore parent_stack, CallSession settings) {
        super();
        this.stack = null;
        this.settings = null;
        this.serverSocket = null;
        this.clientSocket = null;
        this.writer = null;
        this.reader = null;
        this.handler = null;
        this.port = 0;
        this.stopRequested = false;
        this.retries = 5;
        this.stack = parent_stack;
        this.settings = settings;
    }

    public final int start(int port) {
        try {
            this.port = 0;
            int p = port;
            // Tries every second port below port+60, i.e. up to 30 attempts; e.g. start(5000)
            // tries 5000, 5002, ... 5058. If none binds, port stays 0, the thread still starts,
            // and run leaves its loop at once.
            while (p < port + 60) {
                try {
                    this.serverSocket = new ServerSocket(p);
                    this.port = p;
                    this.stack.log(5, "EVENT,simpletcp listen on " + SipCore.formatInt(this.port), false);
                    break;
                }
                catch(Throwable ex) {
                    this.stack.logError(4, "(SimpleTCP) listen", ex);
                    p += 2;
                    continue;
                }
            }

            this.stopRequested = false;

            // A Thread can be started only once, so a second start call throws; the catch below
            // then closes the sockets and returns 0.
            this.start();
            return this.port;
        }
        catch(Throwable ex) {
            this.stack.logError(4, "(SimpleTCP) init", ex);
            this.closeSockets();
            return 0;
        }
    }

    public final void requestStop() {
        this.stopRequested = true;
        // With port at 0, send refuses and the accept loop breaks once its current accept returns.
        // A blocked accept is not interrupted here.
        this.port = 0;
    }

    /**
     * Each stream or socket closes in its own try, so a failure in one still lets the rest close;
     * the fields and port are then reset.
     */
    private void closeSockets() {
        this.stack.log(5, "EVENT,simpletcp close", false);

        try {
            if (this.writer != null) {
                try {
                    this.writer.close();
                }
                catch(Throwable ignored) {
                }
            }

            if (this.reader != null) {
                try {
                    this.reader.close();
                }
                catch(Throwable ignored) {
                }
            }

            if (this.clientSocket != null) {
                try {
                    this.clientSocket.close();
                }
                catch(Throwable ignored) {
                }
            }

            if (this.serverSocket != null) {
                try {
                    this.serverSocket.close();
                }
                catch(Throwable ignored) {
                }
            }
        }
        catch(Throwable ignored) {
        }

        try {
            this.writer = null;
            this.reader = null;
            this.clientSocket = null;
            this.serverSocket = null;
            this.port = 0;
        }
        catch(Throwable ignored) {
        }
    }

    public final boolean send(String data) {
        try {
            // Nothing can be sent while not listening or before a client has connected.
            if (this.port <= 0 || this.writer == null) {
                return false;
            }

            this.writer.write(data);
            this.writer.flush();
            return true;
        }
        catch(Throwable ex) {
            this.stack.logError(4, "(SimpleTCP) send", ex);
        }

        return false;
    }

    @Override
    public final void run() {
        try {
            try {
                // Covers a stop requested before the thread got to run.
                if (this.stopRequested) {
                    return;
                }
                this.stack.registerThread("SimpleTCP");
                this.stack.traceThread("tcp333");

                AudioInit.init();

                while (!this.stopRequested) {
                    try {
                        if (this.port <= 0) {
                            break;
                        }

                        if (this.clientSocket != null) {
                            this.writer = null;
                            this.reader = null;
                            try {
                                this.clientSocket.close();
                            }
                            catch(Throwable ignored) {
                            }
                            this.clientSocket = null;
                        }

                        // Blocks until a client connects; the next accept happens only after this
                        // client's stream ends.
                        this.clientSocket = this.serverSocket.accept();
                        if (this.clientSocket == null) {
                            SipCore.sleepMillis(1000);
                        }
                        else {
                            this.writer = new PrintWriter(this.clientSocket.getOutputStream(), true);
                            this.reader = new BufferedReader(new InputStreamReader(this.clientSocket.getInputStream()));
                            if (this.writer == null || this.reader == null) {
                                SipCore.sleepMillis(1000);
                            }
                            else {
                                this.stack.log(5, "EVENT,simpletcp client connected from " + this.clientSocket.getRemoteSocketAddress().toString(), false);
                                String request = "";
                                String line;
                                // readLine strips terminators: each line is appended to request
                                // with its CRLF, and the empty line ends the request.
                                while ((line = this.reader.readLine()) != null) {
                                    if (line.length() == 0) {
                                        if (this.handler == null) {
                                            this.handler = new RtspServer(this.stack, null);
                                        }

                                        RtspServer handler = this.handler;
                                        // One handler is reused across clients; transport and peer
                                        // are reassigned before each request so it answers through
                                        // this server and uses its CallSession.
                                        handler.transport = this;
                                        handler.endpoint = handler.transport.settings;
                                        if (handler.transport != null && request != null && request.length() > 0) {
                                            handler.processRequest(request);
                                        }
                                        request = "";
                                    }
                                    else {
                                        request = request + line + "\r\n";
                                    }

                                    if (this.stopRequested) {
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    catch(Throwable ex) {
                        // An error with one client is logged and the loop goes back to accept.
                        this.stack.logError(4, "(SimpleTCP) runInner", ex);
                    }
                }
            }
            catch(Throwable ex) {
                this.stack.logError(4, "(SimpleTCP) runExtern", ex);
            }

            // Runs whether the loop ended through a stop request or an outer error.
            this.closeSockets();
        }
        catch(Throwable ignored) {
            SipCore.logFatal("FATALCATCH: SimpleTCP.runex");
            return;
        }
    }
}
