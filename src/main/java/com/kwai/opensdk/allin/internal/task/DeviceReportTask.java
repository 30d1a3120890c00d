/*
 * Posts a device report to the device-report endpoint and forwards the retention value in the
 * reply to retention listeners on the main thread. A report is triggered by main-process start, by
 * every foreground except the first, by a phone-state permission result, and by a gid or OAID
 * arriving from the security manager. The id callbacks are debounced through the main-looper
 * handler. They stop scheduling once reportDevice has run while that id was stored.
 */
package com.kwai.opensdk.allin.internal.task;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.kwai.opensdk.allin.internal.event.KwaiEventCenter;
import com.kwai.opensdk.allin.internal.event.event.RetentionReportEvent;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.manager.KsSecurityManager;
import com.kwai.opensdk.allin.internal.manager.OkHttpManager;
import com.kwai.opensdk.allin.internal.manager.TaskDespatchManager;
import com.kwai.opensdk.allin.internal.utils.Constant;
import com.kwai.opensdk.allin.internal.utils.DataUtil;
import com.kwai.opensdk.allin.internal.utils.PermissionUtil;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * Description:上报采集的数据
 */
public class DeviceReportTask extends TaskDespatchManager.Task {


	/**
	 * The first foreground event is skipped, so only later returns to the foreground send a
	 * report.
	 */
	private boolean firstForeground = true;

	/**
	 * Set inside reportDevice when DataUtil already holds a non-empty gid. It records that the id
	 * was present when a request was built, not that the request succeeded.
	 */
	private boolean gidUploaded = false;

	private boolean oaidUploaded = false;
	private Handler handler = new Handler(Looper.getMainLooper());
	private Runnable reportRunnable = new Runnable() {
		@Override
		public void run() {
			DeviceReportTask.this.reportDevice();
		}
	};

	public DeviceReportTask() {
		KsSecurityManager.registerAndRequestGid(new KsSecurityManager.OnSecurityCallBack() {
			@Override
			public void onSuccess(String data) {
				if (!gidUploaded) {
					// Removing before re-posting debounces the callbacks. If gid and OAID arrive
					// within 3 seconds, a single report runs 3 seconds after the later one.
					handler.removeCallbacks(reportRunnable);
					handler.postDelayed(reportRunnable, 3000);
					Flog.v("DeviceReportTask", "upload with gid");
				}
			}

			@Override
			public void onError(int fail, String msg) {

			}
		});


		KsSecurityManager.registerAndRequestOa(new KsSecurityManager.OnSecurityCallBack() {
			@Override
			public void onSuccess(String data) {
				if (!oaidUploaded) {
					handler.removeCallbacks(reportRunnable);
					handler.postDelayed(reportRunnable, 3000);
					Flog.v("DeviceReportTask", "upload with oaid");
				}
			}

			@Override
			public void onError(int fail, String msg) {

			}
		});

	}



	@Override
	public void onAppStartMainProcess() {
		super.onAppStartMainProcess();
		Flog.v("DeviceReportTask", "upload with app start");
		// Posted without delay, so this report can go out before the gid or OAID exist. The id
		// callbacks then trigger another report.
		handler.post(reportRunnable);
	}

	@Override
	public void onForeground() {
		super.onForeground();
		if (firstForeground) {
			firstForeground = false;
		} else {
			Flog.v("DeviceReportTask", "upload with onForeground");
			reportDevice();
		}
	}

	@Override
	public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
		// Reports when the phone-state request code is granted. The else branch also refreshes the
		// IMEI and reports whenever READ_PHONE_STATE appears in the permissions array, whatever
		// the grant result.
		if (requestCode == PermissionUtil.PermissionType.READ_PHONE_STATE.getRequestCode() &&
			grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			Flog.v("DeviceReportTask", "upload with imei");
			DataUtil.updateImei();
			reportDevice();
		} else if (permissions != null && permissions.length > 0) {
			for (String permission : permissions) {
				if (Manifest.permission.READ_PHONE_STATE.equals(permission)) {
					DataUtil.updateImei();
					reportDevice();
					break;
				}
			}
		}
	}


	/**
	 * report device
	 */
	private void reportDevice() {
		if (!TextUtils.isEmpty(DataUtil.getGlobalId())) {
			gidUploaded = true;
		}
		if (!TextUtils.isEmpty(DataUtil.getOaId())) {
			oaidUploaded = true;
		}
		// The body is always an empty JSON object, and only app_id is added to the URL here.
		RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), new JSONObject().toString());
		Request.Builder build = OkHttpManager.getDefaultRequestBuild().post(requestBody).url(Constant.getDeviceReport() + "?app_id=" + DataUtil.getAppId());
		Call call = OkHttpManager.getOkHttpClient(null).newCall(build.build());
		call.enqueue(new OkHttpManager.OkHttpCallBack("DeviceReportTask", new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				Flog.e("DeviceReportTask", " report fail" + e.getMessage());

			}

			@Override
			public void onResponse(Call call, final Response response) throws IOException {
				if (response.isSuccessful()) {
					Flog.d("DeviceReportTask", "report success");
					ResponseBody body = response.body();
					if (body != null) {
						final String responseText = body.string();
						if (!TextUtils.isEmpty(responseText)) {
							// OkHttp calls back on a worker thread, so parsing and event posting
							// are moved to the main thread. optInt gives 0 when "retention" is
							// missing.
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									try {
										JSONObject jsonObject = new JSONObject(responseText);
										int retention = jsonObject.optInt("retention");
										KwaiEventCenter.getInstance().post(RetentionReportEvent.class).onReceiveRetention(retention);
									} catch (JSONException e) {
										Flog.e("DeviceReportTask", Log.getStackTraceString(e));
									}
								}
							});
						}
					}
				} else {
					Flog.e("DeviceReportTask", " report fail" + response.code());
				}
			}
		}));

	}


}
