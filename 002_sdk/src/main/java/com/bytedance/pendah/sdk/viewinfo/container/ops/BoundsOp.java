package com.bytedance.pendah.sdk.viewinfo.container.ops;

import android.graphics.Rect;

/**
 * alpha starts at -1, meaning unset; the other numeric fields start at 0.
 */
public class BoundsOp extends Op {
    public Rect bounds;

    public int color;
    public int strokeColor;
    public float strokeWidth;

    public float topLeftRadius;
    public float topRightRadius;
    public float bottomRightRadius;
    public float bottomLeftRadius;

    public int alpha = -1;
}
