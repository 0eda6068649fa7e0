/*
 * Runs one install of app.pendingName on a background thread, through ShizukuInstaller or
 * ApkInstaller.installPackage as chosen at construction. A non-null result is handled as a
 * message: the progress dialog is closed and ShowTextRunnable shows the text through app.handler.
 */
package com.dravero.appinstaller;

import app.install.ApkInstaller;
import app.install.TitleUpdater;

public final class InstallRunnable implements Runnable {
	public final MainActivity activity;
	public final boolean useShizuku;

	public InstallRunnable(MainActivity activity, boolean useShizuku) {
		this.activity = activity;
		this.useShizuku = useShizuku;
	}

	@Override
	public final void run() {
		String result;
		if (useShizuku) {
			result = ShizukuInstaller.installApkFromPath(activity, activity.app.pendingName);
		} else {
			result = ApkInstaller.installPackage(activity.app.pendingName);
		}
        if (result != null) {
            activity.dismissProgressDialog();
            final String msg = result;
            activity.app.handler.post(new ShowTextRunnable(this, msg));
        }
		else {
			// A null result means the install went ahead, so the title is set to the install
			// button label plus "..." on the activity's handler.
			String title= activity.app.getResourceString(R.string.button_install) + "...";
	        activity.handler.post(new TitleUpdater(activity, title));
	    }
	}
}
