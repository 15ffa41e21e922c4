/*
 * Maps view classes to XML form descriptions read through SwiXML, and caches what it finds.
 * Loading the class runs the static block at its end, which registers the application's components
 * under tag names and a CardLayoutEx converter before any form is parsed. A class is resolved to
 * an XML resource by searching its superclass chain, then the interfaces of that chain. The URL is
 * cached per class, and the descriptor read from that document is cached per URL. The descriptor
 * comes from the controller class named in the document's root, or is built as an
 * ObjectPageFactory when that class gives none.
 */
package app;

import gnu.trove.THashMap;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Map;

import javax.swing.JFileChooser;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.swixml.LayoutConverterLibrary;

import rus.sketchpad.gui.TypeDescription;
import rus.sketchpad.gui.components.CardLayoutConverter;
import rus.sketchpad.gui.components.CardLayoutEx;
import rus.sketchpad.gui.components.CheckboxTitledPanel;
import rus.sketchpad.gui.components.ComboBoxEx;
import rus.sketchpad.gui.components.DimensionEditor;
import rus.sketchpad.gui.components.DoubleField;
import rus.sketchpad.gui.components.DoubleSpinner;
import rus.sketchpad.gui.components.ExpressionablePanel;
import rus.sketchpad.gui.components.FontsListBox;
import rus.sketchpad.gui.components.IntegerField;
import rus.sketchpad.gui.components.IntegerSpinner;
import rus.sketchpad.gui.components.IntervalEditor;
import rus.sketchpad.gui.components.ObjectChooserField;
import rus.sketchpad.gui.components.PanelEx;
import rus.sketchpad.gui.components.SmartLabel;
import rus.sketchpad.gui.components.TabbedPaneEx;
import rus.sketchpad.gui.components.TextAlignmentSelector;
import rus.sketchpad.gui.components.TextPaneHolder;
import rus.sketchpad.gui.components.TitledSeparator;
import rus.sketchpad.gui.components.colorchooser.ColorSelectionPanel;
import rus.sketchpad.gui.components.editors.richeditor.RichTextEditor;
import rus.sketchpad.gui.components.editors.richeditor.RichTextField;
import rus.sketchpad.gui.components.editors.richeditor.RichTextPane;
import rus.sketchpad.gui.components.expression.CalculatorPanel;
import rus.sketchpad.gui.components.expression.JSEditorPanel;
import rus.sketchpad.gui.dialogs.objects.ObjectViewControllerDescriptor;
import rus.sketchpad.gui.text.ui.RawTextPane;
import rus.sketchpad.gui.text.ui.TeXTextEditorEx;
import rus.sketchpad.gui.text.ui.TeXTextFieldEx;
import rus.sketchpad.helpers.IoUtils;
import rus.sketchpad.helpers.expressions.editorkit.AEEditorPane;

public class ObjectViewLoader {
    private static final Log log = LogFactory.getLog(ObjectViewLoader.class);

    public static final Namespace swixmlNamespace = Namespace.getNamespace("http://www.swixml.org/2007/Swixml");
    
    private ObjectViewLoader() {
    }

    /**
     * Makes repeated calls to registerComponents, including the one from the static block,
     * register only once; it is set after every tag is in place, so a failure part way leaves it
     * false and a later call starts over.
     */
    private static boolean initialized = false;

    /**
     * Class to resource URL; a class with no resource stores null, which get returns just as for
     * an absent key, so such a class is searched again on each call.
     */
    private static final Map resourceUrls = new THashMap();
    /**
     * URL to descriptor; a null from loadDescriptor is stored the same way, so that document is
     * parsed again on the next request.
     */
    private static final Map descriptors = new THashMap();

    /**
     * Binds each tag name used in the form XML to the class SwiXML instantiates for it; common
     * names such as label, panel, tabbedpane and combobox are bound here to the application's own
     * classes.
     */
    public static void registerComponents() {
        if (initialized) return;
        org.swixml.SwingTagLibrary tagLibrary = org.swixml.SwingTagLibrary.getInstance();

        tagLibrary.registerTag("checkbox-titled-panel", CheckboxTitledPanel.class);
        tagLibrary.registerTag("label", SmartLabel.class);
        tagLibrary.registerTag("color-panel", ColorSelectionPanel.class);
        tagLibrary.registerTag("fonts-list", FontsListBox.class);
        tagLibrary.registerTag("integer-field", IntegerField.class);
        tagLibrary.registerTag("integer-spinner", IntegerSpinner.class);
        tagLibrary.registerTag("double-field", DoubleField.class);
        tagLibrary.registerTag("double-spinner", DoubleSpinner.class);
        tagLibrary.registerTag("dimension-editor", DimensionEditor.class);

        tagLibrary.registerTag("rich-text-editor", RichTextEditor.class);
        tagLibrary.registerTag("rich-text-field", RichTextField.class);
        tagLibrary.registerTag("rich-text-pane", RichTextPane.class);

        tagLibrary.registerTag("object-chooser", ObjectChooserField.class);

        tagLibrary.registerTag("script-editor", JSEditorPanel.class);

        tagLibrary.registerTag("expression-panel", ExpressionablePanel.class);
        tagLibrary.registerTag("calculator-panel", CalculatorPanel.class);
        tagLibrary.registerTag("expression-editor-panel", AEEditorPane.class);

        tagLibrary.registerTag("raw-tex-editor", RawTextPane.class);
        tagLibrary.registerTag("tex-editor", TeXTextEditorEx.class);
        tagLibrary.registerTag("tex-field", TeXTextFieldEx.class);

        tagLibrary.registerTag("panel", PanelEx.class);
        tagLibrary.registerTag("tabbedpane", TabbedPaneEx.class);

        tagLibrary.registerTag("combobox", ComboBoxEx.class);

        tagLibrary.registerTag("titled-separator", TitledSeparator.class);

        tagLibrary.registerTag("text-pane-holder", TextPaneHolder.class);

        tagLibrary.registerTag("text-alignment-selector", TextAlignmentSelector.class);

        tagLibrary.registerTag("interval-editor", IntervalEditor.class);

        tagLibrary.registerTag("file-chooser", JFileChooser.class);

        // Layouts are looked up in SwiXML's separate layout library, not the tag library, so
        // CardLayoutEx gets its converter there.
        LayoutConverterLibrary.getInstance().register(CardLayoutEx.class, new CardLayoutConverter());

        initialized = true;
    }
                            
    /**
     * Only the URL is cached; the Document is parsed anew on each call.
     */
    public static Document loadDocument(Class clazz) throws JDOMException, IOException {
        return parseDocument(getResourceUrl(clazz));
    }

    public static URL getResourceUrl(Class clazz) {
        URL url = (URL) resourceUrls.get(clazz);
        if (null == url) {
            url = findResourceInHierarchy(clazz);
            resourceUrls.put(clazz, url);
        }
        return url;
    }

    /**
     * A missing attribute yields null, while a name that cannot be loaded makes Class.forName
     * throw ClassNotFoundException.
     */
    public static Class getControllerClass(Document document) throws ClassNotFoundException {
        String className = document.getRootElement().getAttributeValue("controller-class");
        return null == className ? null : Class.forName(className);
    }

    public static ObjectViewControllerDescriptor getDescriptor(Class clazz) {
        return getDescriptorForUrl(getResourceUrl(clazz));
    }

    /**
     * Returns null when the document cannot be parsed or its controller class cannot be loaded.
     */
    public static ObjectViewControllerDescriptor getDescriptorForUrl(URL url) {
        ObjectViewControllerDescriptor descriptor = (ObjectViewControllerDescriptor)descriptors.get(url);
        if (null == descriptor) {
            descriptor = loadDescriptor(url);
            descriptors.put(url, descriptor);
        }
        return descriptor;
    }

    private static ObjectViewControllerDescriptor loadDescriptor(URL url) {
        Document document;
        Class controllerClass;
        try {
            document = parseDocument(url);
            controllerClass = getControllerClass(document);
        } catch (Exception e) {
            return null;
        }
        // A page that names no controller (the construction defaults, the application settings) is
        // bound without one, as ComponentBinder.loadForm allows.
        if (controllerClass == null) {
            return new ObjectPageFactory(null, document, null);
        }
        // getField finds public fields only, inherited ones included, and get(null) reads the
        // field as a static one.
        try {
            Field field = controllerClass.getField("CONTROLLER_DESCRIPTOR");
            return (ObjectViewControllerDescriptor)field.get(null);
        } catch (Exception e) {
            String errorMessage = "Failed to load ObjectViewControllerDescriptor for property editor sheet " + url;
            // A controller without the field falls back quietly; any other failure, such as a
            // value of the wrong type, is logged before the same fallback.
            if (!(e instanceof NoSuchFieldException)) {
                log.warn(errorMessage, e);
            }
            return new ObjectPageFactory(controllerClass, document, null);
        }
    }

    private static URL findResourceInHierarchy(final Class clazz) {
        for (Class currentClass = clazz; null != currentClass; currentClass = currentClass.getSuperclass()) {
            URL url = findClassResource(currentClass);
            if (null != url) return url;
        }
        for (Class currentClass = clazz; null != currentClass; currentClass = currentClass.getSuperclass()) {
            Class[] interfaces = currentClass.getInterfaces();
            for (Class anInterface : interfaces) {
                URL url = findClassResource(anInterface);
                if (null != url) return url;
            }
        }
        return null;
    }

    public static Document parseDocument(URL url) throws IOException, JDOMException {
        return new SAXBuilder().build(url);
    }

    /**
     * A TypeDescription annotation's description is used as the resource path, which
     * Class.getResource resolves relative to the class's package unless it begins with a slash;
     * otherwise the name from IoUtils.classNameOf plus .xml is looked up the same way.
     */
    public static URL findClassResource(final Class clazz) {
        TypeDescription desc = (TypeDescription)clazz.getAnnotation(TypeDescription.class);
        if (desc != null) {
          log.info("annotated xul:" + desc.description());
          return clazz.getResource(desc.description());
        }else{
        final String resourceName = IoUtils.classNameOf(clazz) + ".xml";
        return clazz.getResource(resourceName);
        }
    }


    static {
        // Runs on class load, so the tags are registered before any method here parses a form.
        ObjectViewLoader.registerComponents();
    }

}
