/*
 * Application singleton that, on start, migrates the old external storage layout if the system
 * preference says it hasn't been done, opens the internal and external database helpers, and warms
 * their DAO caches on a background thread. Other code reaches the helpers through getInstance(),
 * which works only after onCreate has stored the instance.
 */
package egw.estate;

import android.app.Application;
import android.util.Log;

import egw.estate.models.ModelDomain;
import egw.estate.models.PreferenceSystem;

import java.sql.SQLException;

public class EGWApplication extends Application {
    public DatabaseHelper mDbHelper;
    public DatabaseHelperExternal mDbHelperExt;
    /**
     * Set when opening a database helper throws either SQLException type; nothing here resets it
     * to false.
     */
    public boolean mHadSQLException = false;

    private static EGWApplication myInstance = null;

    /**
     * Exits the process instead of returning null, so any call made before onCreate has run ends
     * the app.
     */
    public static EGWApplication getInstance() {
        if (myInstance == null) {
            Log.e("EGW.Application", "getInstance was called before it was initialized.");
            System.exit(1);
        }
        return myInstance;
    }

    // migrates the old external storage directory if needed, opens the
    // databases and warms up the DAO caches in the background
    public void onCreate() {
        super.onCreate();
        PreferenceSystem system = PreferenceSystem.getSystem(this);
        // The file migration runs before any database is opened; the flag is set only after the
        // database migration below also succeeds, so a failed run repeats both steps on the next
        // start.
        if (!system.hasMigratedExternalDir()) {
            MigrateExternalStorageDir.runNonDB(this);
        }

        if (myInstance != null) {
            Log.e("EGW.Application", "Application was created more than once.");
            System.exit(1);
        }

        myInstance = this;
        Log.i("EGW", "Creating!");
        mDbHelper = new DatabaseHelper(this);
        try {
            if (!system.hasMigratedExternalDir()) {
                mDbHelperExt = new DatabaseHelperExternal(this, false);
                if (MigrateExternalStorageDir.runDB(this)) {
                    // Reads the preferences again after runDB instead of reusing the copy loaded
                    // before the migration, then records completion.
                    system = PreferenceSystem.getSystem(this);
                    system.setHasMigratedExternalDir(true);
                    system.save();
                }
            } else {
                mDbHelperExt = new DatabaseHelperExternal(this);
            }
            // Started only if both helpers opened without an exception; a failure for one table's
            // DAO is printed and the loop moves on to the next table.
            new Thread() {
                public void run() {
                    ModelDomain.getActiveOne();
                    for (@SuppressWarnings("rawtypes") Class clz : DatabaseHelper.TABLES) {
                        try {
                            mDbHelper.getCachedDao(clz);
                        } catch (java.sql.SQLException e) {
                            e.printStackTrace();
                        }
                    }

                    for (@SuppressWarnings("rawtypes") Class clz : DatabaseHelperExternal.TABLES) {
                        try {
                            mDbHelperExt.getCachedDao(clz);
                        } catch (java.sql.SQLException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }.start();
        } catch (java.sql.SQLException e) {
            e.printStackTrace();
            mHadSQLException = true;
        } catch (android.database.SQLException e) {
            e.printStackTrace();
            mHadSQLException = true;
        } catch (DatabaseHelperExternal.DatabaseGoneException e) {
        }
    }

    /**
     * If construction throws, the assignment never happens and the previous helper stays in
     * mDbHelperExt.
     */
    public void reinitExternalDb() {
        try {
            mDbHelperExt = new DatabaseHelperExternal(this, false);
        } catch (java.sql.SQLException e) {
            e.printStackTrace();
            mHadSQLException = true;
        } catch (android.database.SQLException e) {
            e.printStackTrace();
            mHadSQLException = true;
        } catch (DatabaseHelperExternal.DatabaseGoneException e) {
        }
    }
}
