package com.bytedance.pendah.sdk.viewinfo;

import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * How much of what lies below a view the view itself hides.
 */
public final class GroupInfo {

    public enum ViewOpacity {
        /** It paints its whole rect: what lies below is hidden. */
        OPAQUE,
        /** It paints something (text, an image, a see-through background) that leaves parts of its rect uncovered. */
        TRANSLUCENT,
        /** It paints nothing itself. */
        TRANSPARENT
    }

    public static ViewOpacity getOpacity(View view) {
        if (view.getVisibility() != View.VISIBLE || view.getAlpha() <= 0f) {
            return ViewOpacity.TRANSPARENT;
        }
        Drawable background = view.getBackground();
        if (view.getAlpha() >= 1f
                && (view.isOpaque() || background != null && background.getOpacity() == PixelFormat.OPAQUE)) {
            return ViewOpacity.OPAQUE;
        }
        // A plain View or a ViewGroup that skips drawing paints no more than its background.
        if (background != null || view.getClass() != View.class && !view.willNotDraw()) {
            return ViewOpacity.TRANSLUCENT;
        }
        return ViewOpacity.TRANSPARENT;
    }
}
