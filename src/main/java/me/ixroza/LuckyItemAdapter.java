/*
 * Binds a list of LuckyItem entries to rows that show an icon, title and description, and reuses
 * recycled rows through a view holder stored in each row's tag.
 */
package me.ixroza;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import me.ixroza.util.LuckyItem;

public final class LuckyItemAdapter extends BaseAdapter {
	private List<? extends LuckyItem> items;
	Context context;

	public LuckyItemAdapter(Context activity) {
		context = activity;
	}

	@Override
	public final int getCount() {
		// An unset list counts as empty, but getItem and getView still need setList to have been
		// called first.
		return items == null ? 0 : items.size();
	}

	@Override
	public final Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public final long getItemId(int position) {

		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		LuckyItem item = items.get(position);
		LuckyViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.game_lucky_item, parent, false);
			holder = new LuckyViewHolder();
			holder.icon = (ImageView) convertView
					.findViewById(R.id.game_lucky_item_icon);
			holder.desc = (TextView) convertView
					.findViewById(R.id.game_lucky_item_desc);
			holder.title = (TextView) convertView
					.findViewById(R.id.game_lucky_item_name);
			convertView.setTag(holder);
		} else
			holder = (LuckyViewHolder) convertView.getTag();
		// Picasso loads the icon asynchronously and shows the default detail icon while loading
		// and when the load fails.
		Picasso.with(context).load(item.icon).placeholder(R.drawable.detailicon_default)
		.error(R.drawable.detailicon_default).into(holder.icon);
		holder.title.setText(item.title);
		holder.desc.setText(item.desc);
		return convertView;
	}

	public final List getList() {
		return items;
	}

	/**
	 * Only stores the reference; rows refresh after the caller calls notifyDataSetChanged.
	 */
	public final void setList(List<? extends LuckyItem> items) {
		this.items = items;
	}

	final static class LuckyViewHolder {
		ImageView icon;
		TextView desc;
		TextView title;
	}
}
