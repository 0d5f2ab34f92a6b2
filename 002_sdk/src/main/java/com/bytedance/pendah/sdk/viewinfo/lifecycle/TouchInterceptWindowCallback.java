/*
 * Window callback that redirects touch gestures to views listed in trackedViews and otherwise
 * behaves like BackKeyWindowCallback. On ACTION_DOWN it hit-tests the tracked views in list order
 * against their rectangles in the window. TouchTarget keeps the hit view and its window offset,
 * and each event of the gesture is shifted into that view's coordinates and dispatched to it. When
 * there is no target, or the target returns false, the event continues to the wrapped callback in
 * window coordinates.
 */
package com.bytedance.pendah.sdk.viewinfo.lifecycle;

import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

public final class TouchInterceptWindowCallback extends BackKeyWindowCallback {
    private TouchTarget touchTarget;
    /**
     * Views are held weakly through TrackedView, and a collected view is skipped by the hit test.
     */
    private LinkedList<TrackedView> trackedViews;

    public TouchInterceptWindowCallback(Window.Callback delegate) {
        super(delegate);
        this.touchTarget = new TouchTarget();
        this.trackedViews = new LinkedList<>();
    }

    public final boolean dispatchTouchEvent(MotionEvent motionEvent) {
        // The target is chosen only on ACTION_DOWN and kept for the rest of the gesture; a down
        // that hits no tracked view clears it.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            float x = motionEvent.getX();
            float y = motionEvent.getY();
            this.touchTarget.targetView = null;
            // On touch down, pick the first tracked view under the pointer as the target
            for (TrackedView trackedView : this.trackedViews) {
                View view = trackedView.getView();
                if (view != null) {
                    boolean isWithinBounds = false;
                    view.getLocationInWindow(this.touchTarget.windowLocation);
                    // All four edges are exclusive. Example: a view at (100,200) sized 50x40 takes
                    // x strictly between 100 and 150 and y strictly between 200 and 240, so a
                    // touch at x=100 misses it.
                    if (x > this.touchTarget.windowLocation[0] && x < this.touchTarget.windowLocation[0] + view.getWidth() && y > this.touchTarget.windowLocation[1] && y < this.touchTarget.windowLocation[1] + view.getHeight()) {
                        this.touchTarget.targetView = view;
                        isWithinBounds = true;
                    }
                    // The down goes to the target once, at the return below.
                    if (isWithinBounds) {
                        break;
                    }
                }
            }
        }
        // If the target does not handle the event, the wrapped callback receives the same event as
        // well, with its coordinates already restored.
        return this.touchTarget.dispatchToView(motionEvent) || super.dispatchTouchEvent(motionEvent);
    }

    /**
     * Whenever targetView is set, windowLocation holds that view's location, because the hit loop
     * writes it and breaks right after a hit.
     */
    static final class TouchTarget {
        int[] windowLocation;
        View targetView;

        public final boolean dispatchToView(MotionEvent motionEvent) {
            if (this.targetView == null) {
                return false;
            }
            // offsetLocation changes the shared event, so it is shifted into view coordinates and
            // then back. Example: with the view at (100,200), a touch at (120,230) reaches the
            // view as (20,30). The offset saved at ACTION_DOWN is reused for the whole gesture.
            motionEvent.offsetLocation(-this.windowLocation[0], -this.windowLocation[1]);
            boolean handled = this.targetView.dispatchTouchEvent(motionEvent);
            motionEvent.offsetLocation(this.windowLocation[0], this.windowLocation[1]);
            return handled;
        }

        TouchTarget() {
            // Also used as the output array of getLocationInWindow during the hit test.
            this.windowLocation = new int[]{0, 0};
        }
    }

    final static class TrackedView {
        WeakReference<View> viewRef;

        /**
         * Null once the view has been collected.
         */
        final View getView() {
            return this.viewRef.get();
        }

        /**
         * Compares by identity of the referenced view, so two TrackedView objects whose views were
         * both collected compare equal, since both getView calls return null.
         */
        public final boolean equals(Object obj) {
            if (obj == this) {
                return true;
            } else if (obj instanceof View) {
                return obj == this.getView();
            } else {
                return obj instanceof TrackedView && this.getView() == ((TrackedView) obj).getView();
            }
        }
    }
}
