/*
 * Client for a reward-task platform. Each request method fills a JSONObject with call-specific
 * fields and the common fields from ServerParams.addValues, builds a server path ending in an mk
 * query value, and returns whatever Jni.J().j6 (or j7 for image uploads) returns for that pair.
 * fetch(), fetchCheckins() and appDetail(Ads) wrap these raw strings in ApiResponse and
 * TaskListResult. download() drives a chain of AsyncTasks: InstallTask asks the server whether an
 * install may proceed, then defers to the download database, VerifyTask or CheckInTask, which
 * launch the installer and start LocalService timers. Progress between steps lives in PrefUtil
 * keys and the download database, and outcomes reach the UI through broadcasts scoped to this
 * app's package.
 */
package velvilia.plat;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

import velvilia.plat.downloads.DownloadContract;
import velvilia.plat.downloads.DownloadDao;
import velvilia.plat.downloads.DownloadInfo;
import velvilia.plat.downloads.DownloadReceiver;
import velvilia.plat.localapp.AppInfo;
import velvilia.plat.util.ApiResponse;
import velvilia.plat.util.DecodedImage;
import velvilia.plat.util.FileUtil;
import velvilia.plat.util.HttpClients;
import velvilia.plat.util.Jni;
import velvilia.plat.lib.LogUtil;
import velvilia.plat.util.PlatUtils;
import velvilia.plat.util.PrefUtil;
import velvilia.plat.util.ResourceUtils;
import velvilia.plat.util.TaskListResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class VelviliaPlat {
	private static final String TAG = LogUtil.makeLogTag(VelviliaPlat.class);

	/**
	 * Context used for every request and for starting activities; showOffers adds
	 * FLAG_ACTIVITY_NEW_TASK, so this need not be an Activity.
	 */
	Context context;
	int counter = 0;

	public VelviliaPlat(Context context) {
		this.context = context;
	}

	// 获取任务列表
	public String fetch(int refresh, long lastRefreshTime) {
		JSONObject jo = new JSONObject();
		try {
			// Refresh fields are added only when refresh is exactly 1 and lastRefreshTime is
			// non-negative, so fetch(0, -1) from fetch() sends only the common fields. Any
			// exception while filling the object is logged and the request still goes out with
			// whatever was already put.
			if (refresh == 1 && lastRefreshTime >= 0) {
				jo.put("refresh", refresh);
				jo.put("last_refresh_time", lastRefreshTime);
			}
			ServerParams.addValues(jo, context);
		} catch (Exception e) {
			LogUtil.LOGE(TAG, e.getMessage(), e);
		}
		// mk is read from ServerParams.getMk() at call time, so each request carries the value
		// current at that moment.
		String params = "/pt/v1.1/lt.json?mk=" + ServerParams.getMk();
		return Jni.J().j6(context, jo, params);
	}

	// 获取热门游戏类任务列表
	public String fetchHotGame(int refresh, long lastRefreshTime) {
		JSONObject jo = new JSONObject();
		try {
			if (refresh == 1 && lastRefreshTime >= 0) {
				jo.put("refresh", refresh);
				jo.put("last_refresh_time", lastRefreshTime);
			}
			ServerParams.addValues(jo, context);
		} catch (Exception e) {
			LogUtil.LOGE(TAG, e.getMessage(), e);
		}
		// Same body and refresh rule as fetch(int,long); only the path differs.
		String params = "/pt/v1.1/game.json?mk=" + ServerParams.getMk();
		return Jni.J().j6(context, jo, params);
	}

	// 获取签到列表
	public String fetchCheckins(int refresh, long lastRefreshTime) {
		JSONObject jo = new JSONObject();
		try {
			if (refresh == 1 && lastRefreshTime >= 0) {
				jo.put("refresh", refresh);
				jo.put("last_refresh_time", lastRefreshTime);
			}
			ServerParams.addValues(jo, context);
		} catch (Exception e) {
			LogUtil.LOGE(TAG, e.getMessage(), e);
		}
		// fetchCheckins() below calls this with refresh 0, so no refresh fields are sent from that
		// path.
		String params = "/pt/v1.1/ltd.json?mk=" + ServerParams.getMk();
		return Jni.J().j6(context, jo, params);
	}

	// 查看应用下载页
	public String appDetail(long id, int from, long did) {
		JSONObject jo = new JSONObject();
		try {
			jo.put("aid", id);
			jo.put("from", from);
			jo.put("did", did);
			ServerParams.addValues(jo, context);
		} catch (Exception e) {
			LogUtil.LOGE(TAG, e.getMessage(), e);
		}
		// aid, from and did are taken from an Ads by appDetail(Ads); the reply's open flag decides
		// whether that Ads is refreshed.
		String params = "/pt/v1.1/adl.json?mk=" + ServerParams.getMk();
		return Jni.J().j6(context, jo, params);
	}

	// 开始下载
	public String sinstall(long id, int from, long did) {
		JSONObject jo = new JSONObject();
		try {
			jo.put("aid", id);
			jo.put("from", from);
			jo.put("did", did);
			ServerParams.addValues(jo, context);
		} catch (Exception e) {
			LogUtil.LOGE(TAG, e.getMessage(), e);
		}
		// Both sinstall overloads post to the same v1.0 path; the single form sends aid, from and
		// did, the batch form sends only the aids array. InstallTask uses the single form.
		String params = "/pt/v1.0/st.json?mk=" + ServerParams.getMk();
		return Jni.J().j6(context, jo, params);
	}

	// 批量下载
	public String sinstall(JSONArray aids) {
		JSONObject jo = new JSONObject();
		try {
			jo.put("aids", aids);
			ServerParams.addValues(jo, context);
		} catch (Exception e) {
			LogUtil.LOGE(TAG, e.getMessage(), e);
		}
		String params = "/pt/v1.0/st.json?mk=" + ServerParams.getMk();
		return Jni.J().j6(context, jo, params);
	}

	// 下载完毕后的查询
	public String verifyInstall(long id, int status, int from, long did) {
		JSONObject jo = new JSONObject();
		try {
			jo.put("aid", id);
			// st carries the VerifyTask type, INSTALL 1 or VERIFY 9, so one endpoint serves both
			// the install report and the completed-timing report.
			jo.put("st", status);
			jo.put("from", from);
			jo.put("did", did);
			ServerParams.addValues(jo, context);
		} catch (Exception e) {
			LogUtil.LOGE(TAG, e.getMessage(), e);
		}
		String params = "/pt/v1.1/vi.json?mk=" + ServerParams.getMk();
		return Jni.J().j6(context, jo, params);
	}

	// 激活签到类打点
	public String cinstall(long id, int status) {
		JSONObject jo = new JSONObject();
		try {
			jo.put("aid", id);
			// st carries the CheckInTask type, CHECKIN 2 or VERIFY 9.
			jo.put("st", status);
			ServerParams.addValues(jo, context);
		} catch (Exception e) {
			LogUtil.LOGE(TAG, e.getMessage(), e);
		}
		String params = "/pt/v1.1/vc.json?mk=" + ServerParams.getMk();
		return Jni.J().j6(context, jo, params);
	}

	/**
	 * Sends the task aid and did; unlike most calls here the path has no version segment.
	 */
	public String cplget(long id, long did) {
		JSONObject jo = new JSONObject();
		try {
			jo.put("aid", id);
			jo.put("did", did);
			ServerParams.addValues(jo, context);
		} catch (Exception e) {
			LogUtil.LOGE(TAG, e.getMessage(), e);
		}
		String params = "/pt/cpl_get.json?mk=" + ServerParams.getMk();
		return Jni.J().j6(context, jo, params);
	}

	/**
	 * Only did plus the common fields are sent.
	 */
	public String deepDetail(long did) {
		JSONObject jo = new JSONObject();
		try {
			jo.put("did", did);
			ServerParams.addValues(jo, context);
		} catch (Exception e) {
			LogUtil.LOGE(TAG, e.getMessage(), e);
		}
		String params = "/pt/adlp2.json?mk=" + ServerParams.getMk();
		return Jni.J().j6(context, jo, params);
	}

	/**
	 * Sends aid and did with the common fields, like cplget but to a different path.
	 */
	public String deepReq(long id, long did) {
		JSONObject jo = new JSONObject();
		try {
			jo.put("aid", id);
			jo.put("did", did);
			ServerParams.addValues(jo, context);
		} catch (Exception e) {
			LogUtil.LOGE(TAG, e.getMessage(), e);
		}
		String params = "/pt/deep_req.json?mk=" + ServerParams.getMk();
		return Jni.J().j6(context, jo, params);
	}

	// 上传深度任务关键步骤截图
	public String deepUpload(long did, SparseArray<DecodedImage> images,JSONArray inputs, int from) {
		JSONObject jo = new JSONObject();
		try {
			jo.put("did", did);
			// inputs is nested as a JSON array inside the object, while the images are handed to
			// Jni.J().j7 as a separate argument rather than put into the JSON.
			jo.put("inputs", inputs);
			jo.put("from", from);
			ServerParams.addValues(jo, context);
		} catch (Exception e) {
			LogUtil.LOGE(TAG, e.getMessage(), e);
		}
		String params = "/pt/v1.1/du.json?mk=" + ServerParams.getMk();
		return Jni.J().j7(context, jo, params, images);
	}

	// 以表单方式上传数据和图片
	@TargetApi(12)
	private static String httpUpload(Context context, String json, String jm,
			String params, SparseArray<DecodedImage> decodedImageArr) {
		String result = null;
		Response response = null;
		try {
			// Relative paths get VelviliaConfig.MP_SERVICE_URL prefixed; absolute http or https
			// URLs are used as given.
			if (!params.startsWith("http")) {
				params = VelviliaConfig.MP_SERVICE_URL + params;
			}
			// tt is joined with & when a query already exists, else with ?, e.g.
			// "/pt/v1.1/du.json?mk=K" becomes "<base>/pt/v1.1/du.json?mk=K&tt=<jm>". The same jm
			// is also sent as a form field below.
			if (params.indexOf("?") != -1) {
				params = params + "&tt=" + jm;
			} else {
				params = params + "?tt=" + jm;
			}
			LogUtil.LOGI(TAG, "url:" + params);
			MultipartBuilder builder = new MultipartBuilder()
					.type(MultipartBuilder.FORM);
			// Part names are af1, af2, ... in SparseArray index order, which is ascending key
			// order, so images stored under keys 3 and 7 become af1 and af2.
			for (int i = 0; i < decodedImageArr.size(); i++) {
				DecodedImage image = decodedImageArr.valueAt(i);
				String filePath = image.filePath;
				String formName = String.format("af%d", i+1);
				// Images whose recorded inSampleSize exceeds 1 are re-decoded downsampled and
				// re-encoded in memory; the rest are streamed from disk unchanged.
				if(image.inSampleSize > 1){
					Bitmap bitmap = null;
					// For landscape images the two maximum-size limits are passed in swapped
					// order, so the limit pair follows the image's orientation.
					if(image.outWidth > image.outHeight){
						LogUtil.LOGI(TAG, "width>height");
						bitmap = PlatUtils.decodeSampledBitmapFromImagePath(filePath, PlatUtils.IMAGE_MAX_HEIGHT, PlatUtils.IMAGE_MAX_WIDTH);
					}else{
						bitmap = PlatUtils.decodeSampledBitmapFromImagePath(filePath, PlatUtils.IMAGE_MAX_WIDTH, PlatUtils.IMAGE_MAX_HEIGHT);
					}
					
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// The format is chosen from the path suffix only, case-insensitively; any
					// other suffix, such as jpeg or webp, is encoded and labelled as JPEG.
					if (filePath.toLowerCase().endsWith("png")) {
						// Quality 100 is ignored by PNG and gives the least lossy JPEG; the bytes
						// are copied out before recycle, so recycling cannot affect the upload
						// body.
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
						byte[] bytes = baos.toByteArray();
						if (!bitmap.isRecycled()) {
							bitmap.recycle();
							LogUtil.LOGI(TAG, "recycle bitmap");
						}else{
							LogUtil.LOGI(TAG, "recycle true");
						}
						builder.addFormDataPart(formName, filePath, RequestBody.create(HttpClients.MEDIA_TYPE_PNG, bytes));
					}else{
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
						byte[] bytes = baos.toByteArray();
						if (!bitmap.isRecycled()) {
							bitmap.recycle();
							LogUtil.LOGI(TAG, "recycle bitmap");
						}else{
							LogUtil.LOGI(TAG, "recycle true");
						}
						builder.addFormDataPart(formName, filePath, RequestBody.create(HttpClients.MEDIA_TYPE_JPG, bytes));
					}
				}else{
					// Unsampled files are sent as-is with the media type chosen by the same suffix
					// rule.
					if (filePath.toLowerCase().endsWith("png")) {
						builder.addFormDataPart(formName, filePath, RequestBody.create(HttpClients.MEDIA_TYPE_PNG, new File(filePath)));
					}else{
						builder.addFormDataPart(formName, filePath, RequestBody.create(HttpClients.MEDIA_TYPE_JPG, new File(filePath)));
					}
				}
				
			}
			// The JSON payload and jm follow all image parts in the same multipart body.
			builder.addFormDataPart("data", json);
			builder.addFormDataPart("jm", jm);
			RequestBody requestBody = builder.build();
			Request request = new Request.Builder().url(params)
					.post(requestBody).build();
			// execute() blocks the calling thread until the response arrives or the client's
			// timeout fires, so this must run off the main thread.
			response = HttpClients.getOkHttpClient().newCall(request).execute();
			// Only 2xx replies return the server body. Anything else returns a locally built JSON
			// with isok false and code c101, shaped like a server reply so that ApiResponse parses
			// both alike.
			if (response.isSuccessful()) {
				result = response.body().string();
			}else{
				PlatUtils.addUmengHttpNetworkState(context, response);
				result = "{\"isok\":false,\"err\":\"c101\",\"etype\":\"error\",\"msg\":\"服务器错误,请稍后重试\"}";
			}
		} catch (UnknownHostException e) {
			result = "{\"isok\":false,\"err\":\"c102\",\"etype\":\"error\",\"msg\":\"请检查手机是否能上网\"}";
			LogUtil.LOGE(TAG, e.getMessage(), e);
		} catch (SocketTimeoutException e) {
			result = "{\"isok\":false,\"err\":\"c103\",\"etype\":\"error\",\"msg\":\"请求连接超时,请稍后重试\"}";
			LogUtil.LOGE(TAG, e.getMessage(), e);
		} catch (Exception e) {
			result = "{\"isok\":false,\"err\":\"c104\",\"etype\":\"error\",\"msg\":\"出现异常,请稍后重试\"}";
			LogUtil.LOGE(TAG, e.getMessage(), e);
		}finally {
			// Closing the body releases the connection on every path, including non-2xx replies
			// whose body was never read.
			if (null != response && null != response.body()) {
				try {
					response.body().close();
				} catch (IOException e) {
					LogUtil.LOGE(TAG, e.getMessage(), e);
				}
			}
		}
		return result;
	}

	// 上传打点数据
	public String trackEvent(String category, String action, String tdata) {
		JSONObject jo = new JSONObject();
		try {
			// tdata is sent as a plain string field, not as a nested JSON object.
			jo.put("category", category);
			jo.put("action", action);
			jo.put("tdata", tdata);
			ServerParams.addValues(jo, context);
		} catch (Exception e) {
			LogUtil.LOGE(TAG, e.getMessage(), e);
		}
		String params = "/pt/v1.0/te.json?mk=" + ServerParams.getMk();
		return Jni.J().j6(context, jo, params);
	}

	/**
	 * Same URL rules, error codes and cleanup as httpUpload, but the body is form-url-encoded with
	 * only the data and jm fields.
	 */
	private static String http(Context context, String json, String jm,
			String params) {
		String result = null;
		Response response = null;
		try {
			if (!params.startsWith("http")) {
				params = VelviliaConfig.MP_SERVICE_URL + params;
			}
			if (params.indexOf("?") != -1) {
				params = params + "&tt=" + jm;
			} else {
				params = params + "?tt=" + jm;
			}
			LogUtil.LOGI(TAG, "url:" + params);
			FormEncodingBuilder postParam = new FormEncodingBuilder();
			postParam.add("data", json);
			postParam.add("jm", jm);
			RequestBody requestBody = postParam.build();
			Request request = new Request.Builder().url(params)
					.post(requestBody).build();
			response = HttpClients.getOkHttpClient().newCall(request).execute();
			if (response.isSuccessful()) {
				result = response.body().string();
			}else{
				PlatUtils.addUmengHttpNetworkState(context, response);
				result = "{\"isok\":false,\"err\":\"c101\",\"etype\":\"error\",\"msg\":\"服务器错误,请稍后重试\"}";
			}
		} catch (UnknownHostException e) {
			result = "{\"isok\":false,\"err\":\"c102\",\"etype\":\"error\",\"msg\":\"请检查手机是否能上网\"}";
			LogUtil.LOGE(TAG, e.getMessage(), e);
		} catch (SocketTimeoutException e) {
			result = "{\"isok\":false,\"err\":\"c103\",\"etype\":\"error\",\"msg\":\"请求连接超时,请稍后重试\"}";
			LogUtil.LOGE(TAG, e.getMessage(), e);
		} catch (Exception e) {
			result = "{\"isok\":false,\"err\":\"c104\",\"etype\":\"error\",\"msg\":\"出现异常,请稍后重试\"}";
			LogUtil.LOGE(TAG, e.getMessage(), e);
		}finally {
			if (null != response && null != response.body()) {
				try {
					response.body().close();
				} catch (IOException e) {
					LogUtil.LOGE(TAG, e.getMessage(), e);
				}
			}
		}
		return result;
	}

	/**
	 * Blocking probe: returns true only for a 2xx reply and false on any exception or other
	 * status.
	 */
	public boolean isConnected() {
		Response response = null;
		try {
			LogUtil.LOGI(TAG, "isConnected");
			OkHttpClient okHttpClient = HttpClients.getOkHttpClient();
			// The random rnd query makes every URL distinct, so no cache can answer in place of
			// the network.
			String url = "http://www.baidu.com/favicon.ico?rnd="+Math.random();
			Request request = new Request.Builder().url(url).build();
			response = okHttpClient.newCall(request).execute();
			if (response.isSuccessful()) {
				// The finally block still runs after this return and closes the body again.
				response.body().close();
				return true;
			}else{
				LogUtil.LOGE(TAG, response.toString());
			}
		} catch (Exception ex) {
			LogUtil.LOGE(TAG, "isConnected ex:" + ex.getMessage(),ex);
		} finally {
			if (null != response && null != response.body()) {
				try {
					response.body().close();
				} catch (IOException e) {
					LogUtil.LOGE(TAG, e.getMessage(), e);
				}
			}
		}
		return false; 
	}

	// 上传app列表
	public String appUpload(ArrayList<AppInfo> list) {
		JSONObject jo = new JSONObject();
		try {
			// Common fields go in first. If anything in the loop throws, including a null list,
			// the catch skips the list key and the request is still sent.
			ServerParams.addValues(jo, context);
			JSONArray array = new JSONArray();
			for (AppInfo info : list) {
				JSONObject apkJo = new JSONObject();
				// Each AppInfo becomes one object with the fifteen fields below, under the
				// server's snake_case names.
				apkJo.put("_id", info.getId());
				apkJo.put("name", info.getAppName());
				apkJo.put("package_name", info.getPackageName());
				apkJo.put("version_name", info.getVersionName());
				apkJo.put("version_code", info.getVersionCode());
				apkJo.put("public_source_dir", info.getPublicSourceDir());
				apkJo.put("size", info.getSize());
				apkJo.put("flag_system", info.getFlagSystem());
				apkJo.put("first_install_time", info.getFirstInstallTime());
				apkJo.put("last_update_time", info.getLastUpdateTime());
				apkJo.put("flag_delete_time", info.getDeleteTime());
				apkJo.put("flag_upload", info.getFlagUpload());
				apkJo.put("flag_remove", info.getFlagRemove());
				apkJo.put("flag_from", info.getFlagFrom());
				apkJo.put("flag_update", info.getFlagUpdate());
				array.put(apkJo);
			}
			jo.put("list", array);
		} catch (Exception e) {
			LogUtil.LOGE(TAG, e.getMessage(), e);
		}
		// Unlike the other calls, the target is a full URL read from the ixroza.upload system
		// property, with a built-in default, so it is not relative to the main service path.
		String params = System.getProperty("ixroza.upload", "http://up.platform.example/a/v1.1/h.json") + "?mk="+ ServerParams.getMk();
		return Jni.J().j6(context, jo, params);
	}

	// 获取屏蔽包列表
	public String badpkgs(String rnd) {
		JSONObject jo = new JSONObject();
		try {
			jo.put("rnd", rnd);
			ServerParams.addValues(jo, context);
		} catch (Exception e) {
			LogUtil.LOGE(TAG, e.getMessage(), e);
		}
		String params = "/sp/bad_pkgs2.json?mk=" + ServerParams.getMk();
		return Jni.J().j6(context, jo, params);
	}

	public String ymHot(int refresh, long lastRefreshTime) {
		JSONObject jo = new JSONObject();
		try {
			// Common fields are put before the refresh fields here, the reverse of
			// fetch(int,long). If addValues ever wrote the same keys, the later put would win.
			ServerParams.addValues(jo, context);
			if (refresh == 1 && lastRefreshTime >= 0) {
				jo.put("refresh", refresh);
				jo.put("last_refresh_time", lastRefreshTime);
			}
		} catch (Exception e) {
			LogUtil.LOGE(TAG, e.getMessage(), e);
		}
		String params = "/pt/ymhot.json?mk=" + ServerParams.getMk();
		return Jni.J().j6(context, jo, params);
	}

	/**
	 * Same body as ymHot; only the path differs.
	 */
	public String ymNew(int refresh, long lastRefreshTime) {
		JSONObject jo = new JSONObject();
		try {
			ServerParams.addValues(jo, context);
			if (refresh == 1 && lastRefreshTime >= 0) {
				jo.put("refresh", refresh);
				jo.put("last_refresh_time", lastRefreshTime);
			}
		} catch (Exception e) {
			LogUtil.LOGE(TAG, e.getMessage(), e);
		}
		String params = "/pt/ymnew.json?mk=" + ServerParams.getMk();
		return Jni.J().j6(context, jo, params);
	}

	public String ymMy(int refresh, long lastRefreshTime) {
		JSONObject jo = new JSONObject();
		try {
			ServerParams.addValues(jo, context);
			if (refresh == 1 && lastRefreshTime >= 0) {
				jo.put("refresh", refresh);
				jo.put("last_refresh_time", lastRefreshTime);
			}
		} catch (Exception e) {
			LogUtil.LOGE(TAG, e.getMessage(), e);
		}
		String params = "/pt/ymmy.json?mk=" + ServerParams.getMk();
		return Jni.J().j6(context, jo, params);
	}

	/**
	 * Sends did with the common fields.
	 */
	public String ymDetail(long did) {
		JSONObject jo = new JSONObject();
		try {
			jo.put("did", did);
			ServerParams.addValues(jo, context);
		} catch (Exception e) {
			LogUtil.LOGE(TAG, e.getMessage(), e);
		}
		String params = "/pt/ymadl.json?mk=" + ServerParams.getMk();
		return Jni.J().j6(context, jo, params);
	}

	public String ymJoin(long did) {
		JSONObject jo = new JSONObject();
		try {
			jo.put("did", did);
			ServerParams.addValues(jo, context);
		} catch (Exception e) {
			LogUtil.LOGE(TAG, e.getMessage(), e);
		}
		String params = "/pt/ymjoin.json?mk=" + ServerParams.getMk();
		return Jni.J().j6(context, jo, params);
	}

	/**
	 * Sends only the common fields.
	 */
	public String licaiHot() {
		JSONObject jo = new JSONObject();
		try {
			ServerParams.addValues(jo, context);
		} catch (Exception e) {
			LogUtil.LOGE(TAG, e.getMessage(), e);
		}
		String params = "/pt/licaihot.json?mk=" + ServerParams.getMk();
		return Jni.J().j6(context, jo, params);
	}

	/**
	 * Combines rnd, the caller's bad_apps array, the common fields and the extra fields from
	 * ServerParams.addChecks, in that order.
	 */
	public String check(String rnd, JSONArray array) {
		JSONObject jo = new JSONObject();
		try {
			jo.put("rnd", rnd);
			jo.put("bad_apps", array);
			ServerParams.addValues(jo, context);
			ServerParams.addChecks(jo, context);
		} catch (Exception e) {
			LogUtil.LOGE(TAG, e.getMessage(), e);
		}
		String params = "/sp/check.json?mk=" + ServerParams.getMk();
		return Jni.J().j6(context, jo, params);
	}

	/**
	 * 打开积分墙,优先使用JI_VIEW中自定义的classname
	 */
	public void showOffers() {
		Intent intent;
		// A class name stored under JI_VIEW wins over the server's. If it is set but
		// PlatUtils.getClass cannot resolve it, the default list activity is used and the server
		// class name is not tried.
		String customClassName = PlatUtils.getData(context, "JI_VIEW", null);
		String serverClassName = ServerParams.getInstance().getOffersClassname();
		Class<?> act = null;
		if (customClassName != null) {
			act = PlatUtils.getClass(customClassName);
			if (act != null) {
				intent = new Intent(context, act);
			} else {
				intent = new Intent();
				intent.setClassName(context,
						"velvilia.plat.lib.VelviliaAppListActivity");
			}
		} else {
			// The server class name is consulted only when no custom name is stored.
			act = serverClassName != null ? PlatUtils.getClass(serverClassName) : null;
			if (act != null) {
				intent = new Intent(context, act);
			} else {
				intent = new Intent();
				intent.setClassName(context,
						"velvilia.plat.lib.VelviliaAppListActivity");
			}
		}
		// NEW_TASK is needed because context may be an application or service context rather than
		// an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * 更新积分 默认从服务器取得账户金额 异步方式 获取用户累积分数
	 * Runs on a new thread, and the callback is invoked on that thread, not the UI thread.
	 */
	public void getPoints(PointsCallback callback) {
		// Each call starts a new, unpooled thread; handlePointsResponse serializes the parsing
		// when several calls overlap.
		Thread thread = new Thread(new GetPointsThread(callback));
		thread.start();
	}

	public void spendPoints(int amount, SpendPointsCallback callback) {
		// Negative amounts are rejected with only log lines, and the callback is never called;
		// zero passes through. The amount is sent as a string in ps.
		if (amount < 0) {
			Log.e("points", "spendPoints error: amount must be a positive number");
			LogUtil.LOGE(TAG, "spendPoints error: amount must be a positive number");
			return;
		}
		Thread thread = new Thread(new SpendPointsThread(String.valueOf(amount), callback));
		thread.start();
	}

	private class GetPointsThread implements Runnable {
		private final PointsCallback callback;

		GetPointsThread(PointsCallback callback) {
			this.callback = callback;
		}

		public void run() {
			JSONObject jo = new JSONObject();
			try {
				ServerParams.addValues(jo, context);
			} catch (Exception e) {
				LogUtil.LOGE(TAG, e.getMessage(), e);
			}
			String params = "/mj/points_get_pt.json?mk="+ ServerParams.getMk();
			// A null reply calls getUpdatePointsFailed with a localized message. Otherwise parsing
			// goes to handlePointsResponse on this same worker thread.
			String recvValue = Jni.J().j6(context, jo, params);
			if (recvValue != null) {
				handlePointsResponse(recvValue, callback);
			} else {
				callback.getUpdatePointsFailed(ResourceUtils.getString(
						context, "velvilia_no_search_results"));
			}
		}
	}

	private class SpendPointsThread implements Runnable {
		private final String amount;
		private final SpendPointsCallback callback;

		SpendPointsThread(String amount, SpendPointsCallback callback) {
			this.amount = amount;
			this.callback = callback;
		}

		public void run() {
			JSONObject jo = new JSONObject();
			try {
				jo.put("ps", amount);
				ServerParams.addValues(jo, context);
			} catch (Exception e) {
				LogUtil.LOGE(TAG, e.getMessage(), e);
			}
			String params = "/mj/points_spend_pt.json?mk="+ ServerParams.getMk();
			String recvValue = Jni.J().j6(context, jo, params);
			if (recvValue != null) {
				// On isok, data must be a JSON object with an int ps. The total is saved and
				// reported only when unit is present; with no unit, or a bad ps that throws
				// JSONException and is only logged, neither callback runs.
				ApiResponse velviliaResult = new ApiResponse(recvValue);
				if (velviliaResult.isIsok()) {
					try {
						JSONObject jobj = (JSONObject) new JSONTokener(
								velviliaResult.getData()).nextValue();
						int ps = jobj.getInt("ps");
						String unit = jobj.optString("unit", null);
						if (unit != null) {
							ServerParams.savePointsTotal(ps);
							callback.getSpendPointsResponse(unit, ps);
						}
					
					} catch (JSONException ex) {
						LogUtil.LOGE(TAG, ex.getMessage(), ex);
					}
				} else {
					// Server-side failures are flattened into one err, etype and msg string for
					// the callback.
					callback.getSpendPointsResponseFailed("err:"+ velviliaResult.getErr() + ", etype:" + velviliaResult.getEtype()+ ", msg:" + velviliaResult.getMsg());
				}
			} else {
				callback.getSpendPointsResponseFailed(ResourceUtils
						.getString(context, "velvilia_no_search_results"));
			}
		}

	}

	/**
	 * Synchronized on this VelviliaPlat, so replies from concurrent getPoints threads save the
	 * total and call back one at a time. Same unit rule as SpendPointsThread: no unit or a bad ps
	 * means no callback at all.
	 */
	private synchronized void handlePointsResponse(String response, PointsCallback callback) {

		ApiResponse velviliaResult = new ApiResponse(response);
		if (velviliaResult.isIsok()) {
			try {
				JSONObject jobj = (JSONObject) new JSONTokener(
						velviliaResult.getData()).nextValue();
				int ps = jobj.getInt("ps");
				String unit = jobj.optString("unit", null);

				if (unit != null) {
					ServerParams.savePointsTotal(ps);
					callback.getUpdatePoints(unit, ps);
				}
			} catch (JSONException ex) {
				LogUtil.LOGE(TAG, ex.getMessage(), ex);
			}
		} else {
			callback
					.getUpdatePointsFailed("err:" + velviliaResult.getErr()
							+ ", etype:" + velviliaResult.getEtype() + ", msg:"
							+ velviliaResult.getMsg());
		}
	}

	/**
	 * Parses the fetch(0, -1) reply into a TaskListResult of valid, sorted tasks, or a message
	 * explaining why there are none.
	 */
	public TaskListResult fetch() {
		TaskListResult result = new TaskListResult();
		// checkBaseResult is evaluated up front, but its result is read only in the else branch to
		// build the error text when init or check fails.
		ApiResponse velviliaResult = PlatUtils.checkBaseResult(context);
		// A request is made only after PlatUtils reports initialization and a non-zero check
		// value.
		if (PlatUtils.isInit() && PlatUtils.getCheck()!=0) {
			String reJson = fetch(0, -1);
			if (reJson != null) {
				ApiResponse taskResult = new ApiResponse(reJson);
				if (taskResult.isIsok()) {
					ArrayList<Ads> tasks = new ArrayList<Ads>();
					boolean isok = true;
					String msg = "";
					try {
						JSONObject jo = (JSONObject) new JSONTokener(
								taskResult.getData()).nextValue();
						// If ptads is missing, optJSONArray returns null, the loop throws, and the
						// catch turns that into the no-results message instead of an empty list.
						JSONArray jsonArray = jo.optJSONArray("ptads");
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject ico = jsonArray.getJSONObject(i);
							JSONObject jobj = ico.getJSONObject("ad");
							Ads ica = new Ads(jobj);

							// Tasks rejected by PlatUtils.validTask are dropped before sorting
							// with AdsComparator.
							if (PlatUtils.validTask(context, ica)) {
								tasks.add(ica);
							}
						}
						Collections.sort(tasks, new AdsComparator());
						if (jo.has("msg")) {
							msg = jo.optString("msg");
						}
					} catch (Exception e) {
						LogUtil.LOGE(TAG, e.getMessage(), e);
						isok = false;
					}
					// Outcome order: any valid task sets isok and the list; otherwise the server's
					// non-empty msg; otherwise the local no-data string. Example: three ads, all
					// rejected, with msg "x" yields msg "x" and no tasks.
					if (isok) {
						if (tasks.size() > 0) {
							result.setIsok(true);
							result.setTasks(tasks);
						} else if (!TextUtils.isEmpty(msg)) {
							result.setMsg(msg);
						} else {
							result.setMsg(ResourceUtils.getString(context,
									"velvilia_no_data"));
						}

					} else {
						result.setMsg(ResourceUtils.getString(context,
								"velvilia_no_search_results"));
					}
				} else {
					// A reply with isok false is reported as err, etype and msg joined into one
					// string.
					result.setMsg("err:" + taskResult.getErr() + ", etype:"
							+ taskResult.getEtype() + ", msg:"
							+ taskResult.getMsg());
				}
			} else {
				result.setMsg(ResourceUtils.getString(context,
						"velvilia_no_search_results"));
			}
		} else {
			result.setIsok(false);
			result.setMsg("err:" + velviliaResult.getErr() + ", etype:"
					+ velviliaResult.getEtype() + ", msg:" + velviliaResult.getMsg());
		}
		return result;
	}

	/**
	 * Same flow as fetch(), but over the check-in list returned by fetchCheckins(0, -1).
	 */
	public TaskListResult fetchCheckins() {
		TaskListResult result = new TaskListResult();
		ApiResponse velviliaResult = PlatUtils.checkBaseResult(context);
		if (PlatUtils.isInit() && PlatUtils.getCheck()!=0) {
			String reJson = fetchCheckins(0, -1);
			if (reJson != null) {
				ApiResponse taskResult = new ApiResponse(reJson);
				if (taskResult.isIsok()) {
					ArrayList<Ads> tasks = new ArrayList<Ads>();
					boolean isok = true;
					String msg = "";
					try {
						JSONObject jo = (JSONObject) new JSONTokener(
								taskResult.getData()).nextValue();
						JSONArray jsonArray = jo.optJSONArray("ptads");
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject ico = jsonArray.getJSONObject(i);
							JSONObject jobj = ico.getJSONObject("ad");
							Ads ica = new Ads(jobj);

							if (PlatUtils.validTask(context, ica)) {
								tasks.add(ica);
							}
						}
						Collections.sort(tasks, new AdsComparator());
						if (jo.has("msg")) {
							msg = jo.optString("msg");
						}
					} catch (Exception e) {
						LogUtil.LOGE(TAG, e.getMessage(), e);
						isok = false;
					}
					if (isok) {
						if (tasks.size() > 0) {
							result.setIsok(true);
							result.setTasks(tasks);
						} else if (!TextUtils.isEmpty(msg)) {
							result.setMsg(msg);
						} else {
							result.setMsg(ResourceUtils.getString(context,
									"velvilia_no_data"));
						}
					} else {
						result.setMsg(ResourceUtils.getString(context,
								"velvilia_no_search_results"));
					}
				} else {
					result.setMsg("err:" + taskResult.getErr() + ", etype:"
							+ taskResult.getEtype() + ", msg:"
							+ taskResult.getMsg());
				}
			} else {
				result.setMsg(ResourceUtils.getString(context,
						"velvilia_no_search_results"));
			}
		} else {
			result.setIsok(false);
			result.setMsg("err:" + velviliaResult.getErr() + ", etype:"
					+ velviliaResult.getEtype() + ", msg:" + velviliaResult.getMsg());
		}
		return result;
	}

	public TaskListResult appDetail(Ads ads) {
		TaskListResult result = new TaskListResult();
		ApiResponse velviliaResult = PlatUtils.checkBaseResult(context);
		if (PlatUtils.isInit() && PlatUtils.getCheck()!=0) {
			String reJson = appDetail(ads.getId(), ads.getFrom(), ads.getDid());
			if (reJson != null) {
				ApiResponse taskResult = new ApiResponse(reJson);
				if (taskResult.isIsok()) {
					boolean isok = true;
					String msg = "";
					try {
						JSONObject jo = (JSONObject) new JSONTokener(
								taskResult.getData()).nextValue();
						msg = jo.optString("msg");
						// Only when open is 1 is the nested data.ad.ad object merged into the
						// caller's Ads in place and returned with isok. Otherwise only msg is
						// carried back.
						if (jo.optInt("open") == 1) {
							JSONObject jobj2 = jo.getJSONObject("ad");
							JSONObject jobj = jobj2.getJSONObject("ad");

							ads.fromJson(jobj);
							result.setIsok(true);
							result.setAds(ads);
						}
					} catch (Exception e) {
						LogUtil.LOGE(TAG, e.getMessage(), e);
						isok = false;
					}
					if (isok) {
						// msg is set even on success when the server supplied one.
						if (!TextUtils.isEmpty(msg)) {
							result.setMsg(msg);
						}
					} else {
						result.setMsg(ResourceUtils.getString(context,
								"velvilia_no_search_results"));
					}
				} else {
					result.setMsg("err:" + taskResult.getErr() + ", etype:"
							+ taskResult.getEtype() + ", msg:"
							+ taskResult.getMsg());
				}
			} else {
				result.setMsg(ResourceUtils.getString(context,
						"velvilia_no_search_results"));
			}
		} else {
			result.setIsok(false);
			result.setMsg("err:" + velviliaResult.getErr() + ", etype:"
					+ velviliaResult.getEtype() + ", msg:" + velviliaResult.getMsg());
		}
		return result;

	}

	public void download(Activity activity, Ads ads, boolean showProgress) {
		// Repeated taps within PlatUtils' fast-click window are ignored.
		if (PlatUtils.isFastDoubleClick()) {
			return;
		}
		boolean appInstalled = PlatUtils.checkApkExist(activity,
				ads.getPackageName());
		if (appInstalled) {
			// The package:id preference is set to doing by VerifyTask's install step for status 0
			// tasks. An installed app with that marker is reopened to continue timing instead of
			// being requested again.
			if ("doing".equals(PrefUtil.getString(activity, ads.getPackageName()+ ":" + ads.getId()))&& ads.getStatus() == 0) {
				openInstalledApp(activity, ads);
			} else if (ads.getStatus() == 20) {
				// For status 20 (check-in), if LocalService is already timing this same aid the
				// app is just reopened; otherwise a new check-in request is sent.
				if (LocalService.instance != null&& LocalService.instance.getAid() == ads.getId()) {
					openInstalledApp(activity, ads);
				} else {
					startCheckIn(activity, ads, showProgress);
				}
			} else {
				setupTask(activity, ads, showProgress);
			}
		} else {
			// All apps that are not installed, and installed ones in other states, go through
			// setupTask, which checks installation again itself.
			setupTask(activity, ads, showProgress);
		}
	}

	private void setupTask(Activity activity, Ads ads, boolean showProgress) {
		LogUtil.LOGI(TAG, "setupTask");
		boolean appInstalled = PlatUtils.checkApkExist(activity,
				ads.getPackageName());
		int status = ads.getStatus();
		if (appInstalled) {
			// Statuses 0, 10, 25, 30, 35 and 99 just open the app, and 20 starts a check-in. Any
			// other status does nothing for an installed app.
			switch (status) {
			case 0:
				if (!PlatUtils.openApp(activity, ads.getPackageName())) {
					PlatUtils.showToast(activity, ResourceUtils.getString(
							activity, "velvilia_appinstalled_not"));

				}
				break;
			case 10:
			case 25:
			case 30:
			case 35:
			case 99:
				if (!PlatUtils.openApp(activity, ads.getPackageName())) {
					PlatUtils.showToast(activity, ResourceUtils.getString(
							activity, "velvilia_appinstalled_not"));
				}
				break;
			case 20:
				startCheckIn(activity, ads, showProgress);
				break;
			}
		} else {
			DownloadDao downloadDao = new DownloadDao(activity,
					activity.getPackageName());
			// An existing download record short-circuits the request: queued, paused or running
			// downloads only show a toast and return, while other states fall through to
			// InstallTask.
			DownloadInfo downloadInfo = downloadDao.isDownload(ads.getId());
			if (downloadInfo != null) {
				switch (downloadInfo.mTranslateStatus) {
				case DownloadContract.TRANSLATED_PENDING:
				case DownloadContract.TRANSLATED_PAUSED:
					Toast.makeText(
							activity,
							ResourceUtils.getString(activity,
									"velvilia_download_queued"),
							Toast.LENGTH_LONG).show();
					return;
				case DownloadContract.TRANSLATED_RUNNING:
					// The percent is current bytes over total bytes, e.g. 512000 of 2048000
					// formats as 25%. A non-positive total uses the message without a percent.
					if (downloadInfo.mTotalBytes > 0) {
						Toast.makeText(
								activity,
								
								ResourceUtils
										.getString(
												activity,
												"velvilia_download_running_percent",
												NumberFormat.getPercentInstance()
														.format((double) downloadInfo.mCurrentBytes
																/ downloadInfo.mTotalBytes)),
								Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(
								activity,
								ResourceUtils.getString(activity,
										"velvilia_download_running"),
								Toast.LENGTH_LONG).show();
					}
					return;
				default:
					break;
				}
			}
			// The id string passed to execute is not read by doInBackground, which uses the ads
			// field instead.
			InstallTask datatask = new InstallTask(activity, ads, showProgress);
			datatask.execute(String.valueOf(ads.getId()));
		}
	}

	private void startCheckIn(Activity activity, Ads ads, boolean showProgress) {
		// A null apkUri tells CheckInTask the app is already installed, so on success it opens the
		// app instead of launching the installer.
		CheckInTask datatask = new CheckInTask(activity, ads,
				CheckInTask.CHECKIN, null, showProgress);
		datatask.execute();
	}

	private void openInstalledApp(Activity activity, Ads ads) {
		// When install_jc is 1 and the per-package check flag is explicitly false (it defaults to
		// true when absent), a dialog says the installed package is not the platform's original,
		// and nothing is opened.
		if (PrefUtil.getInt(activity, "install_jc") == 1
				&& !PrefUtil.getBoolean(context, String.format(
						"install_%s_%s_check", ads.getPackageName(),
						ads.getId()), true)) {
			PlatUtils.showJCDlg(activity,
					"温馨提示",
					"当前安装的\""
							+ ads.getName()
							+ "\"非本平台原始安装包,无法得分,请卸载后重新安装！注意不要选择\"软件商店安装\", \"升级安装\",\"安全安装\"等可能替换原始安装包的选项。",
					ads);
			return;
		}

		// Only a successful open records the start time and starts LocalService's COUNTTIMER with
		// the task's expected time, an elapsed-realtime base and a fresh UUID identity token.
		if (PlatUtils.openApp(activity, ads.getPackageName())) {
			int time = PlatUtils.getExpTime(ads);
			// Stored under the package name plus package_installed_time; VerifyTask and
			// CheckInTask later reset this same key to -1 on VERIFY.
			PrefUtil.putLong(activity, ads.getPackageName()
					+ "package_installed_time",
					SystemClock.elapsedRealtime());

			Intent intent = new Intent(activity, LocalService.class);
			intent.setAction("velvilia.plat.intent.action.COUNTTIMER");
			intent.putExtra("aid", ads.getId());
			intent.putExtra("packageName", ads.getPackageName());
			intent.putExtra("millisInFuture", time);
			intent.putExtra("status", ads.getStatus());
			intent.putExtra("elapsedRealtime", SystemClock.elapsedRealtime());
			intent.putExtra("identityToken", UUID.randomUUID().toString());
			activity.startService(intent);
		} else {
			PlatUtils.showToast(activity, ResourceUtils.getString(activity,
					"velvilia_appinstalled_not"));
		}
	}

	/**
	 * Asks the server, through sinstall, whether this task may proceed, then chooses among queue
	 * toasts, re-download, a direct installer launch, VerifyTask or CheckInTask from the local
	 * download record.
	 */
	private final class InstallTask extends AsyncTask<String, String, ApiResponse> {
		private AlertDialog progressDialog;
		private boolean showProgress;

		private Activity activity;
		private Ads ads;

		public InstallTask(Activity activity, Ads ads, boolean showProgress) {
			this.activity = activity;
			this.ads = ads;
			this.showProgress = showProgress;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (showProgress) {
				// The dialog is created before the request and dismissed in onCancelled or at the
				// end of onPostExecute.
				progressDialog = PlatUtils.dialogProgress(activity);
			}
		}

		@Override
		protected ApiResponse doInBackground(String... params) {
			// PlatUtils.getVelviliaConnect supplies the instance that makes the request; a null
			// jsonStr is still wrapped in an ApiResponse.
			String jsonStr = PlatUtils.getVelviliaConnect(activity).sinstall(
					ads.getId(), ads.getFrom(), ads.getDid());
			return new ApiResponse(jsonStr);
		}

		@Override
		protected void onCancelled() {
			if (showProgress && progressDialog != null
					&& progressDialog.isShowing()) {
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
					LogUtil.LOGE(TAG, e.getMessage(), e);
				}
			}
		}

		@Override
		protected void onPostExecute(ApiResponse result) {
			// When the activity is finishing, only the progress dialog is dismissed and nothing
			// else below runs.
			if (activity.isFinishing()) {
				LogUtil.LOGD(TAG, "activity isFinishing");
			} else {
				// handleResult with the tag Status decides whether to continue; a false result
				// skips all processing below.
				if (null != result
						&& result.handleResult(activity,
								"Status")) {
					try {

						JSONObject jo = (JSONObject) new JSONTokener(
								result.getData()).nextValue();
						String msg = jo.optString("msg");
						int dlg = jo.optInt("dlg");// 是否显示弹框,1显示,2用Toast代替
						int open = jo.optInt("open");// 是否允许打开安装包,1允许
						if (dlg == 1) {
							PlatUtils.showErrorDlg(activity, "温馨提示", msg, false);
						} else if (dlg == 2) {
							PlatUtils.showToast(activity, msg);
						}

						// dlg and open are independent, so a message can be shown and the install
						// still go ahead.
						if (open == 1) {
							DownloadDao downloadDao = new DownloadDao(activity,
									activity.getPackageName());
							DownloadInfo downloadInfo = downloadDao
									.isDownload(ads.getId());
							// The download record is looked up again because it may have changed
							// while the request was running.
							if (downloadInfo != null) {
								switch (downloadInfo.mTranslateStatus) {
								case DownloadContract.TRANSLATED_PENDING:
								case DownloadContract.TRANSLATED_PAUSED:
									Toast.makeText(
											activity,
											ResourceUtils
													.getString(
															activity,
															"velvilia_download_queued"),
											Toast.LENGTH_LONG).show();
									break;
								case DownloadContract.TRANSLATED_RUNNING:
									if (downloadInfo.mTotalBytes > 0) {
										Toast.makeText(
												activity,
												ResourceUtils
														.getString(
																activity,
																"velvilia_download_running_percent",
																NumberFormat
																		.getPercentInstance()
																		.format((double) downloadInfo.mCurrentBytes
																				/ downloadInfo.mTotalBytes)),
												Toast.LENGTH_LONG).show();
									} else {
										Toast.makeText(
												activity,
												ResourceUtils
														.getString(
																activity,
																"velvilia_download_running"),
												Toast.LENGTH_LONG).show();
									}
									break;
								case DownloadContract.TRANSLATED_SUCCESSFUL:
									try {
										// Opening and immediately closing the file checks that it
										// still exists. FileNotFoundException jumps to the catch
										// that hides the entry and downloads again.
										downloadDao
												.openDownloadedFile(
														downloadInfo.mId)
												.close();
										// A null PackageInfo means the file cannot be parsed as an
										// APK here. It is reported as requiressdk and its row is
										// marked deleted.
										PackageInfo packageInfo = PlatUtils
												.getApkArchiveInfo(activity,
														downloadInfo.mFileName);
										if (packageInfo != null) {
											// The archive's package must match the one recorded at
											// download time. Otherwise the row is marked deleted
											// and a notequals track event carries the actual
											// package name.
											if (downloadInfo.mAppPack
													.equals(packageInfo.packageName)) {
												Uri fileUri = Uri
														.parse(downloadInfo.mFileName);
												// mFileName may be a plain path or a URI; a path has
												// no scheme and is turned into a file URI.
												if (fileUri.getScheme() == null) {
													fileUri = Uri
															.fromFile(new File(
																	downloadInfo.mFileName));
												}

												if (ads.getStatus() == 0) {

													// Stored expiry, status and from are rewritten only
													// when they differ from the current Ads, so later
													// timing uses current values.
													if (downloadInfo.mAppStatus != ads
															.getStatus()
															|| downloadInfo.mAppExptime != PlatUtils
																	.getExpTime(ads)
															|| downloadInfo.mAppCksNum != ads.getFrom()) {
														LogUtil.LOGI(TAG,
																"updateApp");
														downloadDao
																.updateApp(
																		downloadInfo.mId,
																		PlatUtils
																				.getExpTime(ads),
																		ads.getStatus(),
																		ads.getFrom());
													}
													// Status 0 tasks report the install to the server
													// first; VerifyTask launches the installer only if
													// that reply allows it.
													VerifyTask verifyTask = new VerifyTask(
															activity, ads,
															VerifyTask.INSTALL,
															fileUri,
															ads.getFrom(),
															downloadInfo.mAppDid,
															showProgress);
													verifyTask.execute();
												} else if (ads.getStatus() == 20) {
													if (downloadInfo.mAppStatus != ads
															.getStatus()
															|| downloadInfo.mAppExptime != PlatUtils
																	.getExpTime(ads)
															|| downloadInfo.mAppCksNum != ads.getFrom()) {
														LogUtil.LOGI(TAG,
																"updateApp");
														downloadDao
																.updateApp(
																		downloadInfo.mId,
																		PlatUtils
																				.getExpTime(ads),
																		ads.getStatus(),
																		ads.getFrom());
													}
													// Status 20 tasks go through CheckInTask with the
													// file URI, which launches the installer on success.
													CheckInTask checkInTask = new CheckInTask(
															activity, ads,
															CheckInTask.CHECKIN,
															fileUri,
															showProgress);
													checkInTask.execute();
												} else {
													// Other statuses launch the system installer
													// directly, with no further server call.
													Intent intent = new Intent(
															Intent.ACTION_VIEW);
													intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
													intent.setDataAndType(
															fileUri,
															"application/vnd.android.package-archive");
													activity.startActivity(intent);
												}

											} else {
												PlatUtils
														.showToast(
																activity,
																ResourceUtils
																		.getString(
																				activity,
																				"velvilia_download_pkg_net"));
												int count = downloadDao
														.markRowDeleted(downloadInfo.mId);
												LogUtil.LOGV(
														TAG,
														"packageName equals markRowDeleted count:"
																+ count);
												try {
													JSONObject obj = new JSONObject();
													obj.put(
															"filepackagename",
															packageInfo.packageName);
													downloadInfo
															.logVerboseInfo(obj);
													PlatUtils
															.sendTrackEvent(
																	activity,
																	"packagename",
																	"notequals",
																	obj);
												} catch (Exception e) {
													LogUtil.LOGE(TAG,
															e.getMessage(), e);
												}
											}
										} else {
											PlatUtils.showToast(
													activity,
													ResourceUtils.getString(
															activity,
															"velvilia_download_pkg"));
											int count = downloadDao
													.markRowDeleted(downloadInfo.mId);
											LogUtil.LOGV(
													TAG,
													"Uninatll markRowDeleted count:"
															+ count);
											PlatUtils
													.sendTrackEvent(
															activity,
															"packagename",
															"requiressdk",
															downloadInfo);
										}
										// After a successful download is handled, its entry is
										// hidden through DownloadReceiver, whether or not the
										// package matched.
										Uri uri = ContentUris
												.withAppendedId(
														DownloadContract.ALL_DOWNLOADS_CONTENT_URI,
														downloadInfo.mId);
										Intent removeIntent = new Intent(
												"android.intent.action.DOWNLOAD_HIDE",
												uri, activity,
												DownloadReceiver.class);
										activity.sendBroadcast(removeIntent);
									} catch (FileNotFoundException e) {
										LogUtil.LOGD(TAG,"Failed to open download "+ downloadInfo.mId, e);
										Uri uri = ContentUris.withAppendedId(DownloadContract.ALL_DOWNLOADS_CONTENT_URI,downloadInfo.mId);
										Intent removeIntent = new Intent("android.intent.action.DOWNLOAD_HIDE", uri, activity,DownloadReceiver.class);
										activity.sendBroadcast(removeIntent);
										LogUtil.LOGE(TAG, "STATUS_SUCCESSFUL:" + PlatUtils.getErrorMessage(activity, downloadInfo));
										PlatUtils.download(activity, ads);
									} catch (IOException e) {
										LogUtil.LOGE(TAG, e.getMessage(), e);
									}
									break;
								case DownloadContract.TRANSLATED_FAILED:
									// A failed download is hidden and then restarted from scratch
									// via PlatUtils.download.
									Uri uri = ContentUris.withAppendedId(
											DownloadContract.ALL_DOWNLOADS_CONTENT_URI,
											downloadInfo.mId);
									Intent i = new Intent(
											"android.intent.action.DOWNLOAD_HIDE", uri,
											activity, DownloadReceiver.class);
									activity.sendBroadcast(i);

									LogUtil.LOGE(TAG, "STATUS_FAILED:" + PlatUtils.getErrorMessage(activity, downloadInfo));
									PlatUtils.download(activity, ads);
									break;
								default:
									break;
								}
							} else {
								// With no record, a download starts only if PlatUtils.checkSDCard
								// accepts the task size.
								if (PlatUtils.checkSDCard(activity, ads.getSize())) {
									PlatUtils.download(activity, ads);
								}
							}

						} else {
							LogUtil.LOGW(TAG, "not open");
						}
					} catch (Exception e) {
						LogUtil.LOGE(TAG, e.getMessage(), e);
					}
				}
			}
			if (showProgress && progressDialog != null
					&& progressDialog.isShowing()) {
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
					LogUtil.LOGE(TAG, e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Reports either an install (INSTALL) or a completed timing (VERIFY) for one task through
	 * verifyInstall, sending type as st. It then launches the installer or publishes the award.
	 */
	private final class VerifyTask extends AsyncTask<String, String, ApiResponse> {
		private static final int INSTALL = 1;
		private static final int VERIFY = 9;

		private AlertDialog progressDialog;
		private boolean showProgress;

		private Activity activity;
		private Ads ads;
		private int type;
		private Uri apkUri;
		private int from;
		private long did;

		public VerifyTask(Activity activity, Ads ads, int type, Uri apkUri,
				int from, long did, boolean showProgress) {
			this.activity = activity;
			this.ads = ads;
			this.type = type;
			this.apkUri = apkUri;
			this.from = from;
			this.did = did;
			this.showProgress = showProgress;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (showProgress) {
				progressDialog = PlatUtils.dialogProgress(activity);
			}
		}

		@Override
		protected ApiResponse doInBackground(String... params) {
			String json = PlatUtils.getVelviliaConnect(activity).verifyInstall(
					ads.getId(), type, from, did);
			return new ApiResponse(json);
		}

		@Override
		protected void onCancelled() {
			if (showProgress && progressDialog != null
					&& progressDialog.isShowing()) {
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
					LogUtil.LOGE(TAG, e.getMessage(), e);
				}
			}
		}

		@Override
		protected void onPostExecute(ApiResponse result) {
			// When the activity is finishing, nothing below runs, including the busy reset and the
			// dialog dismissal.
			if (activity.isFinishing()) {
				LogUtil.LOGD(TAG, "activity isFinishing");
			} else {
				if (null != result
						&& result.handleResult(activity,
								"install")) {
					try {

						String installedTime = ads.getPackageName()
								+ "package_installed_time";
						JSONObject jo = (JSONObject) new JSONTokener(
								result.getData()).nextValue();
						final int awarded = jo.optInt("awarded");
						String msg = jo.optString("msg");
						int dlg = jo.optInt("dlg");// 是否显示弹框,1显示,2用Toast代替
						int open = jo.optInt("open");// 是否允许打开安装包,1允许
						if (dlg == 1) {
							PlatUtils.showErrorDlg(activity, "温馨提示", msg, false);
						} else if (dlg == 2) {
							PlatUtils.showToast(activity, msg);
						}
						// For INSTALL with open 1, the installer is started and state is recorded
						// for later steps: from_package 3, install_package_name, and the APK's MD5
						// under package:id:md5.
						if (type == INSTALL) {
							if (open == 1) {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.setDataAndType(apkUri,
										"application/vnd.android.package-archive");
								activity.startActivity(intent);
								PrefUtil.putInt(activity,
										"from_package", 3);
								AdChannel.setFrom(activity, 3);
								PrefUtil.putString(activity,
										"install_package_name",
										ads.getPackageName());
								// apkUri.getPath() is read as a file path, matching the file URI
								// that InstallTask builds for a plain path.
								PrefUtil.putString(activity, String.format(
										"%s:%s:md5", ads.getPackageName(),
										ads.getId()),
										FileUtil.getFileMD5(new File(apkUri
												.getPath())));

								// Only status 0 tasks get the doing marker read by download() and
								// a PENDING.COUNTTIMER start. Unlike the COUNTTIMER starts
								// elsewhere, no identityToken extra is sent.
								if (ads.getStatus() == 0) {
									PrefUtil.putString(
											activity,
											ads.getPackageName() + ":"
													+ ads.getId(), "doing");
									// 开启服务计时
									Intent intentService = new Intent(activity,
											LocalService.class);
									intentService
											.setAction("velvilia.plat.intent.action.PENDING.COUNTTIMER");
									intentService.putExtra("aid", ads.getId());
									intentService.putExtra("packageName",
											ads.getPackageName());
									intentService.putExtra("millisInFuture",
											PlatUtils.getExpTime(ads));
									intentService.putExtra("status",
											ads.getStatus());
									intentService
											.putExtra("elapsedRealtime",
													SystemClock
															.elapsedRealtime());
									activity.startService(intentService);
								}
								PrefUtil.putLong(activity, "click_time",
										System.currentTimeMillis());
								PrefUtil.putLong(activity, installedTime,
										SystemClock.elapsedRealtime());
							} else {
								LogUtil.LOGW(TAG, "not open");
							}
						} else if (type == VERIFY) {
							// For VERIFY, LocalService's remaining time is updated first when the
							// service is running.
							if (LocalService.instance != null) {
								LocalService.instance.setMillisLeft();
							}
							// The UPDATE.POINT broadcast is scoped to this app and carries ads
							// before it is refreshed from data.ad.ad. A missing ad object throws
							// into the catch and skips the success broadcast.
							if (awarded > 0) {
								Intent intent = new Intent(
										"velvilia.plat.intent.action.ADS.UPDATE.POINT");
								intent.setPackage(activity.getPackageName());
								intent.putExtra("ads", ads);
								activity.sendBroadcast(intent);
								JSONObject jobj2 = jo.getJSONObject("ad");
								JSONObject jobj = jobj2.getJSONObject("ad");
								ads.fromJson(jobj);
							}
							// Removing the doing marker and setting the installed time to -1 stops
							// download() from treating the task as in progress.
							PrefUtil.remove(activity, ads.getPackageName()
									+ ":" + ads.getId());
							PrefUtil.putLong(activity, installedTime, -1);

							Intent intent = new Intent(
									"velvilia.plat.intent.action.ADS.VERIFY.SUCCESS");
							intent.setPackage(activity.getPackageName());
							intent.putExtra("ads", ads);
							activity.sendBroadcast(intent);
						}
					} catch (Exception e) {
						LogUtil.LOGE(TAG, e.getMessage(), e);
					}
				}
				// The service's busy flag is cleared after every result that reaches this branch,
				// whether handleResult passed or not.
				if (LocalService.instance != null) {
					LocalService.instance.busy.set(false);
				}
				if (showProgress && progressDialog != null
						&& progressDialog.isShowing()) {
					try {
						progressDialog.dismiss();
					} catch (Exception e) {
						LogUtil.LOGE(TAG, e.getMessage(), e);
					}
				}
			}
		}
	}

	/**
	 * Same shape as VerifyTask but reports through cinstall. CHECKIN either opens an installed app
	 * or installs from apkUri, and VERIFY publishes the check-in result.
	 */
	private final class CheckInTask extends
			AsyncTask<String, String, ApiResponse> {
		private static final int CHECKIN = 2;
		private static final int VERIFY = 9;

		private AlertDialog progressDialog;
		private boolean showProgress;

		private Activity activity;
		private Ads ads;
		private int type;
		private Uri apkUri;

		public CheckInTask(Activity activity, Ads ads, int type, Uri apkUri,
				boolean showProgress) {
			this.activity = activity;
			this.ads = ads;
			this.type = type;
			this.apkUri = apkUri;
			this.showProgress = showProgress;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (showProgress) {
				progressDialog = PlatUtils.dialogProgress(activity);
			}
		}

		@Override
		protected ApiResponse doInBackground(String... params) {
			String json = PlatUtils.getVelviliaConnect(activity).cinstall(
					ads.getId(), type);
			return new ApiResponse(json);
		}

		@Override
		protected void onCancelled() {
			if (showProgress && progressDialog != null
					&& progressDialog.isShowing()) {
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
					LogUtil.LOGE(TAG, e.getMessage(), e);
				}
			}
		}

		@Override
		protected void onPostExecute(ApiResponse result) {
			if (activity.isFinishing()) {
				LogUtil.LOGD(TAG, "activity isFinishing");
			} else {
				if (null != result
						&& result.handleResult(activity,
								"CheckIn")) {
					try {

						String installedTime = ads.getPackageName()
								+ "package_installed_time";
						JSONObject jo = (JSONObject) new JSONTokener(
								result.getData()).nextValue();
						final int awarded = jo.optInt("awarded");
						String msg = jo.optString("msg");
						int dlg = jo.optInt("dlg");// 是否显示弹框,1显示,2用Toast代替
						int open = jo.optInt("open");// 是否允许打开安装包,1允许
						if (dlg == 1) {
							PlatUtils.showErrorDlg(activity, "温馨提示", msg, false);
						} else if (dlg == 2) {
							PlatUtils.showToast(activity, msg);
						}
						if (type == CHECKIN) {
							if (open == 1) {
								// A null apkUri means the app is already installed: it is opened,
								// and a COUNTTIMER with a new identity token is started.
								if (apkUri == null) {
									if (PlatUtils.openApp(activity,
											ads.getPackageName())) {
										PrefUtil.putLong(activity,
												installedTime,
												SystemClock.elapsedRealtime());
										// 开启签到打点
										Intent intentService = new Intent(
												activity, LocalService.class);
										intentService
												.setAction("velvilia.plat.intent.action.COUNTTIMER");
										intentService.putExtra("aid",
												ads.getId());
										intentService.putExtra("packageName",
												ads.getPackageName());
										intentService.putExtra(
												"millisInFuture",
												PlatUtils.getExpTime(ads));
										intentService.putExtra("status",
												ads.getStatus());
										intentService
												.putExtra(
														"elapsedRealtime",
														SystemClock
																.elapsedRealtime());
										intentService
												.putExtra(
														"identityToken",
														UUID.randomUUID()
																.toString());
										activity.startService(intentService);
									} else {
										PlatUtils
												.showToast(
														activity,
														ResourceUtils
																.getString(
																		activity,
																		"velvilia_appinstalled_not"));
									}
								} else {
									// With a downloaded file, the installer is launched and the
									// same prefs as VerifyTask's INSTALL branch are written. A
									// PENDING.COUNTTIMER then starts, here for any status.
									Intent intent = new Intent(
											Intent.ACTION_VIEW);
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									intent.setDataAndType(apkUri,
											"application/vnd.android.package-archive");
									activity.startActivity(intent);
									PrefUtil.putInt(activity,
											"from_package", 3);
									AdChannel.setFrom(activity, 3);
									PrefUtil.putString(activity,
											"install_package_name",
											ads.getPackageName());
									PrefUtil.putString(
											activity,
											String.format("%s:%s:md5",
													ads.getPackageName(),
													ads.getId()), FileUtil
													.getFileMD5(new File(apkUri
															.getPath())));

									PrefUtil.putLong(activity, "click_time",
											System.currentTimeMillis());
									PrefUtil.putLong(activity, installedTime,
											SystemClock.elapsedRealtime());

									Intent intentService = new Intent(
											activity, LocalService.class);
									intentService
											.setAction("velvilia.plat.intent.action.PENDING.COUNTTIMER");
									intentService.putExtra("aid", ads.getId());
									intentService.putExtra("packageName",
											ads.getPackageName());
									intentService.putExtra("millisInFuture",
											PlatUtils.getExpTime(ads));
									intentService.putExtra("status",
											ads.getStatus());
									intentService
											.putExtra("elapsedRealtime",
													SystemClock
															.elapsedRealtime());
									activity.startService(intentService);
								}
							} else {
								LogUtil.LOGW(TAG, "not open");
							}
						} else if (type == VERIFY) {
							// VERIFY mirrors VerifyTask's branch but broadcasts CHECK.SUCCESS,
							// leaves the package:id marker in place, and does not touch
							// LocalService's busy flag.
							if (LocalService.instance != null) {
								LocalService.instance.setMillisLeft();
							}
							if (awarded > 0) {
								Intent intent = new Intent(
										"velvilia.plat.intent.action.ADS.UPDATE.POINT");
								intent.setPackage(activity.getPackageName());
								intent.putExtra("ads", ads);
								activity.sendBroadcast(intent);
								JSONObject jobj2 = jo.getJSONObject("ad");
								JSONObject jobj = jobj2.getJSONObject("ad");
								ads.fromJson(jobj);
							}

							PrefUtil.putLong(activity, installedTime, -1);
							Intent intent = new Intent(
									"velvilia.plat.intent.action.ADS.CHECK.SUCCESS");
							intent.setPackage(activity.getPackageName());
							intent.putExtra("ads", ads);
							activity.sendBroadcast(intent);

						}
					} catch (Exception e) {
						LogUtil.LOGE(TAG, e.getMessage(), e);
					}
				}
				if (showProgress && progressDialog != null
						&& progressDialog.isShowing()) {
					try {
						progressDialog.dismiss();
					} catch (Exception e) {
						LogUtil.LOGE(TAG, e.getMessage(), e);
					}
				}
			}
		}
	}
}
