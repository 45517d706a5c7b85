// The reading text size, a CSS size such as "120%".
function changeFontSize(size) {
    document.body.style.fontSize = size;
}
