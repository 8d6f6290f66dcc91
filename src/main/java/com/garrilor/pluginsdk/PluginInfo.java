/*
 * Holds one validated, immutable plugin manifest entry, built directly or parsed from JSON by
 * fromJson. The constructor rejects a missing id, version or url and normalizes the optional
 * fields. Callers then read urlCandidates for an ordered, duplicate-free list of download
 * addresses, and dirName for a directory-safe form of the version.
 */
package com.garrilor.pluginsdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 插件清单中的一条记录，可由 {@link #fromJson(JSONObject)} 从 JSON 解析得到。
 *
 * <p>JSON 形态约定：</p>
 * <pre>
 * {
 *   "id": "any_plugin",
 *   "version": "4.0.0",
 *   "url": "https://plugins.example/plugins/any_plugin-4.0.0.jar",
 *   "urls": ["https://backup.example/plugins/any_plugin-4.0.0.jar"], // 可选
 *   "sha256": "abc123...",
 *   "size": 1048576
 * }
 * </pre>
 */
public final class PluginInfo {

    /** 插件标识，非空。 */
    public final String id;

    /** 插件版本，非空；不强制格式。 */
    public final String version;

    /** 主下载地址，非空。 */
    public final String url;

    /** 可选的备用下载地址列表（不可修改），排在主 {@link #url} 之后。 */
    public final List<String> urls;

    /** 小写 hex SHA-256，已去除首尾空白；空串表示未提供。 */
    public final String sha256;

    /** 文件大小（字节），未提供时为 0。 */
    public final long size;

    public PluginInfo(String id, String version, String url, String sha256, long size) {
        // Passes null for the alternate list, which the main constructor turns into an empty list.
        this(id, version, url, null, sha256, size);
    }

    public PluginInfo(String id, String version, String url, List<String> urls, String sha256, long size) {
        // These checks run before any field is assigned, and fromJson passes null for absent keys,
        // so a manifest missing id, version or url fails here with IllegalArgumentException.
        if (id == null || id.length() == 0) throw new IllegalArgumentException("插件 id 不能为空");
        if (version == null || version.length() == 0) throw new IllegalArgumentException("插件 " + id + " 的 version 不能为空");
        if (url == null || url.length() == 0) throw new IllegalArgumentException("插件 " + id + " 的 url 不能为空");
        this.id = id;
        this.version = version;
        this.url = url;
        // Null becomes the shared empty list, so urlCandidates can iterate without a null check.
        this.urls = (urls == null) ? Collections.<String>emptyList() : Collections.unmodifiableList(urls);
        // Null becomes the empty string, meaning not provided; otherwise the digest is trimmed and
        // lowercased so it can be compared with a lowercase hex digest as is.
        this.sha256 = (sha256 == null) ? "" : sha256.trim().toLowerCase();
        this.size = size;
    }

    /** 主 url 加上 urls 的去重后候选顺序列表。 */
    public List<String> urlCandidates() {
        List<String> out = new ArrayList<String>(1 + urls.size());
        if (url != null && url.length() > 0) out.add(url);
        for (String s : urls) {
            // Keeps the first occurrence and drops empty entries; for example, url A with urls [B,
            // A, "", B] yields [A, B].
            if (s != null && s.length() > 0 && !out.contains(s)) out.add(s);
        }
        return out;
    }

    public static PluginInfo fromJson(JSONObject o) {
        List<String> urls = null;
        // Returns null when the key is absent or is not an array; urls then stays null.
        JSONArray arr = o.optJSONArray("urls");
        if (arr != null) {
            urls = new ArrayList<String>(arr.length());
            for (int i = 0; i < arr.length(); i++) {
                String s = arr.optString(i, null);
                if (s != null && s.length() > 0) urls.add(s);
            }
        }
        // An absent id, version or url arrives as null and is rejected by the constructor; sha256
        // defaults to "" and size to 0.
        return new PluginInfo(
                o.optString("id", null),
                o.optString("version", null),
                o.optString("url", null),
                urls,
                o.optString("sha256", ""),
                o.optLong("size", 0L));
    }

    /** 由版本号得到可作目录名的字符串：除字母、数字、'.'、'_'、'-' 外的字符都替换为 '_'。 */
    String dirName() {
        // For example, version "1.0 beta/2" gives "1.0_beta_2".
        return sanitize(version);
    }

    private static String sanitize(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Only ASCII ranges are accepted, so non-ASCII letters and digits are also replaced
            // with '_'.
            boolean ok = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                    || (c >= '0' && c <= '9') || c == '.' || c == '_' || c == '-';
            sb.append(ok ? c : '_');
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return "PluginInfo{" + id + "@" + version + ", size=" + size
                + ", sha256=" + (sha256.isEmpty() ? "<none>" : sha256.substring(0, Math.min(12, sha256.length())) + "…")
                + "}";
    }
}
