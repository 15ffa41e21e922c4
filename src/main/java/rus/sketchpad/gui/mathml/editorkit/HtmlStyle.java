/*
 * Holds CSS text-style properties, keyed by property name, that are passed down through HTML
 * fragments. Styles are read from Swing attribute sets through one converter per key, and the
 * font-size converter turns numeric sizes into points. A style can be merged with another
 * attribute set, intersected across siblings, or stripped of values a parent already sets, and is
 * then written out as an inline style attribute. Every instance starts with each propagated name
 * mapped to null, and null means unset throughout.
 */
package rus.sketchpad.gui.mathml.editorkit;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.text.AttributeSet;
import javax.swing.text.html.CSS;

import rus.sketchpad.helpers.IoUtils;

/**
 * Описание стиля фрагмента HTML.
 * <p/>
 * Таблица соответствия размеров: <br/>
 * 1 - 8pt <br/>
 * 2 - 10pt  <br/>
 * 3 - 12pt  <br/>
 * 4 - 14pt  <br/>
 * 5 - 18pt  <br/>
 * 6 - 24pt  <br/>
 * 7 - 36pt  <br/>
 */
public class HtmlStyle
{

    /**
     * Seeds every propagated name with null and then copies the given map over it, so styles built
     * from propagated names all share one key set.
     */
    private HtmlStyle(Map keymap)
    {
        for (Iterator iter = PROPAGATED_KEYS.iterator(); iter.hasNext();)
            attributes.put(iter.next().toString(), null);
        for (Iterator iter = keymap.entrySet().iterator(); iter.hasNext();)
        {
            Map.Entry entry = (Map.Entry) iter.next();
            attributes.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * With vertAlign false the vertical-align entry is left out, and with others false only
     * vertical-align is written. For {font-weight: bold, vertical-align: sub},
     * toStyleString(false, true) gives style="font-weight:bold;". Entry order follows the hash
     * map.
     */
    public String toStyleString(boolean vertAlign, boolean others)
    {
        boolean ne = true;
        for (Iterator iter = attributes.entrySet().iterator(); iter.hasNext();)
            ne &= (null == ((Map.Entry) iter.next()).getValue());
        // Null comes back only when every value is unset; if only filtered-out keys are set, the
        // result is an empty style="".
        if (ne)
            return null;
        StringBuilder sb = new StringBuilder();
        sb.append("style=\"");
        for (Iterator iter = attributes.entrySet().iterator(); iter.hasNext();)
        {
            Map.Entry entry = (Map.Entry) iter.next();
            if ((vertAlign || !VERTICAL_ALIGN_KEYS.contains(entry.getKey()))
                    && (others || VERTICAL_ALIGN_KEYS.contains(entry.getKey()))
                    && null != entry.getValue())
            {
                sb.append((String) entry.getKey());
                sb.append(':');
                sb.append((String) entry.getValue());
                sb.append(';');
            }
        }
        sb.append("\"");
        return sb.toString();
    }

    /**
     * Lists the set entries as 'name -> value ' pairs with a trailing newline, or gives an empty
     * string when nothing is set.
     */
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        for (Iterator iter = attributes.entrySet().iterator(); iter.hasNext();)
        {
            Map.Entry entry = (Map.Entry) iter.next();
            if (null != entry.getValue())
            {
                sb.append((String) entry.getKey());
                sb.append(" -> ");
                sb.append((String) entry.getValue());
                sb.append(' ');
            }
        }
        if (0 != sb.length())
            sb.append('\n');
        return sb.toString();
    }

    /**
     * Keeps a propagated value only when every style holds that same value, nulls included, so
     * [{color: red, font-weight: bold}, {color: red}] gives {color: red}. An empty array gives a
     * style with nothing set.
     */
    public static HtmlStyle intersect(HtmlStyle[] styles)
    {
        if (0 == styles.length)
            return new HtmlStyle(new HashMap());
        Map keymap = new HashMap();
        for (Iterator iter = PROPAGATED_KEYS.iterator(); iter.hasNext();)
        {
            String key = iter.next().toString();
            String val = (String) styles[0].attributes.get(key);
            boolean eq = true;
            for (int j = 0; j < styles.length; ++j)
                eq &= IoUtils.nullSafeEquals(styles[j].attributes.get(key), val);
            if (eq)
                keymap.put(key, val);
        }
        return new HtmlStyle(keymap);
    }

    /**
     * Keys are set to null rather than removed, so the children still hold every propagated name
     * and print nothing for the cleared ones.
     */
    public static void clearCommon(HtmlStyle[] kids, HtmlStyle me)
    {
        // remove from kids the attributes that me already defines with the same value
        for (Iterator iter = me.attributes.entrySet().iterator(); iter.hasNext();)
        {
            Map.Entry my_entry = (Map.Entry) iter.next();
            for (int child = 0; child < kids.length; ++child)
            {
                if (null != my_entry.getValue() && ((String) my_entry.getValue()).equals(kids[child].attributes.get(my_entry.getKey())))
                {
                    // очищаем этот ключ у потомков
                    kids[child].attributes.put(my_entry.getKey(), null);
                }
            }
        }
    }

    /**
     * Extracts style from given attribute set.
     *
     * @param attrset only propagated style attributes considered
     * @return new style object
     */
    public static HtmlStyle fromAttributes(AttributeSet attrset)
    {
        return new HtmlStyle(extractAttributes(attrset));
    }

    /**
     * Values already set in add win, and the attribute set only fills names that add leaves null.
     * With add {color: red} and a set giving color blue and font-weight bold, the result keeps red
     * and gains bold.
     */
    public static HtmlStyle merge(HtmlStyle add, AttributeSet overwrite)
    {
        return new HtmlStyle(mergeMaps(add.attributes, extractAttributes(overwrite)));
    }

    private static Map mergeMaps(Map add, Map over)
    {
        Map fin = new HashMap(add);
        for (Iterator iter = over.entrySet().iterator(); iter.hasNext();)
        {
            Map.Entry entry = (Map.Entry) iter.next();
            // A key missing from fin also reads as null, so over can add new keys as well as fill
            // unset ones.
            if (null == fin.get(entry.getKey()))
                fin.put(entry.getKey(), entry.getValue());
        }
        return fin;
    }

    /**
     * Each propagated key goes to its converter, which writes under the key's string name only
     * when the set defines that key. Both the plain font-size name and the CSS font-size attribute
     * write the same name.
     */
    private static Map extractAttributes(AttributeSet attrset)
    {
        HashMap keymap = new HashMap();
        Iterator iter = PROPAGATED_KEYS.iterator();
        while (iter.hasNext())
        {
            Object key = iter.next();
            ((AttributeConverter) CONVERTERS.get(key)).convert(attrset, key, keymap);
        }
        return keymap;
    }

    public static String[] getPropagatedAttributeNames()
    {
        // keys are CSS.Attribute objects as well as strings, so collect their names
        Set names = new HashSet();
        for (Iterator iter = PROPAGATED_KEYS.iterator(); iter.hasNext();)
            names.add(iter.next().toString());
        // Nine keys yield eight names, because the string and the CSS attribute for font size
        // share one name.
        return (String[]) names.toArray(new String[0]);
    }

    private static interface AttributeConverter
    {
        void convert(AttributeSet attrset, Object key, Map keymap);
    }

    public final static AttributeConverter ATTRIBUTE_COPY = new AttributeConverter()
    {
        public void convert(AttributeSet attrset, Object key, Map keymap)
        {
            // isDefined looks only at this attribute set and not at its resolving parents, so
            // inherited values are not copied.
            if (attrset.isDefined(key))
            {
                String v = attrset.getAttribute(key).toString();
                keymap.put(key.toString(), v);
            }
        }
    };

    public final static HtmlStyle EMPTY;
    /**
     * Maps each propagated name to its string value, or to null when unset; besides the
     * constructor, only clearCommon changes it.
     */
    private final Map attributes = new HashMap();

    // ---- constants ----------------------
    public final static String FONT_SIZE = CSS.Attribute.FONT_SIZE.toString();

    /**
     * Holds both plain strings and CSS.Attribute objects; readers call toString to get the name.
     */
    private static final Set PROPAGATED_KEYS = new HashSet(16);
    /**
     * Keyed by the same objects as PROPAGATED_KEYS, because extractAttributes looks up a converter
     * with each of those keys.
     */
    private static final Map CONVERTERS;
    private static final Set VERTICAL_ALIGN_KEYS;
    /**
     * Keyed by the decimal strings 1 to 7, as String.valueOf builds them in the font-size
     * converter.
     */
    private static final Map FONT_SIZE_MAP;

    private static final AttributeConverter FONT_SIZE_CONVERTER = new AttributeConverter()
    {
        private final String NAME = CSS.Attribute.FONT_SIZE.toString();

        public void convert(AttributeSet attrset, Object key, Map keymap)
        {
            if (attrset.isDefined(CSS.Attribute.FONT_SIZE))
            {
                // Lower-cased first, so a value such as 12PT is kept as 12pt.
                String v = attrset.getAttribute(CSS.Attribute.FONT_SIZE).toString().toLowerCase();
                if (v.endsWith("pt"))
                    ;
                else
                {
                    try
                    {
                        // Unsigned values above 7 are taken as points: 12 becomes 12pt and 5
                        // becomes 18pt, while +2 becomes 5, also 18pt, and -4 clamps to 1, giving
                        // 8pt.
                        int vv = Integer.valueOf(v).intValue();
                        // A signed number is a step from the base size 3, kept within 1 to 7.
                        if (v.startsWith("+") || v.startsWith("-"))
                            vv = Math.max(1, Math.min(7, 3 + vv));
                        // Numbers of 7 or below are looked up in the map; an unsigned 0 has no
                        // entry and yields null.
                        if (vv <= 7)
                            v = (String) FONT_SIZE_MAP.get(String.valueOf(vv));
                        else
                            v += "pt";
                    } catch (NumberFormatException nfe)
                    {
                        ; // just copy
                    }
                }
                // Keyword or fractional sizes such as larger or 1.5em fail to parse and are stored
                // exactly as read.
                keymap.put(NAME, v);
            }
        }
    };

    /**
     * Order matters here: converters are built from the finished key set, the font-size converter
     * then replaces the copying one for the CSS attribute only, and EMPTY comes last because the
     * constructor reads PROPAGATED_KEYS.
     */
    static
    {
        PROPAGATED_KEYS.add(FONT_SIZE);
        PROPAGATED_KEYS.add(CSS.Attribute.FONT_SIZE);
        PROPAGATED_KEYS.add(CSS.Attribute.FONT_FAMILY);
        PROPAGATED_KEYS.add(CSS.Attribute.FONT_STYLE);
        PROPAGATED_KEYS.add(CSS.Attribute.FONT_WEIGHT);
        PROPAGATED_KEYS.add(CSS.Attribute.TEXT_DECORATION);
        PROPAGATED_KEYS.add(CSS.Attribute.VERTICAL_ALIGN);
        PROPAGATED_KEYS.add(CSS.Attribute.COLOR);
        PROPAGATED_KEYS.add(CSS.Attribute.BACKGROUND_COLOR);

        CONVERTERS = new HashMap(16);
        for (Iterator iter = PROPAGATED_KEYS.iterator(); iter.hasNext();)
            CONVERTERS.put(iter.next(), ATTRIBUTE_COPY);
        CONVERTERS.put(CSS.Attribute.FONT_SIZE, FONT_SIZE_CONVERTER);

        VERTICAL_ALIGN_KEYS = new HashSet(16);
        VERTICAL_ALIGN_KEYS.add("vertical-align");

        FONT_SIZE_MAP = new HashMap();
        //    1 - 8pt 
        FONT_SIZE_MAP.put("1", "8pt");
        //    2 - 10pt 
        FONT_SIZE_MAP.put("2", "10pt");
        //    3 - 12pt 
        FONT_SIZE_MAP.put("3", "12pt");
        //    4 - 14pt 
        FONT_SIZE_MAP.put("4", "14pt");
        //    5 - 18pt 
        FONT_SIZE_MAP.put("5", "18pt");
        //    6 - 24pt 
        FONT_SIZE_MAP.put("6", "24pt");
        //    7 - 36pt 
        FONT_SIZE_MAP.put("7", "36pt");

        EMPTY = new HtmlStyle(new HashMap());
    }


}

// End of File
