package velvilia.plat;

import java.util.Comparator;

/**
 * Order of the "new" list: newest task (highest id) first.
 */
public class DpsComparator2 implements Comparator<Dps> {
	@Override
	public int compare(Dps lhs, Dps rhs) {
		return lhs.getId() == rhs.getId() ? 0 : (lhs.getId() > rhs.getId() ? -1 : 1);
	}
}
