/*
 * Reads paragraphs from a downloaded book database and runs paged full-text search across the
 * user's searchable downloaded items. A search walks the item list in order and queries each
 * item's full-text table with an offset and a limit. It turns each hit into a ReadingSearchResult
 * by looking up the hit's paragraph row. Where the walk stopped (item index, offset, last book id
 * and whether more remains) is stored in PreferenceFTS between calls. getNextSearchResults returns
 * nothing unless an earlier call left hasNextPage set. Bible items go through the Bible paragraph
 * model, and Dictionary items are skipped.
 */
package egw.estate.models;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import egw.estate.DatabaseHelper;
import egw.estate.DatabaseHelperExternal;
import egw.estate.ReadingSearchResult;
import egw.estate.Utilities;

import java.util.ArrayList;
import java.util.List;

public class ModelBookChapterParagraph {
    public static String TABLE = "paragraph";
    public static String COL_ID = "id";
    public static String COL_NUMBER = "number";
    public static String COL_CHAPTER_ID = "chapter_id";
    public static String COL_CSS_CLASSES = "css_classes";
    public static String COL_CONTENT = "content";
    public static String COL_PAGE = "page";
    public static String COL_PARAGRAPH_NUM = "para";

    /**
     * Returns a chapter's paragraphs in number order. The caller owns the cursor and must close
     * it.
     */
    public static Cursor getAllWhereChapterId(SQLiteDatabase db, int chapterId) {
        final String selection = COL_CHAPTER_ID + " = ? ";
        String[] selectionArgs = {String.valueOf(chapterId)};
        final String orderBy = COL_NUMBER;

        return db.query(TABLE, null, selection, selectionArgs, null, null, orderBy);
    }

    public static Cursor getOneWhereId(SQLiteDatabase db, int id) {
        final String selection = COL_ID + " = ? ";
        String[] selectionArgs = {String.valueOf(id)};

        return db.query(TABLE, null, selection, selectionArgs, null, null, null);
    }

    public static Cursor search(SQLiteDatabase db,
                                String query, int numPerPage, int lastKnownOffset) {
        // Android passes this string to SQLite's LIMIT as offset, count. With offset 12 and 20 per
        // page it becomes "12, 20", which skips the first 12 matches and returns up to 20.
        String lastLimit = String.valueOf(lastKnownOffset) + ", " + String.valueOf(numPerPage);
        // The search table is queried with MATCH, so it is a full-text table. snippet() wraps
        // matched terms in bold-italic tags and is read back as extract, while paragraph_id is
        // used later to find the paragraph row.
        String[] columns = {"content", "paragraph_id",
                "snippet(search, '<b><i>', '</i></b>' ) as extract"};
        String selection = "content MATCH ?";
        String[] selectionArgs = {query};

        return db.query("search", columns, selection, selectionArgs, null, null, null, lastLimit);
    }

    /**
     * Counts every match in one database with no limit. A null or empty cursor counts as 0, and
     * the cursor is closed even when reading it throws.
     */
    private static int getNumSearchResults(SQLiteDatabase db, String query) {
        String[] columns = {"COUNT(*) as num_results"};
        Cursor cursor = null;
        String selection = "content MATCH ?";
        String[] selectionArgs = {query};
        try {
            cursor = db.query("search", columns, selection, selectionArgs, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                return cursor.getInt(cursor.getColumnIndex("num_results"));
            } else {
                return 0;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Sums match counts over the user's searchable items, skipping Dictionary items. An item whose
     * database fails to open or query is printed and adds nothing, and each opened database is
     * closed.
     */
    public static int getNumSearchResultsForQuery(Context context,
                                                  DatabaseHelper dbHelper, DatabaseHelperExternal dbHelperExt,
                                                  String query) {
        List<ModelExtDownloadItem> searchableItems =
                PreferenceUser.getUser(context).getSearchableItems(dbHelperExt);
        SQLiteDatabase db;
        int num = 0;
        for (ModelExtDownloadItem item : searchableItems) {
            if (item.getType().equals("Dictionary")) {continue;}

            db = null;
            try {
                db = Utilities.openDownloadedDatabase(context, item, dbHelper, dbHelperExt);
                num += getNumSearchResults(db, query);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db != null) { db.close(); }
            }
        }

        return num;
    }

    public static List<ReadingSearchResult> getInitialSearchResults(Context context,
                                                                     DatabaseHelper dbHelper,
                                                                     DatabaseHelperExternal dbHelperExt,
                                                                     String query, int numPerPage) {

        // Calls setDefaults and saves before the first page, so the stored paging state is
        // whatever PreferenceFTS's defaults hold when the search starts.
        PreferenceFTS ftsPref = PreferenceFTS.getFTS(context);
        ftsPref.setDefaults();
        ftsPref.save();
        return getSearchResults(context, dbHelper, dbHelperExt, query, numPerPage);
    }

    public static List<ReadingSearchResult> getNextSearchResults(Context context,
                                                                  DatabaseHelper dbHelper,
                                                                  DatabaseHelperExternal dbHelperExt,
                                                                  String query, int numPerPage) {
        return getNextSearchResults(context, dbHelper, dbHelperExt, query, numPerPage, true);
    }

    public static List<ReadingSearchResult> getNextSearchResults(Context context,
                                                                  DatabaseHelper dbHelper,
                                                                  DatabaseHelperExternal dbHelperExt,
                                                                  String query, int numPerPage,
                                                                  boolean withContent) {
        PreferenceFTS ftsPref = PreferenceFTS.getFTS(context);
        // After the last page the walk stores hasNextPage as false, so further calls return an
        // empty list without opening any database.
        if (!ftsPref.hasNextPage()) {
            return new ArrayList<>();
        }

        return getSearchResults(context, dbHelper, dbHelperExt, query, numPerPage, withContent);
    }

    protected static List<ReadingSearchResult> getSearchResults(Context context,
                                                                 DatabaseHelper dbHelper,
                                                                 DatabaseHelperExternal dbHelperExt,
                                                                 String query, int numPerPage) {
        return getSearchResults(context, dbHelper, dbHelperExt, query, numPerPage, true);
    }

    protected static List<ReadingSearchResult> getSearchResults(Context context,
                                                                 DatabaseHelper dbHelper,
                                                                 DatabaseHelperExternal dbHelperExt,
                                                                 String query, int numPerPage,
                                                                 boolean withContent) {
        PreferenceUser user = PreferenceUser.getUser(context);
        // Only a single book (a unique id) restarts the loop; -1 and -2 page through several.
        if (user.getSearchMethod() >= 0) {
            PreferenceFTS ftsPref = PreferenceFTS.getFTS(context);
            // Only the loop position returns to the first item. The stored offset is kept and is
            // applied to that first item.
            ftsPref.setLastPositionInLoop(0);
            ftsPref.save();
        }
        List<ModelExtDownloadItem> searchableItems =
                user.getSearchableItems(dbHelperExt);
        return getSearchResultsFromDownloadedItems(
                context, searchableItems, dbHelper, dbHelperExt,
                query, numPerPage, withContent
        );
    }

    private static List<ReadingSearchResult> getSearchResultsFromDownloadedItems(
            Context context, List<ModelExtDownloadItem> searchableItems,
            DatabaseHelper dbHelper, DatabaseHelperExternal dbHelperExt, String query,
            int numPerPage, boolean withContent) {

        Cursor cursor = null;
        SQLiteDatabase db;
        List<ReadingSearchResult> chapterResults = new ArrayList<ReadingSearchResult>();
        List<ReadingSearchResult> bookResults = new ArrayList<ReadingSearchResult>();

        PreferenceFTS ftsPref = PreferenceFTS.getFTS(context);
        // The offset applies only to the first item the walk resumes at and is set to 0 once that
        // item has been searched.
        int lastKnownOffset = ftsPref.getLastOffset();
        int loopPosition = ftsPref.getLastPositionInLoop();
        int nextOffset = 0;

        // subList starts at the stored position, and loopPosition is advanced by hand for every
        // skipped or finished item. This keeps it equal to the current item's index in the full
        // list.
        for (ModelExtDownloadItem item :
                // Only run through items which haven't been looped over so far
                searchableItems.subList(loopPosition, searchableItems.size())) {
            // Dictionary cannot be FTS searched
            String type = item.getType();
            if (type.equals("Dictionary")) {
                loopPosition++;
                continue;
            }
            db = null;
            try {
                // If the item's database cannot be opened, the item is passed over and
                // loopPosition moves on.
                db = Utilities.openDownloadedDatabase(context, item, dbHelper, dbHelperExt);
            } catch (Exception e) {
                e.printStackTrace();
                loopPosition++;
                continue;
            }
            try {
                // Bible items use the search and result builder of ModelBibleBookChapterParagraph;
                // every other type uses this class's paragraph tables.
                if (type.equals("Bible")) {
                    cursor = ModelBibleBookChapterParagraph.search(db, query, numPerPage, lastKnownOffset);
                    chapterResults =
                            ModelBibleBookChapterParagraph.createParagraphListFromCursor(
                                    cursor, db, item, withContent);
                } else {
                    cursor = search(db, query, numPerPage, lastKnownOffset);
                    chapterResults =
                            createParagraphListFromCursor(cursor, db, item, withContent);
                }

                if (!chapterResults.isEmpty()) {
                    bookResults.addAll(chapterResults);
                }
                // Example with 20 per page and a resumed offset of 0: a book with 12 hits leaves
                // nextOffset at 12 and numPerPage at 8. The next book returns up to 8 hits; with 8
                // it sets nextOffset to 8 and numPerPage to 0, so the page is full.
                nextOffset = lastKnownOffset + chapterResults.size();
                lastKnownOffset = 0; // reset value to 0 for next iteration or else there will be no match
                numPerPage -= chapterResults.size();
            } catch (Exception e) {
                // If the search or the result building throws, nothing from this item is added and
                // nextOffset, numPerPage and lastKnownOffset keep their values.
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                // The cursor and database are closed for each item before the walk moves on.
                if (db != null) { db.close(); }
            }

            // While the page still has room, the walk moves on to the next item.
            if (numPerPage > 0 || loopPosition >= searchableItems.size()) {
                loopPosition++;
                continue;
            }

            // Save position
            ftsPref.setLastBookId(item.getUniqueId());
            // Once the page is full, the stored position stays on the current item with nextOffset
            // as its offset. In the example above the next page re-queries that book with LIMIT
            // "8, 20".
            ftsPref.setLastOffset(nextOffset);
            ftsPref.setLastPositionInLoop(loopPosition);
            ftsPref.setHasNextPage(true);
            ftsPref.save();
            return bookResults;
        }

        // Reaching the end of the list resets the stored position and clears hasNextPage, which
        // makes this page the last one.
        ftsPref.setLastBookId(-1);
        ftsPref.setLastOffset(0);
        ftsPref.setLastPositionInLoop(0);
        ftsPref.setHasNextPage(false);
        ftsPref.save();
        return bookResults;
    }

    private static List<ReadingSearchResult> createParagraphListFromCursor(Cursor cursor,
                                                                            SQLiteDatabase db,
                                                                            ModelExtDownloadItem item,
                                                                            boolean withContent)
            throws Exception {
        List<ReadingSearchResult> pList = new ArrayList<>();

        // For an empty cursor isAfterLast is already true, so the result is an empty list.
        cursor.moveToFirst();

        // Loop through all Paragraphs and add to the list
        while (!cursor.isAfterLast()) {
            int searchParagraphId =
                    cursor.getInt(cursor.getColumnIndex("paragraph_id"));
            String snippet =
                    cursor.getString(cursor.getColumnIndex("extract"));
            // Each hit costs one extra lookup of its paragraph row by id in the same database. If
            // that row is missing, reading it throws, the exception reaches the caller, and no
            // hits from this item are kept.
            Cursor paragraphCursor = ModelBookChapterParagraph.getOneWhereId(db, searchParagraphId);
            try {
                paragraphCursor.moveToFirst();
                ReadingSearchResult pHolder = new ReadingSearchResult();
                int paragraphNum = paragraphCursor.getInt(paragraphCursor.getColumnIndex(COL_PARAGRAPH_NUM));
                int pageNum = paragraphCursor.getInt(paragraphCursor.getColumnIndex(COL_PAGE));
                pHolder.downloadItemId = item.getId();
                pHolder.paragraphId = paragraphCursor.getInt(paragraphCursor.getColumnIndex(COL_ID));
                pHolder.chapterId = paragraphCursor.getInt(paragraphCursor.getColumnIndex(COL_CHAPTER_ID));
                // Without content only the ids are filled, which is enough to locate the
                // paragraph. With content, the code joins the item code, page and paragraph
                // number, so code XY, page 25 and paragraph 3 give "XY 25.3".
                if (withContent) {
                    pHolder.content = snippet;
                    pHolder.title = item.getTitle();
                    pHolder.code = item.getCode() + " " + pageNum + "." + paragraphNum;
                }
                pList.add(pHolder);
            } finally {
                if (paragraphCursor != null) {
                    paragraphCursor.close();
                }
            }

            cursor.moveToNext();
        }

        return pList;
    }
}
