/*
 * Keeps an in-memory list of Message objects and turns each one into a row view showing its title,
 * time and description, plus an icon coloured by status, a dot for unread messages and an arrow
 * for messages that carry ads. The add, setList and clear methods each call notifyDataSetChanged,
 * so the attached list redraws after every change. Each row looks up its child views once, stores
 * them in a ViewHolder set as the view's tag, and reuses them when the row is recycled.
 */
package me.ixroza;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.ixroza.util.AppUtils;
import me.ixroza.util.Message;

public final class MessageAdapter extends BaseAdapter {

	private List<Message> messages;
	private LayoutInflater inflater;
	private Context context;

	public MessageAdapter(Context context) {
		this.context = context;
		this.inflater = LayoutInflater.from(this.context);
		this.messages = new ArrayList<Message>();
	}

	/**
	 * A null message is ignored and triggers no redraw.
	 */
	public void add(Message msg) {
		if (null != msg) {
			messages.add(msg);
			notifyDataSetChanged();
		}
	}

	/**
	 * Keeps the caller's list itself, not a copy, so later add or clear calls also change that
	 * list.
	 */
	public void setList(List<Message> msgs) {
		this.messages = msgs;
		notifyDataSetChanged();
	}

	public List<Message> getList() {
		return this.messages;
	}

	public void clear() {
		this.messages.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Only a brand-new row inflates the layout and looks up its children; a recycled row gets
		// them from the holder in its tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.message_item, null);
			holder.ivIcon = (TextView) convertView.findViewById(R.id.message_icon);
			holder.ivNew = (ImageView) convertView.findViewById(R.id.message_new);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.message_title);
			holder.tvDesc = (TextView) convertView.findViewById(R.id.message_desc);
			holder.tvTime = (TextView) convertView.findViewById(R.id.message_time);
			holder.tvArr = (ImageView) convertView.findViewById(R.id.message_arr);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Message message = messages.get(position);
		holder.tvTitle.setText(message.getTitle());
		holder.tvTime.setText(message.getTime());
		holder.tvDesc.setText(message.getDescription());

		Resources resources = context.getResources();
		// Every branch below sets or hides its view on every bind, because a recycled row may
		// still show the last message's icon, dot or arrow. Status 1, 2 and 3 pick red, green and
		// blue; any other status passes a null drawable.
		Drawable drawable = null;
		int status = message.getStatus();
		if (status == 1) {
			drawable = resources.getDrawable(R.drawable.message_red);
		} else if (status == 2) {
			drawable = resources.getDrawable(R.drawable.message_green);
		} else if (status == 3) {
			drawable = resources.getDrawable(R.drawable.message_blue);
		}
		AppUtils.setBackground(holder.ivIcon, drawable);

		boolean read = message.isRead();
		if (!read) {
			// small red dot marking an unread message
			int size = AppUtils.dipToPixels(context, 6.0F);
			// A new 6 dp oval drawable is built for each unread row it binds.
			GradientDrawable gd = new GradientDrawable();
			gd.setShape(GradientDrawable.OVAL);
			gd.setColor(Color.RED);
			gd.setSize(size, size);
			AppUtils.setBackground(holder.ivNew, gd);
			holder.ivNew.setVisibility(View.VISIBLE);
		} else {
			holder.ivNew.setVisibility(View.GONE);
		}
		
		// The arrow shows only when the message carries an Ads object.
		if (null != message.getAds()) {
			holder.tvArr.setVisibility(View.VISIBLE);
		} else {
			holder.tvArr.setVisibility(View.GONE);
		}

		return convertView;
	}

	static final class ViewHolder {
		public TextView ivIcon = null;
		public ImageView ivNew = null;
		public TextView tvTitle = null;
		public TextView tvDesc = null;
		public TextView tvTime = null;
		public ImageView tvArr = null;
	}

	@Override
	public Message getItem(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the message's own id, the same key getItemById searches for.
		return messages.get(position).getId();
	}

	/**
	 * Scans the list in order and returns the first message with this id, or null when none
	 * matches.
	 */
	public Message getItemById(long id) {
		for (Message e : messages) {
			if (e.getId() == id) {
				return e;
			}
		}
		return null;
	}

}
