/*
 * Process-wide activity state: the LifecycleCallbacks built on this instance update its counters,
 * timestamps and current-activity fields on each lifecycle event, then notify the listener lists
 * kept here. getInstance creates the single instance on its first call and stores an
 * application-level context. Later calls ignore their argument. isForeground and
 * getCurrentActivity read values that only those callbacks write.
 */
package com.bytedance.pendah.sdk.viewinfo.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ActivityLifecycleTracker {
    public static int sdkVersion = 1;
    public static int trackMode;
    public int lastState;
    public ApplicationInfo appInfo;
    /**
     * Guarded by this object's monitor: LifecycleCallbacks copies the list inside
     * synchronized(tracker) before notifying, so additions must take the same lock.
     */
    public final LinkedList<ActivityStateListener> listeners;
    /**
     * Keyed by System.identityHashCode of an activity; an entry means its window callback was
     * already examined on resume.
     */
    final HashMap<Integer, Boolean> wrappedWindows;
    public Context appContext;
    public boolean lensEnabled;
    public int sessionCount;
    public Activity activeActivity;
    public CopyOnWriteArrayList<AppVisibilityListener> visibilityListeners;
    int activityCount;
    private final String tag;
    private static ActivityLifecycleTracker instance;
    WeakReference<Activity> currentActivityRef;
    private Handler mainHandler;
    boolean resetPending;
    /**
     * Slot 0 holds the wall time of the first onActivityCreated and slot 1 the first
     * onActivityResumed; 0 means not recorded yet.
     */
    final long[] startTimes;
    /**
     * Activities started minus activities stopped; above 0 means foreground.
     */
    int startedCount;

    public static ActivityLifecycleTracker getInstance(Context context) {
        if (instance == null) {
            instance = new ActivityLifecycleTracker(context);
        }
        return instance;
    }

    private ActivityLifecycleTracker(Context context) {
        this.tag = "Lens_life_circle";
        this.listeners = new LinkedList<>();
        this.wrappedWindows = new HashMap<>();
        this.startTimes = new long[]{0L, 0L};
        this.activityCount = 0;
        this.startedCount = 0;
        this.activeActivity = null;
        this.visibilityListeners = new CopyOnWriteArrayList<>();
        // An Application already is the app context, and any other context is swapped for
        // getApplicationContext.
        if (context instanceof Application) {
            this.appContext = context;
        } else {
            this.appContext = context.getApplicationContext();
        }

        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Null before any activity was created, started or resumed, or once the referent has been
     * collected.
     */
    public final Activity getCurrentActivity() {
        return this.currentActivityRef != null ? this.currentActivityRef.get() : null;
    }

    public static ActivityLifecycleTracker peekInstance() {
        return instance;
    }

    /**
     * Example: A starts (1), B starts (2), A stops (1), so this stays true.
     */
    public final boolean isForeground() {
        return this.startedCount > 0;
    }

    /**
     * LifecycleCallbacks passes 0 created, 1 started, 2 resumed, 3 paused, 4 stopped, 5 destroyed.
     */
    public interface ActivityStateListener {
        void onStateChange(Activity activity, int state);
    }
}
