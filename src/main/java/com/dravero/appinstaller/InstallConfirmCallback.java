package com.dravero.appinstaller;

import android.app.Activity;

/**
 * Requests document tree access once the listener reports 0.
 */
public final class InstallConfirmCallback implements AppUtil.ProgressListener {
    public final TcApplication app;
    public final Activity activity;
    public final String label;
    public final int requestCode;

    /**
     * The request code is fixed at 25, so the result handler must match on that value.
     */
    public InstallConfirmCallback(TcApplication app, Activity activity, String label) {
        this.app = app;
        this.activity = activity;
        this.label = label;
        this.requestCode = 25;
    }

    @Override
    public final void onConfirmed(int approved) {
        // Only a report of 0 triggers the request; any other value drops the callback silently.
        if (approved == 0) {
            DocumentTreeHelper.requestTreeAccess(app, activity, label, requestCode, true);
        }
    }
}
