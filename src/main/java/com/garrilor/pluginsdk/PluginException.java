/*
 * The checked exception used across the SDK; wrap builds a message tagged with the failing stage
 * and the plugin id.
 */
package com.garrilor.pluginsdk;

/**
 * 插件 SDK 内部统一异常。
 */
public class PluginException extends Exception {

    public PluginException(String message) {
        super(message);
    }

    public PluginException(String message, Throwable cause) {
        super(message, cause);
    }

    /** 构造带阶段标识的异常，方便定位是哪一步失败。 */
    public static PluginException wrap(String stage, String pluginId, Throwable cause) {
        // With a null cause the message uses a fixed unknown-reason text; otherwise it uses
        // cause.toString(), which is the class name plus its message.
        String msg = "[" + stage + "] 插件 " + pluginId + " 处理失败: "
                + (cause == null ? "未知原因" : cause.toString());
        return new PluginException(msg, cause);
    }
}
