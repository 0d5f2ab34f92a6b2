package com.bytedance.pendah.sdk.host;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.bytedance.pendah.sdk.PendahManager;
import com.bytedance.pendah.sdk.R;
import com.bytedance.pendah.sdk.TestApp;
import com.bytedance.pendah.sdk.preview.PreviewPanel;
import com.bytedance.pendah.sdk.screenshot.ScreenshotService;
import com.bytedance.pendah.sdk.viewinfo.pandel.FloatingPanel;
import com.bytedance.pendah.sdk.viewinfo.pandel.PanelManager;
import com.bytedance.pendah.stubs.PendahApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host of the README's app run, in place of a device and its user (002_sdk/example/run.sh):
 * Robolectric starts the app the plugin rewrote, whose Application (named in robolectric.properties
 * here) calls PendahSDK.init, with the API stand-in on a copy of stubs/data. The user sets the
 * server url, grants the overlay, opens the app's activity (-Dpendah.activity), binds it by the
 * first code of projects.txt, taps the bar and confirms the upload. The device is rooted (its root
 * check stored as RootChecker stores it), draws the screen to $PENDAH_FRAME, which its screencap (a
 * stand-in on the PATH) copies out, and starts the service the tap asks for. Not a test of its own:
 * surefire leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    @Test
    @SuppressWarnings("unchecked")
    public void run() throws Exception {
        // A device's process has an entry in /proc, which the SDK's same-process checks read.
        ShadowProcess.setPid(Integer.parseInt(new File("/proc/self").getCanonicalFile().getName()));
        File data = Files.createTempDirectory("pendah-data").toFile();
        for (String name : new String[]{"projects.txt", "diff.js"}) {
            Files.copy(new File("stubs/data", name).toPath(), new File(data, name).toPath());
        }
        String[] project = null;
        for (String line : Files.readAllLines(new File(data, "projects.txt").toPath())) {
            if (project == null && !line.startsWith("#") && !line.trim().isEmpty()) {
                project = line.split(",");
            }
        }
        PendahApiServer server = PendahApiServer.start(0, data);
        try {
            Application app = RuntimeEnvironment.getApplication();
            app.getSharedPreferences("pendah", Context.MODE_PRIVATE).edit()
                    .putString("serverUrl", server.getUrl()).putBoolean("is_root", true).commit();
            ShadowSettings.setCanDrawOverlays(true);
            Activity activity = Robolectric.buildActivity(
                    (Class<Activity>) Class.forName(System.getProperty("pendah.activity"))).setup().get();
            View bar = PendahManager.getFloatingBar().container;
            System.out.println("== " + app.getClass().getName() + " started the SDK; floating bar shown: " + bar.isShown());

            TestApp.press(bar, 0);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            FloatingPanel dialog = PanelManager.getInstance().topPanel();
            int[] cells = {R.id.number_1, R.id.number_2, R.id.number_3, R.id.number_4};
            for (int i = 0; i < 4; i++) {
                ((EditText) dialog.findView(cells[i])).setText(project[0].substring(i, i + 1));
            }
            TestApp.waitFor(() -> !PanelManager.getInstance().getPanels().contains(dialog));
            System.out.println("== code " + project[0] + " bound project " + PendahManager.getInstance().projectName);

            // The device draws a frame of the screen: the app's views record what they draw.
            View decor = activity.getWindow().getDecorView();
            Bitmap frame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(frame));
            FileOutputStream out = new FileOutputStream(System.getenv("PENDAH_FRAME"));
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();

            File tree = new File(app.getExternalFilesDir("pendah"), "tree.data");
            TestApp.press(bar, 0);
            TestApp.waitFor(() -> tree.exists());
            System.out.println("== tree.data\n" + PendahManager.readTreeData());

            // The device starts the service the tap asked for; it takes the screen with screencap.
            Intent service = shadowOf(app).getNextStartedService();
            System.out.println("== the tap started " + service.getComponent().getClassName());
            Robolectric.buildService(ScreenshotService.class, service).create().startCommand(0, 1);
            TestApp.waitFor(() -> PanelManager.getInstance().topPanel() instanceof PreviewPanel);
            File png = new File(app.getExternalFilesDir("pendah"), "screenshot.png");
            System.out.println("== screencap wrote " + png + " (" + png.length() + " bytes); the preview opened");
            PreviewPanel preview = (PreviewPanel) PanelManager.getInstance().topPanel();
            preview.findView(R.id.btn_confirm).performClick();
            File stored = new File(data, "uploads/" + PendahManager.getInstance().round + "/1");
            TestApp.waitFor(() -> !PanelManager.getInstance().getPanels().contains(preview));
            assertTrue(new File(stored, "image.png").exists());
            System.out.println("== the server stored " + stored);
            for (String name : new String[]{"tree.json", "device.json", "image.png"}) {
                System.out.println("-- " + name + ": " + new File(stored, name).length() + " bytes");
            }
            System.out.println(new String(Files.readAllBytes(new File(stored, "device.json").toPath()), "UTF-8"));
        } finally {
            server.stop();
        }
    }
}
