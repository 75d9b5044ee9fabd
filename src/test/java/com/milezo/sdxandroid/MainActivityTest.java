/*
 * Launches MainActivity under Robolectric and checks that it runs inside MelnovoApplication with
 * the app's own resources (name, single-brand flag, colour) and a screen text that opens with the
 * app name.
 */
package com.milezo.sdxandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import com.melnovo.MelnovoApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherStartsOnTheAppsResources() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(activity.getApplication() instanceof MelnovoApplication);
        Resources res = activity.getResources();
        assertEquals("SDx Lamborghini", res.getString(R.string.app_name));
        assertTrue(res.getBoolean(R.bool.sdx_single_brand));
        // getColor gets a null theme, so the value comes straight from the colour resource as a
        // packed ARGB int.
        assertEquals(0xFFFFC400, res.getColor(R.color.kdx_yellow, null));
        assertTrue(activity.screenText().startsWith("SDx Lamborghini\n"));
    }
}
