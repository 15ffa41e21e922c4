// Stands in for SwiXML 2.0's engine (org.swixml.SwingEngine, JDOM based; the registry's swixml 1.5 and
// 2.5 lack calls and layout forms that the project uses): renders an XML layout into Swing components
// (tags from SwingTagLibrary, layouts, constraints, attributes as bean properties or client
// properties), registers them by id, hands them to the client's fields of the same name and localizes
// their texts through Localizer.
package org.swixml;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileNotFoundException;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JMenuBar;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.RootPaneContainer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

public class SwingEngine {
    private static final Log log = LogFactory.getLog(SwingEngine.class);

    /** Bundle used for texts until a layout names its own with bundle="...". */
    public static final String DEFAULT_BUNDLE = "resources/message_resources";

    /** Attributes the engine handles itself; all others are properties or client properties. */
    private static final List<String> ENGINE_ATTRIBUTES = java.util.Arrays.asList(
            "id", "refid", "layout", "constraints", "bundle", "locale", "action", "tabtitle", "tabtooltip");

    private static Frame appFrame;
    private static Locale defaultLocale;

    private final Object client;
    private final Localizer localizer = new Localizer();
    private final Map<String, Component> idMap = new LinkedHashMap<String, Component>();
    private final List<Component> components = new ArrayList<Component>();

    public SwingEngine(Object client) {
        this.client = client;
        if (client != null && client.getClass().getClassLoader() != null) {
            localizer.setClassLoader(client.getClass().getClassLoader());
        }
        if (defaultLocale != null) {
            localizer.setLocale(defaultLocale);
        }
        setBundle(DEFAULT_BUNDLE);
    }

    public static void setAppFrame(Frame frame) {
        appFrame = frame;
    }

    public static Frame getAppFrame() {
        return appFrame;
    }

    /** Locale of the localizers of engines created from now on. */
    public static void setDefaultLocale(Locale locale) {
        defaultLocale = locale;
    }

    public Object getClient() {
        return client;
    }

    public Localizer getLocalizer() {
        return localizer;
    }

    // ----- rendering

    /** Builds the layout read from reader; its root element becomes the returned container. */
    public Container render(Reader reader) throws Exception {
        return render(new SAXBuilder().build(reader));
    }

    /** Builds the document; its root element becomes the returned container. */
    public Container render(Document document) {
        try {
            Object root = build(document.getRootElement(), null);
            injectFields();
            return (Container) root;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Can't render form: " + e.getMessage(), e);
        }
    }

    /** Inserts the layout found at a class-path resource path into the container. */
    public Container insert(String resourcePath, Container container) throws Exception {
        String path = resourcePath.startsWith("/") ? resourcePath.substring(1) : resourcePath;
        URL url = localizer.getClassLoader().getResource(path);
        if (url == null) {
            throw new FileNotFoundException("Can't find class path resource " + resourcePath);
        }
        return insert(url, container);
    }

    /** Inserts the layout read from url into the container. */
    public Container insert(URL url, Container container) throws Exception {
        return insert(new SAXBuilder().build(url), container);
    }

    /**
     * The root element stands for the container itself: its attributes and layout are applied to
     * the container and its children are added to it.
     */
    public Container insert(Document document, Container container) {
        try {
            build(document.getRootElement(), container);
            injectFields();
            return container;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Can't insert form: " + e.getMessage(), e);
        }
    }

    /** Forgets all components and ids of earlier renders. */
    public void cleanup() {
        idMap.clear();
        components.clear();
    }

    // ----- lookup

    public Component find(String id) {
        return idMap.get(id);
    }

    /** id -> component, in document order. */
    public Map getIdMap() {
        return idMap;
    }

    public Iterator getIdComponentItertor() {
        return idMap.values().iterator();
    }

    /** Every component the engine built (and the containers it inserted into), in document order. */
    public Iterator getAllComponentItertor() {
        return components.iterator();
    }

    // ----- building

    private Object build(Element element, Object target) throws Exception {
        Object obj = target != null ? target : create(element);
        if (obj instanceof Component) {
            components.add((Component) obj);
        }
        String bundle = element.getAttributeValue("bundle");
        if (bundle != null) {
            setBundle(bundle);
        }
        String locale = element.getAttributeValue("locale");
        if (locale != null) {
            localizer.setLocale(Locale.forLanguageTag(locale.replace('_', '-')));
        }
        applyLayout(obj, element);
        // The action goes first: setAction resets text, icon and enabled state from the action.
        String action = element.getAttributeValue("action");
        if (action != null) {
            bindAction(obj, action);
        }
        for (Object o : element.getAttributes()) {
            Attribute attr = (Attribute) o;
            if (!ENGINE_ATTRIBUTES.contains(attr.getName().toLowerCase())) {
                applyAttribute(obj, attr);
            }
        }
        String id = element.getAttributeValue("id");
        if (id != null && obj instanceof Component) {
            idMap.put(id, (Component) obj);
        }
        int index = 0;
        List children = element.getChildren();
        for (Object o : children) {
            Element child = (Element) o;
            String tag = child.getName().toLowerCase();
            if (tag.equals("layout")) {
                continue;
            } else if (tag.equals("item")) {
                addItem(obj, child);
            } else if (tag.equals("buttongroup")) {
                ButtonGroup group = new ButtonGroup();
                for (Object g : child.getChildren()) {
                    Element member = (Element) g;
                    Object button = build(member, null);
                    addChild(obj, button, member, index++);
                    if (button instanceof AbstractButton) {
                        group.add((AbstractButton) button);
                    }
                }
            } else {
                addChild(obj, build(child, null), child, index++);
            }
        }
        String text = element.getTextTrim();
        if (children.isEmpty() && text.length() > 0) {
            setProperty(obj, new Attribute("text", text));
        }
        return obj;
    }

    private Object create(Element element) throws Exception {
        String tag = element.getName().toLowerCase();
        if (tag.equals("hbox")) return Box.createHorizontalBox();
        if (tag.equals("vbox")) return Box.createVerticalBox();
        if (tag.equals("glue")) return Box.createGlue();
        if (tag.equals("hglue")) return Box.createHorizontalGlue();
        if (tag.equals("vglue")) return Box.createVerticalGlue();
        if (tag.equals("hstrut")) return Box.createHorizontalStrut(intAttribute(element, "width", 0));
        if (tag.equals("vstrut")) return Box.createVerticalStrut(intAttribute(element, "height", 0));
        if (tag.equals("rigidarea")) {
            return Box.createRigidArea(new java.awt.Dimension(intAttribute(element, "width", 0), intAttribute(element, "height", 0)));
        }
        Class cls = SwingTagLibrary.getInstance().getTagClass(tag);
        if (cls == null) {
            throw new IllegalArgumentException("Unknown tag <" + element.getName() + ">");
        }
        return cls.getDeclaredConstructor().newInstance();
    }

    private static int intAttribute(Element element, String name, int def) {
        String v = element.getAttributeValue(name);
        return v == null ? def : Converters.toInt(v, null);
    }

    private void setBundle(String bundle) {
        try {
            localizer.setResourceBundle(bundle);
        } catch (MissingResourceException e) {
            log.debug("No resource bundle " + bundle + ", texts stay as written");
        }
    }

    /** A property setter when the component has one for the value, else a client property. */
    private void applyAttribute(Object obj, Attribute attr) {
        if (setProperty(obj, attr)) {
            return;
        }
        if (obj instanceof JComponent) {
            ((JComponent) obj).putClientProperty(attr.getName(), attr.getValue());
        } else {
            log.debug("Attribute " + attr.getName() + " ignored on " + obj.getClass().getName());
        }
    }

    private boolean setProperty(Object obj, Attribute attr) {
        String setter = "set" + attr.getName();
        List<Method> candidates = new ArrayList<Method>();
        for (Method m : obj.getClass().getMethods()) {
            if (m.getParameterTypes().length == 1 && m.getName().equalsIgnoreCase(setter)
                    && Converters.converts(m.getParameterTypes()[0])) {
                candidates.add(m);
            }
        }
        // Specific types first, then String, then Object.
        Collections.sort(candidates, new Comparator<Method>() {
            public int compare(Method a, Method b) {
                return rank(a.getParameterTypes()[0]) - rank(b.getParameterTypes()[0]);
            }
        });
        for (Method m : candidates) {
            Object value;
            try {
                value = Converters.convert(m.getParameterTypes()[0], attr, localizer, obj.getClass());
            } catch (Exception e) {
                continue;
            }
            try {
                m.invoke(obj, value);
            } catch (InvocationTargetException e) {
                log.warn("Error setting " + attr.getName() + "=\"" + attr.getValue() + "\" on "
                        + obj.getClass().getName() + ": " + e.getCause());
            } catch (Exception e) {
                log.warn("Can't set " + attr.getName() + " on " + obj.getClass().getName() + ": " + e);
            }
            return true;
        }
        return false;
    }

    private static int rank(Class type) {
        if (type == Object.class) return 3;
        if (type == String.class) return 2;
        if (type == char.class || type == Character.class) return 1;
        return 0;
    }

    // ----- layouts and constraints

    private static Container layoutTarget(Object obj) {
        if (obj instanceof RootPaneContainer) {
            return ((RootPaneContainer) obj).getContentPane();
        }
        return obj instanceof Container ? (Container) obj : null;
    }

    private void applyLayout(Object obj, Element element) {
        Container target = layoutTarget(obj);
        if (target == null) {
            return;
        }
        Attribute attr = element.getAttribute("layout");
        Element layoutElement = null;
        for (Object o : element.getChildren()) {
            if (((Element) o).getName().equalsIgnoreCase("layout")) {
                layoutElement = (Element) o;
            }
        }
        if (attr == null && layoutElement == null) {
            return;
        }
        LayoutManager layout;
        if (attr != null) {
            String spec = attr.getValue().trim();
            String name = spec;
            String args = "";
            int p = spec.indexOf('(');
            if (p >= 0) {
                name = spec.substring(0, p).trim();
                int q = spec.lastIndexOf(')');
                args = spec.substring(p + 1, q > p ? q : spec.length());
            }
            LayoutConverter converter = LayoutConverterLibrary.getInstance().getLayoutConverterByID(name);
            if (converter != null) {
                layout = converter.convertLayoutAttribute(attr);
            } else if (name.equalsIgnoreCase("formlayout")) {
                layout = builtinLayout(name, split(args, ';'), target);
            } else {
                layout = builtinLayout(name, split(args, ','), target);
            }
        } else {
            String type = layoutElement.getAttributeValue("type", "");
            LayoutConverter converter = LayoutConverterLibrary.getInstance().getLayoutConverterByID(type);
            if (converter != null) {
                layout = converter.convertLayoutElement(layoutElement);
            } else {
                layout = builtinLayout(type, elementArgs(type, layoutElement), target);
            }
        }
        target.setLayout(layout);
    }

    /** Positional arguments of a builtin layout from the attributes of a layout element. */
    private static List<String> elementArgs(String type, Element e) {
        String t = type.toLowerCase();
        String[] names;
        String[] defaults;
        if (t.equals("flowlayout")) {
            names = new String[]{"align", "hgap", "vgap"};
            defaults = new String[]{"CENTER", "5", "5"};
        } else if (t.equals("gridlayout")) {
            names = new String[]{"rows", "columns", "hgap", "vgap"};
            defaults = new String[]{"1", "0", "0", "0"};
        } else if (t.equals("boxlayout")) {
            names = new String[]{"axis"};
            defaults = new String[]{"X_AXIS"};
        } else if (t.equals("formlayout")) {
            names = new String[]{"columns", "rows"};
            defaults = new String[]{"", ""};
        } else {
            names = new String[]{"hgap", "vgap"};
            defaults = new String[]{"0", "0"};
        }
        List<String> args = new ArrayList<String>();
        for (int i = 0; i < names.length; i++) {
            args.add(e.getAttributeValue(names[i], defaults[i]));
        }
        return args;
    }

    private static LayoutManager builtinLayout(String name, List<String> args, Container target) {
        String n = name.toLowerCase();
        int[] v = new int[args.size()];
        if (!n.equals("formlayout")) {
            for (int i = 0; i < v.length; i++) {
                v[i] = Converters.toInt(args.get(i), n.equals("boxlayout") ? BoxLayout.class : FlowLayout.class);
            }
        }
        if (n.equals("borderlayout")) {
            return v.length >= 2 ? new BorderLayout(v[0], v[1]) : new BorderLayout();
        } else if (n.equals("flowlayout")) {
            if (v.length >= 3) return new FlowLayout(v[0], v[1], v[2]);
            return v.length == 1 ? new FlowLayout(v[0]) : new FlowLayout();
        } else if (n.equals("gridlayout")) {
            if (v.length >= 4) return new GridLayout(v[0], v[1], v[2], v[3]);
            return v.length >= 2 ? new GridLayout(v[0], v[1]) : new GridLayout();
        } else if (n.equals("gridbaglayout")) {
            return new GridBagLayout();
        } else if (n.equals("cardlayout")) {
            return v.length >= 2 ? new CardLayout(v[0], v[1]) : new CardLayout();
        } else if (n.equals("boxlayout")) {
            return new BoxLayout(target, v.length >= 1 ? v[0] : BoxLayout.X_AXIS);
        } else if (n.equals("formlayout")) {
            String columns = args.size() > 0 ? args.get(0) : "";
            String rows = args.size() > 1 ? args.get(1) : "";
            return new FormLayout(columns, rows);
        } else if (n.equals("null") || n.equals("absolute")) {
            return null;
        }
        throw new IllegalArgumentException("Unknown layout " + name);
    }

    /** Splits at separators that are not inside parentheses; empty text gives no parts. */
    private static List<String> split(String text, char separator) {
        List<String> parts = new ArrayList<String>();
        if (text.trim().length() == 0) {
            return parts;
        }
        int depth = 0;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '(') depth++;
            else if (ch == ')') depth--;
            else if (ch == separator && depth == 0) {
                parts.add(text.substring(start, i).trim());
                start = i + 1;
            }
        }
        parts.add(text.substring(start).trim());
        return parts;
    }

    private Object constraints(Container parent, Attribute attr) {
        LayoutManager layout = parent.getLayout();
        String v = attr.getValue().trim();
        if (layout == null) {
            return null;
        }
        LayoutConverter converter = LayoutConverterLibrary.getInstance().getLayoutConverter(layout.getClass());
        if (converter != null) {
            return converter.convertConstraintsAttribute(attr);
        }
        if (layout instanceof BorderLayout) {
            String key = v.toUpperCase();
            if (key.startsWith("BORDERLAYOUT.")) key = key.substring("BORDERLAYOUT.".length());
            try {
                return BorderLayout.class.getField(key).get(null);
            } catch (Exception e) {
                return v;
            }
        }
        if (layout instanceof GridBagLayout) {
            return gridBagConstraints(v);
        }
        if (layout instanceof FormLayout) {
            return new CellConstraints(v);
        }
        return v;
    }

    /** "gridx=0, gridy=1, weightx=1.0, fill=HORIZONTAL, anchor=WEST, insets=(2,2,2,2)". */
    private static GridBagConstraints gridBagConstraints(String spec) {
        GridBagConstraints c = new GridBagConstraints();
        for (String part : split(spec, ',')) {
            int eq = part.indexOf('=');
            if (eq < 0) continue;
            String key = part.substring(0, eq).trim().toLowerCase();
            String value = part.substring(eq + 1).trim();
            if (key.equals("weightx")) c.weightx = Double.parseDouble(value);
            else if (key.equals("weighty")) c.weighty = Double.parseDouble(value);
            else if (key.equals("insets")) {
                int[] i = Converters.ints(value, 4);
                c.insets = new java.awt.Insets(i[0], i[1], i[2], i[3]);
            } else {
                int n = Converters.toInt(value, GridBagConstraints.class);
                if (key.equals("gridx")) c.gridx = n;
                else if (key.equals("gridy")) c.gridy = n;
                else if (key.equals("gridwidth")) c.gridwidth = n;
                else if (key.equals("gridheight")) c.gridheight = n;
                else if (key.equals("fill")) c.fill = n;
                else if (key.equals("anchor")) c.anchor = n;
                else if (key.equals("ipadx")) c.ipadx = n;
                else if (key.equals("ipady")) c.ipady = n;
            }
        }
        return c;
    }

    private void addChild(Object parent, Object child, Element childElement, int index) {
        if (!(child instanceof Component)) {
            return;
        }
        Component component = (Component) child;
        Attribute constraintsAttr = childElement.getAttribute("constraints");
        if (parent instanceof JTabbedPane) {
            String title = childElement.getAttributeValue("tabtitle", childElement.getAttributeValue("title", component.getName()));
            String tip = childElement.getAttributeValue("tabtooltip");
            ((JTabbedPane) parent).addTab(title == null ? null : localizer.getString(title), null, component,
                    tip == null ? null : localizer.getString(tip));
        } else if (parent instanceof JScrollPane) {
            ((JScrollPane) parent).setViewportView(component);
        } else if (parent instanceof JSplitPane) {
            String side = constraintsAttr == null ? null : constraintsAttr.getValue().trim().toLowerCase();
            boolean first = side == null ? index == 0 : side.equals("left") || side.equals("top");
            if (first) {
                ((JSplitPane) parent).setLeftComponent(component);
            } else {
                ((JSplitPane) parent).setRightComponent(component);
            }
        } else if (component instanceof JMenuBar && parent instanceof RootPaneContainer) {
            ((RootPaneContainer) parent).getRootPane().setJMenuBar((JMenuBar) component);
        } else if (component instanceof JPopupMenu && parent instanceof JComponent) {
            ((JComponent) parent).setComponentPopupMenu((JPopupMenu) component);
        } else {
            Container container = layoutTarget(parent);
            if (container == null) {
                log.warn("<" + childElement.getName() + "> placed in a non-container " + parent.getClass().getName());
                return;
            }
            Object constraints = constraintsAttr == null ? null : constraints(container, constraintsAttr);
            if (constraints == null) {
                container.add(component);
            } else {
                container.add(component, constraints);
            }
        }
    }

    /** An item of a combobox or list: text="key" or the element's text, localized. */
    private void addItem(Object parent, Element item) {
        String key = item.getAttributeValue("text", item.getTextTrim());
        String text = localizer.getString(key);
        if (parent instanceof JComboBox) {
            ((JComboBox) parent).addItem(text);
        } else if (parent instanceof JList) {
            JList list = (JList) parent;
            if (!(list.getModel() instanceof DefaultListModel)) {
                list.setModel(new DefaultListModel());
            }
            ((DefaultListModel) list.getModel()).addElement(text);
        }
    }

    // ----- client

    /**
     * action="name": the client's field or getter of that name holding an Action (or
     * ActionListener), else a client method of that name taking nothing or an ActionEvent.
     */
    private void bindAction(final Object obj, String name) {
        if (client == null) {
            return;
        }
        Object handler = null;
        Field field = findField(client.getClass(), name);
        try {
            if (field != null) {
                field.setAccessible(true);
                handler = field.get(client);
            } else {
                Method getter = client.getClass().getMethod("get" + Character.toUpperCase(name.charAt(0)) + name.substring(1));
                handler = getter.invoke(client);
            }
        } catch (Exception e) {
            // no such field or getter
        }
        try {
            if (handler instanceof Action) {
                obj.getClass().getMethod("setAction", Action.class).invoke(obj, handler);
                return;
            }
            if (handler instanceof ActionListener) {
                obj.getClass().getMethod("addActionListener", ActionListener.class).invoke(obj, handler);
                return;
            }
            final Method method = findActionMethod(client.getClass(), name);
            if (method != null) {
                method.setAccessible(true);
                ActionListener listener = new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        try {
                            if (method.getParameterTypes().length == 0) {
                                method.invoke(client);
                            } else {
                                method.invoke(client, e);
                            }
                        } catch (InvocationTargetException ex) {
                            throw new RuntimeException(ex.getCause());
                        } catch (IllegalAccessException ex) {
                            throw new RuntimeException(ex);
                        }
                    }
                };
                obj.getClass().getMethod("addActionListener", ActionListener.class).invoke(obj, listener);
                return;
            }
        } catch (Exception e) {
            log.warn("Can't bind action " + name + " to " + obj.getClass().getName() + ": " + e);
            return;
        }
        log.warn("Unresolved action '" + name + "' in " + client.getClass().getName());
    }

    private static Method findActionMethod(Class cls, String name) {
        for (Class c = cls; c != null && !isPlatformClass(c); c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                Class[] params = m.getParameterTypes();
                if (m.getName().equals(name) && (params.length == 0 || params.length == 1 && params[0] == ActionEvent.class)) {
                    return m;
                }
            }
        }
        return null;
    }

    private static Field findField(Class cls, String name) {
        for (Class c = cls; c != null && !isPlatformClass(c); c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        return null;
    }

    private static boolean isPlatformClass(Class c) {
        String n = c.getName();
        return n.startsWith("java.") || n.startsWith("javax.");
    }

    /** Components with an id go into the client's non-static, non-final field of that name and a fitting type. */
    private void injectFields() {
        if (client == null) {
            return;
        }
        for (Map.Entry<String, Component> entry : idMap.entrySet()) {
            Field field = findField(client.getClass(), entry.getKey());
            if (field == null || Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())
                    || !field.getType().isInstance(entry.getValue())) {
                continue;
            }
            try {
                field.setAccessible(true);
                field.set(client, entry.getValue());
            } catch (Exception e) {
                log.debug("Can't set field " + entry.getKey() + " of " + client.getClass().getName() + ": " + e);
            }
        }
    }
}
