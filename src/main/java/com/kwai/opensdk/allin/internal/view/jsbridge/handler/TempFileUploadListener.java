/*
 * Passes upload progress, completion and errors on to the listener held by an UploadRunnable, and
 * deletes the compressed temporary file once the upload ends either way. The delete runs only when
 * the compressed file's absolute path differs from the runnable's original file, so an image that
 * was uploaded unchanged is kept.
 */
package com.kwai.opensdk.allin.internal.view.jsbridge.handler;

import com.kwai.opensdk.allin.internal.manager.OkHttpManager;

import java.io.File;

class TempFileUploadListener implements OkHttpManager.UploadListener {
  final UploadRunnable runnable;
  final File compressedFile;

  TempFileUploadListener(UploadRunnable uploadRunnable, File compressedFile) {
    this.runnable = uploadRunnable;
    this.compressedFile = compressedFile;
  }

  @Override public void onResponseProgress(long progress, long total, boolean done) {
    if (runnable.listener != null) {
      runnable.listener.onResponseProgress(progress, total, done);
    }
  }

  @Override public void onComplete(String urlPrefix, String filePath) {
    if (runnable.listener != null) {
      runnable.listener.onComplete(urlPrefix, filePath);
    }

    if (!compressedFile.getAbsolutePath().equals(runnable.file.getAbsolutePath())) {
      compressedFile.delete();
    }

  }

  @Override public void onError(int code, String error) {
    if (runnable.listener != null) {
      runnable.listener.onError(code, error);
    }

    if (!compressedFile.getAbsolutePath().equals(runnable.file.getAbsolutePath())) {
      compressedFile.delete();
    }

  }
}
