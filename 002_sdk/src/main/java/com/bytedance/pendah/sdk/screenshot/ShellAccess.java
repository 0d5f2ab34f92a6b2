package com.bytedance.pendah.sdk.screenshot;

import android.content.Context;
import android.os.Process;

/**
 * Whether this process may read the screen with the shell's screencap: as root or shell, or on a
 * device RootChecker finds rooted, for which FloatingBar starts the service with no grant.
 */
final class ShellAccess {

    private static final int ROOT_UID = 0;
    private static final int SHELL_UID = 2000;

    static boolean isAvailable(Context context) {
        int uid = Process.myUid();
        return uid == ROOT_UID || uid == SHELL_UID || RootChecker.isRooted(context);
    }
}
