/*
 * Runs a seven-step diagnostic of the plugin framework on a background thread. It initializes the
 * plugin manager, reads a catalog from assets, and blocks until the crpblelib plugin is
 * downloaded, verified and loaded. It then probes the returned PluginHandle with class loading,
 * resource lookups, a static R field, an interface proxy, a static factory call and native library
 * loading. Every step reports through line(), which appends to one static buffer and also logs.
 * flush() writes that buffer to a file. Steps 2 and 3 flush and stop on failure, while later steps
 * catch their own errors and carry on.
 */
package com.garrilor.nfcreadandwritedemo;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.garrilor.pluginsdk.PluginContext;
import com.garrilor.pluginsdk.PluginException;
import com.garrilor.pluginsdk.PluginHandle;
import com.garrilor.pluginsdk.PluginInfo;
import com.garrilor.pluginsdk.PluginManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 插件动态加载 / 动态代理 全链路真机自检工具。
 * <p>
 * 在 {@link NfcApp#onCreate()} 的 DEBUG 构建下异步启动：初始化框架 → 解析插件清单 →
 * 下载并校验插件 → 动态加载 → 通过 {@link PluginHandle} 反射类 / 读 R 常量 /
 * 创建 CRPBleClient 实例并打印各步骤结果。
 * 全量报告既写入 Logcat（tag = PluginSelfTest），也写到
 * {@code getExternalFilesDir(null)/plugin-selftest.txt}。
 */
public final class PluginSelfTest {

    private static final String TAG = "PluginSelfTest";

    private static final String PLUGIN_ID = "crpblelib";
    private static final String PLUGIN_PKG = "com.crrepa.ble";
    /**
     * Shared by line() and flush(). It is cleared at the start of run, so the written file holds
     * only the latest run's lines.
     */
    private static final StringBuilder REPORT = new StringBuilder();

    private PluginSelfTest() { }

    /**
     * Runs on its own thread so the blocking download and loading in run stay off the caller's
     * thread. If anything escapes run, the error is appended and the partial report is still
     * written.
     */
    public static void runAsync(Context context) {
        new Thread(() -> {
            try {
                run(context);
            } catch (Throwable t) {
                Log.e(TAG, "自检异常", t);
                line("自检异常: " + t);
                flush(context);
            }
        }, "plugin-selftest").start();
    }

    @SuppressWarnings("ConstantConditions")
    private static void run(Context context) throws Exception {
        REPORT.setLength(0);
        line("================ 插件动态加载自检 ================");
        line("时间        : " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        line("设备/系统   : " + Build.MANUFACTURER + " " + Build.MODEL
                + " / Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
        line("ABI        : " + join(Build.SUPPORTED_ABIS));
        line("");

        // ---------- 1. 初始化 ----------
        line("---- [1/7] 初始化 PluginManager ----");
        PluginManager pm = PluginManager.get();
        pm.init(context);
        pm.setVerboseLog(true);
        line("OK  插件目录: " + context.getFilesDir() + "/plugins");
        line("");

        // ---------- 2. 解析插件清单 ----------
        line("---- [2/7] 加载插件清单 ----");
        String name = "plugins.json";
        // The debug catalog is used only when the build is DEBUG and assetExists can actually open
        // that asset. Otherwise plugins.json is used.
        if (BuildConfig.DEBUG && assetExists(context, "plugins.debug.json")) {
            // debug 构建优先使用本地联调清单
            name = "plugins.debug.json";
            line("使用 debug 清单（本地联调）");
        }
        try {
            // Without a catalog there is no plugin entry to resolve, so the report is written and
            // the run ends here.
            pm.loadCatalogFromAssets(name);
        } catch (PluginException e) {
            line("FAIL 读取 assets/" + name + " 失败: " + e.getMessage());
            flush(context);
            return;
        }
        PluginInfo info = pm.getInfo(PLUGIN_ID);
        if (info == null) {
            line("FAIL 清单中找不到插件 " + PLUGIN_ID);
            flush(context);
            return;
        }
        line("OK  " + info);
        line("");

        // ---------- 3. 下载 + 校验 + 加载 ----------
        line("---- [3/7] 下载 / 校验 / 加载 ----");
        long t0 = System.currentTimeMillis();
        PluginHandle h;
        try {
            // Blocks this worker thread until the plugin is ready. The elapsed wall-clock
            // milliseconds around this call are reported as the load cost.
            h = pm.ensureReadyBlocking(PLUGIN_ID);
        } catch (PluginException e) {
            line("FAIL " + e.getMessage());
            flush(context);
            return;
        }
        long cost = System.currentTimeMillis() - t0;
        line("OK  加载完成，耗时 " + cost + " ms");
        line("    " + h);
        // The read-only flag is reported as the negation of canWrite on the loaded plugin APK.
        line("    插件 APK : " + h.getApkFile().getAbsolutePath()
                + " (" + h.getApkFile().length() + " 字节, 只读="
                + !h.getApkFile().canWrite() + ")");
        line("    包名     : " + h.getPackageName());
        line("    类加载器 : " + h.getClassLoader().getClass().getName());
        line("    资源对象 : " + h.getResources().getClass().getName());
        line("");

        // ---------- 4. 反射探针：类加载 ----------
        line("---- [4/7] 类加载探针（插件类可被宿主反射到） ----");
        // The nested R$string uses the binary name with '$', which is the form loadClass expects
        // for an inner class.
        String[] classes = {
                PLUGIN_PKG + ".CRPBleClient",
                PLUGIN_PKG + ".conn.CRPBleConnection",
                PLUGIN_PKG + ".conn.CRPBleDevice",
                PLUGIN_PKG + ".scan.bean.CRPScanDevice",
                PLUGIN_PKG + ".scan.callback.CRPScanCallback",
                PLUGIN_PKG + ".conn.listener.CRPHeartRateChangeListener",
                PLUGIN_PKG + ".R",
                PLUGIN_PKG + ".R$string",
        };
        int clsOk = 0;
        // Each class is tried on its own, so one failure does not stop the rest. For example,
        // seven successes out of these eight entries print "7/8".
        for (String cn : classes) {
            try {
                Class<?> c = h.loadClass(cn);
                line("OK  " + cn + "  <- " + c.getClassLoader().getClass().getSimpleName());
                clsOk++;
            } catch (Throwable t) {
                line("FAIL " + cn + " : " + t);
            }
        }
        line("    合计 " + clsOk + "/" + classes.length + " 个类加载成功");
        line("");

        // ---------- 5. R 常量探针 ----------
        line("---- [5/7] 插件资源表探针（R 常量是运行时 getstatic 读取的） ----");
        String[] strings = {"dfu_status_completed", "dfu_status_error",
                "dfu_unknown_name", "trans_timeout_msg"};
        for (String s : strings) {
            // An id of 0 is treated as "not found", and getString is only attempted for a non-zero
            // id. Ids print as lowercase hex without leading zeros, for example id=0x7f120034.
            int id = h.getResourceId("string", s);
            String val = null;
            if (id != 0) {
                try {
                    val = h.getResources().getString(id);
                } catch (Throwable t) {
                    val = "<getString 失败: " + t + ">";
                }
            }
            line((id == 0 ? "FAIL " : "OK  ") + "string/" + s
                    + (id == 0 ? " 未在插件资源表中找到"
                    : " id=0x" + Integer.toHexString(id) + " -> \"" + val + "\""));
        }
        int drawableId = h.getResourceId("drawable", "ic_stat_notify_dfu");
        line((drawableId == 0 ? "FAIL " : "OK  ") + "drawable/ic_stat_notify_dfu "
                + (drawableId == 0 ? "未找到" : "id=0x" + Integer.toHexString(drawableId)));
        // 静态字段 R$string.dfu_status_completed
        try {
            // Prints the R$string field value next to the id from the resource table, so the two
            // can be compared in the report.
            Object rid = h.getStaticField(PLUGIN_PKG + ".R$string", "dfu_status_completed");
            line("OK  R$string.dfu_status_completed 静态值 = " + rid
                    + "（资源表查到 = 0x" + Integer.toHexString(
                    h.getResourceId("string", "dfu_status_completed")) + "）");
        } catch (Throwable t) {
            line("FAIL 读取 R$string 静态字段: " + t);
        }
        line("");

        // ---------- 6. 动态代理探针 ----------
        line("---- [6/7] 动态代理探针（宿主实现插件回调接口） ----");
        try {
            // A one-element array lets the anonymous handler set the flag from inside its method
            // body.
            final boolean[] hit = {false};
            InvocationHandler ih = new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method m, Object[] a) {
                    hit[0] = true;
                    line("    >> 插件回调进入宿主: " + m.getName() + "()");
                    return null;
                }
            };
            Object proxy = h.proxyInterface(PLUGIN_PKG + ".scan.callback.CRPScanCallback", ih);
            line("OK  已创建 CRPScanCallback 代理: " + proxy.getClass().getName());
            // 用默认参数调用第一个可调用的带参接口方法，验证回调转发
            boolean invoked = false;
            // getMethods on the proxy class also returns Object's methods, and those are skipped.
            // Methods with no parameters are also skipped. The first method that accepts default
            // arguments without throwing is invoked, and the loop stops there.
            for (Method m : proxy.getClass().getMethods()) {
                if (m.getDeclaringClass() == Object.class) {
                    continue;
                }
                if (m.getParameterCount() == 0) {
                    continue;
                }
                Class<?>[] ps = m.getParameterTypes();
                Object[] argv = new Object[ps.length];
                for (int i = 0; i < ps.length; i++) {
                    // Primitive parameters need non-null boxed values, because invoking with null
                    // for a primitive fails argument unboxing. defaultValue supplies zero or false
                    // for those.
                    argv[i] = defaultValue(ps[i]);
                }
                try {
                    m.invoke(proxy, argv);
                    line("    触发接口方法: " + m.getName() + "(" + ps.length + " 参数)");
                    invoked = true;
                    break;
                } catch (Throwable ignore) {
                }
            }
            // There are three outcomes. If the handler ran, the result is OK. A method invoked
            // without reaching the handler is a WARN. No usable method is also a WARN.
            line(hit[0] ? "OK  代理回调链路通畅（插件接口调用成功转发到宿主）"
                    : (invoked ? "WARN 已触发但回调未命中" : "WARN 未找到可触发的接口方法"));
        } catch (Throwable t) {
            line("FAIL 动态代理失败: " + t);
        }
        line("");

        // ---------- 7. 实例化 / 原生库 ----------
        line("---- [7/7] SDK 实例化 / 原生库 ----");
        try {
            PluginContext pluginContext = h.getPluginContext();
            // The plugin's own context is passed as the single argument to the static create
            // method. A non-null result counts as success.
            Object client = h.callStatic(PLUGIN_PKG + ".CRPBleClient", "create",
                    new Object[]{pluginContext});
            line(client != null
                    ? "OK  CRPBleClient.create() 返回实例: " + client.getClass().getName()
                    : "FAIL CRPBleClient.create() 返回 null");
        } catch (Throwable t) {
            line("FAIL 调用 CRPBleClient.create(): " + t);
        }
        File nativeDir = h.getNativeLibDir();
        // A null or non-directory native dir gives only a WARN, and it does not fail the run.
        if (nativeDir != null && nativeDir.isDirectory()) {
            File[] sos = nativeDir.listFiles();
            line("原生库目录: " + nativeDir.getAbsolutePath()
                    + "（已作为类加载器 librarySearchPath）");
            if (sos != null) {
                for (File so : sos) {
                    try {
                        // Every file in the directory is loaded by absolute path, and a failure is
                        // reported per file without stopping the loop.
                        System.load(so.getAbsolutePath());
                        line("OK  System.load(" + so.getName() + ") 成功");
                    } catch (Throwable t) {
                        line("WARN System.load(" + so.getName() + ") 失败: " + t);
                    }
                }
            }
        } else {
            line("WARN 无原生库目录");
        }

        line("");
        line("================ 自检结束 ================");
        flush(context);
    }

    // ------------------------------- helpers -------------------------------

    private static void line(String s) {
        // Each report line is also logged at info level, so Logcat carries the same content as the
        // file.
        REPORT.append(s).append('\n');
        Log.i(TAG, s);
    }

    private static void flush(Context context) {
        writeReport(context, TAG, "plugin-selftest.txt", REPORT.toString());
    }

    /** 把自检报告写到 fileName（BleFacadeSelfTest 也用它），失败只记日志。 */
    static void writeReport(Context context, String tag, String fileName, String report) {
        try {
            File dir = context.getExternalFilesDir(null);
            if (dir == null) {
                dir = context.getFilesDir();
            }
            if (dir != null && !dir.exists()) {
                //noinspection ResultOfMethodCallIgnored
                dir.mkdirs();
            }
            File f = new File(dir, fileName);
            // FileOutputStream truncates an existing file, so each write replaces the previous
            // report.
            FileOutputStream fos = new FileOutputStream(f);
            try {
                fos.write(report.getBytes("UTF-8"));
            } finally {
                fos.close();
            }
            Log.i(tag, "自检报告已写入: " + f.getAbsolutePath());
        } catch (Throwable t) {
            Log.w(tag, "写自检报告失败: " + t);
        }
    }

    /**
     * Opening the asset is the existence check. Any throwable counts as absent, and the stream is
     * closed either way.
     */
    private static boolean assetExists(Context context, String name) {
        InputStream in = null;
        try {
            in = context.getAssets().open(name);
            return true;
        } catch (Throwable t) {
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Joins with commas and no spaces. For example, {"arm64-v8a","armeabi-v7a"} gives
     * "arm64-v8a,armeabi-v7a".
     */
    private static String join(String[] a) {
        StringBuilder sb = new StringBuilder();
        for (String s : a) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * Returns null for reference types and the zero value boxed in the matching wrapper for each
     * primitive type, with false for boolean.
     */
    private static Object defaultValue(Class<?> t) {
        if (!t.isPrimitive()) {
            return null;
        }
        if (t == boolean.class) {
            return false;
        }
        if (t == char.class) {
            return (char) 0;
        }
        if (t == byte.class) {
            return (byte) 0;
        }
        if (t == short.class) {
            return (short) 0;
        }
        if (t == int.class) {
            return 0;
        }
        if (t == long.class) {
            return 0L;
        }
        if (t == float.class) {
            return 0f;
        }
        if (t == double.class) {
            return 0d;
        }
        return null;
    }

    @SuppressWarnings("unused")
    static JSONArray unusedExample() throws Exception {
        JSONObject o = new JSONObject();
        o.put("id", PLUGIN_ID);
        o.put("version", "1.8.3-0425");
        o.put("url", "https://your-cdn/crpblelib-1.8.3-0425.apk");
        o.put("sha256", "");
        JSONArray a = new JSONArray();
        a.put(o);
        return a;
    }
}
