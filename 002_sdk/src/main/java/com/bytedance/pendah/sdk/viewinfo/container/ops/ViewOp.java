package com.bytedance.pendah.sdk.viewinfo.container.ops;

import android.view.View;

/**
 * Holds a strong reference to the View, unlike RecordingPool's weak entries.
 */
public final class ViewOp extends Op {
    public View view;
}
