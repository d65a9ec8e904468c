/*
 * Routes call audio over Bluetooth SCO through the platform AudioManager. init stores the context
 * and looks up the audio service and the default adapter. It must run before start, which
 * registers a receiver on that context for SCO state broadcasts. setConnected records the wanted
 * state in scoOn and starts or stops SCO. The receiver tracks the actual link in scoActive,
 * reapplies the wanted flag and notifies the inherited listener, while isConnected reports whether
 * a bonded audio-capable device exists and the platform allows SCO outside a call.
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

import java.util.Iterator;
import java.util.Set;

@TargetApi(8)
public class BluetoothRoute extends ConnectivityMonitor {
   public BluetoothAdapter adapter;
   public AudioManager audioManager;
   /**
    * Wanted SCO state as last passed to setConnected; the receiver reapplies it on every state
    * change.
    */
   public boolean scoOn = false;
   /**
    * Actual SCO link state as last reported by a broadcast; it stays false until a connected state
    * arrives.
    */
   public boolean scoActive = false;
   public BroadcastReceiver scoReceiver = new BroadcastReceiver() {
      @Override
      public final void onReceive(Context ctx, Intent intent) {
         String action = intent.getAction();
         SipEngine.getInstance().logEvent(5, "EVENT,bluetooth BT SCO state changed !!! ", false);
         if ("android.media.SCO_AUDIO_STATE_CHANGED".equals(action)) {
            // -1 comes back when the extra is missing; like any value other than 1 or 0, it leaves
            // scoActive unchanged.
            int value = intent.getIntExtra("android.media.extra.SCO_AUDIO_STATE", -1);
            SipEngine.getInstance().logEvent(5, "EVENT,bluetooth BT SCO state changed : " + value + " target is " + BluetoothRoute.this.scoOn, false);
            // Reasserted on every transition so the audio manager's SCO flag follows the wanted
            // state even after the link drops or comes up.
            BluetoothRoute.this.audioManager.setBluetoothScoOn(BluetoothRoute.this.scoOn);
            if (value == 1) {
               BluetoothRoute.this.scoActive = true;
            } else if (value == 0) {
               BluetoothRoute.this.scoActive = false;
            }

            // Fired for every SCO broadcast, whatever its value.
            if (BluetoothRoute.this.listener != null) {
               BluetoothRoute.this.listener.invoke();
            }
         }

      }
   };

   @Override
   public final void init(Context ctx) {
      this.context = ctx;
      this.audioManager = (AudioManager)ctx.getSystemService("audio");
      // The adapter is looked up once and kept; getDefaultAdapter returns null on a device without
      // Bluetooth, which later makes isConnected return false.
      if (this.adapter == null) {
         try {
            this.adapter = BluetoothAdapter.getDefaultAdapter();
         } catch (Exception e) {
            SipEngine.getInstance().logThrowable(5, "EVENT,bluetooth Cant get default bluetooth adapter ", e);
         }
      }

   }

   @Override
   public final boolean isConnected() {
      boolean result = false;
      if (this.adapter == null) {
         return false;
      } else {
         // With the adapter disabled no device is examined and result stays false.
         if (this.adapter.isEnabled()) {
            Set bondedDevices = this.adapter.getBondedDevices();
            Iterator itr = bondedDevices.iterator();

            while(itr.hasNext()) {
               BluetoothDevice btd = (BluetoothDevice)itr.next();
               BluetoothClass cls = btd.getBluetoothClass();
               if (cls != null) {
                  int type = cls.getDeviceClass();
                  // Audio service, or a headset / hands-free device class
                  if (cls.hasService(262144) || type == 1028 || type == 1056 || type == 1032) {
                     result = true;
                     break;
                  }
               }
            }
         }

         // Even with a suitable bonded device, the answer is false unless the platform supports
         // SCO while no call is active.
         result = result && this.audioManager.isBluetoothScoAvailableOffCall();
         SipEngine.getInstance().logEvent(5, "EVENT,bluetooth Can I do BT ? " + result, false);
         return result;
      }
   }

   @Override
   public final void setConnected(boolean on) {
      this.scoOn = on;
      // scoActive is updated asynchronously by the receiver, so a second call with true before the
      // connected broadcast arrives starts SCO again.
      if (on != this.scoActive) {
         if (on) {
            SipEngine.getInstance().logEvent(5, "EVENT,bluetooth BT SCO on >>>", false);
            this.audioManager.startBluetoothSco();
         } else {
            SipEngine.getInstance().logEvent(5, "EVENT,bluetooth BT SCO off >>>", false);
            this.audioManager.setBluetoothScoOn(false);
            this.audioManager.stopBluetoothSco();
         }
      } else if (on != this.audioManager.isBluetoothScoOn()) {
         this.audioManager.setBluetoothScoOn(on);
      }

   }

   @Override
   public final void start() {
      SipEngine.getInstance().logEvent(5, "EVENT,bluetooth Register BT media receiver", false);
      this.context.registerReceiver(this.scoReceiver, new IntentFilter("android.media.SCO_AUDIO_STATE_CHANGED"));
   }

   @Override
   public final void stop() {
      // Unregistering a receiver that was never registered throws, so calling stop before start is
      // logged rather than propagated.
      try {
         SipEngine.getInstance().logEvent(5, "EVENT,bluetooth Unregister BT media receiver", false);
         this.context.unregisterReceiver(this.scoReceiver);
      } catch (Exception e) {
         SipEngine.getInstance().logThrowable(5, "EVENT,bluetooth Failed to unregister media state receiver", e);
      }

   }
}
