package com.bytedance.pendah.sdk.viewinfo.container.ops;

/**
 * Keeps the given array itself, so later changes by the caller show through.
 */
public final class MatrixValues {
    public float[] values;

    public MatrixValues(float[] values) {
        this.values = values;
    }
}
