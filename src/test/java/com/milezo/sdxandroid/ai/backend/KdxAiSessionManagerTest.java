/*
 * Exercises the AI backend's failure path and its network check under Robolectric. The first test
 * starts a local service on the configured endpoint's port and calls the private session request
 * directly. It then feeds the rejection message into KdxAiOfflineFallback to see what the user is
 * shown with and without a saved summary. The second test shapes the active network through
 * Robolectric shadows and asks InternetHttpHelper whether the internet is reachable.
 */
package com.milezo.sdxandroid.ai.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.milezo.sdxandroid.licensing.LicenseManager;
import com.milezo.sdxandroid.net.InternetHttpHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class KdxAiSessionManagerTest {

    @Test
    public void refusedSessionReachesTheUserThroughOfflineFallback() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        KdxAiConfig config = KdxAiConfig.load(context);
        LicenseManager license = new LicenseManager(context);
        // initialize runs first, with the same context and licence that the request then uses.
        KdxAiSessionManager.initialize(context, license);
        // Taking the endpoint's own port makes the request reach this local service; stop in
        // finally frees it even when fail throws.
        KdxAiServiceStub service = KdxAiServiceStub.start(new URL(config.getEndpoint()).getPort());
        try {
            // Behind the licence gate: the session request that getBearerToken makes once allowed.
            Method request = KdxAiSessionManager.class.getDeclaredMethod(
                    "requestSession", KdxAiConfig.class, LicenseManager.class, String.class);
            request.setAccessible(true);
            // requestSession is static, so invoke takes a null receiver; its exception arrives
            // wrapped in InvocationTargetException, whose cause carries the message checked below.
            // The AssertionError from fail is not caught here.
            request.invoke(null, config, license, license.getServiceAuthenticationLicenseText());
            fail("the Service AI stand-in issued a session");
        } catch (InvocationTargetException refused) {
            String error = refused.getCause().getMessage();
            assertEquals("Service AI license authorization was rejected: no signed licence was sent", error);
            KdxAiOfflineFallback fallback = new KdxAiOfflineFallback(context);
            fallback.saveError(error);
            // With only an error saved and no config, the user gets the generic offline text, not
            // the raw rejection.
            assertEquals("AI is temporarily unavailable. Check network connection and try again.",
                    fallback.userMessage(null));
            fallback.saveSummary("Findings: P0300 stored");
            // Once a summary is saved, the message ends with it after a blank line, so the user
            // still sees the last findings.
            assertTrue(fallback.userMessage(config).endsWith("Showing your last summary:\n\nFindings: P0300 stored"));
            assertEquals("AI: Offline", KdxAiOfflineFallback.shortToast(KdxAiStatus.OFFLINE));
        } finally {
            service.stop();
        }
    }

    /** Home Wi-Fi that hands out 192.168.0.104 is the service's internet route, not the adapter's network. */
    @Test
    public void homeWifiCarriesTheServiceRequests() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        Network wifi = connectivity.getActiveNetwork();
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // Capabilities and link properties are attached to the network that getActiveNetwork
        // returned, before InternetHttpHelper.init is called.
        shadowOf(connectivity).setNetworkCapabilities(wifi, caps);
        LinkProperties link = new LinkProperties();
        link.addLinkAddress(new LinkAddress("192.168.0.104/24"));
        shadowOf(connectivity).setLinkProperties(wifi, link);
        InternetHttpHelper.init(context);
        assertTrue(InternetHttpHelper.isInternetAvailable());
    }
}
