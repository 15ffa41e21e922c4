/*
 * Resize controller for a text input field whose text is edited through an inline editor. A single
 * left press inside the content is consumed and opens an editor shaped by the component's border
 * and style, holding the field's current text. The editor writes its result to the "text" property
 * through the sheet's undo manager, and Enter submits it. The matching release is consumed as
 * well. Rollover and clicks are allowed only on the border, so presses on the content reach this
 * controller's editor instead of normal selection.
 */
package rus.sketchpad.control.impl.canvascontrollers;

import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

import filter.NoneFilter;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.gui.components.editors.AbstractTextInlineEditor;
import rus.sketchpad.gui.components.editors.richeditor.DefaultInlineEditorCallback;
import rus.sketchpad.gui.components.editors.richeditor.InlineEditorCallback;
import rus.sketchpad.model.impl.decorative.components.ComponentBorder;
import rus.sketchpad.model.impl.decorative.components.TextComponent2;
import rus.sketchpad.model.impl.decorative.components.TextInputField;
import rus.sketchpad.view.ViewCanvas;
import rus.sketchpad.view.styles.ComponentStyle;
import adapters.BorderAdapter;
import adapters.TextStyleAdapter;

public class TextEditController
        extends ComponentResizeController {

  public TextEditController(TextComponent2 source, TextInputField object) {
    super(source, object);
  }

  @Override
  public void handleMouseDown(ISheet sheet, final ViewCanvas canvas, MouseEvent e, boolean multiSelectionMode) {
    // The base press handling runs before the inline editor is considered, so the border and
    // resize behaviour still apply.
    super.handleMouseDown(sheet, canvas, e, multiSelectionMode);
    ComponentBorder componentBorder = getComponentBorder();
    Point position = e.getPoint();
    if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 1 && componentBorder.isInsideContent(position)) {
      e.consume();
      DefaultInlineEditorCallback callback = new DefaultInlineEditorCallback(sheet.getUndoManager(), object, sheet, canvas, "text", "undo.settext.single", true) {
        // Enter is answered with SUBMIT before the default key handling sees it, so it finishes
        // the edit instead of reaching the text.
        @Override
        public InlineEditorCallback.Result dispatchEvent(KeyEvent e) {
          InlineEditorCallback.Result result;
          if (KeyEvent.VK_ENTER == e.getKeyCode()) {
            result = InlineEditorCallback.Result.SUBMIT;
          } else {
            result = super.dispatchEvent(e);
          }
          return result;
        }
      };
      AbstractTextInlineEditor.create(new BorderAdapter(componentBorder),
              new TextStyleAdapter((ComponentStyle) ((TextInputField) object).getStyle()),
              NoneFilter.NONE, ((TextInputField) object).getText(), false, true, canvas, sheet.getWorkbook().getApplication(), sheet, callback).setDispatchLastEvent(true);
    }
  }

  @Override
  public void handleMouseReleased(ISheet sheet, ViewCanvas canvas, MouseEvent e, boolean multiSelectionMode) {
    super.handleMouseReleased(sheet, canvas, e, multiSelectionMode);
    ComponentBorder componentBorder = getComponentBorder();
    Point position = e.getPoint();
    // The release that matches an editor-opening press is consumed too, so it is not handled as an
    // ordinary click.
    if (SwingUtilities.isLeftMouseButton(e) && 1 == e.getClickCount() && componentBorder.isInsideContent(position)) {
      e.consume();
    }
  }

  @Override
  public boolean isRolloverAllowed(ISheet sheet, ViewCanvas canvas, Point pos) {
    boolean result;
    // Rollover is reported only on the border; the content area never shows rollover.
    result = getComponentBorder().isOnBorder(pos);
    return result;
  }

  @Override
  public boolean isClickAllowed(ISheet sheet, ViewCanvas canvas, Point pos) {
    ComponentBorder componentBorder = getComponentBorder();
    boolean result = false;
    // Only the border accepts clicks; content presses are left to the inline editor path in
    // handleMouseDown.
    if (componentBorder.isOnBorder(pos)) {
      result = true;
    }
    return result;
  }
}
