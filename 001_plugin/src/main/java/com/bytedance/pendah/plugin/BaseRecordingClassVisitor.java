/*
 * Shared base for visitors that give a class an _ops_list field and a public getOps() getter
 * returning it. visit stores the class and superclass names that the generated bytecode refers to,
 * so it must run before the helpers or visitEnd. visitField notes whether the field already
 * exists; visitEnd adds the field only if missing and adds the getter whenever shouldInject() is
 * true, which here is never unless a subclass overrides it. replaceCanvas, storeOps and
 * addOnDetachWindowsMethod emit snippets for subclasses to call.
 */
package com.bytedance.pendah.plugin;

import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

class BaseRecordingClassVisitor extends BaseClassVisitor {
    /***********
     * Op开始记录和结束结束
     ************/
    public static final String FIELD_NAME = "_ops_list";
    /**
     * Generic signature written with the added field; the descriptor itself stays the raw
     * java/util/List.
     */
    private static final String OPS_TYPE = "Ljava/util/List<Lcom/bytedance/pendah/sdk/viewinfo/container/ops/Op;>;";
    public final String ON_DETACH_WINDOWS = "onDetachedFromWindow";
    public static final String RECORDING_POOL = "com/bytedance/pendah/sdk/viewinfo/container/ops/RecordingPool";

    /**
     * Matched by field name only, whatever the field's type.
     */
    private boolean isOpsPresent = false;
    protected String className;
    protected String superName;
    /**
     * Set from the constructor argument, unlike className, which comes from visit.
     */
    protected String slashClassName;

    public BaseRecordingClassVisitor(String slashClassName) {
        this.slashClassName = slashClassName;
    }

    @Override
    public void visit(int version, int access, String name, String signature,
                      String superName, String[] interfaces) {
        super.visit(version, access, name, signature, superName, interfaces);
        className = name;
        this.superName = superName;
    }
    @Override
    public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) {

        if (name.equals(FIELD_NAME)) {
            isOpsPresent = true;
        }
        return cv.visitField(access, name, descriptor, signature, value);
    }

    // 执行getProxyCanvas操作以获取代理Canvas
    public void replaceCanvas(MethodVisitor methodVisitor) {
        // Local 1 is the first parameter of an instance method such as draw(Canvas); overwriting
        // it makes the rest of the body use the canvas returned by getProxyCanvas.
        methodVisitor.visitVarInsn(Opcodes.ALOAD, 1);
        methodVisitor.visitMethodInsn(Opcodes.INVOKESTATIC,
                "com/bytedance/pendah/sdk/PendahInject", "getProxyCanvas", "(Landroid/graphics/Canvas;)Landroid/graphics/Canvas;", false);
        methodVisitor.visitVarInsn(Opcodes.ASTORE, 1);
    }

    // 调用PendahInject.getOps方法存储Ops
    public void storeOps(MethodVisitor methodVisitor) {
        // this is pushed first because PUTFIELD pops the value and then the object reference
        // beneath it.
        methodVisitor.visitVarInsn(Opcodes.ALOAD, 0);
        methodVisitor.visitVarInsn(Opcodes.ALOAD, 1);
        methodVisitor.visitMethodInsn(Opcodes.INVOKESTATIC,
                "com/bytedance/pendah/sdk/PendahInject", "getOps", "(Landroid/graphics/Canvas;)Ljava/util/List;", false);
        methodVisitor.visitFieldInsn(Opcodes.PUTFIELD, className, FIELD_NAME, "Ljava/util/List;");
    }

    //实现 onDetachedFromWindows方法
    protected void addOnDetachWindowsMethod(int access) {
        MethodVisitor detachWindowsMethodVisitor = null;
        // The generated method is public when the given access includes ACC_PUBLIC and protected
        // otherwise, for example a private flag still yields protected.
        if ((access & Opcodes.ACC_PUBLIC) == Opcodes.ACC_PUBLIC) {
            detachWindowsMethodVisitor = cv.visitMethod(Opcodes.ACC_PUBLIC, ON_DETACH_WINDOWS, "()V", null, null);
        } else {
            detachWindowsMethodVisitor = cv.visitMethod(Opcodes.ACC_PROTECTED, ON_DETACH_WINDOWS, "()V", null, null);
        }
        detachWindowsMethodVisitor.visitCode();
        detachWindowsMethodVisitor.visitVarInsn(Opcodes.ALOAD, 0);
        // Calls the superclass version named by superName first, then clears RecordingPool's
        // cache.
        detachWindowsMethodVisitor.visitMethodInsn(Opcodes.INVOKESPECIAL, superName, ON_DETACH_WINDOWS, "()V", false);
        detachWindowsMethodVisitor.visitMethodInsn(Opcodes.INVOKESTATIC, RECORDING_POOL, "removeCache", "()V", false);
        detachWindowsMethodVisitor.visitInsn(Opcodes.RETURN);
        detachWindowsMethodVisitor.visitMaxs(1, 0);
    }

    /**
     * Subclasses override this to decide whether visitEnd adds the field and getter.
     */
    protected boolean shouldInject() {
        return false;
    }

    @Override
    public void visitEnd() {
        if (shouldInject()) {
            // Skips the field when the class already declares one named _ops_list, so it isn't
            // declared twice.
            if (!isOpsPresent) {
                FieldVisitor fieldVisitor = cv.visitField(Opcodes.ACC_PUBLIC, FIELD_NAME, "Ljava/util/List;", OPS_TYPE, null);
                if (fieldVisitor != null) {
                    fieldVisitor.visitEnd();
                }
            }
            addGetOpsMethod();
        }

        super.visitEnd();
    }

    private void addGetOpsMethod() {
        MethodVisitor methodVisitor = cv.visitMethod(Opcodes.ACC_PUBLIC, "getOps", "()Ljava/util/List;", "()Ljava/util/List<Lcom/qiyi/lens/ui/viewinfo/container/ops/Op;>;", null);
        if (methodVisitor != null) {
            methodVisitor.visitCode();
            methodVisitor.visitVarInsn(Opcodes.ALOAD, 0);
            methodVisitor.visitFieldInsn(Opcodes.GETFIELD, className, FIELD_NAME, "Ljava/util/List;");
            methodVisitor.visitInsn(Opcodes.ARETURN);
            // One stack slot for the list reference and one local for this.
            methodVisitor.visitMaxs(1, 1);
        }
    }

}
