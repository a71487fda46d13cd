/*
 * Turns offer-wall lists from two ad SDKs (DevInit and DOW) into the app's Task, Ads and Dps
 * records and broadcasts them, then routes a user's install or check action back to the matching
 * SDK. dataLoadList reads per-SDK flags from HotListFragment.datasdk and starts list requests for
 * the action being loaded. Each SDK callback converts the raw maps on a new thread and broadcasts
 * them under that same action, scoped to the app's package, with catArray and doneList extras.
 * Each SDK is initialised lazily, once per process, through an AtomicBoolean guard. The DOW path
 * also keeps domobadPoint, a package-name-to-Ads map that its reward listener reads when points
 * are granted.
 */
package me.ixroza.util;

import velvilia.plat.lib.LogUtil;
import static velvilia.plat.lib.LogUtil.LOGD;
import static velvilia.plat.lib.LogUtil.LOGE;
import static velvilia.plat.lib.LogUtil.LOGI;
import static velvilia.plat.lib.LogUtil.LOGW;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.text.TextUtils;

import cn.dow.android.DOW;
import cn.dow.android.listener.DLoadListener;
import cn.dow.android.listener.DataListener;

import com.dlnetwork.AdType;
import com.dlnetwork.DevInit;
import com.dlnetwork.GetAdListListener;
import com.dlnetwork.GetAdTaskListListener;
import com.dlnetwork.OnAddPointsListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import me.ixroza.HotListFragment;
import me.ixroza.service.DialogService;

import velvilia.plat.AdChannel;
import velvilia.plat.Ads;
import velvilia.plat.Dps;
import velvilia.plat.util.PlatUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdListManager {
	private static final String TAG = LogUtil.makeLogTag(AdListManager.class);

	/**
	 * Set by compareAndSet in the list methods, so each SDK's init runs at most once per process
	 * no matter how many loads or threads race to call it.
	 */
	private static AtomicBoolean dianjoyInited = new AtomicBoolean(false);
	private static AtomicBoolean domobInited = new AtomicBoolean(false);

	/**
	 * Category codes sent as the catArray extra on every list broadcast: 12 marks DevInit records,
	 * 39 marks DOW records and 314 is the dtype written by xianwanDps.
	 */
	private static final int[] categories = { 12, 39, 314 };

	/**
	 * Must run before any DevInit list or download call. The list methods call it through the
	 * dianjoyInited guard, and the current user is attached so the SDK can credit rewards to that
	 * user.
	 */
	public static void initDianjoy(Activity act) {
		DevInit.initGoogleContext(act, "YOUR_DIANJOY_APP_ID",
				"google");
		DevInit.setCurrentUserID(act, AppUtils.userInfoForWall(act));
	}

	/**
	 * Entries in datasdk may enable several SDK/list pairs. Each enabled flag whose action matches
	 * starts an asynchronous request, so one call can produce several broadcasts. If datasdk is
	 * null, nothing happens.
	 */
	public static void dataLoadList(final Activity act, final String action) {
		JSONArray datasdk = HotListFragment.datasdk;
		if (datasdk != null) {
			// Order keys fall back to 1000 when missing: listorder is used for task and app lists,
			// and listorder_check for check lists.
			for (int i = 0; i < datasdk.length(); i++) {
				try {
					JSONObject sdk = datasdk.getJSONObject(i);
					// dianjoy-TASKLISTLOAD/APPLISTLOAD
					if (sdk.has("dianjoy")
							&& sdk.optInt("dianjoy") == 1
							&& ("me.ixroza.intent.action.hotlist.TASKLISTLOAD.DONE".equals(action) || "me.ixroza.intent.action.data.APPLISTLOAD.DONE"
									.equals(action))) {
						dianjoyGetList(
								act,
								action,
								sdk.optInt("listorder", 1000));
					}
					// dianjoy-CHECKLISTLOAD
					if (sdk.has("dianjoy_check")
							&& sdk.optInt("dianjoy_check") == 1
							&& "me.ixroza.intent.action.data.CHECKLISTLOAD.DONE".equals(action)) {
						dianjoyCheckList(
								act,
								action,
								sdk.optInt("listorder_check",
										1000));
					}
					// domob-TASKLISTLOAD/APPLISTLOAD
					if (sdk.has("domob")
							&& sdk.optInt("domob") == 1
							&& ("me.ixroza.intent.action.hotlist.TASKLISTLOAD.DONE".equals(action) || "me.ixroza.intent.action.data.APPLISTLOAD.DONE"
									.equals(action))) {
						domobGetList(
								act,
								action,
								sdk.optInt("listorder", 1000));
					}
					// domob-CHECKLISTLOAD
					if (sdk.has("domob_check")
							&& sdk.optInt("domob_check") == 1
							&& "me.ixroza.intent.action.data.CHECKLISTLOAD.DONE".equals(action)) {
						domobCheckList(
								act,
								action,
								sdk.optInt("listorder_check",
										1000));
					}
				} catch (Exception e) {
					LOGE(TAG, e.getMessage(), e);
				}
			}
		}
	}

	// 点乐
	public static void dianjoyGetList(final Activity act, final String action,
			final int listOrder) {
		// compareAndSet(false, true) lets only the first caller run initDianjoy. Later callers go
		// straight to the request.
		if (dianjoyInited.compareAndSet(false, true)) {
			initDianjoy(act);
		}
		DevInit.getList(act, 1, 20, new GetAdListListener() {
			public void getAdListSucceeded(final List list) {
				if (list == null)
					return;
				LOGI(TAG, "getMainLooper:" + AppUtils.isMain());
				// Conversion and broadcasting move off the SDK callback's thread. When the list is
				// null, nothing is broadcast at all, whereas an empty list still produces a
				// broadcast with an empty doneList.
				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							ArrayList<Parcelable> doneList = new ArrayList<Parcelable>();
							for (int i = 0; i < list.size(); i++) {
								HashMap<String, Object> map = (HashMap<String, Object>) list
										.get(i);
								// action decides the record type: TASKLISTLOAD yields Task, and
								// APPLISTLOAD yields Ads. Any other action leaves doneList empty,
								// but the broadcast is still sent.
								if ("me.ixroza.intent.action.hotlist.TASKLISTLOAD.DONE"
										.equals(action)) {
									Task task = dianjoyTask(map, listOrder);
									// Converters return null on missing or malformed fields, so
									// bad items are dropped rather than aborting the batch.
									if (task != null)
										doneList.add(task);
								} else if ("me.ixroza.intent.action.data.APPLISTLOAD.DONE"
										.equals(action)) {
									Ads ads = dianjoyAds(map, listOrder);
									if (ads != null)
										doneList.add(ads);
								}
							}
							// The result broadcast reuses the requested action string as its own
							// action. setPackage keeps it inside this app.
							Intent data = new Intent(action);
							data.setPackage(act.getPackageName());
							data.putExtra("catArray",
									categories);
							data.putParcelableArrayListExtra(
									"doneList", doneList);
							act.sendBroadcast(data);
						} catch (Exception e) {
							LOGE(TAG, e.getMessage(), e);
						}
					}
				}).start();
			}

			public void getAdListFailed(String errMsg) {
				LOGI(TAG, "getList 加载列表失败:" + errMsg);
			}
		});
	}

	/**
	 * Builds a Dps from a JSON item with a fixed dtype of 314, returning null when json is null or
	 * a put fails. The id is the hash of adid, so equal adid values always map to the same id.
	 * Missing fields fall back to optString/optDouble defaults instead of failing.
	 */
	public static Dps xianwanDps(JSONObject json, int globalOrder) {
		Dps dps = null;
		if (json == null)
			return dps;
		try {
			JSONObject appRecord = new JSONObject();
			appRecord.put("id", json.optString("adid").hashCode());
			appRecord.put("award", json.optDouble("showmoney2"));
			appRecord.put("description",
					Uri.decode(json.optString("intro")));
			appRecord.put("icon",
					Uri.decode(json.optString("imgurl")));
			appRecord.put("dtype",
					314);
			appRecord.put("listorder", globalOrder);
			appRecord.put("name",
					"(闲)"
							+ Uri.decode(json.optString("adname")));
			appRecord.put("url",
					Uri.decode(json.optString("adlink")));
			appRecord.put("package_name", json.optString("pagename"));
			dps = new Dps(appRecord);
		} catch (JSONException e) {
			LOGI(TAG, e.getMessage(), e);
		}
		return dps;
	}

	/**
	 * Check-list counterpart of dianjoyGetList. Every item goes through dianjoyCheckAds, whatever
	 * the action, and the result is broadcast under action.
	 */
	public static void dianjoyCheckList(final Activity act,
			final String action, final int listOrder) {
		if (dianjoyInited.compareAndSet(false, true)) {
			initDianjoy(act);
		}
		DevInit.getTaskAdList(act, new GetAdTaskListListener() {

			@Override
			public void getAdListSucceeded(final List list) {
				if (list == null)
					return;
				LOGI(TAG, "getMainLooper:" + AppUtils.isMain());
				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							ArrayList<Parcelable> doneList = new ArrayList<Parcelable>();
							for (int i = 0; i < list.size(); i++) {
								HashMap<String, Object> map = (HashMap<String, Object>) list
										.get(i);
								Ads ads = dianjoyCheckAds(map, listOrder);
								if (ads != null)
									doneList.add(ads);
							}
							Intent data = new Intent(action);
							data.setPackage(act.getPackageName());
							data.putExtra("catArray",
									categories);
							data.putParcelableArrayListExtra(
									"doneList", doneList);
							act.sendBroadcast(data);
						} catch (Exception e) {
							LOGE(TAG, e.getMessage(), e);
						}
					}
				}).start();
			}

			public void getAdListFailed(String errMsg) {
				LOGI(TAG, "getTaskAdList 加载列表失败:" + errMsg);
			}
		});
	}

	/**
	 * Converts one DevInit item into a Task in category 12. data_id comes from the hash of
	 * pack_name, and maward and the order both come from number. Any missing required key makes it
	 * log and return null.
	 */
	public static Task dianjoyTask(HashMap<String, Object> map, int listOrder) {
		try {
			JSONObject json = new JSONObject(map);
			long data_id = json.getString("pack_name").hashCode();
			json.put("data_id", data_id);
			json.put("listorder", listOrder);
			JSONObject record = new JSONObject();
			record.put("id", json.getLong("data_id"));
			record.put(
					"name",
					"(乐)" + json.getString("name"));
			record.put("pic", json.getString("icon"));
			// descr stays at the default literal unless cate exists and equals the registration
			// literal. Any other cate value is reset to the default.
			String desc = "体验";
			if (json.has("cate")) {
				desc = json.getString("cate");
				if (!"注册".equals(desc)) {
					desc = "体验";
				}
			}
			record.put("descr", desc);
			record.put("maward", json.getInt("number"));
			record.put("field1", json.getString("pack_name"));
			// field2 stores the enriched JSON, which now includes data_id and listorder. That is
			// the shape dianjoyAds(JSONObject) needs, so dianjoyAds(String) can rebuild an Ads
			// from it.
			record.put("field2", json.toString());
			record.put("cat", 12);
			record.put("listorder",
					calcListOrder(listOrder, json.getInt("number")));
			return new Task(record);
		} catch (Exception e) {
			LOGE(TAG, e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Adds the two keys dianjoyAds(JSONObject) reads but the raw SDK map lacks: data_id (the
	 * pack_name hash) and listorder.
	 */
	public static Ads dianjoyAds(HashMap<String, Object> map, int listOrder) {
		try {
			JSONObject json = new JSONObject(map);
			json.put("data_id", json.getString("pack_name").hashCode());
			json.put("listorder", listOrder);
			return dianjoyAds(json);
		} catch (Exception e) {
			LOGE(TAG, e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Parses a JSON string, such as a Task's field2, into the Ads form. A parse failure logs and
	 * returns null.
	 */
	public static Ads dianjoyAds(String json) {
		try {
			return dianjoyAds(new JSONObject(json));
		} catch (Exception e) {
			LOGE(TAG, e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Maps a DevInit item, enriched with data_id and listorder, into an Ads record in category 12.
	 * getString/getInt make every read key mandatory, so one missing key makes the whole item
	 * return null.
	 */
	public static Ads dianjoyAds(JSONObject json) {
		try {
			JSONObject record = new JSONObject();
			record.put("id", json.getLong("data_id"));
			record.put(
					"ad_name",
					"(乐)" + json.getString("name"));
			record.put("description", json.getString("text"));
			// req is 1 only when cate equals the registration literal. It then selects the guide_i
			// and app_award wording below.
			int req = json.has("cate")
					&& "注册".equals(json.getString("cate")) ? 1 : 0;
			record.put("req", req);
			record.put("icon", json.getString("icon"));
			record.put("package_name", json.getString("pack_name"));
			record.put("guide", json.getString("description"));
			record.put("url", json.getString("download_url"));
			record.put("size", json.getString("size"));
			record.put("pre_condition", json.getString("setup_tips"));
			// thumbnail must be a JSON array string with at least two entries. Fewer makes get(1)
			// throw, and the item is dropped.
			JSONArray thumbnail = new JSONArray(json.getString("thumbnail"));
			record.put("pic1", thumbnail.get(0));
			record.put("pic2", thumbnail.get(1));
			if (req == 1) {
				record.put("guide_i",
						"首次注册使用");
			} else {
				record.put("guide_i",
						"首次安装使用");
			}
			record.put("award", json.getInt("number"));
			record.put("taward", json.getInt("total_number"));
			record.put("guide_award", json.getInt("number"));
			if (req == 1) {
				record.put("app_award", "注册+" + AppUtils.miText2(
						json.getInt("number")));
			} else {
				record.put("app_award", "体验+" + AppUtils.miText2(
						json.getInt("number")));
			}
			String download_count = json.getString("all_down_count");
			// The download-count suffix is appended only when it is not already present, so values
			// from the SDK that already carry it are not doubled.
			if (!download_count.contains("下载")) {
				download_count = download_count + "下载";
			}
			record.put("download_count", download_count);
			record.put("detail", 1);
			// Builds the follow-up steps from tasks. Step 2 (a 180-second next-day use) pays the
			// first step_rmb, and step 3 pays the sum of the rest, but only if that sum is
			// positive. Example: step_rmb [30, 20, 10] gives step 2 = 30 and step 3 = 30. An empty
			// tasks array leaves out cks.
			JSONArray cksSdk = new JSONArray(json.getString("tasks"));
			if (cksSdk.length() > 0) {
				int cksAward = cksSdk.getJSONObject(0).getInt("step_rmb");
				int moreAward = 0;
				for (int i = 1; i < cksSdk.length(); i++) {
					moreAward = moreAward + cksSdk.getJSONObject(i).getInt("step_rmb");
				}

				JSONArray cks = new JSONArray();
				JSONObject cksStep = new JSONObject();
				JSONObject step = new JSONObject();
				step.put("num", 2);
				step.put("guide", "明天再次使用");
				step.put("sec", 60 * 3);
				step.put("award", cksAward);
				cksStep.put("ad_step", step);
				cks.put(cksStep);
				if (moreAward > 0) {
					cksStep = new JSONObject();
					step = new JSONObject();
					step.put("num", 3);
					step.put("guide", "更多任务");
					step.put("sec", 0);
					step.put("award",moreAward);
					cksStep.put("ad_step", step);
					cks.put(cksStep);
				}
				record.put("cks", cks);
			}
			record.put("listorder",
					calcListOrder(json.getInt("listorder"),
							json.getInt("number")));
			record.put("cat", 12);
			return new Ads(record);
		} catch (Exception e) {
			LOGE(TAG, e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Converts a DevInit check-list item into an Ads record. a_status is 20 when date_diff is 0 or
	 * less, and 10 otherwise. date_diff is parsed from its string form, so a non-numeric value
	 * drops the item.
	 */
	public static Ads dianjoyCheckAds(HashMap<String, Object> map, int listOrder) {
		try {
			JSONObject json = new JSONObject(map);
			json.put("data_id", json.getString("pack_name").hashCode());
			json.put("listorder", listOrder);
			JSONObject record = new JSONObject();
			record.put("id", json.getLong("data_id"));
			record.put("ad_name", json.getString("name"));
			if (Integer.parseInt(json.get("date_diff").toString()) <= 0) {
				record.put("a_status", 20);
				record.put("description",
						"[点乐]试用10秒即可完成");
				record.put("pre_condition",
						"试用10秒即可完成");
			} else {
				record.put("a_status", 10);
				record.put("description",
						"[点乐]" + json.getString("text"));
				record.put("pre_condition", json.getString("text"));
			}
			record.put("icon", json.getString("icon"));
			record.put("package_name", json.getString("pack_name"));
			record.put("url", json.getString("download_url"));
			record.put("size", json.getString("size"));
			record.put("award", json.getInt("number"));
			// nextInt(99) returns 0..98, so the remaining count shown is a random 1..99 and does
			// not come from the item.
			record.put("ecount", "剩余"
					+ (AdManager.random.nextInt(99) + 1) + "份");
			record.put("detail", 1);
			record.put("listorder",
					calcListOrder(json.getInt("listorder"),
							json.getInt("number")));
			record.put("cat", 12);
			// atype and exptime_text carry task_type and task_id for dianJoyCheck, which reads
			// them back to choose the AdType and the id passed to DevInit.download.
			record.put("atype", json.getInt("task_type"));
			record.put("exptime_text", json.getString("task_id"));
			return new Ads(record);
		} catch (Exception e) {
			LOGE(TAG, e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Dispatches on category and status. Status 0 starts a first install, 20 (the a_status the
	 * check converters set for ready items) starts a check, and any other status opens the
	 * installed app. Categories other than 12 and 39 do nothing.
	 */
	public static void download(Activity act, Ads ads) {
		try {
			if (ads.getCat() == 12) {
				if (ads.getStatus() == 0) {
					dianJoyDownload(act, ads);
				} else if (20 == ads.getStatus()) {
					dianJoyCheck(act, ads);
				} else {
					PlatUtils.openApp(act, ads.getPackageName());
				}
			} else if (ads.getCat() == 39) {
				if (ads.getStatus() == 0) {
					// Only the first-install branch records the source channel. The status 20
					// branch calls the same DOW download without it.
					AdChannel.setFrom(act, 39);
					DOW.getInstance(act).download(act, (int) ads.getId(),
							ads.getPackageName());
				} else if (20 == ads.getStatus()) {
					DOW.getInstance(act).download(act, (int) ads.getId(),
							ads.getPackageName());
				} else {
					PlatUtils.openApp(act, ads.getPackageName());
				}
			}
		} catch (Exception e) {
			LOGE(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Starts a DevInit list download. The "(乐)" prefix that dianjoyAds adds is stripped first, so
	 * the SDK receives the bare name.
	 */
	public static void dianJoyDownload(final Activity act, final Ads ads) {
		AdChannel.setFrom(act, 12);
		DevInit.download(act, ads.getName().replace("(乐)", ""),
				AdType.ADLIST, new OnAddPointsListener() {
					@Override
					public void addPointsFailed(String s) {
						LOGW(TAG, "加分失败:" + s);
					}

					@Override
					public void addPointsSucceeded(String s, String s1, int i) {
						LOGD(TAG, "加分成功:" + s + "," + s1 + ",获得积分:" + i);
						try {
							Intent action = new Intent(
									"me.ixroza.intent.action.data.VERIFY.SUCCESS");
							action.setPackage(act.getPackageName());
							action.putExtra("ads", ads);
							action.putExtra("awarded", i);
							act.sendBroadcast(action);
							String info = null;
							if (i > 0) {
								info = "感谢使用 " + s + ", 你已获得 " + i
										+ "大米 奖励";
								Intent updatePoint = new Intent(
										"velvilia.plat.intent.action.ADS.UPDATE.POINT");
								updatePoint.setPackage(act.getPackageName());
								updatePoint.putExtra("ads",
										ads);
								act.sendBroadcast(updatePoint);
							} else {
								info = "感谢使用 " + s + ", 你已完成此次体验";
							}
							Intent dialog = new Intent(
									act.getApplicationContext(),
									DialogService.class);
							dialog.setPackage(act.getPackageName());
							dialog.setAction("me.ixroza.intent.action.DialogService.DIALOG");
							dialog.putExtra("dialog_message", info);
							act.startService(dialog);
							Intent stopSelf = new Intent(
									"me.ixroza.intent.action.dianjoy.STOPSELF");
							stopSelf.setPackage(act.getPackageName());
							act.sendBroadcast(stopSelf);
						} catch (Exception e) {
							LOGE(TAG, e.getMessage(), e);
						}
					}
				});
	}

	/**
	 * Starts a DevInit check task using the task_id kept in exptime_text. atype 0, 1 and 2 map to
	 * the sign, time and install task lists. Any other atype leaves adType null, and no request is
	 * made.
	 */
	public static void dianJoyCheck(final Activity act, final Ads ads) {
		int type = ads.getAtype();
		String pack_name = ads.getExpTimeText();
		AdType adType = null;
		if (type == 0) {
			adType = AdType.ADSIGNTASKLIST;
		} else if (type == 1) {
			adType = AdType.ADTIMETASKLIST;
		} else if (type == 2) {
			adType = AdType.ADINSTALLTASKLIST;
		}
		if (adType != null) {
			DevInit.download(act, pack_name, adType, new OnAddPointsListener() {
				@Override
				public void addPointsFailed(String s) {
					LOGW(TAG, "check 加分失败:" + s);
				}

				@Override
				public void addPointsSucceeded(String s, String s1, int i) {
					LOGD(TAG, "check 加分成功:" + s + "," + s1 + ",获得积分:" + i);
					try {
						Intent action = new Intent(
								"me.ixroza.intent.action.data.CHECK.SUCCESS");
						action.setPackage(act.getPackageName());
						action.putExtra("ads", ads);
						action.putExtra("awarded", i);
						act.sendBroadcast(action);
						String info = null;
						if (i > 0) {
							info = "感谢使用 " + s + ", 你已获得 " + i
									+ "大米 奖励";
							Intent updatePoint = new Intent(
									"velvilia.plat.intent.action.ADS.UPDATE.POINT");
							updatePoint.setPackage(act.getPackageName());
							updatePoint.putExtra("ads", ads);
							act.sendBroadcast(updatePoint);
						} else {
							info = "感谢使用 " + s + ", 你已完成此次体验";
						}
						Intent dialog = new Intent(act.getApplicationContext(),
								DialogService.class);
						dialog.setPackage(act.getPackageName());
						dialog.setAction("me.ixroza.intent.action.DialogService.DIALOG");
						dialog.putExtra("dialog_message", info);
						act.startService(dialog);
					} catch (Exception e) {
						LOGE(TAG, e.getMessage(), e);
					}
				}
			});
		}
	}

	// Domob

	public static void initDomob(final Activity act) {
		// The init listener only logs each phase. Nothing waits on it before the calls that
		// follow.
		DOW.getInstance(act).init(new DLoadListener() {

			// 回调成功
			@Override
			public void onSuccess() {
				LOGE(TAG, "成功");
			}

			// 回调加载
			@Override
			public void onStart() {
				LOGE(TAG, "加载开始");
			}

			// 回调加载中
			@Override
			public void onLoading() {
				LOGE(TAG, "加载中");
			}

			// 回调失败
			@Override
			public void onFail() {
				LOGE(TAG, "失败");
			}
		});
		DOW.getInstance(act).setUserId(AppUtils.userInfoForWall(act));
		// DOW reports a reward with just a package name in responses[0]. The matching Ads is
		// looked up in domobadPoint, which the list methods filled, so items never listed in this
		// process are logged as "ads is null".
		DOW.getInstance(act).addMissionListener(act, new DataListener() {
			@Override
			public void onError(String message) {
				LOGW(TAG, "onError 加分失败:" + message);
			}

			@Override
			public void onResponse(Object... responses) {
				if (responses != null) {
					String packageName = (String) responses[0];
					LOGI(TAG, "onResponse packageName:" + packageName);
					if (!TextUtils.isEmpty(packageName)) {
						Ads ads;
						// Reads take the class lock because worker threads in the list methods
						// write domobadPoint, and ArrayMap is not thread-safe.
						synchronized (AdListManager.class) {
							ads = domobadPoint.get(packageName);
						}
						if (ads != null) {
							String name = ads.getName();
							packageName = ads.getPackageName();
							// The award shown and broadcast comes from the cached Ads record
							// rather than the SDK response.
							int award = (int) ads.getAward();
							String action = "me.ixroza.intent.action.data.VERIFY.SUCCESS";
							// A positive status means the item came from the check list (10 or
							// 20), so the event is reported as CHECK.SUCCESS. Status 0 reports
							// VERIFY.SUCCESS.
							if (ads.getStatus() > 0) {
								action = "me.ixroza.intent.action.data.CHECK.SUCCESS";
							}
							LOGD(TAG, "加分成功:" + name + "," + packageName + ",获得积分:"
									+ award);
							try {
								Intent dm = new Intent(action);
								dm.setPackage(act.getPackageName());
								dm.putExtra("ads", ads);
								dm.putExtra("awarded", award);
								act.sendBroadcast(dm);
								String info = null;
								if (award > 0) {
									info = "感谢使用 " + name + ", 你已获得 " + award
											+ "大米 奖励";
									Intent updatePoint = new Intent(
											"velvilia.plat.intent.action.ADS.UPDATE.POINT");
									updatePoint.setPackage(act.getPackageName());
									updatePoint.putExtra(
											"ads", ads);
									act.sendBroadcast(updatePoint);
								} else {
									info = "感谢使用 " + name
											+ ", 你已完成此次体验";
								}
								Intent dialog = new Intent(
										act.getApplicationContext(),
										DialogService.class);
								dialog.setPackage(act.getPackageName());
								dialog.setAction("me.ixroza.intent.action.DialogService.DIALOG");
								dialog.putExtra("dialog_message", info);
								act.startService(dialog);
								Intent stopSelf = new Intent(
										"me.ixroza.intent.action.dianjoy.STOPSELF");
								stopSelf.setPackage(act.getPackageName());
								act.sendBroadcast(stopSelf);
							} catch (Exception e) {
								LOGE(TAG, e.getMessage(), e);
							}
						} else {
							LOGW(TAG, "ads is null");
						}
					} else {
						LOGW(TAG, "packageName is null");
					}
				}
			}
		});
	}

	public static void domobGetList(final Activity act, final String action,
			final int listOrder) {
		// The first DOW call in the process runs init, creates domobadPoint and calls onAOWLaunch.
		// domobCheckList shares the same guard, so whichever runs first does this setup.
		if (domobInited.compareAndSet(false, true)) {
			initDomob(act);
			domobadPoint = new android.support.v4.util.ArrayMap<String, Ads>();
			DOW.getInstance(act).onAOWLaunch();
		}
		DOW.getInstance(act).getNormalAdList(act, 0, new DataListener() {
			@Override
			public void onError(String errMsg) {
				LOGE(TAG, "onError:" + errMsg);
			}

			@Override
			public void onResponse(Object... responses) {
				try {
					if (responses == null)
						return;
					// responses[0] is the item list and responses[1] the last-page flag. The flag
					// is only logged, so no further pages are requested.
					final List list = (List) responses[0];
					boolean isLastPage = (Boolean) responses[1];
					LOGI(TAG, "mIsLastPage:" + isLastPage);
					if (list == null)
						return;
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								ArrayList<Parcelable> doneList = new ArrayList<Parcelable>();
								for (int i = 0; i < list.size(); i++) {
									Map<String, Object> map = (Map<String, Object>) list
											.get(i);
									if ("me.ixroza.intent.action.hotlist.TASKLISTLOAD.DONE"
											.equals(action)) {
										Task task = domobTask(map, listOrder);
										if (task != null)
											doneList.add(task);
									} else if ("me.ixroza.intent.action.data.APPLISTLOAD.DONE"
											.equals(action)) {
										// domobAds has already stored the record in domobadPoint.
										// Putting it again under the same key just replaces it
										// with the same object. Task items are not stored, so
										// rewards for them find no Ads.
										Ads ads = domobAds(map, listOrder);
										if (ads != null) {
											doneList.add(ads);
											synchronized (AdListManager.class) {
												domobadPoint.put(
														ads.getPackageName(), ads);
											}
										}
									}
								}
								Intent data = new Intent(action);
								data.setPackage(act.getPackageName());
								data.putExtra("catArray",
										categories);
								data.putParcelableArrayListExtra(
										"doneList",
										doneList);
								act.sendBroadcast(data);
							} catch (Exception e) {
								LOGE(TAG, e.getMessage(), e);
							}
						}
					}).start();
				} catch (Exception e) {
					LOGE(TAG, e.getMessage(), e);
				}
			}
		});
	}

	/**
	 * Package name to Ads for DOW items. It is null until the first DOW list call, and every
	 * access goes through the AdListManager.class lock.
	 */
	public static android.support.v4.util.ArrayMap<String, Ads> domobadPoint;

	/**
	 * Check-list counterpart of domobGetList, using getReopenAdList. Items are de-duplicated by
	 * pack_name within one response.
	 */
	public static void domobCheckList(final Activity act, final String action,
			final int listOrder) {
		if (domobInited.compareAndSet(false, true)) {
			initDomob(act);
			domobadPoint = new android.support.v4.util.ArrayMap<String, Ads>();
			DOW.getInstance(act).onAOWLaunch();
		}
		DOW.getInstance(act).getReopenAdList(act, 0, new DataListener() {
			@Override
			public void onError(String errMsg) {
				LOGE(TAG, "onError:" + errMsg);
			}

			@Override
			public void onResponse(Object... responses) {
				try {
					if (responses == null)
						return;
					final List list = (List) responses[0];
					boolean isLastPage = (Boolean) responses[1];
					LOGI(TAG, "mIsLastPage:" + isLastPage);
					if (list == null)
						return;
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								android.support.v4.util.ArrayMap<String, Ads> dataSet = new android.support.v4.util.ArrayMap<String, Ads>();
								ArrayList<Parcelable> doneList = new ArrayList<Parcelable>();
								for (int i = 0; i < list.size(); i++) {
									HashMap<String, Object> map = (HashMap<String, Object>) list
											.get(i);
									String pack_name = String.valueOf(map
											.get("pack_name"));
									// Keeps only the first item per pack_name in this response.
									// Later duplicates are logged and skipped, so each package
									// appears once in doneList.
									if (!dataSet.containsKey(pack_name)) {
										Ads ads = domobCheckAds(map, listOrder);
										if (ads != null) {
											dataSet.put(ads.getPackageName(),
													ads);
											doneList.add(ads);
											synchronized (AdListManager.class) {
												domobadPoint.put(
														ads.getPackageName(), ads);
											}
										}
									} else {
										LOGW(TAG, "dataSet contains "
												+ pack_name);
									}
								}
								Intent data = new Intent(action);
								data.setPackage(act.getPackageName());
								data.putExtra("catArray",
										categories);
								data.putParcelableArrayListExtra(
										"doneList",
										doneList);
								act.sendBroadcast(data);
							} catch (Exception e) {
								LOGE(TAG, e.getMessage(), e);
							}
						}
					}).start();
				} catch (Exception e) {
					LOGE(TAG, e.getMessage(), e);
				}
			}
		});
	}

	/**
	 * Converts a DOW item into a Task in category 39. maward is the point value of
	 * tasks[task_index], and an index outside the array makes it return null.
	 */
	public static Task domobTask(Map<String, Object> map, int listOrder) {
		try {
			JSONObject json = new JSONObject(map);
			JSONObject record = new JSONObject();
			record.put("id", json.getLong("id"));
			record.put("name",
					"(多)" + json.getString("name"));
			record.put("pic", json.getString("logo"));
			String desc = json.has("task_necessary_condition_text")
					&& json.optString("task_necessary_condition_text").contains("注册") ? "注册"
					: "体验";
			record.put("descr", desc);
			JSONArray tasksSdk = new JSONArray(json.getString("tasks"));
			int taskIndex = json.getInt("task_index");
			int max_show_award = tasksSdk.getJSONObject(taskIndex).getInt(
					"point");
			record.put("maward", max_show_award);
			record.put("field1", json.getString("pack_name"));
			record.put("cat", 39);
			record.put("listorder",
					calcListOrder(listOrder, max_show_award));
			return new Task(record);
		} catch (Exception e) {
			LOGE(TAG, e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Converts a DOW item into an Ads record in category 39 and registers it in domobadPoint so
	 * that later rewards can be matched. award is tasks[task_index].point, while taward is the
	 * item's top-level point.
	 */
	public static Ads domobAds(Map<String, Object> map, int order) {
		try {
			JSONObject json = new JSONObject(map);
			JSONObject record = new JSONObject();
			record.put("id", json.getLong("id"));
			record.put("ad_name",
					"(多)" + json.getString("name"));
			record.put("description", json.optString("brife_desc"));
			int req = json.has("task_necessary_condition_text")
					&& json.optString("task_necessary_condition_text").contains("注册") ? 1
					: 0;
			record.put("req", req);
			record.put("icon", json.getString("logo"));
			record.put("package_name", json.getString("pack_name"));
			record.put("guide", json.getString("description"));
			record.put("url", json.optString("download_url"));
			record.put("size", json.getString("size"));
			record.put("pre_condition", json.getString("setup_tips"));
			String thumbnail = json.optString("thumbnail");
			// thumbnail is optional here. detail is 1 only when images exist, and then at least
			// two entries are required or the item is dropped.
			if (!AppUtils.isEmptyNull(thumbnail)) {
				JSONArray images = new JSONArray(thumbnail);
				record.put("pic1", images.get(0));
				record.put("pic2", images.get(1));
				record.put("detail", 1);
			} else {
				record.put("detail", 0);
			}
			if (req == 1) {
				record.put("guide_i",
						"首次注册使用");
			} else {
				record.put("guide_i",
						"首次安装使用");
			}
			int taskIndex = json.getInt("task_index");
			JSONArray tasksSdk = new JSONArray(json.getString("tasks"));
			int award = tasksSdk.getJSONObject(taskIndex).getInt("point");
			record.put("award", award);
			record.put("taward", json.getInt("point"));
			record.put("guide_award", award);
			if (req == 1) {
				record.put("app_award",
						"注册+" + AppUtils.miText2(award));
			} else {
				record.put("app_award",
						"体验+" + AppUtils.miText2(award));
			}
			// Unlike the DevInit version, tasks[0] is skipped. Step 2 pays tasks[1].point, and
			// step 3 the sum from index 2 on. Example: points [100, 50, 30, 20] give step 2 = 50
			// and step 3 = 50. With fewer than two tasks there is no cks.
			JSONArray cksSdk = new JSONArray(json.getString("tasks"));
			if (cksSdk.length() > 1) {
				int cksAward = cksSdk.getJSONObject(1).getInt("point");
				int moreAward = 0;
				for (int i = 2; i < cksSdk.length(); i++) {
					moreAward = moreAward + cksSdk.getJSONObject(i).getInt("point");
				}

				JSONArray cks = new JSONArray();
				JSONObject cksStep = new JSONObject();
				JSONObject step = new JSONObject();
				step.put("num", 2);
				step.put("guide", "明天再次使用");
				step.put("sec", 60 * 3);
				step.put("award", cksAward);
				cksStep.put("ad_step", step);
				cks.put(cksStep);
				if (moreAward > 0) {
					cksStep = new JSONObject();
					step = new JSONObject();
					step.put("num", 3);
					step.put("guide", "更多任务");
					step.put("sec", 0);
					step.put("award",moreAward);
					cksStep.put("ad_step", step);
					cks.put(cksStep);
				}
				record.put("cks", cks);
			}
			record.put("listorder",
					calcListOrder(order, award));
			record.put("cat", 39);
			Ads ads = new Ads(record);
			// domobadPoint must already exist, which domobGetList guarantees before the first
			// conversion. Otherwise the put throws and the item is dropped.
			synchronized (AdListManager.class) {
				domobadPoint.put(ads.getPackageName(), ads);
			}
			return ads;
		} catch (Exception e) {
			LOGE(TAG, e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Converts a DOW reopen item into an Ads record. It reads tasks[task_index] for the point
	 * value and executable_date. executable_date is required even when executable is true, because
	 * it is read before that branch.
	 */
	public static Ads domobCheckAds(HashMap<String, Object> map, int listOrder) {
		try {
			JSONObject json = new JSONObject(map);
			JSONObject record = new JSONObject();
			record.put("id", json.getLong("id"));
			record.put("ad_name", json.getString("name"));
			int taskIndex = json.getInt("task_index");
			JSONArray tasksSdk = new JSONArray(json.getString("tasks"));
			JSONObject tasksSdk1 = tasksSdk.getJSONObject(taskIndex);
			int point = tasksSdk1.getInt("point");
			String executable_date = tasksSdk1.getString("executable_date");
			// Executable items get a_status 20 (ready to check). Otherwise a_status is 10, and the
			// text shows the day count AppUtils.getDays derives from executable_date.
			if (json.getBoolean("executable")) {
				record.put("a_status", 20);
				record.put("description",
						"[多盟]使用得奖励");
				record.put("pre_condition",
						"使用得奖励");
			} else {
				long diff = AppUtils.getDays(executable_date);
				record.put("a_status", 10);
				record.put("description",
						"[多盟]" + diff + "天后不卸载可得奖励");
				record.put("pre_condition",
						diff + "天后不卸载可得奖励");
			}
			record.put("icon", json.getString("logo"));
			record.put("package_name", json.getString("pack_name"));
			record.put("url", json.optString("download_url"));
			record.put("size", json.getString("size"));
			record.put("award", point);
			record.put("ecount", "剩余"
					+ (AdManager.random.nextInt(99) + 1) + "份");
			record.put("detail", 1);
			record.put("listorder",
					calcListOrder(listOrder, point));
			record.put("cat", 39);
			return new Ads(record);
		} catch (Exception e) {
			LOGE(TAG, e.getMessage(), e);
			return null;
		}
	}

	// 基础排序值加40，奖励每满1000减2
	private static int calcListOrder(int order, int award) {
		// Integer division drops the remainder, so each full 1000 of award lowers the order by 2.
		// Example: order 1000, award 2500 gives 1000 + 40 - 4 = 1036. Award 999 gives 1040. Award
		// 25000 gives 990.
		return order + (40 - (award / 1000 * 2));
	}

	public static final String INTENT_ACTION_DATA_XIANWAN_UPDATE_POINT = "xiangwan.inform.callback";

	public static String DDZ_APPID = "YOUR_APP_ID";
	public static String DDZ_APPSECRET = "YOUR_APP_SECRET";
	public static String DDZ_URL = "http://interface.51xianwan.com/TryChannel/TryChannel_ListJson.ashx";
	/**
	 * Never assigned in the code shown here, so it stays null unless set elsewhere.
	 */
	public static String DDZ_APPSIGN;
}
