/*
 * Asks the user for screen-capture permission through MediaProjectionManager and passes the grant
 * on. With the is_shot_screen extra set, it waits 500 ms and hands the result to
 * ScreenshotManager.handleResult. Otherwise it stores the result code and intent in
 * ScreenshotService's static fields for a later capture and finishes.
 */
package com.bytedance.pendah.sdk.screenshot;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.bytedance.pendah.sdk.viewinfo.AppContextHolder;

public final class ScreenshotActivity extends Activity {

    private boolean isShotScreen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isShotScreen = getIntent().getBooleanExtra("is_shot_screen", false);
        Application application = this.getApplication();
        MediaProjectionManager manager = (MediaProjectionManager) application.getSystemService(MEDIA_PROJECTION_SERVICE);
        // Request code 22 is matched in onActivityResult; results for any other code are ignored.
        startActivityForResult(manager.createScreenCaptureIntent(), 22);
    }

    @Override
    public void finish() {
        super.finish();
        // Zero enter and exit animations, so this activity opens and closes without a visible
        // transition.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (AppContextHolder.isDebugEnabled()) {
            Log.e("Panda-Screenshot", "onActivityResult..." + "requestCode=" + requestCode + ", resultCode=" + resultCode + ", data=" + data);
        }
        if (requestCode == 22) {
            super.onActivityResult(requestCode, resultCode, data);
            // A null result intent ends with an error toast and no capture.
            if (data == null) {
                Toast.makeText(this, "截图失败：err=-1", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

            if (isShotScreen) {
                // The 500 ms delay runs on the content view's handler. This branch does not finish
                // the activity itself.
                findViewById(android.R.id.content).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ScreenshotService.resultData = data;
                        ScreenshotManager.handleResult(ScreenshotActivity.this, resultCode, data);
                    }
                }, 500);
            } else {
                ScreenshotService.resultCode = resultCode;
                ScreenshotService.resultData = data;
                finish();
            }
        }
    }
}
