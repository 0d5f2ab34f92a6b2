package com.bytedance.pendah.sdk.viewinfo.container;

import android.graphics.Rect;

public class StyledContainer extends Container {
    float width, height;
    float minWidth, minHeight;
    public int gravity;
    public float weight;
    public int order;

    public float marginLeft;
    public float marginTop;
    public float marginRight;
    public float marginBottom;

    public StyledContainer(Rect bounds) {
        super(bounds, "view");
    }

    public StyledContainer(Rect bounds, String name) {
        super(bounds, name);
    }

    /**
     * Style is merged for any container, but size, gravity, weight and margins only come from
     * another StyledContainer; order is never merged.
     */
    @Override
    public void mergeFrom(Container container, boolean override) {
        mergeStyle(container, override);

        if (!(container instanceof StyledContainer)) {
            return;
        }

        StyledContainer view = (StyledContainer) container;
        // With override set, only fields still at 0 are filled, so this view's own values win.
        if (override) {
            if (width == 0) {
                width = view.width;
            }

            if (height == 0) {
                height = view.height;
            }

            if (minWidth == 0) {
                minWidth = view.minWidth;
            }

            if (minHeight == 0) {
                minHeight = view.minHeight;
            }

            if (gravity == 0) {
                gravity = view.gravity;
            }

            if (weight == 0) {
                weight = view.weight;
            }

            if (marginLeft == 0) {
                marginLeft = view.marginLeft;
            }

            if (marginTop == 0) {
                marginTop = view.marginTop;
            }

            if (marginRight == 0) {
                marginRight = view.marginRight;
            }

            if (marginBottom == 0) {
                marginBottom = view.marginBottom;
            }
        } else {
            if (view.width > 0) {
                width = view.width;
            }

            if (view.height > 0) {
                height = view.height;
            }

            if (view.minWidth > 0) {
                minWidth = view.minWidth;
            }

            if (view.minHeight > 0) {
                minHeight = view.minHeight;
            }

            if (view.gravity != 0) {
                gravity = view.gravity;
            }

            if (view.weight > 0) {
                weight = view.weight;
            }

            if (view.marginLeft > 0) {
                marginLeft = view.marginLeft;
            }

            if (view.marginTop > 0) {
                marginTop = view.marginTop;
            }

            if (view.marginRight > 0) {
                marginRight = view.marginRight;
            }

            if (view.marginBottom > 0) {
                marginBottom = view.marginBottom;
            }
        }
    }

    @Override
    public int getKind() {
        return 1;
    }

    /**
     * Returns the first positive value in the order width, minWidth, minHeight, height, or 0.
     * Example: width 0, minWidth 0, minHeight 40, height 80 gives 40.
     */
    public final float getSize() {
        if (width > 0) {
            return width;
        }

        if (minWidth > 0) {
            return minWidth;
        }

        if (minHeight > 0) {
            return minHeight;
        }

        if (height > 0) {
            return height;
        }

        return 0;
    }
}
