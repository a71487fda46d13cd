/*
 * Static client for the app's backend. Most methods follow one path: they fill a JSONObject with
 * request fields, enrich it through addValues (which calls addDeviceInfo, which calls
 * addWifiInfo), and pass it with a relative path to Jni.J().j6, wrapping the returned string in an
 * ApiResult. A smaller group talks HTTP directly through the OkHttp client from HttpClients and
 * closes each response body in a finally block: checkUpdate, authurl, totalDami, http, webviewGet,
 * webviewPost, isConnected and qzone_upload_pic. Shared state is the domain resolved at class
 * load, the lazily cached apptk, and a counter kept in UserInfo that each addValues call raises
 * and saves. When a field cannot be added, the error is logged and the request still goes out with
 * the fields gathered so far.
 */
package me.ixroza.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;

import me.ixroza.R;

import velvilia.plat.AdChannel;
import velvilia.plat.lib.LogUtil;
import velvilia.plat.util.DeviceUtil;
import velvilia.plat.util.HttpClients;
import velvilia.plat.util.PlatUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Client {
    private static final String logTag = LogUtil.makeLogTag(Client.class);
    /**
     * Resolved once, when the class loads. getDomain returns it, and the direct HTTP methods and
     * push and report put it in front of their paths.
     */
    private static final String domain = Jni.J().j1("dA$xZ1A63iCcwNn0N&5PQR6f");
    /**
     * Empty until getApptk first fills it. If Jni.J().j2 returns an empty string, the field stays
     * empty and the lookup runs again on the next call.
     */
    private static String apptk="";
	public static final int MIN = 100;

    /**
     * Each template has two %s placeholders, filled in order for the tk and uk query parameters,
     * for example with String.format.
     */
    public static final String 	LOTTERY_URL  ="/v2/lottery?ck=android&vk=new&tk=%s&uk=%s";
    public static final String 	GIFT_URL  ="/v2/igifts2?ck=android2&vk=new&tk=%s&uk=%s";


    public static final String   RANK_URL         ="/v2/users/week_rank_list?ck=android&vk=new&tk=%s&uk=%s";
    public static final String   SLAVES_URL       ="/v2/slaves/my?ck=android&vk=new&tk=%s&uk=%s";
    public static final String   SHAREDAMI_DETAIL_URL="/v2/users/share_task_detail?ck=android&vk=new&tk=%s&uk=%s";
    public static final String   OTHER_URL        ="/t/v3.1/deeplist?ck=android&vk=new&tk=%s&uk=%s";
    public static final String   LUCKY_URL       ="/v2/lucky_draw?vk=new&ck=android&tk=%s&uk=%s";
    public static final String   ME_URL          ="/v2/users/me?ck=android&vk=new&tk=%s&uk=%s";
    public static final String   MORE_URL        ="/v2/users/more?ck=android&vk=new&tk=%s&uk=%s";
    public static final String   PROMOTE_URL     ="/v2/users/promote?ck=android&vk=new&tk=%s&uk=%s";
    public static final String   MYTASKS_URL     ="/v2/users/my_tasks2?ck=android&vk=new&tk=%s&uk=%s";
    public static final String   SHARE_HELP_URL  ="/tasks/v2.5/share_help?ck=android&vk=new&tk=%s&uk=%s";
    public static final String   URL_INVITE_INVTITES ="/v2/users/my_invites2?ck=android&vk=new&tk=%s&uk=%s";
    public static final String   URL_INVITE_VIP     ="/v2/users/vip?ck=android&vk=new&tk=%s&uk=%s";
    public static final String   URL_ZHUANPAN       ="/events/zhuanpan?ck=android&vk=new&tk=%s&uk=%s";
    public static final String   FEEDBACK_URL    ="/v2/users/feedback?ck=android&vk=new&tk=%s&uk=%s";
    /**
     * Ends with "tk=", so the caller appends the user token. checkinAndTask builds the same path
     * inline rather than using this constant.
     */
    public static final String   URL_CT = "/tasks/checkin_and_task.json?tk=";
    public static final String   URL_BROWSER_SHARE = "/tasks/share_explorer";

    /**
     * Holds the same path and query that forget builds inline before appending the apptk.
     */
    public static final String  FORGET_URL = "/u/chpass2.json?ck=android&apptk=";
    /**
     * Same path that wxHongbao builds inline; the user token is appended after "tk=".
     */
    public static final String   WX_HONGBAO="/users/bind_weixin.json?tk=";

	/**
	 * The canned failure bodies in http use this same "error" value for etype.
	 */
	public static final String ERROR = "error";
	public static final String WARNING = "warning";

	/**
	 * Issues a GET to the update endpoint and returns the parsed body on a 2xx reply. On a DNS
	 * failure the result has errstr "unknown host". On any other exception, including a non-2xx
	 * status, errstr is the exception's message. The method never throws.
	 */
	public static ApiResult checkUpdate(Context context,String pos){
		ApiResult apiResult=new ApiResult();
		Response response = null;
		try {
		    // Channel string from AppUtils.getSourcing, called with a literal default. Other
		    // methods call it with other literals.
		    String src = AppUtils.getSourcing(context, "android 0.03 main");  
			// Builds the query in order. Model, OS release and channel are URL-encoded as UTF-8.
			// pos is appended raw, so callers must pass a value that is already URL-safe. tt is
			// the current time in milliseconds, which makes each URL distinct.
			StringBuffer buffer=new StringBuffer(getDomain()+"/app/v1.0/update.json?apptk="+getApptk(context));
			buffer.append("&os=").append(URLEncoder.encode(Build.MODEL,"UTF-8"))
			.append("&sw=").append(URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8"))
			.append("&ver=").append("3.62")
			.append("&yg=").append(0)
			.append("&src=").append(URLEncoder.encode(src,"UTF-8"))//添加渠道参数
			.append("&pos=").append(pos)
			.append("&tt=").append(System.currentTimeMillis())
			.append("&btime=").append(context.getString(R.string.ixroza_build_time))
            .append("&bhost=").append(context.getString(R.string.ixroza_build_host))
            .append("&brevision=").append(context.getString(R.string.ixroza_build_revision));
				
			
			String url=buffer.toString();
			LogUtil.LOGI(logTag, "url:"+url);
			// Installs a CookieManager backed by OkPersistentCookieStore, with ACCEPT_ALL policy,
			// on the client from HttpClients before the call. Cookies saved from earlier replies
			// are therefore sent, and new ones are kept.
			OkHttpClient okHttpClient=HttpClients.getOkHttpClient();
            okHttpClient.setCookieHandler(new CookieManager(
                    new OkPersistentCookieStore(context),
                    CookiePolicy.ACCEPT_ALL));
			Request request = new Request.Builder().url(url).build();
			response = okHttpClient.newCall(request).execute();
		 	// On a non-2xx reply, errstr is set to "status" plus the code. The IOException thrown
		 	// below then lands in the generic catch, which replaces errstr with "Unexpected code"
		 	// plus the response message.
		 	if (response.isSuccessful()) {
		    String data = response.body().string();
		    LogUtil.LOGD(logTag, "response result:"+data);
		    apiResult=new ApiResult(data);
		 	}else{
		 		apiResult.setErrstr("status "+ response.code());
		    LogUtil.LOGE(logTag, response.toString());
		    throw new IOException("Unexpected code " + response.message());
		 	}
		} catch (UnknownHostException e) {
            LogUtil.LOGE(logTag, e.getMessage(), e);
            apiResult.setErrstr("unknown host");
        }catch (Exception e) {
            LogUtil.LOGE(logTag, e.getMessage(), e);
            apiResult.setErrstr(e.getMessage());
        }finally {
            if (response != null && response.body() != null) {
                try {
                    response.body().close();
                } catch (IOException e) {
                    LogUtil.LOGE(logTag, e.getMessage(), e);
                }
            }
        }
		return apiResult;
	}
	
	/**
	 * Registration request. The payload carries a signature, the channel, the timestamp used
	 * inside the signature, an optional invite code, and the common fields from addValues.
	 */
	public static ApiResult reg20(String inviteCode,Context context) {
		JSONObject json = new JSONObject();
		try {
			String src = AppUtils.getSourcing(context, "android 0.01 main");
			long tmp = System.currentTimeMillis();

			// The signature input is apptk, IMEI, channel, timestamp and device, joined by colons,
			// then MD5-hashed. With apptk "A", IMEI "I", channel "S", tmp 123 and device "D", the
			// hashed text is "A:I:S:123:D". tmp is also sent on its own.
			StringBuffer buffer = new StringBuffer(getApptk(context));
			buffer.append(":").append(DeviceUtil.getImei()).append(":")
					.append(src).append(":").append(tmp).append(":")
					.append(DeviceUtil.getDevice());
			json.put("sig", AppUtils.md5(buffer.toString()));
			json.put("src", src);
			json.put("tmp", tmp);	
			// The invite code goes under xx01 only when AppUtils.isEmpty rejects it as empty;
			// otherwise the key is absent.
			if(!AppUtils.isEmpty(inviteCode)) json.put("xx01", inviteCode);

			addValues(json ,context);

		} catch (Exception e) {
			LogUtil.LOGE(logTag, e.getMessage(), e);
		}

		// Only a relative path with the apptk is passed to j6, without the domain. push and report
		// pass a full URL instead.
		String url = "/users/v3.1/reg.json?apptk=" + getApptk(context);
		String data = Jni.J().j6(context , json, url);

		return new ApiResult(data);
	}
	
	/**
	 * Activation request. Unlike reg20, it has no signature and calls addDeviceInfo directly
	 * rather than addValues, so the UserInfo counter is not raised and no user token is added.
	 */
	public static ApiResult activate(String inviteCode,Context context) {
		String networkType = DeviceUtil.getNetType(context);
		JSONObject json = new JSONObject();
		try {
			String src = AppUtils.getSourcing(context, "android 0.01 main");
			json.put("imei", DeviceUtil.getImei());
			json.put("src", src);
			json.put("device", DeviceUtil.getDevice());
			json.put("imsi", DeviceUtil.getImsi());
			json.put("netType", networkType);
			json.put("oper", DeviceUtil.getOperator(context));
			if(!AppUtils.isEmpty(inviteCode)) json.put("xx01", inviteCode);

		// addDeviceInfo is inside the try, so it is skipped when an earlier put or DeviceUtil call
		// throws. In that case no package, version, ID or Wi-Fi fields are sent.
		addDeviceInfo(json, context);
		} catch (Exception e) {
			LogUtil.LOGE(logTag, e.getMessage(), e);
		}

		String url = "/app/v2.5/activate.json?apptk=" + getApptk(context);
		String data = Jni.J().j6(context, json, url);

		return new ApiResult(data);
	}
	
	/**
	 * Sends a small payload: the user string, the IMEI and the current time. It does not call
	 * addValues and is addressed with the apptk rather than a user token.
	 */
	public static ApiResult token(Context context,String user) {
		JSONObject json = new JSONObject();
		try {
			json.put("u", user);
			json.put("d", DeviceUtil.getImei());
			json.put("t", System.currentTimeMillis());
		} catch (Exception e) {
			LogUtil.LOGE(logTag, e.getMessage(), e);
		}

		String url = "/u/v3.0/pre.json?apptk=" + getApptk(context);
		String data = Jni.J().j6(context, json, url);
		return new ApiResult(data);
	}
	
	/**
	 * Login with the stored credentials. The uid, sec and tk values come from the UserInfo
	 * singleton, and ptk comes from the caller.
	 */
	public static ApiResult login(Context ctx,String ptk) {  
		UserInfo user = UserInfo.getInstance(ctx);
		String networkType = DeviceUtil.getNetType(ctx);
		JSONObject json = new JSONObject();
		try {
			String src = AppUtils.getSourcing(ctx, "android 0.04 main"); 
			json.put("uid", user.getUid());
			json.put("sec", user.getSec());
			json.put("src", src);
			json.put("netType", networkType);
			json.put("oper", DeviceUtil.getOperator(ctx));
			json.put("tk", user.getTk());
			json.put("ptk", ptk);

			addValues(json ,ctx);

		} catch (Exception e) {
			LogUtil.LOGE(logTag, e.getMessage(), e);
		}

		String url = "/u/v3.1/login.json?apptk=" + getApptk(ctx);
		String data = Jni.J().j6(ctx , json, url);

		return new ApiResult(data);
	}
	
	/**
	 * Email-and-password login. Only the MD5 hash of the password is placed under "pass"; the
	 * email is sent as given.
	 */
	public static ApiResult loginPassword(String ptk,String email, String password,Context context) {
	
		String networkType = DeviceUtil.getNetType(context);
		JSONObject json = new JSONObject();
		try {
 		    String src = AppUtils.getSourcing(context, "android 0.05 main");  
			json.put("email", email);
			json.put("pass", AppUtils.md5(password));
			json.put("src", src);
			json.put("netType", networkType);
			json.put("oper", DeviceUtil.getOperator(context));
			json.put("ptk", ptk); 
			addValues(json ,context);

		} catch (Exception e) {
			LogUtil.LOGE(logTag, e.getMessage(), e);
		}

		String url = "/u/v3.1/login_p.json?apptk=" + getApptk(context);
		String data = Jni.J().j6(context , json, url);

		return new ApiResult(data);
	}
	
	/**
	 * GET request for an auth URL of the given type, using the user token. Unlike checkUpdate, it
	 * installs no cookie handler, so it uses the client's existing configuration.
	 */
	public static ApiResult authurl(String type,Context context) {
		ApiResult apiResult=new ApiResult();
		UserInfo user = UserInfo.getInstance(context);
		Response response = null;
		try {
			StringBuffer buffer=new StringBuffer(getDomain()+"/syncs/v1.0/auth_url.json?tk=");
			buffer.append(user.getTk())
			.append("&type=").append(type)
			.append("&tt=").append(System.currentTimeMillis());
			// Removes every space from the whole URL, not just from the type. A type of "a b"
			// becomes "ab", and any space in the token is removed too.
			String url=buffer.toString().replaceAll(" ", "");
			LogUtil.LOGI(logTag, "url:"+url);
			Request request = new Request.Builder().url(url).build();
			response = HttpClients.getOkHttpClient().newCall(request).execute();
		 	if (response.isSuccessful()) {
		    String data = response.body().string();
		    // Only a 2xx reply yields a parsed ApiResult. Any exception leaves a fresh ApiResult
		    // whose errstr is the exception message.
		    apiResult=new ApiResult(data);
		 	}else{
		    LogUtil.LOGE(logTag, response.toString());
		    throw new IOException("Unexpected code " + response.message());
		 	}
		} catch (Exception e) {
            LogUtil.LOGE(logTag, e.getMessage(), e);
            apiResult.setErrstr(e.getMessage());
        }finally {
            if (response != null && response.body() != null) {
                try {
                    response.body().close();
                } catch (IOException e) {
                    LogUtil.LOGE(logTag, e.getMessage(), e);
                }
            }
        }
		return apiResult;
	}
	
	/**
	 * Account update. The sub-user id goes under "tid", and a password is added only when
	 * TextUtils.isEmpty rejects it as empty. An empty or null password therefore omits "pass"
	 * entirely instead of sending the hash of an empty string.
	 */
	public static ApiResult account(String subuid, String email,String nick, String password,Context context) {
		JSONObject json = new JSONObject();
		try {
			json.put("tid", subuid);
			json.put("email", email);
			json.put("nick", nick);

			if(!TextUtils.isEmpty(password)){
				json.put("pass", AppUtils.md5(password));
			}
			addValues(json, context);
		} catch (Exception e) {
			LogUtil.LOGE(logTag, e.getMessage(), e);
		}
		String url = "/users/v2.5/account.json?tk=" + UserInfo.getInstance(context).getTk();
		String data = Jni.J().j6(context , json, url);

		return new ApiResult(data);
	}
	
	/**
	 * Check-in request carrying the task id and a caller-supplied type string, plus the common
	 * fields.
	 */
	public static ApiResult checkin(String tid, Context context,String type) {
		JSONObject json = new JSONObject();
		try {
			json.put("tid", tid);
			json.put("type", type);
 
			addValues(json, context);
		} catch (Exception e) {
			LogUtil.LOGE(logTag, e.getMessage(), e);
		}
		String url = "/tasks/v2.6/checkin.json?tk=" + UserInfo.getInstance(context).getTk();
		String data = Jni.J().j6(context, json, url);

		return new ApiResult(data);
	}
	
	/**
	 * Share request that sends only the given id under "tid", plus the common fields.
	 */
	public static ApiResult share(String subuid, Context context) {
		JSONObject json = new JSONObject();
		try {
			json.put("tid",subuid);

			addValues(json, context);
		} catch (Exception e) {
			LogUtil.LOGE(logTag, e.getMessage(), e);
		}

		String url = "/tasks/v2.5/share.json?tk=" + UserInfo.getInstance(context).getTk();
		String data = Jni.J().j6(context, json, url);

		return new ApiResult(data);
	}
	
	/**
	 * Install-verification request. The package name is added after addValues and only when
	 * non-empty. addValues writes no "packageName" key, so the order does not change the payload.
	 */
	public static ApiResult verifyInstall(String subuid,String packageName,Context context) {
		JSONObject json = new JSONObject();
		try {
			json.put("tid", subuid);
 
			addValues(json, context);

			if(!AppUtils.isEmpty(packageName)){
				json.put("packageName", packageName);
			}
		} catch (Exception e) {
			LogUtil.LOGE(logTag, e.getMessage(), e);
		}

		String url = "/tasks/v2.5/vinstall.json?tk=" + UserInfo.getInstance(context).getTk();
		String data = Jni.J().j6(context, json, url);

		return new ApiResult(data);
	}
	
	/**
	 * Same payload as verifyInstall, sent to the cinstall endpoint.
	 */
	public static ApiResult cinstall(String subuid,String packageName,Context context) {
		JSONObject json = new JSONObject();
		try {
			json.put("tid", subuid);
 
			addValues(json, context);

			if(!AppUtils.isEmpty(packageName)){
				json.put("packageName", packageName);
			}
		} catch (Exception e) {
			LogUtil.LOGE(logTag, e.getMessage(), e);
		}

		String url = "/tasks/v2.5/cinstall.json?tk=" + UserInfo.getInstance(context).getTk();
		String data = Jni.J().j6(context, json, url);

		return new ApiResult(data);
	}
	
	/**
	 * Status query for a task id, posted to the status endpoint.
	 */
	public static ApiResult sinstall(String tid,Context context) {
		JSONObject json = new JSONObject();
		try {
			json.put("tid", tid);

			addValues(json, context);
		} catch (Exception e) {
			LogUtil.LOGE(logTag, e.getMessage(), e);
		}

		String url = "/tasks/v2.5/status.json?tk=" + UserInfo.getInstance(context).getTk();
		String data = Jni.J().j6(context, json, url);

		return new ApiResult(data);
	}
	
	/**
	 * Sends the share id under "tid" to the share-status endpoint.
	 */
	public static ApiResult statusValid(Context context,String shareId){
		JSONObject json = new JSONObject();
		try {
			json.put("tid", shareId);
			addValues(json, context);
		} catch (Exception e) {
			LogUtil.LOGE(logTag, e.getMessage(), e);
		}
		String url = "/tasks/v2.5/share_status.json?tk=" + UserInfo.getInstance(context).getTk();
		String data = Jni.J().j6(context, json, url);
		return new ApiResult(data);
	}
	
	/**
	 * Sends the share id, platform and can_add flag. can_add stays a string, exactly as the caller
	 * passes it.
	 */
	public static ApiResult sharepoints(Context context, String shareId,String platform ,String canAdd) {
		JSONObject json = new JSONObject();
		try {
			json.put("tid", shareId);
			json.put("platform", platform);
			json.put("can_add", canAdd);

			addValues(json, context);
		} catch (Exception e) {
			LogUtil.LOGE(logTag, e.getMessage(), e);
		}
		String url = "/tasks/v2.5/vshare.json?tk=" + UserInfo.getInstance(context).getTk();
		String data = Jni.J().j6(context, json, url);

		return new ApiResult(data);
	}
	
	/**
	 * The openUrl argument is sent under "cat", alongside the app name and an optional package
	 * name.
	 */
	public static ApiResult ckWalls(String openUrl, String subuid,String packageName,String appName, Context context) {
		JSONObject json = new JSONObject();
		try {
			json.put("tid", subuid);
			json.put("cat", openUrl);
			json.put("appName", appName);

			addValues(json, context);
			if(!AppUtils.isEmpty(packageName)){
				json.put("packageName", packageName);
			}

		} catch (Exception e) {
			LogUtil.LOGE(logTag, e.getMessage(), e);
		}

		String url = "/tasks/v2.5/ckwalls.json?tk=" + UserInfo.getInstance(context).getTk();
		String data = Jni.J().j6(context, json, url);

		return new ApiResult(data);
	}
	
	/**
	 * First of many points reports with the same shape: task id, balance before (bp) and after
	 * (ap) as strings, the common fields, then a package name read from a Prefs key specific to
	 * the method. Here, as in several siblings, the stored value loses its last character. A
	 * stored "abcd" is sent as "abc".
	 */
	public static ApiResult wpoints(String tid, String balanceBefore, String balanceAfter, Context context,String type) {
		JSONObject json = new JSONObject();
		try {
			json.put("tid", tid);
			json.put("bp", balanceBefore);
			json.put("ap", balanceAfter);
			json.put("type", type);

			addValues(json, context);

			String savedPackageNames=Prefs.getString(context, "acttaskdetailwaps_package_name");
			// The substring runs only when AppUtils.isEmpty treats the value as non-empty. If the
			// saved value is missing or empty, no packageName is sent.
			if(!AppUtils.isEmpty(savedPackageNames))     json.put("packageName", savedPackageNames.substring(0, savedPackageNames.length()-1));
		} catch (Exception e) {
			LogUtil.LOGE(logTag, e.getMessage(), e);
		}

		String url = "/tasks/v2.5/wpoints.json?tk=" + UserInfo.getInstance(context).getTk();
		String data = Jni.J().j6(context, json, url);

		return new ApiResult(data);
	}
	
	/**
	 * Same pattern as wpoints without the type field. It reads its own Prefs key and trims the
	 * last character.
	 */
	public static ApiResult tpoints(String tid, String balanceBefore, String balanceAfter, Context context) {
		JSONObject json = new JSONObject();
		try {
			json.put("tid", tid);
			json.put("bp", balanceBefore);
			json.put("ap", balanceAfter);

			addValues(json, context);

			String savedPackageNames=Prefs.getString(context, "acttaskdetailtapjoy_package_name");
			if(!AppUtils.isEmpty(savedPackageNames))      json.put("packageName", savedPackageNames.substring(0, savedPackageNames.length()-1));
		} catch (Exception e) {
			LogUtil.LOGE(logTag, e.getMessage(), e);
		}

		String url = "/tasks/v2.5/tpoints.json?tk=" + UserInfo.getInstance(context).getTk();
		String data = Jni.J().j6(context, json, url);

		return new ApiResult(data);
	}
	
	/**
	 * Same points pattern with its own Prefs key. It trims the last character and posts to
	 * dpoints.
	 */
	public static ApiResult dpoints(String tid, String balanceBefore, String balanceAfter, Context context) {
		JSONObject json = new JSONObject();
		try {
			json.put("tid", tid);
			json.put("bp", balanceBefore);
			json.put("ap", balanceAfter);

			addValues(json, context);

			String savedPackageNames=Prefs.getString(context, "acttaskdetaildianjoy_package_name");
			if(!AppUtils.isEmpty(savedPackageNames))      json.put("packageName", savedPackageNames.substring(0, savedPackageNames.length()-1));
		} catch (Exception e) {
			LogUtil.LOGE(logTag, e.getMessage(), e);
		}

		String url = "/tasks/v2.5/dpoints.json?tk=" + UserInfo.getInstance(context).getTk();
		String data = Jni.J().j6(context, json, url);

		return new ApiResult(data);
	}
	
	/**
	 * Same points pattern with its own Prefs key. It trims the last character and posts to
	 * dtpoints.
	 */
	public static ApiResult dtpoints(String tid, String balanceBefore, String balanceAfter, Context context) {
		JSONObject json = new JSONObject();
		try {
			json.put("tid", tid);
			json.put("bp", balanceBefore);
			json.put("ap", balanceAfter);

			addValues(json, context);

			String savedPackageNames=Prefs.getString(context, "acttaskdetaildatou_package_name");
			if(!AppUtils.isEmpty(savedPackageNames))      json.put("packageName", savedPackageNames.substring(0, savedPackageNames.length()-1));
		} catch (Exception e) {
			LogUtil.LOGE(logTag, e.getMessage(), e);
		}

		String url = "/tasks/v2.5/dtpoints.json?tk=" + UserInfo.getInstance(context).getTk();
		String data = Jni.J().j6(context, json, url);

		return new ApiResult(data);
	}

	/**
	 * Same points pattern with its own Prefs key. It trims the last character and posts to
	 * jpoints.
	 */
	public static ApiResult jpoints(String tid, String balanceBefore, String balanceAfter, Context context) {
		JSONObject json = new JSONObject();
		try {
			json.put("tid", tid);
			json.put("bp", balanceBefore);
			json.put("ap", balanceAfter);

			addValues(json, context);

			String savedPackageNames=Prefs.getString(context, "acttaskdetailjuzi_package_name");
			if(!AppUtils.isEmpty(savedPackageNames))      json.put("packageName", savedPackageNames.substring(0, savedPackageNames.length()-1));
		} catch (Exception e) {
			LogUtil.LOGE(logTag, e.getMessage(), e);
		}

		String url = "/tasks/v2.5/jpoints.json?tk=" + UserInfo.getInstance(context).getTk();
		String data = Jni.J().j6(context, json, url);

		return new ApiResult(data);
	}
	
	/**
	 * Same points pattern with its own Prefs key. It trims the last character and posts to
	 * adpoints.
	 */
	public static ApiResult adpoints(String tid, String balanceBefore, String balanceAfter, Context context) {
		JSONObject json = new JSONObject();
		try {
			json.put("tid", tid);
			json.put("bp", balanceBefore);
			json.put("ap", balanceAfter);

			addValues(json, context);

			String savedPackageNames=Prefs.getString(context, "acttaskdetailappdriver_package_name");
			if(!AppUtils.isEmpty(savedPackageNames))         json.put("packageName", savedPackageNames.substring(0, savedPackageNames.length()-1));
		} catch (Exception e) {
			LogUtil.LOGE(logTag, e.getMessage(), e);
		}

		String url = "/tasks/v2.5/adpoints.json?tk=" + UserInfo.getInstance(context).getTk();
		String data = Jni.J().j6(context, json, url);
 
		return new ApiResult(data);
	}

	/**
	 * A points report without balances: only the task id, the common fields and a trimmed package
	 * name from its Prefs key.
	 */
	public static ApiResult umpoints(String tid, Context context) {
		JSONObject json = new JSONObject();
		try {
			json.put("tid", tid);

			addValues(json, context);

			String savedPackageNames=Prefs.getString(context, "acttaskdetailumeng_package_name");
			if(!AppUtils.isEmpty(savedPackageNames))      json.put("packageName", savedPackageNames.substring(0, savedPackageNames.length()-1));
		} catch (Exception e) {
			LogUtil.LOGE(logTag, e.getMessage(), e);
		}

		String url = "/tasks/v2.5/umpoints.json?tk=" + UserInfo.getInstance(context).getTk();
		String data = Jni.J().j6(context, json, url);

		return new ApiResult(data);
	}
	
	/**
	 * Points report that also sends the caller's paramsStr under order_info. The package name from
	 * its Prefs key is trimmed.
	 */
	public static ApiResult ypoints(String subid,String balanceBefore,String balanceAfter,String paramsStr, Context context) {
		JSONObject json = new JSONObject();
		try {
			json.put("tid", subid);
			json.put("bp", balanceBefore);
			json.put("ap", balanceAfter);
			json.put("order_info", paramsStr);

			addValues(json, context);

			String savedPackageNames=Prefs.getString(context, "acttaskdetailyoumi_package_name");
			if(!AppUtils.isEmpty(savedPackageNames))      json.put("packageName", savedPackageNames.substring(0, savedPackageNames.length()-1));
		} catch (Exception e) {
			LogUtil.LOGE(logTag, e.getMessage(), e);
		}

		String url = "/tasks/v2.5/ypoints.json?tk=" + UserInfo.getInstance(context).getTk();
		String data = Jni.J().j6(context, json, url);

		return new ApiResult(data);
	}
	
	/**
	 * From here the package name is sent whole, without trimming. A stored "abcd" goes out as
	 * "abcd".
	 */
	public static ApiResult upoints(String tid, String balanceBefore, String balanceAfter, Context context) {
		JSONObject json = new JSONObject();
		try {
			json.put("tid", tid);
			json.put("bp", balanceBefore);
			json.put("ap", balanceAfter);

			addValues(json, context);

			String savedPackageNames=Prefs.getString(context, "acttaskdetailuucun_package_name");
			if(!AppUtils.isEmpty(savedPackageNames))  json.put("packageName", savedPackageNames);
		} catch (Exception e) {
			LogUtil.LOGE(logTag, e.getMessage(), e);
		}

		String url = "/tasks/v2.5/upoints.json?tk=" + UserInfo.getInstance(context).getTk();
		String data = Jni.J().j6(context, json, url);

		return new ApiResult(data);
	}
	
	/**
	 * Same points pattern with its own Prefs key. The package name is sent untrimmed to fpoints.
	 */
	public static ApiResult fpoints(String tid, String balanceBefore, String balanceAfter, Context context) {
		JSONObject json = new JSONObject();
		try {
			json.put("tid", tid);
			json.put("bp", balanceBefore);
			json.put("ap", balanceAfter);

			addValues(json, context);

			String savedPackageNames=Prefs.getString(context, "acttaskdetailyjf_package_name");
			if(!AppUtils.isEmpty(savedPackageNames))       json.put("packageName", savedPackageNames);
		} catch (Exception e) {
			LogUtil.LOGE(logTag, e.getMessage(), e);
		}

		String url = "/tasks/v2.5/fpoints.json?tk=" + UserInfo.getInstance(context).getTk();
		String data = Jni.J().j6(context, json, url);

		return new ApiResult(data);
	}
	
	/**
	 * Same points pattern with its own Prefs key. The package name is sent untrimmed to qmpoints.
	 */
	public static ApiResult qmpoints(String tid, String balanceBefore, String balanceAfter, Context context) {
		JSONObject json = new JSONObject();
		try {
			json.put("tid", tid);
			json.put("bp", balanceBefore);
			json.put("ap", balanceAfter);

			addValues(json, context);

			String savedPackageNames=Prefs.getString(context, "acttaskdetailqumi_package_name");
			if(!AppUtils.isEmpty(savedPackageNames))       json.put("packageName", savedPackageNames);
		} catch (Exception e) {
			LogUtil.LOGE(logTag, e.getMessage(), e);
		}

		String url = "/tasks/v2.5/qmpoints.json?tk=" + UserInfo.getInstance(context).getTk();
		String data = Jni.J().j6(context, json, url);

		return new ApiResult(data);
	}
	
	/**
	 * Same points pattern with an untrimmed package name. It posts to the rrpoints endpoint, whose
	 * name differs from the method's.
	 */
	public static ApiResult arpoints(String tid, String balanceBefore, String balanceAfter, Context context) {
		JSONObject json = new JSONObject();
		try {
			json.put("tid", tid);
			json.put("bp", balanceBefore);
			json.put("ap", balanceAfter);

			addValues(json, context);

			String savedPackageNames=Prefs.getString(context, "acttaskdetailader_package_name");
			if(!AppUtils.isEmpty(savedPackageNames))       json.put("packageName", savedPackageNames);
		} catch (Exception e) {
			LogUtil.LOGE(logTag, e.getMessage(), e);
		}

		String url = "/tasks/v2.5/rrpoints.json?tk=" + UserInfo.getInstance(context).getTk();
		String data = Jni.J().j6(context, json, url);

		return new ApiResult(data);
	}

	/**
	 * Same points pattern with its own Prefs key. The package name is sent untrimmed to mdpoints.
	 */
	public static ApiResult mdpoints(String tid, String balanceBefore, String balanceAfter, Context context) {
		JSONObject json = new JSONObject();
		try {
			json.put("tid", tid);
			json.put("bp", balanceBefore);
			json.put("ap", balanceAfter);

			addValues(json, context);

			String savedPackageNames=Prefs.getString(context, "acttaskdetailmiidi_package_name");
			if(!AppUtils.isEmpty(savedPackageNames))       json.put("packageName", savedPackageNames);
		} catch (Exception e) {
			LogUtil.LOGE(logTag, e.getMessage(), e);
		}

		String url = "/tasks/v2.5/mdpoints.json?tk=" + UserInfo.getInstance(context).getTk();
		String data = Jni.J().j6(context, json, url);

		return new ApiResult(data);
	}

	/**
	 * Points report that also carries a money amount. The trade number goes under out_trade_no
	 * only when AppUtils.isEmptyNull rejects it. The package name is sent untrimmed.
	 */
	public static ApiResult djpoints(String tid, String balanceBefore, String balanceAfter, String tradeNo, String money, Context context) {
		JSONObject json = new JSONObject();
		try {
			json.put("tid", tid);
			json.put("bp", balanceBefore);
			json.put("ap", balanceAfter);
			json.put("money", money);
			if(!AppUtils.isEmptyNull(tradeNo)) json.put("out_trade_no", tradeNo);

			addValues(json, context);

			String savedPackageNames=Prefs.getString(context, "acttaskdetaildianjin_package_name");
			if(!AppUtils.isEmpty(savedPackageNames))       json.put("packageName", savedPackageNames);
		} catch (Exception e) {
			LogUtil.LOGE(logTag, e.getMessage(), e);
		}

		String url = "/tasks/v2.5/djpoints.json?tk=" + UserInfo.getInstance(context).getTk();
		String data = Jni.J().j6(context, json, url);

		return new ApiResult(data);
	}

	/**
	 * Same points pattern with its own Prefs key. The package name is sent untrimmed to wypoints.
	 */
	public static ApiResult wypoints(String tid, String balanceBefore, String balanceAfter, Context context) {
		JSONObject json = new JSONObject();
		try {
			json.put("tid", tid);
			json.put("bp", balanceBefore);
			json.put("ap", balanceAfter);

			addValues(json, context);

			String savedPackageNames=Prefs.getString(context, "acttaskdetailwiyun_package_name");
			if(!AppUtils.isEmpty(savedPackageNames))      json.put("packageName", savedPackageNames);
		} catch (Exception e) {
			LogUtil.LOGE(logTag, e.getMessage(), e);
		}

		String url = "/tasks/v2.5/wypoints.json?tk=" + UserInfo.getInstance(context).getTk();
		String data = Jni.J().j6(context, json, url);

		return new ApiResult(data);
	}
	
	/**
	 * Same points pattern with its own Prefs key. It trims the last character and posts to
	 * mpoints.
	 */
	public static ApiResult mpoints(String tid, String balanceBefore, String balanceAfter, Context context) {
		JSONObject json = new JSONObject();
		try {
			json.put("tid", tid);
			json.put("bp", balanceBefore);
			json.put("ap", balanceAfter);

			addValues(json, context);

			String savedPackageNames=Prefs.getString(context, "acttaskdetailmiji_package_name");
			if(!AppUtils.isEmpty(savedPackageNames))      json.put("packageName", savedPackageNames.substring(0, savedPackageNames.length()-1));
		} catch (Exception e) {
			LogUtil.LOGE(logTag, e.getMessage(), e);
		}

		String url = "/tasks/v2.5/mpoints.json?tk=" + UserInfo.getInstance(context).getTk();
		String data = Jni.J().j6(context, json, url);

		return new ApiResult(data);
	}
	
	/**
	 * Same points pattern with its own Prefs key. It trims the last character and posts to
	 * zhmpoints.
	 */
	public static ApiResult zhmpoints(String tid, String balanceBefore, String balanceAfter, Context context) {
		JSONObject json = new JSONObject();
		try {
			json.put("tid", tid);
			json.put("bp", balanceBefore);
			json.put("ap", balanceAfter);

			addValues(json, context);

			String savedPackageNames=Prefs.getString(context, "acttaskdetailzhuamao_package_name");
			if(!AppUtils.isEmpty(savedPackageNames))      json.put("packageName", savedPackageNames.substring(0, savedPackageNames.length()-1));
		} catch (Exception e) {
			LogUtil.LOGE(logTag, e.getMessage(), e);
		}

		String url = "/tasks/v2.5/zhmpoints.json?tk=" + UserInfo.getInstance(context).getTk();
		String data = Jni.J().j6(context, json, url);

		return new ApiResult(data);
	}
	
	//阿拉奇
	public static ApiResult akpoints(String tid, String balanceBefore, String balanceAfter, Context context) {
		// Same points pattern with its own Prefs key. It trims the last character and posts to
		// akpoints.
		JSONObject json = new JSONObject();
		try {
			json.put("tid", tid);
			json.put("bp", balanceBefore);
			json.put("ap", balanceAfter);

			addValues(json, context);

			String savedPackageNames=Prefs.getString(context, "acttaskdetailaarki_package_name");
			if(!AppUtils.isEmpty(savedPackageNames))      json.put("packageName", savedPackageNames.substring(0, savedPackageNames.length()-1));
		} catch (Exception e) {
			LogUtil.LOGE(logTag, e.getMessage(), e);
		}

		String url = "/tasks/v2.5/akpoints.json?tk=" + UserInfo.getInstance(context).getTk();
		String data = Jni.J().j6(context, json, url);

		return new ApiResult(data);
	}
	
	//加载总米赚币
	public static ApiResult totalDami(Context context){
		// Every failure is only logged, so the caller gets this default ApiResult with no error
		// string set. checkUpdate, by contrast, sets one.
		ApiResult apiResult =new ApiResult();
		Response response = null;
		try{
			UserInfo user=UserInfo.getInstance(context);
			// GET with the user token and a millisecond timestamp, sent through the client with
			// the persistent cookie manager installed.
			String url=getDomain()+"/users/v2.5/dami.json?tk="+user.getTk() +"&tt="+System.currentTimeMillis();
			LogUtil.LOGI(logTag, "url:"+url);
		    OkHttpClient okHttpClient = HttpClients.getOkHttpClient();
            okHttpClient.setCookieHandler(new CookieManager(
                    new OkPersistentCookieStore(context),
                    CookiePolicy.ACCEPT_ALL));
                    
			Request request = new Request.Builder().url(url).build();
			response = okHttpClient.newCall(request).execute();
			if (response.isSuccessful()) {
		 		String data = response.body().string();
		 		LogUtil.LOGD(logTag, "response result:"+data);
		 		apiResult=new ApiResult(data);
			 }else{
			 	// A non-2xx response is reported through AppUtils before the IOException, so
			 	// failed statuses are recorded even though the caller sees no error text.
			 	AppUtils.addUmengHttpNetworkState(context, response);
		 		LogUtil.LOGE(logTag, response.toString());
		 		throw new IOException("Unexpected code " + response.message());
		 	}
		}catch (Exception e) {
            LogUtil.LOGE(logTag, e.getMessage(), e);
        }finally {
            if (response != null && response.body() != null) {
                try {
                    response.body().close();
                } catch (IOException e) {
                    LogUtil.LOGE(logTag, e.getMessage(), e);
                }
            }
        }
		return apiResult;
	}

	/**
	 * Push registration payload built from device and network values only, without addValues. If
	 * DeviceUtil throws partway, only the fields put before that point are sent.
	 */
	public static ApiResult push(Context context) {
		UserInfo user = UserInfo.getInstance(context);
		JSONObject json = new JSONObject();
		try {
		    String src = AppUtils.getSourcing(context, "android 0.01 main");  
			String netType = DeviceUtil.getNetType(context);
			json.put("imei", DeviceUtil.getImei());
			json.put("src", src);
			json.put("device", DeviceUtil.getDevice());
			json.put("imsi", DeviceUtil.getImsi());
			json.put("netType", netType);
			json.put("oper", DeviceUtil.getOperator(context));
			json.put("currentTime", System.currentTimeMillis()); 
		} catch (Exception e) {
			LogUtil.LOGE(logTag, e.getMessage(), e);
		}
        String url;
        // A logged-in user is identified by the user token, otherwise by the apptk. Either way the
        // full URL with the domain goes to j6, unlike the relative paths most methods pass.
        if(user.isLogin()){
        	url=getDomain() + "/app/v2.5/push.json?tk=" + user.getTk();
        }else{
        	url=getDomain() + "/app/v2.5/push.json?apptk=" + getApptk(context);
        }
		String data = Jni.J().j6(context, json, url);
		return new ApiResult(data);
	}
	
	public static String getDomain(){
		return domain;
	}
	
	/**
	 * Lazily reads the apptk through Jni.J().j2 and caches it in the static field. Calls before
	 * the first successful read each repeat the lookup.
	 */
	public static String getApptk(Context ctx){
		if(TextUtils.isEmpty(apptk)){
			apptk=Jni.J().j2(ctx , "f%L2xqHfHBds3JWj2yt0z*A#");
		}
		return apptk;
	}
	
	/**
	 * Sends the exception's full stack trace text under "exception", addressed with the apptk and
	 * a full URL. A null ex makes printStackTrace throw, and an empty JSON object is sent.
	 */
	public static ApiResult report(Context ctx,Exception ex) {
		JSONObject json = new JSONObject();
		try {
			// PrintWriter over a StringWriter collects the output of printStackTrace, including
			// causes, as one string.
			StringWriter stringWriter = new StringWriter();
			PrintWriter writer = new PrintWriter(stringWriter);
			ex.printStackTrace(writer);
			json.put("exception", stringWriter.toString());
		} catch (Exception e) {
			LogUtil.LOGE(logTag, e.getMessage(), e);
		}
		String url = getDomain() + "/app/v2.5/report.json?apptk=" + getApptk(ctx);
		String data = Jni.J().j6(ctx, json, url);
		return new ApiResult(data);
	}

	/**
	 * Adds the shared device, user and screen fields to the given object and returns the same
	 * object. Callers ignore the return value and rely on the change in place. Each call also
	 * raises and saves the UserInfo counter, so it has a side effect even if the request is never
	 * sent.
	 */
	public static JSONObject addValues(JSONObject json,Context ctx){
		String networkType = DeviceUtil.getNetType(ctx);
		String oper = DeviceUtil.getOperator(ctx);
		UserInfo user = UserInfo.getInstance(ctx);
		// The stored value grows by 500 on each call and is saved before any field is added. A
		// stored 1000 sends ct 1500 and leaves 1500 saved; the next call sends 2000.
		long serverTime = user.getTtp()+500;
	
		user.setTtp(serverTime);
		user.save();
		LogUtil.LOGI(logTag, "ct:"+serverTime);
		try {
			json.put("imei", DeviceUtil.getImei());
			json.put("imsi", DeviceUtil.getImsi());
			json.put("mobile", DeviceUtil.getPhoneNumber());
			json.put("device", DeviceUtil.getDevice());
			json.put("netType", networkType);
			json.put("oper", oper);
			json.put("uk", user.getUid());
			json.put("ct", serverTime);
			json.put("tk", user.getTk());
			// rt and spam come from PlatUtils checks and are sent as those methods return them.
			json.put("rt", PlatUtils.isRoot());
			json.put("spam", PlatUtils.getCheck());
			json.put("sdk_int",Build.VERSION.SDK_INT);
			json.put("pver","2.52");
			// The location is added only when AdChannel returns non-null.
			if(AdChannel.getLocation()!=null)  json.put("ltn", AdChannel.getLocation());

            // Device IDs and Wi-Fi fields are added before the screen metrics. If addDeviceInfo or
            // a later put throws, the remaining screen fields are skipped and the error is logged.
            addDeviceInfo(json ,ctx);

            json.put("width", DeviceUtil.getWidth());
            json.put("height", DeviceUtil.getHeight());
            json.put("density", DeviceUtil.getDensity());
            json.put("densityDpi", DeviceUtil.getDensityDpi());
            json.put("xdpi", DeviceUtil.getXdpi());
            json.put("ydpi", DeviceUtil.getYdpi());
            json.put("isPad", DeviceUtil.isPad());

		} catch (Exception e) {
			LogUtil.LOGE(logTag, e.getMessage(), e);
		}
		return json;
	}

    /**
     * Adds fixed app identity values, then three device identifiers. The version name "3.62"
     * matches the ver parameter in checkUpdate, so the two must be changed together.
     */
    private static JSONObject addDeviceInfo(JSONObject json, Context ctx){
        try{
            json.put("package_name", "me.ixroza");
            json.put("version_code", 3620);
            json.put("version_name", "3.62");

            String android_id = DeviceUtil.getAndroidId();
            String mac_address = PlatUtils.getLocalMacAddress(ctx);
            String uuid = DeviceId.id(ctx);

            json.put("android_id", android_id);
            json.put("mac_address", mac_address);
            json.put("uuid", uuid);
        }catch (Exception e){
            LogUtil.LOGE(logTag, e.getMessage(), e);
        }
        // Placed outside the try, so the Wi-Fi fields are attempted even when an identifier lookup
        // above failed.
        addWifiInfo(json, ctx);
        return json;
    }

    /**
     * Adds the connected network's SSID and BSSID only while Wi-Fi is enabled. A null system
     * service or any lookup error is caught and logged, so the object is returned unchanged.
     */
    private static JSONObject addWifiInfo(JSONObject json, Context ctx){
        try {
            WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
            if (wm.isWifiEnabled()) {
                WifiInfo wi = wm.getConnectionInfo();

                String ssid = wi.getSSID();
                String mac = wi.getBSSID();

                json.put("ssid", ssid);
                json.put("bssid", mac);
            }else{
                LogUtil.LOGW(logTag, "WifiManager disabled");
            }
        }catch(Exception e){
            LogUtil.LOGE(logTag, e.getMessage(), e);
        }
        return json;
    }
	
	/**
	 * POSTs form fields data and jm to the domain plus the given path, and returns the raw
	 * response text. It never throws; each failure maps to a fixed JSON body with isok false.
	 */
	public static String http(Context ctx,String form,String jm,String url1) {
		Response response = null;
		String data = "";
		try {
			String url=getDomain() + url1;

			// Adds tt with the right separator. "/a?x=1" becomes "/a?x=1&tt=J" and "/a" becomes
			// "/a?tt=J" for jm "J". jm is appended without URL encoding.
			if(url.indexOf("?") != -1  ){
				url+= "&tt=";
			}else{
				url+= "?tt=";
			}

			String tt=jm;
			url+=tt;
			LogUtil.LOGI(logTag, "url:"+url);

			// FormEncodingBuilder URL-encodes both values in the body, unlike the copy of jm in
			// the query string.
			RequestBody body = new FormEncodingBuilder()
					.add("data", form)   
					.add("jm", jm) 
					.build();

			Request request = new Request.Builder().url(url).post(body).build();
			OkHttpClient okHttpClient=HttpClients.getOkHttpClient();
            okHttpClient.setCookieHandler(new CookieManager(
                    new OkPersistentCookieStore(ctx),
                    CookiePolicy.ACCEPT_ALL));
			response = okHttpClient.newCall(request).execute();
			if (response.isSuccessful()) {
				data = response.body().string();
				LogUtil.LOGD(logTag, "response result:"+data);
			}else{
				AppUtils.addUmengHttpNetworkState(ctx, response);
				LogUtil.LOGE(logTag, response.toString());
				// A non-2xx status gives code c01. Below, an unknown host gives c02, a socket
				// timeout gives c03, and any other exception gives c04, each with a user-facing
				// message.
				data ="{\"isok\":false,\"err\":\"c01\",\"etype\":\"error\",\"msg\":\"服务器错误,请稍后重试\"}";
			}
		} catch (UnknownHostException e) {
            LogUtil.LOGE(logTag, e.getMessage(), e);
            data = "{\"isok\":false,\"err\":\"c02\",\"etype\":\"error\",\"msg\":\"请检查手机是否能上网\"}";
        } catch (SocketTimeoutException e) {
			LogUtil.LOGE(logTag, e.getMessage(), e);
            data = "{\"isok\":false,\"err\":\"c03\",\"etype\":\"error\",\"msg\":\"请求连接超时,请稍后重试\"}";
        } catch (Exception e) {
            LogUtil.LOGE(logTag, e.getMessage(), e);
            data = "{\"isok\":false,\"err\":\"c04\",\"etype\":\"error\",\"msg\":\"出现异常,请稍后重试\"}";
        } finally {
            if (response != null && response.body() != null) {
                try {
                    response.body().close();
                } catch (IOException e) {
                    LogUtil.LOGE(logTag, e.getMessage(), e);
                }
            }
        }
		return data;
	}
	

	/**
	 * Thin wrapper that wraps the JSON envelope from webviewGet in an HttpResponse.
	 */
	public static HttpResponse getUrl(Context ctx,String cmd,String ua) {
		String result = webviewGet(ctx, cmd, ua);
		return new HttpResponse(result);
	}

	/**
	 * GETs the full URL given, with no domain prefix. It always sends the okwebview header and
	 * sends a User-Agent only when ua is non-empty. The result is always a JSON string.
	 */
	public static String webviewGet(Context ctx,String cmd,String ua) {
	    JSONObject json=new JSONObject();
		Response response=null;
		try {
		    LogUtil.LOGI(logTag, "webviewGet url:"+cmd);
            Request request;
            if(!TextUtils.isEmpty(ua)){
            	request= new Request.Builder().url(cmd)
	                  .header("User-Agent", ua)
	                  .header("okwebview", "true")
	                  .build();
            }else{
				request = new Request.Builder().url(cmd)
						.header("okwebview", "true")
						.build();
			}
            OkHttpClient okHttpClient=HttpClients.getOkHttpClient();
            okHttpClient.setCookieHandler(new CookieManager(
                    new OkPersistentCookieStore(ctx),
                    CookiePolicy.ACCEPT_ALL));
            response = okHttpClient.newCall(request).execute();
            // On 2xx the envelope holds the body as text, the content-type (default "text/plain"),
            // the content-encoding (default "utf-8") and the status code. Header values such as
            // "text/html; charset=utf-8" pass through unchanged.
            if(response.isSuccessful()){
            	json.put("data", response.body().string());
            	json.put("mimeType", response.header("content-type","text/plain"));
            	json.put("encoding", response.header("content-encoding","utf-8"));
            	json.put("code", response.code());
            	LogUtil.LOGD(logTag, "response code:"+response.code());
            }else{
            	// A non-2xx reply yields only the status code, with no data field.
            	AppUtils.addUmengHttpNetworkState(ctx, response);
            	json.put("code", response.code());
            	LogUtil.LOGE(logTag, response.toString());
            }
        } catch (UnknownHostException e) {
            LogUtil.LOGE(logTag, e.getMessage(), e);
            try {
            json.put("data", "请检查手机是否能上网");
		    json.put("code", -2);
		    } catch (JSONException e1) {
		        LogUtil.LOGE(logTag, e1.getMessage(), e1);
		    }
        } catch (SocketTimeoutException e) {
 			LogUtil.LOGE(logTag, e.getMessage(), e);
 			try {
            json.put("data", "请求连接超时,请稍后重试");
		    json.put("code", -8);
		    } catch (JSONException e1) {
		        LogUtil.LOGE(logTag, e1.getMessage(), e1);
		    }
        } catch (Exception e) {
            LogUtil.LOGE(logTag, e.getMessage(), e);
            try {
            json.put("data", "出现异常,请稍后重试");
		    json.put("code", -1);
		    } catch (JSONException e1) {
		        LogUtil.LOGE(logTag, e1.getMessage(), e1);
		    }
        } finally {
            if (response != null && response.body() != null) {
                try {
                    response.body().close();
                } catch (IOException e) {
                    LogUtil.LOGE(logTag, e.getMessage(), e);
                }
            }
        }
		return json.toString();
	}
	
	/**
	 * Builds a JSON payload with the user fields, the caller's form text under "form" and fixed
	 * ck/vk markers, then hands jm, the payload and cmd to Jni.J().j9. The returned string is
	 * wrapped in an HttpResponse.
	 */
	public static HttpResponse postUrl(Context context,String cmd,String jm, String data){
		UserInfo user = UserInfo.getInstance(context);
		String networkType = DeviceUtil.getNetType(context);
		JSONObject json = new JSONObject();
		try {
			String src = AppUtils.getSourcing(context, "android 0.04 main"); 
			json.put("uid", user.getUid());
			json.put("src", src);
			json.put("netType", networkType);
			json.put("oper", DeviceUtil.getOperator(context));
			json.put("tk", user.getTk());
			json.put("form", data);
			json.put("ck","android2");
			json.put("vk","new");
			addValues(json, context);
		}catch(Exception e){
			LogUtil.LOGE(logTag, e.getMessage(), e);
		}	 
		String result=Jni.J().j9(context , jm, json, cmd);
		return new HttpResponse(result);
	}
	
	/**
	 * Like http, it appends tt=jm to the URL and posts data and jm as form fields. Unlike http,
	 * cmd is used as a full URL without the domain, the okwebview and optional User-Agent headers
	 * are sent, and the result is the same JSON envelope as webviewGet.
	 */
	public static String webviewPost(Context ctx,String ua,String form,String jm,String cmd) {
	    JSONObject json=new JSONObject();
		Response response=null;
		try {
		    String url;
		    // Same separator choice as in http. "x?a=1" becomes "x?a=1&tt=" plus jm, and "x"
		    // becomes "x?tt=" plus jm.
		    if(cmd.indexOf("?") != -1  ){
                url=cmd+ "&tt=";
            }else{
                url= cmd+ "?tt=";
            }
            url+=jm;
            LogUtil.LOGI(logTag, "webviewPost url:"+url);

            RequestBody formBody = new FormEncodingBuilder()
                    .add("data", form)
                    .add("jm", jm)
                    .build();

            Request request;
            if(!TextUtils.isEmpty(ua)){
                request= new Request.Builder().url(url)
                        .header("User-Agent", ua)
                        .header("okwebview", "true")
                        .post(formBody).build();
            }else{
                request = new Request.Builder().url(url)
                        .header("okwebview", "true")
                        .post(formBody).build();
            }
            OkHttpClient okHttpClient=HttpClients.getOkHttpClient();
            okHttpClient.setCookieHandler(new CookieManager(
                    new OkPersistentCookieStore(ctx),
                    CookiePolicy.ACCEPT_ALL));
            response = okHttpClient.newCall(request).execute();
            if(response.isSuccessful()){
            	json.put("data", response.body().string());
            	json.put("mimeType", response.header("content-type","text/plain"));
            	json.put("encoding", response.header("content-encoding","utf-8"));
            	json.put("code", response.code());
            	LogUtil.LOGD(logTag, "response code:"+response.code());
            }else{
            	AppUtils.addUmengHttpNetworkState(ctx, response);
            	json.put("code", response.code());
            	LogUtil.LOGE(logTag, response.toString());
            }
        } catch (UnknownHostException e) {
            LogUtil.LOGE(logTag, e.getMessage(), e);
            try {
            json.put("data", "请检查手机是否能上网");
		    json.put("code", -2);
		    } catch (JSONException e1) {
		        LogUtil.LOGE(logTag, e1.getMessage(), e1);
		    }
        } catch (SocketTimeoutException e) {
 			LogUtil.LOGE(logTag, e.getMessage(), e);
 			try {
            json.put("data", "请求连接超时,请稍后重试");
		    json.put("code", -8);
		    } catch (JSONException e1) {
		        LogUtil.LOGE(logTag, e1.getMessage(), e1);
		    }
        } catch (Exception e) {
            LogUtil.LOGE(logTag, e.getMessage(), e);
            try {
            json.put("data", "出现异常,请稍后重试");
		    json.put("code", -1);
		    } catch (JSONException e1) {
		        LogUtil.LOGE(logTag, e1.getMessage(), e1);
		    }
        } finally {
            if (response != null && response.body() != null) {
                try {
                    response.body().close();
                } catch (IOException e) {
                    LogUtil.LOGE(logTag, e.getMessage(), e);
                }
            }
        }
		return json.toString();
	}

	/**
	 * Reachability probe: true only when a GET for a public favicon returns a 2xx. Any exception
	 * or other status gives false.
	 */
	public static boolean isConnected(){
		Response response=null;
		try {
			LogUtil.LOGI(logTag, "isConnected");

			OkHttpClient okHttpClient=HttpClients.getOkHttpClient();
			// The random rnd value makes each probe URL different, so the same URL is never
			// requested twice.
			String url="http://www.baidu.com/favicon.ico?rnd="+Math.random();
			Request request = new Request.Builder().url(url).build();
			response = okHttpClient.newCall(request).execute();
			if (!response.isSuccessful()) {
				LogUtil.LOGE(logTag, response.toString());
				throw new IOException("Unexpected code " + response.message());
			}
			response.body().close();
			return true;
		}catch (Exception e) {
			LogUtil.LOGE(logTag, "isConnected ex:"+e.getMessage(), e);
			return false;
		}finally {
			if (response != null && response.body() != null) {
				try {
					response.body().close();
				} catch (IOException e) {
					LogUtil.LOGE(logTag, e.getMessage(), e);
				}
			}
		}
	}
	

	/**
	 * Fetches the hot list with refresh mode and last refresh time. is_pack_version is added only
	 * for the gift channel.
	 */
	public static ApiResult hotInstalls(Context context,int refresh, long lastRefreshTime){
		JSONObject json = new JSONObject();
		try {
			String src = AppUtils.getSourcing(context, "android 0.01 main");
			json.put("src", src);
			json.put("support_account", 1);
			if(AppUtils.isGiftChannel(context)) json.put("is_pack_version", 1);
			json.put("refresh",refresh);
			json.put("last_refresh_time",lastRefreshTime);
 
			addValues(json ,context);
		} catch (Exception e) {
			LogUtil.LOGE(logTag, e.getMessage(), e);
		}
		String url = "/t/v3.4/hot6.json?tk=" + UserInfo.getInstance(context).getTk();
		String data = Jni.J().j6(context, json, url);
		
		return new ApiResult(data);
	}
	
	/**
	 * Same endpoint and payload as hotInstalls plus the u_view value.
	 */
	public static ApiResult hot(Context context,int refresh, long lastRefreshTime, String uView){
		JSONObject json = new JSONObject();
		try {
			String src = AppUtils.getSourcing(context, "android 0.01 main");
			json.put("src", src);
			json.put("support_account", 1);
			json.put("u_view", uView);
			if(AppUtils.isGiftChannel(context)) json.put("is_pack_version", 1);
			json.put("refresh",refresh);
			json.put("last_refresh_time",lastRefreshTime);
 
			addValues(json ,context);
		} catch (Exception e) {
			LogUtil.LOGE(logTag, e.getMessage(), e);
		}
		String url = "/t/v3.4/hot6.json?tk=" + UserInfo.getInstance(context).getTk();
		String data = Jni.J().j6(context, json, url);
		
		return new ApiResult(data);
	}
	
	/**
	 * Sends only the channel string and the common fields to get_hongbao. Its getSourcing default
	 * literal differs from the other methods'.
	 */
	public static ApiResult getHongBao(Context context){
		JSONObject json = new JSONObject();
		try {
			String src = AppUtils.getSourcing(context, "android. 0.01 main");
			json.put("src", src);
 
			addValues(json ,context);
		} catch (Exception e) {
			LogUtil.LOGE(logTag, e.getMessage(), e);
		}
		String url = "/t/v3.4/get_hongbao.json?tk=" + UserInfo.getInstance(context).getTk();
		String data = Jni.J().j6(context, json, url);
		
		return new ApiResult(data);
	}
	
	/**
	 * Sends only the channel string and the common fields to appInstalls.
	 */
	public static ApiResult appInstalls(Context context){
		JSONObject json = new JSONObject();
		try {
			String src = AppUtils.getSourcing(context, "android 0.01 main");
			json.put("src", src);
 
			addValues(json, context);
		} catch (Exception e) {
			LogUtil.LOGE(logTag, e.getMessage(), e);
		}
		String url = "/t/v3.1/appInstalls.json?tk=" + UserInfo.getInstance(context).getTk();
		String data = Jni.J().j6(context, json, url);
		return new ApiResult(data);
	}

	/**
	 * Game list request without a view value. The overload below adds u_view on the same endpoint.
	 */
	public static ApiResult gameInstalls(Context context){
		JSONObject json = new JSONObject();
		try {
			String src = AppUtils.getSourcing(context, "android 0.01 main");
			json.put("src", src);
			json.put("support_account", 1);

			addValues(json, context);
		} catch (Exception e) {
			LogUtil.LOGE(logTag, e.getMessage(), e);
		}
		String url = "/t/v3.4/gameInstalls4.json?tk=" + UserInfo.getInstance(context).getTk();
		String data = Jni.J().j6(context, json, url);

		return new ApiResult(data);
	}

	/**
	 * Same as the gameInstalls above, with the caller's view value under u_view.
	 */
	public static ApiResult gameInstalls(Context context, String uView){
		JSONObject json = new JSONObject();
		try {
			String src = AppUtils.getSourcing(context, "android 0.01 main");
			json.put("src", src);
			json.put("support_account", 1);
			json.put("u_view", uView);

			addValues(json, context);
		} catch (Exception e) {
			LogUtil.LOGE(logTag, e.getMessage(), e);
		}
		String url = "/t/v3.4/gameInstalls4.json?tk=" + UserInfo.getInstance(context).getTk();
		String data = Jni.J().j6(context, json, url);

		return new ApiResult(data);
	}

	/**
	 * List request with support_account set to 1 and the caller's view value, sent to kankan2.
	 */
	public static ApiResult kankanList(Context context, String uView){
		JSONObject json = new JSONObject();
		try {
			String src = AppUtils.getSourcing(context, "android 0.01 main");
			json.put("src", src);
			json.put("support_account", 1);
			json.put("u_view", uView);

			addValues(json, context);
		} catch (Exception e) {
			LogUtil.LOGE(logTag, e.getMessage(), e);
		}
		String url = "/t/v3.4/kankan2.json?tk=" + UserInfo.getInstance(context).getTk();
		String data = Jni.J().j6(context, json, url);

		return new ApiResult(data);
	}

	/**
	 * Sends a task id to kankan_open with the common fields.
	 */
	public static ApiResult kankanOpen(String tid,Context context){
		JSONObject json = new JSONObject();
		try {
			json.put("tid", tid);

			addValues(json, context);
		} catch (Exception e) {
			LogUtil.LOGE(logTag, e.getMessage(), e);
		}
		String url = "/t/v3.4/kankan_open.json?tk=" + UserInfo.getInstance(context).getTk();
		String data = Jni.J().j6(context, json, url);

		return new ApiResult(data);
	}

	/**
	 * Sends the task id and a needed-count integer to hongbao_get.
	 */
	public static ApiResult getHongbao(String tid, int hongbaoNeedCount, Context context){
		JSONObject json = new JSONObject();
		try {
			json.put("tid", tid);
			json.put("hongbao_need_count", hongbaoNeedCount);
			addValues(json, context);
		} catch (Exception e) {
			LogUtil.LOGE(logTag, e.getMessage(), e);
		}
		String url = "/t/v3.4/hongbao_get.json?tk=" + UserInfo.getInstance(context).getTk();
		String data = Jni.J().j6(context, json, url);

		return new ApiResult(data);
	}

	/**
	 * Sends a task id to hongbao_open with the common fields.
	 */
	public static ApiResult HongbaoOpen(String tid, Context context){
		JSONObject json = new JSONObject();
		try {
			json.put("tid", tid);

			addValues(json, context);
		} catch (Exception e) {
			LogUtil.LOGE(logTag, e.getMessage(), e);
		}
		String url = "/t/v3.4/hongbao_open.json?tk=" + UserInfo.getInstance(context).getTk();
		String data = Jni.J().j6(context, json, url);

		return new ApiResult(data);
	}

	/**
	 * Status query that sends only the task id and the common fields to kankan_status.
	 */
	public static ApiResult kankanStatus(String tid,Context context){
		JSONObject json = new JSONObject();
		try {
			json.put("tid", tid);

			addValues(json, context);
		} catch (Exception e) {
			LogUtil.LOGE(logTag, e.getMessage(), e);
		}
		String url = "/t/v3.4/kankan_status.json?tk=" + UserInfo.getInstance(context).getTk();
		String data = Jni.J().j6(context, json, url);
		
		return new ApiResult(data);
	}
	
	/**
	 * Sends only the channel string and the common fields to gameAppList.
	 */
	public static ApiResult gameAppList(Context context){
		JSONObject json = new JSONObject();
		try {	
			String src = AppUtils.getSourcing(context, "android 0.01 main");
			json.put("src", src);
			 
			addValues(json ,context);
		} catch (Exception e) {
			LogUtil.LOGE(logTag, e.getMessage(), e);
		}
		String url = "/t/v3.4/gameAppList.json?tk=" + UserInfo.getInstance(context).getTk();
		String data = Jni.J().j6(context, json, url);

		return new ApiResult(data);
	}
	
	/**
	 * Share list request with support_account set to 1, sent to share_list2.
	 */
	public static ApiResult shareTasks(Context context){
		JSONObject json = new JSONObject();
		try {	
			String src = AppUtils.getSourcing(context, "android 0.01 main");
			json.put("src", src);
			json.put("support_account", 1);

			addValues(json, context);
		} catch (Exception e) {
			LogUtil.LOGE(logTag, e.getMessage(), e);
		}
		String url = "/t/v3.4/share_list2.json?tk=" + UserInfo.getInstance(context).getTk();
		String data = Jni.J().j6(context, json, url);

		return new ApiResult(data);
	}
	
	/**
	 * Detail request for one share task, identified by tid.
	 */
	public static ApiResult shareDetail(Context context,String tid){
		JSONObject json = new JSONObject();
		try {	
			String src = AppUtils.getSourcing(context, "android 0.01 main");
			json.put("src", src);
			json.put("tid",tid);
	
			addValues(json, context);
		} catch (Exception e) {
			LogUtil.LOGE(logTag, e.getMessage(), e);
		}
		String url = "/t/v3.0/share_detail.json?tk=" + UserInfo.getInstance(context).getTk();
		String data = Jni.J().j6(context, json, url);

		return new ApiResult(data);
	}
	
	/**
	 * Detail request for one app task. The all argument is passed through as given.
	 */
	public static ApiResult appDetail(Context context,String tid,String all){
		JSONObject json = new JSONObject();
		try {	
			String src = AppUtils.getSourcing(context, "android 0.01 main");
			json.put("src", src);
			json.put("tid",tid);
			json.put("all",all);

			addValues(json, context);
		} catch (Exception e) {
			LogUtil.LOGE(logTag, e.getMessage(), e);
		}
		String url = "/t/v3.0/appDetail.json?tk=" + UserInfo.getInstance(context).getTk();
		String data = Jni.J().j6(context, json, url);

		return new ApiResult(data);
	}
	
	/**
	 * Exchange request with a gift id and two info strings. The extra JSON text is sent as a plain
	 * string under "json", and only when AppUtils.isEmptyNull rejects it.
	 */
	public static ApiResult exch(Context context,String gid,String info,String info1,String json1){
		JSONObject json = new JSONObject();
		try {	
			String src = AppUtils.getSourcing(context, "android 0.01 main");
			json.put("src", src);
			json.put("gid",gid);
			json.put("info",info);
			json.put("info1",info1);
			if(!AppUtils.isEmptyNull(json1)) json.put("json",json1);

			addValues(json, context);
		} catch (Exception e) {
			LogUtil.LOGE(logTag, e.getMessage(), e);
		}
		String url = "/u/v3.1/exch.json?tk=" + UserInfo.getInstance(context).getTk();
		String data = Jni.J().j6(context, json, url);

		return new ApiResult(data);
	}
	
	/**
	 * Same points pattern with its own Prefs key. The package name is sent untrimmed to
	 * domopoints.
	 */
	public static ApiResult domopoints(String tid, String balanceBefore, String balanceAfter, Context context) {
		JSONObject json = new JSONObject();
		try {
			json.put("tid", tid);
			json.put("bp", balanceBefore);
			json.put("ap", balanceAfter);

			addValues(json, context);

			String savedPackageNames=Prefs.getString(context, "acttaskdetaildomob_package_name");
			if(!AppUtils.isEmpty(savedPackageNames))     json.put("packageName", savedPackageNames);
		} catch (Exception e) {
			LogUtil.LOGE(logTag, e.getMessage(), e);
		}

		String url = "/tasks/v2.5/domopoints.json?tk=" + UserInfo.getInstance(context).getTk();
		String data = Jni.J().j6(context, json, url);

		return new ApiResult(data);
	}
	
	/**
	 * Same points pattern with its own Prefs key. It trims the last character and posts to
	 * wapoints.
	 */
	public static ApiResult wapoints(String tid, String balanceBefore, String balanceAfter, Context context) {
		JSONObject json = new JSONObject();
		try {
			json.put("tid", tid);
			json.put("bp", balanceBefore);
			json.put("ap", balanceAfter);

			addValues(json, context);

			String savedPackageNames=Prefs.getString(context, "acttaskdetailwinads_package_name");
			if(!AppUtils.isEmpty(savedPackageNames))     json.put("packageName", savedPackageNames.substring(0, savedPackageNames.length()-1));
		} catch (Exception e) {
			LogUtil.LOGE(logTag, e.getMessage(), e);
		}

		String url = "/tasks/v2.5/wapoints.json?tk=" + UserInfo.getInstance(context).getTk();
		String data = Jni.J().j6(context, json, url);

		return new ApiResult(data);
	}
	
	//百度广告
	public static ApiResult bdpoints(String tid, String balanceBefore, String balanceAfter, Context context) {
		// Same points pattern with its own Prefs key. It trims the last character and posts to
		// bdpoints.
		JSONObject json = new JSONObject();
		try {
			json.put("tid", tid);
			json.put("bp", balanceBefore);
			json.put("ap", balanceAfter);

			addValues(json, context);

			String savedPackageNames=Prefs.getString(context, "acttaskdetailbaidu_package_name");
			if(!AppUtils.isEmpty(savedPackageNames))     json.put("packageName", savedPackageNames.substring(0, savedPackageNames.length()-1));
		} catch (Exception e) {
			LogUtil.LOGE(logTag, e.getMessage(), e);
		}

		String url = "/tasks/v2.5/bdpoints.json?tk=" + UserInfo.getInstance(context).getTk();
		String data = Jni.J().j6(context, json, url);

		return new ApiResult(data);
	}

	
	/**
	 * Same points pattern with its own Prefs key. It trims the last character and posts to
	 * lmpoints.
	 */
	public static ApiResult lmpoints(String tid, String balanceBefore, String balanceAfter, Context context) {
		JSONObject json = new JSONObject();
		try {
			json.put("tid", tid);
			json.put("bp", balanceBefore);
			json.put("ap", balanceAfter);

			addValues(json, context);

			String savedPackageNames=Prefs.getString(context, "acttaskdetaillimei_package_name");
			if(!AppUtils.isEmpty(savedPackageNames))     json.put("packageName", savedPackageNames.substring(0, savedPackageNames.length()-1));
		} catch (Exception e) {
			LogUtil.LOGE(logTag, e.getMessage(), e);
		}

		String url = "/tasks/v2.5/lmpoints.json?tk=" + UserInfo.getInstance(context).getTk();
		String data = Jni.J().j6(context, json, url);

		return new ApiResult(data);
	}
	
	/**
	 * Sends the notice version stored under the "dlg_nv" Prefs key, so the reply can be matched
	 * against the version already held.
	 */
	public static ApiResult fetchNotice(Context context){
		JSONObject json = new JSONObject();
		try {	
 		    String dlg_nv=Prefs.getString(context, "dlg_nv");
			String src = AppUtils.getSourcing(context, "android 0.01 main");
			json.put("src", src);
			json.put("version",dlg_nv);

			addValues(json, context);
		} catch (Exception e) {
			LogUtil.LOGE(logTag, e.getMessage(), e);
		}
		String url = "/n/v3.1/fetch_notice.json?tk=" + UserInfo.getInstance(context).getTk();
		String data = Jni.J().j6(context, json, url);

		return new ApiResult(data);
	}
	
	/**
	 * Sends the id lists stored in Prefs as JSON array text. Malformed text makes new JSONArray
	 * throw, so the no_aids list, the gift flag and addValues are all skipped and only the fields
	 * added so far are sent.
	 */
	public static ApiResult guideList(Context context){
		JSONObject json = new JSONObject();
		try {	
			String src = AppUtils.getSourcing(context, "android 0.01 main");
			json.put("src", src);
			String aids=Prefs.getString(context, "guideaids");
			if(!TextUtils.isEmpty(aids)){
				LogUtil.LOGI(logTag, "aids:"+aids);
				json.put("aids",new JSONArray(aids));
			}

			String noaids=Prefs.getString(context, "noguideaids");
			if(!TextUtils.isEmpty(noaids)){
				LogUtil.LOGI(logTag, "noaids:"+noaids);
				json.put("no_aids",new JSONArray(noaids));
			}
			if(AppUtils.isGiftChannel(context)) json.put("is_pack_version", 1);

			addValues(json, context);
		} catch (Exception e) {
			LogUtil.LOGE(logTag, e.getMessage(), e);
		}
		String url ="/t/v3.1/guide2.json?tk=" + UserInfo.getInstance(context).getTk();
		String data = Jni.J().j6(context, json, url);

		return new ApiResult(data);
	}
	
	/**
	 * Sends a task id to guide_taskdown2. quans below sends the identical payload to the same
	 * endpoint.
	 */
	public static ApiResult rate(String subid,Context context){
		JSONObject json = new JSONObject();
		try {
			json.put("tid", subid);

			addValues(json, context);

		} catch (Exception e) {
			LogUtil.LOGE(logTag, e.getMessage(), e);
		}
		String url = "/tasks/v2.5/guide_taskdown2.json?tk=" + UserInfo.getInstance(context).getTk();
		String data = Jni.J().j6(context, json, url);

		return new ApiResult(data);
	}
	
	/**
	 * Identical in payload and endpoint to rate.
	 */
	public static ApiResult quans(String subid,Context context){
		JSONObject json = new JSONObject();
		try {
			json.put("tid", subid);

			addValues(json, context);

		} catch (Exception e) {
			LogUtil.LOGE(logTag, e.getMessage(), e);
		}
		String url = "/tasks/v2.5/guide_taskdown2.json?tk=" + UserInfo.getInstance(context).getTk();
		String data = Jni.J().j6(context, json, url);

		return new ApiResult(data);
	}
	
	/**
	 * Sends only the channel string and the common fields to guideInstalls.
	 */
	public static ApiResult guideInstalls(Context context){
		JSONObject json = new JSONObject();
		try {
			String src = AppUtils.getSourcing(context, "android 0.01 main");
			json.put("src", src);

			addValues(json, context);
		} catch (Exception e) {
			LogUtil.LOGE(logTag, e.getMessage(), e);
		}
		String url = "/t/v3.3/guideInstalls.json?tk=" + UserInfo.getInstance(context).getTk();
		String data = Jni.J().j6(context, json, url);

		return new ApiResult(data);
	}
	
	//兑换列表
	public static ApiResult awards(Context context){
		JSONObject json = new JSONObject();
		try {	
			String src = AppUtils.getSourcing(context, "android 0.01 main");
			json.put("src", src);

			addValues(json, context);
		} catch (Exception e) {
			LogUtil.LOGE(logTag, e.getMessage(), e);
		}

		String url = "/awards/list.json?tk=" + UserInfo.getInstance(context).getTk();
		String data = Jni.J().j6(context, json, url);

		return new ApiResult(data);
	}
	
	/**
	 * Same payload as awards, sent to list2.
	 */
	public static ApiResult awards2(Context context){
		JSONObject json = new JSONObject();
		try {	
			String src = AppUtils.getSourcing(context, "android 0.01 main");
			json.put("src", src);

			addValues(json, context);
		} catch (Exception e) {
			LogUtil.LOGE(logTag, e.getMessage(), e);
		}

		String url = "/awards/list2.json?tk=" + UserInfo.getInstance(context).getTk();
		String data = Jni.J().j6(context, json, url);

		return new ApiResult(data);
	}
	
	/**
	 * Claims an award by its long id, with the position integer sent under aget_pos.
	 */
	public static ApiResult aget(long awid,Context context,int agetPos){
		JSONObject json = new JSONObject();
		try {
 			json.put("awid", awid);
			json.put("aget_pos", agetPos);

			addValues(json, context);
		} catch (Exception e) {
			LogUtil.LOGE(logTag, e.getMessage(), e);
		}
		String url = "/awards/aget.json?tk=" + UserInfo.getInstance(context).getTk();
		String data = Jni.J().j6(context, json, url);

		return new ApiResult(data);
	}
	
	/**
	 * Same payload as aget, sent to the aget2 endpoint.
	 */
	public static ApiResult aget2(long awid,Context context,int agetPos){
		JSONObject json = new JSONObject();
		try {
 			json.put("awid", awid);
			json.put("aget_pos", agetPos);

			addValues(json, context);
		} catch (Exception e) {
			LogUtil.LOGE(logTag, e.getMessage(), e);
		}
		String url = "/awards/aget2.json?tk=" + UserInfo.getInstance(context).getTk();
		String data = Jni.J().j6(context, json, url);

		return new ApiResult(data);
	}
	
	public static ApiResult qzone_upload_pic(Context context,String openId,String access_token,String filePath) {

		// Its success flag is set only when the service returns ret 0. Every other outcome returns
		// this object unchanged and is only logged.
		ApiResult apiResult=new ApiResult();
		Response response = null;
		try {
		    String url="https://openmobile.qq.com/photo/upload_pic";
		    LogUtil.LOGI(logTag, "url:"+url);
		    MultipartBuilder multipartBuilder=new MultipartBuilder().type(MultipartBuilder.FORM);
		    
		    File file=new File(filePath);
		    // The picture part reads the file at filePath with the JPG media type, and the full
		    // path is given as the part's file name. A missing file makes the request fail when it
		    // is sent, and the catch logs it.
		    multipartBuilder.addFormDataPart("picture", filePath, RequestBody.create(HttpClients.MEDIA_TYPE_JPG, file));
		    multipartBuilder.addFormDataPart("access_token", access_token);
		    multipartBuilder.addFormDataPart("oauth_consumer_key", "YOUR_QQ_APP_ID");
		    multipartBuilder.addFormDataPart("openid", openId);
		    multipartBuilder.addFormDataPart("format", "json");
		    multipartBuilder.addFormDataPart("status_os", Build.VERSION.RELEASE);
		    multipartBuilder.addFormDataPart("status_machine", Build.MODEL);
		    multipartBuilder.addFormDataPart("status_version", String.valueOf(Build.VERSION.SDK_INT));
		    multipartBuilder.addFormDataPart("sdkv", "2.0");
		    multipartBuilder.addFormDataPart("sdkp", "a");
	        multipartBuilder.addFormDataPart("appid_for_getting_config", "YOUR_QQ_APP_ID");
	        
	        // pf is read from the "pfStore" preferences, with "openmobile_android" used when
	        // nothing is stored.
	        SharedPreferences storeSharedPreferences = context.getSharedPreferences("pfStore", Context.MODE_PRIVATE);
            String pf = storeSharedPreferences.getString("pf", "openmobile_android");
	        multipartBuilder.addFormDataPart("pf", pf);
	        
	        RequestBody requestBody = multipartBuilder.build();
	        Request request = new Request.Builder().url(url)
	                .post(requestBody).build();
			response = HttpClients.getOkHttpClient().newCall(request).execute();
			if (response.isSuccessful()) {
				String data = response.body().string();
				LogUtil.LOGD(logTag, "response result:"+data);
				// A body whose top-level value is not a JSON object causes a ClassCastException,
				// which is caught and logged. A missing "ret" counts as -1.
				JSONObject json = (JSONObject)new JSONTokener(data).nextValue();
				int ret = json.optInt("ret", -1);
				if (ret == 0) {
					apiResult.setSuccess(true);
				} else if (ret == 100030) {
				    LogUtil.LOGE(logTag, "upload_pic result:用户没有对该api进行授权，或用户在腾讯侧删除了该api的权限。请用户重新走登录、授权流程，对该api进行授权。");
				} else {
					LogUtil.LOGE(logTag, "upload_pic result:"+data);
				}
			}else{
				LogUtil.LOGE(logTag, response.toString());
				throw new IOException("Unexpected code " + response.message());
			}
		}catch (Exception e) {
            LogUtil.LOGE(logTag, e.getMessage(), e);
        }finally {
            if (response != null && response.body() != null) {
                try {
                    response.body().close();
                } catch (IOException e) {
                    LogUtil.LOGE(logTag, e.getMessage(), e);
                }
            }
        }
		return apiResult;
	}

    /**
     * Sends only the channel string and the common fields to share_invite.
     */
    public static ApiResult shareInvite(Context context) {
        JSONObject json = new JSONObject();
        try {
            String src = AppUtils.getSourcing(context, "android 0.01 main");
            json.put("src", src);

            addValues(json, context);

        } catch (Exception e) {
            LogUtil.LOGE(logTag, e.getMessage(), e);
        }

        String url = "/t/share_invite.json?tk=" + UserInfo.getInstance(context).getTk();
        String data = Jni.J().j6(context, json, url);

        return new ApiResult(data);
    }

    /**
     * Requests messages of the given integer type, sent under msg_type.
     */
    public static ApiResult getMsg(Context context, int msgType) {
        JSONObject json = new JSONObject();
        try {
            String src = AppUtils.getSourcing(context, "android 0.01 main");
            json.put("src", src);
            json.put("msg_type", msgType);

            addValues(json, context);

        } catch (Exception e) {
            LogUtil.LOGE(logTag, e.getMessage(), e);
        }

        String url = "/users/get_msg.json?tk=" + UserInfo.getInstance(context).getTk();
        String data = Jni.J().j6(context, json, url);

        return new ApiResult(data);
    }

	/**
	 * Package list request sending only the channel string and the common fields.
	 */
	public static ApiResult getPackageList(final Context context) {
		JSONObject json = new JSONObject();
		try {
			String src = AppUtils.getSourcing(context, "android 0.01 main");
			json.put("src", src);

			addValues(json, context);

		} catch (Exception e) {
			LogUtil.LOGE(logTag, e.getMessage(), e);
		}

		String url = "/tasks/v3.1/pack_list.json?tk=" + UserInfo.getInstance(context).getTk();
		String data = Jni.J().j6(context, json, url);

		return new ApiResult(data);
	}

	/**
	 * Detail request for one package, with the id sent under "pid".
	 */
	public static ApiResult getPackageDetail(final Context context, int coinPackageId){
		JSONObject json = new JSONObject();
		try {
			String src = AppUtils.getSourcing(context, "android 0.01 main");
			json.put("src", src);
			json.put("pid", coinPackageId);

			addValues(json, context);

		} catch (Exception e) {
			LogUtil.LOGE(logTag, e.getMessage(), e);
		}

		String url = "/tasks/v3.1/pack_detail.json?tk=" + UserInfo.getInstance(context).getTk();
		String data = Jni.J().j6(context, json, url);

		return new ApiResult(data);
	}

	/**
	 * Result query for one package, using the same pid field as getPackageDetail.
	 */
	public static ApiResult getPackageResult(final Context context, int coinPackageId){
		JSONObject json = new JSONObject();
		try {
			String src = AppUtils.getSourcing(context, "android 0.01 main");
			json.put("src", src);
			json.put("pid", coinPackageId);

			addValues(json, context);

		} catch (Exception e) {
			LogUtil.LOGE(logTag, e.getMessage(), e);
		}

		String url = "/tasks/v3.1/pack_result.json?tk=" + UserInfo.getInstance(context).getTk();
		String data = Jni.J().j6(context, json, url);

		return new ApiResult(data);
	}

	/**
	 * Updates a pack log entry: the log id goes under pack_log_id, with the account string.
	 */
	public static ApiResult getUpdatePackLog(final Context context, String account, int coinPackLogId){
		JSONObject json = new JSONObject();
		try {
			String src = AppUtils.getSourcing(context, "android 0.01 main");
			json.put("src", src);
			json.put("pack_log_id", coinPackLogId);
			json.put("account", account);

			addValues(json, context);

		} catch (Exception e) {
			LogUtil.LOGE(logTag, e.getMessage(), e);
		}

		String url = "/tasks/v3.1/update_pack_log.json?tk=" + UserInfo.getInstance(context).getTk();
		String data = Jni.J().j6(context, json, url);

		return new ApiResult(data);
	}

	/**
	 * Sends the password text under "form" as given, without the MD5 step that loginPassword and
	 * smsCheck apply.
	 */
	public static ApiResult verifyPwd(final Context context, String password){
		JSONObject json = new JSONObject();
		try{
			String src = AppUtils.getSourcing(context, "android 0.01 main");
			json.put("src", src);
			json.put("form", password);
			addValues(json, context);

		}catch (Exception e){
			LogUtil.LOGE(logTag, e.getMessage(), e);
		}
		String url = "/users/verify_a_passwd.json?tk=" + UserInfo.getInstance(context).getTk();
		String data = Jni.J().j6(context, json, url);

		return new ApiResult(data);
	}

	/**
	 * The local holding the path is named urlInterface because the url parameter is already sent
	 * in the payload.
	 */
	public static ApiResult viewNews(final Context context, String url, long tid){
		JSONObject json = new JSONObject();
		try {
			String src = AppUtils.getSourcing(context, "android 0.01 main");
			json.put("src", src);
			json.put("url", url);
			json.put("tid", tid);
			addValues(json, context);

		} catch (Exception e) {
			LogUtil.LOGE(logTag, e.getMessage(), e);
		}

		String urlInterface = "/tasks/view_news2.json?tk=" + UserInfo.getInstance(context).getTk();
		String data = Jni.J().j6(context, json, urlInterface);

		return new ApiResult(data);
	}

    /**
     * The url argument is sent under "id", and videoLong under "long" together with a fixed
     * long_ver of 1. The ad count and ad duration go with them.
     */
    public static ApiResult viewVideo(final Context context, long tid, String url, int cat, int adNum, int videoLong, long adDuration){
        JSONObject json = new JSONObject();
        try {
            String src = AppUtils.getSourcing(context, "android 0.01 main");
            json.put("src", src);
            json.put("id", url);
            json.put("cat", cat);
            json.put("ad_num", adNum);
            json.put("tid", tid);
            json.put("long", videoLong);
            json.put("long_ver", 1);
            json.put("ad_duration", adDuration);
            addValues(json, context);

        } catch (Exception e) {
            LogUtil.LOGE(logTag, e.getMessage(), e);
        }

        String urlInterface = "/tasks/view_video.json?tk=" + UserInfo.getInstance(context).getTk();
        String data = Jni.J().j6(context, json, urlInterface);

        return new ApiResult(data);
    }
	
	/**
	 * 微信红包绑定
	 */
	public static ApiResult wxHongbao(Context context, String code, String field1) {
		// Sends the code and field1 strings to bind_weixin, the same path as WX_HONGBAO.
		JSONObject json = new JSONObject();
		try {
			String src = AppUtils.getSourcing(context, "android 0.01 main");
			json.put("src", src);
			json.put("code", code);
			json.put("field1", field1);
			addValues(json, context);

		} catch (Exception e) {
			LogUtil.LOGE(logTag, e.getMessage(), e);
		}

		String urlInterface = "/users/bind_weixin.json?tk=" + UserInfo.getInstance(context).getTk();
		String data = Jni.J().j6(context, json, urlInterface);

		return new ApiResult(data);
	}
	
	/**
	 * SMS registration, signed the same way as reg20: the MD5 of apptk, IMEI, channel, timestamp
	 * and device joined by colons. The mobile number goes under spmobile.
	 */
	public static ApiResult smsReg(Context ctx, String mobile, int type) {
		JSONObject json = new JSONObject();
		try {
			String src = AppUtils.getSourcing(ctx, "android 0.01 main");
			long tmp = System.currentTimeMillis();
			StringBuffer buffer = new StringBuffer(getApptk(ctx));
			buffer.append(":").append(DeviceUtil.getImei()).append(":")
					.append(src).append(":").append(tmp).append(":").append(DeviceUtil.getDevice());
			json.put("sig", AppUtils.md5(buffer.toString()));
			json.put("src", src);
			json.put("tmp", tmp);	
			json.put("spmobile", mobile);
 			json.put("type", type);
			addValues(json,ctx);
		} catch (Exception e) {
			LogUtil.LOGE(logTag, e.getMessage(), e);
		}
		String url="/users/v3.1/sms_reg.json?apptk="+getApptk(ctx);
		return new ApiResult(Jni.J().j6(ctx, json, url));
	}
	
	/**
	 * SMS code check with the same signature recipe as smsReg. The password is MD5-hashed, and
	 * field2 is sent as a JSON boolean.
	 */
	public static ApiResult smsCheck(Context ctx, String mobile, String code,String passwd,int type, boolean field2) {
		JSONObject json = new JSONObject();
		try {
			String src = AppUtils.getSourcing(ctx, "android 0.01 main");
			long tmp = System.currentTimeMillis();
			StringBuffer buffer = new StringBuffer(getApptk(ctx));
			buffer.append(":").append(DeviceUtil.getImei()).append(":")
					.append(src).append(":").append(tmp).append(":").append(DeviceUtil.getDevice());
			json.put("sig", AppUtils.md5(buffer.toString()));
			json.put("src", src);
			json.put("tmp", tmp);	
			
			json.put("spmobile", mobile);
			json.put("verifyCode", code);
			json.put("pass", AppUtils.md5(passwd));
			json.put("type",type);
			json.put("field2", field2);
			
			addValues(json,ctx);
		} catch (Exception e) {
			LogUtil.LOGE(logTag, e.getMessage(), e);
		}
		String url="/users/v3.1/sms_check.json?apptk="+getApptk(ctx);
		return new ApiResult(Jni.J().j6(ctx, json, url));
	}
	
	/**
	 * Password reset request with the same signature recipe. The path matches FORGET_URL followed
	 * by the apptk.
	 */
	public static ApiResult forget(Context ctx, String email){
		JSONObject json = new JSONObject();
		try {
			String src = AppUtils.getSourcing(ctx, "android 0.01 main");
			long tmp = System.currentTimeMillis();
			StringBuffer buffer = new StringBuffer(getApptk(ctx));
			buffer.append(":").append(DeviceUtil.getImei()).append(":")
					.append(src).append(":").append(tmp).append(":").append(DeviceUtil.getDevice());
			json.put("sig", AppUtils.md5(buffer.toString()));
			json.put("src", src);
			json.put("tmp", tmp);	
			json.put("email",email);
 			addValues(json,ctx);
		} catch (Exception e) {
			LogUtil.LOGE(logTag, e.getMessage(), e);
		}
		String url="/u/chpass2.json?ck=android&apptk="+getApptk(ctx);
		return new ApiResult(Jni.J().j6(ctx, json, url));
	}
	
	//个人信息修改
	public static ApiResult accountManagement(String nick, int gender,String yy,Context context){
		// Profile update: the nickname, gender integer and yy string under "birthday", addressed
		// with the user's token.
		JSONObject json = new JSONObject();
		try {
 			json.put("nick", nick);
			json.put("gender", gender);
			json.put("birthday", yy);
			addValues(json, context);

		} catch (Exception e) {
			LogUtil.LOGE(logTag, e.getMessage(), e);
		}
		String url = "/users/v3.1/account_m.json?apptk=" + UserInfo.getInstance(context).getTk();
		String data = Jni.J().j6(context, json, url);

		return new ApiResult(data);
	}
	
	//任务列表
	public static ApiResult checkinAndTask(Context context) {
		JSONObject json = new JSONObject();
		try {
			String src = AppUtils.getSourcing(context, "android 0.01 main");
			json.put("src", src);
			addValues(json, context);
		} catch (Exception e) {
			LogUtil.LOGE(logTag, e.getMessage(), e);
		}
		String url="/tasks/checkin_and_task.json?tk=" + UserInfo.getInstance(context).getTk();
		String data = Jni.J().j6(context, json, url);
		return new ApiResult(data);
	}

	/**
	 * Signed request (same recipe as reg20) for get_hongbao2. The id goes under xx01 in
	 * hexadecimal.
	 */
	public static ApiResult hongbaoInvite(Context context,String hongbaoId) {
		JSONObject json = new JSONObject();
		try {
			String src = AppUtils.getSourcing(context, "android 0.01 main");
			long tmp = System.currentTimeMillis();
			StringBuffer buffer = new StringBuffer(getApptk(context));
			buffer.append(":").append(DeviceUtil.getImei()).append(":")
					.append(src).append(":").append(tmp).append(":").append(DeviceUtil.getDevice());
			json.put("sig", AppUtils.md5(buffer.toString()));
			json.put("src", src);
			json.put("tmp", tmp);
			// the id is sent in hexadecimal form
			if(!AppUtils.isEmpty(hongbaoId)) json.put("xx01", Long.toHexString(Long.valueOf(hongbaoId).longValue()));
			addValues(json, context);

		} catch (Exception e) {
			LogUtil.LOGE(logTag, e.getMessage(), e);
		}
		String url="/t/v3.4/get_hongbao2.json?tk=" + UserInfo.getInstance(context).getTk();
		String data = Jni.J().j6(context, json, url);
		
		return new ApiResult(data);
	}
	
	/**
	 * Sends an integer type and a long task id to the kankan endpoint with the common fields.
	 */
	public static ApiResult kankan(Context context, int type, long tid) {
		JSONObject json = new JSONObject();
		try {
			String src = AppUtils.getSourcing(context, "android 0.01 main");
			json.put("src", src);
			json.put("type", type);
			json.put("tid", tid);
			addValues(json, context);
		} catch (Exception e) {
			LogUtil.LOGE(logTag, e.getMessage(), e);
		}
		String url="/tasks/kankan.json?tk=" + UserInfo.getInstance(context).getTk();
		String data = Jni.J().j6(context, json, url);
		
		return new ApiResult(data);
	}

}
