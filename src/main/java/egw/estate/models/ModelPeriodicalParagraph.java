package egw.estate.models;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * A periodical's paragraph, dated by its month, day and year columns.
 */
public class ModelPeriodicalParagraph {
    public static String TABLE = "paragraph";

    /**
     * Empty cursor when no paragraph matches. The caller must close it.
     */
    public static Cursor getOneWhereId(SQLiteDatabase db, int paragraphId) {
        String[] filterArgs = new String[]{ String.valueOf(paragraphId) };
        return db.query(TABLE, null, "id = ? ", filterArgs, null, null, null);
    }
}
