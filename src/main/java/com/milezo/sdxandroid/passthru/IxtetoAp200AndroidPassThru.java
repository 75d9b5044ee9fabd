/*
 * Presets every DisabledAndroidPassThru field except context, provider name and method. Each
 * vehicle-facing call is therefore blocked with PT_021 and NOT_FOUND, carrying the fixed class,
 * library, message and corrective action. The preset method name is non-empty, so each record
 * shows it instead of the operation called.
 */
package com.milezo.sdxandroid.passthru;

import android.content.Context;

/**
 * Placeholder for AP200 when no PASS-THRU entry point resolves. Does not prove
 * J2534/PASS-THRU provider readiness.
 */
public final class IxtetoAp200AndroidPassThru extends DisabledAndroidPassThru {

    public IxtetoAp200AndroidPassThru(Context context, String providerName, ConnectionMethod method) {
        super(
                context,
                providerName,
                method,
                PassThruErrorCode.PT_021,
                "PASSTHRU_WRITE",
                "com.ixteto.mobvdt200.jnilibs.vci.VciForJni",
                "PassThruWriteMsgs|writeMessages",
                "NOT_FOUND",
                "libpassthru.so / libj2534.so",
                EntryPointValidationStatus.NOT_FOUND,
                "VCI route detected. Diagnostics bridge not ready yet.",
                "Reconnect the adapter and try Connect again."
        );
    }
}
