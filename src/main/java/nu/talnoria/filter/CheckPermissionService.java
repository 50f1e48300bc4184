/*
 * Polls for the overlay permission while the user is on the settings screen. The first check runs
 * after 500 ms, then every 300 ms while the permission is missing. Once it is granted, or at once
 * below 6.0, the service stops ChatHeadService, opens MainActivity in a fresh task with
 * "from_service" set, and stops itself. onDestroy removes any pending check.
 */
package nu.talnoria.filter;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;

public class CheckPermissionService extends Service {

    private Handler handler;
    private Runnable checkRunnable;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        handler = new Handler();
        checkRunnable = new Runnable() {
            @Override
            public void run() {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(CheckPermissionService.this)) {
                    handler.postDelayed(checkRunnable, 300);
                } else {
                    //Permission granted, return to the app
                    stopService(new Intent(CheckPermissionService.this, ChatHeadService.class));
                    Intent intent = new Intent(CheckPermissionService.this, MainActivity.class);
                    // Clearing the old task and starting a new one brings MainActivity up on its
                    // own, and the extra makes it turn the switch on.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intent.putExtra("from_service", true);
                    startActivity(intent);
                    stopSelf();
                }
            }
        };
        handler.postDelayed(checkRunnable, 500);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(checkRunnable);
        super.onDestroy();
    }
}
