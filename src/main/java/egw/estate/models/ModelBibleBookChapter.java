/*
 * Static query helpers over the chapter table. Each returns a raw cursor that the caller must move
 * and close. Chapter numbers are only meaningful together with a book_id.
 */
package egw.estate.models;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class ModelBibleBookChapter {

    public static String TABLE = "chapter";

    public static String COL_ID = "id";
    public static String COL_BOOK_ID = "book_id";
    public static String COL_TITLE = "title";
    public static String COL_NUMBER = "number";


    /**
     * Aliases id as _id for adapters and sorts by chapter number, so the rows come back in reading
     * order.
     */
    public static Cursor getChaptersWhereBookId(SQLiteDatabase db, int book_id) {
        String[] columns = new String[]{ COL_ID+" as _id", COL_NUMBER, COL_TITLE};
        String filter = COL_BOOK_ID+" = ? ";
        String[] filterArgs = new String[]{ String.valueOf(book_id) };
        return db.query(TABLE, columns, filter, filterArgs, null, null, COL_NUMBER);
    }

    public static Cursor getOneWhereId(SQLiteDatabase db, int chapter_id) {
        String filter= COL_ID + " = ? ";
        String[] filterArgs = new String[]{ String.valueOf(chapter_id) };
        return db.query(TABLE, null, filter, filterArgs, null, null, null);
    }

    /**
     * Filters on both number and book_id because the same chapter number appears in many books.
     */
    public static Cursor getOneWhereNum(SQLiteDatabase db, int num, int book_id){

        String filter= COL_NUMBER + " = ? AND "+COL_BOOK_ID + " = ? ";
        String[] filterArgs = new String[]{  String.valueOf(num), String.valueOf(book_id) };
        return db.query(TABLE, null, filter, filterArgs, null, null, null);
    }

    /**
     * Has no ORDER BY clause, so rows come back in whatever order SQLite returns them.
     */
    public static Cursor getAll(SQLiteDatabase db){
        String[] columns = new String[]{ COL_ID+" as _id", COL_NUMBER, COL_TITLE};
        return db.query(TABLE, columns, null, null, null, null, null);
    }

}
