/*
 * Node that reports a caller-supplied Drawable as its background, in place of anything read from
 * the view itself.
 */
package com.bytedance.pendah.sdk.viewinfo.dump;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.bytedance.pendah.sdk.viewinfo.model.ViewDescriptor;

/**
 * 使用给定Drawable的节点
 */
public final class DrawableNode extends ViewInfo {

    private Drawable drawable;

    public DrawableNode(ViewDescriptor descriptor,View view, Rect frame,Drawable drawable, int zIndex) {
        super(descriptor,view, frame, zIndex);
        this.drawable = drawable;
    }

    @Override
    protected final Drawable getBackground() {
        return drawable;
    }
}
