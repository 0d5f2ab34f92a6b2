/*
 * Acts as one ViewDescriptor that hands view building and layer lookups to the decorator list held
 * by PendahManager, in list order. Each lookup stops at the first decorator that gives a non-null
 * ViewInfo or a non-zero layer, so earlier decorators take precedence over later ones.
 */
package com.bytedance.pendah.sdk;

import android.graphics.Rect;
import android.view.View;

import com.bytedance.pendah.sdk.viewinfo.ViewInfo;
import com.bytedance.pendah.sdk.viewinfo.model.ViewBuilder;
import com.bytedance.pendah.sdk.viewinfo.model.ViewDescriptor;
import com.bytedance.pendah.sdk.viewinfo.viewtree.ViewTreeNode;

import java.util.LinkedList;
import java.util.List;

public final class DecorationDelegate implements ViewDescriptor {


    @Override
    public final String getType() {
        return PendahManager.getInstance().getDiffScript();
    }

    @Override
    public final ViewInfo build(View view, Rect frame, LinkedList<ViewTreeNode> children, int depth) {
        ViewInfo ret;
        // A null or empty decorator list, or every decorator returning null, makes this method
        // return null.
        List<ViewBuilder> dcs = PendahManager.getDecorators();
        if (dcs != null && dcs.size() > 0) {
            for (ViewBuilder dc : dcs) {
                ret = dc.build(this, view, frame, children, depth);
                if (ret != null) {
                    return ret;
                }
            }

        }

        return null;
    }

    @Override
    public final int getLayer(View view) {
        int ret = 0;
        List<ViewBuilder> dcs = PendahManager.getDecorators();
        if (dcs != null && dcs.size() > 0) {
            // Zero means "no opinion", so decorators giving 0, 2, 1 yield 2, and all zeros yield
            // 0.
            for (ViewBuilder dc : dcs) {
                ret = dc.getLayer(view);
                if (ret != 0) {
                    return ret;
                }
            }

        }
        return ret;
    }

}
