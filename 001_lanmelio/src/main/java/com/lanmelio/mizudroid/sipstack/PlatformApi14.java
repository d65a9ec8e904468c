package com.lanmelio.mizudroid.sipstack;

import android.annotation.TargetApi;

/**
 * Adds nothing to BluetoothScoController; only the TargetApi(14) marking differs.
 */
@TargetApi(14)
public final class PlatformApi14 extends BluetoothScoController {
   // it is empty by design, it only holds the API line
}
