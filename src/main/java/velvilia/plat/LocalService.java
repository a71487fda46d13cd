/*
 * Runs a timed check on one target package, identified by aid and targetPackage, and on success
 * asks the server to verify an install or a check-in and broadcasts the result. onStartCommand
 * turns each intent action into a message for ServiceHandler, which runs on its own HandlerThread.
 * The countdown is created from that handler, so its ticks run on that thread too. Each tick adds
 * a 1 or 0 foreground sample and saves a JSON snapshot to preferences, which lets a redelivered
 * intent resume the count after a restart. When the count ends, a foreground majority sends
 * TIME_UP_MESSAGE, which performs the server call selected by status.
 */
package velvilia.plat;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.Service;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import velvilia.plat.downloads.DownloadContract;
import velvilia.plat.downloads.DownloadDao;
import velvilia.plat.downloads.DownloadInfo;
import com.jaredrummler.android.processes.models.AndroidAppProcess;
import com.jaredrummler.android.processes.models.AndroidProcess;
import velvilia.plat.util.ApiResponse;
import velvilia.plat.util.LocationHelper;
import velvilia.plat.lib.LogUtil;
import velvilia.plat.util.PlatUtils;
import velvilia.plat.util.PrefUtil;
import velvilia.plat.util.ResourceUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Both a started service, driven by the action strings below, and a bound one through LocalBinder.
 * It also exposes static helpers that reach the last created instance.
 */
public class LocalService extends Service
{
	private static final String logTag = LogUtil.makeLogTag(LocalService.class);

	/**
	 * Each action string is compared in onStartCommand; any action that matches no branch is
	 * ignored and the service stays sticky.
	 */
	public static final String ACTION_MP_START_COUNTTIMER = "velvilia.plat.intent.action.START.COUNTTIMER"; 
	public static final String ACTION_MP_COUNTTIMER = "velvilia.plat.intent.action.COUNTTIMER"; 
	public static final String ACTION_MP_PENDING_COUNTTIMER = "velvilia.plat.intent.action.PENDING.COUNTTIMER"; 
	public static final String ACTION_MP_CANNEL_COUNTTIMER = "velvilia.plat.intent.action.CANNEL.COUNTTIMER"; 
	public static final String ACTION_MP_TRACK_EVENT = "velvilia.plat.intent.action.TRACK.EVENT"; 
	public static final String ACTION_MP_UMENG_TRACK_EVENT = "velvilia.plat.intent.action.UMENG_TRACK.EVENT"; 
	public static final String ACTION_MP_OPEN_COMPLETE = "velvilia.plat.intent.action.OPEN.COMPLETE"; 
	public static final String ACTION_MP_CONNECTIVITY_CHANGE_EVENT = "velvilia.plat.intent.action.CONNECTIVITY_CHANGE.EVENT";
	//同步显示状态
	public static final String ACTION_MP_UPDATE_UI = "velvilia.plat.intent.action.UPDATE.UI";
	
	// 位置监听
	public static final String ACTION_MP_LOCATION_EVENT = "velvilia.plat.intent.action.LOCATION.EVENT";
	public static final String ACTION_MP_POINT_NOTIFY_EVENT = "velvilia.plat.intent.action.POINT_NOTIFY.EVENT";
	
	/**
	 * Set once in onCreate from the HandlerThread; onDestroy quits it, after which queued messages
	 * are dropped.
	 */
	private volatile Looper looper;
	private volatile ServiceHandler handler;
	/**
	 * Assigned in onCreate and never cleared, so the static public* helpers keep pointing at the
	 * last created instance.
	 */
	static LocalService instance;

	// 跟踪时间
	private int millisInFuture;
	// 剩余时间
	private int millisLeft;
	// 跟踪时间间隔
	private long tickInterval = 5 * 1000;
	/**
	 * The countdown in progress, or null. It is read and replaced from the handler thread and from
	 * callers of cannelCounttimer, so changes happen under the service's lock.
	 */
	private TickCounter countTimer; 
	private boolean foreground;
	/**
	 * Holds one entry per tick, 1 for foreground and 0 otherwise. A copy-on-write list lets other
	 * threads count entries in isForeground while ticks append to it.
	 */
	private List<Integer> foregroundSamples = new CopyOnWriteArrayList<Integer>();
	/**
	 * Identifies the target for the server calls; -1 when the starting intent carried no aid
	 * extra.
	 */
	private long aid;
	// target package
	private String targetPackage; 
	// pending
	private boolean pending;
	
	/**
	 * Selects the server call in TIME_UP_MESSAGE: 0 runs verifyInstall, 20 runs cinstall, and any
	 * other value is only logged.
	 */
	private int status;
	//额外信息
	private String identityToken;
	
	/**
	 * Filled in onCreate with the stack trace of a deliberate cast failure and returned by
	 * getLastError; stays "-1" until onCreate runs.
	 */
	private static String lastError = "-1";
	// 定位
	public LocationHelper mLocationClient = null;

	
	/**
	 * Each pair caches one permission probe for the life of this instance; see isAllUids and
	 * isAppProcess.
	 */
	private boolean allUidsChecked = false;
	private boolean allUidsAllowed = false;
	private boolean appProcessChecked = false;
	private boolean appProcessAllowed = false;

	/**
	 * Held during a server verification so that a second TIME_UP_MESSAGE arriving meanwhile is
	 * dropped rather than queued.
	 */
	AtomicBoolean busy = new AtomicBoolean(false);
	 
	/**
	 * Order matters: instance is published first so the static helpers work, and the handler must
	 * exist before any onStartCommand call posts to it.
	 */
	@Override
	public void onCreate() 
	{
		super.onCreate();

		instance = this;
		busy.set(false);

		// The id comes from a resource looked up by name; InnerService starts foreground with the
		// same id.
		startForeground(ResourceUtils.getIdIdentifier(this, "VELVILIA_TAG_INNERSERVICE_NOTIFY_ID"), new Notification());
		// InnerService is only started on API 18 and above.
		if(Build.VERSION.SDK_INT >= 18){
			//全部启动进程内service
			startService(new Intent(this, InnerService.class)); 	
		}

		// Every ServiceHandler message and every timer callback runs on this single thread, one at
		// a time.
		final HandlerThread thread = new HandlerThread("Service[LocalService]");
		thread.start();
		looper = thread.getLooper();
		handler = new ServiceHandler(looper);

		// 定位
		if(AdChannel.getLocation() == null){
			// A location request is made only when AdChannel has no location yet;
			// CONNECTIVITY_CHANGE_MESSAGE retries it later.
			mLocationClient = new LocationHelper(this);
			mLocationClient.startLocation();
		}

		try {
			// this cast always fails; its stack trace is kept as lastError
			((Boolean) (Object) "0").booleanValue();
		}
		catch (Exception e) { 
			lastError = PlatUtils.getStackTrace(e); 
		}
	}

	/**
	 * Reads the intent on the calling thread, stores parameters in fields where needed, and hands
	 * the work to the handler. Counting actions return START_REDELIVER_INTENT so the system keeps
	 * the intent for redelivery after the process dies.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int sid) 
	{
		// A null intent comes from a sticky restart; there is nothing to act on.
		if (intent == null) return Service.START_STICKY;

		final String action = intent.getAction();
		// A redelivered start or count intent does not trust its extras for timing. It rebuilds
		// its state from the saved JSON snapshot in REDELIVERY_COUNTTIMER_MESSAGE.
		if(flags == Service.START_FLAG_REDELIVERY){// 重新传递
			if (LocalService.ACTION_MP_START_COUNTTIMER.equals(action)
					|| LocalService.ACTION_MP_COUNTTIMER.equals(action)) {
				Message msg = Message.obtain();
				msg.what = REDELIVERY_COUNTTIMER_MESSAGE;
				
				Bundle args = intent.getExtras();
				msg.setData(args);

				handler.sendMessage(msg);

				return Service.START_REDELIVER_INTENT;
			}

		}else{
			// Stores the target parameters and starts a fresh count at once. millisInFuture is in
			// seconds despite its name (default 180), and the timer multiplies it by 1000.
			if (LocalService.ACTION_MP_COUNTTIMER.equals(action)) {
				aid = intent.getLongExtra("aid", -1);
				targetPackage = intent.getStringExtra("packageName");
				millisInFuture = intent.getIntExtra("millisInFuture", 180);
				status = intent.getIntExtra("status", -1);
				identityToken = intent.getStringExtra("identityToken");

				handler.sendEmptyMessage(COUNTTIMER_MESSAGE);
				return Service.START_REDELIVER_INTENT;
			}

			// Stores the target parameters but starts no timer. pending alone makes isRunning
			// true, so DOWNLOAD_COMPLETE will not open anything until a start or cancel action
			// arrives.
			if (LocalService.ACTION_MP_PENDING_COUNTTIMER.equals(action)) {
				pending = true;

				aid = intent.getLongExtra("aid", -1);
				targetPackage = intent.getStringExtra("packageName");
				millisInFuture = intent.getIntExtra("millisInFuture", 180);
				status = intent.getIntExtra("status", -1);

				return Service.START_STICKY;
			}

			// Starts the count prepared by a pending or count action, but only when the intent
			// names the same package that was stored in targetPackage.
			if (LocalService.ACTION_MP_START_COUNTTIMER.equals(action)) {
				final String pn = intent.getStringExtra("packageName");
				if(pn.equals(targetPackage)){
					identityToken = intent.getStringExtra("identityToken");

					handler.sendEmptyMessage(START_COUNTTIMER_MESSAGE);
					return Service.START_REDELIVER_INTENT;
				}
				else{
					LogUtil.LOGI(logTag, "pn:" + pn + " apackageName:" + targetPackage);
				}
			}

			// Clears pending before the handler runs, so isRunning can turn false as soon as the
			// handler nulls the timer.
			if (LocalService.ACTION_MP_CANNEL_COUNTTIMER.equals(action)) {
				pending = false;

				handler.sendEmptyMessage(CANNEL_COUNTTIMER_MESSAGE);
				return Service.START_STICKY;
			}

			// Forwards every extra as it is; the handler reads category, action and tdata from
			// them.
			if (LocalService.ACTION_MP_TRACK_EVENT.equals(action)) {
				Message msg = Message.obtain();
				msg.what = MP_TRACK_EVENT_MESSAGE;
				
				Bundle args = intent.getExtras();
				msg.setData(args);

				handler.sendMessage(msg);

				return Service.START_STICKY;
			}
			
			// Starts OpenService for the finished download only when no count is active or
			// pending.
			if("velvilia.plat.intent.action.DOWNLOAD_COMPLETE".equals(action)){
				
				if(!isRunning()){
					Intent opIntent = new Intent(getApplicationContext(), OpenService.class);
					opIntent.setData(intent.getData());
					startService(opIntent);
				}else{
					LogUtil.LOGI(logTag, "is running");
				}
				return Service.START_STICKY;
			}

			// The 2000 ms delay gives the rest of the open flow time to finish before the download
			// table is scanned.
			if (LocalService.ACTION_MP_OPEN_COMPLETE.equals(action)) {
				handler.sendEmptyMessageDelayed(OPEN_COMPLETE_MESSAGE, 2000);
				return Service.START_STICKY;
			}
			
			if(LocalService.ACTION_MP_CONNECTIVITY_CHANGE_EVENT.equals(action))  {
				handler.sendEmptyMessage(CONNECTIVITY_CHANGE_MESSAGE);
				return Service.START_STICKY;
			}
		}

		// Covers the remaining cases: a redelivered intent with some other action, and a start
		// action whose package did not match.
		return Service.START_STICKY;
	}

	/**
	 * Custom binder
	 */
	public final class LocalBinder extends Binder 
	{
		public final LocalService getService() {
			return LocalService.this;
		}
	}
	/**
	 * The binder returns this same object, so in-process clients share the fields described above.
	 */
	private final IBinder binder = new LocalBinder();
	@Override public IBinder onBind(Intent intent) { return binder; }

	@Override
	public void onDestroy()
	{
		// The handler thread and the location request end with this instance; a new one starts
		// its own in onCreate.
		looper.quit();
		if (mLocationClient != null) {
			mLocationClient.stopLocation();
		}
		super.onDestroy();
	}

	/**
	 * Service-Handler
	 */
	private static final int COUNTTIMER_MESSAGE = 10;
	/**
	 * Message codes; CANNEL_COUNTTIMER_MESSAGE keeps the remaining seconds in millisLeft before it
	 * cancels.
	 */
	private static final int START_COUNTTIMER_MESSAGE = 20;
	private static final int CANNEL_COUNTTIMER_MESSAGE = 40;
	private static final int TIME_UP_MESSAGE = 50;
	private static final int OPEN_COMPLETE_MESSAGE = 60;
	private static final int REDELIVERY_COUNTTIMER_MESSAGE = 30;
	private static final int MP_TRACK_EVENT_MESSAGE = 70;
	private static final int CONNECTIVITY_CHANGE_MESSAGE = 80;
	/**
	 * Every message is handled on the service's HandlerThread, so the branches below never run at
	 * the same time as each other or as timer callbacks.
	 */
	private final class ServiceHandler extends Handler {

		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public final void handleMessage(Message msg) {

			// A new count always replaces an old one, and any samples from the old count are
			// dropped.
			if (msg.what == COUNTTIMER_MESSAGE) {
				pending = false;

				// cannelCounttimer runs on the caller's thread, so the timer is only changed under
				// the service's lock.
				synchronized (LocalService.this) {
					if(countTimer != null){
					
						countTimer.cancel();
						countTimer = null;
						foregroundSamples.clear();
						foreground = false;
					}
					// Example: millisInFuture 180 with tickInterval 5000 gives a 180000 ms timer
					// that ticks about every 5 seconds.
					countTimer = new TickCounter(millisInFuture * 1000, tickInterval);
					countTimer.start();
				}
			} 
			else if (msg.what == START_COUNTTIMER_MESSAGE)
			{
				pending = false;
				
				synchronized (LocalService.this) {
					if(countTimer != null){
					
						countTimer.cancel();
						countTimer = null;
						foregroundSamples.clear();
						foreground = false;
					}
					countTimer = new TickCounter(millisInFuture * 1000, tickInterval);
					countTimer.start();
				}
			}
			else if (msg.what == REDELIVERY_COUNTTIMER_MESSAGE)
			{
				// A timer already running in this process means the state is still live, so the
				// saved snapshot is not needed.
				if(countTimer != null){
					LogUtil.LOGW(logTag, "isRunning true");
					return;
				}
				
				Bundle args = msg.getData();
				final String pn = args.getString("packageName");
				// The redelivered elapsedRealtime extra is in milliseconds; dividing by 1000 puts
				// it in seconds to match millisInFuture.
				final long elapsedRealtime = args.getLong("elapsedRealtime") / 1000;
				final String identityToken_t = args.getString("identityToken");
				
				try {
				final String jsonString = PrefUtil.getString(getApplicationContext(), "jsonString");
				LogUtil.LOGI(logTag, "jsonString:" + jsonString);
				
				if(TextUtils.isEmpty(jsonString)){
					LogUtil.LOGW(logTag, "jsonString is null");
					return;
				}
				
				// The snapshot is the one written by TickCounter.onTick. A missing key or a
				// malformed value throws and ends up in the catch below.
				JSONObject  json = new JSONObject (jsonString); 
				aid = (long)(json.getInt("aid")); 
				millisInFuture = json.getInt("millisInFuture"); 
				status = json.getInt("status"); 
				identityToken = json.getString("identityToken"); 
				
				// The snapshot must belong to the same run as the redelivered intent; otherwise
				// nothing is restored.
				if(!identityToken_t.equals(identityToken)){
					LogUtil.LOGW(logTag, "identityToken not equals");
					return;
				}
				// Worked example: an extra of 100000 ms gives 100 s; with millisInFuture 180 the
				// window ends at 280 s of uptime.
				Long realtime = elapsedRealtime + millisInFuture;
				Long newRealtime = SystemClock.elapsedRealtime() / 1000;
 
				LogUtil.LOGI(logTag, "elapsedRealtime:" + elapsedRealtime + " millisInFuture:" + millisInFuture + " newRealtime:" + newRealtime);
				LogUtil.LOGI(logTag, "newRealtime:" + newRealtime + " realtime:" + realtime);
				// Still inside the window: the count resumes with the saved samples and only the
				// time that is left.
				final boolean use1 = newRealtime < realtime;
				if(use1){
					
					targetPackage = json.getString("apackageName"); 
					if(pn.equals(targetPackage)){
						
						foregroundSamples.clear();
						final String listJson = json.getString("list");
						JSONArray jsonArray =new JSONArray(listJson);  
						for(int i=0;i<jsonArray.length();i++)
						{
							int need=jsonArray.getInt(i);
							LogUtil.LOGI(logTag, "listint:" + need);
							foregroundSamples.add(need);
						}
						synchronized (LocalService.this) {
							if(countTimer != null){
							
								countTimer.cancel();
								countTimer = null;
								foreground = false;
							}
							// Continuing the example: at 200 s of uptime stopTime is 80, so the
							// new timer runs 80000 ms.
							Long stopTime = realtime - newRealtime;
							LogUtil.LOGI(logTag, "millisInFuture:" + millisInFuture + " stopTime:" + stopTime);

							countTimer = new TickCounter(stopTime * 1000, tickInterval);
							countTimer.start();
						}
					}
					else{
						LogUtil.LOGE(logTag, "pn:" + pn + " apackageName:" + targetPackage);
					}
				}
				else{
					LogUtil.LOGI(logTag, "newRealtime>realtime");
					// The window has passed, but a grace period of one more millisInFuture (up to
					// 460 s in the example) allows a single direct foreground check in place of
					// the samples.
					Long realtime2 = realtime + millisInFuture;
					LogUtil.LOGI(logTag, "newRealtime:" + newRealtime + " realtime2:" + realtime2);
					final boolean use2 =  newRealtime < realtime2;
					if(use2){
						LogUtil.LOGI(logTag, "newRealtime<realtime2");

						targetPackage = json.getString("apackageName"); 
						// A single check that finds the app in the foreground goes straight to
						// verification. A failed check, or a mode with no check at all, leaves
						// everything as it is.
						if(isAllUids()){
							final boolean result = isAppOnForeground(targetPackage);
							if(result){// 前台
								LogUtil.LOGI(logTag, "isAppOnForeground :true");
								// 验证
								handler.sendEmptyMessage(TIME_UP_MESSAGE);
								foregroundSamples.clear();
							}
							else{
								LogUtil.LOGI(logTag, "isAppOnForeground :false");
							}
						}
						else if(isAppProcess()){
							AndroidAppProcess pid = null;
							// The saved pid is -1 when no process had been cached. Otherwise the
							// pid is read again and, if that fails, /proc is scanned for the
							// package.
							final int mPid = json.getInt("pid"); 
							if(mPid != -1){
								try {
									pid = new AndroidAppProcess(mPid);
									LogUtil.LOGI(logTag, "REDELIVERY pid process pid:" + pid.pid + " name:" + pid.name);
								} catch (Exception e) {
									LogUtil.LOGE(logTag, e.getMessage(), e);
								}
							}
							if(pid == null){
								LogUtil.LOGI(logTag, "REDELIVERY androidAppProcess null");
								pid = isAppOnProcessForeground(targetPackage);
							}
							if(pid != null && pid.foreground){// 前台
								LogUtil.LOGI(logTag, "isAppOnProcessForeground :true");
								// 验证
								handler.sendEmptyMessage(TIME_UP_MESSAGE);
								foregroundSamples.clear();
							}
							else{
								LogUtil.LOGI(logTag, "isAppOnProcessForeground :false");
							}
						}
						else{
							LogUtil.LOGI(logTag, "REDELIVERY FOREGROUND ignored");
						}
					}
					else{
						LogUtil.LOGI(logTag, "newRealtime>realtime2");
					}
				}
				} catch (Exception e) {
					LogUtil.LOGE(logTag, e.getMessage(), e);
				}
			} 
			else if (msg.what == CANNEL_COUNTTIMER_MESSAGE){
				synchronized (LocalService.this) {
					if(countTimer != null){
					
						millisLeft = countTimer.getMillisLeft();

						LogUtil.LOGI(logTag, "CANNEL_COUNTTIMER_MESSAGE millisLeft:" + millisLeft);

						countTimer.cancel();
						countTimer = null;
					}
				}
				
				foregroundSamples.clear();
				foreground = false;
			}
			// 定时到达后
			else if (msg.what == TIME_UP_MESSAGE){
				synchronized (LocalService.this) {
					if(countTimer != null){
						countTimer.cancel();
						countTimer = null;
					}
				}

				// Both status branches share one shape: hold busy, call the server, parse data,
				// update preferences, broadcast, clear the snapshot and release busy. Exceptions
				// are logged, so busy is released even on failure.
				if (0 == status) {
					if(!busy.compareAndSet(false, true)){
						LogUtil.LOGW(logTag, "checkLock ignored");
						return;
					}
					final Context context = getApplicationContext();
					final String packageName_t = targetPackage;
					final long aid_t = aid;
					
					try {
						DownloadDao downloadDao = new DownloadDao(context, getPackageName());
						// Defaults of 1 and 0 are sent when the download table has no row for this
						// aid.
						int cksNum = 1;
						long scoreLogId = 0;
						DownloadInfo downloadInfo = downloadDao.isDownload(aid);
						if(downloadInfo != null){
							cksNum = downloadInfo.mAppCksNum;
							scoreLogId = downloadInfo.mAppDid;
						}
						final String xml2 = PlatUtils.getVelviliaConnect(LocalService.this).verifyInstall(aid_t, 9, cksNum, scoreLogId);
						final ApiResponse response2 = new ApiResponse(xml2);
						// Only a successful response leads to the toast, the preference changes
						// and the broadcasts. The snapshot below is cleared whatever the result.
						if(response2.handleResult(null, "install")){
							// parse
							JSONObject data = (JSONObject) new JSONTokener(response2.getData()).nextValue();
							double awarded = data.optDouble("awarded");
							final String msgText = data.optString("msg");
							final int dlg = data.optInt("dlg");
							final int nopen = data.optInt("nopen");

							// notify
							if(dlg != 0){
								PlatUtils.showToastByRunnable(LocalService.this, msgText, Toast.LENGTH_LONG);
							}
							// 去除 
							PrefUtil.remove(context, packageName_t + ":"+ aid_t);
							// -1 overwrites the stored install time for this package.
							PrefUtil.putLong(context, packageName_t + "package_installed_time", -1);

							// Zeroes millisLeft so that a later getMillisLeft for this aid falls
							// back to its default.
							setMillisLeft();

							// The nested "ad" object must exist in a successful response; if it
							// does not, the exception skips the broadcasts but the snapshot is
							// still not cleared on that path.
							JSONObject adInfo = data.getJSONObject("ad");
							JSONObject ad = adInfo.getJSONObject("ad");
							final Ads mAds = new Ads(ad);

							// The point-update broadcast and the optional notification (nopen ==
							// 1) are sent only when points were awarded; the success and UI
							// broadcasts are sent in every case.
							if(awarded > 0){
								final Intent updateAdsIntent = new Intent("velvilia.plat.intent.action.ADS.UPDATE.POINT");
								updateAdsIntent.setPackage(context.getPackageName());
								updateAdsIntent.putExtra("ads", mAds);
								LocalService.this.sendBroadcast(updateAdsIntent);

								if(nopen == 1){

									sendPointNotify(context, msgText, mAds);
								}
							}

							final Intent intent = new Intent("velvilia.plat.intent.action.ADS.VERIFY.SUCCESS");
							intent.setPackage(context.getPackageName());
							intent.putExtra("ads", mAds);
							intent.putExtra("awarded", awarded);
							LocalService.this.sendBroadcast(intent);

							final Intent uiIntent = new Intent(ACTION_MP_UPDATE_UI);
							uiIntent.setPackage(context.getPackageName());
							uiIntent.putExtra("id", aid_t);
							uiIntent.putExtra("status", status);
							uiIntent.putExtra("ads", mAds);
							LocalService.this.sendBroadcast(uiIntent);
						}
						// Emptying the snapshot makes any later redelivery stop at the isEmpty
						// check instead of verifying a second time.
						PrefUtil.putString(context, "jsonString", "");

					} 
					catch (Exception e) {
						LogUtil.LOGE(logTag, e.getMessage(), e);
					}
					busy.set(false);
				}
				else if(20 == status){

					if(!busy.compareAndSet(false, true)){
						LogUtil.LOGW(logTag, "checkLock ignored");
						return;
					}
					final Context context = getApplicationContext();
					final String packageName_t = targetPackage;
					final long aid_t = aid;
					try {
						final String xml = PlatUtils.getVelviliaConnect(LocalService.this).cinstall(aid_t, 9);
						final ApiResponse response = new ApiResponse(xml);
						if(response.handleResult(null, "CheckIn")){
							// parse
							JSONObject data = (JSONObject) new JSONTokener(response.getData()).nextValue();
							double awarded = data.optDouble("awarded");
							final String msgText = data.optString("msg");
							final int dlg = data.optInt("dlg");
							final int nopen = data.optInt("nopen");

							// notify
							if(dlg != 0){
								PlatUtils.showToastByRunnable(LocalService.this, msgText, Toast.LENGTH_LONG);
							}
							PrefUtil.putLong(context, packageName_t + "package_installed_time", -1);

							setMillisLeft();

							JSONObject adInfo = data.getJSONObject("ad");
							JSONObject ad = adInfo.getJSONObject("ad");
							final Ads mAds = new Ads(ad);

							if(awarded > 0){
								final Intent updateAdsIntent = new Intent("velvilia.plat.intent.action.ADS.UPDATE.POINT");
								updateAdsIntent.setPackage(context.getPackageName());
								updateAdsIntent.putExtra("ads", mAds);
								LocalService.this.sendBroadcast(updateAdsIntent);

								if(nopen == 1){

									sendPointNotify(context, msgText, mAds);
								}
							}

							final Intent intent = new Intent("velvilia.plat.intent.action.ADS.CHECK.SUCCESS");
							intent.setPackage(context.getPackageName());
							intent.putExtra("ads", mAds);
							intent.putExtra("awarded", awarded);
							LocalService.this.sendBroadcast(intent);

							final Intent uiIntent = new Intent(ACTION_MP_UPDATE_UI);
							uiIntent.setPackage(context.getPackageName());
							uiIntent.putExtra("id", aid_t);
							uiIntent.putExtra("status", status);
							uiIntent.putExtra("ads", mAds);
							LocalService.this.sendBroadcast(uiIntent);
						}
						PrefUtil.putString(context, "jsonString", "");
					} catch (Exception e) {
						LogUtil.LOGE(logTag, e.getMessage(), e);
					}
					busy.set(false);
				}
				else{
					LogUtil.LOGE(logTag, "error status:" + status);
				}
			}
			else if (msg.what == OPEN_COMPLETE_MESSAGE)
			{
				// Opens at most one completed download: the loop stops at the first row whose
				// status is completed, even when a running count stops OpenService from starting.
				final Context context = getApplicationContext();
				Cursor cursor = null;
				try{
					cursor = PlatUtils.getCompleteAndVisibleCursor(context);
				}
				catch(Throwable ex){

					LogUtil.LOGE(logTag, ex.getMessage(), ex);
				}
				if (cursor == null) {
					LogUtil.LOGI(logTag, "openCompleteAndVisible cursor == null");
				} else {
					try {
						// An empty cursor leaves moveToFirst positioned after the last row, so the
						// loop body never runs.
						cursor.moveToFirst();
						while (!cursor.isAfterLast()) {
							DownloadInfo downloadInfo = new DownloadInfo(cursor);
							if(DownloadContract.isStatusCompleted(downloadInfo.mStatus)){
								
								Uri mUri = ContentUris.withAppendedId(DownloadContract.ALL_DOWNLOADS_CONTENT_URI, downloadInfo.mId);
								
								if(!isRunning()){
									Intent opIntent = new Intent(context, OpenService.class);
									opIntent.setData(mUri);
									startService(opIntent);
									LogUtil.LOGI(logTag, "openCompleteAndVisible startService " + downloadInfo.mAppName);
								}else{
									LogUtil.LOGI(logTag, "is running");
								}
								break;
							}
							cursor.moveToNext();
						}
					}catch (Exception e) {
						LogUtil.LOGE(logTag, e.getMessage(), e);
					} finally {
						cursor.close();
					}
				}
			}
			else if (msg.what == MP_TRACK_EVENT_MESSAGE){
				// Missing extras reach trackEvent as null.
				final Bundle args = msg.getData();
				final String category = args.getString("category");
				final String action = args.getString("action");
				final String tdata = args.getString("tdata");

				PlatUtils.getVelviliaConnect(LocalService.this).trackEvent(category, action, tdata);
			}
			else if (msg.what == CONNECTIVITY_CHANGE_MESSAGE){
				
				// Restarts the location request only while AdChannel still has no location.
				// Exceptions are logged.
				try {
					if(AdChannel.getLocation() == null)
						mLocationClient.restartLocation();
				} catch (Exception e) {

					LogUtil.LOGE(logTag, e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * A CountDownTimer built on the handler thread, so onTick and onFinish run there as well. It
	 * keeps its own end time so that getMillisLeft can be worked out without the base class.
	 */
	final class TickCounter extends CountDownTimer
	{
		private long stopTime;
		/**
		 * The process found for the target package, reused on later ticks by pid and checked by
		 * name each time so that a reused pid is noticed.
		 */
		private AndroidAppProcess cachedProcess = null;

		public TickCounter(long millisInFuture, long tickInterval) 
		{
			super(millisInFuture, tickInterval);

			// Absolute end time in uptime milliseconds; getMillisLeft subtracts the current uptime
			// from it.
			stopTime = SystemClock.elapsedRealtime() + millisInFuture;

			LogUtil.LOGI(logTag, "MyCount：elapsedRealtime:" + SystemClock.elapsedRealtime() + " mStopTimeInFuture:" + stopTime);
		}

		@Override 
		public final void onFinish() 
		{
			LogUtil.LOGI(logTag, "MyCount onFinish!");

			// foreground keeps the outcome after the timer is gone; isForeground returns it when
			// nothing is running.
			foreground = checkForeground();
			if(foreground){// 前台
				// 验证
				if(millisInFuture >= 20){
					handler.sendEmptyMessage(TIME_UP_MESSAGE);
				}
				else{
					handler.sendEmptyMessageDelayed(TIME_UP_MESSAGE, 1500);
				}
			}
			else{
				setMillisLeft();
			}
			// Clearing the samples and the timer makes isRunning false after the count ends,
			// unless pending is still set.
			foregroundSamples.clear();
			synchronized (LocalService.this) {
				countTimer = null;
			}

			LogUtil.LOGI(logTag, "MyCount onFinish count1 :" + foreground);
		}

		@Override 
		public final void onTick(long millisUntilFinished) 
		{
			LogUtil.LOGI(logTag, "MyCount onTick " +millisUntilFinished);

			// Three modes, tried in order: the activity manager's process list if allowed, then
			// /proc through the process library, and otherwise a 0 is recorded because no check is
			// possible.
			if(isAllUids()){
				//前台
				if(isAppOnForeground(targetPackage)){
					foregroundSamples.add(1);
					LogUtil.LOGI(logTag, "MyCount is FOREGROUND :true");
				}
				else{
					foregroundSamples.add(0);
					LogUtil.LOGI(logTag, "MyCount is FOREGROUND :false");
				}
			}
			else if(isAppProcess()){
				// The first tick, or a tick after a failed lookup, scans /proc. Later ticks
				// re-read the cached pid, which is cheaper.
				if(cachedProcess == null){
					// 创建
					LogUtil.LOGI(logTag, "androidAppProcess null");
					cachedProcess = isAppOnProcessForeground(targetPackage);
					if(cachedProcess == null){
						foregroundSamples.add(0);
						LogUtil.LOGI(logTag, "MyCount is FOREGROUND(null) :false");
					}
					else if(cachedProcess.foreground){
						foregroundSamples.add(1);
						LogUtil.LOGI(logTag, "MyCount is FOREGROUND :true");
					}
					else{
						foregroundSamples.add(0);
						LogUtil.LOGI(logTag, "MyCount is FOREGROUND :false");
					}
				}
				else{
					try{
						final AndroidAppProcess androidAppProcess = new AndroidAppProcess(cachedProcess.pid);
						// 验证pid进程抽风
						LogUtil.LOGI(logTag, "pid process pid:" + androidAppProcess.pid + " name:" + androidAppProcess.name);
						// A name mismatch means the pid now belongs to another process, so the
						// package is searched for again.
						if(targetPackage.equals(androidAppProcess.name)){
							if(androidAppProcess.foreground){
								foregroundSamples.add(1);
								LogUtil.LOGI(logTag, "MyCount is FOREGROUND(pid) :true");
							}
							else{
								foregroundSamples.add(0);
								LogUtil.LOGI(logTag, "MyCount is FOREGROUND(pid) :false");
							}
						}
						else{
							LogUtil.LOGW(logTag, "pid process not equals old pid:" + cachedProcess.pid + "old name:" + cachedProcess.name);
							cachedProcess = isAppOnProcessForeground(targetPackage);
							if(cachedProcess == null){
								foregroundSamples.add(0);
								LogUtil.LOGI(logTag, "MyCount is FOREGROUND(null) :false");
							}
							else if(cachedProcess.foreground){
								foregroundSamples.add(1);
								LogUtil.LOGI(logTag, "MyCount is FOREGROUND :true");
							}
							else{
								foregroundSamples.add(0);
								LogUtil.LOGI(logTag, "MyCount is FOREGROUND :false");
							}
						}
					}
					catch(Exception e){
						LogUtil.LOGE(logTag, e.getMessage(), e);

						LogUtil.LOGW(logTag, "appProcess try");
						cachedProcess = isAppOnProcessForeground(targetPackage);
						if(cachedProcess == null){
							foregroundSamples.add(0);
							LogUtil.LOGI(logTag, "MyCount is FOREGROUND(null) :false");
						}
						else if(cachedProcess.foreground){
							foregroundSamples.add(1);
							LogUtil.LOGI(logTag, "MyCount is FOREGROUND :true");
						}
						else{
							foregroundSamples.add(0);
							LogUtil.LOGI(logTag, "MyCount is FOREGROUND :false");
						}
					}
				}
			}
			else{
				foregroundSamples.add(0);
				LogUtil.LOGI(logTag, "FOREGROUND ignored");
			}

			// Writes the snapshot on every tick, after the sample is added. The fields match what
			// REDELIVERY_COUNTTIMER_MESSAGE reads back, with pid -1 when no process is cached.
			JSONObject  json  =   new  JSONObject (); 
			try {
				json.put("aid", aid); 
				json.put("apackageName", targetPackage); 
				json.put("millisInFuture", millisInFuture); 
				json.put("status", status); 
				json.put("list",foregroundSamples);
				json.put("identityToken", identityToken);
				if(cachedProcess != null)
					json.put("pid", cachedProcess.pid);
				else json.put("pid", -1);
				String jsonString = json.toString();
				
				PrefUtil.putString(getApplicationContext(), "jsonString", jsonString);
				LogUtil.LOGI(logTag, "save  jsonString");
				
			} catch (Exception e) {
				
				LogUtil.LOGE(logTag, e.getMessage(), e);
			} 
			
		}

		/**
		 * @return int seconds
		 */
		public final int getMillisLeft()
		{
			LogUtil.LOGI(logTag, "getMillisLeft mStopTimeInFuture:" + stopTime+" elapsedRealtime:" + SystemClock.elapsedRealtime());
			// Integer division rounds toward zero: 80500 ms left gives 80. It turns negative once
			// the end time has passed.
			final int result = (int) ((stopTime - SystemClock.elapsedRealtime()) / 1000);
			LogUtil.LOGI(logTag, "getMillisLeft:" + result);
			return result;
		}
	}

	public long getAid() 
	{
		return this.aid;
	}

	public String getAPackageName() 
	{
		return this.targetPackage;
	}

	/**
	 * @return int seconds
	 */
	public int getMillisLeft(long maid, int millisInFuture)
	{
		// Returns seconds. The saved remainder replaces the default only for the same aid and only
		// when it is strictly between 0 and the default.
		LogUtil.LOGI(logTag, "getMillisLeft aid:" + aid + " maid" + maid + " defaultMillis:" +millisInFuture + " millisLeft:" + millisLeft);
		if(aid == maid){
			//判断
			if(millisLeft > 0 && millisLeft < millisInFuture){
				millisInFuture = millisLeft;
			}
			else{
				LogUtil.LOGW(logTag, "WARN WARN WARN !!!");
			}
		}
		return millisInFuture;
	}

	/**
	 * Makes the next getMillisLeft call return its default.
	 */
	public void setMillisLeft()
	{
		millisLeft = 0;
	}

	/**
	 * Synchronized with the handler's timer changes because this method is called from other
	 * threads. right keeps the remaining seconds; false throws them away.
	 */
	public synchronized void cannelCounttimer(boolean right)
	{
		LogUtil.LOGI(logTag, "cannelCounttimer");
		if(countTimer != null){
			
			if(right)
				millisLeft = countTimer.getMillisLeft();
			else millisLeft = 0;

			LogUtil.LOGI(logTag, "cannelCounttimer millisLeft:" + millisLeft);

			countTimer.cancel();
			countTimer = null;
		}
		foregroundSamples.clear();
		foreground = false;
	}

	/**
	 * Matches by prefix, so a process whose name begins with the package name ("pkg:remote") also
	 * counts. Returns true at the first such process found with foreground importance.
	 */
	public boolean isAppOnForeground(String packageName)
	{
		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);  
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();  
		if (appProcesses == null)  
		{  
			return false;  
		}  

		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses)  
		{
			if(appProcess.processName.startsWith(packageName))
			{
				LogUtil.LOGI(logTag, "packageName:" + packageName + " 此appimportace ="+appProcess.importance );
				if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)  
				{
					LogUtil.LOGI(logTag, "packageName:" + packageName + " 处于前台"+ appProcess.processName );
					return true;
				}  
				else  
				{  
					LogUtil.LOGI(logTag, "packageName:" + packageName + " 处于后台"+appProcess.processName);  
				}  
			}
		}

		return false;
	}

	/**
	 * Walks /proc from the last entry down to the first, skipping names that are not numbers. It
	 * returns the first process whose name equals the package and whose parent has a different
	 * name, or null.
	 */
	public AndroidAppProcess isAppOnProcessForeground(String packageName)
	{
		// Get a snapshot of the currently running processes. 
		AndroidProcess androidProcess = null;
		AndroidAppProcess androidAppProcess = null;
		File[] files = (new File("/proc")).listFiles();
		for (int i = files.length - 1; i >= 0; -- i) {
			File file = files[i];
			if (file.isDirectory()) {
				int pid;
				try{
					// Non-numeric entries in /proc are not processes.
					pid = Integer.parseInt(file.getName());
				}catch(NumberFormatException e) {
					continue;
				}

				try {
					androidProcess = new AndroidProcess(pid);

					// 验证进程名字
					if(packageName.equals(androidProcess.name))
					{
						// 验证父进程
						String ppidName = null;
						try {
							// When the parent cannot be read, its name is "", which never equals a
							// package name, so the process is kept.
							AndroidProcess ppidAndroidProcess = new AndroidProcess(androidProcess.stat().ppid());
							ppidName = ppidAndroidProcess.name;
						} catch (Throwable e) {
							ppidName = "";
						}

						// A process whose parent has the same name is skipped and the scan goes on
						// to a lower pid.
						if(packageName.equals(ppidName)){
							LogUtil.LOGW(logTag, "PpidName name equals:" + ppidName + " WARN WARN WARN !!!");

							continue;
						}	
						androidAppProcess = new AndroidAppProcess(pid);
						LogUtil.LOGI(logTag, "Process find packageName:" + packageName);
						return androidAppProcess;
					}	
				} catch (Exception e) {
					continue;
				}
			}
		}
		return null;
	}

	// 检查前台
	public boolean checkForeground()
	{
		// Returns true when no check was possible. Otherwise a tie counts as foreground: samples
		// [1,0] give true, and an empty list gives true.
		boolean result = true;
		if(!isAllUids() && !isAppProcess()){
			LogUtil.LOGI(logTag, "checkForeground ignored");
			return result;
		}

		int count0 = Collections.frequency(foregroundSamples, 0);// 后台
		int count1 = Collections.frequency(foregroundSamples, 1);// 前台

		if(count1 >= count0){// 前台
			result = true;
		}
		else{
			result = false;
		}

		return result;
	}

	/**
	 * Answers for the target package; any other package gives false, and no target at all gives
	 * true.
	 */
	public boolean isForeground(String packageName)
	{
		boolean result = true;

		if(!TextUtils.isEmpty(targetPackage)){

			if(targetPackage.equals(packageName)){

				if(isRunning()){
					
					LogUtil.LOGI(logTag, "isForeground isRunning true");
					if(!isAllUids() && !isAppProcess()){
						LogUtil.LOGI(logTag, "isForeground checkForeground ignored");
						return result;
					}
					int count0 = Collections.frequency(foregroundSamples, 0);// 后台
					int count1 = Collections.frequency(foregroundSamples, 1);// 前台
	
					LogUtil.LOGI(logTag, "isForeground isRunning true 2:" + (count1 > count0) + " count1:" + count1 + " count0:" + count0);
					// Unlike checkForeground, a tie counts as background here: [1,0] gives false,
					// and so does an empty list.
					if(count1 >  count0){// 前台
						result = true;
					}
					else{
						result = false;
					}
				}
				else{

					LogUtil.LOGI(logTag, "isForeground isRunning false");
					// With no count running, the answer is the result saved by the last onFinish.
					result = foreground;
				}
			} else result = false;
		}
		return result;
	}

	/**
	 * True while a count is active or a pending one is waiting for its start action.
	 */
	public boolean isRunning()
	{
		return countTimer != null || pending;
	}

	private void sendPointNotify(Context context, String msg, Ads ads)
	{
		// 验证成功
		final Intent uiIntent = new Intent(ACTION_MP_POINT_NOTIFY_EVENT);
		uiIntent.setPackage(context.getPackageName());
		uiIntent.putExtra("ads", ads);
		uiIntent.putExtra("msg", msg);
		sendBroadcast(uiIntent);
	}

	static String getLastError() { return lastError; }

	/**
	 * @return isAllUids
	 */
	public boolean isAllUids(){

		// The first answer is cached for the life of the instance, so a permission change later is
		// not seen until the service is recreated.
		if(!allUidsChecked){
			allUidsAllowed = PlatUtils.isGetTasksAllowed(getApplicationContext());
			allUidsChecked = true;
			return allUidsAllowed;
		}else {
			return allUidsAllowed;
		}
	}

	/**
	 * @return appProcess
	 */
	public boolean isAppProcess(){

		if(!appProcessChecked){
			appProcessAllowed = PlatUtils.isGetAppProcessAllowed(getApplicationContext());
			appProcessChecked = true;
			return appProcessAllowed;
		}else {
			return appProcessAllowed;
		}
	}

	/**
	 * 0 when no instance has been created yet.
	 */
	public static long publicAid(){

		return instance != null ? instance.getAid() : 0;
	}

	/**
	 * Falls back to the caller's default when no instance has been created yet.
	 */
	public static int publicMillisLeft(long aid, int millisInFuture){

		return instance != null ? instance.getMillisLeft(aid, millisInFuture) : millisInFuture;
	}

	public static void publicCannelCounttimer(){

		if(instance != null){
			// The remaining seconds are kept only when the target was mostly in the foreground (a
			// strict majority); otherwise millisLeft is zeroed.
			final boolean right = instance.isForeground(
					instance.getAPackageName()
					);
			instance.cannelCounttimer(right);
		}
	}

	/**
	 * InnerService
	 */
	public static class InnerService extends Service {

		/**
		 * Posts a foreground notification with the same id as LocalService and then stops itself
		 * at once, so it does not stay running.
		 */
		@Override
		public void onCreate() {
			super.onCreate();
			// 设置service为前台服务，提高优先级
			startForeground(ResourceUtils.getIdIdentifier(this, "VELVILIA_TAG_INNERSERVICE_NOTIFY_ID"), new Notification());
			LogUtil.LOGI(logTag, "inner service onCreate...");

			stopSelf();
		}

		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}

		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			LogUtil.LOGI(logTag, "inner service onStartCommand...");

			// Not sticky: once stopped it is not restarted.
			return Service.START_NOT_STICKY;
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			LogUtil.LOGI(logTag, "inner service destroy!");
		}
	}
}
