package me.ixroza;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import me.ixroza.util.AppUtils;
import me.ixroza.util.ShareTask;

public final class ShareAdapter extends BaseAdapter {
    /**
     * Bits combine into one mask, e.g. 5 means Sina and Weixin.
     */
    public static final int WEIXIN_BIT = 1;
    public static final int QZONE_BIT = 2;
    public static final int SINA_BIT = 4;

    private Context context;
    private LayoutInflater inflater;
    /**
     * Starts as an empty list, so getCount is 0 before any data arrives.
     */
    private List<ShareTask> tasks;

    public ShareAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        tasks = new ArrayList<ShareTask>();
    }

    @Override
    public int getCount() {
        return tasks.size();
    }

    @Override
    public ShareTask getItem(int position) {
        return tasks.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the task's own id, so the id stays with the task when the list changes.
        return tasks.get(position).getId();
    }

    /**
     * Null tasks are ignored, and no notification is sent for them.
     */
    public void add(final ShareTask task) {
        if (task != null) {
            tasks.add(task);
            notifyDataSetChanged();
        }
    }

    /**
     * Stores the caller's list itself, so later add and clear calls change that same list.
     */
    public void setList(final List<ShareTask> tasks) {
        this.tasks = tasks;
        notifyDataSetChanged();
    }

    public List<ShareTask> getList() {
        return tasks;
    }

    /**
     * Empties the list in place, which also empties a list that was passed to setList.
     */
    public void clear() {
        tasks.clear();
        notifyDataSetChanged();
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.ixroza_share_item_new, null);
            // Children are found once per inflated row and cached in its tag; reused rows skip
            // this.
            ShareViewHolder holder = new ShareViewHolder();
            holder.ivIcon = (ImageView) convertView.findViewById(R.id.share_icon);
            holder.tvName = (TextView) convertView.findViewById(R.id.share_title);
            holder.tvShare = (TextView) convertView.findViewById(R.id.share_award_text);
            holder.tvShareView = (TextView) convertView.findViewById(R.id.share_view_text);
            holder.tvShareTotal = (TextView) convertView.findViewById(R.id.share_total_text);
            holder.tvShareLeft = (TextView) convertView.findViewById(R.id.share_left_text);
            holder.linearIcon = (LinearLayout) convertView.findViewById(R.id.share_platform_icon);
            holder.ivSina = (ImageView) convertView.findViewById(R.id.share_platform_sina);
            holder.ivQzone = (ImageView) convertView.findViewById(R.id.share_platform_qzone);
            holder.ivWx = (ImageView) convertView.findViewById(R.id.share_platform_weixin);
            holder.ivTaskfree = (ImageView) convertView.findViewById(R.id.share_free);
            convertView.setTag(holder);
        }

        ShareViewHolder holder = (ShareViewHolder) convertView.getTag();
        ShareTask task = getItem(position);
        // An empty icon URL sets the default image directly instead of going through Picasso.
        if (!TextUtils.isEmpty(task.getIcon())) {
            Picasso.with(context).load(task.getIcon()).placeholder(R.drawable.detailicon_default)
                    .error(R.drawable.detailicon_default).into(holder.ivIcon);
        } else {
            holder.ivIcon.setImageResource(R.drawable.detailicon_default);
        }
        holder.tvName.setText(task.getName());
        // Each amount is formatted by AppUtils.showMoney and inserted into its own string
        // resource.
        holder.tvShare.setText(context.getString(R.string.share_award, AppUtils.showMoney(task
                .getMaward_share())));
        holder.tvShareView.setText(context.getString(R.string.share_view, AppUtils.showMoney(task
                .getMaward_view())));
        holder.tvShareTotal.setText(context.getString(R.string.share_total, AppUtils.showMoney(task
                .getMaward_total())));
        holder.tvShareLeft.setText(context.getString(R.string.share_left, AppUtils.showMoney(task
                .getMaward_left())));
        // When the remaining reward is below one share's reward, e.g. 50 left against 100 per
        // share, the platform row is hidden and ivTaskfree shown instead; equal amounts still show
        // the platforms.
        if (task.getMaward_left() < task.getMaward_share()) {
            holder.linearIcon.setVisibility(View.GONE);
            holder.ivTaskfree.setVisibility(View.VISIBLE);
        } else {
            holder.linearIcon.setVisibility(View.VISIBLE);
            holder.ivTaskfree.setVisibility(View.GONE);
            if ((task.getValid() & SINA_BIT) == SINA_BIT) {
                holder.ivSina.setVisibility(View.VISIBLE);
                if ((task.getDone() & SINA_BIT) == SINA_BIT) {
                    holder.ivSina.setImageResource(R.drawable.sina_done);
                } else {
                    holder.ivSina.setImageResource(R.drawable.sina_todo);
                }
            } else {
                holder.ivSina.setVisibility(View.GONE);
            }
            if ((task.getValid() & QZONE_BIT) == QZONE_BIT) {
                holder.ivQzone.setVisibility(View.VISIBLE);
                if ((task.getDone() & QZONE_BIT) == QZONE_BIT) {
                    holder.ivQzone.setImageResource(R.drawable.qzone_done);
                } else {
                    holder.ivQzone.setImageResource(R.drawable.qzone_todo);
                }
            } else {
                holder.ivQzone.setVisibility(View.GONE);
            }
            if ((task.getValid() & WEIXIN_BIT) == WEIXIN_BIT) {
                holder.ivWx.setVisibility(View.VISIBLE);
                if ((task.getDone() & WEIXIN_BIT) == WEIXIN_BIT) {
                    holder.ivWx.setImageResource(R.drawable.weixin_done);
                } else {
                    holder.ivWx.setImageResource(R.drawable.weixin_todo);
                }
            } else {
                holder.ivWx.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    /**
     * Holds a row's child views in the row's tag so getView looks them up only once per inflated
     * row.
     */
    static final class ShareViewHolder {
        public ImageView ivIcon;
        public TextView tvName;
        public TextView tvShare;
        public TextView tvShareView;
        public TextView tvShareTotal;
        public TextView tvShareLeft;
        public LinearLayout linearIcon;
        public ImageView ivSina;
        public ImageView ivQzone;
        public ImageView ivWx;
        public ImageView ivTaskfree;
    }

    /**
     * Linear scan that returns the first task with the given id, or null when none matches.
     */
    public ShareTask getItemById(long id) {
        for (ShareTask task : tasks) {
            if (task.getId() == id) {
                return task;
            }
        }
        return null;
    }
}
