/*
 * Gives a vertical LinearLayout the adapter and item-decoration accessors that list-reading code
 * uses, holding one adapter and a list of decorations.
 */
package androidx.recyclerview.widget;

import android.content.Context;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/** Test stand-in: a vertical list with an adapter and item decorations, read by reflection. */
public class RecyclerView extends LinearLayout {
    Object adapter;
    final List<Object> decorations = new ArrayList<>();

    public RecyclerView(Context context, Object adapter, Object decoration) {
        super(context);
        setOrientation(VERTICAL);
        this.adapter = adapter;
        // The list starts with exactly the decoration passed in, so the count is 1 and index 0 is
        // the only valid index, even for a null decoration.
        decorations.add(decoration);
    }

    public Object getAdapter() {
        return adapter;
    }

    public int getItemDecorationCount() {
        return decorations.size();
    }

    public Object getItemDecorationAt(int index) {
        return decorations.get(index);
    }
}
