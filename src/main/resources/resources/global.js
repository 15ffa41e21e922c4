// Global script: evaluated once over the application object (RhinoScript "global").
// Every sheet, frame and object script sees these names. The Java library functions
// (dist, rad, angle, area, format, alert, confirm, prompt, setInterval, setTimeout,
// presentation, checkEx, _private_objects, ...) come from RhinoGlobalLibrary.

var EPSILON = 1e-6;

// --- visibility (script templates "show", "hide", "toggle") ---

function showObjects() {
    for (var i = 0; i < arguments.length; i++) {
        arguments[i].setVisibility(Visibility.VISIBLE);
    }
}

function hideObjects() {
    for (var i = 0; i < arguments.length; i++) {
        arguments[i].setVisibility(Visibility.HIDDEN);
    }
}

function toggleObjectsVisibility() {
    for (var i = 0; i < arguments.length; i++) {
        var o = arguments[i];
        o.setVisibility(o.getVisibility().isVisible() ? Visibility.HIDDEN : Visibility.VISIBLE);
    }
}

// --- moving points (templates "move", "smooth move") ---

function movePointTo(who, where) {
    who.move(where.getVector().diff(who.getVector()));
}

// Moves 'who' towards 'where' at 'speed' logical units per millisecond.
function smoothMovePointTo(who, where, speed) {
    var STEP = 40;
    var target = where.getVector();
    var task = null;
    task = setInterval(STEP, function() {
        var delta = target.diff(who.getVector());
        var length = Math.sqrt(delta.x * delta.x + delta.y * delta.y);
        var step = speed * STEP;
        if (length <= step || length < EPSILON) {
            who.move(delta);
            clearInterval(task);
        } else {
            who.move(delta.mul(step / length));
        }
    }, true);
    return task;
}

// --- animation (animator tool buttons: "var P_timer = animate( P, speed, lower, upper, type, P_timer );") ---

// The animated value: the curve parameter of a point glued to a curve, or the value of a
// parameter.
function _animationValue(o) {
    return o.getGlue ? o.getGlue().getParameter() : o.getValue();
}

function _setAnimationValue(o, v) {
    if (o.getGlue) o.getGlue().setParameter(v); else o.setValue(v);
}

// Starts animating 'who' from its current value, 'speed' units per second between 'lower' and
// 'upper'; "ONCE" stops at the upper bound, "CYCLIC" starts again at the lower one, "WIGWAG" turns
// back at either bound. Called with the running timer it stops that timer instead. Returns the
// running timer, or null once stopped.
function animate(who, speed, lower, upper, type, timer) {
    if (timer) {
        clearInterval(timer);
        return null;
    }
    var STEP = 40;
    var direction = 1;
    var task = null;
    task = setInterval(STEP, function() {
        var v = _animationValue(who) + direction * speed * STEP / 1000;
        if (v > upper) {
            if (type == "ONCE") {
                v = upper;
                clearInterval(task);
            } else if (type == "WIGWAG") {
                v = upper - (v - upper);
                direction = -1;
            } else {
                v = lower + (v - upper);
            }
        } else if (v < lower) {
            if (type == "WIGWAG") {
                v = lower + (lower - v);
                direction = 1;
            } else {
                v = upper - (lower - v);
            }
        }
        _setAnimationValue(who, v);
    }, true);
    return task;
}

// --- current sheet ---

var Sheet = {
    active: function() {
        return workbook.activeSheet;
    },
    // The objects selected on the active sheet, as a script array
    selection: function() {
        var list = workbook.activeSheet.selection.list();
        var result = [];
        for (var i = 0; i < list.size(); i++) {
            result.push(list.get(i));
        }
        return result;
    },
    objects: function() {
        return _private_objects(workbook.activeSheet.rootFrame);
    }
};

// --- learning management system; none is connected to the desktop program ---

var SCORM = {
    isAvailable: function() { return false; },
    setScore: function(score) { debugLog("SCORM score: " + score); },
    commitData: function() { },
    getLearnerName: function() { return ""; }
};

// --- answer checks (template "check") ---

function sameValue(a, b) {
    if (a == null || b == null) {
        return a == b;
    }
    if (typeof a == "number" || typeof b == "number") {
        var x = Number(a), y = Number(b);
        if (isNaN(x) || isNaN(y)) {
            return String(a) == String(b);
        }
        return Math.abs(x - y) <= EPSILON * Math.max(1, Math.abs(x), Math.abs(y));
    }
    if (a instanceof Vector2D && b instanceof Vector2D) {
        return a.diff(b).x * a.diff(b).x + a.diff(b).y * a.diff(b).y <= EPSILON * EPSILON;
    }
    return String(a) == String(b);
}

function checkInputField(field, text) {
    return String(field.getPlainText()).replace(/^\s+|\s+$/g, "") == String(text).replace(/^\s+|\s+$/g, "");
}

function checkCheckbox(checkbox, selected) {
    return checkbox.isSelected() == selected;
}

function checkParameter(parameter, value) {
    return sameValue(parameter.getValue(), value);
}

function checkExpression(text, value) {
    var v = text.getValue();
    // an array value (a Java array or a script array): its first element counts
    if (v != null && typeof v == "object" && typeof v.length == "number") {
        v = v[0];
    }
    return sameValue(v, value);
}

// Geometric properties compared between two objects of the same kind
var CHECKED_PROPERTIES = ["getVector", "getRadius", "getAngleExtent", "getLineVariant", "getPoints"];

function isList(v) {
    return v != null && typeof v == "object" && typeof v.size == "function" && typeof v.get == "function";
}

function sameObject(a, b, xs) {
    if (String(a.getClass().getName()) != String(b.getClass().getName())) {
        return false;
    }
    if (xs) {
        for (var i = 0; i < xs.length; i++) {
            if (!sameValue(a.eval(xs[i]), b.eval(xs[i]))) {
                return false;
            }
        }
        return true;
    }
    var compared = 0;
    for (var j = 0; j < CHECKED_PROPERTIES.length; j++) {
        var name = CHECKED_PROPERTIES[j];
        if (typeof a[name] == "function" && typeof b[name] == "function") {
            var va = a[name](), vb = b[name]();
            if (isList(va) && isList(vb)) {
                if (va.size() != vb.size()) {
                    return false;
                }
                for (var k = 0; k < va.size(); k++) {
                    if (!sameValue(va.get(k), vb.get(k))) {
                        return false;
                    }
                }
            } else if (!sameValue(va, vb)) {
                return false;
            }
            compared++;
        }
    }
    return compared > 0;
}

// True when the sheet holds another object that coincides with 'model'
// (for functions: has the same values at the points xs).
function check(sheet, model, xs) {
    var objects = _private_objects(sheet.rootFrame);
    for (var i = 0; i < objects.size(); i++) {
        var o = objects.get(i);
        if (o != model && !o.equals(model) && sameObject(o, model, xs)) {
            return true;
        }
    }
    return false;
}

// True when the one selected object coincides with 'model'
function checkInSelection(sheet, model, xs) {
    var selected = sheet.selection.list();
    if (selected.size() != 1) {
        return false;
    }
    var o = selected.get(0);
    return !o.equals(model) && sameObject(o, model, xs);
}
