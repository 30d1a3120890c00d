/*
 * Uploads MD5 digests of the IMEI and OAID to the activation endpoint and reports each outcome as
 * an allin_sdk_deviceid event. The result code is 1 on success, the HTTP status on a failed
 * response, 101 on a network error, 102 on a denied phone-state permission and 103 on OAID
 * retrieval failure. The lifecycle hooks (init, config sync, foreground, login, network connect,
 * permission results) feed into uploadImei and uploadOaid. Both consult upload flags kept by
 * DataUtil, and an id is marked uploaded only after a successful response. uploadDeviceIds blocks
 * on the HTTP call.
 */
package com.kwai.opensdk.allin.internal.task;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.log.SDKReport;
import com.kwai.opensdk.allin.internal.manager.ConfigManager;
import com.kwai.opensdk.allin.internal.manager.KsSecurityManager;
import com.kwai.opensdk.allin.internal.manager.OkHttpManager;
import com.kwai.opensdk.allin.internal.manager.TaskDespatchManager;
import com.kwai.opensdk.allin.internal.server.ThreadUtil;
import com.kwai.opensdk.allin.internal.utils.Constant;
import com.kwai.opensdk.allin.internal.utils.DataUtil;
import com.kwai.opensdk.allin.internal.utils.MD5Utils;
import com.kwai.opensdk.allin.internal.utils.NetworkUtil;
import com.kwai.opensdk.allin.internal.utils.PermissionUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * <p>
 * Description:上报采集的数据
 */
public class IdentifierCollectionTask extends TaskDespatchManager.Task {
	/**
	 * Static, so the value is shared by every instance. onConfigSync does nothing until
	 * onInitSuccess has set it.
	 */
	private static boolean initSuccess = false;

	private void reportSuccess() {
		Map<String, String> paramMap = new HashMap<>();
		paramMap.put("result", "1");
		paramMap.put("http_oaid", DataUtil.getOaId());
		paramMap.put("http_deviceid", DataUtil.getDeviceId());
		paramMap.put("system_deviceid", NetworkUtil.getIMEIWithoutRequestPermission());
		SDKReport.report("allin_sdk_deviceid", paramMap);
	}

	private void reportPermissionDenied() {
		Map<String, String> paramMap = new HashMap<>();
		paramMap.put("result", "102");
		paramMap.put("http_deviceid", DataUtil.getDeviceId());
		paramMap.put("http_oaid", DataUtil.getOaId());
		paramMap.put("system_deviceid", NetworkUtil.getIMEIWithoutRequestPermission());
		SDKReport.report("allin_sdk_deviceid", paramMap);
	}

	/**
	 * An IMEI upload needs the collection switch on and no earlier successful IMEI upload. After
	 * markUploadIMEISuccess, uploadImei returns false at once.
	 */
	private static boolean needImeiUpload() {
		return ConfigManager.needIdentifierCollection() && !DataUtil.hasUploadIMEI();
	}

	private synchronized void uploadOaid() {
		Flog.v("IdentifierCollectionTas", " call uploadOAID");
		if (DataUtil.hasUploadOAID()) {
			Flog.v("IdentifierCollectionTas", " cancel uploadOaid :" + DataUtil.hasUploadOAID());
		} else {
			KsSecurityManager.registerAndRequestOa(new KsSecurityManager.OnSecurityCallBack() {
				@Override
				public void onSuccess(final String data) {
					// Checked again inside the callback because it may arrive after another path
					// has already marked the OAID as uploaded.
					if (DataUtil.hasUploadOAID()) {
						Flog.v("IdentifierCollectionTas", " cancel uploadOaid :" + DataUtil.hasUploadOAID());
						return;
					}
					if (TextUtils.isEmpty(data)) {
						Flog.v("IdentifierCollectionTas", " cancel uploadOaid oaid is null");
					} else {
						// The blocking upload runs on a worker thread and sends the current IMEI,
						// possibly empty, with the OAID. Only a successful response marks the
						// OAID, so a failure is retried on the next hook.
						ThreadUtil.execute(new Runnable() {
							@Override
							public void run() {
								Flog.v("IdentifierCollectionTas", "upload with oaid:" + data);
								if (uploadDeviceIds(NetworkUtil.getIMEIWithoutRequestPermission(), data)) {
									DataUtil.markUploadOAIDSuccess();
								}
							}
						});
					}
				}

				@Override
				public void onError(int fail, String msg) {
					Flog.e("IdentifierCollectionTas", "upload oaid fail" + fail + " " + msg);
					reportOaidFailure();
				}
			});
		}
	}


	@Override
	public void onConfigSync() {
		if (initSuccess) {
			// Passing true lets uploadImei request the permission when no IMEI is available. The
			// foreground, network and permission paths pass false, so they never prompt.
			uploadImei(true);
			uploadOaid();
		}
	}

	@Override
	public void onForeground() {

		uploadImei(false);
		uploadOaid();
	}

	@Override
	public void onInitSuccess() {
		initSuccess = true;
		uploadImei(true);
		uploadOaid();
	}

	@Override
	public void onLoginSuccess() {
		// Login refreshes the stored IMEI but only retries the OAID upload.
		DataUtil.updateImei();
		uploadOaid();
	}

	@Override
	public void onNetworkConnectMainProcess() {
		uploadImei(false);
		uploadOaid();
	}

	@Override
	public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
		Flog.d("IdentifierCollectionTas", "onRequestPermissionsResult:" + requestCode);
		// Starts as true, so a result unrelated to phone state schedules no retry. It becomes
		// false only when uploadImei was tried and did not upload.
		boolean imeiExec = true;
		if (requestCode == PermissionUtil.PermissionType.READ_PHONE_STATE.getRequestCode() &&
			grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			imeiExec = uploadImei(false);
		} else if (permissions != null && permissions.length > 0) {
			for (String permission : permissions) {
				if (Manifest.permission.READ_PHONE_STATE.equals(permission)) {
					imeiExec = uploadImei(false);
					break;
				}
			}
		}
		if (!imeiExec) {
			// A failed immediate attempt is retried once after 300 ms. The retry hops from the UI
			// delay onto a worker thread because uploadDeviceIds waits on the network.
			ThreadUtil.executeUIDelay(new Runnable() {
				@Override
				public void run() {
					ThreadUtil.execute(new Runnable() {
						@Override
						public void run() {
							uploadImei(false);
						}
					});
				}
			}, 300);

		}


		// Denial is judged only on grantResults[0], and a null or empty array also counts as
		// denied. For example, the phone-state request code with {PERMISSION_DENIED} reports
		// result 102.
		boolean permissionDenyParam = grantResults == null || grantResults.length <= 0
			|| grantResults[0] == PackageManager.PERMISSION_DENIED;
		if (permissionDenyParam) {
			boolean isImeiPermission = requestCode == PermissionUtil.PermissionType.READ_PHONE_STATE.getRequestCode();
			if (!isImeiPermission && permissions != null && permissions.length > 0) {
				for (String permission : permissions) {
					if (Manifest.permission.READ_PHONE_STATE.equals(permission)) {
						isImeiPermission = true;
						break;
					}
				}
			}
			if (isImeiPermission) {
				reportPermissionDenied();
			}
		}

	}

	/**
	 * 上传IMEI
	 *
	 * @param startTask 为true时没有权限则请求权限
	 * @return 是否上传成功
	 */
	private synchronized boolean uploadImei(boolean startTask) {
		Flog.v("IdentifierCollectionTas", "call upload");
		if (!needImeiUpload()) {
			Flog.v("IdentifierCollectionTas", "call no need:isUpload" + DataUtil.hasUploadIMEI() + " config:" + !ConfigManager.needIdentifierCollection());
			return false;
		}
		String imei;
		if (startTask) {
			imei = NetworkUtil.getIMEIIfNotThenRequest();
		} else {
			imei = NetworkUtil.getIMEIWithoutRequestPermission();
		}
		if (TextUtils.isEmpty(imei)) {
			Flog.v("IdentifierCollectionTas", "upload fail without imei");
		} else {
			// The stored IMEI is refreshed first. The OAID sent is whatever DataUtil holds at this
			// moment and may be empty.
			DataUtil.updateImei();
			if (uploadDeviceIds(imei, DataUtil.getOaId())) {
				DataUtil.markUploadIMEISuccess();
				return true;
			}
		}
		return false;

	}

	private void reportHttpResult(Response response) {
		Map<String, String> paramMap = new HashMap<>();
		// 101 stands for a call that produced no response. Otherwise the HTTP status, for example
		// 500, becomes the result.
		if (response == null) {
			paramMap.put("result", "101");
		} else {
			paramMap.put("result", String.valueOf(response.code()));
		}
		paramMap.put("http_deviceid", DataUtil.getDeviceId());
		paramMap.put("http_oaid", DataUtil.getOaId());
		paramMap.put("system_deviceid", NetworkUtil.getIMEIWithoutRequestPermission());
		paramMap.put("error_msg", response != null && response.message() != null ? response.message() : "");
		SDKReport.report("allin_sdk_deviceid", paramMap);
	}

	private void reportOaidFailure() {
		Map<String, String> paramMap = new HashMap<>();
		paramMap.put("result", "103");
		paramMap.put("http_deviceid", DataUtil.getDeviceId());
		paramMap.put("http_oaid", DataUtil.getOaId());
		paramMap.put("system_deviceid", NetworkUtil.getIMEIWithoutRequestPermission());
		SDKReport.report("allin_sdk_deviceid", paramMap);
	}

	/**
	 * 上报设备号
	 */
	private boolean uploadDeviceIds(String imei, String oaid) {
		boolean success = false;
		String url = Constant.getActiveUrl() + "?app_id=" + GlobalData.getPropertieByKey("kwai_app_id", "");
		MediaType mediaType = MediaType.parse("application/json");
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("imei", MD5Utils.getMd5Digest(imei));
			// If either digest throws, the exception is only logged and the request is still sent
			// with the fields already put.
			jsonObject.put("oaid", MD5Utils.getMd5Digest(oaid));
		} catch (Exception e) {
			Flog.e("IdentifierCollectionTas", "" + e.getMessage());
		}
		RequestBody requestBody = RequestBody.create(mediaType, jsonObject.toString());
		Request.Builder build = OkHttpManager.getDefaultRequestBuild();
		build.post(requestBody).url(url);
		try {
			// Blocks the calling thread until the call completes. The response is closed only
			// after reportHttpResult has read its code and message.
			Response response = OkHttpManager.getOkHttpClient(null).newCall(build.build()).execute();
			if (response == null || !response.isSuccessful()) {
				reportHttpResult(response);
			} else {
				Flog.v("IdentifierCollectionTas", "upload success");
				reportSuccess();
				success = true;
			}
			if (response != null) response.close();
		} catch (IOException e) {
			Flog.v("IdentifierCollectionTas", "upload fail with net error");
			Flog.e("IdentifierCollectionTas", e.getMessage());
			Flog.logException(e);
			reportHttpResult(null);
		}
		return success;
	}
}
