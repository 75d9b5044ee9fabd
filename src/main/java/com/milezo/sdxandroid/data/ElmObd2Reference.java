/*
 * Turns OBD-II trouble-code data into text. The constructor fills a code-to-definition map from a
 * bundled JSON asset. decodeMode03Codes converts raw Mode 03 response bytes into codes such as
 * P0420, and describeGenericDtc looks each code up in the map; decodeMode03 chains the two. If the
 * asset is missing or malformed the map stays empty, and codes are still decoded and returned
 * bare.
 */
package com.milezo.sdxandroid.data;

import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ElmObd2Reference {
    private static final String ASSET_PATH = "sdx-data/elm327_obd2_reference.json";

    public static final class DtcDef {
        public String code = "";
        public String maker = "";
        public String description = "";
    }

    /**
     * Keys are trimmed, upper-cased codes, and lookups normalize input the same way, so " p0420"
     * finds an entry stored as P0420.
     */
    private final LinkedHashMap<String, DtcDef> dtcByCode = new LinkedHashMap<String, DtcDef>();

    public ElmObd2Reference(AssetManager assets) {
        if (assets == null) return;
        try (InputStream in = assets.open(ASSET_PATH)) {
            JSONObject root = new JSONObject(readText(in));
            JSONArray defs = root.optJSONArray("dtcDefinitions");
            if (defs == null) return;
            for (int i = 0; i < defs.length(); i++) {
                JSONObject o = defs.optJSONObject(i);
                if (o == null) continue;
                DtcDef d = new DtcDef();
                d.code = o.optString("code", "").trim().toUpperCase(Locale.US);
                d.maker = o.optString("maker", "").trim();
                d.description = o.optString("description", "").trim();
                // Entries without a code are dropped, and when a code repeats only its first
                // definition is kept.
                if (!d.code.isEmpty() && !dtcByCode.containsKey(d.code)) {
                    dtcByCode.put(d.code, d);
                }
            }
        } catch (Exception ignored) {
            // Reference oplag er valgfrit. DTC skal stadig kunne vises som P0xxx/C0xxx/B0xxx/U0xxx.
        }
    }

    public int size() {
        return dtcByCode.size();
    }

    public String describeDtc(String dtc) {
        return describeGenericDtc(dtc);
    }

    /** Generisk beskrivelse fra bundlet oplag. */
    public String describeGenericDtc(String dtc) {
        DtcDef def = dtcByCode.get(normalizeCode(dtc));
        // An unknown code comes back normalized, with no description.
        if (def == null) return normalizeCode(dtc);
        StringBuilder out = new StringBuilder(def.code);
        if (!def.description.isEmpty()) out.append(" - ").append(def.description);
        // The result reads "P0420 - description [maker]"; the maker tag is left out when it is
        // empty or Generic.
        if (!def.maker.isEmpty() && !"Generic".equalsIgnoreCase(def.maker)) out.append(" [").append(def.maker).append("]");
        return out.toString();
    }

    /** Decoder ELM/OBD2 Mode 03-respons ud fra rå bytes. Bruger header/padding tolerant decoding. */
    public List<String> decodeMode03(byte[] data) {
        ArrayList<String> out = new ArrayList<String>();
        for (String code : decodeMode03Codes(data)) {
            out.add(describeGenericDtc(code));
        }
        return out;
    }

    public List<String> decodeMode03Codes(byte[] data) {
        ArrayList<String> out = new ArrayList<String>();
        if (data == null || data.length == 0) return out;
        int start = 0;
        // Respons begynder normalt med 43; den første 0x43-byte springes over.
        for (int i = 0; i < data.length; i++) {
            if ((data[i] & 0xFF) == 0x43) { start = i; break; }
        }
        // If no 0x43 byte exists, start stays 0 and decoding begins at the first byte.
        if ((data[start] & 0xFF) == 0x43) start += 1;
        // CAN (ISO 15765) puts the number of codes after the 43, e.g. 43 02 01 33 04 20; a byte
        // equal to the count of the pairs after it is that count and is skipped.
        if (start < data.length && ((data.length - start) & 1) == 1 && (data[start] & 0xFF) == (data.length - start - 1) / 2) start += 1;
        // A trailing unpaired byte is ignored, and 00 00 pairs count as padding and are skipped.
        for (int i = start; i + 1 < data.length; i += 2) {
            int a = data[i] & 0xFF;
            int b = data[i + 1] & 0xFF;
            if (a == 0 && b == 0) continue;
            out.add(decodeDtc(a, b));
        }
        return out;
    }

    /**
     * The top two bits of a pick the letter and the next two give the first digit; the remaining
     * twelve bits print as three hex digits. For example a=0x01, b=0x33 gives P0133, and a=0x41,
     * b=0x23 gives C0123.
     */
    private static String decodeDtc(int a, int b) {
        int prefix = (a & 0xC0) >> 6;
        char type;
        switch (prefix) {
            case 0: type = 'P'; break;
            case 1: type = 'C'; break;
            case 2: type = 'B'; break;
            default: type = 'U'; break;
        }
        return String.format(Locale.US, "%c%d%X%X%X", type, (a & 0x30) >> 4, a & 0x0F, (b & 0xF0) >> 4, b & 0x0F);
    }

    private static String normalizeCode(String code) {
        return code == null ? "" : code.trim().toUpperCase(Locale.US);
    }

    private static String readText(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) >= 0) out.write(buf, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
