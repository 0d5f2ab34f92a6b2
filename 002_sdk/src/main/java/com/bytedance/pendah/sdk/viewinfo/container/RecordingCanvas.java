/*
 * Wraps a real Canvas, forwards each call to it, and for the calls it supports records an Op that
 * describes what was drawn or how the canvas state changed. The ops keep call order, so draws are
 * interleaved with the FlagOp, SaveLayerOp, ClipOp, TranslateOp, RotateOp and ScaleOp entries that
 * came before them. Until setBitmap binds the canvas to a bitmap, ops collect in the public ops
 * list. After that, addOp files them in the static RecordingPool under that bitmap's hash code.
 * When a bitmap is later drawn with drawBitmap, the ops recorded for it are copied into an
 * ElementGroupOp, which nests offscreen drawing inside the draw that shows it. Calls without a
 * recorder, such as arcs, lines, points, positioned text, render nodes, clipOut and matrix
 * changes, are only forwarded and optionally logged.
 */
package com.bytedance.pendah.sdk.viewinfo.container;

import android.graphics.Bitmap;
import android.graphics.BlendMode;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DrawFilter;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.RenderNode;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.text.MeasuredText;
import android.os.Build;
import android.util.Log;
import android.view.View;

import com.bytedance.pendah.sdk.util.ReflectUtil;
import com.bytedance.pendah.sdk.util.Reflector;
import com.bytedance.pendah.sdk.viewinfo.AppContextHolder;
import com.bytedance.pendah.sdk.viewinfo.container.ops.BlendOp;
import com.bytedance.pendah.sdk.viewinfo.container.ops.BoundsOp;
import com.bytedance.pendah.sdk.viewinfo.container.ops.ChildListOp;
import com.bytedance.pendah.sdk.viewinfo.container.ops.ClipOp;
import com.bytedance.pendah.sdk.viewinfo.container.ops.CornerRadii;
import com.bytedance.pendah.sdk.viewinfo.container.ops.ElementGroupOp;
import com.bytedance.pendah.sdk.viewinfo.container.ops.FlagOp;
import com.bytedance.pendah.sdk.viewinfo.container.ops.Op;
import com.bytedance.pendah.sdk.viewinfo.container.ops.RecordingPool;
import com.bytedance.pendah.sdk.viewinfo.container.ops.RotateOp;
import com.bytedance.pendah.sdk.viewinfo.container.ops.SaveLayerOp;
import com.bytedance.pendah.sdk.viewinfo.container.ops.ScaleOp;
import com.bytedance.pendah.sdk.viewinfo.container.ops.SpaceOp;
import com.bytedance.pendah.sdk.viewinfo.container.ops.TextOp;
import com.bytedance.pendah.sdk.viewinfo.container.ops.TranslateOp;
import com.bytedance.pendah.sdk.viewinfo.container.ops.ViewOp;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Extends Canvas so it can be passed wherever a Canvas is expected, but it keeps its own delegate.
 * Size, save-count, clip and quickReject queries read that delegate, so their answers reflect
 * everything forwarded so far.
 */
public class RecordingCanvas extends Canvas {
    /**
     * Also used by the static draw helper, so every log line from this class shares one tag.
     */
    private static final String TAG = "ProxyCanvas";
    /**
     * Grows only while no bitmap is set. Once setBitmap has run with a non-null bitmap, addOp
     * sends everything to RecordingPool instead.
     */
    public ArrayList<Op> ops = new ArrayList<>();
    /**
     * The delegate that really draws. Every override forwards to it, and the log prefix prints it
     * so output from different wrappers can be told apart.
     */
    private final Canvas canvas;
    /**
     * The last non-null bitmap given to setBitmap; it selects the RecordingPool list that addOp
     * writes to.
     */
    private Bitmap bitmap;

    /**
     * Always logs at error level. Callers gate on AppContextHolder.isDebugEnabled() themselves where they
     * want quiet output; the reflection helpers below do not.
     */
    private void log(String tag, String msg) {
        Log.e(tag, "canvas[" + canvas + "]: " + msg);
    }

    /**
     * Used by the reflective helpers when a lookup or invoke fails. These calls are not gated by
     * the debug flag, so each failure is logged with its stack trace.
     */
    private void log(String tag, String msg, Exception e) {
        Log.e(tag, "canvas[" + canvas + "]: " + msg, e);
    }

    /**
     * A new wrapper has no bitmap, so its first ops go to the ops list until setBitmap is called
     * with a non-null bitmap.
     */
    public RecordingCanvas(Canvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Draws on the delegate first, so the drawable is painted even if recording fails. The summary
     * ChildListOp is built afterwards, and any exception while building it is swallowed, leaving
     * no op for that draw.
     */
    public void drawDrawable(Drawable drawable) {
        drawable.draw(canvas);
        try {
            // Colour, stroke and radii are filled in before the branch below, so framework and
            // custom drawables both carry style info.
            ChildListOp op = new ChildListOp();
            fillStyleInfo(op, drawable);
            // Drawables whose class lives in the android.graphics.drawable package are recorded as
            // one flat op with no children. Any other class is treated as custom and may
            // contribute child ops.
            if (drawable.getClass().getName().startsWith("android.graphics.drawable")) {
                if (drawable instanceof ColorDrawable) {
                    // A ColorDrawable is recorded as covering the whole delegate whatever its own
                    // bounds are. For example, on a 1080x200 canvas the op bounds become
                    // 0,0,1080,200.
                    op.bounds = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
                } else {
                    op.bounds = drawable.getBounds();
                }
                addOp(op);
                return;
            }
            // Custom drawables get their child ops from ContainerBuilder.getDrawableOps. A null or
            // empty result just leaves the op with no children.
            List<Op> ops = ContainerBuilder.getDrawableOps(drawable);
            if (ops != null && ops.size() > 0)
                op.children.addAll(ops);
            // A copy of the bounds, so a later setBounds on the drawable does not move the
            // recorded op.
            op.bounds = new Rect(drawable.getBounds());
            addOp(op);
        } catch (Exception e) {
        }
    }

    /**
     * Only records a ViewOp pointing at the view. Nothing is forwarded to the delegate, so the
     * view is not painted by this call.
     */
    public void drawView(View view) {
        ViewOp op = new ViewOp();
        op.view = view;
        addOp(op);
    }

    @Override
    public void drawARGB(int a, int r, int g, int b) {
        this.canvas.drawARGB(a, r, g, b);
        BlendOp op = new BlendOp();
        op.color = Color.argb(a, r, g, b);
        addOp(op);
        if (AppContextHolder.isDebugEnabled()) {
            log(TAG, "drawARGB");
        }
    }

    @Override
    public void drawArc(RectF rectF, float startAngle, float sweepAngle, boolean useCenter, Paint paint) {
        this.canvas.drawArc(rectF, startAngle, sweepAngle, useCenter, paint);
        // don't support
        if (AppContextHolder.isDebugEnabled()) {
            log(TAG, "drawArc");
        }
    }

    @Override
    public void drawArc(float left, float top, float right, float bottom, float startAngle, float sweepAngle, boolean useCenter, Paint paint) {
        this.canvas.drawArc(left, top, right, bottom, startAngle, sweepAngle, useCenter, paint);
        if (AppContextHolder.isDebugEnabled()) {
            log(TAG, "drawArc");
        }
    }

    @Override
    public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
        this.canvas.drawBitmap(bitmap, matrix, paint);
        if (bitmap == null) {
            return;
        }
        try {
            ElementGroupOp op = new ElementGroupOp();
            Path drawPath = new Path();
            // Starts from the untransformed bitmap rectangle at the origin, for example 0,0,100,50
            // for a 100x50 bitmap.
            drawPath.addRect(new RectF(ContainerBuilder.rectOf(0.0F, 0.0F, bitmap.getWidth(), bitmap.getHeight())), Path.Direction.CW);
            // Transforming the path and then taking its bounds gives the axis-aligned box of the
            // mapped corners. With a scale of 2 the 100x50 bitmap gives 0,0,200,100. With a 90
            // degree rotation about the origin it gives -50,0,0,100.
            drawPath.transform(matrix);
            RectF rectF = new RectF();
            drawPath.computeBounds(rectF, false);
            op.bounds = ContainerBuilder.toRect(rectF);
            // With a null paint the op keeps its default alpha.
            if (paint != null)
                op.alpha = paint.getAlpha();
            // The ops are found by bitmap.hashCode(). They are taken only while cacheMap still
            // holds a live weak reference to a bitmap, which setBitmap on a recording canvas puts
            // there. The same Op objects are appended, not copies.
            WeakReference<Bitmap> weakReference = RecordingPool.cacheMap.get(bitmap.hashCode());
            if (weakReference != null && weakReference.get() != null) {
                List<Op> ops = RecordingPool.ops.get(bitmap.hashCode());
                if (ops != null) {
                    op.elements.addAll(ops);
                }
            }
            addOp(op);
            if (AppContextHolder.isDebugEnabled()) {
                log(TAG, "drawBitmap: matrix=" + matrix + ", paint=" + paint);
            }
        } catch (Exception ignore) {
        }
    }

    @Override
    public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
        this.canvas.drawBitmap(bitmap, src, dst, paint);
        if (bitmap == null) {
            return;
        }
        try {
            ElementGroupOp op = new ElementGroupOp();
            op.bounds = new Rect(dst);
            if (paint != null)
                op.alpha = paint.getAlpha();
            WeakReference<Bitmap> weakReference = RecordingPool.cacheMap.get(bitmap.hashCode());
            if (weakReference != null && weakReference.get() != null) {
                List<Op> ops = RecordingPool.ops.get(bitmap.hashCode());
                if (ops != null) {
                    op.elements.addAll(ops);
                }
            }
            addOp(op);
            if (AppContextHolder.isDebugEnabled()) {
                log(TAG, "drawBitmap: src=" + src + ", dst=" + dst + ", paint=" + paint);
            }
        } catch (Exception ignore) {
        }
    }

    @Override
    public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
        this.canvas.drawBitmap(bitmap, src, dst, paint);
        if (bitmap == null) {
            return;
        }
        try {
            ElementGroupOp op = new ElementGroupOp();
            op.bounds = ContainerBuilder.toRect(dst);
            if (paint != null)
                op.alpha = paint.getAlpha();
            WeakReference<Bitmap> weakReference = RecordingPool.cacheMap.get(bitmap.hashCode());
            if (weakReference != null && weakReference.get() != null) {
                List<Op> ops = RecordingPool.ops.get(bitmap.hashCode());
                if (ops != null) {
                    op.elements.addAll(ops);
                }
            }
            addOp(op);
            if (AppContextHolder.isDebugEnabled()) {
                log(TAG, "drawBitmap: src=" + src + ", dst=" + dst + ", paint=" + paint);
            }
        } catch (Exception ignore) {
        }
    }

    @Override
    public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
        this.canvas.drawBitmap(bitmap, left, top, paint);
        if (bitmap == null) {
            return;
        }
        try {
            ElementGroupOp op = new ElementGroupOp();
            Rect rect = ContainerBuilder.rectOf(left, top, left + bitmap.getWidth(), top + bitmap.getHeight());
            op.bounds = rect;
            if (paint != null)
                op.alpha = paint.getAlpha();
            WeakReference<Bitmap> weakReference = RecordingPool.cacheMap.get(bitmap.hashCode());
            if (weakReference != null && weakReference.get() != null) {
                List<Op> ops = RecordingPool.ops.get(bitmap.hashCode());
                if (ops != null) {
                    op.elements.addAll(ops);
                }
            }
            addOp(op);
            if (AppContextHolder.isDebugEnabled()) {
                log(TAG, "drawBitmap: left=" + left + ", top=" + top + ", paint=" + RecordingPool.cacheMap.keys());
            }
        } catch (Exception ignore) {
        }
    }

    @Override
    public void drawBitmapMesh(Bitmap bitmap, int meshWidth, int meshHeight, float[] verts, int vertOffset, int[] colors, int colorOffset, Paint paint) {
        this.canvas.drawBitmapMesh(bitmap, meshWidth, meshHeight, verts, vertOffset, colors, colorOffset, paint);
        if (bitmap == null) {
            return;
        }
        try {
            ElementGroupOp op = new ElementGroupOp();
            op.bounds = ContainerBuilder.rectOf(0.0F, 0.0F, bitmap.getWidth(), bitmap.getHeight());
            if (paint != null)
                op.alpha = paint.getAlpha();
            WeakReference<Bitmap> weakReference = RecordingPool.cacheMap.get(bitmap.hashCode());
            if (weakReference != null && weakReference.get() != null) {
                List<Op> ops = RecordingPool.ops.get(bitmap.hashCode());
                if (ops != null) {
                    op.elements.addAll(ops);
                }
            }
            addOp(op);
            if (AppContextHolder.isDebugEnabled()) {
                log(TAG, "drawBitmapMesh");
            }
        } catch (Exception ignore) {
        }
    }


    @Override
    public void drawCircle(float cx, float cy, float radius, Paint paint) {
        this.canvas.drawCircle(cx, cy, radius, paint);
        try {
            BoundsOp op = new BoundsOp();
            if (paint != null) {
                op.alpha = paint.getAlpha();
                // Fill only: the square is exactly the radius around the centre, and only the fill
                // colour is set.
                if (paint.getStyle() == Paint.Style.FILL) {
                    op.bounds = ContainerBuilder.rectOf(cx - radius, cy - radius, cx + radius, cy + radius);
                    op.color = paint.getColor();
                } else if (paint.getStyle() == Paint.Style.STROKE) {
                    // For example, cx=50, radius 10 and stroke width 4 make radius 12, so the
                    // horizontal bounds are 38 to 62.
                    radius += (paint.getStrokeWidth()/2f);
                    op.bounds = ContainerBuilder.rectOf(cx - radius, cy - radius, cx + radius, cy + radius);
                    op.strokeColor = paint.getColor();
                    op.strokeWidth = paint.getStrokeWidth();
                } else {
                    radius += (paint.getStrokeWidth()/2f);
                    op.bounds = ContainerBuilder.rectOf(cx - radius, cy - radius, cx + radius, cy + radius);
                    op.color = paint.getColor();
                    op.strokeColor = paint.getColor();
                    op.strokeWidth = paint.getStrokeWidth();
                }
            } else {
                // Without a paint there is no style, so only geometry is recorded and colour
                // fields keep their defaults.
                op.bounds = ContainerBuilder.rectOf(cx - radius, cy - radius, cx + radius, cy + radius);
            }
            addOp(op);
            if (AppContextHolder.isDebugEnabled()) {
                log(TAG, "drawCircle");
            }
        } catch (Exception ignore) {
        }
    }

    @Override
    public void drawColor(int color) {
        this.canvas.drawColor(color);
        BlendOp op = new BlendOp();
        op.color = color;
        addOp(op);
        if (AppContextHolder.isDebugEnabled()) {
            log(TAG, "drawColor");
        }
    }

    @Override
    public void drawColor(long color) {
        this.canvas.drawColor(color);
        if (AppContextHolder.isDebugEnabled()) {
            log(TAG, "drawColor");
        }
        BlendOp op = new BlendOp();
        op.color = Color.toArgb(color);
        addOp(op);
    }

    @Override
    public void drawColor(int color, PorterDuff.Mode mode) {
        this.canvas.drawColor(color, mode);
        try {
            BlendOp op = new BlendOp();
            op.color = color;
            op.porterDuffMode = mode;
            if (bitmap != null) {
                if (mode == PorterDuff.Mode.CLEAR) {
                    if (AppContextHolder.isDebugEnabled()) {
                        log(TAG, "drawColor:" + bitmap + " mode:" + mode + " " + RecordingPool.ops.keySet());
                    }
                    // The containsKey check prevents a null list when nothing has been recorded
                    // for this bitmap yet.
                    if (RecordingPool.ops.containsKey(bitmap.hashCode())) {
                        List<Op> blendOps = RecordingPool.ops.get(bitmap.hashCode());
                        blendOps.clear();
                    }
                } else {
                    addOp(op);
                }
            } else {
                // Without a bitmap, even CLEAR is recorded as a BlendOp in the canvas's own list.
                addOp(op);
            }
        } catch (Exception ignore) {
        }
    }

    @Override
    public void drawColor(int color, BlendMode mode) {
        this.canvas.drawColor(color, mode);
        BlendOp op = new BlendOp();
        op.color = color;
        op.blendMode = mode;
        addOp(op);
        if (AppContextHolder.isDebugEnabled()) {
            log(TAG, "drawColor");
        }
    }

    @Override
    public void drawColor(long color, BlendMode mode) {
        this.canvas.drawColor(color, mode);
        BlendOp op = new BlendOp();
        op.color = Color.toArgb(color);
        op.blendMode = mode;
        addOp(op);
        if (AppContextHolder.isDebugEnabled()) {
            log(TAG, "drawColor");
        }
    }

    @Override
    public void drawDoubleRoundRect(RectF outer, float[] outerRadii, RectF inner, float[] innerRadii, Paint paint) {
        this.canvas.drawDoubleRoundRect(outer, outerRadii, inner, innerRadii, paint);
        try {
            BoundsOp op = new BoundsOp();
            op.bounds = ContainerBuilder.toRect(outer);

            if (outerRadii != null) {
                // The Canvas radii array holds eight floats as x,y pairs for top-left, top-right,
                // bottom-right and bottom-left. The even indices pick each corner's x radius.
                op.topLeftRadius = outerRadii[0];
                op.topRightRadius = outerRadii[2];
                op.bottomRightRadius = outerRadii[4];
                op.bottomLeftRadius = outerRadii[6];
            }
            if (paint != null) {
                op.alpha = paint.getAlpha();
                if (paint.getStyle() == Paint.Style.FILL) {
                    op.color = paint.getColor();
                } else if (paint.getStyle() == Paint.Style.STROKE) {
                    op.strokeColor = paint.getColor();
                    op.strokeWidth = paint.getStrokeWidth();
                } else {
                    op.color = paint.getColor();
                    op.strokeColor = paint.getColor();
                    op.strokeWidth = paint.getStrokeWidth();
                }
            }
            addOp(op);
            if (AppContextHolder.isDebugEnabled()) {
                log(TAG, "drawDoubleRoundRect");
            }
        } catch (Exception ignore) {
        }
    }

    @Override
    public void drawDoubleRoundRect(RectF outer, float outerRx, float outerRy, RectF inner, float innerRx, float innerRy, Paint paint) {
        this.canvas.drawDoubleRoundRect(outer, outerRx , outerRy, inner, innerRx, innerRy, paint);
        try {
            BoundsOp op = new BoundsOp();
            op.bounds = ContainerBuilder.toRect(outer);
            op.bottomLeftRadius = outerRx;
            op.bottomRightRadius = outerRx;
            op.topRightRadius = outerRx;
            op.topLeftRadius = outerRx;
            if (paint != null) {
                op.alpha = paint.getAlpha();
                if (paint.getStyle() == Paint.Style.FILL) {
                    op.color = paint.getColor();
                } else if (paint.getStyle() == Paint.Style.STROKE) {
                    op.strokeColor = paint.getColor();
                    op.strokeWidth = paint.getStrokeWidth();
                } else {
                    op.color = paint.getColor();
                    op.strokeColor = paint.getColor();
                    op.strokeWidth = paint.getStrokeWidth();
                }
            }
            addOp(op);
            if (AppContextHolder.isDebugEnabled()) {
                log(TAG, "drawDoubleRoundRect");
            }
        } catch (Exception ignore) {
        }
    }

    @Override
    public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
        this.canvas.drawLine(startX, startY, stopX, stopY, paint);
        // don't support
        if (AppContextHolder.isDebugEnabled()) {
            log(TAG, "drawLine: startX=" + startX + "startY=" + startY + "stopX=" + stopX + "stopY=" + stopY + "Paint=" + paint);
        }
    }

    @Override
    public void drawLines(float[] pts, Paint paint) {
        this.canvas.drawLines(pts, paint);
        // don't support
        if (AppContextHolder.isDebugEnabled()) {
            log(TAG, "drawLines");
        }
    }

    @Override
    public void drawLines(float[] pts, int offset, int count, Paint paint) {
        this.canvas.drawLines(pts, offset, count, paint);
        // don't support
        if (AppContextHolder.isDebugEnabled()) {
            log(TAG, "drawLines");
        }
    }

    @Override
    public void drawOval(RectF oval, Paint paint) {
        this.canvas.drawOval(oval, paint);
        try {
            BoundsOp op = new BoundsOp();
            op.bounds = ContainerBuilder.toRect(oval);
            if (paint != null) {
                op.alpha = paint.getAlpha();
                if (paint.getStyle() == Paint.Style.FILL) {
                    op.color = paint.getColor();
                } else if (paint.getStyle() == Paint.Style.STROKE) {
                    op.strokeColor = paint.getColor();
                    op.strokeWidth = paint.getStrokeWidth();
                } else {
                    op.color = paint.getColor();
                    op.strokeColor = paint.getColor();
                    op.strokeWidth = paint.getStrokeWidth();
                }
            }
            addOp(op);
            if (AppContextHolder.isDebugEnabled()) {
                log(TAG, "drawOval");
            }
        } catch (Exception ignore) {
        }
    }

    @Override
    public void drawOval(float left, float top, float right, float bottom, Paint paint) {
        this.canvas.drawOval(left, top, right, bottom, paint);
        try {
            BoundsOp op = new BoundsOp();
            op.bounds = ContainerBuilder.rectOf(left, top, right, bottom);
            if (paint != null) {
                op.alpha = paint.getAlpha();
                if (paint.getStyle() == Paint.Style.FILL) {
                    op.color = paint.getColor();
                } else if (paint.getStyle() == Paint.Style.STROKE) {
                    op.strokeColor = paint.getColor();
                    op.strokeWidth = paint.getStrokeWidth();
                } else {
                    op.color = paint.getColor();
                    op.strokeColor = paint.getColor();
                    op.strokeWidth = paint.getStrokeWidth();
                }
            }
            addOp(op);
            if (AppContextHolder.isDebugEnabled()) {
                log(TAG, "drawOval");
            }
        } catch (Exception ignore) {
        }
    }

    @Override
    public void drawPaint(Paint paint) {
        this.canvas.drawPaint(paint);
        try {
            BlendOp op = new BlendOp();
            if (paint != null)
                op.color = paint.getColor();
            addOp(op);
            if (AppContextHolder.isDebugEnabled()) {
                log(TAG, "drawPaint");
            }
        } catch (Exception ignore) {
        }
    }

    @Override
    public void drawPath(Path path, Paint paint) {
        this.canvas.drawPath(path, paint);
        try {
            BoundsOp op = new BoundsOp();
            RectF rectF = new RectF();
            // A null path leaves the RectF at 0,0,0,0, so the op still gets added with empty
            // bounds.
            if (path != null)
                path.computeBounds(rectF, false);
            op.bounds = ContainerBuilder.toRect(rectF);
            // Corner radii are known only for paths registered in RecordingPool.paths; other paths
            // get none.
            float[] radius = getRadius(path);
            if (radius != null) {
                op.topLeftRadius = radius[0];
                op.topRightRadius = radius[1];
                op.bottomRightRadius = radius[2];
                op.bottomLeftRadius = radius[3];
            }
            if (paint != null) {
                op.alpha = paint.getAlpha();
                if (paint.getStyle() == Paint.Style.FILL) {
                    op.color = paint.getColor();
                } else if (paint.getStyle() == Paint.Style.STROKE) {
                    op.strokeColor = paint.getColor();
                    op.strokeWidth = paint.getStrokeWidth();
                } else {
                    op.color = paint.getColor();
                    op.strokeColor = paint.getColor();
                    op.strokeWidth = paint.getStrokeWidth();
                }
            }
            addOp(op);
            if (AppContextHolder.isDebugEnabled()) {
                log(TAG, "drawPath: path=" + path + " paint=" + paint);
            }
        } catch (Exception ignore) {
        }
    }

    @Override
    public void drawPicture(Picture picture) {
        this.canvas.drawPicture(picture);
        try {
            if (picture != null) {
                SpaceOp op = new SpaceOp();
                op.bounds = ContainerBuilder.rectOf(0.0F, 0.0F, picture.getWidth(), picture.getHeight());
                addOp(op);
                if (AppContextHolder.isDebugEnabled()) {
                    log(TAG, "drawPicture");
                }
            }
        } catch (Exception ignore) {
        }
    }

    @Override
    public void drawPicture(Picture picture, Rect dst) {
        this.canvas.drawPicture(picture, dst);
        try {
            if (dst != null) {
                SpaceOp op = new SpaceOp();
                op.bounds = new Rect(dst);
                addOp(op);
                if (AppContextHolder.isDebugEnabled()) {
                    log(TAG, "drawPicture");
                }
            }
        } catch (Exception ignore) {
        }
    }

    @Override
    public void drawPicture(Picture picture, RectF dst) {
        this.canvas.drawPicture(picture, dst);
        try {
            if (dst != null) {
                SpaceOp op = new SpaceOp();
                op.bounds = ContainerBuilder.toRect(dst);
                addOp(op);
                if (AppContextHolder.isDebugEnabled()) {
                    log(TAG, "drawPicture");
                }
            }
        } catch (Exception ignore) {
        }
    }

    @Override
    public void drawPoint(float x, float y, Paint paint) {
        this.canvas.drawPoint(x, y, paint);
        // don't support
        if (AppContextHolder.isDebugEnabled()) {
            log(TAG, "drawPoint");
        }
    }

    @Override
    public void drawPoints(float[] pts, Paint paint) {
        this.canvas.drawPoints(pts, paint);
        // don't support
        if (AppContextHolder.isDebugEnabled()) {
            log(TAG, "drawPoints");
        }
    }

    @Override
    public void drawPoints(float[] pts, int offset, int count, Paint paint) {
        this.canvas.drawPoints(pts, offset, count, paint);
        // don't support
        if (AppContextHolder.isDebugEnabled()) {
            log(TAG, "drawPoints");
        }
    }

    @Override
    public void drawRect(Rect rect, Paint paint) {
        this.canvas.drawRect(rect, paint);
        try {
            BoundsOp op = new BoundsOp();
            op.bounds = new Rect(rect);
            if (paint != null) {
                op.alpha = paint.getAlpha();
                if (paint.getStyle() == Paint.Style.FILL) {
                    op.color = paint.getColor();
                } else if (paint.getStyle() == Paint.Style.STROKE) {
                    op.strokeColor = paint.getColor();
                    op.strokeWidth = paint.getStrokeWidth();
                } else {
                    op.color = paint.getColor();
                    op.strokeColor = paint.getColor();
                    op.strokeWidth = paint.getStrokeWidth();
                }
            }
            addOp(op);
            if (AppContextHolder.isDebugEnabled()) {
                log(TAG, "drawRect: Rect=" + rect + "Paint=" + paint);
            }
        } catch (Exception ignore) {
        }
    }

    @Override
    public void drawRect(RectF rect, Paint paint) {
        this.canvas.drawRect(rect, paint);
        try {
            BoundsOp op = new BoundsOp();
            if (paint != null) {
                op.alpha = paint.getAlpha();
                op.bounds = ContainerBuilder.toRect(rect);
                if (paint.getStyle() == Paint.Style.FILL) {
                    op.color = paint.getColor();
                } else if (paint.getStyle() == Paint.Style.STROKE) {
                    op.strokeColor = paint.getColor();
                    op.strokeWidth = paint.getStrokeWidth();
                } else {
                    op.color = paint.getColor();
                    op.strokeColor = paint.getColor();
                    op.strokeWidth = paint.getStrokeWidth();
                }
            }
            addOp(op);
            if (AppContextHolder.isDebugEnabled()) {
                log(TAG, "drawRect: RectF=" + rect + "Paint=" + paint);
            }
        } catch (Exception ignore) {
        }
    }

    @Override
    public void drawRect(float left, float top, float right, float bottom, Paint paint) {
        this.canvas.drawRect(left, top, right, bottom, paint);
        try {
            BoundsOp op = new BoundsOp();
            if (paint != null) {
                op.alpha = paint.getAlpha();
                if (paint.getStyle() == Paint.Style.FILL) {
                    op.color = paint.getColor();
                } else if (paint.getStyle() == Paint.Style.STROKE) {
                    op.strokeColor = paint.getColor();
                    op.strokeWidth = (int) paint.getStrokeWidth();
                } else {
                    op.color = paint.getColor();
                    op.strokeColor = paint.getColor();
                    op.strokeWidth = (int) paint.getStrokeWidth();
                }
            }
            // Bounds are assigned after the paint branch, so they are recorded even when paint is
            // null.
            op.bounds = ContainerBuilder.rectOf(left, top, right, bottom);
            addOp(op);
            if (AppContextHolder.isDebugEnabled()) {
                log(TAG, "drawRect: left=" + left + "top=" + top + "right=" + right + "bottom=" + bottom + "Paint=" + paint);
            }
        } catch (Exception ignore) {
        }
    }

    @Override
    public void drawRenderNode(RenderNode renderNode) {
        this.canvas.drawRenderNode(renderNode);
        // don't support
        if (AppContextHolder.isDebugEnabled()) {
            log(TAG, "drawRenderNode");
        }
    }

    @Override
    public void drawRGB(int r, int g, int b) {
        this.canvas.drawRGB(r, g, b);
        BlendOp op = new BlendOp();
        op.color = Color.rgb(r, g, b);
        addOp(op);
        if (AppContextHolder.isDebugEnabled()) {
            log(TAG, "drawRGB");
        }
    }

    @Override
    public void drawRoundRect(RectF rect, float rx, float ry, Paint paint) {
        this.canvas.drawRoundRect(rect, rx, ry, paint);
        try {
            BoundsOp op = new BoundsOp();
            op.bottomLeftRadius = rx;
            op.bottomRightRadius = rx;
            op.topRightRadius = rx;
            op.topLeftRadius = rx;
            op.bounds = ContainerBuilder.toRect(rect);
            if (paint != null) {
                op.alpha = paint.getAlpha();
                if (paint.getStyle() == Paint.Style.FILL) {
                    op.color = paint.getColor();
                } else if (paint.getStyle() == Paint.Style.STROKE) {
                    op.strokeColor = paint.getColor();
                    op.strokeWidth = paint.getStrokeWidth();
                } else {
                    op.color = paint.getColor();
                    op.strokeColor = paint.getColor();
                    op.strokeWidth = paint.getStrokeWidth();
                }
            }
            addOp(op);
            if (AppContextHolder.isDebugEnabled()) {
                log(TAG, "drawRoundRect");
            }
        } catch (Exception ignore) {
        }
    }

    @Override
    public void drawRoundRect(float left, float top, float right, float bottom, float rx, float ry, Paint paint) {
        this.canvas.drawRoundRect(left, top, right, bottom, rx, ry, paint);
        try {
            BoundsOp op = new BoundsOp();
            op.bounds = ContainerBuilder.rectOf(left, top, right, bottom);
            op.bottomLeftRadius = rx;
            op.bottomRightRadius = rx;
            op.topRightRadius = rx;
            op.topLeftRadius = rx;
            if (paint != null) {
                op.alpha = paint.getAlpha();
                if (paint.getStyle() == Paint.Style.FILL) {
                    op.color = paint.getColor();
                } else if (paint.getStyle() == Paint.Style.STROKE) {
                    op.strokeColor = paint.getColor();
                    op.strokeWidth = paint.getStrokeWidth();
                } else {
                    op.color = paint.getColor();
                    op.strokeColor = paint.getColor();
                    op.strokeWidth = paint.getStrokeWidth();
                }
            }
            addOp(op);
            if (AppContextHolder.isDebugEnabled()) {
                log(TAG, "drawRoundRect");
            }
        } catch (Exception ignore) {
        }
    }

    @Override
    public void drawText(String text, float x, float y, Paint paint) {
        this.canvas.drawText(text, x, y, paint);
        try {
            TextOp op = new TextOp();
            if (paint != null) {
                Paint.FontMetricsInt fontMetricsInt = paint.getFontMetricsInt();
                // FontMetricsInt.top is negative and bottom is positive, so adding them to the
                // baseline y gives the box's top and bottom edges.
                float top = y + fontMetricsInt.top;
                float bottom = y + fontMetricsInt.bottom;
                op.typeface = paint.getTypeface();
                op.text = text;
                op.textSize = paint.getTextSize();
                op.color = paint.getColor();
                // The width comes from Paint.measureText of the whole string, which is the advance
                // width, not the ink bounds.
                float length = paint.measureText(op.text);
                op.style = paint.getStyle();
                op.bold = paint.isFakeBoldText();
                Paint.Align align = paint.getTextAlign();
                float left = x;
                // x is the anchor point of the alignment. For example, x=100 with a width of 40
                // gives a left of 80 for CENTER and 60 for RIGHT. LEFT keeps 100.
                if (align == Paint.Align.CENTER) {
                    left -= length / 2f;
                } else if (align == Paint.Align.RIGHT) {
                    left -= length;
                }
                // Line height is ascent to descent. For example, ascent -28 and descent 7 give 35,
                // and with a textSize of 32 lineSpacing becomes 3.
                op.lineHeight = Math.abs(fontMetricsInt.ascent) + fontMetricsInt.descent;
                op.lineSpacing = op.lineHeight - paint.getTextSize();
                op.rect = ContainerBuilder.rectOf(left, top, left + length, bottom);
            }
            addOp(op);
            if (AppContextHolder.isDebugEnabled()) {
                log(TAG, "drawText: text=" + text + ", x=" + x + ", y=" + y + ", paint=" + paint);
            }
        } catch (Exception ignore) {
        }
    }

    @Override
    public void drawText(String text, int start, int end, float x, float y, Paint paint) {
        this.canvas.drawText(text, start, end, x, y, paint);
        try {
            TextOp op = new TextOp();
            if (paint != null) {
                Paint.FontMetricsInt fontMetricsInt = paint.getFontMetricsInt();
                float top = y + fontMetricsInt.top;
                float bottom = y + fontMetricsInt.bottom;
                StringBuffer stringBuffer = new StringBuffer();
                stringBuffer.append(text, start, end);
                op.typeface = paint.getTypeface();
                op.text = stringBuffer.toString();
                op.textSize = paint.getTextSize();
                op.color = paint.getColor();
                op.bold = paint.isFakeBoldText();
                float length = paint.measureText(op.text);
                op.style = paint.getStyle();
                Paint.Align align = paint.getTextAlign();
                float left = x;
                if (align == Paint.Align.CENTER) {
                    left -= length / 2f;
                } else if (align == Paint.Align.RIGHT) {
                    left -= length;
                }
                op.rect = ContainerBuilder.rectOf(left, top, left + length, bottom);
                op.lineHeight = Math.abs(fontMetricsInt.ascent) + fontMetricsInt.descent;
                op.lineSpacing = op.lineHeight - paint.getTextSize();
            }
            addOp(op);
            if (AppContextHolder.isDebugEnabled()) {
                log(TAG, "drawText: text=" + text + ", start=" + start + ", x=" + x + ", y=" + y + ", paint=" + paint);
            }
        } catch (Exception ignore) {
        }
    }

    @Override
    public void drawText(char[] text, int index, int count, float x, float y, Paint paint) {
        this.canvas.drawText(text, index, count, x, y, paint);
        try {
            TextOp op = new TextOp();
            if (paint != null) {
                Paint.FontMetricsInt fontMetricsInt = paint.getFontMetricsInt();
                float top = y + fontMetricsInt.top;
                float bottom = y + fontMetricsInt.bottom;
                StringBuffer stringBuffer = new StringBuffer();
                stringBuffer.append(text, index, count);
                op.typeface = paint.getTypeface();
                op.text = stringBuffer.toString();
                op.textSize = paint.getTextSize();
                op.color = paint.getColor();
                op.bold = paint.isFakeBoldText();
                float length = paint.measureText(op.text);
                Paint.Align align = paint.getTextAlign();
                float left = x;
                if (align == Paint.Align.CENTER) {
                    left -= length / 2f;
                } else if (align == Paint.Align.RIGHT) {
                    left -= length;
                }
                op.style = paint.getStyle();
                op.rect = ContainerBuilder.rectOf(left, top, left + length, bottom);
                op.lineHeight = Math.abs(fontMetricsInt.ascent) + fontMetricsInt.descent;
                op.lineSpacing = op.lineHeight - paint.getTextSize();
            }
            addOp(op);
            if (AppContextHolder.isDebugEnabled()) {
                log(TAG, "drawText: text=" + text + ", index=" + index + ", count=" + count + ", x=" + x + ", y=" + y + ", paint=" + paint);
            }
        } catch (Exception ignore) {
        }
    }

    @Override
    public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
        this.canvas.drawText(text, start, end, x, y, paint);
        try {
            TextOp op = new TextOp();
            if (paint != null) {
                Paint.FontMetricsInt fontMetricsInt = paint.getFontMetricsInt();
                float top = y + fontMetricsInt.top;
                float bottom = y + fontMetricsInt.bottom;
                StringBuffer stringBuffer = new StringBuffer();
                stringBuffer.append(text, start, end);
                op.typeface = paint.getTypeface();
                op.text = stringBuffer.toString();
                op.textSize = paint.getTextSize();
                op.color = paint.getColor();
                op.bold = paint.isFakeBoldText();
                float length = paint.measureText(op.text);
                Paint.Align align = paint.getTextAlign();
                float left = x;
                if (align == Paint.Align.CENTER) {
                    left -= length / 2f;
                } else if (align == Paint.Align.RIGHT) {
                    left -= length;
                }
                op.style = paint.getStyle();
                op.rect = ContainerBuilder.rectOf(left, top, left + length, bottom);
                op.lineHeight = Math.abs(fontMetricsInt.ascent) + fontMetricsInt.descent;
                op.lineSpacing = op.lineHeight - paint.getTextSize();
            }
            addOp(op);
            if (AppContextHolder.isDebugEnabled()) {
                log(TAG, "drawText: text=" + text + ", start=" + start + ", end=" + end + ", x=" + x + ", y=" + y + ", paint=" + paint);
            }
        } catch (Exception ignore) {
        }
    }

    @Override
    public void drawTextOnPath(String text, Path path, float hOffset, float vOffset, Paint paint) {
        this.canvas.drawTextOnPath(text, path, hOffset, vOffset, paint);
        // don't support
        if (AppContextHolder.isDebugEnabled()) {
            log(TAG, "drawTextOnPath: text=" + text + ", path=" + path + ", hOffset=" + hOffset + ", vOffset=" + vOffset + ", paint=" + paint);
        }
    }

    @Override
    public void drawTextOnPath(char[] text, int index, int count, Path path, float hOffset, float vOffset, Paint paint) {
        this.canvas.drawTextOnPath(text, index, count, path, hOffset, vOffset, paint);
        // don't support
        if (AppContextHolder.isDebugEnabled()) {
            log(TAG, "drawTextOnPath: text=" + text + ", index=" + index + ", count=" + count + ", path=" + path + ", hOffset=" + hOffset + ", vOffset=" + vOffset + ", paint=" + paint);
        }
    }

    @Override
    public void drawTextRun(char[] text, int index, int count, int contextIndex, int contextCount, float x, float y, boolean isRtl, Paint paint) {
        this.canvas.drawTextRun(text, index, count, contextIndex, contextCount, x, y, isRtl, paint);
        try {
            TextOp op = new TextOp();
            if (paint != null) {
                Paint.FontMetricsInt fontMetricsInt = paint.getFontMetricsInt();
                float top = y + fontMetricsInt.top;
                float bottom = y + fontMetricsInt.bottom;
                StringBuffer stringBuffer = new StringBuffer();
                stringBuffer.append(text, index, count);
                op.typeface = paint.getTypeface();
                op.text = stringBuffer.toString();
                op.textSize = paint.getTextSize();
                op.color = paint.getColor();
                op.bold = paint.isFakeBoldText();
                float length = paint.measureText(op.text);
                Paint.Align align = paint.getTextAlign();
                float left = x;
                if (align == Paint.Align.CENTER) {
                    left -= length / 2f;
                } else if (align == Paint.Align.RIGHT) {
                    left -= length;
                }
                op.style = paint.getStyle();
                op.rect = ContainerBuilder.rectOf(left, top, left + length, bottom);
                op.lineHeight = Math.abs(fontMetricsInt.ascent) + fontMetricsInt.descent;
                op.lineSpacing = op.lineHeight - paint.getTextSize();
            }
            addOp(op);
            if (AppContextHolder.isDebugEnabled()) {
                log(TAG, "drawTextRun: text=" + text + ", index=" + index + ", count=" + count + ", contextIndex=" + contextIndex +
                        ", contextCount=" + contextCount + ", x=" + x + ", y=" + y + ", isRtl=" + isRtl + ", paint=" + paint);
            }
        } catch (
                Exception ignore) {
        }
    }

    @Override
    public void drawTextRun(CharSequence text, int start, int end, int contextStart, int contextEnd, float x, float y, boolean isRtl, Paint paint) {
        this.canvas.drawTextRun(text, start, end, contextStart, contextEnd, x, y, isRtl, paint);
        try {
            TextOp op = new TextOp();
            if (paint != null) {
                Paint.FontMetricsInt fontMetricsInt = paint.getFontMetricsInt();
                float top = y + fontMetricsInt.top;
                float bottom = y + fontMetricsInt.bottom;
                StringBuffer stringBuffer = new StringBuffer();
                stringBuffer.append(text, start, end);
                op.typeface = paint.getTypeface();
                op.text = stringBuffer.toString();
                op.textSize = paint.getTextSize();
                op.color = paint.getColor();
                op.bold = paint.isFakeBoldText();
                float length = paint.measureText(op.text);
                Paint.Align align = paint.getTextAlign();
                float left = x;
                if (align == Paint.Align.CENTER) {
                    left -= length / 2f;
                } else if (align == Paint.Align.RIGHT) {
                    left -= length;
                }
                op.style = paint.getStyle();
                op.rect = ContainerBuilder.rectOf(left, top, left + length, bottom);
                op.lineHeight = Math.abs(fontMetricsInt.ascent) + fontMetricsInt.descent;
                op.lineSpacing = op.lineHeight - paint.getTextSize();
            }
            addOp(op);
            if (AppContextHolder.isDebugEnabled()) {
                log(TAG, "drawTextRun: text=" + text + ", start=" + start + ", end=" + end + ", contextStart=" + contextStart +
                        ", contextEnd=" + contextEnd + ", x=" + x + ", y=" + y + ", isRtl=" + isRtl + ", paint=" + paint);
            }
        } catch (
                Exception ignore) {
        }
    }

    @Override
    public void drawTextRun(MeasuredText text, int start, int end, int contextStart, int contextEnd, float x, float y, boolean isRtl, Paint paint) {
        this.canvas.drawTextRun(text, start, end, contextStart, contextEnd, x, y, isRtl, paint);
        try {
            TextOp op = new TextOp();
            if (paint != null) {
                Paint.FontMetricsInt fontMetricsInt = paint.getFontMetricsInt();
                float top = y + fontMetricsInt.top;
                float bottom = y + fontMetricsInt.bottom;

                StringBuffer stringBuffer = new StringBuffer();
                char[] chars = null;
                try {
                    chars = (char[]) ReflectUtil.findMethod(text.getClass(), "getChars").invoke(text);
                } catch (Exception ignore) {
                }

                if (chars != null) {
                    // The third argument is a length, so start 4 and end 9 append five characters.
                    stringBuffer.append(chars, start, end - start);
                }
                if (AppContextHolder.isDebugEnabled()) {
                    log(TAG, "drawTextRun: text=" + stringBuffer + ", start=" + start + ", end=" + end + ", contextStart=" + contextStart +
                            ", contextEnd=" + contextEnd + ", x=" + x + ", y=" + y + ", isRtl=" + isRtl + ", paint=" + paint);

                }
                op.typeface = paint.getTypeface();
                op.text = stringBuffer.toString();
                op.textSize = paint.getTextSize();
                op.color = paint.getColor();
                op.bold = paint.isFakeBoldText();
                float length = paint.measureText(op.text);
                Paint.Align align = paint.getTextAlign();
                // Unlike the other text overloads, the x parameter itself is shifted by the
                // alignment and then used as the rect's left edge.
                if (align == Paint.Align.CENTER) {
                    x -= length / 2f;
                } else if (align == Paint.Align.RIGHT) {
                    x -= length;
                }
                op.style = paint.getStyle();
                op.rect = ContainerBuilder.rectOf(x, top, x + length, bottom);
                op.lineHeight = Math.abs(fontMetricsInt.ascent) + fontMetricsInt.descent;
                op.lineSpacing = op.lineHeight - paint.getTextSize();
            }
            addOp(op);
        } catch (
                Exception ignore) {
        }
    }

    @Override
    public void drawVertices(VertexMode mode, int vertexCount, float[] verts, int vertOffset, float[] texs, int texOffset, int[] colors, int colorOffset, short[] indices, int indexOffset, int indexCount, Paint paint) {
        this.canvas.drawVertices(mode, vertexCount, verts, vertOffset, texs, texOffset, colors, colorOffset, indices, indexOffset, indexCount, paint);
    }

    @Override
    public void drawBitmap(int[] colors, int offset, int stride, int x, int y, int width, int height, boolean hasAlpha, Paint paint) {
        this.canvas.drawBitmap(colors, offset, stride, x, y, width, height, hasAlpha, paint);
        ElementGroupOp op = new ElementGroupOp();
        op.bounds = new Rect(x, y, x + width, y + height);
        if (AppContextHolder.isDebugEnabled()) {
            log(TAG, "drawBitmap");
        }
        addOp(op);
    }

    @Override
    public void drawBitmap(int[] colors, int offset, int stride, float x, float y, int width, int height, boolean hasAlpha, Paint paint) {
        this.canvas.drawBitmap(colors, offset, stride, x, y, width, height, hasAlpha, paint);
        ElementGroupOp op = new ElementGroupOp();
        // Each coordinate is cast to int before the size is added. For example, x=10.7 with width
        // 5 gives 10 to 15.
        op.bounds = new Rect((int) x, (int) y, (int) x + width, (int) y + height);
        if (AppContextHolder.isDebugEnabled()) {
            log(TAG, "drawBitmap");
        }
        addOp(op);
    }

    @Override
    public void drawPosText(String text, float[] pos, Paint paint) {
        this.canvas.drawPosText(text, pos, paint);
        // don't support
        if (AppContextHolder.isDebugEnabled()) {
            log(TAG, "drawPosText");
        }
    }

    @Override
    public void drawPosText(char[] text, int index, int count, float[] pos, Paint paint) {
        this.canvas.drawPosText(text, index, count, pos, paint);
        // don't support
        if (AppContextHolder.isDebugEnabled()) {
            log(TAG, "drawPosText");
        }
    }

    @Override
    public DrawFilter getDrawFilter() {
        // The draw filter belongs to the delegate. This wrapper neither stores nor records it.
        return this.canvas.getDrawFilter();
    }

    @Override
    public void setDrawFilter(DrawFilter filter) {
        this.canvas.setDrawFilter(filter);
    }

    /**
     * Drawing straight onto the returned delegate bypasses every recorder in this class.
     */
    public Canvas getCanvas() {
        return canvas;
    }

    @Override
    public boolean clipPath(Path path) {
        try {
            if (path != null) {
                RectF rectF = new RectF();
                path.computeBounds(rectF, false);
                ClipOp clipOp = new ClipOp();
                Region region = new Region();
                // Region.setPath needs a clip region. The path's bounds are used so the region
                // covers the whole path.
                region.setPath(path, new Region(ContainerBuilder.toRect(rectF)));
                clipOp.region = region;
                float[] radius = getRadius(path);
                if (radius != null) {
                    clipOp.topLeftRadius = radius[0];
                    clipOp.topRightRadius = radius[1];
                    clipOp.bottomRightRadius = radius[2];
                    clipOp.bottomLeftRadius = radius[3];
                }
                addOp(clipOp);
            }
            if (AppContextHolder.isDebugEnabled()) {
                log(TAG, "clipPath: Path=" + path);
            }
        } catch (Exception ignore) {
        }
        return this.canvas.clipPath(path);

    }

    @Override
    public boolean clipRect(Rect rect) {
        try {
            if (rect != null) {
                ClipOp clipOp = new ClipOp();
                Region region = new Region(new Rect(rect));
                clipOp.region = region;
                addOp(clipOp);
            }
            if (AppContextHolder.isDebugEnabled()) {
                log(TAG, "clipRegion rect=" + rect);
            }
        } catch (Exception e) {
        }
        return this.canvas.clipRect(rect);
    }

    @Override
    public boolean clipRect(RectF rect) {
        try {
            if (rect != null) {
                ClipOp clipOp = new ClipOp();
                Region region = new Region(ContainerBuilder.rectOf(rect.left, rect.top, rect.right, rect.bottom));
                clipOp.region = region;
                addOp(clipOp);
            }
            if (AppContextHolder.isDebugEnabled()) {
                log(TAG, "clipRect rect=" + rect);
            }
        } catch (Exception e) {
        }
        return this.canvas.clipRect(rect);
    }

    @Override
    public boolean clipRect(int left, int top, int right, int bottom) {
        try {
            ClipOp clipOp = new ClipOp();
            Region region = new Region(ContainerBuilder.rectOf(left, top, right, bottom));
            clipOp.region = region;
            addOp(clipOp);
            if (AppContextHolder.isDebugEnabled()) {
                log(TAG, "clipRect: left=" + left + ", top=" + top + ", right=" + right + ", bottom=" + bottom);
            }
        } catch (Exception ignore) {
        }
        return this.canvas.clipRect(left, top, right, bottom);
    }

    @Override
    public boolean clipRect(float left, float top, float right, float bottom) {
        try {
            ClipOp clipOp = new ClipOp();
            Region region = new Region(ContainerBuilder.rectOf(left, top, right, bottom));
            clipOp.region = region;
            addOp(clipOp);
            if (AppContextHolder.isDebugEnabled()) {
                log(TAG, "clipRect: left=" + left + ", top=" + top + ", right=" + right + ", bottom=" + bottom);
            }
        } catch (Exception ignore) {
        }
        return this.canvas.clipRect(left, top, right, bottom);
    }

    @Override
    public boolean getClipBounds(Rect bounds) {
        if (AppContextHolder.isDebugEnabled()) {
            log(TAG, "getClipBounds: bounds=" + bounds);
        }
        return this.canvas.getClipBounds(bounds);
    }

    @Override
    public boolean isHardwareAccelerated() {
        return super.isHardwareAccelerated();
    }

    @Override
    public boolean isOpaque() {
        return this.canvas.isOpaque();
    }

    @Override
    public boolean quickReject(RectF rect) {
        return this.canvas.quickReject(rect);
    }

    @Override
    public boolean quickReject(Path path, EdgeType type) {
        return this.canvas.quickReject(path, type);
    }

    @Override
    public boolean quickReject(Path path) {
        return this.canvas.quickReject(path);
    }

    @Override
    public boolean quickReject(RectF rect, EdgeType type) {

        return this.canvas.quickReject(rect, type);
    }

    @Override
    public boolean quickReject(float left, float top, float right, float bottom, EdgeType type) {
        return this.canvas.quickReject(left, top, right, bottom, type);
    }

    @Override
    public boolean quickReject(float left, float top, float right, float bottom) {
        return this.canvas.quickReject(left, top, right, bottom);
    }

    @Override
    public int getDensity() {
        return this.canvas.getDensity();
    }

    @Override
    public int getHeight() {
        return this.canvas.getHeight();
    }

    @Override
    public int getMaximumBitmapHeight() {
        return this.canvas.getMaximumBitmapHeight();
    }

    @Override
    public int getMaximumBitmapWidth() {
        return this.canvas.getMaximumBitmapWidth();
    }

    @Override
    public int getSaveCount() {
        return this.canvas.getSaveCount();
    }

    @Override
    public int getWidth() {
        return this.canvas.getWidth();
    }

    /**
     * The delegate returns the save count from before this save, the value to pass to
     * restoreToCount. That value becomes the FlagOp saveCount and the return value; a first save on a
     * fresh canvas gives 1.
     */
    @Override
    public int save() {
        // Created outside the try so that op.saveCount can still be returned after it.
        FlagOp op = new FlagOp();
        int saveCount = this.canvas.save();
        try {
            op.isSave = true;
            op.saveCount = saveCount;
            addOp(op);
        } catch (Exception ignore) {
        }
        return op.saveCount;
    }

    public int save(int saveFlags) {
        // Calls the deprecated save(int) on the delegate through reflection. If the lookup, invoke
        // or cast fails, it logs the error and falls back to the no-argument save, which records
        // its own FlagOp.
        try {
            Class<? extends Canvas> cls = canvas.getClass();
            Method method = cls.getMethod("save", int.class);
            Object object = method.invoke(canvas, saveFlags);
            int saveCount = (int) object;
            FlagOp op = new FlagOp();
            op.isSave = true;
            op.saveCount = saveCount;
            addOp(op);
            if (AppContextHolder.isDebugEnabled()) {
                log(TAG, "save: saveFlags=" + saveFlags);
            }
            return op.saveCount;
        } catch (Exception e) {
            log(TAG, "save: saveFlags=" + saveFlags, e);
        }
        return save();
    }

    @Override
    public int saveLayer(RectF bounds, Paint paint) {
        // A null bounds is replaced by the delegate's current clip bounds before the call, so the
        // op always has a box. For example, a clip of 0,0,500,300 becomes the layer bounds.
        SaveLayerOp op = new SaveLayerOp();
        if (bounds == null) {
            Rect rect = this.canvas.getClipBounds();
            bounds = new RectF(rect);
        }
        // The save count returned by the delegate is stored as the op count, so a later
        // restoreToCount with that value can be matched to this layer.
        int saveCount = this.canvas.saveLayer(bounds, paint);
        try {
            op.count = saveCount;
            op.bounds = ContainerBuilder.toRect(bounds);
            if (paint != null)
                op.alpha = paint.getAlpha();
            addOp(op);
        } catch (Exception ignore) {
        }
        return saveCount;
    }

    @Override
    public int saveLayer(float left, float top, float right, float bottom, Paint paint) {
        // The edges are rounded through rectOf for the op, and the layer's alpha comes from the
        // paint when one is given.
        SaveLayerOp op = new SaveLayerOp();
        int saveCount = this.canvas.saveLayer(left, top, right, bottom, paint);
        try {
            op.count = saveCount;
            op.bounds = ContainerBuilder.rectOf(left, top, right, bottom);
            if (paint != null)
                op.alpha = paint.getAlpha();
            addOp(op);
        } catch (Exception ignore) {
        }
        return saveCount;
    }

    @Override
    public int saveLayerAlpha(RectF bounds, int alpha) {
        SaveLayerOp op = new SaveLayerOp();
        if (bounds == null) {
            Rect rect = this.canvas.getClipBounds();
            bounds = new RectF(rect);
        }
        int saveCount = this.canvas.saveLayerAlpha(bounds, alpha);
        try {
            op.count = saveCount;
            op.bounds = ContainerBuilder.toRect(bounds);
            op.alpha = alpha;
            addOp(op);
        } catch (Exception ignore) {
        }
        return saveCount;
    }

    @Override
    public int saveLayerAlpha(float left, float top, float right, float bottom, int alpha) {
        // The same as the RectF overload, with explicit edges and the given alpha.
        SaveLayerOp op = new SaveLayerOp();
        int saveCount = this.canvas.saveLayerAlpha(left, top, right, bottom, alpha);
        try {
            op.count = saveCount;
            op.bounds = ContainerBuilder.rectOf(left, top, right, bottom);
            op.alpha = alpha;
            addOp(op);
        } catch (Exception ignore) {
        }
        return saveCount;
    }

    @Override
    public void concat(Matrix matrix) {
        this.canvas.concat(matrix);
    }

    @Override
    public void disableZ() {
        // Z handling is a delegate-only state and is not recorded.
        this.canvas.disableZ();
    }

    @Override
    public void enableZ() {
        this.canvas.enableZ();
    }

    /**
     * saveCount -1 marks a single-step restore, while restoreToCount records its target count. The op
     * is added before the delegate restores, so it is kept even if the restore throws.
     */
    @Override
    public void restore() {
        FlagOp op = new FlagOp();
        op.isSave = false;
        op.saveCount = -1;
        addOp(op);
        this.canvas.restore();
    }

    @Override
    public void restoreToCount(int saveCount) {
        FlagOp op = new FlagOp();
        op.isSave = false;
        op.saveCount = saveCount;
        addOp(op);
        this.canvas.restoreToCount(saveCount);
    }

    /**
     * The angle is carried by a RotateOp.
     */
    @Override
    public void rotate(float degrees) {
        this.canvas.rotate(degrees);
        try {
            RotateOp op = new RotateOp();
            op.angle = degrees;
            addOp(op);
        } catch (Exception ignore) {
        }
    }

    /**
     * The scale factors travel in ScaleOp.sx and sy.
     */
    @Override
    public void scale(float sx, float sy) {
        this.canvas.scale(sx, sy);
        try {
            ScaleOp op = new ScaleOp();
            op.sx = sx;
            op.sy = sy;
            addOp(op);
        } catch (Exception ignore) {
        }
    }

    /**
     * Binds this canvas to a bitmap. From now on, addOp stores ops in RecordingPool.ops under
     * bitmap.hashCode(), and RecordingPool.cacheMap gets a weak reference so drawBitmap can find
     * those ops while the bitmap is alive. A null bitmap is still forwarded, but the field and the
     * pool stay as they were, so later ops keep going to the previous bitmap's list.
     */
    @Override
    public void setBitmap(Bitmap bitmap) {
        try {
            if (bitmap != null) {
                if (AppContextHolder.isDebugEnabled()) {
                    log(TAG, "setBitmap=" + bitmap);
                }
                this.bitmap = bitmap;
                RecordingPool.cacheMap.put(bitmap.hashCode(), new WeakReference<>(bitmap));
            }
        } catch (Exception ignore) {
        }
        this.canvas.setBitmap(bitmap);
    }

    @Override
    public void setDensity(int density) {
        // Density is delegate state and is not recorded.
        this.canvas.setDensity(density);
    }

    @Override
    public void setMatrix(Matrix matrix) {
        // setMatrix replaces the delegate's transform but leaves no op.
        this.canvas.setMatrix(matrix);
    }

    @Override
    public void skew(float sx, float sy) {
        // Skew is applied by the delegate only and leaves no op.
        this.canvas.skew(sx, sy);
    }

    /**
     * Recorded as a TranslateOp before forwarding. dx and dy are offsets in the current coordinate
     * space.
     */
    @Override
    public void translate(float dx, float dy) {
        try {
            TranslateOp op = new TranslateOp();
            op.dx = dx;
            op.dy = dy;
            addOp(op);
        } catch (Exception ignore) {
        }
        this.canvas.translate(dx, dy);

    }

    @Override
    public boolean clipPath(Path path, Region.Op op) {
        if (AppContextHolder.isDebugEnabled()) {
            log(TAG, "clipPath: Path=" + path + ", Region.Op=" + op);
        }
        try {
            RectF rectF = new RectF();
            path.computeBounds(rectF, false);
            ClipOp clipOp = new ClipOp();
            Region region = new Region();
            region.setPath(path, new Region(ContainerBuilder.rectOf(rectF.left, rectF.top, rectF.right, rectF.bottom)));
            clipOp.region = region;
            clipOp.op = op;
            addOp(clipOp);
        } catch (Exception ignore) {
        }
        return this.canvas.clipPath(path, op);
    }

    @Override
    public boolean clipRect(Rect rect, Region.Op op) {
        try {
            ClipOp clipOp = new ClipOp();
            Region region = new Region(ContainerBuilder.rectOf(rect.left, rect.top, rect.right, rect.bottom));
            clipOp.region = region;
            clipOp.op = op;
            addOp(clipOp);

            if (AppContextHolder.isDebugEnabled()) {
                log(TAG, "clipRect: Rect=" + rect + ", Region.Op=" + op);
            }
        } catch (Exception ignore) {
        }
        return this.canvas.clipRect(rect, op);
    }

    @Override
    public boolean clipRect(RectF rect, Region.Op op) {
        try {
            ClipOp clipOp = new ClipOp();
            Region region = new Region(ContainerBuilder.rectOf(rect.left, rect.top, rect.right, rect.bottom));
            clipOp.region = region;
            clipOp.op = op;
            addOp(clipOp);

            if (AppContextHolder.isDebugEnabled()) {
                log(TAG, "clipRect: RectF=" + rect + ", Region.Op=" + op);
            }
        } catch (Exception ignore) {
        }
        return this.canvas.clipRect(rect, op);
    }

    @Override
    public boolean clipRect(float left, float top, float right, float bottom, Region.Op op) {
        try {
            ClipOp clipOp = new ClipOp();
            Region region = new Region(ContainerBuilder.rectOf(left, top, right, bottom));
            clipOp.region = region;
            clipOp.op = op;
            addOp(clipOp);
            if (AppContextHolder.isDebugEnabled()) {
                log(TAG, "clipRect: left=" + left + ", Region.Op=" + op);
            }
        } catch (Exception ignore) {
        }
        return this.canvas.clipRect(left, top, right, bottom, op);
    }

    @Override
    public int saveLayer(RectF bounds, Paint paint, int saveFlags) {
        int saveCount = this.canvas.saveLayer(bounds, paint, saveFlags);
        try {
            Rect rect = ContainerBuilder.toRect(bounds);
            if (rect == null) {
                rect = this.canvas.getClipBounds();
            }
            SaveLayerOp op = new SaveLayerOp();
            op.count = saveCount;
            op.bounds = rect;
            if (paint != null)
                op.alpha = paint.getAlpha();
            op.saveFlags = saveFlags;
            addOp(op);
        } catch (Exception ignore) {
        }
        return saveCount;
    }

    @Override
    public int saveLayer(float left, float top, float right, float bottom, Paint paint, int saveFlags) {
        SaveLayerOp op = new SaveLayerOp();
        int saveCount = this.canvas.saveLayer(left, top, right, bottom, paint, saveFlags);
        try {
            op.count = saveCount;
            op.bounds = ContainerBuilder.rectOf(left, top, right, bottom);
            if (paint != null)
                op.alpha = paint.getAlpha();
            op.saveFlags = saveFlags;
            addOp(op);
        } catch (Exception ignore) {
        }
        return saveCount;
    }

    @Override
    public int saveLayerAlpha(RectF bounds, int alpha, int saveFlags) {
        SaveLayerOp op = new SaveLayerOp();
        Rect rect = ContainerBuilder.toRect(bounds);
        if (rect == null) {
            rect = this.canvas.getClipBounds();
        }
        int saveCount = this.canvas.saveLayerAlpha(bounds, alpha, saveFlags);
        op.count = saveCount;
        op.bounds = rect;
        op.alpha = alpha;
        op.saveFlags = saveFlags;
        addOp(op);
        return saveCount;
    }

    @Override
    public int saveLayerAlpha(float left, float top, float right, float bottom, int alpha, int saveFlags) {
        SaveLayerOp op = new SaveLayerOp();
        int saveCount = this.canvas.saveLayerAlpha(left, top, right, bottom, alpha, saveFlags);
        try {
            op.count = saveCount;
            op.bounds = ContainerBuilder.rectOf(left, top, right, bottom);
            op.alpha = alpha;
            op.saveFlags = saveFlags;
            addOp(op);
        } catch (Exception ignore) {
        }
        return saveCount;
    }

    @Override
    public void getMatrix(Matrix ctm) {
        this.canvas.getMatrix(ctm);
    }

    @Override
    public boolean clipOutPath(Path path) {
        if (AppContextHolder.isDebugEnabled()) {
            log(TAG, "clipOutPath: path=" + path);
        }
        return this.canvas.clipOutPath(path);
    }


    @Override
    public boolean clipOutRect(Rect rect) {
        if (AppContextHolder.isDebugEnabled()) {
            log(TAG, "clipOutRect rect=" + rect);
        }
        // Logged when debugging and forwarded, with no op.
        return this.canvas.clipOutRect(rect);
    }

    @Override
    public boolean clipOutRect(RectF rect) {
        if (AppContextHolder.isDebugEnabled()) {
            log(TAG, "clipOutRect rect=" + rect);
        }
        // Same as the Rect overload: logged and forwarded only.
        return this.canvas.clipOutRect(rect);
    }

    @Override
    public boolean clipOutRect(int left, int top, int right, int bottom) {
        if (AppContextHolder.isDebugEnabled()) {
            log(TAG, "clipOutRect ");
        }
        // Only logged and forwarded. The edges appear in no op.
        return this.canvas.clipOutRect(left, top, right, bottom);
    }

    @Override
    public boolean clipOutRect(float left, float top, float right, float bottom) {
        if (AppContextHolder.isDebugEnabled()) {
            log(TAG, "clipOutRect ");
        }
        // Float edges are passed straight through, with nothing recorded.
        return this.canvas.clipOutRect(left, top, right, bottom);
    }

    /**
     * Looks up a release method on the delegate's runtime class and invokes it. Any failure is
     * logged, and the method then returns without doing anything else.
     */
    public void release() {
        try {
            Class<? extends Canvas> cls = this.canvas.getClass();
            Method method = ReflectUtil.findMethod(cls, "release");
            method.invoke(this.canvas);
        } catch (Exception e) {
            log(TAG, "release", e);
        }
    }

    /**
     * Calls the delegate's clipRectUnion through reflection. No ClipOp is recorded, and it returns
     * false if the call fails.
     */
    public boolean clipRectUnion(Rect rect) {
        try {
            Class<? extends Canvas> cls = this.canvas.getClass();
            Method method = ReflectUtil.findMethod(cls, "clipRectUnion", Rect.class);
            Object object = method.invoke(this.canvas, rect);
            return (boolean) object;
        } catch (Exception e) {
            log(TAG, "clipRectUnion", e);
        }
        return false;
    }

    /**
     * Draws the nine-patch through a reflective call on the delegate. No op is recorded, and a
     * failure is only logged.
     */
    public void drawPatch(NinePatch patch, Rect dst, Paint paint) {
        try {
            Class<? extends Canvas> cls = this.canvas.getClass();
            Method method = ReflectUtil.findMethod(cls, "drawPatch", NinePatch.class, Rect.class, Paint.class);
            method.invoke(this.canvas, patch, dst, paint);
        } catch (Exception e) {
            log(TAG, "drawPatch", e);
        }
    }

    /**
     * The RectF version of the reflective nine-patch forwarding, also unrecorded.
     */
    public void drawPatch(NinePatch patch, RectF dst, Paint paint) {
        try {
            Class<? extends Canvas> cls = this.canvas.getClass();
            Method method = ReflectUtil.findMethod(cls, "drawPatch", NinePatch.class, RectF.class, Paint.class);
            method.invoke(this.canvas, patch, dst, paint);
        } catch (Exception e) {
            log(TAG, "drawPatch", e);
        }
    }

    /**
     * Reflective pass-through that returns false when the method cannot be found or invoked.
     */
    public boolean isRecordingFor(Object rt) {
        try {
            Class<? extends Canvas> cls = this.canvas.getClass();
            Method method = ReflectUtil.findMethod(cls, "isRecordingFor", Object.class);
            Object object = method.invoke(this.canvas, rt);
            return (boolean) object;
        } catch (Exception e) {
            log(TAG, "isRecordingFor", e);
        }
        return false;
    }

    /**
     * Reflective pass-through that returns -1 when the call fails.
     */
    public long getNativeCanvasWrapper() {
        try {
            Class<? extends Canvas> cls = this.canvas.getClass();
            Method method = ReflectUtil.findMethod(cls, "getNativeCanvasWrapper");
            Object object = method.invoke(this.canvas);
            return (long) object;
        } catch (Exception e) {
            log(TAG, "getNativeCanvasWrapper", e);
        }
        return -1L;
    }

    /**
     * Reflective pass-through that returns 0 when the call fails. The layer is not recorded as a
     * SaveLayerOp.
     */
    public int saveUnclippedLayer(int left, int top, int right, int bottom) {
        try {
            Class<? extends Canvas> cls = this.canvas.getClass();
            Method method = ReflectUtil.findMethod(cls, "saveUnclippedLayer", int.class, int.class, int.class, int.class);
            Object object = method.invoke(this.canvas, left, top, right, bottom);
            return (int) object;
        } catch (Exception e) {
            log(TAG, "saveUnclippedLayer:", e);
        }
        return 0;
    }

    /**
     * Reflective pass-through. Nothing is recorded, and a failure is only logged.
     */
    public void restoreUnclippedLayer(int saveCount, Paint paint) {
        try {
            Class<? extends Canvas> cls = this.canvas.getClass();
            Method method = ReflectUtil.findMethod(cls, "restoreUnclippedLayer", int.class, Paint.class);
            method.invoke(this.canvas, saveCount, paint);
        } catch (Exception e) {
            log(TAG, "restoreUnclippedLayer:", e);
        }
    }

    /**
     * Reflective pass-through for the screen density. A failure is logged and otherwise ignored.
     */
    public void setScreenDensity(int density) {
        try {
            Class<? extends Canvas> cls = this.canvas.getClass();
            Method method = ReflectUtil.findMethod(cls, "setScreenDensity", int.class);
            method.invoke(this.canvas, density);
        } catch (Exception e) {
            log(TAG, "setScreenDensity:", e);
        }
    }

    /**
     * Routes every recorded op. With a bitmap set, the op goes to the shared RecordingPool list for
     * bitmap.hashCode(), which is created on first use. Without one, it goes to this.ops.
     * Exceptions are swallowed, so a failed record never interrupts drawing.
     */
    private void addOp(Op op) {
        try {
            if (bitmap != null) {
                // The first op for a bitmap creates its list. Ops from every RecordingCanvas bound
                // to a bitmap with the same hash code land in the same list.
                ArrayList<Op> ops = RecordingPool.ops.get(bitmap.hashCode());
                if (ops == null) {
                    ops = new ArrayList<>();
                    RecordingPool.ops.put(bitmap.hashCode(), ops);
                }
                ops.add(op);
            } else {
                // This ops is the instance field, because the local variable of the same name
                // exists only inside the bitmap branch.
                ops.add(op);
            }
            if (AppContextHolder.isDebugEnabled()) {
                log(TAG, "addOp: " + op);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Entry point for drawing a drawable. On a RecordingCanvas it goes through drawDrawable so a
     * summary op is recorded; otherwise it simply draws. Exceptions from either path are
     * swallowed.
     */
    public static void draw(Drawable drawable, Canvas canvas) {
        if (AppContextHolder.isDebugEnabled()) {
            Log.e(TAG, "draw: " + drawable.getClass().getName());
        }
        try {
            // A plain Canvas just draws, with nothing recorded. Exceptions are swallowed in both
            // cases, so a throwing drawable does not stop the caller.
            if (canvas instanceof RecordingCanvas) {
                ((RecordingCanvas) canvas).drawDrawable(drawable);
            } else {
                drawable.draw(canvas);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns the live list, not a copy. It is empty when every op went to RecordingPool because a
     * bitmap was set.
     */
    public List<Op> getOps() {
        return ops;
    }

    /**
     * Copies fill colour, stroke and corner radii from known framework drawable types onto op,
     * reading private fields by reflection. Wrappers such as inset, state-list and ripple
     * drawables are unwrapped by recursing into their inner drawable. A null drawable or an
     * unknown type leaves op unchanged.
     */
    public static void fillStyleInfo(ChildListOp op, Drawable drawable) {
        if (drawable == null) {
            return;
        } else if (drawable instanceof ColorDrawable) {
            ColorDrawable colorDrawable = (ColorDrawable) drawable;
            op.color = colorDrawable.getColor();
        } else if (drawable instanceof GradientDrawable) {
            fillRadiusAndStrokeInfo(op, (GradientDrawable) drawable);
            // Gradient colours are read from the drawable's state object. When mGradientColors is
            // absent, the lookup falls back to the array reached through mSolidColors and mColors.
            Object gradientState = Reflector.create().on(drawable).field("mGradientState").get();
            if (gradientState != null) {
                Object object = Reflector.create().on(gradientState).field("mGradientColors").get();
                if (object != null) {
                    int[] colors = (int[]) object;
                    // Only the first colour is kept. For example, a red-to-blue gradient records
                    // red.
                    if (colors.length > 0) op.color = colors[0];
                } else {
                    String[] fieldNames = new String[]{"mSolidColors", "mColors"};
                    object = Reflector.getFieldByPath(gradientState, fieldNames);
                    if (object != null) {
                        int[] colors = (int[]) object;
                        if (colors.length > 0) op.color = colors[0];
                    }
                }
            }
        } else if (drawable instanceof InsetDrawable) {
            // searchSuperclass lets the mDrawable lookup reach a field declared on a parent of the
            // runtime class.
            Reflector.FieldChain node = Reflector.create().on(drawable);
            node.searchSuperclass = true;
            Object object = node.field("mDrawable").get();
            if (object != null) {
                fillStyleInfo(op, (Drawable) object);
            }
        } else if (drawable instanceof StateListDrawable) {
            // The current state's drawable decides the style, so a pressed and a normal state can
            // record different colours.
            Object object = Reflector.create().on(drawable).field("mCurrDrawable").get();
            Drawable currDrawable = null;
            if (object != null) {
                currDrawable = (Drawable) object;
                fillStyleInfo(op, currDrawable);
            }
            if (currDrawable instanceof GradientDrawable) {
                fillRadiusAndStrokeInfo(op, (GradientDrawable) currDrawable);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Checked only on Lollipop and newer. The style comes from the first layer's drawable,
            // and when the child array is missing it falls back to the first entry of the colour
            // array.
            if (drawable instanceof RippleDrawable) {
                String[] fieldNames = new String[]{"mLayerState", "mChildren"};
                Object object = Reflector.getFieldByPath(drawable, fieldNames);
                if (object != null) {
                    Object[] objects = (Object[]) object;
                    if (objects.length > 0) {
                        object = objects[0];
                        if (object != null) {
                            Drawable child = (Drawable) Reflector.create().on(object).field("mDrawable").get();
                            if (child != null) {
                                fillStyleInfo(op, child);
                            }
                        }
                    }
                } else {
                    fieldNames = new String[]{"mLayerState", "mColor", "mColors"};
                    object = Reflector.getFieldByPath(drawable, fieldNames);
                    if (object != null) {
                        int[] colors = (int[]) object;
                        if (colors.length > 0) op.color = colors[0];
                    }
                }
            }
        }
    }

    /**
     * Reads stroke colour and width from the private mStrokePaint, then corner radii. Radii are
     * filled only on Android N and newer, and fields not found keep the values op already had.
     */
    private static void fillRadiusAndStrokeInfo(ChildListOp op, GradientDrawable drawable) {
        if (drawable == null) {
            return;
        }
        Reflector.FieldChain node = Reflector.create().on(drawable);
        Object object = node.field("mStrokePaint").get();
        if (object != null) {
            Paint strokePaint = (Paint) object;
            op.strokeColor = strokePaint.getColor();
            op.strokeWidth = strokePaint.getStrokeWidth();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            float[] radius = null;
            // Any Throwable from getCornerRadii leaves radius null, so the uniform-radius branch
            // below is used instead.
            try {
                radius = drawable.getCornerRadii();
            } catch (Throwable ignore) {
            }
            if (radius != null) {
                // getCornerRadii returns x,y pairs for top-left, top-right, bottom-right and
                // bottom-left. The even indices take each corner's x radius.
                op.topLeftRadius = radius[0];
                op.topRightRadius = radius[2];
                op.bottomRightRadius = radius[4];
                op.bottomLeftRadius = radius[6];
            } else if (drawable.getCornerRadius() > 0) {
                float radiusF = drawable.getCornerRadius();
                op.topRightRadius = radiusF;
                op.bottomLeftRadius = radiusF;
                op.bottomRightRadius = radiusF;
                op.topLeftRadius = radiusF;
            }
        }

    }

    /**
     * Looks up radii registered for this exact Path instance in RecordingPool.paths, comparing by
     * identity through the weak references. Callers read the array as top-left, top-right,
     * bottom-right, bottom-left. Returns null when the path is not registered, has been collected,
     * or its entry has no values.
     */
    private float[] getRadius(Path path) {
        // A linear scan, because the map keys are weak references and a new WeakReference would
        // not equal the stored key.
        Set<WeakReference<Path>> weakReferences = RecordingPool.paths.keySet();
        for (WeakReference<Path> reference : weakReferences) {
            if (reference.get() == path) {
                CornerRadii values = RecordingPool.paths.get(reference);
                if (values != null) {
                    return values.values;
                }
                // The first identity match decides. A match without values returns null instead of
                // searching further.
                break;
            }
        }
        return null;
    }
}
