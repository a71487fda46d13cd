/*
 * Shows a pull-to-refresh list of Dps items fetched from the server and keeps it in step with app
 * broadcasts. Loading starts in onPageSelected, which setUserVisibleHint or onResume calls only
 * when this page and its parent fragment are both visible. onPageSelected runs a LoadTask: its
 * loadData fetches and parses JSON off the main thread, and its onPostExecute installs the adapter
 * or tears it down. The loading flag, pullRefreshing, loadTask and adapter are shared state, and a
 * null adapter means the next visible selection loads again. ChangeReceiver edits the adapter's
 * list in place.
 */
package me.ixroza;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.ixroza.util.ApiResult;
import me.ixroza.util.AppUtils;
import velvilia.plat.lib.LogUtil;

import velvilia.plat.Ads;
import velvilia.plat.Dps;
import velvilia.plat.DpsComparator2;
import velvilia.plat.lib.RefreshHeaderView;
import velvilia.plat.util.PlatUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import static velvilia.plat.lib.LogUtil.LOGE;
import static velvilia.plat.lib.LogUtil.LOGI;

public class YmNewFragment extends ListFragment {

    private static final String logTag = LogUtil.makeLogTag(YmNewFragment.class);

    private Activity activity;

    /**
     * Set by LoadTask after a non-empty success and reset to null whenever the list is torn down.
     * onPageSelected treats null or empty as needing a load.
     */
    private HotTaskAdapter adapter;  

    private LoadTask loadTask;

    /**
     * Set whenever a task is started and cleared when it finishes, is cancelled or its view is
     * destroyed. Both start paths refuse to start while it is true.
     */
    private volatile boolean loading;

    private ChangeReceiver changeReceiver;
	
	/**
	 * Set by the pull gesture. It makes loadData send the request with the saved update time, and
	 * makes the task finish the refresh header rather than hide the list.
	 */
	private boolean pullRefreshing;

    private PtrFrameLayout ptrLayout;

    private RefreshHeaderView ptrHeaderView;
	
	/**
	 * Stays -1 until a response carries next_refresh. onPageSelected passes it to
	 * PlatUtils.nextRefresh to decide whether a filled list is reloaded.
	 */
	private long nextRefreshTime = -1;

    public static YmNewFragment newInstance() {
        YmNewFragment fragment = new YmNewFragment();
        return fragment;
    }

    public YmNewFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        this.activity = activity;
        super.onAttach(activity);
        LOGI(logTag, "onAttach");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOGI(logTag, "onCreate");

        changeReceiver = new ChangeReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("velvilia.plat.intent.action.DPS.LOAD.DONE");
        intentFilter.addAction("velvilia.plat.intent.action.DPS.UPLOAD.DONE");
        intentFilter.addAction("velvilia.plat.intent.action.ADS.UPLOAD.DONE");
        PlatUtils.registerAppReceiver(activity, changeReceiver, intentFilter);
        
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        // The list position counts the padding header, whose item is null, so a tap on the header
        // does nothing. The logged listindex is this raw position.
        Dps item = (Dps) l.getItemAtPosition(position);
        if (item != null) {
            AppUtils.startFragment(getActivity(), item);

            // The event name depends on HotListFragment.isnew: 1 gives "YmNew_new", anything else
            // "YmNew". An item with id 42 is logged as keyid "deep_id#42".
            String event = HotListFragment.isnew == 1 ? "YmNew_new" : "YmNew";
            Map<String, String> kv = new HashMap<String, String>();
            kv.put("keyid", String.format("deep_id#%s", item.getId()));
            kv.put("listindex", String.valueOf(position));
            com.umeng.analytics.MobclickAgent.onEvent(activity, event, kv);
        }

    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        final View root = inflater.inflate(
                R.layout.ym_list, container, false);

        // ListFragment looks up its progress, list and empty views by these ids
        LinearLayout pframe = (LinearLayout) root.findViewById(R.id.ym_progress_container);
        pframe.setId(16711682);

        FrameLayout lframe = (FrameLayout) root.findViewById(R.id.ym_list_container);
        lframe.setId(16711683);

        TextView empty = (TextView) root.findViewById(R.id.empty);
        empty.setId(16711681);

        ListView lv = (ListView) root.findViewById(android.R.id.list);
        lv.setCacheColorHint(0);
        lv.setDividerHeight(0);
		
		
        ptrLayout = (PtrFrameLayout) root.findViewById(R.id.ym_refresh_frame);
        // The header view is both drawn by the frame and registered as a UI handler, so it follows
        // the pull and refresh states.
        ptrHeaderView = new RefreshHeaderView(activity);
        ptrLayout.setHeaderView(ptrHeaderView);
        ptrLayout.addPtrUIHandler(ptrHeaderView);
        ptrLayout.setPtrHandler(new PullRefreshHandler());

        return root;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        setHasOptionsMenu(false);

        LOGI(logTag, "onViewCreated");
        // When the view is rebuilt but a filled adapter survives, it is reattached at once.
        // Otherwise the list waits for onPageSelected to load.
        if (adapter == null || adapter.getCount() <= 0) {
            LOGI(logTag, "onViewCreate null");
        } else {
            setupListAdapter(adapter);
            LOGI(logTag, "onViewCreate not null");
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LOGI(logTag, "onActivityCreated");
        setHasOptionsMenu(false);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        boolean parentUserVisibleHint = false;
        Fragment parentFragment = getParentFragment();
        if (parentFragment != null) {
            parentUserVisibleHint = parentFragment.getUserVisibleHint();
            LOGI(logTag, "parentUserVisibleHint:"+parentUserVisibleHint);
        }
        LOGI(logTag, "setUserVisibleHint " + isVisibleToUser + " isResumed " + isResumed());
        // Both this page and the parent tab must be visible. A hint from a page that is only kept
        // offscreen, or from a hidden parent, leads to the cancel branch instead.
        if (getUserVisibleHint() && parentUserVisibleHint) {
            if (isResumed())
                onPageSelected();
        } else if (loadTask != null) {
            // page is hidden, stop any running load
            if (loadTask.getStatus() != AsyncTask.Status.FINISHED) {
                // loading is cleared before cancelling so the page can start a fresh task when
                // shown again. loadTask is nulled, so the old task's onCancelled finds no newer
                // task and still resets the pull flags.
                loading = false;
                LOGI(logTag, "mAsyncTask cancel:" + loadTask.cancel(true));
            } else {
                LOGI(logTag, "AsyncTask.Status.FINISHED");
            }
            loadTask = null;
        }
    }
	
    public void onPageSelected() {
        LOGI(logTag, "onPageSelected");
		boolean load = false;
		// A new day since the last saved update, or a reached next_refresh time, reloads a list
		// that already has rows. The update time is keyed by this class, the same key LoadTask
		// saves under.
		if(!PlatUtils.areSameDay(activity, YmNewFragment.class) 
				|| PlatUtils.nextRefresh(nextRefreshTime)) {
			LOGI(logTag, "onPageSelected clear 1");
			if(adapter != null
					&& adapter.getCount() != 0
					&& !loading) {
				load = true;
				LOGI(logTag, "onPageSelected clear 2");
			}
		}
        // With no adapter or an empty one, a load starts whenever none is running. On the first
        // visible selection adapter is null, so this always loads.
        if (!loading && adapter == null) {
			load = true;
        } else if(!loading && adapter.getCount() == 0){
			load = true;
		}
		
		if(load){
			// The flag is set before execute so a second selection or pull arriving meanwhile sees
			// a load in progress.
			loading = true;
			loadTask = new LoadTask();
			loadTask.execute();
		}
	}
	
    @Override
    public void onResume() {
        super.onResume();
        LOGI(logTag, "onResume");
		boolean parentUserVisibleHint = false;
        Fragment parentFragment = getParentFragment();
        if (parentFragment != null) {
            parentUserVisibleHint = parentFragment.getUserVisibleHint();
            LOGI(logTag, "onResume parentUserVisibleHint:"+parentUserVisibleHint);
        }
        // Covers a hint that was set while the fragment was not yet resumed, when
        // setUserVisibleHint skipped onPageSelected.
        if (getUserVisibleHint() && parentUserVisibleHint) {
            onPageSelected();
		}
    }

    @Override
    public void onPause() {
        super.onPause();
        LOGI(logTag, "onPause");
    }
    
    private class LoadTask extends AsyncTask<Object, Object, ApiResult>{
        /**
         * Copied from the response's "busy" field in the background and read in onPostExecute. 1
         * means the server is busy.
         */
        private int busy;
		private ArrayList<Dps> dpsList = new ArrayList<Dps>();
        @Override
        protected void onPreExecute() {
			// A pull shows its own progress header, so only a normal load swaps the list for the
			// progress view.
			if(!pullRefreshing)
				setListShown(false);
            super.onPreExecute();
        }

        @Override
        protected ApiResult doInBackground(Object... params) {
            return loadData();
        }

        @Override
        protected void onPostExecute(ApiResult br) {
			// A busy reply to a pull only ends the refresh and keeps the current rows.
			if(pullRefreshing && busy == 1){
				loading = false;
				ptrLayout.refreshComplete();
				LOGI(logTag, "complete refresh2");
				pullRefreshing = false;
			} else if (br == null) {
				LOGI(logTag, "br is null");
				if (getView() != null)
					setListShown(true);
                loading = false;
				if(pullRefreshing){
					ptrLayout.refreshComplete();
					LOGI(logTag, "complete refresh2");
					pullRefreshing = false;
				}
            } else if (getView() == null) {
                LOGI(logTag, "root = null onDestroyView");
                loading = false;
				if(pullRefreshing){
					ptrLayout.refreshComplete();
					LOGI(logTag, "complete refresh2");
					pullRefreshing = false;
				}
            } else {
                // handleResult decides whether the result is shown. False leads to the
                // check-message branch further down.
                if (br.handleResult(activity, "ym", false)) {
                    if (br.isSuccess()) {
                        if (dpsList.size() > 0) {
                            // After setupListAdapter adds a header, the ListView wraps the adapter
                            // in a HeaderViewListAdapter, so the HotTaskAdapter is unwrapped to
                            // reuse it.
                            ListAdapter adapter = getListView().getAdapter();
							if (adapter == null) {
								YmNewFragment.this.adapter = new HotTaskAdapter(activity);
								setupListAdapter(YmNewFragment.this.adapter);
							} else {
								if (adapter instanceof HeaderViewListAdapter) {
									YmNewFragment.this.adapter = (HotTaskAdapter) ((HeaderViewListAdapter) adapter).getWrappedAdapter();
								} else {
									YmNewFragment.this.adapter = (HotTaskAdapter) adapter;
								}
							}							
							// The fetched rows replace the adapter's list. Saving the update time
							// resets the same-day check in onPageSelected.
							YmNewFragment.this.adapter.setList(dpsList);
							PlatUtils.saveLastUpdateTime(activity,YmNewFragment.class);
                            ptrLayout.setEnabled(true);
                        } else {
							// With no rows, pull is disabled and the adapter is detached and
							// nulled. The next visible selection then loads again through the
							// null-adapter rule.
							if (YmNewFragment.this.adapter != null){
								YmNewFragment.this.adapter.getList().clear();
								YmNewFragment.this.adapter.notifyDataSetChanged();
							}
                            ptrLayout.setEnabled(false);
							getListView().removeHeaderView(paddingHeaderView);
                            getListView().setAdapter(null);
                            YmNewFragment.this.adapter = null;
                            setEmptyText(getString(R.string.no_data));
                        }
                    } else {
						if (YmNewFragment.this.adapter != null){
							YmNewFragment.this.adapter.getList().clear();
							YmNewFragment.this.adapter.notifyDataSetChanged();
						}
                        ptrLayout.setEnabled(false);
						getListView().removeHeaderView(paddingHeaderView);
                        getListView().setAdapter(null);
                        YmNewFragment.this.adapter = null;
                        setEmptyText(getString(R.string.no_search_results));
                    }
                } else {
					if (YmNewFragment.this.adapter != null){
						YmNewFragment.this.adapter.getList().clear();
						YmNewFragment.this.adapter.notifyDataSetChanged();
					}
                    ptrLayout.setEnabled(false);
					getListView().removeHeaderView(paddingHeaderView);
                    getListView().setAdapter(null);
                    YmNewFragment.this.adapter = null;

					// When PlatUtils is initialised and its check value is 0, the empty view shows
					// its check message rendered as HTML.
					if (PlatUtils.isInit() && PlatUtils.getCheck() == 0) {
						setEmptyText(Html.fromHtml(PlatUtils.getCheckMsg()));
					} else {
						setEmptyText(getString(R.string.no_search_results));
					}
					
                }

                // Every branch that reaches here shows the list, frees the loading flag and closes
                // any refresh header.
                setListShown(true);
                loading = false;
				ptrLayout.refreshComplete();
				LOGI(logTag, "complete refresh3");
				pullRefreshing = false;
            }
        }

        @Override
        protected final void onCancelled(ApiResult o) {
            // A task that has been replaced by a newer one leaves the shared flags alone, so it
            // cannot end the newer task's refresh.
            if (loadTask != null && loadTask != this) {
                return;
            }
            loading = false;
			if(pullRefreshing){
				ptrLayout.refreshComplete();
				LOGI(logTag, "complete refresh1");
				pullRefreshing = false;
			}
        }

        private ApiResult loadData() {
            // A non-null result from AppUtils.check is returned as is and no request is made.
            ApiResult br = AppUtils.check(activity);
			if (br != null)
				return br;
			String content = null;
			// A pull asks ymNew with mode 1 and the last saved update time. A normal load uses
			// mode 0 and -1.
			if(pullRefreshing){
				long updateTime = PlatUtils.getLastUpdateTime(activity,YmNewFragment.class);
				content = PlatUtils.getVelviliaConnect(activity).ymNew(1, updateTime);
			} else {
				content = PlatUtils.getVelviliaConnect(activity).ymNew(0, -1L);
			}
            br = new ApiResult(content);
            // Checked after the network call, so a page hidden meanwhile drops its result.
            // AsyncTask then calls onCancelled.
            if (isCancelled()) {
                LOGI(logTag, "isCancelled");
                return null;
            }
            if (br.isIsok()) {
				try {
					// Expects a JSON object whose "ptdps" array holds elements with a "deep"
					// object each. Every such object becomes one Dps.
					JSONObject json = (JSONObject) new JSONTokener(br.getData()).nextValue();
					busy = json.optInt("busy");
					if (busy == 1) {
						// server is busy, nothing to show
						return null;
					}
					JSONArray array = json.optJSONArray("ptdps");
					// A missing "ptdps" array leaves dpsList empty, which onPostExecute shows as
					// "no data".
					for (int i = 0; array != null && i < array.length(); i++) {
						JSONObject deep = array.getJSONObject(i).getJSONObject("deep");
						Dps dps = new Dps(deep);
						dpsList.add(dps);
					}
					Collections.sort(dpsList, new DpsComparator2());
					if (json.has("next_refresh")) {
						nextRefreshTime = json.optLong("next_refresh");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
            }
            return br;
        }
    }
	
	private final class PullRefreshHandler implements PtrHandler {
        @Override
        public boolean checkCanDoRefresh(final PtrFrameLayout frame, final View content, final View header) {
            // Pull starts only when the list is scrolled to its top.
            return !canChildScrollUp(content);
        }

        @Override
        public void onRefreshBegin(PtrFrameLayout frame) {
			// A pull while a load is running starts no second task.
			if (!loading) {
				pullRefreshing = true;
				loading = true;
				loadTask = new LoadTask();
				loadTask.execute();
			}
        }
		
		public boolean canChildScrollUp(View view) {
			// Before API 14, the list counts as scrolled when its first visible row is past 0 or
			// the first child sits above the top padding. For other views, any positive scrollY
			// counts.
			if (Build.VERSION.SDK_INT < 14) {
				if (view instanceof AbsListView) {
					final AbsListView absListView = (AbsListView) view;
					return absListView.getChildCount() > 0
						&& (absListView.getFirstVisiblePosition() > 0 || absListView.getChildAt(0)
						.getTop() < absListView.getPaddingTop());
				} else {
					return view.getScrollY() > 0;
				}
			} else {
				// A negative direction asks whether the view can still scroll upward.
				return view.canScrollVertically(-1);
			}
		}
    }

    @Override
    public void onDestroyView() {
        LOGI(logTag, "onDestroyView");

        // The running task is cancelled so it does not touch views that are being destroyed.
        // loading is cleared so the page can reload when its view returns.
        if (loadTask != null) {
            AsyncTask.Status state = loadTask.getStatus();
            if (!state.equals(AsyncTask.Status.FINISHED)) {
                loading = false;
                LOGI(logTag, "mAsyncTask cancel:" + loadTask.cancel(true));
            } else {
                LOGI(logTag, "AsyncTask.Status.FINISHED");
            }
            loading = false;
            loadTask = null;
        }

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        LOGI(logTag, "onDestroy");

        // Pairs with the registration in onCreate. The reset stops a repeated onDestroy from
        // unregistering twice.
        if (changeReceiver != null) {
            activity.unregisterReceiver(changeReceiver);
            changeReceiver = null;
        }

        super.onDestroy();
    }
	
	/**
	 * At most one padding header is attached; setupListAdapter removes the old one before adding
	 * the new.
	 */
	private View paddingHeaderView;

	private void setupListAdapter(BaseAdapter adapter){
		// The header is added before setAdapter, the order older ListView versions require for
		// headers.
		getListView().removeHeaderView(paddingHeaderView);
		paddingHeaderView = LayoutInflater.from(activity).inflate(R.layout.padding_head, getListView(), false);
		getListView().addHeaderView(paddingHeaderView);
		getListView().setAdapter(adapter);
		setListShown(true);
	}
    /**
     * Keeps the shown list in step with broadcasts from elsewhere in the app. It does nothing
     * while no adapter exists.
     */
    private final class ChangeReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {

            LOGI(logTag, "action:" + intent.getAction() + " package:" + intent.getPackage());
            if (context.getPackageName().equals(intent.getPackage())) {
                if (adapter != null) {
                    List<Dps> list = adapter.getList();
                    // A reloaded Dps replaces the entry with the same id at its index, then the
                    // list is re-sorted.
                    if ("velvilia.plat.intent.action.DPS.LOAD.DONE".equals(intent.getAction())) {
                        Dps dps = intent.getParcelableExtra("dps");
                        for (int i = 0; i < list.size(); i++) {
                            Dps model = list.get(i);
                            if (model.getId() == dps.getId()) {
								list.remove(model);
								list.add(i, dps);
								Collections.sort(adapter.getList(), new DpsComparator2());
								adapter.notifyDataSetChanged();
                                LOGI(logTag, "onReceive mNotifyOnChange");
                                return;
                            }
                        }
                        // This action returns before the pull-enable update below, since replacing
                        // a row never changes the list size.
                        return;
                    } else if ("velvilia.plat.intent.action.DPS.UPLOAD.DONE".equals(intent.getAction())) {
                        Dps dps = intent.getParcelableExtra("dps");
                        long id = dps.getId();
                        // Removes the first entry whose id matches the uploaded Dps. For ids [3,
                        // 7, 9] and an upload of 7, the list becomes [3, 9].
                        for (int i = 0; i < list.size(); i++) {
                            Dps model = list.get(i);
                            if (model.getId() == id) {
								list.remove(model);
								Collections.sort(adapter.getList(), new DpsComparator2());
                                adapter.notifyDataSetChanged();
                                LOGI(logTag, "onReceive mNotifyOnChange");
                                break;
                            }
                        }
                    } else {
                        // For the ad upload action, the first entry whose aid equals the ad's id
                        // is removed.
                        Ads ads = intent.getParcelableExtra("ads");
                        long id = ads.getId();
                        for (int i = 0; i < list.size(); i++) {
                            Dps model = list.get(i);
                            if (model.getAid() == id) {								
								list.remove(model);
								Collections.sort(adapter.getList(), new DpsComparator2());
								adapter.notifyDataSetChanged();
                                LOGI(logTag, "onReceive mNotifyOnChange");
                                break;
                            }
                        }

                    }
                    
                    // Pull-to-refresh is allowed only while rows remain. Emptying the list through
                    // removals disables it.
                    if (list.size() == 0) {
                        ptrLayout.setEnabled(false);
                    } else {
                        ptrLayout.setEnabled(true);
                    }
                }

            } else {
                LOGE(logTag, "not equals");
            }
        }
    }

}
