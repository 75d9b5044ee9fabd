/*
 * Stores the files of an EcuSoftwareFlashSet in app storage, either fetched through
 * XentrySoftwarePortalClient or copied from user-picked content URIs, and drives the shared
 * EcuFlashDownloadStateMachine through each file's completion and verification. downloadSet and
 * importSet share one path: claim the machine with beginDownloadSet and prepare the folder. Each
 * required file is then written to a .part, synced, renamed, recorded, checked with
 * EcuSoftwareFileVerifier and marked verified, while optional files are marked done without any
 * I/O. Any failure deletes the set's files and returns the machine to IDLE before the Callback
 * hears of it. File I/O and the portal call run synchronously on the calling thread.
 */
package com.milezo.sdxandroid.mercedes.software;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

/**
 * Downloads Mercedes ECU software files from Xentry portal to protected local storage.
 *
 * Multi-file sets write each required file to its own .part file, rename it, and verify it
 * before the next file starts; readiness is confirmed once every required file is verified.
 */
public final class EcuSoftwareDownloadManager {

    /**
     * Each method is invoked on the thread running downloadSet or importSet; onFailed receives
     * text meant for the user, and onComplete gets the same set object that was passed in, now
     * holding local paths.
     */
    public interface Callback {
        void onProgress(int fileIndex, int fileCount, long bytesRead, long totalBytes,
                        @Nullable String fileLabel);

        void onComplete(@NonNull EcuSoftwareFlashSet verifiedSet);

        void onFailed(@NonNull String userMessage);
    }

    /**
     * Served by download(), which adapts it to the set-based flow; only the primary file's path
     * and size reach onComplete.
     */
    @Deprecated
    public interface SingleFileCallback {
        void onProgress(long bytesRead, long totalBytes);

        void onComplete(@NonNull File file, long bytesWritten);

        void onFailed(@NonNull String userMessage);
    }

    private final Context appContext;
    private final XentrySoftwarePortalClient portal;
    private final EcuFlashDownloadStateMachine stateMachine;

    public EcuSoftwareDownloadManager(Context context,
                                    XentrySoftwarePortalClient portal,
                            EcuFlashDownloadStateMachine stateMachine) {
        // Keeps the application context so the manager does not hold an Activity alive.
        this.appContext = context.getApplicationContext();
        this.portal = portal;
        this.stateMachine = stateMachine;
    }

    /**
     * Download every required file in the set, verify each, then transition to READY_TO_FLASH.
     */
    public void downloadSet(@Nullable EcuSoftwareFlashSet set,
                            @Nullable Callback callback) {
        // Rejects null sets, empty sets and sets with no required files before touching the state
        // machine, so these failures leave its state unchanged.
        if (!isUsableSet(set)) {
            if (callback != null) {
                callback.onFailed("No software flash set selected.");
            }
            return;
        }
        // Fails while another download or flash holds the machine; from here on every exit leaves
        // the machine either IDLE or READY_TO_FLASH.
        if (!stateMachine.beginDownloadSet(set)) {
            if (callback != null) {
                callback.onFailed("A download or flash operation is already in progress.");
            }
            return;
        }

        File dir = storageDir();
        if (!dir.exists() && !dir.mkdirs()) {
            stateMachine.markDownloadFailed("Could not create download folder.");
            if (callback != null) {
                callback.onFailed("Could not save the software file on this device.");
            }
            return;
        }
        // Clears .part leftovers from an earlier interrupted run; finished files without the
        // suffix are left for downloadOneFile to replace.
        deleteStalePartFiles(dir);

        try {
            for (int i = 0; i < set.files.size(); i++) {
                EcuSoftwareFile file = set.files.get(i);
                // Thrown inside the try so the catch path also removes files already written for
                // earlier entries of the set.
                if (file.match == null && file.required) {
                    throw new IOException("Required software metadata is missing for "
                            + file.displayLabel() + ".");
                }
                if (!file.required) {
                    // Optional files are not downloaded; they count as complete and verified.
                    file.setVerified(true);
                    stateMachine.markFileDownloadComplete(i, null, 0L);
                    stateMachine.markFileVerified(i);
                    continue;
                }
                // On return the file's local path is set and the machine has counted it; otherwise
                // an IOException has been thrown.
                downloadOneFile(dir, set, file, i, callback);

                // Verify before starting the next download.
                File target = new File(file.getLocalFilePath());
                EcuSoftwareFileVerifier.Result verify =
                        EcuSoftwareFileVerifier.verify(target, file.match);
                // A failed check discards every file of the set, not only this one, so a partial
                // set is not left on disk.
                if (!verify.ok) {
                    cleanupSetFiles(set);
                    stateMachine.markVerificationFailed(
                            !verify.message.isEmpty()
                                    ? verify.message
                                    : EcuSoftwareFileVerifier.CORRUPTION_USER_MESSAGE);
                    if (callback != null) {
                        callback.onFailed(stateMachine.getLastError());
                    }
                    return;
                }
                // For the last file this call can itself move the machine to READY_TO_FLASH.
                stateMachine.markFileVerified(i);
            }

            // markFileVerified may already have driven VERIFIED + READY_TO_FLASH.
            if (stateMachine.getState() == EcuFlashDownloadState.READY_TO_FLASH
                    || stateMachine.markVerified()) {
                if (callback != null) {
                    callback.onComplete(set);
                }
                return;
            }

            // Reached only when the loop ended without READY_TO_FLASH and markVerified also
            // refused, because the state was not COMPLETE or some file lacked its verified flag;
            // this is reported as corruption.
            cleanupSetFiles(set);
            stateMachine.markVerificationFailed(EcuSoftwareFileVerifier.CORRUPTION_USER_MESSAGE);
            if (callback != null) {
                callback.onFailed(EcuSoftwareFileVerifier.CORRUPTION_USER_MESSAGE);
            }
        } catch (Exception e) {
            cleanupSetFiles(set);
            // A transfer that failed before rename leaves a .part whose path was never recorded.
            deleteStalePartFiles(dir);
            // Messages from thrown exceptions, such as the metadata or incomplete-download texts,
            // are shown as they are; only a null or empty message gets the generic network hint.
            String msg = e.getMessage() != null && !e.getMessage().isEmpty()
                    ? e.getMessage()
                    : "Download failed. Check network connection and try again.";
            // Resets the counters and moves to IDLE with the message stored as lastError, which
            // userStatusLabel turns into the retry prompt.
            stateMachine.markDownloadFailed(msg);
            if (callback != null) {
                callback.onFailed(msg);
            }
        }
    }

    /**
     * Copy user-selected files into protected app storage and reuse the same verification
     * and readiness workflow as portal downloads without writing to public storage.
     */
    public void importSet(@Nullable EcuSoftwareFlashSet set,
                          @Nullable List<Uri> sourceUris,
                          @Nullable Callback callback) {
        if (!isUsableSet(set)) {
            if (callback != null) {
                callback.onFailed("No software flash set selected.");
            }
            return;
        }
        // URIs are paired with required files by order, not by file index. Example: files
        // [required, optional, required] with URIs [a, b] pair file 0 with a and file 2 with b.
        if (sourceUris == null || sourceUris.size() != set.requiredFileCount()) {
            if (callback != null) {
                callback.onFailed("Select every required file in the ECU software set.");
            }
            return;
        }
        // Null URIs are rejected before the machine is claimed, so these failures leave its state
        // untouched.
        for (Uri sourceUri : sourceUris) {
            if (sourceUri == null) {
                if (callback != null) {
                    callback.onFailed("A selected software file is unavailable.");
                }
                return;
            }
        }
        if (!stateMachine.beginDownloadSet(set)) {
            if (callback != null) {
                callback.onFailed("A download or flash operation is already in progress.");
            }
            return;
        }

        File dir = storageDir();
        if (!dir.exists() && !dir.mkdirs()) {
            stateMachine.markDownloadFailed("Could not create local software folder.");
            if (callback != null) {
                callback.onFailed("Could not store the software file on this device.");
            }
            return;
        }
        deleteStalePartFiles(dir);

        int nextSourceIndex = 0;
        try {
            for (int i = 0; i < set.files.size(); i++) {
                EcuSoftwareFile file = set.files.get(i);
                if (file.match == null && file.required) {
                    throw new IOException("Required software metadata is missing for "
                            + file.displayLabel() + ".");
                }
                if (!file.required) {
                    file.setVerified(true);
                    stateMachine.markFileDownloadComplete(i, null, 0L);
                    stateMachine.markFileVerified(i);
                    continue;
                }
                // nextSourceIndex advances only for required files, which gives the ordered
                // pairing checked above.
                importOneFile(dir, set, file, i, sourceUris.get(nextSourceIndex++), callback);
                File target = new File(file.getLocalFilePath());
                // The stored path must lie inside the storage folder before verification runs;
                // otherwise the thrown exception takes the cleanup path below.
                if (!EcuSoftwareFileVerifier.isStoredInside(target, dir)) {
                    throw new IOException("Software file was not stored in protected local storage.");
                }
                EcuSoftwareFileVerifier.Result verify =
                        EcuSoftwareFileVerifier.verify(target, file.match);
                if (!verify.ok) {
                    cleanupSetFiles(set);
                    // Also sweeps any .part files from the folder before reporting the failure.
                    deleteStalePartFiles(dir);
                    stateMachine.markVerificationFailed(!verify.message.isEmpty()
                            ? verify.message
                            : EcuSoftwareFileVerifier.CORRUPTION_USER_MESSAGE);
                    if (callback != null) {
                        callback.onFailed(stateMachine.getLastError());
                    }
                    return;
                }
                stateMachine.markFileVerified(i);
            }

            if (stateMachine.getState() == EcuFlashDownloadState.READY_TO_FLASH
                    || stateMachine.markVerified()) {
                if (callback != null) {
                    callback.onComplete(set);
                }
                return;
            }

            cleanupSetFiles(set);
            stateMachine.markVerificationFailed(EcuSoftwareFileVerifier.CORRUPTION_USER_MESSAGE);
            if (callback != null) {
                callback.onFailed(EcuSoftwareFileVerifier.CORRUPTION_USER_MESSAGE);
            }
        } catch (Exception e) {
            cleanupSetFiles(set);
            deleteStalePartFiles(dir);
            String msg = e.getMessage() != null && !e.getMessage().isEmpty()
                    ? e.getMessage()
                    : "Could not store and verify the selected software file.";
            stateMachine.markDownloadFailed(msg);
            if (callback != null) {
                callback.onFailed(msg);
            }
        }
    }

    /** Single .bin convenience for legacy call sites. */
    public void download(@Nullable EcuSoftwareMatch match,
                         @Nullable SingleFileCallback callback) {
        // Wraps the single match in a one-file set and translates the set callbacks; file index,
        // count and label are dropped from progress reports.
        downloadSet(EcuSoftwareFlashSet.singleFile(match), new Callback() {
            @Override
            public void onProgress(int fileIndex, int fileCount,
                                   long bytesRead, long totalBytes,
                                   @Nullable String fileLabel) {
                if (callback != null) {
                    callback.onProgress(bytesRead, totalBytes);
                }
            }

            @Override
            public void onComplete(@NonNull EcuSoftwareFlashSet verifiedSet) {
                if (callback == null) {
                    return;
                }
                EcuSoftwareFile primary = verifiedSet.primaryFile();
                if (primary == null || primary.getLocalFilePath() == null) {
                    callback.onFailed("Verified file path missing.");
                    return;
                }
                File f = new File(primary.getLocalFilePath());
                // Reports the size now on disk, which File.length gives as 0 if the file has since
                // disappeared.
                callback.onComplete(f, f.length());
            }

            @Override
            public void onFailed(@NonNull String userMessage) {
                if (callback != null) {
                    callback.onFailed(userMessage);
                }
            }
        });
    }

    private void downloadOneFile(File dir,
                                 EcuSoftwareFlashSet set,
                                 EcuSoftwareFile file,
                                 int fileIndex,
                                 @Nullable Callback callback)
            throws IOException {
        // Any earlier file with the same name is deleted first, so a later failure leaves no
        // outdated copy at the final path.
        File target = new File(dir, uniqueFileName(set, file, fileIndex));
        File temp = new File(target.getAbsolutePath() + ".part");
        if (target.exists() && !target.delete()) {
            throw new IOException("Could not replace previous download.");
        }
        if (temp.exists() && !temp.delete()) {
            throw new IOException("Could not clear interrupted download.");
        }

        XentrySoftwarePortalClient.DownloadResult result;
        // The try-with-resources closes the stream even when the portal throws, leaving a .part
        // file that the caller's catch block sweeps.
        try (FileOutputStream fos = new FileOutputStream(temp)) {
            result = portal.download(file.match, fos,
                    (read, total) -> {
                        // Each report overwrites the machine's byte counters for this file before
                        // the callback sees it.
                        stateMachine.updateFileProgress(fileIndex, read, total);
                        if (callback != null) {
                            callback.onProgress(fileIndex, set.files.size(),
                                    read, total, file.displayLabel());
                        }
                    });
            // Ensure all bytes are on disk before the file is renamed and verified.
            fos.getFD().sync();
        }
        // Enforced only when the portal reports a positive expected size; with an unknown size any
        // byte count is accepted. Example: 1000 expected and 990 written throws.
        if (result.expectedBytes > 0 && result.bytesWritten != result.expectedBytes) {
            throw new IOException("Download incomplete for " + file.displayLabel());
        }
        // The final name is given only to a transfer that has been synced and passed the size
        // check.
        if (!temp.renameTo(target)) {
            throw new IOException("Could not finalize downloaded file.");
        }
        // Records the on-disk length; a false result, when the machine is no longer DOWNLOADING or
        // the index is out of range, becomes an exception so the set is cleaned up.
        if (!stateMachine.markFileDownloadComplete(fileIndex, target.getAbsolutePath(),
                target.length())) {
            throw new IOException("Download state invalid after completion.");
        }
    }

    private void importOneFile(File dir,
                               EcuSoftwareFlashSet set,
                               EcuSoftwareFile file,
                               int fileIndex,
                               Uri sourceUri,
                               @Nullable Callback callback)
            throws IOException {
        File target = new File(dir, uniqueFileName(set, file, fileIndex));
        File temp = new File(target.getAbsolutePath() + ".part");
        if (target.exists() && !target.delete()) {
            throw new IOException("Could not replace the previously stored software file.");
        }
        if (temp.exists() && !temp.delete()) {
            throw new IOException("Could not clear an interrupted local file import.");
        }
        // Counts the bytes copied, because a content URI gives no total; -1 is passed as the total
        // throughout.
        long copied = 0L;
        try (InputStream in = appContext.getContentResolver().openInputStream(sourceUri);
             FileOutputStream out = new FileOutputStream(temp)) {
            // openInputStream can return null, and try-with-resources skips closing a null
            // resource, so this check turns that case into an IOException.
            if (in == null) {
                throw new IOException("Could not open the selected software file.");
            }
            // Copies in 64 KiB chunks, with one progress report per chunk written.
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) >= 0) {
                // A zero-length read is skipped without reporting; only -1 ends the loop.
                if (read == 0) {
                    continue;
                }
                out.write(buffer, 0, read);
                copied += read;
                stateMachine.updateFileProgress(fileIndex, copied, -1L);
                if (callback != null) {
                    callback.onProgress(fileIndex, set.files.size(),
                            copied, -1L, file.displayLabel());
                }
            }
            out.getFD().sync();
        }
        if (!temp.renameTo(target)) {
            throw new IOException("Could not finalize the locally stored software file.");
        }
        // Passes the counted bytes instead of the file length used on the download path.
        if (!stateMachine.markFileDownloadComplete(fileIndex, target.getAbsolutePath(),
                copied)) {
            throw new IOException("Local file state invalid after completion.");
        }
    }

    private static String uniqueFileName(EcuSoftwareFlashSet set,
                                         EcuSoftwareFile file,
                                         int index) {
        // file.match is non-null here, because optional files never reach this call and required
        // files without metadata are rejected first.
        String base = file.match.suggestedFileName();
        if (set.isMultiFile()) {
            int dot = base.lastIndexOf('.');
            String suffix = "_" + (index + 1) + "_" + file.role.name().toLowerCase(Locale.US);
            // dot > 0 keeps a name with only a leading dot whole. Example: "fw.bin" at index 1
            // becomes "fw_2_" plus the lower-case role name plus ".bin", while ".bin" becomes
            // ".bin_2_" plus the role name.
            if (dot > 0) {
                return base.substring(0, dot) + suffix + base.substring(dot);
            }
            return base + suffix;
        }
        // A single-file set keeps the suggested name, so repeated downloads of the same file reuse
        // one path.
        return base;
    }

    /**
     * Deletes both the final and the .part path of each recorded file and resets every file's
     * flags, optional ones included.
     */
    private static void cleanupSetFiles(@Nullable EcuSoftwareFlashSet set) {
        if (set == null) {
            return;
        }
        for (EcuSoftwareFile file : set.files) {
            String path = file.getLocalFilePath();
            if (path != null) {
                safeDelete(new File(path));
                safeDelete(new File(path + ".part"));
            }
            file.setLocalFilePath(null);
            file.setVerified(false);
        }
    }

    private static boolean isUsableSet(@Nullable EcuSoftwareFlashSet set) {
        return set != null && !set.files.isEmpty() && set.requiredFileCount() > 0;
    }

    /**
     * getExternalFilesDir gives an app-specific folder, or null when shared storage is
     * unavailable, in which case a folder under internal files storage is used instead.
     */
    public File storageDir() {
        File ext = appContext.getExternalFilesDir("mercedes_ecu_software");
        if (ext == null) {
            ext = new File(appContext.getFilesDir(), "mercedes_ecu_software");
        }
        return ext;
    }

    private static void deleteStalePartFiles(File dir) {
        // listFiles returns null when dir is not a readable directory, and nothing is swept then.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.getName().endsWith(".part")) {
                safeDelete(f);
            }
        }
    }

    /**
     * The delete result is ignored; a file that cannot be removed stays on disk without failing
     * the caller.
     */
    private static void safeDelete(File f) {
        if (f != null && f.exists()) {
            //noinspection ResultOfMethodCallIgnored
            f.delete();
        }
    }
}
