/*
 * Checks the home screen: the pages its lessons WebView loads, its background music, and each
 * method of the JavaScript interface that the page calls as Android, invoked here directly from
 * Java. setUp registers every raw sound and collects every MediaPlayer the app creates, in order,
 * so the helpers can find the last sound or the last background tune by its source resource.
 * openHome must run before screen or page are used. Tests that leave home check where it went with
 * Host.assertWentTo or Host.next.
 */
package com.jaltedex.biblephonicspluslevelone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The home screen, and what its lessons page calls on the object that it registered as Android. */
@RunWith(RobolectricTestRunner.class)
public class Main2ActivityTest {

    /**
     * Every player created during a test, oldest first; none are removed, so released ones stay
     * and can be checked for END.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private ActivityController<Main2Activity> home;
    private Main2Activity screen;
    private Main2Activity.WebAppInterface page;

    @Before
    public void setUp() throws Exception {
        Host.playsRawResources();
        // Set before any activity exists, so the tune created during openHome is also caught.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /** Opens the home screen as a fresh install does, through MainActivity. */
    private void openHome() {
        home = Host.next(Host.launch());
        screen = home.get();
        // The object the app registered under the name Android, the same one the page's scripts
        // call; the cast fails if another type was registered.
        page = (Main2Activity.WebAppInterface) shadowOf(lessons()).getJavascriptInterface("Android");
    }

    private WebView lessons() {
        return screen.findViewById(R.id.activity_main_webview);
    }

    /** The background tune that plays last. */
    private MediaPlayer music() {
        // Only these three tunes count as background music; players with any other source are
        // skipped.
        List<Integer> tunes = Arrays.asList(R.raw.bg_a2, R.raw.bg_a3, R.raw.bg_a4);
        MediaPlayer music = null;
        for (MediaPlayer player : players) {
            // Keeps the latest match rather than the first, so after a tune is replaced this
            // returns the new player.
            if (tunes.contains(shadowOf(player).getSourceResId())) music = player;
        }
        return music;
    }

    private ShadowMediaPlayer lastPlayer() {
        // Throws if no player has been created yet.
        return shadowOf(players.get(players.size() - 1));
    }

    /** The lessons web view loaded this page of the app's assets, and the app ships it. */
    private void assertShows(String page) throws IOException {
        assertEquals("file:///android_asset/" + page, shadowOf(lessons()).getLastLoadedUrl());
        // Opening the asset throws if the app does not ship that page, which fails the test even
        // when the URL matched.
        screen.getAssets().open(page).close();
    }

    private int openAllowed() {
        // -1 means the value was never written.
        return screen.getSharedPreferences("MyPref", Context.MODE_PRIVATE).getInt("openAllowed", -1);
    }

    @Test
    public void homeShowsLessonsRocketAndLoopingMusic() throws IOException {
        openHome();
        assertShows("index.html");
        assertEquals("https://api.example/t/app/check.php", shadowOf((WebView) screen.findViewById(R.id.web_check)).getLastLoadedUrl());
        // The rocket animation is checked only after window focus is given.
        home.windowFocusChanged(true);
        assertTrue(((AnimationDrawable) screen.findViewById(R.id.rocket_image).getBackground()).isRunning());
        MediaPlayer music = music();
        assertTrue(music.isLooping());
        assertEquals(State.STARTED, shadowOf(music).getState());
        // pause and resume act on the same player, as the last check confirms, rather than
        // creating a new one.
        home.pause();
        assertEquals(State.PAUSED, shadowOf(music).getState());
        home.resume();
        assertEquals(State.STARTED, shadowOf(music).getState());
        assertEquals(music, music());
    }

    @Test
    public void offlineOpensLessonsWhileAllowedCountingDownThenOfflinePage() throws IOException {
        Host.offline();
        // One offline open left: the first openHome shows the lessons, leaves the check page
        // unloaded and brings the count to 0, and the second, with 0 left, shows offline.html.
        Host.context().getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit().putInt("openAllowed", 1).commit();
        openHome();
        assertShows("index.html");
        assertNull(shadowOf((WebView) screen.findViewById(R.id.web_check)).getLastLoadedUrl());
        assertEquals(0, openAllowed());
        openHome();
        assertShows("offline.html");
    }

    @Test
    public void wifiOnlyDeviceOpensTheLessonsOnline() throws IOException {
        Host.wifiOnly();
        openHome();
        assertShows("index.html");
        // check_inet answers yes on wifi alone, with no mobile network info.
        assertEquals("yes", page.check_inet());
    }

    @Test
    public void pageLoadErrorToastsAndLoadsLessonsAgain() throws IOException {
        openHome();
        lessons().loadUrl("file:///android_asset/missing.html");
        // Robolectric loads nothing and reports no error itself, so the test calls the client's
        // onReceivedError directly with WebViewClient's unknown-error code.
        shadowOf(lessons()).getWebViewClient().onReceivedError(lessons(), -1, "not found", "file:///android_asset/missing.html");
        assertEquals("Check your internet connection", ShadowToast.getTextOfLatestToast());
        assertShows("index.html");
    }

    @Test
    public void backGoesBackInPageHistory() {
        openHome();
        // Two history entries make a previous page available, so the back key is expected to go
        // back once in the page and be consumed, returning true.
        shadowOf(lessons()).pushEntryToHistory("file:///android_asset/index.html");
        shadowOf(lessons()).pushEntryToHistory("file:///android_asset/index.html#b");
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(lessons()).getGoBackInvocations());
    }

    @Test
    public void lessonSoundsPlayTheirRawFiles() {
        openHome();
        page.playLetter("b");
        assertEquals(R.raw.b_sound, lastPlayer().getSourceResId());
        assertEquals(State.STARTED, lastPlayer().getState());
        page.playImage("drop");
        ShadowMediaPlayer image = lastPlayer();
        assertEquals(R.raw.drop, image.getSourceResId());
        // stopa pauses the current image sound rather than releasing it.
        page.stopa();
        assertEquals(State.PAUSED, image.getState());
    }

    @Test
    public void stopaWithNoSoundPlayingAndNamesWithNoSoundDoNothing() {
        openHome();
        // Called before any sound exists, so it must cope with no current player.
        page.stopa();
        page.playtext();
        // Names with no matching sound are expected to do nothing, without throwing.
        page.playImage("nothing");
        page.playLetter("A");
        page.playImage("drop");
        lastPlayer().setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // Idling 2 seconds outlasts the 1000 ms registered by Host.playsRawResources, so the drop
        // sound completes and its player ends up released, in END.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(State.END, lastPlayer().getState());
        // stopa on a released player must not throw under the EMULATE mode set above.
        page.stopa();
    }

    @Test
    public void effectsPlayTheirSoundsAndAnUnknownOneNone() {
        openHome();
        // Effect names and their expected sounds pair by index.
        String[] effects = {"complete", "correct", "completed", "wrong", "drop"};
        int[] sounds = {R.raw.completeeffect, R.raw.correct, R.raw.completed, R.raw.wrong, R.raw.drop};
        for (int i = 0; i < effects.length; i++) {
            page.showToast(effects[i]);
            assertEquals(sounds[i], lastPlayer().getSourceResId());
            assertEquals(State.STARTED, lastPlayer().getState());
        }
        // An effect name with no sound creates no player, so the count stays the same.
        int played = players.size();
        page.showToast("cheer");
        assertEquals(played, players.size());
    }

    private VideoView playVideo(String name) {
        openHome();
        MediaPlayer music = music();
        page.playVideo(name);
        // The background tune is released before the video screen starts.
        assertEquals(State.END, shadowOf(music).getState());
        // Takes the intent that playVideo started from home and opens Main3Activity through setup.
        Main3Activity video = Host.<Main3Activity>next(screen).get();
        return video.findViewById(R.id.videoView);
    }

    @Test
    public void playVideoStopsMusicAndPlaysABundledVideo() {
        VideoView video = playVideo("abc");
        // A name the app bundles plays as a raw resource URI.
        assertEquals("android.resource://" + Host.PACKAGE + "/" + R.raw.abc, shadowOf(video).getVideoURIString());
        assertEquals(org.robolectric.shadows.ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
    }

    @Test
    public void playVideoPlaysADownloadedVideoFromStorage() {
        VideoView video = playVideo("b_video");
        // A name that is not bundled is read as an .mp4 from the external folder that the download
        // screen fills.
        assertEquals(Environment.getExternalStorageDirectory() + "/Android/.com.jaltedex.biblephonicspluslevelone/b_video.mp4",
                shadowOf(video).getVideoURIString());
    }

    @Test
    public void pagePrefsKeepStringsAndZeroWhenNeverSet() {
        openHome();
        page.setPref("level", "2");
        // setPref writes to MyPrefsFile, a different file from the MyPref that holds the key and
        // the download progress.
        assertEquals("2", screen.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).getString("level", null));
        page.getPref("level");
        // getPref reports the value in a toast, and 0 for a key that was never set.
        assertEquals("2", ShadowToast.getTextOfLatestToast());
        page.getPref("score");
        assertEquals("0", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setKeyKeepsTheKeyAndStartsAgain() {
        openHome();
        page.set_key("abc-123");
        // set_key stores appKey in MyPref and restarts MainActivity, raising no toast.
        assertEquals("abc-123", page.get_key());
        assertEquals("abc-123", screen.getSharedPreferences("MyPref", Context.MODE_PRIVATE).getString("appKey", null));
        Host.assertWentTo(screen, MainActivity.class);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setKeyNoneSaysTheDeviceIsDeactivated() {
        openHome();
        // The value none is still stored; it only adds the deactivation toast.
        page.set_key("none");
        assertEquals("This device has been deactived.", ShadowToast.getTextOfLatestToast());
        assertEquals("none", screen.getSharedPreferences("MyPref", Context.MODE_PRIVATE).getString("appKey", null));
    }

    @Test
    public void resetAllowedGivesThreeOfflineOpensAgain() {
        Host.offline();
        openHome();
        // One offline open from a fresh install leaves 2; reset_allowed puts it back to 3.
        assertEquals(2, openAllowed());
        page.reset_allowed();
        assertEquals(3, openAllowed());
    }

    @Test
    public void checkInetSaysYesOnlineAndNoWithAToastOffline() {
        openHome();
        // Online under Robolectric's default network; after going offline the same call answers no
        // and shows a toast.
        assertEquals("yes", page.check_inet());
        Host.offline();
        assertEquals("no", page.check_inet());
        assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageNavigationAlertsOpensTheBrowserAndStartsAgain() {
        openHome();
        page.showAlert("Well done!");
        assertEquals("Well done!", ShadowToast.getTextOfLatestToast());
        page.open_exWeb("https://example.org/more");
        // Taking open_exWeb's intent here leaves go_index's intent as the next one for
        // assertWentTo.
        Intent browser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://example.org/more"), browser.getData());
        page.go_index();
        Host.assertWentTo(screen, MainActivity.class);
    }

    @Test
    public void showImageStopsMusicAndANewTunePlaysOnReturn() {
        openHome();
        MediaPlayer music = music();
        // showImage releases the tune; navi and a pause and resume then start a new tune player, a
        // different object from the released one.
        page.showImage("apple");
        assertEquals(State.END, shadowOf(music).getState());
        page.navi("b");
        home.pause().resume();
        assertFalse(music == music());
        assertEquals(State.STARTED, shadowOf(music()).getState());
    }
}
