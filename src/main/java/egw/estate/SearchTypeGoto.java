package egw.estate;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;

import egw.estate.models.ModelBibleBook;
import egw.estate.models.ModelBibleBookChapterParagraph;
import egw.estate.models.ModelBookChapterParagraph;
import egw.estate.models.ModelDevotionalBook;
import egw.estate.models.ModelDevotionalBookChapterParagraph;
import egw.estate.models.ModelExtDownloadItem;

import java.sql.SQLException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchTypeGoto extends SearchType {

    private static final boolean LOGV = false;
    private static final String TAG = "EGW.SearchTypeGoto";

    /**
     * Lazy and barred from ':' and '.', so the book stops before the first digits that can end the
     * input or precede a separator. Only one space is swallowed here: for "ABC  12" the group
     * grows to "ABC " and the trim in parseGoToInput leaves "ABC".
     */
    private static final String REGEX_BOOK = "([^:\\.]+?) ?";
    private static final String REGEX_PAGE = "(\\d+)";
    /**
     * Either ':' or '.' separates page from paragraph, and group 4 holds the paragraph, so "ABC
     * 123.4" and "ABC 123:4" both give page "123" and paragraph "4".
     */
    private static final String REGEX_PARAGRAPH = "([:\\.](.+))?";

    /**
     * The book group may hold spaces and '/', so input meant for other formats can match too. "ABC
     * 3 15" parses as book "ABC 3", page "15", which is why onSearch tries the devotional form
     * first.
     */
    public static final String REGEX_GO_TO_INPUT =
            REGEX_BOOK + REGEX_PAGE + REGEX_PARAGRAPH;

    /**
     * Groups are book, month, day and year, with an optional comma after the day. "ABC Jan 5,
     * 1901" gives month "Jan", day "5", year "1901".
     */
    public static final String REGEX_GO_TO_INPUT_FOR_PERIODICAL =
            "(\\S+) (\\S+) (\\d+),? (\\d+)";

    /**
     * The book is everything before the first space followed by a digit, so "1 John 3:16" gives
     * book "1 John", chapters "3", verses "16". Chapters take anything up to a colon. Input
     * without a space-digit, such as "Genesis", does not match.
     */
    public static final String REGEX_GO_TO_INPUT_FOR_BIBLE =
            "(^.*?(?= \\d+)) ([^:]+)(:(.+))?";

    /**
     * The month is a number or a word, and an optional day follows after '/' or a space. "ABC
     * 3/15" and "ABC March 15" both give day "15", while "ABC 3" leaves day null.
     */
    public static final String REGEX_GO_TO_INPUT_FOR_DEVOTIONAL =
            "(\\S+) ([A-Za-z0-9]+)((/| )(\\d+))?";


    /**
     * Bound to the main looper so onSearch can show its toast from the worker thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private SQLiteDatabase mBible;

    public SearchTypeGoto(Context context) {
        super(context);
    }

    @Override
    public int getImageResource() {
        // Black icon when any item is installed, white otherwise. Each call queries the database
        // through isInstalled.
        return (isInstalled() ? R.drawable.go_to_black : R.drawable.go_to_white);
    }

    @Override
    public int getHintText() {
        return R.string.search_hint_goto;
    }

    /**
     * Open or return a reference to the database to the selected Bible. It's mainly used by calling
     * {@link android.database.sqlite.SQLiteQueryBuilder}.
     *
     * @return
     */
    private SQLiteDatabase getBible() {
        SQLiteDatabase bible;
        if (this.mBible != null) {
            // We already opened a reference to the database.
            bible = this.mBible;
        } else {
            List<ModelExtDownloadItem> bibles =
                    ModelExtDownloadItem.getAllWhereType(getContext(), EGWApplication.getInstance().mDbHelperExt,
                            "Bible");
            // When no Bible is downloaded the field stays null, so the lookup runs again on the
            // next call and a later download is picked up.
            if (bibles.isEmpty()) {
                bible = null;
            } else {
                // Only the first Bible in the list is ever opened, and the connection is kept for
                // the life of this object.
                this.mBible = Utilities.openDownloadedDatabase(getContext(),
                        bibles.get(0),
                        EGWApplication.getInstance().mDbHelper,
                        EGWApplication.getInstance().mDbHelperExt);
                bible = this.mBible;
            }
        }
        return bible;
    }

    @Override
    public Cursor getSearchSuggestions(String query) {
        // Both suggestion queries project the same four aliased columns in the same order, so
        // merged rows read the same way.
        Cursor cItem = getItemSearchSuggestions(query);
        Cursor cBible = getBibleSearchSuggestions(query);

        // Merged only when a Bible database exists; otherwise the item cursor is returned alone
        // and may be null after a failed query.
        if (cBible != null) {
            cItem = new MergeCursor(new Cursor[]{
                    cItem,
                    cBible
            });
        }
        return cItem;
    }

    /**
     * Get all downloaded items with a code matching the query.
     *
     * @param query
     * @return
     */
    private Cursor getItemSearchSuggestions(String query) {
        // A null query becomes "", and the pattern "%" then matches every code, capped at 50 rows.
        if (query == null) {
            query = "";
        }
        Cursor cItem = null;
        SQLiteDatabase dbExt = EGWApplication.getInstance().mDbHelperExt.getWritableDatabase();
        // Requiring item_references above zero limits suggestions to the same items isInstalled
        // counts.
        try {
            // Perform a query by searching the code field in the internal database.
            cItem = dbExt.query(ModelExtDownloadItem.TABLE,
                    new String[]{"_id",
                            "code as " + SearchManager.SUGGEST_COLUMN_TEXT_1,
                            "title as " + SearchManager.SUGGEST_COLUMN_TEXT_2,
                            "code as " + SearchManager.SUGGEST_COLUMN_QUERY},
                    "code LIKE ? AND `" +
                            ModelExtDownloadItem.TABLE + "`.`" +
                            "item_references` > ? ",
                    new String[]{query + "%", "0"},
                    null, null, null, "50");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cItem;
    }

    /**
     * Get all books in the Bible matching the query if a Bible is downloaded.
     *
     * @param query
     * @return
     */
    private Cursor getBibleSearchSuggestions(String query) {
        if (query == null) {
            query = "";
        }
        Cursor cBible = null;
        // With no Bible this returns a null cursor, and getSearchSuggestions skips the merge.
        SQLiteDatabase bible = this.getBible();
        if (bible == null) {
            // There is no Bible downloaded, don't make a query.
        } else {
            try {
                cBible = bible.query(ModelBibleBook.TABLE,
                        new String[]{ModelBibleBook.COL_ID + " as _id",
                                ModelBibleBook.COL_TITLE + " as " + SearchManager.SUGGEST_COLUMN_TEXT_1,
                                // Notice that suggest_text_2 can contain data in the cursor already, if it is present in the alternate_book_codes.
                                ModelBibleBook.COL_ALT_BOOK_CODES + " as " + SearchManager.SUGGEST_COLUMN_TEXT_2,
                                ModelBibleBook.COL_TITLE + " as " + SearchManager.SUGGEST_COLUMN_QUERY},
                        // Query the title and alternate_book_codes concurrently
                        ModelBibleBook.COL_TITLE + " LIKE ? OR " +
                                ModelBibleBook.COL_ALT_BOOK_CODES + " LIKE ? OR " +
                                ModelBibleBook.COL_ALT_BOOK_CODES + " LIKE ?",
                        // Notice how the first 2 check if the query is at the beginning of the "|" separated codes
                        // and the last check if the query is at the end
                        new String[]{query + "%", "%|" + query + "%", "%" + query + "|%"},
                        null, null, null, "50");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return cBible;
    }

    @Override
    public SEARCH_TYPE getType() {
        return SEARCH_TYPE.GOTO;
    }

    @Override
    public void onSearch(final String query) {
        // Shown on the calling thread before the worker starts. The finally block dismisses it, so
        // every early return below still closes it.
        ProgressDialog pDialog = new ProgressDialog(getContext());
        pDialog.setMessage(getContext().getString(R.string.progress_message_default));
        pDialog.show();

        new Thread() {

            @Override
            public void run() {
                try {
                    // Default message, replaced only when parseQuery finds the book but not the
                    // page and paragraph.
                    String tmpMessage = getContext().getString(R.string.search_goto_no_item);

                    // Runs before the general parser, which would also accept "ABC 3 15" as book
                    // "ABC 3", page "15". It claims the query only when the resolved item's type
                    // is "Devotional".
                    if (parseQueryForDevotional(getContext(), query)) {
                        return;
                    }

                    // A CannotParseQuery does not end the search. The periodical and Bible parsers
                    // still get their turn, and its message is shown only if they both fail.
                    try {
                        if (parseQuery(getContext(), query)) {
                            return;
                        }
                    } catch (CannotParseQuery e) {
                        // Try another search.

                        // We save the exception message in a temporary String, if it has a custom message.
                        tmpMessage = e.getMessage();
                    }

                    // A periodical reference such as "ABC Jan 5, 1901" also fits the general
                    // pattern, as book "ABC Jan 5," and page "1901". That returns false unless an
                    // item has that code or title, and the query then reaches this parser.
                    if (parseQueryForPeriodical(getContext(), query)) {
                        return;
                    }

                    // Tried last, because on a pattern miss it treats the whole query as a Bible
                    // book name.
                    if (parseQueryForBible(getContext(), query)) {
                        return;
                    }

                    final String message = tmpMessage;
                    // The toast must be shown on the main thread, not on this worker.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.w(TAG, "Couldn't resolve input for a downloaded item.");
                            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                        }
                    });
                } finally {
                    pDialog.dismiss();
                }
            }
        }.start();
    }

    @Override
    public void onListItemClick(int position, Cursor cursor) {
    }

    /**
     * Returns null unless the whole input matches. On a match the page is always digits, and the
     * paragraph is null when no separator was given.
     */
    public static GoToParsed parseGoToInput(String input) {
        Pattern pattern = Pattern.compile(REGEX_GO_TO_INPUT);
        Matcher matcher = pattern.matcher(input);
        if (!matcher.matches()) {
            return null;
        }

        GoToParsed parsedInput = new GoToParsed();
        parsedInput.book = matcher.group(1).trim();
        parsedInput.page = matcher.group(2);
        parsedInput.paragraph = matcher.group(4);
        return parsedInput;
    }

    /**
     * Returns null unless the whole input matches; on a match all four fields are set.
     */
    public static GoToParsedPeriodical parseGoToInputForPeriodical(String input) {
        Pattern pattern = Pattern.compile(REGEX_GO_TO_INPUT_FOR_PERIODICAL);
        Matcher matcher = pattern.matcher(input);
        if (!matcher.matches()) {
            return null;
        }

        GoToParsedPeriodical parsedInput = new GoToParsedPeriodical();
        parsedInput.book = matcher.group(1).trim();
        parsedInput.month = matcher.group(2);
        parsedInput.day = matcher.group(3);
        parsedInput.year = matcher.group(4);
        return parsedInput;
    }

    /**
     * Returns null unless the whole input matches. The verses are null when there is no colon
     * part.
     */
    public static GoToParsedBible parseGoToInputForBible(String input) {
        Pattern pattern = Pattern.compile(REGEX_GO_TO_INPUT_FOR_BIBLE);
        Matcher matcher = pattern.matcher(input);
        if (!matcher.matches()) {
            return null;
        }

        GoToParsedBible parsedInput = new GoToParsedBible();
        parsedInput.book = matcher.group(1).trim();
        parsedInput.chapters = matcher.group(2);
        parsedInput.verses = matcher.group(4);
        return parsedInput;
    }

    /**
     * Returns null unless the whole input matches. The day is null when omitted, and the month is
     * left as typed, number or word.
     */
    public static GoToParsedDevotional parseGoToInputForDevotional(String input) {
        Pattern pattern = Pattern.compile(REGEX_GO_TO_INPUT_FOR_DEVOTIONAL);
        Matcher matcher = pattern.matcher(input);
        if (!matcher.matches()) {
            return null;
        }

        GoToParsedDevotional parsedInput = new GoToParsedDevotional();
        parsedInput.book = matcher.group(1).trim();
        parsedInput.month = matcher.group(2);
        parsedInput.day = matcher.group(5);
        return parsedInput;
    }

    /**
     * Returns true when an activity was started. It throws CannotParseQuery only when the book
     * resolves but no paragraph has that page and number; an unknown book returns false. The query
     * must be non-null.
     */
    private static boolean parseQuery(Context context, String query) throws CannotParseQuery {
        boolean parsed = false;
        if (query.equals("")) {
            // If there is no query text, don't search.

        } else {
            GoToParsed parsedInput = parseGoToInput(query);
            if (parsedInput == null) {
                // Could not directly parse the user-input. Attempt to lookup the book, and if found display its title page.
                ModelExtDownloadItem item = resolveInputForItem(context, query.trim());
                if (item != null) {
                    Intent intent = Utilities.getDownloadItemIntent(context, item);
                    context.startActivity(intent);
                    parsed = true;
                }
            } else {
                // We successfully parsed the query, now to use this information to display the selection.
                ModelExtDownloadItem item = resolveInputForItem(context, parsedInput.book);
                if (item != null) {
                    // A missing paragraph defaults to "1", so "ABC 12" opens page 12, paragraph 1.
                    Cursor cursor = resolveInputForParagraph(context, item, parsedInput.page, parsedInput.paragraph);
                    // Move the cursor to the first row if any.
                    if (cursor != null && cursor.getCount() > 0) {
                        // When several rows share the page and number, only the first is used.
                        cursor.moveToFirst();
                        int chapterId = cursor.getInt(cursor.getColumnIndex(ModelBookChapterParagraph.COL_CHAPTER_ID));
                        int paragraphId = cursor.getInt(cursor.getColumnIndex(ModelBookChapterParagraph.COL_ID));
                        int itemId = item.getId();
                        cursor.close();
                        // This is a chapter that we want to read.
                        Intent intent = new Intent(context, Reading.class);
                        // Reuses an existing Reading activity instead of stacking a new one. The
                        // action and scroll extra point it at the paragraph.
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intent.putExtra(Reading.EXTRA_CHAPTER_ID, chapterId);
                        intent.putExtra(Reading.EXTRA_ITEM_ID, itemId);
                        intent.putExtra(Reading.EXTRA_PARAGRAPH_ID, paragraphId);
                        intent.setAction(Reading.ACTION_SCROLL_TO_PARAGRAPH);

                        context.startActivity(intent);
                        parsed = true;
                    } else {
                        Log.w(TAG, "Couldn't resolve input for a page/paragraph.");
                        if (cursor != null) {
                            cursor.close();
                        }
                        throw new CannotParseQuery(context.getString(R.string.search_goto_no_para));
                    }
                }
            }
        }
        return parsed;
    }

    /**
     * Returns true only when an activity was started. Every miss, including an unknown date,
     * returns false without a message.
     */
    private boolean parseQueryForPeriodical(Context context, String query) {
        boolean parsed = false;
        if (query.equals("")) {
            // If there is no query text, don't search.

        } else {
            GoToParsedPeriodical parsedInput = parseGoToInputForPeriodical(query);
            if (parsedInput != null) {
                // We successfully parsed the query, now to use this information to display the selection.
                ModelExtDownloadItem item = resolveInputForItem(context, parsedInput.book);
                if (item != null) {
                    // The argument order here is day, month, year, while the pattern groups are
                    // month, day, year. The month is bound as typed, with no name-to-number
                    // conversion as in the devotional path.
                    Cursor cursor = resolvePeriodicalInputForParagraph(context, item, parsedInput.day, parsedInput.month, parsedInput.year);
                    // Move the cursor to the first row if any.
                    if (cursor != null) {
                        if (cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            int chapterId = cursor.getInt(cursor.getColumnIndex(ModelBookChapterParagraph.COL_CHAPTER_ID));
                            int paragraphId = cursor.getInt(cursor.getColumnIndex(ModelBookChapterParagraph.COL_ID));
                            int itemId = item.getId();
                            cursor.close();
                            // This is a chapter that we want to read.
                            Intent intent = new Intent(context, Reading.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            intent.putExtra(Reading.EXTRA_CHAPTER_ID, chapterId);
                            intent.putExtra(Reading.EXTRA_ITEM_ID, itemId);
                            intent.putExtra(Reading.EXTRA_PARAGRAPH_ID, paragraphId);
                            intent.setAction(Reading.ACTION_SCROLL_TO_PARAGRAPH);

                            context.startActivity(intent);
                            parsed = true;
                        } else {
                            cursor.close();
                        }
                    }
                }
            }
        }
        return parsed;
    }

    /**
     * Parse a query for a Bible search, use first bible if available.
     *
     * @param context
     * @param query
     * @return True if this query was parsed, false otherwise.
     */
    private boolean parseQueryForBible(Context context, String query) {
        boolean parsed = false;
        if (query.equals("")) {
            // If there is no query text, don't search.
        } else {
            List<ModelExtDownloadItem> bibles =
                    ModelExtDownloadItem.getAllWhereType(getContext(), EGWApplication.getInstance().mDbHelperExt,
                            "Bible");
            if (bibles.isEmpty()) {
                // There is no Bible installed, don't parse anything.
            } else {
                GoToParsedBible parsedInput = parseGoToInputForBible(query);
                if (parsedInput == null) {
                    // Could not directly parse the user-input. Let's go to the first paragraph/verse of the searched book.
                    // Pass the query as the book code.
                    parsedInput = new GoToParsedBible();
                    // For "1 John", which has no space-digit, this gives book "1 John", chapter 1,
                    // verse 1.
                    parsedInput.book = query.trim();
                    parsedInput.chapters = "1";
                    parsedInput.verses = "1";
                }
                // We successfully parsed the query, now to use this information to display the selection.
                ModelExtDownloadItem item = bibles.get(0);

                // open a reference to the bible
                SQLiteDatabase db = getBible();
                if (db == null) {
                    // There is no Bible downloaded, don't make a query.

                } else {
                    Cursor cursorBooks = null;
                    Cursor cursorParagraphs = null;
                    try {
                        // Both cursors are closed in the finally block, whether or not a verse is
                        // found.
                        cursorBooks = ModelBibleBook.getOneWhereBookCode(db, parsedInput.book);
                        // We have a matching book
                        if (cursorBooks.getCount() > 0) {
                            // Move cursor to the first entry.
                            cursorBooks.moveToFirst();
                            // Get the book_code from this matching Bible Book.
                            String bookCode = cursorBooks.getString(cursorBooks.getColumnIndex(ModelBibleBook.COL_BOOK_CODE));
                            // With the book_code, get the verses matching the chapters and verses.
                            cursorParagraphs = ModelBibleBookChapterParagraph.resolveStringToVerses(
                                    db, bookCode, parsedInput.chapters, parsedInput.verses);
                            // If there is a matching verse
                            if ((cursorParagraphs != null) && (cursorParagraphs.getCount() > 0)) {
                                cursorParagraphs.moveToFirst();
                                int paragraphId = cursorParagraphs.getInt(cursorParagraphs.getColumnIndex("id"));
                                int chapterId = cursorParagraphs.getInt(cursorParagraphs.getColumnIndex("chapter_id"));

                                // Open the chapter under this select verse.
                                Intent intent = new Intent(getContext(), Reading.class);
                                intent.putExtra(Reading.EXTRA_CHAPTER_ID, chapterId);
                                intent.putExtra(Reading.EXTRA_ITEM_ID, item.getId());
                                intent.putExtra(Reading.EXTRA_PARAGRAPH_ID, paragraphId);
                                intent.setAction(Reading.ACTION_SCROLL_TO_PARAGRAPH);
                                context.startActivity(intent);

                                parsed = true;
                            }
                        }
                    } finally {
                        if (cursorBooks != null) {
                            cursorBooks.close();
                        }
                        if (cursorParagraphs != null) {
                            cursorParagraphs.close();
                        }
                    }
                }
            }
        }
        return parsed;
    }

    /**
     * Parse a query for a devotional reading by month and day.
     *
     * @param context
     * @param query
     * @return True if this query was parsed, false otherwise.
     */
    private boolean parseQueryForDevotional(Context context, String query) {
        // Returns true only when the item is a Devotional and a reading exists for the date.
        // Otherwise the later parsers get the query.
        boolean parsed = false;
        if (query.equals("")) {
            // If there is no query text, don't search.
        } else {
            GoToParsedDevotional parsedInput = parseGoToInputForDevotional(query);
            if (parsedInput != null) {
                // We successfully parsed the query, now to use this information to display the selection.
                ModelExtDownloadItem item = resolveInputForItem(context, parsedInput.book);
                if (item != null && item.getType().equals("Devotional")) {
                    // The argument order here is month, then day.
                    Cursor cursor = resolveDevotionalInputForParagraph(context, item, parsedInput.month, parsedInput.day);
                    // Move the cursor to the first row if any.
                    if (cursor != null) {
                        if (cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            // The row's id is sent as the chapter id, and no scroll extra or
                            // action is set, so no paragraph is targeted.
                            int chapterId = cursor.getInt(cursor.getColumnIndex(ModelDevotionalBookChapterParagraph.COL_ID));
                            int itemId = item.getId();
                            cursor.close();
                            // This is a chapter that we want to read.
                            Intent intent = new Intent(context, Reading.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            intent.putExtra(Reading.EXTRA_CHAPTER_ID, chapterId);
                            intent.putExtra(Reading.EXTRA_ITEM_ID, itemId);

                            context.startActivity(intent);
                            parsed = true;
                        }
                    }
                }
            }
        }
        return parsed;
    }

    /**
     * Carries a user-facing message. It is thrown only from parseQuery and caught in onSearch.
     */
    private static class CannotParseQuery extends Exception {

        public CannotParseQuery(String message) {
            super(message);
        }
    }

    /**
     * Use the input book to lookup the item by code and title.
     *
     * @param context
     * @param referenceBook
     * @return
     */
    public static ModelExtDownloadItem resolveInputForItem(Context context, String referenceBook) {
        DatabaseHelperExternal dbHelperExt = EGWApplication.getInstance().mDbHelperExt;
        ModelExtDownloadItem item = null;

        try {
            // The code is matched first, upper-cased, and the title as typed second. Only items
            // with item_references above zero count. A LIKE with no wildcard acts as an equality
            // test, case-insensitive for ASCII in SQLite.
            Dao<ModelExtDownloadItem, Integer> dao = dbHelperExt.getCachedDao(ModelExtDownloadItem.class);

            // Perform a query by searching the code field in the internal database.
            PreparedQuery<ModelExtDownloadItem> query = dao.queryBuilder()
                    .where().like("code", referenceBook.toUpperCase())
                    .and().gt("item_references", 0)
                    .prepare();
            // When several items match, the first returned wins.
            item = dao.queryForFirst(query);

            if (item == null) {
                PreparedQuery<ModelExtDownloadItem> titleQuery = dao.queryBuilder()
                        .where().like("title", referenceBook)
                        .and().gt("item_references", 0)
                        .prepare();
                item = dao.queryForFirst(titleQuery);

            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Null when neither code nor title matches, or when the query throws.
        return item;
    }

    /**
     * Perform a query on a given item's database for the page and paragraph matching.
     *
     * @param context
     * @param item     ModelExtDownloadItem (book) that matches the book_code to query for.
     * @param inputPage
     * @param inputParagraph
     * @return
     */
    public static Cursor resolveInputForParagraph(Context context, ModelExtDownloadItem item, String inputPage, String inputParagraph) {
        // A null page or paragraph defaults to "1", and both are bound as strings. The caller must
        // close the cursor, which is null when the database cannot be opened or queried.
        if (inputPage == null) {
            inputPage = "1";
        }
        if (inputParagraph == null) {
            inputParagraph = "1";
        }
        Cursor cursor;
        SQLiteDatabase db = null;
        try {
            // Access the database for the selected book.
            db = Utilities.openDownloadedDatabase(context, item,
                    EGWApplication.getInstance().mDbHelper, EGWApplication.getInstance().mDbHelperExt);
            // Perform a query that gets the paragraphs matching this page and paragraph number.
            cursor = db.query(ModelBookChapterParagraph.TABLE,
                    null,
                    ModelBookChapterParagraph.COL_PAGE + " = ?  AND " +
                            ModelBookChapterParagraph.COL_PARAGRAPH_NUM + " = ? ",
                    new String[]{inputPage, inputParagraph},
                    null, null, null);
        } catch (SQLiteException e) {
            Log.e(TAG, "Could not open the database connection. Error: " + e.getMessage() + " : " + db);
            cursor = null;
        }
        return cursor;
    }

    /**
     * Perform a query on a given item's database for the paragraphs matching a day, month and year.
     *
     * @param context
     * @param item    ModelExtDownloadItem (book) that matches the book_code to query for.
     * @param inputDay      Day passed from user-input
     * @param inputMonth    Month passed from user-input
     * @param inputYear     Year passed from user-input
     * @return
     */
    public static Cursor resolvePeriodicalInputForParagraph(Context context, ModelExtDownloadItem item, String inputDay, String inputMonth, String inputYear) {
        // Missing parts default to "1", though parseGoToInputForPeriodical always sets all three.
        if (inputDay == null) {
            inputDay = "1";
        }
        if (inputMonth == null) {
            inputMonth = "1";
        }
        if (inputYear == null) {
            inputYear = "1";
        }
        Cursor cursor;
        SQLiteDatabase db = null;
        try {
            // Access the database for the selected book.
            db = Utilities.openDownloadedDatabase(context, item,
                    EGWApplication.getInstance().mDbHelper, EGWApplication.getInstance().mDbHelperExt);
            // Perform a query that gets the paragraphs matching this date.
            cursor = db.query(ModelBookChapterParagraph.TABLE,
                    null,
                    "day = ?  AND month = ?  AND year = ?",
                    new String[]{inputDay, inputMonth, inputYear},
                    null, null, null);
        } catch (SQLiteException e) {
            Log.e(TAG, "Could not open the database connection. Error: " + e.getMessage() + " : " + db);
            cursor = null;
        }
        return cursor;
    }

    /**
     * Perform a query on a given item's database for the reading matching a month and day.
     *
     * @param context
     * @param item
     * @param inputDay Day of month passed from user-input
     * @param inputMonth Month passed from user-input, number between 1-12 or the localized month name.
     * @return
     */
    public static Cursor resolveDevotionalInputForParagraph(Context context, ModelExtDownloadItem item, String inputMonth, String inputDay) {
        // getOneWithMonthDay takes a zero-based month, so "3" becomes 2. A month name goes through
        // getMonthOffset instead, and if that throws, null is returned before any database is
        // opened.
        if (inputDay == null) {
            inputDay = "1";
        }
        if (inputMonth == null) {
            inputMonth = "1";
        }
        Cursor cursor = null;
        Integer day = 1;
        try {
            // The pattern guarantees digits, so only an overflowing value such as "99999999999"
            // falls back to day 1.
            day = Integer.valueOf(inputDay);
        } catch (NumberFormatException e) {
            // Number could not be parsed, use default "1".
        }

        Integer month = 0;
        try {
            // Try parsing the permanent month number (1-12).
            month = Integer.parseInt(inputMonth) - 1;
        } catch (NumberFormatException e) {
            // input month could not be parsed as a number, try matching it with the local month name.
            try {
                month = ModelDevotionalBook.getMonthOffset(inputMonth);
            } catch (RuntimeException e1) {
                // We could not resolve the month, return null cursor
                return cursor;
            }
        }

        SQLiteDatabase db = null;
        try {
            // Access the database for the selected book.
            db = Utilities.openDownloadedDatabase(context, item,
                    EGWApplication.getInstance().mDbHelper, EGWApplication.getInstance().mDbHelperExt);
            cursor = ModelDevotionalBook.getOneWithMonthDay(db, month, day);
        } catch (SQLiteException e) {
            Log.e(TAG, "Could not open the database connection. Error: " + e.getMessage() + " : " + db);
        }
        // Null when the month cannot be resolved or the database fails; otherwise the caller owns
        // the cursor.
        return cursor;
    }

    /**
     * Fields from parseGoToInput: page is digits only, and paragraph is null when absent.
     */
    public static class GoToParsed {

        public String book;
        public String page;
        public String paragraph;
    }

    /**
     * A simple object containing the values parsed from an EGW Marked Reference String for Periodical.
     */
    public static class GoToParsedPeriodical {

        public String book;
        public String day;
        public String month;
        public String year;
    }

    /**
     * A simple object containing the values parsed from an EGW Marked Reference String for Bible.
     */
    public static class GoToParsedBible {

        public String book;
        public String chapters;
        public String verses;
    }

    /**
     * A simple object containing the values parsed from an EGW Marked Reference String for Devotional.
     */
    public static class GoToParsedDevotional {

        public String book;
        public String month;
        public String day;
    }

    @Override
    public int getLabel() {
        return R.string.search_label_goto;
    }

    @Override
    public boolean isInstalled() {
        // True when any item has item_references above zero. getImageResource also uses this
        // result to pick the icon.
        boolean installed = false;
        Dao<ModelExtDownloadItem, Integer> dao = null;
        try {
            dao = EGWApplication.getInstance().mDbHelperExt.getCachedDao(ModelExtDownloadItem.class);
            // Build the query
            PreparedQuery<ModelExtDownloadItem> query =
                    dao.queryBuilder()
                            .where().gt("item_references", 0)
                            .prepare();

            int num = dao.query(query).size();
            if (num > 0) {
                installed = true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return installed;
    }

    @Override
    public void performNotInstalledAction() {
        Toast.makeText(getContext(), getContext().getString(R.string.books_not_installed), Toast.LENGTH_SHORT).show();
    }
}
