/*
 * Checks what Reading does when the page's selection tools call into it: copying, sharing,
 * posting, listing a verse in every installed Bible, clearing a removed highlight, and redrawing
 * saved marks. Each test opens a chapter through AppHost, calls bridge methods through
 * ReadingTest.bridge, and looks at the clipboard, started intents, toasts, dialogs and the
 * javascript: URLs loaded back into the page. highlightOfParagraph25 builds an unsaved annotation
 * that tests store in the app's database first.
 */
package egw.estate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import egw.estate.models.ModelBookAnnotation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The app's side of the reading page's selection tools, called through Reading's bridge. */
@RunWith(RobolectricTestRunner.class)
public class ReadingToolsTest extends AppHost {

    /** A yellow highlight of the first five characters of paragraph 25 (chapter 3 of SB). */
    private static ModelBookAnnotation highlightOfParagraph25() {
        // Not stored here; the id used later is the one the DAO's create fills in.
        ModelBookAnnotation highlight = new ModelBookAnnotation();
        highlight.setAnnotationType(ModelBookAnnotation.AnnotationType.HIGHLIGHT);
        highlight.setStartParagraphId("paragraph25");
        highlight.setEndParagraphId("paragraph25");
        highlight.setStartOffset("0");
        highlight.setEndOffset("5");
        highlight.setHighlightColor("#FFFF00");
        return highlight;
    }

    @Test
    public void copyShareAndFacebook() throws Exception {
        launch();
        answerFirstRun();
        Reading reading = read("SB", 3);
        ReadingTest.bridge(reading, "copyText", "Grace in the morning");
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Grace in the morning", clipboard.getText().toString());
        // The second argument is the paragraph number; the started ACTION_SEND intent must carry
        // the shared text.
        ReadingTest.bridge(reading, "share", "Grace in the morning", "25");
        Intent share = shadowOf(reading).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Grace in the morning"));
        ReadingTest.bridge(reading, "shareFacebook", "Grace in the morning", "25");
        waitFor("the post", 5000, () -> "Message posted to facebook.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void showInAllVersionsListsEachInstalledBible() throws Exception {
        launch();
        answerFirstRun();
        // With SBW installed as well, the dialog for verse 16 opened from SBV must name both Bible
        // versions.
        install("SBW");
        Reading reading = read("SBV", 3);
        ReadingTest.bridge(reading, "showInAllBibles", "16");
        waitFor("the verses", 5000, () -> showingDialog() instanceof AlertDialog);
        String message = String.valueOf(shadowOf((AlertDialog) showingDialog()).getMessage());
        assertTrue(message, message.contains("Sample Bible Version") && message.contains("Sample Bible Other Version"));
    }

    @Test
    public void highlightRemovedInItsEditorIsClearedByItsPlace() throws Exception {
        launch();
        answerFirstRun();
        Reading reading = read("SB", 3);
        ModelBookAnnotation highlight = highlightOfParagraph25();
        EGWApplication.getInstance().mDbHelper.getCachedDao(ModelBookAnnotation.class).create(highlight);
        // The highlight editor (request 1) answers that it deleted the highlight.
        reading.onActivityResult(1, AnnotationSave.RESULT_DELETE,
                new Intent().putExtra(AnnotationSave.EXTRA_ANNOTATION_ID, highlight.getId()));
        // The paragraph ids and offsets of the deleted highlight are written into the
        // clearHighlightSelection call, spaces included.
        assertEquals("javascript:clearHighlightSelection( [ 'paragraph25', 'paragraph25', '0', '5' ] ) ",
                shadowOf(ReadingTest.page(reading)).getLastLoadedUrl());
    }

    @Test
    public void toolTipOffersTheToolsAndSavedMarksComeBack() throws Exception {
        launch();
        answerFirstRun();
        ModelBookAnnotation highlight = highlightOfParagraph25();
        // Chapter 3 and SB's unique id tie the highlight to the page about to open, so the reader
        // draws it again with highlightSelectionObjectWithColor.
        highlight.setBookChapterId(3);
        highlight.setDownloadItemUniqueId(ReadingTest.item("SB").getUniqueId());
        EGWApplication.getInstance().mDbHelper.getCachedDao(ModelBookAnnotation.class).create(highlight);
        Reading reading = read("SB", 3);
        android.webkit.WebView page = ReadingTest.page(reading);
        waitFor("the mark drawn again", 5000, () -> String.valueOf(shadowOf(page).getLastLoadedUrl()).contains("highlightSelectionObjectWithColor"));

        ReadingTest.bridge(reading, "enableSelectionToolTip");
        // The tool tip is enabled by work posted to the main looper, so the looper is run before
        // the button is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(reading.findViewById(R.id.button_open_select_tool_tip).isEnabled());
        reading.findViewById(R.id.button_open_select_tool_tip).performClick();
        tapPopup(app().getString(R.string.select_menu_copy));
        // Shadow.extract returns HostWebView, and its full URL list is checked because later loads
        // may replace the last loaded URL.
        HostWebView host = (HostWebView) org.robolectric.shadow.api.Shadow.extract(ReadingTest.page(reading));
        assertTrue(host.getLoadedUrls().contains("javascript:copySelection()"));
    }
}
