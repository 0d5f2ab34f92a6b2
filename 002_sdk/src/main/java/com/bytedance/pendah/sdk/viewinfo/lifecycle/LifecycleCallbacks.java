/*
 * Turns Android activity lifecycle callbacks into updates of the shared ActivityLifecycleTracker
 * plus listener notifications. Each callback first changes tracker state (activity count, start
 * times, current and active activity, started count). It then copies the listener list under the
 * tracker's lock and calls onStateChange with a code from 0 for created through 5 for destroyed.
 * When the started count moves between 0 and 1, AppVisibilityListener foreground or background
 * callbacks also fire. On resume, the window callback of an activity with lens enabled is wrapped
 * in a TouchInterceptWindowCallback, once per activity.
 */
package com.bytedance.pendah.sdk.viewinfo.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.bytedance.pendah.sdk.util.ActivityUtils;
import com.bytedance.pendah.sdk.viewinfo.AppContextHolder;
import com.bytedance.pendah.sdk.viewinfo.lifecycle.ActivityLifecycleTracker.ActivityStateListener;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;

public final class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    final ActivityLifecycleTracker tracker;

    public LifecycleCallbacks(ActivityLifecycleTracker tracker) {
        this.tracker = tracker;
    }

    public final void onActivityCreated(Activity activity, Bundle bundle) {
        // Written only once, so later creations keep the first creation time.
        if (this.tracker.startTimes[0] == 0L) {
            this.tracker.startTimes[0] = System.currentTimeMillis();
        }

        ++this.tracker.activityCount;
        // Replaced on create, start and resume, so getCurrentActivity follows the latest of these
        // events. The weak reference does not keep the activity alive.
        this.tracker.currentActivityRef = new WeakReference<>(activity);
        // Listeners run from a copy outside the lock, so one that adds or removes listeners does
        // not disturb this loop.
        LinkedList<ActivityStateListener> listeners = new LinkedList<>();
        synchronized (this.tracker) {
            listeners.addAll(this.tracker.listeners);
        }

        Iterator<ActivityStateListener> iterator = listeners.iterator();

        // The inner do/while skips null entries; the method returns once the copy is exhausted.
        while (true) {
            ActivityStateListener listener;
            do {
                if (!iterator.hasNext()) {
                    return;
                }
                listener = iterator.next();
            } while (listener == null);

            listener.onStateChange(activity, 0);
        }
    }

    public final void onActivityStarted(Activity activity) {
        this.tracker.activeActivity = activity;
        this.tracker.currentActivityRef = new WeakReference<>(activity);
        // The post-increment tests the old value, so only the 0→1 step fires onForeground.
        // Example: coming back from background, the count goes 0→1 and fires it; a second activity
        // starting on top sees 1 and fires nothing.
        if (this.tracker.startedCount++ == 0) {
            for (AppVisibilityListener listener : tracker.visibilityListeners) {
                listener.onForeground();
            }
        }
        if (AppContextHolder.isDebugEnabled()) {
            Log.e("Pendah", "onActivityStarted:" + activity + " " + tracker.startedCount);
        }
        LinkedList<ActivityStateListener> listeners = new LinkedList<>();
        synchronized (this.tracker) {
            listeners.addAll(this.tracker.listeners);
        }

        Iterator<ActivityStateListener> iterator = listeners.iterator();

        while (true) {
            ActivityStateListener listener;
            do {
                if (!iterator.hasNext()) {
                    return;
                }

                listener = iterator.next();
            } while (listener == null);

            listener.onStateChange(activity, 1);
        }
    }

    public final void onActivityResumed(Activity activity) {
        this.tracker.activeActivity = activity;
        // Slot 1 keeps the time of the first resume only.
        if (this.tracker.startTimes[1] == 0L) {
            this.tracker.startTimes[1] = System.currentTimeMillis();
        }

        // Any resume clears a pending reset.
        if (this.tracker.resetPending) {
            this.tracker.resetPending = false;
        }

        // tracker.lensEnabled follows whichever activity resumed most recently.
        boolean lensEnabled = ActivityUtils.isLensEnabled(activity);
        if (lensEnabled != tracker.lensEnabled) {
            tracker.lensEnabled = lensEnabled;
        }

        this.tracker.currentActivityRef = new WeakReference<>(activity);
        if (ActivityUtils.isLensEnabled(activity)) {
            // The activity is marked before the type check, so a window whose callback already is
            // a BackKeyWindowCallback (TouchInterceptWindowCallback included) is left as is and
            // never rechecked. An activity without a window gets no mark and is tried again on its
            // next resume.
            int identityHashCode = System.identityHashCode(activity);
            if (this.tracker.wrappedWindows.get(identityHashCode) == null) {
                Window window = activity.getWindow();
                if (window != null) {
                    Window.Callback callback = window.getCallback();
                    this.tracker.wrappedWindows.put(identityHashCode, Boolean.TRUE);
                    if (!(callback instanceof BackKeyWindowCallback)) {
                        // The existing callback is wrapped rather than replaced, so events that
                        // are not intercepted still reach it.
                        TouchInterceptWindowCallback proxy = new TouchInterceptWindowCallback(callback);
                        window.setCallback(proxy);
                    }
                }
            }
        }
        LinkedList<ActivityStateListener> listeners = new LinkedList<>();
        synchronized (this.tracker) {
            listeners.addAll(this.tracker.listeners);
        }

        Iterator<ActivityStateListener> iterator = listeners.iterator();

        while (true) {
            ActivityStateListener listener;
            do {
                if (!iterator.hasNext()) {
                    return;
                }

                listener = iterator.next();
            } while (listener == null);

            listener.onStateChange(activity, 2);
        }
    }

    /**
     * Pausing changes no tracker state; listeners only get code 3.
     */
    public final void onActivityPaused(Activity activity) {
        LinkedList<ActivityStateListener> listeners = new LinkedList<>();
        synchronized (this.tracker) {
            listeners.addAll(this.tracker.listeners);
        }

        Iterator<ActivityStateListener> iterator = listeners.iterator();

        while (true) {
            ActivityStateListener listener;
            do {
                if (!iterator.hasNext()) {
                    return;
                }

                listener = iterator.next();
            } while (listener == null);

            listener.onStateChange(activity, 3);
        }
    }

    public final void onActivityStopped(Activity activity) {

        // The pre-decrement fires onBackground only when the last started activity stops. Example:
        // two started activities stop in turn, 2→1 fires nothing and 1→0 fires it.
        if (--this.tracker.startedCount == 0) {
            for (AppVisibilityListener listener : tracker.visibilityListeners) {
                listener.onBackground();
            }
        }
        if (AppContextHolder.isDebugEnabled()) {
            Log.e("Pendah", "onActivityStopped:" + activity + " " + tracker.startedCount);
        }
        // Cleared only if the stopping activity is still the active one. In an A→B switch, B
        // starts before A stops, so B stays active. currentActivityRef is not touched here.
        if (this.tracker.activeActivity == activity) {
            this.tracker.activeActivity = null;
        }

        LinkedList<ActivityStateListener> listeners = new LinkedList<>();
        synchronized (this.tracker) {
            listeners.addAll(this.tracker.listeners);
        }

        Iterator<ActivityStateListener> iterator = listeners.iterator();

        while (true) {
            ActivityStateListener listener;
            do {
                if (!iterator.hasNext()) {
                    return;
                }

                listener = iterator.next();
            } while (listener == null);

            listener.onStateChange(activity, 4);
        }
    }

    /**
     * Saving state neither changes the tracker nor notifies listeners.
     */
    public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    /**
     * activityCount drops only after every listener got code 5, so listeners still see a count
     * that includes this activity.
     */
    public final void onActivityDestroyed(Activity activity) {
        LinkedList<ActivityStateListener> listeners = new LinkedList<>();
        synchronized (this.tracker) {
            listeners.addAll(this.tracker.listeners);
        }

        Iterator<ActivityStateListener> iterator = listeners.iterator();

        while (true) {
            ActivityStateListener listener;
            do {
                if (!iterator.hasNext()) {
                    --this.tracker.activityCount;
                    return;
                }

                listener = iterator.next();
            } while (listener == null);

            listener.onStateChange(activity, 5);
        }
    }
}
