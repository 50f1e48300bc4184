/*
 * Hosts the on/off switch and the dim and brightness seek bars, keeps their state in default
 * shared preferences ("isOn", "b", "bb"), and drives ChatHeadService. Turning on starts the
 * service in the foreground and binds to it. On connect it sends message 2 so the service replies
 * with its levels, and while connected each seek bar change sends message 1 with both levels.
 * Without the overlay permission a dialog opens the system settings. The return runs through
 * onActivityResult, onResume and, except on 8.0, CheckPermissionService.
 */
package nu.talnoria.filter;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;

import ads.AdHelper;

public class MainActivity extends AppCompatActivity {

    /**
     * Static so it outlives this instance. It is set once the settings screen opens, and read and
     * cleared in the next onResume on 8.0.
     */
    private static boolean overlayReturnPending = false;

    SeekBar dimSeekBar, brightnessSeekBar;
    TextView percentText, brightnessPercentText;
    RadioGroup enableRadioGroup;
    SharedPreferences prefs;

    /**
     * Holds bindService's result until unbind or disconnect; unbindChatHeadService checks it so a
     * second unbind is not attempted.
     */
    boolean serviceBound;
    boolean isOn = false;
    int dimPercent = 40;
    int brightnessPercent = 90;

    private AlertDialog permissionDialog;
    private SuccessDialog successDialog;
    /**
     * Non-null only while connected; seek bar changes made while it is null are saved to
     * preferences but not sent.
     */
    private Messenger serviceMessenger;
    /**
     * Passed as replyTo so the service's answer to message 2 arrives in StatusHandler.
     */
    private final Messenger replyMessenger = new Messenger(new StatusHandler(this));

    /**
     * Handler of incoming messages from service.
     */
    static class StatusHandler extends Handler {

        /**
         * Weak so a pending reply does not keep a finished activity alive; a reply for a collected
         * activity is ignored.
         */
        private final WeakReference<MainActivity> activityRef;

        public StatusHandler(MainActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:// Bind or update data.
                    MainActivity activity = activityRef.get();
                    if (activity == null)
                        break;
                    int dim = msg.arg1;
                    int brightness = msg.arg2;
                    activity.percentText.setText(dim + "%");
                    activity.brightnessPercentText.setText(brightness + "%");
                    // setProgress also fires the seek bar listeners, so these values are sent back
                    // to the service as message 1 and saved.
                    activity.dimSeekBar.setProgress(dim);
                    activity.brightnessSeekBar.setProgress(brightness);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            serviceMessenger = new Messenger(service);
            serviceBound = true;
            Message msg = Message.obtain(null, 2); // Bind or update data/UI.
            msg.replyTo = replyMessenger;
            try {
                serviceMessenger.send(msg);
            } catch (Exception | Error e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
            serviceMessenger = null;
        }
    };

    /**
     * Restores the saved state before the listeners are attached, so these first setProgress and
     * check calls neither message nor start the service.
     */
    private void initViews() {

        //Ads
        FrameLayout frameLayout = findViewById(R.id.adsLinearLayout);
        try {
            AdHelper.loadBanner(frameLayout, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", getWindowManager());
        } catch (Exception e) {
            e.printStackTrace();
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        dimSeekBar = findViewById(R.id.seekBar);
        brightnessSeekBar = findViewById(R.id.brightnessSeekBar);
        percentText = findViewById(R.id.percentTextView);
        brightnessPercentText = findViewById(R.id.brightnessPercentTextView);
        dimPercent = prefs.getInt("b", 40);
        brightnessPercent = prefs.getInt("bb", 90);
        percentText.setText(dimPercent + "%");
        dimSeekBar.setProgress(dimPercent);
        brightnessPercentText.setText(brightnessPercent + "%");
        brightnessSeekBar.setProgress(brightnessPercent);

        enableRadioGroup = findViewById(R.id.enableRadioGroup);

        // Defaults to on when nothing is stored, so a first launch starts the overlay from
        // onStart.
        isOn = prefs.getBoolean("isOn", true);
        enableRadioGroup.check(isOn ? R.id.onRadioButton : R.id.offRadioButton);


        enableRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.onRadioButton) {
                    //launch or bind
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(MainActivity.this)) {
                        //Show dialog
                        //Not permission
                        enableRadioGroup.check(R.id.offRadioButton);
                        showPermissionDialog();

                    } else {

                        prefs.edit().putBoolean("isOn", true).apply();
                        isOn = true;

                        Intent intent = new Intent(MainActivity.this, ChatHeadService.class);
                        // Started before binding so the service keeps running after onStop
                        // unbinds.
                        ContextCompat.startForegroundService(MainActivity.this, intent);
                        bindChatHeadService();
                    }
                } else if (checkedId == R.id.offRadioButton) {
                    //stop
                    prefs.edit().putBoolean("isOn", false).apply();
                    isOn = false;

                    // Unbinding comes before stopService because a service still bound with
                    // BIND_AUTO_CREATE is not destroyed by stopService alone.
                    unbindChatHeadService();
                    stopService(new Intent(MainActivity.this, ChatHeadService.class));
                }
            }
        });


        dimSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                dimPercent = progress;
                if(serviceMessenger != null) {
                    // The service takes both levels in one message, so the other bar's value goes
                    // along: dim moved to 55 with brightness at 90 sends arg1 55 and arg2 90.
                    Message msg = Message.obtain(null, 1, progress, brightnessPercent);
                    try {
                        serviceMessenger.send(msg);
                    } catch (Exception | Error e) {
                        e.printStackTrace();
                    }
                }
                percentText.setText(progress + "%");
                prefs.edit().putInt("b", progress).apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                brightnessPercent = progress;
                if(serviceMessenger != null) {
                    Message msg = Message.obtain(null, 1, dimPercent, progress);
                    try {
                        serviceMessenger.send(msg);
                    } catch (Exception | Error e) {
                        e.printStackTrace();
                    }
                }
                brightnessPercentText.setText(progress + "%");
                prefs.edit().putInt("bb", progress).apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

    }

    private void showPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Permission Required");
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setView(R.layout.dialog_security);
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.go_to_setting), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    //Watch for the permission change, except on Android 8.0
                    if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                            || Build.VERSION.SDK_INT > Build.VERSION_CODES.O)) {
                        startService(new Intent(MainActivity.this, CheckPermissionService.class));
                    }

                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName()));
                    try {
                        startActivityForResult(intent, 4001);
                        // Set only after the settings screen has started, so a failed launch
                        // leaves onResume on its normal path.
                        overlayReturnPending = true;
                    } catch (Exception e) {
                        Toast.makeText(MainActivity.this, "Can't open settings. Please set permission manually.", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        permissionDialog = builder.create();
        permissionDialog.show();
    }

    public void bindChatHeadService() {
        serviceBound = bindService(new Intent(this, ChatHeadService.class), serviceConnection, BIND_AUTO_CREATE);
    }

    public void unbindChatHeadService() {
        if (serviceBound) {
            try {
                unbindService(serviceConnection);
            } catch (Exception e) {
            }
            serviceBound = false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // The watcher was started only outside 8.0, so it is stopped under the same condition once
        // settings returns.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                stopService(new Intent(this, CheckPermissionService.class));
            } catch (Exception | Error e) {
            }
        }
        if (requestCode == 4001) {
            // On 8.0 and later a missing permission leads to a relaunch. On 6.0 to 7.1 control
            // reaches the check below, whose listener finds no permission, switches back to off
            // and shows the dialog again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
                //Not permission
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    //Relaunch this activity shortly and show a notice meanwhile

                    Intent launchIntent = new Intent(MainActivity.this, MainActivity.class);
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    launchIntent.putExtra("from_service", true);
                    final PendingIntent contentIntent = PendingIntent.getActivity(MainActivity.this,
                            15345, launchIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                    AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                    if (alarmManager != null) {
                        // Reopens MainActivity 2.5 s later in a new task with "from_service", and
                        // the method returns before the switch is touched; the dialog covers the
                        // wait.
                        alarmManager.set(AlarmManager.RTC,
                                System.currentTimeMillis() + 2500,
                                contentIntent);
                    }
                    try {
                        successDialog = new SuccessDialog(this);
                        successDialog.show();
                    } catch (Exception | Error e) {
                    }

                    return;
                }
            } else {
                //Permission granted
                //Set init states
                prefs.edit().putBoolean("isOn", true)
                        .putInt("b", 70)
                        .apply();
            }
            // After a grant, checking on fires the listener, which starts and binds the service;
            // it loads "b" as 70, and its reply moves the dim bar there.
            enableRadioGroup.check(R.id.onRadioButton);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initViews();

        // A launch from CheckPermissionService or the alarm turns the switch on; on 8.0
        // onActivityResult and onResume decide instead.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O && getIntent() != null && getIntent().getBooleanExtra("from_service", false)) {
            enableRadioGroup.check(R.id.onRadioButton);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // On 8.0, on the first return from the overlay settings, onActivityResult decides the
        // switch state instead.
        if (overlayReturnPending && (Build.VERSION.SDK_INT == Build.VERSION_CODES.O)) {
            overlayReturnPending = false;
            return;
        }

        // If the permission is gone, checking off runs the listener, which saves isOn false, so
        // the read below keeps the switch off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            enableRadioGroup.check(R.id.offRadioButton);
        }
        isOn = prefs.getBoolean("isOn", true);
        enableRadioGroup.check(isOn ? R.id.onRadioButton : R.id.offRadioButton);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // On a fresh launch this is the value initViews read, since onStart runs before onResume.
        if (isOn) {
            Intent intent = new Intent(this, ChatHeadService.class);
            ContextCompat.startForegroundService(this, intent);
            bindChatHeadService();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unbinding here leaves the started service running. The dialogs are dismissed so they are
        // not left attached to a stopped activity.
        unbindChatHeadService();
        try {
            if (successDialog != null && successDialog.isShowing()) successDialog.dismiss();
            if (permissionDialog != null && permissionDialog.isShowing()) permissionDialog.dismiss();
        } catch (Exception | Error e) {
        }

    }

}
