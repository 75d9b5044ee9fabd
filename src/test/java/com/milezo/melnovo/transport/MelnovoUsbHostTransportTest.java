package com.milezo.melnovo.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.milezo.sdxandroid.ixteto.VciUsbHelper;

import java.util.List;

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
        final int[] answers = {0};
        VciUsbHelper.registerPermissionReceiver(activity, () -> answers[0]++);
        UsbManager usb = activity.getSystemService(UsbManager.class);
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x20A2, 0x0001, 0, 0, 0,
                "Melnovo", "VCI", "1.0", new UsbConfiguration[0], "SN1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override public String getSerial(String packageName) { return "SN1"; }
                });
        shadowOf(usb).addOrUpdateUsbDevice(device, false);
        try {
            new MelnovoUsbHostTransport(activity).open();
            fail("open without permission");
        } catch (TransportException expected) {
            assertEquals("USB permission required for Melnovo device", expected.getMessage());
        }
        List<PendingIntent> created = ReflectionHelpers.getStaticField(ShadowPendingIntent.class, "createdIntents");
        PendingIntent request = created.get(created.size() - 1);
        assertTrue(shadowOf(request).isBroadcast());
        request.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, answers[0]);
        // VciUsbHelper's own request is mutable, which targetSdk 34 allows only for an explicit intent.
        assertFalse(VciUsbHelper.ensurePermission(activity));
        PendingIntent own = created.get(created.size() - 1);
        assertEquals(activity.getPackageName(), shadowOf(own).getSavedIntent().getPackage());
    }
}
