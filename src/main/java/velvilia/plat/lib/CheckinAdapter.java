package velvilia.plat.lib;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.sufficientlysecure.htmltextview.HtmlTextView;

/**
 * Views of a check-in row (velvilia_app_item_check), kept as the row's tag by AppListAdapter.
 */
public final class CheckinAdapter {
	private CheckinAdapter() {
	}

	public static class CheckinHolder {
		public ImageView ivIcon;
		public TextView tvName;
		public HtmlTextView tvPromo;
		public Button tvStatus;
		public TextView tvRemain;
	}
}
