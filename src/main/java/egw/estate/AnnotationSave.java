/*
 * Base screen for creating, editing or soft-deleting a book annotation. onCreate wires the views
 * first and then loads state, because loading hides the delete button and fills the title field. A
 * missing or negative annotation id in the intent selects insert mode with a blank model;
 * otherwise the row is loaded and its folder replaces the latest used one. Saving copies the title
 * and folder onto the model, lets the subclass add its type-specific fields through onSaveExtras,
 * then creates or updates the row and returns the id with one of the RESULT codes. The folder can
 * be swapped through a chooser screen whose answer arrives in onActivityResult.
 */
package egw.estate;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.j256.ormlite.dao.Dao;
import com.markupartist.android.widget.ActionBar;

import egw.estate.models.ModelBookAnnotation;
import egw.estate.models.ModelFolder;

import java.sql.SQLException;
import java.util.UUID;

/**
 * General activity to save an annotation. Collect the annotation extras in
 * the intent and call {@link #onSave()}. This will create the annotation.
 *
 * Serves as parent to a number of extensions which take care of different types of annotations.
 */
public abstract class AnnotationSave extends Activity {
    /**
     * Intent extra keys read by this screen; the annotation id key is also used in the result
     * intent, so the caller learns which row changed.
     */
    public static final String EXTRA_ANNOTATION_ID = "extra_annotation_id";
    public static final String EXTRA_START_PARAGRAPH_ATTR_ID = "start_para_attr_id";
    public static final String EXTRA_PARAGRAPH_ID = "para_id";
    public static final String EXTRA_END_PARAGRAPH_ATTR_ID = "end_para_attr_id";
    public static final String EXTRA_START_OFFSET = "start_offset";
    public static final String EXTRA_END_OFFSET = "end_offset";
    public static final String EXTRA_DOWNLOAD_ITEM_UNIQUE_ID = "download_item_unique_id";
    public static final String EXTRA_CHAPTER_ID = "chapter_id";
    public static final String EXTRA_DEFAULT_TITLE = "default_title";
    /**
     * Result codes passed to setResult; they start at 1, so none of them equals RESULT_OK (-1) or
     * RESULT_CANCELED (0).
     */
    public static final int RESULT_INSERT = 1;
    public static final int RESULT_UPDATE = 2;
    public static final int RESULT_DELETE = 3;
    /**
     * Layout inflated by onCreate; a subclass that needs another layout must assign it before
     * calling super.onCreate.
     */
    public int contentView = R.layout.annotation_save;
    public static final String TAG = "AnnotationSave";
    private ModelBookAnnotation mAnnotation;
    private ModelFolder mFolder;
    private Button mButtonPositive;
    private Button mButtonNeutral;
    private Button mButtonNegative;
    private Button mButtonFolder;
    private EditText mTitle;
    /**
     * Taken from the application singleton when the instance is constructed, before onCreate runs.
     */
    private DatabaseHelper mDbHelper = EGWApplication.getInstance().mDbHelper;
    private int mAnnotationId;
    /**
     * Decided once in initVars, then used by onSave to choose between insert and update, by
     * onDelete, and to hide the delete button.
     */
    private boolean mIsInsert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Save Annotation");
        setContentView(contentView);

        // Views must exist before initVars, which hides the delete button and writes the loaded
        // title into the field.
        initViews();
        initVars();

        // Runs after initVars, so mFolder is either the latest used folder or the edited
        // annotation's own folder.
        mButtonFolder.setText(getString(R.string.folder_create_choose) + " (" + mFolder.getName() + ")");
    }

    /**
     * Loads the annotation or if inserting creates a blank one.
     * Also loads the correct folder.
     */
    private void initVars() {
        mFolder = ModelFolder.getLatestUsedFolder(this, EGWApplication.getInstance().mDbHelper);
        // -1 is the fallback for a missing extra, so an intent without an id opens a new
        // annotation; any id of 0 or above is treated as an existing row.
        mAnnotationId = getIntent().getIntExtra(EXTRA_ANNOTATION_ID, -1);
        mIsInsert = mAnnotationId <= -1;

        if (mIsInsert) {
            mButtonNegative.setVisibility(View.GONE);
            // The blank model gets its title, folder and position fields later, inside onSave.
            mAnnotation = new ModelBookAnnotation();
        } else {
            try {
                Dao<ModelBookAnnotation, Integer> daoAnnotation = mDbHelper
                        .getCachedDao(ModelBookAnnotation.class);
                // Looks up the row by its _id column; queryForFirst returns the first match of the
                // prepared query.
                mAnnotation = daoAnnotation.queryForFirst(daoAnnotation.queryBuilder()
                        .where()
                        .eq("_id", mAnnotationId).prepare());

                // Overwrites any default title that initViews placed in the field.
                getEditText().setText(mAnnotation.getTitle());
                // Editing keeps the annotation in its current folder rather than moving it to the
                // latest used one.
                mFolder = mAnnotation.getFolder();
            } catch (SQLException e) {
                e.printStackTrace();
                // A failed load closes the screen.
                finish();
            }
        }
    }

    private void initViews() {
        mButtonPositive = (Button) findViewById(R.id.button_positive);
        mButtonPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The screen closes after the save attempt even when the database write fails,
                // because onSave only logs SQL errors.
                onSave();
                finish();
            }
        });

        mButtonNeutral = (Button) findViewById(R.id.button_neutral);
        mButtonNeutral.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel closes without calling setResult, so the caller receives the default
                // cancelled result.
                finish();
            }
        });

        mButtonNegative = (Button) findViewById(R.id.button_negative);
        mButtonNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The delete button is hidden in insert mode, so this is normally reached only for
                // an existing annotation.
                onDelete();
                finish();
            }
        });

        mButtonFolder = (Button) findViewById(R.id.button_folder);
        mButtonFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AnnotationSave.this, FolderManageChoose.class);
                // Request code 0 is not checked in onActivityResult; any OK reply that carries a
                // folder id is accepted.
                startActivityForResult(intent, 0);
            }
        });

        mTitle = (EditText) findViewById(R.id.title);
        // When the extra is absent, the field keeps the layout's own text.
        String defaultTitle = getIntent().getStringExtra(EXTRA_DEFAULT_TITLE);
        if (defaultTitle != null) {
            mTitle.setText(defaultTitle);
        }

        ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
        actionBar.setTitle(getActionBarTitle());
        Intent homeIntent = new Intent(this, Dashboard.class);
        // The action bar's home action opens the dashboard.
        actionBar.setHomeAction(new ActionBar.IntentAction(this, homeIntent, R.drawable.home_white));
    }

    /**
     * Called to store the annotation when the user saves.
     * Particulars will be stored in {@link #onSaveExtras(ModelBookAnnotation)}
     */
    public void onSave() {
        try {
            Dao<ModelBookAnnotation, Integer> daoAnnotation = mDbHelper
                    .getCachedDao(ModelBookAnnotation.class);
            // Title and folder are copied from the screen on both insert and update.
            mAnnotation.setTitle(getEditText().getText().toString());
            mAnnotation.setFolder(mFolder);

            int result;
            if (mIsInsert) {
                result = RESULT_INSERT;
                String startParagraphAttrId = null;
                String endParagraphAttrId = null;
                String offsetStart = null;
                String offsetEnd = null;
                // Bundle.getInt also returns 0 for an absent key, the same value these fallbacks
                // use.
                int downloadItemUniqueId = 0;
                int chapterId = 0;
                int paragraphId = 0;

                // Get the parameters for the insert
                Bundle extras = getIntent().getExtras();
                // Bundle access is wrapped because getExtras returns null when the intent carries
                // no extras.
                try {
                    startParagraphAttrId = extras.getString(EXTRA_START_PARAGRAPH_ATTR_ID);
                    endParagraphAttrId = extras.getString(EXTRA_END_PARAGRAPH_ATTR_ID);
                    offsetStart = extras.getString(EXTRA_START_OFFSET);
                    offsetEnd = extras.getString(EXTRA_END_OFFSET);
                    downloadItemUniqueId = extras.getInt(EXTRA_DOWNLOAD_ITEM_UNIQUE_ID);
                    chapterId = extras.getInt(EXTRA_CHAPTER_ID);
                    paragraphId = extras.getInt(EXTRA_PARAGRAPH_ID);
                } catch (NullPointerException npe) {
                    npe.printStackTrace();
                    finish();
                }

                // Set the parameters on the model.
                mAnnotation.setStartParagraphId(startParagraphAttrId);
                mAnnotation.setEndParagraphId(endParagraphAttrId);
                mAnnotation.setStartOffset(offsetStart);
                mAnnotation.setEndOffset(offsetEnd);
                mAnnotation.setDownloadItemUniqueId(downloadItemUniqueId);
                mAnnotation.setBookChapterId(chapterId);
                mAnnotation.setBookParagraphId(paragraphId);

                // Each new annotation gets a random UUID string as its unique id, separate from
                // the database id.
                mAnnotation.setUniqueId(UUID.randomUUID().toString());
                // Subclass fields are applied before the insert, so they are part of the created
                // row.
                onSaveExtras(mAnnotation);

                // Rank the annotation above the highest ranked one in the folder
                ModelBookAnnotation lastOne = daoAnnotation.queryForFirst(daoAnnotation
                        .queryBuilder().orderBy("rank", false)
                        .where()
                        .eq("folder_id", mFolder.getId()).prepare());
                if (lastOne != null) {
                    mAnnotation.setRank(lastOne.getRank() + 1);
                }

                daoAnnotation.create(mAnnotation);

            } else {
                result = RESULT_UPDATE;
                // On update only the title, folder and subclass fields change; the position fields
                // loaded from the row are kept.
                onSaveExtras(mAnnotation);
                daoAnnotation.update(mAnnotation);
            }

            Intent data = new Intent();
            // The annotation's id goes back to the caller together with RESULT_INSERT or
            // RESULT_UPDATE.
            data.putExtra(EXTRA_ANNOTATION_ID, mAnnotation.getId());
            setResult(result, data);

        } catch (SQLException e) {
            // On a database error no result is set, so the caller keeps the default result.
            e.printStackTrace();
        }
    }

    /**
     * Deletes softly: the loaded annotation's deleted flag is set and the row is updated, so the
     * row stays in the table.
     */
    public void onDelete() {
        if (mIsInsert) {
            Log.e(TAG, "Tried to delete an annotation but the id was -1.");
            finish();
        }

        try {
            Dao<ModelBookAnnotation, Integer> daoAnnotation = mDbHelper
                    .getCachedDao(ModelBookAnnotation.class);

            Intent data = new Intent();
            data.putExtra(EXTRA_ANNOTATION_ID, mAnnotation.getId());
            // Reports RESULT_DELETE together with the annotation's id.
            setResult(RESULT_DELETE, data);

            mAnnotation.setIsDeleted(true);
            daoAnnotation.update(mAnnotation);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Gets the folder made while choosing.
     *
     * @param requestCode chooser request code
     * @param resultCode chooser result code
     * @param data folder result is stored in extra
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled chooser, or a reply without a folder id (default -1), leaves the current
        // folder unchanged.
        if (resultCode == Activity.RESULT_OK) {
            int folderId = data.getIntExtra(FolderManageChoose.EXTRA_FOLDER_ID, -1);
            if (folderId > -1) {
                ModelFolder folder = ModelFolder.getOne(EGWApplication.getInstance().mDbHelper,
                        folderId);
                // A folder id with no matching row is ignored.
                if (folder != null) {
                    mFolder = folder;
                    mButtonFolder.setText(getString(R.string.folder_create_choose) + " ("
                            + mFolder.getName() + ")");
                }
            }
        }
    }

    /**
     * Title of the actionbar to be set by extensions
     * @return title for the annotation.
     */
    public abstract String getActionBarTitle();

    /**
     * Called when saving or updating.
     * @param annotation found annotation to set extras onto
     */
    public abstract void onSaveExtras(ModelBookAnnotation annotation);

    /**
     * EditText for setting a title from a subclass
     * @return field where title of the annotation is set
     */
    public EditText getEditText() {
        return mTitle;
    }

    /**
     * Returns the model that initVars loaded or created; a subclass can read it once
     * super.onCreate has returned.
     */
    public ModelBookAnnotation getAnnotation() {
        return mAnnotation;
    }
}
