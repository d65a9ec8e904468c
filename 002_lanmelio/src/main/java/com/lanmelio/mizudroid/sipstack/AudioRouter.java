/*
 * Picks and caches one platform-specific audio router, which callers then set up with configure
 * and drive through setMode and reset.
 */
package com.lanmelio.mizudroid.sipstack;

import android.media.AudioManager;

public abstract class AudioRouter {

    public static AudioRouter instance;

    /**
     * Created on the first call from SipEngine.sdkVersion(): 26 or higher gives AudioRouterApi26,
     * 8 to 25 gives AudioRouterApi8, and anything lower gives AudioRouterLegacy. Later calls
     * return the cached object.
     */
    public static AudioRouter getInstance() {
        if (instance == null) {
            if (SipEngine.sdkVersion() >= 26)
                 instance = new AudioRouterApi26();
            else
            if (SipEngine.sdkVersion() >= 8) {
                instance = new AudioRouterApi8();
            } else {
                instance = new AudioRouterLegacy();
            }
        }
        return instance;
    }

    public abstract void configure(SipEngine owner, AudioManager audioManager);

    public abstract void setMode(int m);

    public abstract void reset();

}
