/*
 * Application that brings up process-wide services at start-up and keeps a few app-wide flags.
 * onCreate records the singleton, enables cookies, configures analytics and share platforms, loads
 * device info and registers a local broadcast receiver on the main thread. A background thread
 * then loads user info and ad data, and only in the main process connects to the platform,
 * registers for push if the stored preference allows, and watches foreground switches. After 30
 * minutes or more in the background, a registered user is sent back to the splash screen. Ad SDK
 * settings are built on demand: one cached configuration, and a single InMobi setup with location,
 * gender and age.
 */
package me.ixroza;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.alldk.juhe_sdk.SDKConfiguration;
import com.inmobi.sdk.InMobiSdk;
import com.squareup.leakcanary.RefWatcher;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.utils.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import me.ixroza.util.ForegroundMonitor;
import velvilia.plat.lib.LogUtil;
import me.ixroza.util.AppUtils;
import me.ixroza.util.Prefs;
import me.ixroza.util.UserInfo;
import velvilia.plat.AdChannel;
import velvilia.plat.util.DeviceUtil;
import velvilia.plat.util.PlatUtils;

import static velvilia.plat.lib.LogUtil.LOGD;
import static velvilia.plat.lib.LogUtil.LOGE;
import static velvilia.plat.lib.LogUtil.LOGI;

public class MyApplication extends Application{

    private static final String logTag= LogUtil.makeLogTag(MyApplication.class);

    /**
     * Set in onCreate, so getMyApplication() returns null only before the Application has been
     * created.
     */
    private static MyApplication instance ;

    public static final String APP_ID = "YOUR_MIPUSH_APP_ID";
    public static final String APP_KEY = "YOUR_MIPUSH_APP_KEY";

    private boolean login;
    private boolean checkUpdate;
    /**
     * Set and read through isImeiDlg/setImeiDlg; kept in memory only, so it resets when the
     * process restarts.
     */
    private boolean imeiDialogShown; //是否显示了申请DEVICE_ID对话框

    private RefWatcher refWatcher;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this ;

        boolean isUpNew = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        // Before Lollipop the CookieSyncManager must exist before CookieManager is used; from
        // Lollipop on it is not needed.
        if (!isUpNew) {
            CookieSyncManager.createInstance(this);
        }
        CookieManager.getInstance().setAcceptCookie(true);

        MobclickAgent.setDebugMode(false);
        MobclickAgent.enableEncrypt(true);

        // The analytics channel comes from PlatUtils.getChannel with a fallback value and a key
        // name.
        String umeng_channel = PlatUtils.getChannel(this, "xx01", "UMENG_CHANNEL");
        MobclickAgent.UMAnalyticsConfig analyticsConfig
                = new MobclickAgent.UMAnalyticsConfig(this, "YOUR_UMENG_APP_KEY", umeng_channel);
        MobclickAgent.startWithConfigure(analyticsConfig);
        // Turns off the social share library's logging flag.
        Log.LOG = false;

        PlatformConfig.setWeixin("YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET");
        PlatformConfig.setSinaWeibo("YOUR_SINA_APP_KEY", "YOUR_SINA_APP_SECRET");
        PlatformConfig.setQQZone("YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");

        // 初始化设备信息
        DeviceUtil.getDeviceInfo(this);

        //注册广播接收者
        LocalBroadcastManager localBroadcastManager =
                LocalBroadcastManager.getInstance(this);
        MzReceiver receiver = new MzReceiver();
        // The receiver only gets this app's local broadcasts with the exact action below; it is
        // never unregistered, so it lives as long as the process.
        localBroadcastManager.registerReceiver(receiver,
                new IntentFilter("me.ixroza.MzReceiver.TotalDami"));

        // Runs off the main thread so user and ad setup do not slow down app start; nothing waits
        // for it to finish.
        new Thread(new Runnable() {
            @Override
            public void run() {
                UserInfo.initInstance(getApplicationContext());
                AppUtils.setAdsUserData(getApplicationContext());

                boolean isMainProcess = false;
                ActivityManager am = ((ActivityManager)getSystemService(Context.ACTIVITY_SERVICE));
                List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
                String mainProcessName = getPackageName();
                int myPid = android.os.Process.myPid();

                // If the process list is unavailable the process is treated as the main one.
                // Otherwise the PID must match and the process name must equal the package name,
                // so extra processes such as ":remote" ones skip the setup below.
                if (processInfos == null) {
                    isMainProcess = true;
                } else {
                    for (ActivityManager.RunningAppProcessInfo info : processInfos) {
                        if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                            isMainProcess = true;
                            break;
                        }
                    }
                }

                if (isMainProcess) {
                    PlatUtils.getVelviliaConnect(getApplicationContext());

                    try {
                        SharedPreferences pres = getSharedPreferences("conf", Context.MODE_PRIVATE);
                        // Push registration defaults to on when the "receive_notice" preference
                        // has never been stored.
                        boolean recvNotice = pres.getBoolean("receive_notice", true);
                        if (recvNotice) {
                            com.xiaomi.mipush.sdk.MiPushClient.registerPush(MyApplication.this, APP_ID, APP_KEY);
                        }
                    } catch (Exception ex) {
                        LOGE(logTag, ex.getMessage(), ex);
                    }

                    // 监听应用前后台切换
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        ForegroundMonitor.init(MyApplication.this)
                                .setOnTaskSwitchListener(new ForegroundMonitor.TaskSwitchListener() {
                                    @Override
                                    public void onTaskSwitchToForeground() {
                                        LOGD(logTag, "切换到前台");

                                        // The timestamp is stored on each switch to the
                                        // background; -1 is treated as no stored time, so the
                                        // splash is never shown before the first background
                                        // switch.
                                        long splashTime = Prefs.getLong(MyApplication.this, "splash_last_update_time");
                                        if (splashTime != -1) {
                                            Calendar c = Calendar.getInstance();
                                            c.setTimeInMillis(splashTime);
                                            c.add(Calendar.MINUTE, 30);
                                            // Shows the splash only if more than 30 minutes have
                                            // passed. E.g. backgrounded at t, returning at t + 31
                                            // min passes, while t + 29 min does not.
                                            if (System.currentTimeMillis() > c.getTimeInMillis()) {
                                                LOGD(logTag, "切换到前台 超过30分钟");
                                                UserInfo userInfo = UserInfo.getInstance(MyApplication.this);
                                                if (userInfo.isRegistered()) {
                                                    Intent intent
                                                            = new Intent(MyApplication.this, RSplashActivity.class);
                                                    // Started from the Application context, which is not
                                                    // an Activity, so the new-task flag is required.
                                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    startActivity(intent);
                                                }
                                            } else {
                                                LOGD(logTag, "切换到前台 时间不够");
                                            }
                                        } else {
                                            LOGD(logTag, "切换到前台 splashTime != -1");
                                        }
                                    }

                                    @Override
                                    public void onTaskSwitchToBackground() {
                                        LOGD(logTag, "切换到后台");
                                        Prefs.putLong(MyApplication.this, "splash_last_update_time", System.currentTimeMillis());
                                    }
                                });
                    }
                }
            }
        }).start();
    }

    private boolean inmobiInited = false;
    private SDKConfiguration diankaiInitConfig;

    /**
     * Built once and cached, so the appKey of the first call wins and later keys are ignored.
     */
    public SDKConfiguration getDiankaiInitConfig(String appKey) {
        if (diankaiInitConfig == null) {
            diankaiInitConfig =
                    new SDKConfiguration.Builder(this).setAppKey(appKey)
                            .setBannerSwitcher(SDKConfiguration.BannerSwitcher.CANOPEN)
                            .setInstlCloseble(SDKConfiguration.InstlSwitcher.CANCLOSED)
                            .setAdSize(SDKConfiguration.AdSize.BANNER_SMART)
                            .build();
        }

        return diankaiInitConfig;
    }

    public void initInmobiSDK(Activity activity) {
        if (!inmobiInited) {
            // The flag is set before init, so a failure later in this block is not retried on a
            // later call.
            inmobiInited = true;
            InMobiSdk.init(activity, "YOUR_INMOBI_ACCOUNT_ID");

            try {
                // Latitude and longitude come from the "lat" and "lon" keys; optDouble returns NaN
                // for a missing key.
                if (AdChannel.getLocation() != null) {
                    LOGD(logTag, "Location: " + AdChannel.getLocation().toString());
                    JSONObject locationStr = AdChannel.getLocation();
                    Location location = new Location("");
                    location.setLatitude(locationStr.optDouble("lat"));
                    location.setLongitude(locationStr.optDouble("lon"));
                    InMobiSdk.setLocation(location);
                }

                UserInfo userInfo = UserInfo.getInstance(activity);
                int gender = userInfo.getGender();
                LOGD(logTag, "gender: " + gender);
                // Gender codes: 1 is male and 2 is female; any other value leaves the SDK's gender
                // unset.
                if (gender == 1) {
                    InMobiSdk.setGender(InMobiSdk.Gender.MALE);
                } else if (gender == 2) {
                    InMobiSdk.setGender(InMobiSdk.Gender.FEMALE);
                }
                if (!TextUtils.isEmpty(userInfo.getBirthday())) {
                    // The birthday is parsed as year-month, and age is the plain year difference;
                    // e.g. a birth year 30 years back gives 30 whatever the month. Text that does
                    // not start with "yyyy-MM" throws ParseException, which is logged.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
                    Calendar c1 = Calendar.getInstance();
                    c1.setTime(sdf.parse(userInfo.getBirthday()));
                    Calendar c2 = Calendar.getInstance();
                    c2.setTime(new Date());
                    InMobiSdk.setAge(c2.get(Calendar.YEAR) - c1.get(Calendar.YEAR));
                    LOGD(logTag, "age: " + (c2.get(Calendar.YEAR) - c1.get(Calendar.YEAR)));
                }
            } catch (ParseException ex) {
                LOGE(logTag, ex.getMessage(), ex);
            } catch (Exception ex) {
                LOGE(logTag, ex.getMessage(), ex);
            }
        }
    }

    public static MyApplication getMyApplication(){
        return instance ;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    public boolean isLogin() {
        return login;
    }

    public void setLogin(boolean login) {
        this.login = login;
    }

    public boolean isCheckUpdate() {
        return checkUpdate;
    }

    public void setCheckUpdate(boolean checkUpdate) {
        this.checkUpdate = checkUpdate;
    }

    public boolean isImeiDlg() {
        return imeiDialogShown;
    }

    public void setImeiDlg(boolean imeiDlg) {
        this.imeiDialogShown = imeiDlg;
    }

    /**
     * The context argument is not used; the value comes from the singleton.
     */
    public static RefWatcher getRefWatcher(Context context) {
        return getMyApplication().refWatcher;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        LOGI(logTag, "onLowMemory->被回调时，已经没有后台进程");
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }
}
