/*
 * Hands out one AdManager per activity from a static map, which is accessed through synchronized
 * getInstance and destory. startLoad marks the manager started and requests one GDT native ad.
 * stopLoad only clears the flag, so later load calls do nothing, and destory drops the entry and
 * its cached ad. showAd takes the cached ad, fills the given container with its image and a close
 * label, reports the exposure, and asks for the next ad.
 */
package me.ixroza.util;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

import velvilia.plat.lib.LogUtil;

/**
 * The ad shown after a coin animation: one GDT native ad per activity, loaded while the activity
 * is started (create/startLoad ... stopLoad/destory follow its lifecycle) and shown on request
 * inside the layout the screen has sized for it, with a close button. Each ad is shown once;
 * the next one is loaded right after. Without a loaded ad showAd leaves the layout as it is.
 */
public class AdManager {
    private static final String TAG = LogUtil.makeLogTag(AdManager.class);
    private static final String GDT_APP_ID = "YOUR_GDT_APP_ID";
    private static final String GDT_POS_ID = "YOUR_GDT_INTERSTITIAL_POS_ID";

    public static Random random = new Random();

    private static final Map<Activity, AdManager> managers = new WeakHashMap<Activity, AdManager>();

    private final Activity activity;
    /**
     * started follows the activity between startLoad and stopLoad; loading is set while a request
     * is out; ad holds at most one loaded, not yet shown ad.
     */
    private boolean started;
    private boolean loading;
    private NativeADDataRef ad;

    private AdManager(Activity activity) {
        this.activity = activity;
    }

    public static synchronized AdManager getInstance(Activity activity) {
        AdManager manager = managers.get(activity);
        if (manager == null) {
            manager = new AdManager(activity);
            managers.put(activity, manager);
        }
        return manager;
    }

    public static void create(Activity activity) {
        getInstance(activity);
    }

    public static void startLoad(Activity activity) {
        AdManager manager = getInstance(activity);
        manager.started = true;
        manager.load();
    }

    public static void stopLoad(Activity activity) {
        getInstance(activity).started = false;
    }

    public static synchronized void destory(Activity activity) {
        AdManager manager = managers.remove(activity);
        if (manager != null) {
            manager.started = false;
            manager.ad = null;
        }
    }

    private void load() {
        // Allows at most one request at a time and one cached ad, and nothing is fetched while
        // stopped.
        if (!started || loading || ad != null) {
            return;
        }
        loading = true;
        // loadAD(1) asks the SDK for a single ad; onADLoaded keeps only the first of the list it
        // returns.
        new NativeAD(activity, GDT_APP_ID, GDT_POS_ID, new NativeAD.NativeAdListener() {
            @Override
            public void onADLoaded(List<NativeADDataRef> ads) {
                loading = false;
                // An empty or null list leaves ad null, so the next showAd call starts another
                // load.
                if (ads != null && !ads.isEmpty()) {
                    ad = ads.get(0);
                }
            }

            @Override
            public void onNoAD(int errorCode) {
                loading = false;
                LogUtil.LOGW(TAG, "onNoAD:" + errorCode);
            }

            @Override
            public void onADStatusChanged(NativeADDataRef ref) {
            }

            @Override
            public void onADError(NativeADDataRef ref, int errorCode) {
                LogUtil.LOGW(TAG, "onADError:" + errorCode);
            }
        }).loadAD(1);
    }

    public void showAd(final RelativeLayout container) {
        // The local copy keeps the click listener bound to this ad after the field is cleared or
        // refilled.
        final NativeADDataRef shown = ad;
        if (shown == null || container == null) {
            LogUtil.LOGI(TAG, "showAd: no ad");
            load();
            return;
        }
        // Clearing the field first makes each ad show only once and lets the load at the end pass
        // its guard.
        ad = null;
        container.removeAllViews();

        final ImageView image = new ImageView(activity);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        container.addView(image, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        // Picasso fetches the picture asynchronously, so the container can appear before the image
        // does.
        Picasso.with(activity).load(shown.getImgUrl()).into(image);

        TextView close = new TextView(activity);
        close.setText("关闭");
        close.setTextColor(Color.WHITE);
        close.setBackgroundColor(0x88000000);
        close.setGravity(Gravity.CENTER);
        int pad = AppUtils.dipToPixels(activity, 6);
        close.setPadding(pad, pad, pad, pad);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        container.addView(close, lp);

        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click is reported to the SDK through the ad before the container is hidden.
                shown.onClicked(v);
                hide(container);
            }
        });
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide(container);
            }
        });
        // The container may still be GONE from an earlier hide, so it is made visible before the
        // exposure is reported.
        container.setVisibility(View.VISIBLE);
        shown.onExposured(container);
        load();
    }

    /**
     * Emptying the container and setting it to GONE leaves it ready for the next showAd.
     */
    private static void hide(RelativeLayout container) {
        container.removeAllViews();
        container.setVisibility(View.GONE);
    }
}
