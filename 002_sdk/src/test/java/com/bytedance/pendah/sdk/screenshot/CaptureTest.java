package com.bytedance.pendah.sdk.screenshot;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.bytedance.pendah.sdk.PendahManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CaptureTest extends ShotTest {

    /** A tap on the bound bar: bar hidden, tree.data of the current activity (background thread). */
    private void click(View bar, final File tree) throws Exception {
        tree.delete();
        bar.performClick();
        ShotTestApp.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return tree.exists();
            }
        });
        assertEquals(View.GONE, bar.getVisibility());
    }

    /** A tap that asks consent; the capture's activity is started after the tree here. */
    private ActivityController<ScreenshotActivity> tap(ActivityController<Activity> main, View bar,
                                                       File tree) throws Exception {
        click(bar, tree);
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(ScreenshotActivity.class.getName(), started.getComponent().getClassName());
        main.pause();
        return Robolectric.buildActivity(ScreenshotActivity.class, started).setup();
    }

    /** The user leaves the screenshot activity; the app's own activity shows again. */
    private void back(ActivityController<Activity> main, ActivityController<ScreenshotActivity> shot) {
        assertTrue(shot.get().isFinishing());
        shot.pause();
        main.resume();
        shot.stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tapWritesTreeAsksConsentOrShellCapturesAndBarComesBackAfterRefusalOrFailure() throws Exception {
        final ActivityController<Activity> main = ShotTestApp.bind(tmp.getRoot(), null);
        View bar = PendahManager.getFloatingBar().container;
        final File tree = new File(main.get().getExternalFilesDir("pendah"), "tree.data");

        main.get().setTitle("Capture me");
        ActivityController<ScreenshotActivity> shot = tap(main, bar, tree);
        assertTrue(PendahManager.readTreeData().contains("Capture me"));
        ShadowActivity.IntentForResult consent = shadowOf(shot.get()).getNextStartedActivityForResult();
        assertEquals(22, consent.requestCode);
        shadowOf(shot.get()).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
        back(main, shot);
        assertEquals(View.VISIBLE, bar.getVisibility());

        // Granted: the service starts, and the host gives no projection, so no frame.
        shot = tap(main, bar, tree);
        consent = shadowOf(shot.get()).getNextStartedActivityForResult();
        shadowOf(shot.get()).receiveResult(consent.intent, Activity.RESULT_OK, new Intent());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(Activity.RESULT_OK, ScreenshotService.resultCode);
        Intent service = shadowOf(main.get().getApplication()).getNextStartedService();
        assertNotNull(service);
        Robolectric.buildService(ScreenshotService.class, service).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        back(main, shot);
        assertEquals(View.VISIBLE, bar.getVisibility());

        // Rooted, as the stored check (read again) says: the tap starts the service, which takes the
        // screen with screencap off the main thread; the tests' PATH has none, so the failure toast
        // with its cause, the service stopped, and the bar back.
        main.get().getSharedPreferences("pendah", Context.MODE_PRIVATE).edit().putBoolean("is_root", true).commit();
        ReflectionHelpers.setStaticField(RootChecker.class, "rootChecked", false);
        click(bar, tree);
        service = shadowOf(main.get().getApplication()).getNextStartedService();
        assertEquals(ScreenshotService.class.getName(), service.getComponent().getClassName());
        ScreenshotService shell = Robolectric.buildService(ScreenshotService.class, service).create().startCommand(0, 1).get();
        ShotTestApp.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast().startsWith("截图失败：err=java.lang.RuntimeException: java.io.IOException");
            }
        });
        assertTrue(shadowOf(shell).isStoppedBySelf());
        assertEquals(View.VISIBLE, bar.getVisibility());
    }
}
