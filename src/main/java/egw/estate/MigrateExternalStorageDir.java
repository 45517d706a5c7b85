package egw.estate;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.j256.ormlite.dao.Dao;

import egw.estate.models.ModelExtDownloadItem;
import egw.estate.models.PreferenceUser;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

/**
 * This class is responsible for migrating bible and book downloads from the old "SU/egw.estate"
 * locations on external and internal storage to the app's own files directories, and for
 * updating the download paths stored in the database accordingly.
 */
public class MigrateExternalStorageDir {

	public static void runNonDB(Context context) {

		// Get file objects for new and old locations
		File oldBase = getExtOldBaseDir();
		File newBase = getExtNewBaseDir(context);
		// The old folder goes only when everything in it was moved.
		if (oldBase.exists() && moveExternalFiles(oldBase, newBase)) {
			File external = Environment.getExternalStorageDirectory();
			File rootOfSUDir = new File(external.getAbsolutePath() + "/SU");
			try {
				FileManager.deleteRecursive(rootOfSUDir);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		oldBase = getInternalOldBaseDir(context);
		newBase = getInternalNewBaseDir(context);
		if (oldBase.exists() && moveInternalFiles(oldBase, newBase)) {
			File rootOfSUDir = new File(context.getFilesDir() + "/SU");
			try {
				FileManager.deleteRecursive(rootOfSUDir);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static boolean runDB(Context context) throws SQLException, DatabaseHelperExternal.DatabaseGoneException {
		boolean success = true;
		PreferenceUser user = PreferenceUser.getUser(context);
		boolean userPref = user.canStoreDownloadsOnExternal();
		try {
			// Temporarily switch the user's setting to internal storage so the helper
			// works on the internal download info, then rename the paths stored there.
			user.setStoreDownloadsOnExternal(false);
			user.save();
			DatabaseHelperExternal helper = new DatabaseHelperExternal(context, false);
			File oldBase = getInternalOldBaseDir(context);
			File newBase = getInternalNewBaseDir(context);
			renameBookPaths(helper, oldBase.getAbsolutePath(), newBase.getAbsolutePath());

			/* Now we need to handle the case where the user has the preference set
			 * to being external. We just analogize the logic from above: */

			boolean canStore = FileManager.isExternalMediaWritable();

			// Externally mounted not available. Externally mounted wanted.
			if (userPref && !canStore) {
				// The external paths cannot be migrated.
				return false;
			}

			// Externally mounted not available. Internally wanted.
			else if (!userPref && !canStore) {
				// We have already done all we needed to do above.
				return success;
			}

			// Externally mounted available. Externally wanted.
			// Externally mounted available. Internally wanted.
			else {
				user.setStoreDownloadsOnExternal(true);
				user.save();
				helper = new DatabaseHelperExternal(context, false);
				oldBase = getExtOldBaseDir();
				newBase = getExtNewBaseDir(context);
				renameBookPaths(helper, oldBase.getAbsolutePath(), newBase.getAbsolutePath());
			}
		} finally {
			user.setStoreDownloadsOnExternal(userPref);
			user.save();
			new DatabaseHelperExternal(context, false);
		}

		return success;
	}

	private static File getExtOldBaseDir() {
		File external = Environment.getExternalStorageDirectory();
		return new File(external.getAbsolutePath() + "/SU/egw.estate");
	}

	private static File getExtNewBaseDir(Context context) {
		return context.getExternalFilesDir(null);
	}

	private static File getInternalOldBaseDir(Context context) {
		return new File(context.getFilesDir() + "/SU/egw.estate");
	}

	private static File getInternalNewBaseDir(Context context) {
		return context.getFilesDir();
	}

	/**
	 * @return whether every file was moved
	 */
	private static boolean moveExternalFiles(File oldBase, File newBase) {
		boolean moved = true;
		File files[] = oldBase.listFiles();
		for (File file : files) {
			File newLocation = new File(newBase, file.getName());
			if (newLocation.exists()) {
				try { FileManager.deleteRecursive(newLocation); } catch (IOException e) { e.printStackTrace(); }
			}
			if(!file.renameTo(new File(newBase, file.getName()))) {
				moved = false;
			}
		}
		return moved;
	}
	
	/**
	 * @return whether every file was moved
	 */
	private static boolean moveInternalFiles(File oldBase, File newBase) {
		boolean moved = true;
		File files[] = oldBase.listFiles();
		for (File file : files) {
			if(!file.renameTo(new File(newBase, file.getName()))) {
				moved = false;
			}
		}
		return moved;
	}

	/**
	 * Rewrites the stored database and art paths of all downloaded items from {@code oldBase}
	 * to {@code newBase}. Items whose database file does not exist at the new path are deleted;
	 * art paths that do not exist at the new path are cleared.
	 *
	 * @throws SQLException
	 */
	private static void renameBookPaths(DatabaseHelperExternal helper, String oldBase, String newBase) throws SQLException {
		Dao<ModelExtDownloadItem, Integer> modelDownloadItemDao = helper.getCachedDao(ModelExtDownloadItem.class);

		List<ModelExtDownloadItem> downloads = modelDownloadItemDao.queryForAll();

		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();

		try {
			for (ModelExtDownloadItem downloadedItem : downloads) {
				String path = downloadedItem.getDbPath();
				if (path == null) {
					modelDownloadItemDao.delete(downloadedItem);
					continue;
				}

				path = path.replace(oldBase, newBase);
				File file = new File(path);
				if (!file.exists()) {
					modelDownloadItemDao.delete(downloadedItem);
					continue;
				}

				downloadedItem.setDbPath(file.getAbsolutePath());

				path = downloadedItem.getArtPath();
				if (path != null) {
					path = path.replace(oldBase, newBase);
					file = new File(path);
					if (!file.exists()) {
						downloadedItem.setArtPath(null);
					}
					else {
						downloadedItem.setArtPath(file.getAbsolutePath());
					}
				}

				modelDownloadItemDao.update(downloadedItem);
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
}
