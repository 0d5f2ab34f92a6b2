/*
 * For classes whose direct superclass is Drawable according to ClassNodeManager, wraps
 * draw(Canvas) so the body draws on the canvas from getProxyCanvas and every exit stores getOps of
 * that canvas into _ops_list. Other methods are forwarded untouched. Through the base class,
 * visitEnd then adds the _ops_list field, if missing, and the getOps() getter.
 */
package com.bytedance.pendah.plugin;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.AdviceAdapter;

public class DrawableVisitor extends BaseRecordingClassVisitor {
    /**
     * Starts true and is only ever set to true, so shouldInject always returns true and the field
     * and getter are added to every class this visitor sees.
     */
    private boolean isAddField = true;
    public DrawableVisitor(String slashClassName) {
        super(slashClassName);
    }
    @Override
    protected boolean shouldInject(){
        return isAddField;
    }

    @Override
    public MethodVisitor visitMethod(int access, String name
            , String desc, String signature, String[] exceptions) {

        // 如果符合条件就进行hook
        if (ClassNodeManager.getInstance().isDrawable(slashClassName)) {
            if (Constants.DRAW_METHOD_NAME.equals(name) && Constants.DRAW_METHOD_DESC.equals(desc)) {
                isAddField = true;
                return instrumentDrawMethod(access, name, desc, signature, exceptions);
            }
        }

        return cv.visitMethod(access, name, desc, signature, exceptions);
    }
    private MethodVisitor instrumentDrawMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
        MethodVisitor methodVisitor = cv.visitMethod(access, name, descriptor, signature, exceptions);
        return new AdviceAdapter(Constants.API_ASM, methodVisitor, access, name, descriptor) {

            private int thisDrawable;
            private int canvas;

            @Override
            public void onMethodEnter() {

                // 创建局部变量
                thisDrawable = newLocal(Type.getType("L" + slashClassName + ";"));
                canvas = newLocal(Type.getType("Landroid/graphics/Canvas;"));

                // 获取Canvas
                this.mv.visitVarInsn(Opcodes.ALOAD, 1);

                // 替换Canvas
                this.mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/bytedance/pendah/sdk/PendahInject",
                        "getProxyCanvas", "(Landroid/graphics/Canvas;)Landroid/graphics/Canvas;", false);
                // One copy replaces parameter 1 for the original body; the other is saved so the
                // exit code still has the proxy if the body reassigns its parameter.
                this.mv.visitInsn(Opcodes.DUP);
                this.mv.visitVarInsn(Opcodes.ASTORE, 1);
                storeLocal(canvas);

                // 获取 this
                mv.visitVarInsn(Opcodes.ALOAD, 0);
                storeLocal(thisDrawable);

                super.onMethodEnter();
            }

            @Override
            public void visitMaxs(int maxStack, int maxLocals) {
                // Leaves headroom for the extra stack values and the two added locals.
                super.visitMaxs(maxStack + 4, maxLocals + 4);
            }


            @Override
            public void onMethodExit(int opcode) {
                // AdviceAdapter runs this before each return and athrow; getOps consumes the
                // canvas, leaving the drawable and the list for PUTFIELD.
                loadLocal(thisDrawable);
                loadLocal(canvas);
                // 获得操作序列
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/bytedance/pendah/sdk/PendahInject",
                        "getOps", "(Landroid/graphics/Canvas;)Ljava/util/List;", false);
                // Uses the name recorded in visit, so visit must have run before any method is
                // visited.
                mv.visitFieldInsn(Opcodes.PUTFIELD, DrawableVisitor.this.className, FIELD_NAME, "Ljava/util/List;");
                super.onMethodExit(opcode);
            }
        };
    }

    @Override
    public void visitEnd() {
        super.visitEnd();
    }
}
