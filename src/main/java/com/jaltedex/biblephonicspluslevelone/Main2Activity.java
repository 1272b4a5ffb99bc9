/*
 * Hosts the lesson pages, bundled HTML in a WebView, and lets their script drive native audio,
 * navigation, video playback and stored settings through a bridge object registered as "Android".
 * On launch it checks connectivity. Online, it loads a remote check page in a second WebView
 * beside the local index. Offline, it spends one of a stored count of offline opens, and shows the
 * offline page once the count is used up. The count and the app key live in the "MyPref"
 * preferences shared with the other activities, while looping background music, picked at random,
 * follows the activity's pause and resume, with the state field telling onResume whether to start
 * a fresh track.
 */
package com.jaltedex.biblephonicspluslevelone;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.Random;

public class Main2Activity extends AppCompatActivity {

    /**
     * "0" while the page is showing; leavePage and play_video set "1" after releasing the
     * background player, so onPause skips pausing it and onResume starts a new track.
     */
    String state = "0";
    String textAudio = "";
    public String appKey = "none";
    /**
     * Offline launches still permitted; read from "MyPref" with 3 as the default, decremented by
     * check_allowed and set back to 3 by reset_allowed_an.
     */
    public int openAllowed = 0;

    /**
     * Player of the latest playImageAudio sound, kept so the page's stopa call can pause it; null
     * when none is playing.
     */
    MediaPlayer imagePlayer;
    MediaPlayer mpbg;
    /**
     * Preference file used only by the page's setPref and getPref, separate from the "MyPref" file
     * that holds the key and the offline count.
     */
    public static final String PREFS_NAME = "MyPrefsFile";

    AnimationDrawable rocketAnimation;

    private WebView mWebView;

    /**
     * Helper view that loads the remote check page when online; it gets its own bridge, so that
     * page can call set_key and reset_allowed just as the local pages can.
     */
    private WebView wCheck;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);

        Context context = getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences("MyPref", MODE_PRIVATE);
        appKey = prefs.getString("appKey", "none");//no id: default value
        openAllowed = prefs.getInt("openAllowed", 3);//no id: default value

        Random rand = new Random();
        // One of 1, 2 or 3, choosing which rocket animation backs the image.
        final int random = rand.nextInt(3)+1;

        ImageView rocketImage = findViewById(R.id.rocket_image);

        if(random==1){
            rocketImage.setBackgroundResource(R.drawable.a2_rocket_thrust);
        } else if(random==2){
            rocketImage.setBackgroundResource(R.drawable.a3_rocket_thrust);
        } else if(random==3){
            rocketImage.setBackgroundResource(R.drawable.a4_rocket_thrust);
        }else {
            rocketImage.setBackgroundResource(R.drawable.a2_rocket_thrust);
        }

        // The background set above is an animation drawable, so the cast holds; it is started
        // later in onWindowFocusChanged.
        rocketAnimation = (AnimationDrawable) rocketImage.getBackground();

        mWebView = findViewById(R.id.activity_main_webview);
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setBackgroundColor(Color.TRANSPARENT);

        // Page script reaches the public @JavascriptInterface methods of WebAppInterface as
        // window.Android.
        mWebView.addJavascriptInterface(new WebAppInterface(this), "Android");

        wCheck = findViewById(R.id.web_check);
        wCheck.setWebViewClient(new WebViewClient());
        wCheck.getSettings().setJavaScriptEnabled(true);

        wCheck.addJavascriptInterface(new WebAppInterface(this), "Android");
        // Runs after both views are configured, since it may load either of them.
        check_allowed();

        // Replaces the plain client set above, so a failed load in the main view shows a toast and
        // falls back to the local index page.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.i("WEB_VIEW_TEST", "error code:" + errorCode);
                redirect();
            }
        });

    }



        /**
         * Bridge exposed to page script; each method hands its arguments to an activity method, so
         * the behaviour lives in the activity rather than here.
         */
        public class WebAppInterface {
            Context mContext;

            WebAppInterface(Context c) {
                mContext = c;
            }

            /**
             * Despite its name, plays one of the fixed effect sounds through playAudio.
             */
            @JavascriptInterface
            public void showToast(String sound) {
                playAudio(null,sound);

            }

            @JavascriptInterface
            public void stopa() {
                stopaj();

            }
            @JavascriptInterface
            public void showAlert(String toast) {
                Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();

            }

            @JavascriptInterface
            public void obcd() {

            }

            /**
             * Like navi below, passes to leavePage, which marks the page as left and stops the
             * background music.
             */
            @JavascriptInterface
            public void showImage(String image) {
               leavePage(null, image);

            }

            @JavascriptInterface
            public void playVideo(String video) {
                play_video(null, video);

            }

            @JavascriptInterface
            public void navi(String page) {
               leavePage(null, page);

            }

            @JavascriptInterface
            public void playImage(String name) {
                playImageAudio(null,name);

            }

            @JavascriptInterface
            public void playLetter(String name) {
                playLetterAudio(null,name);

            }

            @JavascriptInterface
            public void levelComplete(String level_name) {
            }

            @JavascriptInterface
            public void setPref(String name, String val) {
                setPrefVal(name, val);

            }
            /**
             * Shows the stored value as a toast; nothing is returned to the script.
             */
            @JavascriptInterface
            public void getPref(String name) {
                getPrefVal(name);

            }

            @JavascriptInterface
            public void set_key(String key) {
                set_key_an(key);

            }
            /**
             * Returns the key loaded from "MyPref" at creation, or the one set since by set_key.
             */
            @JavascriptInterface
            public String get_key() {
                return appKey;

            }

            @JavascriptInterface
            public void reset_allowed() {
                reset_allowed_an();

            }
            @JavascriptInterface
            public void playtext() {
                playImageAudio(null, textAudio);

            }
            @JavascriptInterface
            public void go_index() {
                web_index();

            }

            @JavascriptInterface
            public void open_exWeb(String url) {
                exWeb(url);

            }

            /**
             * Returns isInternetOn's answer to the script, adding a toast when it is "no".
             */
            @JavascriptInterface
            public String check_inet() {
               String info = isInternetOn();
              if (info.equals("no")) Toast.makeText(mContext, "No Internet Connection", Toast.LENGTH_SHORT).show();
                  return info;

            }
        }

    public void check_allowed(){
        String internet_allowed = isInternetOn();
        // Any answer other than "no" takes the online branch. Offline example: with 3 opens
        // stored, launches one to three load index.html and leave 2, 1 and 0, and the fourth loads
        // offline.html and stores nothing.
        if(internet_allowed.equals("no")){
            //check times
            if (openAllowed<1) mWebView.loadUrl("file:///android_asset/offline.html");
            else {
                mWebView.loadUrl("file:///android_asset/index.html");
                openAllowed = openAllowed-1;
                Context context = getApplicationContext();
                SharedPreferences.Editor editor = context.getSharedPreferences("MyPref", MODE_PRIVATE).edit();
                editor.putInt("openAllowed", openAllowed);
                // commit writes synchronously, so the reduced count is stored before the page can
                // act.
                editor.commit();
            }

        }else {
            //call api and load index
            wCheck.loadUrl("https://api.example/t/app/check.php");
            // The local index loads whatever the check page does, and the stored count is not
            // touched while online.
            mWebView.loadUrl("file:///android_asset/index.html");
        }
    }

    /**
     * Called from the main view's error callback; the bundled index needs no network.
     */
    public void redirect(){
        Toast.makeText(this, "Check your internet connection", Toast.LENGTH_SHORT).show();
        mWebView.loadUrl("file:///android_asset/index.html");

    }

    public void exWeb(String url){
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);
    }

    //--------------------------App---------------------------------------------

    public void web_index(){
        // Sends control back through MainActivity, which picks the next screen from the stored key
        // and download count.
        Intent goIndex = new Intent(getApplicationContext(), MainActivity.class);
        startActivity(goIndex);
        finish();
    }

    public void reset_allowed_an(){
        Context context = getApplicationContext();
        SharedPreferences.Editor editor = context.getSharedPreferences("MyPref", MODE_PRIVATE).edit();
        // Restores the full allowance of 3 both on disk and in the field, so the current session
        // and later launches agree.
        editor.putInt("openAllowed", 3);
        editor.commit();
        openAllowed = 3;
    }

    public void set_key_an(String key){
        // A key of "none" is still stored, and MainActivity treats it as no key, routing straight
        // back to this screen.
        if(key.equals("none")) Toast.makeText(this, "This device has been deactived.", Toast.LENGTH_SHORT).show();
        appKey = key;
        Context context = getApplicationContext();
        SharedPreferences.Editor editor = context.getSharedPreferences("MyPref", MODE_PRIVATE).edit();
        editor.putString("appKey", appKey);
        editor.commit();

        // Restarting through MainActivity lets it route to the download screen when a key is set
        // and fewer than 31 files are recorded as downloaded.
        Intent goIndex = new Intent(getApplicationContext(), MainActivity.class);
        startActivity(goIndex);
        finish();
    }

    public  void setPrefVal(String name, String val){
        Context context = getApplicationContext();
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(name, val);
        editor.commit();
    }

    public void getPrefVal(String name){
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // A name never stored shows "0".
        String value = settings.getString(name, "0");
        Toast.makeText(getApplicationContext(), value, Toast.LENGTH_SHORT).show();
    }

    public void stopaj(){
        // Only pauses; the player stays referenced until its completion listener clears it or a
        // later playImageAudio replaces it.
        if (imagePlayer != null) imagePlayer.pause();
    }

    public void startbg(){
        Random rand = new Random();
        // Picks 1, 2 or 3 to choose the track, as onCreate does for the rocket image.
        int random = rand.nextInt(3)+1;

        if(random==1){
            mpbg = MediaPlayer.create(this, R.raw.bg_a2);
        }else if(random==2){
            mpbg = MediaPlayer.create(this, R.raw.bg_a3);
        }else if(random==3){
            mpbg = MediaPlayer.create(this, R.raw.bg_a4);
        }else {
            mpbg = MediaPlayer.create(this, R.raw.bg_a2);
        }

        // Loops until released by stopbg, at half volume on both channels.
        mpbg.setLooping(true);
        mpbg.setVolume(0.5f, 0.5f);
        mpbg.start();
    }

    public synchronized void stopbg(){
        // Returns at once without a player, so leavePage followed by onDestroy releases only once;
        // synchronized shares the activity's lock with onPause and onResume, so release cannot
        // interleave with their pause and start calls.
        if (mpbg == null) return;
        mpbg.release();
        mpbg = null;
    }

    public void leavePage(View view, String target) {
        // Marks the page as left, so onResume starts a fresh track instead of resuming the
        // released one.
        state = "1";
        stopbg();
    }

    public void play_video(View view, String video) {
        state = "1";
        stopbg();
        Intent goVideo = new Intent(getApplicationContext(), Main3Activity.class);
        goVideo.putExtra("key", "value");
        // Main3Activity maps this name either to a bundled resource or to a downloaded file.
        goVideo.putExtra("video",video);
        startActivity(goVideo);
    }

    public void playAudio(View view, String message) {

        // Names outside these five play nothing. Each call creates its own player and releases it
        // in its completion listener, so overlapping sounds do not share a player.
        if(message.equals("complete")) {
            final MediaPlayer mediaPlayer = MediaPlayer.create(this, R.raw.completeeffect);
            mediaPlayer.start();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    mediaPlayer.release();
                }
            });
        } else if(message.equals("correct")) {
            final MediaPlayer mediaPlayer = MediaPlayer.create(this, R.raw.correct);
            mediaPlayer.start();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    mediaPlayer.release();
                }
            });
        } else if(message.equals("completed")) {
            final MediaPlayer mediaPlayer = MediaPlayer.create(this, R.raw.completed);
            mediaPlayer.start();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    mediaPlayer.release();
                }
            });
        } else if(message.equals("wrong")) {
            final MediaPlayer mediaPlayer = MediaPlayer.create(this, R.raw.wrong);
            mediaPlayer.start();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    mediaPlayer.release();
                }
            });
        }else if(message.equals("drop")) {
            final MediaPlayer mediaPlayer = MediaPlayer.create(this, R.raw.drop);
            mediaPlayer.start();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    mediaPlayer.release();
                }
            });
        }
    }

    public void playImageAudio(View view, String message) {
        // Looks the name up as a raw resource, so "drop" resolves to R.raw.drop; 0 means no such
        // resource and the call returns silently.
        int id = this.getResources().getIdentifier(message, "raw", this.getPackageName());
        if (id == 0) return;
        imagePlayer = MediaPlayer.create(this, id);
        imagePlayer.start();
        imagePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                mp.release();
                // A newer call may have replaced imagePlayer while this one played; clearing the
                // field only when it still holds this player keeps the newer one reachable for
                // stopa.
                if (mp == imagePlayer) imagePlayer = null;
            }
        });
    }

    public void playLetterAudio(View view, String message) {
        // Letter names get a "_sound" suffix, so "b" looks up R.raw.b_sound.
        String l = message+"_sound";
        int id = this.getResources().getIdentifier(l, "raw", this.getPackageName());
        if (id == 0) return;
        final MediaPlayer letterPlayer = MediaPlayer.create(this, id);
        letterPlayer.start();
        letterPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                letterPlayer.release();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Started here, once the window has focus, which comes after onCreate has returned.
            rocketAnimation.start();
        }
    }

    @Override
    public synchronized void onPause() {
        super.onPause();
        System.gc();
        // Only while the page is still showing; after leavePage or play_video the player has
        // already been released by stopbg.
        if (state == "0") {
            mpbg.pause();
        }
    }

    @Override
    public synchronized void onResume() {
        super.onResume();
        // Back from a video or a left page: reset the flag and start a new, randomly chosen track;
        // the first resume after onCreate falls to the null check below instead.
        if (state != null && state != "0") {
            state = "0";
            startbg();
        } else if (mpbg == null) {
            startbg();
        } else {
            // The usual case after a plain pause: the paused track continues where it stopped.
            mpbg.start();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the background player so no music outlives the activity.
        stopbg();
    }

    //-----------------------Internet Check----------------------------------------------------------
    public String isInternetOn() {

        // Left unchanged when neither test below holds, for example when a network is suspended;
        // callers only compare the result with "no".
        String ret = "";

        ConnectivityManager connec = (ConnectivityManager) getBaseContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        // Check for network connections
        if (state(connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)) == NetworkInfo.State.CONNECTED

                || state(connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)) == NetworkInfo.State.CONNECTING

                || state(connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI)) == NetworkInfo.State.CONNECTING

                || state(connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI)) == NetworkInfo.State.CONNECTED) {

            // Either network connected or connecting counts as online.
            ret = "yes";

        } else if ( state(connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)) == NetworkInfo.State.DISCONNECTED

                || state(connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI)) == NetworkInfo.State.DISCONNECTED ) {

            // Reached when neither is online and at least one is disconnected; a network the
            // device lacks counts as disconnected through state.
            ret = "no";

        }

        return ret;
    }

    // A device without this kind of network, such as a wifi-only tablet, has no info for it: not connected.
    private static NetworkInfo.State state(NetworkInfo network) {
        return network == null ? NetworkInfo.State.DISCONNECTED : network.getState();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items, so the options menu stays empty.
        return true;
    }

}
