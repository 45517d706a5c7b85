/*
 * Static query helpers over the book table, plus normalization of typed book codes. The lookups
 * return raw cursors that the caller must close. The two book-code lookups return null for null or
 * empty input, so callers must check for it.
 */
package egw.estate.models;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class ModelBibleBook {

    public static String TABLE = "book";

    public static String COL_ID = "id";
    public static String COL_TITLE = "title";
    public static String COL_BOOK_CODE = "book_code";
    public static String COL_ALT_BOOK_CODES = "alt_bookcodes";

    public static Cursor getBooks(SQLiteDatabase db) {
        // Aliases id as _id so adapters that need an _id column can bind the result.
        String[] columns = new String[]{ COL_ID+" as _id", COL_TITLE};
        return db.query(TABLE, columns, null, null, null, null,  null);
    }

    public static Cursor getOneWhereId(SQLiteDatabase db, int book_id) {
        String filter= COL_ID + " = ? ";
        String[] filterArgs = new String[]{ String.valueOf(book_id) };
        return db.query(TABLE, null, filter, filterArgs, null, null, null);
    }

    public static Cursor getOneWhereBookCode(SQLiteDatabase db, String book_code){
        if(book_code == null || book_code.equals("")){
            return null;
        }
        // Assumes alt_bookcodes holds codes separated by '|'. The patterns match the code after a
        // pipe, before a pipe, or as the whole value. With no wildcards, LIKE in SQLite is an
        // ASCII case-insensitive equality.
        String filter =
                COL_ALT_BOOK_CODES + " LIKE ? OR "+
                COL_ALT_BOOK_CODES + " LIKE ? OR "+
                COL_ALT_BOOK_CODES + " LIKE ? OR "+
                COL_ALT_BOOK_CODES + " LIKE ?";
        String[] filterArgs = new String[]{ "%|"+book_code+"%" , "%"+book_code+"|%", book_code, book_code };
        return db.query(TABLE, null, filter, filterArgs, null, null, null);
    }

    public static Cursor getOneWhereBookCodeExact(SQLiteDatabase db, String book_code){
        if(book_code == null || book_code.equals("")){
            return null;
        }
        String filter = COL_BOOK_CODE + " LIKE ? ";
        // Despite the name, this is a substring match on book_code, so any code containing the
        // input is returned.
        String[] filterArgs = new String[]{ "%"+book_code+"%" };
        return db.query(TABLE, null, filter, filterArgs, null, null, null);
    }

    /**
     * Input must be non-null. It is lowercased, spaces are removed, and only the first letter is
     * uppercased, so "1 john" becomes "1John" and "GEN" becomes "Gen".
     */
    public static String correctUserInputForBookCode(String input){
        input = input.toLowerCase().replaceAll(" ", "");
        StringBuffer correctedBookCode = new StringBuffer();

        boolean done = false;
        for (int charIndex=0; charIndex < input.length(); charIndex++) {
            char charAtIndex = input.charAt(charIndex);
            if (!done && Character.isLetter(charAtIndex)) {
                done = true;
                charAtIndex = Character.toUpperCase(charAtIndex);
            }
            correctedBookCode.append(charAtIndex);
        }
        return correctedBookCode.toString();
    }
}
