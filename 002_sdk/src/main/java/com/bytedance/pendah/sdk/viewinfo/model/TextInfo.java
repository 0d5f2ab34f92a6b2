/*
 * Gives the text, size, color, typeface, layout and line metrics of one text element, plus its
 * spacing offsets.
 */
package com.bytedance.pendah.sdk.viewinfo.model;

import android.graphics.Typeface;
import android.text.Layout;

public interface TextInfo extends Spacing{
    CharSequence getText();
    float getTextSize();
    int getTextColor();
    Typeface getTypeface();
    Layout getLayout();
    int getLineHeight();
    int getLineCount();
}
