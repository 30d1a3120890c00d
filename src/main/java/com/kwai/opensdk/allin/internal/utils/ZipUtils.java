/*
 * Writes files and directory trees into a zip archive. zip opens the destination, overwriting any
 * existing file, and calls doZip for each input with one shared buffer. doZip recurses into
 * directories and adds one entry per regular file.
 */
package com.kwai.opensdk.allin.internal.utils;

import android.text.TextUtils;

import com.kwai.opensdk.allin.internal.log.Flog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

    public static final int ZIP_BUFFER_SIZE = 4096;

    /**
     * Entry names are paths relative to the top-level input. For example, a directory logs holding
     * a.txt gives logs/a.txt, joined with the platform separator. Directories get no entry of
     * their own, so an empty directory adds nothing. Null arguments or a missing file throw an
     * IOException.
     */
    public static void doZip(ZipOutputStream zipos, File f, String base, byte[] buffer) throws IOException {

        if (zipos == null || f == null) {
            throw new IOException("I/O Object got NullPointerException");
        }

        if (!f.exists()) {
            throw new FileNotFoundException("Target File is missing");
        }

        String entry = TextUtils.isEmpty(base) ? f.getName() : base + File.separator + f.getName();

        if (f.isFile()) {
            BufferedInputStream bis = null;
            try {
                bis = new BufferedInputStream(new FileInputStream(f));
                zipos.putNextEntry(new ZipEntry(entry));
                int count;
                while (-1 != (count = bis.read(buffer, 0, buffer.length))) {
                    zipos.write(buffer, 0, count);
                }
                bis.close();
            } catch (IOException e) {
                Flog.e("ziputils", e.getMessage());
                if (bis != null) {
                    bis.close();
                }
                throw e;
            }
        } else if (f.isDirectory()) {
            File[] sub = f.listFiles();
            for (File f2 : sub) {
                doZip(zipos, f2, entry, buffer);
            }
        }
    }

    public static boolean zip(final File[] files, final File des) {
        boolean isSuccess = false;
        ZipOutputStream zipos = null;
        // A null or empty input array, or a null destination, returns false without creating the
        // archive.
        if (files == null || files.length < 1 || des == null) {
            return isSuccess;
        }
        byte[] buffer;
        try {
            buffer = new byte[ZIP_BUFFER_SIZE];
            zipos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(des, false)));
            for (File f : files) {
                doZip(zipos, f, null, buffer);
            }
            zipos.flush();
            // Closes the entry of the last file written, since doZip leaves each entry open.
            zipos.closeEntry();
            isSuccess = true;
        } catch (IOException e) {
            Flog.e("zip utils", e.getMessage());
        } finally {
            if (zipos != null) {
                try {
                    zipos.close();
                } catch (Exception e) {
                    // 写中央目录失败时归档不完整
                    isSuccess = false;
                }
            }
        }
        return isSuccess;
    }
}
