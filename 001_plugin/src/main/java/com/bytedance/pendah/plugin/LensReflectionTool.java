/*
 * Reads fields reflectively through one shared instance. on() captures a class and, for an
 * instance, the object itself; fieldName or staticFieldName then finds the field and opens it;
 * get() reads it. Each Target keeps only the last field it found, so get() must follow a lookup
 * that succeeded.
 */
package com.bytedance.pendah.plugin;

import java.lang.reflect.Field;

/**
 * Reads fields that are not visible, such as AdviceAdapter's private ones:
 * get().on(object).fieldName(name).get() for an instance field declared on the object's class or
 * a superclass, get().on(clazz).staticFieldName(name).get() for a static field.
 */
public class LensReflectionTool {
    private static final LensReflectionTool INSTANCE = new LensReflectionTool();

    public static LensReflectionTool get() {
        return INSTANCE;
    }

    public Target on(Object object) {
        // The search starts at the object's runtime class, not at the declared type of the
        // reference.
        return new Target(object.getClass(), object);
    }

    public Target on(Class<?> clazz) {
        return new Target(clazz, null);
    }

    public static class Target {
        private final Class<?> clazz;
        private final Object object;
        private Field field;

        Target(Class<?> clazz, Object object) {
            this.clazz = clazz;
            this.object = object;
        }

        public Target fieldName(String name) throws NoSuchFieldException {
            // Walks from the class up through its superclasses until the chain ends. The first
            // declaration found wins, so a subclass field hides a same-named field above it.
            for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
                try {
                    field = c.getDeclaredField(name);
                    field.setAccessible(true);
                    return this;
                } catch (NoSuchFieldException e) {
                    // try the superclass
                }
            }
            throw new NoSuchFieldException(name);
        }

        public Target staticFieldName(String name) throws NoSuchFieldException {
            // Only the given class is searched, not its superclasses.
            field = clazz.getDeclaredField(name);
            field.setAccessible(true);
            return this;
        }

        public Object get() throws IllegalAccessException {
            return field.get(object);
        }
    }
}
