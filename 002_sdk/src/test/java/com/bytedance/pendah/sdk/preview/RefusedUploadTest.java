/*
 * Binds the project with its token replaced by one the local PendahApiServer never issued, opens
 * the preview panel and taps confirm. Once the refused upload has changed the confirm label, the
 * panel must still be registered with PanelManager and its button enabled.
 */
package com.bytedance.pendah.sdk.preview;

import com.bytedance.pendah.sdk.screenshot.ShotTest;
import com.bytedance.pendah.sdk.screenshot.ShotTestApp;
import com.bytedance.pendah.sdk.viewinfo.pandel.PanelManager;

import org.junit.Test;

import java.io.File;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class RefusedUploadTest extends ShotTest {

    @Test
    public void uploadWithATokenTheServerNeverIssuedLeavesThePanelOpenForARetry() throws Exception {
        final PreviewPanel panel = (PreviewPanel) ShotTestApp.openPreview(
                ShotTestApp.bind(tmp.getRoot(), "never-issued").get());
        panel.confirmButton.performClick();
        ShotTestApp.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "重新上传".equals(panel.confirmButton.getText().toString());
            }
        });
        assertTrue(panel.confirmButton.isEnabled());
        assertTrue(PanelManager.getInstance().getPanels().contains(panel));
        // The refused upload must write nothing: no uploads folder appears in the server's data
        // folder.
        assertFalse(new File(ShotTestApp.data, "uploads").exists());
    }
}
