/*
 * Records a blend step: a blend mode or Porter-Duff mode with a color.
 */
package com.bytedance.pendah.sdk.viewinfo.container.ops;

import android.graphics.BlendMode;
import android.graphics.PorterDuff;

public final class BlendOp extends Op {
    public BlendMode blendMode;
    public PorterDuff.Mode porterDuffMode;
    public int color;
}
