/*
 * Loads a bundled JSON list of Mercedes coding and procedure rows on first use and filters it for
 * a chosen model and ECU. filterLicensed applies brand and license gates, then hands off to
 * filterForModel. That method runs the cached rows through the procedure, ECU and model matchers.
 * findBestMatch then scores a filtered list against a single name. The row list is built once
 * under the object's lock and returned by reference from allItems, so changing that list changes
 * the catalog for every caller. isFlashDefItem is a separate static test that spots flash-related
 * definition rows by section, name or file extension.
 */
package com.milezo.sdxandroid.data;

import android.content.res.AssetManager;

import com.milezo.sdxandroid.licensing.LicenseManager;
import com.milezo.sdxandroid.policy.LicenseGatePolicy;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Guided Mercedes coding/procedure catalog (sdx-data/mercedes_coding_procedures.json).
 * Metadata only: flash/program files are listed as references, never embedded.
 *
 * The file is {"procedures":[{...}]}; each object's keys are the ProcedureItem field names.
 */
public class MercedesCodingCatalog {
    public static final String ASSET_PATH = "sdx-data/mercedes_coding_procedures.json";

    /**
     * Entries are lower case and compared by endsWith against lower-cased tokens, so ".SMRX" in
     * detail text also counts. A ".smrx" file does not end in ".smr", which is why ".smrx" has its
     * own entry.
     */
    private static final String[] FLASH_EXTENSIONS = {
        ".bin", ".hex", ".srec", ".ori", ".flash", ".aed", ".cbf", ".cff",
        ".smr", ".smrx", ".prg", ".tst"
    };

    private final AssetManager assets;
    private final ArrayList<ProcedureItem> items = new ArrayList<>();
    private boolean loaded;

    public MercedesCodingCatalog(AssetManager assets) {
        this.assets = assets;
    }

    /**
     * Rows for the selected Mercedes model and ECU, behind the same gates as the other Mercedes
     * catalogs: any other brand, an inactive license or a model outside a MODEL-tier license gives
     * an empty list. procedureOnly keeps rows whose operation type or category names a procedure.
     */
    public ArrayList<ProcedureItem> filterLicensed(LicenseManager license, String brandId,
                                                   SdxAssetRepository.Model model,
                                                   SdxAssetRepository.Ecu ecu,
                                                   boolean procedureOnly) {
        ArrayList<ProcedureItem> out = new ArrayList<>();
        // The brand test ignores case, so "Mercedes" and "MERCEDES" pass.
        if (brandId == null || !"mercedes".equalsIgnoreCase(brandId)) return out;
        if (!LicenseGatePolicy.allowsAiAssistant(license)) return out;
        if (!LicenseGatePolicy.allowsCatalogModel(license, brandId, model)) return out;
        return filterForModel(model, ecu, procedureOnly);
    }

    /** The rows filterLicensed returns once its license gates have passed. */
    ArrayList<ProcedureItem> filterForModel(SdxAssetRepository.Model model,
                                            SdxAssetRepository.Ecu ecu,
                                            boolean procedureOnly) {
        ArrayList<ProcedureItem> out = new ArrayList<>();
        // The first call may read and parse the asset, so the first filter carries that cost.
        for (ProcedureItem item : allItems()) {
            if (procedureOnly && !isProcedure(item)) continue;
            // A null ecu skips this filter, so rows for every ECU pass.
            if (ecu != null && !matchesEcu(item.ecuCandidates, ecu.id, ecu.name)) continue;
            // With a null model, matchesModel accepts every row.
            if (!matchesModel(item.models, model)) continue;
            out.add(item);
        }
        return out;
    }

    /**
     * Best-scoring row for a focused name: exact title 100, title containment 70, exact id 90,
     * 10 per shared word of 3+ letters, 20 when the row names the ECU. Accepted at 35 or more;
     * ties keep the earlier row.
     */
    public ProcedureItem findBestMatch(ArrayList<ProcedureItem> candidates, String name,
                                       String ecuId, String ecuName) {
        if (candidates == null || candidates.isEmpty() || name == null || name.trim().isEmpty()) {
            return null;
        }
        // The needle is lower-cased once; scoreMatch lower-cases each title and id to compare with
        // it.
        String needle = name.trim().toLowerCase(Locale.US);
        ProcedureItem best = null;
        int bestScore = 0;
        for (ProcedureItem item : candidates) {
            int score = scoreMatch(item, needle, ecuId, ecuName);
            // Because the score must rise, a row scoring 0 is never chosen.
            if (score > bestScore) {
                bestScore = score;
                best = item;
            }
        }
        // Example: needle "door module coding" and title "door module coding front". Containment
        // gives 70, and "door", "module" and "coding" add 10 each, for 100; a matching ECU makes
        // it 120. A row sharing only "coding" scores 10, or 30 with the ECU, which is below 35, so
        // the result is null.
        return bestScore >= 35 ? best : null;
    }

    /**
     * A programming row is always a flash row; other rows are when their name says flash or their
     * detail names a flash/program file.
     */
    public static boolean isFlashDefItem(SdxAssetRepository.DefItem item, String section) {
        if (item == null) return false;
        // The section is checked before the item's fields, so a programming row counts even with
        // an empty name and detail.
        if ("programming".equals(section)) return true;
        if (safe(item.name).toLowerCase(Locale.US).contains("flash")) return true;
        // Detail is split on whitespace and semicolons, so "a.cbf;b.smr" gives two tokens. A token
        // with a trailing comma, such as "a.hex,", does not end in an extension and does not
        // match.
        for (String token : safe(item.detail).split("[\\s;]+")) {
            String low = token.trim().toLowerCase(Locale.US);
            for (String ext : FLASH_EXTENSIONS) {
                if (low.endsWith(ext)) return true;
            }
        }
        return false;
    }

    /** Every row of the asset, loaded once. Shared with MercedesExportCatalog. */
    synchronized ArrayList<ProcedureItem> allItems() {
        // The flag is set before load() runs, so a failed or empty load is never retried for the
        // life of this object.
        if (!loaded) {
            loaded = true;
            load();
        }
        return items;
    }

    private void load() {
        // Without an AssetManager the catalog stays empty.
        if (assets == null) return;
        try (InputStream in = assets.open(ASSET_PATH)) {
            // A file with no "procedures" array gives an empty catalog and no error.
            JSONArray arr = new JSONObject(SdxAssetRepository.readText(in)).optJSONArray("procedures");
            if (arr == null) return;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                ProcedureItem p = parseItem(o);
                // Rows with neither id nor title are dropped; a row with only a title is kept.
                if (!p.id.isEmpty() || !p.title.isEmpty()) items.add(p);
            }
        } catch (Exception e) {
            // All or nothing: a bad file gives an empty catalog.
            items.clear();
        }
    }

    private static ProcedureItem parseItem(JSONObject o) {
        ProcedureItem p = new ProcedureItem();
        // A missing key gives "" and every text field is trimmed, so no field of a parsed row is
        // ever null.
        p.id = o.optString("id", "").trim();
        p.title = o.optString("title", "").trim();
        p.category = o.optString("category", "").trim();
        p.description = o.optString("description", "").trim();
        p.operationType = o.optString("operationType", "").trim();
        p.riskClass = o.optString("riskClass", "").trim();
        p.status = o.optString("status", "").trim();
        p.securityAccessPolicy = o.optString("securityAccessPolicy", "").trim();
        p.flashPolicy = o.optString("flashPolicy", "").trim();
        p.sourceGroup = o.optString("sourceGroup", "").trim();
        p.notes = o.optString("notes", "").trim();
        p.requiresSecurity = o.optBoolean("requiresSecurity", false);
        p.requiresBattery = o.optBoolean("requiresBattery", false);
        p.requiresBackup = o.optBoolean("requiresBackup", false);
        readStrings(o.optJSONArray("ecuCandidates"), p.ecuCandidates);
        readStrings(o.optJSONArray("models"), p.models);
        readStrings(o.optJSONArray("safetyFlags"), p.safetyFlags);
        readStrings(o.optJSONArray("steps"), p.steps);
        readStrings(o.optJSONArray("sourcePathsSample"), p.sourcePathsSample);
        // A missing total defaults to the number of sample paths read just above, so these two
        // lines must stay in this order.
        p.sourcePathsTotal = o.optInt("sourcePathsTotal", p.sourcePathsSample.size());
        readAssetRefs(o.optJSONArray("flashFiles"), p.flashFiles);
        readAssetRefs(o.optJSONArray("requiredFiles"), p.requiredFiles);
        // Only non-object entries are skipped; a profile with blank ecu and dllFile is still kept.
        JSONArray sk = o.optJSONArray("seedkeyProfiles");
        if (sk != null) {
            for (int i = 0; i < sk.length(); i++) {
                JSONObject so = sk.optJSONObject(i);
                if (so == null) continue;
                SeedKeyProfile profile = new SeedKeyProfile();
                profile.ecu = so.optString("ecu", "").trim();
                profile.dllFile = so.optString("dllFile", "").trim();
                p.seedkeyProfiles.add(profile);
            }
        }
        // Documents are {"path","sha256"} objects; the digest is kept beside the path.
        JSONArray docs = o.optJSONArray("sourceDocuments");
        if (docs != null) {
            for (int i = 0; i < docs.length(); i++) {
                JSONObject d = docs.optJSONObject(i);
                if (d == null) continue;
                String path = d.optString("path", "").trim();
                if (path.isEmpty()) continue;
                p.sourceDocuments.add(path);
                String sha = d.optString("sha256", "").trim();
                // A document with no digest is still listed but gets no map entry, so a lookup by
                // its path returns null.
                if (!sha.isEmpty()) p.sourceDocumentSha.put(path, sha);
            }
        }
        // Counts by file type, e.g. {"smr":2,"pdf":1} gives "smr=2, pdf=1".
        JSONObject counts = o.optJSONObject("sourceAssetCounts");
        if (counts != null) {
            StringBuilder sb = new StringBuilder();
            // counts.optInt gives 0 for a non-numeric value, so {"pdf":"x"} appears as "pdf=0".
            Iterator<String> keys = counts.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                if (sb.length() > 0) sb.append(", ");
                sb.append(k).append('=').append(counts.optInt(k));
            }
            p.sourceAssetCountsSummary = sb.toString();
        }
        return p;
    }

    private static void readStrings(JSONArray arr, ArrayList<String> out) {
        if (arr == null) return;
        for (int i = 0; i < arr.length(); i++) {
            // optString turns numbers into text and blank entries are dropped, so ["ME97", " ", 7]
            // gives ME97 and 7.
            String v = arr.optString(i, "").trim();
            if (!v.isEmpty()) out.add(v);
        }
    }

    private static void readAssetRefs(JSONArray arr, ArrayList<AssetRef> out) {
        if (arr == null) return;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            AssetRef ref = new AssetRef();
            ref.path = o.optString("path", "").trim();
            ref.archive = o.optString("archive", "").trim();
            ref.role = o.optString("role", "").trim();
            ref.required = o.optBoolean("required", false);
            // A reference with no path is dropped even when archive or role is set.
            if (!ref.path.isEmpty()) out.add(ref);
        }
    }

    private static boolean isProcedure(ProcedureItem p) {
        // The test is substring and case-insensitive, so "Procedure" and "guided_procedure" both
        // count.
        return safe(p.operationType).toLowerCase(Locale.US).contains("procedure")
            || safe(p.category).toLowerCase(Locale.US).contains("procedure");
    }

    private static int scoreMatch(ProcedureItem p, String needle, String ecuId, String ecuName) {
        int score = 0;
        String title = safe(p.title).toLowerCase(Locale.US);
        String id = safe(p.id).toLowerCase(Locale.US);
        if (!title.isEmpty()) {
            if (title.equals(needle)) {
                score += 100;
            } else if (title.contains(needle) || needle.contains(title)) {
                score += 70;
            }
        }
        // Id points add to title points, so a row whose id and title both equal the needle scores
        // 190 before word and ECU points.
        if (!id.isEmpty() && id.equals(needle)) score += 90;
        for (String token : needle.split("\\s+")) {
            if (token.length() >= 3 && title.contains(token)) score += 10;
        }
        // The non-empty check keeps rows without candidates from earning the 20 ECU points, even
        // though matchesEcu would accept them.
        if (!p.ecuCandidates.isEmpty() && matchesEcu(p.ecuCandidates, ecuId, ecuName)) score += 20;
        return score;
    }

    /**
     * A row without ECU candidates fits every ECU. Otherwise a candidate must contain, or be
     * contained in, the ECU id or name, ignoring case ("ME97" and "ME9" match each other).
     */
    static boolean matchesEcu(ArrayList<String> candidates, String ecuId, String ecuName) {
        if (candidates == null || candidates.isEmpty()) return true;
        // A blank id or name is skipped below, so when both are blank no candidate matches and the
        // result is false.
        String id = safe(ecuId).toUpperCase(Locale.US);
        String name = safe(ecuName).toUpperCase(Locale.US);
        for (String c : candidates) {
            String cand = safe(c).toUpperCase(Locale.US);
            // Blank candidates are skipped; otherwise "" would be contained in every id.
            if (cand.isEmpty()) continue;
            if (!id.isEmpty() && (id.contains(cand) || cand.contains(id))) return true;
            if (!name.isEmpty() && (name.contains(cand) || cand.contains(name))) return true;
        }
        return false;
    }

    /**
     * A row without models fits every model. Otherwise one entry must match the model's series
     * (with or without its W/S/C/V/X body letter), config, VIN code or chassis.
     */
    static boolean matchesModel(ArrayList<String> rowModels, SdxAssetRepository.Model model) {
        if (rowModels == null || rowModels.isEmpty() || model == null) return true;
        SdxAssetRepository.populateMercedesModelMetadata(model);
        ArrayList<String> hints = new ArrayList<>();
        addHint(hints, model.series);
        addHint(hints, model.config);
        addHint(hints, model.vinCode);
        addHint(hints, model.chassisCode);
        // The model id is also a hint, even though the method comment does not list it.
        addHint(hints, model.id);
        // A model with no non-blank series, config, VIN code, chassis or id fits every row.
        if (hints.isEmpty()) return true;
        for (String raw : rowModels) {
            String m = safe(raw).toUpperCase(Locale.US);
            if (m.isEmpty()) continue;
            // The regex also strips A and R prefixes. For example, row "W205" gives bare "205",
            // which matches hints "205", "205_4M" and "205.004". A row value such as "205" or
            // "W2050" is not of the letter-plus-three-digits form and is kept whole.
            String bare = m.matches("[WSCVXAR]\\d{3}") ? m.substring(1) : m;
            for (String h : hints) {
                String hu = h.toUpperCase(Locale.US);
                // Only equality and prefixes are tested, so hint "C205" does not match row "W205":
                // bare "205" neither equals it nor starts it.
                if (hu.equals(m) || hu.equals(bare) || hu.startsWith(bare + "_") || hu.startsWith(bare + ".")) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void addHint(ArrayList<String> hints, String value) {
        if (value != null && !value.trim().isEmpty()) hints.add(value.trim());
    }

    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }

    /** One guided coding or procedure row. Strings default to "" and lists to empty. */
    public static class ProcedureItem {
        public String id = "";
        public String title = "";
        public String category = "";
        public String description = "";
        public String operationType = "";
        public String riskClass = "";
        public String status = "";
        public String securityAccessPolicy = "";
        public String flashPolicy = "";
        public String sourceGroup = "";
        public String sourceAssetCountsSummary = "";
        public String notes = "";
        public boolean requiresSecurity;
        public boolean requiresBattery;
        public boolean requiresBackup;
        /**
         * Read from the file when present, so it need not equal sourcePathsSample.size().
         */
        public int sourcePathsTotal;
        public ArrayList<String> ecuCandidates = new ArrayList<>();
        public ArrayList<String> models = new ArrayList<>();
        public ArrayList<String> safetyFlags = new ArrayList<>();
        public ArrayList<String> steps = new ArrayList<>();
        public ArrayList<String> sourceDocuments = new ArrayList<>();
        /**
         * Keyed by the paths in sourceDocuments, in the order the file lists them.
         */
        public LinkedHashMap<String, String> sourceDocumentSha = new LinkedHashMap<>();
        public ArrayList<String> sourcePathsSample = new ArrayList<>();
        public ArrayList<SeedKeyProfile> seedkeyProfiles = new ArrayList<>();
        public ArrayList<AssetRef> flashFiles = new ArrayList<>();
        public ArrayList<AssetRef> requiredFiles = new ArrayList<>();
    }

    /** A file the procedure names (path inside an archive); never its bytes. */
    public static class AssetRef {
        public String path = "";
        public String archive = "";
        public String role = "";
        public boolean required;
    }

    /** Security-access profile: which ECU and which seed/key library it uses. */
    public static class SeedKeyProfile {
        public String ecu = "";
        public String dllFile = "";
    }
}
