/*
 * Pages a list of banner ads, inflating one image view per page and loading its picture through a
 * BannerImageTarget. Replacing the data forces every current page to be rebuilt:
 * notifyDataSetChanged records the page count, and getItemPosition returns POSITION_NONE that many
 * times. Taps go to the static itemClicked, which maps the ad type to a Task or ShareTask, opens
 * it with AppUtils.startFragment and logs an analytics event.
 */
package me.ixroza;

import static velvilia.plat.lib.LogUtil.LOGE;
import static velvilia.plat.lib.LogUtil.LOGI;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.ixroza.util.Ads;
import me.ixroza.util.AppUtils;
import me.ixroza.util.GdtBanner;
import velvilia.plat.lib.LogUtil;
import me.ixroza.util.ShareTask;
import me.ixroza.util.Task;

/**
 * banner
 */
public class BannerPagerAdapter extends PagerAdapter {
	private final static String LOG_TAG = LogUtil
			.makeLogTag(BannerPagerAdapter.class);
	private Activity activity;
	private List<Ads> ads;
	private LayoutInflater inflater;
	/**
	 * 延迟刷新次数
	 */
	private int pendingCount = 0;

	/**
	 * 适配器
	 * 
	 * @param activity
	 */
	public BannerPagerAdapter(Activity activity) {
		this.activity = activity;
		ads = new ArrayList<Ads>();
		this.inflater = LayoutInflater.from(this.activity);
	}

	/**
	 * 设置数据
	 * 
	 * @param ads
	 */
	public void setData(List<Ads> ads) {
		this.ads = ads;
		notifyDataSetChanged();
	}

	public List<Ads> getList() {
		return ads;
	}

	@Override
	public int getCount() {
		return ads == null ? 0 : ads.size();
	}

	@Override
	public void notifyDataSetChanged() {
		// With 3 ads, the next 3 getItemPosition calls return POSITION_NONE, so the pager destroys
		// and re-instantiates those pages instead of keeping stale views.
		pendingCount = getCount();
		super.notifyDataSetChanged();
	}

	@Override
	public int getItemPosition(Object object) {
		// Counts down from the value set in notifyDataSetChanged; once the count reaches 0, the
		// default answer lets pages stay.
		if (pendingCount > 0) {
			pendingCount--;
			return PagerAdapter.POSITION_NONE;
		}
		return super.getItemPosition(object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		final Ads ads = this.ads.get(position);
		View view;
		if (ads.getType() == 11) {
			view = inflater.inflate(R.layout.banner_pic_item_adlogo, null);
		} else {
			view = inflater.inflate(R.layout.banner_pic_item, null);
		}
		ImageView imageView = (ImageView) view.findViewById(R.id.banner_image);
		Target target = new BannerImageTarget(this, ads, imageView);
		// The tag holds a strong reference to the target, because Picasso keeps only weak
		// references to targets and a collected target would never get the bitmap.
		imageView.setTag(target);
		Picasso.with(activity).load(ads.getPic()).into(target);
		// Type 11 entries are cast to GdtBanner and given their image view through onExposured.
		if (ads.getType() == 11) {
			GdtBanner banner = (GdtBanner) ads;
			banner.onExposured(imageView);
		}
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public final void onClick(View view) {
				// Reads the ad by position at click time, so the lookup uses the list that is
				// current when the tap happens.
				Ads ads = BannerPagerAdapter.this.ads.get(position);
				itemClicked(activity, ads, "new_hot_banner");
			}
		});
		container.addView(view);
		return view;
	}

	/**
	 * Type 5 opens a ShareTask, type 11 passes the ad itself to startFragment, type 4 does nothing
	 * and unknown types show a toast. Types 0, 1, 2, 3, 6, 12 and 13 fill a Task with a cat code
	 * and fields taken from the ad. The tab is logged with the ad's id and position.
	 */
	public static void itemClicked(Activity activity, Ads ads, String tab) {
		if (ads.getType() == 5) {
			ShareTask task = new ShareTask();
			// For this type, and for types 1, 2, 6, 12 and 13, the path must hold a number,
			// because Long.valueOf throws on anything else.
			task.setId(Long.valueOf(ads.getPath()));
			task.setCat(300);
			AppUtils.startFragment(activity, task);
			String event = "hot_banner";
			// The event name depends on the static HotListFragment.isnew flag.
			if (HotListFragment.isnew == 1) {
				event = "hot_banner_new";
			}
			Map<String, String> map = new HashMap<String, String>();
			map.put("keyid", String.valueOf(ads.getId()));
			map.put("listorder", String.valueOf(ads.getPos()));
			map.put("tab", tab);
			MobclickAgent.onEvent(activity, event, map);
		} else {
			Task task = new Task();
			if (ads == null) {
				LOGE(LOG_TAG, "itemClicked ads is null");
			} else {
				if (ads.getType() == 0) {
					task.setCat(18);
					task.setHtype(ads.getType());
					task.setPackageName(ads.getPath());
				} else if (ads.getType() == 2) {
					task.setId(Long.valueOf(ads.getPath()));
					task.setCat(30);
				} else if (ads.getType() == 1) {
					task.setId(Long.valueOf(ads.getPath()));
					task.setCat(3);
				} else if (ads.getType() == 3) {
					task.setCat(44);
				} else if (ads.getType() == 6) {
					task.setId(Long.valueOf(ads.getPath()));
					task.setCat(30);
					task.setHtype(2);
					task.setPackageName(ads.getJid());
					task.setPdeep(0);
				} else if (ads.getType() == 11) {// 广点通
					// Returns before the analytics event, so type 11 clicks are not logged here.
					AppUtils.startFragment(activity, ads);
					return;
				} else if (ads.getType() == 12) {
					task.setId(Long.valueOf(ads.getPath()));
					task.setCat(30);
					task.setPackageName(ads.getJid());
					task.setCpl(1);
				} else if (ads.getType() == 13) {
					task.setId(Long.valueOf(ads.getPath()));
					task.setCat(30);
					task.setHtype(2);
					task.setPackageName(ads.getJid());
					task.setPdeep(1);
				} else if (ads.getType() == 4) {
					LOGI(LOG_TAG, "只展示 banner 不处理功能");
					return;
				} else {
					Toast.makeText(activity, "暂时不支持此功能, 请耐心等待升级版", Toast.LENGTH_SHORT)
							.show();
					return;
				}
				AppUtils.startFragment(activity, task);
				String event = "hot_banner";
				if (HotListFragment.isnew == 1) {
					event = "hot_banner_new";
				}
				Map<String, String> map = new HashMap<String, String>();
				map.put("keyid", String.valueOf(ads.getId()));
				map.put("listorder", String.valueOf(ads.getPos()));
				map.put("tab", tab);
				MobclickAgent.onEvent(activity, event, map);
			}
		}
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Each page is its own view (see isViewFromObject), so removing the view destroys the
		// page.
		container.removeView((View) object);
	}
}
