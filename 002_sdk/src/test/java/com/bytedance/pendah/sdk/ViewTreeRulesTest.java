/*
 * Checks which views the dump keeps and how it orders them. A FrameLayout of absolutely placed
 * views is shown in an activity. A panel window and then a dialog are added, with a dump after
 * each step. Nodes are looked up by their resource-id text and compared by zIndex, which grows
 * toward what is drawn on top.
 */
package com.bytedance.pendah.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.bytedance.pendah.sdk.DumpTestSupport.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ViewTreeRulesTest {

    /**
     * Places v at (x, y) with size w by h through the FrameLayout's margins. A color of 0 leaves
     * the view without a background, which is how the empty and text-only cases are built.
     */
    private static View add(FrameLayout root, View v, int id, int color, int x, int y, int w, int h) {
        v.setId(id);
        if (color != 0) {
            v.setBackgroundColor(color);
        }
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);
        lp.leftMargin = x;
        lp.topMargin = y;
        root.addView(v, lp);
        return v;
    }

    /**
     * Throws a NullPointerException instead of failing an assertion when no node matches, so call
     * it only for views expected in the dump.
     */
    private static int z(JSONArray tree, String id) throws Exception {
        return find(tree, id).getInt("zIndex");
    }

    @Test
    public void keepsWhatIsSeenInZOrderTopWindowsFirst() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        FrameLayout root = new FrameLayout(c);
        add(root, new View(c), R.id.cancel, Color.RED, 0, 0, 50, 50).setVisibility(View.INVISIBLE);
        add(root, new View(c), R.id.close, Color.RED, 0, 60, 50, 50).setAlpha(0f);
        // Without a background or content, this view has nothing to draw.
        add(root, new View(c), R.id.copy, 0, 0, 120, 50, 50);
        TextView under = new TextView(c);
        under.setText("under");
        // The text spans x 100 to 200 and y 0 to 50. Confirm, added later at x 100 to 300 and y 0
        // to 100, covers it wholly, which is why title must be missing.
        add(root, under, R.id.title, 0, 100, 0, 100, 50);
        add(root, new View(c), R.id.confirm, Color.BLUE, 100, 0, 200, 100);
        // Save (y 200 to 300) and help (x 50 to 150, y 250 to 350) overlap. Save is added first,
        // so only its elevation can put it above help.
        add(root, new View(c), R.id.save, Color.GREEN, 0, 200, 100, 100).setElevation(8f);
        add(root, new View(c), R.id.help, Color.YELLOW, 50, 250, 100, 100);
        Activity activity = DumpTestSupport.show(root);

        JSONArray tree = DumpTestSupport.dump();
        // invisible, fully transparent and empty views are left out
        assertNull(find(tree, "app:id/cancel"));
        assertNull(find(tree, "app:id/close"));
        assertNull(find(tree, "app:id/copy"));
        // an opaque view hides the text wholly under it
        assertNull(find(tree, "app:id/title"));
        assertNotNull(find(tree, "app:id/confirm"));
        // later siblings draw above earlier ones, and elevation above both
        assertTrue(z(tree, "app:id/save") > z(tree, "app:id/help"));
        assertTrue(z(tree, "app:id/help") > z(tree, "app:id/confirm"));

        TextView panel = new TextView(activity);
        panel.setText("panel");
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION_PANEL);
        // A panel window attaches to its parent window through the activity window's token.
        lp.token = activity.getWindow().getDecorView().getWindowToken();
        activity.getWindowManager().addView(panel, lp);
        // The window is added through the looper, so it is drained before dumping.
        shadowOf(Looper.getMainLooper()).idle();
        tree = DumpTestSupport.dump();
        // windows topmost first, down to the activity's
        assertEquals(2, tree.length());
        assertEquals("panel", tree.getJSONObject(0).getString("content"));
        assertNotNull(find(tree, "app:id/confirm"));
        // The panel is the top window, so its node must outrank every node of the activity window,
        // even the elevated save.
        assertTrue(tree.getJSONObject(0).getInt("zIndex") > z(tree, "app:id/save"));

        Dialog dialog = new Dialog(activity);
        TextView message = new TextView(activity);
        message.setText("dialog");
        dialog.setContentView(message);
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        tree = DumpTestSupport.dump();
        // a dialog leaves the activity out, as PendahManager.writeViewTree says
        assertEquals(2, tree.length());
        // Wrapping the first tree in its own array limits the search to the dialog's window.
        assertNotNull(find(new JSONArray().put(tree.get(0)), "dialog"));
        assertEquals("panel", tree.getJSONObject(1).getString("content"));
        assertNull(find(tree, "app:id/confirm"));
    }
}
