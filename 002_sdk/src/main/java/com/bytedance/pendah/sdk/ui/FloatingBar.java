/*
 * Runs a draggable overlay button that starts the screenshot flow. The constructor converts dp
 * sizes to pixels and sets up the shared PendahManager once. createView builds the frame, and
 * updateBackground keeps its drawable in step with the verified flag. A click passes through
 * checks for OS version, overlay permission, verification and bound project data. When all pass,
 * it hides the bar, starts a capture route on the main thread and writes the view tree on a
 * background thread. DragTouchListener turns raw touches into a click, a long press or a drag, and
 * snaps the button back inside the margins when it is released.
 */
package com.bytedance.pendah.sdk.ui;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.bytedance.pendah.sdk.PendahManager;
import com.bytedance.pendah.sdk.R;
import com.bytedance.pendah.sdk.VerifySuccessReceiver;
import com.bytedance.pendah.sdk.util.ActivityUtils;
import com.bytedance.pendah.sdk.util.DensityUtil;
import com.bytedance.pendah.sdk.thread.BackgroundThread;
import com.bytedance.pendah.sdk.screenshot.RootChecker;
import com.bytedance.pendah.sdk.screenshot.ScreenshotActivity;
import com.bytedance.pendah.sdk.screenshot.ScreenshotNotifier;
import com.bytedance.pendah.sdk.screenshot.ScreenshotService;
import com.bytedance.pendah.sdk.viewinfo.AppContextHolder;
import com.bytedance.pendah.sdk.viewinfo.lifecycle.ActivityLifecycleTracker;
import com.bytedance.pendah.sdk.viewinfo.pandel.FloatingPanel;
import com.bytedance.pendah.sdk.viewinfo.pandel.FullScreenFrameLayout;
import com.bytedance.pendah.sdk.viewinfo.pandel.PanelType;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;

public final class FloatingBar extends FloatingPanel {
    /**
     * marginX and marginY start in dp, and the constructor overwrites them with pixel values. They
     * are the smallest left and top offsets the button may rest at, and DragTouchListener
     * subtracts them again from the right and bottom limits.
     */
    int marginX = 8;
    int marginY = 60;
    /**
     * The system touch slop in pixels for this context: the distance a finger must travel before a
     * press becomes a drag.
     */
    int touchSlop;
    /**
     * Side length in pixels of the square window, derived from iconSize.
     */
    int panelSize;

    /**
     * Copied from hasVerifyData on each updateBackground call. It decides whether a click opens
     * the verify dialog. It is volatile because it is written outside the posted runnable that
     * reads it.
     */
    volatile boolean verified = false;

    /**
     * The view returned by createView; updateBackground's posted runnable swaps its drawable, so
     * createView must have run first.
     */
    FrameLayout frameLayout;
    private final float iconSize = 56F;

    public FloatingBar(Context context) {
        this.context = context;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        panelSize = DensityUtil.dp2px(context, iconSize);
        marginX = DensityUtil.dp2px(context, marginX);
        marginY = DensityUtil.dp2px(context, marginY);
        PendahManager pendahManager = PendahManager.getInstance();
        // The shared PendahManager is set up only by the first bar built. loaded is set even
        // when loadVerifyData throws, so a failed load is not retried.
        if (!pendahManager.loaded) {
            // Creates a "pendah" directory under the app's external files directory if it is not
            // already there.
            File logDir = PendahManager.getContext().getExternalFilesDir("pendah");
            if (!logDir.exists()) {
                logDir.mkdirs();
            }
            try {
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.bytedance.pendah.sdk.VERIFY_SUCCESS");
                // The receiver for the VERIFY_SUCCESS action is registered on the application
                // context. The loaded guard means it is registered once per process.
                PendahManager.getContext().registerReceiver(new VerifySuccessReceiver(pendahManager), filter);
                String serverUrl = pendahManager.prefs.getString("serverUrl", PendahManager.DEFAULT_API_URL);
                // A stored URL replaces the current one only if it is non-empty and starts with
                // "http". Otherwise pendahManager.apiUrl keeps its current value.
                if (!TextUtils.isEmpty(serverUrl) && serverUrl.startsWith("http")) {
                    pendahManager.apiUrl = serverUrl;
                }
                if (AppContextHolder.isDebugEnabled()) {
                    Log.e("Pendah", "setServerUrl=" + pendahManager.apiUrl);
                }
                // May throw IOException or JSONException; both are only logged below, and loaded
                // is still set afterwards.
                pendahManager.loadVerifyData();
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                Log.e("Pendah", "DataManager init failed.", e);
            }
            pendahManager.loaded = true;
        }
    }

    @Override
    public final View createView() {
        // The bar starts with the unverified background; onShown swaps it once verification has
        // been read.
        frameLayout = new FullScreenFrameLayout(context);
        frameLayout.setBackgroundResource(R.drawable.pendah_background_no_verified);
        return frameLayout;
    }

    @Override
    public final void onShown() {
        super.onShown();
        // The background is refreshed on every show, because verification may have changed while
        // the bar was hidden.
        updateBackground();
    }

    @Override
    public final void onViewCreated(View view) {
        // DragTouchListener returns true for every event, so the click and long-click listeners
        // below are reached only through its performClick and performLongClick calls.
        container.setOnTouchListener(new DragTouchListener());
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Below Android 8.0, a toast is shown and nothing else happens; each later failing
                // check likewise shows a message and returns.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    Toast.makeText(context, "UI验收工具仅支持Android 8.0 以上设备", Toast.LENGTH_SHORT).show();
                    return;
                }
                boolean hasPermission = ActivityUtils.hasOverlayPermission(AppContextHolder.getContext());
                if (!hasPermission) {
                    Log.i("FloatingBar", "hasFloatingWindowPermission.");
                    // The dialog needs an activity, so it is built on the activity
                    // ActivityLifecycleTracker reports as current. The negative button has no
                    // listener and only closes the dialog.
                    new AlertDialog.Builder(ActivityLifecycleTracker.peekInstance().getCurrentActivity())
                            .setMessage("为保证截图悬浮窗不被弹窗等界面遮盖影响使用，请先授予悬浮窗权限。")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Context context = FloatingBar.this.context;
                                    // Settings.canDrawOverlays() only exists for Android M+ and thus we only start
                                    // the permission screen for M+
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context)) {
                                        return;
                                    }
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                            Uri.parse("package:" + context.getPackageName()));
                                    // NEW_TASK is set because the stored context is not known to
                                    // be an activity.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    Log.w(
                                            "FloatingBar",
                                            "Overlay permissions needs to be granted in order for react native apps to run in dev mode"
                                    );
                                    // If no activity handles the overlay-permission screen,
                                    // nothing is started.
                                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                                        context.startActivity(intent);
                                    }
                                }
                            })
                            .setNegativeButton("取消", null).show();
                    return;
                }

                // An unverified bar opens the code dialog instead of taking a screenshot.
                if (!verified) {
                    showVerifyDialog();
                    return;
                }
                // Data is read again from the manager, not from verified. When it is missing, the
                // click ends in the "未绑定项目" toast below.
                if (PendahManager.getInstance().hasVerifyData()) {
                    // On the main thread, the bar is hidden and one capture route is chosen. A
                    // rooted device starts ScreenshotService in the foreground directly. Otherwise
                    // stored projection result data is reused if present. Failing both,
                    // ScreenshotActivity is opened with is_shot_screen and no transition
                    // animation.
                    postToMain(new Runnable() {
                        @Override
                        public void run() {
                            // 隐藏悬浮球
                            View bar = PendahManager.getFloatingBar().container;
                            if (bar != null) {
                                bar.setVisibility(View.GONE);
                            }

                            Activity activity = ActivityLifecycleTracker.peekInstance().getCurrentActivity();
                            if (RootChecker.isRooted(PendahManager.getContext())) {
                                if (AppContextHolder.isDebugEnabled()) {
                                    Log.e("Panda-Screenshot", "start ScreenshotService...");
                                }
                                activity.startForegroundService(new Intent(activity, ScreenshotService.class));
                            } else {
                                // 非Root设备通过Intent启动
                                if (ScreenshotService.getResultData() != null) {
                                    ScreenshotNotifier.startScreenshotService(activity,
                                            ScreenshotService.resultCode, ScreenshotService.resultData);
                                } else {
                                    Intent intent = new Intent(activity, ScreenshotActivity.class);
                                    intent.putExtra("is_shot_screen", true);
                                    activity.startActivity(intent);
                                    activity.overridePendingTransition(0, 0);
                                }
                            }
                        }
                    });
                    // writeViewTree runs on the background thread alongside the main-thread work
                    // above; nothing here orders the two.
                    BackgroundThread.SingletonHolder.INSTANCE.post(new Runnable() {
                        @Override
                        public void run() {
                            PendahManager.getInstance().writeViewTree();
                        }
                    });
                    return;
                }
                Toast.makeText(context, "未绑定项目", Toast.LENGTH_SHORT).show();
            }
        });
        // A long press dismisses the bar and opens DebugActivity. NEW_TASK is needed because it
        // starts from the application context.
        container.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                PendahManager.dismissFloatingBar();
                Intent intent = new Intent(AppContextHolder.getContext(), DebugActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AppContextHolder.getContext().startActivity(intent);
                return true;
            }
        });
    }

    @Override
    public final int getPanelType() {
        // With overlay permission the bar is a TYPE_DIALOG panel, without it a TYPE_POPUP panel;
        // FloatingPanel decides what each type means.
        boolean hasPermission = ActivityUtils.hasOverlayPermission(AppContextHolder.getContext());
        return hasPermission ? PanelType.TYPE_DIALOG : PanelType.TYPE_POPUP;
    }

    @Override
    public final ViewGroup.LayoutParams createLayoutParams() {
        // A square window of panelSize pixels, placed marginX and marginY from the top-left corner
        // because of the gravity set below. FLAG_NOT_FOCUSABLE leaves key input with the window
        // beneath.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.width = panelSize;
        params.height = panelSize;
        params.y = marginY;
        params.x = marginX;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        // Android 8.0 and later require TYPE_APPLICATION_OVERLAY for overlay windows, while older
        // versions use TYPE_SYSTEM_ALERT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }


        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.format = PixelFormat.RGBA_8888;
        return params;
    }

    /**
     * Undoes the GONE set by the screenshot click. It refreshes the background and posts VISIBLE
     * to the view's queue, and does nothing while container is null.
     */
    public final void reshow() {
        View v = container;
        if (v != null) {
            updateBackground();
            v.post(new Runnable() {
                @Override
                public void run() {
                    v.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Each call builds and shows a new DebugPanel.
     */
    public final void restoreDebugPanel() {
        new DebugPanel().show();
    }

    public final void showVerifyDialog() {
        // The dialog is given this bar as its owner.
        CodeVerifyDialog dialog = new CodeVerifyDialog(context, this);
        dialog.show();
    }

    public final void updateBackground() {
        PendahManager pendah = PendahManager.getInstance();
        // verified is set on the calling thread before posting, so the runnable uses whatever
        // value the field holds when it runs.
        verified = pendah.hasVerifyData();
        postToMain(new Runnable() {
            @Override
            public void run() {
                if (verified) {
                    frameLayout.setBackgroundResource(R.drawable.pendah_background_verified_normal);
                } else {
                    frameLayout.setBackgroundResource(R.drawable.pendah_background_no_verified);
                }
            }
        });
    }

    /**
     * Interprets each touch sequence as a click, a long press or a drag of the window, using raw
     * screen coordinates.
     */
    public final class DragTouchListener implements View.OnTouchListener {
        private float downX;
        private float downY;
        private boolean isClick;
        private long downTime;
        /**
         * The bounds are computed once, from the screen size when the listener is built. For
         * example, width 1080 px with marginX 16 and panelSize 112 gives maxX = 1080 - 16 - 112 =
         * 952.
         */
        int maxY, maxX;

        private DragTouchListener() {
            maxX = DensityUtil.getScreenWidth(PendahManager.getContext()) - marginX - panelSize;
            maxY = DensityUtil.getScreenHeight(PendahManager.getContext()) - marginY - panelSize;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            float rawX, rawY;
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getRawX();
                    downY = event.getRawY();
                    // downTime marks the press start for the long-press test on release. isClick
                    // stays true until a move exceeds touchSlop.
                    downTime = System.currentTimeMillis();
                    isClick = true;
                    break;

                case MotionEvent.ACTION_UP:
                    // A release without a drag counts as a click. If the press was held more than
                    // 1000 ms it is a long press instead: 1200 ms calls performLongClick, 300 ms
                    // calls performClick.
                    if (isClick) {
                        long time = System.currentTimeMillis() - downTime;
                        if (time > 1000) {
                            v.performLongClick();
                        } else {
                            v.performClick();
                        }
                    } else {
                        // After a drag, the panel's current position is checked against the
                        // allowed box.
                        final float px = presenter.getX(), py = presenter.getY();
                        // snap back inside the screen margins when dropped outside them
                        if (px <= marginX || px >= maxX || py <= marginY || py >= maxY) {
                            // Each axis is clamped on its own. For example, px 4 with marginX 16
                            // gives targetX 16, while py 500 inside the box stays 500. Because the
                            // test uses <= and >=, a panel lying exactly on a margin still
                            // animates, from that margin to itself.
                            float targetX;
                            if (px < marginX) {
                                targetX = marginX;
                            } else if (px > maxX) {
                                targetX = maxX;
                            } else {
                                targetX = px;
                            }

                            float targetY;
                            if (py < marginY) {
                                targetY = marginY;
                            } else if (py > maxY) {
                                targetY = maxY;
                            } else {
                                targetY = py;
                            }
                            // Both animators run together for 50 ms. Only transX has an update
                            // listener; it reads both animators' current values, so each frame
                            // moves both axes at once.
                            ValueAnimator transX = ValueAnimator.ofFloat(px, targetX);
                            ValueAnimator transY = ValueAnimator.ofFloat(py, targetY);
                            AnimatorSet set = new AnimatorSet();
                            set.setDuration(50);
                            set.playTogether(transX, transY);
                            set.start();
                            transX.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animation) {
                                    float px = (float) transX.getAnimatedValue();
                                    float py = (float) transY.getAnimatedValue();
                                    presenter.moveTo(px, py);
                                }
                            });
                        }
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    // Raw screen coordinates are used, so the window's own movement does not feed
                    // back into the delta.
                    rawX = event.getRawX();
                    rawY = event.getRawY();
                    float deltaX = rawX - downX;
                    float deltaY = rawY - downY;
                    // Until the drag starts, moves within touchSlop are ignored and downX and
                    // downY stay put, so small moves add up until the slop is exceeded. The first
                    // applied move then includes the whole distance; later moves all apply.
                    if (!isClick || Math.abs(deltaX) > touchSlop || Math.abs(deltaY) > touchSlop) {
                        isClick = false;
                    } else {
                        break;
                    }

                    presenter.offsetBy(deltaX, deltaY);
                    // The anchor advances after each applied move, so offsetBy gets the change since
                    // the last move.
                    downX = rawX;
                    downY = rawY;
                    break;
            }
            // Every event is consumed, so the view's built-in click and long-click handling never
            // runs.
            return true;
        }
    }
}
