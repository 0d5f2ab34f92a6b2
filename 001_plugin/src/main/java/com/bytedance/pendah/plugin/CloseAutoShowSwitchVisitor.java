/*
 * Makes any method named isEnable, of any descriptor, use 0 wherever it pushed the constant 1, so
 * a body returning the literal true returns false. Every ICONST_1 in that method is rewritten, not
 * just the return value, and all other methods pass through unchanged.
 */
package com.bytedance.pendah.plugin;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.AdviceAdapter;

public class CloseAutoShowSwitchVisitor extends BaseClassVisitor {
    @Override
    public MethodVisitor visitMethod(int access, String name
            , String descriptor, String signature, String[] exceptions) {
        MethodVisitor methodVisitor = cv.visitMethod(access, name, descriptor, signature, exceptions);

        // Matched on name alone, so every overload of isEnable is rewritten.
        if (name.equals("isEnable")) {
            return new AdviceAdapter(Constants.API_ASM, methodVisitor, access, name, descriptor) {
                @Override
                public void visitInsn(int opcode) {
                    if (opcode == Opcodes.ICONST_1) {
                        // 变成 false
                        super.visitInsn(Opcodes.ICONST_0);
                    } else {
                        super.visitInsn(opcode);
                    }
                }
            };
        }
        return methodVisitor;
    }
}
