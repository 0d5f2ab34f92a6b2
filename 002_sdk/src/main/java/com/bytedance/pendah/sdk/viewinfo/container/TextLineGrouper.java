/*
 * Merges consecutive, equally styled text ops that sit as stacked lines into single multi-line
 * text ops, editing the list in place and recursing into element groups. mergeTextOps splits the
 * op list into runs of back-to-back TextOps, hands each run to groupLines, and then replaces every
 * line run of two or more texts with one TextOp built by TextOp.merge. groupLines keeps several
 * candidate LineGroups, forking a copy whenever the gap between lines changes, and picks the one
 * with the fewest runs. Candidates share the TextOp objects but never their run lists, which
 * copyGroups duplicates.
 */
package com.bytedance.pendah.sdk.viewinfo.container;

import android.os.Build;

import com.bytedance.pendah.sdk.viewinfo.container.ops.ElementGroupOp;
import com.bytedance.pendah.sdk.viewinfo.container.ops.Op;
import com.bytedance.pendah.sdk.viewinfo.container.ops.TextOp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

final class TextLineGrouper {
    // Replaces runs of vertically stacked, equally styled text ops with single multi-line text ops.
    public static void mergeTextOps(List<Op> list) {
        // arrayList holds the current run of back-to-back TextOps; linesList receives one
        // LineGroup per finished run.
        List<TextOp> arrayList = new ArrayList<>();
        List<LineGroup> linesList = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            Op node = list.get(i);
            if (node instanceof TextOp) {
                arrayList.add((TextOp)node);
            } else {
                if (node instanceof ElementGroupOp && !isEmpty(((ElementGroupOp)node).elements)) {
                    mergeTextOps(((ElementGroupOp)node).elements);
                }
                // Any other op, a group included, ends the run, so text on either side of it is
                // never grouped together.
                if (arrayList.size() > 0) {
                    linesList.add(groupLines(arrayList));
                }

                // Clearing is allowed because groupLines copies the ops into its own TextRun lists
                // and keeps no reference to arrayList.
                arrayList.clear();
            }
        }

        // Flushes the last run when the list ends with text.
        if (arrayList.size() > 0) {
            linesList.add(groupLines(arrayList));
        }

        Iterator<LineGroup> groupIterator = linesList.iterator();

        while(groupIterator.hasNext()) {
            LineGroup lineGroup = groupIterator.next();
            Iterator<TextRun> runIterator = lineGroup.lines.iterator();

            while(runIterator.hasNext()) {
                TextRun lineRun = runIterator.next();
                if (lineRun.texts.size() >= 2) {
                    // indexOf matches by identity, as TextOp does not override equals; it is
                    // looked up again for each run because earlier replacements shift positions.
                    int index = list.indexOf(lineRun.texts.get(0));
                    TextOp op = lineRun.texts.get(0);
                    float lineHeight = 0.0F;
                    float lineSpacing = 0.0F;

                    for(int i = 1; i < lineRun.texts.size(); ++i) {
                        // True only on the first step, while op is still the original first text;
                        // later steps reuse the values it sets. Example: lineHeight 40, gap 8 and
                        // textSize 36 give lineHeight 48 and lineSpacing 12. If the first text
                        // already spans several lines, both stay 0.
                        if (op.lineCount == 1) {
                            float gap = lineGap(op, lineRun.texts.get(i));
                            lineHeight = op.lineHeight + gap;
                            lineSpacing = lineHeight - op.textSize;
                        }
                        op = TextOp.merge(op, lineRun.texts.get(i));
                        // merge leaves lineHeight and lineSpacing at their defaults, so they are
                        // set again after each merge.
                        op.lineHeight = lineHeight;
                        op.lineSpacing = lineSpacing;
                    }

                    // The merged op goes in just before the first original; removeAll then drops
                    // all the originals, leaving the merged op in their place.
                    list.add(index, op);
                    list.removeAll(lineRun.texts);
                }
            }
        }
    }

    /**
     * Vertical distance from op0's bottom to op1's top; Rect holds ints, so the gaps compared
     * later with == are exact whole numbers.
     */
    private static float lineGap(TextOp op0, TextOp op1) {
        return op1.rect.top - op0.rect.bottom;
    }

    /**
     * Copies each run's list so that editing the copy leaves the source candidate untouched; the
     * TextOp objects themselves are shared.
     */
    private static LineGroup copyGroups(LineGroup source) {
        LineGroup copy = new LineGroup();
        Iterator<TextRun> runIterator = source.lines.iterator();

        while(runIterator.hasNext()) {
            TextRun sourceRun = runIterator.next();
            TextRun copyRun = new TextRun();
            copyRun.texts.addAll(sourceRun.texts);
            copy.lines.add(copyRun);
        }

        return copy;
    }

    private static TextRun newRun(TextOp textOp) {
        TextRun run = new TextRun();
        run.texts.add(textOp);
        return run;
    }

    private static boolean isEmpty(List list){
        if (list == null || list.size() == 0){
            return true;
        }
        return false;
    }

    // Builds alternative line layouts for consecutive text ops and returns the one with the fewest runs.
    private static LineGroup groupLines(List<TextOp> list) {
        TextOp op = list.get(0);
        List<LineGroup> candidates = new ArrayList<>();
        LineGroup group = new LineGroup();
        TextRun run = new TextRun();
        run.texts.add(op);
        group.lines.add(run);
        candidates.add(group);

        TextOp next;
        boolean sameText;
        for(int i = 1; i < list.size(); ++i) {
            next = list.get(i);
            boolean adjacent;
            sameText = false;
            // Two ops count as the same text if they are one object or match in style, color,
            // size, alpha, bold and typeface; below KitKat typefaceMatch is false, so only the
            // same object qualifies.
            if (op == next) {
                sameText = true;
            } else if (next != null) {

                boolean styleMatch = op.style == next.style && op.color == next.color &&
                        op.textSize == next.textSize && op.alpha == next.alpha &&
                        op.bold == next.bold;
                boolean typefaceMatch;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    typefaceMatch = false;
                } else {
                    typefaceMatch = Objects.equals(op.typeface, next.typeface);
                }

                if (styleMatch && typefaceMatch) {
                    sameText = true;
                }
            }

            if (sameText) {
                adjacent = false;
                if (next != null && next.rect != null) {
                    // Adjacent means left edges within 20 and a vertical distance, in either
                    // order, below op's textSize; e.g. textSize 36, op.bottom 380 and next.top 400
                    // give 20, so the two count as close.
                    boolean leftAligned = Math.abs(op.rect.left - next.rect.left) < 20;
                    boolean verticallyClose;
                    if(Math.abs(op.rect.top - next.rect.bottom) < op.textSize || Math.abs(next.rect.top - op.rect.bottom) < op.textSize){
                        verticallyClose = true;
                    } else {
                        verticallyClose = false;
                    }

                    if(verticallyClose && leftAligned){
                        adjacent = true;
                    }
                }
            } else {
                adjacent = false;
            }

            if (adjacent) {
                float gap = lineGap(op, next);
                List<LineGroup> newGroups = new ArrayList<>();
                Iterator<LineGroup> lineGroupIterator = candidates.iterator();

                while(lineGroupIterator.hasNext()) {
                    LineGroup lineGroup = lineGroupIterator.next();
                    // Each candidate handles next on its own: if its last run already has a line
                    // gap equal to the new one, next joins it; a single-text run simply takes next
                    // as its second line.
                    TextRun prevRun = lineGroup.lines.get(lineGroup.lines.size() - 1);
                    if (prevRun.texts.size() > 1) {
                        TextOp prevTextOp0 = prevRun.texts.get(prevRun.texts.size() - 2);
                        TextOp prevTextOp1 = prevRun.texts.get(prevRun.texts.size() - 1);
                        float prevGap = lineGap(prevTextOp0, prevTextOp1);
                        if (prevGap == gap) {
                            prevRun.texts.add(next);
                            continue;
                        }

                        // When the gap differs, the candidate forks: the copy moves the run's last
                        // text into a new pair with next, while the original starts a fresh run
                        // with next alone. Example with gaps 10, 10, 20 over A, B, C, D: the
                        // original ends as [A,B,C],[D] and the copy as [A,B],[C,D].
                        LineGroup copyGroups = copyGroups(lineGroup);
                        newGroups.add(copyGroups);
                        TextOp text = copyGroups.lines.get(copyGroups.lines.size() - 1).texts
                                .get(copyGroups.lines.get(copyGroups.lines.size() - 1).texts.size() - 1);
                        copyGroups.lines.get(copyGroups.lines.size() - 1).texts
                                .remove(copyGroups.lines.get(copyGroups.lines.size() - 1).texts.size() - 1);
                        TextRun pairRun = new TextRun();
                        pairRun.texts.add(text);
                        pairRun.texts.add(next);
                        copyGroups.lines.add(pairRun);
                        lineGroup.lines.add(newRun(next));
                    } else {
                        prevRun.texts.add(next);
                    }
                }

                // Copies are added after the loop; adding to candidates during iteration would
                // throw ConcurrentModificationException.
                if (newGroups.size() > 0) {
                    candidates.addAll(newGroups);
                }
            } else {
                // Unrelated or distant text starts a new run in every candidate.
                Iterator<LineGroup> lineGroupIterator = candidates.iterator();

                while(lineGroupIterator.hasNext()) {
                    LineGroup lineGroup = lineGroupIterator.next();
                    lineGroup.lines.add(newRun(next));
                }
            }

            // Each op is compared only with the one just before it.
            op = next;
        }

        // Ties go to the earliest candidate, and the original precedes its copies, so in the
        // example above [A,B,C],[D] wins.
        int fewestRuns = Integer.MAX_VALUE;
        Iterator<LineGroup> groupIterator = candidates.iterator();

        while(groupIterator.hasNext()) {
            LineGroup candidate = groupIterator.next();
            if (fewestRuns > candidate.lines.size()) {
                fewestRuns = candidate.lines.size();
            }
        }

        groupIterator = candidates.iterator();

        do {
            if (!groupIterator.hasNext()) {
                return candidates.get(0);
            }
            LineGroup candidate = groupIterator.next();
            if (candidate.lines.size() == fewestRuns) {
                return candidate;
            }
        } while(true);
    }

    /**
     * One candidate layout: runs in list order, each run becoming one TextOp if it has two or more
     * texts.
     */
    static final class LineGroup {
        List<TextRun> lines = new ArrayList<>();
        LineGroup() {}
    }

    static final class TextRun {
        public List<TextOp> texts = new ArrayList<>();

        TextRun() {
        }
    }
}
