/*
 * When run, sets the activity's progress dialog title to the stored text. If no dialog is set at
 * that moment, it does nothing.
 */
package app.install;

import android.app.Dialog;

import com.dravero.appinstaller.MainActivity;

public final class TitleUpdater implements Runnable {
    public final MainActivity activity;
    public final String title;

    public TitleUpdater(MainActivity activity, String title) {
        this.activity = activity;
        this.title = title;
    }

    @Override
    public final void run() {
        Dialog dialog = activity.progressDialog;
        if (dialog != null) {
            dialog.setTitle(title);
        }
    }
}
