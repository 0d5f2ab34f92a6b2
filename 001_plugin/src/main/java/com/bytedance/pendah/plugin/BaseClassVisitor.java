/*
 * Base for the plugin's class visitors: fixes the ASM API level from Constants and lets the next
 * visitor be set after construction.
 */
package com.bytedance.pendah.plugin;

import org.objectweb.asm.ClassVisitor;

public class BaseClassVisitor extends ClassVisitor {

    public BaseClassVisitor() {
        super(Constants.API_ASM);
    }

    public BaseClassVisitor(ClassVisitor classVisitor) {
        super(Constants.API_ASM, classVisitor);
    }

    public void setNext(ClassVisitor classVisitor) {
        this.cv = classVisitor;
    }

}
