package com.bytedance.pendah.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.bytedance.pendah.sdk.PendahSDK;

public final class ActivityUtils {

    /**
     * Whether the SDK may add its own windows over other apps' (TYPE_APPLICATION_OVERLAY).
     */
    public static boolean hasOverlayPermission(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    /**
     * Whether the SDK takes part in the activity's window (its Back key and touches).
     */
    public static boolean isLensEnabled(Activity activity) {
        return PendahSDK.isStarted();
    }
}
