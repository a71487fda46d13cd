/*
 * Binds a list of Ads to rows of a ListView and handles taps on each row's action button. The row
 * layout is chosen by the ad's own status first and then by any DownloadInfo held in statusMap
 * under the ad's id. The rows show four states: finished, downloading, detail button and a
 * recommend checkbox. Every setter replaces or changes the backing data and then calls
 * notifyDataSetChanged so the ListView rebuilds its rows. The click listener reads adsList and
 * statusMap again when it fires, so it acts on the data present at tap time rather than at bind
 * time.
 */
package me.ixroza;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import me.ixroza.util.AppUtils;
import velvilia.plat.lib.LogUtil;
import velvilia.plat.Ads;
import velvilia.plat.LocalService;
import velvilia.plat.downloads.DownloadContract;
import velvilia.plat.downloads.DownloadInfo;
import velvilia.plat.util.AdNotifications;
import velvilia.plat.util.PlatUtils;
import velvilia.plat.util.PrefUtil;
import velvilia.plat.util.ResourceUtils;

import org.sufficientlysecure.htmltextview.HtmlTextView;

public class AdsListAdapter extends BaseAdapter {
	private static final String logTag = LogUtil.makeLogTag(AdsListAdapter.class);
	private Activity activity;
	private LayoutInflater inflater;
	private List<Ads> adsList;
	/**
	 * Download state keyed by ad id; an ad with no entry here is drawn and handled as a
	 * recommendation with a checkbox.
	 */
	private LongSparseArray<DownloadInfo> statusMap;
	/**
	 * Used only to mirror a recommend checkbox's state into the list's own checked items.
	 */
	private ListView listView;
	
	public void add(Ads object) {
		if (object != null) {
			adsList.add(object);
			
			notifyDataSetChanged();
		}
	}
	
	public void setList(List<Ads> adsList) {
		this.adsList = adsList;
		
		notifyDataSetChanged();
	}
	
	/**
	 * Replaces both the ads and their download states in one step, so the rows are rebuilt once
	 * against a matching pair.
	 */
	public void setList(List<Ads> adsList, LongSparseArray statusMap) {
		this.adsList = adsList;
		this.statusMap = statusMap;
		
		notifyDataSetChanged();
	}
	
	public List<Ads> getList() {
		return this.adsList;
	}
	
	public void clear() {
		adsList.clear();
		
		notifyDataSetChanged();
	}
	
	public AdsListAdapter(Activity activity, ListView listView) {
		this.activity = activity;
		this.listView = listView;
		this.inflater = LayoutInflater.from(this.activity);
		this.adsList = new ArrayList<Ads>();
		this.statusMap = new LongSparseArray<DownloadInfo>();
	}

	public int getCount() {
		return adsList.size();
	}

	public Ads getItem(int position) {
		return adsList.get(position);
	}

	/**
	 * Any exception from the lookup, such as a position outside the list, makes this return -1
	 * instead of throwing.
	 */
	public long getItemId(int position) {
		try {
			return adsList.get(position).getId();
		} catch (Exception e) {
		}
		return -1;
	}
	
	/**
	 * Linear scan that returns the first ad with this id, or null when none matches.
	 */
	public Ads getItemById(long id) {
		for (Ads ads : adsList) {
			if (ads.getId() == id) return ads;
		}
		return null;
	}

	/**
	 * Cached in the row view's tag so that recycled rows skip the findViewById calls.
	 */
	static final class ViewHolder {
		public ImageView ivIcon;
		public TextView tvName;
		public HtmlTextView tvPromo;
		public TextView tvAward;
		public Button tvStatus; //install
		public DonutProgress tvProgress; //downloading
	}
	
	public void setStatusMap(LongSparseArray statusMap) {
		this.statusMap = statusMap;
		
		notifyDataSetChanged();
	}
	
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.guide_app_task, null);
			holder.ivIcon = (ImageView) convertView
					.findViewById(R.id.velvilia_imageViewIcon);
			holder.tvName = (TextView) convertView
					.findViewById(R.id.velvilia_textViewName);
			holder.tvPromo = (HtmlTextView) convertView
					.findViewById(R.id.velvilia_textViewPromo);
			holder.tvAward = (TextView) convertView
					.findViewById(R.id.velvilia_app_award);
			holder.tvStatus = (Button) convertView
					.findViewById(R.id.status);
			holder.tvProgress = (DonutProgress) convertView
					.findViewById(R.id.donut_progress);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Every branch below sets visibility, layout and listener again, because a recycled row
		// still carries the settings of whichever ad it showed before.
		final Ads ads = adsList.get(position);

		holder.tvName.setText(ads.getName());
		holder.tvPromo.setHtmlFromString(ads.getPromo(), new HtmlTextView.RemoteImageGetter());
		
		if (!TextUtils.isEmpty(ads.getIcon())) {
			Picasso
				.with(activity)
				.load(ads.getIcon())
				.placeholder(R.drawable.velvilia_ic_vm_thumbnail_big_apps)
				.error(R.drawable.velvilia_ic_vm_thumbnail_big_apps)
				.into(holder.ivIcon);
		} else {
			holder.ivIcon.setImageResource(R.drawable.velvilia_ic_vm_thumbnail_big_apps);
		}
		
		// Only a positive award is shown, with a plus sign, and zero or negative clears the text.
		int ping = (int) ads.getAward();
		if (ping > 0) {
			holder.tvAward.setText("+" + AppUtils.miText2(ping));
		} else {
			holder.tvAward.setText("");
		}

		// A 28dp height in pixels: full-width buttons use it as their height, and the recommend
		// checkbox uses it for both sides.
		int h = AppUtils.dipToPixels(activity, 28.0F);
		// A positive status means the task is done: grey text, no background, no click handling,
		// and the award and promo are hidden.
		if (ads.getStatus() > 0) { //FINISH
			android.widget.LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, h);
			holder.tvStatus.setLayoutParams(layoutParams);
			
			holder.tvStatus.setTextColor(Color.parseColor("#999999"));
			AppUtils.setBackground(holder.tvStatus, null);
			holder.tvStatus.setText("已完成");
			holder.tvStatus.setVisibility(Button.VISIBLE);
			holder.tvProgress.setVisibility(View.GONE);
			
			holder.tvStatus.setOnClickListener(null);
			holder.tvAward.setText("");
			holder.tvPromo.setVisibility(TextView.GONE);
		} else {
			// Made visible again because a recycled row may have hidden it in the finished branch.
			holder.tvPromo.setVisibility(TextView.VISIBLE);
			DownloadInfo downloadInfo = statusMap.get(ads.getId());
			if (downloadInfo != null) {
				int progress = AppUtils.getProgressValue(downloadInfo.mTotalBytes, downloadInfo.mCurrentBytes);
	
				// status 1 and 2 mean the download is still in progress
				if (downloadInfo.mTranslateStatus == DownloadContract.TRANSLATED_PENDING
						|| downloadInfo.mTranslateStatus == DownloadContract.TRANSLATED_RUNNING) {
					holder.tvStatus.setVisibility(Button.GONE);
					holder.tvProgress.setVisibility(View.VISIBLE);
					holder.tvProgress.setProgress(progress);
					// Cleared so that a listener left over from a reused row cannot fire while the
					// download is running.
					holder.tvStatus.setOnClickListener(null);
				} else { //INSTALL
					android.widget.LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, h);
					holder.tvStatus.setLayoutParams(layoutParams);
					
					// The ad whose id matches LocalService.publicAid() gets the main action style,
					// and all others get the selector style.
					if (LocalService.publicAid() == ads.getId()) {
						holder.tvStatus.setBackgroundResource(R.drawable.velvilia_main_action);
						holder.tvStatus.setTextColor(activity.getResources().getColor(android.R.color.white));
					} else {
						holder.tvStatus.setTextColor(activity.getResources().getColor(R.color.velvilia_main_color));
						holder.tvStatus.setBackgroundResource(R.drawable.velvilia_checkitem_main_selector);
					}
					holder.tvStatus.setText("详情");
					holder.tvStatus.setVisibility(Button.VISIBLE);
					holder.tvProgress.setVisibility(View.GONE);
					
					holder.tvStatus.setOnClickListener(new AdsClickListener(position));
				}
			} else { //RECOMMEND
				// A square h by h button with a checkbox background stands in for the recommend
				// toggle.
				android.widget.LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(h, h);
				holder.tvStatus.setLayoutParams(layoutParams);
				
				holder.tvStatus.setBackgroundResource(R.drawable.guide_checkbox_btn);
				holder.tvStatus.setText("");
				holder.tvStatus.setVisibility(Button.VISIBLE);
				holder.tvProgress.setVisibility(View.GONE);
				
				holder.tvStatus.setOnClickListener(new AdsClickListener(position));
			}
		}
		
		return convertView;
	}
	
	/**
	 * Holds only the row position and looks up the ad and its download state when clicked, so a
	 * stale position reads whatever adsList holds at that index then.
	 */
	final class AdsClickListener implements View.OnClickListener {
		private int position;

		AdsClickListener(int position) {
			this.position = position;
		}

		@Override
		public final void onClick(View view) {

			Ads ads = adsList.get(position);

			DownloadInfo downloadInfo = statusMap.get(ads.getId());
			if (downloadInfo != null) {
				// Taps are ignored while the download is pending or running.
				if (downloadInfo.mTranslateStatus == DownloadContract.TRANSLATED_PENDING
						|| downloadInfo.mTranslateStatus == DownloadContract.TRANSLATED_RUNNING) {
					return;
				}
				
				// The app is opened directly only for the ad matching publicAid, with status 0, an
				// installed package and a stored check flag that defaults to true. Every other
				// case opens the detail fragment.
				if (LocalService.publicAid() == ads.getId()) {
					boolean apkExisted = PlatUtils.checkApkExist(activity, ads.getPackageName());
					boolean checked = PrefUtil.getBoolean(activity, String.format("install_%s_%s_check", ads.getPackageName(), ads.getId()), true);
					
					if (ads.getStatus() == 0 && apkExisted && checked) {
						boolean succ = PlatUtils.openApp(activity, ads.getPackageName());
						if (succ) {
							int exp = PlatUtils.getExpTime(ads);
							// When the returned value equals exp, a warning is logged and the ad's
							// own expiry text is shown if it has one. Otherwise the returned value
							// is formatted and shown as a toast.
							int elapsedTime = LocalService.publicMillisLeft(ads.getId(), exp);
							
							// CUSTOM MSG BEGIN //
							if (elapsedTime == exp) {
								LogUtil.LOGW(logTag, "WARN WARN WARN !!!");
								if (!TextUtils.isEmpty(ads.getExpTimeText())) {
									PlatUtils.showToast(activity, ads.getExpTimeText());
								}
							} else {
								PlatUtils.showToast(activity, AdNotifications.getExptimeformatElapsedTime(activity, elapsedTime));
							}
							// CUSTOM MSG END //
							
							int elapsed = exp - elapsedTime;
							String key = ads.getPackageName() + "package_installed_time";
							// The difference between exp and the remaining value is written back
							// as a start time. For example, exp 300 and remaining 120 give 180, so
							// the stored value is the current elapsedRealtime minus 180000.
							long when = SystemClock.elapsedRealtime() - (elapsed * 1000);
							PrefUtil.putLong(activity, key, when);
							
							Intent intent = new Intent(activity, LocalService.class);
							intent.setAction("velvilia.plat.intent.action.COUNTTIMER");
							intent.putExtra("aid", ads.getId());
							intent.putExtra("packageName", ads.getPackageName());
							intent.putExtra("millisInFuture", elapsedTime);
							intent.putExtra("status", ads.getStatus());
							intent.putExtra("elapsedRealtime", SystemClock.elapsedRealtime());
							// A fresh random token is attached on each launch, so every request
							// sent to the service is distinct.
							intent.putExtra("identityToken", UUID.randomUUID().toString());
							activity.startService(intent);
						} else {
							PlatUtils.showToast(activity, ResourceUtils.getString(activity, "velvilia_appinstalled_not"));
						}
					} else {
						AppUtils.startFragment(activity, ads);
					}
				} else {
					AppUtils.startFragment(activity, ads);
				}
				
			} else { //RECOMMEND
				// Recommend rows only mirror the view's checked state into the ListView, and only
				// when the clicked view is a CheckBox.
				if (view instanceof CheckBox) {
					listView.setItemChecked(position, ((Checkable) view).isChecked());
				}
			}
		}
	}
	
}
