// Part of the stand-in for SwiXML (org.swixml): the engine's built-in attribute converters
// (numbers, constants, colours, sizes, fonts, icons, borders, key strokes ...), one Converter per type.
package org.swixml;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;

import org.jdom.Attribute;

final class Converters {
    /** Attributes whose text is a message key, passed through the localizer. */
    private static final Set<String> LOCALIZED = new HashSet<String>(Arrays.asList(
            "text", "title", "tooltiptext", "label", "dialogtitle", "approvebuttontext", "approvebuttontooltiptext"));

    /** Classes searched for named int constants after the component's own class. */
    private static final Class[] CONSTANT_HOLDERS = {
            SwingConstants.class, WindowConstants.class, ScrollPaneConstants.class, ListSelectionModel.class,
            JSplitPane.class, JTabbedPane.class, JTable.class, JFileChooser.class, JOptionPane.class,
            JFormattedTextField.class, GridBagConstraints.class, FlowLayout.class, BoxLayout.class,
            KeyEvent.class, InputEvent.class, Font.class};

    private static final Map<Class, Converter> CONVERTERS = new HashMap<Class, Converter>();

    private Converters() {
    }

    private abstract static class Simple implements Converter {
        private final Class type;

        Simple(Class type) {
            this.type = type;
            CONVERTERS.put(type, this);
        }

        public Class convertsTo() {
            return type;
        }

        public Object convert(Class type, Attribute attribute, Localizer localizer) throws Exception {
            return convert(attribute.getValue().trim(), attribute, localizer);
        }

        abstract Object convert(String value, Attribute attribute, Localizer localizer) throws Exception;
    }

    static {
        new Simple(String.class) {
            Object convert(String value, Attribute attribute, Localizer localizer) {
                return text(attribute, localizer);
            }
        };
        new Simple(Object.class) {
            Object convert(String value, Attribute attribute, Localizer localizer) {
                return text(attribute, localizer);
            }
        };
        new Simple(Boolean.class) {
            Object convert(String value, Attribute attribute, Localizer localizer) {
                if ("true".equalsIgnoreCase(value)) return Boolean.TRUE;
                if ("false".equalsIgnoreCase(value)) return Boolean.FALSE;
                throw new IllegalArgumentException("not a boolean: " + value);
            }
        };
        new Simple(Integer.class) {
            Object convert(String value, Attribute attribute, Localizer localizer) {
                return Integer.valueOf(toInt(value, null));
            }
        };
        new Simple(Long.class) {
            Object convert(String value, Attribute attribute, Localizer localizer) {
                return Long.decode(value);
            }
        };
        new Simple(Short.class) {
            Object convert(String value, Attribute attribute, Localizer localizer) {
                return Short.decode(value);
            }
        };
        new Simple(Byte.class) {
            Object convert(String value, Attribute attribute, Localizer localizer) {
                return Byte.decode(value);
            }
        };
        new Simple(Float.class) {
            Object convert(String value, Attribute attribute, Localizer localizer) {
                return Float.valueOf(value);
            }
        };
        new Simple(Double.class) {
            Object convert(String value, Attribute attribute, Localizer localizer) {
                return Double.valueOf(value);
            }
        };
        new Simple(Character.class) {
            Object convert(String value, Attribute attribute, Localizer localizer) {
                if (value.length() != 1) throw new IllegalArgumentException("not a character: " + value);
                return Character.valueOf(value.charAt(0));
            }
        };
        new Simple(Color.class) {
            Object convert(String value, Attribute attribute, Localizer localizer) {
                return toColor(value);
            }
        };
        new Simple(Dimension.class) {
            Object convert(String value, Attribute attribute, Localizer localizer) {
                int[] v = ints(value, 2);
                return new Dimension(v[0], v[1]);
            }
        };
        new Simple(Insets.class) {
            Object convert(String value, Attribute attribute, Localizer localizer) {
                int[] v = ints(value, 4);
                return new Insets(v[0], v[1], v[2], v[3]);
            }
        };
        new Simple(Point.class) {
            Object convert(String value, Attribute attribute, Localizer localizer) {
                int[] v = ints(value, 2);
                return new Point(v[0], v[1]);
            }
        };
        new Simple(Rectangle.class) {
            Object convert(String value, Attribute attribute, Localizer localizer) {
                int[] v = ints(value, 4);
                return new Rectangle(v[0], v[1], v[2], v[3]);
            }
        };
        new Simple(Font.class) {
            Object convert(String value, Attribute attribute, Localizer localizer) {
                return Font.decode(value);
            }
        };
        new Simple(KeyStroke.class) {
            Object convert(String value, Attribute attribute, Localizer localizer) {
                KeyStroke ks = KeyStroke.getKeyStroke(value);
                if (ks == null) throw new IllegalArgumentException("not a key stroke: " + value);
                return ks;
            }
        };
        new Simple(ImageIcon.class) {
            Object convert(String value, Attribute attribute, Localizer localizer) {
                return new ImageIcon(resource(value, localizer));
            }
        };
        CONVERTERS.put(Icon.class, CONVERTERS.get(ImageIcon.class));
        new Simple(Image.class) {
            Object convert(String value, Attribute attribute, Localizer localizer) {
                return new ImageIcon(resource(value, localizer)).getImage();
            }
        };
        new Simple(Border.class) {
            Object convert(String value, Attribute attribute, Localizer localizer) {
                return toBorder(value, localizer);
            }
        };
        new Simple(Locale.class) {
            Object convert(String value, Attribute attribute, Localizer localizer) {
                return Locale.forLanguageTag(value.replace('_', '-'));
            }
        };
        new Simple(Class.class) {
            Object convert(String value, Attribute attribute, Localizer localizer) throws Exception {
                return Class.forName(value, true, localizer.getClassLoader());
            }
        };
    }

    static boolean isLocalized(String attributeName) {
        return LOCALIZED.contains(attributeName.toLowerCase());
    }

    private static String text(Attribute attribute, Localizer localizer) {
        String value = attribute.getValue();
        return isLocalized(attribute.getName()) ? localizer.getString(value) : value;
    }

    /**
     * The value for a setter parameter of the given type; owner is the class whose named int
     * constants are tried first. Throws when the text does not convert.
     */
    static Object convert(Class type, Attribute attribute, Localizer localizer, Class owner) throws Exception {
        Class boxed = box(type);
        if (boxed == Integer.class) {
            return Integer.valueOf(toInt(attribute.getValue().trim(), owner));
        }
        if (boxed.isEnum()) {
            String v = attribute.getValue().trim();
            for (Object constant : boxed.getEnumConstants()) {
                if (((Enum) constant).name().equalsIgnoreCase(v)) return constant;
            }
            throw new IllegalArgumentException("no constant " + v + " in " + boxed.getName());
        }
        Converter converter = CONVERTERS.get(boxed);
        if (converter == null) {
            throw new IllegalArgumentException("no converter to " + type.getName());
        }
        return converter.convert(type, attribute, localizer);
    }

    /** True when convert knows the type. */
    static boolean converts(Class type) {
        Class boxed = box(type);
        return boxed == Integer.class || boxed.isEnum() || CONVERTERS.containsKey(boxed);
    }

    static Class box(Class type) {
        if (!type.isPrimitive()) return type;
        if (type == int.class) return Integer.class;
        if (type == boolean.class) return Boolean.class;
        if (type == double.class) return Double.class;
        if (type == float.class) return Float.class;
        if (type == long.class) return Long.class;
        if (type == char.class) return Character.class;
        if (type == short.class) return Short.class;
        if (type == byte.class) return Byte.class;
        return type;
    }

    /** A number ("12", "0x1f") or a named int constant ("CENTER", "SwingConstants.LEFT", "VK_A"). */
    static int toInt(String value, Class owner) {
        String v = value.trim();
        try {
            return Integer.decode(v);
        } catch (NumberFormatException e) {
            // not a number: a constant name
        }
        List<Class> holders = new ArrayList<Class>();
        String field = v;
        int dot = v.lastIndexOf('.');
        if (dot > 0) {
            field = v.substring(dot + 1);
            Class holder = findClass(v.substring(0, dot));
            if (holder != null) holders.add(holder);
        }
        if (owner != null) holders.add(owner);
        holders.addAll(Arrays.asList(CONSTANT_HOLDERS));
        for (String name : new String[]{field, field.toUpperCase(), "VK_" + field.toUpperCase()}) {
            for (Class holder : holders) {
                try {
                    Field f = holder.getField(name);
                    if (Modifier.isStatic(f.getModifiers()) && f.getType() == int.class) {
                        return f.getInt(null);
                    }
                } catch (Exception e) {
                    // not in this holder
                }
            }
        }
        throw new IllegalArgumentException("not a number or int constant: " + value);
    }

    private static Class findClass(String name) {
        for (String prefix : new String[]{"", "javax.swing.", "java.awt.", "java.awt.event.", "javax.swing.border."}) {
            try {
                return Class.forName(prefix + name);
            } catch (ClassNotFoundException e) {
                // try the next package
            }
        }
        return null;
    }

    /** Comma separated ints, at least count of them. */
    static int[] ints(String value, int count) {
        String v = value.trim();
        if (v.startsWith("(") && v.endsWith(")")) v = v.substring(1, v.length() - 1);
        String[] parts = v.split("\\s*,\\s*|\\s+");
        if (parts.length < count) throw new IllegalArgumentException("expected " + count + " numbers: " + value);
        int[] result = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            result[i] = toInt(parts[i], null);
        }
        return result;
    }

    /** "#rrggbb", "0xrrggbb", "r,g,b[,a]", a java.awt.Color constant name or a UIManager colour key. */
    static Color toColor(String value) {
        String v = value.trim();
        if (v.startsWith("#")) return new Color(Integer.parseInt(v.substring(1), 16), v.length() > 7);
        if (v.startsWith("0x") || v.startsWith("0X")) return new Color(Integer.parseInt(v.substring(2), 16), v.length() > 8);
        if (v.indexOf(',') > 0) {
            int[] c = ints(v, 3);
            return c.length > 3 ? new Color(c[0], c[1], c[2], c[3]) : new Color(c[0], c[1], c[2]);
        }
        try {
            Field f = Color.class.getField(v);
            if (f.getType() == Color.class) return (Color) f.get(null);
        } catch (Exception e) {
            // not a constant name
        }
        Color ui = UIManager.getColor(v);
        if (ui != null) return ui;
        throw new IllegalArgumentException("not a colour: " + value);
    }

    private static URL resource(String path, Localizer localizer) {
        String p = path.startsWith("/") ? path.substring(1) : path;
        URL url = localizer.getClassLoader().getResource(p);
        if (url == null) throw new IllegalArgumentException("no resource " + path);
        return url;
    }

    /**
     * EmptyBorder(t,l,b,r), EtchedBorder, LineBorder(#rrggbb or colour name[,thickness]), TitledBorder(key),
     * LoweredBevelBorder, RaisedBevelBorder, MatteBorder(t,l,b,r,colour), or "none".
     */
    static Border toBorder(String value, Localizer localizer) {
        String v = value.trim();
        String name = v;
        String args = "";
        int p = v.indexOf('(');
        if (p >= 0) {
            name = v.substring(0, p).trim();
            int q = v.lastIndexOf(')');
            args = v.substring(p + 1, q > p ? q : v.length()).trim();
        }
        String n = name.toLowerCase();
        if (n.equals("none") || n.equals("null")) return null;
        if (n.equals("emptyborder")) {
            if (args.length() == 0) return BorderFactory.createEmptyBorder();
            int[] i = ints(args, 4);
            return BorderFactory.createEmptyBorder(i[0], i[1], i[2], i[3]);
        }
        if (n.equals("etchedborder")) return BorderFactory.createEtchedBorder();
        if (n.equals("loweredbevelborder")) return BorderFactory.createLoweredBevelBorder();
        if (n.equals("raisedbevelborder")) return BorderFactory.createRaisedBevelBorder();
        if (n.equals("bevelborder")) {
            return BorderFactory.createBevelBorder("RAISED".equalsIgnoreCase(args) ? BevelBorder.RAISED : BevelBorder.LOWERED);
        }
        if (n.equals("lineborder")) {
            String[] parts = args.split("\\s*,\\s*");
            if (parts.length == 2) {
                return BorderFactory.createLineBorder(toColor(parts[0]), toInt(parts[1], null));
            }
            return BorderFactory.createLineBorder(args.length() == 0 ? Color.BLACK : toColor(args));
        }
        if (n.equals("titledborder")) {
            return BorderFactory.createTitledBorder(localizer.getString(args));
        }
        if (n.equals("matteborder")) {
            String[] parts = args.split("\\s*,\\s*", 5);
            if (parts.length < 5) throw new IllegalArgumentException("MatteBorder needs t,l,b,r,colour: " + value);
            return BorderFactory.createMatteBorder(toInt(parts[0], null), toInt(parts[1], null), toInt(parts[2], null),
                    toInt(parts[3], null), toColor(parts[4]));
        }
        throw new IllegalArgumentException("unknown border: " + value);
    }
}
