/*
 * Rewrites classes that ClassNodeManager reports as View so that onDraw and draw run on a proxy
 * canvas and leave its recorded ops in _ops_list, and so that onDetachedFromWindow calls
 * RecordingPool.removeCache. visitMethod matches those methods by exact name and descriptor, sets
 * isAddField (returned by shouldInject) and isOnDetachWindowPresent, and copies every other method
 * unchanged. visitEnd then adds an onDetachedFromWindow override when the class has none and the
 * inherited one isn't final.
 */
package com.bytedance.pendah.plugin;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.AdviceAdapter;

public class ViewVisitor extends BaseRecordingClassVisitor {

    public ViewVisitor(String slashClassName) {
        super(slashClassName);
    }

    private static final String RECORDING_POOL = "com/bytedance/pendah/sdk/viewinfo/container/ops/RecordingPool";
    private final String ON_DETACH_WINDOWS = "onDetachedFromWindow";
    private boolean isOnDetachWindowPresent = false;
    private boolean isAddField = false;

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        // Checked for each method; visitEnd runs whatever this result is.
        if (ClassNodeManager.getInstance().isView(slashClassName)) {
            if ("onDraw".equals(name) && "(Landroid/graphics/Canvas;)V".equals(desc)) {
                isAddField = true;
                return instrumentDrawMethod(access, name, desc, signature, exceptions);
            } else if ("draw".equals(name) && "(Landroid/graphics/Canvas;)V".equals(desc)) {
                isAddField = true;
                return instrumentDrawMethod(access, name, desc, signature, exceptions);
            } else if (name.equals(ON_DETACH_WINDOWS) && desc.equals("()V")) {
                isOnDetachWindowPresent = true;
                return visitOnDetachWindowMethod(access, name, desc, signature, exceptions);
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
                // Emitted before each return of onDetachedFromWindow, after the method's own body.
                mv.visitMethodInsn(INVOKESTATIC, RECORDING_POOL, "removeCache", "()V", false);
            }
        };
    }

    private MethodVisitor instrumentDrawMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor methodVisitor = cv.visitMethod(access, name, desc, signature, exceptions);
        return new AdviceAdapter(Constants.API_ASM, methodVisitor, access, name, desc) {

            // newLocal slots are kept apart from the body's locals by the adapter's remapping, so
            // the body's writes, including to slot 1, leave them intact.
            private int thisView;
            private int canvas;

            @Override
            public void onMethodEnter() {
                //注意这里的代码与方法名，现在写的是View的方法参数
                thisView = newLocal(Type.getType("L" + slashClassName + ";"));
                canvas = newLocal(Type.getType("Landroid/graphics/Canvas;"));
                mv.visitVarInsn(Opcodes.ALOAD, 1);
                mv.visitMethodInsn(INVOKESTATIC, "com/bytedance/pendah/sdk/PendahInject", "getProxyCanvas", "(Landroid/graphics/Canvas;)Landroid/graphics/Canvas;", false);
                // DUP keeps two copies of the proxy: one replaces parameter slot 1 for the body,
                // and the other goes to the canvas local read at exit.
                mv.visitInsn(Opcodes.DUP);
                mv.visitVarInsn(Opcodes.ASTORE, 1);
                storeLocal(canvas);

                // this goes into thisView so that the exit code can push the PUTFIELD receiver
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
                // The stack holds this, then the canvas; getOps swaps the canvas for its List,
                // leaving this beneath it for the PUTFIELD.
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
        // isOnDetachWindowPresent is complete here because ASM calls visitEnd after every
        // visitMethod.
        if (!isOnDetachWindowPresent) {
            int access = ClassNodeManager.getInstance().getAccess(slashClassName, ON_DETACH_WINDOWS, "()V");
            // An override of a final method would be rejected when the class is loaded, so such
            // classes keep the inherited one.
            if ((access & Opcodes.ACC_FINAL) != Opcodes.ACC_FINAL) { //如果是final方法就不处理
                addOnDetachWindowsMethod(access);
            }
        }

        super.visitEnd();
    }
}
