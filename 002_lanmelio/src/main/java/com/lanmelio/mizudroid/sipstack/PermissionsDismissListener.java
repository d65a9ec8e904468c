/*
 * Despite its name, this listens for dialog cancellation rather than dismissal, and closes the
 * given PermissionsActivity when that happens.
 */
package com.lanmelio.mizudroid.sipstack;

import android.content.DialogInterface;

public final class PermissionsDismissListener implements DialogInterface.OnCancelListener {

    public final PermissionsActivity activity;

    /**
     * The activity passed here is the one every cancel event closes.
     */
    public PermissionsDismissListener ( PermissionsActivity activity ) {
            this.activity = activity;
    }

    @Override
    public final void onCancel(final DialogInterface dialogInterface) {

        /* Call immediately dismiss on the activity */
        activity.dismiss();
    }
}
