/*
 * Callback that receives a single string result through onResult.
 */
package com.bytedance.pendah.sdk.ui;

public interface ResultCallback {
    void onResult(String content);
}
