/*
 * Holds a method's name, descriptor and owning class together, with no behaviour of its own.
 */
package com.bytedance.pendah.plugin;

public class MethodInfo {

    public String methodName;

    public String desc;

    public String owner;

    public MethodInfo(String methodName, String desc, String owner) {
        this.methodName = methodName;
        this.desc = desc;
        this.owner = owner;
    }
}
