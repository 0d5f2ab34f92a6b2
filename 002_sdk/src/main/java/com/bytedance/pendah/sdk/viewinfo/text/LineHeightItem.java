/*
 * Collects line metrics for text ranges and merges neighbouring ranges of equal height into a
 * single item. add compares each new range with the last stored item. If either the
 * descent-minus-ascent span or the bottom-minus-top span matches, only that item's end is
 * extended. Otherwise a new Item is appended. clean empties the list.
 */
package com.bytedance.pendah.sdk.viewinfo.text;

import java.util.ArrayList;

/**
 * 子行高
 */

public class LineHeightItem {
    ArrayList<Item> items;

    public LineHeightItem() {
        items = new ArrayList<>();
    }

    public void clean() {
        try {
            items.clear();
        } catch (Exception ignored) {

        }
    }

    /**
     * Returns the internal list itself, so any change the caller makes also changes this object.
     */
    public ArrayList<Item> getItems() {
        return items;
    }

    /**
     * 添加高度信息
     */
    public void add(int start, int end, int top, int ascent, int descent, int bottom, int leading) {
        try {
            if (items.size() > 0) {
                Item i = items.get(items.size() - 1);
                // Example: the last item has ascent -20 and descent 5 (span 25), and a new range
                // has the same span and end 40. The last item's end becomes 40, and its start, top
                // and other metrics stay unchanged. A new item is added only when both spans
                // differ.
                if (!(i.descent - i.ascent == (descent - ascent) || i.bottom - i.top == (bottom - top))) {
                    items.add(new Item(start, end, top, ascent, descent, bottom, leading));
                } else {
                    i.end = end;
                }
            } else {
                items.add(new Item(start, end, top, ascent, descent, bottom, leading));
            }
        } catch (Exception ignored) {

        }
    }

    @Override
    public String toString() {
        return "LineHeightItem{" +
                ", items=" + items +
                '}';
    }

    public final static class Item {
        /**
         * The fields are public and mutable, and add rewrites end in place when it merges a range.
         */
        public int start;
        public int end;
        public int top;
        public int ascent;
        public int descent;
        public int bottom;
        public int leading;

        public Item(int start, int end, int top, int ascent, int descent, int bottom, int leading) {
            this.start = start;
            this.end = end;
            this.top = top;
            this.ascent = ascent;
            this.descent = descent;
            this.bottom = bottom;
            this.leading = leading;
        }

        @Override
        public String toString() {
            return "Item{" +
                    "start=" + start +
                    ", end=" + end +
                    ", top=" + top +
                    ", ascent=" + ascent +
                    ", descent=" + descent +
                    ", bottom=" + bottom +
                    ", leading=" + leading +
                    '}';
        }
    }
}
