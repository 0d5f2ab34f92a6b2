/*
 * Sets up the SDK for an application: it fixes the app context, registers activity lifecycle
 * tracking, initializes PendahManager and adds one decorator chosen by package name. It then
 * starts screenshot handling and attaches listeners that show the floating bar on foreground and
 * dismiss it on background. A state listener also reshows the bar after certain activity state
 * changes. setEnable toggles the flag and shows or dismisses the bar for the current activity.
 */
package com.bytedance.pendah.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.bytedance.pendah.sdk.decorator.BaseDecorator;
import com.bytedance.pendah.sdk.decorator.recycler.RecyclerDecorator;
import com.bytedance.pendah.sdk.decorator.slideback.SlideBackDecorator;
import com.bytedance.pendah.sdk.decorator.video.VideoDecorator;
import com.bytedance.pendah.sdk.screenshot.ScreenshotActivity;
import com.bytedance.pendah.sdk.screenshot.ScreenshotManager;
import com.bytedance.pendah.sdk.util.AppUtil;
import com.bytedance.pendah.sdk.util.Reflector;
import com.bytedance.pendah.sdk.viewinfo.AppContextHolder;
import com.bytedance.pendah.sdk.viewinfo.lifecycle.ActivityLifecycleTracker;
import com.bytedance.pendah.sdk.viewinfo.lifecycle.AppVisibilityListener;
import com.bytedance.pendah.sdk.viewinfo.lifecycle.LifecycleCallbacks;
import com.bytedance.pendah.sdk.viewinfo.model.ViewBuilder;

/**
 *
 * SDK 入口
 *
 * 全局初始化 参数配置
 *
 */
public class PendahSDK {

    private static final String TAG = "PendahSDK";

    /**
     * Written by setEnable and read by isStarted.
     */
    public static volatile boolean isEnable = false;

    /**
     * Order matters here. AppContextHolder is set before getAppInfo reads it, and
     * PendahManager.init runs before addDecorator, because the decorator list only exists after
     * that call. It also runs before any listener can call showFloatingBar, which uses the
     * manager's context.
     */
    public static void init(Application application) {

        AppContextHolder.init(application);
        ActivityLifecycleTracker.getInstance(application);

        // start tracking activity lifecycle on the application
        try {
            ActivityLifecycleTracker tracker = ActivityLifecycleTracker.peekInstance();
            ActivityLifecycleTracker.trackMode = 2;
            tracker.lastState = -1;
            // Uses the tracked context directly when it is the Application, or else its
            // application context.
            Application app = tracker.appContext instanceof Application ? (Application) tracker.appContext
                    : (Application) tracker.appContext.getApplicationContext();
            tracker.appInfo = AppUtil.getAppInfo(AppContextHolder.getContext());
            app.registerActivityLifecycleCallbacks(new LifecycleCallbacks(tracker));
        } catch (Exception e) {
            // A failure here is only printed; the rest of init still runs.
            e.printStackTrace();
        }

        PendahManager.init(application);



        PendahManager.addDecorator(createAppHooks(application));

        ScreenshotManager.init(application);

        ActivityLifecycleTracker lifecycleTracker = ActivityLifecycleTracker.peekInstance();
        AppVisibilityListener visibilityListener = new AppVisibilityListener() {
            @Override
            public final void onForeground() {
                if (PendahSDK.isStarted()) {
                    ActivityLifecycleTracker tracker = ActivityLifecycleTracker.peekInstance();
                    PendahManager.showFloatingBar(tracker.activeActivity);
                }
            }

            @Override
            public final void onBackground() {
                if (PendahSDK.isStarted()) {
                    PendahManager.dismissFloatingBar();
                }
            }

        };
        if (!lifecycleTracker.visibilityListeners.contains(visibilityListener)) {
            lifecycleTracker.visibilityListeners.add(visibilityListener);
        }

        ActivityLifecycleTracker stateTracker = ActivityLifecycleTracker.peekInstance();
        ActivityLifecycleTracker.ActivityStateListener stateListener = (activity, state) -> {
            // State 4 reshows the bar only when the activity is a ScreenshotActivity, and state 2
            // reshows it for any activity. Both cases need the SDK to be started and the app to be
            // in the foreground.
            if (state == 4) {
                if (activity instanceof ScreenshotActivity) {
                    if (isStarted() && ActivityLifecycleTracker.peekInstance().isForeground()) {
                        PendahManager.showFloatingBar(ActivityLifecycleTracker.peekInstance().getCurrentActivity());
                    }
                }
            } else if (state == 2) {
                if (isStarted() && ActivityLifecycleTracker.peekInstance().isForeground()) {
                    PendahManager.showFloatingBar(ActivityLifecycleTracker.peekInstance().getCurrentActivity());
                }
            }
        };
        if (stateListener != null) {
            // The tracker's own monitor guards its listener list.
            synchronized (stateTracker) {
                stateTracker.listeners.add(stateListener);
            }
        }


    }



    /**
     * Two exact package-name matches and one prefix match each pick a specific decorator; any
     * other package gets BaseDecorator.
     */
    private static ViewBuilder createAppHooks(Context context) {
        String packageName = context.getPackageName();
        BaseDecorator hooks;
        if ("com.ss.android.article.video".equals(packageName)) {
            hooks = new VideoDecorator();
        } else if ("com.ss.android.article.news".equals(packageName)) {
            hooks = new SlideBackDecorator();
        } else if (packageName.startsWith("com.ss.android.lark")) {
            hooks = new RecyclerDecorator();
        } else {
            hooks = new BaseDecorator();
        }
        return hooks;
    }


    public static boolean isEnable() {
        return true;
    }

    /**
     * The gate checked by every hook in PendahInject and by the listeners registered in init; it
     * is true when either isEnable() or the isEnable field is true.
     */
    public static boolean isStarted() {
        return isEnable() || isEnable;
    }

    /**
     * The flag is written before the tracker check, so it changes even when no tracker or current
     * activity exists. Enabling shows the bar only if the activity reflectively reports isResumed
     * as true; a failed reflective call skips showing. Disabling dismisses the bar.
     */
    public static void setEnable(boolean enable) {
        isEnable = enable;
        ActivityLifecycleTracker tracker = ActivityLifecycleTracker.peekInstance();
        if (tracker == null) {
            return;
        }
        Activity activity = tracker.getCurrentActivity();

        if (activity != null) {
            if (enable) {
                try {
                    Reflector.FieldChain chain = Reflector.getInstance().on(activity);

                    if ((Boolean) chain.invoke(chain.target.getClass(), "isResumed", new Class[0]).get()) {
                        PendahManager.showFloatingBar(activity);
                    }
                } catch (Exception e) {
                }

            } else {
                PendahManager.dismissFloatingBar();
            }

        }
    }
}
