/*
 * Keeps a static record of canvas transforms, clips and saves so that regions in local drawing
 * coordinates can be mapped back and cut to what stays visible. Callers first call setBounds,
 * which also resets the current clip. They then append translate, rotate, scale, clip and save
 * entries in drawing order, and undo them with restoreToSave. applyToRegion runs a region's
 * outline through the recorded transforms from newest to oldest, intersects it with the bounds and
 * the current clip, and checks it against a second region. State is static and shared by every
 * caller; clear empties only the op list.
 */
package com.bytedance.pendah.sdk.viewinfo.container;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

import java.util.ArrayList;
import java.util.List;

/**
 * 裁剪路径管理，避免超出裁剪区
 */
public final class ClipStack {

    /**
     * Entries are kept in the order they were added. applyOps walks them from the end, and
     * restoreToSave pops from the end back to a save marker.
     */
    private static final List<PathTransform> ops = new ArrayList<>();
    /**
     * 当前裁剪区域
     */
    private static Region clipRegion;
    /**
     * 画布尺寸限制
     */
    private static Rect clipBounds;

    /**
     * One recorded canvas step, whose transform rewrites the given path in place. Clip and save
     * entries leave the path unchanged and only mark positions in the list.
     */
    interface PathTransform {

        void transform(Path path);

    }

    /**
     * 移动
     */
    static final class TranslateOp implements PathTransform {

        private final float dx;
        private final float dy;

        public TranslateOp(float dx, float dy) {
            this.dx = dx;
            this.dy = dy;
        }

        @Override
        public final void transform(Path path) {
            // preTranslate on a fresh identity matrix gives a plain translation; e.g. dx 10 and dy
            // 5 move the point (0, 0) to (10, 5). The result goes into a new path and is copied
            // back, so the caller's path object carries the change.
            Matrix matrix = new Matrix();
            matrix.preTranslate(dx, dy);
            Path transformed = new Path();
            path.transform(matrix, transformed);
            path.set(transformed);
        }
    }

    /**
     * 旋转
     */
    static final class RotateOp implements PathTransform {

        private final float degrees;

        public RotateOp(float degrees) {
            this.degrees = degrees;
        }

        @Override
        public final void transform(Path path) {
            Matrix matrix = new Matrix();
            // Rotation is about the origin, in degrees; e.g. 90 turns the point (10, 0) into (0,
            // 10).
            matrix.preRotate(degrees);
            Path transformed = new Path();
            path.transform(matrix, transformed);
            path.set(transformed);
        }
    }

    /**
     * 缩放
     */
    static final class ScaleOp implements PathTransform {

        private final float sx;
        private final float sy;

        public ScaleOp(float sx, float sy) {
            this.sx = sx;
            this.sy = sy;
        }

        @Override
        public final void transform(Path path) {
            Matrix matrix = new Matrix();
            // Scaling is about the origin, so sx 2 and sy 0.5 turn the point (10, 10) into (20,
            // 5).
            matrix.preScale(sx, sy);
            Path transformed = new Path();
            path.transform(matrix, transformed);
            path.set(transformed);
        }
    }

    /**
     * 裁剪
     */
    static final class ClipOp implements PathTransform {

        /**
         * The clip that was current before this entry. restoreToSave reinstates it when the entry
         * is popped.
         */
        final Region previousClip;
        final Region clip;

        /**
         * clip is previousClip combined with the new region by op; e.g. INTERSECT keeps only the
         * overlap. The op runs on copies, so neither region passed in is modified.
         */
        public ClipOp(Region clip, Region previousClip, Region.Op op) {
            this.previousClip = previousClip;
            this.clip = new Region(previousClip);
            this.clip.op(new Region(clip), op);
        }

        @Override
        public final void transform(Path path) {

        }
    }

    /**
     * 保存
     */
    static final class SaveOp implements PathTransform {

        /**
         * Save number that restoreToSave compares against to find where to stop.
         */
        int saveCount;

        public SaveOp(int saveCount) {
            this.saveCount = saveCount;
        }

        @Override
        public final void transform(Path path) {
        }
    }

    public static void addTranslate(float dx, float dy) {
        ops.add(new TranslateOp(dx, dy));
    }

    public static void addRotate(float degrees) {
        ops.add(new RotateOp(degrees));
    }

    public static void addScale(float sx, float sy) {
        ops.add(new ScaleOp(sx, sy));
    }

    public static void addClip(Region region, Region.Op mode) {
        // The new region is first mapped through the recorded transforms and bounds, then combined
        // with the current clip. The result becomes the clip that later applyToRegion calls use.
        final ClipOp clip = new ClipOp(transformRegion(region), clipRegion, mode);
        clipRegion = clip.clip;
        ops.add(clip);
    }

    public static void addSave(int count) {
        ops.add(new SaveOp(count));
    }

    /**
     * 还原到指定的保存位置
     *
     * @param count 要还原到的保存编号，小于 0 时只还原一层
     * @return 弹出的保存记录数
     */
    public static int restoreToSave(int count) {
        // Example: with entries save 1, translate, save 2, clip, a call with 1 first pops the clip
        // and restores the clip before it. It then pops save 2 (steps 1), the translate, and save
        // 1 (steps 2), stops, and returns 2. If no save matches, the list is emptied and every
        // save popped is counted.
        int steps = 0;
        while (!ops.isEmpty()) {
            PathTransform op = ops.remove(ops.size() - 1);
            if (op instanceof SaveOp) {
                steps++;
                if (count < 0 || ((SaveOp) op).saveCount == count) {
                    break;
                }
            } else if (op instanceof ClipOp) {
                clipRegion = ((ClipOp) op).previousClip;
            }
        }
        return steps;
    }

    /**
     * 设置裁剪区域
     */
    public static void setBounds(Rect bounds) {
        clipBounds = bounds;
        // Resetting the clip to the full bounds means later clips start from the whole area.
        clipRegion = new Region(clipBounds);
    }

    public static void clear() {
        ops.clear();
    }

    /**
     * 裁剪路径超出视图路径的部分
     *
     * @param target  路径内容
     * @param similar 视图路径内容
     * @return 裁剪后的路径内容，如果裁剪后的路径不在视图路径内，返回 null
     */
    public static Region applyToRegion(Region target, Region similar) {
        // The target is transformed and bounded, then cut to the current clip. If similar quickly
        // shows no overlap with that result, the result is kept only when both are rectangles and
        // similar's bounds equal the untransformed target's bounds. In every other such case it
        // returns null.
        final Region region = new Region(transformRegion(target));
        region.op(clipRegion, Region.Op.INTERSECT);
        if (similar.quickReject(region)) {
            if (similar.isRect() && region.isRect()) {
                if (similar.getBounds().equals(target.getBounds())) {
                    return region;
                } else {
                    return null;
                }
            }
            return null;
        }
        return region;
    }

    /**
     * 对路径转换
     */
    private static Region transformRegion(Region region) {
        Region result = new Region(region);
        applyOps(result);
        result.op(clipBounds, Region.Op.INTERSECT);
        return result;
    }

    /**
     * 从后往前依次应用记录的变换
     */
    private static void applyOps(Region input) {
        if (ops.isEmpty()) {
            return;
        }
        // The region's outline is transformed as a path, so a rotation can turn a rectangle into a
        // polygon before the path is rasterised again.
        Path path = input.getBoundaryPath();
        for (int i = ops.size() - 1; i >= 0; i--) {
            ops.get(i).transform(path);
        }
        RectF bounds = new RectF();
        path.computeBounds(bounds, false);
        // The path is rasterised within its own bounding box, truncated to whole pixels by toRect,
        // and replaces the region's earlier shape.
        input.setPath(path, new Region(ContainerBuilder.toRect(bounds)));
    }

}
