/*
 * Plays one video chosen by the "video" extra from Main2Activity's play_video. Seven names map to
 * bundled raw resources, and any other name maps to an .mp4 file in the hidden folder on external
 * storage that the download activity fills. Playback starts at once, with standard media controls
 * anchored to the video view.
 */
package com.jaltedex.biblephonicspluslevelone;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.widget.MediaController;
import android.widget.VideoView;

public class Main3Activity extends AppCompatActivity {

    Uri videoUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main3);

        Intent intent = getIntent();
        // Set by Main2Activity.play_video from the name the page script passed in.
        String video = intent.getStringExtra("video");

        VideoView videoview = findViewById(R.id.videoView);

        if(video.equals("intro_a2")) videoUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.intro_a2);
        else if(video.equals("abc")) videoUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.abc);
        else if(video.equals("a_video")) videoUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.a_video);
        else if(video.equals("l_video")) videoUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.l_video);
        else if(video.equals("q_video")) videoUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.q_video);
        else if(video.equals("bgv_a3")) videoUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.bgv_a3);
        else if(video.equals("intro_a3")) videoUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.intro_a3);
        else {
            // Any other name becomes a file path, e.g. "b_video" gives
            // .../Android/.com.jaltedex.biblephonicspluslevelone/b_video.mp4, the same folder and
            // file name the download activity writes.
            videoUri = Uri.parse(Environment.getExternalStorageDirectory() + "/Android/.com.jaltedex.biblephonicspluslevelone/" + video + ".mp4");
        }

        videoview.setVideoURI(videoUri);
        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoview);
        videoview.setMediaController(mediaController);
        videoview.start();
    }

}
