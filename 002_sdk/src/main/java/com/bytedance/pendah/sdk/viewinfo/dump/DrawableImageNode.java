/*
 * Image node whose background is a drawable passed in as a plain Object; the node is forced
 * visible and tagged with that same object.
 */
package com.bytedance.pendah.sdk.viewinfo.dump;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.bytedance.pendah.sdk.viewinfo.model.ViewDescriptor;

/**
 * 由Drawable构成的图片
 */
public final class DrawableImageNode extends ImageNode {

    Object image;
    public DrawableImageNode(ViewDescriptor descriptor, View view, Rect frame, Object drawable, int zIndex) {
        super(descriptor, view, frame, zIndex);
        this.image = drawable;
        visible = true;
        tag = drawable;
    }

    @Override
    protected final Drawable getBackground() {
        // Throws ClassCastException unless the constructor was given a Drawable.
        return (Drawable) image;
    }
}
