/*
 * Decides from the adapter profile name which diagnostic operations are permitted and supplies
 * text explaining a block. Matching against the six PROFILE constants is exact and case-sensitive;
 * any other name, including null, counts as unconfigured. allowsCommand combines that check with
 * the command name and a section, where "coding" and "programming" are matched after trimming and
 * ignoring case. blockedReason uses the same section and profile cases to pick its message.
 */
package com.milezo.sdxandroid.policy;

public final class AdapterCapabilityPolicy {
    public static final String PROFILE_VCI_BLE = "VCI BLE";
    public static final String PROFILE_VCI_USB = "VCI USB";
    public static final String PROFILE_MELNOVO2 = "Melnovo 2";
    public static final String PROFILE_MELNOVO3 = "Melnovo 3";
    public static final String PROFILE_MAXIAP200 = "Maxi Diag";
    public static final String PROFILE_ELM327 = "VCI ELM";

    private AdapterCapabilityPolicy() {}

    /**
     * equals is called on the constants, so a null adapterName simply yields false.
     */
    public static boolean isConfiguredVci(String adapterName) {
        return PROFILE_VCI_BLE.equals(adapterName)
                || PROFILE_VCI_USB.equals(adapterName)
                || PROFILE_MELNOVO2.equals(adapterName)
                || PROFILE_MELNOVO3.equals(adapterName)
                || PROFILE_MAXIAP200.equals(adapterName)
                || PROFILE_ELM327.equals(adapterName);
    }

    public static boolean isElm327Profile(String adapterName) {
        return PROFILE_ELM327.equals(adapterName);
    }

    /**
     * Each of the four allows* methods returns exactly what isConfiguredVci returns.
     */
    public static boolean allowsObdRead(String adapterName) {
        return isConfiguredVci(adapterName);
    }

    public static boolean allowsFaultErase(String adapterName) {
        return isConfiguredVci(adapterName);
    }

    public static boolean allowsManufacturerFunction(String adapterName) {
        return isConfiguredVci(adapterName);
    }

    public static boolean allowsCoding(String adapterName) {
        return isConfiguredVci(adapterName);
    }

    /**
     * Every non-hex character is removed before comparing, so "01 0c" becomes "010C" and passes
     * under the four-digit rule. Accepted values are 03, 0300, 0902 and any four-digit value
     * starting with 01.
     */
    public static boolean isSafeObdReadHex(String value) {
        if (value == null) return false;
        String normalized = value.replaceAll("[^0-9A-Fa-f]", "").toUpperCase();
        return normalized.equals("03") || normalized.equals("0300") || normalized.equals("0100")
                || normalized.equals("0902") || (normalized.length() == 4 && normalized.startsWith("01"));
    }

    /**
     * Order matters. Read commands and eraseFaults are accepted before the section is examined, so
     * they pass for every configured profile. A coding section then admits every profile except
     * ELM, and a programming section excludes Maxi Diag and ELM, whatever the command. Elsewhere
     * only executeFunction and abortFunction pass. For example, ("VCI ELM", "executeFunction", "
     * Coding ") trims to coding and returns false.
     */
    public static boolean allowsCommand(String adapterName, String command, String section) {
        if (command == null) return false;
        if (!isConfiguredVci(adapterName)) return false;
        if ("readFaults".equals(command) || "readParameters".equals(command) || "liveData".equals(command)) return true;
        if ("eraseFaults".equals(command)) return true;
        if (isCodingSection(section)) return !PROFILE_ELM327.equals(adapterName);
        if (isProgrammingSection(section)) return !PROFILE_MAXIAP200.equals(adapterName) && !PROFILE_ELM327.equals(adapterName);
        return "executeFunction".equals(command) || "abortFunction".equals(command);
    }

    /**
     * Configuration and command are not rechecked here. Every programming section gets a USB
     * message, and every case not matched falls to the generic text.
     */
    public static String blockedReason(String adapterName, String command, String section) {
        if (isCodingSection(section) && PROFILE_ELM327.equals(adapterName)) {
            return "Coding requires a manufacturer VCI. ELM does not support coding.";
        }
        if (isProgrammingSection(section)) {
            if (PROFILE_MAXIAP200.equals(adapterName)) {
                return "Programming/flashing requires USB. Maxi Diag does not support programming or flashing.";
            }
            if (PROFILE_ELM327.equals(adapterName)) {
                return "Programming/flashing requires USB. ELM does not support programming or flashing.";
            }
            return "Programming/flashing requires a true USB VCI connection.";
        }
        return "This function requires source data, a verified VCI session, and a supported diagnostic request.";
    }

    private static boolean isCodingSection(String section) {
        // Trimming before equalsIgnoreCase lets " Coding " match.
        return section != null && "coding".equalsIgnoreCase(section.trim());
    }

    private static boolean isProgrammingSection(String section) {
        return section != null && "programming".equalsIgnoreCase(section.trim());
    }
}
