/*
 * Static Swing helpers for the application. Loading the class registers the MathML editor kit for
 * the HTML text mode's content type, sets this class as the AWT exception handler property, and
 * reads the multi-click interval. The other methods hold the root frame and a lazily created
 * clipboard, install the look and feel, walk component trees for help ids, UI refreshes, root
 * panes and menu bars, centre dialogs, run editor actions with the current event's modifiers, and
 * copy a component's colours and font into a text format.
 */
package app;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.io.IOException;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.JToolBar;
import javax.swing.RootPaneContainer;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.plaf.UIResource;
import javax.swing.text.JTextComponent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.gui.components.ComponentMarker;
import rus.sketchpad.gui.mathml.editorkit.MathMLEditorKit;
import rus.sketchpad.gui.text.format.ColourFormat;
import rus.sketchpad.gui.text.format.Format2;
import rus.sketchpad.gui.text.format.FontFormat;
import rus.sketchpad.view.TextMode;
import richtext.NamesResolver;
import richtext.ObjectFormatter;

public final class UiUtils {
  private UiUtils(){}

  private final static Log log = LogFactory.getLog(UiUtils.class);

  static {
    try {
      // A failure to extend the DTD is only logged, and the editor kit is registered anyway.
      MathMLEditorKit.initDtd();
    } catch(IOException e) {
      log.error("Error in extending DTD", e);
    }
    // Registers the kit by class name for the HTML content type, so editor panes that use that
    // type get this kit.
    JEditorPane.registerEditorKitForContentType(TextMode.HTML.getContentType(), MathMLEditorKit.class.getName());

    try {
      // Names this class as the handler for exceptions on the AWT event thread; any failure to set
      // the property is only logged.
      System.setProperty("sun.awt.exception.handler", UiUtils.class.getName());
    } catch(Throwable t) {
      log.warn("Can't set error handler on AWT event queue:"+t.getMessage());
    }
  }

  /**
   * Null until setRootFrame is called.
   */
  private static Frame rootFrame = null;

  public static Frame getRootFrame(){
    return rootFrame;
  }

  public static void setRootFrame(Frame rootFrame) {
    UiUtils.rootFrame = rootFrame;
  }

  public static void installLookAndFeel() throws ClassNotFoundException,
      InstantiationException, IllegalAccessException,
      UnsupportedLookAndFeelException {
    // The decoration flags only affect frames and dialogs created after this call.
    JFrame.setDefaultLookAndFeelDecorated(true);
    JDialog.setDefaultLookAndFeelDecorated(true);
    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

    UIDefaults defs = UIManager.getDefaults();
    // Removes the key until it no longer resolves to anything, so toolbars get no rollover border
    // provider from the defaults.
    while(defs.get("ToolBar.rolloverBorderProvider")!=null)
      defs.remove("ToolBar.rolloverBorderProvider");
  }

  /**
   * creates a menu item for the action with the given resolver and formatter installed
   *
   * @param action
   * @param resolver
   * @param fmtr
   */
  public static JMenuItem createMenuItem(Action action, NamesResolver resolver, ObjectFormatter fmtr) {
    // The resolver, formatter and TeX rendering are installed before setAction, so they are in
    // place when the action sets the item's text.
    JMenuItem item = new JMenuItem();
    rus.sketchpad.view.ObjectFormatters.setNamesResolver(item, resolver);
    rus.sketchpad.view.ObjectFormatters.setObjectFormatter(item, fmtr);
    rus.sketchpad.gui.text.TexRendering.enable(item);
    item.setAction(action);
    return item;
  }

  /**
   * Looks first at the component's own "help-id", then at its direct children, and only then
   * recurses into each child in turn. For example, if the second child has a help id and the first
   * child only has a grandchild with one, the second child's id is returned. Returns null when
   * none is found.
   */
  public static String findHelpId(JComponent c){
    if(c.getClientProperty("help-id")!=null)
      return (String) c.getClientProperty("help-id");
    Component[] comps = c.getComponents();
    for(int i=0;i<comps.length;i++){
      if(comps[i] instanceof JComponent){
        if(((JComponent)comps[i]).getClientProperty("help-id")!=null)
          return (String) ((JComponent)comps[i]).getClientProperty("help-id");
      }
    }
    for(int i=0;i<comps.length;i++){
      if(comps[i] instanceof JComponent){
        String help_id = findHelpId((JComponent)comps[i]);
        if(help_id!=null)
          return help_id;
      }
    }
    return null;
  }

  public static void updateComponentTreeUI(final Component c) {
    updateUiRecursive(c);
    c.invalidate();

    c.validate();
    c.repaint();
  }

  /**
   * A toolbar's items are updated before the toolbar itself, and the method then returns. For
   * every other component, the component is updated first and its children after it.
   */
  private static void updateUiRecursive(final Component c) {
    if(c instanceof JToolBar){
      Component[] items = ((JToolBar)c).getComponents();
      if(items!=null)
        for(Component childComp : items)
          updateUiRecursive(childComp);
      ((JComponent)c).updateUI();
      return;
    }
    if(c instanceof JComponent)
      ((JComponent)c).updateUI();
    Component[] items = null;
    // A JMenu's items live in its popup, so they are reached through getMenuComponents instead of
    // getComponents.
    if(c instanceof JMenu)
      items = ((JMenu)c).getMenuComponents();
    else if(c instanceof Container)
      items = ((Container)c).getComponents();
    if(items!=null)
      for(Component childComp : items)
        updateUiRecursive(childComp);
  }

  /**
   * Returns the nearest ancestor, or the component itself, that is a RootPaneContainer, or null
   * when there is none.
   */
  public static RootPaneContainer findRootPaneContainer(Component comp){
    while(comp!=null){
      if(comp instanceof RootPaneContainer)
        return (RootPaneContainer) comp;
      comp = comp.getParent();
    }
    return null;
  }

  private static Clipboard clipboard = null;

  /**
   * Synchronized so that only one clipboard is created. When the system clipboard cannot be
   * obtained, a private clipboard is used for the rest of the run.
   */
  public synchronized static Clipboard getClipboard(){
    if(null == clipboard)
      try {
        clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
      } catch(Exception e) {
        clipboard = new Clipboard("MathKit Clipboard");
      }
    return clipboard;
  }

  public static void centerDialogOnParent(JDialog d) {
    // Packing first makes getSize return the dialog's laid-out size.
    d.pack();
    Container parent = d.getParent();
    // A dialog without a parent keeps the position it had after packing.
    if(null == parent)
      return;
    Dimension pCoord = parent.getSize();
    Dimension dCoord = d.getSize();
    // Offsets clamp to zero when the dialog is larger. Example: parent 800x600, dialog 300x200
    // gives an offset of (250,200) from the parent.
    int dx = pCoord.width>dCoord.width? pCoord.width - dCoord.width : 0;
    int dy = pCoord.height>dCoord.height? pCoord.height - dCoord.height: 0;
    // The offsets are added to the parent's position so the dialog sits over the parent.
    d.setLocation(parent.getX() + dx/2, parent.getY() + dy/2);
    d.validate();
  }

  public static void centerDialogOnScreen(JDialog d) {
    d.pack();
    Dimension scr = Toolkit.getDefaultToolkit().getScreenSize();
    // After pack the preferred size matches the dialog's size. A 400x300 dialog on a 1920x1080
    // screen is placed at (760, 390).
    Dimension pCoord = d.getPreferredSize();
    int dx = scr.width>pCoord.width? scr.width - pCoord.width : 0;
    int dy = scr.height>pCoord.height? scr.height - pCoord.height: 0;
    d.setLocation(dx/2, dy/2);
    d.validate();
  }

  public static JMenuBar findMenuBar(JMenuItem item){
    Component c = item.getParent();
    // Walks up parents; a popup, detached or shown in a layered pane, is followed through its
    // invoker, and any other dead end returns null.
    while(!(c instanceof JMenuBar)){
      if(null == c || null==c.getParent() || c instanceof JPopupMenu){
        if(c instanceof JPopupMenu){
          c = ((JPopupMenu)c).getInvoker();
          continue;
        }
        return null;
      }
      c = c.getParent();
    }
    // The loop only ends normally on a JMenuBar, so this cast always succeeds.
    return (JMenuBar) c;
  }

  public static void performEditorAction(JTextComponent editor, String actionName) {
    Action action = editor.getActionMap().get(actionName);
    if(action == null) {
      log.error("No action for '"+actionName+"'");
      return;
    }
    // The action command is the action's NAME value; the overload below takes the command from the
    // caller instead.
    action.actionPerformed(new ActionEvent(editor, ActionEvent.ACTION_PERFORMED,
      (String) action.getValue(Action.NAME), EventQueue.getMostRecentEventTime(), getCurrentEventModifiers()));
    // Focus goes back to the editor only when it can be edited, so a read-only or disabled editor
    // does not take focus.
    if(editor.isEditable() && editor.isEnabled())
      editor.requestFocusInWindow();
  }

  public static void performEditorAction(JTextComponent editor, String actionName, String actionCommand) {
    final Action action = editor.getActionMap().get(actionName);
    if(action == null) {
      log.error("No action for '"+actionName+"'");
      return;
    }
    action.actionPerformed(new ActionEvent(editor, ActionEvent.ACTION_PERFORMED,
      actionCommand, EventQueue.getMostRecentEventTime(), getCurrentEventModifiers()));
    if(editor.isEditable() && editor.isEnabled())
      editor.requestFocusInWindow();
  }

  /**
   * Returns 0 when no event is being dispatched or when the current event is neither an input
   * event nor an action event.
   */
  public static int getCurrentEventModifiers() {
    int modifiers = 0;
    AWTEvent currentEvent = EventQueue.getCurrentEvent();
    if(currentEvent instanceof InputEvent) {
      modifiers = ((InputEvent)currentEvent).getModifiers();
    } else if(currentEvent instanceof ActionEvent) {
      modifiers = ((ActionEvent)currentEvent).getModifiers();
    }
    return modifiers;
  }

  /**
   * In milliseconds, as read from the desktop property; it falls back to 200 when the toolkit does
   * not report the interval.
   */
  public static long MULTICLICK_INTERVAL;
  static {
    Object obj = Toolkit.getDefaultToolkit().getDesktopProperty("awt.multiClickInterval");
    if(obj!=null){
      MULTICLICK_INTERVAL = ((Number)obj).longValue();
    } else {
      MULTICLICK_INTERVAL = 200;
    }
  }

  public static Color selectionBackground() {
    // These getters can return null when the look and feel defines no colour for the key.
    return UIManager.getColor("TextArea.selectionBackground");
  }
  public static Color selectionForeground() {
    return UIManager.getColor("TextArea.selectionForeground");
  }
  public static Color menuSelectionBackground() {
    return UIManager.getColor("MenuItem.selectionBackground");
  }

  public static void setSpinnerFont(Font font, JSpinner spinner) {
    // The cast assumes the spinner's editor is a DefaultEditor. The font is set on both the
    // spinner and the editor's text field, since the field holds its own font.
    JSpinner.DefaultEditor editor = (JSpinner.DefaultEditor) spinner.getEditor();
    spinner.setFont(font);
    editor.getTextField().setFont(font);
  }

  public static void applyThemeColors(final JComponent comp, final Format2 text) {
    final FontFormat impl = FontFormat.wrap(text);
    Color bg = null;
    if(!(comp instanceof JMenuItem))
      bg = comp.getBackground();
    else {
      JMenuItem item = (JMenuItem) comp;
      // An armed menu item reports the menu selection background, so the text matches the
      // highlighted row.
      bg = item.isArmed()? menuSelectionBackground() : item.getBackground();
    }
    if(comp instanceof ComponentMarker) {
      // On a marker component, a background from the look and feel is kept. Its opacity is
      // alpha/255 if the component is opaque and 0 if not, so alpha 255 gives 1.0. An explicitly
      // set background is replaced by the text area background at zero opacity.
      if(bg instanceof UIResource) {
        impl.setValue(ColourFormat.bgOpacity, Double.valueOf(comp.isOpaque()? (bg.getAlpha()/255.) : 0));
        impl.setValue(ColourFormat.bgColour, bg);
      } else
      {
        Color textBg = UIManager.getColor("TextArea.background");
        impl.setValue(ColourFormat.bgColour, textBg);
        impl.setValue(ColourFormat.bgOpacity, Double.valueOf(0));
      }
    } else {
      impl.setValue(ColourFormat.bgColour, bg);
      // Non-marker components always use their own background, with the same opacity rule.
      impl.setValue(ColourFormat.bgOpacity, Double.valueOf(comp.isOpaque()?(bg.getAlpha()/255.):0.));
    }
    // Buttons keep the format's current text colour; for other components the foreground colour
    // and its alpha/255 opacity are copied.
    if(!(comp instanceof AbstractButton)) {
      impl.setValue(ColourFormat.colour, comp.getForeground());
      impl.setValue(ColourFormat.fgOpacity, Double.valueOf((comp.getForeground().getAlpha()/255.)));
    }

    // The font parameters are applied last, after the colours.
    impl.setParametersFromFont(comp.getFont());
  }
}
