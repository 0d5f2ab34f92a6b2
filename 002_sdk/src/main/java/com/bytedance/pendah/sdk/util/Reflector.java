package com.bytedance.pendah.sdk.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads fields and calls methods by name, looking them up on the target's class and its
 * superclasses. A chain never throws: any failure leaves a chain whose value is null.
 */
public final class Reflector {

    private static final Reflector INSTANCE = new Reflector();

    public final Map<String, Method> methodCache = new ConcurrentHashMap<>();
    public final Map<String, Field> fieldCache = new ConcurrentHashMap<>();
    public final Map<String, Constructor<?>> constructorCache = new ConcurrentHashMap<>();
    public final Map<String, Class<?>> classCache = new ConcurrentHashMap<>();

    public static Reflector getInstance() {
        return INSTANCE;
    }

    public static Reflector create() {
        return INSTANCE;
    }

    public static Reflector instance() {
        return INSTANCE;
    }

    public FieldChain on(Object target) {
        return new FieldChain(target);
    }

    /**
     * Follows the field names one after another from target, for example {"mGlobal", "mViews"}.
     * Null when any step fails.
     */
    public static Object getFieldByPath(Object target, String[] fieldPath) {
        FieldChain chain = INSTANCE.on(target);
        for (String name : fieldPath) {
            chain = chain.field(name);
        }
        return chain.get();
    }

    public final class FieldChain {
        public Object target;
        public boolean searchSuperclass = true;

        FieldChain(Object target) {
            this.target = target;
        }

        public FieldChain field(String name) {
            return target == null ? this : field(target.getClass(), name);
        }

        /**
         * Reads the field as declared from cls on; a static field is read whatever the target.
         */
        public FieldChain field(Class cls, String name) {
            try {
                String key = cls.getName() + "#" + name;
                Field field = fieldCache.get(key);
                if (field == null) {
                    field = ReflectUtil.findField(cls, name, searchSuperclass);
                    fieldCache.put(key, field);
                }
                return new FieldChain(field.get(target));
            } catch (Exception e) {
                return new FieldChain(null);
            }
        }

        /**
         * Calls the method with no arguments on the target, looked up from cls on.
         */
        public FieldChain call(Class cls, String name, Class[] parameterTypes) {
            try {
                return new FieldChain(new ClassHandle(methodCache, fieldCache, constructorCache, classCache, cls)
                        .findMethod(cls, name, parameterTypes).invoke(target));
            } catch (Exception e) {
                return new FieldChain(null);
            }
        }

        public FieldChain invoke(Class cls, String name, Class[] parameterTypes) {
            return call(cls, name, parameterTypes);
        }

        public Invoker method(String name, Class<?>... parameterTypes) {
            return new Invoker(target == null ? Object.class : target.getClass(), name, parameterTypes);
        }

        public Object get() {
            return target;
        }

        public Object value() {
            return target;
        }
    }

    /**
     * A method looked up by name from a class on; invoke throws IllegalStateException when it
     * cannot be found or fails.
     */
    public static final class Invoker {
        private final Class<?> cls;
        private final String name;
        private final Class<?>[] parameterTypes;

        Invoker(Class<?> cls, String name, Class<?>[] parameterTypes) {
            this.cls = cls;
            this.name = name;
            this.parameterTypes = parameterTypes;
        }

        public Object invoke(Object receiver, Object... args) {
            try {
                return ReflectUtil.findMethod(cls, name, parameterTypes).invoke(receiver, args);
            } catch (Exception e) {
                throw new IllegalStateException(cls.getName() + "." + name, e);
            }
        }
    }

    public static final class ClassHandle {
        private final Map<String, Method> methodCache;
        public final Class<?> targetClass;

        public ClassHandle(Map<String, Method> methodCache, Map<String, Field> fieldCache,
                           Map<String, Constructor<?>> constructorCache, Map<String, Class<?>> classCache,
                           Class<?> targetClass) {
            this.methodCache = methodCache;
            this.targetClass = targetClass;
        }

        public Method findMethod(Class<?> cls, String name, Class<?>[] parameterTypes) throws NoSuchMethodException {
            String key = cls.getName() + "#" + name + Arrays.toString(parameterTypes);
            Method method = methodCache.get(key);
            if (method == null) {
                method = ReflectUtil.findMethod(cls, name, parameterTypes);
                methodCache.put(key, method);
            }
            return method;
        }
    }
}
