// Stands in for SwiXML's converter utilities (org.swixml.converters.Util: the helpers its layout
// converters use to read numbers from layout attributes and elements).
package org.swixml.converters;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.jdom.Element;

public final class Util {

    private Util() {
    }

    /** The remaining tokens that are integers, in order; other tokens are skipped. */
    public static int[] ia(StringTokenizer st) {
        List<Integer> values = new ArrayList<Integer>();
        while (st.hasMoreTokens()) {
            String token = st.nextToken().trim();
            if (token.length() == 0) {
                continue;
            }
            try {
                values.add(Integer.valueOf(Integer.parseInt(token)));
            } catch (NumberFormatException e) {
                // not a number: skipped
            }
        }
        int[] result = new int[values.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = values.get(i).intValue();
        }
        return result;
    }

    /** The integer attribute of the element, or def when it is missing or not a number. */
    public static int getInteger(Element element, String name, int def) {
        String value = element.getAttributeValue(name);
        if (value == null) {
            return def;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
