/*
 * Window callback wrapper that lets floating panels consume the Back key before the wrapped
 * callback sees it. Every other event passes straight through DelegatingWindowCallback.
 */
package com.bytedance.pendah.sdk.viewinfo.lifecycle;

import android.view.KeyEvent;
import android.view.Window;

import com.bytedance.pendah.sdk.viewinfo.pandel.FloatingPanel;
import com.bytedance.pendah.sdk.viewinfo.pandel.PanelManager;

public class BackKeyWindowCallback extends DelegatingWindowCallback {
    public BackKeyWindowCallback(Window.Callback callback) {
        super(callback);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        // Only the ACTION_UP of Back is offered to panels, so the matching down still reaches the
        // delegate. The first non-null panel whose interceptBack returns true ends the loop, and
        // the event is reported handled without being forwarded.
        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP) {
            boolean intercepted = false;
            for (FloatingPanel panel : PanelManager.getInstance().getPanels()) {
                if (panel != null && panel.interceptBack()) {
                    intercepted = true;
                    break;
                }
            }
            if (intercepted) {
                return true;
            }
        }
        return super.dispatchKeyEvent(keyEvent);
    }
}
