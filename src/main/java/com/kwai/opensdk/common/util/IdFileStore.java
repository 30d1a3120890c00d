package com.kwai.opensdk.common.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Keeps the device id in a file under a shared directory so it survives a reinstall. I/O and
 * permission errors are swallowed: the caller falls back to its other sources.
 */
class IdFileStore {
    private static final String FILE_NAME = "did";

    static String readId(Context context, String dir) {
        File file = new File(dir, FILE_NAME);
        if (!file.isFile()) {
            return null;
        }
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            int read = in.read(data);
            return read > 0 ? new String(data, 0, read, "UTF-8").trim() : null;
        } catch (Exception e) {
            Log.e("IdFileStore", e.getMessage());
            return null;
        }
    }

    static void writeId(Context context, String dir, String id) {
        try {
            File folder = new File(dir);
            if (!folder.isDirectory() && !folder.mkdirs()) {
                return;
            }
            try (FileOutputStream out = new FileOutputStream(new File(folder, FILE_NAME))) {
                out.write(id.getBytes("UTF-8"));
            }
        } catch (Exception e) {
            Log.e("IdFileStore", e.getMessage());
        }
    }
}
