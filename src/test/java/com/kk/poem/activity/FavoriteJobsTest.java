/*
 * Drives the favourites screen, PoemReadListActivity, and the favourite buttons of the detail and
 * category screens through Robolectric, with a server and a fresh app for each test. favourite()
 * adds favourites straight through SyncManager. openList() builds a new list screen and destroys
 * the one before it. titles() lays the list out and reads its row titles until the expected number
 * shows. Login goes through JobTestSupport and then the confirm dialog it leaves open: ok keeps
 * the local favourites for the new account, cancel drops them.
 */
package com.kk.poem.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.kk.poem.JobTestSupport;
import com.kk.poem.R;
import com.kk.poem.bean.Condition;
import com.kk.poem.data.db.LiteDatabaseHelper;
import com.kk.poem.manager.sync.FavoriteEntry;
import com.kk.poem.manager.sync.FavoriteSyncHelper;
import com.kk.poem.manager.sync.SyncUtils;
import com.lorvalin.favorite.SyncIdGenerator;
import com.lorvalin.favorite.SyncManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Jobs F1–F4: the favourites list, removing a row, the cloud sync button, keeping local favourites at login. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteJobsTest {
    /**
     * The list screen opened last; openList() destroys it before building the next. JUnit makes a
     * new test instance for each test, so this starts null every time.
     */
    private ActivityController<PoemReadListActivity> screen;

    /**
     * Runs before each test, in this order: the server, then a fresh app, then the favourite sync
     * connection the favourites code uses, so every test starts from the same state.
     */
    @Before
    public void setUp() throws Exception {
        JobTestSupport.startServer();
        JobTestSupport.freshApp();
        // as the application does at start
        FavoriteSyncHelper.getInstance(JobTestSupport.context()).connectSync(true, false);
    }

    /**
     * Stops the server started in setUp. The list screen held in the screen field is left as it
     * is.
     */
    @After
    public void tearDown() throws Exception {
        JobTestSupport.stopServer();
    }

    /**
     * Adds each poem id as a favourite under a new sync id, in the order given. With the 2 ms
     * pause, favourite(1, 3, 10) makes 10 the newest, so the list shows poem 10 first and poem 1
     * last.
     */
    private static void favourite(int... poemIds) throws InterruptedException {
        SyncManager manager = SyncManager.getInstance(JobTestSupport.context());
        for (int id : poemIds) {
            manager.addItem(SyncIdGenerator.next(), FavoriteEntry.create(id));
            Thread.sleep(2); // distinct times: the list shows the newest first
        }
    }

    /** Opens the favourites screen, closing the one opened before: the screens share the list callback's map. */
    private PoemReadListActivity openList() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        // setup() takes the activity through create, start and resume, so the list begins loading
        // at once.
        screen = Robolectric.buildActivity(PoemReadListActivity.class).setup();
        return screen.get();
    }

    /** The titles the list shows, once it shows {@code count} rows with titles. */
    private static List<String> titles(PoemReadListActivity list, int count) throws InterruptedException {
        ListView view = list.findViewById(R.id.poem_readlist_lsw);
        List<String> titles = new ArrayList<>();
        // Each pass clears the titles and reads them again, because the rows can fill in over
        // several idle rounds. The wait ends only when there are exactly count rows and none still
        // shows the placeholder title.
        JobTestSupport.idleUntil(() -> {
            titles.clear();
            // Under Robolectric a ListView has no child views until it is measured and laid out.
            // The 480 by 1600 box is tall enough for the few rows these tests make, so
            // getChildCount() counts every row.
            view.measure(0, 0);
            view.layout(0, 0, 480, 1600);
            for (int i = 0; i < view.getChildCount(); i++) {
                titles.add(((TextView) view.getChildAt(i).findViewById(R.id.item_mingcheng)).getText().toString());
            }
            // With count 0 this holds as soon as the list has no rows, which is how the last test
            // checks for an empty list.
            return titles.size() == count && !titles.contains(list.getString(R.string.poem_title_empty));
        });
        return titles;
    }

    @Test
    public void favouritesListShowsLocalPoemsAndFetchesOneTheDatabaseLacks() throws Exception {
        // Deletes poem 3 from the local poem database, so the list has to fetch that title from
        // the server. 早发白帝城 in the expected titles is that fetched row.
        String db = LiteDatabaseHelper.getInstance().getDbDir() + "poem_lite.db";
        // try-with-resources closes the database before the favourites are added and the screen
        // opens.
        try (SQLiteDatabase lite = SQLiteDatabase.openDatabase(db, null, SQLiteDatabase.OPEN_READWRITE)) {
            lite.delete("poem", "_id = 3", null);
        }
        favourite(1, 3, 10);
        // Newest first: poem 10, then 3, then 1.
        assertEquals(List.of("春晓", "早发白帝城", "静夜思"), titles(openList(), 3));
    }

    @Test
    public void swipingARowOpenAndTappingDeleteRemovesTheFavourite() throws Exception {
        favourite(1, 10);
        PoemReadListActivity list = openList();
        // Waits for both rows before touching them, so getChildAt(0) is the newest favourite, poem
        // 10.
        titles(list, 2);
        View row = ((ListView) list.findViewById(R.id.poem_readlist_lsw)).getChildAt(0);
        ((SwipeLayout) row.findViewById(R.id.swipe)).open(false);
        row.findViewById(R.id.item_swipe_delete_btn).performClick();
        // The first check reads the same screen. The second opens a new screen, to show the
        // removal reached storage and not only the adapter.
        assertEquals(List.of("静夜思"), titles(list, 1));
        assertEquals(List.of("静夜思"), titles(openList(), 1));
    }

    @Test
    public void syncButtonSendsALocalUserToLoginAndSyncsASignedInOne() throws Exception {
        favourite(1);
        PoemReadListActivity local = openList();
        // With no signed-in user, the sync button starts LoginActivity instead of syncing.
        local.findViewById(R.id.fav_sync).performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(local).getNextStartedActivity().getComponent().getClassName());

        // Signing in while local favourites exist leaves a confirm dialog, and ok keeps the
        // favourites for the new account.
        JobTestSupport.login("qq-1001");
        ShadowDialog.getLatestDialog().findViewById(R.id.view_confirm_ok).performClick();
        // A new screen, so that it reads the signed-in state.
        PoemReadListActivity list = openList();
        list.findViewById(R.id.fav_sync).performClick();
        // Waits for the success toast. The null check comes first because getTextOfLatestToast has
        // nothing to read before any toast has shown.
        assertTrue(JobTestSupport.idleUntil(() -> ShadowToast.getLatestToast() != null
                && list.getString(R.string.sync_sync_success).equals(ShadowToast.getTextOfLatestToast())));
        // Once sync ends, the sync button is back and the syncing indicator is hidden.
        assertEquals(View.VISIBLE, list.findViewById(R.id.fav_sync).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.fav_syncing).getVisibility());
    }

    @Test
    public void loginAsksToKeepLocalFavouritesAndDiscardDropsThem() throws Exception {
        favourite(1);
        JobTestSupport.login("qq-1001");
        ShadowDialog.getLatestDialog().findViewById(R.id.view_confirm_ok).performClick();
        // Poem 1, kept at login, now shows for the signed-in user.
        assertEquals(List.of("静夜思"), titles(openList(), 1));

        // logging out connects the local account again, which the kept favourites have left
        MineInfoEditActivity edit = Robolectric.buildActivity(MineInfoEditActivity.class).setup().get();
        // After logout the local account is connected again. It has no favourites left, because
        // they moved with the login.
        edit.findViewById(R.id.logout_btn).performClick();
        PoemReadListActivity empty = openList();
        // The empty view shows the fav_null text once the list is known to be empty.
        assertTrue(JobTestSupport.idleUntil(() -> empty.getString(R.string.fav_null).equals(
                ((TextView) empty.findViewById(R.id.emptyView)).getText().toString())));
        // A new local favourite, poem 10, which the next login discards by choosing cancel.
        favourite(10);
        JobTestSupport.login("qq-1002");
        ShadowDialog.getLatestDialog().findViewById(R.id.view_confirm_cancel).performClick();
        PoemReadListActivity dropped = openList();
        assertTrue(JobTestSupport.idleUntil(() -> dropped.getString(R.string.fav_null).equals(
                ((TextView) dropped.findViewById(R.id.emptyView)).getText().toString())));
    }

    /**
     * Returns the resource id the button's drawable was built from, read through the Robolectric
     * shadow. Comparing ids tells the added icon from the not-added one.
     */
    private static int iconOf(View button) {
        return shadowOf(((ImageView) button).getDrawable()).getCreatedFromResId();
    }

    /** The favourite button of the category list's row of a poem, once it shows the icon; null if it doesn't. */
    private static View rowButton(ListView list, String title, int icon) throws InterruptedException {
        // A one-element array, so the lambda can store the button it finds; a local variable it
        // captures must be effectively final.
        View[] button = new View[1];
        // Returns the button only once the wait succeeds, else null. A caller then fails either at
        // assertNotNull or when it calls performClick.
        return JobTestSupport.idleUntil(() -> {
            list.measure(0, 0);
            list.layout(0, 0, 480, 1600);
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView name = list.getChildAt(i).findViewById(R.id.item_mingcheng);
                // If several rows carry the title, the last one found wins.
                if (name != null && title.equals(name.getText().toString())) {
                    button[0] = list.getChildAt(i).findViewById(R.id.item_readlist_add_btn);
                }
            }
            return button[0] != null && iconOf(button[0]) == icon;
        }) ? button[0] : null;
    }

    @Test
    public void aSyncedFavouriteShowsAsFavouriteAndEachToggleFlipsIt() throws Exception {
        // Signs in before adding the favourite, so no keep-or-discard dialog appears and poem 10
        // belongs to the signed-in account.
        JobTestSupport.login("qq-1001");
        favourite(10);
        PoemReadListActivity list = openList();
        list.findViewById(R.id.fav_sync).performClick();
        // Waits for the sync to finish, so the favourite is synced before the detail screen reads
        // it.
        assertTrue(JobTestSupport.idleUntil(() -> list.getString(R.string.sync_sync_success).equals(ShadowToast.getTextOfLatestToast())));

        // the detail bar: a synced favourite (status 2) is a favourite; taps remove, then add
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class,
                new Intent(JobTestSupport.context(), DetailActivity.class).putExtra("_id", 10)).setup().get();
        View button = detail.findViewById(R.id.bar_readlist_btn);
        // The filled added icon shows the synced favourite is seen as a favourite.
        assertTrue(JobTestSupport.idleUntil(() -> iconOf(button) == R.drawable.detail_bar_readlist_added_slt));
        TextView tip = detail.findViewById(R.id.bar_readlist_add_tips_text);
        // The first tap removes the favourite: the tip shows fav_del_success and the plain icon
        // returns. The second tap adds it back with fav_add_success.
        button.performClick();
        assertTrue(JobTestSupport.idleUntil(() -> detail.getString(R.string.fav_del_success).equals(tip.getText().toString())));
        assertEquals(R.drawable.detail_bar_readlist_slt, iconOf(button));
        button.performClick();
        assertTrue(JobTestSupport.idleUntil(() -> detail.getString(R.string.fav_add_success).equals(tip.getText().toString())));
        assertEquals(R.drawable.detail_bar_readlist_added_slt, iconOf(button));

        // a category list row: only the favourite's row is marked; a tap removes it
        Condition seasons = new Condition();
        // The 四季 category lists both 山行 and 春晓. Only 春晓, poem 10, is a favourite, so only its row
        // carries the added icon.
        seasons.mFenlei = "四季";
        CategoryDetailActivity category = Robolectric.buildActivity(CategoryDetailActivity.class,
                new Intent(JobTestSupport.context(), CategoryDetailActivity.class).putExtra("condition", seasons)).setup().get();
        ListView rows = category.findViewById(R.id.poems_lsw);
        assertNotNull(rowButton(rows, "山行", R.drawable.item_search_add_slt));
        // Tapping the added icon removes the favourite, and that row then shows the add icon.
        rowButton(rows, "春晓", R.drawable.search_item_added_normal).performClick();
        assertNotNull(rowButton(rows, "春晓", R.drawable.item_search_add_slt));
        // After that removal the favourites list has no rows.
        assertEquals(List.of(), titles(openList(), 0));
    }
}
