/*
 * Hosts four tab activities (all, bookmarks, highlights, notes) and offers a menu to filter by
 * book, export or import. Each tab is started with the folder id and its own index. The filter
 * saves the chosen book's unique id, or -1 for all books, in PreferenceSystem. It then restarts
 * this activity on the current tab, so the tabs are created again. export() chooses Drive or the
 * CSV files from the Drive preference.
 */
package egw.estate;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TabHost;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.markupartist.android.widget.ActionBar;

import egw.estate.models.ModelExtDownloadItem;
import egw.estate.models.PreferenceDrive;
import egw.estate.models.PreferenceSystem;

import java.util.List;

/**
 * The study center: tabs of all annotations, bookmarks, highlights and notes of one folder,
 * filtered by book. Extras egw.estate.extra_folder_id and egw.estate.extra_tab are handed on to
 * the tabs; extra_tab also picks the tab shown first.
 */
public class StudyCenter extends TabActivity {
    public static final String EXTRA_FOLDER_ID = "egw.estate.extra_folder_id";
    public static final String EXTRA_TAB = "egw.estate.extra_tab";

    /**
     * Menu item ids; they only need to differ from each other, because onOptionsItemSelected
     * switches on them.
     */
    private static final int MENU_FILTER = 1;
    private static final int MENU_EXPORT = 2;
    private static final int MENU_IMPORT = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.studycenter);

        ActionBar actionbar = (ActionBar) findViewById(R.id.actionbar);
        actionbar.setTitle(getString(R.string.dash_study_center));
        actionbar.setHomeAction(new ActionBar.IntentAction(this, new Intent(this, Dashboard.class), R.drawable.home_white));

        // The value is -1 when the caller gives no folder, and it is passed unchanged to every
        // tab.
        int folderId = getIntent().getIntExtra(EXTRA_FOLDER_ID, -1);
        TabHost tabHost = getTabHost();
        // tabs and labels are parallel arrays. Index i is the tab's tag, its EXTRA_TAB value and
        // its position, which lets setCurrentTab pick a tab by that extra. A new tab must go into
        // both arrays at the same place.
        Class<?>[] tabs = {StudyCenterAll.class, StudyCenterBookmark.class, StudyCenterHighlight.class, StudyCenterNote.class};
        int[] labels = {R.string.tab_all, R.string.tab_bookmarks, R.string.tab_highlights, R.string.tab_notes};
        for (int i = 0; i < tabs.length; i++) {
            Intent intent = new Intent(this, tabs[i]);
            intent.putExtra(EXTRA_FOLDER_ID, folderId);
            intent.putExtra(EXTRA_TAB, i);
            tabHost.addTab(tabHost.newTabSpec(String.valueOf(i)).setIndicator(getString(labels[i])).setContent(intent));
        }
        // Without the extra, the first tab (all) is shown.
        tabHost.setCurrentTab(getIntent().getIntExtra(EXTRA_TAB, 0));
    }

    /**
     * Exports the study center as the reader does after an edit: to Drive when the user uses it,
     * else to the CSV files.
     */
    public void export() {
        // A Drive failure that carries a Play services result is shown as the standard error
        // dialog for it. Without Drive, the CSV export runs on the main helper.
        if (PreferenceDrive.getDrive(this).useDrive()) {
            try {
                DriveHelper.exportStudyCenter(this, new DriveHelper(this).getDriveService());
            } catch (DriveHelper.ShowErrorDialogException e) {
                GooglePlayServicesUtil.getErrorDialog(e.errorResult, this, 2000).show();
            }
        } else {
            CsvStudyCenter.doExport(this, EGWApplication.getInstance().mDbHelper);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_FILTER, 0, R.string.filter_download_items);
        menu.add(0, MENU_EXPORT, 0, R.string.label_export);
        menu.add(0, MENU_IMPORT, 0, R.string.label_import);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The ids come from onCreateOptionsMenu. Any other item goes to the superclass.
        switch (item.getItemId()) {
            case MENU_FILTER:
                showFilter();
                return true;
            case MENU_EXPORT:
                startActivity(new Intent(this, ExportStudyCenter.class));
                return true;
            case MENU_IMPORT:
                startActivity(new Intent(this, ImportStudyCenter.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Lets the user keep the annotations of one installed book, or of all; the lists are then
     * built again.
     */
    private void showFilter() {
        // The books come from the external database helper, not from mDbHelper.
        final List<ModelExtDownloadItem> items = ModelExtDownloadItem.getAll(EGWApplication.getInstance().mDbHelperExt);
        // Entry 0 is the "all" choice, so the array is one longer than items and a dialog index
        // maps to items.get(which - 1). With 3 books there are 4 entries, and tapping entry 2
        // picks items.get(1).
        String[] titles = new String[items.size() + 1];
        titles[0] = getString(R.string.filter_all);
        for (int i = 0; i < items.size(); i++) {
            titles[i + 1] = items.get(i).getTitle();
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.filter_download_items)
                .setItems(titles, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        PreferenceSystem system = PreferenceSystem.getSystem(StudyCenter.this);
                        // -1 is stored to mean every book.
                        system.setStudyCenterItemId(which == 0 ? -1 : items.get(which - 1).getUniqueId());
                        system.save();
                        // Reusing this activity's own intent keeps EXTRA_FOLDER_ID. EXTRA_TAB is
                        // overwritten with the tab now showing, so the new instance opens on the
                        // same tab.
                        Intent intent = getIntent();
                        intent.putExtra(EXTRA_TAB, getTabHost().getCurrentTab());
                        // This instance finishes, and the new one started with the updated intent
                        // takes its place.
                        finish();
                        startActivity(intent);
                    }
                }).show();
    }
}
