/*
 * Splits a Spanned text into ordered, non-overlapping runs, each listing the spans that cover it.
 * buildSpanItems feeds each span with a non-empty range through insertSpan, which cuts existing
 * runs where a new range begins or ends. It then joins neighbouring runs cut from one replacement
 * span, and finally adds LineMetrics runs read from the last LineHeightSpan. A run holding a
 * ReplacementSpan keeps only that span: a later replacement clears the run's list, while other
 * spans are refused there.
 */
package com.bytedance.pendah.sdk.viewinfo.dump;

import android.text.Spanned;
import android.text.style.LeadingMarginSpan;
import android.text.style.LineHeightSpan;
import android.text.style.ReplacementSpan;
import android.util.Log;

import com.bytedance.pendah.sdk.util.Reflector;
import com.bytedance.pendah.sdk.viewinfo.text.LineHeightItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class SpanItemizer {
    public static List<SpanItem> buildSpanItems(Spanned spanned) {
        Object[] spans = spanned.getSpans(0, spanned.length(), Object.class);
        List<SpanItem> items = new ArrayList<>();

        for (Object o : spans) {
            int start = spanned.getSpanStart(o);
            int end = spanned.getSpanEnd(o);
            // Point spans, whose start equals their end, cover no characters and are skipped.
            if (start < end) {
                insertSpan(items, start, end, o);
            }
        }

        // merge neighbouring items that start with the same replacement span
        for (int index = 1; index < items.size();) {
            SpanItem previous = items.get(index - 1);
            SpanItem current = items.get(index);
            // Example: items [0,5){A} and [5,10){B}, then R over [0,10): each item becomes {R},
            // giving [0,5){R},[5,10){R}, which this step joins into [0,10){R}. spans.get(0) is the
            // replacement because a replacement clears the list before it is added.
            if (current.containsReplacement() && previous.containsReplacement() && previous.spans.get(0) == current.spans.get(0)) {
                current.start = previous.start;
                items.remove(previous);
                // No advance: after the removal the next item sits at index, so a run of three or
                // more pieces folds into one.
                continue;
            }
            ++index;
        }

        // Runs after merging, so LineMetrics are cut into the merged runs; they are never added to
        // a run that holds a replacement.
        applyLineHeightSpan(spanned, items);
        return items;
    }

    /**
     * Reads per-line metrics from a field named injectFontMetricsInt on a LineHeightSpan and
     * inserts each line's range as a LineMetrics run. A missing field, a wrong type or any other
     * exception stops further insertion and is logged.
     */
    private static void applyLineHeightSpan(Spanned spanned, List<SpanItem> items) {
        LineHeightSpan[] lineHeightSpans;
        if ((lineHeightSpans = spanned.getSpans(0, spanned.length(), LineHeightSpan.class)) != null && lineHeightSpans.length > 0) {
            try {
                // Only the last span in getSpans order is used; earlier LineHeightSpans are
                // ignored.
                LineHeightSpan span = lineHeightSpans[lineHeightSpans.length - 1];
                LineHeightItem lineHeightItem;
                if ((lineHeightItem = (LineHeightItem) Reflector.instance().on(span).field("injectFontMetricsInt").value()) != null) {
                    // Iterates a copy rather than the span's own list.
                    List<LineHeightItem.Item> lineItems = new ArrayList<LineHeightItem.Item>(lineHeightItem.getItems());

                    for (LineHeightItem.Item item : lineItems) {
                        insertSpan(items, item.start, item.end, new LineMetrics(item.top, item.ascent, item.descent, item.bottom));
                    }

                }
            } catch (Exception e) {
                Log.e("Pendah", "processLineHeight", e);
            }

        }
    }

    // Adds the span's range to the ordered item list, splitting the items it overlaps.
    private static void insertSpan(List<SpanItem> items, int start, int end, Object span) {
        if (start >= end) {
            return;
        }

        // LineHeightSpan and LineIndent never become items. Line heights arrive as LineMetrics
        // instead.
        if (span instanceof LineHeightSpan) {
            return;
        }

        if (span instanceof LineIndent) {
            return;
        }

        if (items.isEmpty()) {
            items.add(new SpanItem(start, end, span));
            return;
        }
        // Items stay sorted and non-overlapping. start moves past each handled item until the
        // range is used up. Example: items [0,10){A}; inserting B at [3,6) adds head [0,3){A},
        // turns the item into [3,6){A,B}, and adds tail [6,10){A}.
        for (int index = 0; index < items.size() && start < end; ++index) {
            SpanItem item = items.get(index);
            int nextIndex = index + 1;
            // The item lies wholly before the range: move on, or append the range if this was the
            // last item.
            if (item.end <= start) {
                if (index == items.size() - 1) {
                    items.add(new SpanItem(start, end, span));
                    return;
                }
            } else if (end <= item.start) {
                // The range lies wholly before this item and after any earlier one, so it slots in
                // here unchanged.
                items.add(index, new SpanItem(start, end, span));
                return;
            } else {
                // A range that starts before this item gets its own item up to the item's start.
                if (start < item.start) {
                    // index moves back onto the original item, and nextIndex keeps pointing just
                    // past it.
                    items.add(index++, new SpanItem(start, item.start, span));
                    ++nextIndex;
                    start = item.start;
                }
                boolean hasReplacement = item.containsReplacement();
                // The range begins inside the item, so the part before it stays a separate head
                // item with the item's spans. A replacement item is cut only when the new span is
                // itself a replacement.
                if (start != item.start && (!hasReplacement || span instanceof ReplacementSpan)) {
                    List<Object> headSpans = new ArrayList<>();
                    headSpans.addAll(item.spans);
                    // The head goes at index and pushes the item to index + 1; nextIndex follows,
                    // so a tail still lands right after the item.
                    items.add(index, new SpanItem(item.start, start, headSpans));
                    ++nextIndex;
                }

                if (end <= item.end) {
                    if (span instanceof ReplacementSpan || !hasReplacement) {
                        if (end != item.end) {
                            // Copied, so the tail's list does not change when the item's list is
                            // changed next.
                            List<Object> tailSpans = new ArrayList<>(item.spans);
                            items.add(nextIndex, new SpanItem(end, item.end, tailSpans));
                        }

                        item.start = start;
                        item.end = end;
                        // A replacement drops every span already on the piece.
                        if (span instanceof ReplacementSpan) {
                            item.spans.clear();
                        }

                        item.spans.add(span);
                    }
                    // The range ends in this item; a replacement item keeps out other spans.
                    break;
                } else {
                    // When the item holds a replacement and this span does not, the overlapping
                    // part is skipped and only the remainder goes on.
                    if (span instanceof ReplacementSpan || !hasReplacement) {
                        item.start = start;
                        if (span instanceof ReplacementSpan) {
                            item.spans.clear();
                        }

                        item.spans.add(span);
                    }

                    // The rest of the range continues from this item's end into later items.
                    start = item.end;
                    // With no items left, the leftover range becomes a new item holding only this
                    // span.
                    if (index == items.size() - 1) {
                        items.add(nextIndex, new SpanItem(start, end, span));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Font-metric values for one line's range, carried in a run's span list as a plain object;
     * SpanTextInfo turns descent minus ascent into a line height.
     */
    public static final class LineMetrics {
        public int top;
        public int ascent;
        public int descent;
        public int bottom;

        public LineMetrics(int top, int ascent, int descent, int bottom) {
            this.top = top;
            this.ascent = ascent;
            this.descent = descent;
            this.bottom = bottom;
        }
    }

    /**
     * One run [start, end) of the text and the spans covering all of it. start and end are changed
     * in place as ranges are split.
     */
    public static final class SpanItem {
        public int end;
        public int start;
        public List<Object> spans;

        public SpanItem(int start, int end, Object obj) {
            this.spans = new ArrayList<>();
            this.start = start;
            this.end = end;
            this.spans.add(obj);
        }

        /**
         * Copies the given spans into a new list, so the item does not share the caller's list.
         */
        public SpanItem(int start, int end, List<Object> spanneds) {
            this.spans = new ArrayList<>();
            this.start = start;
            this.end = end;
            this.spans.addAll(spanneds);
        }

        /**
         * insertSpan uses this to keep non-replacement spans out of a replacement run.
         */
        final boolean containsReplacement() {
            for (Object span : this.spans) {
                if (span instanceof ReplacementSpan) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public final String toString() {
            StringBuilder b = new StringBuilder("Item{start=");
            b.append(this.start).append(", end=").append(this.end).append(", spanneds=").append(this.describeSpans()).append('}');
            return b.toString();
        }

        /**
         * Lists each span as its position and class name, one per line.
         */
        private String describeSpans() {
            StringBuffer b = new StringBuffer();

            for (int index = 0; index < this.spans.size(); ++index) {
                b.append(index);
                b.append(" ");
                StringBuilder className = new StringBuilder(" ");
                className.append(this.spans.get(index).getClass().getName());
                b.append(className.toString());
                b.append("\n");
            }

            return b.toString();
        }
    }

    /**
     * Groups LineIndent records with a list of MarginRun values for each LeadingMarginSpan.
     */
    public static final class MarginCache {
        List<LineIndent> markers;
        HashMap<LeadingMarginSpan, List<MarginRun>> marginsBySpan;
    }

    public static final class MarginRun {
        public int firstLine;
        public int lastLine;
        public int indent;
        public int width;

        public MarginRun(int firstLine, int lastLine, int indent, int width) {
            this.firstLine = firstLine;
            this.lastLine = lastLine;
            this.indent = indent;
            this.width = width;
        }
    }

    public static final class LineIndent {
        public int leftIndent;
        public int width;
        public int line;
        public int availableWidth;

        public LineIndent(int leftIndent, int width, int line, int availableWidth) {
            this.leftIndent = leftIndent;
            this.width = width;
            this.line = line;
            this.availableWidth = availableWidth;
        }
    }
}
