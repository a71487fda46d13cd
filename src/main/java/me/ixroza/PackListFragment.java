package me.ixroza;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.ixroza.util.ApiResult;
import me.ixroza.util.AppUtils;
import me.ixroza.util.Client;
import velvilia.plat.lib.LogUtil;
import me.ixroza.util.PackInfo;

import velvilia.plat.util.PlatUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Fragment that shows a list of packs, loads it on a background task whenever the page becomes
 * visible while resumed, and opens the tapped pack in a detail page.
 */
public class PackListFragment extends ListFragment {
	private static final String logTag = LogUtil.makeLogTag(PackListFragment.class);
	
	public static Fragment newInstance()
	{
		LogUtil.LOGI(logTag, "newInstance");
		return new PackListFragment();
	}
	
	public PackListFragment()
	{
		super();
	}
	
	/**
	 * True while a PackageListTask is pending; onPageSelected checks it so a second task is not
	 * started, and it is cleared when the task finishes or is cancelled.
	 */
	private boolean loading;
	private LuckyItemAdapter adapter;
	
	/**
	 * Starts at -1 and is passed to PlatUtils.nextRefresh to decide whether already loaded data
	 * should be reloaded.
	 */
	private long lastRefresh = -1;
	private PackageListTask task;
	/**
	 * Kept from onAttach and used as the context for the task, the adapter and the PlatUtils and
	 * AppUtils calls.
	 */
	private Activity activity;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		LogUtil.LOGI(logTag, "onAttach");
		this.activity = activity;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtil.LOGI(logTag, "onCreate");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.game_lucky, container, false);
		// ListFragment's internal ids for the progress, list container and empty views
		((LinearLayout) view.findViewById(R.id.progress_container)).setId(16711682);
		((FrameLayout) view.findViewById(R.id.list_container)).setId(16711683);
		((TextView) view.findViewById(R.id.empty)).setId(16711681);
		// The list view comes from the custom layout under android.R.id.list, so ListFragment
		// methods such as getListView and setListAdapter work on it.
		ListView listView = (ListView) view.findViewById(android.R.id.list);
		listView.setCacheColorHint(0);
		listView.setDividerHeight(0);
		listView.setEnabled(true);
		((ImageButton)view.findViewById(R.id.game_lucky_back)).setOnClickListener(new View.OnClickListener() {
		    public final void onClick(View v)
		    {
		    	TabFragmentActivity.popBackStack();
		    }
		});
		return view;
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Hands the PackInfo at the tapped position to LuckyPageFragment, and TabFragmentActivity
		// swaps that page in.
		TabFragmentActivity.changeFragment(LuckyPageFragment.newInstance((PackInfo)adapter.getItem(position)));
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		LogUtil.LOGI(logTag, "onViewCreated");
		// When the view is recreated, for example after returning from the back stack, an adapter
		// that still holds items is reattached, so the old list shows without waiting for a
		// reload.
		if (adapter != null && adapter.getCount() > 0) {
			getListView().setAdapter(adapter);
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		LogUtil.LOGI(logTag, "onActivityCreated");
		setHasOptionsMenu(false);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		LogUtil.LOGI(logTag, "onResume");
		// If the page is already visible, loading starts here; otherwise setting the hint to true
		// goes through the override below, which calls onPageSelected only when isResumed() is
		// true.
		if (getUserVisibleHint()) {
			onPageSelected();
		} else {
			setUserVisibleHint(true);
		}
	}
	
	@Override
	public void onDestroyView() {
		LogUtil.LOGI(logTag, "onDestroyView");
        // A cancelled AsyncTask does not call onPostExecute, so loading must be reset here;
        // otherwise the next onPageSelected would never start a new task.
        if (task != null) {
        	if (task.getStatus() != AsyncTask.Status.FINISHED) {
        		loading = false;
        		LogUtil.LOGI(logTag, "mAsyncTask cancel:" + task.cancel(true));
        	} else {
        		LogUtil.LOGI(logTag, "AsyncTask.Status.FINISHED");
        	}
        	loading = false;
        	task = null;
        }
        super.onDestroyView();
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		LogUtil.LOGI(logTag, "onDestroy");
	}
    
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
    	super.setUserVisibleHint(isVisibleToUser);
    	LogUtil.LOGI(logTag, "setUserVisibleHint " + isVisibleToUser + " isResumed " + isResumed());
    	// Becoming visible while resumed triggers a load; becoming hidden cancels any unfinished
    	// task, so a result never arrives for a page that is not shown.
    	if (getUserVisibleHint()) {
    		if (isResumed()) {
    			onPageSelected();
    		}
    	} else {
    		if (task != null) {
        		if (task.getStatus() != AsyncTask.Status.FINISHED) {
        			loading = false;
        			LogUtil.LOGI(logTag, "mAsyncTask cancel:" + task.cancel(true));
        		} else {
        			LogUtil.LOGI(logTag, "AsyncTask.Status.FINISHED");
        		}
        		task = null;
        	}
    	}
    }

    @Override
	public void onStop() {
		super.onStop();
		LogUtil.LOGI(logTag, "onStop");
		// Marking the page hidden on stop cancels any pending load through setUserVisibleHint.
		setUserVisibleHint(false);
	}
    
    public void onPageSelected() {
    	LogUtil.LOGI(logTag, "onPageSelected");
		boolean refresh = false;
        // Data is stale if the saved update time is not on the same day or nextRefresh reports
        // true; a non-empty list is then reloaded, but only while no task is running.
        if (!PlatUtils.areSameDay(activity, PackListFragment.class) || PlatUtils.nextRefresh(lastRefresh)) {
        	LogUtil.LOGI(logTag, "onPageSelected clear 1");
        	if (adapter != null && adapter.getCount() != 0 && !loading) {
        		refresh = true;
        		LogUtil.LOGI(logTag, "onPageSelected clear 2");
        	}
        }
        // With nothing cached a load is always started when idle; for example, on the first visit
        // the adapter is null and loading is false, so refresh becomes true.
        if (!loading && adapter == null) {
        	refresh = true;
        } else if (!loading && adapter.getCount() == 0) {
        	refresh = true;
        }
        if (refresh) {
        	// The flag is set before execute so that a repeated visibility callback does not start
        	// a second task.
        	loading = true;
            task = new PackageListTask();
            task.execute();
        }
    }
	private final class PackageListTask extends AsyncTask<String, Integer, ApiResult> {
    	
    	/**
    	 * Filled on the background thread in fetchPackages and read in onPostExecute on the main
    	 * thread after doInBackground has returned.
    	 */
    	private ArrayList<PackInfo> packages = new ArrayList<PackInfo>();
		
		@Override
		protected final ApiResult doInBackground(String... params) {
			return fetchPackages();
		}
		
		@Override
		protected final void onPostExecute(ApiResult br) {
			LogUtil.LOGI(logTag, "onPostExecute");
			if (br != null) {
				if (br.handleResult(activity, "pack_list", false)) {
					if (br.isSuccess()) {
						// On success with items, the adapter is created if needed and the update
						// time is saved, which areSameDay later compares against.
						if (packages.size() > 0) {
							if (adapter == null) {
								adapter = new LuckyItemAdapter(activity);
							}
							adapter.setList(packages);
							setListAdapter(adapter);
							PlatUtils.saveLastUpdateTime(activity, PackListFragment.class);
						} else {
							// On success with no items, the adapter's list is cleared in place, so
							// the empty view with no_data shows.
							if (adapter != null) {
								List<PackInfo> list = adapter.getList();
								if (list != null) {
									list.clear();
								}
								adapter.notifyDataSetChanged();
							}
							setEmptyText(getString(R.string.no_data));
						}
					} else {
						if (adapter != null) {
							List<PackInfo> list = adapter.getList();
							if (list != null) {
								list.clear();
							}
							adapter.notifyDataSetChanged();
						}
						setEmptyText(getString(R.string.no_search_results));
					}
				} else {
					if (adapter != null) {
						List<PackInfo> list = adapter.getList();
						if (list != null) {
							list.clear();
						}
						adapter.notifyDataSetChanged();
					}
					// When handleResult rejects the result and PlatUtils is initialised with
					// getCheck() equal to 0, the check message is shown as HTML in the empty view.
					if (PlatUtils.isInit() && PlatUtils.getCheck() == 0) {
						setEmptyText(Html.fromHtml(PlatUtils.getCheckMsg()));
		    		} else {
		    			setEmptyText(getString(R.string.no_search_results));
		    		}
				}
				// Undoes the setListShown(false) from onPreExecute, showing either the list or the
				// empty text.
				setListShown(true);
				loading = false;
			} else {
				// A null result leaves the views as they are and only clears loading, so the next
				// page selection can try again.
				LogUtil.LOGI(logTag, "br is null");
				loading = false;
			}
		}
        
        @Override
        protected final void onPreExecute() {
        	super.onPreExecute();
        	setListShown(false);
        }
        
        private ApiResult fetchPackages() {
			LogUtil.LOGI(logTag, "doInBackgroud");
        	// A non-null result from AppUtils.check is returned as-is, and the package list is not
        	// requested.
        	ApiResult br = AppUtils.check(activity);
        	if (br == null) {
        		br = Client.getPackageList(activity);
        		if (isCancelled()) {
    				LogUtil.LOGI(logTag, "isCancelled");
    				br = null;
    			} else {
    				if (br.isIsok()) {
    					// add items
    					try {
        					// The data must be a JSON array whose objects each hold a "pack"
        					// string of JSON text, so [{"pack":"{...}"}] yields one PackInfo; any
        					// parse error calls setSuccess(false), so onPostExecute shows
        					// no_search_results instead of the list.
        					JSONArray idArray = (JSONArray) new JSONTokener(br.getData()).nextValue();
        					for(int i = 0; i < idArray.length(); i++) {
        						JSONObject jsonObject = idArray.getJSONObject(i);
        						JSONObject json = new JSONObject(jsonObject.getString("pack"));
        						PackInfo item = new PackInfo(json);
        						packages.add(item);
        					}
        				} catch (JSONException e) {
        					br.setSuccess(false);
        				}
    				}
    			}
			}
        	return br;
        }
    }
}
