/*
 * Handles picking, inline editing and dragging of a label. proximity picks a label only when the
 * pointer falls inside its screen bounds, and a left double-click in editor mode opens the inline
 * editor. Each drag moves the label's origin to the pointer within the current transaction.
 */
package rus.sketchpad.control.impl.canvascontrollers;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import rus.sketchpad.control.EventUtils;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.SketchpadResources;
import rus.sketchpad.gui.components.InlineLabelEditor;
import rus.sketchpad.helpers.undo.MoveObjectCommand;
import rus.sketchpad.model.ProximityDistance;
import rus.sketchpad.model.ILabelObject;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.impl.decorative.labels.LabelFactory;
import rus.sketchpad.model.impl.decorative.labels.LabelObject;
import rus.sketchpad.view.ISpace;
import rus.sketchpad.view.IViewCanvas;

public class LabelObjectController extends BaseCanvasObjectController {
    public static final int PROXIMITY_CLASS = 2;
    public static final ProximityDistance INFINITY_DISTANCE = new ProximityDistance(Double.MAX_VALUE, PROXIMITY_CLASS);

    private LabelObject label;

	public LabelObjectController(LabelFactory facory, LabelObject label) {
        super(facory, label);
        this.label = label;
    }

    /**
     * Always false, so rectangle selection never picks labels; only a direct hit through proximity
     * does.
     */
    public boolean intersects(ISheet sheet, IViewCanvas canvas, Rectangle selection){
         return false;
    }

    public ProximityDistance proximity(ISheet sheet, IViewCanvas canvas, Point position) {
        ISpace space = this.object.getOwner().getSpace();
        boolean inside = LabelObject.getScreenLabelBounds(label, space).contains(position);
        // A hit gives distance 0 and a miss gives Double.MAX_VALUE, so a label is either fully
        // picked or not a candidate.
        return inside ? new ProximityDistance(0, PROXIMITY_CLASS) : INFINITY_DISTANCE;
    }


	public void mousePressed(ISheet sheet, IViewCanvas canvas, MouseEvent event) {
		// A left double-click in editor mode starts the inline editor, and the base press handling
		// is skipped in that case.
		if (event.getClickCount() > 1 && EventUtils.isLeftButton(event) && ModelHelpers.isEditor(sheet)) {
            InlineLabelEditor.doEdit(getLabelObject(), canvas, sheet);
		}
         else{
            super.mousePressed(sheet, canvas, event);
        }
    }

    public void mouseDragged(ISheet sheet, IViewCanvas canvas, MouseEvent event) {
        super.mouseDragged(sheet, canvas, event);
        ILabelObject label = getLabelObject();
        if (ModelHelpers.isMovable(label, sheet)) {
            Vector2D pos = object.getOwner().getSpace().toLogical(event.getPoint());
            // The delta moves the origin exactly onto the pointer. Example: origin (2,3) and
            // logical pointer (5,7) give a move of (3,4).
            Vector2D delta = pos.diff(label.getOrigin());
            sheet.getUndoManager();
            tx.doCommand(new MoveObjectCommand(label, delta));
            // The description is reset on every drag, so the transaction carries the single-move
            // message when it is committed.
            tx.setDescription(SketchpadResources.formatMessage(
                    "undo.move.description.single",
                    label)
            );
            event.consume();
        }
	}

    protected ILabelObject getLabelObject(){
        return (ILabelObject)object;
    }

    public int getProximityClass(){
        return PROXIMITY_CLASS;
    }

}
