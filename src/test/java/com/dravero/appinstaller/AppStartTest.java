/*
 * Starts MainActivity under Robolectric and checks its first screen, the Exit button and the
 * switch between light and night themes. Each test builds its own activity with setup(), which
 * runs the lifecycle up to resumed. App-wide state is read from the TcApplication.instance
 * singleton.
 */
package com.dravero.appinstaller;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startsToTheMainScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertSame(TcApplication.instance, activity.getApplication());
        assertTrue(activity.findViewById(R.id.button_open).isEnabled());
        assertTrue(activity.findViewById(R.id.button_install).isEnabled());
        // An activity started without a file leaves the info view empty.
        assertEquals("", TestHost.text(activity, R.id.info));
        // no Shizuku service here
        assertEquals(View.GONE, activity.findViewById(R.id.checkbox_install_shizuku).getVisibility());
    }

    @Test
    public void exitClosesTheApp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.button_exit).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "notnight")
    public void nightModeSwitchesTheTheme() {
        // The controller is kept so that a configuration change can be delivered to this same
        // activity later.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        TcApplication app = TcApplication.instance;
        // In the notnight configuration uiThemeMode is 1 and the light styles apply; after the
        // switch it must be 0 with the black styles.
        assertEquals(1, app.uiThemeMode);
        assertEquals(R.style.MainThemeLight, controller.get().getThemeResId());
        assertEquals(R.style.DialogLight, app.getThemeStyle());

        // setQualifiers changes the resources, and a Configuration copied from them is passed to
        // configurationChange. The 200 ms idle lets work posted to the main looper run before the
        // theme is checked.
        RuntimeEnvironment.setQualifiers("+night");
        Configuration night = new Configuration(app.getResources().getConfiguration());
        controller.configurationChange(night);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        assertEquals(0, app.uiThemeMode);
        assertEquals(R.style.MainThemeBlack, controller.get().getThemeResId());
        assertEquals(R.style.DialogBlack, app.getThemeStyle());
    }
}
