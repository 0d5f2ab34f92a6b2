/*
 * Checks that an app reporting a particular package name gets a RecyclerDecorator first, which
 * adds sticky headers to the dumped list. The header is never a child of the list. It is reachable
 * only through the decoration's fields: its rect by adapter position and its view by header id.
 * The test fills those fields, shows the list and lets background work run. It then expects the
 * header among the list's children, at the list's y.
 */
package com.bytedance.pendah.sdk.decorator.recycler;

import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.LongSparseArray;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bytedance.pendah.sdk.DumpTestSupport;
import com.bytedance.pendah.sdk.PendahManager;
import com.larksuite.framework.ui.stickyheader.StickyRecyclerHeadersAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static com.bytedance.pendah.sdk.DumpTestSupport.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = RecyclerDecoratorTest.LarkApp.class)
public class RecyclerDecoratorTest {

    /**
     * The package name reported here decides which decorator the SDK installs first.
     */
    public static class LarkApp extends Application {
        @Override
        public String getPackageName() {
            return "com.ss.android.lark";
        }
    }

    static class Adapter implements StickyRecyclerHeadersAdapter {
        @Override
        public long getHeaderId(int position) {
            // Position 0 maps to header id 100, the key under which the header view is cached.
            return 100 + position;
        }
    }

    /** Shaped as the sticky-header decoration: header rects by position, header views by id. */
    static class HeaderDecoration {
        /**
         * Keyed by adapter position. Only position 0 gets a rect, the 300 by 40 header.
         */
        final SparseArray<Rect> mHeaderRects = new SparseArray<>();
        final HeaderCache mHeaderProvider = new HeaderCache();
    }

    static class HeaderCache {
        final LongSparseArray<View> mHeaderViews = new LongSparseArray<>();
    }

    @Test
    public void addsTheStickyHeaders() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        HeaderDecoration decoration = new HeaderDecoration();
        RecyclerView list = new RecyclerView(c, new Adapter(), decoration);
        list.setBackgroundColor(Color.WHITE);
        for (String item : new String[]{"item 1", "item 2"}) {
            TextView tv = new TextView(c);
            tv.setText(item);
            list.addView(tv, 300, 100);
        }
        // the header is drawn over the list, never attached to it
        TextView header = new TextView(c);
        header.setText("Header A");
        header.setBackgroundColor(Color.LTGRAY);
        // Measured and laid out by hand because it is never attached, so it would otherwise have
        // no size.
        header.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        header.layout(0, 0, 300, 40);
        decoration.mHeaderRects.put(0, new Rect(0, 0, 300, 40));
        decoration.mHeaderProvider.mHeaderViews.put(100, header);
        DumpTestSupport.show(list);
        assertTrue(PendahManager.getDecorators().get(0) instanceof RecyclerDecorator);
        // A delay of 0 lets the background work already posted finish before the dump.
        DumpTestSupport.waitBackground(0);

        JSONArray tree = DumpTestSupport.dump();

        JSONObject listNode = find(tree, RecyclerView.class.getName());
        // the items still come out, above their list
        assertTrue(find(listNode.getJSONArray("children"), "item 1").getInt("zIndex") > listNode.getInt("zIndex"));
        JSONObject headerNode = find(listNode.getJSONArray("children"), "Header A");
        assertNotNull(headerNode);
        // The rect's top of 0 puts the header at the list's own top.
        assertEquals(listNode.getJSONObject("frame").getInt("y"), headerNode.getJSONObject("frame").getInt("y"));
    }
}
