/*
 * Instruments text span classes so their drawing and line-height callbacks report back to the
 * pendah SDK. visitMethod picks out draw, drawLeadingMargin and chooseHeight by exact name and
 * descriptor, gated by the three constructor flags, and copies every other method unchanged. The
 * two drawing callbacks get a proxy Canvas at entry and store its recorded ops in _ops_list at
 * each exit. chooseHeight passes its FontMetricsInt to PendahInject.copy on exit and keeps the
 * result in injectFontMetricsInt. visitEnd declares whichever of those fields the flags call for,
 * because the injected field instructions name them on slashClassName.
 */
package com.bytedance.pendah.plugin;

import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.AdviceAdapter;

class SpanVisitor extends BaseClassVisitor {
    private String slashClassName;
    private boolean isReplacementSpan;
    private boolean isLeadingMarginSpan;
    private boolean isLineHeightSpan;

    /**
     * The parameters run replacement, line-height, leading-margin, which differs from the field
     * order; the assignments go by name, so the line-height flag is the third argument.
     */
    public SpanVisitor(String slashClassName, boolean isReplacementSpan, boolean isLineHeightSpan, boolean isLeadingMarginSpan) {
        this.slashClassName = slashClassName;
        this.isReplacementSpan = isReplacementSpan;
        this.isLeadingMarginSpan = isLeadingMarginSpan;
        this.isLineHeightSpan = isLineHeightSpan;
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        // The Canvas is the first parameter of both draw and drawLeadingMargin, so slot 1 holds it
        // in each and one replaceCanvas adapter serves both.
        if (isReplacementSpan && "draw".equals(name) && "(Landroid/graphics/Canvas;Ljava/lang/CharSequence;IIFIIILandroid/graphics/Paint;)V".equals(desc)) {
            return replaceCanvas(access, name, desc, signature, exceptions);
        } else if (isLeadingMarginSpan && "drawLeadingMargin".equals(name) && "(Landroid/graphics/Canvas;Landroid/graphics/Paint;IIIIILjava/lang/CharSequence;IIZLandroid/text/Layout;)V".equals(desc)) {
            return replaceCanvas(access, name, desc, signature, exceptions);
        } else if (isLineHeightSpan && "chooseHeight".equals(name) && "(Ljava/lang/CharSequence;IIIILandroid/graphics/Paint$FontMetricsInt;)V".equals(desc)) {
            return processChooseHeight(access, name, desc, signature, exceptions);
        } else {
            return cv.visitMethod(access, name, desc, signature, exceptions);
        }
    }

    private MethodVisitor replaceCanvas(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor methodVisitor = cv.visitMethod(access, name, desc, signature, exceptions);
        return new AdviceAdapter(Constants.API_ASM, methodVisitor, access, name, desc) {

            @Override
            public void onMethodEnter() {
                // This runs before the method's own body, so every later read of slot 1 in the
                // body sees the proxy.
                replaceCanvas(methodVisitor);
                super.onMethodEnter();
            }

            @Override
            public void visitMaxs(int maxStack, int maxLocals) {
                super.visitMaxs(maxStack + 2, maxLocals + 2);
            }

            @Override
            public void onMethodExit(int opcode) {
                // AdviceAdapter calls this before each return and each athrow instruction, so the
                // ops are stored on all of those exit paths.
                storeOps(methodVisitor);
            }
        };
    }

    private MethodVisitor processChooseHeight(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor methodVisitor = super.visitMethod(access, name, desc, signature, exceptions);
        return new AdviceAdapter(Constants.API_ASM, methodVisitor, access, name, desc) {
            @Override
            protected void onMethodExit(int opcode) {
                copyFontMetrics(methodVisitor);
                super.onMethodExit(opcode);
            }
        };
    }

    private final String LINE_HEIGHT_ITEM_DESC = "Lcom/bytedance/pendah/sdk/viewinfo/text/LineHeightItem;";
    private final String FONT_METRICS_FIELD_NAME = "injectFontMetricsInt";

    /**
     * 把 chooseHeight 的 FontMetricsInt 复制到注入的 LineHeightItem 字段中
     */
    private void copyFontMetrics(MethodVisitor mv) {
        mv.visitVarInsn(Opcodes.ALOAD, 0);
        // From chooseHeight's descriptor, slot 6 is the FontMetricsInt and slots 2 and 3 are the
        // first two ints; this was pushed first, so it ends up as the PUTFIELD receiver.
        mv.visitVarInsn(Opcodes.ALOAD, 6);

        mv.visitVarInsn(Opcodes.ILOAD, 2);
        mv.visitVarInsn(Opcodes.ILOAD, 3);

        mv.visitVarInsn(Opcodes.ALOAD, 0);
        mv.visitFieldInsn(Opcodes.GETFIELD, slashClassName, FONT_METRICS_FIELD_NAME, LINE_HEIGHT_ITEM_DESC);

        // Takes the metrics, the two ints and the field's current value, and returns the
        // LineHeightItem that is written back to the field.
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/bytedance/pendah/sdk/PendahInject", "copy", "(Landroid/graphics/Paint$FontMetricsInt;IILcom/bytedance/pendah/sdk/viewinfo/text/LineHeightItem;)Lcom/bytedance/pendah/sdk/viewinfo/text/LineHeightItem;", false);
        mv.visitFieldInsn(Opcodes.PUTFIELD, slashClassName, FONT_METRICS_FIELD_NAME, LINE_HEIGHT_ITEM_DESC);
    }

    /**
     * Overwrites parameter slot 1 with the proxy from getProxyCanvas; it relies on slot 1 holding
     * a Canvas, as it does in both matched drawing methods.
     */
    public void replaceCanvas(MethodVisitor mv) {
        mv.visitVarInsn(Opcodes.ALOAD, 1);//canvas
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/bytedance/pendah/sdk/PendahInject", "getProxyCanvas", "(Landroid/graphics/Canvas;)Landroid/graphics/Canvas;", false);
        mv.visitVarInsn(Opcodes.ASTORE, 1);
    }

    private static final String OP_FIELD_NAME = "_ops_list";

    /**
     * Reads slot 1, which still holds the proxy unless the body reassigned it, and stores the list
     * from getOps in this._ops_list.
     */
    public void storeOps(MethodVisitor mv) {
        mv.visitVarInsn(Opcodes.ALOAD, 0);//this
        mv.visitVarInsn(Opcodes.ALOAD, 1);//canvas
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/bytedance/pendah/sdk/PendahInject", "getOps",
                "(Landroid/graphics/Canvas;)Ljava/util/List;", false);
        mv.visitFieldInsn(Opcodes.PUTFIELD, slashClassName, OP_FIELD_NAME, "Ljava/util/List;");
    }

    @Override
    public void visitEnd() {
        if (isLeadingMarginSpan || isReplacementSpan) {
            FieldVisitor fv = cv.visitField(Opcodes.ACC_PUBLIC,
                    OP_FIELD_NAME,
                    "Ljava/util/List;",
                    "Ljava/util/List<Lcom/bytedance/pendah/sdk/viewinfo/container/ops/Op;>;",
                    null);
            if (fv != null) {
                fv.visitEnd();
            }
        }

        if(isLineHeightSpan){
            FieldVisitor fv = cv.visitField(Opcodes.ACC_PUBLIC, FONT_METRICS_FIELD_NAME, LINE_HEIGHT_ITEM_DESC, null, null);
            if(fv != null){
                fv.visitEnd();
            }
        }

        super.visitEnd();
    }
}
