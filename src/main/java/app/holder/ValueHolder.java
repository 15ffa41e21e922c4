/*
 * Wraps one object, which may be null, behind a final getter. toString goes through
 * String.valueOf, so a null value prints as "null".
 */
package app.holder;

public class ValueHolder { 

    private Object _value;

    public ValueHolder(Object str) {
        _value = str;
    }

    public final Object get() {
        return _value;
    }

    @Override
    public String toString() {
        return String.valueOf(_value);
    }

    static final EmptyMarker EMPTY = new EmptyMarker() {
    };

    public abstract static class EmptyMarker {
    }
}
