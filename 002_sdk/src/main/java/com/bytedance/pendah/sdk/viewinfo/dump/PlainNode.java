/*
 * Leaf node that shows a view only as a colored block. It writes type "view", the frame, zIndex, a
 * color background taken from a BackgroundColorSpan, the view's alpha as opacity and an
 * identity-hash id, and it has no children.
 */
package com.bytedance.pendah.sdk.viewinfo.dump;

import android.graphics.Rect;
import android.text.style.BackgroundColorSpan;
import android.view.View;

import com.bytedance.pendah.sdk.viewinfo.ViewInfo;
import com.bytedance.pendah.sdk.viewinfo.model.ViewDescriptor;

import java.util.List;

/**
 * 以背景色块形式输出的View节点
 */
public final class PlainNode implements ViewInfo {

    private BackgroundColorSpan span;
    protected Rect frame;
    protected int zIndex;
    View view;
    String type;
    ViewDescriptor descriptor;

    public PlainNode(ViewDescriptor descriptor, BackgroundColorSpan span, View view, Rect frame, int zIndex) {
        this.frame = frame;
        this.view = view;
        this.type = "view";
        this.descriptor = descriptor;
        this.zIndex = zIndex;
        this.span = span;
    }

    @Override
    public final String toJson() {
        JsonObject jo = new JsonObject();
        jo.put("type", type);
        jo.put("frame", new RectNode(frame));
        jo.put("zIndex", zIndex);
        JsonObject style = new JsonObject();
        JsonObject background = new JsonObject();
        // The span must be non-null; only its color is used.
        background.put("value", span.getBackgroundColor());
        background.put("type", "color");
        style.put("background", background);
        jo.put("style", style);
        jo.put("opacity", view.getAlpha());
        // The identity hash code matches the vid that StyledNode writes for the same view object.
        jo.put("vid", System.identityHashCode(view));
        return jo.build();
    }

    @Override
    public final void writeTo(StringBuilder sb) {
        sb.append(toJson());
    }

    @Override
    public final List<ViewInfo> getChildren() {
        return null;
    }

}
