/*
 * Loads classes by name through a caller-supplied ClassLoader and invokes their constructors,
 * methods, fields and interface proxies without compile-time types. Each entry point loads the
 * class and takes the first member whose parameter types accept the runtime arguments, checked by
 * matches and isAssignable. It then forces accessibility, converts arguments with normalize and
 * invokes. Any failure other than a PluginException is rewrapped with a message from describe and
 * signatureOf and a cause stripped of InvocationTargetException layers by unwrap. The class keeps
 * no state between calls.
 */
package com.garrilor.pluginsdk;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;

/**
 * 插件侧的通用反射工具。
 *
 * <p>按类名、方法名/字段名与实参做反射调用，
 * 并把所有 {@link InvocationTargetException} 拆封后转为 {@link PluginException}，
 * 让错误日志能直接看出是哪个方法出问题。</p>
 *
 * <h3>匹配规则</h3>
 * <ul>
 *   <li>基本类型形参可由对应包装类型的实参匹配（{@code int ↔ Integer}）。</li>
 *   <li>null 参数可匹配任何非基本类型的形参。</li>
 *   <li>先查公开成员，再查声明成员；第一个匹配的重载被采用。</li>
 * </ul>
 */
public final class PluginReflect {

    private PluginReflect() {}

    // ---------------------------------------------------------------- 静态方法 / 字段

    /** 通过类名加载并初始化类（走给定的 ClassLoader）。 */
    public static Class<?> loadClass(ClassLoader cl, String className) throws ClassNotFoundException {
        // initialize=true runs static initializers during loading, so an initializer failure
        // surfaces here and callers wrap it through their Throwable branch.
        return Class.forName(className, true, cl);
    }

    /**
     * 调用静态方法。找不到合适的同名方法直接抛 {@link PluginException}。
     * @param cl 加载目标类所用的 ClassLoader
     */
    public static Object callStatic(ClassLoader cl, String className,
                                    String methodName, Object... args) throws PluginException {
        try {
            Class<?> c = loadClass(cl, className);
            // Uses the loaded class as the search class, with no receiver object.
            return call(c, null, methodName, args);
        } catch (PluginException e) {
            throw e;
        } catch (Throwable t) {
            throw new PluginException("调用静态方法失败: " + className + "#" + methodName
                    + " -> " + describe(t), unwrap(t));
        }
    }

    /** 读取公开静态字段。 */
    public static Object getStaticField(ClassLoader cl, String className, String fieldName) throws PluginException {
        try {
            Class<?> c = loadClass(cl, className);
            // Class.getField finds only public fields, including inherited ones, unlike the
            // instance getField, which walks declared fields.
            Field f = c.getField(fieldName);
            return f.get(null);
        } catch (Throwable t) {
            throw new PluginException("读取静态字段失败: " + className + "#" + fieldName
                    + " -> " + describe(t), unwrap(t));
        }
    }

    // ---------------------------------------------------------------- 实例方法 / 字段 / 构造

    /** 创建一个实例（按参数类型匹配构造函数）。 */
    public static Object newInstance(ClassLoader cl, String className, Object... args) throws PluginException {
        try {
            Class<?> c = loadClass(cl, className);
            // Tries public constructors first, then declared ones.
            Constructor<?> ctor = findConstructor(c, args);
            if (ctor == null) {
                throw new PluginException("未找到匹配的构造方法: " + className + signatureOf(args));
            }
            // Needed so a non-public constructor found among the declared ones can be invoked.
            ctor.setAccessible(true);
            // Each wrapper argument is converted to the primitive type its parameter declares.
            return ctor.newInstance(normalize(args, ctor.getParameterTypes()));
        } catch (PluginException e) {
            throw e;
        } catch (Throwable t) {
            throw new PluginException("创建实例失败: " + className + signatureOf(args)
                    + " -> " + describe(t), unwrap(t));
        }
    }

    /** 调用实例方法。 */
    public static Object call(Object target, String methodName, Object... args) throws PluginException {
        if (target == null) throw new PluginException("调用目标为 null: " + methodName);
        // The search starts from the runtime class, so members of the concrete type are found, not
        // just those of a declared interface.
        return call(target.getClass(), target, methodName, args);
    }

    private static Object call(Class<?> declaredOwner, Object target, String methodName,
                               Object... args) throws PluginException {
        try {
            // 先查公开方法，再沿继承链查声明方法
            Method m = findMethod(declaredOwner, methodName, args);
            if (m == null) {
                throw new PluginException("未找到匹配的方法: " + declaredOwner.getName()
                        + "#" + methodName + signatureOf(args));
            }
            m.setAccessible(true);
            Object[] real = normalize(args, m.getParameterTypes());
            // A static method matched through an instance is still invoked with a null receiver.
            Object recv = Modifier.isStatic(m.getModifiers()) ? null : target;
            // Method.invoke wraps anything the target throws in InvocationTargetException; the
            // catch below uses unwrap so the cause is the target's own exception.
            return m.invoke(recv, real);
        } catch (PluginException e) {
            throw e;
        } catch (Throwable t) {
            throw new PluginException("调用方法失败: " + declaredOwner.getName()
                    + "#" + methodName + " -> " + describe(t), unwrap(t));
        }
    }

    /** 读取实例字段。 */
    public static Object getField(Object target, String fieldName) throws PluginException {
        try {
            // A null target throws NullPointerException here, which is reported as a read failure.
            Field f = findField(target.getClass(), fieldName);
            if (f == null) throw new PluginException("未找到字段: " + fieldName);
            f.setAccessible(true);
            return f.get(target);
        } catch (PluginException e) {
            throw e;
        } catch (Throwable t) {
            throw new PluginException("读取字段失败: " + fieldName + " -> " + describe(t), unwrap(t));
        }
    }

    /** 写入实例字段。 */
    public static void setField(Object target, String fieldName, Object value) throws PluginException {
        try {
            Field f = findField(target.getClass(), fieldName);
            if (f == null) throw new PluginException("未找到字段: " + fieldName);
            f.setAccessible(true);
            // The value does not go through normalize, so it must be acceptable to Field.set under
            // its own widening and unboxing rules.
            f.set(target, value);
        } catch (PluginException e) {
            throw e;
        } catch (Throwable t) {
            throw new PluginException("写入字段失败: " + fieldName + " -> " + describe(t), unwrap(t));
        }
    }

    // ---------------------------------------------------------------- 动态代理（回调桥接）

    /**
     * 通过类名加载接口并创建一个把所有方法转给 {@code handler} 的动态代理。
     *
     * <p>示例：
     * <pre>{@code
     * Object listener = PluginReflect.proxyInterface(classLoader,
     *         "com.example.host.TaskListener",
     *         (proxy, method, args) -> {
     *             // method.getName() 用来区分回调
     *             return null;
     *         });
     * }</pre>
     */
    public static Object proxyInterface(ClassLoader cl, String interfaceName,
                                        InvocationHandler handler) throws PluginException {
        try {
            Class<?> iface = loadClass(cl, interfaceName);
            // Checked first because Proxy accepts only interfaces, and this gives a clearer
            // message.
            if (!iface.isInterface()) {
                throw new PluginException(interfaceName + " 不是接口，无法动态代理");
            }
            // The proxy is defined in the same loader as the interface; every call on it,
            // including toString, equals and hashCode, reaches the handler.
            return Proxy.newProxyInstance(cl, new Class<?>[]{iface}, handler);
        } catch (PluginException e) {
            throw e;
        } catch (Throwable t) {
            throw new PluginException("创建代理失败: " + interfaceName + " -> " + describe(t), unwrap(t));
        }
    }

    /** 一次性创建实现多个接口的代理（和 {@link Proxy#newProxyInstance} 一致）。 */
    public static Object proxyInterfaces(ClassLoader cl, InvocationHandler handler,
                                         String... interfaceNames) throws PluginException {
        Class<?>[] ifaces = new Class<?>[interfaceNames.length];
        for (int i = 0; i < interfaceNames.length; i++) {
            // Each name is loaded separately so the message names the one that failed.
            try { ifaces[i] = loadClass(cl, interfaceNames[i]); }
            catch (Throwable t) { throw new PluginException("加载接口失败: " + interfaceNames[i], unwrap(t)); }
        }
        // Errors from Proxy.newProxyInstance itself, such as a loaded name that is not an
        // interface, propagate as IllegalArgumentException rather than PluginException.
        return Proxy.newProxyInstance(cl, ifaces, handler);
    }

    // ---------------------------------------------------------------- 内部辅助

    private static Method findMethod(Class<?> c, String name, Object[] args) {
        // 先查公开方法（含继承与接口），再沿父类链查声明方法
        Method best = null;
        // getMethods covers public methods, including inherited and interface ones; the first
        // compatible overload in its order is taken, not the most specific one.
        for (Method m : c.getMethods()) {
            if (m.getName().equals(name) && matches(m.getParameterTypes(), args)) { best = m; break; }
        }
        if (best != null) return best;

        // Walks declared methods up the superclass chain to reach non-public members; a subclass
        // declaration is found before a superclass one.
        Class<?> cur = c;
        while (cur != null && best == null) {
            for (Method m : cur.getDeclaredMethods()) {
                if (m.getName().equals(name) && matches(m.getParameterTypes(), args)) { best = m; break; }
            }
            cur = cur.getSuperclass();
        }
        return best;
    }

    private static Constructor<?> findConstructor(Class<?> c, Object[] args) {
        // Constructors are not inherited, so only the class itself is searched, public
        // constructors first.
        for (Constructor<?> ctor : c.getConstructors()) {
            if (matches(ctor.getParameterTypes(), args)) return ctor;
        }
        for (Constructor<?> ctor : c.getDeclaredConstructors()) {
            if (matches(ctor.getParameterTypes(), args)) return ctor;
        }
        return null;
    }

    private static Field findField(Class<?> c, String name) {
        Class<?> cur = c;
        while (cur != null) {
            // The first class in the chain that declares the name wins, so a subclass field hides
            // a superclass field of the same name; interfaces are not searched.
            try { return cur.getDeclaredField(name); } catch (NoSuchFieldException ignore) { }
            cur = cur.getSuperclass();
        }
        return null;
    }

    private static boolean matches(Class<?>[] params, Object[] args) {
        // Arity must match exactly, so a varargs method matches only when its array is passed as a
        // single element of args.
        if (params.length != args.length) return false;
        for (int i = 0; i < params.length; i++) {
            if (!isAssignable(params[i], args[i])) return false;
        }
        return true;
    }

    private static boolean isAssignable(Class<?> param, Object arg) {
        // Null can fill only a reference parameter.
        if (arg == null) return !param.isPrimitive();
        Class<?> p = box(param);
        // Boxing lets an Integer match int, but isInstance is exact: an Integer 5 offered to a
        // long parameter is checked against Long and does not match.
        return p.isInstance(arg);
    }

    private static Object[] normalize(Object[] args, Class<?>[] params) {
        if (args.length == 0) return args;
        Object[] out = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            Object a = args[i];
            Class<?> p = params[i];
            // null -> null
            if (a == null) { out[i] = null; continue; }
            // 基础类型 -> 解包
            if (p.isPrimitive() && !p.isInstance(a)) out[i] = unbox(a, p);
            else out[i] = a;
        }
        return out;
    }

    private static Class<?> box(Class<?> p) {
        if (!p.isPrimitive()) return p;
        if (p == int.class) return Integer.class;
        if (p == long.class) return Long.class;
        if (p == boolean.class) return Boolean.class;
        if (p == double.class) return Double.class;
        if (p == float.class) return Float.class;
        if (p == short.class) return Short.class;
        if (p == byte.class) return Byte.class;
        if (p == char.class) return Character.class;
        return p;
    }

    /**
     * Returns a boxed value that Method.invoke unboxes again; any other combination returns the
     * argument unchanged.
     */
    private static Object unbox(Object a, Class<?> p) {
        if (a instanceof Number) {
            Number n = (Number) a;
            if (p == int.class) return n.intValue();
            if (p == long.class) return n.longValue();
            if (p == double.class) return n.doubleValue();
            if (p == float.class) return n.floatValue();
            if (p == short.class) return n.shortValue();
            if (p == byte.class) return n.byteValue();
        }
        if (a instanceof Boolean && p == boolean.class) return a;
        if (a instanceof Character && p == char.class) return a;
        return a;
    }

    public static Throwable unwrap(Throwable t) {
        // Peels off nested layers but stops at one without a cause, which is then returned itself.
        while (t instanceof InvocationTargetException && t.getCause() != null) {
            t = t.getCause();
        }
        return t;
    }

    private static String describe(Throwable t) {
        Throwable u = unwrap(t);
        String msg = u.getMessage();
        // For example, an IllegalStateException with message "x" gives
        // "java.lang.IllegalStateException: x"; a null message leaves only the class name.
        return u.getClass().getName() + (msg == null ? "" : ": " + msg);
    }

    private static String signatureOf(Object[] args) {
        if (args == null || args.length == 0) return "()";
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < args.length; i++) {
            if (i > 0) sb.append(", ");
            // Uses runtime class names, so arguments (5, null) print as "(java.lang.Integer,
            // null)".
            sb.append(args[i] == null ? "null" : args[i].getClass().getName());
        }
        sb.append(')');
        return sb.toString();
    }
}
