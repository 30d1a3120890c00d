/*
 * Background task that compresses the chosen image at the given quality and uploads the output,
 * using a TempFileUploadListener to relay results and clean up the copy.
 */
package com.kwai.opensdk.allin.internal.view.jsbridge.handler;

import com.kwai.opensdk.allin.internal.manager.FileUploadManager;
import com.kwai.opensdk.allin.internal.manager.OkHttpManager;
import com.kwai.opensdk.allin.internal.utils.ImageUtil;

import java.io.File;

class UploadRunnable implements Runnable {
  final File file;
  final int quality;
  final OkHttpManager.UploadListener listener;

  UploadRunnable(UploadBridge uploadBridge, File originalFile, int quality, OkHttpManager.UploadListener listener) {
    this.file = originalFile;
    this.quality = quality;
    this.listener = listener;
  }

  @Override
  public void run() {
    // If compressBitmap returns the original file, the path check in TempFileUploadListener keeps
    // it from being deleted.
    File compressedFile = ImageUtil.compressBitmap(file, quality);
    FileUploadManager.upload(compressedFile, new TempFileUploadListener(this, compressedFile));
  }
}
