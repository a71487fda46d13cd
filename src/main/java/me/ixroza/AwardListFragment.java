/*
 * Shows a list of claimable awards inside a pager page and loads them from the server once the
 * page is both resumed and visible, and again whenever the loaded list is empty. Both onResume and
 * setUserVisibleHint call onPageSelected, which starts a LoadAwardsTask only while the loading
 * flag is clear. Hiding the page or destroying its view cancels a running load and clears that
 * flag. The load fetches, parses and sorts the awards off the main thread, then puts them in an
 * AwardAdapter that is kept across view recreation. Tapping an award with status 1 runs an
 * AwardClaimTask, which shows a progress dialog, posts the claim, sets the award's status to -9
 * and passes the awarded amount to TabFragmentActivity with a ClaimAnimCallback.
 */
package me.ixroza;

import static velvilia.plat.lib.LogUtil.LOGE;
import static velvilia.plat.lib.LogUtil.LOGI;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;

import me.ixroza.util.ApiResult;
import me.ixroza.util.AppUtils;
import me.ixroza.util.Award;
import me.ixroza.util.AwardComparator;
import me.ixroza.util.Client;
import velvilia.plat.lib.LogUtil;
import me.ixroza.util.Task;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 奖励列表
 */
public class AwardListFragment extends Fragment implements
		AdapterView.OnItemClickListener {
	static final String LOG_TAG = LogUtil.makeLogTag(AwardListFragment.class);
	private ListView listView;
	private LinearLayout emptyLayout;
	private ProgressBar progressBar;
	private TextView emptyText;
	/**
	 * The current load, kept so it can be cancelled when the page is hidden or its view is
	 * destroyed; it is null when no load is pending.
	 */
	private AsyncTask<String, Void, ApiResult> loadTask;
	/**
	 * True from the start of a load until its onPostExecute or its cancellation; it stops
	 * onPageSelected from starting a second load.
	 */
	private boolean loading;
	/**
	 * Set in onAttach and used as the context for network calls, dialogs and the adapter.
	 */
	private Activity activity;
	protected Handler handler;
	/**
	 * Created by the first successful load that has awards and reattached in onViewCreated, so a
	 * recreated view shows the earlier list without loading again.
	 */
	private AwardAdapter adapter;
	private String adType;

	public static AwardListFragment newInstance(Task task) {
		AwardListFragment f = new AwardListFragment();
		Bundle args = new Bundle();
		args.putParcelable("task", task);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new Handler();
		LOGI(LOG_TAG, "onCreate");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.install_list, container, false);
		emptyLayout = (LinearLayout) view.findViewById(R.id.empty);
		progressBar = (ProgressBar) view.findViewById(R.id.emptyProgress);
		emptyText = (TextView) view.findViewById(R.id.emptyText);
		listView = (ListView) view.findViewById(R.id.listViewTaskList);
		listView.setOnItemClickListener(this);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		LOGI(LOG_TAG, "onViewCreated");
		// The adapter is null until a load succeeds; once it exists, the new ListView gets the
		// retained adapter directly.
		if (adapter != null) {
			listView.setAdapter(adapter);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Looks up the award by row id, not by position.
		Award award = adapter.getItemById(id);
		handleAward(award);
	}

	/**
	 * 领取奖励
	 * 
	 * @param award
	 */
	protected final void handleAward(Award award) {
		// Only status 1 starts a claim; every other status, including the -9 set after a
		// successful claim, ignores the tap.
		if (award.getStatus() == 1) {
			new AwardClaimTask(activity, award).execute();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		LOGI(LOG_TAG, "onActivityCreated");
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		LOGI(LOG_TAG, "setUserVisibleHint " + isVisibleToUser + " isResumed "
				+ isResumed());
		// Becoming visible triggers a load only when the fragment is already resumed; otherwise
		// onResume makes the call later, so the load starts on whichever of the two callbacks
		// comes last.
		if (getUserVisibleHint()) {
			if (isResumed()) {
				this.onPageSelected();
			}
		} else {
			// Leaving the page cancels an unfinished load and clears the flag, so returning to the
			// page starts a fresh load.
			if (loadTask != null) {
				if (loadTask.getStatus() != AsyncTask.Status.FINISHED) {
					loading = false;
					boolean ok = loadTask.cancel(true);
					LOGI(LOG_TAG, "mAsyncTask cancel:" + ok);
				} else {
					LOGI(LOG_TAG, "AsyncTask.Status.FINISHED");
				}
				loadTask = null;
			}
		}
	}

	public void onPageSelected() {
		LOGI(LOG_TAG, "onPageSelected");
		// The first branch covers the case where nothing has loaded yet; the second covers an
		// adapter whose list is empty. While loading is true, neither branch starts a task.
		if (adapter == null && !loading) {
			loading = true;
			loadTask = new LoadAwardsTask();
			loadTask.execute();
		} else {
			if (!loading && adapter.getCount() == 0) {
				loading = true;
				loadTask = new LoadAwardsTask();
				loadTask.execute();
			}
		}
	}

	final class AwardClaimTask extends AsyncTask<Object, Object, Object> {
		private AlertDialog pd = null;
		Context context;// The context.
		private Award award;

		@Override
		protected final Object doInBackground(Object... params) {
			ApiResult apiResult = null;
			// The channel check chooses between two claim endpoints; each one receives the award
			// id and -1.
			if (AppUtils.isGiftChannel(activity)) {
				apiResult = Client.aget2(award.getId(), context, -1);
			} else {
				apiResult = Client.aget(award.getId(), context, -1);
			}
			return apiResult;
		}

		@Override
		protected final void onPostExecute(Object result) {
			ApiResult response = (ApiResult) result;
			// The data is parsed only when the response is non-null and handleResult returns true.
			if (response != null && response.handleResult(activity, "aget")) {
				try {
					JSONObject object = (JSONObject) new JSONTokener(response
							.getData()).nextValue();
					int award = object.optInt("mawarded");
					String msg = object.optString("msg");
					int dlg = object.optInt("dlg");
					// A dlg value of 1 shows the message in a dialog; any other value, including a
					// missing key read as 0, shows a toast.
					if (dlg == 1) {
						AppUtils.showErrorDlg(activity, "温馨提示", msg, false);
					} else {
						AppUtils.showToast(activity, msg);
					}
					MobclickAgent.onEvent(getActivity().getApplication(),
							"FmtAward_showAd");
					ClaimAnimCallback callback = new ClaimAnimCallback(
							AwardListFragment.this);
					// Only a positive amount updates the row. Status -9 blocks further claims
					// through handleAward, and the row is redrawn before the amount and callback
					// are passed on.
					if (award > 0) {
						this.award.setStatus(-9);
						adapter.notifyDataSetChanged();
						TabFragmentActivity.addDami(award, callback);
					}
				} catch (Exception e) {
					LOGE(LOG_TAG, e.getMessage(), e);
				}
			}
			// The dialog is dismissed on every outcome, including a null response, a failed
			// response and a parse exception.
			if (pd != null) {
				pd.dismiss();
			}
		}

		/**
		 * Constructor.
		 * 
		 * @param context
		 *            The context.
		 */
		public AwardClaimTask(Context context, Award award) {
			this.context = context;
			this.award = award;
		}

		@Override
		protected final void onPreExecute() {
			super.onPreExecute();
			pd = AppUtils.dialogProgress(activity);
		}
	}

	/**
	 * Fetches and parses the award list into its own awards list in the background; onPostExecute
	 * then gives that list to the adapter.
	 */
	private final class LoadAwardsTask extends
			AsyncTask<String, Void, ApiResult> {
		/**
		 * list
		 */
		private ArrayList<Award> awards;

		{
			awards = new ArrayList<Award>();
		}

		@Override
		protected final ApiResult doInBackground(String... params) {
			return loadAwards();
		}

		@Override
		protected final void onPostExecute(ApiResult response) {
			if (response != null && response.handleResult(activity, "awards")) {
				try {
					// An empty result keeps the empty layout and shows the no-data text; a
					// non-empty one hides the empty layout and fills the list.
					if (awards.size() > 0) {
						setEmptyView();
						// Reuses an adapter already set on the ListView and builds a new one only
						// when none exists.
						adapter = (AwardAdapter) listView.getAdapter();
						if (adapter == null) {
							adapter = new AwardAdapter(activity,
									AwardListFragment.this);
						}
						listView.setAdapter(adapter);
						adapter.setList(awards);
					} else {
						setEmptyViewError(getString(R.string.no_data));
					}
				} catch (Exception e) {
					LOGE(LOG_TAG, e.getMessage(), e);
					setEmptyViewError(getString(R.string.no_data));
				}
			} else {
				// A null response, or one that handleResult rejects, shows the no-results text.
				setEmptyViewError(getString(R.string.no_search_results));
			}
			// The flag is cleared on every path here, so the next onPageSelected can load again.
			loading = false;
		}

		private ApiResult loadAwards() {
			ApiResult apiResult = null;
			if (AppUtils.isGiftChannel(activity)) {
				apiResult = Client.awards2(activity);
			} else {
				apiResult = Client.awards(activity);
			}
			// A cancelled load returns null, so its partly parsed data is not used.
			if (isCancelled()) {
				LOGI(LOG_TAG, "isCancelled");
				apiResult = null;
			} else {
				if (apiResult.isIsok()) {
					try {
						JSONObject object = (JSONObject) new JSONTokener(
								apiResult.getData()).nextValue();
						// Each element of "aws" wraps its award under "aw"; for example,
						// {"aws":[{"aw":{...}}]} yields one Award.
						JSONArray tasks = object.optJSONArray("aws");
						for (int i = 0; i < tasks.length(); i++) {
							JSONObject domainObject = tasks.getJSONObject(i)
									.getJSONObject("aw");
							Award award = new Award(domainObject);
							awards.add(award);
						}
						adType = object.optString("adtype");
						Collections.sort(awards, new AwardComparator());
					} catch (Exception e) {
						LOGE(LOG_TAG, e.getMessage(), e);
						// A parse failure marks the result as unsuccessful, and any awards parsed
						// before the failure stay in the list.
						apiResult.setSuccess(false);// 解析异常
					}
				}
			}
			return apiResult;
		}

		@Override
		protected final void onPreExecute() {
			super.onPreExecute();
			// Runs on the main thread before the fetch and shows the spinner with the loading
			// text.
			setLoadingView();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	@Override
	public void onDestroyView() {
		LOGI(LOG_TAG, "onDestroyView");
		// A load cancelled here gets onCancelled instead of onPostExecute, so it does not touch
		// the widgets of the destroyed view.
		if (loadTask != null) {
			if (loadTask.getStatus() != AsyncTask.Status.FINISHED) {
				loading = false;
				boolean ok = loadTask.cancel(true);
				LOGI(LOG_TAG, "mAsyncTask cancel:" + ok);
			} else {
				LOGI(LOG_TAG, "AsyncTask.Status.FINISHED");
			}
			loadTask = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		LOGI(LOG_TAG, "onDestroy");
		super.onDestroy();
		AppUtils.watch(activity, this);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(this.getClass().getName());
		// This covers the case where the page became visible before it was resumed.
		if (getUserVisibleHint()) {
			this.onPageSelected();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(this.getClass().getName());
	}

	public void setEmptyView() {
		emptyLayout.setVisibility(View.GONE);
		emptyText.setText("");
	}

	/**
	 * Keeps the empty layout on screen but swaps its spinner for the error text.
	 */
	public void setEmptyViewError(String error) {
		progressBar.setVisibility(View.GONE);
		emptyText.setText(error);
	}

	public void setLoadingView() {
		emptyLayout.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.VISIBLE);
		emptyText.setText(R.string.loading);
	}
}
