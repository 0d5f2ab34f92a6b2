package com.bytedance.pendah.sdk.screenshot;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.bytedance.pendah.sdk.PendahManager;
import com.bytedance.pendah.sdk.TestApp;
import com.bytedance.pendah.sdk.http.HttpUtils;
import com.bytedance.pendah.sdk.util.FileUtil;
import com.bytedance.pendah.sdk.viewinfo.pandel.FloatingPanel;
import com.bytedance.pendah.sdk.viewinfo.pandel.PanelManager;
import com.bytedance.pendah.stubs.PendahApiServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app as the plugin leaves it (TestApp). bind() starts the API stand-in,
 * binds the project the way a restarted app finds it (the server url setting and verify.data from
 * the stand-in's verify route) and starts an activity, on which the bar shows.
 */
public class ShotTestApp extends TestApp {

    public static PendahApiServer server;
    public static File data;

    public static ActivityController<Activity> bind(File tmp, String token) throws Exception {
        data = tmp;
        // Robolectric's process id is 0, which /proc lacks: the JVM's own gives ProcessCmdline a
        // real cmdline, as a device does, so the result broadcasts pass its same-process check.
        ShadowProcess.setPid(Integer.parseInt(new File("/proc/self").getCanonicalFile().getName()));
        FileUtil.writeFile(new File(data, "projects.txt"), "AB12,Shot project,7\n");
        server = PendahApiServer.start(0, data);
        Application app = (Application) PendahManager.getContext();
        app.getSharedPreferences("pendah", Context.MODE_PRIVATE).edit().putString("serverUrl", server.getUrl()).commit();
        String body = HttpUtils.postMultipart(server.getUrl() + "/diff/round/captcha/AB12",
                Collections.singletonMap("content", "dummy"), null, null).body;
        if (token != null) {
            body = body.replaceAll("\"token\":\"[^\"]*\"", "\"token\":\"" + token + "\"");
        }
        File dir = app.getExternalFilesDir("pendah");
        dir.mkdirs();
        FileUtil.writeFile(new File(dir, "verify.data"), body);
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<Activity> main = Robolectric.buildActivity(Activity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PendahManager.getInstance().hasVerifyData());
        return main;
    }

    /**
     * What the service leaves after a capture: tree.data, a PNG (written here) and the
     * SCREENSHOT_SUCCESS broadcast. Returns the panel that opens.
     */
    public static FloatingPanel openPreview(Activity activity) throws Exception {
        Bitmap image = Bitmap.createBitmap(30, 50, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        image.setPixel(3, 4, Color.BLUE);
        File png = new File(activity.getExternalFilesDir("pendah"), "screenshot.png");
        FileOutputStream out = new FileOutputStream(png);
        image.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        PendahManager.writeViewTree();
        ScreenshotManager.onSuccess(png.getAbsolutePath());
        shadowOf(Looper.getMainLooper()).idle();
        List<FloatingPanel> panels = PanelManager.getInstance().getPanels();
        return panels.get(panels.size() - 1);
    }
}
