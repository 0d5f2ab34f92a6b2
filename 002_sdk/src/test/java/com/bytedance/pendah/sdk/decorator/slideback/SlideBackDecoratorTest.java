/*
 * Checks that an app reporting a particular package name gets a SlideBackDecorator first. The dump
 * must then leave out a PreviewView laid over the page while keeping the page's text.
 */
package com.bytedance.pendah.sdk.decorator.slideback;

import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bytedance.android.gaia.activity.slideback.PreviewView;
import com.bytedance.pendah.sdk.DumpTestSupport;
import com.bytedance.pendah.sdk.PendahManager;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static com.bytedance.pendah.sdk.DumpTestSupport.find;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = SlideBackDecoratorTest.NewsApp.class)
public class SlideBackDecoratorTest {

    public static class NewsApp extends Application {
        @Override
        public String getPackageName() {
            return "com.ss.android.article.news";
        }
    }

    @Test
    public void dropsTheSlideBackPreview() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        FrameLayout root = new FrameLayout(c);
        TextView page = new TextView(c);
        page.setText("page");
        root.addView(page);
        // FrameLayout gives both children match-parent size, so the opaque preview, added last,
        // covers the page wholly. The page can appear only if the preview is dropped.
        PreviewView preview = new PreviewView(c, root);
        preview.setBackgroundColor(Color.GRAY);
        root.addView(preview);
        DumpTestSupport.show(root);
        assertTrue(PendahManager.getDecorators().get(0) instanceof SlideBackDecorator);
        // Lets background work posted up to a second ahead run before the dump.
        DumpTestSupport.waitBackground(1000);

        JSONArray tree = DumpTestSupport.dump();

        assertNull(find(tree, PreviewView.class.getName()));
        assertNotNull(find(tree, "page"));
    }
}
