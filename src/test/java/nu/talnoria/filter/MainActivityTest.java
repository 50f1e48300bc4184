/*
 * Drives the main screen through its lifecycle, switch, seek bars and permission flow, checking
 * what it stores in preferences, which services it starts, binds and stops, and what
 * ChatHeadService then shows. Each test begins with isOn false; openOn builds the usual on state,
 * allowing overlays and hosting the service before the screen opens so that both the bind and the
 * on state take.
 */
package nu.talnoria.filter;

import static nu.talnoria.filter.ChatHeadServiceTest.assertStarted;
import static nu.talnoria.filter.ChatHeadServiceTest.host;
import static nu.talnoria.filter.ChatHeadServiceTest.layers;
import static nu.talnoria.filter.ChatHeadServiceTest.prefs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ChatHeadService service;

    @Before
    public void startOff() {
        // So the screen opens with the filter off unless a test changes this first.
        prefs().edit().putBoolean("isOn", false).commit();
    }

    private ActivityController<MainActivity> open() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs work posted during setup, such as the bind's connection callback, before a test
        // looks.
        idle();
        return controller;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the main screen with overlays allowed, the filter on and ChatHeadService hosted. */
    private ActivityController<MainActivity> openOn() {
        ShadowSettings.setCanDrawOverlays(true);
        service = host();
        // Saved before the screen opens, because the on state is read while it starts and resumes.
        prefs().edit().putBoolean("isOn", true).commit();
        return open();
    }

    @Test
    public void onWithPermissionStartsTheOverlayAndShowsTheServiceLevels() {
        ShadowSettings.setCanDrawOverlays(true);
        service = host();
        ActivityController<MainActivity> controller = open();
        MainActivity activity = controller.get();
        // Changed after the screen has opened, so the 25% and 60% checked below must come from the
        // bound service rather than from saved preferences or defaults.
        service.setOverlayLevels(25, 60);

        activity.findViewById(R.id.onRadioButton).performClick();
        idle();

        assertTrue(prefs().getBoolean("isOn", false));
        assertStarted();
        assertEquals("25%", activity.percentText.getText().toString());
        assertEquals("60%", activity.brightnessPercentText.getText().toString());
        assertEquals(25, activity.dimSeekBar.getProgress());
        assertEquals(60, activity.brightnessSeekBar.getProgress());

        WindowManager.LayoutParams params = (WindowManager.LayoutParams) service.overlayView.getLayoutParams();
        assertTrue(service.overlayView.isAttachedToWindow());
        // Full-screen on both axes and not touchable, so touches pass through the overlay to the
        // apps below.
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, params.width);
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, params.height);
        assertTrue((params.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(R.drawable.ic_stat_image_brightness_7, notification.getSmallIcon().getResId());
        // Tapping the foreground notification opens the splash screen rather than MainActivity
        // directly.
        assertEquals(app.getString(R.string.noti_message), notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MySplashScreenActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // Pausing and resuming must not reset the switch while permission is still granted.
        controller.pause().resume();
        assertEquals(R.id.onRadioButton, activity.enableRadioGroup.getCheckedRadioButtonId());
    }

    @Test
    public void onWithoutPermissionAsksForItAndOpensTheOverlaySettings() {
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity activity = open().get();

        activity.findViewById(R.id.onRadioButton).performClick();

        // The switch falls back to off at once, before any permission has been granted.
        assertEquals(R.id.offRadioButton, activity.enableRadioGroup.getCheckedRadioButtonId());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("Permission Required", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // The dialog body is one custom view placed in the AlertDialog's custom frame.
        assertEquals(1, ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildCount());
        assertEquals(app.getString(R.string.go_to_setting), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(CheckPermissionService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // 4001 is the same request code the tests below pass back to onActivityResult.
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(4001, settings.requestCode);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.intent.getAction());
        // The package URI makes settings open this app's own overlay entry.
        assertEquals("package:nu.talnoria.filter", settings.intent.getDataString());
    }

    @Test
    public void backFromSettingsWithPermissionTurnsOnAt70() {
        MainActivity activity = open().get();
        // Permission is granted only after the screen opened, so onActivityResult has to check it
        // again.
        ShadowSettings.setCanDrawOverlays(true);

        // Result code 0, a cancel, still leads to on: the result code is not what decides.
        activity.onActivityResult(4001, 0, null);

        assertTrue(prefs().getBoolean("isOn", false));
        // Coming back with permission stores a dim level of 70.
        assertEquals(70, prefs().getInt("b", -1));
        assertEquals(R.id.onRadioButton, activity.enableRadioGroup.getCheckedRadioButtonId());
        assertStarted();
    }

    @Test
    public void backFromSettingsWithoutPermissionSchedulesARelaunch() {
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity activity = open().get();

        // The alarm time comes from the clock, so it is bracketed by readings taken around the
        // call.
        long before = System.currentTimeMillis();
        activity.onActivityResult(4001, 0, null);
        long after = System.currentTimeMillis();

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        // The relaunch is set 2500 ms after the result came in.
        assertTrue(alarm.triggerAtTime >= before + 2500 && alarm.triggerAtTime <= after + 2500);
        Intent relaunch = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue(relaunch.getBooleanExtra("from_service", false));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A SuccessDialog stays up meanwhile and cannot be cancelled, while the switch stays off.
        assertTrue(dialog instanceof SuccessDialog && dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(R.id.offRadioButton, activity.enableRadioGroup.getCheckedRadioButtonId());
    }

    @Test
    public void dimBarShowsSavesAndSendsTheLevel() {
        MainActivity activity = openOn().get();

        // setProgress fires the bar's change listener as a drag would; the idle lets the level
        // reach the service.
        activity.dimSeekBar.setProgress(30);
        idle();

        assertEquals("30%", activity.percentText.getText().toString());
        assertEquals(30, prefs().getInt("b", -1));
        // 30 gives 255 × 70 / 100 = 178.5, rounded to 179; brightness stays at its default 90,
        // giving 26.
        assertArrayEquals(new int[] {179, 26}, layers(service.overlayView));
    }

    @Test
    public void brightnessBarShowsSavesAndSendsTheLevel() {
        MainActivity activity = openOn().get();

        activity.brightnessSeekBar.setProgress(60);
        idle();

        assertEquals("60%", activity.brightnessPercentText.getText().toString());
        assertEquals(60, prefs().getInt("bb", -1));
        // 60 gives 102, and dim stays at its default 40, giving 153.
        assertArrayEquals(new int[] {153, 102}, layers(service.overlayView));
    }

    @Test
    public void offStopsTheOverlayAndStaysOffWhenTheAppComesBack() {
        ActivityController<MainActivity> controller = openOn();
        MainActivity activity = controller.get();
        // Cleared so the final check sees only starts made after the switch goes off.
        shadowOf(app).clearStartedServices();

        activity.findViewById(R.id.offRadioButton).performClick();

        assertFalse(prefs().getBoolean("isOn", true));
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(activity.serviceConnection));
        assertEquals(ChatHeadService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // stopService is only recorded here, so onDestroy is called by hand to check that it
        // detaches the overlay and removes its notification.
        service.onDestroy();
        idle();
        assertFalse(service.overlayView.isAttachedToWindow());
        assertNull(shadowOf(service.getSystemService(NotificationManager.class)).getNotification(119238));

        // A full trip to the background and back must neither turn the filter on again nor start
        // the service.
        controller.pause().resume().stop().restart().start().resume();
        idle();
        assertEquals(R.id.offRadioButton, activity.enableRadioGroup.getCheckedRadioButtonId());
        assertFalse(prefs().getBoolean("isOn", true));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void startBindsWhileOnStopUnbindsAndResumeTurnsOffWithoutPermission() {
        ShadowSettings.setCanDrawOverlays(false);
        // With isOn absent, the screen must treat the filter as off.
        prefs().edit().remove("isOn").commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start();
        MainActivity activity = controller.get();
        // Starting alone, before resume, already starts and binds ChatHeadService even with the
        // filter off.
        assertStarted();
        assertTrue(shadowOf(app).getBoundServiceConnections().contains(activity.serviceConnection));
        idle();

        controller.resume();
        // Resume turns the switch off because overlays are not allowed.
        assertEquals(R.id.offRadioButton, activity.enableRadioGroup.getCheckedRadioButtonId());
        activity.findViewById(R.id.onRadioButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Pausing and stopping dismiss the permission dialog and release the bind.
        controller.pause().stop();

        assertFalse(dialog.isShowing());
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(activity.serviceConnection));
    }
}
