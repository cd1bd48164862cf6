/*
 * Robolectric tests of searching: instant matching, the history it keeps and clears, and tapping a
 * hot author. The hot-author tap must send a stat request and fill four result pages. Each test
 * starts from fresh app state with the splash marked as already seen. The second test points the
 * app at a RecordingServer through the poem.server property, so it can inspect the paths and
 * queries of the requests sent. Row and page texts are read through BrowseJobsTest's helpers.
 */
package com.kk.poem.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;

import com.kk.poem.JobTestSupport;
import com.kk.poem.R;
import com.kk.poem.net.RecordingServer;
import com.kk.poem.provider.HistoryProvider;
import com.kk.poem.provider.SettingsProvider;
import com.kk.poem.view.SearchResultFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Jobs E1 to E4: the instant match, the full search, the hot authors and the search history. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {

    @Before
    public void setUp() throws Exception {
        JobTestSupport.freshApp();
        // the splash has run once
        JobTestSupport.context().getSharedPreferences("share", 0).edit().putBoolean("isFirst", false).commit();
    }

    @After
    public void tearDown() throws Exception {
        JobTestSupport.stopServer();
    }

    /**
     * The ids come back in the order getHistory returns them, which the assert below treats as
     * most recent first.
     */
    private static List<Integer> history() {
        List<Integer> ids = new ArrayList<Integer>();
        for (HistoryProvider.HistoryItem item : HistoryProvider.getHistory(JobTestSupport.context())) {
            ids.add(item.id);
        }
        return ids;
    }

    @Test
    public void instantMatchOpensPoemsAndKeepsAHistory() throws Exception {
        PoemSearchActivity search = Robolectric.buildActivity(PoemSearchActivity.class).setup().get();
        EditText input = search.findViewById(R.id.edit_search_input);
        AdapterView<?> matches = search.findViewById(R.id.poem_search_fast_match_list);
        // Typing starts matching. The test waits for one title, then checks another in the same
        // result.
        input.setText("月");
        assertTrue(JobTestSupport.idleUntil(() -> BrowseJobsTest.rows(matches).toString().contains("水调歌头")));
        String shown = BrowseJobsTest.rows(matches).toString();
        assertTrue(shown, shown.contains("九月九日忆山东兄弟"));

        // each opened poem goes to the top of the history, once
        BrowseJobsTest.tapRow(matches, "九月九日");
        BrowseJobsTest.tapRow(matches, "水调歌头");
        BrowseJobsTest.tapRow(matches, "九月九日");
        assertEquals(List.of(14, 28), history());
        assertEquals(2, DetailActivity.POEM_IDS.size());
        // with recording off nothing is added
        SettingsProvider.setRecordHistory(search, false);
        input.setText("静");
        assertTrue(JobTestSupport.idleUntil(() -> BrowseJobsTest.rows(matches).toString().contains("静夜思")));
        BrowseJobsTest.tapRow(matches, "静夜思");
        assertEquals(List.of(14, 28), history());

        // E4: the empty box shows the history; clearing asks first
        input.setText("");
        input.performClick();
        AdapterView<?> historyList = search.findViewById(R.id.poem_search_history_list);
        assertTrue(JobTestSupport.idleUntil(() -> historyList.isShown()));
        shown = BrowseJobsTest.rows(historyList).toString();
        assertTrue(shown, shown.indexOf("九月九日") < shown.indexOf("水调歌头"));
        search.findViewById(R.id.poem_search_clear_history_text).performClick();
        // Clearing asks for confirmation first. Only after OK is the history empty and the list
        // hidden.
        ShadowDialog.getLatestDialog().findViewById(R.id.view_confirm_ok).performClick();
        assertEquals(List.of(), history());
        assertTrue(!historyList.isShown());
    }

    @Test
    public void hotAuthorSearchesEveryTabAndSendsItsStat() throws Exception {
        RecordingServer server = new RecordingServer();
        // The property is set before the activity is built so that the app's requests go to the
        // RecordingServer. The finally block stops it and clears the property.
        System.setProperty("poem.server", server.url());
        try {
            PoemSearchActivity search = Robolectric.buildActivity(PoemSearchActivity.class).setup().get();
            ViewGroup tags = search.findViewById(R.id.search_hot_flowlayout);
            // Tapping the first hot tag fills the input with that author. The stat request must
            // carry action=2 and, once URL-decoded, that author as its "text" value.
            tags.getChildAt(0).performClick();
            String author = ((EditText) search.findViewById(R.id.edit_search_input)).getText().toString();
            assertTrue(JobTestSupport.idleUntil(() -> server.requests.stream().anyMatch(r ->
                    r.path.equals("/stats.example/api/stat/dot.do") && r.query.contains("action=2")
                            && URLDecoder.decode(r.query, StandardCharsets.UTF_8).contains("\"text\":\"" + author + "\""))));
            // E2: the pages all, title, author and content
            List<String> pages = new ArrayList<String>();
            // The result pages load asynchronously, so their texts are gathered again on every
            // poll until three of them show either poem.
            assertTrue(JobTestSupport.idleUntil(() -> {
                pages.clear();
                for (Fragment page : search.getSupportFragmentManager().getFragments()) {
                    if (page instanceof SearchResultFragment) {
                        pages.add(BrowseJobsTest.texts(page.getView()));
                    }
                }
                return pages.stream().filter(p -> p.contains("静夜思") || p.contains("赠汪伦")).count() == 3;
            }));
            // There are four result pages. Two show 静夜思, one shows 赠汪伦 without 静夜思, and one lacks
            // 李白 entirely.
            assertEquals(4, pages.size());
            assertEquals(pages.toString(), 2, pages.stream().filter(p -> p.contains("静夜思")).count());
            assertEquals(pages.toString(), 1, pages.stream().filter(p -> p.contains("赠汪伦") && !p.contains("静夜思")).count());
            assertEquals(pages.toString(), 1, pages.stream().filter(p -> !p.contains("李白")).count());
        } finally {
            server.stop();
            System.clearProperty("poem.server");
        }
    }
}
