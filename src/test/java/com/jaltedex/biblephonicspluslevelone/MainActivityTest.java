package com.jaltedex.biblephonicspluslevelone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the launcher's activity sends the app where the stored key and downloads say. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static void assertGoesTo(Class<? extends Activity> screen) {
        Activity main = Host.launch();
        assertEquals(screen.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void freshInstallGoesHome() {
        assertGoesTo(Main2Activity.class);
    }

    @Test
    public void keyWithVideosMissingGoesToDownload() {
        Host.keyed(30, 0);
        assertGoesTo(download.class);
    }

    @Test
    public void keyWithAllVideosGoesHome() {
        Host.keyed(31, 0);
        assertGoesTo(Main2Activity.class);
    }
}
