package egw.estate;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.markupartist.android.widget.ActionBar;

import egw.estate.models.ModelStore;
import egw.estate.models.ModelStoreGroup;
import egw.estate.models.ModelStoreGroupEnclosure;
import egw.estate.models.PreferenceSystem;
import egw.estate.models.PreferenceUser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Displays the list of store groups that have downloaded items
 *
 */
public class DownloadListGroup extends ListActivity {

    public static final String EXTRA_GROUP_ID = "egw.estate.extra_group_id";
    /**
     * Marks the synthetic header rows. A real group with this id would be drawn as a header and
     * could not be clicked.
     */
    private static final int LIST_SEPERATOR_ID = -10;

    private DatabaseHelper mDatabaseHelper;
    private DatabaseHelperExternal mDatabaseHelperExt;

    /**
     * Written from worker threads and read in onStart. 0 means not loaded yet or no groups, and
     * onStart then skips the reload.
     */
    private int mNumOfGroups;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the database files there is nothing to list.
        if ( ! ValidateExternalFiles.isDatabasePathInPlace(PreferenceSystem.getSystem(this))) {
            // Files are missing, do not run this activity
            finish();
        } else {
            // Get the database helpers
            mDatabaseHelper = EGWApplication.getInstance().mDbHelper;
            mDatabaseHelperExt = EGWApplication.getInstance().mDbHelperExt;

            if (mDatabaseHelperExt == null ) {
                // Couldn't connect to the database, close this screen
                finish();
            } else {
                // Display a progress view while the groups are loaded
                setContentView(R.layout.progress);
                
                // Loading queries the databases and counts installed items per group, so it runs
                // off the UI thread. Views are only touched inside runOnUiThread.
                new Thread() {
                    public void run() {
                        // Load the groups that have installed items
                        final List<ModelStoreGroup> groups = getGroups();
                        // getGroups never returns null, although it may return an empty list.
                        mNumOfGroups = groups.size();
                        

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Redraw the content view
                                setupContentView();
                                setGroupAdapter(groups);
                            }
                        }); // End of creating and executing the view and adapter
                    }
                } .start();
            }
        }
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // Reload the list if the number of groups changed, e.g. after installing items
        if( mNumOfGroups > 0) {
            // onStart also runs right after onCreate, while the first load may still be running
            // with the count at 0. Later starts redraw only when the count changed, so swapping
            // one group for another is not shown.
            new Thread() {
                public void run() {
                    // Load the groups that have installed items
                    final List<ModelStoreGroup> groups = getGroups();
                    
                    if(mNumOfGroups != groups.size()) {
                        mNumOfGroups = groups.size();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Redraw the content view
                                setupContentView();
                                setGroupAdapter(groups);
                            }
                        }); // End of creating and executing the view and adapter
                    }
                }
            } .start();
        }
    }

    @Override
    public boolean onSearchRequested() {
        Intent intent = new Intent(this, Search.class);
        intent.putExtra(Search.EXTRA_TYPE, SearchType.SEARCH_TYPE.LIBRARY);
        startActivity(intent);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.base_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // Take the user to the store
        case R.id.store:
            Intent prefIntent = new Intent(this, StoreListGroup.class);
            startActivity(prefIntent);
            return true;
        case R.id.settings:
            prefIntent = new Intent(this, Settings.class);
            startActivity(prefIntent);
            // launch preferences
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Set up the list layout
     */
    protected void setupContentView() {
        setContentView(R.layout.download_group_list);
        
        // Sets up the search and more menu in the action bar
        setupActionBar();
    }
    
    /**
     * Set up the ActionBar (search and more menu items)
     */
    private void setupActionBar() {
        ActionBar actionbar = (ActionBar) findViewById(R.id.actionbar);
        actionbar.setTitle(getString(R.string.dash_downloads));
        
        // Intent for back to dashboard
        Intent homeIntent = new Intent(DownloadListGroup.this, Dashboard.class);

        actionbar.setHomeAction(new ActionBar.IntentAction(this, homeIntent, R.drawable.home_white));
        actionbar.addAction(new ActionBar.OnClickAction(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSearchRequested();
            }
        }, R.drawable.search_white));
    }

    /**
     * Sets the adapter on the ListView
     * @param groups
     */
    private void setGroupAdapter(List<ModelStoreGroup> groups) {
        final List<ModelStoreGroup> theGroups;
        // An empty list keeps the adapter from holding null.
        if(groups == null) {
            theGroups = new ArrayList<ModelStoreGroup>();
        } else {
            theGroups = groups;
        }
        
        setListAdapter(new ListAdapter(this, theGroups));
    }
    
    private List<ModelStoreGroup> getGroups() {
        // Get the users' language
        PreferenceUser user = PreferenceUser.getUser(this);
        
        Log.i("TEST", user.getLangCode());
        
        List<ModelStoreGroup> groups = new ArrayList<ModelStoreGroup>();
        ModelStoreGroup header;

        try {
            Dao<ModelStoreGroup, Integer> daoGroup = mDatabaseHelper.getCachedDao(ModelStoreGroup.class);
            Dao<ModelStore, Integer> daoStore = mDatabaseHelper.getCachedDao(ModelStore.class);
            List<ModelStore> stores = daoStore.queryForAll();
            
            // Counts the stores before the first language match. If the match is the third store,
            // pos is 2; it moves to index 0 and the others keep their order.
            int pos = 0;
            boolean found = false;
            
            // Search for a store with the users' language code
            for (ModelStore store : stores) {
                if(store.getLanguageCode().equals(user.getLangCode())) {
                    found = true;
                    break;
                }
                pos += 1;
            }
            // If found, remove it from the list and add it to the top
            if(found) {
                ModelStore item = stores.remove(pos);
                stores.add(0, item);
            }

            for (ModelStore store : stores) {
                // Hidden groups never appear, whatever they have installed.
                List<ModelStoreGroup> storeGroups = daoGroup.query(daoGroup.queryBuilder()
                        .where()
                        .eq("store_id", store.getId())
                        .and()
                        .eq("is_hidden", false)
                        .prepare());
                
                // The header is added only before the first group with installed items, so stores
                // with none get no header row.
                boolean hasAddedHeader = false;
                for (ModelStoreGroup storeGroup : storeGroups)  {
                    if (storeGroup.getNumOfItemsInstalled(mDatabaseHelper, mDatabaseHelperExt) > 0) {
                        if(!hasAddedHeader) {
                            header = new ModelStoreGroup();
                            header.setId(LIST_SEPERATOR_ID); // The ID will be a flag that we have a list seperator
                            header.setTitle(store.getLanguageTitle());
                            groups.add(header);
                            hasAddedHeader = true;
                        }
                        groups.add(storeGroup);
                    }
                }
            }
        } catch (SQLException e) {
            // On a query failure, the groups gathered so far are still returned.
            e.printStackTrace();
        }
        
        
        return groups;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Start the activity that will display the download item
        Intent intent = new Intent(this, DownloadListItem.class);
        // Header rows are disabled, so a click always lands on a real group.
        intent.putExtra(EXTRA_GROUP_ID,  ((ModelStoreGroup)l.getItemAtPosition(position)).getId());
        startActivity(intent);
    }
    
    /**
     * Finds the image for a given group and returns the enclosure
     * @param storeGroup
     * @throws Exception
     */
    private ModelStoreGroupEnclosure getArtEnclosure(ModelStoreGroup storeGroup) throws Exception {
        // Returns the first enclosure whose MIME type contains "image". Throws when there is none,
        // and the caller then shows the default icon.
        List<ModelStoreGroupEnclosure> enclosures = ModelStoreGroupEnclosure.getAllForGroup(mDatabaseHelper, storeGroup.getId());
        
        for (ModelStoreGroupEnclosure enclosure : enclosures) {
            if (enclosure.getMimeType().contains("image")) {
                return enclosure;
            }
        }
        
        throw new Exception("No image.");
    }
    
    /**
     * Opens the list of store groups
     * @param view
     */
    public void onClickStore(View view) {
        Intent intent = new Intent(this, StoreListGroup.class);
        startActivity(intent);
    }

    private class ListAdapter extends ArrayAdapter<ModelStoreGroup> {
        /**
         * Drawables are keyed by list position, not group id. getView and LoadImageThread both
         * fill it.
         */
        private HashMap<Integer, Drawable> mItemImages;

        ListAdapter(Activity context, List<ModelStoreGroup> groups) {
            // getView is overridden, so the resource passed here is not used to inflate rows.
            super(context, R.id.groupTitle, groups);
            mItemImages = new HashMap<Integer, Drawable>();
        }
        
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            /*
             * The convertView argument is a recycled view that may have been inflated
             * for another view type, so its tag holds the layout it was inflated from
             */
            
            // Inflate if the view is empty
            if(convertView == null) {
                // The view type is the layout resource id itself, used both to inflate and as the
                // tag.
                convertView = getLayoutInflater().inflate(getItemViewType(position), null);
                convertView.setTag(getItemViewType(position));
            }
            
            // Inflate the view if it doesn't match the item view type
            if((Integer) convertView.getTag() != getItemViewType(position)) {
                // A recycled view from the other layout is discarded and replaced.
                convertView = getLayoutInflater().inflate(getItemViewType(position), null);
                convertView.setTag(getItemViewType(position));
            }
            
            ModelStoreGroup storeGroup = getItem(position);
            convertView.setTag(R.id.groupImage, position);
            
            if(getItemViewType(position) == R.layout.list_seperator) {
                TextView seperatorTitle = (TextView) convertView.findViewById(R.id.title);
                seperatorTitle.setText(storeGroup.getTitle());
            } else {
                TextView title = (TextView) convertView.findViewById(R.id.groupTitle);
                ImageView image = (ImageView) convertView.findViewById(R.id.groupImage);
                title.setText(storeGroup.getTitle());

                // With nothing cached, show the placeholder, then use the cached file named by the
                // hash or download it in the background.
                if (!mItemImages.containsKey(position)) {
                    // Display the default icon as a placeholder
                    image.setImageDrawable(getResources().getDrawable(R.drawable.icon));

                    // Look for an enclosure for the group image
                    try {
                        ModelStoreGroupEnclosure enclosure = getArtEnclosure(storeGroup);

                        // Check the cache for the image file
                        File file = getImage(enclosure.getHash());
                        if (file == null || !file.exists()) {
                            new LoadImageThread(position, convertView).start();
                        } else {
                            mItemImages.put(position, Drawable.createFromPath(file.getAbsolutePath()));
                            image.setImageDrawable(mItemImages.get(position));
                        }

                    } catch (Exception e) {
                        // Put the default icon image in the mItemImages map for future reference
                        mItemImages.put(position, getResources().getDrawable(R.drawable.icon));

                        // Display the default icon
                        image.setImageDrawable(mItemImages.get(position));
                    }
                } else {
                    image.setImageDrawable(mItemImages.get(position));
                }
            }
            return convertView;
        }
        
        public boolean areAllItemsEnabled() {
            return false;
        }
        
        public boolean isEnabled (int position){
            ModelStoreGroup item = getItem(position);
            // Header rows cannot be selected or clicked.
            return item.getId() == LIST_SEPERATOR_ID ? false : true;
        }
        
        /**
         * Null when no file with this name is in the cache directory.
         */
        public File getImage(String hash) {
            File file = new File(getCacheDir(), hash);
            if (!file.exists()) 
                file = null;
            return file;

        }
        
        @Override
        public int getItemViewType(int position) {
            ModelStoreGroup item = getItem(position);
            // Returns a layout resource id rather than a small index, and getView relies on that.
            return item.getId() == LIST_SEPERATOR_ID ? R.layout.list_seperator : R.layout.download_group_list_adapter;
        }

        /**
         * Private class that downloads the image and cache the local file path.
         *
         */
        private class LoadImageThread extends Thread {
            int position;
            View convertView;

            public LoadImageThread(int position, View convertView) {
                this.position = position;
                this.convertView = convertView;
            }

            @Override
            public void run() {
                Drawable d;
                super.run();
                try { 
                    ModelStoreGroupEnclosure enclosure = getArtEnclosure(getItem(position));
                    d = downloadImage(enclosure.getUrl(), enclosure.getHash());
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure caches the default icon, so no further download is tried for
                    // this position.
                    d = getResources().getDrawable(R.drawable.icon);
                }
                // Add the image to the map
                mItemImages.put(position, d);

                // Run the getView again so the image shows up.
                // Ensure that the view is still at the position we thought it was
                // before we call the getView.
                if((Integer) convertView.getTag(R.id.groupImage) == position) {
                    // getView touches views, so it is posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getView(position, convertView, null);
                        }
                    });
                }
            }

            /**
             * Attempts to download the group image to the cache directory or re-use it from cache
             * @param {String} address group image url
             * @param hash hash of the item
             * @return {Drawable} drawable of image
             */
            public Drawable downloadImage(String address, String hash){
                Drawable drawable;
                try {
                    File file = new File(getCacheDir(), hash);

                    // Only download the image if it doesn't exist in the file cache
                    if (!file.exists() ) {
                        URL url = new URL(address);
                        URLConnection connection = url.openConnection();
                        connection.setUseCaches(true);
                        InputStream response = (InputStream) connection.getContent();
                        FileOutputStream output = new FileOutputStream(file);
                        try {
                            // Copies in 8 KB chunks until read returns -1 at the end of the stream.
                            byte[] buffer = new byte[8192];
                            while (true) {
                                int bytesRead = response.read(buffer);
                                if (bytesRead == -1) {
                                    break;
                                }
                                output.write(buffer, 0, bytesRead);
                            }
                        } finally {
                            output.close();
                            response.close();
                        }
                    }
                    drawable = Drawable.createFromPath(file.getAbsolutePath());
                    // A file that cannot be decoded falls back to the default icon.
                    drawable = (drawable == null) ? getResources().getDrawable(R.drawable.icon) : drawable;
                } catch (Exception e) {
                    drawable = getResources().getDrawable(R.drawable.icon);
                }
                return drawable;
            }
        }
    }
}
