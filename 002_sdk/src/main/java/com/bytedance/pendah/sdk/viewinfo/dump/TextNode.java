/*
 * Text node that adds font metrics, per-span font overrides, escaped content and the laid-out text
 * size to the attributes written by its parent. Pixel sizes are divided by a screen density that
 * is read once from the application context when the class loads, so that context must be
 * available by then.
 */
package com.bytedance.pendah.sdk.viewinfo.dump;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.view.View;

import com.bytedance.pendah.sdk.util.DensityUtil;
import com.bytedance.pendah.sdk.viewinfo.AppContextHolder;
import com.bytedance.pendah.sdk.viewinfo.model.JsonWritable;
import com.bytedance.pendah.sdk.viewinfo.model.TextInfo;
import com.bytedance.pendah.sdk.viewinfo.model.ViewDescriptor;
import com.bytedance.pendah.sdk.viewinfo.text.TypefaceNames;

import java.util.LinkedList;

public final class TextNode extends ViewInfo {
    static float density;
    TextInfo textInfo;

    static {
        Context context = AppContextHolder.getContext();
        density = DensityUtil.getDensity(context);
    }

    public TextNode(ViewDescriptor descriptor, View view, Rect frame,
                    TextInfo textInfo, int zIndex) {
        super(descriptor, view, frame, zIndex);
        this.textInfo = textInfo;
        this.type = "text";
    }

    @Override
    protected final void fillAttributes(JsonObject jo) {
        super.fillAttributes(jo);
        JsonObject font = new JsonObject();
        // Example: a 42px text size at density 3.0 is written as 14.0.
        font.put("fontSize", (float)textInfo.getTextSize() / density);
        font.put("fontColor", textInfo.getTextColor());
        font.put("lineHeight", (float)textInfo.getLineHeight()/density);
        if (textInfo.getLineCount() > 1) {
            font.put("lineCount", textInfo.getLineCount());
        }
        // lineSpacing is the pixel difference between line height and text size, and it is not
        // divided by density.
        font.put("lineSpacing", textInfo.getLineHeight() - textInfo.getTextSize());
        Typeface typeface = textInfo.getTypeface();
        font.put("fontFamily", TypefaceNames.nameOf(textInfo.getTypeface()));
        if(typeface!=null){
            // Typeface.getWeight exists from API 28, so older devices write no fontWeight.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.P){
                font.put("fontWeight",typeface.getWeight());
            }
        }
        jo.put("font", font);

        CharSequence attr = textInfo.getText();
        // Only SpannableString is inspected; other CharSequence types, such as SpannedString,
        // write no "attribute" array.
        if (attr instanceof SpannableString) {
            SpannableString spanned = (SpannableString)attr;
            Object[] spans = spanned.getSpans(0, spanned.length(), Object.class);
            LinkedList<JsonWritable> jspans = new LinkedList<>();
            for (Object span : spans) {
                // Range example: a span from 3 to 8 gives location 3, length 5. A range is built
                // for every span but kept only for the two span types handled below.
                int start = spanned.getSpanStart(span);
                int end = spanned.getSpanEnd(span);
                JsonObject jfont = new JsonObject();
                JsonObject jrange = new JsonObject();
                jrange.put("location", start);
                jrange.put("length", end - start);
                if (span instanceof ForegroundColorSpan) {
                    ForegroundColorSpan fspan = (ForegroundColorSpan)span;
                    jfont.put("range", jrange);
                    JsonObject ifont = new JsonObject();
                    ifont.put("fontColor", fspan.getForegroundColor());
                    // Color spans keep the view's base size and line height, converted by density.
                    ifont.put("fontSize", (float)textInfo.getTextSize() / density);
                    ifont.put("lineHeight", (float)textInfo.getLineHeight()/density);
                    jfont.put("font", ifont);
                    jspans.add(jfont);

                }else if(span instanceof TextAppearanceSpan){
                    TextAppearanceSpan aspan = (TextAppearanceSpan)span;
                    jfont.put("range",jrange);
                    JsonObject ifont = new JsonObject();
                    ifont.put("fontFamily",aspan.getFamily());
                    // getTextFontWeight exists from API 29.
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q){
                        ifont.put("fontWeight",aspan.getTextFontWeight());
                    }
                    ifont.put("fontColor", ViewElementInfo.getColorInt(aspan.getTextColor()));
                    ifont.put("fontSize", ((float)aspan.getTextSize())/density);
                    ifont.put("lineHeight", (float)textInfo.getLineHeight()/density);
                    jfont.put("font", ifont);
                    jspans.add(jfont);
                }
            }

            // The array is empty, giving "attribute":[], when no span is of a handled type.
            JsonWritable[] jwritables = new JsonWritable[jspans.size()];
            jo.put("attribute", new JsonArray(jspans.toArray(jwritables)));

        }
        // Escaped here because JsonObject.put wraps strings in quotes without escaping; null text
        // becomes empty content.
        jo.put("content", attr == null? "" :org.apache.commons.text.StringEscapeUtils.escapeJson(attr.toString()));

        Layout layout = textInfo.getLayout();
        if (layout != null) {
            JsonObject ca = new JsonObject();
            ca.put("width", layout.getWidth());
            // Height removes layout padding and both offsets: height 100 with zero padding,
            // offsetTop 2 and offsetBottom 6 gives 92, in pixels.
            ca.put("height", layout.getHeight() + layout.getTopPadding() -
                    layout.getBottomPadding() - textInfo.getOffsetBottom() - textInfo.getOffsetTop());
            int yOffset = textInfo.getOffsetBottom() - layout.getTopPadding();
            // x and y are written only when the vertical offset is nonzero, and x is then the left
            // offset even if it is zero.
            if (yOffset != 0) {
                ca.put("x", textInfo.getOffsetLeft());
                ca.put("y", yOffset);
            }
            jo.put("intrinsicSize", ca);
        }
    }
}
