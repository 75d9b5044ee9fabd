/*
 * Groups portal download candidates into flash sets. Each candidate gets a bundle key from its
 * combined title, part number and URL. Candidates with equal keys share a bucket: one-member
 * buckets become single-file sets, and larger ones become multi-file sets whose files get an
 * inferred role, flash order and required flag. A later pass joins single-file sets whose .hex and
 * .xml files share a base name, and the result is sorted by the set type's own ordering.
 */
package com.milezo.sdxandroid.mercedes.software;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Groups portal download candidates into per-ECU flash workflows. */
public final class EcuSoftwareFlashSetGrouper {
    /**
     * Two part numbers, each with a slot marker, then a two-digit number and a package type;
     * 1234567_001_7654321_002_05-SMR- captures 1234567, 1, 7654321, 2, 05 and SMR.
     */
    private static final Pattern DUAL_PART_ZIP = Pattern.compile(
            "(\\d{6,12})_00([12AB])_(\\d{6,12})_00([12AB])_(\\d{2})-(SMR|CFF|ALL|ODX)-",
            Pattern.CASE_INSENSITIVE);
    /**
     * A part number with a slot marker, a family between tildes and an eight-digit date before
     * .cff in any case, as in 1234567_002~FAM~20210315.cff.
     */
    private static final Pattern CFF_CANONICAL = Pattern.compile(
            "(\\d{6,12})_00([12AB])~([^~]+)~(\\d{8})\\.cFF",
            Pattern.CASE_INSENSITIVE);
    /**
     * The marker must be followed by a dot, underscore, tilde or the end of the text, so
     * 1234567_001x has no slot.
     */
    private static final Pattern SLOT_SUFFIX = Pattern.compile(
            "(\\d{6,12})_00([12AB])(?:[._~]|$)",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern BUNDLE_SESSION = Pattern.compile(
            "_0(\\d)-(SMR|CFF|ALL|ODX)-(\\d{8})",
            Pattern.CASE_INSENSITIVE);

    private EcuSoftwareFlashSetGrouper() {
    }

    public static ArrayList<EcuSoftwareFlashSet> groupMatches(ArrayList<EcuSoftwareMatch> matches) {
        if (matches == null || matches.isEmpty()) {
            return new ArrayList<>();
        }
        // Each entry keeps its input position so bucket sorting can fall back to input order.
        HashMap<String, ArrayList<IndexedMatch>> buckets = new HashMap<>();
        for (int i = 0; i < matches.size(); i++) {
            EcuSoftwareMatch m = matches.get(i);
            if (m == null) {
                continue;
            }
            String key = bundleKeyFor(m);
            ArrayList<IndexedMatch> bucket = buckets.get(key);
            if (bucket == null) {
                bucket = new ArrayList<>();
                buckets.put(key, bucket);
            }
            bucket.add(new IndexedMatch(i, m));
        }
        ArrayList<EcuSoftwareFlashSet> sets = new ArrayList<>();
        for (Map.Entry<String, ArrayList<IndexedMatch>> entry : buckets.entrySet()) {
            ArrayList<IndexedMatch> bucket = entry.getValue();
            if (bucket.size() == 1) {
                sets.add(EcuSoftwareFlashSet.singleFile(bucket.get(0).match));
                continue;
            }
            sets.add(buildMultiFileSet(entry.getKey(), bucket));
        }
        linkHexXmlPairs(sets, matches);
        Collections.sort(sets);
        return sets;
    }

    /**
     * Tries the naming schemes from most to least specific and returns on the first hit, so a zip
     * name that also has slot markers is keyed as a zip. No key includes the slot marker, which
     * lets the slot 1 and slot 2 files of one release share a bucket; the zip example above gives
     * zip:1234567:7654321:SMR:05.
     */
    private static String bundleKeyFor(EcuSoftwareMatch match) {
        String text = combinedText(match);

        Matcher dual = DUAL_PART_ZIP.matcher(text);
        if (dual.find()) {
            return "zip:" + dual.group(1) + ":" + dual.group(3) + ":" + dual.group(6) + ":" + dual.group(5);
        }
        Matcher cff = CFF_CANONICAL.matcher(text);
        if (cff.find()) {
            // The part number is left out, so files of one family and date group together;
            // 1234567_002~FAM~20210315.cff gives cff:FAM:20210315.
            return "cff:" + cff.group(3) + ":" + cff.group(4);
        }
        Matcher slot = SLOT_SUFFIX.matcher(text);
        if (slot.find()) {
            String base = slot.group(1);
            String ecu = extractEcuFamily(text);
            String date = extractDateToken(text);
            return "slot:" + base + ":" + ecu + ":" + date;
        }
        Matcher session = BUNDLE_SESSION.matcher(text);
        if (session.find()) {
            String ecu = extractEcuFamily(text);
            return "session:" + ecu + ":" + session.group(3) + ":" + session.group(2);
        }
        // Dataset groups: same part number + same calendar date / family
        String partBase = extractPartBase(match.partNumber);
        // A part base alone is not enough; without a date or a family, the match falls through to
        // a per-URL key.
        if (!partBase.isEmpty()) {
            String ecu = extractEcuFamily(text);
            String date = extractDateToken(text);
            if (!date.isEmpty() || !ecu.isEmpty()) {
                return "part:" + partBase + ":" + ecu + ":" + date;
            }
        }
        // Matches whose URLs differ only in case share this key and therefore one bucket.
        return "single:" + match.downloadUrl.toLowerCase(Locale.US);
    }

    private static EcuSoftwareFlashSet buildMultiFileSet(String bundleKey, ArrayList<IndexedMatch> bucket) {
        // Orders files by slot (no slot first, then 1 or A, then 2 or B) and breaks ties by input
        // position; this order also decides which file supplies the family and the hardware id.
        Collections.sort(bucket, (a, b) -> {
            int slotA = slotIndex(combinedText(a.match));
            int slotB = slotIndex(combinedText(b.match));
            if (slotA != slotB) {
                return Integer.compare(slotA, slotB);
            }
            return Integer.compare(a.index, b.index);
        });

        String ecuFamily = "";
        String hwId = "";
        ArrayList<EcuSoftwareFile> files = new ArrayList<>();
        for (IndexedMatch im : bucket) {
            EcuSoftwareMatch m = im.match;
            String text = combinedText(m);
            if (ecuFamily.isEmpty()) {
                ecuFamily = extractEcuFamily(text);
            }
            if (hwId.isEmpty()) {
                hwId = extractHwId(m.partNumber, text);
            }
            EcuSoftwareFileRole role = inferRole(m, text, bucket.size());
            // The slot number is added to the role's base order, so within one role slot 2 comes
            // after slot 1.
            int order = role.defaultFlashOrder() + slotIndex(text);
            // A role normally required for flashing becomes optional when the text mentions .xml,
            // .odx or .txt.
            boolean required = role.typicallyRequiredForFlash() && !isMetadataExtension(text);
            files.add(new EcuSoftwareFile(m, role, order, required));
        }
        return new EcuSoftwareFlashSet(bundleKey, ecuFamily, hwId, files);
    }

    /** Merge .hex + .xml pairs sharing the same base filename. */
    private static void linkHexXmlPairs(ArrayList<EcuSoftwareFlashSet> sets, ArrayList<EcuSoftwareMatch> all) {
        // Keyed by lowercased base name; when two singles share a base, the later one in the list
        // replaces the earlier.
        HashMap<String, EcuSoftwareFlashSet> singlesByBase = new HashMap<>();
        for (EcuSoftwareFlashSet set : sets) {
            if (set.isMultiFile() || set.files.isEmpty()) {
                continue;
            }
            EcuSoftwareMatch m = set.files.get(0).match;
            String base = basenameWithoutExt(m);
            if (!base.isEmpty()) {
                singlesByBase.put(base.toLowerCase(Locale.US), set);
            }
        }
        HashSet<EcuSoftwareFlashSet> merged = new HashSet<>();
        // Iterate a snapshot because matched sets are replaced and removed below.
        for (EcuSoftwareFlashSet set : new ArrayList<>(sets)) {
            if (set.isMultiFile() || set.files.isEmpty() || merged.contains(set)) {
                continue;
            }
            EcuSoftwareMatch m = set.files.get(0).match;
            String text = combinedText(m).toLowerCase(Locale.US);
            // Only singles mentioning .hex or .xml start a pairing; text containing .hex looks for
            // an .xml partner, and anything else looks for a .hex partner.
            if (!text.contains(".hex") && !text.contains(".xml")) {
                continue;
            }
            String base = basenameWithoutExt(m).toLowerCase(Locale.US);
            String pairExt = text.contains(".hex") ? ".xml" : ".hex";
            // Partners are found in the raw input list, then resolved to their set through the
            // base-name map, which must give a different single that is not yet merged.
            for (EcuSoftwareMatch candidate : all) {
                String ct = combinedText(candidate).toLowerCase(Locale.US);
                if (!ct.contains(pairExt)) {
                    continue;
                }
                String otherBase = basenameWithoutExt(candidate).toLowerCase(Locale.US);
                if (!base.equals(otherBase) || base.isEmpty()) {
                    continue;
                }
                EcuSoftwareFlashSet otherSet = singlesByBase.get(otherBase);
                if (otherSet == null || otherSet == set || merged.contains(otherSet)) {
                    continue;
                }
                ArrayList<EcuSoftwareFile> mergedFiles = new ArrayList<>();
                mergedFiles.addAll(set.files);
                mergedFiles.addAll(otherSet.files);
                // Replacing by index keeps the list size unchanged, so the enhanced for loop runs
                // on without a concurrent modification error; each .xml file becomes optional
                // metadata.
                for (EcuSoftwareFile f : mergedFiles) {
                    if (f.match != null && combinedText(f.match).toLowerCase(Locale.US).contains(".xml")) {
                        mergedFiles.set(
                                mergedFiles.indexOf(f),
                                new EcuSoftwareFile(
                                        f.match,
                                        EcuSoftwareFileRole.METADATA,
                                        EcuSoftwareFileRole.METADATA.defaultFlashOrder(),
                                        false));
                    }
                }
                EcuSoftwareFlashSet combined = new EcuSoftwareFlashSet(
                        "pair:" + base,
                        set.ecuFamily,
                        set.hwId,
                        mergedFiles);
                // The combined set takes the starting set's place, while the partner's set is
                // removed and recorded so no later iteration pairs it again; each starting set
                // takes at most one partner.
                int idx = sets.indexOf(set);
                if (idx >= 0) {
                    sets.set(idx, combined);
                }
                sets.remove(otherSet);
                merged.add(otherSet);
                singlesByBase.remove(base);
                break;
            }
        }
    }

    /**
     * Checks run in a fixed priority: a dual-part name whose text ends in .zip is a container, and
     * any .xml or .odx is metadata even if it names a calibration. After that, keyword hits mean
     * calibration, and otherwise the slot decides, with no slot counted as primary.
     */
    private static EcuSoftwareFileRole inferRole(EcuSoftwareMatch match, String text, int setSize) {
        String lower = text.toLowerCase(Locale.US);
        if (DUAL_PART_ZIP.matcher(text).find() && lower.endsWith(".zip")) {
            return EcuSoftwareFileRole.CONTAINER;
        }
        if (lower.contains(".xml") || lower.contains(".odx")) {
            return EcuSoftwareFileRole.METADATA;
        }
        if (lower.contains("calibr") || lower.contains("variant") || lower.contains(".sgde")) {
            return EcuSoftwareFileRole.CALIBRATION;
        }
        int slot = slotIndex(text);
        if (slot == 1) {
            return EcuSoftwareFileRole.PRIMARY;
        }
        if (slot == 2) {
            return EcuSoftwareFileRole.SECONDARY;
        }
        if (slot >= 3) {
            return EcuSoftwareFileRole.CALIBRATION;
        }
        return EcuSoftwareFileRole.PRIMARY;
    }

    /**
     * Returns 1 for a first slot marker of 1 or A, 2 for 2 or B, and 0 when there is no marker.
     */
    private static int slotIndex(String text) {
        Matcher m = SLOT_SUFFIX.matcher(text);
        if (!m.find()) {
            return 0;
        }
        String slot = m.group(2).toUpperCase(Locale.US);
        if ("1".equals(slot) || "A".equals(slot)) {
            return 1;
        }
        if ("2".equals(slot) || "B".equals(slot)) {
            return 2;
        }
        try {
            return Integer.parseInt(slot);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static boolean isMetadataExtension(String text) {
        String lower = text.toLowerCase(Locale.US);
        return lower.contains(".xml") || lower.contains(".odx") || lower.contains(".txt");
    }

    /**
     * Fields are joined with spaces in a fixed order, so patterns can hit any of them and a match
     * may cross a field boundary.
     */
    private static String combinedText(EcuSoftwareMatch match) {
        StringBuilder sb = new StringBuilder();
        if (match.title != null) {
            sb.append(match.title).append(' ');
        }
        if (match.partNumber != null) {
            sb.append(match.partNumber).append(' ');
        }
        if (match.downloadUrl != null) {
            sb.append(match.downloadUrl);
        }
        return sb.toString();
    }

    private static String extractEcuFamily(String text) {
        Matcher cff = CFF_CANONICAL.matcher(text);
        if (cff.find()) {
            return cff.group(3);
        }
        // Otherwise takes the text between the first two tildes, but only when the first tilde is
        // not at index 0; a~FAM~b gives FAM.
        int tilde = text.indexOf('~');
        if (tilde > 0 && tilde + 1 < text.length()) {
            int next = text.indexOf('~', tilde + 1);
            if (next > tilde) {
                return text.substring(tilde + 1, next);
            }
        }
        return "";
    }

    private static String extractDateToken(String text) {
        Matcher cff = CFF_CANONICAL.matcher(text);
        if (cff.find()) {
            return cff.group(4);
        }
        Matcher session = BUNDLE_SESSION.matcher(text);
        if (session.find()) {
            return session.group(3);
        }
        // As a last resort, takes the first 20 followed by six digits; there is no boundary check,
        // so this may sit inside a longer number.
        Matcher digits = Pattern.compile("(20\\d{6})").matcher(text);
        return digits.find() ? digits.group(1) : "";
    }

    private static String extractPartBase(String partNumber) {
        if (partNumber == null || partNumber.isEmpty()) {
            return "";
        }
        Matcher m = Pattern.compile("(\\d{6,12})").matcher(partNumber);
        // Takes the first run of six to twelve digits, cut to twelve for longer runs, and
        // otherwise the whole part number; A1234567B gives 1234567.
        return m.find() ? m.group(1) : partNumber;
    }

    private static String extractHwId(String partNumber, String text) {
        Matcher cff = CFF_CANONICAL.matcher(text);
        if (cff.find()) {
            return cff.group(1);
        }
        return extractPartBase(partNumber);
    }

    private static String basenameWithoutExt(EcuSoftwareMatch match) {
        // Prefers the title and falls back to the last URL path segment. Only the last extension
        // is cut and a leading dot is kept, so abc.tar.hex gives abc.tar while .hex stays .hex.
        String name = match.title;
        if (name == null || name.isEmpty()) {
            int slash = match.downloadUrl.lastIndexOf('/');
            name = slash >= 0 ? match.downloadUrl.substring(slash + 1) : match.downloadUrl;
        }
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private static final class IndexedMatch {
        final int index;
        final EcuSoftwareMatch match;

        IndexedMatch(int index, EcuSoftwareMatch match) {
            this.index = index;
            this.match = match;
        }
    }
}
