package com.lanmelio.mizudroid.sipstack;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * One socket connection with its streams and handler. Ports stay -1 and counters 0 until set.
 */
public final class ConnectionInfo {
	public int id=0;
	public MAsyncTask server=null;
	public Socket socket=null; // actual socket connection
	public InputStream input=null; // incoming data stream
	public OutputStream output=null; // outgoing data stream
	public WebSocketHandler handler=null;
	
	public int localPort=-1;
	public int remotePort=-1;
	public String remoteHost="";
	public int httpMode=-1; // -1 unset, else the client's HTTP mode
	public int commandMode=-1; // -1 unset, else the client's command mode

    int readCount=0;
    int writeCount=0;
    int errorCount=0;

	public ConnectionInfo(int connectionId,MAsyncTask server,Socket socket,InputStream input,OutputStream output) {
		this.id=connectionId; 
		this.server=server; 
		this.socket=socket;
		this.input=input; 
		this.output=output;
	}
}
