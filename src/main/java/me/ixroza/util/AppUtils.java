package me.ixroza.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.alldk.juhe_sdk.interfaces.AdViewBannerListener;
import com.alldk.juhe_sdk.manager.AdViewBannerManager;
import com.iflytek.voiceads.IFLYAdListener;
import com.iflytek.voiceads.IFLYBannerAd;
import com.inmobi.ads.InMobiBanner;
import com.jalnotra.interfaces.OnAdViewListener;
import com.qq.e.ads.banner.ADSize;
import com.qq.e.ads.banner.BannerADListener;
import com.qq.e.ads.banner.BannerView;
import com.squareup.leakcanary.RefWatcher;
import com.squareup.okhttp.Response;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.Config;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.zenrimex.android.sdk.ads.publish.YumiBanner;
import com.zenrimex.android.sdk.ads.publish.enumbean.AdSize;
import com.zenrimex.android.sdk.ads.publish.listener.IYumiBannerListener;

import org.json.JSONObject;

import java.net.URI;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import me.ixroza.AdDetailDialogFragment;
import me.ixroza.AdDetailFragment;
import me.ixroza.AdDetailFragment2;
import me.ixroza.AppAdFragment;
import me.ixroza.AwardListFragment;
import me.ixroza.DeepAdFragment;
import me.ixroza.DetailFragment;
import me.ixroza.DrOfferWallFragment;
import me.ixroza.FinanceFragment;
import me.ixroza.ForgetPasswordFragment2;
import me.ixroza.GuideQuansFragment;
import me.ixroza.GuideRateFragment;
import me.ixroza.InviteTabsFragment;
import me.ixroza.KankanFragment2;
import me.ixroza.KankanListFragment;
import me.ixroza.MeFragment;
import me.ixroza.MessageTabsFragment;
import me.ixroza.MyApplication;
import me.ixroza.MzOfferWallFragment;
import me.ixroza.NewsDetailFragment;
import me.ixroza.PackListFragment;
import me.ixroza.RegisterFragment;
import me.ixroza.SettingFragment;
import me.ixroza.ShareFragment;
import me.ixroza.ShareListFragment;
import me.ixroza.ShareTaskFragment;
import me.ixroza.TabFragmentActivity;
import me.ixroza.TaskDetailCheckinFragment;
import me.ixroza.TaskHongbaoFragment;
import me.ixroza.TaskListFragment;
import me.ixroza.WebPageFragment2;
import me.ixroza.WxFollowFragment;
import velvilia.plat.Dps;
import velvilia.plat.lib.CheckListFragment;
import velvilia.plat.lib.LogUtil;
import velvilia.plat.util.PlatUtils;

/**
 * The app's helpers: the router (startFragment: which screen a task, share task, banner, offer or
 * deep task opens, pushed onto the tab activity), dialogs and toasts, formatting of amounts and
 * dates, the banner ads of the news screens, sharing, and small checks. Helpers the offer-wall
 * library has too are taken from PlatUtils.
 */
public final class AppUtils {
    private static final String TAG = LogUtil.makeLogTag(AppUtils.class);
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /** Request code whose result codes (-1 ok, 1 failed, 2 cancelled) tell a share's outcome. */
    private static final int SHARE_REQUEST = 123;

    private AppUtils() {
    }

    // ---------------------------------------------------------------- router

    /**
     * Opens the screen of a task by its category. A category without
     * a screen in this build shows a toast.
     */
    public static void startFragment(Activity activity, Task task) {
        if (activity == null || task == null) {
            return;
        }
        LogUtil.LOGI(TAG, "startFragment cat:" + task.getCat() + " id:" + task.getId());
        UserInfo user = UserInfo.getInstance(activity);
        Fragment f = null;
        switch (task.getCat()) {
            case Task.TK_INVITE:
                f = InviteTabsFragment.newInstance(task);
                break;
            case Task.TK_SHARE:
                // the legacy per-network share screen is for sina/qq tasks, the list for the rest
                if ("sina".equals(task.getPackageName()) || "qq".equals(task.getPackageName())) {
                    f = ShareFragment.newInstance(task);
                } else {
                    f = ShareListFragment.newInstance();
                }
                break;
            case Task.TK_INSTALL:
                f = AdDetailFragment2.newInstance(offer(task.getId(), 0, 0));
                break;
            case Task.TK_CHECKIN:
                f = TaskDetailCheckinFragment.newInstance(task);
                break;
            case Task.TK_REG:
                f = RegisterFragment.newInstance(task);
                break;
            case Task.TK_DIANJOY: {
                velvilia.plat.Ads ads = AdListManager.dianjoyAds(task.getField2());
                if (ads != null) f = AdDetailFragment.newInstance(ads);
                break;
            }
            case Task.TK_DOMOB: {
                velvilia.plat.Ads ads;
                synchronized (AdListManager.class) {
                    ads = AdListManager.domobadPoint == null ? null
                            : AdListManager.domobadPoint.get(task.getPackageName());
                }
                if (ads == null) {
                    // not listed yet (the hot list fills no map): the detail loads the offer by its id
                    ads = offer(task.getId(), 0, 0);
                    ads.setCat(Task.TK_DOMOB);
                    ads.setPackageName(task.getPackageName());
                }
                f = AdDetailFragment.newInstance(ads);
                break;
            }
            case Task.TK_HTML: {
                // a banner carries the address in packageName, a web page's task in url
                String url = isEmpty(task.getPackageName()) ? task.getUrl() : task.getPackageName();
                if (!isEmpty(url)) f = WebPageFragment2.newInstance(url, Task.TK_HTML);
                break;
            }
            case Task.TK_DEEP:
                if (task.getCpl() == 1) {
                    f = AppAdFragment.newInstance(offer(task.getId(), 1, 0));
                } else if (task.getHtype() == 2 && task.getPdeep() == 0) {
                    f = AdDetailFragment2.newInstance(offer(task.getId(), 0, 2));
                } else {
                    Dps dps = new Dps();
                    dps.setId(task.getId());
                    f = DeepAdFragment.newInstance(dps);
                }
                break;
            case Task.TK_GUIDE_LIST:
                f = TaskListFragment.newInstance(task);
                break;
            case Task.TK_GAME_INSTALL:
                if (!isEmpty(task.getPackageName()) && PlatUtils.checkApkExist(activity, task.getPackageName())) {
                    PlatUtils.openApp(activity, task.getPackageName());
                    return;
                }
                f = AdDetailFragment2.newInstance(offer(task.getId(), 0, 0));
                break;
            case Task.TK_AWARD:
                f = AwardListFragment.newInstance(task);
                break;
            case Task.TK_ME:
                f = MeFragment.newInstance(task);
                break;
            case Task.TK_MESSAGE:
                f = MessageTabsFragment.newInstance();
                break;
            case 49:
                f = SettingFragment.newInstance();
                break;
            case Task.TK_OPEN_YM:
                if (!isEmpty(task.getUrl())) f = WebPageFragment2.newInstance(task.getUrl(), Task.TK_OPEN_YM);
                break;
            case Task.TK_GDT_NATIVEAD:
                if (task instanceof GdtTask) {
                    ((GdtTask) task).onClicked();
                }
                return;
            case Task.TK_FINANCE:
                f = new FinanceFragment();
                break;
            case Task.TK_GUIDE_M_RATE:
                f = GuideRateFragment.newInstance(task);
                break;
            case Task.TK_GUIDE_QUANS:
                f = GuideQuansFragment.newInstance(task);
                break;
            case Task.TK_GUIDE_GIFT: {
                String url = isEmpty(task.getUrl())
                        ? String.format(Client.GIFT_URL, user.getTk(), user.getUid()) : task.getUrl();
                f = WebPageFragment2.newInstance(url, Task.TK_GUIDE_GIFT);
                break;
            }
            case Task.TK_GUIDE_PACK:
                f = PackListFragment.newInstance();
                break;
            case Task.TK_MOBILE:
                f = me.ixroza.SmsBindFragment.newInstance(task);
                break;
            case Task.TK_FORGET:
                f = ForgetPasswordFragment2.newInstance(1);
                break;
            case Task.TK_DIANRU:
                f = DrOfferWallFragment.newInstance(task);
                break;
            case Task.TK_DIANCAI:
                f = MzOfferWallFragment.newInstance(task);
                break;
            case Task.TK_ADS_CHECKLIST:
                f = CheckListFragment.newInstance(true, false);
                break;
            case Task.TK_WX_HONGBAO:
                f = WxFollowFragment.newInstance(task);
                break;
            case 311:
                f = NewsDetailFragment.newInstance(task.getUrl(), task.getId());
                break;
            case Task.TK_KANKAN:
                f = KankanFragment2.newInstance(task);
                break;
            case Task.TK_KANKAN_LIST:
                f = KankanListFragment.newInstance();
                break;
            case Task.TK_HONGBAO_PICK:
                f = TaskHongbaoFragment.newInstance(task);
                break;
            default:
                break;
        }
        if (f == null) {
            showToast(activity, "暂时不支持此功能, 请耐心等待升级版");
        } else {
            TabFragmentActivity.changeFragment(f);
        }
    }

    /**
     * An offer to be loaded by its id: cpl 1 for a CPL offer, from 2 for an install reached from
     * a deep task.
     */
    private static velvilia.plat.Ads offer(long id, int cpl, int from) {
        velvilia.plat.Ads ads = new velvilia.plat.Ads();
        ads.setId(id);
        ads.setCpl(cpl);
        if (from != 0) ads.setFrom(from);
        return ads;
    }

    public static void startFragment(Activity activity, ShareTask task) {
        TabFragmentActivity.changeFragment(ShareTaskFragment.newInstance(task));
    }

    /**
     * An offer of the offer-wall lists: the SDK offers (Dianjoy, Domob) open their own detail, or
     * in their check-in stage (status not 0) the check-in dialog; CPL offers the CPL detail, the
     * rest the install detail.
     */
    public static void startFragment(Activity activity, velvilia.plat.Ads ads) {
        if (ads == null) {
            return;
        }
        if (ads.getCat() == Task.TK_DIANJOY || ads.getCat() == Task.TK_DOMOB) {
            if (ads.getStatus() != 0) {
                showDialogFragment(AdDetailDialogFragment.newInstance(ads));
            } else {
                TabFragmentActivity.changeFragment(AdDetailFragment.newInstance(ads));
            }
        } else if (ads.isCpl()) {
            TabFragmentActivity.changeFragment(AppAdFragment.newInstance(ads));
        } else {
            TabFragmentActivity.changeFragment(AdDetailFragment2.newInstance(ads));
        }
    }

    /**
     * A banner that opens itself: only a GDT banner (type 11) comes here; the click goes to the SDK.
     */
    public static void startFragment(Activity activity, Ads ads) {
        if (ads instanceof GdtBanner) {
            ((GdtBanner) ads).onClicked();
        }
    }

    /**
     * A deep task of the Ym and finance lists, split as the offer-wall's own list does: CPL and
     * install-type entries open the offer, the rest the deep task detail.
     */
    public static void startFragment(Activity activity, Dps dps) {
        if (dps == null) {
            return;
        }
        if (dps.isCpl()) {
            velvilia.plat.Ads ads = offer(dps.getAid(), 1, 0);
            ads.setDid(dps.getId());
            TabFragmentActivity.changeFragment(AppAdFragment.newInstance(ads));
        } else if (dps.getDtype() == 2 && dps.getPdeep() == 0) {
            velvilia.plat.Ads ads = offer(dps.getAid(), 0, 2);
            ads.setDid(dps.getId());
            TabFragmentActivity.changeFragment(AdDetailFragment2.newInstance(ads));
        } else {
            TabFragmentActivity.changeFragment(DetailFragment.newInstance(dps));
        }
    }

    /**
     * Shows a dialog on the tab activity. After the activity saved its state the dialog waits in
     * TabFragmentActivity.lossDialog until the next resume.
     */
    public static void showDialogFragment(DialogFragment dialog) {
        try {
            dialog.show(TabFragmentActivity.fragmentMgr, dialog.getClass().getName());
        } catch (IllegalStateException e) {
            LogUtil.LOGW(TAG, "showDialogFragment later: " + e.getMessage());
            if (TabFragmentActivity.lossDialog == null) {
                TabFragmentActivity.lossDialog = new ArrayList<DialogFragment>();
            }
            TabFragmentActivity.lossDialog.add(dialog);
        }
    }

    /**
     * An in-app link of a dialog text (the update notice): closes the dialog and opens the
     * address, pages of the app server inside the app, others in the browser.
     */
    public static class LinkClickSpan extends ClickableSpan {
        private final Activity activity;
        private final AlertDialog dialog;
        private final String url;

        public LinkClickSpan(Activity activity, AlertDialog dialog, String url) {
            this.activity = activity;
            this.dialog = dialog;
            this.url = url;
        }

        @Override
        public void onClick(View widget) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            if (url.startsWith(Client.getDomain()) || url.startsWith("/")) {
                TabFragmentActivity.changeFragment(WebPageFragment2.newInstance(url));
            } else {
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception e) {
                    LogUtil.LOGE(TAG, e.getMessage(), e);
                }
            }
        }
    }

    // ---------------------------------------------------------------- session and checks

    /**
     * Runs before each list request: null when the request may go ahead, else the refusal (the
     * device check of the platform refused this device, or nobody is logged in) to show instead.
     */
    public static ApiResult check(Activity activity) {
        String refusal = PlatUtils.check(activity);
        try {
            if (!isEmpty(refusal)) {
                return new ApiResult(new JSONObject().put("isok", false).put("err", "c05")
                        .put("etype", Client.WARNING).put("msg", refusal).toString());
            }
            if (isEmpty(UserInfo.getInstance(activity).getTk())) {
                return new ApiResult(new JSONObject().put("isok", false).put("err", "c06")
                        .put("etype", Client.WARNING).put("msg", "请先登录").toString());
            }
        } catch (Exception e) {
            LogUtil.LOGE(TAG, e.getMessage(), e);
            return new ApiResult();
        }
        return null;
    }

    /**
     * Whether a task may be listed: install and game tasks of an app already installed are left
     * out, unless the platform started that install or the task is past its first step.
     */
    public static boolean validTask(Activity activity, Task task) {
        int cat = task.getCat();
        boolean install = cat == Task.TK_INSTALL || cat == Task.TK_GAME_INSTALL
                || (cat == Task.TK_DEEP && task.getHtype() == 2);
        String pkg = task.getPackageName();
        if (!install || isEmpty(pkg) || activity.getPackageName().equals(pkg)) {
            return true;
        }
        return !PlatUtils.checkInstalled(activity, pkg) || PlatUtils.beingInstalled(activity, pkg, task.getId())
                || task.getStatus() != Task.A_STATUS_READY;
    }

    /**
     * A check-in offer as a task of the special grid.
     */
    public static Task adToTask(velvilia.plat.Ads ads) {
        Task task = new Task();
        task.setId(ads.getId());
        task.setCat(Task.TK_INSTALL);
        task.setName(ads.getName());
        task.setIcon(ads.getIcon());
        task.setPackageName(ads.getPackageName());
        task.setListorder(ads.getListorder());
        int status = ads.getStatus();
        if (status > 0) {
            task.setDescr("使用");
        } else {
            task.setDescr(ads.getReq() == 1 ? "注册" : "体验");
        }
        if (status == 0 || status == 20) {
            task.setMaward((int) ads.getAward());
        } else {
            task.setMaward((int) PlatUtils.getCksAward(ads));
        }
        task.setStatus(status > 25 ? 10 : status);
        return task;
    }

    /**
     * Runs once when the tab activity first goes idle: reports the device's platform check and
     * the analytics user of this process.
     */
    public static void checkProcess(final Activity activity) {
        if (activity == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                String refusal = PlatUtils.check(activity);
                LogUtil.LOGI(TAG, "checkProcess check:" + PlatUtils.getCheck() + " " + refusal);
            }
        }).start();
    }

    /**
     * Hands the signed-in user to the analytics of this process (its account id).
     */
    public static void setAdsUserData(Context context) {
        UserInfo user = UserInfo.getInstance(context);
        if (user.isRegistered() && !isEmpty(user.getUid())) {
            MobclickAgent.onProfileSignIn(user.getUid());
        }
    }

    /**
     * The user id the offer-wall SDKs credit.
     */
    public static String userInfoForWall(Activity activity) {
        return UserInfo.getInstance(activity).getUid();
    }

    /**
     * The source ("src") of requests: the default with its last word (the channel) replaced by
     * the build's UMENG_CHANNEL when there is one.
     */
    public static String getSourcing(Context context, String def) {
        String channel = PlatUtils.getChannel(context, "", "UMENG_CHANNEL");
        if (isEmpty(channel)) {
            return def;
        }
        return def.substring(0, def.lastIndexOf(' ') + 1) + channel;
    }

    /**
     * Builds of the gift (pack) channel ask for pack versions of the lists and awards.
     */
    public static boolean isGiftChannel(Context context) {
        return PlatUtils.getChannel(context, "", "UMENG_CHANNEL").contains("gift");
    }

    public static boolean isMain() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static void watch(Context context, Object watchedReference) {
        if (MyApplication.getMyApplication() == null) {
            return;
        }
        RefWatcher watcher = MyApplication.getRefWatcher(context);
        if (watcher != null) {
            watcher.watch(watchedReference);
        }
    }

    // ---------------------------------------------------------------- analytics

    public static void addUmengNetworkState(Activity activity, String url, String errorCode, String page) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("url", url);
        map.put("code", errorCode);
        map.put("page", page);
        MobclickAgent.onEvent(activity, "network_state", map);
    }

    public static void addUmengHttpNetworkState(Context context, Response response) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("url", getURI(response.request().urlString()));
        map.put("code", String.valueOf(response.code()));
        MobclickAgent.onEvent(context, "http_network_state", map);
    }

    // ---------------------------------------------------------------- dialogs and toasts

    public static AlertDialog dialogProgress(Activity activity) {
        return PlatUtils.dialogProgress(activity);
    }

    public static AlertDialog dialogProgress(Activity activity, String message) {
        AlertDialog dialog = PlatUtils.dialogProgress(activity);
        dialog.setMessage(message);
        return dialog;
    }

    public static void showErrorDlg(Activity activity, String title, String msg, boolean finishActivity) {
        PlatUtils.showErrorDlg(activity, title, msg, finishActivity);
    }

    public static void showToast(Context context, String msg) {
        PlatUtils.showToast(context, msg);
    }

    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showLongToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    public static void hideKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            hideKeyboardFrom(activity, focus);
        }
    }

    public static void hideKeyboardFrom(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    // ---------------------------------------------------------------- sizes and views

    public static int dipToPixels(Context context, float dip) {
        return PlatUtils.dipToPixels(context, dip);
    }

    public static int pxToDip(Context context, float px) {
        return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static Point getScreenSize(Context context) {
        return PlatUtils.getScreenSize(context);
    }

    public static int getSceenHeight(Activity activity) {
        return getScreenSize(activity).y;
    }

    public static int getStatusBarHeight(Activity activity) {
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : dipToPixels(activity, 25);
    }

    public static void setBackground(View view, Drawable drawable) {
        PlatUtils.setBackground(view, drawable);
    }

    public static Drawable getDrawable(Context context, int resId) {
        return PlatUtils.getDrawable(context, resId);
    }

    /**
     * A grey copy, for finished tasks.
     */
    public static Bitmap getGreyImage(Bitmap src) {
        if (src == null) {
            return null;
        }
        Bitmap grey = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(cm));
        new Canvas(grey).drawBitmap(src, 0, 0, paint);
        return grey;
    }

    /**
     * Sets the height of a list inside a scroll view to that of all its rows and dividers.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int height = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, listView);
            item.measure(0, 0);
            height += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = height + listView.getDividerHeight() * Math.max(adapter.getCount() - 1, 0);
        listView.setLayoutParams(params);
    }

    // ---------------------------------------------------------------- banners of the news screens

    /**
     * Puts the banner of one ad network into the container: kankan_adtype 1 AdView
     * (kankan_adview_appid, kankan_adview_posid), 2 iFlytek
     * (kankan_ifly_adunitid), 3 AdView (kankan_adview_key), 4 Yumi (kankan_yumi_slotid), 5 InMobi
     * (kankan_inmobi_placement_id), 6 GDT (kankan_gdt_appid, kankan_gdt_bannerposId). The listener
     * is that network's banner listener, or null.
     */
    public static void initBanner(Activity activity, JSONObject banner, ViewGroup container, Object listener) {
        if (banner == null || container == null) {
            return;
        }
        int type = banner.optInt("kankan_adtype");
        try {
            if (type == 1) {
                com.jalnotra.loader.AdViewBannerManager ad = new com.jalnotra.loader.AdViewBannerManager(activity,
                        banner.optString("kankan_adview_appid"), banner.optString("kankan_adview_posid"),
                        com.jalnotra.loader.AdViewBannerManager.BANNER_AUTO_FILL, false);
                View layout = ad.getAdViewLayout();
                layout.setTag(ad);
                container.addView(layout);
                ad.setOnAdViewListener((OnAdViewListener) listener);
            } else if (type == 2) {
                IFLYBannerAd ad = IFLYBannerAd.createBannerAd(activity, banner.optString("kankan_ifly_adunitid"));
                container.addView(ad);
                ad.loadAd((IFLYAdListener) listener);
            } else if (type == 3) {
                String key = banner.optString("kankan_adview_key");
                AdViewBannerManager manager = AdViewBannerManager.getInstance(activity);
                manager.init(MyApplication.getMyApplication().getDiankaiInitConfig(key), new String[]{key});
                View layout = manager.getAdViewLayout(activity, key);
                layout.setTag(key);
                if (layout.getParent() instanceof ViewGroup) {
                    ((ViewGroup) layout.getParent()).removeView(layout);
                }
                container.addView(layout);
                manager.requestAd(activity, key, (AdViewBannerListener) listener);
            } else if (type == 4) {
                FrameLayout frame = new FrameLayout(activity);
                YumiBanner ad = new YumiBanner(activity, banner.optString("kankan_yumi_slotid"), true);
                ad.setBannerContainer(frame, AdSize.BANNER_SIZE_AUTO, true);
                ad.setBannerEventListener((IYumiBannerListener) listener);
                frame.setTag(ad);
                container.addView(frame);
                ad.requestYumiBanner();
            } else if (type == 5) {
                MyApplication.getMyApplication().initInmobiSDK(activity);
                InMobiBanner ad = new InMobiBanner(activity, banner.optLong("kankan_inmobi_placement_id"));
                ad.setListener((InMobiBanner.BannerAdListener) listener);
                container.addView(ad);
                ad.load();
            } else if (type == 6) {
                BannerView ad = new BannerView(activity, ADSize.BANNER, banner.optString("kankan_gdt_appid"),
                        banner.optString("kankan_gdt_bannerposId"));
                ad.setADListener((BannerADListener) listener);
                ad.setRefresh(30);
                container.addView(ad);
                ad.loadAD();
            } else {
                LogUtil.LOGW(TAG, "initBanner unknown kankan_adtype:" + type);
            }
        } catch (Exception e) {
            LogUtil.LOGE(TAG, e.getMessage(), e);
        }
    }

    /**
     * Releases the banners initBanner put into the container.
     */
    public static void unInitBanner(ViewGroup container) {
        if (container == null) {
            return;
        }
        for (int i = container.getChildCount() - 1; i >= 0; i--) {
            View v = container.getChildAt(i);
            if (v instanceof IFLYBannerAd) {
                ((IFLYBannerAd) v).destroy();
            } else if (v instanceof BannerView) {
                ((BannerView) v).destroy();
            } else if (v.getTag() instanceof com.jalnotra.loader.AdViewBannerManager) {
                ((com.jalnotra.loader.AdViewBannerManager) v.getTag()).destroy();
            } else if (v.getTag() instanceof YumiBanner) {
                ((YumiBanner) v.getTag()).onDestroy();
            } else if (v.getTag() instanceof String) {
                AdViewBannerManager.getInstance(v.getContext()).stopAd((String) v.getTag());
            } else if (!(v instanceof InMobiBanner)) {
                continue;
            }
            container.removeViewAt(i);
        }
    }

    // ---------------------------------------------------------------- sharing

    /**
     * Shares the task's text for the network (weixin, weixin circle, qzone/qq, sina) with the
     * given address. Without a listener the outcome reaches the fragment's onActivityResult as
     * request 123 with -1 (ok), 1 (failed) or 2 (cancelled).
     */
    public static void actionShare(Activity activity, ShareTask task, SHARE_MEDIA platform,
                                   UMShareListener listener, final Fragment fragment, String url) {
        String title;
        String text;
        String pic;
        String target;
        if (platform == SHARE_MEDIA.WEIXIN) {
            title = task.getWeixinTitle();
            text = task.getWeixinDescription();
            pic = task.getWeixinPic();
            target = task.getWeixinUrl();
        } else if (platform == SHARE_MEDIA.WEIXIN_CIRCLE) {
            title = task.getCircleTitle();
            text = task.getCircleDescription();
            pic = task.getCirclePic();
            target = task.getCircleUrl();
        } else if (platform == SHARE_MEDIA.SINA) {
            title = task.getSinaTitle();
            text = task.getSinaDescription();
            pic = task.getSinaPic();
            target = task.getSinaUrl();
        } else {
            title = task.getQzoneTitle();
            text = task.getQzoneDescription();
            pic = task.getQzonePic();
            target = task.getQzoneUrl();
        }
        if (!isEmpty(url)) {
            target = url;
        }
        if (listener == null) {
            listener = new UMShareListener() {
                @Override
                public void onResult(SHARE_MEDIA media) {
                    fragment.onActivityResult(SHARE_REQUEST, Activity.RESULT_OK, null);
                }

                @Override
                public void onError(SHARE_MEDIA media, Throwable t) {
                    fragment.onActivityResult(SHARE_REQUEST, 1, null);
                }

                @Override
                public void onCancel(SHARE_MEDIA media) {
                    fragment.onActivityResult(SHARE_REQUEST, 2, null);
                }
            };
        }
        try {
            Config.dialog = dialogProgress(activity);
            ShareAction action = new ShareAction(activity).setPlatform(platform).setCallback(listener)
                    .withTitle(title).withText(text).withTargetUrl(target);
            if (!isEmpty(pic)) {
                action.withMedia(new UMImage(activity, pic));
            }
            action.share();
        } catch (Exception e) {
            LogUtil.LOGE(TAG, e.getMessage(), e);
            showToast(activity, "分享失败,请稍候重试！");
        }
    }

    /**
     * Saves a picture to the gallery; true when it was stored.
     */
    public static boolean savePicInfoToMediaStore(Activity activity, Bitmap bitmap, String title, String description) {
        try {
            String uri = MediaStore.Images.Media.insertImage(activity.getContentResolver(), bitmap, title, description);
            if (uri == null) {
                return false;
            }
            activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse(uri)));
            return true;
        } catch (Exception e) {
            LogUtil.LOGE(TAG, e.getMessage(), e);
            return false;
        }
    }

    public static String getDirectoryDownload() {
        return Environment.DIRECTORY_DOWNLOADS;
    }

    // ---------------------------------------------------------------- text

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Empty, or the text "null" that JSON and the SDKs give for a missing value.
     */
    public static boolean isEmptyNull(String s) {
        return isEmpty(s) || "null".equalsIgnoreCase(s);
    }

    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
    private static final Pattern QQ = Pattern.compile("^[1-9][0-9]{4,10}$");
    private static final Pattern PHONE = Pattern.compile("^1[0-9]{10}$");

    /**
     * An e-mail address, or a bare QQ number (the caller adds "@qq.com").
     */
    public static boolean isEmail(String s) {
        return s != null && (EMAIL.matcher(s).matches() || isQQ(s));
    }

    public static boolean isQQ(String s) {
        return s != null && QQ.matcher(s).matches();
    }

    /**
     * An 11-digit mainland mobile number.
     */
    public static boolean isValidPhone(String s) {
        return s != null && PHONE.matcher(s).matches();
    }

    /**
     * Lowercase hex MD5 of the UTF-8 text.
     */
    public static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            LogUtil.LOGE(TAG, e.getMessage(), e);
            return "";
        }
    }

    /**
     * An amount of 大米 as a number, for texts that name the unit themselves.
     */
    public static String miText(int amount) {
        return String.valueOf(amount);
    }

    /**
     * An amount of 大米 as a number, for labels that name the unit themselves.
     */
    public static String miText2(long amount) {
        return String.valueOf(amount);
    }

    /**
     * A balance for display: the amount of 大米 as a number.
     */
    public static String showMoney(long amount) {
        return String.valueOf(amount);
    }

    public static boolean isFastDoubleClick() {
        return PlatUtils.isFastDoubleClick();
    }

    public static int getProgressValue(long total, long current) {
        return total <= 0 ? 0 : (int) (current * 100 / total);
    }

    // ---------------------------------------------------------------- dates and addresses

    /**
     * Dates of the task JSON and parcels, "yyyy-MM-dd HH:mm:ss"; null (or text that is no such
     * date) gives null.
     */
    public static Date parseDate(String s) {
        if (isEmpty(s)) {
            return null;
        }
        try {
            return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(s);
        } catch (Exception e) {
            LogUtil.LOGW(TAG, "parseDate:" + s);
            return null;
        }
    }

    public static String format(Date date) {
        return date == null ? null : new SimpleDateFormat(DATE_FORMAT, Locale.US).format(date);
    }

    public static String formatElapsedTime(long seconds) {
        return PlatUtils.formatElapsedTime(seconds);
    }

    /**
     * Whole days from today until the date ("yyyy-MM-dd"), 0 when it is not such a date.
     */
    public static long getDays(String date) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            long target = f.parse(date).getTime();
            long today = f.parse(f.format(new Date())).getTime();
            return (target - today) / (24 * 60 * 60 * 1000L);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The address without query and fragment.
     */
    public static String getURI(String url) {
        if (url == null) {
            return null;
        }
        int end = url.length();
        int q = url.indexOf('?');
        int h = url.indexOf('#');
        if (q >= 0) end = q;
        if (h >= 0 && h < end) end = h;
        return url.substring(0, end);
    }

    /**
     * scheme://host[:port]/ of the address, the base for relative links of a loaded page.
     */
    public static String getBaseUrl(String url) {
        try {
            URI uri = new URI(url);
            return uri.getScheme() + "://" + uri.getRawAuthority() + "/";
        } catch (Exception e) {
            return url;
        }
    }

    public static String userAgent(WebView webView) {
        return webView.getSettings().getUserAgentString();
    }
}
