package com.bytedance.pendah.sdk.viewinfo;

import android.app.Application;
import android.content.Context;
import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Holds the Application, the debug flag that DebugActivity sets, and the infos that an app
 * attaches to its views for the view-tree dump.
 */
public final class AppContextHolder {

    private static Application application;

    private static volatile boolean debugEnabled = false;

    private static final Map<View, Object> attachedInfos = new WeakHashMap<>();

    public static void init(Application app) {
        application = app;
    }

    public static Context getContext() {
        return application;
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    /**
     * Attaches a model.TextInfo or a viewinfo.ViewInfo that the dump writes for the view instead of
     * what it reads from the view itself; null removes it.
     */
    public static void attachInfo(View view, Object info) {
        synchronized (attachedInfos) {
            attachedInfos.put(view, info);
        }
    }

    public static Object getAttachedInfo(View view) {
        synchronized (attachedInfos) {
            return attachedInfos.get(view);
        }
    }
}
