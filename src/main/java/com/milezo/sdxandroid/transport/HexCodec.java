/*
 * Converts a byte array to a compact upper-case hex string for transport logs.
 */
package com.milezo.sdxandroid.transport;

import java.util.Locale;

/** Byte/hex text conversion used by the VCI transports and their logs. */
public class HexCodec {

    /** Upper-case hex pairs with no prefix and no separator, e.g. {0x01, 0x0C} gives "010C". */
    public static String toHex(byte[] data) {
        // A null array gives "", so log lines show nothing rather than failing.
        if (data == null) return "";
        StringBuilder sb = new StringBuilder(data.length * 2);
        // Masking with 0xFF turns a byte of -1 into 255, so it prints as "FF".
        for (byte b : data) sb.append(String.format(Locale.US, "%02X", b & 0xFF));
        return sb.toString();
    }
}
