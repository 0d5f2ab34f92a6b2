package com.bytedance.pendah.sdk.viewinfo.container.ops;

/**
 * alpha is a float here, unlike the int alpha in SaveLayerOp.
 */
public final class AlphaOp extends Op {
    public float alpha;
}
