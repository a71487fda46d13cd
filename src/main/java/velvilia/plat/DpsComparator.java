package velvilia.plat;

import java.util.Comparator;

/**
 * Deep task list order: the server's listorder, ascending; equal orders keep the newer task
 * (higher id) first.
 */
public class DpsComparator implements Comparator<Dps> {
	@Override
	public int compare(Dps lhs, Dps rhs) {
		if (lhs.getListorder() != rhs.getListorder()) {
			return lhs.getListorder() < rhs.getListorder() ? -1 : 1;
		}
		return lhs.getId() == rhs.getId() ? 0 : (lhs.getId() > rhs.getId() ? -1 : 1);
	}
}
