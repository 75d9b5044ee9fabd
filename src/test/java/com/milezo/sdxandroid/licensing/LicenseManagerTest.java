/*
 * Robolectric tests of the licence flow as the launcher screen shows it. A MainActivity is built
 * and its LicenseManager supplies the HWID. A License.file is fed in through the document picker:
 * its bytes are registered on the shadow content resolver and the picker's pending result is
 * answered. LicenseGatePolicy is then asked about connect, the assistant and adapter access, and
 * all must refuse with one shared reason. A second test checks that two managers over the same
 * Context agree on the HWID and on the brand lock read from resources.
 */
package com.milezo.sdxandroid.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.milezo.sdxandroid.MainActivity;
import com.milezo.sdxandroid.R;
import com.milezo.sdxandroid.policy.LicenseGatePolicy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class LicenseManagerTest {

    /** Launcher shows HWID and unlicensed status; a made-up License.file is refused; gates block. */
    @Test
    public void launcherRefusesUnverifiableLicenseFileAndGatesBlock() {
        // setup() drives the activity through create, start and resume, so the HWID and status
        // lines are on screen before screenText is read.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LicenseManager license = activity.getLicenseManager();
        String hwid = license.getHwid();
        assertFalse(hwid.isEmpty());
        assertTrue(activity.screenText().contains("HWID: " + hwid));
        assertTrue(activity.screenText().contains("Status: Unlicensed"));

        findButton(activity.getContentLayout(), "Import License.file").performClick();
        // The click must start an activity for a result; that pending Intent is kept so
        // receiveResult can answer it below.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        Uri picked = Uri.parse("content://picker/License.file");
        // The bytes must be registered under the Uri before receiveResult, because the assertions
        // right after that call already see the parsed outcome.
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(
            ("HWID=" + hwid + "\nTIER=PRO\nSIGNATURE=00ff00ff\n").getBytes(StandardCharsets.UTF_8)));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));

        // The file carries the right HWID and a TIER line, yet with a signature that cannot be
        // verified the manager stays inactive and reports no tier.
        assertFalse(license.isActive());
        assertEquals(null, license.getTier());
        assertTrue(activity.screenText().contains("signature cannot be verified"));
        assertFalse(LicenseGatePolicy.allowsConnect(license, "lamborghini", "huracan"));
        assertFalse(LicenseGatePolicy.allowsAiAssistant(license));
        String reason = LicenseGatePolicy.blockedReason(license, "lamborghini", "huracan");
        // The reason starts with the status and the refusal detail and ends with the HWID export
        // hint; the adapter gate must return exactly the same text.
        assertTrue(reason, reason.startsWith("License inactive: Unlicensed (License.file refused: signature"));
        assertTrue(reason.endsWith("Export HWID in Config and import License.file."));
        assertFalse(LicenseGatePolicy.allowsVci(license, "melnovo", "SN1"));
        assertEquals(reason, LicenseGatePolicy.blockedVciReason(license, "melnovo", "SN1"));
    }

    /** The HWID a License.file is bound to must not change between starts; the brand lock comes from resources. */
    @Test
    public void hwidIsStableAndBrandLockComesFromResources() {
        Context context = RuntimeEnvironment.getApplication();
        LicenseManager first = new LicenseManager(context);
        LicenseManager second = new LicenseManager(context);
        assertEquals(first.getHwid(), second.getHwid());
        // The expected lock is read from the resources rather than fixed, so the test holds
        // whichever value they give: a trimmed brand id when single-brand, empty otherwise.
        boolean single = context.getResources().getBoolean(R.bool.sdx_single_brand);
        assertEquals(single, first.isSingleBrandApp());
        assertEquals(single ? context.getString(R.string.sdx_brand_id).trim() : "", first.lockedBrandId());
    }

    /**
     * Depth-first search of the view tree for the first Button whose text equals the label
     * exactly. contentEquals compares the CharSequence without converting it. Returns null when
     * nothing matches, so a caller's performClick then throws.
     */
    private static Button findButton(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) return (Button) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                Button found = findButton(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
