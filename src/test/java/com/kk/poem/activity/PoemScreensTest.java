/*
 * Checks the poem screens. A hot list built from PoemHot entries parsed by Gson opens the detail
 * screen, and the classified browser keeps one highlighted pick across its pages. The recitation
 * lists count rows served by the server that JobTestSupport starts. Each test begins from
 * freshApp, and the recitation test stops the server in finally even if an assertion fails.
 */
package com.kk.poem.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.kk.poem.JobTestSupport;
import com.kk.poem.R;
import com.kk.poem.bean.ClassifiedCondition;
import com.kk.poem.net.netbean.PoemHotRet.PoemHot;
import com.kk.poem.util.ClassifiedConditionStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;

/** The poem screens the first commit opens: hot list, classified browsing, recording, recitations. */
@RunWith(RobolectricTestRunner.class)
public class PoemScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        JobTestSupport.freshApp();
    }

    @Test
    public void hotPoemOpensWithTheListAroundIt() {
        ArrayList<PoemHot> hot = new ArrayList<PoemHot>();
        // Gson.fromJson parses leniently, which is why unquoted keys and single-quoted values are
        // accepted here.
        for (String json : new String[]{"{poemId:10,mingcheng:'春晓',zuozhe:'孟浩然',chaodai:'唐'}",
                "{poemId:1,mingcheng:'静夜思',zuozhe:'李白',chaodai:'唐'}"}) {
            hot.add(new Gson().fromJson(json, PoemHot.class));
        }
        PoemHotListActivity screen = Robolectric.buildActivity(PoemHotListActivity.class,
                new Intent(app, PoemHotListActivity.class).putParcelableArrayListExtra("param_poem_list_serial", hot))
                .setup().get();
        ListView list = (ListView) screen.findViewById(R.id.list_content);
        assertEquals(2, list.getAdapter().getCount());

        // Row 1 is the entry with poemId 1, so the detail screen must open with _id 1.
        shadowOf(list).performItemClick(1);

        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(1, opened.getIntExtra("_id", 0));
        // The static id list becomes a leading -1 followed by the list's ids in row order: here
        // -1, 10, 1.
        assertEquals(Arrays.asList(-1, 10, 1), new ArrayList<Integer>(DetailActivity.POEM_IDS));
    }

    private static int textColorOf(Fragment page, int row) {
        ListView list = (ListView) page.getView().findViewById(R.id.list_content);
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.item_text))
                .getCurrentTextColor();
    }

    @Test
    public void aPickOnOnePageClearsTheHighlightOfTheOthers() throws Exception {
        ClassifiedCondition saved = new ClassifiedCondition();
        saved.mFenlei = "送别";
        // Saving a condition with this mFenlei before the screen opens makes that category's row
        // start highlighted.
        ClassifiedConditionStore.save(app, saved);
        ActivityController<PoemClassifiedActivity> controller =
                Robolectric.buildActivity(PoemClassifiedActivity.class).setup();
        // Fragment views and lists are read only after the data loader has finished.
        JobTestSupport.awaitDataLoader();
        PoemClassifiedActivity screen = controller.get();
        // Fragment order is relied on: index 0 must be the dynasty page and index 2 the category
        // page, as the instanceof checks confirm.
        Fragment dynasties = screen.getSupportFragmentManager().getFragments().get(0);
        Fragment categories = screen.getSupportFragmentManager().getFragments().get(2);
        assertTrue(dynasties instanceof PoemClassifiedChaodaiFragment);
        assertTrue(categories instanceof CategoryFragment);
        int highlight = app.getResources().getColor(R.color.yellow_cead53);
        ListView categoryList = (ListView) categories.getView().findViewById(R.id.list_content);
        // The loop records the last row drawn in the highlight colour; if no row is highlighted it
        // stays at -1 and the assertion fails.
        int farewell = -1;
        for (int i = 0; i < categoryList.getAdapter().getCount(); i++) {
            if (textColorOf(categories, i) == highlight) {
                farewell = i;
            }
        }
        assertNotEquals(-1, farewell);

        shadowOf((ListView) dynasties.getView().findViewById(R.id.list_content)).performItemClick(0);
        assertEquals(CategoryDetailActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Leaving for the detail screen and coming back runs the full restart path, after which
        // the highlight must be redrawn.
        controller.pause().stop().restart().start().resume();

        assertEquals(highlight, textColorOf(dynasties, 0));
        // The new pick on the dynasty page must clear the saved category highlight, so only one
        // page shows a pick.
        assertNotEquals(highlight, textColorOf(categories, farewell));
    }

    /** Opens a recitation list and counts its rows once its requests are answered. */
    private int recitationsShown(final Class<? extends PoemHotRecordListActivity> screenClass,
                                 final int poemId, int requests) throws Exception {
        // openAndAwait builds the screen and waits for the given number of server requests before
        // the rows are counted.
        PoemHotRecordListActivity screen = ServerScreens.openAndAwait(() -> Robolectric.buildActivity(screenClass,
                new Intent(app, screenClass).putExtra("_id", poemId)).setup().get(), requests);
        Fragment list = screen.getSupportFragmentManager().findFragmentById(R.id.content_layout);
        ListView rows = (ListView) list.getView().findViewById(R.id.poem_record_list);
        // The list's adapter is wrapped in a HeaderViewListAdapter because the list has headers;
        // counting the wrapped adapter leaves header and footer rows out.
        return ((HeaderViewListAdapter) rows.getAdapter()).getWrappedAdapter().getCount();
    }

    @Test
    public void theRecitationsOfOnePoemAreListedApart() throws Exception {
        JobTestSupport.startServer();
        try {
            // The seed has one recitation, of poem 1; the latest list also loads the reciters.
            assertEquals(1, recitationsShown(PoemHotRecordListActivity.class, 0, 2));
            // Poem 1 has the seeded recitation, while poem 10 has none and must show an empty
            // list.
            assertEquals(1, recitationsShown(PoemRecordArticleListActivity.class, 1, 1));
            assertEquals(0, recitationsShown(PoemRecordArticleListActivity.class, 10, 1));
        } finally {
            JobTestSupport.stopServer();
        }
    }
}
