/*
 * Checks the AI action rules without Android. It covers how a risk label is parsed and whether it
 * waits for the user's Allow, and how an answer's AI evaluation block splits into fields. It also
 * covers how the sanitizer rewrites user text, and how AiActionExecutor handles proposals parsed
 * from a JSON response. The executor runs against a Host built as a dynamic proxy that records
 * every call it is not told to answer.
 */
package com.milezo.sdxandroid.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class AiActionRulesTest {

    @Test
    public void riskRulesDecideWhatWaitsForAllow() throws Exception {
        assertFalse(AiActionRisk.READ_ONLY.requiresUserAllow());
        assertTrue(AiActionRisk.WORKSHOP.requiresUserAllow());
        assertTrue(AiActionRisk.VEHICLE_WRITE.requiresUserAllow());
        // fromString trims and ignores case, and anything unrecognised, null included, falls to
        // WORKSHOP, which still needs Allow, so an unknown label is never treated as read-only.
        assertEquals(AiActionRisk.VEHICLE_WRITE, AiActionRisk.fromString(" vehicle_write "));
        assertEquals(AiActionRisk.WORKSHOP, AiActionRisk.fromString("harmless"));
        assertEquals(AiActionRisk.WORKSHOP, AiActionRisk.fromString(null));
        // A stated READ_ONLY cannot lower a vehicle write; no stated risk takes the catalog's.
        assertEquals(AiActionRisk.VEHICLE_WRITE, AiActionProposal.fromJson(
                new JSONObject("{\"action\":\"ERASE_FAULTS\",\"risk\":\"READ_ONLY\"}")).risk);
        assertEquals(AiActionRisk.READ_ONLY, AiActionProposal.fromJson(
                new JSONObject("{\"action\":\"READ_FAULT_CODES\"}")).risk);
    }

    @Test
    public void evaluationBlockInThePromptsOwnFormGivesCleanFields() {
        String answer = "## Findings\nP0300 stored.\n\n## AI evaluation\n"
                + "**Situation:** ECU connected, P0300 stored\n**Reason:** Clear after the repair\n"
                + "**Warning:** Battery support\n**If you tap Allow:** The app erases faults\n\n"
                + "## Safety warnings\nIgnition on.\n";
        AiPreExecutionComment comment = AiPreExecutionComment.fromAnswerBlock(answer);
        assertEquals("ECU connected, P0300 stored", comment.situation);
        assertEquals("Clear after the repair", comment.reason);
        assertEquals("Battery support", comment.warning);
        assertEquals("The app erases faults", comment.onAllow);
        // The label may close its bold before the colon, and each field ends at its line break, so
        // the blank line and Safety warnings section that follow are not taken in.
        assertEquals("x", AiPreExecutionComment.fromAnswerBlock("## AI evaluation\n**Reason**: x").reason);
        // Fields count only under the AI evaluation heading: the same label under Findings yields
        // null, not a comment with empty fields.
        assertNull(AiPreExecutionComment.fromAnswerBlock("## Findings\n**Situation:** y"));
    }

    @Test
    public void sanitizerRewordsAPhraseOnceAndDropsASecondOpinionLine() {
        assertEquals("BLE Device pairing failed — verify Bluetooth settings",
                AiUserSanitizer.sanitizeResponse("BLE pairing failed", false));
        // The dropped line goes together with its line break, so the lines around it join with a
        // single newline.
        assertEquals("P0300 stored.\nCheck the plugs.", AiUserSanitizer.sanitizeResponse(
                "P0300 stored.\nSecond opinion: replace the coil\nCheck the plugs.", false));
    }

    @Test
    public void readOnlyRunsAtOnceAndAWriteWaitsForAllow() throws Exception {
        List<String> calls = new ArrayList<>();
        // Behind the gate: action control on and licence active are the host's answers here.
        AiActionExecutor.Host host = (AiActionExecutor.Host) Proxy.newProxyInstance(
                AiActionExecutor.Host.class.getClassLoader(), new Class<?>[]{AiActionExecutor.Host.class},
                (proxy, method, args) -> {
                    // Only the gate questions and source validation are answered as allowed; every
                    // other Host method is recorded as an action the executor performed.
                    switch (method.getName()) {
                        case "isActionControlEnabled":
                        case "isLicenseActive":
                        case "isEcuConnected":
                            return true;
                        case "validateAgainstSource":
                            return AiSourceActionValidator.Result.ok();
                        default:
                            calls.add(method.getName());
                            // Boolean methods must get a primitive false here, since a null
                            // returned for a boolean result would fail to unbox.
                            return method.getReturnType() == boolean.class ? false : null;
                    }
                });
        List<AiActionProposal> proposals = AiActionCatalog.parseFromResponse(new JSONObject(
                "{\"proposed_actions\":[{\"action\":\"READ_FAULT_CODES\"},{\"action\":\"ERASE_FAULTS\"}]}"), "");
        AiActionExecutor executor = new AiActionExecutor(host);
        // processProposals runs the READ_ONLY read at once and holds the VEHICLE_WRITE erase, so
        // only readFaultCodes is recorded at this point.
        executor.processProposals(proposals);
        assertTrue(calls.contains("readFaultCodes"));
        assertFalse(calls.contains("eraseFaults"));
        // The AUTO trigger is refused for the write and reports false; USER_ALLOWED runs it and
        // reaches eraseFaults.
        assertFalse(executor.execute(proposals.get(1), AiActionExecutor.Trigger.AUTO));
        assertTrue(executor.execute(proposals.get(1), AiActionExecutor.Trigger.USER_ALLOWED));
        assertTrue(calls.contains("eraseFaults"));
    }
}
