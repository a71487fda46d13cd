package velvilia.plat;

import java.util.Comparator;

/**
 * Task list order: the server's listorder, ascending; equal orders keep the newer ad (higher id)
 * first.
 */
public class AdsComparator implements Comparator<Ads> {
	@Override
	public int compare(Ads lhs, Ads rhs) {
		if (lhs.getListorder() != rhs.getListorder()) {
			return lhs.getListorder() < rhs.getListorder() ? -1 : 1;
		}
		return lhs.getId() == rhs.getId() ? 0 : (lhs.getId() > rhs.getId() ? -1 : 1);
	}
}
