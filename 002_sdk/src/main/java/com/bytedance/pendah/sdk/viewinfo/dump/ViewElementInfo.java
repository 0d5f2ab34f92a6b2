/*
 * Describes one view for the dump and, for a TextView, decides whether its text is reported inline
 * or as child nodes. A TextView with a background or any compound drawable becomes a "view". Its
 * children are a text node and one image node per drawable, placed where the drawables sit around
 * the text. Other TextViews become "text" nodes whose font, spans, content and layout size
 * fillTextProperties writes. toJson runs fillAttributes, which adds the children array after the
 * inherited attributes, and sizes are divided by a density read once at class load, except line
 * spacing, which stays in pixels.
 */
package com.bytedance.pendah.sdk.viewinfo.dump;

import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Layout;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.TextView;

import com.bytedance.pendah.sdk.util.DensityUtil;
import com.bytedance.pendah.sdk.viewinfo.AppContextHolder;
import com.bytedance.pendah.sdk.viewinfo.model.JsonWritable;
import com.bytedance.pendah.sdk.viewinfo.model.ViewDescriptor;
import com.bytedance.pendah.sdk.viewinfo.text.TypefaceNames;

import java.util.LinkedList;
import java.util.List;

public class ViewElementInfo extends ViewInfo {
    static float density = DensityUtil.getDensity(AppContextHolder.getContext());
    protected LinkedList<com.bytedance.pendah.sdk.viewinfo.ViewInfo> children = new LinkedList<>();
    /**
     * Left, top, right and bottom drawables of a TextView; null for other views.
     */
    private Drawable[] compoundDrawables;
    ViewDescriptor descriptor;

    public ViewElementInfo(ViewDescriptor context, View view, Rect rect, int zIndex) {
        super(context, view, rect, zIndex);
        // Captured before shouldRenderAsView runs, because that check reads these drawables.
        if (view instanceof TextView) {
            this.compoundDrawables = ((TextView)view).getCompoundDrawables();
        }

        this.descriptor = context;
        // fillAttributes asks this again later; it reads the background live but uses the
        // drawables captured above.
        if (this.shouldRenderAsView()) {
            this.type = "view";
            TextView tv = (TextView)view;
            if (null != tv) {
                this.children = new LinkedList<>();
                // The text node is added only when the text or hint is non-empty, one level above
                // this node's zIndex.
                if (!TextUtils.isEmpty(getDisplayText(tv))) {
                    this.children.add(TextViewNode.create(this.descriptor, tv, this.frame, this.zIndex + 1));
                }

                if (this.hasCompoundDrawables()) {
                    // Geometry is taken once so all four placements use the same values;
                    // snapshot.bounds is this node's frame.
                    ViewElementInfo.ViewSnapshot snapshot = new ViewElementInfo.ViewSnapshot(tv, this.frame, this.zIndex + 1);
                    if (null != this.compoundDrawables[0]) {
                        // left drawable, vertically centered between the compound paddings
                        Drawable drawable = this.compoundDrawables[0];
                        Rect bounds = drawable.getBounds();
                        // Example: a 100 px tall view with compound paddings of 10 top and 10
                        // bottom leaves 80; a 20 px drawable gets y = 10 + (80 - 20) / 2 = 40 at
                        // zero scroll.
                        int availableHeight = snapshot.bottom - snapshot.top - snapshot.compoundBottom - snapshot.compoundTop;
                        int x = snapshot.paddingLeft + snapshot.textView.getScrollX();
                        int y = snapshot.textView.getScrollY() + snapshot.compoundTop + (availableHeight - bounds.height()) / 2;
                        Rect drawableFrame;
                        (drawableFrame = new Rect(bounds)).offset(x + snapshot.bounds.left, y + snapshot.bounds.top);
                        this.children.add(new DrawableImageNode(this.descriptor, snapshot.textView, drawableFrame, drawable, snapshot.depth));
                    }

                    if (compoundDrawables[1] != null) {
                        // top drawable, horizontally centered between the compound paddings
                        Drawable drawable = this.compoundDrawables[1];
                        Rect bounds = drawable.getBounds();
                        int availableWidth = snapshot.right - snapshot.left - snapshot.compoundRight - snapshot.compoundLeft;
                        // Centered across the width between the left and right compound paddings;
                        // y sits right below the top padding.
                        int x = snapshot.compoundLeft + snapshot.textView.getScrollX() + (availableWidth - bounds.width()) / 2;
                        int y = snapshot.textView.getScrollY() + snapshot.paddingTop;
                        Rect drawableFrame;
                        (drawableFrame = new Rect(bounds)).offset(x + snapshot.bounds.left, y + snapshot.bounds.top);
                        this.children.add(new DrawableImageNode(this.descriptor, snapshot.textView, drawableFrame, drawable, snapshot.depth));
                    }

                    if (compoundDrawables[2] != null) {
                        // right drawable, vertically centered between the compound paddings
                        Drawable drawable = this.compoundDrawables[2];
                        Rect bounds = drawable.getBounds();
                        int availableHeight = snapshot.bottom - snapshot.top - snapshot.compoundBottom - snapshot.compoundTop;
                        // Example: width 200, right padding 8 and a 24 px drawable give x = 200 -
                        // 8 - 24 = 168 at zero scroll.
                        int x = snapshot.right - snapshot.left - snapshot.paddingRight + snapshot.textView.getScrollX() - bounds.width();
                        int y = snapshot.textView.getScrollY() + snapshot.compoundTop + (availableHeight - bounds.height()) / 2;
                        Rect drawableFrame;
                        (drawableFrame = new Rect(bounds)).offset(x + snapshot.bounds.left, y + snapshot.bounds.top);
                        this.children.add(new DrawableImageNode(this.descriptor, snapshot.textView, drawableFrame, drawable, snapshot.depth));
                    }

                    if (compoundDrawables[3] != null) {
                        // bottom drawable, horizontally centered above the bottom padding
                        Drawable drawable = this.compoundDrawables[3];
                        int availableWidth = snapshot.right - snapshot.left - snapshot.compoundRight - snapshot.compoundLeft;
                        Rect bounds = drawable.getBounds();
                        int x = snapshot.compoundLeft + snapshot.textView.getScrollX() + (availableWidth - bounds.width()) / 2;
                        // Puts the drawable's bottom edge on the bottom padding: view height minus
                        // paddingBottom minus the drawable height.
                        int y = snapshot.textView.getScrollY() + snapshot.bottom - snapshot.top - snapshot.paddingBottom - bounds.height();
                        Rect drawableFrame;
                        (drawableFrame = new Rect(bounds)).offset(x + snapshot.bounds.left, y + snapshot.bounds.top);
                        this.children.add(new DrawableImageNode(this.descriptor, snapshot.textView, drawableFrame, drawable, snapshot.depth));
                    }
                }
            }
        } else {
            // No background and no drawables: the text is written inline by fillTextProperties.
            this.type = "text";
        }

        // A view that is not a TextView, or one with both text and hint empty, is forced to
        // "view" even when it was set to "text" above.
        if (!(view instanceof TextView) || TextUtils.isEmpty(getDisplayText((TextView)view))) {
            this.type = "view";
        }

    }

    /**
     * Builds a fresh JSON object on each call.
     */
    @Override
    public final String toJson() {
        JsonObject object = new JsonObject();
        this.fillAttributes(object);
        return object.build();
    }

    /**
     * Returns the live list, not a copy.
     */
    @Override
    public final List<com.bytedance.pendah.sdk.viewinfo.ViewInfo> getChildren() {
        return this.children;
    }

    /**
     * Called from the constructor, so an override runs before the subclass's own fields are set.
     */
    protected boolean shouldRenderAsView() {
        return this.view instanceof TextView && (view.getBackground() != null || this.hasCompoundDrawables());
    }

    /**
     * Needs exactly four entries, as TextView.getCompoundDrawables returns, and at least one of
     * them non-null.
     */
    private boolean hasCompoundDrawables() {
        return this.compoundDrawables != null && this.compoundDrawables.length == 4 && (null != this.compoundDrawables[0] || this.compoundDrawables[1] != null || this.compoundDrawables[2] != null || this.compoundDrawables[3] != null);
    }

    /**
     * A missing color list maps to 0.
     */
    static int getColorInt(ColorStateList list) {
        if (list == null) {
            return 0;
        }

        return list.getDefaultColor();
    }

    /**
     * Writes one entry per ForegroundColorSpan or TextAppearanceSpan, with its range as location
     * and length; other span types produce no entry. Example: a span over [4, 9) gives location 4,
     * length 5.
     */
    private static JsonWritable[] buildSpanInfos(TextView textView, Spanned spanned) {
        Object[] objects = spanned.getSpans(0, spanned.length(), Object.class);
        LinkedList<JsonWritable> list = new LinkedList<>();
        for (Object span : objects) {
            int start = spanned.getSpanStart(span);
            int end = spanned.getSpanEnd(span);
            JsonObject range = new JsonObject();
            range.put("location", start);
            range.put("length", end - start);
            if (span instanceof ForegroundColorSpan) {
                ForegroundColorSpan foregroundColorSpan = (ForegroundColorSpan) span;
                JsonObject entry = new JsonObject();
                entry.put("range", range);
                JsonObject font = new JsonObject();
                font.put("fontColor", foregroundColorSpan.getForegroundColor());
                // Size and line height come from the view, not from the span.
                font.put("fontSize", textView.getTextSize() / density);
                font.put("lineHeight", (float) textView.getLineHeight() / density);
                entry.put("font", font);
                list.add(entry);
            } else if (span instanceof TextAppearanceSpan) {
                TextAppearanceSpan appearanceSpan = (TextAppearanceSpan) span;
                JsonObject entry = new JsonObject();
                entry.put("range", range);
                JsonObject font = new JsonObject();
                font.put("fontFamily", appearanceSpan.getFamily());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    font.put("fontWeight", appearanceSpan.getTextFontWeight());
                }

                font.put("fontColor", getColorInt(appearanceSpan.getTextColor()));
                font.put("fontSize", appearanceSpan.getTextSize() / density);
                font.put("lineHeight", (float) textView.getLineHeight() / density);
                entry.put("font", font);
                list.add(entry);
            }
        }
        JsonWritable[] infos = new JsonWritable[list.size()];
        list.toArray(infos);
        return infos;
    }

    @Override
    protected final void fillAttributes(JsonObject object) {
        super.fillAttributes(object);
        // Inline text fields are written only when the text is not handed to child nodes.
        if (!this.shouldRenderAsView()) {
            this.fillTextProperties(object);
        }

        // The children key is omitted when there are none.
        if (this.children != null && !this.children.isEmpty()) {
            LinkedList childrenList = new LinkedList();
            if (this.children != null) {
                childrenList.addAll(this.children);
            }
            JsonWritable[] writableArray = new JsonWritable[childrenList.size()];
            childrenList.toArray(writableArray);
            JsonArray jsonArray = new JsonArray(writableArray);
            object.put("children", jsonArray);
        }

    }

    private void fillTextProperties(JsonObject object) {
        TextView textView;
        // Nothing is written for a view that is not a TextView, or when both text and hint are
        // empty.
        if (view instanceof TextView && !TextUtils.isEmpty(getDisplayText((textView = (TextView)view)))) {
            JsonObject fontObject;
            (fontObject = new JsonObject()).put("fontSize", textView.getTextSize() / density);
            // Text color when the text is shown and hint color when the hint is shown, matching
            // getDisplayText.
            fontObject.put("fontColor", getDisplayColor(textView));
            fontObject.put("lineHeight", (float)textView.getLineHeight() / density);
            // lineCount is written only for text laid out on more than one line.
            if (textView.getLineCount() > 1) {
                fontObject.put("lineCount", textView.getLineCount());
            }

            fontObject.put("lineSpacing", measureLineSpacing(textView));
            Typeface typeface = textView.getTypeface();
            fontObject.put("fontFamily", TypefaceNames.nameOf(typeface));
            if (typeface != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                fontObject.put("fontWeight", typeface.getWeight());
            }

            object.put("font", fontObject);
            CharSequence displayText;
            // attribute is written only when the text or hint being shown is Spanned.
            if ((displayText = getDisplayText(textView)) instanceof Spanned) {
                object.put("attribute", new JsonArray(buildSpanInfos(textView, (Spanned)displayText)));
            }

            object.put("content", displayText == null ? "" : org.apache.commons.text.StringEscapeUtils.escapeJson(displayText.toString()));
            Layout layout;
            // intrinsicSize needs a layout; getLayout is null before the view is laid out, and the
            // key is then left out.
            if ((layout = textView.getLayout()) != null) {
                JsonObject intrinsicSize;
                (intrinsicSize = new JsonObject()).put("width", layout.getWidth());
                // Example: layout height 120 with zero layout paddings and view paddings of 8 and
                // 8 gives 104.
                intrinsicSize.put("height", layout.getHeight() + layout.getTopPadding() - layout.getBottomPadding() - textView.getPaddingTop() - textView.getPaddingBottom());
                int paddingTopDiff;
                // x and y are written only when the view's top padding differs from the layout's;
                // e.g. paddingTop 8 and layout top padding 0 give y = 8, with x as the left
                // padding.
                if ((paddingTopDiff = textView.getPaddingTop() - layout.getTopPadding()) != 0) {
                    intrinsicSize.put("x", textView.getPaddingLeft());
                    intrinsicSize.put("y", paddingTopDiff);
                }
                object.put("intrinsicSize", intrinsicSize);
            }

        }
    }

    /**
     * Line height minus text size, in pixels, as in SpanTextInfo.
     */
    private static float measureLineSpacing(TextView view) {
        return (float)view.getLineHeight() - view.getTextSize();
    }

    /**
     * Returns the text when it is non-empty, else the hint, which may be null.
     */
    private static CharSequence getDisplayText(TextView view) {
        CharSequence text = view.getText();
        if (!TextUtils.isEmpty(text)) {
            return text;
        } else {
            return view.getHint();
        }
    }

    private static int getDisplayColor(TextView view) {
        if (!TextUtils.isEmpty(view.getText())) {
            return view.getCurrentTextColor();
        } else {
            return view.getCurrentHintTextColor();
        }
    }

    /**
     * Geometry of a TextView taken at one moment, used to place compound drawables. left, right,
     * top and bottom are the view's edges in its parent, so right - left is its width. The
     * compound paddings are TextView's paddings that include the drawables.
     */
    static final class ViewSnapshot {
        Rect bounds;
        int compoundBottom;
        int compoundLeft;
        int compoundRight;
        int compoundTop;
        int bottom;
        int depth;
        int left;
        int paddingBottom;
        int paddingLeft;
        int paddingRight;
        int paddingTop;
        int right;
        TextView textView;
        int top;

        public ViewSnapshot(TextView textView, Rect bounds, int depth) {
            this.left = textView.getLeft();
            this.right = textView.getRight();
            this.top = textView.getTop();
            this.bottom = textView.getBottom();
            this.paddingLeft = textView.getPaddingLeft();
            this.paddingRight = textView.getPaddingRight();
            this.paddingBottom = textView.getPaddingBottom();
            this.paddingTop = textView.getPaddingTop();
            this.compoundTop = textView.getCompoundPaddingTop();
            this.compoundLeft = textView.getCompoundPaddingLeft();
            this.compoundRight = textView.getCompoundPaddingRight();
            this.compoundBottom = textView.getCompoundPaddingBottom();
            this.bounds = bounds;
            this.textView = textView;
            // depth becomes the zIndex of each drawable node.
            this.depth = depth;
        }
    }
}
