package me.ixroza;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.AppTestRunner;

/** The finance list in its three sort orders; a row opens its offer's detail. */
@RunWith(AppTestRunner.class)
public class FinanceTest {
    private TabFragmentActivity home;

    @Test
    public void theFinanceTabsSortTheOffersAndARowOpensIt() throws Exception {
        home = AppTests.home();
        home.findViewById(R.id.nav_licai).performClick();
        AppTests.waitFor(() -> current() instanceof FinanceFragment, 5000);
        final ViewPager pager = (ViewPager) current().getView().findViewById(R.id.finance_viewpager);
        // 综合 by the server's order, 收益 highest yield first, 流动 shortest term first
        String[] first = {"稳盈宝", "稳盈宝", "活期宝"};
        for (int page = 0; page < 3; page++) {
            pager.setCurrentItem(page);
            final int p = page;
            AppTests.waitFor(() -> first[p].equals(firstName(p)), 10000);
        }
        row(2).performClick();
        // the detail binds the offer the row names (it stays on "正在加载…" without a guide)
        AppTests.waitFor(() -> current() instanceof DetailFragment && current().getView() != null
                && current().getView().findViewById(R.id.ym_body).getVisibility() == View.VISIBLE, 10000);
        assertEquals("活期宝", ((android.widget.TextView) current().getView().findViewById(R.id.ym_tvTitle)).getText().toString());
    }

    private Fragment current() {
        return home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The list of the finance page at the position (the pages are FinanceFragment's children). */
    private ListView list(int page) {
        for (Fragment f : current().getChildFragmentManager().getFragments()) {
            if (f instanceof FinancePageFragment && f.getArguments().getInt("position") == page && f.getView() != null) {
                return (ListView) f.getView().findViewById(R.id.list);
            }
        }
        return null;
    }

    /** The first row as the page's adapter makes it. */
    private View row(int page) {
        ListView list = list(page);
        return list == null || list.getAdapter() == null || list.getAdapter().getCount() == 0 ? null
                : list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
    }

    private String firstName(int page) {
        View row = row(page);
        return row == null ? null : ((android.widget.TextView) row.findViewById(R.id.name)).getText().toString();
    }
}
