/*
 * Receives the value of the getWebviewTree call and turns the quoted, escaped string back into raw
 * JSON text. It then stores that text on its WebViewInfo and counts down that object's latch,
 * which releases the waiting thread.
 */
package com.bytedance.pendah.sdk.viewinfo.dump;

import android.util.Log;
import android.webkit.ValueCallback;

import com.bytedance.pendah.sdk.viewinfo.AppContextHolder;

final class WebViewJsCallback implements ValueCallback<String> {
    final WebViewInfo info;

    WebViewJsCallback(WebViewInfo info) {
        this.info = info;
    }

    @Override
    public final void onReceiveValue(String result) {
        String resultJson = result;
        if (AppContextHolder.isDebugEnabled()) {
            Log.e("diggo ui", "on Receive Js value");
        }
        if (resultJson != null) {
            int length = resultJson.length();
            int start = 0;
            int end = resultJson.length();
            // A returned string arrives JSON-encoded, wrapped in quotes and with its contents
            // escaped. One leading quote and one trailing quote are stripped, and unescapeJson
            // then restores the text.
            if (resultJson.charAt(0) == '"') {
                start = 1;
            }
            if (resultJson.charAt(length - 1) == '"') {
                end = length - 1;
            }
            if (start != 0 || end != length) {
                resultJson = resultJson.substring(start, end);
            }
            resultJson = org.apache.commons.text.StringEscapeUtils.unescapeJson(resultJson);
        }
        info.jsResult = resultJson;
        // The latch is counted down even for a null result, so the waiting thread is always
        // released.
        info.loadLatch.countDown();
    }

}
