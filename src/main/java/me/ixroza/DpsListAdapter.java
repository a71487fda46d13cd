/*
 * Backs a list view with a mutable list of Dps entries, drawing each row's name, description,
 * remote icon and a status label. The list starts null and is created lazily by getList, addItem
 * and removeItem. setList adopts the caller's list itself, so edits made later through getList
 * change what the adapter shows and need a notifyDataSetChanged call to be redrawn.
 */
package me.ixroza;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import me.ixroza.util.Task;

import velvilia.plat.Dps;

public final class DpsListAdapter extends BaseAdapter {

	/**
	 * Holds child views for one row.
	 */
	static final class ViewHolder {
		public TextView		desc;
		public TextView		flag;
		public ImageView	image;
		public TextView		name;
	}

	/**
	 * Null until setList or one of the lazy accessors runs; getCount reports zero while it is
	 * null.
	 */
	private List<Dps>	dpsList;
	Context		mContext;

	public DpsListAdapter(Context c) {
		mContext = c;
	}

	public final void setList(List<Dps> list) {
		dpsList = list;
		notifyDataSetChanged();
	}

	public final List<Dps> getList() {
		if (dpsList == null) {
			dpsList = new ArrayList<Dps>();
		}
		return dpsList;
	}

	public final void addItem(Dps dps) {
		if (dpsList == null) {
			dpsList = new ArrayList<Dps>();
		}
		dpsList.add(dps);
		notifyDataSetChanged();
	}

	/**
	 * Removes only the first entry whose id equals the task's id, and notifies observers only when
	 * an entry was actually removed.
	 */
	public final void removeItem(Task task) {
		if (dpsList == null) {
			dpsList = new ArrayList<Dps>();
		}
		for (int i = 0; i < dpsList.size(); i++) {
			Dps dps = dpsList.get(i);
			if (dps.getId() == task.getId()) {
				dpsList.remove(i);
				notifyDataSetChanged();
				break;
			}
		}
	}

	@Override
	public final int getCount() {
		return dpsList == null ? 0 : dpsList.size();
	}

	@Override
	public final Object getItem(final int position) {
		return dpsList.get(position);
	}

	@Override
	public final long getItemId(final int position) {
		// The position doubles as the id, so an entry's id changes whenever entries before it are
		// added, removed or re-sorted.
		return position;
	}

	@Override
	public final View getView(final int position, View convertView, final ViewGroup parent) {
		ViewHolder h = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.ym_me_item, null);
			h = new ViewHolder();
			h.image = (ImageView) convertView.findViewById(R.id.ym_me_image);
			h.desc = (TextView) convertView.findViewById(R.id.ym_me_desc);
			h.name = (TextView) convertView.findViewById(R.id.ym_me_name);
			h.flag = (TextView) convertView.findViewById(R.id.ym_me_flag);
			convertView.setTag(h);
		}

		Dps dps = dpsList.get(position);
		h = (ViewHolder) convertView.getTag();

		h.name.setText(dps.getName());
		h.desc.setText(dps.getDescription());

		String icon = dps.getIcon();
		// A blank or whitespace-only icon string is passed as null so no address is requested; the
		// default drawable serves as both placeholder and error image.
		Picasso.with(mContext).load(icon == null || icon.trim().length() == 0 ? null : icon).placeholder(R.drawable.detailicon_default).error(R.drawable.detailicon_default).into(h.image);

		int status = dps.getStatus();
		// Only statuses 9, 2 and 3 get a label and colour; any other status clears the text and
		// leaves the recycled row's colour as it was.
		switch (status) {
			case 9:
				h.flag.setText("已完成");
				h.flag.setTextColor(Color.parseColor("#999999"));
				break;
			case 2:
				h.flag.setText("审核中");
				h.flag.setTextColor(Color.parseColor("#34aafd"));
				break;
			case 3:
				h.flag.setText("审核失败");
				h.flag.setTextColor(Color.parseColor("#fd3442"));
				break;
			default:
				h.flag.setText("");
				break;
		}

		return convertView;
	}
}
