/*
 * Base for panels whose view is attached and detached through a drag handler and tracked in the
 * shared PanelManager. show runs in this order: it creates a fresh handler, builds the view with
 * createView, passes it to onViewCreated, attaches it with the subclass's layout params, registers
 * it under getPanelType, then calls onShown. dismiss detaches the view and releases the
 * registration. The shown flag guards both calls, so repeating either one does nothing.
 */
package com.bytedance.pendah.sdk.viewinfo.pandel;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.pendah.sdk.viewinfo.AppContextHolder;

public abstract class FloatingPanel {
    public Context context;
    public ViewGroup container;
    public DragHandlerFactory.DragHandler presenter;
    protected boolean shown;
    /**
     * Bound to the main looper, so tasks given to postToMain run on the main thread whichever
     * thread posts them.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public FloatingPanel() {
        context = AppContextHolder.getContext();
    }

    protected abstract int getPanelType();

    protected View createView() {
        return null;
    }

    protected void onViewCreated(View view) {
    }

    public boolean interceptBack() {
        return false;
    }

    public final void postToMain(Runnable runnable) {
        handler.post(runnable);
    }

    /**
     * Swaps in a new drag handler. With a view present, the old handler detaches it and the new
     * one reattaches it using its current layout params. Without a view, only the handler is
     * replaced.
     */
    public final void reattach() {
        if (this.container != null) {
            this.presenter.detach(this.container);
            this.presenter = DragHandlerFactory.create(this);
            this.presenter.attach(this.container, this.container.getLayoutParams());
            this.shown = true;
        } else {
            this.presenter = DragHandlerFactory.create(this);
        }
    }

    public final void show() {
        if (!this.shown) {
            this.shown = true;
            this.presenter = DragHandlerFactory.create(this);
            ViewGroup panel = (ViewGroup) createView();
            this.container = panel;
            onViewCreated(panel);
            // When createView returns null, as the default does, shown stays true but nothing is
            // attached or registered.
            if (panel != null) {
                panel.setClickable(true);
                ViewGroup.LayoutParams layoutParams = createLayoutParams();
                this.presenter.attach(panel, layoutParams);
                PanelManager panelManager = PanelManager.getInstance();
                int type = getPanelType();
                panelManager.panels.add(new PanelManager.PanelRef(this, type));
                onShown();
            }
        }
    }

    protected void onShown() {
    }

    protected abstract ViewGroup.LayoutParams createLayoutParams();

    public void dismiss() {
        if (this.shown) {
            this.presenter.detach(this.container);
            PanelManager.getInstance().releasePanel(this);
            this.shown = false;
            this.container = null;
        }
    }

    public final View findView(int id) {
        if (this.container != null) {
            return this.container.findViewById(id);
        }
        return null;
    }
}
