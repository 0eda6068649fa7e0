package app.install;

import android.content.Context;
import android.os.StrictMode;

/**
 * Replaces the VM policy with an empty one, so a file: URI may be handed to the system installer
 * in an intent.
 */
public final class TargetSdkStrictMode {
	public static void applyStrictMode(Context context) {
		// The empty policy removes every VM check, not only the one for file: URIs.
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
	}
}
