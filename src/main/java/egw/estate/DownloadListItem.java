/*
 * Lists the downloaded items of one store group, or, for a search intent, every referenced item
 * whose title contains the query, and opens an item when tapped. onCreate and onNewIntent show a
 * progress layout and pass the intent to handleIntent. handleIntent resolves the group on the UI
 * thread, loads the items on a worker thread, then swaps in the list layout, action bar and
 * adapter on the UI thread. The download service is bound in onResume and unbound in onPause.
 * Finished downloads for the shown group are added to the adapter, and the installed count in the
 * title is refreshed after each add or delete.
 */
package egw.estate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.markupartist.android.widget.ActionBar;

import egw.estate.models.Model;
import egw.estate.models.ModelExtDownloadItem;
import egw.estate.models.ModelStoreGroup;
import egw.estate.models.PreferenceSystem;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DownloadListItem extends ListActivity {
	private final static String TAG = "EGW.DownloadListItem";
	private static final boolean LOGV = false;
	
	private static final int MENU_ITEM_DELETE = 1;
	private static final int MENU_ITEM_ABOUT  = 2;

	/**
	 * Created once in onCreate but bound and unbound on every resume and pause, so it is connected
	 * only while the activity is in the foreground.
	 */
	private ServiceDownloadBinding mBinding;
	/**
	 * Group being shown, or null for a search; handleIntent sets it before its worker thread
	 * starts, so getItems and setupContentView read the new value.
	 */
	private ModelStoreGroup mStoreGroup;
	private ActionBar mActionBar;
	/**
	 * Both views are looked up again by setupContentView, because each reload replaces the whole
	 * layout and the old references would point at discarded views.
	 */
	private View mBottomPanel;
	private View mButtonUpdate;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// This placeholder stays until handleIntent's worker thread has the items; if that load
		// throws SQLException, it is never replaced.
		setContentView(R.layout.progress);
		
		mBinding = new ServiceDownloadBinding(this, new MyDownloadCompleteListener());
		mBinding.setIsBoundListener(new ServiceDownloadBinding.OnIsBoundListener() {
			public void isBound() {
				// The request is made from the bound callback rather than in onCreate, because the
				// service is only bound later, in onResume.
				mBinding.requestCurrentDownloads();
			}
		});
		
		handleIntent(getIntent());
		
	} // End of onCreate
	
	@Override
	public boolean onSearchRequested() {
		Intent i = new Intent(this, Search.class);
		i.putExtra(Search.EXTRA_TYPE, SearchType.SEARCH_TYPE.LIBRARY);
		startActivity(i);
		
		return true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The database check comes first, so the activity closes instead of binding when the
		// external database path is missing; handleIntent repeats the same check.
		if (!ValidateExternalFiles.isDatabasePathInPlace(PreferenceSystem.getSystem(this)))
			finish();
		else if (mBinding != null)
			mBinding.doBindService();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (mBinding != null)
			mBinding.doUnbindService();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.base_menu, menu);
		
		// The string resource id doubles as the menu item id, and onOptionsItemSelected matches on
		// that id.
		menu.add(0, R.string.button_remove_all, 0, R.string.button_remove_all)
			.setIcon(R.drawable.close_black);
        return true;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
			case R.string.button_remove_all:
				onClickRemoveGroup();
				break;

			case R.id.store:
				startActivity(new Intent(this, StoreListGroup.class));
				break;
				
			case R.id.settings:
				startActivity(new Intent(this, Settings.class));
				break;
				
			default:
				result = super.onOptionsItemSelected(item);
		}

		return result;
	}
	
	private void setupContentView() {
		setContentView(R.layout.download_item_list);
		mBottomPanel  = findViewById(R.id.bottom_panel);
		mButtonUpdate = findViewById(R.id.button_update_group);
		
		setupActionBar();
		
		// A search has no group, so there is nothing to update and the button is hidden.
		if (mStoreGroup == null)
			mButtonUpdate.setVisibility(View.GONE);
		else {
			// isUpdateAvailable reads both databases, so it runs off the UI thread; the views are
			// changed only on the UI thread and only when it returns true, otherwise they keep the
			// layout's defaults.
			new Thread() {
				@Override public void run() {
					if (mStoreGroup.isUpdateAvailable(EGWApplication.getInstance().mDbHelper, 
							EGWApplication.getInstance().mDbHelperExt)) {
						runOnUiThread(new Runnable() {
							@Override public void run() {
								// Only display bottom bar if there are updates to the group.
								mBottomPanel.setVisibility(View.VISIBLE);
								mButtonUpdate.setVisibility(View.VISIBLE);
							}
						});
					}
				}
			}.start();
		}
	} // End of setupContentView
	
	private void setupActionBar() {
        mActionBar = (ActionBar) findViewById(R.id.actionbar);
		
		/************** Setup Action Bar *****/
		// Default 'home' button
		final Intent homeIntent = new Intent(this, Dashboard.class);
		// CLEAR_TOP with SINGLE_TOP returns to an existing Dashboard and drops the activities
		// above it, instead of stacking a new Dashboard.
		homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | 
										Intent.FLAG_ACTIVITY_SINGLE_TOP);
		mActionBar.setHomeAction(new ActionBar.IntentAction(this, homeIntent, 
									R.drawable.home_white));
		
		// Search button
		mActionBar.addAction(new ActionBar.OnClickAction(
				new View.OnClickListener() { public void onClick(View v) { onSearchRequested(); } }, 
				R.drawable.search_white));
		
		// Title
		mActionBar.setTitle("< " + this.getTitle(getIntent()));
		
		// Intent to go to parent activity, if you click on the title
		mActionBar.setOnTitleClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent();
				i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT |
						Intent.FLAG_ACTIVITY_SINGLE_TOP);
				// REORDER_TO_FRONT brings an existing DownloadListGroup forward rather than
				// creating another, and finish() removes this screen so it does not stay behind
				// it.
				i.setClass(DownloadListItem.this, DownloadListGroup.class);
				
				startActivity(i);
				finish();				
			}
		});
	} // End setupActionBar
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		// The position from the long-pressed row indexes the same adapter that
		// onContextItemSelected reads.
		ModelExtDownloadItem item = (ModelExtDownloadItem) getListAdapter().getItem(info.position);

		menu.setHeaderTitle(item.getTitle());
		
		menu.add(0, MENU_ITEM_ABOUT,  0, R.string.button_about);
		menu.add(0, MENU_ITEM_DELETE, 0, R.string.button_delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		ListAdapter adapter = (ListAdapter) getListAdapter();
		ModelExtDownloadItem downloadItem = adapter.getItem(info.position);

		switch (item.getItemId()) {
			case MENU_ITEM_DELETE:
				Log.v(TAG, "Attempting to delete item " + downloadItem.getTitle());
				
				try {
					ModelExtDownloadItem.deleteItem(this, EGWApplication.getInstance().mDbHelper, 
							EGWApplication.getInstance().mDbHelperExt, downloadItem.getId());
					// Removing the item from the adapter updates the list without a reload, and
					// the recomputed title shows the lower installed count.
					adapter.remove(downloadItem);
					
					if (mActionBar != null)
						mActionBar.setTitle(getTitle(getIntent()));
				}
				catch (SQLException e) { e.printStackTrace(); }
				catch (Exception e) { e.printStackTrace(); }
				break;
				
			case MENU_ITEM_ABOUT:
				Intent i = new Intent(this, DownloadItemAbout.class);
				i.putExtra(DownloadItemAbout.EXTRA_ITEM_UNIQUE_ID, downloadItem.getUniqueId());
				startActivity(i);
				break;
				
			default:
				result = super.onOptionsItemSelected(item);
				break;

		}

		return result;
	} // End onContextItemSelected
	
	/**
	 * For a search the title is the query text. For a group it is "title: installed / total", for
	 * example "Sermons: 3 / 10" when 3 of its 10 items are installed. It falls back to the app
	 * name when no group matches the id.
	 */
	private String getTitle(Intent intent) {
		final String title;
		if (Intent.ACTION_SEARCH.equals(intent.getAction()))
			title = intent.getStringExtra(SearchManager.QUERY);
		else {
			int groupId = getIntent().getExtras().getInt(DownloadListGroup.EXTRA_GROUP_ID);
			ModelStoreGroup group = Model.getOne(
					EGWApplication.getInstance().mDbHelper, ModelStoreGroup.class, groupId);
			if (group == null)
				title = this.getString(R.string.app_name);
			else {
				DatabaseHelper dbHelper =  EGWApplication.getInstance().mDbHelper;
				DatabaseHelperExternal dbHelperExt = EGWApplication.getInstance().mDbHelperExt;
				final int installed = group.getNumOfItemsInstalled(dbHelper, dbHelperExt);
				final int total = group.getNumOfItems(dbHelper);
				final String installedTotal = installed + " / " + total;
				
				title = group.getTitle() + ": " + installedTotal;
			}
		}
		
		return title;
	} // End getTitle

	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent comes before the reload so later getIntent calls, such as the title and the
		// reload after an update, use the new intent.
		setContentView(R.layout.progress);
		setIntent(intent);
		handleIntent(intent);
	}
	
	private void handleIntent(final Intent intent) {
		if (!ValidateExternalFiles.isDatabasePathInPlace(PreferenceSystem.getSystem(this)))
			finish();
		else {
			// A group intent reads its group. A search has none, so a group viewed before it is
			// dropped.
			if (!Intent.ACTION_SEARCH.equals(intent.getAction())) {
				int groupId = intent.getExtras().getInt(DownloadListGroup.EXTRA_GROUP_ID);
				mStoreGroup = Model.getOne(
						EGWApplication.getInstance().mDbHelper, ModelStoreGroup.class, groupId);
			} else
				mStoreGroup = null;
			
			// The query runs off the UI thread, and every view change is posted back with
			// runOnUiThread.
			new Thread() {
				public void run() {
					try {
						final List<ModelExtDownloadItem> items = getItems(intent);
						
						runOnUiThread(new Runnable() {
							public void run() {
								// This must run before setListAdapter, because the new layout
								// supplies the ListView that setListAdapter and getListView use.
								setupContentView();
								
								setListAdapter(new ListAdapter(DownloadListItem.this, items));
								// Registering the list makes a long press open the About/Delete
								// menu built in onCreateContextMenu.
								registerForContextMenu(getListView());
							}
						});
					}
					catch (SQLException e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
	} // End handleIntent

	private List<ModelExtDownloadItem> getItems(Intent intent) throws SQLException {
		final List<ModelExtDownloadItem> modelExtList;
		DatabaseHelperExternal dbHelper = EGWApplication.getInstance().mDbHelperExt;

		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			Dao<ModelExtDownloadItem, Integer> dao = dbHelper.getCachedDao(ModelExtDownloadItem.class);

			String query = intent.getStringExtra(SearchManager.QUERY);
			if (query != null) {
				// Only items with item_references above 0 are matched. The query may appear
				// anywhere in the title, so "life" matches "The Life Story".
				PreparedQuery<ModelExtDownloadItem> prepared = dao.queryBuilder()
						.where()
							.gt("item_references", 0)
							.and()
							.like("title", "%" + query + "%")
						.prepare();
				modelExtList = dao.query(prepared);
			} else 
				throw new NullPointerException("query cannot be null.");

		} else {
			if (mStoreGroup == null) // No group selected.
				modelExtList = new ArrayList<ModelExtDownloadItem>(); // return an empty list
			else
				modelExtList = mStoreGroup.getDownloadedItemsToDisplay(EGWApplication.getInstance().mDbHelper, 
								EGWApplication.getInstance().mDbHelperExt);
		}
		
		return modelExtList;
	} // End get items

	public void launchIntentViewChapters(ModelExtDownloadItem ei) {
		Intent intent = Utilities.getDownloadItemIntent(this, ei);
		startActivity(intent);
	} // End launchIntentViewChapters
	
	/**
	 * Updates the group under a spinner on a worker thread. On success it hides the button and
	 * reruns handleIntent so the list and counts reflect the update; if updateGroup throws, the
	 * button stays and the list is unchanged.
	 */
	public void onClickUpdateGroup(View v) {
		final ProgressDialog ringDialog = new ProgressDialog(this);
		ringDialog.show();

		new Thread() {
			@Override public void run() {
				try {
					mStoreGroup.updateGroup(DownloadListItem.this, 
							EGWApplication.getInstance().mDbHelper,
							EGWApplication.getInstance().mDbHelperExt);

					runOnUiThread(new Runnable() {
						public void run() {
							mButtonUpdate.setVisibility(View.GONE);
							
							handleIntent(getIntent()); // Reload the list with new information.
						}
					});
				}
				catch (Exception e) { e.printStackTrace(); }
				finally {
					ringDialog.dismiss();
				}
			}
		}.start();
	}
	
	/**
	 * Asks for confirmation, then deletes the whole group on a worker thread behind a
	 * non-cancelable dialog, and closes the activity once deletion succeeds.
	 */
	public void onClickRemoveGroup() {
		new AlertDialog.Builder(this)
			.setTitle(R.string.title_are_you_sure)
			.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					final ProgressDialog ringDialog = new ProgressDialog(DownloadListItem.this);
					ringDialog.setCancelable(false);
					ringDialog.setMessage(DownloadListItem.this.getString(R.string.removing_items));
					ringDialog.show();

					new Thread() {
						@Override public void run() {
							try {
								mStoreGroup.deleteGroup(DownloadListItem.this, 
										EGWApplication.getInstance().mDbHelper,
										EGWApplication.getInstance().mDbHelperExt);
								DownloadListItem.this.finish();
							}
							catch (Exception e) { e.printStackTrace(); }
							finally {
								ringDialog.dismiss();
							}
						}
					}.start();
				}
			})
			.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Do nothing.
				}
			})
			.show();
	} // End onClickRemoveGroup
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Utilities.getDownloadItemIntent picks the screen that opens the tapped item.
		launchIntentViewChapters((ModelExtDownloadItem) l.getItemAtPosition(position));
	}
	
	/**
	 * Renders each item's title and description as HTML and hides the description and image views
	 * when they have nothing to show.
	 */
	private class ListAdapter extends ArrayAdapter<ModelExtDownloadItem> {

		Activity mContext;

		ListAdapter(Activity context, List<ModelExtDownloadItem> ebooks) {
			super(context, R.id.bookTitle, ebooks);
			mContext = context;
		}

		@Override public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so every branch below sets visibility explicitly; otherwise a
			// reused row would keep the previous item's hidden description or image.
			if (convertView == null)
				convertView = mContext.getLayoutInflater().inflate(R.layout.download_item_list_adapter, null);

			TextView bookTitle = (TextView) convertView.findViewById(R.id.bookTitle);
			TextView bookDesc = (TextView) convertView.findViewById(R.id.bookDescription);
			ImageView bookImage = (ImageView) convertView.findViewById(R.id.bookImage);

			ModelExtDownloadItem item = getItem(position);
			bookTitle.setText(Html.fromHtml(item.getTitle()));
			if (item.getDescription().length() == 0)
				bookDesc.setVisibility(View.GONE);
			else {
				bookDesc.setVisibility(View.VISIBLE);
				bookDesc.setText(Html.fromHtml(item.getDescription()));
			}

			// createFromPath yields null when the art file is missing or cannot be decoded, and
			// that hides the image.
			Drawable drawable = Drawable.createFromPath(item.getArtPath());
			if (drawable == null)
				bookImage.setVisibility(View.GONE);
			else {
				bookImage.setVisibility(View.VISIBLE);
				bookImage.setImageDrawable(drawable);
			}

			return convertView;
		}
	} // End of ListAdapter
	
	private class MyDownloadCompleteListener extends ServiceDownloadBinding.OnDownloadCompleteListener {

		@Override public void downloadComplete(FileInfo fileInfo) {
			// Only sqlite downloads belonging to the shown group are added. A search view has no
			// group, so it ignores all downloads, and so do downloads of other groups or other
			// MIME types.
			if (mStoreGroup != null) {
				if (fileInfo.mEnclosure.getMimeType().contains("sqlite") && 
						fileInfo.mDownloadGroupId == mStoreGroup.getId()) {
					ListAdapter adapter = (ListAdapter) getListAdapter();
					DatabaseHelperExternal dbHelperExt = EGWApplication.getInstance().mDbHelperExt;
					// The new item is read from the external database by the unique id carried in
					// the download's FileInfo.
					ModelExtDownloadItem newItem = ModelExtDownloadItem.getOneWhereUniqueId(dbHelperExt, fileInfo.mItemUniqueId);
					// Before the list has loaded there is no adapter to add the item to.
					if (newItem != null && adapter != null) {
						adapter.add(newItem);

						if (mActionBar != null)
							mActionBar.setTitle(getTitle(getIntent()));
					}
				}
			}
		}
	} // End of MyDownloadCompleteListener
	
} // End of Class DownloadListItem
