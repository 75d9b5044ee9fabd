/*
 * Answers license questions for connecting, manufacturer functions, VCI use, catalog browsing and
 * the AI assistant by delegating to LicenseManager, and builds refusal messages. Connect and VCI
 * checks first require a non-null, active manager. Catalog visibility works the other way round:
 * everything is shown unless an active MODEL-tier license excludes the model, and source catalog
 * brands always pass. blockedReason tests its rules in a fixed order, so the first failing rule
 * names the cause.
 */
package com.milezo.sdxandroid.policy;

import com.milezo.sdxandroid.data.SdxAssetRepository;
import com.milezo.sdxandroid.licensing.LicenseManager;
import com.milezo.sdxandroid.licensing.LicenseTier;

/** Enforces tiered access; absent or inactive licenses cannot connect or use VCI. */
public final class LicenseGatePolicy {
    private LicenseGatePolicy() {}

    public static boolean allowsConnect(LicenseManager manager, String brandId, SdxAssetRepository.Model model) {
        // A null or inactive manager returns false before allowsModel is consulted.
        if (manager == null || !manager.isActive()) return false;
        return manager.allowsModel(brandId, model);
    }

    public static boolean allowsConnect(LicenseManager manager, String brandId, String modelId) {
        if (manager == null || !manager.isActive()) return false;
        // Same gate as the Model overload, but the model is identified by id string.
        return manager.allowsModel(brandId, modelId);
    }

    public static boolean allowsManufacturerFunction(LicenseManager manager, String brandId, SdxAssetRepository.Model model) {
        return allowsConnect(manager, brandId, model);
    }

    public static boolean allowsVci(LicenseManager manager, String providerId, String serial) {
        // Short-circuit order means allowsVci is never called on a missing or inactive manager.
        return manager != null && manager.isActive() && manager.allowsVci(providerId, serial);
    }

    public static boolean allowsVciProvider(LicenseManager manager, String providerId) {
        return manager != null && manager.isActive() && manager.allowsVciProvider(providerId);
    }

    public static boolean allowsCatalogModel(LicenseManager manager, String brandId, SdxAssetRepository.Model model) {
        // Checked in order: a source catalog brand passes even with no license; a missing or
        // inactive manager passes; BRAND, PRO and any other non-MODEL tier pass; only the MODEL
        // tier filters by model.
        if (SdxAssetRepository.isSourceCatalogBrand(brandId)) return true;
        if (manager == null || !manager.isActive()) return true;
        if (manager.getTier() != LicenseTier.MODEL) return true;
        return manager.allowsModel(brandId, model);
    }

    /** Always true: source catalog entries remain viewable without a license. */
    public static boolean allowsReadOnlyCatalog(LicenseManager manager) {
        return true;
    }

    /** AI Assistant requires an active license. */
    public static boolean allowsAiAssistant(LicenseManager manager) {
        return manager != null && manager.isActive();
    }

    public static String blockedReason(LicenseManager manager, String brandId, SdxAssetRepository.Model model) {
        // A null model becomes modelId "" with no Model object, which sends the check down the
        // string path.
        String modelId = model != null ? model.id : "";
        return blockedReason(manager, brandId, modelId, model);
    }

    public static String blockedReason(LicenseManager manager, String brandId, String modelId) {
        return blockedReason(manager, brandId, modelId, null);
    }

    /**
     * Rules run in order: missing manager, inactive license, PRO tier inside a single-brand app,
     * brand-lock mismatch, BRAND tier lacking the brand, and MODEL tier lacking the model.
     * Example: an active MODEL-tier license, brand "mercedes", and a model that is not allowed but
     * has a config yields the Mercedes config message.
     */
    private static String blockedReason(LicenseManager manager, String brandId, String modelId, SdxAssetRepository.Model model) {
        if (manager == null) return "License manager unavailable";
        if (!manager.isActive()) {
            return "License inactive: " + manager.getStatusMessage()
                    + ". Export HWID in Config and import License.file.";
        }
        if (manager.isSingleBrandApp() && manager.getTier() == LicenseTier.PRO) {
            return "PRO (FullMulti) license is valid only in the multibrand app";
        }
        if (manager.isSingleBrandApp()) {
            String locked = manager.lockedBrandId();
            // A null or empty lock means no brand restriction; the comparison ignores case.
            if (locked != null && !locked.isEmpty() && !brandId.equalsIgnoreCase(locked)) {
                return "This app is locked to brand '" + locked + "'";
            }
        }
        if (manager.getTier() == LicenseTier.BRAND && !manager.allowsBrand(brandId)) {
            return "License tier BRAND does not include brand '" + brandId + "'";
        }
        if (manager.getTier() == LicenseTier.MODEL
                && !(model != null ? manager.allowsModel(brandId, model) : manager.allowsModel(brandId, modelId))) {
            if ("mercedes".equalsIgnoreCase(brandId) && model != null) {
                // Called before model.config is read, so the message can name the Mercedes config
                // when one is set; otherwise the generic brand/model text follows.
                SdxAssetRepository.populateMercedesModelMetadata(model);
                if (model.config != null && !model.config.isEmpty()) {
                    return "License tier Models does not include Mercedes config '" + model.config + "'";
                }
            }
            return "License tier Models does not include " + brandId + " / " + modelId;
        }
        // Returned when none of the listed rules explains the refusal.
        return "License does not cover the selected brand/model";
    }

    public static String blockedVciReason(LicenseManager manager, String providerId, String serial) {
        // Only the null-manager case is answered here; every other VCI reason comes from
        // LicenseManager.
        if (manager == null) return "License manager unavailable";
        return manager.blockedVciReason(providerId, serial);
    }

    public static String blockedVciProviderReason(LicenseManager manager, String providerId) {
        if (manager == null) return "License manager unavailable";
        return manager.blockedVciProviderReason(providerId);
    }
}
