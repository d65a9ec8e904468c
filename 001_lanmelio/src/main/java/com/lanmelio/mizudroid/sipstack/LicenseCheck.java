package com.lanmelio.mizudroid.sipstack;

/**
 * Starts the stack's own licence key check for an entered key: the asynchronous task of the given
 * type (6, MATASK_USERLICENSEKEYINPUT, hands the key to SipCore.setUserLicenseKey). The check and
 * its outcome are SipCore's; nothing here grants or raises a licence.
 */
public final class LicenseCheck {

    MAsyncTask task = null;

    public LicenseCheck(SipCore core, int taskType, String key) {
        try {
            task = new MAsyncTask(core, taskType, key == null ? "" : key);
        } catch (Throwable e) {
            core.logException(3, "LicenseCheck", e);
        }
    }
}
