package app.install;

import android.view.View;

import com.dravero.appinstaller.MainActivity;

/**
 * Click handler that stops any running worker thread before closing the activity.
 */
public final class ExitClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public ExitClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        MainActivity ra = activity;
        // Thread.stop can throw on newer runtimes; the catch keeps finish() reachable either way.
        try {
            Thread thread = ra.workerThread;
            if (thread != null) {
                thread.stop();
                ra.workerThread = null;
            }
        } catch (Throwable ignored) {
        }
        ra.finish();
    }
}
