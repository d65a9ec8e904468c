package com.lanmelio.mizudroid.sipstack;

/**
 * Told the outcome of a PermissionRequester request. Subclasses override onPermissionGranted (or
 * its other name onGranted) and, if they care, onDenied.
 */
public class PermissionCallback {

    public PermissionCallback() {
    }

    public void onPermissionGranted() {
        SipCore core = SipCore.getInstance();
        if (core != null) core.log(5, "EVENT, permission granted", false);
    }

    public void onGranted() {
        onPermissionGranted();
    }

    public void onDenied() {
        SipCore core = SipCore.getInstance();
        if (core != null) core.log(3, "WARNING, permission denied", false);
    }
}
