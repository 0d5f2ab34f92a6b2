/*
 * Node for a TextView whose frame is shrunk to the text area and which is always marked visible.
 */
package com.bytedance.pendah.sdk.viewinfo.dump;

import android.graphics.Rect;
import android.view.View;
import android.widget.TextView;

import com.bytedance.pendah.sdk.viewinfo.model.ViewDescriptor;

/**
 * TextView以文字形式存在的控件
 */
public final class TextViewNode extends ViewElementInfo {

    /**
     * The constructor is private, so nodes come only from create.
     */
    static public TextViewNode create(ViewDescriptor descriptor, TextView view, Rect frame, int zIndex) {
        // Total padding includes compound drawables, so frame (0,0,300,100) with 16 left and right
        // and 8 top and bottom becomes (16,8,284,92).
        TextViewNode node = new TextViewNode(descriptor,
                view, new Rect(frame.left + view.getTotalPaddingLeft(),
                frame.top + view.getTotalPaddingTop(),
                frame.right - view.getTotalPaddingRight(),
                frame.bottom - view.getTotalPaddingBottom()
        ), zIndex);
        return node;
    }

    private TextViewNode(ViewDescriptor descriptor, View view, Rect frame, int zIndex) {
        super(descriptor, view, frame, zIndex);
        visible = true;
    }

    @Override
    protected final boolean shouldRenderAsView() {
        return false;
    }
}
