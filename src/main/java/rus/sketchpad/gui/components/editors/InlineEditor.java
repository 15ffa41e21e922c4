/*
 * Declares what an editing helper offers once attached to an EditorComponent: shared or new
 * toolbars, a popup menu, undo flushing, a palette, an object filter and named actions run on the
 * component, with or without a string argument. INSERT_OBJECT_REF is the action name for inserting
 * an object reference.
 */
package rus.sketchpad.gui.components.editors;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

import filter.Filter;
import rus.sketchpad.helpers.ColorPalette;

public interface InlineEditor {
  public static final String INSERT_OBJECT_REF = "insert-object-ref";

  public JToolBar getSharedToolBar();
  public JToolBar createToolBar();
  public JToolBar createToolBar(String name);

  public JPopupMenu getPopupMenu();

  public void attachPopup();

  public void flushUndo();

  public JComponent getComponent();

  public void invokeAction(String actionName);

  public void invokeAction(String actionName, String arg);

  public void setPalette(ColorPalette palette);

  void detach();

  void insertReference(String resolverId);

  void attach(EditorComponent component);

  void setObjectFilter(Filter filter);
}
