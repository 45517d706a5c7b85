/*
 * Reads chapter rows from an already opened book database through Android cursors.
 */
package egw.estate.models;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class ModelBookChapter {
    public static String TABLE = "chapter";
    public static String COL_ID = "id";
    public static String COL_TITLE = "title";
    public static String COL_NUMBER = "number";

    public static Cursor getChapters(SQLiteDatabase db) {
        // The id is returned under the alias _id, the column Android cursor adapters require, and
        // rows come sorted by chapter number.
        final String[] columns = {COL_ID + " as _id", COL_NUMBER, COL_TITLE};
        final String orderBy = COL_NUMBER;
        return db.query(TABLE, columns, null, null, null, null, orderBy);
    }

    public static Cursor getOneWhereChapterId(SQLiteDatabase db, int chapterId) {
        final String selection = COL_ID + " = ? ";
        String[] selectionArgs = {String.valueOf(chapterId)};

        return db.query(TABLE, null, selection, selectionArgs, null, null, null);
    }
}
