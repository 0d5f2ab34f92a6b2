/*
 * Always measures as 200 by 40, whatever specs it is given, and fills the left half of its
 * laid-out size with red.
 */
package com.example.pendah.sample;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * A custom view that draws a red bar.
 */
public class SampleView extends View {
    private final Paint paint = new Paint();

    public SampleView(Context context) {
        super(context);
        paint.setColor(Color.RED);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(200, 40);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // At the measured size this is a 100 by 40 rectangle.
        canvas.drawRect(0, 0, getWidth() / 2f, getHeight(), paint);
    }
}
