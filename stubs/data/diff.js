// Sample web script served by the Pendah API stand-in (stubs/): getWebviewTree(frame) describes the
// page's visible leaf elements as a tree node, their rects scaled from CSS pixels into the frame given.
function getWebviewTree(frame) {
    var s = frame.width / window.innerWidth, children = [], els = document.getElementsByTagName('*');
    for (var i = 0; i < els.length; i++) {
        var e = els[i], r = e.getBoundingClientRect(), text = (e.innerText || '').trim();
        if (e.children.length || r.width <= 0 || r.height <= 0 || getComputedStyle(e).visibility == 'hidden') continue;
        children.push({type: e.tagName == 'IMG' ? 'image' : text ? 'text' : 'view', text: text, frame: {
            x: Math.round(frame.x + r.left * s), y: Math.round(frame.y + r.top * s),
            width: Math.round(r.width * s), height: Math.round(r.height * s)}});
    }
    return JSON.stringify({type: 'webview', frame: frame, children: children});
}
