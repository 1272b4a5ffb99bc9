/*
 * Drives the download screen from launch to finish. Each test stores a key and progress with
 * Host.keyed, launches through MainActivity and grants the storage permission by hand. For real
 * downloads it first writes the files into a temporary folder and then runs a MediaServer over
 * that folder while the permission is granted. The main looper is idled in a polling loop while
 * the screen's background work runs. Results are checked in the videos folder and in the MyPref
 * preferences. The order matters: the files must exist before the grant, since the screen starts
 * fetching once permission is granted.
 */
package com.jaltedex.biblephonicspluslevelone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import media.MediaServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

/** The download screen fetches the lesson videos from the media server (the stand-in in stubs/). */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * Per-test folder whose files the server returns by name; the failure test leaves it empty, so
     * the video it asks for is missing there.
     */
    @Rule
    public TemporaryFolder served = new TemporaryFolder();

    /**
     * Where the screen is expected to save videos; assertDownloaded expects exactly 31 - from
     * files in it and nothing else, and File.list gives null if it was never created.
     */
    private final File videos = new File(Environment.getExternalStorageDirectory(), "Android/.com.jaltedex.biblephonicspluslevelone");

    /** Launches a keyed install, which MainActivity sends to the download screen. */
    private static download openDownload(int item, int fs) {
        // keyed commits synchronously, so MainActivity reads this key and item at launch and, as
        // MainActivityTest shows, goes to download while item is below 31.
        Host.keyed(item, fs);
        // next takes the intent MainActivity started and builds the screen through setup, so it is
        // already resumed and its permission request is recorded by the time this returns.
        return Host.<download>next(Host.launch()).get();
    }

    /** Grants the storage permission that the screen asked for, as the user does. */
    private static void grant(download screen) {
        // Robolectric only records the request; the test grants it on the application shadow so
        // later permission checks pass, then calls the result callback itself with the recorded
        // request code.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        shadowOf(screen.getApplication()).grantPermissions(request.requestedPermissions);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
    }

    /** Serves refiles[from] to refiles[30], grants the permission and waits for the screen to go home. */
    private int downloadFrom(download screen, int from) throws Exception {
        int bytes = 0;
        for (int i = from; i < 31; i++) {
            // Each file's bytes are its own name repeated i + 1 times, so every file differs in
            // content and length; index 29, for example, gets 30 copies of refiles[29]. refiles
            // must have at least 31 entries.
            byte[] video = screen.refiles[i].repeat(i + 1).getBytes(StandardCharsets.UTF_8);
            Files.write(served.getRoot().toPath().resolve(screen.refiles[i]), video);
            // The total returned is the amount by which assertDownloaded expects the stored fs
            // value to have grown.
            bytes += video.length;
        }
        // The server runs only for the grant and the wait, and closing it after the wait keeps it
        // up until the screen has finished and started its next activity.
        try (MediaServer server = new MediaServer(served.getRoot().toPath())) {
            grant(screen);
            // peekNextStartedActivity leaves the intent queued, so Host.assertWentTo below can
            // still take it.
            await(() -> screen.isFinishing() && shadowOf(screen).peekNextStartedActivity() != null);
        }
        Host.assertWentTo(screen, Main2Activity.class);
        return bytes;
    }

    /** Runs the main thread, as Android does while the downloads go on in the background, until this holds. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms for up to 30 seconds, then fails with "timed out"; idling the main
        // looper between checks lets callbacks posted by the background downloads run.
        long end = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void assertDownloaded(download screen, int from, int fs) throws Exception {
        String[] kept = videos.list();
        // One entry per downloaded video: from 0 gives 31, from 29 gives 2, from 30 gives 1.
        assertEquals(31 - from, kept.length);
        for (int i = from; i < 31; i++) {
            Path video = served.getRoot().toPath().resolve(screen.refiles[i]);
            // Compares the bytes, so a truncated or swapped file fails even when the file count is
            // right.
            assertArrayEquals(Files.readAllBytes(video), Files.readAllBytes(new File(videos, screen.refiles[i]).toPath()));
        }
        SharedPreferences prefs = screen.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        // item is expected to be 31 after any successful run, whatever it started from, which is
        // the value at which MainActivity goes straight home.
        assertEquals(31, prefs.getInt("item", 0));
        assertEquals(fs, prefs.getInt("fs", 0));
    }

    @Test
    public void downloadsEveryVideoThenGoesHome() throws Exception {
        download screen = openDownload(0, 0);
        // The first permission asked for is storage write, requested as soon as the screen opens.
        assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        assertDownloaded(screen, 0, downloadFrom(screen, 0));
    }

    @Test
    public void resumesAtTheSavedItem() throws Exception {
        // Resuming at 29 with 1000 stored: only refiles[29] and refiles[30] are served and
        // expected, and fs must end at 1000 plus their byte count.
        download screen = openDownload(29, 1000);
        assertDownloaded(screen, 29, 1000 + downloadFrom(screen, 29));
    }

    @Test
    public void wifiOnlyDeviceDownloadsToo() throws Exception {
        // The mobile network info is null here, so the screen must download without it.
        Host.wifiOnly();
        download screen = openDownload(30, 0);
        assertDownloaded(screen, 30, downloadFrom(screen, 30));
    }

    @Test
    public void aFailedDownloadSaysSoAndClosesTheDialog() throws Exception {
        download screen = openDownload(30, 0);
        // The folder is empty, so the server answers 404 for the one video that item 30 asks for.
        try (MediaServer server = new MediaServer(served.getRoot().toPath())) {
            grant(screen);
            await(() -> ShadowToast.getTextOfLatestToast() != null);
        }
        assertEquals(" Download failed. Restart the app to download videos. ", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A failed download leaves item at 30, so the next launch goes to the download screen
        // again.
        assertEquals(30, screen.getSharedPreferences("MyPref", Context.MODE_PRIVATE).getInt("item", 0));
    }

    @Test
    public void offlineToastsAndDownloadsNothing() {
        Host.offline();
        download screen = openDownload(0, 0);
        grant(screen);
        // The test expects this toast right after the grant, with no looper idling, and neither a
        // videos folder nor any dialog afterwards.
        assertEquals(" Not internet connection found. Restart the app to download videos. ", ShadowToast.getTextOfLatestToast());
        assertFalse(videos.exists());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void videosAlreadyThereGoStraightHome() throws Exception {
        // Both calls must return true, so the folder must not exist when the test starts; a
        // non-empty folder is expected to send the screen home without asking for the permission,
        // even with item 0 stored.
        assertTrue(videos.mkdirs() && new File(videos, "z_video.mp4").createNewFile());
        download screen = openDownload(0, 0);
        assertNull(shadowOf(screen).getLastRequestedPermission());
        Host.assertWentTo(screen, Main2Activity.class);
    }
}
