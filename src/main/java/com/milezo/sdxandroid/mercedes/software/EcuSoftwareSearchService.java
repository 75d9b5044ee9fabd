/*
 * Turns either a user query or an ECU with its definition into a portal search string and runs it
 * through the injected portal client. The results can optionally be passed to the flash-set
 * grouper. Part numbers are taken from free text as the longest token matching the part-number
 * pattern.
 */
package com.milezo.sdxandroid.mercedes.software;

import com.milezo.sdxandroid.data.SdxAssetRepository;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Builds portal search queries from ECU and definition context. */
public final class EcuSoftwareSearchService {
    /**
     * Two runs of at least three uppercase letters or digits, optionally joined by a dot,
     * underscore or hyphen, followed by any number of separator-plus-two-or-more-character groups.
     */
    private static final Pattern PART_NUMBER = Pattern.compile(
            "\\b([A-Z0-9]{3,}[._-]?[A-Z0-9]{3,}(?:[._-][A-Z0-9]{2,})*)\\b");

    private final XentrySoftwarePortalClient portal;

    public EcuSoftwareSearchService(XentrySoftwarePortalClient portal) {
        this.portal = portal;
    }

    public ArrayList<EcuSoftwareMatch> searchByQuery(String query) throws IOException {
        return portal.search(query);
    }

    public ArrayList<EcuSoftwareFlashSet> searchFlashSetsByQuery(String query) throws IOException {
        return EcuSoftwareFlashSetGrouper.groupMatches(portal.search(query));
    }

    public ArrayList<EcuSoftwareMatch> searchForEcuContext(
            SdxAssetRepository.Ecu ecu,
            SdxAssetRepository.EcuDef def,
            String explicitQuery) throws IOException {
        String query = buildQuery(ecu, def, explicitQuery);
        return portal.search(query);
    }

    public ArrayList<EcuSoftwareFlashSet> searchFlashSetsForEcuContext(
            SdxAssetRepository.Ecu ecu,
            SdxAssetRepository.EcuDef def,
            String explicitQuery) throws IOException {
        return EcuSoftwareFlashSetGrouper.groupMatches(searchForEcuContext(ecu, def, explicitQuery));
    }

    public String buildQuery(SdxAssetRepository.Ecu ecu, SdxAssetRepository.EcuDef def, String explicitQuery) {
        // An explicit query is used, trimmed, once it is at least four characters long.
        if (explicitQuery != null && explicitQuery.trim().length() >= 4) {
            return explicitQuery.trim();
        }
        StringBuilder sb = new StringBuilder();
        if (ecu != null && !safe(ecu.name).isEmpty()) {
            sb.append(ecu.name).append(' ');
        }
        if (ecu != null && !safe(ecu.id).isEmpty()) {
            sb.append(ecu.id).append(' ');
        }
        // Adds at most three tokens from programming items and two from coding items.
        if (def != null) {
            appendTokensFromItems(sb, def.programming, 3);
            appendTokensFromItems(sb, def.coding, 2);
        }
        String built = sb.toString().trim();
        if (built.length() >= 4) {
            return built;
        }
        String part = extractPartNumber(built);
        // At this point built is shorter than four characters, and any part number inside it is no
        // longer, so an empty string results.
        return part.length() >= 4 ? part : built.length() >= 4 ? built : "";
    }

    private static void appendTokensFromItems(StringBuilder sb, ArrayList<SdxAssetRepository.DefItem> items, int max) {
        if (items == null || items.isEmpty()) {
            return;
        }
        int count = 0;
        for (SdxAssetRepository.DefItem item : items) {
            if (item == null) {
                continue;
            }
            // Items with no token of at least four characters are skipped and do not count toward
            // the limit.
            String token = extractPartNumber(safe(item.name) + " " + safe(item.detail));
            if (token.length() < 4) {
                continue;
            }
            sb.append(token).append(' ');
            count++;
            if (count >= max) {
                break;
            }
        }
    }

    public static String extractPartNumber(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        Matcher m = PART_NUMBER.matcher(text.toUpperCase(Locale.US));
        String best = "";
        while (m.find()) {
            String candidate = m.group(1);
            // A candidate wins only if it is strictly longer, so among equal-length tokens the
            // first stays; ABC 1234567 ABC-12345678 gives ABC-12345678.
            if (candidate.length() > best.length()) {
                best = candidate;
            }
        }
        return best;
    }

    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }
}
