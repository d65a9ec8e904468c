/*
 * Dialog button handler that sends the user to the system app-details settings screen for this
 * app, using the activity's package name.
 */
package com.lanmelio.mizudroid.sipstack;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public final class AppSettingsClickListener implements DialogInterface.OnClickListener {

    public final PermissionsActivity activity;

    public AppSettingsClickListener(PermissionsActivity activity) {
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialog, int which) {
        Intent settingsIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null));
        // The activity is started for a result, so the owning activity gets this request code back
        // when the user returns from settings.
        activity.startActivityForResult(settingsIntent, 6739);
    }
}
