/*
 * Base leaf node that turns a view plus a StyledContainer into JSON. The constructor places the
 * container's bounds relative to the parent frame and clips them. toJson then lets fillJson write
 * type, zIndex, frame, id and a style object; subclasses extend this by overriding fillJson and
 * calling super first.
 */
package com.bytedance.pendah.sdk.viewinfo.dump;

import android.graphics.Rect;
import android.os.Build;
import android.view.View;

import com.bytedance.pendah.sdk.viewinfo.ViewInfo;

import java.util.List;

/**
 * 提供通用的样式结构
 */
public class StyledNode implements ViewInfo {

    protected Rect frame;
    protected int zIndex;
    protected com.bytedance.pendah.sdk.viewinfo.container.StyledContainer style;
    protected String type;
    protected View view;

    public StyledNode(View view, com.bytedance.pendah.sdk.viewinfo.container.StyledContainer info, Rect parentFrame, int zIndex) {
        this.view = view;
        // Bounds are offsets inside the parent: parent (100,200,400,600) with bounds (10,20,50,60)
        // gives (110,220,150,260). If that does not overlap the parent, Rect.intersect returns
        // false and leaves it unclipped.
        frame = new Rect(parentFrame.left + info.bounds.left,
                parentFrame.top + info.bounds.top,
                parentFrame.left + info.bounds.right,
                parentFrame.top + info.bounds.bottom);
        // 裁剪到父区域范围内
        frame.intersect(parentFrame);
        this.type = info.name;
        this.style = info;
        this.zIndex = zIndex;
    }

    @Override
    public final String toJson() {
        JsonObject jo = new JsonObject();
        fillJson(jo);
        return jo.build();
    }

    protected void fillJson(JsonObject jo) {
        jo.put("type", type);
        jo.put("zIndex", zIndex);
        jo.put("frame", new RectNode(frame));
        jo.put("vid", System.identityHashCode(view));
        JsonObject jstyle = new JsonObject();
        // Drawable styles go in first, and the flat color, radius, border and shadow from the
        // container follow; JsonObject does not replace keys, so a repeated key appears twice.
        ViewStyles.putStyle(jstyle, view.getBackground(), null, view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // API 23 implemented to return Drawable.
            ViewStyles.putStyle(jstyle, view.getForeground(), null, view);
        }
        if (style.color != 0) {
            JsonObject backgroundStyle = new JsonObject();
            backgroundStyle.put("type","color");
            backgroundStyle.put("value",style.color);
            jstyle.put("background",backgroundStyle);
        }
        // A container radius wins; otherwise the radius comes from the view's outline and is
        // written only if positive.
        if (style.getRadius() > 0) {
            jstyle.put("radius", style.getRadius());
        } else {
            float outlineRadius = ViewStyles.getOutlineRadius(view, ViewElementInfo.density);
            if (outlineRadius > 0) {
                jstyle.put("radius", outlineRadius);
            }
        }
        if (style.borderWidth > 0) {
            JsonObject border = new JsonObject();
            border.put("width", style.borderWidth);
            border.put("color", style.borderColor);
            jstyle.put("border", border);
        }
        // A nonzero shadow color means a shadow.
        if (style.shadowColor != 0) {
            JsonObject shadow = new JsonObject();
            // Offsets, spread and blur are written only when positive, so zero or negative values
            // are left out, while the color is always written.
            if (style.shadowX > 0) {
                shadow.put("x", style.shadowX);
            }
            if (style.shadowY > 0) {
                shadow.put("y", style.shadowY);
            }
            if (style.shadowSpread > 0) {
                shadow.put("spread", style.shadowSpread);
            }
            if (style.shadowBlur > 0) {
                shadow.put("blur", style.shadowBlur);
            }
            shadow.put("color", style.shadowColor);
            jstyle.put("shadow", shadow);
        }
        jo.put("style", jstyle);
        // Alpha is on a 0 to 255 scale, so 128 gives about 0.502; a negative alpha writes no
        // opacity.
        if (style.alpha >= 0) {
            jo.put("opacity", style.alpha / 255f);
        }
    }

    @Override
    public final void writeTo(StringBuilder sb) {
        sb.append(toJson());
    }

    @Override
    public String toString()  {
        return view + " " + frame;
    }

    @Override
    public final List<ViewInfo> getChildren() {
        return null;
    }
}
