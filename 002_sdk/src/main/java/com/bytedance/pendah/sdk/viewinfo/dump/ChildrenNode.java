/*
 * Styled node that also carries an array of already-built child nodes and appends them as a
 * "children" JSON array after the inherited style fields.
 */
package com.bytedance.pendah.sdk.viewinfo.dump;

import android.graphics.Rect;
import android.view.View;

import com.bytedance.pendah.sdk.viewinfo.model.JsonWritable;

/**
 * 带有子节点列表的样式节点，子列表的信息由children字段持有
 */
public final class ChildrenNode extends StyledNode {
    JsonWritable[] children;
    public ChildrenNode(View view, com.bytedance.pendah.sdk.viewinfo.container.StyledContainer container, Rect frame, JsonWritable[] children, int zIndex) {
        super(view, container, frame, zIndex);
        this.children = children;
    }

    @Override
    protected final void fillJson(JsonObject jo) {
        super.fillJson(jo);
        // A null or empty array writes no "children" key at all, rather than an empty array.
        if (children != null && children.length > 0) {
            jo.put("children", new JsonArray(children));
        }
    }
}
