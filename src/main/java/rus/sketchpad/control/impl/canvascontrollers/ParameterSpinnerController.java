/*
 * Lets the user edit a parameter component's numeric value in place. A single press on the
 * component's content opens a separate JSpinner that sits over the component's own spinner and
 * copies its look. That spinner is hosted on a transparent panel the size of the canvas, and the
 * press is forwarded to it. While the edit is open, the inline spinner gets the key events, drag,
 * release and mouse-down are kept from the resize behaviour, and each value change is written to
 * the model's "value" property. A double click or deselection commits the value and removes the
 * panel, and deselection also ends the undo transaction.
 */
package rus.sketchpad.control.impl.canvascontrollers;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.text.ParseException;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import app.UiUtils;
import rus.sketchpad.control.MouseEventUtils;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.gui.components.DoubleSpinner;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.model.impl.decorative.components.ButtonComponent;
import rus.sketchpad.model.impl.decorative.components.ComponentBorder;
import rus.sketchpad.model.impl.decorative.components.ParameterObject;
import rus.sketchpad.view.BoundsContext;
import rus.sketchpad.view.ViewCanvas;
import app.undo.Transaction2;

/**
 * Controller for components with spinners
 */
public class ParameterSpinnerController extends ComponentResizeController implements ChangeListener {

  private static final Cursor textCursor = Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);

  //set once a mouse event has been passed on through dispatchEvent
  private boolean dispatched = false;
  /**
   * True between startEditing and commitEditing or onObjectUpdated. While it is set, mouse and key
   * handling is routed to the inline spinner instead of the resize behaviour.
   */
  private boolean editing = false;
  private final JPanel panel; //hosts the inline spinner on the canvas while editing
  private final JSpinner spinner;//the inline editing spinner


  public ParameterSpinnerController(ButtonComponent source,
                                    ParameterObject parameter) {
    super(source, parameter);
    this.panel = new JPanel();
    this.spinner = new JSpinner();
    // With a null layout the panel never sizes or places its child, so updateSize and startEditing
    // set the spinner's bounds themselves.
    panel.setLayout(null);
    panel.setOpaque(false);
    panel.setBorder(BorderFactory.createEmptyBorder());
    panel.add(spinner);
    // Presumably keeps the base controller from selecting on its own, because the press may
    // instead start an edit.
    autoSelect = false;
  }

  /**
   * Shows the text cursor only over the text field of the component's spinner, and the selection
   * cursor elsewhere. A null event falls back to the base cursor.
   */
  @Override
  protected void applyDefaultCursor(MouseEvent e) {
    if (e == null) {
      super.applyDefaultCursor(e);
    } else {
      ComponentBorder border = getComponentBorder();
      JSpinner spinner = ((ParameterObject) object).getSpinner();
      Rectangle bounds = spinner.getBounds();
      Rectangle textBounds = ((JSpinner.DefaultEditor) spinner.getEditor()).getTextField().getBounds();
      Rectangle2D innerBounds = border.getInnerRectangle();
      Point l = e.getPoint();
      // Converts the point into content coordinates and then into spinner coordinates. For
      // example, an inner rectangle at (10,20) and a point (40,35) give (30,15). With spinner
      // bounds at (5,5) the text field is then tested with (25,10).
      double mx = l.getX() - innerBounds.getX();
      double my = l.getY() - innerBounds.getY();
      if (((ParameterObject) object).isShowParameterValue() &&
              bounds.contains(mx, my) &&
              textBounds.contains(mx - bounds.getX(), my - bounds.getY())) {
        activeCanvas.setCursor(textCursor);
      } else {
        activeCanvas.setCursor("SINGLESELECTION_CURSOR");
      }
    }
  }

  /**
   * The base press handling runs first. An edit starts only on a single press with the drag button
   * inside the content, when no edit is open and the value is shown.
   */
  @Override
  public void handleMousePressed(ISheet sheet, ViewCanvas canvas, MouseEvent e, boolean multiSelectionMode) {
    super.handleMousePressed(sheet, canvas, e, multiSelectionMode);
    if (getComponentBorder().isInsideContent(e.getPoint()) &&
            MouseEventUtils.isDragButton(e) &&
            e.getClickCount() == 1 && !editing &&
            ((ParameterObject) object).isShowParameterValue()) {
      startEditing(canvas, e);
    }
  }

  /**
   * Starts editing mode.
   *
   * @param canvas the canvas
   * @param e      the event that triggered the callback; it is forwarded to the inline spinner.
   */
  private void startEditing(ViewCanvas canvas, MouseEvent e) {
    if (!editing) {
      ParameterObject parameter = (ParameterObject) object;
      JSpinner spinner = parameter.getSpinner();
      // The model takes its value, limits and step from the parameter, so typed values are kept
      // within the parameter's min and max.
      SpinnerNumberModel model = new SpinnerNumberModel(parameter.getValue(),
              parameter.getMinValue(), parameter.getMaxValue(), parameter.getStepSize());
      this.spinner.setModel(model);
      DoubleSpinner.setFractionDigits(this.spinner, parameter.getFractionDigits());
      this.spinner.setValue(parameter.getValue());

      // The local spinner is the component's own spinner. Its font, border and colours are copied
      // so that the inline spinner looks the same in place.
      UiUtils.setSpinnerFont(spinner.getFont(), this.spinner);
      this.spinner.setBorder(spinner.getBorder());
      this.spinner.setForeground(spinner.getForeground());
      this.spinner.setBackground(spinner.getBackground());

      canvas.addComponent(panel);
      panel.setLocation(0, 0);
      // The panel covers the whole canvas at (0,0), so the spinner position converted into the
      // panel's parent coordinates can be used directly as the spinner's location.
      panel.setSize(canvas.getComponent().getSize());

      Point l = ((ParameterObject) this.object).getSpinnerPosition();
      Point canvasPosition = SwingUtilities.convertPoint(canvas.getComponent(), l.x, l.y, panel.getParent());
      this.spinner.setLocation(canvasPosition);
      updateSize();

      // The opening press is re-targeted into the spinner's coordinates and dispatched to it, so
      // the spinner reacts to the same click.
      MouseEvent r = SwingUtilities.convertMouseEvent(canvas.getComponent(), e, this.spinner);
      this.spinner.dispatchEvent(r);
      // The listener is attached only after the forwarded press, so any change that press causes
      // is not passed to stateChanged.
      this.spinner.addChangeListener(this);

      // Enter edit mode
      editing = true;
    }
    ((JSpinner.DefaultEditor) this.spinner.getEditor()).getTextField().requestFocus();
  }

  /**
   * Resizes the inline spinner to the size of the component's own spinner.
   */
  private void updateSize() {
    Dimension size = ((ParameterObject) object).getSpinner().getSize();
    spinner.setSize(size);
    panel.validate();
  }

  /**
   * Removes the inline editor from the canvas, commits the edited value to the
   * model when editing and resets the editing flag.
   *
   * @param canvas Canvas that contains the component to be edited
   */
  private void commitEditing(ViewCanvas canvas) {
    canvas.removeComponent(panel);
    ParameterObject parameter = (ParameterObject) object;
    // The panel is removed even when no edit is open. The value is stored only when an edit is
    // open. If the typed text does not parse, commitEdit leaves the spinner's last valid value,
    // and that value is stored.
    if (editing) {
      Transaction2 t = beginTransaction();
      try {
        spinner.commitEdit();
      } catch (ParseException e) {
        // Ignore
      }
      ModelHelpers.setProperty(t, parameter, "value", spinner.getValue());
    }
    editing = false;
    spinner.removeChangeListener(this);
  }

  @Override
  public void handleMouseDragged(ISheet sheet, ViewCanvas canvas, MouseEvent e, boolean multiSelectionMode) {
    if (!editing) {
      super.handleMouseDragged(sheet, canvas, e, multiSelectionMode);
    } else {
      // While editing, drags are consumed so that they cannot move or resize the component.
      e.consume();
    }
  }

  @Override
  public void handleMouseReleased(ISheet sheet, ViewCanvas canvas, MouseEvent e, boolean multiSelectionMode) {
    if (!editing) {
      super.handleMouseReleased(sheet, canvas, e, multiSelectionMode);
    }
  }

  @Override
  protected void handleDoubleClick(ISheet sheet, ViewCanvas canvas, MouseEvent e) {
    // A real double click that nothing has consumed closes the edit first. The base double-click
    // handling runs in every case.
    if (!e.isConsumed() && e.getClickCount() > 1) {
      commitEditing(canvas);
    }
    super.handleDoubleClick(sheet, canvas, e);
  }

  @Override
  public void handleMouseDown(ISheet sheet, ViewCanvas canvas, MouseEvent e, boolean multiSelectionMode) {
    if (!editing) {
      super.handleMouseDown(sheet, canvas, e, multiSelectionMode);
    }
  }

  @Override
  public void onObjectUpdated(ISheet sheet, ViewCanvas canvas, ICanvasObject o, Transaction2 edit) {
    // Clearing the flag returns mouse and key events to the resize behaviour, so the next single
    // press can open a fresh edit.
    super.onObjectUpdated(sheet, canvas, o, edit);
    editing = false;
  }

  @Override
  public void onDeselect(ISheet sheet, ViewCanvas canvas, ICanvasObject selected) {
    // The value is committed before the transaction is ended, so the undo entry, named from the
    // "undo.parameter.set-value" message, includes it.
    commitEditing(canvas);
    endTransaction(ResourceHelper.formatVarargMessage("undo.parameter.set-value", object));
    super.onDeselect(sheet, canvas, selected);
  }

  @Override
  public void handleKeyPress(ISheet sheet, BoundsContext boundsContext, KeyEvent e, boolean multiSelectionMode) {
    // While editing, each key event is sent straight to the inline spinner after focusing it,
    // instead of going to the canvas handling.
    if (editing) {
      spinner.requestFocus();
      spinner.dispatchEvent(e);
    } else {
      super.handleKeyPress(sheet, boundsContext, e, multiSelectionMode);
    }
  }

  @Override
  public void handleKeyRelease(ISheet sheet, BoundsContext boundsContext, KeyEvent e, boolean multiSelectionMode) {
    if (editing) {
      spinner.requestFocus();
      spinner.dispatchEvent(e);
    } else {
      super.handleKeyRelease(sheet, boundsContext, e, multiSelectionMode);
    }
  }

  @Override
  public void handleKeyTyped(ISheet sheet, BoundsContext boundsContext, KeyEvent e, boolean multiSelectionMode) {
    if (editing) {
      this.spinner.requestFocus();
      this.spinner.dispatchEvent(e);
    } else {
      super.handleKeyTyped(sheet, boundsContext, e, multiSelectionMode);
    }
  }

  public void stateChanged(ChangeEvent changeEvent) {
    if (editing) {
      updateValue();
      // Each change is written to the model at once. The resize is deferred with invokeLater so
      // that it reads the component spinner's size after the current event has been handled.
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          updateSize();
        }
      });
    }
  }

  private void updateValue() {
    // Every change goes through the transaction from beginTransaction, which onDeselect ends.
    Transaction2 t = beginTransaction();
    ModelHelpers.setProperty(t, this.object, "value", this.spinner.getValue());
  }

  @Override
  protected void dispatchEvent(MouseEvent e) {
    if (dispatched == false) {
      dispatched = true;
    }
    super.dispatchEvent(e);
  }

  @Override
  public String getDefaultCursor() {
    return "DEFAULT_CURSOR";
  }

  @Override
  public boolean isRolloverAllowed(ISheet sheet, ViewCanvas canvas, Point pos) {
    boolean result = false;
    if (sheet.getSettings().isRolloverComponentContent()) {
      result = super.isRolloverAllowed(sheet, canvas, pos);
    }
    return result;
  }

  @Override
  public boolean isClickAllowed(ISheet sheet, ViewCanvas canvas, Point pos) {
    ComponentBorder componentBorder = getComponentBorder();
    boolean result = false;
    if (componentBorder.isOnBorder(pos)) {
      return true;
    } else if (componentBorder.isInsideContent(pos)) {
      JSpinner spinner = ((ParameterObject) object).getSpinner();
      Rectangle2D componentBounds = componentBorder.getInnerRectangle();
      result = !spinner.getBounds().contains(pos.getX() - componentBounds.getX(), pos.getY() - componentBounds.getY());
    }
    return result;
  }
}
