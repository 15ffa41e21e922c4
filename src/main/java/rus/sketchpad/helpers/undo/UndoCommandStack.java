/*
 * A fixed-size ring buffer of undo commands; pushing onto a full stack drops the oldest entry
 * without notice. top is the next slot to write and bottom the oldest entry. The extra array slot
 * lets top == bottom mean empty rather than full. Example: size 2 gives 3 slots; after three
 * pushes top is 0, bottom is 1 and size() is 2.
 */
package rus.sketchpad.helpers.undo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

final class UndoCommandStack {
    private final IUndoableCommand[] items;
    private int                      top    = 0;
    private int                      bottom = 0;

    public UndoCommandStack(int size) {
        items = new IUndoableCommand[size + 1];
    }

    public List getView() {
        List list = new ArrayList(size());
        // Walks from the oldest entry to the newest and wraps at the array end. Setting i to -1
        // lets i++ bring it to 0 without adding anything. The reverse puts the newest entry first.
        for (int i = bottom; i != top; i++) {
            if (i == items.length) {
                i = -1;
            } else {
                list.add(items[i]);
            }
        }
        Collections.reverse(list);
        return list;
    }

    public int size() {
        if (top >= bottom) return top - bottom;
        return top - bottom + items.length;
    }

    public boolean clear() {
        if (!empty()) {
            Arrays.fill(items, null);
            top = 0;
            bottom = 0;
            return true;
        }
        return false;
    }

    public void push(IUndoableCommand command) {
        items[top] = command;
        inc();
    }

    public IUndoableCommand peek() {
        if (empty()) throw new ArrayIndexOutOfBoundsException("Stack is empty!");
        // top may have wrapped around to 0
        return items[(top - 1 + items.length) % items.length];
    }

    public IUndoableCommand pop() {
        dec();
        // After dec, top indexes the newest entry. The slot is not nulled, so the reference stays
        // until it is overwritten or clear runs.
        return items[top];
    }

    public boolean empty() {
        return top == bottom;
    }


    private void inc() {
        top = (top + 1) % items.length;
        if (top == bottom) bottom = (bottom + 1) % items.length;
    }

    private void dec() {
        if (empty()) throw new ArrayIndexOutOfBoundsException("Stack is empty");
        top--;
        if (top < 0) top += items.length;
    }
}
