/*
 * Robolectric tests exercise MainActivity's adapter flows against an Elm327LoopbackStub started
 * per test with the vehicle script, with ElmWifiSettings pointed at it. settle() drains the I/O
 * executor and then the main looper before reading the screen, because Detect's results come from
 * that work. The tests cover detection for two adapters, the licence gate on Connect, a read of
 * PIDs, VIN and DTCs through connectAllowedVci, and the permission and radio messages.
 */
package com.milezo.sdxandroid;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.milezo.sdxandroid.host.AndroidHost;
import com.milezo.sdxandroid.ixteto.Elm327LoopbackStub;
import com.milezo.sdxandroid.ixteto.ElmWifiSettings;
import com.milezo.sdxandroid.ixteto.VciConnectionMode;
import com.milezo.sdxandroid.policy.LicenseGatePolicy;

import java.nio.file.Paths;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityAdapterTest {
    private Elm327LoopbackStub elm;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 asks for a free port, which elm.port() reads back.
        elm = Elm327LoopbackStub.start(0, Paths.get("stubs/elm327/vehicle.txt"));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AndroidHost.playSupportedDevice(activity);
        // A set endpoint makes Wi-Fi detection try only this host and port instead of the usual
        // fixed ones.
        new ElmWifiSettings(activity).setEndpoint("127.0.0.1", elm.port());
    }

    @After
    public void tearDown() throws Exception {
        // The stub is closed after every test, so each setUp starts a fresh one on a new port.
        elm.close();
    }

    /** Detect, ELM over Wi-Fi: the probe finds the stand-in; summaries and each PassThru line show. */
    @Test
    public void detectFindsTheWifiElmAndTellsPassThruReadiness() throws Exception {
        // Without the permission and with Wi-Fi off, Detect stops at the messages checked in
        // missingPermissionOrRadioIsTold.
        allowWifi();
        activity.selectAdapter("VCI ELM", VciConnectionMode.WIFI);
        activity.detectVci();
        String screen = settle();
        assertTrue(screen, screen.contains("Probe: WiFi/TCP 127.0.0.1:" + elm.port() + " / ELM_TEXT_CANDIDATE / ATZ ELM327 v1.5"));
        assertTrue(screen, screen.contains("WiFi: Connected"));
        // The ELM line is matched only up to the dash, which leaves its detail free; the other
        // adapters only need their PassThru line present.
        assertTrue(screen, screen.contains("PassThru VCI ELM: PassThru initialized | diagnostics bridge not ready - "));
        assertTrue(screen, screen.contains("PassThru Melnovo 3: "));
        assertTrue(screen, screen.contains("PassThru Maxi Diag: "));
    }

    /** The Maxi Diag driver stand-in loads and the adapter identity is read on Detect. */
    @Test
    public void detectReadsTheMaxiDiagIdentity() throws Exception {
        activity.selectAdapter("Maxi Diag", VciConnectionMode.USB);
        activity.detectVci();
        String screen = settle();
        assertTrue(screen, screen.contains("Maxi Diag: serial AP200-STANDIN-0001"));
        assertTrue(screen, screen.contains("Maxi Diag: firmware/version 1.0.0-standin"));
        assertTrue(screen, screen.contains("PassThru Maxi Diag: PassThru initialized | diagnostics bridge not ready - VCI route detected."));
    }

    /** Unlicensed, Connect is refused with LicenseGatePolicy's reason. */
    @Test
    public void connectUnlicensedIsRefusedWithThePolicyReason() {
        allowWifi();
        activity.selectAdapter("VCI ELM", VciConnectionMode.WIFI);
        activity.connectVci();
        // The expected text is computed from LicenseGatePolicy for the current selection rather
        // than hard-coded, so it follows the policy's wording.
        String reason = LicenseGatePolicy.blockedReason(activity.getLicenseManager(),
                activity.getSelectedBrandId(), activity.getSelectedModel());
        assertTrue(reason, activity.screenText().contains("Connect refused: " + reason));
    }

    /** Behind the licence gate: the ELM is opened and the PIDs, VIN and stored DTCs read. */
    @Test
    public void allowedConnectReadsPidsVinAndStoredDtcs() throws Exception {
        // connectAllowedVci returns the lines read from the stub, so no settle() is needed before
        // checking them.
        List<String> lines = activity.connectAllowedVci("VCI ELM", VciConnectionMode.WIFI);
        String read = String.join("\n", lines);
        assertTrue(read, read.contains("Supported PIDs 01-20: 05 0C 0D 11 1C 20"));
        assertTrue(read, read.contains("VIN: WDD2050461F000001"));
        assertTrue(read, read.contains("Stored DTCs: P0133"));
        assertTrue(read, read.contains("P0420"));
        assertTrue(read, read.contains("U0100"));
        // The TX log line for the VIN request shows only after the page is rebuilt.
        activity.refreshCurrentPage();
        assertTrue(activity.screenText().contains("[TX] 0902"));
    }

    /** A missing permission, then a radio that is off, is told to the user. */
    @Test
    public void missingPermissionOrRadioIsTold() {
        activity.selectAdapter("VCI ELM", VciConnectionMode.WIFI);
        // The first Detect runs without the permission and the second with permission but Wi-Fi
        // off, so each message comes from a different check.
        activity.detectVci();
        assertTrue(activity.screenText().contains("Nearby WiFi Devices permission is required"));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES);
        activity.getSystemService(WifiManager.class).setWifiEnabled(false);
        activity.detectVci();
        assertTrue(activity.screenText().contains("VCI ELM / WiFi: turn Wi-Fi on to reach the adapter"));
    }

    private void allowWifi() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES);
        activity.getSystemService(WifiManager.class).setWifiEnabled(true);
    }

    private String settle() throws Exception {
        // On a single-threaded executor, waiting on this empty task returns only after the work
        // queued before it; idling the main looper then runs anything that work posted.
        activity.getIoExecutor().submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity.screenText();
    }
}
