/*
 * Builds a vertical LinearLayout holding a state-list background, a spanned TextView, an image, a
 * progress bar and a nested FrameLayout. It shows the layout, dumps it and checks the JSON the
 * dump writes for each view. The checks cover frame sizes, background color values, the image node
 * type, escaped text and the split of spanned text into runs with their own frames and fonts.
 */
package com.bytedance.pendah.sdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.SpannableString;
import android.text.style.BulletSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.LeadingMarginSpan;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.bytedance.pendah.sdk.DumpTestSupport.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WriteViewTreeTest {

    @Test
    public void writesTheScreenAsJson() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        LinearLayout root = new LinearLayout(c);
        root.setOrientation(LinearLayout.VERTICAL);
        // A state list shows its current drawable, a field its superclass declares.
        StateListDrawable states = new StateListDrawable();
        // An empty state set matches every state, so the white ColorDrawable is the current one
        // and the dumped value must be WHITE.
        states.addState(new int[0], new ColorDrawable(Color.WHITE));
        root.setBackground(states);
        root.setId(R.id.content);
        // Red covers 0 to 3 "Red", blue covers 4 to 8 "blue", the bullet covers 9 to 16 "bullet\n"
        // and the margin covers 16 to 22 "margin". The uncovered characters at 3 and 8, the space
        // and the first newline, are the two gaps expected as runs of their own.
        SpannableString text = new SpannableString("Red blue\nbullet\nmargin");
        text.setSpan(new ForegroundColorSpan(Color.RED), 0, 3, 0);
        text.setSpan(new ForegroundColorSpan(Color.BLUE), 4, 8, 0);
        text.setSpan(new BulletSpan(), 9, 16, 0);
        text.setSpan(new LeadingMarginSpan.Standard(0), 16, 22, 0);
        TextView spanned = new TextView(c);
        spanned.setText(text);
        spanned.setId(R.id.desc);
        root.addView(spanned);
        ImageView image = new ImageView(c);
        image.setImageDrawable(new ColorDrawable(Color.BLUE));
        image.setId(R.id.preview_image);
        root.addView(image, 40, 40);
        ProgressBar progress = new ProgressBar(c);
        progress.setId(R.id.loading);
        root.addView(progress);
        FrameLayout nested = new FrameLayout(c);
        nested.setId(R.id.host);
        nested.setBackgroundColor(Color.GREEN);
        TextView inner = new TextView(c);
        // Quotes and a backslash must survive JSON escaping and read back unchanged from the child
        // node.
        inner.setText("\"inner\" \\");
        nested.addView(inner);
        // The frame must report this 200 by 100 size, with the green background as its style.
        root.addView(nested, 200, 100);
        DumpTestSupport.show(root);

        JSONArray tree = DumpTestSupport.dump();

        JSONObject host = find(tree, "app:id/host");
        assertEquals(200, host.getJSONObject("frame").getInt("width"));
        assertEquals(100, host.getJSONObject("frame").getInt("height"));
        assertEquals(Color.GREEN, host.getJSONObject("style").getJSONObject("background").getInt("value"));
        assertEquals("\"inner\" \\", host.getJSONArray("children").getJSONObject(0).getString("content"));
        assertEquals(Color.WHITE, find(tree, "app:id/content").getJSONObject("style").getJSONObject("background").getInt("value"));
        assertEquals("image", find(tree, "app:id/preview_image").getString("type"));
        assertNotNull(find(tree, "app:id/loading"));
        // every range of the text, in order and whole, the one-character gaps included
        JSONArray runs = find(tree, "app:id/desc").getJSONArray("children");
        String[] expected = {"Red", " ", "blue", "\n", "bullet\n", "margin"};
        assertEquals(expected.length, runs.length());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], runs.getJSONObject(i).getString("content"));
            // Each run must have been measured with a nonzero width, not just listed.
            assertTrue(runs.getJSONObject(i).getJSONObject("frame").getInt("width") > 0);
        }
        assertEquals(Color.RED, runs.getJSONObject(0).getJSONObject("font").getInt("fontColor"));
        // The blue run has only a color span, so its size is expected to be the TextView's own,
        // 14.
        assertEquals(14.0, runs.getJSONObject(2).getJSONObject("font").getDouble("fontSize"), 0.01);
    }
}
