/*
 * Checks where launching sends the app: with no stored key it goes home, and with a key it goes to
 * download while the stored item is 30 and home at 31, the value that a full download leaves.
 */
package com.jaltedex.biblephonicspluslevelone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The launcher's activity sends the app where the stored key and downloads say. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void freshInstallGoesHome() {
        Host.assertWentTo(Host.launch(), Main2Activity.class);
    }

    @Test
    public void keyWithVideosMissingGoesToDownload() {
        Host.keyed(30, 0);
        Host.assertWentTo(Host.launch(), download.class);
    }

    @Test
    public void keyWithAllVideosGoesHome() {
        Host.keyed(31, 0);
        Host.assertWentTo(Host.launch(), Main2Activity.class);
    }
}
