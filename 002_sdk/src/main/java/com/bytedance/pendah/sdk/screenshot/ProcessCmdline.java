/*
 * Returns the current process's name, read from /proc/<pid>/cmdline and cached in a static field
 * after the first non-empty read; a failed read gives an empty string.
 */
package com.bytedance.pendah.sdk.screenshot;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public final class ProcessCmdline {

    /**
     * Null or empty means nothing usable has been read yet, so an empty or failed read is tried
     * again on the next call.
     */
    private static String cachedCmdline = null;

    public static String getCmdline() {
        if (!TextUtils.isEmpty(cachedCmdline)) {
            return cachedCmdline;
        }

        cachedCmdline = readCmdline();
        if (cachedCmdline == null) {
            return "";
        }
        return cachedCmdline;
    }

    private static String readCmdline() {
        BufferedReader reader = null;
        try {
            // ISO-8859-1 maps each byte to exactly one char, so the bytes pass through unchanged.
            reader = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/" + android.os.Process.myPid() + "/cmdline"), "iso-8859-1"));
            StringBuilder cmdline = new StringBuilder(32);
            int character;
            // Reading stops at the first NUL, where read returns 0, or at end of stream (-1), so
            // only the first argument is kept. A file holding com.example.app, a NUL and more
            // arguments yields com.example.app. Any exception returns null.
            while ((character = reader.read()) > 0) {
                cmdline.append((char) character);
            }
            return cmdline.toString();
        } catch (Throwable e) {
        } finally {
            closeQuietly(reader);
        }
        return null;
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Throwable e) {
        }
    }
}
