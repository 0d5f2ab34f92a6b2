package com.bytedance.pendah.sdk.ui;

import android.view.ViewGroup;
import android.view.WindowManager;

import com.bytedance.pendah.sdk.viewinfo.pandel.FloatingPanel;
import com.bytedance.pendah.sdk.viewinfo.pandel.PanelType;

/**
 * The debug panel over the activity. PendahManager remembers whether one was open when the bar
 * was dismissed, and FloatingBar.restoreDebugPanel opens it again.
 */
public final class DebugPanel extends FloatingPanel {

    @Override
    protected int getPanelType() {
        return PanelType.TYPE_POPUP;
    }

    @Override
    protected ViewGroup.LayoutParams createLayoutParams() {
        return new WindowManager.LayoutParams();
    }
}
