package com.lanmelio.mizudroid.sipstack;

import android.content.Context;

/**
 * Route controller whose operations do nothing.
 */
public final class NoOpAudioPlatform extends AudioRouteController {
   /**
    * Reports unavailable in every case; the other overrides ignore their arguments.
    */
   @Override
   public final boolean isAvailable() {
      return false;
   }

   @Override
   public final void setEnabled(boolean enabled) {}

   @Override
   public final void init(Context context) {}

   @Override
   public final void start() {}

   @Override
   public final void stop() {}
}
