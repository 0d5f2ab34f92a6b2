/*
 * Base node for images that sets the output type to "image" on top of the inherited view fields.
 */
package com.bytedance.pendah.sdk.viewinfo.dump;

import android.graphics.Rect;
import android.view.View;

import com.bytedance.pendah.sdk.viewinfo.model.ViewDescriptor;

/**
 * 图片类型的节点
 */
public class ImageNode extends ViewInfo {
    public ImageNode(ViewDescriptor descriptor,View view, Rect frame, int zIndex) {
        super(descriptor,view, frame, zIndex);
        type = "image";
    }
}
