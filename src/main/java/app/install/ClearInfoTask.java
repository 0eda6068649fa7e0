package app.install;

import android.widget.TextView;

import com.dravero.appinstaller.MainActivity;
import com.dravero.appinstaller.R;

/**
 * Clears the info text before a new file is loaded. It must run on the UI thread.
 */
public final class ClearInfoTask implements Runnable {
	public final MainActivity activity;

	public ClearInfoTask(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		// findViewById gives null when the current layout has no info view; nothing is cleared
		// then.
		TextView info = activity.findViewById(R.id.info);
		if (info != null) {
			info.setText("");
		}
	}
}
