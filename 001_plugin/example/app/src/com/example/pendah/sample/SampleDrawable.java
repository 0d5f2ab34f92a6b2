/*
 * Draws a blue filled circle of radius 10 at the centre of its bounds. The 20 by 20 intrinsic size
 * lets an ImageView that wraps it size itself to the circle.
 */
package com.example.pendah.sample;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * A blue dot of 20 by 20 pixels.
 */
public class SampleDrawable extends Drawable {
    private final Paint paint = new Paint();

    public SampleDrawable() {
        paint.setColor(Color.BLUE);
    }

    @Override
    public void draw(Canvas canvas) {
        // The radius is fixed, so bounds larger than 20 by 20 centre the circle rather than scale
        // it.
        canvas.drawCircle(getBounds().exactCenterX(), getBounds().exactCenterY(), 10, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return 20;
    }

    @Override
    public int getIntrinsicHeight() {
        return 20;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Translucent because the pixels outside the circle are left unpainted.
        return PixelFormat.TRANSLUCENT;
    }
}
