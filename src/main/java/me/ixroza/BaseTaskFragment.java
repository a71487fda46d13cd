/*
 * Binds a shared header (title, points line, HTML guide and icon) from a Task for task detail
 * screens, and leaves the rest of each screen to subclasses through setupContent. A subclass's own
 * onCreateView must call the four-argument onCreateView with its layout so the views are found.
 * onActivityCreated then restores the Task, fills the views and calls setupContent. The Task is
 * kept across recreation under the key "task", and any loadTask a subclass starts is cancelled
 * when the view is destroyed.
 */
package me.ixroza;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;

import me.ixroza.util.ApiResult;
import me.ixroza.util.AppUtils;
import velvilia.plat.lib.LogUtil;
import me.ixroza.util.Task;

import org.sufficientlysecure.htmltextview.HtmlTextView;

public abstract class BaseTaskFragment extends Fragment {
    /**
     * Set in onAttach; it is also the context for image loading and for AppUtils.watch in
     * onDestroy.
     */
    protected Activity activity;
    private static final String TAG = LogUtil.makeLogTag(BaseTaskFragment.class);
    protected LinearLayout bottomLayout;
    protected TextView actionButton;
    private TextView titleView;
    private TextView pointView;
    private HtmlTextView ruleView;
    private ImageView iconView;
    
    /**
     * Set only once onActivityCreated finds a Task; subclasses may read it in setupContent, which
     * runs only when it is set.
     */
    protected Task task;
    /**
     * Subclasses assign their running request here so onDestroyView can cancel it.
     */
    protected AsyncTask<String, Void, ApiResult> loadTask;
    
    /**
     * Called from onActivityCreated after the title, points and guide are filled and before the
     * icon starts loading, so task is already set.
     */
    protected abstract void setupContent();
    
    /**
     * An overload, not a Fragment callback, so it runs only if a subclass calls it. The layout
     * must contain tvTitle, tvRule and ivIcon, which onActivityCreated uses without null checks;
     * tvPoint may be absent.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int layoutId) {
        View root = inflater.inflate(layoutId, container,  false);
        this.titleView = (TextView) root.findViewById(R.id.tvTitle);
        this.pointView = (TextView) root.findViewById(R.id.tvPoint);
        this.ruleView = (HtmlTextView) root.findViewById(R.id.tvRule);
        this.iconView = (ImageView) root.findViewById(R.id.ivIcon);
        this.bottomLayout  = (LinearLayout) root.findViewById(R.id.linearLayoutBottom);
        actionButton = (TextView) root.findViewById(R.id.btnAction);
        return root;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }
    
   
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Saved state wins over the arguments, so a recreated fragment uses the Task it last
        // saved; without saved state, getArguments() must not be null.
        if (savedInstanceState != null) {
            LogUtil.LOGW(TAG, "recover savedInstanceState ok");
            task = savedInstanceState.getParcelable("task");
        } else {
            Task mTask = getArguments().getParcelable("task");
            if (mTask != null) {
                task = mTask;
            }
        }
        // With no Task the header stays empty and setupContent is not called.
        if (task == null) {
            LogUtil.LOGW(TAG, "recover onActivityCreated task is null");
        } else {
        
            this.titleView.setText(task.getName());

            if (this.pointView != null) {
                // Listed category codes choose the points line: the first group formats pointitle
                // with the task's award through AppUtils.miText, the second shows the fixed
                // poinlist string, and any other code leaves the text unchanged.
                switch (task.getCat()) {
                    case 1:
                    case 2:
                    case 3:
                    case 5:
                    case 6:
                    case 8:
                    case 13:
                    case 15:
                    case 17:
                    case 18:
                    case 29:
                        this.pointView.setText(getString(R.string.pointitle,
                                AppUtils.miText(task.getMaward())));
                        break;
                    case 7:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 16:
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                    case 27:
                    case 28:
                    case 31:
                    case 32:
                    case 33:
                    case 34:
                    case 35:
                    case 36:
                    case 37:
                    case 38:
                    case 39:
                    case 40:
                    case 41:
                    case 42:
                    case 43:
                    case 301:
                    case 302:
                    case 303:
                    case 304:
                    case 305:
                        this.pointView.setText(getString(R.string.poinlist));
                        break;
                    default:
                        break;
    
                }
            }

            if (!TextUtils.isEmpty(task.getGuide())) {
                ruleView.setHtml(task.getGuide(), new org.sufficientlysecure.htmltextview.HtmlHttpImageGetter(this.ruleView));
            } else {
                ruleView.setHtml("", new org.sufficientlysecure.htmltextview.HtmlHttpImageGetter(this.ruleView));
            }
            

            setupContent();
            
            // Picasso shows the default icon while loading and again if loading fails; with no
            // icon URL the default is set directly.
            if(!TextUtils.isEmpty(task.getIcon())){
                Picasso.with(activity)
                .load(task.getIcon())
                .placeholder(R.drawable.detailicon_default)
                .error(R.drawable.detailicon_default)
                .into(iconView);
            } else {
                iconView.setImageResource(R.drawable.detailicon_default);
                
            }
            
            
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    	// Only a non-null Task is saved, so a fragment that never had one restores to null again.
    	if(task!=null){
    		outState.putParcelable("task", task);
    	}
        
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        LogUtil.LOGI(TAG, "onDestroyView");
        if (loadTask != null) {
            // cancel(true) may interrupt the worker thread; the reference is dropped either way so
            // a later view starts without it.
            if(loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            	LogUtil.LOGI(TAG,"mAsyncTask cancel:"+loadTask.cancel(true));
            } else{
            	LogUtil.LOGI(TAG,"AsyncTask.Status.FINISHED");
            }
            loadTask = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        LogUtil.LOGI(TAG, "onDestroy");
        super.onDestroy();
        AppUtils.watch(activity, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Page start and end are paired in onResume and onPause and keyed by the runtime class
        // name, so each subclass is reported under its own name.
        MobclickAgent.onPageStart(getClass().getName());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getName());
    }
}
