package com.bytedance.pendah.plugin;

import org.objectweb.asm.MethodVisitor;

/**
 * The prepare pass: records each class's superclass, interfaces and methods in ClassNodeManager,
 * which the rewriting visitors query. Method bodies are not visited.
 */
public class PrepareClassVisitor extends BaseClassVisitor {
    private String className;

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        className = name;
        ClassNodeManager.getInstance().putClass(name, superName);
        ClassNodeManager.getInstance().putInterfaces(name, interfaces);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
        ClassNodeManager.getInstance().putMethod(className, name, descriptor, access);
        return null;
    }
}
