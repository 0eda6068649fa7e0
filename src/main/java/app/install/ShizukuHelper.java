package app.install;

import android.content.Context;

import rikka.shizuku.Shizuku;

/**
 * Tells whether the Shizuku service answers now.
 */
public final class ShizukuHelper {
	public static boolean checkShizukuAvailable(Context context) {
		try {
			// Any throwable, such as a missing Shizuku binder, counts as unavailable.
			return Shizuku.pingBinder();
		} catch (Throwable t) {
			return false;
		}
	}
}
