/*
 * Sorts Ads built from minimal JSON with AdsComparator and checks the resulting id order as a
 * space-separated string.
 */
package velvilia.plat;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import stubserver.AppTestRunner;
import org.robolectric.annotation.Config;

@RunWith(AppTestRunner.class)
// Plain Application: these rules need none of the app's start-up.
@Config(application = android.app.Application.class)
public class AdsComparatorTest {

    /**
     * Only id and listorder are set, the two fields this ordering reads.
     */
    private static Ads ad(long id, int listorder) throws Exception {
        return new Ads(new JSONObject().put("id", id).put("listorder", listorder));
    }

    private static String ids(List<?> list) {
        StringBuilder sb = new StringBuilder();
        for (Object o : list) {
            sb.append(((Ads) o).getId()).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void tasksFollowServerOrderThenNewestFirst() throws Exception {
        List<Ads> list = new ArrayList<Ads>();
        list.add(ad(1, 5));
        list.add(ad(2, 1));
        list.add(ad(3, 5));
        list.add(ad(4, 0));
        Collections.sort(list, new AdsComparator());
        // Listorder 0 (id 4) leads, then 1 (id 2). The two ads with listorder 5 follow with the
        // higher id first, 3 before 1.
        assertEquals("4 2 3 1", ids(list));
    }
}
