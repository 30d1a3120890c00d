/*
 * Re-encodes an image file as JPEG at a lower quality into a new file beside the original, and
 * falls back to the original whenever that cannot be done.
 */
package com.kwai.opensdk.allin.internal.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.kwai.opensdk.allin.internal.log.Flog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class ImageUtil {

    /**
     * 以 JPEG 按 quality（0-100）重新压缩到同目录的新文件；不是图片、不小于 100 或失败时返回原文件
     */
    public static File compressBitmap(File file, int quality) {
        if (file == null || quality >= 100) {
            return file;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (bitmap == null) {
            return file;
        }
        // The new name uses the current time in milliseconds, and its .jpg suffix matches the JPEG
        // encoding.
        File target = new File(file.getParentFile(), "compressed_" + System.currentTimeMillis() + ".jpg");
        OutputStream out = null;
        try {
            out = new FileOutputStream(target);
            // A negative quality is raised to 0, the lowest JPEG quality.
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, Math.max(quality, 0), out)) {
                return target;
            }
        } catch (Exception e) {
            Flog.e("ImageUtil", "compress fail " + e);
        } finally {
            // The decoded pixels are freed on every path, after compress has finished.
            bitmap.recycle();
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ignored) {
                }
            }
        }
        // Reached only on failure: the partial target is removed and the original is returned.
        target.delete();
        return file;
    }
}
