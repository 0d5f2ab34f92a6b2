package com.bytedance.pendah.sdk.viewinfo.container.ops;

import android.graphics.Rect;

/**
 * index starts at -1 until it is assigned; the other numeric fields start at 0.
 */
public class BoundsOp extends Op {
    public Rect bounds;

    public int index = -1;
    public int mode;
    public int flags;
    public float spacing;
    public int position;

    public float strokeWidth;
    public float miterLimit;

    public float scaleX;
    public float scaleY;
    public float rotation;

    public float offsetX;
    public float offsetY;

    public float alpha;
}
