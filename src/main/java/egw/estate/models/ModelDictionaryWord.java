/*
 * Reads a word dictionary table through SQLiteDatabase queries. It offers exact-word lookup, a
 * full listing shaped for cursor adapters, and prefix-matched search suggestions.
 */
package egw.estate.models;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Plain Java class running raw SQL queries against the dictionary table.
 */
public class ModelDictionaryWord
{
    public static String TABLE = "dictionary";
    
    public static String COL_WORD = "word";
    public static String COL_DEFINITION = "definition";
    
    public static Cursor getOneWhereWord(SQLiteDatabase db, String word)
    {
        String selection = COL_WORD + " = ? ";
        // The word is upper-cased before it is bound. A null word throws NullPointerException.
        String[] selectionArgs = {word.toUpperCase()};
        
        return getOne(db, selection, selectionArgs);
    }
    
    public static Cursor getOne(SQLiteDatabase db, String selection, String[] selectionArgs)
    {
        // Passing null for the columns returns every column of the matching rows.
        return db.query(TABLE, null, selection, selectionArgs, null, null, null);
    }
    
    public static Cursor getAll(SQLiteDatabase db)
    {
        String[] columns = {
            // Cursor adapters require an _id column
            COL_WORD + " as _id",
            COL_WORD,
            COL_DEFINITION
        };

        return db.query(TABLE, columns, null, null, null, null, null);
    }
    
    public static Cursor getSearchSuggestions(SQLiteDatabase db, String query)
    {
        // {{{
        String[] columns = {
            COL_WORD,
            COL_WORD + " as _id",
            COL_WORD + " as " + android.app.SearchManager.SUGGEST_COLUMN_TEXT_1,
            COL_DEFINITION + " as " + android.app.SearchManager.SUGGEST_COLUMN_TEXT_2,
            COL_WORD + " as " + android.app.SearchManager.SUGGEST_COLUMN_QUERY
        };

        String selection = COL_WORD + " LIKE ?";
        // This is a prefix match. SQLite's LIKE ignores ASCII case by default, and any % or _
        // inside the query acts as a wildcard.
        String[] selectionArgs = {query + "%"};
        
        // The columns are aliased to the SearchManager suggestion column names, and the result is
        // capped at 50 rows.
        return db.query(TABLE, columns, selection, selectionArgs, null, null, null, "50");
        // }}}
    }
}
