/*
 * Robolectric tests cover two transport behaviours. A USB permission request made by
 * MelnovoUsbHostTransport must be answered through the receiver that VciUsbHelper registers. A BLE
 * open must enable notifications on the receive characteristic. Both tests build devices through
 * Robolectric shadows and assert right after the call that should cause the effect.
 */
package com.milezo.melnovo.transport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.milezo.sdxandroid.ixteto.VciUsbHelper;

import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MelnovoUsbHostTransportTest {

    /** The answer to the transport's USB permission request reaches VciUsbHelper's receiver; both requests are explicit. */
    @Test
    public void permissionAnswerReachesTheVciUsbReceiver() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // An array lets the lambda count answers; after the broadcast the count must be exactly
        // one.
        final int[] answers = {0};
        VciUsbHelper.registerPermissionReceiver(activity, () -> answers[0]++);
        UsbManager usb = activity.getSystemService(UsbManager.class);
        // Vendor id 0x20A2 matches the VID_20A2 the discovery code looks for, and the serial
        // reader returns "SN1".
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x20A2, 0x0001, 0, 0, 0,
                "Melnovo", "VCI", "1.0", new UsbConfiguration[0], "SN1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override public String getSerial(String packageName) { return "SN1"; }
                });
        // The false argument registers the device without granting permission, which open() has to
        // detect.
        shadowOf(usb).addOrUpdateUsbDevice(device, false);
        try {
            // open() must throw, and on the way it creates the PendingIntent for the permission
            // request.
            new MelnovoUsbHostTransport(activity).open();
            fail("open without permission");
        } catch (TransportException expected) {
            assertEquals("USB permission required for Melnovo device", expected.getMessage());
        }
        // ShadowPendingIntent keeps every created PendingIntent in a private static list, read
        // here by reflection; the last entry is the one open() made.
        List<PendingIntent> created = ReflectionHelpers.getStaticField(ShadowPendingIntent.class, "createdIntents");
        PendingIntent request = created.get(created.size() - 1);
        // Only a broadcast PendingIntent can reach a registered receiver.
        assertTrue(shadowOf(request).isBroadcast());
        request.send();
        // Idling the main looper delivers the broadcast to the receiver before the count is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, answers[0]);
        // VciUsbHelper's own request is mutable, which targetSdk 34 allows only for an explicit intent.
        assertFalse(VciUsbHelper.ensurePermission(activity));
        PendingIntent own = created.get(created.size() - 1);
        // An explicit intent here means one whose package is set to the app's own.
        assertEquals(activity.getPackageName(), shadowOf(own).getSavedIntent().getPackage());
    }

    /** A BLE link turns the device's notifications on: the receive characteristic's client configuration is written. */
    @Test
    public void bleOpenTurnsOnTheDeviceNotifications() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The permission is granted before any Bluetooth call, so the test runs the permitted
        // path.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        MelnovoTransportConfig config = new MelnovoTransportConfig();
        // Random UUIDs make the test pass only if the transport uses the configured ids.
        config.bleServiceUuid = UUID.randomUUID();
        config.bleTxCharacteristicUuid = UUID.randomUUID();
        config.bleRxCharacteristicUuid = UUID.randomUUID();
        BluetoothGattService service = new BluetoothGattService(config.bleServiceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(config.bleTxCharacteristicUuid, BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(config.bleRxCharacteristicUuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        // 00002902-0000-1000-8000-00805F9B34FB is the standard Client Characteristic Configuration
        // descriptor UUID.
        BluetoothGattDescriptor cccd = new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805F9B34FB"), BluetoothGattDescriptor.PERMISSION_WRITE);
        rx.addDescriptor(cccd);
        service.addCharacteristic(rx);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        // The interceptor runs when the transport connects: it exposes the service for discovery
        // and reports the link as connected.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).notifyConnection(device.getAddress());
        });
        new MelnovoBleTransport(activity, config).openKnownDevice(device);
        // This passes only if the transport wrote ENABLE_NOTIFICATION_VALUE into the descriptor
        // under the rx characteristic.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, cccd.getValue());
    }
}
