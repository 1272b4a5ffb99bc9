/*
 * Routes each launch and has no screen of its own. It reads the app key and the count of
 * downloaded files from "MyPref" and opens either the lesson screen or the download screen,
 * finishing itself so Back does not return here.
 */
package com.jaltedex.biblephonicspluslevelone;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {

    public String appKey = "none";
    public int item = 0;
    public int tfs = 226;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Context context = getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences("MyPref", MODE_PRIVATE);
        appKey = prefs.getString("appKey", "none");//no id: default value
        item = prefs.getInt("item", 0);//no id: default value

        // No key yet: go straight to the lessons, where the check page can set one.
        if (appKey.equals("none")) {
            Intent openHome = new Intent(getApplicationContext(), Main2Activity.class);
            startActivity(openHome);
            finish();
        }else if(item < 31){
            Intent openDown = new Intent(getApplicationContext(), download.class);
            startActivity(openDown);
            finish();
        } else{
            Intent openHome = new Intent(getApplicationContext(), Main2Activity.class);
            startActivity(openHome);
            finish();
        }

    }

}
