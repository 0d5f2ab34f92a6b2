/*
 * Long-presses the floating bar to open DebugActivity, then exercises it. Copy puts tree.data on
 * the clipboard, tried first with no file and then with one. Save stores a server url and turns on
 * debug. A saved http url reaches PendahManager's apiUrl and the serverUrl preference, while a
 * later ftp url leaves both unchanged.
 */
package com.bytedance.pendah.sdk.ui;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.bytedance.pendah.sdk.PendahManager;
import com.bytedance.pendah.sdk.R;
import com.bytedance.pendah.sdk.TestApp;
import com.bytedance.pendah.sdk.util.FileUtil;
import com.bytedance.pendah.sdk.viewinfo.AppContextHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class DebugActivityTest {

    @Test
    public void longPressOpensDebugScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        Robolectric.buildActivity(Activity.class).setup();
        // A 1200 ms press removes the bar and starts DebugActivity rather than opening the code
        // dialog.
        TestApp.press(PendahManager.getFloatingBar().container, 1200);
        assertNull(PendahManager.getFloatingBar());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(DebugActivity.class.getName(), started.getComponent().getClassName());
        // Robolectric only records the started intent, so the activity is built from it here.
        DebugActivity debug = Robolectric.buildActivity(DebugActivity.class, started).setup().get();
        PendahManager manager = PendahManager.getInstance();

        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        debug.findViewById(R.id.copy).performClick();
        // With no tree.data, copy only shows a toast and leaves the clipboard empty.
        assertEquals("ui树不存在", ShadowToast.getTextOfLatestToast());
        assertFalse(clipboard.hasPrimaryClip());
        File tree = new File(app.getExternalFilesDir("pendah"), "tree.data");
        // The clipboard must then receive the file's text exactly as written.
        FileUtil.writeFile(tree, "[{\"type\":\"view\"}]");
        debug.findViewById(R.id.copy).performClick();
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
        assertEquals("[{\"type\":\"view\"}]", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        EditText host = debug.findViewById(R.id.host);
        host.setText("http://127.0.0.1:8080/api");
        // The radio click turns debug mode on, as isDebugEnabled shows after save.
        debug.findViewById(R.id.radio).performClick();
        debug.findViewById(R.id.save).performClick();
        // A valid url also finishes the activity on save.
        assertTrue(debug.isFinishing());
        assertTrue(AppContextHolder.isDebugEnabled());
        assertEquals("http://127.0.0.1:8080/api", manager.apiUrl);
        assertEquals("http://127.0.0.1:8080/api", manager.prefs.getString("serverUrl", null));

        // A url without the http scheme is not stored: both values keep the earlier url.
        host.setText("ftp://x");
        debug.findViewById(R.id.save).performClick();
        assertEquals("http://127.0.0.1:8080/api", manager.apiUrl);
        assertEquals("http://127.0.0.1:8080/api", manager.prefs.getString("serverUrl", null));
    }
}
