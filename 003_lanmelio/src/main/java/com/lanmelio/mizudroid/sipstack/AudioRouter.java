/*
 * Abstract base for audio routing with one lazily created process-wide instance: getInstance picks
 * a subclass by API level (14 and up, 8 and up, or older) and attaches the Context it is given.
 */
package com.lanmelio.mizudroid.sipstack;

import android.content.Context;

public abstract class AudioRouter {

    protected Listener listener;
    protected Context context = null;
    protected AudioRouter() {
    }
    private static AudioRouter instance = null;

    public static AudioRouter getInstance(Context ctx) {
        // Later calls return the same object and ignore ctx, so the first Context stays attached.
        if (instance == null) {
            if(SipEngine.apiLevel() >= 14)  instance = new AudioRouterV14();
            else if(SipEngine.apiLevel() >= 8)  instance = new BluetoothAudioRouter();
            else instance = new LegacyAudioRouter();
            if (instance != null)
                instance.attach(ctx);
        }
        return instance;
    }

    protected void attach(Context ctx) {
        context = ctx;
    }

    public final void release() {
        listener = null;
    }

    public abstract boolean isAvailable();

    public abstract void setScoOn(boolean scoOn);

    public interface Listener {

    }

    public abstract void register();
    public abstract void unregister();
}
