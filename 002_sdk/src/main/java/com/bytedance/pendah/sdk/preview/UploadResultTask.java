/*
 * Runs on the main thread after an upload: it re-enables the confirm button with a re-upload
 * label, shows the result message as a short toast, and closes the panel only when the upload
 * succeeded.
 */
package com.bytedance.pendah.sdk.preview;

import android.widget.Toast;

import com.bytedance.pendah.sdk.PendahManager;

final class UploadResultTask implements Runnable {

    final PreviewPanel panel;
    final String message;
    final boolean success;

    UploadResultTask(PreviewPanel panel, String message, boolean success) {
        this.panel = panel;
        this.message = message;
        this.success = success;
    }

    @Override
    public void run() {
        panel.confirmButton.setEnabled(true);
        panel.confirmButton.setText("重新上传");
        Toast.makeText(PendahManager.getContext(), message, Toast.LENGTH_SHORT).show();
        if (success) {
            panel.dismissPanel();
        }
    }
}
