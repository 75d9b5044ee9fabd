/*
 * Computes a SHA-256 device id and reads the single-brand lock from resources at construction,
 * then answers licence queries from a tier, the licence text and four scope sets. importLicense is
 * the only method that changes statusMessage; it checks size and emptiness and then refuses the
 * stream, so isActive() stays false. The gates chain: allowsModel goes through allowsBrand, and
 * allowsVci goes through allowsVciProvider. The blocked*Reason methods walk the same order to name
 * the first gate that fails. State methods are synchronized on the instance, so a check sees the
 * fields as the last import left them.
 */
package com.milezo.sdxandroid.licensing;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.milezo.sdxandroid.R;
import com.milezo.sdxandroid.data.SdxAssetRepository;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Offline licence bound to this device's HWID. The licence is a License.file the user imports
 * after exporting the HWID from Config; it is accepted only when its signature verifies against
 * the maker's public key. This build holds no such key, so every import is refused, the manager
 * stays inactive with no tier, and every gate blocks with the status message as its reason.
 */
public class LicenseManager {
    /** A License.file is a small signed text; anything larger is not one. */
    private static final int MAX_LICENSE_FILE_BYTES = 64 * 1024;

    /**
     * This is the status before any import, and inactiveReason embeds it until the first import
     * attempt replaces it.
     */
    private static final String STATUS_NONE = "Unlicensed (no License.file imported)";

    private final String hwid;
    private final boolean singleBrandApp;
    /**
     * Holds the trimmed R.string.sdx_brand_id, or "" for a multibrand app or when the resource
     * could not be read. It is compared only through key(), so case and spaces do not matter.
     */
    private final String lockedBrandId;

    // Set only from a License.file whose signature verified; none verifies in this build.
    private LicenseTier tier;
    private String licenseText;
    /**
     * All four sets hold key()-normalised values. models holds "brand/model" entries, so brand "
     * Foo " with model "X1" is stored as "foo/x1".
     */
    private final Set<String> brands = new HashSet<>();
    private final Set<String> models = new HashSet<>();
    /**
     * An empty vciProviders or vciSerials set means no restriction on that axis, unlike brands and
     * models, where an empty set admits nothing.
     */
    private final Set<String> vciProviders = new HashSet<>();
    private final Set<String> vciSerials = new HashSet<>();

    private String statusMessage = STATUS_NONE;

    public LicenseManager(Context context) {
        this.hwid = deviceHwid(context);
        boolean single = false;
        String brand = "";
        try {
            // Both lookups throw Resources.NotFoundException, a RuntimeException, when the
            // resource is absent. If getBoolean returns true but getString throws, single stays
            // true with an empty brand: PRO is still refused, but any brand id passes the lock
            // check.
            single = context.getResources().getBoolean(R.bool.sdx_single_brand);
            if (single) brand = context.getString(R.string.sdx_brand_id).trim();
        } catch (RuntimeException ignored) {
            // Resources missing: a multibrand app with no lock.
        }
        this.singleBrandApp = single;
        this.lockedBrandId = brand;
    }

    /**
     * Reads a user-picked License.file and checks it. Returns true only when the licence is now
     * active; otherwise getStatusMessage() says why it was refused.
     */
    public synchronized boolean importLicense(InputStream in) {
        byte[] data;
        try {
            // readLimited closes the stream on every path, so the caller must not reuse it.
            data = readLimited(in);
        } catch (IOException e) {
            statusMessage = "Unlicensed (License.file could not be read: " + e.getMessage() + ")";
            return false;
        }
        // Null here means the size limit was crossed, not that the stream was absent; an absent
        // stream arrives as an IOException.
        if (data == null) {
            statusMessage = "Unlicensed (License.file refused: larger than "
                    + (MAX_LICENSE_FILE_BYTES / 1024) + " KB, not a licence)";
            return false;
        }
        // A file of only spaces or newlines decodes to a blank string, so it gets the empty-file
        // message rather than the signature message.
        if (data.length == 0 || new String(data, StandardCharsets.UTF_8).trim().isEmpty()) {
            statusMessage = "Unlicensed (License.file refused: the file is empty)";
            return false;
        }
        // The signature has to verify against the maker's public key before any field of the
        // file may be trusted; this build holds no such key, so no file is accepted.
        statusMessage = "Unlicensed (License.file refused: signature cannot be verified,"
                + " this build holds no licence verification key)";
        return false;
    }

    public synchronized boolean isActive() {
        // Both fields must be set. Either one null reads as inactive, and every getter and gate
        // below depends on this one check.
        return tier != null && licenseText != null;
    }

    /** The licensed tier, or null when no licence is active. */
    public synchronized LicenseTier getTier() {
        return isActive() ? tier : null;
    }

    public synchronized String getTierDisplay() {
        LicenseTier current = getTier();
        // display is package-private on LicenseTier and reachable here because both classes share
        // the package; the method shows "None" when inactive.
        return current != null ? current.display : "None";
    }

    public synchronized String getStatusMessage() {
        return statusMessage;
    }

    public String getHwid() {
        return hwid;
    }

    /** The verified licence text the AI backend authenticates with; empty when inactive. */
    public synchronized String getServiceAuthenticationLicenseText() {
        // Returns "" rather than null, so callers can test isEmpty() without a null check.
        return isActive() ? licenseText : "";
    }

    public boolean isSingleBrandApp() {
        return singleBrandApp;
    }

    /** The brand a single-brand app is locked to (R.string.sdx_brand_id); empty for multibrand. */
    public String lockedBrandId() {
        return lockedBrandId;
    }

    public synchronized boolean allowsBrand(String brandId) {
        if (!isActive() || brandId == null) return false;
        String brand = key(brandId);
        if (singleBrandApp) {
            // PRO (FullMulti) is valid only in the multibrand app.
            if (tier == LicenseTier.PRO) return false;
            // With lockedBrandId " Mercedes ", brandId "mercedes" passes because both key to
            // "mercedes", while "other" is refused before any set lookup.
            if (!lockedBrandId.isEmpty() && !brand.equals(key(lockedBrandId))) return false;
        }
        // Outside the single-brand branch, PRO covers every brand without consulting brands; MODEL
        // and BRAND both need the brand listed.
        if (tier == LicenseTier.PRO) return true;
        return brands.contains(brand);
    }

    public synchronized boolean allowsModel(String brandId, String modelId) {
        if (!allowsBrand(brandId)) return false;
        // BRAND and PRO stop at the brand check. MODEL also needs the pair in models, so ("Foo", "
        // W1 ") looks up "foo/w1".
        if (tier != LicenseTier.MODEL) return true;
        return modelId != null && models.contains(key(brandId) + "/" + key(modelId));
    }

    /** Mercedes models are licensed by config as well as by model id. */
    public synchronized boolean allowsModel(String brandId, SdxAssetRepository.Model model) {
        if (model == null) return false;
        // The model id is tried first; the config fallback below applies only to an active MODEL
        // licence on brand "mercedes".
        if (allowsModel(brandId, model.id)) return true;
        if (!isActive() || tier != LicenseTier.MODEL || !"mercedes".equalsIgnoreCase(brandId)) return false;
        if (!allowsBrand(brandId)) return false;
        // model.config is read only after populateMercedesModelMetadata has been called on the
        // same object; the entry then checked is "mercedes/" plus key(config).
        SdxAssetRepository.populateMercedesModelMetadata(model);
        return model.config != null && !model.config.isEmpty()
                && models.contains(key(brandId) + "/" + key(model.config));
    }

    public synchronized boolean allowsVciProvider(String providerId) {
        if (!isActive() || providerId == null) return false;
        // An empty provider set admits any non-null id, and ids compare through key(), so " USB "
        // matches "usb".
        return vciProviders.isEmpty() || vciProviders.contains(key(providerId));
    }

    public synchronized boolean allowsVci(String providerId, String serial) {
        if (!allowsVciProvider(providerId)) return false;
        // When serials are listed, a null serial is refused here, before key() could be called on
        // it.
        return vciSerials.isEmpty() || (serial != null && vciSerials.contains(key(serial)));
    }

    public synchronized String blockedVciProviderReason(String providerId) {
        if (!isActive()) return inactiveReason();
        if (!allowsVciProvider(providerId)) {
            return "License does not include VCI provider '" + providerId + "'";
        }
        // This is reached only when the provider actually passes, so the message stays generic.
        return "License does not cover the selected VCI provider";
    }

    public synchronized String blockedVciReason(String providerId, String serial) {
        if (!isActive()) return inactiveReason();
        if (!allowsVciProvider(providerId)) return blockedVciProviderReason(providerId);
        // allowsVci can fail at this point only on the serial, because the provider check above
        // already passed.
        if (!allowsVci(providerId, serial)) {
            return "License is not bound to VCI serial '" + serial + "'";
        }
        return "License does not cover the selected VCI";
    }

    private String inactiveReason() {
        // With no import yet this reads "License inactive: Unlicensed (no License.file imported).
        // Export HWID in Config and import License.file."
        return "License inactive: " + statusMessage + ". Export HWID in Config and import License.file.";
    }

    private static String key(String value) {
        // key() throws on null, so every caller rules out null first.
        return value.trim().toLowerCase(Locale.US);
    }

    /** Null when the stream holds more than a License.file can. */
    private static byte[] readLimited(InputStream in) throws IOException {
        // A null stream becomes IOException("no file"), which importLicense reports as "could not
        // be read: no file".
        if (in == null) throw new IOException("no file");
        // The try-with-resources closes the caller's stream on every path, including the early
        // oversize return.
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = stream.read(buf)) != -1) {
                out.write(buf, 0, n);
                // The size is checked after each chunk, so at most 65536 + 4096 bytes are buffered
                // before giving up. A file of exactly 65536 bytes passes.
                if (out.size() > MAX_LICENSE_FILE_BYTES) return null;
            }
            return out.toByteArray();
        }
    }

    /** SHA-256 over ANDROID_ID and the build's hardware fields: stable for this device and install. */
    private static String deviceHwid(Context context) {
        String androidId = null;
        try {
            // ANDROID_ID may come back null or the lookup may throw; either way it counts as "",
            // so a hash is always produced.
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (RuntimeException ignored) {
        }
        // The fields are joined with "|", for example
        // "id|maker|brand|model|device|board|hardware".
        String seed = (androidId != null ? androidId : "")
                + "|" + Build.MANUFACTURER + "|" + Build.BRAND + "|" + Build.MODEL
                + "|" + Build.DEVICE + "|" + Build.BOARD + "|" + Build.HARDWARE;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            // The 32 digest bytes become 64 upper-case hex characters. Formatter prints a negative
            // Byte as its unsigned two-digit value, so the output matches HexCodec.toHex for the
            // same bytes.
            for (byte b : digest) sb.append(String.format(Locale.US, "%02X", b));
            return sb.toString();
        } catch (Exception e) {
            // Any failure becomes an unchecked exception, so the constructor throws rather than
            // building a manager without an id.
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }
}
