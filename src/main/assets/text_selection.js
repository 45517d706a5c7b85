// The selection in terms the app stores: the paragraph element ids where it starts and ends and
// the character offsets within those paragraphs' text.
function paragraphOf(node) {
    while (node && !(node.nodeType == 1 && node.className && (' ' + node.className + ' ').indexOf(' egw_paragraph ') >= 0)) {
        node = node.parentNode;
    }
    return node;
}

function textNodes(root) {
    var nodes = [];
    (function walk(n) {
        if (n.nodeType == 3) { nodes.push(n); return; }
        if (n.nodeType == 1 && (' ' + n.className + ' ').indexOf(' egw_mark ') >= 0) { return; }
        for (var c = n.firstChild; c; c = c.nextSibling) { walk(c); }
    })(root);
    return nodes;
}

// The offset in the paragraph's text of a point given as (node, offset).
function textOffset(paragraph, node, offset) {
    var list = textNodes(paragraph), total = 0;
    for (var i = 0; i < list.length; i++) {
        var t = list[i];
        if (node.nodeType == 3) {
            if (t == node) { return total + offset; }
        } else if (node.contains(t)) {
            for (var k = 0; k < offset; k++) {
                var c = node.childNodes[k];
                if (c == t || (c.nodeType == 1 && c.contains(t))) { break; }
            }
            if (k == offset) { return total; }
        } else if (!(node.compareDocumentPosition(t) & 2)) {
            return total;
        }
        total += t.length;
    }
    return total;
}

// [startParaAttrId, endParaAttrId, startOffset, endOffset] of the selection, or null.
function selectionPlace() {
    var sel = window.getSelection();
    if (!sel || sel.rangeCount == 0 || sel.isCollapsed) { return null; }
    var range = sel.getRangeAt(0);
    var start = paragraphOf(range.startContainer), end = paragraphOf(range.endContainer);
    if (!start || !end) { return null; }
    return [start.id, end.id, String(textOffset(start, range.startContainer, range.startOffset)),
        String(textOffset(end, range.endContainer, range.endOffset))];
}

function selectedText() {
    var sel = window.getSelection();
    return sel ? String(sel) : '';
}

function textSelectionRemove() {
    var sel = window.getSelection();
    if (sel) { sel.removeAllRanges(); }
    Android.disableSelectionToolTip();
}

// The highlight the selection lies in, or null.
function selectedHighlight() {
    var sel = window.getSelection();
    if (!sel || sel.rangeCount == 0) { return null; }
    var node = sel.getRangeAt(0).startContainer;
    while (node && !(node.nodeType == 1 && node.className == 'egw_highlight')) { node = node.parentNode; }
    return node;
}

function toggleSelectToolTip() {
    if (selectionPlace()) { Android.enableSelectionToolTip(); } else { Android.disableSelectionToolTip(); }
    if (selectedHighlight()) { Android.enableRemoveHighlightOption(); } else { Android.disableRemoveHighlightOption(); }
}

document.addEventListener('selectionchange', toggleSelectToolTip);
document.addEventListener('mouseup', toggleSelectToolTip);
