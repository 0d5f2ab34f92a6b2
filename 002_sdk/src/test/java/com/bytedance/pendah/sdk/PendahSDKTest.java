/*
 * Checks that the SDK's floating bar window follows the activity lifecycle and the enable switch,
 * with the overlay permission granted. TestApp's onCreate starts the SDK, so no init call is made
 * here. shownBar asserts that the bar's container is an added overlay window, visible, with the
 * unverified background. gone asserts that the bar is cleared and its window removed.
 */
package com.bytedance.pendah.sdk;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.bytedance.pendah.sdk.ui.FloatingBar;
import com.bytedance.pendah.sdk.viewinfo.pandel.FullScreenFrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class PendahSDKTest {

    private static View shownBar() {
        // The bar is added and removed by posted work, so the looper is drained before any check.
        shadowOf(Looper.getMainLooper()).idle();
        FloatingBar bar = PendahManager.getFloatingBar();
        View view = bar.container;
        assertTrue(view instanceof FullScreenFrameLayout);
        assertTrue(TestApp.windows().contains(view));
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                ((WindowManager.LayoutParams) view.getLayoutParams()).type);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(R.drawable.pendah_background_no_verified,
                shadowOf(view.getBackground()).getCreatedFromResId());
        return view;
    }

    private static void gone(View view) {
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(PendahManager.getFloatingBar());
        assertFalse(TestApp.windows().contains(view));
    }

    @Test
    public void barFollowsActivityAndSetEnable() {
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        View first = shownBar();

        // Stopping the only activity must take the bar down. Restarting it adds a fresh container,
        // which is checked as a separate view.
        controller.pause().stop();
        gone(first);

        controller.restart().resume();
        View second = shownBar();

        // The switch alone must remove and re-add the bar while the activity stays resumed.
        PendahSDK.setEnable(false);
        gone(second);
        PendahSDK.setEnable(true);
        shownBar();
    }
}
