/*
 * Declares a mutable group of canvas objects with add, remove and clear operations that return
 * booleans, a membership test, a bounds rectangle for the group, and change listeners.
 */
package rus.sketchpad.global;

import java.awt.geom.Rectangle2D;
import java.util.Collection;

import javax.swing.event.ChangeListener;

import rus.sketchpad.model.ICanvasObject;

public interface ITracer {

    Collection all();

    boolean add(ICanvasObject o);

    boolean add(Collection objects);

    boolean remove(ICanvasObject o);

    boolean remove(Collection objects);

    boolean clear();

    boolean contains(ICanvasObject o);

    Rectangle2D getBounds();

    void addChangeListener(ChangeListener listener);

    void removeChangeListener(ChangeListener listener);

}
