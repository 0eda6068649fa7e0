/*
 * Closes the activity when clicked. If a worker thread is set, it first stops that thread and
 * clears the field. Any error from stopping is swallowed, so finish() always runs.
 */
package app.install;

import android.view.View;

import com.dravero.appinstaller.MainActivity;

public final class ExitClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public ExitClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        try {
            Thread thread = activity.workerThread;
            if (thread != null) {
                thread.stop();
                activity.workerThread = null;
            }
        } catch (Throwable ignored) {
        }
        activity.finish();
    }
}
