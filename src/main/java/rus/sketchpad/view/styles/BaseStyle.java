/*
 * Shared core of the canvas styles: it holds the type id and a color, saves the color under the
 * "color" child of a storage node, and notifies ChangeListeners whenever a setter calls
 * fireChange. Subclasses add their own fields and extend save with more children. Each subclass
 * reads those children back in a constructor taking a StorageReadNode, which first calls one of
 * the storage constructors here. clone gives the copy its own listener list and event object.
 */
package rus.sketchpad.view.styles;

import java.awt.Color;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import rus.sketchpad.helpers.ChangeListenerList;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.view.CanvasStyle;

public abstract class BaseStyle implements CanvasStyle
{
    protected final String typeId;

    private ChangeListenerList listeners = new ChangeListenerList(3);

    protected Color color;

    /**
     * One event object, whose source is this style, is passed to every listener on every
     * notification.
     */
    private ChangeEvent changeEvent = new ChangeEvent(this);

    protected BaseStyle(String typeId, Color color)
    {
        this.color = color;
        this.typeId = typeId;
    }

    protected BaseStyle(StorageReadNode node, String typeId) throws StorageException
    {
        color = (Color) node.getChild("color").getObject();
        this.typeId = typeId;
    }

    protected BaseStyle(StorageReadNode node, String typeId, Color defaultColor) throws StorageException
    {
        // Unlike the constructor above, this one falls back to defaultColor when no stored color
        // is found.
        color = (Color) node.getChild("color").getObjectOrDefault(defaultColor);
        this.typeId = typeId;
    }

    public String getTypeID()
    {
        return typeId;
    }

    public final void setColor(Color color)
    {
        this.color = color;
        fireChange("color");
    }

    public final Color getColor()
    {
        return color;
    }

    /**
     * Palette edits go to the main color and notify listeners. Subclasses may send them elsewhere,
     * as PointStyle does.
     */
    public void setPaletteColor(Color color)
    {
        setColor(color);
    }

    public Color getPaletteColor()
    {
        return color;
    }

    public void save(StorageWriteNode node) throws StorageException
    {
        node.createChild("color").put(color);
    }

    protected void fireChange(String propertyName)
    {
        listeners.fireStateChanged(changeEvent);
    }

    public void addChangeListener(ChangeListener listener)
    {
        listeners.addListener(listener);
    }

    public void removeChangeListener(ChangeListener listener)
    {
        listeners.removeListener(listener);
    }

    public BaseStyle clone()
    {
        try
        {
            // Object.clone copies fields shallowly, so the list and event are replaced next.
            // Without that, the copy would notify the original's listeners and name the original
            // as the event source.
            BaseStyle clone = (BaseStyle) super.clone();
            clone.listeners = new ChangeListenerList(3);
            clone.changeEvent = new ChangeEvent(clone);
            return clone;
        }
        catch (CloneNotSupportedException e)
        {
            throw new RuntimeException("A!! Panic!!! Your Java is not Java!");
        }
    }
}
