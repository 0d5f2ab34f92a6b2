package com.bytedance.pendah.sdk.screenshot;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

/**
 * Joins the capture steps: the consent from ScreenshotActivity starts ScreenshotService, whose
 * result goes out as ScreenshotNotifier's broadcasts.
 */
public final class ScreenshotManager {

    public static void init(Application application) {
        ScreenshotNotifier.registerReceiver(application);
        RootChecker.preloadRootState(application);
    }

    /**
     * Keeps the consent for later captures and starts one now.
     */
    public static void handleResult(Activity activity, int resultCode, Intent data) {
        ScreenshotService.resultCode = resultCode;
        ScreenshotService.resultData = data;
        ScreenshotNotifier.startScreenshotService(activity, resultCode, data);
    }

    public static void onSuccess(String path) {
        ScreenshotNotifier.sendSuccess(path);
    }

    public static void onFailure(String message) {
        ScreenshotNotifier.sendFailure(message);
    }
}
