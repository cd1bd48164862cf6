/*
 * Checks the poem database queries under Robolectric. Before each test, the bundled poem and
 * dictionary databases are copied from the assets into the helper's database folder. Each test
 * then issues asynchronous loads and blocks in await until the callback has delivered a result on
 * the main looper. The query helper turns a filtered queryPoems call into a plain list of poem
 * ids, so the browse cases compare lists directly. Section lookups, checksum checks and add-on
 * package loads go straight to LiteDatabaseHelper, ZhujieLoader or PoemRequestManager, which are
 * all shared singletons.
 */
package com.kk.poem.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.kk.poem.data.author.model.AuthorItem;
import com.kk.poem.data.db.LiteDatabaseHelper;
import com.kk.poem.data.db.SectionTable;
import com.kk.poem.data.entity.category.Chaodai;
import com.kk.poem.data.entity.poem.PoemItem;
import com.kk.poem.data.model.textbook.TextbookItem;
import com.kk.poem.data.zhujie.model.ZhujieItem;
import com.kk.poem.db.dict.DictDatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The poem database as the browse screens, the search and the detail page query it. */
@RunWith(RobolectricTestRunner.class)
public class DataLoaderTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Process singleton shared by every test; its getDbDir string is concatenated directly with
     * the file names in setup.
     */
    private final LiteDatabaseHelper lite = LiteDatabaseHelper.getInstance();

    /** Copies the assets to the database folder as the splash does. */
    @Before
    public void copyDatabases() throws Exception {
        // Both helpers are reset before their database files are overwritten by the copy below.
        lite.reset();
        DictDatabaseHelper.getInstance().reset();
        // Both files go to the same folder; transferTo streams the whole asset, and
        // try-with-resources closes both streams even when the copy throws, which then fails the
        // test setup.
        for (String name : new String[]{"poem_lite.db", "poem_zidian.db"}) {
            try (InputStream in = context.getAssets().open(name);
                 OutputStream out = new FileOutputStream(lite.getDbDir() + name)) {
                in.transferTo(out);
            }
        }
    }

    /**
     * Starts the request and pumps the main looper until its callback fills box: box[0] holds the
     * boxed result code and stays null until the call, box[1] holds the payload. The loop gives up
     * after 6000 rounds of about 10 ms, roughly a minute. The callback also asserts that it runs
     * on the main looper, so a result delivered on a worker thread fails the test.
     */
    private Object await(int code, Request request) throws InterruptedException {
        final Object[] box = new Object[2];
        request.send(new RequestCallbacks.Callback() {
            @Override
            public void onResult(int resultCode, Object result) {
                assertEquals(Looper.getMainLooper(), Looper.myLooper());
                box[0] = resultCode;
                box[1] = result;
            }
        });
        for (int i = 0; i < 6000 && box[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The int code is boxed to Integer, so it compares equal to the stored code; a timeout
        // leaves null and fails here.
        assertEquals(code, box[0]);
        return box[1];
    }

    /**
     * Lets callers pass the call as a lambda, so await can create the callback first and then
     * start the request with it.
     */
    private interface Request {
        void send(RequestCallbacks.Callback callback);
    }

    /**
     * Every call uses request code 5 and the same fixed long argument. A null or empty string
     * leaves a filter unset. limit is an "offset, count" string: "40, 40" asks for the page after
     * the first 40. The returned PoemItems are reduced to their ids in the order they come back.
     */
    private List<Integer> query(final String dynasty, final String author, final String category,
                                final String collection, final String textbook, final String limit,
                                final String all) throws InterruptedException {
        List<Integer> ids = new ArrayList<Integer>();
        for (Object poem : (List<?>) await(5, callback -> DataLoader.getInstance().queryPoems(5, dynasty,
                author, category, collection, textbook, limit, 20519L, all, callback))) {
            ids.add(((PoemItem) poem).id);
        }
        return ids;
    }

    @Test
    public void browseFiltersAndPaging() throws Exception {
        assertEquals(List.of(1, 2, 3, 4, 5), query(null, "李白", null, null, null, "0, 40", null));
        assertEquals(List.of(28, 29, 30), query("宋", "苏轼", "", null, null, "0, 40", null));
        assertEquals(List.of(18, 19), query(null, null, null, null, "一年级上册", "0, 40", null));
        assertEquals(List.of(28, 33), query(null, null, null, "宋词三百首", null, "0, 40", null));
        assertEquals(List.of(4, 5, 20, 36), query(null, null, "送别", null, null, "0, 40", null));
        // Filters combine with AND: a dynasty plus a collection that holds none of that dynasty's
        // poems yields an empty list.
        assertEquals(List.of(), query("唐", null, null, "宋词三百首", null, "0, 40", null));
        // a non-empty "all" drops the filters; pages follow each other without overlap
        List<Integer> first = query("唐", null, null, null, null, "0, 40", "all_poems");
        // The second page starts at offset 40 with no filters, so it holds the rows after the
        // first 40, here ids 41 to 45.
        List<Integer> second = query(null, null, null, null, null, "40, 40", null);
        assertEquals(40, first.size());
        assertEquals(List.of(41, 42, 43, 44, 45), second);

        // Load code 1 fetches one poem by id, and cacheFlag is 1 for a poem that was found.
        PoemItem poem = (PoemItem) await(1, callback -> DataLoader.getInstance().load(1, 1, 24615L, callback));
        assertEquals("静夜思", poem.title);
        assertEquals("唐", poem.dynasty);
        assertEquals(1, poem.cacheFlag);
        assertTrue(poem.content.startsWith("床前明月光"));
        // An unknown id still yields a PoemItem rather than null, with id 0.
        assertEquals(0, ((PoemItem) await(52, callback -> DataLoader.getInstance().load(52, 999, 5L, callback))).id);
    }

    @Test
    public void browseLists() throws Exception {
        // The list loaders take a request code and a fixed long argument; each list is checked
        // only by its first element or its size.
        List<?> dynasties = (List<?>) await(7, callback -> DataLoader.getInstance().load(7, 65535L, callback));
        assertEquals("先秦", ((Chaodai) dynasties.get(0)).name);
        List<?> textbooks = (List<?>) await(11, callback -> DataLoader.getInstance().loadTextbookList(11, 65535L, callback));
        assertEquals("小学", ((TextbookItem) textbooks.get(0)).indexLabel);
        assertEquals(5, ((List<?>) await(10, callback -> DataLoader.getInstance().loadDynastyList(10, 65535L, callback))).size());
        assertEquals(15, ((List<?>) await(9, callback -> DataLoader.getInstance().loadCategoryList(9, 65535L, callback))).size());
        // If no author matches, su stays null and the letter check throws a NullPointerException
        // instead of failing an assertion.
        AuthorItem su = null;
        for (Object author : (List<?>) await(8, callback -> PoemRequestManager.getInstance().request(8, 6L, callback))) {
            if ("苏轼".equals(((AuthorItem) author).name)) {
                su = (AuthorItem) author;
            }
        }
        assertEquals("S", su.letter);
    }

    @Test
    public void searchSectionsHoldEveryPoemWithTheCharacter() {
        // The section is looked up by the character's code point. Its count must equal the number
        // of poems returned for it, and each poem must contain the character in its title or
        // author. A character with no section gives null.
        SectionTable.SectionInfo section = lite.getSection("月".codePointAt(0), 3L);
        List<PoemItem> poems = lite.getPoems(section.id, 8207L);
        assertEquals(section.count, poems.size());
        Set<Integer> ids = new HashSet<Integer>();
        for (PoemItem poem : poems) {
            assertTrue((poem.title + poem.author).contains("月"));
            ids.add(poem.id);
        }
        assertEquals(Set.of(14, 28), ids);
        assertNull(lite.getSection("x".codePointAt(0), 3L));
        // getPoem also answers an unknown id with an item whose id is 0.
        assertEquals(0, lite.getPoem(999, 20519L).id);
    }

    @Test
    public void copiedDatabasesMatchTheSplashCrc() throws Exception {
        // Each .info file holds the expected checksum as decimal text; trim drops a trailing
        // newline before parsing. The helper's getCrc must equal it after the copy made in setup.
        assertEquals(Long.parseLong(new String(Files.readAllBytes(Paths.get("src/main/assets/poem_lite.info"))).trim()),
                lite.getCrc());
        DictDatabaseHelper dict = DictDatabaseHelper.getInstance();
        assertEquals(Long.parseLong(new String(Files.readAllBytes(Paths.get("src/main/assets/poem_zidian.info"))).trim()),
                dict.getCrc());
    }

    @Test
    public void contentPackagesAreReadOnceInstalled() throws Exception {
        // The package file is deleted first, so the loader must return null content without it,
        // and must read the file once it is copied in, with no reset in between.
        File installed = new File(lite.getDbDir() + "poem_zhujie.db");
        installed.delete();
        assertNull(((ZhujieItem) await(3, callback -> ZhujieLoader.getInstance().load(3, 1, 2L, callback))).content);
        Files.copy(Paths.get("stubs/server/data/files/download.example/package/poem_zhujie.db"), installed.toPath());
        ZhujieItem item = (ZhujieItem) await(3, callback -> ZhujieLoader.getInstance().load(3, 1, 2L, callback));
        assertTrue(item.content.contains("静夜思"));
        // Poem 45 has no entry in the installed package, so its content is also null.
        assertNull(((ZhujieItem) await(3, callback -> ZhujieLoader.getInstance().load(3, 45, 2L, callback))).content);
        // The author load with code 51 returns an item whose info is null.
        assertNull(((AuthorItem) await(51, callback -> PoemRequestManager.getInstance().load(51, "李白", 67L, callback))).info);
    }
}
