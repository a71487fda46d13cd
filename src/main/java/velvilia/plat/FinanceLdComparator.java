package velvilia.plat;

import java.util.Comparator;

/**
 * Finance tab "流动" (liquidity): shortest duration first, then listorder.
 */
public class FinanceLdComparator implements Comparator<Dps> {
	@Override
	public int compare(Dps lhs, Dps rhs) {
		if (lhs.getLicai_duration() != rhs.getLicai_duration()) {
			return lhs.getLicai_duration() < rhs.getLicai_duration() ? -1 : 1;
		}
		return lhs.getListorder() == rhs.getListorder() ? 0 : (lhs.getListorder() < rhs.getListorder() ? -1 : 1);
	}
}
