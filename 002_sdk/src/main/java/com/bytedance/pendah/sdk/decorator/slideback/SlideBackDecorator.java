/*
 * Gives the slide-back preview view a layer and never contributes view info. setup resolves the
 * preview class by name on a background thread after a 1000 ms delay. Until then previewViewClass
 * is null, so getLayer returns 0 for every view. Once the class is known, the layer depends on
 * whether the preview still points at a live host view.
 */
package com.bytedance.pendah.sdk.decorator.slideback;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import com.bytedance.pendah.sdk.decorator.BaseDecorator;
import com.bytedance.pendah.sdk.util.Reflector;
import com.bytedance.pendah.sdk.thread.BackgroundThread;
import com.bytedance.pendah.sdk.viewinfo.ViewInfo;
import com.bytedance.pendah.sdk.viewinfo.model.ViewDescriptor;
import com.bytedance.pendah.sdk.viewinfo.viewtree.ViewTreeNode;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

public final class SlideBackDecorator extends BaseDecorator  {


    Class previewViewClass;

    public SlideBackDecorator() {

    }

    @Override
    public final void setup(Context ctx) {
        super.setup(ctx);
        BackgroundThread.SingletonHolder.INSTANCE.postDelayed(new Runnable() {
            @Override
            public final void run() {
                try {
                    previewViewClass = Class.forName("com.bytedance.android.gaia.activity.slideback.PreviewView");
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }, 1000);
    }

    @Override
    public final ViewInfo build(ViewDescriptor ctx, View view, Rect frame, LinkedList<ViewTreeNode> children, int depth) {
        // DecorationDelegate therefore always moves past this decorator when building.
        return null;
    }

    @Override
    public final int getLayer(View view) {
        // An exact class match is needed, so subclasses of the preview class get 0.
        if (view.getClass() == previewViewClass) {
            // A WeakReference whose target has been cleared gives 2 and a live target gives 1. A
            // value that is not a WeakReference, null included, also gives 2.
            Object hostView = Reflector.getInstance().on(view).field("mHostView").get();

            if (hostView instanceof WeakReference) {
                WeakReference viewReference = (WeakReference)hostView;
                if (viewReference.get() == null) {

                    return  2;
                }

                return 1;
            }
            return 2;
        }


        return 0;
    }


}
