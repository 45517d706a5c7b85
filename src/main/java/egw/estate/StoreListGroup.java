/*
 * Lists the visible groups of the current store and opens the one tapped. onCreate loads
 * ModelStore.getOne and that store's groups, and keeps each group that is not hidden. It fills
 * mGroups and the title list in the same order, so a list position indexes both. onListItemClick
 * turns the position back into a group id for StoreListItem.
 */
package egw.estate;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.markupartist.android.widget.ActionBar;

import egw.estate.models.ModelStore;
import egw.estate.models.ModelStoreGroup;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the groups of the store in the user's language that are not hidden. A tap opens the group
 * in StoreListItem.
 */
public class StoreListGroup extends ListActivity {

    /**
     * Holds exactly the groups shown, in list order. It must be filled before the adapter is set,
     * since onListItemClick reads it by position.
     */
    private List<ModelStoreGroup> mGroups = new ArrayList<ModelStoreGroup>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.store);

        ActionBar actionbar = (ActionBar) findViewById(R.id.actionbar);
        actionbar.setTitle(getString(R.string.dash_store));
        Intent homeIntent = new Intent(this, Dashboard.class);
        actionbar.setHomeAction(new ActionBar.IntentAction(this, homeIntent, R.drawable.home_white));

        DatabaseHelper dbHelper = EGWApplication.getInstance().mDbHelper;
        List<String> titles = new ArrayList<String>();
        // If getOne returns null, the list stays empty. On an SQLException, only the trace is
        // printed, and the list keeps the groups added before the failure, possibly none.
        try {
            ModelStore store = ModelStore.getOne(this, dbHelper);
            if (store != null) {
                for (ModelStoreGroup group : ModelStoreGroup.getAllWhereStoreId(this, dbHelper, store.getId())) {
                    if (!group.isHidden()) {
                        mGroups.add(group);
                        titles.add(group.getTitle());
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // The titles are in the same order as mGroups, so row 2 shows the title of mGroups.get(2).
        setListAdapter(new ArrayAdapter<String>(this, R.layout.store_group_list_adapter, R.id.groupTitle, titles));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Intent intent = new Intent(this, StoreListItem.class);
        // StoreListItem reads the group id under this key.
        intent.putExtra("egw.estate.extra_group_id", mGroups.get(position).getId());
        startActivity(intent);
    }
}
