package com.milezo.sdxandroid.mercedes.software;

/**
 * High-level download / verification lifecycle for Mercedes ECU software files.
 * Transitions are controlled by EcuFlashDownloadStateMachine.
 */
public enum EcuFlashDownloadState {
    IDLE,
    /** One or more required files are downloading from the portal. */
    DOWNLOADING,
    /** Every required file finished downloading; integrity not yet proven. */
    COMPLETE,
    /** Every required file passed verification; readiness is not yet confirmed. */
    VERIFIED,
    /** Selected verified set is ready for flash. */
    READY_TO_FLASH,
    /** Write-flash is actively running on the ECU. */
    FLASHING;

    /**
     * Only READY_TO_FLASH allows a flash start. The state machine also requires the selected set
     * to be fully verified.
     */
    public boolean allowsFlashStart() {
        return this == READY_TO_FLASH;
    }

    /**
     * True for VERIFIED and every later state. COMPLETE and earlier return false.
     */
    public boolean isVerifiedOrLater() {
        return this == VERIFIED || this == READY_TO_FLASH || this == FLASHING;
    }

    public boolean isActiveDownload() {
        return this == DOWNLOADING;
    }
}
