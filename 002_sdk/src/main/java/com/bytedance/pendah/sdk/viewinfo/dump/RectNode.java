/*
 * Writes an Android Rect as a JSON object of left, top, width and height; for example,
 * Rect(10,20,110,70) gives {"x":10,"y":20,"width":100,"height":50}.
 */
package com.bytedance.pendah.sdk.viewinfo.dump;

import android.graphics.Rect;

import com.bytedance.pendah.sdk.viewinfo.model.JsonWritable;

/**
 * 以x、y、width、height输出矩形
 */
public final class RectNode implements JsonWritable {

    private Rect rect;

    public RectNode(Rect rect) {
        this.rect = rect;
    }

    @Override
    public final String toJson() {
        JsonObject jo = new JsonObject();
        jo.put("x", rect.left);
        jo.put("y", rect.top);
        jo.put("width", rect.width());
        jo.put("height", rect.height());
        return jo.build();
    }

    @Override
    public final void writeTo(StringBuilder sb) {
        sb.append(toJson());
    }
}
