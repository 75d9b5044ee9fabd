/*
 * Groups portal files into one flash set tagged with a bundle, an ECU family and a hardware id.
 * The constructor sorts the file list in place by flash order and computes sortKey from the files'
 * matches once. The counting methods read each file's required and verified flags, and their
 * results feed readinessLabel, isFullyVerified and toJson. flashSequence picks the files to send
 * for flashing, and compareTo puts sets with a higher sortKey first.
 */
package com.milezo.sdxandroid.mercedes.software;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One or more portal files that together form a flash set.
 */
public final class EcuSoftwareFlashSet implements Comparable<EcuSoftwareFlashSet> {

    public final String bundleId;
    public final String ecuFamily;
    public final String hwId;
    public final ArrayList<EcuSoftwareFile> files;
    public final long sortKey;

    public EcuSoftwareFlashSet(String bundleId,
                               String ecuFamily,
                               String hwId,
                               ArrayList<EcuSoftwareFile> files) {
        this.bundleId = safe(bundleId);
        this.ecuFamily = safe(ecuFamily);
        this.hwId = safe(hwId);
        // A null list becomes a new empty list; a non-null list is kept and sorted in place, so
        // the caller's own list is reordered too.
        this.files = files != null ? files : new ArrayList<EcuSoftwareFile>();
        sortFilesByFlashOrder(this.files);
        this.sortKey = computeSortKey(this.files);
    }

    public static EcuSoftwareFlashSet singleFile(EcuSoftwareMatch match) {
        ArrayList<EcuSoftwareFile> list = new ArrayList<>();
        list.add(EcuSoftwareFile.single(match));
        // match must be non-null here, because its downloadUrl is read to build the bundle id.
        return new EcuSoftwareFlashSet("single:" + match.downloadUrl, "", "", list);
    }

    public boolean isMultiFile() {
        return files.size() > 1;
    }

    public int requiredFileCount() {
        int n = 0;
        for (EcuSoftwareFile f : files) {
            if (f.required) {
                n++;
            }
        }
        return n;
    }

    public int verifiedRequiredCount() {
        int n = 0;
        for (EcuSoftwareFile f : files) {
            if (f.required && f.isVerified()) {
                n++;
            }
        }
        return n;
    }

    public int verifiedFileCount() {
        int n = 0;
        for (EcuSoftwareFile f : files) {
            if (f.isVerified()) {
                n++;
            }
        }
        return n;
    }

    /**
     * A set with no required files is never fully verified, even when every one of its files is
     * verified.
     */
    public boolean isFullyVerified() {
        boolean hasRequiredFile = false;
        for (EcuSoftwareFile f : files) {
            if (!f.required) {
                continue;
            }
            hasRequiredFile = true;
            if (!f.isVerified()) {
                return false;
            }
        }
        return hasRequiredFile;
    }

    public String readinessLabel() {
        int req = requiredFileCount();
        int ready = verifiedRequiredCount();
        // With zero or one required file the label always ends in "of 1 file ready"; with three
        // required files and two of them verified it reads "2 of 3 files ready".
        if (req <= 1) {
            return ready >= 1 ? "1 of 1 file ready" : "0 of 1 file ready";
        }
        return ready + " of " + req + " files ready";
    }

    public String displayLabel() {
        EcuSoftwareFile primary = primaryFile();
        String title = primary != null && primary.match != null
                ? primary.match.displayLabel()
                : bundleId;
        if (isMultiFile()) {
            // A set of three files, for example, gives the title followed by " · 3 files".
            return title + " · " + files.size() + " files";
        }
        return title;
    }

    public EcuSoftwareFile primaryFile() {
        // Returns the first PRIMARY or CONTAINER file in sorted order; with default orders a
        // CONTAINER (0) comes before a PRIMARY (10). If there is neither, it falls back to the
        // first file, or to null when the set is empty.
        for (EcuSoftwareFile f : files) {
            if (f.role == EcuSoftwareFileRole.PRIMARY || f.role == EcuSoftwareFileRole.CONTAINER) {
                return f;
            }
        }
        return files.isEmpty() ? null : files.get(0);
    }

    /** Files to send to the flash session in ascending {@link EcuSoftwareFile#flashOrder}. */
    public ArrayList<EcuSoftwareFile> flashSequence() {
        // Only required files whose role is not METADATA are included, so optional files of any
        // role are left out; the result is a new list, separate from files.
        ArrayList<EcuSoftwareFile> seq = new ArrayList<>();
        for (EcuSoftwareFile f : files) {
            if (f.role == EcuSoftwareFileRole.METADATA) {
                continue;
            }
            if (f.required) {
                seq.add(f);
            }
        }
        sortFilesByFlashOrder(seq);
        return seq;
    }

    @Override
    public int compareTo(EcuSoftwareFlashSet other) {
        if (other == null) {
            // A null argument sorts after this set.
            return -1;
        }
        // The arguments are swapped so a higher sortKey sorts first; ties fall back to the display
        // label, compared without regard to case.
        int byKey = Long.compare(other.sortKey, sortKey);
        if (byKey != 0) {
            return byKey;
        }
        return displayLabel().compareToIgnoreCase(other.displayLabel());
    }

    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("bundleId", bundleId);
            o.put("ecuFamily", ecuFamily);
            o.put("hwId", hwId);
            o.put("fileCount", files.size());
            o.put("requiredFileCount", requiredFileCount());
            o.put("verifiedRequiredCount", verifiedRequiredCount());
            o.put("readinessLabel", readinessLabel());
            o.put("fullyVerified", isFullyVerified());
            JSONArray arr = new JSONArray();
            for (EcuSoftwareFile f : files) {
                arr.put(f.toJson());
            }
            o.put("files", arr);
        } catch (Exception ignored) {
        }
        return o;
    }

    private static void sortFilesByFlashOrder(ArrayList<EcuSoftwareFile> list) {
        Collections.sort(list, new Comparator<EcuSoftwareFile>() {
            @Override
            public int compare(EcuSoftwareFile a, EcuSoftwareFile b) {
                int byOrder = Integer.compare(a.flashOrder, b.flashOrder);
                if (byOrder != 0) {
                    return byOrder;
                }
                // Equal flash orders are broken by match label, ignoring case; if either match is
                // null the files compare equal, and the stable Collections.sort keeps them in
                // input order.
                if (a.match != null && b.match != null) {
                    return a.match.displayLabel().compareToIgnoreCase(b.match.displayLabel());
                }
                return 0;
            }
        });
    }

    private static long computeSortKey(ArrayList<EcuSoftwareFile> files) {
        // The maximum starts at 0, so a set whose files have no matches, or only negative keys,
        // gets sortKey 0.
        long max = 0L;
        for (EcuSoftwareFile f : files) {
            if (f.match != null) {
                max = Math.max(max, f.match.sortKey);
            }
        }
        return max;
    }

    private static String safe(String value) {
        // Null becomes an empty string, and other values are trimmed.
        return value == null ? "" : value.trim();
    }
}
