/*
 * Extends ASM's AdviceAdapter so that, inside a constructor before the superclass constructor
 * runs, an exception handler's simulated stack starts with one entry. visitTryCatchBlock records
 * each block under its start label and reads AdviceAdapter's private forwardJumpStackFrames map by
 * reflection, dropping any frame already stored for the handler. When visitLabel later reaches a
 * recorded start label, visitTryCatchBlockFixed puts a one-element frame for each of that label's
 * handlers before the label is passed on. The path runs only when AdviceAdapter declares an
 * isConstructor field.
 */
package com.bytedance.pendah.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.commons.AdviceAdapter;

public class AdviceAdapterFixed extends AdviceAdapter {

    /**
     * Shared by all instances and set once by the first constructor: true when AdviceAdapter has a
     * declared isConstructor field, otherwise false, which turns visitTryCatchBlock and visitLabel
     * into plain pass-throughs.
     */
    private static Boolean isConstructor;

    protected AdviceAdapterFixed(int api, MethodVisitor mv, int access, String name, String desc) {
        super(api, mv, access, name, desc);
        if (isConstructor == null) {
            try {
                AdviceAdapter.class.getDeclaredField("isConstructor");
                isConstructor = true;
            } catch (Exception e) {
                isConstructor = false;
            }
        }

    }

    private static class TryCatchBlock {
        Label start;
        Label end;
        Label handler;
        String type;

        public TryCatchBlock(Label start, Label end, Label handler, String type) {
            this.start = start;
            this.end = end;
            this.handler = handler;
            this.type = type;
        }
    }

    /**
     * Start label to the blocks that begin there; visitLabel reads it, so a block takes effect
     * when its start label is visited.
     */
    private Map<Label, List<TryCatchBlock>> tryCatchBlocks = new HashMap<>();

    /**
     * Holds the same map object as AdviceAdapter's private field, so entries put or removed here
     * change how the superclass simulates the stack at those labels.
     */
    private Map<Label, List<Object>> forwardJumpStackFramesRef;

    public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
        super.visitTryCatchBlock(start, end, handler, type);
        if (!isConstructor) {
            return;
        }

        // Keyed by start label; the catch clauses of one try share it, so each keeps its block.
        if (!tryCatchBlocks.containsKey(start)) {
            tryCatchBlocks.put(start, new ArrayList<>());
        }
        tryCatchBlocks.get(start).add(new TryCatchBlock(start, end, handler, type));

        forwardJumpStackFramesRef = new HashMap<>();
        try {
            // Reflection failures land in the empty catch below and are ignored.
            forwardJumpStackFramesRef = (Map<Label, List<Object>>) LensReflectionTool.get().on(this).fieldName("forwardJumpStackFrames").get();
            if (forwardJumpStackFramesRef != null) {
                // Clears any frame already recorded for the handler, so the one-entry frame put
                // later in visitTryCatchBlockFixed is not skipped by its containsKey check.
                forwardJumpStackFramesRef.remove(handler);
            }
        } catch (Exception e){

        }
    }

    public void visitLabel(Label label) {
        if (!isConstructor) {
            super.visitLabel(label);
            return;
        }

        // Runs before super.visitLabel so the handler frames are in place when AdviceAdapter
        // processes code from this label on.
        if (tryCatchBlocks.containsKey(label)) {
            for (TryCatchBlock block : tryCatchBlocks.get(label)) {
                visitTryCatchBlockFixed(block.start, block.end, block.handler, block.type);
            }
        }

        super.visitLabel(label);
    }

    /**
     * Reads AdviceAdapter's OTHER marker and this adapter's own isConstructor and
     * superClassConstructorCalled values by reflection; the local isConstructor hides the static
     * field of the same name.
     */
    public void visitTryCatchBlockFixed(Label start, Label end, Label handler, String type) {
        try {
            Object OTHER = LensReflectionTool.get().on(AdviceAdapter.class).staticFieldName("OTHER").get();
            boolean isConstructor = (boolean) LensReflectionTool.get().on(this).fieldName("isConstructor").get();
            boolean superClassConstructorCalled = (boolean) LensReflectionTool.get().on(this).fieldName("superClassConstructorCalled").get();

            // Only before the superclass constructor call, where AdviceAdapter tracks a simulated
            // stack, and an existing entry for the handler is left untouched.
            if (forwardJumpStackFramesRef != null && isConstructor && !superClassConstructorCalled) {
                if (!forwardJumpStackFramesRef.containsKey(handler)) {
                    List<Object> handlerStackFrame = new ArrayList<>();
                    // The single OTHER entry stands for the exception reference that is on the
                    // stack when a handler starts.
                    handlerStackFrame.add(OTHER);
                    forwardJumpStackFramesRef.put(handler, handlerStackFrame);
                }
            }
        } catch (Exception e) {
        }
    }

}
