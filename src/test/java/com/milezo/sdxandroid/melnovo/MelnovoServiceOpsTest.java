package com.milezo.sdxandroid.melnovo;

import static com.milezo.sdxandroid.melnovo.engine.MelnovoEngineBridgeTest.joinMelnovoWifi;
import static com.milezo.sdxandroid.melnovo.engine.MelnovoEngineBridgeTest.waitForButton;
import static com.milezo.sdxandroid.melnovo.engine.MelnovoEngineBridgeTest.waitForWorkerExit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.melnovo.ServiceInfo;
import com.melnovo.standin.MelnovoVciStandIn;
import com.milezo.sdxandroid.MainActivity;
import com.milezo.sdxandroid.ixteto.VciConnectionMode;
import com.milezo.sdxandroid.licensing.LicenseManager;
import com.milezo.sdxandroid.melnovo.engine.MelnovoEngineBridge;
import com.milezo.sdxandroid.policy.AdapterCapabilityPolicy;
import com.milezo.sdxandroid.policy.LicenseGatePolicy;
import com.milezo.sdxandroid.transport.TxRxLog;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MelnovoServiceOpsTest {

    @Test
    public void connectionRunsEngineServicesFromTheAdapter() throws Exception {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        launcher.selectAdapter(AdapterCapabilityPolicy.PROFILE_MELNOVO3, VciConnectionMode.WIFI);
        TxRxLog log = new TxRxLog();
        // Unlicensed, the launcher refuses with the licence policy's reason; not connected, the
        // service operation refuses with the engine's.
        launcher.readFaultCodes();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(launcher.screenText().contains(LicenseGatePolicy.blockedVciProviderReason(
            new LicenseManager(launcher), launcher.getSelectedAdapterProfile())));
        assertRefused("ENGINE_NOT_READY", () -> MelnovoServiceOps.readFaults(launcher, log));

        try (MelnovoVciStandIn adapter = MelnovoVciStandIn.start(new File(MelnovoVciStandIn.DEFAULT_DATA), 0)) {
            System.setProperty("melnovo.vci.address", adapter.address());
            joinMelnovoWifi();
            try {
                launcher.connectAllowedVci(AdapterCapabilityPolicy.PROFILE_MELNOVO3, VciConnectionMode.WIFI);
                waitForButton(launcher, "Engine - fault memory").performClick();
                MelnovoEngineBridge.awaitVerifiedSnapshot(ServiceInfo.SERVICE_DTC, 10000L);
                String faults = MelnovoServiceOps.readFaults(launcher, log);
                assertTrue(faults, faults.contains("P0101") && faults.contains("P0300") && faults.contains("U0100"));
                assertEquals(3, MelnovoServiceOps.faultRecords(log).size());
                assertRefused("Melnovo clear faults requires the native DTC action",
                    () -> MelnovoServiceOps.eraseFaults(launcher, log));

                waitForWorkerExit();
                MelnovoEngineBridge.start(launcher, log, VciConnectionMode.WIFI);
                waitForButton(launcher, "Engine - live data").performClick();
                MelnovoEngineBridge.awaitVerifiedSnapshot(ServiceInfo.SERVICE_LIVE, 10000L);
                String live = MelnovoServiceOps.readLiveData(launcher, log);
                assertTrue(live, live.contains("Engine speed") && live.contains("812") && live.contains("14.1"));
                assertEquals("WDD2050421F000001", MelnovoServiceOps.detectVin(launcher, log));
            } finally {
                launcher.disconnectVci();
                System.clearProperty("melnovo.vci.address");
            }
        }
    }

    private interface Operation {
        String run() throws Exception;
    }

    private static void assertRefused(String reason, Operation operation) throws Exception {
        try {
            operation.run();
            fail("expected refusal: " + reason);
        } catch (IllegalStateException refused) {
            assertTrue(refused.getMessage(), refused.getMessage().startsWith(reason));
        }
    }
}
