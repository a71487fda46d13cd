/*
 * Shows one page of messages fetched for the "type" integer stored in its arguments. Loading
 * starts only in onPageSelected, which onResume and setUserVisibleHint call when both this
 * fragment and its parent fragment report being visible to the user. onPageSelected starts a
 * LoadMessagesTask, which calls Client.getMsg and parses the "msgs" array off the UI thread. The
 * task then installs a MessageAdapter on the UI thread or sets an empty text. The isLoader flag
 * stops a second load while one is running, and hiding the page or destroying its view cancels the
 * running task.
 */
package me.ixroza;

import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import me.ixroza.util.ApiResult;
import me.ixroza.util.Ads;
import me.ixroza.util.AppUtils;
import me.ixroza.util.Client;
import velvilia.plat.lib.LogUtil;
import me.ixroza.util.Message;
import me.ixroza.util.Task;

import velvilia.plat.util.PlatUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class MessageListFragment extends ListFragment {

	private static final String TAG = LogUtil.makeLogTag(MessageListFragment.class);
	private MessageAdapter adapter;
	private LoadMessagesTask loadTask;
	/**
	 * Set just before a task starts, and cleared when onPostExecute ends or when the task is
	 * cancelled.
	 */
	public boolean isLoader;
	private Activity activity;
	/**
	 * Stays -1 until a response carries next_refresh, and is passed to PlatUtils.nextRefresh on
	 * each page selection.
	 */
	private long nextRefresh = -1;

	public static MessageListFragment newInstance(final int type) {
		MessageListFragment f = new MessageListFragment();
		Bundle args = new Bundle();
		args.putInt("type", type);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LogUtil.LOGI(TAG, "onCreate");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.custom_list_layout, container, false);
		TextView tv = (TextView) v.findViewById(R.id.internalEmpty);
		ProgressBar pb = (ProgressBar) v.findViewById(android.R.id.progress);
		LinearLayout la = (LinearLayout) pb.getParent();
		la.setId(16711682);
		ListView vListView = (ListView) v.findViewById(android.R.id.list);
		vListView.setItemsCanFocus(false);
		FrameLayout fr = (FrameLayout) vListView.getParent();
		fr.setId(16711683);
		tv.setId(16711681);
		vListView.setCacheColorHint(Color.TRANSPARENT);

		LogUtil.LOGI(TAG, "onCreateView");
		return v;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Reads the host through getActivity(), which after super.onAttach is the same activity as
		// the parameter.
		this.activity = getActivity();

		LogUtil.LOGI(TAG, "onAttach");
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		LogUtil.LOGI(TAG, "onListItemClick");
		// A Task takes priority over ads; a message with neither only writes a log line.
		Message message = (Message) l.getItemAtPosition(position);
		Ads ads = message.getAds();
		Task task = message.getTask();
		if (task != null) {
			AppUtils.startFragment(activity, task);
		} else if (ads != null) {
			BannerPagerAdapter.itemClicked(activity, ads, "message");
		} else {
			LogUtil.LOGI(TAG, "ads is null");
		}

	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		LogUtil.LOGI(TAG, "onActivityCreated");
		this.setHasOptionsMenu(false);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		// The parent's hint defaults to false, so a fragment with no parent never starts a load
		// from here or from onResume.
		boolean parentUserVisibleHint = false;
		Fragment parentFragment = getParentFragment();
		if (parentFragment != null) {
			parentUserVisibleHint = parentFragment.getUserVisibleHint();
			LogUtil.LOGI(TAG, "parentUserVisibleHint:" + parentUserVisibleHint);
		}

		LogUtil.LOGI(TAG, "setUserVisibleHint " + isVisibleToUser + " isResumed " + isResumed());
		// Make sure load is only called when view is ready and
		// isVisibleToUser is true
		if (getUserVisibleHint() && parentUserVisibleHint) {
			if (isResumed()) {
				onPageSelected();
			}
		} else {
			// On hiding, a running task is cancelled and isLoader is cleared so the next selection
			// can load again; a finished task is simply dropped.
			if (null != loadTask) {
				if (loadTask.getStatus() != AsyncTask.Status.FINISHED) {
					isLoader = false;
					LogUtil.LOGI(TAG, "mAsyncTask cancel:" + loadTask.cancel(true));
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

		boolean parentUserVisibleHint = false;
		Fragment parentFragment = this.getParentFragment();
		if (parentFragment != null) {
			parentUserVisibleHint = parentFragment.getUserVisibleHint();
			LogUtil.LOGI(TAG, "onResume parentUserVisibleHint:" + parentUserVisibleHint);
		}

		// Make sure load is only called when view is ready and useVisibleHint
		// is true
		if (getUserVisibleHint() && parentUserVisibleHint) {
			onPageSelected();
		}
	}

	public void onPageSelected() {
		LogUtil.LOGI(TAG, "onPageSelected");
		boolean isLoad = false;

		// For example, if the adapter holds 5 messages and nothing is loading, a failed day check
		// or a due refresh reloads. A null or empty adapter reloads whenever nothing is loading,
		// whatever the checks say.
		if (!PlatUtils.areSameDay(activity, MessageListFragment.class) || PlatUtils.nextRefresh(nextRefresh)) {
			LogUtil.LOGI(TAG, "onPageSelected clear 1");
			if (this.adapter != null && this.adapter.getCount() != 0 && this.isLoader == false) {
				isLoad = true;
				LogUtil.LOGI(TAG, "onPageSelected clear 2");
			}
		}
		if (this.adapter == null && this.isLoader == false) {
			isLoad = true;
		} else if (this.isLoader == false && this.adapter.getCount() == 0) {
			isLoad = true;
		}

		if (isLoad) {
			// The flag is set before execute, so a visibility change and a resume arriving close
			// together start only one task.
			this.isLoader = true;
			this.loadTask = new LoadMessagesTask();
			this.loadTask.execute();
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
		// Cancelled before super.onDestroyView; a cancelled AsyncTask does not run onPostExecute,
		// so the task makes no list updates once the view is gone.
		if (null != loadTask) {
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

		super.onDestroy();
		AppUtils.watch(this.activity, this);
	}

	private final class LoadMessagesTask extends AsyncTask<Object, Object, Object> {

		/**
		 * Filled on the background thread and handed to the adapter as its list; each new task
		 * starts with an empty list.
		 */
		ArrayList<Message> messages = new ArrayList<Message>();

		@Override
		protected Object doInBackground(Object... params) {

			return fetchMessages();
		}

		@Override
		protected void onPostExecute(Object obj) {
			ApiResult br = (ApiResult) obj;
			if (br == null) {
				LogUtil.LOGI(TAG, "br is null");
				return;
			}
			// A successful call with zero messages shows the no-data text, and any failure shows
			// the no-results text.
			if (br.handleResult(activity, "msg", false)) {
				if (br.isSuccess()) {
					if (this.messages.size() > 0) {
						// Reuses the adapter already on the list when there is one, so a reload
						// replaces only its contents.
						adapter = (MessageAdapter) getListAdapter();
						if (null == adapter) {
							adapter = new MessageAdapter(activity);
						}
						setListAdapter(adapter);
						adapter.setList(this.messages);
						// The update time is saved only when messages actually arrived.
						PlatUtils.saveLastUpdateTime(activity, MessageListFragment.class);
					} else {
						setEmptyText(getString(R.string.velvilia_no_data));
					}
				} else {
					setEmptyText(getString(R.string.velvilia_no_search_results));
				}
			} else {
				setEmptyText(getString(R.string.velvilia_no_search_results));
			}

			// The list appears with an animation only while the fragment is resumed.
			if (isResumed()) {
				setListShown(true);
			} else {
				setListShownNoAnimation(true);
			}
			isLoader = false;
		}

		private ApiResult fetchMessages() {
			int type = getArguments().getInt("type");
			ApiResult br = Client.getMsg(activity, type);
			ApiResult rtn = br;
			// Cancellation is checked after the network call returns; a cancelled fetch skips
			// parsing and returns null.
			if (isCancelled()) {
				LogUtil.LOGI(TAG, "isCancelled");
				rtn = null;
			} else {
				try {
					if (br.isIsok()) {
						// The data must be a JSON object whose "msgs" array holds items that each
						// wrap a "message" object. A parse error marks the result unsuccessful,
						// but messages parsed before it stay in the list.
						JSONObject jsonObject = (JSONObject) new JSONTokener(br.getData()).nextValue();
						JSONArray jsonArray = jsonObject.optJSONArray("msgs");
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jso = jsonArray.getJSONObject(i).getJSONObject("message");
							Message message = new Message(jso);
							messages.add(message);
						}

						if (jsonObject.has("next_refresh")) {
							nextRefresh = jsonObject.optLong("next_refresh");
						}

					}
				} catch (Exception e) {
					br.setSuccess(false);
					LogUtil.LOGE(TAG, e.getMessage(), e);
				}
			}

			return rtn;
		}

		protected void onPreExecute() {
			super.onPreExecute();
			// Hides the list before the background work starts; onPostExecute shows it again.
			setListShown(false);
		}

	}

}
