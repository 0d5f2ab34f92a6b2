package com.bytedance.pendah.sdk.screenshot;

import android.content.Context;
import android.os.Process;

/**
 * Whether this process may read the screen with the shell's screencap.
 */
final class ShellAccess {

    private static final int ROOT_UID = 0;
    private static final int SHELL_UID = 2000;

    static boolean isAvailable(Context context) {
        int uid = Process.myUid();
        return uid == ROOT_UID || uid == SHELL_UID;
    }
}
