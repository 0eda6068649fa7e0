/*
 * Worker-thread job that shows information about a chosen URI, then re-enables the controls on the
 * UI thread. For file: URIs on API 23 to 28 without storage access, it stores the URI in
 * app.pendingUri and requests storage permission instead of reading the file. Otherwise it picks
 * APK info or archive info from the file extension and stores the result code in
 * app.shownFileType. If autoInstall is set, it then starts the install on the UI thread.
 */
package app.install;

import android.net.Uri;
import android.os.Build;
import android.widget.Button;
import android.widget.CheckBox;

import com.dravero.appinstaller.AppUtils;
import com.dravero.appinstaller.DocumentTreeHelper;
import com.dravero.appinstaller.MainActivity;
import com.dravero.appinstaller.TcApplication;

import java.util.ArrayList;

public final class InstallTask implements Runnable {
	public final MainActivity activity;
	public final Uri uri;
	public final Button openButton;
	public final Button installButton;
	public final CheckBox shizukuCheckBox;
	public final boolean autoInstall;
	public final ArrayList otherParts;
	public final boolean useShizuku;

	public InstallTask(MainActivity activity, Uri uri, Button openButton, Button installButton,
			CheckBox shizukuCheckBox, boolean autoInstall, ArrayList otherParts, boolean useShizuku) {
		this.activity = activity;
		this.uri = uri;
		this.openButton = openButton;
		this.installButton = installButton;
		this.shizukuCheckBox = shizukuCheckBox;
		this.autoInstall = autoInstall;
		this.otherParts = otherParts;
		this.useShizuku = useShizuku;
	}

	@Override
	public void run() {
		MainActivity activity = this.activity;
		TcApplication app = activity.app;
		// -1 remains when uri is null or permission was requested. It becomes 1 when APK info is
		// shown; otherwise it holds the code returned by showArchiveInfo.
		int result = -1;
		if (this.uri != null) {
			// Earlier info is cleared on the UI thread before the new name is stored.
			activity.runOnUiThread(new ClearInfoTask(activity));
			activity.app.pendingName = this.uri.toString();
			if (activity.app.pendingName.startsWith("file:") && AppUtils.getSdkVersion() >= Build.VERSION_CODES.M
					&& AppUtils.getSdkVersion() < Build.VERSION_CODES.Q && !StorageAccessChecker.hasStorageAccess(activity)) {
				app.pendingUri = this.uri;
				app.uriList = null;
				PermissionHelper.requestStoragePermissions(activity, new String[] {
						"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE" });
			} else {
				result = 1;
				String displayPath;
				// For content: URIs the extension is taken from the decoded display path. A
				// display path without a dot falls through to the checks on the raw URI string.
				if (activity.app.pendingName.startsWith("content:")
						&& (displayPath = DocumentTreeHelper
								.decodeDisplayPath(activity.getContentResolver(),
										activity.app.pendingName))
								.contains(".")) {
					if (displayPath.toLowerCase().endsWith(".apk")) {
						activity.showApkInfo(activity.app.pendingName);
					} else {
						// outValue is filled by showArchiveInfo but not read here.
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
		app.shownFileType = result;
		activity.runOnUiThread(new Runnable() {

			public void run() {
				if (openButton != null) {
					openButton.setEnabled(true);
				}
				if (installButton != null) {
					installButton.setEnabled(true);
				}
				if (shizukuCheckBox != null) {
					shizukuCheckBox.setEnabled(true);
				}
				// Auto-install runs only while workerThread is still set. The next line clears it
				// on the UI thread in every case.
				if (autoInstall && InstallTask.this.activity.workerThread != null) {
					InstallTask.this.activity.startInstall(InstallTask.this.uri, otherParts, useShizuku, true);
				}
				InstallTask.this.activity.workerThread = null;
			}
		});
	}
}
