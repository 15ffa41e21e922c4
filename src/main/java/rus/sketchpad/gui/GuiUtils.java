/*
 * Collects static Swing helpers for the sketchpad GUI: shared number formatters, look-and-feel
 * setup, dialog placement, menu and help lookups, and a crash handler for exceptions on the AWT
 * event thread. Loading the class registers the custom SwiXML tags, extends the MathML DTD and
 * installs the MathML editor kit for HTML, so these are in place before any form is built. Forms
 * are bound by bindComponents, which walks a SwiXML id map and ties each component to the
 * same-named property of an IBeanModel. For an unhandled container it loads the descriptor of the
 * property's type, inserts it and recurses with the nested model. assignComponents instead copies
 * components into matching writable properties of a plain bean.
 */
package rus.sketchpad.gui;

import com.jgoodies.binding.adapter.Bindings;
import com.jgoodies.binding.adapter.ComboBoxAdapter;
import com.jgoodies.binding.beans.PropertyConnector;
import com.jgoodies.binding.list.SelectionInList;
import com.jgoodies.binding.value.ValueModel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.event.KeyEvent;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.RootPaneContainer;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.JTextComponent;
import javax.swing.text.NumberFormatter;
import javax.swing.text.StyledDocument;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.swixml.SwingEngine;
import org.swixml.SwingTagLibrary;

import rus.sketchpad.global.IApplicationGlobal;
import rus.sketchpad.global.IWorkbook;
import rus.sketchpad.global.SketchpadApplication;
import rus.sketchpad.gui.components.ColorSelectionAdapter;
import rus.sketchpad.gui.components.colorchooser.ColorSelectionPanel;
import rus.sketchpad.gui.components.DimensionEditor;
import rus.sketchpad.gui.components.DoubleField;
import rus.sketchpad.gui.components.DoubleSpinner;
import rus.sketchpad.gui.components.ExpressionablePanel;
import rus.sketchpad.gui.components.FontSelectionAdapter;
import rus.sketchpad.gui.components.FontSelectionPanel;
import rus.sketchpad.gui.components.IntegerField;
import rus.sketchpad.gui.components.IntegerSpinner;
import rus.sketchpad.gui.components.ObjectChooserField;
import rus.sketchpad.gui.components.StyledDocumentAdapter;
import rus.sketchpad.gui.components.editors.richeditor.RichTextEditor;
import rus.sketchpad.gui.components.editors.richeditor.RichTextPane;
import rus.sketchpad.gui.components.editors.simpleeditor.SimpleEditor;
import rus.sketchpad.gui.components.expression.CalculatorPanel;
import rus.sketchpad.gui.components.expression.JSEditorPanel;
import rus.sketchpad.gui.mathml.editorkit.MathMLEditorKit;
import rus.sketchpad.helpers.Commons;
import rus.sketchpad.helpers.EnumType;
import rus.sketchpad.helpers.binding.IBeanModel;
import rus.sketchpad.helpers.binding.BindingHelper;
import rus.sketchpad.helpers.expressions.editorkit.AEEditorPane;
import app.resource.ResourceFactory;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.view.TextMode;
import rus.sketchpad.view.ViewHelpers;

public final class GuiUtils
{
  private static final Log LOG = LogFactory.getLog(GuiUtils.class);
  /**
   * Pattern gives at least one integer digit and one to four fraction digits: 2 formats as "2.0",
   * 3.14159 as "3.1416".
   */
  public static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("########0.0###");

  static
  {
    DecimalFormatSymbols decimalFormatSymbols = DECIMAL_FORMAT.getDecimalFormatSymbols();
    // Forces '.' as the decimal separator whatever the default locale, so text written and parsed
    // through this format stays the same across locales.
    decimalFormatSymbols.setDecimalSeparator('.');
    DECIMAL_FORMAT.setDecimalFormatSymbols(decimalFormatSymbols);
  }

  /**
   * Shares DECIMAL_FORMAT, so it uses the '.' separator fixed in the block above; that block runs
   * first because static initializers run in textual order.
   */
  public static final NumberFormatter DOUBLE_FORMATTER = new NumberFormatter(DECIMAL_FORMAT);

  static
  {
    // With Double as value class, parsed text is returned as a Double rather than whatever Number
    // the format produces.
    DOUBLE_FORMATTER.setValueClass(Double.class);
  }

  public static final NumberFormatter INTEGER_FORMATTER = new NumberFormatter(new DecimalFormat("########0"));

  static
  {
    // Makes parsed text come back as an Integer, matching primitive int properties bound in
    // bindComponent.
    INTEGER_FORMATTER.setValueClass(Integer.class);
  }

  /**
   * Guards initTagLibrary so the tags are registered once per class load.
   */
  private static boolean tagLibraryInitialized = false;

  static
  {
    // Tags must be registered before any SwiXML descriptor using them is inserted; doing it at
    // class load covers forms built through this class.
    initTagLibrary();
    try
    {
      MathMLEditorKit.extendDTD();
    }
    catch (IOException ex)
    {
      // A failed DTD extension is only logged; the editor kit is still registered below.
      LOG.error("Error in extending DTD", ex);
    }
    // Registering by class name makes JEditorPanes that later switch to the HTML content type
    // create a MathMLEditorKit.
    JEditorPane.registerEditorKitForContentType(TextMode.HTML.getContentType(), MathMLEditorKit.class.getName());

    try
    {
      // Names this class so the AWT event dispatch thread, which reads this property, can
      // instantiate it with its no-argument constructor and pass uncaught event exceptions to
      // handle.
      System.setProperty("sun.awt.exception.handler", GuiUtils.class.getName());
    }
    catch (Throwable ex)
    {
      LOG.warn("Can't set error handler on AWT event queue:" + ex.getMessage());
    }
  }

  /**
   * Called per uncaught event-thread exception. It stops all timer tasks, undoes the last edit of
   * the active sheet if there is one, saves the workbook to CRASH_FILE_NAME and then shows the
   * stack trace. If any of these steps throws, it shows an error dialog over the root frame,
   * clears the workbook and repaints the canvas instead.
   */
  public void handle(Throwable throwable)
  {
    LOG.error("Unhandled error", throwable);
    IWorkbook workbook = SketchpadApplication.getApplication().getWorkbook();
    IApplicationGlobal global = SketchpadApplication.getApplication();
    // Timers are stopped before the undo and save so no scheduled task changes the construction
    // while it is written.
    global.getActionDispatcher().getTimer().stopAllTasks();
    try
    {
      if (workbook.getActiveSheet().getUndoManager().canUndo())
      {
        workbook.getActiveSheet().getUndoManager().undo();
      }
      // CRASH_FILE_NAME is relative, so the file lands in the process's working directory.
      workbook.save(ResourceFactory.filePackage(new File(CRASH_FILE_NAME)), global.getGlobalFactory());
      ViewHelpers.showStackTrace(throwable);
    }
    catch (Exception ex)
    {
      ViewHelpers.showErrorDialog(getRootFrame(), "Some error happened, and construction can't be saved:" + ex.getMessage());
      workbook.clear();
      global.getViewManager().getViewCanvas().queueRepaint();
    }
  }

  public static final String ENABLED = "enabled";

  /**
   * Maps SwiXML tag names to the sketchpad's custom components, so descriptors can use tags such
   * as integer-field; repeated calls do nothing.
   */
  public static void initTagLibrary()
  {
    if (!tagLibraryInitialized)
    {
      SwingTagLibrary tl = SwingTagLibrary.getInstance();
      tl.registerTag("color-panel", ColorSelectionPanel.class);
      tl.registerTag("font-panel", FontSelectionPanel.class);

      tl.registerTag("integer-field", IntegerField.class);
      tl.registerTag("integer-spinner", IntegerSpinner.class);
      tl.registerTag("double-field", DoubleField.class);
      tl.registerTag("double-spinner", DoubleSpinner.class);
      tl.registerTag("dimension-editor", DimensionEditor.class);
      tl.registerTag("simple-editor", SimpleEditor.class);
      tl.registerTag("rich-text-editor", RichTextEditor.class);
      tl.registerTag("rich-text-pane", RichTextPane.class);
      tl.registerTag("object-chooser", ObjectChooserField.class);
      tl.registerTag("script-editor", JSEditorPanel.class);
      tl.registerTag("expression-panel", ExpressionablePanel.class);
      tl.registerTag("calculator-panel", CalculatorPanel.class);
      tl.registerTag("expression-editor-panel", AEEditorPane.class);

      tagLibraryInitialized = true;
    }
  }

  /**
   * Parent for dialogs opened from static code such as handle; stays null until setRootFrame is
   * called.
   */
  private static Frame rootFrame = null;

  public static Frame getRootFrame()
  {
    return rootFrame;
  }

  public static void setRootFrame(Frame rootFrame)
  {
    GuiUtils.rootFrame = rootFrame;
  }

  public static Document findSwixmlDescriptor(Class clazz) throws IOException, JDOMException
  {
    Class tmp = clazz;
    do
    {
      URL url = getXULFileNameByClass(tmp);
      if (url != null)
      {
        SAXBuilder builder = new SAXBuilder();
        return builder.build(url);
      }
      tmp = tmp.getSuperclass();
    } while (tmp != null);
    tmp = clazz;
    do
    {
      Class[] interfaces = tmp.getInterfaces();
      for (int i = 0; i < interfaces.length; i++)
      {
        Class anInterface = interfaces[i];
        URL url = getXULFileNameByClass(anInterface);
        if (url != null)
        {
          SAXBuilder builder = new SAXBuilder();
          return builder.build(url);
        }
      }
      tmp = tmp.getSuperclass();
    } while (tmp != null);
    return null;
  }

  public static Document getSwixmlDescriptor(URL url) throws IOException, JDOMException {
      SAXBuilder builder = new SAXBuilder();
      return builder.build(url);
  }

  /**
   * getResource resolves the bare name against the class's own package, so the descriptor must sit
   * in the same package as the class.
   */
  private static URL getXULFileNameByClass(Class clazz)
  {
    String shortName = Commons.getShortClassName(clazz);
    return clazz.getResource(shortName + ".xml");
  }

  /**
   * For each id in the map it sets the bean property of that name to the component, but only when
   * the property is writable and its type accepts the component. Other ids are skipped, and
   * failures are logged so the remaining entries are still assigned.
   */
  public static void assignComponents(Map map, Object bean)
  {
    for (Iterator iterator = map.keySet().iterator(); iterator.hasNext();)
    {
      String id = (String) iterator.next();
      Component component = (Component) map.get(id);

      try
      {
        Class result = PropertyUtils.getPropertyType(bean, id);
        if (result != null)
        {
          PropertyDescriptor descr = PropertyUtils.getPropertyDescriptor(bean, id);
          if (descr != null)
          {
            if (descr.getWriteMethod() != null)
            {
              if (descr.getPropertyType().isInstance(component))
              {
                PropertyUtils.setProperty(bean, descr.getName(), component);
              }
            }
          }
        }
      }
      catch (Exception ex)
      {
        LOG.warn("Error accessing property '" + id + "' of '" + bean + "' -> " + ex.getMessage());
      }
    }
  }

  /**
   * Ties one component to a model property and returns whether the component kind was recognised.
   * The order of tests matters: custom components come before the Swing classes they may extend,
   * and JFormattedTextField before JTextComponent, which it extends. Names starting with "$" and
   * properties with no type return false.
   */
  private static boolean bindComponent(String propertyName, Component component, IBeanModel model)
  {
    if (propertyName.startsWith("$")) {
         return false;
    }
    Class clazz = model.getPropertyType(propertyName);
    if (clazz == null) {
         return false;
    }
    boolean handled = true;
    if (component instanceof ColorSelectionPanel)
    {
      ColorSelectionPanel sel = (ColorSelectionPanel) component;
      ValueModel valueModel = model.getValueModel(propertyName);
      ColorSelectionAdapter colorSelectionAdapter = new ColorSelectionAdapter(valueModel);
      sel.setModel(colorSelectionAdapter);
    }
    else if (component instanceof FontSelectionPanel)
    {
      FontSelectionPanel sel = (FontSelectionPanel) component;
      ValueModel valueModel = model.getValueModel(propertyName);
      FontSelectionAdapter fontSelectionAdapter = new FontSelectionAdapter(valueModel);
      sel.setModel(fontSelectionAdapter);
    }
    else if (component instanceof JSEditorPanel)
    {
      JSEditorPanel sel = (JSEditorPanel) component;
      ValueModel valueModel = model.getValueModel(propertyName);
      StyledDocumentAdapter styledDocumentAdapter = new StyledDocumentAdapter(valueModel, (StyledDocument) sel.getDocument());
      sel.setDocument(styledDocumentAdapter);
    }
    else if (component instanceof DimensionEditor)
    {
      DimensionEditor sel = (DimensionEditor) component;
      ValueModel valueModel = model.getValueModel(propertyName);
      sel.setModel(valueModel);
    }
    else if (EnumType.class.isAssignableFrom(clazz))
    {
      if (component instanceof JComboBox)
      {
        JComboBox cb = (JComboBox) component;
        ValueModel valueModel = model.getValueModel(propertyName);
        ComboBoxAdapter cba = new ComboBoxAdapter(EnumType.getEnumList(clazz), valueModel);
        cb.setModel(cba);
        cb.setRenderer(new EnumCellRenderer());
      }
      else if (component instanceof JList)
      {
        JList list = (JList) component;
        ValueModel valueModel = model.getValueModel(propertyName);
        SelectionInList sil = new SelectionInList(EnumType.getEnumList(clazz), valueModel);
        list.setModel(sil);
      }
    }
    else if (component instanceof JFormattedTextField)
    {
      JFormattedTextField textField = (JFormattedTextField) component;
      // IntegerField and DoubleField keep their own formatters. Other formatted fields get one
      // only for primitive int or double properties, since Integer.TYPE and Double.TYPE are the
      // primitive classes, not Integer or Double.
      if (!(textField instanceof IntegerField) && !(textField instanceof DoubleField)) {
        if (Integer.TYPE.equals(clazz))
        {
          DefaultFormatterFactory dff = new DefaultFormatterFactory(INTEGER_FORMATTER);
          textField.setFormatterFactory(dff);
        }
        else if (Double.TYPE.equals(clazz))
        {
          DefaultFormatterFactory dff = new DefaultFormatterFactory(DOUBLE_FORMATTER);
          textField.setFormatterFactory(dff);
        }
      }

      PropertyConnector connector = PropertyConnector.connect(model.getValueModel(propertyName), "value", textField, "value");
      // Connecting alone does not copy values; this pushes the model's current value into the
      // field so it starts in sync.
      connector.updateProperty2();
    }
    else if (component instanceof JSpinner)
    {
      JSpinner spinner = (JSpinner) component;
      ValueModel valueModel = model.getValueModel(propertyName);
      // The spinner keeps its own SpinnerModel, which BindingHelper connects to the value model.
      BindingHelper.connect(valueModel, spinner.getModel());
    }
    else if (component instanceof JTextComponent)
    {
      JTextComponent textComponent = (JTextComponent) component;
      bindText(textComponent, model.getValueModel(propertyName));
    }
    else if (component instanceof SimpleEditor)
    {
       SimpleEditor editor = (SimpleEditor) component;
      // SimpleEditor is bound through its inner text component, so it follows the same rules as a
      // plain text component.
      JTextComponent textComponent = editor.editor;
      bindText(textComponent, model.getValueModel(propertyName));
    }
    else if (component instanceof RichTextEditor)
    {
      final RichTextEditor editor = (RichTextEditor) component;
      final ValueModel valueModel = model.getValueModel(propertyName);
      // Only editor changes reach the model; the editor's text is not set from the model here.
      editor.addChangeListener(new ChangeListener()
      {
        public void stateChanged(ChangeEvent e)
        {
          valueModel.setValue(editor.getText());
        }
      });
    }
    else if (component instanceof ObjectChooserField)
    {
      final ObjectChooserField field = (ObjectChooserField) component;
      final ValueModel valueModel = model.getValueModel(propertyName);
      // The current value is shown once and must be an ICanvasObject or the cast throws; later
      // choices are written back by the listener.
      field.setObject((ICanvasObject)valueModel.getValue());
      field.addChangeListener(new ChangeListener()
      {
        public void stateChanged(ChangeEvent e)
        {
          valueModel.setValue(field.getObject());
        }
      });
    }
    else if (component instanceof JCheckBox)
    {
      JCheckBox checkBox = (JCheckBox) component;
      Bindings.bind(checkBox, model.getValueModel(propertyName));
    }
    else if (component instanceof ExpressionablePanel)
    {
      ExpressionablePanel panel = (ExpressionablePanel) component;
      // The panel receives the whole model and the property name and does its own binding.
      panel.setModel(model, propertyName);
    }
    else
    {
      handled = false;
    }
    return handled;
  }

  /**
   * Entry point for binding a form: each id in the map is treated as a property name of the model,
   * and ids whose type the model does not know are skipped. A container that bindComponent does
   * not recognise is filled from the SwiXML descriptor of the property's type. That fill recurses
   * through populateFormSwixml, so nested beans get nested forms.
   */
  public static void bindComponents(Map map, IBeanModel model, Object controller)
  {
    for (Iterator iterator = map.keySet().iterator(); iterator.hasNext();)
    {
      String propertyName = (String) iterator.next();
      Class clazz = model.getPropertyType(propertyName);
      if (clazz == null) {
           continue;
      }
      Component component = (Component) map.get(propertyName);
      boolean handled = bindComponent(propertyName, component, model);
      if (!handled)
      {
        if (component instanceof Container)
        {
          try
          {
            Document doc = findSwixmlDescriptor(clazz);
            if (doc != null)
            {
              populateFormSwixml(controller, doc, component, model, propertyName);
            }
            else
            {
              // Thrown into the catch below, so a property with no descriptor is only logged and
              // the loop goes on to the next id.
              throw new UnsupportedOperationException("Creating bean-style form not implemented yet (" + model + "):" + propertyName);
            }
          }
          catch (Exception ex)
          {
            LOG.error("Error loading/creating form for class " + clazz, ex);
          }
        }
      }
    }
  }

  /**
   * Inserts the descriptor's components into the container, using the controller as the SwiXML
   * client, and binds them to the nested model of the property. It then stores the engine and
   * nested model on the container under SWING_ENGINE_KEY and BEAN_MODEL_KEY. The nested model is
   * fetched before insert and bind so the recursive bindComponents uses it rather than the parent
   * model.
   */
  private static void populateFormSwixml(Object controller, Document doc, Component component, IBeanModel model, String propertyName) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException
  {
    SwingEngine swingEngine = new SwingEngine(controller);
    IBeanModel nested = model.getNestedModel(propertyName);
    swingEngine.insert(doc, (Container) component);
    bindComponents(swingEngine.getIdMap(), nested, controller);

    if (component instanceof JComponent)
    {
      JComponent jcomp = (JComponent) component;
      jcomp.putClientProperty(SWING_ENGINE_KEY, swingEngine);
      jcomp.putClientProperty(BEAN_MODEL_KEY, nested);
      String controllerClassName = (String)jcomp.getClientProperty("controller-class");
      if (controllerClassName!=null)
      {
        // A "controller-class" client property on the container names a class that must have a
        // public constructor taking a JComponent; it is created with the container and stored
        // under CONTROLLER_KEY.
        Object value = Class.forName(controllerClassName)
        .getConstructor(new Class[]{JComponent.class})
        .newInstance(new Object[]{jcomp});
        jcomp.putClientProperty(CONTROLLER_KEY, value);
      }
    }
  }

  public static final String SWING_ENGINE_KEY = "swing-engine";
  public static final String BEAN_MODEL_KEY = "bean-model";
  public static final String CONTROLLER_KEY = "controller";

  /**
   * Looks for a "help-id" client property on the component, then on each direct child, and only
   * then recurses into the children in order. A nearer id therefore wins over a deeper one: with a
   * child A whose own child has an id and a later child B with an id, B's id is returned. It
   * returns null if no component in the tree has one.
   */
  public static String findHelpID(JComponent jcomp)
  {
    if (jcomp.getClientProperty("help-id") != null)
    {
      return (String) jcomp.getClientProperty("help-id");
    }
    Component[] c = jcomp.getComponents();
    for (int i = 0; i < c.length; i++)
    {
      Component component = c[i];
      if (component instanceof JComponent)
      {
        JComponent jc = (JComponent) component;
        if (jc.getClientProperty("help-id") != null)
        {
          return (String) jc.getClientProperty("help-id");
        }
      }
    }
    for (int i = 0; i < c.length; i++)
    {
      Component component = c[i];
      if (component instanceof JComponent)
      {
        JComponent jc = (JComponent) component;
        String help = findHelpID(jc);
        if (help != null)
        {
          return help;
        }
      }
    }
    return null;
  }

  /**
   * Reapplies the current look and feel to every frame and, through updateWindowUI, to all windows
   * they own.
   */
  public static void updateAllUIs()
  {
    Frame[] f = Frame.getFrames();
    for (int i = 0; i < f.length; i++)
    {
      Frame frame = f[i];
      updateWindowUI(frame);
    }
  }

  public static void updateWindowUI(Window window)
  {
    try
    {
      // A failure in one window is logged and its owned windows are still updated.
      updateComponentTreeUI(window);
    }
    catch (Exception ex)
    {
      LOG.error("Error updating component-tree", ex);
    }
    Window[] windows = window.getOwnedWindows();
    for (int i = 0; i < windows.length; i++)
    {
      Window window1 = windows[i];
      updateWindowUI(window1);
    }
  }

  /**
   * After the UI delegates change, the layout is invalidated and redone because sizes may differ
   * under the new look and feel.
   */
  public static void updateComponentTreeUI(Component c)
  {
    updateComponentTreeUI0(c);
    c.invalidate();
    c.validate();
    c.repaint();
  }

  private static void updateComponentTreeUI0(Component c)
  {
    // A toolbar's buttons are updated before the toolbar itself, the reverse of the order used for
    // other components.
    if (c instanceof JToolBar)
    {
      Component[] children = ((JToolBar) c).getComponents();
      if (children != null)
      {
        for (int i = 0; i < children.length; i++)
        {
          updateComponentTreeUI0(children[i]);
        }
      }
      ((JComponent)c).updateUI();
    }
    else
    {
      Component[] children;
      if (c instanceof JComponent)
      {
        JComponent cc = ((JComponent) c);
        cc.updateUI();
      }
      children = null;
      if (c instanceof JMenu)
      {
        JMenu jMenu = (JMenu) c;
        // A menu's items sit in its popup rather than among its own children, so getMenuComponents
        // is needed to reach them.
        children = jMenu.getMenuComponents();
      }
      else if (c instanceof Container)
      {
        children = ((Container) c).getComponents();
      }
      if (children != null)
      {
        for (int i = 0; i < children.length; i++)
        {
          updateComponentTreeUI0(children[i]);
        }
      }
    }
  }

  /**
   * Builds the text shown beside a menu item, using the look and feel's delimiter or "+". For Ctrl
   * with S it gives the modifier text, for example "Ctrl" in an English locale, then "+S". A key
   * stroke for a typed character has VK_UNDEFINED as its code, so its character is shown instead.
   * A null stroke gives an empty string.
   */
  public static String formatAccell(KeyStroke accelerator)
  {
    if (accelerator == null)
    {
      return "";
    }
    String delimiter = UIManager.getString("MenuItem.acceleratorDelimiter");
    if (delimiter == null)
    {
      delimiter = "+";
    }
    StringBuffer buf = new StringBuffer();
    int modifiers = accelerator.getModifiers();
    if (modifiers > 0)
    {
      buf.append(KeyEvent.getKeyModifiersText(modifiers)).append(delimiter);
    }
    int keyCode = accelerator.getKeyCode();
    if (keyCode != KeyEvent.VK_UNDEFINED)
    {
      buf.append(KeyEvent.getKeyText(keyCode));
    }
    else
    {
      buf.append(accelerator.getKeyChar());
    }
    return buf.toString();
  }

  /**
   * Walks up the parents to the nearest window, dialog, frame or internal frame that holds a root
   * pane, starting with the component itself. It returns null for a component not inside one.
   */
  public static RootPaneContainer getRootPaneContainer(Component component)
  {
    Component c = component;
    while (c != null)
    {
      if (c instanceof RootPaneContainer)
      {
        return (RootPaneContainer) c;
      }
      c = c.getParent();
    }
    return null;
  }

  public static final String CRASH_FILE_NAME = "temp_construction.tmp";
    /**
     * Set once in the static block below; read elsewhere to tell repeated clicks from separate
     * ones.
     */
    public static long MULTICLICK_INTERVAL;

  /**
   * Must run before windows are created, because default decorations apply only to frames and
   * dialogs built afterwards.
   */
  public static void setupLAF() throws ClassNotFoundException, IllegalAccessException, InstantiationException, UnsupportedLookAndFeelException
  {
    JFrame.setDefaultLookAndFeelDecorated(true);
    JDialog.setDefaultLookAndFeelDecorated(true);

    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

    UIDefaults uiDef = UIManager.getDefaults();
    // The removal is repeated until get no longer returns a value for the key.
    while (uiDef.get("ToolBar.rolloverBorderProvider") != null)
    {
      uiDef.remove("ToolBar.rolloverBorderProvider");
    }
  }

  private static Clipboard clipboard = null;

  /**
   * Created lazily on first use and synchronized so concurrent callers share one instance. When
   * the system clipboard cannot be obtained and the call throws, a clipboard local to this
   * application is used instead, so copy and paste still work inside the program.
   */
  public static synchronized Clipboard getClipboard()
  {
    if (null == clipboard)
    {
      try
      {
        clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
      }
      catch (Exception e)
      {
        clipboard = new Clipboard("Sketchpad clipboard");
      }
    }
    return clipboard;
  }

  static
  {
    Object mci = Toolkit.getDefaultToolkit().getDesktopProperty("awt.multiClickInterval");
    if (mci != null)
    {
      // The desktop property is used when the toolkit supplies it; otherwise the fallback value of
      // 200 in the same unit applies.
      MULTICLICK_INTERVAL = ((Number) mci).longValue();
    }
    else
    {
      MULTICLICK_INTERVAL = 200;
    }
  }

  public static void main(String[] args)
  {
    // Opens the stack-trace dialog for a sample exception, so the dialog can be shown without
    // starting the application.
    ViewHelpers.showStackTrace(new Exception("error"));
  }

  /**
   * Centers the dialog over its parent: for example a 400x300 parent and a 200x100 dialog are
   * placed (100, 100) from the parent's position. An oversized dialog is placed at the parent's.
   */
  public static void centerInParent(JDialog dialog)
  {
    dialog.pack();

    // The dialog must have a parent; a parentless dialog makes getSize throw.
    Component parent = dialog.getParent();
    Dimension ps = parent.getSize();

    Dimension dd = dialog.getSize();

    int dx = (ps.width > dd.width) ? ps.width - dd.width : 0;
    int dy = (ps.height > dd.height) ? ps.height - dd.height : 0;

    dialog.setLocation(parent.getX() + dx / 2, parent.getY() + dy / 2);
    dialog.validate();
  }

  /**
   * Places the packed dialog in the middle of the screen: a 400x200 dialog on a 1920x1080 screen
   * goes to (760, 440). A dialog larger than the screen goes to the top-left corner.
   */
  public static void centerOnScreen(JDialog dialog)
  {
    dialog.pack();

    Dimension ps = Toolkit.getDefaultToolkit().getScreenSize();

    Dimension dd = dialog.getPreferredSize();

    int dx = (ps.width > dd.width) ? ps.width - dd.width : 0;
    int dy = (ps.height > dd.height) ? ps.height - dd.height : 0;

    dialog.setLocation(dx / 2, dy / 2);
    dialog.validate();
  }

  /**
   * Climbs from a menu item to the menu bar that holds it, crossing each popup menu through its
   * invoker. It returns null when it reaches a component that is neither a menu bar nor a popup
   * and has no parent.
   */
  public static JMenuBar findMenuBar(JMenuItem item)
  {
    Component c = item.getParent();
    while (!(c instanceof JMenuBar))
    {
      if (c == null || c.getParent() == null || c instanceof JPopupMenu)
      {
        // a popup, detached or shown in a layered pane, continues the search from the component that opened it
        if (c instanceof JPopupMenu)
        {
          c = ((JPopupMenu) c).getInvoker();
          continue;
        }
        return null;
      }
      c = c.getParent();
    }
    return (JMenuBar) c;
  }


  /**
   * Binds the text of a text field or area to the model (Bindings takes only those two kinds);
   * other text components get their text from the model and write every edit back.
   */
  private static void bindText(final JTextComponent textComponent, final ValueModel valueModel)
  {
    if (textComponent instanceof javax.swing.JTextField)
    {
      Bindings.bind((javax.swing.JTextField) textComponent, valueModel);
    }
    else if (textComponent instanceof javax.swing.JTextArea)
    {
      Bindings.bind((javax.swing.JTextArea) textComponent, valueModel);
    }
    else
    {
      Object value = valueModel.getValue();
      // A null model value shows as empty text rather than "null".
      textComponent.setText(null == value ? "" : value.toString());
      textComponent.getDocument().addDocumentListener(new javax.swing.event.DocumentListener()
      {
        public void insertUpdate(javax.swing.event.DocumentEvent e)
        {
          valueModel.setValue(textComponent.getText());
        }

        public void removeUpdate(javax.swing.event.DocumentEvent e)
        {
          valueModel.setValue(textComponent.getText());
        }

        // Attribute changes leave the text unchanged, so there is nothing to write back.
        public void changedUpdate(javax.swing.event.DocumentEvent e)
        {
        }
      });
    }
  }
}
