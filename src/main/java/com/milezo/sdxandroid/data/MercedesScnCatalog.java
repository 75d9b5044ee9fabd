/*
 * Loads the Mercedes SCN coding entries lazily on first use and filters them for the current model
 * and ECU. filterForContext applies the brand and license gates and then delegates to
 * filterForModel. Both that method and isLoaded read the shared list through the synchronized
 * allEntries, which parses the JSON asset once. Each Entry carries read and save Steps, whose
 * request PDU is exposed only through commandFor when the step is configured.
 * userFacingNotConfiguredMessage gives the text to show when it is not.
 */
package com.milezo.sdxandroid.data;

import android.content.res.AssetManager;

import com.milezo.sdxandroid.licensing.LicenseManager;
import com.milezo.sdxandroid.policy.LicenseGatePolicy;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Mercedes SCN coding entries (sdx-data/mercedes_scn_coding.json): for each coding domain the
 * read step and the save step. A step is configured when the file gives it a request PDU; a save
 * without one cannot be written from this app.
 *
 * The file is {"entries":[{"id","title","domain","ecuFamily","models":[..],
 * "read":{"label","pdu"},"save":{"label","pdu"}}]}.
 */
public class MercedesScnCatalog {
    public static final String ASSET_PATH = "sdx-data/mercedes_scn_coding.json";

    private final AssetManager assets;
    private final ArrayList<Entry> entries = new ArrayList<>();
    /**
     * Set on the first load attempt, so a missing or bad asset is not reread on later calls.
     */
    private boolean loaded;

    public MercedesScnCatalog(AssetManager assets) {
        this.assets = assets;
    }

    public boolean isLoaded() {
        return !allEntries().isEmpty();
    }

    /**
     * Entries for the selected Mercedes model and ECU, behind the AI-assistant and catalog-model
     * license gates. An entry without an ECU family or models fits every ECU or model.
     */
    public ArrayList<Entry> filterForContext(LicenseManager license, String brandId,
                                             SdxAssetRepository.Model model,
                                             SdxAssetRepository.Ecu ecu) {
        ArrayList<Entry> out = new ArrayList<>();
        // Only the "mercedes" brand, in any case, gets entries; a null brand gets none.
        if (brandId == null || !"mercedes".equalsIgnoreCase(brandId)) return out;
        // Both license gates must pass, AI assistant first and then the catalog model; either
        // failure returns an empty list.
        if (!LicenseGatePolicy.allowsAiAssistant(license)) return out;
        if (!LicenseGatePolicy.allowsCatalogModel(license, brandId, model)) return out;
        return filterForModel(model, ecu);
    }

    /** The entries filterForContext returns once its license gates have passed. */
    ArrayList<Entry> filterForModel(SdxAssetRepository.Model model, SdxAssetRepository.Ecu ecu) {
        ArrayList<Entry> out = new ArrayList<>();
        for (Entry entry : allEntries()) {
            // With no ECU selected, or an entry without an ECU family, the family check is
            // skipped. The family is wrapped in a one-element list to reuse the candidate-list
            // matcher with the ECU's id and name.
            if (ecu != null && !entry.ecuFamily.isEmpty()) {
                ArrayList<String> family = new ArrayList<>();
                family.add(entry.ecuFamily);
                if (!MercedesCodingCatalog.matchesEcu(family, ecu.id, ecu.name)) continue;
            }
            if (!MercedesCodingCatalog.matchesModel(entry.models, model)) continue;
            out.add(entry);
        }
        return out;
    }

    /** The request PDU of a configured step; "" for a missing or unconfigured step. */
    public static String commandFor(Step step) {
        // Callers should take the PDU from here rather than reading step.pdu directly, because an
        // unconfigured step yields "".
        if (step == null || !step.configured) return "";
        return step.pdu;
    }

    public static String userFacingNotConfiguredMessage(Entry entry, Step step) {
        // The name shown falls back from the step label to the entry title and then to "SCN
        // coding". For example, a save step with no label in an entry titled "Lighting" produces a
        // message about "Lighting".
        String what = step != null && !step.label.isEmpty() ? step.label
            : entry != null && !entry.title.isEmpty() ? entry.title : "SCN coding";
        return "\"" + what + "\" is not configured for this ECU in the SCN catalog \u2014 "
            + "it cannot be written from this app. Read and back up the current coding instead.";
    }

    private synchronized ArrayList<Entry> allEntries() {
        if (loaded) return entries;
        // Marked loaded before reading, so a failed parse stays empty instead of being retried on
        // every call.
        loaded = true;
        if (assets == null) return entries;
        try (InputStream in = assets.open(ASSET_PATH)) {
            JSONArray arr = new JSONObject(SdxAssetRepository.readText(in)).optJSONArray("entries");
            // A file without an "entries" array loads as empty, and isLoaded reports false.
            if (arr == null) return entries;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                Entry e = new Entry();
                e.id = o.optString("id", "").trim();
                e.title = o.optString("title", "").trim();
                e.domain = o.optString("domain", "").trim();
                e.ecuFamily = o.optString("ecuFamily", "").trim();
                JSONArray models = o.optJSONArray("models");
                if (models != null) {
                    for (int m = 0; m < models.length(); m++) {
                        String v = models.optString(m, "").trim();
                        if (!v.isEmpty()) e.models.add(v);
                    }
                }
                e.read = parseStep(o.optJSONObject("read"));
                e.save = parseStep(o.optJSONObject("save"));
                // Entries with a blank id are dropped even when they have a title and steps.
                if (!e.id.isEmpty()) entries.add(e);
            }
        } catch (Exception ex) {
            // Any read or parse error discards entries already added, so the catalog is either
            // fully loaded or empty.
            entries.clear();
        }
        return entries;
    }

    private static Step parseStep(JSONObject o) {
        Step s = new Step();
        if (o == null) return s;
        s.label = o.optString("label", "").trim();
        s.pdu = o.optString("pdu", "").trim();
        // A step is configured exactly when its trimmed PDU is non-empty; the label does not
        // count.
        s.configured = !s.pdu.isEmpty();
        return s;
    }

    public static class Entry {
        public String id = "";
        public String title = "";
        public String domain = "";
        public String ecuFamily = "";
        ArrayList<String> models = new ArrayList<>();
        /** Never null; an absent step is an unconfigured one with an empty label. */
        public Step read = new Step();
        public Step save = new Step();
    }

    public static class Step {
        public String label = "";
        public boolean configured;
        String pdu = "";
    }
}
