/*
 * Slides a panel's child views by a translation over 300 ms. The constructor snapshots the
 * container's children and their visibility, then hides them all. start restores each saved
 * visibility and binds this animation to every child before starting. The first onAnimationStart
 * drops the child list. applyTransformation moves linearly from (fromX, fromY) toward (toX, toY),
 * and onFinished is the subclass hook run at the end.
 */
package com.bytedance.pendah.sdk.viewinfo.pandel;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class SlideAnimation extends Animation {
    private float fromX;
    private float toX;
    private float fromY;
    private float toY;
    private View[] views;
    private int gravity;
    private View root;
    private FloatingPanel panel;
    private int[] visibilities;
    private long startTime = 0;
    /**
     * startTime stays 0 until start runs, and elapsed stays -1 until getStartOffset first measures
     * it.
     */
    private long elapsed = -1;

    public SlideAnimation(FloatingPanel panel, float fromX, float toX) {
        this.fromX = fromX;
        this.toX = toX;
        this.fromY = 0;
        this.toY = 0;
        this.panel = panel;
        this.root = panel.container;
        this.views = collectChildren(panel.container);
        hideViews();
        setDuration(300);
        setAnimationListener(new Animation.AnimationListener() {
            @Override
            public final void onAnimationStart(Animation animation) {
                if (gravity != Gravity.NO_GRAVITY) {
                    if (gravity == Gravity.BOTTOM) {
                        fromY = root.getHeight();
                    } else {
                        SlideAnimation.this.fromX = root.getWidth();
                    }
                }
                // Clearing views means a later start no longer touches the children.
                views = null;
            }

            @Override
            public final void onAnimationEnd(Animation animation) {
                onFinished();
                // Drops the panel, so the finished animation no longer references it.
                SlideAnimation.this.panel = null;
            }

            @Override
            public final void onAnimationRepeat(Animation animation) {

            }
        });
    }

    private void hideViews() {
        if (views != null) {
            for (View v : views) {
                if (v != null) {
                    v.setVisibility(View.GONE);
                }
            }
        }
    }

    private View[] collectChildren(ViewGroup root) {
        View[] subViews;
        if (root != null) {
            int len = root.getChildCount();
            visibilities = new int[len];
            subViews = new View[len];
            for (int i = 0; i < len; i++) {
                subViews[i] = root.getChildAt(i);
                visibilities[i] = subViews[i].getVisibility();
            }
        } else {
            // With no container, the array holds a single null and visibilities stays unset; both
            // loops skip null entries, so visibilities is never read.
            subViews = new View[]{root};
        }
        return subViews;
    }

    @Override
    public long getStartOffset() {
        if (startTime != 0) {
            long end;
            // The offset is measured once and then frozen: started at 1000 ms and first asked at
            // 1040 ms, it returns 40 on that call and on every later one.
            if (elapsed < 0) {
                end = System.currentTimeMillis() - startTime;
                elapsed = end;
            } else {
                end = elapsed;
            }
            return end;
        }
        return 0;
    }

    @Override
    public void start() {
        startTime = System.currentTimeMillis();
        if (views != null) {
            for (int i = 0; i < views.length; i++) {
                View v = views[i];
                if (v != null) {
                    // Each child gets back the visibility it had before hideViews.
                    v.setVisibility(visibilities[i]);
                    v.setAnimation(this);
                    v.invalidate();
                }
            }
        }
        super.start();
    }

    protected void applyTransformation(float interpolatedTime, Transformation t) {
        float dx = fromX;
        float dy = fromY;
        if (fromX != toX) {
            // Linear step: fromX -400 and toX 0 at interpolatedTime 0.25 give -300.
            dx = fromX + ((toX - fromX) * interpolatedTime);
        }

        if (fromY != toY) {
            dy = fromY + ((toY - fromY) * interpolatedTime);
        }
        t.getMatrix().setTranslate(dx, dy);
    }

    protected void onFinished() {
    }
}
