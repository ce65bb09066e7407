/*
 * Splash screen that shows a progress spinner for about one second, then opens MainActivity and
 * finishes itself.
 */
package com.jaltemex.kingunitedvpn;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.jaltemex.common.SettingPreferences;

public class FlashActivity extends AppCompatActivity {
    private final int SPLASH_DISPLAY_DURATION = 1000;
    private ProgressBar spinner;
    SettingPreferences preferences;
    int mnc,mcc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flash);
        spinner = findViewById(R.id.progressBar1);


        // The Handler is created on the main thread, so the runnable runs on the UI thread after
        // SPLASH_DISPLAY_DURATION, 1000 ms, where changing the spinner is allowed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    System.out.println("Flash Activity can not call second  time 2 ");
                    Thread.sleep(0);
                    spinner.setVisibility(View.GONE);

                    System.out.println("Flash Activity can not call second  time 5 ");
                    Intent i = new Intent(getApplicationContext(), MainActivity.class);
                    startActivity(i);

                    // Finishing removes the splash from the back stack, so Back from MainActivity
                    // does not return to it.
                    finish();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }, SPLASH_DISPLAY_DURATION);

    }
}
