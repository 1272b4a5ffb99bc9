package com.jaltedex.biblephonicspluslevelone;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.widget.MediaController;
import android.widget.VideoView;

public class Main3Activity extends AppCompatActivity {

    Uri uri2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main3);

        Intent intent = getIntent();
        String email = intent.getStringExtra("email");

        VideoView videoview = findViewById(R.id.videoView);

        if(email.equals("intro_a2")) uri2 = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.intro_a2);
        else if(email.equals("abc")) uri2 = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.abc);
        else if(email.equals("a_video")) uri2 = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.a_video);
        else if(email.equals("l_video")) uri2 = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.l_video);
        else if(email.equals("q_video")) uri2 = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.q_video);
        else if(email.equals("bgv_a3")) uri2 = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.bgv_a3);
        else if(email.equals("intro_a3")) uri2 = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.intro_a3);
        else {
            uri2 = Uri.parse(Environment.getExternalStorageDirectory() + "/Android/.com.jaltedex.biblephonicspluslevelone/" + email + ".mp4");
        }

        videoview.setVideoURI(uri2);
        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoview);
        videoview.setMediaController(mediaController);
        videoview.start();
    }

}
