package com.dravero.appinstaller;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Plays Android's part for the tests and the start: builds APKs with aapt, starts the app,
 * runs its UI thread while its workers finish, answers dialogs and the system installer.
 */
public final class TestHost {
    /**
     * The system property framework.res overrides this path. aapt needs these framework resources
     * to resolve the android: attributes.
     */
    public static final String FRAMEWORK = System.getProperty("framework.res",
            "/usr/share/android-framework-res/framework-res.apk");

    /** Builds a real APK (binary manifest, no code) in dir. */
    public static File buildApk(File dir, String name, String pkg, int versionCode, String versionName,
                                int minSdk, int targetSdk, String label) throws Exception {
        // The manifest goes in its own NAME.d folder, so it never collides with the APK written
        // next to it. An existing folder is reused.
        File work = new File(dir, name + ".d");
        work.mkdirs();
        File manifest = new File(work, "AndroidManifest.xml");
        // Values are inserted without escaping, so quotes or angle brackets in them make the XML
        // invalid.
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"" + pkg + "\" android:versionCode=\"" + versionCode + "\" android:versionName=\""
                + versionName + "\"><uses-sdk android:minSdkVersion=\"" + minSdk + "\" android:targetSdkVersion=\""
                + targetSdk + "\"/><application android:label=\"" + label + "\"/></manifest>")
                .getBytes(StandardCharsets.UTF_8));
        File apk = new File(dir, name);
        // -f overwrites an APK already at that path. Error output is merged into standard output,
        // so a single read drains everything.
        Process p = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I", FRAMEWORK,
                "-F", apk.getPath()).redirectErrorStream(true).start();
        // Reading the output before waitFor keeps aapt from blocking on a full pipe.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IOException("aapt: " + out);
        }
        return apk;
    }

    /** Writes a ZIP of the given entries (name to content), in their order. */
    public static File zip(File file, Map<String, byte[]> entries) throws IOException {
        // Entries are written in the map's iteration order, so pass a LinkedHashMap when order
        // matters.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                out.putNextEntry(new ZipEntry(entry.getKey()));
                out.write(entry.getValue());
                out.closeEntry();
            }
        }
        return file;
    }

    public static byte[] read(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    public static ActivityController<MainActivity> start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Runs the UI thread until the condition holds; fails after 20 s. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // The deadline is wall-clock time, 20000 ms from now.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is tested after the condition, so a condition met during the last idle
            // still passes.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                // The pause lets worker threads make progress between two runs of the UI queue.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the loading worker to finish. */
    public static void settle(MainActivity activity) {
        waitFor("the file to load", () -> activity.workerThread == null);
    }

    public static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The message of the newest dialog, or null when none is showing. */
    public static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only a showing dialog counts, so a dismissed latest dialog gives null.
        return dialog != null && dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : null;
    }

    /** Waits for a dialog and taps its button: 0 the first choice, 1 the second, 2 the third. */
    public static String answerDialog(int choice) {
        waitFor("a dialog", () -> dialogMessage() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = dialogMessage();
        // Any choice other than 0 or 1 taps the neutral button.
        dialog.getButton(choice == 0 ? AlertDialog.BUTTON_POSITIVE
                : choice == 1 ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL).performClick();
        // Runs the click's handler before the message is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    /** Waits until the app has committed an install session and gives back its status intent. */
    public static Intent committedSession() {
        final Intent[] found = new Intent[1];
        waitFor("a committed install session", () -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // Started activities without an action, or whose action doesn't begin with
            // Package_Installed, are consumed and lost to later reads of the queue.
            while (next != null && (next.getAction() == null || !next.getAction().startsWith("Package_Installed"))) {
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            found[0] = next;
            return next != null;
        });
        return found[0];
    }

    /** Answers as the system installer does: the status intent with its extras, to the activity. */
    public static void answerInstall(ActivityController<MainActivity> controller, Intent statusIntent, int status,
                                     String message) {
        // Works on a copy so the caller's statusIntent is left unchanged. A null message leaves
        // the message extra absent.
        Intent answer = new Intent(statusIntent);
        answer.putExtra(PackageInstaller.EXTRA_STATUS, status);
        if (message != null) {
            answer.putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message);
        }
        controller.newIntent(answer);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
