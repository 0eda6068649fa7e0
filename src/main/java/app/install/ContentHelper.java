package app.install;

import android.app.ActionBar;
import android.content.ContentResolver;
import android.net.Uri;
import android.os.Bundle;

/**
 * Small helpers for content provider calls and action bar options.
 */
public final class ContentHelper {
	public static Bundle callGetBinder(ContentResolver contentResolver, Uri uri, Bundle bundle) {
		return contentResolver.call(uri, "getBinder", null, bundle);
	}

	public static void enableHomeAsUp(ActionBar actionBar) {
		// Sets only DISPLAY_HOME_AS_UP and leaves the other display options as they were.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
	}
}
