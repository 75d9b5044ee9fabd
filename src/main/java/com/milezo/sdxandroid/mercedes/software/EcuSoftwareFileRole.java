package com.milezo.sdxandroid.mercedes.software;

/**
 * Role of a portal file within a flash set.
 */
public enum EcuSoftwareFileRole {
    /** Primary flash payload in a set. */
    PRIMARY,
    /** Additional part flashed after the primary payload. */
    SECONDARY,
    /** Calibration or data file. */
    CALIBRATION,
    /** Archive or container file; flashed first. */
    CONTAINER,
    /** Informational file (not flashed). */
    METADATA,
    /** Unclassified. */
    OTHER;

    /**
     * CONTAINER sorts first at 0, then PRIMARY, SECONDARY and CALIBRATION, then OTHER at 50, and
     * METADATA last at 90.
     */
    public int defaultFlashOrder() {
        switch (this) {
            case PRIMARY:
                return 10;
            case SECONDARY:
                return 20;
            case CALIBRATION:
                return 30;
            case CONTAINER:
                return 0;
            case METADATA:
                return 90;
            default:
                return 50;
        }
    }

    public boolean typicallyRequiredForFlash() {
        // Only METADATA is false. EcuSoftwareFlashSet.flashSequence() likewise skips METADATA.
        return this != METADATA;
    }
}
