package com.bytedance.pendah.sdk.viewinfo.container.ops;

/**
 * dx and dy both start at 0 until assigned.
 */
public final class TranslateOp extends Op {
    public float dx;
    public float dy;
}
