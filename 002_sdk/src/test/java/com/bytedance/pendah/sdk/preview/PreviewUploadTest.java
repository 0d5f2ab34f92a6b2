/*
 * Checks the preview panel and its upload, built on ShotTest's setup. After binding and opening
 * the preview, the panel must show the project name and the saved screenshot. A confirm click must
 * then, once the panel closes, leave the server's upload folder holding the tree data, a device
 * record and the same PNG bytes.
 */
package com.bytedance.pendah.sdk.preview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.bytedance.pendah.sdk.PendahManager;
import com.bytedance.pendah.sdk.R;
import com.bytedance.pendah.sdk.screenshot.ShotTest;
import com.bytedance.pendah.sdk.screenshot.ShotTestApp;
import com.bytedance.pendah.sdk.viewinfo.pandel.PanelManager;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PreviewUploadTest extends ShotTest {

    @Test
    public void previewShowsProjectAndImageAndConfirmUploadsTreeDeviceAndImage() throws Exception {
        Activity activity = ShotTestApp.bind(tmp.getRoot(), null).get();
        final PreviewPanel panel = (PreviewPanel) ShotTestApp.openPreview(activity);
        assertEquals("Shot project", ((TextView) panel.findView(R.id.project_name)).getText().toString());
        Bitmap shown = ((BitmapDrawable) ((ImageView) panel.findView(R.id.preview_image)).getDrawable()).getBitmap();
        File png = new File(activity.getExternalFilesDir("pendah"), "screenshot.png");
        // sameAs compares size, config and pixels, so the panel must display exactly the image
        // decoded from the saved file.
        assertTrue(shown.sameAs(BitmapFactory.decodeFile(png.getPath())));

        panel.confirmButton.performClick();
        // Polls until the panel leaves the panel list, which is taken as the end of the upload
        // before any stored file is read.
        ShotTestApp.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !PanelManager.getInstance().getPanels().contains(panel);
            }
        });
        File stored = new File(ShotTestApp.data, "uploads/7/1");
        // The uploaded tree must be the exact text of the tree.data the SDK wrote.
        assertEquals(PendahManager.readTreeData(), new String(Files.readAllBytes(new File(stored, "tree.json").toPath()), "UTF-8"));
        JSONObject device = new JSONObject(new String(Files.readAllBytes(new File(stored, "device.json").toPath()), "UTF-8"));
        assertEquals("Android", device.getString("os"));
        // The stored image must match the screenshot file byte for byte, not just decode to the
        // same pixels.
        assertArrayEquals(Files.readAllBytes(png.toPath()), Files.readAllBytes(new File(stored, "image.png").toPath()));
    }
}
