/*
 * Fetches the lesson videos one by one from a remote server into a hidden folder on external
 * storage, resuming where an earlier run stopped. Control passes from onCreate through the storage
 * permission and connectivity check to downloadFiles. It then runs one background task per file,
 * whose completion calls downloadFiles again until the item index reaches 31 and the lesson screen
 * opens. The item index and byte total are saved to "MyPref" after every file, so a restart
 * continues with the next one, and an existing z_video.mp4 skips the whole process.
 */
package com.jaltedex.biblephonicspluslevelone;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class download extends AppCompatActivity {

    private ProgressDialog pDialog;

    /**
     * Index into refiles of the next file to fetch; loaded from "MyPref" and advanced by the task
     * after each complete file.
     */
    public int item = 0;
    /**
     * Sum of the content lengths, in bytes, of the files fetched so far; feeds the progress value.
     */
    public int fs = 0;
    /**
     * Divisor for the progress value: whole MiB of fs divided by tfs, times 100.
     */
    public int tfs = 226;

    public static final int progress_bar_type = 0;
    /**
     * Static so the background task reads the url and target set by downloadFiles; only one task
     * runs at a time, because the next starts from onPostExecute, so neither is overwritten
     * mid-transfer.
     */
    private static String file_url;
    private static String file_target;

    public static final String MY_PREFS_NAME = "MyPrefsFile";

    /**
     * Fetched in this order; downloadFiles works through indices 0 to 30.
     */
    public final String[] refiles = new String[]{
            "abc.mp4"
            ,"a_video.mp4"
            ,"bgv_a3.mp4"
            ,"b_video.mp4"
            ,"c_video.mp4"
            ,"d_video.mp4"
            ,"e_video.mp4"
            ,"f_video.mp4"
            ,"g_video.mp4"
            ,"h_video.mp4"
            ,"intro_a2.mp4"
            ,"intro_a3.mp4"
            ,"i_video.mp4"
            ,"j_video.mp4"
            ,"k_video.mp4"
            ,"l_video.mp4"
            ,"m_video.mp4"
            ,"n_video.mp4"
            ,"o_video.mp4"
            ,"p_video.mp4"
            ,"q_video.mp4"
            ,"r_video.mp4"
            ,"s_video.mp4"
            ,"t_video.mp4"
            ,"u_video.mp4"
            ,"vid.mp4"
            ,"v_video.mp4"
            ,"w_video.mp4"
            ,"x_video.mp4"
            ,"y_video.mp4"
            ,"z_video.mp4"
            ,"z2.txt"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);
        // Keeps the screen on for as long as the downloads run.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        final File dir = Environment.getExternalStorageDirectory();
        final File f = new File(dir.getAbsolutePath() + "/Android/.com.jaltedex.biblephonicspluslevelone/z_video.mp4");
        // z_video.mp4 serves as a marker: when present, the set is treated as complete and the
        // lessons open.
        if (f.exists()) {
            Intent openHome = new Intent(getApplicationContext(), Main2Activity.class);
            startActivity(openHome);
            finish();
        } else {
            Context context = getApplicationContext();
            SharedPreferences prefs = context.getSharedPreferences("MyPref", MODE_PRIVATE);
            item = prefs.getInt("item", 0);//no id: default value
            fs = prefs.getInt("fs", 0);//no id: default value
            // Starts the chain; the download begins either from here or from
            // onRequestPermissionsResult once access is granted.
            isStoragePermissionGranted();
        }
    }

    public void isStoragePermissionGranted() {
        // Before Android 6.0 the permission is granted at install, so no runtime check is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                isInternetOn();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
        } else {
            isInternetOn();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // When access is denied, nothing further runs and the screen stays open without a dialog.
        if (grantResults.length > 0 && grantResults[0]== PackageManager.PERMISSION_GRANTED){
            isInternetOn();
        }
    }


    public final boolean isInternetOn() {

        ConnectivityManager connec = (ConnectivityManager) getBaseContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        // Check for network connections
        if (state(connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)) == NetworkInfo.State.CONNECTED

                || state(connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)) == NetworkInfo.State.CONNECTING

                || state(connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI)) == NetworkInfo.State.CONNECTING

                || state(connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI)) == NetworkInfo.State.CONNECTED) {

            pDialog = new ProgressDialog(this);
            pDialog.setMessage("Downloading Videos. Please wait...");
            pDialog.setIndeterminate(false);
            pDialog.setMax(100);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.setCancelable(true);
            pDialog.show();
            // Starts the bar from the resumed index at 3 per file, e.g. 10 files done shows 30;
            // the task later replaces it with the byte-based value.
            pDialog.setProgress(item*3);

            downloadFiles();
            return true;

        } else if (

                state(connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)) == NetworkInfo.State.DISCONNECTED

                        || state(connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI)) == NetworkInfo.State.DISCONNECTED) {

            // Nothing is downloaded, and the next launch retries from the saved index.
            Toast.makeText(this, " Not internet connection found. Restart the app to download videos. ", Toast.LENGTH_LONG).show();
            return false;
        }
        return false;
    }

    // A device without this kind of network, such as a wifi-only tablet, has no info for it: not connected.
    private static NetworkInfo.State state(NetworkInfo network) {
        return network == null ? NetworkInfo.State.DISCONNECTED : network.getState();
    }

    public void downloadFiles(){

        File folder = new File(Environment.getExternalStorageDirectory()
                + File.separator+"/Android/.com.jaltedex.biblephonicspluslevelone/");

        boolean success = true;
        if (!folder.exists()) {
            // mkdirs also creates missing parents; if it fails, the chain stops with a toast.
            success = folder.mkdirs();
        }
        if (success) {
            if (item < 31) {
                // Each call fetches one file, e.g. item 3 gives b_video.mp4, saved under the same
                // name in the hidden folder.
                file_url = "https://media.example/l1/" + refiles[item];
                file_target = "/Android/.com.jaltedex.biblephonicspluslevelone/" + refiles[item];
                new DownloadFileFromURL().execute(file_url);
            } else {
                // All 31 indices done: fill the bar and hand over to the lessons.
                pDialog.setProgress(100);
                Intent openHome = new Intent(getApplicationContext(), Main2Activity.class);
                startActivity(openHome);
                finish();
            }

        } else {
            Toast.makeText(this, " Directory not found. Restart the app to download videos. ", Toast.LENGTH_LONG).show();
        }

    }

    public void download_done(){
        downloadFiles();
    }

    class DownloadFileFromURL extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... f_url) {
            int count;
            try {
                URL url = new URL(f_url[0]);
                URLConnection connection = url.openConnection();
                connection.connect();
                int lengthOfFile = connection.getContentLength();
                fs = fs+lengthOfFile;
                // Data goes to a ".part" file that is renamed only after the whole stream is
                // copied, so an interrupted transfer never leaves a file under its final name,
                // including the z_video.mp4 marker.
                File part = new File(Environment.getExternalStorageDirectory().toString()+file_target+".part");
                // openStream opens a second connection for the body; try-with-resources closes
                // both streams even when the copy throws.
                try (InputStream input = new BufferedInputStream(url.openStream(), 8192);
                     OutputStream output = new FileOutputStream(part)) {
                    byte data[] = new byte[1024];
                    while ((count = input.read(data)) != -1) {
                        output.write(data, 0, count);
                    }
                    output.flush();
                }
                part.renameTo(new File(Environment.getExternalStorageDirectory().toString()+file_target));

                // Advanced only after a full copy, so a failure retries the same file next time.
                item++;
                // fs is cut to whole MiB before dividing: 50,000,000 bytes gives 47, and 47 / 226
                // * 100 floors to 20.
                final int progress = (int) Math.floor(((double)(fs / 1024 / 1024) / tfs) * 100);
                publishProgress("" + progress);

                Context context = getApplicationContext();
                SharedPreferences.Editor editor = context.getSharedPreferences("MyPref", MODE_PRIVATE).edit();
                editor.putInt("item", item);
                editor.putInt("fs", fs);
                // Saved per file, so MainActivity's routing and a restarted download both see the
                // new count.
                editor.commit();

                // A non-null result tells onPostExecute to continue; any exception above falls
                // through to null.
                return f_url[0];

            } catch (Exception e) {
                Log.e("Error: ", String.valueOf(e.getMessage()));
            }

            return null;
        }

        protected void onProgressUpdate(String... progress) {
            // Runs on the UI thread, so the dialog can be updated here.
            pDialog.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected void onPostExecute(String url) {
            // On success, the next file starts; on failure, the dialog closes and the chain stops
            // until the app is restarted.
            if (url != null) download_done();
            else {
                pDialog.dismiss();
                Toast.makeText(download.this, " Download failed. Restart the app to download videos. ", Toast.LENGTH_LONG).show();
            }

        }

    }

}
