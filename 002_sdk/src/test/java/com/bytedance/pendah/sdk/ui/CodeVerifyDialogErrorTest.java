/*
 * Checks that a failed code check binds nothing, in two ways on one dialog. First the running
 * PendahApiServer answers a wrong code. Then the server is stopped, so nothing answers at its url.
 * Each failure must show its own result text and leave PendahManager, the disk and the bar
 * unverified.
 */
package com.bytedance.pendah.sdk.ui;

import android.widget.EditText;

import com.bytedance.pendah.sdk.PendahManager;
import com.bytedance.pendah.sdk.R;
import com.bytedance.pendah.sdk.TestApp;
import com.bytedance.pendah.stubs.PendahApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class CodeVerifyDialogErrorTest {

    /**
     * Shared after each failure: the first cell is emptied again, there is no verify data in
     * PendahManager or on disk, and the bar's background comes from the unverified drawable.
     */
    private static void nothingBound(CodeVerifyDialog dialog) {
        assertEquals("", ((EditText) dialog.findView(R.id.number_1)).getText().toString());
        assertFalse(PendahManager.getInstance().hasVerifyData());
        assertFalse(new File(RuntimeEnvironment.getApplication().getExternalFilesDir("pendah"), "verify.data").exists());
        assertEquals(R.drawable.pendah_background_no_verified, CodeVerifyDialogTest.barBackground());
    }

    @Test
    public void wrongCodeThenRefusedServerBindNothing() throws Exception {
        PendahApiServer server = PendahApiServer.start(0, CodeVerifyDialogTest.DATA);
        CodeVerifyDialog dialog;
        try {
            dialog = CodeVerifyDialogTest.openDialog(server.getUrl());
            assertEquals("验证码错误，请重新输入", CodeVerifyDialogTest.type(dialog, "0000"));
            nothingBound(dialog);
        } finally {
            server.stop();
        }
        // The same dialog again, now with nothing listening at the url: no connection, not a wrong code.
        assertEquals("验证失败，请连接内网或 Seal", CodeVerifyDialogTest.type(dialog, "3725"));
        nothingBound(dialog);
    }
}
