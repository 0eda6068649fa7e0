package app.install;

import com.dravero.appinstaller.MainActivity;
import com.dravero.appinstaller.SplitInstaller;

/**
 * Unpacks the OBB data for the archive stored in SplitInstaller.apkPath, using the current
 * activity.
 */
public final class PendingInstallRunnable implements Runnable {
	@Override
	public void run() {
		MainActivity activity = (MainActivity) MainActivity.getActivity();
		SplitInstaller.unpackObb(activity, SplitInstaller.apkPath, null);
	}
}
