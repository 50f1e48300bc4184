/*
 * Extra keys that the splash activity reads from its intent.
 */
package splash;

/**
 * Replacement for the outside splash library's extras: the keys under which the caller hands
 * SplashScreenOpenAdActivity its name, image and next screen.
 */
public final class SplashExtras {

    /** The app name to show, a String. */
    public static final String EXTRA_APP_NAME = "splash.extra.APP_NAME";
    /** The screen to open afterwards, an Intent in URI form (Intent.toUri). */
    public static final String EXTRA_NEXT_INTENT = "splash.extra.NEXT_INTENT";
    /** The drawable resource id of the image to show. */
    public static final String EXTRA_SPLASH_IMAGE = "splash.extra.SPLASH_IMAGE";

    private SplashExtras() {
    }
}
