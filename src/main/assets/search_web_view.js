// Marks every occurrence of a search term in one paragraph, and clears the marks again.
function highlightAllOccurencesOfStringInParagraph(text, paragraphId) {
    var paragraph = document.getElementById('paragraph' + paragraphId);
    if (!paragraph || !text) { return; }
    var needle = text.toLowerCase();
    var nodes = textNodes(paragraph);
    for (var i = 0; i < nodes.length; i++) {
        var node = nodes[i], at;
        while (node && (at = node.data.toLowerCase().indexOf(needle)) >= 0) {
            var match = node.splitText(at);
            var rest = match.splitText(needle.length);
            var mark = document.createElement('span');
            mark.className = 'egw_search';
            match.parentNode.replaceChild(mark, match);
            mark.appendChild(match);
            node = rest;
        }
    }
    window.scroll(0, paragraph.offsetTop);
}

function removeAllHighlights() {
    var marks = document.querySelectorAll('span.egw_search');
    for (var i = 0; i < marks.length; i++) { unwrap(marks[i]); }
}

function unwrap(element) {
    var parent = element.parentNode;
    while (element.firstChild) { parent.insertBefore(element.firstChild, element); }
    parent.removeChild(element);
    parent.normalize();
}
