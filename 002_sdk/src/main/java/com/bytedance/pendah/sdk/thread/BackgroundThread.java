package com.bytedance.pendah.sdk.thread;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * The SDK's one background thread, for network, file and reflection work off the main thread.
 */
public final class BackgroundThread {

    private final Handler handler;

    private BackgroundThread() {
        HandlerThread thread = new HandlerThread("pendah-background");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public boolean post(Runnable runnable) {
        return handler.post(runnable);
    }

    public boolean postDelayed(Runnable runnable, long delayMillis) {
        return handler.postDelayed(runnable, delayMillis);
    }

    public static final class SingletonHolder {
        public static final BackgroundThread INSTANCE = new BackgroundThread();
    }
}
