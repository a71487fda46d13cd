/*
 * List adapter for finance product rows built from Dps items. setList stores the caller's list by
 * reference, so clearList and updateItem change that same list in place. getView reuses a
 * ViewHolder per row, fills in the texts, hides optional fields that are empty and loads the icon
 * through Picasso. Both the row and its button open the item through AppUtils.startFragment, with
 * the context cast to Activity.
 */
package me.ixroza;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import me.ixroza.util.AppUtils;
import velvilia.plat.Dps;

public final class FinanceAdapter extends BaseAdapter {
	private List<Dps> dpsList;
	/**
	 * This must be an Activity, because the click handlers cast it to one.
	 */
	private Context context;

	public FinanceAdapter(Context context) {
		this.context = context;
	}

	public final void setList(List<Dps> dpsList) {
		this.dpsList = dpsList;
		notifyDataSetChanged();
	}

	public final void clearList() {
		if (dpsList != null) {
			dpsList.clear();
			notifyDataSetChanged();
		}
	}

	public final List<Dps> getList() {
		// When no list is set, this returns a new empty list, so adding to it does not reach the
		// adapter.
		return dpsList == null ? new ArrayList<Dps>() : dpsList;
	}

	public final void updateItem(Dps dps) {
		if (dpsList != null) {
			long id = dps.getId();
			// Replaces the first item with a matching id and keeps its position. If no id matches,
			// the list stays the same but the views still refresh.
			for (int i = 0; i < dpsList.size(); i++) {
				if (id == dpsList.get(i).getId()) {
					dpsList.remove(i);
					dpsList.add(i, dps);
					break;
				}
			}
			notifyDataSetChanged();
		}
	}

	@Override
	public final int getCount() {
		return dpsList != null ? dpsList.size() : 0;
	}

	@Override
	public final Object getItem(int position) {
		return dpsList != null ? dpsList.get(position) : null;
	}

	@Override
	public final long getItemId(int position) {
		// The position doubles as the id, so an item's id changes when it moves.
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		final Dps dps = dpsList.get(position);
		// Only new rows look up their child views; recycled rows take the holder from their tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.finance_item, parent, false);
			Button buttonView = (Button) convertView
					.findViewById(R.id.btn_zuan);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
			viewHolder.nameView = (TextView) convertView
					.findViewById(R.id.name);
			viewHolder.licaiDescView = (TextView) convertView
					.findViewById(R.id.licai_desc);
			viewHolder.appDescView = (TextView) convertView
					.findViewById(R.id.app_desc);
			viewHolder.incomingView = (TextView) convertView
					.findViewById(R.id.incoming);
			viewHolder.durationView = (TextView) convertView
					.findViewById(R.id.duration);
			viewHolder.startView = (TextView) convertView
					.findViewById(R.id.start);
			viewHolder.securityView = (TextView) convertView
					.findViewById(R.id.security);
			viewHolder.riskView = (TextView) convertView
					.findViewById(R.id.risk);
			viewHolder.actionButton = buttonView;
			convertView.setTag(viewHolder);
		}
		ViewHolder viewHolder = (ViewHolder) convertView.getTag();
		// recycled rows must open the item they currently show
		viewHolder.actionButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				AppUtils.startFragment((Activity) context, dps);
			}
		});
		viewHolder.nameView.setText(dps.getName());
		viewHolder.licaiDescView.setText(dps.getLicai_desc());
		if (AppUtils.isEmpty(dps.getLicai_hongbao())) {
			viewHolder.appDescView.setVisibility(View.GONE);
		} else {
			viewHolder.appDescView.setVisibility(View.VISIBLE);
			viewHolder.appDescView.setText(dps.getLicai_hongbao());
		}
		// The income is stored in hundredths, so 1234 is shown as 12.34.
		String val = String.format("%.2f", dps.getLicai_incoming() / 100f);
		viewHolder.incomingView.setText(val);
		viewHolder.durationView.setText(String.valueOf(dps.getLicai_duration()));
		viewHolder.startView.setText(String.valueOf(dps.getLicai_start()));
		if (AppUtils.isEmpty(dps.getLicai_security())) {
			viewHolder.securityView.setVisibility(View.GONE);
		} else {
			viewHolder.securityView.setVisibility(View.VISIBLE);
			viewHolder.securityView.setText(dps.getLicai_security());
		}
		if (AppUtils.isEmpty(dps.getLicai_risk())) {
			viewHolder.riskView.setVisibility(View.GONE);
		} else {
			viewHolder.riskView.setVisibility(View.VISIBLE);
			viewHolder.riskView.setText(dps.getLicai_risk());
		}
		// Statuses 0 and 1 show the join prompt; any other status shows the joined label.
		switch (dps.getStatus()) {
		case 0:
		case 1:
			viewHolder.actionButton.setText("点击赚钱");
			break;
		default:
			viewHolder.actionButton.setText("已参加");
			break;
		}
		// An empty icon URL sets the default image directly; otherwise the default also serves as
		// Picasso's placeholder and error image.
		if (AppUtils.isEmpty(dps.getIcon())) {
			viewHolder.icon.setImageResource(R.drawable.detailicon_default);
		} else {
			Picasso.with(context).load(dps.getIcon())
					.error(R.drawable.detailicon_default)
					.placeholder(R.drawable.detailicon_default)
					.into(viewHolder.icon);
		}
		// Tapping anywhere on the row opens the same item as the button.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				AppUtils.startFragment((Activity) context, dps);
			}
		});
		return convertView;
	}

	private static final class ViewHolder {
		ImageView icon;
		TextView nameView;
		TextView licaiDescView;
		TextView appDescView;
		TextView incomingView;
		TextView durationView;
		TextView startView;
		TextView securityView;
		TextView riskView;
		Button actionButton;
	}
}
