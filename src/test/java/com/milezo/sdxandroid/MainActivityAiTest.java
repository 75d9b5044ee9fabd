/*
 * Robolectric tests exercise the AI assistant inside MainActivity with no licence active. The AI
 * card shows the gate's reason. A question gets an unavailable message yet is kept as feedback and
 * appears in the developer report. Adapter and fault state reach both the AI context and the
 * report. The last test installs an on-device model file and a config with the backend proxy off
 * and hybrid on, then checks the answer, the proposed write action, the refused Allow and the
 * validation of actuator targets against the selected definition.
 */
package com.milezo.sdxandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.milezo.sdxandroid.ai.AiActionProposal;
import com.milezo.sdxandroid.ai.AiAssistantSettings;
import com.milezo.sdxandroid.ai.AiDiagnosticContext;
import com.milezo.sdxandroid.ai.AiFeedbackStore;
import com.milezo.sdxandroid.ai.backend.KdxAiConfig;
import com.milezo.sdxandroid.ai.backend.KdxReportHistory;
import com.milezo.sdxandroid.ixteto.VciConnectionMode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The AI assistant as the launcher joins it; past the card's licence gate the panel is built directly. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityAiTest {

    @Test
    public void aiCardShowsTheLicenceGatesReason() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The card's title line is followed by a line starting with LicenseManager's inactive
        // reason.
        assertTrue(activity.screenText(), activity.screenText().contains("AI assistant\nLicense inactive: "));
    }

    @Test
    public void questionOnTheSelectedVehicleIsRecordedAndReported() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AiAssistantSettings settings = new AiAssistantSettings(activity);
        // Both switches are turned on, so the question below is both answered and kept for
        // feedback.
        settings.setEnabled(true);
        settings.setFeedbackCollectionEnabled(true);
        // On the fault guide page, the context carries the selected ECU and its first fault code.
        activity.navigatePage("FAULT_GUIDE");
        String context = activity.buildAiContext();
        assertTrue(context, context.contains("ECU: " + activity.getSelectedEcu().name));
        assertTrue(context, context.contains("DTC/title: " + activity.getSelectedDef().faultcodes.get(0).name));

        activity.answerAi("Why is the engine ECU storing faults?");
        // The panel is rebuilt after answerAi, so the answer appears in screenText.
        activity.buildAiPanel();
        assertTrue(activity.screenText().contains("AI is temporarily unavailable. Check network connection and try again."
                + "\nReason: Service AI requires an active license"));
        // The failed answer still counts as one stored feedback item.
        assertEquals(1, new AiFeedbackStore(activity).getStoredCount());

        JSONObject report = activity.buildDeveloperReport();
        String text = report.getString("report_payload");
        assertTrue(text, text.contains("Page key: FAULT_GUIDE\n"));
        assertTrue(text, text.contains("Model: " + activity.getSelectedModel().name));
        assertTrue(text, text.contains("License status: Inactive\n"));
        // outcome=error records the failed question with its text in the report payload.
        assertTrue(text, text.contains("outcome=error Q=Why is the engine ECU storing faults?"));
        // buildDeveloperReport alone leaves KdxReportHistory empty.
        assertTrue(new KdxReportHistory(activity).listReportIds().isEmpty());
    }

    /** Connect refused over Wi-Fi, then a fault of the selected ECU explained: both reach the AI. */
    @Test
    public void reportAndContextCarryTheAdapterStateAndTheExplainedFault() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.selectAdapter("VCI ELM", VciConnectionMode.WIFI);
        // The unlicensed Connect over Wi-Fi supplies the adapter summary and the last error that
        // are checked in the report below.
        activity.connectVci();
        String fault = activity.getSelectedDef().faultcodes.get(1).name;
        // Only the first word of the second fault's name is passed, so a name "P0133 something" is
        // explained as "P0133".
        activity.explainFault(fault.split(" ")[0]);

        String focused = "Focused fault/DTC:\n  - DTC/title: " + fault;
        String guide = "Fault guide enrichment:\n  Code/title: " + fault;
        String context = activity.buildAiContext();
        // The same fault must appear both as focused and in the guide enrichment, in the context
        // and in the report alike.
        assertTrue(context, context.contains(focused) && context.contains(guide));
        String text = activity.buildDeveloperReport().getString("report_payload");
        assertTrue(text, text.contains(focused) && text.contains(guide));
        // The report payload embeds the adapter mode as a JSON fragment.
        assertTrue(text, text.contains("\"mode\":\"WiFi\""));
        assertTrue(text, text.contains("Adapter connection summary: Connect refused: License inactive"));
        assertTrue(text, text.contains("Last connection error: Connect refused: License inactive"));

        // Outside the fault sections the item is not printed as focused, so its row stays listed.
        StringBuilder other = new StringBuilder();
        // A fresh builder checks the row text on its own, without the activity's surrounding
        // sections.
        AiDiagnosticContext.appendFaultCodesContext(other, activity.getSelectedEcu(), activity.getSelectedDef(),
                activity.getSelectedDef().faultcodes.get(1), "", "FAULT_GUIDE");
        assertTrue(other.toString(), other.toString().contains("  - DTC/title: " + fault));
    }

    @Test
    public void onDeviceAnswerComesFromThePromptAndItsWriteWaitsForAllow() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        File model = new File(activity.getFilesDir(), "offline-ai/master.gguf");
        model.getParentFile().mkdirs();
        // The model file is copied to offline-ai/master.gguf under the app's files directory
        // before the config is set.
        Files.copy(Paths.get("stubs/offline-ai/master.gguf"), model.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // With the backend proxy off and hybrid on, the answer is produced on the device rather
        // than by the service.
        activity.aiConfig = KdxAiConfig.fromJson(new JSONObject()
                .put("ai_backend_proxy", false).put("ai_hybrid_enabled", true));
        AiAssistantSettings settings = new AiAssistantSettings(activity);
        settings.setEnabled(true);
        // Action control is enabled, so the answer may carry a proposed action with an Allow
        // button.
        settings.setActionControlEnabled(true);
        activity.navigatePage("FAULT_GUIDE");
        String code = activity.getSelectedDef().faultcodes.get(0).name.split(" ")[0];

        activity.answerAi("Erase fault " + code + " after the repair");
        activity.showAiAnswer();
        activity.buildAiPanel();
        String screen = activity.screenText();
        // Both the findings and the proposal name the code taken from the first fault.
        assertTrue(screen, screen.contains("## Findings\n- DTC/title: " + code));
        assertTrue(screen, screen.contains("Proposed: Erase stored fault codes (VEHICLE_WRITE)\nWhat I checked\nDTC/title: " + code));
        // findButton returns null when no Allow button exists, so a missing button fails here with
        // NullPointerException.
        findButton(activity.getContentLayout(), "Allow").performClick();
        // The licence stays in force after Allow.
        assertEquals("AI action control requires an active license", ShadowToast.getTextOfLatestToast());

        // An actuator listed in the selected definition is allowed, while a target that is not
        // listed is refused.
        assertTrue(activity.validateAgainstSource(AiActionProposal.fromJson(new JSONObject()
                .put("action", "RUN_ACTUATOR").put("target", activity.getSelectedDef().actuators.get(0).name))).allowed);
        assertFalse(activity.validateAgainstSource(AiActionProposal.fromJson(new JSONObject()
                .put("action", "RUN_ACTUATOR").put("target", "Turbo wastegate"))).allowed);
    }

    /**
     * A depth-first search over the view tree matches the button text exactly and returns the
     * first match, or null.
     */
    private static Button findButton(View view, String label) {
        if (view instanceof Button && label.contentEquals(((Button) view).getText())) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = findButton(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }
}
