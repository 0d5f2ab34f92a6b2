/*
 * Serializes a view node that carries prebuilt child nodes. The base view attributes are written
 * first, and then the given children are appended as a "children" array.
 */
package com.bytedance.pendah.sdk.viewinfo.dump;

import android.graphics.Rect;
import android.view.View;

import com.bytedance.pendah.sdk.viewinfo.model.JsonWritable;
import com.bytedance.pendah.sdk.viewinfo.model.ViewDescriptor;

public final class ChildrenViewInfo extends ViewInfo {
    JsonWritable[] children;

    @Override
    protected final void fillAttributes(JsonObject json) {
        super.fillAttributes(json);
        // A null or zero-length array leaves the "children" key out entirely instead of writing an
        // empty list.
        if (children != null && children.length > 0) {
            json.put("children", new JsonArray(children));
        }
    }

    public ChildrenViewInfo(ViewDescriptor context, View view, Rect frame, JsonWritable[] childInfos, int zIndex) {
        super(context, view, frame, zIndex);
        this.children = childInfos;
    }
}
