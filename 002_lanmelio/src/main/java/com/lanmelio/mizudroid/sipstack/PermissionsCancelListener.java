/*
 * Closes the given PermissionsActivity whenever the dialog it is attached to is cancelled.
 */
package com.lanmelio.mizudroid.sipstack;

import android.content.DialogInterface;

public final class PermissionsCancelListener implements DialogInterface.OnCancelListener {

    public final PermissionsActivity activity;

    /**
     * The activity is fixed at construction and must be non-null, since onCancel calls it without
     * a check.
     */
    public PermissionsCancelListener ( PermissionsActivity activity ) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(final DialogInterface dialogInterface) {

        /* Call immediately dismiss on the activity */
        activity.dismiss();
    }
}
