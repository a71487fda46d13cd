/*
 * Backs a ListView of Dps entries held in one in-memory list that callers can replace, extend or
 * clear; each change calls notifyDataSetChanged so the list redraws. getView recycles row views
 * through a ViewHolder kept as the view tag, then fills the name, HTML description, icon, award
 * and review-status label from the Dps at that position. Item ids come from Dps.getId, which
 * getItemById searches linearly.
 */
package velvilia.plat.lib;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import velvilia.plat.Dps;
import velvilia.plat.util.PlatUtils;

import org.sufficientlysecure.htmltextview.HtmlTextView;

public final class DpsListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private Context context;
	/**
	 * This is a live list shared with callers: setList keeps the passed reference and getList
	 * hands it out, so outside edits appear once notifyDataSetChanged runs.
	 */
	private List<Dps> dpsList;

	public DpsListAdapter(Context context) {
		this.context = context;
		this.inflater = LayoutInflater.from(this.context);
		this.dpsList = new ArrayList<Dps>();
	}

	/**
	 * Null entries are dropped silently, so this path never gives getView a null Dps.
	 */
	public void add(Dps ads) {
		if (ads != null) {
			this.dpsList.add(ads);
			this.notifyDataSetChanged();
		}
	}

	/**
	 * No copy is made, so later changes to the caller's list change what the adapter shows.
	 */
	public void setList(List<Dps> list) {
		this.dpsList = list;
		this.notifyDataSetChanged();
	}

	public List<Dps> getList() {
		return dpsList;
	}

	public void clear() {
		this.dpsList.clear();
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return dpsList.size();
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		// A null view means there is no recycled row. The row is inflated once and its child
		// lookups are cached in a ViewHolder set as the tag, so recycled rows skip findViewById.
		if (view == null) {
			holder = new ViewHolder();
			view = inflater.inflate(AppResources.LayoutRes.velvilia_deep_item_new,
					null);
			holder.ivIcon = (ImageView) view
					.findViewById(AppResources.IdRes.velvilia_imageViewIcon);

			holder.tvName = (TextView) view
					.findViewById(AppResources.IdRes.velvilia_textViewName);

			holder.tvDownCount = (TextView) view
					.findViewById(AppResources.IdRes.velvilia_app_down);
			holder.tvSize = (TextView) view
					.findViewById(AppResources.IdRes.velvilia_app_size);
			holder.tvPromo = (HtmlTextView) view
					.findViewById(AppResources.IdRes.velvilia_textViewPromo);

			holder.tvStatus = (TextView) view
					.findViewById(AppResources.IdRes.velvilia_status);
			holder.tvWaitStatus = (TextView) view
					.findViewById(AppResources.IdRes.velvilia_wait_status);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		Dps dps = dpsList.get(position);

		holder.tvName.setText(dps.getName());

		holder.tvPromo.setHtml(dps.getDescription(),
				new org.sufficientlysecure.htmltextview.HtmlHttpImageGetter(holder.tvPromo));
		// TextUtils.isEmpty is true for null as well as an empty string, so both skip Picasso and
		// show the default thumbnail directly. The same drawable serves as Picasso's placeholder
		// and its error image.
		if (!TextUtils.isEmpty(dps.getIcon())) {
			Picasso.with(context)
					.load(dps.getIcon())
					.placeholder(
							AppResources.DrawableRes.velvilia_ic_vm_thumbnail_big_apps)
					.error(AppResources.DrawableRes.velvilia_ic_vm_thumbnail_big_apps)
					.into(holder.ivIcon);
		} else {
			holder.ivIcon
					.setImageResource(AppResources.DrawableRes.velvilia_ic_vm_thumbnail_big_apps);
		}
		// Whatever miText2 returns for the award is shown with a leading plus sign.
		CharSequence cs = "+" + PlatUtils.miText2(dps.getAward());
		holder.tvStatus.setText(cs);
		// Status codes 2, 3 and 9 each show their own fixed label. Any other value hides the label
		// with GONE, which also clears a label left behind on a recycled row.
		if (dps.getStatus() == 2) {
			holder.tvWaitStatus.setText("审核中");
			holder.tvWaitStatus.setVisibility(View.VISIBLE);
		} else if (dps.getStatus() == 3) {
			holder.tvWaitStatus.setText("审核不过");
			holder.tvWaitStatus.setVisibility(View.VISIBLE);
		} else if (dps.getStatus() == 9) {
			holder.tvWaitStatus.setText("审核通过");
			holder.tvWaitStatus.setVisibility(View.VISIBLE);
		} else {
			holder.tvWaitStatus.setVisibility(View.GONE);
		}
		return view;
	}

	@Override
	public Dps getItem(int position) {
		return dpsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return dpsList.get(position).getId();
	}

	/**
	 * Scans by Dps id and returns the first match, or null when nothing matches or the list is
	 * empty.
	 */
	public Dps getItemById(long id) {
		for (Dps ads : dpsList) {
			if (ads.getId() == id) {
				return ads;
			}
		}

		return null;
	}

	static final class ViewHolder {

		public ImageView ivIcon;
		public TextView tvDownCount;
		public TextView tvName;
		public TextView tvSize;

		public TextView tvStatus;
		public TextView tvWaitStatus;
		public HtmlTextView tvPromo;
	}
}
