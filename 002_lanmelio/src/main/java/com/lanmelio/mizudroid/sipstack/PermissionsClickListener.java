/*
 * Closes the given PermissionsActivity on any dialog button press; the dialog and the button index
 * are ignored.
 */
package com.lanmelio.mizudroid.sipstack;

import android.content.DialogInterface;

public final class PermissionsClickListener implements DialogInterface.OnClickListener {

    public final PermissionsActivity activity;

    /**
     * Holds the activity for the listener's whole life; a null activity makes onClick throw
     * NullPointerException.
     */
    public PermissionsClickListener ( PermissionsActivity activity ) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int i) {

        /* Call immediately dismiss on the activity */
        activity.dismiss();
    }
}
