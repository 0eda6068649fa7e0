package app.install;

import android.content.pm.IPackageInstaller;
import android.content.pm.IPackageManager;
import android.os.RemoteException;

import rikka.shizuku.ShizukuBinderWrapper;
import rikka.shizuku.SystemServiceHelper;

/**
 * The system package installer, reached through Shizuku so that its calls run with Shizuku's
 * rights.
 */
public final class ShizukuPackageInstaller {
	public static IPackageInstaller getPackageInstaller() throws RemoteException {
		// Both binders are wrapped, so calls on the package manager and on its installer both go
		// through Shizuku.
		IPackageManager packageManager = IPackageManager.Stub.asInterface(
				new ShizukuBinderWrapper(SystemServiceHelper.getSystemService("package")));
		return IPackageInstaller.Stub.asInterface(
				new ShizukuBinderWrapper(packageManager.getPackageInstaller().asBinder()));
	}
}
