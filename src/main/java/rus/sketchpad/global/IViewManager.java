package rus.sketchpad.global;

import javax.swing.JScrollPane;
import javax.swing.TransferHandler;

import org.valtenix.command.CommandManager;

import rus.sketchpad.control.IActionDispatcher;
import rus.sketchpad.helpers.ResourceLocator;
import rus.sketchpad.view.ViewCanvas;

/**
 * Owns the Swing side: command manager, canvas, scroll pane and status line.
 */
public interface IViewManager {

    void attach(IActionDispatcher actionDispatcher);

    CommandManager getCommandManager();

    ViewCanvas getViewCanvas();

    void showStatus(String message);

    void showCoords(double x, double y);

    JScrollPane getScrollPane();

    void rebuildGui() throws Exception;

    /**
     * Rebuilds the command GUI from layout and definition resources found through the given
     * locator.
     */
    void rebuildGui(ResourceLocator elsResolver)
        throws Exception;

    ResourceLocator getCommandsLayoutUrl();

    ResourceLocator getCommandsDefinitionUrl();

    void setTransferHandler(TransferHandler handler);

}
