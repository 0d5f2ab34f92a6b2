/*
 * Works out once per process whether the device looks rooted. The answer is cached in static
 * fields and in the "pendah" shared preferences under "is_root", so later calls and later launches
 * skip detection. isRooted runs the check on the caller's thread when nothing is cached yet.
 * preloadRootState schedules the same caching on a background thread two seconds later. Detection
 * combines build tags, a superuser package file and a list of su binary paths, and an emulator
 * guess turns off the tag and su checks.
 */
package com.bytedance.pendah.sdk.screenshot;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import com.bytedance.pendah.sdk.thread.BackgroundThread;

import java.io.File;

public final class RootChecker {
    /**
     * Read by isRooted only after rootChecked is true; both fields are volatile so writes made by
     * the background preload are seen by callers on other threads.
     */
    private static volatile boolean rooted;
    private static volatile boolean rootChecked = false;

    public static boolean isRooted(Context context) {
        if (rootChecked) {
            return rooted;
        }

        cacheRootState(context);
        return rooted;
    }

    private static boolean detectRoot(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null ANDROID_ID is also treated as an emulator, which turns off the test-keys and
        // su-path checks below.
        boolean isEmulator = "sdk".equals(Build.PRODUCT) || "google_sdk".equals(Build.PRODUCT) || androidId == null;
        String tags = Build.TAGS;
        if (!isEmulator && tags != null && tags.contains("test-keys")) {
            return true;
        }
        // Unlike the other two checks, this one also runs on emulators.
        if (new File("/system/app/Superuser.apk").exists()) {
            return true;
        }
        if (!isEmulator && hasSuBinary()) {
            return true;
        }
        return false;
    }

    private static boolean hasSuBinary() {
        String[] paths = {"/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su",
                "/data/local/bin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su"};
        for (String path : paths) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    private static void cacheRootState(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("pendah", Context.MODE_PRIVATE);
        // A stored answer beats fresh detection, so once written the result holds across restarts
        // until the preferences are cleared.
        if (preferences.contains("is_root")) {
            rooted = preferences.getBoolean("is_root", false);
        } else {
            rooted = detectRoot(context);
            context.getSharedPreferences("pendah", Context.MODE_PRIVATE).edit().putBoolean("is_root", rooted).commit();
        }

        // Written after rooted, so a thread that sees rootChecked true also sees the final rooted
        // value.
        rootChecked = true;
    }

    /**
     * The task does not recheck rootChecked when it runs; if isRooted cached the state first, the
     * task simply reads back the stored preference.
     */
    public static void preloadRootState(final Context context) {
        if (rootChecked) {
            return;
        }

        // 延迟2秒后在后台检测
        BackgroundThread.SingletonHolder.INSTANCE.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Any exception leaves rootChecked false, so the next isRooted call detects again
                // on its own thread.
                try {
                    cacheRootState(context);
                } catch (Exception e) {}
            }
        }, 2000L);
    }
}
