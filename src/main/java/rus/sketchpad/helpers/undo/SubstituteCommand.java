/*
 * Replaces one canvas object with another inside every object of a list, and returns itself as its
 * own reverse. After each apply it swaps replaced and replacement and reverses the list, so the
 * next apply undoes the change, visiting the objects in the opposite order.
 */
package rus.sketchpad.helpers.undo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rus.sketchpad.model.ICanvasObject;

public class SubstituteCommand implements IUndoableCommand {
	private final List objects;
    private ICanvasObject replaced;
    private ICanvasObject replacement;

	public SubstituteCommand(List objects, ICanvasObject replaced, ICanvasObject replacement) {
		// Copied so that reversing the list in apply leaves the caller's list untouched.
		this.objects = new ArrayList(objects);
        this.replaced = replaced;
        this.replacement = replacement;
	}

	public IUndoableCommand apply() {
        for (ICanvasObject object : (List<ICanvasObject>)objects) {
            object.substitute(replaced, replacement);
        }
        Collections.reverse(objects);
        ICanvasObject t = replacement;
        this.replacement = replaced;
        this.replaced = t;
        return this;
	}

	public boolean isDirty(Object target) {
        return false;
	}

	public boolean canMerge(IUndoableCommand with) {
		return false;
	}

	public IUndoableCommand merge(IUndoableCommand with) {
		throw new UnsupportedOperationException("Not implemented");
	}
}
