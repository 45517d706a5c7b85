/*
 * OrmLite helper for the app's main SQLite database. It creates one table for each model class in
 * TABLES and seeds default rows. On upgrade it adds columns, and it caches one DAO per model
 * class. Seeding in onCreate goes through getCachedDao, so the cache starts filling while the
 * database is being created.
 */
package egw.estate;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import egw.estate.models.ModelBookAnnotation;
import egw.estate.models.ModelFolder;
import egw.estate.models.ModelHighlight;
import egw.estate.models.ModelHistory;
import egw.estate.models.ModelStore;
import egw.estate.models.ModelStoreGroup;
import egw.estate.models.ModelStoreGroupEnclosure;
import egw.estate.models.ModelStoreGroupItem;
import egw.estate.models.ModelStoreItem;
import egw.estate.models.ModelStoreItemAudio;
import egw.estate.models.ModelStoreItemEnclosure;
import egw.estate.models.ModelView;

import java.sql.SQLException;
import java.util.HashMap;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
	public static final String DATABASE_NAME = "su_egw_estate";
	/**
	 * Raising this value triggers onUpgrade with the stored old version; each new version needs
	 * its own step there.
	 */
	public static final int DATABASE_VERSION = 3;

	/**
	 * onCreate creates the tables in this order.
	 */
	public static final Class<?>[] TABLES = new Class<?>[] {
			ModelStore.class, 
			ModelStoreItem.class, 
			ModelStoreItemEnclosure.class,
			ModelStoreItemAudio.class,
			ModelStoreGroup.class,
			ModelStoreGroupItem.class,
			ModelStoreGroupEnclosure.class,
			ModelHistory.class,
            ModelFolder.class,
            ModelHighlight.class,
			ModelBookAnnotation.class,
			ModelView.class, };
	
	private final Context mContext;
	
	private HashMap<Class<?>, Dao<?, Integer>> daoMap;
	
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		daoMap = new HashMap<Class<?>, Dao<?, Integer>>();
		mContext = context;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void onCreate(SQLiteDatabase db,
			ConnectionSource connectionSource) {
		try {
			for (Class myClass : TABLES) {
				TableUtils.createTable(connectionSource, myClass);
			}
			// insert default store languages
			String[] langCodes = mContext.getResources().getStringArray(
					R.array.language_values);
			// Titles are read by the same index as codes, so both resource arrays must share their
			// order and have at least as many titles as codes.
			String[] langTitles = mContext.getResources().getStringArray(
					R.array.language_entries);
			int index = 0;
			for (String code : langCodes) {
				ModelStore store = new ModelStore();
				store.setLanguageTitle(langTitles[index]);
				store.setLanguageCode(code);
				// Every seeded store gets the same fixed publication date string.
				store.setPubDate("2007");
				getCachedDao(ModelStore.class).create(store);
				index++;
			}
			
			// insert default root folder
			ModelFolder root = new ModelFolder();
			root.setName(mContext.getString(R.string.folder_root));
			// The seeded root folder has no parent.
			root.setParentFolder(null);
			getCachedDao(ModelFolder.class).create(root);
			
			// insert default highlights
			ModelHighlight h = new ModelHighlight();
			h.setColor("#FFFF00");
			h.setName(mContext.getString(R.string.color_yellow));
			getCachedDao(ModelHighlight.class).create(h);
		} catch (SQLException e) {
			e.printStackTrace();
			// Any SQLException while creating or seeding ends the process with exit code 1.
			System.exit(1);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource,
			int oldVersion, int newVersion) {
        // Steps add up: from version 1 both ALTERs run, from version 2 only the is_deleted one;
        // existing rows get null for unique_id and 0 for is_deleted.
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE annotation ADD COLUMN unique_id VARCHAR");
        }
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE annotation ADD COLUMN is_deleted INTEGER default 0");
        }
	}

	@SuppressWarnings("unchecked")
	public <T> Dao<T, Integer> getCachedDao(Class<T> clazz)
			throws SQLException {

		// Example: the first call for ModelStore creates a DAO and stores it in the map; later
		// calls return that same object.
		Dao<T, Integer> dao;

		// Check if Dao has been created for this object at runtime previously
		if (!daoMap.containsKey(clazz)) {
			// Create one if it's not present and add to map
			dao = DaoManager.createDao(getConnectionSource(), clazz);
			daoMap.put(clazz, dao);
		}

		// Return either one newly created, or one from the map
		// cast required
		return (Dao<T, Integer>) daoMap.get(clazz);
	}
}
