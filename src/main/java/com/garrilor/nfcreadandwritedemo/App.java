/*
 * Runs a screen that scans for BLE watches, lets the user pick one, connects to it and bonds with
 * a 16-byte key, then hands the live connection to NfcApp and finishes with RESULT_OK. onCreate
 * calls startFlow, which closes earlier connections and checks runtime permissions, then
 * ensureBluetoothEnabled, then startScan. Scan reports arrive through callbacks and are posted to
 * the main thread into the map and list behind the adapter. Picking a row connects, and a
 * CONNECTED state schedules a one-second step that syncs time and calls startBond. The bond result
 * either saves the key per MAC and transfers ownership, or deletes the key and offers a retry.
 */
package com.garrilor.nfcreadandwritedemo;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.garrilor.bleapi.CRPBleClient;
import com.garrilor.bleapi.conn.CRPBleConnection;
import com.garrilor.bleapi.conn.CRPBleDevice;
import com.garrilor.bleapi.conn.callback.CRPDeviceBondStateCallback;
import com.garrilor.bleapi.conn.listener.CRPBleConnectionStateListener;
import com.garrilor.bleapi.scan.bean.CRPScanDevice;
import com.garrilor.bleapi.scan.callback.CRPScanCallback;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 扫描/连接/配对界面。
 * 扫描设备 → 选择设备 → 自动连接 → 配对 → 成功后把连接交给 {@link NfcApp} 并返回结果。
 */
public class App extends AppCompatActivity {

    private static final String TAG = "HeartRateDemo";

    /**
     * Shared-preferences file holding one Base64 bond key per device, stored under KEY_BOND_PREFIX
     * followed by the MAC, so each watch keeps its own key.
     */
    private static final String PREFS_BOND = "crp_bond";
    private static final String KEY_BOND_PREFIX = "bond_key_";
    /**
     * Keys are 16 random bytes, which Base64 NO_WRAP stores as 24 characters. startBond treats a
     * stored value that decodes to any other length as absent and generates a fresh key.
     */
    private static final int BOND_KEY_LENGTH = 16;

    /**
     * Request codes that route results back: permissions to onRequestPermissionsResult, the
     * enable-Bluetooth prompt to onActivityResult.
     */
    private static final int REQ_PERMISSIONS = 1001;
    private static final int REQ_ENABLE_BT = 1002;
    /**
     * Scan duration passed to the client. The status text divides it by 1000, so 10_000 is shown
     * as 10 seconds.
     */
    private static final long SCAN_TIME_MS = 10_000;
    /**
     * From API level S, scanning and connecting also need BLUETOOTH_SCAN and BLUETOOTH_CONNECT,
     * named below as plain strings.
     */
    private static final int SDK_S = Build.VERSION_CODES.S;
    private static final String PERM_BT_SCAN = "android.permission.BLUETOOTH_SCAN";
    private static final String PERM_BT_CONNECT = "android.permission.BLUETOOTH_CONNECT";

    /**
     * Main-thread handler that moves scan results onto the UI thread and schedules the
     * post-connect and plugin-polling runnables. removeCallbacks on it cancels a pending
     * post-connect step.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Connection owned by this screen from connectDevice until releaseConnection closes it or a
     * BONDED result hands it to NfcApp; null otherwise.
     */
    private CRPBleConnection mBleConnection;
    private DeviceAdapter mDeviceAdapter;
    private final SecureRandom mSecureRandom = new SecureRandom();
    /**
     * Touched only on the main thread. The map finds repeat reports by MAC, and the list gives the
     * adapter positions in discovery order.
     */
    private final LinkedHashMap<String, CRPScanDevice> mDeviceMap = new LinkedHashMap<>();
    private final List<CRPScanDevice> mDeviceList = new ArrayList<>();
    private TextView mTvStatus;
    private View mPanelScan;
    private View mPanelHeart;
    private ListView mLvDevices;
    private Button mBtnRescan;

    private View mBtnClose;
    private Button mBtnRetryBond;

    /**
     * Set once CONNECTED has been seen for the current attempt, so a later DISCONNECTED reads as a
     * dropped link rather than a failed connect; startFlow and backToDeviceList reset it.
     */
    private boolean mHasConnected;

    private boolean mBonded;
    private String mTargetMac;
    private String mTargetName;
    /**
     * Key sent with the current createBond call, kept so the same bytes can be saved when the
     * watch reports BONDED.
     */
    private byte[] mPendingBondKey;

    /**
     * Limit on waiting for the BLE plugin to load. At one poll every 500 ms this allows about 180
     * checks.
     */
    private static final long PLUGIN_WAIT_TIMEOUT_MS = 90_000;

    /**
     * Scan callbacks may arrive off the main thread, so both methods post their work to
     * mMainHandler before touching the list or views.
     */
    private final CRPScanCallback mScanCallback = new CRPScanCallback() {
        @Override
        public void onScanning(CRPScanDevice scanDevice) {
            // Reports without a BluetoothDevice are dropped, since the MAC is the key used to
            // detect duplicates.
            if (scanDevice == null || scanDevice.getDevice() == null) return;
            final String mac = scanDevice.getDevice().getAddress();
            Log.d(TAG, "发现设备: " + scanDevice.getName() + " " + mac + " rssi=" + scanDevice.getRssi());
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The map deduplicates by MAC and keeps the latest report. The list only grows
                    // on the first sighting and a repeat sighting replaces its row in place, so
                    // rows keep their positions while scanning continues.
                    boolean isNew = !mDeviceMap.containsKey(mac);
                    // put returns the previous report for this MAC; indexOf on that object finds
                    // the row to replace.
                    CRPScanDevice old = mDeviceMap.put(mac, scanDevice);
                    if (isNew) mDeviceList.add(scanDevice);
                    else mDeviceList.set(mDeviceList.indexOf(old), scanDevice);
                    mDeviceAdapter.notifyDataSetChanged();
                }
            });
        }

        // The devices argument is not used; the count comes from mDeviceList as built by
        // onScanning. Re-enabling rescan here ends the disabled state set in startScan.
        @Override
        public void onScanComplete(List<CRPScanDevice> devices) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mBtnRescan.setEnabled(true);
                    int total = mDeviceList.size();
                    updateStatus(total > 0
                            ? "扫描结束，发现 " + total + " 台设备，点击要配对的设备"
                            : "未扫描到手表，请确认手表已开机后重新扫描");
                }
            });
        }
    };

    /**
     * State changes are forwarded to the main thread because handleConnectionStateOnMain touches
     * views and mMainHandler.
     */
    private final CRPBleConnectionStateListener mConnectionStateListener = new CRPBleConnectionStateListener() {
        @Override
        public void onConnectionStateChange(final int state) {
            Log.d(TAG, "连接状态:" + stateName(state));
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handleConnectionStateOnMain(state);
                }
            });
        }
    };

    /**
     * Log-only names for the connection states this screen handles: 0 disconnected, 1 connecting,
     * 2 connected, 3 disconnecting.
     */
    private static String stateName(int state) {
        switch (state) {
            case 0:
                return "DISCONNECTED";
            case 1:
                return "CONNECTING";
            case 2:
                return "CONNECTED";
            case 3:
                return "DISCONNECTING";
            default:
                return "UNKNOWN(" + state + ")";
        }
    }

    /**
     * Must run on the main thread. On disconnect it cancels a pending post-connect step so
     * startBond is not fired on a dropped link. The message depends on mHasConnected, so a link
     * that never reached state 2 shows the connection-failure text.
     */
    private void handleConnectionStateOnMain(int state) {
        switch (state) {
            case 0:
                mBonded = false;
                mBtnRetryBond.setVisibility(View.GONE);
                mMainHandler.removeCallbacks(mPostConnectedRunnable);
                updateStatus(mHasConnected ? "手表已断开连接，可返回列表重新选择" : "连接失败，可返回列表重试");
                break;
            case 1:
                updateStatus("正在连接...");
                break;
            case 2:
                mHasConnected = true;
                mBtnRetryBond.setVisibility(View.GONE);
                updateStatus("已连接，等待 GATT 服务就绪...");
                // 稍等 GATT 服务就绪后再同步时间并发起配对
                mMainHandler.removeCallbacks(mPostConnectedRunnable);
                mMainHandler.postDelayed(mPostConnectedRunnable, 1000);
                break;
            case 3:
                updateStatus("正在断开...");
                break;
            default:
                break;
        }
    }

    /**
     * Runs one second after CONNECTED. A failing syncTime is swallowed so bonding still starts.
     * The null check returns quietly if the connection was released or handed off during the
     * delay.
     */
    private final Runnable mPostConnectedRunnable = new Runnable() {
        @Override
        public void run() {
            if (mBleConnection == null) return;
            try {
                mBleConnection.syncTime();
            } catch (Exception ignored) {
            }
            startBond();
        }
    };

    /**
     * Reuses the key stored for this MAC if it is exactly 16 bytes; otherwise it generates a new
     * one and asks the user to confirm on the watch. The result arrives asynchronously through
     * mBondStateCallback.
     */
    private void startBond() {
        if (mBleConnection == null) {
            updateStatus("连接已断开，请返回列表重新选择");
            return;
        }
        byte[] saved = loadBondKey(mTargetMac);
        if (saved != null && saved.length == BOND_KEY_LENGTH) {
            mPendingBondKey = saved;
            updateStatus("手表已连接，正在用历史密钥自动配对...");
        } else {
            mPendingBondKey = newBondKey();
            updateStatus("手表已连接，请在手表上点击确认配对...");
        }
        Log.d(TAG, "发起配对 createBond, mac=" + mTargetMac + ", useSavedKey=" + (saved != null));
        mBleConnection.createBond(mPendingBondKey, mBondStateCallback);
    }

    private final CRPDeviceBondStateCallback mBondStateCallback = new CRPDeviceBondStateCallback() {
        @Override
        public void onBondState(final int bondState) {
            Log.d(TAG, "配对状态:" + bondStateName(bondState));
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handleBondStateOnMain(bondState);
                }
            });
        }
    };

    /**
     * Log-only names for bond states: 0 unbonded, 1 bonded, 2 bonding. The numbering differs from
     * the connection states, so 2 means bonding here but connected in stateName.
     */
    private static String bondStateName(int s) {
        switch (s) {
            case 0:
                return "UNBONDED";
            case 1:
                return "BONDED";
            case 2:
                return "BONDING";
            default:
                return "UNKNOWN(" + s + ")";
        }
    }

    /**
     * On BONDED (1) the key is saved and the state listener is detached, so this screen stops
     * reacting to a link it no longer owns; the connection then moves to NfcApp before finish. On
     * UNBONDED (0) the stored key is deleted, so the next attempt uses a fresh key, and the retry
     * button appears. Other values are ignored.
     */
    private void handleBondStateOnMain(int bondState) {
        if (bondState == 2) {
            updateStatus("请在手表上点击确认配对...");
        } else if (bondState == 1) {
            mBonded = true;
            saveBondKey(mTargetMac, mPendingBondKey);
            mBtnRetryBond.setVisibility(View.GONE);
            updateStatus("配对成功，正在返回健康页...");
            if (mBleConnection != null) {
                try {
                    mBleConnection.setConnectionStateListener(null);
                } catch (Exception ignored) {
                }
            }
            NfcApp.getInstance().setActiveConnection(mBleConnection, mTargetName, mTargetMac);
            // Clearing the field keeps the releaseConnection call in onDestroy from closing the
            // connection just handed over.
            mBleConnection = null;
            setResult(RESULT_OK);
            finish();
        } else if (bondState == 0) {
            mBonded = false;
            clearBondKey(mTargetMac);
            updateStatus("配对失败或已取消，请点击“重新配对”并在手表上确认");
            mBtnRetryBond.setVisibility(View.VISIBLE);
        }
    }

    private byte[] newBondKey() {
        byte[] key = new byte[BOND_KEY_LENGTH];
        mSecureRandom.nextBytes(key);
        return key;
    }

    /**
     * Does nothing when the MAC or key is null. apply writes to disk asynchronously.
     */
    private void saveBondKey(String mac, byte[] key) {
        if (mac == null || key == null) return;
        getSharedPreferences(PREFS_BOND, MODE_PRIVATE)
                .edit()
                .putString(KEY_BOND_PREFIX + mac, Base64.encodeToString(key, Base64.NO_WRAP))
                .apply();
    }

    /**
     * Returns null when there is no MAC or no non-empty entry. Decoding does not check the length;
     * startBond does.
     */
    private byte[] loadBondKey(String mac) {
        if (mac == null) return null;
        String str = getSharedPreferences(PREFS_BOND, MODE_PRIVATE)
                .getString(KEY_BOND_PREFIX + mac, null);
        if (str == null || str.length() == 0) return null;
        return Base64.decode(str, Base64.NO_WRAP);
    }

    private void clearBondKey(String mac) {
        if (mac == null) return;
        getSharedPreferences(PREFS_BOND, MODE_PRIVATE)
                .edit()
                .remove(KEY_BOND_PREFIX + mac)
                .apply();
    }

    /**
     * Wires views and listeners, then starts the flow. The close button is null-checked because
     * the layout may lack it, while btn_back_list is used directly.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app);

        mTvStatus = findViewById(R.id.tv_hr_status);
        mPanelScan = findViewById(R.id.panel_scan);
        mPanelHeart = findViewById(R.id.panel_heart);
        mLvDevices = findViewById(R.id.lv_devices);

        mBtnRescan = findViewById(R.id.btn_rescan);
        mBtnRetryBond = findViewById(R.id.btn_retry_bond);
        mBtnClose = findViewById(R.id.btn_close);

        mDeviceAdapter = new DeviceAdapter();
        mLvDevices.setAdapter(mDeviceAdapter);
        mLvDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CRPScanDevice scanDevice = mDeviceAdapter.getItem(position);
                if (scanDevice != null) {
                    onDevicePicked(scanDevice);
                }
            }
        });

        mBtnRescan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startScan();
            }
        });
        mBtnRetryBond.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry forgets the stored key first, so startBond generates a new key and the
                // user confirms on the watch again.
                clearBondKey(mTargetMac);
                mPendingBondKey = null;
                startBond();
            }
        });
        if (mBtnClose != null) {
            mBtnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelAndBack();
                }
            });
        }
        findViewById(R.id.btn_back_list).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backToDeviceList();
            }
        });

        startFlow();
    }

    /**
     * Closes any connection still owned here and returns RESULT_CANCELED; the system Back action
     * takes the same path.
     */
    private void cancelAndBack() {
        releaseConnection();
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onBackPressed() {
        cancelAndBack();
    }

    /**
     * Starts clean by closing this screen's connection and any connection NfcApp still holds, so
     * no earlier link stays open while scanning. It then asks for permissions, continuing in
     * onRequestPermissionsResult, or goes straight to the Bluetooth check.
     */
    private void startFlow() {
        mHasConnected = false;
        releaseConnection();
        CRPBleConnection oldActive = NfcApp.getInstance().getActiveConnection();
        if (oldActive != null) {
            try {
                oldActive.close();
            } catch (Exception ignored) {
            }
            NfcApp.getInstance().clearActiveConnection();
        }

        String[] perms = requiredPermissions();
        if (!hasPermissions(perms)) {
            updateStatus("请授予蓝牙/定位权限");
            if (perms.length > 0) requestPermissions(perms, REQ_PERMISSIONS);
            return;
        }
        ensureBluetoothEnabled();
    }

    /**
     * From API S: scan, connect and fine location. From M: fine location only. Older releases get
     * an empty array, since they have no runtime permissions.
     */
    private String[] requiredPermissions() {
        if (Build.VERSION.SDK_INT >= SDK_S) {
            return new String[]{PERM_BT_SCAN, PERM_BT_CONNECT,
                    "android.permission.ACCESS_FINE_LOCATION"};
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return new String[]{"android.permission.ACCESS_FINE_LOCATION"};
        }
        return new String[0];
    }

    private boolean hasPermissions(String[] perms) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        for (String p : perms) {
            if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQ_PERMISSIONS) return;
        boolean allGranted = true;
        for (int r : grantResults) {
            if (r != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                break;
            }
        }
        if (allGranted) {
            ensureBluetoothEnabled();
        } else {
            updateStatus("权限被拒，无法扫描手表，点击下方按钮重试");
        }
    }

    /**
     * Starts scanning at once if Bluetooth is on. Otherwise it asks the system to enable it, and
     * the answer returns through onActivityResult with REQ_ENABLE_BT.
     */
    private void ensureBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            updateStatus("设备不支持蓝牙");
            return;
        }
        if (!adapter.isEnabled()) {
            updateStatus("请打开蓝牙");
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQ_ENABLE_BT);
        } else {
            showScanPanel();
            startScan();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_ENABLE_BT) {
            // Checks the adapter again instead of relying on resultCode, so the actual Bluetooth
            // state decides whether to scan.
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null && adapter.isEnabled()) {
                showScanPanel();
                startScan();
            } else {
                updateStatus("蓝牙未开启，点击下方按钮重试");
            }
        }
    }

    private void showScanPanel() {
        mPanelScan.setVisibility(View.VISIBLE);
        mPanelHeart.setVisibility(View.GONE);
    }

    /**
     * The panel with id panel_heart serves as the connect-and-bond panel; the retry button starts
     * hidden for each new target.
     */
    private void showConnectPanel() {
        mPanelScan.setVisibility(View.GONE);
        mPanelHeart.setVisibility(View.VISIBLE);
        mBtnRetryBond.setVisibility(View.GONE);
    }

    /**
     * Clears earlier results so the list holds only this scan's devices. Rescan stays disabled
     * until onScanComplete, a failure path or a device pick enables it again.
     */
    private void startScan() {
        showScanPanel();
        mDeviceMap.clear();
        mDeviceList.clear();
        mDeviceAdapter.notifyDataSetChanged();
        updateStatus("正在扫描手表（" + (SCAN_TIME_MS / 1000) + "秒）...");
        mBtnRescan.setEnabled(false);

        CRPBleClient bleClient = getBleClient();
        // A false return means the client did not start scanning. handleScanNotStarted then checks
        // whether its plugin is still loading to decide between waiting and reporting.
        boolean started = bleClient.scanDevice(mScanCallback, SCAN_TIME_MS);
        if (started) return;

        handleScanNotStarted();
    }

    private void handleScanNotStarted() {
        CRPBleClient bleClient = getBleClient();
        if (bleClient.isPluginLoading()) {
            waitPluginThenScan(bleClient, System.currentTimeMillis() + PLUGIN_WAIT_TIMEOUT_MS);
        } else {
            mBtnRescan.setEnabled(true);
            updateStatus(explainScanFailure(bleClient));
        }
    }

    /** 轮询蓝牙模块加载状态，就绪后自动扫描，超时或失败则提示。 */
    private void waitPluginThenScan(final CRPBleClient bleClient, final long deadline) {
        // The poll reschedules itself every 500 ms, so it stops once the activity is finishing.
        // The absolute deadline is passed along unchanged, so a start at time t gives up at t + 90
        // 000 ms however many polls run.
        if (isFinishing() || isDestroyed()) return;
        if (bleClient.isReady()) {
            // If this scan also fails to start, handleScanNotStarted may begin a new wait with a
            // fresh deadline.
            startScan();
            return;
        }
        if (!bleClient.isPluginLoading()) {
            mBtnRescan.setEnabled(true);
            updateStatus(explainScanFailure(bleClient));
            return;
        }
        if (System.currentTimeMillis() >= deadline) {
            mBtnRescan.setEnabled(true);
            updateStatus("蓝牙模块加载超时，请检查网络后点“重新扫描”");
            return;
        }
        // Progress is shown only when non-negative; otherwise the message has no percentage.
        int p = bleClient.getPluginProgress();
        updateStatus("蓝牙模块加载中" + (p >= 0 ? "（" + p + "%）" : "") + "，完成后自动开始扫描...");
        mMainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                waitPluginThenScan(bleClient, deadline);
            }
        }, 500);
    }

    /**
     * Tests causes in order: plugin not ready (with its short error code if any), missing
     * permissions, no adapter, adapter off. The first match gives the message, with a generic one
     * if none applies.
     */
    private String explainScanFailure(CRPBleClient bleClient) {
        if (!bleClient.isReady()) {
            String code = bleClient.getPluginErrorBrief();
            if (code != null) return "蓝牙模块" + code + "，请点“重新扫描”重试";
            return "蓝牙模块尚未就绪，请稍后点“重新扫描”";
        }
        if (!hasPermissions(requiredPermissions())) return "请授予蓝牙/定位权限";
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) return "设备不支持蓝牙";
        if (!adapter.isEnabled()) return "请打开蓝牙";
        return "扫描启动失败，请稍后点“重新扫描”";
    }

    /**
     * Cancels the scan before connecting and uses the advertised name, falling back to the system
     * device name when it is null or empty. It clears bond state for the new target.
     */
    private void onDevicePicked(CRPScanDevice scanDevice) {
        getBleClient().cancelScan();
        mBtnRescan.setEnabled(true);
        mTargetMac = scanDevice.getDevice().getAddress();
        mTargetName = scanDevice.getName();
        if (mTargetName == null || mTargetName.length() == 0) {
            mTargetName = scanDevice.getDevice().getName();
        }
        mBonded = false;
        mPendingBondKey = null;
        showConnectPanel();
        connectDevice(mTargetMac);
    }

    /**
     * Drops the current target and restarts scanning; the bond key stored for that MAC is kept.
     */
    private void backToDeviceList() {
        releaseConnection();
        mHasConnected = false;
        mBonded = false;
        mTargetMac = null;
        mTargetName = null;
        mPendingBondKey = null;
        showScanPanel();
        startScan();
    }

    /**
     * connect returns the connection at once, and progress arrives through
     * mConnectionStateListener. A null return leaves mBleConnection null, so later steps such as
     * startBond report a lost connection.
     */
    private void connectDevice(String mac) {
        updateStatus("正在连接 " + mac + " ...");
        CRPBleDevice bleDevice = getBleClient().getBleDevice(mac);
        mBleConnection = bleDevice.connect();
        Log.d(TAG, "connectDevice: mac=" + mac + ", conn=" + (mBleConnection == null ? "null" : "ok"));
        if (mBleConnection == null) {
            updateStatus("获取连接对象失败，请重试");
            return;
        }
        mBleConnection.setConnectionStateListener(mConnectionStateListener);
    }

    /**
     * Callable from callback threads; the text is always set on the UI thread.
     */
    private void updateStatus(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTvStatus.setText(text);
            }
        });
    }

    private CRPBleClient getBleClient() {
        return NfcApp.getInstance().getBleClient();
    }

    /**
     * Shared by every exit path. NfcApp's active connection is cleared only when this screen still
     * held its own connection.
     */
    private void releaseConnection() {
        getBleClient().cancelScan();
        mMainHandler.removeCallbacks(mPostConnectedRunnable);
        if (mBleConnection != null) {
            mBleConnection.close();
            mBleConnection = null;
            NfcApp.getInstance().clearActiveConnection();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseConnection();
    }

    /**
     * Rows come straight from mDeviceList. Ids are positions, so they change whenever a new scan
     * clears the list.
     */
    private class DeviceAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mDeviceList.size();
        }

        @Override
        public CRPScanDevice getItem(int position) {
            return mDeviceList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(App.this)
                        .inflate(R.layout.item_device, parent, false);
                holder = new ViewHolder();
                holder.tvName = convertView.findViewById(R.id.tv_device_name);
                holder.tvMac = convertView.findViewById(R.id.tv_device_mac);
                holder.tvRssi = convertView.findViewById(R.id.tv_device_rssi);
                holder.tvBond = convertView.findViewById(R.id.tv_device_bond);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            CRPScanDevice scanDevice = getItem(position);
            BluetoothDevice device = scanDevice.getDevice();
            // Name fallback: the advertised name, then the system name, then a placeholder when
            // both are null or empty.
            String name = scanDevice.getName() != null ? scanDevice.getName() : device.getName();
            holder.tvName.setText(name != null && name.length() != 0 ? name : "未知设备");
            holder.tvMac.setText(device.getAddress());
            holder.tvRssi.setText(scanDevice.getRssi() + " dBm");
            // The label shows Android's system bond state, not whether a key is stored in
            // preferences for this MAC.
            holder.tvBond.setText(device.getBondState() == BluetoothDevice.BOND_BONDED
                    ? "已配对" : "未配对");
            return convertView;
        }
    }

    private static class ViewHolder {
        TextView tvName;
        TextView tvMac;
        TextView tvRssi;
        TextView tvBond;
    }
}
