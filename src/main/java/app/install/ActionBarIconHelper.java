/*
 * Replaces the action bar's up indicator with the app's own icon drawable.
 */
package app.install;

import android.app.ActionBar;

import com.dravero.appinstaller.R;

public final class ActionBarIconHelper {
	public static void setHomeIcon(ActionBar actionBar) {
		actionBar.setHomeAsUpIndicator(R.drawable.icon);
	}
}
