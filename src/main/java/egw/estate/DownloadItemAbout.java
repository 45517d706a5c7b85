package egw.estate;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.markupartist.android.widget.ActionBar;

import egw.estate.models.ModelExtDownloadItem;

/**
 * Shows the details of one single download item.
 *
 */
public class DownloadItemAbout extends Activity {
    
    /**
     * A unique id, looked up differently from EXTRA_ITEM_ID; it defaults to -1 when absent.
     */
    public static final String EXTRA_ITEM_UNIQUE_ID = "egw.estate.extra_item_unique_id";    // Passed to activity as extra through the intent
    
    private ModelExtDownloadItem mDownloadItem;
    private DatabaseHelperExternal mDbHelperExt;
    
    private ActionBar mActionBar;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the lookup so the views that setupView finds are already inflated.
        setContentView(R.layout.download_item_about);
        
        // Open up a connection to the database
        mDbHelperExt = EGWApplication.getInstance().mDbHelperExt;

        // Get the EXTRA_ITEM_UNIQUE_ID value that was passed to the activity with the intent
        int itemId = getIntent().getIntExtra(EXTRA_ITEM_UNIQUE_ID, -1);

        // Get the download item
        mDownloadItem = ModelExtDownloadItem.getOneWhereUniqueId(mDbHelperExt, itemId);

        // Make sure we have an downlodable item
        // If not, close this activity
        if (mDownloadItem == null) {
            // finish does not end onCreate; the toast is still shown after it.
            finish();
            Toast.makeText(this, "No item id was sent to the activity.", Toast.LENGTH_SHORT).show();
        } else {
            // Set up the views
            setupView();
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Run a check to ensure all the files the app needs are in place
        ValidateExternalFiles.runDatabaseCheck(this, EGWApplication.getInstance().mDbHelperExt);
    }
    
    
    private void setupView() {
        setupActionBar();
        
        // Get the book image and display it, if it exists
        ImageView bookImage = (ImageView)findViewById(R.id.image);
        // createFromPath gives null when the file is missing or cannot be decoded; the image view
        // is then hidden.
        Drawable image = Drawable.createFromPath(mDownloadItem.getArtPath());
        if (image == null) {
            bookImage.setVisibility(View.GONE);
        } else {
            bookImage.setVisibility(View.VISIBLE);
            bookImage.setImageDrawable(image);
        }
        
        // Get the book title view and set the title to the book title
        TextView title = (TextView)findViewById(R.id.title);
        title.setText(mDownloadItem.getTitle());
        
        // Get the description
        TextView desc = (TextView)findViewById(R.id.description);
        // The description is treated as HTML and its tags are rendered as styled text.
        desc.setText(Html.fromHtml(mDownloadItem.getDescription()));
        
        // Get the item code
        TextView code = (TextView)findViewById(R.id.code);
        code.setText(mDownloadItem.getCode());
    }
    
    /**
     * Set up the ActionBar
     */
    private void setupActionBar() {
        // The view is looked up once and reused on later calls.
        if (mActionBar == null) {
            mActionBar = (ActionBar) findViewById(R.id.actionbar);
        }
        mActionBar.setTitle(mDownloadItem.getTitle());
        
        // Intent for the home button in the action bar
        Intent homeIntent = new Intent(DownloadItemAbout.this, Dashboard.class);
        
        mActionBar.setHomeAction(new ActionBar.IntentAction(this, homeIntent, R.drawable.home_white));
    }
}
