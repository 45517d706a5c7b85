/*
 * Runs the reading page's own scripts from target/assets in HtmlUnit against a two-paragraph page
 * and checks both the DOM they change and the calls they make into the app. loadPage puts a
 * window.Android stub in the head, ahead of the asset scripts that follow the body. Each stub
 * method appends its name and arguments to Android.calls, and the page is served through a
 * MockWebConnection and loaded fresh for each test. Tests drive the scripts through run and read
 * the recorded calls back as JSON through calls; select resets the record, so assertions see only
 * what follows a selection.
 */
package egw.estate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.htmlunit.MockWebConnection;
import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlPage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The reading page's scripts, run for real in HtmlUnit's DOM and script engine on a page in the
 * markup WebViewFlipper writes, with an Android object that records each call into the app.
 */
public class ReadingPageScriptTest {
    /** The page's base, file:///android_asset/ in the app, served here by a mock connection. */
    private static final String BASE = "http://localhost/android_asset/";
    /**
     * The bridge methods the stub defines; a script calling a name not in this list gets a
     * TypeError in the page instead of a recorded call.
     */
    private static final String[] BRIDGE = {"recordPosition", "enableSelectionToolTip", "disableSelectionToolTip",
            "enableRemoveHighlightOption", "disableRemoveHighlightOption", "removeHighlight", "saveHighlightAndShow",
            "saveNoteAndShow", "saveBookmark", "editNote", "editBookmark", "copyText", "ttsText", "ttsParagraphNum",
            "share", "shareFacebook", "showInAllBibles", "footnote", "verseClicked"};

    /**
     * Created in loadPage and closed in close, one client per test.
     */
    private WebClient mClient;
    private HtmlPage mPage;

    @Before
    public void loadPage() throws Exception {
        // The stub must exist before the asset scripts run, which is why it is placed in the head
        // ahead of them.
        StringBuilder recorder = new StringBuilder("window.Android = {calls: []};");
        for (String method : BRIDGE) {
            // Each call is recorded as its method name followed by the arguments, for example
            // ["share","Grace","8"].
            recorder.append("Android.").append(method).append(" = function () { Android.calls.push(['").append(method)
                    .append("'].concat(Array.prototype.slice.call(arguments))); };");
        }
        // Paragraph 7 holds a footnote link, a Bible link and a signature; paragraph 8 holds
        // "Grace" twice in different case, which the search test counts.
        String html = "<html><head><link rel=\"StyleSheet\" type=\"text/css\" href=\"main.css\" />"
                + "<script>" + recorder + "</script></head><body style=\"font-size: 120%\" class=\"day\" >"
                + "<div class='egw_paragraph first standard' id='paragraph7' paragraph_id='7' data-paragraph-inc='1'>"
                + "<span class='egw_sentence'>Faith and hope shine.</span> <span class='egw_sentence'>See "
                + "<a class='footnote'>SB 1.1</a> and <a class='bible' title='John 3:16'>John 3:16</a>.</span>"
                + "<span class='paragraph_signature'>SB 2.3</span></div>"
                + "<div class='egw_paragraph standard' id='paragraph8' paragraph_id='8' data-paragraph-inc='2'>"
                + "<span class='egw_sentence'>Grace in the morning light, grace at noon.</span></div>"
                + "</body><script type=\"text/javascript\" src=\"jquery.js\" ></script>"
                + "<script type=\"text/javascript\" src=\"search_web_view.js\" ></script>"
                + "<script type=\"text/javascript\" src=\"text_selection.js\" ></script>"
                + "<script type=\"text/javascript\" src=\"font_size.js\" ></script>"
                + "<script type=\"text/javascript\" src=\"main.js\" ></script>"
                + "<script type=\"text/javascript\" src=\"jquery-ui.js\" ></script></html>";
        MockWebConnection connection = new MockWebConnection();
        connection.setResponse(new URL(BASE + "page.html"), html);
        // target/assets must exist relative to the working directory; every file in it is served
        // under BASE, with .css files as text/css and all others as JavaScript.
        for (File asset : new File("target/assets").listFiles()) {
            connection.setResponse(new URL(BASE + asset.getName()), new String(Files.readAllBytes(asset.toPath()),
                    StandardCharsets.UTF_8), asset.getName().endsWith(".css") ? "text/css" : "application/javascript");
        }
        mClient = new WebClient();
        mClient.setWebConnection(connection);
        // CSS is switched off, so main.css is served but not applied.
        mClient.getOptions().setCssEnabled(false);
        mPage = mClient.getPage(BASE + "page.html");
    }

    @After
    public void close() {
        mClient.close();
    }

    private Object run(String script) {
        // Numbers come back from the script engine as Java Number objects, hence the casts to
        // Number and intValue in the tests.
        return mPage.executeJavaScript(script).getJavaScriptResult();
    }

    private String calls() {
        // Yields the recorded calls as a JSON array, for example [["recordPosition","0"]].
        return String.valueOf(run("JSON.stringify(Android.calls)"));
    }

    /** Selects text as a finger does: from a point in one text node to a point in another. */
    private void select(String startSelector, int startOffset, String endSelector, int endOffset) {
        // Offsets count characters in the first child node of each matched element, which must be
        // a text node; selectors are embedded in double quotes, so they must not contain one.
        run("var r = document.createRange();"
                + "r.setStart(document.querySelector(\"" + startSelector + "\").firstChild, " + startOffset + ");"
                + "r.setEnd(document.querySelector(\"" + endSelector + "\").firstChild, " + endOffset + ");"
                + "var s = window.getSelection(); s.removeAllRanges(); s.addRange(r); Android.calls = [];");
    }

    @Test
    public void selectionIsSavedAsAHighlightAndDrawnBack() {
        // The range runs from the start of paragraph 7 to character 5 of paragraph 8, ending just
        // after "Grace".
        select("#paragraph7 .egw_sentence", 0, "#paragraph8 .egw_sentence", 5);
        run("toggleSelectToolTip()");
        assertTrue(calls(), calls().contains("[\"enableSelectionToolTip\"]"));
        run("saveTextSelectionForHighlight()");
        // The saved highlight reports paragraph_id 7, its start and end paragraph ids, and offsets
        // 0 and 5.
        assertTrue(calls(), calls().contains("[\"saveHighlightAndShow\",\"7\",\"paragraph7\",\"paragraph8\",\"0\",\"5\"]"));

        // Draws the saved highlight back with annotation id 41; paragraph 8's highlighted part
        // must be exactly "Grace".
        run("highlightSelectionObjectWithColor(['paragraph7', 'paragraph8', '0', '5'], '#FFFF00', '41')");
        assertEquals("Grace", run("document.querySelector('#paragraph8 .egw_highlight').textContent"));
        assertTrue(String.valueOf(run("document.querySelector('#paragraph7 .egw_highlight').textContent")).startsWith("Faith"));

        // Selecting characters 1 to 3 inside the drawn highlight makes the tool tip offer removal,
        // and removal names id 41.
        select("#paragraph8 .egw_highlight", 1, "#paragraph8 .egw_highlight", 3);
        run("toggleSelectToolTip(); textSelectionHighlightRemove()");
        assertTrue(calls(), calls().contains("[\"enableRemoveHighlightOption\"]"));
        assertTrue(calls(), calls().contains("[\"removeHighlight\",\"41\"]"));
        run("clearHighlightSelection(['paragraph7', 'paragraph8', '0', '5'])");
        assertEquals(0, ((Number) run("document.querySelectorAll('.egw_highlight').length")).intValue());
        // Clearing must restore paragraph 8's text exactly, with no leftover highlight markup.
        assertEquals("Grace in the morning light, grace at noon.", run("document.getElementById('paragraph8').textContent"));
    }

    @Test
    public void notesAndBookmarksAreMarkedAndOpenTheirEditor() {
        // Note 3 and bookmark 4 get elements with ids note3 and bookmark4, and clicking them asks
        // the app to edit them by id.
        run("addNote(['paragraph8', 'paragraph8', '0', '5'], 3); addBookmark(['paragraph7', 'paragraph7', '0', '5'], 4)");
        run("document.getElementById('note3').click(); document.getElementById('bookmark4').click()");
        assertTrue(calls(), calls().contains("[\"editNote\",\"3\"]") && calls().contains("[\"editBookmark\",\"4\"]"));
        select("#paragraph8 .egw_sentence", 0, "#paragraph8 .egw_sentence", 5);
        // With "Grace" selected, the five selection tools are run in one go, and the asserts below
        // pick their calls out of the record.
        run("bookmarkSelection(); saveSelectionForNote(); copySelection(); ttsSelection(); shareSelection()");
        assertTrue(calls(), calls().contains("[\"saveBookmark\",\"8\",\"paragraph8\",\"paragraph8\",\"0\",\"5\"]"));
        assertTrue(calls(), calls().contains("[\"copyText\",\"Grace\"]") && calls().contains("[\"share\",\"Grace\",\"8\"]"));
        run("removeNote(3); removeBookmark(4)");
        // Marks carry the egw_mark class, so a count of 0 shows that both removals took their
        // marks away.
        assertEquals(0, ((Number) run("document.querySelectorAll('.egw_mark').length")).intValue());
    }

    @Test
    public void scrollFontSizeSearchTermsAndLinks() {
        run("Android.calls = []; getScrollPosition()");
        // At the top of the page the position is reported as the string "0".
        assertEquals("[[\"recordPosition\",\"0\"]]", calls());
        run("changeFontSize('140%')");
        assertEquals("140%", run("document.body.style.fontSize"));
        run("highlightAllOccurencesOfStringInParagraph('grace', 8)");
        // "Grace" and "grace" both count, so two matches means the search ignores case.
        assertEquals(2, ((Number) run("document.querySelectorAll('#paragraph8 .egw_search').length")).intValue());
        run("removeAllHighlights()");
        assertEquals(0, ((Number) run("document.querySelectorAll('.egw_search').length")).intValue());
        run("Android.calls = []; document.querySelector('a.footnote').click(); document.querySelector('a.bible').click()");
        assertTrue(calls(), calls().contains("[\"footnote\",\"SB 1.1\"]"));
        // A Bible link sends its title and then its text, both "John 3:16" here; a footnote sends
        // only its text.
        assertTrue(calls(), calls().contains("[\"verseClicked\",\"John 3:16\",\"John 3:16\"]"));
    }
}
