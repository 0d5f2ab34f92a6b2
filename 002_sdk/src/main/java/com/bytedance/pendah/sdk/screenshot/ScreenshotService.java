/*
 * Captures one screenshot to screenshot.png in the app's external pendah directory, reports the
 * path or an error to ScreenshotManager, and then stops itself. When ShellAccess reports access,
 * it runs screencap. Otherwise it needs the permission intent that ScreenshotActivity stored in
 * resultData, and builds from it a MediaProjection that mirrors the screen into an ImageReader
 * holding a single image. Both routes run as a foreground service. The image listener and a 200 ms
 * fallback on the main thread share the imageCaptured flag, and the fallback reads a frame only if
 * the listener hasn't fired.
 */
package com.bytedance.pendah.sdk.screenshot;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.bytedance.pendah.sdk.PendahManager;
import com.bytedance.pendah.sdk.R;
import com.bytedance.pendah.sdk.thread.BackgroundThread;
import com.bytedance.pendah.sdk.util.FileUtil;
import com.bytedance.pendah.sdk.viewinfo.AppContextHolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

public class ScreenshotService extends Service {

    /**
     * Set by ScreenshotActivity from the permission result and reused for later captures until
     * getMediaProjection fails for it.
     */
    public static Intent resultData;
    public static int resultCode;

    private Image latestImage;
    /**
     * Static and filled by the first constructor call, so later instances reuse the same display
     * size and density.
     */
    private static int screenWidth;
    private static int screenHeight;
    private static int screenDensity;

    /**
     * Set as soon as the listener fires, so the delayed fallback leaves the frame to it.
     */
    private volatile boolean imageCaptured;

    public static Intent getResultData() {
        return resultData;
    }

    /**
     * getRealSize includes the system bars, so the capture covers the whole display; the density
     * comes from getMetrics. The zero check makes this run only until the first read succeeds.
     */
    public ScreenshotService() {
        if (screenWidth == 0) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) PendahManager.getContext().getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(displayMetrics);

            Point point = new Point();
            wm.getDefaultDisplay().getRealSize(point);
            if (AppContextHolder.isDebugEnabled()) {
                Log.e("ScreenRecorder", "getMetrics displayMetrics=" + displayMetrics);
                Log.e("ScreenRecorder", "getRealSize point=" + point);
            }
            screenWidth = point.x;
            screenHeight = point.y;
            screenDensity = displayMetrics.densityDpi;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Shell path: a foreground notification, then screencap 200 ms later on the background
        // thread, after which the service stops. A null or empty path, or a missing file, counts as
        // a failure; a screencap that can't run reports its cause.
        if (ShellAccess.isAvailable(PendahManager.getContext())) {
            showForegroundNotification();
            BackgroundThread.SingletonHolder.INSTANCE.postDelayed(new Runnable() {
                @Override
                public void run() {
                    String png = null;
                    String error = "acquireLatestImage fail";
                    try {
                        png = takeScreenshot(PendahManager.getContext());
                    } catch (RuntimeException e) {
                        error = e.toString();
                    }
                    stopSelf();
                    if (TextUtils.isEmpty(png) || !(new File(png)).exists()) {
                        ScreenshotManager.onFailure(error);
                        return;
                    }

                    ScreenshotManager.onSuccess(png);
                }
            }, 200);
            return super.onStartCommand(intent, flags, startId);
        }


        // Without a stored grant, nothing is captured and no result is reported.
        if (resultData == null) {
            return super.onStartCommand(intent, flags, startId);
        }

        showForegroundNotification();
        // Reset for this capture so the fallback can tell whether the listener has already run.
        imageCaptured = false;

        if (AppContextHolder.isDebugEnabled()) {
            Log.e("ScreenRecorder", "onActivityResult..." + "mResultCode=-1, mResultData=" + resultData);
        }

        MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        final MediaProjection projection = mediaProjectionManager.getMediaProjection(Activity.RESULT_OK, resultData);
        // No projection for this grant (or no MediaProjection at all): the grant is dropped, so the
        // next tap asks again, and the capture ends as a failure.
        if (projection == null) {
            resultData = null;
            ScreenshotManager.onFailure("getMediaProjection fail");
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }

        // One image is enough for a single frame, and the virtual display uses the same size and
        // density as the reader.
        final ImageReader imageReader = ImageReader.newInstance(screenWidth, screenHeight, PixelFormat.RGBA_8888, 1);
        final VirtualDisplay virtualDisplay = projection.createVirtualDisplay("screen-mirror", screenWidth, screenHeight, screenDensity,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, null);

        // With a null handler, callbacks arrive on the calling thread's looper, which here is the
        // service's main thread.
        imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {

            @Override
            public void onImageAvailable(ImageReader imageReader) {
                // Set before any other work so the fallback can't also process this frame.
                imageCaptured = true;
                try {
                    latestImage = imageReader.acquireLatestImage();

                    if (latestImage != null) {
                        Image.Plane[] planes = latestImage.getPlanes();
                        ByteBuffer buffer = planes[0].getBuffer();
                        int width = latestImage.getWidth();
                        int height = latestImage.getHeight();
                        int pixelStride = planes[0].getPixelStride();
                        int rowStride = planes[0].getRowStride();
                        // Rows may be padded, and rowStride / pixelStride gives the padded width
                        // in pixels. With width 1080, pixelStride 4 and rowStride 4352, the
                        // temporary bitmap is 1088 wide, and the crop below cuts it back to 1080.
                        Bitmap bitmap = Bitmap.createBitmap(rowStride / pixelStride, height, Bitmap.Config.ARGB_8888);
                        bitmap.copyPixelsFromBuffer(buffer);
                        Bitmap bmp = Bitmap.createBitmap(bitmap, 0, 0, width, height);
                        if (bmp != null) {
                            File externalFilesDir = getApplicationContext().getExternalFilesDir("pendah");
                            File file = new File(externalFilesDir, "screenshot.png");
                            ByteArrayOutputStream baos = null;
                            FileOutputStream fos = null;

                            try {
                                baos = new ByteArrayOutputStream();
                                // PNG is lossless, so the quality value 95 has no effect on the
                                // output.
                                bmp.compress(Bitmap.CompressFormat.PNG, 95, baos);

                                // 保存到本地文件
                                byte[] bmpBytes = baos.toByteArray();
                                fos = new FileOutputStream(file);
                                fos.write(bmpBytes);
                                fos.flush();
                            } finally {
                                FileUtil.closeQuietly(baos);
                                FileUtil.closeQuietly(fos);
                            }
                            ScreenshotManager.onSuccess(file.getAbsolutePath());
                            return;
                        }
                    }

                    ScreenshotManager.onFailure("acquireLatestImage fail");
                } catch (Exception e) {
                    Log.e("ScreenRecorder", "截图出现异常：", e);
                    ScreenshotManager.onFailure(e.toString());
                } finally {
                    if (latestImage != null) {
                        latestImage.close();
                    }
                    if (imageReader != null) {
                        imageReader.close();
                    }
                    if (virtualDisplay != null) {
                        virtualDisplay.release();
                    }
                    imageReader.setOnImageAvailableListener(null, null);
                    projection.stop();
                    stopSelf();
                }
            }
        }, null);

        // Fallback for when no image callback has arrived after 200 ms: it polls the reader once
        // and uses the same conversion, save and cleanup as the listener.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!imageCaptured) {
                    try {
                        latestImage = imageReader.acquireLatestImage();

                        if (latestImage != null) {
                            Image.Plane[] planes = latestImage.getPlanes();
                            ByteBuffer buffer = planes[0].getBuffer();
                            int width = latestImage.getWidth();
                            int height = latestImage.getHeight();
                            int pixelStride = planes[0].getPixelStride();
                            int rowStride = planes[0].getRowStride();
                            Bitmap bitmap = Bitmap.createBitmap(rowStride / pixelStride, height, Bitmap.Config.ARGB_8888);
                            bitmap.copyPixelsFromBuffer(buffer);
                            Bitmap bmp = Bitmap.createBitmap(bitmap, 0, 0, width, height);
                            if (bmp != null) {
                                File externalFilesDir = getApplicationContext().getExternalFilesDir("pendah");
                                File file = new File(externalFilesDir, "screenshot.png");
                                ByteArrayOutputStream baos = null;
                                FileOutputStream fos = null;

                                try {
                                    baos = new ByteArrayOutputStream();
                                    bmp.compress(Bitmap.CompressFormat.PNG, 95, baos);

                                    // 保存到本地文件
                                    byte[] bmpBytes = baos.toByteArray();
                                    fos = new FileOutputStream(file);
                                    fos.write(bmpBytes);
                                    fos.flush();
                                } finally {
                                    FileUtil.closeQuietly(baos);
                                    FileUtil.closeQuietly(fos);
                                }
                                ScreenshotManager.onSuccess(file.getAbsolutePath());
                                return;
                            }
                        }

                        ScreenshotManager.onFailure("acquireLatestImage fail");
                    } catch (Exception e) {
                        Log.e("ScreenRecorder", "截图出现异常：", e);
                        ScreenshotManager.onFailure(e.toString());
                    } finally {
                        if (latestImage != null) {
                            latestImage.close();
                        }
                        if (imageReader != null) {
                            imageReader.close();
                        }
                        if (virtualDisplay != null) {
                            virtualDisplay.release();
                        }
                        imageReader.setOnImageAvailableListener(null, null);
                        projection.stop();
                        stopSelf();
                    }
                }
            }
        }, 200);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs the service in the foreground, which newer Android versions require for MediaProjection
     * capture. Tapping the notification opens ScreenshotActivity.
     */
    private void showForegroundNotification() {
        //获取一个Notification构造器
        Notification.Builder builder = new Notification.Builder(getApplicationContext());
        Intent nfIntent = new Intent(this, ScreenshotActivity.class);

        builder.setContentIntent(PendingIntent.getActivity(this, 0, nfIntent, 0)) // 设置PendingIntent
                .setContentTitle("Pendah is taking screenshot...") // 设置下拉列表里的标题
                .setSmallIcon(R.drawable.pendah) // 设置状态栏内的小图标
                .setWhen(System.currentTimeMillis()); // 设置该通知发生的时间

        // On API 26 and later, a notification needs a channel. The id is set on the builder here,
        // and the channel is created below before startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("notification_id");
        }

        Notification notification = builder.build(); // 获取构建好的Notification

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel mChannel = new NotificationChannel("notification_id", "notification_name", NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(mChannel);
        }
        notification.defaults = Notification.DEFAULT_SOUND;
        int notificationId = 110;
        startForeground(notificationId, notification);
    }

    /**
     * Runs screencap into the external pendah directory and creates that directory if needed. The
     * old screenshot.png is deleted first, so the existence check in onStartCommand can't mistake
     * a stale file for a new capture.
     */
    public static String takeScreenshot(Context context) {
        File externalFilesDir = context.getExternalFilesDir("pendah");
        if (!externalFilesDir.exists()) {
            externalFilesDir.mkdirs();
        }

        File file = new File(externalFilesDir, "screenshot.png");
        if (file.exists()) {
            file.delete();
        }
        return runCommand(new ShellCommand("screencap ", "-p ", file.getAbsolutePath()));
    }

    /**
     * Returns the output path on exit code 0 and null on a non-zero exit, which callers treat as
     * failure; an exception is thrown on with its cause.
     */
    private static String runCommand(ShellCommand shellCommand) {
        String commandStr = shellCommand.toString();
        Process p = null;
        try {
            p = Runtime.getRuntime().exec(commandStr);
            // waitFor blocks the calling thread until screencap exits.
            int retValue = p.waitFor();
            if (retValue != 0) {
                return null;
            }
            return shellCommand.outputPath;
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (p != null) {
                // Destroying the process in finally ends it however the call finished.
                p.destroy();
            }
        }
    }

    /**
     * Holds the parts of a screencap call. toString joins them with no separator, so the trailing
     * spaces in the first two parts keep the words apart, giving for example screencap -p
     * /…/screenshot.png.
     */
    final static class ShellCommand {
        public final String executable;
        public final String flag;
        public final String outputPath;

        public ShellCommand(String executable, String flag, String outputPath) {
            this.executable = executable;
            this.flag = flag;
            this.outputPath = outputPath;
        }

        @Override
        public String toString() {
            return executable + flag + outputPath;
        }

    }
}
