/*
 * Every method of the visited class is first obtained from the next visitor, then wrapped in an
 * AdviceAdapterFixed subclass that watches three kinds of instruction. Type instructions and
 * zero-operand instructions update per-method state: what followed the last NEW (a DUP count and a
 * DUP-then-SWAP pattern), and how many NEW Canvas instructions still await their constructor.
 * Method instructions are matched in a fixed order. A match becomes a guarded static call
 * (replaceMethod), a constructor-to-factory rewrite (replaceInit, which relies on that state), or
 * a plain change of owner for the static Typeface calls.
 */
package com.bytedance.pendah.plugin;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.Method;

/**
 * Rewrites call sites in every method outside PendahInject and redirects them to static methods on
 * PendahInject. The calls are Drawable.draw(Canvas), four Path.addRoundRect overloads, new
 * Canvas() and new Canvas(Bitmap), and three Typeface factories.
 */
public class ReplaceCodeVisitor extends BaseClassVisitor {

    /**
     * Name of the replacement for draw. Its descriptor takes the Drawable receiver as an explicit
     * first argument, ahead of the Canvas.
     */
    private final String REPLACE_METHOD_NAME = "draw";
    private final String REPLACE_METHOD_DESC = "(Landroid/graphics/drawable/Drawable;Landroid/graphics/Canvas;)V";

    // 替换的方法调用
    public static final String PENDAH_INJECT_CLASS_NAME = "com/bytedance/pendah/sdk/PendahInject";
    /**
     * Canvas constructors become calls to init, taking no arguments or the Bitmap, each returning
     * the Canvas the constructor would have produced.
     */
    private final String REPLACE_CANVAS_METHOD_DESC = "()Landroid/graphics/Canvas;";
    private final String REPLACE_CANVAS_METHOD_BITMAP_DESC = "(Landroid/graphics/Bitmap;)Landroid/graphics/Canvas;";
    private final String REPLACE_CANVAS_METHOD_NAME = "init";

    // Path addRoundRect
    private static final String METHOD_ADD_ROUND_RECT_NAME = "addRoundRect";

    /**
     * Internal name of the class being visited; it is used only to exempt PendahInject itself.
     */
    private String slashClassName;
    /**
     * Static calls are matched on name, descriptor and owner together. A match keeps the name and
     * descriptor and only moves the owner to PendahInject.
     */
    private List<MethodInfo> methodInfos;

    public ReplaceCodeVisitor(String slashClassName) {
        this.slashClassName = slashClassName;
        this.methodInfos = new ArrayList<>();
        this.methodInfos.add(new MethodInfo("createFromAsset", "(Landroid/content/res/AssetManager;Ljava/lang/String;)Landroid/graphics/Typeface;", "android/graphics/Typeface"));
        this.methodInfos.add(new MethodInfo("createFromFile", "(Ljava/io/File;)Landroid/graphics/Typeface;", "android/graphics/Typeface"));
        this.methodInfos.add(new MethodInfo("createFromFile", "(Ljava/lang/String;)Landroid/graphics/Typeface;", "android/graphics/Typeface"));
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
        // Calling the next visitor first gives the adapter the method visitor it writes into, so
        // all rewritten code flows down the rest of the chain.
        MethodVisitor origin = cv.visitMethod(access, name, descriptor, signature, exceptions);
        return new AdviceAdapterFixed(Constants.API_ASM, origin, access, name, descriptor) {
            // Set by a NEW and never cleared later in the method, so after the first NEW every
            // constructor rewrite is treated as following a NEW.
            private boolean isTypeNew;
            // Set by the first DUP after a NEW, while dupCount counts all DUPs since that NEW.
            private boolean isDUP;
            private int dupCount = 0;
            // Set when a SWAP comes two zero-operand instructions after a DUP; a rewrite after
            // this pattern is refused.
            private boolean isSwap;
            // The last two zero-operand opcodes; other kinds of instruction do not shift them.
            private int previousOp;
            private int previousOp2;
            // NEW android/graphics/Canvas instructions whose constructor call has not come yet.
            private int canvasNews;

            // Arguments, then the receiver, are popped into new locals last-first. The receiver is
            // then tested against the replacement's first parameter type, and either the original
            // call or the static one runs. For addRoundRect(RectF,float[],Direction) the stack
            // [path, rect, radii, dir] becomes [] and instanceof gives [int]; after IFNE both
            // branches reload to [path, rect, radii, dir] and return void, so no branch starts or
            // ends with a value on the stack, which is what the writer's count assumes where the
            // added labels have no frame.
            private void replaceMethod(int invokeOpcode, String originClassName, String originMethodName, String originMethodSignature, String replaceClassName, String replaceMethodName, String replaceMethodSignature) {
                Method newMethod = new Method(replaceMethodName, replaceMethodSignature);
                Method oldMethod = new Method(originMethodName, originMethodSignature);
                int[] locals = new int[oldMethod.getArgumentTypes().length];

                for (int i = locals.length - 1; i >= 0; i--) {
                    // 本地堆栈中的参数索引
                    locals[i] = this.newLocal(oldMethod.getArgumentTypes()[i]);
                    this.storeLocal(locals[i]);
                }

                int receiver = this.newLocal(Type.getObjectType(originClassName));
                this.storeLocal(receiver);
                this.loadLocal(receiver);
                // A null receiver gives 0 from instanceof and takes the original call, which
                // raises the same NullPointerException the unmodified code would.
                this.instanceOf(newMethod.getArgumentTypes()[0]);

                Label instanceOf = new Label();
                this.visitJumpInsn(Opcodes.IFNE, instanceOf);

                this.loadLocal(receiver);
                for (int local : locals) {
                    this.loadLocal(local);
                }

                // invokeOpcode keeps the original invoke opcode on the fallback path.
                super.visitMethodInsn(invokeOpcode, originClassName, originMethodName, originMethodSignature, false);
                Label end = new Label();
                this.visitJumpInsn(Opcodes.GOTO, end);
                this.visitLabel(instanceOf);
                this.loadLocal(receiver);
                // The cast gives the verifier the parameter type the static method declares,
                // whatever type the receiver local was created with.
                this.checkCast(newMethod.getArgumentTypes()[0]);

                for (int local : locals) {
                    this.loadLocal(local);
                }

                super.visitMethodInsn(Opcodes.INVOKESTATIC, replaceClassName, replaceMethodName, replaceMethodSignature, false);
                this.visitLabel(end);
            }

            // Rewrites a constructor call on a new object into a static factory call. For new
            // Canvas(bmp), compiled as NEW, DUP, load bmp, the stack is [c, c, bmp]: storing bmp
            // leaves [c, c], the two pops leave [], reloading gives [bmp], and init pushes
            // [Canvas], the same shape as after the original call. Returns false, leaving the call
            // alone, when more than one DUP or a DUP-then-SWAP followed the NEW.
            private boolean replaceInit(String originMethod, String desc, String replaceCls, String replaceMethod, String replaceDesc) {
                if (this.isTypeNew) {
                    if (this.dupCount > 1) {
                        return false;
                    }
                    if (this.isSwap) {
                        return false;
                    }
                }

                Method origin = new Method(originMethod, desc);
                int[] locals = new int[origin.getArgumentTypes().length];

                for (int i = locals.length - 1; i >= 0; i--) {
                    locals[i] = this.newLocal(origin.getArgumentTypes()[i]);
                    this.storeLocal(locals[i]);
                }
                this.pop();

                if (this.isTypeNew && this.isDUP) {
                    this.pop();
                }

                for (int local : locals) {
                    this.loadLocal(local);
                }

                super.visitMethodInsn(Opcodes.INVOKESTATIC, replaceCls, replaceMethod, replaceDesc, false);
                // With no DUP the original leaves nothing on the stack, so the factory's result is
                // dropped.
                if (this.isTypeNew && !this.isDUP) {
                    this.pop();
                }
                return true;
            }

            // Each NEW starts a fresh record of what follows it. Only a NEW of exactly
            // android/graphics/Canvas is counted, not a NEW of a subclass.
            @Override
            public void visitTypeInsn(int opcode, String type) {
                if (opcode == Opcodes.NEW) {
                    this.isTypeNew = true;
                    this.isDUP = false;
                    this.dupCount = 0;
                    this.isSwap = false;
                    if ("android/graphics/Canvas".equals(type)) {
                        this.canvasNews++;
                    }
                }
                super.visitTypeInsn(opcode, type);
            }

            @Override
            public void visitInsn(int opcode) {
                // Only plain DUP counts; DUP_X1, DUP2 and the other forms leave the record as it
                // is.
                if (opcode == Opcodes.DUP) {
                    this.isDUP = true;
                    this.dupCount++;
                } else if (opcode == Opcodes.SWAP && this.previousOp2 == Opcodes.DUP) {
                    this.isSwap = true;
                }

                this.previousOp2 = this.previousOp;
                this.previousOp = opcode;
                super.visitInsn(opcode);
            }

            @Override
            public void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface) {
                // Matches are tried in this order: the PendahInject exemption, Drawable.draw, the
                // four addRoundRect overloads, then Canvas constructors. A call these do not
                // replace falls through to the static Typeface table and otherwise passes on
                // unchanged.
                boolean isReplace = false;
                // Calls inside PendahInject keep the originals its wrappers forward to (the real
                // Canvas constructor, addRoundRect, the Typeface factories) instead of being
                // redirected back to PendahInject.
                if (slashClassName.equals(PENDAH_INJECT_CLASS_NAME)) {
                    super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
                    return;
                }
                // The owner may be any class isDrawable accepts. Only INVOKEVIRTUAL is rewritten,
                // so super.draw(canvas) inside a Drawable subclass keeps its INVOKESPECIAL.
                if (ClassNodeManager.getInstance().isDrawable(owner) && REPLACE_METHOD_NAME.equals(name) && "(Landroid/graphics/Canvas;)V".equals(descriptor)) {
                    if (opcode == Opcodes.INVOKEVIRTUAL) {
                        this.replaceMethod(opcode, owner, name, descriptor, PENDAH_INJECT_CLASS_NAME, REPLACE_METHOD_NAME, REPLACE_METHOD_DESC);
                        return;
                    }
                } else if ("android/graphics/Path".equals(owner) && METHOD_ADD_ROUND_RECT_NAME.equals(name)) {
                    if (opcode == Opcodes.INVOKEVIRTUAL) {
                        // Each overload maps to a PendahInject method of the same name whose
                        // descriptor adds the Path as first parameter. An addRoundRect with any
                        // other descriptor is left alone.
                        if (descriptor.equals("(Landroid/graphics/RectF;[FLandroid/graphics/Path$Direction;)V")) {
                            this.replaceMethod(opcode, owner, name, descriptor, PENDAH_INJECT_CLASS_NAME, METHOD_ADD_ROUND_RECT_NAME, "(Landroid/graphics/Path;Landroid/graphics/RectF;[FLandroid/graphics/Path$Direction;)V");
                            return;
                        } else if (descriptor.equals("(Landroid/graphics/RectF;FFLandroid/graphics/Path$Direction;)V")) {
                            this.replaceMethod(opcode, owner, name, descriptor, PENDAH_INJECT_CLASS_NAME, METHOD_ADD_ROUND_RECT_NAME, "(Landroid/graphics/Path;Landroid/graphics/RectF;FFLandroid/graphics/Path$Direction;)V");
                            return;
                        } else if (descriptor.equals("(FFFF[FLandroid/graphics/Path$Direction;)V")) {
                            this.replaceMethod(opcode, owner, name, descriptor, PENDAH_INJECT_CLASS_NAME, METHOD_ADD_ROUND_RECT_NAME, "(Landroid/graphics/Path;FFFF[FLandroid/graphics/Path$Direction;)V");
                            return;
                        } else if (descriptor.equals("(FFFFFFLandroid/graphics/Path$Direction;)V")) {
                            this.replaceMethod(opcode, owner, name, descriptor, PENDAH_INJECT_CLASS_NAME, METHOD_ADD_ROUND_RECT_NAME, "(Landroid/graphics/Path;FFFFFFLandroid/graphics/Path$Direction;)V");
                            return;
                        }
                    }
                } else if (opcode == Opcodes.INVOKESPECIAL && name.equals("<init>")) {
                    // A Canvas subclass's own super(...) call, which no NEW comes before, keeps the
                    // real Canvas constructor.
                    if (owner.equals("android/graphics/Canvas") && this.canvasNews > 0) {
                        // Decremented for every Canvas constructor reached while a NEW is pending,
                        // whether or not the rewrite is then refused, so the count stays paired
                        // with NEW instructions.
                        this.canvasNews--;
                        isReplace = this.replaceCanvasMethodInsn(opcode, owner, name, descriptor, isInterface);
                    }

                    if (isReplace) {
                        return;
                    }
                }

                // Only INVOKESTATIC calls are checked against the table, and the PendahInject call
                // is always emitted with isInterface false.
                if (opcode == Opcodes.INVOKESTATIC) {
                    for (MethodInfo methodInfo : methodInfos) {
                        if (name.equals(methodInfo.methodName) && descriptor.equals(methodInfo.desc) && owner.equals(methodInfo.owner)) {
                            super.visitMethodInsn(Opcodes.INVOKESTATIC, PENDAH_INJECT_CLASS_NAME, name, descriptor, false);
                            return;
                        }
                    }
                }
                super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
            }

            // Only the no-argument and single-Bitmap constructors have replacements; any other
            // Canvas constructor returns false and is emitted unchanged. Type.toString gives the
            // descriptor form, hence the comparison with Landroid/graphics/Bitmap;.
            private boolean replaceCanvasMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface) {
                Method origin = new Method(name, descriptor);
                if (origin.getArgumentTypes().length == 0) {
                    return this.replaceInit(name, descriptor, PENDAH_INJECT_CLASS_NAME, REPLACE_CANVAS_METHOD_NAME, REPLACE_CANVAS_METHOD_DESC);
                } else if (origin.getArgumentTypes().length == 1) {
                    Type type = origin.getArgumentTypes()[0];
                    if ("Landroid/graphics/Bitmap;".equals(type.toString())) {
                        return this.replaceInit(name, descriptor, PENDAH_INJECT_CLASS_NAME, REPLACE_CANVAS_METHOD_NAME, REPLACE_CANVAS_METHOD_BITMAP_DESC);
                    }
                }
                return false;
            }
        };
    }
}
