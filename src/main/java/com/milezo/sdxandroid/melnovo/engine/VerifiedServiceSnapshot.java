/*
 * Captures one service's results as an immutable value built through a nested Builder, together
 * with nested DtcRecord and LiveRecord rows. The builder collects records and table names in its
 * own lists, and the constructor copies each list into an unmodifiable one, so later builder
 * changes or reuse do not alter a built snapshot. Null strings become empty strings both in the
 * snapshot and in the records, while openResult and readResult stay nullable. shortLine and the
 * records' toString methods format these values for one-line display.
 */
package com.milezo.sdxandroid.melnovo.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Immutable snapshot of a service: counts, open/read results, DTC and live records
 * and DTC table names.
 */
public final class VerifiedServiceSnapshot {
    public final boolean verified;
    public final int serviceId;
    public final String name;
    public final int ecuId;
    /**
     * The four counts are set independently of the lists; the counts and the list sizes can
     * therefore differ, and shortLine prints list sizes rather than these counts.
     */
    public final int liveItemCount;
    public final int dtcItemCount;
    public final int dtcTableCount;
    public final int tableRowCount;
    public final int actionButtonCount;
    /**
     * Both results are nullable, and shortLine prints an unset one as "open=null" or "read=null".
     */
    public final Integer openResult;
    public final Integer readResult;
    public final int controllerServiceId;
    public final String evidence;
    public final List<DtcRecord> dtcRecords;
    public final List<LiveRecord> liveRecords;
    public final List<String> dtcTableNames;

    private VerifiedServiceSnapshot(Builder b) {
        this.verified = b.verified;
        this.serviceId = b.serviceId;
        this.name = b.name == null ? "" : b.name;
        this.ecuId = b.ecuId;
        this.liveItemCount = b.liveItemCount;
        this.dtcItemCount = b.dtcItemCount;
        this.dtcTableCount = b.dtcTableCount;
        this.tableRowCount = b.tableRowCount;
        this.actionButtonCount = b.actionButtonCount;
        this.openResult = b.openResult;
        this.readResult = b.readResult;
        this.controllerServiceId = b.controllerServiceId;
        this.evidence = b.evidence == null ? "" : b.evidence;
        // Copying here detaches the snapshot from the builder's mutable lists.
        this.dtcRecords = Collections.unmodifiableList(new ArrayList<>(b.dtcRecords));
        this.liveRecords = Collections.unmodifiableList(new ArrayList<>(b.liveRecords));
        this.dtcTableNames = Collections.unmodifiableList(new ArrayList<>(b.dtcTableNames));
    }

    public static Builder builder() { return new Builder(); }

    /**
     * A snapshot built with verified false, serviceId 5 and no records prints counts of 0, open
     * and read as null, and ends with " NOT_VERIFIED".
     */
    public String shortLine() {
        return "serviceId=" + serviceId
                + " name=" + name
                + " ecuId=" + ecuId
                + " liveRecords=" + liveRecords.size()
                + " dtcRecords=" + dtcRecords.size()
                + " dtcTables=" + dtcTableNames.size()
                + " tableRows=" + tableRowCount
                + " open=" + openResult
                + " read=" + readResult
                + (verified ? " VERIFIED_SNAPSHOT" : " NOT_VERIFIED");
    }

    /**
     * One diagnostic trouble code row. When codeString is empty, the text form falls back to the
     * raw code word.
     */
    public static final class DtcRecord {
        public final int index;
        public final int codeDword;
        public final String codeString;
        public final int flags;
        public DtcRecord(int index, int codeDword, String codeString, int flags) {
            this.index = index;
            this.codeDword = codeDword;
            this.codeString = codeString == null ? "" : codeString;
            this.flags = flags;
        }
        @Override public String toString() {
            // Code word 4660 with flags 8 and no string prints "0x1234 flags=8"; a negative word
            // prints as eight unsigned hex digits.
            return codeString.isEmpty() ? ("0x" + Integer.toHexString(codeDword) + " flags=" + flags) : (codeString + " flags=" + flags);
        }
    }

    /**
     * One live-data row. The text form prefers the string value and falls back to valueFloat only
     * when the string is empty.
     */
    public static final class LiveRecord {
        public final int index;
        public final int id;
        public final String name;
        public final String units;
        public final String valueString;
        public final double valueFloat;
        public final int flags;
        public LiveRecord(int index, int id, String name, String units, String valueString, double valueFloat, int flags) {
            this.index = index;
            this.id = id;
            this.name = name == null ? "" : name;
            this.units = units == null ? "" : units;
            this.valueString = valueString == null ? "" : valueString;
            this.valueFloat = valueFloat;
            this.flags = flags;
        }
        @Override public String toString() {
            // Name "RPM" with an empty valueString, valueFloat 850.0 and units "rpm" prints
            // "RPM=850.0 rpm"; with empty units the trailing space is omitted.
            return name + "=" + (valueString.isEmpty() ? String.valueOf(valueFloat) : valueString) + (units.isEmpty() ? "" : (" " + units));
        }
    }

    public static final class Builder {
        private boolean verified;
        private int serviceId;
        private String name = "";
        private int ecuId;
        private int liveItemCount;
        private int dtcItemCount;
        private int dtcTableCount;
        private int tableRowCount;
        private int actionButtonCount;
        private Integer openResult;
        private Integer readResult;
        /**
         * -1 is kept when no controller service id is set, unlike the other ints, which default to
         * 0.
         */
        private int controllerServiceId = -1;
        private String evidence = "";
        private final ArrayList<DtcRecord> dtcRecords = new ArrayList<>();
        private final ArrayList<LiveRecord> liveRecords = new ArrayList<>();
        private final ArrayList<String> dtcTableNames = new ArrayList<>();

        public Builder verified(boolean v) { verified = v; return this; }
        public Builder serviceId(int v) { serviceId = v; return this; }
        public Builder name(String v) { name = v; return this; }
        public Builder ecuId(int v) { ecuId = v; return this; }
        public Builder liveItemCount(int v) { liveItemCount = v; return this; }
        public Builder dtcItemCount(int v) { dtcItemCount = v; return this; }
        public Builder dtcTableCount(int v) { dtcTableCount = v; return this; }
        public Builder tableRowCount(int v) { tableRowCount = v; return this; }
        public Builder actionButtonCount(int v) { actionButtonCount = v; return this; }
        public Builder openResult(Integer v) { openResult = v; return this; }
        public Builder readResult(Integer v) { readResult = v; return this; }
        public Builder controllerServiceId(int v) { controllerServiceId = v; return this; }
        public Builder evidence(String v) { evidence = v; return this; }
        /**
         * Null records are silently skipped, so the list sizes count only real records.
         */
        public Builder addDtc(DtcRecord r) { if (r != null) dtcRecords.add(r); return this; }
        public Builder addLive(LiveRecord r) { if (r != null) liveRecords.add(r); return this; }
        /**
         * Unlike the record adders, a null name is still added as "", so it counts toward the
         * dtcTables size in shortLine.
         */
        public Builder addDtcTableName(String name) { dtcTableNames.add(name == null ? "" : name.trim()); return this; }
        public VerifiedServiceSnapshot build() { return new VerifiedServiceSnapshot(this); }
    }
}
