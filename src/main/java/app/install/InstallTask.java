package app.install;

import android.net.Uri;
import android.widget.Button;
import android.widget.CheckBox;

import com.dravero.appinstaller.AppUtils;
import com.dravero.appinstaller.DocumentTreeHelper;
import com.dravero.appinstaller.MainActivity;
import com.dravero.appinstaller.TcApplication;

import java.util.ArrayList;

/**
 * Shows info for the chosen file in the background, then re-enables the dialog controls on the UI
 * thread and optionally resumes the install.
 */
public final class InstallTask implements Runnable {
	public final MainActivity activity;
	public final Uri uri;
	public final Button confirmButton;
	public final Button cancelButton;
	public final CheckBox checkBox;
	public final boolean resumeInstall;
	public final ArrayList pending;
	public final boolean replace;

	public InstallTask(MainActivity activity, Uri uri, Button confirmButton, Button cancelButton,
			CheckBox checkBox, boolean resumeInstall, ArrayList pending, boolean replace) {
		this.activity = activity;
		this.uri = uri;
		this.confirmButton = confirmButton;
		this.cancelButton = cancelButton;
		this.checkBox = checkBox;
		this.resumeInstall = resumeInstall;
		this.pending = pending;
		this.replace = replace;
	}

	@Override
	public void run() {
		MainActivity activity = this.activity;
		TcApplication app = activity.application;
		int result = -1;
		if (this.uri != null) {
			activity.runOnUiThread(new ClearInfoTask(activity));
			activity.application.pendingName = this.uri.toString();
			// File URIs on API 23 to 28 need runtime storage permission; the URI is kept so it can
			// be retried after the grant.
			if (activity.application.pendingName.startsWith("file:") && AppUtils.getSdkLevel() >= 23
					&& AppUtils.getSdkLevel() < 29 && !StorageAccessChecker.isStorageAccessible(activity)) {
				TcApplication app2 = activity.application;
				app2.pendingUri = this.uri;
				app2.uriList = null;
				PermissionHelper.requestStoragePermissions(activity, new String[] {
						"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE" });
			} else {
				result = 1;
				String displayPath;
				// Content URIs are sorted by their decoded display path; without a dot there, the
				// raw name decides.
				if (activity.application.pendingName.startsWith("content:")
						&& (displayPath = DocumentTreeHelper
								.decodeDisplayPath(activity.getContentResolver(),
										activity.application.pendingName))
								.contains(".")) {
					if (displayPath.toLowerCase().endsWith(".apk")) {
						activity.showApkInfo(activity.application.pendingName);
					} else {
						int[] outValue = new int[] { 0 };
						result = activity.showArchiveInfo(activity.application.pendingName, outValue);
					}
				} else if (!activity.application.pendingName.toLowerCase().endsWith(".apk")) {
					int[] outValue = new int[] { 0 };
					result = activity.showArchiveInfo(activity.application.pendingName, outValue);
				} else {
					activity.showApkInfo(activity.application.pendingName);
				}
			}
		}
		// Stays -1 when there is no URI or permission was requested, 1 for an APK, else the
		// archive info result.
		app.reservedCount = result;
		activity.runOnUiThread(new Runnable() {

			public void run() {
				if (confirmButton != null) {
					confirmButton.setEnabled(true);
				}
				if (cancelButton != null) {
					cancelButton.setEnabled(true);
				}
				if (checkBox != null) {
					checkBox.setEnabled(true);
				}
				// Resumes only while workerThread is still set, so a cleared thread skips the
				// install.
				if (resumeInstall && InstallTask.this.activity.workerThread != null) {
					InstallTask.this.activity.startInstall(InstallTask.this.uri, pending, replace, true);
				}
				InstallTask.this.activity.workerThread = null;
			}
		});
	}
}
