package com.bytedance.pendah.sdk.viewinfo.container.ops;

/**
 * visible starts false and index starts at 0 until they are set.
 */
public final class FlagOp extends Op {
    public boolean visible;
    public int index;
}
