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
		TcApplication app = activity.app;
		int result = -1;
		if (this.uri != null) {
			activity.runOnUiThread(new ClearInfoTask(activity));
			activity.app.pendingName = this.uri.toString();
			// File URIs on API 23 to 28 need runtime storage permission; the URI is kept so it can
			// be retried after the grant.
			if (activity.app.pendingName.startsWith("file:") && AppUtils.getSdkVersion() >= 23
					&& AppUtils.getSdkVersion() < 29 && !StorageAccessChecker.hasStorageAccess(activity)) {
				TcApplication app2 = activity.app;
				app2.pendingUri = this.uri;
				app2.uriList = null;
				PermissionHelper.requestStoragePermissions(activity, new String[] {
						"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE" });
			} else {
				result = 1;
				String displayPath;
				// Content URIs are sorted by their decoded display path; without a dot there, the
				// raw name decides.
				if (activity.app.pendingName.startsWith("content:")
						&& (displayPath = DocumentTreeHelper
								.decodeDisplayPath(activity.getContentResolver(),
										activity.app.pendingName))
								.contains(".")) {
					if (displayPath.toLowerCase().endsWith(".apk")) {
						activity.showApkInfo(activity.app.pendingName);
					} else {
						int[] outValue = new int[] { 0 };
						result = activity.showArchiveInfo(activity.app.pendingName, outValue);
					}
				} else if (!activity.app.pendingName.toLowerCase().endsWith(".apk")) {
					int[] outValue = new int[] { 0 };
					result = activity.showArchiveInfo(activity.app.pendingName, outValue);
				} else {
					activity.showApkInfo(activity.app.pendingName);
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
