/*
 * Declares the GUI side of the application. It attaches an action dispatcher and exposes the
 * command manager, view canvas and scroll pane. It also shows status text and coordinates,
 * rebuilds the GUI from its own or a supplied project context, and sets a transfer handler.
 */
package rus.sketchpad.global;

import javax.swing.JScrollPane;
import javax.swing.TransferHandler;

import org.valtenix.command.CommandManager;

import rus.sketchpad.control.IActionDispatcher;
import rus.sketchpad.helpers.ProjectContext;
import rus.sketchpad.view.ViewCanvas;

public interface IViewManager {

    void attach(IActionDispatcher actionDispatcher);

    CommandManager getCommandManager();

    ViewCanvas getViewCanvas();

    void showStatus(String message);

    void showCoords(double x, double y);

    JScrollPane getScrollPane();

    void rebuildGui() throws Exception;

    void rebuildGui(ProjectContext elsResolver)
        throws Exception;

    /**
     * Both getters return a ProjectContext, which is the type the second rebuildGui overload
     * accepts.
     */
    ProjectContext getCommandsLayoutUrl();

    ProjectContext getCommandsDefinitionUrl();

    void setTransferHandler(TransferHandler handler);

}
