/*
 * Walks the app as one launch would. It registers the raw sounds, launches the launcher activity,
 * then prints each screen in turn and opens through Host.next whatever that screen started. The
 * walk stops at the first screen that starts nothing. shows lists what a screen displays, adding
 * only the parts present: the lessons page URL, the video URI, the permissions asked for and the
 * latest toast.
 */
package com.jaltedex.biblephonicspluslevelone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The start, not a test (its name keeps it out of the test run): launches the app under Robolectric as Android's
 * launcher does, follows each activity that it starts, and prints each screen and what it shows.
 * Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Host.playsRawResources();
        Activity screen = Host.launch();
        while (true) {
            System.out.println("Screen: " + screen.getClass().getSimpleName() + shows(screen));
            // peek leaves the intent queued for Host.next, which takes it; taking it here would
            // leave next with nothing.
            if (shadowOf(screen).peekNextStartedActivity() == null) break;
            screen = Host.next(screen).get();
        }
    }

    private static String shows(Activity screen) {
        StringBuilder shows = new StringBuilder();
        // findViewById gives null on screens without these views, which the null checks below rely
        // on.
        WebView lessons = screen.findViewById(R.id.activity_main_webview);
        if (lessons != null) shows.append(", page ").append(shadowOf(lessons).getLastLoadedUrl());
        VideoView video = screen.findViewById(R.id.videoView);
        if (video != null) shows.append(", video ").append(shadowOf(video).getVideoURIString());
        ShadowActivity.PermissionsRequest asks = shadowOf(screen).getLastRequestedPermission();
        if (asks != null) shows.append(", asks for ").append(String.join(", ", asks.requestedPermissions));
        // ShadowToast keeps the latest toast of the whole run, so a screen that shows none repeats
        // the previous screen's toast.
        if (ShadowToast.getTextOfLatestToast() != null) shows.append(", toast: ").append(ShadowToast.getTextOfLatestToast());
        return shows.toString();
    }
}
