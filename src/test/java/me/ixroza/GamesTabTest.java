/*
 * Opens the games tab from the home screen and checks that the server's group headings and game
 * cells appear in order. It then taps a game cell and expects the ad detail screen to show that
 * game's name.
 */
package me.ixroza;

import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import stubserver.AppTestRunner;

/** The games tab's task grids. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class GamesTabTest {

    @Test
    public void gamesTabShowsTheServersGroupsAndACellOpensItsGame() throws Exception {
        final TabFragmentActivity home = AppTests.home();
        HotListTest.tapTab(home, "游戏");
        AppTests.waitFor(() -> HotListTest.tab(home) instanceof GameListFragment
                && AppTests.texts(HotListTest.tab(home).getView()).contains("休闲小游戏"), 10000);
        String shown = AppTests.texts(HotListTest.tab(home).getView());
        // The newline after each name makes each indexOf match a whole text in the joined view
        // text, not the start of a longer one.
        assertTrue(shown, shown.indexOf("热门游戏\n") < shown.indexOf("消除达人\n")
                && shown.indexOf("跑酷英雄\n") < shown.indexOf("休闲小游戏\n"));

        KankanTest.tap(HotListTest.tab(home).getView(), "跑酷英雄");
        AppTests.waitFor(() -> HotListTest.current(home) instanceof AdDetailFragment2, 10000);
        View root = home.getWindow().getDecorView();
        AppTests.waitFor(() -> AppTests.texts(root).contains("跑酷英雄"), 10000);
    }
}
