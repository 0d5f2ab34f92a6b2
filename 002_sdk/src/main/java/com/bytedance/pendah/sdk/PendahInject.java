/*
 * Static hooks stand in for platform calls on Path, Canvas, Typeface and Drawable. When
 * PendahSDK.isStarted() is false, each hook makes only the plain platform call. When it is true,
 * the Path hooks also store the corner radii they add in RecordingPool.paths, keyed by a weak
 * reference to the path. In the same case the Canvas hooks wrap canvases in RecordingCanvas and
 * unwrap them again around view drawing, while fonts and drawables go through FontNameCache and
 * RecordingCanvas.draw. copy builds per-span line metrics, and the only cached state is the
 * reflective view-root lookup.
 */
package com.bytedance.pendah.sdk;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;

import com.bytedance.pendah.sdk.util.ReflectUtil;
import com.bytedance.pendah.sdk.viewinfo.AppContextHolder;
import com.bytedance.pendah.sdk.viewinfo.container.RecordingCanvas;
import com.bytedance.pendah.sdk.viewinfo.container.ops.CornerRadii;
import com.bytedance.pendah.sdk.viewinfo.container.ops.Op;
import com.bytedance.pendah.sdk.viewinfo.container.ops.RecordingPool;
import com.bytedance.pendah.sdk.viewinfo.text.LineHeightItem;
import com.bytedance.pendah.sdk.viewinfo.viewtree.FontNameCache;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 *
 *  字节码增强 注入入口
 *
 */
public final class PendahInject {
    /**
     * Looked up once, from the class of the first view passed to either getDrawChildCanvas
     * overload, then reused for every later view in both overloads.
     */
    private static Method sGetViewRootImpl;

    /**
     * Appends one span's top, ascent, descent, bottom and leading to item, creating item when it
     * is null. Null metrics return item unchanged, which may itself be null, and any exception
     * also returns item as it stands.
     */
    public static LineHeightItem copy(Paint.FontMetricsInt fontMetricsInt, int start, int end, LineHeightItem item) {
        try {
            if (fontMetricsInt == null) {
                return item;
            }
            if (item == null) {
                item = new LineHeightItem();
            }
            // A span starting at 0 means a measurement from the start of the text, so rows from an
            // earlier pass are cleared before this one is added.
            if (start == 0) {
                item.clean();
            }
            item.add(start,end,fontMetricsInt.top,fontMetricsInt.ascent,fontMetricsInt.descent,fontMetricsInt.bottom,fontMetricsInt.leading);
        } catch (Exception e){
        }
        return item;
    }


    /**
     * Adds the oval and records it as a shape with four equal corner radii, so later code can
     * treat it as a fully rounded rectangle. Any failure after the oval is added skips the
     * recording.
     */
    public static void addOval(Path path, RectF rectF, Path.Direction direction) {
        if (PendahSDK.isStarted()) {
            try {
                path.addOval(rectF, direction);
                if (AppContextHolder.isDebugEnabled()) {
                    Log.e("RecordingPath", "addOval:" + rectF);
                }
                // The radius is half the longer side, so a 100 by 60 rectangle records 50 for
                // every corner.
                float radius = Math.max(rectF.width() / 2f, rectF.height() / 2f);
                CornerRadii radii = new CornerRadii(new float[]{radius, radius, radius, radius});
                // Each call wraps the path in a fresh WeakReference, and WeakReference keeps
                // Object identity equality, so set() finds entries by comparing each key's
                // referent rather than by key lookup.
                RecordingPool.paths.put(new WeakReference<Path>(path), radii);
            } catch (Exception e) {
            }
        } else {
            path.addOval(rectF, direction);
        }
    }

    /**
     * Copies dst into path, then copies any radii recorded for dst onto path, so copied shapes
     * keep their corner data. The scan does not stop at a match, so the last matching entry seen
     * in iteration wins. Any Throwable during the scan leaves radii null, and path is then not
     * recorded.
     */
    public static void set(Path path, Path dst) {
        if (PendahSDK.isStarted()) {
            if (AppContextHolder.isDebugEnabled()) {
                Log.e("RecordingPath", "setPath");
            }
            path.set(dst);
            CornerRadii radii = null;
            try {
                for (WeakReference<Path> key : RecordingPool.paths.keySet()) {
                    if (key.get() == dst) {
                        radii = RecordingPool.paths.get(key);
                    }
                }
            } catch (Throwable e) {
            }
            if (radii != null) {
                RecordingPool.paths.put(new WeakReference<Path>(path), radii);
            }
        } else {
            path.set(dst);
        }
    }

    /**
     * The eight-value array holds x,y pairs per corner, and indexes 0, 2, 4 and 6 take each
     * corner's x radius. For example, {8,4,8,4,0,0,0,0} is recorded as {8,8,0,0}.
     */
    public static void addRoundRect(Path path, RectF rect, float[] rdsCopy, Path.Direction direction) {
        if (PendahSDK.isStarted()) {
            path.addRoundRect(rect, rdsCopy, direction);
            CornerRadii radii = new CornerRadii(new float[]{rdsCopy[0], rdsCopy[2], rdsCopy[4], rdsCopy[6]});
            RecordingPool.paths.put(new WeakReference<Path>(path), radii);
        } else {
            path.addRoundRect(rect, rdsCopy, direction);
        }
    }

    /**
     * Only rx is recorded, for all four corners; ry shapes the path but is not stored.
     */
    public static void addRoundRect(Path path, RectF rect, float rx, float ry, Path.Direction direction) {
        if (PendahSDK.isStarted()) {
            path.addRoundRect(rect, rx, ry, direction);
            CornerRadii radii = new CornerRadii(new float[]{rx, rx, rx, rx});
            RecordingPool.paths.put(new WeakReference<Path>(path), radii);
        } else {
            path.addRoundRect(rect, rx, ry, direction);
        }
    }

    /**
     * Same recording as the RectF array overload, with the bounds passed as four floats.
     */
    public static void addRoundRect(Path path, float left, float top, float right, float bottom, float[] rdsCopy,
                                    Path.Direction direction) {
        if (PendahSDK.isStarted()) {
            path.addRoundRect(left, top, right, bottom, rdsCopy, direction);
            CornerRadii radii = new CornerRadii(new float[]{rdsCopy[0], rdsCopy[2], rdsCopy[4], rdsCopy[6]});
            RecordingPool.paths.put(new WeakReference<Path>(path), radii);
        } else {
            path.addRoundRect(left, top, right, bottom, rdsCopy, direction);
        }
    }

    /**
     * Same as the RectF rx/ry overload: rx is stored for every corner and ry is not kept.
     */
    public static void addRoundRect(Path path, float left, float top, float right, float bottom, float rx, float ry,
                                    Path.Direction direction) {
        if (PendahSDK.isStarted()) {
            path.addRoundRect(left, top, right, bottom, rx, ry, direction);
            CornerRadii radii = new CornerRadii(new float[]{rx, rx, rx, rx});
            RecordingPool.paths.put(new WeakReference<Path>(path), radii);
        } else {
            path.addRoundRect(left, top, right, bottom, rx, ry, direction);
        }
    }

    /**
     * Stands in for new Canvas(); while started, callers get a RecordingCanvas that wraps the new
     * canvas.
     */
    public static Canvas init() {

        if (PendahSDK.isStarted()) {
            return new RecordingCanvas(new Canvas());
        } else {
            return new Canvas();
        }
    }

    /**
     * The bitmap goes both to the wrapped canvas and to the wrapper itself through setBitmap.
     */
    public static Canvas init(Bitmap bitmap) {
        if (PendahSDK.isStarted()) {
            RecordingCanvas canvas = new RecordingCanvas(new Canvas(bitmap));
            canvas.setBitmap(bitmap);
            return canvas;
        } else {
            return new Canvas(bitmap);
        }
    }

    /**
     * A canvas that is already a RecordingCanvas is returned as is, so repeated calls never wrap
     * twice.
     */
    public static Canvas getProxyCanvas(Canvas canvas) {
        if (PendahSDK.isStarted()) {
            if (canvas instanceof RecordingCanvas) {
                return canvas;
            } else {
                return new RecordingCanvas(canvas);
            }
        } else {
            return canvas;
        }
    }

    /**
     * Returns a copy of the recorded ops, so later recording does not change the list handed out.
     * An empty recording, a non-recording canvas and the not-started case all return null.
     */
    public static List<Op> getOps(Canvas canvas) {
        if (PendahSDK.isStarted()) {
            if (canvas instanceof RecordingCanvas) {
                List<Op> data = ((RecordingCanvas) canvas).getOps();
                List<Op> ops = new ArrayList<>();
                if (data == null || data.size() == 0){
                    return null;
                }
                ops.addAll(data);
                return ops;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Records the view on the recording canvas, then returns the wrapped canvas so the view itself
     * paints onto the real target.
     */
    public static Canvas getCanvas(Canvas canvas, View view) {
        if (PendahSDK.isStarted()) {
            if (canvas instanceof RecordingCanvas) {
                RecordingCanvas recording = (RecordingCanvas) canvas;
                recording.drawView(view);
                return recording.getCanvas();
            } else {
                return canvas;
            }
        } else {
            return canvas;
        }
    }

    /**
     * A view with no view root keeps the canvas it was given. An attached view, or a failed
     * reflective call, gets the wrapped canvas, which assumes canvas is a RecordingCanvas in those
     * paths.
     */
    public static Canvas getDrawChildCanvas(View view, Canvas canvas) {
        if (!PendahSDK.isStarted()) {
            return canvas;
        }
        try {
            if (sGetViewRootImpl == null) {
                sGetViewRootImpl = ReflectUtil.findMethod(view.getClass(), "getViewRootImpl");
            }
            Object object = sGetViewRootImpl.invoke(view);
            if (object == null) {
                return canvas;
            }
        } catch (Exception e) {
            return ((RecordingCanvas)canvas).getCanvas();
        }
        return ((RecordingCanvas)canvas).getCanvas();
    }

    /**
     * Same view-root check as the overload above, but the attached and failure paths go through
     * getCanvas. That records the child when canvas is recording and returns any other canvas
     * unchanged.
     */
    public static Canvas getDrawChildCanvas(View parent, Canvas canvas, View child) {
        if (!PendahSDK.isStarted()) {
            return canvas;
        }
        try {
            if (sGetViewRootImpl == null) {
                sGetViewRootImpl = ReflectUtil.findMethod(parent.getClass(), "getViewRootImpl");
            }
            Object object = sGetViewRootImpl.invoke(parent);
            if (object == null) {
                return canvas;
            }
        } catch (Exception e) {
            return getCanvas(canvas,child);
        }
        return getCanvas(canvas,child);
    }

    /**
     * While started, asset fonts load through FontNameCache rather than directly from Typeface.
     */
    public static Typeface createFromAsset(AssetManager mgr, String path) {
        if (!PendahSDK.isStarted()) {
            return Typeface.createFromAsset(mgr, path);
        } else {
            return FontNameCache.loadAssetTypeface(mgr, path);
        }
    }

    /**
     * File fonts go through FontNameCache while started.
     */
    public static Typeface createFromFile(File file) {
        if (!PendahSDK.isStarted()) {
            return Typeface.createFromFile(file);
        } else {
            return FontNameCache.loadFileTypeface(file);
        }
    }

    /**
     * Path-string fonts go through FontNameCache while started.
     */
    public static Typeface createFromFile(String path) {
        if (!PendahSDK.isStarted()) {
            return Typeface.createFromFile(path);
        } else {
            return FontNameCache.loadPathTypeface(path);
        }
    }

    /**
     * While started, RecordingCanvas.draw draws the drawable in place of drawable.draw.
     */
    public static void draw(Drawable drawable, Canvas canvas) {
        if (!PendahSDK.isStarted()) {
            drawable.draw(canvas);
        } else {
            RecordingCanvas.draw(drawable, canvas);
        }

    }


    /**
     * Unwraps a RecordingCanvas whether or not the SDK is started; any other canvas comes back
     * unchanged.
     */
    public static Canvas getRealCanvas(Canvas canvas) {
        if (canvas instanceof RecordingCanvas){
            return ((RecordingCanvas)canvas).getCanvas();
        } else {
            return canvas;
        }
    }

}
