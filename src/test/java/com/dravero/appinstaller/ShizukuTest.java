/*
 * Checks MainActivity's Shizuku install path under Robolectric, where no Shizuku service runs.
 * Setup opens a built APK with the "auto" and "shizuku" extras and waits for loading. After that,
 * the activity has started the Shizuku app and holds the file in pendingUri. Each test feeds a
 * permission answer to the activity's shizukuCallback by calling Shizuku's private dispatch method
 * from a separate thread and then running the main looper. The tests then check which activity
 * starts next and whether the callback is still registered.
 */
package com.dravero.appinstaller;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rikka.shizuku.Shizuku;

/**
 * Robolectric has no Shizuku service: an install through Shizuku opens the Shizuku app and keeps
 * the file pending until Shizuku answers the permission request.
 */
@RunWith(RobolectricTestRunner.class)
public class ShizukuTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private MainActivity activity;
    private Uri apk;

    @Before
    public void openWithShizuku() throws Exception {
        apk = Uri.fromFile(TestHost.buildApk(tmp.getRoot(), "shizuku.apk", "com.example.shizuku", 2, "2.0", 21, 34, "S"));
        // With "shizuku" set, the first test expects the Shizuku checkbox to be checked.
        Intent view = new Intent(Intent.ACTION_VIEW, apk).putExtra("auto", true).putExtra("shizuku", true);
        activity = TestHost.start(view).get();
        TestHost.settle(activity);
    }

    /**
     * Pops the oldest started activity not yet taken, or null. Each call consumes one, so tests
     * drain the start made during setup before checking later ones.
     */
    private Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Shizuku hands its permission answer to the registered listeners this way, from a binder thread. */
    private static void shizukuAnswers(int grantResult) throws Exception {
        // Reached by reflection and called with 0 and the grant result. Joining the thread and
        // then idling the main looper makes anything the listener posts finish before the test
        // asserts.
        Method dispatch = Shizuku.class.getDeclaredMethod("scheduleRequestPermissionResultListener", int.class, int.class);
        dispatch.setAccessible(true);
        Thread binder = new Thread(() -> {
            try {
                dispatch.invoke(null, 0, grantResult);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        binder.start();
        binder.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void shizukuInstallOpensTheShizukuAppAndKeepsTheFilePending() {
        assertTrue(((android.widget.CheckBox) activity.findViewById(R.id.checkbox_install_shizuku)).isChecked());
        Intent started = nextStarted();
        assertEquals(Intent.ACTION_MAIN, started.getAction());
        assertEquals("moe.shizuku.privileged.api", started.getPackage());
        assertEquals(apk, activity.pendingUri);
    }

    @Test
    public void grantRestartsThePendingInstallOnceAndUnregisters() throws Exception {
        // Takes the Shizuku-app start made during setup.
        nextStarted();
        Shizuku.addRequestPermissionResultListener(activity.shizukuCallback);
        shizukuAnswers(PackageManager.PERMISSION_GRANTED);
        // the install starts again: still no Shizuku here, so its app is opened again
        assertEquals("moe.shizuku.privileged.api", nextStarted().getPackage());
        assertNull(activity.pendingUri);
        // False means the callback was already gone, so it removed itself. The second answer below
        // then starts nothing, which shows the restart happened once.
        assertFalse(Shizuku.removeRequestPermissionResultListener(activity.shizukuCallback));
        shizukuAnswers(PackageManager.PERMISSION_GRANTED);
        assertNull(nextStarted());
    }

    @Test
    public void denialDropsThePendingInstall() throws Exception {
        nextStarted();
        Shizuku.addRequestPermissionResultListener(activity.shizukuCallback);
        shizukuAnswers(PackageManager.PERMISSION_DENIED);
        assertNull(nextStarted());
        assertFalse(Shizuku.removeRequestPermissionResultListener(activity.shizukuCallback));
    }
}
