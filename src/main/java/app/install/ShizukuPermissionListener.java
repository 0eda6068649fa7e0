/*
 * Resumes an install that was waiting for Shizuku permission. When permission is granted, it
 * installs the activity's pending URI and parts through Shizuku and then clears them, so a later
 * grant does not repeat the install. The listener held in activity.shizukuCallback is removed
 * after any result.
 */
package app.install;

import android.content.pm.PackageManager;
import android.net.Uri;

import com.dravero.appinstaller.MainActivity;

import rikka.shizuku.Shizuku;

public final class ShizukuPermissionListener implements Shizuku.OnRequestPermissionResultListener {
	public final MainActivity activity;

	public ShizukuPermissionListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onRequestPermissionResult(int requestCode, int grantResult) {
		// A denial drops the pending install silently.
		if (grantResult == PackageManager.PERMISSION_GRANTED) {
			Uri pendingUri = activity.pendingUri;
			if (pendingUri != null) {
				activity.startInstall(pendingUri, activity.pendingParts, true, true);
				activity.pendingUri = null;
				activity.pendingParts = null;
			}
		}
		Shizuku.removeRequestPermissionResultListener(activity.shizukuCallback);
	}
}
