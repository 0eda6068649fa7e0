/*
 * Keeps the application, activity and tree URI until the listener fires, then passes them to
 * DocumentTreeHelper.requestTreeAccess with the fixed request code 25 and a true flag. Any choice
 * other than 0 does nothing.
 */
package com.dravero.appinstaller;

import android.app.Activity;

/**
 * Requests document tree access once the listener reports 0.
 */
public final class InstallConfirmCallback implements AppUtil.ProgressListener {
    public final TcApplication app;
    public final Activity activity;
    public final String treeUri;
    public final int requestCode;

    public InstallConfirmCallback(TcApplication app, Activity activity, String treeUri) {
        this.app = app;
        this.activity = activity;
        this.treeUri = treeUri;
        this.requestCode = 25;
    }

    @Override
    public final void onConfirmed(int choice) {
        if (choice == 0) {
            DocumentTreeHelper.requestTreeAccess(app, activity, treeUri, requestCode, true);
        }
    }
}
