/*
 * Internal slash-separated class names, method names and descriptors, and the ASM API level shared
 * by the plugin's visitors.
 */
package com.bytedance.pendah.plugin;

import org.objectweb.asm.Opcodes;

public final class Constants {

    // 常用到的几个系统类名
    public static final String CLASS_VIEW = "android/view/View";
    public static final String CLASS_VIEW_GROUP = "android/view/ViewGroup";
    public static final String CLASS_DRAWABLE = "android/graphics/drawable/Drawable";
    public static final String CLASS_WEBVIEW = "android/webkit/WebView";
    public static final String CLASS_SURFACE_VIEW = "android/view/SurfaceView";
    public static final String CLASS_TEXTURE_VIEW = "android/view/TextureView";

    public static final String RECORDING_CANVAS_CLASS_NAME = "com/bytedance/pendah/sdk/viewinfo/container/RecordingCanvas";
    public static final String ARRAY_LIST_CLASS_NAME = "java/util/ArrayList";

    /**
     * DRAW_METHOD_DESC is checked together with this name so that only the draw(Canvas) void
     * overload matches.
     */
    public static final String DRAW_METHOD_NAME = "draw";
    public static final String DRAW_METHOD_DESC = "(Landroid/graphics/Canvas;)V";
    public static final String ON_DRAW_METHOD_NAME = "onDraw";
    public static final String DISPATCH_DRAW_METHOD_NAME = "dispatchDraw";

    /**
     * Passed to BaseClassVisitor and to every AdviceAdapter built here.
     */
    public static final int API_ASM = Opcodes.ASM7;


}
