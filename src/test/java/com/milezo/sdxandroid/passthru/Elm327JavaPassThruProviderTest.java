/*
 * Robolectric tests of two pass-through providers. One checks that a provider and the API the
 * factory builds from the device it lists share one verification state. The other checks that a
 * provider reports readiness for the connection method it was created with.
 */
package com.milezo.sdxandroid.passthru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.milezo.sdxandroid.host.AndroidHost;
import com.milezo.sdxandroid.ixteto.VciConnectionMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Elm327JavaPassThruProviderTest {

    /** The provider name the ELM provider hands out is the one its verification is stored under. */
    @Test
    public void verifiedSessionOpensTheProviderItHandsOut() {
        Application app = RuntimeEnvironment.getApplication();
        Elm327JavaPassThruProvider elm = new Elm327JavaPassThruProvider(app, null, VciConnectionMode.WIFI);
        // The factory is given the provider name and method carried by the first discovered
        // device.
        VciDevice device = elm.discoverDevices(null).value.get(0);
        AndroidPassThruApi api = PassThruProviderFactory.create(app, device.provider, device.method);
        // initialize fails until the provider marks its session verified, succeeds after, and
        // fails again after clearSession. The API therefore reads the state the provider stores
        // under that name.
        assertFalse(api.initialize(app).ok);
        elm.markSessionVerified();
        assertTrue(api.initialize(app).ok);
        elm.clearSession();
        assertFalse(api.initialize(app).ok);
    }

    /** The Maxi Diag provider tells its readiness for the connection method it was created with. */
    @Test
    public void maxiDiagProviderKeepsTheSelectedMethod() {
        Application app = RuntimeEnvironment.getApplication();
        AndroidHost.playSupportedDevice(app);
        PassThruResult<Void> usb = PassThruProviderFactory.create(app, "Maxi Diag", ConnectionMethod.USB).initialize(app);
        // Readiness reports USB, the method passed to the factory, with error code PT_014.
        assertEquals("USB", usb.readiness.connectionMethod);
        assertEquals(PassThruErrorCode.PT_014, usb.readiness.errorCode);
    }
}
