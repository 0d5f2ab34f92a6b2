/*
 * Rewrites ViewGroup subclasses so their drawing runs through SDK canvases and records ops.
 * visitMethod routes drawChild, dispatchDraw, onDraw, draw and onDetachedFromWindow to dedicated
 * adapters by exact name and descriptor, and sets flags recording which of them it saw. visitEnd
 * reads those flags after all methods have been visited. It generates _superDispatchDraw, and it
 * adds drawChild and onDetachedFromWindow overrides when the class lacks them and the inherited
 * method isn't final. dispatchDraw and _superDispatchDraw work as a pair: the body runs on the
 * replaced canvas, while its super.dispatchDraw call is rerouted through the private helper, which
 * passes the canvas through getRealCanvas first. isAddField is set by the dispatchDraw, onDraw and
 * draw branches and is what shouldInject returns.
 */
package com.bytedance.pendah.plugin;

import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.AdviceAdapter;

/**
 * Only classes that ClassNodeManager reports as ViewGroup are rewritten. In such a class every
 * other method still goes through redirectDrawChildCalls.
 */
class ViewGroupVisitor extends BaseRecordingClassVisitor {

    /**
     * hasDrawChild comes from the caller and is read only by redirectDrawChildCalls;
     * isDrawChildPresent is set while visiting and is read only in visitEnd.
     */
    public ViewGroupVisitor(String slashClassName, boolean hasDrawChild) {
        super(slashClassName);
        this.hasDrawChild = hasDrawChild;
    }

    private boolean hasDrawChild;

    private boolean isAddField = false;
    /**
     * Both presence flags are complete only in visitEnd, which ASM calls after every visitMethod.
     */
    private boolean isOnDetachWindowPresent = false;
    private boolean isDrawChildPresent = false;

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        // The check runs for each method; for other classes every method is copied unchanged, but
        // visitEnd still makes its additions.
        if (ClassNodeManager.getInstance().isViewGroup(slashClassName)) {
            if (METHOD_DRAW_CHILD.equals(name) && METHOD_DRAW_CHILD_DESC.equals(desc)) {
                isDrawChildPresent = true;
                return visitDrawChildMethod(access, name, desc, signature, exceptions);
            } else if (DISPATCH_DRAW.equals(name) && DISPATCH_DRAW_DESC.equals(desc)) {
                isAddField = true;
                return visitOnDispatchDrawMethod(access, name, desc, signature, exceptions);
            } else if ("onDraw".equals(name) && "(Landroid/graphics/Canvas;)V".equals(desc)) {
                isAddField = true;
                return instrumentDrawMethod(access, name, desc, signature, exceptions);
            } else if ("draw".equals(name) && "(Landroid/graphics/Canvas;)V".equals(desc)) {
                isAddField = true;
                return instrumentDrawMethod(access, name, desc, signature, exceptions);
            } else if ("onDetachedFromWindow".equals(name) && desc.equals("()V")) { //释放内存缓存
                isOnDetachWindowPresent = true;
                return visitOnDetachWindowMethod(access, name, desc, signature, exceptions);
            } else {
                //这里做 drawChild的过滤
                return redirectDrawChildCalls(access, name, desc, signature, exceptions);
            }


        }

        return cv.visitMethod(access, name, desc, signature, exceptions);
    }

    @Override
    protected boolean shouldInject() {
        return isAddField;
    }

    private MethodVisitor visitOnDetachWindowMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor methodVisitor = cv.visitMethod(access, name, desc, signature, exceptions);
        return new AdviceAdapter(Constants.API_ASM, methodVisitor, access, name, desc) {

            @Override
            public void onMethodExit(int opcode) {
                // Emitted before each return of onDetachedFromWindow, after the method's own body
                // has run.
                mv.visitMethodInsn(INVOKESTATIC, "com/bytedance/pendah/sdk/viewinfo/container/ops/RecordingPool",
                        "removeCache", "()V", false);
            }
        };
    }


    public static final String METHOD_DRAW_CHILD = "drawChild";
    public static final String METHOD_DRAW_CHILD_DESC = "(Landroid/graphics/Canvas;Landroid/view/View;J)Z";

    /**
     * At entry, the canvas in slot 1 is replaced with PendahInject.getDrawChildCanvas(this,
     * canvas, child), so the method's own body and its super call use that canvas. Following the
     * descriptor (Canvas, View, long), slot 1 is the canvas, slot 2 the child and slots 3–4 the
     * drawingTime.
     */
    private MethodVisitor visitDrawChildMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor methodVisitor = cv.visitMethod(access, name, desc, signature, exceptions);
        return new AdviceAdapter(Constants.API_ASM, methodVisitor, access, name, desc) {
            @Override
            protected void onMethodEnter() { //方法开始执行的代码
                mv.visitVarInsn(Opcodes.ALOAD, 0);
                mv.visitVarInsn(Opcodes.ALOAD, 1);
                mv.visitVarInsn(Opcodes.ALOAD, 2);
                mv.visitMethodInsn(INVOKESTATIC, "com/bytedance/pendah/sdk/PendahInject",
                        "getDrawChildCanvas", "(Landroid/view/View;Landroid/graphics/Canvas;Landroid/view/View;)Landroid/graphics/Canvas;", false);
                mv.visitVarInsn(Opcodes.ASTORE, 1);
                super.onMethodEnter();
            }

            @Override
            public void visitMaxs(int maxStack, int maxLocals) {
                super.visitMaxs(maxStack + 2, maxLocals + 2);
            }

        };
    }

    private static final String DISPATCH_DRAW = "dispatchDraw";
    private static final String DISPATCH_DRAW_DESC = "(Landroid/graphics/Canvas;)V";

    private MethodVisitor visitOnDispatchDrawMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor methodVisitor = cv.visitMethod(access, name, desc, signature, exceptions);
        return new AdviceAdapter(Constants.API_ASM, methodVisitor, access, name, desc) {

            @Override
            public void onMethodEnter() {
                replaceCanvas(mv);
                super.onMethodEnter();
            }

            @Override
            public void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface) {
                // Any INVOKESPECIAL of dispatchDraw(Canvas), such as super.dispatchDraw(canvas),
                // is retargeted to this class's private _superDispatchDraw, whatever its owner.
                // The argument already on the stack is unchanged, so the helper receives the
                // canvas the body was using.
                if (opcode == Opcodes.INVOKESPECIAL && DISPATCH_DRAW.equals(name) && DISPATCH_DRAW_DESC.equals(descriptor)) {
                    super.visitMethodInsn(Opcodes.INVOKESPECIAL, slashClassName, "_superDispatchDraw", descriptor, isInterface);
                } else {
                    super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
                }
            }

            @Override
            public void visitMaxs(int maxStack, int maxLocals) {
                super.visitMaxs(maxStack + 2, maxLocals + 2);
            }

            @Override
            public void onMethodExit(int opcode) {
                // Runs before each return and athrow, after the super call through
                // _superDispatchDraw has finished.
                storeOps(mv);
            }
        };
    }

    private MethodVisitor redirectDrawChildCalls(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor methodVisitor = cv.visitMethod(access, name, desc, signature, exceptions);
        return new AdviceAdapter(Constants.API_ASM, methodVisitor, access, name, desc) {

            @Override
            public void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface) {

                //没有 drawChild 时，把 invokespecial drawChild 改为对本类的 invokevirtual
                if (opcode == INVOKESPECIAL && name.equals(METHOD_DRAW_CHILD) && descriptor.equals(METHOD_DRAW_CHILD_DESC)
                        && !hasDrawChild) {
                    // When visitEnd adds a drawChild to this class, the virtual call reaches that
                    // generated override (or a subclass's), instead of going straight to the
                    // superclass as INVOKESPECIAL would.
                    super.visitMethodInsn(INVOKEVIRTUAL, slashClassName, name, descriptor, isInterface);
                } else {
                    super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
                }
            }
        };
    }

    private MethodVisitor instrumentDrawMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor methodVisitor = cv.visitMethod(access, name, desc, signature, exceptions);
        return new AdviceAdapter(Constants.API_ASM, methodVisitor, access, name, desc) {

            // newLocal slots are kept apart from the body's own locals by the adapter's remapping,
            // so writes to slot 1 or to other locals in the body don't touch them.
            private int thisView;
            private int canvas;

            @Override
            public void onMethodEnter() {
                //注意这里的代码与方法名，现在写的是view的方法参数
                thisView = newLocal(Type.getType("L" + slashClassName + ";"));
                canvas = newLocal(Type.getType("Landroid/graphics/Canvas;"));
                mv.visitVarInsn(Opcodes.ALOAD, 1);
                mv.visitMethodInsn(INVOKESTATIC, "com/bytedance/pendah/sdk/PendahInject", "getProxyCanvas", "(Landroid/graphics/Canvas;)Landroid/graphics/Canvas;", false);
                // DUP leaves two copies of the proxy: one replaces parameter slot 1 for the body,
                // and the other goes to the canvas local for onMethodExit.
                mv.visitInsn(Opcodes.DUP);
                mv.visitVarInsn(Opcodes.ASTORE, 1);
                storeLocal(canvas);

                // this is copied into thisView so that onMethodExit can push the PUTFIELD receiver
                // from a local the body never writes.
                mv.visitVarInsn(Opcodes.ALOAD, 0);

                storeLocal(thisView);
                super.onMethodEnter();
            }

            @Override
            public void visitMaxs(int maxStack, int maxLocals) {
                super.visitMaxs(maxStack + 4, maxLocals + 4);
            }

            @Override
            public void onMethodExit(int opcode) {
                // The stack holds this, then the canvas; getOps replaces the canvas with its List,
                // leaving this under it as the PUTFIELD receiver for _ops_list.
                loadLocal(thisView);
                loadLocal(canvas);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/bytedance/pendah/sdk/PendahInject", "getOps",
                        "(Landroid/graphics/Canvas;)Ljava/util/List;", false);
                mv.visitFieldInsn(Opcodes.PUTFIELD, className, "_ops_list", "Ljava/util/List;");

                super.onMethodExit(opcode);
            }
        };
    }

    @Override
    public void visitEnd() {
        //生成 _superDispatchDraw：用真实 canvas 调用 ViewGroup.dispatchDraw
        MethodVisitor visitor = cv.visitMethod(Opcodes.ACC_PRIVATE, "_superDispatchDraw", "(Landroid/graphics/Canvas;)V", null, null);
        // Generated on every visit, whether or not the class is a ViewGroup and whether or not
        // dispatchDraw was seen.
        visitor.visitCode();
        visitor.visitVarInsn(Opcodes.ALOAD, 0);
        visitor.visitVarInsn(Opcodes.ALOAD, 1);
        visitor.visitMethodInsn(Opcodes.INVOKESTATIC, "com/bytedance/pendah/sdk/PendahInject", "getRealCanvas", "(Landroid/graphics/Canvas;)Landroid/graphics/Canvas;");
        // The owner is android/view/ViewGroup rather than superName, so this calls ViewGroup's
        // dispatchDraw directly with the canvas returned by getRealCanvas.
        visitor.visitMethodInsn(Opcodes.INVOKESPECIAL, "android/view/ViewGroup", "dispatchDraw", "(Landroid/graphics/Canvas;)V");

        visitor.visitInsn(Opcodes.RETURN);
        // Two stack entries (this and the canvas) and two locals (this and the Canvas parameter).
        visitor.visitMaxs(2, 2);

        addDrawChildIfAbsent();

        addOnDetachWindowsMethodIfAbsent();

        super.visitEnd();
    }

    private void addDrawChildIfAbsent() {
        if (!isDrawChildPresent) {
            // access holds the inherited drawChild's flags as ClassNodeManager reports them; an
            // override of a final method would be rejected when the class is loaded.
            int access = ClassNodeManager.getInstance().getAccess(slashClassName, METHOD_DRAW_CHILD, METHOD_DRAW_CHILD_DESC);
            if ((access & Opcodes.ACC_FINAL) != Opcodes.ACC_FINAL) { //如果是final方法就不处理
                addDrawChild(access);
            }
        }
    }

    private void addDrawChild(int access) {

        MethodVisitor visitor;
        // An override cannot narrow visibility, so it stays public when the inherited method is
        // public and is otherwise protected.
        if ((access & Opcodes.ACC_PUBLIC) == Opcodes.ACC_PUBLIC) {
            visitor = cv.visitMethod(Opcodes.ACC_PUBLIC, METHOD_DRAW_CHILD, METHOD_DRAW_CHILD_DESC, null, null);
        } else {
            visitor = cv.visitMethod(Opcodes.ACC_PROTECTED, METHOD_DRAW_CHILD, METHOD_DRAW_CHILD_DESC, null, null);
        }
        visitor.visitCode();

        //if (canvas  instanceof RecordingCanvas){
        visitor.visitVarInsn(Opcodes.ALOAD, 1);
        // IFNE jumps when instanceof yields 1, so a RecordingCanvas takes the recording branch;
        // any other canvas, including null, falls through to a plain super call.
        visitor.visitTypeInsn(Opcodes.INSTANCEOF, "com/bytedance/pendah/sdk/viewinfo/container/RecordingCanvas");
        Label isInstanceOfLabel = new Label();
        visitor.visitJumpInsn(Opcodes.IFNE, isInstanceOfLabel);

        //    return  superClass.drawChild(canvas,view,drawingTime);
        visitor.visitVarInsn(Opcodes.ALOAD, 0);
        visitor.visitVarInsn(Opcodes.ALOAD, 1);
        visitor.visitVarInsn(Opcodes.ALOAD, 2);
        // drawingTime is a long occupying slots 3 and 4, so LLOAD 3 loads all of it.
        visitor.visitVarInsn(Opcodes.LLOAD, 3);
        visitor.visitMethodInsn(Opcodes.INVOKESPECIAL, superName, "drawChild",
                "(Landroid/graphics/Canvas;Landroid/view/View;J)Z");
        visitor.visitInsn(Opcodes.IRETURN);

        Label end = new Label();
        visitor.visitJumpInsn(Opcodes.GOTO, end);

        //isInstanceOf
        visitor.visitLabel(isInstanceOfLabel);
        //((RecordingCanvas) canvas).drawView(child);
        visitor.visitVarInsn(Opcodes.ALOAD, 0);
        // The this pushed just before is not consumed by drawView(View); it stays on the stack and
        // becomes the receiver of the final super.drawChild call.
        visitor.visitVarInsn(Opcodes.ALOAD, 1);
        visitor.visitTypeInsn(Opcodes.CHECKCAST, "com/bytedance/pendah/sdk/viewinfo/container/RecordingCanvas");
        visitor.visitVarInsn(Opcodes.ALOAD, 2);
        visitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "com/bytedance/pendah/sdk/viewinfo/container/RecordingCanvas", "drawView", "(Landroid/view/View;)V");


        //  return  superClass.drawChild(PendahInject.getDrawChildCanvas(this, canvas), view, drawingTime);
        visitor.visitVarInsn(Opcodes.ALOAD, 0);
        // This second this and the cast canvas are the two arguments of getDrawChildCanvas(View,
        // Canvas); the returned canvas replaces the recording canvas for super.drawChild.
        visitor.visitVarInsn(Opcodes.ALOAD, 1);
        visitor.visitTypeInsn(Opcodes.CHECKCAST, "com/bytedance/pendah/sdk/viewinfo/container/RecordingCanvas");
        visitor.visitMethodInsn(Opcodes.INVOKESTATIC, "com/bytedance/pendah/sdk/PendahInject", "getDrawChildCanvas",
                "(Landroid/view/View;Landroid/graphics/Canvas;)Landroid/graphics/Canvas;");

        visitor.visitVarInsn(Opcodes.ALOAD, 2);
        visitor.visitVarInsn(Opcodes.LLOAD, 3);
        visitor.visitMethodInsn(Opcodes.INVOKESPECIAL, superName, "drawChild",
                "(Landroid/graphics/Canvas;Landroid/view/View;J)Z");

        // Only the recording branch arrives here, with the super call's boolean on the stack.
        visitor.visitLabel(end);
        visitor.visitInsn(Opcodes.IRETURN);
        // Stack peaks at 5 (this, the returned canvas, the child and the two-slot long); locals
        // are this, canvas, child and the long's two slots.
        visitor.visitMaxs(5, 5);
    }

    private void addOnDetachWindowsMethodIfAbsent() {
        if (!isOnDetachWindowPresent) {
            // The same rule as for drawChild applies: an inherited final onDetachedFromWindow is
            // left without an override.
            int access = ClassNodeManager.getInstance().getAccess(slashClassName, "onDetachedFromWindow", "()V");
            if ((access & Opcodes.ACC_FINAL) != Opcodes.ACC_FINAL) { //如果是final方法就不处理
                addOnDetachWindowsMethod(access);
            }
        }
    }


}
