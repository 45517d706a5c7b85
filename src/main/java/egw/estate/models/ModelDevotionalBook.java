/*
 * Maps a fixed 365-day calendar onto the rows of a devotional book table, where any rows beyond
 * 365 are treated as preface chapters that come first. Month and day lookups turn a zero-based
 * month offset into a row offset. They sum month lengths from getNumberOfDaysInMonth, add the
 * preface count from getPrefaceChapters, and pass the result as an "offset, limit" SQL LIMIT
 * clause. Month names map to offsets through a lookup table that is built on first use and shared.
 */
package egw.estate.models;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;

public class ModelDevotionalBook extends ModelBookChapter
{
    /**
     * Maps a lower-case month name to its zero-based offset. getMonthOffset builds it on first
     * use, and all callers share it.
     */
    private static HashMap<String, Integer> mMonthOffsetMap = null;
    
    public static Cursor getMonths(SQLiteDatabase db)
    {
        // {{{
        String[] columns = {
            COL_ID + " as _id",
            COL_NUMBER,
            COL_TITLE
        };
        
        String orderBy = COL_NUMBER;
        
        // No selection or limit is applied, so the cursor holds every row of the table sorted by
        // COL_NUMBER.
        return db.query(TABLE, columns, null, null, null, null, orderBy);
        // }}}
    }

    public static Cursor getChaptersForMonth(SQLiteDatabase db, int monthOffset)
    {
        // {{{
        String[] columns = {
            COL_ID + " as _id",
            COL_NUMBER,
            COL_TITLE
        };
        
        // Example: monthOffset 2 gives limit 31 and offset 31 + 28 = 59. With 3 preface rows the
        // query uses "62, 31", which selects the March rows.
        int limit = getNumberOfDaysInMonth(monthOffset);
        int offset = getNumberOfDaysBeforeMonth(monthOffset);
        
        // The preface cursor is opened only to count its rows and is closed at once. A null cursor
        // means the table has no preface rows.
        Cursor cursor = getPrefaceChapters(db);
        
        if (cursor != null) {
            offset += cursor.getCount();
            cursor.close();
        }
        
        return db.query(TABLE, columns, null, null, null, null, null, offset + ", " + limit);
        // }}}
    }
    
    public static Cursor getPrefaceChapters(SQLiteDatabase db)
    {
        // {{{
        Cursor cursor = null;
        
        // Counts every row in the table by loading an unfiltered cursor.
        Cursor c = db.query(TABLE, null, null, null, null, null, null);
        
        // Chapters beyond one per day of the year are treated as preface
        int numPrefaceChapters = c.getCount() - 365;
        c.close();
            
        // A table of 365 rows or fewer has no preface, and the method then returns null rather
        // than an empty cursor, so callers must check for null.
        if (numPrefaceChapters > 0) {
            String[] columns = {
                COL_ID + " as _id",
                COL_NUMBER,
                COL_TITLE,
            };
                
            // Example: 368 rows give 3 preface chapters, fetched with the limit "0, 3" from the
            // start of the table.
            cursor = db.query(TABLE, columns, null, null, null, null, null, "0, " + numPrefaceChapters);
        }
        
        return cursor;
        // }}}
    }

    public static Cursor getOneWithMonthDay(SQLiteDatabase db, int monthOffset, Integer day)
    {
        // {{{
        if (day == null || day < 1) {
            // A missing, zero or negative day falls back to the first day of the month.
            day = 1;
        }
        
        // Converts the one-based day into a zero-based step from the month's first row.
        day = day - 1;
        
        int limit = 1;
        int offset = getNumberOfDaysBeforeMonth(monthOffset);
        
        Cursor cursor = getPrefaceChapters(db);
        
        if (cursor != null) {
            offset += cursor.getCount();
            cursor.close();
        }
        
        // Example: monthOffset 1, day 15 and 2 preface rows give 31 + 2 + 14 = 47, so the query
        // uses "47, 1" and returns all columns of that one row.
        offset += day;
        
        return db.query(TABLE, null, null, null, null, null, null, offset + ", " + limit);
        // }}}
    }

    public static int getNumberOfDaysBeforeMonth(int monthOffset)
    {
        // {{{
        int offset = 0;
        
        // Sums the lengths of all months before the given one. Offset 0, or any negative value,
        // gives 0; offset 3 gives 31 + 28 + 31 = 90; offset 12 gives 365.
        for (int i = 0; i < monthOffset; ++i) {
            offset += getNumberOfDaysInMonth(i);
        }
    
        return offset;
        // }}}
    }

    public static int getNumberOfDaysInMonth(int monthOffset)
    {
        // {{{
        int limit = 30;
        
        // February is always 28 days. Offsets outside 0 to 11 fall through to the default of 30.
        switch(monthOffset) {
            case 1:
                limit = 28;
                break;
            case 0: // January
            case 2: // March
            case 4: // May
            case 6: // July
            case 7: // August
            case 9: // October
            case 11: // December
                limit = 31;
                break;
            default: // All other months
                break;
        }
        
        return limit;
        // }}}
    }
    
    /**
     * Throws the same RuntimeException as getMonthOffset when the name is unknown.
     */
    public static int getNumberOfDaysInMonth(String monthName)
    {
        // {{{
        return getNumberOfDaysInMonth(getMonthOffset(monthName));
        // }}}
    }
    
    /**
     * Synchronized so that the lazy map is built only once, even when several threads call this at
     * the same time.
     */
    public static synchronized int getMonthOffset(String monthName)
    {
        // {{{
        if (mMonthOffsetMap == null) {
            mMonthOffsetMap = new HashMap<String, Integer>();
            mMonthOffsetMap.put("january", 0);
            mMonthOffsetMap.put("february", 1);
            mMonthOffsetMap.put("march", 2);
            mMonthOffsetMap.put("april", 3);
            mMonthOffsetMap.put("may", 4);
            mMonthOffsetMap.put("june", 5);
            mMonthOffsetMap.put("july", 6);
            mMonthOffsetMap.put("august", 7);
            mMonthOffsetMap.put("september", 8);
            mMonthOffsetMap.put("october", 9);
            mMonthOffsetMap.put("november", 10);
            mMonthOffsetMap.put("december", 11);
        }
        
        // Lowercasing makes the lookup case-insensitive, so "March" and "MARCH" both give 2. A
        // null name throws NullPointerException here.
        String key = monthName.toLowerCase();
        
        // An unknown name throws here instead of reaching get, which would return null and then
        // fail when unboxed to int.
        if (!mMonthOffsetMap.containsKey(key)) {
            throw new RuntimeException("No key for month " + key);
        }
        
        return mMonthOffsetMap.get(key);
        // }}}
    }
}
