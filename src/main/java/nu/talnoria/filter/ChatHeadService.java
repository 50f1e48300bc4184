/*
 * Draws a full-screen overlay window that takes no touches or focus, sets its levels from the
 * stored dim and brightness percentages, and keeps the service in the foreground with an ongoing
 * notification. Clients bind and talk to it through a Messenger. Message 1 carries new levels in
 * arg1 and arg2. Message 2 asks for the current levels, and the answer is a message 2 sent to
 * replyTo. The overlay and notification are built in onCreate, which from 6.0 on requires the
 * overlay permission. Both are removed in onDestroy. Applied levels are written to default shared
 * preferences under "b" and "bb".
 */
package nu.talnoria.filter;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.hardware.input.InputManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;

import java.lang.ref.WeakReference;

import overlay.OverlayView;

public class ChatHeadService extends Service{

    int notificationId = 119238;

    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    OverlayView overlayView;

    int dimPercent = 40;
    int brightnessPercent = 90;
    boolean isOn = false;

    private final Messenger messenger = new Messenger(new IncomingHandler(this));


    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }


    private WindowManager obtainWindowManager() {
        if(windowManager == null) {
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        }
        return windowManager;
    }

    /**
     * Holds the service only through a WeakReference, so a queued message does not keep a
     * destroyed service alive; messages that arrive after it is collected are dropped.
     */
    static class IncomingHandler extends Handler {
        private final WeakReference<ChatHeadService> serviceRef;

        IncomingHandler(ChatHeadService service) {
            this.serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            ChatHeadService service = serviceRef.get();
            if (service == null)
                return;
            switch (msg.what) {
                case 1://Level update
                    int dim = msg.arg1;
                    int brightness = msg.arg2;
                    service.setOverlayLevels(dim, brightness);
                    break;
                case 2: //Activity bound
                    // The reply reuses code 2 and carries the current dim and brightness in arg1
                    // and arg2, which StatusHandler in MainActivity puts on its seek bars and
                    // labels.
                    Message reply = Message.obtain(null, 2, service.dimPercent, service.brightnessPercent);
                    try {
                        msg.replyTo.send(reply); // Send reply.
                    } catch (Exception | Error e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }



    /**
     * Runs in this order: channel, foreground notification, window params, then the view and its
     * levels, with addView last so the window appears with the stored levels already applied.
     */
    private void showOverlay() {
        if(obtainWindowManager() == null) return;

        final NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            String CHANNEL_ID = "nu.screen.dimmer.one";
            String CHANNEL_NAME = "Screen Dimmer";

            NotificationChannel androidChannel = new NotificationChannel(CHANNEL_ID,
                    CHANNEL_NAME, NotificationManager.IMPORTANCE_MIN);

            androidChannel.enableLights(false);
            androidChannel.setShowBadge(true);

            if(mNotificationManager != null) {
                mNotificationManager.createNotificationChannel(androidChannel);
            }
        }



        //Show notification
        int id = getResources().getIdentifier(
                "ic_stat_image_brightness_7", "drawable", getPackageName());
        // getIdentifier returns 0 when the drawable is absent, and then no notification is posted
        // and startForeground is not called.
        if(id != 0) {
            Notification notification;
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                    this, "nu.screen.dimmer.one")
                    .setOngoing(true)
                    .setPriority(Notification.PRIORITY_MIN)
                    .setSmallIcon(id)
                    .setContentText(getString(R.string.noti_message));


            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                mBuilder.setContentTitle(getString(R.string.noti_title));
            }

            //the intent that is started when the notification is clicked
            Intent notificationIntent = new Intent(this, MySplashScreenActivity.class);
            PendingIntent pendingIntent;
            // FLAG_IMMUTABLE exists from 6.0 and is required for PendingIntents from 12 on; older
            // versions pass no flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                        PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
            }
            mBuilder.setContentIntent(pendingIntent);
            notification = mBuilder.build();

            notification.flags = Notification.FLAG_NO_CLEAR;
            startForeground(notificationId, mBuilder.build());

            if(mNotificationManager != null) {
                mNotificationManager.notify(notificationId, notification);
            }
        }


        int windowType;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            windowType = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
        }
        // Covers the whole display and lets all touches and focus fall through to the apps
        // underneath, so the dimming layer does not block input.
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                windowType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT
                );
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;

        // The view must exist before setOverlayLevels, which ignores calls while overlayView is
        // null; that call also writes the loaded values straight back to preferences.
        overlayView = new OverlayView(this);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        dimPercent = prefs.getInt("b", 40);
        brightnessPercent = prefs.getInt("bb", 90);
        isOn = prefs.getBoolean("isOn", false);
        setOverlayLevels(dimPercent, brightnessPercent);

        // From Android 12 a window that lets touches through must stay at or below a system
        // opacity limit for them to pass, so the window alpha is set to that limit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

            InputManager manager = (InputManager) getSystemService(INPUT_SERVICE);
            layoutParams.alpha = manager.getMaximumObscuringOpacityForTouch();

        }
        windowManager.addView(overlayView, layoutParams);
    }

    /**
     * Does nothing, not even saving, until showOverlay has created the view, so level messages
     * that arrive before then are lost.
     */
    public void setOverlayLevels(int dimPercent, int brightnessPercent) {
        if(overlayView != null) {

            this.dimPercent = dimPercent;
            this.brightnessPercent = brightnessPercent;

            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putInt("b", this.dimPercent)
                    .putInt("bb", this.brightnessPercent)
                    .apply();

            //Convert the percentage to an inverted 0-255 value, capped at 240
            int opacity = 255 - dimPercent * 255 / 100;

            // Integer math: dim 40 gives 255 - 10200/100 = 255 - 102 = 153; dim 0 gives 255 and
            // dim 5 gives 243, and both are cut to 240; dim 100 gives 0.
            if(opacity > 240) opacity = 240;

            // Same inversion for brightness: 90 gives 255 - 22950/100 = 255 - 229 = 26, and 100
            // gives 0.
            int brightness = 255 - brightnessPercent * 255 / 100;

            if(brightness > 240) brightness = 240;

            overlayView.setAlpha(opacity);
            overlayView.setBrightness(brightness);
            overlayView.invalidate();
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Without the overlay permission from 6.0 on, the service runs with no window, no
        // notification and no foreground state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                return;
            }
        }
        showOverlay();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // START_STICKY asks the system to recreate the service after it is killed, and onCreate
        // then rebuilds the overlay.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(overlayView != null) windowManager.removeView(overlayView);

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotificationManager.cancel(notificationId);
    }

}
