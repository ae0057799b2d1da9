/*
 * Manages one app-wide BLE link: it starts scans through ScanRequest, opens a GATT connection by
 * address, turns on notifications for a receive characteristic and writes bytes to a write
 * characteristic of the same service. A public connect call resets the retry count and state, then
 * the private connect(String) opens the link and arms a main-thread timeout. GattCallback drives
 * the rest: it retries failed links, discovers services and reports to the ConnectCallback on the
 * main thread. The gatt, state, connectedAddress and callback fields are shared between caller
 * threads, the main-thread Handler and the stack's callbacks. init must run before scanning or
 * connecting, since it sets the adapter and the GattCallback.
 */
package ble.gatt;

import ble.library.core.config.BleConfig;
import ble.library.core.config.ConnectState;
import ble.library.core.session.SessionReset;
import ble.library.core.exception.GattFailure;
import ble.library.core.exception.ServiceFailure;
import ble.library.core.exception.TimeoutFailure;
import ble.library.core.scan.ScanRequest;
import ble.library.core.receive.ReceiveRegistry;
import ble.library.core.worker.BleWorker;
import ble.library.core.thread.MainThreadRunner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.ble.mylibrary.interfaces.ConnectCallback;
import com.ble.mylibrary.interfaces.ReceviCallback;
import com.ble.mylibrary.interfaces.ScanCallback;
import com.ble.mylibrary.interfaces.WriteCallback;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

public class BleClient {

    private static BleClient instance;
    private Context context;
    /**
     * Moves from CONNECT_PROCESS to CONNECT_SUCCESS, CONNECT_FAILURE, CONNECT_TIMEOUT or
     * CONNECT_DISCONNECT; GattCallback reads it to tell a drop while connecting (reported as
     * failure) from a drop after success (reported as disconnect).
     */
    public ConnectState state = ConnectState.CONNECT_INIT; //蓝牙连接状态
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Set by connectGatt in connect(String) and again in onServicesDiscovered; null after release,
     * resetGatt or disconnect(false).
     */
    private BluetoothGatt gatt;
    private GattCallback gattCallback;
    private static BleConfig config = BleConfig.getInstance();
    private ConnectCallback connectCallback;
    /**
     * Holds only the callback of the latest write, so the result of an earlier write that is still
     * pending goes to whichever callback was passed last.
     */
    private WriteCallback writeCallback;
    private boolean manualDisconnect = false; //是否是手动断开连接的
    /**
     * Counts reconnects, not attempts: with 3, a link that keeps failing with a non-success status
     * is tried four times in all.
     */
    private static int maxRetryCount = 3; //最大的重连次数
    /**
     * Receivers registered here get every notification payload and every RSSI reading.
     */
    public ReceiveRegistry receiveRegistry = ReceiveRegistry.getInstance();
    // 定义Handler
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Message 1 is posted by connect(String) after config.getConnectTimeout() and removed
            // when services are discovered or the link drops, so it fires only if neither happened
            // in time; with no ConnectCallback set, the message is ignored and nothing is
            // released.
            if (msg.what == 1) { //连接超时
                if (connectCallback != null) {
                    state = ConnectState.CONNECT_TIMEOUT;
                    // Releasing before notifying means the callback already sees the link closed
                    // and connectedAddress cleared.
                    release();
                    connectCallback.onFaild(new TimeoutFailure());
                }
            }

        }
    };

    //单例模式
    public synchronized static BleClient getInstance() {
        if (instance == null) {
            instance = new BleClient();
        }
        return instance;
    }

    private BleClient() {}


    /**
     * 是否支持蓝牙，以及蓝牙ble是否支持
     */
    public boolean bleSupported = true;
    /**
     * Both flags start true and only init sets them false, so before init they report support.
     */
    public boolean bluetoothSupported = true;


    /**
     * 初始化蓝牙库，必须先调用初始化，才能使用其他方法
     *
     * @param context
     */
    public BleClient init(Context context) {
        // The application context is kept, and only from the first call that passes one; contexts
        // passed later are ignored.
        if (this.context == null && context != null) {
            this.context = context.getApplicationContext();
        }

        // 初始化蓝牙适配器
        BluetoothManager bluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
        // A missing manager or adapter marks Bluetooth unsupported, and checkBleReady reports that
        // to a scan request before anything else.
        if (bluetoothManager == null) {
            Log.e("BleLibrary", "BluetoothManager init error!");
            bluetoothSupported = false;
        } else {
            bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter == null) {
                Log.e("BleLibrary", "BluetoothManager init error!");
                bluetoothSupported = false;
            }
        }

        // 检查是否支持BLE
        if (!this.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Log.e("BleLibrary", "不支持ble");
            bleSupported = false;
        }

        // Each call to init builds a new GattCallback and starts another BleWorker thread; a link
        // opened earlier keeps the callback it was opened with.
        this.gattCallback = new GattCallback();
        //开启后台工作线程
        new Thread(new BleWorker()).start();
        return this;
    }

    /**
     * The reading comes back through onReadRemoteRssi; with no gatt nothing happens and no
     * receiver is told.
     */
    public void readRssi() {
        if (gatt != null) {
            gatt.readRemoteRssi();
        }
    }

    /**
     * 扫描设备，必须先检测蓝牙状态
     *
     * @param scanCallback
     */
    public void startScan(ScanCallback scanCallback) {
        // The callback must be a ScanRequest, or this cast throws ClassCastException.
        ScanRequest request = (ScanRequest) scanCallback;
        // checkBleReady returns true when something is missing, after telling the request; the
        // scan starts only when it returns false.
        if (!checkBleReady(request)) {
            request.setScan(true).scan();
        }
    }

    /**
     * 停止扫描设备
     *
     * @param scanCallback
     */
    public void stopScan(ScanCallback scanCallback) {
        // Stopping also needs the adapter to be on; when it is off, the request hears nothing and
        // no stop is sent.
        if (isBluetoothEnabled() && !checkBleReady((ScanRequest) scanCallback)) {
            ((ScanRequest) scanCallback).setScan(false).scan();
        }
    }


    /**
     * 连接设备
     *
     * @param device          搜索到的蓝牙设备
     * @param connectCallback 连接回调
     */
    public synchronized void connect(BluetoothDevice device, ConnectCallback connectCallback) {
        // Starting from zero gives every user-started connect the full set of retries; the private
        // connect(String) used for retries leaves the count alone.
        retryCount = 0;
        // Setting CONNECT_PROCESS first lets a drop before service discovery be reported through
        // onFaild rather than onDisconnect.
        this.state = ConnectState.CONNECT_PROCESS;
        this.connectCallback = connectCallback;
        // Closing any previous gatt keeps a single link open; the manualDisconnect flag this sets
        // is cleared once the new link connects.
        resetGatt();
        connect(device.getAddress());
    }

    /**
     * 直接通过mac地址连接
     *
     * @param mac
     * @param connectCallback
     */
    public synchronized void connect(String mac, ConnectCallback connectCallback) {
        retryCount = 0;
        this.state = ConnectState.CONNECT_PROCESS;
        this.connectCallback = connectCallback;
        resetGatt();
        connect(mac);
    }

    /**
     * 断开连接
     */
    public synchronized void disconnect(boolean regainReconnect) {
        // Acts only once the success runnable has set connectedAddress; before that, the call does
        // nothing.
        if (gatt != null && !TextUtils.isEmpty(connectedAddress)) {
            manualDisconnect = true;
            if (regainReconnect) { //断开连接，但gatt还在
                gatt.disconnect();
            } else { //关闭并释放gatt
                gatt.close();
                gatt = null;
            }
            // Clearing the address makes isConnected and getConnectedDevice report no link at
            // once, before the stack reports the drop.
            connectedAddress = "";
        }
    }

    /**
     * 释放ble连接资源
     */
    public synchronized void release() {
        // With no gatt this still clears the address and resets the session through SessionReset.
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
        connectedAddress = "";
        SessionReset.reset();
    }

    /**
     * 重置gatt
     */
    private void resetGatt() {
        // Unlike release, this leaves connectedAddress and the session untouched and marks the
        // close as manual.
        if (gatt != null) {
            manualDisconnect = true;
            gatt.close();
            gatt = null;
        }
    }

    /**
     * 获取当前已连接的设备
     *
     * @return BluetoothDevice
     */
    public BluetoothDevice getConnectedDevice() {
        // The device is returned only after the success runnable has stored connectedAddress, not
        // as soon as the link is up.
        if (gatt != null && !TextUtils.isEmpty(connectedAddress)) {
            return gatt.getDevice();
        }
        return null;
    }

    /**
     * 判断当前是否已连接到指定设备Mac
     *
     * @param address
     * @return true or false
     */
    public boolean isConnected(String address) {
        // A null address throws NullPointerException once the earlier checks pass.
        return gatt != null && bluetoothAdapter != null && !TextUtils.isEmpty(connectedAddress) && address.equals(connectedAddress);
    }

    /**
     * 判断当前是否已连接到指定设备
     *
     * @param device
     * @return true or false
     */
    public boolean isConnected(BluetoothDevice device) {
        return gatt != null && bluetoothAdapter != null && !TextUtils.isEmpty(connectedAddress) && device.getAddress().equals(connectedAddress);
    }


    /**
     * 发送数据，写入蓝牙模块的写特征值
     */
    public synchronized void write(byte[] datas, WriteCallback writeCallback) {
        // Failure codes before writing: 1 adapter off, 6 no gatt, 2 service missing, 3 write
        // characteristic missing; each returns without writing.
        this.writeCallback = writeCallback;
        if (!isBluetoothEnabled()) {
            if (writeCallback != null) {
                writeCallback.onFailed(1);
            }
            return;
        }
        if (gatt == null) {
            if (writeCallback != null) {
                writeCallback.onFailed(6);
            }
            return;
        }
        BluetoothGattCharacteristic characteristic = null;
        //往蓝牙模块写入数据
        BluetoothGattService uartService = gatt.getService(UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"));
        if (uartService == null) {
            if (writeCallback != null) {
                writeCallback.onFailed(2);
            }
            return;
        }
        characteristic = uartService.getCharacteristic(UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"));

        if (characteristic == null) {
            if (writeCallback != null) {
                writeCallback.onFailed(3);
            }
            return;
        }
        characteristic.setValue(datas);
        // A write the stack refuses, e.g. while another operation is pending, fails at once with
        // code 5; else the result comes through onCharacteristicWrite, with 5 as the failure code.
        if (!gatt.writeCharacteristic(characteristic) && writeCallback != null) {
            writeCallback.onFailed(5);
        }
    }

    /**
     * The public connect calls reset this, and onConnectionStateChange increments it once per
     * reconnect.
     */
    private int retryCount = 0;

    /**
     * 蓝牙连接的回调
     */
    public class GattCallback extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            Log.i("connects_state", "status:" + status + ",newState:" + newState);
            // On connect only service discovery starts; the timeout stays armed until
            // onServicesDiscovered removes it.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                manualDisconnect = false; //连接成功，则设置为false，断开连接，进行判断
                //连接成功后，通过gatt对象去发现该设备的服务，进而才能获取到该设备初始化的各种回调信息
                gatt.discoverServices();
            } else {
                // 异常中断需要重新连接
                if (status != BluetoothGatt.GATT_SUCCESS && retryCount < maxRetryCount) {
                    // Example: a first attempt failing at retryCount 0 releases, bumps the count
                    // to 1 and reconnects; at retryCount 3 the failure falls through to the
                    // disconnect branch instead.
                    Log.i("abc", "133重新连接");
                    // release clears the session and the old gatt; connect(targetAddress) then
                    // replaces gatt and re-arms the timeout, so each attempt gets a full timeout
                    // of its own.
                    release();
                    retryCount++;
                    //使用上次连接的设备地址重新连接
                    connect(targetAddress);
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // Reached on a normal disconnect, or on a failure once the retries are used
                    // up; removing the timeout keeps it from sending a second report.
                    release(); //断开后，需要重置
                    handler.removeCallbacksAndMessages(null);
                    // A drop in CONNECT_TIMEOUT or CONNECT_FAILURE state reports nothing more,
                    // since that failure was already sent.
                    if (state == ConnectState.CONNECT_PROCESS) { //连接过程中断开的
                        state = ConnectState.CONNECT_FAILURE;
                        MainThreadRunner.runOnMain(new Runnable() {
                            @Override
                            public void run() {
                                connectCallback.onFaild(new GattFailure(gatt, status));
                            }
                        });
                    } else if (state == ConnectState.CONNECT_SUCCESS) { //已连接成功后中断
                        state = ConnectState.CONNECT_DISCONNECT;
                        MainThreadRunner.runOnMain(new Runnable() {
                            @Override
                            public void run() {
                                handler.removeCallbacksAndMessages(null);
                                // manualDisconnect tells the receiver whether disconnect or
                                // resetGatt caused the drop.
                                connectCallback.onDisconnect(manualDisconnect);
                            }
                        });
                    }
                }
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            // Service discovery ends the connect attempt either way, so the timeout is removed
            // before the status is checked.
            handler.removeCallbacksAndMessages(null);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                BleClient.this.gatt = gatt;
                // State becomes CONNECT_SUCCESS before the service checks; a missing service or
                // receive characteristic sets it back to CONNECT_FAILURE.
                state = ConnectState.CONNECT_SUCCESS;
                BluetoothGattService uartService = BleClient.this.gatt.getService(UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"));
                // ServiceFailure(0) means the service was not found and ServiceFailure(1) means
                // the receive characteristic was not; both release the link first.
                if (uartService == null) {
                    release();
                    state = ConnectState.CONNECT_FAILURE;
                    if (connectCallback != null) {
                        MainThreadRunner.runOnMain(new Runnable() {
                            @Override
                            public void run() {
                                connectCallback.onFaild(new ServiceFailure(0));
                            }
                        });
                    }
                    return;
                }

                //监听蓝牙返回的数据，必须启动监听通道
                BluetoothGattCharacteristic characteristicRecive = uartService.getCharacteristic(UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e"));
                if (characteristicRecive == null) {
                    release();
                    state = ConnectState.CONNECT_FAILURE;
                    if (connectCallback != null) {
                        MainThreadRunner.runOnMain(new Runnable() {
                            @Override
                            public void run() {
                                connectCallback.onFaild(new ServiceFailure(1));
                            }
                        });
                    }
                    return;
                }
                // Both steps are needed: setCharacteristicNotification only enables delivery on
                // the phone, and the descriptor write asks the device to send.
                BleClient.this.gatt.setCharacteristicNotification(characteristicRecive, true);
                BluetoothGattDescriptor descriptor = characteristicRecive.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                //开启通知后，蓝牙有返回数据才会回调onCharacteristicChanged
                BleClient.this.gatt.writeDescriptor(descriptor);
                // onSuccess is posted right after the descriptor write is issued, without waiting
                // for it to complete.
                if (connectCallback != null) {
                    manualDisconnect = false; //连接成功后，重置手动断开标志
                    MainThreadRunner.runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            // connectedAddress is set here on the main thread, just before
                            // onSuccess, so isConnected becomes true only when this runs.
                            connectedAddress = gatt.getDevice().getAddress();
                            connectCallback.onSuccess(gatt.getDevice());
                        }
                    });
                }
            } else {
                //处理非法设备的连接异常也要回调connectCallback
                release();
                // A failed discovery status releases the link and passes the raw status to
                // GattFailure.
                state = ConnectState.CONNECT_FAILURE;
                MainThreadRunner.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        connectCallback.onFaild(new GattFailure(gatt, status));
                    }
                });
            }
        }

        //此方法监听的就是写的某个服务中的characteristic有变化就回调，
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Listeners are called directly on the thread that delivers this callback, while RSSI
            // readings are posted to the main thread; a null payload reaches no listener.
            if (receiveRegistry != null) {
                HashMap<String, ReceviCallback> map = receiveRegistry.getCallbacks();
                byte[] recivedata = characteristic.getValue();
                if (recivedata != null) {
                    Iterator<String> iter = map.keySet().iterator();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        ReceviCallback callback = map.get(key);
                        callback.onRecive(recivedata);
                    }
                }
            }
        }

        /**
         * 发送数据后，蓝牙中间设备返回后，回调该方法
         * @param gatt
         * @param characteristic
         * @param status
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Runs once per write the stack accepted; with no stored callback the result is
            // dropped.
            if (writeCallback != null) {
                // Any status other than GATT_SUCCESS is a failure.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    MainThreadRunner.runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            writeCallback.onSuccess();
                        }
                    });
                } else {
                    MainThreadRunner.runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            writeCallback.onFailed(5);
                        }
                    });
                }
            }
        }

        //蓝牙rssi返回
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, final int rssi, int status) {
            // The status is not checked, so every reading is forwarded, each listener through its
            // own main-thread post.
            if (receiveRegistry != null) {
                HashMap<String, ReceviCallback> map = receiveRegistry.getCallbacks();
                Iterator<String> iter = map.keySet().iterator();
                while (iter.hasNext()) {
                    String key = iter.next();
                    final ReceviCallback callback = map.get(key);
                    MainThreadRunner.runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            callback.onRssi(rssi);
                        }
                    });
                }
            }
        }
    }

    /**
     * 直接通过mac去连接设备
     *
     * @param address
     */
    private synchronized void connect(String address) {
        // Stored first so that a retry from onConnectionStateChange reconnects to the same device.
        targetAddress = address;
        //连接
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            return;
        }
        if (handler != null) {
            // A timeout left from an earlier attempt is removed, so only the one for this attempt
            // can fire.
            handler.removeCallbacksAndMessages(null);
        }
        // From API 23 the LE transport is requested explicitly; older releases use the overload
        // without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // autoConnect is false, so the stack makes a direct attempt instead of waiting for the
            // device to appear.
            gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            gatt = device.connectGatt(context, false, gattCallback);
        }
        handler.sendEmptyMessageDelayed(1, config.getConnectTimeout());
    }

    /**
     * Non-empty only between the success runnable and release or disconnect; isConnected and
     * getConnectedDevice rely on it.
     */
    private String connectedAddress = "";
    /**
     * The address last passed to connect(String), which retries reuse.
     */
    private String targetAddress = "";

    /**
     * 检测蓝牙扫描前的准备是否就绪，不支持蓝牙、不支持ble或未开启蓝牙时回调并返回true
     */
    private boolean checkBleReady(ScanRequest request) {
        // Checks run in this order and stop at the first missing item, so a device without
        // Bluetooth is never asked to turn it on.
        if (!bluetoothSupported) {
            request.notSupportBlueTooth();
            return true;
        }
        if (!bleSupported) {
            request.notSupportBleTooth();
            return true;
        }
        if (!bluetoothAdapter.isEnabled()) {
            request.openBlueTooth();
            return true;
        }
        return false;
    }

    //刷新蓝牙gatt的缓存
    private boolean refreshGattCache() {
        boolean result = false;
        if (gatt != null) {
            try {
                Log.d("123", "clear gatt cache");
                // refresh is looked up by reflection on the runtime class; any failure to find or
                // invoke it is logged and leaves the result false.
                Method refresh = gatt.getClass().getMethod("refresh");
                refresh.setAccessible(true);
                result = (Boolean) refresh.invoke(gatt);
                refresh.setAccessible(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Closes the link but keeps the reference and connectedAddress, unlike resetGatt and release.
     */
    private void closeGatt() {
        if (gatt != null) {
            gatt.close();
        }
    }

    /**
     * 蓝牙适配器是否已开启
     *
     * @return true or false
     */
    public boolean isBluetoothEnabled() {
        // Returns false instead of throwing when init found no adapter.
        return bluetoothAdapter != null ? bluetoothAdapter.isEnabled() : false;
    }

    public BluetoothAdapter getAdapter() {
        return bluetoothAdapter;
    }

}
