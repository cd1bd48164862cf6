/*
 * Robolectric tests of the main screen's hot, collection and article pages, and of the screens
 * those pages open: category lists, the hot list, the classified screens and the poem page. The
 * package-private static helpers here are also used by AudioJobsTest. rows and texts turn each row
 * of an adapter view into one string, rowOf and tapRow find and click a row by its text, and next
 * pops the next started activity and checks its class. The tests poll with
 * JobTestSupport.idleUntil until the expected text shows, because the pages load from the server
 * in the background.
 */
package com.kk.poem.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.kk.poem.JobTestSupport;
import com.kk.poem.R;
import com.kk.poem.account.UserManager;
import com.kk.poem.util.ConditionSaver;
import android.support.v4.content.LocalBroadcastManager;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import com.kk.poem.stub.server.StubServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Jobs A4 and B1 to B9: the poem pages of the main screen and the lists they open. */
@RunWith(RobolectricTestRunner.class)
public class BrowseJobsTest {

    @Rule
    public final JobTestSupport.App app = new JobTestSupport.App();

    /** The texts of each row an adapter view shows, by adapter position. */
    static List<String> rows(AdapterView<?> list) {
        // Each row is built by getView with no recycled view, so rows outside the screen are
        // included and layout plays no part.
        List<String> rows = new ArrayList<String>();
        ListAdapter adapter = (ListAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The adapter is used as a ListAdapter.
            rows.add(texts(adapter.getView(i, null, list)));
        }
        return rows;
    }

    static String texts(View v) {
        // Buttons and edit texts are TextViews, so their labels are collected too. Each text ends
        // in "|", so a title and an author give, for example, "黄鹤楼送孟浩然之广陵|〔唐〕李白|".
        if (v instanceof TextView) {
            return ((TextView) v).getText() + "|";
        }
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                b.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return b.toString();
    }

    /** The position of the first row whose texts contain {@code text}. */
    static int rowOf(AdapterView<?> list, String text) {
        // Rows are matched by substring and the first match wins. A miss fails with every row's
        // text in the message.
        List<String> rows = rows(list);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).contains(text)) {
                return i;
            }
        }
        throw new AssertionError(text + " not in " + rows);
    }

    static void tapRow(AdapterView<?> list, String text) {
        int i = rowOf(list, text);
        // The click is given a newly built row view, with the position also passed as the item id.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    /** Scrolls a list to its end as a finger does, which asks for the next page. */
    static void scrollToEnd(AbsListView list) {
        int count = list.getAdapter().getCount();
        // The list itself is cast to OnScrollListener, so this only works on a list class that
        // implements it.
        AbsListView.OnScrollListener scroll = (AbsListView.OnScrollListener) list;
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        // A touch-scroll state followed by a window whose first visible row is count - 1, with one
        // visible row and count in total. The window's last row is then the adapter's last.
        scroll.onScroll(list, count - 1, 1, count);
    }

    static int poemRows(AbsListView list) {
        // Header and footer views count in the adapter, so they are taken away to count poems
        // only.
        ListView l = (ListView) list;
        return l.getAdapter().getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount();
    }

    static Intent next(Activity activity, Class<?> screen) {
        // getNextStartedActivity removes the Intent it returns, so each call checks the next start
        // in order.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void hotPageShowsTheRecommendationsAndOpensBannerMoreAndPoem() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AdapterView<?> hot = main.findViewById(R.id.poem_hot_list);
        assertTrue(JobTestSupport.idleUntil(() -> rows(hot).toString().contains("最新朗诵")));
        String shown = rows(hot).toString();
        // The hot page must show the farewell category and a poem row with its title and author.
        assertTrue(shown, shown.contains("送别") && shown.contains("黄鹤楼送孟浩然之广陵|〔唐〕李白"));

        // B2: the banner opens its category's poems in classified view mode
        ViewGroup banner = main.findViewById(R.id.poem_banner_view);
        ((ViewGroup) banner.getChildAt(0)).getChildAt(0).performClick();
        Intent category = next(main, CategoryDetailActivity.class);
        assertTrue(category.getBooleanExtra("poem_param_classified_view_mode", false));
        AdapterView<?> farewells = Robolectric.buildActivity(CategoryDetailActivity.class, category).setup().get()
                .findViewById(R.id.poems_lsw);
        assertTrue(JobTestSupport.idleUntil(() -> rows(farewells).toString().contains("晓出净慈寺送林子方")));
        // The category list must hold only that category's poems, so a poem outside it, 静夜思, must
        // be missing.
        assertTrue(!rows(farewells).toString().contains("静夜思"));

        // B3: "more" hands the whole hot list on
        View row = hot.getAdapter().getView(2, null, hot);
        // The row at adapter position 2 holds the "more" button.
        row.findViewById(R.id.item_more_btn).performClick();
        Intent more = next(main, PoemHotListActivity.class);
        PoemHotListActivity list = Robolectric.buildActivity(PoemHotListActivity.class, more).setup().get();
        // No polling here, so the hot list screen must show its rows as soon as it is set up.
        assertTrue(rows((AdapterView<?>) list.findViewById(R.id.list_content)).toString().contains("赠汪伦"));

        // B8: a poem opens with the hot list as its prev/next list
        tapRow(hot, "赠汪伦");
        assertEquals(4, next(main, DetailActivity.class).getIntExtra("_id", 0));
        // The whole static POEM_IDS list is compared: six entries for five hot poems, starting
        // with -1.
        assertEquals(List.of(-1, 1, 2, 3, 4, 5), new ArrayList<Integer>(DetailActivity.POEM_IDS));
    }

    @Test
    public void hotPageFallsBackToItsCacheWithoutTheServer() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first main screen loads the hot page from the server once, while it is running.
        assertTrue(JobTestSupport.idleUntil(() -> rows((AdapterView<?>) main.findViewById(R.id.poem_hot_list))
                .toString().contains("赠汪伦")));
        StubServer.stop();
        // The server is stopped and the address is moved to port 1 on loopback, where nothing of
        // the test listens. The second main screen can then only show what the first one left
        // behind.
        System.setProperty("poem.server", "http://127.0.0.1:1");
        MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
        AdapterView<?> hot = offline.findViewById(R.id.poem_hot_list);
        assertTrue(JobTestSupport.idleUntil(() -> rows(hot).toString().contains("赠汪伦")
                && rows(hot).toString().contains("送别")));
    }

    @Test
    public void collectionPagesOnAndFollowsTheConditionPickedInTheClassifiedScreens() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AbsListView collection = main.findViewById(R.id.poem_collect_list);
        assertTrue(JobTestSupport.idleUntil(() -> rows(collection).toString().contains("静夜思")));
        TextView tip = main.findViewById(R.id.poem_collect_tips_text);
        assertEquals(View.VISIBLE, tip.getVisibility());
        // With no condition picked, the tip ends with the string for "all".
        assertTrue(tip.getText().toString(), tip.getText().toString().endsWith(main.getString(R.string.radiao_all)));
        // 40 a page: scrolling to the end appends the last five poems, once
        assertEquals(40, poemRows(collection));
        scrollToEnd(collection);
        // 40 rows from the first page plus the last five poems gives 45.
        assertTrue(JobTestSupport.idleUntil(() -> poemRows(collection) == 45));
        ListAdapter rows = collection.getAdapter();
        assertEquals(View.GONE, rows.getView(rows.getCount() - 1, null, collection).getVisibility()); // its loading footer
        // A second scroll to the end waits for the data loader and must leave 45 rows, since there
        // is no further page.
        scrollToEnd(collection);
        JobTestSupport.awaitDataLoader();
        assertEquals(45, poemRows(collection));
        tapRow(collection, "静夜思");
        Intent detail = next(main, DetailActivity.class);
        assertTrue(detail.getBooleanExtra("poem_param_update_read", false));
        // 46 entries for 45 rows: the same one-extra shape as the six entries for five hot poems
        // above.
        assertEquals(46, DetailActivity.POEM_IDS.size());

        // B5: the dynasty page picks 宋; B6: its poems; B7: a row's favourite button
        PoemClassifiedActivity classified = Robolectric.buildActivity(PoemClassifiedActivity.class).setup().get();
        AdapterView<?> dynasties = ((PoemClassifiedChaodaiFragment) classified.getSupportFragmentManager()
                .getFragments().get(0)).getView().findViewById(R.id.list_content);
        assertTrue(JobTestSupport.idleUntil(() -> rows(dynasties).toString().contains("宋")));
        tapRow(dynasties, "宋");
        Intent song = next(classified, CategoryDetailActivity.class);
        // Picking a dynasty saves it through ConditionSaver, where the collection page can read it
        // later.
        assertEquals("宋", ConditionSaver.load(main).mChaodai);
        CategoryDetailActivity poems = Robolectric.buildActivity(CategoryDetailActivity.class, song).setup().get();
        AdapterView<?> list = poems.findViewById(R.id.poems_lsw);
        assertTrue(JobTestSupport.idleUntil(() -> rows(list).toString().contains("苏轼")));
        assertTrue(rows(list).toString(), !rows(list).toString().contains("李白"));
        int row = rowOf(list, "苏轼");
        list.getAdapter().getView(row, null, list).findViewById(R.id.item_readlist_add_btn).performClick();
        // The row is rebuilt on each poll, so its button drawable shows the saved favourite state,
        // not a change made to a view once.
        assertTrue(JobTestSupport.idleUntil(() -> shadowOf(((ImageButton) list.getAdapter().getView(row, null, list)
                .findViewById(R.id.item_readlist_add_btn)).getDrawable()).getCreatedFromResId()
                == R.drawable.search_item_added_normal));

        // back hands the condition to the collection page
        poems.findViewById(R.id.image_back).performClick();
        assertTrue(JobTestSupport.idleUntil(() -> rows(collection).toString().contains("苏轼")
                && !rows(collection).toString().contains("李白")));
    }

    @Test
    public void articlesPageShowsEveryonesNotesOnPoems() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This button switches the main screen to its articles page.
        main.findViewById(R.id.poem_main_yujunyu_btn).performClick();
        AdapterView<?> articles = main.findViewById(R.id.poem_comment_list);
        assertTrue(JobTestSupport.idleUntil(() -> rows(articles).toString().contains("气象开阔")));
        // the poem names come from the poem database as the rows show
        assertTrue(JobTestSupport.idleUntil(() -> rows(articles).toString().contains("出自《静夜思》")));
        tapRow(articles, "千古名句");
        // Only the class of the started screen is checked.
        next(main, PoemArticleDetailActivity.class);
    }

    @Test
    public void forcedOfflineLogsOutAndRecreateRestartsTheMainScreen() throws Exception {
        JobTestSupport.login("qq-1001");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("broadcast_forced_offline"));
        // This poll's result is not asserted; the two assertions after it check the logout and the
        // dialog.
        JobTestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(!UserManager.getInstance(main).isLoggedIn());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        LocalBroadcastManager.getInstance(main).sendBroadcast(
                new Intent("com.kk.poem.action.broadcast_main_activity_recreate"));
        JobTestSupport.idleUntil(main::isFinishing);
        assertTrue(main.isFinishing());
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
