/*
 * Shows a list of Dps entries loaded from the server on a background task and sends taps to one of
 * three detail screens. Loading starts in onPageSelected, which is reached from onResume or
 * setUserVisibleHint. The isLoader flag keeps a second LoadTask from starting while one runs, and
 * hiding the page or destroying the view cancels the running task. LoadTask parses the reply,
 * sorts it with DpsComparator, hands it to a DpsListAdapter and picks an empty-state text from the
 * server's flags. A receiver registered in onCreate swaps in updated Dps objects by id and
 * re-sorts the adapter's live list.
 */
package velvilia.plat.lib;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import velvilia.plat.Ads;
import velvilia.plat.Dps;
import velvilia.plat.DpsComparator;
import velvilia.plat.LocalService;
import velvilia.plat.util.PlatUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class DpsListFragment extends ListFragment {

	private static final String TAG = LogUtil.makeLogTag(DpsListFragment.class);

	public static DpsListFragment newInstance() {
		return new DpsListFragment();
	}

	/**
	 * True from the moment a LoadTask is created until its onPostExecute finishes or it is
	 * cancelled; onPageSelected starts no new task while it is set.
	 */
	public boolean isLoader;
	/**
	 * Stays -1 until a reply carries next_refresh; it is passed to PlatUtils.nextRefresh to decide
	 * whether the data is stale.
	 */
	private long nextRefresh = -1;
	private Activity activity;
	private DpsListAdapter adapter;
	private LoadTask loadTask;

	private ChangeReceiver receiver;

	private final class ChangeReceiver extends BroadcastReceiver {

		@Override
		public final void onReceive(Context context, Intent intent) {
			LogUtil.LOGI(TAG, "action:" + intent.getAction() + " package:"
					+ intent.getPackage());
			// Only intents addressed to this app's own package are applied; others are logged and
			// ignored.
			if (context.getPackageName().equals(intent.getPackage())) {
				if (adapter != null) {
					// This is the adapter's own list, so replacing an entry here changes what is
					// shown directly, and notifyDataSetChanged is enough to redraw. The loop stops
					// after the first id match.
					List<Dps> list = adapter.getList();
					Dps dps = intent.getParcelableExtra("dps");
					for (int i = 0; i < list.size(); i++) {
						Dps dps2 = list.get(i);
						if (dps2.getId() == dps.getId()) {
							list.remove(dps2);
							list.add(i, dps);
							Collections.sort(adapter.getList(),
									new DpsComparator());
							adapter.notifyDataSetChanged();
							LogUtil.LOGI(TAG, "onReceive mNotifyOnChange");
							break;
						}
					}
				}
			} else {
				LogUtil.LOGE(TAG, "not equals");
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtil.LOGI(TAG, "onCreate");
		receiver = new ChangeReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("velvilia.plat.intent.action.DPS.LOAD.DONE");
		filter.addAction("velvilia.plat.intent.action.DPS.UPLOAD.DONE");
		// Relies on onAttach having run first, because that is where activity is set.
		PlatUtils.registerAppReceiver(activity, receiver, filter);
	}

	@Override
	public final View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(
				AppResources.LayoutRes.velvilia_custom_list_layout, container, false);

		// The layout must give the progress bar a LinearLayout parent and the list a FrameLayout
		// parent, or these casts throw ClassCastException.
		ProgressBar pb = (ProgressBar) root.findViewById(android.R.id.progress);
		// Progress
		((LinearLayout) pb.getParent()).setId(0xff0002);
		pb.setIndeterminateDrawable(PlatUtils.getDrawable(activity,
				AppResources.DrawableRes.velvilia_progress_medium_holo));
		ListView mList = (ListView) root.findViewById(android.R.id.list);
		mList.setItemsCanFocus(false);
		((FrameLayout) mList.getParent()).setId(0xff0003);
		// empty
		TextView tv = ((TextView) root.findViewById(AppResources.IdRes.internalEmpty));
		tv.setId(0xff0001);
		mList.setCacheColorHint(0);

		LogUtil.LOGI(TAG, "onCreateView");
		return root;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = getActivity();

		LogUtil.LOGI(TAG, "onAttach");

	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Three routes: CPL entries open the CPL screen with an Ads carrying the ad id, cpl=1 and
		// this entry's id. Entries with dtype 2 and pdeep 0 open the install screen with from=2.
		// All others open the deep screen with the Dps itself.
		final Dps dps = (Dps) l.getItemAtPosition(position);
		if (dps.isCpl()) {
			final Ads ads = new Ads();
			ads.setId(dps.getAid());
			ads.setCpl(1);
			ads.setDid(dps.getId());

			Intent intent = new Intent(this.activity,
					VelviliaFmtActivityCPL.class);
			intent.putExtra("ads", ads);
			startActivity(intent);
		} else {
			if (dps.getDtype() == 2 && dps.getPdeep() == 0) {
				final Ads ads = new Ads();
				ads.setId(dps.getAid());
				ads.setFrom(2);
				ads.setDid(dps.getId());

				Intent intent = new Intent(this.activity,
						VelviliaFmtActivityInstall.class);
				intent.putExtra("ads", ads);
				startActivity(intent);
			} else {
				Intent intent = new Intent(this.activity,
						VelviliaFmtActivityDeep.class);
				intent.putExtra("dps", dps);
				startActivity(intent);
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		LogUtil.LOGI(TAG, "onActivityCreated");
		setHasOptionsMenu(false);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		LogUtil.LOGI(TAG, "setUserVisibleHint " + isVisibleToUser
				+ " isResumed " + isResumed());
		// Becoming visible loads only if already resumed; otherwise onResume does it, so each
		// order of these two calls ends in one onPageSelected.
		if (this.getUserVisibleHint()) {
			if (isResumed()) {
				onPageSelected();
			}
		} else {
			if (loadTask != null) {
				if (loadTask.getStatus() != AsyncTask.Status.FINISHED) {
					// isLoader is cleared so the next onPageSelected may start a fresh task
					// instead of waiting on the cancelled one.
					isLoader = false;
					LogUtil.LOGI(TAG,
							"mAsyncTask cancel:" + loadTask.cancel(true));
				} else {
					LogUtil.LOGI(TAG, "AsyncTask.Status.FINISHED");
				}
				loadTask = null;
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		LogUtil.LOGI(TAG, "onResume");
		LocalService.publicCannelCounttimer();
		if (this.getUserVisibleHint()) {
			onPageSelected();
		}
	}

	public void onPageSelected() {
		LogUtil.LOGI(TAG, "onPageSelected");
		boolean isDone = false;
		// A reload is due when the data is from an earlier day or the server's next_refresh says
		// so, when nothing has been loaded, or when the list is empty, and only while no task
		// runs. Example: first display has a null adapter and isLoader false, so a task starts. A
		// second call during that load sees isLoader true and only notifies, or does nothing if
		// the adapter is still null. The !isLoader test runs before adapter.getCount(), so a null
		// adapter is never dereferenced there.
		if (!PlatUtils.areSameDay(activity, DpsListFragment.class)
				|| PlatUtils.nextRefresh(nextRefresh)) {
			LogUtil.LOGI(TAG, "onPageSelected clear 1");
			// reload stale data
			if (adapter != null && adapter.getCount() != 0) {
				if (!isLoader) {
					LogUtil.LOGI(TAG, "onPageSelected clear 2");
					isDone = true;
				}
			}
		}
		if (adapter == null && !isLoader) {
			isDone = true;
		} else if (!isLoader && adapter.getCount() == 0) {
			isDone = true;
		}
		if (isDone) {
			// The flag is set before execute so that a call arriving before the task finishes
			// cannot start a second one.
			isLoader = true;
			loadTask = new LoadTask();
			loadTask.execute();
		} else {
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		LogUtil.LOGI(TAG, "onPause");
	}

	@Override
	public void onDestroyView() {
		LogUtil.LOGI(TAG, "onDestroyView");
		if (loadTask != null) {
			if (loadTask.getStatus() != AsyncTask.Status.FINISHED) {
				isLoader = false;
				LogUtil.LOGI(TAG, "mAsyncTask cancel:" + loadTask.cancel(true));
			} else {
				LogUtil.LOGI(TAG, "AsyncTask.Status.FINISHED");
			}
			loadTask = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		LogUtil.LOGI(TAG, "onDestroy");
		// The field is nulled after unregistering so a repeated onDestroy does not unregister
		// twice.
		if (receiver != null) {
			LogUtil.LOGI(TAG, "unregisterReceiver");
			activity.unregisterReceiver(receiver);
			receiver = null;
		}
		super.onDestroy();
		PlatUtils.watch(activity, this);
	}

	private final class LoadTask extends AsyncTask {

		/**
		 * isOk mirrors the reply's isok flag and stays false on early exit. success starts true
		 * and turns false only when parsing throws.
		 */
		boolean success, isOk;
		ArrayList<Dps> items;

		private LoadTask() {
			this.items = new ArrayList<Dps>();
			this.isOk = false;
			this.success = true;
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			return loadDps();
		}

		@Override
		protected final void onPostExecute(Object result) {
			ArrayList<Dps> items = (ArrayList<Dps>) result;
			// A null result comes only from a task cancelled after the network call, so nothing is
			// shown.
			if (items == null) {
				LogUtil.LOGI(TAG, "response is null");
				return;
			} else {
				final View root = getView();
				// A null root means the view was destroyed while loading. isLoader is reset so a
				// later onPageSelected can retry.
				if (root == null) {
					LogUtil.LOGI(TAG, "root = null onDestroyView");
					isLoader = false;
					return;
				}

				// Outcome table: isOk with items fills the adapter, reusing any existing one, and
				// saves the update time, which areSameDay later reads. isOk with no items shows
				// the no-data text. A parse failure shows no-results. When not isOk, the HTML
				// check message is shown if init succeeded with check 0; otherwise no-results is
				// shown.
				if (isOk) {
					if (success) {
						if (this.items.size() > 0) {
							adapter = (DpsListAdapter) getListAdapter();
							if (adapter == null) {
								adapter = new DpsListAdapter(activity);
							}
							setListAdapter(adapter);
							adapter.setList(this.items);
							PlatUtils.saveLastUpdateTime(activity,
									DpsListFragment.class);
						} else {
							setEmptyText(getString(AppResources.StringRes.velvilia_no_data));
						}
					} else {
						setEmptyText(getString(AppResources.StringRes.velvilia_no_search_results));
					}
				} else {
					if (PlatUtils.isInit()) {
						if (PlatUtils.getCheck() == 0) {
							setEmptyText(Html.fromHtml(PlatUtils.getCheckMsg()));
						} else {
							setEmptyText(getString(AppResources.StringRes.velvilia_no_search_results));
						}
					} else {
						setEmptyText(getString(AppResources.StringRes.velvilia_no_search_results));
					}
				}

				if (isResumed()) {
					setListShown(true);
				} else {
					setListShownNoAnimation(true);
				}
				isLoader = false;
			}
		}

		private ArrayList<Dps> loadDps() {
			// When init fails or check is 0, the task returns the empty list without a request, so
			// onPostExecute takes the not-isOk branch.
			PlatUtils.check(activity);
			if (!PlatUtils.isInit() || (PlatUtils.getCheck() == 0)) {
				return items;
			}
			String msg = PlatUtils.getVelviliaConnect(activity).ymHot(0, -1L);
			if (isCancelled()) {
				LogUtil.LOGI(TAG, "isCancelled");
				return null;
			}
			try {
				int i = 0;
				// A null reply, a non-object value or a missing ptdps makes a line here throw, and
				// the catch sets success false. isOk keeps whatever was already read, so a failure
				// after isok was true shows the no-results text.
				msg = msg.trim();
				JSONObject jsonObject = (JSONObject) new JSONTokener(msg)
						.nextValue();
				isOk = jsonObject.optBoolean("isok", false);
				if (isOk) {
					// The data field holds JSON encoded as a string, so it is parsed a second
					// time. Each ptdps entry's inner deep object becomes one Dps.
					JSONObject dataObject = (JSONObject) new JSONTokener(
							jsonObject.optString("data", "")).nextValue();

					JSONArray jsonArray = dataObject.optJSONArray("ptdps");
					for (i = 0; i < jsonArray.length(); i++) {
						JSONObject object = jsonArray.getJSONObject(i);
						object = object.getJSONObject("deep");
						Dps dps = new Dps(object);
						items.add(dps);
					}

					Collections.sort(items, new DpsComparator());

					if (dataObject.has("next_refresh")) {
						// This runs on the background thread and writes a fragment field that
						// onPageSelected later reads.
						nextRefresh = dataObject.optLong("next_refresh");
					}
				}
			} catch (Exception e) {
				success = false;
				LogUtil.LOGE(TAG, e.getMessage(), e);
			}

			return items;
		}

		@Override
		protected final void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before the background work, swapping the list for the progress
			// indicator until onPostExecute shows it again.
			setListShown(false);
		}
	}
}
