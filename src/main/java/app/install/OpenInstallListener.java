package app.install;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.CheckBox;

import com.dravero.appinstaller.MainActivity;
import com.dravero.appinstaller.R;
import com.dravero.appinstaller.TcApplication;

/**
 * Click handler of the Open and Install buttons. Open picks a file to show (request code 22).
 * Install installs the file already shown, or else picks one to show and install at once (23, or
 * 26 with the Shizuku box checked). The picker starts in the folder saveLastUrl stored.
 */
public final class OpenInstallListener implements View.OnClickListener {
	public final MainActivity activity;

	public OpenInstallListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		TcApplication app = activity.app;
		CheckBox shizukuBox = activity.findViewById(R.id.checkbox_install_shizuku);
		// A missing checkbox counts as unchecked.
		boolean useShizuku = shizukuBox != null && shizukuBox.isChecked();
		boolean install = v.getId() == R.id.button_install;
		// shownFileType is set once InstallTask has shown a file, and cleared by a finished install.
		if (install && app.shownFileType > 0 && app.pendingName != null) {
			// Installs the file already shown, without asking for another one.
			activity.startInstall(Uri.parse(app.pendingName), null, useShizuku, true);
			return;
		}
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("*/*");
		String lastUrl = activity.getSharedPreferences("appinstaller", Context.MODE_PRIVATE).getString("lastUrl", null);
		// EXTRA_INITIAL_URI exists from API 26; older pickers start in their own default folder.
		if (lastUrl != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(lastUrl));
		}
		// 22 only opens the file, 26 installs through Shizuku, and 23 installs through the system
		// installer.
		activity.startActivityForResult(intent, !install ? 22 : useShizuku ? 26 : 23);
	}
}
