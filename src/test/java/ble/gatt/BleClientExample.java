/*
 * Walks one full session against simulated hardware: the app scans, connects from inside onLeScan,
 * registers a receive callback, writes, gets a notification and an rssi reading, then disconnects.
 * Lines marked host drive Robolectric's shadows as the radio and peripheral. Each
 * ShadowLooper.idleMainLooper() runs what the client posted to the main thread, so output appears
 * in step order. The service has to be on the newest gatt before the connected report so that it
 * is there when the client looks for it.
 */
package ble.gatt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.pm.PackageManager;

import ble.library.core.receive.ReceiveRegistry;
import ble.library.core.scan.ScanRequest;

import com.ble.mylibrary.interfaces.ConnectCallback;
import com.ble.mylibrary.interfaces.ReceviCallback;
import com.ble.mylibrary.interfaces.WriteCallback;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * How an app uses BleClient: scan, connect, write, receive, rssi, disconnect. Robolectric's shadows
 * play the phone's radio and a Nordic UART peripheral (the lines marked "host").
 * Run with: mvn -B test -Dtest=BleClientExample
 */
@RunWith(RobolectricTestRunner.class)
public class BleClientExample {

    @Test
    public void run() {
        // host: the phone has BLE and its adapter is on
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);

        final BleClient client = BleClient.getInstance().init(app);
        final ConnectCallback connectCallback = new ConnectCallback() {
            public void onSuccess(BluetoothDevice device) { System.out.println("onSuccess " + device.getAddress()); }
            public void onFaild(Exception e) { System.out.println("onFaild " + e.getMessage()); }
            public void onDisconnect(boolean manual) { System.out.println("onDisconnect manual=" + manual); }
        };
        client.startScan(new ScanRequest() {
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                System.out.println("onLeScan " + device.getAddress() + " rssi=" + rssi);
                // Stopping with the same object that started the scan matters, because this
                // request is itself the adapter's scan callback.
                client.stopScan(this);
                // The device comes straight from the scan result, so connecting needs no address
                // lookup.
                client.connect(device, connectCallback);
            }
            public void notSupportBlueTooth() { System.out.println("notSupportBlueTooth"); }
            public void notSupportBleTooth() { System.out.println("notSupportBleTooth"); }
            public void openBlueTooth() { System.out.println("openBlueTooth"); }
        });

        // host: the radio finds the peripheral, which offers the Nordic UART service once connected
        BluetoothDevice peripheral = adapter.getRemoteDevice(BleClientTest.MAC);
        // Invoking the one scan callback the client registered runs the onLeScan above at once,
        // which stops the scan and connects.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(peripheral, -55, new byte[0]);
        List<BluetoothGatt> gatts = shadowOf(peripheral).getBluetoothGatts();
        // The connect made inside onLeScan opened a gatt on this device; the last one in the list
        // is the attempt in use, since retries add more.
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        // Services are added before the connected report so they are present when the client looks
        // for the Nordic UART service and both characteristics.
        shadowOf(gatt).addDiscoverableService(BleClientTest.nus(true, true));
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // Lets callbacks posted to the main thread run before the next step.
        ShadowLooper.idleMainLooper();

        // The key must match the removeCallback at the end, otherwise this callback stays in the
        // shared registry after the session.
        ReceiveRegistry.getInstance().addCallback("example", new ReceviCallback() {
            public void onRecive(byte[] data) { System.out.println("onRecive " + new String(data)); }
            public void onRssi(int rssi) { System.out.println("onRssi " + rssi); }
        });
        // Its result comes through the main looper, hence the idle that follows.
        client.write("hello".getBytes(), new WriteCallback() {
            public void onSuccess() { System.out.println("write onSuccess"); }
            public void onFailed(int code) { System.out.println("write onFailed " + code); }
        });
        ShadowLooper.idleMainLooper();

        // host: the peripheral notifies on 6e400003, and its signal strength is -60
        BluetoothGattCharacteristic notify = gatt.getService(BleClientTest.NUS).getCharacteristic(BleClientTest.NOTIFY);
        notify.setValue("world".getBytes());
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
        // Set before readRssi so the read returns -60.
        shadowOf(gatt).setRssi(-60);

        // The reading reaches onRssi only after the main looper runs, which the next line does.
        client.readRssi();
        ShadowLooper.idleMainLooper();
        // A manual disconnect; onDisconnect fires only once the stack reports the link down below,
        // and then with manual=true.
        client.disconnect(true);

        // host: the stack reports the link down
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        ShadowLooper.idleMainLooper();
        // Leaves the singleton registry without anything from this run.
        ReceiveRegistry.getInstance().removeCallback("example");
    }
}
