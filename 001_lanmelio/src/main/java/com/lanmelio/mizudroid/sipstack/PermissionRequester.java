package com.lanmelio.mizudroid.sipstack;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Asks the user for Android runtime permissions (API 23 and up) through PermissionsActivity.
 * The callback hears onGranted when all are granted, onDenied otherwise. PermissionsActivity must
 * be declared in the app's manifest (a translucent theme suits it).
 */
public final class PermissionRequester {

    static PermissionCallback pendingCallback = null;

    private PermissionRequester() {
    }

    /**
     * rationale is shown when the user refused; options, when a text, is that dialog's title.
     */
    public static void requestPermissions(Context context, String[] permissions, String rationale, Object options, PermissionCallback callback) {
        if (callback == null) callback = new PermissionCallback();
        if (Build.VERSION.SDK_INT < 23 || allGranted(context, permissions)) {
            callback.onGranted();
            return;
        }
        pendingCallback = callback;
        Intent intent = new Intent(context, PermissionsActivity.class);
        intent.putExtra(PermissionsActivity.EXTRA_PERMISSIONS, permissions);
        intent.putExtra(PermissionsActivity.EXTRA_RATIONALE, rationale == null ? "" : rationale);
        intent.putExtra(PermissionsActivity.EXTRA_TITLE, options instanceof String ? (String) options : "");
        if (!(context instanceof android.app.Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    static boolean allGranted(Context context, String[] permissions) {
        if (permissions == null) return true;
        for (int i = 0; i < permissions.length; i++) {
            if (context.checkSelfPermission(permissions[i]) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    /**
     * Hands the outcome to the waiting callback, once.
     */
    static void finish(boolean granted) {
        PermissionCallback cb = pendingCallback;
        pendingCallback = null;
        if (cb == null) return;
        if (granted) cb.onGranted();
        else cb.onDenied();
    }
}
