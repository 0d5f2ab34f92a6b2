package com.bytedance.pendah.sdk.viewinfo.container.ops;

/**
 * Both sx and sy start at 0 until they are assigned.
 */
public final class ScaleOp extends Op {
    public float sx, sy;
}
