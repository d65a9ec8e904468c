/*
 * Routes call audio to a Bluetooth headset over an SCO link through AudioManager. attachContext
 * fetches the audio manager and the default adapter, and isAvailable looks for an audio-capable
 * paired device. setScoEnabled records the wanted state and starts or stops the link. The receiver
 * added by registerReceiver listens for SCO state broadcasts, updates scoAudioOn and re-applies
 * the wanted routing, so it and setScoEnabled share scoRequested and scoAudioOn.
 */
package com.lanmelio.mizudroid.sipstack;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;

import java.util.Set;

@TargetApi(Build.VERSION_CODES.FROYO)
public class BluetoothScoController extends AudioRouteController {
    /**
     * scoRequested is the routing last asked for through setScoEnabled; scoAudioOn is the link
     * state from the last broadcast and is changed only by the receiver.
     */
    private boolean scoRequested = false;
    private boolean scoAudioOn = false;

    private AudioManager audioManager;
    protected BluetoothAdapter bluetoothAdapter;

    // tracks the SCO audio link state and re-applies the requested routing
    private BroadcastReceiver scoStateReceiver = new BroadcastReceiver() {
	        @Override
	        public final void onReceive(Context context, Intent intent) {
			    String action = intent.getAction();

			    SipCore.getInstance().log(5, "EVENT,bluetooth BT SCO state changed !!! ", false);

			    if(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED.equals(action)) {
	                int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
			    
			        SipCore.getInstance().log(5, "EVENT,bluetooth BT SCO state changed : "+state+" target is "+scoRequested, false);

			        // This runs before the state check, so every broadcast, including intermediate
			        // ones, forces routing back to the requested value.
			        audioManager.setBluetoothScoOn(scoRequested);
				    // Other states, such as connecting or the -1 default for a missing extra,
				    // leave scoAudioOn unchanged.
				    if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
				        scoAudioOn = true;
			        }
				    else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
	                    scoAudioOn = false;
                    }
			    }
		}
    };

    @Override
    public final void attachContext(Context ctx) {
        super.attachContext(ctx);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The adapter is fetched only once. If getDefaultAdapter throws or returns null, it stays
        // null and isAvailable returns false.
        if (bluetoothAdapter == null) {
            try {
                bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            } catch (Exception e) {
                SipCore.getInstance().log(5, "EVENT,bluetooth Cant get default bluetooth adapter ", e);
                return;
            }
        }
    }

    @Override
    public final boolean isAvailable() {

	if (bluetoothAdapter == null) {
	    return false;
	}

	boolean foundHeadset = false;
	if (bluetoothAdapter.isEnabled()) {
	    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
	    for (BluetoothDevice device : pairedDevices) {
		BluetoothClass btClass;
		if ((btClass = device.getBluetoothClass()) != null) {

		    int deviceClass = btClass.getDeviceClass();
		    // A device counts if it offers the rendering service or is a wearable headset, car
		    // audio or hands-free device; the first match ends the loop.
		    if (btClass.hasService(BluetoothClass.Service.RENDER) || deviceClass == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET
			|| deviceClass == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO
			|| deviceClass == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE) {
			
			foundHeadset = true;
			break;
		    }
		}
	    }
	}

	// Both a matching bonded device and platform support for SCO outside a call are needed; with
	// Bluetooth disabled, foundHeadset stays false.
	boolean ret = foundHeadset && audioManager.isBluetoothScoAvailableOffCall();
	SipCore.getInstance().log(5, "EVENT,bluetooth Can I do BT ? "+ret, false);
	return ret;
    }

    @Override
    public final void setScoEnabled(boolean on) {
		scoRequested = on;
		
        // If the request differs from the last reported link state, the link itself is started or
        // stopped, and the receiver applies the final routing when the broadcast arrives.
        if(on != scoAudioOn) {
            if(on) {
        	    SipCore.getInstance().log(5, "EVENT,bluetooth BT SCO on >>>", false);
			    audioManager.startBluetoothSco();
            }
            else {
        	    SipCore.getInstance().log(5, "EVENT,bluetooth BT SCO off >>>", false);
                audioManager.setBluetoothScoOn(false);
 	            audioManager.stopBluetoothSco();
            }
        }
        else {
            // The link is already in the requested state, so only the routing flag is synced, and
            // only when it differs.
            if (on != audioManager.isBluetoothScoOn()) {
   				audioManager.setBluetoothScoOn(on);
	        }
        }
    }

    @Override
    public final void registerReceiver() {
	    SipCore.getInstance().log(5, "EVENT,bluetooth Register BT media receiver", false);
        context.registerReceiver(scoStateReceiver, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED));
    }

    @Override
    public final void unregisterReceiver() {
        // Unregistering a receiver that was never registered throws, so the error is logged and
        // swallowed and this can be called unconditionally.
        try {
    	    SipCore.getInstance().log(5, "EVENT,bluetooth Unregister BT media receiver", false);
            context.unregisterReceiver(scoStateReceiver);
	    } catch (Exception e) {
	        SipCore.getInstance().log(5, "EVENT,bluetooth Failed to unregister media state receiver", e);
	    }
    }
}
