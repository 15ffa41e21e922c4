/*
 * Forwards each Format2 operation to the protected delegate, so subclasses override only the
 * lookups they change and can replace the delegate later. Equality is the exception: it compares
 * parameter sets and values against any Format2 through SimpleFormat.equalFormats.
 */
package rus.sketchpad.gui.text.format;

import java.util.Set;

public abstract class DelegatingFormat implements Format2 {
    /** Generic Format2 delegate. */
    protected Format2 delegate;
    
    public DelegatingFormat(Format2 iDelegate) {
        delegate = iDelegate;
    }

    public Object getValue(FormatParameter parameter) {
        return delegate.getValue(parameter);
    }
    public void setValue(FormatParameter parameter, Object value) {
        delegate.setValue(parameter, value);
    }
    public void clearValue(FormatParameter parameter) {
        delegate.clearValue(parameter);
    }
    public boolean hasValue(FormatParameter parameter) {
        return delegate.hasValue(parameter);
    }
    public Set getParameters() {
        return delegate.getParameters();
    }
    public void copyValuesFrom(Format2 parameters) {
        delegate.copyValuesFrom(parameters);
    }
    public void keepMatching(Format2 parameters) {
        delegate.keepMatching(parameters);
    }
    public void removeMatching(Format2 parameters) {
        delegate.removeMatching(parameters);
    }
    /**
     * Equality goes through this object's own getParameters and getValue, so a wrapper and a plain
     * SimpleFormat holding the same values compare equal.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof Format2)) return false;
        return SimpleFormat.equalFormats(this, (Format2)obj);
    }
}
