/*
 * Gives a do-nothing ViewBuilder that subclasses override as needed: build returns null and
 * getLayer returns 0. DecorationDelegate treats both results as declining, so a method that is not
 * overridden never claims a view.
 */
package com.bytedance.pendah.sdk.decorator;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import com.bytedance.pendah.sdk.viewinfo.ViewInfo;
import com.bytedance.pendah.sdk.viewinfo.model.ViewBuilder;
import com.bytedance.pendah.sdk.viewinfo.model.ViewDescriptor;
import com.bytedance.pendah.sdk.viewinfo.viewtree.ViewTreeNode;

import java.util.LinkedList;

public class BaseDecorator implements ViewBuilder {

    boolean enabled = false;

    @Override
    public void setup(Context context) {

    }

    @Override
    public ViewInfo build(ViewDescriptor context, View view, Rect frame, LinkedList<ViewTreeNode> children, int depth) {
        return null;
    }

    @Override
    public int getLayer(View view) {
        return 0;
    }
}
