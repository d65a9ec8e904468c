/*
 * Logs a bluetooth permission grant event at level 5 through the shared SipCore instance.
 */
package com.lanmelio.mizudroid.sipstack;

public final class BluetoothGrantListener extends PermissionCallback {
    @Override
    public final void onGranted() {
        SipCore.getInstance().log(5, "EVENT, bluetooth permission granted", false);
    }
}
