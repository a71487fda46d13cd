package me.ixroza.util;

import java.util.Comparator;

/**
 * Orders the special (专属任务) grid: tasks the user can act on now (status 0 ready, or 20 ready
 * for the next step) come first, then the rest; within each group by listorder, smallest first.
 */
public class TaskSortComparator implements Comparator<Task> {

    private static int rank(Task t) {
        return t.getStatus() == Task.A_STATUS_READY || t.getStatus() == Task.A_STATUS_READY_C2 ? 0 : 1;
    }

    @Override
    public int compare(Task t0, Task t1) {
        int r = rank(t0) - rank(t1);
        if (r != 0) {
            return r;
        }
        return t0.getListorder() < t1.getListorder() ? -1 : (t0.getListorder() == t1.getListorder() ? 0 : 1);
    }
}
