/*
 * Supplies tasks to a ColumnGridAdapter and builds one cell per task, using a layout with a reward
 * field or a plain one depending on whether maward is positive. getItemViewType classifies a row
 * of two tasks, while getViewType and getItemView work on a single task index. add, setList and
 * clear each notify observers after changing the list.
 */
package me.ixroza;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import me.ixroza.util.AppUtils;
import me.ixroza.util.GdtTask;
import me.ixroza.util.Task;

import velvilia.plat.util.FontHelper;

public final class TaskListAdapter2 extends ColumnGridAdapter {
	private LayoutInflater inflater;
	private List<Task> tasks;

	public TaskListAdapter2(Context context) {
		super(context);
		this.context = context;
		inflater = LayoutInflater.from(context);
		tasks = new ArrayList<Task>();
	}

	/**
	 * Each row pairs tasks 2r and 2r+1. Types 0–3 encode whether each of the two has maward > 0,
	 * and 4–5 do the same for a lone task. For example, position 1 gives 4, reads tasks[2], and
	 * reads tasks[3] only when size exceeds 3.
	 */
	@Override
	public final int getItemViewType(int position) {
		position += 1;
		position = position * 2;
		Task task1 = tasks.get(position - 2);
		if (position <= tasks.size()) {
			Task task2 = tasks.get(position - 1);
			if (task1.getMaward() > 0) {
				if (task2.getMaward() > 0)
					return 0;
				else
					return 1;
			} else {
				if (task2.getMaward() > 0)
					return 2;
				else
					return 3;
			}
		} else {
			if (task1.getMaward() > 0)
				return 4;
			else
				return 5;
		}
	}

	/**
	 * Per-task type used by getItemView: 0 picks the layout with a reward field, 1 the plain one.
	 */
	public final int getViewType(int position) {
		if (tasks.get(position).getMaward() > 0)
			return 0;
		else
			return 1;
	}

	@Override
	public final int getViewTypeCount() {
		return 7;
	}

	@Override
	public final int getItemCount() {
		return tasks.size();
	}

	public final void add(Task task) {
		if (task != null) {
			tasks.add(task);
			notifyDataSetChanged();
		}
	}

	/**
	 * Stores the caller's list itself, so later add and clear calls change that list too.
	 */
	public final void setList(List<Task> list) {
		this.tasks = list;
		notifyDataSetChanged();
	}

	public final List<Task> getList() {
		return tasks;
	}

	public final void clear() {
		tasks.clear();
		notifyDataSetChanged();
	}

	private Context context;

	final static class TaskViewHolder {
		public TextView tvMoney;
		public TextView tvDesc;
		public TextView tvName;
		public ImageView ivIcon;
	}

	@Override
	public final View getItemView(int position, View convertView, ViewGroup parent) {
		// The +1 and -1 cancel out, so the task index equals position.
		position += 1;
		int type = getViewType(position - 1);
		TaskViewHolder holder = null;
		if (convertView == null) {
			// Only type 0 gets tvMoney, and it is read below only when maward is positive, which
			// is exactly the type 0 case.
			switch (type) {
			case 0:
				holder = new TaskViewHolder();
				convertView = inflater.inflate(R.layout.hot_item_new,null);
				holder.ivIcon = (ImageView) convertView
						.findViewById(R.id.ImageViewIcon);
				holder.tvName = (TextView) convertView
						.findViewById(R.id.TextViewName);
				holder.tvDesc = (TextView) convertView
						.findViewById(R.id.TextViewDesc);
				holder.tvMoney = (TextView) convertView.findViewById(R.id.tvMoney);
				convertView.setTag(holder);
				break;
			case 1:
				holder = new TaskViewHolder();
				convertView = inflater.inflate(R.layout.hot_items_new,null);
				holder.ivIcon = (ImageView) convertView
						.findViewById(R.id.ImageViewIcon);
				holder.tvName = (TextView) convertView
						.findViewById(R.id.TextViewName);
				holder.tvDesc = (TextView) convertView
						.findViewById(R.id.TextViewDesc);
				convertView.setTag(holder);
				break;
			}
		} else
			holder = (TaskViewHolder) convertView
					.getTag();
		Task task = tasks.get(position - 1);
		holder.tvName.setText(task.getName());
		// An empty description gets no right margin; otherwise it gets 7 dp of spacing on its
		// right.
		if (TextUtils.isEmpty(task.getDescr()))
			((ViewGroup.MarginLayoutParams) holder.tvDesc
					.getLayoutParams()).rightMargin = AppUtils.dipToPixels(
					context, 0.0F);
		else
			((ViewGroup.MarginLayoutParams) holder.tvDesc
					.getLayoutParams()).rightMargin = AppUtils.dipToPixels(
					context, 7.0F);
		holder.tvDesc.setText(task.getDescr());
		int money = task.getMaward();
		if (money > 0) {
			holder.tvMoney.setText("+" + AppUtils.miText2(money));
			FontHelper.TYPEFACE.setImpactTypeface(holder.tvMoney);
		}
		if (!TextUtils.isEmpty(task.getIcon())) {
			Picasso.with(context).load(task.getIcon()).placeholder(R.drawable.detailicon_default)
			.error(R.drawable.detailicon_default).into(holder.ivIcon);
		} else 
			holder.ivIcon.setImageResource(R.drawable.detailicon_default);
		// Category 101 tasks are GdtTask instances and are passed the cell through onExposured
		// each time it is bound.
		if (task.getCat() == 101){
			GdtTask gt = (GdtTask)task;
			gt.onExposured(convertView);
		}
        return convertView;
	}

	@Override
	public final Task getItem(int i) {
		return tasks.get(i);
	}

	@Override
	public final long getItemId(int position) {
		// Ids come from the task rather than the position, so getItemById finds a task by the same
		// id with a linear scan and returns null when none matches.
		return tasks.get(position).getId();
	}
	
	public final Task getItemById(long id) {
		for (Task task : tasks) {
			if (task.getId() == id) {
				return task;
			}
		}
		return null;
	}
}
