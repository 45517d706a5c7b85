/*
 * Keeps one local row per store item and language recording which database and image files are on
 * the device, and manages their lifecycle. downloadItem and downloadEnclosure find or create that
 * row, reuse full-size files already on disk, and pass the rest to ServiceDownloadManager.
 * onDownloadEnd and onDownloadFailed later write paths, hashes and the reference count back into
 * the row. deleteItem only zeroes the references; garbageCollect later removes zero-reference
 * rows, their files and views, and stray files, but only once no download is running. Static query
 * helpers return empty lists or null on SQL errors.
 */
package egw.estate.models;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.table.DatabaseTable;

import egw.estate.DatabaseHelper;
import egw.estate.DatabaseHelperExternal;
import egw.estate.EGWApplication;
import egw.estate.FileInfo;
import egw.estate.FileManager;
import egw.estate.R;
import egw.estate.ServiceDownloadBinding;
import egw.estate.ServiceDownloadManager;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Rows live in the external database reached through DatabaseHelperExternal. The langCode and
 * uniqueId fields share one unique index, so a store item has at most one row per language.
 */
@DatabaseTable(tableName = "download_item")
public class ModelExtDownloadItem extends Model {
	
	public static String TAG = "EGW.ModelExtDownloadItem";
	/**
	 * Gates most of the verbose logging below, though a few Log.v and Log.i calls run whatever its
	 * value.
	 */
	public static boolean LOGV = false;
	
	// Tables
	public static String TABLE = "download_item";
	
	// Columns
	public static final String COL_TITLE = "title";
	public static final String COL_DATE = "date";
	public static final String COL_TYPE = "type";
	public static final String COL_CODE = "code";
	public static final String COL_DB_PATH = "db_path";
	public static final String COL_ART_PATH = "art_path";
	public static final String COL_REFERENCES = "item_references";
	public static final String COL_DB_SIZE = "db_size";
	public static final String COL_ART_SIZE = "art_size";
	public static final String COL_LANG_CODE = "lang_code";
	public static final String COL_DB_HASH = "db_hash";
	public static final String COL_ART_HASH = "art_hash";
	public static final String COL_UNIQUE_ID = "unique_id";
	public static final String COL_DESCRIPTION = "description";
	public static final String COL_SORT_INDEX = "sort_index";

	@DatabaseField(columnName=COL_TITLE)
	private String title;
	@DatabaseField(columnName=COL_DATE)
	private String date;
	@DatabaseField(columnName=COL_TYPE)
	private String type;
	@DatabaseField(columnName=COL_CODE)
	private String code;
	@DatabaseField(columnName=COL_DB_PATH)
	private String dbPath;
	@DatabaseField(columnName=COL_ART_PATH)
	private String artPath;
	/**
	 * Code here only writes 0 or 1 to this field and tests it as above zero. A positive value
	 * marks the item as in use; zero or below makes it garbage for getAllGarbage.
	 */
	@DatabaseField(columnName=COL_REFERENCES)
	private int references;
	@DatabaseField(columnName=COL_DB_SIZE)
	private int dbSize;
	@DatabaseField(columnName=COL_ART_SIZE)
	private int artSize;
	/**
	 * Paired with uniqueId in one unique index, so creating a second row with the same unique id
	 * and language fails at the database.
	 */
	@DatabaseField(columnName=COL_LANG_CODE, uniqueIndexName = "unique_download_item_id_and_lang_code")
	private String langCode;
	/**
	 * Garbage collection looks database files up by this value using the file's name, so a
	 * database file on disk survives only if some referenced row holds a dbHash equal to its name.
	 */
	@DatabaseField(columnName=COL_DB_HASH)
	private String dbHash;
	@DatabaseField(columnName=COL_ART_HASH)
	private String artHash;
	@DatabaseField(columnName=COL_UNIQUE_ID, uniqueIndexName = "unique_download_item_id_and_lang_code")
	private int uniqueId;
	@DatabaseField(columnName=COL_DESCRIPTION)
	private String description;
	/**
	 * Sort key for the searchable lists, copied from the store item when the row is created.
	 */
	@DatabaseField(columnName=COL_SORT_INDEX)
	private int sortIndx;
	
	/**
	 * Bridges to the main database. It finds the store item with this row's unique id, then the
	 * first group link whose store_item_id matches that store item, and returns the link's group.
	 * Returns null when either lookup finds nothing or a query throws.
	 */
	public ModelStoreGroup getStoreGroup() {
		ModelStoreGroup storeGroup = null;
		
		EGWApplication app = EGWApplication.getInstance();
		ModelStoreItem storeItem = ModelStoreItem.getOneWhereUniqueId(app.mDbHelper, getUniqueId());
		if (storeItem != null) {
			Dao<ModelStoreGroupItem, Integer> daoStoreGroupItem;
			try {
				daoStoreGroupItem = app.mDbHelper.getCachedDao(ModelStoreGroupItem.class);
				
				ModelStoreGroupItem storeGroupItem = daoStoreGroupItem.queryForFirst(
						daoStoreGroupItem.queryBuilder().where().eq("store_item_id", storeItem.getId()).prepare());
				
				if (storeGroupItem != null) {
					storeGroup = storeGroupItem.getStoreGroup();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		
		return storeGroup;
	}
	
	//------------------------------------------------------------------------------
	//	Static Methods
	//------------------------------------------------------------------------------
	//region Static Methods
	
	public static ModelExtDownloadItem getOneWhereId(DatabaseHelperExternal dbHelperExt, int id) {
		// Matches the primary key column _id. Returns null when no row matches or the query fails.
		ModelExtDownloadItem item = null;
		try {
			Dao<ModelExtDownloadItem, Integer> daoDownloadItem = 
					dbHelperExt.getCachedDao(ModelExtDownloadItem.class);
			
			item = daoDownloadItem.queryForFirst(
					daoDownloadItem.queryBuilder().where().eq("_id", id).prepare());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return item;
	}
	
	/**
	 * Matches the store unique id with no language filter. When rows exist in several languages,
	 * whichever one the query returns first is used.
	 */
	public static ModelExtDownloadItem getOneWhereUniqueId(DatabaseHelperExternal dbHelperExt, int id) {
		ModelExtDownloadItem item = null;
		try {
			Dao<ModelExtDownloadItem, Integer> daoDownloadItem = 
					dbHelperExt.getCachedDao(ModelExtDownloadItem.class);
			
			item = daoDownloadItem.queryForFirst(
					daoDownloadItem.queryBuilder().where().eq(ModelExtDownloadItem.COL_UNIQUE_ID, id).prepare());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return item;
	}
	
	/**
	 * Used by garbage collection with a database file's name, so a hit means some row still claims
	 * that file.
	 */
	public static ModelExtDownloadItem getOneWhereHash(DatabaseHelperExternal dbHelperExt, String dbHash) {
		ModelExtDownloadItem item = null;
		try {
			Dao<ModelExtDownloadItem, Integer> daoDownloadItem = 
					dbHelperExt.getCachedDao(ModelExtDownloadItem.class);
			
			item = daoDownloadItem.queryForFirst(
					daoDownloadItem.queryBuilder().where().eq(ModelExtDownloadItem.COL_DB_HASH, dbHash).prepare());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return item;
	}
	
	/**
	 * Unfiltered and unordered. An SQL failure gives an empty list rather than null, so callers
	 * can iterate without a null check.
	 */
	public static List<ModelExtDownloadItem> getAll(DatabaseHelperExternal dbHelperExt) {
		List<ModelExtDownloadItem> list;
		try {
			Dao<ModelExtDownloadItem, Integer> daoDownloadItem = 
					dbHelperExt.getCachedDao(ModelExtDownloadItem.class);
			
			list = daoDownloadItem.query(
					daoDownloadItem.queryBuilder().prepare());
		} catch (SQLException e) {
			e.printStackTrace();
			list = new ArrayList<ModelExtDownloadItem>();
		}
		
		return list;
	}
	
	/**
	 * Builds the list in two queries so the user's language comes first. Both queries keep rows
	 * that are not of type Dictionary and have references above zero. The first takes the user's
	 * language ordered by sort index; the second takes every other language ordered by language
	 * code, then sort index. For example, with user language en, rows (en,2), (fr,1), (en,1),
	 * (de,5) come back as en/1, en/2, de/5, fr/1. A failure in either query gives an empty list.
	 */
	public static List<ModelExtDownloadItem> getAllSearchable(
			Context context, DatabaseHelperExternal dbHelperExt) {
		// Get the user (RATIONALE: Items not in the user's language are still accessible, but items 
		// the user can access will appear first in the list.)
		PreferenceUser user = PreferenceUser.getUser(context);
		
		List<ModelExtDownloadItem> list;
		try {
			Dao<ModelExtDownloadItem, Integer> daoDownloadItem = 
					dbHelperExt.getCachedDao(ModelExtDownloadItem.class);
			
			// Get items which will appear first (< Pt. 1 >)
			list = daoDownloadItem.query(
					daoDownloadItem.queryBuilder().orderBy(COL_SORT_INDEX, true).where()
						.ne(COL_TYPE, "Dictionary").and()
						.gt(COL_REFERENCES, 0).and()
						.eq(COL_LANG_CODE, user.getLangCode()).prepare());
			
			// Get extra items which will appear second (< Pt. 2 >)
			List<ModelExtDownloadItem> listExtraItems = daoDownloadItem.query(
					daoDownloadItem.queryBuilder().orderBy(COL_LANG_CODE, true).orderBy(COL_SORT_INDEX, true).where()
						.ne(COL_TYPE, "Dictionary").and()
						.gt(COL_REFERENCES, 0).and()
						.ne(COL_LANG_CODE, user.getLangCode()).prepare());
			
			// Put them together (AKA # Pt.1 + Pt. 2)
			list.addAll(listExtraItems);
			
		} catch (SQLException e) {
			e.printStackTrace();
			list = new ArrayList<ModelExtDownloadItem>();
		}
		
		return list;
	}
	
	/**
	 * Same two-part ordering as getAllSearchable, but it keeps only type Bible instead of
	 * excluding Dictionary.
	 */
	public static List<ModelExtDownloadItem> getAllSearchableBibles(
			Context context, DatabaseHelperExternal dbHelperExt) {
		// Get the user (RATIONALE: Items not in the user's language are still accessible, but items 
		// the user can access will appear first in the list.)
		PreferenceUser user = PreferenceUser.getUser(context);
		
		List<ModelExtDownloadItem> list;
		try {
			Dao<ModelExtDownloadItem, Integer> daoDownloadItem = 
					dbHelperExt.getCachedDao(ModelExtDownloadItem.class);
			
			// Get items which will appear first (< Pt. 1 >)
			list = daoDownloadItem.query(
					daoDownloadItem.queryBuilder().orderBy(COL_SORT_INDEX, true).where()
						.eq(COL_TYPE, "Bible").and()
						.gt(COL_REFERENCES, 0).and()
						.eq(COL_LANG_CODE, user.getLangCode()).prepare());
			
			// Get extra items which will appear second (< Pt. 2 >)
			List<ModelExtDownloadItem> listExtraItems = daoDownloadItem.query(
					daoDownloadItem.queryBuilder().orderBy(COL_LANG_CODE, true).orderBy(COL_SORT_INDEX, true).where()
						.eq(COL_TYPE, "Bible").and()
						.gt(COL_REFERENCES, 0).and()
						.ne(COL_LANG_CODE, user.getLangCode()).prepare());
			
			// Put them together (AKA # Pt.1 + Pt. 2)
			list.addAll(listExtraItems);
			
		} catch (SQLException e) {
			e.printStackTrace();
			list = new ArrayList<ModelExtDownloadItem>();
		}
		
		return list;
	}
	
	/**
	 * Unlike the searchable lists, this returns only the user's language and applies no ordering.
	 * Rows with zero references are excluded.
	 */
	public static List<ModelExtDownloadItem> getAllWhereType(
			Context context, DatabaseHelperExternal dbHelperExt, String type) {
		List<ModelExtDownloadItem> list;
		try {
			Dao<ModelExtDownloadItem, Integer> daoDownloadItem = 
					dbHelperExt.getCachedDao(ModelExtDownloadItem.class);
			
			list = daoDownloadItem.query(
					daoDownloadItem.queryBuilder().where()
						.eq(COL_TYPE, type).and()
						.eq(COL_LANG_CODE, PreferenceUser.getUser(context).getLangCode()).and()
						.gt(COL_REFERENCES, 0).prepare());
		} catch (SQLException e) {
			e.printStackTrace();
			list = new ArrayList<ModelExtDownloadItem>();
		}
		
		return list;
	}
	
	/**
	 * The code is used as a LIKE prefix, so "AB" matches "AB" and "ABC", and any % or _ inside it
	 * also act as wildcards. Only referenced rows in the user's language are returned.
	 */
	public static List<ModelExtDownloadItem> getAllForUserLangWhereCodeLike(
			Context context, DatabaseHelperExternal dbHelperExt, String code) {
		List<ModelExtDownloadItem> list;
		try {
			Dao<ModelExtDownloadItem, Integer> daoDownloadItem = 
					dbHelperExt.getCachedDao(ModelExtDownloadItem.class);
			
			list = daoDownloadItem.query(
					daoDownloadItem.queryBuilder().where()
						.eq(COL_LANG_CODE, PreferenceUser.getUser(context).getLangCode()).and()
						.like(COL_CODE, code + "%").and()
						.gt(COL_REFERENCES, 0).prepare());
		} catch (SQLException e) {
			e.printStackTrace();
			list = new ArrayList<ModelExtDownloadItem>();
		}
		
		return list;
	}
	
	/**
	 * Garbage means references of zero or below. A null helper returns an empty list without
	 * touching the database.
	 */
	public static List<ModelExtDownloadItem> getAllGarbage(DatabaseHelperExternal dbHelperExt) {
		List<ModelExtDownloadItem> list;
		
		if (dbHelperExt == null) {
			list = new ArrayList<ModelExtDownloadItem>();
		} else {
			try {
				Dao<ModelExtDownloadItem, Integer> daoDownloadItem = 
						dbHelperExt.getCachedDao(ModelExtDownloadItem.class);
				
				list = daoDownloadItem.query(
						daoDownloadItem.queryBuilder().where().le(COL_REFERENCES, 0).prepare());
			} catch (SQLException e) {
				e.printStackTrace();
				list = new ArrayList<ModelExtDownloadItem>();
			}
		}
		
		return list;
	}
	
	/**
	 * Feeds the platform search suggestions. The title is returned under both
	 * SUGGEST_COLUMN_TEXT_1 and SUGGEST_COLUMN_QUERY, and the query text may match anywhere in the
	 * title. The LIMIT clause rides on the end of the selection, and with no grouping or ordering
	 * given it ends the statement, capping results at 50 rows.
	 */
	public static Cursor getSearchSuggestions(SQLiteDatabase db, String query, Context context) {
		// Define Query Stuff
		String selection = COL_TITLE + " LIKE ? LIMIT 50";
		String[] selectionArgs = new String[] {"%" + query + "%"};
		String[] columns = new String[] { 
				"_id",
				ModelExtDownloadItem.COL_TITLE + " as " + SearchManager.SUGGEST_COLUMN_TEXT_1,
				ModelExtDownloadItem.COL_TITLE + " as " + SearchManager.SUGGEST_COLUMN_QUERY
		};

		// Search Database
		Cursor cursor = db.query(TABLE, columns, selection, selectionArgs, null, null, null);
		
		// Check cursor isn't empty
		if (cursor != null) {
			// An empty result is closed and turned into null. Callers therefore get either a
			// cursor already on its first row or null.
			if (!cursor.moveToFirst()) {
				cursor.close();
				cursor = null;
			} 
		}
		
		return cursor;
	}
	
	//endregion
	
	//------------------------------------------------------------------------------
	//	Download Manager Methods
	//------------------------------------------------------------------------------
	//region Download Manager Methods
	
    public static boolean doesDownloadExist(Context context, DatabaseHelperExternal dbHelperExt, int itemUniqueId, ModelEnclosure enclosure) {
        // Looks only at the row for the user's current language. An SQL error is logged and yields
        // false.
        boolean doesDownloadExist = false;
        try {
            Dao<ModelExtDownloadItem, Integer> daoDownlaodItem = dbHelperExt.getCachedDao(ModelExtDownloadItem.class);
            ModelExtDownloadItem downloadItem = daoDownlaodItem.queryForFirst(
                    daoDownlaodItem.queryBuilder().where()
                            .eq(ModelExtDownloadItem.COL_UNIQUE_ID, itemUniqueId).and()
                            .eq(ModelExtDownloadItem.COL_LANG_CODE, PreferenceUser.getUser(context).getLangCode())
                            .prepare());

            if (downloadItem != null) {
                // An image counts only if its file exists, its art hash matches and it has a
                // reference; a database likewise needs its file, db hash and a reference, as a
                // deleted book keeps its file until cleanup. Audio and any other mime type always
                // give false.
                if (enclosure.getMimeType().contains("image") && downloadItem.getArtPath() != null) {
                    File file = new File(downloadItem.getArtPath());
                    if (file != null && file.exists()) {
                        if (enclosure.getHash().equals(downloadItem.getArtHash())) {
                            if (downloadItem.getReferences() > 0) {
                                doesDownloadExist = true;
                            }
                        }
                    }
                } else if (enclosure.getMimeType().contains("sqlite") && downloadItem.getDbPath() != null) {
                    File file = new File(downloadItem.getDbPath());
                    if (file != null && file.exists() && enclosure.getHash().equals(downloadItem.getDbHash())
                            && downloadItem.getReferences() > 0) {
                        doesDownloadExist = true;
                    }
                } else if (enclosure.getMimeType().contains("audio")) {

                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            Log.e(TAG, "Error in doesDownloadExists " + e.getMessage());
        }
        return doesDownloadExist;
    }
	
	/**
	 * Returns the number of downloads handed to the service. It finds or creates the row for this
	 * store item in the user's language. Unless force is false and the row already has references,
	 * it walks the store item's enclosures, reusing files on disk and queueing the rest, then
	 * copies the item's audio entries. For example, a new item with one sqlite and one image
	 * enclosure and neither file on disk returns 2. The same item already referenced and not
	 * forced returns 0 after a REF_COUNT callback.
	 */
	public static int downloadItem(Context context,
							 DatabaseHelper dbHelper,
							 DatabaseHelperExternal dbHelperExt,
							 ModelStoreItem storeItem,
							 ModelStoreGroup storeGroup,
							 boolean force,
							 AlreadyDownloadedItem listener) throws Exception {
		int resultCode = 0;
		
		// The helpers are not checked here, so a null helper fails on its first use below.
		if (context == null || storeItem == null) {
			throw new NullPointerException();
		}
		
		// Get managers
		Dao<ModelExtDownloadItem, Integer> daoDownloadItem = 
				dbHelperExt.getCachedDao(ModelExtDownloadItem.class);

		PreparedQuery<ModelExtDownloadItem> query = null;
		ModelExtDownloadItem downloadItem = null;
		
			// See if it already exists in db
			query = daoDownloadItem.queryBuilder().where()
					.eq(COL_UNIQUE_ID, storeItem.getUniqueId()).and()
					.eq(COL_LANG_CODE, PreferenceUser.getUser(context).getLangCode())
					.prepare();
			downloadItem = daoDownloadItem.queryForFirst(query);
			
			// A new row starts with zero references and no paths or hashes. Those are filled in
			// only when a download ends or canSkipDownload finds the file already on disk.
			if (downloadItem == null) {
				downloadItem = new ModelExtDownloadItem();
				downloadItem.setUniqueId(storeItem.getUniqueId());
				downloadItem.setCode(storeItem.getCode());
				downloadItem.setDate(storeItem.getDate());
				downloadItem.setLangCode(PreferenceUser.getUser(context).getLangCode());
				downloadItem.setTitle(storeItem.getTitle());
				downloadItem.setDescription(storeItem.getDescription());
				downloadItem.setType(storeItem.getType());
				downloadItem.setSortIndx(storeItem.getSortIndx());
				daoDownloadItem.create(downloadItem);
			}
			
			// This early exit also skips the audio copy further down, so an already referenced
			// item gains no new audio rows.
			if (force == false && downloadItem.getReferences() > 0) {
				if (listener != null) {
					listener.alreadyDownloadedItem(downloadItem, AlreadyDownloadedItem.What.REF_COUNT);
				}
			} else {
				Dao<ModelStoreItemEnclosure, Integer> daoStoreItemEnclosure = dbHelper.getCachedDao(ModelStoreItemEnclosure.class);
			    List<ModelStoreItemEnclosure> enclosures = daoStoreItemEnclosure.query(
			    		daoStoreItemEnclosure.queryBuilder().where()
			    			.eq("store_item_id", storeItem.getId()).prepare());
			    
				for (ModelStoreItemEnclosure enclosure : enclosures) {
					FileInfo fileInfo = new FileInfo(context, enclosure, enclosure.getHash());
					// -1 stands for no store group. mItemUniqueId is what onDownloadEnd and
					// onDownloadFailed later use to find this row.
					fileInfo.mDownloadGroupId = storeGroup == null ? -1 : storeGroup.getId();
					fileInfo.mItemUniqueId = storeItem.getUniqueId();
					
					// if the hash is null, no reason to continue
					if (fileInfo.mEnclosure.getHash() != null) {
						if (fileInfo.mEnclosure.getMimeType().contains("sqlite")) {
		                    // The database download uses the positive unique id and the image
		                    // download its negation, for example 42 and -42 for unique id 42, so
		                    // the two files of one item carry distinct ids. Destination 1 goes
		                    // with sqlite enclosures and 3 with images throughout this class.
		                    fileInfo.mId = storeItem.getUniqueId();
		                    fileInfo.mTitle = storeItem.getTitle();
		                    fileInfo.mTotalBytes = enclosure.getLength();
		                    if(!force) {
		                    	// Without force, a full-size file already in the destination
		                    	// folder is reused instead of downloaded. Otherwise the file at
		                    	// the row's old path is deleted before the new download is queued.
		                    	if (canSkipDownload(
		        						context, 
		        						downloadItem, 
		        						1, 
		        						fileInfo.mFileName, 
		        						fileInfo.mEnclosure,
		        						daoDownloadItem )) {
		        					if (listener != null) {
										listener.alreadyDownloadedItem(downloadItem, AlreadyDownloadedItem.What.DATABASE);
									}
		        		            // continue moves on to the next enclosure, so a reused file is
		        		            // neither queued nor counted in the result.
		        		            continue;
		        				} else {
		        					deleteOldFileIfExists(downloadItem.getDbPath());
		        				}
		                    }
		                    
		                    // now that everything is ready, start the download
		                    fileInfo.mDestination = 1;
		                } else if (fileInfo.mEnclosure.getMimeType().contains("image")) {
		                    fileInfo.mId = storeItem.getUniqueId() * -1;
		                    fileInfo.mTitle = context.getString(R.string.download_image) + ": " + storeItem.getTitle();
		                    
		                    if(!force) {
		                    	if (canSkipDownload(
		        						context, 
		        						downloadItem, 
		        						3, 
		        						fileInfo.mFileName, 
		        						fileInfo.mEnclosure,
		        						daoDownloadItem)) {
		        					if (listener != null) {
										listener.alreadyDownloadedItem(downloadItem, AlreadyDownloadedItem.What.IMAGE);
									}
		        		            continue;
		        				} else {
		        					deleteOldFileIfExists(downloadItem.getArtPath());
		        				}
		                    } 
		                    
		                    // now that everything is ready, start the download
		                    fileInfo.mDestination = 3;
		                } else {
		                	// An enclosure that is neither sqlite nor image aborts the whole call.
		                	// Downloads already started for earlier enclosures keep going, and the
		                	// audio copy is not reached.
		                	throw new Exception("Unknown mime type : " + fileInfo.mEnclosure.getMimeType() + ". Didn't match sqlite or image.");
		                }
		                
		                startDownload(context, fileInfo);
		                // Only enclosures actually handed to the service are counted; reused or
		                // hashless ones are not.
		                resultCode++;
	                }
	    		}
				
				if (LOGV) Log.i(TAG, "Reference count for item id: " + downloadItem.getId() + " is " + downloadItem.getReferences());
			
				// Add Audio to the database
				List<ModelStoreItemAudio> storeAudio = ModelStoreItemAudio.getAllForId(dbHelper, storeItem.getId());
				Dao<ModelExtDownloadItemAudio, Integer> daoDownloadAudio = dbHelperExt.getCachedDao(ModelExtDownloadItemAudio.class);
				
				// Wraps the audio inserts in one transaction on the external database.
				// endTransaction in the finally block rolls the transaction back if an insert
				// throws before setTransactionSuccessful is reached.
				SQLiteDatabase db = dbHelperExt.getWritableDatabase();
				db.beginTransaction();
				try {
					for (ModelStoreItemAudio audio : storeAudio) {
						ModelExtDownloadItemAudio downloadAudio = new ModelExtDownloadItemAudio();
						downloadAudio.setChapter(audio.getChapter());
						downloadAudio.setHash(audio.getHash());
						downloadAudio.setItem(downloadItem);
						downloadAudio.setLength(audio.getLength());
						downloadAudio.setMimeType(audio.getMimeType());
						downloadAudio.setName(audio.getName());
						downloadAudio.setPart(audio.getPart());
						downloadAudio.setUrl(audio.getUrl());
						
						daoDownloadAudio.create(downloadAudio);
					}
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
			
		return resultCode;
	}
	
    /**
     * Single-enclosure form of the loop in downloadItem, for a row that already exists. It follows
     * the same reuse, old-file deletion and destination rules, takes its DAO from the
     * application's external helper, and queues at most one download. It returns without queueing
     * for a null hash, a reused file or an SQL error, and throws for a mime type other than sqlite
     * or image.
     */
    public static void downloadEnclosure(
			Context context,
			ModelEnclosure enclosure,
			ModelExtDownloadItem downloadItem,
			ModelStoreItem storeItem,
			ModelStoreGroup storeGroup,
			boolean force,
			AlreadyDownloadedItem listener) throws Exception {

		// Construct File Download Information
		FileInfo fileInfo = new FileInfo(context, enclosure, enclosure.getHash());
        fileInfo.mDownloadGroupId = storeGroup == null ? -1 : storeGroup.getId();
        fileInfo.mItemUniqueId = storeItem.getUniqueId();
		
		// if the hash is null, no reason to continue
		if (fileInfo.mEnclosure.getHash() != null) {
			try {
				// Get Download Management Classes
				EGWApplication app = EGWApplication.getInstance();
				Dao<ModelExtDownloadItem, Integer> daoDownloadItem =
						app.mDbHelperExt.getCachedDao(ModelExtDownloadItem.class);
				
				// Initialize File Information
				if (fileInfo.mEnclosure.getMimeType().contains("sqlite")) {
					fileInfo.mId = storeItem.getUniqueId();
					fileInfo.mTitle = storeItem.getTitle();
					fileInfo.mTotalBytes = enclosure.getLength();
					if(!force) {
						if (canSkipDownload(context, downloadItem,
				                1, 
				                fileInfo.mFileName, 
				                fileInfo.mEnclosure, 
				                daoDownloadItem)) {
							if (listener != null) {
								listener.alreadyDownloadedItem(downloadItem, AlreadyDownloadedItem.What.DATABASE);
							}
				            return;
				        } else {
				        	deleteOldFileIfExists(downloadItem.getDbPath());
				        }
					}
					
					// now that everything is ready, start the download
					fileInfo.mDestination = 1;
		        } else if(fileInfo.mEnclosure.getMimeType().contains("image")) {
		            fileInfo.mId = storeItem.getUniqueId() * -1;
		            fileInfo.mTitle = context.getString(R.string.download_image) + ": " + storeItem.getTitle();
		            if(!force) {
		            	if (canSkipDownload(context, downloadItem,
		                        3, 
		                        fileInfo.mFileName, 
		                        fileInfo.mEnclosure, 
		                        daoDownloadItem)) {
		            		if (listener != null) {
		            			listener.alreadyDownloadedItem(downloadItem, AlreadyDownloadedItem.What.IMAGE);
		            		}
		                    return;
		                } else {
		                	deleteOldFileIfExists(downloadItem.getArtPath());
		                }
		            }
		            
		            // now that everything is ready, start the download
		            fileInfo.mDestination = 3;
		        } else {
		        	throw new Exception("Unknown mime type : " + fileInfo.mEnclosure.getMimeType() + ". Didn't match sqlite or image.");
		        }    
			} catch (SQLException e) {
				e.printStackTrace();
				return;
			}
		} else {
			return; // Exit if no file is to be downloaded
		}
        
		// Start Download!
        startDownload(context, fileInfo);
	}
    
    /**
     * Deletes the file at path when it exists. A null path makes the File constructor throw
     * NullPointerException, which is caught, so the call does nothing.
     */
    private static void deleteOldFileIfExists(String path) {
    	// Remove file from file manager
    	try {
	    	File dbFile = new File(path);
			if (dbFile != null) {
				if (dbFile.exists()) {
					if (LOGV) Log.v(TAG, "Deleting Old Item from file system: " + path);
					dbFile.delete();
				}
			}
    	} catch(NullPointerException e) {}
    }
    
    /**
     * Returns true when this enclosure's file is already in the destination folder at full length
     * and the row can point at it. If the enclosure hash equals the row's dbHash and the row is
     * referenced, nothing changes. Otherwise the row is rewritten to the file on disk and saved:
     * destination 1 also sets references to 1, while destination 3 updates only the art fields.
     * Example: a 2048-byte file, enclosure length 2048, hash matching but references 0, gets
     * references 1 and its db fields, and the caller skips the download.
     */
    private static boolean canSkipDownload(Context context,
									ModelExtDownloadItem downloadItem, 
									int destination,
									String fileName,
									ModelEnclosure enclosure,
									Dao<ModelExtDownloadItem, Integer> daoDownloadItem)
											throws Exception, SQLException {
		boolean canSkipDownload = false;
		
		// Does the file exist and is the full size?
		boolean fileExists = doesFileExistOnSystem(
				context, 
				destination, 
				fileName, 
				enclosure);
		
		if (fileExists) {
			// Is the hash correct and reference count correct?
			boolean hashMatchesAndHasReference = false;
			if (enclosure.getHash().equals(downloadItem.getDbHash())) {
				if (downloadItem.getReferences() > 0) {
					hashMatchesAndHasReference = true;
				}
			}
			
			if (hashMatchesAndHasReference) {
				// File exists, hasn't changed, & has reference
				canSkipDownload = true;
			} else {
				// File exists but is not referenced or has changed. Re-add reference, fix locations
				File downloadDir = FileManager.getDirBasedOnInt(context, destination);
				File file = new File(downloadDir, fileName);
				if (file.exists()) {
					// Update the database
					switch (destination) {
					case 1:
						downloadItem.setReferences(1);
						downloadItem.setDbPath(file.getAbsolutePath());
						downloadItem.setDbHash(enclosure.getHash()); 
						downloadItem.setDbSize(enclosure.getLength());
						break;
					case 3:
						downloadItem.setArtPath(file.getAbsolutePath());
						downloadItem.setArtHash(enclosure.getHash());
						downloadItem.setArtSize(enclosure.getLength());
						break;
					default:
						// Any destination other than 1 or 3 throws before the row is saved.
						throw new Exception("Unknown destination for file.");
					}
					daoDownloadItem.update(downloadItem);
					
					// Move to next
					canSkipDownload = true;
				}
			}
		}
		
		return canSkipDownload;
	}
	
	/**
	 * A file counts only at exactly the enclosure's length. A partial file of 512 bytes against a
	 * length of 1024 returns false, so the file is downloaded again.
	 */
	private static boolean doesFileExistOnSystem(Context context,
										int destination, 
										String fileName,
										ModelEnclosure enclosure) {
		boolean fileExists = false;
		
		// Does the file exist and is the full size?
		File downloadDir = FileManager.getDirBasedOnInt(context, destination);
		File file = new File(downloadDir, fileName);
		if (file.exists()) {
			long size = file.length();
			if (size == enclosure.getLength()) {
				fileExists = true;
			}
		} 
		
		return fileExists;
	}
	
	/**
	 * Hands a single file to the download service.
	 * @param context
	 * @param fileInfo The information about the file to download
	 */
	private static void startDownload(Context context, FileInfo fileInfo) {
		// Tags the file as an item download and passes it to ServiceDownloadManager in the Intent
		// extra. startService returns at once, so the transfer happens after this method ends.
		fileInfo.mDownloadType = FileInfo.DOWNLOAD_TYPE_ITEM;
		
		Intent intentDownload = new Intent(context, ServiceDownloadManager.class);
				
		intentDownload.putExtra(ServiceDownloadManager.EXTRA_FILE_INFO, fileInfo);
		context.startService(intentDownload);
	}
	
	/**
	 * This method should be called to alert the system that the file has finished downloading
	 * @param context
	 * @param enclosure
	 */
	public static int onDownloadEnd(final Context context,
			DatabaseHelperExternal dbHelperExt,
			ModelEnclosure enclosure, 
			FileInfo fileInfo) throws Exception {
		// Stays -1 unless the status is 2 and the row is updated.
		int modelId = -1;
		
		Dao<ModelExtDownloadItem, Integer> daoDownloadItem = dbHelperExt.getCachedDao(ModelExtDownloadItem.class);
		
		// Get the Download Item
		ModelExtDownloadItem downloadItem = daoDownloadItem.queryForFirst(
				daoDownloadItem.queryBuilder().where()
					.eq(ModelExtDownloadItem.COL_UNIQUE_ID, fileInfo.mItemUniqueId).and()
					.eq(ModelExtDownloadItem.COL_LANG_CODE, fileInfo.mLangCode).prepare());
		
		// The row is found by the unique id and language code carried in fileInfo, not by the
		// current user preference. A missing row throws.
		if (downloadItem == null) {
			throw new Exception("Unable to find a row in the database with the unqiue_id : " + fileInfo.mItemUniqueId);
		}
		
		switch (fileInfo.mStatus) {
		// Status 2 is the only value that records the file in the row. A database gets references
		// 1 plus its path, hash and size; an image gets only its art fields. The stored path is
		// the enclosure's URL as passed to this call.
		case 2:
			if (enclosure.getMimeType().contains("sqlite")) {
				downloadItem.setReferences(1);
				downloadItem.setDbPath(enclosure.getUrl());
				downloadItem.setDbHash(enclosure.getHash()); 
				downloadItem.setDbSize(enclosure.getLength());
			} else if (enclosure.getMimeType().contains("image")) {
				downloadItem.setArtPath(enclosure.getUrl());
				downloadItem.setArtHash(enclosure.getHash());
				downloadItem.setArtSize(enclosure.getLength());
			} else {
				throw new Exception("Unknown mime type : " + enclosure.getMimeType() + ". Didn't match sqlite or image.");
			}
			daoDownloadItem.update(downloadItem);
			modelId = downloadItem.getId();
			break;
		// For any other status, a database enclosure deletes the whole row, while an image leaves
		// the row untouched.
		default:
			if (enclosure.getMimeType().contains("sqlite")) {
				Log.i(TAG, "Deleting download item from database: " + downloadItem.getTitle());
				daoDownloadItem.delete(downloadItem);
			}
			break;
		}
		
		return modelId;
	}
	
	/**
	 * Handles only database enclosures. If the row already held a database path from an earlier
	 * download, references go back to 1 so that file stays in use. A blank or null path, or an
	 * image enclosure, leaves the row as it is.
	 */
	public static void onDownloadFailed(final Context context,
			DatabaseHelperExternal dbHelperExt,
			ModelEnclosure enclosure, 
			FileInfo fileInfo) throws Exception {
		Dao<ModelExtDownloadItem, Integer> daoDownloadItem = dbHelperExt.getCachedDao(ModelExtDownloadItem.class);
		
		// Get the Download Item
		ModelExtDownloadItem downloadItem = daoDownloadItem.queryForFirst(
				daoDownloadItem.queryBuilder().where()
					.eq(ModelExtDownloadItem.COL_UNIQUE_ID, fileInfo.mItemUniqueId).and()
					.eq(ModelExtDownloadItem.COL_LANG_CODE, fileInfo.mLangCode).prepare());
		if (downloadItem == null) {
			throw new Exception("Unable to find a row in the database with the unqiue_id : " + fileInfo.mItemUniqueId);
		}
		
		if (enclosure.getMimeType().contains("sqlite")) {
			
			// Did it already have a db? If so, just reference that one
			String dbPath = downloadItem.getDbPath();
			if (dbPath != null && !dbPath.trim().equals("")) {
				downloadItem.setReferences(1);
				daoDownloadItem.update(downloadItem);
			}
		}
	}
	
	/**
	 * Compares the store's current database enclosure hash with the row's dbHash, and any
	 * difference counts as an update. Returns false for a null item, a store item not found in the
	 * main database, or no database enclosure.
	 */
	public static boolean isUpdateAvailable(
											DatabaseHelper dbHelper,
											DatabaseHelperExternal dbHelperExt, 
											ModelExtDownloadItem downloadItem) {
        boolean hasUpdate = false;
        
        if (downloadItem != null) {
	        ModelStoreItem storeItem = ModelStoreItem.getOneWhereUniqueId(dbHelper, downloadItem.getUniqueId());
			if (storeItem != null) {
				ModelStoreItemEnclosure storeEnclosure = ModelStoreItemEnclosure.getDbEnclosure(dbHelper, storeItem);
		        if (storeEnclosure != null) {
		            if (!storeEnclosure.getHash().equals(downloadItem.getDbHash())) {
		            	hasUpdate = true;
		            }
		        }
	        }
        }
        
        return hasUpdate;
	}
	
	public static void deleteItem(Context context, 
							DatabaseHelper dbHelper,
							DatabaseHelperExternal dbHelperExt, 
							int downloadItemId) throws SQLException, Exception {
		// Delegates with fullRemove false, so the files and the row stay until a later garbage
		// collection.
		deleteItem(context, dbHelper, dbHelperExt, downloadItemId, false);
	}
	
	/**
	 * Deletes a download item in the database and removes its reference.
	 * WARNING: This function could be slow in certain circumstances, so
	 * it is recommended that you use this method on a different thread
	 * than the UI Thread.
	 *
	 */
	public static void deleteItem(Context context, 
							DatabaseHelper dbHelper,
							DatabaseHelperExternal dbHelperExt, 
							final int downloadItemId,
							final boolean fullRemove)
		   throws SQLException, Exception {
		
		// An SQL error getting the DAO is printed and ends the call quietly. Errors from the later
		// query or update propagate to the caller.
		Dao<ModelExtDownloadItem, Integer> daoDownloadItem;
		try {
			daoDownloadItem = dbHelperExt.getCachedDao(ModelExtDownloadItem.class);
		} catch (SQLException e) {
			e.printStackTrace();
			return;
		}
		
		// Get the item
		ModelExtDownloadItem downloadItem = daoDownloadItem.queryForFirst(
				daoDownloadItem.queryBuilder().where()
					.eq("_id", downloadItemId).prepare());
		
        // Make sure item was found
		if (downloadItem == null) {
			if (LOGV) Log.v(TAG, "There was no download item to delete for id " + downloadItemId);
		} else {
			// Remove audio files references
			ModelExtDownloadItemAudio.deleteWhereItemId(dbHelperExt, downloadItem.getId());
			
			// Remove references
			int newReferences = 0;
			// References drop straight to zero whatever their old value, which is what
			// getAllGarbage selects on.
			downloadItem.setReferences(newReferences);
			daoDownloadItem.update(downloadItem);
			
			// On a full remove, clean up the item right away.
			if (fullRemove) {
				// A full removal deletes the files, views and row at once, without the
				// download-service check that garbageCollect makes first.
				garbageCollectItem(downloadItem, dbHelper, dbHelperExt);
			}
		}
	}
	
	/**
	 * Runs collection only when the download service reports no active downloads, so files still
	 * being written are not swept. Both listeners are set before doBindService, because the bound
	 * callback requests the current downloads and the reply triggers the check.
	 */
	public static void garbageCollect(final Context context,
		final DatabaseHelper dbHelper,
		final DatabaseHelperExternal dbHelperExt) {
		final ServiceDownloadBinding binding = new ServiceDownloadBinding(context);
		
		binding.setIsBoundListener(new ServiceDownloadBinding.OnIsBoundListener() {
				@Override
				public void isBound() {
					binding.requestCurrentDownloads();
				}
			});

		binding	.setDownloadsReceivedListener(new ServiceDownloadBinding.OnDownloadsReceivedListener() {
			@Override
			public void downloadsReceived(HashMap<Long, FileInfo> downloadingFiles) {
				// The binding is released as soon as the list arrives, whichever way the check
				// goes.
				binding.doUnbindService();
							
				if (downloadingFiles.isEmpty()) {
					if (LOGV) Log.v(TAG, "Going to garbage collect b/c nothing is downloading...");
					// Collection does file and database work, so it runs on a new thread rather
					// than on the thread delivering this callback.
					new Thread() { public void run() {
						doGarbageCollect(context, dbHelper, dbHelperExt);
					}}.start();
				} else {
					if (LOGV) Log.v(TAG, "Cannot garbage collect b/c download in progress.");
				}
			}
		});
		
		binding.doBindService();
	}
	
	/**
	 * Serializes doGarbageCollect, so two collection threads cannot sweep at the same time.
	 */
	private static final Object LOCK_GC = new Object();
	
	private static void doGarbageCollect(final Context context,
			final DatabaseHelper dbHelper,
			final DatabaseHelperExternal dbHelperExt) {
		// A null argument makes the run do nothing.
		if (context == null || dbHelper == null || dbHelperExt == null) return;
		
		synchronized(LOCK_GC) {
			// #1: Remove items in the database with no references.
			List<ModelExtDownloadItem> items = getAllGarbage(dbHelperExt);
			for(ModelExtDownloadItem item : items) {
				garbageCollectItem(item, dbHelper, dbHelperExt);
			}
			
			// #2: Remove all other images and books
			List<String> existingFiles = new ArrayList<String>();
			// Read after step one, so rows removed there no longer appear here.
			List<ModelExtDownloadItem> allItems = ModelExtDownloadItem.getAll(dbHelperExt);
			
			// Skip if there are no download items
			if (!allItems.isEmpty()) {
				for (ModelExtDownloadItem item : allItems) {
					if (item.getDbPath() != null) {
						existingFiles.add(item.getDbPath());
						Log.v(TAG, "Item: " + item.getDbPath());
					}
					
					if (item.getArtPath() != null) {
						existingFiles.add(item.getArtPath());
					}
				}
				// Add DB to Files which should exist
				File databaseFolder = FileManager.getDirBasedOnInt(context, 1);
				// This entry matters only to the image check below; database files are protected
				// by the name test instead.
				existingFiles.add(databaseFolder.getAbsolutePath() + File.separator + DatabaseHelperExternal.DATABASE_FILE_NAME);
				
				// Get DB Files
				File[] databases = databaseFolder.listFiles();
				if (databases != null) {
					for(File database : databases) {
						// Any path containing the external database's file name is kept, including
						// files whose name merely contains it.
						if (! database.getAbsolutePath().contains(DatabaseHelperExternal.DATABASE_FILE_NAME)) {
							Log.v(TAG, "DB: " + database.getName());
							// See if it exists and has references:
							ModelExtDownloadItem item = ModelExtDownloadItem.getOneWhereHash(dbHelperExt, database.getName());
							// Every other database file is kept only if a row has a dbHash equal
							// to the file's name and references above zero. Having a db path
							// listed in existingFiles does not by itself protect a file here.
							if (item == null || item.getReferences() <= 0) {
								if (LOGV) Log.v(TAG, "Removing database: " + database.getAbsolutePath());
								database.delete();
							}
						}
					}
				}
				
				// Get Images
				File imageFolder = FileManager.getDirBasedOnInt(context, 3);
				File[] images = imageFolder.listFiles();
				if (images != null) {
					for(File image : images) {
						// Images are kept only when their absolute path exactly equals a row's art
						// path or db path, so the same file stored under a different path string
						// is deleted.
						if (image != null && ! existingFiles.contains(image.getAbsolutePath())) {
							if (LOGV) Log.v(TAG, "Removing image: " + image.getAbsolutePath());
							image.delete();
						}
					}
				}
				
				if (LOGV) Log.v(TAG, "Finished Garbage Collecting...");
			}
		}
	}
	
	/**
	 * Removes the item's picture and book files if present, then its views in the main database,
	 * then the row itself. A failed view or row delete is printed and the next step still runs. A
	 * DAO lookup failure skips everything, files included.
	 */
	private static void garbageCollectItem(
			ModelExtDownloadItem item,  
			DatabaseHelper dbHelper,
			DatabaseHelperExternal dbHelperExt) {
		Dao<ModelExtDownloadItem, Integer> daoDownloadItem;
		Dao<ModelView, Integer> daoView;
		try {
			daoDownloadItem = dbHelperExt.getCachedDao(ModelExtDownloadItem.class);
			daoView = dbHelper.getCachedDao(ModelView.class);
		} catch (SQLException e) {
			e.printStackTrace();
			return;
		}
		
		// Remove Picture
		if (item.getArtPath() != null) {
			File picture = new File(item.getArtPath());
			if (picture.exists()) {
				if (LOGV) Log.v(TAG, "Removing picture: " + picture.getAbsolutePath());
				picture.delete();
			}
		}
		
		// Remove Book
		if (item.getDbPath() != null) {
			File book = new File(item.getDbPath());
			if (book.exists()) {
				if (LOGV) Log.v(TAG, "Removing book: " + book.getAbsolutePath());
				book.delete();
			}
		}
		
		// Remove Views
		try {
			// Views refer to the row by download_item_id, so they are deleted before the row,
			// leaving none that point at a missing id.
			PreparedDelete<ModelView> queryViewDelete = (PreparedDelete<ModelView>) daoView.deleteBuilder().where()
					.eq("download_item_id", item.getId()).prepare();
			daoView.delete(queryViewDelete);
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		
		// Remove item in database
		try {
			daoDownloadItem.delete(item);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	//endregion

	//------------------------------------------------------------------------------
	//	Getters & Setters
	//------------------------------------------------------------------------------
	//region Getters & Setters
	public void setDbPath(String dbPath) {
		this.dbPath = dbPath;
	}
	public String getDbPath() {
		return dbPath;
	}
	public void setArtPath(String artPath) {
		this.artPath = artPath;
	}
	public String getArtPath() {
		return artPath;
	}
	public void setReferences(int references) {
		this.references = references;
	}
	public int getReferences() {
		return references;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getTitle() {
		return title;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public String getDate() {
		return date;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getType() {
		return type;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public String getCode() {
		return code;
	}
	public void setDbSize(int dbSize) {
		this.dbSize = dbSize;
	}
	public int getDbSize() {
		return dbSize;
	}
	public void setArtSize(int artSize) {
		this.artSize = artSize;
	}
	public int getArtSize() {
		return artSize;
	}
	public void setLangCode(String langCode) {
		this.langCode = langCode;
	}
	public String getLangCode() {
		return langCode;
	}
	public void setDbHash(String dbHash) {
		this.dbHash = dbHash;
	}
	public String getDbHash() {
		return dbHash;
	}
	public void setArtHash(String artHash) {
		this.artHash = artHash;
	}
	public String getArtHash() {
		return artHash;
	}
	public void setUniqueId(int uniqueId) {
		this.uniqueId = uniqueId;
	}
	public int getUniqueId() {
		return uniqueId;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getDescription() {
		return description;
	}
	public void setSortIndx(int sortIndx) {
		this.sortIndx = sortIndx;
	}
	public int getSortIndx() {
		return sortIndx;
	}
	
	//endregion
	
	//------------------------------------------------------------------------------
	//	Inner Classes
	//------------------------------------------------------------------------------
	//region Inner Classes
	
	public static abstract class AlreadyDownloadedItem {
		
		/**
		 * REF_COUNT is reported when the whole item is skipped because it already has references.
		 * DATABASE and IMAGE are reported when a single file of that kind is reused from disk.
		 */
		public static enum What {
			REF_COUNT,
			DATABASE,
			IMAGE
		}
		
		public abstract void alreadyDownloadedItem(ModelExtDownloadItem item, What what);
	}
	
	//endregion
}
