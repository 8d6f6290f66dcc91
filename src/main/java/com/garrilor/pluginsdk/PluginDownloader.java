/*
 * Downloads a plugin file to a destination path over HttpURLConnection. download tries each mirror
 * URL in order, giving each one up to three fetch attempts with growing pauses. fetch streams the
 * body into a ".part" file, which is renamed onto the destination only after a complete read.
 * fetch and a watchdog thread it starts for each fetch share two static volatile fields, the
 * active connection and the time bytes last arrived; the watchdog disconnects a connection that
 * has been silent for 20 seconds. open follows redirects by hand, and sha256 and verifySha256
 * check the finished file in a separate step.
 */
package com.garrilor.pluginsdk;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 插件下载器，基于 {@link HttpURLConnection}。
 *
 * <p>设计要点：
 * <ul>
 *   <li><b>原子写入</b>：先写 {@code .part} 临时文件，下载完整后才 rename 为目标文件；</li>
 *   <li><b>镜像轮询（多源 failover）</b>：
 *       {@link #download(List, File, ProgressListener)} 按顺序遍历
 *       镜像列表，前一个源失败后自动切到下一个；</li>
 *   <li><b>完整性校验</b>：{@link #verifySha256(File, String)} 对提供的 {@code sha256} 做校验；</li>
 *   <li><b>重试</b>：每个源单独按 {@code MAX_ATTEMPTS} 重试，间隔逐次递增；</li>
 *   <li>{@link ProgressListener} 回调进度，{@code -1} 表示总长度未知。</li>
 * </ul>
 */
final class PluginDownloader {

    /** 进度回调 */
    interface ProgressListener {
        /**
         * Receives 0 to 100, or -1 when the server sent no length; download also sends 0 when it
         * moves on to the next mirror.
         */
        void onProgress(int percent);
    }

    /**
     * Both timeouts are set on every hop that open makes; the 30-second read timeout is longer
     * than the 20-second stall limit, so the watchdog can cut a silent body first.
     */
    private static final int CONNECT_TIMEOUT_MS = 15_000;
    private static final int READ_TIMEOUT_MS = 30_000;
    /**
     * 64 KiB, used both as the stream buffer size and as the read chunk size, in fetch and in
     * sha256.
     */
    private static final int BUFFER = 64 * 1024;
    /**
     * Counted per mirror, not in total: with two mirrors, up to six fetches run before download
     * gives up.
     */
    private static final int MAX_ATTEMPTS = 3;

    // ---- 停滞看门狗 ----
    // 看门狗线程每秒检查一次距离上次收到数据过去多久，超过 20s
    // 就强制 disconnect 掉当前连接，让 read() 抛出异常，走到 download() 的
    // 重试/换源逻辑里。
    private static final long STALL_TIMEOUT_MS = 20_000L;

    /** 当前活跃的下载连接，供 watchdog 在需要时 disconnect；完成后置 null。 */
    private static volatile HttpURLConnection sActiveConn;
    /** 最近一次"从连接读到真实字节"的时间戳。 */
    private static volatile long sLastDataAt;

    private PluginDownloader() {
    }

    /** 下载单个 url。 */
    static void download(String url, File dest, ProgressListener listener)
            throws PluginException {
        // Behaves like the list form with one mirror, so on failure it throws the error from the
        // last of that URL's three attempts.
        download(Collections.singletonList(url), dest, listener);
    }

    /**
     * 从镜像列表中轮询下载到 {@code dest}。
     *
     * <p>按 {@code urls} 顺序逐个尝试：单个源内部最多重试 {@link #MAX_ATTEMPTS} 次，
     * 源彻底失败则切到下一个镜像；全部镜像失败才抛 {@link PluginException}。
     *
     * @param urls     镜像列表，非空，按优先级从高到低
     * @param dest     目标文件
     * @param listener 进度回调
     */
    static void download(List<String> urls, File dest, ProgressListener listener)
            throws PluginException {
        // A null or empty list fails at once, before any directory is created.
        if (urls == null || urls.isEmpty()) {
            throw new PluginException("没有可用的插件下载地址");
        }
        // The parent directory is created only when it is missing; a destination with no parent
        // path skips this step.
        if (dest.getParentFile() != null && !dest.getParentFile().exists()
                && !dest.getParentFile().mkdirs()) {
            throw new PluginException("无法创建插件目录: " + dest.getParentFile());
        }

        // Holds the failure from the most recent attempt; this is what gets thrown after every
        // mirror has failed.
        PluginException domainError = null;
        for (int s = 0; s < urls.size(); s++) {
            String url = urls.get(s);
            // Used only to skip the switch log and the progress reset after the final mirror.
            boolean last = (s == urls.size() - 1);
            // 该源的重试循环
            for (int i = 1; i <= MAX_ATTEMPTS; i++) {
                // 每次尝试前删除残留的临时文件
                File tmp = new File(dest.getAbsolutePath() + ".part");
                try {
                    // A leftover partial file from an earlier attempt is removed first; the result
                    // of the delete is ignored.
                    if (tmp.exists()) tmp.delete();
                    // fetch writes only to tmp, so dest stays untouched when the attempt fails.
                    fetch(url, tmp, listener);
                    // If the rename fails, an existing dest is deleted and the rename is tried
                    // once more. An IOException from either step is caught below and retried like
                    // a network failure.
                    if (!tmp.renameTo(dest)) {
                        // rename 失败时先删除已存在的目标文件再重试一次
                        if (dest.exists() && !dest.delete()) {
                            throw new IOException("无法替换已存在的插件文件: " + dest);
                        }
                        if (!tmp.renameTo(dest)) {
                            throw new IOException("重命名临时文件失败: " + tmp + " -> " + dest);
                        }
                    }
                    // Returns on the first success, skipping any remaining attempts and mirrors.
                    return; // 该源节点成功
                } catch (PluginException e) {
                    // fetch's own errors (non-200 status, wrong body length) keep their message,
                    // but they are still retried.
                    domainError = e;
                } catch (Throwable t) {
                    // Any other Throwable, including I/O errors from connecting, reading or
                    // renaming, is wrapped with the attempt number and the URL.
                    domainError = new PluginException("下载失败(第 " + i + " 次): " + url, t);
                }

                PluginLog.w("下载失败 " + (s + 1) + "/" + urls.size()
                        + " 源第 " + i + "/" + MAX_ATTEMPTS + " 次: "
                        + domainError.getMessage());
                if (i < MAX_ATTEMPTS) {
                    try {
                        // The pause grows with each attempt: 500 ms after the first failure and
                        // 1000 ms after the second. There is none after the third, because control
                        // moves on to the next mirror.
                        Thread.sleep(500L * i);
                    } catch (InterruptedException e) {
                        // 等待中被中断，保留中断标记并按失败向上抛
                        Thread.currentThread().interrupt();
                        // Interruption stops all remaining attempts and mirrors, and the last
                        // download error is thrown instead of an InterruptedException.
                        throw domainError;
                    }
                }
            }
            if (!last) {
                PluginLog.w("该下载源彻底失败，切换到下一个源: " + url);
                // 进度归零，新源重新拉取
                if (listener != null) listener.onProgress(0);
            }
        }
        // urls is non-empty, and every attempt either returns or sets domainError, so here it
        // holds the error from the last attempt.
        throw domainError != null ? domainError
                : new PluginException("下载失败: " + urls);
    }

    /**
     * Makes one attempt: opens the URL with redirects followed, requires HTTP 200 and streams the
     * body into dest while reporting progress. When the length is known, it fails if the byte
     * count differs from it.
     */
    private static void fetch(String url, File dest, ProgressListener listener)
            throws Exception {
        HttpURLConnection conn = null;
        Thread watchdog = null;
        try {
            conn = open(url);
            // open has already read the status, so this is the code of the final hop; for example,
            // a 404 from a mirror fails the attempt.
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new PluginException("服务器返回 HTTP " + code + "（" + url + "）");
            }
            // getContentLength returns an int, or -1 when the header is absent; with -1, progress
            // and the length check below are both skipped.
            long total = conn.getContentLength(); // 可能为 -1（服务器未给 Content-Length）

            // 打印下载服务器返回的全部 Header
            logHeaders(conn);
            PluginLog.d("开始下载 " + url + "，总长度 " + total + " 字节");

            // The connection is registered and the timestamp reset before the watchdog starts, so
            // the new watchdog sees its own connection as active and does not measure idle time
            // left over from an earlier download.
            sActiveConn = conn;
            sLastDataAt = System.currentTimeMillis();
            watchdog = startStallWatchdog(url, conn);

            long done = 0;
            int lastPercent = -1;
            PluginLog.d("准备打开响应体流");
            try (InputStream in = new BufferedInputStream(conn.getInputStream(), BUFFER);
                 OutputStream out = new BufferedOutputStream(new FileOutputStream(dest), BUFFER)) {
                byte[] buf = new byte[BUFFER];
                int n;
                // read returns -1 at the end of the stream, which ends the loop.
                while ((n = in.read(buf)) > 0) {
                    // Refreshed on every chunk, so the watchdog measures only the silence since
                    // the last bytes arrived.
                    sLastDataAt = System.currentTimeMillis();
                    out.write(buf, 0, n);
                    done += n;

                    if (listener != null) {
                        // Computed in long so that done*100 cannot overflow; for example, total
                        // 2,000,000 and done 65,536 gives 3. The callback fires only when this
                        // integer changes, at most once per percent value.
                        int percent = total > 0 ? (int) (done * 100 / total) : -1;
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            listener.onProgress(percent);
                        }
                    }
                }
                out.flush();
            }
            PluginLog.d("下载完成，共 " + done + " 字节");

            // If the stream ends early without an exception, this check turns a short body of
            // known length into a failure; with an unknown length no check is possible.
            if (total > 0 && done != total) {
                throw new PluginException(
                        "下载不完整：期望 " + total + " 字节，实际 " + done + " 字节");
            }
        } finally {
            // 结束时收掉看门狗并断开连接
            sActiveConn = null;
            // The interrupt wakes the watchdog from its sleep; clearing sActiveConn above also
            // makes it return at its next check.
            if (watchdog != null) watchdog.interrupt();
            // Running in finally means the non-200 path also releases its connection.
            if (conn != null) conn.disconnect();
        }
    }

    /** 打印服务端返回的全部 Header。 */
    private static void logHeaders(HttpURLConnection conn) {
        // Any failure while reading headers is swallowed, so logging cannot fail the download.
        try {
            for (Map.Entry<String, List<String>> e
                    : conn.getHeaderFields().entrySet()) {
                PluginLog.d("  [响应头] " + e.getKey() + ": " + e.getValue());
            }
        } catch (Throwable ignore) {
            // ignore
        }
    }

    /** 单次连接专属停滞看门狗：每秒检查最近活跃时间，超过 {@link #STALL_TIMEOUT_MS} 无字节就 disconnect。 */
    private static Thread startStallWatchdog(final String url, final HttpURLConnection conn) {
        // Runs until the connection has been silent too long, stops being the active one, or the
        // watchdog is interrupted. Because it checks once a second, a stall is acted on between 20
        // and about 21 seconds after the last bytes.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    for (; ; ) {
                        Thread.sleep(1000L);
                        // 活跃连接已不是本连接，本 watchdog 退出
                        if (sActiveConn != conn) return;
                        long idle = System.currentTimeMillis() - sLastDataAt;
                        if (idle >= STALL_TIMEOUT_MS) {
                            PluginLog.w("下载停滞 " + idle + "ms 无新数据，强制断开: " + url);
                            // Errors from disconnect are ignored; the aim is to make the blocked
                            // read in fetch fail or end, so control reaches download's retry
                            // logic.
                            try { conn.disconnect(); } catch (Throwable ignore) { }
                            return;
                        }
                    }
                } catch (InterruptedException ignore) {
                    // 正常完成后外面会 interrupt 它，忽略即可
                }
            }
        }, "plugin-dl-watchdog");
        // Daemon, so a watchdog that is still running does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
        return t;
    }

    /**
     * 手动跟随重定向（最多 5 次，https 不降级为 http），并在日志里打印每一跳的 URL。
     */
    private static HttpURLConnection open(String url) throws IOException {
        // current tracks the redirect target, while url is kept for the final error message.
        String current = url;
        for (int hop = 0; hop < 5; hop++) {
            HttpURLConnection conn = (HttpURLConnection) new URL(current).openConnection();
            // Redirects are handled by hand so each hop can be logged and a move from https to a
            // non-https address refused.
            conn.setInstanceFollowRedirects(false); // 重定向手动处理
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setUseCaches(false);
            // 请求不压缩的响应体
            conn.setRequestProperty("Accept-Encoding", "identity");
            conn.setRequestProperty("Accept", "*/*");
            conn.setRequestProperty("User-Agent", "PluginSDK/1.0 (Android)");

            // This call sends the request. Any status other than the five redirect codes,
            // including errors, is returned to fetch for checking.
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_MOVED_PERM
                    || code == HttpURLConnection.HTTP_MOVED_TEMP
                    || code == HttpURLConnection.HTTP_SEE_OTHER
                    || code == 307 // Temporary Redirect
                    || code == 308) { // Permanent Redirect
                // Location is read before disconnecting, and this hop's connection is closed
                // whether or not it is followed.
                String loc = conn.getHeaderField("Location");
                conn.disconnect();
                if (loc == null) throw new IOException("重定向缺少 Location 头: " + current);
                // 处理相对 Location
                URL base = new URL(current);
                // A relative Location is resolved against the current URL; for example, path /a/b
                // with Location c becomes /a/c on the same host.
                URL next = new URL(base, loc);
                // https 的下载不跟随到明文地址，以免插件在传输中被换掉
                if ("https".equalsIgnoreCase(base.getProtocol())
                        && !"https".equalsIgnoreCase(next.getProtocol())) {
                    // Only leaving https is refused; a redirect from http to https is followed.
                    throw new IOException("拒绝从 https 重定向到非 https 地址: " + next);
                }
                current = next.toString();
                PluginLog.d("跟随重定向 -> " + current);
                // Each redirect uses up one of the five hops.
                continue;
            }
            return conn;
        }
        // Reached when all five hops returned redirects.
        throw new IOException("重定向次数过多: " + url);
    }

    /** 计算文件的 SHA-256（十六进制小写，无分隔）。 */
    static String sha256(File file) throws PluginException {
        // Reads the whole file in 64 KiB chunks; any failure, such as a missing file or a read
        // error, becomes a PluginException.
        try (InputStream in = new BufferedInputStream(new FileInputStream(file), BUFFER)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[BUFFER];
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
            byte[] digest = md.digest();
            StringBuilder sb = new StringBuilder();
            // %02x prints two hex digits even for negative bytes (-1 gives "ff"), so the 32-byte
            // digest becomes 64 characters.
            for (byte b : digest) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new PluginException("计算 SHA-256 失败: " + file, e);
        }
    }

    /**
     * 校验 SHA-256。
     *
     * @param file     已下载的目标文件
     * @param expected 期望的十六进制 SHA-256；为空则跳过校验
     */
    static void verifySha256(File file, String expected) throws PluginException {
        // A missing checksum only logs a warning, and the file is accepted unchecked.
        if (expected == null || expected.isEmpty()) {
            PluginLog.w("插件 " + file.getName() + " 未提供 sha256，跳过完整性校验");
            return;
        }
        String actual = sha256(file);
        // The comparison ignores case and whitespace around the expected value, so an uppercase
        // expected digest matches the lowercase one computed here.
        if (!actual.equalsIgnoreCase(expected.trim())) {
            throw new PluginException(
                    "插件校验失败（SHA-256 不匹配）\n  期望: " + expected + "\n  实际: " + actual);
        }
        PluginLog.i("SHA-256 校验通过: " + file.getName());
    }
}
