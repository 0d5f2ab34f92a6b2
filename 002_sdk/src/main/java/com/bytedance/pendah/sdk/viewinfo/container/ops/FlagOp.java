package com.bytedance.pendah.sdk.viewinfo.container.ops;

/**
 * isSave starts false and saveCount starts at 0 until they are set.
 */
public final class FlagOp extends Op {
    public boolean isSave;
    public int saveCount;
}
