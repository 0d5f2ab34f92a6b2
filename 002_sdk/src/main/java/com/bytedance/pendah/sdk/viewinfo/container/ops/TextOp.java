/*
 * Records one text draw with its paint attributes and bounds, and joins two such records through
 * merge, which TextLineGrouper uses to build multi-line text ops. alpha -1 means unset; lineCount
 * counts the stacked lines the op covers.
 */
package com.bytedance.pendah.sdk.viewinfo.container.ops;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

public final class TextOp extends Op {
    public String text;
    public Paint.Style style;
    public int color;
    public Rect rect;

    public float textSize;
    public Typeface typeface;
    public int alpha = -1;

    public float lineHeight;
    public float lineSpacing = 0;
    public float letterSpacing;

    public int lineCount = 1;
    public boolean bold;

    @Override
    public final String toString() {
        return "TextOp{" +
                "text=\'" + text + '\'' +
                ", style=" + style +
                ", color=" + color +
                ", rect=" + rect +
                ", textSize=" + textSize +
                ", typeface=" + typeface +
                ", alpha=" + alpha +
                ", lineHeight=" + lineHeight +
                ", lineSpacing=" + lineSpacing +
                ", letterSpacing=" + letterSpacing +
                '}';
    }

    /**
     * A null side returns the other. Otherwise a new op concatenates the texts with no separator,
     * unions a copy of left's rect so left stays unchanged, and sums lineCount, e.g. 1 and 2 give
     * 3; style, color, size, typeface and alpha come from left, while lineHeight, lineSpacing,
     * letterSpacing and bold keep their defaults.
     */
    public static TextOp merge(TextOp left, TextOp right) {
        if (right == null) {
            return left;
        }

        if (left == null) {
            return right;
        }

        TextOp textOp = new TextOp();
        textOp.text = left.text + right.text;
        textOp.rect = new Rect(left.rect);
        textOp.rect.union(right.rect);
        textOp.style = left.style;
        textOp.color = left.color;
        textOp.textSize = left.textSize;
        textOp.typeface = left.typeface;
        textOp.alpha = left.alpha;
        textOp.lineCount = left.lineCount + right.lineCount;
        return textOp;
    }
}
