/*
 * Assembles a plain-text diagnostic report and a JSON upload payload from a caller-filled Input
 * snapshot of the current session: page, selected vehicle and ECU, connection and VCI state,
 * license, fault codes, AI session history and the TX/RX log. buildReport appends its sections in
 * a fixed order, handing most section bodies to AiDiagnosticContext, ProviderVciTransport,
 * AiCodingProcedureContext, TxRxLog and AiFeedbackStore, then caps the result by UTF-8 byte size.
 * buildJson calls buildReport and wraps its text with structured fields taken from the same Input.
 * buildPreview cuts an already built report down to a short sanitized excerpt. All methods are
 * static and keep no state between calls.
 */
package com.milezo.sdxandroid.ai;

import android.content.Context;

import com.milezo.sdxandroid.BuildConfig;
import com.milezo.sdxandroid.ixteto.VciConnectionMode;
import com.milezo.sdxandroid.data.MercedesCodingCatalog;
import com.milezo.sdxandroid.data.MercedesExportRepository;
import com.milezo.sdxandroid.data.SdxAssetRepository;
import com.milezo.sdxandroid.licensing.HwidUtil;
import com.milezo.sdxandroid.licensing.LicenseManager;
import com.milezo.sdxandroid.transport.ProviderVciTransport;
import com.milezo.sdxandroid.transport.TxRxLog;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds developer diagnostic reports as text and as a JSON payload.
 */
public final class DeveloperReportBuilder {

    /**
     * Byte budget for the whole text report, counted in UTF-8 bytes rather than characters, so
     * non-ASCII text reaches the cap sooner.
     */
    public static final int MAX_TOTAL_BYTES = 20 * 1024;
    /**
     * Byte budget for the sanitized preview produced by buildPreview.
     */
    public static final int PREVIEW_BYTES = 1200;
    /**
     * Line and byte limits passed to TxRxLog.dumpRecent by both the text report and the JSON
     * tx_rx_tail, so the JSON carries this log tail twice: once on its own and once inside
     * report_payload.
     */
    public static final int MAX_TXRX_LINES = 120;
    public static final int MAX_TXRX_BYTES = 8 * 1024;
    /**
     * Limit on AI-REPORT lines taken from the TX/RX log.
     */
    public static final int MAX_AI_REPORT_LINES = 16;
    /**
     * Count used for both the ring-buffer AI summaries and the stored feedback sessions; the JSON
     * ai_summary asks for only 3.
     */
    public static final int MAX_FEEDBACK_SESSIONS = 8;

    /**
     * Mutable holder the caller fills before building. Object fields may be null and are checked
     * before use, except context, which is passed straight to ProviderVciTransport; string fields
     * default to empty and are trimmed through safe() when printed.
     */
    public static final class Input {
        public Context context;
        public SdxAssetRepository.Brand selectedBrand;
        public SdxAssetRepository.Model selectedModel;
        public SdxAssetRepository.Ecu selectedEcu;
        public SdxAssetRepository.EcuDef selectedDef;
        public MercedesExportRepository mercedesExport;
        public MercedesCodingCatalog mercedesCatalog;
        public TxRxLog txrx;
        public AiFeedbackStore aiFeedback;
        public boolean ecuConnected;
        public String selectedVci = "";
        public VciConnectionMode vciMode = VciConnectionMode.BLE;
        public String adapterProfile = "";
        public String adapterSummary = "";
        public String currentPage = "";
        public String aiFocusSection = "";
        public SdxAssetRepository.DefItem selectedFaultGuideItem;
        public SdxAssetRepository.DefItem aiFocusItem;
        public LicenseManager licenseManager;
        public boolean singleBrandApp;
        public String singleBrandLockId = "";
        public String appFlavorLabel = "";
        public String lastConnectionError = "";
        public AiAssistantSettings aiSettings;
        public String vehicleVin = "";
    }

    private DeveloperReportBuilder() {
    }

    /**
     * Returns an empty string for null input instead of throwing. Later sections are skipped when
     * their source object is null or when the page key does not match.
     */
    public static String buildReport(Input in) {
        if (in == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // A new formatter on each call, because SimpleDateFormat is not thread-safe; the pattern
        // prints local time followed by a numeric zone offset such as +0100.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        sb.append("=== Acme Tool Developer Report ===\n");
        sb.append("Generated: ").append(fmt.format(new Date())).append('\n');
        sb.append("App version: ").append(safe(BuildConfig.VERSION_NAME)).append('\n');
        sb.append("Build flavor: ").append(safe(in.appFlavorLabel)).append('\n');
        sb.append("Prompt version: ").append(AiAssistantPrompts.PROMPT_VERSION).append('\n');
        sb.append("Report type: developer_diagnostic_upload\n\n");

        sb.append("--- Session / page context ---\n");
        sb.append("Page key: ").append(safe(in.currentPage)).append('\n');
        sb.append("Page title: ").append(AiAssistantPrompts.userScreenLabelFor(in.currentPage)).append('\n');
        // Prints "-" when nothing is selected, and adds the bracketed id only when the id is
        // non-blank after trimming; the Model and ECU lines follow the same rule.
        sb.append("Brand: ").append(in.selectedBrand != null ? safe(in.selectedBrand.name) : "-");
        if (in.selectedBrand != null && !safe(in.selectedBrand.id).isEmpty()) {
            sb.append(" [id=").append(in.selectedBrand.id).append(']');
        }
        sb.append('\n');
        sb.append("Model: ").append(in.selectedModel != null ? safe(in.selectedModel.name) : "-");
        if (in.selectedModel != null && !safe(in.selectedModel.id).isEmpty()) {
            sb.append(" [id=").append(in.selectedModel.id).append(']');
        }
        sb.append('\n');
        sb.append("ECU: ").append(in.selectedEcu != null ? safe(in.selectedEcu.name) : "-");
        if (in.selectedEcu != null && !safe(in.selectedEcu.id).isEmpty()) {
            sb.append(" [id=").append(in.selectedEcu.id).append(']');
        }
        sb.append('\n');
        if (in.singleBrandApp) {
            sb.append("App scope: single-brand (").append(safe(in.singleBrandLockId)).append(")\n");
        } else {
            sb.append("App scope: multibrand\n");
        }

        sb.append("\n--- Connection / VCI ---\n");
        AiDiagnosticContext.appendConnectionState(
                sb,
                in.ecuConnected,
                in.lastConnectionError,
                in.adapterSummary);
        // The tier falls back to "None" without a license manager, matching the License tier line
        // further down.
        String vciDiag = ProviderVciTransport.buildReportJson(
                in.context,
                in.selectedVci,
                in.vciMode,
                in.licenseManager != null ? in.licenseManager.getTierDisplay() : "None",
                BuildConfig.VERSION_NAME,
                in.lastConnectionError);
        List<String> vciDetection = ProviderVciTransport.detectSummary(
                in.context,
                in.selectedVci,
                in.vciMode);
        AiDiagnosticContext.appendVciState(
                sb,
                in.selectedVci,
                in.adapterProfile,
                vciDiag,
                vciDetection);
        sb.append("License status: ")
                .append(in.licenseManager != null && in.licenseManager.isActive() ? "Active" : "Inactive")
                .append('\n');
        sb.append("License tier: ")
                .append(in.licenseManager != null ? in.licenseManager.getTierDisplay() : "None")
                .append('\n');

        // Both fault sections depend on a loaded ECU definition; without one the report has no
        // fault snapshot at all.
        if (in.selectedDef != null) {
            sb.append("\n--- Fault codes snapshot ---\n");
            AiDiagnosticContext.appendFaultCodesContext(
                    sb,
                    in.selectedEcu,
                    in.selectedDef,
                    in.aiFocusItem,
                    in.aiFocusSection,
                    in.currentPage);
            AiDiagnosticContext.appendFaultGuideContext(
                    sb,
                    in.mercedesExport,
                    in.selectedFaultGuideItem,
                    in.aiFocusItem,
                    in.aiFocusSection,
                    in.currentPage);
        }

        sb.append("\n--- Recent AI session summaries (ring buffer, newest last) ---\n");
        AiDiagnosticContext.appendRecentAiSessions(sb, MAX_FEEDBACK_SESSIONS);
        // When the store is missing or collection is off, a marker line is written instead, so
        // readers can tell an empty history from a disabled one.
        if (in.aiFeedback != null && in.aiFeedback.isCollectionEnabled()) {
            sb.append("\n--- Stored AI feedback sessions (on-device, last ")
                    .append(MAX_FEEDBACK_SESSIONS)
                    .append(") ---\n");
            sb.append(in.aiFeedback.buildRecentSessionsSummary(MAX_FEEDBACK_SESSIONS)).append('\n');
        } else {
            sb.append("\n--- Stored AI feedback sessions: collection disabled ---\n");
        }

        // The AI-REPORT extract comes before the general log tail, and the tail is fenced by "---"
        // lines so its end stays visible if the total cap cuts into it.
        if (in.txrx != null) {
            sb.append("\n--- Recent AI-REPORT lines from TX/RX ---\n");
            sb.append(in.txrx.dumpAiReportLines(MAX_AI_REPORT_LINES)).append('\n');
            sb.append("\n--- Recent TX/RX log (newest last) ---\n");
            sb.append("---\n");
            sb.append(in.txrx.dumpRecent(MAX_TXRX_LINES, MAX_TXRX_BYTES));
            sb.append("\n---\n");
        }

        final String page = in.currentPage;
        // Coding context appears only on CODING and PROCEDURE pages, while the export metadata
        // block below covers five page keys, so those two pages get both sections.
        if (in.selectedDef != null
                && ("CODING".equals(page) || "PROCEDURE".equals(page))) {
            sb.append("\n--- Coding / procedure context ---\n");
            AiCodingProcedureContext.appendCodingProcedureSource(
                    sb,
                    in.mercedesCatalog,
                    in.licenseManager,
                    in.selectedBrand != null ? in.selectedBrand.id : "",
                    in.selectedModel,
                    in.selectedEcu,
                    in.selectedDef,
                    page,
                    in.aiFocusItem,
                    in.aiFocusSection);
        }
        if (in.selectedDef != null
                && ("FAULTS".equals(page) || "FAULT_GUIDE".equals(page) || "PROCEDURE".equals(page)
                || "CYCLES".equals(page) || "CODING".equals(page))) {
            sb.append("\n--- Mercedes export metadata (if applicable) ---\n");
            // The focus item takes precedence; the fault-guide selection is used only when no item
            // is focused.
            AiCodingProcedureContext.appendMercedesExportSource(
                    sb,
                    in.mercedesExport,
                    in.mercedesCatalog,
                    in.licenseManager,
                    in.selectedBrand != null ? in.selectedBrand.id : "",
                    in.selectedModel,
                    in.selectedEcu,
                    page,
                    in.aiFocusItem != null ? in.aiFocusItem : in.selectedFaultGuideItem);
        }

        if (in.aiFocusItem != null) {
            sb.append("\nFocused item: ").append(safe(in.aiFocusItem.name)).append('\n');
            if (!safe(in.aiFocusItem.status).isEmpty()) {
                sb.append("Focused status: ").append(in.aiFocusItem.status).append('\n');
            }
        }

        // The cap applies after every section is appended, so truncation always removes the latest
        // sections (focused item, coding context) first.
        return capTotal(sb.toString(), MAX_TOTAL_BYTES);
    }

    /**
     * JSON payload of the developer report, including the full text report.
     */
    public static JSONObject buildJson(Input in) throws Exception {
        // Unlike buildReport, null input throws here, because a payload with no fields would be
        // meaningless.
        if (in == null) {
            throw new IllegalArgumentException("Missing report input");
        }
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        // The text report is built first and its Generated time is taken separately from
        // created_at, so the two stamps can differ by a second.
        String reportPayload = buildReport(in);
        JSONObject root = new JSONObject();
        root.put("license_id", resolveLicenseId(in));
        root.put("hwid", in.licenseManager != null ? in.licenseManager.getHwid() : "");
        root.put("brand", in.selectedBrand != null ? safe(in.selectedBrand.id) : "");
        root.put("model", in.selectedModel != null ? safe(in.selectedModel.id) : "");
        root.put("vin", safe(in.vehicleVin));
        root.put("ecu", in.selectedEcu != null ? safe(in.selectedEcu.id) : "");
        root.put("dtcs", buildDtcArray(in));
        root.put("parameters_snapshot", buildParametersSnapshot(in));
        root.put("ai_summary", buildAiSummary(in));
        root.put("created_at", fmt.format(new Date()));
        root.put("tx_rx_tail", buildTxRxTail(in));
        // This key carries the selected VCI string, not in.vciMode.
        root.put("vci_mode", safe(in.selectedVci));
        root.put("page_context", safe(in.currentPage));
        root.put("app_flavor", safe(in.appFlavorLabel));
        root.put("app_version", safe(BuildConfig.VERSION_NAME));
        root.put("report_payload", reportPayload);
        return root;
    }

    /**
     * Active licenses yield "<tier>:<short hwid>"; a missing or inactive manager yields the
     * literal "inactive".
     */
    private static String resolveLicenseId(Input in) {
        if (in.licenseManager != null && in.licenseManager.isActive()) {
            String hwid = in.licenseManager.getHwid();
            return in.licenseManager.getTierDisplay() + ":" + HwidUtil.shortHwid(hwid);
        }
        return "inactive";
    }

    /**
     * Exports at most the first 40 fault codes in list order. A null list entry still adds an
     * object, with all three fields empty.
     */
    private static JSONArray buildDtcArray(Input in) throws Exception {
        JSONArray arr = new JSONArray();
        if (in.selectedDef == null) {
            return arr;
        }
        int limit = Math.min(in.selectedDef.faultcodes.size(), 40);
        for (int i = 0; i < limit; i++) {
            SdxAssetRepository.DefItem item = in.selectedDef.faultcodes.get(i);
            JSONObject dtc = new JSONObject();
            dtc.put("code", extractDtcCode(item != null ? item.name : ""));
            dtc.put("description", item != null ? safe(item.detail) : "");
            dtc.put("status", item != null ? safe(item.status) : "");
            arr.put(dtc);
        }
        return arr;
    }

    /**
     * Connection fields are always present; the two counts appear only when a definition is
     * loaded, so consumers must treat them as optional.
     */
    private static JSONObject buildParametersSnapshot(Input in) throws Exception {
        JSONObject snap = new JSONObject();
        snap.put("ecu_connected", in.ecuConnected);
        snap.put("adapter_profile", safe(in.adapterProfile));
        snap.put("adapter_summary", safe(in.adapterSummary));
        if (in.selectedDef != null) {
            snap.put("parameter_count", in.selectedDef.parameters.size());
            snap.put("fault_count", in.selectedDef.faultcodes.size());
        }
        return snap;
    }

    /**
     * Empty when the feedback store is absent or collection is off, in line with the text report's
     * gating.
     */
    private static String buildAiSummary(Input in) {
        if (in.aiFeedback == null || !in.aiFeedback.isCollectionEnabled()) {
            return "";
        }
        return in.aiFeedback.buildRecentSessionsSummary(3);
    }

    private static String buildTxRxTail(Input in) {
        if (in.txrx == null) {
            return "";
        }
        return in.txrx.dumpRecent(MAX_TXRX_LINES, MAX_TXRX_BYTES);
    }

    /**
     * Takes the code before the first dash, or failing that before the first space. For "P0300 -
     * Misfire" the dash is at 6, the cut is "P0300 ", and trimming gives "P0300". A dash at index
     * 0 is ignored and the space rule applies; a name with neither returns the whole trimmed
     * string.
     */
    private static String extractDtcCode(String name) {
        if (name == null) {
            return "";
        }
        String trimmed = name.trim();
        int dash = trimmed.indexOf('-');
        int space = trimmed.indexOf(' ');
        int cut = dash > 0 ? dash : (space > 0 ? space : trimmed.length());
        return trimmed.substring(0, cut).trim();
    }

    /**
     * Sanitizes first and then caps to PREVIEW_BYTES, so the sanitizer sees the whole report; null
     * or empty input returns a placeholder rather than "".
     */
    public static String buildPreview(String fullReport) {
        if (fullReport == null || fullReport.isEmpty()) {
            return "(empty report)";
        }
        String sanitized = AiUserSanitizer.sanitizeLogLine(fullReport);
        return capTotal(sanitized, PREVIEW_BYTES);
    }

    /**
     * Looks up a string resource by name at runtime; a missing resource (id 0) or any lookup
     * exception leaves the device part empty. For a single-brand build locked to "lockA" on device
     * "Tablet", the result is "lockA/tablet"; multibrand builds without the resource return just
     * "multibrand".
     */
    public static String resolveFlavorLabel(Context context, boolean singleBrandApp, String brandLockId) {
        String device = "";
        try {
            int id = context.getResources().getIdentifier("sdx_device_target", "string", context.getPackageName());
            if (id != 0) {
                device = context.getString(id).trim();
            }
        } catch (Exception ignored) {
        }
        String brand = singleBrandApp && brandLockId != null && !brandLockId.isEmpty()
                ? brandLockId
                : "multibrand";
        if (device.isEmpty()) {
            return brand;
        }
        return brand + "/" + device.toLowerCase(Locale.US);
    }

    /**
     * Null becomes "". Text already within the limit is returned unchanged.
     */
    private static String capTotal(String text, int maxBytes) {
        if (text == null) {
            return "";
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        if (bytes.length <= maxBytes) {
            return text;
        }
        // Step back so the cut does not split a UTF-8 multi-byte sequence.
        int cut = maxBytes - 24;
        // Continuation bytes have the bit pattern 10xxxxxx. Cutting before one would leave a
        // partial character that decodes to a replacement character. With maxBytes 20480 the scan
        // starts at byte 20456.
        while (cut > 0 && (bytes[cut] & 0xC0) == 0x80) {
            cut--;
        }
        // The 24 reserved bytes cover the 22-byte marker, so the returned text stays within
        // maxBytes for both callers' limits.
        return new String(bytes, 0, cut, StandardCharsets.UTF_8) + "\n...(report truncated)";
    }

    /**
     * Null becomes "" and surrounding whitespace is removed, which is why emptiness checks
     * elsewhere treat blank ids as absent.
     */
    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }
}
