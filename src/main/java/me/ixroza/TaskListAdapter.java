/*
 * Supplies one list row per task group, each drawn by a TaskGridView and paired with the title at
 * the same index. setList replaces both lists together and refreshes the list. Every position
 * below getCount must also exist in titles.
 */
package me.ixroza;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import me.ixroza.util.Task;

public final class TaskListAdapter extends BaseAdapter{
    private Context context;
    private List<ArrayList<Task>> groups;
    private List<String> titles;
    public TaskListAdapter(Context context) {
        this.context = context;
        groups = new ArrayList<ArrayList<Task>>();
    }

    @Override
    public final int getCount() {
        // Counts groups, not tasks, so a group of ten tasks is a single row.
        return groups.size();
    }

    public final void setList(List<ArrayList<Task>> groups, List<String> titles) {
        this.groups = groups;
        this.titles = titles;
        notifyDataSetChanged();
    }
    public final List<ArrayList<Task>> getList() {
        return groups;
    }
    public final void clear() {
        groups.clear();
        titles.clear();
        notifyDataSetChanged();
    }
    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        TaskGridView item;
        if (convertView != null) {
            // Recycled rows are cast directly, which works because this adapter only ever creates
            // TaskGridView rows.
            item = (TaskGridView)convertView;
        } else {
            // The constructor arguments 5 and 0 are passed as given.
            item = new TaskGridView(context, 5, 0);
        }
        item.setData(groups.get(position), titles.get(position));
        return item;
    }
    
    @Override
    public final List<Task> getItem(int position) {
        return groups.get(position);
    }
    @Override
    public final long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

}
