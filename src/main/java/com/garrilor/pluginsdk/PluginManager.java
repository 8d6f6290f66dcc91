/*
 * Keeps one process-wide registry that turns catalog entries into loaded plugin handles, with all
 * three maps guarded by the manager's own monitor. A load first looks for a finished handle, then
 * joins a registered Loading for the same id, and otherwise registers a new one. The registering
 * caller runs it on its own thread when blocking, or on a new thread when asynchronous.
 * Loading.run calls loadPlugin outside the lock, then publishes the result under the lock and
 * wakes waiters with notifyAll. init must come first, and switching to another Application empties
 * all three maps.
 */
package com.garrilor.pluginsdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import dalvik.system.DexClassLoader;

import org.json.JSONArray;

/**
 * 插件管理器（进程内单例）。
 *
 * <p>流程：{@link #init(Context)} → {@link #loadCatalogFromAssets(String)} 读插件清单 →
 * {@link #ensureReadyBlocking(String)}（同步）或 {@link #load(String, PluginCallback)}（异步）：
 * 下载 / 复用 → SHA-256 校验 → APK 置只读 → 解压 so → DexClassLoader → 插件 Resources →
 * {@link PluginContext} → {@link PluginHandle}。
 *
 * <p>插件文件位于 {@code filesDir/plugins/<id>/<版本目录>/}。同一插件同时被多次加载时，
 * 共用一次下载和同一个 {@link PluginHandle}。
 */
public final class PluginManager {

    /**
     * Created eagerly when the class loads, so get needs no locking.
     */
    private static final PluginManager INSTANCE = new PluginManager();

    /**
     * Null until init; init compares it by identity to decide whether anything changes.
     */
    private Context mAppContext;
    /**
     * Keyed by PluginInfo.id; a later catalog entry with the same id replaces the earlier one.
     */
    private final Map<String, PluginInfo> mCatalog = new HashMap<String, PluginInfo>();
    /**
     * Finished loads; checked first by both load paths, so a second request returns the same
     * handle without touching disk.
     */
    private final Map<String, PluginHandle> mHandles = new HashMap<String, PluginHandle>();
    /** 正在加载中的插件，按 id。 */
    private final Map<String, Loading> mLoading = new HashMap<String, Loading>();

    private PluginManager() {
    }

    public static PluginManager get() {
        return INSTANCE;
    }

    /**
     * 绑定宿主 Application；可重复调用。换了一个 Application 时（同一进程先后启动多个
     * Application，如 Robolectric 宿主），清单与已加载的句柄随之作废。
     */
    public synchronized void init(Context context) {
        // Falls back to the given context when getApplicationContext returns null.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Repeated init with the same Application is a no-op that keeps the catalog and handles.
        if (app == mAppContext) return;
        mAppContext = app;
        mCatalog.clear();
        mHandles.clear();
        // Any Loading still running is orphaned: its run no longer finds itself registered and
        // keeps its result out of the new maps, while its own waiters are still released.
        mLoading.clear();
        PluginLog.i("PluginManager 初始化, 插件目录: " + pluginsRoot(app));
    }

    public void setVerboseLog(boolean verbose) {
        // A static flag on PluginLog, so it affects all logging in the process and takes no lock.
        PluginLog.verbose = verbose;
    }

    /** 从 assets 读取插件清单（PluginInfo 的 JSON 数组），按 id 合并进当前清单。 */
    public void loadCatalogFromAssets(String assetName) throws PluginException {
        String json;
        // requireContext fails before the stream opens; the next catch rethrows that exception
        // unwrapped.
        try (InputStream in = requireContext().getAssets().open(assetName)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
            // The whole asset is buffered first, then decoded as UTF-8 in one step.
            json = bos.toString("UTF-8");
        } catch (PluginException e) {
            throw e;
        } catch (Exception e) {
            throw new PluginException("读取插件清单失败: assets/" + assetName, e);
        }
        // Parsing is outside the try, so a format error keeps its own message instead of being
        // reported as a read failure.
        loadCatalog(json);
    }

    void loadCatalog(String json) throws PluginException {
        List<PluginInfo> list = new ArrayList<PluginInfo>();
        try {
            JSONArray arr = new JSONArray(json);
            // Every element is parsed before the catalog changes, so one malformed entry at any
            // index leaves the catalog untouched.
            for (int i = 0; i < arr.length(); i++) list.add(PluginInfo.fromJson(arr.getJSONObject(i)));
        } catch (Exception e) {
            throw new PluginException("插件清单格式错误: " + e.getMessage(), e);
        }
        synchronized (this) {
            // Merged under the lock; duplicates within one array resolve to the last one.
            for (PluginInfo info : list) mCatalog.put(info.id, info);
        }
        // Counts array entries, so duplicate ids are counted more than once.
        PluginLog.i("插件清单已加载 " + list.size() + " 项");
    }

    /** 清单中的插件信息；不存在返回 null。 */
    public synchronized PluginInfo getInfo(String id) {
        return mCatalog.get(id);
    }

    /** 同步加载（含下载），返回句柄；失败抛出带阶段标识的 {@link PluginException}。 */
    public PluginHandle ensureReadyBlocking(String id) throws PluginException {
        Loading l;
        // True only for the caller that registered the Loading; that caller runs it, and every
        // other caller only waits.
        boolean mine = false;
        synchronized (this) {
            PluginHandle h = mHandles.get(id);
            if (h != null) return h;
            l = mLoading.get(id);
            if (l == null) {
                // Throws when not initialized or when the id is missing from the catalog, and in
                // that case nothing is registered.
                l = start(id);
                mine = true;
            }
        }
        // Runs outside the lock so other callers can join meanwhile. For the owner, run has
        // already set done, so await returns at once.
        if (mine) l.run();
        return l.await();
    }

    /**
     * 异步加载。回调在加载线程上执行；插件已就绪或无法开始加载（未初始化、清单中没有）时直接在调用线程回调。
     */
    public void load(String id, PluginCallback callback) {
        PluginHandle ready;
        Loading l = null;
        PluginException err = null;
        synchronized (this) {
            ready = mHandles.get(id);
            if (ready == null) {
                Loading running = mLoading.get(id);
                if (running != null) {
                    // Safe to join late: run removes itself from mLoading under this lock before
                    // walking callbacks, so this callback is in that walk, though it misses
                    // earlier progress.
                    running.callbacks.add(callback);
                    return;
                }
                try {
                    l = start(id);
                    // Added before the thread starts, so this callback sees every progress report.
                    l.callbacks.add(callback);
                } catch (PluginException e) {
                    err = e;
                }
            }
        }
        // Callbacks are called after the lock is released, so a slow callback does not hold up
        // other callers.
        if (ready != null) callback.onReady(ready);
        else if (err != null) callback.onError(err);
        else new Thread(l, "plugin-load-" + id).start();
    }

    /** 登记一次新的加载（调用方持有锁）。 */
    private Loading start(String id) throws PluginException {
        Context ctx = requireContext();
        PluginInfo info = mCatalog.get(id);
        if (info == null) throw new PluginException("清单中没有插件: " + id);
        Loading l = new Loading(ctx, info);
        // Registration is what lets later callers of either path join this load instead of
        // starting another.
        mLoading.put(id, l);
        return l;
    }

    /**
     * Synchronized so the read sees what the latest init wrote.
     */
    private synchronized Context requireContext() throws PluginException {
        if (mAppContext == null) throw new PluginException("PluginManager 未初始化，请先调用 init(Context)");
        return mAppContext;
    }

    private static File pluginsRoot(Context ctx) {
        return new File(ctx.getFilesDir(), "plugins");
    }

    /** 一次进行中的加载：下载进度与结果发给所有等待者。 */
    private final class Loading implements Runnable {
        final Context ctx;
        final PluginInfo info;
        /**
         * Copy-on-write because load adds callbacks under the manager lock while run iterates them
         * without it; each iteration works on a snapshot.
         */
        final List<PluginCallback> callbacks = new CopyOnWriteArrayList<PluginCallback>();
        /**
         * done, handle and error are only read and written while holding the manager's monitor.
         */
        private boolean done;
        private PluginHandle handle;
        private PluginException error;

        Loading(Context ctx, PluginInfo info) {
            this.ctx = ctx;
            this.info = info;
        }

        @Override
        public void run() {
            PluginHandle h = null;
            PluginException err = null;
            try {
                // Progress goes to whichever callbacks are registered at the moment of each
                // report.
                h = loadPlugin(ctx, info, new PluginDownloader.ProgressListener() {
                    @Override
                    public void onProgress(int percent) {
                        for (PluginCallback cb : callbacks) cb.onProgress(percent);
                    }
                });
                PluginLog.i("插件就绪: " + h);
            } catch (PluginException e) {
                err = e;
            } catch (Throwable t) {
                // Any other Throwable, Errors included, is wrapped with stage "load", so waiters
                // always receive a PluginException.
                err = PluginException.wrap("load", info.id, t);
            }
            if (err != null) PluginLog.e("插件加载失败: " + err.getMessage());
            synchronized (PluginManager.this) {
                // 加载期间换了 Application 时，结果不再进入新的状态
                if (mLoading.get(info.id) == this) {
                    mLoading.remove(info.id);
                    if (h != null) mHandles.put(info.id, h);
                }
                // Set even when orphaned, so threads already in await on this Loading are
                // released.
                handle = h;
                error = err;
                done = true;
                // Wakes every thread waiting on any Loading; each one rechecks its own done flag
                // and waits again if unset.
                PluginManager.this.notifyAll();
            }
            // Runs on the thread that executed run, after the lock is released.
            for (PluginCallback cb : callbacks) {
                if (h != null) cb.onReady(h);
                else cb.onError(err);
            }
        }

        PluginHandle await() throws PluginException {
            synchronized (PluginManager.this) {
                while (!done) {
                    try {
                        PluginManager.this.wait();
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag before reporting the interruption as a
                        // PluginException.
                        Thread.currentThread().interrupt();
                        throw new PluginException("等待插件 " + info.id + " 加载时被中断", e);
                    }
                }
                // Every waiter receives the same exception instance.
                if (error != null) throw error;
                return handle;
            }
        }
    }

    private static PluginHandle loadPlugin(Context ctx, PluginInfo info,
                                           PluginDownloader.ProgressListener listener) throws PluginException {
        // One directory per plugin version, e.g. plugins/<id>/<dirName>/<id>.apk, so an APK for
        // another version is never picked up.
        File dir = new File(new File(pluginsRoot(ctx), info.id), info.dirName());
        File apk = new File(dir, info.id + ".apk");

        // 1. 复用已有文件（需通过清单 SHA-256），否则下载并校验
        boolean reuse = false;
        if (apk.isFile()) {
            try {
                PluginDownloader.verifySha256(apk, info.sha256);
                reuse = true;
                PluginLog.i("复用已下载的插件: " + apk);
            } catch (PluginException e) {
                PluginLog.w("已有插件文件校验失败，重新下载: " + e.getMessage());
                // Removed so the download starts from an empty file.
                apk.delete();
            }
        }
        if (!reuse) {
            try {
                // Each candidate URL is passed to the downloader, which reports progress to the
                // listener.
                PluginDownloader.download(info.urlCandidates(), apk, listener);
            } catch (PluginException e) {
                throw PluginException.wrap("download", info.id, e);
            }
            try {
                PluginDownloader.verifySha256(apk, info.sha256);
            } catch (PluginException e) {
                // Deleted so no file that failed the check stays on disk.
                apk.delete();
                throw PluginException.wrap("verify", info.id, e);
            }
        }
        // 动态加载的代码文件须为只读
        apk.setWritable(false, false);

        // 2. 按 Build.SUPPORTED_ABIS 顺序解压 lib/<abi>/ 下的 so
        File libDir = new File(dir, "lib");
        boolean libsPassed;
        try {
            // Any extraction failure is reported with stage "native".
            libsPassed = extractNativeLibs(apk, libDir);
        } catch (Exception e) {
            throw PluginException.wrap("native", info.id, e);
        }

        // 3. 类加载器、资源、上下文
        try {
            // The optimized directory is null, the library path is set only when .so files were
            // extracted, and the host's class loader is the parent.
            ClassLoader cl = new DexClassLoader(apk.getAbsolutePath(), null,
                    libsPassed ? libDir.getAbsolutePath() : null, ctx.getClassLoader());
            // Built through reflection because addAssetPath is called reflectively; a returned
            // cookie of 0 means the path was not added.
            AssetManager assets = AssetManager.class.newInstance();
            int cookie = (Integer) AssetManager.class.getMethod("addAssetPath", String.class)
                    .invoke(assets, apk.getAbsolutePath());
            if (cookie == 0) throw new PluginException("addAssetPath 失败: " + apk);
            Resources host = ctx.getResources();
            // Uses the host's display metrics and configuration, so plugin resources resolve for
            // the same screen and locale.
            Resources res = new Resources(assets, host.getDisplayMetrics(), host.getConfiguration());
            // Parses the APK only to obtain its package name for the handle.
            PackageInfo pi = ctx.getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), 0);
            if (pi == null) throw new PluginException("无法解析插件包信息: " + apk);
            PluginContext pctx = new PluginContext(ctx, res, assets, cl, true);
            // The library directory is null when no .so files were extracted.
            return new PluginHandle(info, pi.packageName, apk, libsPassed ? libDir : null,
                    res, assets, cl, pctx, libsPassed);
        } catch (Throwable t) {
            // Also catches the PluginExceptions thrown just above and rewraps them with stage
            // "load".
            throw PluginException.wrap("load", info.id, t);
        }
    }

    /** 解压第一个在 APK 中有 so 的 ABI；有 so 时返回 true。 */
    private static boolean extractNativeLibs(File apk, File libDir) throws Exception {
        try (ZipFile zip = new ZipFile(apk)) {
            // ABIs are tried in the device's preference order, and the first ABI with any .so
            // wins. With arm64-v8a listed before armeabi-v7a, an APK holding only armeabi-v7a
            // libraries extracts those.
            for (String abi : Build.SUPPORTED_ABIS) {
                String prefix = "lib/" + abi + "/";
                List<ZipEntry> sos = new ArrayList<ZipEntry>();
                for (Enumeration<? extends ZipEntry> en = zip.entries(); en.hasMoreElements(); ) {
                    ZipEntry e = en.nextElement();
                    String name = e.getName();
                    // Only direct children of lib/<abi>/ ending in .so are taken;
                    // lib/arm64-v8a/x/libfoo.so is skipped by the slash check.
                    if (!e.isDirectory() && name.startsWith(prefix) && name.endsWith(".so")
                            && name.indexOf('/', prefix.length()) < 0) {
                        sos.add(e);
                    }
                }
                if (sos.isEmpty()) continue;
                // The directory is created only once there is something to write into it.
                if (!libDir.isDirectory() && !libDir.mkdirs()) throw new PluginException("无法创建 so 目录: " + libDir);
                for (ZipEntry e : sos) {
                    // The file name is the entry name after the prefix; an existing file of that
                    // name is overwritten.
                    File out = new File(libDir, e.getName().substring(prefix.length()));
                    try (InputStream in = zip.getInputStream(e); OutputStream os = new FileOutputStream(out)) {
                        byte[] buf = new byte[8192];
                        int n;
                        while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
                    }
                }
                PluginLog.i("已解压 " + sos.size() + " 个 so (" + abi + ") 到 " + libDir);
                return true;
            }
        }
        // Reached when no supported ABI has any .so, which includes an APK with no lib/ folder.
        return false;
    }
}
