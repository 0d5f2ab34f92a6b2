/*
 * Records a clip by a region, combined by Region.Op (INTERSECT unless set), with optional
 * per-corner radii.
 */
package com.bytedance.pendah.sdk.viewinfo.container.ops;

import android.graphics.Region;

public final class ClipOp extends Op {
    public Region region;
    public Region.Op op = Region.Op.INTERSECT;

    public float topLeftRadius;
    public float topRightRadius;
    public float bottomRightRadius;
    public float bottomLeftRadius;

    @Override
    public final String toString() {
        return "ClipOp{" +
                "region=" + region.getBounds() +
                ", op=" + op +
                '}';
    }

    /**
     * True when any corner radius is positive; zero or negative radii count as none.
     */
    public final boolean hasRadius() {
        return topLeftRadius > 0 || topRightRadius > 0 || bottomRightRadius > 0 || bottomLeftRadius > 0;
    }
}
