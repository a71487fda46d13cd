/*
 * Shows a list of Ads entries in a ListView and picks one of two row layouts for each entry by its
 * status: status 0 gets the app row, any other status gets the check-in row. Each row shows the
 * entry's name, its HTML promo text, an icon loaded through Picasso and a status button, and the
 * button's look depends on whether the entry's id equals LocalService.publicAid(). Tapping the
 * button does one of three things: it opens the installed package, records a start time and starts
 * LocalService with a countdown intent; on check-in rows it can instead start a CheckinTask;
 * otherwise it passes the tap to the ListView's item click listener. Callers share the backing
 * list through setList and getList, and add, setList and clear each call notifyDataSetChanged so
 * the list redraws.
 */
package velvilia.plat.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import me.ixroza.util.UserInfo;

import velvilia.plat.Ads;
import velvilia.plat.CheckinTask;
import velvilia.plat.LocalService;
import velvilia.plat.util.AdNotifications;
import velvilia.plat.util.PlatUtils;
import velvilia.plat.util.PrefUtil;
import velvilia.plat.util.ResourceUtils;

import org.sufficientlysecure.htmltextview.HtmlTextView;

/**
 * Keeps a reference to the ListView it fills so that button taps can be passed on as row clicks
 * with the correct header-adjusted position.
 */
public class AppListAdapter extends BaseAdapter {
    private static final String TAG = LogUtil.makeLogTag(AppListAdapter.class);

    private Activity activity;
    /**
     * Starts empty; setList swaps in the caller's list object itself, so after that call the
     * adapter and the caller read and change the same list.
     */
    private List<Ads> ads;
    private LayoutInflater inflater;
    /**
     * Used only to find the visible row view and the item click listener when a status button tap
     * is forwarded.
     */
    private ListView listView;

    public AppListAdapter(Activity activity, ListView listView) {
        super();
        this.activity = activity;
        this.listView = listView;
        inflater = LayoutInflater.from(this.activity);
        ads = new ArrayList<>();
    }

    /**
     * Returns 0 for an entry whose status is 0 and 1 for any other status, such as 20 or 99.
     * getView dispatches on the same value, and each value keeps its own pool of recycled rows, so
     * an app row is never handed to getCheckinView.
     */
    @Override
    public int getItemViewType(int position) {
        int iPosition = position;
        Ads app = ads.get(iPosition);

        return app.getStatus() == 0 ? 0 : 1;
    }

    /**
     * Must match the number of distinct values getItemViewType can return; a smaller count would
     * let ListView recycle a row into the wrong layout and break the holder cast.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * A null item is silently ignored and causes no redraw.
     */
    public void add(Ads item) {
        if (item != null) {
            ads.add(item);
            notifyDataSetChanged();
        }
    }

    /**
     * The list must not be null, because getCount and the item lookups call it directly. The list
     * is stored without copying, so clear() later empties the caller's list too.
     */
    public void setList(List<Ads> list) {
        this.ads = list;
        notifyDataSetChanged();
    }

    public List<Ads> getList() {
        return this.ads;
    }

    /**
     * Empties the list in place, which is the caller's own list if one was set through setList.
     */
    public void clear() {
        this.ads.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return ads.size();
    }

    /**
     * Both branches reuse convertView, which is safe only because getItemViewType keeps each
     * layout in its own recycle pool.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (getItemViewType(position) == 0)
            return getAppView(position, convertView, parent);
        else
            return getCheckinView(position, convertView, parent);
    }

    /**
     * Builds or reuses an app row and binds it to the entry at position. The holder stored in the
     * view's tag avoids repeated findViewById calls on recycled rows.
     */
    public View getAppView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // The row is inflated with a null parent, so the list sizes it later rather than this
            // call attaching it.
            convertView = inflater.inflate(R.layout.velvilia_app_item_new, null);
            holder.ivIcon = (ImageView) convertView.findViewById(R.id.velvilia_imageViewIcon);
            holder.tvName = (TextView) convertView.findViewById(R.id.velvilia_textViewName);
            holder.tvDownCount = (HtmlTextView) convertView.findViewById(R.id.velvilia_app_down);
            holder.tvSize = (HtmlTextView) convertView.findViewById(R.id.velvilia_app_size);
            holder.tvPromo = (HtmlTextView) convertView.findViewById(R.id.velvilia_textViewPromo);
            holder.tvStatus = (Button) convertView.findViewById(R.id.velvilia_status);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Every field below is rebound on each call because a recycled view still shows the
        // previous entry's data until it is overwritten.
        final Ads ad = ads.get(position);
        holder.tvName.setText(ad.getName());
        holder.tvPromo.setHtml(ad.getPromo(), new org.sufficientlysecure.htmltextview.HtmlHttpImageGetter(holder.tvPromo));

        // With no icon URL the default drawable is set directly, so a recycled row does not keep
        // showing another entry's image. Picasso uses the same drawable while it loads the image
        // and if loading fails.
        if (!TextUtils.isEmpty(ad.getIcon())) {
            Picasso.with(activity)
                    .load(ad.getIcon())
                    .placeholder(R.drawable.velvilia_ic_vm_thumbnail_big_apps)
                    .error(R.drawable.velvilia_ic_vm_thumbnail_big_apps)
                    .into(holder.ivIcon);
        } else {
            holder.ivIcon.setImageResource(R.drawable.velvilia_ic_vm_thumbnail_big_apps);
        }
        // The view is hidden when the count is empty and shown again otherwise. Both branches are
        // needed because a recycled row may have been hidden for an earlier entry.
        if (TextUtils.isEmpty(ad.getDownloadCount())) {
            holder.tvDownCount.setVisibility(View.GONE);
        } else {
            holder.tvDownCount.setHtml(ad.getDownloadCount(),
                    new org.sufficientlysecure.htmltextview.HtmlHttpImageGetter(holder.tvDownCount));
            holder.tvDownCount.setVisibility(View.VISIBLE);
        }
        holder.tvSize.setHtml(ad.getSize(), new org.sufficientlysecure.htmltextview.HtmlHttpImageGetter(holder.tvSize));

        // The row whose id matches the id LocalService reports gets the main action background and
        // white text; all other rows get the main-colour text and the selector background.
        if (LocalService.publicAid() == ad.getId()) {
            holder.tvStatus.setBackgroundResource(R.drawable.velvilia_main_action);
            holder.tvStatus.setTextColor(activity.getResources().getColor(android.R.color.white));
        } else {
            holder.tvStatus.setTextColor(activity.getResources().getColor(R.color.velvilia_main_color));
            holder.tvStatus.setBackgroundResource(R.drawable.velvilia_checkitem_main_selector);
        }

        // For admin users the button is hidden and its text is left unset.
        if (UserInfo.getInstance(activity).isAdmin()) {
            holder.tvStatus.setVisibility(View.GONE);
        } else {
            holder.tvStatus.setText(ad.getAppAward());
        }

        // A new listener is attached on every bind so that the tap captures this call's ad and
        // position rather than those of whichever entry the recycled view showed before.
        holder.tvStatus.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                boolean isInstalled = PlatUtils.checkApkExist(activity, ad.getPackageName());
                // For example, package "com.example.app" with id 42 gives the key
                // "install_com.example.app_42_check". If no value is stored under the key, it
                // reads as true.
                String keyInstallPackage = String.format("install_%s_%s_check",
                        ad.getPackageName(), ad.getId());
                boolean bInstallPackage = PrefUtil.getBoolean(activity, keyInstallPackage, true);

                // 已安装
                if (LocalService.publicAid() == ad.getId() && isInstalled && bInstallPackage) {
                    // The timer path runs only when the app actually opened. Otherwise a toast
                    // shows the velvilia_appinstalled_not string and nothing is recorded.
                    if (PlatUtils.openApp(activity, ad.getPackageName())) {
                        int limitedTime = PlatUtils.getExpTime(ad);
                        int millisLeft = LocalService.publicMillisLeft(ad.getId(), limitedTime);
                        // If LocalService reports the full limit as remaining, a warning is logged
                        // and the entry's own expiry text is shown if it has any; otherwise the
                        // toast shows the remaining value formatted by AdNotifications.
                        if (millisLeft == limitedTime) {
                            LogUtil.LOGW(TAG, "WARN WARN WARN !!!");
                            if (!TextUtils.isEmpty(ad.getExpTimeText())) {
                                PlatUtils.showToast(activity, ad.getExpTimeText());
                            }
                        } else {
                            PlatUtils.showToast(activity, AdNotifications
                                    .getExptimeformatElapsedTime(activity, millisLeft));
                        }
                        // Worked example: with limitedTime 600 and millisLeft 450 the difference
                        // is 150, so elapsedRealtime() minus 150000 is stored under
                        // "<package>package_installed_time", which back-dates the start by the
                        // time already used.
                        int seconds = (limitedTime - millisLeft);
                        String keySPT = ad.getPackageName() + "package_installed_time";
                        PrefUtil.putLong(activity, keySPT, SystemClock.elapsedRealtime()
                                - (seconds * 1000));
                        // The COUNTTIMER intent carries the ad id, package, remaining value,
                        // status and the current elapsedRealtime. It also carries a new random
                        // UUID token that is different on every tap.
                        Intent iStartService = new Intent(activity, LocalService.class);
                        iStartService.setAction("velvilia.plat.intent.action.COUNTTIMER");
                        iStartService.putExtra("aid", ad.getId());
                        iStartService.putExtra("packageName", ad.getPackageName());
                        iStartService.putExtra("millisInFuture", millisLeft);
                        iStartService.putExtra("status", ad.getStatus());
                        iStartService.putExtra("elapsedRealtime", SystemClock.elapsedRealtime());
                        iStartService.putExtra("identityToken", UUID.randomUUID().toString());
                        activity.startService(iStartService);
                    } else {
                        PlatUtils.showToast(activity, ResourceUtils.getString(activity,
                                "velvilia_appinstalled_not"));
                    }
                } else {
                    // 转发为列表项点击
                    int headerViewsCount = listView.getHeaderViewsCount();
                    // Header rows come before the adapter's rows in the ListView. For example,
                    // with one header, position 3 becomes list index 4, and with a first visible
                    // position of 2 that is child 2 among the visible views.
                    int index = headerViewsCount + position;
                    View view = listView.getChildAt(index - listView.getFirstVisiblePosition());
                    // If the row has scrolled off screen, getChildAt returns null and the tap is
                    // dropped, as it also is when no item click listener is set. The ad's id is
                    // passed as the row id.
                    if (view != null) {
                        AdapterView.OnItemClickListener listener = listView.getOnItemClickListener();
                        if (listener != null)
                            listener.onItemClick(listView, view, index, ad.getId());
                    }
                }
            }
        });

        return convertView;
    }

    /**
     * Builds or reuses a check-in row, using CheckinAdapter's holder type and a layout that adds a
     * remaining-count text view.
     */
    public View getCheckinView(final int position, View convertView, ViewGroup parent) {

        CheckinAdapter.CheckinHolder holder;
        if (convertView == null) {
            holder = new CheckinAdapter.CheckinHolder();
            convertView = inflater.inflate(R.layout.velvilia_app_item_check, null);
            holder.ivIcon = (ImageView) convertView.findViewById(R.id.velvilia_imageViewIcon);
            holder.tvName = (TextView) convertView.findViewById(R.id.velvilia_textViewName);
            holder.tvPromo = (HtmlTextView) convertView.findViewById(R.id.velvilia_textViewPromo);
            holder.tvStatus = (Button) convertView.findViewById(R.id.velvilia_status);
            holder.tvRemain = (TextView) convertView.findViewById(R.id.velvilia_remain_number);
            convertView.setTag(holder);
        } else {
            holder = (CheckinAdapter.CheckinHolder) convertView.getTag();
        }
        final Ads ad = ads.get(position);
        holder.tvName.setText(ad.getName());
        holder.tvPromo.setHtml(ad.getPromo(), new org.sufficientlysecure.htmltextview.HtmlHttpImageGetter(holder.tvPromo));

        if (!TextUtils.isEmpty(ad.getIcon())) {
            Picasso.with(activity)
                    .load(ad.getIcon())
                    .placeholder(R.drawable.velvilia_ic_vm_thumbnail_big_apps)
                    .error(R.drawable.velvilia_ic_vm_thumbnail_big_apps)
                    .into(holder.ivIcon);
        } else {
            holder.ivIcon.setImageResource(R.drawable.velvilia_ic_vm_thumbnail_big_apps);
        }
        // For admin users the button is hidden, its listener is not replaced and the status switch
        // is skipped, so the remaining-count view keeps its earlier visibility.
        if (UserInfo.getInstance(activity).isAdmin()) {
            holder.tvStatus.setVisibility(View.GONE);
        } else {
            String status = "+" + PlatUtils.miText2(ad.getAward());

            holder.tvStatus.setText(status);

            // Each handled status sets the remaining view's visibility, the text colour, the
            // background and the label. A status not listed here falls through with the "+award"
            // text set above, and colours and visibility left from the view's last use.
            switch (ad.getStatus()) {
                case 30:
                    holder.tvRemain.setVisibility(View.GONE);
                    holder.tvStatus.setTextColor(activity.getResources().getColor(
                            R.color.velvilia_main_color));
                    holder.tvStatus.setBackgroundResource(R.drawable.velvilia_checkitem_main_selector);
                    holder.tvStatus.setText("+" + PlatUtils.miText2(ad.getAward()));
                    break;
                case 20:
                    holder.tvRemain.setVisibility(View.VISIBLE);
                    // The count is passed to setText as it is returned from getEcount.
                    holder.tvRemain.setText(ad.getEcount());
                    // As in app rows, only the entry matching LocalService.publicAid() gets the
                    // highlighted white-on-action style.
                    if (LocalService.publicAid() == ad.getId()) {
                        holder.tvStatus.setBackgroundResource(R.drawable.velvilia_main_action);
                        holder.tvStatus.setTextColor(activity.getResources().getColor(
                                android.R.color.white));
                    } else {
                        holder.tvStatus.setTextColor(activity.getResources().getColor(
                                R.color.velvilia_main_color));
                        holder.tvStatus.setBackgroundResource(R.drawable.velvilia_checkitem_main_selector);
                    }

                    holder.tvStatus.setText("+" + PlatUtils.miText2(ad.getAward()));
                    break;
                case 35: // 审核中
                    holder.tvRemain.setVisibility(View.GONE);
                    holder.tvStatus.setTextColor(activity.getResources().getColor(
                            R.color.velvilia_dotted_line));
                    holder.tvStatus.setBackgroundResource(R.drawable.velvilia_checkitem_grey_selector);
                    holder.tvStatus.setText("审核中");
                    break;
                case 25: // 已抢完
                    holder.tvRemain.setVisibility(View.GONE);
                    holder.tvStatus.setTextColor(activity.getResources().getColor(
                            R.color.velvilia_dotted_line));
                    holder.tvStatus.setBackgroundResource(R.drawable.velvilia_checkitem_grey_selector);
                    holder.tvStatus.setText("已抢完");
                    break;
                case 10: // 未到时间
                    holder.tvRemain.setVisibility(View.GONE);
                    holder.tvStatus.setTextColor(activity.getResources().getColor(
                            R.color.velvilia_dotted_line));
                    holder.tvStatus.setBackgroundResource(R.drawable.velvilia_checkitem_grey_selector);
                    holder.tvStatus.setText("未到时间");
                    break;
                case 0:
                    holder.tvRemain.setVisibility(View.GONE);
                    // Status 0 normally renders through getAppView; this branch applies only when
                    // getCheckinView is called directly for such an entry.
                    if (LocalService.publicAid() == ad.getId()) {
                        holder.tvStatus.setBackgroundResource(R.drawable.velvilia_main_action);
                        holder.tvStatus.setTextColor(activity.getResources().getColor(
                                android.R.color.white));
                    } else {
                        holder.tvStatus.setTextColor(activity.getResources().getColor(
                                R.color.velvilia_dotted_line));
                        holder.tvStatus.setBackgroundResource(R.drawable.velvilia_checkitem_grey_selector);
                    }
                    holder.tvStatus.setText("可安装");
                    break;
                case 99:
                    holder.tvRemain.setVisibility(View.GONE);
                    holder.tvStatus.setTextColor(activity.getResources().getColor(
                            R.color.velvilia_dotted_line));
                    holder.tvStatus.setBackgroundResource(R.drawable.velvilia_checkitem_grey_selector);
                    holder.tvStatus.setText("已完成");
                    break;
            }

            holder.tvStatus.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    boolean isInstalled = PlatUtils.checkApkExist(activity, ad.getPackageName());
                    String keyInstallPackage = String.format("install_%s_%s_check",
                            ad.getPackageName(), ad.getId());
                    boolean bInstallPackage = PrefUtil.getBoolean(activity,
                            keyInstallPackage, true);

                    // The direct open/timer path needs status 20, an installed package and the
                    // preference flag not set to false. Any other combination forwards the tap as
                    // a row click.
                    if (20 == ad.getStatus() && isInstalled && bInstallPackage) {
                        // When another entry is the one LocalService is tracking, the tap starts a
                        // CheckinTask for this ad with cid 2 and no callback, instead of opening
                        // the app.
                        if (LocalService.publicAid() == ad.getId()) {

                            if (PlatUtils.openApp(activity, ad.getPackageName())) {
                                int limitedTime = PlatUtils.getExpTime(ad);
                                int millisLeft = LocalService.publicMillisLeft(ad.getId(), limitedTime);
                                if (millisLeft == limitedTime) {
                                    LogUtil.LOGW(TAG, "WARN WARN WARN !!!");
                                    if (!TextUtils.isEmpty(ad.getExpTimeText())) {
                                        PlatUtils.showToast(activity,
                                                ad.getExpTimeText());
                                    }
                                } else {
                                    PlatUtils.showToast(
                                            activity,
                                            AdNotifications.getExptimeformatElapsedTime(
                                                    activity, millisLeft));
                                }
                                // 记录已安装、存储的时间
                                int seconds = (limitedTime - millisLeft);
                                String keySPT = ad.getPackageName() + "package_installed_time";
                                PrefUtil.putLong(activity, keySPT, SystemClock.elapsedRealtime()
                                        - (seconds * 1000));

                                Intent iStartService = new Intent(activity, LocalService.class);
                                iStartService.setAction("velvilia.plat.intent.action.COUNTTIMER");
                                iStartService.putExtra("aid", ad.getId());
                                iStartService.putExtra("packageName", ad.getPackageName());
                                iStartService.putExtra("millisInFuture", millisLeft);
                                iStartService.putExtra("status", ad.getStatus());
                                iStartService.putExtra("elapsedRealtime",
                                        SystemClock.elapsedRealtime());
                                iStartService.putExtra("identityToken", UUID.randomUUID().toString());
                                activity.startService(iStartService);
                            } else {
                                PlatUtils.showToast(
                                        activity,
                                        ResourceUtils.getString(activity,
                                                "velvilia_appinstalled_not"));
                            }

                        } else {
                            int cid = 2;
                            new CheckinTask(activity, ad, cid, null).execute();
                        }
                    } else {
                        // 转发为列表项点击
                        int headerViewsCount = listView.getHeaderViewsCount();
                        int index = headerViewsCount + position;
                        View view = listView.getChildAt(index - listView.getFirstVisiblePosition());
                        if (view != null) {
                            AdapterView.OnItemClickListener listener = listView.getOnItemClickListener();
                            if (listener != null)
                                listener.onItemClick(listView, view, index, ad.getId());
                        }
                    }
                }
            });
        }
        return convertView;
    }

    @Override
    public Ads getItem(int position) {
        return ads.get(position);
    }

    /**
     * Uses the ad's id, which is the same id the forwarded click passes to the item click
     * listener.
     */
    @Override
    public long getItemId(int position) {
        return ads.get(position).getId();
    }

    /**
     * @param id long
     * @return null or Ads having this id
     */
    public Ads getItemById(long id) {
        // Linear scan that returns the first entry with a matching id, so among duplicate ids the
        // earliest in the list wins, and it returns null when no entry matches or the list is
        // empty.
        Ads app = null;
        for (Ads ad : ads) {
            if (ad.getId() == id) {
                app = ad;
                break;
            }
        }
        return app;
    }

    /**
     * Caches the view lookups of one app row; it is stored in the row's tag and read back when the
     * row is recycled.
     */
    static final class ViewHolder {
        public ImageView ivIcon;
        public TextView tvName;
        public HtmlTextView tvDownCount;
        public HtmlTextView tvPromo;
        public HtmlTextView tvSize;
        public Button tvStatus;
        public TextView tvWStatus;
    }
}
