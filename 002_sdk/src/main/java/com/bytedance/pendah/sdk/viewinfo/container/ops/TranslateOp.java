package com.bytedance.pendah.sdk.viewinfo.container.ops;

/**
 * Both dx and dy start at 0 until they are assigned.
 */
public final class TranslateOp extends Op {
    public float dx, dy;
}
