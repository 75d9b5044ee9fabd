/*
 * Checks the rules the catalogs apply, against the assets shipped with the app. These cover VIN
 * cleanup and model matching, export-status wording, and the enrichment of ECU definitions. They
 * also cover the licence, model and ECU filters of MercedesCodingCatalog with its best-match
 * scoring, the SCN steps, the fault enhancer and PorscheSourceIndex. Small helpers look up a
 * brand, model or ECU by id and fail with that id when the assets lack it, so a missing row is
 * named in the failure.
 */
package com.milezo.sdxandroid.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetManager;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules the vehicle and catalog jobs rest on, against the shipped assets. */
@RunWith(RobolectricTestRunner.class)
public class CatalogRulesTest {
    /**
     * The repository and catalogs read the application's assets through Robolectric, so every
     * result below depends on the shipped files.
     */
    private final AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
    private final SdxAssetRepository repo = new SdxAssetRepository(assets);

    private SdxAssetRepository.Brand brand(String brandId) {
        for (SdxAssetRepository.Brand b : repo.getBrands()) if (b.id.equals(brandId)) return b;
        throw new AssertionError(brandId);
    }

    private SdxAssetRepository.Model model(String brandId, String modelId) {
        for (SdxAssetRepository.Model m : brand(brandId).models) if (m.id.equals(modelId)) return m;
        throw new AssertionError(brandId + "/" + modelId);
    }

    private static SdxAssetRepository.Ecu ecu(SdxAssetRepository.Model model, String id) {
        for (SdxAssetRepository.Ecu e : model.ecus) if (e.id.equals(id)) return e;
        throw new AssertionError(id);
    }

    /**
     * Turns rows into their ids so the list prints as "[A, B]" and one equality checks both
     * membership and order.
     */
    private static ArrayList<String> ids(ArrayList<MercedesCodingCatalog.ProcedureItem> rows) {
        ArrayList<String> out = new ArrayList<>();
        for (MercedesCodingCatalog.ProcedureItem p : rows) out.add(p.id);
        return out;
    }

    @Test
    public void vinNormalizationAndIndexMatching() {
        // normalizeVin maps null to an empty string, drops spaces, hyphens and the line break, and
        // upper-cases the rest.
        assertEquals("", ObdVinReader.normalizeVin(null));
        assertEquals("WDD2130041A234567", ObdVinReader.normalizeVin(" wdd 213004-1a234567\n"));
        ArrayList<SdxAssetRepository.Model> mercedes = brand("mercedes").models;
        assertEquals(3, mercedes.size());
        // Matching also takes a lowercase VIN; its characters 4-9, 213004, select the model whose
        // id is mb-213-004.
        assertEquals("mb-213-004", SdxAssetRepository.matchMercedesModelByVin("wdd2130041a234567", mercedes).id);
        // Positions 4-9 must be a VIN code in the index.
        assertNull(SdxAssetRepository.matchMercedesModelByVin("WDD2221821A123456", mercedes));
        assertNull(SdxAssetRepository.matchMercedesModelByVin("WDDZZZ0041A234567", mercedes));
        assertEquals("porsche_911_992", SdxAssetRepository.matchPorscheModelIdByVin("WP0ZZZ99ZLS123456"));
        // A similar VIN with different model characters gets null, not a nearest guess.
        assertNull(SdxAssetRepository.matchPorscheModelIdByVin("WP0ZZZ97ZLL123456"));
    }

    @Test
    public void exportStatusesKeepTheirGateWordsAndEnrichMercedesDefs() {
        // A restricted or blocked word wins over review in the same text, and the spelling
        // "licence" also maps to LICENSE_REQUIRED.
        assertEquals("RESTRICTED", MercedesExportCatalog.normalizeExportStatus("review - restricted"));
        assertEquals("RESTRICTED", MercedesExportCatalog.normalizeExportStatus("Blocked"));
        assertEquals("LICENSE_REQUIRED", MercedesExportCatalog.normalizeExportStatus("licence needed"));
        assertEquals("REVIEW_REQUIRED", MercedesExportCatalog.normalizeExportStatus("review"));
        assertEquals("READY", MercedesExportCatalog.normalizeExportStatus("Verified"));
        // A status outside the known words is only trimmed and keeps its case; null becomes an
        // empty string.
        assertEquals("source_backed", MercedesExportCatalog.normalizeExportStatus(" source_backed "));
        assertEquals("", MercedesExportCatalog.normalizeExportStatus(null));

        SdxAssetRepository.Model c220d = model("mercedes", "mb-205-004");
        // loadEcuDef enriches the CDI6 definition from the export catalog: the SCN coding row gets
        // status RESTRICTED with its catalog id in the detail, and a row named Read / write
        // variant coding must also be present.
        SdxAssetRepository.EcuDef cdi6 = repo.loadEcuDef("mercedes", ecu(c220d, "CDI6"));
        SdxAssetRepository.DefItem scn = null;
        boolean renamed = false;
        for (SdxAssetRepository.DefItem row : cdi6.coding) {
            if (row.name.equals("Engine control variant coding (SCN)")) scn = row;
            renamed |= row.name.equals("Read / write variant coding");
        }
        assertEquals("RESTRICTED", scn.status);
        assertTrue(scn.detail.contains("id: MB-COD-0004"));
        assertTrue(renamed);
        SdxAssetRepository.EcuDef esp = repo.loadEcuDef("mercedes", ecu(c220d, "ESP"));
        assertFalse(esp.procedures.isEmpty());
        // The SCN row belongs to the engine ECU only; the ESP definition gets procedures but no
        // SCN coding.
        for (SdxAssetRepository.DefItem row : esp.coding) assertFalse(row.name.contains("SCN"));
    }

    @Test
    public void codingCatalogGatesFiltersAndMatches() {
        MercedesCodingCatalog catalog = new MercedesCodingCatalog(assets);
        SdxAssetRepository.Model c220d = model("mercedes", "mb-205-004");
        SdxAssetRepository.Model e220d = model("mercedes", "mb-213-004");
        // No licence, or another brand: nothing.
        assertTrue(catalog.filterLicensed(null, "mercedes", c220d, null, false).isEmpty());
        assertTrue(catalog.filterLicensed(null, "porsche", c220d, null, false).isEmpty());

        // With no ECU the e220d model gets four rows; passing true drops the coding row
        // MB-COD-0001 and keeps the procedures in the same order.
        assertEquals("[MB-COD-0001, MB-PROC-0002, MB-PROC-0003, MB-PROC-0006]",
            ids(catalog.filterForModel(e220d, null, false)).toString());
        assertEquals("[MB-PROC-0002, MB-PROC-0003, MB-PROC-0006]",
            ids(catalog.filterForModel(e220d, null, true)).toString());
        // Naming the CDI6 ECU narrows the c220d rows to the three that apply to it, coding and
        // programming rows included.
        assertEquals("[MB-PROC-0003, MB-COD-0004, MB-PROG-0005]",
            ids(catalog.filterForModel(c220d, ecu(c220d, "CDI6"), false)).toString());

        ArrayList<MercedesCodingCatalog.ProcedureItem> all = catalog.filterForModel(c220d, null, false);
        // The row's full name picks MB-PROC-0006, and the single word AdBlue is enough to pick
        // MB-PROC-0002.
        assertEquals("MB-PROC-0006", catalog.findBestMatch(all, "Steering angle sensor calibration", "", "").id);
        assertEquals("MB-PROC-0002", catalog.findBestMatch(all, "AdBlue", "", "").id);
        // One shared word plus the ECU (10 + 20) stays under the threshold.
        assertNull(catalog.findBestMatch(all, "wheel calibration", "ESP", "ESP"));

        SdxAssetRepository.DefItem item = new SdxAssetRepository.DefItem();
        item.name = "Coding backup";
        item.detail = "";
        // The same item counts as flash in the programming section but not in coding until its
        // detail carries a sourcePath.
        assertFalse(MercedesCodingCatalog.isFlashDefItem(item, "coding"));
        assertTrue(MercedesCodingCatalog.isFlashDefItem(item, "programming"));
        item.detail = "sourcePath: PKW/CDI6/CDI6.cbf";
        assertTrue(MercedesCodingCatalog.isFlashDefItem(item, "coding"));
    }

    @Test
    public void scnStepsFaultEnhancerAndPorscheIndex() {
        MercedesScnCatalog scn = new MercedesScnCatalog(assets);
        SdxAssetRepository.Model c220d = model("mercedes", "mb-205-004");
        ArrayList<MercedesScnCatalog.Entry> cdi6 = scn.filterForModel(c220d, ecu(c220d, "CDI6"));
        assertEquals(1, cdi6.size());
        // commandFor gives the configured read request as spaced hex; for the unconfigured save
        // step it gives an empty string, and the user message names that step instead.
        assertEquals("22 F1 88", MercedesScnCatalog.commandFor(cdi6.get(0).read));
        assertFalse(cdi6.get(0).save.configured);
        assertEquals("", MercedesScnCatalog.commandFor(cdi6.get(0).save));
        assertTrue(MercedesScnCatalog.userFacingNotConfiguredMessage(cdi6.get(0), cdi6.get(0).save)
            .contains("Save engine SCN coding"));
        // ESP has a configured save step, while CDI7 on the e220d model has no SCN entry at all.
        assertTrue(scn.filterForModel(c220d, ecu(c220d, "ESP")).get(0).save.configured);
        SdxAssetRepository.Model e220d = model("mercedes", "mb-213-004");
        assertTrue(scn.filterForModel(e220d, ecu(e220d, "CDI7")).isEmpty());

        assertTrue(MercedesFaultEnhancer.isAdBlueRelated("AdBlue level too low"));
        assertTrue(MercedesFaultEnhancer.isAdBlueRelated("P20EE"));
        // Neither a generic description nor an unrelated P-code counts as AdBlue-related.
        assertFalse(MercedesFaultEnhancer.isAdBlueRelated("Description: default value"));
        assertFalse(MercedesFaultEnhancer.isAdBlueRelated("P0300 - Random/multiple cylinder misfire detected"));
        MercedesExportRepository export = new MercedesExportRepository(assets);
        String name = "P20EE - SCR NOx catalyst efficiency below threshold (bank 1)";
        assertTrue(MercedesFaultEnhancer.buildEnhancedDetail(export, name, "")
            .contains("SCR routine SCRCM RC_ADBLUE_FILL_LINE"));
        // With no export repository and a blank detail, the fault name comes back unchanged.
        assertEquals(name, MercedesFaultEnhancer.buildEnhancedDetail(null, name, " "));

        String porsche = new PorscheSourceIndex(assets).contextSummaryForEcu("PDK 8-speed transmission", "992_pdk");
        // The summary is passed as the assertion message, so a failure shows what the index
        // returned.
        assertTrue(porsche, porsche.contains("source file: Data/brands/porsche/ecu-defs/advanced/992_pdk.json"));
    }
}
