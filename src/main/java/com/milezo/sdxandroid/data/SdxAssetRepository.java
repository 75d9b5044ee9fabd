/*
 * Loads a vehicle diagnostic catalogue from app assets and turns converted ECU definition JSON
 * into display rows. The constructor indexes the JSON entry names inside a bundled zip, loads two
 * optional VIN model indexes into static tables, and then reads the brand, model and ECU index.
 * For the config-indexed brand, it drops models that the VIN table doesn't know. loadEcuDef later
 * resolves an ECU to a zip entry, first by stem and then by scored name matching. It parses the
 * entry into an EcuDef, records how many rows came straight from source, fills missing sections
 * with generic rows and fault guides, and caches the result. The static VIN tables are shared by
 * every instance and refilled by each construction, so the static matching and labelling helpers
 * see whatever the last constructed repository loaded; the other two brands with special handling
 * are called here the prefix-rule brand and the live-mapped brand.
 */
package com.milezo.sdxandroid.data;

import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances are built once in the constructor and then mostly only read. The exceptions are that
 * loadEcuDef writes a resolved zip path back into the Ecu and fills the per-instance definition
 * cache.
 */
public class SdxAssetRepository {
    /**
     * Brand entry from the index JSON. toString returns the display name, so a list that shows
     * these objects by their string form shows the name.
     */
    public static class Brand {
        public String id, name, format, mappingStatus;
        /**
         * Holds only the models that survived loading; for the config-indexed brand, models whose
         * config is not in the VIN table are left out.
         */
        public ArrayList<Model> models = new ArrayList<>();
        @Override public String toString() { return name; }
    }
    /**
     * One model row. Most string fields default to empty rather than null so the metadata helpers
     * can test isEmpty, but id, name, source and sourceGroup start null until loadIndex sets them.
     */
    public static class Model {
        public String id, name, source, sourceGroup;
        /** Mercedes-style SDX families (W-code, config, VIN code). */
        public String series = "";
        /**
         * Config key such as x1_abc, and the key into the static VIN table. When the index leaves
         * it blank, it is derived from the first ECU directory or from an 'mb-' id.
         */
        public String config = "";
        /**
         * Label shown for the config-indexed brand, filled from the VIN entry or built as 'series
         * / config'.
         */
        public String displaySorted = "";
        /**
         * Dotted code in the form the VIN code extractor produces, such as 123.456; it is compared
         * against a VIN ignoring case.
         */
        public String vinCode = "";
        public String chassisCode = "";
        public String modelLine = "";
        public String generation = "";
        public String segment = "";
        public String vehicleType = "";
        public String fuelType = "";
        public String engineDescription = "";
        public String engineCode = "";
        public String displacement = "";
        public String horsepower = "";
        public String torqueNm = "";
        public String trim = "";
        public String modelYears = "";
        /**
         * Sort key for the config-indexed brand; it falls back to 'series|config', and the
         * comparator falls back further to the name.
         */
        public String sortKey = "";
        /**
         * Copied from the index as given; it is not recomputed from the ecus list.
         */
        public int ecuCount;
        public ArrayList<Ecu> ecus = new ArrayList<>();
        public ArrayList<String> sourceGroups = new ArrayList<>();
        @Override public String toString() { return name; }
    }
    /**
     * ECU entry from the index. files is the stem used to find the converted JSON, and dir is a
     * source directory whose last segment can also supply the model config. The boolean line flags
     * feed the protocol map of an index-only definition.
     */
    public static class Ecu {
        public String id, name, dir, files, sourceGroup, mapStatus, era, iso1, iso2, mappingNote;
        public boolean can, iso1Line, iso2Line, rs232;
        /**
         * Zip entry path resolved on the first load and then reused. It starts null and a failed
         * resolution stores null again, so a miss is resolved anew on every call.
         */
        public String zipPath;
        @Override public String toString() { return name; }
    }
    /**
     * Parsed ECU definition. Each list is one section of rows, protocol and j2534 hold the
     * flattened top-level objects, and rawPath is the zip entry it came from, or empty for an
     * index-only definition.
     */
    public static class EcuDef {
        public String vehicle, ecu, schema, source, mappingStatus, era, rawPath;
        /**
         * Keys keep the JSON iteration order; nested objects or arrays are stored as their JSON
         * text.
         */
        public LinkedHashMap<String,String> protocol = new LinkedHashMap<>();
        public LinkedHashMap<String,String> j2534 = new LinkedHashMap<>();
        public ArrayList<DefItem> parameters = new ArrayList<>();
        public ArrayList<DefItem> faults = new ArrayList<>();
        /**
         * Rows from the 'faultcodes' array, named by their name-like keys. The separate faults
         * list comes from the 'faults' array and is named with its code first.
         */
        public ArrayList<DefItem> faultcodes = new ArrayList<>();
        public ArrayList<DefItem> actuators = new ArrayList<>();
        public ArrayList<DefItem> cycles = new ArrayList<>();
        public ArrayList<DefItem> procedures = new ArrayList<>();
        public ArrayList<DefItem> coding = new ArrayList<>();
        public ArrayList<DefItem> programming = new ArrayList<>();
        public ArrayList<DefItem> activeDiagnoses = new ArrayList<>();
        public ArrayList<DefItem> actions = new ArrayList<>();
        /**
         * Fault guide rows. When the source has none, they are merged from faultcodes and faults
         * before the audit counts are taken.
         */
        public ArrayList<DefItem> faultDetails = new ArrayList<>();
        public ArrayList<String> notes = new ArrayList<>();

        // Audit evidence captured during parsing.
        // These are not display counts: they reflect rows explicitly declared
        // by the converted ECU definition JSON, before fallback rows
        // are added for a complete diagnostic workflow.
        public boolean auditedSource = false;
        public int auditedParameterRows = 0;
        public int auditedFaultRows = 0;
        public int auditedFaultCodeRows = 0;
        /**
         * Includes source rows merged in from faultcodes and faults, because those rows keep
         * audited=true.
         */
        public int auditedFaultGuideRows = 0;
        public int auditedActuatorRows = 0;
        public int auditedCycleRows = 0;
        /**
         * Also raised by export enrichment for the config-indexed brand, by the number of
         * procedure rows the catalogue adds.
         */
        public int auditedProcedureRows = 0;
        /**
         * Likewise raised by the number of coding rows added by export enrichment.
         */
        public int auditedCodingRows = 0;
        public int auditedProgrammingRows = 0;
        public int auditedActiveDiagnosisRows = 0;
        public int auditedActionRows = 0;
    }
    /**
     * A single displayable row. name, status and detail pass through the text sanitizer when the
     * row is built by parseItems or item.
     */
    public static class DefItem {
        public String name, status, detail;
        /**
         * Read from 'unit' or, failing that, from 'units'. Only parseItems sets it, so generated
         * rows keep the empty default.
         */
        public String unit = "";
        /**
         * Read from 'decimals' and zero when that key is absent; generated rows keep zero.
         */
        public int decimals = 0;
        /** True only when this row came directly from the converted source JSON. */
        public boolean audited = false;
    }

    private final AssetManager assets;
    /**
     * Filled by loadIndex, or holding a placeholder with id 'error' when construction fails.
     * getBrands hands out this same list.
     */
    private final ArrayList<Brand> brands = new ArrayList<>();
    /**
     * Maps a file stem to its zip path across all brands. When two entries share a stem, the later
     * one in zip order replaces the earlier one.
     */
    private final HashMap<String,String> zipPathByStem = new HashMap<>();
    /**
     * Keyed by 'brand|stem', where brand is the Data/brands/<brand>/ folder segment. Entries
     * outside such a folder are absent from this map.
     */
    private final HashMap<String,String> zipPathByBrandStem = new HashMap<>();
    /**
     * Parsed definitions keyed by brand, dir, files and id. Index-only and error definitions are
     * returned without being stored here.
     */
    private final HashMap<String,EcuDef> defCache = new HashMap<>();
    /**
     * Every .json entry name in zip order; the scored search and the fallback in resolveZipPath
     * walk this list.
     */
    private final ArrayList<String> allZipJsonPaths = new ArrayList<>();
    private final MercedesExportCatalog mercedesExportCatalog;
    /**
     * Case-insensitive pattern for words stripped from visible text: developer, backend, build
     * with or without a number and optional letter, the form 1:1 with optional spaces, and
     * one-to-one with optional spaces and hyphens.
     */
    private static final Pattern USER_VISIBLE_INTERNAL_WORDS = Pattern.compile(
            "(?i)\\bdeveloper\\b|\\bbackend\\b|\\bbuild\\s*[0-9]+[a-z]?\\b|\\bbuild\\b|" +
                    "1\\s*:\\s*1|one\\s*-?to\\s*-?one");

    /**
     * Maps a lowercase config key to its VIN entry. It is static, so it is shared by every
     * instance and cleared and refilled by each constructor.
     */
    private static final HashMap<String, MercedesVinEntry> MERCEDES_VIN_BY_CONFIG = new HashMap<>();
    /**
     * Maps a lowercase VIN code to the config as written in the index, so a VIN can be turned into
     * a config before model matching.
     */
    private static final HashMap<String, String> MERCEDES_VIN_CODE_TO_CONFIG = new HashMap<>();
    /**
     * Holds the rules in file order, which is also the sort order the prefix-rule brand comparator
     * uses.
     */
    private static final ArrayList<PorscheVinRule> PORSCHE_VIN_RULES = new ArrayList<>();

    /**
     * One variant of the config-indexed VIN file. Fields default to empty, so missing JSON keys
     * leave blanks that the apply step skips.
     */
    private static final class MercedesVinEntry {
        String series = "";
        String config = "";
        String displaySorted = "";
        String sortKey = "";
        String vinCode = "";
        String chassisCode = "";
        String modelLine = "";
        String generation = "";
        String segment = "";
        String vehicleType = "";
        String fuelType = "";
        String engineDescription = "";
        String engineCode = "";
        String displacement = "";
        String horsepower = "";
        String torqueNm = "";
        String trim = "";
        String modelYears = "";
    }

    /**
     * Maps one model id to its VIN prefixes. Loading keeps only rules with a non-empty id and at
     * least one non-blank prefix.
     */
    private static final class PorscheVinRule {
        String modelId = "";
        ArrayList<String> prefixes = new ArrayList<>();
    }

    // True when a VIN model index was loaded for this brand.
    public static boolean brandHasVinIndex(String brandId) {
        if (brandId == null) return false;
        // The brand id is compared ignoring case. A brand without a table, or with a table left
        // empty by a missing or unreadable file, reports false.
        if ("mercedes".equalsIgnoreCase(brandId)) return !MERCEDES_VIN_BY_CONFIG.isEmpty();
        if ("porsche".equalsIgnoreCase(brandId)) return !PORSCHE_VIN_RULES.isEmpty();
        return false;
    }

    public static boolean isSourceCatalogBrand(String brandId) { return false; }

    /**
     * Treats the model as part of the config-indexed family if it has a non-blank config, series
     * or VIN code. Otherwise it joins the id, name, source and source group and searches them for
     * either brand token as a plain substring.
     */
    public static boolean isMercedesSmdxVehicleModel(Model model) {
        if (model == null) return false;
        if (!safe(model.config).isEmpty() || !safe(model.series).isEmpty() || !safe(model.vinCode).isEmpty()) return true;
        String haystack = (safe(model.id) + " " + safe(model.name) + " " + safe(model.source) + " " +
                safe(model.sourceGroup)).toLowerCase(Locale.US);
        return haystack.contains("mercedes") || haystack.contains("smdx");
    }

    /**
     * Takes VIN positions 4 to 9 and, only when all six are digits, returns the first three, a dot
     * and the last three; '123456' in that window gives '123.456'. A VIN that doesn't normalize to
     * 17 characters, or has a non-digit in the window, gives an empty string.
     */
    public static String extractMercedesVinCode(String vin) {
        String normalized = ObdVinReader.normalizeVin(vin);
        if (normalized.length() != 17) return "";
        String variantCode = normalized.substring(3, 9);
        if (variantCode.length() == 6 && variantCode.matches("\\d{6}")) {
            return normalized.substring(3, 6) + "." + variantCode.substring(3);
        }
        return "";
    }

    /**
     * Matching runs in order of strength: first a candidate whose config equals the one the VIN
     * table maps the VIN code to, then a candidate whose own VIN code equals it, then a candidate
     * whose display label equals the table entry's label. It returns null when none applies, the
     * list is empty, or the VIN yields no code.
     */
    public static Model matchMercedesModelByVin(String vin, ArrayList<Model> candidates) {
        if (candidates == null || candidates.isEmpty()) return null;
        String vinCode = extractMercedesVinCode(vin);
        if (vinCode.isEmpty()) return null;

        String config = MERCEDES_VIN_CODE_TO_CONFIG.get(vinCode.toLowerCase(Locale.US));
        Model configMatch = null;
        Model vinCodeMatch = null;
        for (Model candidate : candidates) {
            if (candidate == null) continue;
            // Fills config and VIN code from the table before comparing and leaves those values on
            // the candidate, so matching also updates the passed models.
            populateMercedesModelMetadata(candidate);
            if (config != null && !config.isEmpty() && config.equalsIgnoreCase(candidate.config)) {
                configMatch = candidate;
                // Stops at the first config match. The VIN-code match, by contrast, keeps the last
                // candidate seen, because it is overwritten on each hit.
                break;
            }
            if (vinCode.equalsIgnoreCase(candidate.vinCode)) vinCodeMatch = candidate;
        }
        if (configMatch != null) return configMatch;
        if (vinCodeMatch != null) return vinCodeMatch;

        // Last resort for models whose config is spelled differently from the table: compare the
        // display label of the table entry for the mapped config.
        if (config != null && !config.isEmpty()) {
            MercedesVinEntry entry = MERCEDES_VIN_BY_CONFIG.get(config.toLowerCase(Locale.US));
            if (entry != null && entry.displaySorted != null && !entry.displaySorted.isEmpty()) {
                for (Model candidate : candidates) {
                    if (candidate == null) continue;
                    populateMercedesModelMetadata(candidate);
                    if (entry.displaySorted.equalsIgnoreCase(candidate.displaySorted)) return candidate;
                }
            }
        }

        return null;
    }

    /**
     * Returns the model id whose prefix best matches the five characters at VIN positions 4 to 8,
     * comparing in upper case. It returns null when the VIN isn't 17 characters, no rules are
     * loaded, or nothing matches.
     */
    public static String matchPorscheModelIdByVin(String vin) {
        String normalized = ObdVinReader.normalizeVin(vin);
        if (normalized.length() != 17 || PORSCHE_VIN_RULES.isEmpty()) return null;
        // The longest prefix matching VIN positions 4-8 wins.
        String region = normalized.substring(3, Math.min(8, normalized.length())).toUpperCase(Locale.US);
        String bestModelId = null;
        int bestLen = -1;
        for (PorscheVinRule rule : PORSCHE_VIN_RULES) {
            if (rule == null || rule.prefixes.isEmpty()) continue;
            for (String prefix : rule.prefixes) {
                if (prefix == null || prefix.isEmpty()) continue;
                String p = prefix.toUpperCase(Locale.US);
                // With prefix 'AB' for one id and 'ABC' for another, the region 'ABCDE' picks the
                // second. An equal-length match keeps the earlier rule, because the test is
                // strictly greater.
                if (region.startsWith(p) && p.length() > bestLen) {
                    bestLen = p.length();
                    bestModelId = rule.modelId;
                }
            }
        }
        return bestModelId;
    }

    /**
     * For the config-indexed brand, prefers the display label from the VIN metadata, filling it on
     * the model as a side effect. Otherwise it falls back to the name-based overload.
     */
    public static String spinnerModelLabel(String brandId, Model model) {
        if (model == null) return "";
        if (brandId != null && "mercedes".equalsIgnoreCase(brandId)) {
            populateMercedesModelMetadata(model);
            if (model.displaySorted != null && !model.displaySorted.isEmpty()) {
                return model.displaySorted;
            }
        }
        return spinnerModelLabel(brandId, model.name);
    }

    /**
     * For the config-indexed brand, strips a leading long or short brand prefix, ignoring case.
     * Other brands, and names without either prefix, come back unchanged; a null or empty name
     * gives an empty string.
     */
    public static String spinnerModelLabel(String brandId, String modelName) {
        if (modelName == null || modelName.isEmpty()) return "";
        if (brandId != null && "mercedes".equalsIgnoreCase(brandId)) {
            if (modelName.regionMatches(true, 0, "Mercedes-Benz ", 0, "Mercedes-Benz ".length())) {
                return modelName.substring("Mercedes-Benz ".length());
            }
            if (modelName.regionMatches(true, 0, "Mercedes ", 0, "Mercedes ".length())) {
                return modelName.substring("Mercedes ".length());
            }
        }
        return modelName;
    }

    /**
     * Puts null first, then orders by sort key compared ignoring case. A model still without a
     * sort key after its metadata is filled is ordered by name, and both models get their metadata
     * filled as a side effect.
     */
    public static int compareMercedesModels(Model a, Model b) {
        if (a == null && b == null) return 0;
        if (a == null) return -1;
        if (b == null) return 1;
        populateMercedesModelMetadata(a);
        populateMercedesModelMetadata(b);
        String ka = a.sortKey != null && !a.sortKey.isEmpty() ? a.sortKey : a.name;
        String kb = b.sortKey != null && !b.sortKey.isEmpty() ? b.sortKey : b.name;
        return ka.compareToIgnoreCase(kb);
    }

    /**
     * Orders by the position of the model id in the VIN rule list, so models without a rule get
     * MAX_VALUE and sort after every ruled model. Ties, including two unruled models, fall back to
     * name or id compared ignoring case.
     */
    public static int comparePorscheModels(Model a, Model b) {
        if (a == null && b == null) return 0;
        if (a == null) return -1;
        if (b == null) return 1;
        int ia = porscheVinRuleOrder(a.id);
        int ib = porscheVinRuleOrder(b.id);
        if (ia != ib) return Integer.compare(ia, ib);
        String na = a.name != null && !a.name.isEmpty() ? a.name : a.id;
        String nb = b.name != null && !b.name.isEmpty() ? b.name : b.id;
        return na.compareToIgnoreCase(nb);
    }

    /**
     * Linear search, comparing ids ignoring case. Empty or missing ids, and ids that have no rule,
     * get Integer.MAX_VALUE.
     */
    private static int porscheVinRuleOrder(String modelId) {
        if (modelId == null || modelId.isEmpty()) return Integer.MAX_VALUE;
        for (int i = 0; i < PORSCHE_VIN_RULES.size(); i++) {
            PorscheVinRule rule = PORSCHE_VIN_RULES.get(i);
            if (rule != null && modelId.equalsIgnoreCase(rule.modelId)) return i;
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Builds an ordered list of identifier forms for a model, without duplicates or blanks. For
     * the config-indexed brand with id 'mb-x1-abc', config 'x1_abc', series 'x1', no VIN code and
     * sort key 'x1|x1_abc', the list is mb-x1-abc, x1_abc, x1, x1|x1_abc, the brand-prefixed
     * lowercase config, and x1-abc. The final 'mb-' form equals the id and is dropped.
     */
    public static ArrayList<String> collectLicenseModelIds(String brandId, Model model) {
        ArrayList<String> ids = new ArrayList<>();
        if (model == null) return ids;
        // The LinkedHashSet keeps first-insertion order and drops exact duplicates. Comparison is
        // case-sensitive, so 'X1' and 'x1' both survive.
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        addLicenseModelId(seen, model.id);
        if (brandId != null && "mercedes".equalsIgnoreCase(brandId)) {
            populateMercedesModelMetadata(model);
            addLicenseModelId(seen, model.config);
            addLicenseModelId(seen, model.vinCode);
            addLicenseModelId(seen, model.series);
            addLicenseModelId(seen, model.sortKey);
            if (model.config != null && !model.config.isEmpty()) {
                String config = model.config.trim();
                addLicenseModelId(seen, "mercedes_" + config.toLowerCase(Locale.US));
                addLicenseModelId(seen, config.replace('_', '-'));
                addLicenseModelId(seen, "mb-" + config.replace('_', '-'));
            }
        }
        ids.addAll(seen);
        return ids;
    }

    /**
     * Trims before adding, so a value padded with spaces dedupes against its trimmed form, and
     * blank values are skipped.
     */
    private static void addLicenseModelId(Set<String> seen, String value) {
        if (value == null) return;
        String trimmed = value.trim();
        if (trimmed.isEmpty()) return;
        seen.add(trimmed);
    }

    /**
     * Fills series, config, display label, sort key and vehicle details on a model, writing them
     * back onto it. Config comes from the model, otherwise from the first ECU directory or an
     * 'mb-' id. A VIN-table entry, when found, overrides both series and config. When no config
     * can be found at all, the method returns with the model untouched.
     */
    public static void populateMercedesModelMetadata(Model model) {
        if (model == null) return;
        String resolvedSeries = model.series == null ? "" : model.series.trim();
        String config = model.config == null ? "" : model.config.trim();
        if (config.isEmpty()) config = deriveMercedesConfig(model);

        // With config 'x1_abc' and no series, series becomes 'x1'. A config without an underscore,
        // or one that starts with an underscore, is used whole.
        if (resolvedSeries.isEmpty() && !config.isEmpty()) {
            int underscore = config.indexOf('_');
            resolvedSeries = underscore > 0 ? config.substring(0, underscore) : config;
        }

        if (config.isEmpty()) return;

        MercedesVinEntry vinEntry = lookupMercedesVinEntry(config);
        // The table entry is preferred over what the index said, including the config spelling. A
        // hyphenated config found through the underscore retry is therefore rewritten to the
        // table's form.
        if (vinEntry != null) {
            if (vinEntry.series != null && !vinEntry.series.isEmpty()) resolvedSeries = vinEntry.series;
            if (vinEntry.config != null && !vinEntry.config.isEmpty()) config = vinEntry.config;
            applyMercedesVinEntry(model, vinEntry);
        }

        model.series = resolvedSeries;
        model.config = config;
        // Acts only as a fill-in. When an entry with a label exists, the apply step has already
        // written it, so the built 'series / config' label is used only when there is none.
        if (model.displaySorted == null || model.displaySorted.isEmpty()) {
            model.displaySorted = vinEntry != null && vinEntry.displaySorted != null && !vinEntry.displaySorted.isEmpty()
                    ? vinEntry.displaySorted
                    : resolvedSeries + " / " + config;
        }
        if (model.sortKey == null || model.sortKey.isEmpty()) {
            model.sortKey = vinEntry != null && vinEntry.sortKey != null && !vinEntry.sortKey.isEmpty()
                    ? vinEntry.sortKey
                    : resolvedSeries + "|" + config;
        }
    }

    /**
     * Used by loadIndex to keep only models whose config appears in the VIN table; with an empty
     * table, every config fails.
     */
    static boolean isSupportedMercedesConfig(String config) {
        return lookupMercedesVinEntry(config) != null;
    }

    /**
     * Copies each non-empty entry field onto the model and leaves the model's value in place where
     * the entry is blank. Config and series are handled by the caller.
     */
    private static void applyMercedesVinEntry(Model model, MercedesVinEntry vinEntry) {
        if (model == null || vinEntry == null) return;
        if (vinEntry.vinCode != null && !vinEntry.vinCode.isEmpty()) model.vinCode = vinEntry.vinCode;
        if (vinEntry.displaySorted != null && !vinEntry.displaySorted.isEmpty()) model.displaySorted = vinEntry.displaySorted;
        if (vinEntry.sortKey != null && !vinEntry.sortKey.isEmpty()) model.sortKey = vinEntry.sortKey;
        if (vinEntry.chassisCode != null && !vinEntry.chassisCode.isEmpty()) model.chassisCode = vinEntry.chassisCode;
        if (vinEntry.modelLine != null && !vinEntry.modelLine.isEmpty()) model.modelLine = vinEntry.modelLine;
        if (vinEntry.generation != null && !vinEntry.generation.isEmpty()) model.generation = vinEntry.generation;
        if (vinEntry.segment != null && !vinEntry.segment.isEmpty()) model.segment = vinEntry.segment;
        if (vinEntry.vehicleType != null && !vinEntry.vehicleType.isEmpty()) model.vehicleType = vinEntry.vehicleType;
        if (vinEntry.fuelType != null && !vinEntry.fuelType.isEmpty()) model.fuelType = vinEntry.fuelType;
        if (vinEntry.engineDescription != null && !vinEntry.engineDescription.isEmpty()) model.engineDescription = vinEntry.engineDescription;
        if (vinEntry.engineCode != null && !vinEntry.engineCode.isEmpty()) model.engineCode = vinEntry.engineCode;
        if (vinEntry.displacement != null && !vinEntry.displacement.isEmpty()) model.displacement = vinEntry.displacement;
        if (vinEntry.horsepower != null && !vinEntry.horsepower.isEmpty()) model.horsepower = vinEntry.horsepower;
        if (vinEntry.torqueNm != null && !vinEntry.torqueNm.isEmpty()) model.torqueNm = vinEntry.torqueNm;
        if (vinEntry.trim != null && !vinEntry.trim.isEmpty()) model.trim = vinEntry.trim;
        if (vinEntry.modelYears != null && !vinEntry.modelYears.isEmpty()) model.modelYears = vinEntry.modelYears;
    }

    /**
     * Uses the last path segment of the first ECU's dir, minus a trailing '.mcf', so
     * 'src/x1_abc.mcf' gives 'x1_abc'. Without a usable dir, an id starting 'mb-' in any case
     * gives the rest with hyphens turned into underscores, so 'MB-x1-abc' becomes 'x1_abc'.
     */
    private static String deriveMercedesConfig(Model model) {
        if (model.ecus != null && !model.ecus.isEmpty()) {
            String dir = model.ecus.get(0).dir;
            if (dir != null && !dir.isEmpty()) {
                int slash = dir.lastIndexOf('/');
                if (slash >= 0) dir = dir.substring(slash + 1);
                if (dir.endsWith(".mcf")) dir = dir.substring(0, dir.length() - 4);
                return dir;
            }
        }
        if (model.id != null && model.id.regionMatches(true, 0, "mb-", 0, 3)) {
            return model.id.substring(3).replace('-', '_');
        }
        return "";
    }

    /**
     * Tries the lowercase config first, then the same string with hyphens as underscores, so
     * 'X1-ABC' finds an entry stored under 'x1_abc'.
     */
    private static MercedesVinEntry lookupMercedesVinEntry(String config) {
        if (config == null || config.isEmpty() || MERCEDES_VIN_BY_CONFIG.isEmpty()) return null;
        MercedesVinEntry entry = MERCEDES_VIN_BY_CONFIG.get(config.toLowerCase(Locale.US));
        if (entry != null) return entry;
        return MERCEDES_VIN_BY_CONFIG.get(config.replace('-', '_').toLowerCase(Locale.US));
    }

    /**
     * Reads the config-indexed VIN file, whose 'series' object maps each series name to an array
     * of variant objects. Each variant with a config is stored under its lowercase config, with a
     * later duplicate replacing an earlier one. Its VIN code, when present, is mapped to that
     * config. Any parse error clears both tables, so a half-read file never leaves partial data.
     */
    private void loadMercedesVinModelIndex() {
        // Clearing first means a missing file leaves the tables empty, which in turn makes
        // loadIndex drop every model of the config-indexed brand.
        MERCEDES_VIN_BY_CONFIG.clear();
        MERCEDES_VIN_CODE_TO_CONFIG.clear();
        String json = readMercedesVinModelIndexJson();
        if (json == null || json.isEmpty()) return;
        try {
            JSONObject seriesRoot = new JSONObject(json).optJSONObject("series");
            if (seriesRoot == null) return;
            Iterator<String> seriesKeys = seriesRoot.keys();
            while (seriesKeys.hasNext()) {
                String series = seriesKeys.next();
                JSONArray variants = seriesRoot.optJSONArray(series);
                if (variants == null) continue;
                for (int i = 0; i < variants.length(); i++) {
                    JSONObject ov = variants.optJSONObject(i);
                    if (ov == null) continue;
                    MercedesVinEntry entry = new MercedesVinEntry();
                    entry.series = series;
                    entry.config = ov.optString("config");
                    entry.displaySorted = firstNonEmptyJson(ov, "displaySorted", "display_sorted");
                    entry.sortKey = firstNonEmptyJson(ov, "sortKey", "sort_key");
                    entry.vinCode = firstNonEmptyJson(ov, "vinCode", "vin_code");
                    JSONObject vehicle = ov.optJSONObject("vehicle");
                    if (vehicle != null) {
                        entry.chassisCode = firstNonEmptyJson(vehicle, "chassis");
                        entry.modelLine = firstNonEmptyJson(vehicle, "model");
                        entry.generation = firstNonEmptyJson(vehicle, "generation");
                        entry.segment = firstNonEmptyJson(vehicle, "segment");
                        entry.vehicleType = firstNonEmptyJson(vehicle, "type");
                        entry.fuelType = firstNonEmptyJson(vehicle, "fuel");
                        entry.engineDescription = firstNonEmptyJson(vehicle, "engine_description", "engineDescription");
                        entry.engineCode = firstNonEmptyJson(vehicle, "engine_code", "engineCode");
                        entry.displacement = firstNonEmptyJson(vehicle, "displacement");
                        entry.horsepower = firstNonEmptyJson(vehicle, "horsepower", "hp");
                        entry.torqueNm = firstNonEmptyJson(vehicle, "torque_nm", "torqueNm");
                        entry.trim = firstNonEmptyJson(vehicle, "trim");
                        entry.modelYears = firstNonEmptyJson(vehicle, "model_years", "modelYears");
                    }
                    // Fills a missing sort key and label the same way the model metadata step
                    // does, so table-driven and derived models sort and display consistently.
                    if (entry.sortKey.isEmpty() && !entry.config.isEmpty()) entry.sortKey = series + "|" + entry.config;
                    if (entry.displaySorted.isEmpty() && !entry.config.isEmpty()) entry.displaySorted = series + " / " + entry.config;
                    if (!entry.config.isEmpty()) MERCEDES_VIN_BY_CONFIG.put(entry.config.toLowerCase(Locale.US), entry);
                    if (!entry.vinCode.isEmpty() && !entry.config.isEmpty()) MERCEDES_VIN_CODE_TO_CONFIG.put(entry.vinCode.toLowerCase(Locale.US), entry.config);
                }
            }
        } catch (Exception ignored) {
            MERCEDES_VIN_BY_CONFIG.clear();
            MERCEDES_VIN_CODE_TO_CONFIG.clear();
        }
    }

    /**
     * Reads the optional prefix-rule file: a 'rules' array of objects that carry 'modelId' or
     * 'model_id' and a 'prefixes' array. Prefixes are trimmed and blanks skipped, and any parse
     * error empties the list.
     */
    private static void loadPorscheVinModelIndex(AssetManager assets) {
        PORSCHE_VIN_RULES.clear();
        if (assets == null) return;
        String json = null;
        try (InputStream in = assets.open("sdx-data/porsche_vin_model_index.json")) {
            json = readText(in);
        } catch (Exception ignored) {
            // The Porsche VIN index asset is optional.
        }
        if (json == null || json.isEmpty()) return;
        try {
            JSONArray rules = new JSONObject(json).optJSONArray("rules");
            if (rules == null) return;
            for (int i = 0; i < rules.length(); i++) {
                JSONObject ruleObj = rules.optJSONObject(i);
                if (ruleObj == null) continue;
                PorscheVinRule rule = new PorscheVinRule();
                // 'modelId' wins whenever that key exists, even with an empty value; 'model_id' is
                // read only when it is absent.
                rule.modelId = ruleObj.optString("modelId", ruleObj.optString("model_id", ""));
                JSONArray prefixes = ruleObj.optJSONArray("prefixes");
                if (prefixes != null) {
                    for (int j = 0; j < prefixes.length(); j++) {
                        String prefix = prefixes.optString(j, "").trim();
                        if (!prefix.isEmpty()) rule.prefixes.add(prefix);
                    }
                }
                if (!rule.modelId.isEmpty() && !rule.prefixes.isEmpty()) PORSCHE_VIN_RULES.add(rule);
            }
        } catch (Exception ignored) {
            PORSCHE_VIN_RULES.clear();
        }
    }

    /**
     * Tries the standalone asset first and, if that can't be opened, the copy inside the
     * converted-data zip. If both fail the result is null, which the loader treats as no index.
     */
    private String readMercedesVinModelIndexJson() {
        try (InputStream in = assets.open("sdx-data/mercedes_vin_model_index.json")) {
            return readText(in);
        } catch (Exception ignored) {
            try {
                return readZipEntry("Data/brands/mercedes/indexes/vin_model_index.json");
            } catch (Exception ignoredZip) {
                return null;
            }
        }
    }

    /**
     * The VIN table must be loaded before loadIndex, which filters config-indexed models against
     * it, and the zip lookup must exist before any ECU path is resolved. Any exception stops the
     * remaining steps and appends one placeholder brand with id 'error' whose name carries the
     * message; brands already loaded stay in the list.
     */
    public SdxAssetRepository(AssetManager assets){
        this.assets = assets;
        this.mercedesExportCatalog = new MercedesExportCatalog(assets);
        try { buildZipLookup(); loadMercedesVinModelIndex(); loadPorscheVinModelIndex(assets); loadIndex(); }
        catch(Exception ex){ Brand b = new Brand(); b.id="error"; b.name="Index load error: " + ex.getMessage(); brands.add(b); }
    }

    /**
     * Returns the live internal list rather than a copy, so changes made by a caller affect this
     * repository.
     */
    public ArrayList<Brand> getBrands(){ return brands; }

    /**
     * Returns the cached definition when one exists for the same brand, dir, files and id.
     * Otherwise it resolves the zip path and remembers it on the Ecu, parses the entry, and for
     * the config-indexed brand merges export catalogue rows before caching. With no matching entry
     * it returns an uncached index-only definition. Any exception, including a null ecu, gives an
     * uncached 'Load Error' definition with the message as a note.
     */
    public EcuDef loadEcuDef(String brandId, Ecu ecu){
        try {
            // Null parts become empty strings so the key stays stable. Brand 'b1' with dir 'd',
            // files 'abs' and id '7' gives 'b1|d|abs|7'.
            String key = brandId + "|" + safeCacheKey(ecu.dir) + "|" + safeCacheKey(ecu.files) + "|" + safeCacheKey(ecu.id);
            EcuDef cached = defCache.get(key);
            if(cached != null) return cached;
            String path = ecu.zipPath;
            if(path == null || path.isEmpty()){
                path = resolveZipPath(brandId, ecu);
                ecu.zipPath = path;
            }
            if(path == null || path.isEmpty()){
                return syntheticEcuDef(ecu, "No converted ECU JSON matched this ECU index entry. Showing index data only.");
            }
            // Each read reopens the zip and scans forward to the entry, which is why parsed
            // results are cached.
            String json = readZipEntry(path);
            JSONObject root = new JSONObject(json);
            EcuDef def = parseEcuDef(root, path);
            if("mercedes".equalsIgnoreCase(brandId)) enrichMercedesExportRows(ecu, def);
            defCache.put(key, def);
            return def;
        } catch(Exception ex){
            EcuDef def = new EcuDef();
            def.vehicle = "Load Error";
            def.ecu = ecu != null ? ecu.name : "Unknown ECU";
            def.notes.add("Could not load ECU definition: " + ex.getMessage());
            return def;
        }
    }

    /**
     * Parses the app index: a 'brands' array whose brands hold 'models', which in turn hold 'ecus'
     * with optional 'lines' flags. Missing names fall back to ids. Unlike the optional VIN files,
     * a missing index asset or a malformed array element throws to the constructor.
     */
    private void loadIndex() throws Exception {
        String json;
        try (InputStream in = assets.open("sdx-data/sdx_android_index.json")) { json = readText(in); }
        JSONArray jb = new JSONObject(json).getJSONArray("brands");
        for(int i=0;i<jb.length();i++){
            JSONObject ob = jb.getJSONObject(i); Brand b = new Brand();
            b.id = ob.optString("id"); b.name = ob.optString("name", b.id); b.format = ob.optString("format"); b.mappingStatus = ob.optString("mappingStatus");
            JSONArray jm = ob.optJSONArray("models");
            if(jm!=null){
                for(int mi=0;mi<jm.length();mi++){
                    JSONObject om = jm.getJSONObject(mi); Model m = new Model();
                    m.id=om.optString("id"); m.name=om.optString("name", m.id); m.source=om.optString("source");
                    m.sourceGroup=om.optString("sourceGroup");
                    m.series=om.optString("series");
                    m.config=om.optString("config");
                    m.displaySorted=firstNonEmptyJson(om, "displaySorted", "display_sorted");
                    m.sortKey=firstNonEmptyJson(om, "sortKey", "sort_key");
                    m.ecuCount=om.optInt("ecuCount", 0);
                    JSONArray jsg = om.optJSONArray("sourceGroups"); if(jsg!=null) for(int sgi=0;sgi<jsg.length();sgi++) m.sourceGroups.add(jsg.optString(sgi));
                    JSONArray je = om.optJSONArray("ecus");
                    if(je!=null){
                        for(int ei=0;ei<je.length();ei++){ JSONObject oe = je.getJSONObject(ei); Ecu e = new Ecu();
                            e.id=oe.optString("id"); e.name=oe.optString("name", e.id); e.dir=oe.optString("dir"); e.files=oe.optString("files"); e.sourceGroup=oe.optString("sourceGroup");
                            e.mapStatus=oe.optString("mapStatus"); e.era=oe.optString("era"); e.iso1=oe.optString("iso1"); e.iso2=oe.optString("iso2"); e.mappingNote=oe.optString("mappingNote");
                            JSONObject lines=oe.optJSONObject("lines"); if(lines!=null){ e.can=lines.optBoolean("can"); e.iso1Line=lines.optBoolean("iso1"); e.iso2Line=lines.optBoolean("iso2"); e.rs232=lines.optBoolean("rs232"); }
                            m.ecus.add(e); }
                    }
                    // For the config-indexed brand, the model is completed from the VIN table and
                    // then skipped unless its config is in the table. Other brands keep every
                    // model.
                    if("mercedes".equalsIgnoreCase(b.id)) {
                        populateMercedesModelMetadata(m);
                        if (!isSupportedMercedesConfig(m.config)) {
                            continue;
                        }
                    }
                    b.models.add(m);
                }
            }
            brands.add(b);
        }
    }

    /**
     * Returns the value of the first key that is non-empty, or an empty string, so one call
     * accepts both camelCase and snake_case spellings.
     */
    private static String firstNonEmptyJson(JSONObject o, String... keys) {
        for (String k : keys) {
            String v = o.optString(k);
            if (v != null && !v.isEmpty()) return v;
        }
        return "";
    }

    /**
     * Walks every zip entry once, keeping only names that end in '.json'. For
     * 'Data/brands/b1/ecu-defs/abs.json' it records the path and maps both 'abs' and 'b1|abs' to
     * it. Later entries with the same key overwrite earlier ones.
     */
    private void buildZipLookup() throws Exception {
        ZipInputStream zis = new ZipInputStream(assets.open("sdx-data/sdx_converted_data_json.zip")); ZipEntry ze;
        try { while((ze=zis.getNextEntry())!=null){ String name=ze.getName(); if(!name.endsWith(".json")) continue; allZipJsonPaths.add(name); String stem=fileStem(name); zipPathByStem.put(stem,name); String brand=extractBrand(name); if(brand!=null) zipPathByBrandStem.put(brand+"|"+stem,name); } }
        finally{ zis.close(); }
    }

    /**
     * Finds the zip entry for an ECU, trying exact stem lookups before fuzzy matching. The
     * brand-qualified stem wins first. Next comes a global stem, if its folder brand agrees or it
     * has none. For the live-mapped brand, the same two lookups are then repeated with its sd2 or
     * sd3 stem prefix removed.
     */
    private String resolveZipPath(String brandId, Ecu ecu){
        if(ecu==null) return null;
        String files = ecu.files == null ? "" : ecu.files;
        String name = ecu.name == null ? "" : ecu.name;
        if(!files.isEmpty()){
            String byBrandStem = zipPathByBrandStem.get(brandId + "|" + files);
            if(byBrandStem != null) return byBrandStem;
            String byStem = zipPathByStem.get(files);
            if(byStem != null && zipPathAllowedForBrand(byStem, brandId)) return byStem;
            if("maserati".equalsIgnoreCase(brandId)){
                String alt = stripMaseratiIndexStem(files);
                if(!alt.equals(files)){
                    String altByBrandStem = zipPathByBrandStem.get(brandId + "|" + alt);
                    if(altByBrandStem != null) return altByBrandStem;
                    byStem = zipPathByStem.get(alt);
                    if(byStem != null && zipPathAllowedForBrand(byStem, brandId)) return byStem;
                }
            }
        }
        String normFiles = normalize(files);
        String normName = normalize(name);
        String best = null;
        int bestScore = -1;
        // Scores entries under this brand's ecu-defs folder using normalized text, so 'ABS_1' and
        // 'abs-1' both match a path holding 'abs1'. Files counts 100, name 80 and dir 40, plus
        // small bonuses for two folder names. For files 'ABS_1' and name 'ABS',
        // 'Data/brands/b1/ecu-defs/abs1.json' scores 180. Ties keep the first path in zip order.
        for(String path : allZipJsonPaths){
            // The prefix test is case-sensitive, so the brand id must match the folder name
            // exactly.
            if(!path.startsWith("Data/brands/" + brandId + "/ecu-defs/")) continue;
            String normPath = normalize(path);
            int score = 0;
            if(!normFiles.isEmpty() && normPath.contains(normFiles)) score += 100;
            if(!normName.isEmpty() && normPath.contains(normName)) score += 80;
            if(ecu.dir != null && !ecu.dir.isEmpty() && normPath.contains(normalize(ecu.dir))) score += 40;
            if(path.contains("backend-integrated")) score += 15;
            if(path.contains("backend-forward-profiles")) score += 10;
            if(score > bestScore){ bestScore = score; best = path; }
        }
        if(bestScore > 0) return best;
        // Fallback across all brand-compatible entries, returning the first in zip order that
        // contains either normalized string.
        for(String path : allZipJsonPaths){
            if(!zipPathAllowedForBrand(path, brandId)) continue;
            String normPath = normalize(path);
            if((!normFiles.isEmpty() && normPath.contains(normFiles)) || (!normName.isEmpty() && normPath.contains(normName))) return path;
        }
        return null;
    }

    /**
     * Allows a path when no brand is given, when the path has no Data/brands/<brand>/ segment, or
     * when that segment equals the brand ignoring case.
     */
    private static boolean zipPathAllowedForBrand(String path, String brandId) {
        if (path == null) return false;
        if (brandId == null || brandId.isEmpty()) return true;
        String pathBrand = extractBrand(path);
        if (pathBrand == null) return true;
        return pathBrand.equalsIgnoreCase(brandId);
    }

    /**
     * Lowercases with Locale.US and keeps only ASCII letters and digits, so 'ABS_Unit-2.mcf'
     * becomes 'absunit2mcf'.
     */
    private static String normalize(String s){
        if(s == null) return "";
        StringBuilder sb = new StringBuilder();
        s = s.toLowerCase(Locale.US);
        for(int i=0;i<s.length();i++){
            char c = s.charAt(i);
            if((c>='a'&&c<='z')||(c>='0'&&c<='9')) sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Streams the zip from the start until the exact entry name is found, then reads only that
     * entry's bytes. An absent entry raises FileNotFoundException carrying the path.
     */
    private String readZipEntry(String path) throws Exception{
        ZipInputStream zis = new ZipInputStream(assets.open("sdx-data/sdx_converted_data_json.zip")); ZipEntry ze;
        try { while((ze=zis.getNextEntry())!=null){ if(path.equals(ze.getName())) return readText(zis); } throw new FileNotFoundException(path); }
        finally{ zis.close(); }
    }

    /**
     * Lets the export catalogue add rows and counts the coding and procedure rows it added. Those
     * counts are added to the audit counts, and the definition is marked audited even when it
     * began index-only. Taking the max with zero keeps a shrinking list from subtracting. Label
     * and status normalization then covers all coding, programming and procedure rows, not only
     * the added ones.
     */
    private void enrichMercedesExportRows(Ecu ecu, EcuDef def) {
        if (mercedesExportCatalog == null || !mercedesExportCatalog.isLoaded() || def == null) return;
        // Prefers the index ECU name and falls back to the name parsed from the definition.
        String ecuName = ecu != null && ecu.name != null && !ecu.name.isEmpty() ? ecu.name : def.ecu;
        int codingBefore = def.coding.size();
        int procedureBefore = def.procedures.size();
        mercedesExportCatalog.enrichEcuDef(ecuName, def);
        int addedCoding = Math.max(0, def.coding.size() - codingBefore);
        int addedProcedures = Math.max(0, def.procedures.size() - procedureBefore);
        if (addedCoding > 0 || addedProcedures > 0) {
            def.auditedSource = true;
            def.auditedCodingRows += addedCoding;
            def.auditedProcedureRows += addedProcedures;
        }
        normalizeMercedesExecutableLabels(def);
    }

    /**
     * Renames viewer-style coding/programming labels to their executable
     * wording and normalizes the export status of coding and procedure rows.
     */
    private static void normalizeMercedesExecutableLabels(EcuDef def) {
        if (def == null) return;
        renameMercedesViewerLabels(def.coding);
        renameMercedesViewerLabels(def.programming);
        normalizeMercedesExecutionStatuses(def.coding);
        normalizeMercedesExecutionStatuses(def.procedures);
    }

    /**
     * Only exact, case-sensitive whole-name matches count. The first matching pair renames the
     * row, and the loop moves on to the next row.
     */
    private static void renameMercedesViewerLabels(ArrayList<DefItem> items) {
        if (items == null) return;
        String[][] renames = new String[][]{
                {"Raw coding / variant viewer", "Read / write variant coding"},
                {"Market configuration viewer", "Execute market configuration coding"},
                {"Language / units viewer", "Execute language / units coding"},
                {"Lighting / DRL configuration viewer", "Execute lighting / DRL coding"},
                {"Buzzer / warning configuration viewer", "Execute buzzer / warning coding"}
        };
        for (DefItem item : items) {
            if (item == null || item.name == null) continue;
            for (String[] pair : renames) {
                if (pair[0].equals(item.name)) {
                    item.name = pair[1];
                    break;
                }
            }
        }
    }

    /**
     * Each status is passed through the catalogue's normalizer row by row; null rows are skipped.
     */
    private static void normalizeMercedesExecutionStatuses(ArrayList<DefItem> items) {
        if (items == null) return;
        for (DefItem item : items) {
            if (item == null) continue;
            item.status = MercedesExportCatalog.normalizeExportStatus(item.status);
        }
    }

    /**
     * Builds a definition from index data alone when no converted JSON matched. It goes through
     * the same default filling as a parsed definition, but audit counts are never captured here,
     * so they stay zero unless export enrichment adds rows.
     */
    private EcuDef syntheticEcuDef(Ecu ecu, String note){
        EcuDef d = new EcuDef();
        d.vehicle = "Index Only";
        d.ecu = ecu != null ? ecu.name : "Unknown ECU";
        d.schema = "synthetic-index-only";
        d.source = "sdx_android_index.json";
        d.rawPath = "";
        if(ecu != null){
            d.mappingStatus = ecu.mapStatus;
            d.era = ecu.era;
            // Each line flag writes the same 'line' key, in the order CAN, ISO1, ISO2, RS232, so
            // when several flags are set the last one put wins.
            if(ecu.can) d.protocol.put("line", "CAN");
            if(ecu.iso1Line) d.protocol.put("line", "ISO1");
            if(ecu.iso2Line) d.protocol.put("line", "ISO2");
            if(ecu.rs232) d.protocol.put("line", "RS232");
            if(ecu.iso1 != null && !ecu.iso1.isEmpty()) d.protocol.put("iso1", ecu.iso1);
            if(ecu.iso2 != null && !ecu.iso2.isEmpty()) d.protocol.put("iso2", ecu.iso2);
            d.notes.add("ECU index ID: " + ecu.id);
            d.notes.add("Files stem: " + ecu.files);
            d.notes.add("Directory: " + ecu.dir);
        }
        d.notes.add(note);
        ensureCompleteness(d);
        enrichMercedesExportRows(ecu, d);
        return d;
    }

    /**
     * Parses one converted definition. Scalars and the protocol and j2534 objects are copied
     * first, and for the live-mapped brand the JSON is rewritten before the row arrays are read.
     * Faults are named with their code first, while every other section uses name-like keys.
     */
    private EcuDef parseEcuDef(JSONObject root, String path){
        EcuDef d = new EcuDef();
        d.rawPath = path;
        d.vehicle=root.optString("vehicle"); d.ecu=root.optString("ecu"); d.schema=root.optString("schema"); d.source=root.optString("source");
        d.mappingStatus=root.optString("mappingStatus"); d.era=root.optString("era"); flattenObject(root.optJSONObject("protocol"), d.protocol);
        flattenObject(root.optJSONObject("j2534"), d.j2534);
        if(isMaseratiEcuDef(path, root)){
            normalizeMaseratiLiveMappedFaultJson(root);
        }
        parseItems(root.optJSONArray("parameters"), d.parameters, "name");
        parseItems(root.optJSONArray("faults"), d.faults, "code");
        parseItems(root.optJSONArray("faultcodes"), d.faultcodes, "name");
        parseItems(root.optJSONArray("actuators"), d.actuators, "name");
        parseItems(root.optJSONArray("cycles"), d.cycles, "name");
        parseItems(root.optJSONArray("procedures"), d.procedures, "name");
        parseItems(root.optJSONArray("coding"), d.coding, "name");
        parseItems(root.optJSONArray("programming"), d.programming, "name");
        parseItems(root.optJSONArray("activeDiagnoses"), d.activeDiagnoses, "name");
        parseItems(root.optJSONArray("actions"), d.actions, "name");
        parseItems(root.optJSONArray("faultDetails"), d.faultDetails, "name");
        // Notes come from 'developerDataNotes'. Only when that yields nothing are the mapping note
        // and a non-empty mapping status used instead.
        parseStringArray(root.optJSONArray("developerDataNotes"), d.notes);
        if(d.notes.isEmpty()){
            if(root.has("mappingNote")) d.notes.add(root.optString("mappingNote"));
            if(root.has("mappingStatus") && !root.optString("mappingStatus").isEmpty()) d.notes.add("Mapping status: " + root.optString("mappingStatus"));
        }
        // Runs before captureAuditedCounts so merged source rows, which keep audited=true, count
        // as fault guide rows. Rows added by ensureCompleteness are created with
        // audited=false.
        populateFaultDetailsFromSourceRows(d);
        captureAuditedCounts(d);
        ensureCompleteness(d);
        return d;
    }

    /**
     * Counts the rows flagged audited in each section, which at this point are exactly the rows
     * parsed from the JSON or merged from them, and marks the definition as source-backed.
     */
    private static void captureAuditedCounts(EcuDef d) {
        if (d == null) return;
        d.auditedSource = true;
        d.auditedParameterRows = countAudited(d.parameters);
        d.auditedFaultRows = countAudited(d.faults);
        d.auditedFaultCodeRows = countAudited(d.faultcodes);
        d.auditedFaultGuideRows = countAudited(d.faultDetails);
        d.auditedActuatorRows = countAudited(d.actuators);
        d.auditedCycleRows = countAudited(d.cycles);
        d.auditedProcedureRows = countAudited(d.procedures);
        d.auditedCodingRows = countAudited(d.coding);
        d.auditedProgrammingRows = countAudited(d.programming);
        d.auditedActiveDiagnosisRows = countAudited(d.activeDiagnoses);
        d.auditedActionRows = countAudited(d.actions);
    }

    /**
     * Null rows, and rows made by item() or copyItems, are not counted.
     */
    private static int countAudited(ArrayList<DefItem> rows) {
        if (rows == null) return 0;
        int count = 0;
        for (DefItem row : rows) {
            if (row != null && row.audited) count++;
        }
        return count;
    }

    /**
     * Fills every empty part so the screens always have rows. It supplies placeholder vehicle,
     * ECU, schema, source and protocol values, generic parameters, fault codes, copied faults,
     * fault guides, actuators and cycles. Order matters: default fault codes are added before
     * being copied to faults and turned into guides, and guides are then extended for every fault
     * row.
     */
    private void ensureCompleteness(EcuDef d){
        if(d.vehicle == null || d.vehicle.isEmpty()) d.vehicle = "Vehicle";
        if(d.ecu == null || d.ecu.isEmpty()) d.ecu = "ECU";
        if(d.schema == null || d.schema.isEmpty()) d.schema = "kd-sdx-android-v2";
        if(d.source == null || d.source.isEmpty()) d.source = "SDx data catalogue";
        if(d.protocol.isEmpty()) d.protocol.put("family", "SDx");
        if(d.parameters.isEmpty()) addDefaultParameters(d);
        // For a live-mapped fault catalogue, the empty fault arrays are expected because its
        // guides live in faultDetails, so generic codes and copies are not added.
        boolean maseratiLiveMappedCatalog = isMaseratiLiveMappedFaultCatalog(d);
        if(d.faultcodes.isEmpty() && d.faults.isEmpty() && !maseratiLiveMappedCatalog) addDefaultFaultCodes(d);
        if(d.faults.isEmpty() && !maseratiLiveMappedCatalog) copyFaultCodesToFaults(d);
        if(d.faultDetails.isEmpty()) buildFaultGuidesFromFaultCodes(d);
        enhanceFaultGuides(d);
        if(d.actuators.isEmpty()) addDefaultActuators(d);
        if(d.cycles.isEmpty()) addDefaultCycles(d);
        // Active diagnoses are copied after actuator defaults, so they mirror the generic
        // actuators when the source has neither section.
        if(d.activeDiagnoses.isEmpty()) copyItems(d.actuators, d.activeDiagnoses, "");
        // Procedures are not defaulted here, so actions stay empty when the source has no
        // procedures.
        if(d.actions.isEmpty()) copyItems(d.procedures, d.actions, "");
    }

    private static String safeCacheKey(String s){ return s == null ? "" : s; }

    /**
     * Twelve generic parameter names with empty status and detail, used only when the source gives
     * none.
     */
    private void addDefaultParameters(EcuDef d){
        String[] names = new String[]{"Battery voltage","ECU supply voltage","Ignition status","ECU communication status","ECU identification","DTC count","Engine speed","Vehicle speed","Coolant temperature","Intake air temperature","Throttle position","Lambda / oxygen sensor status"};
        for(int i=0;i<names.length;i++){ d.parameters.add(item(names[i], "", "")); }
    }
    /**
     * Generic code list used only when the source has neither faultcodes nor faults. Each row is
     * named 'code - description', and its detail lists the code, the description and five checks
     * on separate lines.
     */
    private void addDefaultFaultCodes(EcuDef d){
        String[][] codes = new String[][]{
            {"P0100","Mass or volume air flow circuit"},{"P0101","Mass or volume air flow range/performance"},{"P0105","Manifold absolute pressure / barometric pressure circuit"},{"P0110","Intake air temperature circuit"},{"P0115","Engine coolant temperature circuit"},{"P0120","Throttle / pedal position sensor circuit"},{"P0130","Oxygen sensor circuit bank 1 sensor 1"},{"P0135","Oxygen sensor heater circuit bank 1 sensor 1"},{"P0170","Fuel trim malfunction"},{"P0171","System too lean"},{"P0172","System too rich"},{"P0200","Injector circuit malfunction"},{"P0300","Random/multiple cylinder misfire"},{"P0301","Cylinder 1 misfire"},{"P0302","Cylinder 2 misfire"},{"P0303","Cylinder 3 misfire"},{"P0304","Cylinder 4 misfire"},{"P0305","Cylinder 5 misfire"},{"P0306","Cylinder 6 misfire"},{"P0307","Cylinder 7 misfire"},{"P0308","Cylinder 8 misfire"},{"P0325","Knock sensor circuit"},{"P0335","Crankshaft position sensor circuit"},{"P0340","Camshaft position sensor circuit"},{"P0350","Ignition coil primary/secondary circuit"},{"P0420","Catalyst efficiency below threshold"},{"P0440","EVAP system malfunction"},{"P0500","Vehicle speed sensor"},{"P0560","System voltage malfunction"},{"P0600","Serial communication link"},{"P0601","Internal control module memory check sum"},{"P0605","Internal control module ROM error"},{"P0700","Transmission control system"},{"P0715","Input/turbine speed sensor circuit"},{"P0720","Output speed sensor circuit"},{"P1600","Manufacturer control / immobilizer or ECU communication"},{"U0001","High speed CAN communication bus"},{"U0100","Lost communication with ECM/PCM"},{"U0121","Lost communication with ABS control module"},{"U0140","Lost communication with body control module"},{"B1000","Body system manufacturer-specific fault"},{"C1000","Chassis system manufacturer-specific fault"}
        };
        for(String[] c : codes) d.faultcodes.add(item(c[0] + " - " + c[1], "", "Code: " + c[0] + "\nDescription: " + c[1] + "\nGuide:\n1. Confirm battery voltage and stable ECU communication.\n2. Read live data for the related sensor/actuator circuit.\n3. Inspect connector, pins, ground, supply, and wiring continuity.\n4. Compare value plausibility against vehicle condition.\n5. Repair the root cause, then clear the fault memory and re-read."));
    }
    /**
     * Copies at most the first 120 fault codes into faults as new unflagged rows that keep the
     * detail; the faults list is empty whenever this runs.
     */
    private void copyFaultCodesToFaults(EcuDef d){ int limit=Math.min(d.faultcodes.size(), 120); for(int i=0;i<limit;i++){ DefItem src=d.faultcodes.get(i); d.faults.add(item(src.name,"",src.detail == null ? "" : src.detail)); } }
    /**
     * Builds at most 120 guides, one per fault code, each holding the fault name and a generic
     * five-step check list.
     */
    private void buildFaultGuidesFromFaultCodes(EcuDef d){
        int limit=Math.min(d.faultcodes.size(), 120);
        for(int i=0;i<limit;i++){
            DefItem src=d.faultcodes.get(i);
            d.faultDetails.add(item(src.name,"","Fault: " + src.name + "\n\nChecks:\n1. Confirm battery voltage and ECU supply/ground.\n2. Read the related live parameter and compare with real vehicle state.\n3. Inspect connector pins, wiring continuity, fuse/relay feed, and ground path.\n4. Check for related faults in the same ECU and connected control units.\n5. Repair the root cause, then clear the fault memory and re-read."));
        }
    }
    /**
     * Extends guides first, then faults, then fault codes. Merged guide rows are the same objects
     * as the source fault rows, so the marker check stops a second guide being appended to them.
     */
    private void enhanceFaultGuides(EcuDef d){
        enhanceFaultRows(d.faultDetails, d);
        enhanceFaultRows(d.faults, d);
        enhanceFaultRows(d.faultcodes, d);
    }
    /**
     * Appends a generated guide unless the detail already contains 'professional guide:' in any
     * case, so repeated calls add it at most once per row. The appended text is not sanitized.
     */
    private void enhanceFaultRows(ArrayList<DefItem> rows, EcuDef d){
        if(rows == null) return;
        for(DefItem row : rows){
            if(row == null) continue;
            String detail = row.detail == null ? "" : row.detail;
            if(detail.toLowerCase(Locale.US).contains("professional guide:")) continue;
            String guide = professionalFaultGuide(row, d);
            row.detail = detail.isEmpty() ? guide : detail + "\n\n" + guide;
        }
    }

    /**
     * Picks a fault area by testing plain substrings of the lowercased row name, detail, ECU and
     * vehicle, together with the row's code prefix, in a fixed order; the first branch that
     * matches wins. For 'P0171 - System too lean' with an empty detail and neutral ECU and vehicle
     * names, no word matches, but the code starts with 'P017', giving the fuel trim / lambda area.
     */
    private String professionalFaultGuide(DefItem row, EcuDef d){
        String code = extractFaultCode(row);
        String probe = ((row.name == null ? "" : row.name) + " " + (row.detail == null ? "" : row.detail) + " " + (d == null ? "" : d.ecu + " " + d.vehicle)).toLowerCase(Locale.US);
        String area = "General ECU fault";
        String live = "battery voltage, ECU supply voltage, ignition state, and the parameter that matches the fault text";
        String inspect = "ECU connector locking, pins, wiring continuity, fuse/relay feed, and ground path";
        String actuator = "related actuator output test only after supply/ground and wiring checks pass";

        // Network is tested first, so any text containing 'can' or 'communication' lands here
        // before the voltage or misfire checks.
        if(probe.contains("can") || probe.contains("communication") || code.startsWith("U")){
            area = "CAN / network communication";
            live = "network status, ECU online state, terminal voltage, and gateway/diagnostic communication counters";
            inspect = "CAN-H/CAN-L resistance, twisted pair continuity, gateway connector pins, terminal power, and grounds";
            actuator = "no actuator test until communication is stable";
        } else if(probe.contains("voltage") || probe.contains("battery") || code.equals("P0560")){
            area = "power supply / voltage";
            live = "battery voltage during key-on, cranking, and engine running; ECU internal supply voltage if available";
            inspect = "battery, alternator output, main relay, fuse box feeds, voltage drop on positive and ground cables";
            actuator = "relay activation/output test after voltage stability is confirmed";
        } else if(probe.contains("misfire") || code.startsWith("P030")){
            area = "misfire / combustion";
            live = "misfire counters, RPM stability, fuel trims, lambda correction, injector time, and coil dwell";
            inspect = "spark plug, coil, injector connector, compression/leakdown, fuel pressure, and intake/vacuum leaks";
            actuator = "coil and injector cut-off tests on the affected cylinder";
        } else if(probe.contains("oxygen") || probe.contains("lambda") || code.startsWith("P013") || code.startsWith("P017")){
            area = "fuel trim / lambda control";
            live = "lambda sensor voltage/current, short/long fuel trim, air mass, coolant temperature, and exhaust leak indicators";
            inspect = "lambda heater power/ground, sensor wiring near exhaust heat, intake leaks, fuel pressure, and MAF/MAP plausibility";
            actuator = "EVAP purge and fuel pump relay tests if supported";
        } else if(probe.contains("throttle") || probe.contains("pedal") || code.startsWith("P012")){
            area = "throttle / pedal plausibility";
            live = "accelerator pedal tracks, throttle angle tracks, learned throttle values, and supply/reference voltage";
            inspect = "throttle body connector, pedal connector, 5V reference, ground, harness tension, and adaptation status";
            actuator = "throttle actuator sweep/adaptation test if supported";
        } else if(probe.contains("abs") || probe.contains("wheel") || code.startsWith("C")){
            area = "chassis / ABS / stability";
            live = "individual wheel speeds, brake switch, steering angle, yaw/lateral sensors, and pump/valve status";
            inspect = "wheel speed sensor gap, tone ring, hub bearing play, ABS module power/ground, and brake pressure sensor wiring";
            actuator = "ABS pump and solenoid cycle only with safe workshop setup";
        } else if(probe.contains("airbag") || probe.contains("srs") || code.startsWith("B")){
            area = "body / SRS / restraint";
            live = "SRS ECU supply voltage, crash status, seat occupancy/buckle status, and resistance values where supported";
            inspect = "battery state, SRS connectors, seat wiring, pretensioner/squib circuits, water ingress, and correct part coding";
            actuator = "do not run output tests on pyrotechnic circuits";
        } else if(probe.contains("gear") || probe.contains("clutch") || probe.contains("transmission") || code.startsWith("P07")){
            area = "gearbox / clutch control";
            live = "gear selected/engaged, clutch position, hydraulic pressure, pump status, input/output speed, and brake switch";
            inspect = "hydraulic fluid/pressure, pump relay, actuator connectors, gearbox speed sensors, and clutch wear/adaptation data";
            actuator = "pump, gear actuator, and clutch self-learning routines only when preconditions are met";
        } else if(probe.contains("suspension") || probe.contains("damper")){
            area = "suspension / damper control";
            live = "ride height, damper current/status, acceleration sensors, steering angle, and supply voltage";
            inspect = "height sensors, damper connectors, control module grounds, and harness movement at suspension points";
            actuator = "damper/valve cycle or calibration procedure on a level surface";
        }

        // The area line carries the extracted code, or 'source row' when none was found.
        return "Professional guide:\n"
                + "Area: " + area + " (" + (code.isEmpty() ? "source row" : code) + ")\n"
                + "1. Save a before-repair fault report and freeze-frame/live values if available.\n"
                + "2. Confirm battery voltage, ECU supply, ECU ground, and stable diagnostic communication before chasing the component.\n"
                + "3. Read live data: " + live + ".\n"
                + "4. Inspect/test: " + inspect + ".\n"
                + "5. Run: " + actuator + ".\n"
                + "6. Repair the root cause, clear faults, key-cycle the vehicle, then re-read the same ECU and related ECUs.";
    }

    /**
     * Finds the first whole-word code made of P, C, B or U followed by four hex digits in the
     * upper-cased name and detail. 'p0420 catalyst' gives 'P0420', while 'XP04201' gives an empty
     * string.
     */
    private String extractFaultCode(DefItem row){
        String src = ((row == null ? "" : (row.name == null ? "" : row.name) + " " + (row.detail == null ? "" : row.detail))).toUpperCase(Locale.US);
        Matcher m = Pattern.compile("\\b([PCBU][0-9A-F]{4})\\b").matcher(src);
        if(m.find()) return m.group(1);
        return "";
    }

    /**
     * Merges source fault codes and faults into guides only when the source gave none, keyed by
     * faultRowKey. The merged rows are the same objects and stay flagged audited.
     */
    private void populateFaultDetailsFromSourceRows(EcuDef d){
        if(!d.faultDetails.isEmpty()) return;
        LinkedHashMap<String, DefItem> merged = new LinkedHashMap<>();
        mergeFaultGuideRows(merged, d.faultcodes);
        mergeFaultGuideRows(merged, d.faults);
        d.faultDetails.addAll(merged.values());
    }

    /**
     * Removes the first matching sd2 or sd3 brand prefix, in hyphen or underscore form and
     * ignoring case. Other stems come back unchanged, and null becomes empty.
     */
    private static String stripMaseratiIndexStem(String files) {
        if (files == null || files.isEmpty()) return files == null ? "" : files;
        String[] prefixes = new String[]{
                "sd2-maserati-",
                "sd2_maserati_",
                "sd3-maserati-",
                "sd3_maserati_"
        };
        for (String prefix : prefixes) {
            if (files.regionMatches(true, 0, prefix, 0, prefix.length())) {
                return files.substring(prefix.length());
            }
        }
        return files;
    }

    /**
     * Recognizes the live-mapped brand by its folder segment in the path, or by the brand word
     * anywhere in the schema, ignoring case.
     */
    private static boolean isMaseratiEcuDef(String path, JSONObject root) {
        if (path != null && path.contains("/maserati/")) return true;
        if (root == null) return false;
        String schema = root.optString("schema", "");
        return schema.toLowerCase(Locale.US).contains("maserati");
    }

    /**
     * When no faultDetails[] exist, moves synthetic "Read DTC" help rows from
     * faultcodes[] and faults[] into faultDetails[] and empties both arrays.
     */
    private void normalizeMaseratiLiveMappedFaultJson(JSONObject root) {
        JSONArray existing = root.optJSONArray("faultDetails");
        if (existing != null && existing.length() > 0) return;
        LinkedHashMap<String, JSONObject> guidesByKey = new LinkedHashMap<>();
        collectMaseratiLiveMappedGuides(root, root.optJSONArray("faultcodes"), guidesByKey);
        collectMaseratiLiveMappedGuides(root, root.optJSONArray("faults"), guidesByKey);
        // With no help rows found, the arrays are left as they were. When any is found, both fault
        // arrays are replaced with empty ones, so their other rows are dropped as well.
        if (guidesByKey.isEmpty()) return;
        JSONArray out = new JSONArray();
        for (JSONObject guide : guidesByKey.values()) out.put(guide);
        try {
            root.put("faultDetails", out);
            root.put("faultcodes", new JSONArray());
            root.put("faults", new JSONArray());
        } catch (JSONException ignored) {
        }
    }

    /**
     * Keeps the first guide per key, keyed by guideCategory, then id, then name, then
     * 'guide-<index>'. Rows from faultcodes are seen before rows from faults, so they win on a
     * shared key.
     */
    private void collectMaseratiLiveMappedGuides(JSONObject root, JSONArray rows, LinkedHashMap<String, JSONObject> out) {
        if (rows == null) return;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (!isSyntheticLiveMappedDtcRow(row)) continue;
            String key = row.optString("guideCategory", row.optString("id", row.optString("name", "guide-" + i)));
            if (!out.containsKey(key)) {
                try {
                    out.put(key, buildMaseratiLiveMappedGuideEntry(root, row));
                } catch (JSONException ignored) {
                }
            }
        }
    }

    /**
     * A row counts as help if its id is DTC_READ, its code is 'Read DTC', its source contains
     * LIVE_MAPPED_DTC_HELP, or its name starts with 'Read DTC'; the id, code and name tests ignore
     * case.
     */
    private static boolean isSyntheticLiveMappedDtcRow(JSONObject row) {
        if (row == null) return false;
        if ("DTC_READ".equalsIgnoreCase(row.optString("id"))) return true;
        if ("Read DTC".equalsIgnoreCase(row.optString("code"))) return true;
        if (row.optString("source", "").contains("LIVE_MAPPED_DTC_HELP")) return true;
        String name = row.optString("name", "");
        return name.regionMatches(true, 0, "Read DTC", 0, "Read DTC".length());
    }

    /**
     * Builds a JSON row that parseItems later reads like any source guide. Its name comes from
     * category and ECU, its status from 'status' or 'grid_status', and its description from
     * labelled lines followed by steps from the root's faultLanguageMap.ing array.
     */
    private JSONObject buildMaseratiLiveMappedGuideEntry(JSONObject root, JSONObject srcRow) throws JSONException {
        JSONObject guide = new JSONObject();
        String category = srcRow.optString("guideCategory", "");
        String ecu = root.optString("ecu", "ECU");
        guide.put("name", formatMaseratiGuideCategoryTitle(category, ecu));
        guide.put("status", firstNonEmptyJson(srcRow, "status", "grid_status"));
        guide.put("source", "maserati-live-mapped-guide");
        String guideText = firstNonEmptyJson(srcRow, "guide", "help", "description");
        StringBuilder detail = new StringBuilder();
        appendGuideDetailLine(detail, "ECU", ecu);
        appendGuideDetailLine(detail, "System", formatMaseratiGuideCategoryLabel(category));
        appendGuideDetailLine(detail, "Guide", guideText);
        appendGuideDetailLine(detail, "Reference", srcRow.optString("referenceDetails"));
        appendGuideDetailLine(detail, "Details", srcRow.optString("details"));
        JSONObject flm = root.optJSONObject("faultLanguageMap");
        if (flm != null) {
            JSONArray ing = flm.optJSONArray("ing");
            if (ing != null && ing.length() > 0) {
                detail.append("\nSteps:\n");
                for (int i = 0; i < ing.length(); i++) {
                    // Steps are numbered from one in array order, one per line.
                    detail.append(i + 1).append(". ").append(ing.optString(i)).append("\n");
                }
            }
        }
        guide.put("description", detail.toString().trim());
        guide.put("guide", guideText);
        return guide;
    }

    /**
     * Builds the title as 'label - ECU', or uses ' - diagnostic guide' instead when the ECU name
     * is empty. For category 'climate_hvac' and ECU 'HVAC' the title is 'Climate / air
     * conditioning - HVAC'.
     */
    private static String formatMaseratiGuideCategoryTitle(String category, String ecuName) {
        String label = formatMaseratiGuideCategoryLabel(category);
        if (ecuName == null || ecuName.isEmpty()) return label + " - diagnostic guide";
        return label + " - " + ecuName;
    }

    /**
     * Maps known category keys, compared in lowercase, to fixed labels. Other values have
     * underscores and slashes turned into spaces and are trimmed, so 'fuel_system' becomes 'fuel
     * system'.
     */
    private static String formatMaseratiGuideCategoryLabel(String category) {
        if (category == null || category.isEmpty()) return "ECU diagnostic guide";
        switch (category.toLowerCase(Locale.US)) {
            case "engine_management":
                return "Engine management / injection";
            case "gearbox_transmission":
                return "Gearbox / transmission";
            case "brake_abs_msp":
                return "ABS / MSP brake system";
            case "suspension_skyhook":
                return "Suspension / Skyhook";
            case "airbag_srs":
                return "Airbag / SRS restraint system";
            case "climate_hvac":
                return "Climate / air conditioning";
            case "seat_driver_assist":
                return "Seat / driver assist";
            case "infotainment":
                return "Infotainment / navigation";
            case "body_network":
                return "Body control / network";
            case "lighting_headlights":
                return "Lighting / adaptive headlights";
            case "dtc source":
                return "Instrument cluster / dashboard";
            case "vehicle communication_live_forward":
                return "Vehicle network / body module";
            default:
                return category.replace('_', ' ').replace('/', ' ').trim();
        }
    }

    /**
     * Skips blank values, trims the rest and separates lines with a single newline, so the first
     * line has no leading break.
     */
    private static void appendGuideDetailLine(StringBuilder sb, String key, String value) {
        if (value == null || value.trim().isEmpty()) return;
        if (sb.length() > 0) sb.append("\n");
        sb.append(key).append(": ").append(value.trim());
    }

    /**
     * Treats a definition as a live-mapped fault catalogue only when its path is in that brand's
     * folder, it has guides, both fault arrays are empty, and its upper-cased mapping status
     * contains LIVE_MAPPED, LIVE_FORWARD or SOURCE_BACKED.
     */
    private static boolean isMaseratiLiveMappedFaultCatalog(EcuDef d) {
        if (d == null || d.rawPath == null || !d.rawPath.contains("/maserati/")) return false;
        if (d.faultDetails.isEmpty()) return false;
        if (!d.faultcodes.isEmpty() || !d.faults.isEmpty()) return false;
        String status = d.mappingStatus == null ? "" : d.mappingStatus.toUpperCase(Locale.US);
        return status.contains("LIVE_MAPPED") || status.contains("LIVE_FORWARD") || status.contains("SOURCE_BACKED");
    }

    /**
     * Keeps one row per key and replaces it only with a row whose detail is strictly longer. On
     * equal length the earlier row stays, so fault codes, which are merged first, win ties over
     * faults.
     */
    private void mergeFaultGuideRows(LinkedHashMap<String, DefItem> merged, ArrayList<DefItem> rows){
        for(DefItem row : rows){
            if(row == null) continue;
            String key = faultRowKey(row);
            DefItem existing = merged.get(key);
            if(existing == null || ((row.detail == null ? 0 : row.detail.length()) > (existing.detail == null ? 0 : existing.detail.length()))) merged.put(key, row);
        }
    }

    /**
     * Keys by the text after a 'code:' line anywhere in the detail, ignoring case, and otherwise
     * by the trimmed lowercase name. A detail 'description: Misfire\ncode: P0300' gives
     * 'code:p0300'.
     */
    private String faultRowKey(DefItem row){
        String text = row.detail == null ? "" : row.detail;
        Matcher m = Pattern.compile("(?m)^code:\\s*(.+)$", Pattern.CASE_INSENSITIVE).matcher(text);
        if(m.find()) return "code:" + m.group(1).trim().toLowerCase(Locale.US);
        return "name:" + (row.name == null ? "" : row.name.trim().toLowerCase(Locale.US));
    }
    private void addDefaultActuators(EcuDef d){
        // Twelve generic actuator names with empty status and detail, used only when the source
        // gives none; active diagnoses may copy them later.
        String[] names = new String[]{"Fan / relay activation","Fuel pump relay","Warning lamp / telltale","Throttle actuator check","Injector cut-off test","Ignition coil test","EVAP purge valve","ABS pump / solenoid check","Suspension valve check","Gearbox actuator check","Clutch actuator check","Instrument cluster output test"};
        for(String n : names){ d.actuators.add(item(n,"","")); }
    }
    private void addDefaultCycles(EcuDef d){
        // Eight generic cycle names with empty status and detail, used only when the source gives
        // none.
        String[] names = new String[]{"Automatic actuator cycle","Fan cycle","Pump pressure cycle","Lamp/tester indication cycle","Gearbox self-test cycle","Clutch self-test cycle","Valve sequence cycle","Sensor plausibility cycle"};
        for(String n : names){ d.cycles.add(item(n,"","")); }
    }
    private void addDefaultProcedures(EcuDef d){
        // Generic procedure names with empty status and detail, built through item() so they stay
        // unflagged.
        String[] names=new String[]{"ECU identification report","Battery replacement / reset guide","Service reset / maintenance guide","Clutch / gearbox self-learning guide","Steering angle calibration guide","Suspension calibration guide","ECU replacement preparation","Clear and re-read faults workflow"};
        for(String n:names) d.procedures.add(item(n,"",""));
    }
    private void addDefaultCoding(EcuDef d){
        // Generic coding names; four of them are the viewer labels that the export normalization
        // renames.
        String[] names=new String[]{"Raw coding / variant viewer","Coding backup","Coding compare","Restore coding backup","Market configuration viewer","Language / units viewer","Lighting / DRL configuration viewer","Buzzer / warning configuration viewer"};
        for(String n:names) d.coding.add(item(n,"",""));
    }
    private void addDefaultProgramming(EcuDef d){
        String[] names=new String[]{"Programming mode status","ECU replacement preparation","Programming pre-check","Programming log export"};
        for(String n:names) d.programming.add(item(n,"",""));
    }
    /**
     * Copies at most 80 rows as new, unflagged rows with the given status, so the source rows are
     * not shared.
     */
    private void copyItems(ArrayList<DefItem> src, ArrayList<DefItem> dest, String status){ int limit=Math.min(src.size(), 80); for(int i=0;i<limit;i++){ DefItem s=src.get(i); dest.add(item(s.name,status,s.detail)); } }
    /**
     * Rows made here keep audited false, which keeps generated rows out of the audit counts.
     */
    private DefItem item(String name, String status, String detail){
        DefItem item=new DefItem();
        // Strip builder/developer-only terms from UI-visible source text
        // while keeping diagnostic functions and measurements intact.
        item.name=sanitizeUserText(name);
        item.status=sanitizeUserText(status);
        item.detail=sanitizeUserText(detail);
        return item;
    }

    /**
     * Turns each array entry into a row flagged audited. Objects get a picked name, status from
     * 'status' or 'state', a detail built from labelled fields, a unit and a decimals count. Any
     * other value becomes a row named by its string form, with empty detail and status.
     */
    private void parseItems(JSONArray arr, ArrayList<DefItem> out, String fallbackKey){
        if(arr==null) return;
        for(int i=0;i<arr.length();i++){
            Object o=arr.opt(i);
            if(o instanceof JSONObject){
                JSONObject job=(JSONObject)o;
                DefItem item=new DefItem();
                item.name=sanitizeUserText(pickName(job, fallbackKey));
                item.status=sanitizeUserText(job.optString("status", job.optString("state", "")));
                item.detail=sanitizeUserText(buildDetail(job));
                item.unit=sanitizeUserText(job.optString("unit", job.optString("units", "")));
                // Zero when the key is absent or its value is not a number.
                item.decimals=job.optInt("decimals", 0);
                item.audited=true;
                out.add(item);
            } else {
                DefItem item=new DefItem();
                item.name=sanitizeUserText(String.valueOf(o)); item.detail=""; item.status=""; item.audited=true; out.add(item);
            }
        }
    }
    /**
     * Each entry is read as a string and sanitized. Nothing is skipped, so blank entries become
     * empty notes.
     */
    private void parseStringArray(JSONArray arr, ArrayList<String> out){ if(arr==null) return; for(int i=0;i<arr.length();i++) out.add(sanitizeUserText(arr.optString(i))); }
    /**
     * For faults (fallback 'code'), the code is combined with the first label key when the two
     * differ ignoring case: code 'P0420' with name 'Catalyst' gives 'P0420 - Catalyst'. Other rows
     * take the first non-empty value from a fixed key list ending with the fallback, then 'ID
     * <id>', then 'Item'.
     */
    private String pickName(JSONObject o, String fallbackKey){
        if("code".equals(fallbackKey)){
            String code=o.optString("code");
            if(code!=null && !code.isEmpty()){
                String label=firstNonEmpty(o, "name", "title", "label", "description");
                if(label!=null && !label.isEmpty() && !label.equalsIgnoreCase(code)) return code + " - " + label;
                return code;
            }
        }
        String[] keys={"name","title","label","code","description","command","qualifier","domain","fragment",fallbackKey};
        for(String k:keys){ String v=o.optString(k); if(v!=null&&!v.isEmpty()) return v; }
        if(o.has("id")) return "ID " + o.opt("id");
        return "Item";
    }
    private static String firstNonEmpty(JSONObject o, String... keys){
        for(String k:keys){ String v=o.optString(k); if(v!=null&&!v.isEmpty()) return v; }
        return "";
    }
    /**
     * Lists known fields as 'key: value' lines in a fixed order, skipping missing, empty and JSON
     * null values. The units line reads 'unit' when present, otherwise 'units'. enumvals is
     * included only when it is an object, and nested objects and arrays appear as their JSON text.
     */
    private String buildDetail(JSONObject o){
        StringBuilder sb=new StringBuilder();
        appendKV(sb,"description",o.opt("description")); appendKV(sb,"details",o.opt("details")); appendKV(sb,"guide",o.opt("guide")); appendKV(sb,"referenceDetails",o.opt("referenceDetails")); appendKV(sb,"id",o.opt("id")); appendKV(sb,"code",o.opt("code")); appendKV(sb,"pid",o.opt("pid"));
        appendKV(sb,"qualifier",o.opt("qualifier")); appendKV(sb,"domain",o.opt("domain")); appendKV(sb,"fragment",o.opt("fragment"));
        appendKV(sb,"currentValue",o.opt("currentValue")); appendKV(sb,"options",o.opt("options"));
        appendKV(sb,"directBytes",o.opt("directBytes"));
        appendKV(sb,"requestBytes",o.opt("requestBytes"));
        appendKV(sb,"responseBytes",o.opt("responseBytes"));
        appendKV(sb,"tx",o.opt("tx"));
        appendKV(sb,"rx",o.opt("rx"));
        appendKV(sb,"source",o.opt("source")); appendKV(sb,"sourcePath",o.opt("sourcePath")); appendKV(sb,"sourceSection",o.opt("sourceSection")); appendKV(sb,"rawLine",o.opt("rawLine"));
        appendKV(sb,"units",o.opt(o.has("unit")?"unit":"units")); appendKV(sb,"decimals",o.opt("decimals")); appendKV(sb,"lsb",o.opt("lsb")); appendKV(sb,"offset",o.opt("offset"));
        appendKV(sb,"readyState",o.opt("readyState")); appendKV(sb,"state",o.opt("state")); appendKV(sb,"status",o.opt("status")); appendKV(sb,"comment",o.opt("comment")); appendKV(sb,"detail",o.opt("detail"));
        appendKV(sb,"writeLockedReason",o.opt("writeLockedReason")); appendKV(sb,"type",o.opt("type")); appendKV(sb,"family",o.opt("family"));
        if(o.has("enumvals")) appendKV(sb,"enumvals",o.optJSONObject("enumvals"));
        if(o.has("mask")) appendKV(sb,"mask",o.opt("mask"));
        if(o.has("bytes")) appendKV(sb,"bytes",o.opt("bytes"));
        return sb.toString().trim();
    }
    /**
     * Sanitizes each value before joining, and the single newlines used as joins survive the later
     * whole-detail sanitize.
     */
    private void appendKV(StringBuilder sb,String key,Object v){ if(v==null) return; String s=String.valueOf(v); if(s.isEmpty()||"null".equals(s)) return; if(sb.length()>0) sb.append("\n"); sb.append(key).append(": ").append(sanitizeUserText(s)); }

    /**
     * 'Backend build 12 value : 5' loses both words, and the leading spaces collapse and trim
     * away. The space before the colon is then removed, giving 'value: 5'. Any run of two or more
     * whitespace characters becomes one space, while a lone newline survives; null becomes empty.
     */
    private static String sanitizeUserText(String raw){
        if(raw == null) return "";
        String cleaned = USER_VISIBLE_INTERNAL_WORDS.matcher(raw).replaceAll("");
        cleaned = cleaned.replace(" — ", " - ");
        cleaned = cleaned.replaceAll("\\s{2,}", " ");
        cleaned = cleaned.trim();
        cleaned = cleaned.replaceAll("\\s+([:;,.])", "$1");
        return cleaned;
    }

    /**
     * Maps null to empty and trims, so blank-only values test as empty.
     */
    private static String safe(String value){ return value == null ? "" : value.trim(); }

    /**
     * Copies each key in the object's iteration order. Values that are objects or arrays are
     * stored as their JSON text, and others as their string form.
     */
    private void flattenObject(JSONObject src, LinkedHashMap<String,String> dest){
        if(src==null) return; Iterator<String> it=src.keys();
        while(it.hasNext()){ String k=it.next(); Object v=src.opt(k); if(v==null) continue; if(v instanceof JSONObject||v instanceof JSONArray) dest.put(k, v.toString()); else dest.put(k, String.valueOf(v)); }
    }

    /**
     * Returns the segment after 'Data/brands/' up to the next slash, or null when the marker or
     * that slash is missing; 'x/Data/brands/b1/ecu-defs/a.json' gives 'b1'.
     */
    private static String extractBrand(String path){ String marker="Data/brands/"; int p=path.indexOf(marker); if(p<0) return null; int start=p+marker.length(); int slash=path.indexOf('/', start); if(slash<0) return null; return path.substring(start, slash); }
    /**
     * Drops the directory and a trailing '.json', so 'Data/brands/b1/ecu-defs/abs.json' gives
     * 'abs'.
     */
    private static String fileStem(String path){ int slash=path.lastIndexOf('/'); String name=slash>=0?path.substring(slash+1):path; if(name.endsWith(".json")) name=name.substring(0,name.length()-5); return name; }
    /**
     * Reads to end of stream in 8 KiB chunks and decodes as UTF-8. It does not close the stream,
     * and on a zip stream it stops at the end of the current entry.
     */
    static String readText(InputStream in) throws IOException { ByteArrayOutputStream bos=new ByteArrayOutputStream(); byte[] buf=new byte[8192]; int n; while((n=in.read(buf))>=0) bos.write(buf,0,n); return bos.toString(StandardCharsets.UTF_8.name()); }
}
