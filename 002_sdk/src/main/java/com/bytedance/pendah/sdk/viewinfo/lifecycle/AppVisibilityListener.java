/*
 * Called as the count of started activities leaves or returns to zero.
 */
package com.bytedance.pendah.sdk.viewinfo.lifecycle;

/**
 * App Foreground/Background Listener
 */
public interface AppVisibilityListener {
    void onForeground();

    void onBackground();
}
