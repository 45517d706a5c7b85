/*
 * SQLiteException subtype built only from a message, which is passed unchanged to the parent.
 */
package egw.estate;

import android.database.sqlite.SQLiteException;

public class MySqliteException extends SQLiteException {
    public MySqliteException(String s) {
        super(s);
    }
}
