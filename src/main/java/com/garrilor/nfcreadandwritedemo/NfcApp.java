/*
 * Application subclass that, on process start, stores itself in a static field, creates the BLE
 * client, then initializes the plugin framework and, in debug builds, starts two background
 * self-tests. It also holds the currently selected BLE connection with its device name and MAC.
 * setActiveConnection sets those three fields together and clearActiveConnection nulls them
 * together. They start null, so callers must handle the case where no device is selected.
 */
package com.garrilor.nfcreadandwritedemo;

import android.app.Application;
import android.util.Log;

import com.garrilor.bleapi.CRPBleClient;
import com.garrilor.bleapi.conn.CRPBleConnection;
import com.garrilor.pluginsdk.PluginManager;

/**
 * 全局单例，持有 CRPBleClient 和当前活跃的 BLE 连接。
 */
public class NfcApp extends Application {

    private static final String TAG = "NfcApp";
    /**
     * Assigned in onCreate, so getInstance returns null if it is called before
     * Application.onCreate has run.
     */
    private static NfcApp sInstance;

    private CRPBleClient mBleClient;

    /** 当前选中的设备连接 */
    private CRPBleConnection mActiveConnection;
    /** 当前连接的设备名 */
    private String mDeviceName;
    /** 当前连接的设备 MAC */
    private String mDeviceMac;

    public static NfcApp getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        initBleClient();
        initPluginFramework();
    }

    /**
     * 初始化插件化框架；DEBUG 构建下再异步启动自检。
     */
    private void initPluginFramework() {
        try {
            // Any failure here is only logged so startup continues, and the DEBUG self-tests below
            // still start either way.
            PluginManager.get().init(this);
        } catch (Throwable t) {
            Log.e(TAG, "PluginManager 初始化失败", t);
        }
        if (BuildConfig.DEBUG) {
            // 插件动态加载自检，结果写入报告
            PluginSelfTest.runAsync(this);
            BleFacadeSelfTest.runAsync(this);
        }
    }

    private void initBleClient() {
        mBleClient = CRPBleClient.create(getApplicationContext());
        Log.i(TAG, "CRPBleClient initialized");
    }

    public CRPBleClient getBleClient() {
        return mBleClient;
    }

    /**
     * The connection, name and MAC are replaced as one unit, so the getters always describe the
     * same device.
     */
    public void setActiveConnection(CRPBleConnection conn, String name, String mac) {
        mActiveConnection = conn;
        mDeviceName = name;
        mDeviceMac = mac;
    }

    public CRPBleConnection getActiveConnection() {
        return mActiveConnection;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public String getDeviceMac() {
        return mDeviceMac;
    }

    public void clearActiveConnection() {
        mActiveConnection = null;
        mDeviceName = null;
        mDeviceMac = null;
    }
}
