/*
 * Stores format values in a map from FormatParameter to value that rejects values not matching the
 * parameter's declared type. Each real change to a single value is reported to an optional
 * ChangeListener as a FormatModification carrying the previous value. Values can also be set from
 * strings, found by parameter name through the FormatParameter registry and converted according to
 * the parameter's type. The static equalFormats defines equality for Format2 in general, and
 * colorToString reverses the colour name lookup used when parsing.
 */
package rus.sketchpad.gui.text.format;

import gnu.trove.THashMap;

import java.awt.Color;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.event.ChangeListener;

import rus.sketchpad.gui.text.editor.modifications.FormatModification;
import rus.sketchpad.storage.StorageValues;
import app.colors.TexText;

public class SimpleFormat implements Format2 {
    private Map properties = new Properties();
    /**
     * There is a single listener: setting another replaces it, and null turns notification off.
     */
    private ChangeListener changeListener;

    public void setChangeListener(ChangeListener changeListener) {
        this.changeListener = changeListener;
    }
    /** creates empty SimpleFormat */
    public SimpleFormat() { }
    /** creates new SimpleFormat as a copy of given Format2 */
    public SimpleFormat(Format2 copyFrom) {
        for (Iterator i = copyFrom.getParameters().iterator(); i.hasNext(); ) {
            FormatParameter param = (FormatParameter)i.next();
            this.setValue(param, copyFrom.getValue(param));
        }
    }
    public Object getValue(FormatParameter parameter) {
        return properties.get(parameter);
    }
    /**
     * A value equal to the current one returns early with no event. The value must be non-null
     * because equals is called on it, and a value of the wrong type is rejected by Properties.put
     * with IllegalArgumentException.
     */
    public void setValue(FormatParameter parameter, Object value) {
        if (value.equals(properties.get(parameter))) return;
        Object oldValue = properties.get(parameter);
        properties.put(parameter, value);
        if (null != changeListener)
            changeListener.stateChanged(new FormatModification(this, parameter, oldValue));
    }
    /**
     * An unknown name only prints a warning and leaves the format unchanged.
     */
    public void setParameterByName(String paramName, String paramValue) {
        FormatParameter param = (FormatParameter)(FormatParameter.REGISTRY.get(paramName));
        if (null != param) setValueFromString(param, paramValue);
        else System.out.println("warning: parameter "+paramName+" not defined");
    }
    /** Convenience method for conversion between string descriptions of parameters and parameter objects. */
    public void setValueFromString(FormatParameter parameter, String value) {
        // Booleans are true only for exactly "true" or "yes", and anything else gives false.
        // Colours try the fixed name table before StorageValues.parseColor. Enums match constant
        // names ignoring case and leave the value unchanged if none match. Any other type throws.
        if (String.class == parameter.type) setValue(parameter, value);
        else if (Double.class == parameter.type) setValue(parameter, Double.valueOf(value));
        else if (Long.class == parameter.type) setValue(parameter, Long.valueOf(value));
        else if (Integer.class == parameter.type) setValue(parameter, Integer.valueOf(value));
        else if (Boolean.class == parameter.type) setValue(parameter, Boolean.valueOf("true".equals(value) || "yes".equals(value)));
        else if (Color.class == parameter.type) setValue(parameter, COLOR_NAMES.containsKey(value) ? (Color)(COLOR_NAMES.get(value))
                                                                        : StorageValues.parseColor(value));
        else if (PercentOffset.class == parameter.type) setValue(parameter, PercentOffset.parse(value));
        else if (parameter.type.isEnum()) {
            Object[] vals = parameter.type.getEnumConstants();
            for (int i = 0; i < vals.length; ++i)
                if (vals[i].toString().equalsIgnoreCase(value))
                    setValue(parameter, vals[i]);
        }
        else throw new UnsupportedOperationException("Can't handle descriptions of "+parameter.type);
    }
    /**
     * Clearing an absent parameter does nothing and fires no event.
     */
    public void clearValue(FormatParameter parameter) {
        if (!properties.containsKey(parameter)) return;
        Object oldValue = properties.get(parameter);
        properties.remove(parameter);
        if (null != changeListener)
            changeListener.stateChanged(new FormatModification(this, parameter, oldValue));
    }
    public boolean hasValue(FormatParameter parameter) {
        return properties.containsKey(parameter);
    }
    public Set getParameters() {
        return Collections.unmodifiableSet(properties.keySet());
    }
    public void copyValuesFrom(Format2 copyFrom) {
        for (Iterator i = copyFrom.getParameters().iterator(); i.hasNext(); ) {
            FormatParameter param = (FormatParameter)i.next();
            this.setValue(param, copyFrom.getValue(param));
        }
    }
    /**
     * Builds a new map holding only the entries that the given format has with an equal value,
     * then swaps it in; for example, {bold=true, size=12} against {bold=true, size=14} keeps just
     * bold. No change events are sent.
     */
    public void keepMatching(Format2 parameters) {
        Map oldProps = properties;
        Map newProps = new THashMap(oldProps.size());
        for (Iterator i = oldProps.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry mapEntry = (Map.Entry)i.next();
            FormatParameter p = (FormatParameter)mapEntry.getKey();
            Object v = mapEntry.getValue();
            if (parameters.hasValue(p) && parameters.getValue(p).equals(v)) newProps.put(p, v);
        }
        properties = newProps;
    }
    /**
     * Removes each entry whose value equals the given format's value for that parameter and leaves
     * the rest; like keepMatching, it notifies no listener.
     */
    public void removeMatching(Format2 parameters) {
        Map props = properties;
        for (Iterator i = parameters.getParameters().iterator(); i.hasNext(); ) {
            FormatParameter p = (FormatParameter)i.next();
            if (props.containsKey(p) && props.get(p).equals(parameters.getValue(p)))
                props.remove(p);
        }
    }
    public boolean equals(Object o) {
        if (!(o instanceof Format2)) return false;
        return equalFormats(this, (Format2)o);
    }
    /**
     * @return true when both Format2 parameters have the same values
     */
    public static boolean equalFormats(Format2 o1, Format2 o2) {
        // The parameter sets must match before values are compared with equals, so a parameter
        // present in only one format makes them unequal.
        if (!o1.getParameters().equals(o2.getParameters())) return false;
        for (Iterator i = o1.getParameters().iterator(); i.hasNext(); ) {
            FormatParameter p = (FormatParameter)i.next();
            if (!o1.getValue(p).equals(o2.getValue(p))) return false;
        }
        return true;
    }

    /**
     * Map that checks the value of a put against the parameter's declared type.
     */
    private static class Properties extends THashMap {
        public Object putChecked(FormatParameter parameter, Object value) {
            if (!parameter.type.isInstance(value))
                throw new IllegalArgumentException(parameter.name+" should have type "+parameter.type);
            return super.put(parameter, value);
        }
        public Object put(Object parameter, Object value) {
            return putChecked((FormatParameter)parameter, value);
        }
    }

    private static final Map COLOR_NAMES = new THashMap();
    static {
        COLOR_NAMES.put("white", Color.white);
        COLOR_NAMES.put("lightgray", Color.lightGray);
        COLOR_NAMES.put("gray", Color.gray);
        COLOR_NAMES.put("darkgray", Color.darkGray);
        COLOR_NAMES.put("black", Color.black);
        COLOR_NAMES.put("red", Color.red);
        COLOR_NAMES.put("pink", Color.pink);
        COLOR_NAMES.put("orange", Color.orange);
        COLOR_NAMES.put("yellow", Color.yellow);
        COLOR_NAMES.put("green", Color.green);
        COLOR_NAMES.put("magenta", Color.magenta);
        COLOR_NAMES.put("cyan", Color.cyan);
        COLOR_NAMES.put("blue", Color.blue);
    }

    /** Convert color to String name if it is a known name
     * or else try to convert to String using {@link StorageValues#formatColor}. */
    public static String colorToString(Color colour) {
        // Linear search of the name table; a colour with no name falls back to
        // StorageValues.formatColor, escaped with TexText.escapeTex.
        for (Iterator i = COLOR_NAMES.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry e = (Map.Entry)i.next();
            if (colour.equals(e.getValue())) return (String)(e.getKey());
        }
        return TexText.escapeTex(StorageValues.formatColor(colour, false));
    }
}
