/*
 * Records CDN download results as JSON reports. Finished downloads are sent at once; in-progress
 * ones are kept in persistent storage so they can still be sent after the process ends.
 * reportCdnDownload builds the record on the caller's thread and hands it to a single, lazily
 * created worker thread, which alone reads and writes downloadedSizes. On the next main-process
 * start, onAppStartMainProcess reports every stored snapshot.
 */
package com.kwai.opensdk.allin.internal.task;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import com.kwai.opensdk.allin.client.enums.DownloadResourceType;
import com.kwai.opensdk.allin.client.enums.DownloadStatusType;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.log.SDKReport;
import com.kwai.opensdk.allin.internal.manager.TaskDespatchManager;
import com.kwai.opensdk.allin.internal.utils.DataUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class CdnDownloadTask extends TaskDespatchManager.Task {

  private static HandlerThread workerThread;
  private static volatile Handler workerHandler;
  /**
   * Last checkpointed byte count per download key. It is touched only inside runnables posted to
   * workerHandler, so the single worker thread serializes all access.
   */
  private static Map<String, Long> downloadedSizes;

  @Override
  public void onAppStartMainProcess() {
    String cdnDownloadedStatistic = DataUtil.getCDNDownloadedStatistic();
    if (!TextUtils.isEmpty(cdnDownloadedStatistic)) {
      // Stored statistics are deleted before parsing, so a malformed value is logged once and
      // dropped rather than retried on every start.
      DataUtil.deleteCDNDownloadedStatistic();
      try {
        JSONObject jsonObject = new JSONObject(cdnDownloadedStatistic);
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
          // Each top-level value is sent as its own report; empty ones are skipped.
          String value = jsonObject.optString(keys.next());
          if (!TextUtils.isEmpty(value)) {
            SDKReport.reportCustom("allin_sdk_cdn_download", value);
          }
        }
      } catch (Exception e) {
        Flog.e("CDNDownloadTask", e.getMessage());
      }
    }
  }

  public static void reportCdnDownload(final String key, final String url, String host, String ip, final DownloadStatusType status,
                                       String extraMessage, long networkCost, DownloadResourceType resourceType,
                                       final long downloadedSize, long expectedLength, long totalLength, int retryCount, String hitCache, String downloadType, String realIp) {
    final JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("biz_name", "game_platform");
      // A null resourceType or status throws inside this block, so later fields are left out and
      // only the error is logged.
      jsonObject.put("resource_type", resourceType.name());
      jsonObject.put("load_source", "NETWORK");
      jsonObject.put("ratio", "1");
      jsonObject.put("downloaded_size", downloadedSize);
      jsonObject.put("expected_size", expectedLength);
      jsonObject.put("url", TextUtils.isEmpty(url) ? "" : url);
      jsonObject.put("host", TextUtils.isEmpty(host) ? "" : host);
      jsonObject.put("ip", TextUtils.isEmpty(ip) ? "" : ip);
      jsonObject.put("load_status", status.name());
      jsonObject.put("network_cost", networkCost);
      jsonObject.put("total_cost", networkCost);
      jsonObject.put("extra_message", TextUtils.isEmpty(extraMessage) ? "" : extraMessage);
      jsonObject.put("total_file_size", totalLength);
      jsonObject.put("retry_cnt", retryCount);
      jsonObject.put("x_ks_cache", TextUtils.isEmpty(hitCache) ? "" : hitCache);
      jsonObject.put("download_type", TextUtils.isEmpty(downloadType) ? "" : downloadType);
      jsonObject.put("redirect_ip", TextUtils.isEmpty(realIp) ? "" : realIp);

    } catch (Exception e) {
      Flog.e("CDNDownloadTask", e.getMessage());
    }

    // The map, thread and handler are created lazily and only once, under the class lock.
    // handler 最后赋值，所以外层检查它
    if (workerHandler == null) {
      synchronized (CdnDownloadTask.class) {
        if (downloadedSizes == null) {
          downloadedSizes = new HashMap<>();
        }
        if (workerThread == null) {
          workerThread = new HandlerThread("CDNDownloadTask");
          workerThread.start();
          Looper looper = workerThread.getLooper();
          workerHandler = new Handler(looper);
        }
      }
    }

    workerHandler.post(new Runnable() {
      @Override
      public void run() {
        // Progress updates are only checkpointed. A snapshot marked CANCELLED is saved once at
        // least 5 MiB (5,242,880 bytes) has arrived since the last snapshot, so a report sent
        // after a restart carries CANCELLED. E.g. updates at 6, 9 and 11.5 MiB save at 6 and 11.5
        // MiB. An empty key is never checkpointed.
        if (DownloadStatusType.DOWNLOADING.equals(status)) {
          Long preLength = downloadedSizes.get(key);
          if (preLength == null) preLength = 0L;
          if (!TextUtils.isEmpty(key) && downloadedSize - preLength >= 5 * 1024 * 1024) {
            try {
              jsonObject.put("load_status", DownloadStatusType.CANCELLED);
            } catch (Exception e) {
              Flog.e("CDNDownloadTask", e.getMessage());
            }
            DataUtil.saveCDNDownloadedStatistic(key, jsonObject.toString());
            downloadedSizes.put(key, downloadedSize);
          }
        } else {
          // Any other status is final: it is reported at once, and its checkpoint and tracked size
          // are discarded so the next start does not report it again.
          SDKReport.reportCustom("allin_sdk_cdn_download", jsonObject.toString());
          DataUtil.deleteCDNDownloadedStatistic(key);
          downloadedSizes.remove(key);
        }
      }
    });
  }
}
