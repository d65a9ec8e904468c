/*
 * A behaviour-free holder pairing an Endpoint, host and port with a data payload, connection flags
 * and a state number; enabled starts true, and everything else starts empty or zero.
 */
package com.lanmelio.mizudroid.sipstack;

public final class AudioQueueItem {
    public Endpoint endpoint;
    public int port;
    public boolean connected;
    public boolean enabled;
    int state;
    String host;
    public byte[] data;

    public AudioQueueItem() {
        super();
        this.endpoint = null;
        this.port = 0;
        this.connected = false;
        this.enabled = true;
        this.state = 0;
        this.host = null;
        this.data = null;
    }
}
