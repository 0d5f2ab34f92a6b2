/*
 * Shows a panel as wide as the screen that slides in when shown and slides out when dismissed.
 * createView wraps the subclass's createContent result in a FullScreenFrameLayout whose background
 * comes from createBackground. It supplies an empty view for null content and a white background
 * when the content has none. showAnimator and hideAnimator are set only while their slide is
 * pending or running, which lets a dismiss made during the show wait for the show to finish. The
 * owning FloatingBar is held weakly.
 */
package com.bytedance.pendah.sdk.ui;

import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.bytedance.pendah.sdk.util.ActivityUtils;
import com.bytedance.pendah.sdk.util.DensityUtil;
import com.bytedance.pendah.sdk.viewinfo.AppContextHolder;
import com.bytedance.pendah.sdk.viewinfo.pandel.FloatingPanel;
import com.bytedance.pendah.sdk.viewinfo.pandel.FullScreenFrameLayout;
import com.bytedance.pendah.sdk.viewinfo.pandel.PanelType;
import com.bytedance.pendah.sdk.viewinfo.pandel.SlideAnimation;

import java.lang.ref.WeakReference;

public class PopupPanel extends FloatingPanel {
    /**
     * A weak reference, so getOwner returns null once the bar has been collected.
     */
    protected WeakReference<FloatingBar> owner;
    /**
     * When false, onShown plays no slide, and dismiss closes the panel at once.
     */
    protected boolean animated = true;

    private View contentView;
    private int margin;
    private int panelWidth;
    protected FullScreenFrameLayout rootLayout;
    /**
     * showAnimator and hideAnimator are non-null only while their slide is pending or running;
     * each onFinished clears its own field.
     */
    SlideAnimation showAnimator;
    SlideAnimation hideAnimator;

    public PopupPanel(FloatingBar owner) {
        this.owner = new WeakReference<>(owner);
        // panelWidth is the screen width at construction. It serves as both the window width and
        // the slide distance.
        this.panelWidth = DensityUtil.getScreenWidth(context);
        this.margin = DensityUtil.dp2px(context, 30F);
    }

    @Override
    public final View createView() {
        this.rootLayout = new FullScreenFrameLayout(context);
        this.rootLayout.setListener(new FullScreenFrameLayout.BackListener() {
            @Override
            public final boolean onBack() {
                // interceptBack is final and returns false here, so a back press from the root
                // layout always dismisses; returning true consumes it.
                if (!interceptBack()) {
                    dismiss();
                }
                return true;
            }
        });
        Drawable background = createBackground();
        this.rootLayout.setBackgroundDrawable(background);
        ViewGroup root = this.rootLayout;
        View contentView = createContent(root);
        // The default createContent returns null, and this yields an empty view.
        if (contentView == null) {
            contentView = new View(root.getContext());
        }
        // White is applied only when the content has no background of its own.
        if (contentView.getBackground() == null) {
            contentView.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        }
        this.contentView = contentView;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        params.topMargin = 0;
        root.addView(contentView, params);
        return this.rootLayout;
    }

    protected Drawable createBackground() {
        return new ColorDrawable(Color.TRANSPARENT);
    }

    protected View createContent(ViewGroup parent) {
        return null;
    }

    @Override
    public final void onViewCreated(View view) {
        super.onViewCreated(view);
        // The root takes focus so its key listener gets the back key. Only ACTION_UP dismisses,
        // and every other key event is passed on by returning false.
        view.requestFocus();
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_BACK == event.getKeyCode() && event.getAction() == KeyEvent.ACTION_UP) {
                    dismiss();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public final boolean interceptBack() {
        return false;
    }

    protected WindowManager.LayoutParams createWindowParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.width = this.panelWidth;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        params.format = PixelFormat.RGBA_8888;
        // An application window as wide as panelWidth and full height. Clearing these flags leaves
        // the window focusable and touchable, which the back-key handling depends on.
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        params.flags = params.flags & ~(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_SPLIT_TOUCH);
        return params;
    }

    @Override
    public ViewGroup.LayoutParams createLayoutParams() {
        // Window params come from createWindowParams, which subclasses may override.
        return createWindowParams();
    }

    @Override
    public void dismiss() {
        // If the show animation is still running, the hide animation is only created here. The
        // show animator's onFinished starts it. When the hide finishes, the view is hidden,
        // super.dismiss runs and hideAnimator is reset. A dismiss while the hide is pending or
        // running leaves it to that hide.
        if (this.animated && this.hideAnimator == null) {
            // The hide slide runs from offset 0 to panelWidth, the reverse of the show.
            this.hideAnimator = new SlideAnimation(this, 0.0F, this.panelWidth) {
                @Override
                public final void onFinished() {
                    container.setVisibility(View.GONE);
                    PopupPanel.super.dismiss();
                    PopupPanel.this.hideAnimator = null;
                }
            };
            // wait for a running show animation to finish before hiding
            if (this.showAnimator == null) {
                hideAnimator.start();
            }
        } else if (!this.animated) {
            // A panel with animation turned off closes immediately.
            super.dismiss();
        }
    }

    protected final FloatingBar getOwner() {
        return this.owner.get();
    }

    @Override
    public void onShown() {
        // A repeat call while the show slide is running starts nothing new.
        if (this.animated && this.showAnimator == null) {
            // The show slide runs from panelWidth to 0. On finishing, it clears showAnimator and
            // starts any hide that dismiss queued meanwhile.
            this.showAnimator = new SlideAnimation(this, this.panelWidth, 0.0F) {
                @Override
                public final void onFinished() {
                    PopupPanel.this.showAnimator = null;
                    if (PopupPanel.this.hideAnimator != null) {
                        PopupPanel.this.hideAnimator.start();
                    }
                }
            };
            this.showAnimator.start();
        }
    }

    @Override
    public final int getPanelType() {
        // The same permission test as FloatingBar: TYPE_DIALOG with overlay permission, TYPE_POPUP
        // without it.
        boolean hasPermission = ActivityUtils.hasOverlayPermission(AppContextHolder.getContext());
        return hasPermission ? PanelType.TYPE_DIALOG : PanelType.TYPE_POPUP;
    }
}
