package com.bytedance.pendah.sdk.viewinfo.container.ops;

/**
 * A rotation by angle degrees, recorded by RecordingCanvas.rotate.
 */
public final class RotateOp extends Op {
    public float angle;
}
