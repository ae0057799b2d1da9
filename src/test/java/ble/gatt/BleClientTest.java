/*
 * Checks BleClient against Robolectric's bluetooth shadows: each test builds a fresh client,
 * drives the stack by calling the newest gatt's callback, and compares the ordered events one
 * Recorder collected. Recorder serves as scan, connect, write and receive callback at once, so one
 * list shows how the kinds interleave. The client, the registry and the worker are process-wide
 * singletons, so setUp resets the client by reflection and clears the registry before each test.
 * Callbacks the client posts to the main thread only run when a test idles the main looper.
 */
package ble.gatt;

import static android.bluetooth.BluetoothGatt.GATT_FAILURE;
import static android.bluetooth.BluetoothGatt.GATT_SUCCESS;
import static android.bluetooth.BluetoothProfile.STATE_CONNECTED;
import static android.bluetooth.BluetoothProfile.STATE_DISCONNECTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothStatusCodes;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import ble.library.core.config.BleConfig;
import ble.library.core.config.ConnectState;
import ble.library.core.exception.GattFailure;
import ble.library.core.exception.ServiceFailure;
import ble.library.core.exception.TimeoutFailure;
import ble.library.core.receive.ReceiveRegistry;
import ble.library.core.scan.ScanRequest;
import ble.library.core.worker.BleWorker;

import com.ble.mylibrary.interfaces.ConnectCallback;
import com.ble.mylibrary.interfaces.ReceviCallback;
import com.ble.mylibrary.interfaces.WriteCallback;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BleClientTest {

    /**
     * Shared with BleClientExample; getRemoteDevice with it returns the device whose gatts the
     * tests inspect.
     */
    static final String MAC = "00:11:22:33:AA:BB";
    /**
     * The Nordic UART service and its write and notify characteristics, matching the UUID prefixes
     * in ServiceFailure's messages; CCCD is the descriptor that receives the enable-notification
     * bytes.
     */
    static final UUID NUS = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID WRITE = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID NOTIFY = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private Application app;
    private BluetoothAdapter adapter;
    private BluetoothDevice device;
    private BleClient client;
    /**
     * JUnit creates a new test object for each test, so this list starts empty every time.
     */
    private final Recorder rec = new Recorder();

    /** Records every callback in the order it comes. */
    static class Recorder extends ScanRequest implements ConnectCallback, WriteCallback, ReceviCallback {
        /**
         * Raw objects, so assertions tell devices, exceptions and strings apart by equals or
         * instanceof.
         */
        final List<Object> events = new ArrayList<>();

        public void onSuccess(BluetoothDevice device) { events.add(device); }
        public void onFaild(Exception e) { events.add(e); }
        public void onDisconnect(boolean manual) { events.add("disconnect " + manual); }
        public void onSuccess() { events.add("written"); }
        public void onFailed(int code) { events.add("write failed " + code); }
        public void onRecive(byte[] data) { events.add(new String(data)); }
        public void onRssi(int rssi) { events.add("rssi " + rssi); }
        /**
         * Turning the record bytes into text makes one scan event read as address, rssi and record
         * in a single string.
         */
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) { events.add(device.getAddress() + " " + rssi + " " + new String(scanRecord)); }
        public void notSupportBlueTooth() { events.add("no bluetooth"); }
        public void notSupportBleTooth() { events.add("no ble"); }
        public void openBlueTooth() { events.add("adapter off"); }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // The registry singleton keeps callbacks across tests; clearing the live map empties it.
        ReceiveRegistry.getInstance().getCallbacks().clear();
        client = newClient();
        device = adapter.getRemoteDevice(MAC);
    }

    /** BleClient is a singleton that outlives a test: start each one from a new client. */
    private BleClient newClient() throws Exception {
        // Nulling the private static field makes getInstance() build a new client, and init() then
        // reads the current feature flags and adapter; scanReportsWhatIsNotReadyAndDoesNotStart
        // relies on this to see a changed flag.
        Field instance = BleClient.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return BleClient.getInstance().init(app);
    }

    /**
     * Offers the write characteristic, the notify one, or both; the notify one carries a CCCD so
     * enabling notifications has a descriptor to write.
     */
    static BluetoothGattService nus(boolean write, boolean notify) {
        BluetoothGattService service = new BluetoothGattService(NUS, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        if (write) {
            service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        }
        if (notify) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(NOTIFY,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    /**
     * Each connect attempt opens another gatt on the device and earlier ones stay in the list, so
     * the last entry is the live attempt.
     */
    private BluetoothGatt newestGatt() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        return gatts.get(gatts.size() - 1);
    }

    /** The stack reports a link change through the newest gatt's own callback. */
    private void report(int status, int newState) {
        BluetoothGatt gatt = newestGatt();
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, status, newState);
        // Idling here lets callbacks posted to the main thread reach the recorder before any
        // assertion.
        ShadowLooper.idleMainLooper();
    }

    /** Connects to the peripheral while it offers the given service. */
    private BluetoothGatt connectTo(BluetoothGattService service) {
        client.connect(device, rec);
        // The service goes on the gatt this connect just opened, before the connected report, so
        // it is present when the client looks.
        shadowOf(newestGatt()).addDiscoverableService(service);
        report(GATT_SUCCESS, STATE_CONNECTED);
        return newestGatt();
    }

    private void idlePastTimeout() {
        // One millisecond past the configured timeout, so any timeout task pending on the main
        // looper fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BleConfig.getInstance().getConnectTimeout() + 1));
    }

    @Test
    public void connectByDeviceEnablesNotifications() {
        BluetoothGatt gatt = connectTo(nus(true, true));

        // Exactly one event, the device from onSuccess: no write or failure callback came along.
        assertEquals(Arrays.asList(device), rec.events);
        assertEquals(ConnectState.CONNECT_SUCCESS, client.state);
        assertTrue(client.isConnected(MAC));
        assertTrue(client.isConnected(device));
        assertEquals(device, client.getConnectedDevice());
        // The last bytes written on the gatt are the enable-notification value, so notifications
        // were switched on during connect.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
        // Discovery cancelled the connect timeout.
        idlePastTimeout();
        assertEquals(1, rec.events.size());
    }

    @Test
    public void connectByMacReconnectsAgainAfterAnEarlierConnectionUsedItsReconnects() {
        client.connect(device, rec);
        // Four drops with status 133 give four gatts, the first connect plus three reconnects, and
        // only after the last one is a single GattFailure reported.
        for (int drop = 0; drop < 4; drop++) {
            report(133, STATE_DISCONNECTED);
        }
        assertEquals(4, shadowOf(device).getBluetoothGatts().size());
        assertTrue(rec.events.get(0) instanceof GattFailure);
        // The failing status appears in the GattFailure message.
        assertTrue(((Exception) rec.events.get(0)).getMessage().contains("133"));
        assertEquals(ConnectState.CONNECT_FAILURE, client.state);

        // Connecting by address starts a new reconnect allowance, although the earlier connection
        // used up its own.
        client.connect(MAC, rec);
        report(133, STATE_DISCONNECTED);
        // Six gatts: the four earlier ones, the new connect and one reconnect after the single
        // drop, with no failure reported for it.
        assertEquals(6, shadowOf(device).getBluetoothGatts().size());
        shadowOf(newestGatt()).addDiscoverableService(nus(true, true));
        report(GATT_SUCCESS, STATE_CONNECTED);
        // Only the earlier failure and this success: the drop during the second connect raised
        // nothing.
        assertEquals(Arrays.asList(rec.events.get(0), device), rec.events);
        assertTrue(client.isConnected(MAC));
    }

    @Test
    public void connectFailsWhenServiceCharacteristicOrDiscoveryIsMissing() {
        // A service with a different UUID leaves the Nordic UART service missing, which gives a
        // ServiceFailure naming the service.
        connectTo(new BluetoothGattService(UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY));
        assertTrue(rec.events.get(0) instanceof ServiceFailure);
        assertTrue(((Exception) rec.events.get(0)).getMessage().contains("service"));
        assertEquals(ConnectState.CONNECT_FAILURE, client.state);
        assertFalse(client.isConnected(MAC));

        // The service is there but lacks the notify characteristic, so the failure names the
        // characteristic.
        connectTo(nus(true, false));
        assertTrue(rec.events.get(1) instanceof ServiceFailure);
        assertTrue(((Exception) rec.events.get(1)).getMessage().contains("characteristic"));

        client.connect(device, rec);
        BluetoothGatt gatt = newestGatt();
        // Discovery itself reporting GATT_FAILURE gives a GattFailure whose message carries the
        // address.
        shadowOf(gatt).getGattCallback().onServicesDiscovered(gatt, GATT_FAILURE);
        ShadowLooper.idleMainLooper();
        assertTrue(rec.events.get(2) instanceof GattFailure);
        assertTrue(((Exception) rec.events.get(2)).getMessage().contains(MAC));
        assertEquals(ConnectState.CONNECT_FAILURE, client.state);
        // One event per failed connect and nothing else.
        assertEquals(3, rec.events.size());
    }

    @Test
    public void connectTimesOutWhenNothingIsDiscovered() {
        client.connect(device, rec);
        BluetoothGatt gatt = newestGatt();
        // Without a connected report, only the timeout can end this attempt.
        idlePastTimeout();

        assertEquals(1, rec.events.size());
        assertTrue(rec.events.get(0) instanceof TimeoutFailure);
        assertEquals(ConnectState.CONNECT_TIMEOUT, client.state);
        // The timed-out attempt's gatt is closed, not left open.
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void disconnectReportsWhetherTheAppAskedForIt() {
        BluetoothGatt gatt = connectTo(nus(true, true));
        // A manual disconnect leaves the gatt open until the stack reports the link down, and only
        // then does onDisconnect(true) arrive.
        client.disconnect(true);
        assertFalse(shadowOf(gatt).isClosed());
        report(GATT_SUCCESS, STATE_DISCONNECTED);
        assertEquals("disconnect true", rec.events.get(1));
        assertEquals(ConnectState.CONNECT_DISCONNECT, client.state);

        connectTo(nus(true, true));
        // A drop the app did not ask for reports manual false, event 3 after the second success.
        report(GATT_SUCCESS, STATE_DISCONNECTED);
        assertEquals("disconnect false", rec.events.get(3));

        gatt = connectTo(nus(true, true));
        // disconnect(false) closes the gatt at once and clears the connected device without
        // waiting for a report.
        client.disconnect(false);
        assertTrue(shadowOf(gatt).isClosed());
        assertNull(client.getConnectedDevice());
    }

    @Test
    public void releaseDropsTheConnectionAndTheWorkersQueue() throws Exception {
        BluetoothGatt gatt = connectTo(nus(true, true));
        Runnable queued = () -> { };
        Handler worker;
        // The worker publishes its handler from its own thread, and a newer worker may replace it
        // at any time. So the test waits up to five seconds for one, queues a long-delayed task,
        // releases, and repeats if the handler changed meanwhile, because the assertion concerns
        // the worker that was current at release.
        do {
            long deadline = System.currentTimeMillis() + 5000;
            while (BleWorker.getHandler() == null && System.currentTimeMillis() < deadline) {
                Thread.sleep(10);
            }
            worker = BleWorker.getHandler();
            // Sixty seconds keeps the task queued well past the release.
            worker.postDelayed(queued, 60000);
            client.release();
        } while (worker != BleWorker.getHandler()); // a worker that started meanwhile took over: again

        assertFalse(client.isConnected(MAC));
        assertNull(client.getConnectedDevice());
        assertTrue(shadowOf(gatt).isClosed());
        // The release removed the queued task from that worker's queue.
        assertFalse(worker.hasCallbacks(queued));
    }

    @Test
    public void scanHandsEachDeviceFoundToTheCallbackUntilStopped() {
        client.startScan(rec);
        // Every registered scan callback is fed, so the test does not depend on how many the
        // client registered.
        for (BluetoothAdapter.LeScanCallback found : shadowOf(adapter).getLeScanCallbacks()) {
            found.onLeScan(device, -50, "a".getBytes());
            found.onLeScan(adapter.getRemoteDevice("00:11:22:33:AA:CC"), -70, "b".getBytes());
        }
        // Both devices reach onLeScan in order, each with its own rssi and record.
        assertEquals(Arrays.asList(MAC + " -50 a", "00:11:22:33:AA:CC -70 b"), rec.events);

        client.stopScan(rec);
        // stopScan with the same request unregisters it from the adapter.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void scanReportsWhatIsNotReadyAndDoesNotStart() throws Exception {
        // Adapter off while BLE is supported: startScan reports adapter off.
        shadowOf(adapter).setEnabled(false);
        client.startScan(rec);

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        // With the BLE feature removed, the new client records it in bleSupported and startScan
        // reports no ble.
        client = newClient();
        assertFalse(client.bleSupported);
        client.startScan(rec);

        // Without bluetooth at all, startScan reports no bluetooth, and the stopScan after it adds
        // no event.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        client = newClient();
        client.startScan(rec);
        client.stopScan(rec);

        // One event per startScan, in the order of the three cases.
        assertEquals(Arrays.asList("adapter off", "no ble", "no bluetooth"), rec.events);
        // None of the refused starts registered a scan callback.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void writeReachesTheWriteCharacteristic() {
        BluetoothGatt gatt = connectTo(nus(true, true));
        client.write("hello".getBytes(), rec);
        ShadowLooper.idleMainLooper();

        // The gatt received exactly the payload, and one written event followed the connect
        // success.
        assertArrayEquals("hello".getBytes(), shadowOf(gatt).getLatestWrittenBytes());
        assertEquals(Arrays.asList(device, "written"), rec.events);
    }

    @Test
    public void writeFailsWithTheCodeOfWhatWentWrong() {
        // Before any connect there is no gatt: code 6.
        client.write(new byte[] {1}, rec);
        client.connect(device, rec);
        // A connect has begun but has not connected: code 2.
        client.write(new byte[] {1}, rec);
        // A service without the write characteristic still connects, because only the notify one
        // is checked then; the write then gives code 3.
        BluetoothGatt gatt = connectTo(nus(false, true));
        client.write(new byte[] {1}, rec);
        // Each write callback with a non-success status, GATT_FAILURE or 133, yields its own code
        // 5.
        shadowOf(gatt).getGattCallback().onCharacteristicWrite(gatt, null, GATT_FAILURE);
        shadowOf(gatt).getGattCallback().onCharacteristicWrite(gatt, null, 133);
        ShadowLooper.idleMainLooper();
        gatt = connectTo(nus(true, true));
        // The stack refuses a write while another operation is pending.
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        // A busy result from the stack also yields code 5.
        client.write(new byte[] {1}, rec);
        shadowOf(adapter).setEnabled(false);
        // With the adapter off, code 1 is reported even though a connection exists.
        client.write(new byte[] {1}, rec);

        // Nine events: seven failures, each right after the step that caused it, with the two
        // successful connects between them.
        assertEquals(Arrays.asList("write failed 6", "write failed 2", device, "write failed 3",
                "write failed 5", "write failed 5", device, "write failed 5", "write failed 1"), rec.events);
    }

    @Test
    public void notificationsReachEveryRegisteredCallback() {
        BluetoothGatt gatt = connectTo(nus(true, true));
        Recorder other = new Recorder();
        ReceiveRegistry.getInstance().addCallback("a", rec);
        // Two callbacks under different keys each receive every notification.
        ReceiveRegistry.getInstance().addCallback("b", other);
        BluetoothGattCharacteristic notify = gatt.getService(NUS).getCharacteristic(NOTIFY);
        notify.setValue("one".getBytes());
        // No looper idling follows, so notifications reach the callbacks without a main-thread
        // post.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
        // After removal under "a", rec gets nothing more while other still receives "two".
        ReceiveRegistry.getInstance().removeCallback("a");
        notify.setValue("two".getBytes());
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);

        assertEquals(Arrays.asList(device, "one"), rec.events);
        assertEquals(Arrays.asList("one", "two"), other.events);
    }

    @Test
    public void rssiReachesRegisteredCallbacksOnTheMainThread() {
        BluetoothGatt gatt = connectTo(nus(true, true));
        ReceiveRegistry.getInstance().addCallback("a", rec);
        shadowOf(gatt).setRssi(-42);
        client.readRssi();
        // Before idling, only the connect event is there: the rssi result waits on the main
        // looper.
        assertEquals(1, rec.events.size());
        ShadowLooper.idleMainLooper();

        assertEquals(Arrays.asList(device, "rssi -42"), rec.events);
    }
}
