/*
 * Darkens the screen with two stacked black fills; the setters only store alphas, which each
 * onDraw paints, dim layer first.
 */
package overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

/**
 * The full-screen view that ChatHeadService lays over the screen. It paints two black layers, the
 * dim layer and the brightness layer, each at the 0-255 alpha it was last given, so a higher value
 * is darker.
 */
public class OverlayView extends View {

    private int dimAlpha;
    private int brightnessAlpha;

    public OverlayView(Context context) {
        super(context);
    }

    /**
     * An int overload beside View.setAlpha(float), so the view's own opacity is untouched; nothing
     * here invalidates, so changes show on the next draw.
     */
    public void setAlpha(int alpha) {
        dimAlpha = alpha;
    }

    public void setBrightness(int brightness) {
        brightnessAlpha = brightness;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.argb(dimAlpha, 0, 0, 0));
        canvas.drawColor(Color.argb(brightnessAlpha, 0, 0, 0));
    }
}
