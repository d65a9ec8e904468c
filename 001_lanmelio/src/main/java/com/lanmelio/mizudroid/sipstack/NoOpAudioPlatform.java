/*
 * isAvailable always answers false, and setScoEnabled and both receiver calls have empty bodies.
 */
package com.lanmelio.mizudroid.sipstack;

/**
 * Route controller whose operations do nothing.
 */
public final class NoOpAudioPlatform extends AudioRouteController {
   @Override
   public final boolean isAvailable() {
      return false;
   }

   @Override
   public final void setScoEnabled(boolean enabled) {}

   @Override
   public final void registerReceiver() {}

   @Override
   public final void unregisterReceiver() {}
}
