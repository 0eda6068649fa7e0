package com.dravero.appinstaller;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("", ((TextView) a.findViewById(R.id.info)).getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.checkbox_install_shizuku).getVisibility());
        System.out.println("ext=" + android.os.Environment.getExternalStorageDirectory() + " dirs=" + java.util.Arrays.toString(a.getExternalFilesDirs(null)) + " roots=" + java.util.Arrays.toString(TcApplication.instance.getStorageRoots(true)) + " cache=" + a.getCacheDir());
    }
}
