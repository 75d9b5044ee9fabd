package com.milezo.sdxandroid.ixteto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import com.milezo.sdxandroid.data.ElmObd2Reference;
import com.milezo.sdxandroid.transport.TxRxLog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Elm327TransportTest {

    /** The ELM327 path Connect takes, on the loopback stand-in: setup, PIDs, VIN, stored DTCs. */
    @Test
    public void wifiElmReadsSupportedPidsVinAndStoredDtcs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (Elm327LoopbackStub stub = Elm327LoopbackStub.start(0, Paths.get("stubs/elm327/vehicle.txt"))) {
            new ElmWifiSettings(app).setEndpoint("127.0.0.1", stub.port());
            TxRxLog log = new TxRxLog();
            Elm327Transport elm = new Elm327Transport(app, log, VciConnectionMode.WIFI);
            elm.openSafeChannel("TABLET", "ISO15765", 500000);

            byte[] pids = elm.sendAndReceive(new byte[]{0x01, 0x00}, 2000);
            // 05, 0C, 0D, 11, 1C and the 21-40 range bit.
            assertArrayEquals(new byte[]{0x41, 0x00, 0x08, 0x18, (byte) 0x80, 0x11}, pids);
            byte[] vin = elm.sendAndReceive(new byte[]{0x09, 0x02}, 2000);
            assertEquals("WDD2050461F000001",
                    new String(Arrays.copyOfRange(vin, 3, vin.length), StandardCharsets.US_ASCII));
            byte[] dtc = elm.sendAndReceive(new byte[]{0x03}, 2000);
            assertEquals(Arrays.asList("P0133", "P0420", "U0100"),
                    new ElmObd2Reference(app.getAssets()).decodeMode03Codes(dtc));
            assertTrue(log.dump(), log.dump().contains("[TX] 0902"));
            elm.close();
        }
    }
}
