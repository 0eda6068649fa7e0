/*
 * Lets the action bar's home button be tapped, through one static call.
 */
package app.install;

import android.app.ActionBar;

public final class ActionBarHomeHelper {
	public static void enableHomeButton(ActionBar actionBar) {
		actionBar.setHomeButtonEnabled(true);
	}
}
