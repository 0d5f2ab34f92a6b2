/*
 * Forwards each Window.Callback method to a wrapped callback, so subclasses override only the
 * events they intercept and inherit the rest. The delegate may be null. Boolean dispatch methods
 * then report false (not handled), methods returning a View or ActionMode return null, and void
 * notifications are dropped.
 */
package com.bytedance.pendah.sdk.viewinfo.lifecycle;

import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

public class DelegatingWindowCallback implements Window.Callback {
    /**
     * Set once in the constructor and possibly null, which every method checks before forwarding.
     */
    private Window.Callback delegate;

    public DelegatingWindowCallback(Window.Callback delegate) {
        this.delegate = delegate;
    }

    /**
     * The && form calls the delegate only when present and passes its result back unchanged; a
     * Back key that a subclass did not consume arrives here.
     */
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        return this.delegate != null && this.delegate.dispatchKeyEvent(keyEvent);
    }

    public boolean dispatchKeyShortcutEvent(KeyEvent keyEvent) {
        return this.delegate != null && this.delegate.dispatchKeyShortcutEvent(keyEvent);
    }

    /**
     * Touch events that TouchInterceptWindowCallback does not deliver to a tracked view end up
     * here. With no delegate they are reported unhandled, because reaching the view hierarchy
     * depends on the delegate.
     */
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        return this.delegate != null && this.delegate.dispatchTouchEvent(motionEvent);
    }

    public boolean dispatchTrackballEvent(MotionEvent motionEvent) {
        return this.delegate != null && this.delegate.dispatchTrackballEvent(motionEvent);
    }

    public boolean dispatchGenericMotionEvent(MotionEvent motionEvent) {
        return this.delegate != null && this.delegate.dispatchGenericMotionEvent(motionEvent);
    }

    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent accessibilityEvent) {
        return this.delegate != null && this.delegate.dispatchPopulateAccessibilityEvent(accessibilityEvent);
    }

    /**
     * Without a delegate, null is returned, which under the Window.Callback contract means no
     * custom panel view.
     */
    public View onCreatePanelView(int featureId) {
        return this.delegate != null ? this.delegate.onCreatePanelView(featureId) : null;
    }

    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        return this.delegate != null && this.delegate.onCreatePanelMenu(featureId, menu);
    }

    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        return this.delegate != null && this.delegate.onPreparePanel(featureId, view, menu);
    }

    public boolean onMenuOpened(int featureId, Menu menu) {
        return this.delegate != null && this.delegate.onMenuOpened(featureId, menu);
    }

    public boolean onMenuItemSelected(int featureId, MenuItem menuItem) {
        return this.delegate != null && this.delegate.onMenuItemSelected(featureId, menuItem);
    }

    /**
     * Void notifications have no result to fake, so with no delegate they are simply skipped.
     */
    public void onWindowAttributesChanged(WindowManager.LayoutParams layoutParams) {
        if (this.delegate != null) {
            this.delegate.onWindowAttributesChanged(layoutParams);
        }

    }

    public void onContentChanged() {
        if (this.delegate != null) {
            this.delegate.onContentChanged();
        }

    }

    public void onWindowFocusChanged(boolean hasFocus) {
        if (this.delegate != null) {
            this.delegate.onWindowFocusChanged(hasFocus);
        }

    }

    public void onAttachedToWindow() {
        if (this.delegate != null) {
            this.delegate.onAttachedToWindow();
        }

    }

    public void onDetachedFromWindow() {
        if (this.delegate != null) {
            this.delegate.onDetachedFromWindow();
        }

    }

    public void onPanelClosed(int featureId, Menu menu) {
        if (this.delegate != null) {
            this.delegate.onPanelClosed(featureId, menu);
        }

    }

    public boolean onSearchRequested() {
        return this.delegate != null && this.delegate.onSearchRequested();
    }

    /**
     * Both onSearchRequested overloads are forwarded separately instead of one calling the other,
     * so the delegate receives exactly the variant and SearchEvent the window used.
     */
    public boolean onSearchRequested(SearchEvent searchEvent) {
        return this.delegate != null && this.delegate.onSearchRequested(searchEvent);
    }

    /**
     * A null ActionMode leaves starting the action mode to the window.
     */
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
        return this.delegate != null ? this.delegate.onWindowStartingActionMode(callback) : null;
    }

    /**
     * The type argument is passed through so the delegate can tell primary from floating action
     * modes.
     */
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
        return this.delegate != null ? this.delegate.onWindowStartingActionMode(callback, type) : null;
    }

    public void onActionModeStarted(ActionMode actionMode) {
        if (this.delegate != null) {
            this.delegate.onActionModeStarted(actionMode);
        }

    }

    public void onActionModeFinished(ActionMode actionMode) {
        if (this.delegate != null) {
            this.delegate.onActionModeFinished(actionMode);
        }

    }
}
