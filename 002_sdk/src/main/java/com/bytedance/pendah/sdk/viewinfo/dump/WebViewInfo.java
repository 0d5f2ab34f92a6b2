/*
 * Serializes a WebView by running JavaScript in the page instead of reading view attributes.
 * fillAttributes posts a task to the main looper. That task enables JavaScript, injects the script
 * taken from the descriptor's getType, and calls getWebviewTree with the frame. The calling thread
 * then blocks on loadLatch until WebViewJsCallback stores jsResult and counts down, or until five
 * seconds pass. A non-empty result replaces the JsonObject's content; otherwise the ordinary view
 * attributes are written.
 */
package com.bytedance.pendah.sdk.viewinfo.dump;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.bytedance.pendah.sdk.viewinfo.AppContextHolder;
import com.bytedance.pendah.sdk.viewinfo.model.ViewDescriptor;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class WebViewInfo extends ViewInfo {

    String injectScript;
    /**
     * The latch has a count of one and is never reset. After the first release, later calls on the
     * same object stop waiting at once.
     */
    CountDownLatch loadLatch = new CountDownLatch(1);
    String jsResult = "";
    WebView webView;

    @SuppressLint("MissingSuperCall")
    @Override
    protected final void fillAttributes(final JsonObject json) {
        // The WebView calls run on the main thread. If fillAttributes itself runs on the main
        // thread, this task cannot start until the wait has timed out, so the result is empty and
        // the plain attributes are used.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public final void run() {
                boolean useWebview = false;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    useWebview = true;
                    try {
                        webView.getSettings().setJavaScriptEnabled(true);
                        JSONObject jso = new JSONObject();
                        // The page receives the view's frame as x, y, width and height in pixels.
                        jso.put("x", frame.left);
                        jso.put("y", frame.top);
                        jso.put("width", frame.width());
                        jso.put("height", frame.height());
                        // The result of this first evaluation is discarded. Only the
                        // getWebviewTree call, which needs the injected script, reports back
                        // through the callback.
                        webView.evaluateJavascript("javascript:" + injectScript,
                                null);
                        webView.evaluateJavascript("javascript:getWebviewTree(" + jso.toString() + ")",
                                new WebViewJsCallback(WebViewInfo.this));
                    } catch (Throwable e) {
                        Log.e("diggo ui err", String.valueOf(e.getMessage()));
                        useWebview = false;
                        e.printStackTrace();
                    }
                }
                // Below API 19, or after an exception, the latch is released immediately so the
                // caller does not wait out the full timeout.
                if (!useWebview) {
                    loadLatch.countDown();
                }
            }
        });
        try {
            //同步等待js执行回调
            loadLatch.await(5000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (!"".equals(jsResult)) {
            // Replace the object's content with the JSON returned by the page script.
            String result = jsResult;
            // The JsonObject is refused if it is still open and already holds more than one
            // buffered character.
            if (json.open && json.buffer.length() > 1) {
                throw new IllegalStateException("set json data while it has data already!!");
            }
            json.result = result;
            // Clearing the buffer and marking the object closed leaves the stored result string as
            // its whole content.
            json.buffer.setLength(0);
            json.open = false;
        } else {
            //inject Js Timeout or Error
            if (AppContextHolder.isDebugEnabled()) {
                Log.e("diggo ui err", "inject Js Timeout or ERROR");
            }
            super.fillAttributes(json);
        }
    }

    public WebViewInfo(ViewDescriptor context, View view, Rect frame, int zIndex) {
        super(context, view, frame, zIndex);
        this.webView = (WebView) view;
        this.injectScript = context.getType();
    }
}
