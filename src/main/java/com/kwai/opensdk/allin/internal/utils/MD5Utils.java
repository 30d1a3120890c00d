/*
 * Computes MD5 digests of files and UTF-8 strings and renders bytes as lowercase hex. A string
 * digest comes out as 32 hex characters.
 */
package com.kwai.opensdk.allin.internal.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Utils {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * Streams the file in 8 KB chunks so a large file is never loaded whole. The stream is closed
     * even when a read throws, and the raw 16-byte digest is returned for toHexString.
     */
    public static byte[] getFileMD5Digest(File file) throws NoSuchAlgorithmException, IOException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        } finally {
            in.close();
        }
        return digest.digest();
    }

    /**
     * 小写十六进制
     */
    public static String toHexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The & 0x0f keeps sign extension of negative bytes out of the index, so the byte 0xAB
            // (-85) gives a and then b.
            builder.append(HEX[(b >> 4) & 0x0f]).append(HEX[b & 0x0f]);
        }
        return builder.toString();
    }

    /**
     * 字符串（UTF-8）的 MD5，空串返回 ""
     */
    public static String getMd5Digest(String value) {
        if (value == null || value.length() == 0) {
            return "";
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return toHexString(digest.digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }
}
