/*
 * Wraps a host Context so that code running against it sees the plugin's resources, assets and
 * class loader. Each of these falls back to the host's own when the matching constructor argument
 * is null. When the override flag is set, getApplicationContext returns this wrapper instead of
 * the host's application context, so lookups made through the application context also reach the
 * plugin-side objects.
 */
package com.garrilor.pluginsdk;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;

/**
 * 插件上下文。
 *
 * <p>包装宿主 Context，并覆写
 * {@link #getClassLoader()} / {@link #getResources()} / {@link #getAssets()}：
 * 传入了插件侧对象时返回插件侧的，否则回退到宿主。
 *
 * <ul>
 *   <li>{@link #getClassLoader()} —— 插件类加载器；</li>
 *   <li>{@link #getResources()} —— 插件资源；</li>
 *   <li>{@link #getAssets()} —— 插件自己的 Assets。</li>
 * </ul>
 *
 * <p>另外：开启 overrideApplicationContext 时，{@code getApplicationContext()} 也返回自己（即插件 Context）。
 */
public class PluginContext extends ContextWrapper {

    /**
     * Any of these three may be null; each getter checks its own field on every call, so one
     * missing object does not affect the others.
     */
    private final Resources mResources;
    private final AssetManager mAssets;
    private final ClassLoader mClassLoader;
    private final boolean mOverrideApplicationContext;

    public PluginContext(Context hostBase,
                         Resources pluginResources,
                         AssetManager pluginAssets,
                         ClassLoader pluginClassLoader,
                         boolean overrideApplicationContext) {
        super(hostBase);
        mResources = pluginResources;
        mAssets = pluginAssets;
        mClassLoader = pluginClassLoader;
        mOverrideApplicationContext = overrideApplicationContext;
    }

    @Override
    public Resources getResources() {
        return mResources != null ? mResources : super.getResources();
    }

    @Override
    public AssetManager getAssets() {
        return mAssets != null ? mAssets : super.getAssets();
    }

    @Override
    public ClassLoader getClassLoader() {
        return mClassLoader != null ? mClassLoader : super.getClassLoader();
    }

    /**
     * With the flag off, callers get the base context's application context rather than this
     * wrapper, so the overrides above do not apply to it.
     */
    @Override
    public Context getApplicationContext() {
        // 返回自己，确保资源/类加载器都落在插件侧
        return mOverrideApplicationContext ? this : super.getApplicationContext();
    }

    @Override
    public String toString() {
        // Prints only the base context, not the plugin-side objects.
        return "PluginContext{base=" + getBaseContext() + "}";
    }
}
