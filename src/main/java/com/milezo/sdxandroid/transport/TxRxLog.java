/*
 * Keeps a bounded, timestamped in-memory log of adapter traffic and app events, and renders it as
 * several text views. Every entry goes through add, which scrubs the tag and value with
 * INTERNAL_WORDS, suppresses quick repeats of non-traffic events, stamps the time and trims the
 * list to 800 entries. The raw views (dump, dumpRecent, dumpAiReportLines and the latest-line
 * accessors) read stored lines directly. dumpCustomer re-parses each stored line through
 * customerLine and its helpers into short plain-language status text, and drops anything it cannot
 * map. All public methods synchronize on the instance, so the line list, the repeat state and the
 * date formatter are only touched under that lock.
 */
package com.milezo.sdxandroid.transport;

import com.milezo.sdxandroid.ai.AiUserSanitizer;
import com.milezo.sdxandroid.passthru.PassThruReadinessResult;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

public class TxRxLog {
    /**
     * Stored lines have the form "HH:mm:ss.SSS TAG", plus " value" when the value is non-empty;
     * customerLine and latestErrorLine rely on this shape. Once more than 800 are held, the oldest
     * are removed first.
     */
    private final ArrayList<String> lines = new ArrayList<>();
    /**
     * SimpleDateFormat keeps mutable state; it is used only inside synchronized add.
     */
    private final SimpleDateFormat fmt = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
    /**
     * Key and time of the last non-traffic entry that was actually logged; add uses them to drop
     * repeats within 15 seconds, and clear resets both.
     */
    private String lastNonTrafficKey = "";
    private long lastNonTrafficAtMs = 0L;
    /**
     * Case-insensitive. Also removes "1:1" standing alone and "one-to-one" in its spaced or
     * hyphenated forms. "build" with its number goes before the bare word, so both are removed.
     */
    private static final Pattern INTERNAL_WORDS = Pattern.compile(
            "(?i)\\bbuild\\s*[0-9]+[a-z]?\\b|\\b(developer|backend|build|engineer)\\b|\\b1\\s*:\\s*1\\b|one\\s*-?to\\s*-?one");

    public synchronized void add(String tag, String value) {
        String cleanTag = sanitizeToken(tag);
        String cleanValue = sanitizeMessage(value);
        // The AI sanitizer runs after the general scrub, so it receives the already-scrubbed
        // value.
        if ("AI".equalsIgnoreCase(cleanTag)) {
            cleanValue = AiUserSanitizer.sanitizeLogLine(cleanValue);
        }
        // Uppercasing the tag makes "warn" and "WARN" with the same value one event. Scrubbed tags
        // never contain a newline, so the separator keeps tag "AB" with value "C" distinct from
        // tag "A" with value "BC".
        String eventKey = cleanTag.toUpperCase(Locale.US) + "\n" + cleanValue;
        long now = System.currentTimeMillis();
        // Only the latest logged non-traffic event is remembered. WARN x at 0 s and again at 10 s
        // logs once, because a suppressed repeat returns before the time is updated; at 16 s it
        // logs again. A different non-traffic event in between replaces the key, while TX, RX, APP
        // and DTC lines never touch it.
        if (!isTrafficTag(cleanTag) && eventKey.equals(lastNonTrafficKey) && now - lastNonTrafficAtMs < 15000L) {
            return;
        }
        if (!isTrafficTag(cleanTag)) {
            lastNonTrafficKey = eventKey;
            lastNonTrafficAtMs = now;
        }
        // The stamp comes from a fresh Date rather than from now, and the space before the value
        // is left out when the value is empty.
        lines.add(fmt.format(new Date()) + " " + cleanTag + (cleanValue.isEmpty() ? "" : " " + cleanValue));
        while (lines.size() > 800) lines.remove(0);
    }

    public synchronized String dump() {
        if (lines.isEmpty()) return "No TX/RX yet.";
        StringBuilder b = new StringBuilder();
        for (String l: lines) b.append(l).append('\n');
        return b.toString();
    }

    public synchronized String dumpCustomer() {
        if (lines.isEmpty()) return "No TX/RX yet. Connect a VCI and run Read Faults or Live Data.";
        ArrayList<String> shown = new ArrayList<>();
        for (String line: lines) {
            String clean = customerLine(line);
            if (clean.isEmpty()) continue;
            // Only consecutive duplicates collapse, so customer lines A, A, B, A show as A, B, A.
            if (shown.isEmpty() || !shown.get(shown.size() - 1).equals(clean)) {
                shown.add(clean);
            }
        }
        // Reached when every stored line maps to empty text, for example a log holding only OPEN
        // lines.
        if (shown.isEmpty()) return "No TX/RX yet. Connect a VCI and run Read Faults or Live Data.";
        // The 80-line cap applies after mapping and collapsing, so it counts shown lines, not
        // stored ones.
        int from = Math.max(0, shown.size() - 80);
        StringBuilder b = new StringBuilder();
        for (int i = from; i < shown.size(); i++) {
            if (b.length() > 0) b.append('\n');
            b.append("- ").append(shown.get(i));
        }
        return b.toString();
    }

    /** Tail of the log, capped by line count and total length. */
    public synchronized String dumpRecent(int maxLines, int maxBytes) {
        if (lines.isEmpty()) return "No TX/RX yet.";
        // Zero or negative limits fall back to 120 lines and 8192. The size is compared with the
        // builder's length, which counts chars.
        int capLines = maxLines > 0 ? maxLines : 120;
        int capBytes = maxBytes > 0 ? maxBytes : 8192;
        int from = Math.max(0, lines.size() - capLines);
        // Starting from the newest capLines lines, the loop drops the oldest line and rebuilds
        // until the text fits. Example: five 30-char lines with capBytes 100 join to 154 chars,
        // four to 123 and three to 92, so the last three are returned. The header is added after
        // the check and is not counted.
        while (from < lines.size()) {
            StringBuilder b = new StringBuilder();
            for (int i = from; i < lines.size(); i++) {
                if (b.length() > 0) b.append('\n');
                b.append(lines.get(i));
            }
            if (b.length() <= capBytes) {
                if (from > 0) {
                    // The header reports lines.size() - from, which is the number of lines
                    // returned, out of the total held.
                    int omitted = lines.size() - from;
                    return "(last " + omitted + " of " + lines.size() + " lines)\n" + b;
                }
                return b.toString();
            }
            from++;
        }
        // Reached only when the newest line alone exceeds capBytes. It keeps the line's tail so
        // that "..." plus the tail is exactly capBytes chars; a 25-char line with capBytes 10
        // gives "..." plus its last 7 chars.
        String last = lines.get(lines.size() - 1);
        return last.length() <= capBytes ? last : "..." + last.substring(last.length() - capBytes + 3);
    }

    public synchronized String dumpAiReportLines(int maxLines) {
        if (lines.isEmpty()) return "No AI-REPORT lines yet.";
        int cap = maxLines > 0 ? maxLines : 16;
        ArrayList<String> hits = new ArrayList<>();
        for (String line : lines) {
            // This is a substring match, so a line whose message text mentions AI-REPORT is picked
            // up as well as lines tagged AI-REPORT. Only the newest cap hits are returned.
            if (line.contains("AI-REPORT")) hits.add(line);
        }
        if (hits.isEmpty()) return "No AI-REPORT lines yet.";
        int from = Math.max(0, hits.size() - cap);
        StringBuilder b = new StringBuilder();
        for (int i = from; i < hits.size(); i++) {
            if (b.length() > 0) b.append('\n');
            b.append(hits.get(i));
        }
        return b.toString();
    }

    public synchronized String latestLine() {
        return lines.isEmpty() ? "" : lines.get(lines.size() - 1);
    }

    public synchronized String latestErrorLine() {
        for (int i = lines.size() - 1; i >= 0; i--) {
            String line = lines.get(i);
            // The tag is matched with a space on each side. A WARN line with an empty value ends
            // right after the tag and is not found, while a message containing " ERR " matches
            // under any tag.
            if (line.contains(" ERR ") || line.contains(" WARN ") || line.contains(" POLICY ")) return line;
        }
        return "";
    }

    public synchronized String latestFingerprint() {
        String latest = latestLine();
        // Changes whenever a line is added below the 800 cap. At the cap the count stays at 800,
        // so only the latest line's hash tells states apart. An empty log gives "0:0", because the
        // hash of "" is 0.
        return lines.size() + ":" + Integer.toHexString(latest.hashCode());
    }

    public synchronized void clear() {
        lines.clear();
        // Resetting the key lets the first event after clearing be logged even if it repeats the
        // last one.
        lastNonTrafficKey = "";
        lastNonTrafficAtMs = 0L;
    }

    private boolean isTrafficTag(String tag) {
        String clean = tag == null ? "" : tag.trim().toUpperCase(Locale.US);
        // Lines with these tags are never suppressed by the repeat check in add.
        return clean.equals("TX") || clean.equals("RX") || clean.equals("APP") || clean.equals("DTC");
    }

    private String sanitizeToken(String raw) {
        String source = raw == null ? "" : raw.trim();
        // Mapped before scrubbing because INTERNAL_WORDS would otherwise delete the word, and the
        // empty tag would become INFO.
        if (source.equalsIgnoreCase("ENGINEER")) source = "PLUGIN";
        // Characters outside letters, digits and _ . / + - are dropped, so "VCI SCAN" becomes
        // "VCISCAN". A tag such as "build 12" is erased by the scrub and becomes INFO. Stored tags
        // therefore never contain spaces.
        String clean = sanitizeMessage(source)
                .replaceAll("[^A-Za-z0-9_./+-]", "")
                .trim();
        return clean.isEmpty() ? "INFO" : clean;
    }

    private String sanitizeMessage(String raw) {
        if (raw == null) return "";
        // The order matters: remove the words, turn a spaced em dash into a hyphen, collapse the
        // whitespace runs left behind, trim, then pull punctuation back onto the previous word.
        // Example: "backend error : timeout" becomes " error : timeout", then "error : timeout",
        // then "error: timeout".
        return INTERNAL_WORDS.matcher(raw)
                .replaceAll("")
                .replace(" \u2014 ", " - ")
                .replaceAll("\\s{2,}", " ")
                .trim()
                .replaceAll("\\s+([:;,.])", "$1");
    }

    private String customerLine(String raw) {
        if (raw == null || raw.trim().isEmpty()) return "";
        // Strips the timestamp written by add. Because stored tags contain no spaces, the first
        // space separates the tag from the message.
        String body = raw.replaceFirst("^\\d{2}:\\d{2}:\\d{2}\\.\\d{3}\\s+", "").trim();
        int sp = body.indexOf(' ');
        String tag = sp > 0 ? body.substring(0, sp) : body;
        String msg = sp > 0 ? body.substring(sp + 1).trim() : "";
        String upper = tag.toUpperCase(Locale.US);

        // TX and RX are re-scrubbed and kept even when the message is empty. Bracketed [VCI:...]
        // frames get the structured mapping instead.
        if (upper.equals("TX")) {
            String clean = sanitizeMessage(msg);
            return clean.startsWith("[VCI:") ? customerVciBracketLine(clean) : "TX: " + clean;
        }
        if (upper.equals("RX")) {
            String clean = sanitizeMessage(msg);
            return clean.startsWith("[VCI:") ? customerVciBracketLine(clean) : "RX: " + clean;
        }
        if (upper.equals("OPEN")) return "";
        // APP and VCI-DISPATCH are handled before the empty-message test, so they show even with
        // no text.
        if (upper.equals("APP")) return "App: " + msg;
        if (upper.equals("VCI-DISPATCH")) return "VCI: " + msg;

        // Every tag below needs a non-empty message after scrubbing. Any tag not listed maps to
        // empty text and is hidden from the customer view.
        msg = sanitizeMessage(msg);
        if (msg.isEmpty()) return "";
        if (upper.equals("HWID")) return msg;
        if (upper.equals("VCI") || upper.equals("VCI_SCAN") || upper.equals("VCI_NATIVE")) {
            return customerAdapterLine(msg);
        }
        if (upper.equals("DTC")) return "Fault: " + msg;
        if (upper.equals("ERR")) return "Error: " + msg;
        if (upper.equals("WARN")) return "Warning: " + msg;
        if (upper.equals("POLICY") || upper.equals("GATE") || upper.equals("LICENSE")) return "Blocked: " + msg;
        if (upper.equals("PERMISSION")) return "Permission: " + msg;
        if (upper.equals("PASS_THRU")) return customerDiagnosticsLine(msg);
        if (upper.equals("AI") || upper.equals("AI-LIVE") || upper.equals("AI-REPORT")) return "AI: " + msg;
        if (upper.equals("LIVE")) return "Live data: " + msg;
        if (upper.equals("SCAN")) return "Scan: " + msg;
        if (upper.equals("GUIDED") || upper.equals("STEP")) return msg;
        if (upper.equals("INFO") || upper.equals("CONFIG")) return customerInfoLine(msg);
        return "";
    }

    private String customerInfoLine(String msg) {
        String clean = sanitizeMessage(msg);
        String lower = clean.toLowerCase(Locale.US);
        // Setup chatter is hidden. Bracketed lines are read as "[VCI:provider][transport] ..." and
        // matched on keywords in order, so a line holding both "detect requested" and "closed"
        // reads as a detect start. Unmatched lines pass through as scrubbed text.
        if (lower.contains("adapter profile")) return "";
        if (lower.contains("adapter detected/opened")) return "";
        if (lower.contains("driver loaded")) return "";
        if (lower.equals("connected")) return "Connected";
        if (lower.startsWith("notconnected")) return clean;
        if (lower.equals("detected")) return "Detected";
        if (clean.startsWith("[VCI:")) {
            String provider = between(clean, "[VCI:", "]");
            String transport = secondBracketValue(clean);
            String target = joinDisplay(provider, transport);
            if (clean.toLowerCase(Locale.US).contains("detect requested")) return "Detect VCI started: " + target;
            if (clean.toLowerCase(Locale.US).contains("closed")) return "Adapter disconnected: " + target;
            if (clean.toLowerCase(Locale.US).contains("transport already open")) return "Adapter already connected: " + target;
            if (clean.toLowerCase(Locale.US).contains("adapter transport opened")) return "Adapter connected: " + target;
        }
        return clean;
    }

    private String customerDiagnosticsLine(String msg) {
        String clean = sanitizeMessage(msg);
        String lower = clean.toLowerCase(Locale.US);
        // Checks run in order: noise is hidden, then connection success, then the
        // bridge-unavailable text verbatim, then any mention of the bridge, JNI, passthru, native
        // or a pt- code gets a friendly reason. A "vehicle communication verified" line that also
        // says passthru therefore shows the reason, not Connected. Other text is hidden.
        if (lower.contains("native passthru not required") || lower.contains("uilayer=")
                || lower.contains("java rfcomm") || lower.contains("gatt path")) {
            return "";
        }
        if (lower.contains("transport connected")) return "Connected";
        if (lower.contains("diagnostic protocol bridge unavailable")) return clean;
        if (lower.contains("diagnostics bridge not ready") || lower.contains("entry point")
                || lower.contains("jni") || lower.contains("passthru") || lower.contains("native")
                || lower.contains("pt-")) {
            return friendlyAdapterReason(clean);
        }
        if (lower.contains("vehicle communication verified")) return "Connected";
        return "";
    }

    private String customerAdapterLine(String msg) {
        String clean = sanitizeMessage(msg);
        if (clean.isEmpty()) return "";
        // State words such as Paired or Connected return at once; everything else comes back empty
        // from simpleStateLine and continues to the bracket parsing.
        String simple = simpleStateLine(clean);
        if (!simple.isEmpty()) return simple;
        if (clean.startsWith("[")) {
            if (clean.startsWith("[VCI:")) return customerVciBracketLine(clean);
            // Expected shape is "[TRANSPORT][ACTION] rest"; "[BLE][TX] 22 F1 90" gives "TX:
            // Bluetooth 22 F1 90". Without a second bracket the action is empty, fails every check
            // and yields empty text.
            String transport = firstBracketValue(clean).toUpperCase(Locale.US);
            String action = secondBracketValue(clean).toUpperCase(Locale.US);
            String rest = afterSecondBracket(clean);

            if (action.equals("TX")) return "TX: " + transportLabel(transport) + " " + rest;
            if (action.equals("RX_HEX") || action.equals("RX_BINARY") || action.equals("RX_TEXT") || action.equals("RX_NONE")) {
                return "RX: " + transportLabel(transport) + " " + rest;
            }
            if (action.equals("SERVICE") || action.equals("CHAR") || action.equals("SELECT")) return "";
            if (transport.equals("AUTO") && action.equals("START")) return "";
            if (transport.equals("UI") && action.equals("START")) return "";
            transportLabel(transport);
            if (action.equals("START")) return "";
            if (action.equals("DISCOVER")) return "Detected";
            // CONNECT shows NotConnected when the rest mentions disconnected or failed, and
            // Connected otherwise. PROTO only surfaces a no-response failure.
            if (action.equals("CONNECT")) {
                String lower = rest.toLowerCase(Locale.US);
                return lower.contains("disconnected") || lower.contains("failed") ? "NotConnected" : "Connected";
            }
            if (action.equals("PROTO")) {
                String lower = rest.toLowerCase(Locale.US);
                if (lower.contains("no response")) return "NotConnected: no adapter response";
                return "";
            }
            if (action.equals("ERR") || action.equals("WARN") || action.equals("SKIP")) {
                return "NotConnected: " + friendlyAdapterReason(rest);
            }
            return "";
        }
        // Text without a leading bracket is shown as scrubbed.
        return clean;
    }

    private String customerVciBracketLine(String clean) {
        String provider = between(clean, "[VCI:", "]");
        String transport = secondBracketValue(clean);
        String action = thirdBracketValue(clean).toUpperCase(Locale.US);
        // Expected shape is "[VCI:provider][transport][ACTION] detail". "[VCI:Demo][BLE][TX] 22 F1
        // 90" gives target "Demo / BLE" and "TX: Demo / BLE / 22 F1 90". With only two brackets
        // the action is empty, matches nothing and the line is hidden.
        String rest = action.isEmpty() ? afterSecondBracket(clean) : afterThirdBracket(clean);
        String target = joinDisplay(provider, transport);
        String detail = stripTechnicalIds(rest);
        if (action.equals("SELECT")) return "";
        if (action.equals("DISCOVER")) return "Detected";
        if (action.equals("WIFI_ROUTE")) {
            String lower = detail.toLowerCase(Locale.US);
            return lower.contains("notconnected") ? "WiFi: NotConnected" : "WiFi: Connected";
        }
        if (action.equals("CONNECT")) {
            String lower = detail.toLowerCase(Locale.US);
            // This form also treats "error" as a failure, unlike the CONNECT check in
            // customerAdapterLine.
            return lower.contains("disconnect") || lower.contains("failed") || lower.contains("error")
                    ? "NotConnected" : "Connected";
        }
        if (action.equals("PROTO")) return "";
        if (action.equals("TX_BLOCKED")) {
            String abiReason = friendlyAdapterReason(detail);
            String abiUpper = abiReason.toUpperCase(Locale.US);
            // The reason is shown bare when it carries one of these readiness markers, and with a
            // NotConnected prefix otherwise. Whether a marker is present depends on the text
            // friendlyAdapterReason returns, including the message built by
            // PassThruReadinessResult.
            if (abiUpper.contains("CHANNEL_ABI_MISSING")
                    || abiUpper.contains("ENGINE_NOT_READY")
                    || abiUpper.contains("TRANSPORT_OK")
                    || abiUpper.contains("MENU_ORCHESTRATION")
                    || abiUpper.contains("SESSION_VERIFIED")) {
                return abiReason;
            }
            return "NotConnected: " + abiReason;
        }
        if (action.equals("ENGINE_CHANNEL_PENDING")) {
            return friendlyAdapterReason(detail);
        }
        if (action.equals("TX")) return "TX: " + target + (detail.isEmpty() ? "" : " / " + detail);
        if (action.equals("RX_TEXT") || action.equals("RX_BINARY") || action.equals("RX_HEX")
                || action.equals("RX_NONE") || action.equals("STATUS")) {
            return "RX: " + target + (detail.isEmpty() ? "" : " / " + detail);
        }
        if (action.equals("ERR") || action.equals("WARN") || action.equals("SKIP")) {
            return "NotConnected: " + friendlyAdapterReason(detail);
        }
        return "";
    }

    private String transportLabel(String transport) {
        // Bluetooth variants collapse to one label. Unknown codes, including an empty one, pass
        // through unchanged.
        if (transport == null) return "Adapter";
        if (transport.equals("WIFI")) return "WiFi";
        if (transport.equals("BT") || transport.equals("BLE") || transport.equals("CLASSIC")) return "Bluetooth";
        if (transport.equals("USB")) return "USB";
        return transport;
    }

    private String friendlyAdapterReason(String reason) {
        // Ids are stripped first, so any IP or MAC address becomes "adapter address". Unless an
        // earlier check matches, the reason then ends as "adapter did not answer". Checks run in
        // order and the first match wins.
        String clean = stripTechnicalIds(reason);
        String lower = clean.toLowerCase(Locale.US);
        if (lower.contains("channel_abi_missing")
                || lower.contains("native device/channel")
                || lower.contains("device/channel/write/read")) {
            // The transport counts as up only when transport_ok appears and
            // transport_not_connected does not.
            boolean transportUp = lower.contains("transport_ok") && !lower.contains("transport_not_connected");
            return PassThruReadinessResult.channelAbiMissingCustomerMessage(transportUp);
        }
        if (lower.contains("bridge not ready") || lower.contains("diagnostics bridge")) {
            // Bridge failures tied to the listed pt- codes, a channel or an entry point reuse the
            // channel message. Other bridge failures get a generic line.
            if (lower.contains("pt-014") || lower.contains("pt-017") || lower.contains("pt-021")
                    || lower.contains("pt-023") || lower.contains("pt-007")
                    || lower.contains("channel") || lower.contains("entry point")) {
                boolean transportUp = lower.contains("transport_ok") && !lower.contains("transport_not_connected");
                return PassThruReadinessResult.channelAbiMissingCustomerMessage(transportUp);
            }
            return "Diagnostic protocol bridge is unavailable.";
        }
        if (lower.contains("permission")) return "permission is required";
        if (lower.contains("adapter off") || lower.contains("adapter unavailable")) return "Bluetooth is off or unavailable";
        if (lower.contains("no ble advertisement")) return "no BLE adapter found";
        if (lower.contains("no bonded") || lower.contains("no paired")) return "no paired adapter found";
        if (lower.contains("no writable")) return "adapter communication channel was not found";
        if (lower.contains("scan failed")) return "Bluetooth scan failed";
        if (lower.contains("timed out") || lower.contains("refused") || lower.contains("unreachable")
                || lower.contains("adapter address")) return "adapter did not answer";
        // An empty reason also yields "adapter did not answer". Any other unmatched text is shown
        // with its ids stripped.
        return clean.isEmpty() ? "adapter did not answer" : clean;
    }

    private String simpleStateLine(String text) {
        String clean = sanitizeMessage(text);
        String lower = clean.toLowerCase(Locale.US);
        // Returns a normalized state word for exact state lines and keeps a NotConnected line's
        // detail. Any other text yields empty, which callers read as "no simple state".
        if (lower.equals("paired") || lower.startsWith("paired /")) return "Paired";
        if (lower.equals("connected")) return "Connected";
        if (lower.startsWith("notconnected")) return clean;
        if (lower.equals("detected")) return "Detected";
        if (lower.contains("driver loaded") || lower.contains("adapter driver loaded")
                || lower.contains("native passthru not required")
                || lower.contains("uiLayer".toLowerCase(Locale.US))
                || lower.contains("service ") || lower.contains("char ") || lower.contains("uuid")) return "";
        return "";
    }

    private String displayNameSuffix(String text) {
        // Looks up "name=" first and falls back to "candidate name=". Returns ": " plus the name
        // with ids stripped, or empty.
        String name = fieldValue(text, "name=");
        if (name.isEmpty()) name = fieldValue(text, "candidate name=");
        if (name.isEmpty()) return "";
        return ": " + stripTechnicalIds(name);
    }

    private String fieldValue(String text, String prefix) {
        if (text == null || prefix == null) return "";
        int start = text.indexOf(prefix);
        if (start < 0) return "";
        start += prefix.length();
        // The value ends at the nearer of " address=" or " rssi=" after it, or else at the end;
        // "name=Demo VCI rssi=-60" gives "Demo VCI".
        int end = text.length();
        int address = text.indexOf(" address=", start);
        if (address >= 0) end = Math.min(end, address);
        int rssi = text.indexOf(" rssi=", start);
        if (rssi >= 0) end = Math.min(end, rssi);
        return text.substring(start, end).trim();
    }

    private String stripTechnicalIds(String text) {
        if (text == null) return "";
        String out = text;
        // The UUID form becomes "adapter channel". Six colon-separated hex pairs, and dotted IPv4
        // with an optional port, become "adapter address". Doubled spaces left behind are
        // collapsed.
        out = out.replaceAll("(?i)\\b[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}\\b",
                "adapter channel");
        out = out.replaceAll("(?i)\\b[0-9a-f]{2}(:[0-9a-f]{2}){5}\\b", "adapter address");
        out = out.replaceAll("\\b(?:\\d{1,3}\\.){3}\\d{1,3}:?\\d*\\b", "adapter address");
        out = out.replaceAll("\\s{2,}", " ");
        return out.trim();
    }

    private String firstBracketValue(String text) {
        if (text == null || !text.startsWith("[")) return "";
        int end = text.indexOf(']');
        // The text must start with "["; "[]" or a missing "]" gives empty.
        return end > 1 ? text.substring(1, end).trim() : "";
    }

    private String secondBracketValue(String text) {
        if (text == null) return "";
        int first = text.indexOf(']');
        // The second bracket must open right after the first "]", so "[BLE] [TX]" yields empty.
        if (first < 0 || first + 1 >= text.length() || text.charAt(first + 1) != '[') return "";
        int end = text.indexOf(']', first + 2);
        return end > first + 2 ? text.substring(first + 2, end).trim() : "";
    }

    private String thirdBracketValue(String text) {
        if (text == null) return "";
        int first = text.indexOf(']');
        if (first < 0) return "";
        int second = text.indexOf(']', first + 1);
        // Looks for "[" right after the second "]" and returns the trimmed text up to the next
        // "]"; "[VCI:Demo][BLE][TX]" gives "TX".
        if (second < 0 || second + 1 >= text.length() || text.charAt(second + 1) != '[') return "";
        int end = text.indexOf(']', second + 2);
        return end > second + 2 ? text.substring(second + 2, end).trim() : "";
    }

    private String afterSecondBracket(String text) {
        if (text == null) return "";
        int first = text.indexOf(']');
        if (first < 0) return text.trim();
        int second = text.indexOf(']', first + 1);
        // With one "]" it returns what follows that bracket; with none, the whole text trimmed.
        // afterThirdBracket applies the same fallbacks one level deeper.
        return second < 0 ? text.substring(first + 1).trim() : text.substring(second + 1).trim();
    }

    private String afterThirdBracket(String text) {
        if (text == null) return "";
        int first = text.indexOf(']');
        if (first < 0) return text.trim();
        int second = text.indexOf(']', first + 1);
        if (second < 0) return text.substring(first + 1).trim();
        int third = text.indexOf(']', second + 1);
        return third < 0 ? text.substring(second + 1).trim() : text.substring(third + 1).trim();
    }

    private String between(String text, String startToken, String endToken) {
        if (text == null || startToken == null || endToken == null) return "";
        int start = text.indexOf(startToken);
        if (start < 0) return "";
        start += startToken.length();
        int end = text.indexOf(endToken, start);
        // "[VCI:Demo][BLE]" with "[VCI:" and "]" gives "Demo". A missing or empty span gives
        // empty.
        return end > start ? text.substring(start, end).trim() : "";
    }

    private String joinDisplay(String left, String right) {
        String a = left == null ? "" : left.trim();
        String b = right == null ? "" : right.trim();
        if (a.isEmpty()) return b;
        if (b.isEmpty()) return a;
        // " / " is used only when both sides are non-empty, so a missing transport leaves just the
        // provider.
        return a + " / " + b;
    }
}
