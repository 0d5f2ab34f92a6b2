package com.bytedance.pendah.sdk.viewinfo.container;

import android.graphics.Color;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * 元素视图
 * <pre>
 * 特征：
 *      1. 以 Op 为基础进行转换的容器
 *      2. 按照包裹关系构建的容器
 * </pre>
 */
public abstract class Container {

    /**
     * 元素 Rect
     */
    public Rect bounds;
    /**
     * 子元素
     */
    List<Container> children;
    /**
     * 父元素
     */
    Container parent;
    /**
     * 元素名
     */
    public String name;
    /**
     * -1 表示未设置
     */
    public int alpha = -1;
    /**
     * 颜色，0 表示未设置
     */
    public int color;

    /**
     * The rect is stored by reference, so later changes to it change this container's bounds.
     */
    public Container(Rect rect, String name) {
        this.bounds = rect;
        this.name = name;
    }

    public final boolean isLeaf() {
        return children == null || children.isEmpty();
    }

    /**
     * The child's parent is overwritten, but the child is not removed from any earlier parent's
     * list.
     */
    public final void addChild(Container child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
        child.parent = this;
    }

    public final int childCount() {
        if (children == null) {
            return 0;
        }
        return children.size();
    }

    /**
     * Computed in int from bounds. Inverted bounds give a negative area.
     */
    public final int area() {
        return width() * height();
    }

    public final int width() {
        return bounds.right - bounds.left;
    }

    public final int height() {
        return bounds.bottom - bounds.top;
    }

    /**
     * 合并另一个容器的属性
     *
     * @param other   被合并的容器
     * @param replace true 表示本容器取代 other 的位置，false 表示把 other 的属性合并进本容器
     */
    public abstract void mergeFrom(Container other, boolean replace);

    /**
     * 容器类型，合并相同区域时类型值较大者保留
     *
     * @return image 为 2，text 为 3
     */
    public abstract int getKind();


    /**
     * @param replace 是否是替换内容
     */
    protected final void mergeStyle(Container other, boolean replace) {
        // With replace set, this takes over other's place: its parent, and its children re-pointed
        // to this. Color is filled in only when this has none, and is blended only when this has
        // both alpha and color. Without replace, other's color is blended when other has an alpha,
        // or copied when it does not. Alpha is copied only when other has one.
        if (other == null) {
            return;
        }
        if (replace) {
            this.parent = other.parent;
            this.children = other.children;
            if (other.children != null && !other.children.isEmpty()) {
                for (Container child : other.children) {
                    child.parent = this;
                }
            }
            if (alpha < 0 || color == 0) {
                if (color == 0) {
                    this.color = other.color;
                }
            } else {
                this.color = blendColor(color, other.color, alpha, other.alpha);
            }
        } else {
            if (other.color != 0) {
                if (other.alpha >= 0) {
                    this.color = blendColor(color, other.color, alpha, other.alpha);
                } else {
                    this.color = other.color;
                }
            }
            if (other.alpha >= 0) {
                this.alpha = other.alpha;
            }
        }
    }

    /**
     * 合并两个颜色
     */
    private static int blendColor(int source, int target, int sAlpha, int tAlpha) {
        // A color of 0 means unset, so the other color is returned unchanged.
        if (source == 0) {
            return target;
        }
        if (target == 0) {
            return source;
        }
        // Each alpha is taken as a ratio of 255, e.g. 128 gives about 0.5. Channels are averaged,
        // e.g. red 200 and 100 give 150.
        float sRatio = sAlpha / 255f;
        float tRatio = tAlpha / 255f;
        int a = (int) ((Color.alpha(source) * sRatio + Color.alpha(target) * tRatio) / 2);
        int r = (Color.red(source) + Color.red(target)) >> 1;
        int g = (Color.green(source) + Color.green(target)) >> 1;
        int b = (Color.blue(source) + Color.blue(target)) >> 1;
        return Color.argb(a, r, g, b);
    }
}
