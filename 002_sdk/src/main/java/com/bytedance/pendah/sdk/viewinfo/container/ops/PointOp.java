package com.bytedance.pendah.sdk.viewinfo.container.ops;

/**
 * pointX and pointY both start at 0 until assigned.
 */
public final class PointOp extends Op {
    public float pointX;
    public float pointY;
}
