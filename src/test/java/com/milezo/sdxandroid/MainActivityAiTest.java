package com.milezo.sdxandroid;

import com.milezo.sdxandroid.ai.AiActionProposal;
import com.milezo.sdxandroid.ai.AiAssistantSettings;
import com.milezo.sdxandroid.ai.backend.KdxAiConfig;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityAiTest {

    @Test
    public void probe() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        File model = new File(activity.getFilesDir(), "offline-ai/master.gguf");
        model.getParentFile().mkdirs();
        Files.copy(Paths.get("stubs/offline-ai/master.gguf"), model.toPath(), StandardCopyOption.REPLACE_EXISTING);
        activity.aiConfig = KdxAiConfig.fromJson(new JSONObject().put("ai_backend_proxy", false).put("ai_hybrid_enabled", true));
        AiAssistantSettings settings = new AiAssistantSettings(activity);
        settings.setEnabled(true);
        settings.setActionControlEnabled(true);
        activity.navigatePage("FAULT_GUIDE");
        activity.answerAi("Erase fault P0300 after the repair");
        activity.showAiAnswer();
        activity.buildAiPanel();
        System.out.println("PANEL>>" + activity.screenText());
        for (String j : new String[]{"{\"action\":\"RUN_ACTUATOR\",\"target\":\"Electric fuel pump relay\"}",
                "{\"action\":\"RUN_ACTUATOR\",\"target\":\"Turbo wastegate\"}", "{\"action\":\"ERASE_FAULTS\"}"}) {
            com.milezo.sdxandroid.ai.AiSourceActionValidator.Result r = activity.validateAgainstSource(AiActionProposal.fromJson(new JSONObject(j)));
            System.out.println("VAL " + j + " -> " + r.allowed + " " + r.userMessage + " | " + r.logDetail);
        }
    }
}
