/*
 * Classifies a provider name and connection method into the kind that PassThruProviderFactory
 * switches on; the checks run in the same order as PassThruProviderId, without trimming.
 */
package com.milezo.sdxandroid.passthru;

public enum PassThruProviderKind {
  MELNOVO("Melnovo"),
  IXTETO_AP200("Maxi Diag"),
  ELM327_CLASSIC("ELM / Classic"),
  ELM327_BLE("ELM / BLE"),
  UNKNOWN("Unknown");

  public final String displayName;

  PassThruProviderKind(String displayName) {
    this.displayName = displayName;
  }

  public static PassThruProviderKind fromProviderAndMode(String providerName, ConnectionMethod method) {
    String provider = providerName == null ? "" : providerName;
    if (provider.contains("Melnovo")) return MELNOVO;
    if (provider.contains("Maxi Diag") || provider.contains("AP200") || provider.contains("Ixteto")) {
      return IXTETO_AP200;
    }
    // Any ELM name with a method other than BLE, null included, becomes ELM327_CLASSIC; for
    // example "ELM327" with WIFI gives ELM327_CLASSIC.
    if (provider.contains("ELM")) {
      if (method == ConnectionMethod.BLE) return ELM327_BLE;
      return ELM327_CLASSIC;
    }
    return UNKNOWN;
  }
}
