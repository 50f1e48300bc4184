/*
 * Tests the overlay service through its fields, setOverlayLevels and its Messenger binder, and
 * holds helpers the other test classes import: host builds the service and registers its binder,
 * layers reads back the painted alphas, and prefs opens the default preferences where levels are
 * saved. The expected alphas follow 255 × (100 − level) / 100, rounded, with the dim layer capped
 * at 240.
 */
package nu.talnoria.filter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.List;

import overlay.OverlayView;

@RunWith(RobolectricTestRunner.class)
public class ChatHeadServiceTest {

    /** Creates the service and hands its binder to the app's bindService calls, as Android does. */
    static ChatHeadService host() {
        ChatHeadService service = Robolectric.buildService(ChatHeadService.class).create().get();
        // Without this registration, bindService from an activity would get no binder from the
        // shadow application, so MainActivity's connection would never reach this service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), ChatHeadService.class),
                service.onBind(null));
        return service;
    }

    /** Asserts that the app's next started service is ChatHeadService. */
    static void assertStarted() {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ChatHeadService.class.getName(), started.getComponent().getClassName());
    }

    /** The alphas of the layers that the overlay paints, in drawing order. */
    static int[] layers(OverlayView view) {
        List<Integer> alphas = new ArrayList<>();
        // A Canvas that records only the alpha of each drawColor call, so onDraw's two fills come
        // back in order without any pixels.
        view.draw(new Canvas() {
            @Override
            public void drawColor(int color) {
                alphas.add(Color.alpha(color));
            }
        });
        return alphas.stream().mapToInt(Integer::intValue).toArray();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void levelsTurnIntoInvertedAlphasCappedAt240AndAreSaved() {
        ShadowSettings.setCanDrawOverlays(true);
        ChatHeadService service = host();
        // Defaults are 40% dim and 90% brightness: 255 × 60 / 100 = 153, and 255 × 10 / 100 =
        // 25.5, rounded to 26.
        assertArrayEquals(new int[] {153, 26}, layers(service.overlayView));

        service.setOverlayLevels(0, 100);
        // Dim 0 would give 255 but is capped at 240; brightness 100 gives 0.
        assertArrayEquals(new int[] {240, 0}, layers(service.overlayView));
        // The levels themselves, not the alphas, are saved under b and bb.
        assertEquals(0, prefs().getInt("b", -1));
        assertEquals(100, prefs().getInt("bb", -1));
    }

    @Test
    public void withoutOverlayPermissionNothingIsAttachedOrChanged() {
        ShadowSettings.setCanDrawOverlays(false);
        ChatHeadService service = host();
        service.setOverlayLevels(10, 20);

        assertNull(service.overlayView);
        // No foreground notification is posted, dimPercent keeps its default of 40, and b stays
        // unwritten, so the -1 fallback comes back.
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertEquals(40, service.dimPercent);
        assertEquals(-1, prefs().getInt("b", -1));
    }

    @Test
    public void messengerSetsBothLevelsAndAnswersWithThem() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        ChatHeadService service = host();
        Messenger messenger = new Messenger(service.onBind(null));
        List<Message> replies = new ArrayList<>();
        Messenger replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Copied because the looper recycles a message once handleMessage returns, which
                // would clear its what and args.
                replies.add(Message.obtain(msg));
            }
        });

        // What 1 carries dim in arg1 and brightness in arg2; what 2 asks for both levels back.
        messenger.send(Message.obtain(null, 1, 30, 60));
        messenger.send(Message.obtain(null, 2)); // no replyTo: dropped
        Message ask = Message.obtain(null, 2);
        ask.replyTo = replyTo;
        messenger.send(ask);
        // Runs the queued sends and the reply before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();

        // 30 gives 255 × 70 / 100 = 178.5, rounded to 179; 60 gives 102.
        assertArrayEquals(new int[] {179, 102}, layers(service.overlayView));
        assertEquals(1, replies.size());
        assertEquals(2, replies.get(0).what);
        assertEquals(30, replies.get(0).arg1);
        assertEquals(60, replies.get(0).arg2);
    }
}
