/*
 * Opens or creates a SQLite file in a databases folder under the FileManager base directory, and
 * wraps it in an ORMLite connection source that holds one saved special connection on that file.
 * The constructor can first ask ValidateExternalFiles whether the external path is in place. It
 * then either reopens an existing file (recording its path and probing the download table) or
 * creates one, which builds every table listed in TABLES and records version 3. DAOs are made on
 * first request and cached per model class in daoMap, so getCachedDao relies on setupConnection
 * having run. The file path and version are stored through PreferenceSystem.
 */
package egw.estate;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.android.AndroidDatabaseConnection;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;
import com.j256.ormlite.table.TableUtils;

import egw.estate.models.ModelExtDownloadItem;
import egw.estate.models.ModelExtDownloadItemAudio;
import egw.estate.models.PreferenceSystem;

import java.io.File;
import java.sql.SQLException;
import java.util.HashMap;

public class DatabaseHelperExternal {
	public static final String DATABASE_FILE_NAME = "su_egw_estate_downloads.db";
	public static final String DB_PATH = "/databases";
	private static final String TAG = "DatabaseHelperExt";
	
	/**
	 * Model classes whose tables onCreate builds, in this order; an existing file is only reopened
	 * and onUpgrade is empty, so a class added here gets a table only in newly created databases.
	 */
	public static final Class<?>[] TABLES = new Class<?>[] {
		ModelExtDownloadItem.class,
		ModelExtDownloadItemAudio.class,
	};
	private AndroidConnectionSource mConnectionSource;
	private SQLiteDatabase mDb;
	private Context mContext;
	private HashMap<Class<?>, Dao<?, Integer>> daoMap = new HashMap<Class<?>, Dao<?, Integer>>();

	/**
	 * Same as the two-argument form with the path check on, so it throws DatabaseGoneException
	 * whenever ValidateExternalFiles reports the database path missing.
	 */
	public DatabaseHelperExternal(Context context) throws SQLException, DatabaseGoneException {
		this(context, true);
	}
	
	public DatabaseHelperExternal(Context context, boolean checkExtPath) throws SQLException, DatabaseGoneException {
		mContext = context;
		PreferenceSystem system = PreferenceSystem.getSystem(mContext);

		// if we are looking to see if the external database is there, and it's not there, 
		// then throw.
		if (checkExtPath) {
			boolean isDbPathOk = ValidateExternalFiles.isDatabasePathInPlace(system);
			if (! isDbPathOk) {
				throw new DatabaseGoneException(
					"External database is missing!");
			}
		}
		
		// reopen the database file if it already exists
		File dbFile = getDbFile();
		if (dbFile.exists()) {
			system.setExternalDatabasePath(dbFile.getAbsolutePath());
			system.save();
			// Flags 0 means SQLiteDatabase.OPEN_READWRITE without CREATE_IF_NECESSARY, so this
			// opens the existing file for writing and never creates it.
			mDb = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null, 0);
			// Must follow the open because it wraps mDb; the probe below gets its DAO from the
			// connection source built here.
			setupConnection();
			
			// be sure the database is good by doing a quick query.
			try {
				Dao<ModelExtDownloadItem, Integer> dao = getCachedDao(ModelExtDownloadItem.class);
				dao.queryForAll();
			} catch (SQLException e) {
				// Thrown out of the constructor if the download table cannot be read, so the
				// caller gets no helper to close: the file is closed here.
				close();
				throw e;
			}
		}
		else {
			create();
		}
	}
	
	/**
	 * Resolves <base>/databases/su_egw_estate_downloads.db, creating the databases folder first
	 * when absent so SQLite can create the file inside it.
	 */
	private File getDbFile() {
		FileManager fManager = new FileManager(mContext);
		File basePath = new File(fManager.getBaseFile().getAbsolutePath(), DB_PATH);
		if (! basePath.exists()) {
			basePath.mkdirs();
		}
		
		return new File(basePath.getAbsoluteFile(), DATABASE_FILE_NAME);
	}

	/**
	 * The true argument makes the wrapped connection read-write; saving it as the special
	 * connection ties the source to this single mDb handle.
	 */
	private void setupConnection() throws SQLException {
		AndroidDatabaseConnection androidDb = new AndroidDatabaseConnection(mDb, true);
		mConnectionSource = new AndroidConnectionSource(mDb);
		mConnectionSource.saveSpecialConnection(androidDb);
	}

	/**
	 * A SQLException from setupConnection is only printed, so onCreate is skipped and no tables
	 * are built; onCreate itself exits the process on table errors.
	 */
	private void create(File dbPath, boolean persistPath) {
		mDb = SQLiteDatabase.openOrCreateDatabase(dbPath, null);
		
		// persist new Database file to system
		if (persistPath) {
			PreferenceSystem system = PreferenceSystem.getSystem(mContext);
			system.setExternalDatabasePath(dbPath.getAbsolutePath());
			system.save();
		}
		
		try {
			setupConnection();
			onCreate(3);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a throwaway database next to the real one, e.g.
	 * ".../databases/su_egw_estate_downloads.dbdummy", deleting any earlier copy and never
	 * recording its path in preferences.
	 */
	private void createDummy() {
		Log.w(TAG, "Creating dummy database.");
		File dbPath = getDbFile();
		File dummyPath = new File(dbPath + "dummy");
		
		if (dummyPath.exists()) {
			dummyPath.delete();
		}
		
		create(dummyPath, false);
	}

	public void create() {
		File dbPath = getDbFile();
		create(dbPath, true);
	}

	@SuppressWarnings("unused")
	private void close() {
		// Both null checks let close run from the constructor's failure path and from finalize,
		// whichever fields were set.
		if (mDb != null) {
			mDb.close();
		}
		
		if (mConnectionSource != null) {
			mConnectionSource.close();
		}
	}
	
	protected void finalize() throws Throwable {
		close();
		super.finalize();
	}

	/**
	 * Because any table failure ends the process through System.exit(1), newVersion is saved only
	 * after every TABLES entry was created.
	 */
	public void onCreate(int newVersion) {
		try {
			for (Class<?> myClass : TABLES) {
				TableUtils.createTable(mConnectionSource, myClass);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			System.exit(1);
		}
		
		PreferenceSystem system = PreferenceSystem.getSystem(mContext);
		system.setExternalDatabaseVersion(newVersion);
		system.save();
	}

	public void onUpgrade(int oldVersion, int newVersion) {
	}

	public ConnectionSource getConnectionSource() {
		return mConnectionSource;
	}

	public SQLiteDatabase getWritableDatabase() {
		return mDb;
	}

	/**
	 * If a special connection is already saved, as setupConnection does, the argument is ignored.
	 */
	public void saveSpecialConnection(DatabaseConnection connection) {
		DatabaseConnection conn = mConnectionSource.getSpecialConnection();
		if (conn == null) {
			try {
				mConnectionSource.saveSpecialConnection(connection);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void clearSpecialConnection(DatabaseConnection connection) {
		mConnectionSource.clearSpecialConnection(connection);
	}
	
	/**
	 * The unchecked cast holds because each DAO is stored under its own model class key.
	 */
	@SuppressWarnings("unchecked")
	public <T> Dao<T, Integer> getCachedDao(Class<T> modelClass) throws SQLException {
		if (!daoMap.containsKey(modelClass)) {
			Dao<T, Integer> dao = DaoManager.createDao(mConnectionSource, modelClass);
			daoMap.put(modelClass, dao);
		}
		
		return (Dao<T, Integer>) daoMap.get(modelClass);
	}

	/**
	 * Thrown when the external SQLite DB file is missing.
	 */
	public static class DatabaseGoneException extends Exception {
		public DatabaseGoneException(String message) {
			super(message);
		}
	}
}
