/*
 * Describes one kind of view: it builds that view's ViewInfo from the view, frame, tree children
 * and depth, gives its layer for ordering and names its type.
 */
package com.bytedance.pendah.sdk.viewinfo.model;

import android.graphics.Rect;
import android.view.View;

import com.bytedance.pendah.sdk.viewinfo.ViewInfo;
import com.bytedance.pendah.sdk.viewinfo.viewtree.ViewTreeNode;

import java.util.LinkedList;

/** 提供视图元信息基础能力
 * 用于描述视图的识别、构造、排序
 */
public interface ViewDescriptor {

    /**
     * 通过描述把View构造成ViewInfo，表示成一个可以JSONWritable的结构
     */
    ViewInfo build(View view, Rect frame, LinkedList<ViewTreeNode> children,
                   int depth);

    int getLayer(View view);

    String getType();
}
