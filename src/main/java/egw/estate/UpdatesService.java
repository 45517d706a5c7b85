/*
 * Background check for catalogue and book updates. run starts a self-repeating ScheduledCheck that
 * starts this service every DELAY. Each start spawns a thread that parses the store master list
 * and, when due, the store XML. It then re-links book databases found on disk and fetches missing
 * cover images on another thread. If the user wants book update checks, it either installs updates
 * at once or posts a notification that opens UpdateBooks. The database helpers are taken from the
 * application instance in onCreate and shared by all these steps.
 */
package egw.estate;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;

import egw.estate.models.ModelExtDownloadItem;
import egw.estate.models.ModelStore;
import egw.estate.models.ModelStoreGroup;
import egw.estate.models.ModelStoreItem;
import egw.estate.models.ModelStoreItemEnclosure;
import egw.estate.models.PreferenceSystem;

import java.io.File;
import java.sql.SQLException;
import java.util.List;

public class UpdatesService extends IntentService {
    
	private static final int NOTIFICATION_ID = 7;
	NotificationManager notificationManager;
	DatabaseHelper dbHelper;
	DatabaseHelperExternal dbHelperExt;
	/**
	 * 1000*60*30 ms is 1,800,000 ms, or 30 minutes between scheduled checks.
	 */
	private static final Long DELAY = (long) (1000*60*30);
	/**
	 * Static so each ScheduledCheck can post its successor; it is replaced each time run is
	 * called.
	 */
	private static Handler mHandler;
	
    public boolean LOGV = false;
    public String TAG = "UpdatesService";
	
    private static class ScheduledCheck implements Runnable {

    	private Context context;
    	
    	public ScheduledCheck(Context context) {
    		this.context = context;
    	}
    	
    	@Override
			public void run() {
    		context.startService(new Intent(context, UpdatesService.class));
    		// Each run posts a fresh instance for DELAY later, so checks keep repeating for as
    		// long as the handler's looper runs.
    		mHandler.postDelayed(new ScheduledCheck(context), DELAY);
			}
    }
    
    public UpdatesService() {
      super("UpdatesService");
    }
    
    @Override
    public void onCreate () {
    	  notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			dbHelper = EGWApplication.getInstance().mDbHelper; 
		    dbHelperExt = EGWApplication.getInstance().mDbHelperExt;
		    super.onCreate();
    }
    
    public static void run(Context context) {
    	// new Handler() binds to the calling thread's Looper, so run must be called from a thread
    	// that has one, such as the main thread.
    	mHandler = new Handler();
    	mHandler.post(new ScheduledCheck(context));
    }
    
    private void linkDir(File file) {
    	if(file != null && file.exists()) {
  		try {
  			Dao<ModelExtDownloadItem, Integer> daoItem = dbHelperExt.getCachedDao(ModelExtDownloadItem.class);
	  		for (String dbHash : file.list()) {
	  			// Names containing either filter string are skipped; every other entry is treated
	  			// as a book's database hash.
	  			if(!dbHash.contains("su_egw_estate_downloads") && !dbHash.contains(".db")) {
	  				Log.i(TAG, dbHash);
	  				ModelExtDownloadItem item = daoItem.queryForFirst(daoItem.queryBuilder().where().eq("db_hash", dbHash).prepare());
	  				// Only hashes with no download record are handled, by downloading the
	  				// catalogue item with the same hash when one exists.
	  				if(item == null) {
	  					ModelStoreItem storeItem = ModelStoreItem.getOneWhereDbHash(dbHelper, dbHash);
	  					if(storeItem != null) {
	  						// download the book into the proper directory
	  						storeItem.download(this, dbHelper, dbHelperExt);
	  					}
	  				}
	  			}
	  		}
			} catch (SQLException e) {
				e.printStackTrace();
			}
  	}
    }
    
    private void linkBooks() {
    	FileManager fileManager = new FileManager(this);
  		// The external base directory is scanned before the internal one, and either is skipped
  		// when FileManager returns null for it.
  		File basePath = fileManager.getBaseExtFile();
  		if(basePath != null) {
  			File dbDir = new File(basePath.getAbsolutePath()+FileManager.PATH_DATABASES);
  			Log.i(TAG, "External");
  			linkDir(dbDir);
  		}
  		basePath = fileManager.getBaseInternalFile();
  		if(basePath != null) {
  			File dbDir = new File(basePath.getAbsolutePath()+FileManager.PATH_DATABASES);
  			Log.i(TAG, "Internal");
  			linkDir(dbDir);
  		}
    }
    
    private void linkImages() {
    	try {
  			Dao<ModelExtDownloadItem, Integer> daoItem = dbHelperExt.getCachedDao(ModelExtDownloadItem.class);
				// Only items with item_references above 0 are considered. An image is fetched when
				// the item has no art path or the file at that path no longer exists.
				List<ModelExtDownloadItem> items = daoItem.query(daoItem.queryBuilder().where().gt("item_references", 0).prepare());
				for (ModelExtDownloadItem item : items) {
					if(item.getArtPath() == null)
						downloadImage(item);
					else {
						File file = new File(item.getArtPath());
						if(!file.exists()) {
							downloadImage(item);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
    }
    
    private void downloadImage(ModelExtDownloadItem item) {
    	try {
	    	Dao<ModelStoreItem, Integer> daoStoreItem = dbHelper.getCachedDao(ModelStoreItem.class);
				// Matches on unique_id alone and takes the first store item found, then that
				// item's first enclosure whose mime_type contains "image". If either step finds
				// nothing, nothing is downloaded.
				ModelStoreItem storeItem = daoStoreItem.queryForFirst(daoStoreItem.queryBuilder().where().eq("unique_id", item.getUniqueId()).prepare());
				if(storeItem != null) {
					Dao<ModelStoreItemEnclosure, Integer> daoEnclosure = dbHelper.getCachedDao(ModelStoreItemEnclosure.class);
					ModelStoreItemEnclosure enclosure = daoEnclosure.queryForFirst(daoEnclosure.queryBuilder().where().eq("store_item_id", storeItem.getId()).and().like("mime_type", "%image%").prepare());
					if(enclosure != null) {
						try {
							ModelExtDownloadItem.downloadEnclosure(this, enclosure, item, storeItem, null, false, null);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
    }
    
    @Override
      protected void onHandleIntent(Intent intent) {
  			// The check runs on a new thread, so onHandleIntent returns without waiting for it.
  			new Thread() {@Override public void run() {
  				checkForBookUpdates();
  			}}.start();
      }
    
    protected void parseStore(final ParseFinishedListener listener) {
    	if(LOGV)
				Log.v(TAG, "Parsing master xml.");
			ParseStoreMaster masterParse = new ParseStoreMaster(this, new ParseStore.OnFinishedListener() {

				@Override
				void onFinished() {
					// The store XML is parsed only when ModelStore reports it is due and no store
					// parse is in progress. Every branch below reports to a non-null listener
					// once: with the exception for a failed query or parse, or with null for
					// success or a skipped parse (not due, no store, no internet).
					final boolean shouldParse = ModelStore.shouldParse(UpdatesService.this, EGWApplication.getInstance().mDbHelper) && !ParsingConstants.Store.isParsing;
					if(shouldParse) {
						if(LOGV)
							Log.v(TAG, "Parsing store xml.");
						ModelStore store;
						try {
							store = ModelStore.getOne(UpdatesService.this, EGWApplication.getInstance().mDbHelper);
						} catch (SQLException e) {
							if(listener != null)
								listener.onFinished(e);
							return;
						}
						if(store != null) {
							if(Utilities.isInternetAvailable(UpdatesService.this)) {
								ParseStore parser = new ParseStore(store.getUrlToXml(), UpdatesService.this, new ParseStore.OnFinishedListener() {
	
									@Override
									void onFinished() {
										if(LOGV)
											Log.v(TAG, "Finished parsing in dashboard.");
										if(listener != null)
											listener.onFinished(null);
									}
	
									@Override
									void onError(Exception e) {
										if(listener != null)
											listener.onFinished(e);
									}
									
								});
								parser.execute("");
							} else {
								if(LOGV) {
									Toast.makeText(UpdatesService.this, "No internet", Toast.LENGTH_SHORT).show();
									Log.w(TAG, "No internet available when wanting to parse.");
								}
								if(listener != null)
									listener.onFinished(null);
							}
						} else if(listener != null)
							listener.onFinished(null);
					} else
						if(listener != null)
							listener.onFinished(null);
				}

				@Override
				void onError(Exception e) {
					if(listener != null)
						listener.onFinished(e);
				}
				
			});
			masterParse.execute("");
    }
    
    public interface ParseFinishedListener {
    	public void onFinished(Exception e);
    }
    
    private void checkForBookUpdates() {
    	parseStore(new ParseFinishedListener() {

				@Override
				public void onFinished(Exception e) {
					// A failed parse ends the run here: nothing is linked and the last-check time
					// is not updated.
					if(e != null)
						e.printStackTrace();
					else {
						// Runs whenever parsing succeeded or was skipped, regardless of the
						// book-update preference.
						linkBooks();
						new Thread() {@Override public void run() {
    					linkImages();
    				}}.start();
						final PreferenceSystem system = PreferenceSystem.getSystem(UpdatesService.this);
						if(system.shouldCheckForBookUpdates()) {
							try {
								Dao<ModelStoreGroup, Integer> daoStoreGroup = dbHelper.getCachedDao(ModelStoreGroup.class);
									boolean areUpdatesAvailable = false;
									// Stops at the first group that reports an update, since one
									// is enough to act on.
									for(ModelStoreGroup group : daoStoreGroup.queryForAll()) {
										if(group.isUpdateAvailable(dbHelper, dbHelperExt)) {
											areUpdatesAvailable = true;
											break;
										}
									}
									if(!areUpdatesAvailable)
										return;
									// With auto-update on, updates are installed on UpdateBooks'
									// background thread and no notification is posted.
									if(system.shouldAutoUpdate()) {
											UpdateBooks.updateBooks(UpdatesService.this);
										return;
									}
    							// Tapping the notification opens UpdateBooks, and setAutoCancel
    							// clears it then. The fixed NOTIFICATION_ID makes a later check
    							// replace it rather than add another.
    							Intent notificationIntent = new Intent(UpdatesService.this, UpdateBooks.class);
    							PendingIntent pendingIntent = PendingIntent.getActivity(UpdatesService.this, 0, notificationIntent, 0);
    							NotificationCompat.Builder builder = new NotificationCompat.Builder(UpdatesService.this)
    							        .setSmallIcon(R.drawable.icon)
    							        .setContentTitle(getString(R.string.update_notif_title))
    							        .setContentText(getString(R.string.update_notif_body));
    							builder.setAutoCancel(true);

    							builder.setContentIntent(pendingIntent);
    							notificationManager.notify(NOTIFICATION_ID, builder.build());
    							return;
								} catch (SQLException e1) {
									e1.printStackTrace();
								} finally {
									// Runs on every path past the preference check, including the
									// early returns and an SQLException, so the last-check time is
									// stamped even when no update was found.
									system.setLastCheckForBookUpdates(System.currentTimeMillis());
									system.save();
								}
							}
						}
					}
    	});
    }
}
