/*
 * Decides which views get a RecyclerDecorationInfo: the view's class chain must include the
 * androidx RecyclerView, and the view must have at least one item decoration. setup looks up the
 * sticky-header adapter class on a background thread. Until that lookup succeeds, build returns
 * null, so views built earlier, or in apps without that class, fall through to other decorators.
 */
package com.bytedance.pendah.sdk.decorator.recycler;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;

import com.bytedance.pendah.sdk.decorator.BaseDecorator;
import com.bytedance.pendah.sdk.util.Reflector;
import com.bytedance.pendah.sdk.thread.BackgroundThread;
import com.bytedance.pendah.sdk.viewinfo.ViewInfo;
import com.bytedance.pendah.sdk.viewinfo.model.ViewDescriptor;
import com.bytedance.pendah.sdk.viewinfo.viewtree.ViewTreeNode;

import java.util.LinkedList;

public final class RecyclerDecorator extends BaseDecorator {

    @Override
    public final void setup(Context ctx) {
        super.setup(ctx);
        BackgroundThread.SingletonHolder.INSTANCE.post(new Runnable() {
            @Override
            public final void run() {
                try {
                    stickyAdapterClass = Class.forName(STICKY_ADAPTER_CLASS);
                } catch (Exception e) {
                    Log.d("diggo", " lark item StickyRecyclerHeadersAdapter class not found ");
                }
            }
        });

    }

    /**
     * Written by the background task in setup and read in build; stays null when the class cannot
     * be loaded.
     */
    Class stickyAdapterClass;

    public RecyclerDecorator() {
    }

    private static final String STICKY_ADAPTER_CLASS = "com.larksuite.framework.ui.stickyheader.StickyRecyclerHeadersAdapter";
    private static final String RECYCLER_VIEW_CLASS = "androidx.recyclerview.widget.RecyclerView";

    @Override
    public final ViewInfo build(ViewDescriptor ctx, View view, Rect frame, LinkedList<ViewTreeNode> children, int depth) {
        if (null == stickyAdapterClass) {
            return null;
        }
        try {
            boolean isExtendedClass = false;
            // Matches by class name while walking superclasses up to Object, so no compile-time
            // reference to RecyclerView is needed.
            Class tmpcls = view.getClass();
            while (true) {
                if (tmpcls.getName().equals("java.lang.Object")) {
                    break;
                }
                if (tmpcls.getName().equals(RECYCLER_VIEW_CLASS)) {
                    isExtendedClass = true;
                    break;
                }
                tmpcls = tmpcls.getSuperclass();
            }
            if (isExtendedClass) {
                Reflector.getInstance().on(view).method("getAdapter").invoke(view);
                // Reflection failures, such as a missing method, land in the catch below and the
                // result is null.
                if ((int) Reflector.getInstance().on(view).method("getItemDecorationCount").invoke(view) > 0) {
                    Log.d("diggo-ui", "on build recycler view with json recycler");
                    return new RecyclerDecorationInfo(ctx, view, frame, children, depth);
                }
            }
        } catch (Exception e) {

        }
        return null;
    }

    @Override
    public final int getLayer(View view) {
        return super.getLayer(view);
    }
}
