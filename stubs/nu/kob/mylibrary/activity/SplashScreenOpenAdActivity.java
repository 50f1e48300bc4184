/*
 * Shows the passed image and app name in a centered column, then after 1000 ms starts the intent
 * parsed from its URI extra and finishes.
 */
package nu.kob.mylibrary.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.URISyntaxException;

import splash.SplashExtras;

/**
 * Replacement for the outside splash library's activity, with no ad: it shows the image and the
 * name it is given for a second, then starts the next screen, passed in URI form, and finishes.
 */
public class SplashScreenOpenAdActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        ImageView image = new ImageView(this);
        image.setImageResource(getIntent().getIntExtra(SplashExtras.EXTRA_SPLASH_IMAGE, 0));
        layout.addView(image);
        TextView name = new TextView(this);
        name.setText(getIntent().getStringExtra(SplashExtras.EXTRA_APP_NAME));
        layout.addView(name);
        setContentView(layout);
        new Handler(Looper.getMainLooper()).postDelayed(this::openNext, 1000);
    }

    private void openNext() {
        try {
            startActivity(Intent.parseUri(getIntent().getStringExtra(SplashExtras.EXTRA_NEXT_INTENT), 0));
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        finish();
    }
}
