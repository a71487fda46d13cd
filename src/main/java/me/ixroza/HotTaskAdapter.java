/*
 * Feeds a list view with rows built from Dps entries; each row shows a name, a description, an
 * icon loaded by Picasso, and either a status image or a difficulty badge. The accessors and
 * mutators create the backing list lazily. Each of setList and addItem, and removeItem when it
 * removes an entry, ends with notifyDataSetChanged so attached views redraw. getView reuses row
 * views through a holder kept in the view's tag, so each branch must set or reset every widget it
 * touches.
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

import java.util.ArrayList;
import java.util.List;

import me.ixroza.util.AppUtils;
import me.ixroza.util.Task;

import velvilia.plat.Dps;

public final class HotTaskAdapter extends BaseAdapter {
  /**
   * Stays null until setList or a list-creating call runs; getCount treats null as an empty
   * adapter.
   */
  private List<Dps> dpsList;
  Context context;

  public HotTaskAdapter(Context context) {
    super();
    this.context = context;
  }

  /**
   * Stores the caller's list itself, so later changes the caller makes to it appear only after
   * another notify.
   */
  public void setList(List<Dps> offers) {
    this.dpsList = offers;
    notifyDataSetChanged();
  }

  /**
   * Never returns null, but edits made through the returned list do not call notifyDataSetChanged,
   * so the caller must refresh the view itself.
   */
  public List<Dps> getList() {
    if (dpsList == null) dpsList = new ArrayList<Dps>();
    return dpsList;
  }

  public void addItem(Dps HotTask) {
    if (dpsList == null) dpsList = new ArrayList<Dps>();
    dpsList.add(HotTask);
    notifyDataSetChanged();
  }

  /**
   * Removes only the first entry whose getId() compares equal to the task's id, and notifies only
   * when something was removed.
   */
  public void removeItem(Task task) {
    if (dpsList == null) dpsList = new ArrayList<Dps>();
    for (int i = 0; i < dpsList.size(); i++) {
      if (dpsList.get(i).getId() == task.getId()) {
        dpsList.remove(i);
        notifyDataSetChanged();
        break;
      }
    }
  }

  @Override public int getCount() {
    return (dpsList == null) ? 0 : dpsList.size();
  }

  @Override public Object getItem(int position) {
    return dpsList.get(position);
  }

  /**
   * The row position serves as the id, so an item's id changes when items before it are removed.
   */
  @Override public long getItemId(int position) {
    return position;
  }

  @Override public View getView(int position, View convertView, ViewGroup parent) {

    if (convertView == null) {
      convertView = LayoutInflater.from(context).inflate(R.layout.ym_hot_and_new_item, null);

      // Child lookups run once per inflated row; reused rows take the holder from the tag below.
      HotTaskViewHolder holder = new HotTaskViewHolder();

      holder.image = (ImageView) convertView.findViewById(R.id.ym_image);
      holder.desc = (TextView) convertView.findViewById(R.id.ym_desc);
      holder.name = (TextView) convertView.findViewById(R.id.ym_name);
      holder.flag = (TextView) convertView.findViewById(R.id.ym_flag);
      holder.no_task = (ImageView) convertView.findViewById(R.id.ym_notask);

      convertView.setTag(holder);
    }

    Dps dps = dpsList.get(position);
    HotTaskViewHolder holder = (HotTaskViewHolder) convertView.getTag();
    holder.name.setText(dps.getName());
    holder.desc.setText(dps.getDescription());

    // A null or blank icon becomes a null path, for which Picasso shows the placeholder without a
    // request; loading into the recycled ImageView also replaces the image the row showed before.
    String icon = dps.getIcon();
    Picasso.with(context).load(icon == null || icon.trim().length() == 0 ? null : icon)
        .placeholder(R.drawable.detailicon_default)
        .error(R.drawable.detailicon_default)
        .into(holder.image);

    // Status 4 and status 5 each replace the difficulty badge with their own image; any other
    // status hides that image and shows the badge path.
    int status=dps.getStatus();
    if (status==4) {
      holder.flag.setVisibility(View.GONE);
      holder.no_task.setVisibility(View.VISIBLE);
      holder.no_task.setImageResource(R.drawable.expire);
    } else if (status==5) {
      holder.flag.setVisibility(View.GONE);
      holder.no_task.setVisibility(View.VISIBLE);
      holder.no_task.setImageResource(R.drawable.ym_qw);
    } else {
      holder.no_task.setVisibility(View.GONE);
      if (!AppUtils.isEmpty(dps.getDifficulty_text())) {
        holder.flag.setVisibility(View.VISIBLE);
        // Difficulty values 1, 2 and 3 each pick a text color and background; other values leave
        // those as they are.
        switch (dps.getDifficulty()) {
          case 1:
            holder.flag.setVisibility(View.VISIBLE);
            holder.flag.setTextColor(context.getResources().getColor(R.color.ym_easy));
            holder.flag.setBackgroundResource(R.drawable.ym_rec_easy);
            break;
          case 2:
            holder.flag.setVisibility(View.VISIBLE);
            holder.flag.setTextColor(context.getResources().getColor(R.color.ym_normal));
            holder.flag.setBackgroundResource(R.drawable.ym_rec_normal);
            break;
          case 3:
            holder.flag.setVisibility(View.VISIBLE);
            holder.flag.setTextColor(context.getResources().getColor(R.color.ym_difficult));
            holder.flag.setBackgroundResource(R.drawable.ym_rec_difficult);
            break;
          default:
            break;
        }

        holder.flag.setText(dps.getDifficulty_text());
      } else {
        holder.flag.setText("");
        holder.flag.setBackgroundResource(0);
      }
    }

    return convertView;
  }

  /**
   * Holds a row's child views in the row's tag so findViewById runs only when a row is first
   * inflated.
   */
  static final class HotTaskViewHolder {
    public ImageView image, no_task;
    public TextView desc, flag, name;
  }
}
