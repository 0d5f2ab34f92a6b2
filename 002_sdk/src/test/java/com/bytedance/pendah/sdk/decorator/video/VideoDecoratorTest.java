/*
 * Checks that an app reporting a particular package name gets a VideoDecorator as its first
 * decorator. A plain TextView must still come out of the dump with its text.
 */
package com.bytedance.pendah.sdk.decorator.video;

import android.app.Application;
import android.widget.TextView;

import com.bytedance.pendah.sdk.DumpTestSupport;
import com.bytedance.pendah.sdk.PendahManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = VideoDecoratorTest.VideoApp.class)
public class VideoDecoratorTest {

    public static class VideoApp extends Application {
        @Override
        public String getPackageName() {
            return "com.ss.android.article.video";
        }
    }

    @Test
    public void isTheVideoAppsDecorator() throws Exception {
        TextView text = new TextView(RuntimeEnvironment.getApplication());
        text.setText("video");
        DumpTestSupport.show(text);
        // Only the decorator's type is checked; the screen holds no video view.
        assertTrue(PendahManager.getDecorators().get(0) instanceof VideoDecorator);
        assertNotNull(DumpTestSupport.find(DumpTestSupport.dump(), "video"));
    }
}
