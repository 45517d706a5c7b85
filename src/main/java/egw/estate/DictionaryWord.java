package egw.estate;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.markupartist.android.widget.ActionBar;

import egw.estate.models.ModelDictionaryWord;
import egw.estate.models.ModelExtDownloadItem;
import egw.estate.models.PreferenceSystem;

/**
 * Shows the definition of one word from a downloaded dictionary database. Needs EXTRA_ITEM_ID and
 * EXTRA_WORD; the activity finishes instead of drawing when the item or word is missing, no row
 * matches, or the database cannot be opened.
 */
public class DictionaryWord extends Activity {

    public static final String EXTRA_ITEM_ID = "egw.estate.extra_item_id";  // Passed to activity as extra through the intent
    public static final String EXTRA_WORD = "egw.estate.extra_word";        // Passed to activity as extra through the intent

    private static final String TAG = "EGW.DictionaryWord";
    
    /**
     * Opened in onCreate and kept open until onDestroy, because the managed cursor reads from it
     * while the activity lives.
     */
    private SQLiteDatabase mDb;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Get the EXTRA_ITEM_ID value that was passed to the activity with the intent
        int itemId = getIntent().getIntExtra(EXTRA_ITEM_ID, -1);
        
        // Get word
        String word = getIntent().getStringExtra(EXTRA_WORD);
        
        // Database
        DatabaseHelper dbHelper = EGWApplication.getInstance().mDbHelper;
        DatabaseHelperExternal dbHelperExt = EGWApplication.getInstance().mDbHelperExt;
        
        // Find the list item
        ModelExtDownloadItem item = ModelExtDownloadItem.getOneWhereId(dbHelperExt, itemId);
        
        // Make sure the item is not null
        // If it is display an error and go back to the previous activity
        if (item == null || word == null) {
            // Display an error message
            Log.e(TAG, "There is no item for the id " + itemId);
            // A null word also ends up here, but the message names only the id, which is -1 when
            // the extra was absent.
            Toast.makeText(this, "There is no item for the id " + itemId, Toast.LENGTH_SHORT).show();
            finish();
        } else {   
            
            // Assigned only inside the try. Every failure path returns, so it is set by the time
            // the page is built.
            String definition;
            
            // Read the search database and get the word
            try {
                // Open the database
                mDb = Utilities.openDownloadedDatabase(this, item, dbHelper, dbHelperExt);
                
                // Get the data in the COL_WORD column
                Cursor cursorWord = ModelDictionaryWord.getOneWhereWord(mDb, word);
                
                // The return skips setContentView, so a finishing activity never inflates its
                // layout.
                if (cursorWord == null || cursorWord.getCount() <= 0) {
                    if (cursorWord != null) {
                        cursorWord.close();
                    }
                    Toast.makeText(this, getString(R.string.no_word_found), Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                
                // Make sure the cursor is being managed
                startManagingCursor(cursorWord);
        
                // Make sure we are at the beginning of the result set
                cursorWord.moveToFirst();
        
                word = cursorWord.getString(cursorWord.getColumnIndex(ModelDictionaryWord.COL_WORD));
                // Only the first row is read; further matches for the same word are ignored.
                definition = cursorWord.getString(cursorWord.getColumnIndex(ModelDictionaryWord.COL_DEFINITION));
                
                
            } catch(MySqliteException e) {
                // The database was not opened and there is nothing in this item to display 
                Log.e(TAG, "Could not open the database connection. Error: " + e.getMessage());
                Toast.makeText(DictionaryWord.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                // Without this return the code would fall through to build a page with no
                // definition.
                finish();
                return;
            }
            
            // Inflated only after the data is loaded, so the action bar and web view below exist
            // when they are looked up.
            setContentView(R.layout.dictionary_word);
            
            setupActionBar(item);
            
            // Get the definition webview
            WebView defView = (WebView)findViewById(R.id.webview);
            
            // Show the definition in the web view
            defView.loadDataWithBaseURL("file:///android_asset/", getHeader() + definition + getFooter(), "text/html", "UTF-8", null);
        }
    }
    
    /**
     * Returns the html header tags for the required stylesheets and scripts
     */
    private String getHeader() {
        String html = null;
        // Stored as a CSS size string and inserted verbatim into the body style; "120%" when
        // unset.
        String sFontSize = PreferenceManager.getDefaultSharedPreferences(this).getString("font_size", "120%");
        PreferenceSystem system = PreferenceSystem.getSystem(this);
        html = "<html>" +
               "<head>" +
               "<link rel=\"StyleSheet\" type=\"text/css\" href=\"main.css\" />" +
               "</head>" +
               "<body style=\"font-size: "+ sFontSize +"\" class=\"" + (system.isNightMode() ? "night" : "day") + "\" >";
        
        return html;
    }
    
    /**
     * Returns the footer html for the script tags to be loaded
     * Loaded last so the page has time to load
     * @return {String}
     */
    private String getFooter() {
        // Scripts come after the body so they run once its content is parsed. They run in the
        // listed order, so jquery.js is in place before jquery-ui.js.
        String html = "</body><script type=\"text/javascript\" src=\"jquery.js\" ></script>" +
                    "<script type=\"text/javascript\" src=\"search_web_view.js\" ></script>" +
                    "<script type=\"text/javascript\" src=\"text_selection.js\" ></script>" +
                    "<script type=\"text/javascript\" src=\"font_size.js\" ></script>" +
                    "<script type=\"text/javascript\" src=\"main.js\" ></script>" +
                    "<script type=\"text/javascript\" src=\"jquery-ui.js\" ></script>" +                
               "</html>";
        
        return html;
    }
    
    /**
     * The title doubles as a back link to DictionaryList for the same item.
     */
    private void setupActionBar(final ModelExtDownloadItem item) {
        ActionBar actionbar = (ActionBar) findViewById(R.id.actionbar);
        Intent homeIntent = new Intent(DictionaryWord.this, Dashboard.class);
        
        actionbar.setTitle("< " + getString(R.string.app_name));
        
        actionbar.setOnTitleClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // REORDER_TO_FRONT brings an existing DictionaryList forward rather than stacking
                // a new copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                              | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.setClass(DictionaryWord.this, DictionaryList.class);
                intent.putExtra(EXTRA_ITEM_ID, item.getId());
                startActivity(intent);
                // Removes this screen so Back from the list does not return to the word.
                finish();
            }
        });
        
        
        actionbar.setHomeAction(new ActionBar.IntentAction(this, homeIntent, R.drawable.home_white));
        actionbar.addAction(new ActionBar.OnClickAction(new View.OnClickListener() {
            @Override
            public void onClick(View v) {                
                onSearchRequested();
            }
        }, R.drawable.search_white));
    }
    
    @Override
    protected void onDestroy() {
        // Still null when the lookup failed or opening threw.
        if(mDb != null)
            mDb.close();
        super.onDestroy();
    }
}
