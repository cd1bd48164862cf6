/*
 * Robolectric tests of three reading features, each run against a freshly started local server and
 * cleared app state. collection() hosts the poem collection fragment in a bare activity and waits
 * until its list is filled and laid out. Each test acts on one screen, then either destroys it or
 * builds a new instance of it and checks that the new instance restores what the first left
 * behind. The restored state is a scrolled list, read marks loaded from storage, or a scroll
 * offset. Teardown clears the static DetailActivity.POEM_IDS, because the static set would
 * otherwise carry one test's taps into the next test in the same JVM.
 */
package com.kk.poem.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import com.kk.poem.JobTestSupport;
import com.kk.poem.R;
import com.kk.poem.account.SessionStore;
import com.kk.poem.data.entity.poem.PoemItem;
import com.kk.poem.net.netbean.Topic;
import com.kk.poem.praise.ReadListPresenter;
import com.kk.poem.provider.ReadRecordDao;
import com.kk.poem.provider.ReadTable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashSet;

/** Jobs G1–G3: the collection's last-read position, the read marks, a poetry collection's reading position. */
@RunWith(RobolectricTestRunner.class)
public class ReadingJobsTest {

    @Before
    public void setUp() throws Exception {
        JobTestSupport.startServer();
        JobTestSupport.freshApp();
    }

    @After
    public void tearDown() throws Exception {
        DetailActivity.POEM_IDS = new LinkedHashSet<>(); // set by the tap on a collection row
        JobTestSupport.stopServer();
    }

    /** The 诗词 page's list, once it shows poems. */
    private static ListView collection() throws InterruptedException {
        // The fragment needs a host that has a support fragment manager. commitNow adds it
        // synchronously, so the list view already exists when findViewById runs.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new PoemCollectionFragment())
                .commitNow();
        ListView list = host.findViewById(R.id.poem_collect_list);
        // More than 40 rows are needed so that a row near the end lies below the 800-pixel
        // viewport. idleUntil yields false on timeout, which fails the assert instead of hanging.
        assertTrue(JobTestSupport.idleUntil(() -> list.getAdapter().getCount() > 40));
        // Measuring and laying out at 480x800 gives the list a real size, so
        // getFirstVisiblePosition and getLastVisiblePosition report which rows actually fit.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    @Test
    public void collectionReturnsToThePoemLastOpenedFromIt() throws Exception {
        ListView list = collection();
        // Three rows from the end: with 45 rows this is position 42, and the next assert confirms
        // it is off screen, so restoring it later needs a scroll.
        int position = list.getAdapter().getCount() - 3;
        assertTrue(list.getLastVisiblePosition() < position);
        PoemItem poem = (PoemItem) list.getItemAtPosition(position);
        list.performItemClick(null, position, 0);
        // The item click starts DetailActivity through the application. Building the detail screen
        // from that captured intent is what records the poem as the last one opened.
        Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Robolectric.buildActivity(DetailActivity.class, detail).setup();

        // A brand new fragment instance. It passes only if it scrolled on its own so that the
        // tapped poem's id falls between the first and last visible rows. Rows are compared by id
        // because they are new objects.
        ListView again = collection();
        boolean shown = false;
        for (int i = again.getFirstVisiblePosition(); i <= again.getLastVisiblePosition(); i++) {
            Object item = again.getItemAtPosition(i);
            shown |= item instanceof PoemItem && ((PoemItem) item).id == poem.id;
        }
        assertTrue(shown);
    }

    @Test
    public void openingAPoemListLoadsTheStoredReadMarks() throws Exception {
        // Article 7 is written straight into the read table before any screen opens, so the
        // presenter can only learn of it by loading storage.
        ReadTable.ReadRecord record = new ReadTable.ReadRecord();
        record.articleId = 7;
        record.readTime = System.currentTimeMillis();
        ReadRecordDao.insert(JobTestSupport.context(), record);
        try {
            Intent intent = new Intent(JobTestSupport.context(), CategoryDetailActivity.class);
            Robolectric.buildActivity(CategoryDetailActivity.class, intent).setup();
            ReadListPresenter marks = ReadListPresenter.getInstance(JobTestSupport.context());
            // The presenter is the shared instance from getInstance. Article 7 must become read
            // once loading finishes, while 8, never inserted, stays unread.
            assertTrue(JobTestSupport.idleUntil(() -> marks.isRead(7)));
            assertTrue(!marks.isRead(8));
        } finally {
            ReadRecordDao.delete(JobTestSupport.context(), 7); // Poem.db's helper outlives the test
        }
    }

    /**
     * Each call builds a new poetry screen for topic "2" with type 1 passed as the extra, so a
     * second call shows what the screen restored.
     */
    private static ActivityController<BBSViewPoetryActivity> openPoetry() {
        Topic topic = new Topic();
        topic.setTopicId("2");
        topic.setTitle("春日诗会");
        topic.setType(1);
        Intent intent = new Intent(JobTestSupport.context(), BBSViewPoetryActivity.class).putExtra("bbs_param_topic", topic);
        return Robolectric.buildActivity(BBSViewPoetryActivity.class, intent).setup();
    }

    @Test
    public void poetryCollectionReopensAtTheArticleLeftOff() throws Exception {
        JobTestSupport.login("qq-1002"); // the collection's maker adds poems to it
        // Fourteen poems are added through the server with the session cookie, so the list is long
        // enough to scroll past position 9. Each add must answer 200.
        for (int i = 1; i <= 14; i++) {
            URL add = new URL(System.getProperty("poem.server") + "/forum.example/api/article/add.do?topicId=2&content=poem" + i);
            HttpURLConnection http = (HttpURLConnection) add.openConnection();
            http.setRequestProperty("Cookie", SessionStore.getCookie());
            assertEquals(200, http.getResponseCode());
            http.disconnect();
        }
        ActivityController<BBSViewPoetryActivity> screen = openPoetry();
        RecyclerView recycler = screen.get().findViewById(R.id.view_poetry_recyclerView);
        assertTrue(JobTestSupport.idleUntil(() -> recycler.getAdapter().getItemCount() >= 11));
        LinearLayoutManager layout = (LinearLayoutManager) recycler.getLayoutManager();
        // Scrolling to 10 first gets that item laid out. scrollToPositionWithOffset(9, 0) then
        // puts item 9 at the top, and the screen is closed only once the first visible item is
        // exactly 9.
        recycler.scrollToPosition(10);
        assertTrue(JobTestSupport.idleUntil(() -> layout.findLastVisibleItemPosition() >= 10));
        layout.scrollToPositionWithOffset(9, 0);
        assertTrue(JobTestSupport.idleUntil(() -> layout.findFirstVisibleItemPosition() == 9));
        // Running pause, stop and destroy drives the lifecycle callbacks in which the screen can
        // keep its position before the second instance opens.
        screen.pause().stop().destroy();

        RecyclerView again = openPoetry().get().findViewById(R.id.view_poetry_recyclerView);
        LinearLayoutManager reopened = (LinearLayoutManager) again.getLayoutManager();
        // Item 9 must be visible and the first visible item must be above 0, so a list that
        // reopened at the top fails.
        assertTrue(JobTestSupport.idleUntil(() -> again.getAdapter().getItemCount() > 9
                && reopened.findFirstVisibleItemPosition() <= 9 && reopened.findLastVisibleItemPosition() >= 9
                && reopened.findFirstVisibleItemPosition() > 0));
    }
}
