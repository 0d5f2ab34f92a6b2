/*
 * Lays its children out in one column from the top-left, each at its measured size, and fills the
 * group light grey before the children draw. onMeasure and onLayout walk the children in the same
 * index order, so the heights summed in one match the offsets used in the other.
 */
package com.example.pendah.sample;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stacks its children from the top and draws a grey background under them.
 */
public class SampleGroup extends ViewGroup {

    public SampleGroup(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each child measures against the group's own specs, so the summed height below may exceed
        // the height offered.
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            height += getChildAt(i).getMeasuredHeight();
        }
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int top = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(0, top, child.getMeasuredWidth(), top + child.getMeasuredHeight());
            top += child.getMeasuredHeight();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The fill comes before super draws the children, so the grey sits beneath them.
        canvas.drawColor(Color.LTGRAY);
        super.dispatchDraw(canvas);
    }
}
