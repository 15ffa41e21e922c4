package rus.sketchpad.gui.TeX.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

/**
 * The parameter table of one font, read from its for-font element of parameters.xml. Parameter
 * elements directly under for-font hold for every size; those inside a for-size element (minimum
 * and maximum size, both inclusive) take precedence for the sizes in that range, the first
 * matching range in document order winning. A value is a Double (a factor of the size) unless its
 * type attribute says "int" or "string".
 *
 * <pre>
 * &lt;for-font&gt;
 *   &lt;font-name&gt;Arial&lt;/font-name&gt;
 *   &lt;parameter name="x-height" value="0.45"/&gt;
 *   &lt;for-size minimum="0" maximum="8"&gt;&lt;parameter name="rule-thickness" value="0.06"/&gt;&lt;/for-size&gt;
 * &lt;/for-font&gt;
 * </pre>
 */
class FontParameters {
    private final Map common;
    private final List ranges = new ArrayList();

    FontParameters(Element element) {
        // getChildren takes only direct children, so parameters inside for-size are not read into
        // common.
        common = readParameters(element);
        for (Iterator iterator = element.getChildren("for-size").iterator(); iterator.hasNext();) {
            Element sizeElement = (Element) iterator.next();
            // A missing or non-numeric minimum or maximum makes parseLong throw, and the whole
            // font fails.
            ranges.add(new SizeRange(
                    Long.parseLong(sizeElement.getAttributeValue("minimum")),
                    Long.parseLong(sizeElement.getAttributeValue("maximum")),
                    readParameters(sizeElement)));
        }
    }

    private static Map readParameters(Element element) {
        Map values = new HashMap();
        for (Iterator iterator = element.getChildren("parameter").iterator(); iterator.hasNext();) {
            Element parameter = (Element) iterator.next();
            String type = parameter.getAttributeValue("type");
            String value = parameter.getAttributeValue("value");
            Object parsed;
            // A missing or unknown type is read as Double; an unparsable value throws
            // NumberFormatException.
            if ("int".equals(type))
                parsed = Integer.valueOf(value);
            else if ("string".equals(type))
                parsed = value;
            else
                parsed = Double.valueOf(value);
            // A name repeated in one element keeps its last value.
            values.put(parameter.getAttributeValue("name"), parsed);
        }
        return values;
    }

    Object getParameter(String name, long size) throws Parameters.ParameterNotFoundException {
        for (Iterator iterator = ranges.iterator(); iterator.hasNext();) {
            SizeRange range = (SizeRange) iterator.next();
            // Inclusive at both ends: minimum 0 and maximum 8 match sizes 0 through 8. A range
            // without the name is passed over, so a later range or the common table can still
            // supply it.
            if (range.minimum <= size && size <= range.maximum && range.values.containsKey(name))
                return range.values.get(name);
        }
        if (common.containsKey(name))
            return common.get(name);
        // Neither a matching range nor the common table has the name.
        throw new Parameters.ParameterNotFoundException(name, size);
    }

    private static final class SizeRange {
        final long minimum;
        final long maximum;
        final Map values;

        SizeRange(long minimum, long maximum, Map values) {
            this.minimum = minimum;
            this.maximum = maximum;
            this.values = values;
        }
    }
}
