/*
 * Returns the ApplicationInfo of the package that the given context belongs to.
 */
package com.bytedance.pendah.sdk.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public final class AppUtil {

    public static ApplicationInfo getAppInfo(Context context) {
        return context.getApplicationInfo();
    }
}
