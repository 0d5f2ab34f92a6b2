package com.bytedance.pendah.sdk.viewinfo.container;

import android.graphics.Rect;

/**
 * How the bounds of a target container lie against those of a child container.
 */
final class ContainerRelation {

    static final int NONE = 0;
    /** Both cover the same rect, give or take a pixel on each edge. */
    static final int SAME = 1;
    /** The target lies inside the child. */
    static final int INSIDE = 2;
    /** The target contains the child. */
    static final int CONTAINS = 3;

    static int relationOf(Container child, Container target) {
        Rect c = child.bounds;
        Rect t = target.bounds;
        if (Math.abs(c.left - t.left) <= 1 && Math.abs(c.top - t.top) <= 1
                && Math.abs(c.right - t.right) <= 1 && Math.abs(c.bottom - t.bottom) <= 1) {
            return SAME;
        }
        if (c.contains(t)) {
            return INSIDE;
        }
        if (t.contains(c)) {
            return CONTAINS;
        }
        return NONE;
    }
}
