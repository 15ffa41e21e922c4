/*
 * Describes one dialog page: its icon and display texts, the objects it edits, the XUL document
 * that lays it out, and the controller class.
 */
package rus.sketchpad.gui.dialogs.objects;

import java.awt.Image;
import java.util.List;

import org.jdom.Document;

public interface PageDescriptor {
    /*\
     * Page icon
    \*/
    Image icon();

    /*\
     * Page name
    \*/
    String name();

    String description();

    /*\
     * Page title
    \*/
    String title();

    List objectsInThisPage();

    Document xul();

    Class controllerClass();
}
