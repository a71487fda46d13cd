/*
 * Lists task groups, one list row per group, and runs a once-per-second countdown for the tasks
 * whose category is 312. setList stores the groups and titles and builds a
 * groups-by-max-group-size table of remaining seconds from each task's field2 JSON. It then starts
 * the countHandler tick chain, which decrements the table and marks a task's JSON as opened when
 * its count reaches zero. updateCount applies a broadcast task's JSON to the stored task and table
 * and restarts the chain. getView hands each group, its title and its row of the table to a
 * TaskGridView.
 */
package me.ixroza;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import velvilia.plat.lib.LogUtil;
import me.ixroza.util.Task;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class KankanListAdapter extends BaseAdapter {

    private static final String logTag = LogUtil.makeLogTag(KankanListAdapter.class);

    private Context context;

    /**
     * One inner list per list row. The same list object given to setList is kept, so clear() also
     * empties the caller's list.
     */
    private List<ArrayList<Task>> taskGroups;

    private List<String> titles;

    private Fragment fragment;

    /**
     * 剩余时间的二维数组
     * */
    private int[][] remainSeconds;

    /**
     * Created without a Looper, so it runs on the looper of the thread that builds the adapter.
     * Each message 1 is one tick. Example with one countdown task at 2: the first tick gives 1 and
     * reschedules. The second gives 0, sets kankan_open to 1 and kankan_open_sec to 0, and
     * reschedules. The third finds nothing above 0, so hasRemainTasks stays false and the chain
     * stops.
     */
    private Handler countHandler = new Handler() {
        @Override
        public final void handleMessage(final Message msg) {
            switch (msg.what) {
                case 1:
                    if (remainSeconds != null) {
                        boolean hasRemainTasks = false;
                        for (int i = 0; i < taskGroups.size(); i++) {

                            for (int j = 0; j < taskGroups.get(i).size(); j++) {

                                final Task t = taskGroups.get(i).get(j);

                                if (t.getCat() == 312) {

                                    // Only a decrement on this tick keeps the chain alive, so a
                                    // table of all zeros ends after a single refresh.
                                    if (remainSeconds[i][j] > 0) {
                                        remainSeconds[i][j]--;
                                        hasRemainTasks = true;
                                    }
                                    // 更新True Task的内容
                                    JSONObject ko;
                                    try {
                                        ko = (JSONObject)new JSONTokener(t.getField2()).nextValue();
                                        // The JSON is rewritten only when it still says not opened
                                        // and the count has reached zero, so a task already opened
                                        // keeps its stored values.
                                        if (ko.optInt("kankan_open") == 0 && remainSeconds[i][j] == 0) {
                                            ko.put("kankan_open", 1);
                                            ko.put("kankan_open_sec", 0);
                                        }
                                        // field2 is written back on every tick, even when nothing
                                        // changed, so the JSON text is re-serialized each time.
                                        t.setField2(ko.toString());
                                    } catch (JSONException e) {
                                        LogUtil.LOGE(logTag, e.getMessage(), e);
                                    }

                                }
                            }
                        }

                        // 通知更新列表
                        notifyDataSetChanged();

                        if(hasRemainTasks) {
                            // 继续倒记时
                            countHandler.sendEmptyMessageDelayed(1, 1000);
                        }
                    }
                    break;
            }
        }
    };

    public KankanListAdapter(Context c, Fragment fragment) {
        this.context = c;
        taskGroups = new ArrayList<ArrayList<Task>>();
        this.fragment = fragment;
    }

    /**
     * 根据广播更新存于代理类内部的集合数据
     */
    public void updateCount(final Task t) {
        if (t != null) {
            // Only category 312 tasks carry a countdown; broadcasts about other tasks are ignored
            // entirely.
            if (t.getCat() == 312) {
                for (int i = 0; i < taskGroups.size(); i++) {
                    for (int j = 0; j < taskGroups.get(i).size(); j++) {
                        Task task = taskGroups.get(i).get(j);
                        // Tasks are matched by id. If the same id appears in several groups, each
                        // copy is updated.
                        if (t.getId() == task.getId()) {
                            // 更新对应的TrueTask内的内容
                            JSONObject ko;
                            try {
                                ko = (JSONObject)new JSONTokener(t.getField2()).nextValue();
                                // 还未开通
                                if (ko.optInt("kankan_open") == 0) {
                                    // 剩余秒数
                                    int leftSec = ko.optInt("kankan_open_sec");
                                    // 更新并放入二维数江
                                    remainSeconds[i][j] = leftSec;
                                }
                                else {
                                    remainSeconds[i][j] = 0;
                                }

                                // 更新内容
                                task.setField2(t.getField2());
                            } catch (JSONException e) {
                                LogUtil.LOGE(logTag, e.getMessage(), e);
                                // A parse failure returns before startCount, so the countdown is
                                // not restarted for that broadcast.
                                return;
                            }
                        }
                    }
                }

                // startCount sends an immediate tick, so a broadcast value of 10 shows as 9 right
                // away.
                startCount();
            }
        }
    }

    public void startCount() {
        if (countHandler != null) {
            // Any pending tick is removed first so only one chain runs; without this, repeated
            // calls would stack chains and count down faster than once per second.
            countHandler.removeMessages(1);
            countHandler.sendEmptyMessage(1);
        }
    }

    public void stopCount() {
        if (countHandler != null) {
            countHandler.removeMessages(1);
        }
    }

    @Override
    public int getCount() {
        // The count is the number of groups, not tasks, because each row renders a whole group.
        return taskGroups.size();
    }

    public void setList(List<ArrayList<Task>> list, List<String> titles) {
        taskGroups = list;
        this.titles = titles;

        // 计算出二维数江的最大第二维长度maxSecondDimen
        int maxSecondDimen = 0;
        // Rows are sized to the largest group. With groups of 3 and 5 tasks the table is 2 by 5,
        // and row 0's columns 3 and 4 stay 0 and are never ticked.
        for (int i = 0; i < taskGroups.size(); i++) {
            if (maxSecondDimen < taskGroups.get(i).size()) {
                maxSecondDimen = taskGroups.get(i).size();
            }
        }

        // 初始化二维数江
        remainSeconds = new int[taskGroups.size()][maxSecondDimen];

        for (int i = 0; i < taskGroups.size(); i++) {
            for (int j = 0; j < taskGroups.get(i).size(); j++) {
                final Task t = taskGroups.get(i).get(j);

                if (312 == t.getCat()) {
                    JSONObject ko;
                    try {
                        // A field2 that fails to parse is logged and leaves that cell at the
                        // array's default 0.
                        ko = (JSONObject)new JSONTokener(t.getField2()).nextValue();
                        // 已经开通
                        if (ko.optInt("kankan_open") == 1) {
                            remainSeconds[i][j] = 0;
                        }
                        else {// 还未开通
                              // 剩余秒数
                            int leftSec = ko.optInt("kankan_open_sec");
                            // 更新并放入二维数江
                            remainSeconds[i][j] = leftSec;
                        }
                    } catch (JSONException e) {
                        LogUtil.LOGE(logTag, e.getMessage(), e);
                    }
                }
                else {
                    // Tasks of other categories keep 0, so they never extend the tick chain.
                    remainSeconds[i][j] = 0;
                }
            }
        }

        // 更新列表
        notifyDataSetChanged();
        // 开始倒数
        startCount();
    }

    public List<ArrayList<Task>> getList() {
        return taskGroups;
    }

    public void clear() {
        taskGroups.clear();
        titles.clear();
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TaskGridView tgv = null;
        if (convertView != null) {
            // A recycled row is assumed to be a TaskGridView built by this method.
            tgv = (TaskGridView)convertView;
        }
        else {
            tgv = new TaskGridView(context, 5, 3);
        }

        tgv.setData(taskGroups.get(position), titles.get(position), remainSeconds[position], 5);

        return tgv;
    }

    @Override
    public List<Task> getItem(int position) {
        return taskGroups.get(position);
    }
}
