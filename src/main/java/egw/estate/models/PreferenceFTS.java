/*
 * Keeps the state of a paged full-text search in the default shared preferences: the last book,
 * offset and loop position, plus whether next and previous pages exist. getFTS loads it, the
 * setters and setDefaults change only the object, and save writes it back in one synchronous
 * commit.
 */
package egw.estate.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceFTS extends SharedPreference {
    /**
     * -1 is the value used when no book has been recorded.
     */
    private int lastBookId;
    private int lastOffset;
    private int lastPositionInLoop;
    private boolean hasNextPage;
    private boolean hasPrevPage;

    protected PreferenceFTS(Context context) {
        super(context);
    }

    @Override
    protected void save(SharedPreferences.Editor editor) {
        editor.putInt(FTS_LAST_BOOK_ID, lastBookId);
        editor.putInt(FTS_LAST_OFFSET, lastOffset);
        editor.putInt(FTS_LAST_POSITION_IN_LOOP, lastPositionInLoop);
        editor.putBoolean(FTS_HAS_NEXT_PAGE, hasNextPage);
        editor.putBoolean(FTS_HAS_PREV_PAGE, hasPrevPage);
        // commit runs synchronously and its boolean result is not checked.
        editor.commit();
    }

    public static PreferenceFTS getFTS(Context context) {
        PreferenceFTS fts = new PreferenceFTS(context);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing book id reads as -1, the offset and loop position as 0, and both page flags as
        // true. These match the values setDefaults assigns to the fields it resets.
        fts.setLastBookId(prefs.getInt(FTS_LAST_BOOK_ID, -1));
        fts.setLastOffset(prefs.getInt(FTS_LAST_OFFSET, 0));
        fts.setLastPositionInLoop(prefs.getInt(FTS_LAST_POSITION_IN_LOOP, 0));
        fts.setHasNextPage(prefs.getBoolean(FTS_HAS_NEXT_PAGE, true));
        fts.setHasPrevPage(prefs.getBoolean(FTS_HAS_PREV_PAGE, true));
        return fts;
    }

    /**
     * Changes only the fields; the stored values stay as they are until save runs.
     */
    public void setDefaults() {
        lastBookId = -1;
        lastOffset = 0;
        lastPositionInLoop = 0;
        hasNextPage = true;
    }

    public void setLastBookId(int lastBookId) {
        this.lastBookId = lastBookId;
    }

    public int getLastBookId() {
        return lastBookId;
    }

    public void setLastOffset(int lastOffset) {
        this.lastOffset = lastOffset;
    }

    public int getLastOffset() {
        return lastOffset;
    }

    public void setLastPositionInLoop(int lastPositionInLoop) {
        this.lastPositionInLoop = lastPositionInLoop;
    }

    public int getLastPositionInLoop() {
        return lastPositionInLoop;
    }

    public void setHasNextPage(boolean hasNextPage) {
        this.hasNextPage = hasNextPage;
    }

    public boolean hasNextPage() {
        return hasNextPage;
    }

    public void setHasPrevPage(boolean hasPrevPage) {
        this.hasPrevPage = hasPrevPage;
    }

    public boolean hasPrevPage() {
        return hasPrevPage;
    }
}
