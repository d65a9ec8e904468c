/*
 * Abstract base for Bluetooth SCO audio routing, handed out as a lazily created singleton. The
 * subclass is chosen from the SDK version that SipCore reports. The context is attached once, at
 * creation, and callers then use the abstract methods to register the receiver, check availability
 * and switch SCO.
 */
package com.lanmelio.mizudroid.sipstack;

import android.content.Context;
import android.os.Build;

public abstract class AudioRouteController {
	private static AudioRouteController instance = null;

	/**
	 * Only the first call's context is kept; later calls return the cached instance and ignore
	 * ctx.
	 */
	public static AudioRouteController getInstance(Context ctx) {
		if (instance == null) {
			if (SipCore.getSdkVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				instance = new PlatformApi14();
			} else if (SipCore.getSdkVersion() >= Build.VERSION_CODES.FROYO) {
				instance = new BluetoothScoController();
			} else {
				instance = new NoOpAudioPlatform();
			}

			if (instance != null) {
				instance.attachContext(ctx);
			}
		}

		return instance;
	}

	protected Context context = null;
	protected StateListener listener;

	protected AudioRouteController() { }

	protected void attachContext(Context ctx) { 
		context = ctx;
	}

	public final void clearListener() { 
		listener = null; 
	}

	public interface StateListener { }

	public abstract boolean isAvailable();
	public abstract void setScoEnabled(boolean enabled);
	public abstract void registerReceiver();
	public abstract void unregisterReceiver();
}
