package com.bytedance.pendah.sdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.bytedance.pendah.sdk.preview.PreviewPanel;
import com.bytedance.pendah.sdk.screenshot.ScreenshotActivity;
import com.bytedance.pendah.sdk.ui.DebugActivity;
import com.bytedance.pendah.sdk.ui.DebugPanel;
import com.bytedance.pendah.sdk.ui.FloatingBar;
import com.bytedance.pendah.sdk.viewinfo.model.ViewBuilder;
import com.bytedance.pendah.sdk.viewinfo.pandel.FloatingPanel;
import com.bytedance.pendah.sdk.viewinfo.pandel.PanelManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide static holder for the floating bar, the debug-panel restore flag and the registered
 * decorators.
 */
public final class PendahManager2 {

    private static List<ViewBuilder> decorators;

    private static Context appContext;

    public static boolean hasDebugPanel = false;

    public static FloatingBar floatingBar;

    public static boolean initialized = false;

    public static FloatingBar getFloatingBar() {
        return floatingBar;
    }

    /**
     * Must run before addDecorator or getDecorators. Calling it again discards every decorator
     * registered so far.
     */
    public static void init(Context context) {
        appContext = context;
        decorators = new ArrayList<>();
    }

    /**
     * The bar is never shown over the screenshot or debug screens. A null activity still creates
     * and shows the bar but skips reattach.
     */
    public static void showFloatingBar(Activity activity) {
        if (activity instanceof ScreenshotActivity || activity instanceof DebugActivity) {
            return;
        }

        if (floatingBar == null) {
            floatingBar = new FloatingBar(appContext);
        }
        if (activity != null) {
            floatingBar.reattach();
        }
        floatingBar.show();
        // A bar hidden for a capture comes back, whether the capture ended or was declined.
        floatingBar.reshow();

        // reopen the debug panel that was open when the bar was dismissed
        if (hasDebugPanel) {
            floatingBar.restoreDebugPanel();
            // Cleared so the panel is reopened once per dismiss, not on every later show.
            hasDebugPanel = false;
        }
        Log.e("pendah","showFloatingBar:" +hasDebugPanel);
    }

    /**
     * Records whether a debug panel was open so the next showFloatingBar can reopen it. Preview
     * panels are flagged to skip their own dismiss before dismissAll closes every panel.
     */
    public static void dismissFloatingBar() {
        if (floatingBar != null) {
            floatingBar.dismiss();
            floatingBar = null;
        }

        List<FloatingPanel> panels = PanelManager.getInstance().getPanels();
        hasDebugPanel = false;
        for (FloatingPanel p : panels) {
            if (p instanceof DebugPanel) {
                hasDebugPanel = true;
            } else if (p instanceof PreviewPanel) {
                ((PreviewPanel) p).skipDismiss = true;
            }
        }
        Log.e("pendah","dismissFloatingBar:" + hasDebugPanel);
        PanelManager.getInstance().dismissAll();
    }

    public static Context getContext() {
        return appContext;
    }

    private static String contextName = "UIKitContext";

    public static void addDecorator(ViewBuilder decorator) {
        if (decorator == null) {
            return;
        }
        decorator.setup(appContext);
        decorators.add(decorator);
    }

    public static List<ViewBuilder> getDecorators() {
        return decorators;
    }
}
