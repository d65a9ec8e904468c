/*
 * Groups one open socket with its input and output streams, the ConfigWorker that owns it, an
 * optional WebSocketHandler session, its ports and remote address, and byte and error counters.
 * The ports stay -1 and the address stays empty until they are set.
 */
package com.lanmelio.mizudroid.sipstack;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public final class SocketConnection
{
    public int id;
    public Socket socket = null;
    public InputStream input;
    public OutputStream output;
    public ConfigWorker owner;
    public WebSocketHandler session = null;
    
    public int localPort = -1;
    public int remotePort = -1;
    public String remoteAddress = "";
    
    public int bytesSent = 0;
    public int bytesReceived = 0;
    
    public int errorCount = 0;
    
    public SocketConnection(int id, ConfigWorker owner, Socket socket, InputStream input, OutputStream output)
    {
        this.id = id;
        this.owner = owner;
        this.socket = socket;
        this.input = input;
        this.output = output;
    }
}
