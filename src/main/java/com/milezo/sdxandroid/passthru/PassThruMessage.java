/*
 * Holds one protocol name, transmit-flag word and payload, with null inputs replaced by empty
 * values.
 */
package com.milezo.sdxandroid.passthru;

import java.util.Arrays;

public final class PassThruMessage {
  public final String protocol;
  public final int txFlags;
  public final byte[] data;

  public PassThruMessage(String protocol, int txFlags, byte[] data) {
    this.protocol = protocol == null ? "" : protocol;
    this.txFlags = txFlags;
    // Copies the caller's array, so later changes to it don't alter this message.
    this.data = data == null ? new byte[0] : Arrays.copyOf(data, data.length);
  }
}
