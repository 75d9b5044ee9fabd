/*
 * Builds the AndroidPassThruApi for a provider name and connection method: the pair is first
 * mapped to a PassThruProviderKind, and that kind picks which implementation is constructed.
 */
package com.milezo.sdxandroid.passthru;

import android.content.Context;

public final class PassThruProviderFactory {
  private PassThruProviderFactory() {}

  public static AndroidPassThruApi create(Context context, String providerName, ConnectionMethod method) {
    PassThruProviderKind kind = PassThruProviderKind.fromProviderAndMode(providerName, method);
    switch (kind) {
      case IXTETO_AP200:
        return new IxtetoAp200PassThruProvider(context, null, providerName, PassThruReadinessGate.toMode(method));
      case ELM327_CLASSIC:
      case ELM327_BLE:
        // Both ELM kinds share one class, which receives the kind itself as its last argument.
        return new ElmJavaTransportPassThru(context, providerName, method, kind);
      // Melnovo is recognised but never built here, so create always throws for it.
      case MELNOVO:
        throw new UnsupportedOperationException("Use ProviderVciTransport and MelnovoServiceOps for Melnovo.");
      // UNKNOWN lands here, so a name matching no known provider throws.
      default:
        throw new UnsupportedOperationException("No PassThru provider for " + providerName + " / " + method);
    }
  }
}
