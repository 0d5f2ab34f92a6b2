/*
 * Robolectric test that text drawn by a ReplacementSpan, and text coloured by overlapping
 * ForegroundColorSpans, appear in the dumped view tree with the expected position and colour.
 * PaddedSpan swaps in the proxy canvas from PendahInject and keeps the ops it records. The test
 * lays out two TextViews in a LinearLayout, draws the first, then searches the dump by text.
 */
package com.bytedance.pendah.sdk.viewinfo.dump;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.ReplacementSpan;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bytedance.pendah.sdk.DumpTestSupport;
import com.bytedance.pendah.sdk.PendahInject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ReplacementSpanTest {

    /** A span as the plugin rewrites it: proxy canvas at entry, ops stored in _ops_list at exit. */
    public static class PaddedSpan extends ReplacementSpan {
        public List _ops_list;

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            // The 8 extra px leave 4 px on each side of the text, matching the x + 4 offset used
            // in draw.
            return (int) paint.measureText(text, start, end) + 8;
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
            // The proxy must replace the canvas before any drawing, so that the drawText call
            // below is recorded.
            canvas = PendahInject.getProxyCanvas(canvas);
            canvas.drawText(text, start, end, x + 4, y, paint);
            // Ops are read only after drawing, and each draw overwrites the previous list.
            this._ops_list = PendahInject.getOps(canvas);
        }
    }

    @Test
    public void textDrawnBySpanComesOutInTheTree() throws Exception {
        SpannableString text = new SpannableString("Pendah sample");
        // Indices 7 to 13 cover "sample".
        text.setSpan(new PaddedSpan(), 7, 13, 0);
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        view.setText(text);
        // Overlapping colour spans: blue starts before red's item, green inside red and blue's,
        // yellow inside the item of a replacement span.
        SpannableString colours = new SpannableString("QZabcdefghijklmno");
        colours.setSpan(new PaddedSpan(), 0, 2, 0);
        colours.setSpan(new ForegroundColorSpan(Color.RED), 7, 17, 0);
        // Blue spans "abcdefghij", red "fghijklmno" and green "hijkl". So "abcde" carries only
        // blue, while "hij" lies under all three, with green set last.
        colours.setSpan(new ForegroundColorSpan(Color.BLUE), 2, 12, 0);
        colours.setSpan(new ForegroundColorSpan(Color.GREEN), 9, 14, 0);
        colours.setSpan(new ForegroundColorSpan(Color.YELLOW), 0, 1, 0);
        TextView coloured = new TextView(RuntimeEnvironment.getApplication());
        coloured.setText(colours);
        LinearLayout root = new LinearLayout(RuntimeEnvironment.getApplication());
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(view);
        root.addView(coloured);
        DumpTestSupport.show(root);
        // The first TextView is drawn explicitly so its PaddedSpan records ops before the dump.
        // The bitmap takes the view's laid-out size, which must be positive for createBitmap.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));

        // "Pendah " measures 7 px here; the span draws its text 4 px in.
        JSONArray tree = DumpTestSupport.dump();
        JSONObject drawn = DumpTestSupport.find(tree, "sample");
        assertNotNull(drawn);
        assertEquals(11, drawn.getJSONObject("frame").getInt("x"));
        assertEquals(Color.BLUE, DumpTestSupport.find(tree, "abcde").getJSONObject("font").getInt("fontColor"));
        assertEquals(Color.GREEN, DumpTestSupport.find(tree, "hij").getJSONObject("font").getInt("fontColor"));
        // "Q" sits under the replacement span, so it is expected to have no text node of its own.
        assertNull(DumpTestSupport.find(tree, "Q"));
    }
}
