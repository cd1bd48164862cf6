/*
 * Builds SQL selections over the poem table and maps each result row to a PoemItem. Every query
 * goes through query, which reads the same ten columns by position. queryPoems assembles an AND of
 * filters with bound arguments. The filter tables poem_fenlei, poem_congshu and poem_keben are
 * reached through subqueries on poem_id.
 */
package com.kk.poem.data.db;

import android.database.Cursor;
import android.text.TextUtils;

import com.kk.poem.data.entity.poem.PoemItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The poem table of the poem database and its filter tables (dynasty, category, collection,
 * textbook). Rows are always read whole.
 */
public class PoemTable {

    static final String TABLE = "poem";

    /**
     * The order matters: query reads the columns by position, 0 for _id through 9 for ticai, so
     * adding or moving a column means changing the indexes there too.
     */
    private static final String[] COLUMNS = {"_id", "mingcheng", "zuozhe", "chaodai", "zhaiyao",
            "yuanwen", "shipin", "display", "popularity", "ticai"};

    private PoemTable() {
    }

    static PoemItem getPoem(LiteDatabaseHelper helper, int id) {
        // No match gives an empty PoemItem with id 0, which callers treat as not found.
        List<PoemItem> poems = query(helper, "_id = ?", new String[]{String.valueOf(id)}, null);
        return poems.isEmpty() ? new PoemItem() : poems.get(0);
    }

    static List<PoemItem> getSectionPoems(LiteDatabaseHelper helper, int sectionId) {
        // The IN subquery returns each poem once, in id order, even if section_poem lists it more
        // than once.
        return query(helper, "_id IN (SELECT poem_id FROM section_poem WHERE section_id = ?)",
                new String[]{String.valueOf(sectionId)}, null);
    }

    /**
     * Poems matching every non-empty filter, in id order. A non-empty all ignores the filters.
     * limit is an "offset, count" clause.
     */
    public static List<PoemItem> queryPoems(LiteDatabaseHelper helper, String dynasty, String author,
                                            String category, String collection, String textbook,
                                            String limit, String all) {
        StringBuilder selection = new StringBuilder();
        List<String> args = new ArrayList<String>();
        // A non-empty all adds no filter, so the selection stays empty and the query covers every
        // poem, still paged by limit.
        if (TextUtils.isEmpty(all)) {
            addFilter(selection, args, "chaodai = ?", dynasty);
            addFilter(selection, args, "zuozhe = ?", author);
            addFilter(selection, args, "_id IN (SELECT poem_id FROM poem_fenlei WHERE name = ?)", category);
            addFilter(selection, args, "_id IN (SELECT poem_id FROM poem_congshu WHERE name = ?)", collection);
            addFilter(selection, args, "_id IN (SELECT poem_id FROM poem_keben WHERE name = ?)", textbook);
        }
        // An empty selection becomes null, so no WHERE clause is written; the args array is then
        // empty too.
        return query(helper, selection.length() == 0 ? null : selection.toString(),
                args.toArray(new String[0]), limit);
    }

    private static void addFilter(StringBuilder selection, List<String> args, String clause, String value) {
        // Null and empty values both skip the filter.
        if (!TextUtils.isEmpty(value)) {
            // Dynasty 唐 and author 李白 give "chaodai = ? AND zuozhe = ?" with args [唐, 李白]; clause
            // and argument are added together, so their order always matches.
            if (selection.length() > 0) {
                selection.append(" AND ");
            }
            selection.append(clause);
            args.add(value);
        }
    }

    /** The poems that match a selection, in id order, at most {@code limit} (null: all). */
    public static List<PoemItem> query(LiteDatabaseHelper helper, String selection, String[] args, String limit) {
        List<PoemItem> poems = new ArrayList<PoemItem>();
        // Ordered by _id. limit becomes the LIMIT clause, where "40, 20" skips 40 rows and returns
        // the next 20; null returns all.
        Cursor cursor = helper.getDatabase().query(TABLE, COLUMNS, selection, args, null, null, "_id", limit);
        try {
            while (cursor.moveToNext()) {
                PoemItem poem = new PoemItem();
                poem.id = cursor.getInt(0);
                poem.title = cursor.getString(1);
                poem.author = cursor.getString(2);
                poem.dynasty = cursor.getString(3);
                poem.summary = cursor.getString(4);
                poem.content = cursor.getString(5);
                // cacheFlag comes from the shipin column and displayFlag from display.
                poem.cacheFlag = cursor.getInt(6);
                poem.displayFlag = cursor.getInt(7);
                poem.popularity = cursor.getInt(8);
                poem.type = cursor.getInt(9);
                poems.add(poem);
            }
        } finally {
            cursor.close();
        }
        return poems;
    }
}
