package app.install;

import android.app.Activity;

/**
 * Asks for runtime permissions; the answer arrives in onRequestPermissionsResult with request
 * code 1.
 */
public final class PermissionHelper {
	public static void requestStoragePermissions(Activity activity, String[] permissions) {
		// Activity.requestPermissions exists only from API 23.
		activity.requestPermissions(permissions, 1);
	}
}
