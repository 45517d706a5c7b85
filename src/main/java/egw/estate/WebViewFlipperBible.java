/*
 * Feeds Bible data and HTML to the WebViewFlipper base class. Chapter and paragraph rows come from
 * the chapter and paragraph tables through the static model helpers. Each chapter title is
 * prefixed with the book code, which is found by following the chapter's book_id to its book row.
 * Paragraph rows are rendered as verse spans, and annotation titles are built in "code
 * chapter:verse" form. Every query runs on the database returned by getDb().
 */
package egw.estate;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.webkit.WebView;
import android.widget.ViewFlipper;

import egw.estate.models.ModelBibleBook;
import egw.estate.models.ModelBibleBookChapter;
import egw.estate.models.ModelBibleBookChapterParagraph;
import egw.estate.models.ModelExtDownloadItem;

import java.util.List;

public class WebViewFlipperBible extends WebViewFlipper {


    public WebViewFlipperBible(Activity activity, ViewFlipper flipper, ModelExtDownloadItem downloadItem, int startingChapterId, List<WebView> baseWebViews) {
        super(activity, flipper, downloadItem, startingChapterId, baseWebViews);
    }

    @Override
    protected Cursor getChapters(SQLiteDatabase db){
        return ModelBibleBookChapter.getAll(db);
    }

    @Override
    protected Cursor getChapterForId(SQLiteDatabase db, int chapter){
        return ModelBibleBookChapter.getOneWhereId(db, chapter);
    }

    @Override
    protected Cursor getParagraphsForChapter(SQLiteDatabase db, int chapterId){
        return ModelBibleBookChapterParagraph.getAllWhereChapterId(db, chapterId);
    }

    @Override
    protected String getTitleForChapter(int chapterId){
        // If the chapter or its book row is missing, the book code comes back as "", so the result
        // starts with a single space.
        String bookTitle = this.getBookForChapterId(chapterId);
        String baseChapterTitle = super.getTitleForChapter(chapterId);

        return bookTitle + " " + baseChapterTitle;
    }

    @Override
    protected String getActionBarTitleForChapter(int chapterId){
        // For example, a combined title of "Gen Chapter 3" becomes "< Gen 3". Only the exact text
        // "Chapter " with its trailing space is removed.
        return "< " + this.getTitleForChapter(chapterId).replace("Chapter ", "");
    }

    /**
     * Does two lookups: the chapter row by id, then the book row by that chapter's book_id, and
     * returns the book's book_code. It returns "" when either row is absent. The finally block
     * closes whichever cursors were opened, including on the early returns.
     */
    private String getBookForChapterId(int chapterId) {
        Cursor cursorChapter = null;
        Cursor cursorBook = null;

        try {

            cursorChapter = ModelBibleBookChapter.getOneWhereId(this.getDb(), chapterId);
            if (cursorChapter.getCount() <= 0){
                return "";
            }

            cursorChapter.moveToFirst();
            cursorBook = ModelBibleBook.getOneWhereId(this.getDb(), cursorChapter.getInt(cursorChapter.getColumnIndex(ModelBibleBookChapter.COL_BOOK_ID)));

            if (cursorBook.getCount() <= 0){
                return "";
            }

            cursorBook.moveToFirst();
            return cursorBook.getString(cursorBook.getColumnIndex(ModelBibleBook.COL_BOOK_CODE));

        } finally {
            if (cursorChapter != null) {
                cursorChapter.close();
            }
            if (cursorBook != null) {
                cursorBook.close();
            }
        }
    }

    @Override
    protected String concatinateCursorParagraphs(Cursor cursor, int chapterId){
        // Builds one HTML string: a title div, then one span per paragraph row in cursor order,
        // then a trailing empty paragraph.
        String html = "<div id='chapter_title'>" + this.getTitleForChapter(chapterId) +"</div>";

        // On an empty cursor, moveToFirst fails and isAfterLast is already true, so only the title
        // and the trailing paragraph are produced.
        cursor.moveToFirst();
        boolean firstParagraph = true;
        while (!cursor.isAfterLast()) {

            int paragraph_id = cursor.getInt(cursor.getColumnIndex("id"));
            int verse_num = cursor.getInt(cursor.getColumnIndex("verse"));
            String span_id = "id='paragraph"+paragraph_id+"'";
            String span = "";

            // Only the first row gets the extra "first" class; the flag is cleared right after.
            if (firstParagraph){
                // For example, paragraph id 42 with verse 7 gives id='paragraph42' data-verse='7'
                // paragraph_id='42'.
                span = "<span class='egw_paragraph first' "+span_id+" data-verse='"+verse_num+"' paragraph_id='"+paragraph_id+"'>";
                firstParagraph = false;
            } else {
                span = "<span class='egw_paragraph' "+span_id+" data-verse='"+verse_num+"' paragraph_id='"+paragraph_id+"'>";
            }

            String verseNum = "<sup>"+String.valueOf(cursor.getInt(cursor.getColumnIndex("verse")))+"</sup>";
            String sentence = "<span class='egw_sentence'>"+cursor.getString(cursor.getColumnIndex("content"))+"</span>";
            html += span+verseNum+sentence+"</span>";

            cursor.moveToNext();
        }
        html += "<p>&nbsp;</p>"; //trailing empty paragraph at the bottom
        return  html;
    }

    @Override
    public String getAnnotationDefaultTitle(int selection_paragraph_id){
        Cursor currentParagraphCursor = null;
        try {
            currentParagraphCursor = ModelBibleBookChapterParagraph.getOneWhereId(this.getDb(), selection_paragraph_id);
            if (currentParagraphCursor.getCount() <= 0){
                return "";
            }
            currentParagraphCursor.moveToFirst();
            return this.getBookForChapterId(this.getCurrentChapterId()) + " " + String.valueOf(currentParagraphCursor.getInt(currentParagraphCursor.getColumnIndex("chapter")))+":"+String.valueOf(currentParagraphCursor.getInt(currentParagraphCursor.getColumnIndex("verse")));
        } finally {
            if (currentParagraphCursor != null){
                currentParagraphCursor.close();
            }
        }
    }

    /**
     * Returns the book_id of the current chapter. Any exception yields -1, including the one
     * getInt throws when no chapter row matches.
     */
    public int getBibleBookId() {

        Cursor bookCursor = null;

        try {
            bookCursor = ModelBibleBookChapter.getOneWhereId(getDb(), getCurrentChapterId());
            bookCursor.moveToFirst();

            return bookCursor.getInt(bookCursor.getColumnIndex(ModelBibleBookChapter.COL_BOOK_ID));

        } catch (Exception e ){
            e.printStackTrace();
            return -1;

        } finally {
            if (bookCursor != null ){
                bookCursor.close();
            }
        }
    }



}
