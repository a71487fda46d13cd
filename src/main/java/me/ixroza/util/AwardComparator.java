package me.ixroza.util;

import java.util.Comparator;

/**
 * Orders awards by status: claimable (1) first, then in progress (0), not yet time (-5) and
 * claimed (-9) last.
 */
public class AwardComparator implements Comparator<Award> {

    @Override
    public int compare(Award a0, Award a1) {
        return a1.getStatus() - a0.getStatus();
    }
}
