/*
 * Declares a set of selected canvas objects with replace, add, remove, clear and membership
 * operations that each return a boolean. Changes can be observed through two listener kinds: plain
 * Swing change listeners and detailed selection listeners.
 */
package rus.sketchpad.global;

import java.util.Collection;
import java.util.List;

import javax.swing.event.ChangeListener;

import rus.sketchpad.model.ICanvasObject;

public interface ISelection {

    boolean empty();

    /**
     * Returns selection content.
     * @return Selection content.
     */
    List list();

    boolean replaceWith(ICanvasObject object);

    boolean replaceWith(List objects);

    boolean add(ICanvasObject object);

    boolean add(Collection objects);

    boolean remove(ICanvasObject object);

    boolean remove(Collection objects);

    boolean clear();

    boolean contains(ICanvasObject object);

    void addChangeListener(ChangeListener listener);

    void removeChangeListener(ChangeListener listener);

    void addSelectionListener(IDetailedSelectionListener listener);

    void removeSelectionListener(IDetailedSelectionListener listener);

}
