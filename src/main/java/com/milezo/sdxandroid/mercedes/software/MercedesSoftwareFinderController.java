/*
 * Drives an ECU software section: it renders a status line, a checklist of required files and
 * three buttons into the host layout, then runs search, download, local import and flash through
 * one shared state machine. Search and download or import work runs on the host's IO executor, and
 * results are posted back with runOnUiThread. The state machine listener redraws the status, the
 * checklist and the flash button after each transition. Local import is a chain of dialogs with
 * one document picker per required file, and the host must pass picker results back through
 * handleManualFileResult. Flashing starts only after state readiness, host permission, the ECU
 * connection and a fresh check of each stored file all pass.
 */
package com.milezo.sdxandroid.mercedes.software;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milezo.sdxandroid.data.SdxAssetRepository;
import com.milezo.sdxandroid.licensing.LicenseManager;
import com.milezo.sdxandroid.ui.SdxUi;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;

/**
 * Mercedes ECU Software Finder — CFF/CBF flash sets, multi-file download or local import,
 * strict pre-flash verification.
 */
public final class MercedesSoftwareFinderController {

    /**
     * Everything the embedding screen supplies: UI helpers, the IO executor, the current selection
     * and licence, and the flash hand-off. The default methods let a host leave out the AI
     * assistant, and they keep flashing blocked unless allowsMercedesEcuFlash is overridden.
     */
    public interface Host {
        Context getContext();

        Activity getActivity();

        LinearLayout getContentLayout();

        int dp(int value);

        LinearLayout.LayoutParams layoutParams(int width, int height);

        void addCardTitle(String title);

        void addMutedText(String text);

        void toast(String message);

        void logLine(String tag, String message);

        void setBusy(boolean busy, String message);

        ExecutorService getIoExecutor();

        String getSelectedBrandId();

        LicenseManager getLicenseManager();

        SdxAssetRepository.Ecu getSelectedEcu();

        SdxAssetRepository.EcuDef getSelectedDef();

        String getSelectedAdapterProfile();

        boolean isEcuConnected();

        int getBrandAccentColor();

        int getBrandAccentTextColor();

        /**
         * Receives the set only after startFlash has rechecked every required file and
         * stateMachine.beginFlash returned true; markFlashFinished is the public way back once
         * flashing ends.
         */
        void runVerifiedFlash(EcuSoftwareFlashSet flashSet);

        void refreshCurrentPage();

        default boolean isAiAssistantEnabled() { return false; }

        default void askAiForFunction(String prompt, SdxAssetRepository.DefItem item, String adapterProfile) {}

        /**
         * Returning false disables the flash button in updateFlashButtonState and makes startFlash
         * stop with mercedesEcuFlashBlockedReason.
         */
        default boolean allowsMercedesEcuFlash() { return false; }

        default String mercedesEcuFlashBlockedReason() {
            return "Programming/flashing requires a true USB VCI connection.";
        }
    }

    /**
     * Request code passed to startActivityForResult in launchManualFilePicker. The controller is
     * not an Activity, so the host activity must send results carrying this code to
     * handleManualFileResult.
     */
    public static final int REQUEST_LOAD_LOCAL_FILE = 46031;

    private final Host host;
    /**
     * This state machine is also handed to the download manager in ensureInitialized, so
     * transitions caused by downloads and imports reach the listener set in the constructor.
     */
    private final EcuFlashDownloadStateMachine stateMachine = new EcuFlashDownloadStateMachine();

    /**
     * These four fields stay null until ensureInitialized runs, and a non-null portalConfig marks
     * that they have all been built.
     */
    private XentryPortalConfig portalConfig;
    private XentrySoftwarePortalClient portalClient;
    private EcuSoftwareSearchService searchService;
    private EcuSoftwareDownloadManager downloadManager;

    /**
     * These views are created by renderSection, and each update method checks them for null, so
     * state changes that arrive before rendering are harmless.
     */
    private TextView statusView;
    private TextView fileListView;
    private Button flashButton;
    /**
     * Holds the results of the last non-empty search so that Load Local can check picked files
     * against known metadata. A new search replaces the list rather than merging into it.
     */
    private ArrayList<EcuSoftwareFlashSet> lastFlashSets = new ArrayList<>();
    /**
     * Progress of a local import: the target set, the URIs picked so far in order, and a position
     * counted among required files only, not in the raw files list. clearPendingManualImport
     * resets all three.
     */
    private EcuSoftwareFlashSet pendingManualSet;
    private final ArrayList<Uri> pendingManualUris = new ArrayList<>();
    private int pendingManualRequiredIndex;

    public MercedesSoftwareFinderController(Host host) {
        this.host = host;
        // Transitions can come from work on the IO executor, so each change is posted to the UI
        // thread before any view is touched.
        stateMachine.setListener((prev, current, detail) ->
                host.getActivity().runOnUiThread(this::updateStatusUi));
    }

    public EcuFlashDownloadStateMachine getStateMachine() {
        return stateMachine;
    }

    /**
     * Builds each object once, in dependency order: the config from app assets, then the client
     * from the config, then the search service and the download manager from the client.
     */
    public void ensureInitialized() {
        if (portalConfig != null) return;
        portalConfig = XentryPortalConfig.load(host.getContext().getAssets());
        portalClient = new XentrySoftwarePortalClient(portalConfig);
        searchService = new EcuSoftwareSearchService(portalClient);
        downloadManager = new EcuSoftwareDownloadManager(host.getContext(), portalClient, stateMachine);
    }

    /**
     * Every public entry point checks this first; the answer depends on the selected brand and the
     * licence at the time of the call.
     */
    public boolean isAvailable() {
        return MercedesSoftwareFeatureGate.allowsSoftwareFinder(
                host.getContext(), host.getSelectedBrandId(), host.getLicenseManager());
    }

    public String blockedReason() {
        return MercedesSoftwareFeatureGate.blockedReason(
                host.getContext(), host.getSelectedBrandId(), host.getLicenseManager());
    }

    /**
     * Does nothing when the feature is unavailable. Calling it again creates new views and
     * replaces the fields, so only the latest views keep updating.
     */
    public void renderSection() {
        if (!isAvailable()) return;
        ensureInitialized();

        host.addCardTitle("Mercedes ECU Software Finder");
        host.addMutedText("Search xentry-portal.example for CFF/CBF flash sets (multi-file ECUs grouped), "
                + "download all required files, and verify integrity. Flash remains blocked until a verified "
                + "wired VCI protocol is enabled.");

        statusView = new TextView(host.getActivity());
        statusView.setTextColor(Color.rgb(190, 220, 255));
        statusView.setTextSize(12f);
        // Starts from the current state, so a redrawn page still shows an earlier download or
        // verification.
        statusView.setText(stateMachine.userStatusLabel());
        host.getContentLayout().addView(statusView, host.layoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        fileListView = new TextView(host.getActivity());
        fileListView.setTextColor(Color.rgb(160, 180, 200));
        fileListView.setTextSize(11f);
        fileListView.setText("");
        LinearLayout.LayoutParams fileLp = host.layoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        fileLp.topMargin = host.dp(4);
        host.getContentLayout().addView(fileListView, fileLp);

        LinearLayout row = new LinearLayout(host.getActivity());
        row.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams rowLp = host.layoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rowLp.topMargin = host.dp(8);

        Button find = SdxUi.primaryButton(host.getActivity(), "Find Software",
                host.getBrandAccentColor(), host.getBrandAccentTextColor());
        // A null query lets buildQuery work from the selected ECU and its definition.
        find.setOnClickListener(v -> startSearch(null));
        row.addView(find, new LinearLayout.LayoutParams(0, host.dp(42), 1f));

        // A fixed 8dp spacer sits between two buttons with width 0 and weight 1, so the buttons
        // share the remaining width equally.
        row.addView(space(host.dp(8)), new LinearLayout.LayoutParams(host.dp(8), 1));

        Button loadLocal = SdxUi.primaryButton(host.getActivity(), "Load Local Files",
                host.getBrandAccentColor(), host.getBrandAccentTextColor());
        loadLocal.setOnClickListener(v -> showManualFlashSetPicker());
        row.addView(loadLocal, new LinearLayout.LayoutParams(0, host.dp(42), 1f));

        host.getContentLayout().addView(row, rowLp);

        LinearLayout flashRow = new LinearLayout(host.getActivity());
        flashRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams flashRowLp = host.layoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        flashRowLp.topMargin = host.dp(8);

        flashButton = SdxUi.primaryButton(host.getActivity(), "Flash Verified Set",
                host.getBrandAccentColor(), host.getBrandAccentTextColor());
        flashButton.setOnClickListener(v -> startFlash());
        flashRow.addView(flashButton, new LinearLayout.LayoutParams(0, host.dp(42), 1f));

        host.getContentLayout().addView(flashRow, flashRowLp);

        // Sets the flash button and checklist to match any set the state machine already holds.
        updateFlashButtonState();
        updateFileListUi();
    }

    public void startSearch(String explicitQuery) {
        if (!isAvailable()) {
            host.toast(blockedReason());
            return;
        }
        ensureInitialized();
        // No new search starts while a download or a flash is running.
        if (stateMachine.getState().isActiveDownload() || stateMachine.getState() == EcuFlashDownloadState.FLASHING) {
            host.toast("Wait for the current download or flash to finish.");
            return;
        }
        String query = searchService.buildQuery(host.getSelectedEcu(), host.getSelectedDef(), explicitQuery);
        // A query that is too short opens promptManualSearch, whose Search button calls back in
        // here with the typed text. For example, with a minimum of 5, the query "A12" has length 3
        // and triggers the prompt again.
        if (query.length() < portalConfig.minQueryLength) {
            host.toast("Enter at least " + portalConfig.minQueryLength + " characters (part number or ECU name).");
            promptManualSearch();
            return;
        }
        host.setBusy(true, "Searching ECU software…");
        // The search runs off the UI thread, and both the success and the failure branch clear the
        // busy indicator on the UI thread.
        host.getIoExecutor().execute(() -> {
            try {
                ArrayList<EcuSoftwareFlashSet> sets = searchService.searchFlashSetsByQuery(query);
                host.getActivity().runOnUiThread(() -> {
                    host.setBusy(false, "");
                    // An empty result leaves lastFlashSets untouched, so Load Local still offers
                    // the earlier results.
                    if (sets.isEmpty()) {
                        host.toast("No software files found for: " + query);
                        return;
                    }
                    lastFlashSets = sets;
                    showFlashSetPicker(sets);
                });
            } catch (Exception ex) {
                host.getActivity().runOnUiThread(() -> {
                    host.setBusy(false, "");
                    // Exceptions without a message fall back to a generic text.
                    host.toast(ex.getMessage() == null ? "Software search failed." : ex.getMessage());
                });
            }
        });
    }

    /** Single-file entry point — wraps match into a one-file set. */
    public void downloadMatch(EcuSoftwareMatch match) {
        downloadFlashSet(EcuSoftwareFlashSet.singleFile(match));
    }

    public void downloadFlashSet(EcuSoftwareFlashSet set) {
        if (!isAvailable()) {
            host.toast(blockedReason());
            return;
        }
        ensureInitialized();
        // The busy text counts only required files, for example "Downloading 3 file(s)…".
        int req = set.requiredFileCount();
        host.setBusy(true, "Downloading " + req + " file(s)…");
        host.getIoExecutor().execute(() -> {
            // Each callback switches to the UI thread. Both completion and failure redraw the
            // button and checklist because the state machine holds the outcome.
            downloadManager.downloadSet(set, new EcuSoftwareDownloadManager.Callback() {
                @Override
                public void onProgress(int fileIndex, int fileCount, long bytesRead, long totalBytes, String fileLabel) {
                    host.getActivity().runOnUiThread(() -> {
                        // A totalBytes of zero or less means the length is unknown, so only the
                        // bytes read are shown. fileIndex starts at zero, so 1536 bytes of 2097152
                        // in the first of two files reads "File 1/2: 1.5 KB / 2.0 MB".
                        String progress = totalBytes > 0
                                ? formatBytes(bytesRead) + " / " + formatBytes(totalBytes)
                                : formatBytes(bytesRead);
                        host.setBusy(true, "File " + (fileIndex + 1) + "/" + fileCount + ": " + progress);
                    });
                }

                @Override
                public void onComplete(EcuSoftwareFlashSet verifiedSet) {
                    host.getActivity().runOnUiThread(() -> {
                        host.setBusy(false, "");
                        host.logLine("SWFINDER", verifiedSet.readinessLabel() + " — " + verifiedSet.displayLabel());
                        host.toast(verifiedSet.readinessLabel() + " — ready to flash.");
                        updateFlashButtonState();
                        updateFileListUi();
                    });
                }

                @Override
                public void onFailed(String userMessage) {
                    host.getActivity().runOnUiThread(() -> {
                        host.setBusy(false, "");
                        host.logLine("SWFINDER", "Download/verify failed: " + userMessage);
                        host.toast(userMessage);
                        updateFlashButtonState();
                        updateFileListUi();
                    });
                }
            });
        });
    }

    /**
     * The gates run in a fixed order: state readiness and a selected set, then host permission,
     * then the ECU connection, then a per-file recheck, and finally beginFlash.
     */
    public void startFlash() {
        EcuSoftwareFlashSet set = stateMachine.getSelectedSet();
        if (!stateMachine.canStartFlash() || set == null) {
            host.toast("Download and verify all required ECU software files before flashing.");
            return;
        }
        if (!host.allowsMercedesEcuFlash()) {
            host.toast(host.mercedesEcuFlashBlockedReason());
            return;
        }
        if (!host.isEcuConnected()) {
            host.toast("Connect VCI and ECU through a verified wired VCI protocol before flashing.");
            return;
        }
        // Only required files are rechecked. Each must have a local path, sit inside the download
        // manager's storage directory, and pass verify against its match metadata again, which
        // catches changes made after the first verification.
        for (int i = 0; i < set.files.size(); i++) {
            EcuSoftwareFile file = set.files.get(i);
            if (!file.required) continue;
            if (file.getLocalFilePath() == null) {
                failPreFlashVerification("A required software file is not stored locally.");
                return;
            }
            File local = new File(file.getLocalFilePath());
            if (!EcuSoftwareFileVerifier.isStoredInside(local, downloadManager.storageDir())) {
                failPreFlashVerification("Software files must be stored and verified locally before flashing.");
                return;
            }
            EcuSoftwareFileVerifier.Result recheck =
                    EcuSoftwareFileVerifier.verify(local, file.match);
            if (!recheck.ok) {
                // An empty verifier message is replaced with the standard corruption text.
                failPreFlashVerification(recheck.message.isEmpty()
                        ? EcuSoftwareFileVerifier.CORRUPTION_USER_MESSAGE
                        : recheck.message);
                return;
            }
        }
        // beginFlash is the last gate. The button is redrawn afterwards to match whatever state it
        // left.
        if (!stateMachine.beginFlash()) {
            host.toast("Flash is not ready. Download and verify all files first.");
            return;
        }
        updateFlashButtonState();
        host.runVerifiedFlash(set);
    }

    /**
     * Returns true, and shows a toast, only when the feature is available, the state is verified
     * or later but not FLASHING, and canStartFlash is false; every other case returns false.
     */
    public boolean blockProgrammingFlashIfNotReady() {
        if (!isAvailable()) return false;
        if (stateMachine.getState() != EcuFlashDownloadState.FLASHING
                && !stateMachine.getState().isVerifiedOrLater()) {
            return false;
        }
        if (!stateMachine.canStartFlash() && stateMachine.getState() != EcuFlashDownloadState.FLASHING) {
            host.toast("Download and verify all ECU software files before programming flash.");
            return true;
        }
        return false;
    }

    /**
     * This is the only place the controller ends a flash. The host calls it, and it then redraws
     * the button and checklist.
     */
    public void markFlashFinished() {
        stateMachine.markFlashFinished();
        updateFlashButtonState();
        updateFileListUi();
    }

    /**
     * labels stays index-aligned with sets, so which maps straight back to a set. Only multi-file
     * sets get a count suffix such as " (3 required)".
     */
    private void showFlashSetPicker(ArrayList<EcuSoftwareFlashSet> sets) {
        String[] labels = new String[sets.size()];
        for (int i = 0; i < sets.size(); i++) {
            EcuSoftwareFlashSet set = sets.get(i);
            labels[i] = set.displayLabel();
            if (set.isMultiFile()) {
                labels[i] += " (" + set.requiredFileCount() + " required)";
            }
        }
        new AlertDialog.Builder(host.getActivity())
                .setTitle("Select flash set (newest first)")
                .setItems(labels, (d, which) -> confirmFlashSetDownload(sets.get(which)))
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void showManualFlashSetPicker() {
        // Without an earlier search there is no metadata to check files against, so the dialog
        // offers a search instead.
        if (lastFlashSets.isEmpty()) {
            new AlertDialog.Builder(host.getActivity())
                    .setTitle("Load local ECU software")
                    .setMessage("Find the correct ECU software set first so each local file can be verified against its metadata.")
                    .setPositiveButton("Find Software", (d, w) -> startSearch(null))
                    .setNegativeButton("Cancel", null)
                    .show();
            return;
        }
        String[] labels = new String[lastFlashSets.size()];
        for (int i = 0; i < lastFlashSets.size(); i++) {
            EcuSoftwareFlashSet set = lastFlashSets.get(i);
            // Unlike the search picker, this list shows the required count for every set,
            // including single-file sets.
            labels[i] = set.displayLabel() + " (" + set.requiredFileCount() + " required)";
        }
        new AlertDialog.Builder(host.getActivity())
                .setTitle("Select expected ECU software set")
                .setItems(labels, (d, which) -> beginManualImport(lastFlashSets.get(which)))
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Lists only the required files, then offers either a download of the whole set or a local
     * import of the same set.
     */
    private void confirmFlashSetDownload(EcuSoftwareFlashSet set) {
        StringBuilder detail = new StringBuilder();
        detail.append(set.requiredFileCount()).append(" required file(s):\n\n");
        for (EcuSoftwareFile f : set.files) {
            if (!f.required) continue;
            detail.append("- ").append(f.displayLabel()).append('\n');
        }
        new AlertDialog.Builder(host.getActivity())
                .setTitle("Prepare flash set")
                .setMessage(detail.toString())
                .setPositiveButton("Download All", (d, w) -> downloadFlashSet(set))
                .setNeutralButton("Load Local", (d, w) -> beginManualImport(set))
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Rejects sets with no required files, any import while busy, and any required file without
     * match metadata, since verification needs it. It then resets the pending state and starts
     * asking for files at required position 0.
     */
    private void beginManualImport(EcuSoftwareFlashSet set) {
        if (set == null || set.requiredFileCount() <= 0) {
            host.toast("The selected ECU software set has no required files.");
            return;
        }
        if (stateMachine.getState().isActiveDownload() || stateMachine.getState() == EcuFlashDownloadState.FLASHING) {
            host.toast("Wait for the current download or flash to finish.");
            return;
        }
        for (EcuSoftwareFile file : set.files) {
            if (file.required && file.match == null) {
                host.toast("Required software metadata is missing for " + file.displayLabel() + ".");
                return;
            }
        }
        pendingManualSet = set;
        pendingManualUris.clear();
        pendingManualRequiredIndex = 0;
        promptNextManualFile();
    }

    /**
     * When the position passes the last required file, finishManualSelection runs instead. Cancel
     * and back both clear the pending state, so a late picker result is ignored by
     * handleManualFileResult.
     */
    private void promptNextManualFile() {
        EcuSoftwareFile expected = requiredFileAt(pendingManualSet, pendingManualRequiredIndex);
        if (expected == null) {
            finishManualSelection();
            return;
        }
        int total = pendingManualSet.requiredFileCount();
        new AlertDialog.Builder(host.getActivity())
                .setTitle("Load local file " + (pendingManualRequiredIndex + 1) + " of " + total)
                .setMessage(expected.displayLabel())
                .setPositiveButton("Choose File", (d, w) -> launchManualFilePicker())
                .setNegativeButton("Cancel", (d, w) -> clearPendingManualImport())
                .setOnCancelListener(d -> clearPendingManualImport())
                .show();
    }

    private void launchManualFilePicker() {
        // The document picker accepts any MIME type. The persistable grant flag allows
        // handleManualFileResult to keep read access to the file.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        // If no activity can handle the intent, the call throws; the pending import is then
        // dropped so later results are ignored.
        try {
            host.getActivity().startActivityForResult(intent, REQUEST_LOAD_LOCAL_FILE);
        } catch (Exception e) {
            clearPendingManualImport();
            host.toast("No document picker is available on this device.");
        }
    }

    public void handleManualFileResult(int resultCode, Intent data) {
        // Results that arrive with no import in progress, such as after a cancel, are ignored.
        if (pendingManualSet == null) return;
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            clearPendingManualImport();
            host.toast("Local software file selection cancelled.");
            return;
        }
        Uri uri = data.getData();
        // Duplicates are found by comparing URI strings. A repeated file shows a toast and asks
        // again for the same required position without advancing.
        Set<String> selected = new HashSet<>();
        for (Uri existing : pendingManualUris) selected.add(existing.toString());
        if (!selected.add(uri.toString())) {
            host.toast("Select a different file for each required software item.");
            promptNextManualFile();
            return;
        }
        try {
            // Only the read permission granted in the result is made persistent. A failure is
            // swallowed, and the URI is still kept for this import.
            int flags = data.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION;
            host.getContext().getContentResolver().takePersistableUriPermission(uri, flags);
        } catch (Exception ignored) {
        }
        pendingManualUris.add(uri);
        // For example, with 2 required files the second pick raises the position to 2, which is
        // not below 2, so selection finishes.
        pendingManualRequiredIndex++;
        if (pendingManualRequiredIndex < pendingManualSet.requiredFileCount()) {
            promptNextManualFile();
        } else {
            finishManualSelection();
        }
    }

    private void finishManualSelection() {
        EcuSoftwareFlashSet set = pendingManualSet;
        // The URIs are copied before clearPendingManualImport empties the shared list. The count
        // check rejects incomplete selections.
        ArrayList<Uri> uris = new ArrayList<>(pendingManualUris);
        clearPendingManualImport();
        if (set == null || uris.size() != set.requiredFileCount()) {
            host.toast("Select every required file in the ECU software set.");
            return;
        }
        importLocalFlashSet(set, uris);
    }

    private void importLocalFlashSet(EcuSoftwareFlashSet set, List<Uri> uris) {
        ensureInitialized();
        host.setBusy(true, "Storing local software file(s)...");
        // importSet stores and verifies the picked files on the IO executor. Its progress text
        // shows only bytes stored, with no total.
        host.getIoExecutor().execute(() -> downloadManager.importSet(set, uris,
                new EcuSoftwareDownloadManager.Callback() {
                    @Override
                    public void onProgress(int fileIndex, int fileCount, long bytesRead,
                                           long totalBytes, String fileLabel) {
                        host.getActivity().runOnUiThread(() -> host.setBusy(true,
                                "Storing file " + (fileIndex + 1) + "/" + fileCount + ": "
                                        + formatBytes(bytesRead)));
                    }

                    @Override
                    public void onComplete(EcuSoftwareFlashSet verifiedSet) {
                        host.getActivity().runOnUiThread(() -> {
                            host.setBusy(false, "");
                            host.logLine("SWFINDER", "Local files verified: "
                                    + verifiedSet.readinessLabel());
                            host.toast(verifiedSet.readinessLabel() + " - ready to flash.");
                            updateFlashButtonState();
                            updateFileListUi();
                        });
                    }

                    @Override
                    public void onFailed(String userMessage) {
                        host.getActivity().runOnUiThread(() -> {
                            host.setBusy(false, "");
                            host.logLine("SWFINDER", "Local import/verify failed: " + userMessage);
                            host.toast(userMessage);
                            updateFlashButtonState();
                            updateFileListUi();
                        });
                    }
                }));
    }

    private void clearPendingManualImport() {
        pendingManualSet = null;
        pendingManualUris.clear();
        pendingManualRequiredIndex = 0;
    }

    /**
     * Counts only required entries. For files [required A, optional B, required C], requiredIndex
     * 1 returns C; a negative or out-of-range index returns null.
     */
    private static EcuSoftwareFile requiredFileAt(EcuSoftwareFlashSet set, int requiredIndex) {
        if (set == null || requiredIndex < 0) return null;
        int index = 0;
        for (EcuSoftwareFile file : set.files) {
            if (!file.required) continue;
            if (index == requiredIndex) return file;
            index++;
        }
        return null;
    }

    /**
     * Records the failure in the state machine, then redraws the button and checklist to match.
     */
    private void failPreFlashVerification(String message) {
        stateMachine.markVerificationFailed(message);
        host.toast(message);
        updateFlashButtonState();
        updateFileListUi();
    }

    private void promptManualSearch() {
        EditText input = new EditText(host.getActivity());
        // portalConfig is already set here because startSearch calls ensureInitialized before it
        // can open this prompt.
        input.setHint("Part number / HW / SW (min " + portalConfig.minQueryLength + " chars)");
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        new AlertDialog.Builder(host.getActivity())
                .setTitle("Search ECU software")
                .setView(input)
                .setPositiveButton("Search", (d, w) -> startSearch(input.getText().toString()))
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Target of the state machine listener; it redraws all three state-driven views together.
     */
    private void updateStatusUi() {
        if (statusView != null) {
            statusView.setText(stateMachine.userStatusLabel());
        }
        updateFlashButtonState();
        updateFileListUi();
    }

    /**
     * The list is hidden when no set is selected. Required files are marked ✓ when verified and ○
     * otherwise, and the readiness label is added once the state is verified or later.
     */
    private void updateFileListUi() {
        if (fileListView == null) return;
        EcuSoftwareFlashSet set = stateMachine.getSelectedSet();
        if (set == null || set.files.isEmpty()) {
            fileListView.setText("");
            fileListView.setVisibility(View.GONE);
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (EcuSoftwareFile f : set.files) {
            if (!f.required) continue;
            sb.append(f.isVerified() ? "✓ " : "○ ");
            sb.append(f.displayLabel());
            sb.append('\n');
        }
        if (stateMachine.getState().isVerifiedOrLater()) {
            sb.append('\n').append(set.readinessLabel());
        }
        // trim drops the trailing newline. Visibility uses the untrimmed length, so a set with
        // only optional files shows an empty, hidden list.
        fileListView.setText(sb.toString().trim());
        fileListView.setVisibility(sb.length() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * The button is enabled, at full opacity, only when the state allows a flash and the host
     * permits flashing; otherwise it is dimmed to 0.45. Only a ready multi-file set gets a counted
     * label such as "Flash 3 Files".
     */
    private void updateFlashButtonState() {
        if (flashButton == null) return;
        boolean ready = stateMachine.canStartFlash();
        boolean wired = host.allowsMercedesEcuFlash();
        flashButton.setEnabled(ready && wired);
        flashButton.setAlpha(ready && wired ? 1f : 0.45f);
        EcuSoftwareFlashSet set = stateMachine.getSelectedSet();
        String label = "Flash Verified Set";
        if (set != null && set.isMultiFile()) {
            label = ready ? "Flash " + set.requiredFileCount() + " Files" : "Flash Verified Set";
        }
        flashButton.setText(label);
    }

    /**
     * A spacer with a fixed width and 1px height that keeps the two buttons apart.
     */
    private View space(int width) {
        View v = new View(host.getActivity());
        v.setLayoutParams(new LinearLayout.LayoutParams(width, 1));
        return v;
    }

    /**
     * Uses 1024-based units: 1023 gives "1023 B", 1536 gives "1.5 KB", 5242880 gives "5.0 MB".
     * String.format follows the default locale, so the decimal separator can be a comma.
     */
    private static String formatBytes(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format("%.1f KB", bytes / 1024.0);
        return String.format("%.1f MB", bytes / (1024.0 * 1024.0));
    }
}
