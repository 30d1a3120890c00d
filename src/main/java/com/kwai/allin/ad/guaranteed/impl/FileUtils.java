/*
 * Computes hashes of a UTF-8 string or of a file's bytes and renders them as lower-case hex,
 * returning "" on any failure.
 */
package com.kwai.allin.ad.guaranteed.impl;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Digests of texts and files, as lower-case hex.
 */
public class FileUtils {

    /**
     * A null text or an unavailable algorithm throws inside the try and yields "".
     */
    public static String getMd5Digest(String text) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return "";
        }
    }

    /** The digest of the file with the algorithm (e.g. "SHA-256"); "" when it can't be read. */
    public static String getFileSign(String path, String algorithm) {
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            byte[] buf = new byte[8192];
            // read returns -1 at the end of the file; each chunk of up to 8192 bytes is fed to the
            // digest in turn.
            for (int n; (n = in.read(buf)) > 0; ) {
                digest.update(buf, 0, n);
            }
            return hex(digest.digest());
        } catch (Exception e) {
            return "";
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xff keeps negative bytes from sign-extending, so e.g. byte -1 prints
            // as ff and every byte takes exactly two characters.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
