package me.ixroza.util;

import java.util.Comparator;

/**
 * Orders share tasks by listorder, smallest first.
 */
public class ShareTaskComparator implements Comparator<ShareTask> {

    @Override
    public int compare(ShareTask t0, ShareTask t1) {
        return t0.getListorder() < t1.getListorder() ? -1 : (t0.getListorder() == t1.getListorder() ? 0 : 1);
    }
}
