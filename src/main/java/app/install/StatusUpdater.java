/*
 * Runnable that shows a message in the activity's R.id.text view and passes it to
 * AppUtils.appendStatus; a null message or a missing view skips both steps. When
 * InstallState.finishWhenDone is set and the activity is a MainActivity, it also dismisses the
 * progress dialog and clears the flag, so this happens only once.
 */
package app.install;

import android.app.Activity;
import android.widget.TextView;

import com.dravero.appinstaller.AppUtils;
import com.dravero.appinstaller.MainActivity;
import com.dravero.appinstaller.R;
import com.dravero.appinstaller.InstallState;

public final class StatusUpdater implements Runnable {
	public final Activity activity;
	public final String message;

	public StatusUpdater(Activity activity, String message) {
		this.activity = activity;
		this.message = message;
	}

	@Override
	public void run() {
		TextView statusView = activity.findViewById(R.id.text);
		if (statusView != null && message != null) {
			statusView.setText(message);
			AppUtils.appendStatus(activity, message);
		}
		if (InstallState.finishWhenDone && activity instanceof MainActivity) {
			((MainActivity) activity).dismissProgressDialog();
			InstallState.finishWhenDone = false;
		}
	}
}
