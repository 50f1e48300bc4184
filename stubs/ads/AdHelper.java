/*
 * loadBanner does nothing; containers stay empty.
 */
package ads;

import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it loads no banner, so the ad slot stays
 * empty.
 */
public final class AdHelper {

    private AdHelper() {
    }

    public static void loadBanner(FrameLayout container, String adUnitId, WindowManager windowManager) {
    }
}
