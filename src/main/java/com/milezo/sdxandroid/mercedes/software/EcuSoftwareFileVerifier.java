/*
 * Checks a downloaded software file in a fixed order and returns at the first failure: the file
 * exists, no ".part" sibling is left over, the size is above zero and above a minimum, the size
 * matches the portal listing, a format check chosen by extension passes, and then MD5 and SHA-256
 * digests match when the match supplies them. Each outcome is a Result that carries either the
 * verified byte count or a message for the user. isStoredInside is a separate check that a file
 * lies under a given directory once both paths are resolved.
 */
package com.milezo.sdxandroid.mercedes.software;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.zip.ZipInputStream;

/**
 * Validates downloaded portal payloads before they are used for flashing.
 */
public final class EcuSoftwareFileVerifier {

    private static final byte[] ZIP_MAGIC = {0x50, 0x4B, 0x03, 0x04};
    private static final byte[] ZIP_EMPTY = {0x50, 0x4B, 0x05, 0x06};
    /**
     * Files shorter than this fail verify: a 63-byte file is rejected, while a 64-byte file passes
     * this step.
     */
    private static final int MIN_FLASH_BYTES = 64;

    /**
     * Used for digest mismatches and for I/O errors during checking, so all of these reach the
     * user with the same text.
     */
    public static final String CORRUPTION_USER_MESSAGE =
            "The downloaded ECU software file could not be verified. "
                    + "The file may be incomplete or damaged. Please download again.";

    /**
     * Outcome of one check: a failure always has verifiedBytes -1 and the given message, and a
     * success has an empty message.
     */
    public static final class Result {
        public final boolean ok;
        public final long verifiedBytes;
        public final String message;

        private Result(boolean ok, long verifiedBytes, String message) {
            this.ok = ok;
            this.verifiedBytes = verifiedBytes;
            this.message = message;
        }

        static Result ok(long bytes) {
            return new Result(true, bytes, "");
        }

        static Result fail(String message) {
            return new Result(false, -1L, message);
        }
    }

    private EcuSoftwareFileVerifier() {
    }

    public static Result verify(File file, EcuSoftwareMatch expected) {
        if (file == null || !file.isFile()) {
            return Result.fail("Software file is missing.");
        }
        // A file at the same path plus ".part" is taken as a sign of an unfinished download, even
        // when the main file is present.
        File partSibling = new File(file.getAbsolutePath() + ".part");
        if (partSibling.exists()) {
            return Result.fail("Download was interrupted. Please download again.");
        }

        long size = file.length();
        if (size <= 0L) {
            return Result.fail("Downloaded file is empty.");
        }
        if (size < MIN_FLASH_BYTES) {
            return Result.fail("Downloaded file is too small to be a valid flash image.");
        }

        // The size comparison is skipped when no match is given or its expected size is zero or
        // negative.
        if (expected != null && expected.expectedSizeBytes > 0L && size != expected.expectedSizeBytes) {
            return Result.fail("File size does not match the portal listing. Please download again.");
        }

        // The extension picks the format check: names ending in ".zip" are read fully as archives,
        // and all other names go through the header check.
        String lower = file.getName().toLowerCase(Locale.US);
        try {
            if (lower.endsWith(".zip")) {
                Result zip = verifyZip(file);
                if (!zip.ok) {
                    return zip;
                }
            } else {
                Result magic = verifyMagicBytes(file, lower);
                if (!magic.ok) {
                    return magic;
                }
            }

            // Each digest is computed only when its expected value is non-empty and is compared
            // case-insensitively with the lowercase hex from hashFile; when both are set, the
            // whole file is read once for each.
            if (expected != null && !expected.expectedMd5.isEmpty()) {
                String hex = hashFile(file, "MD5");
                if (!expected.expectedMd5.equalsIgnoreCase(hex)) {
                    return Result.fail(CORRUPTION_USER_MESSAGE);
                }
            }
            if (expected != null && !expected.expectedSha256.isEmpty()) {
                String hex = hashFile(file, "SHA-256");
                if (!expected.expectedSha256.equalsIgnoreCase(hex)) {
                    return Result.fail(CORRUPTION_USER_MESSAGE);
                }
            }
        } catch (IOException e) {
            // Reaches here from header reads or hashing, including an unavailable algorithm;
            // verifyZip turns its own I/O errors into a result.
            return Result.fail(CORRUPTION_USER_MESSAGE);
        }

        return Result.ok(size);
    }

    /**
     * Returns true if {@code file} resolves inside {@code allowedDirectory} (prevents path traversal).
     */
    public static boolean isStoredInside(File file, File allowedDirectory) {
        if (file == null || allowedDirectory == null) {
            return false;
        }
        try {
            // Both paths are canonicalized, so ".." segments are resolved before the prefix
            // comparison.
            String root = allowedDirectory.getCanonicalFile().getPath();
            String path = file.getCanonicalFile().getPath();
            // The trailing separator stops a sibling such as "/data/files2" from matching the root
            // "/data/files"; it also means the directory itself does not count as inside.
            if (!root.endsWith(File.separator)) {
                root += File.separator;
            }
            return path.startsWith(root);
        } catch (IOException e) {
            // Any failure to canonicalize counts as outside.
            return false;
        }
    }

    private static Result verifyZip(File file) throws IOException {
        boolean any = false;
        // Every entry is read to its end so that a damaged entry or compressed stream throws here
        // and becomes a corrupted-archive result.
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(file))) {
            while (zis.getNextEntry() != null) {
                any = true;
                byte[] buf = new byte[1024];
                while (zis.read(buf) >= 0) {
                }
                zis.closeEntry();
            }
        } catch (IOException e) {
            return Result.fail("ZIP archive is corrupted. Please download again.");
        }
        // An archive that reads without error but yields no entries still fails.
        if (!any) {
            return Result.fail("ZIP archive contains no files.");
        }
        return Result.ok(file.length());
    }

    private static Result verifyMagicBytes(File file, String lowerName) throws IOException {
        // Reads at most the first 8 bytes; a shorter result is trimmed by readHead.
        byte[] head = readHead(file, 8);
        if (lowerName.endsWith(".zip")) {
            if (!startsWith(head, ZIP_MAGIC) && !startsWith(head, ZIP_EMPTY)) {
                return Result.fail("File is not a valid ZIP archive.");
            }
            return Result.ok(file.length());
        }
        // Names ending in ".hex" or ".srec" pass only if the first byte is ':' or 'S', and either
        // extension accepts either character.
        if ((lowerName.endsWith(".hex") || lowerName.endsWith(".srec"))
                && (head[0] == ':' || head[0] == 'S')) {
            return Result.ok(file.length());
        }
        if (lowerName.endsWith(".hex") || lowerName.endsWith(".srec")) {
            return Result.fail("File is not a valid HEX or S-record image.");
        }
        // The listed extensions, and any extension not matched above, pass without a content
        // check.
        if (lowerName.endsWith(".bin")
                || lowerName.endsWith(".cbf")
                || lowerName.endsWith(".cff")
                || lowerName.endsWith(".smr")
                || lowerName.endsWith(".flash")
                || lowerName.endsWith(".aed")) {
            return Result.ok(file.length());
        }
        return Result.ok(file.length());
    }

    private static byte[] readHead(File file, int len) throws IOException {
        byte[] buf = new byte[len];
        try (InputStream in = new FileInputStream(file)) {
            int read = in.read(buf);
            // A single read may return fewer than len bytes; an end of stream gives an empty
            // array, and a short read gives an array trimmed to what was read.
            if (read <= 0) {
                return new byte[0];
            }
            if (read < len) {
                byte[] trimmed = new byte[read];
                System.arraycopy(buf, 0, trimmed, 0, read);
                return trimmed;
            }
        }
        return buf;
    }

    private static boolean startsWith(byte[] data, byte[] prefix) {
        // A data array shorter than the prefix never matches; for example, an empty header fails
        // every prefix.
        if (data.length < prefix.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (data[i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    private static String hashFile(File file, String algorithm) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance(algorithm);
        } catch (Exception e) {
            // Any failure to get the digest is rethrown as an IOException, so verify reports it
            // with the corruption message.
            throw new IOException("Hash algorithm unavailable: " + algorithm);
        }
        try (DigestInputStream dis = new DigestInputStream(new FileInputStream(file), digest)) {
            byte[] buf = new byte[8192];
            // The loop only drains the stream; DigestInputStream passes each byte it reads into
            // digest.
            while (dis.read(buf) >= 0) {
            }
        }
        byte[] bytes = digest.digest();
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Each byte becomes two lowercase hex digits, so MD5 yields 32 characters and SHA-256
            // yields 64.
            sb.append(String.format(Locale.US, "%02x", b));
        }
        return sb.toString();
    }
}
