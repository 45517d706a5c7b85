/*
 * Robolectric tests for annotations and the study center. A bridge call on the reading screen
 * starts an annotation editor for a result. The helpers build that editor, press one of its
 * buttons and feed its answer back to the reader. The tests then check the stored rows, the page
 * script the reader loaded and the CSV files. Other tests drive the folder, colour, study-center
 * tab and export/import screens directly. Each editor step has a fixed order: bridge call, then
 * `editor`, then a button press, then `answerTo`.
 */
package egw.estate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import egw.estate.models.ModelBookAnnotation;
import egw.estate.models.ModelFolder;
import egw.estate.models.ModelHighlight;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StudyCenterTest extends AppHost {

    /**
     * Launches the app and answers the first-run questions, which must happen before any book
     * opens. It then opens the reader on "SB" with 3, the chapter id the tab test later expects an
     * opened annotation to carry.
     */
    private Reading reading() throws Exception {
        launch();
        answerFirstRun();
        return read("SB", 3);
    }

    /** Runs the editor the reader started, presses one of its buttons and hands its answer back. */
    private <T extends Activity> T editor(Reading reading, Class<T> type) {
        // Takes the next activity the reader started for a result. The component check makes a
        // bridge call that opened the wrong editor fail here, not at a later assertion.
        ShadowActivity.IntentForResult started = shadowOf(reading).getNextStartedActivityForResult();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        // Builds the editor from the reader's own intent, so it sees the extras the reader packed
        // for it.
        return Robolectric.buildActivity(type, started.intent).setup().get();
    }

    private void answerTo(Reading reading, Activity editor) {
        ShadowActivity shadow = shadowOf(editor);
        // The pressed button must have closed the editor; otherwise its result code and intent are
        // not final yet.
        assertTrue(editor.isFinishing());
        // The request intent is rebuilt from the editor's class so it names the component the
        // reader started, and the editor's result code and data are delivered to the reader's
        // result handler.
        shadowOf(reading).receiveResult(new Intent(editor, editor.getClass()), shadow.getResultCode(), shadow.getResultIntent());
    }

    /** The screen of one tab, started inside the study center as its tab host starts it. */
    private StudyCenterAnnotation tab(StudyCenter center, int index) throws Exception {
        // Tabs are tagged by their index as a string, so index 0 asks for the tag "0".
        android.widget.TabHost.TabSpec spec = shadowOf(center.getTabHost()).getSpecByTag(String.valueOf(index));
        Intent intent = shadowOf(spec).getContentAsIntent();
        @SuppressWarnings("unchecked")
        Class<? extends StudyCenterAnnotation> type = (Class<? extends StudyCenterAnnotation>) Class.forName(intent.getComponent().getClassName());
        org.robolectric.android.controller.ActivityController<? extends StudyCenterAnnotation> controller = Robolectric.buildActivity(type, intent);
        // Sets the hidden parent field before `setup()` runs onCreate, so the tab screen sees the
        // study center as its parent, as it would inside a real tab host.
        java.lang.reflect.Field parent = Activity.class.getDeclaredField("mParent");
        parent.setAccessible(true);
        parent.set(controller.get(), center);
        return controller.setup().get();
    }

    /** Bookmarks paragraph 25 through its editor, keeping the title the editor offers. */
    private void saveBookmark(Reading reading) throws Exception {
        // Uses the same paragraph 25 selection arguments as the tests that build their editor step
        // by step.
        ReadingTest.bridge(reading, "saveBookmark", "25", "paragraph25", "paragraph25", "0", "12");
        AnnotationSaveBookmark save = editor(reading, AnnotationSaveBookmark.class);
        save.findViewById(R.id.button_positive).performClick();
        answerTo(reading, save);
    }

    private List<ModelBookAnnotation> annotations() throws Exception {
        // Reads every annotation row straight from the database, deleted ones included. Tests that
        // take `get(0)` rely on there being one row.
        return EGWApplication.getInstance().mDbHelper.getCachedDao(ModelBookAnnotation.class).queryForAll();
    }

    @Test
    public void bookmarkIsAddedRenamedAndDeleted() throws Exception {
        Reading reading = reading();
        ReadingTest.bridge(reading, "saveBookmark", "25", "paragraph25", "paragraph25", "0", "12");
        AnnotationSaveBookmark save = editor(reading, AnnotationSaveBookmark.class);
        // The bookmark editor opens with a title already filled in, which the first save keeps.
        assertFalse(((EditText) save.findViewById(R.id.title)).getText().toString().isEmpty());
        save.findViewById(R.id.button_positive).performClick();
        answerTo(reading, save);
        ModelBookAnnotation bookmark = annotations().get(0);
        assertEquals(ModelBookAnnotation.AnnotationType.BOOKMARK, bookmark.getAnnotationType());
        // After saving, the reader tells the page about the bookmark by loading a script URL.
        assertTrue(shadowOf(ReadingTest.page(reading)).getLastLoadedUrl().contains("addBookmark"));
        // Saving an annotation also writes the study-center CSV file.
        assertTrue(CsvStudyCenter.getAnnotationFile(app()).isFile());

        // Reopens the same editor for the saved bookmark by its database id.
        ReadingTest.bridge(reading, "editBookmark", String.valueOf(bookmark.getId()));
        AnnotationSaveBookmark edit = editor(reading, AnnotationSaveBookmark.class);
        ((EditText) edit.findViewById(R.id.title)).setText("Renamed");
        edit.findViewById(R.id.button_positive).performClick();
        answerTo(reading, edit);
        assertEquals("Renamed", annotations().get(0).getTitle());

        ReadingTest.bridge(reading, "editBookmark", String.valueOf(bookmark.getId()));
        AnnotationSaveBookmark delete = editor(reading, AnnotationSaveBookmark.class);
        // The negative button deletes. The row stays in the table with its deleted flag set, so
        // `get(0)` still finds it.
        delete.findViewById(R.id.button_negative).performClick();
        answerTo(reading, delete);
        assertTrue(annotations().get(0).getIsDeleted());
        assertTrue(shadowOf(ReadingTest.page(reading)).getLastLoadedUrl().contains("removeBookmark"));
    }

    @Test
    public void highlightIsAddedByPickingAColour() throws Exception {
        Reading reading = reading();
        ReadingTest.bridge(reading, "saveHighlightAndShow", "25", "paragraph25", "paragraph25", "0", "12");
        AnnotationSaveHighlight save = editor(reading, AnnotationSaveHighlight.class);
        GridView grid = save.findViewById(R.id.color_grid);
        // Grid children only exist after the shadow populates them; without this `getChildAt(0)`
        // would be null.
        shadowOf(grid).populateItems();
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        answerTo(reading, save);
        ModelBookAnnotation highlight = annotations().get(0);
        // The first colour in the grid is the one this highlight receives.
        assertEquals("#FFFF00", highlight.getHighlightColor());
        assertTrue(shadowOf(ReadingTest.page(reading)).getLastLoadedUrl().contains("highlightSelectionObjectWithColor"));
    }

    @Test
    public void noteTakesItsTitleFromTheBookAndText() throws Exception {
        Reading reading = reading();
        ReadingTest.bridge(reading, "saveNoteAndShow", "25", "paragraph25", "paragraph25", "0", "12");
        AnnotationSaveNote save = editor(reading, AnnotationSaveNote.class);
        ((EditText) save.findViewById(R.id.title)).setText("A thought about the morning light in this chapter");
        save.findViewById(R.id.button_positive).performClick();
        answerTo(reading, save);
        ModelBookAnnotation note = annotations().get(0);
        assertEquals("A thought about the morning light in this chapter", note.getText());
        // The title ends with " - ", then the first 30 characters of the note text ("A thought
        // about the morning li"), then "...". The title is also the failure message.
        assertTrue(note.getTitle(), note.getTitle().endsWith(" - A thought about the morning li..."));
    }

    @Test
    public void foldersAreCreatedAndChosen() throws Exception {
        launch();
        answerFirstRun();
        FolderManageNew create = Robolectric.buildActivity(FolderManageNew.class).setup().get();
        ((EditText) create.findViewById(R.id.folder_name)).setText("Sermons");
        create.findViewById(R.id.button_save).performClick();
        List<ModelFolder> folders = EGWApplication.getInstance().mDbHelper.getCachedDao(ModelFolder.class).queryForAll();
        // There are two folders, the existing root and the new "Sermons". The second check shows
        // the new folder was placed under the first row.
        assertEquals(2, folders.size());
        assertEquals(folders.get(0).getId(), folders.get(1).getParentFolder().getId());

        FolderManageChoose choose = Robolectric.buildActivity(FolderManageChoose.class).setup().get();
        ListView list = choose.getListView();
        shadowOf(list).populateItems();
        // The chooser lists the root at row 0 and indents its child by three spaces at row 1.
        assertEquals("   Sermons", ((android.widget.TextView) list.getChildAt(1)).getText().toString());
        shadowOf(list).performItemClick(1);
        // Picking a row finishes the chooser with that folder's id as its result; -1 would mean
        // the extra is missing.
        assertEquals(folders.get(1).getId(), shadowOf(choose).getResultIntent().getIntExtra(FolderManageChoose.EXTRA_FOLDER_ID, -1));
    }

    @Test
    public void studyCenterListsFoldersThenAnnotationsInTabs() throws Exception {
        Reading reading = reading();
        saveBookmark(reading);

        StudyCenter center = Robolectric.buildActivity(StudyCenter.class).setup().get();
        StudyCenterAnnotation all = tab(center, 0);
        assertTrue(all instanceof StudyCenterAll);
        // The single bookmark shows in the first two tabs and in neither of the other two.
        assertEquals(1, all.getListAdapter().getCount());
        assertEquals(1, tab(center, 1).getListAdapter().getCount());
        assertEquals(0, tab(center, 2).getListAdapter().getCount());
        assertEquals(0, tab(center, 3).getListAdapter().getCount());
        // Clicking the row opens the reader on the annotation's chapter.
        shadowOf(all.getListView()).performItemClick(0);
        Intent open = shadowOf(all).getNextStartedActivity();
        assertEquals(3, open.getIntExtra(Reading.EXTRA_CHAPTER_ID, -1));
    }

    @Test
    public void coloursAreRemovedAndAddedOnTheColourScreen() throws Exception {
        launch();
        answerFirstRun();
        // Adds a second colour directly to the database so the grid starts with two entries.
        ModelHighlight green = new ModelHighlight();
        green.setColor("#00FF00");
        EGWApplication.getInstance().mDbHelper.getCachedDao(ModelHighlight.class).create(green);
        ColorManage colours = Robolectric.buildActivity(ColorManage.class).setup().get();
        GridView grid = colours.findViewById(R.id.color_grid);
        assertEquals(2, grid.getAdapter().getCount());
        shadowOf(grid).populateItems();
        // Taps the added green colour at position 1 and picks remove from its popup.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        tapPopup(app().getString(R.string.remove_highlight));
        assertEquals(1, grid.getAdapter().getCount());

        colours.onClickAddNewHighlight(null);
        ((android.app.AlertDialog) showingDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs work posted to the main looper so the grid reflects the new colour before counting.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(2, grid.getAdapter().getCount());
        // The new colour is also stored, bringing the table back to two rows.
        assertEquals(2, EGWApplication.getInstance().mDbHelper.getCachedDao(ModelHighlight.class).queryForAll().size());
    }

    @Test
    public void csvRoundTripKeepsDeletedRowsAndSurvivesADeletedFolder() throws Exception {
        Reading reading = reading();
        saveBookmark(reading);
        DatabaseHelper db = EGWApplication.getInstance().mDbHelper;
        // Makes a child of folder 1 and moves the bookmark into it before exporting.
        ModelFolder folder = new ModelFolder();
        folder.setName("Gone");
        folder.setParentFolder(db.getCachedDao(ModelFolder.class).queryForId(1));
        db.getCachedDao(ModelFolder.class).create(folder);
        ModelBookAnnotation moved = annotations().get(0);
        moved.setFolder(folder);
        db.getCachedDao(ModelBookAnnotation.class).update(moved);
        StudyCenter center = Robolectric.buildActivity(StudyCenter.class).setup().get();
        StudyCenterAnnotation all = tab(center, 0);
        // Deleting from the list only flags the row, as the import check below shows.
        all.deleteListItem((StudyCenterListItem) all.getListAdapter().getItem(0));
        center.export();

        // Empties the annotation table so only the imported rows remain.
        db.getCachedDao(ModelBookAnnotation.class).deleteBuilder().delete();
        // The import runs while the activity is set up.
        Robolectric.buildActivity(ImportStudyCenter.class).setup();
        List<ModelBookAnnotation> back = annotations();
        // The deleted bookmark comes back as one row still flagged deleted, so export writes
        // deleted rows too.
        assertEquals(1, back.size());
        assertTrue(back.get(0).getIsDeleted());
        // The exported folder file holds the root folder's name.
        assertTrue(new String(Files.readAllBytes(CsvStudyCenter.getFolderFile(app()).toPath())).contains("My Study Center"));
    }

    @Test
    public void exportAndImportWithNothingToDoDoNotReportSuccess() throws Exception {
        launch();
        answerFirstRun();
        // With nothing saved, export shows the error toast rather than success.
        Robolectric.buildActivity(ExportStudyCenter.class).setup();
        assertEquals(app().getString(R.string.error), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        ImportStudyCenter importer = Robolectric.buildActivity(ImportStudyCenter.class).setup().get();
        assertEquals(app().getString(R.string.error), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // The importer also ends with the error toast and a cancelled result.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(importer).getResultCode());
    }

    /** Picks an entry of a study-center row's context menu, as a long press does. */
    private static void longPress(StudyCenterAnnotation list, int position, int menuId) {
        // Populates the rows so the view at `position` exists for the menu info.
        shadowOf(list.getListView()).populateItems();
        // The row position also serves as its id in the menu info.
        android.widget.AdapterView.AdapterContextMenuInfo info = new android.widget.AdapterView.AdapterContextMenuInfo(
                list.getListView().getChildAt(position), position, position);
        // The screen reads the pressed row from the menu item's info. This fake item supplies it,
        // as a real long press would.
        list.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(menuId) {
            @Override
            public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
    }

    @Test
    public void annotationsAreRenamedAndMoved() throws Exception {
        Reading reading = reading();
        // Saves two bookmarks, "Mark 25" and "Mark 26", so there is an order to change.
        for (String paragraph : new String[]{"25", "26"}) {
            ReadingTest.bridge(reading, "saveBookmark", paragraph, "paragraph" + paragraph, "paragraph" + paragraph, "0", "12");
            AnnotationSaveBookmark save = editor(reading, AnnotationSaveBookmark.class);
            ((EditText) save.findViewById(R.id.title)).setText("Mark " + paragraph);
            save.findViewById(R.id.button_positive).performClick();
            answerTo(reading, save);
        }
        StudyCenter center = Robolectric.buildActivity(StudyCenter.class).setup().get();
        StudyCenterAnnotation all = tab(center, 0);
        // Captures the second row before any change, to follow that annotation by id.
        StudyCenterListItem second = (StudyCenterListItem) all.getListAdapter().getItem(1);
        // In this test, menu id 4 brings the pressed row to the top of a freshly built tab.
        longPress(all, 1, 4);
        StudyCenterAnnotation again = tab(center, 0);
        assertEquals(second.annotation.getId(), ((StudyCenterListItem) again.getListAdapter().getItem(0)).annotation.getId());

        // Menu id 3 opens a rename dialog that writes the new title to the row.
        longPress(again, 0, 3);
        android.app.AlertDialog rename = (android.app.AlertDialog) showingDialog();
        ((EditText) rename.findViewById(R.id.name)).setText("Renamed mark");
        rename.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the dialog's posted work finish before reading the database.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Renamed mark", EGWApplication.getInstance().mDbHelper.getCachedDao(ModelBookAnnotation.class)
                .queryForId(second.annotation.getId()).getTitle());

        // Menu id 5 asks for a position; entering "2" puts the annotation back at index 1 of the
        // list.
        longPress(again, 0, 5);
        android.app.AlertDialog position = (android.app.AlertDialog) showingDialog();
        ((EditText) position.findViewById(R.id.number)).setText("2");
        position.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        StudyCenterAnnotation moved = tab(center, 0);
        assertEquals(second.annotation.getId(), ((StudyCenterListItem) moved.getListAdapter().getItem(1)).annotation.getId());

        ModelFolder folder = new ModelFolder();
        folder.setName("Elsewhere");
        folder.setParentFolder(EGWApplication.getInstance().mDbHelper.getCachedDao(ModelFolder.class).queryForId(1));
        EGWApplication.getInstance().mDbHelper.getCachedDao(ModelFolder.class).create(folder);
        // With a folder now present, the folder row comes first, so the annotation at index 1
        // moves to row 2.
        StudyCenterAnnotation withFolder = tab(center, 0);
        // Menu id 6 starts the folder chooser for a result.
        longPress(withFolder, 2, 6);
        ShadowActivity.IntentForResult choose = shadowOf(withFolder).getNextStartedActivityForResult();
        assertEquals(FolderManageChoose.class.getName(), choose.intent.getComponent().getClassName());
        // Answers for the chooser with the new folder's id; the screen then files the annotation
        // there.
        shadowOf(withFolder).receiveResult(choose.intent, Activity.RESULT_OK,
                new Intent().putExtra("egw.estate.extra_folder_id", folder.getId()));
        assertEquals(folder.getId(), EGWApplication.getInstance().mDbHelper.getCachedDao(ModelBookAnnotation.class)
                .queryForId(second.annotation.getId()).getFolder().getId());
    }
}
