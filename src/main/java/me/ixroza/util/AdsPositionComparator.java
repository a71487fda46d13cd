/*
 * Orders Ads objects by ascending getPos(); equal positions compare as 0, so callers get a plain
 * ascending order.
 */
package me.ixroza.util;

import java.util.Comparator;

public final class AdsPositionComparator implements Comparator<Ads> {

    @Override
    public int compare(final Ads ad0, final Ads ad1) {
        return ad0.getPos() == ad1.getPos() ? 0 : (ad0.getPos() > ad1.getPos() ? 1 : -1);
    }

}
