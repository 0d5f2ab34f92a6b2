/*
 * Wraps a float array of corner radii; the array is not copied.
 */
package com.bytedance.pendah.sdk.viewinfo.container.ops;

public final class CornerRadii {
    public float[] values;

    public CornerRadii(float[] values) {
        this.values = values;
    }
}
