/*
 * Tracks one ECU software set through download, per-file verification and flash, keeping the
 * current EcuFlashDownloadState, the selected EcuSoftwareFlashSet and progress counters in one
 * mutable object. Callers start with beginDownloadSet, then call markFileDownloadComplete and
 * markFileVerified for each file. Once every file has been counted complete the state becomes
 * COMPLETE, and the verify call that finds the set fully verified in COMPLETE steps through
 * VERIFIED to READY_TO_FLASH. beginFlash and markFlashFinished bracket the flash, while either
 * failure method or reset returns to IDLE. State changes, and some same-state progress events,
 * reach the single optional Listener synchronously.
 */
package com.milezo.sdxandroid.mercedes.software;

import androidx.annotation.Nullable;

/**
 * Strict state machine that controls whether Mercedes ECU flashing is allowed.
 *
 * Flash start is permitted only when all selected required files completed
 * download and verification, and the current state is READY_TO_FLASH.
 */
public final class EcuFlashDownloadStateMachine {

    /**
     * Called on whichever thread drives the machine; previous equals current for per-file progress
     * events, so a listener that only cares about real changes must compare the two.
     */
    public interface Listener {
        void onStateChanged(EcuFlashDownloadState previous,
                            EcuFlashDownloadState current,
                            @Nullable String detail);
    }

    private EcuFlashDownloadState state = EcuFlashDownloadState.IDLE;
    @Nullable
    private EcuSoftwareFlashSet selectedSet;
    @Nullable
    private Listener listener;
    @Nullable
    private String lastError;
    /**
     * Set to the sum of known file sizes when a set starts, then overwritten by each progress
     * report with a positive total; -1 means unknown.
     */
    private long expectedBytes = -1L;
    /**
     * Holds the bytes of the file currently in flight, not a running total across the set; -1
     * until the first report.
     */
    private long actualBytes = -1L;
    /**
     * Counts downloaded files and reported optional files alike; reaching files.size() triggers
     * COMPLETE.
     */
    private int filesCompleted;
    /**
     * Copied from the set's verified required count rather than incremented.
     */
    private int filesVerified;
    /**
     * Taken from requiredFileCount at start, so it can be lower than files.size() when the set has
     * optional files.
     */
    private int filesTotal;
    private int currentFileIndex;

    public EcuFlashDownloadState getState() {
        return state;
    }

    public void setListener(@Nullable Listener listener) {
        this.listener = listener;
    }

    @Nullable
    public EcuSoftwareFlashSet getSelectedSet() {
        return selectedSet;
    }

    @Nullable
    public EcuSoftwareMatch getSelectedMatch() {
        if (selectedSet == null) {
            return null;
        }
        // The primary file stands for the whole set in the single-file accessors; null when the
        // set has none.
        EcuSoftwareFile primary = selectedSet.primaryFile();
        return primary != null ? primary.match : null;
    }

    @Nullable
    public String getLastError() {
        return lastError;
    }

    public long getExpectedBytes() {
        return expectedBytes;
    }

    public long getActualBytes() {
        return actualBytes;
    }

    public int getFilesCompleted() {
        return filesCompleted;
    }

    public int getFilesVerified() {
        return filesVerified;
    }

    public int getFilesTotal() {
        return filesTotal;
    }

    public int getCurrentFileIndex() {
        return currentFileIndex;
    }

    public String getLocalFilePath() {
        if (selectedSet == null) {
            return null;
        }
        EcuSoftwareFile primary = selectedSet.primaryFile();
        return primary != null ? primary.getLocalFilePath() : null;
    }

    /**
     * Checks the set's flags as well as the state, so a file whose verified flag is cleared after
     * READY_TO_FLASH still blocks flashing.
     */
    public boolean canStartFlash() {
        return state.allowsFlashStart()
                && selectedSet != null
                && selectedSet.isFullyVerified();
    }

    /** Start downloading a verified multi-file set. */
    public boolean beginDownloadSet(@Nullable EcuSoftwareFlashSet set) {
        if (set == null || set.files.isEmpty()) {
            return false;
        }
        // Any other state, including READY_TO_FLASH, is accepted and starts the set over,
        // discarding earlier local paths and verified flags.
        if (state == EcuFlashDownloadState.DOWNLOADING
                || state == EcuFlashDownloadState.FLASHING) {
            return false;
        }
        selectedSet = set;
        lastError = null;
        expectedBytes = sumExpectedBytes(set);
        actualBytes = -1L;
        filesCompleted = 0;
        filesVerified = 0;
        filesTotal = set.requiredFileCount();
        currentFileIndex = 0;
        for (EcuSoftwareFile f : set.files) {
            f.setLocalFilePath(null);
            f.setVerified(false);
        }
        return transition(EcuFlashDownloadState.DOWNLOADING, "download started");
    }

    /** Single-file convenience. */
    public boolean beginDownload(@Nullable EcuSoftwareMatch match) {
        return beginDownloadSet(EcuSoftwareFlashSet.singleFile(match));
    }

    /**
     * Progress is accepted in any state; a totalBytes of zero or -1 keeps the previous
     * expectedBytes.
     */
    public void updateFileProgress(int fileIndex, long bytesRead, long totalBytes) {
        currentFileIndex = fileIndex;
        if (totalBytes > 0) {
            expectedBytes = totalBytes;
        }
        actualBytes = bytesRead;
    }

    /** One file in the set finished downloading. */
    public boolean markFileDownloadComplete(int fileIndex,
                                            @Nullable String localPath,
                                            long bytesWritten) {
        if (state != EcuFlashDownloadState.DOWNLOADING || selectedSet == null) {
            return false;
        }
        if (fileIndex < 0 || fileIndex >= selectedSet.files.size()) {
            return false;
        }
        EcuSoftwareFile file = selectedSet.files.get(fileIndex);
        if (localPath != null) {
            file.setLocalFilePath(localPath);
        }
        // Each call counts once whatever the index, so the caller must report every file exactly
        // once.
        filesCompleted++;
        if (bytesWritten > 0) {
            actualBytes = bytesWritten;
        }
        currentFileIndex = fileIndex;

        // Compares against all files, required or not, so skipped optional files must be reported
        // here too. Example: with three files, the third call makes filesCompleted 3 and the state
        // COMPLETE.
        if (filesCompleted >= selectedSet.files.size()) {
            return transition(EcuFlashDownloadState.COMPLETE, "all downloads complete");
        }
        notifyListener(state, state, "file " + (fileIndex + 1) + " downloaded");
        return true;
    }

    /** One file passed verification. */
    public boolean markFileVerified(int fileIndex) {
        // No state check: verifying while DOWNLOADING only sets the flag and notifies; promotion
        // happens only from COMPLETE.
        if (selectedSet == null || fileIndex < 0 || fileIndex >= selectedSet.files.size()) {
            return false;
        }
        EcuSoftwareFile file = selectedSet.files.get(fileIndex);
        file.setVerified(true);
        if (file.required) {
            filesVerified = selectedSet.verifiedRequiredCount();
        }
        // Example with two required files: verifying file 1 while DOWNLOADING just notifies; file
        // 2's download moves the state to COMPLETE, and verifying it here passes through VERIFIED
        // to READY_TO_FLASH in one call, firing two listener events.
        if (state == EcuFlashDownloadState.COMPLETE && selectedSet.isFullyVerified()) {
            lastError = null;
            if (!transition(EcuFlashDownloadState.VERIFIED, "all files verified")) {
                return false;
            }
            return transition(EcuFlashDownloadState.READY_TO_FLASH,
                    selectedSet.readinessLabel());
        }
        notifyListener(state, state, "file " + (fileIndex + 1) + " verified");
        return true;
    }

    @Deprecated
    public boolean markDownloadComplete(@Nullable String localPath, long bytesWritten) {
        return markFileDownloadComplete(0, localPath, bytesWritten);
    }

    /** Download failed — discard set and return to IDLE. */
    public boolean markDownloadFailed(@Nullable String userMessage) {
        // Also zeroes filesTotal and currentFileIndex; selectedSet and expectedBytes are kept.
        lastError = userMessage;
        if (selectedSet != null) {
            for (EcuSoftwareFile f : selectedSet.files) {
                f.setLocalFilePath(null);
                f.setVerified(false);
            }
        }
        filesCompleted = 0;
        filesVerified = 0;
        filesTotal = 0;
        currentFileIndex = 0;
        actualBytes = -1L;
        return transition(EcuFlashDownloadState.IDLE, userMessage);
    }

    /** All selected files verified — confirm flash readiness. */
    public boolean markVerified() {
        // Only valid from COMPLETE, so it returns false once markFileVerified has already promoted
        // the state; callers check for READY_TO_FLASH first.
        if (state != EcuFlashDownloadState.COMPLETE || selectedSet == null) {
            return false;
        }
        if (!selectedSet.isFullyVerified()) {
            return false;
        }
        lastError = null;
        if (!transition(EcuFlashDownloadState.VERIFIED, "integrity verified")) {
            return false;
        }
        return transition(EcuFlashDownloadState.READY_TO_FLASH, selectedSet.readinessLabel());
    }

    /** File verification failed — clear all paths and return to IDLE. */
    public boolean markVerificationFailed(@Nullable String userMessage) {
        lastError = userMessage;
        if (selectedSet != null) {
            for (EcuSoftwareFile f : selectedSet.files) {
                f.setLocalFilePath(null);
                f.setVerified(false);
            }
        }
        // filesTotal, currentFileIndex, selectedSet and expectedBytes stay as they were.
        filesCompleted = 0;
        filesVerified = 0;
        actualBytes = -1L;
        return transition(EcuFlashDownloadState.IDLE, userMessage);
    }

    public boolean beginFlash() {
        if (!canStartFlash()) {
            return false;
        }
        return transition(EcuFlashDownloadState.FLASHING, "flash started");
    }

    public void markFlashFinished() {
        // The listener runs before the fields below are cleared, so it still sees the finished
        // set; lastError is left unchanged.
        transition(EcuFlashDownloadState.IDLE, "flash finished");
        selectedSet = null;
        expectedBytes = -1L;
        actualBytes = -1L;
        filesCompleted = 0;
        filesVerified = 0;
        filesTotal = 0;
        currentFileIndex = 0;
    }

    public void reset() {
        EcuFlashDownloadState prev = state;
        // Assigns the state directly instead of using transition, so the listener is told even
        // when the machine was already IDLE.
        state = EcuFlashDownloadState.IDLE;
        selectedSet = null;
        lastError = null;
        expectedBytes = -1L;
        actualBytes = -1L;
        filesCompleted = 0;
        filesVerified = 0;
        filesTotal = 0;
        currentFileIndex = 0;
        notifyListener(prev, state, "reset");
    }

    /** User-visible status label for the current state. */
    public String userStatusLabel() {
        switch (state) {
            case IDLE:
                // A non-empty lastError is what tells a failed attempt apart from a fresh start
                // while IDLE.
                if (lastError != null && !lastError.isEmpty()) {
                    return "Download failed — tap Find Software to retry";
                }
                return "No verified flash set loaded";
            case DOWNLOADING:
                // Example: currentFileIndex 0 in a three-file set gives "Downloading file 1 of
                // 3…"; the second number counts optional files too.
                if (selectedSet != null && filesTotal > 0) {
                    return "Downloading file " + (currentFileIndex + 1) + " of "
                            + selectedSet.files.size() + "…";
                }
                return "Downloading ECU software…";
            case COMPLETE:
                if (selectedSet != null) {
                    return "Verifying " + selectedSet.files.size() + " file(s)…";
                }
                return "Download complete — verifying file integrity…";
            case VERIFIED:
                return selectedSet != null
                        ? selectedSet.readinessLabel() + " — preparing flash…"
                        : "Files verified — preparing flash…";
            case READY_TO_FLASH:
                return selectedSet != null
                        ? selectedSet.readinessLabel() + " — flash enabled"
                        : "Verified file ready — flash enabled";
            case FLASHING:
                return "Flashing ECU…";
            default:
                return state.name();
        }
    }

    /**
     * Example: sizes 100 and 0 (unknown) give 100; if no file has a positive size the result is -1
     * rather than 0.
     */
    private static long sumExpectedBytes(EcuSoftwareFlashSet set) {
        long sum = 0;
        for (EcuSoftwareFile f : set.files) {
            if (f.match != null && f.match.expectedSizeBytes > 0) {
                sum += f.match.expectedSizeBytes;
            }
        }
        return sum > 0 ? sum : -1L;
    }

    private boolean transition(EcuFlashDownloadState next, @Nullable String detail) {
        // A same-state request reports success without notifying; the method returns true in every
        // case.
        if (state == next) {
            return true;
        }
        EcuFlashDownloadState prev = state;
        state = next;
        notifyListener(prev, next, detail);
        return true;
    }

    private void notifyListener(EcuFlashDownloadState previous,
                                EcuFlashDownloadState current,
                                @Nullable String detail) {
        if (listener != null) {
            listener.onStateChanged(previous, current, detail);
        }
    }
}
