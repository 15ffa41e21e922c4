/*
 * Keeps the most recent objects in a fixed-size ring. push writes at top and, once the ring is
 * full, moves bottom forward so the oldest entry is overwritten. Iteration walks from top back to
 * bottom, newest first.
 */
package rus.sketchpad.helpers;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;

public final class CircularBuffer implements Iterable {
    private final Object[] data;
    private int bottom = 0;
    private int top = 0;
    private int size = 0;


    public CircularBuffer() {
        this(10);
    }

    public CircularBuffer(int size) {
        // A zero length would make every modulo by data.length throw ArithmeticException.
        if (size <= 0) throw new IllegalArgumentException("size should be > 0");
        data = new Object[size];
    }

    public CircularBuffer(Collection col, int size) {
        this(size);
        for (Object o : col) {
            // Elements are pushed in collection order, so a collection longer than size leaves
            // only its last size elements.
            push(o);
        }
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public int size() {
        return size;
    }

    public void push(Object o) {
        top = (top + 1) % data.length;
        if (size == 0) {
            // On an empty buffer the first element goes at bottom. Trace with capacity 3: pushing
            // a, b, c fills slots 0, 1, 2; pushing d wraps top to 0, overwrites a, and bottom
            // moves to 1.
            top = bottom;
        }
        data[top] = o;
        if (size == data.length) {
            bottom = (bottom + 1) % data.length;
        } else {
            size++;
        }
    }

    public void clear() {
        Arrays.fill(data, null);
        top = bottom = size = 0;
    }


    public Iterator reverseIterator() {
        // Without this check an empty buffer would yield one stale slot, since the iterator
        // returns its start before testing end.
        if (isEmpty()) return Collections.emptyList().iterator();
        return new CircularBufferIterator(top, bottom, -1);
    }

    public Iterator iterator() {
        return reverseIterator();
    }

    public boolean contains(Object o) {
        if (o == null) {
            for (Object e : this) {
                if (e == null) return true;
            }
        } else {
            for (Object e : this) {
                if (o.equals(e)) return true;
            }
        }
        return false;
    }


    private class CircularBufferIterator implements Iterator {

        private boolean hasMore = true;
        private int index;
        private final int end;
        private final int step;

        public CircularBufferIterator(int start, int end, int step) {
            this.index = start;
            this.end = end;
            this.step = step;
        }

        public void remove() {
            throw new UnsupportedOperationException("Not implemented");
        }

        public boolean hasNext() {
            return hasMore;
        }

        public Object next() {
            if (!hasNext()) throw new NoSuchElementException();
            try {
                return data[index];
            } finally {
                if (index == end) hasMore = false;
                else index = (index + step + data.length) % data.length;
            }
        }
    }

}
