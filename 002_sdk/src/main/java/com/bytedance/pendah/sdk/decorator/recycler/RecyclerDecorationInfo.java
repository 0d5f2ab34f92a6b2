/*
 * Builds the dump info for a RecyclerView that has sticky-header item decorations, adding the
 * drawn header views as extra nodes beside the ordinary children. The constructor converts each
 * child ViewTreeNode with the same descriptor. It then reads every item decoration by reflection
 * and pairs each header rect with a header view found through the adapter's header id. Each header
 * is loaded into its own view tree placed inside the host frame. fillAttributes writes the
 * converted children, then these header nodes, into one JSON children array.
 */
package com.bytedance.pendah.sdk.decorator.recycler;

import android.graphics.Rect;
import android.util.Log;
import android.util.LongSparseArray;
import android.util.SparseArray;
import android.view.View;

import com.bytedance.pendah.sdk.util.Reflector;
import com.bytedance.pendah.sdk.viewinfo.viewtree.ViewTreeLoader;
import com.bytedance.pendah.sdk.viewinfo.dump.JsonArray;
import com.bytedance.pendah.sdk.viewinfo.dump.JsonObject;
import com.bytedance.pendah.sdk.viewinfo.dump.ViewInfo;
import com.bytedance.pendah.sdk.viewinfo.model.JsonWritable;
import com.bytedance.pendah.sdk.viewinfo.model.ViewDescriptor;
import com.bytedance.pendah.sdk.viewinfo.viewtree.ViewTreeNode;

import java.util.LinkedList;
import java.util.List;

public final class RecyclerDecorationInfo extends ViewInfo implements com.bytedance.pendah.sdk.viewinfo.ViewInfo {

    protected ViewDescriptor descriptor;

    protected View hostView;

    /**
     * children holds the converted child infos; decorations holds the header nodes, appended in
     * decoration order and then rect order.
     */
    LinkedList<com.bytedance.pendah.sdk.viewinfo.ViewInfo> children;

    protected LinkedList<com.bytedance.pendah.sdk.viewinfo.ViewInfo> decorations
            = new LinkedList<>();

    public RecyclerDecorationInfo(ViewDescriptor context, View view, Rect frame, LinkedList<ViewTreeNode> children, int depth) {
        // The super constructor runs first because buildDecorations reads view, getFrame() and
        // zIndex from the base class.
        super(context, view, frame, depth);
        this.hostView = view;
        this.descriptor = context;
        this.children = new LinkedList<>();
        for (ViewTreeNode node : children) {
            com.bytedance.pendah.sdk.viewinfo.ViewInfo info = node.buildViewInfo(context);
            if (info instanceof com.bytedance.pendah.sdk.viewinfo.ViewInfo)
                this.children.add(info);
        }
        buildDecorations();
    }

    @Override
    public final void fillAttributes(JsonObject json) {
        super.fillAttributes(json);

        // Children are written before decorations, so header nodes follow the regular items in the
        // JSON array; with neither present the array is empty.
        LinkedList<JsonWritable> children = new LinkedList<>();
        if (this.children != null) {
            children.addAll(this.children);
        }

        if (this.decorations != null) {
            children.addAll(decorations);
        }

        JsonWritable[] childrenArray = new JsonWritable[children.size()];
        children.toArray(childrenArray);
        json.put("children", new JsonArray(childrenArray));
    }

    @Override
    public final List<com.bytedance.pendah.sdk.viewinfo.ViewInfo> getChildren() {
        return this.decorations;
    }

    private void buildDecorations() {
        if (null == this.view)
            return;

        View v = this.view;
        // The reflected count is cast to int, and a count of zero skips all header work.
        int decorationCount = (int) Reflector.getInstance().on(v).method("getItemDecorationCount").invoke(v);
        if (decorationCount == 0) {
            return;
        }

        try {
            for (int i = 0; i < decorationCount; i++) {
                // RecyclerView.ItemDecoration
                Object decoration = Reflector.getInstance().on(v).method("getItemDecorationAt", int.class).invoke(v, i);
                // The adapter maps a rect key to a header id through getHeaderId.
                Object adapter = Reflector.getInstance().on(v).method("getAdapter").invoke(v);
                try {
                    // A decoration without these fields throws inside this inner try, which moves
                    // on to the next decoration instead of stopping the outer loop.
                    Object provider = Reflector.getInstance().on(decoration).field("mHeaderProvider").get();
                    Object rects = Reflector.getInstance().on(decoration).field("mHeaderRects").get();

                    if (provider == null || rects == null) {
                        Log.d("diggo-ui", "buildDecorationInfo provider or rects null");
                        continue;
                    }

                    Object headerViews = Reflector.getInstance().on(provider).field("mHeaderViews").get();

                    if (headerViews instanceof LongSparseArray && rects instanceof SparseArray) {
                        LongSparseArray<View> headers = (LongSparseArray<View>) headerViews;
                        SparseArray<Rect> rectSparseArray = (SparseArray<Rect>) rects;

                        int count = rectSparseArray.size();
                        Rect hostFrame = this.getFrame();
                        for (int j = 0; j < count; j++) {
                            // Each rect key is passed as the int argument to getHeaderId, and the
                            // returned id selects the header view from mHeaderViews.
                            Object item = rectSparseArray.get(rectSparseArray.keyAt(j));
                            if (!(item instanceof Rect))
                                continue;

                            Object headerView = headers.get((Long)Reflector.getInstance().on(adapter).method("getHeaderId", int.class).invoke(adapter, rectSparseArray.keyAt(j)));
                            if (!(headerView instanceof View))
                                continue;

                            Rect r = (Rect) item;
                            ViewTreeLoader loader = new ViewTreeLoader();
                            // The header tree's z order starts from the host's zIndex.
                            loader.baseZIndex = this.zIndex;
                            // Header rects are relative to the host, so they are shifted by the
                            // host frame's top-left corner: a host at (0,100) with rect
                            // (0,0,1080,60) gives subFrame (0,100,1080,160).
                            Rect subFrame = new Rect(hostFrame.left + r.left, hostFrame.top + r.top, hostFrame.left + r.right, hostFrame.top + r.bottom);
                            loader.loadViewTree(this.descriptor, (View)headerView, subFrame);
                            com.bytedance.pendah.sdk.viewinfo.ViewInfo[] infos = loader.buildViewInfos(this.descriptor);
                            if (infos.length > 0) {
                                ((ViewInfo)infos[0]).parent = this.hostView;
                                for (int k = 0, l = infos.length; k < l; k++) {
                                    ViewInfo info = ((ViewInfo)infos[k]);
                                    info.visible = true;
                                    info.tag = this.hostView;
                                    this.decorations.add(infos[k]);
                                }
                            }
                            Log.d("diggo-ui", "buildDecorationInfo added!!!");
                        }
                    } else {
                        Log.d("diggo-ui", "buildDecorationInfo mHeaderViews null ? "
                                + (headerViews == null ? "null" : headerViews.getClass().getName()));
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            Log.e("diggo-ui", "build data for recycler view failed");
            e.printStackTrace();
        }
    }

}
