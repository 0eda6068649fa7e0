/*
 * Wraps raw installer and session binders in the public PackageInstaller and
 * PackageInstaller.Session classes, so that the usual session API works on them. The installer is
 * built by reflection, choosing the constructor form that matches the running SDK level and
 * passing the caller's user id. If that constructor is absent, the failure surfaces as a
 * ReflectiveOperationException.
 */
package app.install;

import android.content.Context;
import android.content.pm.IPackageInstaller;
import android.content.pm.IPackageInstallerSession;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

import com.dravero.appinstaller.TcApplication;

/**
 * Builds PackageInstaller and PackageInstaller.Session objects around given binders, through
 * their hidden constructors, whose form depends on the SDK level.
 */
public final class PackageInstallerFactory {
	public static PackageInstaller createPackageInstaller(IPackageInstaller installer, String installerPackageName,
			String installerAttributionTag) throws ReflectiveOperationException {
		// UserHandle.hashCode is the user id.
		int userId = Process.myUserHandle().hashCode();
		// From API 31 (S), the constructor also takes the attribution tag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			return PackageInstaller.class.getConstructor(IPackageInstaller.class, String.class, String.class, int.class)
					.newInstance(installer, installerPackageName, installerAttributionTag, userId);
		}
		// From API 26 to 30, there is no Context or PackageManager parameter, and the tag is
		// dropped.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			return PackageInstaller.class.getConstructor(IPackageInstaller.class, String.class, int.class)
					.newInstance(installer, installerPackageName, userId);
		}
		// Older levels need a Context and its PackageManager, taken from the application instance,
		// so that instance must already be set.
		Context context = TcApplication.instance;
		return PackageInstaller.class.getConstructor(Context.class, PackageManager.class, IPackageInstaller.class,
				String.class, int.class)
				.newInstance(context, context.getPackageManager(), installer, installerPackageName, userId);
	}

	public static PackageInstaller.Session createSession(IPackageInstallerSession session) {
		return new PackageInstaller.Session(session);
	}
}
