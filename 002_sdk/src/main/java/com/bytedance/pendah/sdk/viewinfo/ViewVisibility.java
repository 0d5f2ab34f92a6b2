package com.bytedance.pendah.sdk.viewinfo;

import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public final class ViewVisibility {

    /**
     * The WindowManager.LayoutParams type of the window the view is in, or 0 when the view is in
     * no window.
     */
    public static int getWindowType(View view) {
        ViewGroup.LayoutParams params = view.getRootView().getLayoutParams();
        return params instanceof WindowManager.LayoutParams ? ((WindowManager.LayoutParams) params).type : 0;
    }
}
