package com.bytedance.pendah.sdk.util;

import android.text.TextUtils;

public final class PlatformUtils {

    /**
     * A view type is restricted when no script exists to describe it: the type carries the web
     * script that WebViewInfo injects, so without one a WebView is dumped as a plain view.
     */
    public static boolean isRestrictedType(String type) {
        return TextUtils.isEmpty(type);
    }
}
