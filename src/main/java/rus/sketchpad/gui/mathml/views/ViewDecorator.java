package rus.sketchpad.gui.mathml.views;

import java.awt.Graphics;
import java.awt.Shape;

import javax.swing.event.DocumentEvent;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.gui.mathml.MathBoxView;

/**
 * Delegates nearly all view operations to the wrapped box view.
 */
public class ViewDecorator extends View
{
    private static final Log LOG = LogFactory.getLog(ViewDecorator.class);
 
    /**
     * Every query, layout and paint call is forwarded to this view. Only the decorator's own
     * parent link and the update hooks below stay local.
     */
    private final MathBoxView box;

    public ViewDecorator(MathBoxView delegate)
    {
        // The decorator takes the same element as the wrapped view, so both map to the same part
        // of the document.
        super(delegate.getElement());
        box = delegate;
    }

    /**
     * Returns this decorator's own parent. setParent passes the new parent to the wrapped view, so
     * this value and the wrapped view's parent can differ.
     */
    public View getParent()
    {
        return super.getParent();
    }

    /**
     * Determines whether view is visible
     * @return whether this view is visible
     */
    public boolean isVisible()
    {
        return box.isVisible();
    }

    /**
     * Obtain minimum span of this view along the specified axis
     * @param axis
     * @return minimum span
     */
    public float getMinimumSpan(int axis)
    {
        return box.getMinimumSpan(axis);
    }

    /**
     * similar to getMinimum span but for maximum
     * @param axis
     * @return maximum span along the specified axis
     * @see #getMinimumSpan(int)
     */
    public float getMaximumSpan(int axis)
    {
        return box.getMaximumSpan(axis);
    }

    /**
     * similar to getMinimum span but for preferred
     * @param axis
     * @return preferred span along the specified axis
     * @see #getMinimumSpan(int)
     */
    public float getPreferredSpan(int axis)
    {
        return box.getPreferredSpan(axis);
    }

    /**
     * Paints the wrapped view
     * @param g2d graphics to draw on
     * @param alloc shape where need to draw this view at
     */
    public void paint(Graphics g2d, Shape alloc)
    {
        box.paint(g2d, alloc);
    }

    /**
     * Maps the given model position to its shape in view coordinates.
     * @param pos
     * @param b1
     * @param b2
     * @return bounding shape of the given position
     */
    public Shape modelToView(int pos, Shape b1, Position.Bias b2) throws BadLocationException
    {
        return box.modelToView(pos, b1, b2);
    }

    /**
     * Map from the view coordinate space into the logical coordinate
     * space of the document.
     *
     * @param x the X coordinate >= 0
     * @param y the Y coordinate >= 0
     * @param a the allocated region to render into
     * @param bias placeholder for the resulting bias
     * @return the location within the model that best represents the
     *  given point in the view >= 0
     */
    public int viewToModel(float x, float y, Shape a, Position.Bias[] bias)
    {
        return box.viewToModel(x, y, a, bias);
    }

    /**
     * This is called by a child to indicate its preferred span has changed.
     * This is passed on to the wrapped view.
     * @param view the child view
     * @param b1 true if the width preference should change
     * @param b2 true if the height preference should change
     */
    public void preferenceChanged(View view, boolean b1, boolean b2)
    {
        box.preferenceChanged(view, b1, b2);
    }

    /**
     * Determines the preferred alignment for this view.
     * This abstraction is meaningful along X and Y axises only.
     *
     * @param axis
     * @return the preferred alignment
     */
    public float getAlignment(int axis)
    {
        return box.getAlignment(axis);
    }

    /**
     * the wrapped view receives the new parent
     * @param view
     */
    public void setParent(View view)
    {
        // Only the wrapped view gets the parent. View.setParent on the decorator itself is never
        // called here.
        box.setParent(view);
    }

    /**
     * Number of child views under this
     * @return number of child views
     */
    public int getViewCount()
    {
        return box.getViewCount();
    }

    /**
     * Fetches a child view at the given index.
     * @param index
     * @return child view at index
     */
    public View getView(int index)
    {
        return box.getView(index);
    }

    /**
     * Removes all child views
     */
    public void removeAll()
    {
        box.removeAll();
    }

    /**
     * Removes certain view
     * @param index
     */
    public void remove(int index)
    {
        box.remove(index);
    }

    /**
     * Inserts certain view at the given index
     * @param index
     * @param newView
     */
    public void insert(int index, View newView)
    {
        box.insert(index, newView);
    }

    /**
     * Appends the given views to the end of the array of child views.
     * @param newView
     */
    public void append(View newView)
    {
        box.append(newView);
    }

    /**
     * Replaces child views starting at the given offset with an
     * array of views
     * @param offset
     * @param length
     * @param views
     */
    public void replace(int offset, int length, View[] views)
    {
        box.replace(offset, length, views);
    }

    /**
     * For given text position determines the view index by it
     * @param pos
     * @param bias
     */
    public int getViewIndex(int pos, Position.Bias bias)
    {
        return box.getViewIndex(pos, bias);
    }

    /**
     * Returns the allocation for the child at the given index
     * @param index
     * @param b
     */
    public Shape getChildAllocation(int index, Shape b)
    {
        return box.getChildAllocation(index, b);
    }

    public int getNextVisualPositionFrom(int pos, Position.Bias bias, Shape shape, int direction, Position.Bias[] bias2) throws BadLocationException
    {
        return box.getNextVisualPositionFrom(pos, bias, shape, direction, bias2);
    }

    /**
     * Returns the shape for the given range of positions, given the current
     * allocation
     * @param p0
     * @param b0
     * @param p1
     * @param b1
     * @param a
     */
    public Shape modelToView(int p0, Position.Bias b0, int p1, Position.Bias b1, Shape a) throws BadLocationException
    {
        return box.modelToView(p0, b0, p1, b1, a);
    }

    /**
     * The document events go straight to the wrapped view. The local update hooks below are never
     * reached from these methods.
     */
    public void insertUpdate(DocumentEvent changes, Shape a, ViewFactory f)
    {
        box.insertUpdate(changes, a, f);
    }

    public void removeUpdate(DocumentEvent changes, Shape a, ViewFactory f)
    {
        box.removeUpdate(changes, a, f);
    }

    public void changedUpdate(DocumentEvent changes, Shape a, ViewFactory f)
    {
        box.changedUpdate(changes, a, f);
    }

    public Document getDocument()
    {
        return box.getDocument();
    }

    public int getStartOffset()
    {
        return box.getStartOffset();
    }

    public int getEndOffset()
    {
        return box.getEndOffset();
    }

    /**
     * @return the element this view is mapped to
     */
    public Element getElement()
    {
        return box.getElement();
    }

    public Graphics getGraphics()
    {
        return box.getGraphics();
    }

    public AttributeSet getAttributes()
    {
        return box.getAttributes();
    }

    /**
     * Breaks this view on the given axis at the given length.
     *
     * @param axis axis to break on
     * @param offset location in the model where a begining fragment of
     *  the view should represent, this can be used for things like word-wrap
     * @param pos position along the axis that the broken view would occupy.
     *  This may be useful for things line tab expansion
     * @param len is the specified length
     * @return the fragment of the view that represents the given span
     *  at the given position, if the view is breakable.  If the view
     *  isn't breakable, it returns null.
     */
    public View breakView(int axis, int offset, float pos, float len)
    {
        return box.breakView(axis, offset, pos, len);
    }

    public View createFragment(int p0, int p1)
    {
        return box.createFragment(p0, p1);
    }

    /**
     * Determines how attractive a break opportunity in this view is.
     * Higher values indicate a more attractive break point.
     *
     * @param axis axis to break on
     * @param pos view location along the axis
     * @param len length in pixels (from pos)
     * @return how attractive to break along the given axis this
     *           veiw is
     * @see #BadBreakWeight
     * @see #GoodBreakWeight
     * @see #ExcellentBreakWeight
     * @see #ForcedBreakWeight
     */
    public int getBreakWeight(int axis, float pos, float len)
    {
        return box.getBreakWeight(axis, pos, len);
    }

    public int getResizeWeight(int axis)
    {
        return box.getResizeWeight(axis);
    }

    /**
     * Set the size of the view.  This should cause layout of
     * the view if the view has any layout duties.
     * @param width the width >= 0
     * @param height the height >= 0
     */
    public void setSize(float width, float height)
    {
        box.setSize(width, height);
    }

    public String getToolTipText(float x, float y, Shape allocation)
    {
        return box.getToolTipText(x, y, allocation);
    }

    // document updates are handled by the wrapped view, so nothing is done here
    protected boolean updateChildren(DocumentEvent.ElementChange ec,
                                     DocumentEvent e, ViewFactory f)
    {
        return false;
    }

    /**
     * Intentionally empty, because the wrapped view receives document events directly.
     */
    protected void forwardUpdate(DocumentEvent.ElementChange ec,
                                 DocumentEvent e, Shape a, ViewFactory f)
    {
    }

    /**
     * Intentionally empty; no child views are updated through the decorator.
     */
    protected void forwardUpdateToView(View v, DocumentEvent e, Shape a, ViewFactory f)
    {
    }

    /**
     * Intentionally empty; any re-layout after a change happens in the wrapped view.
     */
    protected void updateLayout(DocumentEvent.ElementChange ec, DocumentEvent e, Shape a)
    {
    }

    public Shape modelToView(int pos, Shape a) throws BadLocationException
    {
        return box.modelToView(pos, a);
    }

    /**
     * @param x
     * @param y
     * @param a the allocation to render into
     * @return  x,y to closest text position
     * @deprecated replaced by {@link #viewToModel(float, float, Shape, Position.Bias[])}
     */
    public int viewToModel(float x, float y, Shape a)
    {
        return box.viewToModel(x, y, a);
    }

    /**
     * @param x coordinate in view space
     * @param y coordinate in view space
     * @return index of the child view at the given point
     */
    public int getViewIndex(float x, float y, Shape allocation)
    {
        return box.getViewIndex(x, y, allocation);
    }
}
