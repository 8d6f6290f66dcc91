package com.garrilor.bleapi.internal;

import com.garrilor.pluginsdk.PluginReflect;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Carries calls and values between the host facade and the plugin.
 *
 * <p>Host and plugin types pair by name: {@code com.garrilor.bleapi.X} is
 * {@code com.crrepa.ble.X}. A host callback passed to the plugin becomes a proxy of the plugin's
 * interface; a plugin object handed to the host becomes a proxy of the host interface, a bean
 * (through its {@code from(Object)}), a list of those, or the host enum constant of the same name.
 */
public final class BleBridge {

    static final String HOST_PKG = "com.garrilor.bleapi";
    static final String PLUGIN_PKG = "com.crrepa.ble";

    private BleBridge() { }

    /**
     * Calls {@code method} of the plugin object with the host arguments turned into plugin ones.
     *
     * @param hostType the host type whose method is forwarded (it gives the argument types)
     * @return the plugin's return value as it is
     */
    public static Object invokePlugin(Object plugin, Class<?> hostType, String method,
                                      Object... args) {
        Method hm = findMethod(hostType, method, args.length);
        Method pm = findMethod(plugin.getClass(), method, args.length);
        if (pm == null) {
            throw new UnsupportedOperationException("插件没有方法 "
                    + plugin.getClass().getName() + "#" + method);
        }
        Object[] real = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            Class<?> hostParam = hm == null ? null : hm.getParameterTypes()[i];
            real[i] = toPlugin(args[i], hostParam, pm.getParameterTypes()[i]);
        }
        try {
            pm.setAccessible(true);
            return pm.invoke(plugin, real);
        } catch (InvocationTargetException e) {
            throw rethrow(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Turns a plugin object into its host form.
     *
     * @param type     the host type wanted
     * @param itemType the host type of the items when {@code pluginObject} is a list, else the
     *                 same as {@code type}
     */
    public static Object toHost(Object pluginObject, Class<?> type, Class<?> itemType) {
        if (pluginObject == null) return null;
        if (pluginObject instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object o : (List<?>) pluginObject) out.add(toHost(o, itemType, itemType));
            return out;
        }
        if (type == null || type.isPrimitive() || type.isInstance(pluginObject)) return pluginObject;
        if (type.isEnum()) {
            return enumConstant(type, ((Enum<?>) pluginObject).name());
        }
        if (type.isInterface()) {
            return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                    new PluginObjectHandler(pluginObject));
        }
        try {
            return type.getMethod("from", Object.class).invoke(null, pluginObject);
        } catch (InvocationTargetException e) {
            throw rethrow(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("无法转换为 " + type.getName() + ": " + pluginObject, e);
        }
    }

    /** Turns a host value into what the plugin parameter takes. */
    private static Object toPlugin(Object hostValue, Class<?> hostType, Class<?> pluginType) {
        if (hostValue == null || pluginType.isInstance(hostValue)) return hostValue;
        if (Proxy.isProxyClass(hostValue.getClass())
                && Proxy.getInvocationHandler(hostValue) instanceof PluginObjectHandler) {
            // A host view of a plugin object goes back as the plugin object itself.
            return ((PluginObjectHandler) Proxy.getInvocationHandler(hostValue)).mPlugin;
        }
        if (pluginType.isEnum()) {
            return enumConstant(pluginType, ((Enum<?>) hostValue).name());
        }
        if (pluginType.isInterface()) {
            Class<?> hostIface = hostType != null && hostType.isInterface()
                    ? hostType : hostPeer(pluginType, hostValue);
            return Proxy.newProxyInstance(pluginType.getClassLoader(), new Class<?>[]{pluginType},
                    new HostCallbackHandler(hostValue, hostIface));
        }
        // Primitives, strings, arrays and Android types are shared by both sides.
        return hostValue;
    }

    /** The host interface paired by name with a plugin interface, among those the value has. */
    private static Class<?> hostPeer(Class<?> pluginType, Object hostValue) {
        String name = HOST_PKG + pluginType.getName().substring(PLUGIN_PKG.length());
        for (Class<?> c = hostValue.getClass(); c != null; c = c.getSuperclass()) {
            for (Class<?> i : c.getInterfaces()) {
                if (i.getName().equals(name)) return i;
            }
        }
        throw new IllegalArgumentException(hostValue.getClass().getName() + " 未实现 " + name);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumConstant(Class<?> type, String name) {
        return Enum.valueOf((Class) type, name);
    }

    private static Method findMethod(Class<?> c, String name, int arity) {
        for (Method m : c.getMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == arity) return m;
        }
        return null;
    }

    /** The item type of a {@code List<X>} declaration, else the declared class. */
    private static Class<?> itemType(Type generic, Class<?> raw) {
        if (generic instanceof ParameterizedType) {
            Type[] a = ((ParameterizedType) generic).getActualTypeArguments();
            if (a.length == 1 && a[0] instanceof Class) return (Class<?>) a[0];
        }
        return raw;
    }

    private static RuntimeException rethrow(Throwable t) {
        t = PluginReflect.unwrap(t);
        if (t instanceof RuntimeException) return (RuntimeException) t;
        if (t instanceof Error) throw (Error) t;
        return new IllegalStateException(t);
    }

    /** Object's own methods answered by the proxy itself, for either direction. */
    private static Object objectMethod(Object proxy, Method m, Object[] args, Object target) {
        switch (m.getName()) {
            case "equals":
                return proxy == args[0];
            case "hashCode":
                return System.identityHashCode(proxy);
            default:
                return "Proxy{" + target + "}";
        }
    }

    /** A host interface over a plugin object: each call reaches the plugin object. */
    private static final class PluginObjectHandler implements InvocationHandler {
        final Object mPlugin;

        PluginObjectHandler(Object plugin) {
            mPlugin = plugin;
        }

        @Override
        public Object invoke(Object proxy, Method m, Object[] args) {
            if (m.getDeclaringClass() == Object.class) return objectMethod(proxy, m, args, mPlugin);
            Object[] a = args == null ? new Object[0] : args;
            Object r = invokePlugin(mPlugin, m.getDeclaringClass(), m.getName(), a);
            if (m.getReturnType() == void.class) return null;
            return toHost(r, m.getReturnType(), itemType(m.getGenericReturnType(), m.getReturnType()));
        }
    }

    /** A plugin interface over a host callback: each plugin call reaches the host object. */
    private static final class HostCallbackHandler implements InvocationHandler {
        private final Object mHost;
        private final Class<?> mHostType;

        HostCallbackHandler(Object host, Class<?> hostType) {
            mHost = host;
            mHostType = hostType;
        }

        @Override
        public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
            if (m.getDeclaringClass() == Object.class) return objectMethod(proxy, m, args, mHost);
            Object[] a = args == null ? new Object[0] : args;
            Method hm = findMethod(mHostType, m.getName(), a.length);
            if (hm == null) {
                throw new UnsupportedOperationException(mHostType.getName() + " 没有回调 " + m.getName());
            }
            Class<?>[] ps = hm.getParameterTypes();
            Type[] gs = hm.getGenericParameterTypes();
            Object[] host = new Object[a.length];
            for (int i = 0; i < a.length; i++) host[i] = toHost(a[i], ps[i], itemType(gs[i], ps[i]));
            try {
                return hm.invoke(mHost, host);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
    }
}
