package com.bytedance.pendah.plugin;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.tree.ClassNode;

/**
 * Visitors in the order they were connected, each passing to the next, the last to the sink set
 * by append. With no visitor the reader feeds the sink directly, so the class passes unchanged.
 */
public class ClassVisitorChain {
    private BaseClassVisitor first;
    private BaseClassVisitor last;
    private ClassVisitor sink;

    public void connect(BaseClassVisitor visitor) {
        if (first == null) {
            first = visitor;
        } else {
            last.setNext(visitor);
        }
        last = visitor;
        if (sink != null) {
            last.setNext(sink);
        }
    }

    public void append(ClassNode classNode) {
        sink = classNode;
        if (last != null) {
            last.setNext(classNode);
        }
    }

    public void accept(ClassReader classReader, int flags) {
        classReader.accept(first != null ? first : sink, flags);
    }
}
