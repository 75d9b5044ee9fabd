/*
 * Describes one file of a flash set: the portal match it came from, its role, its flash position
 * and whether flashing needs it. It also holds download state, a local path and a verified flag,
 * which callers set after downloading and checking the file. displayLabel and toJson read both the
 * fixed fields and that state, so their output changes once the setters have been called.
 */
package com.milezo.sdxandroid.mercedes.software;

import java.util.Locale;

import org.json.JSONObject;

/**
 * One downloadable part of an ECU software bundle.
 */
public final class EcuSoftwareFile {

    public final EcuSoftwareMatch match;
    public final EcuSoftwareFileRole role;
    /** Ascending flash order; lower values are flashed first. */
    public final int flashOrder;
    public final boolean required;

    private String localFilePath;
    private boolean verified;

    public EcuSoftwareFile(EcuSoftwareMatch match,
                           EcuSoftwareFileRole role,
                           int flashOrder,
                           boolean required) {
        this.match = match;
        // A null role becomes OTHER, so role is never null and displayLabel and toJson can call
        // role.name() without a check.
        this.role = role != null ? role : EcuSoftwareFileRole.OTHER;
        this.flashOrder = flashOrder;
        this.required = required;
    }

    /**
     * Builds a required PRIMARY file whose flash order is PRIMARY's default, 10.
     */
    public static EcuSoftwareFile single(EcuSoftwareMatch match) {
        return new EcuSoftwareFile(match, EcuSoftwareFileRole.PRIMARY,
                EcuSoftwareFileRole.PRIMARY.defaultFlashOrder(), true);
    }

    public String getLocalFilePath() { return localFilePath; }
    public boolean isVerified() { return verified; }

    public void setLocalFilePath(String path) { this.localFilePath = path; }
    public void setVerified(boolean verified) { this.verified = verified; }

    public String displayLabel() {
        String base = match != null ? match.displayLabel() : "Software file";
        // PRIMARY and OTHER show the bare label; any other role gets a lowercase prefix, so
        // CALIBRATION gives "calibration: " followed by the label.
        if (role == EcuSoftwareFileRole.PRIMARY || role == EcuSoftwareFileRole.OTHER) {
            return base;
        }
        return role.name().toLowerCase(Locale.US) + ": " + base;
    }

    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        // Any exception while filling the object is swallowed, so the returned object may hold
        // only the keys put before the failure.
        try {
            o.put("role", role.name());
            o.put("flashOrder", flashOrder);
            o.put("required", required);
            o.put("verified", verified);
            if (localFilePath != null) {
                o.put("localFilePath", localFilePath);
            }
            if (match != null) {
                o.put("match", match.toJson());
            }
        } catch (Exception ignored) {
        }
        return o;
    }
}
