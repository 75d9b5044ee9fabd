/*
 * Builds the whole launcher as one LinearLayout that is rebuilt from fields on every state change,
 * and implements the host interfaces the menu host, finder controller and AI executor call back
 * into. refreshCurrentPage clears the layout and each build*Card method appends views from the
 * current selection, adapter, engine, finder and AI fields. Every visible change is therefore a
 * field update followed by a refresh. Blocking adapter, engine and AI work runs on the single
 * ioExecutor and posts its result back with runOnUiThread, so those tasks run one at a time in the
 * order they were submitted.
 */
package com.milezo.sdxandroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.melnovo.MelnovoApplication;
import com.melnovo.MelnovoMenuHost;
import com.milezo.sdxandroid.ai.AiActionExecutor;
import com.milezo.sdxandroid.ai.AiActionProposal;
import com.milezo.sdxandroid.ai.AiSourceActionValidator;
import com.milezo.sdxandroid.data.SdxAssetRepository;
import com.milezo.sdxandroid.licensing.LicenseManager;
import com.milezo.sdxandroid.mercedes.software.EcuSoftwareFlashSet;
import com.milezo.sdxandroid.mercedes.software.MercedesSoftwareFinderController;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Launcher: one scrolling page of cards (licence, vehicle, adapter, engine, software finder, AI
 * assistant). Hosts the engine's menus and the finder and AI executor callbacks.
 */
public class MainActivity extends Activity
    implements MelnovoMenuHost, MercedesSoftwareFinderController.Host, AiActionExecutor.Host {

    private static final String TAG = "SdxMain";

    /**
     * One worker thread: Detect, Connect, engine operations, AI questions and report uploads queue
     * behind each other, and a service wait of up to MELNOVO_SERVICE_WAIT_MS holds up every task
     * after it.
     */
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    private LinearLayout content;
    private TextView busyView;
    private LicenseManager licenseManager;

    // ===================================================================== core ==

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that views created afterwards use it.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        MelnovoApplication.obtain(this);
        // licenseManager must exist before onCreateSections, because KdxAiSessionManager is
        // initialized with it.
        licenseManager = new LicenseManager(this);
        ScrollView scroll = new ScrollView(this);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(12), dp(12), dp(12), dp(12));
        scroll.addView(content, new ScrollView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(scroll);
        // The sections must be set up before the first refresh: the vehicle card reads repository
        // and serviceConfig, and the AI card reads aiSettings.
        onCreateSections();
        refreshCurrentPage();
    }

    private void onCreateSections() {
        onCreateVehicle();
        onCreateAi();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The resumed-activity registration spans exactly from onResume to onPause.
        MelnovoApplication.obtain(this).setResumedActivity(this);
    }

    @Override
    protected void onPause() {
        MelnovoApplication.obtain(this).clearResumedActivity(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Queued adapter, engine and AI tasks are dropped and the running one is interrupted.
        ioExecutor.shutdownNow();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each handler claims only its own request code and then returns true; the adapter handler
        // goes last and ignores any other code.
        if (onLicenseActivityResult(requestCode, resultCode, data)) return;
        if (onFinderActivityResult(requestCode, resultCode, data)) return;
        onAdapterActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results go only to the adapter handler, which checks the request code itself.
        onAdapterPermissionsResult(requestCode, permissions, grantResults);
    }

    /** Rebuilds every card from the current state. */
    @Override
    public void refreshCurrentPage() {
        // Before onCreate has built the layout there is nothing to rebuild.
        if (content == null) return;
        content.removeAllViews();
        // A new, empty busy line is created on every rebuild; setBusy writes into whichever one is
        // current.
        busyView = new TextView(this);
        content.addView(busyView);
        TextView title = new TextView(this);
        title.setText(getString(R.string.app_name));
        title.setTextSize(22f);
        title.setTextColor(getBrandAccentColor());
        title.setBackgroundColor(getBrandAccentTextColor());
        title.setGravity(Gravity.CENTER);
        content.addView(title, layoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        // This card order is also the order in which screenText returns the text.
        buildLicenseCard();
        buildVehicleCard();
        buildAdapterCard();
        buildEngineCard();
        buildFinderCard();
        buildAiCard();
    }

    /** Everything the cards show, as plain text, in order (the start command prints it). */
    public String screenText() {
        StringBuilder sb = new StringBuilder();
        // Before onCreate content is null, and neither instanceof test matches null, so the result
        // is empty.
        appendText(content, sb);
        return sb.toString();
    }

    /**
     * Depth-first walk in layout order, one line for each non-empty TextView. Buttons and
     * EditTexts are TextView subclasses, so their labels and typed text are included; a Spinner is
     * a ViewGroup, so the views of its shown item are walked.
     */
    private static void appendText(android.view.View view, StringBuilder sb) {
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) sb.append(text).append('\n');
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) appendText(group.getChildAt(i), sb);
        }
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public LinearLayout getContentLayout() {
        return content;
    }

    @Override
    public int dp(int value) {
        // Rounded pixels for dp at the display density: at density 1.5, dp(4) is 6 px and dp(12)
        // is 18 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    public LinearLayout.LayoutParams layoutParams(int width, int height) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
        // Every view added through this gets a 4 dp gap above it.
        lp.topMargin = dp(4);
        return lp;
    }

    @Override
    public void addCardTitle(String title) {
        TextView view = new TextView(this);
        view.setText(title);
        view.setTextSize(18f);
        view.setTextColor(Color.BLACK);
        view.setPadding(0, dp(12), 0, dp(4));
        content.addView(view, layoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void addMutedText(String text) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextColor(Color.DKGRAY);
        content.addView(view, layoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void toast(String message) {
        // Each toast is also logged, so the message stays in the log after the toast has gone.
        logLine("toast", message);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void logLine(String tag, String message) {
        // Written at info level under the tag SdxMain as "tag: message".
        Log.i(TAG, tag + ": " + message);
    }

    @Override
    public void setBusy(boolean busy, String message) {
        // When busy is false the message is ignored and the line is emptied; before the first
        // rebuild there is no line to write to.
        if (busyView != null) busyView.setText(busy ? message : "");
    }

    @Override
    public ExecutorService getIoExecutor() {
        return ioExecutor;
    }

    @Override
    public LicenseManager getLicenseManager() {
        return licenseManager;
    }

    @Override
    public boolean isLicenseActive() {
        // False when called before onCreate has set licenseManager.
        return licenseManager != null && licenseManager.isActive();
    }

    @Override
    public int getBrandAccentColor() {
        return getResources().getColor(R.color.kdx_yellow, getTheme());
    }

    @Override
    public int getBrandAccentTextColor() {
        return getResources().getColor(R.color.kdx_black, getTheme());
    }

    // ================================================================ licensing ==

    private static final int REQUEST_IMPORT_LICENSE = 4101;

    /** HWID to export, licence status, and import of a user-picked License.file. */
    private void buildLicenseCard() {
        addCardTitle("License");
        addMutedText("HWID: " + licenseManager.getHwid());
        addMutedText("Tier: " + licenseManager.getTierDisplay());
        addMutedText("Status: " + licenseManager.getStatusMessage());
        android.widget.Button importButton = new android.widget.Button(this);
        importButton.setText("Import License.file");
        // ACTION_OPEN_DOCUMENT with any MIME type and only openable documents; the picker returns
        // a content URI, which onLicenseActivityResult reads through the ContentResolver.
        importButton.setOnClickListener(v -> {
            Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            pick.addCategory(Intent.CATEGORY_OPENABLE);
            pick.setType("*/*");
            try {
                startActivityForResult(pick, REQUEST_IMPORT_LICENSE);
            } catch (android.content.ActivityNotFoundException e) {
                // A device with no picker gets a toast instead of a crash.
                toast("No file picker available to import License.file");
            }
        });
        content.addView(importButton, layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private boolean onLicenseActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_IMPORT_LICENSE) return false;
        // A cancelled or empty pick still returns true, so no other handler sees this request
        // code, and nothing is shown.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) return true;
        boolean imported;
        try {
            // openInputStream can throw FileNotFoundException, which is an IOException, or
            // SecurityException when access to the URI is gone; both end in a toast without a
            // rebuild.
            imported = licenseManager.importLicense(getContentResolver().openInputStream(data.getData()));
        } catch (java.io.IOException | SecurityException e) {
            toast("License.file could not be opened: " + e.getMessage());
            return true;
        }
        // On failure the manager's status message is shown; the page is rebuilt either way, so the
        // card shows the new tier and status.
        toast(imported ? "License.file imported" : licenseManager.getStatusMessage());
        refreshCurrentPage();
        return true;
    }

    // ================================================================== vehicle ==

    private SdxAssetRepository repository;
    /**
     * Read once in onCreateVehicle; the vehicle card shows its website URL.
     */
    private com.milezo.sdxandroid.config.KdxServiceConfig serviceConfig;
    private SdxAssetRepository.Brand selectedBrand;
    private SdxAssetRepository.Model selectedModel;
    private SdxAssetRepository.Ecu selectedEcu;
    private SdxAssetRepository.EcuDef selectedDef;
    /** The last valid VIN the vehicle gave, normalized; "" until one arrives. */
    private String vinText = "";
    /**
     * Result of the last VIN handed in, valid or not; it stays on the vehicle card until the next
     * VIN replaces it.
     */
    private String vinMessage = "";

    private void onCreateVehicle() {
        repository = new SdxAssetRepository(getAssets());
        serviceConfig = com.milezo.sdxandroid.config.KdxServiceConfig.load(this);
        // The app's own brand is preselected when the index has it, else the first brand.
        SdxAssetRepository.Brand appBrand = findBrand(getString(R.string.sdx_brand_id));
        // With an empty brand index appBrand stays null, and chooseBrand(null) clears the model,
        // the ECU and the definition.
        if (appBrand == null && !repository.getBrands().isEmpty()) appBrand = repository.getBrands().get(0);
        chooseBrand(appBrand);
    }

    private void buildVehicleCard() {
        addCardTitle("Vehicle");
        addMutedText("Website: " + serviceConfig.getWebsiteUrl());
        final java.util.ArrayList<SdxAssetRepository.Brand> brands = repository.getBrands();
        java.util.ArrayList<String> brandLabels = new java.util.ArrayList<>();
        for (SdxAssetRepository.Brand b : brands) brandLabels.add(b.name);
        // indexOf gives -1 when no brand is selected. A spinner can report its current selection
        // again when it is laid out, so a pick equal to the current choice is ignored; otherwise
        // each rebuild would start another one.
        addVehicleSpinner(brandLabels, brands.indexOf(selectedBrand), position -> {
            if (brands.get(position) != selectedBrand) {
                chooseBrand(brands.get(position));
                refreshCurrentPage();
            }
        });
        final java.util.ArrayList<SdxAssetRepository.Model> models = sortedModels();
        java.util.ArrayList<String> modelLabels = new java.util.ArrayList<>();
        for (SdxAssetRepository.Model m : models) {
            // Labels come from spinnerModelLabel with the brand id, the same text selectModel
            // accepts back.
            modelLabels.add(SdxAssetRepository.spinnerModelLabel(getSelectedBrandId(), m));
        }
        addVehicleSpinner(modelLabels, models.indexOf(selectedModel), position -> {
            if (models.get(position) != selectedModel) {
                chooseModel(models.get(position));
                refreshCurrentPage();
            }
        });
        // ECUs keep the model's own order and are not sorted; with no model the spinner is empty.
        final java.util.ArrayList<SdxAssetRepository.Ecu> ecus = selectedModel != null
            ? selectedModel.ecus : new java.util.ArrayList<>();
        java.util.ArrayList<String> ecuLabels = new java.util.ArrayList<>();
        for (SdxAssetRepository.Ecu e : ecus) ecuLabels.add(e.name);
        addVehicleSpinner(ecuLabels, ecus.indexOf(selectedEcu), position -> {
            if (ecus.get(position) != selectedEcu) {
                chooseEcu(ecus.get(position));
                refreshCurrentPage();
            }
        });
        addMutedText("Selected: " + (selectedBrand != null ? selectedBrand.name : "-")
            + " / " + (selectedModel != null ? SdxAssetRepository.spinnerModelLabel(getSelectedBrandId(), selectedModel) : "-")
            + " / " + (selectedEcu != null ? selectedEcu.name : "-"));
        // Counts from the definition chooseEcu loaded; nothing is shown when no ECU is selected or
        // loadEcuDef gave null.
        if (selectedDef != null) {
            addMutedText("ECU definition: " + selectedDef.parameters.size() + " parameters, "
                + selectedDef.faultcodes.size() + " fault codes, " + selectedDef.procedures.size()
                + " procedures, " + selectedDef.coding.size() + " coding rows");
        }
        if (!vinMessage.isEmpty()) addMutedText(vinMessage);
    }

    /**
     * Receives the spinner position; each caller maps it back into the list its labels were built
     * from, so labels and list must stay index-aligned.
     */
    private interface VehiclePick {
        void picked(int position);
    }

    private void addVehicleSpinner(java.util.ArrayList<String> labels, int selected, final VehiclePick pick) {
        android.widget.Spinner spinner = new android.widget.Spinner(this);
        android.widget.ArrayAdapter<String> adapter = new android.widget.ArrayAdapter<>(this,
            android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // A position of -1 skips setSelection, so the spinner shows its first entry.
        if (selected >= 0) spinner.setSelection(selected, false);
        spinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, android.view.View view, int position, long id) {
                // Called for every selection the spinner reports, including a repeat of the
                // current one; the callers filter those out.
                pick.picked(position);
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {
            }
        });
        content.addView(spinner, layoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** Models in the order the repository defines for the brand (Mercedes and Porsche sort). */
    private java.util.ArrayList<SdxAssetRepository.Model> sortedModels() {
        java.util.ArrayList<SdxAssetRepository.Model> models = new java.util.ArrayList<>();
        if (selectedBrand == null) return models;
        models.addAll(selectedBrand.models);
        // Brand ids are compared ignoring case; any other brand keeps the order of
        // selectedBrand.models.
        if ("mercedes".equalsIgnoreCase(selectedBrand.id)) {
            models.sort(SdxAssetRepository::compareMercedesModels);
        } else if ("porsche".equalsIgnoreCase(selectedBrand.id)) {
            models.sort(SdxAssetRepository::comparePorscheModels);
        }
        return models;
    }

    /**
     * Choosing a brand picks its first sorted model, which picks that model's first ECU, which
     * loads its definition; each level resets every level below it.
     */
    private void chooseBrand(SdxAssetRepository.Brand brand) {
        selectedBrand = brand;
        java.util.ArrayList<SdxAssetRepository.Model> models = sortedModels();
        chooseModel(models.isEmpty() ? null : models.get(0));
    }

    private void chooseModel(SdxAssetRepository.Model model) {
        selectedModel = model;
        chooseEcu(model != null && !model.ecus.isEmpty() ? model.ecus.get(0) : null);
    }

    private void chooseEcu(SdxAssetRepository.Ecu ecu) {
        selectedEcu = ecu;
        // The AI's focused fault row belonged to the previous definition, so it is dropped.
        aiFocusItem = null;
        aiFocusSection = "";
        // loadEcuDef needs both the ECU and the brand; if either is missing selectedDef becomes
        // null.
        selectedDef = ecu != null && selectedBrand != null ? repository.loadEcuDef(selectedBrand.id, ecu) : null;
    }

    private SdxAssetRepository.Brand findBrand(String idOrName) {
        if (idOrName == null) return null;
        // The input is trimmed and matched against id or display name, ignoring case; the first
        // brand in index order wins, and null input or no match gives null.
        String key = idOrName.trim();
        for (SdxAssetRepository.Brand b : repository.getBrands()) {
            if (key.equalsIgnoreCase(b.id) || key.equalsIgnoreCase(b.name)) return b;
        }
        return null;
    }

    @Override
    public String getSelectedBrandId() {
        return selectedBrand != null ? selectedBrand.id : null;
    }

    public SdxAssetRepository.Model getSelectedModel() {
        return selectedModel;
    }

    @Override
    public SdxAssetRepository.Ecu getSelectedEcu() {
        return selectedEcu;
    }

    @Override
    public SdxAssetRepository.EcuDef getSelectedDef() {
        return selectedDef;
    }

    @Override
    public void selectBrand(String brand) {
        // An unknown brand gives a toast and leaves the selection unchanged.
        SdxAssetRepository.Brand found = findBrand(brand);
        if (found == null) {
            toast("Unknown brand: " + brand);
            return;
        }
        chooseBrand(found);
        refreshCurrentPage();
    }

    @Override
    public void selectModel(String model) {
        // A key may match the id, the name or the spinner label, so the text shown in the spinner
        // can be passed back; models are tried in sorted order and the first match wins.
        String key = model == null ? "" : model.trim();
        for (SdxAssetRepository.Model m : sortedModels()) {
            if (key.equalsIgnoreCase(m.id) || key.equalsIgnoreCase(m.name)
                || key.equalsIgnoreCase(SdxAssetRepository.spinnerModelLabel(getSelectedBrandId(), m))) {
                chooseModel(m);
                refreshCurrentPage();
                return;
            }
        }
        toast("Unknown model: " + model);
    }

    @Override
    public void selectEcu(String target) {
        // Only the selected model's ECUs are searched, so with no model every target is reported
        // unknown.
        String key = target == null ? "" : target.trim();
        if (selectedModel != null) {
            for (SdxAssetRepository.Ecu e : selectedModel.ecus) {
                if (key.equalsIgnoreCase(e.id) || key.equalsIgnoreCase(e.name)) {
                    chooseEcu(e);
                    refreshCurrentPage();
                    return;
                }
            }
        }
        toast("Unknown ECU: " + target);
    }

    /**
     * A VIN read from the vehicle: normalized and matched to a model. Safe to call from any
     * thread; the work runs on the UI thread. A VIN that is not 17 characters, or holds I, O or Q,
     * is refused with a message; a valid VIN is matched through the Mercedes VIN-code index first,
     * then the Porsche prefix rules.
     */
    public void onVinDetected(String rawVin) {
        // On the UI thread runOnUiThread runs applyVin at once; from a worker thread, such as the
        // ELM read, it is posted.
        runOnUiThread(() -> applyVin(rawVin));
    }

    private void applyVin(String rawVin) {
        // The length check uses the normalized form, while the message quotes the raw input,
        // trimmed.
        String vin = com.milezo.sdxandroid.data.ObdVinReader.normalizeVin(rawVin);
        if (vin.length() != 17) {
            vinMessage = "VIN \"" + (rawVin == null ? "" : rawVin.trim()) + "\" has " + vin.length()
                + " characters; a VIN has 17.";
        } else if (!vin.matches("[A-HJ-NPR-Z0-9]{17}")) {
            vinMessage = "VIN " + vin + " is not valid: a VIN never contains I, O or Q.";
        } else {
            // vinText is updated for every VIN that passes both checks, even when no model matches
            // it.
            vinText = vin;
            SdxAssetRepository.Brand brand = findBrand("mercedes");
            // With no matching brand in the index the matcher is skipped and model stays null.
            SdxAssetRepository.Model model = brand != null
                ? SdxAssetRepository.matchMercedesModelByVin(vin, brand.models) : null;
            if (model == null) {
                // brand is switched to the second brand before any match is known; when neither
                // index matches, model stays null and brand is not used.
                brand = findBrand("porsche");
                String porscheModelId = SdxAssetRepository.matchPorscheModelIdByVin(vin);
                if (brand != null && porscheModelId != null) {
                    for (SdxAssetRepository.Model m : brand.models) {
                        // With no break, the last model carrying that id wins.
                        if (porscheModelId.equalsIgnoreCase(m.id)) model = m;
                    }
                }
            }
            if (model == null) {
                vinMessage = "VIN " + vin + ": no model in the VIN indexes; select the model by hand.";
            } else {
                // selectedBrand is set directly, not through chooseBrand, so the brand's first
                // model is never selected in between; chooseModel then resets the ECU to the
                // matched model's first.
                selectedBrand = brand;
                chooseModel(model);
                vinMessage = "VIN " + vin + " -> " + brand.name + " "
                    + SdxAssetRepository.spinnerModelLabel(brand.id, model);
            }
        }
        // Every VIN, valid or not, ends in a toast and a rebuild that shows vinMessage on the
        // vehicle card.
        toast(vinMessage);
        refreshCurrentPage();
    }

    // ================================================================== adapter ==

    /** Request code for the Bluetooth or Wi-Fi screen VciRadioHelper opens. */
    private static final int REQUEST_VCI_RADIO = 43002;
    /**
     * The order of the profile spinner and of the PassThru status lines.
     */
    private static final String[] ADAPTER_PROFILES = {
        com.milezo.sdxandroid.policy.AdapterCapabilityPolicy.PROFILE_ELM327,
        com.milezo.sdxandroid.policy.AdapterCapabilityPolicy.PROFILE_MELNOVO2,
        com.milezo.sdxandroid.policy.AdapterCapabilityPolicy.PROFILE_MELNOVO3,
        com.milezo.sdxandroid.policy.AdapterCapabilityPolicy.PROFILE_MAXIAP200};

    /** The adapter traffic shown on the adapter card. */
    private final com.milezo.sdxandroid.transport.TxRxLog adapterLog = new com.milezo.sdxandroid.transport.TxRxLog();
    private String adapterProfile = com.milezo.sdxandroid.policy.AdapterCapabilityPolicy.PROFILE_ELM327;
    private com.milezo.sdxandroid.ixteto.VciConnectionMode adapterMode =
        com.milezo.sdxandroid.ixteto.VciConnectionMode.AUTOMATIC;
    /**
     * volatile because the io thread writes these during Connect and the UI thread reads them
     * while building the cards.
     */
    private volatile com.milezo.sdxandroid.transport.DiagnosticTransport vciTransport;
    private volatile boolean vciConnected;
    /** What the last Detect found; its serial is the one the licence's VCI binding is checked against. */
    private volatile com.milezo.sdxandroid.transport.AdapterInfo detectedAdapter;
    /** Bluetooth address of the profile's adapter seen by the last Detect; "" when none. */
    private volatile String adapterBluetoothAddress = "";
    /**
     * Last status line of the adapter card; only the UI thread writes it.
     */
    private String adapterStatus = "";
    /** The last Connect refusal or error; empty once Connect succeeds. */
    private volatile String lastConnectionError = "";
    /**
     * Each list is replaced as a whole from the UI thread, never edited in place, so a card build
     * never sees a list half-filled by the io thread.
     */
    private java.util.List<String> adapterDetectLines = new java.util.ArrayList<>();
    private java.util.List<String> adapterPassThruLines = new java.util.ArrayList<>();
    private java.util.List<String> adapterReadLines = new java.util.ArrayList<>();
    /** Detect or Connect, re-run once a permission or radio request is answered. */
    private Runnable pendingAdapterAction;

    /** Profile and connection mode, Detect/Connect/Disconnect, what they found, and the traffic. */
    private void buildAdapterCard() {
        addCardTitle("Adapter");
        addMutedText("Profile: " + adapterProfile + " / " + adapterMode.displayName
            + (vciConnected ? " / connected" : ""));
        java.util.ArrayList<String> profiles = new java.util.ArrayList<>(java.util.Arrays.asList(ADAPTER_PROFILES));
        // A profile change goes through selectAdapter, which closes any open adapter first.
        addVehicleSpinner(profiles, profiles.indexOf(adapterProfile), position -> {
            if (!profiles.get(position).equals(adapterProfile)) selectAdapter(profiles.get(position), adapterMode);
        });
        final com.milezo.sdxandroid.ixteto.VciConnectionMode[] modes =
            com.milezo.sdxandroid.ixteto.VciConnectionMode.values();
        java.util.ArrayList<String> modeLabels = new java.util.ArrayList<>();
        for (com.milezo.sdxandroid.ixteto.VciConnectionMode m : modes) modeLabels.add(m.displayName);
        // The position is the enum ordinal, because the labels were built from values() in that
        // order.
        addVehicleSpinner(modeLabels, adapterMode.ordinal(), position -> {
            if (modes[position] != adapterMode) selectAdapter(adapterProfile, modes[position]);
        });
        addEngineButton("Detect", this::detectVci);
        addEngineButton("Connect", this::connectVci);
        addEngineButton("Disconnect", this::disconnectVci);
        if (!adapterStatus.isEmpty()) addMutedText(adapterStatus);
        for (String line : adapterDetectLines) addMutedText(line);
        for (String line : adapterPassThruLines) addMutedText(line);
        for (String line : adapterReadLines) addMutedText(line);
        addMutedText("TX/RX:\n" + adapterLog.dumpRecent(60, 6000));
    }

    /** Chooses the adapter profile and connection mode; an open adapter is closed first. */
    public void selectAdapter(String profile, com.milezo.sdxandroid.ixteto.VciConnectionMode mode) {
        // disconnectVci shows and toasts a "disconnected" status and rebuilds; the assignments
        // below then clear that status before the second rebuild.
        if (vciTransport != null) disconnectVci();
        adapterProfile = profile;
        adapterMode = mode;
        adapterStatus = "";
        // Detect and read results belong to the old profile and mode, so they are dropped.
        adapterDetectLines = new java.util.ArrayList<>();
        adapterReadLines = new java.util.ArrayList<>();
        refreshCurrentPage();
    }

    private void onAdapterActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_VCI_RADIO) return;
        // The result code of the radio screen is not used; readiness is checked again, so a radio
        // turned on by other means also counts.
        if (com.milezo.sdxandroid.ixteto.VciRadioHelper.isReady(this, adapterMode)) {
            resumeAdapterAction();
        } else {
            pendingAdapterAction = null;
            showAdapterStatus(adapterProfile + " / " + adapterMode.displayName + ": " + missingRadio() + " is still off");
        }
    }

    private void onAdapterPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != com.milezo.sdxandroid.ixteto.VciPermissionHelper.REQUEST_CODE) return;
        // Granted only when there is at least one result and every result is PERMISSION_GRANTED;
        // an empty array, which Android gives for an interrupted request, counts as denied.
        boolean granted = grantResults != null && grantResults.length > 0;
        if (grantResults != null) {
            for (int result : grantResults) granted &= result == android.content.pm.PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            resumeAdapterAction();
        } else {
            pendingAdapterAction = null;
            showAdapterStatus(adapterProfile + " / " + adapterMode.displayName + ": permission denied. "
                + com.milezo.sdxandroid.ixteto.VciPermissionHelper.lastRequestMessage());
        }
    }

    /**
     * Permissions, then radios, for the selected mode; each missing one is asked for and told to
     * the user, and retry runs again once it is answered. True when the adapter may be opened.
     */
    private boolean ensureAdapterAccess(Runnable retry) {
        com.milezo.sdxandroid.ixteto.VciConnectionMode mode = adapterMode;
        // Set before any check, so whichever answer comes back (permission, radio or USB
        // broadcast) re-runs the same Detect or Connect; it is cleared only when every check
        // passes or an answer refuses.
        pendingAdapterAction = retry;
        if (mode.allowsUsb()) {
            // For modes that can use USB, the receiver is registered on every call, before the
            // permission and radio checks.
            com.milezo.sdxandroid.ixteto.VciUsbHelper.registerPermissionReceiver(this, () -> {
                if (com.milezo.sdxandroid.ixteto.VciUsbHelper.hasPermission(this,
                    com.milezo.sdxandroid.ixteto.VciUsbHelper.findCandidate(this))) {
                    resumeAdapterAction();
                } else {
                    pendingAdapterAction = null;
                    showAdapterStatus(adapterProfile + " / USB: permission denied for the adapter");
                }
            });
        }
        // Permissions are checked before radios, so the radio request is made only once the
        // permissions are in place.
        if (!com.milezo.sdxandroid.ixteto.VciPermissionHelper.ensure(this, mode)) {
            showAdapterStatus(adapterProfile + " / " + mode.displayName + ": "
                + com.milezo.sdxandroid.ixteto.VciPermissionHelper.lastRequestMessage());
            return false;
        }
        if (!com.milezo.sdxandroid.ixteto.VciRadioHelper.isReady(this, mode)) {
            showAdapterStatus(adapterProfile + " / " + mode.displayName + ": turn " + missingRadio()
                + " on to reach the adapter");
            com.milezo.sdxandroid.ixteto.VciRadioHelper.requestEnable(this, mode, REQUEST_VCI_RADIO);
            return false;
        }
        pendingAdapterAction = null;
        return true;
    }

    private String missingRadio() {
        // Bluetooth is named only when the mode uses it and it is off; in every other case the
        // message names Wi-Fi.
        return adapterMode.allowsBluetooth() && !com.milezo.sdxandroid.ixteto.VciRadioHelper.isBluetoothEnabled(this)
            ? "Bluetooth" : "Wi-Fi";
    }

    private void resumeAdapterAction() {
        // Cleared before running, because the action calls ensureAdapterAccess again and may store
        // a new pending action that clearing afterwards would erase.
        Runnable action = pendingAdapterAction;
        pendingAdapterAction = null;
        if (action != null) action.run();
    }

    /** What the adapter card shows: its status, then the Detect and read lines. */
    private String adapterSummary() {
        // Used as text by buildAiContext and buildDeveloperReport; the PassThru lines sit between
        // the Detect and read lines, and the TX/RX dump is left out.
        java.util.ArrayList<String> lines = new java.util.ArrayList<>();
        if (!adapterStatus.isEmpty()) lines.add(adapterStatus);
        lines.addAll(adapterDetectLines);
        lines.addAll(adapterPassThruLines);
        lines.addAll(adapterReadLines);
        return android.text.TextUtils.join("\n", lines);
    }

    private void showAdapterStatus(String status) {
        // Each Detect and Connect run ends here, so the busy line they set is cleared, then a
        // toast and a rebuild follow.
        adapterStatus = status;
        setBusy(false, "");
        toast(status);
        refreshCurrentPage();
    }

    @Override
    public String getSelectedAdapterProfile() {
        return adapterProfile;
    }

    @Override
    public boolean isEcuConnected() {
        return vciConnected;
    }

    /**
     * Licence first (LicenseGatePolicy gives the reason shown when it refuses), then permissions
     * and radios; then, off the UI thread, connectAllowedVci.
     */
    @Override
    public void connectVci() {
        // Profile and mode are captured now, so a spinner change during the io work cannot change
        // what is connected or reported.
        final String profile = adapterProfile;
        final com.milezo.sdxandroid.ixteto.VciConnectionMode mode = adapterMode;
        String brandId = getSelectedBrandId() == null ? "" : getSelectedBrandId();
        com.milezo.sdxandroid.transport.AdapterInfo detected = detectedAdapter;
        // The serial comes from the last Detect; with no Detect yet it is empty, and allowsVci
        // decides what an empty serial means.
        String serial = detected != null ? detected.serial : "";
        String refused = null;
        // Checks run in this order: brand and model, then VCI provider, then VCI binding. The
        // first refusal gives the reason shown and the later checks are skipped.
        if (!com.milezo.sdxandroid.policy.LicenseGatePolicy.allowsConnect(licenseManager, brandId, getSelectedModel())) {
            refused = com.milezo.sdxandroid.policy.LicenseGatePolicy.blockedReason(licenseManager, brandId, getSelectedModel());
        } else if (!com.milezo.sdxandroid.policy.LicenseGatePolicy.allowsVciProvider(licenseManager, profile)) {
            refused = com.milezo.sdxandroid.policy.LicenseGatePolicy.blockedVciProviderReason(licenseManager, profile);
        } else if (!com.milezo.sdxandroid.policy.LicenseGatePolicy.allowsVci(licenseManager, profile, serial)) {
            refused = com.milezo.sdxandroid.policy.LicenseGatePolicy.blockedVciReason(licenseManager, profile, serial);
        }
        if (refused != null) {
            lastConnectionError = "Connect refused: " + refused;
            showAdapterStatus(lastConnectionError);
            return;
        }
        // this::connectVci is the retry, so after a permission or radio answer the licence checks
        // run again too.
        if (!ensureAdapterAccess(this::connectVci)) return;
        setBusy(true, "Connecting " + profile + " over " + mode.displayName + "...");
        ioExecutor.execute(() -> {
            java.util.List<String> lines;
            String status;
            try {
                lines = connectAllowedVci(profile, mode);
                status = profile + " / " + mode.displayName + ": connected";
                // On success lastConnectionError is cleared; on failure it gets the same status
                // text the card shows, and the AI context and developer report read it.
                lastConnectionError = "";
            } catch (Exception e) {
                lines = new java.util.ArrayList<>();
                status = profile + " / " + mode.displayName + ": " + adapterError(e);
                lastConnectionError = status;
            }
            final java.util.List<String> shown = lines;
            final String shownStatus = status;
            runOnUiThread(() -> {
                // The read lines replace the previous ones; on failure an empty list clears them.
                adapterReadLines = shown;
                showAdapterStatus(shownStatus);
            });
        });
    }

    /**
     * What Connect runs once the licence allows it; blocks, so call it off the UI thread. ELM:
     * Elm327Transport opens the channel, then reads the supported PIDs, the VIN (handed to
     * onVinDetected) and the stored DTCs. Melnovo: ProviderVciTransport starts the engine
     * (connectMelnovoEngine). Maxi Diag: ProviderVciTransport's channel, which its readiness gate
     * refuses with the reason. Returns the lines read; throws when the adapter cannot be opened.
     */
    public java.util.List<String> connectAllowedVci(String profile, com.milezo.sdxandroid.ixteto.VciConnectionMode mode)
        throws Exception {
        // Any previous transport is closed first, so a second Connect does not leave two
        // transports open.
        closeVciTransport();
        java.util.ArrayList<String> lines = new java.util.ArrayList<>();
        String address = adapterBluetoothAddress;
        // Pairing is only tried in Classic modes and only when Detect found an address; a failed
        // pairing aborts Connect with instructions.
        if (mode.allowsClassic() && !address.isEmpty()
            && !com.milezo.sdxandroid.ixteto.VciBluetoothPairingHelper.ensureBonded(this, address, 15000)) {
            throw new IllegalStateException("Bluetooth pairing with " + address
                + " did not complete; pair the adapter in Android Bluetooth settings.");
        }
        if (com.milezo.sdxandroid.policy.AdapterCapabilityPolicy.isElm327Profile(profile)) {
            com.milezo.sdxandroid.ixteto.Elm327Transport elm =
                new com.milezo.sdxandroid.ixteto.Elm327Transport(this, adapterLog, mode);
            // vciTransport is assigned before openSafeChannel, so a transport whose open throws is
            // still the one the next closeVciTransport closes; vciConnected is only set after the
            // open returns.
            vciTransport = elm;
            elm.openSafeChannel("TABLET", "ISO15765", 500000);
            vciConnected = true;
            lines.addAll(readElmVehicle(elm, mode));
        } else {
            com.milezo.sdxandroid.transport.ProviderVciTransport provider =
                new com.milezo.sdxandroid.transport.ProviderVciTransport(this, adapterLog, profile, mode,
                    "", address, "", "");
            vciTransport = provider;
            // Profiles are told apart by name: a profile containing "Melnovo" starts the engine,
            // and any other non-ELM profile opens its channel directly.
            if (profile.contains("Melnovo")) {
                connectMelnovoEngine(provider);
                lines.add(profile + ": engine started; choose its service on the engine card.");
            } else {
                provider.openSafeChannel("TABLET", "ISO15765", 500000);
            }
            vciConnected = true;
        }
        return lines;
    }

    /** Supported PIDs (01 00), VIN (09 02) and stored DTCs (03); a step the car refuses shows why. */
    private java.util.List<String> readElmVehicle(com.milezo.sdxandroid.ixteto.Elm327Transport elm,
        com.milezo.sdxandroid.ixteto.VciConnectionMode mode) {
        java.util.ArrayList<String> lines = new java.util.ArrayList<>();
        // Each request has its own try, so a step the car refuses adds its reason and the next
        // step still runs.
        try {
            byte[] pids = elmRead(elm, mode, new byte[]{0x01, 0x00});
            StringBuilder supported = new StringBuilder();
            // The bitmap starts at reply index 2; bit i sits in byte 2 + i/8, most significant bit
            // first, and the loop stops early on a shorter reply. Example: 0xBE at index 2 (1011
            // 1110) gives " 01 03 04 05 06 07".
            for (int i = 0; i < 32 && 2 + i / 8 < pids.length; i++) {
                if ((pids[2 + i / 8] & (0x80 >> (i % 8))) != 0) supported.append(String.format(java.util.Locale.US, " %02X", i + 1));
            }
            lines.add("Supported PIDs 01-20:" + (supported.length() == 0 ? " none" : supported.toString()));
        } catch (Exception e) {
            lines.add("Supported PIDs: " + adapterError(e));
        }
        try {
            byte[] vin = elmRead(elm, mode, new byte[]{0x09, 0x02});
            // The first three reply bytes are skipped as header; a reply of three bytes or fewer
            // gives empty text, which is still handed to onVinDetected.
            String text = vin.length > 3
                ? new String(vin, 3, vin.length - 3, java.nio.charset.StandardCharsets.US_ASCII) : "";
            lines.add("VIN: " + com.milezo.sdxandroid.data.ObdVinReader.normalizeVin(text));
            // onVinDetected posts to the UI thread, so the vehicle selection can change while this
            // task goes on to the DTC read.
            onVinDetected(text);
        } catch (Exception e) {
            lines.add("VIN: " + adapterError(e));
        }
        try {
            byte[] dtc = elmRead(elm, mode, new byte[]{0x03});
            java.util.List<String> faults =
                new com.milezo.sdxandroid.data.ElmObd2Reference(getAssets()).decodeMode03(dtc);
            lines.add("Stored DTCs: " + (faults.isEmpty() ? "none" : android.text.TextUtils.join(", ", faults)));
        } catch (Exception e) {
            lines.add("Stored DTCs: " + adapterError(e));
        }
        return lines;
    }

    private byte[] elmRead(com.milezo.sdxandroid.ixteto.Elm327Transport elm,
        com.milezo.sdxandroid.ixteto.VciConnectionMode mode, byte[] request) throws Exception {
        // Every reply is logged as confirmed RX, with the last flag true only for a non-empty
        // reply.
        byte[] reply = elm.sendAndReceive(request, 5000);
        com.milezo.sdxandroid.passthru.PassThruReadinessLogger.logConfirmedTxRx(this, adapterProfile, mode.displayName,
            "RX", com.milezo.sdxandroid.transport.HexCodec.toHex(reply), reply.length > 0);
        return reply;
    }

    private static String adapterError(Exception e) {
        // Falls back to the class name when there is no message, e.g. a bare NullPointerException
        // shows "NullPointerException".
        return e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
    }

    @Override
    public void disconnectVci() {
        closeVciTransport();
        showAdapterStatus(adapterProfile + " / " + adapterMode.displayName + ": disconnected");
    }

    private void closeVciTransport() {
        com.milezo.sdxandroid.transport.DiagnosticTransport transport = vciTransport;
        // The fields are cleared before closing, so readers on other threads stop seeing the
        // transport at once.
        vciTransport = null;
        vciConnected = false;
        if (transport == null) return;
        // selectAdapter closes the transport before it changes adapterProfile, so this name test
        // still matches the profile the transport was opened with.
        if (transport instanceof com.milezo.sdxandroid.transport.ProviderVciTransport
            && adapterProfile.contains("Melnovo")) {
            disconnectMelnovoEngine();
        } else {
            transport.close();
        }
    }

    /**
     * Off the UI thread: the ELM probe (ELM profile) or the provider's detect, the adapter's
     * detect summaries, and each provider's PassThru readiness.
     */
    @Override
    public void detectVci() {
        final String profile = adapterProfile;
        final com.milezo.sdxandroid.ixteto.VciConnectionMode mode = adapterMode;
        // this::detectVci is the retry after a permission or radio answer.
        if (!ensureAdapterAccess(this::detectVci)) return;
        setBusy(true, "Detecting " + profile + " over " + mode.displayName + "...");
        ioExecutor.execute(() -> {
            // PassThru readiness is gathered for every profile, not only the selected one, before
            // the adapter itself is probed.
            java.util.List<String> passThru = passThruStatusLines(mode);
            java.util.ArrayList<String> lines = new java.util.ArrayList<>();
            try {
                com.milezo.sdxandroid.transport.AdapterInfo info;
                if (com.milezo.sdxandroid.policy.AdapterCapabilityPolicy.isElm327Profile(profile)) {
                    com.milezo.sdxandroid.ixteto.ElmTransportProbe.Result probe =
                        com.milezo.sdxandroid.ixteto.ElmTransportProbe.probe(this, mode, adapterLog);
                    lines.add("Probe: " + probe.transport + " / " + probe.protocol + " / " + probe.summary);
                    com.milezo.sdxandroid.passthru.PassThruReadinessLogger.logTransportEvent(this, profile,
                        mode.displayName, probe.connected ? "ADAPTER_DISCOVERED" : "ADAPTER_NOT_FOUND", probe.summary);
                    // After the probe a new Elm327Transport runs the detect; neither object is
                    // kept as vciTransport.
                    info = new com.milezo.sdxandroid.ixteto.Elm327Transport(this, adapterLog, mode).detect();
                } else {
                    info = new com.milezo.sdxandroid.transport.ProviderVciTransport(this, adapterLog, profile, mode).detect();
                }
                // Written from the io thread; connectVci later reads its serial for the binding
                // check.
                detectedAdapter = info;
                // info.connection is split on "; " into one line each, and empty pieces are
                // dropped.
                for (String line : info.connection.split("; ")) if (!line.isEmpty()) lines.add(line);
                // Only Classic modes look for an address; other modes reset it to "", which later
                // makes connectAllowedVci skip pairing.
                adapterBluetoothAddress = mode.allowsClassic() ? findBluetoothAddress(profile) : "";
                if (!adapterBluetoothAddress.isEmpty()) lines.add("Bluetooth adapter: " + adapterBluetoothAddress);
            } catch (Exception e) {
                // When the probe or detect throws, detectedAdapter keeps what the previous Detect
                // set.
                lines.add("Detect failed: " + adapterError(e));
            }
            runOnUiThread(() -> {
                adapterDetectLines = lines;
                adapterPassThruLines = passThru;
                showAdapterStatus(profile + " / " + mode.displayName + ": detect done");
            });
        });
    }

    /** Bonded (or, failing that, nearby Classic) device whose name fits the profile; "" when none. */
    private String findBluetoothAddress(String profile) {
        for (com.milezo.sdxandroid.ixteto.VciBluetoothSearch.DeviceSnapshot device
            : com.milezo.sdxandroid.ixteto.VciBluetoothSearch.find(this, (name, address) -> {
                // Names are lower-cased and matched by substring, and the first device returned
                // wins; e.g. a device named "OBDII" passes the last filter, because "obdii"
                // contains "obd".
                String n = name == null ? "" : name.toLowerCase(java.util.Locale.US);
                if (profile.contains("Melnovo")) return n.contains("melnovo");
                if (profile.contains("Maxi Diag")) return n.contains("ap200") || n.contains("maxi");
                return n.contains("elm") || n.contains("obd") || n.contains("vlink") || n.contains("vgate");
            }, true, false, 4500L)) {
            return device.address;
        }
        return "";
    }

    /**
     * One line a provider: PassThruProviderFactory's provider is initialized (the Maxi Diag one
     * loads its driver) and PassThruStatusLines tells its readiness and why; Melnovo has no
     * PassThru provider, so its readiness comes from the gate. Each result is recorded.
     */
    private java.util.List<String> passThruStatusLines(com.milezo.sdxandroid.ixteto.VciConnectionMode mode) {
        java.util.ArrayList<String> out = new java.util.ArrayList<>();
        com.milezo.sdxandroid.passthru.ConnectionMethod method = connectionMethod(mode);
        for (String profile : ADAPTER_PROFILES) {
            // The provider id is derived from the profile name and the connection method.
            String provider = com.milezo.sdxandroid.passthru.PassThruProviderId.fromProviderName(profile, method).displayName;
            com.milezo.sdxandroid.passthru.PassThruReadinessResult readiness;
            try {
                com.milezo.sdxandroid.passthru.PassThruResult<Void> init =
                    com.milezo.sdxandroid.passthru.PassThruProviderFactory.create(this, provider, method).initialize(this);
                // The readiness from initialize is used when present; otherwise the gate is asked,
                // under the provider's display name.
                readiness = init.readiness != null ? init.readiness
                    : com.milezo.sdxandroid.passthru.PassThruReadinessGate.requireVehicleCommunication(
                        this, adapterLog, provider, mode, "status");
            } catch (UnsupportedOperationException melnovo) {
                // Here the gate is asked under the profile name, because there is no provider name
                // to use.
                readiness = com.milezo.sdxandroid.passthru.PassThruReadinessGate.requireVehicleCommunication(
                    this, adapterLog, profile, mode, "status");
            }
            com.milezo.sdxandroid.passthru.RuntimeJniValidationHook.recordGateResult(this, readiness);
            out.add("PassThru " + profile + ": " + com.milezo.sdxandroid.passthru.PassThruStatusLines.describe(readiness)
                + " - " + readiness.customerMessage());
        }
        // After the loop, the MaxiAp200NativeBridge library load is tried and recorded on every
        // Detect, whatever profile is selected.
        boolean loaded = com.milezo.sdxandroid.ixteto.MaxiAp200NativeBridge.load(adapterLog);
        com.milezo.sdxandroid.passthru.RuntimeJniValidationHook.recordLibraryLoad(this,
            com.milezo.sdxandroid.policy.AdapterCapabilityPolicy.PROFILE_MAXIAP200,
            android.text.TextUtils.join(",", com.ixteto.mobvdt200.sdk.IxtetoAp200Sdk.coreLibraries()), loaded,
            com.milezo.sdxandroid.ixteto.MaxiAp200NativeBridge.status(adapterLog));
        return out;
    }

    private static com.milezo.sdxandroid.passthru.ConnectionMethod connectionMethod(
        com.milezo.sdxandroid.ixteto.VciConnectionMode mode) {
        // AUTOMATIC, and any mode not listed, map to ConnectionMethod.AUTOMATIC.
        switch (mode) {
            case BLE: return com.milezo.sdxandroid.passthru.ConnectionMethod.BLE;
            case BLUETOOTH_CLASSIC: return com.milezo.sdxandroid.passthru.ConnectionMethod.BT;
            case USB: return com.milezo.sdxandroid.passthru.ConnectionMethod.USB;
            case WIFI: return com.milezo.sdxandroid.passthru.ConnectionMethod.WIFI;
            default: return com.milezo.sdxandroid.passthru.ConnectionMethod.AUTOMATIC;
        }
    }

    // =================================================================== engine ==

    /** How long a diagnostic action waits for the user to choose its service in the engine's menu. */
    private static final long MELNOVO_SERVICE_WAIT_MS = 60000L;

    /**
     * Kept apart from adapterLog: it gets the traffic of the engine's service operations and the
     * AI issue lines, and its recent part goes into the AI context and the developer report.
     */
    private final com.milezo.sdxandroid.transport.TxRxLog engineLog =
        new com.milezo.sdxandroid.transport.TxRxLog();
    /** The engine's menu shown on the engine card; 0 when none. */
    private volatile long shownMelnovoMenu;
    /** Set by connectMelnovoEngine once the Melnovo channel is open. */
    private volatile com.milezo.sdxandroid.transport.ProviderVciTransport melnovoTransport;
    private String engineResult = "";
    /** The operation waiting for a service; its command is recorded as that service's type. */
    private volatile String awaitedCommand;
    /**
     * Starts at -1 and is written only when a wait begins; endMelnovoWalk attaches awaitedCommand
     * only when the verified service id equals this.
     */
    private volatile int awaitedServiceId = -1;

    /** Engine state, the engine's current menu with its items, and the diagnostic actions. */
    private void buildEngineCard() {
        addCardTitle("Melnovo engine");
        com.milezo.sdxandroid.melnovo.engine.MelnovoEngineState state =
            com.milezo.sdxandroid.melnovo.engine.MelnovoEngineBridge.snapshot();
        // The engine state is read once per rebuild.
        addMutedText("jniOnCreate " + (state.jniOnCreateDone ? "done" : "pending") + "; " + state.shortLine());
        // Copied into a final local so the item buttons act on the menu that was shown when the
        // card was built, even after another menu replaces it.
        final long menuPtr = shownMelnovoMenu;
        if (menuPtr != 0L) {
            TextView title = new TextView(this);
            title.setText(com.melnovo.LcString.getLocalized(com.melnovo.MenuView.jniGetLcTitle(menuPtr)));
            title.setTextSize(16f);
            title.setTextColor(Color.BLACK);
            content.addView(title, layoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
            int count = com.melnovo.MenuView.jniGetItemCount(menuPtr);
            for (int i = 0; i < count; i++) {
                final int index = i;
                addEngineButton(com.melnovo.LcString.getLocalized(
                    com.melnovo.MenuView.jniGetItemLcText(menuPtr, i)), () -> {
                    // Same order as MenuActivity: the index is recorded before the selection goes
                    // to the engine.
                    com.milezo.sdxandroid.melnovo.menu.MelnovoMenuRuntimeExporter.recordSelectedIndex(index);
                    com.milezo.sdxandroid.melnovo.engine.MelnovoEngineBridge.selectMenuItem(menuPtr, index);
                });
            }
            addEngineButton("Cancel", () -> {
                // Any menu activity is cancelled first; a new capture session is only started
                // while a Melnovo connection is open.
                MelnovoApplication.obtain(this).cancelMenuActivityIfShowing();
                // The engine's next root menu starts a new walk.
                if (melnovoTransport != null) com.milezo.sdxandroid.melnovo.menu.MelnovoMenuRuntimeExporter
                    .beginCaptureSession(getSelectedAdapterProfile());
            });
        }
        addEngineButton("Read faults", this::readFaultCodes);
        addEngineButton("Erase faults", this::eraseFaults);
        addEngineButton("Live data", this::readLiveData);
        addEngineButton("Parameters", this::readParameters);
        addEngineButton("Detect VIN", this::detectMelnovoVin);
        // The action test passes section "actuator" with an empty target.
        addEngineButton("Action test", () -> executeFunction("actuator", ""));
        if (!engineResult.isEmpty()) addMutedText(engineResult);
    }

    private void addEngineButton(String label, Runnable action) {
        android.widget.Button button = new android.widget.Button(this);
        button.setText(label);
        // The engine card, the adapter card and the menu items all use these full-width buttons.
        button.setOnClickListener(v -> action.run());
        content.addView(button, layoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public boolean showMelnovoMenu(long menuPtr) {
        // Always accepts and replaces any menu already shown; the rebuild here lists its items on
        // the engine card.
        shownMelnovoMenu = menuPtr;
        refreshCurrentPage();
        return true;
    }

    @Override
    public void dismissMelnovoMenu(long menuPtr) {
        // Only the menu currently shown is dismissed; a call naming an older menu is ignored.
        if (shownMelnovoMenu != menuPtr) return;
        shownMelnovoMenu = 0L;
        refreshCurrentPage();
    }

    /**
     * The Melnovo connection, run by Connect once the licence gate allows it: opens the adapter's
     * transport and starts the engine (ProviderVciTransport.openSafeChannel), whose menu then
     * shows on the engine card. Blocks while the transport opens, so call it off the UI thread.
     */
    public void connectMelnovoEngine(com.milezo.sdxandroid.transport.ProviderVciTransport transport)
        throws Exception {
        // One capture session per walk from the engine's root menu to a service, the first
        // root menu included.
        String profile = getSelectedAdapterProfile();
        com.milezo.sdxandroid.melnovo.menu.MelnovoMenuRuntimeExporter.beginCaptureSession(profile);
        // afterService is installed before the channel opens, so a service finished during or
        // right after the open already ends its walk.
        com.milezo.sdxandroid.melnovo.engine.MelnovoEngineBridge.afterService = () -> endMelnovoWalk(profile);
        transport.openSafeChannel("melnovo", "ISO15765", 500000);
        // Set only after the open returns, so runMelnovoOperation skips its service wait until the
        // engine is up.
        melnovoTransport = transport;
        // This runs on the io thread, so the engine card is rebuilt through the UI thread.
        runOnUiThread(this::refreshCurrentPage);
    }

    /** Records the walk's verified service and begins the session of the next walk. */
    private void endMelnovoWalk(String profile) {
        com.milezo.sdxandroid.melnovo.engine.VerifiedServiceSnapshot snapshot =
            com.milezo.sdxandroid.melnovo.engine.MelnovoEngineBridge.verifiedSnapshot();
        // The command is attached only when the verified service is the one an operation awaited,
        // e.g. readFaultCodes waiting for SERVICE_DTC and the walk ending on SERVICE_DTC;
        // otherwise null is recorded. With no snapshot nothing is recorded, but a new session
        // still begins.
        if (snapshot != null) com.milezo.sdxandroid.melnovo.menu.MelnovoMenuRuntimeExporter.recordVerifiedService(
            this, snapshot.serviceId, snapshot.serviceId == awaitedServiceId ? awaitedCommand : null,
            snapshot.name, snapshot.verified);
        com.milezo.sdxandroid.melnovo.menu.MelnovoMenuRuntimeExporter.beginCaptureSession(profile);
    }

    public void disconnectMelnovoEngine() {
        com.milezo.sdxandroid.transport.ProviderVciTransport transport = melnovoTransport;
        melnovoTransport = null;
        // afterService is detached before the menu is cancelled and the capture ends, so nothing
        // in the teardown ends another walk; the transport is closed last.
        com.milezo.sdxandroid.melnovo.engine.MelnovoEngineBridge.afterService = null;
        MelnovoApplication.obtain(this).cancelMenuActivityIfShowing();
        com.milezo.sdxandroid.melnovo.menu.MelnovoMenuRuntimeExporter.endCaptureSession();
        if (transport != null) transport.close();
    }

    @Override
    public void readFaultCodes() {
        // The command name is what AdapterCapabilityPolicy checks and what is recorded for the
        // awaited service; SERVICE_DTC is the service kind the engine must be in.
        runMelnovoOperation("readFaults", "", com.melnovo.ServiceInfo.SERVICE_DTC,
            () -> com.milezo.sdxandroid.melnovo.MelnovoServiceOps.readFaults(this, engineLog));
    }

    @Override
    public void eraseFaults() {
        runMelnovoOperation("eraseFaults", "", com.melnovo.ServiceInfo.SERVICE_DTC,
            () -> com.milezo.sdxandroid.melnovo.MelnovoServiceOps.eraseFaults(this, engineLog));
    }

    @Override
    public void readParameters() {
        // Parameters and live data both wait for SERVICE_LIVE and differ only in command name and
        // operation.
        runMelnovoOperation("readParameters", "", com.melnovo.ServiceInfo.SERVICE_LIVE,
            () -> com.milezo.sdxandroid.melnovo.MelnovoServiceOps.readParameters(this, engineLog));
    }

    @Override
    public void readLiveData() {
        runMelnovoOperation("liveData", "", com.melnovo.ServiceInfo.SERVICE_LIVE,
            () -> com.milezo.sdxandroid.melnovo.MelnovoServiceOps.readLiveData(this, engineLog));
    }

    private void detectMelnovoVin() {
        // The command "readParameters" means the capability check and the recorded service type
        // are the same as for a parameter read.
        runMelnovoOperation("readParameters", "", com.melnovo.ServiceInfo.SERVICE_LIVE, () -> {
            String vin = com.milezo.sdxandroid.melnovo.MelnovoServiceOps.detectVin(this, engineLog);
            // Posted before the operation returns, so on the UI thread the VIN is applied before
            // the "VIN" result is shown; onVinDetected's own runOnUiThread then runs at once.
            runOnUiThread(() -> onVinDetected(vin));
            return "VIN " + vin;
        });
    }

    @Override
    public void executeFunction(String section, String target) {
        // Every section, coding and procedure included through runCoding and runProcedure, waits
        // for SERVICE_TEST; the section goes to both the capability check and the action.
        runMelnovoOperation("executeFunction", section, com.melnovo.ServiceInfo.SERVICE_TEST,
            () -> com.milezo.sdxandroid.melnovo.MelnovoServiceOps.executeAction(this, engineLog, section, target));
    }

    /**
     * Licence and adapter profile first (their policies give the reason shown); then, off the UI
     * thread, the engine's menu is offered until the user chooses a service of the needed kind
     * (unless the verified one already is), and the operation's result or refusal is shown.
     */
    private void runMelnovoOperation(String command, String section, int serviceId,
        java.util.concurrent.Callable<String> operation) {
        String profile = getSelectedAdapterProfile();
        // Both checks run on the UI thread before any io work; a refusal shows as the engine
        // result, not as a toast.
        if (!com.milezo.sdxandroid.policy.LicenseGatePolicy.allowsVciProvider(licenseManager, profile)) {
            showEngineResult(com.milezo.sdxandroid.policy.LicenseGatePolicy
                .blockedVciProviderReason(licenseManager, profile));
            return;
        }
        if (!com.milezo.sdxandroid.policy.AdapterCapabilityPolicy.allowsCommand(profile, command, section)) {
            showEngineResult(com.milezo.sdxandroid.policy.AdapterCapabilityPolicy
                .blockedReason(profile, command, section));
            return;
        }
        ioExecutor.execute(() -> {
            String result;
            try {
                com.milezo.sdxandroid.melnovo.engine.VerifiedServiceSnapshot snapshot =
                    com.milezo.sdxandroid.melnovo.engine.MelnovoEngineBridge.verifiedSnapshot();
                com.milezo.sdxandroid.transport.ProviderVciTransport transport = melnovoTransport;
                // With no open Melnovo transport there is no wait, and operation.call() runs at
                // once and reports its own failure.
                if (transport != null && (snapshot == null || snapshot.serviceId != serviceId)) {
                    // Written before blocking, because endMelnovoWalk may run while this thread
                    // waits and must be able to match the service.
                    awaitedCommand = command;
                    awaitedServiceId = serviceId;
                    // Blocks this io thread for up to MELNOVO_SERVICE_WAIT_MS; if the wait throws,
                    // the operation is not called and the exception's text is shown.
                    transport.awaitMelnovoService(serviceId, MELNOVO_SERVICE_WAIT_MS);
                }
                result = operation.call();
            } catch (Exception e) {
                // Same fallback as adapterError: the message, or else the exception's class name.
                result = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            }
            final String shown = result;
            runOnUiThread(() -> showEngineResult(shown));
        });
    }

    private void showEngineResult(String result) {
        // Null becomes empty text, which the engine card then leaves out.
        engineResult = result == null ? "" : result;
        logLine("engine", engineResult);
        refreshCurrentPage();
    }

    // =================================================================== finder ==

    private MercedesSoftwareFinderController finderController;

    private MercedesSoftwareFinderController finder() {
        // Created on first use; every finder call goes through here, so the controller exists
        // whenever it is used.
        if (finderController == null) finderController = new MercedesSoftwareFinderController(this);
        return finderController;
    }

    /** The finder's own section when its gate allows it, else its title with the gate's reason. */
    private void buildFinderCard() {
        if (finder().isAvailable()) {
            // When available, the controller adds its own section to the layout through the Host
            // methods.
            finder().renderSection();
            return;
        }
        addCardTitle("Mercedes ECU Software Finder");
        addMutedText(finder().blockedReason());
    }

    private boolean onFinderActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the finder's own request code is claimed; the result is handled whatever its result
        // code.
        if (requestCode != MercedesSoftwareFinderController.REQUEST_LOAD_LOCAL_FILE) return false;
        finder().handleManualFileResult(resultCode, data);
        return true;
    }

    @Override
    public void runVerifiedFlash(EcuSoftwareFlashSet flashSet) {
        // Flashing is not offered: the user gets the policy's reason and the finder leaves FLASHING.
        toast(com.milezo.sdxandroid.policy.MercedesEcuFlashPolicy.softwareFinderFlashHandoffBlockedReason(this, getSelectedAdapterProfile()));
        // The flash set is not used; the toast gives the policy's reason before the finder is told
        // the flash is over.
        finder().markFlashFinished();
    }

    @Override
    public boolean isMercedesSoftwareReadyToFlash() {
        // Readiness comes from the finder's state machine alone, not from the flash policy.
        return finder().getStateMachine().canStartFlash();
    }

    @Override
    public boolean allowsMercedesEcuFlash() {
        return com.milezo.sdxandroid.policy.MercedesEcuFlashPolicy.allowsMercedesEcuFlash(this, getSelectedAdapterProfile());
    }

    @Override
    public String mercedesEcuFlashBlockedReason() {
        return com.milezo.sdxandroid.policy.MercedesEcuFlashPolicy.blockedReason(this, getSelectedAdapterProfile());
    }

    @Override
    public void flashEcuSoftware() {
        finder().startFlash();
    }

    @Override
    public void searchEcuSoftware(String info) {
        finder().startSearch(info);
    }

    @Override
    public void downloadEcuSoftware(String device) {
        // Downloads start from the search's flash set picker.
        finder().startSearch(device);
    }

    @Override
    public boolean allowsMercedesSoftwareFinder() {
        return finder().isAvailable();
    }

    @Override
    public String mercedesSoftwareFinderBlockedReason() {
        return finder().blockedReason();
    }

    @Override
    public String mercedesSoftwareFlashBlockedReason() {
        // The state machine's last error is preferred; without one a general instruction is
        // returned.
        String error = finder().getStateMachine().getLastError();
        return error != null ? error : "Download and verify all required ECU software files before flashing.";
    }

    // ======================================================================= ai ==

    /** Pages the assistant can answer for (the prompt's page keys); AI navigation changes it. */
    private static final String[] AI_PAGES = {"ECU_INFO", "FAULTS", "FAULT_GUIDE", "PARAMETERS",
        "ACTUATORS", "CYCLES", "CODING", "PROCEDURE", "LIVE", "CONFIG"};

    /** Service AI settings; package-private so tests can take the on-device path. */
    com.milezo.sdxandroid.ai.backend.KdxAiConfig aiConfig;
    private com.milezo.sdxandroid.ai.AiAssistantSettings aiSettings;
    private com.milezo.sdxandroid.ai.AiFeedbackStore aiFeedback;
    private com.milezo.sdxandroid.ai.backend.KdxAiOfflineFallback aiFallback;
    private com.milezo.sdxandroid.ai.backend.KdxReportHistory aiReportHistory;
    private AiActionExecutor aiExecutor;
    private com.milezo.sdxandroid.data.MercedesCodingCatalog aiCodingCatalog;
    private com.milezo.sdxandroid.data.MercedesScnCatalog aiScnCatalog;
    private com.milezo.sdxandroid.data.MercedesExportRepository aiExportRepository;
    private com.milezo.sdxandroid.data.MercedesActuatorCycleCatalog aiActuatorCycleCatalog;
    private com.milezo.sdxandroid.data.MercedesAllFunctions aiAllFunctions;
    private com.milezo.sdxandroid.data.PorscheSourceIndex aiPorscheIndex;
    /**
     * Must be one of AI_PAGES; navigatePage refuses any other value.
     */
    private String aiPage = "ECU_INFO";
    /** The fault row that explainFault named in the selected ECU's definition, and its section. */
    private SdxAssetRepository.DefItem aiFocusItem;
    private String aiFocusSection = "";
    /**
     * The question field is rebuilt from this value on every refresh, and only askAi and aiPrefill
     * write it.
     */
    private String aiQuestion = "";
    private String aiAnswer = "";
    /**
     * The id recordSession returned for the last answer; the rating buttons send their rating to
     * it.
     */
    private String aiSessionId = "";
    /**
     * Set by buildDeveloperReport and shown under the report buttons.
     */
    private String aiReportPreview = "";
    private java.util.List<AiActionProposal> aiProposals = new java.util.ArrayList<>();
    /** Proposals that need the user's Allow, shown with their pre-execution comment. */
    private final java.util.ArrayList<AiActionProposal> aiPendingActions = new java.util.ArrayList<>();

    private void onCreateAi() {
        // Called once from onCreate after licenseManager exists, which the session manager is
        // initialized with.
        com.milezo.sdxandroid.ai.AiAssistantClient.initOfflineEngine(this);
        com.milezo.sdxandroid.ai.backend.KdxAiSessionManager.initialize(this, licenseManager);
        aiConfig = com.milezo.sdxandroid.ai.backend.KdxAiConfig.load(this);
        aiSettings = new com.milezo.sdxandroid.ai.AiAssistantSettings(this);
        aiFeedback = new com.milezo.sdxandroid.ai.AiFeedbackStore(this);
        aiFallback = new com.milezo.sdxandroid.ai.backend.KdxAiOfflineFallback(this);
        aiReportHistory = new com.milezo.sdxandroid.ai.backend.KdxReportHistory(this);
        aiExecutor = new AiActionExecutor(this);
    }

    /** The assistant when the licence gate allows it, else its title with the gate's reason. */
    private void buildAiCard() {
        addCardTitle("AI assistant");
        // The gate is checked on every rebuild, so the panel appears once an imported licence
        // allows it.
        if (!com.milezo.sdxandroid.policy.LicenseGatePolicy.allowsAiAssistant(licenseManager)) {
            addMutedText(com.milezo.sdxandroid.policy.LicenseGatePolicy.blockedReason(
                licenseManager, getSelectedBrandId(), getSelectedModel()));
            return;
        }
        buildAiPanel();
    }

    void buildAiPanel() {
        addAiCheckBox("AI assistant enabled", aiSettings.isEnabled(), aiSettings::setEnabled);
        addAiCheckBox("AI action control", aiSettings.isActionControlEnabled(), aiSettings::setActionControlEnabled);
        addAiCheckBox("Keep AI feedback on this device", aiSettings.isFeedbackCollectionEnabled(),
            aiSettings::setFeedbackCollectionEnabled);
        // With the assistant off, only the three checkboxes and a hint are shown.
        if (!aiSettings.isEnabled()) {
            addMutedText("Turn on the AI assistant to ask about this vehicle.");
            return;
        }
        java.util.ArrayList<String> pages = new java.util.ArrayList<>();
        for (String page : AI_PAGES) pages.add(com.milezo.sdxandroid.ai.AiAssistantPrompts.userScreenLabelFor(page));
        // The labels come from userScreenLabelFor, but positions map back to AI_PAGES keys.
        addVehicleSpinner(pages, java.util.Arrays.asList(AI_PAGES).indexOf(aiPage), position -> {
            if (!AI_PAGES[position].equals(aiPage)) navigatePage(AI_PAGES[position]);
        });
        final android.widget.EditText questionField = new android.widget.EditText(this);
        questionField.setHint("Ask about this vehicle, ECU or adapter");
        questionField.setText(aiQuestion);
        content.addView(questionField, layoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        // The field's text is read when the button is clicked, not when the panel is built.
        addAiButton("Ask AI", () -> askAi(questionField.getText().toString()));
        if (!aiAnswer.isEmpty()) {
            addMutedText(aiAnswer);
            // The rating buttons need both an answer and a session id.
            if (!aiSessionId.isEmpty()) {
                addAiButton("Helpful", () -> rateAiAnswer("helpful"));
                addAiButton("Needs correction", () -> rateAiAnswer("needs_correction"));
            }
        }
        // A copy is iterated, so decideAiAction can remove entries without affecting this loop.
        for (final AiActionProposal proposal : new java.util.ArrayList<>(aiPendingActions)) {
            addMutedText("Proposed: " + proposal.displayLine() + " (" + proposal.risk + ")");
            if (proposal.evaluation != null && proposal.evaluation.hasContent()) {
                addMutedText(proposal.evaluation.userDisplayText());
            }
            addAiButton("Allow", () -> decideAiAction(proposal, AiActionExecutor.Trigger.USER_ALLOWED));
            addAiButton("Deny", () -> decideAiAction(proposal, AiActionExecutor.Trigger.USER_DENIED));
        }
        addAiButton("Developer report", this::fetchReportPreview);
        addAiButton("Send report to Service AI", this::uploadReport);
        if (!aiReportPreview.isEmpty()) addMutedText(aiReportPreview);
    }

    private interface AiToggle {
        void set(boolean on);
    }

    private void addAiCheckBox(String label, boolean checked, final AiToggle toggle) {
        android.widget.CheckBox box = new android.widget.CheckBox(this);
        box.setText(label);
        box.setChecked(checked);
        // The listener is attached after setChecked, so restoring the stored state on every
        // rebuild neither calls toggle nor starts another refresh.
        box.setOnCheckedChangeListener((view, on) -> {
            toggle.set(on);
            refreshCurrentPage();
        });
        content.addView(box, layoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void addAiButton(String label, final Runnable action) {
        android.widget.Button button = new android.widget.Button(this);
        button.setText(label);
        button.setOnClickListener(v -> action.run());
        content.addView(button, layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void askAi(String question) {
        final String text = question == null ? "" : question.trim();
        // Stored before the empty and off-topic checks, so the field shows the trimmed text after
        // the next rebuild.
        aiQuestion = text;
        if (text.isEmpty()) return;
        // Off-topic questions are refused locally with a toast and never sent.
        if (com.milezo.sdxandroid.ai.AiAssistantPrompts.isClearlyOffTopic(text)) {
            toast(com.milezo.sdxandroid.ai.AiAssistantPrompts.offTopicToastMessage());
            return;
        }
        setBusy(true, "Asking the AI assistant...");
        ioExecutor.execute(() -> {
            // answerAi runs on the io thread and writes aiAnswer, aiProposals and aiSessionId
            // there; showAiAnswer reads them on the UI thread after the post.
            answerAi(text);
            runOnUiThread(() -> {
                setBusy(false, "");
                showAiAnswer();
            });
        });
    }

    /**
     * Asks through Service AI (backend proxy) or the on-device-first hybrid router, keeps the
     * sanitized answer and its proposals and stores the feedback row. Failures give the offline
     * fallback's message with the reason.
     */
    void answerAi(String question) {
        String system = com.milezo.sdxandroid.ai.AiAssistantPrompts.systemPrompt();
        // The context is built on the calling thread from the current selection, connection state
        // and catalogs.
        String user = com.milezo.sdxandroid.ai.AiAssistantPrompts.buildUserMessage(question, buildAiContext());
        String answer;
        String raw = "";
        String action = "NONE";
        String outcome = "answered";
        java.util.List<AiActionProposal> proposals = new java.util.ArrayList<>();
        try {
            // With the backend proxy the Service AI client is asked directly; otherwise
            // KdxAiHybridRouter decides, with askAiOnline as its online side.
            if (aiConfig.isBackendProxy()) {
                com.milezo.sdxandroid.ai.AiAssistantClient.Result result =
                    com.milezo.sdxandroid.ai.AiAssistantClient.ask(aiConfig, aiSettings, system, user);
                answer = result.answer;
                raw = result.rawAnswer;
                action = result.action;
                proposals = result.proposedActions;
            } else {
                com.milezo.sdxandroid.ai.hybrid.KdxAiHybridRouter.HybridResult result =
                    com.milezo.sdxandroid.ai.hybrid.KdxAiHybridRouter.route(aiConfig, aiSettings, system, user, this::askAiOnline);
                answer = result.userAnswer;
                raw = result.rawAnswer;
                action = result.action;
                proposals = result.proposedActions;
            }
            // Only a successful answer saves an issues summary; the catch saves the error instead.
            aiFallback.saveSummary(com.milezo.sdxandroid.ai.AiUserSanitizer.extractIssuesSummary(answer));
        } catch (Exception ex) {
            String reason = ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName();
            aiFallback.saveError(reason);
            // The fallback's message is followed by a "Reason:" line with the exception's message
            // or class name; raw stays empty and proposals stay an empty list.
            answer = aiFallback.userMessage(aiConfig) + "\nReason: " + reason;
            outcome = "error";
        }
        aiAnswer = answer;
        // Proposals are enriched against the raw and the sanitized answer with no source mismatch.
        aiProposals = com.milezo.sdxandroid.ai.AiActionCatalog.enrichEvaluations(proposals, raw, answer,
            com.milezo.sdxandroid.ai.AiSourceReferenceContext.MismatchResult.none());
        com.milezo.sdxandroid.ai.AiAssistantFeedbackLog.appendSession(question, answer, aiPage);
        // Notable issues also go into engineLog under "AI", so they show in the TX/RX part of
        // later contexts and reports.
        if (com.milezo.sdxandroid.ai.AiUserSanitizer.hasNotableIssues(answer)) {
            engineLog.add("AI", com.milezo.sdxandroid.ai.AiUserSanitizer.buildAiReportLine(
                com.milezo.sdxandroid.ai.AiUserSanitizer.extractIssuesSummary(answer)));
        }
        com.milezo.sdxandroid.ai.AiFeedbackStore.SessionInput input = new com.milezo.sdxandroid.ai.AiFeedbackStore.SessionInput();
        input.page = aiPage;
        input.pageTitle = com.milezo.sdxandroid.ai.AiAssistantPrompts.userScreenLabelFor(aiPage);
        input.brandId = aiSafe(getSelectedBrandId());
        input.modelId = getSelectedModel() != null ? aiSafe(getSelectedModel().id) : "";
        input.ecuId = getSelectedEcu() != null ? aiSafe(getSelectedEcu().id) : "";
        input.vciMode = aiSafe(getSelectedAdapterProfile());
        input.licenseTier = licenseManager.getTierDisplay();
        input.question = question;
        input.response = answer;
        input.rawResponse = raw;
        input.action = action;
        input.outcome = outcome;
        // The context keys are optional: if building them fails the field is left unset and the
        // session is still recorded.
        try {
            input.contextKeys = com.milezo.sdxandroid.ai.AiFeedbackStore.buildContextKeys(aiPage, input.brandId,
                input.modelId, input.ecuId, input.vciMode, "", "", isEcuConnected(), false);
        } catch (Exception ignored) {
        }
        aiSessionId = aiFeedback.recordSession(input);
    }

    /** Read-only proposals run at once (when action control is on); the rest wait for Allow. */
    void showAiAnswer() {
        // The pending list is rebuilt on every answer, so unanswered proposals from the previous
        // answer disappear; processProposals gets every proposal, the pending ones included.
        aiPendingActions.clear();
        for (AiActionProposal proposal : aiProposals) {
            if (proposal.requiresPreExecutionComment()) aiPendingActions.add(proposal);
        }
        aiExecutor.processProposals(aiProposals);
        refreshCurrentPage();
    }

    private void decideAiAction(AiActionProposal proposal, AiActionExecutor.Trigger trigger) {
        // The proposal leaves the pending list before the executor gets it with the user's
        // trigger.
        aiPendingActions.remove(proposal);
        aiExecutor.execute(proposal, trigger);
        refreshCurrentPage();
    }

    private void rateAiAnswer(String rating) {
        // The rating goes to the session of the last answer, with an empty comment.
        aiFeedback.recordUserRating(aiSessionId, rating, "");
        toast("Thanks, feedback saved on this device");
    }

    /** The hybrid router's online side: the Service AI server, with the session token. */
    private com.milezo.sdxandroid.ai.hybrid.KdxAiHybridRouter.OnlineResult askAiOnline(String systemPrompt,
                                                                                       String userPrompt) throws Exception {
        org.json.JSONObject request = new org.json.JSONObject();
        // The user message is sent twice, trimmed as user_prompt and untrimmed as context_text;
        // nulls become empty strings.
        request.put("user_prompt", aiSafe(userPrompt).trim());
        request.put("context_text", aiSafe(userPrompt));
        request.put("system_hint", aiSafe(systemPrompt).trim());
        org.json.JSONObject json = com.milezo.sdxandroid.ai.backend.KdxAiClient.chat(aiConfig, request);
        String content = json.optString("answer", "");
        java.util.List<AiActionProposal> proposals = com.milezo.sdxandroid.ai.AiActionCatalog.parseFromResponse(json, content);
        // The action is the first proposal's action, else the reply's "action" field, else "NONE".
        String action = proposals.isEmpty() ? json.optString("action", "NONE") : proposals.get(0).action;
        // The whole reply JSON is passed on as the raw answer.
        return new com.milezo.sdxandroid.ai.hybrid.KdxAiHybridRouter.OnlineResult(content, action, proposals, json.toString());
    }

    /** Current-context block: selected vehicle and ECU, connection, catalogs and recent sessions. */
    String buildAiContext() {
        // The catalogs are loaded first, because several of the appenders below read them; the
        // order of the appends is the order of the block.
        aiLoadCatalogs();
        String brandId = getSelectedBrandId();
        SdxAssetRepository.Model model = getSelectedModel();
        SdxAssetRepository.Ecu ecu = getSelectedEcu();
        SdxAssetRepository.EcuDef def = getSelectedDef();
        StringBuilder sb = new StringBuilder();
        sb.append("Brand: ").append(selectedBrand != null ? selectedBrand.name : "-").append('\n');
        sb.append("Model: ").append(model != null ? SdxAssetRepository.spinnerModelLabel(brandId, model) : "-").append('\n');
        sb.append("ECU: ").append(ecu != null ? ecu.name : "-").append('\n');
        com.milezo.sdxandroid.ai.AiCodingProcedureContext.appendUserFacingScreenSummary(sb, aiPage, aiFocusItem, aiFocusSection);
        com.milezo.sdxandroid.ai.AiDiagnosticContext.appendConnectionState(sb, isEcuConnected(), lastConnectionError,
            adapterSummary());
        com.milezo.sdxandroid.ai.AiDiagnosticContext.appendFaultCodesContext(sb, ecu, def, aiFocusItem, aiFocusSection, aiPage);
        com.milezo.sdxandroid.ai.AiDiagnosticContext.appendFaultGuideContext(sb, aiExportRepository, aiFocusItem, aiFocusItem,
            aiFocusSection, aiPage);
        com.milezo.sdxandroid.ai.AiCodingProcedureContext.appendCodingProcedureSource(sb, aiCodingCatalog,
            licenseManager, brandId, model, ecu, def, aiPage, aiFocusItem, aiFocusSection);
        com.milezo.sdxandroid.ai.AiCodingProcedureContext.appendMercedesExportSource(sb, aiExportRepository,
            aiCodingCatalog, licenseManager, brandId, model, ecu, aiPage, aiFocusItem);
        com.milezo.sdxandroid.ai.AiActuatorCycleContext.appendActuatorCycleSource(sb, aiActuatorCycleCatalog,
            licenseManager, brandId, model, ecu, def, aiPage, aiFocusItem, aiFocusSection);
        com.milezo.sdxandroid.ai.AiSourceReferenceContext.appendSourceReference(sb, brandId, model, ecu, def,
            aiPage, aiFocusItem, aiFocusSection, aiCodingCatalog, aiScnCatalog, aiExportRepository, aiActuatorCycleCatalog,
            aiAllFunctions, aiPorscheIndex, licenseManager, isEcuConnected());
        // The four most recent AI sessions, then the tail of engineLog, close the block.
        com.milezo.sdxandroid.ai.AiDiagnosticContext.appendRecentAiSessions(sb, 4);
        sb.append("Recent TX/RX log (newest last):\n").append(engineLog.dumpRecent(40, 4096)).append('\n');
        return sb.toString();
    }

    /** The source catalogs, read once from the app's assets on first use. */
    private synchronized void aiLoadCatalogs() {
        // aiCodingCatalog is assigned last and serves as the loaded flag, so if an earlier
        // constructor throws it stays null and the next call builds every catalog again.
        // synchronized because answerAi calls this on the io thread while validateAgainstSource
        // and report building call it from their caller's thread.
        if (aiCodingCatalog != null) return;
        android.content.res.AssetManager assets = getAssets();
        aiScnCatalog = new com.milezo.sdxandroid.data.MercedesScnCatalog(assets);
        aiExportRepository = new com.milezo.sdxandroid.data.MercedesExportRepository(assets);
        aiActuatorCycleCatalog = new com.milezo.sdxandroid.data.MercedesActuatorCycleCatalog(assets);
        aiAllFunctions = new com.milezo.sdxandroid.data.MercedesAllFunctions(assets);
        aiPorscheIndex = new com.milezo.sdxandroid.data.PorscheSourceIndex(assets);
        aiCodingCatalog = new com.milezo.sdxandroid.data.MercedesCodingCatalog(assets);
    }

    /** The developer report from the launcher's state: text, preview and JSON, kept in history. */
    org.json.JSONObject buildDeveloperReport() throws Exception {
        aiLoadCatalogs();
        com.milezo.sdxandroid.ai.DeveloperReportBuilder.Input in = new com.milezo.sdxandroid.ai.DeveloperReportBuilder.Input();
        in.context = this;
        in.selectedBrand = selectedBrand;
        in.selectedModel = getSelectedModel();
        in.selectedEcu = getSelectedEcu();
        in.selectedDef = getSelectedDef();
        in.mercedesExport = aiExportRepository;
        in.mercedesCatalog = aiCodingCatalog;
        in.aiFeedback = aiFeedback;
        in.txrx = engineLog;
        in.ecuConnected = isEcuConnected();
        // The adapter profile fills both selectedVci and adapterProfile.
        in.selectedVci = aiSafe(getSelectedAdapterProfile());
        in.vciMode = adapterMode;
        in.adapterProfile = aiSafe(getSelectedAdapterProfile());
        in.adapterSummary = adapterSummary();
        in.lastConnectionError = lastConnectionError;
        in.currentPage = aiPage;
        // The focused fault row serves as both the selected fault guide item and the AI focus
        // item.
        in.selectedFaultGuideItem = aiFocusItem;
        in.aiFocusItem = aiFocusItem;
        in.aiFocusSection = aiFocusSection;
        in.licenseManager = licenseManager;
        in.singleBrandApp = licenseManager.isSingleBrandApp();
        in.singleBrandLockId = aiSafe(licenseManager.lockedBrandId());
        in.appFlavorLabel = com.milezo.sdxandroid.ai.DeveloperReportBuilder.resolveFlavorLabel(this,
            in.singleBrandApp, in.singleBrandLockId);
        in.aiSettings = aiSettings;
        // Empty until a VIN has passed both checks in applyVin.
        in.vehicleVin = vinText;
        org.json.JSONObject json = com.milezo.sdxandroid.ai.DeveloperReportBuilder.buildJson(in);
        // getString throws when report_payload is missing, and both callers turn that into a
        // "Developer report failed" toast.
        String report = json.getString("report_payload");
        aiReportPreview = com.milezo.sdxandroid.ai.DeveloperReportBuilder.buildPreview(report);
        // The id is "dev-" plus the current time in base 36, e.g. 1000000 ms gives "dev-lfls".
        json.put("report_id", "dev-" + Long.toString(System.currentTimeMillis(), 36));
        return json;
    }

    @Override
    public boolean isActionControlEnabled() {
        // False before onCreateAi has created the settings.
        return aiSettings != null && aiSettings.isActionControlEnabled();
    }

    @Override
    public void navigatePage(String tag) {
        // The tag is upper-cased but not trimmed, so "faults" opens FAULTS while " faults" is
        // refused with a toast and the page is kept.
        String page = aiSafe(tag).toUpperCase(java.util.Locale.US);
        if (!java.util.Arrays.asList(AI_PAGES).contains(page)) {
            toast("Unknown page: " + tag);
            return;
        }
        aiPage = page;
        refreshCurrentPage();
    }

    @Override
    public void fetchReportPreview() {
        try {
            // The JSON is not kept; only aiReportPreview, which buildDeveloperReport sets, is
            // shown by the rebuild.
            buildDeveloperReport();
        } catch (Exception ex) {
            toast("Developer report failed: " + ex.getMessage());
        }
        refreshCurrentPage();
    }

    @Override
    public void runCoding(String target) {
        executeFunction("coding", target);
    }

    @Override
    public void runProcedure(String target) {
        executeFunction("procedure", target);
    }

    /** Sends the developer report to Service AI for analysis; its summary is kept in history. */
    @Override
    public void uploadReport() {
        final org.json.JSONObject report;
        try {
            // Built on the UI thread before the io work, so the report reflects the state at the
            // moment of the click.
            report = buildDeveloperReport();
        } catch (Exception ex) {
            toast("Developer report failed: " + ex.getMessage());
            return;
        }
        setBusy(true, "Sending the developer report...");
        ioExecutor.execute(() -> {
            String shown;
            try {
                com.milezo.sdxandroid.ai.AiAssistantClient.Result result = com.milezo.sdxandroid.ai.AiAssistantClient.ask(
                    aiConfig, aiSettings,
                    com.milezo.sdxandroid.ai.AiAssistantPrompts.developerReportSystemPrompt(),
                    com.milezo.sdxandroid.ai.AiAssistantPrompts.buildDeveloperReportUserMessage(report.optString("report_payload")));
                // The report_id in the server's raw reply is preferred, else the local one; a raw
                // reply that is not JSON throws here and ends in the fallback message.
                String reportId = new org.json.JSONObject(result.raw).optString("report_id", report.optString("report_id"));
                aiReportHistory.recordUpload(reportId, report.optString("created_at"),
                    com.milezo.sdxandroid.ai.AiUserSanitizer.extractIssuesSummary(result.answer));
                shown = result.answer;
            } catch (Exception ex) {
                aiFallback.saveError(ex.getMessage());
                shown = aiFallback.userMessage(aiConfig) + "\nReason: " + ex.getMessage();
            }
            final String answer = shown;
            runOnUiThread(() -> {
                setBusy(false, "");
                // The analysis replaces the assistant's answer; aiSessionId is not changed, so a
                // rating still goes to the session of the last question asked.
                aiAnswer = answer;
                refreshCurrentPage();
            });
        });
    }

    @Override
    public void explainFault(String target) {
        // The selected ECU definition's fault row that the target names becomes the focused item.
        String code = aiSafe(target).trim().toUpperCase(java.util.Locale.US);
        aiFocusItem = null;
        SdxAssetRepository.EcuDef def = getSelectedDef();
        if (def != null && !code.isEmpty()) {
            // faultcodes rows are searched before faults rows, and the first match wins.
            java.util.ArrayList<SdxAssetRepository.DefItem> rows = new java.util.ArrayList<>(def.faultcodes);
            rows.addAll(def.faults);
            for (SdxAssetRepository.DefItem row : rows) {
                String name = aiSafe(row.name).trim().toUpperCase(java.util.Locale.US);
                // A row matches when its upper-cased name equals the code or starts with the code
                // and a space, e.g. the target "p1234" matches a row named "P1234 Some text" but
                // not "P12345".
                if (name.equals(code) || name.startsWith(code + " ")) {
                    aiFocusItem = row;
                    break;
                }
            }
        }
        // The faultGuide section is only set when a row matched.
        aiFocusSection = aiFocusItem == null ? "" : "faultGuide";
        // The question keeps the target as given, untrimmed and in its original case.
        aiPrefill("FAULT_GUIDE", "Explain fault " + aiSafe(target));
    }

    @Override
    public void explainParameters(String target) {
        aiPrefill("PARAMETERS", "Explain parameters " + aiSafe(target));
    }

    @Override
    public void explainProcedure(String target) {
        aiPrefill("PROCEDURE", "Explain procedure " + aiSafe(target));
    }

    /** Opens the page and puts the question in the field for the user to send. */
    private void aiPrefill(String page, String question) {
        // Nothing is sent; the user still has to press Ask AI.
        aiPage = page;
        aiQuestion = question.trim();
        refreshCurrentPage();
    }

    @Override
    public AiSourceActionValidator.Result validateAgainstSource(AiActionProposal proposal) {
        // Catalogs are loaded first, because the validator checks the proposal against them and
        // the current selection.
        aiLoadCatalogs();
        return AiSourceActionValidator.validate(proposal, getSelectedBrandId(), getSelectedModel(),
            getSelectedEcu(), getSelectedDef(), aiFocusItem, aiFocusSection, aiCodingCatalog, aiScnCatalog,
            aiActuatorCycleCatalog, aiAllFunctions, licenseManager);
    }

    @Override
    public void logAiExec(String line) {
        // Written to the log as "AI-EXEC: line" under the tag SdxMain.
        logLine("AI-EXEC", line);
    }

    private static String aiSafe(String value) {
        // Null becomes "", so the callers can trim, upper-case or compare without a null check.
        return value == null ? "" : value;
    }
}
