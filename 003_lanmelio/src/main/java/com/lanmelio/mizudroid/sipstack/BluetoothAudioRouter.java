/*
 * Routes audio over a Bluetooth SCO link on API level 8 and later. attach fetches the AudioManager
 * and the default adapter, isAvailable looks for a paired audio-capable device, and setScoOn
 * starts or stops SCO. scoRequested holds the wanted state, while scoOn holds the last connected
 * or disconnected state reported to the receiver installed by register. register must therefore be
 * called for scoOn to follow the real link.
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

import java.util.Set;

@TargetApi(8)
public class BluetoothAudioRouter extends AudioRouter {
    /**
     * Last SCO state confirmed by the broadcast receiver, not the state that was asked for.
     */
    private boolean scoOn = false;
    /**
     * Latest value passed to setScoOn; the receiver reapplies it on every state change.
     */
    private boolean scoRequested = false;
    protected BluetoothAdapter bluetoothAdapter;
    private AudioManager audioManager;

    @Override
    public final void attach(Context ctx) {
        super.attach(ctx);
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // getDefaultAdapter returns null on devices without Bluetooth, and isAvailable then
        // reports false.
        if(bluetoothAdapter == null) {
            try {
                this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            } catch (Exception ex) {
                SipEngine.getInstance().logException(5, "EVENT,bluetooth Cant get default bluetooth adapter ", ex);
            }
        }
    }

    @Override
    public final boolean isAvailable() {
        if (bluetoothAdapter == null) return false;
        boolean hasBluetoothDevice = false;
        if (bluetoothAdapter.isEnabled()) {
            // A device qualifies if it offers the rendering service or is a wearable headset, car
            // audio or handsfree device; the first match ends the scan.
            for (BluetoothDevice pairedDevice : (Set<BluetoothDevice>) bluetoothAdapter.getBondedDevices()) {
                BluetoothClass bluetoothClass = pairedDevice.getBluetoothClass();
                if (bluetoothClass != null) {
                    int bluetoothClassType = bluetoothClass.getDeviceClass();
                    if (bluetoothClass.hasService(BluetoothClass.Service.RENDER)
                            || bluetoothClassType == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET
                            || bluetoothClassType == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO
                            || bluetoothClassType == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE) {
                        hasBluetoothDevice = true;
                        break;
                    }
                }
            }
        }

        // Both a qualifying paired device and off-call SCO support are required.
        boolean isAvail = hasBluetoothDevice && audioManager.isBluetoothScoAvailableOffCall();
        SipEngine.getInstance().log(5, "EVENT,bluetooth Can I do BT ? " + isAvail, false);
        return isAvail;
    }

    @Override
    public final void setScoOn(boolean scoOn) {
        this.scoRequested = scoOn;
        // When the request differs from the confirmed state, SCO is started or stopped, and scoOn
        // changes only when the broadcast arrives. Example: with scoOn false, setScoOn(true) calls
        // startBluetoothSco, and a later CONNECTED broadcast sets scoOn to true.
        if (scoOn != this.scoOn) {
            if (scoOn) {
                SipEngine.getInstance().log(5, "EVENT,bluetooth BT SCO on >>>", false);
                audioManager.startBluetoothSco();
            } else {
                SipEngine.getInstance().log(5, "EVENT,bluetooth BT SCO off >>>", false);
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
            }
        } else {
            // When the request matches the confirmed state, only the AudioManager routing flag is
            // brought into line with it.
            if (scoOn != audioManager.isBluetoothScoOn())
                audioManager.setBluetoothScoOn(scoOn);
        }
    }

    private BroadcastReceiver scoReceiver = new BroadcastReceiver() {
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            SipEngine.getInstance().log(5, "EVENT,bluetooth BT SCO state changed !!! ", false);
            if (AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                SipEngine.getInstance().log(5, "EVENT,bluetooth BT SCO state changed : " + state + " target is " + scoRequested, false);
                // Applied on every SCO state broadcast, intermediate states included, so routing
                // follows the latest request.
                audioManager.setBluetoothScoOn(scoRequested);
                // Only CONNECTED and DISCONNECTED change scoOn; other states and a missing extra
                // (-1) leave it unchanged.
                if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                    scoOn = true;
                } else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                    scoOn = false;
                }
            }
        }

    };

    @Override
    public final void register() {
        SipEngine.getInstance().log(5, "EVENT,bluetooth Register BT media receiver", false);
        context.registerReceiver(scoReceiver, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED));
    }

    @Override
    public final void unregister() {
        try {
            SipEngine.getInstance().log(5, "EVENT,bluetooth Unregister BT media receiver", false);
            // unregisterReceiver throws IllegalArgumentException if the receiver was never
            // registered; the catch logs this instead.
            context.unregisterReceiver(scoReceiver);
        } catch (Exception e) {
            SipEngine.getInstance().logException(5, "EVENT,bluetooth Failed to unregister media state receiver", e);
        }
    }
}
