/*
 * Carries screenshot results back to the UI through broadcasts limited to this app's package.
 * sendSuccess and sendFailure tag each broadcast with the sending process's command line. The
 * single receiver from registerReceiver drops any broadcast whose tag differs from its own
 * process, so separate processes of one app ignore each other's results. On success it opens a
 * PreviewPanel for the file; on dismissal it finishes a leftover ScreenshotActivity and may
 * restore the floating bar. On failure it shows a toast and restores the bar.
 * startScreenshotService forwards a code and an Intent to ScreenshotService as a foreground
 * service.
 */
package com.bytedance.pendah.sdk.screenshot;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.bytedance.pendah.sdk.PendahManager;
import com.bytedance.pendah.sdk.preview.PreviewPanel;
import com.bytedance.pendah.sdk.viewinfo.AppContextHolder;
import com.bytedance.pendah.sdk.viewinfo.lifecycle.ActivityLifecycleTracker;

public final class ScreenshotNotifier {
    private static BroadcastReceiver receiver;

    public static void sendSuccess(String filePath) {
        Intent intent = new Intent("com.bytedance.pendah.sdk.SCREENSHOT_SUCCESS");
        // setPackage keeps delivery inside this app's own package.
        intent.setPackage(PendahManager.getContext().getPackageName());
        intent.putExtra("screenshot_file", filePath);
        // Despite the key name, this holds the process command line; the receiver compares it with
        // its own.
        intent.putExtra("package_name", ProcessCmdline.getCmdline());
        PendahManager.getContext().sendBroadcast(intent);
    }

    public static void sendFailure(String errMessage) {
        Intent intent = new Intent("com.bytedance.pendah.sdk.SCREENSHOT_FAIL");
        intent.setPackage(PendahManager.getContext().getPackageName());
        // The failure code is always 0 here; receivers only read err_message.
        intent.putExtra("code", 0);
        intent.putExtra("err_message", errMessage);
        intent.putExtra("package_name", ProcessCmdline.getCmdline());
        PendahManager.getContext().sendBroadcast(intent);
    }

    public static void startScreenshotService(Context context, int code, Intent data) {
        if (AppContextHolder.isDebugEnabled()) {
            Log.e("Panda-Screenshot", "start ScreenshotService...");
        }

        Intent intent = new Intent(context, ScreenshotService.class);
        intent.putExtra("code", code);
        intent.putExtra("data", data);
        // startForegroundService requires API 26 or later, and the started service is expected to
        // call startForeground promptly.
        context.startForegroundService(intent);
    }

    /**
     * The synchronized null check registers one receiver per process, kept in the static field for
     * the life of the class.
     */
    public synchronized static void registerReceiver(Context context) {
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, Intent intent) {
                    if (AppContextHolder.isDebugEnabled()) {
                        String message = "onReceive:" + intent.getStringExtra("package_name") + " ";
                        Log.e("Panda-Screenshot", message + ProcessCmdline.getCmdline());
                    }

                    // An empty tag on either side counts as a mismatch, and the broadcast is
                    // ignored.
                    String fromProcess = intent.getStringExtra("package_name");
                    String selfProcess = ProcessCmdline.getCmdline();
                    // 只处理本进程发出的广播
                    if (TextUtils.isEmpty(fromProcess) || TextUtils.isEmpty(selfProcess)
                            || !fromProcess.equals(selfProcess)) {
                        return;
                    }

                    if ("com.bytedance.pendah.sdk.SCREENSHOT_SUCCESS".equals(intent.getAction())) {
                        final String screenshotFile = intent.getStringExtra("screenshot_file");
                        if (TextUtils.isEmpty(screenshotFile)) {
                            Log.e("Panda-Screenshot", "未能获取截图文件地址");
                            return;
                        }
                        if (AppContextHolder.isDebugEnabled())
                        Log.e("Panda-Screenshot", "openPreview:" + screenshotFile);
                        // Captured when the preview opens; the dismiss callback later checks
                        // whether this activity is finishing.
                        final Activity activity = ActivityLifecycleTracker.peekInstance().getCurrentActivity();
                        final PreviewPanel panel = new PreviewPanel(PendahManager.getContext(), screenshotFile);

                        panel.dismissListener = new PreviewPanel.DismissListener() {
                            @Override
                            public void onDismiss() {
                                // On dismiss, a ScreenshotActivity still on top is finished first
                                // so the page beneath it comes back.
                                if (ActivityLifecycleTracker.peekInstance().getCurrentActivity() instanceof ScreenshotActivity
                                        && !ActivityLifecycleTracker.peekInstance().getCurrentActivity().isFinishing()) {
                                    ActivityLifecycleTracker.peekInstance().getCurrentActivity().finish();
                                }
                                // skipDismiss is read at dismiss time, before posting, so later
                                // changes to the panel don't affect the check.
                                final boolean skipDismiss = panel.skipDismiss;
                                // The bar is restored on the main thread after the dismiss work,
                                // using whatever activity is current when the post runs, which can
                                // differ from the captured one.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!activity.isFinishing() && !skipDismiss) {
                                            PendahManager.showFloatingBar(ActivityLifecycleTracker.peekInstance().getCurrentActivity());
                                        }
                                    }
                                });
                            }
                        };
                        panel.show();
                    } else if ("com.bytedance.pendah.sdk.SCREENSHOT_FAIL".equals(intent.getAction())) {
                        Toast.makeText(context, "截图失败：err=" + intent.getStringExtra("err_message"),
                                Toast.LENGTH_SHORT).show();
                        // A ScreenshotActivity left on top is finished: the bar comes back when
                        // the activity beneath it shows again.
                        Activity current = ActivityLifecycleTracker.peekInstance().getCurrentActivity();
                        if (current instanceof ScreenshotActivity) {
                            current.finish();
                        }
                        PendahManager.showFloatingBar(current);
                    }
                }
            };

            IntentFilter filter = new IntentFilter();
            filter.addAction("com.bytedance.pendah.sdk.SCREENSHOT_SUCCESS");
            filter.addAction("com.bytedance.pendah.sdk.SCREENSHOT_FAIL");
            // RECEIVER_NOT_EXPORTED exists from API 33; it stops other apps from delivering these
            // actions to the receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(receiver, filter);
            }
        }
    }
}
