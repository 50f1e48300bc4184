/*
 * Sends each launch on to the splash activity with the app name, a splash image and MainActivity
 * as the next screen, then finishes itself.
 */
package nu.talnoria.filter;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

import nu.kob.mylibrary.activity.SplashScreenOpenAdActivity;
import splash.SplashExtras;

public class MySplashScreenActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Intent intent = new Intent(this, SplashScreenOpenAdActivity.class);
            intent.putExtra(SplashExtras.EXTRA_APP_NAME, getString(R.string.app_name));
            intent.putExtra(SplashExtras.EXTRA_NEXT_INTENT, new Intent(this, MainActivity.class).toUri(0));
            intent.putExtra(SplashExtras.EXTRA_SPLASH_IMAGE, R.drawable.launch_screen2);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        }

        finish();
    }
}
