package com.zenlavik;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import com.zenlavik.util.ScreenScaler;
import com.zenlavik.widget.ToastHelper;

import java.util.Timer;
import java.util.TimerTask;

public class StartActivity extends Activity {
    private ScreenScaler screenAdapter;
    private boolean backPressed = false;
    // One timer thread for the splash and the back hint, ended with the activity.
    private Timer timer = new Timer();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(AppResources.layout.layout_start);
        // Layout sizes are scaled from a 1080x1920 design.
        screenAdapter = new ScreenScaler(this, 1080, 1920, 1);
        screenAdapter.scale(findViewById(AppResources.id.layout_start));

        // follow the orientation of the logo image
        Drawable logoImage = getResources().getDrawable(AppResources.drawable.logo);
        // A logo wider than tall forces landscape. A square or taller logo gives portrait.
        if (logoImage != null) {
            setRequestedOrientation(logoImage.getIntrinsicHeight() < logoImage.getIntrinsicWidth() ?
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The timer runs off the main thread two seconds later. If the user already left
                // with back, MainActivity is not started. An instance destroyed by a turn has
                // cancelled its timer, so only the new instance starts it.
                if (isFinishing()) {
                    return;
                }
                startActivity(new Intent(StartActivity.this, MainActivity.class));
                finish();
            }
        }, 2000);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A second back press within two seconds finishes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (backPressed) {
                finish();
            } else {
                backPressed = true;
                ToastHelper.makeToast(this, getString(AppResources.string.msg_back_again), Toast.LENGTH_SHORT).show();

                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        backPressed = false;
                    }
                }, 2000);
                // The first press skips super.onKeyDown, so the activity stays open and only the
                // hint toast shows.
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        timer.cancel();
        super.onDestroy();
    }
}
