/*
 * Feeds a ListView with Award rows. Callers fill or replace the backing list through add, setList
 * or clear, and each of these calls notifyDataSetChanged so the list redraws. getView binds one
 * award into a recycled row. Each row's status button hands its award to the AwardListFragment's
 * handleAward, which decides what a tap does.
 */
package me.ixroza;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.ixroza.util.AppUtils;
import me.ixroza.util.Award;

import org.sufficientlysecure.htmltextview.HtmlTextView;

public final class AwardAdapter extends BaseAdapter {
    /**
     * setList stores the caller's list object itself, so later add and clear calls change that
     * same list.
     */
    private List<Award> awards;
    private Context context;
    private LayoutInflater inflater;

    /**
     * Receives the status button taps from every row.
     */
    private AwardListFragment listener;

    public AwardAdapter(Context c, AwardListFragment listener) {
        context = c;
        inflater = LayoutInflater.from(context);
        awards = new ArrayList<>();
        this.listener = listener;
    }


    /**
     * A null award is dropped without a redraw.
     */
    public final void add(Award ed) {
        if (ed != null) {
            awards.add(ed);
            notifyDataSetChanged();
        }
    }

    public final void setList(List<Award> list) {
        awards = list;
        notifyDataSetChanged();
    }

    /**
     * Returns the live backing list, not a copy, so edits made through it do not trigger
     * notifyDataSetChanged.
     */
    public final List<Award> getList() {
        return awards;
    }

    public final void clear() {
        awards.clear();
        notifyDataSetChanged();
    }

    @Override
    public final int getCount() {
        return awards.size();
    }

    @Override
    public final View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        // award_item is inflated only when no recycled row is offered. Its four child views are
        // then cached in a ViewHolder stored as the row's tag, so a reused row skips findViewById.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.award_item, null);

            viewHolder.tvName = (TextView) convertView
                    .findViewById(R.id.textViewName);
            viewHolder.tvPromo = (HtmlTextView) convertView
                    .findViewById(R.id.textViewPromo);
            viewHolder.tvStatus = (Button) convertView.findViewById(R.id.status);
            viewHolder.tvAward = (TextView) convertView
                    .findViewById(R.id.award);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        final Award award = awards.get(position);

        viewHolder.tvName.setText(award.getName());
        viewHolder.tvPromo.setHtml(award.getDesc(),
                new org.sufficientlysecure.htmltextview.HtmlHttpImageGetter(viewHolder.tvPromo));

        // The reward text is a plus sign followed by whatever AppUtils.miText2 returns for the
        // award value.
        String s = "+" + AppUtils.miText2(award.getAward());
        viewHolder.tvAward.setText(s);

        // Status picks the button style. -9 and -5 get grey text: -9 clears the background and -5
        // uses a grey dotted border. 0 shows progress as cnum/snum, e.g. 2/5. 1 shows white text
        // on the selectable background. Each case sets colour, background and text together, so a
        // recycled row drops its previous look.
        switch (award.getStatus()) {

            case -9:
                viewHolder.tvStatus.setTextColor(Color.parseColor("#999999"));
                AppUtils.setBackground(viewHolder.tvStatus, null);
                viewHolder.tvStatus.setText("已领取");
                break;
            case -5:
                viewHolder.tvStatus.setTextColor(Color.parseColor("#999999"));
                viewHolder.tvStatus.setBackgroundResource(R.drawable.award_dotted_grey_line);
                viewHolder.tvStatus.setText("未到时间");
                break;
            case 0:
                viewHolder.tvStatus.setTextColor(context.getResources().getColor(android.R.color.black));
                viewHolder.tvStatus.setBackgroundResource(R.drawable.award_dotted_line);
                viewHolder.tvStatus.setText(String.format("%s/%s", award.getCnum(), award.getSnum()));
                break;
            case 1:
                viewHolder.tvStatus.setTextColor(context.getResources().getColor(android.R.color.white));
                viewHolder.tvStatus.setBackgroundResource(R.drawable.award_item_selector);
                viewHolder.tvStatus.setText("领取");
                break;

        }
        // A fresh listener is attached on every bind, so a recycled button always passes the award
        // for its current position, whatever its status.
        viewHolder.tvStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.handleAward(award);
            }
        });

        return convertView;
    }

    @Override
    public final Award getItem(int i) {
        return awards.get(i);
    }

    @Override
    public final long getItemId(int i) {
        // Row ids are the awards' own ids, the same values getItemById searches for.
        return awards.get(i).getId();
    }


    /**
     * Linear scan that returns the first award with a matching id, or null when none matches.
     */
    public final Award getItemById(long id) {
        Award result = null;

        for (Award ed : awards) {
            if (ed.getId() == id) {
                result = ed;
                break;
            }
        }

        return result;
    }

    /**
     * Cached child views of one inflated award row.
     */
    static final class ViewHolder {
        public TextView tvName;
        public HtmlTextView tvPromo;
        public Button tvStatus;
        public TextView tvAward;
    }
}
