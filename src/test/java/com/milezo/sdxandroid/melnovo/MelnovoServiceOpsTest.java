/*
 * Robolectric tests of the service operations (faults, live data, VIN) that run once a TCP link to
 * a local adapter server is up. Each test starts MelnovoVciStandIn on a free port and publishes
 * its address in the melnovo.vci.address system property. It then sets the phone's Wi-Fi
 * connection info, connects, and drives the engine's on-screen menu by clicking buttons in order:
 * the unit first, then a service. The operations read what the chosen service produced, so each
 * waits for that service's verified snapshot before calling them. The property is process-wide, so
 * every path clears it in finally.
 */
package com.milezo.sdxandroid.melnovo;

import static com.milezo.sdxandroid.melnovo.engine.MelnovoEngineBridgeTest.joinMelnovoWifi;
import static com.milezo.sdxandroid.melnovo.engine.MelnovoEngineBridgeTest.waitForButton;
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
import com.milezo.sdxandroid.melnovo.menu.MelnovoMenuRuntimeExporter;
import com.milezo.sdxandroid.policy.AdapterCapabilityPolicy;
import com.milezo.sdxandroid.policy.LicenseGatePolicy;
import com.milezo.sdxandroid.transport.ProviderVciTransport;
import com.milezo.sdxandroid.transport.TxRxLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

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
        // Idling the main looper runs work queued by readFaultCodes, so the refusal is on screen
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The expected text is built from a new LicenseManager on the same activity and the
        // selected adapter profile.
        assertTrue(launcher.screenText().contains(LicenseGatePolicy.blockedVciProviderReason(
            new LicenseManager(launcher), launcher.getSelectedAdapterProfile())));
        assertRefused("ENGINE_NOT_READY", () -> MelnovoServiceOps.readFaults(launcher, log));

        // Port 0 picks a free port. The inner finally runs before try-with-resources closes the
        // adapter, so the engine is disconnected while its socket is still open.
        try (MelnovoVciStandIn adapter = MelnovoVciStandIn.start(new File(MelnovoVciStandIn.DEFAULT_DATA), 0)) {
            System.setProperty("melnovo.vci.address", adapter.address());
            // Sets the Wi-Fi SSID that the WIFI route checks before it will connect.
            joinMelnovoWifi();
            try {
                launcher.connectAllowedVci(AdapterCapabilityPolicy.PROFILE_MELNOVO3, VciConnectionMode.WIFI);
                // The unit entry must be chosen before its service entries appear, so the clicks
                // go unit first and service second.
                waitForButton(launcher, "Engine control unit").performClick();
                waitForButton(launcher, "Engine - fault memory").performClick();
                // readFaults reads the result of the service just chosen, so it first waits up to
                // 10000 ms for the verified DTC snapshot.
                MelnovoEngineBridge.awaitVerifiedSnapshot(ServiceInfo.SERVICE_DTC, 10000L);
                String faults = MelnovoServiceOps.readFaults(launcher, log);
                assertTrue(faults, faults.contains("P0101") && faults.contains("P0300") && faults.contains("U0100"));
                // faultRecords parses the log that readFaults filled: one record per code, three
                // here.
                assertEquals(3, MelnovoServiceOps.faultRecords(log).size());
                // Erasing is refused even while connected, with a message that names the native
                // action it needs.
                assertRefused("Melnovo clear faults requires the native DTC action",
                    () -> MelnovoServiceOps.eraseFaults(launcher, log));

                // After a service the engine offers its root menu again, so the second service is
                // picked by repeating the two clicks.
                waitForButton(launcher, "Engine control unit").performClick();
                waitForButton(launcher, "Engine - live data").performClick();
                MelnovoEngineBridge.awaitVerifiedSnapshot(ServiceInfo.SERVICE_LIVE, 10000L);
                String live = MelnovoServiceOps.readLiveData(launcher, log);
                assertTrue(live, live.contains("Engine speed") && live.contains("812") && live.contains("14.1"));
                assertEquals("WDD2050421F000001", MelnovoServiceOps.detectVin(launcher, log));
            } finally {
                // Runs on success and failure alike, so a failed assertion still leaves no engine
                // connected and no address property set.
                launcher.disconnectVci();
                System.clearProperty("melnovo.vci.address");
            }
        }
    }

    @Test
    public void captureHoldsOneWalkFromTheRootMenuPerService() throws Exception {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Deleting the capture file first keeps records from earlier runs out of the file read
        // below.
        File capture = MelnovoMenuRuntimeExporter.captureFile(launcher);
        capture.delete();
        try (MelnovoVciStandIn adapter = connect(launcher)) {
            choose(launcher, "Engine - fault memory");
            MelnovoEngineBridge.awaitVerifiedSnapshot(ServiceInfo.SERVICE_DTC, 10000L);
            choose(launcher, "Engine - live data");
            MelnovoEngineBridge.awaitVerifiedSnapshot(ServiceInfo.SERVICE_LIVE, 10000L);
            // The root menu returning after the second service marks the end of that walk before
            // disconnecting.
            waitForButton(launcher, "Engine control unit");
        } finally {
            disconnect(launcher);
        }
        // Each line is one JSON record that must carry a captureSessionId. SERVICE_VERIFIED
        // records give the native index path of the service reached. Every other record is a menu
        // screen: the root screen's title has selection [] because nothing was chosen yet, and
        // every later screen was reached by choosing index 0, so its selection is [0].
        List<String> verified = new ArrayList<>();
        for (String line : Files.readAllLines(capture.toPath())) {
            JSONObject record = new JSONObject(line);
            assertTrue(line, record.has("captureSessionId"));
            if (record.getString("eventType").equals("SERVICE_VERIFIED")) {
                verified.add(record.getJSONArray("nativeIndexPath").toString());
            } else {
                assertEquals(line, record.getString("title").equals("Melnovo diagnostics") ? "[]" : "[0]",
                    record.getJSONArray("selectedIndexPath").toString());
            }
        }
        // One verification per service, in order: fault memory at [0,0] and live data at [0,1].
        // Each walk therefore began at the root menu, and none was recorded twice.
        assertEquals(Arrays.asList("[0,0]", "[0,1]"), verified);
    }

    @Test
    public void aServiceOfAnotherKindBringsTheMenuBackWhileFaultsAreAwaited() throws Exception {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        TxRxLog log = new TxRxLog();
        try (MelnovoVciStandIn adapter = connect(launcher)) {
            // What Read faults runs once its licence and adapter gates allow it.
            FutureTask<String> readFaults = new FutureTask<>(() -> {
                // awaitMelnovoService blocks this background thread for up to 20000 ms until a DTC
                // service runs. melnovoTransport is set by connect() before this thread starts, so
                // the thread sees it.
                melnovoTransport.awaitMelnovoService(ServiceInfo.SERVICE_DTC, 20000L);
                return MelnovoServiceOps.readFaults(launcher, log);
            });
            // Runs on its own thread so the test thread stays free to click through the menus
            // while the read waits.
            new Thread(readFaults).start();
            // Live data is chosen first. A service of another kind must not end the DTC wait, and
            // the root menu must come back so fault memory can still be chosen.
            choose(launcher, "Engine - live data");
            choose(launcher, "Engine - fault memory");
            // The timeout makes a wait that never ends fail the test instead of hanging. An
            // exception thrown inside the task surfaces here as ExecutionException.
            String faults = readFaults.get(20, TimeUnit.SECONDS);
            assertTrue(faults, faults.contains("P0101") && faults.contains("U0100"));
        } finally {
            disconnect(launcher);
        }
    }

    /**
     * Written by connect() and read by the thread that reads faults. Thread.start happens-after
     * the write, so the reader sees it.
     */
    private ProviderVciTransport melnovoTransport;

    /** The Melnovo connection that Connect opens behind the licence gate, over the adapter stand-in. */
    private MelnovoVciStandIn connect(MainActivity launcher) throws Exception {
        MelnovoVciStandIn adapter = MelnovoVciStandIn.start(new File(MelnovoVciStandIn.DEFAULT_DATA), 0);
        System.setProperty("melnovo.vci.address", adapter.address());
        joinMelnovoWifi();
        launcher.selectAdapter(AdapterCapabilityPolicy.PROFILE_MELNOVO3, VciConnectionMode.WIFI);
        // The test builds this transport itself and passes it to connectMelnovoEngine, so the race
        // test can wait on the same object.
        melnovoTransport = new ProviderVciTransport(launcher, new TxRxLog(),
            AdapterCapabilityPolicy.PROFILE_MELNOVO3, VciConnectionMode.WIFI, "", "", "", "");
        launcher.connectMelnovoEngine(melnovoTransport);
        return adapter;
    }

    /**
     * Counterpart of connect(): stops the engine, then clears the process-wide address property so
     * later tests start clean.
     */
    private static void disconnect(MainActivity launcher) {
        launcher.disconnectMelnovoEngine();
        System.clearProperty("melnovo.vci.address");
    }

    /**
     * One menu walk: the root unit entry, then the named service. waitForButton idles the main
     * looper between polls.
     */
    private static void choose(MainActivity launcher, String service) throws InterruptedException {
        waitForButton(launcher, "Engine control unit").performClick();
        waitForButton(launcher, service).performClick();
    }

    private interface Operation {
        String run() throws Exception;
    }

    /**
     * Passes only when the operation throws IllegalStateException with a message starting with
     * reason. Any other exception escapes and fails the test. A normal return reaches fail, whose
     * AssertionError this catch does not take.
     */
    private static void assertRefused(String reason, Operation operation) throws Exception {
        try {
            operation.run();
            fail("expected refusal: " + reason);
        } catch (IllegalStateException refused) {
            assertTrue(refused.getMessage(), refused.getMessage().startsWith(reason));
        }
    }
}
