/*
 * Keeps one process-wide, insertion-ordered list of shown panels, held through weak references so
 * the list does not keep a panel reachable. FloatingPanel.show appends entries, and dismiss calls
 * releasePanel to drop them. topPanel reads the newest entry, and getPanels copies out the live
 * ones. dismissAll empties the list before dismissing anything, so each panel's own releasePanel
 * call finds nothing left to remove.
 */
package com.bytedance.pendah.sdk.viewinfo.pandel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public final class PanelManager {
    private static PanelManager instance = new PanelManager();
    /**
     * Package-private and appended to directly by FloatingPanel.show; the oldest entry is first
     * and the newest is last.
     */
    LinkedList<PanelRef> panels = new LinkedList<>();

    private PanelManager() {
    }

    public static PanelManager getInstance() {
        return instance;
    }

    /**
     * Removes this panel's entry plus entries whose panel was collected. The panel itself is being
     * dismissed by its caller and is not dismissed again. Dismissal waits until iteration ends,
     * because dismiss calls back into releasePanel and would otherwise change the list
     * mid-iteration.
     */
    final void releasePanel(FloatingPanel panel) {
        if (!this.panels.isEmpty()) {
            Iterator<PanelRef> it = this.panels.iterator();
            LinkedList<FloatingPanel> stack = new LinkedList<>();
            while (it.hasNext()) {
                PanelRef panelRef = it.next();
                // Matching is by identity, so every entry for this panel is removed, duplicates
                // included.
                if (panelRef.ref.get() == null || panelRef.ref.get() == panel) {
                    it.remove();
                    if (panelRef.getPanel() != null && panelRef.getPanel() != panel) {
                        stack.add(panelRef.getPanel());
                    }
                }

            }
            while (!stack.isEmpty()) {
                stack.pop().dismiss();
            }
        }
    }

    public final void dismissAll() {
        if (!this.panels.isEmpty()) {
            Iterator<PanelRef> it = this.panels.iterator();
            LinkedList<FloatingPanel> stack = new LinkedList<>();
            while (it.hasNext()) {
                PanelRef panelRef = it.next();
                it.remove();
                if (panelRef.getPanel() != null) {
                    stack.add(panelRef.getPanel());
                }
            }
            // pop takes from the front while add appends, so panels are dismissed in list order,
            // oldest first.
            while (!stack.isEmpty()) {
                stack.pop().dismiss();
            }
        }
    }

    public final FloatingPanel topPanel() {
        if (this.panels.isEmpty()) {
            return null;
        }
        // Returns null both for an empty list and when the newest panel has been collected; older
        // live panels are not examined.
        return this.panels.getLast().getPanel();
    }

    public final List<FloatingPanel> getPanels() {
        List<FloatingPanel> arrayList = new ArrayList<>();
        Iterator<PanelRef> it = this.panels.iterator();
        while (it.hasNext()) {
            PanelRef panelRef = it.next();
            if (panelRef.getPanel() != null) {
                arrayList.add(panelRef.getPanel());
            }
        }
        return arrayList;
    }

    /**
     * type holds the getPanelType value given at registration.
     */
    static final class PanelRef {
        WeakReference<FloatingPanel> ref;
        int type;

        PanelRef(FloatingPanel panel, int type) {
            this.type = type;
            this.ref = new WeakReference<>(panel);
        }

        public final FloatingPanel getPanel() {
            return this.ref.get();
        }
    }
}
