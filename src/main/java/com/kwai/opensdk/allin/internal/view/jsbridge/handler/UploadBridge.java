/*
 * Lets a web page pick an image from the gallery, compresses it and uploads it, then reports the
 * outcome through a named JavaScript callback. handle stores the request URI and either asks for
 * storage permission or opens the picker. The picker's result arrives in onActivityResult, which
 * sends result 2 and hands the file to a background UploadRunnable. That runnable's listener then
 * sends result 1 with the URL, or the error code. The callback name and scale are read from
 * requestUri each time they are needed, so a later bridge call replaces them.
 */
package com.kwai.opensdk.allin.internal.view.jsbridge.handler;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.Toast;

import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.manager.OkHttpManager;
import com.kwai.opensdk.allin.internal.manager.WebViewJsBridgeProxyManager;
import com.kwai.opensdk.allin.internal.server.ThreadUtil;
import com.kwai.opensdk.allin.internal.utils.AllInSdkUtil;
import com.kwai.opensdk.allin.internal.utils.Constant;
import com.kwai.opensdk.allin.internal.utils.PermissionUtil;
import com.kwai.opensdk.allin.internal.utils.ResUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Collections;

import org.json.JSONObject;

/**
 * <p>
 * 从相册选择图片，压缩后上传，并通过 js 回调返回结果。
 *
 * <table>
 * <tr>
 * <th align="center">Id</th>
 * <th align="center">Attribute</th>
 * <th align="left">Remarks</th>
 * </tr>
 * <tr>
 * <td align="center">1</td>
 * <td align="center">callback</td>
 * <td align="left">js中的回调方法名,String类型，前端传回</td>
 * </tr>
 * <tr>
 * <td align="center">2</td>
 * <td align="center">scale</td>
 * <td align="left">压缩倍数,String类型，前端传回</td>
 * </tr>
 * </table>
 *
 * <p>
 * callback parameters:
 *
 * <table>
 * <tr>
 * <th align="center">Id</th>
 * <th align="center">Attribute</th>
 * <th align="left">Remarks</th>
 * </tr>
 * <tr>
 * <th align="center">1</th>
 * <th align="center">result</th>
 * <th align="left">返回结果，1成功，2开始上传，失败时为错误码</th>
 * </tr>
 * <tr>
 * <th align="center">2</th>
 * <th align="center">fileUrl</th>
 * <th align="left">上传图片的url</th>
 * </tr>
 * <tr>
 * <th align="center">3</th>
 * <th align="center">error_msg</th>
 * <th align="left">错误信息</th>
 * </tr>
 * </table>
 */
public class UploadBridge extends JsBridgeHandler {

  /**
   * Request code passed to the picker so onActivityResult can tell its result apart from other
   * activity results.
   */
  public static final int pickRequestCode = Constant.getUniqueRequestCodeId();
  /**
   * Query URI of the most recent bridge call; every callback, including those fired after the
   * upload, reads "callback" from it.
   */
  private Uri requestUri;

  @Override
  public void handle(WebView webView, WebViewJsBridgeProxyManager.TitleBarListener titleBarListener, Activity activity, String moduleName, String callbackName,
      Uri uri) {
    requestUri = uri;
    // Without the permission the picker is not opened, and a later grant does not open it either,
    // because dispatchRequestPermissionsResult only reacts to a denial.
    if (!PermissionUtil.checkPermission("android.permission.WRITE_EXTERNAL_STORAGE")) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        PermissionUtil.requestPermissions(activity, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
            PermissionUtil.PermissionType.READ_WRITE_EXTERNAL_STORAGE);
      }
    } else {
      Intent intent = new Intent(Intent.ACTION_PICK);
      intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
      intent.setType("image/*");
      activity.startActivityForResult(intent, pickRequestCode);
    }
  }

  @Override
  public void dispatchRequestPermissionsResult(WebView webView, Activity activity, int requestCode, String[] permissions, int[] grantResults) {
    super.dispatchRequestPermissionsResult(webView, activity, requestCode, permissions, grantResults);
    if (requestCode == PermissionUtil.PermissionType.READ_WRITE_EXTERNAL_STORAGE.getRequestCode()) {
      // An empty result array counts as a denial, as Android returns one when the permission
      // dialog is interrupted.
      if (grantResults == null || grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
        Toast.makeText(
            activity, activity.getResources().getString(ResUtil.getString(activity, "allin_no_storage_permission")),
            Toast.LENGTH_SHORT).show();
      }
    }
  }


  @Override
  public void onActivityResult(WebView webView, Activity activity, int requestCode, int resultCode, Intent data) {
    // Cancelled picks and other request codes fall through with no callback to the page.
    if (resultCode == Activity.RESULT_OK && requestCode == pickRequestCode) {
      if (data.getData() != null && requestUri != null) {
        final WeakReference<WebView> ref = new WeakReference<>(webView);
        try {
          Uri selectedImageUri = data.getData();
          // If resolving the content URI to a path throws, the outer catch reports result -1.
          File file = new File(AllInSdkUtil.parseFilePath(activity, selectedImageUri));
          // 通知前端开始上传
          try {
            // Result 2 tells the page the upload has started, before compression begins.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("result", 2);
            JsBridgeHandler.evaluateCallback(ref, requestUri.getQueryParameter("callback"),
                jsonObject, null);
          } catch (Exception e) {
            Flog.e("UploadBridge", e.getMessage());
          }
          String scaleStr = requestUri.getQueryParameter("scale");
          // Quality defaults to 80. A scale of "0.5" gives 100 * 0.5 = 50. A non-numeric scale
          // throws NumberFormatException, which the outer catch turns into result -1.
          int quality = 80;
          if (!TextUtils.isEmpty(scaleStr)) {
            Float scale = Float.valueOf(scaleStr);
            quality = (int) (100 * scale);
          }
          // Progress is dropped here; only completion and errors reach the page.
          compressAndUpload(file, quality, new OkHttpManager.UploadListener() {
            @Override public void onResponseProgress(long progress, long total, boolean done) {
              //收到进度回调
            }

            @Override public void onComplete(String urlPrefix, String filePath) {
              try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("result", 1);
                // Prefix and path are joined as given, with no separator added.
                jsonObject.put("fileUrl", urlPrefix + filePath);
                JsBridgeHandler.evaluateCallback(ref, requestUri.getQueryParameter("callback"),
                    jsonObject, null);
              } catch (Exception e) {
                Flog.e("UploadBridge", e.getMessage());
              }
            }

            @Override public void onError(int code, String error) {
              try {
                JSONObject jsonObject = new JSONObject();
                // On failure the upload's own error code becomes the result value.
                jsonObject.put("result", code);
                jsonObject.put("error_msg", error);
                JsBridgeHandler.evaluateCallback(ref, requestUri.getQueryParameter("callback"),
                    jsonObject, null);
              } catch (Exception e) {
                Flog.e("UploadBridge", e.getMessage());
              }
            }
          });
        } catch (Exception e) {
          Flog.e("UploadBridge", e.getMessage());
          // 出错时回调前端失败，页面不再等待
          JsBridgeHandler.evaluateCallback(ref, requestUri.getQueryParameter("callback"),
              new JSONObject(Collections.singletonMap("result", -1)), null);
        }
      }
    }
  }

  @Override public String getName() {
    return "upload";
  }

  private void compressAndUpload(File originalFile, int quality, final OkHttpManager.UploadListener listener) {
    // The listener given here is wrapped in a TempFileUploadListener inside UploadRunnable, which
    // also removes the compressed copy.
    ThreadUtil.execute(new UploadRunnable(this, originalFile, quality, listener));
  }


}
