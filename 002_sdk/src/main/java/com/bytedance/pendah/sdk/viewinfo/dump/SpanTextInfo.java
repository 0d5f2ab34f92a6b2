/*
 * Describes one styled run of a TextView as a "text" node. Its font block is built from the run's
 * spans, with the view's own values filling the gaps. buildFontProperties walks the spans in order
 * into a map, so a later span overrides an earlier one for the same key. It then adds size, color,
 * line height, line spacing and family from the TextView for any key no span set. Sizes and line
 * heights are divided by a shared density, while lineSpacing stays in pixels, and several span
 * types are measured by letting them draw onto the shared PaintHolder paint.
 */
package com.bytedance.pendah.sdk.viewinfo.dump;

import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.TextAppearanceSpan;
import android.text.style.TypefaceSpan;
import android.util.Log;
import android.widget.TextView;

import com.bytedance.pendah.sdk.util.DensityUtil;
import com.bytedance.pendah.sdk.util.Reflector;
import com.bytedance.pendah.sdk.viewinfo.AppContextHolder;
import com.bytedance.pendah.sdk.viewinfo.model.JsonWritable;
import com.bytedance.pendah.sdk.viewinfo.model.ViewDescriptor;
import com.bytedance.pendah.sdk.viewinfo.text.TypefaceNames;

import java.util.HashMap;
import java.util.List;

public final class SpanTextInfo extends ViewInfo {
    private List<Object> spans;
    private TextView textView;
    private CharSequence text;
    /**
     * Read once when the class loads, from the application context; every size below is divided by
     * it.
     */
    static float density = DensityUtil.getDensity(AppContextHolder.getContext());

    /**
     * spans are the spans that cover this run, and text is the run's text.
     */
    public SpanTextInfo(ViewDescriptor context, TextView textView,
        Rect rect, List<Object> spans, CharSequence text, int zIndex) {
        super(context, textView, rect, zIndex);
        this.textView = textView;
        this.spans = spans;
        this.type = "text";
        this.text = text;
    }

    /**
     * A run has no background of its own, so none is reported.
     */
    @Override
    protected final Drawable getBackground() {
        return null;
    }

    @Override
    protected final void fillAttributes(JsonObject object) {
        super.fillAttributes(object);
        // content is written only for a non-empty run, escaped for JSON; font is always written.
        if (!TextUtils.isEmpty(this.text)) {
            object.put("content", org.apache.commons.text.StringEscapeUtils.escapeJson(this.text.toString()));
        }

        object.put("font", this.buildFontProperties());
    }

    final JsonObject buildFontProperties() {
        // With no spans, the else branch below fills every key from the TextView.
        if (this.spans != null && this.spans.size() != 0) {
            HashMap<String, Object> properties = new HashMap<>();

            for (Object span : this.spans) {
                if (span instanceof RelativeSizeSpan) {
                    RelativeSizeSpan sizeSpan = (RelativeSizeSpan) span;
                    // A plain RelativeSizeSpan is scaled from the view size. For example, 42px ×
                    // 1.5 / 3.0 gives 21.
                    if (span.getClass() == RelativeSizeSpan.class) {
                        properties.put("fontSize", this.textView.getTextSize() * sizeSpan.getSizeChange() / density);
                    } else {
                        // subclasses may size the text their own way, so let them apply it to a paint
                        // that holds the view size
                        PaintHolder.paint.setTextSize(this.textView.getTextSize());
                        sizeSpan.updateDrawState(PaintHolder.paint);
                        properties.put("fontSize", PaintHolder.paint.getTextSize() / density);
                    }
                } else if (span instanceof ClickableSpan) {
                    try {
                        ((ClickableSpan) span).updateDrawState(PaintHolder.paint);
                        properties.put("fontColor", PaintHolder.paint.getColor());
                    } catch (Exception ignored) {
                    }

                } else if (span instanceof ForegroundColorSpan) {
                    try {
                        ((ForegroundColorSpan) span).updateDrawState(PaintHolder.paint);
                        properties.put("fontColor", PaintHolder.paint.getColor());
                    } catch (Exception ignored) {
                    }

                } else if (span instanceof TextAppearanceSpan) {
                    TextAppearanceSpan appearanceSpan = (TextAppearanceSpan) span;
                    // getFamily may return null; the key is still set, which blocks the family
                    // fallback and is then left out of the JSON.
                    properties.put("fontFamily", appearanceSpan.getFamily());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        properties.put("fontWeight", appearanceSpan.getTextFontWeight());
                    }

                    ColorStateList textColor = appearanceSpan.getTextColor();
                    // A span without a text color writes 0 here, and that 0 is kept instead of the
                    // view's color.
                    properties.put("fontColor", textColor == null ? 0 : textColor.getDefaultColor());
                    properties.put("fontSize", appearanceSpan.getTextSize() / density);
                } else if (span instanceof TypefaceSpan) {
                    try {
                        TypefaceSpan typefaceSpan = (TypefaceSpan) span;
                        // On API 28 or later, with a typeface present, name and weight come from
                        // the public getter; otherwise only the family is read.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && typefaceSpan.getTypeface() != null) {
                            properties.put("fontFamily", TypefaceNames.nameOf(typefaceSpan.getTypeface()));
                            properties.put("fontWeight", typefaceSpan.getTypeface().getWeight());
                        } else {
                            // older platforms keep the typeface in a hidden field
                            Typeface typeface = (Typeface) Reflector.instance().on(typefaceSpan).field("mTypeface").value();
                            properties.put("fontFamily", TypefaceNames.nameOf(typeface));
                        }
                    } catch (Exception ignored) {
                    }

                } else if (span instanceof SpanItemizer.LineMetrics) {
                    try {
                        SpanItemizer.LineMetrics metrics = (SpanItemizer.LineMetrics) span;
                        // Example: ascent -30, descent 10, multiplier 1.2 and extra 4 give 40 ×
                        // 1.2 + 4 = 52 px. With density 2, lineHeight is 26; with a 42 px text
                        // size, lineSpacing is 10, still in pixels.
                        float lineHeight = (metrics.descent - metrics.ascent) * this.textView.getLineSpacingMultiplier() + this.textView.getLineSpacingExtra();
                        properties.put("lineHeight", lineHeight / density);
                        properties.put("lineSpacing", lineHeight - this.textView.getTextSize());
                    } catch (Exception e) {
                        Log.e("Pendah", "LineHeight:", e);
                    }
                }
            }

            // Fallbacks for keys no span set; a key set to any value, even null, is kept as it is.
            if (!properties.containsKey("fontSize")) {
                properties.put("fontSize", this.textView.getTextSize() / density);
            }

            if (!properties.containsKey("fontColor")) {
                properties.put("fontColor", this.textView.getCurrentTextColor());
            }

            if (!properties.containsKey("lineHeight")) {
                properties.put("lineHeight", (float)this.textView.getLineHeight() / density);
            }

            if (!properties.containsKey("lineSpacing")) {
                properties.put("lineSpacing", measureLineSpacing(this.textView));
            }

            if (!properties.containsKey("fontFamily")) {
                Typeface typeface = this.textView.getTypeface();
                properties.put("fontFamily", TypefaceNames.nameOf(typeface));
                // fontWeight comes from the view's typeface only on API 28 or later, and only when
                // the family also came from the view.
                if (typeface != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    properties.put("fontWeight", typeface.getWeight());
                }
            }

            // Only Integer, Float, String and JsonWritable values are copied; any other value,
            // including null, is left out.
            JsonObject font = new JsonObject();
            for (String key : properties.keySet()) {
                Object value;
                if ((value = properties.get(key)) instanceof Integer) {
                    font.put(key, ((Integer) properties.get(key)).intValue());
                } else if (value instanceof Float) {
                    font.put(key, ((Float) properties.get(key)).floatValue());
                } else if (value instanceof String) {
                    font.put(key, (String) properties.get(key));
                } else if (value instanceof JsonWritable) {
                    font.put(key, (JsonWritable) properties.get(key));
                }
            }

            return font;
        } else {
            // Writes the same keys as the fallbacks above, all read from the TextView.
            JsonObject font;
            (font = new JsonObject()).put("fontSize", this.textView.getTextSize() / density);
            font.put("fontColor", this.textView.getCurrentTextColor());
            font.put("lineHeight", (float)this.textView.getLineHeight() / density);
            Typeface typeface = this.textView.getTypeface();
            font.put("fontFamily", TypefaceNames.nameOf(typeface));
            if (typeface != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                font.put("fontWeight", typeface.getWeight());
            }

            font.put("lineSpacing", measureLineSpacing(this.textView));
            return font;
        }
    }

    /**
     * Line height minus text size, in pixels and not divided by density; e.g. 50 - 42 = 8.
     */
    private static float measureLineSpacing(TextView textView) {
        return (float)textView.getLineHeight() - textView.getTextSize();
    }
}
