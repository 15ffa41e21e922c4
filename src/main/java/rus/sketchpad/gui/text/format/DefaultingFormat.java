/*
 * Answers format queries from a base format, falling back to a separate defaults format, or
 * consults the defaults first when prioritizeDefaults is set. The base comes from setBase after
 * construction and the defaults from setDefault, and both must be set before getValue or hasValue
 * is called. Writes go only to the base, through the inherited delegate.
 */
package rus.sketchpad.gui.text.format;

/**
 * DefaultingFormat provides fall-back values of formatting properties from
 * given default Format.
 *
 */
public class DefaultingFormat extends DelegatingFormat {

    public DefaultingFormat() {
        super(null);
    }

    public void setBase(Format2 baseFormat) {
        delegate = baseFormat;
    }

    private Format2 defaults;
    public void setDefault(Format2 dflt) { defaults = dflt; }

    private boolean prioritizeDefaults;
    public void setPrioritizeDefaults(boolean prioritizeDefaults) {
        this.prioritizeDefaults = prioritizeDefaults;
    }

    public Object getValue(FormatParameter parameter) {
        assert defaults != null : "Default format should be set by setDefault()";
        return prioritizeDefaults
                ? defaults.hasValue(parameter) ? defaults.getValue(parameter) : super.getValue(parameter)
                : super.hasValue(parameter) ? super.getValue(parameter) : defaults.getValue(parameter);
    }

    public boolean hasValue(FormatParameter parameter) {
        assert defaults != null : "Default format should be set by setDefault()";
        return delegate.hasValue(parameter) || defaults.hasValue(parameter);
    }
}
