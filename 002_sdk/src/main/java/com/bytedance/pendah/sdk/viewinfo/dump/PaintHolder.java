/*
 * Keeps one static TextPaint that span code draws onto to read back size and color.
 */
package com.bytedance.pendah.sdk.viewinfo.dump;

import android.text.TextPaint;

public final class PaintHolder {
    public static TextPaint paint;
}
