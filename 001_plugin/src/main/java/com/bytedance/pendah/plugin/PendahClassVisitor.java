/*
 * Makes the visited class's onCreate()V call PendahSDK.init(this). An existing onCreate is wrapped
 * so the call is added before each exit; if the class has none, visitEnd generates a public
 * onCreate that first calls android/app/Application's onCreate and then makes the call.
 */
package com.bytedance.pendah.plugin;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.AdviceAdapter;

public class PendahClassVisitor extends BaseClassVisitor {
    private final String METHOD_NAME = "onCreate";
    private final String METHOD_DESCRIPTOR = "()V";
    private boolean isMethodPresent = false;

    @Override
    public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
        // Goes through BaseClassVisitor, which forwards to the next visitor.
        MethodVisitor methodVisitor = super.visitMethod(access, name, descriptor, signature, exceptions);
        if (METHOD_NAME.equals(name) && METHOD_DESCRIPTOR.equals(descriptor)) {
            isMethodPresent = true;
            return new AdviceAdapter(Constants.API_ASM, methodVisitor, access, name, descriptor) {
                @Override
                protected void onMethodExit(int opcode) {
                    // Runs before every return and athrow of the original onCreate.
                    injectPendahSDK(mv);
                    super.onMethodExit(opcode);
                }
            };
        }
        return methodVisitor;
    }

    @Override
    public void visitEnd() {
        if (!isMethodPresent) {
            MethodVisitor methodVisitor = cv.visitMethod(Opcodes.ACC_PUBLIC, METHOD_NAME, METHOD_DESCRIPTOR, null, null);
            if (methodVisitor != null) {
                methodVisitor.visitCode();
                methodVisitor.visitVarInsn(Opcodes.ALOAD, 0);
                // The super call targets android/app/Application directly, whatever the class's
                // actual superclass is.
                methodVisitor.visitMethodInsn(Opcodes.INVOKESPECIAL, "android/app/Application", "onCreate", "()V", false);
                injectPendahSDK(methodVisitor);
                methodVisitor.visitInsn(Opcodes.RETURN);
                methodVisitor.visitMaxs(1, 0);
            }
        }
        super.visitEnd();
    }

    private void injectPendahSDK(MethodVisitor methodVisitor) {
        // this is passed as the Application argument of init.
        methodVisitor.visitVarInsn(Opcodes.ALOAD, 0);
        methodVisitor.visitMethodInsn(Opcodes.INVOKESTATIC, "com/bytedance/pendah/sdk/PendahSDK", "init", "(Landroid/app/Application;)V", false);
    }
}
