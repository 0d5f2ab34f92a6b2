/*
 * Turns recorded drawing ops, read by reflection from a view, drawable or object, into a flat list
 * of containers for visible rectangles, images and text. buildTree sets the ClipStack bounds and
 * precomputes a visible region for each view op in recordClips. It lets TextLineGrouper merge text
 * ops, then walks the ops in buildContainerTree, feeding transforms, clips and saves to ClipStack
 * and nesting new containers through insertContainer. The tree is collapsed where a view only
 * wraps one child, flattened breadth first, and joined with the text containers. The static lists
 * and ClipStack ops are shared and cleared after each build.
 */
package com.bytedance.pendah.sdk.viewinfo.container;

import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

import com.bytedance.pendah.sdk.util.DensityUtil;
import com.bytedance.pendah.sdk.viewinfo.AppContextHolder;
import com.bytedance.pendah.sdk.viewinfo.GroupInfo;
import com.bytedance.pendah.sdk.viewinfo.container.ops.BlendOp;
import com.bytedance.pendah.sdk.viewinfo.container.ops.BoundsOp;
import com.bytedance.pendah.sdk.viewinfo.container.ops.ChildListOp;
import com.bytedance.pendah.sdk.viewinfo.container.ops.ClipOp;
import com.bytedance.pendah.sdk.viewinfo.container.ops.ElementGroupOp;
import com.bytedance.pendah.sdk.viewinfo.container.ops.Op;
import com.bytedance.pendah.sdk.viewinfo.container.ops.RotateOp;
import com.bytedance.pendah.sdk.viewinfo.container.ops.SpaceOp;
import com.bytedance.pendah.sdk.viewinfo.container.ops.SaveLayerOp;
import com.bytedance.pendah.sdk.viewinfo.container.ops.FlagOp;
import com.bytedance.pendah.sdk.viewinfo.container.ops.ScaleOp;
import com.bytedance.pendah.sdk.viewinfo.container.ops.TranslateOp;
import com.bytedance.pendah.sdk.viewinfo.container.ops.TextOp;
import com.bytedance.pendah.sdk.viewinfo.container.ops.ViewOp;
import com.bytedance.pendah.sdk.viewinfo.text.TypefaceNames;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.Stack;

public final class ContainerBuilder {

    /**
     * Every text container made during one build, whether or not it stayed in the tree. buildTree
     * appends them after the flattened non-text nodes.
     */
    private static final List<TextContainer> textContainers = new ArrayList<>();
    /**
     * Visible regions pushed by recordClips. They are popped in drawing order: one by buildTree,
     * then one by each view op met at the top level of buildContainerTree.
     */
    private static final Stack<Region> clipStack = new Stack<>();

    /**
     * Casting truncates toward zero, so 3.7 becomes 3 and -1.5 becomes -1; edges are not rounded
     * outward.
     */
    public static Rect toRect(RectF rectF) {
        if (rectF == null) {
            return null;
        } else {
            return new Rect((int) rectF.left, (int) rectF.top, (int) rectF.right, (int) rectF.bottom);
        }
    }

    public static Rect rectOf(float left, float top, float right, float bottom) {
        return new Rect((int) left, (int) top, (int) right, (int) bottom);
    }

    /**
     * @param view 根节点视图
     * @return 视图信息
     */
    public static List<Container> buildFromView(View view, Region clip) {
        // A null op list and an empty one both give null. The root rectangle is in the view's own
        // coordinates, from (0, 0) to its width and height.
        List<Op> ops = getViewOps(view);
        if (ops == null || ops.size() == 0) {
            return null;
        }
        return buildTree(new Rect(0, 0, view.getWidth(), view.getHeight()), ops, clip);
    }

    public static boolean hasOpsList(Object o) {
        try {
            // getDeclaredField looks only at the object's own class, not its superclasses. A
            // missing field, an inaccessible one, or a value that is not a list all end in false.
            Field field = o.getClass().getDeclaredField("_ops_list");
            List<?> ops = (List<?>) field.get(o);

            if (ops == null || ops.size() == 0) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static List<Container> buildFromObject(Object o, Region clip) {
        try {
            // The root rectangle is taken from the clip's bounds, so a null clip fails inside the
            // try and gives null. Elements that are not Op are dropped.
            Field field = o.getClass().getDeclaredField("_ops_list");
            List<?> ops = (List<?>) field.get(o);
            List<Op> opList = new ArrayList<Op>();
            for (int i = 0; i < ops.size(); i++) {
                if (ops.get(i) instanceof Op) {
                    opList.add((Op) ops.get(i));
                }
            }
            if (opList.size() == 0) {
                return null;
            }
            return buildTree(new Rect(clip.getBounds()), opList, clip);
        } catch (Exception e) {
            return null;
        }
    }

    public static List<Op> getViewOps(View view) {
        try {
            // getMethod finds only public methods, inherited ones included. A null list from
            // getOps throws inside the try and gives null, while an empty list gives an empty
            // list.
            Method getOps = view.getClass().getMethod("getOps");
            List<?> ops = (List<?>) getOps.invoke(view);
            List<Op> opList = new ArrayList<Op>();
            for (int i = 0; i < ops.size(); i++) {
                if (ops.get(i) instanceof Op) {
                    opList.add((Op) ops.get(i));
                }
            }
            return opList;
        } catch (Exception e) {
            return null;
        }
    }

    public static List<Op> getDrawableOps(Drawable drawable) {
        try {
            // Same lookup as getViewOps, made on the drawable's class.
            Method getOps = drawable.getClass().getMethod("getOps");
            List<?> ops = (List<?>) getOps.invoke(drawable);
            List<Op> opList = new ArrayList<Op>();
            for (int i = 0; i < ops.size(); i++) {
                if (ops.get(i) instanceof Op) {
                    opList.add((Op) ops.get(i));
                }
            }
            return opList;
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean hasViewOps(View view) {
        try {
            Method getOps = view.getClass().getMethod("getOps");
            List<?> ops = (List<?>) getOps.invoke(view);
            if (ops == null || ops.size() <= 0) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * @param bounds 根节点布局路径
     * @param ops    元素 Op 指令
     * @param clip   画布可见区域
     * @return 视图信息
     */
    private static List<Container> buildTree(Rect bounds, List<Op> ops, Region clip) {
        // 设置最小作用域
        ClipStack.setBounds(bounds);
        // 记录裁剪区域
        recordClips(clip, ops);
        // 合并文字 op
        TextLineGrouper.mergeTextOps(ops);
        // 构建元素树结构
        Container container = buildContainerTree(bounds, ops, clipStack.pop());
        // 去除无用的父节点
        List<Container> result = null;
        // When the root lies wholly outside the clip, the tree is null and the result stays null,
        // so no text containers are returned either.
        if (container != null) {
            collapseViewWrappers(container);
            result = collectLeaves(container);
            result.addAll(textContainers);
        }
        // 清理资源
        ClipStack.clear();
        // These static lists must be emptied here, or text containers and leftover regions would
        // leak into the next build.
        textContainers.clear();
        clipStack.clear();
        return result;
    }

    /**
     * 折叠父节点，如果父节点的大小接近唯一子节点的大小，把子节点合并进父节点
     */
    private static void collapseViewWrappers(Container root) {
        // The list is used as a FIFO queue. Every node is cast to StyledContainer, which all containers
        // built here extend. After a collapse the node stays at the head of the queue, so a chain
        // of single children collapses step by step.
        List<Container> stack = new ArrayList<>();
        stack.add(root);
        while (!stack.isEmpty()) {
            StyledContainer view = (StyledContainer) stack.get(0);
            if ("view".equals(view.name) && view.childCount() == 1) {
                StyledContainer child = (StyledContainer) view.children.get(0);
                // A view whose single child is text is never collapsed, so the text keeps its own
                // node; the view is then handled as an ordinary node.
                if ("text".equals(child.name) || !canCollapse(view, child)) {
                    stack.remove(0);
                    if (view.childCount() > 0) {
                        stack.addAll(view.children);
                    }
                } else {    // 折叠操作
                    // The child is dropped and its children are reattached to the view, which
                    // makes the view their parent. mergeFrom with false then folds the child's
                    // properties into the view.
                    view.children.clear();
                    if (child.childCount() > 0) {
                        for (Container grandChild : child.children) {
                            view.addChild(grandChild);
                        }
                    }
                    // 合并子视图属性
                    view.mergeFrom(child, false);
                }
            } else {
                stack.remove(0);
                if (view.childCount() > 0) {
                    stack.addAll(view.children);
                }
            }
        }
    }

    /**
     * 父节点与子节点的面积差不超过边框所占面积时可以折叠
     */
    private static boolean canCollapse(StyledContainer viewInfo, StyledContainer child) {
        // A border width of 0 or less never collapses. Example: border width 1, width 100,
        // height 50 and density 2 give 1 × 150 × 2 × 2 = 600. The parent collapses if its area
        // exceeds the child's by at most 600.
        final float borderWidth = viewInfo.borderWidth;
        if (borderWidth > 0) {
            // Density turns the border width, stored in density-independent units, back into
            // pixels to match the pixel areas.
            final float wrapperArea = borderWidth * (viewInfo.width() + viewInfo.height()) * 2.0F * DensityUtil.getDensity(AppContextHolder.getContext());
            if (viewInfo.area() - child.area() <= wrapperArea) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * 按 op 顺序记录裁剪路径
     */
    private static void recordClips(Region clip, List<Op> ops) {
        // The incoming clip goes in first, so it is popped last. Walking back from the last op,
        // each view op pushes the clip minus every opaque, shown view from that op to the end.
        // Example: opaque views A then B push clip, clip − B, and clip − B − A. Ops before A then
        // see neither view, ops between A and B lose only B's area, and ops after B see the whole
        // clip.
        clipStack.add(clip);
        if (ops != null && !ops.isEmpty()) {
            for (int i = ops.size() - 1; i >= 0; i--) {
                Op op = ops.get(i);
                if (op instanceof ViewOp) {
                    View base = ((ViewOp) op).view;
                    Rect baseBounds = new Rect();
                    base.getLocalVisibleRect(baseBounds);
                    boolean visible = true;
                    // 显示中且不透明的视图会遮挡下方内容，从裁剪区域中去除
                    if (base != null && base.isShown() && GroupInfo.getOpacity(base) == GroupInfo.ViewOpacity.OPAQUE) {
                        visible = false;
                    }
                    if (visible) {
                        clipStack.add(clip);
                    } else {
                        clip = new Region(clip);
                        // Working on a copy keeps regions already pushed unchanged, and the
                        // reduced clip carries on to view ops earlier in the list.
                        clip.op(baseBounds, Region.Op.DIFFERENCE);
                        clipStack.add(clip);
                    }
                }
            }
        }
    }

    /**
     * 广度优先收集所有非文字节点
     */
    private static List<Container> collectLeaves(Container root) {
        // Inner nodes are kept as well as leaves, root first. Text nodes are skipped because
        // buildTree appends them from textContainers.
        List<Container> containers = new ArrayList<>();
        Queue<Container> queue = new ArrayDeque<>();
        queue.add(root);
        while (!queue.isEmpty()) {
            Container container = queue.remove();
            if (!(container instanceof TextContainer)) {
                containers.add(container);
            }
            if (!container.isLeaf()) {
                queue.addAll(container.children);
            }
        }
        return containers;
    }

    private static Container buildContainerTree(Rect bounds, List<Op> ops, Region clip) {
        // Nested group ops call this again with their own bounds and elements, sharing the same
        // ClipStack state and clip. A null or empty clip ends the branch with no container.
        if (bounds == null || ops == null || ops.isEmpty() || clip == null || clip.isEmpty()) {
            return null;
        }
        float density = DensityUtil.getDensity(AppContextHolder.getContext());
        List<Container> stack = new ArrayList<>();
        // 根据裁剪区映射模型区域
        Region boundsRegion = new Region(bounds);
        // 已超出屏幕校正范围，不需要展示
        Region innerRegion = ClipStack.applyToRegion(boundsRegion, clip);
        // The root is sized to the part of bounds that stays visible after the transforms and the
        // clip.
        if (innerRegion == null || innerRegion.isEmpty()) {
            return null;
        }
        StyledContainer container = new StyledContainer(innerRegion.getBounds());
        int level = 0;
        // The stack list holds one container per opened layer, and index level marks the one that
        // new children go into; level 0 is the root.
        stack.add(0, container);
        // 记录每次保存是否新增了层级
        Stack<Integer> worked = new Stack<>();
        // worked keeps one entry per save: 1 for SaveLayerOp, 0 for a save FlagOp. On restore,
        // one entry is popped for each save removed from ClipStack and level drops by its value.
        // Every save that restoreToSave removes needs an entry here.
        for (int i = 0; i < ops.size(); i++) {
            Op op = ops.get(i);
            if (op instanceof TextOp) {
                // Text that falls outside the clip gives null, which insertContainer ignores. Only
                // non-null text is recorded for the final list.
                TextContainer textContainer = toTextContainer((TextOp) op, density, clip);
                insertContainer(stack.get(level), textContainer);
                if (textContainer != null) {
                    textContainers.add(textContainer);
                }
            } else if (op instanceof ElementGroupOp) {
                ElementGroupOp groupOp = (ElementGroupOp) op;
                Container styledContainer;
                if (groupOp.elements != null && !groupOp.elements.isEmpty()) {
                    // A group with elements becomes a subtree built recursively. An empty group
                    // becomes a single container made from the op's own bounds and style.
                    styledContainer = buildContainerTree(groupOp.bounds, groupOp.elements, clip);
                } else {
                    styledContainer = toStyledContainer(groupOp, density, clip);
                }
                insertContainer(stack.get(level), styledContainer);
            } else if (op instanceof ChildListOp) {
                ChildListOp listOp = (ChildListOp) op;
                Container styledContainer;
                if (listOp.children != null && !listOp.children.isEmpty()) {
                    styledContainer = buildContainerTree(listOp.bounds, listOp.children, clip);
                } else {
                    styledContainer = toStyledContainer(listOp, density, clip);
                }
                insertContainer(stack.get(level), styledContainer);
            } else if (op instanceof BoundsOp) {
                StyledContainer styledContainer = toStyledContainer((BoundsOp) op, density, clip);
                insertContainer(stack.get(level), styledContainer);
            } else if (op instanceof BlendOp) {
                // A blend op covers the whole current bounds, so it becomes a container over the
                // visible part of those bounds, carrying only the blend color.
                Region region = ClipStack.applyToRegion(new Region(bounds), clip);
                if (region != null) {
                    StyledContainer container2 = new StyledContainer(region.getBounds());
                    container2.color = ((BlendOp) op).color;
                    insertContainer(stack.get(level), container2);
                }
            } else if (op instanceof SaveLayerOp) {
                SaveLayerOp layerOp = (SaveLayerOp) op;
                // The save is recorded before the layer bounds are mapped, so a later restore
                // drops everything added after it.
                ClipStack.addSave(layerOp.count);
                StyledContainer container2;
                Region layerClip = ClipStack.applyToRegion(new Region(layerOp.bounds), clip);
                // An invisible layer still gets an empty container, keeping level and the stack in
                // step with the value pushed on worked.
                if (layerClip == null) {
                    container2 = new StyledContainer(rectOf(0, 0, 0, 0));
                } else {
                    container2 = new StyledContainer(layerClip.getBounds());
                }
                level++;
                // Adding at index level inserts rather than replaces. An entry left by an earlier
                // restored layer shifts up, and no layer entry is ever removed from the stack.
                stack.add(level, container2);
                worked.push(1);
            } else if (op instanceof FlagOp) {
                FlagOp flagOp = (FlagOp) op;
                if (flagOp.isSave) {
                    ClipStack.addSave(flagOp.saveCount);
                    worked.push(0);
                } else {
                    // Example: if the restore pops a layer save and then a later ordinary save,
                    // steps is 2. worked yields 0 and then 1, so level falls by 1.
                    int step = ClipStack.restoreToSave(flagOp.saveCount);
                    while (step > 0) {
                        int steps = worked.pop();
                        level -= steps;
                        step--;
                    }
                }
            } else if (op instanceof RotateOp) {
                // Transforms only update ClipStack. They change where later regions land, not any
                // existing container.
                ClipStack.addRotate(((RotateOp) op).angle);
            } else if (op instanceof ScaleOp) {
                ScaleOp scaleOp = (ScaleOp) op;
                ClipStack.addScale(scaleOp.sx, scaleOp.sy);
            } else if (op instanceof TranslateOp) {
                TranslateOp translateOp = (TranslateOp) op;
                ClipStack.addTranslate(translateOp.dx, translateOp.dy);
            } else if (op instanceof ClipOp) {
                ClipOp clipOp = (ClipOp) op;
                // The region is copied before it is recorded, so the op's own region stays
                // unchanged.
                Region rect = new Region(clipOp.region);
                ClipStack.addClip(rect, clipOp.op);
                // A rounded clip also produces a container carrying the corner radii divided by
                // density; e.g. 16 px at density 2 gives 8.
                if (clipOp.hasRadius()) {
                    Region newBounds = ClipStack.applyToRegion(rect, clip);
                    if (newBounds != null) {
                        StyledContainer radiusContainer = new StyledContainer(newBounds.getBounds());
                        radiusContainer.topLeftRadius = clipOp.topLeftRadius / density;
                        radiusContainer.bottomRightRadius = clipOp.bottomRightRadius / density;
                        radiusContainer.bottomLeftRadius = clipOp.bottomLeftRadius / density;
                        radiusContainer.topRightRadius = clipOp.topRightRadius / density;
                        insertContainer(stack.get(level), radiusContainer);
                    }
                }
            } else if (op instanceof ViewOp) {
                // Switches to the region recordClips prepared for the ops that follow this view.
                clip = clipStack.pop();
            }
        }
        // When layers were opened, every layer container, the root included, becomes a sibling
        // under a fresh container with the root's visible bounds.
        if (stack.size() > 1) {
            StyledContainer realContainer = new StyledContainer(innerRegion.getBounds());
            for (Container child : stack) {
                realContainer.addChild(child);
            }
            container = realContainer;
        }
        return container;
    }

    private static void insertContainer(Container parent, Container target) {
        if (parent == null || target == null) {
            return;
        }
        // A childless parent takes the target directly, with no relation checks.
        if (parent.isLeaf()) {
            parent.addChild(target);
            return;
        }
        boolean inserted = false;
        Iterator<Container> it = parent.children.iterator();
        while (it.hasNext()) {
            Container child = it.next();
            // Relations are checked against the existing children in order, and the loop ends at
            // the first SAME or INSIDE match.
            int relation = ContainerRelation.relationOf(child, target);
            if (relation == ContainerRelation.SAME) { // 相同元素，只能存在一个
                // Only one of two same-area containers is kept, and the higher kind wins, e.g.
                // text (3) over image (2). A winning target takes the child's place and children
                // and is added below. Otherwise the child absorbs the target, which is then
                // dropped.
                if (target.getKind() > child.getKind()) {
                    target.mergeFrom(child, true);
                    it.remove();
                } else {
                    child.mergeFrom(target, false);
                    inserted = true;
                }
                break;
            } else if (relation == ContainerRelation.INSIDE) { // 目标节点在子节点内部
                inserted = true;
                insertContainer(child, target);
                break;
            } else if (relation == ContainerRelation.CONTAINS) { // 目标节点包含子节点
                // The target can enclose several siblings, so the loop goes on after moving each
                // one under it.
                target.parent = child.parent;
                target.addChild(child);
                it.remove();
            }
        }
        if (!inserted) {
            parent.addChild(target);
        }
    }

    private static TextContainer toTextContainer(TextOp op, float density, Region clip) {
        // 根据裁剪区映射模型区域
        Region opBounds = new Region(op.rect);
        // 已超出裁剪区，不需要展示
        Region textBounds = ClipStack.applyToRegion(opBounds, clip);
        if (textBounds == null) {
            return null;
        }
        TextContainer container = new TextContainer(textBounds.getBounds());
        if (op.alpha >= 0) {
            container.alpha = op.alpha;
        }
        container.content = op.text;
        container.fontColor = op.color;
        // Sizes and spacings are divided by density to turn pixels into density-independent units;
        // e.g. a 42 px text size at density 3 gives 14.
        container.textSize = op.textSize / density;
        if (op.typeface != null) {
            container.fontFamily = TypefaceNames.nameOf(op.typeface);
            // Typeface.getWeight exists only from API 28, so on older systems fontWeight stays 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                container.fontWeight = op.typeface.getWeight();
            }
        }
        container.lineHeight = op.lineHeight / density;
        container.lineSpacing = op.lineSpacing / density;
        container.letterSpacing = op.letterSpacing / density;
        return container;
    }

    private static StyledContainer toStyledContainer(BoundsOp op, float density, Region clip) {
        // 根据裁剪区映射模型区域
        Region opBounds = new Region(op.bounds);
        Region clipBounds = ClipStack.applyToRegion(opBounds, clip);
        if (clipBounds == null) {
            return null;
        }
        StyledContainer container;
        // Space, element group and child list ops become image containers (kind 2); all other ops
        // become plain styled containers.
        if (op instanceof SpaceOp || op instanceof ElementGroupOp || op instanceof ChildListOp) {
            container = new ImageContainer(clipBounds.getBounds());
        } else {
            container = new StyledContainer(clipBounds.getBounds());
        }
        container.color = op.color;
        // A negative alpha leaves the container's alpha at -1, meaning unset.
        if (op.alpha >= 0) {
            container.alpha = op.alpha;
        }
        container.topLeftRadius = op.topLeftRadius / density;
        container.topRightRadius = op.topRightRadius / density;
        container.bottomRightRadius = op.bottomRightRadius / density;
        container.bottomLeftRadius = op.bottomLeftRadius / density;
        // Border width is stored in density-independent units, and canCollapse multiplies it back
        // by density.
        container.borderWidth = op.strokeWidth / density;
        container.borderColor = op.strokeColor;
        return container;
    }

}
