/*
 * Drives the launcher activity through its vehicle selection. It checks the preselected default
 * vehicle, then selection by a VIN the vehicle reports, then rejection of short or invalid VINs.
 * Last, it selects brand, model and ECU by hand; their ids feed the coding, SCN, export and
 * source-index catalogs.
 */
package com.milezo.sdxandroid.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.milezo.sdxandroid.MainActivity;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The vehicle job from the launcher: shipped assets -> brand/model/ECU, VIN -> model, catalog rows. */
@RunWith(RobolectricTestRunner.class)
public class VehicleDataJobTest {

    @Test
    public void launcherSelectsVehicleFromAssetsAndVin() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The app's own brand comes preselected with its first model, first ECU and that ECU's definition.
        assertEquals("lamborghini", activity.getSelectedBrandId());
        assertNotNull(activity.getSelectedEcu());
        SdxAssetRepository.EcuDef def = activity.getSelectedDef();
        assertTrue(def.auditedSource);
        assertTrue(def.faultcodes.get(0).name.startsWith("P0300"));
        String screen = activity.screenText();
        // The screen text is passed as the assertion message, so a failed check prints all of it.
        assertTrue(screen, screen.contains("Website: https://www.vendor.example/kdx"));
        assertTrue(screen, screen.contains("Selected: Lamborghini / Huracán LP 610-4 (2014-2019) / Engine control"));

        // A VIN from the vehicle picks brand and model through the Mercedes and Porsche indexes.
        activity.onVinDetected(" wdd 205004-1F123456 ");
        assertEquals("mercedes", activity.getSelectedBrandId());
        assertEquals("mb-205-004", activity.getSelectedModel().id);
        assertTrue(activity.screenText().contains("VIN WDD2050041F123456 -> Mercedes-Benz C-Class W205 / C 220 d"));
        // A VIN already in clean form is matched through the other index and switches the brand
        // again.
        activity.onVinDetected("WP1ZZZ9YZLDA12345");
        assertEquals("porsche", activity.getSelectedBrandId());
        assertEquals("porsche_cayenne_9y0", activity.getSelectedModel().id);

        // A short or malformed VIN is told to the user and changes nothing.
        activity.onVinDetected("WP0ZZZ99Z");
        assertTrue(activity.screenText().contains("has 9 characters; a VIN has 17."));
        activity.onVinDetected("WP0ZZZ99ZLS1O3456");
        assertTrue(activity.screenText().contains("is not valid: a VIN never contains I, O or Q."));
        // Both rejected VINs leave the earlier selection in place.
        assertEquals("porsche_cayenne_9y0", activity.getSelectedModel().id);

        // The catalogs the AI contexts read return rows for the selected Mercedes vehicle once licensed.
        activity.selectBrand("mercedes");
        // selectModel takes the model's display name, not its id.
        activity.selectModel("C-Class W205 / C 220 d");
        activity.selectEcu("SCRCM");
        SdxAssetRepository.Model model = activity.getSelectedModel();
        SdxAssetRepository.Ecu ecu = activity.getSelectedEcu();
        ArrayList<MercedesCodingCatalog.ProcedureItem> procedures =
            new MercedesCodingCatalog(activity.getAssets()).filterForModel(model, ecu, true);
        // With the SCRCM ECU and true, the first procedure is MB-PROC-0002; SCN entries exist for
        // the model when no ECU is given, and findScrRoutines finds a routine for the ECU's id.
        assertEquals("MB-PROC-0002", procedures.get(0).id);
        assertFalse(new MercedesScnCatalog(activity.getAssets()).filterForModel(model, null).isEmpty());
        MercedesExportRepository export = new MercedesExportRepository(activity.getAssets());
        assertEquals("RC_ADBLUE_FILL_LINE", export.findScrRoutines(ecu.id, 4).get(0).job);
        assertTrue(new PorscheSourceIndex(activity.getAssets()).isAvailable());
    }
}
