package app.install;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.dravero.appinstaller.MainActivity;

/**
 * Hands one APK to the system installer. While the app may not install packages, the "install
 * unknown apps" settings screen is opened instead (request code 24), and onActivityResult starts
 * the install again.
 */
public final class InstallIntentTask implements Runnable {
	public final ApkInstaller installer;
	public final String uri;

	public InstallIntentTask(ApkInstaller installer, String uri) {
		this.installer = installer;
		this.uri = uri;
	}

	@Override
	public void run() {
		MainActivity activity = installer.activity;
		try {
			// Below API 26 there is no per-app install permission, so the check is skipped there.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
				activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
						Uri.parse("package:" + activity.getPackageName())), 24);
				// Stops here; onActivityResult starts the install again after the user returns
				// from settings.
				return;
			}
			Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
			intent.setDataAndType(Uri.parse(uri), "application/vnd.android.package-archive");
			// The installer app must be allowed to read a content URI that it did not open itself.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			activity.startActivity(intent);
		} catch (Throwable t) {
			// Any failure, such as no activity for the intent, shows the URI in an error dialog.
			activity.showErrorDialog(uri);
		}
	}
}
