/*
 * Loads GDT native ads into a host's banner pager and task list, one request per list, asking for
 * as many ads as the host has special entries. Each load passes a chain of guards, then an expiry
 * check that force skips; the ad callback rebuilds the host's list by dropping earlier GDT
 * entries, pairing special entries with ads by index, sorting, and handing the list back with a
 * notify. The loading flags and load timestamps are the only state kept between calls.
 */
package me.ixroza.util;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import velvilia.plat.lib.LogUtil;

/**
 * Fills the special entries of a list screen with GDT native ads: the type 11 banner entries
 * become GdtBanners in the banner pager and the cat 101 task entries GdtTasks in the task list.
 * The host (a list fragment) hands out its lists and ids; nothing is loaded while the host's own
 * list load runs, without ids or special entries, or before the host has its lists. Loaded ads
 * are renewed after EXPIRE_MS when the host asks (check...AdUpdate).
 */
public class BannerAdManager {
    private static final String TAG = LogUtil.makeLogTag(BannerAdManager.class);
    /**
     * 30 minutes in milliseconds (30 × 60 × 1000 = 1,800,000).
     */
    private static final long EXPIRE_MS = 30 * 60 * 1000L;

    public interface AdHost {
        String getGdtAppId();

        String getGdtBannerPosId();

        String getGdtTaskPosId();

        boolean isLoader();

        List<Task> getTasks();

        void setTasks(List<Task> tasks);

        List<Ads> getBannerAds();

        void setBannerAds(List<Ads> bannerAds);

        List<JSONObject> getSpecialbanner();

        List<JSONObject> getSpecialtasks();

        void notifyChangedBanner();

        void notifyChangedTasks();
    }

    /**
     * A host with banners only.
     */
    public interface BannerAdHost extends AdHost {
    }

    private final AdHost host;
    /**
     * Set when a request goes out and cleared in both onADLoaded and onNoAD, so a second banner
     * request cannot overlap the first.
     */
    private boolean bannerLoading;
    private boolean taskLoading;
    /**
     * Starts at 0, so the first non-forced check passes the expiry test at once. It is stamped
     * only after a list is built, so a reply that finds no host list leaves it unchanged and the
     * next check retries.
     */
    private long bannerLoadedAt;
    private long taskLoadedAt;

    public BannerAdManager(AdHost host) {
        this.host = host;
    }

    /**
     * A host that is not a Fragment, or a Fragment without an activity, yields null, and both
     * loaders then return without loading.
     */
    private Context context() {
        return host instanceof Fragment ? ((Fragment) host).getActivity() : null;
    }

    public void checkBannerAdUpdate() {
        loadBannerAD(false);
    }

    public void checkTaskAdUpdate() {
        loadTaskAD(false);
    }

    /**
     * force skips only the expiry test; every other guard still applies.
     */
    public void loadBannerAD(boolean force) {
        final List<JSONObject> specials = host.getSpecialbanner();
        Context context = context();
        if (bannerLoading || host.isLoader() || context == null || specials == null || specials.isEmpty()
                || TextUtils.isEmpty(host.getGdtAppId()) || TextUtils.isEmpty(host.getGdtBannerPosId())) {
            return;
        }
        if (!force && System.currentTimeMillis() - bannerLoadedAt < EXPIRE_MS) {
            return;
        }
        bannerLoading = true;
        new NativeAD(context, host.getGdtAppId(), host.getGdtBannerPosId(), new Listener() {
            @Override
            public void onADLoaded(List<NativeADDataRef> refs) {
                bannerLoading = false;
                List<Ads> banners = host.getBannerAds();
                if (banners == null || refs == null) {
                    return;
                }
                List<Ads> list = new ArrayList<Ads>();
                // Earlier GdtBanners are dropped first so that repeated loads replace the ads
                // rather than adding more.
                for (Ads ads : banners) {
                    if (!(ads instanceof GdtBanner)) {
                        list.add(ads);
                    }
                }
                // The loop stops at the shorter list: with 3 special entries and 2 ads, the first
                // two entries become GdtBanners and the third is left out.
                for (int i = 0; i < specials.size() && i < refs.size(); i++) {
                    list.add(new GdtBanner(specials.get(i), refs.get(i)));
                }
                // The sort places the new banners among the host's own entries by position.
                Collections.sort(list, new AdsPositionComparator());
                bannerLoadedAt = System.currentTimeMillis();
                host.setBannerAds(list);
                host.notifyChangedBanner();
            }

            @Override
            public void onNoAD(int errorCode) {
                bannerLoading = false;
                LogUtil.LOGW(TAG, "banner onNoAD:" + errorCode);
            }
        }).loadAD(specials.size());
    }

    public void loadTaskAD(boolean force) {
        final List<JSONObject> specials = host.getSpecialtasks();
        Context context = context();
        if (taskLoading || host.isLoader() || context == null || specials == null || specials.isEmpty()
                || TextUtils.isEmpty(host.getGdtAppId()) || TextUtils.isEmpty(host.getGdtTaskPosId())) {
            return;
        }
        if (!force && System.currentTimeMillis() - taskLoadedAt < EXPIRE_MS) {
            return;
        }
        taskLoading = true;
        new NativeAD(context, host.getGdtAppId(), host.getGdtTaskPosId(), new Listener() {
            @Override
            public void onADLoaded(List<NativeADDataRef> refs) {
                taskLoading = false;
                List<Task> tasks = host.getTasks();
                if (tasks == null || refs == null) {
                    return;
                }
                List<Task> list = new ArrayList<Task>();
                for (Task task : tasks) {
                    if (!(task instanceof GdtTask)) {
                        list.add(task);
                    }
                }
                for (int i = 0; i < specials.size() && i < refs.size(); i++) {
                    // A special entry that fails to become a GdtTask is logged and skipped, and
                    // the rest are still added.
                    try {
                        list.add(new GdtTask(specials.get(i), refs.get(i)));
                    } catch (Exception e) {
                        LogUtil.LOGE(TAG, e.getMessage(), e);
                    }
                }
                Collections.sort(list, new TaskComparator());
                taskLoadedAt = System.currentTimeMillis();
                host.setTasks(list);
                host.notifyChangedTasks();
            }

            @Override
            public void onNoAD(int errorCode) {
                taskLoading = false;
                LogUtil.LOGW(TAG, "task onNoAD:" + errorCode);
            }
        }).loadAD(specials.size());
    }

    /**
     * Shared base for both requests: status changes are ignored and per-ad errors are only logged,
     * while each load supplies onADLoaded and onNoAD.
     */
    private abstract static class Listener implements NativeAD.NativeAdListener {
        @Override
        public void onADStatusChanged(NativeADDataRef ad) {
        }

        @Override
        public void onADError(NativeADDataRef ad, int errorCode) {
            LogUtil.LOGW(TAG, "onADError:" + errorCode);
        }
    }
}
