/*
 * Route with no Bluetooth behind it: every method does nothing and isConnected always answers
 * false.
 */
package com.lanmelio.mizudroid.sipstack;

import android.content.Context;

public final class NoBluetoothRoute extends ConnectivityMonitor {
   @Override
   public final void init(Context ctx) {
   }

   @Override
   public final boolean isConnected() {
      return false;
   }

   @Override
   public final void setConnected(boolean on) {
   }

   @Override
   public final void start() {
   }

   @Override
   public final void stop() {
   }
}
