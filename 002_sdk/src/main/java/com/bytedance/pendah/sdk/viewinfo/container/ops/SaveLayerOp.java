/*
 * Records a saved layer with bounds and alpha; saveFlags defaults to Canvas.ALL_SAVE_FLAG.
 */
package com.bytedance.pendah.sdk.viewinfo.container.ops;

import android.graphics.Canvas;
import android.graphics.Rect;

public final class SaveLayerOp extends Op {

    public Rect bounds;
    public int alpha;
    public int saveFlags = Canvas.ALL_SAVE_FLAG;
    public int count;
}
