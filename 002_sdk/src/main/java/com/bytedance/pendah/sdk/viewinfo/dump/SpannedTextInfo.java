/*
 * Turns a TextView's displayed text, or its hint when the text is empty, into a tree of view-info
 * nodes that are written out as JSON. The constructor does all the work. It walks the Layout once
 * to record each line's paragraph margins. It then builds child nodes with pixel rects for margin
 * spans, replacement spans and plain or styled character ranges, and finally adds nodes for the
 * compound drawables. Rects are worked out in view-local coordinates from the Layout and padding,
 * then shifted by the frame's left and top, and most are clipped to the frame. When collection
 * leaves at most one plain text node, with no background and no compound drawables, no children
 * are kept. The view is then written as a single 'text' node carrying font, content and intrinsic
 * size.
 */
package com.bytedance.pendah.sdk.viewinfo.dump;

import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.DrawableMarginSpan;
import android.text.style.DynamicDrawableSpan;
import android.text.style.IconMarginSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.ParagraphStyle;
import android.text.style.ReplacementSpan;
import android.view.View;
import android.widget.TextView;

import com.bytedance.pendah.sdk.viewinfo.container.Container;
import com.bytedance.pendah.sdk.viewinfo.container.ContainerBuilder;
import com.bytedance.pendah.sdk.viewinfo.container.StyledContainer;
import com.bytedance.pendah.sdk.viewinfo.container.TextContainer;
import com.bytedance.pendah.sdk.viewinfo.model.JsonWritable;
import com.bytedance.pendah.sdk.viewinfo.model.ViewDescriptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public final class SpannedTextInfo extends ViewInfo {

    /**
     * Final child list written to JSON. The constructor fills it from spanInfos and the
     * compound-drawable nodes, and leaves it empty when the text is written inline.
     */
    protected LinkedList<com.bytedance.pendah.sdk.viewinfo.ViewInfo> children = new LinkedList<>();
    /**
     * Nodes from collectSpanInfos, in build order: margin-span nodes first, then the nodes for
     * each text range from the start of the text to its end. fillTextProperties reads the first
     * entry for the font.
     */
    protected LinkedList<com.bytedance.pendah.sdk.viewinfo.ViewInfo> spanInfos = new LinkedList<>();
    ViewDescriptor host;
    /**
     * Set only when the view is a TextView. The four slots are left, top, right and bottom, as
     * returned by getCompoundDrawables, and addCompoundDrawables reads them in that order.
     */
    private Drawable[] compoundDrawables;
    /**
     * Null until collectSpanInfos builds it. Its per-line markers must exist before any range
     * bounds are measured, because getLineStartX and getParagraphIndent read them.
     */
    private SpanItemizer.MarginCache paragraphLayout; //保存段落相关信息

    /**
     * Span collection, child assembly and the choice of node type all happen here, in that order,
     * so the node is complete once constructed.
     */
    public SpannedTextInfo(ViewDescriptor host, View view, Rect frame, int level) {
        super(host, view, frame, level);
        if (view instanceof TextView) {
            compoundDrawables = ((TextView) view).getCompoundDrawables();
        }
        this.host = host;
        // With empty text and hint the node is a plain 'view' with no children, even if compound
        // drawables were captured above.
        if (TextUtils.isEmpty(getDisplayText((TextView) view))) {
            type = "view";
            return;
        }
        final TextView textView = (TextView) view;
        if (textView != null) {
            CharSequence content = getDisplayText(textView);
            if (content instanceof Spanned) {
                // Copies the layout's paint into the shared PaintHolder.paint, replacing what it
                // held, so it carries this view's text settings while the spans are collected.
                TextPaint paint = textView.getLayout().getPaint();
                final TextPaint textPaint = PaintHolder.paint;
                textPaint.set(paint);
                collectSpanInfos(textView, (Spanned) content);
            }
            if (spanInfos.size() > 0) {
                // With compound drawables, the span nodes always become children so the drawable
                // nodes sit beside them. Without drawables, a lone SpanTextInfo with no background
                // stays out of children. The node then becomes 'text', and fillTextProperties uses
                // that SpanTextInfo for the font.
                if (hasCompoundDrawables()) {
                    children.addAll(0, spanInfos);
                    addCompoundDrawables(textView);
                } else if (spanInfos.size() > 1 || !(spanInfos.get(0) instanceof SpanTextInfo) || getBackground() != null) {
                    children.addAll(0, spanInfos);
                }
            } else {
                // No span nodes: a TextViewNode is added only when there is a background or a
                // compound drawable was just added, so the text still appears among the children.
                // Otherwise the node stays childless and is written as 'text'.
                if (hasCompoundDrawables()) {
                    addCompoundDrawables(textView);
                }
                if (getBackground() != null || children.size() > 0) {
                    if (!TextUtils.isEmpty(getDisplayText(textView))) {
                        com.bytedance.pendah.sdk.viewinfo.ViewInfo textViewNode = TextViewNode.create(this.host, textView, this.frame, this.zIndex + 1);
                        children.add(textViewNode);
                    }
                }
            }
        }
        // 'view' for any node with children or a background, otherwise 'text'.
        if (children.size() > 0 || getBackground() != null) {
            type = "view";
        } else {
            type = "text";
        }
    }

    /**
     * Serialises through fillAttributes, which chooses between a children array and inline text
     * properties.
     */
    @Override
    public final String toJson() {
        JsonObject json = new JsonObject();
        fillAttributes(json);
        return json.build();
    }

    @Override
    public final List<com.bytedance.pendah.sdk.viewinfo.ViewInfo> getChildren() {
        // Returns the live list, not a copy.
        return children;
    }

    private boolean hasCompoundDrawables() {
        // Anything other than a four-slot array counts as having no drawables.
        if (compoundDrawables == null || compoundDrawables.length != 4) {
            return false;
        }
        return compoundDrawables[0] != null || compoundDrawables[1] != null
                || compoundDrawables[2] != null || compoundDrawables[3] != null;
    }

    private void addCompoundDrawables(TextView textView) {
        // The layout gets the frame as its offset, so every placed rect lands in frame
        // coordinates. Drawable nodes are appended after any span nodes already in children.
        CompoundDrawableLayout layout = new CompoundDrawableLayout(textView, frame, zIndex + 1);
        Drawable d;
        if ((d = compoundDrawables[0]) != null) {
            children.add(layout.placeStartDrawable(host, d));
        }
        if ((d = compoundDrawables[1]) != null) {
            children.add(layout.placeTopDrawable(host, d));
        }
        if ((d = compoundDrawables[2]) != null) {
            children.add(layout.placeEndDrawable(host, d));
        }
        if ((d = compoundDrawables[3]) != null) {
            children.add(layout.placeBottomDrawable(host, d));
        }
    }

    private Rect getSelectionBounds(TextView textView, int start, int end) {
        // Range bounds are view-local. Shifting them by the frame's left and top and intersecting
        // with the frame clips them to it. A range wholly outside the frame gives an empty region,
        // whose bounds are an empty rect.
        Region region = new Region(getRangeBounds(textView, start, end));
        region.translate(getFrame().left, getFrame().top);
        region.op(getFrame(), Region.Op.INTERSECT);
        return region.getBounds();
    }

    private int getParagraphIndent(Layout l, int line) {
        // Only right-to-left lines get an indent: that line's marker width, which is the layout
        // width less its right-to-left leading margins. Left-to-right lines, a missing cache, or a
        // line past the markers (caught as an exception) give 0.
        try {
            if (paragraphLayout == null) return 0;
            List<SpanItemizer.LineIndent> indents = paragraphLayout.markers;
            if (l.getParagraphDirection(line) != Layout.DIR_RIGHT_TO_LEFT) return 0;
            return indents.get(line).width;  //缩进
        } catch (Exception e) {
            return 0;
        }
    }

    private int getEndX(Layout l, int startLine, int endLine, int end) {
        int x = 0;
        //计算结束位置坐标
        try {
            int nextLine = l.getLineForOffset(end + 1);
            if (startLine != nextLine) {
                x = getFrame().right - getParagraphIndent(l, endLine);
            } else {
                int paddingTotal = ((TextView) view).getTotalPaddingLeft();
                paddingTotal += getLineStartX(l, end + 1, nextLine);
                x = paddingTotal;
            }
        } catch (Exception ex) {
            x = getFrame().right - getParagraphIndent(l, endLine);
        }
        return x;
    }

    private int getLineStartX(Layout l, int startOffset, int line) {
        // Starts from the layout's primary horizontal position of the offset. On a left-to-right
        // line whose paragraph left differs from the recorded left margin, the recorded margin is
        // added on top. Any failure in that check falls back to the bare layout position.
        try {
            if (paragraphLayout != null) {
                List<SpanItemizer.LineIndent> indents = paragraphLayout.markers;

                if (l.getParagraphDirection(line) != Layout.DIR_RIGHT_TO_LEFT) {
                    if (l.getParagraphLeft(line) != indents.get(line).leftIndent) {
                        return (int) (l.getPrimaryHorizontal(startOffset) + indents.get(line).leftIndent);
                    }
                }
            }
        } catch (Exception ex) {

        }
        return (int) l.getPrimaryHorizontal(startOffset);
    }

    private Rect getRangeBounds(TextView parentView, int start, int end) {
        Layout l = parentView.getLayout();
        // A single-line range starts at its first character. A multi-line range starts at
        // whichever lies further left, its first character or the start of its last line, so the
        // rect takes in the text of every line it crosses.
        int startLine = l.getLineForOffset(start);
        int endLine = l.getLineForOffset(end);

        float left, top, right, bottom;

        //computer the rect
        if (startLine == endLine) {
            //same one line
            int startOffset = getLineStartX(l, start, startLine);
            left = startOffset + parentView.getTotalPaddingLeft();

        } else {
            //different lines
            int lineLeft = getLineStartX(l, start, startLine);
            int lineRight = getLineStartX(l, l.getLineStart(endLine), endLine);
            left = Math.min(lineLeft, lineRight) + parentView.getTotalPaddingLeft();

        }

        // Top is the start line's top and bottom is the top of the line after endLine, both moved
        // down by the total top padding. right comes from getEndX.
        top = l.getLineTop(startLine);
        //end-1位置存在不准确情况，同时l.getLineTop越界会出现异常情况
        int bottomLine;
        try {
            bottomLine = endLine + 1;
            bottom = l.getLineTop(bottomLine);
            right = getEndX(l, startLine, endLine, end);
            Rect rt = new Rect((int) left, (int) top + parentView.getTotalPaddingTop(), (int) right, (int) bottom + parentView.getTotalPaddingTop());
            return rt;
        } catch (Exception ex) {
            // Fallback when any step above throws: the computed left and top are kept, and the
            // rect is stretched to the view's width and height.
            int x = (int) (left + parentView.getTotalPaddingLeft());
            return new Rect(x, (int) top + parentView.getTotalPaddingTop(), parentView.getWidth(), parentView.getHeight());
        }
    }

    private void collectSpanInfos(TextView textView, Spanned content) {
        // Runs three passes: per-line paragraph margins into markers and marginSpans, nodes for
        // each margin run, then nodes for the text ranges. The order matters, because the third
        // pass measures ranges through getLineStartX and getParagraphIndent, which read the cache
        // built by the first.
        Layout l = textView.getLayout();
        Spanned spanned = content;
        Layout textLayout = l;
        List<SpanItemizer.LineIndent> markers = new ArrayList<>();
        int textLen = spanned.length();
        ParagraphStyle[] spans = null;
        // Get the text boundaries that we're interested in rendering.
        final int paintLineCount = textLayout.getLineCount();
        int nextLineStart = textLayout.getLineStart(0);
        int paintSpanEnd = 0;
        int availableWidth = textLayout.getWidth();
        // Maps each LeadingMarginSpan to runs of lines that share one margin. A span is put into
        // the map only together with its first run, so every stored list is non-empty.
        HashMap<LeadingMarginSpan, List<SpanItemizer.MarginRun>> marginSpans = new HashMap<>();
        // Iterate through the appropriate range of lines for this paragraph.
        for (int line = 0; line <= paintLineCount - 1; line++) {
            int paintSpanStart = nextLineStart;
            nextLineStart = textLayout.getLineStart(line + 1);

            int dir = textLayout.getParagraphDirection(line);

            int leftIndent = 0;
            int width = textLayout.getWidth();
            // A line counts as a paragraph start if it begins the text or follows a newline. That
            // makes the spans below return their first-line margin.
            boolean isFirstLine = paintSpanStart == 0 || spanned.charAt(paintSpanStart - 1) == '\n';

            // Paragraph spans are looked up again only at a paragraph start past the last span transition.
            if (paintSpanStart >= paintSpanEnd && (line == 0 || isFirstLine)) {
                paintSpanEnd = spanned.nextSpanTransition(paintSpanStart, textLen, ParagraphStyle.class);
                spans = spanned.getSpans(paintSpanStart, paintSpanEnd, ParagraphStyle.class);
            }

            // Process the appropriate spans for this line.
            if (spans != null) {
                int spansLength = spans.length;
                for (int n = 0; n < spansLength; n++) {
                    // LeadingMarginSpan2 says how many lines take the first-line margin. If this
                    // line is within that many lines of the span's first line, every margin on it
                    // uses the first-line value. The search stops at the first such span.
                    if (spans[n] instanceof LeadingMarginSpan.LeadingMarginSpan2) {
                        LeadingMarginSpan.LeadingMarginSpan2 lms2 = (LeadingMarginSpan.LeadingMarginSpan2) spans[n];
                        int spanLinesCount = lms2.getLeadingMarginLineCount();
                        int lmsFirstLine = textLayout.getLineForOffset(spanned.getSpanStart(spans[n]));
                        if (line < lmsFirstLine + spanLinesCount) {
                            isFirstLine = true;
                            break;
                        }
                    }
                }
                for (int n = 0; n < spansLength; n++) {
                    if (spans[n] instanceof LeadingMarginSpan) {
                        LeadingMarginSpan margin = (LeadingMarginSpan) spans[n];

                        // Margins add up across spans. Right-to-left lines lose width and
                        // left-to-right lines gain left indent, so leftIndent holds the sum of
                        // this span and the earlier ones on the line.
                        int leadingMargin = margin.getLeadingMargin(isFirstLine);
                        if (dir == Layout.DIR_RIGHT_TO_LEFT) {
                            width -= leadingMargin;
                        } else {
                            leftIndent += leadingMargin;
                        }
                        if (marginSpans.containsKey(margin)) {
                            List<SpanItemizer.MarginRun> dimens = marginSpans.get(margin);
                            SpanItemizer.MarginRun dimen = dimens.get(dimens.size() - 1);
                            int lastBottom = Math.max(dimen.indent, dimen.width);
                            dimen.lastLine = line;

                            if (dir == Layout.DIR_RIGHT_TO_LEFT) {
                                if (lastBottom != width) {
                                    dimens.add(new SpanItemizer.MarginRun(line, line, 0, width));
                                }
                            } else {
                                if (lastBottom != leftIndent) {
                                    dimens.add(new SpanItemizer.MarginRun(line, line, leftIndent, 0));
                                }
                            }
                        } else {
                            List<SpanItemizer.MarginRun> dimens = new ArrayList<>();
                            // A zero margin stores no run; the span is looked at again on its next
                            // line.
                            if (leadingMargin > 0) {
                                if (dir == Layout.DIR_RIGHT_TO_LEFT) {
                                    dimens.add(new SpanItemizer.MarginRun(line, line, 0, width));
                                } else {
                                    dimens.add(new SpanItemizer.MarginRun(line, line, leftIndent, 0));
                                }
                                marginSpans.put(margin, dimens);
                            }
                        }
                        // availableWidth is set once before the loop, so it drops by every margin
                        // on every line. Each marker records the running value at its line.
                        availableWidth -= leadingMargin;

                    }
                }
            }

            // Exactly one marker is appended per line, so
            // markers.get(line) in getParagraphIndent and getLineStartX lines up with the layout
            // line number.
            if (dir == Layout.DIR_RIGHT_TO_LEFT) {
                //right
                SpanItemizer.LineIndent indent = new SpanItemizer.LineIndent(0, width, line, availableWidth);
                markers.add(indent);
            } else {
                //left
                SpanItemizer.LineIndent indent = new SpanItemizer.LineIndent(leftIndent, 0, line, availableWidth);
                markers.add(indent);
            }
        }

        // The cache is built when there is any marker or margin run. It is left null only when
        // both are empty.
        if (markers.size() > 0 || marginSpans.size() > 0) {
            SpanItemizer.MarginCache cache = new SpanItemizer.MarginCache();
            cache.markers = markers;
            cache.marginsBySpan = marginSpans;
            paragraphLayout = cache;
        } else {
            paragraphLayout = null;
        }

        if (paragraphLayout != null) {
            // center is the x where the current span's strip begins: 0 for the first span visited,
            // then the indent of the previous span's first run. HashMap iteration order is
            // unspecified, so the order of spans here follows the map, not the text.
            int center = 0;
            for (LeadingMarginSpan ms : paragraphLayout.marginsBySpan.keySet()) {
                List<SpanItemizer.MarginRun> instructions = paragraphLayout.marginsBySpan.get(ms);
                if (instructions == null) continue;
                for (SpanItemizer.MarginRun ins : instructions) {
                    // Each run becomes a view-local rect. x goes from center to center plus the
                    // run's indent, y from its first line's top to the top of the line after its
                    // last, both with the top padding added. If that bottom lookup throws, the
                    // frame height is used instead.
                    int top = l.getLineTop(ins.firstLine);
                    int bottom;
                    try {
                        bottom = l.getLineTop(ins.lastLine + 1) + textView.getTotalPaddingTop();
                    } catch (Exception ex) {
                        bottom = getFrame().height();
                    }
                    Rect rect = new Rect((int) center + textView.getTotalPaddingLeft(), (int) top + textView.getTotalPaddingTop(), (int) (ins.indent) + center + textView.getTotalPaddingLeft(), (int) bottom);
                    // Spans with draw ops become container nodes. Several nodes are wrapped under
                    // the first container's style, and a single node is added on its own.
                    if (ContainerBuilder.hasOpsList(ms)) {
                        List<Container> compounds = ContainerBuilder.buildFromObject(ms, new Region(rect));
                        com.bytedance.pendah.sdk.viewinfo.ViewInfo[] compoundViews = createSpanInfos(compounds, zIndex + 1, getFrame());
                        if (compoundViews != null && compoundViews.length > 0) {
                            com.bytedance.pendah.sdk.viewinfo.ViewInfo compoundLayout;
                            if (compoundViews.length > 1) {
                                compoundLayout = new ChildrenNode(view, (StyledContainer) compounds.get(0), getFrame(), compoundViews, zIndex);
                                spanInfos.add(compoundLayout);
                            } else {
                                compoundLayout = compoundViews[0];
                                spanInfos.add(compoundLayout);
                            }
                        }
                    }

                    // Matches these exact classes only, so subclasses are left out. The node
                    // carries no drawable, just the strip moved into frame coordinates without
                    // clipping.
                    if (ms.getClass() == DrawableMarginSpan.class || ms.getClass() == IconMarginSpan.class) {
                        Region region = new Region(rect);
                        region.translate(getFrame().left, getFrame().top);
                        DrawableNode drawableNode = new DrawableNode(host, textView, region.getBounds(), null, zIndex + 1);
                        spanInfos.add(drawableNode);
                    }
                }
                center = instructions.get(0).indent;//第一段
            }

        }

        //build the span mapping
        List<SpanItemizer.SpanItem> spanItems = SpanItemizer.buildSpanItems(content);

        // SpanItemizer gives ranges with an exclusive end, while buildRangeInfos takes an
        // inclusive end, hence the minus one. Gaps before, between and after items become plain
        // ranges with null spans. Example: text of length 10 with one item 3..6 gives 0..2 plain,
        // 3..5 spanned and 6..9 plain.
        int previousSpanEnd = 0;
        for (SpanItemizer.SpanItem span : spanItems) {
            int spanStart = span.start;
            int spanEnd = span.end;

            if (previousSpanEnd <= spanStart - 1 && previousSpanEnd != -1) {
                //前面一段是普通文本
                spanInfos.addAll(buildRangeInfos(textView, previousSpanEnd, spanStart - 1, null));

            }
            spanInfos.addAll(buildRangeInfos(textView, spanStart, spanEnd - 1, span.spans));
            previousSpanEnd = spanEnd;
        }
        if (previousSpanEnd != -1 && previousSpanEnd < content.length()) {
            //后面一段是普通文本
            spanInfos.addAll(buildRangeInfos(textView, previousSpanEnd, content.length() - 1, null));
        }
    }

    /**
     * Builds nodes for the inclusive range start..end, with one or more rects depending on where
     * the range starts and ends within its lines. If the first span is a ReplacementSpan, the
     * range goes entirely to buildReplacementInfos and the other spans in the list are not used.
     */
    private List<com.bytedance.pendah.sdk.viewinfo.ViewInfo> buildRangeInfos(TextView parentView, int start, int end, List<Object> spans) {
        List<com.bytedance.pendah.sdk.viewinfo.ViewInfo> subSpans = new ArrayList<>();
        if (spans != null && spans.size() > 0 && spans.get(0) instanceof ReplacementSpan) {
            return buildReplacementInfos((ReplacementSpan) spans.get(0), start, end);
        }
        Layout l = parentView.getLayout();

        int startLine = l.getLineForOffset(start);
        int endLine = l.getLineForOffset(end);

        if (startLine == endLine) {
            //same one line
            CharSequence substring = getDisplayText(parentView).subSequence(start, end + 1);
            subSpans.addAll(createBackgroundInfos(host, parentView, getSelectionBounds(parentView, start, end), spans, substring, zIndex + 1));

        } else if (start != 0 && startLine == l.getLineForOffset(start - 1)) {
            //start in one line
            //拆成两个 多行：1多行合并 2每行一个
            int newRight = l.getLineStart(startLine + 1) - 1;
            CharSequence substring = getDisplayText(parentView).subSequence(start, end + 1);
            subSpans.addAll(createBackgroundInfos(host, parentView, getSelectionBounds(parentView, start, newRight), spans, substring, zIndex + 1));

            // A single second rect, from the next line's start to end, covers the rest when the
            // range reaches the last character, covers just two lines, or ends at the end of its
            // line.
            if (end >= getDisplayText(parentView).length() - 1) {
                //multLines
                int newLeft = l.getLineStart(startLine + 1);
                // This is the only branch whose second rect carries just its own text. The other
                // rects get the whole substring start..end.
                CharSequence substring1 = getDisplayText(parentView).subSequence(newLeft, end + 1);
                subSpans.addAll(createBackgroundInfos(host, parentView, getSelectionBounds(parentView, newLeft, end), spans, substring1, zIndex + 1));
            } else if (endLine - startLine == 1 || endLine != l.getLineForOffset(end + 1)) {
                CharSequence substring1 = getDisplayText(parentView).subSequence(start, end + 1);
                subSpans.addAll(createBackgroundInfos(host, parentView, getSelectionBounds(parentView, l.getLineStart(startLine + 1), end), spans, substring1, zIndex + 1));
            } else {
                //1，前面一个整行 2，最后一行
                CharSequence substring1 = getDisplayText(parentView).subSequence(start, end + 1);
                int newLeft = l.getLineStart(startLine + 1);
                newRight = l.getLineStart(endLine) - 1;
                subSpans.addAll(createBackgroundInfos(host, parentView, getSelectionBounds(parentView, newLeft, newRight), spans, substring1, zIndex + 1));
                subSpans.addAll(createBackgroundInfos(host, parentView, getSelectionBounds(parentView, l.getLineStart(endLine), end), spans, substring1, zIndex + 1));
            }

        } else if (end < getDisplayText(parentView).length() - 1 && endLine == l.getLineForOffset(end + 1)) {
            /**
             * bounds =        [--------]
             * layout =     1 [-------]
             *              2       [-----]
             */
            CharSequence substring = getDisplayText(parentView).subSequence(start, end + 1);
            // The range begins at a line start but ends mid-line. One rect covers the start line
            // up to just before the next line's start, and another runs from the end line's start
            // to end.
            int newStart = l.getLineStart(startLine + 1);
            subSpans.addAll(createBackgroundInfos(host, parentView, getSelectionBounds(parentView, start, newStart - 1), spans, substring, zIndex + 1));


            newStart = l.getLineStart(endLine);
            subSpans.addAll(createBackgroundInfos(host, parentView, getSelectionBounds(parentView, newStart, end), spans, substring, zIndex + 1));

        } else {
            // Remaining case: the range starts at a line start and ends at a line end or at the
            // text's end, so one rect spans all its lines.
            CharSequence substring = getDisplayText(parentView).subSequence(start, end + 1);
            subSpans.addAll(createBackgroundInfos(host, parentView, getSelectionBounds(parentView, start, end), spans, substring, zIndex + 1));
        }
        return subSpans;
    }

    @Override
    protected final void fillAttributes(JsonObject json) {
        super.fillAttributes(json);
        // An empty children list means the constructor chose an inline text node, so font, content
        // and size go straight into this object. Otherwise only the children array is written.
        if (children == null || children.isEmpty()) {
            fillTextProperties(json);
        } else {
            LinkedList<com.bytedance.pendah.sdk.viewinfo.ViewInfo> list = new LinkedList<>();
            if (children != null) list.addAll(children);

            JsonWritable[] objects = new JsonWritable[list.size()];
            list.toArray(objects);
            json.put("children", new JsonArray(objects));
        }
    }

    private void fillTextProperties(JsonObject json) {
        final TextView tv = (TextView) view;
        if (TextUtils.isEmpty(getDisplayText(tv))) {
            return;
        }
        // If spanInfos is non-empty here, the constructor kept children empty only because the
        // list held exactly one SpanTextInfo, so the cast holds. With no span nodes, a new
        // SpanTextInfo with null spans supplies the font.
        if (spanInfos.size() == 0) {
            JsonObject fontProperties = new SpanTextInfo(host, tv, getFrame(), null, null, zIndex + 1).buildFontProperties();
            json.put("font", fontProperties);
        } else {
            SpanTextInfo textInfo = (SpanTextInfo) spanInfos.get(0);
            json.put("font", textInfo.buildFontProperties());
        }

        CharSequence text = getDisplayText(tv);
        // The content is JSON-escaped with commons-text before it is stored. A null text becomes
        // an empty string.
        json.put("content", text == null ? "" : org.apache.commons.text.StringEscapeUtils.escapeJson(text.toString()));

        Layout layout = tv.getLayout();
        if (layout != null) {
            JsonObject size = new JsonObject();
            size.put("width", layout.getWidth());
            // Height is the layout height, adjusted by the layout's own top and bottom padding,
            // less the view's vertical padding. Example: layout height 100, layout paddings 0,
            // view padding 8 top and 4 bottom gives 88.
            size.put("height", layout.getHeight() + layout.getTopPadding() - layout.getBottomPadding() - tv.getPaddingTop() - tv.getPaddingBottom());
            // x and y are written only when the view's top padding and the layout's top padding
            // differ. Example: view padding 8 and layout top padding 0 give y 8, and x is the
            // view's left padding.
            int offset = tv.getPaddingTop() - layout.getTopPadding();
            if (offset != 0) {
                size.put("x", tv.getPaddingLeft());
                size.put("y", offset);
            }
            json.put("intrinsicSize", size);
        }
    }

    /**
     * Falls back to the hint when the text is null or empty, so a view showing only its hint is
     * dumped with the hint. The result can still be empty.
     */
    private static CharSequence getDisplayText(TextView textView) {
        CharSequence text = textView.getText();
        if (TextUtils.isEmpty(text)) {
            text = textView.getHint();
        }
        return text;
    }


    /**
     * With draw ops, the span becomes container nodes. Several children are wrapped under the
     * first container's style; a single one stands alone. Without draw ops, a DynamicDrawableSpan
     * gives an image node with its drawable, and any other span gives a drawable node with no
     * drawable, clipped to the frame.
     */
    private List<com.bytedance.pendah.sdk.viewinfo.ViewInfo> buildReplacementInfos(ReplacementSpan span, int start, int end) {
        List<com.bytedance.pendah.sdk.viewinfo.ViewInfo> subSpans = new ArrayList<>();
        TextView parentView = (TextView) view;

        Region region = new Region();
        // The containers get the range bounds in view-local coordinates. Only the fallback nodes
        // below are shifted into frame coordinates and clipped, as in getSelectionBounds.
        Rect rect = getRangeBounds(parentView, start, end);
        region.set(rect);
        //get position

        //get drawInfo
        List<Container> compounds = ContainerBuilder.buildFromObject(span, region);
        com.bytedance.pendah.sdk.viewinfo.ViewInfo[] compoundViews = createSpanInfos(compounds, zIndex + 1, getFrame());
        if (compoundViews != null && compoundViews.length > 0) {
            com.bytedance.pendah.sdk.viewinfo.ViewInfo compoundLayout;
            if (compoundViews.length > 1) {
                compoundLayout = new ChildrenNode(view, (StyledContainer) compounds.get(0), getFrame(), compoundViews, zIndex);
                subSpans.add(compoundLayout);
            } else {
                compoundLayout = compoundViews[0];
                subSpans.add(compoundLayout);
            }

        } else {

            region = new Region(rect);
            region.translate(getFrame().left, getFrame().top);
            region.op(getFrame(), Region.Op.INTERSECT);
            if (span instanceof DynamicDrawableSpan) {
                Drawable drawable = ((DynamicDrawableSpan) span).getDrawable();
                DrawableImageNode subLayout = new DrawableImageNode(host, parentView, region.getBounds(), drawable, zIndex + 1);
                subSpans.add(subLayout);
            } else {
                DrawableNode drawableNode = new DrawableNode(host, parentView, region.getBounds(), null, zIndex + 1);
                subSpans.add(drawableNode);
            }
        }
        return subSpans;
    }

    /**
     * Skips the first container, because callers use it as the style of the wrapping ChildrenNode.
     * Fewer than two containers give null: buildReplacementInfos then falls back to a drawable
     * node, and the margin pass adds nothing. Each other container becomes a FontNode if it is a
     * TextContainer, otherwise a StyledNode.
     */
    private com.bytedance.pendah.sdk.viewinfo.ViewInfo[] createSpanInfos(List<Container> compounds, int level, Rect frame) {
        com.bytedance.pendah.sdk.viewinfo.ViewInfo[] compoundViews = null;
        if (compounds != null && compounds.size() > 1) {
            compoundViews = new com.bytedance.pendah.sdk.viewinfo.ViewInfo[compounds.size() - 1];
            for (int i = 1; i < compounds.size(); i++) {
                Container compound = compounds.get(i);
                if (compound instanceof TextContainer) {
                    compoundViews[i - 1] = new FontNode(view, (TextContainer) compound, frame, level);
                } else {
                    compoundViews[i - 1] = new StyledNode(view, (StyledContainer) compounds.get(i), frame, level);
                }

            }
        }
        return compoundViews;
    }

    //to get the span background and text
    private static List<com.bytedance.pendah.sdk.viewinfo.ViewInfo> createBackgroundInfos(ViewDescriptor host, TextView textView,
                                                                                          Rect rect, List<Object> spans,
                                                                                          CharSequence substring, int level) {
        // With a span list, a PlainNode is built from the last BackgroundColorSpan found, and a
        // SpanTextInfo is added whenever the list is non-empty. A null list marks a plain range
        // and gives a single SpanTextInfo with null spans.
        List<Object> background = new ArrayList<>();
        BackgroundColorSpan colorSpan = null;
        List<com.bytedance.pendah.sdk.viewinfo.ViewInfo> result = new ArrayList<>();
        if (spans!= null) {
            for (Object o : spans) {
                if (o instanceof BackgroundColorSpan) {
                    background.add(o);
                    colorSpan = (BackgroundColorSpan) o;
                }
            }
            spans.remove(background);
            if (background.size() > 0) {
                PlainNode spanLayout = new PlainNode(host, colorSpan, textView, rect, level);
                result.add(spanLayout);
            }
            if (spans.size() > 0) {
                SpanTextInfo spanLayout = new SpanTextInfo(host, textView, rect, spans, substring, level);
                result.add(spanLayout);
            }
        } else {
            SpanTextInfo spanLayout = new SpanTextInfo(host, textView, rect, spans, substring, level);
            result.add(spanLayout);
        }

        return result;
    }

    /**
     * Takes the view's position, padding and compound padding once. Each place method then
     * positions a drawable's own bounds relative to the view and shifts them by the offset's left
     * and top.
     */
    final static class CompoundDrawableLayout {
        int left, right, top, bottom;
        int paddingLeft, paddingRight, paddingTop, paddingBottom;
        int compoundTop, compoundBottom, compoundLeft, compoundRight;
        TextView view;
        Rect offset;
        int level;

        public CompoundDrawableLayout(TextView textView, Rect offset, int level) {
            left = textView.getLeft();
            right = textView.getRight();
            top = textView.getTop();
            bottom = textView.getBottom();
            paddingLeft = textView.getPaddingLeft();
            paddingRight = textView.getPaddingRight();
            paddingBottom = textView.getPaddingBottom();
            paddingTop = textView.getPaddingTop();

            compoundTop = textView.getCompoundPaddingTop();
            compoundLeft = textView.getCompoundPaddingLeft();
            compoundRight = textView.getCompoundPaddingRight();
            compoundBottom = textView.getCompoundPaddingBottom();
            this.offset = offset;
            view = textView;

            this.level = level;
        }

        /**
         * The left edge sits at the left padding plus horizontal scroll, and the drawable is
         * centred vertically between the compound top and bottom padding. Example: view height
         * 100, compound paddings 10 and 10, drawable 24 high: available height 80, v = 10 + (80 -
         * 24) / 2 = 38.
         */
        public final com.bytedance.pendah.sdk.viewinfo.ViewInfo placeStartDrawable(ViewDescriptor host, Drawable start) {
            Rect startRect = start.getBounds();
            int availableHeight = bottom - top - compoundBottom - compoundTop;
            int h = view.getScrollX() + paddingLeft;
            int v = compoundTop + (availableHeight - startRect.height()) / 2 + view.getScrollY();
            Rect tempRect = new Rect(startRect);
            tempRect.offset(h + offset.left, v + offset.top);

            DrawableImageNode formatLayout = new DrawableImageNode(host, view, tempRect, start, level);
            return formatLayout;
        }

        /**
         * Aligned to the right padding: h is the view width less the right padding and the
         * drawable width, plus scroll. It is centred vertically as the start drawable is.
         */
        public final com.bytedance.pendah.sdk.viewinfo.ViewInfo placeEndDrawable(ViewDescriptor host, Drawable end) {
            Rect endRect = end.getBounds();
            int availableHeight = bottom - top - compoundBottom - compoundTop;
            int h = view.getScrollX() + right - left - paddingRight - endRect.width();
            int v = compoundTop + (availableHeight - endRect.height()) / 2 + view.getScrollY();
            Rect tempRect = new Rect(endRect);
            tempRect.offset(h + offset.left, v + offset.top);
            DrawableImageNode formatLayout = new DrawableImageNode(host, view, tempRect, end, level);
            return formatLayout;
        }

        /**
         * Centred horizontally between the compound left and right padding, with its top at the
         * top padding plus vertical scroll.
         */
        public final com.bytedance.pendah.sdk.viewinfo.ViewInfo placeTopDrawable(ViewDescriptor host, Drawable top) {
            Rect topRect = top.getBounds();
            int availableWidth = right - left - compoundRight - compoundLeft;
            int h = compoundLeft + (availableWidth - topRect.width()) / 2 + view.getScrollX();
            int v = paddingTop + view.getScrollY();
            Rect tempRect = new Rect(topRect);
            tempRect.offset(h + offset.left, v + offset.top);
            DrawableImageNode formatLayout = new DrawableImageNode(host, view, tempRect, top, level);
            return formatLayout;
        }

        /**
         * Centred horizontally as the top drawable is, with its bottom edge on the bottom padding:
         * v is the view height less the bottom padding and the drawable height, plus scroll.
         */
        public final com.bytedance.pendah.sdk.viewinfo.ViewInfo placeBottomDrawable(ViewDescriptor host, Drawable bottomDrawable) {
            int availableWidth = right - left - compoundRight - compoundLeft;
            Rect bottomRect = bottomDrawable.getBounds();
            int h = compoundLeft + view.getScrollX() + (availableWidth - bottomRect.width()) / 2;
            int v = view.getScrollY() + bottom - top - paddingBottom - bottomRect.height();
            Rect tempRect = new Rect(bottomRect);
            tempRect.offset(h + offset.left, v + offset.top);
            DrawableImageNode formatLayout = new DrawableImageNode(host, view, tempRect, bottomDrawable, level);
            return formatLayout;
        }
    }
}
