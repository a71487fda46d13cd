package me.ixroza.util;

import java.util.Comparator;

/**
 * Orders tasks by listorder, smallest first (AdListManager.calcListOrder gives a larger award a
 * smaller value). Equal values keep their order.
 */
public class TaskComparator implements Comparator<Task> {

    @Override
    public int compare(Task t0, Task t1) {
        return t0.getListorder() < t1.getListorder() ? -1 : (t0.getListorder() == t1.getListorder() ? 0 : 1);
    }
}
