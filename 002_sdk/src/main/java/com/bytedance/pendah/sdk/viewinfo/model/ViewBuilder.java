/*
 * Contract with a setup step that takes a Context and a build step that turns a descriptor, view,
 * frame, tree children and depth into a ViewInfo, plus a layer value for a view.
 */
package com.bytedance.pendah.sdk.viewinfo.model;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import com.bytedance.pendah.sdk.viewinfo.ViewInfo;
import com.bytedance.pendah.sdk.viewinfo.viewtree.ViewTreeNode;

import java.util.LinkedList;

public interface ViewBuilder {

    void setup(Context context);

    ViewInfo build(ViewDescriptor descriptor, View view, Rect frame,
                   LinkedList<ViewTreeNode> children, int depth);

    int getLayer(View view);
}
