/*
 * Gives callers access to one loaded plugin: its info, APK file, native library directory, class
 * loader, resources and PluginContext, all fixed when the handle is constructed. Class loading and
 * reflective calls are forwarded to PluginReflect with this handle's class loader. String and id
 * lookups go through the plugin Resources using the plugin package name. The resource lookups
 * return null or 0 on failure, while loadClass reports failure as PluginException.
 */
package com.garrilor.pluginsdk;

import android.content.res.AssetManager;
import android.content.res.Resources;

import java.io.File;
import java.lang.reflect.InvocationHandler;

/**
 * 插件句柄 —— 加载成功后交给业务方的对象。
 *
 * <p>持有插件的类加载器、资源、上下文，业务方按 <b>类名 + 方法名</b> 调用插件代码，
 * 反射调用委托给 {@link PluginReflect}。
 */
public final class PluginHandle {

    private final PluginInfo mInfo;
    private final String mPackageName;
    private final File mApkFile;
    private final File mNativeLibDir;
    /**
     * Supplied by the creator; isNativeLibDirAvailable reports this flag, not whether
     * mNativeLibDir exists on disk.
     */
    private final boolean mNativeLibsPassed;
    private final ClassLoader mClassLoader;
    private final Resources mResources;
    private final PluginContext mPluginContext;
    private final AssetManager mAssetManager;

    /**
     * Package-private, so only code in this package creates handles.
     */
    PluginHandle(PluginInfo info, String packageName, File apkFile, File nativeLibDir, Resources resources,
                 AssetManager assetManager, ClassLoader classLoader,
                 PluginContext pluginContext, boolean nativeLibsPassed) {
        mInfo = info;
        mPackageName = packageName;
        mApkFile = apkFile;
        mNativeLibDir = nativeLibDir;
        mResources = resources;
        mAssetManager = assetManager;
        mClassLoader = classLoader;
        mPluginContext = pluginContext;
        mNativeLibsPassed = nativeLibsPassed;
    }

    public PluginInfo getInfo() {
        return mInfo;
    }

    /**
     * The id and version are read from PluginInfo's fields on each call.
     */
    public String getId() {
        return mInfo.id;
    }

    public String getVersion() {
        return mInfo.version;
    }

    public File getApkFile() {
        return mApkFile;
    }

    /**
     * @return 插件 so 目录
     */
    public File getNativeLibDir() {
        return mNativeLibDir;
    }

    /**
     * 插件 so 目录是否可用
     */
    public boolean isNativeLibDirAvailable() {
        return mNativeLibsPassed;
    }

    public ClassLoader getClassLoader() {
        return mClassLoader;
    }

    public Resources getResources() {
        return mResources;
    }

    /**
     * 插件上下文：拿插件资源/类加载器的入口。
     */
    public PluginContext getPluginContext() {
        return mPluginContext;
    }

    // ==================== 类加载 ====================

    public Class<?> loadClass(String className) throws PluginException {
        // Catches Throwable, so errors such as NoClassDefFoundError are also wrapped, with the
        // plugin id added to the message.
        try {
            return PluginReflect.loadClass(mClassLoader, className);
        } catch (Throwable t) {
            throw new PluginException("加载插件类失败: " + className
                    + "（插件 " + getId() + "）", t);
        }
    }

    /**
     * Loads the class to answer, so it costs the same as loadClass; any failure gives false.
     */
    public boolean hasClass(String className) {
        try {
            PluginReflect.loadClass(mClassLoader, className);
            return true;
        } catch (Throwable ignore) {
            return false;
        }
    }

    // ==================== 反射调用 ====================

    public Object callStatic(String className, String methodName, Object... args)
            throws PluginException {
        return PluginReflect.callStatic(mClassLoader, className, methodName, args);
    }

    public Object newInstance(String className, Object... args) throws PluginException {
        return PluginReflect.newInstance(mClassLoader, className, args);
    }

    /**
     * Works on an instance that already exists, such as one from newInstance; unlike the other
     * calls, it is not given the plugin class loader.
     */
    public Object call(Object instance, String methodName, Object... args)
            throws PluginException {
        return PluginReflect.call(instance, methodName, args);
    }

    public Object getStaticField(String className, String fieldName) throws PluginException {
        return PluginReflect.getStaticField(mClassLoader, className, fieldName);
    }

    /**
     * The plugin class loader is passed so that the interface is resolved by name through it.
     */
    public Object proxyInterface(String interfaceName, InvocationHandler handler)
            throws PluginException {
        return PluginReflect.proxyInterface(mClassLoader, interfaceName, handler);
    }

    // ==================== 资源 ====================

    /**
     * 从插件资源里取 String。
     * 返回 {@code null} 表示资源不存在或读取失败。
     */
    public String getString(String resType, String resName) {
        // An id of 0 returns null without calling getString; a getString that throws also yields
        // null.
        int id = getResourceId(resType, resName);
        if (id == 0) return null;
        try {
            return mResources.getString(id);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * 反查插件资源 id，未找到返回 {@code 0}。
     */
    public int getResourceId(String resType, String resName) {
        try {
            // Searches under mPackageName, so a call such as ("string", "app_name") looks up the
            // plugin's own resource. getIdentifier returns 0 when no match exists.
            return mResources.getIdentifier(resName, resType, mPackageName);
        } catch (Throwable e) {
            return 0;
        }
    }

    public String getPackageName() {
        return mPackageName;
    }

    @Override
    public String toString() {
        // Shows only the APK file name, not its path.
        return "PluginHandle{" + mInfo + ", apk=" + mApkFile.getName()
                + ", nativeLibs=" + mNativeLibsPassed + "}";
    }
}
