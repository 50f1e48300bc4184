/*
 * Follows the launcher path through the splash screen to MainActivity, and checks that a splash
 * screen that cannot be resolved sends the user straight to MainActivity.
 */
package nu.talnoria.filter;

import static nu.talnoria.filter.ChatHeadServiceTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.RadioButton;

import nu.kob.mylibrary.activity.SplashScreenOpenAdActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MySplashScreenActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void launcherHandsOnThroughTheSplashToTheMainScreen() {
        // Only the dim level is saved, so brightness should show its default of 90.
        prefs().edit().putInt("b", 25).commit();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher activity hands off at once and finishes during setup.
        assertTrue(Robolectric.buildActivity(MySplashScreenActivity.class, launch).setup().get().isFinishing());

        Intent splash = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashScreenOpenAdActivity.class.getName(), splash.getComponent().getClassName());
        Robolectric.buildActivity(SplashScreenOpenAdActivity.class, splash).setup();
        // One second is exactly the splash delay before it starts the next screen and finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // The next screen comes from the splash screen's URI extra.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity())
                .setup().get();
        assertEquals("25%", main.percentText.getText().toString());
        assertEquals(25, main.dimSeekBar.getProgress());
        assertEquals("90%", main.brightnessPercentText.getText().toString());
        assertEquals(90, main.brightnessSeekBar.getProgress());
        assertEquals("Off", ((RadioButton) main.findViewById(main.enableRadioGroup.getCheckedRadioButtonId())).getText());
        // The ad slot stays empty because loadBanner adds nothing.
        assertEquals(0, ((FrameLayout) main.findViewById(R.id.adsLinearLayout)).getChildCount());
    }

    @Test
    public void opensTheMainScreenWhenTheSplashCannotBeResolved() {
        // With activity checking on, starting an activity that no manifest entry resolves throws
        // ActivityNotFoundException, so removing the splash entry makes the hand-off fail.
        shadowOf(app).checkActivities(true);
        shadowOf(app.getPackageManager()).removeActivity(new ComponentName(app, SplashScreenOpenAdActivity.class));

        Robolectric.buildActivity(MySplashScreenActivity.class).setup();

        // MySplashScreenActivity then opens MainActivity instead.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
