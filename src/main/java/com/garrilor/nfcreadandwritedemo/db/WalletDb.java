/*
 * Decides where a wallet database file lives. The constructor hands SQLiteOpenHelper an absolute
 * path from resolveDbPath instead of a bare name, so subclasses supply only a name and a version.
 * The path points into a folder under the app's files directory when that folder can be created
 * and written to; otherwise the default database path is used.
 */
package com.garrilor.nfcreadandwritedemo.db;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;

/**
 * 钱包项目数据库的基类：把 SQLite 文件放到应用私有目录下的 {@link #WALLET_DIR} 目录里（其他应用读写不到），
 * 该目录不可用时退化为应用默认数据库目录。
 */
abstract class WalletDb extends SQLiteOpenHelper {

    /** 钱包项目数据库的统一目录名。 */
    static final String WALLET_DIR = "00MetaDataWallet";

    private static final String TAG = "WalletDb";

    WalletDb(Context context, String dbName, int version) {
        super(context, resolveDbPath(context, dbName), null, version);
    }

    /**
     * 把数据库定位到应用私有目录（如 {@code /data/data/<包名>/files/00MetaDataWallet/<name>.db}），返回绝对文件路径；
     * 该目录不可写时返回应用默认数据库路径。
     */
    private static String resolveDbPath(Context context, String dbName) {
        // Any exception here, including an IOException from createNewFile, is caught, so the
        // constructor always receives a path.
        try {
            File walletDir = new File(context.getFilesDir(), WALLET_DIR);
            if (!walletDir.exists()) {
                //noinspection ResultOfMethodCallIgnored
                walletDir.mkdirs();
            }
            // isDirectory rejects a plain file that already holds the folder name.
            if (walletDir.isDirectory() && walletDir.canWrite()) {
                // 主动探测可写性：防止「目录存在但只读」这种异常设备把数据库建到一个打不开的路径
                File probe = new File(walletDir, "." + dbName + ".probe");
                // An existing probe also counts as writable. The probe is named after the
                // database, for example ".watchrecord.db.probe" for watchrecord.db, so each
                // database gets its own probe.
                boolean writable = probe.exists() || probe.createNewFile();
                if (writable) {
                    //noinspection ResultOfMethodCallIgnored
                    probe.delete();
                    return new File(walletDir, dbName).getAbsolutePath();
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "钱包目录不可用，退化为默认数据库目录: " + t);
        }
        // This fallback is reached whenever the folder check or the probe fails.
        return context.getDatabasePath(dbName).getAbsolutePath();
    }

}
