package com.bytedance.pendah.sdk.viewinfo.dump;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.SpannableString;
import android.text.style.ReplacementSpan;
import android.widget.TextView;

import com.bytedance.pendah.sdk.DumpTestSupport;
import com.bytedance.pendah.sdk.PendahInject;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class ReplacementSpanTest {

    /** A span as the plugin rewrites it: proxy canvas at entry, ops stored in _ops_list at exit. */
    public static class PaddedSpan extends ReplacementSpan {
        public List _ops_list;

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            return (int) paint.measureText(text, start, end) + 8;
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
            canvas = PendahInject.getProxyCanvas(canvas);
            canvas.drawText(text, start, end, x + 4, y, paint);
            this._ops_list = PendahInject.getOps(canvas);
        }
    }

    @Test
    public void textDrawnBySpanComesOutInTheTree() throws Exception {
        SpannableString text = new SpannableString("Pendah sample");
        text.setSpan(new PaddedSpan(), 7, 13, 0);
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        view.setText(text);
        DumpTestSupport.show(view);
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));

        // "Pendah " measures 7 px here; the span draws its text 4 px in.
        JSONObject drawn = DumpTestSupport.find(DumpTestSupport.dump(), "sample");
        assertNotNull(drawn);
        assertEquals(11, drawn.getJSONObject("frame").getInt("x"));
    }
}
