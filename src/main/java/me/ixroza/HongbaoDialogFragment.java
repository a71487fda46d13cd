/*
 * Shows a day-numbered red-packet dialog that fetches its reward when the packet image is tapped.
 * The view switches between three states: the packet, a spinner while HongbaoFetchTask runs, and
 * an opened view showing the amount. A successful fetch with a positive amount shows the money and
 * broadcasts a total-changed intent. An amount of 0 closes the dialog. A failure shows a toast and
 * returns to the packet. Tapping the opened view closes the dialog, and on day 1 it also opens a
 * task fragment with category 44.
 */
package me.ixroza;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import me.ixroza.util.ApiResult;
import me.ixroza.util.AppUtils;
import me.ixroza.util.Client;
import velvilia.plat.lib.LogUtil;
import me.ixroza.util.Task;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class HongbaoDialogFragment extends DialogFragment {

	private Activity activity;
	private ProgressBar progressBar;
	private View hongbaoImage;
	private View hongbaoGetView;
	private static final String TAG = LogUtil.makeLogTag(HongbaoDialogFragment.class);
	/**
	 * This field is written on the background thread in fetchHongbao and read in onPostExecute.
	 * AsyncTask makes sure doInBackground has finished before onPostExecute runs.
	 */
	private int amount;
	private TextView moneyText;
	private int day;
	public static HongbaoDialogFragment newInstance(int day){
		HongbaoDialogFragment dialog = new HongbaoDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("hb_day", day);
		dialog.setArguments(bundle);
		return dialog;
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.hongbao_layout, container, false);
		day = getArguments().getInt("hb_day");
		TextView dayText = (TextView) view.findViewById(R.id.image_day);
		dayText.setText("第"+day+"天");
		dayText = (TextView) view.findViewById(R.id.get_day);
		dayText.setText("第"+day+"天");
		// Only the second day label, get_day, is moved, because dayText was reassigned.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) dayText.getLayoutParams();
		Point size = AppUtils.getScreenSize(activity);
		// Top margins are fractions of the screen height. For example, a 1920px screen gives 566px
		// for the day label and 825px for the money container.
		int top = (int) (size.y*0.295);
		params.setMargins(0, top, 0, 0);
		//调整金额区域的位置
		params = (RelativeLayout.LayoutParams) view.findViewById(R.id.money_container).getLayoutParams();
		top = (int) (size.y*0.43);
		params.setMargins(0, top, 0, 0);
		moneyText = (TextView) view.findViewById(R.id.money);
		hongbaoImage = view.findViewById(R.id.hongbao_image);
		hongbaoGetView = view.findViewById(R.id.hongbao_get);
		progressBar = (ProgressBar) view.findViewById(R.id.hongbao_pb);
		hongbaoImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				//开始获取红包
				new HongbaoFetchTask().execute();
			}
		});
		hongbaoGetView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//第一天的红包进入试赚
				if(day == 1){
					Task task = new Task();
					task.setCat(44);
					AppUtils.startFragment(activity, task);
				}
				dismiss();
			}
		});
		showHongbao();
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		//屏蔽返回按键
		getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return keyCode == KeyEvent.KEYCODE_BACK;
			}
		});
	}
	/**
	 * Each of these three methods shows exactly one of the packet, the opened view and the
	 * spinner, and hides the other two.
	 */
	public void showHongbao(){
		hongbaoImage.setVisibility(View.VISIBLE);
		hongbaoGetView.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
	}
	public void showPb(){
		hongbaoImage.setVisibility(View.GONE);
		hongbaoGetView.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
	}
	public void showGetHongbao(){
		hongbaoImage.setVisibility(View.GONE);
		hongbaoGetView.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
	}
	
	private final class HongbaoFetchTask extends
	AsyncTask<Void, Void, ApiResult> {
		/**
		 * The server's "msg" is shown as a toast on success. It stays empty if parsing fails or
		 * the key is missing.
		 */
		private String message = "";
		@Override
		protected void onPreExecute() {
			showPb();
		}

		@Override
		protected ApiResult doInBackground(Void... params) {
			return fetchHongbao();
		}

		@Override
		protected void onPostExecute(ApiResult br) {
			// A null result only gets logged. Success with amount 0 closes the dialog, but still
			// shows the message toast.
			if (br == null) {
				LogUtil.LOGI(TAG, "br is null");
			} else if (br.isIsok()) {
				if(amount > 0){
					LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("me.ixroza.MzReceiver.TotalDami"));
					//大米换算成金额显示
					String money = String.format("%.1f",amount/100000f);
					moneyText.setText(money);
					showGetHongbao();
				}else{
					dismiss();
				}
				AppUtils.showToast(activity, message);
				return;
			}
			AppUtils.showToast(activity, "领取失败，请重新尝试");
			showHongbao();
		}

		private ApiResult fetchHongbao() {
			LogUtil.LOGI(TAG, "getResult doInBackgroud");
			ApiResult br;
			// This request runs on the AsyncTask's background thread.
			br = Client.getHongBao(activity);
			if (isCancelled()) {
				LogUtil.LOGI(TAG, "isCancelled");
				br = null;
			} else {
				if (br.isIsok()) {
					try {
						// The data must parse to a JSON object. optString and optInt fall back to
						// "" and 0 when a key is missing, so a missing "hongbao" leads to the
						// dismiss path.
						Object json = new JSONTokener(br.getData())
								.nextValue();
						JSONObject jsonObject = (JSONObject) json;
						String msg = jsonObject.optString("msg");
						message = msg;
						amount = jsonObject.optInt("hongbao");

					} catch (JSONException e) {
						// A parse failure marks the result as unsuccessful, so onPostExecute shows
						// the retry toast.
						br.setSuccess(false);
					}
				}
			}

			return br;
		}
	}

}
