/*
 * Queries the paragraph table and the full-text search table. It turns reference text such as
 * chapter and verse lists into one parameterized query. It renders verse rows as HTML and maps
 * search hits back to paragraph rows for result lists. Cursors passed into the rendering and
 * mapping methods are read from their first row and are not closed there.
 */
package egw.estate.models;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import egw.estate.ReadingSearchResult;

import java.util.ArrayList;
import java.util.List;

public class ModelBibleBookChapterParagraph {

    public static final String COL_CONTENT = "content";
    public static final String COL_CHAPTER_ID = "chapter_id";
    public static final String COL_ID = "id";
    public static final String COL_BOOK_CODE = "book_code";
    public static final String COL_CHAPTER = "chapter";
    public static final String COL_VERSE = "verse";
    public static String TABLE = "paragraph";


    public static Cursor getAllWhereChapterId(SQLiteDatabase db, int chapter_id) {

        String filter= "chapter_id = ? ";
        String[] filterArgs = new String[]{  String.valueOf(chapter_id) };
        return db.query(TABLE, null, filter, filterArgs, null, null, null);
    }

    public static Cursor getOneWhereId(SQLiteDatabase db, int paragraph_id){
        String filter= "id = ? ";
        String[] filterArgs = new String[]{  String.valueOf(paragraph_id) };
        return db.query(TABLE, null, filter, filterArgs, null, null, null);
    }

    public static Cursor getOneWhereVerse(SQLiteDatabase db, int chapter_id, int verse){

        String filter= "verse = ? AND chapter_id = ?";
        String[] filterArgs = new String[]{  String.valueOf(verse), String.valueOf(chapter_id) };

        return db.query(TABLE, null, filter, filterArgs, null, null, null);
    }

    /**
     * Returns null when the chapter list is empty. For example, book "gen", chapters "1-2" and
     * verses "3,5" give the filter "book_code = ? AND chapter IN (?, ?) AND verse IN (?, ?)" with
     * args Gen, 1, 2, 3, 5. When the verse list is empty, the verse clause is left out, so whole
     * chapters match.
     */
    public static Cursor resolveStringToVerses(SQLiteDatabase db, String unsafe_book_code, String chaptersString, String versesString){

            String bookCode = ModelBibleBook.correctUserInputForBookCode(unsafe_book_code);

            List<String> chaptersArray = parseCommaSeperatedInput(chaptersString);

            Cursor verseCursor = null;
            if(!chaptersArray.isEmpty()){

                boolean first = true;
                String sql_query = "book_code = ? ";

                // "book_code = ? AND chapter IN (?, ?) AND verse IN (?, ?)"

                sql_query += " AND chapter IN (";
                for (int i=0; i < chaptersArray.size();i++){
                    if(first){
                        first = false;
                        sql_query += "?";
                    } else {
                        sql_query += ", ?";
                    }
                }
                sql_query += ") ";

                List<String> versesArray = parseCommaSeperatedInput(versesString);

                if(!versesArray.isEmpty()){

                    sql_query += " AND verse IN (";
                    first = true;
                    for (int i=0; i < versesArray.size();i++){
                        if(first){
                            sql_query += "?";
                            first = false;
                        } else {
                            sql_query += ", ?";
                        }
                    }
                    sql_query += ")";
                }

                // The argument order (book code, then chapters, then verses) must match the
                // placeholder order built above.
                String[] selectionArgs = new String[chaptersArray.size()+1+versesArray.size()];
                int pos = 0;
                selectionArgs[pos++] = bookCode;
                for(String item : chaptersArray){
                    selectionArgs[pos++] = item;
                }

                for(String item : versesArray){
                    selectionArgs[pos++] = item;
                }

                verseCursor = db.query(TABLE, null, sql_query, selectionArgs, null, null, null);
            }

            return verseCursor;
    }

    /**
     * Splits on commas and expands each "a-b" piece into the inclusive range a..b, so "1-3, 7"
     * gives 1, 2, 3, 7. A reversed range such as "5-3" adds nothing. A range that fails to parse,
     * such as "3-", is logged and skipped. Other pieces are trimmed but not validated, and an
     * empty string yields one empty item, not an empty list.
     */
    public static List<String> parseCommaSeperatedInput(String input){

        List<String> items = new ArrayList<>();

        if(input != null){

            String[] chapterPieces = input.split(",");
            for(String piece : chapterPieces){
                if(piece.contains("-")){

                    String[] chapterDashPieces = piece.split("-"); // will be 2 peices if input is correct
                    try{
                        int start = Integer.valueOf(chapterDashPieces[0].trim());
                        int end = Integer.valueOf(chapterDashPieces[1].trim());
                        for(int i=start; i <= end; i++){
                            items.add(String.valueOf(i));
                        }
                    } catch(Exception e){
                        e.printStackTrace();
                    }
                } else {
                    items.add(piece.trim());
                }
            }
        }

        return items;
    }

    /**
     * Renders verses in cursor order as superscript numbers followed by their text. It inserts
     * "<br/>...<br/>" when the verse number jumps by more than one, so verses 3, 4, 7 get a gap
     * marker before 7. It relies on the cursor already being sorted by verse.
     */
    public static String concatinateCursorVerses(Cursor cursor){
        String combined_paragraphs = "";
        cursor.moveToFirst();
        int last_verse_index = -1;
        while (!cursor.isAfterLast()) {

            int verseIndex = cursor.getInt(cursor.getColumnIndex("verse"));
            if(last_verse_index != -1){
                if(verseIndex - last_verse_index > 1){
                    combined_paragraphs += "<br/>...<br/>";
                }
            }

            combined_paragraphs += "<sup>" + String.valueOf(verseIndex) + "</sup>";
            String raw_paragraph_content = cursor.getString(cursor.getColumnIndex("content"));
            combined_paragraphs += raw_paragraph_content + " ";

            last_verse_index = verseIndex;
            cursor.moveToNext();
        }

        return  combined_paragraphs;
    }

    /**
     * SQLite reads the limit string "offset, count", so offset 20 and limit 10 give "20, 10".
     * snippet() bolds and italicizes the matched terms, and offsets() returns the match positions.
     */
    public static Cursor search(SQLiteDatabase db, String search, int limit, int offset){
        String limitStr = String.valueOf(offset)+", "+ String.valueOf(limit);
        String[] columns = {"content", "paragraph_id", "snippet(search, '<b><i>', '</i></b>' ) as extract", "offsets(search) as off" };
        String selection = "content MATCH ?";
        String[] selectionArgs = {search};
        return db.query("search", columns, selection, selectionArgs, null, null, null, limitStr);
    }

    /**
     * For each search hit, looks up the paragraph row by paragraph_id to fill in the ids. When
     * withContent is set, it also stores the snippet as content and a "code chapter:verse" title.
     * If the lookup finds no row, getInt throws and the exception reaches the caller. Each per-hit
     * cursor is closed in the finally block.
     */
    public static List<ReadingSearchResult> createParagraphListFromCursor(Cursor cursor, SQLiteDatabase db, ModelExtDownloadItem dbItem, boolean withContent) throws Exception {
        List<ReadingSearchResult> items = new ArrayList<>();

        cursor.moveToFirst();
        Cursor cursorPar;
        while (!cursor.isAfterLast()) {

            int idPar = cursor.getInt(cursor.getColumnIndex("paragraph_id"));
            String content = cursor.getString(cursor.getColumnIndex("extract"));
            cursorPar = getOneWhereId(db, idPar);

            try {
                cursorPar.moveToFirst();

                int chapter = cursorPar.getInt(cursorPar.getColumnIndex(ModelBibleBookChapterParagraph.COL_CHAPTER));
                int verse = cursorPar.getInt(cursorPar.getColumnIndex(ModelBibleBookChapterParagraph.COL_VERSE));

                final ReadingSearchResult pHolder = new ReadingSearchResult();
                pHolder.downloadItemId = dbItem.getId();
                pHolder.paragraphId = cursorPar.getInt(cursorPar.getColumnIndex(ModelBibleBookChapterParagraph.COL_ID));
                pHolder.chapterId = cursorPar.getInt(cursorPar.getColumnIndex(ModelBibleBookChapterParagraph.COL_CHAPTER_ID));

                if (withContent) {
                    pHolder.content = content;
                    pHolder.code = "";
                    pHolder.title = cursorPar.getString(cursorPar.getColumnIndex(ModelBibleBookChapterParagraph.COL_BOOK_CODE)) + " " + chapter + ":" + verse;
                }

                items.add(pHolder);
            } finally {
                if (cursorPar != null) {
                    cursorPar.close();
                }
            }
            cursor.moveToNext();
        }

        return items;
    }


}
