/*
 * Exports stored health readings as CSV and hands the file to the system share sheet.
 * exportAndShare normalizes metric and range, computeRange turns the range into a millisecond
 * window, and buildCsv reads the repository and renders the text. For the combined layout,
 * buildCsv calls the append helpers in a fixed order. writeCacheCsv then stores the text in the
 * cache directory behind a UTF-8 BOM, and shareFile exposes it through FileProvider. No mutable
 * state is shared: each call creates its own repository, date formatter and file.
 */
package com.garrilor.nfcreadandwritedemo.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.garrilor.nfcreadandwritedemo.db.HeartRateRepository;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 本地 CSV 导出工具：把指定 metric（心率/血氧/睡眠/步数/压力，或全部指标）
 * 从数据库读出来拼成 CSV，写到 App 私有 cache 目录，再用 FileProvider 弹出
 * 系统分享面板。
 *
 * 用法：
 *   ExportUtil.exportAndShare(context, "heart_rate", "week");
 *   metric 取值：heart_rate / spo2 / sleep / steps / stress；其他值（含 all、null）导出全部指标
 *   range 取值：week / all（含 null）；其他值（如 today）按当天导出
 */
public final class ExportUtil {

    private static final String TAG = "ExportUtil";

    /**
     * Private constructor: the class only offers static methods and is never instantiated.
     */
    private ExportUtil() {}

    /**
     * 导出 + 立即触发分享面板。同步执行。
     *
     * @param ctx     Activity / Application Context
     * @param metric  "heart_rate" / "spo2" / "sleep" / "steps" / "stress"；其他值导出全部
     * @param range   "week" / "all"；其他值按当天
     * @return true=已弹出分享面板；false=导出失败
     */
    public static boolean exportAndShare(Context ctx, String metric, String range) {
        // A null context cannot reach the database, cache dir or activity launcher, so the method
        // fails early with no side effects.
        if (ctx == null) return false;
        // A null metric becomes "all", which buildCsv routes to the combined multi-metric layout.
        if (metric == null) metric = "all";
        // Trimming and lowercasing with Locale.US makes " Heart_Rate " match "heart_rate", with no
        // locale-specific case rules.
        metric = metric.trim().toLowerCase(Locale.US);
        // A null range becomes "all", which computeRange maps to {0, 0}, meaning no time filter.
        if (range == null) range = "all";
        range = range.trim().toLowerCase(Locale.US);

        // bounds[0] is inclusive and bounds[1] exclusive; {0, 0} tells every query path to ignore
        // time.
        long[] bounds = computeRange(range);  // [from, to]
        String csv = buildCsv(ctx, metric, bounds[0], bounds[1]);
        // buildCsv returns null when no row matched, so no header-only file is ever written or
        // shared.
        if (csv == null || csv.isEmpty()) {
            Log.w(TAG, "导出失败：CSV 为空 metric=" + metric + " range=" + range);
            return false;
        }
        // A null file means writing failed; the error was already logged inside writeCacheCsv.
        File file = writeCacheCsv(ctx, metric, csv);
        if (file == null) return false;
        // The result depends only on whether the chooser could be launched.
        return shareFile(ctx, file);
    }

    // ---------------- internal ----------------

    private static String buildCsv(Context ctx, String metric, long from, long to) {
        // The application context is used so the repository holds no reference to an Activity.
        HeartRateRepository repo = new HeartRateRepository(ctx.getApplicationContext());
        StringBuilder sb = new StringBuilder();
        // The formatter is local to this call, so the non-thread-safe SimpleDateFormat is never
        // shared. Timestamps render in the device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        // Each single-metric case writes its own header and columns. Any other value, including
        // "all", falls to the combined layout.
        switch (metric) {
            case "heart_rate": {
                sb.append("id,mac,heart_rate,measured_at\n");
                // With no window, the unbounded query is used; otherwise the repository filters by
                // time. Both paths ask for at most 5000 rows.
                List<HeartRateRepository.HrRecord> rows = isAllRange(from, to)
                        ? repo.queryHeartRates(5000)
                        : repo.queryHeartRatesBetween(from, to, 5000);
                // An empty result aborts the whole export, which makes exportAndShare return
                // false.
                if (rows == null || rows.isEmpty()) return null;
                for (HeartRateRepository.HrRecord r : rows) {
                    sb.append(r.id).append(',')
                            .append(safe(r.mac)).append(',')
                            .append(r.heartRate).append(',')
                            .append(sdf.format(new Date(r.measuredAt)))
                            .append('\n');
                }
                break;
            }
            case "spo2": {
                sb.append("id,mac,spo2,measured_at\n");
                List<HeartRateRepository.BoRecord> rows = isAllRange(from, to)
                        ? repo.queryBloodOxygens(5000)
                        : repo.queryBloodOxygensBetween(from, to, 5000);
                if (rows == null || rows.isEmpty()) return null;
                for (HeartRateRepository.BoRecord r : rows) {
                    sb.append(r.id).append(',')
                            .append(safe(r.mac)).append(',')
                            .append(r.spo2).append(',')
                            .append(sdf.format(new Date(r.measuredAt)))
                            .append('\n');
                }
                break;
            }
            case "sleep": {
                sb.append("id,mac,total_time,restful_time,light_time,sober_time,rem_time,measured_at\n");
                List<HeartRateRepository.SleepRecord> rows = repo.querySleeps(5000);
                if (rows == null || rows.isEmpty()) return null;
                for (HeartRateRepository.SleepRecord r : rows) {
                    // These rows are filtered in memory after a capped query, so only records
                    // among those 5000 can appear. The window is half-open [from, to), matching
                    // computeRange. If every row falls outside, null is returned, as for the
                    // other metrics.
                    if (!isAllRange(from, to) && (r.measuredAt < from || r.measuredAt >= to)) continue;
                    sb.append(r.id).append(',')
                            .append(safe(r.mac)).append(',')
                            .append(r.totalTime).append(',')
                            .append(r.restfulTime).append(',')
                            .append(r.lightTime).append(',')
                            .append(r.soberTime).append(',')
                            .append(r.remTime).append(',')
                            .append(sdf.format(new Date(r.measuredAt)))
                            .append('\n');
                }
                // If the only newline is the header's final character, no row passed the filter.
                // For example, a 90-character header has its newline at index 89 == length - 1.
                if (sb.indexOf("\n") == sb.length() - 1) return null;
                break;
            }
            case "steps": {
                sb.append("id,mac,steps,calories,distance,measured_at\n");
                List<HeartRateRepository.StepRecord> rows = repo.querySteps(5000);
                if (rows == null || rows.isEmpty()) return null;
                for (HeartRateRepository.StepRecord r : rows) {
                    // Same in-memory [from, to) filter as sleep, and null when nothing matches.
                    if (!isAllRange(from, to) && (r.measuredAt < from || r.measuredAt >= to)) continue;
                    sb.append(r.id).append(',')
                            .append(safe(r.mac)).append(',')
                            .append(r.steps).append(',')
                            .append(r.calories).append(',')
                            .append(r.distance).append(',')
                            .append(sdf.format(new Date(r.measuredAt)))
                            .append('\n');
                }
                if (sb.indexOf("\n") == sb.length() - 1) return null;
                break;
            }
            // Stress follows the heart-rate pattern: the repository applies the window, so no
            // in-memory filter is needed.
            case "stress": {
                sb.append("id,mac,stress,measured_at\n");
                List<HeartRateRepository.StressRecord> rows = isAllRange(from, to)
                        ? repo.queryStresses(5000)
                        : repo.queryStressesBetween(from, to, 5000);
                if (rows == null || rows.isEmpty()) return null;
                for (HeartRateRepository.StressRecord r : rows) {
                    sb.append(r.id).append(',')
                            .append(safe(r.mac)).append(',')
                            .append(r.stress).append(',')
                            .append(sdf.format(new Date(r.measuredAt)))
                            .append('\n');
                }
                break;
            }
            // The combined layout has six columns. value holds the main reading, and extra holds
            // secondary fields packed without commas.
            case "all":
            default: {
                sb.append("metric,id,mac,value,extra,measured_at\n");
                // Helpers run in a fixed order, so rows are grouped by metric rather than
                // interleaved by time. A metric with no rows simply adds nothing.
                appendHrRows(sb, repo, from, to, sdf);
                appendBoRows(sb, repo, from, to, sdf);
                appendStressRows(sb, repo, from, to, sdf);
                appendBpRows(sb, repo, from, to, sdf);
                appendHrvRows(sb, repo, from, to, sdf);
                appendTempRows(sb, repo, from, to, sdf);
                appendSleepRows(sb, repo, from, to, sdf);
                appendStepRows(sb, repo, from, to, sdf);
                // Comparing against the header length detects that none of the eight helpers
                // appended a row.
                if (sb.length() <= "metric,id,mac,value,extra,measured_at\n".length()) return null;
                break;
            }
        }
        return sb.toString();
    }

    /**
     * Unlike the single-metric case, an empty list is not an error here; only null is checked, and
     * an empty list adds no rows.
     */
    private static void appendHrRows(StringBuilder sb, HeartRateRepository repo, long from, long to, SimpleDateFormat sdf) {
        List<HeartRateRepository.HrRecord> rows = isAllRange(from, to)
                ? repo.queryHeartRates(5000)
                : repo.queryHeartRatesBetween(from, to, 5000);
        if (rows == null) return;
        for (HeartRateRepository.HrRecord r : rows) {
            // The first column tags the metric. The ",," leaves extra empty, because heart rate
            // has a single value.
            sb.append("heart_rate,").append(r.id).append(',')
                    .append(safe(r.mac)).append(',')
                    .append(r.heartRate).append(",,")
                    .append(sdf.format(new Date(r.measuredAt))).append('\n');
        }
    }

    private static void appendBoRows(StringBuilder sb, HeartRateRepository repo, long from, long to, SimpleDateFormat sdf) {
        List<HeartRateRepository.BoRecord> rows = isAllRange(from, to)
                ? repo.queryBloodOxygens(5000)
                : repo.queryBloodOxygensBetween(from, to, 5000);
        if (rows == null) return;
        for (HeartRateRepository.BoRecord r : rows) {
            sb.append("spo2,").append(r.id).append(',')
                    .append(safe(r.mac)).append(',')
                    .append(r.spo2).append(",,")
                    .append(sdf.format(new Date(r.measuredAt))).append('\n');
        }
    }

    private static void appendStressRows(StringBuilder sb, HeartRateRepository repo, long from, long to, SimpleDateFormat sdf) {
        List<HeartRateRepository.StressRecord> rows = isAllRange(from, to)
                ? repo.queryStresses(5000)
                : repo.queryStressesBetween(from, to, 5000);
        if (rows == null) return;
        for (HeartRateRepository.StressRecord r : rows) {
            sb.append("stress,").append(r.id).append(',')
                    .append(safe(r.mac)).append(',')
                    .append(r.stress).append(",,")
                    .append(sdf.format(new Date(r.measuredAt))).append('\n');
        }
    }

    private static void appendBpRows(StringBuilder sb, HeartRateRepository repo, long from, long to, SimpleDateFormat sdf) {
        List<HeartRateRepository.BpRecord> rows = isAllRange(from, to)
                ? repo.queryBloodPressures(5000)
                : repo.queryBloodPressuresBetween(from, to, 5000);
        if (rows == null) return;
        for (HeartRateRepository.BpRecord r : rows) {
            // The two pressures share the value column as "sbp/dbp", for example 120/80. The slash
            // keeps them to one CSV field.
            sb.append("blood_pressure,").append(r.id).append(',')
                    .append(safe(r.mac)).append(',')
                    .append(r.sbp).append('/').append(r.dbp).append(",,")
                    .append(sdf.format(new Date(r.measuredAt))).append('\n');
        }
    }

    private static void appendHrvRows(StringBuilder sb, HeartRateRepository repo, long from, long to, SimpleDateFormat sdf) {
        // HRV has no windowed query here, so up to 5000 rows are fetched and the [from, to) window
        // is applied in memory.
        List<HeartRateRepository.HrvRecord> rows = repo.queryHrvs(5000);
        if (rows == null) return;
        for (HeartRateRepository.HrvRecord r : rows) {
            if (!isAllRange(from, to) && (r.measuredAt < from || r.measuredAt >= to)) continue;
            sb.append("hrv,").append(r.id).append(',')
                    .append(safe(r.mac)).append(',')
                    .append(r.hrv).append(",,")
                    .append(sdf.format(new Date(r.measuredAt))).append('\n');
        }
    }

    private static void appendTempRows(StringBuilder sb, HeartRateRepository repo, long from, long to, SimpleDateFormat sdf) {
        // Temperature is filtered the same way as HRV, after the capped unbounded query.
        List<HeartRateRepository.TempRecord> rows = repo.queryTemperatures(5000);
        if (rows == null) return;
        for (HeartRateRepository.TempRecord r : rows) {
            if (!isAllRange(from, to) && (r.measuredAt < from || r.measuredAt >= to)) continue;
            sb.append("temperature,").append(r.id).append(',')
                    .append(safe(r.mac)).append(',')
                    .append(r.temperature).append(",,")
                    .append(sdf.format(new Date(r.measuredAt))).append('\n');
        }
    }

    private static void appendSleepRows(StringBuilder sb, HeartRateRepository repo, long from, long to, SimpleDateFormat sdf) {
        List<HeartRateRepository.SleepRecord> rows = repo.querySleeps(5000);
        if (rows == null) return;
        for (HeartRateRepository.SleepRecord r : rows) {
            if (!isAllRange(from, to) && (r.measuredAt < from || r.measuredAt >= to)) continue;
            // totalTime goes in value. The four phase durations are packed into extra as
            // semicolon-separated key=value pairs, such as restful=120;light=200;sober=10;rem=60,
            // so they occupy one column.
            sb.append("sleep,").append(r.id).append(',')
                    .append(safe(r.mac)).append(',')
                    .append(r.totalTime).append(',')
                    .append("restful=").append(r.restfulTime)
                    .append(";light=").append(r.lightTime)
                    .append(";sober=").append(r.soberTime)
                    .append(";rem=").append(r.remTime).append(',')
                    .append(sdf.format(new Date(r.measuredAt))).append('\n');
        }
    }

    private static void appendStepRows(StringBuilder sb, HeartRateRepository repo, long from, long to, SimpleDateFormat sdf) {
        List<HeartRateRepository.StepRecord> rows = repo.querySteps(5000);
        if (rows == null) return;
        for (HeartRateRepository.StepRecord r : rows) {
            if (!isAllRange(from, to) && (r.measuredAt < from || r.measuredAt >= to)) continue;
            // Calories and distance are packed into extra as "cal=...;dist=...", keeping the
            // six-column shape of the combined header.
            sb.append("steps,").append(r.id).append(',')
                    .append(safe(r.mac)).append(',')
                    .append(r.steps).append(',')
                    .append("cal=").append(r.calories).append(";dist=").append(r.distance).append(',')
                    .append(sdf.format(new Date(r.measuredAt))).append('\n');
        }
    }

    /**
     * This returns {0, 0} for "all" or null. Any other value produces a real window of local-time
     * midnights.
     */
    private static long[] computeRange(String range) {
        if (range == null || "all".equalsIgnoreCase(range)) {
            return new long[]{0, 0};
        }
        Calendar cal = Calendar.getInstance();
        if ("week".equalsIgnoreCase(range)) {
            // The end is tomorrow's midnight, so the current day is fully included.
            Calendar end = (Calendar) cal.clone();
            end.set(Calendar.HOUR_OF_DAY, 0);
            end.set(Calendar.MINUTE, 0);
            end.set(Calendar.SECOND, 0);
            end.set(Calendar.MILLISECOND, 0);
            end.add(Calendar.DAY_OF_MONTH, 1);
            Calendar start = (Calendar) end.clone();
            // The start lies seven calendar days before the end. Called on a Wednesday afternoon,
            // the window runs from last Thursday 00:00 to this Thursday 00:00, which covers today
            // and the six days before it.
            start.add(Calendar.DAY_OF_MONTH, -7);
            return new long[]{start.getTimeInMillis(), end.getTimeInMillis()};
        }
        // 其他取值（如 today）：当天 0 点到次日 0 点
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long from = cal.getTimeInMillis();
        // Ends at the calendar's next midnight, so "today", and any unknown range value, is
        // [00:00 today, 00:00 tomorrow), also on a 23 or 25 hour day when the clocks change.
        cal.add(Calendar.DAY_OF_MONTH, 1);
        long to = cal.getTimeInMillis();
        return new long[]{from, to};
    }

    /**
     * Only {0, 0} from computeRange satisfies this test. Real windows are positive epoch
     * milliseconds, so they never count as unbounded.
     */
    private static boolean isAllRange(long from, long to) {
        return from <= 0 && to <= 0;
    }

    /**
     * Commas in the MAC would shift every later column, so each is replaced by a space. A null MAC
     * becomes an empty field.
     */
    private static String safe(String s) {
        return s == null ? "" : s.replace(',', ' ');
    }

    /** UTF-8 BOM（让 Excel 中文不乱码） */
    private static final byte[] UTF8_BOM = new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};

    /**
     * The file name combines the metric and a seconds-resolution timestamp, for example
     * export_steps_<yyyyMMdd_HHmmss>.csv. The file is written in the app's cache directory.
     */
    private static File writeCacheCsv(Context ctx, String metric, String csv) {
        String ts = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String name = "export_" + metric + "_" + ts + ".csv";
        File file = new File(ctx.getCacheDir(), name);
        FileOutputStream fos = null;
        Writer w = null;
        try {
            fos = new FileOutputStream(file);
            // The BOM bytes go straight to the raw stream before the writer wraps it, so they
            // precede the UTF-8 text exactly once.
            fos.write(UTF8_BOM);
            w = new OutputStreamWriter(fos, StandardCharsets.UTF_8);
            w.write(csv);
            // Flushing pushes the writer's buffered characters into the file before the streams
            // are closed in finally.
            w.flush();
        } catch (Exception e) {
            Log.e(TAG, "写 CSV 失败: " + e.getMessage(), e);
            // Returning null on failure makes exportAndShare return false; the finally block still
            // closes whatever was opened.
            return null;
        } finally {
            // The writer is closed first so any buffered data reaches the underlying stream.
            // Failures while closing are ignored.
            if (w != null) {
                try { w.close(); } catch (Exception ignored) {}
            }
            if (fos != null) {
                try { fos.close(); } catch (Exception ignored) {}
            }
        }
        return file;
    }

    private static boolean shareFile(Context ctx, File file) {
        try {
            // The authority must match a FileProvider whose paths cover the cache directory. If
            // not, getUriForFile throws, and the catch below returns false.
            String authority = ctx.getPackageName() + ".fileprovider";
            Uri uri = FileProvider.getUriForFile(ctx, authority, file);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/csv");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // Without this grant, the receiving app could not open the content URI, because the
            // file is private to this app.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // NEW_TASK lets this start from a non-Activity context such as the application
            // context. The chooser intent gets the flag too, because it is the intent actually
            // launched.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(Intent.createChooser(intent, "导出健康数据").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            // True only means the chooser opened; whether the user picked a target is not tracked.
            return true;
        } catch (Exception e) {
            Log.e(TAG, "分享 CSV 失败: " + e.getMessage(), e);
            return false;
        }
    }
}
