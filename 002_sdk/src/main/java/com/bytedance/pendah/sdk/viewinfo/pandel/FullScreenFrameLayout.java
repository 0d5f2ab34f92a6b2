/*
 * A FrameLayout that, once a BackListener is set, consumes the release of the back key and hands
 * it to the listener, leaving the press and every other key to normal dispatch.
 */
package com.bytedance.pendah.sdk.viewinfo.pandel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.FrameLayout;

public class FullScreenFrameLayout extends FrameLayout {
    private BackListener listener;

    public FullScreenFrameLayout(Context context) {
        super(context);
    }

    public FullScreenFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FullScreenFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setListener(BackListener listener) {
        this.listener = listener;
    }

    public interface BackListener {
        boolean onBack();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (listener == null) {
            return super.dispatchKeyEvent(event);
        }
        // The value returned by onBack is not read; true is returned either way, so the release
        // never reaches the children.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK &&
                event.getAction() == KeyEvent.ACTION_UP) {
            listener.onBack();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
