// The reading page's calls from the app (loadUrl("javascript:...")) and its taps, which it hands
// to the app through the Android bridge.

// --- position ---------------------------------------------------------------------------------
function getScrollPosition() {
    Android.recordPosition(String(Math.round(window.pageYOffset || document.body.scrollTop || 0)));
}

function scrollTo(y) {
    window.scroll(0, parseInt(y, 10) || 0);
}

function scrollToParagraphId(id) {
    var paragraph = document.getElementById('paragraph' + id);
    if (paragraph) { window.scroll(0, paragraph.offsetTop); }
}

function scrollToAnnotation(place) {
    var paragraph = document.getElementById(place[0]);
    if (paragraph) { window.scroll(0, paragraph.offsetTop); }
}

function paragraphs() {
    return document.querySelectorAll('.egw_paragraph');
}

// The number, counted from 0, of the first paragraph at or below the top of the screen.
function getTopParagraphNumForTTS() {
    var list = paragraphs(), top = window.pageYOffset || 0;
    for (var i = 0; i < list.length; i++) {
        if (list[i].offsetTop + list[i].offsetHeight > top) { Android.ttsParagraphNum(String(i)); return; }
    }
    Android.ttsParagraphNum('0');
}

// --- drawing the study center's marks ------------------------------------------------------------
// Wraps the text from (startPara, startOffset) to (endPara, endOffset) in elements made by make().
function wrapPlace(place, make) {
    var start = document.getElementById(place[0]), end = document.getElementById(place[1]);
    if (!start || !end) { return; }
    var list = paragraphs(), inside = false;
    for (var i = 0; i < list.length; i++) {
        var paragraph = list[i];
        if (paragraph == start) { inside = true; }
        if (!inside) { continue; }
        var from = paragraph == start ? parseInt(place[2], 10) : 0;
        var to = paragraph == end ? parseInt(place[3], 10) : Number.MAX_VALUE;
        var nodes = textNodes(paragraph), at = 0;
        for (var j = 0; j < nodes.length; j++) {
            var node = nodes[j], a = Math.max(from - at, 0), b = Math.min(to - at, node.length);
            at += node.length;
            if (a >= b) { continue; }
            var piece = node;
            if (a > 0) { piece = piece.splitText(a); }
            if (b - a < piece.length) { piece.splitText(b - a); }
            var wrapper = make();
            piece.parentNode.replaceChild(wrapper, piece);
            wrapper.appendChild(piece);
        }
        if (paragraph == end) { break; }
    }
}

function highlightSelectionObjectWithColor(place, color, id) {
    wrapPlace(place, function () {
        var span = document.createElement('span');
        span.className = 'egw_highlight';
        span.setAttribute('data-id', id);
        span.style.backgroundColor = color;
        return span;
    });
    textSelectionRemove();
}

function clearHighlightSelection(place) {
    var start = document.getElementById(place[0]), end = document.getElementById(place[1]);
    var list = paragraphs(), inside = false;
    for (var i = 0; i < list.length; i++) {
        if (list[i] == start) { inside = true; }
        if (inside) {
            var marks = list[i].querySelectorAll('span.egw_highlight');
            for (var j = 0; j < marks.length; j++) { unwrap(marks[j]); }
        }
        if (list[i] == end) { break; }
    }
}

function textSelectionHighlightRemove() {
    var highlight = selectedHighlight();
    if (highlight) { Android.removeHighlight(highlight.getAttribute('data-id')); }
}

// A note or bookmark is a small mark before the start of its place; a tap on it opens its editor.
function addMark(place, id, type, label) {
    var paragraph = document.getElementById(place[0]);
    if (!paragraph) { return; }
    var mark = document.createElement('span');
    mark.className = 'egw_mark egw_' + type;
    mark.id = type + id;
    mark.appendChild(document.createTextNode(label));
    mark.onclick = function () {
        if (type == 'note') { Android.editNote(String(id)); } else { Android.editBookmark(String(id)); }
    };
    paragraph.insertBefore(mark, paragraph.firstChild);
}

function removeMark(type, id) {
    var mark = document.getElementById(type + id);
    if (mark) { mark.parentNode.removeChild(mark); }
}

function addNote(place, id) { addMark(place, id, 'note', 'N'); }
function removeNote(id) { removeMark('note', id); }
function addBookmark(place, id) { addMark(place, id, 'bookmark', 'B'); }
function removeBookmark(id) { removeMark('bookmark', id); }

// --- the selection tools --------------------------------------------------------------------------
// Calls fn with the selection's place and the numeric id of its first paragraph.
function withSelection(fn) {
    var place = selectionPlace();
    if (!place) { return; }
    fn(document.getElementById(place[0]).getAttribute('paragraph_id'), place);
}

function saveTextSelectionForHighlight() {
    withSelection(function (id, p) { Android.saveHighlightAndShow(id, p[0], p[1], p[2], p[3]); });
}

function saveSelectionForNote() {
    withSelection(function (id, p) { Android.saveNoteAndShow(id, p[0], p[1], p[2], p[3]); });
}

function bookmarkSelection() {
    withSelection(function (id, p) { Android.saveBookmark(id, p[0], p[1], p[2], p[3]); });
}

function copySelection() { Android.copyText(selectedText()); }
function ttsSelection() { Android.ttsText(selectedText()); }

function shareSelection() {
    withSelection(function (id) { Android.share(selectedText(), id); });
}

function shareSelectionFacebook() {
    withSelection(function (id) { Android.shareFacebook(selectedText(), id); });
}

function showSelectionInAllBibles() {
    withSelection(function (id, p) { Android.showInAllBibles(document.getElementById(p[0]).getAttribute('data-verse')); });
}

// --- links in the text: a.footnote names a place ("CODE page.para"), a.bible a verse ------------
document.addEventListener('click', function (event) {
    var link = event.target;
    while (link && link.nodeName != 'A') { link = link.parentNode; }
    if (!link) { return; }
    var text = link.textContent;
    if (link.className == 'footnote') {
        Android.footnote(link.getAttribute('data-code') || text);
        event.preventDefault();
    } else if (link.className == 'bible') {
        Android.verseClicked(link.getAttribute('title') || text, text);
        event.preventDefault();
    }
});
