/*
 * Integer panel kinds; the system kinds count up from 65536, giving 65537, 65538 and 65539.
 */
package com.bytedance.pendah.sdk.viewinfo.pandel;

public final class PanelType {
    public static int TYPE_DIALOG = 1;
    public static int TYPE_POPUP = 2;

    public static int TYPE_SYSTEM_BASE = 65536;
    public static int TYPE_SYSTEM_TOP = TYPE_SYSTEM_BASE + 1;
    public static int TYPE_SYSTEM_ALT = TYPE_SYSTEM_BASE + 2;
    public static int TYPE_SYSTEM_OTHER = TYPE_SYSTEM_BASE + 3;
}
