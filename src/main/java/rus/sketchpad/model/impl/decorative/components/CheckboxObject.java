/*
 * Models a checkbox on the canvas whose label is a rich-text action name. It renders through a
 * Swing check box held by the text view that is passed to the superclass. The label is kept in a
 * field and handed to the superclass by buildText. The checked state lives only in the Swing
 * component and is read back from it when saving. Changing the label invalidates with a reparse,
 * while toggling the check state invalidates without one.
 */
package rus.sketchpad.model.impl.decorative.components;

import javax.swing.JCheckBox;

import richtext.RichText;

import rus.sketchpad.gui.TypeDescription;
import rus.sketchpad.gui.components.ComponentMarker;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.view.CanvasView;
import rus.sketchpad.view.TextMode;
import rus.sketchpad.view.styles.ComponentStyle;

import app.colors.ComponentTextView;

@TypeDescription(description = "/rus/sketchpad/model/impl/decorative/components/CheckboxObject.xml")
public class CheckboxObject extends TextComponent implements ActionComponentObject {
  private RichText richActionName;

  public CheckboxObject(ButtonComponent factory, String uid, Vector2D dataPosition, ComponentStyle style, CanvasView view) {
    this(factory, "checkbox", "Checkbox", uid, dataPosition, style, view);
  }

  protected CheckboxObject(ButtonComponent factory, String typeID, String typeName, String uid, Vector2D dataPosition,
                           ComponentStyle style, CanvasView view)
  {
    // Each instance builds its own CheckboxImpl, which is what lets getCheckbox cast the
    // renderer's component back to JCheckBox.
    super(factory, typeID, typeName, uid, dataPosition, style, view, new ComponentTextView(new CheckboxImpl(), false));
    richActionName = RichText.create(TextMode.TEX, "Checkbox");
  }

  public CheckboxObject(ButtonComponent factory, StorageReadNode nds) throws StorageException {
    this(factory, "checkbox", "Checkbox", nds);
  }

  protected CheckboxObject(ButtonComponent factory, String typeID, String typeName, StorageReadNode nds) throws StorageException {
    super(factory, typeID, typeName, nds, new ComponentTextView(new CheckboxImpl(), false));
    // The action-name child is cast to RichText, so it has to hold one. A stored node without a
    // selected child loads unchecked.
    richActionName = (RichText) nds.getChild("action-name").getObject();
    getCheckbox().setSelected(nds.getChild("selected").getBooleanOrDefault(false));
  }

  public void setActionName(RichText newActionName) {
    setRichActionName(newActionName);
  }

  public RichText getActionName() {
    return getRichActionName();
  }

  public JCheckBox getCheckbox() {
    return (JCheckBox) getTextRenderer().getComponent();
  }

  public RichText getRichActionName() {
    validate();
    return richActionName;
  }

  public void setRichActionName(RichText newActionName) {
    assert newActionName != null : "Text can't be null!";
    // Equal text is a no-op, so setting the same name again triggers no reparse. Otherwise the
    // style's text mode is switched to the new text's mode before invalidating.
    if (!newActionName.equals(richActionName)) {
      richActionName = newActionName;
      ((ComponentStyle) getStyle()).setTextMode(newActionName.getMode());
      invalidate(UpdateType.REPARSE);
    }
  }

  @Override
  protected RichText buildText() {
    return richActionName;
  }

  @Override
  protected void onObjectUidChanged(String oldUid, String newUid) {
    // This goes through setActionName, so a reparse happens only when withStyle returns text
    // unequal to the current name.
    setActionName(richActionName.withStyle(oldUid, newUid));
  }

  @Override
  public void save(StorageWriteNode nds) throws StorageException {
    super.save(nds);
    nds.createChild("action-name").put(richActionName);
    // The selection is read from the Swing check box because no field of this class keeps it.
    nds.createChild("selected").setBoolean(isSelected());
  }

  public boolean isSelected() {
    return getCheckbox().isSelected();
  }

  public void setSelected(boolean selected) {
    getCheckbox().setSelected(selected);
    invalidate();
  }

  private static final class CheckboxImpl extends JCheckBox implements ComponentMarker {
    CheckboxImpl() {
      // With the content area not filled, the check box paints no background of its own.
      setContentAreaFilled(false);
    }
  }
}
