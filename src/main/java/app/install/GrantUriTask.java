package app.install;

import android.net.Uri;

import com.dravero.appinstaller.ShizukuInstaller;

import java.util.ArrayList;

/**
 * Installs one APK through Shizuku; ShizukuInstaller shows the result and closes the progress
 * dialog.
 */
public final class GrantUriTask implements Runnable {
	public final ApkInstaller installer;
	public final String uri;

	public GrantUriTask(ApkInstaller installer, String uri) {
		this.installer = installer;
		this.uri = uri;
	}

	@Override
	public void run() {
		// ShizukuInstaller takes a list, and this task always passes exactly one URI.
		ArrayList<Uri> uris = new ArrayList<>(1);
		uris.add(Uri.parse(uri));
		ShizukuInstaller.installApksFromUris(installer.activity, uris);
	}
}
