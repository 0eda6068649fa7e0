/*
 * Drives MainActivity through installs of .apkm archives, of separate APK parts and of single
 * APKs, with the system installer's answers supplied through TestHost. Archives are built in a
 * TemporaryFolder from APKs made by TestHost.buildApk. open() delivers an ACTION_VIEW intent and
 * settles the activity, installArchive() taps Install and returns the status intent of the
 * committed session, and TestHost.answerInstall feeds a status code and message back. InstallState
 * is static and shared between tests, so its splitSelected flag is cleared after each one. The
 * file also covers cancelling from the progress dialog, both during a long extraction and with
 * repeated Cancel taps.
 */
package com.dravero.appinstaller;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;


import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class InstallTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * splitSelected is a static flag that one test sets. Clearing it keeps the split hint from
     * appearing in later tests.
     */
    @After
    public void clearSplitFlag() {
        InstallState.splitSelected = false;
    }

    private File apk(String name, String pkg) throws Exception {
        // Every APK built here has version code 5, version name 5.0, min SDK 21, target SDK 34 and
        // label Five, so APKs differ only in file name and package.
        return TestHost.buildApk(tmp.getRoot(), name, pkg, 5, "5.0", 21, 34, "Five");
    }

    /** An .apkm with a base and a config split of pkg. */
    private File apkm(String name, String pkg) throws Exception {
        // A LinkedHashMap keeps insertion order, so the entries reach TestHost.zip as info.json,
        // then base, then split.
        Map<String, byte[]> entries = new LinkedHashMap<>();
        // info.json names the same package and version (5, "5.0") as the two APKs the archive
        // holds.
        entries.put("info.json", ("{\"pname\":\"" + pkg + "\",\"versioncode\":5,\"release_version\":\"5.0\"}").getBytes());
        entries.put("base.apk", TestHost.read(apk(name + ".base.apk", pkg)));
        // Both parts are full APKs of the same package; only the entry name split_config.en.apk
        // marks one of them as a config split.
        entries.put("split_config.en.apk", TestHost.read(apk(name + ".split.apk", pkg)));
        return TestHost.zip(tmp.newFile(name), entries);
    }

    private ActivityController<MainActivity> open(File file) {
        ActivityController<MainActivity> controller = TestHost.start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
        TestHost.settle(controller.get());
        return controller;
    }

    /** Opens the archive, taps Install and waits for the session the app commits. */
    private Intent installArchive(ActivityController<MainActivity> controller) {
        controller.get().findViewById(R.id.button_install).performClick();
        return TestHost.committedSession();
    }

    /**
     * Takes the oldest queued activity start from the application, or returns null when none is
     * queued.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void archiveWithTwoSplitsInstalls() throws Exception {
        ActivityController<MainActivity> controller = open(apkm("two.apkm", "com.example.two"));
        MainActivity activity = controller.get();
        Intent status = installArchive(controller);
        // Both parts of the archive go into one PackageInstaller session.
        assertEquals(1, activity.getPackageManager().getPackageInstaller().getAllSessions().size());
        // On success the result shows both in R.id.text and as a dialog, and the progress dialog
        // is gone.
        TestHost.answerInstall(controller, status, PackageInstaller.STATUS_SUCCESS, null);

        String done = activity.getString(R.string.function_succeeded);
        assertEquals(done, TestHost.text(activity, R.id.text));
        assertEquals(done, TestHost.dialogMessage());
        assertNull(activity.progressDialog);
        // the finished install clears the shown file: Install now picks a new one
        activity.findViewById(R.id.button_install).performClick();
        // With no file loaded, tapping Install starts an activity for a result with request code
        // 23.
        assertEquals(23, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void failureShowsTheMessageAndTheSplitHintWhereItApplies() throws Exception {
        ActivityController<MainActivity> controller = open(apkm("fail.apkm", "com.example.fail"));
        Intent status = installArchive(controller);
        // A plain failure shows an empty first line followed by the installer's message.
        TestHost.answerInstall(controller, status, PackageInstaller.STATUS_FAILURE, "INSTALL_FAILED_INVALID_APK");
        MainActivity activity = controller.get();
        assertEquals("\nINSTALL_FAILED_INVALID_APK", TestHost.text(activity, R.id.text));

        String hint = "Please select all split APK parts!";
        // The split hint depends on splitSelected and on the status and message. INCOMPATIBLE with
        // INSTALL_FAILED_MISSING_SPLIT gets the hint, and FAILURE with
        // INSTALL_FAILED_VERSION_DOWNGRADE does not. ABORTED without a message shows only the
        // aborted text, while ABORTED with a message ends with the hint.
        InstallState.splitSelected = true;
        TestHost.answerInstall(controller, status, PackageInstaller.STATUS_FAILURE_INCOMPATIBLE, "INSTALL_FAILED_MISSING_SPLIT");
        assertTrue(TestHost.text(activity, R.id.text).endsWith("INSTALL_FAILED_MISSING_SPLIT\n" + hint));
        TestHost.answerInstall(controller, status, PackageInstaller.STATUS_FAILURE, "INSTALL_FAILED_VERSION_DOWNGRADE");
        assertFalse(TestHost.text(activity, R.id.text).contains(hint));
        TestHost.answerInstall(controller, status, PackageInstaller.STATUS_FAILURE_ABORTED, null);
        assertEquals(activity.getString(R.string.function_aborted), TestHost.text(activity, R.id.text));
        TestHost.answerInstall(controller, status, PackageInstaller.STATUS_FAILURE_ABORTED, "verification failed");
        assertTrue(TestHost.text(activity, R.id.text).endsWith(hint));
    }

    @Test
    public void pendingUserActionStartsTheSystemConfirmation() throws Exception {
        ActivityController<MainActivity> controller = open(apkm("confirm.apkm", "com.example.confirm"));
        Intent status = installArchive(controller);
        // The confirmation travels as EXTRA_INTENT of the status intent, which is where
        // PackageInstaller puts it for STATUS_PENDING_USER_ACTION.
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL")
                .setComponent(new ComponentName("com.android.packageinstaller", "InstallStart"));
        TestHost.answerInstall(controller, new Intent(status).putExtra(Intent.EXTRA_INTENT, confirm),
                PackageInstaller.STATUS_PENDING_USER_ACTION, null);
        Intent started = nextStarted();
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", started.getAction());
        // Starting the confirmation leaves the result text empty.
        assertEquals("", TestHost.text(controller.get(), R.id.text));

        // a confirmation that would come back to this app is not started
        Intent own = new Intent(confirm).setComponent(new ComponentName("com.dravero.appinstaller", "X"));
        TestHost.answerInstall(controller, new Intent(status).putExtra(Intent.EXTRA_INTENT, own),
                PackageInstaller.STATUS_PENDING_USER_ACTION, null);
        assertNull(nextStarted());
    }

    @Test
    public void partsSentTogetherGoIntoOneSession() throws Exception {
        File base = apk("parts.base.apk", "com.example.parts");
        File split = apk("parts.split.apk", "com.example.parts");
        ArrayList<Uri> others = new ArrayList<>();
        others.add(Uri.fromFile(split));
        // With the auto extra the app installs without an Install tap. otherParts lists further
        // files that join the base in the same session.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(base)).putExtra("auto", true)
                .putParcelableArrayListExtra("otherParts", others);
        ActivityController<MainActivity> controller = TestHost.start(view);
        // No button is tapped here; the session is committed from the view intent alone.
        Intent status = TestHost.committedSession();
        assertEquals(1, controller.get().getPackageManager().getPackageInstaller().getAllSessions().size());
        TestHost.answerInstall(controller, status, PackageInstaller.STATUS_SUCCESS, null);
        assertEquals(controller.get().getString(R.string.function_succeeded), TestHost.text(controller.get(), R.id.text));

        // a part that can't be read stops the install with its error
        split.delete();
        // newIntent hands a copy of the view intent, with installerLoop set to false, to the
        // running activity. waitFor polls until the dialog message names FileNotFoundException,
        // the error from reading the deleted split.
        controller.newIntent(new Intent(view).putExtra("installerLoop", false));
        TestHost.waitFor("the error", () -> TestHost.dialogMessage() != null
                && TestHost.dialogMessage().contains("FileNotFoundException"));
    }

    @Test
    public void singleApkReachesTheSystemInstallerAfterTheUnknownAppsScreen() throws Exception {
        File file = apk("single.apk", "com.example.single");
        MainActivity activity = open(file).get();
        // With the install permission off, Install first opens the unknown-apps settings screen
        // with request code 24.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        activity.findViewById(R.id.button_install).performClick();
        final ShadowActivity.IntentForResult[] settings = new ShadowActivity.IntentForResult[1];
        TestHost.waitFor("the settings screen", () -> (settings[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings[0].intent.getAction());
        assertEquals(24, settings[0].requestCode);
        // The settings start is also queued on the application. Taking it off here means the wait
        // below finds the installer intent.
        nextStarted();

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // A RESULT_OK with the permission now granted makes the app continue to
        // ACTION_INSTALL_PACKAGE with the original file URI.
        shadowOf(activity).receiveResult(settings[0].intent, Activity.RESULT_OK, null);
        final Intent[] install = new Intent[1];
        TestHost.waitFor("the system installer", () -> (install[0] = nextStarted()) != null);
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install[0].getAction());
        assertEquals(Uri.fromFile(file), install[0].getData());
    }

    @Test
    public void cancelDuringExtractionAborts() throws Exception {
        File big = tmp.newFile("big.apks");
        // base.apk is 512 MiB of zeros (512 writes of a 1 << 20 = 1 MiB buffer), so extraction
        // lasts long enough to be caught in progress.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(big))) {
            out.putNextEntry(new ZipEntry("meta.json"));
            out.write("{\"appPkgName\":\"com.example.big\",\"versionCode\":1}".getBytes());
            out.putNextEntry(new ZipEntry("base.apk"));
            byte[] zeros = new byte[1 << 20];
            for (int i = 0; i < 512; i++) {
                out.write(zeros);
            }
            out.putNextEntry(new ZipEntry("split.apk"));
            out.write(zeros);
        }
        MainActivity activity = open(big).get();
        activity.findViewById(R.id.button_install).performClick();
        // Polls all threads until one named InstallMultipleApksFromArchive has extractEntry on its
        // stack, so that Cancel is tapped in the middle of extraction.
        TestHost.waitFor("the extraction", () -> Thread.getAllStackTraces().entrySet().stream().anyMatch(t ->
                t.getKey().getName().equals("InstallMultipleApksFromArchive")
                        && Arrays.toString(t.getValue()).contains("extractEntry")));
        // Cancel during extraction ends with the aborted text and with progressDialog cleared.
        activity.progressDialog.findViewById(R.id.Cancel).performClick();
        TestHost.waitFor("the abort", () -> activity.getString(R.string.function_aborted).equals(TestHost.text(activity, R.id.text)));
        assertNull(activity.progressDialog);
    }

    @Test
    public void secondCancelTapAfterFiveSecondsClosesTheDialog() {
        // An empty intent gives an activity with no file, which is enough to show the progress
        // dialog directly.
        MainActivity activity = TestHost.start(new Intent()).get();
        activity.showProgressDialog("work", 0, 0);
        Dialog dialog = activity.progressDialog;
        // The first tap only sets cancelRequested, and the dialog stays open.
        dialog.findViewById(R.id.Cancel).performClick();
        assertTrue(activity.app.cancelRequested);
        // One second after the first tap, a second tap still leaves the dialog open. Only a tap
        // six seconds after the first one dismisses it and clears progressDialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        dialog.findViewById(R.id.Cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        dialog.findViewById(R.id.Cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertNull(activity.progressDialog);
    }
}
