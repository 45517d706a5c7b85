/*
 * Refreshes the metadata of each downloaded item in the external database from its matching
 * catalogue entry in the main database. An item is matched first to the store with its language
 * code, then to that store's item with the same unique id. The date, code, title, description,
 * type and sort index are copied over, and the row is updated.
 */
package egw.estate;

import com.j256.ormlite.dao.Dao;

import egw.estate.models.ModelExtDownloadItem;
import egw.estate.models.ModelStore;
import egw.estate.models.ModelStoreItem;

import java.sql.SQLException;
import java.util.List;

public class SyncDownloadedItems {

	public static void run(DatabaseHelper dbHelper, DatabaseHelperExternal dbHelperExt) {
		if(dbHelper == null || dbHelperExt == null)
			return;
		try {
			Dao<ModelExtDownloadItem, Integer> daoDownloadItem = dbHelperExt.getCachedDao(ModelExtDownloadItem.class);
			Dao<ModelStoreItem, Integer> daoStoreItem = dbHelper.getCachedDao(ModelStoreItem.class);
			Dao<ModelStore, Integer> daoStore = dbHelper.getCachedDao(ModelStore.class);
			List<ModelExtDownloadItem> items = daoDownloadItem.queryForAll();
			for(ModelExtDownloadItem downloadItem : items) {
				ModelStore store = daoStore.queryForFirst(daoStore.queryBuilder().where().eq("language_code", downloadItem.getLangCode()).prepare());
				// Items with no store for their language, or no entry in that store, keep their
				// old metadata.
				if(store != null) {
					ModelStoreItem storeItem = daoStoreItem.queryForFirst(daoStoreItem.queryBuilder().where().eq("unique_id", downloadItem.getUniqueId()).and().eq("store_id", store.getId()).prepare());
					if(storeItem != null) {
						downloadItem.setDate(storeItem.getDate());
						downloadItem.setCode(storeItem.getCode());
						downloadItem.setTitle(storeItem.getTitle());
						downloadItem.setDescription(storeItem.getDescription());
						downloadItem.setType(storeItem.getType());
						downloadItem.setSortIndx(storeItem.getSortIndx());
						daoDownloadItem.update(downloadItem);
					}
				}
			}
		} catch (SQLException e) {
			// An SQLException from any query or update ends the whole pass, and items not yet
			// reached stay unchanged.
			e.printStackTrace();
		}
	}
}
