/*
 * Reserves the text's measured width plus eight pixels and draws the text four pixels in, leaving
 * four pixels on each side.
 */
package com.example.pendah.sample;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

/**
 * Draws its text with four pixels of space on each side.
 */
public class SampleSpan extends ReplacementSpan {
    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // The int cast truncates, so a width of 40.7 gives 48.
        return (int) paint.measureText(text, start, end) + 8;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        canvas.drawText(text, start, end, x + 4, y, paint);
    }
}
