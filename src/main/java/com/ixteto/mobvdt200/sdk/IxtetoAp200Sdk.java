/*
 * Holds fixed package and application names and a list of native library names, and loads that
 * list in order.
 */
package com.ixteto.mobvdt200.sdk;

/** Public SDK registry for the AP200 package. */
public final class IxtetoAp200Sdk {
    public static final String APP_PACKAGE = "com.ixteto.maxiap200.autelap";
    public static final String APPLICATION = "com.ixteto.mobvdt200.MobVdtApplication";
    public static final String AAR_NOTE = "Native libs and assets recovered from the AP200 package; Java API is JNI stubs only.";

    private IxtetoAp200Sdk() {}

    public static String[] coreLibraries() {
        // Builds a new array on each call, so a caller changing it does not affect later calls.
        return new String[]{"stlport_shared", "passthru", "j2534", "Comm", "PublicBase", "PubFunctional", "MaxiDas", "updateJni", "ixteto_bluetooth"};
    }

    public static void loadCoreLibraries() {
        // Loads in array order with no error handling, so the first missing library throws and the
        // rest stay unloaded.
        for (String name : coreLibraries()) System.loadLibrary(name);
    }
}
