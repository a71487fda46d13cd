package velvilia.plat;

import java.util.Comparator;

/**
 * Finance tab "综合" (overall): the server's listorder, ascending.
 */
public class FinanceZhComparator implements Comparator<Dps> {
	@Override
	public int compare(Dps lhs, Dps rhs) {
		return lhs.getListorder() == rhs.getListorder() ? 0 : (lhs.getListorder() < rhs.getListorder() ? -1 : 1);
	}
}
