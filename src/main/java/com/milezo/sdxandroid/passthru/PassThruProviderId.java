/*
 * Maps a free-text provider name and connection method to a provider identity with a display
 * label; it uses the same substring order as PassThruProviderKind, but its IXTETO_AP200 label and
 * its ELM fallback differ.
 */
package com.milezo.sdxandroid.passthru;

public enum PassThruProviderId {
  MELNOVO("Melnovo"),
  IXTETO_AP200("Ixteto AP200 / Maxi Diag"),
  ELM327_CLASSIC("ELM / Classic"),
  ELM327_BLE("ELM / BLE"),
  UNKNOWN("Unknown");

  public final String displayName;

  PassThruProviderId(String displayName) {
    this.displayName = displayName;
  }

  /**
   * Matching is case-sensitive and goes in order: a name containing both "Melnovo" and "ELM" is
   * MELNOVO.
   */
  public static PassThruProviderId fromProviderName(String providerName, ConnectionMethod method) {
    String p = providerName == null ? "" : providerName.trim();
    if (p.contains("Melnovo")) return MELNOVO;
    if (p.contains("Maxi Diag") || p.contains("AP200") || p.contains("Ixteto")) return IXTETO_AP200;
    // An ELM name picks its variant by method: BLE gives ELM327_BLE, BT, USB and WIFI give
    // ELM327_CLASSIC, and any other method, null included, falls back to ELM327_BLE, whereas
    // PassThruProviderKind returns classic there.
    if (p.contains("ELM")) {
      if (method == ConnectionMethod.BLE) return ELM327_BLE;
      if (method == ConnectionMethod.BT) return ELM327_CLASSIC;
      if (method == ConnectionMethod.USB || method == ConnectionMethod.WIFI) return ELM327_CLASSIC;
      return ELM327_BLE;
    }
    // Example: a name such as "OBD Link" contains none of the checked substrings and yields
    // UNKNOWN.
    return UNKNOWN;
  }
}
