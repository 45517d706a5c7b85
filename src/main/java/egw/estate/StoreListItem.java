/*
 * Shows the store items of one store group, or the items of the user's language store whose titles
 * match a search query, each with a thumbnail, size, description and a download, open or cancel
 * button. handleIntent loads the items on a background thread and then installs a ListAdapter on
 * the UI thread. Row and bottom-panel state come from three shared collections: installed ids,
 * queued ids and the downloading-files map. A ServiceDownloadBinding, bound in onResume and
 * unbound in onPause, fills these through its listeners. Each listener update schedules a
 * throttled refresh through delayedNotifyDataSet and delayedSetDownloadGroup.
 */
package egw.estate;

import android.app.Activity;
import android.app.ListActivity;
import android.app.SearchManager;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.markupartist.android.widget.ActionBar;

import egw.estate.models.Model;
import egw.estate.models.ModelExtDownloadItem;
import egw.estate.models.ModelStore;
import egw.estate.models.ModelStoreGroup;
import egw.estate.models.ModelStoreGroupItem;
import egw.estate.models.ModelStoreItem;
import egw.estate.models.ModelStoreItemEnclosure;
import egw.estate.models.PreferenceSystem;
import egw.estate.models.PreferenceUser;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A list screen that lists store items and lets them be downloaded one at a time or as a whole
 * group. It keeps its download state in sync with the download service only while it is resumed.
 */
public class StoreListItem extends ListActivity
{
    private static final String TAG = "EGW.StoreItem";
    private static final boolean LOGV = false;

    /**
     * Both helpers are taken from the application in onCreate. They stay null when onCreate
     * finishes early because the database path is missing.
     */
    private DatabaseHelper mDbHelper;
    private DatabaseHelperExternal mDbHelperExt;
    /**
     * Holds the group id read at the last pause. onResume compares it with the current intent's id
     * to choose between refreshing the installed ids only and reloading the whole list.
     */
    private int mLastStoreGroupId;
    /**
     * Written by the loading thread in handleIntent and read on the UI thread when the adapter is
     * built and when a group download starts.
     */
    private List<ModelStoreItem> mStoreItems;
    /**
     * Keyed by item unique id as a Long. downloadsReceived replaces the whole map with the one the
     * service reports.
     */
    private HashMap<Long, FileInfo> mCurrentlyDownloadingItems= new HashMap<Long, FileInfo>();
    private View mBottomPanel;
    /**
     * Stays null if onCreate finished early, which is why every use checks for null first.
     */
    private ServiceDownloadBinding mBinding;
    /**
     * Starts true and is cleared in onResume. A group download that finishes preparing rebinds the
     * service only while this is false.
     */
    private boolean mIsPaused = true;
    // Filled by the loading thread and refilled on resume on the UI thread, so it is synchronized.
    private Set<Integer> mAlreadyDownloadedItemUniqueIds = Collections.synchronizedSet(new HashSet<Integer>());
    /**
     * Holds row positions, not item ids, whose description is shown in full. getView reads it to
     * restore the line mode on recycled rows.
     */
    private Set<Integer> mExpandedPositions = new HashSet<Integer>();
    /**
     * Holds the unique ids marked queued, whether by a download click, a group download or the
     * service's queued report. getView shows these rows as queued with a cancel button.
     */
    private Set<Integer> mQueuedForDownloadIds = new HashSet<Integer>();
    private ActionBar mActionBar;

    /**
     * Records when it ran, so delayedSetDownloadGroup can tell whether a refresh ran in the last
     * five seconds.
     */
    private Runnable mSetDownloadGroupRunnable = new Runnable() {
        @Override
        public void run()
        {
            mTimeLastCalledDownloadGroupRunnable = System.currentTimeMillis();
            setDownloadGroupButton();
        }
    };
    private long mTimeLastCalledNotifyDataSet = 0;
    /**
     * Refreshes every row and also the title, because the title shows the group's installed count,
     * which changes as downloads finish.
     */
    private Runnable mNotifyDataSet = new Runnable() {
        @Override
        public void run()
        {
            mTimeLastCalledNotifyDataSet = System.currentTimeMillis();
            ((ArrayAdapter)getListAdapter()).notifyDataSetChanged();
            if (mActionBar != null)
                mActionBar.setTitle(getTitle(getIntent()));
        }
    };
    /**
     * Starts at 0, so the first delayedSetDownloadGroup call runs immediately.
     */
    private long mTimeLastCalledDownloadGroupRunnable;
    /**
     * Caches enclosures by item database id. It is filled lazily by getEnclosuresForItem and never
     * emptied, so each item is queried at most once while the activity lives.
     */
    private HashMap<Integer, List<ModelStoreItemEnclosure>> mItemEnclosures = new HashMap<Integer, List<ModelStoreItemEnclosure>>();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, which
        // setupContentView calls next.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setupContentView();

        // Without the external database nothing can be listed. The activity finishes here with the
        // panel and binding left unset.
        if (!ValidateExternalFiles.isDatabasePathInPlace(PreferenceSystem.getSystem(this)))
        {
            finish();
        }
        else
        {
            mBottomPanel = findViewById(R.id.bottom_panel);

            mBinding = new ServiceDownloadBinding(this,
                    new MyDownloadCompleteListener(),
                    new MyOnDownloadsStoppedListener(),
                    new MyDownloadsReceivedListener());
            mBinding.setDownloadsQueuedReceivedListener(new MyDownloadsQueuedReceivedListener());
            // Once bound, the service is asked for its current and queued downloads. The answers
            // arrive in MyDownloadsReceivedListener and MyDownloadsQueuedReceivedListener, which
            // rebuild the download state lost while unbound.
            mBinding.setIsBoundListener(new ServiceDownloadBinding.OnIsBoundListener() {
                @Override
                public void isBound()
                {
                    mBinding.requestCurrentDownloads();
                    mBinding.requestQueuedDownloads();
                }
            });

            mDbHelper = EGWApplication.getInstance().mDbHelper;
            mDbHelperExt = EGWApplication.getInstance().mDbHelperExt;
            // Recording the id now makes the onResume that follows onCreate take the light path.
            // That path refreshes the installed ids instead of starting a second load.
            mLastStoreGroupId = getIntent().getIntExtra(DownloadListGroup.EXTRA_GROUP_ID, -1);
            handleIntent(getIntent());
        }
    }

    @Override
    public boolean onSearchRequested()
    {
        // Opens the app's own Search activity, typed for the store, rather than the system search
        // dialog. Returning true marks the request as handled.
        Intent intent = new Intent(this, Search.class);
        intent.putExtra(Search.EXTRA_TYPE, SearchType.SEARCH_TYPE.STORE);
        startActivity(intent);
        return true;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Stops sent while paused were missed; the rebind asks again for what is still queued or
        // downloading. The map is replaced, not cleared, as it may be the service's own.
        mQueuedForDownloadIds.clear();
        mCurrentlyDownloadingItems = new HashMap<Long, FileInfo>();
        // Binding triggers the isBound listener set in onCreate, which asks the service to resend
        // its state.
        if (mBinding != null)
            mBinding.doBindService();
        mIsPaused = false;

        // Say the activity paused while showing group 5. If onNewIntent then brought group 7, the
        // ids differ and handleIntent reloads everything. If it is still group 5, only the
        // installed ids are reread. Search intents always reload, because their results depend on
        // the query.
        int storeGroupId = getIntent().getIntExtra(DownloadListGroup.EXTRA_GROUP_ID, -1);
        if (storeGroupId == mLastStoreGroupId && !Intent.ACTION_SEARCH.equals(getIntent().getAction()))
        {
            // Clearing before refilling makes items that were removed since the pause lose their
            // open button.
            mAlreadyDownloadedItemUniqueIds.clear();
            ModelStoreGroup storeGroup = getStoreGroup();
            // When no group is found, the installed ids of the whole store are used instead.
            if (storeGroup == null)
            {
                mAlreadyDownloadedItemUniqueIds.addAll(
                        ModelStore.getInstalledItemUniqueIds(mDbHelper, mDbHelperExt));
            }
            else
            {
                mAlreadyDownloadedItemUniqueIds.addAll(
                        storeGroup.getInstalledItemUniqueIds(
                                mDbHelper,
                                mDbHelperExt));
            }
            delayedNotifyDataSet();
        }
        else
            handleIntent(getIntent());
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saved for the comparison in onResume. The intent may still change through onNewIntent
        // before then.
        mLastStoreGroupId = getIntent().getIntExtra(DownloadListGroup.EXTRA_GROUP_ID, -1);

        if (mBinding != null)
            mBinding.doUnbindService();

        mIsPaused = true;
    }

    private void setupContentView()
    {
        setContentView(R.layout.store_item);
        setupActionBar();
    }

    private void setupActionBar()
    {
        mActionBar = (ActionBar) findViewById(R.id.actionbar);
        // The title comes from getTitle. For a group it includes the installed and total counts,
        // and mNotifyDataSet keeps it current.
        mActionBar.setTitle(getTitle(getIntent()));

        /**
         * Home Icon
         */
        final Intent homeIntent = new Intent(this, Dashboard.class);
        mActionBar.setHomeAction(new ActionBar.IntentAction(this, homeIntent, R.drawable.home_white));

        /**
         * Search Icon
         */
        mActionBar.addAction(new ActionBar.OnClickAction(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    onSearchRequested();
                }
            }, R.drawable.search_white));
    }

    /**
     * Builds the screen title. For a search it is the query text. For a group it is the group
     * title followed by installed and total counts, such as "Group: 3 / 10". If no group matches
     * the id, it falls back to the app name. Non-search intents must carry extras.
     */
    public String getTitle(Intent intent)
    {
        String title;
        if (Intent.ACTION_SEARCH.equals(intent.getAction()))
        {
            title = intent.getStringExtra(SearchManager.QUERY);
        }
        else
        {
            int groupId = intent.getExtras().getInt(DownloadListGroup.EXTRA_GROUP_ID);
            final ModelStoreGroup storeGroup = Model.getOne(
                    EGWApplication.getInstance().mDbHelper, ModelStoreGroup.class, groupId);
            if (storeGroup == null)
            {
                title = getString(R.string.app_name);
            }
            else
            {
                final DatabaseHelper dbHelper = EGWApplication.getInstance().mDbHelper;
                final DatabaseHelperExternal dbHelperExt = EGWApplication.getInstance().mDbHelperExt;
                int numInstalled = storeGroup.getNumOfItemsInstalled(dbHelper, dbHelperExt);
                int totalInGroup = storeGroup.getNumOfItems(dbHelper);
                String installedPerTotal = numInstalled + " / " + totalInGroup;
                title = storeGroup.getTitle() + ": " + installedPerTotal;
            }
        }
        return title;
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // Only the intent is replaced here. The reload happens in the onResume that follows, which
        // decides from the group id and action whether one is needed.
        setIntent(intent);
    }

    /**
     * Resets the id sets and shows an empty adapter, so the rows of the previous intent disappear
     * at once. A background thread then reads the items and installed ids and installs the real
     * adapter on the UI thread. If SQL fails, the trace is printed and the list stays empty.
     */
    private void handleIntent(final Intent intent)
    {
        if (!ValidateExternalFiles.isDatabasePathInPlace(PreferenceSystem.getSystem(this)))
            finish();
        else
        {
            // The panel is set up before the data arrives. A group already fully installed hides
            // it immediately.
            setDownloadGroupButton();

            mAlreadyDownloadedItemUniqueIds.clear();
            mQueuedForDownloadIds.clear();
            setListAdapter(new ListAdapter(this, new ArrayList<ModelStoreItem>()));

            new Thread()
            {

                @Override
                public void run()
                {
                    try
                    {
                        // The database queries run off the UI thread. Only the adapter swap below
                        // goes back to it.
                        mStoreItems = getItems(intent);
                        ModelStoreGroup storeGroup = getStoreGroup();
                        if (storeGroup == null)
                        {
                            mAlreadyDownloadedItemUniqueIds.addAll(
                                    ModelStore.getInstalledItemUniqueIds(
                                            mDbHelper,
                                            mDbHelperExt));
                        }
                        else
                        {
                            mAlreadyDownloadedItemUniqueIds.addAll(
                                    storeGroup.getInstalledItemUniqueIds(
                                            mDbHelper,
                                            mDbHelperExt));
                        }
                        runOnUiThread(new Runnable()
                        {

                            @Override
                            public void run()
                            {
                                // Adapters must be set on the UI thread. The adapter copies
                                // mStoreItems into its own list.
                                setListAdapter(new ListAdapter(StoreListItem.this, mStoreItems));
                            }
                        });
                    }
                    catch (SQLException e)
                    {
                        e.printStackTrace();
                    }
                }

            }.start();
        }
    }

    /**
     * Reads the group id from the current intent on each call and looks it up by primary key. It
     * returns null when no row matches or the query fails. A search intent without the group key
     * reads as id 0.
     */
    private ModelStoreGroup getStoreGroup()
    {
        int groupId = getIntent().getExtras().getInt(DownloadListGroup.EXTRA_GROUP_ID);
        ModelStoreGroup group;
        try
        {
            Dao<ModelStoreGroup, Integer> daoStoreGroup = mDbHelper.getCachedDao(ModelStoreGroup.class);
            group = daoStoreGroup.queryForId(groupId);
        }
        catch (SQLException e)
        {
            e.printStackTrace();
            group = null;
        }
        return group;
    }

    /**
     * Sets the bottom panel for the current group. A fully installed group hides the panel. A
     * group in which every item is installed, queued or downloading gets a disabled "currently
     * downloading" button. Otherwise the download-all button is enabled.
     */
    private void setDownloadGroupButton()
    {
        mBottomPanel.setVisibility(View.VISIBLE);
        Button downloadGroupButton = (Button) findViewById(R.id.download_all_button);
        ModelStoreGroup storeGroup = getStoreGroup();

        // Searches have no single group, nor has an intent whose group is not found, so the
        // download-all button is hidden.
        if (Intent.ACTION_SEARCH.equals(getIntent().getAction()) || storeGroup == null)
        {
            downloadGroupButton.setVisibility(View.GONE);
        }
        else
        {
            downloadGroupButton.setVisibility(View.VISIBLE);

            List<Integer> downloadingIds = new ArrayList<Integer>();
            // Collects the ids of files being downloaded. Only database enclosures count, so a
            // running thumbnail or image download does not mark its item as covered.
            Iterator<Map.Entry<Long, FileInfo>> iter = mCurrentlyDownloadingItems.entrySet().iterator();
            while (iter.hasNext())
            {
                Map.Entry<Long, FileInfo> entry = iter.next();
                FileInfo file = entry.getValue();
                if (file.mEnclosure.getMimeType().contains("sqlite"))
                    downloadingIds.add(file.mItemUniqueId);
            }
            downloadingIds.addAll(mQueuedForDownloadIds);
            downloadingIds.addAll(
                    storeGroup.getInstalledItemUniqueIds(
                            mDbHelper,
                            mDbHelperExt));
            // For group ids {1,2,3}, with 1 installed, 2 queued and a database file of 3
            // downloading, the list covers every id, so the button is disabled. If 3 were not
            // downloading, it would stay enabled.
            boolean isCurrentlyDownloadingGroup =
                    downloadingIds
                            .containsAll(
                                    storeGroup.getItemUniqueIds(mDbHelper));

            // This check comes first, so a finished group hides the panel instead of showing a
            // disabled button.
            if (hasDownloadedGroup(storeGroup))
            {
                mBottomPanel.setVisibility(View.GONE);
            }
            else if (isCurrentlyDownloadingGroup)
            {
                downloadGroupButton
                        .setText(R.string.book_currently_downloading);
                downloadGroupButton.setEnabled(false);
            }
            else
            {
                downloadGroupButton.setText(R.string.store_button_download_group);
                downloadGroupButton.setEnabled(true);
            }
        }
    }

    /**
     * Search results belong to no single group, so for a search the answer is always false without
     * querying.
     */
    public boolean hasDownloadedGroup(ModelStoreGroup storeGroup)
    {
        boolean ret;
        if (Intent.ACTION_SEARCH.equals(getIntent().getAction()))
        {
            ret = false;
        }
        else
        {
            ret = storeGroup.isEntireGroupDownloaded(mDbHelper, mDbHelperExt);
        }
        return ret;
    }

    /**
     * Downloads the whole current group through StoreDownloadGroupTask. The service is unbound
     * while the task prepares, and it reports DOWNLOAD_INIT and then DOWNLOAD_INIT_FINISHED. Items
     * found already in the database are added to the installed ids as they are reported.
     */
    public void onDownloadGroup(final View view)
    {
        if (mBinding != null)
            mBinding.doUnbindService();
        StoreDownloadGroupTask downloadGroupTask = new StoreDownloadGroupTask(this,
            new StoreDownloadGroupTask.OnDownloadAction() {
                @Override
                public void action(StoreDownloadGroupTask.OnDownloadAction.Action what)
                {
                    switch (what)
                    {
                        case DOWNLOAD_INIT:
                            ((Button) view).setEnabled(false);
                            ((Button) view).setText(R.string.book_preparing_downloading);
                            // Every listed item is marked queued, including installed ones. In
                            // getView the installed check runs later and still shows those rows
                            // with an open button.
                            for (ModelStoreItem item : mStoreItems)
                                mQueuedForDownloadIds.add(item.getUniqueId());
                            delayedNotifyDataSet();
                            break;
                        case DOWNLOAD_INIT_FINISHED:
                            // Rebinding only when not paused keeps a binding from being reopened
                            // after onPause has unbound the service. The rebind also re-requests
                            // the service's queued and running downloads.
                            if (mBinding != null && !mIsPaused)
                                mBinding.doBindService();
                            delayedNotifyDataSet();
                            break;
                    }
                }
            }, new ModelExtDownloadItem.AlreadyDownloadedItem() {
                @Override
                public void alreadyDownloadedItem(ModelExtDownloadItem item,
                        ModelExtDownloadItem.AlreadyDownloadedItem.What what)
                {
                    switch (what)
                    {
                        case DATABASE:
                            mAlreadyDownloadedItemUniqueIds.add(item.getUniqueId());
                            break;
                    }
                }
            });

        ArrayList<ModelStoreGroup> groups = new ArrayList<ModelStoreGroup>();
        // The task takes a list of groups. Here it holds only the current one.
        groups.add(getStoreGroup());
        downloadGroupTask.execute(groups);
    }

    /**
     * Tells whether the service reports a download for this item. The map key is a Long, so the
     * int unique id is widened to long first. Boxed as an Integer, containsKey would never match.
     */
    private boolean isItemCurrentlyDownloading(ModelStoreItem item)
    {
        if (mCurrentlyDownloadingItems == null)
            return false;
        long uniqueId = item.getUniqueId();
        return mCurrentlyDownloadingItems.containsKey(uniqueId);
    }

    /**
     * Finds the first store whose language code matches the user's language. For a search, it
     * returns items of that store whose titles contain the query. For a group, it returns the
     * items linked to the group id through the group-item rows, in the order those rows come back.
     * A search intent without a query throws.
     */
    private List<ModelStoreItem> getItems(Intent intent) throws SQLException
    {

        Dao<ModelStore, Integer> daoStore = mDbHelper.getCachedDao(ModelStore.class);

        QueryBuilder<ModelStore, Integer> qbStore = daoStore.queryBuilder();
        qbStore.where().eq("language_code",
                PreferenceUser.getUser(this).getLangCode());
        // queryForFirst returns null when no store has this language, and the search branch checks
        // for that.
        ModelStore store = daoStore.queryForFirst(qbStore.prepare());

        List<ModelStoreItem> items;
        if (Intent.ACTION_SEARCH.equals(intent.getAction()))
        {
            Dao<ModelStoreItem, Integer> daoStoreItem = mDbHelper.getCachedDao(ModelStoreItem.class);
            String query = intent.getStringExtra(SearchManager.QUERY);
            if (query == null)
                throw new NullPointerException("query cannot be null.");
            // No store in the user's language holds anything to match.
            if (store == null)
                return new ArrayList<ModelStoreItem>();
            QueryBuilder<ModelStoreItem, Integer> qbStoreItem = daoStoreItem.queryBuilder();
            // the user's query is bound as an argument, not spliced into the SQL
            qbStoreItem.where().eq(
                    "store_id", store.getId()).and().like(
                    "title", new SelectArg("%" + query + "%"));
            items = daoStoreItem.query(qbStoreItem.prepare());
        }
        else
        {
            items = new ArrayList<ModelStoreItem>();
            Dao<ModelStoreGroupItem, Integer> daoStoreGroupItem =
                    mDbHelper.getCachedDao(ModelStoreGroupItem.class);
            QueryBuilder<ModelStoreGroupItem, Integer> qbStoreGroupItem =
                    daoStoreGroupItem.queryBuilder();
            int groupId = intent.getExtras().getInt(DownloadListGroup.EXTRA_GROUP_ID);
            qbStoreGroupItem.where()
                    .eq("store_group_id", groupId);
            List<ModelStoreGroupItem> groupItems = daoStoreGroupItem.query(qbStoreGroupItem
                    .prepare());

            if (groupItems == null)
                throw new NullPointerException("there were no items found for the group: "
                        + groupId);

            for (ModelStoreGroupItem groupItem : groupItems)
            {
                // Each link row resolves to its store item, so an item linked twice is listed
                // twice.
                items.add(groupItem.getStoreItem());
            }
        }

        return items;
    }

    /**
     * Toggles the tapped row between one ellipsized line and the full description. The position is
     * recorded, so getView keeps the same state when the row's view is recycled.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        final TextView description = (TextView) v.findViewById(R.id.bookDescription);

        if (mExpandedPositions.contains(position))
        {
            mExpandedPositions.remove(position);
            description.setSingleLine(true);
            description.setEllipsize(TextUtils.TruncateAt.END);
        }
        else
        {
            mExpandedPositions.add(position);
            description.setSingleLine(false);
            description.setEllipsize(null);
        }
    }

    /**
     * Adapter for the store item rows. It copies the items into mItemlist and caches thumbnails
     * and total sizes by row position. Both caches live as long as this adapter, and handleIntent
     * replaces the adapter on each reload.
     */
    private class ListAdapter extends ArrayAdapter<ModelStoreItem>
    {
        Activity mContext;
        private HashMap<Integer, Drawable> mItemImages;
        private HashMap<Integer, Integer> mItemSize;
        private List<ModelStoreItem> mItemlist;

        ListAdapter(Activity context, List<ModelStoreItem> items)
        {
            super(context, R.id.bookTitle, items);
            this.mContext = context;
            // A separate copy, so later changes to the caller's list do not reach the rows.
            this.mItemlist = new ArrayList<ModelStoreItem>(items);
            mItemSize = new HashMap<Integer, Integer>();
            mItemImages = new HashMap<Integer, Drawable>();
        }

        private long mTimeLastCalledNotifyDataSetDelayed = 0;
        private Runnable mNotifyDataSetDelayed = new Runnable() {
            @Override
            public void run()
            {
                mTimeLastCalledNotifyDataSetDelayed = System.currentTimeMillis();
                ListAdapter.this.notifyDataSetChanged();
            }
        };
        /**
         * Throttles refreshes triggered by thumbnail downloads. If more than three seconds have
         * passed since the last refresh, it posts with no delay; otherwise it waits one second.
         * Each call removes the pending post, so a burst of finished thumbnails causes one refresh
         * about a second after the last call.
         */
        private void notifyDataSetChangedDelay()
        {
            int delay;
            if (System.currentTimeMillis() - mTimeLastCalledNotifyDataSetDelayed > 3000)
                delay = 0;
            else
                delay = 1000;

            getListView().removeCallbacks(mNotifyDataSetDelayed);
            getListView().postDelayed(mNotifyDataSetDelayed, delay);
        }

        /**
         * Finds a thumbnail for the row. An installed item uses the art path of its download
         * record, and that image is not cached here. Otherwise it uses the cached file of the
         * item's first image enclosure, and only that one enclosure is checked. A null result
         * tells getView to fetch the image.
         */
        public Drawable getThumbImage(ModelStoreItem storeItem, int position)
        {
            Drawable image;
            if (!mItemImages.containsKey(position))
            {
                if (mAlreadyDownloadedItemUniqueIds.contains(storeItem.getUniqueId()))
                {
                    ModelExtDownloadItem downloadItem =
                            ModelExtDownloadItem.getOneWhereUniqueId(mDbHelperExt,
                                    storeItem.getUniqueId());
                    if (downloadItem != null)
                    {
                        image = Drawable.createFromPath(downloadItem.getArtPath());
                        if (image != null)
                        {
                            // we're good to go, now let's clear some space.
                            try
                            {
                                // Once the installed art loads, the cached thumbnail file, named
                                // by the art hash, is no longer needed and is deleted.
                                File file = new File(getCacheDir(), downloadItem.getArtHash());
                                if (file != null && file.exists())
                                    file.delete();
                            }
                            catch (NullPointerException e)
                            {
                            }
                        }
                        // Returns even when the art failed to load (null), so getView falls back
                        // to downloading the enclosure thumbnail.
                        return image;
                    }
                }

                image = null;
                List<ModelStoreItemEnclosure> enclosures = getEnclosuresForItem(mItemlist.get(
                        position).getId());
                for (ModelStoreItemEnclosure enclosure : enclosures)
                {
                    if (!enclosure.getMimeType().contains("image"))
                        continue;

                    File file = getImage(enclosure.getHash());
                    if (file != null && file.exists())
                    {
                        // Cached by position, so later calls for this row skip the enclosure
                        // lookup and the file check.
                        mItemImages.put(position, Drawable.createFromPath(file.getAbsolutePath()));
                        image = mItemImages.get(position);
                    }
                    else
                        image = null;
                    break;
                }
            }
            else
                image = mItemImages.get(position);
            return image;
        }

        /**
         * Builds a row, reusing the holder stored in the view's tag. Every visual state is set
         * explicitly on each call, because recycled views keep whatever the previous row set. The
         * button state follows a fixed priority: installed shows open, then downloading or queued
         * shows a disabled button with cancel, then download.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            StoreViewWrapper wrapper;
            if (convertView == null)
            {
                convertView = mContext.getLayoutInflater().inflate(R.layout.store_list_adapter,
                        null);
                wrapper = new StoreViewWrapper();
                wrapper.bookTitle = (TextView) convertView.findViewById(R.id.bookTitle);
                wrapper.bookDesc = (TextView) convertView.findViewById(R.id.bookDescription);
                wrapper.bookSize = (TextView) convertView.findViewById(R.id.bookSize);
                wrapper.bookImage = (ImageView) convertView.findViewById(R.id.bookImage);
                wrapper.downloadButton = (Button) convertView
                        .findViewById(R.id.downloadBookButton);
                wrapper.openButton = (Button) convertView.findViewById(R.id.open_book);
                wrapper.cancelButton = (Button) convertView.findViewById(R.id.cancel_book);
                convertView.setTag(wrapper);
            }
            else
            {
                wrapper = (StoreViewWrapper) convertView.getTag();
            }

            wrapper.position = position;
            wrapper.bookImage.setVisibility(View.VISIBLE);

            // Resets the recycled view to the default icon before a thumbnail is looked up.
            wrapper.bookImage.setImageDrawable(getResources().getDrawable(R.drawable.icon));

            Drawable image = getThumbImage(getItem(position), position);

            if (image == null)
            {
                List<ModelStoreItemEnclosure> enclosures = getEnclosuresForItem(mItemlist.get(
                        position).getId());
                for (ModelStoreItemEnclosure enclosure : enclosures)
                {
                    if (!enclosure.getMimeType().contains("image"))
                        continue;

                    // Only the first image enclosure is fetched. On success or failure the result
                    // is cached by position, and a throttled refresh redraws the row. A failure
                    // caches the default icon, so the fetch is not retried while this adapter
                    // lives.
                    new DownloadThumbTask(StoreListItem.this, enclosure.getUrl(), enclosure
                            .getHash(), new DownloadThumbTask.OnDownloadFinishedListener() {
                        @Override
                        void onFailure(Throwable e)
                        {
                            e.printStackTrace();
                            mItemImages.put(position, getResources().getDrawable(R.drawable.icon));
                            notifyDataSetChangedDelay();
                        }

                        @Override
                        void onSuccess(Drawable drawable)
                        {
                            mItemImages.put(position, drawable);
                            notifyDataSetChangedDelay();
                        }
                    }).start();
                    break;
                }
            }
            else
                wrapper.bookImage.setImageDrawable(image);

            // The size label is the sum of the lengths of all the item's enclosures, computed once
            // per position. For example, enclosures of 1200 and 300 give 1500.
            if (!mItemSize.containsKey(position))
            {
                int length = 0;
                List<ModelStoreItemEnclosure> enclosures = getEnclosuresForItem(mItemlist.get(
                        position).getId());
                for (ModelStoreItemEnclosure enclosure : enclosures)
                {
                    length += enclosure.getLength();
                }
                mItemSize.put(position, length);

            }
            wrapper.bookTitle.setText(mItemlist.get(position).getTitle());
            wrapper.bookDesc.setVisibility(View.VISIBLE);
            // The description is decoded twice. For example, "&lt;b&gt;x&lt;/b&gt;" first becomes
            // the text "<b>x</b>", and then it renders as a bold x.
            wrapper.bookDesc.setText(Html.fromHtml(Html.fromHtml(
                    mItemlist.get(position).getDescription()).toString()));

            if (mExpandedPositions.contains(position))
            {
                wrapper.bookDesc.setSingleLine(false);
            }
            else
            {
                wrapper.bookDesc.setSingleLine(true);
            }

            // Reset to the download state, which the checks below override.
            wrapper.openButton.setVisibility(View.GONE);
            wrapper.cancelButton.setVisibility(View.GONE);
            wrapper.downloadButton.setVisibility(View.VISIBLE);

            if (mQueuedForDownloadIds.contains(mItemlist.get(position).getUniqueId()))
            {
                wrapper.downloadButton.setEnabled(false);
                wrapper.downloadButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                wrapper.downloadButton.setText(R.string.book_queued);
                wrapper.cancelButton.setVisibility(View.VISIBLE);
                wrapper.cancelButton.setOnClickListener(new OnButtonCancelClickListener(position));
            }
            else
            {
                wrapper.downloadButton.setOnClickListener(new OnButtonDownloadClickListener(
                        position));
                wrapper.downloadButton.setEnabled(true);
                // The download button doubles as the size label until the item is queued.
                wrapper.downloadButton.setText(Utilities.formatFileSize(mItemSize
                        .get(position)));
                wrapper.downloadButton.setCompoundDrawablesWithIntrinsicBounds(
                        android.R.drawable.stat_sys_download, 0, 0, 0);
            }

            // Installed items show only the open button, and this overrides the queued state set
            // above.
            if (mAlreadyDownloadedItemUniqueIds.contains(mItemlist.get(position).getUniqueId()))
            {
                wrapper.openButton.setOnClickListener(new OnButtonOpenClickListener(position));
                wrapper.openButton.setVisibility(View.VISIBLE);
                wrapper.downloadButton.setVisibility(View.GONE);
                wrapper.cancelButton.setVisibility(View.GONE);
            }
            else
            {
                // A running download disables the button and shows cancel, even when the item is
                // not in the queued set.
                if (isItemCurrentlyDownloading(mItemlist.get(position)))
                {
                    wrapper.downloadButton.setEnabled(false);
                    wrapper.downloadButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    wrapper.downloadButton.setText(R.string.book_currently_downloading);
                    wrapper.cancelButton.setVisibility(View.VISIBLE);
                    wrapper.cancelButton
                            .setOnClickListener(new OnButtonCancelClickListener(position));
                }
            }

            return convertView;
        }

        /**
         * Thumbnails are cached in the app's cache directory, named by enclosure hash. It returns
         * null when that file does not exist.
         */
        public File getImage(String hash)
        {
            File file = new File(getCacheDir(), hash);
            if (!file.exists())
                file = null;
            return file;
        }

        private class OnButtonCancelClickListener implements View.OnClickListener
        {
            private int mPosition;

            OnButtonCancelClickListener(int position)
            {
                mPosition = position;
            }

            @Override
            public void onClick(View v)
            {
                // Only sends the cancel. The row updates when the service reports the stop through
                // MyOnDownloadsStoppedListener.
                if (mBinding != null)
                    mBinding.cancelDownload(getItem(mPosition).getUniqueId());
            }
        }

        private class OnButtonOpenClickListener implements View.OnClickListener
        {
            private int mPosition;

            OnButtonOpenClickListener(int position)
            {
                mPosition = position;
            }

            @Override
            public void onClick(View v)
            {
                ModelStoreItem item = getItem(mPosition);
                // Looks up the installed download record by unique id and opens it with the intent
                // built by Utilities.
                ModelExtDownloadItem downloadItem = ModelExtDownloadItem.getOneWhereUniqueId(
                        mDbHelperExt, item.getUniqueId());

                Intent intent = Utilities.getDownloadItemIntent(StoreListItem.this,
                        downloadItem);
                startActivity(intent);
            }
        }

        private class OnButtonDownloadClickListener implements View.OnClickListener
        {
            private int mPosition;

            OnButtonDownloadClickListener(int position)
            {
                mPosition = position;
            }

            @Override
            public void onClick(View view)
            {
                // check for space before allowing the download
                long fileSize = mItemlist.get(mPosition).getFileSize();
                FileManager fileManager = new FileManager(StoreListItem.this);
                if (!fileManager.hasSufficientSpace(fileSize, fileManager.getBaseFile()
                        .getAbsolutePath()))
                {
                    Toast.makeText(StoreListItem.this, R.string.no_sufficient_space,
                            Toast.LENGTH_SHORT).show();
                }
                else
                {
                    // Marked queued right away, so the row shows as queued on its next redraw,
                    // before the service reports anything.
                    mQueuedForDownloadIds.add(mItemlist.get(mPosition).getUniqueId());
                    new Thread() {
                        @Override
                        public void run()
                        {
                            try
                            {
                                // Runs on its own thread because it reads and writes the
                                // databases. In a search, getStoreGroup may return null here.
                                // Items already in the database are reported to
                                // MyAlreadyDownloadedItemListener.
                                ModelExtDownloadItem.downloadItem(StoreListItem.this, EGWApplication.getInstance().mDbHelper, EGWApplication.getInstance().mDbHelperExt, mItemlist.get(mPosition), getStoreGroup(), false, new MyAlreadyDownloadedItemListener());
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }.start();

                    // The button is updated directly, since no refresh is scheduled at this point.
                    view.setEnabled(false);
                    ((Button) view).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    ((Button) view).setText(R.string.book_preparing_downloading);
                }
            }
        }
    }

    /**
     * Schedules setDownloadGroupButton. It runs at once if more than five seconds have passed
     * since the last run, otherwise after one second. For example, if the last run was two seconds
     * ago, it waits one second. Each call removes the pending post, so a burst of service reports
     * causes one update. Posting through the list view puts the work on the UI thread.
     */
    private void delayedSetDownloadGroup()
    {
        int delay;
        if (System.currentTimeMillis() - mTimeLastCalledDownloadGroupRunnable > 5000)
            delay = 0;
        else
            delay = 1000;

        getListView().removeCallbacks(mSetDownloadGroupRunnable);
        getListView().postDelayed(mSetDownloadGroupRunnable, delay);
    }

    /**
     * Schedules mNotifyDataSet with the same five-second window and one-second delay as
     * delayedSetDownloadGroup. Pending posts collapse, so a burst of updates redraws the rows
     * once.
     */
    private void delayedNotifyDataSet()
    {
        int delay;
        if (System.currentTimeMillis() - mTimeLastCalledNotifyDataSet > 5000)
            delay = 0;
        else
            delay = 1000;

        getListView().removeCallbacks(mNotifyDataSet);
        getListView().postDelayed(mNotifyDataSet, delay);
    }

    private class MyDownloadsReceivedListener extends
            ServiceDownloadBinding.OnDownloadsReceivedListener
    {

        @Override
        public void downloadsReceived(HashMap<Long, FileInfo> downloadingFiles)
        {
            // Takes the service's map as is, which is why onResume replaces this field instead of
            // clearing it.
            mCurrentlyDownloadingItems = downloadingFiles;
            delayedSetDownloadGroup();
            delayedNotifyDataSet();
        }
    }


    private class MyDownloadsQueuedReceivedListener extends
            ServiceDownloadBinding.OnDownloadsQueuedReceivedListener
    {
        @Override
        public void downloadsQueuedReceived(List<Integer> queuedIds)
        {
            // Queued ids are only added here. They are removed on completion, on most stop
            // statuses, when a new intent is handled and on resume.
            mQueuedForDownloadIds.addAll(queuedIds);
            delayedSetDownloadGroup();
            delayedNotifyDataSet();
        }
    }

    private class MyOnDownloadsStoppedListener extends
            ServiceDownloadBinding.OnDownloadStoppedListener
    {

        @Override
        public void downloadStopped(FileInfo f)
        {
            // Only database files affect the queued state. Statuses 8, 10 and 11 leave the item
            // queued, and any other status removes it and redraws the rows.
            if (f.mEnclosure.getMimeType().contains("sqlite"))
            {
                switch (f.mStatus)
                {
                case 8:
                case 10:
                case 11:
                    break;
                default:
                    mQueuedForDownloadIds.remove(f.mItemUniqueId);
                    delayedNotifyDataSet();
                    break;
                }
            }
        }

    }

    private class MyDownloadCompleteListener extends
            ServiceDownloadBinding.OnDownloadCompleteListener
    {

        @Override
        public void downloadComplete(FileInfo f)
        {
            // Only a finished database file makes an item installed. The item then leaves the
            // queued set, and both the rows and the panel are refreshed.
            if (f.mEnclosure.getMimeType().contains("sqlite"))
            {
                mAlreadyDownloadedItemUniqueIds.add(f.mItemUniqueId);
                mQueuedForDownloadIds.remove(f.mItemUniqueId);
                delayedSetDownloadGroup();
                delayedNotifyDataSet();
            }
        }

    }

    /**
     * Handles the report that an item is already in the database. A DATABASE report marks the item
     * installed and refreshes the rows and panel. Other values are ignored.
     */
    private class MyAlreadyDownloadedItemListener extends ModelExtDownloadItem.AlreadyDownloadedItem
    {

        @Override
        public void alreadyDownloadedItem(ModelExtDownloadItem item,
                ModelExtDownloadItem.AlreadyDownloadedItem.What what)
        {
            switch (what)
            {
                case DATABASE:
                {
                    mAlreadyDownloadedItemUniqueIds.add(item.getUniqueId());
                    delayedSetDownloadGroup();
                    delayedNotifyDataSet();
                }
                    break;
            }
        }
    }

    /**
     * Returns an item's enclosures, querying by store item id only on the first request. A failed
     * query caches an empty list, so the result is never null and the query is not retried.
     */
    private List<ModelStoreItemEnclosure> getEnclosuresForItem(int itemId)
    {
        if (!mItemEnclosures.containsKey(itemId))
        {
            try
            {
                Dao<ModelStoreItemEnclosure, Integer> daoItemEnclosure = mDbHelper.getCachedDao(ModelStoreItemEnclosure.class);
                QueryBuilder<ModelStoreItemEnclosure, Integer> qbItemEnclosure = daoItemEnclosure.queryBuilder();
                qbItemEnclosure.where()
                    .eq("store_item_id", itemId);
                List<ModelStoreItemEnclosure> enclosures = daoItemEnclosure.query(qbItemEnclosure
                        .prepare());
                mItemEnclosures.put(itemId, enclosures);
            }
            catch (SQLException e)
            {
                e.printStackTrace();
                mItemEnclosures.put(itemId, new ArrayList<ModelStoreItemEnclosure>());
            }
        }
        return mItemEnclosures.get(itemId);
    }

}
