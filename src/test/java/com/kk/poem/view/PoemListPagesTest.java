/*
 * Shows real list fragments in a FragmentActivity under Robolectric against the app's poem
 * database, and reads the poem ids the adapter holds once the data loader has drained.
 * JobTestSupport.freshApp runs before each test, and the download records in Poem.db are removed
 * after it. The search test runs each search type against fixed queries. The audio tests start a
 * local server for one recitation download and check a row's download state, then seed download
 * records to check the ordering and the long-press delete.
 */
package com.kk.poem.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.kk.poem.JobTestSupport;
import com.kk.poem.R;
import com.kk.poem.data.entity.poem.PoemItem;
import com.kk.poem.provider.AudioDownloadDao;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The pages that list poems of the poem database: search results and the audio downloads. */
@RunWith(RobolectricTestRunner.class)
public class PoemListPagesTest {

    /**
     * The Robolectric application context, used by the DAO calls and the string lookups.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        JobTestSupport.freshApp();
    }

    /** Poem.db's helper is static and outlives a test, so the downloads a test made go again. */
    @After
    public void clearDownloads() {
        // Deletes every recorded download by its poem id, so Poem.db holds no download rows for
        // the next test.
        for (AudioDownloadDao.DownloadRecord download : AudioDownloadDao.loadDownloads(context)) {
            AudioDownloadDao.removeDownload(context, download.poemId);
        }
    }

    private static <T extends PoemItemListFragment> T show(T page) {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow attaches the fragment before returning, so its view and adapter exist when
        // show returns. The same page is returned so the caller keeps its concrete type.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        return page;
    }

    private static List<Integer> shownIds(PoemItemListFragment page) throws InterruptedException {
        // The loader runs one task at a time and posts results in order: once a later task's
        // result is in, the page's is too.
        JobTestSupport.awaitDataLoader();
        List<Integer> ids = new ArrayList<Integer>();
        // The adapter's items are PoemItem objects; their ids are collected in display order.
        for (int i = 0; i < page.adapter.getCount(); i++) {
            ids.add(((PoemItem) page.adapter.getItem(i)).id);
        }
        return ids;
    }

    private static SearchResultFragment search(int type, String query) {
        SearchResultFragment page = new SearchResultFragment();
        page.setType(type);
        show(page);
        page.setNetworkAvailable(true);
        page.setQuery(query);
        // Type, network state and query are all set before refresh starts the load that shownIds
        // then waits for.
        page.refresh();
        return page;
    }

    @Test
    public void searchTypesMatchTitleAuthorTextOrAll() throws Exception {
        // Each type number gives a different result for the same query: 101 gives only id 28, and
        // 103 gives four poems including 28. 104, with a poet's name, gives ids 1 to 5.
        assertEquals(Arrays.asList(28), shownIds(search(101, "明月")));
        assertEquals(Arrays.asList(1, 17, 28, 31), shownIds(search(103, "明月")));
        assertEquals(Arrays.asList(1, 2, 3, 4, 5), shownIds(search(104, "李白")));
        SearchResultFragment byAuthor = search(102, "明月");
        assertTrue(shownIds(byAuthor).isEmpty());
        // An empty result shows the search_none_poem string in the list's empty text view.
        assertEquals(context.getString(R.string.search_none_poem),
                ((TextView) byAuthor.getView().findViewById(R.id.list_empty_text)).getText().toString());
    }

    @Test
    public void audioListOffersTheDownloadOfARecitation() throws Exception {
        // The download needs JobTestSupport's local server; the finally stops it even when an
        // assertion fails.
        JobTestSupport.startServer();
        try {
            AudioListFragment page = show(new AudioListFragment());
            List<Integer> ids = shownIds(page);
            // Nineteen poems are listed. Poem 10's row is looked up by its id, so the check does
            // not depend on where it sits.
            assertEquals(19, ids.size());
            int row = ids.indexOf(10);
            // getView with no recycled view builds a new row from the adapter's current state, so
            // calling it again after the download shows the new state.
            View view = page.adapter.getView(row, null, page.listView);
            assertEquals(context.getString(R.string.audio_download_state), lineOf(view));

            view.findViewById(R.id.item_readlist_add_btn).performClick();
            // Robolectric's network is mobile data, so the user is asked first.
            ShadowDialog.getLatestDialog().findViewById(R.id.view_confirm_ok).performClick();
            // Done when the finished download is recorded in Poem.db.
            for (int i = 0; i < 6000 && AudioDownloadDao.loadDownloads(context).isEmpty(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            // One more idle, so that anything posted after the record appeared runs before the row
            // is rebuilt.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(context.getString(R.string.audio_downloaded),
                    lineOf(page.adapter.getView(row, null, page.listView)));
        } finally {
            JobTestSupport.stopServer();
        }
    }

    private static String lineOf(View row) {
        return ((TextView) row.findViewById(R.id.item_zhaiyao)).getText().toString();
    }

    @Test
    public void downloadedAudioIsListedNewestFirstAndALongPressDeletesIt() throws Exception {
        // Poem 10 is recorded at 1000 and poem 1 at 2000, so newest-first lists 1 before 10.
        AudioDownloadDao.addDownload(context, 10, 1000L);
        AudioDownloadDao.addDownload(context, 1, 2000L);
        DownloadedAudioFragment page = show(new DownloadedAudioFragment());
        assertEquals(Arrays.asList(1, 10), shownIds(page));

        // position 0 is the list's pull-down header
        page.listView.getOnItemLongClickListener().onItemLongClick(page.listView, null, 1, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.view_confirm_ok).performClick();

        assertEquals(Arrays.asList(10), shownIds(page));
        assertEquals(1, AudioDownloadDao.loadDownloads(context).size());
    }
}
