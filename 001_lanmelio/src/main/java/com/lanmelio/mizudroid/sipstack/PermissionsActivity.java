package com.lanmelio.mizudroid.sipstack;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

/**
 * The activity PermissionRequester starts: it asks for the permissions; when the user refuses
 * and a rationale was given, a dialog explains it and offers the app's settings page
 * (AppSettingsClickListener, request code 6739). Coming back from there, the permissions are
 * checked again, and a last dialog says so when they are still missing. dismiss() reports the
 * outcome and closes the activity.
 */
public class PermissionsActivity extends Activity {

    static final String EXTRA_PERMISSIONS = "permissions";
    static final String EXTRA_RATIONALE = "rationale";
    static final String EXTRA_TITLE = "title";
    static final int REQUEST_PERMISSIONS = 6738;
    static final int REQUEST_SETTINGS = 6739;

    String[] permissions = null;
    String rationale = "";
    String title = "";
    boolean finished = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        permissions = intent.getStringArrayExtra(EXTRA_PERMISSIONS);
        rationale = intent.getStringExtra(EXTRA_RATIONALE);
        title = intent.getStringExtra(EXTRA_TITLE);
        if (rationale == null) rationale = "";
        if (title == null || title.length() <= 0) title = "Permissions required";
        if (permissions == null || permissions.length <= 0 || PermissionRequester.allGranted(this, permissions)) {
            dismiss();
            return;
        }
        // on a re-creation the request is still under way
        if (savedInstanceState == null) requestPermissions(permissions, REQUEST_PERMISSIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] perms, int[] grantResults) {
        if (requestCode != REQUEST_PERMISSIONS) return;
        if (PermissionRequester.allGranted(this, permissions)) {
            dismiss();
        } else if (rationale.length() > 0) {
            new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(rationale)
                    .setPositiveButton("Settings", new AppSettingsClickListener(this))
                    .setNegativeButton("Cancel", new PermissionsClickListener(this))
                    .setOnCancelListener(new PermissionsCancelListener(this))
                    .show();
        } else {
            dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_SETTINGS) return;
        if (PermissionRequester.allGranted(this, permissions)) {
            dismiss();
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(rationale)
                    .setPositiveButton("OK", new PermissionsClickListener(this))
                    .setOnCancelListener(new PermissionsDismissListener(this))
                    .show();
        }
    }

    /**
     * Reports whether all permissions are granted now and closes the activity; only the first
     * call counts.
     */
    public void dismiss() {
        if (finished) return;
        finished = true;
        PermissionRequester.finish(permissions == null || PermissionRequester.allGranted(this, permissions));
        finish();
    }
}
