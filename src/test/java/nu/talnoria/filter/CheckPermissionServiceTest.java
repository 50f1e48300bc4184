/*
 * Covers the service that waits in the background for overlay permission: while it is denied
 * nothing visible happens, and once granted it stops ChatHeadService, stops itself and relaunches
 * MainActivity, which then turns the filter on.
 */
package nu.talnoria.filter;

import static nu.talnoria.filter.ChatHeadServiceTest.assertStarted;
import static nu.talnoria.filter.ChatHeadServiceTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CheckPermissionServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void relaunchesTheMainScreenOnceOverlaysAreAllowedAndItTurnsOn() {
        ShadowSettings.setCanDrawOverlays(false);
        prefs().edit().putBoolean("isOn", false).commit();
        CheckPermissionService service = Robolectric.setupService(CheckPermissionService.class);
        // Two seconds of denial pass with no activity started and the service still running, so it
        // keeps waiting rather than giving up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(shadowOf(service).isStoppedBySelf());

        ShadowSettings.setCanDrawOverlays(true);
        // Granting must then be noticed within 300 ms, so the service checks again at least that
        // often.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        assertEquals(ChatHeadService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(shadowOf(service).isStoppedBySelf());
        Intent relaunch = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
        // NEW_TASK is needed because a service, not an activity, starts this screen.
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(relaunch.getBooleanExtra("from_service", false));

        // Opened with the relaunch intent while permission is granted, MainActivity turns itself
        // on, saving isOn and starting ChatHeadService.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, relaunch).setup().get();
        assertEquals(R.id.onRadioButton, main.enableRadioGroup.getCheckedRadioButtonId());
        assertTrue(prefs().getBoolean("isOn", false));
        assertStarted();
    }
}
