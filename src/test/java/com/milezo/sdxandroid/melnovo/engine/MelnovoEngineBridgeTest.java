/*
 * Robolectric tests of the engine bridge's menu handling, plus helpers that other tests import
 * statically. The menu test opens the transport link to a local adapter server and starts the
 * engine worker. It then clicks through unit and service, waits for the verified snapshot, presses
 * Cancel on the root menu that returns, and waits for the worker to end. Menus appear
 * asynchronously, so the helpers poll: they idle the main looper, look again, and sleep. Each
 * helper gives up after 500 polls of 20 ms, about 10 s.
 */
package com.milezo.sdxandroid.melnovo.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.melnovo.ServiceInfo;
import com.melnovo.standin.MelnovoVciStandIn;
import com.milezo.sdxandroid.MainActivity;
import com.milezo.sdxandroid.ixteto.VciConnectionMode;
import com.milezo.sdxandroid.melnovo.MelnovoTransportBridge;
import com.milezo.sdxandroid.transport.TxRxLog;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class MelnovoEngineBridgeTest {

    @Test
    public void menuShowsOnLauncherChoiceReachesServiceAndCancelReturns() throws Exception {
        try (MelnovoVciStandIn adapter = MelnovoVciStandIn.start(new File(MelnovoVciStandIn.DEFAULT_DATA), 0)) {
            System.setProperty("melnovo.vci.address", adapter.address());
            joinMelnovoWifi();
            MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Closed in the finally below, which runs before try-with-resources closes the adapter
            // server.
            MelnovoTransportBridge.Handle link = MelnovoTransportBridge.open(launcher, new TxRxLog(),
                "Melnovo 3", VciConnectionMode.WIFI, "", "", "", "");
            try {
                MelnovoEngineBridge.start(launcher, null, VciConnectionMode.WIFI);
                waitForButton(launcher, "Engine control unit").performClick();
                Button item = waitForButton(launcher, "Engine - fault memory");
                // Both service entries are shown together on the unit's screen.
                assertTrue(launcher.screenText().contains("Engine - live data"));
                item.performClick();
                VerifiedServiceSnapshot service =
                    MelnovoEngineBridge.awaitVerifiedSnapshot(ServiceInfo.SERVICE_DTC, 10000L);
                assertEquals("Engine control unit fault memory", service.name);

                // After a service the running engine offers its root menu again.
                waitForButton(launcher, "Engine control unit");
                // The worker is still running at the root menu; only Cancel ends it.
                assertTrue(MelnovoEngineBridge.snapshot().workerRunning);
                waitForButton(launcher, "Cancel").performClick();
                waitForWorkerExit();
                // Idles once more after the worker ends, so removing the menu from the screen is
                // applied before the text check.
                shadowOf(Looper.getMainLooper()).idle();
                assertFalse(launcher.screenText().contains("Engine control unit"));
                assertEquals(MelnovoEngineBridge.MENU_SELECTION_CANCELED, MelnovoEngineBridge.snapshot().detail);
            } finally {
                link.close();
                System.clearProperty("melnovo.vci.address");
            }
        }
    }

    @Test
    public void headlessChoiceNeedsOneMatchingLabel() {
        String[] labels = {"Engine", "Engine ABS", "Transmission"};
        assertEquals(0, MelnovoEngineBridge.resolveMenuSelectionIndex(3, false, labels, new String[]{"engine"}));
        assertEquals(-1, MelnovoEngineBridge.resolveMenuSelectionIndex(3, false, labels, new String[]{"eng"}));
        assertEquals(2, MelnovoEngineBridge.resolveMenuSelectionIndex(3, false, labels, new String[]{"trans"}));
        assertEquals(-1, MelnovoEngineBridge.resolveMenuSelectionIndex(3, false, labels, new String[0]));
        assertEquals(0, MelnovoEngineBridge.resolveMenuSelectionIndex(3, true, labels, new String[0]));
    }

    /** The phone's Wi-Fi is joined to the adapter's network (what MelnovoWifiRouteTransport checks). */
    public static void joinMelnovoWifi() {
        // Sets the connection info on Robolectric's WifiManager shadow; only the SSID is set.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("DIRECT-MELNOVO-STANDIN");
        WifiManager wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
        shadowOf(wifi).setConnectionInfo(info);
    }

    /**
     * Up to 500 rounds of idling the main looper and searching the content layout, with 20 ms
     * sleeps between rounds. On failure it reports the current screen text.
     */
    public static Button waitForButton(MainActivity launcher, String label) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Button found = findButton(launcher.getContentLayout(), label);
            if (found != null) return found;
            Thread.sleep(20L);
        }
        throw new AssertionError("No button " + label + " on " + launcher.screenText());
    }

    /**
     * Stops polling as soon as the worker is no longer running. The final assert fails if it is
     * still running after 500 rounds.
     */
    public static void waitForWorkerExit() throws InterruptedException {
        for (int i = 0; i < 500 && MelnovoEngineBridge.snapshot().workerRunning; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20L);
        }
        assertFalse(MelnovoEngineBridge.snapshot().workerRunning);
    }

    /**
     * Same exact-text, depth-first search as in the licence test; returns null when nothing
     * matches.
     */
    private static Button findButton(View view, String label) {
        if (view instanceof Button && label.contentEquals(((Button) view).getText())) return (Button) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                Button found = findButton(group.getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }
}
