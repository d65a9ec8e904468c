/*
 * Supplies one shared connectivity monitor, built on first request with the implementation for the
 * device SDK level (14 and up, 8 to 13, or older). It is initialised once with the first Context
 * given; later calls return the same monitor and ignore their Context.
 */
package com.lanmelio.mizudroid.sipstack;

import android.content.Context;

public abstract class ConnectivityMonitor {
	
	public Context context = null;
	
	public interface Callback {
		void invoke();
	};

	public Callback listener;

	public static ConnectivityMonitor instance;

	public static ConnectivityMonitor getInstance(Context context)
	{
		if(instance==null)
		{
			if(SipEngine.sdkLevel()>=14)
				instance = new ConnectivityMonitorApi14();
			else if(SipEngine.sdkLevel()>=8)
				instance = new ConnectivityMonitorApi8();				
			else
				instance = new ConnectivityMonitorLegacy();
			if(instance!=null)
				instance.init(context);
		}
		return instance;
	}
	
	
	public abstract void init(Context context);
	public abstract void start();
	public abstract void stop();
	public abstract void setConnected(boolean isConnected);
	public abstract boolean isConnected();
		
}
