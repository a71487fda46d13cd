/*
 * Shows one ad in a dialog and lets the user start its download. newInstance stores the ad under
 * "ads", and onAttach keeps the activity. onCreateView finds the views, and onActivityCreated,
 * which runs after both, reads the ad back and fills in the icon, the title and two HTML text
 * views. The button's label and color depend on the ad's status. A click closes the dialog and
 * then passes the activity and the ad to AdListManager.download.
 */
package me.ixroza;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import me.ixroza.util.AdListManager;
import velvilia.plat.lib.LogUtil;

import velvilia.plat.Ads;

import org.sufficientlysecure.htmltextview.HtmlTextView;

public class AdDetailDialogFragment extends DialogFragment {

	static final String logTag = LogUtil.makeLogTag(AdDetailDialogFragment.class);
	private TextView titleView;
	private HtmlTextView appView;
	private ImageView iconView;
	private HtmlTextView detailView;
	private Button gotItButton;
	protected Ads ads;
	/**
	 * Set in onAttach; Picasso uses it to load the icon, and the click handler passes it to the
	 * download call after the dialog is gone.
	 */
	Activity activity;
	/**
	 * The ad goes in as a Parcelable under "ads", the same key onActivityCreated reads, so the two
	 * places must keep the key in step.
	 */
	public static AdDetailDialogFragment newInstance(Ads ads) {
		AdDetailDialogFragment fragment = new AdDetailDialogFragment();
		Bundle args = new Bundle(); args.putParcelable("ads", ads);
		fragment.setArguments(args); return fragment;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Drops the window title because the layout has its own title view.
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_AppCompat_Dialog);
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.task_detail_data_checkdlg, container, false);
		titleView = ((TextView) view.findViewById(R.id.velvilia_tvTitle));
		appView = ((HtmlTextView) view.findViewById(R.id.velvilia_app_view1));
		iconView = ((ImageView) view.findViewById(R.id.velvilia_ivIcon));
		detailView = ((HtmlTextView) view.findViewById(R.id.velvilia_detailText));
		gotItButton = ((Button) view.findViewById(R.id.dialog_corner_gotit));
		return view;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Depends on the fragment having been built by newInstance; without those arguments
		// getArguments returns null and this line throws.
		ads = (Ads) getArguments().getParcelable("ads");
		// A null or empty icon URL skips the network load. The same drawable serves as placeholder
		// and error image, so the icon area always shows something.
		if (!TextUtils.isEmpty(ads.getIcon())) {
			Picasso.with(activity).load(ads.getIcon()).placeholder(R.drawable.velvilia_ic_vm_thumbnail_big_apps).error(R.drawable.velvilia_ic_vm_thumbnail_big_apps).into(iconView);
		} else {
			iconView.setImageResource(R.drawable.velvilia_ic_vm_thumbnail_big_apps);
		}
		titleView.setText(ads.getName());
		// The size field is rendered as HTML, and any images in it are fetched over HTTP.
		appView.setHtml(ads.getSize(), new org.sufficientlysecure.htmltextview.HtmlHttpImageGetter(appView));
		detailView.setHtml(ads.getPreCondition(), new org.sufficientlysecure.htmltextview.HtmlHttpImageGetter(detailView));
		// Status 20 gets the orange label and any other status gets the gray one, but the click
		// listener below is attached in both cases.
		if (ads.getStatus() == 20) {
			gotItButton.setText("马上使用");
			gotItButton.setTextColor(Color.parseColor("#dd6035"));
		} else {
			gotItButton.setText("去使用");
			gotItButton.setTextColor(Color.parseColor("#FFBFBFBF"));
		}
		gotItButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				try {
					// The dialog is dismissed before the download starts; allowing state loss
					// keeps the dismiss from failing after state has been saved, and any exception
					// from either call is only logged.
					dismissAllowingStateLoss();
					AdListManager.download(activity, ads);
				} catch (Exception e) {
					LogUtil.LOGE(logTag, e.getMessage(), e);
				}
				
			}});
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// Taps outside the dialog do not close it, so the user leaves through the button or the
		// back key.
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}
}
