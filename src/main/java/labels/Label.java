/*
 * Keeps a label's rich text, origin and cached layout, and builds the text component that draws it
 * only when the text or style has changed. The parent object is reached through the glue. Text
 * usually arrives through the glue calling setLabel, which marks the label stale. recalculate
 * rebuilds the renderer and local bounds while stale. The public getters call validate() before
 * reading those cached fields. attach must come before use, because it creates the names resolver
 * that each new renderer receives, and detach clears it again.
 */
package labels;

import java.awt.Dimension;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.event.ChangeEvent;

import app.canvas.factory.BaseCanvasObject;

import rus.sketchpad.gui.components.FontMetricsUtil;
import rus.sketchpad.model.FormatType;
import rus.sketchpad.model.IFrame;
import rus.sketchpad.model.ILabelObject;
import rus.sketchpad.model.ILabelable;
import rus.sketchpad.model.InvalidationFlags;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.Visibility;
import rus.sketchpad.model.dependencies.DependencyType;
import rus.sketchpad.model.impl.decorative.components.TextComponent.ParentsNamesResolver;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.view.ObjectFormatters;
import rus.sketchpad.view.TextMode;
import rus.sketchpad.view.CanvasView;
import rus.sketchpad.view.styles.LabelStyle;
import richtext.RichText;
import richtext.TextComponent;

/**
 * Textual decoration that is put near geometrical primitive. 
 * Label's position is changing dynamically if the parent object 
 * is moved or its label is changed (if the number of 
 * characters have been changed, for example from "a" to "abcdef"). 
 * To control layout and action of the {@link Label <code>Label</code>}
 * see <code>LabelGlue</code>. 
 * @see LabelGlue
 */ 
public class Label 
    extends BaseCanvasObject
    implements ILabelObject {
    	
    private transient Vector2D origin;
    private transient RichText labelText;
    private transient Rectangle2D bounds;
    private TextComponent renderer;
    /**
     * Starts true so the first recalculation always builds a renderer; setLabel with new text and
     * stateChanged set it again.
     */
    private boolean stale = true;
    private ParentsNamesResolver namesResolver = null;
    
    
    public Label(LabelComponentFactory factory, String uid, LabelStyle style, CanvasView view) {
        super(factory, LabelComponentFactory.LABEL_TYPE_ID, "Label", uid, style, view);
    }
    
    public Label(LabelComponentFactory factory, StorageReadNode node) throws StorageException {
        super(factory, LabelComponentFactory.LABEL_TYPE_ID, "Label", node);
    }
    
    public RichText getLabelText() {
        validate();        
        return labelText;
    }

    /**
     * The text is not stored here but handed to the parent; it comes back through the glue's
     * validate, which calls setLabel with the parent's label.
     */
    public void setLabelText(RichText text) {
    	getParent().setLabel(text);
    }
    
    public ILabelable getParent() {
        return ((LabelGlue) getGlue()).getParent();
    }
    
    public void setLabel(RichText label) {
        // Equal text is ignored, so repeated glue validations do not invalidate the label. The
        // argument is dereferenced, so it must not be null, while the field may still be null the
        // first time.
        if (!label.equals(labelText)) {
            this.labelText = label;
            stale = true;
            invalidate();
        }
    }

    public Visibility getVisibility() {
    	// A label is never more visible than its parent: the lower of its own and the parent's
    	// visibility wins.
    	return Visibility.min(visibility, getParent().getVisibility());
    }

    public Visibility getOwnVisibility() {
    	return visibility;
    }

    public void setOwnVisibility(Visibility visibility) {
    	setVisibility(visibility);
    }

    public Vector2D getOrigin() {
        validate();
        return origin;
    }
    public void setOrigin(Vector2D basepoint) {
        this.origin = basepoint;
        invalidate();
    }

    public Rectangle2D getBounds() {
        validate();
        return bounds;
    }

    /**
     * A style change makes the cached renderer out of date, so the label is marked stale and a
     * presentation change is reported before the base handling runs.
     */
    public void stateChanged(ChangeEvent e) {
        stale = true;
        getDependencyTracker().markChanged(DependencyType.PRESENTATION, null);
        super.stateChanged(e);
    }
    
    public void attach(IFrame owner) {
        super.attach(owner);
        // Runs after super.attach because the sheet is reached through the new owner.
        namesResolver = new ParentsNamesResolver(getOwner().getSheet());        
        
    }
    
    public void detach() {
        namesResolver.clear();
        namesResolver = null;
    	super.detach();        
    }
    public TextComponent getRenderer() {
        validate();
        return renderer;
    }
    
    /**
     * The renderer is rebuilt only when the base recalculation left the object valid and something
     * marked it stale.
     */
    protected void recalculate(InvalidationFlags invalidations) {
        super.recalculate(invalidations);
        if (isValid() && stale) {
            LabelStyle style = (LabelStyle) getStyle();
            renderer = labelText.createDefaultComponent();
            renderer.setNamesResolver(namesResolver);
            renderer.setObjectFormatter(ObjectFormatters.DEFAULT);
            renderer.setOpaque(false);
            renderer.setForeground(style.getColor());
            renderer.setFont(style.getFont());
            renderer.setText(labelText);
            
            // The component is first sized to zero, then to its preferred size. bounds are local,
            // starting at 0,0, and are placed on screen only by getScreenLabelBounds.
            renderer.setSize(ZERO_SIZE);
            Dimension size = renderer.getPreferredSize();
            renderer.setSize(size);
            bounds = new Rectangle2D.Double(0, 0, size.width, size.height);            
            stale = false;
        }
    }

    private static final Dimension ZERO_SIZE = new Dimension(0, 0);
    public static Rectangle2D getScreenLabelBounds(ILabelObject label) {
        IFrame owner = label.getOwner();
        if (owner == null) {
            throw new IllegalArgumentException("Label should be attached, but got owner=null");
        }
        Point2D origin = owner.getSpace().toScreen(label.getOrigin());
        TextComponent renderer = label.getRenderer();
        Dimension size = renderer.getSizeable().getSize();
        float vAlignment = renderer.getVerticalAlignment();
        double width = size.getWidth();
        double height = size.getHeight();
        LabelStyle style = (LabelStyle) label.getStyle();
        float baseline = FontMetricsUtil.midLine(style.getFont());
        double minX = origin.getX() - width / 2.0;
        double minY = origin.getY() - height * vAlignment + baseline;
        return new Rectangle2D.Double(minX, minY, width, height);
    }
    public RichText toString(FormatType format) {
        // The strict plain form gives identifiers, "uid (name:parentUid)", or "uid (name:...)"
        // without a parent. Other formats return the current text field without validating first.
        if (format == FormatType.STRICT_PLAIN) {
            ILabelable parent = getParent();            
            if (parent != null) {
                return RichText.create(TextMode.SIMPLE, 
                    String.format("%1$s (%2$s:%3$s)", getUid(), getName(), parent.getUid())
                );
        
            } else {
                return RichText.create(TextMode.SIMPLE, 
                    String.format("%1$s (%2$s:...)", getUid(), getName())
                );
            }
        }
        return labelText;
    }

}
