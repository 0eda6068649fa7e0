package app.install;

import com.dravero.appinstaller.MainActivity;
import com.dravero.appinstaller.InstallState;

/**
 * Unpacks the OBB data for the archive stored in InstallState.apkPath, using the current
 * activity.
 */
public final class PendingInstallRunnable implements Runnable {
	@Override
	public void run() {
		MainActivity activity = (MainActivity) MainActivity.getActivity();
		InstallState.unpackObb(activity, InstallState.apkPath, null);
	}
}
