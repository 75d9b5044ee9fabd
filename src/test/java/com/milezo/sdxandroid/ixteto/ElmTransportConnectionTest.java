/*
 * Tests the transport layer to an OBD adapter under Robolectric. decodeElmPayload is fed raw reply
 * text in the formats the adapter sends. The BLE tests set up a scanned adapter with chosen GATT
 * services and play its side of every GATT link through GattPeer. GattPeer delays each write
 * completion on its own thread and answers commands with the banner split in two. The session and
 * the probe must wait for each operation and rebuild whole replies.
 */
package com.milezo.sdxandroid.ixteto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.ScanResult;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ElmTransportConnectionTest {
    /**
     * The standard Client Characteristic Configuration descriptor; writing it turns notifications
     * or indications on.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    /**
     * The reply to a reset: version text, two carriage returns and the > prompt that marks the
     * reply's end.
     */
    private static final String BANNER = "ELM327 v1.5\r\r>";

    /** Replies under the code's own setup (AT S0, AT H1) decode to the ECU's bytes, as do plain ones. */
    @Test
    public void decodesReplyLinesWithHeadersOnAndSpacesOff() {
        byte[] rpm = {0x41, 0x0C, 0x1A, (byte) 0xF8};
        // Headers on, spaces off: the decoder drops the 7E8 header and the 04 length byte and cuts
        // the trailing zero padding, leaving 41 0C 1A F8.
        assertArrayEquals(rpm, decode("7E804410C1AF8000000\r\r>", "010C"));
        assertArrayEquals(rpm, decode("7E8 04 41 0C 1A F8 00 00 00\r\r>", "010C"));
        assertArrayEquals(rpm, decode("41 0C 1A F8\r\r>", "010C"));
        // The SEARCHING line is skipped; the first frame 10 08 announces 8 bytes and carries six,
        // the 21 frame adds C1 00, and the padding past the eighth byte is dropped.
        assertArrayEquals(new byte[]{0x43, 0x03, 0x01, 0x33, 0x04, 0x20, (byte) 0xC1, 0x00},
                decode("SEARCHING...\r7E81008430301330420\r7E821C1000000000000\r\r>", "03"));
    }

    /**
     * BLE: replies come on the vendor service's indicating characteristic, not on the readable
     * device name or version before it; the session opens once its indications are turned on, and
     * a reply split over notifications comes back whole, up to the prompt.
     */
    @Test
    public void bleSessionTurnsOnTheReplyChannelAndReadsWholeReplies() throws Exception {
        // The session must pick FFF1 by its indicate property, passing over the readable 2A00 and
        // FFF3 ahead of it.
        BluetoothGattCharacteristic reply = characteristic("FFF1", BluetoothGattCharacteristic.PROPERTY_INDICATE);
        adapter(service("1800", characteristic("2A00", BluetoothGattCharacteristic.PROPERTY_READ)),
                service("FFF0", characteristic("FFF3", BluetoothGattCharacteristic.PROPERTY_READ), reply,
                        characteristic("FFF2", BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)));
        ElmTransportConnection.Session session = ElmTransportConnection.open(RuntimeEnvironment.getApplication(), VciConnectionMode.BLE, null);
        try {
            // The descriptor holds the indication value, not the notification one, so the channel
            // was enabled the way that characteristic supports.
            assertArrayEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, reply.getDescriptor(CCCD).getValue());
            // GattPeer sends the banner in two pieces 100 ms apart; send must join them and return
            // only once the prompt arrives, within the given timeout.
            assertEquals(BANNER, new String(session.send("ATZ", 2000), StandardCharsets.US_ASCII));
        } finally {
            session.close();
        }
    }

    /** The BLE probe talks once notifications are on, and reads a read-only reply once its acknowledged write is done. */
    @Test
    public void bleProbeWaitsForEachGattOperation() {
        adapter(service("FFE0", characteristic("FFE1", BluetoothGattCharacteristic.PROPERTY_NOTIFY),
                characteristic("FFE2", BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)));
        // Notifications are on here, so the banner arrives through FFE1, and its carriage returns
        // collapse into one space in the summary.
        assertEquals("ELM327 v1.5 >", ElmTransportProbe.probe(RuntimeEnvironment.getApplication(), VciConnectionMode.BLE, null).summary);
        BluetoothGattCharacteristic readOnly = characteristic("FFF1", BluetoothGattCharacteristic.PROPERTY_READ);
        readOnly.setValue(BANNER);
        // No characteristic notifies here; the reply is read from FFF1 after the acknowledged
        // write to FFF2 completes, since a read finishing while GattPeer is busy is dropped.
        adapter(service("FFF0", readOnly, characteristic("FFF2", BluetoothGattCharacteristic.PROPERTY_WRITE)));
        assertEquals("ELM327 v1.5 >", ElmTransportProbe.probe(RuntimeEnvironment.getApplication(), VciConnectionMode.BLE, null).summary);
    }

    private static byte[] decode(String reply, String command) {
        return ElmTransportConnection.decodeElmPayload(reply.getBytes(StandardCharsets.US_ASCII), command);
    }

    /** An adapter advertising as OBDII with these services; each of its GATT links is played by a GattPeer. */
    private static void adapter(BluetoothGattService... services) {
        Application app = RuntimeEnvironment.getApplication();
        // Scanning and connecting need both runtime permissions on current Android, and the
        // adapter must report enabled.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter bluetooth = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(bluetooth).setEnabled(true);
        BluetoothDevice device = bluetooth.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("OBDII");
        // Each new GATT connection gets these services and has the app's callback wrapped by a
        // GattPeer before it is reported connected, so discovery and every later callback pass
        // through the peer.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            for (BluetoothGattService service : services) shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).setGattCallback(new GattPeer(gatt, shadowOf(gatt).getGattCallback()));
            shadowOf(gatt).notifyConnection(device.getAddress());
        });
        // The scan result is how the code under test finds the device.
        shadowOf(bluetooth.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0L));
    }

    private static BluetoothGattService service(String id, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid(id), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic c : characteristics) service.addCharacteristic(c);
        return service;
    }

    private static BluetoothGattCharacteristic characteristic(String id, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(id), properties, 0);
        // Every characteristic gets a configuration descriptor, so the code can write one
        // whichever characteristic it picks.
        c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        return c;
    }

    private static UUID uuid(String id) {
        // Expands a 16-bit id into the Bluetooth base UUID, for example FFF1 to
        // 0000FFF1-0000-1000-8000-00805F9B34FB.
        return UUID.fromString("0000" + id + "-0000-1000-8000-00805F9B34FB");
    }

    /**
     * The adapter's side of a GATT link, as Android delivers it: a descriptor or characteristic
     * write completes a moment later, and a write or read issued before then is refused. Once
     * notifications are on, each command is answered with the banner in two notifications.
     */
    private static final class GattPeer extends BluetoothGattCallback {
        private final BluetoothGatt gatt;
        private final BluetoothGattCallback app;
        /**
         * Both flags are written on the delay thread and read on the caller's thread, hence
         * volatile.
         */
        private volatile boolean busy;
        private volatile boolean notifying;

        GattPeer(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            // notifying is set before the app hears the descriptor write finished, so a command
            // sent from that callback is already answered.
            later(() -> {
                notifying = true;
                app.onDescriptorWrite(g, descriptor, status);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            // The app learns the write finished before the reply arrives, and nothing is replied
            // until a descriptor write has turned notifications on.
            later(() -> {
                app.onCharacteristicWrite(g, characteristic, status);
                if (!notifying) return;
                app.onCharacteristicChanged(g, characteristic, BANNER.substring(0, 6).getBytes(StandardCharsets.US_ASCII));
                pause();
                app.onCharacteristicChanged(g, characteristic, BANNER.substring(6).getBytes(StandardCharsets.US_ASCII));
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            // A read that completes while a write is still pending is dropped, so the app only
            // gets its value by reading after the write finishes.
            if (!busy) app.onCharacteristicRead(g, characteristic, value, status);
        }

        private void later(Runnable done) {
            busy = true;
            // Until the delay ends, writeCharacteristic reports ERROR_GATT_WRITE_REQUEST_BUSY, the
            // result Android gives when a write is issued too soon.
            shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
            new Thread(() -> {
                pause();
                // The success result and the busy flag are restored before done runs, so a write
                // the app issues from inside that callback is accepted.
                shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
                busy = false;
                done.run();
            }).start();
        }

        private static void pause() {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching InterruptedException clears.
                Thread.currentThread().interrupt();
            }
        }
    }
}
