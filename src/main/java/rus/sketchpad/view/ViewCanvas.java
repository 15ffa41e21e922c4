package rus.sketchpad.view;

import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

import rus.sketchpad.gui.SketchpadCanvas;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IFrameObject;
import rus.sketchpad.model.Vector2D;

/**
 * The view of one sheet: paints it on a {@link SketchpadCanvas}, keeps the rollover and
 * highlighted objects, the trace image, overlay components and inline editors, and scrolls.
 * Several members have a second name that the controllers also use.
 */
public interface ViewCanvas extends IViewCanvas, BoundsContext, SketchCanvas {
    /**
     * The whole sheet in screen coordinates (the size of the canvas component).
     */
    Rectangle2D getScreen();

    /**
     * Attaches to the component; {@link #activate()} then starts listening to the sheet.
     */
    void attachCanvas(SketchpadCanvas canvas);

    /**
     * Starts following the sheet (selection, objects, settings) and repaints all.
     */
    void activate();

    /**
     * Stops following the sheet and detaches from the component.
     */
    void release();

    // overlay components

    void addComponent(JComponent component);

    /**
     * Removes a component put on by addComponent.
     */
    void removeComponent(JComponent component);

    /**
     * Second name of addInlineEditor.
     */
    void attachEditor(JComponent editor);

    /**
     * Second name of removeInlineEditor.
     */
    void detachEditor(JComponent editor);

    // highlighting

    /**
     * Shows the object highlighted.
     */
    void highlight(ICanvasObject object);

    /**
     * Removes every highlight.
     */
    void clearHighlight();

    /**
     * Same as clearHighlight.
     */
    void clearHighlights();

    // objects

    /**
     * Scrolls the object into view and repaints it.
     */
    void focusObject(ICanvasObject object);

    /**
     * Same as focusObject.
     */
    void showObject(ICanvasObject object);

    /**
     * Brings the object up to date (validates it) and repaints it.
     */
    void updateView(ICanvasObject object);

    /**
     * Same as updateView.
     */
    void layoutComponent(ICanvasObject object);

    /**
     * The object an inline editor works on, null for none.
     */
    void setEditedObject(ICanvasObject object);

    ICanvasObject getEditedObject();

    /**
     * All three give the space the object is placed in.
     */
    ISpace getObjectSpace(ICanvasObject object);

    ISpace getSpaceOf(ICanvasObject object);

    ISpace spaceOf(ICanvasObject object);

    // repaint

    void repaintFrame(IFrameObject frame);

    /**
     * In SheetCanvas this repaints the whole canvas.
     */
    void repaintTargetFrame();

    /**
     * The geometry of the sheet changed: size the component again and repaint.
     */
    void updateSpace();

    /**
     * Removes the feedback a tool drew (selection rectangle, tool tip) and repaints.
     */
    void resetOverlay();

    /**
     * Clears the tool feedback and repaints everything.
     */
    void resetView();

    /**
     * Escape pressed with nothing else to cancel: drops rollover, highlights and feedback.
     */
    void handleEscape();

    /**
     * Drops the rollover and the tool tip.
     */
    void onMouseExited();

    /**
     * True while a construction tool works on the canvas.
     */
    void setEditMode(boolean editMode);

    /**
     * Only a flag; setting it repaints nothing.
     */
    boolean isEditMode();

    // trace

    /**
     * The live trace image, null when there is none.
     */
    BufferedImage getTraceImage();

    /**
     * Logical point of the top-left corner of the trace image.
     */
    Vector2D getTraceImageAnchor();

    // scrolling and tool tips under their other names

    void scrollBy(Point delta);

    /**
     * Screen point; the view is scrolled so it lands in the middle.
     */
    void setViewportCenter(Point2D screenPoint);

    /**
     * Tool tip under the spelling the controllers use; null or empty text shows nothing.
     */
    void showTooltip(Point position, String text);

    void hideTooltip();
}
