/*
 * Lists the saved views, newest first, under two header rows, and lets the user open, add or
 * delete them. onCreate first calls ModelView.updateCurrentView, then queries all views by date
 * and inserts placeholder ModelView rows, marked with LIST_SEPERATOR_ID, as headers. The adapter
 * uses that id to pick each row's layout and to disable header rows. Each real row's delete icon
 * removes the view from the database and then from the list.
 */
package egw.estate;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.markupartist.android.widget.ActionBar;

import egw.estate.models.ModelView;

import java.sql.SQLException;
import java.util.List;

/**
 * Activity listing the open views; opens a selected view, 
 * allows creation of a new view, and deleting views.
 */
public class ViewManager extends ListActivity {
  
  /**
   * Given only to header rows. A stored view carrying this id would also be drawn as a header and
   * could not be clicked.
   */
  private static final int LIST_SEPERATOR_ID = -10;
  
  private DatabaseHelper mDbHelper;
  private Dao<ModelView,Integer> mDaoView;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.view_manager_list);
    
    setupActionBar();
    
    // Get the db helper
    mDbHelper = EGWApplication.getInstance().mDbHelper;
    try {
      mDaoView = mDbHelper.getCachedDao(ModelView.class);
      
      // Called before the query, so the query sees whatever this call stores.
      ModelView.updateCurrentView(this, mDbHelper);
      
      List<ModelView> items = mDaoView.query(mDaoView.queryBuilder()
          .orderBy("date", false) // newest to oldest
          .prepare());
      
      final ModelView currentHeader = new ModelView();
      currentHeader.setTitle(getString(R.string.current_open_view));
      currentHeader.setId(LIST_SEPERATOR_ID);
      final ModelView otherHeader = new ModelView();
      otherHeader.setTitle(getString(R.string.other_open_views));
      otherHeader.setId(LIST_SEPERATOR_ID);
      
      // The newest view lands at index 1 under the current header, and the second header goes in
      // at index 2 only when there are at least two views. For example, three views v1 to v3 give
      // [current header, v1, other header, v2, v3], while one view gives [current header, v1].
      items.add(0, currentHeader);
      if (items.size() > 2)
        items.add(2, otherHeader);
      
      setListAdapter(new MyListAdapter(this, R.layout.view_manager_adapter, items));
      
      
    } catch (SQLException e) {
      // On failure no adapter is set, so the list stays empty and only a toast reports the error.
      e.printStackTrace();
      Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
    }  
  }

  private void setupActionBar() {
    ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
    actionBar.setTitle(getString(R.string.view_manager));
    
    final Intent intentActionBar = new Intent(this, Dashboard.class);
    actionBar.setHomeAction(new ActionBar.IntentAction(this, intentActionBar, R.drawable.home_white));
  }
  
  /**
   * Takes a View so it can serve as a layout click handler; ModelView.startNewView does the
   * creating.
   */
  public void onClickAddNewView(View v) {
    ModelView.startNewView(this, mDbHelper);
  }
  
  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    // Header rows are disabled through isEnabled, so a click here lands on a stored view.
    ModelView selected = (ModelView) l.getItemAtPosition(position);
    selected.startActivity(this);
  }
  

  private class MyListAdapter extends ArrayAdapter<ModelView> {
    
    public MyListAdapter(Context context, int textViewResourceId, List<ModelView> objects) {
      super(context, textViewResourceId, objects);
    }

    public View getView(int position, View convertView, ViewGroup parent) {

      // The view type is the layout id itself and is kept as the row's tag. A recycled row built
      // for the other layout is detected by that tag and inflated again.
      if (convertView == null) {
        //Use getItemViewType, then store it as tag, 
        //then check each time after that 
        convertView = getLayoutInflater().inflate(getItemViewType(position), null);
        convertView.setTag(getItemViewType(position));
      } 
      
      Integer viewType = (Integer) convertView.getTag();
      if (viewType != getItemViewType(position)) {
        convertView = getLayoutInflater().inflate(getItemViewType(position), null);
        convertView.setTag(getItemViewType(position));
      }
      
      final ModelView item = getItem(position);

      // Fill View with data
      if (getItemViewType(position) == R.layout.list_seperator) {
        TextView seperatorTitle = (TextView) convertView.findViewById(R.id.title);
        seperatorTitle.setText(item.getTitle());
      } else {
        TextView title = (TextView) convertView.findViewById(R.id.title);
        ImageView delete = (ImageView) convertView.findViewById(R.id.delete);
        title.setText(item.getTitle());
        // A new listener captures this row's position on each bind, so a recycled row deletes the
        // item it now shows.
        delete.setOnClickListener(new DeleteClickListener(position));
      }
      
      return convertView;
    }
    
    /**
     * Separator rows are disabled, see isEnabled.
     */
    @Override
    public boolean areAllItemsEnabled() {
      return false;
    }
    
    @Override
    public boolean isEnabled(int position) {
      ModelView item = getItem(position);
      return item.getId() != LIST_SEPERATOR_ID;
    }
    
    /**
     * Returns the layout id to inflate as the view type, so separators 
     * and view rows use different layouts.
     */
    @Override
    public int getItemViewType(int position) {
      // Returns layout resource ids rather than small indices, and getView inflates the returned
      // id directly.
      ModelView item = getItem(position);
      if (item.getId() == LIST_SEPERATOR_ID) {
        return R.layout.list_seperator;
      } else {
        return R.layout.view_manager_adapter;
      }
    }
    
    private class DeleteClickListener implements View.OnClickListener {
      
      int position;
      
      public DeleteClickListener(int position) {
        this.position = position;
      }

      public void onClick(View v) {
        // The item is looked up by position at click time, from the adapter's current contents.
        ModelView item = getItem(position);
        try {
          MyListAdapter adapter = (MyListAdapter) getListAdapter();
          // Removed from the list only after the database delete, so a view that stays stored
          // stays listed.
          mDaoView.delete(item);
          adapter.remove(item);
        } catch (SQLException e) {
          e.printStackTrace();
          Toast.makeText(ViewManager.this, R.string.error, Toast.LENGTH_SHORT).show();
        }
      }
      
    }

  }
  
  
}
