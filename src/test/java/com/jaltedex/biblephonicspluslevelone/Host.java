/*
 * Puts the Robolectric device into a given state and moves through the app's activities the way
 * Android would. Tests first set up state (stored preferences, network, media info), then call
 * launch, then follow each started activity with next or check the final hop with assertWentTo.
 * Both next and assertWentTo take the started intent out of the activity's queue, so each intent
 * can be followed or asserted once, not both. Callers that only need to know that something was
 * started peek instead.
 */
package com.jaltedex.biblephonicspluslevelone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;

/** Drives the app under Robolectric the way Android does: the launcher, the activities it starts, the device. */
final class Host {

    static final String PACKAGE = "com.jaltedex.biblephonicspluslevelone";

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The device plays every raw resource that the app ships, and nothing else. */
    static void playsRawResources() throws IllegalAccessException {
        // For every field of R.raw, registers media info under the android.resource URI built from
        // the package and the field's int value, with a 1000 ms duration and no preparation delay,
        // so each such sound plays for one second.
        for (Field raw : R.raw.class.getFields()) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + PACKAGE + "/" + raw.getInt(null)),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
    }

    /** Stores a licence key and the videos downloaded so far, as the app stores them. */
    static void keyed(int item, int fs) {
        // commit writes before returning, so a launch right after this sees the key, item and fs
        // exactly as given.
        context().getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit()
                .putString("appKey", "key").putInt("item", item).putInt("fs", fs).commit();
    }

    private static ShadowConnectivityManager connectivity() {
        return shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    static void offline() {
        for (int type : new int[]{ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            // Both networks are still reported available, only not connected.
            connectivity().setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
    }

    /** A device without mobile radio, such as a wifi-only tablet, on wifi. */
    static void wifiOnly() {
        // Null rather than disconnected info, so the code under test sees no mobile network at
        // all.
        connectivity().setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        connectivity().setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Launches the app as the launcher does: the MAIN/LAUNCHER activity of the manifest. */
    static Activity launch() {
        return start(context().getPackageManager().getLaunchIntentForPackage(PACKAGE)).get();
    }

    /** Opens the screen that this one started last, as Android does. */
    static <T extends Activity> ActivityController<T> next(Activity from) {
        // getNextStartedActivity removes the intent it returns, so a second call on the same
        // activity gives the next intent or null.
        return start(shadowOf(from).getNextStartedActivity());
    }

    /** The activity closed itself and opened this screen. */
    static void assertWentTo(Activity from, Class<? extends Activity> screen) {
        // This takes the started intent just as next does, so the same activity can't be followed
        // with next afterwards.
        assertEquals(screen.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
        assertTrue(from.isFinishing());
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> ActivityController<T> start(Intent intent) {
        try {
            // The cast is not checked against T; a wrong T shows up as a ClassCastException where
            // the caller uses the result.
            Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // setup runs create, start, postCreate and resume and makes the activity visible, so
            // every screen is returned resumed.
            return Robolectric.buildActivity(screen, intent).setup();
        } catch (ClassNotFoundException e) {
            // A component that names a class missing from the class path fails the test here.
            throw new IllegalStateException(e);
        }
    }
}
