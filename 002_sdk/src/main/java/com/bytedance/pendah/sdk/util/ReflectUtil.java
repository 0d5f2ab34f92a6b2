/*
 * Both lookups call getDeclared* on each class in turn and throw once the chain runs out, naming
 * the class they started from.
 */
package com.bytedance.pendah.sdk.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Finds methods and fields declared on a class or any of its superclasses, made accessible.
 */
public final class ReflectUtil {

    public static Method findMethod(Class<?> cls, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        // This also finds private and protected members of superclasses, which getMethod would
        // miss; the first match going upward wins, so an override shadows the parent's method.
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod(name, parameterTypes);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException e) {
                // try the superclass
            }
        }
        throw new NoSuchMethodException(cls.getName() + "." + name);
    }

    public static Field findField(Class<?> cls, String name, boolean searchSuperclass) throws NoSuchFieldException {
        // With searchSuperclass false the loop update sets c to null, so only cls itself is
        // checked.
        for (Class<?> c = cls; c != null; c = searchSuperclass ? c.getSuperclass() : null) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // try the superclass
            }
        }
        throw new NoSuchFieldException(cls.getName() + "." + name);
    }
}
