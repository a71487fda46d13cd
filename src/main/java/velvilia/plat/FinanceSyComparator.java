package velvilia.plat;

import java.util.Comparator;

/**
 * Finance tab "收益" (yield): highest incoming first, then listorder.
 */
public class FinanceSyComparator implements Comparator<Dps> {
	@Override
	public int compare(Dps lhs, Dps rhs) {
		if (lhs.getLicai_incoming() != rhs.getLicai_incoming()) {
			return lhs.getLicai_incoming() > rhs.getLicai_incoming() ? -1 : 1;
		}
		return lhs.getListorder() == rhs.getListorder() ? 0 : (lhs.getListorder() < rhs.getListorder() ? -1 : 1);
	}
}
