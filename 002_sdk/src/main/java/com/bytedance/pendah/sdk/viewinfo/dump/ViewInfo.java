/*
 * Builds the JSON description of one view node. fillAttributes writes the type, frame, z-index, a
 * debug entry, a style object, opacity and an identity id, and toJson always calls it first.
 * toJson goes further only when the view's class is exactly View, not a subclass. In that case, on
 * API 23 and above, each layer of a LayerDrawable background becomes a DrawableNode child.
 * Subclasses change the output by overriding fillAttributes or getBackground. Serializing also
 * assigns fields such as density and childInfos, so each call changes the object.
 */
package com.bytedance.pendah.sdk.viewinfo.dump;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.pendah.sdk.util.DensityUtil;
import com.bytedance.pendah.sdk.viewinfo.AppContextHolder;
import com.bytedance.pendah.sdk.viewinfo.model.JsonWritable;
import com.bytedance.pendah.sdk.viewinfo.model.ViewDescriptor;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 每个ViewInfo对象表示一个节点；一个节点是：View; Drawable。
 */
public class ViewInfo implements com.bytedance.pendah.sdk.viewinfo.ViewInfo {
    protected View view;
    public Object tag;
    public View parent;
    protected Rect frame;
    protected int zIndex;
    public boolean visible = false;
    String type;
    private float density;
    /**
     * Assigned only inside toJson's layer branch. getChildren does not return it.
     */
    private List<com.bytedance.pendah.sdk.viewinfo.ViewInfo> childInfos;
    ViewDescriptor context;

    public ViewInfo(ViewDescriptor context, View view, Rect frame, int selfZIndex) {
        this.frame = frame;
        this.view = view;
        this.type = "view";
        this.context = context;
        this.zIndex = selfZIndex;
    }

    @Override
    public List<com.bytedance.pendah.sdk.viewinfo.ViewInfo> getChildren() {
        return null;
    }

    @Override
    public final void writeTo(StringBuilder out) {
        out.append(toJson());
    }

    @Override
    public String toJson() {
        JsonObject jsonObject = new JsonObject();
        this.fillAttributes(jsonObject);
        Class<?> viewCls = view.getClass();
        // The comparison is on the exact class, so any View subclass, including every ViewGroup,
        // returns here with only its attributes and no layer children.
        if (viewCls != View.class) return jsonObject.build();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getBackground() instanceof LayerDrawable) {
            // Each layer of the background becomes a child node.
            LayerDrawable layerDrawable = (LayerDrawable) getBackground();
            int numberLayers = layerDrawable.getNumberOfLayers();

            childInfos = new ArrayList<>();

            for (int i = 0; i < numberLayers; i++) {
                // Negative insets are clamped to zero, so a layer frame is never wider than the
                // view's frame.
                int insetLeft = layerDrawable.getLayerInsetLeft(i) > 0 ? layerDrawable.getLayerInsetLeft(i) : 0;
                int insetTop = layerDrawable.getLayerInsetTop(i) > 0 ? layerDrawable.getLayerInsetTop(i) : 0;
                int insetRight = layerDrawable.getLayerInsetRight(i) > 0 ? layerDrawable.getLayerInsetRight(i) : 0;
                int insetBottom = layerDrawable.getLayerInsetBottom(i) > 0 ? layerDrawable.getLayerInsetBottom(i) : 0;
                // The check does not depend on i. When the frame differs from the view's laid-out
                // size, the loop stops at the first layer, childInfos stays empty and no children
                // are written.
                if (this.frame.width() != view.getWidth() || this.frame.height() != view.getHeight()) break;
                // For example, frame (0,0,100,50) with a left inset of 4 and a bottom inset of 10
                // gives a layer frame of (4,0,100,40).
                Rect layerFrame = new Rect(
                        frame.left + insetLeft,
                        frame.top + insetTop,
                        frame.right - insetRight,
                        frame.bottom - insetBottom);
                // Layer i gets zIndex+i+1, so the layers stack above the view in layer order: a
                // view at z 3 with three layers yields 4, 5 and 6.
                ViewInfo drawableNode = new DrawableNode(context, view, layerFrame, layerDrawable.getDrawable(i), zIndex + i + 1);
                childInfos.add(drawableNode);
            }
        }

        if (childInfos != null && !childInfos.isEmpty()) {
            List<JsonWritable> allChildData = new LinkedList<>();
            if (childInfos != null) {
                allChildData.addAll(childInfos);
            }
            JsonWritable[] children = new JsonWritable[allChildData.size()];
            allChildData.toArray(children);
            jsonObject.put("children", new JsonArray(children));
        }
        return jsonObject.build();
    }

    protected Drawable getBackground() {
        return view.getBackground();
    }

    protected void fillAttributes(JsonObject json) {
        density = DensityUtil.getDensity(AppContextHolder.getContext());
        json.put("type", type);
        json.put("frame", new RectNode(frame));
        json.put("zIndex", zIndex);
        JsonObject messageObject = new JsonObject();
        // The debug entry pairs the view with an empty JsonObject inside a NamedNode.
        json.put("debug_message", new NamedNode(view, messageObject));

        JsonObject styleObject = new JsonObject();

        Drawable background = getBackground();
        Drawable foreground;

        ViewStyles.putStyle(styleObject, background, context, view);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            foreground = view.getForeground();
            // The foreground's keys go into the same style object as the background's, after them.
            ViewStyles.putStyle(styleObject, foreground, context, view);
        } else {
            foreground = null;
        }
        // Only a leaf view with neither a background nor a foreground reaches the else branch. It
        // gets the literal string "{}" as its background.
        if (background != null || foreground != null || view instanceof ViewGroup) {

        } else {
            styleObject.put("background", "{}");
        }
        json.put("style", styleObject);
        json.put("opacity", view.getAlpha());
        // System.identityHashCode gives a per-object id that does not depend on the view
        // overriding hashCode.
        json.put("vid", System.identityHashCode(view));
    }

    public final Rect getFrame() {
        return frame;
    }

    @Override
    public String toString() {
        return view + " " + frame;
    }
}
