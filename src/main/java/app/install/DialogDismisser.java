/*
 * Runnable that closes the activity's progress dialog, ignores any error from dismiss, and clears
 * the field even when no dialog was set.
 */
package app.install;

import com.dravero.appinstaller.MainActivity;

public final class DialogDismisser implements Runnable {
	public final MainActivity activity;

	public DialogDismisser(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		if (activity.progressDialog != null) {
			try {
				activity.progressDialog.dismiss();
			} catch (Throwable throwable) {
			}
		}
		activity.progressDialog = null;
	}
}
