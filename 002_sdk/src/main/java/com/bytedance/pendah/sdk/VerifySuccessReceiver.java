/*
 * Handles the verify-success broadcast from another process. Other actions and this process's own
 * broadcasts are ignored, and verify.data is loaded only when token or round is still missing,
 * with load errors logged.
 */
package com.bytedance.pendah.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.bytedance.pendah.sdk.screenshot.ProcessCmdline;

import java.io.IOException;

import org.json.JSONException;

public final class VerifySuccessReceiver extends BroadcastReceiver {
  public VerifySuccessReceiver(PendahManager pendahManager) {
    this.manager = pendahManager;
  }

  final PendahManager manager;

  @Override public final void onReceive(Context context, Intent intent) {
    if (!"com.bytedance.pendah.sdk.VERIFY_SUCCESS".equals(intent.getAction())) {
      return;
    }
    String currentProcess = ProcessCmdline.getCmdline();
    String sourceProcess = intent.getStringExtra("source_process");

    // A broadcast without source_process gives null here, so it is treated as coming from another
    // process.
    if (currentProcess.equals(sourceProcess)) {
      return;
    }
    if (!this.manager.hasVerifyData()) {
      try {
        this.manager.loadVerifyData();
      } catch (IOException | JSONException error) {
        error.printStackTrace();
        Log.e("Pendah", "setVerifyData error.", error);
      }
    }
  }
}
