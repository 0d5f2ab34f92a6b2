/*
 * Mirrors a view hierarchy as nodes with screen bounds, prunes what is hidden, and turns the rest
 * into ViewInfo objects for a dump. Each node links to its parent and shares one covered Region
 * and one z-order source with it. computeVisibility, run on nodes topmost first, grows that
 * region, drops nodes that add nothing, and stamps kept nodes with an order. buildViewInfo then
 * walks the kept tree depth-first without recursion, building each child before its group and
 * turning order into zIndex. Views without a dedicated node type get style and text containers
 * from ContainerBuilder.
 */
package com.bytedance.pendah.sdk.viewinfo.viewtree;

import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bytedance.pendah.sdk.util.PlatformUtils;
import com.bytedance.pendah.sdk.viewinfo.AppContextHolder;
import com.bytedance.pendah.sdk.viewinfo.GroupInfo;
import com.bytedance.pendah.sdk.viewinfo.ViewInfo;
import com.bytedance.pendah.sdk.viewinfo.container.Container;
import com.bytedance.pendah.sdk.viewinfo.container.ContainerBuilder;
import com.bytedance.pendah.sdk.viewinfo.container.StyledContainer;
import com.bytedance.pendah.sdk.viewinfo.container.TextContainer;
import com.bytedance.pendah.sdk.viewinfo.dump.ChildrenNode;
import com.bytedance.pendah.sdk.viewinfo.dump.ChildrenViewInfo;
import com.bytedance.pendah.sdk.viewinfo.dump.FontNode;
import com.bytedance.pendah.sdk.viewinfo.dump.ImageNode;
import com.bytedance.pendah.sdk.viewinfo.dump.ProgressViewInfo;
import com.bytedance.pendah.sdk.viewinfo.dump.SpannedTextInfo;
import com.bytedance.pendah.sdk.viewinfo.dump.StyledNode;
import com.bytedance.pendah.sdk.viewinfo.dump.TextNode;
import com.bytedance.pendah.sdk.viewinfo.dump.WebViewInfo;
import com.bytedance.pendah.sdk.viewinfo.model.JsonWritable;
import com.bytedance.pendah.sdk.viewinfo.model.TextInfo;
import com.bytedance.pendah.sdk.viewinfo.model.ViewDescriptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

public final class ViewTreeNode {
    /**
     * Screen-space rectangle of the view, fixed at construction.
     */
    final Rect bounds;
    View view;
    ViewTreeNode parent;
    LinkedList<ViewTreeNode> children = new LinkedList<>();
    //已被可见节点覆盖的屏幕区域，与父节点共享
    Region coveredRegion;
    /**
     * Screen-space area this node keeps. For a leaf checked against coveredRegion, it is the rect
     * minus what was already covered; for a node with kept children, it is the whole visible rect.
     * buildViewInfo and createViewInfo translate it, so computeVisibility must have set it first.
     */
    Region region;
    /**
     * Value taken from the order provider. zIndex is base + provider.zIndex - order, so base 10,
     * provider 5 and order 3 give 12, and a larger order gives a lower zIndex.
     */
    int order;
    boolean visible;
    ViewTreeLoader orderProvider;
    boolean checked;

    /**
     * Children are prepended, so the list runs opposite to construction order. The child shares
     * the parent's coveredRegion object, so covering recorded by any node is seen by all. A node
     * without a parent gets no coveredRegion or orderProvider here. Bounds are in screen
     * coordinates: a 100x50 view at (10,20) gives (10,20,110,70).
     */
    ViewTreeNode(View v, ViewTreeNode parentNode) {
        this.view = v;
        if (parentNode != null) {
            this.parent = parentNode;
            parentNode.children.addFirst(this);
            this.coveredRegion = parentNode.coveredRegion;
            this.orderProvider = parentNode.orderProvider;
        }
        int[] location = new int[]{0, 0};
        v.getLocationOnScreen(location);
        bounds = new Rect(location[0], location[1], location[0] + v.getWidth(), location[1] + v.getHeight());
    }

    /**
     * Builds a parentless node whose bounds are the given rect's top-left plus the view's position
     * in its parent: origin (100,200) and a 50x30 view at (10,20) give (110,220,160,250). No
     * coveredRegion, orderProvider or child link is set.
     */
    public ViewTreeNode(Rect region, View view) {
        this.view = view;
        int left = region.left + view.getLeft();
        int top = region.top + view.getTop();
        this.bounds = new Rect(left, top, left + view.getWidth(), top + view.getHeight());
    }

    final void removeChild(ViewTreeNode child) {
        if (this.children != null && !this.children.isEmpty()) {
            this.children.remove(child);
        }
    }

    /**
     * Call on nodes topmost first. Each visible node adds its rect to the shared coveredRegion,
     * and later nodes lose the part already covered. A node that neither shows nor keeps content
     * (hole) is removed from its parent, so a parent checked after its children sees only the kept
     * ones. Returns false only when such a node has no parent.
     */
    final boolean computeVisibility(Rect offset, ViewDescriptor viewDescriptor) {
        boolean hole = true;
        Rect rectExt = new Rect();
        // rectExt receives the clipped on-screen rect; the call returns false when no part of the
        // view shows.
        boolean partVisible = view.getGlobalVisibleRect(rectExt);

        // Only an exact class match counts, so subclasses of View keep their unadjusted rect.
        if (view.getClass() == View.class) {
            adjustForLayerInsets(view, rectExt);
        }
        if (offset != null) {
            rectExt.offset(offset.left, offset.top);
        }
        // hole is still true here, so the node is removed from its parent further down.
        if (!partVisible) {
            this.visible = false;
            if (AppContextHolder.isDebugEnabled()) {
                Log.e("ViewInfo", "Not part visible,remove it: " + view.toString());
            }
        } else if (this.children.isEmpty()) {
            // Layer 2 is treated the same as an opaque view.
            if (viewDescriptor.getLayer(view) == 2 || GroupInfo.getOpacity(view) == GroupInfo.ViewOpacity.OPAQUE) {
                //判断是否完全不透明
                if (AppContextHolder.isDebugEnabled()) {
                    Log.e("ViewInfo", "Opaque, keep it: " + view.toString());
                }
                region = new Region(rectExt);
                region.op(this.coveredRegion, Region.Op.DIFFERENCE);
                // A fully covered leaf keeps hole true and is removed.
                visible = !region.isEmpty();

            } else {
                region = new Region(rectExt);
                //半透明时只保留未被覆盖的部分
                if (GroupInfo.getOpacity(this.view) == GroupInfo.ViewOpacity.TRANSLUCENT) {
                    region.op(this.coveredRegion, Region.Op.DIFFERENCE);

                    // hole is set from the emptiness test first. A leaf with uncovered area but no
                    // order provider therefore gets hole false and stays in the tree without an
                    // order.
                    if ((hole = region.isEmpty()) || orderProvider == null) {
                        if (AppContextHolder.isDebugEnabled()) {
                            Log.e("ViewInfo", "Translucence but covered, remove it: " + view.toString());
                        }
                    } else {
                        if (AppContextHolder.isDebugEnabled()) {
                            Log.e("ViewInfo", "Translucence so Not cover Others, keep it: " + view.toString());
                        }
                        order = orderProvider.allocateZIndex(false);
                    }
                } else {
                    if (AppContextHolder.isDebugEnabled()) {
                        Log.e("ViewInfo", "Transparent,remove it: " + view.toString());
                    }
                }
                // Non-opaque leaves never count as visible, so they add nothing to coveredRegion
                // and hide nothing checked after them.
                visible = false;
            }

        } else {
            // A node with kept children is never removed here: it is either visible or, with hole
            // false, kept as see-through.
            if (viewDescriptor.getLayer(view) == 2 || GroupInfo.getOpacity(view) == GroupInfo.ViewOpacity.OPAQUE) {
                if (AppContextHolder.isDebugEnabled()) {
                    Log.e("ViewInfo", "Opaque and has child,keep it: " + view.toString());
                }
                visible = true;
            } else {
                if (AppContextHolder.isDebugEnabled()) {
                    Log.e("ViewInfo", "Transparent but has child showing, keep it: " + view.toString());
                }
                hole = false;
                if (orderProvider != null) {
                    order = orderProvider.allocateZIndex(false);
                }
            }
            // Kept whole, not reduced by coveredRegion.
            region = new Region(rectExt);
        }

        if (visible) {
            // The full rect, not the uncovered region, is added, so views checked later lose any
            // overlap with it.
            coveredRegion.op(rectExt, Region.Op.UNION);
            if (orderProvider != null) {
                // The flag is true only for WebViews and layer-2 views.
                order = orderProvider.allocateZIndex(view instanceof WebView || viewDescriptor.getLayer(view) == 2);
            }
        } else if (hole) {
            if (parent == null) {
                return false;
            }
            parent.removeChild(this);
        }
        return true;
    }

    /**
     * Shrinks the rect by the positive insets of a single GradientDrawable layer, counting
     * negative insets as 0. It applies only when the view is not clipped: a 100x40 view at (0,0)
     * with left inset 8 and top inset 4 becomes (8,4,100,40).
     */
    private static void adjustForLayerInsets(View view, Rect rectExt) {
        Drawable drawable = view.getBackground();

        if (drawable instanceof LayerDrawable) {
            LayerDrawable layerDrawable = (LayerDrawable) drawable;
            if (layerDrawable.getNumberOfLayers() == 1 && layerDrawable.getDrawable(0) instanceof GradientDrawable) {
                int left = layerDrawable.getLayerInsetLeft(0) > 0 ? layerDrawable.getLayerInsetLeft(0) : 0;
                int top = layerDrawable.getLayerInsetTop(0) > 0 ? layerDrawable.getLayerInsetTop(0) : 0;
                int right = layerDrawable.getLayerInsetRight(0) > 0 ? layerDrawable.getLayerInsetRight(0) : 0;
                int bottom = layerDrawable.getLayerInsetBottom(0) > 0 ? layerDrawable.getLayerInsetBottom(0) : 0;
                if (rectExt.width() == view.getWidth() && rectExt.height() == view.getHeight()) {
                    rectExt.set(new Rect(rectExt.left + left, rectExt.top + top, rectExt.right - right, rectExt.bottom - bottom));
                }
            }
        }
    }

    @Override
    public final String toString() {
        return "isVisible:" + visible + " " + view.toString();
    }

    public final ViewInfo buildViewInfo(ViewDescriptor viewDescriptor) {
        ViewTreeNode rootNode = this;
        Stack<List<JsonWritable>> floorBuf = new Stack<>();
        //待遍历的节点，深度优先
        LinkedList<ViewTreeNode> stateList = new LinkedList<>();
        // A root that is not a group with kept children skips the loop and goes to the leaf path
        // at the end.
        if (this.view instanceof ViewGroup && !this.children.isEmpty()) {
            stateList.addFirst(rootNode);
        }
        ViewTreeNode lastNode = null;
        while (!stateList.isEmpty()) {
            ViewTreeNode current = stateList.peekFirst();
            // Every node uses the root's order provider, so zIndex falls as order rises across the
            // whole tree.
            int zIndex = this.orderProvider.getBaseZIndex() + this.orderProvider.zIndex - current.order;
            if (current.view instanceof ViewGroup && !current.children.isEmpty()) {
                // lastNode is a child of current only right after current's last child has been
                // finished, which marks the return visit; any other value means a first visit.
                if (lastNode == null || lastNode.parent != current) {
                    //这里就代表要去蹦子节点了
                    floorBuf.push(new ArrayList<>());
                    // Pushed in reverse so that children.get(0), the last child constructed, lands
                    // on top and is processed first.
                    for (int i = current.children.size() - 1; i >= 0; i--) {
                        stateList.addFirst(current.children.get(i));
                    }
                } else {
                    //对象生成前缓冲区
                    List<JsonWritable> lst = floorBuf.pop();
                    Region region = new Region();
                    //转换为相对自身的坐标
                    current.region.translate(-current.bounds.left, -current.bounds.top, region);
                    // Only containers after the first are added, one level above the group at
                    // zIndex + 1.
                    JsonWritable[] infos = createChildInfos(ContainerBuilder.buildFromView(current.view, region), current, zIndex + 1);
                    if (infos != null) {
                        Collections.addAll(lst, infos);
                    }
                    // After the pop, an empty buffer stack means current is the outermost group,
                    // so its info is returned rather than added to a parent.
                    List<JsonWritable> ret = floorBuf.isEmpty() ? null : floorBuf.peek();
                    JsonWritable[] writableArr = new JsonWritable[0];
                    // The descriptor (the decorators) may build a group itself, from its kept children.
                    ViewInfo node = viewDescriptor == null ? null : viewDescriptor.build(current.view, current.bounds, current.children, zIndex);
                    if (node == null) {
                        node = new ChildrenViewInfo(viewDescriptor, current.view, current.bounds, lst.toArray(writableArr), zIndex);
                    }
                    if (ret == null) {
                        return node;
                    }
                    ret.add(node);
                    // The group is removed from the stack only after its info is built, so it
                    // stays there while its children are processed.
                    stateList.pollFirst();
                }
            } else {
                // A leaf goes into the buffer of the group currently being built.
                List<JsonWritable> lst = floorBuf.peek();
                JsonWritable node = createViewInfo(viewDescriptor, current, zIndex);
                lst.add(node);
                stateList.pollFirst();
            }
            lastNode = current;
        }
        // Reached only when this node is not a ViewGroup with children (a leaf window, or a list
        // item a decorator builds). Its zIndex comes from its order as inside a group.
        return createViewInfo(viewDescriptor, rootNode, orderProvider.getBaseZIndex() + orderProvider.zIndex - order);
    }

    private static ViewInfo createViewInfo(ViewDescriptor viewDescriptor, ViewTreeNode treeNode, int zIndex) {
        ViewInfo node;
        // The descriptor comes first; the checks below run only when it is absent or returns null.
        if (viewDescriptor == null || (node = viewDescriptor.build(treeNode.view, treeNode.bounds, treeNode.children, zIndex)) == null) {
            // Info attached to the view takes precedence over the type checks: TextInfo gets a
            // TextNode, and a ViewInfo is used as given.
            Object info = AppContextHolder.getAttachedInfo(treeNode.view);
            if (info instanceof TextInfo) {
                node = new TextNode(viewDescriptor, treeNode.view, treeNode.bounds, (TextInfo) info, zIndex);
            } else if (info instanceof ViewInfo) {
                node = (ViewInfo) info;
            } else if (treeNode.view instanceof ImageView) {
                if (!ContainerBuilder.hasViewOps(treeNode.view)) {
                    node = new ImageNode(viewDescriptor, treeNode.view, treeNode.bounds, zIndex);
                } else {
                    //直接走兜底只能看到内容，没有详细属性
                    node = null;
                }
            } else if (treeNode.view instanceof TextView) {
                if (!ContainerBuilder.hasViewOps(treeNode.view)) {
                    node = new SpannedTextInfo(viewDescriptor, treeNode.view, treeNode.bounds, zIndex);
                } else {
                    //直接走兜底只能看到内容，没有详细属性
                    node = null;
                }
            } else if (viewDescriptor != null && !PlatformUtils.isRestrictedType(viewDescriptor.getType())
                    && treeNode.view instanceof WebView) {
                // Reached only with a descriptor whose type is not restricted; a WebView without
                // one takes the fallback.
                node = new WebViewInfo(viewDescriptor, treeNode.view, treeNode.bounds, zIndex);
            } else if (treeNode.view instanceof ProgressBar && !ContainerBuilder.hasViewOps(treeNode.view)) {
                node = new ProgressViewInfo(viewDescriptor, treeNode.view, treeNode.bounds, zIndex);
            } else {
                node = null;
            }
            // Fallback path: the first container styles the node itself and the rest become
            // children at zIndex + 1. With no containers, a plain dump ViewInfo is made.
            if (node == null) {
                Region region = new Region();
                treeNode.region.translate(-treeNode.bounds.left, -treeNode.bounds.top, region);
                List<Container> containers = ContainerBuilder.buildFromView(treeNode.view, region);
                JsonWritable[] children = createChildInfos(containers, treeNode, zIndex + 1);
                // children is null when there is exactly one container, which then gives a
                // StyledNode.
                if (containers != null && containers.size() > 0) {
                    if (children != null) {
                        node = new ChildrenNode(treeNode.view, (StyledContainer) containers.get(0), treeNode.bounds, children, zIndex);
                    } else {
                        node = new StyledNode(treeNode.view, (StyledContainer) containers.get(0), treeNode.bounds, zIndex);
                    }
                } else {
                    node = new com.bytedance.pendah.sdk.viewinfo.dump.ViewInfo(viewDescriptor, treeNode.view, treeNode.bounds, zIndex);
                }
            }
        }
        return node;
    }

    /**
     * Index 0 is skipped because it is the node's own container, so three containers yield two
     * children and fewer than two yield null. Non-text containers are cast to StyledContainer.
     */
    private static JsonWritable[] createChildInfos(List<Container> containers, ViewTreeNode node, int zIndex) {
        JsonWritable[] children;
        if (containers != null && containers.size() > 1) {
            children = new JsonWritable[containers.size() - 1];
            for (int i = 1; i < containers.size(); i++) {
                Container child = containers.get(i);
                if (child instanceof TextContainer) {
                    children[i - 1] = new FontNode(node.view, (TextContainer) child, node.bounds, zIndex);
                } else {
                    children[i - 1] = new StyledNode(node.view, (StyledContainer) containers.get(i), node.bounds, zIndex);
                }
            }
        } else {
            children = null;
        }
        return children;
    }
}
