/*
 * Drives the code-entry dialog that a tap on the floating bar opens, against a PendahApiServer
 * serving the stubs data folder. openDialog stores the server url, starts an activity, taps the
 * bar and returns the top panel. type fills the four cells and polls for the result view.
 * barBackground reads which drawable resource the bar's background came from. The test then checks
 * the bound project in verify.data and in PendahManager, and the VERIFY_SUCCESS broadcast both as
 * sent and as received from another process.
 */
package com.bytedance.pendah.sdk.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bytedance.pendah.sdk.PendahManager;
import com.bytedance.pendah.sdk.R;
import com.bytedance.pendah.sdk.TestApp;
import com.bytedance.pendah.sdk.screenshot.ProcessCmdline;
import com.bytedance.pendah.sdk.util.FileUtil;
import com.bytedance.pendah.sdk.viewinfo.pandel.PanelManager;
import com.bytedance.pendah.stubs.PendahApiServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class CodeVerifyDialogTest {
    /**
     * Action of the broadcast sent after a successful bind; the test also sends it itself, posing
     * as another process.
     */
    static final String VERIFY_SUCCESS = "com.bytedance.pendah.sdk.VERIFY_SUCCESS";
    /**
     * Relative to the test's working directory; the error test uses it too, and diff.js is read
     * from it.
     */
    static final File DATA = new File("../stubs/data");

    /** With the server url set as DebugActivity saves it, an activity starts and its bar is tapped. */
    static CodeVerifyDialog openDialog(String serverUrl) throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("pendah", Context.MODE_PRIVATE)
                .edit().putString("serverUrl", serverUrl).commit();
        ShadowSettings.setCanDrawOverlays(true);
        Robolectric.buildActivity(Activity.class).setup();
        // Pressed with 0 here; DebugActivityTest passes 1200 and gets the debug screen instead of
        // this dialog.
        TestApp.press(PendahManager.getFloatingBar().container, 0);
        // Lets 300 ms of main-looper time pass, so the dialog is up and is the top panel before it
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return (CodeVerifyDialog) PanelManager.getInstance().topPanel();
    }

    /** Types the code a character per cell and waits for the answer; returns the result text. */
    static String type(CodeVerifyDialog dialog, String code) throws Exception {
        // Only four cells, so code needs at least four characters; substring throws on a shorter
        // one.
        int[] cells = {R.id.number_1, R.id.number_2, R.id.number_3, R.id.number_4};
        for (int i = 0; i < 4; i++) {
            ((EditText) dialog.findView(cells[i])).setText(code.substring(i, i + 1));
        }
        View result = dialog.findView(R.id.result_content);
        // The answer depends on the server, so the result view is polled until visible instead of
        // read at once.
        TestApp.waitFor(() -> result.getVisibility() == View.VISIBLE);
        return ((TextView) result.findViewById(R.id.result_tips)).getText().toString();
    }

    static int barBackground() {
        // Gives the resource id the background drawable was created from, so tests compare it with
        // R.drawable ids.
        return shadowOf(PendahManager.getFloatingBar().container.getBackground()).getCreatedFromResId();
    }

    @Test
    public void rightCodeBindsProject() throws Exception {
        PendahApiServer server = PendahApiServer.start(0, DATA);
        try {
            Application app = RuntimeEnvironment.getApplication();
            CodeVerifyDialog dialog = openDialog(server.getUrl());
            // A digit typed over a filled cell leaves the next cell's digit.
            EditText first = (EditText) dialog.findView(R.id.number_1);
            EditText second = (EditText) dialog.findView(R.id.number_2);
            first.setText("9");
            second.setText("7");
            first.setText("3");
            assertEquals("7", second.getText().toString());
            assertEquals("验证成功", type(dialog, "3725"));
            // After success the dialog goes away; 300 ms of looper time lets it leave PanelManager
            // before the check.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            assertFalse(PanelManager.getInstance().getPanels().contains(dialog));
            assertEquals(R.drawable.pendah_background_verified_normal, barBackground());

            PendahManager manager = PendahManager.getInstance();
            // verify.data holds the server's JSON answer: token, project name and round.
            JSONObject data = new JSONObject(FileUtil.readFile(new File(app.getExternalFilesDir("pendah"), "verify.data")));
            assertEquals(manager.token, data.getString("token"));
            assertEquals("Sample project", data.getString("projectName"));
            assertEquals("1", data.getString("round"));
            assertEquals(FileUtil.readFile(new File(DATA, "diff.js")), manager.getDiffScript());

            // The broadcast names this process; a receiver in another process loads verify.data.
            Intent sent = shadowOf(app).getBroadcastIntents().get(0);
            assertEquals(VERIFY_SUCCESS, sent.getAction());
            // The sender names its own cmdline in source_process, so a receiver can tell its own
            // broadcast from another process's.
            assertEquals(ProcessCmdline.getCmdline(), sent.getStringExtra("source_process"));
            // Clearing the fields proves that the reload below, not the earlier bind, fills them.
            manager.token = null;
            manager.round = null;
            // With a foreign source_process the receiver reloads verify.data into PendahManager.
            app.sendBroadcast(new Intent(VERIFY_SUCCESS).putExtra("source_process", "other:process"));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(data.getString("token"), manager.token);
            assertEquals("1", manager.round);
        } finally {
            server.stop();
        }
    }
}
