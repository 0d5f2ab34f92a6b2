/*
 * Adds corner radii, a border and a shadow to Container, and copies them from another container in
 * mergeFrom. mergeFrom has two modes: with replace set it treats exactly 0 as unset, and otherwise
 * it lets incoming positive values, or a non-zero border colour, overwrite. getRadius reduces the
 * four corners to a single value.
 */
package com.bytedance.pendah.sdk.viewinfo.container;

import android.graphics.Rect;

public class StyledContainer extends Container {
    /**
     * The radii are package-private, unlike the other style fields; getRadius and the non-replace
     * merge treat 0 or less as no rounding.
     */
    float topLeftRadius, topRightRadius;
    float bottomRightRadius, bottomLeftRadius;
    public int borderColor;
    public float borderWidth;
    public int shadowColor;

    public float shadowX;
    public float shadowY;
    public float shadowBlur;
    public float shadowSpread;

    public StyledContainer(Rect bounds) {
        super(bounds, "view");
    }

    public StyledContainer(Rect bounds, String name) {
        super(bounds, name);
    }

    /**
     * Style is merged for any container, but radii, border and shadow offsets only come from
     * another StyledContainer; the shadow color is never merged.
     */
    @Override
    public void mergeFrom(Container container, boolean replace) {
        // mergeStyle runs for every container, before the type check below stops those that are
        // not StyledContainer.
        mergeStyle(container, replace);

        if (!(container instanceof StyledContainer)) {
            return;
        }

        StyledContainer view = (StyledContainer) container;
        // With replace set, only fields still at 0 are filled, so this view's own values win.
        if (replace) {
            // Only an exact 0 is replaced here, so a negative value already present also counts as
            // set and is kept.
            if (topLeftRadius == 0) {
                topLeftRadius = view.topLeftRadius;
            }

            if (topRightRadius == 0) {
                topRightRadius = view.topRightRadius;
            }

            if (bottomRightRadius == 0) {
                bottomRightRadius = view.bottomRightRadius;
            }

            if (bottomLeftRadius == 0) {
                bottomLeftRadius = view.bottomLeftRadius;
            }

            if (borderColor == 0) {
                borderColor = view.borderColor;
            }

            if (borderWidth == 0) {
                borderWidth = view.borderWidth;
            }

            if (shadowX == 0) {
                shadowX = view.shadowX;
            }

            if (shadowY == 0) {
                shadowY = view.shadowY;
            }

            if (shadowBlur == 0) {
                shadowBlur = view.shadowBlur;
            }

            if (shadowSpread == 0) {
                shadowSpread = view.shadowSpread;
            }
        } else {
            // Without replace, only a positive incoming value overwrites, so zeros in the other
            // container never erase this one's values; negative shadow offsets are never taken.
            // Example: shadowY 4 here and -2 there stays 4.
            if (view.topLeftRadius > 0) {
                topLeftRadius = view.topLeftRadius;
            }

            if (view.topRightRadius > 0) {
                topRightRadius = view.topRightRadius;
            }

            if (view.bottomRightRadius > 0) {
                bottomRightRadius = view.bottomRightRadius;
            }

            if (view.bottomLeftRadius > 0) {
                bottomLeftRadius = view.bottomLeftRadius;
            }

            // borderColor is tested with != 0 rather than > 0 because opaque ARGB colours have the
            // top bit set and so are negative ints.
            if (view.borderColor != 0) {
                borderColor = view.borderColor;
            }

            if (view.borderWidth > 0) {
                borderWidth = view.borderWidth;
            }

            if (view.shadowX > 0) {
                shadowX = view.shadowX;
            }

            if (view.shadowY > 0) {
                shadowY = view.shadowY;
            }

            if (view.shadowBlur > 0) {
                shadowBlur = view.shadowBlur;
            }

            if (view.shadowSpread > 0) {
                shadowSpread = view.shadowSpread;
            }
        }
    }

    @Override
    public int getKind() {
        return 1;
    }

    /**
     * Returns the first positive radius in the order top-left, bottom-right, bottom-left,
     * top-right, or 0. Example: 0, 0, 40, 80 gives 40.
     */
    public final float getRadius() {
        if (topLeftRadius > 0) {
            return topLeftRadius;
        }

        if (bottomRightRadius > 0) {
            return bottomRightRadius;
        }

        if (bottomLeftRadius > 0) {
            return bottomLeftRadius;
        }

        if (topRightRadius > 0) {
            return topRightRadius;
        }

        return 0;
    }
}
