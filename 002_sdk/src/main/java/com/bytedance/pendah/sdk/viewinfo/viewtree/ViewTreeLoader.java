/*
 * Captures on-screen views as a tree of ViewTreeNode objects and turns that tree into ViewInfo
 * output. loadViews (several window root views) and loadViewTree (one view and rect) walk each
 * hierarchy depth-first with a deque used as a stack. The walk prunes nodes that are empty,
 * hidden, off-screen or on layer 1, and orders each group's children by drawing order, then by
 * elevation. Every node gets this loader as orderProvider, which supplies the screen size and
 * hands out z-indices through allocateZIndex, so baseZIndex must be set before any node allocates
 * one. buildViewInfos and buildViewInfoData then convert the stored roots.
 */
package com.bytedance.pendah.sdk.viewinfo.viewtree;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;

import com.bytedance.pendah.sdk.util.Reflector;
import com.bytedance.pendah.sdk.viewinfo.ViewInfo;
import com.bytedance.pendah.sdk.viewinfo.lifecycle.ActivityLifecycleTracker;
import com.bytedance.pendah.sdk.viewinfo.model.JsonWritable;
import com.bytedance.pendah.sdk.viewinfo.model.ViewDescriptor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public final class ViewTreeLoader {
    /**
     * -1 means unset; allocateZIndex and getBaseZIndex throw until a caller sets it. A value of 0
     * selects the wider 10000 gap per parent.
     */
    public int baseZIndex = -1;
    /**
     * With screenWidth, the display size in pixels: the real size, including system decorations,
     * from API 17 on. isVisibleNode uses it to drop nodes lying fully off-screen.
     */
    int screenHeight;
    /**
     * Roots from the last loadViews or loadViewTree call, read by both build methods.
     */
    private ViewTreeNode[] nodes;
    /**
     * Incremented once per allocateZIndex call and never reset; buildViewInfos sizes its result
     * from it, so it must be at least the number of visible nodes reached there.
     */
    private int nodeCount;
    /**
     * Cached reflective handles: [0] is isChildrenDrawingOrderEnabled and [1] is
     * getChildDrawingOrder.
     */
    private Method[] childOrderMethods;
    /**
     * Running counter behind allocateZIndex; this class never resets it.
     */
    int zIndex;
    int screenWidth;

    public ViewTreeLoader() {
        // Needs ActivityLifecycleTracker's appContext at construction time to reach the
        // WindowManager.
        WindowManager wm = (WindowManager) ActivityLifecycleTracker.peekInstance().appContext.getSystemService(Context.WINDOW_SERVICE);
        Point screenSize = new Point();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // getRealSize includes areas such as the navigation bar; before API 17 only getSize is
            // available, which leaves them out.
            wm.getDefaultDisplay().getRealSize(screenSize);
        } else {
            wm.getDefaultDisplay().getSize(screenSize);
        }
        this.screenWidth = screenSize.x;
        this.screenHeight = screenSize.y;
    }

    /**
     * Each call adds 20 and returns the new value. A node with children then reserves a further
     * block (10000 when baseZIndex is 0, else 2000) before the next value. E.g. from zIndex 0 with
     * baseZIndex 0, a parent gets 20 and moves the counter to 10020, so its first child gets
     * 10040.
     */
    final int allocateZIndex(boolean hasChildren) {
        if (this.baseZIndex == -1) {
            throw new IllegalStateException("Must set baseZIndex before loadViewTreeJson");
        }
        this.nodeCount++;
        this.zIndex += 20;
        int currentZIndex = this.zIndex;
        if (hasChildren) {
            this.zIndex += this.baseZIndex == 0 ? 10000 : 2000;
        }
        return currentZIndex;
    }

    public final int getBaseZIndex() {
        if (this.baseZIndex == -1) {
            throw new IllegalStateException("Must set baseZIndex before loadViewTreeJson");
        }
        return this.baseZIndex;
    }

    /**
     * Walks the stored roots depth-first, taking them in root order, and writes each visible
     * node's ViewInfo in visit order. ViewInfos from each result's getChildren are gathered
     * separately and appended after all tree entries. Needs a prior load call so that nodes is
     * non-null.
     */
    public final ViewInfo[] buildViewInfos(ViewDescriptor viewDescriptor) {
        ViewInfo[] result = new ViewInfo[this.nodeCount];
        LinkedList<ViewTreeNode> pending = new LinkedList<>(Arrays.asList(this.nodes));
        LinkedList<ViewInfo> virtualLayerNodes = new LinkedList<>();
        int index = 0;
        while (!pending.isEmpty()) {
            ViewTreeNode node = pending.pop();
            // A null or invisible node is skipped with its whole subtree and takes no slot, so
            // trailing entries of result stay null when nodeCount exceeds the nodes built.
            if (node != null && node.visible) {
                result[index] = node.buildViewInfo(viewDescriptor);
                List<ViewInfo> list = result[index].getChildren();
                if (list != null) {
                    virtualLayerNodes.addAll(list);
                }
                index++;
                if (!node.children.isEmpty()) {
                    for (ViewTreeNode viewTreeNode : node.children) {
                        // addFirst per child reverses the order: children [a, b, c] are visited c,
                        // b, a, each with its full subtree before the next.
                        pending.addFirst(viewTreeNode);
                    }
                }
            }
        }
        if (!virtualLayerNodes.isEmpty()) {
            // Tree entries keep their positions, and the gathered ViewInfos fill the tail in the
            // order collected.
            ViewInfo[] array = new ViewInfo[virtualLayerNodes.size() + result.length];
            System.arraycopy(result, 0, array, 0, result.length);
            int size = result.length;
            Iterator<ViewInfo> it = virtualLayerNodes.iterator();
            while (it.hasNext()) {
                array[size] = it.next();
                size++;
            }
            return array;
        }
        return result;
    }

    /**
     * Builds only the roots, one entry per root in root order. Gives null before any load, or when
     * loadViews kept no root.
     */
    public final JsonWritable[] buildViewInfoData(ViewDescriptor viewDescriptor) {
        if (this.nodes != null && this.nodes.length != 0) {
            JsonWritable[] jsonWritableArray = new JsonWritable[this.nodes.length];
            for (int i = 0; i < jsonWritableArray.length; i++) {
                jsonWritableArray[i] = this.nodes[i].buildViewInfo(viewDescriptor);
            }
            return jsonWritableArray;
        }
        return null;
    }

    // The drawing-order methods of ViewGroup are not public, so they are looked up through getDeclaredMethod itself.
    private Method[] getChildOrderMethods() throws IllegalAccessException, InvocationTargetException {
        // Cached only after a successful lookup; if getDeclaredMethod itself is not found, nothing
        // is cached and the lookup repeats on every call.
        if (this.childOrderMethods != null) {
            return this.childOrderMethods;
        }
        Method getDeclaredMethodMethod = null;
        try {
            getDeclaredMethodMethod = Class.class.getDeclaredMethod("getDeclaredMethod", String.class, Class[].class);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        if (getDeclaredMethodMethod != null) {
            this.childOrderMethods = new Method[2];
            // The null argument passes no parameter types for the no-argument method; the second
            // lookup matches getChildDrawingOrder(int, int).
            this.childOrderMethods[0] = (Method) getDeclaredMethodMethod.invoke(ViewGroup.class, "isChildrenDrawingOrderEnabled", null);
            this.childOrderMethods[1] = (Method) getDeclaredMethodMethod.invoke(ViewGroup.class, "getChildDrawingOrder", new Class[]{Integer.TYPE, Integer.TYPE});
            this.childOrderMethods[0].setAccessible(true);
            this.childOrderMethods[1].setAccessible(true);
        }
        return this.childOrderMethods;
    }

    /**
     * Builds one tree per root view and stores the non-null results as nodes, in input order; a
     * null or empty array leaves nodes as it was. All trees share one Region, which each root gets
     * as coveredRegion.
     */
    public final void loadViews(ViewDescriptor viewDescriptor, View[] views) {
        if (views != null && views.length > 0) {
            LinkedList<ViewTreeNode> roots = new LinkedList<>();
            Region region = new Region();
            for (View view : views) {
                Rect winFrame = null;
                // The window frame comes from the view root's mWinFrame field through reflection;
                // it stays null if either lookup gives null.
                Object viewRootImpl = Reflector.getInstance().on(view).call(View.class, "getViewRootImpl", new Class[0]).get();
                if (viewRootImpl != null) {
                    Object o = Reflector.getInstance().on(viewRootImpl).field("mWinFrame").get();
                    if (o != null) {
                        winFrame = (Rect) o;
                    }
                }
                // For a popup the frame is rebuilt at the window's layout x/y with the same size;
                // e.g. a 300x200 frame with offset (40, 500) becomes (40, 500, 340, 700).
                if (isInPopupWindow(view)) {
                    Point offset = getViewRootOffset(view);
                    if (winFrame != null && offset != null) {
                        winFrame = new Rect(offset.x, offset.y, winFrame.width() + offset.x, winFrame.height() + offset.y);
                    }
                }
                ViewTreeNode viewTree = buildNodeTree(viewDescriptor, view, region, winFrame);
                if (viewTree != null) {
                    // A DecorView's window blur rect is added to the shared region only after its
                    // own tree is built, so only trees built afterwards find it there.
                    if (view.getClass().getName().equals("com.android.internal.policy.DecorView")) {
                        Rect rect = (Rect) Reflector.getFieldByPath(view, new String[]{"mWindow", "mBlurRect"});
                        if (rect != null) {
                            region.op(rect, Region.Op.UNION);
                        }
                    }
                    roots.add(viewTree);
                }
            }
            ViewTreeNode[] result = new ViewTreeNode[roots.size()];
            roots.toArray(result);
            this.nodes = result;
        }
    }

    /**
     * Walks up from the view itself through View parents, and returns false at the first parent
     * that is not a View, such as the view root.
     */
    public static boolean isInPopupWindow(View view) {
        ViewParent parent;
        View popupView = view;
        while (popupView != null) {
            if (popupView.getClass().getName().equals("android.widget.PopupWindow$PopupDecorView")) {
                return true;
            }
            parent = popupView.getParent();
            popupView = parent instanceof View ? (View) parent : null;
        }
        return false;
    }

    /**
     * Reads the window's layout x and y from the view root's mWindowAttributes. A missing object
     * or any reflective failure gives null, which leaves the caller's frame unchanged.
     */
    private static Point getViewRootOffset(View view) {
        try {
            Object viewRootImpl = Reflector.getInstance().on(view).call(View.class, "getViewRootImpl", new Class[0]).get();
            if (viewRootImpl == null) {
                return null;
            }
            Object windowAttributes = Reflector.getInstance().on(viewRootImpl).field("mWindowAttributes").get();
            if (windowAttributes == null) {
                return null;
            }
            Point outPoint = new Point(((WindowManager.LayoutParams) windowAttributes).x, ((WindowManager.LayoutParams) windowAttributes).y);
            return outPoint;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A node counts as visible only if it is non-null, has non-zero width and height, and
     * isShown() is true (or, outside any window, it is VISIBLE itself). It must also overlap the
     * screen and not be reported as layer 1 by the descriptor. node.orderProvider must already be
     * set, since the screen size is read from it.
     */
    private static boolean isVisibleNode(ViewDescriptor viewDescriptor, ViewTreeNode node) {
        boolean isEmpty = true;
        if (node != null) {
            if (node.bounds.left != node.bounds.right && node.bounds.top != node.bounds.bottom) {
                isEmpty = false;
            }
            if (!isEmpty) {
                // A view outside any window (a header an item decoration draws) counts by its own
                // visibility; its parents were checked on the way down.
                if (node.view.isShown() || node.view.getWindowToken() == null && node.view.getVisibility() == View.VISIBLE) {
                    // Only a node lying fully outside the screen is rejected, and touching an edge
                    // counts as outside: e.g. right == 0 or left == screenWidth.
                    boolean offScreen = node.bounds.right <= 0 || node.bounds.top >= node.orderProvider.screenHeight || node.bounds.bottom <= 0 || node.bounds.left >= node.orderProvider.screenWidth;
                    if (!offScreen) {
                        int layer = viewDescriptor.getLayer(node.view);
                        if (layer == 1) {
                            return false;
                        }
                        return true;
                    }
                    return false;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    /**
     * Uses the deque as a stack. A ViewGroup is expanded on its first visit (checked is set and
     * its children are pushed) and finalised by computeVisibility on its second visit, after all
     * its pushed children are popped. Leaves are finalised on their first visit, so every node is
     * finalised after its descendants. Any false from computeVisibility discards the whole tree
     * and returns null.
     */
    private ViewTreeNode buildNodeTree(ViewDescriptor viewDescriptor, View view, Region region, Rect rect) {
        ViewTreeNode node = new ViewTreeNode(view, null);
        node.coveredRegion = region;
        node.orderProvider = this;
        LinkedList<ViewTreeNode> queue = new LinkedList<>();
        queue.add(node);
        while (!queue.isEmpty()) {
            ViewTreeNode next = queue.peekFirst();
            if (!isVisibleNode(viewDescriptor, next)) {
                queue.pollFirst();
                if (next.parent != null) {
                    next.parent.removeChild(next);
                } else {
                    // With the root rejected the queue is empty, so the method returns null.
                    node = null;
                }
            } else if (next.checked || !(next.view instanceof ViewGroup)) {
                // rect is the window frame from loadViews, possibly null.
                if (!next.computeVisibility(rect, viewDescriptor)) {
                    return null;
                }
                queue.pollFirst();
            } else {
                next.checked = true;
                List<View> children = getSortedChildren((ViewGroup) next.view);
                if (!children.isEmpty()) {
                    // Children are pushed in sorted order with addFirst, so the last one (highest
                    // Z, drawn on top) is processed first.
                    for (View child : children) {
                        ViewTreeNode childVo = new ViewTreeNode(child, next);
                        if (isVisibleNode(viewDescriptor, childVo)) {
                            queue.addFirst(childVo);
                        } else {
                            // A rejected child is removed from its parent through removeChild, so
                            // it takes no place in the tree.
                            childVo.parent.removeChild(childVo);
                        }
                    }
                }
            }
        }
        return node;
    }

    /**
     * First lists children in drawing order. On API 21+ it then sorts them by getZ;
     * Collections.sort is stable, so higher elevation ends last and equal elevations keep drawing
     * order. E.g. Z values [4, 0, 0] become [0, 0, 4].
     */
    private List<View> getSortedChildren(ViewGroup viewGroup) {
        List<View> children = new ArrayList<>();
        int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            // getChildDrawingIndex maps drawing position i to the index of the child drawn there.
            children.add(viewGroup.getChildAt(getChildDrawingIndex(viewGroup, i)));
        }
        if (!children.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Collections.sort(children, new Comparator<View>() {
                @Override
                public final int compare(View first, View second) {
                    return Float.compare(first.getZ(), second.getZ());
                }
            });
        }
        return children;
    }

    /**
     * Returns i unchanged unless the group has custom drawing order enabled; then
     * getChildDrawingOrder(childCount, i) gives the child index drawn at position i. Reflective
     * failures are printed, and the method returns the index computed so far.
     */
    private int getChildDrawingIndex(ViewGroup viewGroup, int i) {
        int childDrawingOrder = i;
        Method[] childOrderMethods = null;
        try {
            childOrderMethods = getChildOrderMethods();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        if (childOrderMethods == null) {
            return childDrawingOrder;
        }
        try {
            Object enabled = childOrderMethods[0].invoke(viewGroup);
            if (enabled != null && (Boolean) enabled) {
                childDrawingOrder = (Integer) childOrderMethods[1].invoke(viewGroup, viewGroup.getChildCount(), i);
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return childDrawingOrder;
    }

    /**
     * Same walk as buildNodeTree, for one view. The root is built with the (rect, view)
     * constructor, stored as the only entry of nodes before the walk, and given a fresh Region.
     * The mWinFrame frame, not rect, goes to computeVisibility. nodes keeps that root even when
     * this method returns null.
     */
    public final ViewTreeNode loadViewTree(ViewDescriptor viewDescriptor, View view, Rect rect) {
        if (view == null) {
            return null;
        }
        Rect windowFrame = null;
        Object viewRootImpl = Reflector.getInstance().on(view).call(View.class, "getViewRootImpl", new Class[0]).get();
        if (viewRootImpl != null) {
            Object o = Reflector.getInstance().on(viewRootImpl).field("mWinFrame").get();
            if (o != null) {
                windowFrame = (Rect) o;
            }
        }
        ViewTreeNode rootNode = new ViewTreeNode(rect, view);
        this.nodes = new ViewTreeNode[]{rootNode};
        rootNode.coveredRegion = new Region();
        rootNode.orderProvider = this;
        LinkedList<ViewTreeNode> queue = new LinkedList<>();
        queue.add(rootNode);
        while (!queue.isEmpty()) {
            ViewTreeNode next = queue.peekFirst();
            if (!isVisibleNode(viewDescriptor, next)) {
                queue.pollFirst();
                if (next.parent != null) {
                    next.parent.removeChild(next);
                } else {
                    rootNode = null;
                }
            } else if (next.checked || !(next.view instanceof ViewGroup)) {
                if (!next.computeVisibility(windowFrame, viewDescriptor)) {
                    return null;
                }
                queue.pollFirst();
            } else {
                next.checked = true;
                List<View> children = getSortedChildren((ViewGroup) next.view);
                if (!children.isEmpty()) {
                    for (View child : children) {
                        ViewTreeNode childVo = new ViewTreeNode(child, next);
                        if (isVisibleNode(viewDescriptor, childVo)) {
                            queue.addFirst(childVo);
                        } else {
                            childVo.parent.removeChild(childVo);
                        }
                    }
                }
            }
        }
        return rootNode;
    }
}
