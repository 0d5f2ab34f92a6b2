/*
 * Binds the project, opens the preview panel, taps unbind and then confirm, and checks the result.
 * verify.data must be gone from the app's pendah external folder, PendahManager must report no
 * verify data, and the floating bar's background must be the unverified drawable.
 */
package com.bytedance.pendah.sdk.preview;

import android.app.Activity;
import android.os.Looper;

import com.bytedance.pendah.sdk.PendahManager;
import com.bytedance.pendah.sdk.R;
import com.bytedance.pendah.sdk.screenshot.ShotTest;
import com.bytedance.pendah.sdk.screenshot.ShotTestApp;

import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class UnbindTest extends ShotTest {

    @Test
    public void unbindDeletesVerifyDataAndTurnsTheBarUnverified() throws Exception {
        Activity activity = ShotTestApp.bind(tmp.getRoot(), null).get();
        PreviewPanel panel = (PreviewPanel) ShotTestApp.openPreview(activity);
        panel.findView(R.id.unbind).performClick();
        panel.findView(R.id.confirm).performClick();
        // Runs the main-thread work the two clicks posted, so the checks below see its results.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(activity.getExternalFilesDir("pendah"), "verify.data").exists());
        assertFalse(PendahManager.getInstance().hasVerifyData());
        assertEquals(activity.getDrawable(R.drawable.pendah_background_no_verified).getConstantState(),
                PendahManager.getFloatingBar().container.getBackground().getConstantState());
    }
}
