package com.garrilor.pluginsdk;

/**
 * 插件加载回调。
 */
public abstract class PluginCallback {

    /**
     * 插件就绪。
     *
     * @param handle 插件句柄，持有类加载器 / {@link android.content.res.Resources} / 插件 {@link android.content.Context}
     */
    public void onReady(PluginHandle handle) {
    }

    /**
     * 插件加载失败。
     *
     * @param e 失败原因
     */
    public void onError(PluginException e) {
    }

    /**
     * 下载进度。
     *
     * @param percent 0~100；总长度未知时为 -1
     */
    public void onProgress(int percent) {
    }
}
