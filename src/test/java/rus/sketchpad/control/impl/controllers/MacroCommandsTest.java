/*
 * Drives the running program through its action dispatcher and its Swing windows to check the
 * Macros menu. The tests cover the error shown by Create macro, the menu's entries while the
 * library is empty, a macro in the system group that survives a new ProgramFixture, a running
 * macro tool kept after its dialog is cancelled, and the macro group offered by applet export.
 * Before each test user.home points at a new temporary directory, and after it the old value is
 * restored. The helpers poll for windows, send synthetic clicks on the event thread, find option
 * panes and flatten menus.
 */
package rus.sketchpad.control.impl.controllers;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import rus.sketchpad.control.ActionControllerEvent;
import rus.sketchpad.global.ProgramFixture;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.gui.dialogs.EditMacroDialog;
import rus.sketchpad.gui.dialogs.ExportSettingsDialog;
import rus.sketchpad.gui.dialogs.dndtree.CommandNode;
import rus.sketchpad.helpers.macro.IMacro;
import rus.sketchpad.helpers.macro.MacroBuilder;
import rus.sketchpad.helpers.macro.MacroLibrary2;
import rus.sketchpad.model.ILineObject;
import rus.sketchpad.view.impl.SheetCanvas;

/** Jobs of the Macros menu: Create macro, the menu's entries, the application's macro library. */
public class MacroCommandsTest {
    private String home;

    /** Each test starts with the program's first library, in a user's home of its own. */
    @Before
    public void newHome() throws Exception {
        home = System.getProperty("user.home");
        // This is set before any ProgramFixture is made, so everything the program reads from the
        // home directory sees the new, empty directory.
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
    }

    @After
    public void oldHome() {
        // Restoring the property keeps later tests in the same JVM away from this test's temporary
        // home.
        System.setProperty("user.home", home);
    }

    @Test
    public void createMacroWithNothingGivenNamesTheFreeObject() throws Exception {
        ProgramFixture program = new ProgramFixture();
        ProgramFixture.Construction c = program.build();
        // Only the segment is selected, not its end points, and the expected message names the
        // segment as a free object.
        program.sheet().getSelection().replaceWith(Arrays.asList(c.segment));
        // invokeLater, not invokeAndWait: the message dialog would block the action until it is
        // closed, so this thread polls for it instead.
        SwingUtilities.invokeLater(() -> program.application.getActionDispatcher().invokeActionController("create-macro"));
        JOptionPane pane = null;
        // The poll runs up to 100 times at 50 ms each, about five seconds, and stops at the first
        // showing window that holds an option pane.
        for (int i = 0; i < 100 && pane == null; i++) {
            Thread.sleep(50);
            for (Window w : Window.getWindows())
                if (w.isShowing() && pane == null)
                    pane = find(w);
        }
        assertNotNull("a message is shown", pane);
        // Disposing the window lets the blocked action return; the message is still read from the
        // pane afterwards.
        SwingUtilities.getWindowAncestor(pane).dispose();
        // The expected text comes from the resource key, with the segment passed as its argument.
        assertEquals(ResourceHelper.formatMessage("macro.error.free-objects", c.segment), pane.getMessage());
    }

    @Test
    public void theMacrosMenuOffersNoSlotThatNamesNoMacro() throws Exception {
        ProgramFixture program = new ProgramFixture();
        JMenuBar bar = program.mainFrame.getJMenuBar();
        List texts = new ArrayList();
        // Menus are matched by their displayed text from the resources, so the check follows
        // whatever strings the resources hold.
        for (int i = 0; i < bar.getMenuCount(); i++)
            if (ResourceHelper.getString("commands.menu-macros.text").equals(bar.getMenu(i).getText()))
                collect(bar.getMenu(i), texts);
        // The library is empty: only the commands themselves.
        assertEquals(Arrays.asList(ResourceHelper.getString("commands.create-macro.text"),
                ResourceHelper.getString("commands.run-macro.text")), texts);
    }

    @Test
    public void aMacroSavedToTheLibraryIsThereAfterARestart() throws Exception {
        ProgramFixture program = new ProgramFixture();
        ProgramFixture.Construction c = program.build();
        // The macro is built from the two points and the segment between them, so running it needs
        // two clicks that give the points.
        IMacro macro = new MacroBuilder(Arrays.asList(c.a, c.b, c.segment)).build(program.globalFactory);
        macro.setName("Segment");
        // No save call follows; the restart below counts on addMacro storing the macro under the
        // temporary home.
        program.workbook.getMacroLibrary().getSystemGroup().addMacro(macro);

        // A second ProgramFixture stands for a restart: it reads the same user.home as the first.
        MacroLibrary2 restarted = new ProgramFixture().workbook.getMacroLibrary();
        List macros = restarted.getSystemGroup().getMacros();
        // Exactly one macro is expected, so a duplicate would fail too.
        assertEquals(1, macros.size());
        assertEquals("Segment", ((IMacro) macros.get(0)).getName());
    }

    /** Run macro... and Cancel after a macro run leaves that macro's tool running: two clicks build it again. */
    @Test
    public void cancellingRunMacroKeepsTheRunningMacro() throws Exception {
        ProgramFixture program = new ProgramFixture();
        ProgramFixture.Construction c = program.build();
        IMacro macro = new MacroBuilder(Arrays.asList(c.a, c.b, c.segment)).build(program.globalFactory);
        macro.setName("Segment");
        SwingUtilities.invokeAndWait(() -> {
            // Sizing the frame makes the canvas large enough that every click point used below, up
            // to (500, 450), lands on it.
            program.mainFrame.setSize(1200, 900);
            program.mainFrame.validate();
        });
        JComponent canvas = ((SheetCanvas) program.application.getViewManager().getViewCanvas()).getComponent();
        // The first run gets the macro as the event's default hint and is awaited; the two clicks
        // after it build the macro once.
        ActionControllerEvent run = new ActionControllerEvent(null, "run-macro");
        run.setDefaultHint(macro);
        SwingUtilities.invokeAndWait(() -> program.application.getActionDispatcher().invokeActionController(run));
        click(canvas, 200, 200);
        click(canvas, 400, 250);

        // This run opens the macro dialog, which would block invokeAndWait, so it is queued and
        // the dialog is polled for.
        SwingUtilities.invokeLater(() -> program.application.getActionDispatcher().invokeActionController("run-macro"));
        EditMacroDialog dialog = shown(EditMacroDialog.class);
        assertNotNull("the macro dialog is shown", dialog);
        // The Cancel click runs on the event thread and is awaited before the next clicks are
        // sent.
        SwingUtilities.invokeAndWait(dialog.btnCANCEL::doClick);
        click(canvas, 300, 400);
        click(canvas, 500, 450);

        // Every showing window that holds an option pane is disposed so that no error dialog
        // outlives the test; error keeps the last pane found.
        JOptionPane error = null;
        for (Window w : Window.getWindows())
            if (w.isShowing() && find(w) != null) {
                error = find(w);
                w.dispose();
            }
        assertNull("no error is shown", error);
        // Three attached lines are expected: the fixture's segment plus one segment from each
        // two-click run.
        int lines = 0;
        for (Object o : program.sheet().getObjects())
            if (o instanceof ILineObject && ((ILineObject) o).isAttached())
                lines++;
        assertEquals(3, lines);
    }

    /** Export as applet with a local macro already chosen for export puts the macro group into the toolbars. */
    @Test
    public void exportSettingsWithChosenMacrosOfferTheMacroGroup() throws Exception {
        ProgramFixture program = new ProgramFixture();
        ProgramFixture.Construction c = program.build();
        // This macro goes into the local group, the one export chooses from.
        program.workbook.getMacroLibrary().getLocalGroup().addMacro(
                new MacroBuilder(Arrays.asList(c.a, c.b, c.segment)).build(program.globalFactory));
        // The export dialog would block invokeAndWait, so the action is queued and the dialog is
        // polled for.
        SwingUtilities.invokeLater(() -> program.application.getActionDispatcher().invokeActionController("export-as-applet"));
        ExportSettingsDialog dialog = shown(ExportSettingsDialog.class);
        assertNotNull("the export settings are shown", dialog);
        // The dialog is disposed first; its tree model is still read after dispose.
        dialog.dispose();
        // The root of the chosen-commands tree is the toolbars node, under which the macro group
        // is looked up.
        CommandNode toolbars = (CommandNode) dialog.treeSelectedCommands.getModel().getRoot();
        assertNotNull(toolbars.getInfo().findChild("macro-group"));
    }

    /** A click on the canvas; an error it shows is left open (its dialog runs the queue) for the caller to find. */
    /** The window of the given type once it shows, or null after five seconds. */
    private static <T extends Window> T shown(Class<T> type) throws Exception {
        // Polls up to 100 times at 50 ms each and returns the first showing window of the type.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(50);
            for (Window w : Window.getWindows())
                if (w.isShowing() && type.isInstance(w))
                    return type.cast(w);
        }
        return null;
    }

    /**
     * Sends move, press, release and click straight to the canvas on the event thread. Only the
     * press carries BUTTON1_DOWN_MASK, and the click count is 0 for the move and 1 for the others.
     */
    private static void click(JComponent canvas, int x, int y) throws Exception {
        SwingUtilities.invokeLater(() -> {
            for (int id : new int[] {MouseEvent.MOUSE_MOVED, MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED})
                canvas.dispatchEvent(new MouseEvent(canvas, id, System.currentTimeMillis(),
                        id == MouseEvent.MOUSE_PRESSED ? InputEvent.BUTTON1_DOWN_MASK : 0, x, y,
                        id == MouseEvent.MOUSE_MOVED ? 0 : 1, false, MouseEvent.BUTTON1));
        });
        // This empty task returns once the click task has run, or once a modal dialog the click
        // opened starts pumping the queue.
        SwingUtilities.invokeAndWait(() -> { });
    }

    /**
     * Searches depth first and returns c itself when it is an option pane, otherwise the first
     * pane found under its children.
     */
    private static JOptionPane find(Container c) {
        if (c instanceof JOptionPane)
            return (JOptionPane) c;
        for (Component child : c.getComponents())
            if (child instanceof Container && find((Container) child) != null)
                return find((Container) child);
        return null;
    }

    /**
     * JMenu is itself a JMenuItem, so submenus are tested first and only their items are listed;
     * separators are neither and are skipped.
     */
    private static void collect(JMenu menu, List texts) {
        for (Component item : menu.getMenuComponents()) {
            if (item instanceof JMenu)
                collect((JMenu) item, texts);
            else if (item instanceof JMenuItem)
                texts.add(((JMenuItem) item).getText());
        }
    }
}
