package rus.sketchpad.control.impl.canvascontrollers;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;
import javax.swing.text.JTextComponent;
import javax.swing.text.View;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import app.view.FormulaView;
import app.view.FormulaView2;
import app.view.GuardedResolver;
import frame.SketchFrameObject;
import rus.sketchpad.control.MouseEventUtils;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.helpers.GeometryHelper;
import rus.sketchpad.helpers.ResourceStore;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ICanvasObjectFactory;
import rus.sketchpad.model.ISimpleComponentObject;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.model.ProximityDistance;
import rus.sketchpad.model.SnapType;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.impl.decorative.components.ComponentBorder;
import rus.sketchpad.model.impl.decorative.components.DefaultBorder;
import rus.sketchpad.model.impl.decorative.components.UpdateType;
import rus.sketchpad.view.BoundsContext;
import rus.sketchpad.view.ISpace;
import rus.sketchpad.view.ObjectRenderer;
import rus.sketchpad.view.PaintContext;
import rus.sketchpad.view.SpaceListener;
import rus.sketchpad.view.ViewCanvas;
import rus.sketchpad.view.renderers.CellRendererPaneEx;
import rus.sketchpad.view.renderers.RenderUtils;
import rus.sketchpad.view.styles.ComponentStyle;
import richtext.TextComponent;
import app.undo.MoveAction;
import app.undo.Transaction2;

/**
 * Controller for components that respond to {@link MouseEvent MouseEvents} and that can be
 * resized using drag operations on their borders.
 */
public abstract class ResizableComponentController extends AbstractCanvasController 
        implements SpaceListener, ObjectRenderer {

    private static final Log log = LogFactory.getLog(ResizableComponentController.class);

    /**
     * Every hit gets class 2; a miss reports the largest distance, a hit within the border a
     * distance of zero.
     */
    public static final ProximityDistance FAR_HIT = new ProximityDistance(Double.MAX_VALUE, 2);
    public static final ProximityDistance NEAR_HIT = new ProximityDistance(0.0, 2);


    //==========================  Instance variables  ============================================

    // Tracks changes that must be made to the rendering of this object.
    private transient UpdateType pendingUpdate = UpdateType.REPARSE;

    // 'true' if drag events are forwarded to the rendered component.
    private boolean resizeDragActive = false;

    // 'true' if resizing is currently underway.
    protected boolean resizing = false;

    // Bitmask of direction constants presenting directions of resize operation.
    protected int resizeDirection = 0;

    // If 'true', drags that start inside the content are not forwarded to the component.
    protected boolean selectOnPress = true;

    // The name of the Cursor that applies to this object when it is being rolled over.
    private String defaultCursorName = "SINGLESELECTION_CURSOR";

    private final ComponentBorder border = new DefaultBorder();

    // Component renderer for text components such as labels and text boxes.
    private final TextComponent textRenderer;

    // A single renderer that is shared between all instances of ResizeableComponentController.
    private static final CellRendererPaneEx sharedRenderPane = new CellRendererPaneEx();

    /**
     * Always false; it is never read in this class.
     */
    private final boolean locked = false;


    //==========================  Static initialiser  ============================================

    static {
        sharedRenderPane.setBackground(Color.GRAY);
    }


    //=========================  Constructor  ====================================================

    /**
     * Constructor from an object factory and style-aware component.
     *
     * @param textRenderer the text renderer for this object
     * @param object       the controlled object
     */
    public ResizableComponentController(ICanvasObjectFactory factory,
                                        ISimpleComponentObject object,
                                        TextComponent textRenderer)
    {
        super(factory, object);
        this.textRenderer = textRenderer;
    }


    //==========================  Methods  =======================================================

    /**
     * Returns <code>true</code> if the border of this object intersects the given rectangle.
     *
     * @param sheet        the sheet being rendered
     * @param canvas       the canvas containing this object
     * @param region       the region to be tested
     */
    @Override
    public boolean intersectsBorder(ISheet sheet, ViewCanvas canvas, Rectangle region)
    {
        return getComponentBorder().intersects(region);
    }

    /**
     * Returns {@link #NEAR_HIT} if the point lies within the component border, else {@link #FAR_HIT}.
     */
    @Override
    public ProximityDistance hitTest(ISheet sheet, ViewCanvas canvas, final Point p) {
        if (getComponentBorder().contains(p)) {
            return NEAR_HIT;
        } else {
            return FAR_HIT;
        }
    }

    @Override
    public void handleMousePress(ISheet sheet, ViewCanvas canvas, MouseEvent e, boolean wasSelected) {
        ComponentBorder border = getComponentBorder();
        Point p = e.getPoint();

        if ((border.isInsideContent(p)) && MouseEventUtils.isDragButton(e)) {
            applyDefaultCursor(canvas, e);
            dispatchEvent(e);
        }
        else if (border.contains(p)) {
            applyDefaultCursor(canvas, e);
        }
        super.handleMousePress(sheet, canvas, e, wasSelected);
    }

    @Override
    public void handleMouseHover(ISheet sheet, ViewCanvas canvas, MouseEvent e, boolean wasSelected) {
        super.handleMouseHover(sheet, canvas, e, wasSelected);

        Point p = e.getPoint();
        ComponentBorder border = getComponentBorder();
        if ((border.isInsideContent(p))) {
            applyDefaultCursor(canvas, e);
            dispatchEvent(e);
        }
        else if (ModelHelpers.isSelectable(object, sheet) &&
                border.isOnResizeEdge(p)) {
            // Hover only chooses the cursor; nothing is resized, and the event is consumed so the
            // base controller does not override the cursor.
            int direction = border.resizeDirectionAt(p);
            Cursor cursor = getResizeCursor(direction);
            if (direction == 1) {
                // Allow drag-to-move if object is editable
                if (ModelHelpers.isEditable(object, sheet) && ModelHelpers.isMovable(object, sheet)) {
                    canvas.setCursor(cursor);
                }
                else {
                    applyDefaultCursor(canvas, e);
                }
            }
            else {
                if (ModelHelpers.isEditable(object, sheet)) {
                    canvas.setCursor(cursor);
                }
                else {
                    applyDefaultCursor(canvas, e);
                }
            }
            e.consume();
        }
    }

    @Override
    public void handleMouseDown(ISheet sheet, ViewCanvas canvas, MouseEvent e, boolean wasSelected) 
    {
        Point p = e.getPoint();
        ComponentBorder border = getComponentBorder();
        // A press inside the content goes to the component; selectOnPress decides whether later
        // drags are forwarded too.
        if ((border.isInsideContent(p)) && MouseEventUtils.isDragButton(e)) {
            applyDefaultCursor(canvas, e);
            dispatchEvent(e);
            if (selectOnPress) {
                resizeDragActive = false;
            }
            else {
                resizeDragActive = true;
            }
            resizing = false;
        }
        else if (border.isOnResizeEdge(p)) {
            int direction = border.resizeDirectionAt(p);
            Cursor cursor = getResizeCursor(direction);
            // Direction 1 is a move; it never sets resizing, so drags fall to the base controller.
            if (direction == 1) {
                // Moving requires an editable and movable object
                if (ModelHelpers.isEditable(object, sheet) && ModelHelpers.isMovable(object, sheet)) {
                    canvas.setCursor(cursor);
                }
                else {
                    applyDefaultCursor(canvas, e);
                }
                resizing = false;
            }
            else {
                // Don't allow resizing if the object is not editable
                if (ModelHelpers.isEditable(object, sheet)) {
                    canvas.setCursor(cursor);
                    resizing = true;
                    resizeDirection = direction;
                }
                else {
                    applyDefaultCursor(canvas, e);
                    resizing = false;
                }
                // Any edge press other than a move forwards later drags when resizing is refused,
                // since resizing is checked first in handleMouseDrag.
                resizeDragActive = true;
            }
        }

        super.handleMouseDown(sheet, canvas, e, wasSelected);
    }

    @Override
    public void handleMouseUp(ISheet sheet, ViewCanvas canvas, MouseEvent e, boolean wasSelected) {
        super.handleMouseUp(sheet, canvas, e, wasSelected);

        ComponentBorder border = getComponentBorder();
        Point p = e.getPoint();

        if ((border.isInsideContent(p)) && MouseEventUtils.isDragButton(e)) {
            applyDefaultCursor(canvas, e);
            this.dispatchEvent(e);
        }
        // Every release ends a pending resize, even when it happens outside the object.
        commitPendingResize();
        resizeDragActive = false;
    }

    @Override
    public void handleMouseDrag(ISheet sheet, ViewCanvas canvas, MouseEvent e, boolean wasSelected) {

        super.handleMouseDrag(sheet, canvas, e, wasSelected);
        // Editability is checked again at each drag step, so a resize stops if the object becomes
        // read-only midway.
        if (resizing && ModelHelpers.isEditable(object, sheet)) {
            resizeObject(object, canvas, e);
        }
        else if (resizeDragActive) {
            dispatchEvent(e); // Delegate the drag to the rendered component.
            e.consume();
        }
    }

    /**
     * Carries out the resize of the given canvas object in response to the given mouse event
     *
     * @param object the canvas object to resize
     * @param ctx    the handling context
     * @param e      the mouse event
     */
    protected void resizeObject(ICanvasObject object, ViewCanvas ctx, MouseEvent e) {

        ComponentBorder border = getComponentBorder();
        Point p = e.getPoint();
        ISpace space = ctx.spaceOf(this.object);
        SketchFrameObject frame = (SketchFrameObject) object.getOwner();
        SnapType st = frame.getSnapType().toggle(MouseEventUtils.isModifierDown(e));

        Rectangle2D inner = border.getInnerRectangle();
        // Edits a copy so the original inner rectangle stays available for the move and size
        // comparisons below.
        Rectangle2D rect = (Rectangle2D) inner.clone();
        // Direction bits: 1 move, 2 top, 4 left, 8 bottom, 16 right; a corner sets two bits, so 6
        // is top-left and 24 is bottom-right.
        if ((resizeDirection & 2) != 0) { // top
            double y = st.snapY(p.getY(), frame);
            final double minHeight = 5.0;
            // The top edge is clamped to at least 5 pixels above the bottom, so a drag past the
            // bottom cannot invert the rectangle; with maxY 100 a pointer at y 120 gives y 95.
            y = Math.min(y, rect.getMaxY() - minHeight);

            rect.setFrameFromDiagonal(
                    rect.getX(),
                    y,
                    rect.getMaxX(),
                    rect.getMaxY());
        }
        if ((resizeDirection & 8) != 0) { // bottom
            double y = st.snapY(p.getY(), frame);
            final double minHeight = 5.0;
            // The bottom edge is kept at least 5 pixels below the top; with y 40 and a pointer at
            // 30 the bottom becomes 45.
            double bottom = Math.max(y, rect.getY() + minHeight);
            rect.setFrameFromDiagonal(
                    rect.getX(),
                    rect.getY(),
                    rect.getMaxX(),
                    bottom);

        }
        if ((resizeDirection & 4) != 0) { // left
            double x = st.snapX(p.getX(), frame);
            final double minWidth = 5.0;
            // The left edge is clamped like the top edge so the width never drops below 5.
            x = Math.min(x, rect.getMaxX() - minWidth);

            rect.setFrameFromDiagonal(
                    x,
                    rect.getY(),
                    rect.getMaxX(),
                    rect.getMaxY());
        }
        if ((resizeDirection & 0x10) != 0) { // right
            double x = st.snapX(p.getX(), frame);
            final double minWidth = 5.0;
            // The right edge is kept at least 5 pixels right of the left edge.
            double right = Math.max(x, rect.getX() + minWidth);
            rect.setFrameFromDiagonal(
                    rect.getX(),
                    rect.getY(),
                    right,
                    rect.getMaxY());
        }

        // The style bounds hold whole pixels, so the size is rounded; a width of 52.6 becomes 53.
        Dimension size = new Dimension(
                (int) Math.round(rect.getWidth()),
                (int) Math.round(rect.getHeight()));

        // Only a top or left drag shifts the origin; a move is recorded just when the object can
        // be moved directly.
        if (rect.getX() != inner.getX() || rect.getY() != inner.getY()) {
            if (object.isDirectlyMovable()) {
                Vector2D oldPos = space.toLogical(inner.getX(), inner.getY());
                // The logical offset is the new origin minus the old one, converted through the
                // space so it is independent of screen scale.
                oldPos = space.toLogical(rect.getX(), rect.getY()).diff(oldPos);

                beginTransaction().add(new MoveAction(object, oldPos));
            }
        }

        // An explicit size from the user turns off content-driven sizing first, otherwise the next
        // layout would override the new bounds.
        if (rect.getWidth() != inner.getWidth() || rect.getHeight() != inner.getHeight()) {

            ComponentStyle style = (ComponentStyle) object.getStyle();

            Transaction2 tx = beginTransaction();
            if (style.isResizeByContent()) {
                ModelHelpers.setProperty(tx, object, "style.resizeByContent", Boolean.FALSE );
            }
            ModelHelpers.setProperty(tx, object, "style.bounds", size);

        }

        e.consume();
    }

    @Override
    public void onFocusLost(ISheet sheet, ViewCanvas ctx, ICanvasObject object) {
        log.debug("focusLost");

        // Losing focus ends a drag and any pending resize, so a resize cannot remain open without
        // a mouse release.
        resizeDragActive = false;
        commitPendingResize();
        applyDefaultCursor(ctx, null);
        super.onFocusLost(sheet, ctx, object);
    }

    /**
     * Forwards the given mouse event to the rendered component, translated to its coordinates.
     *
     * @param e the mouse event to dispatch
     */
    protected void dispatchEvent(MouseEvent e) {
        // Without an owner there is no space to compute the screen origin, so the event is
        // dropped.
        if ((((ISimpleComponentObject)object).getOwner() != null)) {
            // An event already consumed by another handler is not forwarded again.
            if (e.isConsumed()) {
                return;
            }

            // Create a new event based on this one, but for the text component.
            Point p = e.getPoint();
            JComponent comp = getTextRenderer().getComponent();
            Point2D origin = getScreenOrigin();


            // Coordinates are shifted into the component's own frame; a press at (130, 80) with
            // origin (100, 50) arrives at (30, 30). Fractions are truncated.
            MouseEvent e2 = new MouseEvent(comp, e.getID(), e.getWhen(), e.getModifiers(),
                    (int) (p.getX() - origin.getX()),
                    (int) (p.getY() - origin.getY()),
                    e.getClickCount(), e.isPopupTrigger());
            comp.dispatchEvent(e2);
            // Consumption by the component is propagated so callers stop further handling of the
            // original event.
            if (e2.isConsumed()) {
                e.consume();
            }
        }
    }

    /**
     * Validates first so callers always get a renderer whose pending updates have been applied.
     */
    protected final TextComponent getTextRenderer() {
        validate();
        return textRenderer;
    }

    /**
     * Returns the screen coordinates this object uses as its origin, in pixels.
     *
     * @return a screen {@link Point2D} instance which is the origin
     */
    protected Point2D getScreenOrigin() {
        Vector2D origin = ((ISimpleComponentObject)object).getOrigin();
        return ((ISimpleComponentObject)object).getOwner().getSpace().toScreen(origin);
    }


    /**
     * Commits any pending resize as a completed operation. If no resizing is pending
     * then this method does nothing.
     */
    protected void commitPendingResize() {
        // Closes the transaction opened by resizeObject as one undo step; a move-only drag leaves
        // resizing false and commits nothing here.
        if (resizing) {
            endTransaction(
                    ResourceHelper.formatMessage(
                            "undo.resize.single", object));
            resizing = false;
        }
    }

    /**
     * Returns the border of this object.
     *
     * @return a <code>ComponentBorder</code>
     */
    public final ComponentBorder getComponentBorder() {
        TextComponent textRenderer = getTextRenderer();
        Point2D origin = getScreenOrigin();
        // The border geometry is recomputed on every call from the current renderer size and
        // origin, since either may have changed.
        border.updateGeometry(textRenderer.getSizeable(), origin);
        return border;
    }

    /**
     * Returns the name of the cursor to apply when this object is being rolled over
     * but is not resizable
     */
    protected String getDefaultCursor() {
        return defaultCursorName;
    }

    /**
     * Applies the default cursor set to the given canvas.
     *
     * @param ctx the canvas cursor to modify
     * @param e   the event triggering the cursor modification, unused in this implementation
     */
    protected void applyDefaultCursor(ViewCanvas ctx, MouseEvent e) {
        ctx.setCursor(getDefaultCursor());
    }


    /**
     * Returns a {@link Cursor} instance which represents the cursor appropriate to
     * performing the given resize operation.
     *
     * @param cmpConst a direction bitmask (1 for move).
     * @return a <code>Cursor</code> instance.
     */
    public static Cursor getResizeCursor(int cmpConst) {
        Cursor cursor = null;
        switch (cmpConst) {
            case 1:
                cursor = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
                break;
            case 2:
                cursor = Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
                break;
            case 4:
                cursor = Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
                break;
            case 6:
                cursor = Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR);
                break;
            case 8:
                cursor = Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);
                break;
            case 12:
                cursor = Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR);
                break;
            case 16:
                cursor = Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
                break;
            case 18:
                cursor = Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR);
                break;
            case 24:
                cursor = Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR);
                break;
            default:
                // Only single edges, the four corners and move are valid; combinations such as top
                // with bottom throw.
                throw new IllegalArgumentException("Direction " + cmpConst + " is unrecognized");
        }
        return cursor;
    }

    public int getProximityClass() {
        return 2;
    }

    /**
     * Registers this controller as a space listener and schedules a full re-render.
     */
    @Override
    public void reset() {
        // Registers for space changes and forces a full re-render, because the renderer may still
        // show another object's state.
        super.reset();

        // Listen for space changed events
        ((ISimpleComponentObject)object).getOwner().addSpaceListener(this);

        // Ensure a render of the component takes place in the context
        // of this controller.
        invalidate(UpdateType.REPARSE);
    }

    /**
     * Unregisters before detaching so the owner stops notifying a detached controller.
     */
    @Override
    public void detach() {
        ((ISimpleComponentObject)object).getOwner().removeSpaceListener(this);
        super.detach();
    }


    //-------------------------------  Rendering  ---------------------------------------------

    /**
     * Ensures that the underlying component is updated as required before it is drawn.
     */
    protected void validate() {
        // Update types are ordered; each precedes test runs every step at or after that level, so
        // REPARSE also reapplies the text and resizes.
        if (pendingUpdate != UpdateType.NONE) {
            // An invalid object is not rendered, but its pending update is still cleared below.
            if (((ISimpleComponentObject)object).isValid()) {
                GuardedResolver resolver = new GuardedResolver(
                        ((ISimpleComponentObject)object).getNamesResolver(),
                        ((ISimpleComponentObject)object).getUid());
                
                textRenderer.setNamesResolver(resolver);
                textRenderer.setObjectFormatter(
                        ((ISimpleComponentObject)object).getObjectFormatter());
                textRenderer.setContext(this);

                JComponent comp = textRenderer.getComponent();

                if (pendingUpdate.precedes(UpdateType.INVALIDATE)) {
                    ComponentStyle style = (ComponentStyle) ((ISimpleComponentObject)object).getStyle();
                    if (pendingUpdate.precedes(UpdateType.STYLE)) {
                        // The workbook source provides the base URL for linked resources.
                        ResourceStore r = ((ISimpleComponentObject)object).getOwner().getSheet()
                                .getWorkbook().getSource();
                        applyStyle(textRenderer, style, r);
                    }

                    if (pendingUpdate.precedes(UpdateType.REPARSE)) {
                        applyTextStyle(textRenderer, style);
                    }
                    else {
                        // Without a reparse the text is kept and only formula views are marked
                        // dirty.
                        updateHtmlViews(comp); // Only refresh the formula views
                    }

                    // Re-compute the renderer's size from the style bounds or its preferred size.
                    if (pendingUpdate.precedes(UpdateType.LAYOUT_SIZE)) {
                        sizeToContent(textRenderer);
                    }
                }

                // Once the rendered component has been invalidated (either by change of text or
                // some other property that affects its appearance), invalidate the border.
                border.invalidate();
            }
            // Reset even when nothing was done, so validate does no work until invalidate is
            // called again.
            pendingUpdate = UpdateType.NONE;
        }
    }


    /**
     * Updates all views that represent formulas in a text component.
     *
     * @param comp the component with views whose content are marked dirty.
     */
    @SuppressWarnings({"JavaDoc"})
    @Deprecated
    private void updateHtmlViews(JComponent comp) {
        if (comp instanceof JTextComponent) {
            JTextComponent text = (JTextComponent) comp;
            View view = text.getUI().getRootView(text);
            updateViewTree(view);
        }
        else {
            View view = (View) comp.getClientProperty("html");

            if (view != null) {
                updateViewTree(view);
            }
        }
    }

    /**
     * Marks all views that represent formulas in a text component.
     *
     * @param view the view or the root of the subtree in which formula views must be
     *             marked as dirty.
     */
    @Deprecated
    @SuppressWarnings({"JavaDoc"})
    private void updateViewTree(View view) {
        int count = view.getViewCount();
        for (int i = 0; i < count; i++) {
            View child = view.getView(i);
            if (child instanceof FormulaView) {
                ((FormulaView) child).markContentDirty();
            } else if (child instanceof FormulaView2) {
                ((FormulaView2) child).reserved();
            } else {
                updateViewTree(child);
            }
        }
    }

    protected void sizeToContent(TextComponent textRenderer) {
        Dimension prefSize = textRenderer.getPreferredSize();
        // A preferred size of zero means the layout is not ready, and the renderer size is left as
        // is.
        if (prefSize.width > 0 && prefSize.height > 0) {
            ComponentStyle style = (ComponentStyle) ((ISimpleComponentObject)object).getStyle();
            if (!style.isResizeByContent()) {
                textRenderer.setSize(style.getBounds());
            }
            else {
                int width = style.getBounds().width;
                Dimension bounds = textRenderer.getPreferredSize(width);

                if (bounds.width <= 0 || bounds.height <= 0) {
                    // The component preferred size has not yet been computed, so don't even
                    // bother going through this method now.
                    return;
                }
                else {

                    // Content-driven sizing uses the preferred size, or the style width with the
                    // height wrapped to that width.
                    textRenderer.setSize(
                            usesPreferredSize()
                                    ? prefSize : new Dimension(width, bounds.height));
                }
            }
        }
    }

    /**
     * Configures the text rendering component with settings from the given style object.
     *
     * @param text     the component that renders the text for this object.
     * @param style    the style that provides the configuration settings.
     * @param resource a resource store that is useful to locate images or other linked-to
     *                 resources
     */
    protected void applyStyle(TextComponent text,
                              ComponentStyle style, ResourceStore resource)
    {
        text.setFont(style.getFont());
        text.setForeground(style.getColor());
        text.setBackground(style.getBackgroundColor());
        text.setOpaque(style.isOpaqueBackground());
        text.setBorder(style.getBorder());
        text.setMargin(style.getMargin());

        // Sets up the URL so that images can be found
        if (resource != null) {
            text.setBaseURL(resource.toURL());
        }
    }

    /**
     * This method is called when sizing an object to fit its content. The default implementation
     * returns {@code true} indicating the preferred size is used. If a subclass returns {@code
     * false}, then the width is taken from the bounds property.
     *
     * @return {@code true} by default
     */
    protected boolean usesPreferredSize() {
        return true;
    }

    /**
     * Applies text style data to the given view by synchronising the rendered text.
     *
     * @param comp  a text component
     * @param style a style object used to configure the component
     */
    @SuppressWarnings({"UnusedParameters"})
    private void applyTextStyle(TextComponent comp, ComponentStyle style) {
        syncText(); // Ensures the render component is up-to-date.
    }

    /**
     * Synchronises the HTML text in the rendered component with the text set on the model object.
     */
    protected void syncText() {
        textRenderer.setText(((ISimpleComponentObject)object).getText());
    }

    //---------------------------------------------------------------------------------------------

    /**
     * Invalidates the rendering of the object on the next update cycle.
     *
     * @param update the update type that defines the fields to update.
     */
    public final void invalidate(UpdateType update) {
        // Merging keeps the strongest pending update, so a later weaker request cannot downgrade
        // an earlier one.
        if (pendingUpdate != null) {
            pendingUpdate = pendingUpdate.merge(update);
        }
        else {
            pendingUpdate = update;
        }
    }

    /**
     * Paints this component within the given sheet canvas context onto the given graphics context.
     *
     * @param sheet     the view-model associated with the containing sheet
     * @param obj       the component object to paint
     * @param g         the graphics context to draw with
     * @param context   the render context
     * @param bcontext  the bounds context against which bounding boxes are to be drawn
     */
    public void paintComponent(ISheet sheet, ISimpleComponentObject obj, Graphics2D g,
                               PaintContext context, BoundsContext bcontext)
    {
        validate();

        // Compute the canvas origin, since the rendering will align with it.
        Point2D origin = obj.getOwner().getSpace().toScreen(obj.getOrigin());

        ComponentBorder border = getComponentBorder();

        final JComponent comp = getTextRenderer().getComponent();
        Dimension size = comp.getSize();

        // A zero-sized component would paint nothing and its border could not be hit, so each
        // dimension gets at least 5 pixels.
        if (size.width == 0) {
            size.width = 5;
            comp.setSize(size);
        }

        if (size.height == 0) {
            size.height = 5;
            comp.setSize(size);
        }

        g.setStroke(RenderUtils.NORMAL_STROKE);

        // Nothing to paint outside the clip region
        if (!border.intersects(context.getClipRect())) {
            return;
        }

        sharedRenderPane.setBackground(sheet.getSettings().getBackgroundColor());

        // Components with children are painted through a buffer.
        boolean useBuffer = comp.getComponentCount() > 0;
        sharedRenderPane.paintComponent(g, // graphics,
                comp, // inner,
                bcontext.getComponent(), // let the buffering system here know which component I am
                (int) origin.getX(),
                (int) origin.getY(),
                size.width, size.height,
                useBuffer);

        Color compColor = context.getComponentDecorationColor();
        if (compColor != null) {
            // The outline is left out while tracing, so only the component itself is drawn.
            if (!context.isTracing()) {
                border.paintOutline(g, compColor);
            }
        }
    }

    //-----------------------------  Bounds  -------------------------------------------

    public Rectangle2D getBoundsOf(ISimpleComponentObject object, ISheet sheet, BoundsContext context) {
        // Inflated by one pixel so the painted outline lies inside the reported bounds.
        return GeometryHelper.inflate(getComponentBorder().getFullBorder().getBounds2D(), 1.0);
    }

    /**
     * Notifies this listener that a space has changed its origin.
     */
    public void spaceMoved() {
        invalidate(UpdateType.INVALIDATE);
    }

    /**
     * Notifies this listener of a change in size of the space.
     */
    public void spaceResized() {
    }

    /**
     * Notifies this listener that transformations have changed on the space, so the
     * rendered component must be invalidated.
     */
    public void transformationChanged() {
        invalidate(UpdateType.INVALIDATE);
    }
    
    @SuppressWarnings("unchecked")
    public Rectangle2D getBounds(final ICanvasObject obj,
                                 final ISheet sheet, 
                                 final BoundsContext bcontext)
    {
        return getBoundsOf((ISimpleComponentObject) obj, sheet, bcontext);
    }

    /**
     * Paints this object onto a graphics surface using the given paint context.
     *
     * @param canvasObject   the canvas object to paint.
     * @param context  painting context.
     */
    @SuppressWarnings("unchecked")
    public void paint(ISheet sheet, final ICanvasObject canvasObject, 
                      final Graphics2D graphics,
                      final PaintContext context, BoundsContext bcontext)
    {
       paintComponent(sheet, (ISimpleComponentObject) canvasObject, graphics, context, bcontext);
    }
}
