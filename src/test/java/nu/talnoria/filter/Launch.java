/*
 * Replays a cold start: it opens the manifest's launcher activity, then each activity that one
 * starts in turn, idling two seconds after each so delayed starts fire, until none follows, and
 * then prints the main screen's levels, bars and switch. It asserts nothing.
 */
package nu.talnoria.filter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Starts the app in its host, Robolectric, as Android would: the launcher intent of the manifest
 * first, then each activity that the app starts, with ChatHeadService there to bind, and prints
 * what the main screen then shows.
 * Run it by name: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Registered first so that MainActivity's bindService gets a binder.
        ChatHeadServiceTest.host();
        Activity activity = null;
        while (intent != null) {
            System.out.println("start " + intent.getComponent().getClassName());
            activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().get();
            // Two seconds cover the splash screen's one-second delay before it opens the next
            // screen.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            intent = shadowOf(app).getNextStartedActivity();
        }
        // Fails with a ClassCastException if the chain ends on any screen but MainActivity.
        MainActivity main = (MainActivity) activity;
        // The radio group gives only an id, so the button is looked up to print its label.
        RadioButton checked = main.findViewById(main.enableRadioGroup.getCheckedRadioButtonId());
        System.out.println("dim " + main.percentText.getText() + " (bar " + main.dimSeekBar.getProgress()
                + "), brightness " + main.brightnessPercentText.getText() + " (bar "
                + main.brightnessSeekBar.getProgress() + "), switch " + checked.getText());
    }
}
