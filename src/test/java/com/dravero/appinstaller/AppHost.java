package com.dravero.appinstaller;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: plays Android's part for the app. It opens the file given with -Dfile as a file
 * manager does (ACTION_VIEW with a file: URI) and prints what the screen shows; with
 * -Dinstall=true it taps Install, answers the app's questions with their first choice and the
 * system installer's status (-Dstatus, default 0 = success, and -Dmessage), and prints the result.
 * Run: mvn -q test -Dtest=AppHost -Dfile=PATH [-Dinstall=true]
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test
    public void start() {
        String file = System.getProperty("file");
        if (file == null) {
            throw new IllegalArgumentException("give the file to open with -Dfile=PATH");
        }
        // The absolute path keeps the file: URI complete when -Dfile is given relative to the
        // working directory.
        Uri uri = Uri.fromFile(new File(file).getAbsoluteFile());
        ActivityController<MainActivity> controller = TestHost.start(new Intent(Intent.ACTION_VIEW, uri));
        MainActivity activity = controller.get();
        TestHost.settle(activity);
        System.out.println(TestHost.text(activity, R.id.info));
        // Boolean.getBoolean reads the system property, so only -Dinstall=true, in any letter
        // case, goes on to install.
        if (!Boolean.getBoolean("install")) {
            return;
        }
        // With install permission granted, Install goes straight to the install rather than to the
        // unknown apps settings screen.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        activity.findViewById(R.id.button_install).performClick();
        while (true) {
            // A one-element array lets the lambda hand out the event it found.
            Object[] event = new Object[1];
            TestHost.waitFor("the app", () -> (event[0] = nextEvent()) != null);
            if (event[0] instanceof AlertDialog) {
                AlertDialog dialog = (AlertDialog) event[0];
                System.out.println("Message: " + TestHost.dialogMessage());
                // A dialog without a visible negative button has nothing to choose, so it is taken
                // as the final message.
                if (dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility() != View.VISIBLE) {
                    break;
                }
                TestHost.answerDialog(0);
                continue;
            }
            Intent intent = (Intent) event[0];
            // Only intents whose action starts with "Package_Installed" are install status
            // callbacks. Any other started activity is printed and ends the run.
            if (intent.getAction() == null || !intent.getAction().startsWith("Package_Installed")) {
                System.out.println("Started: " + intent.getAction() + " " + intent.getData());
                break;
            }
            // Integer.getInteger gives 0, which is success, when -Dstatus is missing or not a
            // number.
            TestHost.answerInstall(controller, intent, Integer.getInteger("status", 0), System.getProperty("message"));
        }
        System.out.println("Result: " + TestHost.text(activity, R.id.text));
    }

    /** A dialog the app shows, or an activity it started; null while there is none. */
    private static Object nextEvent() {
        // A shown dialog is reported before any started activity.
        if (TestHost.dialogMessage() != null) {
            return ShadowAlertDialog.getLatestAlertDialog();
        }
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
